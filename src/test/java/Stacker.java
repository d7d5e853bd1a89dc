import org.junit.Assert;

/**
 * Plays a height level (gameMode 0 or 4) by the game's keys: each falling unit is steered with
 * LEFT/RIGHT and dropped with DOWN held; a sequence waiting for the player is closed with FIRE.
 */
public class Stacker {

    static Class actor() throws Exception {
        return Emulator.game.getClassLoader().loadClass("Actor");
    }

    /** An Actor field, static when obj is null. */
    static Object af(Object obj, String name) throws Exception {
        return Emulator.field(actor(), name).get(obj);
    }

    static int x(Object unit) throws Exception {
        return ((int[]) af(unit, "pos"))[0];
    }

    static void until(String what, long ms) {
        if (System.currentTimeMillis() > ms) {
            throw new AssertionError(what);
        }
    }

    /** True while a sequence runs; FIRE closes it once it waits for the player. */
    static boolean inSequence() throws Exception {
        if (Emulator.get("cache") == null) {
            return false;
        }
        if (Emulator.getInt("animState") == 2) {
            Emulator.key(Emulator.FIRE);
        }
        return true;
    }

    /** Main menu row 2 (challenges), list row listRow (its first level's progress byte opened), row 0. */
    static void startFromList(int listRow, int progressByte) throws Exception {
        ((byte[]) Emulator.get("saveData"))[progressByte] = 1;
        Emulator.keyUntil(Emulator.DOWN, "menuRow", 2, 10000);
        Emulator.keyUntil(Emulator.FIRE, "subState", 16, 10000);
        Emulator.keyUntil(Emulator.DOWN, "menuRow", listRow, 10000);
        long end = System.currentTimeMillis() + 15000;
        while (Emulator.getInt("subState") == 16) {
            until("list " + listRow + " did not open", end);
            Emulator.key(Emulator.FIRE);
        }
        startAgain();
    }

    /** In a level list: FIRE until the level loads (screenMode 4), then FIRE past its tip into play. */
    static void startAgain() throws Exception {
        Emulator.keyUntil(Emulator.FIRE, "screenMode", 4, 15000);
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.getInt("screenMode") == 4) {
            until("loading stopped at " + Emulator.getInt("countA"), end);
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
     * Plays until the mode's check decides and returns outcome: build steers each unit over the
     * top of the stack, else away from the middle, past the base.
     */
    static int play(boolean build, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int lastX = 0;
        long moved = 0;
        while (Emulator.getInt("outcome") == 0) {
            until("no outcome at height " + af(null, "travelled"), end);
            Thread.sleep(30);
            Object unit = Emulator.get("player");
            if (inSequence() || unit == null || (Integer) af(unit, "state") != 0) {
                hold(0);
                continue;
            }
            int px = x(unit);
            Object top = af(null, "current");
            int tx = build ? (top == null ? 120 << 12 : x(top)) : px < 120 << 12 ? 0 : 240 << 12;
            if (px != lastX) {
                lastX = px;
                moved = System.currentTimeMillis();
            }
            // Aligned, or held back by a wall or its lane's limit: dropped.
            if (System.currentTimeMillis() - moved > 400 || Math.abs(px - tx) <= 2 << 12) {
                hold(Emulator.DOWN);
            } else {
                hold(px < tx ? Emulator.RIGHT : Emulator.LEFT);
            }
        }
        hold(0);
        return Emulator.getInt("outcome");
    }

    /** Every unit dropped past the base: lost to the rising line with time left, then unloaded back to list page sub. */
    static void loseToTheLine(int sub) throws Exception {
        Assert.assertEquals(2, play(false, 240000));
        int height = (Integer) af(null, "travelled");
        Assert.assertTrue(Emulator.getInt("displayedScore") > height + (10 << 12));
        Assert.assertTrue(Emulator.getInt("timeLeft") > 0);
        waitForMode(61, 30000);
        waitForMode(60, 30000);
        Assert.assertEquals(sub, Emulator.getInt("subState"));
    }

    static void waitForMode(int mode, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (Emulator.getInt("screenMode") != mode) {
            until("screenMode stayed " + Emulator.getInt("screenMode") + ", expected " + mode, end);
            inSequence();
            Thread.sleep(50);
        }
    }

    /** Waits for a unit under the player's keys. */
    static Object steered() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object p;
        while (inSequence() || (p = Emulator.get("player")) == null || (Integer) af(p, "state") != 0) {
            until("no steered unit", end);
            Thread.sleep(50);
        }
        return p;
    }
}
