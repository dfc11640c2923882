package engine.scene;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import engine.data.table.model.DataTable;

/**
 * A pool of entities (hero, monsters, effects...). Each slot has a position, a type, a value,
 * a state byte, a velocity and an animation. Animations come from /anim/<poolType>.dat, a line
 * for `count` like frames: type,anim,next,count,cell,dx,dy,bodyX,bodyY,bodyW,bodyH,atkX,atkY,atkW,atkH.
 * Boxes are relative to the entity position and mirrored when the entity is flipped; dx is the
 * frame's step (negated when flipped); when the last frame is over the animation goes on with
 * `next` and onFrame is called. An animation with no frames holds still.
 */
public class Actor {

    /** The pools by pool type, for the sprite layer. */
    static final Actor[] pools = new Actor[8];

    private final boolean sorted;
    private byte poolType;
    private int capacity;
    private int[][] frames;

    /**
     * Parallel arrays indexed by slot id; every slot of every array belongs to one entity.
     */
    private boolean[] used, hidden, active, flipped;
    private int[] x, y;
    private short[] type, value, power;
    private byte[] state, offX, offY, velX, velY, maxW, maxH;
    private short[] anim, frame, row;

    public Actor(boolean sorted) {
        this.sorted = sorted;
    }

    /** Allocates the slots and registers the pool under its type. */
    public void setSlot(int capacity, byte poolType) {
        this.capacity = capacity;
        this.poolType = poolType;
        // poolType must be 0 to 7; a later pool of the same type replaces this one in the sprite
        // layer.
        pools[poolType] = this;
        used = new boolean[capacity];
        hidden = new boolean[capacity];
        active = new boolean[capacity];
        flipped = new boolean[capacity];
        x = new int[capacity];
        y = new int[capacity];
        type = new short[capacity];
        value = new short[capacity];
        power = new short[capacity];
        state = new byte[capacity];
        offX = new byte[capacity];
        offY = new byte[capacity];
        velX = new byte[capacity];
        velY = new byte[capacity];
        maxW = new byte[capacity];
        maxH = new byte[capacity];
        anim = new short[capacity];
        frame = new short[capacity];
        row = new short[capacity];
        try {
            DataTable table = new DataTable("/anim/" + poolType + ".dat");
            // First pass sums the count column so frames can be sized exactly.
            int n = 0;
            for (int r = 0; r < table.size(); r++) {
                n += table.getInt(r, 3);
            }
            frames = new int[n][];
            for (int r = 0, f = 0; r < table.size(); r++) {
                // Column 3 (count) is dropped, so file columns after it shift left by one: file
                // column 4 (cell) is stored at index 3, and atkH (file 14) at 13.
                int[] line = new int[14];
                for (int c = 0, k = 0; c < 15; c++) {
                    if (c != 3) {
                        line[k++] = table.getInt(r, c);
                    }
                }
                // All `count` rows share the same array; a line with count 3 fills three
                // consecutive rows, one with count 0 adds none.
                for (int k = table.getInt(r, 3); k > 0; k--) {
                    frames[f++] = line;
                }
            }
        } catch (IOException e) {
            // With no table every lookup finds no row, so all entities stay on frame 0 with zero
            // step and zero boxes.
            frames = new int[0][];
        }
    }

    /** Frees every slot. */
    public void activate() {
        // Only the used flag is cleared; the other fields keep stale values until spawn overwrites
        // them.
        for (int i = 0; i < capacity; i++) {
            used[i] = false;
        }
    }

    public void reset() {
    }

    public void dispose() {
        activate();
    }

    /** Takes the first free slot; returns its index or -1 when the pool is full. */
    public int spawn(int x, int y, short type, byte maxW, byte maxH, boolean flip, String name,
                     byte offX, byte offY, byte state, short value) {
        for (int i = 0; i < capacity; i++) {
            if (!used[i]) {
                used[i] = true;
                hidden[i] = false;
                active[i] = true;
                flipped[i] = flip;
                this.x[i] = x;
                this.y[i] = y;
                this.type[i] = type;
                this.value[i] = value;
                this.power[i] = 0;
                this.state[i] = state;
                this.offX[i] = offX;
                this.offY[i] = offY;
                this.maxW[i] = maxW;
                this.maxH[i] = maxH;
                // Must come after type is set, because the frame rows are looked up by type and
                // animation.
                setAnimation(i, 0, 0);
                return i;
            }
        }
        return -1;
    }

