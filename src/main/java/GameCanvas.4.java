import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static GloftWOBL midlet;
	public static Graphics graphics;
	public static boolean running;
	public static int mode2;
	public static long lastFrameTime;
	public static int keyState;
	public static int keyRepeat;
	public static int frameCount;
	public static boolean needsRepaint;
	public static boolean redrawAll;
	public static boolean redrawMenu;
	public static boolean redrawHud;
	public static boolean redrawBackground;
	public static boolean redrawScore;
	public static boolean redrawTimer;
	public static int shakeTimer;
	public static boolean setMusicOn;
	public static boolean shouldShowBattleLink;
	public static boolean methodRef;
	public static boolean hasHelp;
	public static boolean canScroll;
	public static final int BASE_CAMERA_OFFSET;
	public static long pauseStartTime;
	static final int[] STAGE_TABLE;
	static Vector activeEntities;
	static Actor player;
	static Vector actorList;
	static Vector baseObjects;
	public static int distance;
	public static int startDistance;
	public static int curPos;
	public static int hintTimer;
	static Panel[] buttonList;
	static Panel background;
	static Panel boss;
	static Panel aiStats;
	static Panel bottomPanel;
	static Vector baseSprites;
	static Panel activeTrack;
	static Panel baseStats;
	static int stageIndex;
	static Vector cards;
	public static long elapsedMs;
	public static long deadlineMs;
	public static int countdown;
	public static boolean timerActive;
	public static boolean autoAdvance;
	public static boolean raceStarted;
	public static long timeLimit;
	public static int bonusCount;
	public static long raceTime;
	public static boolean raceFinished;
	public static int finishRank;
	public static boolean hasRival;
	public static int rivalSpeed;
	public static final int[] fadeTable;
	public static boolean hudEnabled;
	public static boolean controlsEnabled;
	public static boolean pauseEnabled;
	public static boolean spawnEnabled;
	public static boolean cameraIntro;
	public static boolean tutorialDone;
	public static int subState;
	public static int prevFrameRate;
	public static boolean paused;
	public static int[] cellState;
	public static final byte[] MAP_DATA;
	public static final int[] MAP_OFFSETS;
	public static boolean gameOver3;
	public static int stackDepth;
	public static int[][] menuTable;
	static int backgroundIndex;
	public static int menuOffset;
	public static boolean menuOpening;
	public static int menuAnim;
	public static int menuTransition;
	public static int menuSelection;
	static int menuCursor;
	static int menuScroll;
	static int introTimer;
	static int trackLength;
	static long levelStartTime;
	static int ambientTrack;
	static final int[] BACKGROUND_COLORS;
	public static int[] cloudCoords;
	public static String[] labels;
	public static final int DEFAULT_FINISH;
	public static int finishLine;
	public static int comboCount;
	public static boolean specialStage;
	public static int cameraTarget;
	public static int cameraOffset;
	public static boolean cameraLocked;
	public static SpriteSheet[] sprites;
	public static int[] levelParams;
	public static int gameType;
	public static Graphics bufferGraphics;
	public static int reloadMode;
	public static int bonusScore;
	public static int eventDuration;
	public static int eventDirection;
	public static int eventCount;
	public static int eventTimer;
	public static boolean playerCrashed;
	public static boolean stageCleared;
	public static int screenState;
	public static int prevScreenState;
	public static int score;
	public static int[] effectKinds;
	public static long[] effectTimes;
	public static int[] effectX;
	public static int[] effectY;
	public static int effectIndex;
	public static boolean effectsActive;
	public static int comboTimer;
	public static int continueCount;
	public static int currentLevel;
	public static int actorCount;
	public static int[][] cardInfo;
	public static int startLaneA;
	public static int startLaneB;
	public static int slotIndex;
	static int restartCount;
	public static final int[] spinTable;
	public static final int[] pieceLevels;
	public static String hudText;
	public static int tutorialStep;
	public static int tutorialSubStep;
	public static boolean showHints;
	public static int tutorialTarget;
	public static boolean tutorialShown;
	public static byte[] saveData;
	public static boolean scoreReset;
	public static byte[] animFrames;
	public static byte[] animFramesAlt;
	public static byte[] animOrder;
	public static int coins;
	public static int carriedScore;
	public static int carriedBonus;
	public static int carriedTime;
	public static int carriedCombo;
	public static int carriedStars;
	public static boolean retryMode;
	public static int pauseCountdown;

	/**
	 * Rebuilds the per-level state for currentLevel and gameType. With fullInit false it skips the
	 * save-data updates, the sheet loads and the event rerolls, so a restart keeps those from the
	 * last full init.
	 */
	private static void initLevel(boolean fullInit)
	{
		clearLevel();
		stageCleared = false;
		resetEffects();
		cameraLocked = false;
		cameraOffset = BASE_CAMERA_OFFSET;
		cameraIntro = false;
		cameraTarget = 0;
		showHints = true;
		// Hints stay off on level 54 and whenever saveData[25] is 0.
		if (currentLevel == 54 || saveData[25] == 0)
		{
			showHints = false;
		}
		if (gameType == 0 && levelParams[10] == 0 && !specialStage && currentLevel != 0 && currentLevel != 54)
		{
			cameraIntro = true;
			if (currentLevel == 54 || currentLevel == 0 && !tutorialDone)
			{
				cameraOffset = cameraTarget = MathUtil.toFixed(Math.abs(levelParams[0])) - MathUtil.toFixed(40);
			}
		}
		// The length is computed only while still 0, so an earlier value survives this call.
		// Example: levelParams[0] = -500 gives 600.
		if (trackLength == 0)
		{
			if (gameType == 0)
			{
				trackLength = Math.abs(levelParams[0]) + 100;
			}
			else
			{
				trackLength = 960;
			}
		}
		if (fullInit)
		{
			// Read before the branch below writes it, so the first full run of level 0 or 54 still
			// sees the old value.
			tutorialDone = saveData[28] == 2;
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
				// tutorialDone.
				saveData[28] = 2;
				if (saveData[27] == 1)
				{
					saveData[27] = 2;
				}
				saveGame(true);
			}
		}
		if (gameType == 4)
		{
			Actor.markerLeft = takePoolSprite();
			Actor.markerLeft.setAnimation(28, 3);
			Actor.markerLeft.frame = 0;
			Actor.markerLeft.layer = 0;
			Actor.markerRight = takePoolSprite();
			Actor.markerRight.setAnimation(28, 3);
			Actor.markerRight.frame = 0;
			Actor.markerRight.layer = 0;
			Actor.markerRight.flip = 1;
			Actor.markerState = 0;
			startLaneA = randomDirection();
			startLaneB = randomDirection();
			// both lanes must differ
			if (startLaneA == startLaneB)
			{
				// Adding 1 modulo 4 wraps 3 to 0. Example: both 2 makes B 3, both 3 makes B 0.
				startLaneB = (startLaneB + 1) % 4;
			}
			background = takePoolSprite();
			background.setAnimation(6, 10);
			background.frame = -1;
			background.layer = 18;
			background.x = MathUtil.toFixed(-100);
			background.target = new Actor(new int[] { 0, 0 }, 0, 0);
			Actor.resetAll();
			aiStats = takePoolSprite();
			aiStats.setAnimation(7, 0);
			aiStats.y = -100;
			aiStats.layer = 14;
			// activeEntities must hold at least one entity here, or elementAt throws.
			Actor first = (Actor) activeEntities.elementAt(0);
			Actor.startX = first.position[0];
			Actor.startY = first.position[1];
		}
		if (specialStage)
		{
			countdown = 0;
		}
		else
		{
			countdown = 3;
		}
		// The countdown timer runs only for game types other than 0, 2 and 4.
		if (gameType != 0 && gameType != 4 && gameType != 2)
		{
			timerActive = true;
		}
		else
		{
			timerActive = false;
		}
		comboCount = 0;
		tutorialStep = -1;
		tutorialSubStep = -1;
		tutorialShown = false;
		effectsActive = false;
		autoAdvance = true;
		tutorialTarget = -1;
		spawnEnabled = true;
		// Types 1 to 3 never auto-advance. Type 0 doesn't when levelParams[10] is 1 or on levels
		// 54 and 55.
		if (gameType == 1 || gameType == 2 || gameType == 3 || gameType == 0 && (levelParams[10] == 1 || currentLevel >= 54 && currentLevel <= 55))
		{
			autoAdvance = false;
		}
		if (gameType == 0 || gameType == 1 || gameType == 4)
		{
			// The base object is spawned only once; later inits reuse element 0.
			if (baseObjects.size() == 0)
			{
				spawnObject(23, 0, 0);
			}
			((Actor) baseObjects.elementAt(0)).activate();
			Actor.resetAll();
			if (gameType == 1)
			{
				Actor.clearPath();
				Actor.pathActive = false;
			}
			if (specialStage)
			{
				Actor.prepareCompanion();
				boss = takePoolSprite();
				boss.setAnimation(6, 9);
				boss.frame = 0;
				boss.layer = 16;
				boss.flip = 1;
				boss.y = MathUtil.toFixed(-100);
				boss.target = new Actor(new int[] { 0, 0 }, 0, 0);
				aiStats = takePoolSprite();
				aiStats.setAnimation(7, 0);
				aiStats.y = -100;
				aiStats.layer = 14;
				Actor anchor = new Actor(new int[] { 0, 0 }, 0, 4);
				anchor.attached = true;
				aiStats.anchor = anchor;
			}
			Actor.initTrack();
			hudEnabled = true;
			controlsEnabled = true;
			pauseEnabled = true;
			if (gameType == 0)
			{
				if (levelParams[15] == 1)
				{
					if (fullInit)
					{
						// Duration, count and direction are rerolled only on a full init. A
						// partial init only zeroes eventTimer and replays the same event.
						eventDuration = MathUtil.randomInt(10, 15);
						eventCount = MathUtil.randomInt(4, 8);
						eventDirection = randomDirection();
						Actor.eventShown = false;
					}
					eventTimer = 0;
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
					if (currentLevel == 54 || currentLevel == 0 && !tutorialDone)
					{
						if (currentLevel == 54)
						{
							tutorialStep = 3;
						}
						pauseEnabled = false;
					}
				}
				Actor first = (Actor) activeEntities.elementAt(0);
				Actor.startX = first.position[0];
				Actor.startY = first.position[1];
				updateEntities();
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
			sprites[15].setColors(0, fadeTable[slotIndex * 2], fadeTable[slotIndex * 2 + 1], -1);
			sprites[15].load();
		}
		if (gameType == 3)
		{
			Actor.lapCount = 0;
			actorList.addElement(createUnit());
			actorList.addElement(createUnit());
			actorList.addElement(createUnit());
			if (saveData[20] == 0 && levelParams[3] == 0)
			{
				showTip(18);
			}
			if (levelParams[3] == 1)
			{
				aiStats = takePoolSprite();
				aiStats.setAnimation(7, 0);
				aiStats.y = -100;
				aiStats.layer = 14;
				buttonList[0].setAnimation(28, 0);
				buttonList[1].setAnimation(28, 0);
				boss = takePoolSprite();
				boss.setAnimation(6, 19);
				boss.frame = 0;
				boss.layer = 17;
				boss.flip = 1;
				// baseSprites must not be empty, since lastElement throws on an empty Vector.
				Panel.limitY = ((Panel) baseSprites.lastElement()).y + MathUtil.toFixed(100);
				boss.x = MathUtil.toFixed(120);
				boss.target = new Actor(new int[] { 0, 0 }, 0, 0);
				spawnEnabled = false;
				showTip(33);
			}
		}
		bonusCount = 0;
		if (gameType == 2)
		{
			if (baseObjects.size() == 0)
			{
				spawnObject(37, 0, -43);
			}
			raceStarted = false;
			finishRank = 0;
			raceFinished = false;
			raceTime = 0L;
			stageIndex = 0;
			if (levelParams[1] == 0)
			{
				loadStage(stageIndex);
				baseStats = takePoolSprite();
				baseStats.setAnimation(29, 15);
				baseStats.frame = 0;
				baseStats.layer = 10;
				baseStats.x = 0;
				baseStats.y = 1600;
			}
			else
			{
				rivalSpeed = 100;
				hasRival = true;
				loadStage(stageIndex);
				boss = takePoolSprite();
				boss.setAnimation(6, 2);
				boss.frame = 4;
				boss.layer = 13;
				boss.flip = activeTrack.flip;
				// boss gets its own array, filled element by element below, so later changes to
				// boss.params leave activeTrack.params alone.
				boss.params = new int[activeTrack.params.length];
				boss.y = -100;
				boss.anchor = activeTrack.anchor;
				boss.target = new Actor(new int[] { 0, 0 }, 0, 0);
				boss.flip = activeTrack.params[6] == 1 ? 1 : 0;
				for (int i = 0; i < activeTrack.params.length; i++)
				{
					boss.params[i] = activeTrack.params[i];
				}
				boss.skin = activeTrack.skin;
				boss.tint = activeTrack.tint;
				aiStats = takePoolSprite();
				aiStats.setAnimation(7, 0);
				aiStats.y = -100;
				aiStats.layer = 14;
				bottomPanel = takePoolSprite();
				bottomPanel.setAnimation(16, 17);
				bottomPanel.x = 120;
				bottomPanel.y = 300;
				bottomPanel.layer = 15;
				Actor anchor = new Actor(new int[] { 0, 0 }, 0, 4);
				anchor.attached = true;
				aiStats.anchor = anchor;
				baseStats = takePoolSprite();
				baseStats.setAnimation(29, 15);
				baseStats.frame = 0;
				baseStats.layer = 10;
				baseStats.x = 0;
				baseStats.y = 1600;
				timeLimit = 30000L;
			}
		}
		if (specialStage)
		{
			showTip(30);
		}
		distance = startDistance;
		coins = 0;
		curPos = 0;
		playerCrashed = false;
		comboTimer = 0;
		// The carried score is restored unless scoreReset is set or the level is 54 to 56, which
		// always start at 0.
		if (!scoreReset && (currentLevel < 54 || currentLevel > 56))
		{
			score = carriedScore;
		}
		else
		{
			score = 0;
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
			spawnDecoration(12, 0, 0, 6, -1);
			spawnDecoration(13, 0, 0, 6, -1);
			spawnDecoration(14, 0, 0, 6, -1);
			spawnDecoration(15, 0, 0, 6, -1);
			spawnDecoration(16, 0, 0, 6, -1);
			spawnDecoration(17, 0, 0, 6, -1);
		}
		else if (slotIndex == 1)
		{
			spawnDecoration(18, 0, 0, 6, -1);
			spawnDecoration(19, 0, 0, 6, -1);
			spawnDecoration(20, 0, 0, 6, -1);
			spawnDecoration(21, 0, 0, 6, -1);
			spawnDecoration(22, 0, 0, 6, -1);
			spawnDecoration(23, 0, 0, 6, -1);
			spawnDecoration(24, 0, 0, 6, -1);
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
			spawnDecoration(35, 0, 0, 6, -1);
			spawnDecoration(36, 0, 0, 6, -1);
			spawnDecoration(37, 0, 0, 6, -1);
			spawnDecoration(38, 0, 0, 6, -1);
		}
		else if (slotIndex == 3)
		{
			spawnDecoration(39, 0, 0, 6, -1);
			spawnDecoration(40, 0, 0, 6, -1);
		}
		else if (slotIndex == 4)
		{
			spawnDecoration(41, 0, 0, 6, -1);
			spawnDecoration(42, 0, 0, 6, -1);
			spawnDecoration(43, 0, 0, 6, -1);
		}
		else if (slotIndex == 6)
		{
			spawnDecoration(25, 0, 0, 6, -1);
			spawnDecoration(26, 0, 0, 6, -1);
			spawnDecoration(27, 0, 0, 6, -1);
			spawnDecoration(28, 0, 0, 6, -1);
			spawnDecoration(29, 0, 0, 6, -1);
		}
		else if (slotIndex == 5)
		{
			spawnDecoration(31, 0, 0, 6, -1);
			spawnDecoration(32, 0, 0, 6, -1);
			spawnDecoration(33, 0, 0, 6, -1);
			spawnDecoration(34, 0, 0, 6, -1);
		}
		// Reallocated on every init, so effects from the previous attempt are dropped; at most 10
		// slots.
		effectKinds = new int[10];
		effectTimes = new long[10];
		effectX = new int[10];
		effectY = new int[10];
		effectIndex = 0;
		if (gameType != 0 && gameType != 4)
		{
			if (gameType == 3 && levelParams[3] == 1)
			{
				player = null;
				finishLine = MathUtil.toFixed(trackLength);
			}
			else
			{
				introTimer = 0;
				finishLine = DEFAULT_FINISH;
			}
		}
		else if (!specialStage && !retryMode && (gameType != 0 || levelParams[15] != 1))
		{
			introTimer = 60;
			finishLine = MathUtil.toFixed(trackLength);
			player = null;
		}
		else
		{
			introTimer = 0;
			finishLine = MathUtil.toFixed(290);
			player = null;
		}
		if (gameType == 0 && levelParams[15] != 0)
		{
			// levelParams[15] = 1 shows tip 58, 2 shows tip 59, and so on.
			showTip(58 + levelParams[15] - 1);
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
				registerActor((Actor) activeEntities.elementAt(i));
			}
		}
		if (gameType == 2)
		{
			if (cardInfo == null)
			{
				// Allocated only on the first call and sized by cards at that time, so cards must
				// not grow afterwards.
				cardInfo = new int[cards.size()][2];
			}
			for (int i = 0; i < cards.size(); i++)
			{
				Actor card = (Actor) cards.elementAt(i);
				registerActor(card);
				int type = card.type;
				// A hidden card is recorded with variant 4 whatever its real variant.
				int variant = card.hidden ? 4 : card.variant;
				// 262144 is 2^18, so this reads bit 18 of flags for non-negative flags. Example:
				// flags 0x40000 gives 1.
				int side = card.flags / 262144 % 2;
				cardInfo[i][0] = variant;
				cardInfo[i][1] = Actor.typeTable[type][side];
			}
		}
		if (gameType == 0)
		{
			for (int i = baseObjects.size(); i < activeEntities.size(); i++)
			{
				registerActor((Actor) activeEntities.elementAt(i));
			}
		}
		// A count taken after all registrations above.
		actorCount = activeEntities.size();
	}

	private static void resetState()
	{
		resetProgress();
		clearScreen();
		saveGame(true);
		readFromBuffer(saveData, 184);
		carriedScore = 0;
		carriedBonus = 0;
		carriedTime = 0;
		carriedCombo = 0;
		carriedStars = 0;
	}

	private static void enterPause()
	{
		// The frame rate is saved in prevFrameRate and restored by resumeGame2. A second
		// enterPause before resuming would overwrite the saved value with 60.
		prevScreenState = screenState;
		// Only a countdown of 1 or 2 steps down; 0 and values of 3 or more stay as they are.
		if (pauseCountdown > 0 && pauseCountdown < 3)
		{
			--pauseCountdown;
		}
		prevFrameRate = mode2;
		mode2 = 60;
		subState = 2;
		LevelCodes.reset();
		menuCursor = 0;
		menuScroll = 0;
		menuAnim = 0;
		menuOpening = true;
		menuOffset = 0;
		menuTransition = 0;
		timerActive = false;
		paused = true;
	}

	private static void resumeGame2()
	{
		mode2 = prevFrameRate;
		redrawAll = true;
		redrawBackground = true;
		redrawHud = true;
		redrawScore = true;
		redrawTimer = true;
		clearStateStack();
		// The timer restarts only when a player exists; otherwise it stays off after the pause.
		if (player != null)
		{
			timerActive = true;
		}
		paused = false;
	}

	private static void enterMenu()
	{
		mode2 = 60;
		subState = 1;
		clearStateStack();
		menuCursor = 0;
		// menuCursor was just set to 0, so this always yields 0 before the clamp.
		menuScroll = menuCursor;
		if (menuCursor > 2)
		{
			menuScroll = menuCursor - 1;
		}
		else
		{
			menuScroll = 0;
		}
		// Keeps a three-row window from scrolling past the last item.
		if (menuScroll > LevelCodes.itemCount - 3)
		{
			menuScroll = LevelCodes.itemCount - 3;
		}
		menuOffset = 0;
		menuTransition = 5;
		menuSelection = -1;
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

			setMusicOn = true;
		}

		if (menuItem == 18)
		{
			currentLevel = 63 + baseBD;
			hudText = labels[38] + " |1" + (baseBD + 1);

			if (saveData[153 + baseBD] != 3)
				saveData[153 + baseBD] = 2;

			shouldShowBattleLink = true;
			hasHelp = true;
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

			setMusicOn = true;
		}

		if (menuItem == 22)
		{
			currentLevel = cellState[baseBD];

			int vi = spinTable[baseBD];
			if (vi != 3 && vi != 4)
			{
				if (vi == 2)
				{
					shouldShowBattleLink = true;
					hasHelp = true;
				}
			}
			else
			{
				setMusicOn = true;
			}
			if (currentLevel == 12 || currentLevel == 17 || currentLevel == 52 || currentLevel == 35 || currentLevel == 43)
			{
				methodRef = true;
				canScroll = true;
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
		mode2 = 4;
		restartCount = 0;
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
					currentLevel = MAP_OFFSETS[MathUtil.randomRange(0, 6)];
				}
			}
			else
			{
				// Draws a level in 0 to r - 1.
				currentLevel = MathUtil.randomRange(1, r) - 1;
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
			shouldShowBattleLink = true;
			hasHelp = true;
			methodRef = true;
			canScroll = true;
		}

		hudText = "|0" + labels[199] + " " + (currentLevel + 1) + labels[273] + "|2 " + labels[36 + animFramesAlt[sd]];

		// The renumbered value serves only the title and the test above; the level actually played
		// comes from animOrder.
		currentLevel = animOrder[sd];

		if (36 + animFramesAlt[sd] == 39)
		{
			setMusicOn = true;
		}
		if (36 + animFramesAlt[sd] == 40)
		{
			setMusicOn = true;
		}
		if (36 + animFramesAlt[sd] == 38)
		{
			shouldShowBattleLink = true;
			hasHelp = true;
		}
		gameOver3 = true;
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
		mode2 = 4;
		restartCount = 0;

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
		menuTable[stackDepth][1] = menuCursor;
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

	private static void clearScreen()
	{
		try
		{
			// Resets both indices to 0, so resetState always continues with slot 0 and the first
			// background color.
			slotIndex = 0;
			backgroundIndex = 0;
			bufferGraphics.setColor(BACKGROUND_COLORS[backgroundIndex]);
			bufferGraphics.fillRect(0, 0, 240, 320);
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
				backgroundIndex = MathUtil.randomRange(0, unlocked);
			}
			if (force || reloadMode == 2)
			{
				runCommand(33);
			}
			MathUtil.refresh();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void drawHeader()
	{
		prepareScreen(91871227);
		sprites[8].drawFrame(graphics, 1, 0, 33, 0);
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
}
