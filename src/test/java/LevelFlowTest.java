import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shared play path: a level started from a menu loads (screenMode 4), plays, ends in its result
 * (47) or the unload (61) and comes back where it was started; sequences, the pause menu and the
 * cheat keys. The tests run in name order on one game (the last one leaves it through "exit").
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {

    static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN,
            LSK = Emulator.SOFT_LEFT, RSK = Emulator.SOFT_RIGHT, HASH = 35, STAR = 42;

    interface Cond {
        boolean ok() throws Exception;
    }

    static void await(String what, long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Presses the key about twice a second until the condition holds. */
    static void pressUntil(int key, String what, long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            assertTrue(what + state(), System.currentTimeMillis() < end);
            Emulator.key(key);
            Thread.sleep(200);
        }
    }

    /** What a failed wait saw last. */
    static String state() throws Exception {
        String[] f = {"screenMode", "subState", "menuRow", "actionTimer", "transitionStep", "transitionDelta", "cursorY"};
        String r = "";
        for (int k = 0; k < f.length; k++) {
            r += " " + f[k] + "=" + i(f[k]);
        }
        return r + " dirty=" + b("menuReady") + " aligned=" + b("aligned");
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Emulator.key(codes[i]);
        }
    }

    static int i(String name) throws Exception {
        return Emulator.getInt(name);
    }

    static boolean b(String name) throws Exception {
        return ((Boolean) Emulator.get(name)).booleanValue();
    }

    static byte save(int index) throws Exception {
        return ((byte[]) Emulator.get("saveData"))[index];
    }

    static boolean sequence() throws Exception {
        return Emulator.get("cache") != null;
    }

    static void toMenu() throws Exception {
        if (Emulator.game == null) {
            Emulator.toMainMenu();
        }
        menuKey(RSK, "main menu", () -> settled() && i("subState") == 1);
    }

    /** A menu page that has stood still (no slide, rows taking keys) for 300 ms. */
    static boolean settled() throws Exception {
        for (int t = 0; t < 6; t++) {
            if (i("screenMode") != 60 || !b("menuReady") || i("transitionStep") != 0
                    || i("actionTimer") >= 0 || i("dialogTimer") > 0) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Presses the key whenever the menu page has settled, until the condition holds. */
    static void menuKey(int key, String what, Cond c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            assertTrue(what + state(), System.currentTimeMillis() < end);
            if (settled() && !c.ok()) {
                Emulator.key(key);
            }
            Thread.sleep(100);
        }
    }

    /** Moves the cursor of the menu page to the row and selects it. */
    static void pick(final int row, String what, Cond c) throws Exception {
        menuKey(row < i("menuRow") ? UP : DOWN, "row " + row, () -> i("menuRow") == row);
        menuKey(FIRE, what, c);
    }

    /** From the loading screen (screenMode 4): waits for the end of loading, then FIRE starts play. */
    static void play() throws Exception {
        await("loading", 30000, () -> i("screenMode") == 4 && i("countA") > i("introFrames"));
        assertFalse("the tip", "".equals(Emulator.get("hintText")));
        pressUntil(FIRE, "play", 5000, () -> i("screenMode") != 4);
    }

    /** Play has settled: the intro is over and no sequence has been up for a second (FIRE ends them). */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 40000, still = 0;
        while (still < 1000) {
            assertTrue("play never settled", System.currentTimeMillis() < end);
            assertEquals("the level ended by itself", 0, i("outcome"));
            if (sequence()) {
                Emulator.key(FIRE);
                still = 0;
            } else if (i("countdownTicks") != 0 || b("bossDefeated")) {
                // Levels 0 and 54 start as a demo; the right soft key starts the real play.
                if (b("bossDefeated") && i("countdownTicks") == 0) {
                    Emulator.key(RSK);
                }
                still = 0;
            } else {
                still += 50;
            }
            Thread.sleep(50);
        }
    }

    /** Loses by time: timeLeft is what checkStartCondition reads (set until the check has run). */
    static void loseByTime() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (i("outcome") == 0) {
            assertTrue("no loss", System.currentTimeMillis() < end);
            Emulator.set("timeLeft", Integer.valueOf(0));
            Thread.sleep(50);
        }
        assertEquals(2, i("outcome"));
    }

    /** Story -> chapter list (subState 15): the intro sequence 34 runs first and ends on FIRE. */
    static void toChapters() throws Exception {
        toMenu();
        pick(1, "story", () -> i("subState") != 1);
        pick(0, "story row 0", () -> i("subState") != 26);
        pressUntil(FIRE, "chapters", 30000, () -> i("subState") == 15);
    }

    @Test
    public void a_offerAndTutorialSequencesRunAndEnd() throws Exception {
        toMenu();
        // Quick play; a new player is first offered the tutorial by sequence 35, which waits for a
        // choice and never for a plain FIRE; loading waits for it.
        pick(0, "quick play", () -> i("screenMode") == 4);
        await("offer", 10000, () -> i("animId") == 35 && i("animState") == 2);
        Thread.sleep(1500);
        assertEquals(0, i("countA"));
        keys(DOWN, FIRE);
        // "No": sequence 42 says so and ends on FIRE, then loading goes on and saves the choice.
        assertEquals(42, i("animId"));
        assertEquals(2, save(27));
        pressUntil(FIRE, "42 ends", 10000, () -> !sequence());
        assertEquals(4, i("screenMode"));
        play();
        assertEquals(5, i("screenMode"));
        assertEquals(0, i("currentLevel"));
        // The first level ever shows its tutorial steps (sequence 0) once the intro is over.
        await("tutorial steps", 20000, () -> sequence() && i("animId") == 0);
        int timeLeft = i("timeLeft");
        Thread.sleep(500);
        assertEquals("the clock stands", timeLeft, i("timeLeft"));
        pressUntil(FIRE, "the steps end", 20000, () -> !sequence());
        await("clock runs again", 3000, () -> b("autoAdvance"));
        // A quick-play loss unloads back to the main menu without the result screen.
        settle();
        loseByTime();
        await("unload", 10000, () -> i("screenMode") == 61);
        await("main menu", 10000, () -> i("screenMode") == 60);
        assertEquals(1, i("subState"));

        // Tutorial 1 from help: its win asks by sequence 36 whether to go on; "yes" loads
        // tutorial 2 straight from the results, and it starts undecided.
        pick(3, "help", () -> i("subState") == 6);
        pick(0, "tutorials", () -> i("subState") == 25);
        pick(0, "tutorial 1", () -> i("screenMode") == 4);
        assertEquals(54, i("currentLevel"));
        play();
        settle();
        keys(UP, UP, DOWN, DOWN, UP);
        await("results", 10000, () -> i("screenMode") == 47);
        await("go on?", 10000, () -> i("animId") == 36 && i("animState") == 2);
        Thread.sleep(1500);
        assertEquals(0, i("menuRow"));
        Emulator.key(FIRE);
        await("tutorial 2", 5000, () -> i("screenMode") == 4 && i("currentLevel") == 55);
        play();
        settle();
        assertEquals(0, i("outcome"));
        confirm(5);
        await("main menu", 10000, () -> i("screenMode") == 60 && i("subState") == 1);
    }

    @Test
    public void b_listLevelLosesThenWinsWithResultsAndComesBack() throws Exception {
        toMenu();
        pick(2, "collection", () -> i("subState") == 16);
        // Cheat 2 on the collection list opens every level (bytes 148..183 from 0 to 1).
        await("settled", 10000, () -> settled());
        keys('7', HASH, '1', '3', HASH);
        assertEquals(1, save(148));
        pick(0, "list 17", () -> i("subState") == 17);
        pick(0, "level 58", () -> i("screenMode") == 4);
        assertEquals(58, i("currentLevel"));
        assertEquals(2, save(148));
        play();
        settle();
        // Below a quarter of the time the help sequence 55 comes (once, after level 0 was played);
        // while it is up the left soft key does not pause and the clock stands.
        Emulator.set("timeLeft", Integer.valueOf(i("timeLimit") / 4 - 1000));
        await("help sequence", 5000, () -> sequence() && i("animId") == 55);
        int timeLeft = i("timeLeft");
        Emulator.key(LSK);
        Thread.sleep(500);
        assertEquals("no pause while a sequence runs", 5, i("screenMode"));
        assertEquals("the clock stands", timeLeft, i("timeLeft"));
        pressUntil(FIRE, "55 ends", 20000, () -> !sequence());
        loseByTime();
        await("unload", 10000, () -> i("screenMode") == 61);
        await("back on list 17", 10000, () -> i("screenMode") == 60 && i("subState") == 17);
        assertEquals(2, save(148));

        // Played again: the lost level's state is gone (the clock runs, the stack stays up).
        pick(0, "level 58 again", () -> i("screenMode") == 4);
        play();
        settle();
        timeLeft = i("timeLeft");
        Thread.sleep(500);
        assertEquals(0, i("outcome"));
        assertTrue("the clock runs", i("timeLeft") < timeLeft);
        // Cheat 0 (up, up, down, down, up) wins; the result screen shows its rows one by one.
        keys(UP, UP, DOWN, DOWN, UP);
        await("results", 10000, () -> i("screenMode") == 47);
        await("two rows", 5000, () -> i("comboCount") >= 1000);
        assertEquals(47, i("screenMode"));
        assertTrue(b("resultSaved"));
        assertEquals("recorded as done", 3, save(148));
        // FIRE shows all rows, the reward queue runs, and FIRE after it unloads back to the list.
        pressUntil(FIRE, "results end", 30000, () -> i("screenMode") != 47);
        await("back on list 17", 10000, () -> i("screenMode") == 60 && i("subState") == 17);
        assertFalse(b("resultSaved"));
        // Restart outside the story unloads to the list; its request does not outlive the next start
        // (it would take the place of the next story win's record).
        pick(0, "level 58 to restart", () -> i("screenMode") == 4);
        play();
        settle();
        confirm(4);
        await("back on list 17", 10000, () -> i("screenMode") == 60 && i("subState") == 17);
        pick(0, "level 58 after the restart", () -> i("screenMode") == 4);
        play();
        assertFalse(b("fireHeld"));
        settle();
        confirm(5);
        await("main menu", 10000, () -> i("screenMode") == 60 && i("subState") == 1);
    }

    @Test
    public void c_cheatKeysDoWhatTheirCodeDoes() throws Exception {
        toMenu();
        pick(2, "collection", () -> i("subState") == 16);
        pick(0, "list 17", () -> i("subState") == 17);
        pick(0, "level 58", () -> i("screenMode") == 4);
        play();
        settle();
        // Cheat 4 toggles its flag; a key off the sequence starts the entry over.
        keys('9', '6', '1');
        assertEquals(0, i("cheatIndex"));
        boolean flag = b("sparkleMode");
        keys('9', '6', STAR, HASH, STAR);
        assertEquals(!flag, b("sparkleMode"));
        // Cheat 1 loses.
        keys(HASH, '6', '5', HASH, STAR);
        assertEquals(2, i("outcome"));
        await("back on list 17", 10000, () -> i("screenMode") == 60 && i("subState") == 17);

        // On the chapter list cheat 2 opens every chapter and cheat 3 completes the highlighted one.
        toChapters();
        keys('7', HASH, '1', '3', HASH);
        assertEquals(6, save(141));
        menuKey(DOWN, "row 1", () -> i("slotIndex") == 1);
        keys('9', HASH, '1', '3', HASH);
        assertEquals(1, save(58));
        for (int c = 0; c < 10; c++) {
            assertEquals(-1, save(71 + c));
        }
        assertEquals(0, save(61));
    }

    @Test
    public void d_pauseMenuActsOnTheLevel() throws Exception {
        // A story level from the stage map of chapter 0: level 1 (cell 0 won), whose first unit
        // brings the item, also when the level is retried.
        ((byte[]) Emulator.get("saveData"))[61] = -1;
        toChapters();
        pick(0, "map", () -> i("screenMode") == 9);
        pressUntil(FIRE, "level", 30000, () -> i("screenMode") == 4);
        play();
        settle();
        firstUnitHasTheItem();
        // Pause and resume: the overlay opens over the game and the clock stands meanwhile.
        Emulator.key(LSK);
        await("pause", 5000, () -> i("screenMode") == 60 && i("subState") == 2 && i("cursorY") == 2);
        assertTrue(b("gamePaused"));
        int timeLeft = i("timeLeft");
        Thread.sleep(500);
        assertEquals(timeLeft, i("timeLeft"));
        menuKey(FIRE, "resume", () -> i("screenMode") == 5);
        assertFalse(b("gamePaused"));
        // Options and help open over the game and come back to the pause menu.
        pause(2);
        menuKey(RSK, "back from options", () -> i("subState") == 2);
        pick(3, "help", () -> i("subState") == 6);
        menuKey(RSK, "back from help", () -> i("subState") == 2);
        assertEquals(3, i("menuRow"));
        pick(0, "resume", () -> i("screenMode") == 5);
        // Retry: the level starts over in place.
        timeLeft = i("timeLeft");
        confirm(1);
        await("retry", 5000, () -> i("screenMode") == 5);
        assertEquals(1, i("currentLevel"));
        assertTrue(i("timeLeft") > timeLeft);
        assertFalse(b("gamePaused"));
        settle();
        firstUnitHasTheItem();
        // Main menu: unloads to the main menu.
        confirm(5);
        await("main menu", 10000, () -> i("screenMode") == 60 && i("subState") == 1);
        // Restart: unloads to the stage map.
        toChapters();
        pick(0, "map", () -> i("screenMode") == 9);
        pressUntil(FIRE, "level", 30000, () -> i("screenMode") == 4);
        play();
        settle();
        confirm(4);
        await("map", 10000, () -> i("screenMode") == 9);
        assertFalse(b("fireHeld"));
        // Exit: the exit mode ends the run loop.
        pressUntil(FIRE, "level", 30000, () -> i("screenMode") == 4);
        play();
        settle();
        confirm(6);
        await("exit", 5000, () -> i("screenMode") == 8 && !b("loopRunning"));
    }

    static void firstUnitHasTheItem() throws Exception {
        assertEquals(0, i("hasItem"));
        assertNotNull(Stacker.af(Stacker.steered(), "attachment"));
    }

    /** Opens the pause menu and picks its row. */
    static void pause(int row) throws Exception {
        Emulator.key(LSK);
        await("pause", 5000, () -> i("screenMode") == 60 && i("subState") == 2 && i("cursorY") == 2);
        pick(row, "page of row " + row, () -> i("subState") != 2);
    }

    /** Picks a pause row that asks first, then answers yes. */
    static void confirm(int row) throws Exception {
        pause(row);
        assertEquals(3, i("subState"));
        // The yes/no page takes keys at once (it has no slide).
        Emulator.key(UP);
        await("yes", 5000, () -> i("menuRow") == 0);
        Emulator.key(FIRE);
        await("answer", 5000, () -> i("screenMode") != 60);
    }
}
