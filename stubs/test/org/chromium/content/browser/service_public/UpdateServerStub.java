// Stands in for the SDK update server (update.vendor.example, mapped to 127.0.0.1 by stubs/hosts).
package org.chromium.content.browser.service_public;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * HTTPS on port 443 of 127.0.0.1: /v1/dex/get_dex_info.php answers {"md5", "url", "vercode"} of the
 * dex it was given, and /dex/<name> serves that dex. Its key is the keystore that the build makes for
 * update.vendor.example and that the test JVM trusts (javax.net.ssl.trustStore).
 */
public class UpdateServerStub {
    private static HttpsServer sServer;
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
        info.put("url", "https://update.vendor.example/dex/" + dex.getName());
        info.put("vercode", String.valueOf(vercode));
        sInfo = info.toString();
        if (sServer != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(tls));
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
