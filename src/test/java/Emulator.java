import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless, through GameLauncher, and reads and drives the game's
 * static state. The game's classes live in the MIDlet's class loader, so they are reached by
 * reflection; keys and taps go through MicroEmulator's display, as the device sends them.
 */
public class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    static Class game;

    static void start() throws Exception {
        if (game != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "GameLauncher", "--propertiesjad", "GloftWOBL.jad"});
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** Starts the game and answers the sound prompt, then waits for the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitFor("screenMode", 2, 20000);
        keyUntil(FIRE, "screenMode", 101, 10000);
        waitFor("screenMode", 29, 20000);
        keyUntil(FIRE, "screenMode", 60, 10000);
        waitFor("subState", 1, 5000);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    /** Calls the static GameCanvas method of that name and argument count, by a method handle: a
     *  repeated Method.invoke has the JDK define an accessor in the MIDlet's class loader, which
     *  refuses it. */
    static Object call(String name, Object... args) throws Exception {
        Method[] ms = game.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                try {
                    return MethodHandles.lookup().unreflect(ms[i]).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
        // the press may have ended the program (the exit's yes), which takes the display away
        if (display() != null) {
            display().keyReleased(code);
        }
        Thread.sleep(150);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** Drags from (x1,y1) to (x2,y2) in steps of about 10 px, then releases there. */
    static void drag(int x1, int y1, int x2, int y2) throws Exception {
        int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 10 + 1;
        display().pointerPressed(x1, y1);
        for (int i = 1; i <= n; i++) {
            Thread.sleep(150);
            display().pointerDragged(x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n);
        }
        Thread.sleep(150);
        display().pointerReleased(x2, y2);
        Thread.sleep(150);
    }

    /** Presses the key every half second until the int field holds the value. */
    static void keyUntil(int code, String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + getInt(name) + ", expected " + value);
            }
            key(code);
            Thread.sleep(200);
        }
    }

    /** Waits until the int field holds the value; fails with the last value seen. */
    static void waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + getInt(name) + ", expected " + value);
            }
            Thread.sleep(50);
        }
    }
}
