import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The single record in the record store: what a won level commits (clearCache, as the result
 * screen calls it) comes back through the start-up load, and the reset from the options screen
 * clears it.
 */
public class SaveTest {

    /** Both tests start and end on the main menu, in one program run. */
    static void mainMenu() throws Exception {
        if (Emulator.game == null) {
            Emulator.toMainMenu();
        }
    }

    /** Empties the game's memory of the progress, then runs the start-up loading again. */
    static void restart() throws Exception {
        Emulator.set("saveData", new byte[1240]);
        Emulator.set("bestTimes", null);
        String[] stats = {"totalScore", "totalPlayTime", "bestChain", "totalUnits", "extraD"};
        for (int i = 0; i < stats.length; i++) {
            Emulator.set(stats[i], Integer.valueOf(0));
        }
        Emulator.set("loadProgress", Integer.valueOf(0));
        Emulator.set("screenMode", Integer.valueOf(101));
        Emulator.waitFor("screenMode", 29, 30000);
        Emulator.keyUntil(Emulator.FIRE, "screenMode", 60, 10000);
        Emulator.waitFor("subState", 1, 5000);
    }

    /** What the result screen commits for a won story level (cell 0 of slot 0), its script loaded. */
    static void winStoryLevel(int level, int score, int time) throws Exception {
        Emulator.call("runCommand", 39 + level);
        Emulator.call("resetStats");
        Object[] state = {"animMode", 1, "slotIndex", 0, "currentSlot", 0, "currentLevel", level,
                "bonusUnlocked", false, "outcome", 1, "levelScore", score, "playTime", time,
                "maxChain", 9, "unitCount", 3, "bonusB", 2};
        for (int i = 0; i < state.length; i += 2) {
            Emulator.set((String) state[i], state[i + 1]);
        }
        Emulator.call("clearCache");
    }

    /** The same for challenge level 58, whose records are table 0: score and chain. */
    static void winChallengeLevel() throws Exception {
        Emulator.call("resetStats");
        Object[] state = {"animMode", 0, "currentLevel", 58, "bonusUnlocked", true,
                "gameMode", 0, "outcome", 1, "bonusTotal", 777, "maxChain", 5, "coinCount", -1};
        for (int i = 0; i < state.length; i += 2) {
            Emulator.set((String) state[i], state[i + 1]);
        }
        Emulator.call("clearCache");
    }

    static byte data(int i) throws Exception {
        return ((byte[]) Emulator.get("saveData"))[i];
    }

    static int record(int table, int cell) throws Exception {
        return ((int[][]) Emulator.get("bestTimes"))[table][cell];
    }

    static void assertNewGame() throws Exception {
        assertEquals(1, data(0));
        assertEquals(1, data(27));
        assertEquals(1, data(49));
        assertEquals(-1, data(53));
        assertEquals(0, data(40));
        assertEquals(0, data(61));
        assertEquals(0, data(102));
        assertEquals(0, data(148));
    }

    @Test
    public void progressComesBackAfterARestart() throws Exception {
        mainMenu();
        RecordStore.deleteRecordStore("WonBloxx");
        restart();
        assertNewGame();

        // Level 14's script names reward 9, which opens battle levels 63 and 64.
        winStoryLevel(14, 4321, 65000);
        winChallengeLevel();
        restart();
        // Map cell cleared, story cells counted, reward 9 obtained, its levels opened, 58 completed.
        assertEquals(-1, data(61));
        assertEquals(1, data(40));
        assertEquals(1, data(111));
        assertEquals(1, data(153));
        assertEquals(1, data(154));
        assertEquals(3, data(148));
        assertEquals(4321, Emulator.getInt("totalScore"));
        assertEquals(65000, Emulator.getInt("totalPlayTime"));
        assertEquals(9, Emulator.getInt("bestChain"));
        assertEquals(3, Emulator.getInt("totalUnits"));
        assertEquals(2, Emulator.getInt("extraD"));
        assertEquals(777, record(0, 0));
        assertEquals(5, record(0, 1));
    }

    @Test
    public void resetFromTheOptionsClearsTheStore() throws Exception {
        mainMenu();
        winChallengeLevel();
        winStoryLevel(1, 100, 2000);
        // Main menu row 4 opens the options; their row 1 asks, and the dialog's row 0 resets.
        Emulator.keyUntil(Emulator.DOWN, "menuRow", 4, 10000);
        Emulator.keyUntil(Emulator.FIRE, "subState", 4, 10000);
        Emulator.keyUntil(Emulator.DOWN, "menuRow", 1, 10000);
        Emulator.keyUntil(Emulator.FIRE, "subState", 3, 10000);
        Emulator.keyUntil(Emulator.UP, "menuRow", 0, 10000);
        Emulator.keyUntil(Emulator.FIRE, "subState", 1, 10000);
        assertNewGame();
        assertEquals(0, Emulator.getInt("totalScore"));

        // The records held in memory must not come back with the next level's save.
        // Level 1's script names no reward (-1): none is taken.
        winStoryLevel(1, 50, 1000);
        restart();
        assertEquals(0, data(102));
        assertEquals(0, record(0, 0));
        assertEquals(0, record(0, 1));
        assertEquals(0, data(148));
        assertEquals(50, Emulator.getInt("totalScore"));
        assertEquals(1000, Emulator.getInt("totalPlayTime"));
    }
}
