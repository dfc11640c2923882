/*
 * Boots the game with the branded resources and drives one long scenario through GameHarness. The
 * shared canvas runs through the logo splash, the about entry, an unpaid billing prompt started by
 * a script value, and the more-games entry. The steps must run in this order, since each one
 * starts from the screen the previous step left. The last step ends the MIDlet, so the scenario
 * cannot be followed by more play in the same JVM.
 */
import static org.junit.Assert.*;

import org.junit.*;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;

/** /sh.dat (stubs/, surefire execution `branded`): logo, 关于, unpaid billing, 更多游戏. */
public class BrandedTest {
    static GameCanvas c;

    static void key(int k) { GameHarness.key(k); }
    static Object get(String f) { return GameHarness.get(c.dialog, f); }
    /**
     * Config strings 5 to 7 hold decimal colour components. The pixel helper reads the emulator's
     * 240-pixel-wide offscreen image row by row and masks off the alpha byte.
     */
    static int rgb(int n) { return Integer.parseInt(GameCanvas.configStrings[n]); }
    static int pixel(int x, int y) {
        return ((EmulatorContext) GameHarness.get(DeviceFactory.getDevice().getDeviceDisplay(), "context"))
                .getDisplayComponent().getDisplayImage().getData()[y * 240 + x] & 0xFFFFFF;
    }

    @Test public void branded() throws Exception {
        // skipped without stubs/ on the classpath (`mvn test -Dtest=BrandedTest` runs default-test too)
        Assume.assumeNotNull(getClass().getResource("/SmcPlayer.java"));
        c = GameHarness.boot();
        GameHarness.set(c, "frameDelay", (byte) 1);
        assertTrue(Config.hasSavedData && Config.featureEnabled);
        assertFalse(c.smcPlayer.isReady());
        assertSame("started", c, ((CMidlet) MIDletBridge.getCurrentMIDlet()).canvas);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 2, 100));
        GameHarness.frames(1);
        assertEquals((byte) 0, get("state"));
        assertEquals(0, get("stage"));
        int[] logo = new int[1];
        c.splashImg.getRGB(logo, 0, 1, 50, 5, 1, 1); // 100x40, centred on the logo colour
        // The border pixel is the RGB built from config strings 5, 6 and 7. For example, 255, 0
        // and 0 give 0xFF0000.
        assertEquals(rgb(5) << 16 | rgb(6) << 8 | rgb(7), pixel(1, 1));
        // The logo pixel sampled at (50, 5) shows up at screen (120, 145), which puts the logo's
        // top-left corner at (70, 140).
        assertEquals(logo[0] & 0xFFFFFF, pixel(120, 145));
        assertTrue(GameHarness.waitFor(() -> c.splashImg == null, 50));
        assertEquals(1, get("stage"));
        assertTrue(GameHarness.waitFor(() -> (Byte) get("state") == 1, 50));

        key(-21);
        key(53);
        // The branded build inserts entry 6 after entry 1, giving seven menu entries.
        assertArrayEquals(new byte[] {0, 1, 6, 2, 3, 4, 5}, (byte[]) get("menuOrder"));
        for (int i = 0; i < 4; i++) key(56);
        key(53); // 关于
        assertEquals((byte) 6, get("state"));
        assertSame(c.infoText, get("vendorText"));
        String s = GameHarness.get(c.textBox, "lines").toString();
        assertTrue(s, s.contains(GameCanvas.configStrings[2]) && s.contains(GameCanvas.configStrings[3]));
        key(-21);

        GameHarness.set(c.dialog, "selectedIndex", 0);
        key(-22);
        key(-22);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 3, 300));
        assertEquals(1, c.loader.queryState(52));
        // Run on the event thread because setting the value may repaint. Called from the test
        // thread, serviceRepaints would wait on the parked event thread.
        GameHarness.onEventThread(() -> c.screenManager.setValue(0, 1)); // script cmd 53
        GameHarness.frames(3);
        assertEquals(4, GameCanvas.state);
        assertEquals(3, c.smcPlayer.mode);
        key(-22);
        assertEquals(5, c.smcPlayer.mode);
        // Backing out of the billing prompt leaves the item unpaid. It then returns to play with
        // the menu closed and query 54 set.
        assertFalse(c.smcPlayer.paid);
        key(-22);
        assertEquals(0, c.smcPlayer.mode);
        assertEquals(0, c.screenManager.menuState);
        assertEquals(3, GameCanvas.state);
        assertEquals(1, c.loader.queryState(54));

        GameHarness.onEventThread(() -> GameCanvas.setState((byte) 2));
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == 2 && c.dialog != null, 300));
        GameHarness.frames(1); // menuOrder is built by the first draw
        key(56);
        key(56);
        key(53); // 更多游戏
        assertEquals((byte) 7, get("state"));
        String[] url = new String[1];
        Message.addListener((level, t, text, e) -> url[0] = text.contains("URL") ? text : url[0]);
        CMidlet m = (CMidlet) MIDletBridge.getCurrentMIDlet();
        Thread thread = (Thread) GameHarness.get(c, "thread");
        // Pressed without letting frames pass, since this press ends the MIDlet and no further
        // paint would come.
        GameHarness.press(-22);
        assertNull(m.canvas);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
        // After the MIDlet is destroyed, the game thread stays waiting in serviceRepaints. The
        // interrupt lets its loop end so that join returns within 5 seconds.
        thread.interrupt(); // see ExitTest
        thread.join(5000);
        assertFalse(thread.isAlive());
        // Polls for up to 2 seconds (200 × 10 ms) for the emulator's URL message.
        for (int i = 0; i < 200 && url[0] == null; i++) Thread.sleep(10);
        assertTrue(url[0], url[0].endsWith(": " + GameCanvas.configStrings[1]));
    }
}
