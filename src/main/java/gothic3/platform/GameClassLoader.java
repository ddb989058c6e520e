package gothic3.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * URLClassLoader for the game classes that serves every resource as a stream
 * over a fully read {@code byte[]}.
 *
 * <p>The underlying stream is closed before returning, so the returned stream
 * holds no system resource of its own.</p>
 */
public final class GameClassLoader extends URLClassLoader {

    public GameClassLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

    /** Serve every resource as a read-in-full {@code byte[]}. */
    @Override
    public InputStream getResourceAsStream(String name) {
        InputStream in = super.getResourceAsStream(name);
        if (in == null) return null;
        // try-with-resources closes the parent's stream on both success and failure.
        try (InputStream src = in) {
            // available() is only a sizing hint; the buffer still grows as needed, starting at 32
            // bytes or more.
            ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(32, src.available()));
            byte[] buf = new byte[16384];
            // At end of stream read returns -1, which ends the loop.
            for (int r; (r = src.read(buf)) > 0; ) bo.write(buf, 0, r);
            return new ByteArrayInputStream(bo.toByteArray()); // underlying stream closed above
        } catch (IOException e) {
            // Read failures are reported as a missing resource.
            return null;
        }
    }
}
