/*
 * Plays the in-game screens on one canvas that is booted once and kept for the whole class. Before
 * each test, play() brings the game back into running play (state 3) from wherever the previous
 * test left it: a hidden state, open screens, or the title. Tests open the soft-key lists with
 * open(), move with key 56 and confirm with 53. They check the hero, the bag and the config values
 * directly through fields, which is possible because the harness freezes the game between calls.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.*;

import engine.scene.MapView;
import engine.script.data.Achievements;
import engine.script.data.PlayerData;

/** The in-game screens through the real keys: save/quit/load, the menu entries, 武器升级, hide/show. */
public class MenuTest {
    static GameCanvas c;

    @BeforeClass public static void boot() {
        c = GameHarness.boot();
        GameHarness.set(c, "frameDelay", (byte) 1);
    }

    static void key(int k) { GameHarness.key(k); }
    static byte title() { return (Byte) GameHarness.get(c.dialog, "state"); }

    // into play: a new game from the title, or the world already running with its screens closed
    @Before public void play() {
        // State 0 is the hidden state. showNotify and then key 53 bring the game back, as the
        // pause test shows.
        if (GameCanvas.state == 0) { GameHarness.onEventThread(c::showNotify); key(53); }
        // State 4 means a screen is open. Up to three right soft keys close nested screens.
        for (int i = 0; i < 3 && GameCanvas.state == 4; i++) key(-21);
        if (GameCanvas.state == 3) return;
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 2 && c.dialog != null
                && (title() == 1 || title() == 3), 600));
        GameHarness.frames(1); // the menu builds its entries (menuOrder) in its first draw
        // Title state 1 is the sound prompt. The right soft key answers it and 53 moves on to the
        // menu.
        if (title() == 1) { key(-21); key(53); }
        // Selecting entry 0 and pressing the left soft key twice starts a new game. Entry 1 is
        // used instead for loading.
        GameHarness.set(c.dialog, "selectedIndex", 0);
        key(-22);
        key(-22);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 3, 300));
    }

    // left (-22) or right (-21) soft key list, entry `n` opened with 5
    static void open(int soft, int n) {
        key(soft);
        assertEquals(4, GameCanvas.state);
        // The cursor moves down with key 56 once per entry. The list's entry order is fixed, so
        // these counts are indexes into it.
        for (int i = 0; i < n; i++) key(56);
        key(53);
    }

    /**
     * Holds the key for 12 frames so the hero moves at least one tile before release.
     */
    static void walk(int k) { GameHarness.press(k); GameHarness.frames(12); GameHarness.release(k); }

    static PlayerData bag() { return c.screenManager.playerData; }

    @Test public void saveQuitThenLoadFromTitle() {
        Hero h = c.world;
        Config m = c.screenManager;
        // updateCombatStats derives maxHp from these stats. The saved value 590 comes from level 4
        // and strength 3.
        h.level = 4; h.statPoints = 2; h.strength = 3; h.updateCombatStats();
        bag().setMoney(321); bag().setItemCount(0, 5); bag().setItemCount(41, 2);
        h.unlockEvent(7);
        Achievements.update(6); Achievements.recordKill(0); m.logText = "清剿小妖#r";
        walk(54); // off the scene's start tile (12, 26)
        int col = MapView.toColumn(h.getX(0)), row = MapView.toRow(h.getY(0));
        assertNotEquals(12, col);
        open(-21, 0); // 保存游戏
        key(-21);
        assertEquals(3, GameCanvas.state);
        // Everything changed after the save must be undone by the load. Without these changes, a
        // load that did nothing would still pass.
        walk(52);
        assertNotEquals(col, MapView.toColumn(h.getX(0)));
        h.level = 9; h.strength = 8; h.statPoints = 0; h.updateCombatStats();
        bag().setMoney(5); bag().setItemCount(0, 0); m.eventFlags[7] = 0; m.eventFlags[9] = 1;
        open(-21, 4); // 退出游戏
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 2 && c.dialog != null && title() == 3, 300));
        GameHarness.frames(1);
        // One step down selects entry 1, whose left soft key loads the saved game.
        key(56);
        assertEquals(1, GameHarness.get(c.dialog, "selectedIndex"));
        key(-22); // 读取游戏
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 3, 300));
        h = c.world; // a new Hero
        m = c.screenManager;
        // The expected values are: tile, level 4, 2 points, strength 3, maxHp 590, money 321, five
        // of item 0, two of item 41, flag 7 set and flag 9 clear.
        assertArrayEquals(new int[] {col, row, 4, 2, 3, 590, 321, 5, 2, 1, 0}, new int[] {MapView.toColumn(h.getX(0)),
                MapView.toRow(h.getY(0)), h.level, h.statPoints, h.strength, h.maxHp, bag().getMoney(),
                bag().getItemCount(0), bag().getItemCount(41), m.eventFlags[7], m.eventFlags[9]});
        assertEquals(3, Achievements.typeOf(6)); // the mission taken before saving, with its kill
        assertEquals(1, Achievements.getCount(6));
        assertEquals("清剿小妖#r", m.logText);
    }

    // what paint() draws: each string with its y, and each 4x4 mark of colour `mark`
    static String drawn(int mark) {
        StringBuilder out = new StringBuilder();
        // Paint runs on the event thread with a stub Graphics that records each string with its y.
        // It records a 4 × 4 fill only in the mark colour and draws nothing else. The reported
        // clip is 240 × 320.
        GameHarness.onEventThread(() -> c.paint(new Graphics() {
            int rgb;
            public void drawString(String s, int x, int y, int a) { out.append(s).append('@').append(y).append('\n'); }
            public void setFont(javax.microedition.lcdui.Font f) {}
            public void setClip(int x, int y, int w, int h) {}
            public void clipRect(int x, int y, int w, int h) {}
            public int getClipWidth() { return 240; }
            public int getClipHeight() { return 320; }
            public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int a) {}
            public void drawRegion(javax.microedition.lcdui.Image i, int a, int b, int w, int h, int t, int x, int y, int c) {}
            public void drawRGB(int[] d, int o, int s, int x, int y, int w, int h, boolean a) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawLine(int x, int y, int a, int b) {}
            public void fillTriangle(int a, int b, int x, int y, int c, int d) {}
            public void fillArc(int x, int y, int w, int h, int a, int b) {}
            public void setColor(int c) { rgb = c; }
            public void fillRect(int x, int y, int w, int h) {
                if (rgb == mark && w == 4 && h == 4) out.append("mark ").append(x).append(',').append(y).append('\n');
            }
        }));
        return out.toString();
    }

    @Test public void bagListScrollsAndMapShowsExits() {
        bag().clear();
        // Twenty kinds, items 4 to 23, one of each.
        for (int k = 4; k < 24; k++) bag().setItemCount(k, 1); // 20 kinds: more than the panel holds
        open(-22, 1); // 物品
        key(50); // the cursor wraps to the last
        // A mark of -1 keeps fills out of the output unless one is drawn in colour -1, so only the
        // strings are checked.
        String d = drawn(-1);
        assertTrue(d, d.contains("图鉴19 ×1@")); // 图鉴19, the last
        assertFalse(d, d.contains("图鉴0 ×1@"));
        for (String l : d.split("\n")) {
            // Every visible item line must end above y 290, taking the font height into account.
            int y = Integer.parseInt(l.substring(l.lastIndexOf('@') + 1));
            assertTrue(l, !l.startsWith("图鉴") || y + GameCanvas.font.getHeight() <= 290); // the panel's foot
        }
        key(-21);
        // From entry 1, five steps down reach entry 6.
        for (int i = 0; i < 5; i++) key(56); // 地图
        key(53);
        // scene 0's exits (12,29) and (23,15) on the 180x200 plan of the 384x480 map at (24,40)
        d = drawn(0xD2B450);
        // Both exits are marked inside the plan's area (x 24 to 204, y 40 to 240) in the listed
        // order.
        assertTrue(d, d.contains("mark 115,234\nmark 198,141\n"));
        key(-21);
        key(-21);
    }

    @Test public void entriesDoWhatTheySay() {
        Hero h = c.world;
        Config m = c.screenManager;
        h.statPoints = 2;
        int str = h.strength, hp = h.maxHp, wis = h.wisdom;
        open(-22, 0); // 属性
        // The first 53 spends one point on strength, which also adds 30 to maxHp. The other point
        // goes to wisdom.
        key(53);
        assertEquals(str + 1, h.strength);
        assertEquals(hp + 30, h.maxHp);
        key(56);
        key(53);
        key(53);
        assertEquals(wis + 1, h.wisdom);
        assertEquals(0, h.statPoints);
        key(-21);
        for (int i = 0; i < 5; i++) key(56); // 技能
        key(53);
        key(54);
        assertEquals(1, m.skillSlots[0]);
        key(-21);
        bag().clear(); bag().setItemCount(0, 3); bag().setItemCount(9, 1);
        // From entry 5, four steps up return to entry 1.
        for (int i = 0; i < 4; i++) key(50); // 物品
        key(53);
        key(42);
        assertEquals(0, bag().itemType(1));
        key(56);
        // Using the card sets event flag 5 and consumes the card.
        key(53); // card 9 → star 5
        assertEquals(1, m.eventFlags[5]);
        assertEquals(0, bag().getItemCount(9));
        key(-21);
        for (int i = 0; i < 3; i++) key(56); // 将星表
        key(53);
        assertEquals(5, m.subIndex);
        GameHarness.frames(1);
        key(-21);
        key(-21);
        assertEquals(3, GameCanvas.state);
        // HP is set low so that the heal on key 42 can be measured. After it, HP is 200 and two of
        // item 0 are left.
        h.hp = 100;
        h.mp = h.maxMp;
        GameHarness.press(42); // checked before a frame passes: no monster hits in between
        assertEquals(200, h.hp);
        assertEquals(2, bag().getItemCount(0));
        GameHarness.frames(1);
        GameHarness.release(42);
        // Key 49 starts an action, which costs 40 plus the hero's level in mp.
        GameHarness.press(49);
        assertNotEquals(0, h.actionState);
        assertEquals(h.maxMp - 40 - h.level, h.mp);
        GameHarness.frames(1);
        GameHarness.release(49);
    }

    @Test public void upgradeSpendsTheCost() {
        Hero h = c.world;
        // a seed that succeeds (first roll < 20%) and one that fails
        long win = 0, lose = 0;
        while (Math.abs(new Random(win).nextInt() % 100) >= 20) win++;
        while (Math.abs(new Random(lose).nextInt() % 100) < 20) lose++;
        java.util.Arrays.fill(c.screenManager.eventFlags, (byte) 0);
        bag().clear();
        h.tasks[0] = 0;
        // Each attempt at level 0 costs 200 money and one each of items 40 to 42, whether it
        // succeeds or fails. So money goes 700 to 500 to 300, and each item goes 3 to 1.
        bag().setMoney(700);
        for (int i = 40; i < 43; i++) bag().setItemCount(i, 3);
        open(-22, 2);
        // The random generator is replaced before the key whose roll it decides.
        GameCanvas.random = new Random(lose);
        key(53);
        assertEquals(0, h.tasks[0]);
        assertEquals(500, bag().getMoney());
        GameCanvas.random = new Random(win);
        key(53);
        assertEquals(1, h.tasks[0]);
        assertEquals(300, bag().getMoney());
        for (int i = 40; i < 43; i++) assertEquals(1, bag().getItemCount(i));
        int atk = h.attack;
        key(53); // costs 400, only 300
        assertEquals(1, h.tasks[0]);
        assertEquals(300, bag().getMoney());
        assertEquals(1, bag().getItemCount(40));
        assertEquals(atk, h.attack);
        key(-21);
        key(-21);
    }

    @Test public void pauseAndResumeTheMidlet() {
        CMidlet midlet = (CMidlet) GameHarness.get(GameHarness.class, "midlet");
        // pauseApp puts the game into state 0. Two frames let the paused screen draw its text
        // before paint is checked.
        GameHarness.onEventThread(midlet::pauseApp); // as MicroEmulator does when its window is iconified
        assertEquals(0, GameCanvas.state);
        GameHarness.frames(2);
        assertTrue(drawn(-1).contains("\u6682\u505c"));
        // After startApp, one 53 returns to play state 3.
        key(53); // hidden: keys do nothing
        assertEquals(0, GameCanvas.state);
        GameHarness.onEventThread(midlet::startApp);
        key(53);
        assertEquals(3, GameCanvas.state);
    }
}
