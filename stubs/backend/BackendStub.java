/*
 * STAND-IN for the app's backend, which can't be had here. A small HTTPS server of our own on the
 * JDK's com.sun.net.httpserver, serving one folder: GET / answers the folder's version.json (the
 * version document that the app checks at start), GET of any other path answers that file, POST
 * stores the request body under the path and answers it; anything else answers 404.
 *
 * Run: java stubs/backend/BackendStub.java PORT FOLDER KEYSTORE.p12 PASSWORD
 * (the keystore is made by the JDK's keytool; the app's JVM trusts the same file).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    public static HttpsServer start(int port, Path folder, Path keystore, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        // No provider name: a server in a JVM that has other TLS providers must take the default.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> handle(exchange, root));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.equals("/") ? "version.json" : path.substring(1)).normalize();
        String method = exchange.getRequestMethod();
        byte[] body = null;
        if (file.startsWith(root) && method.equals("GET") && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else if (file.startsWith(root) && method.equals("POST")) {
            body = exchange.getRequestBody().readAllBytes();
            Files.createDirectories(file.getParent());
            Files.write(file, body);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), args[3]);
        System.out.println("Stand-in backend on https://localhost:" + args[0] + "/ serving " + args[1]);
    }
}
