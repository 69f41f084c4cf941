package com.telrodex.android.nsshopping;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.util.Locale;

/**
 * Holds one client for the whole process. A new token replaces the client, and getClient throws
 * until initClient has run.
 */
public class DropboxClientHolder {

    private static com.dropbox.core.v2.DbxClientV2 client;
    private static String clientToken;

    public static com.dropbox.core.v2.DbxClientV2 getClient() {
        if (null == client) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void initClient(String accessToken) {
        if (null == client || !accessToken.equals(clientToken)) {
            // The locale is captured each time a client is made.
            String userLocale = Locale.getDefault().toString();
            DbxRequestConfig requestConfig = new DbxRequestConfig("examples-v2-demo", userLocale, httpRequestor());
            client = new com.dropbox.core.v2.DbxClientV2(requestConfig, accessToken);
            clientToken = accessToken;
        }
    }

    /**
     * The SDK's standard transport, unless the system property "dropbox.requestor" names another
     * HttpRequestor class (one with a no-argument constructor) to carry the Dropbox calls.
     */
    static HttpRequestor httpRequestor() {
        String requestorClass = System.getProperty("dropbox.requestor");
        if (requestorClass == null) {
            return StandardHttpRequestor.INSTANCE;
        }
        try {
            return (HttpRequestor) Class.forName(requestorClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + requestorClass, e);
        }
    }

}
