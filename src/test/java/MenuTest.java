import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu pages from the main menu (screenMode 60), driven by keys as a user would: each test starts
 * and ends on the main menu, except the last, which starts the first tutorial level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final int FIRE = Emulator.FIRE, BACK = Emulator.SOFT_RIGHT, UP = Emulator.UP,
            DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    static void to(int key, String field, int value) throws Exception {
        Emulator.keyUntil(key, field, value, 20000);
    }

    static int i(String field) throws Exception {
        return Emulator.getInt(field);
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) Emulator.get(field)).booleanValue();
    }

    static byte[] save() throws Exception {
        return (byte[]) Emulator.get("saveData");
    }

    /** Moves the cursor to the row, then fires until the page opens. */
    static void open(int row, int page) throws Exception {
        to(i("menuRow") < row ? DOWN : UP, "menuRow", row);
        to(FIRE, "subState", page);
    }

    /** Fires on a locked row until the locked message shows, then closes it. */
    static void locked(int row) throws Exception {
        to(i("menuRow") < row ? DOWN : UP, "menuRow", row);
        long end = System.currentTimeMillis() + 20000;
        while (i("dialogTimer") <= 0) {
            assertTrue("no locked message", System.currentTimeMillis() < end);
            Emulator.key(FIRE);
        }
        to(FIRE, "dialogTimer", 0);
    }

    /** Options, reset progress, yes: the game is back to a fresh one, on the main menu. */
    static void resetProgress() throws Exception {
        open(4, 4);
        open(1, 3);
        to(UP, "menuRow", 0);
        to(FIRE, "subState", 1);
    }

    /** Presses the pause key (fire while a message waits) until the pause menu is open. */
    static void pause() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (i("screenMode") != 60 || i("cursorY") != 2) {
            assertTrue("no pause menu", System.currentTimeMillis() < end);
            if (i("screenMode") == 4 || (Boolean) Emulator.call("isAnimating")) {
                Emulator.key(FIRE);
            } else if (i("screenMode") != 60) {
                Emulator.key(Emulator.SOFT_LEFT);
            }
            Thread.sleep(200);
        }
        assertEquals(2, i("subState"));
    }

    /** Pause item, then the confirm's yes (row 0) or no (row 1), fired until the confirm closes. */
    static void confirm(int item, int answer) throws Exception {
        open(item, 3);
        to(answer == 0 ? UP : DOWN, "menuRow", answer);
        long end = System.currentTimeMillis() + 20000;
        while (i("screenMode") == 60 && i("subState") == 3) {
            assertTrue("confirm stays", System.currentTimeMillis() < end);
            Emulator.key(FIRE);
        }
    }

    /** Moves the stage map's cursor (slot 0) to the cell with the key whose cell link leads there. */
    static void cell(int cell) throws Exception {
        int[] keys = {UP, DOWN, LEFT, RIGHT};
        int[] links = ((int[][]) Emulator.get("cellLinks"))[((int[]) Emulator.get("cursorCell"))[0]];
        int d = 0;
        while (links[d] != cell) {
            d++;
        }
        long end = System.currentTimeMillis() + 20000;
        while (((int[]) Emulator.get("cursorCell"))[0] != cell) {
            assertTrue("cursor stays", System.currentTimeMillis() < end);
            Emulator.key(keys[d]);
        }
    }

    /** Waits for the stage map to finish sliding in, in free navigation. */
    static void map() throws Exception {
        Emulator.waitFor("screenMode", 9, 20000);
        Emulator.waitFor("highlightY", 1, 20000);
        Emulator.waitFor("clipX", 0, 20000);
    }

    @Test
    public void a_optionsSoundAndReset() throws Exception {
        open(4, 4);
        assertTrue(flag("compactLayout"));
        boolean sound = flag("musicStarted");
        long end = System.currentTimeMillis() + 20000;
        while (flag("musicStarted") == sound && System.currentTimeMillis() < end) {
            Emulator.key(FIRE);
        }
        assertNotEquals(sound, flag("musicStarted"));
        // reset progress: "no" goes back to options, "yes" wipes the progress
        open(1, 3);
        to(FIRE, "subState", 4);
        assertEquals(1, i("stackDepth"));
        save()[40] = 5;
        save()[148] = 1;
        to(BACK, "subState", 1);
        resetProgress();
        assertEquals(0, save()[40]);
        assertEquals(0, save()[148]);
        assertEquals(0, i("stackDepth"));
    }

    @Test
    public void b_aboutScrollsTheVersionText() throws Exception {
        open(5, 5);
        assertTrue(((String) Emulator.get("introText")).indexOf("1.0.0") >= 0);
        int y = i("barPosition");
        Thread.sleep(500);
        assertTrue(i("barPosition") < y);
        to(BACK, "subState", 1);
        assertEquals(5, i("menuRow"));
    }

    @Test
    public void c_helpPagesAndTutorialSelect() throws Exception {
        open(3, 6);
        open(1, 7);
        to(RIGHT, "menuScroll", 1);
        to(LEFT, "menuScroll", 0);
        to(LEFT, "menuScroll", 3);
        to(BACK, "subState", 6);
        open(2, 9);
        to(BACK, "subState", 6);
        open(3, 8);
        to(BACK, "subState", 6);
        open(4, 10);
        to(RIGHT, "menuScroll", 3);
        to(RIGHT, "menuScroll", 0);
        to(BACK, "subState", 6);
        open(5, 11);
        to(LEFT, "menuScroll", 6);
        to(BACK, "subState", 6);
        // back from the tutorial select pops what opening it pushed: the round trip can repeat
        for (int n = 0; n < 6; n++) {
            open(0, 25);
            to(BACK, "subState", 6);
            assertEquals(1, i("stackDepth"));
        }
        to(BACK, "subState", 1);
        assertEquals(3, i("menuRow"));
    }

    @Test
    public void e_collectionLockedAndOpenRows() throws Exception {
        open(2, 16);
        locked(0);
        to(BACK, "subState", 1);
        save()[148] = 1;
        open(2, 16);
        open(0, 17);
        locked(1);
        to(BACK, "subState", 16);
        assertEquals(0, i("menuRow"));
        open(0, 17);
        to(FIRE, "screenMode", 4);
        assertEquals(58, i("currentLevel"));
        // pause: back resumes; options and help open over the level and go back to their row
        pause();
        to(BACK, "screenMode", i("prevScreenMode"));
        pause();
        open(2, 4);
        assertTrue(!flag("compactLayout"));
        to(BACK, "subState", 2);
        assertEquals(2, i("menuRow"));
        open(3, 6);
        assertEquals(1, i("menuRow"));
        open(1, 7);
        to(BACK, "subState", 6);
        to(BACK, "subState", 2);
        assertEquals(3, i("menuRow"));
        // confirms: exit and retry say no, retry says yes
        confirm(6, 1);
        assertEquals(2, i("subState"));
        assertEquals(6, i("menuRow"));
        confirm(1, 1);
        assertEquals(2, i("subState"));
        confirm(1, 0);
        assertEquals(i("prevScreenMode"), i("screenMode"));
        assertTrue(!flag("gamePaused"));
        // restart leaves the level for its list; quit goes to the main menu
        pause();
        confirm(4, 0);
        Emulator.waitFor("subState", 17, 20000);
        Emulator.waitFor("screenMode", 60, 20000);
        to(FIRE, "screenMode", 4);
        pause();
        confirm(5, 0);
        Emulator.waitFor("screenMode", 60, 20000);
        Emulator.waitFor("subState", 1, 5000);
    }

    @Test
    public void d_storyMenuPages() throws Exception {
        open(1, 26);
        open(1, 14);
        to(BACK, "subState", 26);
        open(2, 13);
        to(RIGHT, "menuRow", 1);
        to(LEFT, "menuRow", 0);
        to(LEFT, "menuRow", 7);
        to(BACK, "subState", 26);
        open(3, 23);
        to(LEFT, "menuRow", 3);
        to(BACK, "subState", 26);
        locked(4);
        // the credits open once the story is finished, and end by themselves, after a level of
        // the last chapter too (its backdrop is unloaded with the level)
        save()[143] = 1;
        Emulator.set("slotIndex", 3);
        open(4, 28);
        Emulator.waitFor("subState", 26, 60000);
        assertEquals(1, i("stackDepth"));
        to(BACK, "subState", 1);
        assertEquals(1, i("menuRow"));
    }

    @Test
    public void f_newStoryNoThenChapterAndMap() throws Exception {
        open(1, 26);
        assertEquals(0, save()[26]);
        open(0, 27);
        // the question shows once sequence 35 waits; "no" plays sequence 42, then the chapters
        long end = System.currentTimeMillis() + 30000;
        while (i("animId") != 35 || i("animState") != 2) {
            assertTrue("no question", System.currentTimeMillis() < end);
            Emulator.key(FIRE);
        }
        to(DOWN, "menuRow", 1);
        to(FIRE, "animId", 42);
        to(FIRE, "subState", 15);
        assertEquals(-1, i("currentLevel"));
        assertEquals(2, save()[27]);
        Emulator.waitFor("screenMode", 60, 5000);
        locked(1);
        to(UP, "menuRow", 0);
        to(BACK, "subState", 26);
        open(0, 15);
        // the stage map: the cursor follows the cell links, back returns, fire starts the cell
        to(FIRE, "screenMode", 9);
        map();
        cell(1);
        cell(0);
        to(BACK, "screenMode", 60);
        Emulator.waitFor("subState", 15, 5000);
        to(FIRE, "screenMode", 9);
        map();
        cell(1);
        to(FIRE, "screenMode", 4);
        assertEquals(((byte[]) Emulator.get("animOrder"))[1], i("currentLevel"));
        assertEquals(1, i("animMode"));
        pause();
        confirm(5, 0);
        Emulator.waitFor("screenMode", 60, 20000);
        Emulator.waitFor("subState", 1, 5000);
    }

    @Test
    public void g_newStoryYesAndTutorialStartLevels() throws Exception {
        open(3, 6);
        open(0, 25);
        to(DOWN, "menuRow", 1);
        to(FIRE, "screenMode", 4);
        assertEquals(55, i("currentLevel"));
        pause();
        confirm(5, 0);
        Emulator.waitFor("subState", 1, 20000);
        resetProgress();
        open(1, 26);
        open(0, 27);
        long end = System.currentTimeMillis() + 30000;
        while (i("screenMode") != 4) {
            assertTrue("no level start", System.currentTimeMillis() < end);
            Emulator.key(FIRE);
        }
        assertEquals(54, i("currentLevel"));
        assertEquals(1, i("animMode"));
    }
}
