package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Makes sure the local server (stubs/server/LocalServer.java, the stand-in for the remote hosts the
 * app calls) answers on 127.0.0.1:443 and :80. When nothing listens there it is started from the
 * project root as a child process, which ends with the test JVM. Its log is target/server.log.
 */
public final class LocalServer {
    private static Process process;

    private LocalServer() {
    }

    /**
     * synchronized so that two test classes in one JVM can't both find the ports closed and launch
     * two servers.
     */
    public static synchronized void ensureRunning() {
        if (listening(443) && listening(80)) {
            return;
        }
        File root = new File(System.getProperty("user.dir"));
        File log = new File(root, "target/server.log");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        try {
            // Runs the server's single source file with the same JDK that runs the tests, so the
            // server needs no separate build.
            process = new ProcessBuilder(java, "stubs/server/LocalServer.java")
                    .directory(root).redirectErrorStream(true).redirectOutput(log).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the local server", e);
        }
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // 300 polls of 100 ms give the child about 30 seconds to open both ports. A child that has
        // already exited ends the wait at once.
        for (int i = 0; i < 300; i++) {
            if (listening(443) && listening(80)) {
                return;
            }
            if (!started.isAlive()) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        String out = "";
        try {
            out = new String(Files.readAllBytes(log.toPath()));
        } catch (IOException ignored) {
        }
        throw new IllegalStateException("the local server did not start (needs ports 80 and 443 and target/server.p12 "
                + "from a build):\n" + out);
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            // Uses a 200 ms connect timeout; a refusal and a timeout both count as not listening.
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
