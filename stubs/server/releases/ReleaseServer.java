/*
 * Stand-in for GitHub's releases API and download hosts, which can't be reached here. It serves
 * a folder of driver ZIPs the way that API does: one published release per ZIP, whose one asset
 * has the ZIP's name, the SHA-256 of the file as its digest and a download URL on github.com that
 * redirects to objects.githubusercontent.com, which serves the bytes. Everything is read from the
 * folder on each request. HTTPS on 127.0.0.1:443; the GitHub host names must resolve there
 * (-Djdk.net.hosts.file) and the key store's certificate must be trusted.
 */
package releases;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer implements AutoCloseable {
    private final HttpsServer server;
    private final File folder;

    public ReleaseServer(File folder, File keyStore, String password) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":[0-9]+$", "");
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (host.equals("api.github.com") && path.matches("/repos/[^/]+/[^/]+/releases")) {
                send(exchange, 200, releases(path.substring(7, path.length() - 9)));
            } else if (host.equals("github.com") && path.matches("/[^/]+/[^/]+/releases/download/[^/]+/[^/]+")) {
                exchange.getResponseHeaders().set("Location", "https://objects.githubusercontent.com/" + name);
                exchange.sendResponseHeaders(302, -1);
            } else if (host.equals("objects.githubusercontent.com") && new File(folder, name).isFile()) {
                send(exchange, 200, Files.readAllBytes(new File(folder, name).toPath()));
            } else {
                send(exchange, 404, "{\"message\": \"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The releases JSON of the repository "owner/name", one release per ZIP in the folder. */
    private byte[] releases(String repository) throws Exception {
        File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips == null) zips = new File[0];
        Arrays.sort(zips);
        StringBuilder json = new StringBuilder("[");
        for (File zip : zips) {
            String name = quote(zip.getName());
            String tag = quote(zip.getName().substring(0, zip.getName().length() - 4));
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip.toPath())))
                digest.append(String.format("%02x", b & 0xff));
            if (json.length() > 1) json.append(',');
            json.append("{\"tag_name\":\"").append(tag).append("\",\"name\":\"").append(tag)
                    .append("\",\"draft\":false,\"prerelease\":false,\"assets\":[{\"name\":\"").append(name)
                    .append("\",\"size\":").append(zip.length())
                    .append(",\"digest\":\"sha256:").append(digest)
                    .append("\",\"browser_download_url\":\"https://github.com/").append(repository)
                    .append("/releases/download/").append(tag).append('/').append(name).append("\"}]}");
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override public void close() {
        server.stop(0);
    }

    /** ReleaseServer folder keystore.p12 password: serves until stopped. */
    public static void main(String[] arguments) throws Exception {
        new ReleaseServer(new File(arguments[0]), new File(arguments[1]), arguments[2]);
        System.out.println("Serving " + arguments[0] + " on https://127.0.0.1:443");
    }
}
