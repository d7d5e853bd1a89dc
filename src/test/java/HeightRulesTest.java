import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of modes 0 and 4: level 58 is loaded and played, the state machine is parked on screenMode
 * 3 (no case), then each rule runs through the game's own methods on the level's state.
 */
public class HeightRulesTest {

    static final int PX = 4096;
    static int playMode;

    @BeforeClass
    public static void loadLevel() throws Exception {
        Emulator.toMainMenu();
        Stacker.startFromList(0, 148);
        Stacker.steered();
        playMode = Emulator.getInt("screenMode");
        Emulator.set("screenMode", 3);
        Thread.sleep(300);
        ((byte[]) Emulator.get("saveData"))[39] = 1;
    }

    static void set(String name, Object v) throws Exception {
        Emulator.set(name, v);
    }

    static void setA(String name, Object v) throws Exception {
        Emulator.field(Stacker.actor(), name).set(null, v);
    }

    static int get(String name) throws Exception {
        return Emulator.getInt(name);
    }

    /** The mode's check decides outcome (0 none, 1 won, 2 lost). */
    static void start(int outcome) throws Throwable {
        set("cache", null);
        assertEquals(outcome, Emulator.call("checkStartCondition"));
    }

    static void defend(int outcome) throws Throwable {
        set("cache", null);
        assertEquals(outcome, Emulator.call("checkDefendCondition"));
    }

    /** The tower form: goal 200 px, a minute left, the line at 0, the stack h px high. */
    static void tower(int h) throws Exception {
        int[] f = (int[]) Emulator.get("flags");
        f[0] = 200;
        f[10] = 0;
        f[15] = 0;
        set("timeLeft", 60000);
        set("displayedScore", 0);
        set("blocked", false);
        set("bossDefeated", false);
        set("actionMode", 0);
        setA("travelled", h * PX);
    }

    static Object unit(int color) throws Throwable {
        return MethodHandles.lookup().unreflectConstructor(Stacker.actor().getConstructor(int[].class,
                int.class, int.class)).invokeWithArguments(new int[] {120 * PX, 100 * PX}, 0, color);
    }

    static Vector chain(int color, int n) throws Throwable {
        Vector g = new Vector();
        while (g.size() < n) {
            g.addElement(unit(color));
        }
        return g;
    }

    @Test
    public void towerHeightTimeAndLine() throws Throwable {
        tower(199);
        start(0);
        tower(200);
        start(1);
        tower(50);
        set("timeLeft", 0);
        start(2);
        tower(50);
        set("displayedScore", 60 * PX);
        start(0);
        set("displayedScore", 60 * PX + 1);
        start(2);
        set("bossDefeated", true);
        start(0);
    }

    @Test
    public void twoSidedNeedsBothSidesSettled() throws Throwable {
        tower(10);
        ((int[]) Emulator.get("flags"))[10] = 1;
        set("displayedScore", 500 * PX);
        setA("frontTravelled", 200 * PX);
        setA("backTravelled", 150 * PX);
        setA("collapsing", false);
        start(0);
        setA("backTravelled", 200 * PX);
        setA("airborne", true);
        start(0);
        setA("airborne", false);
        start(1);
    }

    @Test
    public void chainFormCountsChainsOfOneColour() throws Throwable {
        tower(10);
        ((int[]) Emulator.get("flags"))[15] = 1;
        set("chainGoal", 4);
        set("typeGoal", 3);
        set("randomSeed", 2);
        Vector groups = new Vector();
        groups.addElement(chain(1, 4));
        groups.addElement(chain(2, 2));
        groups.addElement(chain(3, 1));
        set("actorGroups", groups);
        start(0);
        assertEquals(4, get("maxChain"));
        assertEquals(2, get("typeCount"));
        assertEquals(0, Emulator.call("countUnitsOfType", 3));
        ((Vector) groups.elementAt(1)).addElement(unit(2));
        start(1);
        groups.removeElementAt(0);
        set("timeLeft", 0);
        start(2);
    }

