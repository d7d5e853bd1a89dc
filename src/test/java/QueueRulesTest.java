import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The checks of game types 1, 2 and 3 on the state of a loaded wave level (63): once its first unit
 * is under the keys, the state machine is parked on screenMode 3 (no case) and each check runs through
 * the game's own method.
 */
public class QueueRulesTest {

    static final int PX = 4096;
    static Object track;

    @BeforeClass
    public static void loadLevel() throws Exception {
        Emulator.toMainMenu();
        Dropper.open(3, 18, 0);
        Stacker.steered();
        Emulator.set("screenMode", 3);
        Thread.sleep(300);
        track = Emulator.get("activeTrack");
        byte[] save = (byte[]) Emulator.get("saveData");
        save[20] = save[22] = save[23] = save[24] = 1;
    }

    static void check(String name, int outcome) throws Throwable {
        Emulator.set("cache", null);
        assertEquals(name, outcome, Emulator.call(name));
    }

    static Object panel(Object p, String name) throws Exception {
        return Dropper.f(p, name);
    }

    static Vector units(int n) throws Throwable {
        Vector v = new Vector();
        while (v.size() < n) {
            v.addElement(MethodHandles.lookup().unreflectConstructor(Stacker.actor().getConstructor(int[].class,
                    int.class, int.class)).invokeWithArguments(new int[] {120 * PX, 100 * PX}, 0, 1));
        }
        return v;
    }

    /** Type 1: won when the scripted queue and the falling units are all used, lost at the time out. */
    @Test
    public void clearNeedsQueueAndFallingUnitsUsed() throws Throwable {
        Emulator.set("timeLeft", 10000);
        Emulator.set("actorList", units(1));
        Emulator.set("activeActors", new Vector());
        check("checkClearCondition", 0);
        Emulator.set("actorList", new Vector());
        Emulator.set("activeActors", units(1));
        check("checkClearCondition", 0);
        Emulator.set("activeActors", new Vector());
        check("checkClearCondition", 1);
        // the first clear shows tutorial 26 once
        ((byte[]) Emulator.get("saveData"))[22] = 0;
        Emulator.set("levelAborted", false);
        check("checkClearCondition", 1);
        assertEquals(26, Emulator.getInt("animId"));
        check("checkClearCondition", 1);
        assertNull(Emulator.get("cache"));
        Emulator.set("timeLeft", 0);
        check("checkClearCondition", 2);
    }

    /** Type 3: the plain form needs exactly flags[0] units used; the boss form needs actionMode 4. */
    @Test
    public void surviveByQueueOrBossExit() throws Throwable {
        int[] flags = (int[]) Emulator.get("flags");
        Object boss = Emulator.get("boss");
        Emulator.set("flags", new int[] {3, 40, 0, 0});
        Emulator.set("timeLeft", 10000);
        Emulator.set("counter", 2);
        check("checkSurviveCondition", 0);
        Emulator.set("counter", 3);
        check("checkSurviveCondition", 1);
        Emulator.set("counter", 4);
        check("checkSurviveCondition", 0);
        Emulator.set("timeLeft", 0);
        check("checkSurviveCondition", 2);
        // boss form: the time out sends the boss to the middle; its exit (actionMode 4) decides
        ((int[]) Emulator.get("flags"))[3] = 1;
        Emulator.set("boss", Emulator.get("baseStats"));
        Emulator.set("actionMode", 3);
        check("checkSurviveCondition", 0);
        assertEquals(3, panel(Emulator.get("boss"), "state"));
        assertEquals(120 * PX, panel(Emulator.get("boss"), "targetX"));
        Emulator.set("actionMode", 4);
        check("checkSurviveCondition", 2);
        Emulator.set("timeLeft", 10000);
        check("checkSurviveCondition", 1);
        Emulator.set("actionMode", 3);
        check("checkSurviveCondition", 0);
        Emulator.set("actionMode", 0);
        Emulator.set("boss", boss);
        Emulator.set("flags", flags);
    }

