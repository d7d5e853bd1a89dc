import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every method here works on one shared game. World
 * positions are MathUtil fixed-point values, and world y grows upward.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GloftWOBL midlet;
    public static Graphics gg;
    public static boolean latch;
    public static int mode2;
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
    public static boolean stageEnded;
    public static int phase;
    public static boolean switchOn;
    public static boolean armed;
    public static boolean holdFlag;
    public static final int CAMERA_TOP_MARGIN;
    public static final int CAMERA_BOTTOM_MARGIN;
    public static final int LOWER_BOUND;
    public static final int UPPER_BOUND;
    public static final int STEP_SIZE;
    public static final int SPAN;
    public static final int RANGE;
    public static final int MIN_SCROLL_SPEED;
    public static final int THRESHOLD;
    public static final int SCROLL_ACCEL;
    public static final int BASE_OFFSET;
    public static long frameDelta;
    public static int speedScale;
    static int stage;
    static Vector actors;
    static Vector detachedActors;
    static Actor player;
    public static int progress;
    public static int progressTotal;
    public static int hintTimer;
    static Panel[] panels;
    static Panel specialPanel;
    static Panel specialOverlay;
    public static boolean introDone;
    public static int value;
    public static boolean pending;
    public static int amount;
    public static boolean scrollEnabled;
    public static boolean animationsFrozen;
    public static boolean flagged;
    public static int offsetX;
    public static int offsetY;
    static int introTimer;
    static int levelHeight;
    static final int[] colors;
    private static final short[][] glyphMap;
    static final int[] charGap;
    static final int[] fontIds;
    public static int textWidth;
    public static int textHeight;
    public static boolean singleLine;
    public static int textStart;
    static ResourceLoader resources;
    public static boolean textVisible;
    public static int textCharLimit;
    public static final int VIEW_HEIGHT;
    public static final int CAMERA_MAX_RISE;
    public static final int CAMERA_MAX_FALL;
    public static final int CAMERA_REST_Y;
    public static int cameraY;
    public static int cameraX;
    public static int cameraStartY;
    public static int cameraPhase;
    public static int scrollSpeed;
    public static int targetScrollSpeed;
    public static boolean scrollBoost;
    public static boolean focusOnBase;
    public static Vector floatingPanels;
    public static Sprite[] sprites;
    public static int[] stageData;
    public static int gameMode;
    public static int stagePhase;
    public static boolean scrollPaused;
    public static int blockCount;
    public static boolean holdSpeed;
    public static boolean specialStage;
    public static int elapsedTime;
    public static int themeIndex;
    public static byte[] saveData;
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
        if (focusOnBase) {
            Panel base;
            // This path returns before the clamps below, so a camera pinned to the base is not
            // kept inside the level.
            cameraY = (base = findSpawnBase()).y - MathUtil.toFixed(30) + VIEW_HEIGHT;
            return;
        }
        if (isCameraFollowing()) {
            // The camera rises by at most CAMERA_MAX_RISE and falls by at most CAMERA_MAX_FALL per
            // call. A large jump is therefore followed over several frames.
            if (player.getTop() > cameraY - CAMERA_TOP_MARGIN) {
                int distance = (player.getTop() - (cameraY - CAMERA_TOP_MARGIN));
                if(distance < CAMERA_MAX_RISE) {
                    cameraY = MathUtil.add(cameraY, distance);
                } else {
                    cameraY = MathUtil.add(cameraY, CAMERA_MAX_RISE);
                }
            }
            if (player.getBottom() < cameraY - VIEW_HEIGHT + CAMERA_BOTTOM_MARGIN) {
                int distance = (cameraY - VIEW_HEIGHT + CAMERA_BOTTOM_MARGIN - player.getBottom());
                if(distance < CAMERA_MAX_FALL) {
                    cameraY = MathUtil.sub(cameraY, distance);
                } else {
                    cameraY = MathUtil.sub(cameraY, CAMERA_MAX_FALL);
                }
            }
        }
        // levelHeight is in whole pixels and cameraY is fixed-point, hence the conversions. The
        // lower clamp runs last, so in a level shorter than the view it wins, and the bottom edge
        // of the view never drops below world y 0.
        if(MathUtil.toInt(cameraY) >= levelHeight) {
            cameraY = MathUtil.toFixed(levelHeight);
        }
        if(cameraY <= VIEW_HEIGHT) {
            cameraY = VIEW_HEIGHT;
        }
    }

    private static void drawBackground() {
        int x = 0;
        // The background scrolls at a slower rate than the camera.
        int bgY = MathUtil.toInt(VIEW_HEIGHT) - 304 + (MathUtil.toInt(cameraY) - MathUtil.toInt(VIEW_HEIGHT)) * (304 - MathUtil.toInt(VIEW_HEIGHT)) / (levelHeight - MathUtil.toInt(VIEW_HEIGHT));
        fillScreen(colors[themeIndex]);
        sprites[8 + themeIndex].paintModule(gg, 1, 0, bgY + 0, 0);
        // A divider down the screen centre: a black line at x 120 between two white ones.
        if (gameMode == 0 && stageData[10] == 1) {
            gg.setColor(0);
            gg.drawLine(120, 0, 120, 285);
            gg.setColor(0xFFFFFF);
            gg.drawLine(121, 0, 121, 285);
            gg.drawLine(119, 0, 119, 285);
        }
        // The hint countdown runs in the draw step, two per frame, and only once it is within
        // 1..140.
        if (hintTimer > 0 && hintTimer <= 140 && mode2 != 60) {
            hintTimer -= 2;
        }
        markTime();
    }

    // Assembles an image from the shared header, the shared tail and the idx-th variable chunk.
    public static Image decodeImage(byte[] b, int idx) {
        // The blob starts with three little-endian lengths: header, tail and one chunk. Header
        // bytes follow at 6, the tail right after, then two skipped bytes, then equal-sized
        // chunks. With lengths 10, 4 and 8, chunk 2 starts at 6+10+4+2+16 = 38.
        int len0 = readShort(b, 0);
        int len1 = readShort(b, 2);
        int len2 = readShort(b, 4);
        byte[] b1 = new byte[len0+len1+len2];
        System.arraycopy(b, 6, b1, 0, len0);
        // The tail goes after the chunk slot, so the output order is header, chunk, tail, while
        // the blob stores header, tail, chunks.
        System.arraycopy(b, 6+len0, b1, len0+len2, len1);

        int offset;
        // idx must be below the number of stored chunks, or arraycopy throws.
        offset = 6+len0+len1+2+idx*len2;
        System.arraycopy(b, offset, b1, len0, len2);
        return Image.createImage(b1, 0, len0+len2+len1);
    }

    private static int readShort(byte[] bs, int offset) {
        // Unsigned 16-bit read, 0 to 65535. Bytes 0x34, 0x12 give 0x1234.
        return (bs[offset] & 0x000000FF) | ((bs[offset + 1] & 0x000000FF) << 8);
    }

    private static int readInt2(byte[] bs, int offset) {
        // Unlike readShort, the high byte keeps its sign, so the result is signed. Bytes 0xFF,
        // 0xFF give -1.
        return (bs[offset + 1] << 8) | (bs[offset] & 0x000000FF);
    }

    private static int readIntBE(byte[] bs, int i) {
        // Big-endian 32-bit read. writeIntBE stores the same layout, so a value written there
        // reads back unchanged.
        return (bs[i] << 24) | ((bs[i+1] & 0xFF) << 16) | ((bs[i+2] & 0xFF) << 8) | (bs[i+3] & 0xFF);
    }

    private static void writeIntBE(byte[] bs, int i, int val) {
        bs[i + 3] = (byte) (val & 0xFF);
        bs[i + 2] = (byte) (val >> 8 & 0xFF);
        bs[i + 1] = (byte) (val >> 16 & 0xFF);
        bs[i] = (byte) (val >> 24 & 0xFF);
    }

    // Binary search of the glyph table by character code.
    private static int charIndex(int i) {
        // Rows are {glyph index, character code} and must be sorted by code for the search to
        // hold. An unknown code, or an empty table, yields glyph 0.
        int len = glyphMap.length-1, val;
        int left = 0, index = 0, right = len;

        while (left <= right) {
            index = (right + left) >> 1;
            val = glyphMap[index][1];

            if (val == i)
                return glyphMap[index][0];
            if (val < i)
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
            resources = new ResourceLoader();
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

    private static int drawText(String string, int i, int j, int flags, int iTimer) {
        // 1000 pixels is over four screen widths, so only very long lines wrap here.
        return drawWrappedText(string, i, j, flags, 1000, iTimer);
    }

    // Lays out and draws the text line by line; returns the number of lines.
    private static int drawWrappedText(String string, int i, int j, int flags, int maxWidth, int iTimer) {
        if(string == null) {
            return 0;
        }
        // An x of exactly 120 is treated as 119.
        if(i == 120) {
            i = 119;
        }
        int strSize = string.length();
        int len = 0;
        int index1 = 0;
        int index2 = 0;
        int index3 = 0;
        int index4 = 0;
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
            index1 = index3 = textStart;
        }
        int alignment = flags & 0xF0;
        int fontIndex = fontIds[fontEffect>>12];
        while(index1 < strSize)
        {
            len = 0;
            while(true)
            {
                if(index3 >= strSize)
                {
                    break;
                }
                char c = string.charAt(index3);
                // Markup: '^' ends the line. '|' plus one character sets the palette and takes no
                // width. '$' ends the line, adds 5 to textHeight and draws an icon.
                if(c == 94)
                {
                    ++index3;
                    break;
                }
                if(c == 124)
                {
                    index3 += 2;
                }
                else
                {
                    if(c == 36)
                    {
                        ++index3;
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
                    if(len > maxWidth + 0)
                    {
                        if(index3 > 0)
                        {
                            char c1 = 0;
                            if(index3 + 1 < strSize)
                                c1 = string.charAt(index3 + 1);
                            // Full-width punctuation stays on the line it follows.
                            if(c1 != '\uFF1F')
                            {
                                if(c1 != '\u3002')
                                {
                                    if(c1 != '\uFF0C')
                                    {
                                        if(c1 != '\uFF01')
                                            ++index3;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    ++index3;
                }
            }
            // index4 keeps the widest line and becomes textWidth.
            if(index4 < len)
                index4 = len;
            // With textVisible false, the pass only measures, setting textWidth, textHeight and
            // the line count.
            if(textVisible)
            {
                if(alignment == 32)
                    xStart = i - len;
                else if(alignment == 16)
                    xStart = i - len / 2;
                else
                    xStart = i;
                index2 = index1;
                // A textCharLimit of 0 draws everything. Otherwise, characters from that index of
                // the whole string onward are laid out but not drawn.
                for(; index2<index3 && (textCharLimit == 0 || index2<textCharLimit); ++index2)
                {
                    char c = string.charAt(index2);

                    if(c == 94)
                    {
                        break;
                    }
                    if(c == 124)
                    {
                        // The character after '|' must be a digit. Values above 1 are clamped to
                        // palette 1.
                        fontType = string.charAt(index2 + 1) - 48;
                        if(fontType > 1)
                            fontType = 1;
                        ++index2;
                    }
                    else
                    {
                        if(c == 36)
                        {
                            sprites[22].paintModule(gg, 0, 108, j, 0);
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
                                xStart += index2 != index1 ? 7 : 0;
                                continue;
                            }
                        }
                        else if(c >= 161 && c <= 1071)
                            c = (char)charIndex(c);
                        else if(c <= 255)
                        {
                            xStart += index2 != index1 ? 7 : 0;
                            continue;
                        }
                        // Lines outside -18..338 are not drawn. Every glyph on a line shares j, so
                        // skipping the x advance does no harm.
                        if(j < -18 || j > 338)
                            continue;
                        sprites[fontIndex].palette = fontType;
                        if(fontEffectArg != 0)
                            sprites[fontIndex].paintModuleScaled(gg, c, xStart, j, 0, 4096, 4096, iTimer, -1, -1, -1);
                        else if(c > 255)
                        {
                            // Codes above 1071 use the resource loader's glyphs, coloured by the
                            // palette number.
                            gg.setColor(colorForLevel(fontType));
                            resources.drawChar(gg, c, xStart, j);
                        }
                        else
                            sprites[fontIndex].paintModule(gg, c, xStart, j, 0);
                        if(c >= 0 && c <= 89)
                            xStart += sprites[fontIndex].moduleWidth(c) + charGap[fontEffect>>12] + sprites[fontIndex].frameData[(sprites[fontIndex].frameIndex[c]<<2) + 1];
                        else if(c > 255)
                            xStart += 13 + charGap[fontEffect>>12];
                        else
                            xStart += sprites[fontIndex].moduleWidth(c) + charGap[fontEffect>>12];
                    }
                }
            }
            index1 = index3;
            // Each line is 18 pixels tall.
            j += 18;
            textHeight += 18;
            ++lineCount;
            if(singleLine && lineCount >= 4)
                break;
        }
        GameCanvas.textWidth = index4;
        // The palette is shared sprite state, so it goes back to 0 for later users of this font.
        sprites[fontIndex].palette = 0;
        return lineCount;
    }

    private static void fillScreen(int color) {
        gg.setColor(color);
        fillRectangle(0, 0, 240, 320);
    }

    public static void drawRectBox(int i, int j, int x1, int y1, int x2, int y2)
    {
        // The clip is reset to the whole 240x320 screen. A colour of -1 skips the fill or outline,
        // and an outline matching the fill is skipped. The outline is one pixel smaller, so it
        // covers the same pixels as the fill.
        drawSelector(gg, 0, 0, 240, 320);
        if(i != -1)
        {
            gg.setColor(i);

            gg.fillRect(x1 + 0, y1 + 0, x2, y2);
        }
        if(j != -1 && j != i)
        {
            gg.setColor(j);

            gg.drawRect(x1 + 0, y1 + 0, x2 - 1, y2 - 1);
        }
    }

    private static void drawSelector(Graphics g, int x, int y, int width, int height) {
        g.setClip(x + 0, y + 0, width, height);
    }

    public static void fillRectangle(int x, int y, int width, int height) {
        gg.fillRect(x + 0, y + 0, width, height);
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

            sprites[idx].paintFrame(gg, seq, img, x, y, Sprite.drawFlags[0]);
        }
    }

    private static void drawFrame(int spriteId, int module, int x, int y, int flags, int palette) {
        // The palette stays set on the sprite after drawing.
        sprites[spriteId].palette = palette;
        sprites[spriteId].paintModule(gg, module, x, y, flags);
    }

    /**
     * cameraX is the world x of the left edge and cameraY the world y of the top edge, so screen y
     * grows as world y falls. The toWorld methods invert these up to fixed-point rounding.
     */
    public static int toScreenX(int i)
    {
        return MathUtil.toInt(i - cameraX) + offsetX;
    }

    public static int toScreenY(int i)
    {
        return MathUtil.toInt(cameraY - i) + offsetY;
    }

    public static int toWorldX(int x)
    {
        return MathUtil.toFixed(x - offsetX) + cameraX;
    }

    public static int toWorldY(int y)
    {
        return cameraY - MathUtil.toFixed(y - offsetY);
    }

    public static void drawWorldLine(Graphics graphics, int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(x2), toScreenY(y2));
    }

    private static void updateScrollingStage() {
        updateScrollSpeed();
        if (stagePhase == 0) {
            if (introTimer > 0) {
                if (!isPaused()) {
                    introTimer--;
                    // Intro pan: the camera slides down to its resting place.
                    if (introTimer <= 50) {
                        if (cameraY > CAMERA_REST_Y) {
                            cameraY -= (MathUtil.toFixed(levelHeight) - CAMERA_REST_Y) / 50;
                        }
                        if (cameraY <= CAMERA_REST_Y) {
                            cameraY = CAMERA_REST_Y;
                            introTimer = 0;
                            markTime();
                            introDone = true;
                        }
                    }
                    // Only non-special stages trigger event 22 when the intro ends, and only while
                    // saveData[21] is 0. Either way the method returns, so nothing else updates
                    // during the intro.
                    if (specialStage) {
                        if (introTimer <= 0) {
                            return;
                        }
                    } else if (introTimer <= 0 && saveData[21] == 0) {
                        triggerEvent(22);
                    }
                }
                return;
            }
        } else if (cameraPhase == -1) {
            if (introTimer > 0) {
                introTimer--;
                if (introTimer <= 40) {
                    if (cameraY > CAMERA_REST_Y) {
                        // This pan takes 40 ticks from cameraStartY, after which cameraPhase
                        // becomes 1. updateScrollSpeed brakes with the same per-tick step.
                        cameraY -= (cameraStartY - CAMERA_REST_Y) / 40;
                    }
                    if (cameraY <= CAMERA_REST_Y) {
                        cameraY = CAMERA_REST_Y;
                        introTimer = 0;
                    }
                }
            } else {
                introTimer = 0;
                cameraPhase = 1;
            }
        }
        elapsedTime = (int) (elapsedTime + frameDelta);
        if (blockCount == 0 && stagePhase == 0) {
            // The stage ends only when nothing is spawning, queued, alive or left to scroll.
            if (!Actor.spawning && actors.isEmpty() && !hasQueuedActors() && Actor.scrollRemaining <= 0) {
                endStage();
                storeStageResult();
                clearStageState();
                Actor.chainCount = 0;
                stageEnded = true;
            }
            if (!isPaused()) {
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    actor.handled = false;
                }
                Actor.beginFrame();
                if (Actor.spawning) {
                    Actor.spawnNext();
                }
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    actor.update();
                }
                Actor.endFrame();
            }
        }
        if (stagePhase == 2 && !isPaused()) {
            // A falling player moves from actors to detachedActors, so it stops updating and
            // scrolls with the detached ones. In phase 2, scrollRemaining is refilled every frame.
            if (!actors.isEmpty() && player.fallState != 0) {
                player.active = false;
                detachedActors.addElement(player);
                actors.removeElement(player);
            }
            Actor.scrollRemaining = MathUtil.toFixed(Actor.scrollDistance);
        }
        if (stagePhase == 1 || blockCount > 0 && !isPaused()) {
            // Phase 1, or a blocked unpaused frame, cancels any pending scroll.
            Actor.scrollRemaining = 0;
        }
        if (Actor.scrollRemaining > 0 && stagePhase != 1 && !scrollPaused && !isPaused()) {
            // Detached actors are scrolled down by the remaining distance, scaled per frame.
            int scaled = MathUtil.mul(MathUtil.toFixed(Actor.scrollDistance), speedScale);
            int scrollStep = MathUtil.div(scaled, MathUtil.toFixed(10000));
            for (int i = 0; i < detachedActors.size(); i++) {
                Actor actor = (Actor) detachedActors.elementAt(i);
                actor.position[1] -= scrollStep;
                actor.syncPosition();
                // The hit area is recomputed after the move, so collisions use the new position.
                actor.hitArea = actor.computeHitArea();
            }
            Actor.scrollRemaining -= scrollStep;
        }
        for (int i = 0; i < panels.length; i++) {
            panels[i].update();
        }
        if (specialStage && !isPaused()) {
            specialPanel.update();
            if (specialOverlay.content != null) {
                specialOverlay.update();
            }
        }
        // The walk runs backwards so removing a panel does not skip the next. Kind 6 panels are
        // not updated here. A removed panel is cleared from Actor.focusedPanel first.
        for (int i = floatingPanels.size() - 1; i >= 0; i--) {
            Panel panel = (Panel) floatingPanels.elementAt(i);
            if (panel.kind != 6) {
                panel.update();
                if (panel.state == 0) {
                    if (panel.equals(Actor.focusedPanel)) {
                        Actor.focusedPanel = null;
                    }
                    removePanel(panel);
                }
            }
        }
    }

    private static void updateFixedStage() {
        if (blockCount == 0 && stagePhase == 0) {
            // Besides no actors and no scroll left, the fixed stage needs the first panel idle to
            // end. Panel hit counters reset with it.
            if (actors.isEmpty() && panels[0].state == 0 && Actor.scrollRemaining <= 0) {
                endFixedStage();
                storeStageResult();
                clearStageState();
                Actor.chainCount = 0;
                Panel.hitCount = 0;
                Panel.hitTotal = 0;
                Panel.lastHitIndex = -1;
                stageEnded = true;
            }
            if (!isPaused()) {
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    actor.handled = false;
                }
                if (Actor.spawning) {
                    Actor.spawnNext();
                }
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    actor.updateStatic();
                }
            }
            if (stagePhase == 2 && !actors.isEmpty() && player.fallState != 0) {
                player.active = false;
                detachedActors.addElement(player);
                actors.removeElement(player);
            }
        }
        for (int i = 0; i < panels.length; i++) {
            panels[i].update();
        }
        for (int i = floatingPanels.size() - 1; i >= 0; i--) {
            Panel panel = (Panel) floatingPanels.elementAt(i);
            if (panel.kind != 6) {
                panel.update();
                if (panel.state == 0) {
                    if (panel.equals(Actor.focusedPanel)) {
                        Actor.focusedPanel = null;
                    }
                    removePanel(panel);
                }
            }
        }
    }

    public static void addTargetSpeed(int delta) {
        targetScrollSpeed += delta;
        // From a quarter of progress on, this never leaves the target below MIN_SCROLL_SPEED.
        // Before that, a negative delta can.
        if (progress >= progressTotal / 4 && targetScrollSpeed < MIN_SCROLL_SPEED) {
            targetScrollSpeed = MIN_SCROLL_SPEED;
        }
    }

    private static void updateScrollSpeed() {
        if (!scrollEnabled) {
            return;
        }
        if (introTimer == 0 && stagePhase == 0) {
            int baseSpeed = MathUtil.toFixed(Math.abs(stageData[0]));
            if (gameMode == 4) {
                baseSpeed = MathUtil.toFixed(Math.abs(stageData[1]));
            }
            if (!scrollBoost) {
                long l1 = 0L;
                long l2 = 0L;
                long increase = 0L;
                long numerator;
                long divisor;
                // Target speed ramps up to the base speed in the first quarter, then to half of it.
                if (progress < progressTotal / 4) {
                    if (introDone && !holdSpeed) {
                        // The gap is closed in proportion to frame time and inversely to progress.
                        // In the last quarter nothing is added, and a negative increase is
                        // dropped, so the target never falls here.
                        numerator = (baseSpeed - targetScrollSpeed) * frameDelta;
                        divisor = progress;
                        increase = numerator / divisor;
                    }
                } else if (progress < progressTotal * 3 / 4) {
                    // The second phase aims at half the base speed. A gap of 10, frameDelta 50 and
                    // 100 progress past the quarter add 5. The divisor is at least 1.
                    numerator = (baseSpeed / 2 - targetScrollSpeed) * frameDelta;
                    if ((divisor = progress - progressTotal / 4) == 0L) {
                        divisor = 1L;
                    }
                    increase = numerator / divisor;
                }
                if (increase < 0L) {
                    increase = 0L;
                }
                targetScrollSpeed = (int) (targetScrollSpeed + increase);
            }
            if (introDone || speedOverride) {
                if (!scrollBoost) {
                    // When a boost runs with the intro done or an override, both the 6x and the 3x
                    // steps apply in one frame. Otherwise a boost moves by 3x only.
                    scrollSpeed = MathUtil.approach(scrollSpeed, SCROLL_ACCEL, targetScrollSpeed);
                } else {
                    scrollSpeed = MathUtil.approach(scrollSpeed, SCROLL_ACCEL * 6, targetScrollSpeed);
                }
            }
            if (scrollBoost) {
                scrollSpeed = MathUtil.approach(scrollSpeed, SCROLL_ACCEL * 3, targetScrollSpeed);
            }
            // The boost ends once speed reaches the target, and the override is cleared with it.
            if (scrollSpeed == targetScrollSpeed && scrollBoost) {
                scrollBoost = false;
                speedOverride = false;
                return;
            }
        } else if (stagePhase == 1) {
            // Braking uses the camera's per-tick pan step while the 40-tick pan runs, then a fixed
            // step once it ends.
            int brake = (cameraStartY - CAMERA_REST_Y) / 40;
            if (introTimer > 0 && introTimer <= 40) {
                scrollSpeed = MathUtil.approach(scrollSpeed, brake, 0);
            }
            if (introTimer == 0) {
                scrollSpeed = MathUtil.approach(scrollSpeed, 16384, 0);
            }
        }
    }
}
