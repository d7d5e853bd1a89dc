import java.lang.reflect.Field;

/**
 * Plays a height level (gameMode 0 or 4) by the game's own keys, as a player would: each falling
 * unit is steered with LEFT/RIGHT and dropped with DOWN held; a sequence waiting for the player is
 * closed with FIRE. Reads the units through Actor's fields.
 */
public class Stacker {

    static Class actor() throws Exception {
        return Emulator.game.getClassLoader().loadClass("Actor");
    }

    /** An Actor static (obj null) or instance field. */
    static Object af(Object obj, String name) throws Exception {
        return Emulator.field(actor(), name).get(obj);
    }

    static int x(Object unit) throws Exception {
        return ((int[]) af(unit, "pos"))[0];
    }

    /** Opens the challenge list of sub-menu row listRow (its progress open) and starts its row 0. */
    static void startFromList(int listRow, int firstByte) throws Exception {
        byte[] save = (byte[]) Emulator.get("saveData");
        save[firstByte] = 1;
        Emulator.keyUntil(Emulator.DOWN, "bonusCount", 2, 10000);
        Emulator.keyUntil(Emulator.FIRE, "subState", 16, 10000);
        Emulator.keyUntil(Emulator.DOWN, "bonusCount", listRow, 10000);
        int list = Emulator.getInt("subState");
        while (Emulator.getInt("subState") == list) {
            Emulator.key(Emulator.FIRE);
        }
        startAgain();
    }

    /** From a level list: FIRE on row 0 until the level loads, then FIRE past the tip into play. */
    static void startAgain() throws Exception {
        Emulator.keyUntil(Emulator.FIRE, "mode2", 4, 15000);
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.getInt("mode2") == 4) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("loading stayed at step " + Emulator.getInt("countA"));
            }
            if (Emulator.getInt("countA") > Emulator.getInt("introFrames")) {
                Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(100);
        }
    }

    static int held;

    static void hold(int code) throws Exception {
        if (held != code) {
            if (held != 0) {
                Emulator.display().keyReleased(held);
            }
            if (code != 0) {
                Emulator.display().keyPressed(code);
            }
            held = code;
        }
    }

    /**
     * Plays until the mode's check decides: build steers each unit over the top of the stack, else
     * away from the middle so it falls past the base. Returns battleMode.
     */
    static int play(boolean build, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int lastX = Integer.MIN_VALUE;
        long moved = System.currentTimeMillis();
        while (Emulator.getInt("battleMode") == 0) {
            if (System.currentTimeMillis() > end) {
                hold(0);
                throw new AssertionError("no outcome; height " + af(null, "travelled"));
            }
            Thread.sleep(30);
            Object unit = Emulator.get("player");
            if (Emulator.get("cache") != null) {
                hold(0);
                if (Emulator.getInt("animState") == 2) {
                    Emulator.key(Emulator.FIRE);
                }
            } else if (unit == null || ((Integer) af(unit, "state")) != 0) {
                hold(0);
            } else {
                int px = x(unit);
                Object top = af(null, "current");
                int tx = top == null ? 120 << 12 : x(top);
                if (!build) {
                    tx = px < 120 << 12 ? 0 : 240 << 12;
                }
                // A unit held back by a wall or its lane's limit is dropped where it is.
                if (px != lastX) {
                    lastX = px;
                    moved = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - moved > 400 || Math.abs(px - tx) <= 2 << 12) {
                    hold(Emulator.DOWN);
                } else {
                    hold(px < tx ? Emulator.RIGHT : Emulator.LEFT);
                }
            }
        }
        hold(0);
        return Emulator.getInt("battleMode");
    }

    /** Waits for the screen mode, closing with FIRE any sequence that waits for the player. */
    static void waitForMode(int mode, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (Emulator.getInt("mode2") != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode2 stayed " + Emulator.getInt("mode2") + ", expected " + mode);
            }
            if (Emulator.get("cache") != null && Emulator.getInt("animState") == 2) {
                Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a unit under the player's keys, closing any sequence that waits for the player. */
    static Object steered() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object p;
        while ((p = Emulator.get("player")) == null || (Integer) af(p, "state") != 0
                || Emulator.get("cache") != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no steered unit");
            }
            if (Emulator.get("cache") != null && Emulator.getInt("animState") == 2) {
                Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(50);
        }
        return p;
    }
}
