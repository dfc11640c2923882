package engine.ui.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A paged text box. Text wraps at any character (CJK has no spaces).
 * Markup: "#r" breaks the line, "#t" indents by one full-width character;
 * any other '#' is drawn as is. In typewriter mode draw() reveals the page
 * a few characters per call.
 */
public class Surface {

    private static final char INDENT = '\t';   // stored in a line for "#t"
    private static final int REVEAL_STEP = 2;  // characters revealed per draw()

    private static int[] palette;

    private final Font font;
    private final int lineHeight;
    private final int charGap;
    private final int indentWidth;

    private final Vector lines = new Vector(); // String per line
    private boolean loaded;
    private int perPage = 1;
    private int page;
    private boolean typewriter;
    private int shown;
    private int color;

    public Surface(Font font, int lineGap, int charGap) {
        this.font = font;
        this.lineHeight = font.getHeight() + lineGap;
        this.charGap = charGap;
        this.indentWidth = font.stringWidth("\u554a");
    }

    /** Default colour table for text; kept for the game, nothing draws with it yet. */
    public static void setTarget(int[] palette) {
        Surface.palette = palette;
    }

    /** Choice marker: a right-pointing triangle size wide, vertically centred in a 2*size cell. */
    public static void drawCursor(Graphics g, int x, int y, int edge, int fill, int size) {
        if (size <= 0) {
            return;
        }
        int top = y + size / 2;
        int bottom = top + size;
        int tipX = x + size;
        int tipY = y + size;
        g.setColor(fill);
        g.fillTriangle(x, top, x, bottom, tipX, tipY);
        g.setColor(edge);
        g.drawLine(x, top, x, bottom);
        g.drawLine(x, top, tipX, tipY);
        g.drawLine(x, bottom, tipX, tipY);
    }

    /** Lays s out in lines of at most width px and pages of height px; style 0 (plain) is the only one used. */
    public void setText(String s, int width, int height, boolean typewriter, int style, int color) {
        release();
        if (s == null) {
            return;
        }
        loaded = true;
        this.typewriter = typewriter;
        this.color = color;
        perPage = Math.max(1, height / lineHeight);
        StringBuffer line = new StringBuffer();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '#' && i + 1 < s.length() && (s.charAt(i + 1) == 'r' || s.charAt(i + 1) == 't')) {
                i++;
                if (s.charAt(i) == 'r') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    w = 0;
                    continue;
                }
                c = INDENT;
            } else if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
                continue;
            }
            int cw = charWidth(c);
            // wrap before a character that does not fit; a line always takes at least one
            if (w > 0 && w + cw > width) {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
            }
            line.append(c);
            w += cw + charGap;
        }
        lines.addElement(line.toString());
        // a trailing "#r" must not make a blank last page
        while (lines.size() > 0 && ((String) lines.lastElement()).length() == 0) {
            lines.removeElementAt(lines.size() - 1);
        }
        turnTo(0);
    }

    /** Draws the current page with its top-left at (x, y). */
    public void draw(Graphics g, int x, int y) {
        if (lines.size() == 0) {
            return;
        }
        int budget = Integer.MAX_VALUE;
        if (typewriter) {
            shown = Math.min(shown + REVEAL_STEP, pageChars());
            budget = shown;
        }
        g.setFont(font);
        g.setColor(color);
        int end = Math.min(lines.size(), (page + 1) * perPage);
        for (int n = page * perPage; n < end; n++, y += lineHeight) {
            String line = (String) lines.elementAt(n);
            int lx = x;
            for (int i = 0; i < line.length(); i++) {
                if (budget-- <= 0) {
                    return;
                }
                char c = line.charAt(i);
                if (c != INDENT) {
                    g.drawChar(c, lx, y, Graphics.TOP | Graphics.LEFT);
                }
                lx += charWidth(c) + charGap;
            }
        }
    }

    /** Drops the text: the box becomes empty and the pages reset. */
    public void release() {
        lines.removeAllElements();
        loaded = false;
        page = 0;
        shown = 0;
    }

    /** True when no text is loaded. */
    public boolean isReady() {
        return !loaded;
    }

    public int pageCount() {
        return (lines.size() + perPage - 1) / perPage;
    }

    /** 1-based; 0 when there is nothing to show. */
    public int currentPage() {
        return pageCount() == 0 ? 0 : page + 1;
    }

    public void scrollUp() {
        if (page > 0) {
            turnTo(page - 1);
        }
    }

    public void scrollDown() {
        if (page + 1 < pageCount()) {
            turnTo(page + 1);
        }
    }

    /** More pages after the current one. */
    public boolean hasPending() {
        return currentPage() < pageCount();
    }

    /** The current page is fully revealed. */
    public boolean canClose() {
        return !typewriter || shown >= pageChars();
    }

    /** Finishes the reveal of the current page now. */
    public void cancel() {
        shown = pageChars();
    }

    private void turnTo(int p) {
        page = p;
        shown = 0;
    }

    // characters (indents included) on the current page
    private int pageChars() {
        int count = 0;
        int end = Math.min(lines.size(), (page + 1) * perPage);
        for (int n = page * perPage; n < end; n++) {
            count += ((String) lines.elementAt(n)).length();
        }
        return count;
    }

    private int charWidth(char c) {
        return c == INDENT ? indentWidth : font.charWidth(c);
    }
}
