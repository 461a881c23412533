// Stands in for the media CDN in front of the app's S3 buckets (mojo_media_cdn_host, https://127.0.0.1:18443/): an
// HTTPS server that answers GET and HEAD for /<key> with the object that the first of its origins (the buckets on
// the S3 stand-in) holds under that key. Its certificate, for 127.0.0.1, is made on this machine with the JDK's
// keytool at the first start and kept in target/; certificate() is what a device installs to trust it.
package standin.cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CdnServer {
    public static final int PORT = 18443;
    private static final String KEY_STORE = "target/standin-cdn.p12";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static HttpsServer server;
    private static String[] origins;

    private CdnServer() {
    }

    /**
     * Starts the server once, in front of these origins (URLs ending in "/"); later calls, also from another class
     * loader (the port is then taken), do nothing.
     */
    public static synchronized void start(String... originUrls) throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        origins = originUrls;
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", CdnServer::handle);
        server.start();
    }

    /** The server's certificate. */
    public static Certificate certificate() throws IOException, GeneralSecurityException {
        return keyStore().getCertificate("cdn");
    }

    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        File file = new File(KEY_STORE);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", KEY_STORE, "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "cdn", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make the CDN's certificate");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return KeyStore.getInstance(file, PASSWORD);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        HttpURLConnection found = null;
        for (int i = 0; found == null && i < origins.length && (method.equals("GET") || method.equals("HEAD")); i++) {
            HttpURLConnection origin = (HttpURLConnection) new URL(origins[i] + exchange.getRequestURI().getRawPath().substring(1)).openConnection();
            origin.setRequestMethod(method);
            if (origin.getResponseCode() == 200) {
                found = origin;
            } else {
                origin.disconnect();
            }
        }
        if (found == null) {
            exchange.sendResponseHeaders(method.equals("GET") || method.equals("HEAD") ? 404 : 405, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", found.getContentType());
            long length = found.getContentLengthLong();
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
                try (InputStream in = found.getInputStream(); OutputStream out = exchange.getResponseBody()) {
                    in.transferTo(out);
                }
            }
        }
        exchange.close();
    }
}
