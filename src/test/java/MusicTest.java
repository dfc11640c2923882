import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.*;
import org.junit.Test;

/** The music: /mid/fight.mid through MicroEmulator's MIDI player, switched by the sound prompt, 声音设置 and pausing. */
public class MusicTest {
    static GameCanvas c;

    static void key(int k) { GameHarness.key(k); }
    static int title() { return (Byte) GameHarness.get(c.dialog, "state"); }
    static boolean started() { return (Boolean) GameHarness.get(GameCanvas.class, "musicStarted"); }

    // a new player, started, playing fight.mid on a running sequencer; 2 frames: the MIDI calls may wait (the harness
    // takes a WAITING game thread for one parked in serviceRepaints), the second paint comes after they are done
    static Player playing(Player old) throws Exception {
        GameHarness.frames(2);
        Player p = GameCanvas.player;
        assertNotSame(old, p);
        assertEquals(Player.STARTED, p.getState());
        assertTrue(started());
        assertEquals("audio/midi", p.getContentType());
        Sequence s = (Sequence) GameHarness.get(p, "sequence"); // null when the synthesizer did not open
        assertEquals(MidiSystem.getSequence(GameCanvas.class.getResourceAsStream("/mid/fight.mid")).getTickLength(),
                s.getTickLength());
        assertTrue(((Sequencer) GameHarness.get(p, "sequencer")).isRunning());
        return p;
    }

    static void stopped(Player p) {
        GameHarness.frames(2);
        assertEquals(Player.CLOSED, p.getState());
        assertFalse(started());
        assertFalse(((Sequencer) GameHarness.get(p, "sequencer")).isOpen());
    }

    @Test public void music() throws Exception {
        c = GameHarness.boot();
        GameHarness.set(c, "frameDelay", (byte) 1);
        assertTrue(GameHarness.waitFor(() -> c.dialog != null && title() == 1, 400));
        assertNull(GameCanvas.player);
        key(-22); // sound on
        Player p = playing(null);
        key(53); // logo → menu
        key(56);
        key(56);
        key(53);
        assertEquals(4, title());
        key(54); // off
        stopped(p);
        key(52); // on
        p = playing(p);
        GameHarness.frames(5);
        assertSame("no restart each frame", p, GameCanvas.player);

        // setVolume: the level reaches the player's VolumeControl (MicroEmulator's own ignores it)
        int[] level = {-1};
        ClassLoader l = getClass().getClassLoader();
        Object vc = Proxy.newProxyInstance(l, new Class[] {VolumeControl.class}, (o, m, a) -> {
            if (m.getName().equals("setLevel")) level[0] = (Integer) a[0];
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? (Object) false : null;
        });
        Player real = p;
        GameCanvas.player = (Player) Proxy.newProxyInstance(l, new Class[] {Player.class},
                (o, m, a) -> m.getName().equals("getControl") ? vc : m.invoke(real, a));
        GameCanvas.setVolume(2);
        GameCanvas.player = p;
        assertEquals(20, level[0]);
        assertEquals(2, GameCanvas.volume);

        key(-21);
        key(50);
        key(50);
        key(-22); // 新游戏
        key(-22);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 3, 300));
        assertEquals("the transition stopped the menu's", Player.CLOSED, p.getState());
        p = playing(p);
        GameHarness.frames(20);
        assertSame(p, GameCanvas.player);
        assertEquals(Player.STARTED, p.getState());

        GameHarness.onEventThread(c::hideNotify); // pause
        assertEquals(0, GameCanvas.state);
        stopped(p);
        GameHarness.onEventThread(c::showNotify);
        GameHarness.press(53); // any key resumes
        assertEquals(3, GameCanvas.state);
        playing(p);
    }
}
