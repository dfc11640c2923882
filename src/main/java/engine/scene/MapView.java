package engine.scene;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import engine.data.table.model.DataTable;

/**
 * The tile map and the camera (static), and the camera owner that Unit extends.
 * A map file /map/<scene>.dat holds `row,<chars>` lines ('#' wall = 1, '~' water = 10,
 * anything else walkable), `exit,col,row,scene,param,lock` lines and the scene's other rows,
 * which Config reads through getTable().
 */
public class MapView {

    /**
     * Package-visible statics read by Actor and Sprite; every instance shares them.
     */
    static int tileSize = 16, viewW = 240, viewH = 320;
    private static int camX, camY, speedX, speedY, cols, rows;
    private static boolean locked, visible = true;
    private static byte[] tiles = new byte[0];
    private static boolean[] exits = new boolean[0];
    private static DataTable table;
    private static final short[] exit = new short[3];

    /**
     * Writes the shared statics, so the last instance created sets the view for everyone.
     */
    public MapView(int viewW, int viewH, int tileSize, boolean animate) {
        MapView.viewW = viewW;
        MapView.viewH = viewH;
        MapView.tileSize = tileSize;
    }

    /** Loads a map; the camera goes back to the top left corner. */
    public static void load(String path) throws IOException {
        table = new DataTable(path);
        cols = 0;
        rows = 0;
        // cols is the longest row; shorter rows stay padded with 0, walkable.
        for (int r = 0; r < table.size(); r++) {
            if (table.getString(r, 0).equals("row")) {
                cols = Math.max(cols, table.getString(r, 1).length());
                rows++;
            }
        }
        tiles = new byte[cols * rows];
        for (int r = 0, y = 0; r < table.size(); r++) {
            if (table.getString(r, 0).equals("row")) {
                String line = table.getString(r, 1);
                for (int x = 0; x < line.length(); x++) {
                    char c = line.charAt(x);
                    // "#~." gives 1, 10, 0.
                    tiles[y * cols + x] = (byte) (c == '#' ? 1 : c == '~' ? 10 : 0);
                }
                y++;
            }
        }
        exits = new boolean[cols * rows];
        for (int r = 0; r < table.size(); r++) {
            if (table.getString(r, 0).equals("exit")) {
                // Exit column and row must lie inside the map: a column past the width spills into
                // the next row, and a row past the end throws.
                exits[table.getInt(r, 2) * cols + table.getInt(r, 1)] = true;
            }
        }
        // Resetting the speed keeps a previous map's scroll from carrying over.
        camX = camY = speedX = speedY = 0;
    }

    /** The rows of the loaded map file. */
    public static DataTable getTable() {
        return table;
    }

    public static int getX() {
        return camX;
    }

    public static int getY() {
        return camY;
    }

    public static int getMapWidth() {
        return cols * tileSize;
    }

    public static int getMapHeight() {
        return rows * tileSize;
    }

    public static int toColumn(int x) {
        return x / tileSize;
    }

    public static int toRow(int y) {
        return y / tileSize;
    }

    /** The collision kind under world pixel (x, y): 0 walk, 1 wall, 10 water; outside is wall. */
    public static int tileAt(int x, int y) {
        // Anything outside the map counts as wall, which also keeps the index arithmetic below
        // non-negative.
        if (x < 0 || y < 0 || x >= getMapWidth() || y >= getMapHeight()) {
            return 1;
        }
        return tiles[toRow(y) * cols + toColumn(x)];
    }

    /** The exit {scene, param, lock} at world pixel (x, y); [0] is -1 where there is none. */
    public static short[] lookupTile(int x, int y) {
        // The same array is returned on every call; callers must copy it before calling again.
        // When several exit rows match, the last one wins.
        exit[0] = -1;
        for (int r = 0; table != null && r < table.size(); r++) {
            if (table.getString(r, 0).equals("exit") && table.getInt(r, 1) == toColumn(x)
                    && table.getInt(r, 2) == toRow(y)) {
                for (int i = 0; i < 3; i++) {
                    exit[i] = (short) table.getInt(r, 3 + i);
                }
            }
        }
        return exit;
    }

    public static void setPosition(int x, int y) {
        camX = x;
        camY = y;
    }

    public static void setSpeedX(int v) {
        speedX = v;
    }

    public static void setSpeedY(int v) {
        speedY = v;
    }

    /** Moves the camera by its speed (unless locked) and keeps it inside the map. */
    public static void update() {
        if (!locked) {
            camX += speedX;
            camY += speedY;
        }
        // min before max: on a map narrower than the view (200 wide, view 240) min gives -40 and
        // max then pins the camera at 0.
        camX = Math.max(0, Math.min(camX, getMapWidth() - viewW));
        camY = Math.max(0, Math.min(camY, getMapHeight() - viewH));
    }

    public static void setLocked(boolean on) {
        locked = on;
    }

    /** Drops the map and puts the camera back. */
    public static void releaseSprites() {
        tiles = new byte[0];
        exits = new boolean[0];
        table = null;
        cols = rows = camX = camY = speedX = speedY = 0;
    }

    /** Blank tiles: a colour per collision kind, exits marked. */
    public static void draw(Graphics g) {
        if (!visible) {
            return;
        }
        // The <= takes in the partly shown tile at the bottom or right edge; r < rows stops at the
        // map edge.
        for (int r = camY / tileSize; r <= (camY + viewH) / tileSize && r < rows; r++) {
            for (int c = camX / tileSize; c <= (camX + viewW) / tileSize && c < cols; c++) {
                int kind = tiles[r * cols + c];
                g.setColor(kind == 1 ? 0x5a4632 : kind == 10 ? 0x2850a0 : 0x6e8c46);
                // Exit colour takes precedence over the collision kind.
                if (exits[r * cols + c]) {
                    g.setColor(0xd2b450);
                }
                g.fillRect(c * tileSize - camX, r * tileSize - camY, tileSize, tileSize);
            }
        }
    }

    public void setVisible(boolean on) {
        visible = on;
    }

    public void setStep(short dx, byte dy) {
        speedX = dx;
        speedY = dy;
    }

    /** Applies the step; the pools keep their own positions. */
    public void checkCollision(Actor a, Actor b, Actor c) {
        // Only the camera moves here; the pools are not touched.
        update();
    }
}
