import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One part of the GameCanvas class. It holds two statistics screens, a menu with an idle
// prompt, the best-times table with its save helpers, an actor's walk into place, the
// entity cleanup, the start of an animation and the text panel, together with the shared
// fields of the class. The other parts of the class declare the members used here, among them:
//   getNow(), isPressed(int), keyPressed(int), keyReleased(int), clearInput(),
//   drawHeaderBar(int), drawHelp(), drawSlotLabel(int, int, int, String),
//   formatCost(int), formatNumber(int), drawText(String, int, int, int, int),
//   drawWrappedText(String, int, int, int, int, int), fillScreen(int),
//   setCondFlag(int, int), buildHint(), pauseTracks(), computeLayoutX(), resetStats(),
//   clearCache(), drawFrameBorder(), drawHud3(), setPosition(int, int), setSize(int, int),
//   setOffset(int, int), setSlot3(int, int), isTouchActive(), writeBytes(byte[], int, int),
//   readIntBE(byte[], int), appendPercent(String), drawFooter(int, int, boolean),
//   playSound(int, int), isReleasedIn(int, int, int, int, boolean),
//   isPressedIn(int, int, int, int, boolean), drawSpriteAnim(int, int, long, int, int),
//   fillRectangle(int, int, int, int), drawFrame(int, int, int, int), saveGame(boolean)
public final class GameCanvas extends Canvas implements Runnable {

  public static GloftWOBL midlet;

  public static Graphics graphics;

  public static boolean paused;

  public static int mode;

  public static long frameTime;

  public static long lastTime;

  public static boolean dirty;

  public static int keyState;

  public static int level;

  public static int menuIndex;

  public static int cursorPosition;

  public static boolean hudDirty;

  public static boolean hasHint;

  public static boolean fastMode;

  public static long frameDelta;

  static final int[] ITEM_IDS;

  static final int[] ANIM_FRAMES;

  static Vector activeActors;

  static Vector activeEntities;

  static Actor player;

  static Vector baseObjects;

  public static boolean canMove;

  public static boolean spawnReady;

  public static boolean showHelp;

  public static boolean busy;

  public static int focusIndex;

  public static boolean hasPendingItem;

  public static boolean hasPendingLevel;

  public static int currentMode;

  public static boolean cheatMode;

  public static int subState;

  public static byte[] saveBuffer;

  public static int prevFrameRate;

  public static boolean hasSave;

  public static int[] cellState;

  public static boolean aligned;

  public static int transitionStep;

  static int bonusCount;

  public static int textHeight;

  public static String[] labels;

  public static boolean centerText;

  public static int textClipWidth;

  public static boolean bossSeen;

  public static boolean blocked;

  public static int displayedScore;

  public static int currentAction;

  public static Sprite[] sprites;

  public static int[] flags;

  public static int gameMode;

  public static int countA;

  public static int currentLevel;

  public static int slotIndex;

  static int animMode;

  public static int hasItem;

  public static byte[] saveData;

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

  public static int[] blockWidths;

  public static int[] soundIds;

  public static int comboCount;

  public static int[] headerLabels;

  public static int[][] bestTimes;

  public static final int[] gridBounds;

  public static final int[] digitKeys;

  public static final int[] keyMap;

  public static int currentTab;

  public static int columnCount;

  public static int[] columnData;

  public static int rowCount;

  public static int rowOffset;

  public static int lastTab;

  public static boolean bossDefeated;

  public static final int dragThreshold;

  public static int buildProgress;

  public static int[][] animFrames2;

  public static int[] cache;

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

  public static String lastLine;

