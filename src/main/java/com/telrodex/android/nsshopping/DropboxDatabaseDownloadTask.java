package com.telrodex.android.nsshopping;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dropbox.core.d.b.h;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads the Dropbox file over the local database file on a background thread, then reports the
 * result on the main thread through the callback.
 */
class DropboxDatabaseDownloadTask extends AsyncTask<h, Long, File> {

    private final com.dropbox.core.d.a_2 dropboxClient;
    private final DownloadCallback callback;
    private final Context context;

    private Exception error;

    DropboxDatabaseDownloadTask(Context context, com.dropbox.core.d.a_2 dropboxClient, DownloadCallback callback) {
        this.context = context;
        this.dropboxClient = dropboxClient;
        this.callback = callback;
    }

    // downloads the database file from Dropbox over the local one
    protected File downloadDatabase(h... params) {
        // Only the first argument is read, so at least one must be passed.
        h metadata = params[0];
        try {
            // The target is the file dbShopping in the app's databases directory. The remote file
            // is /dbShopping at the Dropbox root.
            String destinationFile = Environment.getDataDirectory() + "/data/com.telrodex.android.nsshopping/databases/";
            String databaseFileName = "dbShopping";
            File destinationFileName = new File(destinationFile, databaseFileName);
            OutputStream outputStream = new FileOutputStream(destinationFileName);
            dropboxClient.a()
                    .a("/" + databaseFileName)
                    .a(outputStream);
            return destinationFileName;
        } catch (com.dropbox.core.f e) {
            error = e;
            return null;
        } catch (IOException e) {
            error = e;
            return null;
        }

    }

    protected void onDatabaseDownloaded(File result) {
        super.onPostExecute(result);
        // error is written on the background thread and read here. AsyncTask makes writes from
        // doInBackground visible in onPostExecute.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }

    @Override
    protected File doInBackground(h... params) {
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
