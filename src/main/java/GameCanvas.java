import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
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

    /**
     * True while the main loop in run() goes on; the exit screen (screenMode 8) sets it false.
     */
    public static boolean loopRunning;

    public static int screenMode;

    public static long frameTime;

    public static long lastTime;

    public static boolean musicStarted;

    public static boolean dirty;

    public static int heldKeys;

    public static int keyState;

    public static int pendingReleases;

    public static int releasedKeys;

    public static int pendingPresses;

    public static int activeKeys;

    public static int pressedKey;

    public static int holdFrames;

    public static boolean soundOn;

    public static boolean hudLockDirty;

    public static boolean hudRedraw;

    public static boolean scoreDirty;

    public static boolean timerDirty;

    public static boolean hudShowDirty;

    public static boolean hudFrameDirty;

    public static int shownLevelScore;

    public static boolean dirty2;

    public static boolean hasBonus;

    public static boolean pendingLoad;

    public static boolean hasHint;

    public static boolean fastMode;

    public static int scrollOffset;

    public static int fadeTarget;

    public static boolean mainMenuRequested;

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

    public static final int ACTION_B;

    public static int dropDelay;

    public static long frameDelta;

    public static int speedScale;

    public static long lastTickTime;

    public static long fpsWindowStart;

    public static int fps;

    public static int fpsFrames;

    static boolean hidden;

    /**
     * Only the array reference is final; its elements can still be written, and every reader sees
     * such a write. This applies to every static final array in this class.
     */
    static final int winCheat[];

    static final int loseCheat[];

    static final int sparkleCheat[];

    static final int unlockCheat[];

    static final int slotCheat[];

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

    public static int timeLeft;

    public static int timeLimit;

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

    public static long waitMs;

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

    public static int prevScreenMode;

    public static boolean gamePaused;

    public static int cellState[];

    public static final byte MAP_DATA[];

    public static final int MAP_OFFSETS[];

    public static boolean offerTutorial;

    public static int stackDepth;

    public static int[][] menuTable;

    static int animFrame;

    public static int cursorX;

    public static boolean aligned;

    public static int cursorY;

    public static int transitionStep;

    public static int transitionDelta;

    public static int dragState;

    public static int dialogTimer;

    public static int barPosition;

    public static int barOffset;

    public static boolean menuReady;

    public static boolean compactLayout;

    public static boolean backPressed;

    public static boolean fromMenu;

    static int actionTimer;

    static int menuRow;

    static int chainCount;

    static int menuScroll;

    public static int introTicks;

    static Image splashImage;

    public static boolean gameStarted;

    public static int lastSubState;

    public static int screenWidth;

    public static int screenHeight;

    public static int marginX;

    public static int marginY;

    public static final int viewWidth;

    public static final int viewHeight;

    public static int minPosition;

    public static int offsetY;

    public static int leftBound;

    public static int rightBound;

    public static int deltaX;

    static int countdownTicks;

    static int fadeStart;

    static long markedTime;

    static int frameCount;

    static final int colors[];

    static final int shadeColors[];

    public static int statValues[];

    public static long bannerStart;

    public static int bannerFrames;

    private static final short glyphMap[][];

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

    public static final int viewWidthFixed;

    public static final int attackRange;

    public static final int FLAG_HIT;

    public static final int maxStepUp;

    public static final int maxStepDown;

    public static final int FLAG_MIN;

    public static int viewTop;

    public static int viewLeft;

    public static int panStartTop;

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

    public static int shapeWeights[];

    public static int colorWeights[];

    public static int spawnWeights[];

    public static int flags[];

    public static int gameMode;

    public static int segmentCount;

    static int lastValue;

    static int dataOffset;

    public static String introText;

    public static boolean frameReady;

    public static Graphics backBuffer;

    public static String hintText;

    public static int countA;

    public static int loadRecord;

    public static int introFrames;

    public static int mapGrid[];

    public static int outcome;

    public static int levelMusic;

    public static int chainGoal;

    public static int randomSeed;

    public static int typeGoal;

    public static int typeCount;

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

    public static int levelScore;

    public static int effectKinds[];

    public static long effectTimes[];

    public static int effectLife[];

    public static int effectX[];

    public static int effectY[];

    public static int effectIndex;

    public static boolean isInteractive;

    public static int comboLevel;

    public static int comboShowTime;

    public static int endPhase;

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

    public static int alternateColor;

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

    static int targetX;

    static int targetY;

    static int bitfieldSeed;

    static int clipX;

    static int clipY;

    static final int rowCounts[];

    static long introStartTime;
    static int introState;

    public static int curtainWidth;

    public static boolean hintShown;

    public static final int spinTable[];

    public static final int pieceCosts[];

    public static final int pieceLevels[];

    public static String hudText;

    public static int hudLevel;

    public static int animFrame2;

    public static boolean tutorialHint;

    public static boolean levelReady;

    public static int hasItem;

    public static boolean hasHelp;

    public static int blinkRow;

    public static boolean isBlinking;

    public static int hitX;

    public static int hitY;

    public static Panel tutorialBubble;

    public static int textX;

    public static int effectSlots[];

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

    public static int animStep;

    public static byte animFrames[];

    public static byte animFramesAlt[];

    public static byte frameYs[];

    public static byte animOrder[];

    public static int animTimings[];

    public static int cellLinks[][];

    public static int speedTable[];

    public static final int unitTints[];

    public static int bonusTotal;

    public static int playTime;

    public static int maxChain;

    public static int resetCount;

    public static int unitCount;

    public static int bonusB;

    public static int maxMultiplier;

    public static int totalScore;

    public static int totalPlayTime;

    public static int bestChain;

    public static int totalUnits;

    public static int extraD;

    public static int stats[];

    public static int statMasks[];

    public static int statLabels[];

    public static final int ratingRules[][][];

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

    public static int sequenceScripts[][];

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

    public static String queueLabels[];

    public static int queueSize;

    public static int queueHead;

    public static int queuedArg;

    public static String lastLine;

    public static int lastKeyCode;

    public static int pressX;

    public static int pressY;

    static boolean isHighlighted;

    public static int releaseX;

    public static int releaseY;

    public static int dragX;

    public static int dragY;

    public static boolean padDragging;

    public static int dragDX;

    public static int dragDY;

    public static int dragDirection;

    public static int dragStepX;

    public static int dragStepY;

    public static int hitIndex;

    public static int columns;

    public static int hitRowCount;

    public static int hitRegions[][];

    public static int arrowPoints[][];

    public static boolean leftHeld;

    public static boolean rightHeld;

    public static boolean upHeld;

    public static boolean downHeld;

    public static boolean showGrid;

    public static boolean hasItems;

    public static int bossTable[][][];

    /**
     * Static, so the media Player survives the canvas being replaced. It keeps its device
     * resources until it is closed.
     */
    static Player soundPlayer;
    static byte[][] clipData;
    static int pausedClip;
    static int currentClip;
    static int bossState;
    static boolean soundPaused;
    static final int stageMusic[];

    public static boolean hurryMusic;

    public static int musicTries;

    private static String resourceNames[];

    private static byte data[];

    /**
     * Instance fields from here on start fresh for each new GameCanvas. Decoding begins at index 0
     * and loadStep at 2 for every instance.
     */
    private int decodeIndex = 0;

    private int frameInterval;

    private long endTime;

    private static long checkOffset;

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
	public static long lastTick;
	public static boolean animating;
	public static boolean blockMove;
	public static int musicAlpha;
	public static boolean canRotate;
	public static boolean renderPending;
	public static int menuDirection;
	public static int selectionIndex;
	public static int scrollY;
	public static int offsetX;
	public static long lastUpdate;
	public static int pageIndex;
	public static boolean bannerShown;
	public static int altIndex2;
	public static boolean effectsActive;
	public static int fadeAlpha;
	public static int fadeStep;
	public static int pendingIndex;
	public static boolean helpShown;
	public static boolean helpPending;
	public static int effectCount;
	public static boolean pendingSave;
	public static int scriptIndex;

    /**
     * Approach mode (layer 16) starts the stack shaking at half of this when its animation 7 ends.
     * Nothing in the code raises Actor.shake after that, so the half must already reach
     * toFixed(shakeLimit) for the boss to go on to patrol.
     */
    public static final int shakeMax = MathUtil.toFixed(2);

    public static final int shakeLimit = 1;

    /**
     * Set by Panel the first time a pickup comes loose (tip 19). Nothing clears it.
     */
    public static boolean tipShown;

    /**
     * The effect slot of the last popup: a pickup collected, or the off-balance combo bonus,
     * whose "+1000" is drawn and moved from it.
     */
    public static int lastPopup;

    /**
     * Counts the pieces the escort track (Panel layer 9) removes; nothing reads it yet.
     */
    public static int rippleSpeed;

    public static boolean showPickup;

    public static boolean showDelivery;

    /**
     * Panel layer 11 icons that fly from a collected pickup to the time bar and to the score
     * (Panel.startAt). No piece creates, updates or draws them, so both stay null.
     */
    public static Panel timeEffect;

    public static Panel scoreEffect;

	static {
		resourceNames = new String[20];
		// The size of this buffer fixes how many bytes the resource read at the end of this block
		// can place in it.
		data = new byte[1925];
		mode = 0;
		new Random();
		musicStarted = true;
		animating = false;
		shownLevelScore = 0;
		soundOn = false;
		blockMove = false;
		mainMenuRequested = false;
		fireHeld = false;
		// These constants all pass through MathUtil.toFixed, unlike the plain ints assigned below
		// such as dropDelay. Compare them only with values held in the same form.
		boardLeft = MathUtil.toFixed(120);
		MODE_PLAY = MathUtil.toFixed(80);
		cellSize = MathUtil.toFixed(50);
		boardColumns = MathUtil.toFixed(50);
		boardRows = MathUtil.toFixed(30);
		// Reading this field starts CodeTable's own class initialization at this point if it has
		// not already run. That makes its static setup part of GameCanvas's startup.
		headerHeight = CodeTable.FIXED_120;
		ACTION_A = MathUtil.toFixed(20);
		ACTION_B = MathUtil.toFixed(0);
		MODE_PAUSE = MathUtil.toFixed(10);
		MODE_MENU = MathUtil.toFixed(3);
		BOTTOM_MARGIN = MathUtil.toFixed(30);
		MODE_LOAD = MathUtil.toFixed(10);
		dropDelay = 40;
		hidden = false;
		winCheat = new int[] { 1, 1, 2, 2, 1 };
		// Every entry in these tables is a single power of two, for example 524288 = 1 << 19. Each
		// one is therefore a single bit.
		loseCheat = new int[] { 524288, 16384, 8192, 524288, 262144 };
		sparkleCheat = new int[] { 131072, 16384, 262144, 524288, 262144 };
		unlockCheat = new int[] { 32768, 524288, 512, 2048, 524288 };
		slotCheat = new int[] { 131072, 524288, 512, 2048, 524288 };
		cheatMode = -1;
		fullRedraw = false;
		hintTimer = 60;
		score = 3;
		score2 = 0;
		musicOn = false;
		musicAlpha = 0;
		autoAdvance = false;
		canMove = true;
		inMenu = false;
		waitMs = 0L;
		actionMode = 0;
		bonusTime = 0L;
		autoPlay = false;
		cursorRow = 0;
		hasSaveData = true;
		branchChance = 100;
		fadeTable = new int[] { 0, 7, 8, 13, 21, 24, 25, 28, 21, 24, 17, 20, 14, 16 };
		canMove2 = true;
		canDrop = true;
		spawnReady = true;
		canRotate = true;
		showHelp = false;
		busy = false;
		// Several indices in this block start at -1, including focusIndex, activeSlot,
		// pendingIndex and dragDirection. That value is outside any array, so it must be checked
		// before use as an index.
		focusIndex = -1;
		bonusPending = false;
		renderPending = false;
		currentMode = 0;
		cheatMode2 = false;
		subState = 0;
		saveBuffer = new byte[32];
		stackDepth = 0;
		cellState = new int[] { 5, 17, 27, 52, 35, 43, 12 };
		MAP_DATA = new byte[] { 0, 0, 0, 3, 3, 9, 3, 0, 3, 0, 0, 3, 9, 1, 0, 4, 0, 9, 1, 1, 1, 4, 0, 3, 0, 0, 4, 9, 1, 0, 3, 0,
			3, 0, 4, 9, 1, 0, 4, 0, 3, 0, 4, 9, 1, 0, 0, 4, 3, 3, 4, 0, 9, 1 };
		MAP_OFFSETS = new int[] { 0, 1, 1, 2, 2, 7, 7 };
		offerTutorial = false;
		menuDirection = 0;
		menuTable = new int[5][3];
		int[] sequence = { 0, 1, 2, 1, 3, 4 };
		selectionIndex = 0;
		aligned = true;
		scrollY = 0;
		transitionStep = -1;
		transitionDelta = -1;
		dragState = 0;
		dialogTimer = 0;
		menuReady = true;
		compactLayout = true;
		backPressed = false;
		actionTimer = 0;
		menuRow = 0;
		chainCount = 0;
		menuScroll = 0;
		gameOver = false;
		lastSubState = -1;
		// viewWidth and viewHeight below are final and are computed from these starting values,
		// 240 and 320. Assigning new values to screenWidth or screenHeight later does not update
		// them.
		screenWidth = 240;
		screenHeight = 320;
		marginX = 20;
		marginY = 20;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		offsetX = 0;
		offsetY = 0;
		countdownTicks = 0;
		fadeStart = 960;
		markedTime = 0L;
		frameCount = 0;
		// These are 24-bit RGB values written in decimal, with no alpha byte. The largest entry,
		// 16552998, stays below 0x1000000. unitTints further down uses full 32-bit values instead,
		// and its -256 is 0xFFFFFF00.
		colors = new int[] { 1817540, 16285323, 13588985, 16481918, 2867536, 16552998, 2409419 };
		shadeColors = new int[] { 773885, 16688027, 15169276, 16481918, 2474060, 16690761, 2943719 };
		lastUpdate = 0L;
		prevScreenMode = 0;
		// The second value of each pair is strictly ascending, from 161 to 1071. The first values
		// are in no particular order.
		glyphMap = new short[][] { { 119, 161 }, { 92, 169 }, { 175, 170 }, { 174, 186 }, { 118, 191 }, { 100, 192 }, { 101, 193 },
			{ 122, 194 }, { 102, 195 }, { 103, 196 }, { 176, 198 }, { 104, 199 }, { 105, 200 }, { 106, 201 }, { 107, 202 },
			{ 123, 203 }, { 108, 204 }, { 109, 205 }, { 124, 206 }, { 125, 207 }, { 116, 209 }, { 110, 210 }, { 111, 211 },
			{ 121, 212 }, { 126, 213 }, { 120, 214 }, { 113, 217 }, { 114, 218 }, { 127, 219 }, { 115, 220 }, { 185, 221 },
			{ 129, 223 }, { 166, 260 }, { 167, 262 }, { 179, 268 }, { 180, 270 }, { 170, 280 }, { 187, 282 }, { 163, 286 },
			{ 164, 304 }, { 171, 321 }, { 172, 323 }, { 188, 327 }, { 177, 338 }, { 181, 344 }, { 173, 346 }, { 165, 350 },
			{ 182, 352 }, { 183, 356 }, { 184, 366 }, { 178, 376 }, { 168, 377 }, { 169, 379 }, { 186, 381 }, { 136, 1025 },
			{ 130, 1040 }, { 131, 1041 }, { 132, 1042 }, { 133, 1043 }, { 134, 1044 }, { 135, 1045 }, { 137, 1046 }, { 138, 1047 },
			{ 139, 1048 }, { 140, 1049 }, { 141, 1050 }, { 142, 1051 }, { 143, 1052 }, { 144, 1053 }, { 145, 1054 }, { 146, 1055 },
			{ 147, 1056 }, { 148, 1057 }, { 149, 1058 }, { 150, 1059 }, { 151, 1060 }, { 152, 1061 }, { 153, 1062 }, { 154, 1063 },
			{ 155, 1064 }, { 156, 1065 }, { 157, 1066 }, { 158, 1067 }, { 159, 1068 }, { 160, 1069 }, { 161, 1070 }, { 162, 1071 } };
		charGap = new int[] { -1, -1, -1, -1 };
		fontIds = new int[] { 17, 17, 31 };
		centerText = true;
		viewWidthFixed = MathUtil.toFixed(240);
		attackRange = MathUtil.toFixed(290);
		FLAG_HIT = MathUtil.toFixed(160);
		maxStepUp = MathUtil.toFixed(8);
		maxStepDown = MathUtil.toFixed(30);
		FLAG_MIN = MathUtil.toFixed(290);
		// This depends on FLAG_MIN being assigned on an earlier line. Static initializers run in
		// textual order, so moving this line above that one would read FLAG_MIN before it is set.
		viewTop = FLAG_MIN;
		cardsLeft = 0;
		actionPending = false;
		baseAlert = false;
		lastValue = 0;
		dataOffset = 0;
		introText = null;
		pageIndex = 0;
		// These vectors are created once, while the class loads. Because they are static, every
		// GameCanvas instance shares them.
		eventQueue = new Vector();
		bannerItems = new Vector();
		// There are six labels, the same count as stringIds below.
		hudLabels = new String[] { "\u65b9\u5757\u6570\uff1a", "\u9ec4\u8272\u8fde\u9501\uff1a",
			"\u84dd\u8272\u8fde\u9501\uff1a", "\u7eff\u8272\u8fde\u9501\uff1a", "\u7c89\u8272\u8fde\u9501\uff1a",
			"\u8fde\u9501\uff1a" };
		bannerShown = false;
		bannerStart = 0L;
		activeSlot = -1;
		bonusKind = MathUtil.toFixed(176);
		altIndex2 = -1;
		altIndex = -1;
		stringIds = new int[] { 134, 135, 136, 137, 138, 139 };
		lockY = 280;
		// The five effect arrays are all sized 10. Keep their lengths equal so that one index
		// stays valid across all of them.
		effectKinds = new int[10];
		effectTimes = new long[10];
		effectLife = new int[10];
		effectX = new int[10];
		effectY = new int[10];
		effectIndex = 0;
		effectsActive = false;
		comboCount = 0;
		endRadius = 40;
		// The top byte of each entry rises by 0x10, from 0x1F000000 up to 0xBF000000, and the low
		// 24 bits are always zero. From the eighth entry on, the top bit is set, so those values
		// print as negative ints; for example, -1895825408 is 0x8F000000.
		fadeLevels = new int[] { 520093696, 788529152, 1056964608, 1325400064, 1593835520, 1862270976, 2130706432, -1895825408,
			-1627389952, -1358954496, -1090519040 };
		fadeAlpha = 0;
		fadeStep = 0;
		isFading = false;
		isFadeIn = false;
		upHeld = false;
		showGrid = false;
		borderWidth = MathUtil.toFixed(2);
		borderStyle = 0;
		borderVisible = false;
		renderer = new Actor();
		highlightIds = new int[] { 23, 24, 25, 26 };
		bonusIds = new int[] { 26, 27, 28, 29 };
		slotIndex = 0;
		highlightY = 0;
		cursorCell = new int[4];
		animMode = 0;
		clipX = -1;
		clipY = 240;
		// The weights sum to 12+6+23+6+6+6+5 = 64. This table has seven entries, as do cellState,
		// MAP_OFFSETS, colors, shadeColors, spinTable, pieceCosts, pieceLevels, animOrder,
		// speedTable and stats.
		rowCounts = new int[] { 12, 6, 23, 6, 6, 6, 5 };
		introStartTime = 0L;
		introState = 0;
		curtainWidth = 0;
		crashed = false;
		spinTable = new int[] { 0, 2, 0, 0, 0, 0, 0 };
		pieceCosts = new int[] { 4, 7, 7, 9, 8, 8, 9 };
		pieceLevels = new int[] { 7, 7, 7, 8, 8, 8, 9 };
		pendingIndex = -1;
		helpShown = false;
		helpPending = false;
		textX = 0;
		bonusUnlocked = false;
		blinkRow = -1;
		isBlinking = false;
		effectCount = 0;
		effectSlots = new int[48];
		saveData = new byte[1240];
		levelInfo = new int[] { 0, -1, -1, -1, -1, 1, 2, 0, 0, 1, 1, 3, 0, 2, -1, 2, 0, -1, -1, -1, 1, 6, 3, 0, 1, 1, 7, 3, 2,
			-1, 1, 9, 1, 0, 1, 3, 1, -1, -1, -1, 1, 12, 4, 0, 1, 1, 14, 2, 0, 1, 1, 16, 1, 2, -1, 4, 2, -1, -1, -1,
			1, 18, 4, 2, -1, 9, 19, 0, 3, -1, 9, 22, 2, 2, -1, 5, 3, -1, -1, -1, 9, 26, 0, 4, -1, 9, 30, 2, 3, -1,
			1, 33, 1, 3, -1, 6, 4, -1, -1, -1, 1, 36, 4, 3, -1, 1, 37, 3, 3, -1, 1, 41, 1, 4, -1, 7, 5, -1, -1, -1,
			9, 42, 2, 4, -1, 1, 44, 4, 4, -1, 1, 46, 3, 4, -1, 8, 6, -1, -1, -1, 10, -1, 5, 1, 1, 11, -1, 6, 1, 1,
			12, -1, 7, 1, 1, 13, -1, 8, 1, 1 };
		isGameReady = false;
		animStep = 5;
		animFrames = new byte[] { 1, 2, 1, 2, 1 };
		animFramesAlt = new byte[] { 1, 2, 1, 2, 1 };
		animOrder = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		// There are 14 values, which gives seven x/y pairs.
		animTimings = new int[] { 0, 55, -77, 35, 82, 33, 0, 15, -96, -10, 101, -10, 0, -30 };
		// There are seven rows of four entries. Every entry is either -1 or a row index from 0 to
		// 6, so a new target must stay inside that range, or a row must be added first.
		cellLinks = new int[][] { { 3, -1, 1, 2 }, { -1, -1, 4, 0 }, { -1, -1, 0, 5 }, { 6, 0, 1, 2 }, { -1, -1, -1, 1 }, { -1, -1, 2, -1 },
			{ -1, 3, -1, -1 } };
		speedTable = new int[] { 7, 7, 7, 8, 8, 8, 9 };
		unitTints = new int[] { -256, -16776961, -16711918, -634137, -212224 };
		stats = new int[7];
		statMasks = new int[] { 95, 21, 31, 21, 95, 6, 4, 4, 1, 4 };
		statLabels = new int[] { 140, 191, 192, 193, 194, 195, 156, 196, 197 };
		// Each of the six groups ends with an empty array, and the inner arrays differ in length
		// (9, 6 or 3). Code reading them has to check the length before indexing.
		ratingRules = new int[][][] { { { 4, 0, 3, 1, 2, 6, 2, 1, 1638 }, { 4, 1, 6, 1, 2, 3, 2, 1, 3276 }, { 4, 1, 10 }, new int[0] },
			{ { 5, 2, 94, 2, 1, 2048 }, { 5, 2, 89, 2, 1, 2730 }, { 5, 2, 84, 2, 1, 3276 }, new int[0] },
			{ { 4, 0, 5, 2, 1, 2457 }, { 4, 1, 8, 2, 1, 3276 }, { 4, 1, 15 }, new int[0] },
			{ { 4, 0, 0, 2, 1, 2730 }, { 4, 1, 2, 2, 1, 3072 }, { 4, 1, 5 }, new int[0] },
			{ { 4, 0, 3, 2, 1, 1638 }, { 4, 1, 6, 2, 1, 2457 }, { 4, 1, 10 }, new int[0] },
			{ { 2, 1, 2048 }, { 2, 1, 2730 }, { 2, 1, 3072 }, new int[0] } };
		pendingSave = false;
		headerLabels = new int[] { 199, 140, 200, 97, 195 };
		// The 18 values form nine low/high pairs, and each low is no greater than its high. For
		// example, 83, 83 is a single-value range.
		gridBounds = new int[] { 58, 62, 73, 77, 63, 67, 68, 72, 78, 82, 83, 83, 84, 84, 0, 6, 85, 85 };
		digitKeys = new int[] { 36, 37, 38, 39, 40, 41, 42, 43, 44 };
		// This is a permutation of 0..8, so every entry is a valid index into the nine-entry
		// digitKeys.
		keyMap = new int[] { 0, 3, 4, 2, 1, 5, 6, 7, 8 };
		columnCount = 3;
		// This holds 27 entries, which is 3 × 9 and divides evenly by columnCount.
		columnData = new int[] { 2, 1, 2, 1, 3, 0, 2, 2, 3, 1, 3, 0, 2, 1, 2, 2, 3, 2, 1, 3, 0, 1, 3, 0, 2, 1, 3 };
		bossDefeated = true;
		int[] offsets = { 1, 40, 18, 1, 0, 39, 1, 0, 39, 1, -17, 39, 1, -17, 39, 1, -17, 39, 1, -17, 39 };
		dragThreshold = MathUtil.toFixed(2);
		// Every row's length is a multiple of four, from 4 up to 24, and -1 fills many of the
		// slots.
		sequenceScripts = new int[][] { { 67073, -1, -1, -1, 66561, -1, 66565, -1, 67585, -1, 5, 210, 67585, -1, 66053, -1, 257, 211, 5,
			-1, 2305, -1, 66821, -1 }, { -1, -1, 66309, 208 }, { -1, -1, 65797, 209 },
			{ 67073, -1, -1, -1, 66561, -1, 66565, -1, 67585, -1, 517, 205, 1025, 206, 66053, -1 },
			{ -1, -1, 261, 207 }, { 1, 290, -1, -1 }, { 1, 291, -1, -1 }, { 1, 292, -1, -1 },
			{ 67073, -1, -1, -1, 1, 148, -1, -1 }, { 67073, -1, -1, -1, 1, 149, -1, -1 },
			{ 67073, -1, -1, -1, 1, 150, -1, -1 }, { 67073, -1, -1, -1, 1, 151, -1, -1 },
			{ 67073, -1, -1, -1, 1025, 152, -1, -1 }, { 1, 145, -1, -1 }, { 67073, -1, -1, -1, 1, 143, -1, -1 },
			{ 67073, -1, -1, -1, 1, 153, -1, -1 }, { 67073, -1, -1, -1, 1, 154, -1, -1 },
			{ 67073, -1, -1, -1, 66561, -1, 66565, -1, 67585, -1, 5, 201, 1, 202, 65541, -1, 67585, -1, 5, 203 },
			{ 67073, -1, -1, -1, 1, 184, -1, -1 }, { 1, 294, -1, -1 }, { 67073, -1, -1, -1, 1, 294, -1, -1 },
			{ 67073, -1, -1, -1, 1, 186, -1, -1 }, { 67073, -1, -1, -1, 1, 295, -1, -1 },
			{ 67073, -1, -1, -1, 1, 188, -1, -1 }, { 67073, -1, -1, -1, 1, 179, -1, -1 },
			{ 67073, -1, -1, -1, 1, 180, -1, -1 }, { 67073, -1, -1, -1, 1, 181, -1, -1 },
			{ 67073, -1, -1, -1, 1, 182, -1, -1 }, { 67073, -1, -1, -1, 1, 183, -1, -1 },
			{ 67073, -1, -1, -1, 1, 189, -1, -1 }, { -1, -1, 66565, -1, -1, -1, 5, 216 }, { -1, -1, 773, 217 },
			{ -1, -1, 66565, -1, -1, -1, 261, 218 }, { 67073, -1, 66565, -1, 66561, -1, 5, 212, 1, 213, 5, -1 },
			{ 67073, -1, -1, -1, 1, 166, -1, -1, 1, 240, -1, -1 }, { 1, 167, -1, -1 },
			{ 67073, -1, -1, -1, 1, 168, -1, -1 }, { 67073, -1, -1, -1, 1, 169, -1, -1 },
			{ 67073, -1, -1, -1, 1, 170, -1, -1 }, { 1, 276, -1, -1, 1, 164, -1, -1 }, { 257, 165, -1, -1 },
			{ 1025, 172, -1, -1, 769, 173, -1, -1 }, { 1, 171, -1, -1 }, { 1, 223, -1, -1 }, { 1, 235, -1, -1 },
			{ 1, 251, -1, -1 }, { 1, 251, -1, -1 }, { 1, 155, -1, -1 }, { -1, -1, 773, 214 }, { -1, -1, 261, 215 },
			{ 1, 160, -1, -1 }, { 1, 161, -1, -1 }, { 1, 162, -1, -1 }, { 67073, -1, -1, -1, 66817, -1, -1, -1 },
			{ 67073, -1, -1, -1, 66561, 174, -1, -1 }, { 67073, -1, -1, -1, 66561, 175, -1, -1 },
			{ 1025, 176, -1, -1, 769, 177, -1, -1 }, { 1, 178, -1, -1 }, { 1, 219, -1, -1 }, { 1, 220, -1, -1 },
			{ 1, 221, -1, -1 }, { 1025, 158, -1, -1 }, { 67073, -1, -1, -1, 66817, 142, -1, -1 }, { 769, 278, -1, -1 },
			{ 769, 280, -1, -1 }, { 769, 281, -1, -1 }, { 769, 282, -1, -1 }, { 1025, 159, -1, -1 }, { 769, 297, -1, -1 },
			{ 1, 296, -1, -1 } };
		scriptIndex = 0;
		centerX = 190;
		idleTimeout = 1000L;
		queueCodes = new int[16];
		queueLabels = new String[8];
		lastKeyCode = -256;
		pressX = 0;
		pressY = 0;
		isHighlighted = false;
		releaseX = -1;
		releaseY = -1;
		dragX = -1;
		dragY = -1;
		padDragging = false;
		dragDX = 0;
		dragDY = 0;
		dragDirection = -1;
		dragStepX = 0;
		dragStepY = 0;
		hitIndex = 0;
		columns = 1;
		hitRowCount = 1;
		hitRegions = new int[6][2];
		arrowPoints = new int[4][2];
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
		showGrid = false;
		hasItems = false;
		// There are seven tables, one per slot (slotIndex). In each table, the
		// first value of every five-value row equals that row's position, counting from 0.
		// Each table needs a row for every map cell (pieceLevels); slot 0's rows 4-6 were missing.
		bossTable = new int[][][] { { { 0, 54, 160, 132, 78 }, { 1, 6, 110, 46, 120 }, { 2, 187, 110, 46, 120 }, { 3, 85, 94, 72, 65 },
				{ 4, 6, 40, 70, 60 }, { 5, 85, 30, 72, 60 }, { 6, 164, 40, 70, 60 } },
			{ { 0, 163, 165, 62, 90 }, { 1, 77, 182, 81, 74 }, { 2, 17, 196, 55, 58 }, { 3, 26, 127, 68, 49 },
				{ 4, 176, 103, 45, 46 }, { 5, 112, 84, 45, 46 }, { 6, 4, 57, 57, 55 } },
			{ { 0, 4, 204, 25, 41 }, { 1, 32, 177, 38, 68 }, { 2, 74, 205, 54, 40 }, { 3, 148, 192, 40, 23 },
				{ 4, 119, 164, 49, 26 }, { 5, 31, 132, 86, 40 }, { 6, 192, 120, 46, 122 }, { 7, 30, 100, 38, 30 } },
			{ { 0, 38, 211, 79, 40 }, { 1, 120, 211, 79, 40 }, { 2, 78, 182, 82, 24 }, { 3, 90, 156, 27, 22 },
				{ 4, 120, 156, 27, 22 }, { 5, 90, 134, 57, 19 }, { 6, 103, 97, 32, 34 }, { 7, 103, 69, 32, 26 },
				{ 8, 174, 134, 43, 48 } },
			{ { 0, 23, 210, 45, 44 }, { 1, 73, 211, 40, 43 }, { 2, 33, 164, 80, 40 }, { 3, 37, 133, 36, 24 },
				{ 4, 78, 130, 36, 28 }, { 5, 40, 103, 72, 21 }, { 6, 44, 60, 71, 36 }, { 7, 155, 196, 69, 41 } },
			{ { 0, 88, 171, 60, 75 }, { 1, 4, 211, 80, 35 }, { 2, 150, 210, 78, 36 }, { 3, 4, 172, 79, 33 },
				{ 4, 151, 171, 77, 34 }, { 5, 88, 154, 58, 12 }, { 6, 87, 113, 60, 36 }, { 7, 164, 92, 60, 48 } },
			{ { 0, 21, 208, 78, 38 }, { 1, 103, 208, 78, 38 }, { 2, 53, 179, 96, 24 }, { 3, 75, 154, 26, 22 },
				{ 4, 103, 154, 26, 22 }, { 5, 76, 136, 54, 16 }, { 6, 88, 97, 28, 33 }, { 7, 86, 50, 31, 42 },
				{ 8, 156, 132, 44, 49 } } };
		clipData = new byte[7][];
		pausedClip = -1;
		currentClip = -1;
		bossState = -1;
		soundPaused = false;
		stageMusic = new int[] { 149, 151, 150, 151, 2, 2, 3, 4 };
		hurryMusic = false;
		Object nothing = null;
		byte[] buffer = new byte[1925];
		// Load the packed resource table; a missing resource leaves it zeroed.
		try {
			// A leading slash makes the path absolute from the root of the application archive.
			// Any exception here, including one thrown by close, is swallowed, so loading this
			// class never fails because of this step.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(data);
			resourceAsStream.close();
		} catch (Exception e) {}
	}
	public static boolean bonusActive;
	public static boolean refreshAll;
	public static boolean isActive;
	public static boolean isVisible;
	public static int menuState;
	public static boolean levelStarted;
	public static boolean quickRestart;
	public static int bonusTimer;
	public static boolean resumeRequested;
	public static int scrollX;
	public static int[] itemCounts;
	public static int loadProgress;
	public static boolean warningShown;
	public static boolean sparkleMode;
	public static boolean extraMode;
	public static int selectedEntry;
	public static boolean endingStarted;
	public static int endingTimer;
	public static int endingFrame;
	public static int selectedSlot;
	public static boolean firstReady;
	public static boolean secondReady;
	private int byteIndex;

	public GameCanvas(GloftWOBL midlet)
	{
		setFullScreenMode(true);
		midlet2 = midlet;
		loopRunning = true;
		screenMode = 0;
		display = Display.getDisplay(midlet2);
		display.setCurrent(this);
		new Thread(this).start();
	}

    public final void run()
    {
        if(mode < 1)
        {
            // splash phase: tick at a fixed interval until the end time is reached
        	while(checkOffset < endTime)
        	{
        		if(isShown())
        		{
        			long time = System.currentTimeMillis();
        			onIdle();
        			repaint();
        			serviceRepaints();
        			int delta = (int)(System.currentTimeMillis() - time);
        			if(delta < frameInterval)
        			{
        				try { Thread.sleep(frameInterval - delta); }
        				catch(Exception _e) { }
        				checkOffset += frameInterval;
        				continue;
        			}
        			checkOffset += frameInterval;
        		}
        	}
        	incrementReady();
        	try { startGame(); } catch(Exception _e) { }
        	return;
        }
        while(loopRunning)
        {
            frameTime = getNow();
            // paint() increments lastTime, so this fires once every 128 painted frames. The check
            // runs on every loop pass, so it repeats while paint() has not advanced the counter.
            if((lastTime & 127L) == 127L)
                collectGarbage();
            if(isShown() && !hidden)
            {
                try
                {
                    repaint();
                    // Sleeps the remainder of dropDelay counted from frameTime. A frame that
                    // already took longer does not sleep.
                    if(getNow() < frameTime + dropDelay)
                        Thread.sleep(frameTime + dropDelay - getNow());
                }
                catch(Exception exception){ exception.printStackTrace(); }
            }
    		else Thread.yield();

            // fps is the number of loop passes in the last window of just over one second.
            if(getNow() - fpsWindowStart > 1000L)
            {
                fpsWindowStart = getNow();
                fps = fpsFrames;
                fpsFrames = 0;
            }
            fpsFrames++;
        }

		Display.getDisplay(midlet2).setCurrent(null);
		midlet2.destroyApp(true);
		midlet2.notifyDestroyed();
		midlet2 = null;
    }

    public static long getNow()
    {
    	return getTime();
    }

    public final void paint(Graphics g)
    {
        if(mode < 1)
        {
            // Decodes one of 20 names per paint call, so resourceNames needs at least 20 entries and
            // all of them are decoded only after 20 splash paints.
            if(decodeIndex < 20)
            {
                resourceNames[decodeIndex] = decodeName(resourceNames[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            if(image != null)
            {
                g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
        lastTime++;
    	frameDelta = getNow() - lastTickTime;
    	lastTickTime = getNow();
    	// min runs before max, so if dropDelay is below 20 the result is still 20.
    	frameDelta = Math.min(dropDelay, (int) frameDelta);
    	frameDelta = Math.max(20, (int) frameDelta);
    	speedScale = MathUtil.toFixed((int) frameDelta);
    	speedScale *= 25;
		if(player != null && player.isSpeedBoosted())
			speedScale <<= 1;

    	graphics = g;
    	backBuffer = g;

    	try
		{
    		handleTouch();
    		runStateMachine();
    		if(fullRedraw) fullRedraw = false;
		}
		catch(Exception exception) { exception.printStackTrace(); }

		updateInput();
    }

    public static void collectGarbage()
	{
    	// Skips collection in the same modes that onHide() and checkCheat() treat as gameplay.
    	if(screenMode != 5 && screenMode != 12 && screenMode != 50 && screenMode != 11 && screenMode != 13)
    	{
			System.gc();
			Thread.yield();
    	}
	}

    public static boolean isHeld(int keycode)
    {
    	if((heldKeys & keycode) != 0) return true;
    	return false;
    }

    private static boolean isKeyLatched(int keycode)
    {
    	if(isPressed(keycode) && menuReady && actionTimer < 0) return true;
    	return false;
    }

    public static boolean isPressed(int key)
    {
    	if((keyState & key) != 0) return true;
    	return false;
    }

    /** Maps a device key code to its input bit */
    private static int keyToIndex(int keycode)
    {
        switch(Math.abs(keycode))
        {
        case 1: return 1;
        case 2: return 2;
        case 3: return 4;
        case 4: return 8;
        case 5: return 16;
        case 6: return 2097152;
        case 7: return 1048576;
        case 35: return 524288;
        case 42: return 262144;
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        // Digit keys map to consecutive bits from 256: code 48 gives 256 and code 57 gives 256 <<
        // 9 = 131072, which stays below the 262144 bit used for code 42.
        case 57: return 256 << (keycode - 48);
        case 16777216: return 16777216;
        default: return 0;
        }
    }

    /**
     * Presses collect in pendingPresses until updateInput() runs at the end of paint(). A second
     * key pressed within the same frame adds its bit to the mask.
     */
    protected final void keyPressed(int keycode)
    {
    	lastKeyCode = keycode;
    	pressedKey = keyToIndex(keycode);
    	pendingPresses |= pressedKey;
    	holdFrames = 0;
    	checkCheat();
    }

    protected final void keyReleased(int keycode)
    {
    	// Releases collect in pendingReleases until updateInput() turns them into releasedKeys for
    	// one frame.
    	pendingReleases |= keyToIndex(keycode);
    	holdFrames = 0;
    	pressedKey = 0;
    }

    private static void clearInput()
    {
    	holdFrames = 0;
    	pendingReleases = 0;
    	pendingPresses = 0;
    	heldKeys = 0;
    	pressedKey = 0;
    	keyState = 0;
    	releasedKeys = 0;
    	activeKeys = 0;
    }

    /**
     * keyState and releasedKeys hold only this frame's presses and releases. heldKeys sets a bit on
     * press and clears it on release. Presses are merged before releases are cleared, so a key
     * pressed and released within one frame still shows in keyState for that frame.
     */
    private static void updateInput()
    {
    	keyState = pendingPresses;
    	releasedKeys = pendingReleases;
    	heldKeys |= keyState;
    	heldKeys &= ~releasedKeys;
    	pendingPresses = 0;
    	pendingReleases = 0;
    	activeKeys = 0;
    	activeKeys |= heldKeys;
    	activeKeys |= keyState;

        // 8208 is 8192 | 16, so either bit counts. holdFrames counts frames while one of these keys
        // is held, and every press or release resets it to 0.
        if(isHeld(8208) || isHeld(512) || isHeld(2048))
            holdFrames++;
    }

    /** Follows the key presses through the cheat sequences and applies a completed one */
    private static void checkCheat()
    {
    	if(cheatIndex < 5)
    	{
    		boolean inGameplay = screenMode == 5 || screenMode == 11 || screenMode == 12 || screenMode == 13 || screenMode == 50;
	        if((!inGameplay || countdownTicks != 0) && subState != 15 && subState != 16)
	        {
	        	cheatIndex = 0; cheatMode = -1;
	        }
	        else
	    	if(cheatMode == -1)
		    {
			    if(pendingPresses == winCheat[cheatIndex] && inGameplay && countdownTicks == 0)
			    { cheatIndex++; cheatMode = 0; }
			    else
			    if(pendingPresses == loseCheat[cheatIndex] && inGameplay && countdownTicks == 0)
			    { cheatIndex++; cheatMode = 1; }
			    else
		        if(pendingPresses == unlockCheat[cheatIndex] && (subState == 15 || subState == 16))
		        { cheatIndex++; cheatMode = 2; }
		        else
		        if(pendingPresses == slotCheat[cheatIndex] && subState == 15)
		        { cheatIndex++; cheatMode = 3; }
			    else
			    if(pendingPresses == sparkleCheat[cheatIndex] && inGameplay && countdownTicks == 0)
			    { cheatIndex++; cheatMode = 4; }
		        else { cheatIndex = 0; cheatMode = -1; }
		    }
		    else
		    {
		    	// Once a sequence is chosen, each next key must match that sequence only. Any
		    	// other key resets the whole entry.
		    	if(pendingPresses == winCheat[cheatIndex] && cheatMode == 0)   cheatIndex++;
		    	else
		    	if(pendingPresses == loseCheat[cheatIndex] && cheatMode == 1)   cheatIndex++;
		    	else
	    	    if(pendingPresses == unlockCheat[cheatIndex] && cheatMode == 2)    cheatIndex++;
	    	    else
	    	    if(pendingPresses == slotCheat[cheatIndex] && cheatMode == 3) cheatIndex++;
		    	else
		    	if(pendingPresses == sparkleCheat[cheatIndex] && cheatMode == 4)   cheatIndex++;
		    	else { cheatIndex = 0; cheatMode = -1; }
		    }
    	}

		if(cheatIndex == 5)
		{
			if(cheatMode == 0)
			{
				outcome = 1;
				hintTimer = 100;
				playSound(6, 1);
			}
			else
	        if(cheatMode == 1)
			{
				outcome = 2;
				hintTimer = 100;
				playSound(1, 1);
			}
			else
	    	if(cheatMode == 2) //unlock all items in inventory
			{
	    		// In subState 15 only saveData[141] changes. Otherwise the 36 flags 148 to 183 are
	    		// set from 0 to 1, and nonzero flags are left unchanged.
	    		if(subState == 15)
	    			saveData[141] = 6;
	    		else
					for(int i = 148; i <= 183; i++)
	                    if(saveData[i] == 0)
	                    	saveData[i] = 1;
	    		saveGame(true);
			}
	    	else
	    	if(cheatMode == 3)
                initSlot(slotIndex);
	    	else
	    	if(cheatMode == 4)
	    		sparkleMode = !sparkleMode;

			// The entry resets after every completed sequence, so the same code can be entered
			// again.
			cheatIndex = 0; cheatMode = -1;
		}
    }

    public static void onHide()
    {
    	// Stops the run loop from repainting until onShow() clears it.
    	hidden = true;
    	boolean inGameplay = screenMode == 5 || screenMode == 12 || screenMode == 50 || screenMode == 11 || screenMode == 13;
    	if(inGameplay && !isAnimating() && !bossDefeated)
    		enterPause();
    	pauseSound();
    	if(screenMode == 60 && subState == 2)
    	{
    		actionTimer = -1;
    		resumeRequested = true;
    	}
    	if(subState == 3 && screenMode == 60)
    		menuRow = 1;
    	if(2 == screenMode && actionTimer == -1)
    		menuRow = 1;
    	hudLockDirty = true;
    	timerDirty = true;
    	scoreDirty = true;
    	hudShowDirty = true;
    	hudFrameDirty = true;
    	fullRedraw = true;
    	// Clears held keys because releases that happen while hidden may never arrive, which would
    	// leave keys stuck as held.
    	clearInput();
    }

    public final void hideNotify()
    {
    	// The first hide at mode 1 only advances mode and skips onHide().
    	if(mode == 1)
    	{
    		mode++;
    		return;
    	}
    	onHide();
    }

    public static void onShow()
    {
    	hudLockDirty = true;
    	timerDirty = true;
    	scoreDirty = true;
    	hudShowDirty = true;
    	hudFrameDirty = true;
    	fullRedraw = true;
    	hidden = false;
    	// pull stored timestamps back if the clock now reads earlier
    	if(getNow() < frameTime) frameTime = getNow();
    	if(getNow() < lastDrawTime) lastDrawTime = getNow();
    	if(getNow() < bannerStart) bannerStart = getNow();
    	if(getNow() < markedTime) markedTime = getNow();
    	if(getNow() < frameDelta) frameDelta = getNow();
    	if(getNow() < lastTickTime) lastTickTime = getNow();
    	resumeSound();
    	clearInput();
    	resetPointers();
    }

    public final void showNotify()
    {
    	onShow();
    }

    /** Draws the loading bar and performs one loading step */
    private static void runLoading()
    {
    	drawText(labels[132], 120, 285, 16, 0);
    	// The bar grows 10 pixels per step: step 6 gives 60, step 12 gives the full 120. Steps 7,
    	// 9 and 11 load nothing but still advance the bar.
    	int barWidth = loadProgress * 120 / 12;
    	drawRectBox(65280, -1, 60, 300, barWidth, 3);
    	drawRectBox(2272312, -1, 60, 301, barWidth, 1);
    	// If a step throws, loadProgress is not incremented, so the same step runs again on the
    	// next call.
    	try
    	{
    		switch(loadProgress)
    		{
    		case 0:
    			MathUtil.openPack("/0");
    			MathUtil.loadPackEntries(0, 1, 2);
    			break;
    		case 1:
    			saveGame(false);
    			loadSharedResources();
    			break;
    		case 2:
    			sprites[18].load();
    			// A failure here is swallowed so step 2 still completes.
    			try
    			{
    				if(sprites[8] == null)
    					runCommand(11);
    			}
    			catch(Exception e) { }
    			break;
    		case 3:
    			runCommand(30);
    			break;
    		case 4:
    			runCommand(33);
    			break;
    		case 5:
    			runCommand(34);
    			sprites[31].setSequence(158, 2);
    			break;
    		case 6:
    			runCommand(16);
    			break;
    		case 8:
    			runCommand(38);
    			break;
    		case 10:
    			writeLevelGrid(saveData, 216);
    			readFromBuffer(saveData, 184);
    			break;
    		case 12:
    			prepareBackground(true);
    			// After this step loadProgress becomes 13, and mode 29 leaves loading.
    			screenMode = 29;
    			MathUtil.closePack();
    			clearInput();
    			menuRow = 1;
    			break;
    		default:
    			break;
    		}
    		loadProgress++;
    	}
    	catch(Exception e) { e.printStackTrace(); }
    }

    private static void loadSharedResources()
    {
    	try
    	{
    		initEntityPool();
    		for(int i = 147; i <= 153; i++)
    			runCommand(i);
    		MathUtil.closePack();
    	}
    	catch(Exception e) { e.printStackTrace(); }
    }

    private static void spawnActor(int type, int offsetX, int y)
    {
    	Actor actor = new Actor(new int[]{MathUtil.toFixed(120 + offsetX), MathUtil.toFixed(y)}, type, 2);
    	actor.id = idCounter++;
    	actor.refresh();
    	actor.collidable = false;
    	// Faces left when spawned left of the x = 120 centre.
    	actor.facingLeft = actor.pos[0] < MathUtil.toFixed(120);
    	actor.angle = 524288;
    	int size = baseObjects.size();
    	// Inserts at the index equal to the baseObjects count before adding. activeEntities must
    	// hold at least that many elements, or insertElementAt throws.
    	activeEntities.insertElementAt(actor, size);
    	baseObjects.addElement(actor);
    }

    /** Focuses the first bonus kind the level can spawn whose introduction saveData[5 + i] has not marked yet */
    private static void selectNewItem()
    {
    	if(spawnWeights == null)
    	{
    		focusIndex = -1;
    		return;
    	}
    	// The last two entries of spawnWeights are never checked. If none qualifies, focusIndex
    	// keeps its previous value.
    	for(int i = 0; i < spawnWeights.length - 2; i++)
    	{
    		if(spawnWeights[i] > 0 && saveData[5 + i] == 0)
    		{
    			focusIndex = i;
    			return;
    		}
    	}
    }

	private static void resetGame()
	{
		Actor.frozen = false;
		effectCount = 0;
		firstReady = false; secondReady = false;
		Actor.invincible = false; comboCount = 0; buildProgress = 0;
		Actor.timeStopped = false; warningShown = false; Actor.magnetActive = false; Actor.ringCount = 0; gamePaused = false; buildProgress = 0;
		focusIndex = -1;
		hasItem = -1;
	    Actor.resetTimers(); levelStarted = false; selectedEntry = -1; endingFrame = 0; bossDefeated = false;
	    Actor.bossHits = 0;
	    endingStarted = false; endingTimer = 0;
	    Panel.activeCount = 0; Actor.shakeX = 0; Actor.shakeY = 0;

	    cache = null;

	    hurryMusic = false; musicTries = 0;
	    bonusActive = false;
	    // Only a story level's unload takes the pause menu's restart request (tryPlaceTile).
	    fireHeld = false;

	    blocked = false;
	    elapsed = 0;
	    Actor.halted = false;
	    // A lost level refills the auto-scroll every frame until it unloads; the next level starts with none.
	    Actor.scrollRemaining = 0;

	    hudLockDirty = true; timerDirty = true; scoreDirty = true; hudShowDirty = true; hudFrameDirty = true;

		tutorialBubble = null; Actor.focused = null;

		sparkleMode = false; crashed = false; menuState = 23; Actor.cameraFollow = true;
		Actor.resetCamera();
		levelAborted = false;
		// The tutorial results (47 -> 4) and the end of sequences 42/66 start a level without the unload
		// (61), whose last step otherwise clears the outcome.
		outcome = 0;

	    boundX = 524288; boundY = 524288; Actor.floorLevel = 524288;
	    Actor.floorReached = false;
	    pauseAll = false;
	    viewLeft = 0;
	    viewTop = 0;
	    // A nonzero gravity from earlier is kept and only zero is replaced.
	    if(Actor.gravity == 0) Actor.gravity = -6553;
	    Actor.windForce = 0; Actor.windActive = false; Actor.scrollSpeed = 0;
	    Actor.shieldType = 0;

	    resetStats();
	    initEntityPool();

	    // Fresh vectors drop every actor and effect from the previous run.
	    activeActors = new Vector();
        activeEntities = new Vector();
	    actorList = new Vector();
        effects = new Vector();
		actorGroups = new Vector();
		baseObjects = new Vector();
		bannerItems = new Vector();
		eventQueue = new Vector();

		// Buttons are taken from the pool after initEntityPool() above.
		buttonList = new Panel[2];
        buttonList[0] = takeEntity(0); buttonList[0].setAnimation(13, 5); buttonList[0].frame = 0; buttonList[0].frameTick = 0;
        buttonList[1] = takeEntity(1);
        buttonList[1].setAnimation(13, 5); buttonList[1].frame = 0; buttonList[1].side = 1; buttonList[1].frameTick = 0;

		new Actor();

		fadeStart = 0;
		Actor.targetActor = null;

		coinCount = -1;

		cursorY = 100;

		effectSlots = new int[48];

		deadlineMs = 0L;

		// Loads resource 39 + currentLevel, so level 0 uses resource 39. A failure is only printed
		// and the reset state stays in place.
		try { runCommand(39 + currentLevel); }
	    catch(Exception e) { e.printStackTrace(); }
	}
	public static boolean running;
	public static long lastFrameTime;
	public static int keyRepeat;
	public static boolean needsRepaint;
	public static boolean redrawMenu;
	public static int shakeTimer;
	public static long pauseStartTime;
	public static boolean timerActive;
	public static boolean hudEnabled;
	public static boolean controlsEnabled;
	public static boolean cameraIntro;
	static int backgroundIndex;
	static long levelStartTime;
	static int ambientTrack;
	public static int[] cloudCoords;
	public static int reloadMode;
	public static int bonusScore;
	public static boolean playerCrashed;
	public static boolean stageCleared;
	public static int screenState;
	public static int prevScreenState;
	public static int continueCount;
	static int restartCount;
	public static int tutorialStep;
	public static int tutorialSubStep;
	public static boolean showHints;
	public static int tutorialTarget;
	public static boolean tutorialShown;
	public static boolean retryMode;
	public static int pauseCountdown;

	/**
	 * Rebuilds the per-level state for currentLevel and gameMode. With fullInit false it skips the
	 * save-data updates, the sheet loads and the event rerolls, so a restart keeps those from the
	 * last full init.
	 */
	private static void initLevel(boolean fullInit)
	{
		resetGame();
		stageCleared = false;
		selectNewItem();
		actionPending = false;
		currentAction = ACTION_B;
		cameraIntro = false;
		displayedScore = 0;
		showHints = true;
		// Hints stay off on level 54 and whenever saveData[25] is 0.
		if (currentLevel == 54 || saveData[25] == 0)
		{
			showHints = false;
		}
		if (gameMode == 0 && flags[10] == 0 && !blocked && currentLevel != 0 && currentLevel != 54)
		{
			cameraIntro = true;
			if (currentLevel == 54 || currentLevel == 0 && !busy)
			{
				currentAction = displayedScore = MathUtil.toFixed(Math.abs(flags[0])) - MathUtil.toFixed(40);
			}
		}
		// The length is computed only while still 0, so an earlier value survives this call.
		// Example: flags[0] = -500 gives 600.
		if (fadeStart == 0)
		{
			if (gameMode == 0)
			{
				fadeStart = Math.abs(flags[0]) + 100;
			}
			else
			{
				fadeStart = 960;
			}
		}
		if (fullInit)
		{
			// Read before the branch below writes it, so the first full run of level 0 or 54 still
			// sees the old value.
			busy = saveData[28] == 2;
			if (currentLevel != 54 && currentLevel != 0)
			{
				if (currentLevel == 55 && saveData[29] == 1)
				{
					saveData[29] = 2;
					saveGame(true);
				}
			}
			else
			{
				// Playing level 0 or 54 sets saveData[28] to 2, so every later full init sets
				// busy.
				saveData[28] = 2;
				if (saveData[27] == 1)
				{
					saveData[27] = 2;
				}
				saveGame(true);
			}
		}
		if (gameMode == 4)
		{
			Actor.markerLeft = takeEntity();
			Actor.markerLeft.setAnimation(28, 3);
			Actor.markerLeft.frame = 0;
			Actor.markerLeft.layer = 0;
			Actor.markerRight = takeEntity();
			Actor.markerRight.setAnimation(28, 3);
			Actor.markerRight.frame = 0;
			Actor.markerRight.layer = 0;
			Actor.markerRight.facing = 1;
			Actor.markerState = 0;
			alternateColor = randomDirection();
			defaultColor = randomDirection();
			// both lanes must differ
			if (alternateColor == defaultColor)
			{
				// Adding 1 modulo 4 wraps 3 to 0. Example: both 2 makes B 3, both 3 makes B 0.
				defaultColor = (defaultColor + 1) % 4;
			}
			background = takeEntity();
			background.setAnimation(6, 10);
			background.frame = -1;
			background.layer = 18;
			background.posX = MathUtil.toFixed(-100);
			background.marker = new Actor(new int[] { 0, 0 }, 0, 0);
			Actor.resetAll();
			aiStats = takeEntity();
			aiStats.setAnimation(7, 0);
			aiStats.posY = -100;
			aiStats.layer = 14;
			// activeEntities must hold at least one entity here, or elementAt throws.
			Actor first = (Actor) activeEntities.elementAt(0);
			Actor.startX = first.pos[0];
			Actor.startY = first.pos[1];
		}
		if (blocked)
		{
			score = 0;
		}
		else
		{
			score = 3;
		}
		// The countdown timer runs only for game types other than 0, 2 and 4.
		if (gameMode != 0 && gameMode != 4 && gameMode != 2)
		{
			timerActive = true;
		}
		else
		{
			timerActive = false;
		}
		cardsLeft = 0;
		tutorialStep = -1;
		tutorialSubStep = -1;
		tutorialShown = false;
		effectsActive = false;
		autoAdvance = true;
		tutorialTarget = -1;
		spawnReady = true;
		// Types 1 to 3 never auto-advance. Type 0 doesn't when flags[10] is 1 or on levels
		// 54 and 55.
		if (gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 0 && (flags[10] == 1 || currentLevel >= 54 && currentLevel <= 55))
		{
			autoAdvance = false;
		}
		if (gameMode == 0 || gameMode == 1 || gameMode == 4)
		{
			// The base object is spawned only once; later inits reuse element 0.
			if (baseObjects.size() == 0)
			{
				spawnActor(23, 0, 0);
			}
			((Actor) baseObjects.elementAt(0)).activate();
			Actor.resetAll();
			if (gameMode == 1)
			{
				Actor.clearPath();
				Actor.pathActive = false;
			}
			if (blocked)
			{
				Actor.prepareCompanion();
				boss = takeEntity();
				boss.setAnimation(6, 9);
				boss.frame = 0;
				boss.layer = 16;
				boss.facing = 1;
				boss.posY = MathUtil.toFixed(-100);
				boss.marker = new Actor(new int[] { 0, 0 }, 0, 0);
				aiStats = takeEntity();
				aiStats.setAnimation(7, 0);
				aiStats.posY = -100;
				aiStats.layer = 14;
				Actor anchor = new Actor(new int[] { 0, 0 }, 0, 4);
				anchor.held = true;
				aiStats.target = anchor;
			}
			Actor.initTrack();
			hudEnabled = true;
			controlsEnabled = true;
			scrollEnabled = true;
			if (gameMode == 0)
			{
				if (flags[15] == 1)
				{
					if (fullInit)
					{
						// Duration, count and direction are rerolled only on a full init. A
						// partial init only zeroes typeCount and replays the same event.
						chainGoal = MathUtil.randomInt(10, 15);
						typeGoal = MathUtil.randomInt(4, 8);
						randomSeed = randomDirection();
						Actor.eventShown = false;
					}
					typeCount = 0;
					autoAdvance = false;
				}
				if (currentLevel == 1)
				{
					hudEnabled = false;
				}
				if (currentLevel != 56)
				{
					actorList.addElement(createUnit());
					actorList.addElement(createUnit());
					actorList.addElement(createUnit());
					if (currentLevel == 54 || currentLevel == 0 && !busy)
					{
						if (currentLevel == 54)
						{
							tutorialStep = 3;
						}
						scrollEnabled = false;
					}
				}
				Actor first = (Actor) activeEntities.elementAt(0);
				Actor.startX = first.pos[0];
				Actor.startY = first.pos[1];
				setupLevelEntities();
			}
			else
			{
				actorList.addElement(createUnit());
				actorList.addElement(createUnit());
				actorList.addElement(createUnit());
			}
			if (fullInit)
			{
				sprites[34].load();
			}
		}
		if (fullInit)
		{
			// Colors come in pairs per slot, so fadeTable needs at least 2 * (slotIndex + 1)
			// entries.
			sprites[15].setFrame(0, fadeTable[slotIndex * 2], fadeTable[slotIndex * 2 + 1], -1);
			sprites[15].load();
		}
		if (gameMode == 3)
		{
			Actor.lapCount = 0;
			// The stack is read anew, as modes 0, 1 and 4 do: findSpawnPoint follows Actor.progress.
			Actor.resetAll();
			actorList.addElement(createUnit());
			actorList.addElement(createUnit());
			actorList.addElement(createUnit());
			if (saveData[20] == 0 && flags[3] == 0)
			{
				setAnimation(18);
			}
			if (flags[3] == 1)
			{
				aiStats = takeEntity();
				aiStats.setAnimation(7, 0);
				aiStats.posY = -100;
				aiStats.layer = 14;
				buttonList[0].setAnimation(28, 0);
				buttonList[1].setAnimation(28, 0);
				boss = takeEntity();
				boss.setAnimation(6, 19);
				boss.frame = 0;
				boss.layer = 17;
				boss.facing = 1;
				// baseSprites must not be empty, since lastElement throws on an empty Vector.
				Panel.baseY = ((Panel) baseSprites.lastElement()).posY + MathUtil.toFixed(100);
				boss.posX = MathUtil.toFixed(120);
				boss.marker = new Actor(new int[] { 0, 0 }, 0, 0);
				spawnReady = false;
				setAnimation(33);
			}
		}
		actionMode = 0;
		if (gameMode == 2)
		{
			if (baseObjects.size() == 0)
			{
				spawnActor(37, 0, -43);
			}
			inMenu = false;
			cursorRow = 0;
			bonusPending = false;
			bonusTime = 0L;
			stageIndex = 0;
			if (flags[1] == 0)
			{
				enterLevel(stageIndex);
				baseStats = takeEntity();
				baseStats.setAnimation(29, 15);
				baseStats.frame = 0;
				baseStats.layer = 10;
				baseStats.posX = 0;
				baseStats.posY = 1600;
			}
			else
			{
				branchChance = 100;
				hasSaveData = true;
				enterLevel(stageIndex);
				boss = takeEntity();
				boss.setAnimation(6, 2);
				boss.frame = 4;
				boss.layer = 13;
				boss.facing = activeTrack.facing;
				// boss gets its own array, filled element by element below, so later changes to
				// boss.config leave activeTrack.config alone.
				boss.config = new int[activeTrack.config.length];
				boss.posY = -100;
				boss.target = activeTrack.target;
				// the cards it leads once it takes over as activeTrack (updateRun and
				// updateTrackLayout read activeTrack.actors)
				boss.actors = activeTrack.actors;
				boss.marker = new Actor(new int[] { 0, 0 }, 0, 0);
				boss.facing = activeTrack.config[6] == 1 ? 1 : 0;
				for (int i = 0; i < activeTrack.config.length; i++)
				{
					boss.config[i] = activeTrack.config[i];
				}
				boss.skin = activeTrack.skin;
				boss.tint = activeTrack.tint;
				aiStats = takeEntity();
				aiStats.setAnimation(7, 0);
				aiStats.posY = -100;
				aiStats.layer = 14;
				bottomPanel = takeEntity();
				bottomPanel.setAnimation(16, 17);
				bottomPanel.posX = 120;
				bottomPanel.posY = 300;
				bottomPanel.layer = 15;
				Actor anchor = new Actor(new int[] { 0, 0 }, 0, 4);
				anchor.held = true;
				aiStats.target = anchor;
				baseStats = takeEntity();
				baseStats.setAnimation(29, 15);
				baseStats.frame = 0;
				baseStats.layer = 10;
				baseStats.posX = 0;
				baseStats.posY = 1600;
				waitMs = 30000L;
			}
		}
		if (blocked)
		{
			setAnimation(30);
		}
		timeLeft = timeLimit;
		maxMultiplier = 0;
		elapsed = 0;
		playerCrashed = false;
		comboTimer = 0;
		// The carried score is restored unless bonusUnlocked is set or the level is 54 to 56, which
		// always start at 0.
		if (!bonusUnlocked && (currentLevel < 54 || currentLevel > 56))
		{
			levelScore = totalScore;
		}
		else
		{
			levelScore = 0;
		}
		bonusScore = 0;
		hintTimer = 200;
		levelStartTime = getTime();
		Actor.speed = Actor.baseSpeed;
		elapsedMs = 0L;
		// A new track is drawn on every restart except the first one with no continues.
		if (restartCount != 0 && (restartCount != 1 || continueCount != 0))
		{
			// pick a track different from the current one
			int track;
			// The loop runs until the draw differs from the current track. It ends only if
			// randomInt can return at least two values; each draw is a multiple of 3.
			for (track = ambientTrack; ambientTrack == track; track = MathUtil.randomInt(0, 4) * 3)
			{
			}
			ambientTrack = track;
		}
		else if (slotIndex != 0 && slotIndex != 2 && slotIndex != 3 && slotIndex != 4)
		{
			if (slotIndex == 1)
			{
				ambientTrack = 12;
			}
			else
			{
				ambientTrack = 6;
			}
		}
		else
		{
			ambientTrack = 9;
		}
		// Each slot spawns its own decoration set; a slot above 6 spawns none.
		if (slotIndex == 0)
		{
			spawnEntity(12, 0, 0, 6, -1);
			spawnEntity(13, 0, 0, 6, -1);
			spawnEntity(14, 0, 0, 6, -1);
			spawnEntity(15, 0, 0, 6, -1);
			spawnEntity(16, 0, 0, 6, -1);
			spawnEntity(17, 0, 0, 6, -1);
		}
		else if (slotIndex == 1)
		{
			spawnEntity(18, 0, 0, 6, -1);
			spawnEntity(19, 0, 0, 6, -1);
			spawnEntity(20, 0, 0, 6, -1);
			spawnEntity(21, 0, 0, 6, -1);
			spawnEntity(22, 0, 0, 6, -1);
			spawnEntity(23, 0, 0, 6, -1);
			spawnEntity(24, 0, 0, 6, -1);
			cloudCoords = new int[6];
			cloudCoords[0] = MathUtil.randomInt(40, 280);
			cloudCoords[1] = MathUtil.randomInt(40, 280);
			cloudCoords[2] = MathUtil.randomInt(40, 280);
			cloudCoords[3] = MathUtil.randomInt(-100, -40);
			cloudCoords[4] = MathUtil.randomInt(-100, -40);
			cloudCoords[5] = MathUtil.randomInt(-100, -40);
		}
		else if (slotIndex == 2)
		{
			spawnEntity(35, 0, 0, 6, -1);
			spawnEntity(36, 0, 0, 6, -1);
			spawnEntity(37, 0, 0, 6, -1);
			spawnEntity(38, 0, 0, 6, -1);
		}
		else if (slotIndex == 3)
		{
			spawnEntity(39, 0, 0, 6, -1);
			spawnEntity(40, 0, 0, 6, -1);
		}
		else if (slotIndex == 4)
		{
			spawnEntity(41, 0, 0, 6, -1);
			spawnEntity(42, 0, 0, 6, -1);
			spawnEntity(43, 0, 0, 6, -1);
		}
		else if (slotIndex == 6)
		{
			spawnEntity(25, 0, 0, 6, -1);
			spawnEntity(26, 0, 0, 6, -1);
			spawnEntity(27, 0, 0, 6, -1);
			spawnEntity(28, 0, 0, 6, -1);
			spawnEntity(29, 0, 0, 6, -1);
		}
		else if (slotIndex == 5)
		{
			spawnEntity(31, 0, 0, 6, -1);
			spawnEntity(32, 0, 0, 6, -1);
			spawnEntity(33, 0, 0, 6, -1);
			spawnEntity(34, 0, 0, 6, -1);
		}
		// Reallocated on every init, so effects from the previous attempt are dropped; at most 10
		// slots.
		effectKinds = new int[10];
		effectTimes = new long[10];
		effectX = new int[10];
		effectY = new int[10];
		effectIndex = 0;
		// The flyers a collected time or score pickup starts (Panel.startAt, sprite 18).
		timeEffect = new Panel(18, 4);
		scoreEffect = new Panel(18, 4);
		if (gameMode != 0 && gameMode != 4)
		{
			if (gameMode == 3 && flags[3] == 1)
			{
				player = null;
				viewTop = MathUtil.toFixed(fadeStart);
			}
			else
			{
				countdownTicks = 0;
				viewTop = FLAG_MIN;
			}
		}
		else if (!blocked && !retryMode && (gameMode != 0 || flags[15] != 1))
		{
			countdownTicks = 60;
			viewTop = MathUtil.toFixed(fadeStart);
			player = null;
		}
		else
		{
			countdownTicks = 0;
			viewTop = MathUtil.toFixed(290);
			player = null;
		}
		if (gameMode == 0 && flags[15] != 0)
		{
			// flags[15] = 1 shows tip 58, 2 shows tip 59, and so on.
			setAnimation(58 + flags[15] - 1);
		}
		// release the cached frames of the first sprite sheet
		if (sprites[0].frames != null)
		{
			for (int i = 0; i < sprites[0].frames.length; i++)
			{
				sprites[0].frames[i] = null;
			}
			sprites[0].frames = null;
		}
		if ((currentLevel == 0 || currentLevel == 54) && retryMode)
		{
			// Entities past the base objects are registered, so activeEntities must list the base
			// objects first.
			for (int i = baseObjects.size(); i < activeEntities.size(); i++)
			{
				markCell((Actor) activeEntities.elementAt(i));
			}
		}
		if (gameMode == 2)
		{
			if (blockedCells == null)
			{
				// Allocated only on the first call and sized by cards at that time, so cards must
				// not grow afterwards.
				blockedCells = new int[cards.size()][2];
			}
			for (int i = 0; i < cards.size(); i++)
			{
				Actor card = (Actor) cards.elementAt(i);
				markCell(card);
				int type = card.type;
				// A hidden card is recorded with variant 4 whatever its real variant.
				int variant = card.isHidden() ? 4 : card.color;
				// 262144 is 2^18, so this reads bit 18 of flags for non-negative flags. Example:
				// flags 0x40000 gives 1.
				int side = card.angle / 262144 % 2;
				blockedCells[i][0] = variant;
				blockedCells[i][1] = Actor.cellIds[type][side];
			}
		}
		if (gameMode == 0)
		{
			for (int i = baseObjects.size(); i < activeEntities.size(); i++)
			{
				markCell((Actor) activeEntities.elementAt(i));
			}
		}
		// A count taken after all registrations above.
		idCounter = activeEntities.size();
	}

	private static void resetState()
	{
		resetProgress();
		clearScreen();
		saveGame(true);
		readFromBuffer(saveData, 184);
		// The records in memory go too; clearCache writes them back into the store.
		writeLevelGrid(saveData, 216);
		totalScore = 0;
		totalPlayTime = 0;
		bestChain = 0;
		totalUnits = 0;
		extraD = 0;
	}

	/** A value from 0 to 3: a lane colour in game type 4, or the unit type of the flags[15] event. */
	private static int randomDirection()
	{
		return MathUtil.randomInt(0, 3);
	}

	private static void enterPause()
	{
		// The screen mode is saved in prevScreenMode and restored by resumeGame. A second
		// enterPause before resuming would overwrite the saved value with 60.
		prevScreenState = screenState;
		// Only a countdown of 1 or 2 steps down; 0 and values of 3 or more stay as they are.
		if (pauseCountdown > 0 && pauseCountdown < 3)
		{
			--pauseCountdown;
		}
		prevScreenMode = screenMode;
		screenMode = 60;
		subState = 2;
		CodeTable.initPauseMenu();
		menuRow = 0;
		menuScroll = 0;
		cursorY = 0;
		aligned = true;
		cursorX = 0;
		transitionStep = 0;
		timerActive = false;
		gamePaused = true;
	}

	private static void resumeGame()
	{
		screenMode = prevScreenMode;
		hudLockDirty = true;
		timerDirty = true;
		scoreDirty = true;
		hudShowDirty = true;
		hudFrameDirty = true;
		clearStateStack();
		// The timer restarts only when a player exists; otherwise it stays off after the pause.
		if (player != null)
		{
			timerActive = true;
		}
		gamePaused = false;
	}

	/**
	 * Panel freezes its frame animation while this is true: the pause menu is up, from enterPause
	 * until resumeGame.
	 */
	public static boolean isPaused()
	{
		return gamePaused;
	}

	private static void enterMenu()
	{
		screenMode = 60;
		subState = 1;
		clearStateStack();
		menuRow = 0;
		// menuRow was just set to 0, so this always yields 0 before the clamp.
		menuScroll = menuRow;
		if (menuRow > 2)
		{
			menuScroll = menuRow - 1;
		}
		else
		{
			menuScroll = 0;
		}
		// Keeps a three-row window from scrolling past the last item.
		if (menuScroll > CodeTable.MAIN_MENU_SIZE - 3)
		{
			menuScroll = CodeTable.MAIN_MENU_SIZE - 3;
		}
		cursorX = 0;
		transitionStep = 5;
		transitionDelta = -1;
		playSound(0, 1);
	}

	/**
	 * Items 17 to 21 each map to five consecutive levels from 58, 63, 68, 73 and 78. Example: item
	 * 17 with baseBD 2 gives level 60 and marks saveData[150].
	 */
	private static void drawMenuBox(int menuItem, int baseBD)
	{
		if (menuItem == 17)
		{
			currentLevel = 58 + baseBD;
			hudText = labels[36] + " |1" + (baseBD + 1);

			// A status of 3 is kept; anything else becomes 2.
			if (saveData[148 + baseBD] != 3)
				saveData[148 + baseBD] = 2;
		}

		if (menuItem == 19)
		{
			currentLevel = 68 + baseBD;
			hudText = labels[39] + " |1" + (baseBD + 1);

			if (saveData[158 + baseBD] != 3)
				saveData[158 + baseBD] = 2;

			dirty2 = true;
		}

		if (menuItem == 18)
		{
			currentLevel = 63 + baseBD;
			hudText = labels[38] + " |1" + (baseBD + 1);

			if (saveData[153 + baseBD] != 3)
				saveData[153 + baseBD] = 2;

			hasBonus = true;
			hasHint = true;
		}

		if (menuItem == 20)
		{
			currentLevel = 73 + baseBD;
			hudText = labels[37] + " |1" + (baseBD + 1);

			if (saveData[163 + baseBD] != 3)
				saveData[163 + baseBD] = 2;
		}

		if (menuItem == 21)
		{
			currentLevel = 78 + baseBD;
			hudText = labels[40] + " |1" + (baseBD + 1);

			if (saveData[168 + baseBD] != 3)
				saveData[168 + baseBD] = 2;

			dirty2 = true;
		}

		if (menuItem == 22)
		{
			currentLevel = cellState[baseBD];

			int vi = spinTable[baseBD];
			if (vi != 3 && vi != 4)
			{
				if (vi == 2)
				{
					hasBonus = true;
					hasHint = true;
				}
			}
			else
			{
				dirty2 = true;
			}
			if (currentLevel == 12 || currentLevel == 17 || currentLevel == 52 || currentLevel == 35 || currentLevel == 43)
			{
				pendingLoad = true;
				fastMode = true;
			}

			hudText = labels[45] + " |1" + (baseBD + 1);

			if (saveData[175 + baseBD] != 3)
				saveData[175 + baseBD] = 2;
		}

		// Counts the set flags in saveData[41..47] minus one, with a floor of 0. Example: three
		// flags set lets slotIndex be 0 to 2.
		int filledSGd = -1;
		for (int i = 0; i < 7; i++)
		{
			if (saveData[41 + i] == 1)
			{
				filledSGd++;
			}
		}
		if (filledSGd < 0)
		{
			filledSGd = 0;
		}
		slotIndex = MathUtil.randomInt(0, filledSGd);
		screenMode = 4;
		animMode = 0;
		saveGame(true);
		try
		{
			setCondFlag(0, 3);
			// slotIndex is at most 7 here, so the mask is at most 1 << 7.
			setCondFlag(2, 1 << slotIndex);
			buildHint();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Picks a random stage among the unlocked ones and builds its title
	private static void pickRandomStage()
	{
		int levelSum = 0;
		int frameSum = 0;

		// Counts leading pieces whose saveData[57..60] is 2, stopping at the first that isn't, and
		// sums their level counts.
		for (slotIndex = 0; slotIndex < 4; slotIndex++)
		{
			if (saveData[57 + slotIndex] != 2)
				break;

			levelSum += pieceLevels[slotIndex];
		}

		try
		{
			runCommand(125 + slotIndex);
		}
		catch (Exception e)
		{
		}

		// Sums animFrames[0..saveData[45 + slotIndex]], ignoring indices past the array end.
		for (int i = 0; i < saveData[45 + slotIndex] + 1; i++)
		{
			if (i <= animFrames.length - 1)
			{
				frameSum += animFrames[i];
			}
		}

		int r = levelSum + frameSum;
		if (slotIndex > 0)
			r -= 2;
		else if (slotIndex == 0 && frameSum > 1)
			r -= 1;

		int sd;

		// At least one candidate must pass the test at the bottom, or this loop never ends.
		do
		{
			if (r < 8)
			{
				// The very first pick is level 0, and the flag is saved at once so it happens only
				// once.
				if (saveData[32] == 0)
				{
					currentLevel = 0;
					saveData[32] = 1;
					saveGame(true);
				}
				else
				{
					currentLevel = MAP_OFFSETS[MathUtil.randomInt(0, 6)];
				}
			}
			else
			{
				// Draws a level in 0 to r - 1.
				currentLevel = MathUtil.randomInt(1, r) - 1;
			}
			// Walks pieceLevels to leave slotIndex as the piece holding currentLevel and sd as its
			// 0-based offset in it. Example: pieceLevels starting 5, 4 and level 6 gives slotIndex
			// 1 and sd 1.
			sd = currentLevel + 1;
			for (slotIndex = 0; slotIndex < 7; slotIndex++)
			{
				if (sd <= pieceLevels[slotIndex])
				{
					sd--;
					break;
				}
				else
				{
					sd -= pieceLevels[slotIndex];
				}
			}
		}
		while ((MAP_DATA[currentLevel] != 0) || ((currentLevel == 3) || (currentLevel == 4) || (currentLevel == 6) || (currentLevel == 11)));

		try
		{
			runCommand(125 + slotIndex);
		}
		catch (Exception e)
		{
		}

		// Renumbers to skip the excluded levels 3, 4, 6 and 11 in the shown number. Example: 5
		// becomes 3, 7 becomes 4 and 12 becomes 8, shown as 9.
		if (currentLevel >= 12)
		{
			currentLevel = currentLevel - 4;
		}
		else if (currentLevel >= 7)
		{
			currentLevel = currentLevel - 3;
		}
		else if (currentLevel >= 5)
		{
			currentLevel = currentLevel - 2;
		}

		// Tested on the renumbered value, so this is raw level 10.
		if (currentLevel == 7)
		{
			hasBonus = true;
			hasHint = true;
			pendingLoad = true;
			fastMode = true;
		}

		hudText = "|0" + labels[199] + " " + (currentLevel + 1) + labels[273] + "|2 " + labels[36 + animFramesAlt[sd]];

		// The renumbered value serves only the title and the test above; the level actually played
		// comes from animOrder.
		currentLevel = animOrder[sd];

		if (36 + animFramesAlt[sd] == 39)
		{
			dirty2 = true;
		}
		if (36 + animFramesAlt[sd] == 40)
		{
			dirty2 = true;
		}
		if (36 + animFramesAlt[sd] == 38)
		{
			hasBonus = true;
			hasHint = true;
		}
		offerTutorial = true;
	}

	private static void startFromMenu(int menuItem)
	{
		int filledSGd = -1;
		for (int i = 0; i < 7; i++)
		{
			if (saveData[41 + i] == 1)
			{
				filledSGd++;
			}
		}
		if (filledSGd < 0)
		{
			filledSGd = 0;
		}
		slotIndex = MathUtil.randomInt(0, filledSGd);
		screenMode = 4;
		animMode = 0;

		if (menuItem == 0)
		{
			// pickRandomStage reassigns slotIndex, replacing the random slot drawn above.
			pickRandomStage();
		}
		else if (menuItem == 5)
		{
			currentLevel = 83;
			hudText = labels[41];
			if (saveData[173] != 3)
				saveData[173] = 2;
		}
		else if (menuItem == 7)
		{
			currentLevel = 85;
			hudText = labels[44];
			if (saveData[182] != 3)
				saveData[182] = 2;
		}
		else if (menuItem == 6)
		{
			currentLevel = 84;
			hudText = labels[42];
			if (saveData[174] != 3)
				saveData[174] = 2;
		}

		saveGame(true);
		try
		{
			setCondFlag(0, 3);
			setCondFlag(2, 1 << slotIndex);
			buildHint();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void pushMenuState()
	{
		// There is no bound check: stackDepth must stay below menuTable.length.
		menuTable[stackDepth][0] = subState;
		menuTable[stackDepth][1] = menuRow;
		menuTable[stackDepth][2] = menuScroll;
		stackDepth++;
		refreshMenu();
	}

	private static void clearStateStack()
	{
		// Rows are not cleared, only the depth.
		stackDepth = 0;
	}

	private static void popMenuState()
	{
		// Only the depth drops; the saved row stays in menuTable.
		stackDepth--;
		refreshMenu();
	}

    private static void refreshMenu()
    {
        // Nothing is left to do here: after a push or pop the caller sets subState, the row and
        // the scroll itself, and mode 60 clears input and touch state once the new page settles.
    }

	private static void clearScreen()
	{
		try
		{
			// Resets both indices to 0, so resetState always continues with slot 0 and the first
			// background color.
			slotIndex = 0;
			backgroundIndex = 0;
			backBuffer.setColor(colors[backgroundIndex]);
			backBuffer.fillRect(0, 0, 240, 320);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void prepareBackground(boolean force)
	{
		try
		{
			// force does both steps; reloadMode 1 only rerolls the background, and reloadMode 2
			// only runs command 33.
			if (force || reloadMode == 1)
			{
				int unlocked = -1;
				for (int i = 0; i < 7; i++)
				{
					if (saveData[41 + i] == 1)
					{
						unlocked++;
					}
				}
				if (unlocked < 0)
				{
					unlocked = 0;
				}
				backgroundIndex = MathUtil.randomInt(0, unlocked);
			}
			if (force || reloadMode == 2)
			{
				runCommand(33);
			}
			MathUtil.closePack();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void drawHelp()
	{
		fillScreen(91871227);
		sprites[8].paint(graphics, 1, 0, 33, 0);
		// Leaves 0xFFFFFF (white) as the current color for whatever is drawn next.
		graphics.setColor(16777215);
	}

	private static void drawListFrame()
	{
		// The clip covers rows 30 to 269 and is left in place for the caller.
		graphics.setClip(0, 30, 240, 240);
		graphics.setColor(5990133);
		graphics.fillRect(0, 30, 240, 240);
		graphics.setColor(16777215);
		graphics.drawLine(0, 30, 240, 30);
		graphics.drawLine(0, 269, 240, 269);
		graphics.drawLine(0, 65, 240, 65);
	}
    public static int state;
    public static long frameStartTime;
    public static int gameState;
    public static int nextState;
    public static int previousState;
    public static int stateTimer;
    public static boolean stateChanged;
    public static boolean soundEnabled;
    public static int touchX;
    public static int touchY;
    static Vector objectList;
    public static int objectCount;
    public static int maxObjects;
    static Panel[] objects;
    static Panel currentObject;

	private static void drawSlotLabel(int x, int y, int row, String text) {
        int idleFrame = 0;
        int checkState = 0;
        int progressEntry = 0;
        int frameOffset;
        // Codes 5 and 6 in sub state 1 use the block of frames shifted by 3.
        if (subState == 1 && CodeTable.MAIN_MENU[row] == 5 || subState == 1 && CodeTable.MAIN_MENU[row] == 6) {
            if (sprites[18] != null) {
                idleFrame = 1;
            }
            frameOffset = 3;
        } else {
            if (sprites[18] != null) {
                idleFrame = 0;
            }
            frameOffset = 0;
            if (subState == 16) {
                if (!checkMission(row, 1)) {
                    frameOffset = 6;
                    idleFrame = 2;
                }
                if (!checkMission(row, 0)) {
                    checkState = 1;
                } else {
                    checkState = 2;
                }
            }
            if (subState == 17 || subState == 19 || subState == 18 || subState == 20 || subState == 21) {
                // Sub states 17 to 21 each own five consecutive flag slots. For example, sub state
                // 19 with row = 2 reads slot (19 - 17) * 5 + 2 = 12.
                if (!checkCompletion((subState - 17) * 5 + row, 1, 1)) {
                    frameOffset = 6;
                    idleFrame = 2;
                }
                if (!checkCompletion((subState - 17) * 5 + row, 1, 0)) {
                    checkState = 1;
                } else {
                    checkState = 2;
                }
            }
            if (subState == 22) {
                // Sub state 22 reads its flags from slot 27 upward.
                if (!checkCompletion(27 + row, 1, 0)) {
                    checkState = 1;
                } else {
                    checkState = 2;
                }
            }
            if (subState == 26 && row == 4 && saveData[143] == 0) {
                frameOffset = 6;
                idleFrame = 2;
            }
            // Progress entries use their own frames (19 to 21 animated, 4 idle), except in sub
            // state 2.
            if ((text.equals(labels[34]) || text.equals(labels[1]) || text.equals(labels[16]) || text.equals(labels[2])) && subState != 2) {
                progressEntry = 1;
            }
        }
        // Only the highlighted slot animates, and only while transitionStep is outside 1..5.
        if (menuRow == row && (transitionStep <= 0 || transitionStep > 5)) {
            // actionTimer counts down, so the frame counts up: 6 gives frame 0 and 1 gives frame
            // 5. When it reaches 0 the menu resets, except in sub states 4 and 2.
            if (actionTimer > 0) {
                if (sprites[18] != null) {
                    if (progressEntry == 1) {
                        drawSpriteAnim(18, 20, 6 - actionTimer, x, y);
                    } else {
                        drawSpriteAnim(18, 1 + frameOffset, 6 - actionTimer, x, y);
                    }
                }
                actionTimer--;
                if (actionTimer == 0 && subState != 4 && subState != 2) {
                    resetMenu(2);
                }
            } else if (cursorX >= 0 && cursorX < 5 && (transitionStep <= 0 || transitionStep > 5)) {
                if (sprites[18] != null) {
                    if (progressEntry == 1) {
                        drawSpriteAnim(18, 21, cursorX, x, y);
                    } else {
                        drawSpriteAnim(18, 2 + frameOffset, cursorX, x, y);
                    }
                }
                cursorX++;
            } else if (sprites[18] != null) {
                if (progressEntry == 1) {
                    drawSpriteAnim(18, 19, lastTime, x, y);
                } else {
                    drawSpriteAnim(18, frameOffset, lastTime, x, y);
                }
            }
        } else if (sprites[18] != null) {
            if (progressEntry == 1) {
                sprites[18].paint(graphics, 4, x, y, Sprite.ANIM_FRAMES[0]);
            } else {
                sprites[18].paint(graphics, 1 + idleFrame, x, y, Sprite.ANIM_FRAMES[0]);
            }
        }
        // List sub states ignore x. The icon is fixed at x 60, the text at x 80, and the method
        // returns before the percentage text.
        if (subState >= 16 && subState <= 22) {
            sprites[19].paint(graphics, 9, 60, y + 6, Sprite.ANIM_FRAMES[0]);
            // The overlay is drawn only when the second flag is set and the slot is not shown with
            // the dimmed frames.
            if (checkState == 2 && frameOffset == 0) {
                sprites[19].paint(graphics, 10, 60, y + 6, Sprite.ANIM_FRAMES[0]);
            }
            drawText(text, 80, y, 0, 0);
            return;
        }
        if (subState == 1 && CodeTable.MAIN_MENU[row] == 5) {
            drawText(text, x, y, 16, 0);
            return;
        }
        if (!text.equals(labels[34]) && !text.equals(labels[1]) && !text.equals(labels[16]) || subState == 2) {
            if (text.equals(labels[2])) {
                drawText(text, x, y + 5, 16, 0);
                return;
            }
            drawText(text, x, y, 16, 0);
            return;
        }
        // progress entries show a completion percentage capped at 100
        if (saveData[40] * 100 / 28 >= 100) {
            drawText(text + "  " + "|2" + appendPercent("100"), x, y + 5, 16, 0);
            return;
        }
        // Truncates rather than rounds, so 27 shows as 96.
        drawText(text + "  " + "|2" + appendPercent("" + saveData[40] * 100 / 28), x, y + 5, 16, 0);
    }
	
    private static void drawShadowText(int x, int y, int row, String text) {
        int idleShift;
        int animShift;
        // Slots above the value stored at saveData[141] use the alternate frames (shift 3
        // animated, 1 idle). Sprite 32 is also switched for every slot.
        if (row > saveData[141]) {
            idleShift = 1;
            animShift = 3;
            sprites[32].mirror = 1;
        } else {
            idleShift = 0;
            animShift = 0;
            sprites[32].mirror = 0;
        }
        if (menuRow == row && (transitionStep <= 0 || transitionStep > 5)) {
            if (actionTimer > 0) {
                drawSpriteAnim(18, 9 + animShift, 6 - actionTimer, x, y);
                sprites[32].paint(graphics, row, x + 40, y, Sprite.ANIM_FRAMES[0]);
                actionTimer--;
                if (actionTimer == 0) {
                    resetMenu(2);
                }
            } else if (cursorX >= 0 && cursorX < 5 && (transitionStep <= 0 || transitionStep > 5)) {
                drawSpriteAnim(18, 11 + animShift, cursorX, x, y);
                drawSpriteAnim(32, row, cursorX, x + 40, y);
                cursorX++;
            } else {
                drawSpriteAnim(18, 10 + animShift, lastTime, x, y);
                sprites[32].paint(graphics, row, x + 40, y, Sprite.ANIM_FRAMES[0]);
            }
        } else {
            sprites[18].paint(graphics, 18 + idleShift, x, y, Sprite.ANIM_FRAMES[0]);
        }
        drawText(text, 45, y - 5, 0, 0);
    }

    private static void drawHeaderBar(int label) {
        graphics.setColor(0x5B66F5);
        graphics.fillRect(0, 0, 240, 43);
        drawText(labels[label], 120, 5, 8209, 0);
    }

    private static void drawTitle(int label) {
        drawText(labels[label], 120, 35, 8208, 0);
    }


    /**
     * cursorY climbs to 2 while aligned, and only then is the title drawn and true returned. When
     * not aligned it falls to 0 and then resumes the game.
     */
    private static boolean updateTimedPress(int label) {
        boolean ready = false;
        if (fullRedraw) {
        	if (gameMode == 0) {
        		renderResultScreen();
        	} else if (gameMode == 3) {
        		renderPauseScreen();
        	} else if (gameMode == 2) {
        		renderMenuList();
        	} else if (gameMode == 1) {
        		renderPlayfield();
        	} else if (gameMode == 4) {
        		renderIntro();
        	}
        }
        drawListFrame();
        if (aligned) {
            if (cursorY == 2) {
                ready = true;
            } else {
                cursorY++;
            }
        } else if (cursorY == 0) {
            resumeGame();
        } else {
            cursorY--;
        }
        if (ready) {
            drawTitle(label);
        }
        return ready;
    }

    /**
     * Returns 0 outside a transition. Otherwise it gives k + j + (i * j + extra) / 2. For example,
     * i = 2, j = 35, k = 10 gives 10 + 35 + (70 + 4) / 2 = 82.
     */
    private static int computeRowY(int rows, int rowHeight, int startY) {
        int offset = 0;
        if (transitionStep <= 0 || transitionStep > 5) {
            return 0;
        }
        for (int row = 0; row < rows; row++) {
            offset += rowHeight;
        }
        if (rowHeight == 35) {
            offset += 4;
        }
        if (rowHeight == 45) {
            offset += 9;
        }
        offset = startY + rowHeight + offset / 2;
        return offset;
    }

    private static void resetMessageTimer() {
        dialogTimer = 20;
    }

    /**
     * dialogTimer starts at 20. For the first 10 frames input is cleared each frame. After that
     * the timer holds at 10 and the prompt arrow animates until dismissed.
     */
    private static void drawTimedMessage() {
        if (dialogTimer <= 0) {
            return;
        }
        menuReady = false;
        centerText = false;
        drawWrappedText(labels[222], 120, 160, 16, 220, 0);
        centerText = true;
        // textHeight is read after the first text draw and sizes the box. The text is then drawn
        // again on top of the box.
        int textY = textHeight + 20;
        drawFrame(0, 150, 240, textY);
        drawRectBox(0, -1, 0, 150, 240, textY);
        drawWrappedText(labels[222], 120, 160, 16, 220, 0);
        drawFooter(-1, -1, true);
        if (dialogTimer > 10) {
            clearInput();
            dialogTimer--;
        } else {
            drawSpriteAnim(19, 5, lastTime, 240, 160 + textY - 10);
        }
        // A key press or a tap anywhere on the 240x320 screen closes the message, even during the
        // first 10 frames.
        if (isPressed(2105360) || isReleasedIn(0, 0, 240, 320, true)) {
            dialogTimer = 0;
        }
        // Input is cleared on close so the dismissing press is not handled again.
        if(dialogTimer == 0) {
            menuReady = true;
            clearInput();
        }
    }

    /**
     * Draws the page chosen by subState. List pages record every drawn row in hitRegions as [row
     * index, y], with hitIndex as the count, so input handling sees the positions that were
     * painted. Cases that break instead of return fall through to the shared footer at the end.
     */
    private static void buildScreen() {
        int selY = 0;
        int selIndex = 0;
        GameCanvas.clearArrows();
        switch (subState) {
            case 1: {
                GameCanvas.drawHelp();
                int barHeight = 51;
                GameCanvas.drawHeaderBar(barHeight);
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.MAIN_MENU.length - 1;
                GameCanvas.hitRowCount = 5;
                int i = GameCanvas.menuScroll + 2;
                // Rows only slide while transitionStep is 1 to 5; at 0, 6 or -1 they are drawn at
                // rest. Here rows 0 and 1 move 8 px per step towards each other and end at 98 and
                // 91 at step 5, so they cross over.
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.drawSlotLabel(120, 58 + GameCanvas.transitionStep * 8, 0, labels[CodeTable.MAIN_MENU[0]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 0;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 58 + GameCanvas.transitionStep * 8;
                    GameCanvas.hitIndex++;
                    GameCanvas.drawSlotLabel(120, 131 - GameCanvas.transitionStep * 8, 1, labels[CodeTable.MAIN_MENU[1]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 1;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 131 - GameCanvas.transitionStep * 8;
                    GameCanvas.hitIndex++;
                } else {
                    GameCanvas.drawSlotLabel(120, 58, 0, labels[CodeTable.MAIN_MENU[0]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 0;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 58;
                    GameCanvas.hitIndex++;
                    GameCanvas.drawSlotLabel(120, 131, 1, labels[CodeTable.MAIN_MENU[1]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 1;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 131;
                    GameCanvas.hitIndex++;
                }
                int startY = 168;
                int endY = GameCanvas.computeRowY(3, 35, startY);
                int j = GameCanvas.menuScroll + 2;
                // startY is increased before the interpolation, so the first row rests at 168 + 35
                // = 203. At transitionStep 5 every row sits at endY, and at 0 on its resting
                // place; integer division makes the steps between uneven.
                while (j < GameCanvas.menuScroll + 2 + 3) {
                    // rows slide from their resting place toward endY while the transition runs
                    int y = (startY += 35) + (endY - startY) * GameCanvas.transitionStep / 5;
                    GameCanvas.drawSlotLabel(120, y, i, labels[CodeTable.MAIN_MENU[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    if (i == GameCanvas.menuRow) {
                        selY = y;
                        selIndex = i;
                    }
                    ++i;
                    ++j;
                }
                // transitionStep moves by transitionDelta once per frame while it is 1 to 5. The selected
                // row is drawn again after the loop so it ends up over the rows it passes.
                // selIndex stays 0 unless the selected row is one of the loop rows, and the > 1
                // guard keeps the fixed rows 0 and 1 from being drawn twice.
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    if (selIndex > 1) {
                        GameCanvas.drawSlotLabel(120, selY, selIndex, labels[CodeTable.MAIN_MENU[selIndex]]);
                    }
                }
                // The arrow sprites (frames 1 and 2 of set 19) and the setUpArrow/setDownArrow
                // points use the same coordinates; change them together.
                if (menuReady) {
                    if (GameCanvas.menuRow == 0) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 95);
                    } else if (GameCanvas.menuRow == 1) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 120);
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 169);
                    } else {
                        if (GameCanvas.menuScroll >= 0) {
                            GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 191);
                        }
                        if (GameCanvas.menuRow < CodeTable.MAIN_MENU_SIZE - 1) {
                            GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 297);
                        }
                    }
                    // setLeftArrow and setRightArrow are zeroed on list pages. Only the arrow points set
                    // below stay in use.
                    GameCanvas.setLeftArrow(0, 0);
                    GameCanvas.setRightArrow(0, 0);
                    if (GameCanvas.menuRow == 0) {
                        GameCanvas.setDownArrow(120, 95);
                    } else if (GameCanvas.menuRow == 1) {
                        GameCanvas.setUpArrow(120, 120);
                        GameCanvas.setDownArrow(120, 169);
                    } else if (GameCanvas.menuRow >= 2) {
                        GameCanvas.setUpArrow(120, 191);
                        GameCanvas.setDownArrow(120, 297);
                    }
                }
                GameCanvas.drawFooter(-1, -1, false);
                return;
            }
            case 2: {
                // When updateTimedPress(46) returns false, input is cleared and no row or footer
                // is drawn this frame.
                if (!GameCanvas.updateTimedPress(46)) {
                    GameCanvas.clearInput();
                    return;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.PAUSE_MENU.length - 1;
                GameCanvas.hitRowCount = 4;
                int startY = 72;
                int endY = GameCanvas.computeRowY(4, 33, startY);
                // Shows four rows starting at menuScroll, so CodeTable.PAUSE_MENU needs at least
                // menuScroll + 4 entries. At rest the rows sit at 107, 142, 177 and 212.
                int i = GameCanvas.menuScroll;
                while (i < GameCanvas.menuScroll + 4) {
                    String extra = "";
                    // Entry 20 gets a music suffix chosen by musicStarted from labels 22 and 23.
                    if (CodeTable.PAUSE_MENU[i] == 20) {
                        extra = musicStarted ? labels[273] + labels[22] : labels[273] + labels[23];
                    }
                    int y = (startY += 35) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.menuRow) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[CodeTable.PAUSE_MENU[i]] + extra);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[CodeTable.PAUSE_MENU[selIndex]]);
                }
                if (GameCanvas.menuReady) {
                    if (GameCanvas.menuScroll + 4 < CodeTable.pauseMenuSize) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 238);
                    }
                    if (GameCanvas.menuScroll > 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 90);
                    }
                    GameCanvas.setLeftArrow(0, 0);
                    GameCanvas.setRightArrow(0, 0);
                    GameCanvas.setUpArrow(120, 90);
                    GameCanvas.setDownArrow(120, 238);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 3: {
                int textId = 0;
                // The top of the menu stack, menuTable[stackDepth - 1], decides the question text,
                // so stackDepth must be at least 1 here. Column 0 chooses the layout, and column 1
                // the action when column 0 is 2. If nothing matches, textId stays 0.
                if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][0] == 1) {
                    GameCanvas.drawHelp();
                    textId = 17;
                    GameCanvas.drawHeaderBar(10);
                } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][0] == 4) {
                    GameCanvas.drawHelp();
                    textId = 26;
                    GameCanvas.drawHeaderBar(25);
                } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][0] == 2) {
                    if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][1] == CodeTable.retryItem) {
                        textId = 53;
                        GameCanvas.updateTimedPress(48);
                    } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][1] == CodeTable.mainMenuItem) {
                        textId = 54;
                        GameCanvas.updateTimedPress(51);
                    } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][1] == CodeTable.exitItem) {
                        textId = 17;
                        GameCanvas.updateTimedPress(10);
                    } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][1] == CodeTable.restartItem) {
                        textId = 50;
                        GameCanvas.updateTimedPress(49);
                    }
                }
                GameCanvas.drawWrappedText(labels[textId], 120, 150, 16, 220, 0);
                // transitionStep is held at -1, outside the 1..5 sliding range, while the two
                // answer rows are drawn. It is then restored so a running transition carries on
                // unchanged.
                int oldTransition = GameCanvas.transitionStep;
                GameCanvas.transitionStep = -1;
                GameCanvas.drawSlotLabel(120, 190, 0, labels[11]);
                GameCanvas.drawSlotLabel(120, 230, 1, labels[12]);
                GameCanvas.transitionStep = oldTransition;
                GameCanvas.drawFooter(-1, -1, true);
                return;
            }
            case 4: {
                // Compact layout draws the help background and header bar and lists 2 rows.
                // Otherwise the title goes through updateTimedPress and only 1 row is listed.
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(8);
                } else {
                    GameCanvas.updateTimedPress(8);
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.SETTINGS_MENU.length - 1;
                GameCanvas.hitRowCount = GameCanvas.compactLayout ? 2 : 1;
                Object extra = null;
                int startY = GameCanvas.compactLayout ? 85 : 90;
                int endY = GameCanvas.computeRowY(GameCanvas.compactLayout ? 2 : 1, 35, startY);
                int i = 0;
                while (i < (GameCanvas.compactLayout ? 2 : 1)) {
                    String extra2 = "";
                    if (CodeTable.SETTINGS_MENU[i] == 20) {
                        extra2 = musicStarted ? " " + labels[22] : " " + labels[23];
                    } else if (CodeTable.SETTINGS_MENU[i] == 56) {
                        // Entry 56 shows a label chosen by saveData[0]; a value of 1 gives
                        // labels[58].
                        extra2 = " " + labels[57 + saveData[0]];
                    }
                    int k = 35;
                    // In compact layout the gaps above and below the selected row widen from 35 to
                    // 39 px. With menuRow 0, row 0 rests at 85 + 39 = 124 and row 1 at 124 + 39
                    // = 163.
                    if (GameCanvas.compactLayout && (GameCanvas.menuRow == i - 1 || GameCanvas.menuRow == i)) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.menuRow) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[CodeTable.SETTINGS_MENU[i]] + extra2);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[CodeTable.SETTINGS_MENU[selIndex]]);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 5: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(9);
                GameCanvas.drawSelector(graphics, 0, 82, 240, 178);
                // The intro text moves up 2 px per frame. barPosition is only decreased here, so
                // its starting value must be set before this page is shown. The text is drawn
                // between the drawSelector call for the band from y 82 to 260 and the one for the
                // full 240x320 area; keep that order.
                GameCanvas.barPosition -= 2;
                GameCanvas.drawWrappedText(introText, 120, GameCanvas.barPosition, 16, 220, 0);
                GameCanvas.drawSelector(graphics, 0, 0, 240, 320);
                GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 67);
                GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 275);
                GameCanvas.setLeftArrow(0, 0);
                GameCanvas.setRightArrow(0, 0);
                GameCanvas.setUpArrow(120, 67);
                GameCanvas.setDownArrow(120, 275);
                break;
            }
            case 6: {
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.HELP_MENU.length - 1;
                GameCanvas.hitRowCount = 6;
                int i = 0;
                int startY = 0;
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(7);
                } else {
                    GameCanvas.updateTimedPress(7);
                    i = 1;
                }
                startY = 35;
                int endY = GameCanvas.computeRowY(6, 35, startY);
                int j = i;
                while (j < 6) {
                    int k = 35;
                    if (GameCanvas.compactLayout && (GameCanvas.menuRow == j - 1 || GameCanvas.menuRow == j)) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (j == GameCanvas.menuRow) {
                        selY = y;
                        selIndex = j;
                    }
                    if (!GameCanvas.compactLayout) {
                        GameCanvas.drawSlotLabel(120, y + 25, j, labels[CodeTable.HELP_MENU[j]]);
                    } else {
                        GameCanvas.drawSlotLabel(120, y, j, labels[CodeTable.HELP_MENU[j]]);
                    }
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = j;
                    if (!GameCanvas.compactLayout) {
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y + 25;
                    } else {
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    }
                    GameCanvas.hitIndex++;
                    ++j;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[CodeTable.HELP_MENU[selIndex]]);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 7: {
                int y = 278;
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(27);
                } else {
                    GameCanvas.updateTimedPress(27);
                    y = 245;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.HELP_PAGES.length - 1;
                GameCanvas.hitRowCount = 1;
                int i = GameCanvas.menuScroll;
                while (i < GameCanvas.menuScroll + 1) {
                    if (i < CodeTable.HELP_PAGES.length) {
                        GameCanvas.fadeTarget = 0;
                        if (!GameCanvas.compactLayout) {
                            // Scrolling text is drawn inside the band from y 78 to 200, then the
                            // clip is widened to 240x303. fadeTarget = textHeight - 120 is the
                            // largest scroll offset, so text 120 px tall or shorter never shows
                            // the down arrow. Example: 300 px of text scrolls up to 180.
                            graphics.setClip(0, 78, 240, 122);
                            GameCanvas.drawWrappedText(labels[CodeTable.HELP_PAGES[i]], 120, 80 - GameCanvas.scrollOffset, 16, 220, 0);
                            GameCanvas.fadeTarget = textHeight - 120;
                            graphics.setClip(0, 0, 240, 303);
                            if (GameCanvas.scrollOffset != 0 && GameCanvas.fadeTarget > 0) {
                                GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 80);
                            }
                            if (GameCanvas.scrollOffset != GameCanvas.fadeTarget && GameCanvas.fadeTarget > 0) {
                                GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 170);
                            }
                        } else {
                            // + binds tighter than >>, so this is the midpoint of y and 100: with
                            // y at 278 it is 189.
                            int visibleEndY = y + 100 >> 1;
                            // first pass only measures the text height
                            GameCanvas.centerText = false;
                            GameCanvas.drawWrappedText(labels[CodeTable.HELP_PAGES[i]], 120, 100 + (i - GameCanvas.menuScroll) * 85, 16, 220, 0);
                            GameCanvas.centerText = true;
                            // Keeps the top of the centred text at or below y 100; the text is
                            // then drawn 5 px above centre. Example: textHeight 60 at midpoint 189
                            // starts at 189 - 30 - 5 = 154.
                            if (visibleEndY - textHeight / 2 < 100) {
                                visibleEndY = 100 + textHeight / 2;
                            }
                            GameCanvas.drawWrappedText(labels[CodeTable.HELP_PAGES[i]], 120, visibleEndY - textHeight / 2 - 5, 16, 220, 0);
                        }
                        GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 100 + (i - GameCanvas.menuScroll) * 85;
                        GameCanvas.hitIndex++;
                    }
                    ++i;
                }
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 90, y);
                GameCanvas.drawText("|1" + (GameCanvas.menuScroll + 1) + " ", 117, y - 5, 32, 0);
                GameCanvas.drawText("/ 4", 117, y - 5, 0, 0);
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 150, y);
                GameCanvas.setUpArrow(0, 0);
                GameCanvas.setDownArrow(0, 0);
                // Page arrows use setLeftArrow and setRightArrow with the arrow coordinates and zero
                // setUpArrow and setDownArrow, the reverse of the list pages.
                GameCanvas.setLeftArrow(90, y);
                GameCanvas.setRightArrow(150, y);
                break;
            }
            case 8: {
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(29);
                } else {
                    GameCanvas.updateTimedPress(29);
                }
                // Same clip band and scroll limit as the help pages: fadeTarget is the text height
                // minus the 120 px view.
                graphics.setClip(0, 78, 240, 122);
                GameCanvas.drawWrappedText(labels[31], 15, 120 - GameCanvas.scrollOffset, 0, 210, 0);
                GameCanvas.fadeTarget = textHeight - 120;
                graphics.setClip(0, 0, 240, 303);
                break;
            }
            case 9: {
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(28);
                } else {
                    GameCanvas.updateTimedPress(28);
                }
                graphics.setClip(0, 78, 240, 122);
                GameCanvas.drawWrappedText(labels[30], 15, 120 - GameCanvas.scrollOffset, 0, 210, 0);
                GameCanvas.fadeTarget = textHeight - 120;
                graphics.setClip(0, 0, 240, 303);
                break;
            }
            case 10: {
                // Compact layout shows three entries per page, 70 px apart from y 90; otherwise
                // two per page from y 130.
                int countPerRow = 3;
                int y = 278;
                int startY = 90;
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(32);
                } else {
                    GameCanvas.updateTimedPress(32);
                    countPerRow = 2;
                    y = 245;
                    startY = 130;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.LEGEND_ENTRIES.length - 1;
                GameCanvas.hitRowCount = countPerRow;
                int i = GameCanvas.menuScroll;
                while (i < GameCanvas.menuScroll + countPerRow) {
                    int i2 = i - GameCanvas.menuScroll;
                    if (i < CodeTable.LEGEND_ENTRIES.length) {
                        if (sprites[18] != null) {
                            sprites[18].paint(graphics, 10, 120, startY + i2 * 70, Sprite.ANIM_FRAMES[0]);
                            sprites[18].paint(graphics, 14, 120, startY + i2 * 70, Sprite.ANIM_FRAMES[0]);
                        }
                        sprites[20].paint(graphics, 10, 38, startY + i2 * 70, Sprite.ANIM_FRAMES[0]);
                        if (i < 6) {
                            // Entries 0 to 5 get icon frames 0, 1, 2, 6, 7 and 8; from index 3 on,
                            // three frames are skipped.
                            sprites[20].paint(graphics, i + (i > 2 ? 3 : 0), 38, startY + i2 * 70, Sprite.ANIM_FRAMES[0]);
                        }
                        // Drawn once with centerText off to measure textHeight, then again half
                        // that height higher so the text is centred on the icon row.
                        centerText = false;
                        GameCanvas.drawWrappedText(labels[CodeTable.LEGEND_ENTRIES[i]], 70, startY + i2 * 70, 0, 145, 0);
                        centerText = true;
                        GameCanvas.drawWrappedText(labels[CodeTable.LEGEND_ENTRIES[i]], 70, startY + i2 * 70 - textHeight / 2 + 2, 0, 145, 0);
                        GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = startY + i2 * 70 - textHeight / 2 + 2;
                        GameCanvas.hitIndex++;
                    }
                    ++i;
                }
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 90, y);
                // The page number is menuScroll / countPerRow + 1, so with three per page a
                // menuScroll of 3 shows page 2.
                GameCanvas.drawText("|1" + (GameCanvas.menuScroll / countPerRow + 1) + " ", 117, y - 5, 32, 0);
                // The page total is 6 entries divided by countPerRow, rounded up: 2 pages at three
                // per page, 3 pages at two per page.
                GameCanvas.drawText("/ " + (6 / countPerRow + (6 % countPerRow == 0 ? 0 : 1)), 117, y - 5, 0, 0);
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 150, y);
                GameCanvas.setDownArrow(0, 0);
                GameCanvas.setUpArrow(0, 0);
                GameCanvas.setLeftArrow(90, y);
                GameCanvas.setRightArrow(150, y);
                break;
            }
            case 11: {
                int y = 278;
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(33);
                } else {
                    GameCanvas.updateTimedPress(33);
                    y = 245;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.TIP_PAGES.length - 1;
                GameCanvas.hitRowCount = 1;
                int modIndex = GameCanvas.menuScroll;
                while (modIndex < GameCanvas.menuScroll + 1) {
                    if (modIndex < CodeTable.TIP_PAGES.length) {
                        GameCanvas.fadeTarget = 0;
                        if (!GameCanvas.compactLayout) {
                            graphics.setClip(0, 76, 240, 124);
                            GameCanvas.drawWrappedText(labels[CodeTable.TIP_PAGES[modIndex]], 120, 80 - GameCanvas.scrollOffset, 16, 220, 0);
                            GameCanvas.fadeTarget = textHeight - 120;
                            graphics.setClip(0, 0, 240, 303);
                        } else {
                            int visibleEndY = y + 100;
                            int midPos = visibleEndY >> 1;
                            // first pass only measures the text height
                            GameCanvas.centerText = false;
                            GameCanvas.drawWrappedText(labels[CodeTable.TIP_PAGES[modIndex]], 120, 100 + (modIndex - GameCanvas.menuScroll) * 85, 16, 220, 0);
                            GameCanvas.centerText = true;
                            if (midPos - textHeight / 2 < 100) {
                                midPos = 100 + textHeight / 2;
                            }
                            GameCanvas.drawWrappedText(labels[CodeTable.TIP_PAGES[modIndex]], 120, midPos - textHeight / 2 - 5, 16, 220, 0);
                        }
                        GameCanvas.hitRegions[GameCanvas.hitIndex][0] = modIndex;
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 100 + (modIndex - GameCanvas.menuScroll) * 85;
                        GameCanvas.hitIndex++;
                    }
                    ++modIndex;
                }
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 90, y);
                GameCanvas.drawText("|1" + (GameCanvas.menuScroll + 1) + " ", 117, y - 5, 32, 0);
                GameCanvas.drawText("/ 7", 117, y - 5, 0, 0);
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 150, y);
                GameCanvas.setUpArrow(0, 0);
                GameCanvas.setDownArrow(0, 0);
                GameCanvas.setLeftArrow(90, y);
                GameCanvas.setRightArrow(150, y);
                break;
            }
            case 13: {
                GameCanvas.fillScreen(5990133);
                graphics.setColor(0xFFFFFF);
                GameCanvas.drawLevelSelect();
                return;
            }
            case 14: {
                GameCanvas.drawTotals();
                return;
            }
            case 15: {
                GameCanvas.drawHelp();
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.CHALLENGE_MENU.length - 1;
                GameCanvas.hitRowCount = 4;
                GameCanvas.drawHeaderBar(34);
                int startY = 40;
                int endY = GameCanvas.computeRowY(4, 45, startY);
                int i = GameCanvas.menuScroll;
                while (i < GameCanvas.menuScroll + 4) {
                    int y = (startY += 54) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.menuRow) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawShadowText(120, y, i, labels[CodeTable.CHALLENGE_MENU[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    sprites[19].paint(graphics, 9, 25, y, Sprite.ANIM_FRAMES[0]);
                    // Every challenge gets a badge (frame 9); a 2 in saveData[57 + i] adds frame
                    // 10 over it. The same bytes decide which trophy description case 23 shows.
                    if (saveData[57 + i] == 2) {
                        sprites[19].paint(graphics, 10, 25, y, Sprite.ANIM_FRAMES[0]);
                    }
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    GameCanvas.drawShadowText(120, selY, selIndex, labels[CodeTable.CHALLENGE_MENU[selIndex]]);
                    sprites[19].paint(graphics, 9, 25, selY, Sprite.ANIM_FRAMES[0]);
                    if (saveData[57 + selIndex] == 2) {
                        sprites[19].paint(graphics, 10, 25, selY, Sprite.ANIM_FRAMES[0]);
                    }
                }
                if (GameCanvas.menuReady) {
                    if (GameCanvas.menuScroll + 4 < 4) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 292);
                    }
                    if (GameCanvas.menuScroll > 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 60);
                    }
                    GameCanvas.setLeftArrow(0, 0);
                    GameCanvas.setRightArrow(0, 0);
                    GameCanvas.setUpArrow(120, 60);
                    GameCanvas.setDownArrow(120, 292);
                }
                // While dialogTimer is positive, the footer gets -1 in place of 1.
                if (GameCanvas.dialogTimer > 0) {
                    GameCanvas.drawFooter(-1, -1, true);
                    return;
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 16: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(3);
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.COLLECTION_MENU.length - 1;
                GameCanvas.hitRowCount = 5;
                int startY = 65;
                int endY = GameCanvas.computeRowY(6, 35, startY);
                int i = GameCanvas.menuScroll;
                while (i < GameCanvas.menuScroll + 5) {
                    int k = 35;
                    // The gaps around the selected row widen to 39 px, the same as in the compact
                    // settings list.
                    if (GameCanvas.menuRow == i - 1 || GameCanvas.menuRow == i) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.menuRow) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[CodeTable.COLLECTION_MENU[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[CodeTable.COLLECTION_MENU[selIndex]]);
                }
                if (GameCanvas.menuReady) {
                    if (GameCanvas.menuScroll + 5 < 8) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 275);
                    }
                    if (GameCanvas.menuScroll > 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 78);
                    }
                    GameCanvas.setLeftArrow(0, 0);
                    GameCanvas.setRightArrow(0, 0);
                    GameCanvas.setUpArrow(120, 78);
                    GameCanvas.setDownArrow(120, 275);
                }
                if (GameCanvas.dialogTimer > 0) {
                    GameCanvas.drawFooter(-1, -1, true);
                    return;
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: {
                // Case 22 lists four numbered entries and the others five; labelIdx picks the word
                // printed before each number.
                int countPerRow = 5;
                int colCount = 5;
                if (GameCanvas.subState == 22) {
                    countPerRow = 4;
                    colCount = 4;
                }
                int labelIdx = 36;
                if (GameCanvas.subState == 19) {
                    labelIdx = 39;
                } else if (GameCanvas.subState == 18) {
                    labelIdx = 38;
                } else if (GameCanvas.subState == 20) {
                    labelIdx = 37;
                } else if (GameCanvas.subState == 21) {
                    labelIdx = 40;
                } else if (GameCanvas.subState == 22) {
                    labelIdx = 45;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = countPerRow - 1;
                GameCanvas.hitRowCount = 5;
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(3);
                int startY = 65;
                int endY = GameCanvas.computeRowY(5, 35, startY);
                int i = GameCanvas.menuScroll;
                while (i < GameCanvas.menuScroll + colCount) {
                    int k = 35;
                    if (GameCanvas.menuRow == i - 1 || GameCanvas.menuRow == i) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.menuRow) {
                        selY = y;
                        // selIndex holds the 1-based number printed in the label, so the redraw
                        // below shows the same text as the loop did.
                        selIndex = i + 1;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[labelIdx] + " " + (i + 1));
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    GameCanvas.drawSlotLabel(120, selY, selIndex - 1, labels[labelIdx] + " " + selIndex);
                }
                if (GameCanvas.menuReady) {
                    if (GameCanvas.menuScroll + 5 < countPerRow) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 275);
                    }
                    if (GameCanvas.menuScroll > 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 78);
                    }
                    GameCanvas.setLeftArrow(0, 0);
                    GameCanvas.setRightArrow(0, 0);
                    GameCanvas.setUpArrow(120, 78);
                    GameCanvas.setDownArrow(120, 275);
                }
                break;
            }
            case 23: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(111);
                // A zero in saveData[57 + menuRow] swaps the description for entry 7
                // (labels[120]), the header art for frame 30 and sprite 32 to mirror 1.
                int trophyLevel = GameCanvas.menuRow;
                if (saveData[57 + GameCanvas.menuRow] == 0) {
                    trophyLevel = 7;
                }
                if (trophyLevel < 7) {
                    sprites[18].paint(graphics, 29, 120, 55, Sprite.ANIM_FRAMES[0]);
                    sprites[32].mirror = 0;
                } else {
                    sprites[18].paint(graphics, 30, 120, 55, Sprite.ANIM_FRAMES[0]);
                    sprites[32].mirror = 1;
                }
                sprites[32].paint(graphics, GameCanvas.menuRow, 130, 55, Sprite.ANIM_FRAMES[0]);
                // Picks the title label by row: 0 gives labels[64], 1 gives 66, 2 gives 67, 3
                // gives 70. Other rows add no offset, so row 4 gives 68.
                int bonusOffset = 0;
                if (GameCanvas.menuRow == 1) {
                    bonusOffset = 1;
                }
                if (GameCanvas.menuRow == 2) {
                    bonusOffset = 1;
                }
                if (GameCanvas.menuRow == 3) {
                    bonusOffset = 3;
                }
                GameCanvas.drawText(labels[64 + GameCanvas.menuRow + bonusOffset], 30, 50, 0, 0);
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 25, 53);
                // Must come after the drawText above, because the right arrow and setRightArrow are
                // placed from the textWidth it leaves behind.
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 25 + textWidth + 10, 53);
                GameCanvas.setLeftArrow(25, 55);
                GameCanvas.setRightArrow(25 + textWidth + 10, 55);
                sprites[18].mirror = 0;
                sprites[18].paint(graphics, 31, 120, 127, Sprite.ANIM_FRAMES[0]);
                if (trophyLevel < 7) {
                    // dragState caches the measured height of the description. It is only measured
                    // while dragState is 0, so it must be reset to 0 before a different
                    // description is shown.
                    if (GameCanvas.dragState == 0) {
                        // measure the description once before scrolling it
                        GameCanvas.centerText = false;
                        GameCanvas.drawWrappedText(labels[113 + trophyLevel], 120, GameCanvas.barPosition, 16, 210, 0);
                        GameCanvas.dragState = textHeight;
                        GameCanvas.centerText = true;
                    }
                    GameCanvas.drawSelector(graphics, 0, 115, 240, 126);
                    GameCanvas.drawWrappedText(labels[113 + trophyLevel], 120, GameCanvas.barPosition, 16, 210, 0);
                    // The description moves up 2 px per frame after each draw.
                    GameCanvas.barPosition -= 2;
                    GameCanvas.drawSelector(graphics, 0, 0, 240, 320);
                    GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 117);
                    GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 267);
                    GameCanvas.setUpArrow(120, 117);
                    GameCanvas.setDownArrow(120, 267);
                } else {
                    GameCanvas.drawWrappedText(labels[113 + trophyLevel], 120, 180, 16, 210, 0);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 24: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(112);
                // Row 7 always gets the frame 29 header; rows below 7 get it only up to the index
                // stored in saveData[141].
                if ((GameCanvas.menuRow < 7 && GameCanvas.menuRow <= saveData[141]) || GameCanvas.menuRow == 7) {
                    sprites[18].paint(graphics, 29, 120, 55, Sprite.ANIM_FRAMES[0]);
                    sprites[32].mirror = 0;
                } else {
                    sprites[18].paint(graphics, 30, 120, 55, Sprite.ANIM_FRAMES[0]);
                    sprites[32].mirror = 1;
                }
                if (GameCanvas.menuRow < 7) {
                    GameCanvas.drawText(labels[64 + GameCanvas.menuRow], 30, 50, 0, 0);
                    sprites[32].paint(graphics, GameCanvas.menuRow, 130, 55, Sprite.ANIM_FRAMES[0]);
                } else {
                    GameCanvas.drawText(labels[52], 30, 50, 0, 0);
                    sprites[32].paint(graphics, 7, 130, 55, Sprite.ANIM_FRAMES[0]);
                }
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 25, 55);
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 25 + textWidth + 10, 55);
                GameCanvas.setUpArrow(120, 112);
                GameCanvas.setDownArrow(120, 293);
                GameCanvas.setLeftArrow(25, 55);
                GameCanvas.setRightArrow(25 + textWidth + 10, 55);
                int startY = 144;
                int endY = 0;
                int k = 0;
                // Shows three of the four entries of row menuRow, starting at chainCount. Each
                // entry index is menuRow * 4 + ii, so row 2, entry 1 reads saveData[111].
                // Entries sit 60 px apart from y 144: at 144, 204 and 264.
                int ii = GameCanvas.chainCount;
                while (ii < GameCanvas.chainCount + 3) {
                    int extra = 0;
                    int index = GameCanvas.menuRow * 4 + ii;
                    String string = "";
                    // A zero at saveData[102 + index] marks a locked entry. It gets frame 11 and
                    // the text from getLevelLabel, and index becomes 32. That value picks the icon
                    // frame and stops the marker and the saveBuffer write below. Unlocked entries
                    // draw an empty string.
                    if (saveData[102 + index] == 0) {
                        extra = 1;
                        string = GameCanvas.getLevelLabel(index);
                        index = 32;
                    }
                    // sprites[32 - 14] is sprites[18].
                    sprites[32 - 14].paint(graphics, 10 + extra, 120, startY, Sprite.ANIM_FRAMES[0]);
                    GameCanvas.drawSpriteAnim(2, index, lastTime, 20, startY - 20);
                    GameCanvas.centerText = false;
                    GameCanvas.drawWrappedText(string, 0, startY, 0, 160, 0);
                    GameCanvas.centerText = true;
                    GameCanvas.drawWrappedText(string, 65, startY - textHeight / 2 + 4, 16, 160, 0);
                    if (index < 32 && saveData[102 + index] == 1) {
                        GameCanvas.drawSpriteAnim(18, 17, lastTime, 185, startY - 9);
                    }
                    startY += 60;
                    if (index < 32) {
                        // Each unlocked entry shown sets its saveBuffer byte to 2.
                        saveBuffer[index] = 2;
                    }
                    ++ii;
                }
                if (GameCanvas.chainCount > 0) {
                    GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 112);
                }
                // chainCount + 3 < 4 only holds while chainCount is 0 or below, so the down arrow
                // shows only then.
                if (GameCanvas.chainCount + 3 < 4) {
                    GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 293);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 25: {
                GameCanvas.drawHelp();
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.CONFIRM_MENU.length - 1;
                GameCanvas.hitRowCount = 2;
                int startY = 85;
                int endY = GameCanvas.computeRowY(2, 35, startY);
                GameCanvas.drawHeaderBar(4);
                int i = 0;
                while (i < 2) {
                    int k = 35;
                    if (GameCanvas.menuRow == i - 1 || GameCanvas.menuRow == i) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.menuRow) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[CodeTable.CONFIRM_MENU[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[CodeTable.CONFIRM_MENU[selIndex]]);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 26: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(34);
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = CodeTable.EXTRAS_MENU.length - 1;
                GameCanvas.hitRowCount = 4;
                // Row 0 is fixed at y 70; the three rows after it scroll from menuScroll + 1 and
                // rest at 165, 200 and 235.
                int i = GameCanvas.menuScroll + 1;
                GameCanvas.drawSlotLabel(120, 70, 0, labels[CodeTable.EXTRAS_MENU[0]]);
                GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 0;
                GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 70;
                GameCanvas.hitIndex++;
                int endY = GameCanvas.computeRowY(5, 35, 70);
                int startY = 130;
                int k = GameCanvas.menuScroll + 1;
                while (k < GameCanvas.menuScroll + 1 + 3) {
                    int y = (startY += 35) + (endY - startY) * GameCanvas.transitionStep / 5;
                    GameCanvas.drawSlotLabel(120, y, i, labels[CodeTable.EXTRAS_MENU[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    if (i == GameCanvas.menuRow) {
                        selY = y;
                        selIndex = i;
                    }
                    ++i;
                    ++k;
                }
                if (GameCanvas.menuRow == 0) {
                    GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 110);
                } else {
                    if (GameCanvas.menuScroll >= 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 140);
                    }
                    if (GameCanvas.menuRow < 4) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 265);
                    }
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.transitionDelta;
                    // The > 0 guard keeps the fixed row 0 from being drawn again when no scrolling
                    // row is selected.
                    if (selIndex > 0) {
                        GameCanvas.drawSlotLabel(120, selY, selIndex, labels[CodeTable.EXTRAS_MENU[selIndex]]);
                    }
                }
                GameCanvas.setLeftArrow(0, 0);
                GameCanvas.setRightArrow(0, 0);
                if (GameCanvas.menuRow == 0) {
                    GameCanvas.setDownArrow(120, 110);
                } else {
                    GameCanvas.setUpArrow(120, 140);
                    GameCanvas.setDownArrow(120, 265);
                }
                // No footer is drawn while isAnimating() returns true.
                if (!GameCanvas.isAnimating()) {
                    if (GameCanvas.dialogTimer > 0) {
                        GameCanvas.drawFooter(3, -1, true);
                        return;
                    }
                    GameCanvas.drawFooter(-1, 1, true);
                    return;
                }
                return;
            }
            case 27: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(34);
                GameCanvas.drawFrameBorder();
                return;
            }
            case 28: {
                GameCanvas.runIntroSequence();
                return;
            }
            default: {
                return;
            }
        }
        // Reached only by the cases that break: 5, 7, 8, 9, 10, 11 and 17 to 22.
        GameCanvas.drawFooter(-1, 1, true);
    }

    /**
     * Sets up the next menu action. Mode 1 starts transitionStep at 5 and counts it down, so rows
     * move from endY to their resting places over steps 5 to 1 and stop at 0. Any mode but 0 and 1
     * starts at 1 and counts up, so rows reach endY and leave the 1..5 range at 6. Every mode
     * clears menuReady, which hides the list arrows.
     */
    private static void resetMenu(int mode) {
        switch (mode) {
            case 0: {
                // Mode 0 sets actionTimer to 6 and plays sound 5 instead of starting a slide.
                actionTimer = 6;
                stopSound();
                GameCanvas.playSound(5, 1);
                menuReady = false;
                break;
            }
            case 1: {
                actionTimer = -1;
                transitionDelta = -1;
                cursorX = 0;
                transitionStep = 5;
                menuReady = false;
                break;
            }
            default: {
                transitionStep = 1;
                transitionDelta = 1;
                menuReady = false;
            }
        }
    }
    public static boolean active;
    public static boolean visible;
    public static int tickCount;
    public static int stepCount;
    public static int loopCount;
    public static boolean loaded;
    public static boolean started;
    public static boolean ready;
    public static int timer;
    public static boolean locked;
    public static boolean updating;

    // Handles menu input for the current screen.
    private void handleInput() {
        switch (subState) {
            case 1:
                if (isKeyLatched(1025)) {
                    if (menuRow > 0) {
                        menuRow--;
                        cursorX = 0;
                    }
                    // The window ignores the first two rows: it only moves up when menuRow is 2
                    // or more and sits above menuScroll + 2. It is clamped so it never goes below
                    // 0.
                    if (menuRow < menuScroll + 2 && menuRow >= 2) {
                        --menuScroll;
                        if (menuScroll < 0) {
                            menuScroll = 0;
                        }
                    }
                }
                if (isKeyLatched(65538)) {
                    if (menuRow < CodeTable.MAIN_MENU_SIZE - 1) {
                        menuRow = menuRow + 1;
                        cursorX = 0;
                    }
                    if (menuRow == 2) {
                        menuScroll = 0;
                    }
                    // Scrolls one row once the cursor is three rows past the window top, counted
                    // after the first two rows. E.g. menuRow 5, menuScroll 0 gives 5 - 0 - 2 =
                    // 3, so menuScroll becomes 1.
                    if (menuRow > 1 && menuRow - menuScroll - 2 >= 3) {
                        if (menuRow < CodeTable.MAIN_MENU_SIZE) {
                            menuScroll = menuScroll + 1;
                        }
                    }
                }
                if (isKeyLatched(2105360) && (transitionStep == 6 || transitionStep == 0)) {
                    stopSound();
                    resetMenu(0);
                }
                // Selection takes effect only when transitionStep is 6 and transitionDelta is 1.
                // resetMenu(1) runs first on every path, including the default return.
                if ((transitionStep == 6) && (transitionDelta == 1)) {
                    resetMenu(1);
                    switch (CodeTable.MAIN_MENU[menuRow]) {
                        case 2:
                            startFromMenu(0);
                            bonusUnlocked = false;
                            break;
                        default:
                            return;
                        case 3:
                            pushMenuState();
                            subState = 16;
                            fromMenu = true;
                            menuRow = 0;
                            menuScroll = 0;
                            bonusUnlocked = true;
                            return;
                        case 7:
                            pushMenuState();
                            subState = 6;
                            compactLayout = true;
                            menuRow = 0;
                            return;
                        case 8:
                            pushMenuState();
                            subState = 4;
                            compactLayout = true;
                            menuRow = 0;
                            return;
                        case 9:
                            pushMenuState();
                            subState = 5;
                            menuRow = 0;
                            // 400 - 125 = 275, the upper end of the range screen 5 keeps
                            // barPosition in.
                            barPosition = 400 - 125;
                            menuReady = true;
                            return;
                        case 10:
                            pushMenuState();
                            subState = 3;
                            // menuRow 1 preselects the dialog row that just pops back, so a
                            // stray confirm does not commit.
                            menuRow = 1;
                            break;
                        case 34:
                            pushMenuState();
                            subState = 26;
                            menuRow = 0;
                            menuScroll = 0;
                            // Row 0 of the story menu depends on saveData[26]: 0 shows item 16,
                            // otherwise item 1. This must be set before subState 26 handles a
                            // confirm.
                            if (saveData[26] == 0) {
                                CodeTable.EXTRAS_MENU[0] = 16;
                            } else {
                                CodeTable.EXTRAS_MENU[0] = 1;
                            }
                            // A failed load is swallowed so the screen still opens. sprites[32]
                            // stays null and the load is tried again next time.
                            try {
                                if (sprites[32] == null) {
                                    runCommand(35);
                                }
                            } catch (Exception exc) {
                            }
                            bonusUnlocked = false;
                            return;
                    }
                    return;
                }
                return;
            case 2:
                if (isKeyLatched(1025) && menuRow > 0) {
                    menuRow--;
                    cursorX = 0;
                }
                if (isKeyLatched(65538) && menuRow < CodeTable.pauseMenuSize - 1) {
                    menuRow++;
                    cursorX = 0;
                }
                // Four-row window: scrolls down when the cursor reaches the fifth visible row and
                // back up when it moves above the window top.
                if (menuRow - menuScroll >= 4 && menuRow < CodeTable.pauseMenuSize) {
                    menuScroll++;
                }
                if ((menuRow < menuScroll) && (menuRow >= 0)) {
                    --menuScroll;
                }
                // Fire is accepted here only while cursorY is 2. The action runs later, when
                // actionTimer reads 0.
                if (isKeyLatched(2105360) && (cursorY == 2)) {
                    menuReady = false;
                    actionTimer = 6;
                    stopSound();
                    resetMenu(0);
                }
                // Runs once per countdown: actionTimer is parked at -1 so this block does not
                // repeat on the following frames.
                if (actionTimer == 0) {
                    actionTimer = -1;
                    if (CodeTable.PAUSE_MENU[menuRow] == 47) {
                        aligned = false;
                    } else {
                        resetMenu(2);
                    }
                }
                if ((transitionStep == 6) && (transitionDelta == 1)) {
                    resetMenu(1);
                    switch (CodeTable.PAUSE_MENU[menuRow]) {
                        default:
                            break;
                        case 7:
                            pushMenuState();
                            subState = 6;
                            compactLayout = false;
                            menuRow = 1;
                            break;
                        case 8:
                            pushMenuState();
                            subState = 4;
                            compactLayout = false;
                            menuRow = 0;
                            break;
                        case 10:
                            pushMenuState();
                            subState = 3;
                            menuRow = 1;
                            break;
                        // Items 48, 49, 51 and 10 all open the same dialog. The pushed row tells
                        // case 3 which one was picked.
                        case 48:
                            pushMenuState();
                            subState = 3;
                            menuRow = 1;
                            break;
                        case 49:
                            pushMenuState();
                            subState = 3;
                            menuRow = 1;
                            break;
                        case 51:
                            pushMenuState();
                            subState = 3;
                            menuRow = 1;
                            break;
                    }
                }
                if (isKeyLatched(1048576) && (cursorY == 2)) {
                    aligned = false;
                    cursorY = 2;
                    return;
                }
                return;
            case 3:
                menuReady = true;
                if (isKeyLatched(1025) || isKeyLatched(65538)) {
                    menuRow = menuRow == 1 ? 0 : 1;
                }
                if (isKeyLatched(2105360)) {
                    // Confirmation dialog: the action comes from the row pushed last. Column 0 is
                    // the screen it was opened from (1, 4 or 2 are handled here) and column 1 is
                    // the row selected there, since popMenuState restores columns 0, 1 and 2 into
                    // subState, menuRow and menuScroll.
                    if (menuTable[stackDepth - 1][0] == 1) {
                        if (menuRow == 0) {
                            screenMode = 8;
                        }
                        if (menuRow == 1) {
                            popMenuState();
                            subState = menuTable[stackDepth][0];
                            menuRow = menuTable[stackDepth][1];
                            menuScroll = menuTable[stackDepth][2];
                            cursorX = 0;
                            return;
                        }
                    } else if (menuTable[stackDepth - 1][0] == 4) {
                        // The options screen's row 0 pops back and then calls resetState. No
                        // return follows, so the menuRow == 1 test below reads the restored
                        // value.
                        if (menuRow == 0) {
                            popMenuState();
                            subState = menuTable[stackDepth][0];
                            menuRow = menuTable[stackDepth][1];
                            menuScroll = menuTable[stackDepth][2];
                            resetState();
                        }
                        if (menuRow == 1) {
                            popMenuState();
                            subState = menuTable[stackDepth][0];
                            menuRow = menuTable[stackDepth][1];
                            menuScroll = menuTable[stackDepth][2];
                            cursorX = 0;
                            return;
                        }
                    } else if (menuTable[stackDepth - 1][0] == 2) {
                        // Opened from subState 2: the row index stored in column 1 picks the
                        // action. Row 1 of the dialog always pops back; row 0 commits.
                        if (menuTable[stackDepth - 1][1] == CodeTable.retryItem) {
                            if (menuRow == 0) {
                                clearStateStack();
                                initLevel(false);

                                // A gameMode outside 0 to 4 leaves screenMode unchanged, so the stack
                                // is cleared and music stopped with no new mode.
                                if (gameMode == 0) {
                                    graphics.setColor(0x5B66F5);
                                    graphics.fillRect(0, 0, 240, 25);
                                    screenMode = 5;
                                } else if (gameMode == 3) {
                                    screenMode = 11;
                                } else if (gameMode == 2) {
                                    screenMode = 12;
                                } else if (gameMode == 1) {
                                    screenMode = 13;
                                } else if (gameMode == 4) {
                                    screenMode = 50;
                                }
                            }
                            if (menuRow == 1) {
                                popMenuState();
                                subState = menuTable[stackDepth][0];
                                menuRow = menuTable[stackDepth][1];
                                menuScroll = menuTable[stackDepth][2];
                                cursorX = 0;
                                return;
                            }
                        } else if (menuTable[stackDepth - 1][1] == CodeTable.mainMenuItem) {
                            if (menuRow == 0) {
                                clearStateStack();
                                lastSubState = -1;
                                mainMenuRequested = true;
                                screenMode = 61;
                                countA = 0;
                            }
                            if (menuRow == 1) {
                                popMenuState();
                                subState = menuTable[stackDepth][0];
                                menuRow = menuTable[stackDepth][1];
                                menuScroll = menuTable[stackDepth][2];
                                cursorX = 0;
                                return;
                            }
                        } else if (menuTable[stackDepth - 1][1] == CodeTable.restartItem) {
                            if (menuRow == 0) {
                                fireHeld = true;
                                screenMode = 61;
                                countA = 0;
                                clearStateStack();
                            }
                            if (menuRow == 1) {
                                popMenuState();
                                subState = menuTable[stackDepth][0];
                                menuRow = menuTable[stackDepth][1];
                                menuScroll = menuTable[stackDepth][2];
                                cursorX = 0;
                                return;
                            }
                        } else if (menuTable[stackDepth - 1][1] == CodeTable.exitItem) {
                            if (menuRow == 0) {
                                screenMode = 8;
                            }
                            if (menuRow == 1) {
                                popMenuState();
                                subState = menuTable[stackDepth][0];
                                menuRow = menuTable[stackDepth][1];
                                menuScroll = menuTable[stackDepth][2];
                                cursorX = 0;
                                return;
                            }
                        }
                    }
                }
                return;
            case 4:
                if (isKeyLatched(1025)) {
                    if (menuRow > 0) {
                        menuRow--;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(65538)) {
                    // Upper bound is 1 with compactLayout and 0 without, e.g. (2 - 1) - 1 = 0 when
                    // compactLayout is false.
                    if (menuRow < (compactLayout ? 2 : 1) - 1) {
                        menuRow++;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(2105360)) {
                    actionTimer = 6;
                }

                // Back sets backPressed and waits for the transition, then pops. Any other
                // finished transition opens the confirmation dialog with row 1 preselected.
                if ((transitionStep == 6) && (transitionDelta == 1)) {

                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        popMenuState();
                        subState = menuTable[stackDepth][0];
                        menuRow = menuTable[stackDepth][1];
                        menuScroll = menuTable[stackDepth][2];
                    } else {
                        pushMenuState();
                        subState = 3;
                        menuRow = 1;
                    }
                }
                if ((actionTimer == 0)) {
                    actionTimer = -1;
                    switch (CodeTable.SETTINGS_MENU[menuRow]) {
                        case 20:
                            if (musicStarted) {
                                stopSound();
                            }

                            // Toggles music. Sound 5 plays only when this press turned it on.
                            musicStarted = !musicStarted;

                            if (musicStarted) {
                                playSound(5, 1);
                            }
                            break;
                        case 25:
                            if (musicStarted) {
                                stopSound();
                                playSound(5, 1);
                            }
                            resetMenu(2);
                            break;
                        case 56:
                            if (musicStarted) {
                                stopSound();
                                playSound(5, 1);
                            }

                            // Cycles saveData[0] through 0, 1, 2 and saves right away, e.g. 2 goes
                            // to (2 + 1) % 3 = 0.
                            saveData[0] = (byte) ((saveData[0] + 1) % 3);
                            saveGame(true);
                            break;
                        default:
                            break;
                    }
                }
                if (isKeyLatched(1048576)) {
                    backPressed = true;
                    resetMenu(2);
                    return;
                }
                return;
            case 5:
                // Holding 1025 raises barPosition by 10. Past 400 - 125 = 275 it wraps to 400 -
                // 303 - barOffset = 97 - barOffset.
                if (isHeld(1025)) {
                    barPosition += 10;
                    if (barPosition > 400 - 125) {
                        barPosition = 400 - 303 - barOffset;
                    }
                }
                if (isHeld(65538)) {
                    barPosition -= 10;

                }
                // Checked every frame, so a bar below 97 - barOffset wraps to 275 whichever key
                // moved it.
                if (barPosition < 400 - 303 - barOffset) {
                    barPosition = 400 - 125;
                }
                if (isKeyLatched(1048576)) {
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    cursorX = 0;
                    return;
                }
                return;
            case 6:
                if (isKeyLatched(1025)) {
                    // Outside compactLayout the cursor cannot go above row 1, so row 0 is never
                    // selectable. The lower limit is 5 in both layouts.
                    if (compactLayout) {
                        if (menuRow > 0) {
                            menuRow--;
                            cursorX = 0;
                        }
                    } else if (menuRow > 1) {
                        menuRow--;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(65538)) {
                    if (compactLayout) {
                        if (menuRow < 5) {
                            menuRow++;
                            cursorX = 0;
                        }
                    } else if (menuRow < 5) {
                        menuRow++;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(2105360) && menuReady) {
                    resetMenu(0);
                }
                if (isKeyLatched(1048576) && menuReady) {
                    resetMenu(2);
                    backPressed = true;
                }
                if ((transitionStep == 6) && (transitionDelta == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        if (compactLayout) {

                            // From the main menu, back returns to main-menu row mainItems.length -
                            // 4 with the window three rows above it. E.g. length 9 gives
                            // menuRow 5 and menuScroll 2, and a negative result is floored at
                            // 0.
                            clearStateStack();
                            subState = 1;
                            menuRow = CodeTable.MAIN_MENU.length - 4;
                            if (menuRow > 0) {

                                menuScroll = ((menuRow - 1) - 2) >= 0 ? ((menuRow - 1) - 2) : 0;
                            }
                        } else {
                            // From the pause menu the return spot is fixed at subState 2, row 3,
                            // scroll 1 rather than the values read back from menuTable.
                            popMenuState();
                            subState = 2;
                            menuRow = 3;
                            menuScroll = 1;
                        }
                        return;
                    }
                    switch (CodeTable.HELP_MENU[menuRow]) {
                        case 4:
                            pushMenuState();
                            subState = 25;
                            break;
                        case 27:
                            pushMenuState();
                            subState = 7;
                            scrollOffset = 0;
                            menuReady = true;
                            break;
                        case 28:
                            pushMenuState();
                            subState = 9;
                            menuReady = true;
                            break;
                        case 29:
                            pushMenuState();
                            subState = 8;
                            menuReady = true;
                            break;
                        case 32:
                            pushMenuState();
                            subState = 10;
                            menuReady = true;
                            // Loads sprites[20] and initialises MathUtil once. Case 10 drops
                            // sprites[20] again on exit only in compactLayout, so the next visit
                            // reloads it.
                            try {
                                if (sprites[20] == null) {
                                    runCommand(23);
                                    MathUtil.closePack();
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        case 33:
                            pushMenuState();
                            subState = 11;
                            scrollOffset = 0;
                            menuReady = true;
                            break;
                        default:
                            break;
                    }
                    // Every extras entry starts its screen at menuScroll 0.
                    menuScroll = 0;
                    return;
                }
                return;
            case 7:
                if (isKeyLatched(65538) && fadeTarget > 0) {
                    // Steps of 10 can overshoot fadeTarget by up to 9 before the next press snaps
                    // back to it. The same holds below 0 going up.
                    if (scrollOffset < fadeTarget) {
                        scrollOffset += 10;
                    } else {
                        scrollOffset = fadeTarget;
                    }
                }
                if (isKeyLatched(1025) && fadeTarget > 0) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 10;
                    } else {
                        scrollOffset = 0;
                    }
                }
                // menuScroll cycles through four pages, 0..3, wrapping both ways. Paging resets
                // scrollOffset to the top.
                if (isKeyLatched(4100)) {
                    if (menuScroll >= 1) {
                        menuScroll--;
                    } else {
                        menuScroll = 3;
                    }
                    scrollOffset = 0;
                }
                if (isKeyLatched(16392)) {
                    if (menuScroll + 1 < 4) {
                        menuScroll++;
                    } else {
                        menuScroll = 0;
                    }
                    scrollOffset = 0;
                }
                if (isKeyLatched(1048576)) {
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    resetMenu(1);
                    return;
                }
                return;
            case 8:
            case 9:
                if (isKeyLatched(1048576)) {
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    resetMenu(1);
                    return;
                }
                return;
            case 10:
                // Six cells in rows of three (compactLayout) or two. Vertical keys move one row
                // and wrap. E.g. with 3 columns, 0 wraps up to 3 and 3 + 3 = 6 wraps down to 0;
                // with 2 columns, 0 wraps up to 4.
                int columns = 3;
                if (!compactLayout) {
                    columns = 2;
                }
                if (isKeyLatched(4100)) {
                    if (menuScroll >= columns) {
                        menuScroll -= columns;
                    } else {
                        menuScroll = 6 - columns;
                    }
                }
                if (isKeyLatched(16392)) {
                    if (menuScroll + columns < 6) {
                        menuScroll += columns;
                    } else {
                        menuScroll = 0;
                    }
                }
                if (isKeyLatched(1048576)) {
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    if (compactLayout) {
                        sprites[20] = null;
                    }
                    resetMenu(1);
                    return;
                }
                return;
            case 11:
                if (isKeyLatched(65538) && fadeTarget > 0) {
                    if (scrollOffset < fadeTarget) {
                        scrollOffset += 10;
                    } else {
                        scrollOffset = fadeTarget;
                    }
                }
                if (isKeyLatched(1025) && fadeTarget > 0) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 10;
                    } else {
                        scrollOffset = 0;
                    }
                }
                // menuScroll cycles through seven pages, 0..6.
                if (isKeyLatched(4100)) {
                    if (menuScroll >= 1) {
                        menuScroll--;
                    } else {
                        menuScroll = 6;
                    }
                    scrollOffset = 0;
                }
                if (isKeyLatched(16392)) {
                    if (menuScroll + 1 < 7) {
                        menuScroll++;
                    } else {
                        menuScroll = 0;
                    }
                    scrollOffset = 0;
                }
                if (isKeyLatched(1048576)) {
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    resetMenu(1);
                    return;
                }
                return;
            case 13:
                menuReady = true;
                // menuRow cycles 0..7 with wrap-around in both directions.
                if (isKeyLatched(4100)) {
                    if (menuRow > 0) {
                        menuRow--;
                    } else {
                        menuRow = 7;
                    }
                    cursorX = 0;
                }
                if (isKeyLatched(16392)) {
                    if (menuRow < 7) {
                        menuRow++;
                    } else {
                        menuRow = 0;
                    }
                    cursorX = 0;
                }
                if (isKeyLatched(1048576)) {
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    resetMenu(1);
                    return;
                }
                return;
            case 14:
                if (isKeyLatched(1048576)) {
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    cursorX = 0;
                    return;
                }
                return;
            case 15:
                slotIndex = menuRow;
                // While the byte at 57 + saveData[141] equals 2, saveData[141] advances by one
                // each frame. It is capped at 6, so the highest byte read here is 57 + 6 = 63.
                if (saveData[57 + saveData[141]] == 2) {
                    saveData[141] = (byte) (saveData[141] + 1);
                    if (saveData[141] > 6) {
                        saveData[141] = 6;
                    }
                }
                if (isKeyLatched(1025)) {
                    if (menuRow > 0) {
                        menuRow--;
                        cursorX = 0;
                    }
                    slotIndex = menuRow;
                }
                if (isKeyLatched(65538)) {
                    if (menuRow < 3) {
                        menuRow++;
                        cursorX = 0;
                    }
                    slotIndex = menuRow;
                }
                if (menuRow - menuScroll >= 4 && menuRow < 4) {
                    menuScroll++;
                }
                if (menuRow < menuScroll && menuRow >= 0) {
                    --menuScroll;
                }
                if (isKeyLatched(1048576)) {
                    backPressed = true;
                    resetMenu(2);
                }
                if (isKeyLatched(2105360)) {
                    // Only slots up to saveData[141] can be chosen; a higher row shows the message
                    // instead of confirming.
                    if (menuRow <= saveData[141]) {
                        actionTimer = 6;
                        resetMenu(0);
                    } else {
                        resetMessageTimer();
                    }
                }
                if ((transitionStep == 6) && (transitionDelta == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        subState = 26;
                        if (saveData[26] == 0) {
                            CodeTable.EXTRAS_MENU[0] = 16;
                        } else {
                            CodeTable.EXTRAS_MENU[0] = 1;
                        }
                        menuRow = 0;
                        menuScroll = 0;
                        return;
                    }
                    // Slot 0 skips the saveData[141] check and is always playable. Other slots are
                    // checked again below before saving.
                    if (slotIndex == 0) {
                        screenMode = 9;
                        saveData[41 + slotIndex] = 1;
                        saveData[142] = 1;
                        saveGame(true);
                        return;
                    }
                    if (menuRow > saveData[141]) {
                        return;
                    }
                    screenMode = 9;
                    saveData[41 + slotIndex] = 1;
                    if (slotIndex > saveData[141]) {
                        saveData[141] = (byte) slotIndex;
                    }
                    saveData[142] = 1;
                    saveGame(true);
                    return;
                }
                return;

            case 16:
                // lastSubState records the screen that was last handling input.
                lastSubState = subState;

                if (isKeyLatched(1025) && menuRow > 0) {
                    menuRow--;
                    cursorX = 0;
                }
                if (isKeyLatched(65538) && menuRow < 7) {
                    menuRow++;
                    cursorX = 0;
                }

                // Five-row window over the eight rows 0..7. E.g. menuRow 5 with menuScroll 0
                // scrolls to 1.
                if (menuRow - menuScroll >= 5 && menuRow < 8) {
                    menuScroll++;
                }
                if (menuRow < menuScroll && menuRow >= 0) {
                    --menuScroll;
                }
                if (isKeyLatched(2105360)) {
                    if (checkMission(menuRow, 1)) {
                        resetMenu(0);
                    } else {
                        resetMessageTimer();
                    }
                }
                if ((transitionStep == 6) && (transitionDelta == 1)) {
                    resetMenu(1);
                    // Back clears the whole stack and returns to main-menu row 2 with the window
                    // at the top.
                    if (backPressed) {
                        backPressed = false;
                        clearStateStack();
                        subState = 1;
                        lastSubState = -1;
                        menuRow = 2;
                        menuScroll = 0;
                        bonusUnlocked = false;
                        playSound(0, 1);
                    } else {
                        switch (CodeTable.COLLECTION_MENU[menuRow]) {
                            case 36:
                                subState = 17;
                                break;
                            case 37:
                                subState = 20;
                                break;
                            case 38:
                                subState = 18;
                                break;
                            case 39:
                                subState = 19;
                                break;
                            case 40:
                                subState = 21;
                                break;
                            case 41:
                                startFromMenu(5);
                                break;
                            case 42:
                                startFromMenu(6);
                                break;
                            case 43:
                                subState = 22;
                                break;
                            case 44:
                                startFromMenu(7);
                                break;
                            default:
                                break;
                        }
                        menuScroll = 0;
                        menuRow = 0;
                    }
                }
                // Back is ignored in a frame where fire is also latched, so a confirm takes
                // priority.
                if (isKeyLatched(1048576) && !isKeyLatched(2105360)) {
                    resetMenu(2);
                    fromMenu = false;
                    backPressed = true;
                    return;
                }
                return;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                lastSubState = subState;

                // Screens 17 to 21 have five rows; screen 22 has four.
                int itemCount = 5;
                if (subState == 22) {
                    itemCount = 4;
                }
                if (isKeyLatched(1025) && menuRow > 0) {
                    menuRow--;
                    cursorX = 0;
                }
                if (isKeyLatched(65538) && menuRow < itemCount - 1) {
                    menuRow++;
                    cursorX = 0;
                }
                if (menuRow - menuScroll >= 5 && menuRow < itemCount) {
                    menuScroll++;
                }
                if (menuRow < menuScroll && menuRow >= 0) {
                    --menuScroll;
                }
                if (isKeyLatched(2105360)) {
                    // The && binds tighter than ||, so screen 22 always proceeds and screens 17 to
                    // 21 proceed only if checkCompletion passes. The index packs five rows per
                    // screen, e.g. subState 19 with menuRow 2 gives (19 - 17) * 5 + 2 = 12.
                    if (checkCompletion((subState - 17) * 5 + menuRow, 1, 1) && subState != 22
                            || (subState == 22)) {
                        resetMenu(0);
                    } else {
                        resetMessageTimer();
                    }
                }
                if ((transitionStep == 6) && (transitionDelta == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        // Each sub-screen returns to its own row on the list screen, with the
                        // window one row above it, clamped to 0..3. E.g. screen 22 gives
                        // menuRow 7, then 6, then menuScroll 3.
                        if (subState == 22) {
                            menuRow = 7;
                        } else if (subState == 17) {
                            menuRow = 0;
                        } else if (subState == 20) {
                            menuRow = 4;
                        } else if (subState == 18) {
                            menuRow = 3;
                        } else if (subState == 19) {
                            menuRow = 1;
                        } else if (subState == 21) {
                            menuRow = 2;
                        }
                        menuScroll = menuRow;
                        if (menuRow > 0) {
                            menuScroll = menuRow - 1;
                        }
                        if (menuScroll > 3) {
                            menuScroll = 3;
                        }
                        subState = 16;
                    } else {
                        drawMenuBox(subState, menuRow);
                    }
                }
                if ((isKeyLatched(1048576))) {
                    resetMenu(2);
                    backPressed = true;
                    return;
                }
                return;
            case 23:

                if (isKeyLatched(4100)) {
                    // menuRow cycles 0..3. Adding 4 before % 4 keeps it non-negative, e.g. (0 -
                    // 1 + 4) % 4 = 3. Changing entry resets the bar to 400 - 159 = 241 and
                    // dragState to 0.
                    menuRow = (menuRow - 1 + 4) % 4;
                    barPosition = 400 - 159;
                    dragState = 0;
                }
                if (isKeyLatched(16392)) {
                    menuRow = (menuRow + 1) % 4;
                    barPosition = 400 - 159;
                    dragState = 0;
                }
                // The bar moves only when the byte at 57 + menuRow is positive. Going past 241
                // wraps to 400 - 285 - dragState = 115 - dragState, and anything below that wraps
                // back to 241.
                if (((isHeld(1025) || isPressedIn(106, 94, 48, 35, false))) && saveData[57 + menuRow] > 0) {
                    barPosition += 10;
                    if (barPosition > 400 - 159) {
                        barPosition = 400 - 285 - dragState;
                    }
                }
                if (((isHeld(65538) || isPressedIn(106, 273, 48, 35, false))) && saveData[57 + menuRow] > 0) {
                    barPosition -= 10;
                }
                if (barPosition < 400 - 285 - dragState) {
                    barPosition = 400 - 159;
                }
                if (isKeyLatched(1048576)) {
                    resetMenu(1);
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    return;
                }
                return;
            case 24:
                menuReady = true;
                if (isKeyLatched(4100)) {
                    // menuRow cycles 0..7 and chainCount stays 0..1. Changing menuRow resets
                    // chainCount.
                    menuRow = (menuRow - 1 + 8) % 8;
                    chainCount = 0;
                }
                if (isKeyLatched(16392)) {
                    menuRow = (menuRow + 1) % 8;
                    chainCount = 0;
                }
                if (isKeyLatched(1025)) {
                    if (chainCount > 0) {
                        chainCount--;
                    }
                }
                if (isKeyLatched(65538)) {
                    if (chainCount < 1) {
                        chainCount++;
                    }
                }

                if (isKeyLatched(1048576)) {
                    resetMenu(1);
                    popMenuState();
                    subState = menuTable[stackDepth][0];
                    menuRow = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];

                    // Writes the 32 working bytes back to saveData[102..133], the same range
                    // copied into saveBuffer when screen 24 was opened from story item 109, then
                    // saves.
                    for (int i = 0; i < 4 * 8; i++) {
                        saveData[102 + i] = saveBuffer[i];
                    }
                    saveGame(true);
                    return;
                }
                return;
            case 25:
                if (isKeyLatched(1025)) {
                    if (menuRow > 0) {
                        menuRow--;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(65538)) {
                    if (menuRow < 1) {
                        menuRow++;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(2105360)) {
                    actionTimer = 6;
                    resetMenu(0);
                }
                if ((transitionStep == 6) && (transitionDelta == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        popMenuState();
                        subState = 6;
                        compactLayout = true;
                        menuRow = 0;
                    } else {

                        // slotIndex is forced to 0, so setCondFlag(2, 1 << 0) passes 1.
                        slotIndex = 0;

                        screenMode = 4;
                        animMode = 0;
                        // Item ids 60, 61 and 62 choose currentLevel 54, 55 and 56. Any other id
                        // keeps the current value.
                        switch (CodeTable.CONFIRM_MENU[menuRow]) {
                            case 60:
                                currentLevel = 54;
                                break;
                            case 61:
                                currentLevel = 55;
                                break;
                            case 62:
                                currentLevel = 56;
                                break;
                            default:
                                break;
                        }
                        hasPendingItem = false;
                        hasPendingLevel = false;
                        // An exception here is printed and ignored; menuRow is still reset and
                        // screenMode is already 4.
                        try {
                            setCondFlag(0, 3);
                            setCondFlag(2, 1 << slotIndex);
                            buildHint();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        menuRow = 0;
                    }
                }
                if (isKeyLatched(1048576)) {
                    resetMenu(2);
                    backPressed = true;
                    return;
                }
                return;
            case 26:
                if (isKeyLatched(1025)) {
                    if (menuRow > 0) {
                        menuRow--;
                        cursorX = 0;
                    }
                    // Moves the window up once the cursor sits above menuScroll + 1, and only
                    // while menuRow is at least 1.
                    if ((menuRow < menuScroll + 1) && (menuRow >= 1)) {
                        --menuScroll;
                    }
                }
                if (isKeyLatched(65538)) {
                    if (menuRow < 4) {
                        menuRow++;
                        cursorX = 0;
                    }
                    System.out.println(menuRow);
                    if (menuRow == 1) {
                        menuScroll = 0;
                    }
                    if (menuRow > 0) {

                        // Scrolls once the cursor is three rows below the first visible row after
                        // the top. E.g. menuRow 4, menuScroll 0 gives 4 - 0 - 1 = 3, so
                        // menuScroll becomes 1.
                        int rowsBelowTop = (menuRow - menuScroll - 1);
                        if (rowsBelowTop >= 3) {
                            if (menuRow < 5) {
                                menuScroll = menuScroll + 1;
                            }
                        }
                    }
                }
                if (isKeyLatched(1048576)) {
                    backPressed = true;
                    resetMenu(2);
                }
                if ((isKeyLatched(2105360)) && ((transitionStep == 6) || (transitionStep == 0))) {
                    // Rows 4 and up stay locked, showing the message, unless saveData[143] is 1.
                    // Confirm is accepted only while transitionStep is 6 or 0.
                    if ((saveData[143] != 1) && (menuRow >= 4)) {
                        resetMessageTimer();
                    } else {
                        actionTimer = 6;
                        resetMenu(0);
                    }
                }
                if ((transitionStep == 6) && (transitionDelta == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        enterMenu();
                        // Set after enterMenu, so row 1 is what the returned screen starts on.
                        menuRow = 1;
                        playSound(0, 1);
                        return;
                    }
                    switch (CodeTable.EXTRAS_MENU[menuRow]) {
                        case 1:
                            subState = 15;
                            menuRow = 0;
                            menuScroll = 0;
                            hasPendingLevel = false;
                            return;
                        case 16:
                            menuRow = 0;
                            menuScroll = 0;
                            subState = 27;
                            menuReady = true;
                            hintShown = true;
                            setAnimation(34);
                            hasPendingLevel = false;
                            firstRun = true;
                            return;
                        case 106:
                            pushMenuState();
                            menuReady = true;
                            readFromBuffer(saveData, 184);
                            subState = 14;
                            menuScroll = 0;
                            return;
                        case 107:
                            pushMenuState();
                            menuReady = true;
                            writeLevelGrid(saveData, 216);
                            subState = 13;
                            menuRow = 0;
                            menuScroll = 0;
                            return;
                        case 108:
                            pushMenuState();
                            menuReady = true;
                            try {
                                if (sprites[32] == null) {
                                    runCommand(35);
                                    MathUtil.closePack();
                                }
                            } catch (Exception exc) {
                            }
                            subState = 23;
                            barPosition = 400 - 159;
                            dragState = 0;
                            menuRow = 0;
                            menuScroll = 0;
                            return;
                        case 109:
                            pushMenuState();
                            menuReady = true;
                            subState = 24;
                            // Screen 24 edits a copy of saveData[102..133], which is written back
                            // and saved only when that screen is left with the 1048576 key.
                            for (int i = 0; i < 32; i++) {
                                saveBuffer[i] = saveData[102 + i];
                            }
                            chainCount = 0;
                            menuRow = 0;
                            menuScroll = 0;
                            return;
                        case 110:
                            pushMenuState();
                            menuReady = true;
                            subState = 28;
                            barPosition = 400 - 100;
                            compactLayout = false;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 27:
                // This screen only takes input while animating, once getNow() - lastDrawTime
                // exceeds idleTimeout, and with animId 35 in animState 2. Uses isPressed rather
                // than isKeyLatched.
                if (isAnimating() && (getNow() - lastDrawTime) > idleTimeout && animId == 35 && animState == 2) {
                    drawFooter(-1, -1, false);
                    // drawSlotLabel sees transitionStep as -1 while drawing. The saved value is
                    // put back afterwards so the screen's transition state carries on unchanged.
                    int savedStep = transitionStep;
                    transitionStep = -1;

                    drawSlotLabel(120, centerX - 25, 0, labels[11]);
                    drawSlotLabel(120, centerX + 15, 1, labels[12]);
                    transitionStep = savedStep;
                    this.handleModeButtons();
                    if (isPressed(1025)
                            || isPressed(65538)) {
                        menuRow = menuRow == 1 ? 0 : 1;
                    }
                    if (isPressed(2105360)) {
                        // cache is cleared on both choices. Row 0 starts level 54 in slot 0; the
                        // other row sets currentLevel to -1, writes 2 to saveData[27] and saves.
                        cache = null;
                        if (menuRow == 0) {
                            slotIndex = 0;
                            screenMode = 4;
                            animMode = 1;
                            currentLevel = 54;
                            firstRun = false;
                            try {
                                setCondFlag(0, 3);
                                setCondFlag(2, 1 << slotIndex);
                                buildHint();
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        } else {
                            currentLevel = -1;
                            animMode = 1;
                            setAnimation(42);
                            saveData[27] = 2;
                            saveGame(true);
                        }
                        return;
                    }
                }
                return;
            case 28:
                if (!isAnimating()) {
                    // Leaves on the 1048576 key while frameReady is false, or by itself once
                    // barPosition drops to 200 - barOffset. Entry from story item 110 starts it at
                    // 300.
                    if ((isPressed(1048576) && !frameReady) || (barPosition <= 200 - barOffset)) {
                        // The four highlight sprites are released on every exit path, before the
                        // branch.
                        for (int i = 0; i < 4; i++) {
                            sprites[highlightIds[i]] = null;
                        }
                        // compactLayout was set to false on entry from story item 110, so that
                        // path pops back. The true case goes to enterMenu instead.
                        if (compactLayout) {
                            enterMenu();
                            return;
                        } else {
                            popMenuState();

                            subState = menuTable[stackDepth][0];
                            menuRow = menuTable[stackDepth][1];
                            menuScroll = menuTable[stackDepth][2];
                            cursorX = 0;
                            return;
                        }
                    }
                }
                return;
            default:
                return;
        }
    }
    static Vector spawnQueue;
    public static  boolean   overlayActive;
    public static  boolean     touchActive;
    public static  boolean      playActive;

    /**
     * Per-frame dispatch on screenMode. Several screens are staged by comparing lastTime or countA
     * against fixed values, so changing those values changes how long a screen lasts.
     */
    private void runStateMachine() {
        switch (screenMode) {
            case 0: {
                fillScreen(16777215);
                if (lastTime == 1L) {
                    try {
                        // A failed load is ignored: splashImage stays null, and only the fill is
                        // drawn.
                        splashImage = Image.createImage("/net");
                    } catch (Exception ex2) {
                    }
                }
                if (lastTime == 20L) {
                    try {
                        // Cleared before loading, so a failed load leaves no image rather than the
                        // first splash.
                        splashImage = null;
                        splashImage = Image.createImage("/wsht");
                    } catch (Exception ex3) {
                    }
                }
                if (splashImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen
                    // midpoint.
                    graphics.drawImage(splashImage, screenWidth >> 1,
                            screenHeight >> 1, 3);
                }
                // Setup errors are swallowed so the move to mode 1 always happens. Resetting
                // lastTime to 100 makes mode 1's animation frame offset start at 0.
                if (lastTime > 40L) {
                    try {
                        allocateGrid();
                        initSprites();
                        initResources();
                        runCommand(17);
                    } catch (Exception ex) {
                    }
                    screenMode = 1;
                    lastTime = 100L;
                    countA = 0;
                    splashImage = null;
                    break;
                }
                break;
            }
            case 1: {
                fillScreen(16777215);
                drawSpriteAnim(14, 0, lastTime - 100L, 0, 0);
                try {
                    // Leaves once lastTime is more than 41 past the reset value of 100.
                    if (lastTime > 141L) {
                        screenMode = 2;
                        // Sprite 14 is dropped before the menu resources are loaded.
                        sprites[14] = null;
                        runCommand(20);
                        runCommand(25);
                        runCommand(22);
                        runCommand(21);
                        sprites[18].setFrame( 0, 0, -1, -1);
                        sprites[18].load();
                        sprites[17].setSequence(156, 2);
                        runCommand(154);
                        menuRow = 1;
                        loadResources();

                    }
                } catch (Exception ex1) {
                }


                // -1 keeps mode 2's actionTimer == 0 check from firing until a confirm sets it to
                // 6.
                actionTimer = -1;
                break;
            }
            case 2: {
                // For the first 11 frames (introTicks 0 to 10), input is cleared and the cursor
                // forced to 1, so a key still held from the splash cannot pick an option.
                if (introTicks <= 10) {
                    clearInput();
                    menuRow = 1;
                    ++introTicks;
                }
                hitIndex = 2;
                hitRowCount = 2;

                fillScreen(16777215);
                drawText(labels[130], 120, 80, 16, 0);

                drawSlotLabel(120, 120, 0, labels[11]);
                drawSlotLabel(120, 155, 1, labels[12]);

                hitRegions[0][0] = 0;
                hitRegions[0][1] = 120;
                hitRegions[1][0] = 1;
                hitRegions[1][1] = 155;

                if (isPressed(1025)) {
                    // Steps back with wrap: 0 goes to 1 and 1 goes to 0. The + 2 keeps the left
                    // operand non-negative, because Java's % keeps the sign of the dividend.
                    menuRow = (menuRow + 2 - 1) % 2;
                }
                if (isPressed(65538)) {
                    menuRow = (menuRow + 1) % 2;
                }

                if (isPressed(2105360)) {
                    actionTimer = 6;
                    transitionStep = 0;
                    // Option 0 turns music on; the choice is kept in musicStarted.
                    musicStarted = menuRow == 0;
                    if (menuRow == 0) {
                        playSound(5, 1);
                    }
                }

                // Runs once per confirm: after the press sets actionTimer to 6 and it has counted
                // down to 0, it is reset to -1.
                if (actionTimer == 0) {
                    screenMode = 101;
                    menuRow = 0;
                    clearInput();
                    actionTimer = -1;
                    sprites[14] = null;
                    playSound(0, 1);
                }
                break;
            }
            case 101: {
                fillScreen(16777215);
                runLoading();
                break;
            }
            case 5: {
                // The camera moves only while both countdownTicks and cardsLeft are zero.
                if (countdownTicks == 0 && cardsLeft == 0) {
                    updateCamera();
                }
                checkOutcome();
                renderResultScreen();
                // timeLeft and playTime change only while auto-advancing, not fading in, with no
                // outcome and not crashed. frameDelta is a long, so the sums are cast back to int.
                if (!isFadeIn
                        && autoAdvance
                        && outcome == 0
                        && !crashed) {
                    timeLeft = (int) (timeLeft
                            - frameDelta);
                    playTime = (int) (playTime
                            + frameDelta);
                }



                // Unlike the other play modes, mode 5 also reduces distanceTravelled whenever
                // autoAdvance is set.
                if (autoAdvance) {
                    distanceTravelled -= frameDelta;
                }

                elapsed = (int) (elapsed
                        + frameDelta);
                // The stage ends when hintTimer reaches zero. Battle goes to 47; otherwise it goes
                // to 61, with countA reset so runLoadingStep starts at step 0.
                if (hintTimer <= 0) {
                    if (outcome == 1) {
                        screenMode = 47;
                    } else {
                        screenMode = 61;
                        countA = 0;
                    }
                }
                // Clamped after the subtraction, so timeLeft never stays negative from one frame
                // to the next.
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
                // Mode 5 also refuses to pause once bossDefeated is set.
                if (isPressed(2097152)
                        && !isAnimating()
                        && !bossDefeated) {
                    enterPause();
                    stopSound();
                }
                break;
            }

            case 9: {
                runStageScreen();
                break;
            }

            case 4: {
                stopSound();
                // The !isAnimating() guard starts animation 35 once instead of restarting it every
                // frame.
                if (saveData[27] == 1
                        && offerTutorial
                        && !isAnimating()) {
                    setAnimation(35);
                    menuRow = 0;
                }
                if (isAnimating()
                        && ( animId == 35
                        || animId == 42)) {
                    fillGradient(graphics, 0, 0, 240, 320,
                            138649, 1028862);
                    drawFrameBorder();
                    // The two choices appear only in state 2 of animation 35, and only once
                    // getNow() - lastDrawTime exceeds idleTimeout.
                    if (getNow() - lastDrawTime
                            > idleTimeout
                            && animId == 35
                            && animState == 2) {

                        drawFooter(-1, -1, false);

                        // Draw the two choices without a transition highlight
                        int saveTransition = transitionStep;
                        transitionStep = -1;
                        drawSlotLabel(120, centerX - 25,
                                0, labels[11]);
                        // centerX - -15 is centerX + 15, so the two rows sit 40 apart.
                        drawSlotLabel(120, centerX - -15,
                                1, labels[12]);
                        transitionStep = saveTransition;
                        // A touch release on a row first moves the cursor there if needed, then
                        // sends a key 53 press and release. Touch then goes through the same
                        // isPressed confirm path as keys.
                        if (isReleasedIn(36, 160, 164, 23, true)) {
                            if (menuRow != 0) {
                                menuRow = 0;
                                keyPressed(53);
                                keyReleased(53);
                            } else {
                                keyPressed(53);
                                keyReleased(53);
                            }
                        } else if (isReleasedIn(36, 199, 164, 23, true)) {
                            if (menuRow != 1) {
                                menuRow = 1;
                                keyPressed(53);
                                keyReleased(53);
                            } else {
                                keyPressed(53);
                                keyReleased(53);
                            }
                        }
                        if (isPressed(1025)
                                || isPressed(65538)) {
                            // With only two choices, either direction toggles.
                            menuRow = (menuRow == 1)
                                    ? 0 : 1;
                        }
                        if (isPressed(2105360)) {
                            cache = null;
                            // Choice 1 writes saveData[27] = 2, so the saveData[27] == 1 check
                            // above no longer starts the prompt. Choice 0 switches to slot 0 and
                            // level 54.
                            if (menuRow != 0) {
                                setAnimation(42);
                                saveData[27] = 2;
                                saveGame(true);
                            } else {
                                slotIndex = 0;
                                currentLevel = 54;
                                offerTutorial = false;
                                hasPendingItem = true;
                                try {
                                    // Errors here are printed, and the save still runs.
                                    setCondFlag(0, 3);
                                    setCondFlag(2,
                                            1 << slotIndex);
                                    buildHint();
                                } catch (Exception ex6) {
                                    ex6.printStackTrace();
                                }
                                saveGame(true);
                            }
                        }
                    }
                    break;
                }
                try {
                    // One loading step per frame until countA reaches introFrames; the progress
                    // bar is drawn every frame.
                    if (countA < introFrames) {
                        loadStep();
                    }
                    drawProgress(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    e.toString();
                }
                if (countA >= introFrames) {
                    // Only on the first frame after loading: input is cleared once, so keys held
                    // during loading do not skip this screen.
                    if (countA == introFrames) {
                        clearInput();
                        resetPointers();
                    }
                    if (isPressed(8208)
                            || isReleasedIn(0, 0, 240, 320, true)) {
                        backBuffer = null;

                        // gameMode picks the play mode: 0 to 5, 3 to 11, 2 to 12, 1 to 13, 4 to
                        // 50. Any other value leaves screenMode at 4.
                        if (gameMode == 0) {
                            // Mode 0 paints a 25-pixel strip across the top before the switch.
                            graphics.setColor(5990133);
                            graphics.fillRect(0, 0, 240, 25);
                            screenMode = 5;
                        } else if (gameMode == 3) {
                            screenMode = 11;
                        } else if (gameMode == 2) {
                            screenMode = 12;
                        } else if (gameMode == 1) {
                            screenMode = 13;
                        } else if (gameMode == 4) {
                            screenMode = 50;
                        }
                    }
                    // countA keeps growing past introFrames, so the == introFrames clear above
                    // cannot repeat.
                    ++countA;
                    break;
                }
                break;
            }
            case 11: {
                updateScroll();
                checkOutcome();
                renderPauseScreen();
                if (!isFadeIn
                        && autoAdvance
                        && outcome == 0
                        && !crashed) {
                    timeLeft = (int) (timeLeft
                            - frameDelta);
                    playTime = (int) (playTime
                            + frameDelta);
                }
                elapsed = (int) (elapsed
                        + frameDelta);
                if (hintTimer <= 0) {
                    if (outcome == 1) {
                        screenMode = 47;
                    } else {
                        screenMode = 61;
                        countA = 0;
                    }
                }
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
                if (isPressed(2097152)
                        && !isAnimating()) {
                    enterPause();
                    stopSound();
                }
                break;
            }
            case 12: {
                checkOutcome();
                renderMenuList();
                if (!isFadeIn
                        && autoAdvance
                        && outcome == 0
                        && !crashed) {
                    timeLeft = (int) (timeLeft
                            - frameDelta);
                    playTime = (int) (playTime
                            + frameDelta);
                    // Track kind 6 counts bonusTime down. Once it drops below zero, it is pinned
                    // at 0 and waitMs is set to 30000.
                    if (activeTrack.state==6) {
                        bonusTime-= frameDelta;
                        if (bonusTime<0)	{
                            bonusTime = 0;
                            waitMs = 30000;
                        }
                    }
                }
                elapsed = (int) (elapsed
                        + frameDelta);
                if (hintTimer <= 0) {
                    if (outcome == 1) {
                        screenMode = 47;
                    } else {
                        screenMode = 61;
                        countA = 0;
                    }
                }
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
                if (isPressed(2097152)
                        && !isAnimating()) {
                    enterPause();
                    stopSound();
                }
                break;
            }
            case 13: {
                updateCamera();
                checkOutcome();
                renderPlayfield();
                if (!isFadeIn
                        && autoAdvance
                        && outcome == 0
                        && !crashed) {
                    timeLeft = (int) (timeLeft
                            - frameDelta);
                    playTime = (int) (playTime
                            + frameDelta);
                }
                elapsed = (int) (elapsed
                        + frameDelta);
                if (hintTimer <= 0) {
                    if (outcome == 1) {
                        screenMode = 47;
                    } else {
                        screenMode = 61;
                        countA = 0;
                    }
                }
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
                if (isPressed(2097152)
                        && !isAnimating()) {
                    enterPause();
                    stopSound();
                }
                break;
            }

            case 47: {
                // Levels 54 to 56 go to drawTutorialEnd; every other level goes to the stats
                // screen.
                if (currentLevel >= 54
                        && currentLevel <= 56) {
                    drawTutorialEnd();
                } else {
                    drawStatsScreen();
                }
                break;
            }
            case 50: {
                if (countdownTicks == 0 && cardsLeft == 0) {
                    updateCamera();
                }
                checkOutcome();
                renderIntro();
                if (!isFadeIn
                        && autoAdvance
                        && outcome == 0
                        && !crashed) {
                    timeLeft = (int) (timeLeft
                            - frameDelta);
                    playTime = (int) (playTime
                            + frameDelta);
                }
                elapsed = (int) (elapsed
                        + frameDelta);
                if (hintTimer <= 0) {
                    if (outcome == 1) {
                        screenMode = 47;
                    } else {
                        screenMode = 61;
                        countA = 0;
                    }
                }
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
                if (isPressed(2097152)
                        && !isAnimating()) {
                    enterPause();
                    stopSound();
                }
                break;
            }

            case 8: {
                loopRunning = false;
                saveGame(true);
                break;
            }
            case 29: {
                playSound(0, 1);
                graphics.setClip(0, 0, 240, 320);
                fillScreen(5990133);
                graphics.setColor(16777215);
                sprites[35].paint(graphics, 0, 120, 160, Sprite.ANIM_FRAMES[0]);

                // Blinking prompt
                if (lastTime % 20L >= 10L) {
                    drawText(labels[284], 120, 280, 16, 0);
                }
                // Any held key or a touch release anywhere on screen leaves. Sprite 35 is freed
                // after enterMenu.
                if (heldKeys != 0
                        || isReleasedIn(0, 0, 240, 320, true)) {
                    enterMenu();
                    sprites[35] = null;
                }
                break;
            }
            case 60: {
                // Input is reset once the screen settles: no transition, no drag (transitionDelta -1), no
                // action or dialog timer. Setting menuReady keeps this from running again.
                if (transitionStep == 0
                        && transitionDelta == -1
                        && actionTimer <= 0
                        && !menuReady
                        && dialogTimer <= 0) {
                    menuReady = true;
                    clearInput();
                    resetPointers();
                }
                buildScreen();
                handleInput();
                drawTimedMessage();
                break;
            }

            case 61:
                runLoadingStep();
                break;

            default: {
                break;
            }
        }
    }

    // Releases the level's resources step by step and loads what the next screen needs.
    private static void runLoadingStep() {
        // Collects garbage at the start of every step, so memory freed by earlier steps is
        // reclaimed before the next loads.
        collectGarbage();
        introFrames = 11;
        // countA is read, then advanced. Values with no case (1, 3, 5, 7) only redraw progress,
        // which spreads the work over frames.
        switch (countA++) {
            case 0: {
                stopSound();


                playActive = false;
                active = false;
                bossSeen = false;
                viewLeft = 0;
                cache = null;
                Actor.bonus = 0;
                Panel.owner = null;
                activeActors = null;
                activeEntities = null;
                actorList = null;
                Actor.lastTarget = null;
                Actor.tag = null;
                // The queues are emptied before their references are dropped, so any other holder
                // of the same Vector sees them empty.
                if (eventQueue != null) {
                    eventQueue.removeAllElements();
                }
                eventQueue = null;
                if (bannerItems != null) {
                    bannerItems.removeAllElements();
                }
                bannerItems = null;
                player = null;
                effects = null;
                blockedCells = (int[][]) null;
                Actor.pathA = null;
                Actor.pathB = null;
                break;
            }
            case 2: {
                sprites[8 + slotIndex] = null;
                // The image row is cleared before the array itself is dropped.
                sprites[31].frames[0] = null;
                sprites[31].frames = (Image[][]) null;
                break;
            }
            case 4: {
                sprites[12] = null;
                sprites[16] = null;
                break;
            }
            case 6: {
                sprites[15] = null;
                sprites[20] = null;
                sprites[34] = null;
                // Guarded because sprite 0's images may already have been released.
                if (sprites[0].frames != null) {
                    for (int i = 0;
                         i < sprites[0].frames.length;
                         ++i) {
                        sprites[0].frames[i] = null;
                    }
                    sprites[0].frames = (Image[][]) null;
                }
                sprites[28] = null;
                sprites[29] = null;
                sprites[21] = null;
                sprites[4] = null;
                sprites[6] = null;
                sprites[7] = null;
                sprites[33] = null;
                buttonList = null;
                activeButton = null;
                collectGarbage();
                break;
            }
            case 8: {
                viewTop = FLAG_MIN;
                actorGroups = null;
                levelReady = false;
                freeEntityPool();
                // gameStarted decides which branches steps 11 to 13 take.
                gameStarted = tryPlaceTile();
                try {
                    // Errors in a step are swallowed; countA has already advanced, so the sequence
                    // still goes on.
                    sprites[31].setSequence(
                            158, 2);
                } catch (Exception ex10) {
                }
                break;
            }
            case 9: {
                try {
                    runCommand(11);
                    sprites[8].load();
                    MathUtil.closePack();
                } catch (Exception ex11) {
                }
                break;
            }
            case 10: {
                try {
                    runCommand(33);
                    runCommand(21);
                    sprites[18].setFrame( 0, 0, -1, -1);
                    sprites[18].load();
                } catch (Exception ex12) {
                }
                break;
            }
            case 11: {
                try {
                    if (gameStarted && !mainMenuRequested && !dialogOpen) {
                        // slotIndex also indexes bonusIds and highlightIds, so it must stay within
                        // their length.
                        runCommand(125 + slotIndex);
                    }
                } catch (Exception ex13) {
                }
                break;
            }
            case 12: {
                try {
                    if (gameStarted && !mainMenuRequested && !dialogOpen) {
                        runCommand(bonusIds[slotIndex]);
                        MathUtil.closePack();
                        // Frames 0 to 2 are set before load so they are part of what gets loaded.
                        sprites[highlightIds[slotIndex]].setFrame( 0, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].setFrame( 1, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].setFrame( 2, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].load();
                    } else if (dialogOpen && sprites[32] == null) {
                        runCommand(35);
                        MathUtil.closePack();
                    }
                } catch (Exception ex14) {
                }
                break;
            }
            case 13: {
                outcome = 0;
                try {
                    MathUtil.closePack();
                } catch (Exception ex15) {
                }
                // Exit order: stage screen (mode 9); then a requested screen 16 to 22 as a mode 60
                // subState; then a pending dialog as subState 15; otherwise the menu.
                // lastSubState is set to -1 so a request is used only once.
                if (gameStarted && !mainMenuRequested) {
                    frameReady = false;
                    screenMode = 9;
                } else if (!mainMenuRequested && lastSubState >= 16 && lastSubState <= 22) {

                    screenMode = 60;
                    subState = lastSubState;
                    lastSubState = -1;
                    clearStateStack();
                    menuRow = 0;
                    menuScroll = menuRow;
                    cursorX = 0;
                    transitionStep = 5;
                    transitionDelta = -1;
                } else if (dialogOpen) {
                    dialogOpen = false;
                    clearStateStack();
                    screenMode = 60;
                    subState = 15;
                    menuRow = 0;
                    menuScroll = menuRow;
                    menuReady = true;
                } else {
                    mainMenuRequested = false;
                    screenMode = 3;
                    enterMenu();
                }
                break;
            }
        }
        // Runs after every step, including the values with no case.
        drawProgress(true);
    }


    /**
     * Let m be scale(160) in gameMode 0 with flags[10] == 1, and headerHeight otherwise. The
     * result is true while viewTop < levelWidth + m. Example: with levelWidth 400 and m 100, it is
     * true for viewTop up to 499.
     */
    public static boolean hasPassedCamera() {
        if (Actor.travelled > viewTop - ((gameMode == 0 && flags[10] == 1)
                ? MathUtil.toFixed(160) : headerHeight)) {
            return true;
        }
        return false;
    }

    // Whether the camera should advance this frame.
    public static boolean cameraShouldMove() {
        // bossDefeated is checked before blocked and overrides it. The camera still moves past the
        // level unless an action is pending with displayedScore at most viewTop - attackRange +
        // scale(40).
        if (bossDefeated) {
            if (!hasPassedCamera()) {
                if (!actionPending || displayedScore > viewTop - attackRange + MathUtil.toFixed(40)) {
                    return false;
                }
            }
            return true;
        }
        if (blocked) {
            return false;
        }
        if (gameMode == 1) {
            return false;
        }
        // At or beyond scale(fadeStart), the camera stops while it is inside levelWidth plus the
        // margin.
        if (viewTop >= MathUtil.toFixed(fadeStart)
                && viewTop < Actor.travelled + ((gameMode == 0 && flags[10] == 1)
                ? MathUtil.toFixed(160) : headerHeight)) {
            return false;
        }
        if (viewTop >= MathUtil.toFixed(fadeStart) && hasPassedCamera()) {
            return false;
        }
        // Otherwise it moves while it is inside the level and short of fadeStart. It also moves
        // once it is past attackRange and the level end plus margin.
        if (Actor.travelled > viewTop - ((gameMode == 0 && flags[10] == 1)
                ? MathUtil.toFixed(160) : headerHeight)) {
            if (viewTop < MathUtil.toFixed(fadeStart)) {
                return true;
            }
            return false;
        } else if (viewTop > attackRange && Actor.travelled < viewTop - ((gameMode == 0 && flags[10] == 1)
                ? MathUtil.toFixed(160) : headerHeight)) {
            return true;
        }
        return false;
    }

    private static void updateCamera() {
        // When blocked, the camera follows the player's pos[1] with a scale(50) lead. The final
        // clamps below still apply.
        if (blocked) {
            if (player != null) {
                viewTop = player.pos[1] + MathUtil.toFixed(50);
            }
        } else {
            if (minPosition < 0) {
                minPosition = 0;
            }
            offsetY = 0;

            if (cameraShouldMove()) {
                // The old value is kept so the pull and player shift below use the timeLeft
                // actually moved.
                int n = viewTop;
                viewTop = MathUtil.approach(viewTop, maxStepUp,
                        Actor.travelled + ((gameMode == 0 && flags[10] == 1)
                                ? MathUtil.toFixed(160)
                                : headerHeight));
                if (gameMode == 4) {
                    Actor.pullX = MathUtil.displace(Actor.pullX,
                            viewTop - n);
                }
                if (gameMode == 0
                        && player != null
                        && player.state == 0
                        && viewTop - n > 0) {
                    // Only forward moves carry the player in mode 0, so the player keeps its place
                    // relative to the view.
                    player.pos[1] +=
                            viewTop - n;
                    player.refresh();
                }
                // Sort keys depend on the camera, so they are recomputed after every move.
                for (int i = 0; i < activeEntities.size(); ++i) {
                    Actor actor;
                    (actor =
                            (Actor) activeEntities.elementAt(i)).sortKey =
                            actor.computeSortKey();
                }
            }
        }
        // Applied on every path. attackRange is applied last, so it wins if scale(fadeStart) is
        // below it.
        if (viewTop
                >= MathUtil.toFixed(fadeStart)) {
            viewTop = MathUtil.toFixed(fadeStart);
        }
        if (viewTop < attackRange) {
            viewTop = attackRange;
        }
    }

    /**
     * Requires at least one waypoint. Bounds come from the first and last waypoints and from
     * entities at index 2 and up; entries 0 and 1 are left out.
     */
    private static void updateTrackLayout() {
        Actor first = activeTrack.actors[0];
        Actor last = activeTrack.actors[activeTrack.actors.length - 1];


        leftBound =
                first.minX();
        rightBound = last.maxX();

        for (int i = 2; i < activeEntities.size(); ++i) {
            Actor actor3 = (Actor) activeEntities.elementAt(i);
            int minX =
                    actor3.minX();
            int maxX = actor3.maxX();
            if (minX < leftBound) {
                leftBound = minX;
            }
            if (maxX > rightBound) {
                rightBound = maxX;
            }
        }
        // Holds the old offset for now; at the end it becomes this call's movement. For tracks
        // other than kind 1, that movement is 0.
        deltaX = viewLeft;

        if (activeTrack.state == 1) {
            if (player.state != 0
                    && player.state != 1 &&
                    activeTrack.state == 1) {
                int pMin =
                        player.minX();
                int pMax = player.maxX();
                if (pMin < leftBound) {
                    leftBound = pMin;
                }
                if (pMax > rightBound) {
                    rightBound = pMax;
                }
            }
            // params[6] is the travel direction, 1 or -1.
            int delta =
                    activeTrack.speed * activeTrack.config[6];

            if (activeTrack.config[6] ==
                    1) {
                if (activeTrack.speed > 0) {
                    // While the track is outside the view, the scroll runs at three times speed.
                    if (viewLeft > first.pos[0]
                            || viewLeft <
                            last.pos[0]
                            - MathUtil.toFixed(240)) {
                        delta *=
                                3;
                    }
                } else if (viewLeft <=
                        first.minX()
                                - MathUtil.toFixed(20)
                        && viewLeft >=
                        last.pos[0]
                                - MathUtil.toFixed(240)) {
                    // Stopped inside the view: with flags[1] == 0 it takes action (3, 21). With
                    // cursorRow 1 it starts a 10000 bonus period and clears cursorRow. Otherwise
                    // it restores speed from params[7].
                    if (flags[1] == 0) {
                        activeTrack.setState(3, 21);
                    } else if (cursorRow == 1) {
                        activeTrack.setState(6, 3);
                        bonusTime = 0x2710L;
                        bonusPending = true;
                        cursorRow = 0;
                    } else {
                        activeTrack.speed =
                                activeTrack.config[7];
                        activeTrack.setState(3, 7);
                    }
                } else {
                    // Otherwise it creeps by scale(6) in the track's direction.
                    delta =
                            MathUtil.toFixed(6);
                }
            }

            if (activeTrack.config[6] == -1) {
                if (activeTrack.speed > 0) {
                    if (viewLeft > first.pos[0]
                            - leftBound
                            || viewLeft <
                            last.pos[0]
                                    - MathUtil.toFixed(240)) {
                        delta *=
                                3;
                    }
                } else if (viewLeft <=
                        first.pos[0]
                                - leftBound
                        && viewLeft >=
                        last.maxX()
                                + MathUtil.toFixed(20)
                                - MathUtil.toFixed(240)) {
                    if (flags[1] == 0) {
                        activeTrack.setState(3, 21);
                    } else if (cursorRow == 1) {
                        activeTrack.setState(6, 3);
                        bonusTime = 0x2710L;
                        bonusPending = true;
                        cursorRow = 0;
                    } else {
                        activeTrack.speed =
                                activeTrack.config[7];
                        activeTrack.setState(3, 7);
                    }
                } else {
                    delta =
                            -MathUtil.toFixed(6);
                }
            }

            // Negated, so the scroll offset moves opposite to delta's sign; speedScale is in
            // thousandths.
            velocity =
                    -MathUtil.mul(speedScale, delta) / 1000;
            viewLeft +=
                    velocity;

            // Wrap the scroll around once the track has left the screen
            if (activeTrack.config[6] ==
                    1) {
                if (viewLeft < leftBound -
                        MathUtil.toFixed(240) -
                        MathUtil.toFixed(50)) {
                    // There is a 50% chance to reverse direction; flags[1] == 0 always keeps the
                    // direction. branchChance becomes 100 (130 in the other direction) with 70%
                    // odds, and 70 otherwise.
                    boolean flag =
                            MathUtil.randomInt(0, 100) < 50;

                    if (flags[1] == 0) {
                        flag = false;
                    } else {
                        boolean flag2;
                        if (flag2 =
                                MathUtil.randomInt(0, 100) < 70) {
                            branchChance = 100;
                        } else {
                            branchChance = 70;
                        }
                    }
                    if (!flag) {
                        if (player.state == 0
                                || player.state == 1) {
                            // The player keeps its timeLeft from the scroll offset. Example: pos
                            // 300 at offset -600, with rightBound + scale(50) = 450, becomes 450 +
                            // 900 = 1350.
                            player.pos[0] =
                                    rightBound + MathUtil.toFixed(50) + (player.pos[0] -
                                            viewLeft);
                            player.cells =
                                    player.bounds();
                            player.refresh();
                        }
                        viewLeft =
                                rightBound + MathUtil.toFixed(50);
                    } else {
                        // Reversing to -1 targets the last waypoint and sets direction 1. The
                        // opposite branch targets the first waypoint and sets direction 0.
                        activeTrack.config[6] =
                                -1;
                        activeTrack.target =
                                activeTrack.actors[activeTrack.actors.length - 1];
                        if (player.state == 0
                                || player.state == 1) {
                            player.pos[0] =
                                    leftBound - MathUtil.toFixed(240) - MathUtil.toFixed(50) + (player.pos[0] -
                                            viewLeft);
                            player.cells =
                                    player.bounds();
                            player.refresh();
                        }
                        viewLeft =
                                leftBound - MathUtil.toFixed(240) -
                                        MathUtil.toFixed(50);
                        activeTrack.facing =
                                1;
                    }
                }
            } else if (activeTrack.config[6] ==
                    -1 &&
                    viewLeft > rightBound + MathUtil.toFixed(50)) {
                boolean flag =
                        MathUtil.randomInt(0, 100) < 50;

                if (flags[1] == 0) {
                    flag = false;
                } else {
                    boolean flag2;
                    if (flag2 =
                            MathUtil.randomInt(0, 100) < 70) {
                        branchChance = 130;
                    } else {
                        branchChance = 70;
                    }
                }
                if (!flag) {
                    if (player.state == 0
                            || player.state == 1) {
                        player.pos[0] =
                                leftBound - MathUtil.toFixed(240) -
                                        MathUtil.toFixed(50) + (player.pos[0] -
                                        viewLeft);
                        player.cells =
                                player.bounds();
                        player.refresh();
                    }
                    viewLeft =
                            leftBound - MathUtil.toFixed(240) -
                                    MathUtil.toFixed(50);
                } else {
                    activeTrack.config[6] =
                            1;
                    activeTrack.target =
                            activeTrack.actors[0];
                    if (player.state == 0
                            || player.state == 1) {
                        player.pos[0] =
                                rightBound + MathUtil.toFixed(50) + (player.pos[0] -
                                        viewLeft);
                        player.cells =
                                player.bounds();
                        player.refresh();
                    }
                    viewLeft =
                            rightBound + MathUtil.toFixed(50);
                    activeTrack.facing =
                            0;
                }
            }
        }
        deltaX =
                viewLeft - deltaX;
    }

    /**
     * Returns false (not hidden) with no player, in player mode 5, or with flags[3] == 1 and boss
     * kind 0. It also returns false when left() is at most viewTop - boardLeft and right() is at
     * least viewTop - attackRange + MODE_PLAY.
     */
    private static boolean playerOutsideView() {
        if (player == null) {
            return false;
        }
        if (player.state == 5) {
            return false;
        }
        if (flags[3] == 1
                && boss.state == 0) {
            return false;
        }
        if (player.minX() <= viewTop - boardLeft
                && player.maxX() >= viewTop - attackRange + MODE_PLAY) {
            return false;
        }
        return true;
    }
    public static boolean latch;
    public static long timestamp;
    public static long timeMark;
    public static int tally;
    public static int slot;
    public static int step;
    public static boolean signal;
    public static boolean marker;
    public static boolean toggle;
    public static boolean option;
    public static boolean gate;
    public static boolean switchOn;
    public static boolean armed;
    public static boolean holdFlag;
    static int stage;
    public static boolean introDone;
    public static int value;
    public static boolean pendingFlag;
    public static int amount;
    public static boolean scrollEnabled;
    public static boolean animationsFrozen;
    public static boolean flagged;
    public static boolean scrollPaused;
    public static int blockCount;
    public static boolean holdSpeed;
    public static boolean speedOverride;
    private int canvasState;

    // Keeps the player inside the vertical dead zone of the camera.
    private static void updateScroll() {
        if (player == null) {
            return;
        }
        if(offsetX < 0) {
            offsetX = 0;
        }
        if(offsetY < 0) {
            offsetY = 0;
        }
        if (baseAlert) {
            Panel base;
            // This path returns before the clamps below, so a camera pinned to the base is not
            // kept inside the level.
            viewTop = (base = findSpawnPoint()).posY - MathUtil.toFixed(30) + attackRange;
            return;
        }
        if (playerOutsideView()) {
            // The camera rises by at most maxStepUp and falls by at most maxStepDown per
            // call. A large jump is therefore followed over several frames.
            if (player.getTop() > viewTop - boardLeft) {
                int gap = (player.getTop() - (viewTop - boardLeft));
                if(gap < maxStepUp) {
                    viewTop = MathUtil.displace(viewTop, gap);
                } else {
                    viewTop = MathUtil.displace(viewTop, maxStepUp);
                }
            }
            if (player.getBottom() < viewTop - attackRange + MODE_PLAY) {
                int gap = (viewTop - attackRange + MODE_PLAY - player.getBottom());
                if(gap < maxStepDown) {
                    viewTop = MathUtil.difference(viewTop, gap);
                } else {
                    viewTop = MathUtil.difference(viewTop, maxStepDown);
                }
            }
        }
        // fadeStart is in whole pixels and viewTop is fixed-point, hence the conversions. The
        // lower clamp runs last, so in a level shorter than the view it wins, and the bottom edge
        // of the view never drops below world y 0.
        if(MathUtil.toInt(viewTop) >= fadeStart) {
            viewTop = MathUtil.toFixed(fadeStart);
        }
        if(viewTop <= attackRange) {
            viewTop = attackRange;
        }
    }

    private static void drawBackground() {
        // The background scrolls at a slower rate than the camera.
        int bgY = MathUtil.toInt(attackRange) - 304 + (MathUtil.toInt(viewTop) - MathUtil.toInt(attackRange)) * (304 - MathUtil.toInt(attackRange)) / (fadeStart - MathUtil.toInt(attackRange));
        fillScreen(colors[slotIndex]);
        sprites[8 + slotIndex].paint(graphics, 1, 0, bgY, 0);
        // A divider down the screen centre: a black line at x 120 between two white ones.
        // The credits (subState 28) draw this backdrop too, also before any level loaded flags.
        if (gameMode == 0 && flags != null && flags[10] == 1) {
            graphics.setColor(0);
            graphics.drawLine(120, 0, 120, 285);
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(121, 0, 121, 285);
            graphics.drawLine(119, 0, 119, 285);
        }
        // The hint countdown runs in the draw step, two per frame, and only once it is within
        // 1..140.
        if (hintTimer > 0 && hintTimer <= 140 && screenMode != 60) {
            hintTimer -= 2;
        }
        markTime();
    }

    private static void markTime() {
        markedTime = getNow();
    }

    // Assembles an image from the shared header, the shared tail and the idx-th variable chunk.
    public static Image decodeImage(byte[] b, int idx) {
        // The blob starts with three little-endian lengths: header, tail and one chunk. Header
        // bytes follow at 6, the tail right after, then two skipped bytes, then equal-sized
        // chunks. With lengths 10, 4 and 8, chunk 2 starts at 6+10+4+2+16 = 38.
        int headLen = readShort(b, 0);
        int tailLen = readShort(b, 2);
        int chunkLen = readShort(b, 4);
        byte[] png = new byte[headLen+tailLen+chunkLen];
        System.arraycopy(b, 6, png, 0, headLen);
        // The tail goes after the chunk slot, so the output order is header, chunk, tail, while
        // the blob stores header, tail, chunks.
        System.arraycopy(b, 6+headLen, png, headLen+chunkLen, tailLen);

        int offset;
        // idx must be below the number of stored chunks, or arraycopy throws.
        offset = 6+headLen+tailLen+2+idx*chunkLen;
        System.arraycopy(b, offset, png, headLen, chunkLen);
        return Image.createImage(png, 0, headLen+chunkLen+tailLen);
    }

    private static int readShort(byte[] bs, int offset) {
        // Unsigned 16-bit read, 0 to 65535. Bytes 0x34, 0x12 give 0x1234.
        return (bs[offset] & 0x000000FF) | ((bs[offset + 1] & 0x000000FF) << 8);
    }

    private static int readSignedShort(byte[] bs, int offset) {
        // Unlike readShort, the high byte keeps its sign, so the result is signed. Bytes 0xFF,
        // 0xFF give -1.
        return (bs[offset + 1] << 8) | (bs[offset] & 0x000000FF);
    }

    private static int readIntBE(byte[] bs, int off) {
        // Big-endian 32-bit read. writeIntBE stores the same layout, so a value written there
        // reads back unchanged.
        return (bs[off] << 24) | ((bs[off+1] & 0xFF) << 16) | ((bs[off+2] & 0xFF) << 8) | (bs[off+3] & 0xFF);
    }

    private static void writeIntBE(byte[] bs, int off, int val) {
        bs[off + 3] = (byte) (val & 0xFF);
        bs[off + 2] = (byte) (val >> 8 & 0xFF);
        bs[off + 1] = (byte) (val >> 16 & 0xFF);
        bs[off] = (byte) (val >> 24 & 0xFF);
    }

    // Binary search of the glyph table by character code.
    private static int charIndex(int code) {
        // Rows are {glyph index, character code} and must be sorted by code for the search to
        // hold. An unknown code, or an empty table, yields glyph 0.
        int len = glyphMap.length-1, val;
        int left = 0, index = 0, right = len;

        while (left <= right) {
            index = (right + left) >> 1;
            val = glyphMap[index][1];

            if (val == code)
                return glyphMap[index][0];
            if (val < code)
                left = index + 1;
            else
                right = index - 1;
        }
        return 0;
    }

    private static void loadResources() {
        InputStream open = null;
        try {
            String resname = "/FL12";
            open = getResource("".getClass(), resname);
            resources = new Resources();
            resources.load(open);
            open.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                open.close();
            } catch (Exception e3) {
            }
        }
    }

    private static int colorForLevel(int level) {
        int col = 0xFF0359FB;
        switch (level) {
            case 1: {
                col = 0xFFE90873;
                break;
            }
            case 2: {
                col = 0xFF03B214;
                break;
            }
            case 3: {
                col = 0xFF227700;
                break;
            }
            case 4: {
                col = 0xFF330022;
                break;
            }
            case 5: {
                col = 0xFFFF0000;
                break;
            }
        }
        return col;
    }

    private static int drawText(String string, int x, int y, int flags, int iTimer) {
        // 1000 pixels is over four screen widths, so only very long lines wrap here.
        return drawWrappedText(string, x, y, flags, 1000, iTimer);
    }

    // Lays out and draws the text line by line; returns the number of lines.
    private static int drawWrappedText(String string, int x, int y, int flags, int maxWidth, int iTimer) {
        if(string == null) {
            return 0;
        }
        // An x of exactly 120 is treated as 119.
        if(x == 120) {
            x = 119;
        }
        int strSize = string.length();
        int len = 0;
        int lineStart = 0;
        int drawIndex = 0;
        int lineEnd = 0;
        int widest = 0;
        int xStart = 0;
        // Bits 0-3 give the palette and bits 4-7 the alignment (16 centre, 32 right, otherwise
        // left). Bits 12-15 pick the font and gap. 0x10000 draws scaled using iTimer.
        int fontEffect = flags & 0xF000;
        int fontType = flags & 0xF;
        int fontEffectArg = (flags & 0x000F0000) == 0x10000 ? 1 : 0;
        textHeight = 0;
        int lineCount = 0;

        // In singleLine mode, layout starts at textStart and stops after four lines.
        if(singleLine) {
            lineStart = lineEnd = textStart;
        }
        int alignment = flags & 0xF0;
        int fontIndex = fontIds[fontEffect>>12];
        while(lineStart < strSize)
        {
            len = 0;
            while(true)
            {
                if(lineEnd >= strSize)
                {
                    break;
                }
                char c = string.charAt(lineEnd);
                // Markup: '^' ends the line. '|' plus one character sets the palette and takes no
                // width. '$' ends the line, adds 5 to textHeight and draws an icon.
                if(c == 94)
                {
                    ++lineEnd;
                    break;
                }
                if(c == 124)
                {
                    lineEnd += 2;
                }
                else
                {
                    if(c == 36)
                    {
                        ++lineEnd;
                        textHeight += 5;
                        break;
                    }
                    int width;
                    // Printable ASCII adds the frame's x offset, and codes above 255 are a fixed
                    // 13. Any other character is a 7-pixel gap, or nothing at line start; the gap
                    // is subtracted there because the next line adds it back.
                    if(c >= 33 && c <= 122)
                        width = sprites[fontIndex].moduleWidth(c - 33) + sprites[fontIndex].frameData[(sprites[fontIndex].frameIndex[c - 33]<<2) + 1];
                    else if(c > 255)
                        width = 13;
                    else if(c >= 161 && c <= 1071)
                        width = sprites[fontIndex].moduleWidth(charIndex(c));
                    else if(c == 123)
                        width = sprites[fontIndex].moduleWidth(97);
                    else
                        width = (len == 0 ? 0 : 7) - charGap[fontEffect>>12];
                    len += width + charGap[fontEffect>>12];
                    // Wrapping is per character, not per word. The overflowing character normally
                    // stays on this line. When a full-width question mark, full stop, comma or
                    // exclamation mark follows it, it moves down with that mark.
                    if(len > maxWidth)
                    {
                        if(lineEnd > 0)
                        {
                            char next = 0;
                            if(lineEnd + 1 < strSize)
                                next = string.charAt(lineEnd + 1);
                            // Full-width punctuation stays on the line it follows.
                            if(next != '\uFF1F')
                            {
                                if(next != '\u3002')
                                {
                                    if(next != '\uFF0C')
                                    {
                                        if(next != '\uFF01')
                                            ++lineEnd;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    ++lineEnd;
                }
            }
            // widest keeps the widest line and becomes textWidth.
            if(widest < len)
                widest = len;
            // With centerText false, the pass only measures, setting textWidth, textHeight and
            // the line count.
            if(centerText)
            {
                if(alignment == 32)
                    xStart = x - len;
                else if(alignment == 16)
                    xStart = x - len / 2;
                else
                    xStart = x;
                drawIndex = lineStart;
                // A textClipWidth of 0 draws everything. Otherwise, characters from that index of
                // the whole string onward are laid out but not drawn.
                for(; drawIndex<lineEnd && (textClipWidth == 0 || drawIndex<textClipWidth); ++drawIndex)
                {
                    char c = string.charAt(drawIndex);

                    if(c == 94)
                    {
                        break;
                    }
                    if(c == 124)
                    {
                        // The character after '|' must be a digit. Values above 1 are clamped to
                        // palette 1.
                        fontType = string.charAt(drawIndex + 1) - 48;
                        if(fontType > 1)
                            fontType = 1;
                        ++drawIndex;
                    }
                    else
                    {
                        if(c == 36)
                        {
                            sprites[22].paint(graphics, 0, 108, y, 0);
                            continue;
                        }
                        if(c < 128)
                        {
                            // Backquote is drawn with module 1.
                            if(c == '`')
                                c = 1;
                            else if(c >= '!' && c <= 'z')
                                c = (char)(c - 33);
                            else if(c == '{')
                                c = 97;
                            else
                            {
                                xStart += drawIndex != lineStart ? 7 : 0;
                                continue;
                            }
                        }
                        else if(c >= 161 && c <= 1071)
                            c = (char)charIndex(c);
                        else if(c <= 255)
                        {
                            xStart += drawIndex != lineStart ? 7 : 0;
                            continue;
                        }
                        // Lines outside -18..338 are not drawn. Every glyph on a line shares y, so
                        // skipping the x advance does no harm.
                        if(y < -18 || y > 338)
                            continue;
                        sprites[fontIndex].mirror = fontType;
                        if(fontEffectArg != 0)
                            sprites[fontIndex].paintModuleScaled(graphics, c, xStart, y, 0, 4096, 4096, iTimer, -1, -1, -1);
                        else if(c > 255)
                        {
                            // Codes above 1071 use the resource loader's glyphs, coloured by the
                            // palette number.
                            graphics.setColor(colorForLevel(fontType));
                            resources.drawChar(graphics, c, xStart, y);
                        }
                        else
                            sprites[fontIndex].paint(graphics, c, xStart, y, 0);
                        if(c >= 0 && c <= 89)
                            xStart += sprites[fontIndex].moduleWidth(c) + charGap[fontEffect>>12] + sprites[fontIndex].frameData[(sprites[fontIndex].frameIndex[c]<<2) + 1];
                        else if(c > 255)
                            xStart += 13 + charGap[fontEffect>>12];
                        else
                            xStart += sprites[fontIndex].moduleWidth(c) + charGap[fontEffect>>12];
                    }
                }
            }
            lineStart = lineEnd;
            // Each line is 18 pixels tall.
            y += 18;
            textHeight += 18;
            ++lineCount;
            if(singleLine && lineCount >= 4)
                break;
        }
        GameCanvas.textWidth = widest;
        // The palette is shared sprite state, so it goes back to 0 for later users of this font.
        sprites[fontIndex].mirror = 0;
        return lineCount;
    }

    private static void fillScreen(int color) {
        graphics.setColor(color);
        fillRectangle(0, 0, 240, 320);
    }

    public static void drawRectBox(int fill, int outline, int x, int y, int width, int height)
    {
        // The clip is reset to the whole 240x320 screen. A colour of -1 skips the fill or outline,
        // and an outline matching the fill is skipped. The outline is one pixel smaller, so it
        // covers the same pixels as the fill.
        drawSelector(graphics, 0, 0, 240, 320);
        if(fill != -1)
        {
            graphics.setColor(fill);

            graphics.fillRect(x, y, width, height);
        }
        if(outline != -1 && outline != fill)
        {
            graphics.setColor(outline);

            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    private static void drawSelector(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void fillRectangle(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawSpriteAnim(int idx, int seq, long time, int x, int y) {
        // While frozen, sprites show their first frame, except sprite 31, sprite 18 and sequences
        // 0 to 4 of sprite 19.
        if(animationsFrozen && idx != 31 && idx != 18 && (idx != 19 || seq > 4))
            time = 0;
        if(sprites[idx] != null) {
            // The sequence must have at least one frame. A null sprite draws nothing.
            int frameId = (int)(time % sprites[idx].getFrameCount(seq));
            int img = sprites[idx].getAnimFrame(seq, frameId);

            sprites[idx].draw(graphics, seq, img, x, y, Sprite.ANIM_FRAMES[0]);
        }
    }

    private static void drawFrame(int spriteId, int module, int x, int y, int flags, int palette) {
        // The palette stays set on the sprite after drawing.
        sprites[spriteId].mirror = palette;
        sprites[spriteId].paint(graphics, module, x, y, flags);
    }

    /**
     * viewLeft is the world x of the left edge and viewTop the world y of the top edge, so screen
     * y grows as world y falls. The toWorld methods invert these up to fixed-point rounding.
     */
    public static int toScreenX(int x)
    {
        return MathUtil.toInt(x - viewLeft) + offsetX;
    }

    public static int toScreenY(int y)
    {
        return MathUtil.toInt(viewTop - y) + offsetY;
    }

    public static int toWorldX(int x)
    {
        return MathUtil.toFixed(x - offsetX) + viewLeft;
    }

    public static int toWorldY(int y)
    {
        return viewTop - MathUtil.toFixed(y - offsetY);
    }

    public static void drawWorldLine(Graphics graphics, int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(x2), toScreenY(y2));
    }

    private static void updateScrollingStage() {
        updateScrollSpeed();
        if (outcome == 0) {
            if (countdownTicks > 0) {
                if (!isAnimating()) {
                    countdownTicks--;
                    // Intro pan: the camera slides down to its resting place.
                    if (countdownTicks <= 50) {
                        if (viewTop > FLAG_MIN) {
                            viewTop -= (MathUtil.toFixed(fadeStart) - FLAG_MIN) / 50;
                        }
                        if (viewTop <= FLAG_MIN) {
                            viewTop = FLAG_MIN;
                            countdownTicks = 0;
                            markTime();
                            introDone = true;
                        }
                    }
                    // Only non-special stages trigger event 22 when the intro ends, and only while
                    // saveData[21] is 0. Either way the method returns, so nothing else updates
                    // during the intro.
                    if (bossMode) {
                        if (countdownTicks <= 0) {
                            return;
                        }
                    } else if (countdownTicks <= 0 && saveData[21] == 0) {
                        setAnimation(22);
                    }
                }
                return;
            }
        } else if (cardsLeft == -1) {
            if (countdownTicks > 0) {
                countdownTicks--;
                if (countdownTicks <= 40) {
                    if (viewTop > FLAG_MIN) {
                        // This pan takes 40 ticks from panStartTop, after which cardsLeft
                        // becomes 1. updateScrollSpeed brakes with the same per-tick step.
                        viewTop -= (panStartTop - FLAG_MIN) / 40;
                    }
                    if (viewTop <= FLAG_MIN) {
                        viewTop = FLAG_MIN;
                        countdownTicks = 0;
                    }
                }
            } else {
                countdownTicks = 0;
                cardsLeft = 1;
            }
        }
        bossTimer = (int) (bossTimer + frameDelta);
        if (blockCount == 0 && outcome == 0) {
            // The stage ends only when nothing is spawning, queued, alive or left to scroll.
            if (!animating && activeActors.isEmpty() && !hasQueuedActors() && Actor.scrollRemaining <= 0) {
                spawnAlternateUnit();
                resetCursor();
                refreshHud();
                chainCount = 0;
                hudFrameDirty = true;
            }
            if (!isAnimating()) {
                for (int i = 0; i < activeActors.size(); i++) {
                    Actor actor = (Actor) activeActors.elementAt(i);
                    actor.processed = false;
                }
                Actor.tick();
                if (animating) {
                    Actor.updateAnimation();
                }
                for (int i = 0; i < activeActors.size(); i++) {
                    Actor actor = (Actor) activeActors.elementAt(i);
                    actor.update();
                }
                Actor.postUpdate();
            }
        }
        if (outcome == 2 && !isAnimating()) {
            // A falling player moves from activeActors to activeEntities, so it stops updating and
            // scrolls with the detached ones. In phase 2, scrollRemaining is refilled every frame.
            if (!activeActors.isEmpty() && player.state != 0) {
                player.active = false;
                activeEntities.addElement(player);
                activeActors.removeElement(player);
            }
            Actor.scrollRemaining = MathUtil.toFixed(Actor.scrollDistance);
        }
        if (outcome == 1 || blockCount > 0 && !isAnimating()) {
            // Phase 1, or a blocked unpaused frame, cancels any pending scroll.
            Actor.scrollRemaining = 0;
        }
        if (Actor.scrollRemaining > 0 && outcome != 1 && !scrollPaused && !isAnimating()) {
            // Detached actors are scrolled down by the remaining timeLeft, scaled per frame.
            int scaled = MathUtil.mul(MathUtil.toFixed(Actor.scrollDistance), speedScale);
            int scrollStep = MathUtil.div(scaled, MathUtil.toFixed(10000));
            for (int i = 0; i < activeEntities.size(); i++) {
                Actor actor = (Actor) activeEntities.elementAt(i);
                actor.pos[1] -= scrollStep;
                actor.refresh();
                // The hit area is recomputed after the move, so collisions use the new position.
                actor.cells = actor.bounds();
            }
            Actor.scrollRemaining -= scrollStep;
        }
        for (int i = 0; i < buttonList.length; i++) {
            buttonList[i].update();
        }
        if (bossMode && !isAnimating()) {
            background.update();
            if (aiStats.target != null) {
                aiStats.update();
            }
        }
        // The walk runs backwards so removing a panel does not skip the next. Kind 6 panels are
        // not updated here. A removed panel is cleared from Actor.focusedPanel first.
        for (int i = entities.size() - 1; i >= 0; i--) {
            Panel panel = (Panel) entities.elementAt(i);
            if (panel.layer != 6) {
                panel.update();
                if (panel.state == 0) {
                    if (panel.equals(Actor.focusedPanel)) {
                        Actor.focusedPanel = null;
                    }
                    releaseEntity(panel);
                }
            }
        }
    }

    /** Actors still held by the banner (renderBanner empties the list when it ends). */
    private static boolean hasQueuedActors() {
        return bannerItems.size() > 0;
    }

    private static void updateFixedStage() {
        if (blockCount == 0 && outcome == 0) {
            // Besides no actors and no scroll left, the fixed stage needs the first panel idle to
            // end. Panel hit counters reset with it.
            if (activeActors.isEmpty() && buttonList[0].state == 0 && Actor.scrollRemaining <= 0) {
                spawnQueuedUnit();
                resetCursor();
                refreshHud();
                chainCount = 0;
                Panel.cursorX = 0;
                Panel.cursorY = 0;
                Panel.cursorIndex = -1;
                hudFrameDirty = true;
            }
            if (!isAnimating()) {
                for (int i = 0; i < activeActors.size(); i++) {
                    Actor actor = (Actor) activeActors.elementAt(i);
                    actor.processed = false;
                }
                if (animating) {
                    Actor.updateAnimation();
                }
                for (int i = 0; i < activeActors.size(); i++) {
                    Actor actor = (Actor) activeActors.elementAt(i);
                    actor.update();
                }
            }
            if (outcome == 2 && !activeActors.isEmpty() && player.state != 0) {
                player.active = false;
                activeEntities.addElement(player);
                activeActors.removeElement(player);
            }
        }
        for (int i = 0; i < buttonList.length; i++) {
            buttonList[i].update();
        }
        for (int i = entities.size() - 1; i >= 0; i--) {
            Panel panel = (Panel) entities.elementAt(i);
            if (panel.layer != 6) {
                panel.update();
                if (panel.state == 0) {
                    if (panel.equals(Actor.focusedPanel)) {
                        Actor.focusedPanel = null;
                    }
                    releaseEntity(panel);
                }
            }
        }
    }

    public static void addTargetSpeed(int delta) {
        currentAction += delta;
        // From a quarter of progress on, this never leaves the target below ACTION_B.
        // Before that, a negative delta can.
        if (timeLeft >= timeLimit / 4 && currentAction < ACTION_B) {
            currentAction = ACTION_B;
        }
    }

    private static void updateScrollSpeed() {
        if (!scrollEnabled) {
            return;
        }
        if (countdownTicks == 0 && outcome == 0) {
            int baseSpeed = MathUtil.toFixed(Math.abs(flags[0]));
            if (gameMode == 4) {
                baseSpeed = MathUtil.toFixed(Math.abs(flags[1]));
            }
            if (!actionPending) {
                long increase = 0L;
                long numerator;
                long divisor;
                // Target speed ramps up to the base speed in the first quarter, then to half of it.
                if (timeLeft < timeLimit / 4) {
                    if (introDone && !holdSpeed) {
                        // The gap is closed in proportion to frame time and inversely to progress.
                        // In the last quarter nothing is added, and a negative increase is
                        // dropped, so the target never falls here.
                        numerator = (baseSpeed - currentAction) * frameDelta;
                        divisor = timeLeft;
                        increase = numerator / divisor;
                    }
                } else if (timeLeft < timeLimit * 3 / 4) {
                    // The second phase aims at half the base speed. A gap of 10, frameDelta 50 and
                    // 100 progress past the quarter add 5. The divisor is at least 1.
                    numerator = (baseSpeed / 2 - currentAction) * frameDelta;
                    if ((divisor = timeLeft - timeLimit / 4) == 0L) {
                        divisor = 1L;
                    }
                    increase = numerator / divisor;
                }
                if (increase < 0L) {
                    increase = 0L;
                }
                currentAction = (int) (currentAction + increase);
            }
            if (introDone || speedOverride) {
                if (!actionPending) {
                    // When a boost runs with the intro done or an override, both the 6x and the 3x
                    // steps apply in one frame. Otherwise a boost moves by 3x only.
                    displayedScore = MathUtil.approach(displayedScore, MODE_MENU, currentAction);
                } else {
                    displayedScore = MathUtil.approach(displayedScore, MODE_MENU * 6, currentAction);
                }
            }
            if (actionPending) {
                displayedScore = MathUtil.approach(displayedScore, MODE_MENU * 3, currentAction);
            }
            // The boost ends once speed reaches the target, and the override is cleared with it.
            if (displayedScore == currentAction && actionPending) {
                actionPending = false;
                speedOverride = false;
                return;
            }
        } else if (outcome == 1) {
            // Braking uses the camera's per-tick pan step while the 40-tick pan runs, then a fixed
            // step once it ends.
            int brake = (panStartTop - FLAG_MIN) / 40;
            if (countdownTicks > 0 && countdownTicks <= 40) {
                displayedScore = MathUtil.approach(displayedScore, brake, 0);
            }
            if (countdownTicks == 0) {
                displayedScore = MathUtil.approach(displayedScore, 16384, 0);
            }
        }
    }
    public static long nowTime;
    public static long prevTime;
    public static int keyPressed;
    public static boolean vibrationOn;
    public static boolean menuOpen;
    public static final int TOP_OFFSET = 0;
    public static final int LEFT_OFFSET = 0;
    public static final int RIGHT_OFFSET = 0;
    public static final int CENTER_OFFSET = 0;
    public static long fpsBase;
    public static long lastTs;
    public static int pendingEvent;
    static boolean pausedByUser;
    static int cheatState;
    public static int menuCursor;
    public static int messageId;
    public static boolean messageShown;
    public static boolean defenseReady;
    public static boolean placementEnabled;
    public static byte[] recordBuffer;
    public static boolean soundLoaded;
    public static int dialogIndex;
    public static final int ZOOM_STEP = 0;
    public static int selectedUnit;
    public static boolean scrollLocked;
    public static int overlayState;
    public static int scriptStep;
    public static boolean introShown;
    public static boolean placementHint;
    public static boolean restarting;

    private static void updatePlay() {
        updateInput();
        if (outcome == 0) {
            if (countdownTicks > 0) {
                if (!isAnimating()) {
                    countdownTicks--;
                    // zoom eases back to its minimum over the last 50 frames
                    if (countdownTicks <= 50) {
                        if (viewTop > FLAG_MIN) {
                            // Removes an equal share each frame, so the zoom reaches FLAG_MIN in
                            // about 50 frames. The clamp below absorbs the remainder left by
                            // integer division.
                            viewTop -= (MathUtil.toFixed(fadeStart) - FLAG_MIN) / 50;
                        }
                        if (viewTop <= FLAG_MIN) {
                            viewTop = FLAG_MIN;
                            countdownTicks = 0;
                            markTime();
                            introDone = true;
                        }
                    }
                    if (countdownTicks <= 0 && gameMode == 0 && Actor.introPending) {
                        tutorialBubble = new Panel(6, 10);
                        tutorialBubble.posX = 120;
                        tutorialBubble.posY = 160;
                        tutorialBubble.layer = 12;
                        if (saveData[33] == 0) {
                            setAnimation(0);
                            saveData[33] = 1;
                            saveGame(true);
                        }
                    }
                    if (countdownTicks <= 0 && bossSeen) {
                        tutorialBubble = new Panel(6, 10);
                        tutorialBubble.posX = 120;
                        tutorialBubble.posY = 160;
                        tutorialBubble.layer = 12;
                        if (saveData[34] == 0) {
                            setAnimation(17);
                            saveData[34] = 1;
                            saveGame(true);
                        }
                    }
                    if (countdownTicks <= 0 && gameMode == 0 && flags[10] == 1 && scriptStep == 5) {
                        setAnimation(29);
                    }
                }
                // While the intro zoom runs in mode 0, nothing below runs, even when paused.
                return;
            }
        } else if (cardsLeft == -1) {
            if (countdownTicks > 0) {
                countdownTicks--;
                if (countdownTicks <= 40) {
                    if (viewTop > FLAG_MIN) {
                        // The same easing over 40 frames, starting from panStartTop.
                        viewTop -= (panStartTop - FLAG_MIN) / 40;
                    }
                    if (viewTop <= FLAG_MIN) {
                        viewTop = FLAG_MIN;
                        countdownTicks = 0;
                    }
                }
            } else {
                countdownTicks = 0;
                cardsLeft = 1;
            }
        }
        // Auto-scroll starts only when nothing is moving, the spawn interval has passed and no
        // tutorial or lock applies. Resetting elapsed times the next interval from here.
        if (!blocked && gameMode != 1 && Actor.spawnMode == 1 && elapsed > Actor.spawnInterval && activeActors.isEmpty() && !scrollLocked && outcome != 1 && flags[10] == 0 && !blocked) {
            Actor.scrollRemaining = MathUtil.toFixed(Actor.scrollDistance);
            elapsed = 0;
        }
        if (!isAnimating()) {
            Actor.tick();
        }
        if (overlayState == 0 && outcome == 0 && !isAnimating()) {
            // The turn ends only when no animation, active actor, pressed first button or pending
            // scroll remains.
            if (!animating && activeActors.isEmpty() && buttonList[0].state == 0 && Actor.scrollRemaining <= 0) {
                if ((!bossDefeated || !buildHandedOver()) && (!actionPending || scriptStep == 0 || scriptStep == 54)) {
                    spawnUnit();
                }
                resetCursor();
                refreshHud();
                chainCount = 0;
                Panel.cursorX = 0;
                Panel.cursorY = 0;
                Panel.cursorIndex = -1;
                hudFrameDirty = true;
            }
            // The processed marks are cleared every frame before any actor updates, so each one is
            // handled once per frame.
            for (int i = 0; i < activeActors.size(); i++) {
                ((Actor) activeActors.elementAt(i)).processed = false;
            }
            if (bossDefeated && isPressed(1048576)) {
                // restarting stays true only while initLevel runs. The actor list is rebuilt
                // after that call, from the first start actor.
                restarting = true;
                initLevel(false);
                restarting = false;
                activeEntities.removeAllElements();
                activeEntities.addElement(baseObjects.elementAt(0));
                currentAction = 0;
                displayedScore = 0;
                Actor.reset();
                Actor.stateMask = 524288;
                hasItem = -1;
                bossDefeated = false;
                return;
            }
            if (animating) {
                Actor.updateAnimation();
            }
            if (bossDefeated) {
                if (player != null) {
                    updateBuildProgress();
                }
            } else {
                for (int i = 0; i < activeActors.size(); i++) {
                    ((Actor) activeActors.elementAt(i)).update();
                }
            }
            Actor.postUpdate();
        } else {
            if (animating) {
                Actor.updateAnimation();
            }
            if (player != null && player.state != 3 && !isAnimating() && flags[10] == 1 && outcome == 1) {
                player.update();
            }
        }
        if (!isAnimating() && outcome != 2 && outcome != 1) {
            Actor.updateSpawns();
        }
        if (outcome == 2 && !isAnimating()) {
            // player must be non-null whenever activeActors has elements here. Once its phase
            // leaves 0 it is deactivated and moved from the active list to activeEntities.
            if (!activeActors.isEmpty() && player.state != 0) {
                player.active = false;
                activeEntities.addElement(player);
                activeActors.removeElement(player);
            }
            if (gameMode != 1 && !blocked) {
                Actor.scrollRemaining = MathUtil.toFixed(Actor.scrollDistance);
            }
        }
        // && binds tighter: scrolling stops in mode 1 always, and otherwise only when an overlay
        // is up and the game is not paused.
        if (outcome == 1 || overlayState > 0 && !isAnimating()) {
            Actor.scrollRemaining = 0;
        }
        if (Actor.scrollRemaining > 0 && outcome != 1 && !scrollLocked && !isAnimating()) {
            // scroll step for this frame, scaled by the frame delta
            int step = MathUtil.div(MathUtil.mul(MathUtil.toFixed(Actor.scrollDistance), speedScale), MathUtil.toFixed(10000));
            for (int i = 0; i < activeEntities.size(); i++) {
                Actor actor;
                // An actor is held in place only when it is both anchored and locked.
                if (!(actor = (Actor) activeEntities.elementAt(i)).anchored || !actor.pinned) {
                    actor.pos[1] -= step;
                    actor.refresh();
                    actor.cells = actor.bounds();
                }
            }
            // The last step can push scrollRemaining below zero; the > 0 test above then stops the
            // scroll.
            Actor.scrollRemaining -= step;
        }
        for (int i = 0; i < buttonList.length; i++) {
            buttonList[i].update();
        }
        if (blocked && !isAnimating()) {
            aiStats.update();
            boss.update();
        }
        updateEntities();
    }

    /**
     * The mode-0 step: updatePlay, and the rising line, which mode 0 has as mode 4 does
     * (updateScrollSpeed aims at flags[0] outside mode 4; checkStartCondition loses on it).
     */
    private static void updateLevel() {
        updatePlay();
        updateScrollSpeed();
    }

    private static void updateDefense() {
        if (outcome == 0) {
            // The defense turn ends on an idle board with the battle panel in a waiting state and
            // turns left, or in state 6. When flags[1] is 1, the tutorial must also allow it and
            // inMenu (the leader has taken over) must be set.
            if (!animating && activeActors.isEmpty() && buttonList[0].state == 0 && (activeTrack.state != 0 && activeTrack.state != 2 && activeTrack.state != 3 && activeTrack.speed > 0 || activeTrack.state == 6)
                    && (flags[1] == 0 || flags[1] == 1 && aiStats.state != 4 && activeTrack.phase != 5 && activeTrack.state != 2 && activeTrack.state != 9 && inMenu)) {
                startNewSession();
                resetCursor();
                refreshHud();
                chainCount = 0;
                Panel.cursorX = 0;
                Panel.cursorY = 0;
                Panel.cursorIndex = -1;
                hudFrameDirty = true;
            }
            for (int i = 0; i < activeActors.size(); i++) {
                ((Actor) activeActors.elementAt(i)).processed = false;
            }
            Actor.roundOver = false;
        }
        if (animating && Actor.animationMode == 1) {
            Actor.updateAnimation();
        }
        if (!isAnimating()) {
            updateTrackLayout();
            Actor first;
            (first = (Actor) activeEntities.elementAt(0)).pos[0] = MathUtil.toFixed(120) + viewLeft;
            first.cells = first.bounds();
            if (activeTrack.state == 1 || outcome == 2 || activeTrack.state == 6) {
                for (int i = 0; i < activeActors.size(); i++) {
                    ((Actor) activeActors.elementAt(i)).update();
                }
            }
        }
        if (activeTrack.state != 0 && activeTrack.state != 8 && activeTrack.state != 7) {
            for (int i = 0; i < buttonList.length; i++) {
                buttonList[i].update();
            }
        }
        if (!isAnimating()) {
            activeTrack.update();
            if (flags[1] == 0) {
                baseStats.update();
            }
            if (flags[1] == 1) {
                aiStats.update();
                bottomPanel.update();
                if (!inMenu) {
                    boss.update();
                }
            }
        }
        updateEntities();
    }

    /** Picks the spawn point for the current progress, skipping back over those marked 3. */
    private static Panel findSpawnPoint() {
        Panel point;
        if (Actor.progress <= 2) {
            point = (Panel) baseSprites.elementAt(0);
        } else {
            int index = Actor.progress - 2;
            // Walks back from progress - 2 past points whose params[6] is 3, but never below index
            // 0. Example: progress 5 starts at 3; if 3 and 2 are marked it returns 1.
            while (((Panel) baseSprites.elementAt(index)).config[6] == 3 && --index != 0) {}
            point = (Panel) baseSprites.elementAt(index);
        }
        return point;
    }

    private static void updatePlacement() {
        // counter counts the flags[0] pieces of the queue that are used (drawScoreStrip shows the
        // rest); the boss form, which is not won by using them up, stops when none is left
        if (activeActors.isEmpty() && outcome == 0 && spawnReady && counter < flags[0]) {
            Panel point;
            // This takes two calls: the first puts the point in state 5, and the next call while
            // it is still in state 5 spawns the player.
            if ((point = findSpawnPoint()).state != 5) {
                baseAlert = true;
                point.setState(5, 0);
                introDone = true;
                placementHint = false;
            } else {
                point.setState(0, 16);
                Actor template = (Actor) actorList.elementAt(counter++);
                player = new Actor();
                player.copyFrom(template);
                player.refresh();
                player.spawnPoint = point;
                player.pos[0] = player.spawnPoint.posX;
                // The player starts 100 units above the spawn point with a y velocity of 38.
                player.pos[1] = player.spawnPoint.posY - MathUtil.toFixed(100);
                MathUtil.set(player.velocity, 0, MathUtil.toFixed(38));
                player.state = 1;
                player.targetIndex = -1;
                // One visited slot per spawn point.
                player.visited = new int[baseSprites.size()];
                activeActors.addElement(player);
                autoAdvance = true;
                Panel.spawnStarted = true;
                introDone = true;
                placementHint = false;
                refreshHud();
            }
        }
        // a unit that came to rest or fell off leaves activeActors, as in updateDefense
        if (animating) {
            Actor.updateAnimation();
        }
        if (!isAnimating()) {
            for (int i = 0; i < baseSprites.size(); i++) {
                ((Panel) baseSprites.elementAt(i)).update();
            }
            if (outcome == 0 || outcome == 2) {
                for (int i = 0; i < activeActors.size(); i++) {
                    ((Actor) activeActors.elementAt(i)).processed = false;
                }
                for (int i = 0; i < activeActors.size(); i++) {
                    ((Actor) activeActors.elementAt(i)).updateIdle();
                }
            }
        }
        for (int i = 0; i < buttonList.length; i++) {
            buttonList[i].update();
        }
        if (!isAnimating() && flags[3] == 1) {
            aiStats.update();
            boss.update();
        }
        updateEntities();
    }

    /** Updates live entities other than type 6 and returns finished ones to the pool. */
    private static void updateEntities() {
        // Walks backwards because releaseEntity removes the current element from entities.
        for (int i = entities.size() - 1; i >= 0; i--) {
            Panel entity;
            if ((entity = (Panel) entities.elementAt(i)).layer != 6) {
                entity.update();
                if (entity.state == 0) {
                    // A released entity goes back to the pool and is reused, so selectedEffect
                    // must not keep pointing at it.
                    if (entity.equals(Actor.focusedPanel)) {
                        Actor.focusedPanel = null;
                    }
                    releaseEntity(entity);
                }
            }
        }
    }

    /**
     * The entity moves from the used list back to the free list, where takeEntity can hand it out
     * again.
     */
    private static void releaseEntity(Panel entity) {
        entities.removeElement(entity);
        usedSprites.removeElement(entity);
        freeSprites.addElement(entity);
    }

    public static Panel spawnEntity(int animation, int x, int y, int type, int variant) {
        Panel entity;
        (entity = takeEntity()).layer = type;
        entity.frame = 0;
        entity.frameTick = 0;
        // Only types 5 and 2 get an animation and position. Type 5 keeps the coordinates as given,
        // while type 2 converts them to the screen. Any other type keeps whatever the pooled panel
        // last held.
        if (entity.layer == 5) {
            entity.variant = variant;
            entity.setAnimation(20, variant);
            entity.target = player;
            entity.posX = x;
            entity.posY = y;
            if (player != null) {
                player.attachment = entity;
            }
        } else if (entity.layer == 2) {
            entity.setAnimation(16, animation);
            entity.posX = toScreenX(x);
            entity.posY = toScreenY(y);
        }
        entity.state = 1;
        entities.addElement(entity);
        return entity;
    }

    private static void initEntityPool() {
        freeSprites = new Vector(128);
        usedSprites = new Vector(128);
        entities = new Vector(64);
        for (int i = 0; i < 128; i++) {
            Panel entity;
            (entity = new Panel(0, 0)).poolId = i;
            freeSprites.addElement(entity);
        }
    }

    private static void freeEntityPool() {
        freeSprites = null;
        usedSprites = null;
    }

    /** Moves the free entity with the given pool id to the used list, or returns null. */
    private static Panel takeEntity(int id) {
        // Linear search; returns null when that id is already in use.
        for (int i = 0; i < freeSprites.size(); i++) {
            if (((Panel) freeSprites.elementAt(i)).poolId == id) {
                Panel entity = (Panel) freeSprites.elementAt(i);
                freeSprites.removeElementAt(i);
                usedSprites.addElement(entity);
                return entity;
            }
        }
        return null;
    }

    private static Panel takeEntity() {
        Panel entity = (Panel) freeSprites.elementAt(0);
        freeSprites.removeElementAt(0);
        usedSprites.addElement(entity);
        return entity;
    }

    private static void initSprites() {
        if (sprites == null) {
            // Each array is created only on the first call, so calling again keeps what was
            // already loaded.
            sprites = new Sprite[36];
        }
        if (images == null) {
            images = new Image[0];
        }
    }

    private static void initResources() {
        if (condFlags == null) {
            condFlags = new int[3];
        }
        if (condState == null) {
            condState = new boolean[5];
        }
        // Only data not yet loaded is read. If opening a resource fails, the array stays null, the
        // error is printed and swallowed, and the next call tries again.
        try {
            if (infoData == null) {
                loadInfoData();
            }
            if (condData == null) {
                loadCondData();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            e.toString();
            return;
        }
    }

    private static void loadInfoData() throws Exception {
        // The literal's getClass() is String.class, and the leading slash makes the resource path
        // absolute.
        InputStream is = getResource("/ResInfo.bin".getClass(), "/ResInfo.bin");
        infoData = new byte[1431];
        is.read(infoData);
        is.close();
    }

    private static void loadCondData() throws Exception {
        InputStream is = getResource("/ConditionExpr.bin".getClass(), "/ConditionExpr.bin");
        condData = new byte[30];
        is.read(condData);
        is.close();
    }

    private static void setCondFlag(int index, int value) {
        condFlags[index] = value;
    }

    /**
     * Each expression is a run of terms (flag index, 4-byte mask). A 254 after all terms
     * matched marks the expression true and skips to its 255; a 255 reached otherwise marks it false.
     */
    private static void evalConditions() {
        // Results are written to condState, which has five entries, so condData may hold at most
        // five expressions.
        condResult = new boolean[159];
        int offset = 0;
        int index = 0;
        int matched = 1;
        do {
            int code;
            if ((code = condData[offset] & 0xff) == 254) {
                if (matched != 0) {
                    condState[index] = true;
                    index++;
                    // Skips to this expression's own 255, so a matching expression is counted once
                    // and not again as false.
                    for (; (condData[offset] & 0xff) != 255; offset++) {}
                }
                // Steps past the 255 when matched, or past the 254 when not, which leaves the 255
                // to record the false result.
                offset++;
                matched = 1;
            } else if (code == 255) {
                condState[index] = false;
                index++;
                offset++;
                matched = 1;
            } else {
                offset++;
                // The mask is the four bytes after the flag index, highest byte first; offset then
                // moves past them to the next code.
                int mask = condData[offset + 3] + (condData[offset + 2] << 8) + (condData[offset + 1] << 16) + (condData[offset] << 24);
                offset += 4;
                // A term matches only if the flag shares a set bit with the mask. After the first
                // miss, matched stays 0 and the scan jumps to the next 254 or 255, so the
                // remaining terms are never read.
                if ((matched = matched != 0 && (condFlags[code] & mask) != 0 ? 1 : 0) == 0) {
                    for (; (condData[offset] & 0xff) != 254 && (condData[offset] & 0xff) != 255; offset++) {}
                }
            }
        } while (offset < condData.length);
    }

    /** Reads a count followed by that many signed 2-byte values from the current offset. */
    private static int[] readIntList(byte[] data) {
        // The count is kept in lastValue, and dataOffset advances 2 + 2 × count bytes. Example: a
        // count of 3 consumes 8 bytes.
        lastValue = readShort(data, dataOffset);
        dataOffset += 2;
        int[] values = new int[lastValue];
        for (int i = 0; i < lastValue; i++) {
            values[i] = readSignedShort(data, dataOffset);
            dataOffset += 2;
        }
        return values;
    }

    /**
     * Parses level data: a sequence of commands, each starting with its id and one more word.
     * Unknown commands are skipped by the length word that follows.
     */
    private static void loadLevel(byte[] data) {

        dataOffset = 0;

        // parameters:
        int[] cmdParams;
        // parsed command id
        int cmdId;
        // counter for the cell arrays filled by command 7
        int intArrayCount;

        // Command 7 writes at intArrayCount into arrays that command 8 sizes to cellCount, so a
        // command 8 must come first and at most cellCount command 7 records may follow it.
        intArrayCount = 0;

        lastValue = 0;

        // accumulated y offset of command 11
        int startDelayHs;

        Actor.boundCount = 0;

        startDelayHs = 0;

        // loop through whole data length
        //
        while (dataOffset < data.length) {


            // fill in command id
            cmdId = readSignedShort(data, dataOffset);

            dataOffset += 2;

            // skip the next word
            //
            dataOffset += 2;

            switch (cmdId) {

                case 0:
                    int startDX;
                    int endDX;

                    gameMode = 0;

                    // get params
                    //
                    flags = readIntList(data);
                    timeLimit = flags[9] * 1000;

                    startDX = 1;
                    endDX = 8;
                    // leave out coordinate groups that are all zero
                    if (flags[1] == 0 && flags[2] == 0 && flags[3] == 0 && flags[4] == 0) {
                        startDX = 5;
                        endDX = 8;
                    }
                    // If both groups are all zero, startDX is 5 and endDX is 4, and the loop
                    // converts nothing.
                    if (flags[5] == 0 && flags[6] == 0 && flags[7] == 0 && flags[8] == 0) {
                        endDX = 4;
                    }
                    // move the odd entries by 120 keeping their sign, then convert to fixed point
                    for (int i = startDX; i <= endDX; i++) {
                        if (i == 1 || i == 3) {
                            // Entries 1 and 3 move toward 120 and entries 5 and 7 move away from
                            // it: 30 gives 90 and 150, -30 gives -90 and -150. A zero entry is not
                            // positive, so it becomes -120 or -120.
                            int x = 120 - Math.abs(flags[i]);
                            flags[i] = flags[i] > 0 ? x : -x;
                        }
                        if (i == 5 || i == 7) {
                            int x = 120 + Math.abs(flags[i]);
                            flags[i] = flags[i] > 0 ? x : -x;
                        }
                        flags[i] = MathUtil.toFixed(flags[i]);
                    }
                    // Music is on only when the value is exactly 1.
                    musicOn = flags[11] == 1;
                    Actor.crashed = flags[13];
                    randomChance = flags[14];
                    Actor.borderWidth = flags[12];

                    break;

                case 1:

                    gameMode = 2;
                    // Commands 12 and 18 add to these new vectors, so only entries that follow
                    // this command are collected.
                    pending = new Vector();

                    cards = new Vector();

                    flags = readIntList(data);
                    timeLimit = flags[0] * 1000;

                    segmentCount = 0;
                    break;

                case 2:

                    gameMode = 3;
                    // Command 11 adds its panels here, so it needs a command 2 earlier in the same
                    // data.
                    baseSprites = new Vector();
                    counter = 0;
                    flags = readIntList(data);
                    timeLimit = flags[1] * 1000;

                    break;

                case 3:
                    // set game mode to 1
                    gameMode = 1;
                    // get params
                    //
                    flags = readIntList(data);
                    timeLimit = flags[0] * 1000;

                    Actor.bannerPhase = flags[1];

                    Actor.initCards();
                    break;

                case 4:
                    shapeWeights = readIntList(data);
                    break;
                case 5:
                    colorWeights = readIntList(data);
                    break;
                case 6:
                    spawnWeights = readIntList(data);
                    // readIntList leaves the list length in lastValue, so this takes the last
                    // entry.
                    randomChance = spawnWeights[lastValue-1];
                    break;

                // 7
                case 7:
                    // offset +2
                    dataOffset += 2;

                    animOrder[intArrayCount] = (byte) readSignedShort(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    // Each record keeps two timing values, at 2 * intArrayCount and the entry
                    // after it.
                    animTimings[intArrayCount * 2] = readSignedShort(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    animTimings[(intArrayCount * 2) + 1] = readSignedShort(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    for (int i = 0; i < 4; i++) {
                        // parse 4 next params
                        cellLinks[intArrayCount][i] = readSignedShort(data, dataOffset);
                        // offset +2
                        dataOffset += 2;
                    }

                    animFramesAlt[intArrayCount] = (byte) readSignedShort(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    frameYs[intArrayCount] = (byte) readSignedShort(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    // increase array counter
                    intArrayCount++;

                    break;

                // 8
                case 8:

                    // offset +2
                    dataOffset += 2;

                    animStep = readSignedShort(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    animFrames = new byte[animStep];

                    // always nine entries, only the first animStep are kept
                    for (int i = 0; i < 9; i++) {

                        if (i < animStep) {
                            animFrames[i] = (byte) readSignedShort(data, dataOffset);
                        }

                        // offset +2
                        dataOffset += 2;
                    }

                    cellCount = 0;

                    // Frame counts 2, 3 and 1 give cellCount 6, six entries in each array below
                    // and 12 in animTimings.
                    for (int i = 0; i < animStep; i++) {
                        // add all counts together
                        cellCount += animFrames[i];
                    }

                    // recreate following arrays
                    //
                    animFramesAlt = new byte[cellCount];
                    frameYs = new byte[cellCount];
                    animOrder = new byte[cellCount];
                    animTimings = new int[cellCount * 2];
                    cellLinks = new int[cellCount][4];

                    // reset count for *next* use
                    intArrayCount = 0;

                    break;

                // 11
                case 11:

                    cmdParams = readIntList(data);

                    // y values are relative to the previous command 11
                    cmdParams[0] += 0;
                    // y values 10 and 5 in two command 11 records give absolute y values 10 and
                    // 15.
                    startDelayHs += cmdParams[1];
                    cmdParams[1] = startDelayHs;

                    // create actor
                    Actor actor = new Actor(new int[]{
                                MathUtil.toFixed(cmdParams[0]),
                                MathUtil.toFixed(cmdParams[1])},
                            35,
                            2);

                    actor.refresh();

                    actor.active = false;

                    // add actor to storing vector
                    activeEntities.addElement(actor);

                    // create/allocate new panel
                    Panel panel = takeEntity();

                    // set panel size
                    //
                    if (cmdParams[6] == 3) {
                        panel.setAnimation(6, 6);
                    } else {
                        panel.setAnimation(28, 3);
                    }

                    // set panel state
                    panel.state = 0;

                    // set kind
                    panel.layer = 7;

                    // set x,y
                    panel.posX = MathUtil.toFixed(cmdParams[0]);
                    panel.posY = MathUtil.toFixed(cmdParams[1]);

                    // panel.config and cmdParams are the same array, so the writes below change
                    // both.
                    panel.config = cmdParams;

                    // make the end point absolute
                    panel.config[3] = panel.config[0] + panel.config[3];
                    // The end point stays in plain units, while x and y above are fixed point: a
                    // start x of 40 and data[3] of 20 give x2 = 60.
                    panel.config[4] = panel.config[1] + panel.config[4];

                    panel.targetX = panel.config[3];
                    panel.targetY = panel.config[4];

                    // set speed
                    panel.speed = MathUtil.toFixed(2);

                    panel.phase = 0x180000;

                    // set height
                    panel.sign = panel.config[4] - panel.config[1];

                    //set panel actor
                    panel.target = actor;

                    baseSprites.addElement(panel);

                    break;

                // 12
                case 12:

                    // store param array
                    cmdParams = readIntList(data);

                    // create/allocate new panel
                    panel = takeEntity();

                    // set panel size
                    panel.setAnimation(29, 15);

                    panel.state = 0;

                    // set panel kind
                    panel.layer = 9;

                    // add x,y
                    panel.posX = 0;
                    panel.posY = 264;

                    // set param
                    panel.config = cmdParams;

                    // fixed point, divided by four
                    panel.config[7] = MathUtil.toFixed(panel.config[7]) / 4;

                    if (panel.config[6] == -1) {
                        panel.oneShot = 1;
                    }

                    pending.addElement(panel);

                    break;

                // 13
                case 13:
                    gameMode = 4;

                    flags = readIntList(data);

                    timeLimit = flags[0] * 1000;

                    Actor.pendingItem = flags[2];

                    bossMode = flags[3] == 1;
                    break;

                case 14:

                    lastValue = readSignedShort(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    // set fade start values
                    fadeStart = readSignedShort(data, dataOffset);

                    // offset inc
                    dataOffset += 2;

                    break;

                // 15
                case 15:

                    if (Actor.hudLabels == null) {
                        Actor.initCards();
                    }

                    if (gameMode == 0) {
                        // Nothing in this method clears blocked, so once a command 15 appears in
                        // mode 0, every later command 21 in the same data creates no actor.
                        blocked = true;
                    }

                    int y1 = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int cardIndex = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int rowIndex = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int cellIndex = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    // unused parameter
                    dataOffset += 2;

                    int hudIndex = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    // write the data-arrays
                    Actor.hudLabels[rowIndex][0]++;
                    Actor.hudLabels[rowIndex][cellIndex * 2 + 1] = y1;
                    Actor.hudLabels[rowIndex][cellIndex * 2 + 2] = cardIndex;
                    Actor.activeSlots[(hudIndex * 2)] = y1;
                    Actor.activeSlots[(hudIndex * 2) + 1] = cardIndex;

                    // bannerRows only grows: it ends at the highest row seen plus one.
                    if (Actor.bannerRows <= rowIndex) {
                        Actor.bannerRows = rowIndex + 1;
                    }

                    break;

                // 16
                case 16:
                    // the first entry of linkIds counts the stored links, linkData holds three values per link
                    int linkBase = Actor.linkIds[0] * 3;
                    // linkBase is taken before the increment: the first link has base 0 and index
                    // 1, the second base 3 and index 2.
                    int linkIndex = ++Actor.linkIds[0];

                    Actor.linkIds[linkIndex] = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    Actor.linkData[linkBase] = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    Actor.linkData[linkBase + 1] = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    Actor.linkData[linkBase + 2] = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    break;

                // 18
                case 18:
                    // store all param datas into intArray
                    cmdParams = readIntList(data);

                    if(cmdParams[0] == 10) {
                        cmdParams[0] = 9;
                        cmdParams[2] -= 90;
                    }

                    // create actor
                    actor = new Actor(new int[]{0, 0}, cmdParams[0], cmdParams[1]);

                    // set actor angle
                    actor.angle = MathUtil.toFixed(cmdParams[2] * 512 / 360);
                    // set currentId and increment it
                    actor.id = idCounter++;

                    cards.addElement(actor);

                    break;

                // 19
                case 19:

                    int posX = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int posY = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    posY += 0;

                    lastValue = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int kind = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    // three unused parameters
                    dataOffset += 2;
                    dataOffset += 2;
                    dataOffset += 2;

                    int screenX = posX;
                    screenX -= 120;

                    // Data y grows upward and screen y downward: posY 0 gives 195, and posX 120
                    // gives x offset 0; spawnActor adds the 120 back.
                    spawnActor(kind, screenX, 195 - posY);

                    break;

                // 20
                case 20:
                    // store param datas
                    cmdParams = readIntList(data);

                    Actor.activeTrack = cmdParams[0];
                    if (Actor.activeTrack != 0) {
                        // A track of 25 gives -4096 and 10 gives -1638. With track 0 the previous
                        // offset stays.
                        Actor.scrollSpeed =  -(Actor.activeTrack * 4096 / 25);
                    }

                    Actor.stageIndex = cmdParams[1];

                    Actor.cardCount = cmdParams[2];

                    Actor.elapsedMs = cmdParams[3];

                    Actor.gameOverFlag = cmdParams[4];

                    Actor.deadlineMs = cmdParams[5];

                    Actor.scoreValue = cmdParams[7];

                    Actor.scoreTimeout = cmdParams[8] * 1000;

                    Actor.autoAdvance = cmdParams[9];

                    Actor.advanceCopy = Actor.autoAdvance;

                    Actor.lastLevel = cmdParams[10];

                    // convert into fixed point
                    Actor.speedA = MathUtil.toFixed(cmdParams[11]);
                    Actor.speedB = MathUtil.toFixed(cmdParams[12]);

                    Actor.coinTotal = MathUtil.toFixed(cmdParams[13]);

                    // Integer division: 10 gives 2.
                    Actor.widthScale = cmdParams[14] / 4;
                    Actor.heightScale = cmdParams[15] / 4;

                    coinCount = cmdParams[16];

                    break;


                // 21
                case 21:
                    viewTop = attackRange;

                    int spawnX = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int spawnY = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    lastValue = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    // type
                    int actorType = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    // unused parameter
                    dataOffset += 2;

                    // angle in degrees, turned into fixed point
                    int angle = MathUtil.scale(MathUtil.wrap(-readSignedShort(data, dataOffset), 360), 2097152);
                    dataOffset += 2;

                    // 1 = locked, 2 = hostile
                    int mode = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int level = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    // id
                    int actorId = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int group = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    if (actorType == 4) {
                        actorType = 3;
                        // 524288 is one quarter of the 2097152 passed to MathUtil.scale above.
                        angle = MathUtil.wrap(angle - 524288, 2097152);
                        spawnX -= 18;
                    }

                    if (actorType == 10) {
                        actorType = 9;
                        angle = MathUtil.wrap(angle - 524288, 2097152);
                    }

                    if (actorType == 6) {
                        actorType = 5;
                    }

                    // All parameters are read before this check, so the read position stays
                    // aligned even when no actor is created.
                    if (!blocked) {

                        // create tmpActor
                        Actor tmpActor = new Actor(new int[]{0, 0}, actorType, actorId);

                        tmpActor.pinned = mode == 1;

                        tmpActor.hostile = mode == 2;

                        // Each actor overwrites bossSeen, so after loading it reflects only the
                        // last command 21 that created an actor.
                        bossSeen = tmpActor.pinned || tmpActor.hostile;
                        if (tmpActor.pinned || tmpActor.hostile) {
                            tmpActor.targetX = -1;
                            tmpActor.targetY = -1;
                        }

                        tmpActor.dirty = true;

                        tmpActor.level = level;

                        tmpActor.pos[0] = MathUtil.toFixed(spawnX);
                        // y is flipped against 195, the same as in commands 19 and 22.
                        tmpActor.pos[1] = MathUtil.toFixed(195 - spawnY);
                        // set id and increment it
                        tmpActor.id = idCounter++;
                        // orientation
                        tmpActor.angle = angle;

                        tmpActor.refresh();

                        tmpActor.cells = tmpActor.bounds();

                        tmpActor.active = false;

                        // push tmp actor to all entities
                        activeEntities.addElement(tmpActor);

                        // set actor group
                        tmpActor.group = group;

                        if (tmpActor.group >= 0) {

                            // create group vector or add to the existing one
                            if (actorGroups.size() < tmpActor.group + 1) {
                                Vector vCopy = new Vector();
                                vCopy.addElement(tmpActor);
                                actorGroups.addElement(vCopy);

                            } else {
                                Vector vCopy = (Vector) actorGroups.elementAt(tmpActor.group);
                                vCopy.addElement(tmpActor);
                            }

                        }

                        // Locked and hostile actors start active with no scroll offset. All others
                        // stay inactive.
                        if (bossSeen) {
                            tmpActor.offset = 0;
                            tmpActor.active = true;
                        }
                    }

                    break;

                // 22
                case 22:
                    int xS = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int yS = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    lastValue = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    int itemC = readSignedShort(data, dataOffset);
                    dataOffset += 2;

                    panel = spawnEntity(0, toWorldX(xS), MathUtil.toFixed(195 - yS), 5, itemC);
                    panel.state = 2;
                    panel.target = new Actor(new int[]{panel.posX, panel.posY}, 34, 2);
                    panel.target.dirty = true;
                    panel.target.refresh();

                    break;

                // 23
                case 23:
                    dataOffset += 2;
                    // read
                    int st0 = readSignedShort(data, dataOffset);
                    // offset inc
                    dataOffset += 2;

                    // six values per bound
                    Actor.bounds[Actor.boundCount * 6] = st0;
                    for (int k = 0; k < 5; k++) {
                        Actor.bounds[(Actor.boundCount * 6) + k + 1] = readSignedShort(data, dataOffset);
                        // offset inc
                        dataOffset += 2;
                    }

                    // add count
                    Actor.boundCount++;

                    break;

                default:
                    // read the parameter count
                    lastValue = readSignedShort(data, dataOffset);

                    // skip the count and its parameters
                    dataOffset += (lastValue + 1) * 2;
                    break;
            }
        }
    }

    private static void runCommand(int id) throws Exception {
        byte[] bs;
        int k;
        // infoData holds 9-byte records: byte 0 is the command, byte 1 the unsigned target slot,
        // bytes 3 to 6 an int with byte 3 highest, byte 7 the unsigned pack number and byte 8 the
        // entry in it. Byte 2 is not read.
        int rec = id * 9;
        int command = infoData[rec];
        int slot = infoData[rec + 1] & 0xff;
        int mask = readIntBE(infoData, rec + 3);
        int pack = infoData[rec + 7] & 0xff;
        int entry = infoData[rec + 8] & 0xff;
        switch (command) {

            case 1: {
                // Slots load only once. This early return also skips collectGarbage.
                if (sprites[slot] != null) {
                    return;
                }
                MathUtil.openPack("/" + pack);
                sprites[slot] = new Sprite();
                sprites[slot].load(MathUtil.readResource(entry), 0, 0, -1);
                // Bits 0 to 7 pick frames, limited to the frame count, and bits 8 to 15 other than
                // exactly 1 call reset. Slot 0 never gets either.
                if (mask != 0 && slot != 0) {
                    for (int i = 0; i < 8 && i < sprites[slot].frameCount; ++i) {
                        if ((mask >> i & 1) != 1) continue;
                        sprites[slot].setFrame(i, 0, -1, -1);
                    }
                    if ((mask >> 8 & 0xFF) != 1) {
                        sprites[slot].load();
                    }
                }
                if (slot == 4) {
                    sprites[4].setSequence(157, 2);
                }
                break;
            }
            case 3: {
                if (MathUtil.tableData != null) {
                    return;
                }
                MathUtil.openPack("/0");
                MathUtil.loadPackEntries(0, 1, 2);
                break;
            }
            case 7: {
                initLevel(true);
                break;
            }
            case 8:
            case 9: {
                MathUtil.openPack("/" + pack);
                bs = MathUtil.readResource(entry);
                loadLevel(bs);
                MathUtil.closePack();
                break;
            }
            case 10: {
                MathUtil.openPack("/" + pack);
                bs = MathUtil.readResource(entry);
                break;
            }
            case 11: {
                MathUtil.openPack("/" + pack);
                bs = MathUtil.readResource(entry);
                setTableData(slot, bs);
                break;
            }
            case 12: {
                MathUtil.openPack("/" + pack);
                bs = MathUtil.readResource(entry);
                MathUtil.closePack();
                MathUtil.openPack("/" + (pack + 1));
                byte[] txtLUT = MathUtil.readResource(entry);
                int pos = 0;
                // The first two bytes are the string count, low byte first. Offsets of strings 1
                // to count-1 follow, each in two bytes, low byte first. lut[0] stays 0 for the
                // first string.
                int count = 0x00 + (txtLUT[pos++] & 0xFF) + ((txtLUT[pos++] & 0xFF) << 8);
                short[] lut = new short[count + 1];
                for (k = 0; k < count - 1; ++k) {
                    lut[k + 1] = (short) (0x00 + (txtLUT[pos++] & 0xFF) + ((txtLUT[pos++] & 0xFF) << 8));
                }
                // The end of the text closes the last string; (short) and the 0xFFFF masks keep
                // offsets up to 65535, so the text has to stay below 64 KiB.
                lut[count] = (short) bs.length;
                labels = new String[count];
                for (k = 0; k < count; ++k) {
                    // Each string ends one byte before the next offset, so one separator byte is
                    // dropped: offsets 0 and 6 give a first string of bytes 0 to 4.
                    byte[] line = new byte[(lut[k + 1] & 0xFFFF) - (lut[k] & 0xFFFF) - 1];
                    System.arraycopy(bs, lut[k] & 0xFFFF, line, 0, (lut[k + 1] & 0xFFFF) - (lut[k] & 0xFFFF) - 1);
                    labels[k] = new String(line, "UTF-8");
                }
                // labels[256] must contain "X.X.X"; it is replaced by the MIDlet-Version
                // application property, and idx of -1 would make substring throw.
                int idx = labels[256].indexOf("X.X.X");
                String version = midlet2.getAppProperty("MIDlet-Version");
                labels[256] = labels[256].substring(0, idx) + version + labels[256].substring(idx + 5, labels[256].length());
                introText = labels[256];
                // The intro text is label 256 followed by labels 257 to 264.
                for (k = 0; k < 8; ++k) {
                    introText = introText + labels[257 + k];
                }
                // With centerText false the call only measures, so barOffset gets the intro text
                // height without anything being drawn.
                centerText = false;
                drawWrappedText(introText, 0x78, 0x00, 16, 220, 0);
                centerText = true;
                barOffset = textHeight;
                break;
            }
            case 14: {
                if (id == 134) {
                    // An index past stageMusic is caught and leaves levelMusic unchanged.
                    try {
                        levelMusic = stageMusic[4 + slotIndex];
                    }
                    catch (Exception e) {
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Runs after every command except the early returns above.
        collectGarbage();
    }

    private static void fillGradient(Graphics g, int x, int y, int width, int height, int clrA, int clrB) {
        int dR1;
        int dG1;
        int dB1;
        int dA1;
        int A1 = (clrA & 0xFF000000) >>> 16;
        int R1 = (clrA & 0xFF0000) >> 8;
        int G1 = clrA & 0xFF00;
        int B1 = (clrA & 0xFF) << 8;
        int A2 = (clrB & 0xFF000000) >>> 16;
        int R2 = (clrB & 0xFF0000) >> 8;
        int G2 = clrB & 0xFF00;
        int B2 = (clrB & 0xFF) << 8;
        // Channels are held with 8 fraction bits. Integer division truncates the step, so the last
        // row can fall short of clrB: blue 0x99 to 0xFE over 320 rows steps 80/256 per row. A
        // height of 0 throws.
        int dA = (A2 - A1) / height;
        int dR = (R2 - R1) / height;
        int dG = (G2 - G1) / height;
        int dB = (B2 - B1) / height;
        int y2 = y;
        for (int i = 0; i < height; A1 += dA, R1 += dR, G1 += dG, B1 += dB, ++i, ++y2) {
            // Only rows whose alpha value is 0 are drawn, so colours with a zero top byte, as
            // passed by drawProgress, fill every row.
            if (A1 != 0) continue;
            // The integer part of each channel goes back to its byte: red to bits 16 to 23, green
            // to 8 to 15, blue to 0 to 7.
            dA1 = (R1 & 0xFF00) << 8;
            dR1 = G1 & 0xFF00;
            dG1 = B1 >> 8;
            dB1 = dA1 | dR1 | dG1;
            g.setColor(dB1);
            // drawLine covers both end points, so each row spans width + 1 pixels.
            g.drawLine(x, y2, x + width, y2);
        }
    }

    private static void drawFrame(int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xFFFFFF);
        // drawRect covers width + 1 pixels, hence the -1: the two outlines sit one and two pixels
        // outside the filled box.
        graphics.drawRect(x - 1, y - 1, width + 2 - 1, height + 2 - 1);
        graphics.drawRect(x - 2, y - 2, width + 4 - 1, height + 4 - 1);
    }

    private static boolean drawLoadingScreen() {
        if (currentLevel >= 54 && currentLevel <= 56) {
            // Level 54 shows 1, while levels 55 and 56 both show 2.
            hudText = labels[4] + " |1" + (currentLevel - 54 + (currentLevel == 56 ? 0 : 1));
        }
        // measure the hint text without drawing it
        centerText = false;
        drawWrappedText(hintText, 0, 0, 16, 220, 0);
        centerText = true;
        int textH = textHeight;
        int sh = textH + 20;
        // The box is the text height plus 20 and is centred on y 139: a text height of 40 gives a
        // box from 109 to 169.
        int boxY = 139 - (sh * 4 / 4 >> 1);
        drawFrame(0, boxY, 240, sh * 4 / 4);
        drawWrappedText(hintText, 120, 139 - (textH >> 1), 16, 220, 0);
        centerText = false;
        drawText(hudText, 230, 139 - (textH >> 1) - 15, 32, 0);
        centerText = true;
        sprites[19].paint(graphics, 84, 240, boxY - 17, Sprite.ANIM_FRAMES[0]);
        drawText(hudText, 234, boxY - 17, 32, 0);

        return true;
    }

    private static void drawProgress(boolean hideInfo) {
        // Nothing is drawn until loadStep has run once.
        if (!frameReady) return;

        fillGradient(graphics, 0, 0, 240, 320, 0x021D99, 0x0FB2FE);

        // draw loading screen
        if(!hideInfo)  drawLoadingScreen();

        // This holds only when the info is shown and loading is done. Then the bar is skipped and
        // the text blinks 10 frames on, 10 off.
        if (!hideInfo && (hideInfo || countA >= introFrames)) {
            // blinking text once loading is done
            if (!hideInfo && countA >= introFrames && (countA - introFrames) % 20 < 10) {
                drawText(labels[284], 0x78, 0x12C, 16, 0);
            }
            return;
        }

        drawText(labels[132], 0x78, 0x109, 16, 0);

        // introFrames must not be 0. Step 5 of 20 gives 55, and the clip then leaves only the bar
        // right of x 65 to be painted.
        int offset = countA * 220 / introFrames;

        // progress bar
        graphics.setClip(10 + offset, 0, 240, 320);

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(8, 298, 224, 7);

        graphics.setColor(0x64E5);
        graphics.fillRect(9, 299, 222, 5);

        graphics.setClip(0, 0, 240, 320);

        drawSpriteAnim(27, 0, lastTime, 10 + offset, 303);
    }

    private static void loadStep() throws Exception {
        // On the second step the back buffer is released before more data is loaded.
        if (countA == 1) {
            backBuffer = null;
            collectGarbage();
        }
        frameReady = true;
        // Entries whose condition is false are skipped; a true entry must exist at or after
        // loadRecord.
        while (!condResult[loadRecord]) {
            ++loadRecord;
        }
        runCommand(loadRecord);
        ++countA;
        ++loadRecord;
        // Once countA reaches introFrames, finish runs on this step and on every later one.
        if (countA >= introFrames) {
            MathUtil.closePack();
        }
    }

   private static void buildHint() throws Exception {
      introFrames = 0;
      countA = 0;
      loadRecord = 0;
      sprites[8] = null;
      evalConditions();

      // Each of the 159 slots is a 9-byte record in infoData: byte 0 is the resource type, byte 1
      // its index, byte 2 the condition that decides whether it stays loaded. A slot that ends up
      // false is released by clearSlot, except slot 21, which is never released here.
      for(int idx = 0; idx < 159; ++idx) {
         condResult[idx] = condState[infoData[idx * 9 + 2]];
         // The one-shot flags dirty2, hasBonus, pendingLoad, hasHint and fastMode each force one
         // fixed slot to stay loaded for this pass and are then reset, so they have to be set
         // again before the next call.
         if (dirty2 && idx == 31) {
            condResult[idx] = true;
            dirty2 = false;
         }

         if (hasBonus && idx == 32) {
            condResult[idx] = true;
            hasBonus = false;
         }

         if (pendingLoad && idx == 9) {
            condResult[idx] = true;
            pendingLoad = false;
         }

         if (hasHint && idx == 7) {
            condResult[idx] = true;
            hasHint = false;
         }

         if (fastMode && idx == 10) {
            condResult[idx] = true;
            fastMode = false;
         }

         if (sprites[0] == null && idx == 3) {
            condResult[idx] = true;
         }

         // The slot picked by slotIndex is always kept, whatever its condition says.
         if (idx == 11 + slotIndex) {
            condResult[idx] = true;
         }

         // introFrames ends up as the number of slots kept.
         if (condResult[idx]) {
            ++introFrames;
         } else if (idx != 21) {
            clearSlot(idx);
         }
      }

      sprites[31].frames[1] = null;
      collectGarbage();
      hintText = "";
      // saveData[35] makes the first hint a fixed message that appears only once; the flag is
      // saved right away so a restart doesn't show it again.
      if (saveData[35] == 0) {
         hintText = hintText + labels[72];
         hintText = hintText + "^^";
         hintText = hintText + labels[75];
         saveData[35] = 1;
         saveGame(true);
      } else {
         int roll;
         // At 60 or above a general tip is picked. At 20 or below with animMode 1, a tip for the
         // current slot is picked. Every other roll picks one of the first three level tips.
         if ((roll = MathUtil.randomInt(0, 100)) >= 60) {
            hintText = hintText + labels[72];
            hintText = hintText + "^^";
            hintText = hintText + labels[CodeTable.TIP_PAGES[MathUtil.randomInt(0, CodeTable.TIP_PAGES.length - 1)]];
         } else if (roll <= 20 && animMode == 1) {
            hintText = hintText + labels[74];
            hintText = hintText + "^^";
            hintText = hintText + labels[121 + slotIndex];
         } else {
            hintText = hintText + labels[73];
            hintText = hintText + "^^";
            hintText = hintText + labels[CodeTable.HELP_PAGES[MathUtil.randomInt(0, 2)]];
         }
      }
   }

   private static void clearSlot(int slot) throws Exception {
        int base = slot * 9;
        byte type = infoData[base];
        byte index = infoData[base + 1];
        // Type 0 drops an image, type 1 a sprite, and type 3 the shared MathUtil tables. Type 2
        // and unknown types keep nothing to release.
        switch(type) {
        case 0:
           images[index] = null;
           break;
        case 1:
           sprites[index] = null;
           break;
        case 2:
        default:
           break;
        case 3:
           MathUtil.tableData = null;
           MathUtil.tableIndex = null;
           MathUtil.tableOffsets = null;
        }

   }

   private static void allocateGrid() {
      // The grid is allocated once and reused, so later callers get the previous contents, not
      // zeros.
      if (mapGrid == null) {
         mapGrid = new int[3600];
      }

   }

   private static void checkOutcome() {
        // Outcomes are only evaluated while outcome is 0. Once it is 1 (goal met) or 2
        // (failed), it stays that way in this method.
        if (outcome == 0) {
           if (gameMode == 0) {
              outcome = checkStartCondition();
           } else if (gameMode == 3) {
              outcome = checkSurviveCondition();
           } else if (gameMode == 2) {
              if (flags[1] == 0) {
                 outcome = checkWaveCondition();
              } else {
                 outcome = checkEscortCondition();
              }
           } else if (gameMode == 1) {
              outcome = checkClearCondition();
           } else if (gameMode == 4) {
              outcome = checkDefendCondition();
           }

           if (outcome == 1 || outcome == 2) {
              comboLevel = 0;
              comboShowTime = 0;
              // On levels 54–56 a failure is cancelled and play goes on. Only the matching
              // animation is shown, depending on whether timeLeft ran out or the score went too
              // far ahead.
              if (currentLevel >= 54 && currentLevel <= 56 && outcome == 2) {
                 outcome = 0;
                 if (timeLeft <= 0) {
                    setAnimation(41);
                 }

                 if (displayedScore > Actor.travelled + MODE_PAUSE) {
                    setAnimation(56);
                 }

                 return;
              }

              autoAdvance = false;
              crashed = true;
              // levelScore is kept in the save data as four big-endian bytes
              saveData[144] = (byte)(levelScore >> 24 & 255);
              saveData[145] = (byte)(levelScore >> 16 & 255);
              saveData[146] = (byte)(levelScore >> 8 & 255);
              saveData[147] = (byte)(levelScore & 255);
              saveGame(true);
           }

           if (outcome == 2 && gameMode == 3) {
              MathUtil.set(player.velocity, 0, 0);
              player.state = 1;
           }

           // The block further down repeats this outcome setup guarded by levelAborted, so it runs
           // exactly once even if the outcome was decided on an earlier frame while an animation
           // was still playing.
           if (outcome > 0) {
              if (!isAnimating()) {
                 hintTimer = 100;
                 playSound(outcome == 1 ? 6 : 1, 1);
                 countdownTicks = 50;
                 panStartTop = viewTop;
                 if (outcome == 1) {
                    if (!blocked) {
                       cardsLeft = -1;
                    }
                 } else {
                    cardsLeft = 0;
                 }
              }
           } else {
              // The hurryMusic latch flips each time timeLeft crosses a quarter of timeLimit, so
              // the cue plays once per crossing and not every frame. For example, with
              // timeLimit 400 the threshold is 100.
              if (timeLeft < timeLimit / 4 && !hurryMusic) {
                 stopSound();
                 hurryMusic = true;
                 playSound(levelMusic, 1);
              }

              if (timeLeft >= timeLimit / 4 && hurryMusic) {
                 stopSound();
                 hurryMusic = false;
              }

              if (musicTries < 2) {
                 if (levelMusic != -1 && currentClip != levelMusic) {
                    playSound(levelMusic, 1);
                    if (musicStarted) {
                       ++musicTries;
                    }
                 }

                 if (soundPlayer != null && levelMusic != -1 && soundPlayer.getState() != 400 && currentClip == levelMusic) {
                    stopSound();
                    playSound(levelMusic, 1);
                    if (soundPlayer.getState() == 400) {
                       ++musicTries;
                    }
                 }
              } else if (soundPlayer != null && levelMusic != -1 && soundPlayer.getState() != 400 && currentClip == levelMusic) {
                 musicTries = 3;
              }

              if (timeLeft < timeLimit / 4 && !hasHelp && busy) {
                 setAnimation(55);
                 hasHelp = true;
                 saveData[25] = 1;
                 saveGame(true);
              }
           }

           // Fifteen seconds after elapsedMs, the speed mode goes back to its default.
           if (getNow() - elapsedMs > 15000L) {
              Actor.speedMode = Actor.defaultSpeedMode;
           }
        }

        // The non-short-circuit | evaluates both sides, which is harmless because both are plain
        // comparisons.
        boolean followBase = (gameMode == 0 && flags[10] != 1) | gameMode == 4;
        if (outcome != 0 && followBase) {
           Actor.shaking = false;
           Actor base;
           int offsetX = (base = (Actor)baseObjects.elementAt(0)).pos[0] - Actor.startX;
           int offsetY = base.pos[1] - Actor.startY;
           if (offsetX != 0 || offsetY != 0) {
              for(int i = 0; i < activeEntities.size(); ++i) {
                 Actor entity;
                 (entity = (Actor)activeEntities.elementAt(i)).pos[0] = MathUtil.approach(entity.pos[0], 12288, entity.pos[0] - offsetX);
                 entity.refresh();
                 entity.cells = entity.bounds();
              }
           }
        }

        if (outcome > 0 && !isAnimating() && !levelAborted) {
           hintTimer = 100;
           playSound(outcome == 1 ? 6 : 1, 1);
           countdownTicks = 50;
           panStartTop = viewTop;
           if (outcome == 1) {
              if (!blocked) {
                 cardsLeft = -1;
              }
           } else {
              cardsLeft = 0;
           }

           levelAborted = true;
        }

        // The base speed is converted with 4096/25. For example, a base of 50 gives -8192, and the
        // negative sign scrolls the world backwards.
        Actor.scrollSpeed = -(Actor.activeTrack * 4096 / 25);
        // The bonus term grows as timeLeft drops below timeLimit. A bonusDivisor of 0 turns the
        // bonus off and avoids a division by zero.
        if (Actor.bonusDivisor != 0) {
           int extra = Actor.bonusScrollSpeed * (timeLimit - timeLeft) / (Actor.bonusDivisor * 1000);
           Actor.scrollSpeed -= extra * 4096 / 25;
        }

        // A zero speed is replaced by a fixed non-zero value, so the scene never stops scrolling.
        if (Actor.scrollSpeed == 0) {
           Actor.scrollSpeed = -6553;
        }

        try {
           // With gamePaused set, outcomes and scrolling are still computed, but the per-mode
           // update is skipped.
           if (gamePaused) {
              return;
           }

           if (gameMode == 0) {
              updateLevel();
           } else if (gameMode == 3) {
              updatePlacement();
           } else if (gameMode == 2) {
              updateDefense();
           } else if (gameMode == 1) {
              updateFixedStage();
           } else if (gameMode == 4) {
              updateScrollingStage();
           }
        } catch (Exception e) {
           e.printStackTrace();
        }

   }

   private static int checkStartCondition() {
      byte result = 0;
      // No outcome can be decided while an animation is playing.
      if (isAnimating()) {
         return 0;
      } else {
         if (flags[10] != 1 && displayedScore > Actor.travelled + MODE_PAUSE && !bossDefeated) {
            return 2;
         } else {
            // With flags[15] set, the goal is chain length and a count of type randomSeed instead
            // of timeLeft travelled.
            if (flags[15] == 1) {
               if (gameMode == 0 && flags[15] == 1) {
                  maxChain = countUnitsOfType(4);
                  typeCount = countUnitsOfType(randomSeed);
               }

               if (maxChain >= chainGoal && typeCount >= typeGoal) {
                  return 1;
               }

               if (timeLeft <= 0) {
                  return 2;
               }

               return 0;
            } else if (timeLeft > 0) {
               boolean reached = false;
               // With flags[10] set, both the front and back must reach |flags[0]| while grounded
               // and moving. The player is then removed; it leaves effects only if its state is 0.
               if (flags[10] == 1) {
                  if (Actor.frontTravelled >= MathUtil.toFixed(Math.abs(flags[0])) && Actor.backTravelled >= MathUtil.toFixed(Math.abs(flags[0])) && !Actor.airborne && !Actor.collapsing) {
                     reached = true;
                     if (player != null && player.state != 3) {
                        if (player.state == 0) {
                           pauseTracks();
                           spawnEntity(0, player.pos[0], player.pos[1], 2, 0);
                           spawnEntity(MathUtil.randomInt(1, 2), player.pos[0], player.pos[1], 2, 0);
                        }

                        activeActors.removeElement(player);
                        player = null;
                     }
                  }
               } else if (Actor.travelled >= MathUtil.toFixed(Math.abs(flags[0]))) {
                  reached = true;
               }

               if (reached) {
                  result = 1;
               }

               if (actionMode >= 4) {
                  result = 1;
               }
            } else if (!blocked || actionMode >= 4) {
               result = 2;
            } else {
               boss.setState(3, 6);
               boss.targetX = MathUtil.toFixed(120);
               boss.targetY = MathUtil.toFixed(160);
            }

            if (result == 1) {
               // The tutorial for the first cleared level is skipped on levels 54–56 and shown
               // only once, as recorded in saveData[39].
               if ((currentLevel < 54 || currentLevel > 56) && saveData[39] == 0 && !levelAborted) {
                  setAnimation(8);
                  saveData[39] = 1;
                  saveGame(true);
               }

               maxChain = countUnitsOfType(4);
            }

            if (Actor.hintActive && result == 1) {
               Actor.hintVisible = false;
               Actor.hintDone = true;
            }

            return result;
         }
      }
   }

   private static int checkDefendCondition() {
        byte result = 0;
        if(timeLeft > 0) {
           if(!bossMode) {
              if(displayedScore > Actor.travelled + MODE_PAUSE && !bossDefeated) {
                 return 2;
              }

              if(Actor.travelled >= MathUtil.toFixed(Math.abs(flags[1]))) {
                 if(!levelAborted && saveData[21] == 0) {
                    setAnimation(23);
                    saveData[21] = 1;
                    saveGame(true);
                 }

                 result = 1;
              }
           } else {
              if(actionMode >= 3) {
                 result = 1;
              }

              // In boss mode, falling behind means the chaser's anchor dropping below viewTop -
              // attackRange after the countdown has run out.
              if(Actor.chaser != null && countdownTicks <= 0) {
                 if(Actor.chaser.getTop() < viewTop - attackRange) {
                    result = 2;
                 }
              }
           }
        } else {
           result = 2;
        }

        if(result == 1) {
           maxChain = countUnitsOfType(4);
        }

        return result;
   }

   private static int checkClearCondition() {
      byte result = 0;
      if (timeLeft > 0) {
         // The level is cleared only when no queued units and no active actors remain.
         if (actorList.size() <= 0 && activeActors.isEmpty()) {
            if (!levelAborted && saveData[22] == 0) {
               setAnimation(26);
               saveData[22] = 1;
               saveGame(true);
            }

            result = 1;
         }
      } else {
         result = 2;
      }

      return result;
   }

   private static int checkEscortCondition() {
      byte result = 0;
      // When timeLeft runs out, the track is sent away once. The outcome is decided only when it
      // reaches state 9: a win if actionMode is 3, otherwise a failure.
      if (timeLeft <= 0 && activeTrack.state != 2 && activeTrack.state != 9) {
         activeTrack.setState(2, 6);
         activeTrack.targetX = 120;
         activeTrack.targetY = 160;
      }

      if (activeTrack.state == 9) {
         if (actionMode == 3) {
            result = 1;
         } else {
            result = 2;
         }
      }

      return result;
   }

   private static int checkWaveCondition() {
        byte result = 0;
        if(timeLeft > 0) {
           if(allSlotsFilled()) {
              maxChain = Math.max(maxChain, countUnitsOfType(4));
              // When all goals are met, the track starts leaving once. baseStats enters from the
              // side that params[6] selects: from x 290 moving left, or from -48 moving right.
              if(activeTrack.state != 2) {
                 activeTrack.setState(2, 10);
                 buttonList[0].setState(0, 5);
                 buttonList[1].setState(0, 5);
                 baseStats.posY = activeTrack.posY;
                 if(activeTrack.config[6] == 1) {
                    baseStats.target = activeTrack.actors[activeTrack.actors.length - 1];
                 } else {
                    baseStats.target = activeTrack.actors[0];
                 }

                 baseStats.state = 1;
                 if(activeTrack.config[6] == 1) {
                    baseStats.dirX = -1;
                    baseStats.facing = 1;
                    baseStats.posX = 290;
                 } else {
                    baseStats.dirX = 1;
                    baseStats.facing = 0;
                    baseStats.posX = -48;
                 }
              }
           }

           // The wave mode is won once every pending stage has been used.
           if(stageIndex >= pending.size()) {
              result = 1;
           }
        } else {
           result = 2;
           activeTrack.setState(3, 20);
        }

        return result;
   }

   public static boolean attachGoalMet() {
        // The attached count is all entities minus the base and the track's own params[15] actors.
        // It is capped at the goal params[0].
        menuItems[0][0] = activeEntities.size() - 1 - activeTrack.config[15];
        if(menuItems[0][0] >= activeTrack.config[0]) {
           menuItems[0][1] = 1;
           menuItems[0][0] = activeTrack.config[0];
           return true;
        } else {
           return false;
        }
   }

   public static boolean allSlotsFilled() {
        byte filled = 0;

        for(int slot = 0; slot < menuItems.length; ++slot) {
           // Row slot matches track param slot. A goal of 0 counts as met without counting
           // anything.
           if(activeTrack.config[slot] == 0) {
              menuItems[slot][1] = 1;
           } else {
              menuItems[slot][1] = 0;
              if(slot == 0) {
                 // While Actor.collapsing is set, the attached count is frozen at its last value.
                 if(!Actor.collapsing) {
                    menuItems[slot][0] = activeEntities.size() - 1 - activeTrack.config[15];
                 }

                 if(saveData[23] == 0 && activeTrack.state == 1 && flags[1] == 0) {
                    setAnimation(27);
                    saveData[23] = 1;
                    addEffect(0, 19, 22, hitX, hitY, 1);
                 }
              } else {
                 // Rows 1–5 count the largest group of unit type slot-1.
                 menuItems[slot][0] = countUnitsOfType(slot - 1);
                 if(saveData[24] == 0 && activeTrack.state == 1 && flags[1] == 0) {
                    setAnimation(28);
                    saveData[24] = 1;
                    addEffect(0, 19, 22, hitX, hitY, 1);
                 }
              }

              if(menuItems[slot][0] >= activeTrack.config[slot]) {
                 menuItems[slot][1] = 1;
                 menuItems[slot][0] = activeTrack.config[slot];
              }
           }

           if(menuItems[slot][1] == 1) {
              ++filled;
           }
        }

        // True only when all 6 rows are met, which relies on menuItems having exactly 6 rows as
        // built in enterLevel.
        return filled == 6;
   }

   public static void enterLevel(int stage) {
        activeTrack = (Panel)pending.elementAt(stage);
        colorWeights = new int[5];

        for(int i = 0; i < 5; ++i) {
           colorWeights[i] = activeTrack.config[10 + i];
        }

        actorList = new Vector();
        actorList.addElement(createNextUnit());
        actorList.addElement(createNextUnit());
        actorList.addElement(createNextUnit());

        // Everything but element 0, the base, is removed and its cells cleared before the new
        // stage's actors are added.
        while(activeEntities.size() > 1) {
           Actor last;
           clearCells(last = (Actor)activeEntities.elementAt(activeEntities.size() - 1));
           activeEntities.removeElementAt(activeEntities.size() - 1);
        }

        activeTrack.actors = new Actor[activeTrack.config[15]];
        int index = 0;
        // Cards are taken in sequence. segmentCount moves past them, so the next stage continues
        // from where this one stopped.
        int end = segmentCount + activeTrack.config[15];
        int baseY = ((Actor)baseObjects.elementAt(0)).getTop();

        for(int i = segmentCount; i < end; ++i) {
           activeTrack.actors[index] = (Actor)cards.elementAt(i);
           activeTrack.actors[index].refresh();
           int frame = activeTrack.actors[index].currentFrame();
           // Re-bases y on the base's anchor while keeping the card's offset from its frame's own
           // y origin.
           activeTrack.actors[index].pos[1] = baseY + (activeTrack.actors[index].pos[1] - activeTrack.actors[index].frameOffsetsY[frame]);
           activeTrack.actors[index].refresh();
           activeTrack.actors[index].owner = activeTrack;
           activeEntities.addElement(activeTrack.actors[index]);
           ++index;
           ++segmentCount;
        }

        Actor.resetAll();
        menuItems = new int[6][2];
        // params[6] == 1 packs the actors right-to-left, each one's right edge touching the
        // previous one's left edge. The other branch packs left-to-right.
        if(activeTrack.config[6] == 1) {
           viewLeft = 0;
           activeTrack.target = activeTrack.actors[0];
           int edge;
           int start = edge = activeTrack.actors[activeTrack.actors.length - 1].maxX() - activeTrack.actors[activeTrack.actors.length - 1].pos[0];
           int far = 0;

           for(int i = activeTrack.actors.length - 1; i >= 0; --i) {
              int rightExtent = activeTrack.actors[i].maxX() - activeTrack.actors[i].pos[0];
              int leftExtent = activeTrack.actors[i].pos[0] - activeTrack.actors[i].minX();
              activeTrack.actors[i].pos[0] = edge - rightExtent;
              edge = activeTrack.actors[i].pos[0] - leftExtent;
              activeTrack.actors[i].refresh();
              if(i == 0) {
                 far = edge;
              }
           }

           scrollCenter = (start + far) / 2;
        } else {
           viewLeft = -MathUtil.toFixed(240);
           activeTrack.target = activeTrack.actors[activeTrack.actors.length - 1];
           int edge;
           int start = edge = activeTrack.actors[activeTrack.actors.length - 1].minX() - activeTrack.actors[activeTrack.actors.length - 1].pos[0];
           int far = 0;

           // Worked example: two actors with left extent 10 and right extent 20 give start -10,
           // positions 0 and 30, and far 50. scrollCenter is then (50 + -10) / 2 = 20.
           for(int i = 0; i < activeTrack.actors.length; ++i) {
              int rightExtent = activeTrack.actors[i].maxX() - activeTrack.actors[i].pos[0];
              int leftExtent = activeTrack.actors[i].pos[0] - activeTrack.actors[i].minX();
              activeTrack.actors[i].pos[0] = edge + leftExtent;
              edge = activeTrack.actors[i].pos[0] + rightExtent;
              activeTrack.actors[i].refresh();
              if(i == activeTrack.actors.length - 1) {
                 far = edge;
              }
           }

           scrollCenter = (far + start) / 2;
        }

        activeTrack.dirX = 0;
        activeTrack.dirY = 0;
        activeActors.removeAllElements();
        activeTrack.speed = activeTrack.config[7];
   }

   public static int countUnitsOfType(int type) {
        int largest = 0;

        for(int i = 0; i < actorGroups.size(); ++i) {
           Vector group;
           Actor first;
           // The argument is a colour (hudLabels rows 1-4: yellow, blue, green, pink chains); 4
           // matches every group.
           if((group = (Vector)actorGroups.elementAt(i)).size() != 0 && ((first = (Actor)group.elementAt(0)).color == type || type == 4) && largest < group.size()) {
              largest = group.size();
           }
        }

        // A group of one is not a chain, so it counts as 0. For example, sizes {1,3} give 3, and
        // only {1} gives 0.
        if(largest == 1) {
           largest = 0;
        }

        return largest;
   }

   private static int checkSurviveCondition() {
      byte result = 0;
      if (timeLeft > 0) {
         if (flags[3] == 0) {
            // The survive goal needs counter to equal flags[0] exactly.
            if (counter == flags[0] && flags[3] == 0) {
               if (!levelAborted && saveData[20] == 0) {
                  setAnimation(21);
                  saveData[20] = 1;
                  saveGame(true);
               }

               result = 1;
            }
         } else if (actionMode >= 4) {
            result = 1;
         }
      } else if (flags[3] == 0 || actionMode >= 4) {
         result = 2;
      } else {
         boss.setState(3, 6);
         boss.targetX = MathUtil.toFixed(120);
         boss.targetY = Panel.baseY;
      }

      return result;
   }

   private static void drawEntities() {
        int time = (int)lastTime;
        // In mode 60, time is pinned to 0 so every animation holds its first frame.
        if(screenMode == 60) {
           time = 0;
        }

        for(int i = 0; i < baseObjects.size(); ++i) {
           Actor base;
           int screenX = toScreenX((base = (Actor)baseObjects.elementAt(i)).pos[0]);
           int screenY = toScreenY(base.pos[1]);
           int[] offset;
           // Warping is applied before shaking, so the shake offset is added on top of the warped
           // position.
           if(Actor.warpLevel > 0) {
              offset = Actor.warp(screenX, screenY);
              screenX = offset[0];
              screenY = offset[1];
           }

           if(Actor.shaking) {
              offset = Actor.shakeOffset();
              screenX += toScreenX(offset[0]);
              screenY -= MathUtil.toInt(offset[1]);
           }

           if(gameMode == 2) {
              // Each slot owns 9 frames in sprite 15, so frame n for slot s is n + s * 9.
              drawSpriteAnim(15, 7 + slotIndex * 9, time, 120, screenY);
           } else {
              byte frame = 5;
              if(base.type == 38) {
                 frame = 6;
              }

              if(base.type == 37) {
                 frame = 7;
              }

              if(base.type == 39) {
                 frame = 8;
              }

              drawSpriteAnim(15, frame + slotIndex * 9, time, screenX, screenY);
           }

           if(gameMode == 4) {
              screenY = 98;
              drawSpriteAnim(15, slotIndex * 9, time, 6, 98);
              drawSpriteAnim(15, slotIndex * 9, time, 234, 98);
           }

           if(gameMode == 0 && flags[10] == 1) {
              drawSpriteAnim(16, 13, time, screenX, screenY);
           }
        }

   }

   private static void drawRangeIndicator() {
        if(gameMode == 0 && flags[10] == 1) {
           Actor actor;
           int[] from = MathUtil.copy((actor = (Actor)baseObjects.elementAt(0)).pos);
           int[] to = MathUtil.copy((actor = (Actor)baseObjects.elementAt(1)).pos);
           int[] dir;
           MathUtil.normalize(dir = MathUtil.subtract(from, to));
           int[] side;
           MathUtil.perpendicular(side = MathUtil.copy(dir));
           MathUtil.scale(side, 40960);
           MathUtil.scale(dir, 2048);
           MathUtil.add(to, dir);
           int top;
           // minY only ever decreases here, so the gauge stays at the highest point it has
           // reached.
           if((top = toScreenY(to[1]) - 30) < minY) {
              minY = top;
           }

           int frame = 1;
           int tilt;
           // tilt is the timeLeft of balance from its centre value of 524288. Frame 2 starts above
           // 131072 and frame 4 above 196608, and a tilt within ±8192 shows frame 0.
           if((tilt = Math.abs(Actor.balance - 524288)) > 262144) {
              frame = 4;
           } else if(tilt > 196608) {
              frame = 4;
           } else if(tilt > 196608) {
              frame = 3;
           } else if(tilt > 131072) {
              frame = 2;
           } else if(MathUtil.inRange(tilt, -8192, 8192)) {
              frame = 0;
           }

           if(tilt >= 524288) {
              frame = 4;
           }

           drawSpriteAnim(3, frame, lastTime, toScreenX(to[0]), minY);
           // The warning label appears in the same range as frame 4.
           if(tilt > 196608) {
              drawText(labels[229], 120, minY + 16, 17, 0);
           }

           // The needle gets the signed deviation, so it shows direction as well as size.
           drawNeedle(toScreenX(to[0]), minY + 8, Actor.balance - 524288);
        }

   }

	private static void renderPlayfield() {
		boolean toggle = true;
		if (screenMode == 60) {
			toggle = false;
		}
		graphics.setClip(0, 0, 240, 285);
		drawBackground();
		drawEntities();
		// With outcome 1, the overlay is drawn after the actors instead, so it sits on top.
		if (gameMode == 1 && 1 != outcome) {
			Actor.drawBattleOverlay();
		}
		anyActive = false;
		int size;
		// The leading baseObjects.size() entries are not drawn by this loop. marked and anyActive
		// are recomputed on every frame.
		for (size = baseObjects.size(); size < activeEntities.size(); size++) {
			Actor obj;
			(obj = (Actor) activeEntities.elementAt(size)).draw(graphics);
			obj.marked = false;
			if (debugMode) {
				graphics.setColor(0);
				graphics.drawString("" + obj.id, toScreenX(
						obj.pos[0]), toScreenY(obj.pos[1]), 0);
			}
			if (endPhase == 2 && !obj.isHidden()
					&& !obj.passive) {
				anyActive = true;
			}
		}
		Actor.drawEntityOverlay();
		if (debugMode) {
			// debug listing of every active entity
			int lineY = 100;
			graphics.setColor(0);
			for (size = 1; size < activeEntities.size(); size++) {
				Actor obj = (Actor) activeEntities.elementAt(size);
				String line = "ID:" + obj.id + " A:" + MathUtil.toInt(obj.angle % 2097152)
						+ " X:" + MathUtil.toInt(obj.pos[0]) + " Y:" + MathUtil.toInt(obj.pos[1]);
				graphics.drawString(line, 0, lineY, 0);
				lineY += 20;
			}
		}

		for (size = 0; size < activeActors.size(); size++) {
			Actor obj;
			(obj = (Actor) activeActors.elementAt(size)).draw(graphics);
		}
		if (gameMode == 1 && 1 == outcome) {
			Actor.drawBattleOverlay();
			if (Actor.battleScore != 0) {
				drawText(labels[195], 120, 15, 8209, 0);
				drawText(appendPercent("" + Actor.battleScore), 120, 45,
						8208, 0);
			}
		}
		// Layer 5 panels go under the buttons and layer 2 panels go over them.
		for (size = 0; size < entities.size(); size++) {
			Panel obj;
			if ((obj = (Panel) entities.elementAt(size)).layer == 5) {
				obj.draw(graphics, toggle);
			}
		}
		for (size = 0; size < buttonList.length; size++) {
			if (player != null) {
				buttonList[size].draw(graphics, toggle);
			}
		}
		for (size = 0; size < entities.size(); size++) {
			Panel obj;
			if ((obj = (Panel) entities.elementAt(size)).layer == 2) {
				obj.draw(graphics, toggle);
			}
		}
		if (player != null) {
			drawSpriteAnim(19, 26, lastTime, 20, 30);
		}
		drawHud();
		drawResult();
		updateEffects();
		startQueuedSequence();
		if (isAnimating()) {
			drawFrameBorder();
		}
	}

	private static void renderIntro() {
		boolean toggle = true;
		if (screenMode == 60) {
			toggle = false;
		}
		graphics.setClip(0, 0, 240, 285);
		drawBackground();
		Actor.drawBackground(graphics);
		drawEntities();
		if (player != null) {
			Actor.markerLeft.draw(graphics, toggle);
			Actor.markerRight.draw(graphics, toggle);
		}
		renderBanner();
		anyActive = false;
		int size;
		for (size = baseObjects.size(); size < activeEntities.size(); size++) {
			Actor obj;
			(obj = (Actor) activeEntities.elementAt(size)).draw(graphics);
			obj.marked = false;
			if (endPhase == 2 && !obj.isHidden()
					&& !obj.passive) {
				anyActive = true;
			}
		}
		// Once the 48-frame banner has finished, it replays at most every 20000 ms, and only if
		// the flag value, after toFixed, exceeds viewTop.
		if (getNow() - bannerStart > 20000L && bannerFrames <= 48
				&& outcome == 0
				&& MathUtil.toFixed(Math.abs(flags[1])) > viewTop) {
			bannerStart = getNow();
			bannerFrames = 0;
		}
		if (bannerFrames < 48) {
			drawSpriteAnim(19, 19, bannerFrames, 120, 30);
			drawText(labels[272], 120, 75, 8208, 0);
			++bannerFrames;
		}

		for (size = 0; size < activeActors.size(); size++) {
			Actor obj;
			(obj = (Actor) activeActors.elementAt(size)).draw(graphics);
		}
		for (size = 0; size < entities.size(); size++) {
			Panel obj;
			if ((obj = (Panel) entities.elementAt(size)).layer == 5) {
				obj.draw(graphics, toggle);
			}
		}
		if (bossMode) {
			background.draw(graphics, true);
			if (aiStats.target != null) {
				if (!isAnimating()) {
					aiStats.draw(graphics, true);
				} else {
					aiStats.draw(graphics, false);
				}
			}
		}
		for (size = 0; size < entities.size(); size++) {
			Panel obj;
			if ((obj = (Panel) entities.elementAt(size)).layer == 2) {
				obj.draw(graphics, toggle);
			}
		}
		renderTimerBar();
		drawHud();
		drawResult();
		// Widens the clip to the full 320 px so the effects can reach the footer.
		graphics.setClip(0, 0, 240, 320);
		updateEffects();
		startQueuedSequence();
		if (isAnimating()) {
			drawFrameBorder();
		}

	}

	private static void renderBanner() {
		if (!bannerActive) {
			return;
		} else {
			if (bannerActive && bannerTimer <= 0) {
				bannerTimer = 128;
				bannerPos = 0;
				bannerStarted = false;
			}

			// The banner runs on a 128-tick countdown, so elapsedTicks goes from 0 to 128 and
			// offset from 0 to 8. For example, 64 elapsed ticks give 64 * 8 / 128 = 4.
			int elapsedTicks = 128 - bannerTimer;
			int offset;
			// While bannerPos is still positive, the timer gets frameDelta added here and
			// subtracted at the end. The countdown therefore holds at offset 2 until bannerPos
			// reaches zero.
			if ((offset = elapsedTicks * 8 / 128) <= 2 && bannerPos > 0) {
				offset = 2;
				bannerPos = (int) ((long) bannerPos - frameDelta);
				bannerTimer = (int) ((long) bannerTimer + frameDelta);
			}

			int shade = 0;
			int tint = 0;
			if (bannerItems.size() > 0) {
				Actor first = (Actor) bannerItems.elementAt(0);
				// shade climbs from 64 to 256, so the tint fades from the first item's colour to
				// pure white. Every item uses the first item's colour.
				shade = elapsedTicks * 192 / 128 + 64;
				tint = blendColor(unitTints[first.color], shade, 16777215);
			}

			int index;
			Actor item;
			for (index = 0; index < bannerItems.size(); ++index) {
				if (!(item = (Actor) bannerItems.elementAt(index)).isHidden()) {
					// Sparks spawn only on the first frame of each countdown. getPoint needs
					// pointCounts[0] of at least 1.
					if (!bannerStarted) {
						int[] point;
						int pointX = (point = item.getPoint(MathUtil.randomInt(0,
								item.pointCounts[0] - 1)))[0];
						int pointY = point[1];
						spawnEntity(12, pointX, pointY, 2, 0);
					}

					if (bannerPhase) {
						item.drawTinted(graphics, MathUtil.toFixed(offset),
								MathUtil.toFixed(8), tint);
					} else {
						item.drawTinted(graphics, MathUtil.toFixed(0),
								MathUtil.toFixed(offset), tint);
					}
				}
			}

			bannerStarted = true;
			bannerTimer = (int) ((long) bannerTimer - frameDelta);
			// A banner runs two countdowns: one offset vertically, then one offset horizontally.
			// Only the end of the second clears the items. The first end leaves the timer at or
			// below zero, so the next call restarts it at 128.
			if (bannerTimer <= 0) {
				if (bannerPhase) {
					bannerActive = false;
					bannerItems.removeAllElements();
					bannerPhase = false;
				} else {
					bannerPhase = true;
				}
			}

		}
	}

	/**
	 * Blends each 8-bit channel linearly, where weight 0 returns color and 256 returns target.
	 * Alpha bits are dropped. For example, red 0xFF0000 at weight 128 towards white 0xFFFFFF gives
	 * 0xFE7F7F. A weight above 256 makes inverse negative.
	 */
	public static int blendColor(int color, int weight, int target) {
		int inverse = 256 - weight;
		return (((color >> 16 & 255) * inverse >> 8) + ((target >> 16 & 255) * weight >> 8) << 16)
				+ (((color >> 8 & 255) * inverse >> 8) + ((target >> 8 & 255) * weight >> 8) << 8)
				+ (((color & 255) * inverse >> 8) + ((target & 255) * weight >> 8));
	}

	private static void renderTimerBar() {
		if (!scrollEnabled) {
			return;
		}
		int barY = toScreenY(displayedScore) + 7;
		graphics.setClip(0, 0, 240, 287);
		int time = (int) lastTime;
		if (screenMode == 60) {
			time = 0;
		}
		drawSpriteAnim(21, 0, time, 120, barY);
		// Each pass fills from barY to the bottom. If barY already starts at 290 or more, nothing
		// is filled.
		while (barY < 290) {
			graphics.setColor(5802216);
			graphics.fillRect(0, barY, 240, 320 - barY);
			barY += 2;
		}
		graphics.setClip(0, 0, 240, 320);
	}

	private static void renderResultScreen() {
		boolean toggle = true;
		if (screenMode == 60) {
			toggle = false;
		}
		Actor.prepareResultScreen();
		graphics.setClip(0, 0, 240, 285);
		drawBackground();
		drawEntities();
		if (gameMode == 0 && flags[15] == 1) {
			int rowY = 85;
			int iconOffset = 0;
			// A reached goal uses frame 84 and text style 1, and the count shown is capped at the
			// goal.
			if (maxChain >= chainGoal) {
				rowY = 84;
				iconOffset = 1;
			}
			sprites[19].paint(graphics, rowY, 0, 55,
					Sprite.ANIM_FRAMES[2]);
			if (maxChain >= chainGoal) {
				drawText("" + labels[139] + chainGoal + "/" + chainGoal,
						2, 55, iconOffset, 0);
			} else {
				drawText("" + labels[139] + maxChain + "/" + chainGoal,
						2, 55, iconOffset, 0);
			}
			int address = 85;
			int textOffset = 0;
			if (typeCount >= typeGoal) {
				address = 84;
				textOffset = 1;
			}
			sprites[19].paint(graphics, address, 0, 75,
					Sprite.ANIM_FRAMES[2]);
			drawText("" + labels[stringIds[1 + randomSeed]]
					+ Math.min(typeCount, typeGoal) + "/"
					+ typeGoal, 2, 75, textOffset, 0);
		}
		if (gameMode == 1 && 1 != outcome) {
			Actor.drawBattleOverlay();
		}
		anyActive = false;
		Actor.prepareEntityDraw();
		int idx;
		Actor actor;
		if (flags[10] == 1) {
			// Sort keys are refreshed for all entities, base ones included, before any are drawn.
			for (idx = 0; idx < activeEntities.size(); ++idx) {
				(actor = (Actor) activeEntities.elementAt(idx)).sortKey = actor
						.computeSortKey();
			}
		}

		for (idx = baseObjects.size(); idx < activeEntities.size(); ++idx) {
			(actor = (Actor) activeEntities.elementAt(idx)).draw(graphics);
			actor.marked = false;
			if (endPhase == 2 && actor.moving) {
				anyActive = true;
			}
		}
		if (gameMode == 0) {
			if (getNow() - bannerStart > 20000L && bannerFrames <= 48
					&& outcome == 0
					&& (MathUtil.toFixed(Math.abs(flags[0])) > viewTop || flags[15] == 2)) {
				bannerStart = getNow();
				bannerFrames = 0;
			}
			if (bannerFrames < 48) {
				drawSpriteAnim(19, 19, bannerFrames, 120, 30);
				++bannerFrames;
			}

		}
		for (idx = 0; idx < activeActors.size(); ++idx) {
			actor = (Actor) activeActors.elementAt(idx);
			actor.draw(graphics);
		}
		for (idx = 0; idx < entities.size(); ++idx) {
			Panel panel;
			if ((panel = (Panel) entities.elementAt(idx)).layer == 5) {
				panel.draw(graphics, toggle);
			}
		}
		for (idx = 0; idx < buttonList.length; ++idx) {
			if (player != null) {
				buttonList[idx].draw(graphics, toggle);
			}
		}
		if (blocked) {
			boss.draw(graphics, toggle);
			if (!isAnimating()) {
				aiStats.draw(graphics, true);
			} else {
				aiStats.draw(graphics, false);
			}
		}
		for (idx = 0; idx < entities.size(); ++idx) {
			Panel panel;
			if ((panel = (Panel) entities.elementAt(idx)).layer == 2) {
				panel.draw(graphics, toggle);
			}
		}
		Actor.drawResultOverlay();
		if (outcome == 0) {
			runEndAnimation();
		}
		renderTimerBar();
		Actor.drawResultFooter();
		if (player != null) {
			drawSpriteAnim(19, 26, lastTime, 20, 30);
		}
		drawHud();
		graphics.setClip(0, 0, 240, 285);
		drawRangeIndicator();
		updateEffects();
		startQueuedSequence();
		if (isAnimating()) {
			drawFrameBorder();
		}
		// Here the result is drawn last, above the frame border.
		drawResult();
	}

	private static void renderMenuList() {
		int showItems = 1;
		boolean toggle = true;
		if (screenMode == 60) {
			toggle = false;
		}
		graphics.setClip(0, 0, 240, 285);
		drawBackground();
		drawEntities();
		int rowY = 55;
		int row = 0;
		int i;
		for (; row < menuItems.length; row++) {
			if ((flags[1] == 1 && row == 0) || flags[1] == 0) {
				if (activeTrack.config[row] == 0) {
					// A skipped row also skips the rowY step below, so later rows move up. A row
					// hidden by flags[1] keeps its 20 px slot.
					continue;
				}
				i = 0;
				if (menuItems[row][1] == 1) {
					i = 1;
				}
				graphics.setColor(10320888);
				graphics.fillRoundRect(136, rowY - 3, 110, 12, 5, 5);
				sprites[4].mirror = i;
				rowY += 0;
				drawText(hudLabels[row], 140, rowY - 3, 0, 0);
				sprites[4].paint(
						graphics,
						menuItems[row][0],
						220,
						rowY, 0);
				sprites[4].paint(graphics, 17, 227, rowY, 0);
				sprites[4].paint(
						graphics,
						activeTrack.config[row],
						230,
						rowY, 0);
				// Records the bottom-left corner of the last row drawn.
				hitX = 136;
				hitY = rowY + 12;
			}
			rowY += 20;
		}
		for (row = 0; row < 8; row++) {
			// Records are 6 ints apart. If any of the 8 has its first field set to 1, actors and
			// buttons are hidden for this frame.
			if (effectSlots[row * 6] == 1) {
				showItems = 0;
				break;
			}
		}
		anyActive = false;
		for (i = baseObjects.size(); i < activeEntities.size(); i++) {
			Actor obj;
			(obj = (Actor) activeEntities.elementAt(i)).draw(
					graphics);
			obj.marked = false;
			if (endPhase == 2
					&& !obj.isHidden()
					&& !obj.passive) {
				anyActive = true;
			}
		}
		for (row = 0; row < activeActors.size(); row++) {
			Actor obj = (Actor) activeActors.elementAt(row);
			if (showItems != 0) {
				obj.draw(graphics);
			}
		}
		for (row = 0; row < entities.size(); row++) {
			Panel panel;
			if ((panel = (Panel) entities.elementAt(row)).layer == 5) {
				panel.draw(graphics, toggle);
			}
		}
		activeTrack.draw(graphics, toggle);
		if (baseStats.state != 0 && flags[1] == 0) {
			baseStats.draw(graphics, toggle);
		}
		for (row = 0; row < buttonList.length; row++) {
			if (showItems != 0 && player != null) {
				buttonList[row].draw(graphics, toggle);
			}
		}
		if (!inMenu && flags[1] == 1) {
			boss.draw(graphics, toggle);
		}

		if (flags[1] == 1) {
			aiStats.draw(graphics, toggle);
			if (bottomPanel.state == 1) {
				bottomPanel.draw(graphics, toggle);
			}
		}
		for (row = 0; row < entities.size(); row++) {
			Panel obj2;
			if ((obj2 = (Panel) entities.elementAt(row)).layer == 2) {
				obj2.draw(graphics, toggle);
			}
		}
		if (player != null) {
			drawSpriteAnim(19, 26, lastTime, 20, 30);
		}
		drawHud();
		drawResult();
		graphics.setClip(0, 0, 240, 320);
		updateEffects();
		startQueuedSequence();
		if (isAnimating()) {
			drawFrameBorder();
		}
	}

	private static void renderPauseScreen() {
		boolean toggle = true;
		if (screenMode == 60) {
			toggle = false;
		}

		graphics.setClip(0, 0, 240, 285);
		drawBackground();
		for (int idx = 0; idx < entities.size(); ++idx) {
			Panel panel;
			if ((panel = (Panel) entities.elementAt(idx)).layer == 5) {
				panel.draw(graphics, toggle);
			}
		}

		// The pause screen draws baseSprites in place of the entity lists.
		for (int idx = 0; idx < baseSprites.size(); ++idx) {
			((Panel) baseSprites.elementAt(idx)).draw(graphics, toggle);
		}

		for (int idx = 0; idx < activeActors.size(); ++idx) {
			Actor actor;
			(actor = (Actor) activeActors.elementAt(idx)).draw(graphics);
		}

		for (int idx = 0; idx < buttonList.length; ++idx) {
			if (player != null) {
				buttonList[idx].draw(graphics, toggle);
			}
		}

		if (flags[3] == 1) {
			aiStats.draw(graphics, toggle);
			boss.draw(graphics, toggle);
		}

		for (int idx = 0; idx < entities.size(); ++idx) {
			Panel panel;
			if ((panel = (Panel) entities.elementAt(idx)).layer == 2) {
				panel.draw(graphics, toggle);
			}
		}

		drawHud();
		drawResult();
		drawScoreStrip();
		updateEffects();
		startQueuedSequence();
		if (isAnimating()) {
			drawFrameBorder();
		}
	}

	/**
	 * A negative frame index skips that corner. activeSlot keeps the left frame even when it is
	 * negative.
	 */
	private static void drawFooter(int spareFrame, int iconFrame, boolean clearPanel) {
		activeSlot = spareFrame;
		if (clearPanel) {
			drawRectBox(0, -1, 0, 300, 240, 20);
		}

		if (spareFrame >= 0) {
			sprites[19].paint(graphics, spareFrame, 0, 320, Sprite.ANIM_FRAMES[0]);
		}

		if (iconFrame >= 0) {
			sprites[19].paint(graphics, iconFrame, 240, 320, Sprite.ANIM_FRAMES[0]);
		}
		
	}
	

	private static void drawScoreStrip() {
		try {
			if (actorList.size() <= 0) {
				return;
			}

			int x = 110;
			graphics.setColor(0);
			graphics.fillRect(2, 2, 120, 24);
			// Squares are drawn right to left, 10 px apart, from index flags[0]-1 down to counter.
			// flags[0] must not exceed actorList.size().
			for (int i = flags[0] - 1; i >= counter; --i) {
				Actor actor = (Actor) actorList
						.elementAt(i);
				int xq = x;
				x -= 10;
				int y = 8;
				graphics.setColor(actor.color);
				graphics.fillRect(xq, y, 8, 8);
			}
			// The label is chosen by whether more than one entry remains.
			if (flags[0] - counter > 1) {
				drawText(labels[270], 5, 6, 0, 0);
			} else {
				drawText(labels[271], 5, 6, 0, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void drawTargetMarker() {
		if (player != null && player.state == 0) {	
			int screenX = toScreenX(player.pos[0]);  
			int worldY, screenY;
			// Drawn only while the player is in state 0, 8 px below the offset point after the -30
			// shift.
			screenY = toScreenY(worldY = MathUtil.displace(player.pos[1], MathUtil.toFixed(Actor.shapeData[player.type][2]))) + 38;
			drawSpriteAnim(19, 7, lastTime, screenX, screenY - 30);
		}
	}

	private static void drawNeedle(int x, int y, int angle) {
		// 524288 of angle maps to 14 px of tilt, clamped to ±14. For example, 262144 shifts the
		// tip 7 px left.
		int tilt = angle * 14 / 524288;
		if (tilt > 14) {
			tilt = 14;
		}
		if (tilt < -14) {
			tilt = -14;
		}
		int x2 = x - tilt;
		int y2 = y - 9;
		int color = graphics.getColor();
		graphics.setColor(255);
		graphics.fillTriangle(x2, y2, x2 - 3, y2 + 3, x2 + 3, y2 + 3);
		graphics.fillRect(x2 - 1, y2 + 3, 3, 6);
		// Restores the caller's colour.
		graphics.setColor(color);
	}

	private static void renderHud() {
		if (gameMode == 0 && flags[10] == 1) {
			return;
		}
		if (gameMode == 0 && flags[15] == 3) {
			return;
		}
		if (blocked || bossSeen || currentLevel == 54) {
			return;
		}
		if (gameMode == 3) {
			return;
		}
		if (blocked) {
			return;
		}

		int iconIndex = 6;
		int dist;
		// dist is the timeLeft from the centre value 524288. The thresholds choose the balance
		// icon from steadiest to worst.
		if ((dist = Math.abs(Actor.balance - 524288)) > 262144) {
			iconIndex = 9;
		} else if (dist > 196608) {
			iconIndex = 8;
		} else if (dist > 131072) {
			iconIndex = 7;
		} else if (MathUtil.inRange(dist, -8192, 8192)) {
			iconIndex = 5;
		}

		if (dist > 196608) {
			if (!skipIntro && Actor.balanceActive) {
				setAnimation(47);
				skipIntro = true;
			}
			iconIndex = 9;
		}

		if (dist >= 524288) {
			iconIndex = 9;
		}

		graphics.setClip(0, 0, 240, 285);
		// Being off balance by more than 196608 fills comboTimer with elapsed time. Each full
		// 10000 awards 1000 and pushes two entries into the 10-slot effect ring. Falling back
		// under the limit resets the timer.
		if (dist > 196608 && Actor.balanceActive) {
			if (!Actor.frozen && screenMode != 60 && !isAnimating()) {
				comboTimer = (int) ((long) comboTimer + frameDelta);
				if (comboTimer > 10000) {
					resetCount += 1000;
					levelScore += 1000;
					bonusTotal += 1000;
					// The ring index wraps modulo 10, so the oldest of the 10 entries is
					// overwritten.
					effectIndex = (effectIndex + 1) % 10;
					effectKinds[effectIndex] = 1000;
					effectTimes[effectIndex] = lastTime;
					if (Actor.current == null) {
						Actor.initTrack();
					}
					effectX[effectIndex] = 120;
					effectY[effectIndex] = viewTop - Actor.scrollOffset;
					effectLife[effectIndex] = MathUtil.toInt(Actor.current.getBottom() - Actor.current.pos[1]) / 2 + 8;
					effectIndex = (effectIndex + 1) % 10;
					effectKinds[effectIndex] = 1;
					effectTimes[effectIndex] = lastTime;
					effectX[effectIndex] = toScreenX(bonusKind);
					effectY[effectIndex] = Actor.current.pos[1];
					effectLife[effectIndex] = 90;
					lastPopup = effectIndex;
					comboTimer = 0;
					isLocked = true;
					popupTimer = 90;
				}
			}
		} else {
			comboTimer = 0;
		}

		if (isLocked) {
			drawText(new StringBuffer().append(labels[156]).append("^+1000").toString(), 120, toScreenY(effectY[lastPopup]) <= 160 ? 160 : toScreenY(effectY[lastPopup]),
					16 + (lastTime % 4L < 2L ? 1 : 0), 0);
			effectY[lastPopup] += MathUtil.toFixed(1);
			--popupTimer;
			if (popupTimer <= 0) {
				isLocked = false;
			}
		}

		int hudX = 215;
		if (gameMode == 4) {
			hudX = 120;
		}
		drawSpriteAnim(3, iconIndex, lastTime, hudX, 12);

		// the needle eases towards the current balance value
		if (boundX != Actor.balance) {
			int step;
			// The step is an eighth of the whole jump, recorded in boundY when the needle settled,
			// with a minimum of 8192. For example, a jump of 262144 moves 32768 per frame and
			// arrives in 8 frames.
			if ((step = Math.abs((Actor.balance - boundY) / 8)) < 8192) {
				step = 8192;
			}
			boundX = MathUtil.approach(boundX, step, Actor.balance);
		} else {
			boundY = Actor.balance;
			// This fires once, because pauseAll then stays set.
			if (currentLevel == 55 && Actor.balance != 524288
					&& !pauseAll) {
				setAnimation(9);
				pauseAll = true;
			}
		}

		drawNeedle(hudX, 20, boundX - 524288);
	}

	/**
	 * Blacks out 40 px bands at the top and bottom, then restores the 285 px playfield clip.
	 */
	private static void clearLetterbox() {
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 40);
		graphics.fillRect(0, 280, 240, 40);
		drawFooter(-1, 2, true);
		graphics.setClip(0, 0, 240, 285);
	}

	private static void renderTimerBlink() {
		if (!timerDirty) {
			return;
		}
		// The flag is consumed on each call and set again only while lastLevel counts down.
		timerDirty = false;
		blinkFrame = 4;
		int frame = 4;
		if (timeLeft / 1000 < 30) {
			// Under 30 (timeLeft / 1000), the bar alternates frames 4 and 7 every 4 frames as a
			// warning.
			blinkFrame = frame = lastTime % 8L < 4L ? 4 : 7;
		}

		if (lastLevel > 0) {
			timerDirty = true;
			blinkFrame = frame = lastLevel % 8 < 4 ? 4 : 7;
			--lastLevel;
		}

		// The bar is 0 to 100 px wide in proportion to timeLeft/timeLimit, so timeLimit must not be
		// zero. For example, 15000 of 60000 gives 25 px.
		int barWidth = 100 * timeLeft / timeLimit;
		// Draws the empty bar at full width, then clips to barWidth for the filled part.
		graphics.setClip(132, 290, 100, 7);
		sprites[12].paint(graphics, 2, 120, -5, Sprite.ANIM_FRAMES[0]);
		graphics.setClip(132, 290, barWidth, 7);
		if (screenMode == 60 && subState >= 2 && subState <= 11 && altIndex != -1) {
			sprites[12].paint(graphics, altIndex, 120, -5, Sprite.ANIM_FRAMES[0]);
		} else {
			sprites[12].paint(graphics, frame, 120, -5, Sprite.ANIM_FRAMES[0]);
		}

		graphics.setClip(0, 0, 240, 320);
	}
    
    /**
     * Redraws the HUD only when some dirty flag is set. While bossDefeated, only the pointer is
     * drawn and the letterbox cleared.
     */
    private static void drawHud() {
        if (bossDefeated) {
            drawPointer();
            clearLetterbox();
            return;
        }
        drawPointer();
        drawRequestLine();
        // shownLevelScore holds the last value drawScore drew, so any change in levelScore forces
        // a redraw.
        if (shownLevelScore != levelScore) {
            scoreDirty = true;
        }
        // timeLeft is read as milliseconds here: 61500 gives 61 s, and 61 % 60 = 1. The HUD
        // redraws once each time this seconds value changes.
        int seconds = timeLeft / 1000 % 60;
        if (lastSecond != seconds) {
            timerDirty = true;
            lastSecond = seconds;
        }
        hudRedraw = hudLockDirty || scoreDirty || timerDirty || hudShowDirty || hudFrameDirty;
        if (!hudRedraw) {
            return;
        }
        // The combined flag is cleared now; each flag it was built from is reset by its own
        // drawing step further down.
        hudRedraw = false;
        graphics.setClip(0, 0, 240, 320);
        if (hudFrameDirty) {
            drawSpriteAnim(12, 1, lastTime, 120, -5);
            hudFrameDirty = false;
        }
        drawScore();
        if (gameMode == 4 && countdownTicks == 0) {
            drawTargetMarker();
        }
        renderTimerBlink();
        if (!Actor.locked) {
            hudLockDirty = false;
        }
        // Wipes the bottom strip (y 302 to 319) to black before the hint and footer are drawn onto
        // it.
        graphics.setColor(0);
        graphics.setClip(0, 302, 240, 18);
        graphics.fillRect(0, 302, 240, 18);
        // The hint shows only with a positive score, outside screenMode 60 and with no outcome.
        // Modes 0, 1 and 4 need more entities than base objects. Mode 2 also needs the track's extra
        // allowance, track state 1 and no carried player. Mode 4 also shows it while the player's
        // state is neither 0 nor 3.
        if ((screenMode != 60 && outcome == 0 && ((gameMode == 1 || gameMode == 4 || gameMode == 0) && activeEntities.size() > baseObjects.size()
                || ((gameMode == 2 && activeEntities.size() > baseObjects.size() + activeTrack.config[15] && activeTrack.state == 1 && !player.carried) 
                || (gameMode == 4 && player != null && player.state != 0 && player.state != 3)))) && score > 0) {
            // cooldown counts down while the hint condition holds and stops at -1.
            if (cooldown >= 0) {
                cooldown--;
            }
            Actor last;
            if (!(last = (Actor) activeEntities.elementAt(activeEntities.size() - 1)).landed && !isAnimating() && !Actor.locked 
            		&& (gameMode != 1 || activeEntities.size() > 2 || !Actor.locked) && currentLevel != 52 && endPhase == 0) {
                if (currentLevel != 56) {
                    sprites[19].paint(graphics, 87 + score, 180, 303, Sprite.ANIM_FRAMES[0]);
                } else {
                    drawText(labels[133], 240, 306, 32, 0);
                }
                // Frames the hint text with a white box sized from textWidth, then restores the
                // caller's colour.
                int savedColor = graphics.getColor();
                graphics.setColor(16777215);
                graphics.drawRect(126 - (textWidth + 6), 196, textWidth + 6, 11);
                graphics.setColor(savedColor);
            }
        }
        if (screenMode != 60 && !isAnimating()) {
            drawFooter(0, -1, false);
        }
        if (gameMode != 2 && gameMode != 1 && cardsLeft == 0) {
            renderHud();
        }
        // Leaves the clip on the 240x285 play area above the HUD.
        graphics.setClip(0, 0, 240, 285);
        if (musicOn) {
            graphics.setColor(0xff0000);
            graphics.drawString("FPS: " + fps, 10, 28, 20);
        }
    }
    
    /**
     * Mode 4 only. Draws the request marker at the screen y mapped from flags[1].
     */
    private static void drawRequestLine() {
        if (gameMode != 4) {
            return;
        }
        if (flags[1] > 0) {
            Math.abs(flags[1]);
        }
        int reqY = 0;
        // Drawn only when the mapped y lies between 26 and 319, so the label 25 px above it stays
        // on screen.
        if ((reqY = toScreenY(MathUtil.toFixed(Math.abs(flags[1])))) > 25 && reqY < 320) {
            graphics.setClip(0, 0, 240, 285);
            sprites[34].mirror = 0;
            sprites[34].paint(graphics, 1, 120, reqY, Sprite.ANIM_FRAMES[0]);
            drawText(labels[269], 120, reqY - 25, 0x2010, 0);
            System.out.println("draw request line!");
        }
    }

    /**
     * Mode 0 only, and never on level 52. Draws the pointer at x = lockY and at the screen y
     * mapped from flags[0].
     */
    private static void drawPointer() {
        if (gameMode != 0 || currentLevel == 52) {
            return;
        }
        // Keeps the pointer's x within 10..120.
        lockY = MathUtil.clamp(lockY, 10, 120);
        int pointerY = 0;
        if ((pointerY = toScreenY(MathUtil.toFixed(Math.abs(flags[0])))) > 0 && pointerY < 320) {
            graphics.setClip(0, 0, 240, 285);
            sprites[34].mirror = 0;
            sprites[34].paint(graphics, 1, lockY, pointerY, Sprite.ANIM_FRAMES[0]);
            drawText(labels[269], lockY, pointerY - 25, 0x2010, 0);
        }
    }

    
    /**
     * Ignored in modes 1 and 2 and for actors not in state 3 or 4. Bottom below Actor.topLimit
     * gives 3 or 4 by the parity of lastTime. The middle band gives 2, and anything else gives 1.
     */
    public static void setComboLevel(Actor actor) {
        if (gameMode == 1) {
            return;
        }
        if (gameMode == 2) {
            return;
        }
        if (actor.state != 4 && actor.state != 3) {
            return;
        }
        int index = 0;
        int dist = 0;
        if ((dist = actor.getBottom()) > Actor.topLimit) {
            index = (lastTime & 0x1L) == 0x1L ? 3 : 4;
        } else if (dist >= displayedScore && actor.state != 4 && dist >= viewTop - viewWidthFixed) {
            index = 2;
        } else {
            index = 1;
        }
        // A lower combo never replaces a showing higher one unless none is active. Each accepted
        // combo restarts the 2000 ms display.
        if (index >= comboLevel || comboLevel == 0) {
            comboLevel = index;
            comboShowTime = 2000;
        }
    }
    
    private static void drawComboText() {
        if (comboLevel != 0 && comboShowTime > 0) {
            int StrX = 0;
            int StrID = 228;
            if (2 == comboLevel) {
                StrID = 226;
                StrX = 1;
            }
            if (comboLevel >= 3) {
                StrID = 3 == comboLevel ? 224 : 225;
                StrX = 1;
            }
            // fade in, hold, then fade out as the timer runs down
            int alpha = 255 * comboShowTime / 666;
            // The 2000 ms life splits into thirds of 666. At 1666, fade-in gives 255*334/666 =
            // 127. At 1000 it holds at 255, and at 333 it fades out to 127.
            if (comboShowTime < 1332 && comboShowTime > 666) {
                alpha = 255;
            }
            if (comboShowTime > 1332) {
                alpha = 255 * (2000 - comboShowTime) / 666;
            }
            // Alpha goes into the top byte of the colour argument.
            drawText(labels[StrID], 120, 106, 16 + StrX + 65536, alpha << 24);
            // The timer does not run while gamePaused is set, so the text stays up.
            if (!gamePaused) {
                comboShowTime = (int) (comboShowTime - frameDelta);
            }
            if (comboShowTime <= 0) {
                comboLevel = 0;
            }
            return;
        }
    }
    
    /**
     * The combo text is drawn every call. The number is repainted only when scoreDirty is set.
     */
    private static void drawScore() {
        drawComboText();
        if (!scoreDirty) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(28, 288, 77, 13);
        drawText(new StringBuffer().append("").append(formatNumber(levelScore)).toString(), 95, 289, 33, 0);
        scoreDirty = false;
        // Records the value shown so drawHud can spot the next change.
        shownLevelScore = levelScore;
    }
    
    /**
     * One step per call, driven by endPhase. The order is 1 (count to twice fadeLevels.length),
     * 5 (animation 7 once), 2 (animation 8 until nothing is active), 3 (growing circle), then 4
     * (save and reset to 0).
     */
    private static void runEndAnimation() {
        if (endPhase == 1) {
            endStep++;
            if (endStep == fadeLevels.length * 2) {
                endStep = 0;
                endPhase = 5;
                return;
            }
        } else {
            if (endPhase == 5) {
                if (endStep < sprites[16].getFrameCount(7)) {
                    drawSpriteAnim(16, 7, endStep, 0, 0);
                    endStep++;
                    return;
                }
                endStep = 0;
                endPhase = 2;
                return;
            }
            if (endPhase == 2) {
                drawSpriteAnim(16, 8, endStep, 0, 0);
                endStep++;
                if (!anyActive) {
                    endRadius = 40;
                    endStep = 0;
                    endPhase = 3;
                    return;
                }
            } else if (endPhase == 3) {
                graphics.setColor(0xffffff);
                graphics.fillArc(120 - endRadius / 2, 160 - endRadius / 2, endRadius, endRadius, 0, 360);
                endRadius += 40;
                drawSpriteAnim(16, 9, endStep, 0, 0);
                endStep++;
                // Radii 40, 80, … 440 are drawn, which is 11 frames. A 400 px circle at (120,160)
                // already reaches every corner of the 240x320 screen.
                if (endRadius >= 450) {
                    endPhase = 4;
                    return;
                }
            } else if (endPhase == 4) {
                // Saves once with saveData[38] set, then returns to endPhase 0 so the sequence
                // cannot repeat.
                autoAdvance = true;
                distanceTravelled = 5000L;
                if (saveData[102 + coinCount] == 0) {
                    setAnimation(52);
                    setHighlight(true);
                }
                saveData[38] = 1;
                saveGame(true);
                endPhase = 0;
                endStep = 0;
                if (activeButton.state < 6) {
                    activeButton.chooseTargetPoint();
                }
            }
        }
    }
    
    /**
     * Shown only while hintTimer is within 0..40. Outside outcome 2 the first message is always
     * used.
     */
    private static void drawResult() {
        if (hintTimer < 0 || hintTimer > 40) {
            return;
        }
        drawFrame(0, 105, 240, 50);
        int resultKind = 1;
        // Outcome 2 splits a loss by time running out (timeLeft <= 0) from an ordinary loss.
        if (outcome == 2) {
            if (timeLeft <= 0) {
                resultKind = 2;
            } else {
                resultKind = 3;
            }
        }
        graphics.setClip(0, 0, 240, 285);
        if (resultKind == 1) {
            drawText("你赢了！", 120, 130, 16, 0);
            return;
        }
        if (resultKind == 2) {
            drawText("时间到了！", 120, 130, 16, 0);
            return;
        }
        drawText("你输了！", 120, 130, 16, 0);
    }
    
    private static Actor createUnit() {
        if (gameMode == 1) {
            // In mode 1 units follow the script. Once it is used up this returns null, which
            // spawnQueuedUnit checks for.
            if (scriptIndex >= Actor.scriptTypes.length) {
                return null;
            }
            Actor unit;
            (unit = new Actor(new int[]{0, 0}, Actor.scriptTypes[scriptIndex], pickColor())).id = scriptIndex;
            // The script index becomes the unit id and advances once per unit.
            scriptIndex++;
            return unit;
        }
        Actor unit;
        // paused2 forces colour 4. isFading uses MathUtil.randomInt(0, 0) in place of the weighted
        // colour.
        if (!paused2) {
            if (!isFading) {
                unit = new Actor(new int[]{0, 0}, pickUnitType(), pickColor());
            } else {
                unit = new Actor(new int[]{0, 0}, pickUnitType(), MathUtil.randomInt(0, 0));
            }
        } else {
            unit = new Actor(new int[]{0, 0}, pickUnitType(), 4);
        }
        // In mode 0 a flags[15] of 3 forces colour 4 on every new unit.
        if (gameMode == 0 && flags[15] == 3) {
            unit.color = 4;
            unit.baseColor = 4;
        }
        return unit;
    }

    /**
     * Same colour rules as createUnit outside mode 1, with no script and no flags[15] override.
     */
    private static Actor createNextUnit() {
        Actor unit;
        if (!paused2) {
            if (!isFading) {
                unit = new Actor(new int[]{0, 0}, pickUnitType(), pickColor());
            } else {
                unit = new Actor(new int[]{0, 0}, pickUnitType(), MathUtil.randomInt(0, 0));
            }
        } else {
            unit = new Actor(new int[]{0, 0}, pickUnitType(), 4);
        }
        return unit;
    }

    /**
     * Weighted pick where each shapeWeights entry is a percentage. With weights {50,0,30,20},
     * rolls 0..49 give slot 0, 50..79 slot 2 and 80..99 slot 3. Weights of zero or below are
     * skipped. Rolls past the total fall back to slot 0.
     */
    private static int pickUnitType() {
        int roll = MathUtil.randomInt(0, 99);
        int sum = 0;
        int shape = 0;
        for (int idx = 0; idx < shapeWeights.length; idx++) {
            if (shapeWeights[idx] > 0) {
                sum += shapeWeights[idx];
                if (roll < sum) {
                    shape = idx;
                    break;
                }
            }
        }
        // map the weighted slot to a unit type id
        if (shape <= 2) {
            return shape;
        }
        if (shape == 3) {
            return 3;
        }
        if (shape == 4) {
            return 17;
        }
        if (shape == 5) {
            return 18;
        }
        if (shape == 6) {
            return 5;
        }
        if (shape == 7) {
            return 7;
        }
        if (shape == 8) {
            return 9;
        }
        if (shape == 9) {
            return 11;
        }
        if (shape == 10) {
            return 12;
        }
        if (shape == 11) {
            return 8;
        }
        if (shape == 12) {
            return 13;
        }
        if (shape == 13) {
            return 14;
        }
        if (shape == 14) {
            return 15;
        }
        if (shape == 15) {
            return 16;
        }
        if (shape == 16) {
            return 19;
        }
        if (shape == 17) {
            return 20;
        }
        if (shape == 18) {
            return 21;
        }
        return 22;
    }
    
    /**
     * Same weighted roll over colorWeights, returning the slot index itself, or 0 when the roll is
     * past the total.
     */
    public static int pickColor() {
        int roll = MathUtil.randomInt(0, 99);
        int sum = 0;
        int colorIndex = 0;
        for (int idx = 0; idx < colorWeights.length; idx++) {
            if (colorWeights[idx] > 0) {
                sum += colorWeights[idx];
                if (roll < sum) {
                    return idx;
                }
            }
        }
        return colorIndex;
    }
    
    /**
     * Places a new actor without overlap. It is pushed sideways away from each solid or stone
     * entity past the base objects. If an overlap remains, it is rotated one 262144 step and tried
     * again. There are at most 13 passes, after which it is left where it is.
     */
    private static void addEntity(Actor actor) {
        actor.cells = actor.bounds();
        int step = borderWidth;
        int passes = 0;
        do {
            for (int j = baseObjects.size(); j < activeEntities.size(); j++) {
                Actor other;
                if ((other = (Actor) activeEntities.elementAt(j)).solid || other.stone) {
                    while (actor.overlaps(other)) {
                        // Pushes toward the side the actor's centre is already on, so it never
                        // crosses the other entity.
                        actor.pos[0] += actor.pos[0] > other.pos[0] ? step : -step;
                        actor.refresh();
                        actor.cells = actor.bounds();
                    }
                }
            }
            if (actor.findOverlap() != null) {
                actor.angle += 262144;
                actor.refresh();
                actor.cells = actor.bounds();
                if (++passes <= 12) {
                    continue;
                }
            }
            return;
        } while (true);
    }
    
    /**
     * Nulls cached cell images the actor marked as prepared (flag 1). In mode 2, cells listed in
     * blockedCells by (colour, cell id) are kept.
     */
    public static void clearCells(Actor actor) {
        int type = actor.type;
        int color = actor.color;
        System.out.println(new StringBuffer().append("   iType  ").append(type).append(" iColor    ").append(color).toString());
        for (int side = 0; side < 2; side++) {
            int blockedFlag = 0;
            if (gameMode == 2 && blockedCells != null) {
                for (int row = 0; row < blockedCells.length; row++) {
                    if (blockedCells[row][0] == color && blockedCells[row][1] == Actor.cellIds[type][side]) {
                        blockedFlag = 1;
                    }
                }
                if (blockedFlag != 0) {
                    continue;
                }
            }
            if (actor.cellFlags[side] == 1) {
                sprites[0].frames[color][Actor.cellIds[type][side]] = null;
            }
        }
    }
    
    private static void resetCursor() {
        // Nothing to clear while the list holds no more than borderStyle entries.
        if (activeEntities.size() <= borderStyle) {
            return;
        }
        Actor last;
        int type = (last = (Actor) activeEntities.elementAt(activeEntities.size() - 1)).type;
        int color = last.color;
        int pos;
        // Uses the side opposite to markCell's for the same angle. An angle of 262144 gives side 0
        // here and side 1 there.
        int side = ((pos = last.angle) / 262144 + 1) % 2;
        if (gameMode == 2 && blockedCells != null) {
            for (int row = 0; row < blockedCells.length; row++) {
                if (blockedCells[row][0] == color && blockedCells[row][1] == Actor.cellIds[type][side]) {
                    return;
                }
            }
        }
        if (last.cellFlags[side] == 1) {
            sprites[0].frames[color][Actor.cellIds[type][side]] = null;
        }
    }
    
    /**
     * Prepares the cell image for the side facing the current angle and records whether
     * preparation succeeded. Stone actors use colour 4.
     */
    private static void markCell(Actor actor) {
        if (actor == null) {
            return;
        }
        if (borderVisible) {
            return;
        }
        int type = actor.type;
        int color = actor.stone ? 4 : actor.color;
        int pos;
        // Shifts negative angles up by the 2097152 range so the division below is not negative.
        // For example, -262144 becomes 1835008, giving step 7 and side 1.
        if ((pos = actor.angle) < 0) {
            pos += 2097152;
        }
        int side = pos / 262144 % 2;
        sprites[0].setFrame(color, Actor.cellIds[type][side], Actor.cellIds[type][side], -1);
        if (Sprite.lastResult) {
            actor.cellFlags[side] = 1;
            return;
        }
        actor.cellFlags[side] = 0;
    }
    
    /**
     * Prepares both side cells of the oldest active actor and stores each outcome in its
     * cellFlags.
     */
    private static void refreshHud() {
        if (activeActors.size() <= 0) {
            return;
        }
        Actor first;
        int type = (first = (Actor) activeActors.elementAt(0)).type;
        int color = first.color;
        for (int side = 0; side < 2; side++) {
            sprites[0].setFrame(color, Actor.cellIds[type][side], Actor.cellIds[type][side], -1);
            if (Sprite.lastResult) {
                first.cellFlags[side] = 1;
            } else {
                first.cellFlags[side] = 0;
            }
        }
    }
    
    private static void spawnUnit() {
        // While blocked, spawning waits for the boss to reach state 2 or 5 with actionMode below
        // 3. The spawn line then moves to fadeStart.
        if (blocked) {
            if (boss.state <= 1) {
                return;
            }
            if (actionMode >= 3) {
                return;
            }
            if (boss.state != 2 && boss.state != 5) {
                return;
            }
            viewTop = MathUtil.toFixed(fadeStart);
        }
        if (bossDefeated && Actor.locked) {
            return;
        }
        if (Actor.halted) {
            return;
        }
        if (!spawnReady) {
            return;
        }
        // The head of actorList is the preview unit. Levels 55 and 54 at set unitCount counts, and
        // the defeated boss, replace it with a fixed unit.
        Actor template = (Actor) actorList.elementAt(0);
        if (unitCount == 0 && currentLevel == 55) {
            template = new Actor(new int[]{0, 0}, 0, 0);
            addEffect(0, 19, 21, 120, 163, 0);
        }
        if (unitCount == 4 && currentLevel == 54) {
            template = new Actor(new int[]{0, 0}, 1, 0);
        }
        if (bossDefeated) {
        	template = new Actor(new int[]{0, 0}, 1, 0);
        }
        player = new Actor();
        player.copyFrom(template);
        if (showHelp || flags[15] == 3) {
            player.tint = Actor.colorValues[template.color];
            showHelp = false;
        }
        if (blocked && player.color == 4) {
            Actor current = player;
            player.color = 0;
            current.baseColor = 0;
            player.tint = Actor.colorValues[template.color];
        }
        eventQueue.addElement(player);
        // Random x around screen centre 120 within Actor.spawnMinX..spawnMaxX.
        int spawnX = MathUtil.toFixed(120 + MathUtil.randomInt(Actor.spawnMinX, Actor.spawnMaxX));
        if (bossDefeated) {
        	spawnX = Actor.current.pos[0];
        	setAnimation(39);
        }
        MathUtil.set(player.pos, spawnX, viewTop);
        player.angle = MathUtil.toFixed(Actor.startAngles[template.type]);
        if (Actor.rotationMode == 1 && !bossDefeated) {
            player.angle = 262144 * MathUtil.randomInt(0, 8);
        }
        player.refresh();
        int height = player.getBottom();
        // Lifts the actor so its bottom sits exactly on the spawn line viewTop.
        player.pos[1] -= height - viewTop;
        player.refresh();
        player.cells = player.bounds();
        player.state = 0;
        MathUtil.set(player.velocity, 0, Actor.fallSpeed);
        if (paused2) {
            player.ghost = true;
        }
        player.id = idCounter++;
        activeActors.addElement(player);
        // While Actor.locked, focus stays on the previous actor.
        if (!Actor.locked) {
            Actor.focused = player;
            Actor.focusChanged = true;
        }
        // Drops the used preview and appends a new one, so the queue length stays the same.
        actorList.removeElementAt(0);
        actorList.addElement(createUnit());
        resetTracks();
        if (blocked) {
            autoAdvance = true;
        }
        // Overlap is resolved before the raised and tutorial placements below, which set y
        // afterwards.
        addEntity(player);
        if (player.raised) {
            player.pos[1] = viewTop + MathUtil.toFixed(40);
        }
        // Counted before the tests below, so they see the count including this spawn.
        hasItem++;
        if (currentLevel == 54) {
            if (hasItem == 0) {
                animFrame2 = 0;
                player.pos[1] = viewTop - MathUtil.toFixed(50);
                player.refresh();
            }
            if (hasItem == 3) {
                animFrame2 = 6;
                player.pos[1] = viewTop - MathUtil.toFixed(50);
                player.refresh();
            }
            if (hasItem == 5) {
                animFrame2 = 7;
                player.pos[1] = viewTop - MathUtil.toFixed(50);
                player.refresh();
            }
            if (tutorialHint) {
                tutorialHint = false;
            }
            if (levelReady) {
                levelReady = false;
            }
        }
        int alt = currentLevel == 56 && unitCount == 4 ? 1 : 0;
        if (blocked) {
            Panel panel;
	        (panel = takeEntity()).layer = 5;
	        panel.posX = MathUtil.toFixed(120);
	        panel.posY = MathUtil.toFixed(285);
	        panel.variant = 9;
	        panel.setAnimation(20, panel.variant);
	        panel.state = 2;
	        panel.target = new Actor(new int[]{panel.posX, panel.posY}, 34, 2);
            panel.target.refresh();
	        entities.addElement(panel);
        }
        // && binds tighter than ||. A bonus comes from a forced type, the level 56 alternate, a
        // random roll (non-colour-4 unit with pending spawns), or hasItem 0 on level 1 or with a
        // focusIndex. On level 56 only from the second spawn on, non-colour-4 and before
        // allowInput. Level 56 always needs hasItem >= 2.
        if ((forcedType != -1 || alt != 0 || MathUtil.randomInt(0, 100) < randomChance 
        && player.color != 4 && hasPendingSpawns() || (currentLevel == 1 || focusIndex >= 0) 
        && hasItem == 0 || hasItem >= 2 && player.color < 4 && !allowInput && currentLevel == 56) 
        && (currentLevel != 56 || hasItem >= 2)) {
            int pickedType = pickWeightedIndex();
            if (focusIndex >= 0) {
                pickedType = focusIndex;
            }
            // The label is picked before slot 8 is mapped to type 1, so slot 8 keeps its own text.
            lastLine = labels[88 + pickedType];
            if (8 == pickedType) {
                pickedType = 1;
            }
            // forcedType applies to one spawn and is then cleared.
            if (forcedType != -1) {
                pickedType = forcedType;
                forcedType = -1;
            }
            spawnEntity(0, player.pos[0], player.pos[1], 5, pickedType);
            // The first bonus turns on allowInput and plays its introduction once.
            if (!allowInput) {
                allowInput = true;
                setAnimation(15);
                addEffect(0, 19, 19, toScreenX(player.pos[0]), toScreenY(player.pos[1]) + 30, 1);
            } else if (focusIndex >= 0) {
                setAnimation(57);
            }
        }
        unitCount++;
        Actor.dropCounter = 0;
        // Clears both bonus slots for the new unit.
        for (int side = 0; side < 2; side++) {
            int[] bonusCounts = Actor.bonusCounts;
            int[] bonusLevels = Actor.bonusLevels;
            Actor.bonusTypes[side] = -1;
            bonusLevels[side] = -1;
            bonusCounts[side] = -1;
        }
        // Ten-slot ring of effects, where each new one overwrites the oldest.
        if (player.color == 4) {
            effectIndex = (effectIndex + 1) % 10;
            effectKinds[effectIndex] = 2;
            effectTimes[effectIndex] = lastTime;
            effectX[effectIndex] = toScreenX(bonusKind);
            effectY[effectIndex] = Actor.current.pos[1];
            effectLife[effectIndex] = 90;
        }
    }
    
    /**
     * Spawns alternately from the left and right start points, switching limit, start x and colour
     * each call.
     */
    private static void spawnAlternateUnit() {
        if (isAnimating()) {
            return;
        }
        if (bossMode && 0 > background.state) {
            return;
        }
        Actor template = (Actor) actorList.elementAt(0);
        player = new Actor();
        player.copyFrom(template);
        Actor.activeLimit = alternate ? Actor.leftLimit : Actor.rightLimit;
        int startX = alternate ? Actor.leftStartX : Actor.rightStartX;
        int rnd;
        int startY = MathUtil.displace(rnd = Actor.groundY(), MathUtil.toFixed(Actor.shapeData[player.type][2]));
        player.baseColor = player.color = alternate ? alternateColor : defaultColor;
        player.tint = Actor.colorValues[player.color];
        MathUtil.set(player.pos, startX, startY);
        player.angle = MathUtil.toFixed(Actor.startAngles[template.type]);
        player.state = 0;
        MathUtil.set(player.velocity, 0, Actor.fallSpeed);
        player.id = idCounter++;
        player.refresh();
        activeActors.addElement(player);
        actorList.removeElementAt(0);
        actorList.addElement(createUnit());
        alternate = !alternate;
        unitCount++;
        if (showHelp) {
            player.tint = Actor.colorValues[template.color];
            showHelp = false;
        }
        bossReady = false;
        if (bossMode && bossTimer > 30000) {
            aiStats.target = player;
            aiStats.target.carried = true;
            aiStats.target.type = 0;
            // The carried unit is forced to type 0, so its cellState is resized to that shape.
            aiStats.target.cells = new int[Actor.shapeData[aiStats.target.type].length];
            aiStats.target.refresh();
            aiStats.setState(1, 0);
            bossSpawns++;
            // bossReady is true only for the first carried spawn.
            bossReady = bossSpawns == 1;
        }
        autoAdvance = true;
        for (int side = 0; side < 2; side++) {
            int[] bonusCounts = Actor.bonusCounts;
            int[] bonusLevels = Actor.bonusLevels;
            Actor.bonusTypes[side] = -1;
            bonusLevels[side] = -1;
            bonusCounts[side] = -1;
        }
    }
    
    /**
     * Waits until no animation, lock or pending drop remains. It does nothing once the queue is
     * empty.
     */
    private static void spawnQueuedUnit() {
        if (isAnimating() || Actor.locked || Actor.pendingDrops > 0) {
            return;
        }
        if (actorList.size() <= 0) {
            return;
        }
        Actor template = (Actor) actorList.elementAt(0);
        player = new Actor();
        player.copyFrom(template);
        int spawnX = MathUtil.toFixed(120 + MathUtil.randomInt(Actor.spawnMinX, Actor.spawnMaxX));
        MathUtil.set(player.pos, spawnX, viewTop);
        player.angle = MathUtil.toFixed(Actor.startAngles[player.type]);
        if (Actor.rotationMode == 1) {
            player.angle = 262144 * MathUtil.randomInt(0, 8);
        }
        player.state = 0;
        MathUtil.set(player.velocity, 0, Actor.fallSpeed);
        activeActors.addElement(player);
        // the drop starts the clock, as in spawnUnit and spawnAlternateUnit
        autoAdvance = true;
        actorList.removeElementAt(0);
        Actor next;
        if ((next = createUnit()) != null) {
            actorList.addElement(next);
        }
        resetTracks();
        // each scripted placement holds three values: angle, x and y
        int index = player.id * 3;
        renderer.copyFrom(player);
        renderer.angle = Actor.scriptPlacements[index] << 12;
        renderer.pos[0] = MathUtil.toFixed(Actor.scriptPlacements[index + 1]);
        renderer.pos[1] = MathUtil.toFixed(Actor.scriptPlacements[index + 2]);
        unitCount++;
        Actor.dropCounter = 0;
        for (int side = 0; side < 2; side++) {
            int[] bonusCounts = Actor.bonusCounts;
            int[] bonusLevels = Actor.bonusLevels;
            Actor.bonusTypes[side] = -1;
            bonusLevels[side] = -1;
            bonusCounts[side] = -1;
        }
    }
    static Vector pendingActors;
    public static long startTime;
    public static boolean pauseRequested;
    public static long pauseTime;
    public static boolean demoMode;
    public static int textBlockHeight;
    public static int textBlockY;

    // 从队列取出下一个角色并放入场景
    private static void startNewSession() {
        // The queue head is the template. The queue is rotated at the end, head removed and a
        // fresh unit appended, so its length stays constant.
        Actor templateActor = (Actor) actorList.elementAt(0);
        // The actor held by aiStats is reused when bonusTime is positive or bonusPending is set.
        // bonusPending is cleared once used, so it forces only one reuse.
        if (bonusTime <= 0L && !bonusPending) {
            player = new Actor();
            player.copyFrom(templateActor);
        } else {
            player = aiStats.target;
            player.scoreDisplay = 0;
            player.state = 0;
            aiStats.setState(1, 0);
            if (bonusPending) {
                bonusPending = false;
            }
        }
        int spawnX = MathUtil.toFixed(120 + MathUtil.randomInt(Actor.spawnMinX, Actor.spawnMaxX));
        MathUtil.set(player.pos, spawnX + viewLeft, viewTop);
        player.angle = MathUtil.toFixed(Actor.startAngles[templateActor.type]);
        player.scoreDisplay = 0;
        MathUtil.set(player.velocity, 0, Actor.fallSpeed);
        player.refresh();
        player.cells = player.bounds();
        if (Actor.rotationMode == 1) {
            player.angle = 262144 * MathUtil.randomInt(0, 8);
        }
        // Ids only ever increase, one per spawned actor.
        player.id = idCounter++;
        activeActors.addElement(player);
        autoAdvance = true;
        actorList.removeElementAt(0);
        actorList.addElement(createUnit());
        resetTracks();
        ++unitCount;
        Actor.dropCounter = 0;
        int t = 0;

        // Both remembered entries are reset to -1, so the new session starts with no previous kind
        // or position.
        while (t < 2) {
            int[] kinds = Actor.bonusCounts;
            int[] ys = Actor.bonusLevels;
            Actor.bonusTypes[t] = -1;
            ys[t] = -1;
            kinds[t] = -1;
            ++t;
        }

    }

    public static void pauseTracks() {
        // The tracks are switched only when they are not already in state 3 or 0, so calling this
        // again does nothing. Only track 0's state is checked.
        if (buttonList[0].state != 3 && buttonList[0].state != 0) {
            buttonList[0].setState(3, 4);
            buttonList[1].setState(3, 4);
        }
    }

    public static void startChase() {
        pauseTracks();
    }

    public static void resetTracks() {
        buttonList[0].setState(1, 2);
        buttonList[1].setState(1, 2);
        resetPointers();
        clearInput();
    }

    /* ---------- 刷怪 ---------- */

    private static boolean hasPendingSpawns() {
        if (gameMode == 0 && currentLevel >= 54 && currentLevel <= 55) {
            return false;
        } else if (currentLevel == 56 && hasItem == 0) {
            return false;
        } else {
            if (blocked) {
                return false;
            } else if (isBlinking) {
                return false;
            } else {
                // The last two entries of spawnWeights are never treated as spawnable kinds.
                for (int i = 0; i < spawnWeights.length - 2; ++i) {
                    if (spawnWeights[i] > 0) {
                        return true;
                    }
                }

                return false;
            }
        }
    }


    /* ---------- 加权随机（生成单位索引） ---------- */
    private static int pickWeightedIndex() {
        int r = MathUtil.randomInt(0, 99);
        int sum = 0, pick = 0;
        // Weights are meant to add up to 100. With {30, 0, 70, …} and r = 45, index 2 is chosen.
        // If the weights add up to no more than r, nothing matches and index 0 is returned.
        for (int i = 0; i < spawnWeights.length - 2; i++) {
            if (spawnWeights[i] > 0) {
                sum += spawnWeights[i];
                if (r < sum) {
                    pick = i;
                    break;
                }
            }
        }
        return pick;
    }


    /* ---------- 工具：三角扇填充 ---------- */
    public static void drawTriangles(Graphics g, int[] pts) {
        // pts[0] is the point count, followed by x, y pairs. The shape is filled as a fan from the
        // first point, so 3 points make one triangle and fewer than 3 draw nothing.
        if (null == pts || pts[0] < 2) return;
        int x0 = toWorldX(pts[1]), y0 = toWorldY(pts[2]);
        int count = pts[0];
        for (int i = 1; i < count - 1; i++) {
            int a = 1 + (i) * 2, b = 1 + (i + 1) * 2;
            int xa = toWorldX(pts[a]), ya = toWorldY(pts[a + 1]);
            int xb = toWorldX(pts[b]), yb = toWorldY(pts[b + 1]);
            g.fillTriangle(x0, y0, xa, ya, xb, yb);
        }
    }

    // 裁剪到 240x320 屏幕范围后再绘制像素数据
    public static void drawRGBClipped(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        // Clipping to the 240x320 screen skips the hidden pixels through the offset. For example,
        // x = -10 and width 50 give offset + 10, width 40 and x = 0. A negative y skips whole rows
        // with scanLength * -y.
        if (x <= 0) {
            offset += -x;
            width += x;
            x = 0;
        } else if (x + width >= 240) {
            width -= x + width - 240;
        }
        if (y <= 0) {
            offset += scanLength * -y;
            height += y;
            y = 0;
        } else if (y + height >= 320) {
            height -= y + height - 320;
        }
        // A block entirely off screen ends with a width or height of zero or less, and nothing is
        // drawn.
        if (width > 0 && height > 0) {
            g.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
        }
    }


    private static boolean tryPlaceTile() {
        // Placing only happens when animMode is 1. A held fire press is consumed here and counts
        // as a placement on its own.
        if (animMode == 1) {
            if (fireHeld) {
                fireHeld = false;
                return true;
            }
            if (currentLevel >= 54 && currentLevel <= 56) {
                return false;
            }
            if (saveData != null) {

                // Each slot owns 10 cell bytes from offset 61: 0 is unmarked and -1 is marked. A
                // cell is marked once, so a repeated call on the same cell changes nothing but
                // still saves.
                if (saveData[61 + slotIndex * 10 + currentSlot] == 0 && outcome == 1) {
                    autoPlay = true;
                    saveData[61 + slotIndex * 10 + currentSlot] = -1;
                    ++saveData[40];
                    saveData[53 + slotIndex] = (byte) currentSlot;
                    int x = 0;
                    for (int i = 0; i < saveData[45 + slotIndex]; ++i) {
                        x += animFrames[i];
                    }
                    boolean complete = true;
                    // x is the index of the first cell of the current stage, the sum of the
                    // earlier stages' sizes. With animFrames {3, 4, …} and stage 1, cells 3..6 are
                    // checked. The stage counts as complete only when none of them is still 0.
                    for (int j = x; j < x + animFrames[saveData[45 + slotIndex]]; ++j) {
                        if (saveData[61 + slotIndex * 10 + j] == 0) {
                            complete = false;
                        }
                    }
                    if (complete) {
                        // The stage index stays below animStep. On the last stage, byte 57 + slot
                        // is set instead of advancing, and runStageScreen reads that as the
                        // slot-complete state (highlightY 4).
                        if (saveData[45 + slotIndex] < animStep - 1) {
                            ++saveData[45 + slotIndex];
                            saveData[49 + slotIndex] = 1;
                        } else {
                            saveData[57 + slotIndex] = 1;
                        }
                    }
                }

                // The save is written whenever saveData exists, even if no cell was marked.
                saveGame(true);
                return true;
            }

            return false;
        }
        return false;
    }


    private static void runIntroSequence() {
        // The four intro pages are loaded one per frame while the progress bar is shown. After the
        // fourth, the curtain cycle starts on page 0.
        if (sprites[highlightIds[0]] == null) {
            frameReady = true;
            countA = 0;
            introFrames = 4;
            // Outside a level only the menus' backdrop (sprite 8, slot 0's) is loaded.
            slotIndex = 0;
        }

        if (frameReady) {
            drawProgress(true);
            try {
                runCommand(bonusIds[countA]);
                sprites[highlightIds[countA]].setFrame(0, 0, rowCounts[countA], -1);
                sprites[highlightIds[countA]].load();
            } catch (Exception e) {
            }

            countA++;
            if (countA == 4) {
                frameReady = false;
                countA = 0;
                introState = 1;
                curtainWidth = 240;
            }
        } else {
            fillScreen(0);
            drawBackground();
            if (isAnimating()) {
                drawFrameBorder();
                return;
            }

            // The text scrolls up 2 px per frame until it reaches 200 - barOffset.
            if (barPosition > 200 - barOffset) {
                drawSelector(graphics, 0, 200, 240, 100);
                barPosition -= 2;
                drawWrappedText(introText, 120, barPosition, 16, 220, 0);
            }

            drawSelector(graphics, 0, 0, 240, 200);

            drawFrame(highlightIds[countA], sprites[highlightIds[countA]].frameIndex.length - 2, 120, 90, Sprite.ANIM_FRAMES[0], 0);
            // introState 1 shrinks the strips. State 0 then holds the page for 5000 ms, and state
            // 2 grows the strips again before moving on to the next page of 4.
            if (introState == 1) {
                if (animateCurtain(true)) {
                    introState = 0;
                    introStartTime = getTime();
                }
            } else if (introState == 2) {
                if (animateCurtain(false)) {
                    introState = 1;
                    countA = (countA + 1) % 4;
                }
            } else if (getTime() - introStartTime > 5000L) {
                introState = 2;
                curtainWidth = 0;
            }

            drawSelector(graphics, 0, 0, 240, 320);
            drawFooter(-1, 1, true);
        }
    }

    private static boolean animateCurtain(boolean closing) {
        boolean doneAnimating = false;
        boolean alternating = true;
        graphics.setColor(0);

        int y;
        // Ten alternating 20 px strips cover y 0..199, drawn from the left and right edges in
        // turn. At 20 px per frame, a full 240 px sweep takes 12 frames.
        for (y = 0; y < 200; y += 20) {
            int x = alternating ? 0 : 240 - curtainWidth;
            graphics.fillRect(x, y, curtainWidth, 20);
            alternating = !alternating;
        }

        if (closing) {
            curtainWidth -= 20;
            if (curtainWidth <= 0) {
                curtainWidth = 0;
                doneAnimating = true;
            }
        } else {
            curtainWidth += 20;
            if (curtainWidth >= 240) {
                curtainWidth = 240;
                doneAnimating = true;
            }
        }

        return doneAnimating;
    }


    private static void runStageScreen() {
        if (sprites[highlightIds[slotIndex]] == null) {
            frameReady = true;
            countA = 0;
            introFrames = 2;
        } else if (!frameReady && countA >= 0) {
            countA = 3;
        }

        if (frameReady) {
            drawProgress(true);
            collectGarbage();

            try {
                // Loading is split across frames, one case per call, so the progress bar can
                // redraw between steps. An exception is swallowed and countA still advances, so
                // a failed step does not stall the screen.
                switch (countA) {
                    case 0:
                        freeEntityPool();
                        if (sprites[32] != null) {
                            sprites[32] = null;
                        }
                        runCommand(bonusIds[slotIndex]);
                        break;
                    case 1:
                        runCommand(125 + slotIndex);
                        MathUtil.closePack();
                        break;
                    case 2:
                        sprites[highlightIds[slotIndex]].setFrame(0, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].setFrame(1, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].setFrame(2, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].load();
                        frameReady = false;
                }
            } catch (Exception e) {
            }
            countA++;
            return;
        }
        if (countA == 3) {
            targetX = 250;
            targetY = 80;
            fastMode = false;
            if (saveData[53 + slotIndex] == -1) {
                if (saveData[49 + slotIndex] == 1) {
                    highlightY = 0;
                    playSound(-1, 1);
                } else {
                    if (saveData[57 + slotIndex] == 1) {
                        highlightY = 4;
                        playSound(-1, 1);
                    } else {
                        highlightY = 1;
                    }
                }
            } else {
                highlightY = 3;
            }


            itemCount = 0;
            int i;
            // itemCount is the number of cells in stages 0 through the current stage. Stages past
            // the end of animFrames are ignored, so an out-of-range stage index cannot overrun the
            // array.
            for (i = 0; i < 0 + saveData[45 + slotIndex] + 1; i++) {
                if (i <= animFrames.length - 1) {
                    itemCount += animFrames[i];
                }
            }

            int openCell = 0;
            // openCell is the first unmarked cell. If every cell is marked, it ends on the last
            // cell, itemCount - 1. If itemCount is 0, it stays 0.
            for (i = 0; i < itemCount; i++) {
                openCell = i;
                if (saveData[61 + slotIndex * 10 + i] == 0) {
                    break;
                }
            }

            // After an autoPlay return, the cursor moves forward by at most 2 cells and never past
            // openCell. Without autoPlay, it jumps straight to openCell. autoPlay is always
            // cleared afterwards, so it affects only one entry.
            if (cursorCell[slotIndex] + 1 <= openCell && autoPlay) {
                if (cursorCell[slotIndex] + 2 <= openCell && autoPlay) {
                    cursorCell[slotIndex] += 2;
                } else {
                    cursorCell[slotIndex] += 1;
                }
            } else if (cursorCell[slotIndex] == itemCount - 1 && autoPlay) {
                cursorCell[slotIndex] -= 1;
            } else {
                cursorCell[slotIndex] = openCell;
            }

            autoPlay = false;
            targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
            targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
            blinkTimer = 0L;
            clearInput();
            // 从存档读取大端 32 位整数
            bitfieldSeed = 0;
            // Masking with 255 stops a negative byte from sign-extending over the higher bytes.
            // For example, bytes 00 00 01 02 give 258.
            bitfieldSeed = bitfieldSeed + ((saveData[144] & 255) << 24);
            bitfieldSeed = bitfieldSeed + ((saveData[145] & 255) << 16);
            bitfieldSeed = bitfieldSeed + ((saveData[146] & 255) << 8);
            bitfieldSeed = bitfieldSeed + (saveData[147] & 255);
            // clipX -1 slides the panel in, 0 holds it still and 1 slides it out. clipY moves 10
            // px per frame. The slide-in ends once clipY drops below -20, which is 27 frames from
            // 240.
            clipX = -1;
            clipY = 240;
            // highlightY 0 means a stage was just finished and 1 means free map navigation. 3
            // animates the cell recorded at byte 53 + slot, and 4 means the slot is finished.
            // These values come from the save flags checked above.
            countA = -1;
        } else {
            fillScreen(0);
            if (clipX != 0) {
                drawSelector(graphics, clipY - 10, 0, 240 - clipY + 10, 302);
                if ((clipY < -20 && clipX == -1) || (clipY > 260 && clipX == 1)) {
                    if (clipX == -1) {
                        clipX = 0;
                    } else if (clipX == 1) {
                        // Finishing a slot moves straight on to the next slot while slotIndex is
                        // below 3. Only after that does highlightY 5 go to the ending mode.
                        if (highlightY == 4 || highlightY == 5) {
                            sprites[highlightIds[slotIndex]] = null;
                            if (clipX == 1 && slotIndex < 3) {
                                ++slotIndex;
                                return;
                            }

                            if (highlightY == 5) {
                                screenMode = 60;
                                subState = 28;
                                barPosition = 300;
                                saveData[143] = 1;
                                saveGame(true);
                                setAnimation(62);
                                compactLayout = true;
                                return;
                            }

                        } else if (highlightY == 1) {
                            screenMode = 60;
                            subState = 15;
                            sprites[highlightIds[slotIndex]] = null;
                            clearInput();

                            try {
                                if (sprites[32] == null) {
                                    runCommand(35);
                                    MathUtil.closePack();
                                }
                            } catch (Exception e) {
                            }

                            resetMenu(1);
                            menuRow = slotIndex;
                            if (menuRow > 0) {
                                menuScroll = menuRow - 1;
                            } else {
                                menuScroll = 0;
                            }

                            if (menuScroll > 0) {
                                menuScroll = 0;
                            }
                        }
                        return;
                    }
                }
            } else {
                drawSelector(graphics, 0, 0, 240, 320);
            }

            drawFrame(30, 0, 120, 160, Sprite.ANIM_FRAMES[0], 0);
            drawFrame(highlightIds[slotIndex], sprites[highlightIds[slotIndex]].frameIndex.length - 1, 120, 160, Sprite.ANIM_FRAMES[0], 0);
            if (clipX == 0 && highlightY != 4) {
                drawText(labels[CodeTable.CHALLENGE_MENU[slotIndex]], 120, 5, 8209, 0);
            }

            // 得分显示
            boolean isReturnMenu = true;
            if (highlightY == 4 || highlightY == 5 || (highlightY == 0 && blinkTimer < 60L)) {
                isReturnMenu = false;
            }

            if (isReturnMenu) {
                if (hintShown) {
                    hintShown = false;
                }

                drawText(new StringBuffer().append("|0").append(labels[140]).append(" ").append(labels[273]).append("|2").append(formatNumber(totalScore)).toString(), 0, 290, 0, 0);
            }

            int i;
            switch (highlightY) {

                case 0:
                    for (i = 0; i < cellCount; i++) {
                        if (saveData[61 + slotIndex * 10 + i] == -1) {
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
                        } else {
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 1);
                        }
                    }

                    for (i = 0; i < cellCount; i++) {
                        if (i < itemCount - animFrames[saveData[45 + slotIndex]]) {
                            drawFrame(highlightIds[slotIndex], cellCount + i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
                        }
                    }
                    {
                        int t = 0;
                        if (clipX == 0) {
                            if (blinkTimer < 100L) {
                                playSound(-1, 1);
                                // The announcement is skipped by jumping blinkTimer to 60 for slot
                                // 0, or when byte 134 + slot shows it was already seen. Byte 134 +
                                // slot is set and saved once the blink phase starts. Not 133 + slot:
                                // bytes 102..133 are the 32 rewards, and 133 is reward 31.
                                if (blinkTimer == 0L && (slotIndex == 0 || (slotIndex != 0 && saveData[134 + slotIndex] == 1))) {
                                    blinkTimer = 60L;
                                }

                                if (blinkTimer < 60L) {
                                    if (blinkTimer == 0L) {
                                        textBlockHeight = 0;
                                        centerText = false;
                                        i = 0;
                                        // The label offset is uneven: slots 1 and 2 add 1 and slot
                                        // 3 adds 3. So slots 0..3 read labels 64, 66, 67 and 70.
                                        if (slotIndex == 1) {
                                            i = 1;
                                        }
                                        if (slotIndex == 2) {
                                            i = 1;
                                        }
                                        if (slotIndex == 3) {
                                            i = 3;
                                        }
                                        drawWrappedText(new StringBuffer().append(labels[141]).append(labels[64 + slotIndex + i]).append("！").toString(), 120, 90, 16, 220, 0);
                                        textBlockHeight += textHeight + 20;
                                        centerText = true;
                                        textBlockY = 60 - textBlockHeight / 2;
                                        playSound(-1, 1);
                                    }

                                    if (blinkTimer >= 6L) {
                                        t = textBlockY - textBlockHeight / 2 + 10;
                                        drawFrame(0, t - 15, 240, 50);
                                        i = 0;
                                        if (slotIndex == 1) {
                                            i = 1;
                                        }
                                        if (slotIndex == 2) {
                                            i = 1;
                                        }
                                        if (slotIndex == 3) {
                                            i = 3;
                                        }
                                        drawWrappedText(new StringBuffer().append(labels[141]).append(labels[64 + slotIndex + i]).append("！").toString(), 120, t, 16, 220, 0);
                                    }
                                } else {
                                    if (saveData[134 + slotIndex] == 0) {
                                        saveData[134 + slotIndex] = 1;
                                        saveGame(true);
                                    }

                                    // The new stage's cells are drawn on 4 frames out of every 8,
                                    // which makes them blink. t first sums the earlier stages to
                                    // find the first new cell.
                                    if (blinkTimer % 8L < 4L) {
                                        for (i = 0; i < saveData[45 + slotIndex]; i++) {
                                            t += animFrames[i];
                                        }

                                        for (i = t; i < t + animFrames[saveData[45 + slotIndex]]; i++) {
                                            drawFrame(highlightIds[slotIndex], cellCount + i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
                                        }
                                    }
                                }

                                ++blinkTimer;
                                return;
                            } else {
                                saveData[49 + slotIndex] = 0;
                                // On the last stage of any slot other than 0, the final state 5 is
                                // entered. Byte 141 stores slot + 1, capped at 6.
                                if (saveData[45 + slotIndex] >= animStep - 1 && slotIndex != 0) {
                                    if (slotIndex > 0) {
                                        highlightY = 5;
                                        if (slotIndex < 6) {
                                            setAnimation(64);
                                        } else {
                                            setAnimation(68);
                                        }
                                        saveData[141] = (byte) (slotIndex + 1);
                                        if (saveData[141] > 6) {
                                            saveData[141] = 6;
                                        }
                                    }
                                } else {
                                    highlightY = 1;
                                }
                                saveGame(true);
                            }
                        }
                        break;
                    }


                case 1:
                    showLevelInfo();
                    blinkCells(true);
                    graphics.setClip(0, 0, 240, 320);
                    if (clipX == -1) {
                        drawFooter(-1, 1, false);
                    } else if (clipX == 1) {
                        drawFooter(-1, -1, false);
                    } else {
                        drawFooter(-1, 1, false);
                        drawText(labels[284], 0, 307, 0, 0);
                    }

                    // A direction follows cellLinks[cell][0..3] only when the link lies in [0,
                    // itemCount). Negative links and links into stages not yet reached are
                    // ignored.
                    if (isPressed(1025) && cellLinks[cursorCell[slotIndex]][0] < itemCount && cellLinks[cursorCell[slotIndex]][0] >= 0) {
                        cursorCell[slotIndex] = cellLinks[cursorCell[slotIndex]][0];
                        blinkTimer = 0L;
                        targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                        targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                    }
                    if (isPressed(65538) && cellLinks[cursorCell[slotIndex]][1] < itemCount && cellLinks[cursorCell[slotIndex]][1] >= 0) {
                        cursorCell[slotIndex] = cellLinks[cursorCell[slotIndex]][1];
                        blinkTimer = 0L;
                        targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                        targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                    }
                    if (isPressed(4100) && cellLinks[cursorCell[slotIndex]][2] < itemCount && cellLinks[cursorCell[slotIndex]][2] >= 0) {
                        cursorCell[slotIndex] = cellLinks[cursorCell[slotIndex]][2];
                        blinkTimer = 0L;
                        targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                        targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                    }
                    if (isPressed(16392) && cellLinks[cursorCell[slotIndex]][3] < itemCount && cellLinks[cursorCell[slotIndex]][3] >= 0) {
                        cursorCell[slotIndex] = cellLinks[cursorCell[slotIndex]][3];
                        blinkTimer = 0L;
                        targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                        targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                    }

                    if (isPressed(2105360) && clipX != 1 && clipX != -1) {
                        highlightY = 2;
                        blinkTimer = 0L;
                        fastMode = true;
                    }

                    if (isPressed(1048576) && !fastMode) {
                        clipX = 1;
                    }
                    break;
                case 2:
                    showLevelInfo();
                    if (blinkCells(false)) {
                        clearInput();
                        initLevel();
                    }
                    break;
                case 3:
                    resetPointers();
                    for (i = 0; i < cellCount; i++) {
                        if (saveData[61 + slotIndex * 10 + i] == -1 && i != saveData[53 + slotIndex]) {
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
                        } else {
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 1);
                        }
                    }

                    if (clipX == 0) {
                        int t1;
                        int t2;
                        int t3;
                        int t4;

                        if (blinkTimer < 68L) {
                            if (blinkTimer >= 10L) {
                                drawFrame(highlightIds[slotIndex], saveData[53 + slotIndex], 120, 160, Sprite.ANIM_FRAMES[0], 0);
                                if (blinkTimer < 32L) {
                                    t1 = 160;
                                    t2 = sprites[highlightIds[slotIndex]].frameY(saveData[53 + slotIndex], 0);
                                    t3 = t1 + t2;
                                    // Between blinkTimer 10 and 31, the clip over the newly marked
                                    // cell shrinks linearly over 22 frames. At t = 10 the full
                                    // height is covered, and at t = 21 about half is. The
                                    // animation runs along the clip's bottom edge every 20 px.
                                    t1 = (int) (sprites[highlightIds[slotIndex]].frameHeight(saveData[53 + slotIndex]) * (32L - blinkTimer) / 22L);
                                    graphics.setClip(0, t3, 240, t1);
                                    drawFrame(highlightIds[slotIndex], saveData[53 + slotIndex], 120, 160, Sprite.ANIM_FRAMES[0], 1);
                                    graphics.setClip(0, 0, 240, 320);
                                    t2 = sprites[highlightIds[slotIndex]].frameWidth(saveData[53 + slotIndex]);
                                    t4 = 120 + sprites[highlightIds[slotIndex]].frameX(saveData[53 + slotIndex]);
                                    t2 += t4;

                                    for (i = t4 + 5; i < t2; i += 20) {
                                        drawSpriteAnim(16, 10, lastTime, i, t3 + t1);
                                    }
                                }
                            } else {
                                drawFrame(highlightIds[slotIndex], saveData[53 + slotIndex], 120, 160, Sprite.ANIM_FRAMES[0], 1);
                            }

                            ++blinkTimer;
                        } else {
                            // After 68 frames, the next state follows the save flags in the same
                            // order as setup: stage done (0), then slot done (4), otherwise
                            // navigation (1). Byte 53 + slot is cleared so the animation runs only
                            // once.
                            highlightY = saveData[49 + slotIndex] == 1 ? 0 : (saveData[57 + slotIndex] == 1 ? 4 : 1);
                            if (highlightY == 4) {
                                playSound(-1, 1);
                                textBlockHeight = 0;
                                centerText = false;
                                drawWrappedText(labels[128], 120, 0, 16, 220, 0);
                                textBlockHeight += textHeight + 10;
                                centerText = true;
                                textBlockY = 60 - textBlockHeight / 2;
                            }

                            saveData[53 + slotIndex] = -1;
                            blinkTimer = 0L;
                            saveGame(true);
                        }

                        t1 = 0;
                        if (saveData[49 + slotIndex] == 1) {
                            t1 = animFrames[saveData[45 + slotIndex]];
                        }

                        for (i = 0; i < cellCount; i++) {
                            if (i < itemCount - t1) {
                                drawFrame(highlightIds[slotIndex], cellCount + i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
                            }
                        }
                    }
                    break;
                case 4:
                    drawSpriteAnim(30, 0, lastTime, 120, 160);
                    drawFrame(highlightIds[slotIndex], sprites[highlightIds[slotIndex]].frameIndex.length - 1, 120, 160, Sprite.ANIM_FRAMES[0], 0);

                    for (i = 0; i < cellCount; i++) {
                        drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
                    }

                    if (clipX == 0) {
                        // The completion text is shown for 80 frames, with a gap of frames 40..45.
                        // After that, slots below 6 slide out and higher slots return to
                        // navigation.
                        if (blinkTimer < 80L) {
                            ++blinkTimer;
                            if (blinkTimer < 40L) {
                                drawText("关卡完成！", 120, 130, 16, 0);
                            } else if (blinkTimer >= 46L) {
                                drawText("关卡完成！", 120, 130, 16, 0);
                                centerText = false;
                                drawWrappedText(labels[128], 120, 65 + 8, 16, 220, 0);
                                centerText = true;
                                drawFrame(0, 65, 240, textHeight + 10);
                                drawWrappedText(labels[128], 120, 65 + 8, 16, 220, 0);
                                graphics.setClip(0, 0, 240, 320);
                            }
                            break;
                        } else {
                            if (slotIndex < 6) {
                                clipX = 1;
                            } else {
                                highlightY = 1;
                            }

                            // Setting the flag to 2 instead of 0 stops the slot-complete state
                            // from being chosen again, because it is entered only when the flag is
                            // 1.
                            saveData[57 + slotIndex] = 2;
                            saveGame(true);
                            clearInput();
                            break;
                        }
                    }
                    break;
                case 5:
                    blinkCells(false);
                    if (isAnimating()) {
                        drawFrameBorder();
                        break;
                    } else {
                        clipX = 1;
                        if (slotIndex == 6) {
                            unlockRewards(30);
                        }
                        clearInput();
                    }
                    break;
            }

            if ((highlightY == 1 || highlightY == 2) && clipX == 0) {
                // The cursor moves up to 10 px per frame toward its target. Animation frame 6 is
                // shown when it has arrived, 7 while it moves right, and 8 otherwise.
                curX = MathUtil.approach(curX, 10, targetX);
                curY = MathUtil.approach(curY, 10, targetY);
                i = 8;
                if (curX < targetX) {
                    i = 7;
                }
                if (curX == targetX && curY == targetY) {
                    i = 6;
                }
                drawSpriteAnim(13, i, lastTime, curX, curY);
            }

            if (clipX != 0) {
                clipY += clipX * 10;
            }

        }
    }

    private static void initLevel() {
        screenMode = 4;
        currentSlot = cursorCell[slotIndex];
        currentLevel = animOrder[cursorCell[slotIndex]];
        animMode = 1;
        int z = 0;
        // Kind 9 takes its real kind from spinTable for the slot and turns on fastMode.
        if ((z = animFramesAlt[cursorCell[slotIndex]]) == 9) {
            z = spinTable[slotIndex];
            fastMode = true;
        }
        // These flags are only ever set here, never cleared.
        if (z == 3 || z == 4) dirty2 = true;
        else if (z == 2) {
            hasBonus = true;
            hasHint = true;
        }
        if (currentLevel == 12 || currentLevel == 17 || currentLevel == 52 ||
                currentLevel == 35 || currentLevel == 43 || currentLevel == 2)
            pendingLoad = true;
        sprites[30] = null;
        sprites[highlightIds[slotIndex]] = null;
        clearInput();
        try {
            setCondFlag(0, 3);
            // The slot is passed as a single bit, 1 << slotIndex.
            setCondFlag(2, 1 << slotIndex);
            buildHint();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void showLevelInfo() {
        int i = 0;
        for (int j = 0; j < slotIndex; j++)
            i += pieceCosts[j];
        // The displayed number counts the pieces of earlier slots plus the 1-based cursor cell.
        // For example, pieceCosts {10, 8}, slotIndex 2 and cursor 3 give 10 + 8 + 4 = 22.
        int k = i + (cursorCell[slotIndex] + 1);
        int l = (saveData[61 + slotIndex * 10 + cursorCell[slotIndex]] != 0) ? 2 : 1;
        if (clipX == 0) {
            hudText = "|0" + labels[199] + " " + k + "|" + l + "  " +
                    labels[36 + animFramesAlt[cursorCell[slotIndex]]];
            drawText(hudText, 236, 35, 32, 0);
            hudLevel = k;
        }
    }

    /**
     * Returns true only on the call where blinkTimer equals 25. With flag false, the highlight
     * stays on for ticks 0 to 10. It then blinks on 2 of every 4 ticks through tick 20, and stays
     * on from 21 to 25. With flag true, it shows on 6 of every 10 ticks and never returns true.
     */
    private static boolean blinkCells(boolean flag) {
        boolean result = false;
        hasItems = flag;
        for (int i = 0; i < cellCount; i++) {
            if (i < itemCount) {
                if (i == cursorCell[slotIndex]) {
                    // A nonzero saved byte for a cell draws frame 0, otherwise frame 1.
                    if (saveData[61 + slotIndex * 10 + cursorCell[slotIndex]] == 0) {
                        drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 1);
                    } else {
                        drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
                    }
                    if (flag) {
                        if (blinkTimer++ % 10L < 6L)
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 2);
                        continue;
                    }
                    if (blinkTimer <= 10L || (blinkTimer > 10L && blinkTimer <= 20L &&
                            blinkTimer % 4L < 2L) || (blinkTimer > 20L && blinkTimer <= 25L))
                        drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 2);
                    if (blinkTimer == 25L)
                        result = true;
                    blinkTimer++;
                    continue;
                }
                if (saveData[61 + slotIndex * 10 + i] != 0) {
                    drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
                    continue;
                }
            }
            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.ANIM_FRAMES[0], 1);
        }
        // The second pass draws the overlay frames that sit after the first cellCount frames.
        for (int i = 0; i < cellCount; i++) {
            if (i < itemCount)
                drawFrame(highlightIds[slotIndex], cellCount + i, 120, 160, Sprite.ANIM_FRAMES[0], 0);
        }
        return result;
    }

    /**
     * effectSlots holds 8 slots of 6 ints: active, sprite, animation, x, y and type.
     */
    public static void addEffect(int slot, int sprite, int anim, int x, int y, int type) {
        int index = slot * 6;
        effectSlots[index] = 1;
        effectSlots[index + 1] = sprite;
        effectSlots[index + 2] = anim;
        effectSlots[index + 3] = x;
        effectSlots[index + 4] = y;
        effectSlots[index + 5] = type;
    }

    private static void removeEffect(int slot) {
        effectSlots[slot * 6] = 0;
    }

    public static void removeEffectsOfType(int type) {
        // The type is checked even on inactive slots. Clearing those has no further effect.
        for (int slot = 0; slot < 8; slot++) {
            if (effectSlots[slot * 6 + 5] == type)
                removeEffect(slot);
        }
    }

    private static void updateEffects() {
        // Effects are drawn only in game mode 2.
        if (gameMode != 2) return;
        for (int i = 0; i < 8; i++) {
            int base = i * 6;
            if (effectSlots[base] == 1) {
                int sprite = effectSlots[base + 1];
                int anim = effectSlots[base + 2];
                int x = effectSlots[base + 3];
                int y = effectSlots[base + 4];

                drawSpriteAnim(sprite, anim,
                        lastTime, x, y);
            }
        }
    }

    /**
     * Mode 0 is true when every entry in the range is at least 3, and an empty range counts as
     * true. Mode 1 is true when any entry is above 0. Any other mode is true when any entry equals
     * 1. Modes other than 0 are false on an empty range.
     */
    private static boolean checkCompletion(int first, int count, int mode) {
        boolean result = false;
        if (mode == 0) {
            result = true;
            for (int entry = first; entry < first + count; entry++) {
                if (saveData[148 + entry] < 3)
                    result = false;
            }
        } else if (mode == 1) {
            for (int entry = first; entry < first + count; entry++) {
                if (saveData[148 + entry] > 0)
                    result = true;
            }
        } else {
            for (int entry = first; entry < first + count; entry++) {
                if (saveData[148 + entry] == 1)
                    return true;
            }
        }
        return result;
    }

    /**
     * A levelInfo entry is 5 ints. Index 2 is the reward kind, and 3 and 4 are targets, with -1
     * meaning none. Targets only go from 0 to 1, so a completed value of 3 is never lowered.
     * saveData[102 + i] marks the reward as claimed.
     */
    private static void unlockRewards(int entry) {
        saveData[102 + entry] = 1;
        int kind = 0;
        if ((kind = levelInfo[entry * 5 + 2]) >= 0) {
            for (int field = 3; field <= 4; field++) {
                int target = 0;
                if ((target = levelInfo[entry * 5 + field]) >= 0) {
                    if (kind < 5) {
                        if (kind == 0 && saveData[148 + target] == 0)
                            saveData[148 + target] = 1;
                        if (kind == 2 && saveData[153 + target] == 0)
                            saveData[153 + target] = 1;
                        if (kind == 3 && saveData[158 + target] == 0)
                            saveData[158 + target] = 1;
                        if (kind == 1 && saveData[163 + target] == 0)
                            saveData[163 + target] = 1;
                        if (kind == 4 && saveData[168 + target] == 0)
                            saveData[168 + target] = 1;
                    } else if (kind == 5) {
                        if (saveData[173] == 0) saveData[173] = 1;
                    } else if (kind == 6) {
                        if (saveData[174] == 0) saveData[174] = 1;
                    } else if (kind == 7) {
                        // Kind 7 opens the seven entries 175 to 181 once, guarded by entry 175.
                        if (saveData[175] == 0) {
                            for (int slot = 27; slot < 34; slot++)
                                saveData[148 + slot] = 1;
                        }
                    } else if (kind == 8 && saveData[182] == 0) {
                        saveData[182] = 1;
                    }
                }
            }
            saveGame(true);
            return;
        }
        saveGame(true);
    }

    private static void setHighlight(boolean flag) {
        if (coinCount < 0)
            return;
        int j = coinCount * 5;
        // A claimed reward returns early, so its messages are queued once.
        if (saveData[102 + coinCount] > 0)
            return;
        if (flag) {
            enqueueAction(69, coinCount, null);
        } else {
            enqueueAction(44, coinCount, null);
        }
        int k = levelInfo[j + 3];
        int i1 = levelInfo[j + 4];
        int j1 = levelInfo[j + 2];
        if (k == -1 && i1 == -1) {
            if (j1 == 7) {
                String s = labels[43];
                enqueueAction(43, 0, "&7" + s);
            }
        } else {
            String s = "&1";
            // "&2" marks an entry with a second target, "&1" one with only the first.
            if (i1 != -1) {
                s = "&2";
            }
            enqueueAction(43, 0, s + labels[36 + j1]);
        }
        unlockRewards(coinCount);
    }

    private static void checkAchievements() {
        if (maxChain >= 15) {
            coinCount = 28;
            if (saveData[102 + coinCount] == 0) {
                sequenceScripts[45][1] = 236;
                enqueueAction(45, coinCount, null);
                enqueueAction(43, 0, "&1" + labels[41]);
                unlockRewards(coinCount);
            }
        }
        // playTime is in milliseconds, so this holds below 21000.
        if (playTime / 1000 <= 20 && gameMode == 3) {
            coinCount = 29;
            if (saveData[102 + coinCount] == 0) {
                sequenceScripts[45][1] = 238;
                enqueueAction(45, coinCount, null);
                enqueueAction(43, 0, "&1" + labels[42]);
                unlockRewards(coinCount);
            }
        }

        boolean flag = true;
        // Called first so that the current level's completion mark counts in the all-complete scan
        // below.
        getUnlockTarget();
        // Entries 148 to 181 must all equal 3 to grant entry 31.
        for (int k = 148; k <= 181; k++) {
            if (saveData[k] != 3) {
                flag = false;
                break;
            }
        }
        if (flag) {
            coinCount = 31;
            if (saveData[102 + coinCount] == 0) {
                sequenceScripts[45][1] = 239;
                enqueueAction(45, coinCount, null);
                enqueueAction(43, 0, "&1" + labels[44]);
                unlockRewards(coinCount);
            }
        }
    }

    private static String getLevelLabel(int entry) {
        int kind = levelInfo[entry * 5];
        int number = levelInfo[entry * 5 + 1];
        String label = labels[241 + kind];
        // Types 1 and 9 append the entry number to the label.
        if (kind == 1 || kind == 9)
            label = label + " " + number;
        else if (kind >= 2 && kind <= 8)
            label = labels[241 + kind];
        return label;
    }

    private static boolean checkMission(int row, int mode) {
        boolean result = false;
        // Unknown entry types give false.
        switch (CodeTable.COLLECTION_MENU[row]) {
            case 36:
                result = checkCompletion(0, 5, mode);
                break;
            case 37:
                result = checkCompletion(15, 5, mode);
                break;
            case 38:
                result = checkCompletion(5, 5, mode);
                break;
            case 39:
                result = checkCompletion(10, 5, mode);
                break;
            case 40:
                result = checkCompletion(20, 5, mode);
                break;
            case 41:
                result = checkCompletion(25, 1, mode);
                break;
            case 42:
                result = checkCompletion(26, 1, mode);
                break;
            case 43:
                result = checkCompletion(27, 7, mode);
                break;
            case 44:
                result = checkCompletion(34, 1, mode);
                break;
        }

        return result;
    }

    /**
     * Returns {group, index}, with group -1 when the level maps to nothing. Progress is set to 3
     * only in outcome 1, but it is saved every time.
     */
    private static int[] getUnlockTarget() {
        int[] target = new int[]{-1, 0};
        if (currentLevel >= 58 && currentLevel <= 62) {
            target[0] = 17;
            target[1] = currentLevel - 58;
            if (outcome == 1)
                saveData[148 + (currentLevel - 58)] = 3;
        } else if (currentLevel >= 63 && currentLevel <= 67) {
            target[0] = 18;
            target[1] = currentLevel - 63;
            if (outcome == 1)
                saveData[153 + (currentLevel - 63)] = 3;
        } else if (currentLevel >= 68 && currentLevel <= 72) {
            target[0] = 19;
            target[1] = currentLevel - 68;
            if (outcome == 1)
                saveData[158 + (currentLevel - 68)] = 3;
        } else if (currentLevel >= 73 && currentLevel <= 77) {
            target[0] = 20;
            target[1] = currentLevel - 73;
            if (outcome == 1)
                saveData[163 + (currentLevel - 73)] = 3;
        } else if (currentLevel >= 78 && currentLevel <= 82) {
            target[0] = 21;
            target[1] = currentLevel - 78;
            if (outcome == 1)
                saveData[168 + (currentLevel - 78)] = 3;
        } else if (bonusUnlocked && (currentLevel == 5 || currentLevel == 12 || currentLevel == 17 || currentLevel == 27 || currentLevel == 35 || currentLevel == 43 || currentLevel == 52)) {
            target[0] = 22;
            if (currentLevel == 5) {
                target[1] = 0;
                if (outcome == 1)
                    saveData[175] = 3;
            }
            if (currentLevel == 12) {
                target[1] = 6;
                if (outcome == 1)
                    saveData[181] = 3;
            }
            if (currentLevel == 17) {
                target[1] = 1;
                if (outcome == 1)
                    saveData[176] = 3;
            }
            if (currentLevel == 27) {
                target[1] = 2;
                if (outcome == 1)
                    saveData[177] = 3;
            }
            if (currentLevel == 35) {
                target[1] = 4;
                if (outcome == 1)
                    saveData[179] = 3;
            }
            if (currentLevel == 43) {
                target[1] = 5;
                if (outcome == 1)
                    saveData[180] = 3;
            }
            if (currentLevel == 52) {
                target[1] = 3;
                if (outcome == 1)
                    saveData[178] = 3;
            }
        } else if (currentLevel >= 83 && currentLevel <= 85) {
            target[0] = 16;
            if (currentLevel == 83) {
                target[1] = 5;
                if (outcome == 1)
                    saveData[173] = 3;
            }
            if (currentLevel == 84) {
                target[1] = 6;
                if (outcome == 1)
                    saveData[174] = 3;
            }
            if (currentLevel == 85) {
                target[1] = 8;
                if (outcome == 1)
                    saveData[182] = 3;
            }
        }
        saveGame(true);
        return target;
    }

    // true writes saveData to the record store, false reads it back
    static void saveGame(boolean flag) {
        try {
            recordStore = RecordStore.openRecordStore("WonBloxx", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            int j = 0;
            if (!recordEnum.hasNextElement()) {
                resetProgress();
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            if (flag) {
                if (recordEnum.hasNextElement()) {
                    j = recordEnum.nextRecordId();
                    recordStore.setRecord(j, saveData, 0, saveData.length);
                }
            } else if (recordEnum.hasNextElement()) {
                j = recordEnum.nextRecordId();
                recordStore.getRecord(j, saveData, 0);
            }
            recordStore.closeRecordStore();
            recordEnum.destroy();
            recordStore = null;
            recordEnum = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears bytes 5 to 1239, so saveData must hold at least 1240 bytes. Bytes 1 to 4 keep their
     * values.
     */
    private static void resetProgress() {
        levelScore = 0;
        totalScore = 0;
        hintShown = true;
        cheatMode2 = false;
        for (int i = 5; i < 1240; i++)
            saveData[i] = 0;
        saveData[0] = 1;
        saveData[27] = 1;
        saveData[28] = 0;
        saveData[29] = 1;
        saveData[30] = 1;
        saveData[31] = 1;
        for (int j = 0; j < 4; j++) {
            saveData[45 + j] = 0;
            saveData[49 + j] = 1;
            saveData[53 + j] = -1;
        }

        for (int k = 0; k < 4; k++)
            saveData[49 + k] = 1;

        for (int l = 0; l < 4; l++) {
            int i1 = 61 + l * 10;
            for (int j1 = 0; j1 < 10; j1++)
                saveData[i1++] = 0;
        }
        // The cursor starts at cell 0 in every one of the 7 slots.
        cursorCell = new int[7];
        saveData[141] = 0;
        saveData[142] = 0;
        autoPlay = false;
        outcome = 0;
    }

    /**
     * A started slot marks its 10 cells -1, while a reset leaves them 0.
     */
    private static void initSlot(int slot) {
        saveData[45 + slot] = (byte) (speedTable[slot] - 1);
        saveData[49 + slot] = 0;
        saveData[53 + slot] = 1;
        saveData[57 + slot] = 1;
        int base = 61 + slot * 10;
        for (int cell = 0; cell < 10; cell++) {
            saveData[base++] = -1;
        }
    }

    // index of the first rule set whose (value, comparison, target) triples all hold
    private static int computeRating() {
        int[][] rules = ratingRules[gameMode];
        if (blocked)
            rules = ratingRules[5];
        for (int i = 0; i < rules.length; i++) {
            boolean holds = true;
            int[] rule = rules[i];
            int triples = rule.length / 3;
            if (triples == 0) return 3;
            for (int k = 0; k < triples; k++) {
                int l = k * 3;
                int value = stats[rule[l]];
                int comparison = rule[l + 1];
                int target = rule[l + 2];
                if (rule[l] == 2)
                    target = timeLimit * target / 4096;
                // Triples on counter 1 are ignored unless canMove is set.
                if (canMove || rule[l] != 1)
                    holds &= (comparison == 0 && value == target) || (comparison == 1 && value < target) || (comparison == 2 && value > target);
            }
            if (holds)
                return i;
        }
        return labels[190].charAt(3);
    }

    private static void resetStats() {
        bonusTotal = 0;
        playTime = 0;
        maxChain = 0;
        unitCount = 0;
        bonusB = 0;
        maxMultiplier = 0;
        comboCount = 0;
        resetCount = 0;
        resultSaved = false;
    }

    /**
     * Turns milliseconds into m:ss. For example, 125000 becomes "2:05".
     */
    private static String formatTime(int ms) {
        int minutes = ms / 1000 / 60;
        String secondsText = null;
        int seconds = ms / 1000 % 60;
        if (seconds > 9)
            secondsText = "" + seconds;
        else
            secondsText = "0" + seconds;
        return "" + minutes + ":" + secondsText;
    }

    /**
     * Values of 1000 and up are split into 3-digit groups, separated by labels[275]. For example,
     * 1234567 gives "1", "234" and "567", and 5007 gives "5" and "007". Values below 1000 are
     * unchanged.
     */
    private static String formatNumber(int value) {
        String text = "" + value;
        int j = 0;
        if (value >= 1000)
            if (value < 1000000) {
                if (value < 10000) {
                    if (value % 1000 == 0)
                        text = "000";
                    else
                        text = "" + value % 1000;
                    for (j = text.length(); j < 3; j++)
                        text = "0" + text;
                    text = "" + value / 1000 + labels[275] + text;
                } else {
                    if (value % 1000 == 0)
                        text = "000";
                    else
                        text = "" + value % 1000;
                    for (j = text.length(); j < 3; j++)
                        text = "0" + text;
                    text = "" + value / 1000 + labels[275] + text;
                }
            } else {
                String units;
                if (value % 1000 == 0)
                    units = "000";
                else
                    units = "" + value % 1000;
                for (j = units.length(); j < 3; j++)
                    units = "0" + units;
                if (value % 1000000 == 0)
                    text = "000";
                else
                    text = "" + value % 1000000 / 1000;
                for (j = text.length(); j < 3; j++)
                    text = "0" + text;

                text = "" + value / 1000000 + labels[275] + text + labels[275] +
                        units;
            }
        return text;
    }

    private static String appendPercent(String s) {
        return s + "%";
    }

    /**
     * Returns -1 when the level is not in cellState.
     */
    private static int findStageIndex(int level) {
        for (int cell = 0; cell < cellState.length; cell++) {
            if (level == cellState[cell])
                return cell;
        }

        return -1;
    }

    private static void clearCache() {
        // resultSaved makes this run once per result. resetStats clears the flag again.
        if (resultSaved)
            return;
        stopSound();
        blinkTimer = 0L;
        // gameMode is saved here because it is repointed at 5, 6, 8 or 7 to choose a table row,
        // then restored before saving.
        int i = gameMode;
        enqueueAction(53, 0, null);
        setHighlight(false);
        checkAchievements();

        int j = findStageIndex(currentLevel);
        tryPlaceTile();
        boolean flag = !bonusUnlocked && (currentLevel < 54 || currentLevel > 56);
        if (!flag && !offerTutorial) {
            if (currentLevel >= 58 && currentLevel <= 85 || j >= 0) {
                // The row offset is (level minus the mode's first level) times the columns per
                // row. For example, first level 58, level 60 and 3 columns give offset 6.
                int k = gridBounds[gameMode * 2];
                int k1 = currentLevel - k;
                int i1 = columnData[gameMode * columnCount];
                int j1 = k1 * i1;
                if (currentLevel > 82) {
                    if (currentLevel == 83)
                        gameMode = 5;
                    if (currentLevel == 84)
                        gameMode = 6;
                    if (currentLevel == 85)
                        gameMode = 8;
                    k = gridBounds[gameMode * 2];
                    k1 = currentLevel - k;
                    i1 = columnData[gameMode * columnCount];
                    j1 = k1 * i1;
                }
                if (j >= 0) {
                    gameMode = 7;
                    k1 = j;
                    i1 = columnData[gameMode * columnCount];
                    j1 = k1 * i1;
                }
                // columnData holds, per mode, a column count followed by one kind per column.
                // Kinds 1, 2 and 4 keep the higher value. Kind 3 keeps the lower value, and a
                // stored 0 means unset.
                for (int l1 = 0; l1 < i1; l1++) {
                    int i2 = bestTimes[gameMode][j1 + l1];
                    int j2 = columnData[gameMode * columnCount + l1 + 1];
                    if (1 == j2)
                        bestTimes[gameMode][j1 + l1] = Math.max(i2, bonusTotal);
                    if (2 == j2)
                        bestTimes[gameMode][j1 + l1] = Math.max(i2, maxChain);
                    if (3 == j2) {
                        if (i2 == 0) i2 = 0x7fffffff;
                        bestTimes[gameMode][j1 + l1] = Math.min(i2, playTime);
                    }
                    if (4 == j2)
                        bestTimes[gameMode][j1 + l1] = Math.max(i2, maxMultiplier);
                }
            }
        } else {
            totalScore = levelScore;
            // The cap keeps totalScore within eight digits.
            if (totalScore >= 99999999)
                totalScore = 99999999;
            totalPlayTime += playTime;
            bestChain = Math.max(bestChain, maxChain);
            totalUnits += unitCount;
            extraD += bonusB;
        }
        getUnlockTarget();
        gameMode = i;
        // This block is 5 ints of 4 bytes, bytes 184 to 203. Keep the order and offsets the same
        // as in readFromBuffer.
        writeStats(saveData, 184);
        readLevelGrid(saveData, 216);
        saveGame(true);
        resultSaved = true;
    }

    private static void writeStats(byte[] buf, int off) {
        writeIntBE(buf, off, totalScore);
        writeIntBE(buf, off + 4, totalPlayTime);
        writeIntBE(buf, off + 8, bestChain);
        writeIntBE(buf, off + 12, totalUnits);
        writeIntBE(buf, off + 16, extraD);
    }

    /**
     * Reads the same five fields, in the same order and at the same offsets, as writeStats.
     */
    private static void readFromBuffer(byte[] buf, int off) {
        totalScore = readIntBE(buf, off);
        totalPlayTime = readIntBE(buf, off + 4);
        bestChain = readIntBE(buf, off + 8);
        totalUnits = readIntBE(buf, off + 12);
        extraD = readIntBE(buf, off + 16);
    }

  private static void drawTotals() {
    drawHelp();
    drawText(labels[34], 120, 20, 8209, 0);
    stats[0] = totalScore;
    stats[1] = bestChain;
    stats[2] = totalPlayTime;
    stats[3] = totalUnits;
    stats[4] = extraD;
    stats[5] = maxMultiplier;
    comboCount = (int) (comboCount + frameDelta);
    // Capped at 1500.
    comboCount = Math.min(comboCount, 1500);
    int y = 90;
    drawText(labels[279], 30, 90, 0, 0);
    // Percentage from a count out of 28, e.g. 14 gives 50.
    drawText(appendPercent("" + saveData[40] * 100 / 28), 220, 90, 33, 0);
    y += 20;
    for (int stat = 0; stat < 7; stat++) {
      // Only the stats 1, 2 and 4 are listed on this screen.
      if ((0x16 & 1 << stat) != 0) {
        String value = "" + stats[stat];
        if (stat == 0) {
          value = formatNumber(stats[stat]);
        }
        if (2 == stat) {
          value = formatTime(stats[stat]);
        }
        drawText(labels[statLabels[stat]], 30, y, 0, 0);
        drawText(value, 220, y, 33, 0);
        y += 20;
      }
    }
    drawText(labels[statLabels[7]], 30, y, 0, 0);
    drawText("" + formatNumber(totalScore), 220, y, 33, 0);
    drawFooter(-1, 1, true);
  }

  private void drawTutorialEnd() {
    if (!isAnimating()) {
      if (currentLevel == 56) {
        setAnimation(66);
      } else {
        // Level 54 maps to animation 36 and level 55 to 37. For 55 the cache is cleared at once
        // and 66 is set instead.
        setAnimation(36 + currentLevel - 54);
        if (currentLevel == 55) {
          cache = null;
          setAnimation(66);
          menuRow = 1;
        } else {
          menuRow = 0;
        }
      }
    }
    fillScreen(7985147);
    graphics.setColor(16777215);
    drawFrameBorder();
    if (getNow() - lastDrawTime > idleTimeout
        && animState == 2
        && animId != 42
        && animId != 66) {
      drawFooter(-1, -1, false);
      // transitionStep is forced to -1 only while the two labels are drawn, then restored.
      int savedTransition = transitionStep;
      transitionStep = -1;
      drawSlotLabel(120, centerX - 25, 0, labels[11]);
      drawSlotLabel(120, centerX + 15, 1, labels[12]);
      transitionStep = savedTransition;
      // Each touch band is 164 by 23 pixels, at y 160 and 199. A tap selects that option and fakes
      // a press and release of key 53, the number 5 key.
      if (isReleasedIn(36, 160, 164, 23, true)) {
        if (menuRow == 0) {
          keyPressed(53);
          keyReleased(53);
        } else {
          menuRow = 0;
          keyPressed(53);
          keyReleased(53);
        }
      } else if (isReleasedIn(36, 199, 164, 23, true)) {
        if (menuRow == 1) {
          keyPressed(53);
          keyReleased(53);
        } else {
          menuRow = 1;
          keyPressed(53);
          keyReleased(53);
        }
      }
      // Either key mask flips menuRow between 0 and 1.
      if (isPressed(1025) || isPressed(65538)) {
        menuRow = menuRow == 1 ? 0 : 1;
      }
      // The menuRow 0 path always returns, so only menuRow 1 reaches setAnimation(42).
      // Clearing cache first keeps setAnimation from ignoring the call.
      if (isPressed(2105360)) {
        stopSound();
        cache = null;
        if (menuRow == 0) {
          slotIndex = 0;
          screenMode = 4;
          if (currentLevel == 54) {
            currentLevel = 55;
          }
          try {
            setCondFlag(0, 3);
            setCondFlag(2, 1 << slotIndex);
            buildHint();
            return;
          } catch (Exception ex) {
            Exception e = ex;
            ex.printStackTrace();
            return;
          }
        }
        setAnimation(42);
      }
    }
  }

  private static void drawStatsScreen() {
    clearCache();
    if (sprites[0].frames != null) {
      for (int i = 0; i < sprites[0].frames.length; i++) {
        sprites[0].frames[i] = null;
      }
      sprites[0].frames = (Image[][]) null;
    }

    fillScreen(7985147);
    graphics.setColor(16777215);
    drawText(labels[198], 120, 20, 8208, 0);
    stats[0] = bonusTotal;
    stats[1] = maxChain;
    stats[2] = playTime;
    stats[3] = unitCount;
    stats[4] = bonusB;
    stats[5] = maxMultiplier;
    stats[6] = resetCount;

    comboCount = (int) (comboCount + frameDelta);
    // One more row is revealed every 500 time units.
    int revealed = comboCount / 500;
    // statMasks gives a bit mask per game mode. When blocked, only stat 2 is shown.
    int visibilityMask = statMasks[gameMode];
    if (blocked) {
      visibilityMask = 4;
    }

    if (gameMode == 0 && flags[10] == 1 || bossSeen) {
      // -65 is ~64, so this clears bit 6 and hides stat 6.
      visibilityMask &= -65;
    }

    int y = 70;
    // dirty makes the sound play only on the first frame of this screen.
    if (!dirty) {
      playSound(-1, 1);
      dirty = true;
    }

    int displayedCount = 0;
    boolean unlockedOverride = gameMode == 0 && flags[15] == 1;
    for (int statIndex = 0; statIndex < 7 && displayedCount < revealed; statIndex++) {
      if ((visibilityMask & 1 << statIndex) != 0) {
        if (!blocked && !bossSeen || statIndex != 6) {
          String displayValue = "" + stats[statIndex];
          // Stat 1 is hidden unless canMove is set, gameMode is 2, or flag 15 is set in mode 0.
          if (canMove
              || statIndex != 1
              || gameMode == 2
              || unlockedOverride) {
            if (2 == statIndex) {
              displayValue = formatTime(stats[statIndex]);
            }

            if (5 == statIndex) {
              displayValue = appendPercent(displayValue);
            }

            drawText(labels[statLabels[statIndex]], 30, y, 0, 0);
            if (0 != statIndex && 6 != statIndex) {
              drawText(displayValue, 220, y, 33, 0);
            } else {
              drawText("" + formatNumber(stats[statIndex]), 220, y, 33, 0);
            }

            y += 20;
            displayedCount++;
          }
        }
      }
    }

    // The total row uses up a reveal step even when blocked hides it.
    if (animMode == 1 && displayedCount < revealed) {
      if (!blocked) {
        drawText(labels[statLabels[7]], 30, y, 0, 0);
        drawText("" + formatNumber(totalScore), 220, y, 33, 0);
        y += 20;
      }

      displayedCount++;
    }

    // Sprite 33 is loaded once and kept while frames stay non-null.
    if (sprites[33].frames == null) {
      int frame;
      sprites[33].setFrame(0, frame = computeRating(), frame, -1);
      sprites[33].setFrame(0, frame + 4, frame + 4, -1);
    }

    if (displayedCount < revealed) {
      y += 20;
      drawText(labels[statLabels[8]], 80, y, 0, 0);
      sprites[33].paint(graphics, computeRating(), 180, y, Sprite.ANIM_FRAMES[0]);
    }

    // Jumping to 50000 reveals every row. The local revealed keeps this frame's value, so the exit
    // check runs on a later frame at the earliest.
    if (revealed <= 8 && (isPressed(2105360) || isPressedIn(0, 0, 240, 320, true))) {
      comboCount = 50000;
    }

    startQueuedSequence();
    if (revealed < 8) {
      drawFooter(-1, -1, false);
    } else if (cache != null) {
      drawFrameBorder();
      return;
    }

    if (revealed > 8) {
      // Blinking prompt once every row is shown.
      if (lastTime % 20L < 10L) {
        drawText(labels[284], 120, 290, 16, 0);
      }

      drawFooter(-1, -1, false);
      if (isPressed(2105360) || isPressedIn(0, 0, 240, 320, true)) {
        stopSound();
        resetStats();
        screenMode = 61;
        countA = 0;
        clearInput();
      }
    }
  }

  private static void buildLevelGrid() {
    // Each table gets rows * columns cells plus one trailing slot holding the row count, which
    // drawLevelRows reads back as rowCount. Rows come from a bounds pair, e.g. bounds 3 and 7 give
    // 5 rows.
    bestTimes = new int[9][];
    for (int table = 0; table < 9; table++) {
      int rows = gridBounds[table * 2 + 1] - gridBounds[table * 2] + 1;
      int columns = columnData[table * columnCount];
      bestTimes[table] = new int[rows * columns + 1];

      for (int cell = 0; cell < rows * columns; cell++) {
        bestTimes[table][cell] = MathUtil.randomInt(0, 200);
      }

      // The last entry holds the row count.
      bestTimes[table][rows * columns] = rows;
    }
  }

  // Stores the best-times table into data, four bytes per entry, starting at offset.
  private static void readLevelGrid(byte[] data, int offset) {
    // Must visit tables and cells in the same order as writeLevelGrid so the bytes line up. The
    // trailing row count is not stored; it is rebuilt on load.
    for (int table = 0; table < 9; table++) {
      int rows = gridBounds[table * 2 + 1] - gridBounds[table * 2] + 1;
      int columns = columnData[table * columnCount];

      for (int cell = 0; cell < rows * columns; cell++) {
        writeIntBE(data, offset, bestTimes[table][cell]);
        offset += 4;
      }
    }
  }

  // Loads the best-times table from data, four bytes per entry, starting at offset.
  private static void writeLevelGrid(byte[] data, int offset) {
    if (bestTimes == null) {
      bestTimes = new int[9][];
    }

    // Existing arrays are reused, so their length must still match the current gridBounds and
    // columnData.
    for (int table = 0; table < 9; table++) {
      int rows = gridBounds[table * 2 + 1] - gridBounds[table * 2] + 1;
      int columns = columnData[table * columnCount];
      if (bestTimes[table] == null) {
        bestTimes[table] = new int[rows * columns + 1];
      }

      for (int cell = 0; cell < rows * columns; cell++) {
        bestTimes[table][cell] = readIntBE(data, offset);
        offset += 4;
      }

      // Rebuilds the trailing row count that the byte stream does not carry.
      bestTimes[table][rows * columns] = rows;
    }
  }

  private static void drawLevelSelect() {
    currentTab = keyMap[menuRow];
    if (bestTimes == null) {
      buildLevelGrid();
    }

    fillScreen(7985147);
    graphics.setColor(16777215);
    drawHeaderBar(3);
    sprites[18].paint(graphics, 1, 120, 65, Sprite.ANIM_FRAMES[0]);
    drawSpriteAnim(19, 3, lastTime, 30, 70);
    drawSpriteAnim(19, 4, lastTime, 210, 70);
    drawText(labels[digitKeys[currentTab]], 120, 65, 16, 0);
    // Must run before the arrow and key checks because it sets rowCount and resets rowOffset for
    // the current tab.
    drawLevelRows();
    if (rowOffset > 0 && currentTab != 7) {
      drawSpriteAnim(19, 1, lastTime, 120, 114);
    }

    if (rowOffset + 4 < rowCount && currentTab != 7) {
      drawSpriteAnim(19, 2, lastTime, 120, 244);
    }

    setLeftArrow(30, 70);
    setRightArrow(210, 70);
    setUpArrow(120, 114);
    setDownArrow(120, 244);
    drawFooter(-1, 1, true);
    // Tab 7 never scrolls.
    if (currentTab != 7) {
      if (isPressed(1025)) {
        rowOffset--;
        if (rowOffset < 0) {
          rowOffset = 0;
        }
      }

      if (isPressed(65538)) {
        rowOffset++;
        int visibleRows;
        // Clamps so the last page stays full, e.g. rowCount 10 allows offsets 0 to 6. With fewer
        // than 4 rows the offset stays 0.
        if (rowOffset + (visibleRows = Math.min(4, rowCount)) >= rowCount) {
          rowOffset = rowCount - visibleRows;
        }
      }
    }
  }

  private static void drawLevelRows() {
    if (lastTab != currentTab) {
      rowOffset = 0;
    }
    int columns = columnData[currentTab * columnCount];
    lastTab = currentTab;
    int[] table;
    rowCount = (table = bestTimes[currentTab])[table.length - 1];

    int y = 120;
    graphics.setColor(4934475);
    fillRectangle(8, y, 224, 4);
    y += 4;
    // Splits 174 pixels between columns with 2-pixel gaps, e.g. 3 columns give (174 - 4) / 3 = 56.
    // Column 0 is then centred at 60 + 28 = 88.
    int columnWidth = (174 - (columns - 1) * 2) / columns;
    graphics.setColor(7566195);
    fillRectangle(8, y, 224, 20);
    drawText(labels[headerLabels[0]], 33, y + 4, Graphics.HCENTER | Graphics.TOP, 0);
    for (int column = 0; column < columns; column++) {
      drawText(labels[headerLabels[columnData[currentTab * columnCount + column + 1]]], 60 + columnWidth * column + (columnWidth >> 1), y + 4, Graphics.HCENTER | Graphics.TOP, 0);
    }

    y += 20;
    int visibleRows = Math.min(4, rowCount);

    for (int row = 0; row < visibleRows; row++) {
      graphics.setColor(4934475);
      fillRectangle(8, y, 224, 2);
      y += 2;
      // Rows alternate between two fill colours.
      int rowColor = (row & 1) == 0 ? 11119017 : 13092807;
      graphics.setColor(rowColor);
      fillRectangle(8, y, 224, 20);
      drawText("" + (1 + row + rowOffset), 33, y + 4, 16, 0);

      for (int column = 0; column < columns; column++) {
        int x = 60 + columnWidth * column + (columnWidth >> 1);
        int value = table[(row + rowOffset) * columns + column];
        // Column type 3 is shown with formatTime and type 1 with formatNumber. Other types print
        // the raw value.
        String text = columnData[currentTab * columnCount + column + 1] == 3 ? formatTime(value) : "" + value;
        if (columnData[currentTab * columnCount + column + 1] == 1) {
          text = formatNumber(value);
        }
        drawText(text, x, y + 4, 16, 0);
      }

      y += 20;
    }

    graphics.setColor(4934475);
    fillRectangle(8, y, 224, 4);
    y += 4;
    fillRectangle(4, 120, 4, y - 120);
    fillRectangle(232, 120, 4, y - 120);
    // Vertical rules span from y 120 down to the bottom border.
    fillRectangle(58, 120, 2, y - 120);

    for (int column = 0; column < columns - 1; column++) {
      fillRectangle(58 + columnWidth * (column + 1), 120, 2, y - 120);
    }
  }

  private static void updateBuildProgress() {
    if (buildProgress >= 1200) {
      return;
    }
    // The target is a scaled offset from the anchor actor. Each frame the player moves at most
    // dragThreshold per axis.
    int targetX = Actor.current.pos[0] - MathUtil.toFixed(17);
    int targetY = Actor.current.pos[1] + MathUtil.toFixed(39);
    player.pos[0] = MathUtil.approach(player.pos[0], dragThreshold, targetX);
    player.pos[1] = MathUtil.approach(player.pos[1], dragThreshold, targetY);
    if (player.pos[0] == targetX && player.pos[1] == targetY) {
      // pauseTracks runs only on the first frame after arrival.
      if (buildProgress == 0) {
        pauseTracks();
      }
      // Progress only accrues while the player is exactly on target.
      buildProgress = (int)(buildProgress + frameDelta);
      // At 1200 the player moves from activeActors to activeEntities. The early return above keeps
      // this to a single transfer.
      if (buildProgress >= 1200) {
        player.moving = false;
        activeEntities.addElement(player);
        activeActors.removeElement(player);
        Actor.current = Actor.findCurrent();
      }
    }
  }

  /**
   * In tutorial mode, once the built unit has been handed over, no further unit comes: the level
   * waits for the restart key.
   */
  private static boolean buildHandedOver() {
    return buildProgress >= 1200;
  }

  private static void setupLevelEntities() {
    if (saveData[36] != 1
        && (currentLevel == 54 || currentLevel == 0)) {
      if (currentLevel != 54 && currentLevel != 0) {
        bossDefeated = false;
        return;
      }

      if (cheatMode2 && currentLevel == 0) {
        // The cheat path leaves only the first base object as an entity.
        activeEntities.removeAllElements();
        activeEntities.addElement(baseObjects.elementAt(0));
        currentAction = 0;
        displayedScore = 0;
        Actor.reset();
        Actor.stateMask = 524288;
        hasItem = -1;
        bossDefeated = false;
      } else {
        bossDefeated = true;
        hasItem = -2;

        int i;
        Actor actor;
        // Starts at 1, so the entity at index 0 is neither unmarked nor moved.
        for (i = 1; i < activeEntities.size(); ++i) {
          (actor = (Actor) activeEntities.elementAt(i)).kept = false;
          actor.offset = MathUtil.randomInt(-Actor.spreadLeft, Actor.spreadRight);
        }

        // refresh is called both before and after spreadStep and stateMask change.
        Actor.reset();
        Actor.spreadStep = Actor.spreadLeft >> 2;
        Actor.stateMask = 1040384;
        Actor.reset();
        saveGame(true);
      }
    } else {
      // Runs backwards so that removing an element does not shift the next one past the index.
      for (int index = activeEntities.size() - 1; index >= 0; --index) {
        Actor entity = (Actor) activeEntities.elementAt(index);
        if (currentLevel == 54 || currentLevel == 0) {
          entity.kept = false;
        }

        // On levels 54 and 0 every entity was just unmarked, so every entity below type 23 is
        // removed.
        if (entity.type < 23 && !entity.kept) {
          activeEntities.removeElement(entity);
        }
      }

      bossDefeated = false;
    }
  }

  public static void setAnimation(int anim) {
    // While an animation is cached, new requests are ignored. Callers must set cache to null to
    // switch.
    if (cache != null) {
      return;
    }

    cache = sequenceScripts[anim];
    animStart = 0;
    // Four values per frame.
    animEnd = (sequenceScripts[anim].length / 4) - 1;

    animFrameIndex = 0;
    animCounter = 0;
    animId = anim;
    animState = 0;
    animState = 1;
  }

  // Replaces the first occurrence of the one-character target.
  private static String replaceFirst(String text, String target, String replacement) {
    int index;
    // Text without the target is returned unchanged.
    if ((index = text.indexOf(target)) < 0) {
      return text;
    } else {
      String result;
      return result =
          text.substring(0, index)
              + replacement
              + text.substring(index + 1, text.length());
    }
  }

  private static String applyTextReplacement(String text) {
    if (lastLine != null) {
      String prefix;
      // A line starting with "&" supplies two parts: its second character replaces "~" and the
      // rest replaces "=". For example, "&5abc" puts "5" for "~" and "abc" for "=". Otherwise the
      // whole line replaces "~". lastLine must be non-empty, and at least two characters long when
      // it starts with "&".
      if ((prefix = lastLine.substring(0, 1)).equals("&")) {
        text =
            replaceFirst(
                replaceFirst(text, "~", lastLine.substring(1, 2)),
                "=",
                lastLine.substring(2, lastLine.length()));
      } else {
        text =
            replaceFirst(
                text, "~", lastLine);
      }
    }

    return text;
  }

  private static boolean drawInfoPanel(int textId, int defaultId) {
    // With no id at all the panel counts as finished.
    if (textId == -1 && defaultId == -1) {
      return true;
    }
    int id = defaultId;
    if (textId != -1) {
      id = textId;
    }

    String text = applyTextReplacement(labels[id]);

    if (animCounter == 0) {
      // Measure the text height once.
      centerText = false;
      // centerText is off only for this measuring pass.
      drawWrappedText(text, 0, 0, 16, 220, 0);
      centerText = true;
      animCounter = textHeight;
      // These animations reserve 30 extra pixels in the panel.
      if (animId == 36 || animId == 37 || animId == 38 || animId == 35 || animId == 65) {
        animCounter += 30;
      }
    }

    int panelH = animCounter + 20 + 10;
    int panelY = centerX - (panelH >> 1);

    // The panel grows over four steps, e.g. step 2 gives width 120 and half the height.
    int min = Math.min(animFrameIndex, 4);
    int barW = 240 * min / 4;
    int barH = panelH * min / 4;
    int barX = 120 - (barW >> 1);
    int barY = panelY - (barH >> 1);

    // Ids 167 to 170 get a frame 50 pixels taller.
    if (id == 167 || id == 168 || id == 169 || id == 170) {
      drawFrame(barX, barY, barW, barH + 50);
    } else {
      drawFrame(barX, barY, barW, barH);
    }

    if (min == 4) {
      if (isPressed(2105360) || isPressedIn(210, centerX - 20, 30, 25, false)) {
        // Input is cleared only when the press cuts the reveal short.
        if (textPos < text.length()) {
          clearInput();
        }
        textPos = text.length();
      }
      // Two more characters are revealed each frame.
      textPos += 2;
      textClipWidth = textPos;
      drawWrappedText(text, 120, panelY - (animCounter >> 1) + 10, 16, 220, 0);
      // The clip width is reset after this one draw.
      textClipWidth = 0;
    }

    // Returns true only once the panel is fully grown.
    return min == 4;
  }

  public static boolean isAnimating() {
    if (cache != null) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean skipUpdate() {
    return isAnimating();
  }

  public static boolean skipWaitUpdate() {
    return isAnimating();
  }

  public static boolean isFrozen() {
    return Actor.frozen;
  }
   private int instanceCounter;

   /**
    * Runs one frame of the scripted sequence. cache holds four ints per step, and steps
    * animStart..animEnd are played in turn. animState 0 waits one frame, 1 draws the panel until
    * it is shown, 2 waits for the player, and 4 moves to the next step. Any exception is printed
    * and ends this frame, but state already changed stays changed.
    */
   private static void drawFrameBorder() {
      try {
         autoAdvance = false;
         // For example, animStart 2 gives base 8, so the target is cache[9], cache[11].
         int base = animStart * 4;
         int targetX = cache[base + 1];
         int targetY = cache[base + 3];
         isGameReady = true;
         if(animState == 0) {
            animState = 1;
         } else if(animState == 1) {
            textPos = 0;
            boolean shown = drawInfoPanel(targetX, targetY);
            // A target of (-1,-1) marks a step with no panel, so it finishes at once.
            if(targetX == -1 && targetY == -1) {
               animState = 4;
               lastDrawTime = getNow();
            } else if(shown) {
               animState = 2;
               if(44 == animId || 43 == animId || 69 == animId || 45 == animId) {
                  playSound(6, 1);
               }

               lastDrawTime = getNow();
            }
         } else if(animState == 2) {
            isGameReady = false;
            drawInfoPanel(targetX, targetY);
            // The continue prompt appears only after idleTimeout, and never for animId 35..38 or
            // 65. Those sequences cannot be skipped here.
            if(getNow() - lastDrawTime > idleTimeout && (animId < 35 || animId > 38) && animId != 65) {
               drawSpriteAnim(19, 5, lastTime, 240, centerX);
               if(isPressed(2105360) || isTouchOutside()) {
                  animState = 4;
               }
            }
         }

         ++animFrameIndex;
         if(animState == 4) {
            animState = 1;
            ++animStart;
            // The last step is done. cache is dropped and touch/key state cleared first, so a tap
            // that ended the sequence is not seen again by the next screen. The animId checks
            // below then apply the sequence's one-time effects.
            if(animStart > animEnd) {
               cache = null;
               hudLockDirty = true;
               removeEffectsOfType(1);
               resetPointers();
               clearInput();
               if(animId == 62) {
                  enqueueAction(44, 30, null);

                  // Sets every zero byte in saveData[148..183] (36 entries) to 1 and leaves
                  // nonzero bytes as they are.
                  for(int index = 148; index <= 183; ++index) {
                     if(saveData[index] == 0) {
                        saveData[index] = 1;
                     }
                  }

                  saveGame(true);
               }

               if(animId == 24) {
                  Actor.timer = 1000;
               }

               if(animId == 3) {
                  boss.setState(5, 10);
                  boss.posX = 120;
                  boss.posY = 100;
                  // Multiplies the stored value each time this sequence finishes. For example, 100
                  // becomes 300, and a replay would give 900.
                  boss.config[7] *= 3;
                  boss.speed = boss.config[7];
               }

               if(animId == 1 || animId == 2) {
                  boss.setState(9, 9);
               }

               if(animId == 4) {
                  cursorRow = 0;
                  bottomPanel.state = 1;
                  bottomPanel.posX = toScreenX(activeTrack.actors[0].pos[0]);
                  bottomPanel.posY = toScreenY(activeTrack.actors[0].getBottom());
               }

               if(animId == 18) {
                  setAnimation(19);
                  addEffect(0, 19, 19, 40, 50, 1);
               }

               if(animId == 30) {
                  boss.setAnim(10, boss.facing);
                  boss.posX = MathUtil.toFixed(120);
                  boss.posY = MathUtil.toFixed(160);
               }

               if(animId == 31 || animId == 32) {
                  actionMode = 4;
                  boss.setAnim(9, boss.facing);
               }

               if(animId == 48 || animId == 49) {
                  actionMode = 4;
                  boss.setAnim(9, boss.facing);
               }

               if(animId == 33) {
                  boss.setState(0, 10);
                  boss.posX = MathUtil.toFixed(Panel.table[0][2]);
                  boss.posY = Panel.baseY;
                  spawnReady = true;
               }

               if(animId == 34) {
                  saveData[26] = 1;
                  if(saveData[27] == 1) {
                     setAnimation(35);
                  } else {
                     clearStateStack();
                     screenMode = 60;
                     subState = 15;
                     menuRow = 0;
                     menuScroll = 0;
                  }

                  saveGame(true);
               }

               if(animId == 40) {
                  currentAction = ACTION_A;
                  actionPending = true;
               }

               if(animId == 54) {
                  spawnReady = true;
               }

               // Skipped while screenMode is already 4.
               if((animId == 42 || animId == 66) && screenMode != 4) {
                  saveGame(true);
                  if(animMode == 1) {
                     if(screenMode != 9) {
                        if(hasPendingLevel) {
                           hasPendingLevel = false;
                           screenMode = 4;
                           currentLevel = currentMode;
                           animMode = 1;
                           hudText = (new StringBuffer()).append("|0").append(labels[199]).append(" ").append(hudLevel).append(labels[273]).append("|1").append(" ").append(labels[37]).toString();
                           clearInput();

                           try {
                              setCondFlag(0, 3);
                              // One bit per slot, for example slotIndex 3 gives 8.
                              setCondFlag(2, 1 << slotIndex);
                              buildHint();
                           } catch (Exception ex) {
                              ex.printStackTrace();
                           }
                        } else if(firstRun) {
                           clearStateStack();
                           screenMode = 60;
                           subState = 15;
                           menuRow = 0;
                           menuScroll = 0;
                           menuReady = true;
                           firstRun = false;
                        } else {
                           screenMode = 61;
                           countA = 0;
                           dialogOpen = true;
                        }
                     } else {
                        highlightY = 2;
                        blinkTimer = 0L;
                        soundOn = true;
                     }
                  } else if(hasPendingItem) {
                     saveData[32] = 0;
                     startFromMenu(0);
                     hasPendingItem = false;
                  } else if(firstRun) {
                     clearStateStack();
                     screenMode = 60;
                     subState = 15;
                     menuRow = 0;
                     menuScroll = 0;
                     menuReady = true;
                     firstRun = false;
                  } else {
                     screenMode = 61;
                     countA = 0;
                  }

                  cache = null;
               }

               if(animId == 41) {
                  timeLeft = timeLimit;
               }

               if(animId == 56) {
                  currentAction = ACTION_B;
                  actionPending = true;
                  displayedScore = Actor.travelled;
               }

               // Sequence 15 chains into 57 unless currentLevel is 56.
               if(animId == 15 && currentLevel != 56) {
                  setAnimation(57);
               }

               if(animId == 57 && focusIndex >= 0) {
                  saveData[5 + focusIndex] = 1;
                  saveGame(true);
                  // Reset to -1 so the flag for this index is written and saved only once.
                  focusIndex = -1;
               }

               // autoAdvance is cleared at the top of every call, so it is true only for the
               // single call that ended the sequence, and never while blocked.
               if(!blocked) {
                  autoAdvance = true;
               }
            }

            animFrameIndex = 0;
            animCounter = 0;
         }

         if(animId == 13) {
            centerText = false;
            drawText((new StringBuffer()).append(labels[133]).append("|1X|0").append(score).toString(), 238, 306, 16, 0);
            centerText = true;
            // The box colour swaps every 5 ticks of lastTime.
            if(lastTime % 10L < 5L) {
               // The box is sized from textWidth after the first draw. For example, textWidth 40
               // gives an outer box at x 194, 50 wide, and an inner one at x 193, 52 wide.
               drawRectBox(16760576, -1, 240 - textWidth - 6, 306, textWidth + 10, 14);
               drawRectBox(16760576, -1, 240 - textWidth - 7, 307, textWidth + 12, 12);
            } else {
               drawRectBox(6340856, -1, 240 - textWidth - 6, 306, textWidth + 10, 14);
               drawRectBox(6340856, -1, 240 - textWidth - 7, 307, textWidth + 12, 12);
            }

            drawText((new StringBuffer()).append(labels[133]).append("|1X|0").append(score).toString(), 240 - textWidth / 2 - 3, 307, 16, 0);
         }

         // isGameReady is false only after state 2 ran in this frame, so the footer is drawn only
         // while waiting for the player.
         if(!isGameReady) {
            drawFooter(-1, -1, true);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Appends one queued sequence as a pair: the code goes to queueCodes[2*i] and the arg to
    * queueCodes[2*i+1], and the label goes to queueLabels[i]. For example, the third entry (queueSize
    * 2) writes queueCodes[4] and queueCodes[5]. Nothing checks capacity, so both arrays must have
    * room for queueSize+1 entries or the write throws ArrayIndexOutOfBoundsException.
    */
   private static void enqueueAction(int code, int arg, String label) {
      queueCodes[queueSize << 1] = code;
      queueCodes[(queueSize << 1) + 1] = arg;
      queueLabels[queueSize] = label;
      ++queueSize;
   }

   /**
    * Starts at most one queued sequence per call, and only while no animation runs. Once the head
    * has passed the size, or the queue is empty, both go back to 0 so later enqueues reuse the
    * slots from the start.
    */
   private static void startQueuedSequence() {
      if(queueHead >= queueSize || queueSize == 0) {
         queueHead = queueSize = 0;
      } else {
         if(isAnimating()) {
            return;
         }

         queuedArg = queueCodes[(queueHead << 1) + 1];
         lastLine = queueLabels[queueHead];
         setAnimation(queueCodes[queueHead << 1]);
         ++queueHead;
      }

   }

   /**
    * Stores the press point and clears the release point to -1. Hit tests treat -1 as no touch,
    * because every region tested starts at or above 0.
    */
   protected final void pointerPressed(int x, int y) {
      pressX = x;
      pressY = y;
      releaseX = releaseY = -1;
      getTime();
   }

   /**
    * Stores the release point, clears press and drag state, and releases the key last sent from
    * touch. lastKeyCode -256 then marks that no key is pending.
    */
   protected final void pointerReleased(int x, int y) {
      releaseX = x;
      releaseY = y;
      pressX = pressY = -1;
      dragX = dragY = -1;
      dragDY = dragDX = dragStepX = dragStepY = 0;
      padDragging = false;
      this.keyReleased(lastKeyCode);
      lastKeyCode = -256;
   }

   /**
    * Each drag event waits about 10 ms.
    */
   protected final void pointerDragged(int x, int y) {
      Thread.yield();

      try {
         Thread.sleep(10L);
      } catch (Exception ex) {
         ;
      }

      // Uses the previous drag point. padDragging is set only from the second drag event on, and
      // only if that point was at y 290 or above.
      if(dragX != -1 && dragY != -1 && dragY <= 290) {
         padDragging = true;
      }

      dragX = x;
      dragY = y;
   }

   /**
    * Bounds are inclusive, so a 40 wide region at x 0 matches x 0..40. consume clears the point so
    * a later test in the same frame cannot match it again.
    */
   private static boolean isReleasedIn(int x, int y, int width, int height, boolean consume) {
      if(releaseX >= x && releaseX <= x + width && releaseY >= y && releaseY <= y + height) {
         if(consume) {
            releaseX = releaseY = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   private static boolean isPressedIn(int x, int y, int width, int height, boolean consume) {
      if(pressX >= x && pressX <= x + width && pressY >= y && pressY <= y + height) {
         if(consume) {
            pressX = -1;
            pressY = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Classifies the drag from the press point into dragDirection: 0 left, 1 right, 2 up, 3 down, with
    * screen y growing downward. The larger axis wins. For example, a press at (100,100) dragged to
    * (130,90) gives dx 30, dy -10, so dragDirection is 1. If either delta is 0, dragDirection keeps its old
    * value. consume clears only the drag point, not the deltas.
    */
   private static boolean isDraggedIn(int x, int y, int width, int height, boolean consume) {
      if(dragX >= x && dragX <= x + width && dragY >= y && dragY <= y + height) {
         dragDX = dragX - pressX;
         dragDY = dragY - pressY;
         if(dragDX > 0 && dragDY > 0) {
            if(dragDX > dragDY) {
               dragDirection = 1;
            } else {
               dragDirection = 3;
            }
         } else if(dragDX > 0 && dragDY < 0) {
            if(dragDX > Math.abs(dragDY)) {
               dragDirection = 1;
            } else {
               dragDirection = 2;
            }
         } else if(dragDX < 0 && dragDY < 0) {
            if(dragDX > dragDY) {
               dragDirection = 2;
            } else {
               dragDirection = 0;
            }
         } else if(dragDX < 0 && dragDY > 0) {
            if(Math.abs(dragDX) > dragDY) {
               dragDirection = 0;
            } else {
               dragDirection = 3;
            }
         }

         if(consume) {
            dragX = -1;
            dragY = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Tests the drag point, but consume clears the press point.
    */
   private static boolean isDragEndedIn(int x, int y, int width, int height, boolean consume) {
      if(dragX >= x && dragX <= x + width && dragY >= y && dragY <= y + height) {
         if(consume) {
            pressX = -1;
            pressY = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void resetPointers() {
      pressX = -1;
      pressY = -1;
      releaseX = -1;
      releaseY = -1;
      dragX = -1;
      dragY = -1;
      dragDY = 0;
      dragDX = 0;
      dragStepX = 0;
      dragStepY = 0;
      padDragging = false;
   }

   /**
    * The left corner button works only while activeSlot is not -1.
    */
   private void handleSoftKeys() {
      if(activeSlot != -1 && isReleasedIn(0, 300, 40, 20, true)) {
         this.keyPressed(6);
         this.keyReleased(6);
      }

      if(isReleasedIn(200, 300, 40, 20, true)) {
         this.keyPressed(7);
         this.keyReleased(7);
      }

   }

   private void handleModeButtons() {
      // '\\' is char 92, used as the x of both buttons. Both send key 53, and the second button
      // first sets menuRow so the confirm applies to that choice.
      if(isReleasedIn('\\', centerX + 15 - 42, 56, 30, true)) {
         if(menuRow == 0) {
            this.keyPressed(53);
            this.keyReleased(53);
         } else {
            menuRow = 0;
            this.keyPressed(53);
            this.keyReleased(53);
         }
      } else if(isReleasedIn('\\', centerX + 15 - 10, 56, 30, true)) {
         if(menuRow == 1) {
            this.keyPressed(53);
            this.keyReleased(53);
         } else {
            menuRow = 1;
            this.keyPressed(53);
            this.keyReleased(53);
         }
      }

   }

   /**
    * A release on either mode button is left for handleModeButtons and counts as no outside tap. A
    * release elsewhere above y 293 is consumed and returns true. All other cases clear the
    * pointers.
    */
   private static boolean isTouchOutside() {
      if(!isReleasedIn('\\', centerX + 15 - 42, 56, 30, false) && !isReleasedIn('\\', centerX + 15 - 10, 56, 30, false)) {
         if(isReleasedIn(0, 0, 240, 293, true)) {
            return true;
         } else {
            resetPointers();
            return false;
         }
      } else {
         resetPointers();
         return false;
      }
   }

   private static void setLeftArrow(int x, int y) {
      arrowPoints[0][0] = x;
      arrowPoints[0][1] = y;
   }

   private static void setRightArrow(int x, int y) {
      arrowPoints[1][0] = x;
      arrowPoints[1][1] = y;
   }

   private static void setUpArrow(int x, int y) {
      arrowPoints[2][0] = x;
      arrowPoints[2][1] = y;
   }

   private static void setDownArrow(int x, int y) {
      arrowPoints[3][0] = x;
      arrowPoints[3][1] = y;
   }

   /**
    * An arrow with a coordinate of 0 or less is off, as clearArrows leaves it. Only the first
    * matching arrow sends its key.
    */
   private void handleArrowTouch() {
      if(arrowPoints[0][0] > 0 && arrowPoints[0][1] > 0 && isReleasedIn(arrowPoints[0][0] - 28, arrowPoints[0][1] - 15, 30, 30, true)) {
         this.keyPressed(52);
         this.keyReleased(52);
      } else if(arrowPoints[1][0] > 0 && arrowPoints[1][1] > 0 && isReleasedIn(arrowPoints[1][0], arrowPoints[1][1] - 15, 30, 30, true)) {
         this.keyPressed(54);
         this.keyReleased(54);
      } else if(arrowPoints[2][0] > 0 && arrowPoints[2][1] > 0 && isReleasedIn(arrowPoints[2][0] - 15, arrowPoints[2][1] - 30, 48, 35, true)) {
         this.keyPressed(50);
         this.keyReleased(50);
      } else {
         if(arrowPoints[3][0] > 0 && arrowPoints[3][1] > 0 && isReleasedIn(arrowPoints[3][0] - 15, arrowPoints[3][1] - 10, 48, 35, true)) {
            this.keyPressed(56);
            this.keyReleased(56);
         }

      }
   }

   private static void clearArrows() {
      for (int i = 0; i < 4; i++) {
         arrowPoints[i][0] = arrowPoints[i][1] = -1;
      }
   }

   private void handleTouch() {
      this.handleSoftKeys();
      switch(screenMode) {
      case 2:
      case 60:
         if(!isAnimating() && menuReady) {
            itemCount = 0;
            // While a dialog timer runs, any tap confirms and nothing else on this screen takes
            // input.
            if(dialogTimer > 0) {
               if(isReleasedIn(0, 0, 240, 320, true)) {
                  this.keyPressed(53);
                  this.keyReleased(53);
               }

               return;
            }

            if(subState == 3) {
               if(isReleasedIn(97, 182, 46, 24, true)) {
                  if(menuRow == 0) {
                     this.keyPressed(53);
                     this.keyReleased(53);
                  } else {
                     menuRow = 0;
                     this.keyPressed(53);
                     this.keyReleased(53);
                  }

                  return;
               }

               if(isReleasedIn(97, 222, 46, 24, true)) {
                  if(menuRow == 1) {
                     this.keyPressed(53);
                     this.keyReleased(53);
                  } else {
                     menuRow = 1;
                     this.keyPressed(53);
                     this.keyReleased(53);
                  }

                  return;
               }

               return;
            }

            if(subState == 13 || subState == 23 || subState == 24) {
               if(isDraggedIn(6, 42, 225, 226, false)) {
                  if(dragDirection > 1) {
                     // dragStepY holds the timeLeft already turned into key events. A new key
                     // fires each time the total timeLeft grows by more than 20 px since the last
                     // one. For example, keys fire at 25 and again past 45. Release clears the
                     // step counters.
                     if(Math.abs(dragDY) - dragStepY > 20 && Math.abs(dragDY) > 20) {
                        if(dragDirection == 2) {
                           this.keyPressed(56);
                           this.keyReleased(56);
                        } else {
                           this.keyPressed(50);
                           this.keyReleased(50);
                        }

                        dragStepY = Math.abs(dragDY);
                     }

                     return;
                  }

                  if(Math.abs(dragDX) - dragStepX > 20 && Math.abs(dragDX) > 20) {
                     if(dragDirection == 0) {
                        this.keyPressed(52);
                        this.keyReleased(52);
                     } else if(dragDirection == 1) {
                        this.keyPressed(54);
                        this.keyReleased(54);
                     }

                     dragStepX = Math.abs(dragDX);
                     return;
                  }

                  return;
               } else {
                  this.handleArrowTouch();
                  return;
               }
            } else {
               if(subState != 7 && subState != 10 && subState != 11) {
                  if(subState == 5) {
                     // subState 5 reacts on press and sends no keyReleased.
                     if(arrowPoints[2][0] > 0 && arrowPoints[2][1] > 0 && isPressedIn(arrowPoints[2][0] - 15, arrowPoints[2][1] - 30, 30, 30, true)) {
                        this.keyPressed(50);
                        return;
                     }

                     if(arrowPoints[3][0] > 0 && arrowPoints[3][1] > 0 && isPressedIn(arrowPoints[3][0] - 15, arrowPoints[3][1], 30, 30, true)) {
                        this.keyPressed(56);
                        return;
                     }
                  } else {
                     if(isDraggedIn(0, 54, 240, 220, false)) {
                        // In subState 1 and 26, a drag is swallowed without scrolling until
                        // menuRow reaches 2 or 1.
                        if(subState == 1 && menuRow < 2) {
                           return;
                        }

                        if(subState == 26 && menuRow < 1) {
                           return;
                        }

                        if(dragDirection > 1 && Math.abs(dragDY) - dragStepY > 20 && Math.abs(dragDY) > 20) {
                           if(dragDirection == 2) {
                              // Scrolls the row window. With columns 10 and hitRowCount 4,
                              // menuScroll can reach at most 7, and it never goes below 0.
                              if(menuScroll + hitRowCount <= columns) {
                                 ++menuScroll;
                                 ++menuRow;
                              }
                           } else if(menuScroll > 0) {
                              --menuScroll;
                              --menuRow;
                           }

                           dragStepY = Math.abs(dragDY);
                           return;
                        }

                        return;
                     }

                     if(arrowPoints[2][0] > 0 && arrowPoints[2][1] > 0 && isReleasedIn(arrowPoints[2][0] - 15, arrowPoints[2][1] - 30, 30, 30, true)) {
                        this.keyPressed(50);
                        this.keyReleased(50);
                        return;
                     }

                     if(arrowPoints[3][0] > 0 && arrowPoints[3][1] > 0 && isReleasedIn(arrowPoints[3][0] - 15, arrowPoints[3][1], 30, 30, true)) {
                        this.keyPressed(56);
                        this.keyReleased(56);
                        return;
                     }

                     int hitX = 45;
                     int offsetY = -5;
                     int hitWidth = 150;
                     int hitHeight = 25;
                     if(subState == 15) {
                        hitX = 12;
                        offsetY = -20;
                        hitWidth = 215;
                        hitHeight = 35;
                     }

                     int row = 0;

                     while(true) {
                        if(row >= hitRowCount) {
                           break;
                        }

                        // A press only highlights the row. A release on the row selects it and
                        // confirms with key 53.
                        if(isPressedIn(hitX, hitRegions[row][1] + offsetY, hitWidth, hitHeight, false)) {
                           menuRow = hitRegions[row][0];
                        }

                        if(isReleasedIn(hitX, hitRegions[row][1] + offsetY, hitWidth, hitHeight, false)) {
                           menuRow = hitRegions[row][0];
                           this.keyPressed(53);
                           this.keyReleased(53);
                           resetPointers();
                           return;
                        }

                        ++row;
                     }
                  }

                  return;
               }

               if(isDraggedIn(6, 42, 225, 226, false)) {
                  if(dragDirection < 2 && Math.abs(dragDX) - dragStepX > 20 && Math.abs(dragDX) > 20) {
                     if(dragDirection == 0) {
                        this.keyPressed(52);
                        this.keyReleased(52);
                     } else if(dragDirection == 1) {
                        this.keyPressed(54);
                        this.keyReleased(54);
                     }

                     dragStepX = Math.abs(dragDX);
                     return;
                  }

                  return;
               } else {
                  this.handleArrowTouch();
                  return;
               }
            }
         }

         return;
      case 3:
      case 6:
      case 7:
      case 10:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 51:
      default:
         break;
      case 5:
      case 12:
      case 13:
         if(!isHighlighted && isPressedIn(0, 12, 40, 40, false)) {
            this.keyPressed(53);
            isHighlighted = true;
         }

         // Consuming here clears the press point, so the next call sees no press and releases key
         // 53. The key stays down for one call per touch.
         if(isHighlighted && !isPressedIn(0, 12, 40, 40, true)) {
            isHighlighted = false;
            this.keyReleased(53);
         }

         if(player != null) {
            int playerX = toScreenX(player.pos[0]);
            int playerY = toScreenY(player.pos[1]);
            if(!isDragEndedIn(0, 12, 40, 40, true)) {
               showGrid = true;
            }

            if(dragX < 0 || dragY < 0) {
               showGrid = false;
            }

            // Virtual pad around the player's screen position, with an 8 px dead zone on each
            // side. It is active only after a second drag event, and only when the drag is less
            // than 60 px above the player. Before pressing a direction, the opposite key is
            // released. The flags keep each key from being pressed or released more than once.
            if(padDragging && showGrid && playerY - dragY < 60) {
               if(playerX - 8 > dragX && playerX > 0) {
                  if(rightHeld) {
                     this.keyReleased(54);
                     rightHeld = false;
                  }

                  if(!leftHeld) {
                     this.keyPressed(52);
                     leftHeld = true;
                  }
               } else if(leftHeld) {
                  this.keyReleased(52);
                  leftHeld = false;
               }

               if(playerX + 8 < dragX && playerX < 240) {
                  if(leftHeld) {
                     this.keyReleased(52);
                     leftHeld = false;
                  }

                  if(!rightHeld) {
                     this.keyPressed(54);
                     rightHeld = true;
                  }
               } else if(rightHeld) {
                  this.keyReleased(54);
                  rightHeld = false;
               }

               if(playerY - 8 > dragY && playerY > 0) {
                  if(downHeld) {
                     this.keyReleased(56);
                     this.keyReleased(16777216);
                     downHeld = false;
                  }

                  if(!upHeld) {
                     this.keyPressed(50);
                     upHeld = true;
                  }
               } else if(upHeld) {
                  this.keyReleased(50);
                  upHeld = false;
               }

               if(playerY + 8 < dragY && playerY < 293) {
                  if(upHeld) {
                     this.keyReleased(50);
                     upHeld = false;
                  }

                  if(!downHeld) {
                     this.keyPressed(56);
                     this.keyPressed(16777216);
                     downHeld = true;
                  }
               } else if(downHeld) {
                  this.keyReleased(56);
                  this.keyReleased(16777216);
                  downHeld = false;
               }

               return;
            }

            // Outside the pad, every direction key still held is released so none stays down.
            if(rightHeld) {
               this.keyReleased(54);
               rightHeld = false;
            }

            if(leftHeld) {
               this.keyReleased(52);
               leftHeld = false;
            }

            if(upHeld) {
               this.keyReleased(50);
               upHeld = false;
            }

            if(downHeld) {
               this.keyReleased(56);
               this.keyReleased(16777216);
               downHeld = false;
            }

            showGrid = false;
            return;
         }
         break;
      case 9:
         if(hasItems && !isAnimating()) {
            for(int item = 0; item < itemCount; ++item) {
               if(isReleasedIn(bossTable[slotIndex][item][1], bossTable[slotIndex][item][2], bossTable[slotIndex][item][3], bossTable[slotIndex][item][4], false)) {
                  // The first tap on an item moves the cursor to it, and a tap on the item already
                  // under the cursor confirms.
                  if(cursorCell[slotIndex] == item) {
                     this.keyPressed(53);
                     this.keyReleased(53);
                  } else {
                     cursorCell[slotIndex] = item;
                     blinkTimer = 0L;
                     // The cursor offset is a pair in animTimings, for example item 2 reads
                     // animTimings[4] and [5] around the point (120,160).
                     targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                     targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                  }

                  resetPointers();
                  return;
               }
            }

            return;
         }
         break;
      case 11:
      case 50:
         // Acts on touch down, and only above y 293. It falls through into case 4, which does
         // nothing.
         if(isPressedIn(0, 0, 240, 293, true)) {
            this.keyPressed(53);
            return;
         }
      case 4:
      }

   }

   private static void setTableData(int index, byte[] data) {
      // Stores the array itself, so later changes to data show through clipData.
      clipData[index] = data;
   }
	public static int generation;

	static void playSound(int id, int repeatCount) {
		/* Play the new clip. */
		try {
			/* Only play sounds if the sound is on and playback is not paused. */
			if (soundPaused || !musicStarted) {
				return;
			}
			/* Only play hardcoded sounds. */
			if (id < 0 || id >= 7) {
				return;
			}
			/* The clip is already playing. */
			if (currentClip == id && isPlaying()) {
				return;
			}
			stopPlayer(currentClip);
			String type = "audio/midi";
			// The first four bytes pick the MIME type, and anything unmatched is played as MIDI.
			// Each clip needs at least four bytes.
			if (clipData[id][0] == 0x4d && clipData[id][1] == 0x54 && clipData[id][2] == 0x68 && clipData[id][3] == 0x64) {
				type = "audio/midi";
			} else if (clipData[id][0] == 0x52 && clipData[id][1] == 0x49 && clipData[id][2] == 0x46 && clipData[id][3] == 0x46) {
				type = "audio/x-wav";
			} else if (clipData[id][0] == 0x23 && clipData[id][1] == 0x21 && clipData[id][2] == 0x41 && clipData[id][3] == 0x4d) {
				type = "audio/amr";
			} else if (clipData[id][0] == 0x4d && clipData[id][1] == 0x4d && clipData[id][2] == 0x4d && clipData[id][3] == 0x44) {
				type = "audio/x-smaf";
			}
			soundPlayer = Manager.createPlayer(new ByteArrayInputStream(clipData[id]), type);
			
			if (repeatCount > 1) {
				/* Only set loop count if it is not once. */
				soundPlayer.setLoopCount(repeatCount);
			}
			// Kept so that resumeSound can restore the same loop count.
			bossState = repeatCount;
			
			soundPlayer.realize();
			soundPlayer.prefetch();
			
			soundPlayer.start();
		} catch (Exception e) {
			stopPlayer(id);
			currentClip = -1;
			return;
		}
		currentClip = id;
	}

	/**
	 * Stop the sound for this player. Progress can be lost.
	 *
	 * @param id The clip id that should be stopped.
	 * @return <code>true</code> if the player was closed; otherwise, <code>false</code>.
	 */
	private static boolean stopPlayer(int id) {
		/* Only stop hardcoded sounds. */
		if (id < 0 || id >= 7 || soundPlayer == null) {
			// Having nothing to stop counts as success.
			return true;
		}
		try {
			/* Stop the player and wait until it is finished. */
			if (soundPlayer.getState() == Player.STARTED) {
				soundPlayer.stop();
				if (soundPlayer.getState() != Player.PREFETCHED) {
					// A single yield gives the player a chance to change state; the code does not
					// wait until it does.
					Thread.yield();
				}
			}
			/* Deallocate the player and wait until it is finished. */
			if (soundPlayer.getState() == Player.PREFETCHED) {
				soundPlayer.deallocate();
				if (soundPlayer.getState() != Player.REALIZED) {
					Thread.yield();
				}
			}
			/* Close the player. */
			soundPlayer.close();
			soundPlayer = null;
		} catch (Exception e) {
			if (id == currentClip) {
				currentClip = -1;
			}
			return false;
		}
		soundPlayer = null;
		currentClip = -1;
		return true;
	}

	private static boolean stopSound() {
		stopPlayer(currentClip);
		return true;
	}

	private static void pauseSound() {
		/* Already paused. */
		if (soundPaused) {
			return;
		}
		
		/* Clip 5 is never paused. */
		if (currentClip != 5 && currentClip != -1) {
			if (isPlaying()) {
				/* Remember the clip for resuming. */
				pausedClip = currentClip;
				
				try {
					/* Stop the player and wait until it is finished. */
					soundPlayer.stop();
					if (soundPlayer.getState() != Player.PREFETCHED) {
						Thread.yield();
					}
					// The player stays open and prefetched so resumeSound can restart it; only the
					// slot is cleared. The paused flag is set even if stopping failed.
					currentClip = -1;
				} catch (Exception e) {
				}
				soundPaused = true;
			}
			return;
		}
	}

	private static void resumeSound() {
		/* Only resume a paused clip while the sound is on. */
		if (!soundPaused || !musicStarted) {
			return;
		}
		soundPaused = false;
		// The pause flag is already cleared, so in these cases the clip stays stopped and is not
		// resumed later.
		if (gamePaused || pausedClip == 6 || pausedClip == 1) {
			return;
		}
		try {
			/* Set loop count if it is not once. */
			if (bossState > 1) {
				soundPlayer.setLoopCount(bossState);
			}
			soundPlayer.realize();
			soundPlayer.prefetch();
			soundPlayer.start();
			currentClip = pausedClip;
		} catch (Exception e) {
			return;
		}
	}

	private static boolean isPlaying() {
		if (soundPlayer == null) {
			return false;
		}
		if (soundPlayer.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}
	
	private void initCipher(byte[] key) {
		int i;
		for (i = 0; i < 256; i++) {
			this.sbox[i] = (byte)i;
		}
		int j = 0;
		for (i = 0; i < 256; i++) {
			// The signed byte from sbox needs no mask of its own, because masking the sum keeps
			// the index in 0..255. The key must not be empty, or the modulo throws.
			j = j + this.sbox[i] + key[i % key.length] & 0xFF;
			byte tmp = this.sbox[i];
			this.sbox[i] = this.sbox[j];
			this.sbox[j] = tmp;
		}
		this.frameTicks = 0;
		this.phase = 0;
	}

	private static final int hashString(String str) {
		byte[] bytes = str.getBytes();
		int hash = 147;
		try {
			int i = bytes.length;
			while (i > 0) {
				// Bytes are taken last to first and sign-extended before the XOR. An empty string
				// hashes to 147.
				hash = hash * 147 ^ bytes[--i];
			}
		} catch (Exception e) {
		}
		return hash;
	}
	
	public static long getTime() {
		// These accessors return nothing useful until incrementReady has raised mode to at least
		// 1.
		return mode >= 1 ? System.currentTimeMillis() : 0L;
	}
	
	public static InputStream getResource(Class clazz, String name) {
		if (mode < 1) {
			return null;
		}
		if (clazz != null) {
			return clazz.getResourceAsStream(name);
		}
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		return "".getClass().getResourceAsStream(name);
	}
	
	private String decodeName(String name) {
		char[] chars = new char[name.length()];
		name.getChars(0, name.length(), chars, 0);
		int nextCor = 0;
		for (int i = 0; i < chars.length; i++) {
			// Each char becomes (c - 1) XOR its position; for example, 'b' at position 0 becomes
			// 'a'.
			chars[i] = (char)(chars[i] - 1 ^ nextCor++);
		}
		return new String(chars);
	}
	
	private void rc4Crypt(byte[] bytes, int off, byte[] result, int offTarget, int length) {
		int i = this.frameTicks;
		int j = this.phase;
		for (int k = 0; k < length; k++) {
			i = i + 1 & 0xFF;
			j = j + this.sbox[i] & 0xFF;
			byte tmp = this.sbox[i];
			this.sbox[i] = this.sbox[j];
			this.sbox[j] = tmp;
			result[offTarget + k] = (byte)(bytes[off + k] ^ this.sbox[this.sbox[i] + this.sbox[j] & 0xFF]);
		}
		// The indices are kept so that consecutive calls continue one keystream instead of
		// restarting it.
		this.frameTicks = i;
		this.phase = j;
	}
	
	private final void initSha1() {
		this.h0 = 1732584193;
		this.h1 = -271733879;
		this.h2 = -1732584194;
		// This field holds the fourth SHA-1 state word. h4 gets its real start value below.
		this.frameCounter = 271733878;
		this.h4 = 0;
		byteCount = 0;
		bufferLength = 0;
		this.h4 = -1009589776;
		buffer = new byte[64];
		words = new int[80];
	}
	
	private static void writeInt(byte[] bytes, int target, int source) {
		bytes[target] = (byte)(source >>> 24);
		bytes[target + 1] = (byte)(source >>> 16);
		bytes[target + 2] = (byte)(source >>> 8);
		bytes[target + 3] = (byte)source;
	}
	
	private void processBlock(byte[] source, int off) {
		int[] words = this.words;
		int i = 0;
		while (i < 16) {
			// The first byte needs no mask, since shifting by 24 drops its sign-extended bits.
			words[i] = source[off] << 24 | (source[off + 1] & 0xFF) << 16 | (source[off + 2] & 0xFF) << 8 | source[off + 3] & 0xFF;
			i++;
			off += 4;
		}
		for (i = 16; i < 80; i++) {
			int x = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
			words[i] = x << 1 | x >>> 31;
		}
		int a = this.h0;
		int b = this.h1;
		int c = this.h2;
		int d = this.frameCounter;
		int e = this.h4;
		for (i = 0; i < 20; i++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[i] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; i < 40; i++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; i < 60; i++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[i] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; i < 80; i++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		this.h0 += a;
		this.h1 += b;
		this.h2 += c;
		this.frameCounter += d;
		this.h4 += e;
		// This counts bits, not bytes: 512 per 64-byte block. finishDigest adds the buffered bytes
		// times 8 to it.
		byteCount += 512;
	}
	
	private final void finishDigest(byte[] target, int off) {
		byte[] buf = buffer;
		if (buf != null) {
			int idx = bufferLength;
			long bitsProcessed = byteCount + (idx << 3);
			buf[idx++] = -128;
			
			// Once the 0x80 marker is past offset 56 there is no room for the 8-byte length, so
			// padding spills into one more block.
			if (idx > 56) {
				while (idx < 64) {
					buf[idx++] = 0;
				}
				processBlock(buf, 0);
				idx = 0;
			}
			
			while (idx < 56) {
				buf[idx++] = 0;
			}
			
			writeInt(buf, 56, (int)(bitsProcessed >> 32));
			writeInt(buf, 60, (int)bitsProcessed);
			processBlock(buf, 0);
			
			// With the buffer cleared, a second call only rewrites the same hash. initSha1 must
			// run before the next update.
			buffer = null;
			words = null;
		}
		
		writeInt(target, off, h0);
		writeInt(target, off + 4, h1);
		writeInt(target, off + 8, h2);
		writeInt(target, off + 12, frameCounter);
		writeInt(target, off + 16, h4);
	}
	
	private final byte[] digest() {
		byte[] hash = new byte[20];
		finishDigest(hash, 0);
		return hash;
	}
	
	private final void update(byte[] source, int off, int len) {
		if (bufferLength > 0) {
			int remaining = 64 - bufferLength;
			if (len >= remaining) {
				System.arraycopy(source, off, buffer, bufferLength, remaining);
				processBlock(buffer, 0);
				off += remaining;
				len -= remaining;
				bufferLength = 0;
			}
		}
		
		while (len >= 64) {
			processBlock(source, off);
			off += 64;
			len -= 64;
		}
		
		System.arraycopy(source, off, buffer, bufferLength, len);
		bufferLength += len;
	}
	
	public static Displayable getPrevious() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : ((mode < 1) ? null : Display.getDisplay(midlet).getCurrent());
	}
	
	private void incrementReady() {
		mode++;
	}
	
	private static int readInt(byte[] bytes, int off) {
		return (bytes[off] & 0xFF) << 24 | (bytes[off + 1] & 0xFF) << 16 | (bytes[off + 2] & 0xFF) << 8 | bytes[off + 3] & 0xFF;
	}
	
	private byte[] decryptData(byte[] key, byte[] source) {
		int sourceLength = source.length;
		// Layout: byte 0 must equal loadStep, bytes 1 to 7 salt the key, and the rest is
		// encrypted. 36 is the minimum size: 8 header bytes, an 8-byte length and terminator, and
		// a 20-byte hash.
		if (sourceLength < 36 || source[0] != loadStep) {
			throw new IllegalArgumentException();
		}
		initSha1();
		update(source, 1, 7);
		update(key, 0, key.length);
		initCipher(digest());
		byte[] data = new byte[sourceLength - 8];
		// For example, a 100-byte source gives 92 decrypted bytes. The hash covers the 8 header
		// bytes plus the first 72 decrypted ones and is compared with bytes 72 to 91.
		rc4Crypt(source, 8, data, 0, sourceLength - 8);
		initSha1();
		update(source, 0, 8);
		update(data, 0, sourceLength - 28);
		byte[] computedHash = digest();
		/* The last 20 bytes hold the SHA-1 of header and payload. */
		for (int i = 0; i < 20; i++) {
			if (computedHash[i] != data[sourceLength - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		int magicNumber = readInt(data, 0);
		int terminator = readInt(data, 4);
		byte[] buf = new byte[magicNumber];
		if (terminator != -1) {
			throw new IllegalArgumentException();
		}
		// The body is sourceLength - 36 bytes starting at offset 8, so 64 for a 100-byte source.
		// The stored length must be at least that or the copy throws; any extra bytes stay zero.
		System.arraycopy(data, 8, buf, 0, sourceLength - 36);
		return buf;
	}
	
	private byte[] loadEncryptedData() {
		try {
			String key1 = "c8d;h7ef";
			String key2 = "dd537b31";
			byte[] key = new byte[16];
			// Each decoded part must give at least 8 bytes in the default encoding. Otherwise the
			// copy throws and null is returned.
			System.arraycopy(decodeName(key1).getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeName(key2).getBytes(), 0, key, 8, 8);
			return decryptData(key, data);
		} catch (Exception e) {
			return null;
		}
	}
	
	private void loadResources2() {
		try {
			byte[] sourceData = loadEncryptedData();
			data = sourceData;
			int idx = 0;
			for (int i = 0; i < resourceNames.length; i++) {
				// Each name is the decimal text of a big-endian int. The image starts at offset
				// 80.
				resourceNames[i] = "" + ((sourceData[idx] & 0xFF) << 24 | (sourceData[idx + 1] & 0xFF) << 16 | (sourceData[idx + 2] & 0xFF) << 8 | sourceData[idx + 3] & 0xFF);
				idx += 4;
			}
			
			image = Image.createImage(sourceData, 80, sourceData.length - 80);
			data = null;
			if (image == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			// Any failure, including a null result from decryption, ends the MIDlet, and the
			// constructor still goes on afterwards.
			midlet.notifyDestroyed();
		}
	}
	
	private static final void DrawEffect(Graphics g, String str, int x, int y) {
		// Anchor 20 is TOP | LEFT. Four black copies, each offset by one pixel, outline the white
		// text.
		g.setColor(0x00000000);
		g.drawString(str, x, y - 1, 20);
		g.drawString(str, x - 1, y, 20);
		g.drawString(str, x + 1, y, 20);
		g.drawString(str, x, y + 1, 20);
		g.setColor(0x00FFFFFF);
		g.drawString(str, x, y, 20);
	}
	
	public void startGame() throws Exception {
		((GloftWOBL)midlet).initialize();
		((GloftWOBL)midlet).launch();
	}
	
	private void onIdle() {
	}
	
	public GameCanvas(MIDlet parent, int unused) {
		frameInterval = 64;
		endTime = 2048L;
		checkOffset = 0L;
		midlet = parent;
		loadResources2();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	public void startThread() {
		new Thread(this).start();
	}
	
	public static boolean checkIntegrity0() {
		// Returns true on a mismatch. resourceNames needs at least 14 entries for these three
		// checks.
		return expectedHash4 != hashString(resourceNames[4]) - checkOffset;
	}
	
	public static boolean checkIntegrity1() {
		return expectedHash8 != hashString(resourceNames[8]) - checkOffset;
	}
	
	public static boolean checkIntegrity2() {
		return expectedHash13 != hashString(resourceNames[13]) - checkOffset;
	}

}
