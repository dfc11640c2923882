/*
 * Keeps mission progress in parallel static arrays indexed by table row: the integer fields, the
 * script name, a state byte and a counter. The table is read lazily by ensure or load, and id
 * lookups scan rows linearly. select, getCount(id), typeOf and findIndex set the current row, and
 * apply and getMessage act on that row, so one of them must run first. recordKill and record
 * advance counters up to the need value. getProgress and setProgress pack the state and the count
 * into two bytes per row for saving.
 */
package engine.script.data;

import engine.data.table.model.DataTable;
import java.io.IOException;

/**
 * 任务表（全部静态）。行来自 /mission.dat，首次使用时读取：
 *   id,kind,target,need,scene,col,row,money,item,itemCount,script
 *   kind：0 地点（scene,col,row） 1 杀怪（target = 怪物表行） 2 拾取（target = 物品 id） 3 其他（由剧本关闭）
 * 每行有状态（0 未接，1 进行中，2 已结束）与计数。查找（select/findIndex/typeOf/getCount(id)）会设置当前行。
 */
public class Achievements {
    /**
     * FIELDS doubles as the index of the eleventh column, the script name, which read stores
     * separately.
     */
    private static final int ID = 0, KIND = 1, TARGET = 2, NEED = 3, SCENE = 4, COL = 5, ROW = 6,
            MONEY = 7, ITEM = 8, ITEM_COUNT = 9, FIELDS = 10;

    private static int[][] rows;       // 每行前 10 个整数字段
    private static String[] scripts;   // 每行的剧本名
    private static byte[] state;
    private static int[] count;
    /**
     * -1 means there is no current row; read also resets it.
     */
    private static int current = -1;

    /** 若还未读取则从 path 读取任务表，然后 select(id) */
    public static void load(String path, int id) {
        if (rows == null) {
            // The path is used only if nothing has been read yet; a later load with another path
            // keeps the old table.
            read(path);
        }
        select(id);
    }

    /** 当前行 = 任务 id 所在行 */
    public static void select(int id) {
        // An unknown id leaves current at -1, so a following apply or getMessage does nothing.
        current = getIndex(id);
    }

    /** 任务 id 所在行，没有为 -1 */
    public static int getIndex(int id) {
        ensure();
        for (int r = 0; r < rows.length; r++) {
            // When ids repeat, the first matching row wins.
            if (rows[r][ID] == id) {
                return r;
            }
        }
        return -1;
    }

    /** 第 row 行的状态（行不存在为 0） */
    public static int getStatus(int row) {
        ensure();
        return row < 0 || row >= rows.length ? 0 : state[row];
    }

    /** 发放当前行的奖励（金钱、物品）；之后状态为 2，不会重复发放。杀怪与拾取任务未够数量时不发放，仍在进行中 */
    public static void apply(PlayerData p) {
        ensure();
        int r = current;
        // && binds tighter than ||, so the count check applies only to kill (1) and pickup (2)
        // missions, while place and other missions pay on the first apply. Example: kind 1, need
        // 5, count 3 returns here and the state stays 1.
        if (r < 0 || state[r] == 2 || p == null || (rows[r][KIND] == 1 || rows[r][KIND] == 2) && count[r] < rows[r][NEED]) {
            return;
        }
        p.setMoney(p.getMoney() + rows[r][MONEY]);
        // An item field below 0, or a count of 0, gives a money-only reward.
        if (rows[r][ITEM] >= 0 && rows[r][ITEM_COUNT] > 0) {
            p.addItem(rows[r][ITEM], rows[r][ITEM_COUNT]);
        }
        state[r] = 2;
    }

    /** 忘掉当前行（状态与计数保留） */
    public static void release() {
        current = -1;
    }

    /** 接任务 id：未接 → 进行中，计数从 0 开始 */
    public static void update(int id) {
        int r = getIndex(id);
        // Only an unaccepted mission is started, so accepting an active or finished one changes
        // nothing.
        if (r >= 0 && state[r] == 0) {
            state[r] = 1;
            count[r] = 0;
        }
    }

    /** 设置任务 id 的状态；设回 0（未接）时清空计数 */
    public static void setState(int id, byte s) {
        int r = getIndex(id);
        if (r >= 0) {
            state[r] = s;
            if (s == 0) {
                count[r] = 0;
            }
        }
    }

    /** 已结束的任务数（查询 16） */
    public static int getCount() {
        ensure();
        int n = 0;
        for (int r = 0; r < state.length; r++) {
            if (state[r] == 2) {
                n++;
            }
        }
        return n;
    }

