/*
 * Launches the app the way its host would and prints the first screen, as a runnable entry point
 * rather than a check, since it asserts nothing. It first points the app at the local Dropbox
 * requestor through a system property. It then resolves the manifest's launcher activity and dumps
 * the toolbar, any open dialog and the whole list.
 */
package com.telrodex.android.nsshopping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start of the app on its host here, Robolectric (README: mvn -q test -Dtest=Start): the
 * host creates MyApp, this launches the manifest's launcher activity with the Dropbox stand-in of
 * stubs/ in place, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The property has to be set before the activity is built, since the app reads it when it
        // picks its Dropbox transport.
        System.setProperty("dropbox.requestor", dropboxstandin.LocalDropboxRequestor.class.getName());
        Context context = RuntimeEnvironment.getApplication();
        // Going through the package manager uses whatever activity the manifest marks as launcher,
        // so this keeps working if that activity changes.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("== " + toolbar.getTitle() + " (" + launcher.getSimpleName() + " of " + context.getClass().getSimpleName() + ")");
        System.out.println("   " + toolbar.getSubtitle());
        // Only the most recent dialog is checked, and only if it is still showing, so one shown
        // and dismissed during startup is not printed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
        }
        // Reading the adapter rather than the visible rows prints the children of collapsed groups
        // too.
        ExpandableListAdapter list = ((ExpandableListView) activity.findViewById(R.id.list)).getExpandableListAdapter();
        for (int group = 0; group < list.getGroupCount(); group++) {
            System.out.println("[" + list.getGroup(group) + "]");
            for (int child = 0; child < list.getChildrenCount(group); child++) {
                System.out.println("   " + list.getChild(group, child));
            }
        }
    }
}
