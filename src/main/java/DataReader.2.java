import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DataReader extends FullCanvas implements Runnable, PlayerListener {

    public ScriptRunner level;
    public static int[][] labelIndices;
    public static boolean paused;
    public static boolean soundOn;
    public static long clock;
    private long frameDelta;
    private static long elapsedMs;
    public static Graphics graphics;
    private FontRenderer textRenderer;
    public static int screenId;
    public static int state;
    public static int menuIndex2;
    public static int selectedMode;
    public Player music;
    private static Image tileImage2;
    private static Image cursorImage2;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image bgImage;
    private static Image buttonImage;
    private static Image digitImage;
    private static Image dialogImage;
    private static Image bulletImage;
    private static Image tileImage;
    private static Image buttonIcon;
    private static Image backgroundImage;
    private static Image buttonImage2;
    private static Image menuBackground;
    private static Image fillImage;
    private static Image gameOverImage;
    private static Image levelImage;
    public static boolean bgmOn;
    private static int[][] creditLines;
    private static int lifeCount;
    public static final Font font;
    public static int fontSize;
    private static boolean isPaused;
    private static boolean helpOpen;
    private static boolean isLevelDone;
    private static int comboCount;
    /**
     * Instance initializers read labelIndices, so it must be filled before this canvas is
     * constructed.
     */
    private int[] cursorText = labelIndices[29];
    public static boolean boardReady;
    public static boolean fastMode;
    private static int creditsY;
    private static boolean creditsDone;
    private static boolean gameOverOpen;
    private static int defaultFontSize;
    public static boolean finished;
    public static boolean bonusActive;
    private int[][] menuItems = {labelIndices[7], labelIndices[8], labelIndices[9], labelIndices[11],
            labelIndices[12], labelIndices[13]};
    private static int optionIndex;
    private static int optionsCursor;
    private static int menuIndex;
    private static boolean isConfirming;
    public int frameCount;
    public static int camY;
    public static int bonusCount;
    private static boolean confirmPending;
    private static int enemyCount;
    public static boolean dialogActive;
    public static boolean cancelPending;
    public static int[][] levelMap;
    public static final byte[] collisionTable;
    public static int cameraX;
    public static int cameraY;
    public static int offsetY;
    public static int curRow;
    public static int gridHeight;
    public static int offsetX;
    private static int cameraX3;
    private static int cameraY3;
    private static byte[] loadedData;
    private static boolean hasPendingLoad;
    private static boolean dialogFresh;
    private static byte[] defaultSave;
    public static boolean canSave;
    public static int chapter;
    public static int delay;
    private String titleMusicPath = "/title.mid";


    public final void run() {
        long now = System.currentTimeMillis();
        // The loop keeps going while paused is true. Setting paused to false, from main menu item
        // 0 or in-game option 5, ends the loop and destroys the app.
        while (paused) {
            if (soundOn) {
                Thread.yield();
            } else {
                if (fastMode) {
                    startMusic();
                }
                frameDelta = System.currentTimeMillis() - now;
                now += frameDelta;
                elapsedMs += frameDelta;
                // each frame lasts at least 50 ms
                long next = now + 50L;
                repaint();
                serviceRepaints();
                while (System.currentTimeMillis() < next) {
                    Thread.yield();
                }
                clock++;
            }
        }
        Liu.instance.destroyApp(true);
        Liu.instance = null;
    }

    private void startMusic() {
        if (music == null) {
            try {
                Class cls = getClass();
                InputStream in = cls.getResourceAsStream(titleMusicPath);
                music = Manager.createPlayer(in, "audio/midi");
                music.addPlayerListener(this);
                music.realize();
                music.prefetch();
                // A loop count of -1 makes the player repeat indefinitely. The stream is closed
                // only after prefetch.
                music.setLoopCount(-1);
                in.close();
            } catch (Exception e) {
                System.out.println("loadMusic error");
            }
        }
        try {
            // 300 is Player.PREFETCHED. Once started, the player is no longer in that state, so
            // calling this every frame does not restart it. If creation failed, music is still
            // null; getState then throws, and the catch returns quietly.
            if (music.getState() != 300) {
                return;
            }
            music.start();
        } catch (Exception e2) {
            return;
        }
    }

    private void stopMusic() {
        if (music != null) {
            try {
                music.stop();
                music.removePlayerListener(this);
            } catch (Exception ex) {
            }
        }
    }

    private void releaseMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    private static void setScreen(int n) {
        screenId = n;
        selectedMode = 0;
    }

    private static void setStage(int n) {
        state = n;
    }

    public final void paint(Graphics g) {
        graphics = g;
        // Key edges are updated before any screen logic, so wasKeyPressed reflects this frame's
        // input.
        updateKeyEdges();
        switch (screenId) {
            case 1:
                graphics.setClip(0, 0, 240, 324);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 324);
                graphics.setColor(16773029);
                textRenderer.drawGlyphs(graphics, labelIndices[14], 120, 160, 33);
                textRenderer.drawGlyphs(graphics, labelIndices[15], 15, 305, 33);
                textRenderer.drawGlyphs(graphics, labelIndices[16], 230, 305, 33);
                // Key 131072 turns fastMode on, and 262144 turns it off. Either key then moves to
                // the main menu.
                if (wasKeyPressed(131072)) {
                    fastMode = true;
                    menuItems[2] = labelIndices[10];
                    setScreen(3);
                }
                if (wasKeyPressed(262144)) {
                    fastMode = false;
                    setScreen(3);
                }
                break;
            case 2: {
                // loading screen: resources are loaded on fixed frames
                graphics.setClip(0, 0, 240, 324);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 324);
                GameObject.objects[0].advanceFrame();
                // Each frame value covers 11 ticks, so mode is -1 for ticks 11–21, 55–65 and
                // 88–98.
                int frame = selectedMode / 11;
                int mode = (frame != 5 && frame != 1 && frame != 8) ? 0 : -1;
                GameObject.objects[0].draw(graphics, 120, 180, mode);
                graphics.setClip(0, 0, 240, 324);
                // Both the color and the bar follow the tick count. At tick 110 the color is (160,
                // 20, 0), and the bar stops growing at 96 px.
                graphics.setColor(selectedMode + 50, 130 - selectedMode, 0);
                graphics.fillRect(72, 290, Math.min(selectedMode, 96), 4);
                // Each load step runs on exactly one tick, spreading the work across frames so the
                // bar keeps drawing between them. Tick 110 hands over to screen 1 and clears the
                // objects and sprites used only by this screen.
                switch (selectedMode) {
                    case 44:
                        tileImage2 = loadImage("1.dat", 0);
                        cursorImage2 = loadImage("1.dat", 1);
                        menuBackground = loadImage("1.dat", 2);
                        fillImage = loadImage("1.dat", 3);
                        break;
                    case 55:
                        arrowImage = loadImage("1.dat", 8);
                        buttonImage = loadImage("1.dat", 9);
                        digitImage = loadImage("1.dat", 27);
                        buttonImage2 = loadImage("1.dat", 4);
                        tileImage = loadImage("1.dat", 5);
                        bulletImage = loadImage("1.dat", 6);
                        cursorImage = loadImage("1.dat", 7);
                        break;
                    case 66:
                        try {
                            RecordStore recordStore = RecordStore.openRecordStore("sc", true);
                            if (recordStore.getNumRecords() != 0) {
                                byte[] data = recordStore.getRecord(1);
                                // Only byte 0 of record 1 is read. If the store cannot be opened
                                // or read, boardReady keeps its current value.
                                boardReady = data[0] == 1;
                            }
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException ex) {
                        }
                        break;
                    case 77:
                        levelImage = loadImage("1.dat", 11);
                        break;
                    case 88:
                        buttonIcon = loadImage("1.dat", 12);
                        backgroundImage = loadImage("1.dat", 13);
                        textRenderer = new FontRenderer();
                        break;
                    case 99:
                        level.load("/5.hy");
                        break;
                    case 110:
                        setScreen(1);
                        for (int i = 0; i < GameObject.count; i++) {
                            GameObject.objects[i] = null;
                            GameObject.visible[i] = null;
                        }
                        for (int i2 = 0; i2 < Sprite.spriteCount; i2++) {
                            if (Sprite.sprites[i2] != null) {
                                Sprite.sprites[i2].release();
                                Sprite.sprites[i2] = null;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3:
                updateMenu();
                break;
            case 4:
                updateGameplay();
                break;
            case 5:
                drawIntro();
                break;
            case 6:
                drawTitleScreen();
                break;
            default:
                break;
        }
        // Because setScreen resets selectedMode to 0 and this increment runs afterwards, a newly
        // entered screen sees 1 on its first frame. The loading steps below rely on this value
        // counting frames.
        selectedMode++;
    }

    private void drawIntro() {
        // The screen is drawn only after 100 ms have passed since elapsedMs was last reset.
        if (elapsedMs > 100) {
            graphics.setClip(0, 0, 240, 324);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 324);
            if (canSave) {
                runStage();
            }
        }
    }

    // bitmap font: 12 glyphs of 8x9 pixels per row, 10 characters per line
    private static void drawText(Graphics g, int px, int py, String s, Image img) {
        if (g == null) {
            return;
        }
        int co = 0;
        int len = s.length();
        int o_px = px;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            int n = 0;
            // Letters map to glyphs 0–25 regardless of case, and digits map to 26–35. Any other
            // non-space character falls back to glyph 0. For example, 'Z' is glyph 25, taken from
            // sheet x 8, y 18.
            if (c >= 'a' && c <= 'z') {
                n = c - 'a';
            }
            if (c >= 'A' && c <= 'Z') {
                n = c - 'A';
            }
            if (c >= '0' && c <= '9') {
                n = (c - '0') + 26;
            }
            int nx = (n % 12) << 3;
            int ny = (n / 12) * 9;
            // Glyphs more than 9 px off the top, or starting below y 320, are skipped, but the pen
            // still advances past them.
            if (c != ' ' && py >= -9 && py <= 320) {
                g.setClip(px, py, 8, 9);
                g.drawImage(img, px - nx, py - ny, 0);
            }
            // The pen advances 6 px although each cell is 8 px wide, so neighboring glyphs overlap
            // by 2 px.
            px += 6;
            co++;
            if (co == 10) {
                px = o_px;
                py += 9;
                co = 0;
            }
        }
    }

    private void drawTitleScreen() {
        graphics.setColor(5141617);

        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);

        for (int i2 = 1; i2 < 14; i2++) {
            Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, i2 * 16, 0);
            Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, i2 * 16, 317);
        }
        for (int i3 = 1; i3 < 19; i3++) {
            Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 0, i3 * 16);
            Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 237, i3 * 16);
        }
        Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 0, 0, 0);
        Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 8192, 224, 0);
        Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 16384, 0, 304);
        Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 24576, 224, 304);
        Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 222, 304);

        // These held-key adjustments run on every frame of screen 6, whichever panel is open. In
        // help, holding 16388 cancels the per-frame decrement and so freezes the scroll, while
        // holding 33024 makes it scroll twice as fast. That is also why the options and rules
        // panels reset comboCount to 0 when they close.
        if (isKeyHeld(16388)) {
            comboCount++;
        }
        if (isKeyHeld(33024)) {
            comboCount--;
        }

        if (confirmPending) {
            graphics.setColor(0);

            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);

            graphics.drawImage(digitImage, 32, 0, 0);

            graphics.setColor(16773029);

            textRenderer.drawGlyphs(graphics, labelIndices[17], 120, 145, 33);

            textRenderer.drawGlyphs(graphics, labelIndices[15], 15, 305, 33);
            textRenderer.drawGlyphs(graphics, labelIndices[16], 230, 305, 33);

            if (wasKeyPressed(131072)) {
                level.load("/5.hy");
                beginStage();
            }
            if (wasKeyPressed(262144)) {
                confirmPending = false;
                setScreen(3);
            }
        }
        if (bonusActive) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            drawCredits();
            creditsY--;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(dialogImage, 0, 0, 0);
            if (wasKeyPressed(65568) || wasKeyPressed(262144) || isKeyHeld(16388) || isKeyHeld(33024) || isKeyHeld(4112) || isKeyHeld(8256)) {
                bonusActive = false;
                setScreen(3);
            }
        }
        if (helpOpen) {
            // The help text starts at offset 310 and scrolls up one pixel per frame. Once the last
            // line, at 272 + comboCount, has passed y -8, the scroll restarts from the bottom.
            if (comboCount <= -280) {
                comboCount = 310;
            }
            comboCount--;
            if (wasKeyPressed(262144)) {
                helpOpen = false;
                setScreen(3);
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);

            textRenderer.drawGlyphs(graphics, labelIndices[18], 120, 18 + comboCount, 17);
            textRenderer.drawGlyphs(graphics, labelIndices[19], 120, 42 + comboCount, 17);
            textRenderer.drawGlyphs(graphics, labelIndices[36], 120, 58 + comboCount, 17);

            textRenderer.drawGlyphs(graphics, labelIndices[20], 120, 82 + comboCount, 17);
            textRenderer.drawGlyphs(graphics, labelIndices[21], 120, 98 + comboCount, 17);

            textRenderer.drawGlyphs(graphics, labelIndices[22], 120, 122 + comboCount, 17);
            textRenderer.drawGlyphs(graphics, labelIndices[37], 120, 138 + comboCount, 17);

            textRenderer.drawGlyphs(graphics, labelIndices[23], 120, 162 + comboCount, 17);
            textRenderer.drawGlyphs(graphics, labelIndices[24], 120, 178 + comboCount, 17);

            textRenderer.drawGlyphs(graphics, labelIndices[25], 120, 202 + comboCount, 17);
            textRenderer.drawGlyphs(graphics, labelIndices[38], 120, 218 + comboCount, 17);


            textRenderer.drawGlyphs(graphics, labelIndices[26], 120, 256 + comboCount, 17);
            textRenderer.drawGlyphs(graphics, labelIndices[27], 120, 272 + comboCount, 17);
            Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 222, 304);

        }
        if (isPaused) {
            if (wasKeyPressed(262144)) {
                comboCount = 0;
                isPaused = false;
                setScreen(3);
            }
            if (wasKeyPressed(16388)) {
                optionsCursor--;
                if (optionsCursor < 0) {
                    optionsCursor = 1;
                }
            }
            if (wasKeyPressed(33024)) {
                optionsCursor++;
                if (optionsCursor > 1) {
                    optionsCursor = 0;
                }
            }
            if (optionsCursor == 0 && wasKeyPressed(65568)) {
                // Turning fastMode on starts no music here; run() starts it on the next frame.
                // Turning it off stops the music right away. menuItems[2] must switch between
                // labels 9 and 10 wherever fastMode changes.
                if (fastMode) {
                    fastMode = false;
                    stopMusic();
                    menuItems[2] = labelIndices[9];
                } else {
                    fastMode = true;
                    menuItems[2] = labelIndices[10];
                }
            }
            if (optionsCursor == 1 && wasKeyPressed(65568)) {
                if (boardReady) {
                    boardReady = false;
                    cursorText = labelIndices[29];
                } else {
                    boardReady = true;
                    cursorText = labelIndices[30];
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(17465);
            // With cursor 0 the highlight sits at y 147, and with cursor 1 it sits at y 159.
            graphics.fillRoundRect(88, 159 + (optionsCursor - 1) * 12, 56, 12, 7, 7);
            graphics.setColor(16777215);

            textRenderer.drawGlyphs(graphics, labelIndices[28], 7, 5, 20);
            textRenderer.drawGlyphs(graphics, menuItems[2], 120, 159, 33);
            textRenderer.drawGlyphs(graphics, cursorText, 120, 161, 17);
        }
        if (isLevelDone) {
            if (wasKeyPressed(33024) || wasKeyPressed(16388) || wasKeyPressed(4112) || wasKeyPressed(8256)) {
                menuIndex++;
                if (menuIndex > 1) {
                    menuIndex = 0;
                }
            }
            if (wasKeyPressed(262144)) {
                comboCount = 0;
                menuIndex = 0;
                isLevelDone = false;
                // isConfirming marks that the rules were opened from the in-game menu, so closing
                // them returns to gameplay instead of the main menu.
                setScreen(isConfirming ? 4 : 3);
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);

            graphics.setClip(0, 5, 240, 285);
            // Page 0 shows ruleTables 0–12, and page 1 shows ruleTables 13–20.
            int count = menuIndex == 1 ? 8 : 13;

            for (int i7 = 0; i7 < count; i7++) {
                textRenderer.drawGlyphs(graphics, ParserTables.ruleTables[(menuIndex * 13) + i7], 10, 10 + (i7 * defaultFontSize), 20);
            }
        }
        drawTransition(graphics);
    }

    private static void beginStage() {
        // This shares the defaultSave array rather than copying it, so any write through
        // loadedData also changes defaultSave.
        loadedData = defaultSave;
        setScreen(5);
        canSave = true;
        chapter = loadedData[0];
        delay = 30;
        elapsedMs = 0;
        hasPendingLoad = true;
    }

    private void updateMenu() {
        // lifeCount is the main menu cursor, and it wraps around within 0–5.
        if (wasKeyPressed(8256)) {
            lifeCount--;
            if (lifeCount < 0) {
                lifeCount = 5;
            }
        }
        if (wasKeyPressed(4112)) {
            lifeCount++;
            if (lifeCount > 5) {
                lifeCount = 0;
            }
        }
        if (wasKeyPressed(65568)) {
            if (lifeCount == 4) {
                setScreen(5);
                dialogFresh = true;
                level.load("/5.hy");
                ScriptRunner.start(0);
                level.run();
                delay = 30;
                elapsedMs = 0;
            }
            if (lifeCount == 5) {
                // Item 5 continues from the "liu" store when that store exists; otherwise it
                // starts the same way item 4 does.
                if (recordStoreExists("liu")) {
                    level.load("/5.hy");
                    loadGame();
                } else {
                    setScreen(5);
                    dialogFresh = true;
                    level.load("/5.hy");
                    ScriptRunner.start(0);
                    level.run();
                    delay = 30;
                    elapsedMs = 0;
                }
            }
            if (lifeCount == 2) {
                isLevelDone = true;
                setScreen(6);
            }
            if (lifeCount == 1) {
                helpOpen = true;
                comboCount = 310;
                setScreen(6);
            }
            if (lifeCount == 3) {
                isPaused = true;
                setScreen(6);
            }
            if (lifeCount == 0) {
                paused = false;
            }
        }
        graphics.setClip(0, 0, 240, 324);
        graphics.drawImage(menuBackground, 0, 0, 0);

        graphics.setClip(39, 223, 161, 21);
        // The clip window stays fixed at y 223, and the image shifts 21 px per cursor step, so the
        // image acts as a column of six 21 px frames. For example, lifeCount 5 places the image
        // top at 223 and shows rows 0–20, while lifeCount 0 shows rows 105–125.
        graphics.drawImage(fillImage, 39, 118 + (lifeCount * 21), 0);
        graphics.setColor(0);

        graphics.setClip(0, 0, 240, 320);
    }

    private void drawCredits() {

        graphics.setClip(0, 0, 240, 320);

        for (int i = 0; i < creditLines.length; i++) {
            textRenderer.drawGlyphs(graphics, creditLines[i], 57, 320 + creditsY + (i * defaultFontSize), 20);
        }
    }

    private void updateGameplay() {
        // Game logic runs before any drawing on every frame, including frames where the credits,
        // ending or game-over branches return early.
        updateState();
        runOptionOne();
        processEvents();
        scrollCamera();
        updateTimer();
        graphics.setColor(0);

        graphics.fillRect(0, 0, 240, 340);
        if (bgmOn) {
            drawCredits();
            creditsY--;
            // Credits stop when the last line reaches y 230, since the lines are drawn at 320 +
            // creditsY and 320 - 185 + 95 = 230. The test is an equality, so it relies on creditsY
            // dropping by exactly 1 per frame; a larger step could skip past 95 and the credits
            // would never end.
            if ((185 + creditsY) + ((creditLines.length - 1) * defaultFontSize) == 95) {
                bgmOn = false;
                creditsDone = true;
                startTransition(false, -2);
                elapsedMs = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(bgImage, 32, 0, 0);
            drawTransition(graphics);
            graphics.setClip(2, 310, 14, 12);
            graphics.drawImage(buttonImage, -28, 310, 0);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        if (creditsDone) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (enemyCount != -1) {
                graphics.drawImage(bgImage, 32, 0, 0);
            }
            drawTransition(graphics);
            return;
        }
        if (gameOverOpen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(gameOverImage, 87, 76, 0);
            drawTransition(graphics);
            return;
        }
        // The script resumes only once for each time finished is set.
        if (finished) {
            finished = false;
            ScriptRunner.resume();
            level.run();
        }
        clampScroll();
        drawViewport(cameraX3, cameraY3);
        Sprite.setClipRect(graphics, 0, 0, 240, 320);
        for (int i2 = 0; i2 < GameObject.count; i2++) {
            GameObject.objects[i2].advanceFrame();
        }

        drawScene();
        GameObject.drawAll(graphics, cameraX3, cameraY3);
        drawScreen();
        drawSlidePanel();
        drawHud();
        updateScreenState();
        graphics.setClip(0, 0, 240, 320);
        drawTransition(graphics);
        drawInfoPanel();
        drawOptionsMenu();
        // This fill blacks out the 320–324 strip of the 324-pixel-tall canvas, covering anything
        // drawn there this frame.
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 340);
        graphics.fillRect(0, 320, 240, 340);
    }

    private void drawOptionsMenu() {
        if (cancelPending) {
            if (wasKeyPressed(262144)) {
                cancelPending = false;
                elapsedMs = 0;
            }
            // Options 2 and 3 leave cancelPending set, so the menu is still open when control
            // returns to it.
            if (wasKeyPressed(65568) || wasKeyPressed(131072)) {
                if (optionIndex == 0) {
                    cancelPending = false;
                    elapsedMs = 0;
                    swapUnitLists();
                }
                if (optionIndex == 1) {
                    cancelPending = false;
                    saveGame();
                }
                if (optionIndex == 2) {
                    if (fastMode) {
                        fastMode = false;
                        stopMusic();
                        menuItems[2] = labelIndices[9];
                    } else {
                        fastMode = true;
                        menuItems[2] = labelIndices[10];
                    }
                }
                if (optionIndex == 3) {
                    isLevelDone = true;
                    isConfirming = true;
                    setScreen(6);
                }
                if (optionIndex == 4) {
                    cancelPending = false;
                    releaseResources();
                    isConfirming = false;
                    setScreen(3);
                }
                if (optionIndex == 5) {
                    paused = false;
                }
            }
            if (wasKeyPressed(16388)) {
                optionIndex--;
                // The upward wrap uses a fixed 5, while the downward wrap uses menuItems.length.
                // Both must change together if the number of items changes.
                if (optionIndex < 0) {
                    optionIndex = 5;
                }
            }
            if (wasKeyPressed(33024)) {
                optionIndex++;
                if (optionIndex > menuItems.length - 1) {
                    optionIndex = 0;
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(5141617);

            graphics.fillRect(72, 96, 96, 128);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 0, 72, 96);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 8192, 152, 96);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 16384, 72, 208);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 24576, 152, 208);

            for (int i = 1; i < 5; i++) {
                Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 72 + (i * 16), 96);
                Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 72 + (i * 16), 221);
            }
            for (int i2 = 1; i2 < 7; i2++) {
                Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 72, 96 + (16 * i2));
                Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 165, 96 + (16 * i2));
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(17465);

            // Each row is 20 px tall, and the text sits 1 px below its highlight.
            graphics.fillRoundRect(84, 104 + (optionIndex * 20), 72, 11, 7, 7);
            graphics.setColor(16777215);

            graphics.setFont(font);
            for (int i3 = 0; i3 < menuItems.length; i3++) {
                textRenderer.drawGlyphs(graphics, menuItems[i3], 94, 105 + (i3 * 20), 20);
            }
        }
    }

}
