/*
 * Replaces the app's local SQLite database file with the copy stored at the Dropbox root, on a
 * background thread, then reports the outcome to a callback on the UI thread. downloadDatabase
 * saves a DbxException or IOException in error and returns null. onDatabaseDownloaded then calls
 * onError when error is set, and onSuccess with the written file otherwise.
 */
package com.telrodex.android.nsshopping;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DropboxDatabaseDownloadTask extends AsyncTask<FileMetadata, Long, File> {

    private final com.dropbox.core.v2.DbxClientV2 dropboxClient;
    private final DownloadCallback callback;
    private final Context context;

    private Exception error;

    DropboxDatabaseDownloadTask(Context context, com.dropbox.core.v2.DbxClientV2 dropboxClient, DownloadCallback callback) {
        this.context = context;
        this.dropboxClient = dropboxClient;
        this.callback = callback;
    }

    // downloads the database file from Dropbox over the local one
    protected File downloadDatabase(FileMetadata... params) {
        FileMetadata metadata = params[0];
        try {
            String databaseFileName = "dbShopping";
            // getDatabasePath resolves the name inside the app's database directory, and the same
            // name with a leading slash is the remote path, so the download reads /dbShopping.
            File destinationFileName = context.getDatabasePath(databaseFileName);
            // The download is held in memory first, so a failed download leaves the local
            // database untouched.
            ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
            dropboxClient.files()
                    .download("/" + databaseFileName)
                    .download(downloaded);
            // FileOutputStream truncates the existing database file, so this is the first step
            // that changes local data, and it runs only after the whole download has succeeded.
            OutputStream outputStream = new FileOutputStream(destinationFileName);
            try {
                downloaded.writeTo(outputStream);
            } finally {
                outputStream.close();
            }
            return destinationFileName;
        } catch (com.dropbox.core.DbxException e) {
            error = e;
            return null;
        } catch (IOException e) {
            error = e;
            return null;
        }

    }

    protected void onDatabaseDownloaded(File result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        return downloadDatabase(params);
    }

    @Override
    protected void onPostExecute(File result) {
        onDatabaseDownloaded(result);
    }


    public interface DownloadCallback {

        void onSuccess(File file);

        void onError(Exception e);
    }
}
