// Stands in for the SDK update server (update.vendor.example, mapped to 127.0.0.1 by stubs/hosts).
package org.chromium.content.browser.service_public;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Port 80 of 127.0.0.1: /v1/dex/get_dex_info.php answers {"md5", "url", "vercode"} of the dex it
 * was given, and /dex/<name> serves that dex.
 */
public class UpdateServerStub {
    private static HttpServer sServer;
    private static volatile byte[] sDex;
    private static volatile String sInfo;

    /** Serves dex as version vercode; with wrong_md5 it announces an md5 that does not match. */
    public static synchronized void start(File dex, int vercode, boolean wrong_md5) throws Exception {
        sDex = Files.readAllBytes(dex.toPath());
        String md5 = String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(sDex)));
        if (wrong_md5) md5 = md5.replace(md5.charAt(0), md5.charAt(0) == '0' ? '1' : '0');
        JSONObject info = new JSONObject();
        info.put("md5", md5);
        info.put("url", "http://update.vendor.example/dex/" + dex.getName());
        info.put("vercode", String.valueOf(vercode));
        sInfo = info.toString();
        if (sServer != null) return;
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        sServer.createContext("/v1/dex/get_dex_info.php",
                exchange -> send(exchange, sInfo.getBytes(StandardCharsets.UTF_8)));
        sServer.createContext("/dex/", exchange -> send(exchange, sDex));
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) sServer.stop(0);
        sServer = null;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
