import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in the test JVM through MicroEmulator's Headless entry and drives it with
 * key events. Record stores are files in a temporary MicroEmulator home of this JVM.
 */
public final class MidletHarness {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static File home;

    public final WCorporations midlet;
    public final GameView view;

    private MidletHarness(WCorporations midlet) {
        this.midlet = midlet;
        this.view = midlet.game;
    }

    /** A new MIDlet with empty record stores. */
    public static MidletHarness start() throws Exception {
        return start(false);
    }

    /** A new MIDlet; keepRecords keeps the record stores written by earlier starts. */
    public static synchronized MidletHarness start(boolean keepRecords) throws Exception {
        // This is done once per JVM. Reflection points MicroEmulator's private static home at a
        // temp directory, so record stores are written only there.
        if (home == null) {
            home = Files.createTempDirectory("microemu").toFile();
            Field f = Config.class.getDeclaredField("meHome");
            f.setAccessible(true);
            f.set(null, home);
        }
        // This clears the contents of home but keeps the directory itself, because delete() skips
        // home.
        if (!keepRecords) delete(home);
        home.mkdirs();
        // The MIDlet current before the start is kept, so the check below proves that a new one
        // came up.
        Object before = MIDletBridge.getCurrentMIDlet();
        // With "--rms file", record stores are files under home and survive into the next start.
        Headless.main(new String[] {"--rms", "file", "--device", "wcorp/device.xml",
            "--usesystemclassloader", "WCorporations"});
        Object m = MIDletBridge.getCurrentMIDlet();
        assertTrue("MIDlet did not start", m instanceof WCorporations && m != before);
        return new MidletHarness((WCorporations) m);
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        if (f != home) f.delete();
    }

    /** Polls cond every 5 ms; fails with what after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that already holds returns
            // without sleeping.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static void waitFor(String what, BooleanSupplier cond) {
        waitFor(what, 10000, cond);
    }

    /**
     * Presses and releases a raw key code, then waits until a frame has taken the key (screens 1,
     * 2 and 3 take keys; while paused it does not wait).
     */
    public void key(int code) {
        boolean wasActive = view.active;
        view.keyPressed(code);
        view.keyReleased(code);
        // A keyAction of -100 marks the key as taken by a frame. While paused no frame takes it,
        // so waiting would only time out.
        if (wasActive) waitFor("key " + code + " to be handled", () -> view.keyAction == -100);
    }

    /** Presses the key that the device maps to a game action (Canvas.UP, DOWN, FIRE...). */
    public void action(int gameAction) {
        key(view.getKeyCode(gameAction));
    }

    /** Waits for menu type to be shown, settled and fully revealed (skipping the reveal). */
    public MenuScreen menu(int type) {
        MenuScreen r = view.renderer;
        waitFor("menu " + type, () -> view.screenState == 1 && r.menuType == type && !r.pendingAction);
        // Fire finishes the reveal; only pressed while several frames of it are left, so that
        // it can never activate an item instead.
        if (r.revealIndex < r.revealLimit - 6) action(Canvas.FIRE);
        waitFor("menu " + type + " revealed", () -> r.revealIndex >= r.revealLimit);
        return r;
    }

    /** Moves the cursor of the settled menu down to item and fires it. */
    public void choose(int type, int item) {
        MenuScreen r = menu(type);
        // At most itemCount presses, so a target the cursor skips fails the assertion instead of
        // looping forever.
        for (int i = 0; i < r.itemCount && r.selected != item; i++) action(Canvas.DOWN);
        assertTrue("cursor reaches item " + item, r.selected == item);
        action(Canvas.FIRE);
    }

    /**
     * Paints the view once off screen and returns the strings and characters it drew; a frame
     * leaves the origin as it found it.
     */
    public String paintText() {
        J2SEMutableImage img = new J2SEMutableImage(176, 208);
        StringBuilder out = new StringBuilder();
        Graphics2D g = (Graphics2D) img.getImage().getGraphics();
        g.setClip(0, 0, 176, 208);
        J2SEDisplayGraphics dg = new J2SEDisplayGraphics(g, img) {
            public void drawString(String s, int x, int y, int a) {
                out.append(s).append('\n');
                super.drawString(s, x, y, a);
            }

            public void drawChar(char c, int x, int y, int a) {
                out.append(c);
                super.drawChar(c, x, y, a);
            }
        };
        view.paint(dg);
        // A frame that left the origin moved would shift everything drawn after it.
        assertTrue("paint puts the origin back", dg.getTranslateX() == 0 && dg.getTranslateY() == 0);
        return out.toString();
    }
}