    /** Type 2, wave form: goal row 0 counts the units resting beyond the base and the cards. */
    @Test
    public void waveGoalRowsSendTheTrackOffAndStagesWin() throws Throwable {
        Vector entities = (Vector) Emulator.get("activeEntities");
        Emulator.set("timeLeft", 10000);
        Emulator.set("stageIndex", 0);
        collapsing(false);
        Vector two = new Vector(entities.subList(0, 2));
        Emulator.set("activeEntities", two);
        assertFalse((Boolean) Emulator.call("allSlotsFilled"));
        assertEquals(0, ((int[][]) Emulator.get("menuItems"))[0][0]);
        two.addAll(units(2));
        assertFalse((Boolean) Emulator.call("allSlotsFilled"));
        // rows whose goal is 0 count as met
        assertEquals(1, ((int[][]) Emulator.get("menuItems"))[5][1]);
        two.addAll(units(1));
        // while units are taken off, the count stays at its last value
        collapsing(true);
        assertFalse((Boolean) Emulator.call("allSlotsFilled"));
        collapsing(false);
        panelState(track, 1);
        check("checkWaveCondition", 0);
        assertEquals(2, panel(track, "state"));
        // config[6] 1: the next track comes in from the right
        assertEquals(290, panel(Emulator.get("baseStats"), "posX"));
        Emulator.set("stageIndex", 1);
        check("checkWaveCondition", 1);
        Emulator.set("timeLeft", 0);
        check("checkWaveCondition", 2);
        assertEquals(3, panel(track, "state"));
        Emulator.set("activeEntities", entities);
    }

    static void collapsing(boolean on) throws Exception {
        Emulator.field(Stacker.actor(), "collapsing").set(null, on);
    }

    static void panelState(Object p, int state) throws Exception {
        Emulator.field(p.getClass(), "state").set(p, state);
    }

    /** Type 2, escort form: the time out sends the leader to (120, 160); state 9 decides by actionMode. */
    @Test
    public void escortDecidedWhenTheLeaderIsOff() throws Throwable {
        Emulator.set("timeLeft", 10000);
        panelState(track, 1);
        check("checkEscortCondition", 0);
        Emulator.set("timeLeft", 0);
        check("checkEscortCondition", 0);
        assertEquals(2, panel(track, "state"));
        assertEquals(120, panel(track, "targetX"));
        assertEquals(160, panel(track, "targetY"));
        panelState(track, 9);
        Emulator.set("actionMode", 3);
        check("checkEscortCondition", 1);
        Emulator.set("actionMode", 0);
        check("checkEscortCondition", 2);
        assertEquals(9, panel(track, "state"));
    }

    static int step(Object unit) throws Throwable {
        Emulator.field(unit.getClass(), "processed").set(unit, false);
        MethodHandles.lookup().unreflect(unit.getClass().getMethod("updateIdle")).invokeWithArguments(unit);
        return (Integer) panel(unit, "state");
    }

    /** A unit with nothing under it falls, a card held by its track and a guard's anchor do not; a
     *  unit leaving the view (which only type 2 scrolls) falls off and ends the turn. */
    @Test
    public void unitsFallUnlessHeldAndLeaveByTheView() throws Throwable {
        Vector u = units(3);
        assertEquals(1, step(u.elementAt(0)));
        Emulator.field(Stacker.actor(), "owner").set(u.elementAt(1), track);
        assertEquals(3, step(u.elementAt(1)));
        Emulator.field(Stacker.actor(), "passive").set(u.elementAt(2), true);
        assertEquals(3, step(u.elementAt(2)));
        Object unit = u.elementAt(0);
        ((int[]) panel(unit, "pos"))[0] = 400 * PX;
        Emulator.set("viewLeft", 300 * PX);
        assertEquals(1, step(unit));
        Emulator.set("viewLeft", 0);
        Emulator.set("animating", false);
        assertEquals(4, step(unit));
        assertEquals(true, Emulator.get("animating"));
    }
}
