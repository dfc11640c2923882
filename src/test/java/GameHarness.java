import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Runs CMidlet in MicroEmulator's headless mode, in this JVM, in lock-step with the test.
 * Headless MicroEmulator does call paint(): GameCanvas.run() queues a repaint and waits in serviceRepaints()
 * while MicroEmulator's "event-thread" paints into an offscreen image. After each paint the harness parks the
 * event thread, so between harness calls the game is frozen (the game thread waits in serviceRepaints) and the
 * test may read and set fields freely. frames(n) lets n paints (n turns of the game loop) happen. Key events run
 * on the event thread, as they do on a device; so must any game call that may repaint (use onEventThread): called
 * from the test thread, serviceRepaints() would wait for the parked event thread. Frames take the game's 55 ms;
 * set(canvas, "frameDelay", (byte) 1) makes them faster.
 */
final class GameHarness {
    private static final Object LOCK = new Object();
    /**
     * Deadline for any single wait in the harness.
     */
    private static final long TIMEOUT_MS = 20000;
    private static GameCanvas canvas;
    private static Object midlet;
    private static Display display;
    /**
     * painted counts paints since the listener was added; allowed is how many the test has
     * granted. The event thread parks once painted reaches allowed.
     */
    private static int painted, allowed;
    private static boolean parked;
    private static Runnable task;
    private static Throwable failure, paintFailure;

    private GameHarness() {
    }

    /** Boots CMidlet once per JVM and returns its canvas, frozen after its first frame. */
    static synchronized GameCanvas boot() {
        if (canvas != null) {
            return canvas;
        }
        Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml", "CMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!(midlet instanceof CMidlet) || ((CMidlet) midlet).canvas == null) {
            throw new AssertionError("CMidlet did not start (MicroEmulator runs " + midlet + ")");
        }
        // Only the 240-wide test device reports this width; the pixel reads in the tests assume
        // it.
        if (DeviceFactory.getDevice().getDeviceDisplay().getFullWidth() != 240) {
            throw new AssertionError("device/device.xml was not loaded");
        }
        GameCanvas c = ((CMidlet) midlet).canvas;
        // MicroEmulator catches what paint() throws and prints it: remember it so that frames() fails
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                // Only throwables printed on the event thread are kept, and only the first until
                // frames() reports it.
                if (x instanceof Throwable && "event-thread".equals(Thread.currentThread().getName())) {
                    synchronized (LOCK) {
                        paintFailure = paintFailure == null ? (Throwable) x : paintFailure;
                    }
                }
                super.println(x);
            }
        });
        display = Display.getDisplay((CMidlet) midlet);
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        DisplayComponent screen = context.getDisplayComponent();
        synchronized (LOCK) {
            // Grants the first frame before the listener counts any paint, under the lock so no
            // paint slips in between.
            allowed = painted + 1;
            screen.addDisplayRepaintListener(new DisplayRepaintListener() {
                public void repaintInvoked(MutableImage image) {
                    afterPaint();
                }
            });
        }
        canvas = c;
        waitForFrames();
        return canvas;
    }

    /** Presses a key, lets one frame pass, releases it. */
    static void key(int keyCode) {
        press(keyCode);
        // One frame between press and release lets a game that polls its keys see the key held
        // down.
        frames(1);
        release(keyCode);
    }

    static void press(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
    }

    static void release(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                canvas.keyReleased(keyCode);
            }
        });
    }

    /** Lets n frames (paints) happen; returns with the game frozen again. */
    static void frames(int n) {
        synchronized (LOCK) {
            // Granted relative to what is already painted: after 10 paints, frames(2) allows 12.
            allowed = painted + n;
            LOCK.notifyAll();
        }
        waitForFrames();
    }

    /** Runs frames until cond holds (checked before each frame); false if it still fails after maxFrames. */
    static boolean waitFor(BooleanSupplier cond, int maxFrames) {
        // The condition is checked before each frame, so maxFrames 0 checks once and runs none.
        for (int i = 0; ; i++) {
            if (cond.getAsBoolean()) {
                return true;
            }
            if (i >= maxFrames) {
                return false;
            }
            frames(1);
        }
    }

    /** Reads a field of any visibility; target may be a Class for a static field. */
    static Object get(Object target, String field) {
        try {
            // A Class target means a static field, read with a null instance.
            return field(target, field).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String field, Object value) {
        try {
            field(target, field).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        // getDeclaredField sees only a class's own fields, so the superclasses are searched too.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null;
                c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + target);
    }

    // event thread, after every paint: park it in a serially called gate once the granted frames are done
    private static void afterPaint() {
        synchronized (LOCK) {
            painted++;
            LOCK.notifyAll();
            // The parked test avoids queuing a second gate; callSerially makes the gate run after
            // the current paint returns instead of inside the listener.
            if (!parked && painted >= allowed) {
                display.callSerially(new Runnable() {
                    public void run() {
                        gate();
                    }
                });
            }
        }
    }

    private static void gate() {
        synchronized (LOCK) {
            parked = true;
            LOCK.notifyAll();
            // Stays parked until frames() raises allowed, running test tasks meanwhile.
            while (painted >= allowed) {
                if (task != null) {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        failure = t;
                    }
                    task = null;
                    LOCK.notifyAll();
                } else {
                    await();
                }
            }
            parked = false;
        }
    }

    /** Runs r on the event thread between frames, as MicroEmulator runs key events. */
    static void onEventThread(Runnable r) {
        synchronized (LOCK) {
            // Clears the failure left by an earlier task.
            failure = null;
            task = r;
            LOCK.notifyAll();
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (task != null) {
                // Reads as (!parked && exited()) || timed out: gives up when the MIDlet is gone
                // and the event thread will never reach the gate.
                if (!parked && exited() || System.currentTimeMillis() > end) {
                    task = null;
                    throw new AssertionError("event thread not parked: the game has exited or stalled");
                }
                await();
            }
            if (failure != null) {
                throw new AssertionError("event-thread task threw " + failure, failure);
            }
        }
    }

    // until the granted frames are painted, the event thread is parked and the game thread waits for its next paint
    private static void waitForFrames() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        Thread game = (Thread) get(canvas, "thread");
        synchronized (LOCK) {
            // Returns only when all granted paints are done and the event thread is parked.
            while (painted < allowed || !parked) {
                if (exited()) {
                    // Exiting after every granted paint is not an error.
                    if (painted < allowed) {
                        throw new AssertionError("the game has exited");
                    }
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("game stalled: " + painted + " of " + allowed + " frames painted");
                }
                await();
            }
        }
        // Waits until the game thread blocks (in serviceRepaints) so its fields are stable;
        // bounded by the same deadline.
        while (game.getState() != Thread.State.WAITING && game.isAlive() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        synchronized (LOCK) {
            Throwable t = paintFailure;
            // Each paint failure is reported once.
            paintFailure = null;
            if (t != null) {
                throw new AssertionError("paint threw " + t, t);
            }
        }
    }

    // after exitGame() MicroEmulator runs its launcher; the game thread may hang in serviceRepaints()
    private static boolean exited() {
        // A different current MIDlet means the launcher has replaced the game.
        return MIDletBridge.getCurrentMIDlet() != midlet || !((Thread) get(canvas, "thread")).isAlive();
    }

    private static void await() {
        try {
            // Short waits make the deadline and exit checks run even when nothing notifies.
            LOCK.wait(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
