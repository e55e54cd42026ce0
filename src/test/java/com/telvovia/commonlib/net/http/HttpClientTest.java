/*
 * Checks which redirects carry HttpClient's credentials when a plain http request is redirected to
 * https. An http server on loopback answers every path with a 302 that points to the https server,
 * using the host named in the path. The https server stores the Authorization header of the latest
 * request in a field, and the test reads that field after each get. A self-signed certificate made
 * with keytool at test time, and trusted as the default for HttpsURLConnection, lets the https leg
 * connect.
 */
package com.telvovia.commonlib.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telvovia.commonlib.utils.StreamUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Gives each test a fresh directory, deleted afterwards, to hold the generated keystore.
     */
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Written on the server's handler thread and read by the test once get has returned. It is
     * null when the latest request had no Authorization header.
     */
    private String mAuthorization;

    /**
     * Builds a request with the URL and the auth token, runs it, and reads the whole response body
     * as a string.
     */
    private String get(final String url) throws Exception {
        final HttpClientRequest.Builder builder = new HttpClientRequest.Builder();
        builder.setUrl(url);
        // The header arrives as "Basic " followed by this token, as the assertion below checks.
        builder.setAuthToken("c2VjcmV0");
        return new HttpClient<String>().executeRequest(builder.build(), StreamUtils::convertStreamToString);
    }

    /** A TLS context that serves and trusts one new self-signed certificate for localhost and 127.0.0.1. */
    private SSLContext selfSignedContext() throws Exception {
        final File file = new File(mFolder.getRoot(), "keys.p12");
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "password", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
        // An exit code of 0 means the keystore file was written.
        assertEquals(0, keytool.waitFor());
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, "password".toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "password".toCharArray());
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client trusts exactly the one
        // certificate the server presents.
        trust.init(keyStore);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Test
    public void credentialsFollowARedirectOnlyToTheSameHost() throws Exception {
        // The platform follows redirects within a scheme itself; HttpClient follows those from http to https.
        final SSLContext context = selfSignedContext();
        // Sets the process-wide default, so HttpClient's https connections use this context
        // without being told about it.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Port 0 lets the system pick a free port; the real port is read back through getAddress.
        final HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/next", exchange -> {
            // getFirst returns null when the header is absent, which is what the last assertion
            // relies on.
            mAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            final byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // /<host> redirects to https://<host>:<port>/next
            exchange.getResponseHeaders().add("Location", "https://" + exchange.getRequestURI().getPath().substring(1)
                    + ":" + https.getAddress().getPort() + "/next");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        https.start();
        http.start();
        try {
            final String start = "http://localhost:" + http.getAddress().getPort() + "/";
            assertEquals("ok", get(start + "localhost"));
            assertEquals("Basic c2VjcmV0", mAuthorization);
            assertEquals("ok", get(start + "127.0.0.1"));
            assertNull(mAuthorization);
        } finally {
            http.stop(0);
            https.stop(0);
        }
    }
}
