import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftWOBL midlet2;
    public static Graphics graphics;
    public static boolean paused;
    public static int mode2;
    public static long frameTime;
    public static long lastTime;
    public static int keyState;
    public static int level;
    public static boolean soundOn;
    public static boolean inputLocked;
    public static boolean hudDirty;
    public static boolean inputLocked2;
    public static boolean gameOver4;
    public static boolean drawPending;
    public static int animFrame3;
    public static boolean fastMode;
    public static long frameDelta;
    public static long lastTick;
    public static int fps;
    static Vector activeActors;
    static Vector activeEntities;
    static Actor player;
    static Vector actorList;
    static Vector baseObjects;
    public static int distance;
    public static int hintTimer;
    static Panel activeButton;
    static Panel background;
    static Panel boss;
    static Panel carrier;
    static Panel overlayPanel;
    static Vector pendingItems;
    static Vector extraItems;
    static Panel activeTrack;
    static Panel sidePanel;
    static int panelIndex;
    static Vector queuedItems;
    public static long elapsedTime;
    public static boolean timerRunning;
    public static long startTime;
    public static int score;
    public static int bestScore;
    public static boolean autoAdvance;
    public static int menuIndex;
    public static boolean menuOpen;
    public static boolean canMove;
    public static int coinCount;
    public static long pauseTime;
    public static int actionMode;
    public static boolean allowInput;
    public static boolean spawnReady;
    public static boolean showHelp;
    public static int focusIndex;
    public static boolean hasSave;
    static int countdownTicks;
    static int fadeStart;
    public static int textWidth;
    public static String[] labels;
    public static final int cellSize2;
    public static int cameraX;
    public static int cardsLeft;
    public static boolean blocked;
    public static int displayedScore;
    public static Vector entities;
    public static Sprite[] sprites;
    public static int[] layoutA;
    public static int[] layoutB;
    public static int[] flags;
    public static int gameMode;
    public static int battleMode;
    static boolean anyActive;
    public static Vector eventQueue;
    public static boolean paused2;
    public static long distanceTravelled;
    public static final int bonusKind;
    public static int cooldown;
    public static int lastSecond;
    public static int lockY;
    public static int enemyLimit;
    public static int[] effectKinds;
    public static long[] effectTimes;
    public static int[] effectLife;
    public static int[] effectX;
    public static int[] effectY;
    public static int effectIndex;
    public static int comboLevel;
    public static int comboTimer2;
    public static int cooldown2;
    public static int endStep;
    public static int endRadius;
    public static final int[] fadeLevels;
    public static int currentLevel;
    public static int idCounter;
    public static boolean isFading;
    public static boolean musicOn;
    public static int randomChance;
    public static final int borderWidth;
    public static int borderStyle;
    public static int[][] blockedCells;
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
    public static int animFrame2;
    public static boolean tutorialHint;
    public static boolean tutorialPrompt;
    public static int hasItem;
    public static byte[] saveData;
    public static int bonusA;
    public static boolean bossDefeated;
    public static String lastLine;
    
    /**
     * Redraws the HUD only when some dirty flag is set. While bossDefeated, only the pointer is
     * drawn and the letterbox cleared.
     */
    private static void drawHud2() {
        if (bossDefeated) {
            drawPointer();
            clearLetterbox();
            return;
        }
        drawPointer();
        drawRequestLine();
        // animFrame3 holds the last value drawScore drew, so any change in enemyLimit forces a
        // redraw.
        if (animFrame3 != enemyLimit) {
            hudDirty = true;
        }
        // distance is read as milliseconds here: 61500 gives 61 s, and 61 % 60 = 1. The HUD
        // redraws once each time this seconds value changes.
        int seconds = distance / 1000 % 60;
        if (lastSecond != seconds) {
            inputLocked2 = true;
            lastSecond = seconds;
        }
        inputLocked = soundOn || hudDirty || inputLocked2 || gameOver4 || drawPending;
        if (!inputLocked) {
            return;
        }
        // The combined flag is cleared now; each flag it was built from is reset by its own
        // drawing step further down.
        inputLocked = false;
        graphics.setClip(0, 0, 240, 320);
        if (drawPending) {
            drawSpriteAnim(12, 1, lastTime, 120, -5);
            drawPending = false;
        }
        drawScore();
        if (gameMode == 4 && countdownTicks == 0) {
            drawTargetMarker();
        }
        renderTimerBlink();
        if (!Actor.locked) {
            soundOn = false;
        }
        // Wipes the bottom strip (y 302 to 319) to black before the hint and footer are drawn onto
        // it.
        graphics.setColor(0);
        graphics.setClip(0, 302, 240, 18);
        graphics.fillRect(0, 302, 240, 18);
        // The hint shows only with a positive score, outside mode2 60 and battle modes. Modes 0, 1
        // and 4 need more entities than base objects. Mode 2 also needs the track's extra
        // allowance, track state 1 and no carried player. Mode 4 also shows it while the player's
        // state is neither 0 nor 3.
        if ((mode2 != 60 && battleMode == 0 && ((gameMode == 1 || gameMode == 4 || gameMode == 0) && activeEntities.size() > baseObjects.size()
                || ((gameMode == 2 && activeEntities.size() > baseObjects.size() + activeTrack.params[15] && activeTrack.state == 1 && !player.carried) 
                || (gameMode == 4 && player != null && player.state != 0 && player.state != 3)))) && score > 0) {
            // cooldown counts down while the hint condition holds and stops at -1.
            if (cooldown >= 0) {
                cooldown--;
            }
            Actor last;
            if (!(last = (Actor) activeEntities.elementAt(activeEntities.size() - 1)).landed && !isAnimating() && !Actor.locked 
            		&& (gameMode != 1 || activeEntities.size() > 2 || !Actor.locked) && currentLevel != 52 && cooldown2 == 0) {
                if (currentLevel != 56) {
                    sprites[19].draw(graphics, 87 + score, 180, 303, Sprite.transforms[0]);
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
        if (mode2 != 60 && !isAnimating()) {
            drawFooter(0, -1, false);
        }
        if (gameMode != 2 && gameMode != 1 && cardsLeft == 0) {
            drawSummary();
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
        if ((reqY = getStarCount(MathUtil.toFixed(Math.abs(flags[1])))) > 25 && reqY < 320) {
            graphics.setClip(0, 0, 240, 285);
            sprites[34].frameIndex = 0;
            sprites[34].draw(graphics, 1, 120, reqY, Sprite.transforms[0]);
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
        if ((pointerY = getStarCount(MathUtil.toFixed(Math.abs(flags[0])))) > 0 && pointerY < 320) {
            graphics.setClip(0, 0, 240, 285);
            sprites[34].frameIndex = 0;
            sprites[34].draw(graphics, 1, lockY, pointerY, Sprite.transforms[0]);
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
        } else if (dist >= displayedScore && actor.state != 4 && dist >= cameraX - cellSize2) {
            index = 2;
        } else {
            index = 1;
        }
        // A lower combo never replaces a showing higher one unless none is active. Each accepted
        // combo restarts the 2000 ms display.
        if (index >= comboLevel || comboLevel == 0) {
            comboLevel = index;
            comboTimer2 = 2000;
        }
    }
    
    private static void drawComboText() {
        if (comboLevel != 0 && comboTimer2 > 0) {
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
            int alpha = 255 * comboTimer2 / 666;
            // The 2000 ms life splits into thirds of 666. At 1666, fade-in gives 255*334/666 =
            // 127. At 1000 it holds at 255, and at 333 it fades out to 127.
            if (comboTimer2 < 1332 && comboTimer2 > 666) {
                alpha = 255;
            }
            if (comboTimer2 > 1332) {
                alpha = 255 * (2000 - comboTimer2) / 666;
            }
            // Alpha goes into the top byte of the colour argument.
            drawText(labels[StrID], 120, 106, 16 + StrX + 65536, alpha << 24);
            // The timer does not run while hasSave is set, so the text stays up.
            if (!hasSave) {
                comboTimer2 = (int) (comboTimer2 - frameDelta);
            }
            if (comboTimer2 <= 0) {
                comboLevel = 0;
            }
            return;
        }
    }
    
    /**
     * The combo text is drawn every call. The number is repainted only when hudDirty is set.
     */
    private static void drawScore() {
        drawComboText();
        if (!hudDirty) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(28, 288, 77, 13);
        drawText(new StringBuffer().append("").append(formatNumber(enemyLimit)).toString(), 95, 289, 33, 0);
        hudDirty = false;
        // Records the value shown so drawHud2 can spot the next change.
        animFrame3 = enemyLimit;
    }
    
    /**
     * One step per call, driven by cooldown2. The order is 1 (count to twice fadeLevels.length), 5
     * (animation 7 once), 2 (animation 8 until nothing is active), 3 (growing circle), then 4
     * (save and reset to 0).
     */
    private static void runEndAnimation() {
        if (cooldown2 == 1) {
            endStep++;
            if (endStep == fadeLevels.length * 2) {
                endStep = 0;
                cooldown2 = 5;
                return;
            }
        } else {
            if (cooldown2 == 5) {
                if (endStep < sprites[16].frameCount(7)) {
                    drawSpriteAnim(16, 7, (long) endStep, 0, 0);
                    endStep++;
                    return;
                }
                endStep = 0;
                cooldown2 = 2;
                return;
            }
            if (cooldown2 == 2) {
                drawSpriteAnim(16, 8, (long) endStep, 0, 0);
                endStep++;
                if (!anyActive) {
                    endRadius = 40;
                    endStep = 0;
                    cooldown2 = 3;
                    return;
                }
            } else if (cooldown2 == 3) {
                graphics.setColor(0xffffff);
                graphics.fillArc(120 - endRadius / 2, 160 - endRadius / 2, endRadius, endRadius, 0, 360);
                endRadius += 40;
                drawSpriteAnim(16, 9, (long) endStep, 0, 0);
                endStep++;
                // Radii 40, 80, … 440 are drawn, which is 11 frames. A 400 px circle at (120,160)
                // already reaches every corner of the 240x320 screen.
                if (endRadius >= 450) {
                    cooldown2 = 4;
                    return;
                }
            } else if (cooldown2 == 4) {
                // Saves once with saveData[38] set, then returns to cooldown2 0 so the sequence
                // cannot repeat.
                autoAdvance = true;
                distanceTravelled = 5000L;
                if (saveData[102 + coinCount] == 0) {
                    setAnimation(52);
                    setHighlight(true);
                }
                saveData[38] = 1;
                saveGame(true);
                cooldown2 = 0;
                endStep = 0;
                if (activeButton.state < 6) {
                    activeButton.advance();
                }
            }
        }
    }
    
    /**
     * Shown only while hintTimer is within 0..40. Outside battle mode 2 the first message is
     * always used.
     */
    private static void drawResult() {
        if (hintTimer < 0 || hintTimer > 40) {
            return;
        }
        drawFrame(0, 105, 240, 50);
        int resultKind = 1;
        // Battle mode 2 splits a loss by time running out (distance <= 0) from an ordinary loss.
        if (battleMode == 2) {
            if (distance <= 0) {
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
            if (Actor.scriptIndex >= Actor.scriptTypes.length) {
                return null;
            }
            Actor unit;
            (unit = new Actor(new int[]{0, 0}, Actor.scriptTypes[Actor.scriptIndex], getCurrentLevel())).id = Actor.scriptIndex;
            // The script index becomes the unit id and advances once per unit.
            Actor.scriptIndex++;
            return unit;
        }
        Actor unit;
        // paused2 forces colour 4. isFading uses MathUtil.random(0, 0) in place of the weighted
        // colour.
        if (!paused2) {
            if (!isFading) {
                unit = new Actor(new int[]{0, 0}, pickUnitType(), getCurrentLevel());
            } else {
                unit = new Actor(new int[]{0, 0}, pickUnitType(), MathUtil.random(0, 0));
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
                unit = new Actor(new int[]{0, 0}, pickUnitType(), getCurrentLevel());
            } else {
                unit = new Actor(new int[]{0, 0}, pickUnitType(), MathUtil.random(0, 0));
            }
        } else {
            unit = new Actor(new int[]{0, 0}, pickUnitType(), 4);
        }
        return unit;
    }

    /**
     * Weighted pick where each layoutA entry is a percentage. With weights {50,0,30,20}, rolls
     * 0..49 give slot 0, 50..79 slot 2 and 80..99 slot 3. Weights of zero or below are skipped.
     * Rolls past the total fall back to slot 0.
     */
    private static int pickUnitType() {
        int roll = MathUtil.random(0, 99);
        int sum = 0;
        int shape = 0;
        for (int idx = 0; idx < layoutA.length; idx++) {
            if (layoutA[idx] > 0) {
                sum += layoutA[idx];
                if (roll < sum) {
                    shape = idx;
                    break;
                }
            }
        }
        // map the weighted slot to a unit type id
        if (shape <= 2) {
            return 0 + shape;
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
     * Same weighted roll over layoutB, returning the slot index itself, or 0 when the roll is past
     * the total.
     */
    public static int getCurrentLevel() {
        int roll = MathUtil.random(0, 99);
        int sum = 0;
        int colorIndex = 0;
        for (int idx = 0; idx < layoutB.length; idx++) {
            if (layoutB[idx] > 0) {
                sum += layoutB[idx];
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
        actor.box = actor.bounds();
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
                        actor.update();
                        actor.box = actor.bounds();
                    }
                }
            }
            if (actor.findOverlap() != null) {
                actor.angle += 262144;
                actor.update();
                actor.box = actor.bounds();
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
        int counter = 0;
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
                sprites[0].cellImages[color][Actor.cellIds[type][side]] = null;
            }
        }
    }
    
    private static void clearLastCell() {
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
            sprites[0].cellImages[color][Actor.cellIds[type][side]] = null;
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
        sprites[0].prepare(color, Actor.cellIds[type][side], Actor.cellIds[type][side], -1);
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
    private static void clearFirstCell() {
        if (activeActors.size() <= 0) {
            return;
        }
        Actor first;
        int type = (first = (Actor) activeActors.elementAt(0)).type;
        int color = first.color;
        for (int side = 0; side < 2; side++) {
            sprites[0].prepare(color, Actor.cellIds[type][side], Actor.cellIds[type][side], -1);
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
            cameraX = MathUtil.toFixed(fadeStart);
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
        // The head of actorList is the preview unit. Levels 55 and 54 at set bonusA counts, and
        // the defeated boss, replace it with a fixed unit.
        Actor template = (Actor) actorList.elementAt(0);
        if (bonusA == 0 && currentLevel == 55) {
            template = new Actor(new int[]{0, 0}, 0, 0);
            addEffect(0, 19, 21, 120, 163, 0);
        }
        if (bonusA == 4 && currentLevel == 54) {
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
        int spawnX = MathUtil.toFixed(120 + MathUtil.random(Actor.spawnMinX, Actor.spawnMaxX));
        if (bossDefeated) {
        	spawnX = Actor.anchor.pos[0];
        	setAnimation(39);
        }
        MathUtil.set(player.pos, spawnX, cameraX);
        player.angle = MathUtil.toFixed(Actor.startAngles[template.type]);
        if (Actor.rotationMode == 1 && !bossDefeated) {
            player.angle = 262144 * MathUtil.random(0, 8);
        }
        player.update();
        int height = player.getBottom();
        // Lifts the actor so its bottom sits exactly on the spawn line cameraX.
        player.pos[1] -= height - cameraX;
        player.update();
        player.box = player.bounds();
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
            player.pos[1] = cameraX + MathUtil.toFixed(40);
        }
        // Counted before the tests below, so they see the count including this spawn.
        hasItem++;
        if (currentLevel == 54) {
            if (hasItem == 0) {
                animFrame2 = 0;
                player.pos[1] = cameraX - MathUtil.toFixed(50);
                player.update();
            }
            if (hasItem == 3) {
                animFrame2 = 6;
                player.pos[1] = cameraX - MathUtil.toFixed(50);
                player.update();
            }
            if (hasItem == 5) {
                animFrame2 = 7;
                player.pos[1] = cameraX - MathUtil.toFixed(50);
                player.update();
            }
            if (tutorialHint) {
                tutorialHint = false;
            }
            if (tutorialPrompt) {
                tutorialPrompt = false;
            }
        }
        int alt = currentLevel == 56 && bonusA == 4 ? 1 : 0;
        if (blocked) {
            Panel panel;
	        (panel = takePoolSprite()).kind = 5;
	        panel.x = MathUtil.toFixed(120);
	        panel.y = MathUtil.toFixed(285);
	        panel.frame = 9;
	        panel.play(20, 0 + panel.frame);
	        panel.state = 2;
	        panel.actor = new Actor(new int[]{panel.x, panel.y}, 34, 2);
            panel.actor.update();
	        entities.addElement(panel);
        }
        // && binds tighter than ||. A bonus comes from a forced type, the level 56 alternate, a
        // random roll (non-colour-4 unit with pending spawns), or hasItem 0 on level 1 or with a
        // focusIndex. On level 56 only from the second spawn on, non-colour-4 and before
        // allowInput. Level 56 always needs hasItem >= 2.
        if ((forcedType != -1 || alt != 0 || MathUtil.random(0, 100) < randomChance 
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
            spawnSprite(0, player.pos[0], player.pos[1], 5, pickedType);
            // The first bonus turns on allowInput and plays its introduction once.
            if (!allowInput) {
                allowInput = true;
                setAnimation(15);
                addEffect(0, 19, 19, getLevelCost(player.pos[0]), getStarCount(player.pos[1]) + 30, 1);
            } else if (focusIndex >= 0) {
                setAnimation(57);
            }
        }
        bonusA++;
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
            effectX[effectIndex] = getLevelCost(bonusKind);
            effectY[effectIndex] = Actor.anchor.pos[1];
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
        int startY = MathUtil.offset(rnd = Actor.groundY(), MathUtil.toFixed(Actor.shapeData[player.type][2]));
        player.baseColor = player.color = alternate ? alternateColor : defaultColor;
        player.tint = Actor.colorValues[player.color];
        MathUtil.set(player.pos, startX, startY);
        player.angle = MathUtil.toFixed(Actor.startAngles[template.type]);
        player.state = 0;
        MathUtil.set(player.velocity, 0, Actor.fallSpeed);
        player.id = idCounter++;
        player.update();
        activeActors.addElement(player);
        actorList.removeElementAt(0);
        actorList.addElement(createUnit());
        alternate = !alternate;
        bonusA++;
        if (showHelp) {
            player.tint = Actor.colorValues[template.color];
            showHelp = false;
        }
        bossReady = false;
        if (bossMode && bossTimer > 30000) {
            carrier.actor = player;
            carrier.actor.carried = true;
            carrier.actor.type = 0;
            // The carried unit is forced to type 0, so its cellState is resized to that shape.
            carrier.actor.cellState = new int[Actor.shapeData[carrier.actor.type].length];
            carrier.actor.update();
            carrier.trigger(1, 0);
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
        int spawnX = MathUtil.toFixed(120 + MathUtil.random(Actor.spawnMinX, Actor.spawnMaxX));
        MathUtil.set(player.pos, spawnX, cameraX);
        player.angle = MathUtil.toFixed(Actor.startAngles[player.type]);
        if (Actor.rotationMode == 1) {
            player.angle = 262144 * MathUtil.random(0, 8);
        }
        player.state = 0;
        MathUtil.set(player.velocity, 0, Actor.fallSpeed);
        activeActors.addElement(player);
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
        bonusA++;
        Actor.dropCounter = 0;
        for (int side = 0; side < 2; side++) {
            int[] bonusCounts = Actor.bonusCounts;
            int[] bonusLevels = Actor.bonusLevels;
            Actor.bonusTypes[side] = -1;
            bonusLevels[side] = -1;
            bonusCounts[side] = -1;
        }
    }
}
