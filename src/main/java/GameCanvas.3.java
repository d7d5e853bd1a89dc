import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: runs the game loop, dispatches key input and resets the game state.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GloftWOBL midlet2;
	public static Display display;
	public static Graphics graphics;
	public static boolean running;
	public static int mode2;
	public static long frameTime;
	public static long lastTime;
	public static boolean bonusActive;
	public static int heldKeys;
	public static int keyState;
	public static int cursorPosition;
	public static int menuIndex;
	public static int menuCount;
	public static int level;
	public static int phase2;
	public static int subState2;
	public static boolean refreshAll;
	public static boolean canScroll;
	public static boolean hudDirty;
	public static boolean inputLocked2;
	public static boolean gameOver4;
	public static boolean drawPending;
	public static boolean isActive;
	public static boolean isVisible;
	public static int dropDelay;
	public static long frameDelta;
	public static int speedScale;
	public static long lastTickTime;
	public static long fpsWindowStart;
	public static int fps;
	public static int frameCounter2;
	static boolean gameOver2;

	/** Key sequences of the cheat codes */
	static final int[] cheatSeqA;
	static final int[] cheatSeqB;
	static final int[] cheatSeqC;
	static final int[] ITEM_IDS;
	static final int[] ANIM_FRAMES;
	static int cheatIndex;
	static int cheatMode;

	/** Flag indicating the screen needs a full redraw */
	public static boolean dirty;
	static Vector activeActors;
	static Vector activeEntities;
	static Actor player;
	static Vector actorList;
	static Vector effects;
	static Vector actorGroups;
	static Vector baseObjects;
	public static int hintTimer;
	static Panel[] buttonList;
	public static long deadlineMs;
	public static int menuState;
	public static int slotIndex;
	public static boolean levelStarted;
	public static int focusIndex;
	public static int subState;
	public static boolean quickRestart;
	public static final byte[] defaultSave;
	public static int bonusTimer;
	public static boolean resumeRequested;
	public static int scrollX;
	public static int scrollY;
	public static boolean dirtyScreen;
	static int actionTimer;
	static int transitionStep;
	static int countdownTicks;
	static int fadeStart;
	static long holdStart;
	public static long levelStartTime;
	public static int cursorY;
	public static String[] texts;
	public static boolean blocked;
	public static Sprite[] sprites;
	public static int[] itemCounts;
	public static Graphics backBuffer;
	public static int loadProgress;
	public static int battleMode;
	public static boolean levelAborted;
	public static Vector eventQueue;
	public static Vector bannerItems;
	public static int boundX;
	public static int boundY;
	public static boolean pauseAll;
	public static boolean warningShown;
	public static int effectCount;
	public static int currentLevel;
	public static int idCounter;
	public static boolean sparkleMode;
	public static boolean extraMode;
	public static int selectedEntry;
	public static boolean endingStarted;
	public static int endingTimer;
	public static int endingFrame;
	public static int selectedSlot;
	public static boolean firstReady;
	public static boolean secondReady;
	public static Panel activePanel;
	public static int[] scoreTable;
	public static byte[] saveData;
	public static boolean bossDefeated;
	public static int buildProgress;
	public static int[] cache;
	public static long gameStartTime;
	public static int lastKeyCode;
	public static boolean hasPendingInput;
	public static int inputDelay;
	private static String[] fileNames;
	private int decodeIndex = 0;
	private int frameInterval;
	private long endTime;
	private static long checkOffset;
	private Image image;
	private byte loadStep2 = 2;
	private int phase;
	private int frameTicks;
	private int byteIndex;
	private long byteCount;
	private static int bootStage;

	public GameCanvas(GloftWOBL midlet)
	{
		setFullScreenMode(true);
		midlet2 = midlet;
		running = true;
		mode2 = 0;
		display = Display.getDisplay(midlet2);
		display.setCurrent(this);
		new Thread(this).start();
	}

    public final void run()
    {
        if(bootStage < 1)
        {
            // splash phase: tick at a fixed interval until the end time is reached
        	while(checkOffset < endTime)
        	{
        		if(isShown())
        		{
        			long time = System.currentTimeMillis();
        			update();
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
        while(running)
        {
            frameTime = getNow();
            // paint() increments lastTime, so this fires once every 128 painted frames. The check
            // runs on every loop pass, so it repeats while paint() has not advanced the counter.
            if((lastTime & 127L) == 127L)
                collectGarbage();
            if(isShown() && !gameOver2)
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
                fps = frameCounter2;
                frameCounter2 = 0;
            }
            frameCounter2++;
        }

		Display.getDisplay(midlet2).setCurrent(null);
		midlet2.destroyApp(true);
		midlet2.notifyDestroyed();
		midlet2 = null;
    }

    public static long getNow()
    {
    	return systemTime();
    }

    public final void paint(Graphics g)
    {
        if(bootStage < 1)
        {
            // Decodes one of 20 names per paint call, so fileNames needs at least 20 entries and
            // all of them are decoded only after 20 splash paints.
            if(decodeIndex < 20)
            {
                fileNames[decodeIndex] = decodeName(fileNames[decodeIndex]);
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
    		handleInput2();
    		runStateMachine();
    		if(dirty) dirty = false;
		}
		catch(Exception exception) { exception.printStackTrace(); }

		updateInput();
    }

    public static void collectGarbage()
	{
    	// Skips collection in the same modes that onHide() and checkCheat() treat as gameplay.
    	if(mode2 != 5 && mode2 != 12 && mode2 != 50 && mode2 != 11 && mode2 != 13)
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
    	if(isPressed(keycode) && dirtyScreen && actionTimer < 0) return true;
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
     * Presses collect in menuCount until updateInput() runs at the end of paint(). A second key
     * pressed within the same frame adds its bit to the mask.
     */
    protected final void keyPressed(int keycode)
    {
    	lastKeyCode = keycode;
    	phase2 = keyToIndex(keycode);
    	menuCount |= phase2;
    	subState2 = 0;
    	checkCheat();
    }

    protected final void keyReleased(int keycode)
    {
    	// Releases collect in level until updateInput() turns them into menuIndex for one frame.
    	level |= keyToIndex(keycode);
    	subState2 = 0;
    	phase2 = 0;
    }

    private static void clearInput()
    {
    	subState2 = 0;
    	level = 0;
    	menuCount = 0;
    	heldKeys = 0;
    	phase2 = 0;
    	keyState = 0;
    	menuIndex = 0;
    	cursorPosition = 0;
    }

    /**
     * keyState and menuIndex hold only this frame's presses and releases. heldKeys sets a bit on
     * press and clears it on release. Presses are merged before releases are cleared, so a key
     * pressed and released within one frame still shows in keyState for that frame.
     */
    private static void updateInput()
    {
    	keyState = menuCount;
    	menuIndex = level;
    	heldKeys |= keyState;
    	heldKeys &= ~menuIndex;
    	menuCount = 0;
    	level = 0;
    	cursorPosition = 0;
    	cursorPosition |= heldKeys;
    	cursorPosition |= keyState;

        // 8208 is 8192 | 16, so either bit counts. subState2 counts frames while one of these keys
        // is held, and every press or release resets it to 0.
        if(isHeld(8208) || isHeld(512) || isHeld(2048))
            subState2++;
    }

    /** Follows the key presses through the cheat sequences and applies a completed one */
    private static void checkCheat()
    {
    	if(cheatIndex < 5)
    	{
    		boolean inGameplay = mode2 == 5 || mode2 == 11 || mode2 == 12 || mode2 == 13 || mode2 == 50;
	        if((!inGameplay || countdownTicks != 0) && subState != 15 && subState != 16)
	        {
	        	cheatIndex = 0; cheatMode = -1;
	        }
	        else
	    	if(cheatMode == -1)
		    {
			    if(menuCount == cheatSeqA[cheatIndex] && inGameplay && countdownTicks == 0)
			    { cheatIndex++; cheatMode = 0; }
			    else
			    if(menuCount == cheatSeqB[cheatIndex] && inGameplay && countdownTicks == 0)
			    { cheatIndex++; cheatMode = 1; }
			    else
		        if(menuCount == ITEM_IDS[cheatIndex] && (subState == 15 || subState == 16))
		        { cheatIndex++; cheatMode = 2; }
		        else
		        if(menuCount == ANIM_FRAMES[cheatIndex] && subState == 15)
		        { cheatIndex++; cheatMode = 3; }
			    else
			    if(menuCount == cheatSeqC[cheatIndex] && inGameplay && countdownTicks == 0)
			    { cheatIndex++; cheatMode = 4; }
		        else { cheatIndex = 0; cheatMode = -1; }
		    }
		    else
		    {
		    	// Once a sequence is chosen, each next key must match that sequence only. Any
		    	// other key resets the whole entry.
		    	if(menuCount == cheatSeqA[cheatIndex] && cheatMode == 0)   cheatIndex++;
		    	else
		    	if(menuCount == cheatSeqB[cheatIndex] && cheatMode == 1)   cheatIndex++;
		    	else
	    	    if(menuCount == ITEM_IDS[cheatIndex] && cheatMode == 2)    cheatIndex++;
	    	    else
	    	    if(menuCount == ANIM_FRAMES[cheatIndex] && cheatMode == 3) cheatIndex++;
		    	else
		    	if(menuCount == cheatSeqC[cheatIndex] && cheatMode == 4)   cheatIndex++;
		    	else { cheatIndex = 0; cheatMode = -1; }
		    }
    	}

		if(cheatIndex == 5)
		{
			if(cheatMode == 0)
			{
				battleMode = 1;
				hintTimer = 100;
				playSound(6, 1);
			}
			else
	        if(cheatMode == 1)
			{
				battleMode = 2;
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
	    		syncSaveData(true);
			}
	    	else
	    	if(cheatMode == 3)
                activateSlot(selectedSlot);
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
    	gameOver2 = true;
    	boolean inGameplay = mode2 == 5 || mode2 == 12 || mode2 == 50 || mode2 == 11 || mode2 == 13;
    	if(inGameplay && !isMenuOpen() && !bossDefeated)
    		openPauseMenu();
    	suspendAudio();
    	if(mode2 == 60 && subState == 2)
    	{
    		actionTimer = -1;
    		resumeRequested = true;
    	}
    	if(subState == 3 && mode2 == 60)
    		transitionStep = 1;
    	if(2 == mode2 && actionTimer == -1)
    		transitionStep = 1;
    	canScroll = true;
    	inputLocked2 = true;
    	hudDirty = true;
    	gameOver4 = true;
    	drawPending = true;
    	dirty = true;
    	// Clears held keys because releases that happen while hidden may never arrive, which would
    	// leave keys stuck as held.
    	clearInput();
    }

    public final void hideNotify()
    {
    	// The first hide at bootStage 1 only advances bootStage and skips onHide().
    	if(bootStage == 1)
    	{
    		bootStage++;
    		return;
    	}
    	onHide();
    }

    public static void onShow()
    {
    	canScroll = true;
    	inputLocked2 = true;
    	hudDirty = true;
    	gameOver4 = true;
    	drawPending = true;
    	dirty = true;
    	gameOver2 = false;
    	// pull stored timestamps back if the clock now reads earlier
    	if(getNow() < frameTime) frameTime = getNow();
    	if(getNow() < gameStartTime) gameStartTime = getNow();
    	if(getNow() < levelStartTime) levelStartTime = getNow();
    	if(getNow() < holdStart) holdStart = getNow();
    	if(getNow() < frameDelta) frameDelta = getNow();
    	if(getNow() < lastTickTime) lastTickTime = getNow();
    	resumeAudio();
    	clearInput();
    	resumeGame();
    }

    public final void showNotify()
    {
    	onShow();
    }

    /** Draws the loading bar and performs one loading step */
    private static void runLoading()
    {
    	drawText(texts[132], 120, 285, 16, 0);
    	// The bar grows 10 pixels per step: step 6 gives 60, step 12 gives the full 120. Steps 7,
    	// 9 and 11 load nothing but still advance the bar.
    	int barWidth = loadProgress * 120 / 12;
    	drawBar(65280, -1, 60, 300, barWidth, 3);
    	drawBar(2272312, -1, 60, 301, barWidth, 1);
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
    			syncSaveData(false);
    			loadSharedResources();
    			break;
    		case 2:
    			sprites[18].load();
    			// A failure here is swallowed so step 2 still completes.
    			try
    			{
    				if(sprites[8] == null)
    					loadResource(11);
    			}
    			catch(Exception e) { }
    			break;
    		case 3:
    			loadResource(30);
    			break;
    		case 4:
    			loadResource(33);
    			break;
    		case 5:
    			loadResource(34);
    			sprites[31].cacheFrames(158, 2);
    			break;
    		case 6:
    			loadResource(16);
    			break;
    		case 8:
    			loadResource(38);
    			break;
    		case 10:
    			readSettings(saveData, 216);
    			readScores(saveData, 184);
    			break;
    		case 12:
    			setupGame(true);
    			// After this step loadProgress becomes 13, and mode 29 leaves loading.
    			mode2 = 29;
    			MathUtil.closePack();
    			clearInput();
    			transitionStep = 1;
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
    		initPools();
    		for(int i = 147; i <= 153; i++)
    			loadResource(i);
    		MathUtil.closePack();
    	}
    	catch(Exception e) { e.printStackTrace(); }
    }

    private static void spawnActor(int type, int offsetX, int y)
    {
    	Actor actor = new Actor(new int[]{MathUtil.toFixed(120 + offsetX), MathUtil.toFixed(y)}, type, 2);
    	actor.id = idCounter++;
    	actor.init();
    	actor.collidable = false;
    	// Faces left when spawned left of the x = 120 centre.
    	actor.facingLeft = actor.position[0] < MathUtil.toFixed(120);
    	actor.speed = 524288;
    	int size = baseObjects.size();
    	// Inserts at the index equal to the baseObjects count before adding. activeEntities must
    	// hold at least that many elements, or insertElementAt throws.
    	activeEntities.insertElementAt(actor, size);
    	baseObjects.addElement(actor);
    }

    /** Focuses the first item that is owned but not yet marked in the save data */
    private static void selectNewItem()
    {
    	if(itemCounts == null)
    	{
    		focusIndex = -1;
    		return;
    	}
    	// The last two entries of itemCounts are never checked. If none qualifies, focusIndex
    	// keeps its previous value.
    	for(int i = 0; i < itemCounts.length - 2; i++)
    	{
    		if(itemCounts[i] > 0 && saveData[5 + i] == 0)
    		{
    			focusIndex = i;
    			return;
    		}
    	}
    }

	private static void resetGame()
	{
		Actor.allFrozen = false;
		effectCount = 0;
		firstReady = false; secondReady = false;
		Actor.invincible = false; Actor.comboCount = 0; buildProgress = 0;
		Actor.timeStopped = false; warningShown = false; Actor.magnetActive = false; Actor.ringCount = 0; quickRestart = false; buildProgress = 0;
		focusIndex = -1;
	    Actor.resetTimers(); levelStarted = false; selectedEntry = -1; endingFrame = 0; bossDefeated = false;
	    Actor.bossHits = 0;
	    endingStarted = false; endingTimer = 0;
	    Panel.activeCount = 0; Actor.shakeX = 0; Actor.shakeY = 0;

	    cache = null;

	    hasPendingInput = false; inputDelay = 0;
	    bonusActive = false;

	    blocked = false;
	    Actor.spawnTimer = 0;
	    Actor.spawnBlocked = false;

	    canScroll = true; inputLocked2 = true; hudDirty = true; gameOver4 = true; drawPending = true;

		activePanel = null; Actor.focusTarget = null;

		sparkleMode = false; extraMode = false; menuState = 23; Actor.cameraFollow = true;
		Actor.resetCamera();
		levelAborted = false;

	    boundX = 524288; boundY = 524288; Actor.floorLevel = 524288;
	    Actor.floorReached = false;
	    pauseAll = false;
	    Actor.cameraX = 0;
	    Actor.cameraY = 0;
	    // A nonzero gravity from earlier is kept and only zero is replaced.
	    if(Actor.gravity == 0) Actor.gravity = -6553;
	    Actor.windForce = 0; Actor.windActive = false; Actor.scrollSpeed = 0;
	    Actor.shieldType = 0;

	    resetStats();
	    initPools();

	    // Fresh vectors drop every actor and effect from the previous run.
	    activeActors = new Vector();
        activeEntities = new Vector();
	    actorList = new Vector();
        effects = new Vector();
		actorGroups = new Vector();
		baseObjects = new Vector();
		bannerItems = new Vector();
		eventQueue = new Vector();

		// Buttons are taken from the pool after initPools() above.
		buttonList = new Panel[2];
        buttonList[0] = findPoolSprite(0); buttonList[0].setAnimation(13, 5); buttonList[0].frame = 0; buttonList[0].delay = 0;
        buttonList[1] = findPoolSprite(1);
        buttonList[1].setAnimation(13, 5); buttonList[1].frame = 0; buttonList[1].playMode = 1; buttonList[1].delay = 0;

		new Actor();

		fadeStart = 0;
		Actor.targetActor = null;

		slotIndex = -1;

		cursorY = 100;

		scoreTable = new int[48];

		deadlineMs = 0L;

		// Loads resource 39 + currentLevel, so level 0 uses resource 39. A failure is only printed
		// and the reset state stays in place.
		try { loadResource(39 + currentLevel); }
	    catch(Exception e) { e.printStackTrace(); }
	}
}
