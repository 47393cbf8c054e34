package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's files from the MIDlet jar (the classpath), each named without its leading
 * "/". Every method answers null when the file is missing or cannot be read, so no checked
 * exception reaches the callers.
 * <p>
 * Images are decoded from the class's own resource stream rather than through
 * Image.createImage(String): MicroEmulator resolves that name through the current MIDlet, which
 * the game thread cannot see before startApp has run, while the class's stream works on every
 * thread.
 */
public class ResourceLoader {

    public ResourceLoader() {
    }

    /**
     * Reads "/" + name fully.
     *
     * @return the file's bytes, or null when it is missing or unreadable
     */
    public byte[] loadData(String name) {
        // The leading "/" makes the name absolute from the jar root rather than relative to this
        // class's package.
        InputStream in = StringUtils.openResource("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed on every path once opened, success included.
            close(in);
        }
    }

    /**
     * Decodes the image "/" + name.
     *
     * @return the immutable image, or null when it is missing or cannot be decoded
     */
    public static Image loadImage(String name) {
        InputStream in = StringUtils.openResource("/" + name);
        if (in == null) {
            return null;
        }
        try {
            // The stream is closed in the finally block only after decoding has finished with it.
            return Image.createImage(in);
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Opens the sound "/" + name; the caller (SoundPlayer.loadSound) reads it.
     *
     * @return the open stream, or null when it is missing
     */
    public static InputStream loadAudio(String name) {
        // The stream is not closed here; whoever receives it must close it.
        return StringUtils.openResource("/" + name);
    }

    /**
     * A failure to close is swallowed, so it cannot replace the value being returned.
     */
    private static void close(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
            // nothing left to do with a stream that will not close
        }
    }
}
