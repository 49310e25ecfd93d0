package shutter.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import shutter.infrastructure.Environment2;

/**
 * Starts the stand-in API server of stubs/ on a free port with the test data, points the app's
 * base URL at it, and keeps the lines that it prints.
 */
public class TestServer extends ExternalResource {
    public final List<String> log = new CopyOnWriteArrayList<>();
    public String baseUrl;
    private Process process;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the OS pick a free port. The server's first line of output carries its URL.
        process = new ProcessBuilder("python3", "stubs/server.py", "0", "src/test/resources/server/shoots.json")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        baseUrl = first.substring(first.indexOf("http://"));
        // A static field, so every test's rule points the app at its own server.
        Environment2.apiBaseUrl = baseUrl;
        // A daemon thread, so it cannot keep the JVM alive. The copy-on-write list lets the test
        // read while it appends.
        Thread reader = new Thread(() -> out.lines().forEach(log::add));
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    protected void after() {
        // Killing the process ends its output, which ends the reader thread.
        process.destroy();
    }

    /**
     * True once the server has printed a line that contains the text.
     */
    public boolean printed(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Sends the body (none when null) to the path with the given header; answers the reply's bytes.
     */
    public byte[] call(String method, String path, String header, String value, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // Only one header can be sent per call.
        connection.setRequestProperty(header, value);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        // An error status makes getInputStream throw, so a refused call fails the test.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock by 50 ms. It also sleeps 20 ms of real time so
        // background threads and the server can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Checks once more, so a condition met on the final round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
