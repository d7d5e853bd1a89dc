/**
 * The menus' label ids: each entry is drawn as labels[id] and handled as its action. The pause
 * menu is chosen by the pause menu mode.
 */

public final class CodeTable {
    //-----------------------------------------------------------------------------------------
    /* Pause menu size and the rows of its items */

    public static int pauseMenuSize = 8;
    /**
     * initPauseMenu overwrites these rows for the chosen mode; before it runs they hold these
     * defaults.
     */
    public static int restartItem = 1;
    public static int retryItem = 2;
    public static int mainMenuItem = 5;
    public static int exitItem = 6;

    /**
     * Computed once, when the class loads, through MathUtil.toFixed.
     */
    public static final int FIXED_120 = MathUtil.toFixed(120);

    /* Menu tables */

    public static int MAIN_MENU[] = { 2,34, 3,7,8,9,10 };
    public static final int CONFIRM_MENU[] = { 60,61 };
    public static int MAIN_MENU_SIZE = 7;
    public static final int SETTINGS_MENU[] = { 20,25 };
    public static final int HELP_MENU[] = { 4,27,28,29,32,33 };
    public static final int TIP_PAGES[] = { 75,76,77,78,79,81,82 };
    public static final int HELP_PAGES[] = { 83,84,85,86,87 };
    public static final int LEGEND_ENTRIES[] = { 88,89,90,94,95,96 };

    /**
     * This table is the source of PAUSE_MENU in both modes.
     */
    public static final int PAUSE_ITEMS[] = { 47, 48, 8, 7, 49, 51, 10 };
    public static final int COLLECTION_MENU[] = { 36, 39, 40, 38, 37, 41, 42, 43 };
    public static final int CHALLENGE_MENU[] = { 64, 66, 67, 70 };
    public static int EXTRAS_MENU[] = { 16, 106, 107, 108, 110 };

    /* Pause menu table to be used */

    public static int[] PAUSE_MENU;

    //-----------------------------------------------------------------------------------------
    /* Initializations */

    /**
     * Sets up the pause menu table for the current pause menu mode.
     */

    public static void initPauseMenu() {
        // pauseMenuMode 1 selects the full seven-entry table; any other value selects the
        // six-entry one.
        int i;

        /* Establish the tables */

        if (Settings.pauseMenuMode == 1) {
            // A fresh array is filled, so later writes to PAUSE_MENU leave PAUSE_ITEMS unchanged.
            PAUSE_MENU = new int[PAUSE_ITEMS.length];
            for (i=0; i<PAUSE_ITEMS.length; i++) PAUSE_MENU[i] = PAUSE_ITEMS[i];

            // Here pauseMenuSize matches the table length of 7, and restartItem 4 points at the
            // entry the other mode drops.
            pauseMenuSize = 7;
            restartItem = 4;

            retryItem = 1;
            mainMenuItem = 5;
            exitItem = 6;

        } else {
            PAUSE_MENU = new int[PAUSE_ITEMS.length-1];

            // Same items without the one at index 4
            PAUSE_MENU[0] = PAUSE_ITEMS[0];
            PAUSE_MENU[1] = PAUSE_ITEMS[1];
            PAUSE_MENU[2] = PAUSE_ITEMS[2];
            PAUSE_MENU[3] = PAUSE_ITEMS[3];
            PAUSE_MENU[4] = PAUSE_ITEMS[5];
            PAUSE_MENU[5] = PAUSE_ITEMS[6];

            // Positions after the dropped entry shift down by one: mainMenuItem 4 names
            // PAUSE_ITEMS[5] and exitItem 5 names PAUSE_ITEMS[6]; restartItem keeps its earlier
            // value.
            pauseMenuSize = 6;

            retryItem = 1;
            mainMenuItem = 4;
            exitItem = 5;

        }

    }

}
