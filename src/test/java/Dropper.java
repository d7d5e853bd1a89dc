import java.util.Vector;

/**
 * Opens the levels of game types 1, 2 and 3 from the challenge lists and plays them by the game's
 * keys: each unit under the keys is steered with LEFT/RIGHT over a target and dropped with DOWN.
 */
public class Dropper {

    /** A field of a game object (an Actor or a Panel), or an Actor static when obj is null. */
    static Object f(Object obj, String name) throws Exception {
        return obj == null ? Stacker.af(null, name) : Emulator.field(obj.getClass(), name).get(obj);
    }

    static int size(String vector) throws Exception {
        return ((Vector) Emulator.get(vector)).size();
    }

    /**
     * From the main menu, the challenge page or a list page: opens list page sub (row listRow of
     * the challenge page) and starts its row. Its five levels are marked opened first, as a player
     * who has reached them would have them.
     */
    static void open(int listRow, int sub, int row) throws Exception {
        byte[] save = (byte[]) Emulator.get("saveData");
        for (int i = 148 + (sub - 17) * 5; i < 153 + (sub - 17) * 5; i++) {
            save[i] = save[i] == 0 ? 1 : save[i];
        }
        if (Emulator.getInt("subState") == 1) {
            Emulator.keyUntil(Emulator.DOWN, "menuRow", 2, 10000);
            Emulator.keyUntil(Emulator.FIRE, "subState", 16, 10000);
        }
        if (Emulator.getInt("subState") != sub) {
            Emulator.keyUntil(Emulator.SOFT_RIGHT, "subState", 16, 10000);
            row(listRow);
            Emulator.keyUntil(Emulator.FIRE, "subState", sub, 15000);
        }
        row(row);
        Stacker.startAgain();
    }

    static void row(int row) throws Exception {
        Emulator.keyUntil(Emulator.getInt("menuRow") > row ? Emulator.UP : Emulator.DOWN, "menuRow", row, 10000);
    }

    /** The result screen (screenMode 47) is read out with FIRE; the level unloads back to its list. */
    static void leaveResult(int sub) throws Exception {
        Stacker.waitForMode(47, 20000);
        Emulator.keyUntil(Emulator.FIRE, "screenMode", 60, 30000);
        Emulator.waitFor("subState", sub, 10000);
    }

    /** A loss unloads (screenMode 61) back to the list page. */
    static void leaveLoss(int sub) throws Exception {
        Stacker.waitForMode(60, 30000);
        Emulator.waitFor("subState", sub, 10000);
    }

    /** The world x the unit under the keys is steered to, or null to leave it alone. */
    interface Target {
        Integer x(Object unit) throws Exception;
    }

    /**
     * Plays until the mode's check decides and returns outcome. Each new unit (the spawn clears
     * the keys) is steered over the target, then dropped with DOWN.
     */
    static int play(Target target, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Object last = null;
        while (Emulator.getInt("outcome") == 0) {
            Stacker.until("no outcome, " + Emulator.getInt("timeLeft") + " ms left", end);
            Thread.sleep(30);
            Object unit = Emulator.get("player");
            if (Stacker.inSequence() || unit == null || (Integer) f(unit, "state") != 0 || unit != last) {
                Stacker.hold(0);
                last = unit;
                continue;
            }
            Integer tx = target == null ? null : target.x(unit);
            int px = Stacker.x(unit);
            if (tx == null) {
                continue;
            }
            Stacker.hold(Math.abs(px - tx) <= 3 << 12 ? Emulator.DOWN : px < tx ? Emulator.RIGHT : Emulator.LEFT);
        }
        Stacker.hold(0);
        return Emulator.getInt("outcome");
    }
}
