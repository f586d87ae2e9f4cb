/*
 * Checks that Q.getHttpClient hands out one shared client, distinct from a new createHttpClient,
 * that can fetch pages over both HTTP and HTTPS. The test generates a throwaway self-signed RSA
 * key with the JDK's keytool, loads it as both the key and the trust material of a TLS context,
 * and sets that context as the JVM default. It then serves a page from JDK HTTP and HTTPS servers
 * on free localhost ports.
 */
package oooo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

public class QTest {

    @Test
    public void sharedClientFetchesOverHttpAndHttps() throws Exception {
        File store = File.createTempFile("localhost", ".p12");
        // createTempFile leaves an empty file, which keytool would try to load as an existing
        // store. Deleting it lets keytool create a fresh one.
        store.delete();
        char[] pass = "changeit".toCharArray();
        // CN=localhost matches the host in the test URLs, and an exit code of 0 means the store
        // was written.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "localhost", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit").start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Using the same store as the trust material makes the self-signed certificate trusted by
        // this context.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // As the JVM default, this context lets any client that uses the default trust this
        // certificate.
        SSLContext.setDefault(tls);

        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", exchange -> {
                // The body names the scheme, so each assertion proves which server answered.
                byte[] body = ("page over " + (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http"))
                        .getBytes(StandardCharsets.UTF_8);
                // Sending the exact body length lets the client read the whole body and stop.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        try {
            // Two calls must return the same instance, while createHttpClient must build a
            // separate one.
            assertSame(Q.getHttpClient(), Q.getHttpClient());
            assertNotSame(Q.getHttpClient(), Q.createHttpClient());
            assertEquals("page over http", get("http://localhost:" + http.getAddress().getPort() + "/"));
            assertEquals("page over https", get("https://localhost:" + https.getAddress().getPort() + "/"));
        } finally {
            http.stop(0);
            https.stop(0);
            // The servers and the temporary key store are removed even when an assertion fails.
            store.delete();
        }
    }

    private static String get(String url) throws Exception {
        GetMethod get = new GetMethod(url);
        try {
            assertEquals(200, Q.getHttpClient().executeMethod(get));
            return get.getResponseBodyAsString();
        } finally {
            // Releasing the connection in finally hands it back to the shared client whether or
            // not the request succeeded.
            get.releaseConnection();
        }
    }
}