    @Test
    public void bossTimeOutSendsTheBossToItsExit() throws Throwable {
        Class panel = Emulator.game.getClassLoader().loadClass("Panel");
        Object boss = panel.getConstructor(int.class, int.class).newInstance(6, 9);
        set("boss", boss);
        tower(50);
        set("blocked", true);
        set("timeLeft", 0);
        start(0);
        assertEquals(3, Emulator.field(panel, "state").get(boss));
        // At (120,160) the patrolling boss plays its exit: 32 without the three hits, 31 with them.
        Emulator.field(panel, "layer").set(boss, 16);
        Emulator.field(panel, "posX").set(boss, 120 * PX);
        Emulator.field(panel, "posY").set(boss, 160 * PX);
        Method update = panel.getMethod("update");
        set("cache", null);
        update.invoke(boss);
        assertEquals(32, get("animId"));
        set("cache", null);
        set("actionMode", 3);
        update.invoke(boss);
        assertEquals(31, get("animId"));
        // Both set actionMode 4: lost after the time, won before it.
        set("actionMode", 4);
        start(2);
        set("timeLeft", 1000);
        start(1);
    }

    @Test
    public void chaseHeightLineTimeAndChaser() throws Throwable {
        tower(300);
        ((int[]) Emulator.get("flags"))[1] = 300;
        set("bossMode", false);
        defend(1);
        tower(50);
        set("displayedScore", 61 * PX);
        defend(2);
        tower(50);
        set("timeLeft", 0);
        defend(2);
        // The boss form: three hits win; the carried unit out of view loses once the intro is over.
        tower(50);
        set("bossMode", true);
        set("actionMode", 3);
        defend(1);
        set("actionMode", 0);
        Object chaser = unit(0);
        setA("chaser", chaser);
        ((int[]) Stacker.af(chaser, "pos"))[1] = get("viewTop") - get("attackRange") - 40 * PX;
        Stacker.actor().getMethod("refresh").invoke(chaser);
        set("countdownTicks", 10);
        defend(0);
        set("countdownTicks", 0);
        defend(2);
        set("bossMode", false);
        setA("chaser", null);
    }

    @Test
    public void tutorialLevelsCancelALoss() throws Throwable {
        set("gamePaused", true);
        set("levelAborted", true);
        tower(50);
        set("currentLevel", 55);
        set("timeLeft", 0);
        set("outcome", 0);
        set("cache", null);
        Emulator.call("checkOutcome");
        assertEquals(0, get("outcome"));
        assertEquals(41, get("animId"));
        set("timeLeft", 60000);
        set("displayedScore", 100 * PX);
        set("cache", null);
        Emulator.call("checkOutcome");
        assertEquals(56, get("animId"));
        set("currentLevel", 58);
        set("cache", null);
        Emulator.call("checkOutcome");
        assertEquals(2, get("outcome"));
        set("outcome", 0);
        set("gamePaused", false);
    }

    @Test
    public void offBalanceStackEarnsAThousandEveryTenSeconds() throws Throwable {
        tower(50);
        set("currentLevel", 58);
        setA("balanceActive", true);
        setA("balance", 524288 + 200000);
        set("skipIntro", false);
        set("cache", null);
        Emulator.call("renderHud");
        assertEquals(47, get("animId"));
        set("cache", null);
        int score = get("levelScore");
        set("comboTimer", 9999);
        Emulator.call("renderHud");
        assertEquals(score + 1000, get("levelScore"));
        set("comboTimer", 5000);
        setA("balance", 524288 + 190000);
        Emulator.call("renderHud");
        assertEquals(0, get("comboTimer"));
    }

