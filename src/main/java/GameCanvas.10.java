import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftWOBL midlet;
    public static Graphics g;
    public static boolean paused;
    public static long nowTime;
    public static long prevTime;
    public static boolean running;
    public static int keyState;
    public static int keyPressed;
    public static int lastKey;
    public static int keyRepeat;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean needsRepaint;
    public static boolean turnFinished;
    public static int menuIndex;
    public static boolean menuOpen;
    public static boolean inputLocked;
    public static final int BOTTOM_MARGIN;
    public static final int TOP_OFFSET;
    public static final int LEFT_OFFSET;
    public static final int RIGHT_OFFSET;
    public static final int CENTER_OFFSET;
    public static int fps;
    public static long fpsBase;
    public static int frameDelta;
    public static long lastTs;
    public static long frameTime;
    public static int menuState;
    public static int pendingEvent;
    static boolean pausedByUser;
    static final int[] LEVEL_OFFSETS;
    static int cheatState;
    static Vector activeActors;
    static Vector actorList;
    static Actor player;
    static Vector actorTemplates;
    static Vector startActors;
    public static int spawnTimer;
    static Panel[] buttonList;
    static Panel tutorialPointer;
    static Panel tutorialFrame;
    static Panel tutorialHighlight;
    static Vector spawnPoints;
    static Panel battlePanel;
    static Panel battleHint;
    public static int menuCursor;
    public static int menuCount;
    public static boolean redraw;
    public static int messageId;
    public static boolean messageShown;
    public static boolean defenseReady;
    public static boolean placementEnabled;
    public static byte[] recordBuffer;
    public static boolean soundLoaded;
    static int zoomTimer;
    static int zoomStart;
    public static int dialogIndex;
    public static final int ZOOM_STEP;
    public static final int MIN_ZOOM;
    public static int zoom;
    public static int cameraOffsetX;
    public static int zoomFrom;
    public static int zoomState;
    public static boolean specialLevel;
    public static boolean tutorialActive;
    public static int turnCount;
    public static int killCount;
    public static boolean scriptRunning;
    public static boolean spawnPointSelected;
    public static Vector freeSprites;
    public static Vector usedSprites;
    public static Vector entities;
    public static Sprite[] sprites;
    public static Image[] images;
    public static byte[] infoData;
    public static byte[] condData;
    public static int[] condFlags;
    public static boolean[] condState;
    public static boolean[] condResult;
    public static int[] flags;
    public static int level;
    static int lastState;
    static int dataOffset;
    public static int gameMode;
    public static int selectedUnit;
    public static boolean scrollLocked;
    public static int overlayState;
    public static int scriptStep;
    public static boolean introShown;
    public static boolean placementHint;
    public static boolean restarting;
    public static int selectedSlot;
    public static Panel tutorialBubble;
    public static byte[] progressFlags;
    public static boolean manualControl;
    private int canvasState;

    private static void updatePlay() {
        updateInput();
        if (gameMode == 0) {
            if (zoomTimer > 0) {
                if (!isPaused()) {
                    zoomTimer--;
                    // zoom eases back to its minimum over the last 50 frames
                    if (zoomTimer <= 50) {
                        if (zoom > MIN_ZOOM) {
                            // Removes an equal share each frame, so the zoom reaches MIN_ZOOM in
                            // about 50 frames. The clamp below absorbs the remainder left by
                            // integer division.
                            zoom -= (FixedPoint.toFixed(zoomStart) - MIN_ZOOM) / 50;
                        }
                        if (zoom <= MIN_ZOOM) {
                            zoom = MIN_ZOOM;
                            zoomTimer = 0;
                            updateClock();
                            redraw = true;
                        }
                    }
                    if (zoomTimer <= 0 && level == 0 && Actor.introPending) {
                        tutorialBubble = new Panel(6, 10);
                        tutorialBubble.x = 120;
                        tutorialBubble.y = 160;
                        tutorialBubble.type = 12;
                        if (progressFlags[33] == 0) {
                            showTutorial(0);
                            progressFlags[33] = 1;
                            saveProgress(true);
                        }
                    }
                    if (zoomTimer <= 0 && specialLevel) {
                        tutorialBubble = new Panel(6, 10);
                        tutorialBubble.x = 120;
                        tutorialBubble.y = 160;
                        tutorialBubble.type = 12;
                        if (progressFlags[34] == 0) {
                            showTutorial(17);
                            progressFlags[34] = 1;
                            saveProgress(true);
                        }
                    }
                    if (zoomTimer <= 0 && level == 0 && flags[10] == 1 && scriptStep == 5) {
                        showTutorial(29);
                    }
                }
                // While the intro zoom runs in mode 0, nothing below runs, even when paused.
                return;
            }
        } else if (zoomState == -1) {
            if (zoomTimer > 0) {
                zoomTimer--;
                if (zoomTimer <= 40) {
                    if (zoom > MIN_ZOOM) {
                        // The same easing over 40 frames, starting from zoomFrom.
                        zoom -= (zoomFrom - MIN_ZOOM) / 40;
                    }
                    if (zoom <= MIN_ZOOM) {
                        zoom = MIN_ZOOM;
                        zoomTimer = 0;
                    }
                }
            } else {
                zoomTimer = 0;
                zoomState = 1;
            }
        }
        // Auto-scroll starts only when nothing is moving, the spawn interval has passed and no
        // tutorial or lock applies. Resetting spawnTimer times the next interval from here.
        if (!tutorialActive && level != 1 && Actor.spawnMode == 1 && spawnTimer > Actor.spawnInterval && activeActors.isEmpty() && !scrollLocked && gameMode != 1 && flags[10] == 0 && !tutorialActive) {
            Actor.scrollRemaining = FixedPoint.toFixed(Actor.scrollDistance);
            spawnTimer = 0;
        }
        if (!isPaused()) {
            Actor.tick();
        }
        if (overlayState == 0 && gameMode == 0 && !isPaused()) {
            // The turn ends only when no animation, active actor, pressed first button or pending
            // scroll remains.
            if (!Actor.animating && activeActors.isEmpty() && buttonList[0].state == 0 && Actor.scrollRemaining <= 0) {
                if ((!manualControl || !hasPendingInput()) && (!scriptRunning || scriptStep == 0 || scriptStep == 54)) {
                    finishTurn();
                }
                resetCursor();
                refreshHud();
                Actor.turnCounter = 0;
                Panel.cursorX = 0;
                Panel.cursorY = 0;
                Panel.cursorIndex = -1;
                turnFinished = true;
            }
            // The processed marks are cleared every frame before any actor updates, so each one is
            // handled once per frame.
            for (int i = 0; i < activeActors.size(); i++) {
                ((Actor) activeActors.elementAt(i)).processed = false;
            }
            if (manualControl && isKeyPressed(1048576)) {
                // restarting stays true only while restartLevel runs. The actor list is rebuilt
                // after that call, from the first start actor.
                restarting = true;
                restartLevel(false);
                restarting = false;
                actorList.removeAllElements();
                actorList.addElement(startActors.elementAt(0));
                killCount = 0;
                turnCount = 0;
                Actor.reset();
                Actor.stateFlags = 524288;
                selectedSlot = -1;
                manualControl = false;
                return;
            }
            if (Actor.animating) {
                Actor.updateAnimation();
            }
            if (manualControl) {
                if (player != null) {
                    updatePlayer();
                }
            } else {
                for (int i = 0; i < activeActors.size(); i++) {
                    ((Actor) activeActors.elementAt(i)).update();
                }
            }
            Actor.postUpdate();
        } else {
            if (Actor.animating) {
                Actor.updateAnimation();
            }
            if (player != null && player.phase != 3 && !isPaused() && flags[10] == 1 && gameMode == 1) {
                player.update();
            }
        }
        if (!isPaused() && gameMode != 2 && gameMode != 1) {
            Actor.updateSpawns();
        }
        if (gameMode == 2 && !isPaused()) {
            // player must be non-null whenever activeActors has elements here. Once its phase
            // leaves 0 it is deactivated and moved from the active list to actorList.
            if (!activeActors.isEmpty() && player.phase != 0) {
                player.active = false;
                actorList.addElement(player);
                activeActors.removeElement(player);
            }
            if (level != 1 && !tutorialActive) {
                Actor.scrollRemaining = FixedPoint.toFixed(Actor.scrollDistance);
            }
        }
        // && binds tighter: scrolling stops in mode 1 always, and otherwise only when an overlay
        // is up and the game is not paused.
        if (gameMode == 1 || overlayState > 0 && !isPaused()) {
            Actor.scrollRemaining = 0;
        }
        if (Actor.scrollRemaining > 0 && gameMode != 1 && !scrollLocked && !isPaused()) {
            // scroll step for this frame, scaled by the frame delta
            int step = FixedPoint.div(FixedPoint.mul(FixedPoint.toFixed(Actor.scrollDistance), frameDelta), FixedPoint.toFixed(10000));
            for (int i = 0; i < actorList.size(); i++) {
                Actor actor;
                // An actor is held in place only when it is both anchored and locked.
                if (!(actor = (Actor) actorList.elementAt(i)).anchored || !actor.locked) {
                    actor.position[1] -= step;
                    actor.updateBounds();
                    actor.bounds = actor.computeBounds();
                }
            }
            // The last step can push scrollRemaining below zero; the > 0 test above then stops the
            // scroll.
            Actor.scrollRemaining -= step;
        }
        for (int i = 0; i < buttonList.length; i++) {
            buttonList[i].update();
        }
        if (tutorialActive && !isPaused()) {
            tutorialFrame.update();
            tutorialPointer.update();
        }
        updateEntities();
    }

    private static void updateDefense() {
        if (gameMode == 0) {
            // The defense turn ends on an idle board with the battle panel in a waiting state and
            // turns left, or in state 6. When flags[1] is 1, the tutorial must also allow it and
            // defenseReady must be set.
            if (!Actor.animating && activeActors.isEmpty() && buttonList[0].state == 0 && (battlePanel.state != 0 && battlePanel.state != 2 && battlePanel.state != 3 && battlePanel.remaining > 0 || battlePanel.state == 6)
                    && (flags[1] == 0 || flags[1] == 1 && tutorialFrame.state != 4 && battlePanel.phase != 5 && battlePanel.state != 2 && battlePanel.state != 9 && defenseReady)) {
                finishDefenseTurn();
                resetCursor();
                refreshHud();
                Actor.turnCounter = 0;
                Panel.cursorX = 0;
                Panel.cursorY = 0;
                Panel.cursorIndex = -1;
                turnFinished = true;
            }
            for (int i = 0; i < activeActors.size(); i++) {
                ((Actor) activeActors.elementAt(i)).processed = false;
            }
            Actor.roundOver = false;
        }
        if (Actor.animating && Actor.animationMode == 1) {
            Actor.updateAnimation();
        }
        if (!isPaused()) {
            updateScroll();
            Actor first;
            (first = (Actor) actorList.elementAt(0)).position[0] = FixedPoint.toFixed(120) + cameraOffsetX;
            first.bounds = first.computeBounds();
            if (battlePanel.state == 1 || gameMode == 2 || battlePanel.state == 6) {
                for (int i = 0; i < activeActors.size(); i++) {
                    ((Actor) activeActors.elementAt(i)).updateIdle();
                }
            }
        }
        if (battlePanel.state != 0 && battlePanel.state != 8 && battlePanel.state != 7) {
            for (int i = 0; i < buttonList.length; i++) {
                buttonList[i].update();
            }
        }
        if (!isPaused()) {
            battlePanel.update();
            if (flags[1] == 0) {
                battleHint.update();
            }
            if (flags[1] == 1) {
                tutorialFrame.update();
                tutorialHighlight.update();
                if (!defenseReady) {
                    tutorialPointer.update();
                }
            }
        }
        updateEntities();
    }

    /** Picks the spawn point for the current progress, skipping back over those marked 3. */
    private static Panel findSpawnPoint() {
        Panel point;
        if (Actor.progress <= 2) {
            point = (Panel) spawnPoints.elementAt(0);
        } else {
            int index = Actor.progress - 2;
            // Walks back from progress - 2 past points whose params[6] is 3, but never below index
            // 0. Example: progress 5 starts at 3; if 3 and 2 are marked it returns 1.
            while (((Panel) spawnPoints.elementAt(index)).params[6] == 3 && --index != 0) {}
            point = (Panel) spawnPoints.elementAt(index);
        }
        return point;
    }

    private static void updatePlacement() {
        if (activeActors.isEmpty() && gameMode == 0 && placementEnabled) {
            Panel point;
            // This takes two calls: the first puts the point in state 5, and the next call while
            // it is still in state 5 spawns the player.
            if ((point = findSpawnPoint()).state != 5) {
                spawnPointSelected = true;
                point.setState(5, 0);
                redraw = true;
                placementHint = false;
            } else {
                point.setState(0, 16);
                Actor template = (Actor) actorTemplates.elementAt(selectedUnit);
                player = new Actor();
                player.copyFrom(template);
                player.updateBounds();
                player.spawnPoint = point;
                player.position[0] = player.spawnPoint.x;
                // The player starts 100 units above the spawn point with a y velocity of 38.
                player.position[1] = player.spawnPoint.y - FixedPoint.toFixed(100);
                FixedPoint.set(player.velocity, 0, FixedPoint.toFixed(38));
                player.phase = 1;
                player.targetIndex = -1;
                // One visited slot per spawn point.
                player.visited = new int[spawnPoints.size()];
                activeActors.addElement(player);
                Panel.spawnStarted = true;
                redraw = true;
                placementHint = false;
                refreshHud();
            }
        }
        if (!isPaused()) {
            for (int i = 0; i < spawnPoints.size(); i++) {
                ((Panel) spawnPoints.elementAt(i)).update();
            }
            if (gameMode == 0 || gameMode == 2) {
                for (int i = 0; i < activeActors.size(); i++) {
                    ((Actor) activeActors.elementAt(i)).processed = false;
                }
                for (int i = 0; i < activeActors.size(); i++) {
                    ((Actor) activeActors.elementAt(i)).move();
                }
            }
        }
        for (int i = 0; i < buttonList.length; i++) {
            buttonList[i].update();
        }
        if (!isPaused() && flags[3] == 1) {
            tutorialFrame.update();
            tutorialPointer.update();
        }
        updateEntities();
    }

    /** Updates live entities other than type 6 and returns finished ones to the pool. */
    private static void updateEntities() {
        // Walks backwards because releaseEntity removes the current element from entities.
        for (int i = entities.size() - 1; i >= 0; i--) {
            Panel entity;
            if ((entity = (Panel) entities.elementAt(i)).type != 6) {
                entity.update();
                if (entity.state == 0) {
                    // A released entity goes back to the pool and is reused, so selectedEffect
                    // must not keep pointing at it.
                    if (entity.equals(Actor.selectedEffect)) {
                        Actor.selectedEffect = null;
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
        (entity = takeEntity()).type = type;
        entity.frameIndex = 0;
        entity.frameTime = 0;
        // Only types 5 and 2 get an animation and position. Type 5 keeps the coordinates as given,
        // while type 2 converts them to the screen. Any other type keeps whatever the pooled panel
        // last held.
        if (entity.type == 5) {
            entity.variant = variant;
            entity.setAnimation(20, variant);
            entity.owner = player;
            entity.x = x;
            entity.y = y;
            if (player != null) {
                player.marker = entity;
            }
        } else if (entity.type == 2) {
            entity.setAnimation(16, animation);
            entity.x = toScreenX(x);
            entity.y = toScreenY(y);
        }
        entity.state = 1;
        entities.addElement(entity);
        return entity;
    }

    private static void initEntityPool() {
        freeSprites = new Vector<>(128);
        usedSprites = new Vector<>(128);
        entities = new Vector<>(64);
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
        InputStream is = openResource("/ResInfo.bin".getClass(), "/ResInfo.bin");
        infoData = new byte[1431];
        is.read(infoData);
        is.close();
    }

    private static void loadCondData() throws Exception {
        InputStream is = openResource("/ConditionExpr.bin".getClass(), "/ConditionExpr.bin");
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

    /** Reads a count followed by that many 2-byte values from the current offset. */
    private static int[] readIntList(byte[] data) {
        // The count is kept in lastState, and dataOffset advances 2 + 2 × count bytes. Example: a
        // count of 3 consumes 8 bytes.
        lastState = readShort(data, dataOffset);
        dataOffset += 2;
        int[] values = new int[lastState];
        for (int i = 0; i < lastState; i++) {
            values[i] = readShort(data, dataOffset);
            dataOffset += 2;
        }
        return values;
    }
}
