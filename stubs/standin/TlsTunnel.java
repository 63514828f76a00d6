/*
 * Part of the stand-in server (see StandInServer): lets the app's HTTPS URLs (the SwiftPass and
 * xiaoxiao gateways, the web pay page) reach the stand-in too. It is the JVM's https proxy: it
 * answers each CONNECT and passes the
 * bytes on to an HttpsServer with the stand-in's handler, whose certificate (made once per JVM with
 * the JDK's keytool, for the HTTPS hosts the app names) becomes the JVM's trust store. So a test run
 * trusts only the stand-in, and no HTTPS request leaves the machine.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class TlsTunnel {

    private static final String HOSTS = "dns:pay.swiftpass.cn,dns:pay.example,dns:pay-backup.example,dns:api2.xiaoxiaopay.com";
    private static final char[] PASSWORD = "standin".toCharArray();

    /** Starts the HTTPS side and the CONNECT proxy in front of it; answers the proxy's port. */
    static int start(HttpHandler handler) throws Exception {
        File keys = keyStore();
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keys);
        store.load(in, PASSWORD);
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", handler);
        https.start();
        final int httpsPort = https.getAddress().getPort();

        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        tunnel(proxy.accept(), httpsPort);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "standin-connect");
        acceptor.setDaemon(true);
        acceptor.start();
        return proxy.getLocalPort();
    }

    /** The key pair and certificate, made once per JVM; its certificate alone is the trust store. */
    private static synchronized File keyStore() throws Exception {
        String made = System.getProperty("standin.keystore");
        if (made != null && new File(made).exists()) {
            return new File(made);
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "standin-tls-" + System.nanoTime());
        dir.mkdirs();
        File keys = new File(dir, "keys.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in server", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        StandInServer.readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keys);
        store.load(in, PASSWORD);
        in.close();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PASSWORD);
        trust.setCertificateEntry("standin", store.getCertificate("standin"));
        File trustFile = new File(dir, "trust.p12");
        OutputStream out = new FileOutputStream(trustFile);
        trust.store(out, PASSWORD);
        out.close();
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("standin.keystore", keys.getPath());
        return keys;
    }

    /** Reads the CONNECT request, answers it and passes the bytes both ways to the HTTPS side. */
    private static void tunnel(final Socket client, final int httpsPort) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    int c;
                    while ((c = in.read()) != -1) {
                        head.append((char) c);
                        if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                            break;
                        }
                    }
                    OutputStream out = client.getOutputStream();
                    // Only CONNECT is served here, and anything else gets a 405 with an empty
                    // body, whereas a general HTTP proxy would also forward plain requests that
                    // carry a full URL.
                    if (!head.toString().startsWith("CONNECT ")) {
                        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                        client.close();
                        return;
                    }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
                    out.flush();
                    // The host and port named in the CONNECT line are never read: every tunnel
                    // goes to this local HTTPS server, unlike a real HTTPS proxy, which opens a
                    // connection to the target the client asks for.
                    Socket server = new Socket("127.0.0.1", httpsPort);
                    pipe(server.getInputStream(), out, client, server);
                    pipe(in, server.getOutputStream(), client, server);
                } catch (IOException e) {
                    close(client, null);
                }
            }
        }, "standin-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    private static void pipe(final InputStream from, final OutputStream to, final Socket a, final Socket b) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    while ((n = from.read(buffer)) != -1) {
                        to.write(buffer, 0, n);
                        to.flush();
                    }
                } catch (IOException e) {
                    // the other side closed
                }
                close(a, b);
            }
        }, "standin-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket a, Socket b) {
        try {
            a.close();
        } catch (IOException e) {
            // already closed
        }
        if (b != null) {
            try {
                b.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
