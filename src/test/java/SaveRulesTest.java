/*
 * Checks game rules by calling them directly on a game booted once at class setup. The three tests
 * cover record sizes and a save/load round trip through the "abc" record store, the rule for
 * spending stat points, and the weapon upgrade's cost, chance and level cap. The Hero and Config
 * are shared by every test and each test changes them, so each test first resets the fields its
 * checks rely on. The round trip writes distinctive values, overwrites them and then reloads them,
 * so a pass shows that each checked field really comes back from the records.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import engine.script.data.Achievements;
import org.junit.*;

/** Rules behind the screens: archive records 1-3 of "abc", stat points, the weapon upgrade's cost, chance and cap. */
public class SaveRulesTest {
    /**
     * Shared hero and config from the single boot; every test mutates them, so nothing here can be
     * assumed to keep its boot value.
     */
    static Hero h;
    static Config m;

    @BeforeClass public static void boot() {
        GameCanvas c = GameHarness.boot(); // the title; the test calls the rules directly, the game is frozen
        h = c.world;
        m = c.screenManager;
        h.mainState = 2;
    }

    @Test public void recordsHaveTheirSizeAndRoundTrip() throws Exception {
        // The main record's size grows with the task array: 126 fixed bytes, one byte per task,
        // then the 36 flag, 4 unlock and 4 skill-key bytes that the tail checks below index into.
        assertEquals(126 + h.tasks.length + 36 + 4 + 4, h.getMainSize());
        assertEquals(41, h.getExtraSize());
        h.level = 7; h.hp = 345; h.statPoints = 11; h.strength = 5; h.ticks = 99999; h.tasks[0] = 3;
        h.hpThreshold = 30; m.eventFlags[35] = 1; m.unlockFlags[3] = 1; m.skillSlots[3] = 4; m.rank = 77;
        m.attack = 1234; m.fame = -5; m.unlocked = 9;
        m.playerData.setMoney(4321); m.playerData.setItemCount(54, 7); m.playerData.setQuickSlot(1, 2);
        h.saveMain(); h.saveExtra(); m.saveBag();
        RecordStore rs = RecordStore.openRecordStore("abc", false);
        byte[] main = rs.getRecord(1);
        int[] sizes = {rs.getRecordSize(1), rs.getRecordSize(2), rs.getRecordSize(3)};
        rs.closeRecordStore();
        // Record 3's size follows the length of the achievement progress array; the fixed 118
        // holds only while the log is empty.
        assertArrayEquals(new int[] {h.getMainSize(), 41, 118 + Achievements.getProgress().length}, sizes); // the log is empty
        // the last bytes written are tasks, the 36 flags, 4 unlocks, 4 skill keys: the record ends with them
        assertEquals(4, main[main.length - 1]);
        // Counting back from the end, the 4 skill bytes end at length-1 (skillSlots[3]=4), the
        // unlocks at length-5 (unlockFlags[3]=1) and the 36 flags at length-9 (eventFlags[35]=1),
        // so tasks[0] sits 44 + tasks.length bytes from the end.
        assertEquals(1, main[main.length - 5]);
        assertEquals(1, main[main.length - 9]);
        assertEquals(3, main[main.length - 44 - h.tasks.length]);
        // Overwrites every saved field with a different value, so the loads below must restore
        // them from the records for the final check to pass.
        h.level = 1; h.hp = 1; h.statPoints = 0; h.strength = 0; h.ticks = 0; h.tasks[0] = 0; h.hpThreshold = 50;
        m.eventFlags[35] = 0; m.unlockFlags[3] = 0; m.skillSlots[3] = 0; m.rank = 0; m.attack = 0; m.fame = 0;
        m.unlocked = 0; m.playerData.clear();
        assertTrue(h.loadMain());
        assertTrue(h.loadExtra());
        m.loadBag();
        // Quick slot 0 was never set, so after clear() and the reload it is expected to read -1,
        // while slot 1 holds the saved 2.
        assertArrayEquals(new int[] {7, 345, 11, 5, 99999, 3, 30, 1, 1, 4, 77, 1234, -5, 9, 4321, 7, 2, -1},
                new int[] {h.level, h.hp, h.statPoints, h.strength, h.ticks, h.tasks[0], h.hpThreshold,
                        m.eventFlags[35], m.unlockFlags[3], m.skillSlots[3], m.rank, m.attack, m.fame, m.unlocked,
                        m.playerData.getMoney(), m.playerData.getItemCount(54), m.playerData.itemType(1),
                        m.playerData.itemType(0)});
    }

