/*
 * Starter of the real group voice gateway the app talks to: Debian's janus (AudioBridge over HTTP) with the config in
 * stubs/janus, on a free port. Used by the start (AppHost) and the group voice test; points Config.JANUS_SERVER
 * at it, and the backend replacement too (system property janus.url), whose /gateway/room creates the rooms.
 */
package host;

import com.synetix.joywok.cfg.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JanusHost {
    private static Process janus;
    private static int port;

    /** Starts janus once, with its config in dir; points Config.JANUS_SERVER at it and answers its port. */
    public static int start(File dir) throws Exception {
        if (janus == null) {
            ServerSocket free = new ServerSocket(0);
            port = free.getLocalPort();
            free.close();
            dir = dir.getAbsoluteFile();
            dir.mkdirs();
            for (File f : new File("stubs/janus").listFiles()) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                text = text.replaceAll("(?m)^(\\s*port = )\\d+", "$1" + port);
                Files.write(new File(dir, f.getName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
            }
            janus = new ProcessBuilder("janus", "-F", dir.getPath(), "-o").directory(dir).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "console.log")).start();
            XmppHost.awaitPort(janus, port, dir, "janus");
        }
        Config.JANUS_SERVER = "http://127.0.0.1:" + port + "/janus/";
        System.setProperty("janus.url", Config.JANUS_SERVER);
        return port;
    }

    public static void stop() throws InterruptedException {
        if (janus != null) {
            janus.destroy();
            janus.waitFor();
            janus = null;
        }
    }
}
