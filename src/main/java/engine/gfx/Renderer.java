package engine.gfx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The shared palette: the bytes of a PNG PLTE chunk payload (RGB triplets), or null. */
public class Renderer {

    private static byte[] palette;

    public static void loadPalette(String name) {
        // Cleared first, so a missing resource or a read error leaves null rather than the
        // previous palette.
        palette = null;
        InputStream in = Renderer.class.getResourceAsStream("/" + name);
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Read one byte at a time because the resource length is not known beforehand.
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
            palette = out.toByteArray();
            in.close();
        } catch (IOException e) {
            palette = null;
        }
    }
}
