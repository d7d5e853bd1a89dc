import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game types 1 (the scripted queue) and 3 (the queue of the spawn points; boss form), started from
 * their challenge lists and played by the keys to their results.
 */
public class PlayQueueTest {

    @BeforeClass
    public static void menu() throws Exception {
        Emulator.toMainMenu();
    }

    /** Level 73, then 74: the scripted units are dropped in time (won), then left to fall (lost). */
    @Test
    public void puzzleWonByDroppingInTimeAndLostByWaiting() throws Exception {
        Dropper.open(4, 20, 0);
        assertEquals(73, Emulator.getInt("currentLevel"));
        assertEquals(13, Emulator.getInt("mode2"));
        assertArrayEquals(new int[] {0, 1, 2}, (int[]) Dropper.f(null, "scriptTypes"));
        final int[] types = new int[3];
        final int[] count = {0};
        int outcome = Dropper.play(new Dropper.Target() {
            Object seen;

            public Integer x(Object unit) throws Exception {
                if (unit != seen) {
                    seen = unit;
                    types[count[0]++] = (Integer) Dropper.f(unit, "type");
                }
                // the scripted pose of this unit
                return Stacker.x(Emulator.get("renderer"));
            }
        }, 60000);
        assertEquals(1, outcome);
        assertArrayEquals(new int[] {0, 1, 2}, types);
        assertEquals(0, Dropper.size("actorList"));
        assertEquals(4, Dropper.size("activeEntities"));
        assertTrue(Emulator.getInt("distance") > 0);
        Dropper.leaveResult(20);
        assertEquals(3, ((byte[]) Emulator.get("saveData"))[163]);

        Dropper.open(4, 20, 1);
        assertEquals(74, Emulator.getInt("currentLevel"));
        assertEquals(2, Dropper.play(new Dropper.Target() {
            public Integer x(Object unit) {
                return null;
            }
        }, 60000));
        assertEquals(0, Emulator.getInt("distance"));
        assertTrue(Dropper.size("actorList") + Dropper.size("activeActors") > 0);
        Dropper.leaveLoss(20);
    }

    /** Level 68 is won once its three units are used; level 72 (boss form) is lost at the time out. */
    @Test
    public void stockWonByUsingTheQueueBossFormLostAtTimeOut() throws Exception {
        Dropper.open(1, 19, 0);
        assertEquals(68, Emulator.getInt("currentLevel"));
        assertEquals(11, Emulator.getInt("mode2"));
        assertEquals(1, Dropper.play(null, 60000));
        assertEquals(3, Emulator.getInt("counter"));
        assertTrue(Emulator.getInt("distance") > 0);
        Dropper.leaveResult(19);

        Dropper.open(1, 19, 4);
        assertEquals(72, Emulator.getInt("currentLevel"));
        assertEquals(2, Dropper.play(null, 90000));
        assertEquals(0, Emulator.getInt("distance"));
        // the boss came to the middle, and its exit sequence (49) ended the level
        assertEquals(4, Emulator.getInt("actionMode"));
        assertEquals(3, Emulator.getInt("counter"));
        Dropper.leaveLoss(19);
    }
}
