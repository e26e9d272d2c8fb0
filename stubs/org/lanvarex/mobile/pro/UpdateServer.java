/*
 * Stand-in for the app's update service, for runs and tests on this machine: an HTTP server on
 * 127.0.0.1 whose GET /api/app-version describes the latest release it was started with.
 * Run: java stubs/org/lanvarex/mobile/pro/UpdateServer.java PORT VERSIONCODE MESSAGE
 */
package org.lanvarex.mobile.pro;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Update server at http://127.0.0.1:" + server.getAddress().getPort() + "/api/app-version");
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port, int versionCode, String message) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/api/app-version", exchange -> {
            String downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/download-app?source=app";
            String body = "{\"versionCode\": " + versionCode
                    + ", \"message\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\", \"downloadUrl\": \"" + downloadUrl + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });

        server.start();
        return server;
    }
}
