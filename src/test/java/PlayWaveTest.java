import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game type 2: the track carries a card through the view and the units are dropped on it. The wave
 * form is won when the stage's goal rows are met, the escort form by three hits on its leader.
 */
public class PlayWaveTest {

    @BeforeClass
    public static void menu() throws Exception {
        Emulator.toMainMenu();
    }

    /** Steers each unit over the track's card, or dx px beside it. */
    static Dropper.Target card(final int dx) {
        return new Dropper.Target() {
            public Integer x(Object unit) throws Exception {
                Object[] cards = (Object[]) Dropper.f(Emulator.get("activeTrack"), "actors");
                return Stacker.x(cards[0]) + (dx << 12);
            }
        };
    }

    /** Level 63: three units on the card meet goal row 0, the track leaves and the wave is won. */
    @Test
    public void waveWonOnTheCardLostBesideIt() throws Exception {
        Dropper.open(3, 18, 0);
        assertEquals(63, Emulator.getInt("currentLevel"));
        assertEquals(12, Emulator.getInt("screenMode"));
        assertEquals(1, Dropper.play(card(0), 60000));
        assertEquals(1, ((int[][]) Emulator.get("menuItems"))[0][1]);
        assertTrue(Emulator.getInt("stageIndex") >= ((java.util.Vector) Emulator.get("pending")).size());
        assertTrue(Emulator.getInt("timeLeft") > 0);
        Dropper.leaveResult(18);

        // level 65: units dropped beside the card find nothing that holds them and fall off
        Dropper.open(3, 18, 2);
        assertEquals(65, Emulator.getInt("currentLevel"));
        assertEquals(2, Dropper.play(card(90), 60000));
        assertEquals(0, Emulator.getInt("timeLeft"));
        assertEquals(2, Dropper.size("activeEntities"));
        assertEquals(0, ((int[][]) Emulator.get("menuItems"))[0][0]);
        Dropper.leaveLoss(18);
    }

    /**
     * Level 64: the leader takes over the card; a round whose unit is on the card in time
     * ends in a bonus round, where the held unit dropped on the leader is a hit; three hits win.
     */
    @Test
    public void escortWonByThreeHitsInItsBonusRounds() throws Exception {
        Dropper.open(3, 18, 1);
        assertEquals(64, Emulator.getInt("currentLevel"));
        assertEquals(1, Dropper.play(new Dropper.Target() {
            public Integer x(Object unit) throws Exception {
                if ((Boolean) Dropper.f(unit, "held")) {
                    return ((int[]) Dropper.f(Dropper.f(Emulator.get("boss"), "marker"), "pos"))[0];
                }
                return card(0).x(unit);
            }
        }, 150000));
        assertEquals(Emulator.get("boss"), Emulator.get("activeTrack"));
        assertEquals(9, Dropper.f(Emulator.get("activeTrack"), "state"));
        assertEquals(3, Emulator.getInt("actionMode"));
        Dropper.leaveResult(18);
    }
}
