/*
 * Stands in for the web the app reaches: GitHub's API and release downloads, the raw catalog host,
 * Memoria's download host and the hosts a mod catalog names. An HTTPS server on this machine
 * serves folder/HOST/PATH for each host folder, answers Range requests with 206, and this JVM is
 * made to find it: the hosts file (jdk.net.hosts.file) names each host, and the default SSL
 * context trusts the certificate made for them at start.
 */
package com.nortevia.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Unlike the real hosts, each request is answered only from a file picked by Host header and path.
 * The method and query string are ignored, so API calls that differ only in query parameters get
 * the same file. A missing file gets a bare 404 with no body.
 */
public final class Web {
    private Web() {}

    private static HttpsServer server;
    private static volatile File root;
    private static String served;

    /**
     * Serves the folder on port 443 of this machine. A later call with the same host folders only
     * changes the folder; other hosts get a new certificate and hosts file.
     */
    public static synchronized void start(File folder) throws Exception {
        root = folder.getAbsoluteFile();
        File[] hosts = root.listFiles(File::isDirectory);
        String list = java.util.Arrays.stream(hosts).map(File::getName).sorted().toList().toString();
        if (server != null && list.equals(served)) return;
        if (server != null) server.stop(0);
        served = list;
        StringBuilder san = new StringBuilder("dns:localhost");
        StringBuilder names = new StringBuilder("127.0.0.1 localhost\n");
        for (File h : hosts) {
            san.append(",dns:").append(h.getName());
            names.append("127.0.0.1 ").append(h.getName()).append('\n');
        }
        // A key and a certificate for every host, made by the JDK's keytool.
        File ks = File.createTempFile("web", ".p12");
        ks.delete();
        ks.deleteOnExit();
        char[] pw = "changeit".toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=" + san, "-keystore", ks.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + log);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keys.load(in, pw);
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("web", keys.getCertificate("web"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null) Files.write(new File(hostsFile).toPath(), names.toString().getBytes(StandardCharsets.UTF_8));

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", Web::serve);
        server.start();
    }

    /** Stops serving and frees port 443; the next start serves again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        served = null;
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static void serve(HttpExchange x) throws java.io.IOException {
        try (x) {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            File f = new File(new File(root, host), x.getRequestURI().getPath()).getCanonicalFile();
            if (!f.getPath().startsWith(root.getPath() + "/") || !f.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            long length = f.length(), from = 0, to = length - 1;
            int code = 200;
            Matcher m = RANGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
            if (m.matches()) {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                if (from > to) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            String name = f.getName();
            x.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".xml") ? "application/xml" : "application/octet-stream");
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
            x.sendResponseHeaders(code, to < from ? -1 : to - from + 1);
            if (to < from) return;
            try (InputStream in = new FileInputStream(f); OutputStream out = x.getResponseBody()) {
                in.skipNBytes(from);
                byte[] buf = new byte[1 << 16];
                for (long left = to - from + 1; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        }
    }
}