    /** The live slot whose value is v, or -1. */
    public int indexOf(short v) {
        for (int i = 0; i < capacity; i++) {
            if (used[i] && value[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public void finish(int id, boolean done) {
        // A negative id, such as spawn's -1 for a full pool, is ignored, and done false keeps the
        // slot.
        if (id >= 0 && done) {
            used[id] = false;
        }
    }

    public boolean isUsed(int id) {
        return used[id];
    }

    public int getX(int id) {
        return x[id];
    }

    public int getY(int id) {
        return y[id];
    }

    public void setPosition(int id, int x, int y) {
        if (id >= 0) {
            this.x[id] = x;
            this.y[id] = y;
        }
    }

    public void setY(int id, int y) {
        this.y[id] = y;
    }

    public short getTypeId(int id) {
        return type[id];
    }

    public short getValue(int id) {
        return value[id];
    }

    public byte getState(int id) {
        return state[id];
    }

    public byte getOffsetX(int id) {
        return offX[id];
    }

    public byte getOffsetY(int id) {
        return offY[id];
    }

    public byte getMaxW(int id) {
        return maxW[id];
    }

    public byte getMaxH(int id) {
        return maxH[id];
    }

    public void setActive(int id, boolean on) {
        if (id >= 0) {
            active[id] = on;
        }
    }

    public boolean isActive(int id) {
        return active[id];
    }

    public void setHidden(int id, boolean on) {
        hidden[id] = on;
    }

    public boolean isHidden(int id) {
        // A free slot counts as hidden, so the sprite layer never draws it.
        return !used[id] || hidden[id];
    }

    public void setFlipped(int id, boolean on) {
        flipped[id] = on;
    }

    public boolean isFlipped(int id) {
        return flipped[id];
    }

    public void setPower(int id, short p) {
        power[id] = p;
    }

    /**
     * Returns what setPower stored; spawn resets it to 0.
     */
    public short getAttackType(int id) {
        return power[id];
    }

    public void setVelocity(int id, byte vx, byte vy) {
        velX[id] = vx;
        velY[id] = vy;
    }

    public byte getVelX(int id) {
        return velX[id];
    }

    public byte getVelY(int id) {
        return velY[id];
    }

    public int getAnimation(int id) {
        return anim[id];
    }

    /** Starts animation a at frame f and takes the frame's step as velocity. */
    public void setAnimation(int id, int a, int f) {
        if (id < 0) {
            return;
        }
        anim[id] = (short) a;
        frame[id] = (short) f;
        // -1 when (type, a) has no rows; col then yields 0 for every column.
        row[id] = (short) firstRow(type[id], a);
        int r = row[id] + f;
        // A frame past the end falls back to 0: an animation at rows 10 to 13 asked for frame 6
        // gives row 16, which belongs to another animation.
        if (row[id] < 0 || !sameAnim(r, type[id], a)) {
            frame[id] = 0;
        }
        // Overwrites any velocity set earlier with the frame's step.
        takeStep(id);
    }

    // the velocity of the current frame
    private void takeStep(int id) {
        int r = current(id);
        velX[id] = (byte) (flipped[id] ? -col(r, 4) : col(r, 4));
        velY[id] = (byte) col(r, 5);
    }

    private int firstRow(int t, int a) {
        // Returns the first matching row; the frames of one animation must be contiguous because
        // later frames are reached as row + frame.
        for (int r = 0; r < frames.length; r++) {
            if (sameAnim(r, t, a)) {
                return r;
            }
        }
        return -1;
    }

    private boolean sameAnim(int r, int t, int a) {
        return r >= 0 && r < frames.length && frames[r][0] == t && frames[r][1] == a;
    }

    private int col(int r, int c) {
        return r < 0 ? 0 : frames[r][c];
    }

    private int current(int id) {
        return row[id] < 0 ? -1 : row[id] + frame[id];
    }

    /** The picture cell of the current frame. */
    public int getCell(int id) {
        return col(current(id), 3);
    }

    private byte boxX(int id, int c) {
        int r = current(id);
        // Flipping mirrors the box around the position: x 2 with width 6 spans 2..8, flipped it
        // becomes -8 and spans -8..-2.
        return (byte) (flipped[id] ? -col(r, c) - col(r, c + 2) : col(r, c));
    }

    public byte getBoxX(int id) {
        return boxX(id, 6);
    }

    public byte getBoxY(int id) {
        // The casts to byte wrap values outside -128..127.
        return (byte) col(current(id), 7);
    }

    public byte getBoxWidth(int id) {
        return (byte) col(current(id), 8);
    }

    public byte getBoxHeight(int id) {
        return (byte) col(current(id), 9);
    }

    public byte getAttackX(int id) {
        return boxX(id, 10);
    }

    public byte getAttackY(int id) {
        return (byte) col(current(id), 11);
    }

    public byte getAttackWidth(int id) {
        return (byte) col(current(id), 12);
    }

    public byte getAttackHeight(int id) {
        return (byte) col(current(id), 13);
    }

    /** The body box as {left, top, right, bottom} relative to the position. */
    public short[] getBounds(int id) {
        return new short[]{getBoxX(id), getBoxY(id), (short) (getBoxX(id) + getBoxWidth(id)),
                (short) (getBoxY(id) + getBoxHeight(id))};
    }

    /** True while the entity is inside the camera view. */
    public boolean isInUse(int id) {
        // Tests only the position, not the box, against the half-open view rectangle.
        return used[id] && x[id] >= MapView.getX() && y[id] >= MapView.getY()
                && x[id] < MapView.getX() + MapView.viewW && y[id] < MapView.getY() + MapView.viewH;
    }

    /** Moves the entity by its velocity and advances its animation. */
    public void step(int id) {
        // The move uses the step of the frame just shown, before the animation advances.
        x[id] += velX[id];
        y[id] += velY[id];
        // With no animation the entity only moves by its velocity.
        if (row[id] < 0) {
            return;
        }
        if (sameAnim(current(id) + 1, type[id], anim[id])) {
            frame[id]++;
            takeStep(id);
        } else {
            // onFrame runs after the switch, so it sees `next` already at frame 0; a `next` equal
            // to the current animation loops it. A `next` with no rows zeroes the step.
            setAnimation(id, col(row[id], 2), 0);
            onFrame(id);
        }
    }

    /** Runs onTick for every live, shown entity. */
    public void stepAll() {
        for (int i = 0; i < capacity; i++) {
            // Hidden entities do not move or animate.
            if (used[i] && !hidden[i]) {
                onTick(i);
            }
        }
    }

    public void onTick(int id) {
        step(id);
    }

    /** Called when an animation has played to its end. */
    public void onFrame(int id) {
    }

    public boolean isSorted() {
        return sorted;
    }

    public byte getPoolType() {
        return poolType;
    }

    public int getCapacity() {
        return capacity;
    }

    /** Blank art: the body box (or a small mark) in the pool's colour. */
    public void draw(Graphics g, int id) {
        int w = getBoxWidth(id), h = getBoxHeight(id);
        g.setColor(0x404040 + poolType * 0x302010);
        // An entity with an empty body box is drawn as a 4 by 4 mark centred on its position.
        if ((w | h) == 0) {
            g.fillRect(x[id] - 2 - MapView.getX(), y[id] - 2 - MapView.getY(), 4, 4);
        } else {
            // Screen coordinates are world coordinates minus the camera.
            g.fillRect(x[id] + getBoxX(id) - MapView.getX(), y[id] + getBoxY(id) - MapView.getY(), w, h);
        }
    }
}
