import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: unit list edits, camera and cursor scrolling, the dialog panel,
// staged level loading and reading campaign data.
public final class DataReader extends FullCanvas implements Runnable, PlayerListener {

    /* === fields === */
    /* instance: */ public ScriptRunner level;
    /* instance: */ public Vector messages = new Vector();
    /* static  : */ public static int[][][] campaignData;
    /* static  : */ public static boolean paused;
    /* static  : */ public static boolean soundOn;
    private long frameDelta;
    private static long elapsedMs;
    /* static  : */ public static Graphics graphics;

    private FontRenderer textRenderer;

    public static int state;

    public static int menuIndex2;
    public static int selectedMode;

    /* instance: */ public Player music;
    private static Image bgImage;
    private static Image dialogImage;
    private static Image buttonIcon;
    private static Image backgroundImage;
    private static Image gameOverImage;

    /* static  : */ public static boolean bgmOn;
    private static int[][] creditLines;
    /* static  : */ public static final Font font;

    /* static  : */ public static boolean boardReady;

    /* static  : */ public static boolean fastMode;

    private static int creditsY;
    private static boolean creditsDone;
    private static boolean gameOverOpen;
    /* static  : */ public static boolean finished;

    /* static  : */ public static boolean isDragging;
    /* static  : */ public static boolean bonusActive;

    public int frameCount;

    private int idleTicks = 0;
    private boolean firstFrame = true;

    public static int camX;
    public static int camY;

    public static int bonusCount;
    private static int maxTurns;
    private static boolean[][] reachable;

    private static byte[] saveBuffer;

    private static byte[] decodeBuffer;
    private static int saveIndex;

    private static boolean hasLoadData;
    private static boolean isLeftHeld;
    private static boolean confirmPending;
    private static int enemyCount;

    private static boolean exitRequested;
    private static boolean confirmYes;

    private static UnitStats selectedUnit;
    public static boolean dialogActive;

    private static int[] cameraOffset;

    private static Vector reachableUnits;

    public static byte[][] map;

    public static int[][] spriteOffsets;

    public static int[][] levelMap;

    public static final byte[] bitmapA;

    public static final byte[] bitmapB;

    public static boolean isSpriteLoaded;

    public static int cameraX;
    public static int cameraY;

    public static int curCol;
    public static int curRow;

    public static int gridHeight;
    public static int offsetX;

    public static int levelTier;
    public static int panXPixels;
    public static int panYTiles;
    public static int animStep;
    public static int animFrame;

    public static int cursorX;
    public static int destPixelX;
    public static int destPixelY;
    public static int animTilesX;
    public static int animTilesY;

    public static int animPixelX;
    public static int animPixelY;

    private static byte zoomLevel;

    private static byte[] mapCells;

    private static int mapWidth;
    private static int mapHeight;

    private static int cameraX3;
    private static int cameraY3;

    private static byte[] loadedData;

    private static boolean hasPendingLoad;
    private static int[] currentPath;

    private static int[][] currentPathTable;

    private static boolean animating2;
    private static boolean busy;
    private static boolean dialogDone;

    private static boolean attackPending;

    public static boolean editMode;

    private static int dialogHeight;
    private static boolean dialogFresh;

    private static byte[] defaultSave;

    public static MarkedCellList playerUnits;
    public static MarkedCellList enemyUnits;

    public static MarkedCellList activeUnits;

    public static MarkedCellList enemyUnits2;

    public int activeSheet;

    public static boolean canSave;
    public static int chapter;

    public static int delay;

    private static int[] checkpointTable;

    private static int checkpointIndex;

    private String titleMusicPath = "/title.mid";

    private static boolean active;

    public long animTimer = 0L;
    public int animFrame2 = 0;

    private static Vector effectQueue;

