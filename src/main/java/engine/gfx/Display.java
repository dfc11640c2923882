package engine.gfx;

/** Render cache settings: its capacity, the tile size, and whether it must be rebuilt. */
public class Display {

    private static int capacity, tileSize;
    private static boolean stale;

    public static void setSize(int capacity, int tileSize) {
        Display.capacity = capacity;
        Display.tileSize = tileSize;
    }

    public static void setActive(boolean on) {
        stale = on;
    }

    public static void release() {
        capacity = 0;
        stale = true;
    }
}
