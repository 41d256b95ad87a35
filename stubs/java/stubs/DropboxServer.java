package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Dropbox API (api.dropboxapi.com, a sign-in and storage service: not rebuilt):
 * HTTPS on port 443 with the certificate that the build makes (target/stubs/dropbox.p12, trusted
 * through -Djavax.net.ssl.trustStore). It knows the accounts of stubs/dropbox-accounts.properties,
 * answers /2/users/get_current_account for a token it knows and /2/auth/token/revoke, and keeps
 * each account's storage for the cloud order stand-in.
 */
public class DropboxServer {
    public static final int PORT = 443;
    static final String KEYSTORE = "target/stubs/dropbox.p12", PASSWORD = "standin";

    private static HttpsServer _server;
    /** token: display name, quota (MB) and MB used; a revoked token is gone. */
    private static final Map<String, Object[]> _accounts = new HashMap<>();

    public static synchronized void ensureStarted() throws Exception {
        if (_server != null)
            return;
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream("stubs/dropbox-accounts.properties")) {
            accounts.load(in);
        }
        for (String token : accounts.stringPropertyNames()) {
            String[] account = accounts.getProperty(token).split("\\|");
            _accounts.put(token, new Object[] {account[0], Double.parseDouble(account[1]), 0.0});
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key_managers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(key_managers.getKeyManagers(), null, null);
        _server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        _server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _server.createContext("/2/", DropboxServer::handle);
        _server.start();
    }

    public static synchronized boolean knows(String token) {
        return _accounts.containsKey(token);
    }

    /** Stores a file of that size in the account; false when it does not fit in the quota. */
    static synchronized boolean store(String token, double megabytes) {
        Object[] account = _accounts.get(token);
        if (account == null || (double) account[2] + megabytes > (double) account[1])
            return false;
        account[2] = (double) account[2] + megabytes;
        return true;
    }

    /**
     * Any request method gets the same answer here, while the Dropbox API takes these calls only
     * as POST; the request body is read and dropped.
     */
    static void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            exchange.getRequestBody().readAllBytes();
            Object[] account;
            synchronized (DropboxServer.class) {
                account = _accounts.get(token);
                if (account != null && exchange.getRequestURI().getPath().equals("/2/auth/token/revoke"))
                    _accounts.remove(token);
            }
            String path = exchange.getRequestURI().getPath();
            if (account == null)
                reply(exchange, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            else if (path.equals("/2/auth/token/revoke"))
                reply(exchange, 200, "null");
            else if (path.equals("/2/users/get_current_account"))
                reply(exchange, 200, accountJson(token, (String) account[0]));
            else
                reply(exchange, 404, "{\"error_summary\": \"not_found/\"}");
        } finally {
            exchange.close();
        }
    }

    static String accountJson(String token, String display_name) {
        String id = String.format("dbid:%035d", Math.abs((long) token.hashCode()));
        String[] names = display_name.split(" ", 2);
        return "{\"account_id\": \"" + id + "\", \"name\": {\"given_name\": \"" + names[0] + "\", \"surname\": \""
                + (names.length > 1 ? names[1] : "") + "\", \"familiar_name\": \"" + names[0] + "\", \"display_name\": \""
                + display_name + "\", \"abbreviated_name\": \"" + display_name.replaceAll("\\B\\w+|\\s", "")
                + "\"}, \"email\": \"" + names[0].toLowerCase() + "@ersapp.example\", \"email_verified\": true, \"disabled\": false,"
                + " \"locale\": \"en\", \"referral_link\": \"https://db.tt/ersapp\", \"is_paired\": false,"
                + " \"account_type\": {\".tag\": \"basic\"}, \"root_info\": {\".tag\": \"user\", \"root_namespace_id\": \"1\","
                + " \"home_namespace_id\": \"1\"}}";
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
