import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules modes 0 and 4 are decided by: checkStartCondition, checkDefendCondition, the loss
 * levels 54-56 cancel, the colour chains, the boss's exit, the off-balance bonus, the combo grades
 * and the camera. Level 58 is loaded and played; then the state machine is parked on mode2 3 (a
 * state with no case) and each rule is driven through the game's own methods.
 */
public class HeightRulesTest {

    static final int PX = 4096;

    @BeforeClass
    public static void loadLevel() throws Exception {
        Emulator.toMainMenu();
        Stacker.startFromList(0, 148);
        Stacker.steered();
        Emulator.set("mode2", 3);
        Thread.sleep(300);
        ((byte[]) Emulator.get("saveData"))[39] = 1;
    }

    static void set(String name, Object v) throws Exception {
        Emulator.set(name, v);
    }

    static void setA(String name, Object v) throws Exception {
        Emulator.field(Stacker.actor(), name).set(null, v);
    }

    static int[] flags() throws Exception {
        return (int[]) Emulator.get("flags");
    }

    /**
     * Calls a GameCanvas method through a method handle: Method.invoke, repeated, would have the JDK
     * define its generated accessor in the MIDlet's class loader, which refuses it.
     */
    static Object run(String name, Object... args) throws Throwable {
        Method[] ms = Emulator.game.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return MethodHandles.lookup().unreflect(ms[i]).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int call(String check) throws Throwable {
        set("cache", null);
        return (Integer) run(check);
    }

    /** Goal 200 px, plenty of time, line at 0, stack at h px: the tower form. */
    static void tower(int h) throws Exception {
        int[] f = flags();
        f[0] = 200;
        f[10] = 0;
        f[15] = 0;
        set("gameMode", 0);
        set("distance", 60000);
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
        for (int i = 0; i < n; i++) {
            g.addElement(unit(color));
        }
        return g;
    }

    @Test
    public void towerIsWonAtTheGoalAndLostToTimeOrLine() throws Throwable {
        tower(199);
        assertEquals(0, call("checkStartCondition"));
        tower(200);
        assertEquals(1, call("checkStartCondition"));
        flags()[0] = -200;
        assertEquals(1, call("checkStartCondition"));
        tower(50);
        set("distance", 0);
        assertEquals(2, call("checkStartCondition"));
        tower(50);
        set("displayedScore", 60 * PX);
        assertEquals(0, call("checkStartCondition"));
        set("displayedScore", 60 * PX + 1);
        assertEquals(2, call("checkStartCondition"));
        set("bossDefeated", true);
        assertEquals(0, call("checkStartCondition"));
        set("bossDefeated", false);
        set("cache", new int[4]);
        assertEquals(0, run("checkStartCondition"));
        set("cache", null);
    }

    @Test
    public void twoSidedNeedsBothSidesAndIgnoresTheLine() throws Throwable {
        tower(10);
        flags()[10] = 1;
        set("displayedScore", 500 * PX);
        setA("frontTravelled", 200 * PX);
        setA("backTravelled", 150 * PX);
        setA("airborne", false);
        setA("collapsing", false);
        assertEquals(0, call("checkStartCondition"));
        setA("backTravelled", 200 * PX);
        setA("airborne", true);
        assertEquals(0, call("checkStartCondition"));
        setA("airborne", false);
        assertEquals(1, call("checkStartCondition"));
        flags()[10] = 0;
    }

    @Test
    public void chainFormCountsChainsOfOneColour() throws Throwable {
        tower(10);
        flags()[15] = 1;
        set("lastMenu", 4);
        set("progressA", 3);
        set("randomSeed", 2);
        Vector groups = new Vector();
        groups.addElement(chain(1, 4));
        groups.addElement(chain(2, 2));
        set("actorGroups", groups);
        assertEquals(0, call("checkStartCondition"));
        assertEquals(4, Emulator.getInt("maxChain"));
        assertEquals(2, Emulator.getInt("bonusCount2"));
        ((Vector) groups.elementAt(1)).addElement(unit(2));
        assertEquals(1, call("checkStartCondition"));
        assertEquals(3, Emulator.getInt("bonusCount2"));
        // A single unit is no chain.
        assertEquals(0, run("countUnitsOfType", 3));
        groups.addElement(chain(3, 1));
        assertEquals(0, run("countUnitsOfType", 3));
        groups.removeElementAt(0);
        set("distance", 0);
        assertEquals(2, call("checkStartCondition"));
        flags()[15] = 0;
    }

    @Test
    public void bossLevelTimeOutSendsTheBossAwayAndItsExitDecides() throws Throwable {
        Class panel = Emulator.game.getClassLoader().loadClass("Panel");
        Object boss = panel.getConstructor(int.class, int.class).newInstance(6, 9);
        set("boss", boss);
        tower(50);
        set("blocked", true);
        set("distance", 0);
        assertEquals(0, call("checkStartCondition"));
        assertEquals(3, Emulator.field(panel, "state").get(boss));
        assertEquals(120 * PX, Emulator.field(panel, "targetX").get(boss));
        assertEquals(160 * PX, Emulator.field(panel, "targetY").get(boss));
        // At the target the approach boss starts its exit: 32 without the three hits, 31 with them.
        Emulator.field(panel, "layer").set(boss, 16);
        Emulator.field(panel, "posX").set(boss, 120 * PX);
        Emulator.field(panel, "posY").set(boss, 160 * PX);
        set("cache", null);
        panel.getMethod("update").invoke(boss);
        assertEquals(32, Emulator.getInt("animId"));
        set("cache", null);
        set("actionMode", 3);
        panel.getMethod("update").invoke(boss);
        assertEquals(31, Emulator.getInt("animId"));
        // Their end sets actionMode 4: a loss once the time is out, a win before.
        set("actionMode", 4);
        assertEquals(2, call("checkStartCondition"));
        set("distance", 1000);
        assertEquals(1, call("checkStartCondition"));
        set("blocked", false);
        set("actionMode", 0);
        set("cache", null);
    }

    @Test
    public void chaseIsWonAtItsGoalAndLostToLineTimeOrTheChaser() throws Throwable {
        tower(299);
        flags()[1] = 300;
        set("bossMode", false);
        assertEquals(0, call("checkDefendCondition"));
        setA("travelled", 300 * PX);
        assertEquals(1, call("checkDefendCondition"));
        setA("travelled", 50 * PX);
        set("displayedScore", 61 * PX);
        assertEquals(2, call("checkDefendCondition"));
        set("displayedScore", 0);
        set("distance", 0);
        assertEquals(2, call("checkDefendCondition"));
        // The boss form: three hits win; the carried unit falling out of view loses.
        set("distance", 60000);
        set("bossMode", true);
        set("actionMode", 3);
        assertEquals(1, call("checkDefendCondition"));
        set("actionMode", 0);
        Object chaser = unit(0);
        setA("chaser", chaser);
        set("countdownTicks", 0);
        int view = Emulator.getInt("cameraX") - Emulator.getInt("attackRange");
        ((int[]) Stacker.af(chaser, "pos"))[1] = view - 40 * PX;
        Stacker.actor().getMethod("refresh").invoke(chaser);
        assertEquals(2, call("checkDefendCondition"));
        set("countdownTicks", 10);
        assertEquals(0, call("checkDefendCondition"));
        set("countdownTicks", 0);
        set("bossMode", false);
        setA("chaser", null);
    }

    @Test
    public void tutorialLevelsCancelALossOthersRecordIt() throws Throwable {
        set("hasSave", true);
        set("levelAborted", true);
        tower(50);
        set("currentLevel", 55);
        set("distance", 0);
        set("battleMode", 0);
        set("cache", null);
        run("updateGame2");
        assertEquals(0, Emulator.getInt("battleMode"));
        assertEquals(41, Emulator.getInt("animId"));
        set("distance", 60000);
        set("displayedScore", 100 * PX);
        set("cache", null);
        run("updateGame2");
        assertEquals(0, Emulator.getInt("battleMode"));
        assertEquals(56, Emulator.getInt("animId"));
        set("currentLevel", 58);
        set("enemyLimit", 0x01020304);
        set("cache", null);
        run("updateGame2");
        assertEquals(2, Emulator.getInt("battleMode"));
        assertEquals(true, Emulator.get("crashed"));
        byte[] save = (byte[]) Emulator.get("saveData");
        assertEquals(1, save[144]);
        assertEquals(4, save[147]);
        set("battleMode", 0);
        set("crashed", false);
        set("hasSave", false);
        set("levelAborted", false);
    }

    @Test
    public void offBalanceStackEarnsAThousandEveryTenSeconds() throws Throwable {
        tower(50);
        set("currentLevel", 58);
        set("bossSeen", false);
        setA("frozen", false);
        setA("balanceActive", true);
        setA("balance", 524288 + 200000);
        set("skipIntro", false);
        set("cache", null);
        run("renderHud");
        assertEquals(47, Emulator.getInt("animId"));
        set("cache", null);
        int score = Emulator.getInt("enemyLimit");
        set("comboTimer", 9999);
        run("renderHud");
        assertEquals(score + 1000, Emulator.getInt("enemyLimit"));
        assertEquals(0, Emulator.getInt("comboTimer"));
        set("comboTimer", 5000);
        setA("balance", 524288 + 190000);
        run("renderHud");
        assertEquals(0, Emulator.getInt("comboTimer"));
        setA("balance", 524288 + 200000);
        setA("balanceActive", false);
        run("renderHud");
        assertEquals(0, Emulator.getInt("comboTimer"));
        assertEquals(score + 1000, Emulator.getInt("enemyLimit"));
    }

    @Test
    public void landedUnitsAreGradedForTheComboText() throws Throwable {
        tower(50);
        Object u = unit(0);
        Emulator.field(Stacker.actor(), "state").set(u, 3);
        int bottom = (Integer) Stacker.actor().getMethod("getBottom").invoke(u);
        setA("topLimit", bottom - PX);
        set("comboLevel", 0);
        run("setComboLevel", u);
        assertTrue(Emulator.getInt("comboLevel") >= 3);
        assertEquals(2000, Emulator.getInt("comboTimer2"));
        setA("topLimit", bottom + PX);
        set("displayedScore", bottom);
        set("cameraX", bottom + 100 * PX);
        set("comboLevel", 0);
        run("setComboLevel", u);
        assertEquals(2, Emulator.getInt("comboLevel"));
        set("displayedScore", bottom + 1);
        run("setComboLevel", u);
        assertEquals(2, Emulator.getInt("comboLevel"));
        set("comboLevel", 0);
        run("setComboLevel", u);
        assertEquals(1, Emulator.getInt("comboLevel"));
    }

    @Test
    public void cameraClimbsWithTheStackByEightPixels() throws Throwable {
        tower(200);
        set("cameraX", 290 * PX);
        int[] seen = new int[6];
        for (int i = 0; i < seen.length; i++) {
            run("updateCamera");
            seen[i] = Emulator.getInt("cameraX") / PX;
        }
        assertEquals(298, seen[0]);
        assertEquals(306, seen[1]);
        assertEquals(320, seen[5]);
    }
}
