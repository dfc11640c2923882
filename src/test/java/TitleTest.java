/*
 * Walks the title dialog's screens with key presses on one game booted in t1, with the tests run
 * in name order. The dialog's state, selection and menu order are read by reflection. The states
 * seen are 0 splash, 1 sound prompt, 2 logo, 3 menu, 4 sound, 5 help, 6 about, 9 no save and 10
 * new-game confirm. Tests t2 to t6 start and end in the menu, and t9 leaves it by starting a game.
 * When saved data is present, the menu has one more entry and the splash one page fewer.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screens, booted once: t1 first, t9 last (it leaves the title); the others start and end in the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    static GameCanvas game;
    static final boolean BRANDED = Config.hasSavedData; // -Dtest runs it in pom's "branded" execution too (/sh.dat)

    static int state() {
        return (Byte) GameHarness.get(game.dialog, "state");
    }

    static int selected() {
        return (Integer) GameHarness.get(game.dialog, "selectedIndex");
    }

    static byte[] order() {
        return (byte[]) GameHarness.get(game.dialog, "menuOrder");
    }

    /** Moves down to menu entry `item` (0 new, 1 load, 2 sound, 3 about, 4 help, 5 exit) and presses 5. */
    static void open(int item, int screen) {
        assertEquals(3, state());
        // Presses 8 at most 7 times until the entry at the selected position is the wanted one.
        // menuOrder maps positions to entries, so the path does not depend on the extra entry.
        for (int i = 0; i < 7 && order()[selected()] != item; i++) GameHarness.key(56);
        GameHarness.key(53);
        assertEquals(screen, state());
    }

    @Test public void t1_splashSoundPromptLogoThenMenu() {
        game = GameHarness.boot();
        GameHarness.set(game, "frameDelay", (byte) 1);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == GameCanvas.STATE_DIALOG, 100));
        int n = 0;
        // Counts frames spent in the splash, capped at 300.
        for (; state() == 0 && n < 300; n++) GameHarness.frames(1);
        assertEquals(1, state());
        // Pages last 46 frames each; the bound of 45 per page is met with 3 pages, or 2 when saved
        // data is present.
        assertTrue("splash pages of 46 frames: " + n, n >= (BRANDED ? 2 : 3) * 45);
        GameHarness.key(-22); // left = sound on (right = off: ExitTest)
        assertTrue(GameCanvas.musicEnabled);
        assertEquals(2, state());
        // No save exists yet: slot 1 reads -1.
        assertEquals(-1, ArchiveStore.readArchiveRecord((byte) 1, 1)[0]);
        // A stale selection set before leaving the logo is replaced: with slot 1 empty the menu
        // opens on entry 0.
        GameHarness.set(game.dialog, "selectedIndex", 4);
        GameHarness.key(Canvas.KEY_POUND); // any key
        assertEquals(3, state());
        assertEquals("slot 1 empty: 新游戏", 0, selected());
    }

    @Test public void t2_menuWrapsWith2And8AndGameActions() {
        int last = BRANDED ? 6 : 5;
        assertEquals(last + 1, order().length);
        // 2 from the first entry wraps to the last, 8 wraps back, and the UP/DOWN game actions
        // move the same way.
        GameHarness.key(50);
        assertEquals(last, selected());
        GameHarness.key(56);
        assertEquals(0, selected());
        GameHarness.key(56);
        GameHarness.key(game.getKeyCode(Canvas.UP));
        GameHarness.key(game.getKeyCode(Canvas.UP));
        assertEquals(last, selected());
        GameHarness.key(game.getKeyCode(Canvas.DOWN));
        assertEquals(0, selected());
    }

    @Test public void t3_soundSettingsToggleAndBack() {
        open(2, 4);
        GameHarness.key(54);
        assertFalse(GameCanvas.musicEnabled);
        GameHarness.key(52);
        assertTrue(GameCanvas.musicEnabled);
        GameHarness.key(54);
        assertFalse(GameCanvas.musicEnabled);
        GameHarness.key(-21);
        assertEquals(3, state());
    }

    @Test public void t4_helpListPagesAndBack() {
        open(4, 5);
        Config c = game.screenManager;
        assertEquals(0, c.helpMode);
        // The help list has four entries (0 to 3): 2 from 0 wraps to 3 and 8 wraps back to 0; 8
        // then 5 opens entry 1.
        c.counter = 0;
        GameHarness.key(50);
        assertEquals(3, c.counter);
        GameHarness.key(56);
        assertEquals(0, c.counter);
        GameHarness.key(56);
        GameHarness.key(53); // 系统帮助
        assertEquals(1, c.helpMode);
        assertTrue(game.textBox.pageCount() > 1);
        GameHarness.key(56);
        assertEquals(2, game.textBox.currentPage());
        GameHarness.key(50);
        assertEquals(1, game.textBox.currentPage());
        GameHarness.key(-21);
        assertEquals(0, c.helpMode);
        assertTrue(game.textBox.isReady());
        assertEquals(5, state());
        GameHarness.key(-21);
        assertEquals(3, state());
    }

    @Test public void t5_aboutShowsVendorAndBack() {
        open(3, 6);
        assertFalse(game.textBox.isReady());
        int pages = game.textBox.pageCount();
        GameHarness.key(56);
        // Min covers an about text that fits on one page, where 8 cannot go past page 1.
        assertEquals(Math.min(2, pages), game.textBox.currentPage());
        GameHarness.key(50);
        assertEquals(1, game.textBox.currentPage());
        assertEquals(6, state());
        GameHarness.key(-21);
        assertEquals(3, state());
        assertTrue(game.textBox.isReady());
    }

    @Test public void t6_loadWithoutSaveShowsNoSave() {
        open(1, 9);
        GameHarness.key(-21);
        assertEquals(3, state());
    }

    @Test public void t9_newGameCancelThenConfirm() {
        open(0, 10);
        GameHarness.key(-21);
        assertEquals(3, state());
        // Puts a 2-byte record in slot 1 and sets loadFromSave, so the confirm must both wipe the
        // slot and clear the flag, already during the press, before the next frame.
        ArchiveStore.writeArchiveRecord(new byte[] {7, 7}, (byte) 1);
        game.screenManager.loadFromSave = true;
        open(0, 10);
        GameHarness.press(-22);
        assertEquals(-1, ArchiveStore.readArchiveRecord((byte) 1, 1)[0]);
        assertFalse(game.screenManager.loadFromSave);
        GameHarness.frames(1);
        GameHarness.release(-22);
        // After the release the game state starts, the title dialog is dropped and the unit
        // exists.
        assertTrue(GameHarness.waitFor(() -> GameCanvas.state == GameCanvas.STATE_GAME, 300));
        assertNull(game.dialog);
        assertNotNull(game.unit);
    }
}
