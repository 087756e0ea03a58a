/*
 * Starter of the real XMPP server the app talks to: Debian's prosody with the config in stubs/prosody, on a free port,
 * with a fresh store and a self-signed certificate that this JVM trusts. Used by the start (AppHost) and the
 * chat tests; the backend replacement writes each user's account into the store at login (xmpp.dir) and connects
 * to the app host component on its port (xmpp.component.port).
 */
package host;

import com.synetix.joywok.cfg.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

public class XmppHost {
    private static Process prosody;
    private static int port;

    /** Starts prosody once, in dir; points Config.IM_SERVER_PORT at it and answers its port. */
    public static int start(File dir) throws Exception {
        if (prosody != null) {
            Config.IM_SERVER_PORT = String.valueOf(port);
            return port;
        }
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        Config.IM_SERVER_PORT = String.valueOf(port);
        dir = dir.getAbsoluteFile();
        deleteAll(dir);
        new File(dir, "data").mkdirs();
        String domain = Config.IM_DOMAIN;
        run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                "-keyout", domain + ".key", "-out", domain + ".crt", "-subj", "/CN=" + domain,
                "-addext", "subjectAltName=DNS:" + domain + ",DNS:" + Config.IM_CONFERENCE);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        InputStream in = new FileInputStream(new File(dir, domain + ".crt"));
        trust.setCertificateEntry("xmpp", CertificateFactory.getInstance("X.509").generateCertificate(in));
        in.close();
        File trustFile = new File(dir, "trust.p12");
        FileOutputStream out = new FileOutputStream(trustFile);
        trust.store(out, "changeit".toCharArray());
        out.close();
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("xmpp.dir", dir.getPath());
        free = new ServerSocket(0);
        String componentPort = String.valueOf(free.getLocalPort());
        free.close();
        System.setProperty("xmpp.component.port", componentPort);

        ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config",
                new File("stubs/prosody/prosody.cfg.lua").getAbsolutePath());
        pb.environment().put("XMPP_DIR", dir.getPath());
        pb.environment().put("XMPP_PORT", String.valueOf(port));
        pb.environment().put("XMPP_COMPONENT_PORT", componentPort);
        pb.environment().put("XMPP_MODULES", new File("stubs/prosody/modules").getAbsolutePath());
        pb.redirectErrorStream(true).redirectOutput(new File(dir, "console.log"));
        prosody = pb.start();
        awaitPort(prosody, port, dir, "prosody");
        return port;
    }

    /** Ends the started server with the JVM too, and waits until it takes connections on its port. */
    static void awaitPort(final Process started, int port, File dir, String name) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                started.destroy(); // also when the JVM ends without stop()
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !started.isAlive()) {
                    throw new IllegalStateException(name + " did not start; see " + new File(dir, "console.log"));
                }
                Thread.sleep(100);
            }
        }
    }

    public static void stop() throws InterruptedException {
        if (prosody != null) {
            prosody.destroy();
            prosody.waitFor();
            prosody = null;
        }
    }

    private static void run(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "openssl.log")).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(command[0] + " failed; see " + new File(dir, "openssl.log"));
        }
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
