/*
 * Screen that links or unlinks a Dropbox account, uploads the local "dbShopping" database file and
 * downloads a backup into it. onCreate wires four buttons. The backup and restore buttons start
 * Dropbox sign-in while no account is linked; otherwise they run a background task under a spinner
 * that only that task's callbacks dismiss. The progressDialog and dbPath fields are shared between
 * the click handlers, the task callbacks and onDestroy. onResume refreshes the buttons, so the
 * screen shows the right state after the user returns from sign-in or from the store page.
 */
package com.telrodex.android.nsshopping;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.util.Calendar;

public class DbxUserActivity extends DropboxAuthActivity {
    Toolbar toolbar;
    Button linkButton;
    Button backupButton;
    Button restoreButton;
    Button dropboxLinkButton;
    TextView messageText;
    SharedPreferences dropboxPrefs;
    SharedPreferences defaultPrefs;
    /**
     * Full path of the local database file. A click handler sets it just before a backup or
     * restore starts.
     */
    String dbPath;
    /**
     * Backup and restore both reuse this one reference. The callbacks read the field when they
     * run, so they dismiss whichever dialog was stored last.
     */
    ProgressDialog progressDialog = null;

    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //     Restore a backup file into the local database (if it exists)      //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////
    private void restoreDatabase(final FileMetadata entry) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot close the spinner while the task runs. Only the task
        // callbacks or onDestroy remove it.
        progressDialog.setCancelable(false);
        String tmpString = getBaseContext().getResources().getString(R.string.btnRestore);
        progressDialog.setMessage(tmpString + " dbShopping");
        progressDialog.show();

        // The callback receives the downloaded File on success or the exception on error. Either
        // path closes the spinner and shows a toast.
        new DropboxDatabaseDownloadTask(this, DropboxClientHolder.getClient(), new DropboxDatabaseDownloadTask.DownloadCallback() {
            @Override
            public void onSuccess(File result) {
                progressDialog.dismiss();
                MyApp.showToast(getBaseContext(), R.string.msgRestoreOk, Toast.LENGTH_LONG);
                // After a successful restore, reads the NOTES row of TableSettings and copies its
                // value into the "prefNotes" default preference. If no such row exists, the
                // preference keeps its old value. The cursor is closed in both cases.
                Cursor cursor = MyApp.articleDatabase.query("TableSettings", new String[] {"value"}, "name='NOTES'", null, null, null, null);
                if (cursor.moveToNext()) {
                    String notesValue = cursor.getString(cursor.getColumnIndex("value"));
                    defaultPrefs.edit().putString("prefNotes", notesValue).apply();
                }
                cursor.close();
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                MyApp.showToast(getBaseContext(), R.string.msgRestoreFailed, Toast.LENGTH_LONG);
            }
        }).execute(entry);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //      Backup the local database to DropBox.                            //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////
    private void backupDatabase( String dbPath) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        String tmpString = getBaseContext().getResources().getString(R.string.btnBackup);
        progressDialog.setMessage(tmpString + " dbShopping");
        progressDialog.show();

