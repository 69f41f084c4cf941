/*
 * Fetches the signed-in Dropbox account off the main thread and hands it to a callback on the UI
 * thread. doInBackground delegates to fetchAccountInfo, which records a DbxException in error
 * instead of throwing. onPostExecute delegates to onAccountInfoFetched, which calls onError when
 * error was set and onSuccess otherwise.
 */
package com.telrodex.android.nsshopping;

import android.os.AsyncTask;

class DropboxAccountInfoTask extends AsyncTask<Void, Void, com.dropbox.core.v2.users.FullAccount> {

    private final com.dropbox.core.v2.DbxClientV2 dropboxClient;
    private final AccountInfoCallback callback;

    /**
     * Set on the background thread when the request fails and read afterwards in
     * onAccountInfoFetched, where a non-null value decides which callback runs.
     */
    private Exception error;

    DropboxAccountInfoTask(com.dropbox.core.v2.DbxClientV2 dropboxClient, AccountInfoCallback callback) {
        this.dropboxClient = dropboxClient;
        this.callback = callback;
    }

    protected com.dropbox.core.v2.users.FullAccount fetchAccountInfo(Void... params) {
        try {
            return dropboxClient.users().getCurrentAccount();
        } catch (com.dropbox.core.DbxException e) {
            error = e;
            return null;
        }
    }

    protected void onAccountInfoFetched(com.dropbox.core.v2.users.FullAccount accountInfo) {
        super.onPostExecute(accountInfo);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(accountInfo);
        }
    }

    @Override
    protected com.dropbox.core.v2.users.FullAccount doInBackground(Void... params) {
        return fetchAccountInfo(params);
    }

    @Override
    protected void onPostExecute(com.dropbox.core.v2.users.FullAccount accountInfo) {
        onAccountInfoFetched(accountInfo);
    }


    public interface AccountInfoCallback {

        void onSuccess(com.dropbox.core.v2.users.FullAccount accountInfo);

        void onError(Exception e);
    }
}
