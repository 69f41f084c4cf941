/*
 * Stand-in for the Dropbox service, which this machine cannot reach: an HttpRequestor (the Dropbox
 * SDK's transport) that keeps the files in a local folder and answers the three calls the app makes,
 * files/upload, files/download and users/get_current_account. The real SDK runs on top of it
 * unchanged; the app uses it when the system property "dropbox.requestor" names this class. The
 * folder is the system property "dropbox.standin.dir", or dropbox-standin in the temporary folder.
 */
package dropboxstandin;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDropboxRequestor extends HttpRequestor {

    private final File folder;

    public LocalDropboxRequestor() {
        folder = new File(System.getProperty("dropbox.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
    }

    /**
     * GET and PUT both fail with an IOException, unlike the SDK's standard requestor, which sends
     * them; this class only answers POSTs.
     */
    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("The Dropbox stand-in serves no GET: " + url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("The Dropbox stand-in serves no PUT: " + url);
    }

    @Override
    public Uploader startPost(final String url, Iterable<Header> headers) {
        String arg = null;
        // Only the Dropbox-API-Arg header is read, so the Authorization header is ignored and any
        // token is accepted, unlike Dropbox, which answers 401 for an invalid one.
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                arg = header.getValue();
            }
        }
        final String apiArg = arg;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return answer(URI.create(url).getPath(), apiArg, body.toByteArray());
            }
        };
    }

    private Response answer(String endpoint, String apiArg, byte[] body) throws IOException {
        switch (endpoint) {
            // Only the path is taken from the argument, so mode and autorename are ignored and an
            // existing file is always overwritten, unlike Dropbox, whose default add mode does not
            // replace an existing file.
            case "/2/files/upload": {
                String path = pathOf(apiArg);
                File file = fileOf(path);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                return response(200, metadata(path, file).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
            case "/2/files/download": {
                String path = pathOf(apiArg);
                File file = fileOf(path);
                if (!file.isFile()) {
                    String error = "{\"error_summary\": \"path/not_found/\", \"error\": "
                            + DownloadError.path(LookupError.NOT_FOUND) + "}";
                    return response(409, error.getBytes(StandardCharsets.UTF_8), "application/json");
                }
                Map<String, List<String>> headers = new HashMap<>();
                headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
                headers.put("Dropbox-API-Result", Collections.singletonList(metadata(path, file).toString()));
                return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), headers);
            }
            case "/2/users/get_current_account":
                return response(200, account().toString().getBytes(StandardCharsets.UTF_8), "application/json");
            default:
                return response(400, ("Unknown endpoint " + endpoint).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static Response response(int status, byte[] body, String contentType) {
        return new Response(status, new ByteArrayInputStream(body),
                Collections.singletonMap("Content-Type", Collections.singletonList(contentType)));
    }

    private static String pathOf(String apiArg) {
        return JsonParser.parseString(apiArg).getAsJsonObject().get("path").getAsString();
    }

    private File fileOf(String path) {
        return new File(folder, path.substring(1));
    }

    private static FileMetadata metadata(String path, File file) {
        Date modified = new Date(file.lastModified());
        return new FileMetadata(file.getName(), "id:" + Integer.toHexString(path.toLowerCase().hashCode()),
                modified, modified, String.format("%016x", file.lastModified()), file.length());
    }

    /** The one local account, named after the user running the program. */
    private static FullAccount account() {
        String user = System.getProperty("user.name");
        String accountId = String.format("dbid:%-35s", Integer.toHexString(user.hashCode())).replace(' ', '0');
        return new FullAccount(accountId, new Name(user, user, user, user, user.substring(0, 1)),
                user + "@localhost", true, false, "en", "https://localhost/", false, AccountType.BASIC,
                new UserRootInfo("1", "1"));
    }
}
