import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas whose static routines draw each screen into the shared graphics, using a 240 x 320
 * area. The playfield is clipped to 285 px, and mode 60 draws panels with toggle false.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GloftWOBL midlet;
	public static Graphics graphics;
	public static boolean isStyleCoper;
	public static int mode2;
	public static long frameTime;
	public static long lastTime;
	public static int keyState;
	public static int level;
	public static boolean inputLocked2;
	public static final int boardRows;
	public static long frameDelta;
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
	public static long elapsedMs;
	public static boolean gameOver;
	public static int lastLevel;
	public static boolean inMenu;
	public static final int[] fadeTable;
	public static boolean busy2;
	public static int subState;
	public static boolean hasSave;
	public static int[] cellState;
	public static long bannerStart;
	public static int bannerFrames;
	public static String[] labels;
	public static int cameraX;
	public static boolean bossSeen;
	public static boolean blocked;
	public static int displayedScore;
	public static Vector entities;
	public static Sprite[] sprites;
	public static int[] flags;
	public static int gameMode;
	public static int battleMode;
	public static int lastMenu;
	public static int randomSeed;
	public static int progressA;
	public static int bonusCount2;
	public static int[][] menuItems;
	public static int counter;
	static boolean anyActive;
	public static boolean debugMode;
	public static boolean bannerActive;
	public static int bannerTimer;
	public static int bannerPos;
	public static Vector bannerItems;
	public static boolean bannerPhase;
	public static boolean bannerStarted;
	static String[] hudLabels;
	public static int activeSlot;
	public static int boundX;
	public static int boundY;
	public static boolean pauseAll;
	public static int comboTimer;
	public static final int bonusKind;
	public static boolean skipIntro;
	public static boolean isLocked;
	public static int popupTimer;
	public static int blinkFrame;
	public static int altIndex;
	public static final int[] stringIds;
	public static int enemyLimit;
	public static int[] effectKinds;
	public static long[] effectTimes;
	public static int[] effectLife;
	public static int[] effectX;
	public static int[] effectY;
	public static int effectIndex;
	public static int cooldown2;
	public static int currentLevel;
	public static boolean bossMode;
	public static int hitX;
	public static int hitY;
	public static int[] effects2;
	public static final int[] colors2;
	public static int bonusTotal;
	public static int maxChain;
	public static int resetCount;

	private static void renderPlayfield() {
		boolean toggle = true;
		if (mode2 == 60) {
			toggle = false;
		}
		graphics.setClip(0, 0, 240, 285);
		drawHud();
		drawEntities();
		// With battleMode 1, the overlay is drawn after the actors instead, so it sits on top.
		if (gameMode == 1 && 1 != battleMode) {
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
				graphics.drawString("" + obj.id, getLevelCost(
						obj.position[0]), getStarCount(obj.position[1]), 0);
			}
			if (cooldown2 == 2 && !obj.isHidden()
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
						+ " X:" + MathUtil.toInt(obj.position[0]) + " Y:" + MathUtil.toInt(obj.position[1]);
				graphics.drawString(line, 0, lineY, 0);
				lineY += 20;
			}
		}

		for (size = 0; size < activeActors.size(); size++) {
			Actor obj;
			(obj = (Actor) activeActors.elementAt(size)).draw(graphics);
		}
		if (gameMode == 1 && 1 == battleMode) {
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
		drawHud2();
		drawResult();
		updateEffects();
		drawHud3();
		if (isAnimating()) {
			drawFrameBorder();
		}
	}

	private static void renderIntro() {
		boolean toggle = true;
		if (mode2 == 60) {
			toggle = false;
		}
		graphics.setClip(0, 0, 240, 285);
		drawHud();
		Actor.drawBackground(graphics);
		drawEntities();
		if (player != null) {
			Actor.leftPanel.draw(graphics, toggle);
			Actor.rightPanel.draw(graphics, toggle);
		}
		renderBanner();
		anyActive = false;
		int size;
		for (size = baseObjects.size(); size < activeEntities.size(); size++) {
			Actor obj;
			(obj = (Actor) activeEntities.elementAt(size)).draw(graphics);
			obj.marked = false;
			if (cooldown2 == 2 && !obj.isHidden()
					&& !obj.passive) {
				anyActive = true;
			}
		}
		// Once the 48-frame banner has finished, it replays at most every 20000 ms, and only if
		// the flag value, after toFixed, exceeds cameraX.
		if (getNow() - bannerStart > 20000L && bannerFrames <= 48
				&& battleMode == 0
				&& MathUtil.toFixed(Math.abs(flags[1])) > cameraX) {
			bannerStart = getNow();
			bannerFrames = 0;
		}
		if (bannerFrames < 48) {
			drawSpriteAnim(19, 19, (long) bannerFrames, 120, 30);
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
			if (aiStats.content != null) {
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
		drawHud2();
		drawResult();
		// Widens the clip to the full 320 px so the effects can reach the footer.
		graphics.setClip(0, 0, 240, 320);
		updateEffects();
		drawHud3();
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
				tint = blendColor(colors2[first.colorIndex], shade, 16777215);
			}

			int index;
			Actor item;
			for (index = 0; index < bannerItems.size(); ++index) {
				if (!(item = (Actor) bannerItems.elementAt(index)).isHidden()) {
					// Sparks spawn only on the first frame of each countdown. getPoint needs
					// pointCounts[0] of at least 1.
					if (!bannerStarted) {
						int[] point;
						int pointX = (point = item.getPoint(MathUtil.random(0,
								item.pointCounts[0] - 1)))[0];
						int pointY = point[1];
						spawnSprite(12, pointX, pointY, 2, 0);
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
		if (!busy2) {
			return;
		}
		int barY = getStarCount(displayedScore) + 7;
		graphics.setClip(0, 0, 240, 287);
		int time = (int) lastTime;
		if (mode2 == 60) {
			time = 0;
		}
		drawSpriteAnim(21, 0, (long) time, 120, barY);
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
		if (mode2 == 60) {
			toggle = false;
		}
		Actor.prepareResultScreen();
		graphics.setClip(0, 0, 240, 285);
		drawHud();
		drawEntities();
		if (gameMode == 0 && flags[15] == 1) {
			int rowY = 85;
			int spare = 0;
			int iconOffset = 0;
			// A reached goal uses frame 84 and text style 1, and the count shown is capped at the
			// goal.
			if (maxChain >= lastMenu) {
				rowY = 84;
				iconOffset = 1;
			}
			sprites[19].drawFrame(graphics, rowY, 0, 55,
					Sprite.anchors[2]);
			if (maxChain >= lastMenu) {
				drawText("" + labels[139] + lastMenu + "/" + lastMenu,
						2, 55, 0 + iconOffset, 0);
			} else {
				drawText("" + labels[139] + maxChain + "/" + lastMenu,
						2, 55, 0 + iconOffset, 0);
			}
			int address = 85;
			int textOffset = 0;
			if (bonusCount2 >= progressA) {
				address = 84;
				textOffset = 1;
			}
			sprites[19].drawFrame(graphics, address, 0, 75,
					Sprite.anchors[2]);
			drawText("" + labels[stringIds[1 + randomSeed]]
					+ Math.min(bonusCount2, progressA) + "/"
					+ progressA, 2, 75, 0 + textOffset, 0);
		}
		if (gameMode == 1 && 1 != battleMode) {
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
			if (cooldown2 == 2 && actor.moving) {
				anyActive = true;
			}
		}
		if (gameMode == 0) {
			if (getNow() - bannerStart > 20000L && bannerFrames <= 48
					&& battleMode == 0
					&& (MathUtil.toFixed(Math.abs(flags[0])) > cameraX || flags[15] == 2)) {
				bannerStart = getNow();
				bannerFrames = 0;
			}
			if (bannerFrames < 48) {
				drawSpriteAnim(19, 19, (long) bannerFrames, 120, 30);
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
		if (battleMode == 0) {
			runEndAnimation();
		}
		renderTimerBar();
		Actor.drawResultFooter();
		if (player != null) {
			drawSpriteAnim(19, 26, lastTime, 20, 30);
		}
		drawHud2();
		graphics.setClip(0, 0, 240, 285);
		drawRangeIndicator();
		updateEffects();
		drawHud3();
		if (isAnimating()) {
			drawFrameBorder();
		}
		// Here the result is drawn last, above the frame border.
		drawResult();
	}

	private static void renderMenuList() {
		int showItems = 1;
		boolean toggle = true;
		if (mode2 == 60) {
			toggle = false;
		}
		graphics.setClip(0, 0, 240, 285);
		drawHud();
		drawEntities();
		int rowY = 55;
		int row = 0;
		int i;
		for (; row < menuItems.length; row++) {
			if ((flags[1] == 1 && row == 0) || flags[1] == 0) {
				if (activeTrack.values[row] == 0) {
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
				sprites[4].palette = i;
				rowY += 0;
				drawText(hudLabels[row], 140, rowY + 0 - 3, 0, 0);
				sprites[4].drawFrame(
						graphics,
						menuItems[row][0],
						220,
						rowY + 0, 0);
				sprites[4].drawFrame(graphics, 17, 227, rowY + 0, 0);
				sprites[4].drawFrame(
						graphics,
						activeTrack.values[row],
						230,
						rowY + 0, 0);
				// Records the bottom-left corner of the last row drawn.
				hitX = 136;
				hitY = rowY + 12 + 0;
			}
			rowY += 20;
		}
		for (row = 0; row < 8; row++) {
			// Records are 6 ints apart. If any of the 8 has its first field set to 1, actors and
			// buttons are hidden for this frame.
			if (effects2[row * 6 + 0] == 1) {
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
			if (cooldown2 == 2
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
		drawHud2();
		drawResult();
		graphics.setClip(0, 0, 240, 320);
		updateEffects();
		drawHud3();
		if (isAnimating()) {
			drawFrameBorder();
		}
	}

	private static void renderPauseScreen() {
		boolean toggle = true;
		if (mode2 == 60) {
			toggle = false;
		}

		graphics.setClip(0, 0, 240, 285);
		drawHud();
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

		drawHud2();
		drawResult();
		drawScoreStrip();
		updateEffects();
		drawHud3();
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
			sprites[19].drawFrame(graphics, spareFrame, 0, 320, Sprite.anchors[0]);
		}

		if (iconFrame >= 0) {
			sprites[19].drawFrame(graphics, iconFrame, 240, 320, Sprite.anchors[0]);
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
			int screenX = getLevelCost(player.position[0]);  
			int worldY, screenY;
			// Drawn only while the player is in state 0, 8 px below the offset point after the -30
			// shift.
			screenY = getStarCount(worldY = MathUtil.offset(player.position[1], MathUtil.toFixed(Actor.typeData[player.type][2]))) + 38;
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
		// dist is the distance from the centre value 524288. The thresholds choose the balance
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
			if (!Actor.frozen && mode2 != 60 && !isAnimating()) {
				comboTimer = (int) ((long) comboTimer + frameDelta);
				if (comboTimer > 10000) {
					resetCount += 1000;
					enemyLimit += 1000;
					bonusTotal += 1000;
					// The ring index wraps modulo 10, so the oldest of the 10 entries is
					// overwritten.
					effectIndex = (effectIndex + 1) % 10;
					effectKinds[effectIndex] = 1000;
					effectTimes[effectIndex] = lastTime;
					if (Actor.topActor == null) {
						Actor.createTopActor();
					}
					effectX[effectIndex] = 120;
					effectY[effectIndex] = cameraX - Actor.scrollOffset;
					effectLife[effectIndex] = MathUtil.toInt(Actor.topActor.getBottom() - Actor.topActor.position[1]) / 2 + 8;
					effectIndex = (effectIndex + 1) % 10;
					effectKinds[effectIndex] = 1;
					effectTimes[effectIndex] = lastTime;
					effectX[effectIndex] = getLevelCost(bonusKind);
					effectY[effectIndex] = Actor.topActor.position[1];
					effectLife[effectIndex] = 90;
					comboTimer = 0;
					isLocked = true;
					popupTimer = 90;
				}
			}
		} else {
			comboTimer = 0;
		}

		if (isLocked) {
			drawText(new StringBuffer().append(labels[156]).append("^+1000").toString(), 120, getStarCount(effectY[6]) <= 160 ? 160 : getStarCount(effectY[6]),
					16 + (lastTime % 4L < 2L ? 1 : 0), 0);
			effectY[6] += MathUtil.toFixed(1);
			--popupTimer;
			if (popupTimer <= 0) {
				isLocked = false;
			}
		}

		int hudX = 215;
		if (gameMode == 4) {
			hudX = 120;
		}
		drawSpriteAnim(3, iconIndex, lastTime, hudX + 0, 12);
		int[] offsets = {MathUtil.toFixed(15), 0};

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
		if (!inputLocked2) {
			return;
		}
		// The flag is consumed on each call and set again only while lastLevel counts down.
		inputLocked2 = false;
		blinkFrame = 4;
		int frame = 4;
		if (distance / 1000 < 30) {
			// Under 30 (distance / 1000), the bar alternates frames 4 and 7 every 4 frames as a
			// warning.
			blinkFrame = frame = lastTime % 8L < 4L ? 4 : 7;
		}

		if (lastLevel > 0) {
			inputLocked2 = true;
			blinkFrame = frame = lastLevel % 8 < 4 ? 4 : 7;
			--lastLevel;
		}

		// The bar is 0 to 100 px wide in proportion to distance/curPos, so curPos must not be
		// zero. For example, 15000 of 60000 gives 25 px.
		int barWidth = 100 * distance / curPos;
		// Draws the empty bar at full width, then clips to barWidth for the filled part.
		graphics.setClip(132, 290, 100, 7);
		sprites[12].drawFrame(graphics, 2, 120, -5, Sprite.anchors[0]);
		graphics.setClip(132, 290, barWidth, 7);
		if (mode2 == 60 && subState >= 2 && subState <= 11 && altIndex != -1) {
			sprites[12].drawFrame(graphics, altIndex, 120, -5, Sprite.anchors[0]);
		} else {
			sprites[12].drawFrame(graphics, frame, 120, -5, Sprite.anchors[0]);
		}

		graphics.setClip(0, 0, 240, 320);
	}
}
