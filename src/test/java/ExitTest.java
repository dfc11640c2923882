import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出 from the title, before any game was played; its own JVM since the MIDlet ends. */
public class ExitTest {
    @Test public void exitConfirmCancelThenQuit() throws Exception {
        GameCanvas game = GameHarness.boot();
        GameHarness.set(game, "frameDelay", (byte) 1);
        assertTrue(GameHarness.waitFor(() -> game.dialog != null
                && (Byte) GameHarness.get(game.dialog, "state") == 1, 400));
        GameCanvas.musicEnabled = true;
        GameHarness.key(-21); // right = sound off
        assertFalse(GameCanvas.musicEnabled);
        GameHarness.key(53);
        GameHarness.key(50); // wraps to 退出
        GameHarness.key(53);
        assertEquals(12, GameHarness.get(game.dialog, "state"));
        GameHarness.key(-21);
        assertEquals(3, GameHarness.get(game.dialog, "state"));
        GameHarness.key(53);
        assertEquals(12, GameHarness.get(game.dialog, "state"));

        Object midlet = MIDletBridge.getCurrentMIDlet();
        Thread thread = (Thread) GameHarness.get(game, "thread");
        assertNull(game.unit);
        GameHarness.press(-22); // throws if exitGame() throws on the event thread
        assertFalse((Boolean) GameHarness.get(GameCanvas.class, "running"));
        assertNull(((CMidlet) midlet).canvas);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet()); // MicroEmulator's launcher took over
        try {
            GameHarness.frames(1); // unparks the event thread so the game loop can see running == false
        } catch (AssertionError e) {
            assertEquals("the game has exited", e.getMessage());
        }
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
