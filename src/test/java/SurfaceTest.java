/*
 * Tests the text box's wrapping, paging, markup and typewriter reveal. A Graphics stub records
 * each drawn character with its position, so layout is compared as strings. All sizes come from
 * one MIDP font (face 0, style 0, size 8 = SIZE_SMALL): a is the width of 'x' and h is the line
 * height. "#r" breaks a line; the first test shows that the Surface's second constructor argument
 * adds that many pixels between lines.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.*;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

import engine.ui.text.Surface;

public class SurfaceTest {
    static Font f;
    static int a, h;

    // Font metrics come from DeviceFactory's device; unless one is booted, give it MicroEmulator's AWT font manager
    @BeforeClass public static void font() {
        // Headless AWT lets the J2SE font manager measure fonts without a display.
        System.setProperty("java.awt.headless", "true");
        if (DeviceFactory.getDevice() == null) {
            final FontManager fm = new J2SEFontManager();
            // Installs a device whose only override is the font manager, so Font metrics work
            // without a booted emulator.
            DeviceFactory.setDevice(new J2SEDevice() {
                public FontManager getFontManager() { return fm; }
            });
        }
        f = Font.getFont(0, 0, 8);
        a = f.charWidth('x');
        h = f.getHeight();
    }

    // records every drawn character as "c@x,y "
    static String draw(Surface s) {
        final StringBuffer out = new StringBuffer();
        s.draw(new Graphics() {
            public void setFont(Font x) {}
            public void setColor(int c) {}
            public void drawChar(char c, int x, int y, int anchor) { out.append(c + "@" + x + "," + y + " "); }
        }, 0, 0);
        return out.toString();
    }

    @Test public void wrapsToWidthAndPagesByHeight() {
        Surface s = new Surface(f, 2, 0);
        // A width of 3 × a holds three x's, so "xxxxxxxxxy" wraps as 3, 3, 3, 1.
        s.setText("xxxxxxxxxy", 3 * a, 3 * (h + 2) + h + 1, false, 0, 0);
        assertEquals(2, s.pageCount());   // 4 lines of 3,3,3,1; 3 lines a page
        assertTrue(draw(s).endsWith("x@" + 2 * a + "," + 2 * (h + 2) + " "));
        s.scrollDown();
        assertEquals("y@0,0 ", draw(s));
    }

    @Test public void markup() {
        Surface s = new Surface(f, 0, 0);
        int t = f.stringWidth("\u554a");
        // After "a" come a line break and an empty line, then "#t" indents by one CJK character's
        // width. The "#" in "#c" is not markup and is drawn, shifting c by its width.
        s.setText("a#r#r#tb#c", 200, 3 * h, false, 0, 0);
        assertEquals(1, s.pageCount());
        assertEquals("a@0,0 b@" + t + "," + 2 * h + " #@" + (t + f.charWidth('b')) + "," + 2 * h
                + " c@" + (t + f.charWidth('b') + f.charWidth('#')) + "," + 2 * h + " ", draw(s));
        s.setText("a#r#rb", 200, 2 * h, false, 0, 0);
        // Three lines ("a", empty, "b") at 2 lines a page make 2 pages.
        assertEquals(2, s.pageCount());   // the empty line is a real line
    }

    @Test public void pagingStaysInBounds() {
        Surface s = new Surface(f, 0, 0);
        // One line per page gives 3 pages. Scrolling stays within 1..3, and hasPending turns false
        // only on the last page.
        s.setText("x#ry#rz", 200, h, false, 0, 0);
        s.scrollUp();
        assertEquals(1, s.currentPage());
        assertTrue(s.hasPending() && s.canClose());
        for (int i = 0; i < 5; i++) s.scrollDown();
        assertEquals(3, s.currentPage());
        assertFalse(s.hasPending());
        assertEquals("z@0,0 ", draw(s));
    }

    @Test public void typewriterRevealAndCancel() {
        Surface s = new Surface(f, 0, 0);
        s.setText("xxxxxxxxxx#ry", 200, h, true, 0, 0);
        assertFalse(s.canClose());
        int first = draw(s).length();
        // The first draw reveals some but not all 10 x's; each later draw reveals more.
        assertTrue(first > 0 && first < 10 * "x@0,0 ".length());
        for (int i = 0; i < 20; i++) draw(s);
        assertTrue(s.canClose());
        s.scrollDown();   // next page starts hidden again
        assertFalse(s.canClose());
        // Cancelling reveals the current page at once; this is also the last page, so nothing is
        // left pending.
        s.cancel();
        assertTrue(s.canClose() && !s.hasPending());
        assertEquals("y@0,0 ", draw(s));
    }

    @Test public void releaseEmptiesTheBox() {
        Surface s = new Surface(f, 0, 0);
        assertTrue(s.isReady());
        s.setText("x", 200, h, true, 0, 0);
        assertFalse(s.isReady());
        // Release empties the box back to the ready state: no pages and nothing drawn.
        s.release();
        assertTrue(s.isReady());
        assertEquals(0, s.pageCount());
        assertEquals("", draw(s));
    }
}