        // The upload task receives the path twice: the parameter and the field. The backup click
        // handler sets both to the same path just before this call.
        new UploadFileTask(this, DropboxClientHolder.getClient(), new UploadFileTask.UploadCallback() {
            @Override
            public void onSuccess(FileMetadata result) {
                progressDialog.dismiss();
                MyApp.showToast(getBaseContext(), R.string.msgBackupOk, Toast.LENGTH_LONG);
                // Stores midnight of the current local day, not the exact backup time. For
                // example, a backup at 17:42 saves the epoch milliseconds of 00:00:00.000 that
                // day, so every backup on the same day writes the same "lastbackup" string.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                Long actDate;
                actDate = c.getTimeInMillis();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                editor.putString("lastbackup", String.valueOf(actDate)).apply();
                // A successful upload starts a new account-info request through the method below.
                onAccessTokenReady();
            }

            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                MyApp.showToast(getBaseContext(), R.string.msgBackupFailed, Toast.LENGTH_LONG);
            }
        }).execute(dbPath, this.dbPath);
    }

    /**
     * Starts a background request for the linked user's account details. Both callbacks are empty,
     * so neither the result nor an error changes the screen.
     */
    @Override
    protected void onAccessTokenReady() {
        // Fetch the Dropbox account info for the linked user
        new DropboxAccountInfoTask(DropboxClientHolder.getClient(), new DropboxAccountInfoTask.AccountInfoCallback() {
            @Override
            public void onSuccess(com.dropbox.core.v2.users.FullAccount result) {
            }

            @Override
            public void onError(Exception e) {
            }
        }).execute();
    }

    /**
     * Reads isLinked() on every call instead of keeping a flag. It runs on each resume, after
     * unlinking and after the store link is opened.
     */
    public void updateLinkButtons() {
        // Switch the Link/Unlink label and show the backup buttons only while the user is linked
        if (isLinked()) {
            linkButton.setText(R.string.msgUnLinkDropBox);
            backupButton.setVisibility(View.VISIBLE);
            restoreButton.setVisibility(View.VISIBLE);
        } else {
            linkButton.setText(R.string.msgLinkDropBox);
            backupButton.setVisibility(View.GONE);
            restoreButton.setVisibility(View.GONE);
        }
        // Show the Dropbox download button only if the Dropbox app is not installed in the device
        if (!MyApp.isAppInstalled(getBaseContext(), "com.dropbox.android")) {
            dropboxLinkButton.setVisibility(View.VISIBLE);
        } else {
            dropboxLinkButton.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dbx);

        // Toolbar lookup
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setSubtitle(R.string.action_main_backup);

        // Load UI elements
        dropboxPrefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        linkButton = (Button) findViewById(R.id.btnLogin);
        dropboxLinkButton = (Button) findViewById(R.id.btnDownload);
        backupButton = (Button) findViewById(R.id.btnBackup);
        restoreButton = (Button) findViewById(R.id.btnRestore);
        messageText = (TextView) findViewById(R.id.txtMessage);
        messageText.setText(R.string.msgBackup);

        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in opens another screen using the app key from resources. When the user
                // comes back, onResume redraws the buttons.
                if (!isLinked()) {
                    Auth.startOAuth2Authentication(DbxUserActivity.this,DbxUserActivity.this.getString(R.string.app_key));
                } else {
                    // Unlinking clears the stored access token and the last sign-in's answer, so
                    // the next resume does not link again; then the buttons show the unlinked state.
                    dropboxPrefs.edit().putString("access-token", null).apply();
                    com.dropbox.core.android.AuthActivity.result = null;
                    updateLinkButtons();
                }
            }
        });

        /* Backup Button
         */
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLinked()) {
                    Auth.startOAuth2Authentication(DbxUserActivity.this,DbxUserActivity.this.getString(R.string.app_key));
                } else {
                    // The path comes from the app's database directory for the name "dbShopping"
                    // and is resolved again on every click.
                    dbPath = getDatabasePath("dbShopping").getPath();
                    backupDatabase(dbPath);
                }
            }
        });

        /* Restore Button
         */
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLinked()) {
                    Auth.startOAuth2Authentication(DbxUserActivity.this,DbxUserActivity.this.getString(R.string.app_key));
                } else {
                    // A restore starts only after the user confirms. The No handler is empty, so
                    // that button just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DbxUserActivity.this);
                    builder.setTitle(R.string.msgRestoreDialogTitle);
                    builder.setMessage(R.string.msgRestoreDialogMsg);
                    builder.setIconAttribute(android.R.attr.alertDialogIcon);
                    builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dbPath = getDatabasePath("dbShopping").getPath();
                            restoreDatabase(null);
                        }

                    });
                    builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    builder.create();
                    builder.show();
                }
            }
        });

        // Dropbox Button Label
        String tmpString = getResources().getString(R.string.msgDemoDialogButton) + " DropBox";
        dropboxLinkButton.setText(tmpString);
        dropboxLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uri;
                // If the package named by MyApp.storePackageName is installed, the fullLinkDropBox
                // link is opened. Otherwise the fullLinkDropBoxBrowser link is opened.
                if ( MyApp.isAppInstalled(getBaseContext(), MyApp.storePackageName )) {
                    uri = getResources().getString(R.string.fullLinkDropBox);
                } else {
                    uri = getResources().getString(R.string.fullLinkDropBoxBrowser);
                }
                Intent linkDropBox = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(linkDropBox);
                // This runs right after the other screen starts, before anything can be installed.
                // If the Dropbox app is installed meanwhile, the onResume refresh is what hides
                // this button.
                updateLinkButtons();
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the activity is destroyed while a backup or restore is still running, a showing
        // spinner is cancelled here so its window is not left attached.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including after sign-in or the store page, so
        // labels and visibility match the current link state.
        updateLinkButtons();
    }
}
