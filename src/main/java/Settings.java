/**
 * Settings the menu tables depend on.
 */
public final class Settings {

    /** 1 gives the seven-item pause table, with item 49 (CodeTable.initPauseMenu). */
    public static int pauseMenuMode = 1;
}