  private static void drawMainMenu() {
    drawHelp();
    drawText(labels[34], 120, 20, 8209, 0);
    blockCounts[0] = totalScore;
    blockCounts[1] = bestChain;
    blockCounts[2] = extraA;
    blockCounts[3] = extraC;
    blockCounts[4] = extraD;
    blockCounts[5] = maxMultiplier;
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
        String value = "" + blockCounts[stat];
        if (stat == 0) {
          value = formatNumber(blockCounts[stat]);
        }
        if (2 == stat) {
          value = formatCost(blockCounts[stat]);
        }
        drawText(labels[soundIds[stat]], 30, y, 0, 0);
        drawText(value, 220, y, 33, 0);
        y += 20;
      }
    }
    drawText(labels[soundIds[7]], 30, y, 0, 0);
    drawText("" + formatNumber(totalScore), 220, y, 33, 0);
    drawFooter(-1, 1, true);
  }

  private void updateMainMenu() {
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
          bonusCount = 1;
        } else {
          bonusCount = 0;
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
      drawSlotLabel(120, centerX - -15, 1, labels[12]);
      transitionStep = savedTransition;
      // Each touch band is 164 by 23 pixels, at y 160 and 199. A tap selects that option and fakes
      // a press and release of key 53, the number 5 key.
      if (isReleasedIn(36, 160, 164, 23, true)) {
        if (bonusCount == 0) {
          keyPressed(53);
          keyReleased(53);
        } else {
          bonusCount = 0;
          keyPressed(53);
          keyReleased(53);
        }
      } else if (isReleasedIn(36, 199, 164, 23, true)) {
        if (bonusCount == 1) {
          keyPressed(53);
          keyReleased(53);
        } else {
          bonusCount = 1;
          keyPressed(53);
          keyReleased(53);
        }
      }
      // Either key mask flips bonusCount between 0 and 1.
      if (isPressed(1025) || isPressed(65538)) {
        bonusCount = bonusCount == 1 ? 0 : 1;
      }
      // The bonusCount 0 path always returns, so only bonusCount 1 reaches setAnimation(42).
      // Clearing cache first keeps setAnimation from ignoring the call.
      if (isPressed(2105360)) {
        isTouchActive();
        cache = null;
        if (bonusCount == 0) {
          slotIndex = 0;
          mode = 4;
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
    blockCounts[0] = bonusTotal;
    blockCounts[1] = maxChain;
    blockCounts[2] = fuel;
    blockCounts[3] = bonusA;
    blockCounts[4] = bonusB;
    blockCounts[5] = maxMultiplier;
    blockCounts[6] = resetCount;

    comboCount = (int) (comboCount + frameDelta);
    // One more row is revealed every 500 time units.
    int revealed = comboCount / 500;
    // blockWidths gives a bit mask per game mode. When blocked, only stat 2 is shown.
    int visibilityMask = blockWidths[gameMode];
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
          String displayValue = "" + blockCounts[statIndex];
          // Stat 1 is hidden unless canMove is set, gameMode is 2, or flag 15 is set in mode 0.
          if (canMove
              || statIndex != 1
              || gameMode == 2
              || unlockedOverride) {
            if (2 == statIndex) {
              displayValue = formatCost(blockCounts[statIndex]);
            }

            if (5 == statIndex) {
              displayValue = appendPercent(displayValue);
            }

            drawText(labels[soundIds[statIndex]], 30, y, 0, 0);
            if (0 != statIndex && 6 != statIndex) {
              drawText(displayValue, 220, y, 33, 0);
            } else {
              drawText("" + formatNumber(blockCounts[statIndex]), 220, y, 33, 0);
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
        drawText(labels[soundIds[7]], 30, y, 0, 0);
        drawText("" + formatNumber(totalScore), 220, y, 33, 0);
        y += 20;
      }

      displayedCount++;
    }

    // Sprite 33 is loaded once and kept while frames stay non-null.
    if (sprites[33].frames == null) {
      int frame;
      sprites[33].load(0, frame = computeLayoutX(), frame, -1);
      sprites[33].load(0, frame + 4, frame + 4, -1);
    }

    if (displayedCount < revealed) {
      y += 20;
      drawText(labels[soundIds[8]], 80, y + 0, 0, 0);
      sprites[33].draw(graphics, computeLayoutX(), 180, y + 0, Sprite.anchors[0]);
    }

    // Jumping to 50000 reveals every row. The local revealed keeps this frame's value, so the exit
    // check runs on a later frame at the earliest.
    if (revealed <= 8 && (isPressed(2105360) || isPressedIn(0, 0, 240, 320, true))) {
      comboCount = 50000;
    }

    drawHud3();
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
        isTouchActive();
        resetStats();
        mode = 61;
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
        writeBytes(data, offset, bestTimes[table][cell]);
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
    currentTab = keyMap[bonusCount];
    if (bestTimes == null) {
      buildLevelGrid();
    }

    fillScreen(7985147);
    graphics.setColor(16777215);
    drawHeaderBar(3);
    sprites[18].draw(graphics, 1, 120, 65, Sprite.anchors[0]);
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

    setPosition(30, 70);
    setSize(210, 70);
    setOffset(120, 114);
    setSlot3(120, 244);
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
        // Column type 3 is shown with formatCost and type 1 with formatNumber. Other types print
        // the raw value.
        String text = columnData[currentTab * columnCount + column + 1] == 3 ? formatCost(value) : "" + value;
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
    int targetX = Actor.anchor.position[0] - MathUtil.scale(17);
    int targetY = Actor.anchor.position[1] + MathUtil.scale(39);
    player.position[0] = MathUtil.approach(player.position[0], dragThreshold, targetX);
    player.position[1] = MathUtil.approach(player.position[1], dragThreshold, targetY);
    if (player.position[0] == targetX && player.position[1] == targetY) {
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

  private static void updateEntities() {
    if (saveData[36] != 1
        && (currentLevel == 54 || currentLevel == 0)) {
      if (currentLevel != 54 && currentLevel != 0) {
        bossDefeated = false;
        return;
      }

      if (cheatMode && currentLevel == 0) {
        // The cheat path leaves only the first base object as an entity.
        activeEntities.removeAllElements();
        activeEntities.addElement(baseObjects.elementAt(0));
        currentAction = 0;
        displayedScore = 0;
        Actor.refresh();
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
          actor.offset = MathUtil.randomRange(-Actor.spreadLeft, Actor.spreadRight);
        }

        // refresh is called both before and after spreadStep and stateMask change.
        Actor.refresh();
        Actor.spreadStep = Actor.spreadLeft >> 2;
        Actor.stateMask = 1040384;
        Actor.refresh();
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

    cache = animFrames2[anim];
    animStart = 0;
    // Four values per frame.
    animEnd = (animFrames2[anim].length / 4) - 1;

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
      drawWrappedText(text, 120, panelY - (animCounter >> 1) + 10 - 0, 16, 220, 0);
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
}