    public static void setUnitFlag(int unitId, int flag) {
        UnitStats unit = null;
        // rarity is the unit id. Every match is taken, so a later one wins, and the enemy list
        // searched second overrides the active list.
        for (int idx = 0; idx < activeUnits.size(); idx++) {
            UnitStats cand;
            if ((cand = (UnitStats) activeUnits.elementAt(idx)).rarity == unitId)
                unit = cand;
        }
        for (int idx = 0; idx < enemyUnits2.size(); idx++) {
            UnitStats cand;
            if ((cand = (UnitStats) enemyUnits2.elementAt(idx)).rarity == unitId)
                unit = cand;
        }
        if (unit != null) {
            if (flag == 0)
                GameObject.objects[unit.defense].active = false;
            else
                GameObject.objects[unit.defense].active = true;
        }
    }

    public static void removeUnit(int unitId) {
        UnitStats unit = null;
        MarkedCellList list = null;
        MarkedCellList mlist;
        int i;
        for (i = 0; i < activeUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) activeUnits.elementAt(i)).rarity == unitId) {
                unit = cand;
                mlist = activeUnits;
                list = mlist;
            }
        }
        for (i = 0; i < enemyUnits2.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) enemyUnits2.elementAt(i)).rarity == unitId) {
                unit = cand;
                mlist = enemyUnits2;
                list = mlist;
            }
        }
        if (unit != null) {
            GameObject.objects[unit.defense].active = false;
            list.removeElement(unit);
            // The removed object index is recorded in the same order as removals. checkpointIndex
            // is reset at loading stage 30.
            checkpointTable[checkpointIndex++] = unit.defense;
            list.marks[unit.energy][unit.hpBase] = false;
        }
    }

    public static void moveUnit(int unitId, int newCol, int newRow) {
        UnitStats unit = null;
        MarkedCellList list = null;
        for (int i = 0; i < activeUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) activeUnits.elementAt(i)).rarity == unitId) {
                unit = cand;
                MarkedCellList mlist = activeUnits;
                list = mlist;
            }
        }

        for (int i = 0; i < enemyUnits2.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) enemyUnits2.elementAt(i)).rarity == unitId) {
                unit = cand;
                MarkedCellList mlist2 = enemyUnits2;
                list = mlist2;
            }
        }

        if (unit != null) {
            // offsetX and gridHeight are reused here to hold the old row and column. They must be
            // captured before the unit's fields change, or the old mark could not be cleared.
            offsetX = unit.energy;
            gridHeight = unit.hpBase;
            // hpBase is the unit's column and energy its row. marks and map arrays are indexed
            // [row][col].
            unit.hpBase = newCol;
            unit.energy = newRow;
            list.marks[offsetX][gridHeight] = false;
            list.marks[unit.energy][unit.hpBase] = true;
            // Positions use 24-pixel tiles, with x at the tile's horizontal centre and y at its
            // bottom edge. Column 2, row 1 gives (60, 48).
            GameObject.objects[unit.defense].posX = unit.hpBase * 24 + 12;
            GameObject.objects[unit.defense].posY = unit.energy * 24 + 24;
        }
    }

    public static void setTerrain(int col, int row, int terrain) {
        levelMap[row][col] = terrain;
        // Marks the packed cell's terrain byte; -65 decodes to 63 under decodeStat.
        mapCells[(row * mapWidth + col) * 2 + 1] = -65;
    }

    /**
     * If no unit has this id, selectedUnit keeps its previous value. attackPending makes
     * updateDialogPanel call handleMoveInput with camX and camY on each frame.
     */
    public static void selectUnit(int unitId, int x, int y) {
        for (int i = 0; i < activeUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) activeUnits.elementAt(i)).rarity == unitId)
                selectedUnit = cand;
        }
        for (int i = 0; i < enemyUnits2.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) enemyUnits2.elementAt(i)).rarity == unitId)
                selectedUnit = cand;
        }
        camY = y;
        camX = x;
        attackPending = true;
    }

    private void updateDialogPanel() {
        if (attackPending)
            handleMoveInput(camX, camY);
        if (busy) {
            if (dialogFresh) {
                // The default save is built once per dialog opening, not on every frame.
                dialogFresh = false;
                defaultSave = buildSaveData();
            }
            dialogActive = true;
            // The panel grows by 2 pixels a frame up to 10 and then jumps to its full 30.
            dialogHeight = dialogHeight < 10 ? dialogHeight + 2 : 30;
            graphics.setClip(0, 131, 240, dialogHeight);
            graphics.setColor(4530196);
            graphics.fillRect(0, 131, 240, 2);
            graphics.setColor(5141617);
            graphics.fillRect(0, 133, 240, 1);
            graphics.setColor(5141617);
            graphics.fillRect(0, 134, 240, 25);
            graphics.setColor(4530196);
            graphics.fillRect(0, 159, 240, 2);
            graphics.setColor(4530196);
            graphics.fillRect(0, 132, 2, 7 + dialogHeight);
            graphics.setColor(4530196);
            graphics.fillRect(238, 132, 2, 7 + dialogHeight);
            graphics.setColor(16777215);
            graphics.setFont(font);
            if (dialogDone) {
                textRenderer.drawGlyphs(graphics, currentPath, 120, 142, 17);
                if (currentPath.length == 6)
                    textRenderer.drawNumberWithPrefix(graphics, 0, maxTurns, 130, 142);
            } else if (currentPathTable.length != 1)
                for (int i = 0; i < currentPathTable.length; i++)
                    textRenderer.drawGlyphs(graphics, currentPathTable[i], 120, i * 12 + 97 + 120 - 80, 17);
            else
                textRenderer.drawGlyphs(graphics, currentPathTable[0], 120, 142, 17);
            // Key presses are ignored until more than 100 ms have passed.
            if ((wasKeyPressed(262144) || wasKeyPressed(65568)) && elapsedMs > 100L) {
                busy = false;
                dialogDone = true;
                if (confirmYes) {
                    if (chapter == 11)
                        isDragging = true;
                    DataReader.startTransition(false, 0);
                    exitRequested = true;
                    elapsedMs = 0L;
                }
            }
        }
    }

    public static void addUnit(int team, UnitStats unit) {
        MarkedCellList list;
        switch (team) {
            case 0:
                list = playerUnits;
                break;
            case 1:
                list = enemyUnits;
                break;
            default:
                // Teams other than 0 and 1 are ignored.
                return;
        }
        list.addCell(unit);
    }

    // Draws the loading bar and runs one loading step per call, selected by the bar's width.
    private void runStage() {
        graphics.setClip(0, 0, 240, 324);
        graphics.setColor(16773029);
        graphics.drawString("HanDynasty", 120, 160, 33);
        Sprite.drawSprite(graphics, buttonIcon, 0, 0, 16, 16, 0, 20, 285);
        Sprite.drawSprite(graphics, buttonIcon, 0, 0, 16, 16, 8192, 204, 285);
        Sprite.drawSprite(graphics, backgroundImage, 0, 0, 16, 16, 8192, 20, 285);
        Sprite.drawSprite(graphics, backgroundImage, 0, 0, 16, 16, 0, 20 + delay + 16, 285);
        graphics.setClip(0, 0, 240, 324);
        graphics.setColor(3619352);
        graphics.fillRect(36, 287, 168, 1);
        graphics.setColor(9671252);
        graphics.fillRect(36, 288, 168, 1);
        graphics.setColor(3619352);
        graphics.fillRect(36, 298, 168, 1);
        graphics.setColor(9671252);
        graphics.fillRect(36, 297, 168, 1);
        graphics.setColor(1719557);
        graphics.fillRect(36, 289, delay, 1);
        graphics.setColor(10081909);
        graphics.fillRect(36, 290, delay, 1);
        graphics.setColor(11923090);
        graphics.fillRect(36, 291, delay, 2);
        graphics.setColor(10081909);
        graphics.fillRect(36, 293, delay, 1);
        graphics.setColor(7445336);
        graphics.fillRect(36, 294, delay, 3);
        graphics.setColor(1719557);
        graphics.fillRect(36, 296, delay, 1);
        // delay is both the bar width in pixels and the stage selector. Each call runs one stage,
        // 30, 70, 120, then 165, so the bar is redrawn between the slow steps. Stage 165 leaves
        // delay unchanged, and a value outside these cases does nothing.
        switch (delay) {
            case 30:
                if (fastMode)
                    releaseMusic();
                loadCampaignData(chapter);
                idleTicks = 0;
                firstFrame = true;
                editMode = false;
                messages.removeAllElements();
                busy = false;
                // When a save is being restored, the dialog starts out as already done.
                dialogDone = hasPendingLoad;
                currentPath = null;
                currentPathTable = null;
                creditsY = 0;
                maxTurns = 1;
                enemyCount = -1;
                isLeftHeld = false;
                confirmPending = false;
                bonusActive = false;
                isDragging = false;
                checkpointIndex = 0;
                effectQueue = new Vector();
                reachableUnits = new Vector();
                creditLines = campaignData[activeSheet];
                elapsedMs = 0L;
                switch (chapter) {
                    case 0:
                        gameOverImage = loadImage("1.dat", 10);
                        bgImage = loadImage("1.dat", 14);
                        titleMusicPath = "/bgm1.mid";
                        break;
                    case 1:
                        bgImage = loadImage("1.dat", 46);
                        titleMusicPath = "/bgm2.mid";
                        break;
                    case 2:
                        bgImage = loadImage("1.dat", 44);
                        titleMusicPath = "/bgm3.mid";
                        break;
                    case 3:
                        gameOverImage = loadImage("1.dat", 45);
                        bgImage = loadImage("1.dat", 46);
                        titleMusicPath = "/bgm4.mid";
                        break;
                    case 4:
                        bgImage = loadImage("1.dat", 44);
                        titleMusicPath = "/bgm3.mid";
                        break;
                    case 5:
                        bgImage = loadImage("1.dat", 44);
                        titleMusicPath = "/bgm2.mid";
                        break;
                    case 6:
                        gameOverImage = loadImage("1.dat", 47);
                        bgImage = loadImage("1.dat", 49);
                        titleMusicPath = "/bgm1.mid";
                        break;
                    case 7:
                        bgImage = loadImage("1.dat", 51);
                        titleMusicPath = "/bgm1.mid";
                        break;
                    case 8:
                        bgImage = loadImage("1.dat", 44);
                        titleMusicPath = "/bgm3.mid";
                        break;
                    case 9:
                        gameOverImage = loadImage("1.dat", 48);
                        bgImage = loadImage("1.dat", 50);
                        titleMusicPath = "/bgm4.mid";
                        break;
                    case 10:
                        bgImage = loadImage("1.dat", 44);
                        titleMusicPath = "/bgm1.mid";
                        break;
                    case 11:
                        bgImage = loadImage("1.dat", 44);
                        dialogImage = loadImage("1.dat", 15);
                        titleMusicPath = "/bgm4.mid";
                }
                // Chapters without a case keep the previous bgImage and music path. gameOverImage
                // is only set for chapters 0, 3, 6 and 9 and otherwise keeps its earlier value.
                delay = 70;
                break;
            case 70:
                // loadLevel must set mapWidth, mapHeight and mapCells before the grids below are
                // sized and filled from two packed bytes per cell.
                loadLevel(chapter);
                int idx = 0;
                map = new byte[mapHeight][mapWidth];
                reachable = new boolean[mapHeight][mapWidth];
                spriteOffsets = new int[mapHeight][mapWidth];
                levelMap = new int[mapHeight][mapWidth];
                for (int row = 0; row < mapHeight; row++)
                    for (int col = 0; col < mapWidth; col++) {
                        // Every cell of map starts out empty at -1.
                        map[row][col] = -1;
                        spriteOffsets[row][col] = DataReader.decodeStat(mapCells[idx]);
                        levelMap[row][col] = DataReader.decodeStat(mapCells[idx + 1]);
                        idx += 2;
                    }
                delay = 120;
                break;
            case 120:
                playerUnits = new MarkedCellList(false, mapHeight, mapWidth);
                enemyUnits = new MarkedCellList(true, mapHeight, mapWidth);
                activeUnits = playerUnits;
                enemyUnits2 = enemyUnits;
                enemyUnits.enabled = true;
                resetScroll();
                DataReader.createBackBuffer();
                GameObject.loadLevel(chapter);
                // This is sized to the total unit count after GameObject.loadLevel fills the
                // lists, so every unit can be recorded as removed once.
                checkpointTable = new int[playerUnits.size() + enemyUnits.size()];
                Sprite.loadSprites(GameObject.tileSize);
                UnitStats unit;
                // The camera starts on the first player unit, so the level must supply at least
                // one.
                DataReader.centerCamera((unit = (UnitStats) activeUnits.elementAt(0)).hpBase, unit.energy);
                delay = 165;
                break;
            case 165:
                saveIndex = 0;
                DataReader.setStage(0);
                GameObject.linkSprites();
                // This holds one count byte plus three bytes per player unit, e.g. 5 units need 16
                // bytes.
                saveBuffer = new byte[playerUnits.size() * 3 + 1];
                saveBuffer[saveIndex] = (byte) playerUnits.size();
                saveIndex++;
                if (bgmOn)
                    DataReader.startTransition(bgmOn, -2);
                DataReader.setScreen(4);
                canSave = false;
                if (hasLoadData) {
                    hasLoadData = false;
                    idx = 0;
                    // Layout is a count byte, then three bytes per unit: code, growthLevel, bonus.
                    // A code with no matching unit still consumes its two value bytes, which keeps
                    // later entries aligned.
                    byte count = decodeBuffer[idx];
                    for (int unitId = 0; unitId < count; unitId++) {
                        idx++;
                        if ((unit = findUnitByCode(decodeBuffer[idx])) != null) {
                            idx++;
                            unit.growthLevel = decodeBuffer[idx];
                            unit.updateStats();
                            idx++;
                            unit.bonus = decodeBuffer[idx];
                        } else {
                            idx++;
                            ++idx;
                        }
                    }
                }
                if (hasPendingLoad) {
                    hasPendingLoad = false;
                    playerUnits.clearMarks(mapHeight, mapWidth);
                    enemyUnits.clearMarks(mapHeight, mapWidth);
                    // Byte 0 of loadedData is not read here; the unit count is at index 1.
                    idx = 1;
                    byte count2 = loadedData[idx];
                    // Each unit record is 11 bytes: id, alive flag, column, row, growthLevel,
                    // bonus, two maxHealth bytes, hitRange, maxSpeed, animation and visible flag.
                    // findUnitById must find every id here, since a null unit throws on the next
                    // field.
                    for (int unitId = 0; unitId < count2; unitId++) {
                        idx++;
                        unit = findUnitById(loadedData[idx]);
                        idx++;
                        if (loadedData[idx] == 0) {
                            unit.active = false;
                            GameObject.objects[unit.defense].highlight = true;
                        } else {
                            unit.active = true;
                        }
                        idx++;
                        unit.hpBase = loadedData[idx];
                        GameObject.objects[unit.defense].posX = unit.hpBase * 24 + 12;
                        idx++;
                        unit.energy = loadedData[idx];
                        GameObject.objects[unit.defense].posY = unit.energy * 24 + 24;
                        (unit.attackPower == 0 ? playerUnits : enemyUnits).marks[loadedData[idx]][loadedData[idx - 1]] = true;
                        idx++;
                        unit.growthLevel = loadedData[idx];
                        idx++;
                        unit.bonus = loadedData[idx];
                        idx++;
                        // maxHealth is stored as two bytes, high part times 100 plus low part. The
                        // bytes 3 and 45 give 345.
                        unit.maxHealth = loadedData[idx] * 100 + loadedData[idx + 1];
                        idx++;
                        idx++;
                        unit.hitRange = loadedData[idx];
                        idx++;
                        // maxSpeed is read as unsigned, so the byte -56 becomes 200.
                        unit.maxSpeed = loadedData[idx] >= 0 ? loadedData[idx]
                                : loadedData[idx] + 256;
                        idx++;
                        GameObject.objects[unit.defense].setAnimation(loadedData[idx], true);
                        idx++;
                        if (loadedData[idx] == 0)
                            GameObject.objects[unit.defense].active = false;
                        else
                            GameObject.objects[unit.defense].active = true;
                    }
                    // After the unit records come two camera offset bytes, maxTurns, a count of
                    // removed object ids, and then a count of 4-byte script records.
                    idx++;
                    cameraOffset[0] = loadedData[idx];
                    idx++;
                    cameraOffset[1] = loadedData[idx];
                    idx++;
                    maxTurns = loadedData[idx];
                    idx++;
                    byte removeCount = loadedData[idx];
                    for (int i = 0; i < removeCount; i++) {
                        idx++;
                        DataReader.removeUnitById(loadedData[idx]);
                    }
                    idx++;
                    byte recordCount = loadedData[idx];
                    for (int i = 0; i < recordCount; i++) {
                        idx++;
                        byte typeCode = loadedData[idx];
                        idx++;
                        byte param = loadedData[idx];
                        idx++;
                        byte extra = loadedData[idx];
                        idx++;
                        byte data = loadedData[idx];
                        addRecord(typeCode, param, extra, data);
                    }
                }
                System.gc();
            default:
                break;
        }
    }

    // Skips frameIndex length-prefixed entries of the archive and decodes the next one as an image.
    private Image loadImage(String dataFile, int frameIndex) {
        Image img = null;
        int length = 0;
        byte[] buf = null;
        byte[] header = new byte[5];
        try {
            InputStream stream = getClass().getResourceAsStream(dataFile);
            // The entries are counted from 0. Each is preceded by a 5-character decimal length, so
            // index 2 skips two entries.
            for (int i = 0; i < frameIndex; i++) {
                stream.read(header);
                stream.skip(Integer.parseInt(new String(header)));
            }
            stream.read(header);
            buf = new byte[length = Integer.parseInt(new String(header))];
            stream.read(buf);
            shuffleBytes(buf, length);
            img = Image.createImage(buf, 0, length);
            System.gc();
            stream.close();
        } catch (Exception e) {
        }
        return img;
    }

    private void addRecord(int condType, int eventType, int targetId, int dialogId) {
        level.records[level.recordIndex][0] = condType;
        level.records[level.recordIndex][1] = eventType;
        level.records[level.recordIndex][2] = targetId;
        level.records[level.recordIndex][3] = dialogId;
        switch (eventType) {
            case 2:
            case 3:
                DataReader.setUnitStatById(targetId, level.recordIndex);
                break;
            case 4:
                frameCount = level.recordIndex;
                break;
        }
        level.loadScript(level.records[level.recordIndex][3], true);
        level.recordIndex++;
    }

    private static void removeUnitById(int objectId) {
        UnitStats unit = null;
        MarkedCellList list = null;
        for (int i = 0; i < activeUnits.size(); i++) {
            UnitStats cand;
            // This matches on the object index (defense), not on the unit id that removeUnit uses.
            if ((cand = (UnitStats) activeUnits.elementAt(i)).defense == objectId) {
                unit = cand;
                MarkedCellList mlist = activeUnits;
                list = mlist;
            }
        }
        for (int i = 0; i < enemyUnits2.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) enemyUnits2.elementAt(i)).defense == objectId) {
                unit = cand;
                MarkedCellList mlist = enemyUnits2;
                list = mlist;
            }
        }
        if (unit != null) {
            GameObject.objects[unit.defense].active = false;
            list.removeElement(unit);
            checkpointTable[checkpointIndex++] = unit.defense;
            list.marks[unit.energy][unit.hpBase] = false;
        }
    }

    // Maps a packed map byte to its tile value.
    private static int decodeStat(byte encoded) {
        // Packed map bytes decode to 0..63. Values 65..127 lose 64 and 1..63 stay as they are.
        // Negatives wrap upward: -10 gives 54, -100 gives 28, 70 gives 6. The bytes 0, 64 and -64
        // all give 0.
        int value = 0;
        if (encoded > 64)
            value = encoded - 64;
        if (encoded < 0 && encoded > -64)
            value = 64 - -encoded;
        if (encoded < -64)
            value = 128 - -encoded;
        if (encoded > 0 && encoded < 64)
            value = encoded;
        return value;
    }

    private static void centerCamera(int tileX, int tileY) {
        curCol = tileX;
        curRow = tileY;
        levelTier = 3;
        // levelTier is the cursor's column within a 7-tile window. It is 3 in mid-map, equals
        // curCol near the left edge, and curCol-(mapWidth-7) near the right edge. With mapWidth 20
        // and curCol 18 it is 5.
        if (curCol < 3)
            levelTier = curCol;
        else if (curCol > mapWidth - 4)
            levelTier = curCol - (mapWidth - 7);
        panYTiles = 3;
        if (curRow < 3)
            panYTiles = curRow;
        else if (curRow > mapHeight - 4)
            panYTiles = curRow - (mapHeight - 7);
        panXPixels = levelTier * 24;
        animStep = panYTiles * 24;
        // The window's first column is only set when the cursor is away from both edges; otherwise
        // it keeps its previous value.
        if (curCol >= 3 && curCol <= mapWidth - 4)
            animTilesX = curCol - 3;
        if (curRow >= 3 && curRow <= mapHeight - 4)
            animTilesY = curRow - 3;
        animPixelX = animTilesX * 24;
        animPixelY = animTilesY * 24;
    }

    private static void scrollCamera() {
        // cameraX is the per-frame step of the cursor pan and cameraY the step of the window
        // scroll. Both depend on state.
        if (bgmOn || creditsDone || gameOverOpen)
            return;
        if (state == 0) {
            if (zoomLevel > 2) {
                cameraX = 8;
                cameraY = 12;
            } else {
                cameraX = 4;
                cameraY = 8;
            }
        }
        if (state == 2) {
            cameraX = 12;
            cameraY = 4;
        }
        if (state == 2 && attackPending) {
            cameraX = 12;
            cameraY = 4;
        }
        if (state == 3) {
            cameraX = 8;
            cameraY = 8;
        }
        if (state == 4) {
            cameraX = 24;
            cameraY = 8;
        }
        // The cursor is clamped to the map before any offsets are derived from it.
        if (curCol < 0) {
            curCol = 0;
        }
        if (curCol > mapWidth - 1) {
            curCol = mapWidth - 1;
        }
        if (curRow < 0) {
            curRow = 0;
        }
        if (curRow > mapHeight - 1) {
            curRow = mapHeight - 1;
        }
        levelTier = 3;
        if (curCol < 3) {
            levelTier = curCol;
        } else if (curCol > mapWidth - 4) {
            levelTier = curCol - (mapWidth - 7);
        }
        panYTiles = 3;
        if (curRow < 3) {
            panYTiles = curRow;
        } else if (curRow > mapHeight - 4) {
            panYTiles = curRow - (mapHeight - 7);
        }
        // When both axes are within one step, the position snaps to its target so stepping cannot
        // overshoot. For example, at 66 with target 72 and step 8, it snaps to 72.
        if (Math.abs(animTilesX * 24 - animPixelX) < cameraY && Math.abs(animTilesY * 24 - animPixelY) < cameraY) {
            animPixelX = animTilesX * 24;
            animPixelY = animTilesY * 24;
        }
        if (Math.abs(levelTier * 24 - panXPixels) < cameraX && Math.abs(panYTiles * 24 - animStep) < cameraX) {
            panXPixels = levelTier * 24;
            animStep = panYTiles * 24;
        }
        if (panXPixels != levelTier * 24)
            panXPixels = panXPixels < levelTier * 24 ? panXPixels + cameraX : panXPixels - cameraX;
        if (animStep != panYTiles * 24)
            animStep = animStep < panYTiles * 24 ? animStep + cameraX : animStep - cameraX;
        if (curCol < 3)
            animTilesX = 0;
        if (curCol > mapWidth - 4)
            animTilesX = mapWidth - 7;
        if (curRow < 3)
            animTilesY = 0;
        if (curRow > mapHeight - 4)
            animTilesY = mapHeight - 7;
        if (curCol >= 3 && curCol <= mapWidth - 4)
            animTilesX = curCol - 3;
        if (curRow >= 3 && curRow <= mapHeight - 4)
            animTilesY = curRow - 3;
        if (animPixelX != animTilesX * 24) {
            Math.abs(animTilesX * 24 - animPixelX);
            animPixelX = animPixelX < animTilesX * 24 ? animPixelX + cameraY : animPixelX - cameraY;
        }
        if (animPixelY != animTilesY * 24) {
            Math.abs(animTilesY * 24 - animPixelY);
            animPixelY = animPixelY < animTilesY * 24 ? animPixelY + cameraY : animPixelY - cameraY;
        }
        // isSpriteLoaded is only set once the cursor and the window have both reached their
        // targets.
        if (panXPixels - levelTier * 24 == 0 && animStep - panYTiles * 24 == 0) {
            if (animPixelX - animTilesX * 24 == 0 && animPixelY - animTilesY * 24 == 0) {
                if (animating2)
                    active = true;
                isSpriteLoaded = true;
            }
        }
        cameraX3 = animPixelX + animFrame;
        cameraY3 = animPixelY + cursorX;
        // Object 0 follows the cursor, placed at the horizontal centre and bottom edge of its
        // tile.
        GameObject.objects[0].posX = panXPixels + cameraX3 + 12;
        GameObject.objects[0].posY = animStep + cameraY3 + 24;
    }

    private void updateTimer() {
        if (GameObject.objects[3].animEnded)
            GameObject.objects[3].active = false;
        animTimer += frameDelta;
        // The timer ticks after more than 60 ms. In state 2 each tick queues an effect at the
        // destination with counter -2.
        if (animTimer > 60L) {
            animTimer = 0L;
            if (state == 2) {
                int[] wrapper = new int[3];
                wrapper[0] = destPixelX;
                wrapper[1] = destPixelY;
                wrapper[2] = -2;
                effectQueue.addElement(wrapper);
            }
            animFrame2++;
            // Counters advance on every second tick, and an entry is dropped at 4, six steps after
            // it was queued.
            if (animFrame2 == 2 && effectQueue.size() > 0)
                for (int i = 0; i < effectQueue.size(); i++) {
                    int update[];
                    (update = (int[]) effectQueue.elementAt(i))[2]++;
                    if (update[2] == 4)
                        effectQueue.removeElementAt(i);
                }
            animFrame2 %= 2;
        }
    }

    private void loadCampaignData(int chapter) {
        InputStream is = getClass().getResourceAsStream("/6.hy");
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(is);
            // The file begins with an int length before each chapter block. For chapter c, it
            // reads c+1 lengths and skips c blocks to reach that chapter's data, so chapter must
            // be below 12.
            int offsets[] = new int[12];
            offsets[0] = dis.readInt();
            for (int i = 1; i < 12; i++)
                if (chapter >= i) {
                    dis.skipBytes(offsets[i - 1]);
                    offsets[i] = dis.readInt();
                }
            byte sheetCount;
            // The data is nested as a sheet count, then a row count per sheet, then a column count
            // per row. Each value is one sign-extended byte, from -128 to 127.
            campaignData = new int[sheetCount = dis.readByte()][][];
            for (int i = 0; i < sheetCount; i++) {
                byte rowCount = dis.readByte();
                campaignData[i] = new int[rowCount][];
                for (int j = 0; j < rowCount; j++) {
                    byte colCount = dis.readByte();
                    campaignData[i][j] = new int[colCount];
                    for (int k = 0; k < colCount; k++)
                        campaignData[i][j][k] = dis.readByte();
                }
            }
            dis.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}
