import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftWOBL midlet2;

    public static boolean paused;

    public static int mode2;

    public static long frameTime;

    public static long lastTime;

    public static int menuIndex;

    public static int animFrame3;

    public static boolean dirty2;

    public static boolean hasBonus;

    public static boolean flagB;

    public static boolean hasHint;

    public static boolean fastMode;

    public static int scrollOffset;

    static final int[] ITEM_IDS;

    static final int[] ANIM_FRAMES;

    public static int curPos;

    public static boolean autoPlay;

    public static boolean canMove;

    public static int coinCount;

    public static long bonusTime;

    public static boolean hasSaveData;

    public static int branchChance;

    public static final int[] fadeTable;

    public static boolean allowInput;

    public static boolean canMove2;

    public static boolean canDrop;

    public static boolean spawnReady;

    public static boolean showHelp;

    public static boolean busy;

    public static boolean cheatMode2;

    public static int[] cellState;

    public static boolean gameOver3;

    public static boolean aligned;

    public static String[] labels;

    public static boolean blocked;

    public static Sprite[] sprites;

    public static int gameMode;

    public static int battleMode;

    public static int enemyLimit;

    public static int currentSlot;

    public static int currentLevel;

    public static final int[] highlightIds;

    public static int slotIndex;

    public static int cellCount;

    public static int itemCount;

    public static int[] cursorCell;

    public static long blinkTimer;

    static int animMode;

    static int clipX;

    public static boolean hintShown;

    public static final int[] spinTable;

    public static final int[] pieceCosts;

    public static String hudText;

    public static int hudLevel;

    public static int[] effects2;

    static RecordStore recordStore;

    static RecordEnumeration recordEnum;

    public static byte[] saveData;

    public static final int[] levelInfo;

    public static boolean bonusUnlocked;

    public static byte[] animFramesAlt;

    public static byte[] animOrder;

    public static int[] speedTable;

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

    public static int[] blockCounts;

    public static final int[][][] levelSpawns;

    public static int comboCount;

    public static boolean resultSaved;

    public static int[][] bestTimes;

    public static final int[] gridBounds;

    public static int columnCount;

    public static int[] columnData;

    public static int[][] animFrames2;

    public static boolean hasItems;

    private static void initLevel() {
        mode2 = 4;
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
            flagB = true;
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
                        drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.frameFlags[0], 1);
                    } else {
                        drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.frameFlags[0], 0);
                    }
                    if (flag) {
                        if (blinkTimer++ % 10L < 6L)
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.frameFlags[0], 2);
                        continue;
                    }
                    if (blinkTimer <= 10L || (blinkTimer > 10L && blinkTimer <= 20L &&
                            blinkTimer % 4L < 2L) || (blinkTimer > 20L && blinkTimer <= 25L))
                        drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.frameFlags[0], 2);
                    if (blinkTimer == 25L)
                        result = true;
                    blinkTimer++;
                    continue;
                }
                if (saveData[61 + slotIndex * 10 + i] != 0) {
                    drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.frameFlags[0], 0);
                    continue;
                }
            }
            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.frameFlags[0], 1);
        }
        // The second pass draws the overlay frames that sit after the first cellCount frames.
        for (int i = 0; i < cellCount; i++) {
            if (i < itemCount)
                drawFrame(highlightIds[slotIndex], cellCount + i, 120, 160, Sprite.frameFlags[0], 0);
        }
        return result;
    }

    /**
     * effects2 holds 8 slots of 6 ints: active, x, y, sx, sy and type.
     */
    public static void addEffect(int slot, int x, int y, int sx, int sy, int type) {
        int index = slot * 6;
        effects2[index + 0] = 1;
        effects2[index + 1] = x;
        effects2[index + 2] = y;
        effects2[index + 3] = sx;
        effects2[index + 4] = sy;
        effects2[index + 5] = type;
    }

    private static void removeEffect(int slot) {
        effects2[slot * 6 + 0] = 0;
    }

    public static void removeEffectsOfType(int i) {
        // The type is checked even on inactive slots. Clearing those has no further effect.
        for (int j = 0; j < 8; j++) {
            if (effects2[j * 6 + 5] == i)
                removeEffect(j);
        }
    }

    private static void updateEffects() {
        // Effects are drawn only in game mode 2.
        if (gameMode != 2) return;
        for (int i = 0; i < 8; i++) {
            int base = i * 6;
            if (effects2[base + 0] == 1) {
                int x = effects2[base + 1];
                int y = effects2[base + 2];
                int sx = effects2[base + 3];
                int sy = effects2[base + 4];

                drawSpriteAnim(x, y,
                        lastTime, sx + 0, sy + 0);
            }
        }
    }

    /**
     * Mode 0 is true when every entry in the range is at least 3, and an empty range counts as
     * true. Mode 1 is true when any entry is above 0. Any other mode is true when any entry equals
     * 1. Modes other than 0 are false on an empty range.
     */
    private static boolean checkCompletion(int i, int j, int k) {
        boolean flag = false;
        if (k == 0) {
            flag = true;
            for (int l = i; l < i + j; l++) {
                if (saveData[148 + l] < 3)
                    flag = false;
            }
        } else if (k == 1) {
            for (int l = i; l < i + j; l++) {
                if (saveData[148 + l] > 0)
                    flag = true;
            }
        } else {
            for (int l = i; l < i + j; l++) {
                if (saveData[148 + l] == 1)
                    return true;
            }
        }
        return flag;
    }

    /**
     * A levelInfo entry is 5 ints. Index 2 is the reward kind, and 3 and 4 are targets, with -1
     * meaning none. Targets only go from 0 to 1, so a completed value of 3 is never lowered.
     * saveData[102 + i] marks the reward as claimed.
     */
    private static void unlockRewards(int i) {
        saveData[102 + i] = 1;
        int j = 0;
        if ((j = levelInfo[i * 5 + 2]) >= 0) {
            for (int k = 3; k <= 4; k++) {
                int l = 0;
                if ((l = levelInfo[i * 5 + k]) >= 0) {
                    if (j < 5) {
                        if (j == 0 && saveData[148 + l] == 0)
                            saveData[148 + l] = 1;
                        if (j == 2 && saveData[153 + l] == 0)
                            saveData[153 + l] = 1;
                        if (j == 3 && saveData[158 + l] == 0)
                            saveData[158 + l] = 1;
                        if (j == 1 && saveData[163 + l] == 0)
                            saveData[163 + l] = 1;
                        if (j == 4 && saveData[168 + l] == 0)
                            saveData[168 + l] = 1;
                    } else if (j == 5) {
                        if (saveData[173] == 0) saveData[173] = 1;
                    } else if (j == 6) {
                        if (saveData[174] == 0) saveData[174] = 1;
                    } else if (j == 7) {
                        // Kind 7 opens the seven entries 175 to 181 once, guarded by entry 175.
                        if (saveData[175] == 0) {
                            for (int i1 = 27; i1 < 34; i1++)
                                saveData[148 + i1] = 1;
                        }
                    } else if (j == 8 && saveData[182] == 0) {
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
                animFrames2[45][1] = 236;
                enqueueAction(45, coinCount, null);
                enqueueAction(43, 0, "&1" + labels[41]);
                unlockRewards(coinCount);
            }
        }
        // fuel is in milliseconds, so this holds below 21000.
        if (fuel / 1000 <= 20 && gameMode == 3) {
            coinCount = 29;
            if (saveData[102 + coinCount] == 0) {
                animFrames2[45][1] = 238;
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
                animFrames2[45][1] = 239;
                enqueueAction(45, coinCount, null);
                enqueueAction(43, 0, "&1" + labels[44]);
                unlockRewards(coinCount);
            }
        }
    }

    private static String getLevelLabel(int i) {
        int j = levelInfo[i * 5 + 0];
        int k = levelInfo[i * 5 + 1];
        String s = labels[241 + j];
        // Types 1 and 9 append the entry number to the label.
        if (j == 1 || j == 9)
            s = s + " " + k;
        else if (j >= 2 && j <= 8)
            s = labels[241 + j];
        return s;
    }

    private static boolean checkMission(int i, int j) {
        boolean flag1 = false;
        // Unknown entry types give false.
        switch (Menu.entryTypes[i]) {
            case 36:
                flag1 = checkCompletion(0, 5, j);
                break;
            case 37:
                flag1 = checkCompletion(15, 5, j);
                break;
            case 38:
                flag1 = checkCompletion(5, 5, j);
                break;
            case 39:
                flag1 = checkCompletion(10, 5, j);
                break;
            case 40:
                flag1 = checkCompletion(20, 5, j);
                break;
            case 41:
                flag1 = checkCompletion(25, 1, j);
                break;
            case 42:
                flag1 = checkCompletion(26, 1, j);
                break;
            case 43:
                flag1 = checkCompletion(27, 7, j);
                break;
            case 44:
                flag1 = checkCompletion(34, 1, j);
                break;
        }

        return flag1;
    }

    /**
     * Returns {group, index}, with group -1 when the level maps to nothing. Progress is set to 3
     * only in battleMode 1, but it is saved every time.
     */
    private static int[] getUnlockTarget() {
        int[] ai = new int[]{-1, 0};
        if (currentLevel >= 58 && currentLevel <= 62) {
            ai[0] = 17;
            ai[1] = currentLevel - 58;
            if (battleMode == 1)
                saveData[148 + (currentLevel - 58)] = 3;
        } else if (currentLevel >= 63 && currentLevel <= 67) {
            ai[0] = 18;
            ai[1] = currentLevel - 63;
            if (battleMode == 1)
                saveData[153 + (currentLevel - 63)] = 3;
        } else if (currentLevel >= 68 && currentLevel <= 72) {
            ai[0] = 19;
            ai[1] = currentLevel - 68;
            if (battleMode == 1)
                saveData[158 + (currentLevel - 68)] = 3;
        } else if (currentLevel >= 73 && currentLevel <= 77) {
            ai[0] = 20;
            ai[1] = currentLevel - 73;
            if (battleMode == 1)
                saveData[163 + (currentLevel - 73)] = 3;
        } else if (currentLevel >= 78 && currentLevel <= 82) {
            ai[0] = 21;
            ai[1] = currentLevel - 78;
            if (battleMode == 1)
                saveData[168 + (currentLevel - 78)] = 3;
        } else if (bonusUnlocked && (currentLevel == 5 || currentLevel == 12 || currentLevel == 17 || currentLevel == 27 || currentLevel == 35 || currentLevel == 43 || currentLevel == 52)) {
            ai[0] = 22;
            if (currentLevel == 5) {
                ai[1] = 0;
                if (battleMode == 1)
                    saveData[175] = 3;
            }
            if (currentLevel == 12) {
                ai[1] = 1;
                if (battleMode == 1)
                    saveData[176] = 3;
            }
            // Levels 12 and 17 share index 1 and entry 176.
            if (currentLevel == 17) {
                ai[1] = 1;
                if (battleMode == 1)
                    saveData[176] = 3;
            }
            if (currentLevel == 27) {
                ai[1] = 2;
                if (battleMode == 1)
                    saveData[177] = 3;
            }
            if (currentLevel == 35) {
                ai[1] = 4;
                if (battleMode == 1)
                    saveData[179] = 3;
            }
            if (currentLevel == 43) {
                ai[1] = 5;
                if (battleMode == 1)
                    saveData[180] = 3;
            }
            if (currentLevel == 52) {
                ai[1] = 3;
                if (battleMode == 1)
                    saveData[178] = 3;
            }
        } else if (currentLevel >= 83 && currentLevel <= 85) {
            ai[0] = 16;
            if (currentLevel == 83) {
                ai[1] = 5;
                if (battleMode == 1)
                    saveData[173] = 3;
            }
            if (currentLevel == 84) {
                ai[1] = 6;
                if (battleMode == 1)
                    saveData[174] = 3;
            }
            if (currentLevel == 85) {
                ai[1] = 8;
                if (battleMode == 1)
                    saveData[182] = 3;
            }
        }
        saveGame(true);
        return ai;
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
        enemyLimit = 0;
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
        battleMode = 0;
    }

    /**
     * A started slot marks its 10 cells -1, while a reset leaves them 0.
     */
    private static void initSlot(int i) {
        saveData[45 + i] = (byte) (speedTable[i] - 1);
        saveData[49 + i] = 0;
        saveData[53 + i] = 1;
        saveData[57 + i] = 1;
        int j = 61 + i * 10;
        for (int k = 0; k < 10; k++) {
            saveData[j++] = -1;
        }
    }

    // index of the first rule set whose (value, comparison, target) triples all hold
    private static int computeLayoutX() {
        int[][] ai = levelSpawns[gameMode];
        if (blocked)
            ai = levelSpawns[5];
        for (int i = 0; i < ai.length; i++) {
            boolean flag = true;
            int[] ai1 = ai[i];
            int j = ai1.length / 3;
            if (j == 0) return 3;
            for (int k = 0; k < j; k++) {
                int l = k * 3;
                int i1 = blockCounts[ai1[l + 0]];
                int j1 = ai1[l + 1];
                int k1 = ai1[l + 2];
                if (ai1[l + 0] == 2)
                    k1 = curPos * k1 / 4096;
                // Triples on counter 1 are ignored unless canMove is set.
                if (canMove || ai1[l + 0] != 1)
                    flag &= (j1 == 0 && i1 == k1) || (j1 == 1 && i1 < k1) || (j1 == 2 && i1 > k1);
            }
            if (flag)
                return i;
        }
        return labels[190].charAt(3);
    }

    private static void resetStats() {
        bonusTotal = 0;
        fuel = 0;
        maxChain = 0;
        bonusA = 0;
        bonusB = 0;
        maxMultiplier = 0;
        comboCount = 0;
        resetCount = 0;
        resultSaved = false;
    }

    /**
     * Turns milliseconds into m:ss. For example, 125000 becomes "2:05".
     */
    private static String formatCost(int i) {
        int j = i / 1000 / 60;
        String s = null;
        int k = i / 1000 % 60;
        if (k > 9)
            s = "" + k;
        else
            s = "0" + k;
        return "" + j + ":" + s;
    }

    /**
     * Values of 1000 and up are split into 3-digit groups, separated by labels[275]. For example,
     * 1234567 gives "1", "234" and "567", and 5007 gives "5" and "007". Values below 1000 are
     * unchanged.
     */
    private static String formatNumber(int i) {
        String s = "" + i;
        int j = 0;
        if (i >= 1000)
            if (i < 1000000) {
                if (i < 10000) {
                    if (i % 1000 == 0)
                        s = "000";
                    else
                        s = "" + i % 1000;
                    for (j = s.length(); j < 3; j++)
                        s = "0" + s;
                    s = "" + i / 1000 + labels[275] + s;
                } else {
                    if (i % 1000 == 0)
                        s = "000";
                    else
                        s = "" + i % 1000;
                    for (j = s.length(); j < 3; j++)
                        s = "0" + s;
                    s = "" + i / 1000 + labels[275] + s;
                }
            } else {
                String s1;
                if (i % 1000 == 0)
                    s1 = "000";
                else
                    s1 = "" + i % 1000;
                for (j = s1.length(); j < 3; j++)
                    s1 = "0" + s1;
                if (i % 1000000 == 0)
                    s = "000";
                else
                    s = "" + i % 1000000 / 1000;
                for (j = s.length(); j < 3; j++)
                    s = "0" + s;

                s = "" + i / 1000000 + labels[275] + s + labels[275] +
                        s1;
            }
        return s;
    }

    private static String appendPercent(String s) {
        return s + "%";
    }

    /**
     * Returns -1 when the level is not in cellState.
     */
    private static int findStageIndex(int i) {
        for (int j = 0; j < cellState.length; j++) {
            if (i == cellState[j])
                return j;
        }

        return -1;
    }

    private static void clearCache() {
        // resultSaved makes this run once per result. resetStats clears the flag again.
        if (resultSaved)
            return;
        isTouchActive();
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
        if (!flag && !gameOver3) {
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
                        bestTimes[gameMode][j1 + l1] = Math.min(i2, fuel);
                    }
                    if (4 == j2)
                        bestTimes[gameMode][j1 + l1] = Math.max(i2, maxMultiplier);
                }
            }
        } else {
            totalScore = enemyLimit;
            // The cap keeps totalScore within eight digits.
            if (totalScore >= 99999999)
                totalScore = 99999999;
            extraA += fuel;
            bestChain = Math.max(bestChain, maxChain);
            extraC += bonusA;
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

    private static void writeStats(byte[] abyte0, int i) {
        writeBytes(abyte0, i, totalScore);
        writeBytes(abyte0, i + 4, extraA);
        writeBytes(abyte0, i + 8, bestChain);
        writeBytes(abyte0, i + 12, extraC);
        writeBytes(abyte0, i + 16, extraD);
    }

    /**
     * Reads the same five fields, in the same order and at the same offsets, as writeStats.
     */
    private static void readFromBuffer(byte[] abyte0, int i) {
        totalScore = readIntBE(abyte0, i + 0);
        extraA = readIntBE(abyte0, i + 4);
        bestChain = readIntBE(abyte0, i + 8);
        extraC = readIntBE(abyte0, i + 12);
        extraD = readIntBE(abyte0, i + 16);
    }
}
