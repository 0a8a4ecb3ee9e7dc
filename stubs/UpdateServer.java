/*
 * Stand-in for Jalsavan's update server (https://updates.example), which can't be had here.
 * Serves GET /v1/versao as JSON (versionCode, versionName, notas, tamanho, sha256, url), with the
 * size and sha256 taken from the .apk file it is given when it starts, and that file at the url.
 *
 *   java stubs/UpdateServer.java <file.apk> <versionCode> [port, default 8080]
 *
 * The app asks it when started with the system property jalsavan.updates=http://127.0.0.1:<port>.
 * The tests compile this file with theirs and start it through start(...).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UpdateServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || !args[0].endsWith(".apk") || !new File(args[0]).isFile()) {
            System.err.println("usage: java stubs/UpdateServer.java <file.apk> <versionCode> [port]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/versao");
    }

    /** Serves the apk on 127.0.0.1 (port 0: any free one); its size and sha256 are read now. */
    public static HttpServer start(File apk, int versionCode, int port) throws IOException {
        String name = apk.getName(), url = "/baixar/" + name;
        String json = "{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + name.substring(0, name.length() - 4).replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"notas\":\"Versão servida pelo substituto do servidor (stubs/UpdateServer.java).\""
                + ",\"tamanho\":" + apk.length() + ",\"sha256\":\"" + sha256(apk) + "\",\"url\":\"" + url + "\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/v1/versao")) {
                send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(url)) {
                send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
