import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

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
        assertEquals(13, Emulator.getInt("screenMode"));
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
        assertTrue(Emulator.getInt("timeLeft") > 0);
        Dropper.leaveResult(20);
        assertEquals(3, ((byte[]) Emulator.get("saveData"))[163]);

        Dropper.open(4, 20, 1);
        assertEquals(74, Emulator.getInt("currentLevel"));
        assertEquals(2, Dropper.play(new Dropper.Target() {
            public Integer x(Object unit) {
                return null;
            }
        }, 60000));
        assertEquals(0, Emulator.getInt("timeLeft"));
        assertTrue(Dropper.size("actorList") + Dropper.size("activeActors") > 0);
        Dropper.leaveLoss(20);
    }

    /**
     * Level 68: each unit rises to its spawn point, which catches it, and FIRE throws it up; the
     * level is won once its three units are used. Level 72 (boss form): each throw that meets the
     * boss is a hit, and the third sends it off, which wins.
     */
    @Test
    public void stockWonByThrowingTheQueueBossFormWonByThreeHits() throws Exception {
        // a stack of five left by an earlier level: the spawn point is picked from this level's own
        Emulator.field(Stacker.actor(), "progress").set(null, 5);
        Dropper.open(1, 19, 0);
        assertEquals(68, Emulator.getInt("currentLevel"));
        assertEquals(11, Emulator.getInt("screenMode"));
        Object point = ((Vector) Emulator.get("baseSprites")).elementAt(0);
        Object y = Dropper.f(point, "posY");
        long end = System.currentTimeMillis() + 20000;
        while (Stacker.inSequence() || Emulator.get("activeButton") == null) {
            Stacker.until("no unit caught", end);
            Thread.sleep(50);
        }
        Object unit = Emulator.get("player");
        Thread.sleep(500);
        assertEquals(5, Dropper.f(unit, "state"));
        assertEquals(y, ((int[]) Dropper.f(unit, "pos"))[1]);
        assertEquals(1, throwing(false, 60000));
        assertEquals(3, Emulator.getInt("counter"));
        assertTrue(Emulator.getInt("timeLeft") > 0);
        Dropper.leaveResult(19);

        Dropper.open(1, 19, 4);
        assertEquals(72, Emulator.getInt("currentLevel"));
        assertEquals(1, throwing(true, 60000));
        // one hit a throw (the hearts are 3 - actionMode), then the boss's exit (48) sets 4
        assertEquals(3, Emulator.getInt("counter"));
        assertEquals(4, Emulator.getInt("actionMode"));
        Dropper.leaveResult(19);
    }

    /**
     * FIRE throws the unit that a spawn point holds, in the boss form once the boss pauses above the
     * spawn points (screen x 120); returns outcome. Each throw of the boss form is seen to hit.
     */
    static int throwing(boolean aim, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int hits = 0;
        while (Emulator.getInt("outcome") == 0) {
            Stacker.until("no outcome, " + Emulator.getInt("timeLeft") + " ms left", end);
            Object boss = Emulator.get("boss");
            if (!Stacker.inSequence() && Emulator.get("activeButton") != null && (!aim
                    || (Integer) Dropper.f(boss, "state") == 5 && Math.abs(((Integer) Dropper.f(boss, "posX") >> 12) - 120) <= 10)) {
                Emulator.key(Emulator.FIRE);
                if (aim) {
                    while (Emulator.get("activeButton") == null && Emulator.getInt("actionMode") == hits) {
                        Stacker.until("the throw did not hit", end);
                        Thread.sleep(20);
                    }
                    assertEquals(++hits, Emulator.getInt("actionMode"));
                }
            }
            Thread.sleep(20);
        }
        return Emulator.getInt("outcome");
    }
}
