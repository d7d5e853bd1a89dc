import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * All game state lives in static fields that are set once, when the class is first loaded. As a
 * result, every instance of this canvas reads and writes the same values.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static long lastTick;
	public static boolean musicStarted;
	public static boolean animating;
	public static int animFrame3;
	public static boolean soundOn;
	public static boolean blockMove;
	public static boolean hasFocus;
	public static boolean fireHeld;
	public static final int boardLeft;
	public static final int MODE_PLAY;
	public static final int cellSize;
	public static final int boardColumns;
	public static final int boardRows;
	public static final int headerHeight;
	public static final int ACTION_A;
	public static final int ACTION_NONE;
	public static final int MODE_PAUSE;
	public static final int MODE_MENU;
	public static final int BOTTOM_MARGIN;
	public static final int MODE_LOAD;
	public static int dropDelay;
	static boolean gameOver2;
	static final int[] LEVEL_OFFSETS;
	static final int[] cheatSeqB;
	static final int[] cheatSeqC;
	static final int[] ITEM_IDS;
	static final int[] ANIM_FRAMES;
	static int cheatMode;
	public static boolean fullRedraw;
	public static int hintTimer;
	public static int score;
	public static int score2;
	public static boolean musicOn;
	public static int musicAlpha;
	public static boolean autoAdvance;
	public static boolean canMove;
	public static boolean inMenu;
	public static long elapsedMs2;
	public static int actionMode;
	public static long bonusTime;
	public static boolean autoPlay;
	public static int cursorRow;
	public static boolean isRunning;
	public static int branchChance;
	public static final int[] frameOffsets;
	public static boolean canMove2;
	public static boolean canDrop;
	public static boolean spawnReady;
	public static boolean canRotate;
	public static boolean showHelp;
	public static boolean busy;
	public static int focusIndex;
	public static boolean bonusPending;
	public static boolean renderPending;
	public static int currentMode;
	public static boolean cheatMode2;
	public static int subState;
	public static byte[] saveBuffer;
	public static int stackDepth;
	public static int[] cellState;
	public static final byte[] pieceLayout;
	public static final int[] pieceGroups;
	public static boolean gameOver3;
	public static int menuDirection;
	public static int[][] slotTable;
	public static int selectionIndex;
	public static boolean aligned;
	public static int scrollY;
	public static int transitionStep;
	public static int transitionTarget;
	public static int dragState;
	public static int dialogTimer;
	public static boolean dirtyScreen;
	public static boolean compactLayout;
	public static boolean backPressed;
	static int actionTimer;
	static int bonusCount;
	static int chainCount;
	static int bonusBase;
	public static boolean gameOver;
	public static int lastKey;
	public static int screenWidth;
	public static int screenHeight;
	public static int marginX;
	public static int marginY;
	public static final int viewWidth;
	public static final int viewHeight;
	public static int offsetX;
	public static int offsetY;
	static int countdownTicks;
	static int tickLimit;
	static long elapsedMs3;
	static int frameCount;
	static final int[] colors;
	static final int[] shadeColors;
	public static long lastUpdate;
	public static int prevFrameRate;
	private static final short[][] glyphMap;
	static final int[] charGap;
	static final int[] fontIds;
	public static boolean centerText;
	public static final int cellSize2;
	public static final int attackRange;
	public static final int FLAG_HIT;
	public static final int maxStepUp;
	public static final int maxStepDown;
	public static final int FLAG_MIN;
	public static int cameraX;
	public static int cardsLeft;
	public static boolean actionPending;
	public static boolean baseAlert;
	static int lastValue;
	static int dataOffset;
	public static String introText;
	public static int pageIndex;
	public static Vector eventQueue;
	public static Vector bannerItems;
	static String[] hudLabels;
	public static boolean bannerShown;
	public static long bannerStart;
	public static int activeSlot;
	public static final int bonusKind;
	public static int altIndex2;
	public static int altIndex;
	public static final int[] stringIds;
	public static int lockY;
	public static int[] effectKinds;
	public static long[] effectTimes;
	public static int[] effectLife;
	public static int[] effectX;
	public static int[] effectY;
	public static int effectIndex;
	public static boolean effectsActive;
	public static int comboCount;
	public static int endRadius;
	public static final int[] fadeLevels;
	public static int fadeAlpha;
	public static int fadeStep;
	public static boolean isFading;
	public static boolean isFadeIn;
	public static boolean isSaveOk;
	public static boolean showGrid;
	public static final int borderWidth;
	public static int borderStyle;
	public static boolean borderVisible;
	public static Actor renderer;
	public static final int[] highlightIds;
	public static final int[] bonusIds;
	public static int slotIndex;
	public static int highlightY;
	public static int[] cursorCell;
	static int animMode;
	static int clipX;
	static int clipY;
	static final int[] pieceWeights;
	static long lastDropTime;
	static int dropCount;
	public static int curtainWidth;
	public static boolean crashed;
	public static final int[] spinTable;
	public static final int[] pieceCosts;
	public static final int[] pieceLevels;
	public static int pendingIndex;
	public static boolean helpShown;
	public static boolean helpPending;
	public static int textX;
	public static boolean bonusUnlocked;
	public static int blinkRow;
	public static boolean isBlinking;
	public static int effectCount;
	public static int[] effects2;
	public static byte[] saveData;
	public static final int[] menuLinks;
	public static boolean isGameReady;
	public static int animStep;
	public static byte[] levelFlags;
	public static byte[] levelFlags2;
	public static byte[] pieceOrder;
	public static int[] iconOffsets;
	public static int[][] menuGraph;
	public static int[] speedTable;
	public static final int[] colors2;
	public static int[] blockCounts;
	public static int[] blockWidths;
	public static int[] soundIds;
	public static final int[][][] levelSpawns;
	public static boolean pendingSave;
	public static int[] headerLabels;
	public static final int[] gridBounds;
	public static final int[] frameIds;
	public static final int[] frameOrder;
	public static int columnCount;
	public static int[] columnData;
	public static boolean showIntro;
	public static final int lineWidth;
	public static int[][] animFrames2;
	public static int scriptIndex;
	public static int scriptY;
	public static long tickInterval;
	public static int[] keyBuffer;
	public static String[] textLines;
	public static int accentColor;
	public static int textOffsetX;
	public static int textOffsetY;
	static boolean textDirty;
	public static int lastRowY;
	public static int lastColX;
	public static int dragY2;
	public static int hitIndex;
	public static boolean isConfirm;
	public static int comboCount2;
	public static int bestSlot;
	public static int selectedSlot;
	public static int pendingX;
	public static int y2Set;
	public static int x2Set;
	public static int stepX;
	public static int stepY;
	public static int[][] anchorPoints;
	public static int[][] cornerPoints;
	public static boolean hintVisible;

	static {
		fileNames = new String[20];
		// The size of this buffer fixes how many bytes the resource read at the end of this block
		// can place in it.
		data = new byte[1925];
		mode = 0;
		new Random();
		musicStarted = true;
		animating = false;
		animFrame3 = 0;
		soundOn = false;
		blockMove = false;
		hasFocus = false;
		fireHeld = false;
		// These constants all pass through MathUtil.toFixed, unlike the plain ints assigned below
		// such as dropDelay. Compare them only with values held in the same form.
		boardLeft = MathUtil.toFixed(120);
		MODE_PLAY = MathUtil.toFixed(80);
		cellSize = MathUtil.toFixed(50);
		boardColumns = MathUtil.toFixed(50);
		boardRows = MathUtil.toFixed(30);
		// Reading this field starts LevelCodes' own class initialization at this point if it has
		// not already run. That makes its static setup part of GameCanvas's startup.
		headerHeight = LevelCodes.baseOffset;
		ACTION_A = MathUtil.toFixed(20);
		ACTION_NONE = MathUtil.toFixed(0);
		MODE_PAUSE = MathUtil.toFixed(10);
		MODE_MENU = MathUtil.toFixed(3);
		BOTTOM_MARGIN = MathUtil.toFixed(30);
		MODE_LOAD = MathUtil.toFixed(10);
		dropDelay = 40;
		gameOver2 = false;
		LEVEL_OFFSETS = new int[] { 1, 1, 2, 2, 1 };
		// Every entry in these tables is a single power of two, for example 524288 = 1 << 19. Each
		// one is therefore a single bit.
		cheatSeqB = new int[] { 524288, 16384, 8192, 524288, 262144 };
		cheatSeqC = new int[] { 131072, 16384, 262144, 524288, 262144 };
		ITEM_IDS = new int[] { 32768, 524288, 512, 2048, 524288 };
		ANIM_FRAMES = new int[] { 131072, 524288, 512, 2048, 524288 };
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
		elapsedMs2 = 0L;
		actionMode = 0;
		bonusTime = 0L;
		autoPlay = false;
		cursorRow = 0;
		isRunning = true;
		branchChance = 100;
		frameOffsets = new int[] { 0, 7, 8, 13, 21, 24, 25, 28, 21, 24, 17, 20, 14, 16 };
		canMove2 = true;
		canDrop = true;
		spawnReady = true;
		canRotate = true;
		showHelp = false;
		busy = false;
		// Several indices in this block start at -1, including focusIndex, activeSlot,
		// pendingIndex and selectedSlot. That value is outside any array, so it must be checked
		// before use as an index.
		focusIndex = -1;
		bonusPending = false;
		renderPending = false;
		currentMode = 0;
		cheatMode2 = false;
		subState = 0;
		saveBuffer = new byte[32];
		stackDepth = 0;
		cellState = new int[] { 5, 17, 27, 52, 35, 43, 52 };
		pieceLayout = new byte[] { 0, 0, 0, 3, 3, 9, 3, 0, 3, 0, 0, 3, 9, 1, 0, 4, 0, 9, 1, 1, 1, 4, 0, 3, 0, 0, 4, 9, 1, 0, 3, 0,
			3, 0, 4, 9, 1, 0, 4, 0, 3, 0, 4, 9, 1, 0, 0, 4, 3, 3, 4, 0, 9, 1 };
		pieceGroups = new int[] { 0, 1, 1, 2, 2, 7, 7 };
		gameOver3 = false;
		menuDirection = 0;
		slotTable = new int[5][3];
		int[] sequence = { 0, 1, 2, 1, 3, 4 };
		selectionIndex = 0;
		aligned = true;
		scrollY = 0;
		transitionStep = -1;
		transitionTarget = -1;
		dragState = 0;
		dialogTimer = 0;
		dirtyScreen = true;
		compactLayout = true;
		backPressed = false;
		actionTimer = 0;
		bonusCount = 0;
		chainCount = 0;
		bonusBase = 0;
		gameOver = false;
		lastKey = -1;
		// viewWidth and viewHeight below are final and are computed from these starting values,
		// 240 and 320. Assigning new values to screenWidth or screenHeight later does not update
		// them.
		screenWidth = 240;
		screenHeight = 320;
		marginX = 20;
		marginY = 20;
		viewWidth = screenWidth - 0;
		viewHeight = screenHeight - 0;
		offsetX = 0;
		offsetY = 0;
		countdownTicks = 0;
		tickLimit = 960;
		elapsedMs3 = 0L;
		frameCount = 0;
		// These are 24-bit RGB values written in decimal, with no alpha byte. The largest entry,
		// 16552998, stays below 0x1000000. colors2 further down uses full 32-bit values instead,
		// and its -256 is 0xFFFFFF00.
		colors = new int[] { 1817540, 16285323, 13588985, 16481918, 2867536, 16552998, 2409419 };
		shadeColors = new int[] { 773885, 16688027, 15169276, 16481918, 2474060, 16690761, 2943719 };
		lastUpdate = 0L;
		prevFrameRate = 0;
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
		cellSize2 = MathUtil.toFixed(240);
		attackRange = MathUtil.toFixed(290);
		FLAG_HIT = MathUtil.toFixed(160);
		maxStepUp = MathUtil.toFixed(8);
		maxStepDown = MathUtil.toFixed(30);
		FLAG_MIN = MathUtil.toFixed(290);
		// This depends on FLAG_MIN being assigned on an earlier line. Static initializers run in
		// textual order, so moving this line above that one would read FLAG_MIN before it is set.
		cameraX = FLAG_MIN;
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
		isSaveOk = false;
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
		// pieceGroups, colors, shadeColors, spinTable, pieceCosts, pieceLevels, pieceOrder,
		// speedTable and blockCounts.
		pieceWeights = new int[] { 12, 6, 23, 6, 6, 6, 5 };
		lastDropTime = 0L;
		dropCount = 0;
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
		effects2 = new int[48];
		saveData = new byte[1240];
		menuLinks = new int[] { 0, -1, -1, -1, -1, 1, 2, 0, 0, 1, 1, 3, 0, 2, -1, 2, 0, -1, -1, -1, 1, 6, 3, 0, 1, 1, 7, 3, 2,
			-1, 1, 9, 1, 0, 1, 3, 1, -1, -1, -1, 1, 12, 4, 0, 1, 1, 14, 2, 0, 1, 1, 16, 1, 2, -1, 4, 2, -1, -1, -1,
			1, 18, 4, 2, -1, 9, 19, 0, 3, -1, 9, 22, 2, 2, -1, 5, 3, -1, -1, -1, 9, 26, 0, 4, -1, 9, 30, 2, 3, -1,
			1, 33, 1, 3, -1, 6, 4, -1, -1, -1, 1, 36, 4, 3, -1, 1, 37, 3, 3, -1, 1, 41, 1, 4, -1, 7, 5, -1, -1, -1,
			9, 42, 2, 4, -1, 1, 44, 4, 4, -1, 1, 46, 3, 4, -1, 8, 6, -1, -1, -1, 10, -1, 5, 1, 1, 11, -1, 6, 1, 1,
			12, -1, 7, 1, 1, 13, -1, 8, 1, 1 };
		isGameReady = false;
		animStep = 5;
		levelFlags = new byte[] { 1, 2, 1, 2, 1 };
		levelFlags2 = new byte[] { 1, 2, 1, 2, 1 };
		pieceOrder = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		// There are 14 values, which gives seven x/y pairs.
		iconOffsets = new int[] { 0, 55, -77, 35, 82, 33, 0, 15, -96, -10, 101, -10, 0, -30 };
		// There are seven rows of four entries. Every entry is either -1 or a row index from 0 to
		// 6, so a new target must stay inside that range, or a row must be added first.
		menuGraph = new int[][] { { 3, -1, 1, 2 }, { -1, -1, 4, 0 }, { -1, -1, 0, 5 }, { 6, 0, 1, 2 }, { -1, -1, -1, 1 }, { -1, -1, 2, -1 },
			{ -1, 3, -1, -1 } };
		speedTable = new int[] { 7, 7, 7, 8, 8, 8, 9 };
		colors2 = new int[] { -256, -16776961, -16711918, -634137, -212224 };
		blockCounts = new int[7];
		blockWidths = new int[] { 95, 21, 31, 21, 95, 6, 4, 4, 1, 4 };
		soundIds = new int[] { 140, 191, 192, 193, 194, 195, 156, 196, 197 };
		// Each of the six groups ends with an empty array, and the inner arrays differ in length
		// (9, 6 or 3). Code reading them has to check the length before indexing.
		levelSpawns = new int[][][] { { { 4, 0, 3, 1, 2, 6, 2, 1, 1638 }, { 4, 1, 6, 1, 2, 3, 2, 1, 3276 }, { 4, 1, 10 }, new int[0] },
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
		frameIds = new int[] { 36, 37, 38, 39, 40, 41, 42, 43, 44 };
		// This is a permutation of 0..8, so every entry is a valid index into the nine-entry
		// frameIds.
		frameOrder = new int[] { 0, 3, 4, 2, 1, 5, 6, 7, 8 };
		columnCount = 3;
		// This holds 27 entries, which is 3 × 9 and divides evenly by columnCount.
		columnData = new int[] { 2, 1, 2, 1, 3, 0, 2, 2, 3, 1, 3, 0, 2, 1, 2, 2, 3, 2, 1, 3, 0, 1, 3, 0, 2, 1, 3 };
		showIntro = true;
		int[] offsets = { 1, 40, 18, 1, 0, 39, 1, 0, 39, 1, -17, 39, 1, -17, 39, 1, -17, 39, 1, -17, 39 };
		lineWidth = MathUtil.toFixed(2);
		// Every row's length is a multiple of four, from 4 up to 24, and -1 fills many of the
		// slots.
		animFrames2 = new int[][] { { 67073, -1, -1, -1, 66561, -1, 66565, -1, 67585, -1, 5, 210, 67585, -1, 66053, -1, 257, 211, 5,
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
		scriptY = 190;
		tickInterval = 1000L;
		keyBuffer = new int[16];
		textLines = new String[8];
		accentColor = -256;
		textOffsetX = 0;
		textOffsetY = 0;
		textDirty = false;
		lastRowY = -1;
		lastColX = -1;
		dragY2 = -1;
		hitIndex = -1;
		isConfirm = false;
		comboCount2 = 0;
		bestSlot = 0;
		selectedSlot = -1;
		pendingX = 0;
		y2Set = 0;
		x2Set = 0;
		stepX = 1;
		stepY = 1;
		anchorPoints = new int[6][2];
		cornerPoints = new int[4][2];
		sceneReady = false;
		sceneLoaded = false;
		sceneActive = false;
		hintVisible = false;
		sceneFading = false;
		sceneDone = false;
		// There are seven scenes, matching the seven slots of sceneImages. In each scene, the
		// first value of every five-value row equals that row's position, counting from 0.
		sceneRegions = new int[][][] { { { 0, 54, 160, 132, 78 }, { 1, 6, 110, 46, 120 }, { 2, 187, 110, 46, 120 }, { 3, 85, 94, 72, 65 } },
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
		sceneImages = new byte[7][];
		sceneIndex = -1;
		sceneItem = -1;
		sceneTarget = -1;
		sceneBusy = false;
		sceneSounds = new int[] { 149, 151, 150, 151, 2, 2, 3, 4 };
		scenePaused = false;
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
}
