import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts GameMidlet in MicroEmulator in this JVM, behind its purchase form, and
 * drives it as a player does: Trial, keys, and frames. The canvas's own loop keeps running too,
 * so tests wait for what they expect instead of counting frames exactly.
 */
public class GameDriver {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    public static GameMidlet start() {
        // The system class loader puts the game's classes in the test's loader, so tests read and
        // set the same static fields the game uses.
        Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // The form becomes current after startApp returns, so wait for it.
        waitFor(() -> current(midlet) != null);
        return midlet;
    }

    /** Starts the game through the form's Trial command, as a player does. */
    public static RaceGame trial(GameMidlet midlet) {
        midlet.commandAction(midlet.trialCommand, midlet.form);
        waitFor(() -> midlet.gameCanvas != null && current(midlet) == midlet.gameCanvas);
        return midlet.gameCanvas;
    }

    /** Exits and starts a new GameMidlet in this JVM, where the record stores live on. */
    public static GameMidlet restart(GameMidlet old) {
        // Static fields survive into the new MIDlet; tests that need fresh state reset them.
        old.destroyApp(true);
        GameMidlet midlet = new GameMidlet();
        midlet.startApp();
        return midlet;
    }

    public static Displayable current(GameMidlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The commands a screen shows (MicroEmulator keeps this list package-private). */
    public static java.util.List<?> commands(Displayable screen) {
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            // A copy, so the list the caller holds does not change with the screen's commands.
            return new java.util.ArrayList<Object>((java.util.Vector<?>) m.invoke(screen));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void press(RaceGame game, int key) {
        // Pressed and released at once, so no key stays held; hold a key with keyPressed alone.
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Paints frames (each runs the scene's update, then draws it) until the condition holds. */
    public static void framesUntil(RaceGame game, BooleanSupplier condition, int maxFrames) {
        // Frames are drawn on an offscreen image of the canvas's size.
        Graphics g = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
        for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
            game.paint(g);
        }
        // Checked once more so a condition met by the last frame passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in " + maxFrames + " frames");
        }
    }

    public static void frames(RaceGame game, int count) {
        int[] n = {0};
        // The condition counts its own calls and is false for the first count of them, so exactly
        // count frames are painted; count 3 paints on calls 0, 1 and 2 and stops on call 3.
        framesUntil(game, () -> n[0]++ >= count, count + 1);
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for at most 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A private static field of the game, read by reflection. */
    static Object get(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // Reads with a null receiver, so only static fields work.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
