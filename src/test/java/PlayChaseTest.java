import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * gameMode 4, reach the height, chase form: challenge level 78 (the chase script: 300 px in 120 s,
 * units from two lanes) started from its list, played by the keys until lost, then until won; then
 * its boss form (level 82) won by hits.
 */
public class PlayChaseTest {

    @Test
    public void chaseLevelIsLostToTheLineThenWonItsBossFormByHits() throws Exception {
        Emulator.toMainMenu();
        Stacker.startFromList(2, 168);
        assertEquals(78, Emulator.getInt("currentLevel"));
        assertEquals(4, Emulator.getInt("gameMode"));
        assertEquals(50, Emulator.getInt("screenMode"));

        Stacker.loseToTheLine(21);

        // The camera follows the stack up: the goal lies above the first view (its top at 290 px).
        Stacker.startAgain();
        assertEquals(1, Stacker.play(true, 240000));
        assertTrue((Integer) Stacker.af(null, "travelled") >= 300 << 12);
        assertTrue(Emulator.getInt("viewTop") > 290 << 12);
        Dropper.leaveResult(21);

        // The boss form (level 82): after 30 s the units come carried; one dropped on the boss,
        // which walks the top of the stack, is a hit, and three hits win.
        Dropper.open(2, 21, 4);
        assertEquals(82, Emulator.getInt("currentLevel"));
        assertEquals(1, Dropper.play(new Dropper.Target() {
            public Integer x(Object unit) throws Exception {
                if ((Boolean) Dropper.f(unit, "carried")) {
                    return (Integer) Dropper.f(Emulator.get("background"), "posX");
                }
                return Stacker.x(Stacker.af(null, "current"));
            }
        }, 240000));
        assertEquals(3, Emulator.getInt("actionMode"));
        Stacker.waitForMode(47, 30000);
    }
}
