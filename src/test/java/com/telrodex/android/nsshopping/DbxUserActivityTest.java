/*
 * Robolectric tests drive DbxUserActivity through linking, unlinking, backup, restore and its
 * Dropbox app link, and they check the MainActivity list that the restore changes. A static
 * initializer routes Dropbox requests to LocalDropboxRequestor, which works in a per-process temp
 * directory. The tests then compare the uploaded file with the app's database file. signInAnswers
 * puts a sign-in result into the static AuthActivity.result, which the next DbxUserActivity to
 * open picks up. setUp makes AsyncTask work run inline and opens a fresh MainActivity before each
 * test.
 */
package com.telrodex.android.nsshopping;

import static com.telrodex.android.nsshopping.MainActivityTest.dialog;
import static com.telrodex.android.nsshopping.MainActivityTest.press;
import static com.telrodex.android.nsshopping.MainActivityTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dropbox.core.android.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The backup menu, Dropbox link and unlink, backup, restore and the Dropbox app link,
 * with the Dropbox stand-in of stubs/ behind the real SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class DbxUserActivityTest {

    /**
     * Adding the process id to the folder name gives concurrent test processes separate folders.
     * The backup lands in this folder as the file dbShopping.
     */
    static final File DROPBOX = new File(System.getProperty("java.io.tmpdir"), "nsshopping-dropbox-" + ProcessHandle.current().pid());

    static {
        // Because the properties are set when the class loads, they are already in place before
        // any test opens an activity.
        System.setProperty("dropbox.requestor", dropboxstandin.LocalDropboxRequestor.class.getName());
        System.setProperty("dropbox.standin.dir", DROPBOX.getPath());
    }

    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;

    @Before
    public void setUp() {
        // Clears a backup left by an earlier test, so restoreWithNothingStoredFails finds nothing
        // to restore. When the file is absent, delete just returns false.
        new File(DROPBOX, "dbShopping").delete();
        // Each AsyncTask body now runs on the calling thread, so backup and restore work is
        // finished by the time performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The sign-in's answer, as the Dropbox sign-in hands it back. */
    static void signInAnswers(String token) {
        // The same token is used as both the access token and the secret, and the uid is "1".
        // linkStoresTokenReadsAccountAndUnlinkForgetsIt shows that the next screen stores this
        // token under access-token.
        Intent result = new Intent();
        result.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, token);
        result.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token);
        result.putExtra(AuthActivity.EXTRA_UID, "1");
        AuthActivity.result = result;
    }

    /**
     * Returns a screen that opens already linked with token-1, so its backup and restore buttons
     * are usable.
     */
    DbxUserActivity openLinked() {
        signInAnswers("token-1");
        return Robolectric.buildActivity(DbxUserActivity.class).setup().get();
    }

    List<String> listed() {
        return MainActivityTest.shown(main.findViewById(R.id.list));
    }

    @Test
    public void backupMenuLimitedShowsDialog() {
        shadowOf(main).clickMenuItem(R.id.action_main_backup);
        assertEquals(context.getString(R.string.txtLimitedVersionTitle), shadowOf(dialog()).getTitle());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void linkStoresTokenReadsAccountAndUnlinkForgetsIt() throws Exception {
        // With no sign-in result waiting, the screen opens unlinked, so the backup button stays
        // hidden.
        AuthActivity.result = null;
        DbxUserActivity dbx = Robolectric.buildActivity(DbxUserActivity.class).setup().get();
        assertEquals(View.GONE, dbx.backupButton.getVisibility());
        dbx.linkButton.performClick();
        // While the screen is unlinked, the link button starts the Dropbox sign-in activity.
        assertEquals(AuthActivity.class.getName(), shadowOf(dbx).getNextStartedActivity().getComponent().getClassName());

        signInAnswers("token-1");
        dbx = Robolectric.buildActivity(DbxUserActivity.class).setup().get();
        assertEquals("token-1", dbx.dropboxPrefs.getString("access-token", null));
        assertEquals(context.getString(R.string.msgUnLinkDropBox), dbx.linkButton.getText().toString());
        assertEquals(View.VISIBLE, dbx.restoreButton.getVisibility());
        // Reading the account through the shared client confirms that the stored token yields a
        // client that works.
        assertNotNull(DropboxClientHolder.getClient().users().getCurrentAccount().getAccountId());
        // Keeps the first client so the test can later check that a new token replaces it.
        Object firstClient = DropboxClientHolder.getClient();

        // While linked, the same button unlinks: it drops the stored token and hides backup and
        // restore.
        dbx.linkButton.performClick();
        assertNull(dbx.dropboxPrefs.getString("access-token", null));
        assertEquals(View.GONE, dbx.backupButton.getVisibility());
        assertEquals(View.GONE, dbx.restoreButton.getVisibility());
        // Reopening the screen shows that unlinking persists rather than only changing the open
        // screen.
        dbx = Robolectric.buildActivity(DbxUserActivity.class).setup().get();
        assertEquals(View.GONE, dbx.backupButton.getVisibility());

        signInAnswers("token-2");
        Robolectric.buildActivity(DbxUserActivity.class).setup();
        // After linking with token-2, the holder returns a different client, so the client built
        // from token-1 is not reused.
        assertNotSame(firstClient, DropboxClientHolder.getClient());
    }

    @Test
    public void backupThenRestoreBringsTheStoredDatabaseBack() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("prefNotes", "stored notes").apply();
        // MainActivity.backupData only opens this screen, and the backup itself happens from the
        // screen's button.
        main.backupData();
        assertEquals(DbxUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        DbxUserActivity dbx = openLinked();

        dbx.backupButton.performClick();
        // Idling runs the work posted to the main looper, so the result toast exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.msgBackupOk), toast());
        // The stored copy must match the local database file byte for byte.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("dbShopping").toPath()),
                Files.readAllBytes(new File(DROPBOX, "dbShopping").toPath()));
        // The "x" default proves that a successful backup writes the lastbackup preference.
        assertNotEquals("x", prefs.getString("lastbackup", "x"));

        // Deleting a row and changing the notes after the backup makes it visible whether the
        // restore really replaced both.
        MyApp.articleDatabase.execSQL("DELETE FROM " + Article.ArticleColumns.TABLE_NAME + " WHERE dex_art = 'Article 01'");
        prefs.edit().putString("prefNotes", "changed").apply();
        dbx.restoreButton.performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.msgRestoreOk), toast());
        // The restore also brings back the preferences saved with the backup, as the notes text
        // shows.
        assertEquals("stored notes", prefs.getString("prefNotes", ""));
        // Pressing reload rereads the database, so the list shows the rows that the restore
        // brought back.
        main.findViewById(R.id.fabReload).performClick();
        assertTrue(listed().contains("Category 01/Article 01"));
    }

    @Test
    public void restoreWithNothingStoredFails() {
        DbxUserActivity dbx = openLinked();
        dbx.restoreButton.performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.msgRestoreFailed), toast());
        main.findViewById(R.id.fabReload).performClick();
        // A failed restore leaves the database alone, so all nine sample articles are still
        // listed.
        assertEquals(9, listed().size());
    }

    @Test
    public void dropboxAppLinkShowsWhileTheAppIsMissing() {
        DbxUserActivity dbx = openLinked();
        // The test package manager has no Dropbox app installed, so the button is shown and opens
        // the browser address instead.
        assertEquals(View.VISIBLE, dbx.dropboxLinkButton.getVisibility());
        dbx.dropboxLinkButton.performClick();
        assertEquals(context.getString(R.string.fullLinkDropBoxBrowser), shadowOf(dbx).getNextStartedActivity().getDataString());
    }
}
