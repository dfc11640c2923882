/*
 * Checks the mission bookkeeping in Achievements against the mission table. Its counts, states and
 * message are static and shared by all tests. Each test takes missions with update or load, feeds
 * progress through recordKill and record, and reads the results back through getCount, typeOf,
 * getStatus and getMessage.
 */
import static org.junit.Assert.*;

import engine.script.data.Achievements;
import engine.script.data.PlayerData;
import org.junit.Before;
import org.junit.Test;

/** Runs against /mission.dat: 1 place (scene 3, 5,5), 6 kill row 0 x5, 13 pick item 0 x3, 19 other, 103 NPC gate. */
public class AchievementsTest {
    @Before public void clean() {
        // Only ids the table knows are reset, since getCount answers -1 for any other id (checked
        // at the end). Release then drops the pending message left by a previous test.
        for (int id = 0; id < 300; id++) {
            if (Achievements.getCount(id) != -1) Achievements.setState(id, (byte) 0);
        }
        Achievements.release();
    }

    @Test public void killsAndPickupsProgressOnlyRunningMissions() {
        Achievements.recordKill(0);
        assertEquals(0, Achievements.getCount(6)); // not taken yet
        Achievements.update(6);
        Achievements.update(13);
        // Neither a kill of row 1 nor a pickup of item 1 matches missions 6 or 13, so neither
        // counts.
        Achievements.recordKill(1);
        Achievements.record(1);
        for (int i = 0; i < 4; i++) Achievements.recordKill(0);
        assertEquals(3, Achievements.typeOf(6));
        assertEquals(0, Achievements.getCount(13));
        Achievements.recordKill(0);
        Achievements.recordKill(0);
        // Six kills after taking mission 6 still give a count of 5, its target, and the mission
        // reports type 4 once that count is reached.
        assertEquals(5, Achievements.getCount(6));
        assertEquals(4, Achievements.typeOf(6));
        for (int i = 0; i < 3; i++) Achievements.record(0);
        assertEquals(4, Achievements.typeOf(13));
        Achievements.update(19);
        assertEquals(3, Achievements.typeOf(19)); // "other" is done only when closed
    }

    @Test public void handInPaysOnceAndCountsClosed() {
        PlayerData bag = new PlayerData();
        Achievements.update(6);
        // Load marks mission 6 with status 1. Apply only pays out once the kills are complete.
        Achievements.load("/mission.dat", 6);
        assertEquals(1, Achievements.getStatus(Achievements.getIndex(6)));
        Achievements.apply(bag); // 5 kills still to go: nothing paid, still running
        assertEquals(0, bag.getMoney());
        assertEquals(3, Achievements.typeOf(6));
        for (int i = 0; i < 5; i++) Achievements.recordKill(0);
        Achievements.apply(bag);
        // The second apply pays nothing more: money stays 200 and item 0 stays at 2, because the
        // mission is now closed with status 2.
        Achievements.apply(bag);
        assertEquals(200, bag.getMoney());
        assertEquals(2, bag.getItemCount(0));
        assertEquals(2, Achievements.getStatus(Achievements.getIndex(6)));
        assertEquals(4, Achievements.typeOf(6));
        Achievements.setState(19, (byte) 2);
        // With no argument, getCount counts closed missions: mission 6 from the hand-in and
        // mission 19 from the setState call give 2.
        assertEquals(2, Achievements.getCount());
    }

    @Test public void triggersGatesAndUnknownIds() {
        // The place trigger fires only on an exact match of all four values. Changing the tile,
        // the scene or the second value each gives -1, and so does closing mission 1.
        assertTrue(Achievements.findIndex(3, 0, 5, 5) != -1);
        assertEquals("mission1", Achievements.getMessage(0));
        assertEquals(-1, Achievements.findIndex(3, 0, 5, 6));
        assertEquals(-1, Achievements.findIndex(2, 0, 5, 5));
        assertEquals(-1, Achievements.findIndex(3, 1, 5, 5));
        Achievements.setState(1, (byte) 2);
        assertEquals(-1, Achievements.findIndex(3, 0, 5, 5));
        // NPC 103 is gated: a failed gate shows the gate mission's script, the NPC row has none
        assertEquals(0, Achievements.getCount(103));
        // The gate's message appears only after typeOf has looked at mission 6, not after
        // getCount(103).
        assertNull(Achievements.getMessage(0));
        assertTrue(Achievements.typeOf(6) != 4);
        assertEquals("mission6", Achievements.getMessage(0));
        Achievements.release();
        assertNull(Achievements.getMessage(0));
        assertEquals(-1, Achievements.getCount(999));
        assertEquals(-1, Achievements.typeOf(999));
    }
}
