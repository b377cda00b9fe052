import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen Nokia canvas that also serves as the game thread (Runnable) and receives media
 * player events. Nearly all of its state is static, so it is shared by every instance.
 */
public final class DataReader extends FullCanvas implements Runnable, PlayerListener {
    public ScriptRunner runner;
    /**
     * Rows are picked by position: dialogText uses row 29, and menuTexts uses rows 7, 8, 9, 11, 12
     * and 13. Inserting, removing or reordering rows changes what those fields show.
     */
    public static int[][] texts = new int[][]{
            {22, 32, 35, 23, 31, 0, 22},
            {32, 29, 26, 25, 0, 23},
            {39, 31, 29, 32, 32, 0, 26},
            {32, 25, 42, 25, 32, 0, 30},
            {25, 44, 36, 0, 26},
            {21, 40, 40, 21, 23, 31, 0, 38},
            {24, 25, 26, 25, 34, 23, 25, 0, 44},
            {34, 25, 44, 40, 0, 40, 41, 38, 34, 0, 52},
            {39, 21, 42, 25, 0, 27, 21, 33, 25, 0, 59},
            {59, 41, 39, 29, 23, 1, 0, 35, 26, 26, 0, 55},
            {59, 41, 39, 29, 23, 1, 0, 35, 34, 0, 52},
            {54, 25, 32, 36, 0, 28},
            {59, 21, 29, 34, 0, 33, 25, 34, 41, 0, 58},
            {51, 44, 29, 40, 0, 27, 21, 33, 25, 0, 56},
            {51, 34, 21, 22, 32, 25, 0, 39, 35, 41, 34, 24, 39, 5, 0, 80},
            {71, 25, 39, 0, 27},
            {60, 35, 0, 21},
            {64, 25, 39, 40, 21, 38, 40, 5, 0, 49},
            {49, 38, 25, 24, 29, 40, 39, 1, 43},
            {62, 38, 35, 30, 25, 23, 40, 0, 50, 29, 38, 25, 23, 40, 35, 38, 1, 99},
            {62, 38, 35, 27, 38, 21, 33, 33, 29, 34, 27, 1, 83},
            {66, 21, 34, 27, 0, 48, 35, 0, 0, 0, 69, 21, 34, 27, 0, 65, 41, 34, 0, 107},
            {50, 25, 39, 29, 27, 34, 1, 45},
            {47, 38, 40, 1, 24},
            {49, 21, 29, 0, 69, 25, 29, 37, 29, 34, 27, 0, 0, 0, 72, 28, 21, 34, 27, 0, 71, 41, 25, 0, 125},
            {59, 41, 39, 29, 23, 1, 37},
            {54, 41, 21, 71, 29, 66, 29, 21, 34, 70, 29, 34, 0, 47, 32, 32, 0, 38, 29, 27, 28, 40, 39, 0, 38, 25, 39, 25, 38, 42, 25, 24, 0, 155},
            {43, 43, 43, 4, 28, 41, 21, 45, 29, 27, 21, 33, 25, 4, 23, 34, 0, 94},
            {65, 25, 40, 40, 29, 34, 27, 39, 1, 0, 48},
            {50, 29, 21, 32, 35, 27, 1, 0, 35, 34, 0, 52},
            {50, 29, 21, 32, 35, 27, 1, 0, 35, 26, 26, 0, 55},
            {32, 25, 42, 25, 32, 0, 26, 29, 34, 29, 39, 28, 25, 24, 0, 58},
            {40, 28, 25, 0, 25, 34, 25, 33, 45, 0, 35, 41, 40, 0, 35, 26, 0, 21, 40, 40, 21, 23, 31, 29, 34, 27, 0, 38, 21, 34, 27, 25, 0, 159},
            {29, 34, 39, 41, 26, 26, 29, 23, 29, 25, 34, 40, 0, 39, 31, 29, 32, 32, 0, 36, 35, 29, 34, 40, 0, 100},
            {39, 21, 42, 25, 0, 26, 29, 34, 29, 39, 28, 25, 24, 0, 64},
            {40, 41, 38, 34, 0, 37},
            {70, 41, 0, 63, 29, 21, 34, 27, 0, 41},
            {69, 21, 34, 27, 0, 58, 29, 0, 42},
            {66, 35, 41, 31, 29, 33, 29, 0, 38},
            {53, 25, 40, 0, 28, 21, 33, 0, 21, 34, 24, 0, 35, 32, 24, 0, 43, 29, 34, 25, 4, 0, 0, 108}
    };
    public static int[][][] frameTables;
    /**
     * This starts true, while isPaused and paused2 start false. They are three separate flags, and
     * setting one does not touch the others.
     */
    public static boolean paused = true;
    public static boolean soundOn = false;
    public static long clock = 0L;
    private long lastTick;
    private static long elapsedMs = 0L;
    public static Graphics graphics;
    private GameWorld world;
    public static int screenId = 2;
    public static int state = 0;
    public static int menuIndex2 = 0;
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
    private static int lifeCount = 5;
    /**
     * Both fonts are fetched once, when the class loads, and are shared by every draw call.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static int fontSize = 16;
    private static boolean isPaused = false;
    private static boolean helpOpen = false;
    private static boolean isLevelDone = false;
    private static int comboCount = 0;
    /**
     * This holds a reference to row 29, not a copy, so any later write into that row shows up here
     * too.
     */
    private int[] dialogText = texts[29];
    public static boolean bonusActive = false;
    public static boolean attackMode = false;
    private static int restartTimer = 0;
    private static boolean allDefeated = false;
    private static boolean paused2 = false;
    public static boolean finished = false;
    /**
     * Static fields are initialized in the order they are written, so this takes fontSize's
     * starting value of 16. Later changes to fontSize do not reach it.
     */
    private static int fontSize2 = fontSize;
    public static boolean isDragging = false;
    public static boolean editMode = false;
    public static boolean showHud = false;
    /**
     * Six entries that skip row 10. The order here is the order of the menu items, so menuIndex2
     * and menuCursor count against this list.
     */
    private int[][] menuTexts = {texts[7], texts[8], texts[9], texts[11],
            texts[12], texts[13]};
    private static int optionIndex = 0;
    private static int optionsCursor = 0;
    private static int menuScroll = 0;
    private static boolean isConfirming = false;
    public int frameCount;
    private int soundCounter = 0;
    private int scrollStep = 0;
    private boolean firstFrame = true;
    /**
     * All four start at -1, which no array index can equal, so a fresh canvas has no cell chosen.
     */
    public static int selectedRow = -1;
    public static int selectedColumn = -1;
    public static int targetRow = -1;
    public static int targetColumn = -1;
    private static int maxTurns = 1;
    private static boolean[][] visitedCells;
    private boolean clickArmed = true;
    private boolean pendingMove = false;
    private static int cellSize = 12;
    private static int panelWidth = 64;
    private static boolean isBonusActive = false;
    private static int deadCount = 0;
    private static int spriteClip = 0;
    private static int damageAmount = 0;
    private static int fadeSize = 0;
    private static boolean animating = false;
    private static int bossPhase = 0;
    private static byte[] saveBuffer;
    private static byte[] decodeBuffer;
    private static int saveIndex;
    private static boolean hasLoadData = false;
    private static boolean isVibrateOn = false;
    private static boolean isLeftHeld = false;
    private static boolean confirmPending = false;
    private static int inputDelay = 0;
    private static boolean isFiring = false;
    private boolean cancelArmed = false;
    private static int enemyCount;
    private static int itemCount;
    private static int bulletCount;
    private static int fromPosY;
    private static int playerY;
    private static int cameraX2;
    private static int cameraY2;
    private static int curPosY;
    private static int spawnDelay;
    private static int difficulty;
    private static int maxDifficulty;
    private static int bonusScore;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static boolean exitRequested = false;
    private static boolean confirmYes = false;
    private static boolean allOwnersIdle = false;
    private static boolean isQuitting;
    private static int saveSlot = 0;
    /**
     * Only attackTarget and selectedUnit are set to null explicitly. targetUnit and activeUnit get
     * null anyway as unset static reference fields.
     */
    private static Unit targetUnit;
    private static Unit attackTarget = null;
    private static Unit selectedUnit = null;
    private static int cycleIndex = 0;
    public static boolean dialogActive = true;
    public static boolean cheatsOn = false;
    public static boolean cancelPending = false;
    private static boolean canRetreat = false;
    private static boolean hitRoll = true;
    private static boolean critical = false;
    private static int hitChance;
    private static int menuCursor = 0;
    private static int itemCursor = 0;
    private static int[][] labelTexts = new int[][]{
            {54, 21, 33, 0, 19},
            {61, 32, 24, 0, 43, 29, 34, 25, 0, 0, 49}
    };
    /**
     * Two entries each, the same count as labelTexts and promptTexts have rows.
     */
    private static int[] displayTimers = new int[]{3, 3};
    private static int[][] promptTexts = new int[][]{
            {64, 25, 23, 35, 42, 25, 38, 0, 54, 62, 0, 0, 62},
            {64, 25, 23, 35, 42, 25, 38, 45, 0, 39, 31, 29, 32, 32, 0, 0, 72}
    };
    private static int[] intervals = new int[]{4, 3};
    private static int[] rowValues;
    private static Vector effects;
    private static Unit activeUnit;
    private int pauseTimer = 0;
    public int actionCount = 0;
    public boolean needsRedraw = false;
    public Vector messages = new Vector();
    public static byte[][] map;
    public static int[][] spriteOffsets;
    public static int[][] uiData;
    public static byte[] saveData;
    /**
     * final fixes only the array reference. The bytes inside can still be overwritten by any code,
     * and the change is seen everywhere.
     */
    public static final byte[] backgroundBg = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8, 8,
            8, 8, 8, 2, 2, 2, 2, 2, 2, 1};
    public static final byte[] dataBytes = new byte[]{8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 1,
            8, 8, 8, 1, 1, 1, 1, 1, 8, 8, 8, 8, 8, 1, 1, 1,
            1, 8, 8, 8, 8, 1, 2, 1, 1, 1, 1, 8, 8, 8, 1, 1, 1, 1, 1, 1, 8, 8, 8, 8, 1, 1, 1, 8, 8, 8, 8, 1};
    public static final byte[] tileData = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1};
    public static boolean isSpriteLoaded = false;
    public static int cameraX = 1;
    public static int cameraY = 1;
    public static int scale;
    public static int curRow;
    public static int gridHeight;
    public static int offsetX;
    public static int levelTier;
    public static int panXPixels;
    public static int panYTiles;
    public static int animStep;
    public static int animFrame;
    public static int cursorX;
    public static int cursorY;
    public static int destY;
    public static int destPixelX;
    public static int destPixelY;
    public static int animTilesX;
    public static int animTilesY;
    public static int animPixelX;
    public static int animPixelY;
    private static byte soundIndex;
    private static byte soundState = 0;
    private static boolean soundQueued = false;
    /**
     * Both time arrays have 19 slots, so an index that is valid for one is valid for the other.
     */
    private static long[] keyPressTimes = new long[19];
    private static long[] keyReleaseTimes = new long[19];
    private static int keyCount = 0;
    private static int keyHead = 0;
    private static int keyTail = 0;
    private static byte[] checkpointData;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static Image bufferImage;
    private static int bufferWidth;
    private static Image overlayImage;
    private static int overlayHeight;
    private static Image screenImage;
    private static Graphics screenGraphics;
    private static int screenOffsetX;
    private static int screenOffsetY;
    public static boolean repaintRequested;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    private static int pathLength;
    private static int pathIndex;
    private static int moveTimer;
    private static int turnCount;
    /**
     * A single generator is shared by every static caller instead of creating one per use.
     */
    private static Random random = new Random();
    private static byte[] recordBytes;
    private static boolean recordLoaded = false;
    private static int[][] pathCells;
    private static int[] pathCosts;
    private static int[][] rangeCells;
    private static int rangeCount;
    private static boolean moveShown = false;
    private static boolean attackShown = false;
    private static boolean rangeShown = false;
    private static boolean pathShown = false;
    public static boolean gameOver = false;
    private static int animationPlaying = 0;
    private static boolean autoAdvance = true;
    private static byte[] soundData;
    public static UnitList playerUnits;
    public static UnitList enemyUnits;
    public static UnitList activeUnits;
    public static UnitList enemyUnits2;
    public int activeSheet;
    public static boolean canSave = false;
    public static int turnNumber;
    private static int delay = 30;
    private static int[] keyMap;
    private static int itemIndex = 0;
    private String musicPath = "/title.mid";
    private static boolean musicLoaded = false;
    public long lastPlayTime = 0L;
    public int animFrame2 = 0;
    private static Vector pendingEvents;

    /**
     * Loading runs in a fixed order. Level objects come first, then sprites, which are sized by
     * GameObject.tileSize as it stands after that first call. Linking runs last, after both loads.
     */
    public DataReader(ScriptRunner midlet) {
        runner = midlet;
        // The midlet and this canvas point at each other. The back-link is set before any loader
        // runs.
        runner.canvas = this;
        GameObject.loadLevelObjects(0, 4);
        Sprite.loadSprites(GameObject.tileSize);
        GameObject.linkSprites();
    }
}
