import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出 from the title, before any game was played; its own JVM since the MIDlet ends. */
public class ExitTest {
    static int state(GameCanvas game) {
        return (Byte) GameHarness.get(game.dialog, "state");
    }

    @Test public void exitConfirmCancelThenQuit() throws Exception {
        GameCanvas game = GameHarness.boot();
        GameHarness.set(game, "frameDelay", (byte) 1);
        assertTrue(GameHarness.waitFor(() -> game.dialog != null && state(game) == 1, 400));
        // Set true first so the toggle is seen to turn it off.
        GameCanvas.musicEnabled = true;
        GameHarness.key(-21); // right = sound off
        assertFalse(GameCanvas.musicEnabled);
        GameHarness.key(53);
        // Up from the first entry wraps to the last.
        GameHarness.key(50); // wraps to 退出
        GameHarness.key(53);
        assertEquals(12, state(game));
        // Cancel goes back to the menu; confirming again reopens the dialog.
        GameHarness.key(-21);
        assertEquals(3, state(game));
        GameHarness.key(53);
        assertEquals(12, state(game));

        Object midlet = MIDletBridge.getCurrentMIDlet();
        Thread thread = (Thread) GameHarness.get(game, "thread");
        Throwable[] thrown = new Throwable[1];
        // Anything the game thread throws while ending is caught here and checked at the end.
        thread.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        assertNull(game.unit); // no game was played
        GameHarness.press(-22); // fails if exitGame() throws on the event thread
        // running is static, so it is read from the class.
        assertFalse((Boolean) GameHarness.get(GameCanvas.class, "running"));
        assertNull(((CMidlet) midlet).canvas);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet()); // MicroEmulator's launcher took over, no System.exit
        // notifyDestroyed() cancels the Display's event dispatcher with the game thread's paint still queued, so
        // serviceRepaints() never returns (no VM exit here as on a phone): wake it, then the loop must end cleanly
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
        // The loop ended without throwing.
        assertNull(thrown[0]);
    }
}