    @Test
    public void pickupsTouchingTheUnitAddTimeOrScore() throws Throwable {
        Object p = Emulator.get("player");
        int[] at = (int[]) Stacker.af(p, "pos");
        Class panel = Emulator.game.getClassLoader().loadClass("Panel");
        set("timeLeft", 30000);
        int score = get("levelScore");
        for (int variant = 0; variant < 2; variant++) {
            // Let go by its unit, a pickup wanders; touching the steered unit collects it.
            Object pickup = Emulator.call("spawnEntity", 0, at[0], at[1], 5, variant);
            Emulator.field(panel, "state").set(pickup, 2);
            Emulator.field(panel, "target").set(pickup, unit(2));
            panel.getMethod("update").invoke(pickup);
            assertEquals(3, Emulator.field(panel, "state").get(pickup));
        }
        assertEquals(40000, get("timeLeft"));
        assertEquals(score + 1000, get("levelScore"));
    }

    /** Puts a resting unit at (x, y); a pinned one holds where it is put. */
    static void rest(Object unit, int x, int y, boolean pinned) throws Throwable {
        int[] pos = (int[]) Stacker.af(unit, "pos");
        pos[0] = x;
        pos[1] = y;
        Emulator.field(Stacker.actor(), "pinned").set(unit, pinned);
        Emulator.field(Stacker.actor(), "landed").set(unit, true);
        MethodHandles.lookup().unreflect(Stacker.actor().getMethod("refresh")).invoke(unit);
        ((Vector) Emulator.get("activeEntities")).addElement(unit);
    }

    @Test
    public void unitWedgedOverAnEdgeRestsAndTheNextUnitComes() throws Throwable {
        // b hangs past the left edge of a, and c stands in the way on that side
        Object a = unit(0), b = unit(0), c = unit(0);
        int w = (Integer) Stacker.af(a, "right") - (Integer) Stacker.af(a, "left");
        int h = (Integer) Stacker.af(a, "top") - (Integer) Stacker.af(a, "bottom");
        rest(a, 120 * PX, 400 * PX, true);
        int x = (Integer) Stacker.af(a, "left") - 2 * PX;
        rest(b, x, 400 * PX + h, false);
        rest(c, x - w, 400 * PX + h, true);
        Vector active = (Vector) Emulator.get("activeActors");
        active.removeAllElements();
        set("animating", true);
        for (int f = 0; f < 10; f++) {
            set("cache", null);
            Emulator.call("updateScrollingStage");
        }
        assertEquals(3, Stacker.af(b, "state"));
        assertEquals(x, Stacker.x(b));
        assertEquals(1, active.size());
        assertEquals(0, Stacker.af(active.elementAt(0), "state"));
        ((Vector) Emulator.get("activeEntities")).removeAll(java.util.Arrays.asList(a, b, c));
    }

    @Test
    public void unitTurnedHalfACircleLandsAndTheNextUnitComes() throws Throwable {
        tower(0);
        set("screenMode", playMode);
        Object unit = Stacker.steered();
        // upright: four turns with UP take it half a circle round
        Emulator.field(Stacker.actor(), "angle").set(unit, 524288);
        for (int i = 0; i < 4; i++) {
            Emulator.key(Emulator.UP);
        }
        set("chainCount", 1);
        Stacker.hold(Emulator.DOWN);
        long end = System.currentTimeMillis() + 20000;
        while (Stacker.inSequence() || Emulator.get("player") == unit
                || (Integer) Stacker.af(Emulator.get("player"), "state") != 0) {
            Stacker.until("no next unit", end);
            Thread.sleep(50);
        }
        Stacker.hold(0);
        set("screenMode", 3);
        assertEquals(0, get("chainCount"));
    }

    @Test
    public void cameraClimbsWithTheStack() throws Throwable {
        tower(200);
        set("viewTop", 290 * PX);
        for (int i = 0; i < 5; i++) {
            Emulator.call("updateCamera");
            assertEquals(Math.min(298 + 8 * i, 320) * PX, get("viewTop"));
        }
    }
}
