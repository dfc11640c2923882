import static org.junit.Assert.*;

import engine.scene.MapView;
import engine.script.data.PlayerData;
import org.junit.*;

/** The rules under WorldTest, on the booted game's (idle) hero and scene 0's map. */
public class WorldRulesTest {
    static Hero h;

    @BeforeClass public static void boot() throws Exception {
        h = GameHarness.boot().world;
        // The map is static MapView state. steer and tileAt read scene 0's tiles from here.
        MapView.load("/map/0.dat");
    }

    // the velocity steerBounce gives a box (left, top, right, bottom) moving by (dx, dy) against tile kind `tile`
    static String steer(int l, int t, int r, int b, int dx, int dy, int tile) {
        // The result goes into the hero's slot-0 velocity.
        GameUtil.steerBounce(h, 0, l, t, r, b, dx, dy, tile);
        return h.getVelX(0) + "," + h.getVelY(0);
    }

    @Test public void wallsWaterAndTheMapEdgeBlock() {
        assertEquals("-4,0", steer(20, 20, 30, 30, -4, 0, 1)); // tile (1,1): the wall ring is 4 px away
        assertEquals("0,0", steer(20, 20, 30, 30, -8, 0, 1));
        assertEquals("0,0", steer(20, 20, 30, 30, 0, -8, 1));
        assertEquals("-2,0", steer(120, 180, 130, 190, 0, -8, 1)); // one corner under row 10's wall: slides off
        assertEquals("8,0", steer(240, 300, 250, 310, 8, 0, 1)); // water (col 16) is no wall...
        assertEquals("0,0", steer(240, 300, 250, 310, 8, 0, 10)); // ...but blocks in the water pass
        assertEquals("3,0", steer(370, 242, 380, 252, 3, 0, 1)); // the gap at (23,15) is the map's last column
        assertEquals("0,0", steer(370, 242, 380, 252, 4, 0, 1)); // outside the map is wall
        // Coordinates off the map read as tile 1.
        assertEquals(1, MapView.tileAt(-1, 100));
        assertEquals(1, MapView.tileAt(100, 480));
    }

    @Test public void boxesHurtOnlyWhenTheyOverlap() {
        // the hero's downward swing (-10,0,20,20) at (100,100) against a monster body (-7,-20,14,20)
        assertTrue(GameUtil.rectsOverlap(90, 100, 20, 20, 93, 100, 14, 20)); // monster at (100,120)
        assertTrue(GameUtil.rectsOverlap(90, 100, 20, 20, 93, 119, 14, 20));
        // Boxes that share only an edge do not overlap.
        assertFalse(GameUtil.rectsOverlap(90, 100, 20, 20, 93, 120, 14, 20)); // edges touch only
        assertFalse(GameUtil.rectsOverlap(90, 100, 20, 20, 110, 100, 14, 20));
        assertTrue(GameUtil.rectsOverlap(0, 0, 40, 40, 10, 10, 4, 4));
        // damage is attack minus defense, at least 1; iron guard (actionState 2) doubles the defense
        h.maxHp = h.hp = 500;
        h.defense = 20;
        h.takeDamage(0, 0, 60, 1);
        // 60 - 20 = 40, reduced by up to 20, so the hero loses 21..40.
        assertTrue(h.hp >= 460 && h.hp <= 479);
        h.actionState = 2;
        h.hp = 500;
        h.takeDamage(0, 0, 60, 1);
        // Guard makes the defense 40: 60 - 40 = 20, so the hero loses 1..20.
        assertTrue(h.hp >= 480 && h.hp <= 499);
        h.actionState = 0;
        h.hp = 500;
        h.takeDamage(0, 0, 10, 1);
        // 10 - 20 is negative, so the minimum of 1 applies.
        assertEquals(499, h.hp);
    }

    @Test public void experienceByLevelGapAndLevelUp() {
        h.level = 10;
        int[][] gapGain = {{-7, 200}, {-5, 100}, {-1, 60}, {0, 50}, {1, 40}, {4, 10}, {5, 5}, {6, 0}};
        for (int[] g : gapGain) {
            h.exp = 0;
            // Monster level is 10 - gap, so the gap is the hero's level minus the monster's.
            h.gainExp(10 - g[0], false);
            assertEquals("gap " + g[0], g[1], h.exp);
        }
        h.exp = 0;
        h.gainExp(6, true); // boss 4 levels below
        assertEquals(500, h.exp);
        h.gainExp(5, true); // 5 below: nothing
        assertEquals(500, h.exp);
        h.level = 1;
        // A level-1 kill gives 50: 990 + 50 = 1040, level 2 takes 1000, and 40 is left over. HP
        // and MP refill to the new maximum.
        h.exp = 990;
        h.strength = 5; // spent point not applied yet: maxHp still 500
        h.hp = 1;
        h.mp = 0;
        h.gainExp(1, false);
        assertEquals(2, h.level);
        assertEquals(40, h.exp);
        assertEquals(650, h.maxHp);
        assertEquals(650, h.hp);
        assertEquals(h.maxMp, h.mp);
    }

    @Test public void bagHoldsTwentyStacksOf99() {
        PlayerData bag = new PlayerData();
        // 150 splits into 99 + 51. The 18 items 4..21 then make twenty stacks.
        bag.addItem(0, 150); // 2 stacks
        for (int k = 4; k < 22; k++) {
            bag.addItem(k, 1);
        }
        assertFalse(bag.canAfford(bag, 1));
        bag.addItem(30, 5);
        assertEquals(0, bag.getItemCount(30));
        bag.addItem(0, 100);
        // 150 + 100 is capped at two full stacks: 2 * 99 = 198.
        assertEquals(198, bag.getItemCount(0)); // only its own second stack fills up
        bag.consume(4, 1);
        // Freeing one stack leaves room for exactly 99 of a new item.
        assertTrue(bag.canAfford(bag, 99));
        assertFalse(bag.canAfford(bag, 100));
        bag.addItem(30, 200);
        assertEquals(99, bag.getItemCount(30));
    }

    @Test public void randomStepsGoTowardALowerTarget() {
        for (int k = 0; k < 200; k++) {
            // Random result, so it is sampled many times. It is always 1..10, never 0 or past the
            // start.
            int v = GameUtil.approach(10, 0);
            assertTrue(v + "", v > 0 && v <= 10);
        }
    }

    @Test public void cameraStaysInsideTheMap() {
        MapView.setPosition(1000, -50);
        MapView.update();
        // Clamped to 384 - 240 = 144 and to 0.
        assertEquals("144,0", MapView.getX() + "," + MapView.getY()); // map 384x480, view 240x320
        MapView.setSpeedX(-500);
        MapView.setSpeedY(900);
        MapView.update();
        // Clamped to 0 and to 480 - 320 = 160. The next step moves 30 each way from there.
        assertEquals("0,160", MapView.getX() + "," + MapView.getY());
        MapView.setSpeedX(30);
        MapView.setSpeedY(-30);
        MapView.update();
        assertEquals("30,130", MapView.getX() + "," + MapView.getY());
    }
}
