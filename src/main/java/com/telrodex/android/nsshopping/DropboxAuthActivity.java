package com.telrodex.android.nsshopping;

import android.content.SharedPreferences;

/**
 * Base class for Activities that use a Dropbox access token.
 */
public abstract class DropboxAuthActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * initClient keeps the existing client for the same token, and onAccessTokenReady is called
     * either way.
     */
    private void storeAccessToken(String accessToken) {
        DropboxClientHolder.initClient(accessToken);
        onAccessTokenReady();
    }

    /**
     * Callback triggered when a Dropbox access token is available.
     */
    protected abstract void onAccessTokenReady();

    /**
     * Linked only means a token is saved under "dropbox-sample"; the token itself is not checked.
     */
    protected boolean isLinked() {
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        // Runs on every resume, so onAccessTokenReady can fire many times. If no token can be
        // obtained, nothing is saved and the callback is not called.
        if (accessToken == null) {
            accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                storeAccessToken(accessToken);
            }
        } else {
            storeAccessToken(accessToken);
        }
    }

}
