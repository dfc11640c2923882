/*
 * Plays the story through simulated key presses on one shared game, using harness reflection and
 * waits. world() runs before each test, but only the first run passes the title, because later
 * ones find the game already in state 3. Tests run in name order and build on each other: b_
 * continues mission 6 from a_, j_ relies on mission 12 given in i_, and z_ leaves for the title
 * last. The helpers wrap the common moves: changing scene, standing on an NPC and talking, paging
 * the text box with 5, choosing an option, and swinging at a monster until it dies or a script
 * starts.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import engine.data.table.model.DataTable;
import engine.scene.MapView;
import engine.script.data.Achievements;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** Scripts, missions, death, bosses and the teleporter, driven key by key; one game, tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameCanvas c;

    @Before public void world() {
        c = GameHarness.boot();
        GameHarness.set(c, "frameDelay", (byte) 1);
        // Already in the game from an earlier test: skip the title flow.
        if (GameCanvas.state == 3) return;
        // Waits for the title dialog's state 1, the sound prompt, before sending the keys.
        assertTrue(until(() -> c.dialog != null && (Byte) GameHarness.get(c.dialog, "state") == 1, 400));
        key(-21); key(53); key(-22); key(-22); // sound off, 新游戏, confirm
        assertTrue(until(() -> GameCanvas.state == 3, 400));
    }

    static void key(int k) { GameHarness.key(k); }
    static boolean until(BooleanSupplier b, int n) { return GameHarness.waitFor(b, n); }
    static String text() { return String.valueOf(GameHarness.get(c.textBox, "lines")); }
    static int line() { return (Integer) GameHarness.get(c.loader.dialog, "line"); }
    static int row() { return MapView.toRow(c.world.getY(0)); }
    static int money() { return c.screenManager.playerData.getMoney(); }
    static void at(int x, int y) { GameHarness.onEventThread(() -> c.world.setPosition(0, x, y)); }
    /**
     * Tiles are 16 px: x goes to the tile's centre column and y to its bottom pixel row, where the
     * hero's position is measured.
     */
    static void tile(int col, int row) { at(col * 16 + 8, row * 16 + 15); }

    static void scene(int s) {
        GameHarness.onEventThread(() -> c.world.changeScene((byte) s, (byte) 0));
        // Waits until the game is back in state 3 with the new sceneMode, since changeScene
        // finishes over later frames.
        assertTrue(until(() -> GameCanvas.state == 3 && c.screenManager.sceneMode == s, 400));
    }

    /** Pages the text box with 5 until the script leaves its current line. */
    static void next() {
        int l = line();
        // Presses 5 at most 8 times and stops as soon as the script moves to another line or the
        // runner goes idle; the assertion shows the stuck text.
        for (int i = 0; i < 8 && CommandRunner.busy && line() == l; i++) key(53);
        assertTrue("text box did not close: " + text(), line() != l || !CommandRunner.busy);
    }

    /** Stands on NPC v (it gets the focus) and talks with 5. */
    static void talk(int v, String first) {
        MonsterManager m = c.monsters;
        int n = m.indexOf((short) v);
        at(m.getX(n), m.getY(n));
        // Standing on the NPC must give it the focus within 5 frames, or pressing 5 would not
        // start its talk.
        assertTrue(until(() -> MonsterManager.focusedId == v, 5));
        key(53);
        assertTrue(CommandRunner.busy);
        assertTrue(text(), text().contains(first));
    }

    /** The hero swings at slot i (standing just above it) until it is dead; true when it died. */
    static boolean kill(int i) {
        MonsterManager m = c.monsters;
        // Re-places the hero 12 px above the target before every swing, for at most 80 swings. A
        // script starting (a boss's death scene) stops the loop and also counts as a kill.
        for (int f = 0; f < 80 && !m.dead[i] && !CommandRunner.busy; f++) {
            at(m.getX(i), m.getY(i) - 12);
            key(53);
        }
        return m.dead[i] || CommandRunner.busy;
    }

    /**
     * Pressing 8 or 2 in a choice keeps textMode at 5 and sets pendingValue: 8 gives 1 (再等等) and 2
     * gives 0 (出城) in a_.
     */
    static void choose(int k, int value) { key(k); assertEquals(5, CommandRunner.textMode); assertEquals(value, CommandRunner.pendingValue); }

    @Test public void a_talkChoiceBranches() {
        // Resets mission 6 so the talk starts before it is given; it reads 3 once accepted and 4
        // once its five kills are done.
        Achievements.setState(6, (byte) 0);
        scene(2);
        talk(104, "卫兵：城外");
        next(); next();
        choose(56, 1); // 再等等
        next();
        assertTrue(text(), text().contains("准备好了"));
        next();
        assertFalse(CommandRunner.busy);
        assertEquals(0, Achievements.typeOf(6));
        talk(104, "卫兵：城外");
        next(); next();
        choose(56, 1); choose(50, 0); // 出城
        next();
        assertEquals(3, Achievements.typeOf(6));
        assertTrue(text(), text().contains("消灭五只小妖"));
        next();
        // Accepting ends with a move to scene 3, which needs frames to finish.
        assertTrue(until(() -> GameCanvas.state == 3 && c.screenManager.sceneMode == 3, 400));
        assertFalse(CommandRunner.busy);
    }

    @Test public void c_scriptPansTheCamera() {
        scene(2);
        talk(111, "猎户");
        next(); next();
        choose(50, 0); // 好
        next();
        assertTrue(until(() -> text().contains("石碑"), 100));
        assertEquals(0, MapView.getY()); // cmd 15 scrolled up to the wood at row 4
        next();
        assertTrue(until(() -> !CommandRunner.busy, 100));
        assertTrue(MapView.getY() > 100); // cmd 30 came back to the hero at row 24
    }

    @Test public void b_missionKillsTriggerAndReward() {
        // Brings mission 6 to type 3 if a_ did not leave it there; its kill count must start at 0.
        if (Achievements.typeOf(6) != 3) Achievements.update(6);
        assertEquals(0, Achievements.getCount(6));
        // Kills visible monsters of value 200, re-entering scene 3 when it runs out. Each kill
        // must raise the mission count by one, and visit < 3 bounds the number of re-entries.
        for (int visit = 0, kills = 0; kills < 5; visit++) {
            scene(3);
            for (int i = 0; i < 40 && kills < 5; i++) {
                if (c.monsters.isUsed(i) && c.monsters.getValue(i) == 200 && !c.monsters.isHidden(i)) {
                    assertTrue("小妖 " + i + " survived", kill(i));
                    assertEquals(++kills, Achievements.getCount(6));
                }
            }
            assertTrue(visit < 3);
        }
        assertEquals(4, Achievements.typeOf(6));
        // mission 1: stepping on scene 3 tile (5,5) runs mission1 once
        tile(5, 5);
        assertTrue(until(() -> CommandRunner.busy, 3));
        assertTrue(text(), text().contains("石碑"));
        int units = 0;
        for (int i = 0; i < 40; i++) units += c.monsters.isHidden(i) ? 0 : 1;
        next();
        assertTrue(text(), text().contains("小妖"));
        // Counts visible units before and after the second page of mission1; the difference is the
        // units its cmd 14 spawned.
        int spawned = -units;
        for (int i = 0; i < 40; i++) spawned += c.monsters.isHidden(i) ? 0 : 1;
        assertEquals("cmd 14 spawned two 小妖", 2, spawned);
        next();
        assertTrue(until(() -> !CommandRunner.busy, 3));
        assertEquals(4, Achievements.typeOf(1));
        // The script leaves the hero on row 6, so stepping back onto row 5 must not start it
        // again.
        assertEquals(6, row());
        tile(5, 5);
        GameHarness.frames(5);
        assertFalse(CommandRunner.busy);
        // gates of 村长 103: mission 19 (from talking to him), closed by 药师 109 once mission 13 is done
        scene(2);
        talk(103, "药师正缺帮手");
        next();
        assertEquals(3, Achievements.typeOf(19));
        talk(109, "我正缺小还丹");
        next();
        assertEquals(3, Achievements.typeOf(13));
        for (int i = 0; i < 3; i++) Achievements.record(0); // as UnitAnimator does on picking up 小还丹
        int m0 = money();
        talk(109, "都找齐了");
        next();
        assertEquals(m0 + 50, money());
        next(); next(); next(); // 收下
        // 50 is paid on the first page and 100 more after 收下, 150 in all.
        assertEquals(m0 + 150, money());
        assertFalse(CommandRunner.busy);
        // hand-in: 200 money and 2 小还丹, once
        int pills = c.screenManager.playerData.getItemCount(0);
        // Talks to the headman twice: the second talk must pay neither the 200 nor the 2 pills
        // again, so money stays m0 + 150 + 200.
        for (int talk = 0; talk < 2; talk++) {
            talk(103, "小妖已除");
            next(); next(); next(); // 收下
            assertEquals(m0 + 350, money());
            assertEquals(pills + 2, c.screenManager.playerData.getItemCount(0));
            next();
            assertFalse(CommandRunner.busy);
        }
        assertEquals(4, Achievements.typeOf(6));
        // 任务 lists what the scripts gave and closed, each line once though 村长 was asked twice
        key(-22); key(56); key(56); key(56); key(53);
        String log = text();
        key(-21); key(-21);
        // The completed line for 清剿小妖 appears exactly once: its first and last index match.
        assertEquals(log, log.indexOf("清剿小妖：已完成"), log.lastIndexOf("清剿小妖：已完成"));
        for (String s : new String[] {"清剿小妖：消灭", "林中石碑", "拜访药师：去", "拜访药师：已完成", "采集灵药：拾取", "采集灵药：已完成"}) {
            assertTrue(log, log.contains(s));
        }
    }

    @Test public void d_bossScript() {
        scene(5);
        MonsterManager m = c.monsters;
        int b = -1;
        // Finds the boss by type 118; if several matched, the last slot wins.
        for (int i = 0; i < 40; i++) if (m.isUsed(i) && m.getTypeId(i) == 118) b = i;
        assertTrue(b >= 0);
        int v = m.getValue(b);
        m.stats[b][2] = 50;
        assertTrue(kill(b));
        assertTrue(CommandRunner.busy);
        GameHarness.frames(1);
        assertTrue(text(), text().contains("黑风妖"));
        next();
        assertFalse(CommandRunner.busy);
        // After the death script the boss's value no longer maps to any slot.
        assertEquals(-1, m.indexOf((short) v));
    }

    @Test public void e_teleporter() {
        scene(2);
        tile(12, 29); // the start tile (entering a scene leaves the hero where he was: see the last check)
        GameHarness.press(56);
        // Holding 8 on the start tile opens the teleporter menu; the hero has reached row 32 by
        // then.
        assertTrue(until(() -> c.world.taskActive, 60));
        GameHarness.release(56);
        assertEquals(32, row());
        assertEquals(0, c.world.taskIndex);
        key(56);
        assertEquals(1, c.world.taskIndex);
        key(-21);
        assertFalse(c.world.taskActive);
        // Cancelling closes the menu and leaves the hero one row back, on row 31.
        assertEquals(31, row());
        GameHarness.press(56);
        assertTrue(until(() -> c.world.taskActive, 60));
        GameHarness.release(56);
        key(56); key(56);
        assertEquals(2, c.world.taskIndex);
        // Entry 2 confirmed with 5 goes to scene 15.
        key(53);
        assertTrue(until(() -> GameCanvas.state == 3 && c.screenManager.sceneMode == 15, 400));
        assertFalse(c.world.taskActive);
        GameHarness.frames(5);
        assertEquals(15, c.screenManager.sceneMode);
        String start = MapView.toColumn(c.world.getX(0)) + "," + row();
        assertEquals("hero on scene 15's start tile", "12,26", start);
    }

    @Test public void f_sideExitsAreWalkedThrough() {
        // For each listed scene, walks every exit whose column is 0 or 23 (col % 23 == 0), holding
        // 4 for the left edge and 6 for the right. It re-enters the scene after each crossing.
        for (int s : new int[] {0, 3, 9, 14, 15, 21, 27, 36, 44}) {
            scene(s);
            DataTable map = MapView.getTable();
            for (int r = 0; r < map.size(); r++) {
                int col = map.getInt(r, 1), to = map.getInt(r, 3), k = col == 0 ? 52 : 54;
                if (!map.getString(r, 0).equals("exit") || col % 23 != 0) continue;
                if (c.screenManager.sceneMode != s) scene(s);
                // Refills HP so monsters met during the walk cannot end it.
                c.world.hp = c.world.maxHp;
                tile(col == 0 ? 2 : 21, 16); // a row below the gap: the wall steers the hero's 20 px body into it
                GameHarness.press(k);
                assertTrue(s + " to " + to, until(() -> c.screenManager.sceneMode == to && GameCanvas.state == 3, 400));
                GameHarness.release(k);
            }
        }
    }

    @Test public void g_bossCardTurnsAutoSupplyOn() {
        scene(1);
        MonsterManager m = c.monsters;
        Hero h = c.world;
        int b = m.indexOf((short) 206);
        m.stats[b][2] = 50;
        // Empties the bag, so the card's arrival can be checked as item 38 going to exactly 1.
        c.screenManager.playerData.clear();
        assertTrue(kill(b));
        GameHarness.frames(1);
        next();
        assertTrue(until(() -> c.screenManager.playerData.getItemCount(38) == 1, 100));
        c.screenManager.playerData.setItemCount(0, 3);
        c.screenManager.playerData.setQuickSlot(0, 0);
        // A quarter of max HP is under the 50% threshold, yet without card 34 no pill is used.
        h.hp = h.maxHp / 4;
        GameHarness.frames(3);
        assertEquals(h.maxHp / 4, h.hp); // no card 34: no supply
        key(-22); key(56); key(53); // 物品: 小还丹, 图鉴0, 图鉴34
        key(56); key(56); key(53);
        key(-21); key(-21);
        assertEquals(1, c.screenManager.eventFlags[34]);
        assertTrue(until(() -> h.hp > h.maxHp / 2, 5)); // 100 a pill, up over the 50% threshold
        assertEquals(h.maxHp / 4 + 200, h.hp);
        // Two pills used, 3 - 2 = 1 left.
        assertEquals(1, c.screenManager.playerData.getItemCount(0));
    }

    @Test public void h_bossRoomInAndOutOnFoot() {
        scene(0);
        // Walks right from (21,15) into the boss room, scene 1.
        tile(21, 15);
        GameHarness.press(54);
        assertTrue(until(() -> c.screenManager.sceneMode == 1 && GameCanvas.state == 3, 400));
        GameHarness.release(54);
        int b = c.monsters.indexOf((short) 206);
        c.monsters.stats[b][2] = 50;
        assertTrue(kill(b));
        GameHarness.frames(1);
        assertTrue(text(), text().contains("山魈王"));
        next();
        assertFalse(CommandRunner.busy);
        assertTrue(until(() -> !c.world.attacking, 2000)); // the last swing holds on for 400 ms
        tile(10, 22);
        GameHarness.press(56);
        assertTrue(until(() -> c.screenManager.sceneMode == 0 && GameCanvas.state == 3, 400));
        GameHarness.release(56);
        // Leaving the room by its lower exit puts the hero back on the tile he left from.
        assertEquals("21,15", MapView.toColumn(c.world.getX(0)) + "," + row());
    }

    @Test public void i_scriptStopsTheWalk() {
        scene(2);
        MonsterManager m = c.monsters;
        int n = m.indexOf((short) 108);
        at(m.getX(n), m.getY(n));
        assertTrue(until(() -> MonsterManager.focusedId == 108, 5));
        GameHarness.press(54); // walking right, 5 talks to 掌柜
        key(53);
        assertTrue(CommandRunner.busy);
        int x = c.world.getX(0);
        GameHarness.frames(10);
        // The talk freezes the hero although 6 stays held.
        assertEquals(x, c.world.getX(0));
        while (CommandRunner.busy) next(); // 打听消息: he gives mission 12
        GameHarness.frames(10);
        assertEquals(x, c.world.getX(0)); // the arrow is still held
        GameHarness.release(54);
    }

    @Test public void j_killMissionShowsUpdateAndIsPaidWhenDone() {
        assertEquals(3, Achievements.typeOf(12));
        scene(0);
        int i = c.monsters.indexOf((short) 201); // a 山贼
        // Sets the bandit's stat 2 to 1 before the swings start.
        c.monsters.stats[i][2] = 1;
        assertTrue(kill(i));
        // The kill counts toward mission 12 and shows the update message.
        assertEquals("任务更新", GameHarness.get(c.screenManager, "message"));
        assertEquals(1, Achievements.getCount(12));
        scene(2);
        int m0 = money();
        talk(118, "将军");
        next(); // hand-in: 2 still to kill, nothing paid
        assertEquals(m0, money());
        while (CommandRunner.busy) next();
        // Adds two kills directly, bringing the count from 1 to 3, which the hand-in then pays 150
        // for.
        Achievements.recordKill(1);
        Achievements.recordKill(1);
        talk(118, "将军");
        next();
        assertEquals(m0 + 150, money());
        while (CommandRunner.busy) next();
        assertEquals(4, Achievements.typeOf(12));
    }

    @Test public void z_deathReviveThenTitle() {
        Hero h = c.world;
        int lives = h.lives, x = h.getX(0), y = h.getY(0);
        // Damage large enough to bring HP to 0 from any value, dealt at the hero's own position.
        GameHarness.onEventThread(() -> h.takeDamage(x, y, 999999, 1));
        assertEquals(0, h.hp);
        assertTrue(CommandRunner.busy);
        GameHarness.frames(2);
        assertTrue(text(), text().contains("你倒下了"));
        key(53); key(53); // 5 only reveals: no closing while dead
        assertTrue(CommandRunner.busy && CommandRunner.titleShown);
        // Reviving restores full HP at the cost of one life and keeps the hero where he fell.
        key(-22);
        assertEquals(h.maxHp, h.hp);
        assertEquals(lives - 1, h.lives);
        assertEquals(x + "," + y, h.getX(0) + "," + h.getY(0));
        assertTrue(until(() -> !CommandRunner.busy, 3));
        GameHarness.frames(3);
        assertEquals(3, GameCanvas.state);
        GameHarness.onEventThread(() -> h.takeDamage(x, y, 999999, 1));
        GameHarness.frames(2);
        // A second death answered with -21 goes to the title (state 2) without taking another
        // life.
        key(-21);
        assertTrue(until(() -> GameCanvas.state == 2, 200));
        assertEquals(lives - 1, h.lives);
    }
}
