import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state here is static, so every GameCanvas instance, and the Runnable started
 * from it, reads and writes the same fields. Only the private non-static fields near the end
 * belong to a single instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * This is typed as GloftWOBL, while the private midlet field further down is typed as plain
     * MIDlet. Both are static, so they outlive any one canvas.
     */
    public static GloftWOBL midlet2;

    public static Display display;

    /**
     * A Graphics passed to paint is valid only during that call. A reference kept in a static must
     * come from an offscreen Image if it is drawn on outside paint.
     */
    public static Graphics graphics;

    public static boolean paused;

    public static int mode2;

    public static long frameTime;

    public static long lastTime;

    public static boolean musicStarted;

    public static boolean dirty;

    public static int heldKeys;

    public static int keyState;

    public static int level;

    public static int menuIndex;

    public static int menuCount;

    public static int cursorPosition;

    public static int phase2;

    public static int subState2;

    public static boolean soundOn;

    public static boolean canScroll;

    public static boolean inputLocked;

    public static boolean hudDirty;

    public static boolean inputLocked2;

    public static boolean gameOver4;

    public static boolean drawPending;

    public static int animFrame3;

    public static boolean dirty2;

    public static boolean hasBonus;

    public static boolean flagB;

    public static boolean hasHint;

    public static boolean fastMode;

    public static int scrollOffset;

    public static int fadeTarget;

    public static boolean hasFocus;

    public static boolean fireHeld;

    public static boolean dialogOpen;

    public static boolean firstRun;

    /**
     * Blank final: Java requires it to be assigned exactly once during class initialization. It is
     * not a compile-time constant, so other classes read it at run time instead of copying its
     * value, and changing the assignment needs only this class rebuilt. The same holds for the
     * other blank final ints below.
     */
    public static final int boardLeft;

    public static final int MODE_PLAY;

    public static final int cellSize;

    public static final int boardColumns;

    public static final int boardRows;

    public static final int headerHeight;

    public static final int ACTION_A;

    public static final int MODE_PAUSE;

    public static final int MODE_MENU;

    public static final int BOTTOM_MARGIN;

    public static final int MODE_LOAD;

    public static final int TOP_MARGIN;

    public static int dropDelay;

    public static long frameDelta;

    public static int speedScale;

    public static long lastTickTime;

    public static long fpsWindowStart;

    public static int fps;

    public static int frameCounter2;

    static boolean gameOver2;

    /**
     * Only the array reference is final; its elements can still be written, and every reader sees
     * such a write. This applies to every static final array in this class.
     */
    static final int LEVEL_OFFSETS[];

    static final int cheatSeqB[];

    static final int cheatSeqC[];

    static final int ITEM_IDS[];

    static final int ANIM_FRAMES[];

    static int cheatIndex;
    static int cheatMode;
    public static boolean fullRedraw;

    /**
     * Vector locks each single call only. Iterating one of these while another thread adds or
     * removes elements needs a synchronized block on that vector, or indices can go stale
     * mid-loop.
     */
    static Vector activeActors;
    static Vector activeEntities;
    static Actor player;
    static Vector actorList;
    static Vector effects;
    static Vector actorGroups;
    static Vector baseObjects;

    public static int distance;

    public static int curPos;

    public static int elapsed;

    public static int hintTimer;

    static Panel[] buttonList;
    static Panel activeButton;
    static Panel background;
    static Panel boss;
    static Panel aiStats;
    static Panel bottomPanel;

    static Vector baseSprites;
    static Vector pending;
    static Panel activeTrack;
    static Panel baseStats;
    static int stageIndex;
    static Vector cards;

    public static long elapsedMs;

    public static boolean gameOver;

    public static long deadlineMs;

    public static int score;

    public static int score2;

    public static boolean autoAdvance;

    public static int lastLevel;

    public static boolean autoPlay;

    public static boolean canMove;

    public static int coinCount;

    public static boolean inMenu;

    public static long elapsedMs2;

    public static int actionMode;

    public static long bonusTime;

    public static boolean bonusPending;

    public static int cursorRow;

    public static boolean hasSaveData;

    public static int branchChance;

    public static final int fadeTable[];

    public static boolean allowInput;

    public static boolean canMove2;

    public static boolean canDrop;

    public static boolean spawnReady;

    public static boolean showHelp;

    public static boolean busy;

    public static int focusIndex;

    public static boolean hasPendingItem;

    public static boolean hasPendingLevel;

    public static int currentMode;

    public static boolean cheatMode2;

    public static int subState;

    public static byte saveBuffer[];

    public static int prevFrameRate;

    public static boolean hasSave;

    public static int cellState[];

    public static final byte MAP_DATA[];

    public static final int MAP_OFFSETS[];

    public static boolean gameOver3;

    public static int stackDepth;

    public static int[][] menuTable;

    static int animFrame;

    public static int cursorX;

    public static boolean aligned;

    public static int cursorY;

    public static int transitionStep;

    public static int dragY;

    public static int dragState;

    public static int dialogTimer;

    public static int barPosition;

    public static int barOffset;

    public static boolean dirtyScreen;

    public static boolean compactLayout;

    public static boolean backPressed;

    public static boolean fromMenu;

    static int actionTimer;

    static int bonusCount;

    static int chainCount;

    static int bonusBase;

    public static int introTicks;

    static Image splashImage;

    public static boolean gameStarted;

    public static int lastKey;

    public static int screenWidth;

    public static int screenHeight;

    public static int marginX;

    public static int marginY;

    public static final int boardRight;

    public static final int boardBottom;

    public static int minPosition;

    public static int offsetY;

    public static int leftBound;

    public static int rightBound;

    public static int deltaX;

    static int countdownTicks;

    static int fadeStart;

    static long elapsedMs3;

    static int frameCount;

    static final int colors[];

    static final int paletteAlt[];

    public static int statValues[];

    public static long bannerStart;

    public static int bannerFrames;

    private static final short glyphData[][];

    static final int charGap[];

    static final int fontIds[];

    public static int textWidth;

    public static int textHeight;

    public static boolean singleLine;

    public static int textStart;

    public static String labels[];

    static Resources resources;

    public static boolean centerText;

    public static int textClipWidth;

    public static final int cellSize2;

    public static final int attackRange;

    public static final int FLAG_HIT;

    public static final int maxStepUp;

    public static final int maxStepDown;

    public static final int FLAG_MIN;

    public static int cameraX;

    public static int scrollOffset2;

    public static int fadeTarget2;

    public static int cardsLeft;

    public static boolean bossSeen;

    public static boolean blocked;

    public static int displayedScore;

    public static int currentAction;

    public static boolean actionPending;

    public static int velocity;

    public static boolean baseAlert;

    public static Vector freeSprites;
    public static Vector usedSprites;
    public static Vector entities;
    public static Sprite sprites[];
    public static Image images[];

    public static byte infoData[];

    public static byte condData[];

    public static int condFlags[];

    public static boolean condState[];

    public static boolean condResult[];

    public static int layoutA[];

    public static int layoutB[];

    public static int layoutC[];

    public static int flags[];

    public static int gameMode;

    public static int segmentCount;

    static int dataStart;

    static int dataOffset;

    public static String introText;

    public static boolean frameReady;

    public static Graphics backBuffer;

    public static String hintText;

    public static int countA;

    public static int countB;

    public static int introFrames;

    public static int mapGrid[];

    public static int battleMode;

    public static int bonus;

    public static int lastMenu;

    public static int randomSeed;

    public static int progressA;

    public static int bonusCount2;

    public static boolean levelAborted;

    public static int menuItems[][];

    public static int scrollCenter;

    public static int counter;

    static boolean anyActive;

    public static int minY;

    public static boolean debugMode;

    public static boolean bannerActive;

    public static int bannerTimer;

    public static int bannerPos;

    public static Vector eventQueue;

    public static Vector bannerItems;

    public static boolean bannerPhase;

    public static boolean bannerStarted;

    static String hudLabels[];

    public static boolean paused2;

    public static long distanceTravelled;

    public static int activeSlot;

    public static int boundX;

    public static int boundY;

    public static boolean pauseAll;

    public static int comboTimer;

    public static final int bonusKind;

    public static boolean skipIntro;

    public static boolean isLocked;

    public static int popupTimer;

    public static int cooldown;

    public static int lastSecond;

    public static int blinkFrame;

    public static int altIndex;

    public static final int stringIds[];

    public static int lockY;

    public static int enemyLimit;

    public static int effectKinds[];

    public static long effectTimes[];

    public static int effectLife[];

    public static int effectX[];

    public static int effectY[];

    public static int effectIndex;

    public static boolean isInteractive;

    public static int comboLevel;

    public static int comboTimer2;

    public static int cooldown2;

    public static int endStep;

    public static int endRadius;

    public static final int fadeLevels[];

    public static int currentSlot;

    public static int currentLevel;

    public static int idCounter;

    public static boolean isFading;

    public static boolean isFadeIn;

    public static boolean musicOn;

    public static boolean crashed;

    public static int randomChance;

    public static final int borderWidth;

    public static int borderStyle;

    public static int blockedCells[][];

    public static boolean borderVisible;

    public static int forcedType;

    public static boolean alternate;

    public static int altColor;

    public static int defaultColor;

    public static boolean bossMode;

    public static int bossTimer;

    public static int bossSpawns;

    public static boolean bossReady;

    public static Actor renderer;

    public static final int highlightIds[];

    public static final int bonusIds[];

    public static int slotIndex;

    public static int highlightY;

    public static int cellCount;

    public static int itemCount;

    public static int cursorCell[];

    public static long blinkTimer;

    static int animMode;

    static int curX;

    static int curY;

    static int cursorX2;

    static int cursorY2;

    static int bitfieldSeed;

    static int clipX;

    static int clipY;

    static final int rowCounts[];

    static long timerStart;
    static int timerTicks;

    public static int curtainWidth;

    public static boolean hintShown;

    public static final int spinTable[];

    public static final int pieceCosts[];

    public static final int pieceLevels[];

    public static String hudText;

    public static int hudLevel;

    public static int animFrame2;

    public static boolean menuReady;

    public static boolean levelReady;

    public static int hasItem;

    public static boolean hasHelp;

    public static int blinkRow;

    public static boolean isBlinking;

    public static int hitX;

    public static int hitY;

    public static Panel activePanel;

    public static int textX;

    public static int effects2[];

    /**
     * A RecordStore opened several times stays open until closeRecordStore has been called the
     * same number of times. With a single static reference, every open must be matched by a close
     * on it.
     */
    static RecordStore recordStore;

    static RecordEnumeration recordEnum;

    public static byte saveData[];

    public static final int levelInfo[];

    public static boolean bonusUnlocked;

    public static int animFrameCount;

    public static byte animFrames[];

    public static byte animFramesAlt[];

    public static byte frameYs[];

    public static byte animOrder[];

    public static int animTimings[];

    public static int cellLinks[][];

    public static int speedTable[];

    public static final int colors2[];

    public static int bonusTotal;

    public static int fuel;

    public static int maxChain;

    public static int resetCount;

    public static int bonusA;

    public static int bonusB;

    public static int maxMultiplier;

    public static int totalScore;

    public static int extraA;

    public static int bestChain;

    public static int extraC;

    public static int extraD;

    public static int blockCounts[];

    public static int blockWidths[];

    public static int soundIds[];

    public static final int levelSpawns[][][];

    public static int comboCount;

    public static boolean resultSaved;

    public static boolean isGameReady;

    public static int headerLabels[];

    public static int bestTimes[][];

    public static final int gridBounds[];

    public static final int digitKeys[];

    public static final int keyMap[];

    public static int currentTab;

    public static int columnCount;

    public static int columnData[];

    public static int rowCount;

    public static int rowOffset;

    public static int lastTab;

    public static boolean bossDefeated;

    public static final int dragThreshold;

    public static int buildProgress;

    public static int animFrames2[][];

    public static int cache[];

    public static int animStart;

    public static int animEnd;

    public static int animId;

    public static int animState;

    public static int animFrameIndex;

    public static int centerX;

    public static int animCounter;

    public static int textPos;

    public static long lastDrawTime;

    public static long idleTimeout;

    public static int queueCodes[];

    public static String labels2[];

    public static int queueSize;

    public static int queueHead;

    public static int queuedArg;

    public static String lastLine;

    public static int lastKey2;

    public static int foregroundColor;

    public static int accentColor;

    static boolean isHighlighted;

    public static int lastRowY;

    public static int lastColX;

    public static int dragX;

    public static int dragY2;

    public static boolean isConfirm;

    public static int dragDX;

    public static int comboCount2;

    public static int bestSlot;

    public static int dragStepX;

    public static int dragStepY;

    public static int hitIndex;

    public static int columns;

    public static int hitRowCount;

    public static int hitRegions[][];

    public static int positionTable[][];

    public static boolean isMuted;

    public static boolean isLocked2;

    public static boolean isSaveOk;

    public static boolean downHeld;

    public static boolean showGrid;

    public static boolean hasItems;

    public static int bossTable[][][];

    /**
     * Static, so the media Player survives the canvas being replaced. It keeps its device
     * resources until it is closed.
     */
    static Player player2;
    static byte[][] bossFrames;
    static int bossIndex;
    static int bossSlot;
    static int bossState;
    static boolean isBossAlive;
    static final int bossSpawnIds[];

    public static boolean hasPendingInput;

    public static int inputDelay;

    private static String fileNames[];

    private static byte data[];

    /**
     * Instance fields from here on start fresh for each new GameCanvas. Decoding begins at index 0
     * and loadStep at 2 for every instance.
     */
    private int decodeIndex = 0;

    private int frameInterval;

    private long endTime;

    private static long initTime;

    private static MIDlet midlet;

    private Image image;

    private byte loadStep = 2;

    /**
     * There is one slot for each byte value. Java bytes are signed, so an index taken from a byte
     * must be masked with 0xFF first. Otherwise values 128 to 255 come out negative and throw
     * ArrayIndexOutOfBoundsException.
     */
    private final byte sbox[] = new byte[256]; // 256-element array

    private int frameTicks;

    private int phase;

    private int h0;

    private int h1;

    private int h2;

    private int frameCounter;

    private int h4;

    /**
     * Kept as a long, so the count can pass 2^31 - 1 without turning negative.
     */
    private long byteCount;

    private int bufferLength;

    private byte buffer[];

    private int words[];

    private static int mode;
    /**
     * The int and long fields alternate. A long set from a negative int literal stays negative:
     * expectedHash1 is -1106240528L, not 3188726768. A value compared against it must therefore be
     * sign-extended too, not masked to an unsigned 32-bit number. expectedHash12 equals
     * expectedHash7 and expectedHash18 equals expectedHash9, so those pairs cannot be told apart
     * by value.
     */
    private static int expectedHash0 = -1967520761;
    private static long expectedHash1 = -1106240528;
    private static int expectedHash2 = 62326079;
    private static long expectedHash3 = -1724573912;
    private static int expectedHash4 = 1258532238;
    private static long expectedHash5 = -1757983097;
    private static int expectedHash6 = 1333439271;
    private static long expectedHash7 = -659906940;
    private static int expectedHash8 = -353283240;
    private static long expectedHash9 = 3173050;
    private static int expectedHash10 = 163930757;
    private static long expectedHash11 = -3220162;
    private static int expectedHash12 = -659906940;
    private static long expectedHash13 = 154875313;
    private static int expectedHash14 = -1357843586;
    private static long expectedHash15 = 19548;
    private static int expectedHash16 = 1779230842;
    private static long expectedHash17 = 748620826;
    private static int expectedHash18 = 3173050;
    private static long expectedHash19 = 1788025160;

}
