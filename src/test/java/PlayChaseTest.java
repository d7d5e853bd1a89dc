import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * gameMode 4, reach the height, chase form: challenge level 78 (the chase script: 300 px in 120 s,
 * units from two lanes) started from its list, played by the keys until lost, then until won.
 */
public class PlayChaseTest {

    @Test
    public void chaseLevelIsLostToTheLineThenWon() throws Exception {
        Emulator.toMainMenu();
        Stacker.startFromList(2, 168);
        assertEquals(78, Emulator.getInt("currentLevel"));
        assertEquals(4, Emulator.getInt("gameMode"));
        assertEquals(50, Emulator.getInt("mode2"));

        Stacker.loseToTheLine(21);

        // The camera follows the stack up: the goal lies above the first view (its top at 290 px).
        Stacker.startAgain();
        assertEquals(1, Stacker.play(true, 240000));
        assertTrue((Integer) Stacker.af(null, "travelled") >= 300 << 12);
        assertTrue(Emulator.getInt("cameraX") > 290 << 12);
        Stacker.waitForMode(47, 30000);
    }
}
