package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud API servers that the app calls (a service that can't be had here): a
 * small HTTPS server on this machine that answers the requests of the app's api packages from
 * its own data file (stubs/server/cloud-data.json) and the state the requests build up (see
 * CloudState). The app's host names reach it through the JVM's hosts file (jdk.net.hosts.file),
 * which start() writes, and its certificate through the trust store that start() makes and
 * sets; the app's URLs stay as they are. The P2P check server's health check and log upload are
 * served in plain HTTP on its port.
 */
public class CloudServer {

    /** The host names of the app's URLs (UrlConstants). */
    public static final String[] HOSTS = {
            "app.tvportal.example", "api.broadband.example", "www.mediastore.example", "logs.broadband.example",
            "logs-os.broadband.example", "probe1.tvportal.example", "probe2.tvportal.example", "tvportal.example",
            "vendor.example", "nad.g-guide.jp"};

    private static CloudServer running;

    private final CloudState state;
    /** Endpoints whose replies wait until the test counts the latch down, as a slow cloud's do. */
    public final Map<String, CountDownLatch> held = new ConcurrentHashMap<String, CountDownLatch>();
    private HttpsServer https;
    private HttpServer probe;

    private CloudServer(CloudState state) {
        this.state = state;
    }

    /** The running server's state, for a test that looks at what the app sent. */
    public CloudState state() {
        return state;
    }

    /**
     * Starts the server once per JVM: HTTPS on 443 and the P2P check port 10180, both on
     * 127.0.0.1. Needs -Djdk.net.hosts.file set when the JVM starts; the file is written here.
     */
    public static synchronized CloudServer start() throws Exception {
        if (running != null) {
            return running;
        }
        File dir = new File(System.getProperty("cloud.dir", "target/cloud"));
        dir.mkdirs();
        writeHostsFile();
        File keyStore = makeKeyStore(dir);
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        String dataFile = System.getProperty("cloud.data", "stubs/server/cloud-data.json");
        CloudState state = new CloudState(new JSONObject(new String(Files.readAllBytes(new File(dataFile).toPath()),
                StandardCharsets.UTF_8)));
        CloudServer server = new CloudServer(state);
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        SSLContext ssl = sslContext(keyStore);
        // JSSE sets up its key groups once, from the first provider of EC parameters: the Conscrypt
        // provider that Robolectric puts first can't take the binary curves, so it stands aside.
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        java.security.Security.removeProvider("Conscrypt");
        ssl.createSSLEngine();
        if (conscrypt != null) {
            java.security.Security.insertProviderAt(conscrypt, 1);
        }
        server.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.https.createContext("/", server::handle);
        server.https.start();
        server.probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 10180), 0);
        server.probe.createContext("/", server::handle);
        server.probe.start();
        running = server;
        return server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.probe.stop(0);
            running = null;
        }
    }

    /** localhost and every host of the app on this machine. */
    private static void writeHostsFile() throws Exception {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null) {
            throw new IllegalStateException("start the JVM with -Djdk.net.hosts.file=<file> so the app's hosts reach this server");
        }
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : HOSTS) {
            hosts.append("127.0.0.1 ").append(host).append('\n');
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A key pair for all the hosts, made once with the JDK's keytool, and a trust store of its certificate. */
    private static File makeKeyStore(File dir) throws Exception {
        File keyStore = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        if (keyStore.exists() && trust.exists()) {
            return keyStore;
        }
        keyStore.delete();
        trust.delete();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String host : HOSTS) {
            san.append(",dns:").append(host);
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        File cert = new File(dir, "server.cer");
        run(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=cloud stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        run(keytool, "-exportcert", "-alias", "cloud", "-keystore", keyStore.getPath(), "-storepass", "changeit",
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "cloud", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", "changeit");
        return keyStore;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    private static SSLContext sslContext(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("multipart/")) {
                parseForm(new String(body, StandardCharsets.UTF_8).trim(), params);
            }
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            if (held.containsKey(endpoint)) {
                held.get(endpoint).await();
            }
            CloudState.Reply reply;
            synchronized (state) {
                reply = state.answer(endpoint, params, body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
            byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws Exception {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
