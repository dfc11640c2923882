/*
 * Runs one script at a time. setScript pre-parses each line into an op code plus a resolved jump
 * target, so each frame update only walks arrays. queue arms a start, and update then runs lines
 * until a command asks to wait, the script ends, or the step limit is reached. serial is bumped by
 * every load, queue, finish and reset, and update compares it after each handler callback, so a
 * handler that replaces or ends the script stops the old loop. Commands read their arguments
 * through getInt and getString from the line being run.
 */
package engine.script.runtime;

import engine.data.table.model.DataTable;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 剧本执行器：一个剧本槽位，逐行执行 /script/<name>.dat。
 * 每行一条：  id,参数,参数...   命令，交给 handler.runCommand(id)
 *            :label             标签（不执行）
 *            if,查询,值,标签     queryState(查询)==值 时跳到 :标签
 * runCommand 返回 false 时本帧停下，下一帧重跑同一行；返回 true 时前进并在本帧继续。
 */
public class ScriptEngine {
    /** 每帧最多执行的行数，防止跳转死循环卡住游戏 */
    private static final int MAX_STEPS = 64;
    /**
     * The sentinels are negative, which is why setScript turns any negative command id into SKIP.
     */
    private static final int LABEL = -1, IF = -2, SKIP = -3;

    private final ScriptHandler handler;
    /**
     * Kept so that reset can restore the enabled flag given at construction.
     */
    private final boolean initialEnabled;
    private boolean enabled;
    private boolean running;
    private boolean pending;     // queue 之后，下一次 update 从第 0 行开始

    private DataTable lines;     // 当前剧本（null = 空槽位）
    private int[] ops;           // 每行的命令 id，或 LABEL / IF / SKIP
    private int[] jumps;         // if 行的目标行（标签不存在时为行数 = 结束）
    private int pc;              // 下一行
    private int line = -1;       // 正在执行的命令行（getInt/getString 读取它）
    private int serial;          // 每次载入、启动、重置都递增：用于发现剧本被替换

    /** a、b、c 没有已知含义，调用者传 3,5,5，这里不使用 */
    public ScriptEngine(ScriptHandler h, boolean enabled, int a, int b, int c) {
        handler = h;
        initialEnabled = enabled;
        // setScript(null) leaves zero-length ops and jumps arrays rather than null, so update can
        // read ops.length safely.
        setScript(null);
        this.enabled = enabled;
    }

    /** false 时 update() 什么也不做 */
    public void setEnabled(boolean b) {
        enabled = b;
    }

    /** 停止并丢弃剧本 */
    public void release() {
        reset();
    }

    /** 把 /script/<name>.dat 读入槽位（不启动）；读取失败时槽位为空 */
    public void load(String name) throws IOException {
        // The slot is cleared first, so if reading the file throws, the slot stays empty instead
        // of keeping the old script.
        setScript(null);
        setScript(new DataTable("/script/" + name + ".dat"));
    }

    /** 载入并启动；文件不存在时不启动 */
    public void show(String name) {
        try {
            load(name);
            queue(name);
        } catch (IOException e) {
            // On failure nothing is started, and the previous script has already been dropped by
            // load.
            e.printStackTrace();
        }
    }

    /** 解析剧本文本放入槽位（不启动） */
    public void setText(String source) {
        setScript(DataTable.fromText(source));
    }

    /** 下一次 update 时从第 0 行启动已载入的剧本（name 仅作标识） */
    public void queue(String name) {
        // With an empty slot, enabled is left as it was.
        if (lines == null) {
            return;
        }
        serial++;
        pending = true;
        running = false;
        // This forces enabled on, so a script queued while the engine is disabled still runs.
        enabled = true;
    }

    /** 当前命令行的第 i 个参数（0 = 命令 id 之后的第一个字段），缺失为 0 */
    public int getInt(int i) {
        // i + 1 skips the command id column. Example: for the line "12,5,abc", getInt(0) is 5 and
        // getString(1) is "abc".
        return lines == null || line < 0 ? 0 : lines.getInt(line, i + 1);
    }

    /** 当前命令行的第 i 个参数，缺失为 "" */
    public String getString(int i) {
        return lines == null || line < 0 ? "" : lines.getString(line, i + 1);
    }

    /** 每帧调用一次：执行剧本直到某条命令需要等待 */
    public void update() {
        if (!enabled) {
            return;
        }
        if (pending) {
            pending = false;
            running = true;
            pc = 0;
        }
        if (!running) {
            return;
        }
        int id = serial;
        for (int steps = 0; steps < MAX_STEPS; steps++) {
            if (pc >= ops.length) {
                finish();
                return;
            }
            int op = ops[pc];
            if (op == LABEL || op == SKIP) {
                pc++;
            } else if (op == IF) {
                // Fields of an if line: column 1 is the query, column 2 the expected value, column
                // 3 the label. Example: "if,16,3,done" jumps to ":done" when queryState(16)
                // returns 3.
                boolean hit = handler.queryState(lines.getInt(pc, 1)) == lines.getInt(pc, 2);
                // queryState is a handler callback and may itself end or replace the script.
                if (id != serial || !running) {
                    return;
                }
                pc = hit ? jumps[pc] : pc + 1;
            } else {
                // Set before the call so getInt and getString read this command's arguments.
                line = pc;
                boolean done = handler.runCommand(op);
                // 命令里结束或替换了剧本：不再前进
                if (id != serial || !running || !done) {
                    return;
                }
                pc++;
            }
        }
    }

    /** 结束剧本并通知 handler.onEvent(0) */
    public void finish() {
        serial++;
        running = false;
        pending = false;
        enabled = false;
        // The state is cleared before onEvent, so the handler can queue a new script from inside
        // it.
        handler.onEvent(0);
    }

    /** 停止并忘掉剧本，回到构造时的状态 */
    public void reset() {
        setScript(null);
        enabled = initialEnabled;
    }

    /** 换上新剧本（null = 清空），停止当前执行，预先解析每行的类型与跳转 */
    private void setScript(DataTable t) {
        serial++;
        running = false;
        pending = false;
        pc = 0;
        line = -1;
        lines = t;
        int n = t == null ? 0 : t.size();
        ops = new int[n];
        jumps = new int[n];
        Hashtable labels = new Hashtable();
        for (int i = 0; i < n; i++) {
            String head = t.getString(i, 0);
            // The label name is trimmed, and a repeated label keeps its last line because put
            // overwrites.
            if (head.startsWith(":")) {
                ops[i] = LABEL;
                labels.put(head.substring(1).trim(), new Integer(i));
            } else if (head.equals("if")) {
                ops[i] = IF;
            } else {
                try {
                    ops[i] = Integer.parseInt(head);
                } catch (NumberFormatException e) {
                    ops[i] = SKIP;
                }
                // Negative ids would collide with the LABEL, IF and SKIP sentinels.
                if (ops[i] < 0) {
                    ops[i] = SKIP;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (ops[i] == IF) {
                // The jump lands on the label line itself, which update then steps past.
                Integer target = (Integer) labels.get(t.getString(i, 3));
                // A missing label jumps to the line count, so taking that branch ends the script
                // through finish.
                jumps[i] = target == null ? n : target.intValue();
            }
        }
    }
}
