import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit from the main menu: "no" goes back, "yes" ends the program and leaves the progress saved. */
public class MenuExitTest {

    @Test
    public void exitConfirmEndsTheProgramAndKeepsTheSave() throws Exception {
        Emulator.toMainMenu();
        byte[] save = (byte[]) Emulator.get("saveData");
        save[40] = 7;
        Emulator.keyUntil(Emulator.DOWN, "menuRow", 6, 20000);
        Emulator.keyUntil(Emulator.FIRE, "subState", 3, 20000);
        assertEquals(1, Emulator.getInt("menuRow"));
        Emulator.keyUntil(Emulator.FIRE, "subState", 1, 20000);
        assertEquals(6, Emulator.getInt("menuRow"));
        Emulator.keyUntil(Emulator.FIRE, "subState", 3, 20000);
        Emulator.keyUntil(Emulator.UP, "menuRow", 0, 20000);
        // presses only: the yes can end the program before a release would reach the display
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.getInt("screenMode") != 8 && System.currentTimeMillis() < end) {
            Emulator.display().keyPressed(Emulator.FIRE);
            Thread.sleep(500);
        }
        assertEquals(8, Emulator.getInt("screenMode"));
        // the run loop ends: destroyApp and notifyDestroyed run, then midlet2 is dropped
        while (Emulator.get("midlet2") != null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(null, Emulator.get("midlet2"));
        assertFalse((Boolean) Emulator.get("loopRunning"));
        save[40] = 0;
        Emulator.call("saveGame", Boolean.FALSE);
        assertEquals(7, save[40]);
    }
}
