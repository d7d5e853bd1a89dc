import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * gameMode 0, reach the height: challenge level 58 (the tower script: 200 px in 120 s) started from
 * its list, played by the keys once until the rising line wins, once until the stack is high enough.
 */
public class PlayHeightTest {

    @Test
    public void towerLevelIsLostToTheLineThenWon() throws Exception {
        Emulator.toMainMenu();
        Stacker.startFromList(0, 148);
        assertEquals(58, Emulator.getInt("currentLevel"));
        assertEquals(0, Emulator.getInt("gameMode"));
        assertEquals(5, Emulator.getInt("mode2"));

        // The steered unit is the head of the three-unit queue; LEFT slides it; time runs down.
        Object first = Stacker.steered();
        Vector queue = (Vector) Emulator.get("actorList");
        assertEquals(3, queue.size());
        Object next = queue.elementAt(0);
        int time = Emulator.getInt("distance");
        int x = Stacker.x(first);
        Stacker.hold(Emulator.LEFT);
        Thread.sleep(400);
        Stacker.hold(0);
        assertTrue(Stacker.x(first) < x);
        Object second;
        while ((second = Stacker.steered()) == first) {
            Thread.sleep(50);
        }
        assertEquals(Stacker.af(next, "type"), Stacker.af(second, "type"));
        assertEquals(Stacker.af(next, "color"), Stacker.af(second, "color"));
        assertEquals(3, queue.size());
        assertTrue(queue.indexOf(next) < 0);
        assertTrue(Emulator.getInt("distance") < time);
        assertTrue(Emulator.getInt("comboLevel") > 0);

        // Every unit dropped past the base: the stack stays low and the line passes it.
        Stacker.loseToTheLine(17);

        // Again, every unit over the top of the stack: won at 200 px, then the results.
        Stacker.startAgain();
        assertEquals(1, Stacker.play(true, 240000));
        assertTrue((Integer) Stacker.af(null, "travelled") >= 200 << 12);
        Stacker.waitForMode(47, 30000);
    }
}
