/*
 * Tests ScriptEngine's line stepping through a handler that records every callback into one
 * string. Each run sets the script text, queues the label "t" and calls update once per frame,
 * appending '|' after each frame. Script lines are comma-separated: a command id followed by
 * arguments, "if,state,value,label" jumps, and ":" marks a label. The recorded strings show in
 * which frame each command, state query and end-of-script event happened.
 */
import static org.junit.Assert.*;

import engine.script.runtime.ScriptEngine;
import engine.script.runtime.ScriptHandler;
import org.junit.Test;

public class ScriptEngineTest {
    /** Logs every call. Cmd 5 waits `waits` frames, cmd 1 finishes, cmd 8 replaces the script. */
    static class Rec implements ScriptHandler {
        ScriptEngine e = new ScriptEngine(this, false, 3, 5, 5);
        StringBuffer log = new StringBuffer();
        int waits, choice;

        public boolean runCommand(int id) {
            // Log entry format: id(int arg 0 followed by string arg 1), e.g. "5(4x)" for the line
            // "5,4,x".
            log.append(id).append('(').append(e.getInt(0)).append(e.getString(1)).append(')');
            if (id == 1) e.finish();
            if (id == 8) { e.setText("3"); e.queue("next"); }
            // Returning false makes the engine repeat the same line next frame; cmd 5 returns
            // false while waits counts down, so with waits=2 it runs three frames in a row.
            return id != 5 || waits-- <= 0;
        }
        public int queryState(int id) { log.append('q').append(id); return id == 3 ? choice : 0; }
        public void onEvent(int id) { log.append('E').append(id); }

        String run(String script, int frames) {
            e.setText(script);
            e.queue("t");
            for (int i = 0; i < frames; i++) { e.update(); log.append('|'); }
            return log.toString();
        }
    }

    @Test public void argumentsShareOneIndexSpace() {
        final String[] got = new String[1];
        Rec r = new Rec() {
            public boolean runCommand(int id) {
                got[0] = e.getInt(0) + "/" + e.getString(1) + "/" + e.getInt(2) + "/" + e.getString(0)
                        + "/" + e.getInt(1) + "/" + e.getInt(3) + "/[" + e.getString(7) + "]";
                return true;
            }
        };
        // The leading 7 is the command id and the arguments after it are indexed from 0. getInt
        // and getString read the same slots, so getString(0) is "12", a text slot read as an int
        // gives 0, and an out-of-range slot gives 0 or an empty string.
        assertEquals("E0|", r.run("7,12,你好，世界,-3", 1));
        assertEquals("12/你好，世界/-3/12/0/0/[]", got[0]);
    }

    @Test public void falseRepeatsSameLineNextFrame() {
        Rec r = new Rec();
        r.waits = 2;
        assertEquals("5(4x)|5(4x)|5(4x)6(0)E0|", r.run("5,4,x\n6", 3));
        Rec idle = new Rec();
        idle.e.update(); // nothing queued
        assertEquals("", idle.log.toString());
    }

    @Test public void conditionalAndUnconditionalJumps() {
        String s = "if,3,1,no\n2\nif,48,0,end\n:no\n4\n:end\n9";
        // Untaken case: state 3 returns 0, not 1, so execution falls to 2; then state 48 is 0,
        // which jumps to end and runs 9. With choice=1 the first jump goes to no, runs 4 and falls
        // through :end to 9.
        assertEquals("q32(0)q489(0)E0|", new Rec().run(s, 1));
        Rec taken = new Rec();
        taken.choice = 1;
        assertEquals("q34(0)9(0)E0|", taken.run(s, 1));
        assertEquals("q3E0|", new Rec().run("if,3,0,missing\n2", 1)); // unknown label ends the script
    }

    @Test public void finishOrReplaceInsideCommandStopsAdvancing() {
        assertEquals("1(0)E0||", new Rec().run("1\n2", 2));
        // Cmd 8 replaces the text and queues a label; the new script "3" only starts on the next
        // frame.
        assertEquals("8(0)|3(0)E0|", new Rec().run("8\n2", 2));
    }

    @Test public void jumpLoopIsBoundedPerFrame() {
        Rec r = new Rec();
        // A label that jumps to itself would never end, yet each frame stops after a bounded
        // number of queries; reset then leaves nothing to run.
        r.run(":a\nif,48,0,a", 2);
        assertTrue(r.log.toString().endsWith("q48|"));
        r.e.reset();
        r.log.setLength(0);
        r.e.update();
        assertEquals("", r.log.toString());
    }
}
