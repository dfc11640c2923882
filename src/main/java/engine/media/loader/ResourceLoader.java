/*
 * Reads a classpath resource fully into memory in 1 KB chunks, then decodes the bytes with
 * Image.createImage. A missing resource and bytes that do not decode both surface as IOException
 * carrying the path, so callers handle a single exception type.
 */
package engine.media.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Loads an image resource (PNG bytes, whatever the file's extension). */
public class ResourceLoader {

    public static Image load(String path) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        byte[] data = out.toByteArray();
        try {
            return Image.createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad image " + path);
        }
    }
}
