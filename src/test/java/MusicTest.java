import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.*;
import org.junit.Test;

/** /mid/fight.mid through MicroEmulator's MIDI player: sound prompt, 声音设置, play, pause. */
public class MusicTest {
    static GameCanvas c;

    static void key(int k) { GameHarness.key(k); }
    static Object get(String f) { return GameHarness.get(c.dialog, f); }
    /**
     * A private flag, read by reflection.
     */
    static boolean started() { return (Boolean) GameHarness.get(GameCanvas.class, "musicStarted"); }

    // 2 frames: the harness may take a game thread WAITING in a MIDI call for a parked one
    static Player playing(Player old) throws Exception {
        GameHarness.frames(2);
        Player p = GameCanvas.player;
        // Each start must build a new Player.
        assertNotSame(old, p);
        assertEquals(Player.STARTED, p.getState());
        assertTrue(started());
        // The tick length matching the resource shows that fight.mid is the sequence loaded.
        assertEquals(MidiSystem.getSequence(GameCanvas.class.getResourceAsStream("/mid/fight.mid")).getTickLength(),
                ((Sequence) GameHarness.get(p, "sequence")).getTickLength());
        assertTrue(((Sequencer) GameHarness.get(p, "sequencer")).isRunning());
        return p;
    }

    static void stopped(Player p) {
        GameHarness.frames(2);
        // Stopping closes the player; it is not just paused.
        assertEquals(Player.CLOSED, p.getState());
        assertFalse(started());
    }

    @Test public void music() throws Exception {
        c = GameHarness.boot();
        GameHarness.set(c, "frameDelay", (byte) 1);
        assertTrue(GameHarness.waitFor(() -> c.dialog != null && (Byte) get("state") == 1, 400));
        assertNull(GameCanvas.player);
        key(-22); // sound on
        Player p = playing(null);
        key(53);
        // to 声音设置 (7 entries when `mvn test -Dtest=` runs this in the branded execution)
        while (((byte[]) get("menuOrder"))[(Integer) get("selectedIndex")] != 2) key(56);
        key(53);
        assertEquals((byte) 4, get("state"));
        key(54); // off
        stopped(p);
        key(52); // on
        p = playing(p);

        int[] level = {-1}; // MicroEmulator's VolumeControl ignores levels
        Player real = p;
        ClassLoader l = Player.class.getClassLoader();
        // The proxy Player returns a recording VolumeControl and forwards every other call to the
        // real player.
        Object vc = Proxy.newProxyInstance(l, new Class[] {VolumeControl.class},
                (o, m, a) -> m.getName().equals("setLevel") ? level[0] = (Integer) a[0] : null);
        GameCanvas.player = (Player) Proxy.newProxyInstance(l, new Class[] {Player.class},
                (o, m, a) -> m.getName().equals("getControl") ? vc : m.invoke(real, a));
        GameCanvas.setVolume(2);
        // The real player is put back before any frame can use the proxy.
        GameCanvas.player = p;
        // setVolume(2) must ask for level 20.
        assertEquals(20, level[0]);

        key(-21);
        GameHarness.set(c.dialog, "selectedIndex", 0);
        key(-22); // 新游戏
        key(-22);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 3, 300));
        assertEquals(Player.CLOSED, p.getState()); // by the transition
        p = playing(p);
        GameHarness.frames(20);
        // Twenty frames later the player must be the same one: play must not restart it each
        // frame.
        assertSame("no restart", p, GameCanvas.player);
        assertEquals(Player.STARTED, p.getState());

        GameHarness.onEventThread(c::hideNotify); // pause
        stopped(p);
        GameHarness.onEventThread(c::showNotify);
        GameHarness.press(53); // any key resumes
        p = playing(p);

        // a MIDI file whose player fails to start: each frame's player is closed, and the next one tries again
        GameHarness.onEventThread(c::hideNotify);
        stopped(p);
        GameCanvas.musicFile = "broken.mid";
        GameHarness.onEventThread(c::showNotify);
        GameHarness.press(53);
        Player old = p;
        // The waits are 10 frames: while the file fails, each frame makes a new player.
        assertTrue(GameHarness.waitFor(() -> GameCanvas.player != old, 10));
        Player broken = GameCanvas.player;
        assertTrue(GameHarness.waitFor(() -> GameCanvas.player != broken, 10));
        assertEquals(Player.CLOSED, broken.getState());
        assertFalse(started());
        GameCanvas.musicFile = "fight.mid";
        playing(broken);
    }
}
