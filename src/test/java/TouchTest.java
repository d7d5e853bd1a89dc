import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touch through MicroEmulator's pointer: handleTouch turns taps and drags into the keys each
 * screen reads, and every key it presses is released again.
 */
public class TouchTest {

    /** The y of the drawn row whose item index is row, from the hit regions the page recorded. */
    static int rowY(int row) throws Exception {
        int[][] regions = (int[][]) Emulator.get("hitRegions");
        for (int i = 0; i < Emulator.getInt("hitRowCount"); i++) {
            if (regions[i][0] == row) {
                return regions[i][1];
            }
        }
        throw new AssertionError("row " + row + " is not drawn");
    }

    /** Waits until the page has stood still (no slide, rows taking input) for 300 ms. */
    static void waitSettled() throws Exception {
        long end = System.currentTimeMillis() + 5000, still = 0;
        while (still < 300) {
            assertTrue("the page never settled", System.currentTimeMillis() < end);
            boolean settled = ((Boolean) Emulator.get("menuReady")).booleanValue()
                    && Emulator.getInt("transitionStep") == 0;
            still = settled ? still + 50 : 0;
            Thread.sleep(50);
        }
    }

    @Test
    public void tapsAndDragsDriveThePromptAndTheMenus() throws Exception {
        Emulator.start();
        Emulator.waitFor("screenMode", 2, 20000);
        Emulator.waitFor("introTicks", 11, 5000);
        // The sound prompt: a tap on its first row chooses sound on and goes on to loading.
        Emulator.tap(120, rowY(0));
        Emulator.waitFor("screenMode", 101, 5000);
        assertTrue(((Boolean) Emulator.get("musicStarted")).booleanValue());
        Emulator.waitFor("screenMode", 29, 20000);
        // The title: a tap anywhere opens the main menu.
        long end = System.currentTimeMillis() + 10000;
        while (Emulator.getInt("screenMode") != 60 && System.currentTimeMillis() < end) {
            Emulator.tap(120, 160);
        }
        Emulator.waitFor("subState", 1, 5000);
        waitSettled();

        // A press on row 2 highlights it; dragging up from there scrolls the list two rows, to its
        // end, and the release (off every row and arrow) selects nothing.
        Emulator.drag(50, rowY(2), 40, rowY(2) - 100);
        Emulator.waitFor("menuScroll", 2, 5000);
        Emulator.waitFor("menuRow", 4, 5000);
        assertEquals(1, Emulator.getInt("subState"));
        assertEquals(-1, Emulator.getInt("actionTimer"));

        // A tap on the row of item 9 (about, row 5) selects it and opens the about page.
        Emulator.tap(120, rowY(5));
        Emulator.waitFor("subState", 5, 5000);
        // The about page's up arrow acts on press: '2' (bit 1024) stays held while the pointer
        // is down, and the release lets it go.
        int[] up = ((int[][]) Emulator.get("arrowPoints"))[2];
        int x = up[0], y = up[1];
        end = System.currentTimeMillis() + 5000;
        while (x <= 0 || y <= 0) {
            assertTrue("no up arrow", System.currentTimeMillis() < end);
            Thread.sleep(30);
            x = up[0];
            y = up[1];
        }
        Emulator.display().pointerPressed(x, y - 15);
        while ((Emulator.getInt("heldKeys") & 1024) == 0) {
            assertTrue("the arrow press was not held", System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
        Emulator.display().pointerReleased(x, y - 15);
        Emulator.waitFor("heldKeys", 0, 5000);

        // The right soft-key corner goes back to the main menu.
        Emulator.tap(220, 310);
        Emulator.waitFor("subState", 1, 5000);
        assertEquals(0, Emulator.getInt("heldKeys"));

        // The stage map of slot 0 at its third stage (7 cells, one touch region each): a tap on
        // cell 6's region moves the cursor there, a second tap starts its level.
        byte[] save = (byte[]) Emulator.get("saveData");
        save[26] = 1; // intro seen: the story menu's first row is the chapter select
        save[45] = 2; // slot 0 at stage 2
        waitSettled();
        Emulator.tap(120, rowY(1));
        Emulator.waitFor("subState", 26, 5000);
        waitSettled();
        Emulator.tap(120, rowY(0));
        Emulator.waitFor("subState", 15, 5000);
        waitSettled();
        Emulator.tap(120, rowY(0));
        Emulator.waitFor("screenMode", 9, 10000);
        Emulator.waitFor("itemCount", 7, 10000);
        end = System.currentTimeMillis() + 10000;
        while (!((Boolean) Emulator.get("hasItems")).booleanValue()) {
            assertTrue("the map never took taps", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Emulator.tap(199, 70);
        end = System.currentTimeMillis() + 5000;
        while (((int[]) Emulator.get("cursorCell"))[0] != 6) {
            assertTrue("the tap did not move the cursor", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Emulator.tap(199, 70);
        Emulator.waitFor("screenMode", 4, 10000);
        assertEquals(6, Emulator.getInt("currentLevel"));
    }
}