    @Test public void oneStatPointPerStep() {
        // Clears the flags that the other tests leave set, so the derived stats below are the same
        // whichever test ran first.
        Arrays.fill(m.eventFlags, (byte) 0);
        h.strength = h.wisdom = h.vitality = h.speedStat = h.dexterity = h.luckStat = 0;
        h.statPoints = 6;
        for (int s = 0; s < 6; s++) m.spendPoint(s);
        assertEquals(0, h.statPoints);
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1}, new int[] {h.strength, h.wisdom, h.vitality, h.speedStat,
                h.dexterity, h.luckStat});
        // Derived stats after one point in each of the six stats; a change to any stat formula
        // shows up here first.
        assertArrayEquals(new int[] {530, 120, 103, 22, 114, 52}, new int[] {h.maxHp, h.maxMp, h.baseAttack,
                h.baseDefense, h.agility, h.luck});
        // With no points left, spending is refused: the stat, the derived max HP and the zero
        // balance all stay as they were.
        m.spendPoint(0);
        assertEquals(1, h.strength);
        assertEquals(530, h.maxHp);
        assertEquals(0, h.statPoints);
    }

    @Test public void upgradeCostChanceAndCap() {
        Arrays.fill(m.eventFlags, (byte) 0);
        h.tasks[0] = 0;
        // At weapon level 0 the upgrade costs 200; at level 9 it costs 2000 (checked below).
        assertEquals(200, m.upgradeCost());
        int[] chances = new int[6];
        // Each chance is read before flag i*3 is set, so chances[i] is the chance with i of flags
        // 0,3,6,9,12 set. Four flags already reach 80, and a fifth flag, or all flags, keeps it at
        // 80.
        for (int i = 0; i < 6; i++) {
            chances[i] = m.upgradeChance();
            m.eventFlags[i * 3] = 1;
        }
        assertArrayEquals(new int[] {20, 50, 60, 70, 80, 80}, chances);
        Arrays.fill(m.eventFlags, (byte) 1);
        assertEquals(80, m.upgradeChance());
        m.playerData.clear();
        m.playerData.setMoney(99999);
        // Items 40 to 42 are stocked with 5 each; only item 42 is checked afterwards, dropping by
        // one on the successful upgrade.
        for (int i = 40; i < 43; i++) m.playerData.setItemCount(i, 5);
        h.tasks[0] = 9;
        assertEquals(2000, m.upgradeCost());
        // Searches for a seed whose first nextInt() gives Math.abs(n % 100) below 80, the success
        // side of the 80% roll, so the upgrade's outcome repeats from run to run.
        long win = 0;
        while (Math.abs(new Random(win).nextInt() % 100) >= 80) win++;
        GameCanvas.random = new Random(win);
        assertTrue(m.upgradeWeapon());
        assertEquals(10, h.tasks[0]);
        // Reaching level 10 raises attack 340 above base; 99999 - 2000 leaves 97999 money.
        assertEquals(h.baseAttack + 340, h.attack);
        assertEquals(97999, m.playerData.getMoney());
        assertFalse(m.upgradeWeapon()); // level 10 is the cap: nothing spent
        assertEquals(10, h.tasks[0]);
        assertEquals(97999, m.playerData.getMoney());
        // The refused upgrade at the cap consumes no item either: 42 stays at 4.
        assertEquals(4, m.playerData.getItemCount(42));
    }
}
