/*
 * Stand-in for the app server homeportal.example (HTTP, port 80): the version check
 * /a/inter/common/checkAPP answers the JSON of a data file (version, changelog, installUrl), and the
 * path of installUrl serves the APK file. A missing data or APK file answers 404.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * Every request rereads the data file, so changes to it or to the APK apply without a restart; the
 * APK path comes from the URL path of installUrl, and data that does not parse serves only the
 * version check.
 */
public class AppServer {
    public static final String HOST = "homeportal.example";
    private final HttpServer http;

    public AppServer(final File checkApp, final File apk) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = null;
                if (checkApp.isFile()) {
                    byte[] data = Files.readAllBytes(checkApp.toPath());
                    if (path.equals("/a/inter/common/checkAPP")) {
                        body = data;
                    } else if (path.equals(installPath(data)) && apk.isFile()) {
                        body = Files.readAllBytes(apk.toPath());
                    }
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        http.start();
    }

    private static String installPath(byte[] data) {
        try {
            return new URL(new JSONObject(new String(data, "UTF-8")).getString("installUrl")).getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public void stop() {
        http.stop(0);
    }
}
