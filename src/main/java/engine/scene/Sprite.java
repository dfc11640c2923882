package engine.scene;

import javax.microedition.lcdui.Graphics;

/**
 * The y-sorted unit layer: each frame the shown entities of the sorted pools are put into
 * bands of the view by their foot y (a band holds `cols` entities, a full band spills into the
 * next), then drawn band by band between the paintUnit and paintOverlay hooks.
 */
public abstract class Sprite {

    private final int cols, rows, viewH;
    private byte[][] types;
    private short[][] indexes;

    public Sprite(int cols, int rows, int viewW, int viewH) {
        this.cols = cols;
        this.rows = rows;
        this.viewH = viewH;
        activate();
    }

    public void activate() {
        types = new byte[rows][cols];
        indexes = new short[rows][cols];
    }

    public void clearSprite() {
        activate();
    }

    /** The pool type of cell (sx, sy), or -1 when it is empty. */
    public byte typeAt(int sx, int sy) {
        return types[sy][sx];
    }

    public short indexAt(int sx, int sy) {
        return indexes[sy][sx];
    }

    public abstract void paintUnit(Graphics g, int sx, int sy);

    public abstract void paintOverlay(Graphics g, int sx, int sy);

    public void paint(Graphics g) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // -1 marks an empty cell; the bands are rebuilt from scratch every paint.
                types[r][c] = -1;
            }
        }
        for (int p = 0; p < Actor.pools.length; p++) {
            Actor pool = Actor.pools[p];
            // Only sorted pools take part; pool types never registered are null and skipped.
            for (int i = 0; pool != null && pool.isSorted() && i < pool.getCapacity(); i++) {
                if (!pool.isHidden(i) && pool.isInUse(i)) {
                    place(pool, i);
                }
            }
        }
        for (int r = 0; r < rows; r++) {
            // Cells fill from the left without gaps, so the first -1 ends the band.
            for (int c = 0; c < cols && types[r][c] != -1; c++) {
                paintUnit(g, c, r);
                Actor.pools[types[r][c]].draw(g, indexes[r][c]);
                paintOverlay(g, c, r);
            }
        }
    }

    /** Inserts the entity in y order into its band, or into the next band that has room. */
    private void place(Actor pool, int id) {
        int y = pool.getY(id);
        // Band from the foot y relative to the camera: with viewH 320 and 8 rows, y - camY = 100
        // gives band 2. Clamped so entities just off screen still get a band.
        for (int r = Math.max(0, Math.min(rows - 1, (y - MapView.getY()) * rows / viewH)); r < rows; r++) {
            // A band whose last cell is taken is full; when every band from here down is full the
            // entity is not drawn this frame.
            if (types[r][cols - 1] != -1) {
                continue;
            }
            int c = 0;
            // Equal y goes after the entities already placed, so earlier pools and slots draw
            // first.
            while (types[r][c] != -1 && Actor.pools[types[r][c]].getY(indexes[r][c]) <= y) {
                c++;
            }
            // Shifting right loses nothing because the last cell is known to be empty.
            for (int k = cols - 1; k > c; k--) {
                types[r][k] = types[r][k - 1];
                indexes[r][k] = indexes[r][k - 1];
            }
            types[r][c] = pool.getPoolType();
            indexes[r][c] = (short) id;
            return;
        }
    }
}
