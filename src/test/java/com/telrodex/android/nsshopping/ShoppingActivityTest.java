/*
 * Tests the shopping screen under Robolectric, reaching it the way a user would. A fresh main
 * screen is built before each test, and articles are marked there with the to-buy checkbox or the
 * plus button. openShopping then clicks through the floating menu, takes the Intent the main
 * screen started and builds ShoppingActivity from it. Rows, dialogs, button presses and search
 * come from MainActivityTest's static helpers. Marking has to happen before openShopping, because
 * the assertions expect the shopping screen to show what was marked when it opened.
 */
package com.telrodex.android.nsshopping;

import static com.telrodex.android.nsshopping.MainActivityTest.answer;
import static com.telrodex.android.nsshopping.MainActivityTest.dialog;
import static com.telrodex.android.nsshopping.MainActivityTest.press;
import static com.telrodex.android.nsshopping.MainActivityTest.row;
import static com.telrodex.android.nsshopping.MainActivityTest.searchAndSeeTheArticleInTheList;
import static com.telrodex.android.nsshopping.MainActivityTest.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The shopping screen, opened from the main screen's shopping button.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingActivityTest {

    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so its views exist and can
        // be clicked; building a new one per test keeps marks from one test out of the next.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Robolectric records the started Intent instead of launching anything, so the shopping
     * activity is built here by hand from exactly that Intent, extras included.
     */
    ShoppingActivity openShopping() {
        main.findViewById(R.id.fabMenu).performClick();
        main.findViewById(R.id.fabShopping).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ShoppingActivity.class, started).setup().get();
    }

    ShoppingActivity openShoppingWithEveryArticleToBuy() {
        // Three groups of three children match the article names asserted below, where group 1,
        // child 0 is Article 04; clicking every to-buy box marks all nine.
        for (int group = 0; group < 3; group++) {
            for (int child = 0; child < 3; child++) {
                row(main.findViewById(R.id.list), group, child).findViewById(R.id.cbToBuy).performClick();
            }
        }
        return openShopping();
    }

    /**
     * The empty-list dialog is the end state of two tests; confirming it must finish the activity
     * rather than leave an empty screen open.
     */
    void saysTheListIsEmptyAndCloses(ShoppingActivity shopping) {
        assertEquals(context.getString(R.string.msgEmptyShoppingList), shadowOf(dialog()).getTitle());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shopping.isFinishing());
    }

    @Test
    public void listsOnlyArticlesToBuyAndDoneOrMinusTakesThemOff() {
        ExpandableListView mainList = main.findViewById(R.id.list);
        // Both ways of marking an article count: the checkbox on Category 01's second article and
        // the plus button on Category 02's first both show up, in category order.
        row(mainList, 0, 1).findViewById(R.id.cbToBuy).performClick();
        row(mainList, 1, 0).findViewById(R.id.btnPlus).performClick();
        ShoppingActivity shopping = openShopping();
        ExpandableListView list = shopping.findViewById(R.id.list);
        assertEquals(context.getString(R.string.txtLetsGoShopping), ((Toolbar) shopping.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals(List.of("Category 01/Article 02", "Category 02/Article 04"), shown(list));

        View first = row(list, 0, 0);
        // On the shopping screen the to-buy checkbox is hidden, so articles leave the list only
        // through confirm or minus, each behind a dialog.
        assertEquals(View.GONE, first.findViewById(R.id.cbToBuy).getVisibility());
        first.findViewById(R.id.btnConfirm).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.msgArticleRemoved), ShadowToast.getTextOfLatestToast());
        // After the first article is removed, the remaining one moves up to group 0, child 0,
        // which is why the minus click below targets that row.
        assertEquals(List.of("Category 02/Article 04"), shown(list));

        // Taking off the last article leaves nothing to show, which triggers the same empty-list
        // dialog as opening with nothing marked.
        row(list, 0, 0).findViewById(R.id.btnMinus).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        saysTheListIsEmptyAndCloses(shopping);
    }

    @Test
    public void emptyShoppingListSaysSoAndCloses() {
        ShoppingActivity shopping = openShopping();
        saysTheListIsEmptyAndCloses(shopping);
    }

    @Test
    public void searchAndNotesWorkThere() {
        ShoppingActivity shopping = openShoppingWithEveryArticleToBuy();
        searchAndSeeTheArticleInTheList(shopping, 7, "Article 08", 2, 1);

        // What is entered in the notes dialog lands in the app's default preferences, so it is the
        // same store the main screen uses.
        shadowOf(shopping).clickMenuItem(R.id.action_main_notes);
        answer("bread");
        assertEquals("bread", PreferenceManager.getDefaultSharedPreferences(context).getString("prefNotes", ""));
        assertEquals(context.getString(R.string.msgNotesSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchAfterAWholeCategoryWasTakenOffScrollsToThePick() {
        ShoppingActivity shopping = openShoppingWithEveryArticleToBuy();
        ExpandableListView list = shopping.findViewById(R.id.list);
        // Each confirmed removal shifts the next article of the first category up to row 0, 0, so
        // three clicks on the same row empty that category.
        for (int child = 0; child < 3; child++) {
            row(list, 0, 0).findViewById(R.id.btnConfirm).performClick();
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
        }
        // With the first category gone, Article 09 moves from group 2 to group 1 while staying
        // child 2, so the search has to find it at its new place.
        searchAndSeeTheArticleInTheList(shopping, 5, "Article 09", 1, 2);
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
    }
}
