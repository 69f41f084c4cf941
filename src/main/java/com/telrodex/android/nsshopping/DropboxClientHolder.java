package com.telrodex.android.nsshopping;

import com.dropbox.core.h;

import java.util.Locale;

/**
 * Holds one client for the whole process. The first token wins, and getClient throws until
 * initClient has run.
 */
public class DropboxClientHolder {

    private static com.dropbox.core.d.a_2 client;

    public static com.dropbox.core.d.a_2 getClient() {
        if (null == client) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void initClient(String accessToken) {
        if (null == client) {
            // The locale is captured only at the first initialisation.
            String userLocale = Locale.getDefault().toString();
            h requestConfig = new h("examples-v2-demo", userLocale, com.dropbox.core.a.b.c);
            client = new com.dropbox.core.d.a_2(requestConfig, accessToken);
        }
    }

}
