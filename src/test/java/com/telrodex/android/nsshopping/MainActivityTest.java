/*
 * Robolectric tests drive MainActivity like a user would: through its floating menu, toolbar menu,
 * list rows, dialogs, and the EditActivity it starts for a result. They then check the list
 * contents, toasts, preferences and the raw rows of MyApp.articleDatabase. The tests expect to
 * start with nine sample articles in three expanded categories of three. The static helpers
 * dialog, press, answer, toast, shown and row are shared with the other test classes. edit runs
 * the started EditActivity while MainActivity is paused, and delivers its result only if the edit
 * screen finished, so refused saves leave the main screen untouched.
 */
package com.telrodex.android.nsshopping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

/**
 * The main screen, its menu and buttons, and the edit screen it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences that the app reads, so a test can set lastbackup or
     * prefOrderIcons and read back prefNotes.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    ActivityController<MainActivity> controller;
    MainActivity main;
    ExpandableListView list;

    @Before
    public void setUp() {
        // setup runs create, start and resume. The controller is kept so that edit can pause and
        // resume the same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.list);
    }

    // ---- helpers: what a user does and sees

    static AlertDialog dialog() {
        // Returns the most recent AlertDialog even after it has been dismissed, which
        // startCreatesDatabase... relies on to prove no second dialog appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets work posted by the button's handler run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's text field and presses OK. */
    static void answer(String text) {
        // The dialog's custom view must itself be the EditText, otherwise the cast fails.
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static String toast() {
        // Returns null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    String text(int id) {
        return context.getString(id);
    }

    /** Category to article names, as the list shows them. */
    static List<String> shown(ExpandableListView list) {
        // Walks every group and child of the adapter rather than the visible rows, so collapsed
        // groups still count. Each entry joins the group and child toString values, as in
        // "Category 01/Article 01".
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add(adapter.getGroup(g) + "/" + adapter.getChild(g, c));
            }
        }
        return rows;
    }

    List<String> shown() {
        return shown(list);
    }

    static View row(ExpandableListView list, int group, int child) {
        // Builds a fresh row view through the adapter. Clicks on it reach the same listeners as
        // the row on screen, but a view obtained before a change does not redraw itself.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    Article stored(String name) {
        // The name is bound as a parameter, so quotes in it need no escaping. The first matching
        // id is loaded through MainActivity.loadArticle, and the result is null when no row
        // matches.
        Cursor cursor = MyApp.articleDatabase.rawQuery("SELECT _id FROM " + Article.ArticleColumns.TABLE_NAME + " WHERE dex_art = ?", new String[]{name});
        Article article = cursor.moveToFirst() ? MainActivity.loadArticle(cursor.getInt(0), MyApp.articleDatabase) : null;
        cursor.close();
        return article;
    }

    int column(String name, String column) {
        // The column name is pasted into the SQL, so pass only column constants or known names.
        // The name must exist: with no row, moveToFirst fails and getInt has no row to read.
        Cursor cursor = MyApp.articleDatabase.rawQuery("SELECT " + column + " FROM " + Article.ArticleColumns.TABLE_NAME + " WHERE dex_art = ?", new String[]{name});
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    /** Runs the EditActivity that MainActivity started, as the user acts on it, and hands its result back. */
    EditActivity edit(Consumer<EditActivity> user) {
        // Consumes the next startActivityForResult of the main screen and fails unless it targets
        // EditActivity.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), started.intent.getComponent().getClassName());
        // Main is paused while the edit screen runs and resumed after its result, in the order a
        // real return to the main screen takes.
        controller.pause();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, started.intent).setup().get();
        user.accept(edit);
        // Only a finishing edit screen hands back its result code and intent. An edit left open,
        // such as after refused saves, sends MainActivity nothing.
        if (edit.isFinishing()) {
            shadowOf(main).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        }
        controller.resume();
        return edit;
    }

    void clickAdd() {
        // The add button is reached only after the floating menu opens.
        main.findViewById(R.id.fabMenu).performClick();
        main.findViewById(R.id.fabAdd).performClick();
    }

    void openRow(int group, int child) {
        // The flat position counts group headers. With every group expanded and three children
        // each, (1, 1) maps to 6: header 0, rows 1 to 3, header 4, and then rows 5 and 6.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    // ---- start

    @Test
    public void startCreatesDatabaseAndShowsSamplesExpandedWithLimitedDialogOnce() {
        // After the first start, the nine samples appear in category order and every group is
        // expanded.
        assertEquals(9, shown().size());
        assertEquals("Category 01/Article 01", shown().get(0));
        assertEquals("Category 03/Article 09", shown().get(8));
        for (int g = 0; g < 3; g++) {
            assertTrue(list.isGroupExpanded(g));
        }
        // A first start also writes two settings rows, NOTES and then SHARE_ID, in id order.
        Cursor settings = MyApp.articleDatabase.rawQuery("SELECT name, value FROM TableSettings ORDER BY _id", null);
        assertEquals(2, settings.getCount());
        settings.moveToFirst();
        assertEquals("NOTES", settings.getString(0));
        settings.moveToNext();
        assertEquals("SHARE_ID", settings.getString(0));
        // SHARE_ID must be seventeen characters, drawn from digits and the letters a to v in
        // either case.
        assertTrue(settings.getString(1).matches("[0-9a-vA-V]{17}"));
        settings.close();

        assertEquals(text(R.string.txtLimitedVersionTitle), ((Toolbar) main.findViewById(R.id.toolbar)).getSubtitle().toString());
        AlertDialog limited = dialog();
        assertTrue(limited.isShowing());
        assertEquals(text(R.string.txtLimitedVersionTitle), shadowOf(limited).getTitle());

        press(limited, DialogInterface.BUTTON_POSITIVE);
        // Destroying and rebuilding the activity would show a new dialog if it appeared on every
        // start. Getting the same dialog back proves it appears only once.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(limited, dialog());
    }

    // ---- add

    @Test
    public void addSavesArticleWithFavouriteAndShowsIt() {
        clickAdd();
        // The toast counts 9 articles against a limit of 40, leaving 40 - 9 = 31.
        assertTrue(toast().endsWith("9/40 - " + text(R.string.msgArticlesRemaining) + ": 31"));
        edit(e -> {
            e.articleLayout.performClick();
            answer("Milk");
            e.addCategoryIcon.performClick();
            answer("Dairy");
            e.favoriteSwitch.setChecked(true);
            e.toBuySwitch.setChecked(true);
            e.saveButton.performClick();
        });
        assertEquals(text(R.string.msgSaved), toast());
        // A new category is listed after the three existing ones, so Milk is the tenth row at
        // index 9.
        assertEquals("Dairy/Milk", shown().get(9));
        assertEquals(1, column("Milk", "to_buy"));
        // The scroll to the new row is posted, so the looper must run first. With four groups
        // expanded, Milk's flat position is 3 × 4 headers and rows = 12 for the Dairy header, and
        // 13 for Milk.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() <= 13 && 13 <= list.getLastVisiblePosition());
        assertEquals(1, stored("Milk").favorite);
        // The favorite switch is stored in the priority column.
        assertEquals(1, column("Milk", Article.ArticleColumns.PRIORITY));
    }

    @Test
    public void addIntoReorderedCategoryKeepsTheGroupWhole() {
        // Moving Category 02 down places it after Category 03, and Bread then takes that group's
        // order of 1, so the group stays in one piece.
        MainActivity.shiftGroupOrder(false, "Category 02", MyApp.articleDatabase);
        clickAdd();
        edit(edit -> {
            edit.articleLayout.performClick();
            answer("Bread");
            edit.categoryLayout.performClick();
            shadowOf(dialog()).clickOnItem(1);
            edit.saveButton.performClick();
        });
        assertEquals(1, stored("Bread").categoryOrder);
        assertEquals(List.of("Category 01/Article 01", "Category 01/Article 02", "Category 01/Article 03",
                "Category 03/Article 07", "Category 03/Article 08", "Category 03/Article 09",
                "Category 02/Article 04", "Category 02/Article 05", "Category 02/Article 06", "Category 02/Bread"), shown());
    }

    @Test
    public void addRefusesEmptyAndExistingNamesAndCategories() {
        clickAdd();
        EditActivity edit = edit(e -> {
            e.saveButton.performClick();
            assertEquals(text(R.string.msgErrorCategory), toast());
            e.articleLayout.performClick();
            answer("Article 01");
            assertEquals(text(R.string.msgErrorArticleExists), toast());
            e.articleLayout.performClick();
            answer("Jo's tea");
            e.saveButton.performClick();
            assertEquals(text(R.string.msgErrorCategory), toast());
            e.addCategoryIcon.performClick();
            answer("category 01");
            assertEquals(text(R.string.msgErrorCategoryExists), toast());
        });
        assertFalse(edit.isFinishing());
        // The apostrophe in the typed name is kept as a backtick.
        assertEquals("Jo`s tea", edit.articleValue.getText().toString());
        assertEquals(text(R.string.txtCategoryEmpty), edit.categoryValue.getText().toString());

        clickAdd();
        edit(e -> {
            e.categoryLayout.performClick();
            shadowOf(dialog()).clickOnItem(0);
            e.saveButton.performClick();
            assertEquals(text(R.string.msgErrorArticle), toast());
        });
        // None of the refused attempts saved anything, so the list still holds the nine samples.
        assertEquals(9, shown().size());
    }

    @Test
    public void addAtTheLimitShowsTheLimitedDialog() {
        // Adding 31 articles to the 9 samples reaches the limit of 40, so add shows the dialog
        // instead of starting the edit screen.
        for (int i = 10; i <= 40; i++) {
            Article article = new Article();
            article.name = "Article " + i;
            article.category = "Category 04";
            MainActivity.saveArticle(1, article, MyApp.articleDatabase);
        }
        clickAdd();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(text(R.string.txtLimitedVersionTitle), shadowOf(dialog()).getTitle());
    }

    @Test
    public void addRemindsOfTheBackupEvery14Days() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // One day in milliseconds is 86,400,000, and the L suffix keeps the multiplication in long
        // arithmetic.
        long day = 24 * 3600 * 1000L;
        // A last backup 13 days before today's midnight is not due yet. The next step sets 14
        // days, which is due, and after the reminder lastbackup holds today's midnight.
        prefs.edit().putString("lastbackup", String.valueOf(today.getTimeInMillis() - 13 * day)).apply();
        main.checkBackupDue();
        assertFalse(ShadowToast.showedToast(text(R.string.msgBackupData)));

        prefs.edit().putString("lastbackup", String.valueOf(today.getTimeInMillis() - 14 * day)).apply();
        clickAdd();
        assertTrue(ShadowToast.showedToast(text(R.string.msgBackupData)));
        assertEquals(String.valueOf(today.getTimeInMillis()), prefs.getString("lastbackup", ""));
    }

    // ---- edit and delete

    @Test
    public void editOpensFilledInAndUpdatesThatRow() {
        // Fills in the columns that the edit screen does not show, so the test can check that
        // editing keeps them.
        Article before = stored("Article 05");
        before.image = "img";
        before.shoppingName = "shop";
        before.shoppingOrder = 4;
        before.quantity = 3;
        before.toBuy = 1;
        before.int1 = 7;
        before.int2 = 8;
        before.int3 = 9;
        before.string1 = "a";
        before.string2 = "b";
        before.string3 = "c";
        before.long1 = 11;
        before.long2 = 12;
        MainActivity.saveArticle(2, before, MyApp.articleDatabase);
        openRow(1, 1);
        edit(e -> {
            assertEquals("Article 05", e.articleValue.getText().toString());
            assertEquals("Category 02", e.categoryValue.getText().toString());
            e.articleLayout.performClick();
            answer("article 05");
            e.favoriteSwitch.setChecked(true);
            e.saveButton.performClick();
        });
        Article article = stored("article 05");
        // After renaming and setting the favorite, the id and every hidden column stay as they
        // were, and favorite reads 1.
        assertEquals(List.of(before.id, "img", "shop", 4, 3, 1, 7, 8, 9, "a", "b", "c", 11L, 12L, 1),
                List.of(article.id, article.image, article.shoppingName, article.shoppingOrder, article.quantity, article.toBuy,
                        article.int1, article.int2, article.int3, article.string1, article.string2, article.string3,
                        article.long1, article.long2, article.favorite));
        assertEquals(9, shown().size());

        openRow(1, 1);
        // Reopening the row shows that the saved favorite comes back as a checked switch.
        edit(e -> assertTrue(((Switch) e.findViewById(R.id.swFavorite)).isChecked()));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheRow() {
        openRow(0, 0);
        edit(e -> {
            assertEquals(View.VISIBLE, e.removeButton.getVisibility());
            e.removeButton.performClick();
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(text(R.string.msgDeleted), toast());
        });
        assertFalse(shown().contains("Category 01/Article 01"));
        assertEquals(8, shown().size());
    }

    // ---- row controls

    @Test
    public void rowControlsSaveToBuyQuantityAndFavouriteAtOnce() {
        // Group 0, child 1 is Article 02. Each control writes to the database at once.
        View row = row(list, 0, 1);
        ((CheckBox) row.findViewById(R.id.cbToBuy)).performClick();
        // Checking to-buy sets the quantity to 1. Plus raises it to 2, and two minus clicks reach
        // 0, which also clears to_buy and the checkbox. Another minus click stays at 0.
        assertEquals(1, column("Article 02", "to_buy"));
        assertEquals(1, column("Article 02", "qta"));
        row.findViewById(R.id.btnPlus).performClick();
        assertEquals(2, column("Article 02", "qta"));
        row.findViewById(R.id.btnMinus).performClick();
        row.findViewById(R.id.btnMinus).performClick();
        assertEquals(0, column("Article 02", "qta"));
        assertEquals(0, column("Article 02", "to_buy"));
        assertFalse(((CheckBox) row.findViewById(R.id.cbToBuy)).isChecked());
        row.findViewById(R.id.btnMinus).performClick();
        assertEquals(0, column("Article 02", "qta"));

        row.findViewById(R.id.imgFavorite).performClick();
        assertEquals(1, column("Article 02", Article.ArticleColumns.PRIORITY));
        // The row is built again because the icon is redrawn only on a new view.
        assertEquals(R.drawable.ic_action_favorite, shadowOf(((android.widget.ImageView) row(list, 0, 1).findViewById(R.id.imgFavorite)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.imgFavorite).performClick();
        assertEquals(0, column("Article 02", Article.ArticleColumns.PRIORITY));
    }

    // ---- order and filter

    void filter(int order, int shopping, int favourites) {
        // Picks each radio button by its tag "1", "2" or "3" within its group and saves. The same
        // number is used for order, shopping and favourites.
        shadowOf(main).clickMenuItem(R.id.action_main_filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int[] choice : new int[][]{{R.id.OrderButtons, order}, {R.id.FilterShoppingButtons, shopping}, {R.id.FilterFavoriteButtons, favourites}}) {
            ((RadioButton) ((RadioGroup) dialog.findViewById(choice[0])).findViewWithTag(String.valueOf(choice[1]))).setChecked(true);
        }
        dialog.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void filterOrdersFavouritesFirstAndKeepsOnlyFavourites() {
        // Marks Article 06 (group 1, child 2) as a favourite.
        row(list, 1, 2).findViewById(R.id.imgFavorite).performClick();
        // Order 2 places favourites first within their group, so the Category 02 rows at indices 3
        // to 5 become 06, 04, 05. Favourite choice 2 keeps only favourites, and 3 leaves them out.
        filter(2, 1, 1);
        assertEquals(List.of("Category 02/Article 06", "Category 02/Article 04", "Category 02/Article 05"), shown().subList(3, 6));
        filter(2, 1, 2);
        assertEquals(List.of("Category 02/Article 06"), shown());
        filter(1, 1, 3);
        assertEquals(8, shown().size());
        assertFalse(shown().contains("Category 02/Article 06"));
    }

    @Test
    public void filterOnShoppingListShowsToBuyOnlyOrTheEmptyListDialog() {
        // Shopping choice 2 with nothing to buy shows the empty-list dialog. After Article 01 is
        // marked, choice 2 shows only that row, and choice 3 shows every row except it.
        filter(1, 2, 1);
        assertEquals(text(R.string.msgEmptyList), shadowOf(dialog()).getTitle());
        assertEquals(0, shown().size());
        filter(1, 1, 1);
        ((CheckBox) row(list, 0, 0).findViewById(R.id.cbToBuy)).performClick();
        filter(1, 2, 1);
        assertEquals(List.of("Category 01/Article 01"), shown());
        filter(1, 3, 1);
        assertEquals(8, shown().size());
        assertFalse(shown().contains("Category 01/Article 01"));
    }

    // ---- search

    /** Picks the article at this place of the search suggestions and sees the list scrolled to its row. */
    static void searchAndSeeTheArticleInTheList(android.app.Activity activity, int suggestion, String name, int group, int child) {
        // Puts the search adapter in a standalone ListView, reads the chosen suggestion, and calls
        // the search box's click listener with it, as the dropdown would.
        shadowOf(activity).clickMenuItem(R.id.action_main_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_search).getVisibility());
        android.widget.AutoCompleteTextView search = activity.findViewById(R.id.editSearch);
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(search.getAdapter());
        assertEquals(name, suggestions.getItemAtPosition(suggestion));
        search.getOnItemClickListener().onItemClick(suggestions, null, suggestion, suggestion);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = activity.findViewById(R.id.list);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // A first visible position above 0 proves that the list actually scrolled, and the bounds
        // check proves that the chosen row is on screen.
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertTrue(list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
    }

    @Test
    public void searchPickScrollsTheListToTheArticle() {
        searchAndSeeTheArticleInTheList(main, 7, "Article 08", 2, 1);
        main.findViewById(R.id.actionSearchExit).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_search).getVisibility());
    }

    // ---- expand, collapse, reload

    @Test
    public void expandCollapseToggleAndReloadRereadTheList() {
        // The toggle collapses every group, and the floating menu closes, hiding add. A second
        // toggle expands the groups again.
        main.findViewById(R.id.fabMenu).performClick();
        main.findViewById(R.id.fabExpandCollapse).performClick();
        assertFalse(list.isGroupExpanded(0) || list.isGroupExpanded(2));
        assertEquals(View.GONE, main.findViewById(R.id.fabAdd).getVisibility());
        main.findViewById(R.id.fabMenu).performClick();
        main.findViewById(R.id.fabExpandCollapse).performClick();
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(2));

        // A change made directly in the database shows up only after reload rereads it.
        MyApp.articleDatabase.execSQL("UPDATE " + Article.ArticleColumns.TABLE_NAME + " SET dex_art = 'Tea' WHERE dex_art = 'Article 09'");
        main.findViewById(R.id.fabReload).performClick();
        assertEquals(text(R.string.msgListReloaded), toast());
        assertEquals("Category 03/Tea", shown().get(8));
    }

    // ---- category order mode

    @Test
    public void orderModeShowsIconsThatActOnTheDatabase() {
        // Order mode collapses the groups and shows order controls, starting each category's order
        // at 0.
        shadowOf(main).clickMenuItem(R.id.action_main_order);
        assertEquals(text(R.string.msgCategoriesOrder), toast());
        assertFalse(list.isGroupExpanded(0));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View group = adapter.getGroupView(0, false, null, list);
        assertEquals(View.VISIBLE, group.findViewById(R.id.imgOrderUp).getVisibility());
        assertEquals("0", ((TextView) group.findViewById(R.id.catOrder)).getText().toString());

        // Down sets the order of Category 01's articles to 1 and moves the group to index 2. The
        // two up clicks then go 1, 0, -1, which Article 03 of the same group shows.
        group.findViewById(R.id.imgOrderDown).performClick();
        assertEquals(1, column("Article 01", Article.ArticleColumns.CATEGORY_ORDER));
        assertEquals("Category 01", adapter.getGroup(2));
        group.findViewById(R.id.imgOrderUp).performClick();
        group.findViewById(R.id.imgOrderUp).performClick();
        assertEquals(-1, column("Article 03", Article.ArticleColumns.CATEGORY_ORDER));

        // A rename to an existing category is refused. A new name is applied to the group and to
        // all of its articles.
        group.findViewById(R.id.imgEditCategory).performClick();
        answer("Category 02");
        assertEquals(text(R.string.msgErrorCategoryExists), toast());
        group.findViewById(R.id.imgEditCategory).performClick();
        answer("Fruit");
        assertEquals("Fruit", adapter.getGroup(0));
        assertEquals("Fruit", stored("Article 02").category);

        // After the rename, a new group view is needed because the old one is stale.
        group = adapter.getGroupView(0, false, null, list);
        group.findViewById(R.id.imgRemoveOrder).performClick();
        // The remove icon turns prefOrderIcons off. Turning it back on shows the icons again when
        // the hidden view is reused.
        assertFalse(prefs.getBoolean("prefOrderIcons", true));
        View hidden = adapter.getGroupView(0, false, null, list);
        assertEquals(View.GONE, hidden.findViewById(R.id.imgOrderUp).getVisibility());
        prefs.edit().putBoolean("prefOrderIcons", true).apply();
        assertEquals(View.VISIBLE, adapter.getGroupView(0, false, hidden, list).findViewById(R.id.imgOrderUp).getVisibility());
    }

    // ---- notes

    @Test
    public void notesAreSavedCancelledAndDeletedWithConfirmation() {
        // The tests go in this order: saving writes prefNotes, cancel keeps the old text, and
        // delete asks for confirmation before emptying the notes.
        main.findViewById(R.id.fabMenu).performClick();
        main.findViewById(R.id.fabNote).performClick();
        answer("eggs, milk");
        assertEquals(text(R.string.msgNotesSaved), toast());
        assertEquals("eggs, milk", prefs.getString("prefNotes", ""));

        main.findViewById(R.id.fabMenu).performClick();
        main.findViewById(R.id.fabNote).performClick();
        AlertDialog notes = dialog();
        assertEquals("eggs, milk", ((EditText) shadowOf(notes).getView()).getText().toString());
        ((EditText) shadowOf(notes).getView()).setText("changed");
        press(notes, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("eggs, milk", prefs.getString("prefNotes", ""));

        main.findViewById(R.id.fabMenu).performClick();
        main.findViewById(R.id.fabNote).performClick();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.msgNotesDeleted), toast());
        assertEquals("", prefs.getString("prefNotes", "x"));
    }

    // ---- share

    @Test
    public void shareItemCarriesTheTextIntent() throws Exception {
        // Registers a plain-text send target before the activity is rebuilt, so the share submenu
        // is built with an item for it.
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Send");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addCategory(Intent.CATEGORY_DEFAULT);
        sendText.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(target, sendText);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_main_share, 0);
        MenuItem share = menu.findItem(R.id.action_main_share).getSubMenu().getItem(0);
        ((android.support.v7.view.menu.MenuItemImpl) share).invoke();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is the share message followed by the app link.
        assertEquals(text(R.string.msgShareText) + text(R.string.shareAppLinkBrowser), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- help, unlock, translate

    @Test
    public void helpShowsTheRawHelpText() {
        shadowOf(main).clickMenuItem(R.id.action_main_help);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Help opens from the intent that the main screen started, and it shows the raw help text
        // with its subtitle.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.tHelp)).getText().toString().startsWith("SHOPPING LIST - HELP\n"));
        assertEquals(text(R.string.action_main_help), ((Toolbar) help.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    @Test
    public void unlockAndTranslateOpenTheirLinks() {
        // Unlock and translate each open a browser address taken from resources.
        shadowOf(main).clickMenuItem(R.id.action_main_unlock);
        assertEquals(text(R.string.fullVerLinkGoogleBrowser), shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.action_main_translate);
        assertEquals(text(R.string.translationsLink), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
