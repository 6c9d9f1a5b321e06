/*
 * Loads jar resources, either as raw bytes read through the MIDlet's class or as an Image,
 * returning null instead of throwing when a resource cannot be read. init must run before
 * readResource, which uses the stored MIDlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Resources {

    private static MIDlet midlet;

    public static void init(MIDlet owner) {
        midlet = owner;
    }

    /**
     * The bytes of a jar resource, or null when it is missing or unreadable.
     */
    public static byte[] readResource(String path) {
        InputStream stream = midlet.getClass().getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int count;
            // Stops at the end of the stream, where read returns -1; each chunk is copied whole
            // into the growing buffer.
            while ((count = stream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            stream.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }
}
