import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * gameMode 0, reach the height: challenge level 58 (the tower script: 200 px in 120 s) started from
 * its list, played by the keys once until the rising line wins, once until the stack is high enough;
 * and its boss form from the story, won by hits.
 */
public class PlayHeightTest {

    @Test
    public void towerLevelIsLostToTheLineThenWonItsBossFormByHits() throws Exception {
        Emulator.toMainMenu();
        Stacker.startFromList(0, 148);
        assertEquals(58, Emulator.getInt("currentLevel"));
        assertEquals(0, Emulator.getInt("gameMode"));
        assertEquals(5, Emulator.getInt("screenMode"));

        // The steered unit is the head of the three-unit queue; LEFT slides it; time runs down.
        Object first = Stacker.steered();
        Vector queue = (Vector) Emulator.get("actorList");
        assertEquals(3, queue.size());
        Object next = queue.elementAt(0);
        int time = Emulator.getInt("timeLeft");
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
        assertTrue(Emulator.getInt("timeLeft") < time);
        assertTrue(Emulator.getInt("comboLevel") > 0);

        // Every unit dropped past the base: the stack stays low and the line passes it.
        Stacker.loseToTheLine(17);

        // Again, every unit over the top of the stack: won at 200 px, then the results.
        Stacker.startAgain();
        assertEquals(1, Stacker.play(true, 240000));
        assertTrue((Integer) Stacker.af(null, "travelled") >= 200 << 12);
        Dropper.leaveResult(17);

        // Story level 2, the boss form: a unit that takes the pickup under the spawn line is held;
        // dropped on the boss that patrols over the base it is a hit, and the third sends the boss
        // off, which wins. Chapter 0's first stage is won (levels 0 and 1): cell 2 of the second
        // stage opens, level 2.
        byte[] save = (byte[]) Emulator.get("saveData");
        save[61] = save[62] = -1;
        save[45] = 1;
        // the tutorial offer of a new story answered "no"
        save[27] = 2;
        LevelFlowTest.toChapters();
        LevelFlowTest.pick(0, "map", () -> Emulator.getInt("screenMode") == 9);
        MenuTest.map();
        Stacker.startAgain();
        assertEquals(2, Emulator.getInt("currentLevel"));
        assertEquals(1, Dropper.play(new Dropper.Target() {
            public Integer x(Object unit) throws Exception {
                if ((Boolean) Dropper.f(unit, "held")) {
                    return (Integer) Dropper.f(Emulator.get("boss"), "posX");
                }
                // the pickup at x 120 just under the spawn line, then the stack
                return ((int[]) Dropper.f(unit, "pos"))[1] > 280 << 12 ? 120 << 12 : Stacker.x(Stacker.af(null, "current"));
            }
        }, 120000));
        assertEquals(4, Emulator.getInt("actionMode"));
        assertTrue((Integer) Stacker.af(null, "travelled") < 200 << 12);
        Stacker.waitForMode(47, 30000);
    }
}
