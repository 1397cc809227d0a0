/*
 * Stand-in for a company server, which the project can't have: an HTTPS server on localhost with
 * only the endpoint that MidasPush calls, POST <directory>/push.php. It keeps each registered
 * token with the Cookie header it came with, per directory, and drops it on unregister. Its
 * certificate is the self-signed one for localhost in stubs/server/localhost.p12 (password
 * changeit); a client trusts it through sslContext.
 */
package companyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CompanyServer {
    public final SSLContext sslContext;
    /** Directory, such as /a/, to the tokens registered there, each with its Cookie header. */
    public final Map<String, Map<String, String>> registered = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public CompanyServer() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        int status = 200;
        if (!path.endsWith("/push.php")) status = 404;
        else if (!"POST".equals(exchange.getRequestMethod())) status = 405;
        else if (form.get("token") == null || !"android".equals(form.get("platform"))) status = 400;
        else {
            Map<String, String> tokens = registered.computeIfAbsent(path.substring(0, path.length() - 8), dir -> new ConcurrentHashMap<>());
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if ("register".equals(form.get("action"))) tokens.put(form.get("token"), cookie == null ? "" : cookie);
            else if ("unregister".equals(form.get("action"))) tokens.remove(form.get("token"));
            else status = 400;
        }
        byte[] answer = (status == 200 ? "ok" : "refused").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
