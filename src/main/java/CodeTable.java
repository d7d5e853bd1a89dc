/**
 * Tables of instruction codes, selected by the code mode.
 */

public final class CodeTable {
    //-----------------------------------------------------------------------------------------
    /* Load code count and positions */

    public static int codeCount = 8;
    /**
     * initCodes overwrites these positions for the chosen mode; before it runs they hold these
     * defaults.
     */
    public static int optionalIndex = 1;
    public static int secondIndex = 2;
    public static int penultimateIndex = 5;
    public static int lastIndex = 6;

    /**
     * Computed once, when the class loads, through MathUtil.toFixed.
     */
    public static final int FIXED_120 = MathUtil.toFixed(120);

    /* Opcode categories */

    public static int OPCODES_LOAD[] = { 2,34, 3,7,8,9,10 };
    public static final int OPCODES_LOAD2[] = { 60,61 };
    public static int OPCODES_LOAD3 = 7;
    public static final int OPCODES_WORK[] = { 20,25 };
    public static final int OPCODES_CR[] = { 4,27,28,29,32,33 };
    public static final int OPCODES_ITER[] = { 75,76,77,78,79,81,82 };
    public static final int OPCODES_NCTRL[] = { 83,84,85,86,87 };
    public static final int OPCODES_LENGTH[] = { 88,89,90,94,95,96 };

    /**
     * This table is the source of CODES_LOAD in both modes.
     */
    public static final int OPCODES_FX[] = { 47, 48, 8, 7, 49, 51, 10 };
    public static final int OPCODES_MFX[] = { 36, 39, 40, 38, 37, 41, 42, 43 };
    public static final int OPCODES_CRX[] = { 64, 66, 67, 70 };
    public static int OPCODES_GET[] = { 16, 106, 107, 108, 110 };

    static {
        int[] fxValues = { 106, 107, 108 };
    }

    /* Opcode table to be used */

    public static int[] CODES_LOAD;

    //-----------------------------------------------------------------------------------------
    /* Initializations */

    /**
     * Sets up the load code table for the current code mode.
     */

    public static void initCodes() {
        // codeMode 1 selects the full seven-entry table; any other value selects the six-entry
        // one.
        boolean bValidJava;
        int i;

        /* Select the appropriate opcode table */

        bValidJava = (Settings.codeMode==1)?(true):(false);

        /* Establish the tables */

        if (bValidJava) {
            // A fresh array is filled, so later writes to CODES_LOAD leave OPCODES_FX unchanged.
            CODES_LOAD = new int[OPCODES_FX.length];
            for (i=0; i<OPCODES_FX.length; i++) CODES_LOAD[i] = OPCODES_FX[i];

            // Here codeCount matches the table length of 7, and optionalIndex 4 points at the
            // entry the other mode drops.
            codeCount = 7;
            optionalIndex = 4;

            secondIndex = 1;
            penultimateIndex = 5;
            lastIndex = 6;

        } else {
            CODES_LOAD = new int[OPCODES_FX.length-1];

            // Same codes without the one at index 4
            CODES_LOAD[0] = OPCODES_FX[0];
            CODES_LOAD[1] = OPCODES_FX[1];
            CODES_LOAD[2] = OPCODES_FX[2];
            CODES_LOAD[3] = OPCODES_FX[3];
            CODES_LOAD[4] = OPCODES_FX[5];
            CODES_LOAD[5] = OPCODES_FX[6];

            // Positions after the dropped entry shift down by one: penultimateIndex 4 names
            // OPCODES_FX[5] and lastIndex 5 names OPCODES_FX[6]; optionalIndex keeps its earlier
            // value.
            codeCount = 6;

            secondIndex = 1;
            penultimateIndex = 4;
            lastIndex = 5;

        }

    }

}
