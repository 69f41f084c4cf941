/*
 * Robolectric tests open InfoActivity the way a user does, through MainActivity's about menu item.
 * They check the version text, the limited-build notice, and the intent that each button starts.
 * Each button is clicked and the data string or mail fields of the started intent are read back. A
 * second test registers a launcher activity for MyApp.storePackageName, so the store buttons open
 * the app address instead of the browser one.
 */
package com.telrodex.android.nsshopping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The about screen, opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    Context context = RuntimeEnvironment.getApplication();

    /**
     * The about screen is built from the exact intent that MainActivity started, so it receives
     * the same extras a user's tap would pass.
     */
    InfoActivity openAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_main_about);
        return Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks the button and returns the data URI of the next started intent. Each call consumes
     * one started intent, so the calls have to follow the click order.
     */
    String opened(InfoActivity info, int button) {
        info.findViewById(button).performClick();
        return shadowOf(info).getNextStartedActivity().getDataString();
    }

    @Test
    public void aboutShowsVersionAndLimitedStateAndOpensTheLinks() {
        InfoActivity info = openAbout();
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.AppVersion)).getText().toString());
        // Without the store app installed, the limited build shows this notice together with the
        // download row.
        assertEquals("(Limited version)", ((TextView) info.findViewById(R.id.AppLimited)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.downloadLayout).getVisibility());
        assertEquals(context.getString(R.string.fullVerLinkGoogleBrowser), opened(info, R.id.bDownload));
        assertEquals(context.getString(R.string.LinkGoogleBrowser), opened(info, R.id.bGooglePlay));
        assertEquals(context.getString(R.string.infoWeb), opened(info, R.id.bWebSite));
        assertEquals(context.getString(R.string.App03LinkAppGoogleBrowser), opened(info, R.id.bApp03));

        // The email button wraps a message/rfc822 intent in a chooser, so the test unwraps
        // EXTRA_INTENT to read the address and subject.
        info.findViewById(R.id.bEmail).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{context.getString(R.string.infoEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The pattern requires the literal "Shopping List v1.0", then a token without spaces, then
        // any text, and finally a token that starts with "a".
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Shopping List v1\\.0 \\S+ .+ a\\S+"));
    }

    @Test
    public void withTheStoreAppInstalledTheStoreLinksOpenIt() throws Exception {
        // Registers an activity under the package name the app checks for, so the package manager
        // reports the store app as present.
        ComponentName store = new ComponentName(MyApp.storePackageName, MyApp.storePackageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        // With MAIN and LAUNCHER, plus DEFAULT, the filter answers a launch query for that
        // package.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, launcher);

        InfoActivity info = openAbout();
        assertEquals(context.getString(R.string.fullVerLinkAppGoogle), opened(info, R.id.bDownload));
        assertEquals(context.getString(R.string.App01LinkAppGoogle), opened(info, R.id.bApp01));
    }
}