    /** 任务 id 的计数并设为当前行；没有这一行为 -1（NPC 无任务行 = 不设门槛） */
    public static int getCount(int id) {
        select(id);
        return current < 0 ? -1 : count[current];
    }

    /** 并设为当前行：4 = 已结束，或进行中的杀怪/拾取任务已达数量；3 = 进行中；0 = 未接；没有这一行为 -1 */
    public static int typeOf(int id) {
        select(id);
        int r = current;
        if (r < 0) {
            return -1;
        }
        int kind = rows[r][KIND];
        // Example: a pickup mission with need 3 in state 1 returns 4 at count 3 and 3 at count 2;
        // a finished mission returns 4 whatever its kind.
        if (state[r] == 2 || state[r] == 1 && (kind == 1 || kind == 2) && count[r] >= rows[r][NEED]) {
            return 4;
        }
        // State 0, or any other value set through setState, is returned unchanged.
        return state[r] == 1 ? 3 : state[r];
    }

    /** 在 scene 的 (col,row) 处第一条未结束（未接或进行中）的 kind 类任务，设为当前行；没有为 -1 */
    public static int findIndex(int scene, int kind, int col, int row) {
        ensure();
        for (int r = 0; r < rows.length; r++) {
            int[] m = rows[r];
            // Finished rows are skipped, so a later row at the same spot can match once the
            // earlier one is done.
            if (m[KIND] == kind && m[SCENE] == scene && m[COL] == col && m[ROW] == row && state[r] != 2) {
                current = r;
                return r;
            }
        }
        return -1;
    }

    /** 当前行的剧本名（k 只有 0）；没有当前行或为 "-" 时为 null */
    public static String getMessage(int k) {
        ensure();
        if (current < 0) {
            return null;
        }
        String s = scripts[current];
        // An empty script column, which is also what a missing column reads as, gives null as
        // well.
        return s.length() == 0 || s.equals("-") ? null : s;
    }

    /** 存档用：每行的状态与计数，各 1 字节 */
    public static byte[] getProgress() {
        ensure();
        byte[] b = new byte[rows.length * 2];
        for (int r = 0; r < rows.length; r++) {
            b[r * 2] = state[r];
            // Counts are saved as one byte read back signed, so they round-trip only within
            // -128..127.
            b[r * 2 + 1] = (byte) count[r];
        }
        return b;
    }

    /** 读档：从 b 的 offset 处恢复 getProgress 写下的状态与计数 */
    public static void setProgress(byte[] b, int offset) {
        ensure();
        for (int r = 0; r < rows.length; r++) {
            // b must hold at least offset plus two bytes per row, written against the same table.
            state[r] = b[offset + r * 2];
            count[r] = b[offset + r * 2 + 1];
        }
    }

    /** 杀死怪物表第 monsterRow 行的怪：相应的进行中杀怪任务计数 +1 */
    public static void recordKill(int monsterRow) {
        progress(1, monsterRow);
    }

    /** 拾取物品 itemId：相应的进行中拾取任务计数 +1 */
    public static void record(int itemId) {
        progress(2, itemId);
    }

    private static void progress(int kind, int target) {
        ensure();
        for (int r = 0; r < rows.length; r++) {
            // Every matching active row advances, so two missions with the same target count the
            // same kill or pickup, and each stops at its need.
            if (state[r] == 1 && rows[r][KIND] == kind && rows[r][TARGET] == target && count[r] < rows[r][NEED]) {
                count[r]++;
            }
        }
    }

    private static void ensure() {
        if (rows == null) {
            // The default path is used when load was never called.
            read("/mission.dat");
        }
    }

    /** 读取任务表；文件缺失时为空表 */
    private static void read(String path) {
        DataTable t;
        try {
            t = new DataTable(path);
        } catch (IOException e) {
            // A missing file leaves zero-length arrays, so lookups return -1 and counts return 0.
            t = DataTable.fromText("");
        }
        int n = t.size();
        rows = new int[n][FIELDS];
        scripts = new String[n];
        state = new byte[n];
        count = new int[n];
        current = -1;
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < FIELDS; c++) {
                // Missing or non-numeric fields become 0, so a short row reads as kind 0 with no
                // reward.
                rows[r][c] = t.getInt(r, c);
            }
            scripts[r] = t.getString(r, FIELDS);
        }
    }
}
