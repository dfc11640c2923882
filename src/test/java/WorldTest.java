/*
 * Plays the field scene through simulated key presses and frame steps, checking movement, walls,
 * camera, exits, combat, drops, skills and death from the outside. start boots one game through
 * newGame and keeps its canvas, hero, config and monster manager in static fields that every test
 * shares. Tests run in name order: t1 checks the untouched new game, and each later test first
 * calls place to return to scene 0 and reset the hero and monsters. t8 leaves the hero dead, so it
 * has to stay last.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import engine.scene.MapView;
import engine.script.data.PlayerData;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** The field (scene 0) played through keys, one frame at a time. Death is the last test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static GameCanvas c;
    static Hero h;
    static Config cf;
    static MonsterManager m;

    static GameCanvas newGame() {
        GameCanvas g = GameHarness.boot();
        GameHarness.set(g, "frameDelay", (byte) 1);
        assertTrue(until(() -> g.dialog != null && (Byte) GameHarness.get(g.dialog, "state") == 1, 3000));
        // These keys are sent only after the opening dialog reaches state 1, and the game must
        // then reach GameCanvas.state 3 within 3000 frames, which every test takes as play in the
        // field.
        for (int k : new int[] {-21, 53, -22, -22}) {
            GameHarness.key(k);
        }
        assertTrue(until(() -> GameCanvas.state == 3, 3000));
        return g;
    }

    @BeforeClass public static void start() {
        c = newGame();
        h = c.world;
        cf = c.screenManager;
        m = c.monsters;
    }

    /**
     * The result comes straight from the harness, so callers wrap it in assertTrue; t7 ignores it
     * and uses it as a wall-clock wait.
     */
    static boolean until(BooleanSupplier cond, int frames) {
        return GameHarness.waitFor(cond, frames);
    }

    /**
     * Keeps the key down across frames, whereas the moves table in t2 shows that one key call
     * moves the hero a single 4 px step.
     */
    static void hold(int key, int frames) {
        GameHarness.press(key);
        GameHarness.frames(frames);
        GameHarness.release(key);
    }

    /** Hero rested on tile (col,row) of scene 0, the field emptied of monsters. */
    static void place(int col, int row) {
        // Undoes t3's move to scene 2, or any state other than 3, by changing to scene 0 on the
        // event thread and waiting up to 3000 frames for play.
        if (cf.sceneMode != 0 || GameCanvas.state != 3) {
            GameHarness.onEventThread(() -> h.changeScene((byte) 0, (byte) 0));
            assertTrue(until(() -> GameCanvas.state == 3, 3000));
        }
        h.taskActive = false;
        for (int i = 0; i < m.getCapacity(); i++) {
            m.finish(i, true);
        }
        h.hp = h.maxHp;
        h.mp = h.maxMp;
        h.actionState = 0;
        // Attack flags must be cleared here, or an earlier test's attack could still chain into
        // this one.
        h.attacking = h.active = false; // an attack of an earlier test would still chain for 400 ms
        // Tile to pixel: col*16+8 is the tile's middle column and row*16+15 its bottom row, so
        // (12,13) puts the hero at (200,223).
        h.setPosition(0, col * 16 + 8, row * 16 + 15);
        GameHarness.frames(40);
    }

    /** A monster of type 101..106 (monster.dat row type - 101) at (x, y). */
    static int monster(int type, int x, int y) {
        // The last argument is 99 plus the type, e.g. 201 for type 102; clearing dead and
        // lastHitTime afterwards makes the loaded monster alive with no earlier hit on record.
        int i = m.spawn(x, y, (short) type, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) (99 + type));
        m.loadStats(i);
        m.dead[i] = false;
        m.lastHitTime[i] = 0;
        return i;
    }

    static String message() {
        return (String) GameHarness.get(cf, "message");
    }

    @Test public void t1_newGameStartsInTheField() {
        assertEquals(0, cf.sceneMode);
        assertEquals(1, h.level);
        assertTrue(h.maxHp > 0 && h.maxMp > 0);
        assertEquals(h.maxHp, h.hp);
        assertEquals(h.maxMp, h.mp);
        // The new game starts on tile (12,26).
        assertEquals("12,26", MapView.toColumn(h.getX(0)) + "," + MapView.toRow(h.getY(0)));
        int monsters = 0;
        for (int i = 0; i < m.getCapacity(); i++) {
            // Counts only visible monsters of types 101 to 106 whose stats[i][2] is above zero;
            // scene 0 must start with exactly 8.
            monsters += !m.isHidden(i) && m.getTypeId(i) >= 101 && m.getTypeId(i) <= 106 && m.stats[i][2] > 0 ? 1 : 0;
        }
        assertEquals(8, monsters);
        int timer = cf.timer;
        GameHarness.frames(3);
        // The config timer must advance by exactly one per frame.
        assertEquals(timer + 3, cf.timer);
    }

    @Test public void t2_keysWalkWallsBlockCameraFollows() {
        place(12, 13);
        // Each row is {key, dx, dy}, and two keys share each direction: 50 and -1 both move up by
        // 4 px, 56 and -2 down, 52 and -3 left, 54 and -4 right.
        int[][] moves = {{50, 0, -4}, {56, 0, 4}, {52, -4, 0}, {54, 4, 0}, {-1, 0, -4}, {-2, 0, 4}, {-3, -4, 0}, {-4, 4, 0}};
        for (int[] mv : moves) {
            int x = h.getX(0), y = h.getY(0);
            GameHarness.key(mv[0]);
            assertEquals("key " + mv[0], mv[1] + "," + mv[2], (h.getX(0) - x) + "," + (h.getY(0) - y));
        }
        // From row 13, holding up stops the hero at row 10's wall; three more frames must not
        // change y, and the point 20 px above the feet lies in row 11.
        hold(50, 10); // up to the wall of row 10
        int y = h.getY(0);
        hold(50, 3);
        assertEquals(y, h.getY(0));
        assertEquals(11, MapView.toRow(y - 20));
        int camX = MapView.getX();
        hold(52, 20);
        GameHarness.frames(10);
        assertTrue(MapView.getX() < camX);
        int screenX = h.getX(0) - MapView.getX();
        // After walking left the camera has followed, keeping the hero 96 to 144 px from the
        // view's left edge.
        assertTrue(screenX >= 96 && screenX <= 144);
    }

    @Test public void t3_exitChangesTheScene() {
        // Row 27 lies just below the start tile, so holding down must leave scene 0 within 20
        // frames.
        place(12, 27);
        GameHarness.press(56);
        assertTrue(until(() -> cf.sceneMode != 0, 20));
        GameHarness.release(56);
        assertTrue(until(() -> GameCanvas.state == 3, 3000));
        assertEquals(2, cf.sceneMode);
        // Scene 2's map is 34 rows of 16 px, i.e. 544 px high.
        assertEquals(34 * 16, MapView.getMapHeight());
        boolean townsfolk = false;
        for (int i = 0; i < m.getCapacity(); i++) {
            // No field monster of types 101 to 106 survives the change, and at least one type-50
            // figure exists.
            assertFalse(m.isUsed(i) && m.getTypeId(i) >= 101 && m.getTypeId(i) <= 106);
            townsfolk |= m.isUsed(i) && m.getTypeId(i) == 50;
        }
        assertTrue(townsfolk);
        // enters at the town's start (12,29) with the teleporter list closed
        assertEquals("200,479,false", h.getX(0) + "," + h.getY(0) + "," + h.taskActive);
    }

    @Test public void t4_attackHurtsAndKillsForExperience() {
        place(12, 13);
        GameHarness.key(56); // face down
        // Key 56 turned the hero downward, so the monster 20 px below is in reach; holding 53 must
        // draw damage within 5 frames.
        int i = monster(102, h.getX(0), h.getY(0) + 20);
        int hp = m.stats[i][2], exp = h.exp;
        GameHarness.press(53);
        assertTrue(until(() -> m.stats[i][2] < hp, 5));
        GameHarness.release(53);
        int damage = hp - m.stats[i][2];
        boolean shown = false;
        // The damage must show as an entry whose third value equals it and whose fifth value is
        // positive.
        for (int[] d : (int[][]) GameHarness.get(cf, "damages")) {
            shown |= d[2] == damage && d[4] > 0;
        }
        assertTrue(shown);
        assertTrue(until(() -> m.stats[i][2] <= 0 && m.dead[i], 300));
        // Hero level 1 against a level-2 monster is a gap of -1, worth 60 experience.
        assertEquals(exp + 60, h.exp); // level 2 monster: gap -1
    }

    @Test public void t5_monstersApproachAndHurt() throws Exception {
        place(12, 13);
        int x = h.getX(0), y = h.getY(0);
        monster(101, x, y - 20); // right above the hero
        int hp = h.hp;
        assertTrue(until(() -> h.hp < hp, 60));
        place(12, 13);
        // A monster 100 px left must have moved right within 40 frames and hurt the hero within
        // 300; on failure the message reports how far away it stopped.
        int far = monster(101, x - 100, y);
        GameHarness.frames(40);
        assertTrue(m.getX(far) > x - 100);
        int hp2 = h.hp;
        assertTrue("stopped " + (x - m.getX(far)) + " px away", until(() -> h.hp < hp2, 300));
        // a 116 six tiles right of the hero, in its walk (8) unflipped, turns round (flipped) toward him
        int big = m.spawn(x + 96, y, (short) 116, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        m.dead[big] = false;
        m.setAnimation(big, 8, 0);
        java.lang.reflect.Method approach = MonsterManager.class.getDeclaredMethod("approach",
                int.class, int.class, int.class, int.class, int.class, int.class);
        approach.setAccessible(true);
        // Calls the private approach with the hero on tile (12,13) and the monster on (18,13), six
        // columns or 96 px to the right.
        approach.invoke(m, 12, 13, 18, 13, big, 1);
        assertTrue(m.isFlipped(big));
    }

    @Test public void t6_dropsArePickedUpOnTouch() {
        place(12, 13);
        PlayerData bag = cf.playerData;
        bag.clear();
        int x = h.getX(0) + 40, y = h.getY(0);
        // Gold 40 px to the right is not collected after one frame, but is collected within 60 as
        // the hero is reached.
        c.effects.dropGold(x, y, (byte) 1, (short) 25);
        GameHarness.frames(1);
        assertEquals(0, bag.getMoney());
        assertTrue(until(() -> bag.getMoney() == 25, 60));
        assertEquals("\u83b7\u5f97\u91d1\u94b125", message());
        c.effects.dropItem(x, y, (byte) 0, (short) 0);
        assertTrue(until(() -> bag.getItemCount(0) == 1, 60));
        assertEquals("\u83b7\u5f97\u5c0f\u8fd8\u4e39\u00d71", message());
        bag.clear();
        // Twenty full stacks of 99, items 4 to 23, fill the bag, so item 1 is left on the ground.
        for (int k = 4; k < 24; k++) {
            bag.setItemCount(k, 99);
        }
        c.effects.dropItem(x, y, (byte) 0, (short) 1);
        assertTrue(until(() -> "\u80cc\u5305\u5df2\u6ee1".equals(message()), 60));
        assertEquals(0, bag.getItemCount(1));
    }

    @Test public void t7_skillsAndSupplies() {
        place(12, 13);
        int near = monster(106, h.getX(0) + 40, h.getY(0));
        int hp = m.stats[near][2];
        GameHarness.key(48);
        // Key 48 starts an animation of 33 to 35 and costs 31 mp; a second use within a second
        // does not hit, and after waiting over 1000 ms the third use hits again.
        assertTrue(h.getAnimation(0) >= 33 && h.getAnimation(0) <= 35);
        assertEquals(h.maxMp - 31, h.mp);
        assertTrue(until(() -> h.getAnimation(0) < 33, 10));
        int once = m.stats[near][2];
        assertTrue(once < hp);
        GameHarness.key(48); // again within the second: no second hit
        assertTrue(until(() -> h.getAnimation(0) < 33, 10));
        assertEquals(once, m.stats[near][2]);
        long t = System.currentTimeMillis();
        until(() -> System.currentTimeMillis() - t > 1000, 5000);
        GameHarness.key(48);
        assertTrue(until(() -> m.stats[near][2] < once, 10));
        assertTrue(until(() -> h.getAnimation(0) < 33, 10));

        PlayerData bag = cf.playerData;
        bag.clear();
        bag.setItemCount(0, 3);
        // Quick slot 1 holds item 0, used by key 42 (+100 hp, 3 down to 2); slot 0 holds item 2,
        // used by key 35 (mp 10 to 60).
        bag.setQuickSlot(1, 0);
        bag.setItemCount(2, 1);
        bag.setQuickSlot(0, 2);
        h.hp = h.maxHp - 200;
        h.mp = 10;
        GameHarness.key(42);
        assertEquals(h.maxHp - 100, h.hp);
        assertEquals(2, bag.getItemCount(0));
        GameHarness.key(35);
        assertEquals(60, h.mp);
        assertEquals(0, bag.getItemCount(2));

        h.mp = h.maxMp;
        // Key 49 uses skillSlots[0]; while it is empty actionState stays 0, and once it holds 1
        // the key sets actionState 1 for 41 mp.
        GameHarness.key(49); // no skill in slot 0 yet
        assertEquals(0, h.actionState);
        cf.skillSlots[0] = 1;
        GameHarness.key(49);
        assertEquals(1, h.actionState);
        assertEquals(h.maxMp - 41, h.mp);
    }

    @Test public void t8_heroFallsAtZeroHp() {
        place(12, 13);
        monster(101, h.getX(0), h.getY(0) - 20);
        h.hp = 1;
        // At 1 hp, a monster right above must bring hp to 0 within 60 frames, leaving a fall
        // animation of 30 to 32 and CommandRunner busy.
        assertTrue(until(() -> h.hp == 0, 60));
        assertTrue(h.getAnimation(0) >= 30 && h.getAnimation(0) <= 32);
        assertTrue(CommandRunner.busy);
    }
}
