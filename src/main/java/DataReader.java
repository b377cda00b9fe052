import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable supplies run() for the game thread. PlayerListener is satisfied by playerUpdate, which
 * ignores every event.
 */
public final class DataReader extends FullCanvas implements Runnable, PlayerListener {
    /**
     * Script runner given to the constructor. This class loads script files through it, starts and
     * resumes scripts with it, and writes event records into its records table.
     */
    public ScriptRunner runner;
    /**
     * Rows of glyph indices for textRenderer.drawGlyphs, used only by row number. Some rows are
     * paired as the two faces of a toggle: rows 9 and 10 follow musicOn, and rows 29 and 30 follow
     * dialogsOff.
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
    /**
     * Text for the current chapter, read by loadCampaignData as sheets of lines of glyph indices.
     * startSpeech and showMessageLines pick a sheet by index, and loading stage 30 takes sheet
     * activeSheet as the credit lines. releaseResources sets it to null.
     */
    public static int[][][] textSheets;
    /**
     * The game thread runs while this is true. Quitting sets it false, which ends run()
     * and destroys the app.
     */
    public static boolean appRunning = true;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, run() only yields, so no
     * frame is painted and clock stops counting.
     */
    public static boolean canvasHidden = false;
    /**
     * Frame counter, raised once per painted frame by run(). keyPressed stamps each key with it,
     * so keyPressIntervals holds the number of frames between two presses of the same key.
     */
    public static long clock = 0L;
    /**
     * Length in milliseconds of the previous loop pass, measured from one frame start to the next,
     * so it includes the pacing wait. updateTimer adds it to trailTimer.
     */
    private long lastTick;
    /**
     * Milliseconds added up since the last reset to 0. Phases reset it and then wait for a
     * threshold: 100 ms before loading steps and before a message box can close, 600 ms before the
     * cursor moves, 1000 ms for an attack wind-up and for the floating number, and 1500 or 2500 ms
     * between transition stages.
     */
    private static long elapsedMs = 0L;
    /**
     * The Graphics handed to paint, stored so every drawing helper can reach it without a
     * parameter. It is valid only while paint runs, so those helpers must only be called from
     * within paint.
     */
    public static Graphics graphics;
    private FontRenderer textRenderer;
    /**
     * Current screen for paint: 1 music prompt, 2 splash loader (the start value), 3 main menu, 4
     * battle, 5 chapter loading, 6 menu pages (help, rules, settings, retry prompt, ending
     * credits). Change it only through setScreen so screenTicks restarts.
     */
    public static int screenId = 2;
    /**
     * Battle phase: 0 free cursor, 1 choosing a destination, 2 walking, 3 action menu, 4 choosing
     * a target, 5 action animation and result, 6 skill list, 7 item list, 8 defeat blink and
     * level-up, 9 choosing the facing that ends the unit's turn.
     */
    public static int state = 0;
    /**
     * Kind of action being prepared or played. 0 is the plain attack; skills give values from
     * ParserTables.skillTypes and items give values from itemActions. selectRangeTable,
     * setActionEffectAnim and resolveAction each branch on it.
     */
    public static int actionType = 0;
    /**
     * Frames since the last setScreen call. The splash loader uses it as its clock, so each of its
     * loading cases runs on exactly one frame.
     */
    public static int screenTicks;
    /**
     * Player built lazily by startMusic from musicPath. It is null before creation, after a failed
     * creation and after releaseMusic.
     */
    public Player music;
    /**
     * These images come from loadImage entries of 1.dat, most on fixed frames of the splash loader
     * and the chapter images in loading stage 30. A failed load leaves null.
     */
    private static Image moveRangeImage;
    private static Image attackRangeImage;
    private static Image arrowImage;
    private static Image trailImage;
    private static Image bgImage;
    private static Image buttonImage;
    private static Image retryBackground;
    private static Image endingImage;
    private static Image actionIconImage;
    private static Image borderImage;
    private static Image loadingBarCapImage;
    private static Image loadingBarKnobImage;
    private static Image portraitImage;
    private static Image menuBackground;
    private static Image menuSelectionImage;
    private static Image titleCardImage;
    private static Image levelFontImage;
    /**
     * While true, updateGameplay scrolls creditLines instead of drawing the map, and
     * handlePlayerInput accepts only key mask 131072, which skips the scroll. Loading stage 165
     * starts a reveal transition when it is set.
     */
    public static boolean crawlActive;
    /**
     * Glyph rows scrolled by drawCredits. Loading stage 30 points it at textSheets[activeSheet],
     * and updateTransition points it at ParserTables.endingLines before the ending credits open.
     */
    private static int[][] creditLines;
    /**
     * Main menu cursor, 0 to 5, starting on 5. Confirming runs: 0 quit, 1 help, 2 rules, 3
     * settings, 4 a new game from script 0, 5 continue from store "liu" or, with no save there,
     * the same as 4.
     */
    private static int mainMenuCursor = 5;
    /**
     * Small proportional font, set before drawString calls in the pause menu, the hit-chance popup
     * and the floating numbers.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Initial line pitch in pixels; lineHeight copies it once.
     */
    public static int fontSize = 16;
    /**
     * Which panel screen 6 shows. The main menu sets one, and the panel's back key (mask 262144)
     * clears it and leaves screen 6.
     */
    private static boolean settingsOpen = false;
    private static boolean helpOpen = false;
    private static boolean rulesOpen = false;
    /**
     * Vertical offset of the help text: 310 when help opens, lowered by one each frame so the
     * lines scroll up.
     */
    private static int helpTextY = 0;
    /**
     * Row drawn for the dialogs option in settings: texts[29] while dialogsOff is false and
     * texts[30] while it is true. Every change of dialogsOff updates it too.
     */
    private int[] dialogText = texts[29];
    /**
     * Kept in byte 0 of record 1 of store "sc". When true, startSpeech leaves speechPending false
     * unless rewardDialogue is set, so ordinary speech panels are skipped.
     */
    public static boolean dialogsOff = false;
    /**
     * While true, run() calls startMusic every frame, which builds the player if needed and starts
     * it whenever it is only prefetched.
     */
    public static boolean musicOn = false;
    /**
     * Scroll offset of the credit lines, lowered by one per frame from 0. Line i sits at y 320 +
     * creditLinesY + i * lineHeight.
     */
    private static int creditLinesY = 0;
    /**
     * Set when the credit crawl ends or is skipped. updateGameplay then shows only bgImage and the
     * transition, and updateTransition moves on once elapsedMs passes the wait.
     */
    private static boolean crawlDone = false;
    /**
     * True while the chapter title card is on screen. updateTransition sets it after the crawl
     * when hasTitleCard is set and clears it after the next wait.
     */
    private static boolean titleCardShown = false;
    public static boolean hasTitleCard = false;
    /**
     * Takes fontSize's value, 16, when the class is initialised; it is never written again, so
     * later changes to fontSize do not reach it. Rules, credits and speech lines are spaced by it.
     */
    private static int lineHeight = fontSize;
    /**
     * Raised when a speech panel finishes sliding out or a scripted walk arrives; updateGameplay
     * consumes it.
     */
    public static boolean scriptResumePending = false;
    /**
     * Set when the chapter 11 victory message closes. The next exit stage of updateTransition then
     * releases the chapter and opens the ending credits instead of loading another chapter.
     */
    public static boolean endingPending = false;
    /**
     * True while screen 6 shows the ending credits. A confirm, back or direction key closes them
     * to the main menu.
     */
    public static boolean endingCreditsOpen = false;
    /**
     * Six entries that skip row 10 (entry 2 is switched between rows 9 and 10 as music changes).
     * The pause menu's optionIndex counts against this list.
     */
    private int[][] menuTexts = {texts[7], texts[8], texts[9], texts[11],
            texts[12], texts[13]};
    /**
     * Pause menu cursor over menuTexts: 0 hands the turn to the other side, 1 saves, 2 toggles
     * music, 3 opens the rules, 4 leaves to the main menu, 5 quits.
     */
    private static int optionIndex = 0;
    /**
     * Settings cursor: 0 is the music row and 1 the dialogs row. Up and down wrap between the two.
     */
    private static int optionsCursor = 0;
    /**
     * Rules page: 0 draws ParserTables.ruleTables 0 to 12 and 1 draws tables 13 to 20.
     */
    private static int rulesPage = 0;
    private static boolean rulesFromGame = false;
    /**
     * Index of the record with event type 4, set by addRecord. After a won chapter,
     * updateTransition runs that record's script and zeroes its column 0.
     */
    public int victoryRecordIndex;
    /**
     * Counts updateAiTurn calls that found actingUnit no longer ready. Reaching the side's unit
     * count ends the AI side's turn.
     */
    private int doneUnitCount = 0;
    /**
     * AI plan fixed on a unit's first frame: 1 walk only, 2 act in place, 3 walk and then act.
     */
    private int aiPlanStep = 0;
    /**
     * True when the next updateAiTurn call must plan for actingUnit. It is set again after each
     * unit finishes and after a trigger script runs.
     */
    private boolean firstFrame = true;
    /**
     * Destination cell for an AI move or a scripted walk. updateAiTurn, pickBestAttackTile and
     * startScriptedWalk set it; walkUnitTo and moveThenAct read it.
     */
    public static int moveDestColumn = -1;
    public static int moveDestRow = -1;
    /**
     * Cell of the target chosen by selectBestCandidate, around which pickBestAttackTile places
     * candidate tiles.
     */
    public static int aiTargetColumn = -1;
    public static int aiTargetRow = -1;
    /**
     * Side-change counter. Loading stage 30 resets it to 1, a save stores it in one byte, and
     * processEvents compares type-1 records with it.
     */
    private static int turnCounter = 1;
    /**
     * Scratch grid for collectReachableUnits: cleared, then set for every cell the unit could
     * stand on or hit from a cell it can stand on.
     */
    private static boolean[][] visitedCells;
    /**
     * Makes each AI step wait one extra frame. The first frame that qualifies clears it and
     * returns; the next frame sets it again and performs the step.
     */
    private boolean clickArmed = true;
    /**
     * Set once an AI move has built its path in state 1 and cleared when the walk starts, so the
     * path is built only once per move.
     */
    private boolean pendingMove = false;
    /**
     * Slide speed and offset of the speech panel. The values 12 and 64 are restored when the panel
     * finishes closing, and the slide-in sequence depends on starting from them.
     */
    private static int panelSlideSpeed = 12;
    private static int panelSlideOffset = 64;
    /**
     * True while the speech panel slides back down after its last page.
     */
    private static boolean panelClosing = false;
    /**
     * Pixels of speech text revealed so far, compared with panelPage * 2 * lineHeight.
     */
    private static int textRevealHeight = 0;
    /**
     * Size of the visible square of each range marker, grown by 8 per frame up to 24 so the
     * markers open from their centres. States that show markers set it to 0 on entry.
     */
    private static int spriteClip = 0;
    /**
     * Same growth for the action menu icons, 6 per frame up to 18, set back to 0 whenever the menu
     * reopens.
     */
    private static int actionIconClip = 0;
    /**
     * Number shown over the target and then applied as damage, a restore or an evasion change.
     * resolveAction computes it once per action.
     */
    private static int actionAmount = 0;
    /**
     * True from the end of the effect animation until the result is applied, so the amount is
     * computed on one frame and drawn for 1000 ms.
     */
    private static boolean resultShowing = false;
    /**
     * Vertical drift of the floating number, lowered by one per frame while it is drawn and reset
     * to 0 afterwards.
     */
    private static int amountOffsetY = 0;
    /**
     * Carry-over data for the next chapter: a count byte holding playerUnits.size() at loading
     * stage 165, then typeId, growthLevel and experience of player units. A unit is written when
     * it falls on the AI side's turn or, if it survives, when the chapter is won, so each unit is
     * written at most once into the count * 3 + 1 bytes.
     */
    private static byte[] saveBuffer;
    /**
     * saveBuffer as handed over after a win. Loading stage 165 reads it while hasLoadData is set
     * and applies levels and experience by typeId.
     */
    private static byte[] decodeBuffer;
    /**
     * Next write position in saveBuffer.
     */
    private static int saveIndex;
    /**
     * Tells loading stage 165 to apply decodeBuffer once.
     */
    private static boolean hasLoadData = false;
    /**
     * Set when state 8 moves a player unit to the facing phase after an action, which stops the
     * back key in state 9 from reopening the action menu; cleared once a facing is chosen.
     */
    private static boolean actionCommitted = false;
    /**
     * Set when a unit with typeId 1 falls. After the exit wait, updateTransition turns it into the
     * retry prompt.
     */
    private static boolean leaderDefeated = false;
    /**
     * True while screen 6 shows the retry prompt after such a defeat; loading stage 30 clears it.
     */
    private static boolean confirmPending = false;
    /**
     * Blink counter and flag for a falling unit in state 8.
     */
    private static int defeatBlinkCount = 0;
    private static boolean defeatBlinking = false;
    /**
     * True after the unit has walked this turn; arrival in state 2 sets it. In the action menu the
     * back key then undoes the walk instead of leaving, drawMoveRange draws nothing, and the first
     * action icon switches to its second sheet row.
     */
    private boolean cancelArmed = false;
    /**
     * Transition effect drawn by drawTransition: 0 vertical bars, 1 horizontal bands, 2 a grid of
     * cells, 3 one-pixel rows growing from alternate sides, 4 one-pixel columns growing from top
     * and bottom, -1 none. The width and height fields step toward their targets each frame, the
     * pitch fields space the bars and the count fields say how many are drawn.
     */
    private static int transitionType;
    private static int transitionPitchX;
    private static int transitionTargetWidth;
    private static int transitionTargetHeight;
    private static int transitionCellCount;
    private static int transitionWidth;
    private static int transitionPitchY;
    private static int transitionHeight;
    private static int transitionWidthStep;
    private static int transitionHeightStep;
    private static int transitionRowCount;
    private static int transitionColumnCount;
    /**
     * Logical screen size used for clips, fills and scrolling.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Asks updateTransition to run its exit stage after the next wait: release for a retry or the
     * ending, or save and move on after a win.
     */
    private static boolean exitRequested = false;
    /**
     * Set when the opposing list is empty during the player's input; updateDialogPanel and
     * updateTransition then run the exit sequence.
     */
    private static boolean chapterWon = false;
    private static boolean allOwnersIdle = false;
    /**
     * Set while a direction key moves the cursor and cleared by any key release. heldMoveCount
     * counts settled frames while it stays set.
     */
    private static boolean directionKeyHeld;
    /**
     * Current two-line page of the speech panel.
     */
    private static int panelPage = 0;
    /**
     * Only hudUnit and infoUnit are set to null explicitly. actingUnit and actionTarget get
     * null anyway as unset static reference fields.
     */
    private static UnitStats actingUnit;
    /**
     * Unit shown in the small HUD panel.
     */
    private static UnitStats hudUnit = null;
    /**
     * Unit shown in the full info panel opened with key mask 1.
     */
    private static UnitStats infoUnit = null;
    /**
     * Number of jumps the next-unit key has made since cycling last restarted.
     */
    private static int cycleIndex = 0;
    /**
     * handlePlayerInput ignores the player while this is false. updateDialogPanel sets it true
     * whenever a message box is drawn.
     */
    public static boolean inputEnabled = true;
    /**
     * While true, drawInfoPanel draws the unit details over the map, drawMapOverlays draws nothing
     * and handlePlayerInput skips its state handling.
     */
    public static boolean infoPanelOpen = false;
    /**
     * While true, drawOptionsMenu shows the pause menu and handlePlayerInput skips its state
     * handling.
     */
    public static boolean pauseMenuOpen = false;
    /**
     * Whether actingUnit has at least one unlocked skill. It gates the skill list and picks the
     * skill icon's sheet row.
     */
    private static boolean hasUnlockedSkill = false;
    /**
     * Result of rollHit for the current plain attack; it starts true.
     */
    private static boolean attackMissed = true;
    /**
     * Set by computeHitChance when the attack comes from behind the target. A critical hit skips
     * the target's evasion gain in resolveAction.
     */
    private static boolean critical = false;
    /**
     * Percent chance for the current attack: 10 to 100 after computeHitChance, or exactly 100 for
     * actionType 2.
     */
    private static int hitChance;
    /**
     * Item list cursor, held within 0 and itemNames.length - 1 without wrapping.
     */
    private static int menuCursor = 0;
    /**
     * Skill list cursor, counted over unlocked skills only.
     */
    private static int skillCursor = 0;
    /**
     * Names of the two items, drawn as glyph rows in state 7.
     */
    private static int[][] itemNames = new int[][]{
            {54, 21, 33, 0, 19},
            {61, 32, 24, 0, 43, 29, 34, 25, 0, 0, 49}
    };
    /**
     * Two entries each, the same count as itemNames and itemDescriptions have rows.
     */
    private static int[] itemCounts = new int[]{3, 3};
    /**
     * Descriptions shown under the item list, one per item, chosen by menuCursor.
     */
    private static int[][] itemDescriptions = new int[][]{
            {64, 25, 23, 35, 42, 25, 38, 0, 54, 62, 0, 0, 62},
            {64, 25, 23, 35, 42, 25, 38, 45, 0, 39, 31, 29, 32, 32, 0, 0, 72}
    };
    /**
     * actionType used by each item. In resolveAction, 4 restores health equal to a third of the
     * user's calcMaxHealth and spends itemCounts[0], and 3 restores the user's calcMaxMana and
     * spends itemCounts[1].
     */
    private static int[] itemActions = new int[]{4, 3};
    /**
     * Offsets of the current range pattern as (column, row) pairs, taken from a ParserTables range
     * table by selectRangeTable.
     */
    private static int[] rangeOffsets;
    /**
     * Units the current action can reach, filled by buildReachable or collectReachableUnits and
     * recreated in loading stage 30.
     */
    private static Vector unitsInRange;
    /**
     * Unit the current action is aimed at.
     */
    private static UnitStats actionTarget;
    /**
     * Position of actionTarget in unitsInRange while the player cycles targets.
     */
    private int targetCycleIndex = 0;
    /**
     * Working value of expandPath: the reachMap value a neighbour must beat to become the next
     * step.
     */
    public int pathStepValue = 0;
    /**
     * expandPath's flag that some neighbour beat pathStepValue.
     */
    public boolean pathStepFound = false;
    /**
     * Path as byte[2] cells {row, column}. Element 0 is the cursor cell and the last element is
     * where the climb toward the unit stopped. The walk in state 2 consumes it from the end, so
     * the unit moves toward element 0.
     */
    public Vector pathSteps = new Vector();
    /**
     * Movement left at each cell after floodFill, indexed [row][column]; -1 means the cell cannot
     * be reached.
     */
    public static byte[][] reachMap;
    /**
     * Tile id of each cell's base layer (baseTiles) and overlay layer (overlayTiles), filled in
     * loading stage 70.
     */
    public static int[][] baseTiles;
    public static int[][] overlayTiles;
    /**
     * Base tile cost table of the current map, chosen by loadLevel.
     */
    public static byte[] baseTileCosts;
    /**
     * Movement cost per base tile id for the map that uses /map11.png. With moveRange 4 the fill
     * starts at 3, so a tile of cost 8 can never be entered, while a scripted walk starting at 19
     * can pass such tiles.
     */
    public static final byte[] map11BaseCosts = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8, 8,
            8, 8, 8, 2, 2, 2, 2, 2, 2, 1};
    /**
     * Cost per overlay tile id. Id 63, which an empty overlay byte decodes to, is never read here,
     * because tileMoveCost takes the base cost for it.
     */
    public static final byte[] overlayTileCosts = new byte[]{8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 1,
            8, 8, 8, 1, 1, 1, 1, 1, 8, 8, 8, 8, 8, 1, 1, 1,
            1, 8, 8, 8, 8, 1, 2, 1, 1, 1, 1, 8, 8, 8, 1, 1, 1, 1, 1, 1, 8, 8, 8, 8, 1, 1, 1, 8, 8, 8, 8, 1};
    /**
     * Base tile costs for every other map.
     */
    public static final byte[] defaultBaseCosts = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1};
    /**
     * Set by scrollCamera when the cursor and the window have both stopped. handlePlayerInput runs
     * its per-move handling only on such a frame and then clears it.
     */
    public static boolean cameraSettled = false;
    /**
     * Pixels per frame for the cursor pan and for the window scroll, chosen in scrollCamera from
     * state.
     */
    public static int cursorPanStep = 1;
    public static int viewScrollStep = 1;
    /**
     * Cursor cell. scrollCamera clamps it to the map every frame.
     */
    public static int cursorColumn;
    public static int curRow;
    /**
     * Cell where the current selection started. Back keys return the cursor here, and buildPath
     * treats it specially.
     */
    public static int anchorColumn;
    public static int anchorRow;
    /**
     * Cursor offset inside the 7-tile window, in tiles (panXTiles) and in pixels as it animates
     * (panXPixels); the Y fields work the same way.
     */
    public static int panXTiles;
    public static int panXPixels;
    public static int panYTiles;
    public static int panYPixels;
    /**
     * Extra pixel offset added to the scroll position and to path and trail drawing.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    /**
     * Cell the unit stood on before its walk, used by the back key in the action menu to undo it.
     */
    public static int undoColumn;
    public static int undoRow;
    /**
     * Top-left pixel of the walking unit, moved 4 pixels per frame toward the next path cell.
     */
    public static int walkPixelX;
    public static int walkPixelY;
    /**
     * Window top-left in tiles (animTiles) and its animated pixel position (animPixel).
     */
    public static int animTilesX;
    public static int animTilesY;
    public static int animPixelX;
    public static int animPixelY;
    /**
     * Number of settled frames a direction key has been held. Above 2 the cursor pans faster in
     * state 0.
     */
    private static byte heldMoveCount;
    /**
     * Settled frames since the cursor last moved; the hover lookup waits for it to pass 1.
     */
    private static byte settledFrameCount = 0;
    /**
     * Whether the small unit panel is drawn.
     */
    private static boolean unitPanelShown = false;
    /**
     * Per-key frame stamps and gaps, indexed by highestBit of the key's mask. The largest mask,
     * 262144, is bit 18, so 19 slots cover every key.
     */
    private static long[] keyPressTimes = new long[19];
    private static long[] keyPressIntervals = new long[19];
    /**
     * Bitmask of keys now down, updated by keyPressed and keyReleased.
     */
    private static int keysDown = 0;
    /**
     * keysDown as it was at the previous updateKeyEdges call.
     */
    private static int keysDownLastFrame = 0;
    /**
     * Keys that went down since the previous frame; wasKeyPressed reads it.
     */
    private static int newKeyPresses = 0;
    /**
     * Raw map cells, two bytes each in row-major order: base layer, then overlay. 255 in either
     * byte means no tile on that layer.
     */
    private static byte[] mapCells;
    /**
     * Map size in cells, read from the level header.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Tile size in pixels from the level header, used as the drawing step. Source tiles are always
     * cut at 24-pixel spacing.
     */
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Tile sheets for the two layers and how many 24-pixel tiles fit across each.
     */
    private static Image baseTileImage;
    private static int baseTilesPerRow;
    private static Image overlayImage;
    private static int overlayTilesPerRow;
    /**
     * Back buffer of 288 by 360 pixels used as a wrapping ring: map tile (column, row) is drawn at
     * (column * 24 mod 288, row * 24 mod 360).
     */
    private static Image screenImage;
    private static Graphics screenGraphics;
    private static int backBufferWidth;
    private static int backBufferHeight;
    /**
     * Forces drawViewport to redraw every visible tile on the next frame instead of only the newly
     * exposed edges.
     */
    public static boolean repaintRequested;
    /**
     * Map pixel at the screen's top-left, set by scrollCamera and clamped by clampScroll.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Tile range currently drawn into the back buffer.
     */
    private static int drawnTileLeft;
    private static int drawnTileTop;
    private static int drawnTileRight;
    private static int drawnTileBottom;
    /**
     * Allowed range of scrollX and scrollY.
     */
    private static int scrollMinX;
    private static int scrollMaxX;
    private static int scrollMinY;
    private static int scrollMaxY;
    /**
     * Shared generator for randomRange.
     */
    private static Random random = new Random();
    /**
     * Bytes of a save in the layout of buildSaveData, restored in loading stage 165 while
     * recordLoaded is set.
     */
    private static byte[] recordBytes;
    /**
     * Tells loading stages 30 and 165 that recordBytes must be restored over the freshly loaded
     * chapter.
     */
    private static boolean recordLoaded = false;
    /**
     * Glyph rows shared by the info panel, the skill description and the speech panel. Each user
     * sets it before drawing.
     */
    private static int[][] textLines;
    /**
     * Single-row message for the centre box, set by showMessage.
     */
    private static int[] messageBoxLine;
    /**
     * Multi-line message sheet for the centre box, set by showMessageLines.
     */
    private static int[][] messageBoxLines;
    /**
     * Speech pages still to show after the current one.
     */
    private static int pagesLeft;
    /**
     * True from startSpeech until the speech panel has slid away. The AI and action resolution
     * both pause while it is set.
     */
    private static boolean speechPending = false;
    /**
     * True while the centre message box is shown; processEvents fires no records meanwhile.
     */
    private static boolean messageBoxOpen = false;
    /**
     * Chooses what the centre box draws: messageBoxLine when true, messageBoxLines when false. It
     * becomes true once the first box of a chapter closes, and a chapter restored from a save
     * starts with it true.
     */
    private static boolean firstBoxClosed = false;
    /**
     * True while a script drives a unit's walk. floodFill then uses a limit of 20, and the walk
     * ends by raising scriptResumePending.
     */
    private static boolean scriptedMoveActive = false;
    /**
     * Makes the next speech use actingUnit's id and portrait, add a final reward row, add random
     * item counts and show even with dialogs off.
     */
    public static boolean rewardDialogue = false;
    /**
     * Height of the centre box clip: 0, 2, 4, 6, 8, 10, then 30, where it stays.
     */
    private static int dialogHeight = 0;
    /**
     * Asks updateDialogPanel to snapshot the game into retrySave when the next message box is
     * drawn.
     */
    private static boolean retrySavePending = true;
    /**
     * Last snapshot from buildSaveData or from the save file; beginStage reloads from it after a
     * defeat.
     */
    private static byte[] retrySave;
    /**
     * Fixed player and enemy lists. activeUnits and opposingUnits alias them, and swapUnitLists
     * exchanges the aliases.
     */
    public static MarkedCellList playerUnits;
    public static MarkedCellList enemyUnits;
    public static MarkedCellList activeUnits;
    public static MarkedCellList opposingUnits;
    /**
     * Sheet index used as the chapter's credit lines in loading stage 30.
     */
    public int activeSheet;
    /**
     * While true, drawChapterLoading runs runLoadingStep each frame; stage 165 clears it.
     */
    public static boolean chapterLoading = false;
    /**
     * Chapter being played, 0 to 11. It picks images, music, map, text and units.
     */
    public static int chapterNumber;
    /**
     * Current loading step, which is also the progress bar's width in pixels.
     */
    private static int loadingStage = 30;
    /**
     * Object indices of removed units in removal order, so a save can remove them again on load.
     * Stage 120 sizes it to the unit count.
     */
    private static int[] removedObjectIds;
    private static int removedCount = 0;
    /**
     * Music file for the next player built by startMusic; stage 30 sets it per chapter.
     */
    private String musicPath = "/title.mid";
    /**
     * True once the camera has settled while speech is pending; drawSlidePanel draws only while it
     * is set.
     */
    private static boolean speechPanelVisible = false;
    /**
     * Milliseconds since the last trail tick.
     */
    public long trailTimer = 0L;
    /**
     * Trail ticks since the last ageing step, 0 or 1.
     */
    public int trailTickCount = 0;
    /**
     * Live trail marks as int[3] {x, y, age}. New marks start at age -2, age rises on every second
     * tick, and a mark is removed when it reaches 4.
     */
    private static Vector trailEffects;

    /**
     * Loading runs in a fixed order. Level objects come first, then sprites, which are sized by
     * GameObject.spriteMask as it stands after that first call. Linking runs last, after both loads.
     */
    public DataReader(ScriptRunner scriptRunner) {
        runner = scriptRunner;
        // The script runner and this canvas point at each other. The back-link is set before any loader
        // runs.
        runner.canvas = this;
        GameObject.loadSingleObject(0, 4);
        Sprite.loadSprites(GameObject.spriteMask);
        GameObject.linkSprites();
    }

    public final void run() {
        // Start time of the current frame; each pass moves it forward by the measured frame
        // length.
        long now = System.currentTimeMillis();
        // The loop keeps going while appRunning is true. Setting it to false, from main menu item
        // 0 or in-game option 5, ends the loop and destroys the app.
        while (appRunning) {
            // While hidden the loop only yields and now is not advanced, so the first frame after
            // showing adds the whole hidden time to lastTick and elapsedMs.
            if (canvasHidden) {
                Thread.yield();
            } else {
                if (musicOn) {
                    startMusic();
                }
                // Time since the previous frame began, added to now and to elapsedMs.
                lastTick = System.currentTimeMillis() - now;
                now += lastTick;
                elapsedMs += lastTick;
                // each frame lasts at least 50 ms
                long next = now + 50L;
                // serviceRepaints blocks until paint has run, so the frame's logic and drawing
                // finish before the pacing wait begins.
                repaint();
                serviceRepaints();
                while (System.currentTimeMillis() < next) {
                    Thread.yield();
                }
                clock++;
            }
        }
        // Once the loop ends, the application object is destroyed and its static reference
        // cleared.
        Liu.instance.destroyApp(true);
        Liu.instance = null;
    }

    private void startMusic() {
        // The player is built once per musicPath; releaseMusic clears it so the next call builds
        // one for the new path.
        if (music == null) {
            try {
                InputStream in = getClass().getResourceAsStream(musicPath);
                music = Manager.createPlayer(in, "audio/midi");
                music.addPlayerListener(this);
                music.realize();
                music.prefetch();
                // A loop count of -1 repeats the music indefinitely.
                music.setLoopCount(-1);
                // The stream is closed once prefetch has read it.
                in.close();
            } catch (Exception e) {
                System.out.println("loadMusic error");
            }
        }
        try {
            // Once started, the player is no longer PREFETCHED, so calling this every frame does
            // not restart it. If creation failed, music is still null; getState then throws, and
            // the catch returns quietly.
            if (music.getState() != Player.PREFETCHED) {
                return;
            }
            music.start();
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Stops the player and drops its listener but keeps the object. A stopped player returns to
     * PREFETCHED, so startMusic starts it again once musicOn is set.
     */
    private void stopMusic() {
        if (music != null) {
            try {
                music.stop();
                music.removePlayerListener(this);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Closes and forgets the player so the next startMusic reads musicPath anew; loading stage 30
     * does this while music is on.
     */
    private void releaseMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /**
     * Every screen change goes through here so screenTicks counts from the change.
     */
    private static void setScreen(int screen) {
        screenId = screen;
        screenTicks = 0;
    }

    private static void setStage(int stage) {
        state = stage;
    }

    public final void paint(Graphics g) {
        graphics = g;
        // Key edges are computed once per painted frame, so a press is reported by wasKeyPressed
        // on exactly one frame.
        updateKeyEdges();
        switch (screenId) {
            case 1:
                // Screen 1 asks whether to play music; the splash loader moves here at tick 110.
                graphics.setClip(0, 0, 240, 324);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 324);
                graphics.setColor(16773029);
                textRenderer.drawGlyphs(graphics, texts[14], 120, 160, 33);
                textRenderer.drawGlyphs(graphics, texts[15], 15, 305, 33);
                textRenderer.drawGlyphs(graphics, texts[16], 230, 305, 33);
                // Key 131072 turns musicOn on, and 262144 turns it off. Either key then moves to
                // the main menu.
                if (wasKeyPressed(131072)) {
                    musicOn = true;
                    // Only the "on" branch switches the pause menu's music row; the "off" branch
                    // keeps the initial row 9.
                    menuTexts[2] = texts[10];
                    setScreen(3);
                }
                if (wasKeyPressed(262144)) {
                    musicOn = false;
                    setScreen(3);
                }
                break;
            case 2: {
                // loading screen: resources are loaded on fixed frames
                graphics.setClip(0, 0, 240, 324);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 324);
                GameObject.objects[0].advanceFrame();
                // frame counts 11-tick blocks. Draw mode -1 is used in blocks 1, 5 and 8 (ticks 11
                // to 21, 55 to 65 and 88 to 98) and mode 0 otherwise.
                int frame = screenTicks / 11;
                int mode = (frame != 5 && frame != 1 && frame != 8) ? 0 : -1;
                GameObject.objects[0].draw(graphics, 120, 180, mode);
                graphics.setClip(0, 0, 240, 324);
                // The bar colour drifts with the tick: at tick 44 it is (94, 86, 0), and at tick
                // 110 it is (160, 20, 0).
                graphics.setColor(screenTicks + 50, 130 - screenTicks, 0);
                // The bar grows one pixel per frame up to 96 pixels.
                graphics.fillRect(72, 290, Math.min(screenTicks, 96), 4);
                switch (screenTicks) {
                    case 44:
                        // Each case below runs on one frame only, because screenTicks rises by one
                        // per paint: range and menu images at 44, the other interface images at
                        // 55, saved settings at 66, the level font at 77, the bar images and
                        // textRenderer at 88, and the script at 99.
                        moveRangeImage = loadImage("1.dat", 0);
                        attackRangeImage = loadImage("1.dat", 1);
                        menuBackground = loadImage("1.dat", 2);
                        menuSelectionImage = loadImage("1.dat", 3);
                        break;
                    case 55:
                        arrowImage = loadImage("1.dat", 8);
                        buttonImage = loadImage("1.dat", 9);
                        retryBackground = loadImage("1.dat", 27);
                        portraitImage = loadImage("1.dat", 4);
                        borderImage = loadImage("1.dat", 5);
                        actionIconImage = loadImage("1.dat", 6);
                        trailImage = loadImage("1.dat", 7);
                        break;
                    case 66:
                        try {
                            // Opens store "sc", creating it if absent. A new store has no records,
                            // so nothing is read from it.
                            RecordStore recordStore = RecordStore.openRecordStore("sc", true);
                            if (recordStore.getNumRecords() != 0) {
                                byte[] data = recordStore.getRecord(1);
                                // Only byte 0 of record 1 is read. If the store cannot be opened
                                // or read, dialogsOff keeps its current value.
                                dialogsOff = data[0] == 1;
                                dialogText = dialogsOff ? texts[30] : texts[29];
                            }
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException ex) {
                        }
                        break;
                    case 77:
                        levelFontImage = loadImage("1.dat", 11);
                        break;
                    case 88:
                        loadingBarCapImage = loadImage("1.dat", 12);
                        loadingBarKnobImage = loadImage("1.dat", 13);
                        // textRenderer exists only from tick 88, which is why every screen that
                        // draws glyph rows comes after the splash.
                        textRenderer = new FontRenderer();
                        break;
                    case 99:
                        // The script file is loaded once here and again before each new game,
                        // continue or retry.
                        runner.load("/5.hy");
                        break;
                    case 110:
                        // Tick 110 moves to the music prompt and frees the objects and sprites the
                        // constructor loaded for the splash.
                        setScreen(1);
                        for (int i = 0; i < GameObject.count; i++) {
                            GameObject.objects[i] = null;
                            GameObject.visible[i] = null;
                        }
                        for (int spriteIndex = 0; spriteIndex < Sprite.spriteCount; spriteIndex++) {
                            if (Sprite.sprites[spriteIndex] != null) {
                                Sprite.sprites[spriteIndex].release();
                                Sprite.sprites[spriteIndex] = null;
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
                drawChapterLoading();
                break;
            case 6:
                drawMenuPages();
                break;
            default:
                break;
        }
        // Because setScreen resets screenTicks to 0 and this increment runs afterwards, a newly
        // entered screen sees 1 on its first frame. The loading steps below rely on this value
        // counting frames.
        screenTicks++;
    }

    /**
     * Waits until 100 ms have passed since elapsedMs was last reset, then clears the screen and
     * runs one loading step per frame while chapterLoading is set.
     */
    private void drawChapterLoading() {
        if (elapsedMs > 100) {
            graphics.setClip(0, 0, 240, 324);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 324);
            if (chapterLoading) {
                runLoadingStep();
            }
        }
    }

    // bitmap font: 12 glyphs of 8x9 pixels per row, 10 characters per line
    private static void drawText(Graphics g, int px, int py, String s, Image img) {
        if (g == null) {
            return;
        }
        // Counts characters on the current line; 10 fit on a line before wrapping.
        int column = 0;
        int len = s.length();
        int startX = px;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Letters map to 0 to 25 in either case and digits to 26 to 35; any other character
            // falls back to glyph 0, but spaces are skipped when drawing.
            int glyphIndex = 0;
            if (c >= 'a' && c <= 'z') {
                glyphIndex = c - 'a';
            }
            if (c >= 'A' && c <= 'Z') {
                glyphIndex = c - 'A';
            }
            if (c >= '0' && c <= '9') {
                glyphIndex = (c - '0') + 26;
            }
            // Example: '7' is glyph 33, cut from sheet x (33 % 12) * 8 = 72 and y (33 / 12) * 9 =
            // 18.
            int sheetX = (glyphIndex % 12) << 3;
            int sheetY = (glyphIndex / 12) * 9;
            // Lines outside y -9 to 320 are not drawn but still advance the position.
            if (c != ' ' && py >= -9 && py <= 320) {
                g.setClip(px, py, 8, 9);
                // Drawing the whole sheet shifted by the glyph's position, inside an 8 by 9 clip,
                // shows just that glyph.
                g.drawImage(img, px - sheetX, py - sheetY, 0);
            }
            // Characters advance 6 pixels, narrower than the 8-pixel cell.
            px += 6;
            column++;
            if (column == 10) {
                px = startX;
                py += 9;
                column = 0;
            }
        }
    }

    /**
     * Draws the framed background of screen 6, then each panel whose flag is set, then any running
     * transition on top.
     */
    private void drawMenuPages() {
        graphics.setColor(5141617);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Top and bottom edges use the tile at (16, 0) of borderImage; the left and right edges
        // below use the tile at (0, 16).
        for (int borderColumn = 1; borderColumn < 14; borderColumn++) {
            Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, borderColumn * 16, 0);
            Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, borderColumn * 16, 317);
        }
        for (int borderRow = 1; borderRow < 19; borderRow++) {
            Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 0, borderRow * 16);
            Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 237, borderRow * 16);
        }
        // One corner tile is drawn four times with a different transform argument each time, so a
        // single image serves all four corners.
        Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 0, 0);
        Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 224, 0);
        Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 0, 304);
        Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 224, 304);
        Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 222, 304);

        // These held-key adjustments run on every frame of screen 6, whichever panel is open. In
        // help, holding 16388 cancels the per-frame decrement and so freezes the scroll, while
        // holding 33024 makes it scroll twice as fast. That is also why the options and rules
        // panels reset helpTextY to 0 when they close.
        if (isKeyHeld(16388)) {
            helpTextY++;
        }
        if (isKeyHeld(33024)) {
            helpTextY--;
        }

        if (confirmPending) {
            // The retry prompt paints over the whole frame.
            graphics.setColor(0);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            graphics.drawImage(retryBackground, 32, 0, 0);

            graphics.setColor(16773029);

            textRenderer.drawGlyphs(graphics, texts[17], 120, 145, 33);

            textRenderer.drawGlyphs(graphics, texts[15], 15, 305, 33);
            textRenderer.drawGlyphs(graphics, texts[16], 230, 305, 33);

            // Confirm reloads the script and restarts from retrySave; confirmPending itself is
            // cleared later by loading stage 30.
            if (wasKeyPressed(131072)) {
                runner.load("/5.hy");
                beginStage();
            }
            // Back abandons the retry and returns to the main menu.
            if (wasKeyPressed(262144)) {
                confirmPending = false;
                setScreen(3);
            }
        }
        if (endingCreditsOpen) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            drawCredits();
            creditLinesY--;
            // The ending image is clipped to the top-left 176 by 208 area, over the credits.
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(endingImage, 0, 0, 0);
            if (wasKeyPressed(65568) || wasKeyPressed(262144) || isKeyHeld(16388) || isKeyHeld(33024) || isKeyHeld(4112) || isKeyHeld(8256)) {
                endingCreditsOpen = false;
                setScreen(3);
            }
        }
        if (helpOpen) {
            // The help text starts at offset 310 and scrolls up one pixel per frame. Once the last
            // line, at 272 + helpTextY, has passed y -8, the scroll restarts from the bottom.
            if (helpTextY <= -280) {
                helpTextY = 310;
            }
            helpTextY--;
            if (wasKeyPressed(262144)) {
                helpOpen = false;
                setScreen(3);
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // Help lines sit at fixed offsets from helpTextY, 16 or 24 pixels apart, so they
            // scroll as one block.
            textRenderer.drawGlyphs(graphics, texts[18], 120, 18 + helpTextY, 17);
            textRenderer.drawGlyphs(graphics, texts[19], 120, 42 + helpTextY, 17);
            textRenderer.drawGlyphs(graphics, texts[36], 120, 58 + helpTextY, 17);

            textRenderer.drawGlyphs(graphics, texts[20], 120, 82 + helpTextY, 17);
            textRenderer.drawGlyphs(graphics, texts[21], 120, 98 + helpTextY, 17);

            textRenderer.drawGlyphs(graphics, texts[22], 120, 122 + helpTextY, 17);
            textRenderer.drawGlyphs(graphics, texts[37], 120, 138 + helpTextY, 17);

            textRenderer.drawGlyphs(graphics, texts[23], 120, 162 + helpTextY, 17);
            textRenderer.drawGlyphs(graphics, texts[24], 120, 178 + helpTextY, 17);

            textRenderer.drawGlyphs(graphics, texts[25], 120, 202 + helpTextY, 17);
            textRenderer.drawGlyphs(graphics, texts[38], 120, 218 + helpTextY, 17);


            textRenderer.drawGlyphs(graphics, texts[26], 120, 256 + helpTextY, 17);
            textRenderer.drawGlyphs(graphics, texts[27], 120, 272 + helpTextY, 17);
            Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 222, 304);

        }
        if (settingsOpen) {
            if (wasKeyPressed(262144)) {
                helpTextY = 0;
                settingsOpen = false;
                setScreen(3);
            }
            // Up and down wrap the two-row cursor.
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
                // Turning musicOn on starts no music here; run() starts it on the next frame.
                // Turning it off stops the music right away. menuTexts[2] must switch between
                // texts rows 9 and 10 wherever musicOn changes.
                if (musicOn) {
                    musicOn = false;
                    stopMusic();
                    menuTexts[2] = texts[9];
                } else {
                    musicOn = true;
                    menuTexts[2] = texts[10];
                }
            }
            if (optionsCursor == 1 && wasKeyPressed(65568)) {
                if (dialogsOff) {
                    dialogsOff = false;
                    dialogText = texts[29];
                } else {
                    dialogsOff = true;
                    dialogText = texts[30];
                }
                // The dialogs option is written to store "sc" at once; the music option is not
                // saved.
                saveSettings();
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(17465);
            // Highlight y is 159 + (optionsCursor - 1) * 12: row 0 at 147 and row 1 at 159.
            graphics.fillRoundRect(88, 159 + (optionsCursor - 1) * 12, 56, 12, 7, 7);
            graphics.setColor(16777215);

            textRenderer.drawGlyphs(graphics, texts[28], 7, 5, 20);
            textRenderer.drawGlyphs(graphics, menuTexts[2], 120, 159, 33);
            textRenderer.drawGlyphs(graphics, dialogText, 120, 161, 17);
        }
        if (rulesOpen) {
            if (wasKeyPressed(33024) || wasKeyPressed(16388) || wasKeyPressed(4112) || wasKeyPressed(8256)) {
                // Any direction key flips between the two pages.
                rulesPage++;
                if (rulesPage > 1) {
                    rulesPage = 0;
                }
            }
            if (wasKeyPressed(262144)) {
                helpTextY = 0;
                rulesPage = 0;
                rulesOpen = false;
                // rulesFromGame marks that the rules were opened from the in-game menu, so closing
                // them returns to gameplay instead of the main menu.
                setScreen(rulesFromGame ? 4 : 3);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);

            graphics.setClip(0, 5, 240, 285);
            // Page 0 has 13 lines and page 1 has 8, read from ruleTables at rulesPage * 13 + line.
            int count = rulesPage == 1 ? 8 : 13;

            for (int ruleLine = 0; ruleLine < count; ruleLine++) {
                textRenderer.drawGlyphs(graphics, ParserTables.ruleTables[(rulesPage * 13) + ruleLine], 10, 10 + (ruleLine * lineHeight), 20);
            }
        }
        drawTransition(graphics);
    }

    private static void beginStage() {
        // This shares the retrySave array rather than copying it, so any write through
        // recordBytes also changes retrySave.
        recordBytes = retrySave;
        // Loading stage 30 sees recordLoaded and restores units from the snapshot, so retrySave
        // must already hold one when a retry starts.
        setScreen(5);
        chapterLoading = true;
        // The first byte of a snapshot is the chapter number.
        chapterNumber = recordBytes[0];
        loadingStage = 30;
        elapsedMs = 0;
        recordLoaded = true;
    }

    private void updateMenu() {
        // mainMenuCursor is the main menu cursor, and it wraps around within 0–5.
        if (wasKeyPressed(8256)) {
            mainMenuCursor--;
            if (mainMenuCursor < 0) {
                mainMenuCursor = 5;
            }
        }
        if (wasKeyPressed(4112)) {
            mainMenuCursor++;
            if (mainMenuCursor > 5) {
                mainMenuCursor = 0;
            }
        }
        if (wasKeyPressed(65568)) {
            // Item 4 runs script 0 in the runner and moves to screen 5, where loading steps run
            // once chapterLoading is set.
            if (mainMenuCursor == 4) {
                setScreen(5);
                retrySavePending = true;
                runner.load("/5.hy");
                ScriptRunner.startScript(0);
                runner.run();
                loadingStage = 30;
                elapsedMs = 0;
            }
            if (mainMenuCursor == 5) {
                // Continue reads the save when store "liu" exists; otherwise it behaves like item
                // 4.
                if (recordStoreExists("liu")) {
                    runner.load("/5.hy");
                    loadGame();
                } else {
                    setScreen(5);
                    retrySavePending = true;
                    runner.load("/5.hy");
                    ScriptRunner.startScript(0);
                    runner.run();
                    loadingStage = 30;
                    elapsedMs = 0;
                }
            }
            if (mainMenuCursor == 2) {
                rulesOpen = true;
                setScreen(6);
            }
            if (mainMenuCursor == 1) {
                helpOpen = true;
                helpTextY = 310;
                setScreen(6);
            }
            if (mainMenuCursor == 3) {
                settingsOpen = true;
                setScreen(6);
            }
            if (mainMenuCursor == 0) {
                // Quit: the run loop ends at its next check.
                appRunning = false;
            }
        }
        graphics.setClip(0, 0, 240, 324);
        // The background is drawn after the input handling, so a selection shows in the same
        // frame.
        graphics.drawImage(menuBackground, 0, 0, 0);

        graphics.setClip(39, 223, 161, 21);
        // The clip window stays fixed at y 223, and the image shifts 21 px per cursor step, so the
        // image acts as a column of six 21 px frames. For example, mainMenuCursor 5 places the image
        // top at 223 and shows rows 0–20, while mainMenuCursor 0 shows rows 105–125.
        graphics.drawImage(menuSelectionImage, 39, 118 + (mainMenuCursor * 21), 0);
        graphics.setColor(0);

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Keeps the dialogs option in record 1 of "sc", where the loading screen reads it. */
    private static void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("sc", true);
            byte[] data = {(byte) (dialogsOff ? 1 : 0)};
            // A new store gets its first record, which record stores number 1; later saves
            // overwrite record 1. Errors are ignored, and the setting then lives only in memory.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, 1);
            } else {
                recordStore.setRecord(1, data, 0, 1);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    private void drawCredits() {

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Line i is drawn at 320 + creditLinesY + i * lineHeight, so the first line starts just
        // below the screen.
        for (int i = 0; i < creditLines.length; i++) {
            textRenderer.drawGlyphs(graphics, creditLines[i], 57, 320 + creditLinesY + (i * lineHeight), 20);
        }
    }

    private void updateGameplay() {
        // Input comes first, then the AI and script events, then the camera, so the drawing below
        // uses this frame's final positions.
        handlePlayerInput();
        updateAiTurn();
        processEvents();
        scrollCamera();
        updateTimer();
        graphics.setColor(0);

        // Clears 340 rows; the final fill of this method blacks out the strip below row 320 again
        // after everything else is drawn.
        graphics.fillRect(0, 0, 240, 340);
        if (crawlActive) {
            drawCredits();
            creditLinesY--;
            // Credits stop when the last line reaches y 230, since the lines are drawn at 320 +
            // creditLinesY and 320 - 185 + 95 = 230. The test is an equality, so it relies on creditLinesY
            // dropping by exactly 1 per frame; a larger step could skip past 95 and the credits
            // would never end.
            if ((185 + creditLinesY) + ((creditLines.length - 1) * lineHeight) == 95) {
                crawlActive = false;
                crawlDone = true;
                startTransition(false, -2);
                elapsedMs = 0;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // bgImage is drawn after the credits at x 32.
            graphics.drawImage(bgImage, 32, 0, 0);
            drawTransition(graphics);
            graphics.setClip(2, 310, 14, 12);
            graphics.drawImage(buttonImage, -28, 310, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        // After the crawl only the background and the transition are drawn until updateTransition
        // moves on.
        if (crawlDone) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (transitionType != -1) {
                graphics.drawImage(bgImage, 32, 0, 0);
            }
            drawTransition(graphics);
            return;
        }
        if (titleCardShown) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(titleCardImage, 87, 76, 0);
            drawTransition(graphics);
            return;
        }
        // The script resumes only once for each time scriptResumePending is set.
        if (scriptResumePending) {
            scriptResumePending = false;
            ScriptRunner.resume();
            runner.run();
        }
        // The scroll is clamped before the view is drawn, so the back buffer is never filled from
        // cells outside the map.
        clampScroll();
        drawViewport(scrollX, scrollY);
        Sprite.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        // Every object advances one animation frame before anything is drawn.
        for (int objectIndex = 0; objectIndex < GameObject.count; objectIndex++) {
            GameObject.objects[objectIndex].advanceFrame();
        }

        // Drawing order, back to front: range and path overlays, objects, HUD, speech panel,
        // message box, action result, transition, info panel, pause menu.
        drawMapOverlays();
        GameObject.drawAll(graphics, scrollX, scrollY);
        drawBattleHud();
        drawSlidePanel();
        updateDialogPanel();
        resolveAction();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawTransition(graphics);
        drawInfoPanel();
        drawOptionsMenu();
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 340);
        graphics.fillRect(0, 320, 240, 340);
    }

    private void drawOptionsMenu() {
        if (pauseMenuOpen) {
            // Back closes the menu and restarts elapsedMs, so the cursor waits 600 ms before it
            // can move.
            if (wasKeyPressed(262144)) {
                pauseMenuOpen = false;
                elapsedMs = 0;
            }
            // Options 2 and 3 leave pauseMenuOpen set, so the menu is still open when control
            // returns to it.
            if (wasKeyPressed(65568) || wasKeyPressed(131072)) {
                // Option 0 hands the turn to the other side at once.
                if (optionIndex == 0) {
                    pauseMenuOpen = false;
                    elapsedMs = 0;
                    swapUnitLists();
                }
                if (optionIndex == 1) {
                    pauseMenuOpen = false;
                    // saveGame shows its own message on success.
                    saveGame();
                }
                if (optionIndex == 2) {
                    if (musicOn) {
                        musicOn = false;
                        stopMusic();
                        menuTexts[2] = texts[9];
                    } else {
                        musicOn = true;
                        menuTexts[2] = texts[10];
                    }
                }
                if (optionIndex == 3) {
                    rulesOpen = true;
                    rulesFromGame = true;
                    setScreen(6);
                }
                if (optionIndex == 4) {
                    pauseMenuOpen = false;
                    // The chapter is released before leaving, so only the menu resources stay
                    // loaded.
                    releaseResources();
                    rulesFromGame = false;
                    setScreen(3);
                }
                if (optionIndex == 5) {
                    // Quit stops the run loop.
                    appRunning = false;
                }
            }
            if (wasKeyPressed(16388)) {
                optionIndex--;
                // The upward wrap uses a fixed 5, while the downward wrap uses menuTexts.length.
                // Both must change together if the number of items changes.
                if (optionIndex < 0) {
                    optionIndex = 5;
                }
            }
            if (wasKeyPressed(33024)) {
                optionIndex++;
                if (optionIndex > menuTexts.length - 1) {
                    optionIndex = 0;
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(5141617);

            graphics.fillRect(72, 96, 96, 128);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 72, 96);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 152, 96);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 72, 208);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 152, 208);

            for (int i = 1; i < 5; i++) {
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 72 + (i * 16), 96);
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 72 + (i * 16), 221);
            }
            for (int borderRow = 1; borderRow < 7; borderRow++) {
                Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 72, 96 + (16 * borderRow));
                Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 165, 96 + (16 * borderRow));
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(17465);

            // Highlight y is 104 + optionIndex * 20, matching item rows drawn at 105 + item * 20.
            graphics.fillRoundRect(84, 104 + (optionIndex * 20), 72, 11, 7, 7);
            graphics.setColor(16777215);

            graphics.setFont(font);
            for (int item = 0; item < menuTexts.length; item++) {
                textRenderer.drawGlyphs(graphics, menuTexts[item], 94, 105 + (item * 20), 20);
            }
        }
    }

    /** Has the whole map redrawn into the back buffer on the next frame. */
    private void refreshView() {
        repaintRequested = true;
    }

    /**
     * Draws only while infoPanelOpen is set. Key 262144 hides the panel, but the rest of it is
     * still drawn in that frame.
     */
    private void drawInfoPanel() {
        if (infoPanelOpen) {
            if (wasKeyPressed(262144)) {
                infoPanelOpen = false;
                // clearKeys keeps the same press from reaching any other handler this frame.
                clearKeys();
                refreshView();
                elapsedMs = 0L;
            }
            // Stats box
            graphics.setColor(5141617);
            // The box spans x 32 to 208 and y 88 to 264. The upper section holds the stats, and
            // the lower one, from y 184, holds textLines.
            graphics.setClip(32, 88, 176, 176);
            graphics.fillRect(32, 88, 176, 176);
            graphics.setColor(16777215);
            textRenderer.drawGlyphs(graphics, texts[1], 42, 92, 20);
            textRenderer.drawFraction(graphics, 0, infoUnit.health, infoUnit.calcMaxHealth(), 82, 92);
            textRenderer.drawGlyphs(graphics, texts[2], 42, 108, 20);
            textRenderer.drawFraction(graphics, 0, infoUnit.mana, infoUnit.calcMaxMana(), 82, 108);
            textRenderer.drawGlyphs(graphics, texts[0], 42, 124, 20);
            textRenderer.drawFraction(graphics, 0, infoUnit.evasion, infoUnit.maxEvasion, 82, 124);
            textRenderer.drawGlyphs(graphics, texts[4], 42, 140, 20);
            textRenderer.drawFraction(graphics, 0, infoUnit.experience, 100, 82, 140);
            textRenderer.drawGlyphs(graphics, texts[5], 42, 156, 20);
            // Attack and defense are shown as base plus growthLevel plus damageGrowth or defenseGrowth;
            // experience is shown out of 100.
            textRenderer.drawNumber(graphics, 0, infoUnit.baseAttack + infoUnit.growthLevel + infoUnit.damageGrowth, 82, 156);
            textRenderer.drawGlyphs(graphics, texts[6], 42, 172, 20);
            textRenderer.drawNumber(graphics, 0, infoUnit.baseDefense + infoUnit.growthLevel + infoUnit.defenseGrowth, 82, 172);
            if (textLines != null) {
                for (int line = 0; line < textLines.length; line++) {
                    textRenderer.drawGlyphs(graphics, textLines[line], 38, 191 + line * 12, 20);
                }
            }
            // Frame borders
            for (int tile = 1; tile < 10; tile++) {
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32 + tile * 16, 88);
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32 + tile * 16, 181);
            }
            for (int tile = 1; tile < 5; tile++) {
                Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 32, 88 + tile * 16);
                Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 205, 88 + tile * 16);
            }
            for (int tile = 1; tile < 10; tile++) {
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32 + tile * 16, 184);
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32 + tile * 16, 261);
            }
            for (int tile = 1; tile < 4; tile++) {
                Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 32, 162 + tile * 16 + 48 - 26);
                Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 205, 162 + tile * 16 + 48 - 26);
            }
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 32, 88);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 192, 88);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 32, 168);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 192, 168);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 32, 184);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 192, 184);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 32, 248);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 192, 248);
            // Name and level header
            graphics.setColor(5141617);
            // This clip is still set when the method returns, so later drawing on graphics stays inside
            // the header box.
            graphics.setClip(32, 56, 176, 32);
            graphics.fillRect(32, 56, 176, 32);
            graphics.setColor(16777215);
            textRenderer.drawGlyphs(graphics, infoUnit.nameGlyphs, 67, 67, 20);
            // The last entry of nameGlyphs is used as the name's pixel width, and the level label
            // starts 35 + width + 6 pixels right of x 32.
            int nameWidth = 35 + infoUnit.nameGlyphs[infoUnit.nameGlyphs.length - 1] + 6;
            textRenderer.drawGlyphs(graphics, texts[3], 32 + nameWidth, 67, 20);
            textRenderer.drawNumber(graphics, 0, infoUnit.growthLevel, 32 + nameWidth + 26, 67);
            for (int tile = 1; tile < 10; tile++) {
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32 + tile * 16, 56);
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32 + tile * 16, 85);
            }
            // portrait is 1-based: portrait 1 selects the image column at x 0.
            Sprite.drawSprite(graphics, portraitImage, infoUnit.portrait * 24 - 24, 0, 24, 24, 0, 36, 60);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 32, 56);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 192, 56);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 32, 72);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 192, 72);
            return;
        }
    }

    /**
     * Sets triggerRecord on the first unit with this unitId, searching activeUnits before
     * opposingUnits. At most one unit changes, and an unknown id changes nothing. triggerRecord
     * indexes ScriptRunner.records, with -1 meaning none.
     */
    public static void attachRecordToUnit(int id, int recordIndex) {
        for (int index = 0; index < activeUnits.size(); index++) {
            UnitStats unit;
            if ((unit = (UnitStats) activeUnits.elementAt(index)).unitId == id) {
                unit.triggerRecord = recordIndex;
                return;
            }
        }
        for (int index = 0; index < opposingUnits.size(); index++) {
            UnitStats unit;
            if ((unit = (UnitStats) opposingUnits.elementAt(index)).unitId == id) {
                unit.triggerRecord = recordIndex;
                return;
            }
        }
    }

    private static void drawOutlinedText(Graphics graphics, String text, Font font, int x, int y, int textColor,
                                         int outlineColor, int anchor) {
        // Outline: the text is drawn at x - 1, x and x + 1, then at y - 1, y and y + 1 in
        // outlineColor, then once more at the centre in textColor. The font argument replaces any
        // font the caller set.
        graphics.setColor(outlineColor);
        graphics.setFont(font);
        for (int offset = -1; offset < 2; offset++) {
            graphics.drawString(text, x + offset, y, anchor);
        }
        for (int offset = -1; offset < 2; offset++) {
            graphics.drawString(text, x, y + offset, anchor);
        }
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Skipped while busy. Fires at most one record per call: a live record (column 0 non-zero) of
     * type 1 whose column 2 equals turnCounter runs the script in column 3. The record is then zeroed
     * so it never fires again.
     */
    private void processEvents() {
        if (messageBoxOpen) {
            return;
        }
        // Records are scanned in index order, so the lowest matching index fires first.
        for (int index = 0; index < ScriptRunner.records.length; index++) {
            // A record whose column 0 is 0 is spent. buildSaveData still writes such records and
            // skips only those set to -1.
            if (ScriptRunner.records[index][0] != 0) {
                switch (ScriptRunner.records[index][1]) {
                    case 1:
                        if (ScriptRunner.records[index][2] == turnCounter) {
                            ScriptRunner.startScript(ScriptRunner.records[index][3]);
                            runner.run();
                            ScriptRunner.records[index][0] = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the ready, not yet cycled unit nearest the cursor (cursorColumn, curRow) whose object is
     * active, and sets its cycled flag so later calls skip it. Ties keep the earlier unit. Requires at least
     * one such unit within distance 999.
     */
    private static UnitStats takeNearestReadyUnit() {
        UnitStats nearest = null;
        int bestDistance = 1000;
        for (int index = 0; index < activeUnits.size(); index++) {
            UnitStats candidate;
            int distance;
            if (!(candidate = (UnitStats) activeUnits.elementAt(index)).cycled && candidate.ready
                    && GameObject.objects[candidate.objectIndex].active
                    && (distance = euclideanDistance(cursorColumn, candidate.column, curRow, candidate.row)) < bestDistance
                    && candidate.ready) {
                bestDistance = distance;
                nearest = candidate;
            }
        }
        nearest.cycled = true;
        return nearest;
    }

    /**
     * Finds the first index other than 1 whose skillCosts entry is below mana and whose
     * skillUnlockLevels entry is at most growthLevel. It returns that index's skillTypes entry only when
     * randomRange(1, 10) exceeds 4, otherwise 0. A failed roll still returns at that index, so
     * later indices are never tried.
     */
    private static int pickOffensiveAction() {
        int action = 0;
        for (int index = 0; index < ParserTables.skillCosts.length; index++) {
            // The AI needs mana strictly above a skill's cost, while the player's skill list
            // accepts mana equal to the cost.
            if (actingUnit.mana - ParserTables.skillCosts[index] > 0
                    && actingUnit.skillUnlockLevels[index] <= actingUnit.growthLevel && index != 1) {
                if (4 < randomRange(1, 10)) {
                    action = ParserTables.skillTypes[index];
                }
                return action;
            }
        }
        return 0;
    }

    /**
     * Nearest ready unit of activeUnits to the cursor, ignoring the cycled flag and object
     * visibility. Ties keep the earlier unit, and null comes back when no unit is ready.
     */
    private static UnitStats findNearestUnit() {
        UnitStats nearest = null;
        int bestDistance = 1000;
        for (int index = 0; index < activeUnits.size(); index++) {
            UnitStats candidate;
            int distance;
            if ((candidate = (UnitStats) activeUnits.elementAt(index)).ready
                    && (distance = euclideanDistance(cursorColumn, candidate.column, curRow, candidate.row)) < bestDistance
                    && candidate.ready) {
                bestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Drives the AI-controlled side for one frame. A unit's column and row are its grid cell
     * (pixel x is column * 24). Planning runs only on a unit's
     * first frame (firstFrame). Later frames replay aiPlanStep: 1 walks, 2 acts in place, 3 walks
     * and then acts.
     */
    private void updateAiTurn() {
        // Nothing is planned or played while a speech is pending.
        if (speechPending) {
            return;
        }
        // Only the AI side is driven here; the player's side goes through handlePlayerInput.
        if (!activeUnits.aiControlled) {
            return;
        }
        if (actingUnit.ready) {
            if (firstFrame) {
                firstFrame = false;
                // unitsInRange still holds the previous unit's candidates, so it is emptied before
                // planning.
                if (unitsInRange.size() > 0) {
                    unitsInRange.removeAllElements();
                }
                actionType = 0;
                // Index 1 is tested first. When usable, it sets actionType to 2 and scans the
                // unit's own side; pickOffensiveAction skips index 1 because of this.
                if (actingUnit.mana - ParserTables.skillCosts[1] > 0
                        && actingUnit.skillUnlockLevels[1] <= actingUnit.growthLevel) {
                    actionType = 2;
                    // collectReachableUnits(false) looks for low-health units of the unit's own
                    // side; actionType 2 adds health to its target in resolveAction.
                    collectReachableUnits(false);
                }
                if (unitsInRange.size() == 0) {
                    // With no such unit, an offensive skill or the plain attack (0) is chosen and
                    // enemies are searched instead.
                    actionType = pickOffensiveAction();
                    collectReachableUnits(true);
                }
                if (unitsInRange.size() > 0) {
                    // engageRange is the range compared against enemy distances below. Once a unit with
                    // engageRange 36 has found something in reach, it is widened to 400.
                    if (actingUnit.engageRange == 36) {
                        actingUnit.engageRange = 400;
                    }
                    // selectBestCandidate sets actionTarget and aiTargetColumn/aiTargetRow, which
                    // pickBestAttackTile needs next.
                    selectBestCandidate();
                    // triggerRecord points into ScriptRunner.records. A type-3 record plays its
                    // script the first time this unit engages. The record is then set to -1 and
                    // triggerRecord cleared so it fires once, and firstFrame is reset so planning
                    // reruns on the next frame.
                    if (actingUnit.triggerRecord != -1 && ScriptRunner.records[actingUnit.triggerRecord][1] == 3) {
                        ScriptRunner.startScript(ScriptRunner.records[actingUnit.triggerRecord][3]);
                        runner.run();
                        ScriptRunner.records[actingUnit.triggerRecord][0] = -1;
                        actingUnit.triggerRecord = -1;
                        firstFrame = true;
                        return;
                    }
                    pickBestAttackTile();
                    // If the best tile is the unit's own cell it acts in place; otherwise it walks
                    // there first.
                    aiPlanStep = moveDestColumn == actingUnit.column && moveDestRow == actingUnit.row ? 2 : 3;
                    return;
                }

                // Nothing in reach: walk towards the nearest enemy
                int bestDistance = 500;
                int targetColumn = actingUnit.column;
                int targetRow = actingUnit.row;
                aiPlanStep = 1;
                for (int index = 0; index < opposingUnits.size(); index++) {
                    UnitStats enemy = (UnitStats) opposingUnits.elementAt(index);
                    // euclideanDistance returns squared distances up to 766 unchanged, so
                    // engageRange 36 accepts enemies closer than 6 cells in a straight line, and
                    // 200 or 400 reach about 14 or 20 cells.
                    int distance = euclideanDistance(actingUnit.column, enemy.column, actingUnit.row, enemy.row);
                    // Chapters 5 and 11 raise the range to 200 once turnCounter passes 5 and 20
                    // respectively.
                    if (chapterNumber == 5 && turnCounter > 5) {
                        actingUnit.engageRange = 200;
                    }
                    if (chapterNumber == 11 && turnCounter > 20) {
                        actingUnit.engageRange = 200;
                    }
                    // Only enemies closer than engageRange count. If none do, the target stays the
                    // unit's own tile and the unit holds position.
                    if (distance < actingUnit.engageRange) {
                        if (actingUnit.triggerRecord != -1 && ScriptRunner.records[actingUnit.triggerRecord][1] == 3) {
                            ScriptRunner.startScript(ScriptRunner.records[actingUnit.triggerRecord][3]);
                            runner.run();
                            ScriptRunner.records[actingUnit.triggerRecord][0] = -1;
                            actingUnit.triggerRecord = -1;
                            firstFrame = true;
                            return;
                        }
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            targetColumn = enemy.column;
                            targetRow = enemy.row;
                        }
                    }
                }
                int bestTileDistance = 500;
                // With no target in range, the destination is the unit's own tile. walkUnitTo
                // then ends the unit's turn without moving it.
                if (targetColumn == actingUnit.column && targetRow == actingUnit.row) {
                    moveDestRow = actingUnit.row;
                    moveDestColumn = actingUnit.column;
                    return;
                }
                if (actingUnit.engageRange == 36) {
                    actingUnit.engageRange = 400;
                }
                // Scans the whole map for the tile closest to the target that is standable (reachMap !=
                // -1) and unmarked. Because the test is strict, ties keep the first tile in
                // row-major order.
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        int distance;
                        if (reachMap[row][col] != -1 && !activeUnits.marks[row][col]
                                && (distance = euclideanDistance(col, targetColumn, row, targetRow)) < bestTileDistance) {
                            bestTileDistance = distance;
                            moveDestRow = row;
                            moveDestColumn = col;
                        }
                    }
                }
                return;
            }
            switch (aiPlanStep) {
                // Plan 1 runs every frame until walkUnitTo has finished, after which the unit is
                // no longer ready.
                case 1:
                    walkUnitTo(moveDestColumn, moveDestRow);
                    return;
                case 2:
                    actInPlace();
                    break;
                case 3:
                    moveThenAct(moveDestColumn, moveDestRow);
                    return;
                default:
                    break;
            }
            return;
        }
        firstFrame = true;
        doneUnitCount++;
        // doneUnitCount counts calls that found actingUnit already done. Once it reaches the
        // side's unit count (with 4 units, on the 4th such call), the side's turn ends, the cursor
        // jumps to the first opposing unit and the lists are swapped.
        if (doneUnitCount > activeUnits.size() - 1) {
            if (opposingUnits.size() != 0) {
                UnitStats firstOpponent;
                // The cursor jumps to the first opposing unit, which belongs to the side about to
                // move.
                cursorColumn = (firstOpponent = (UnitStats) opposingUnits.elementAt(0)).column;
                curRow = firstOpponent.row;
                hudUnit = firstOpponent;
                unitPanelShown = true;
            }
            if (pathSteps.size() != 0) {
                pathSteps.removeAllElements();
            }
            doneUnitCount = 0;
            swapUnitLists();
            // turnCounter rises on every side change, so a full round of both sides adds 2.
            // processEvents compares turn-triggered records against this value.
            turnCounter++;
            // The turn message; updateDialogPanel draws turnCounter beside a six-entry row such as
            // this one.
            showMessage(texts[35]);
            return;
        }
        // slowTurns counts down by one per idle call. On dropping below 0, kinds 3 and 6 get moveRange 5
        // and all others get moveRange 4.
        if (actingUnit.slowTurns >= 0) {
            actingUnit.slowTurns = actingUnit.slowTurns - 1;
            if (actingUnit.slowTurns < 0) {
                if (actingUnit.kind != 3 && actingUnit.kind != 6) {
                    actingUnit.moveRange = 4;
                } else {
                    actingUnit.moveRange = 5;
                }
            }
        }
        // findNearestUnit returns null when no unit on this side is still ready.
        actingUnit = findNearestUnit();
    }

    /**
     * Drops every chapter structure so its memory can be reclaimed before the next chapter or the
     * menus. Images used by the menus stay loaded.
     */
    private static void releaseResources() {
        bgImage = null;
        trailEffects = null;
        textSheets = null;
        unitsInRange = null;
        mapCells = null;
        reachMap = null;
        visitedCells = null;
        baseTiles = null;
        overlayTiles = null;
        removedObjectIds = null;
        for (int index = 0; index < playerUnits.size(); index++) {
            playerUnits.elementAt(index);
        }
        for (int index = 0; index < enemyUnits.size(); index++) {
            enemyUnits.elementAt(index);
        }
        playerUnits = null;
        enemyUnits = null;
        activeUnits = null;
        opposingUnits = null;
        // The chapter's objects and sprites are cleared the same way the splash loader clears its
        // own.
        for (int index = 0; index < GameObject.count; index++) {
            GameObject.objects[index] = null;
            GameObject.visible[index] = null;
        }
        for (int index = 0; index < Sprite.spriteCount; index++) {
            if (Sprite.sprites[index] != null) {
                Sprite.sprites[index].release();
                Sprite.sprites[index] = null;
            }
        }
        System.gc();
    }

    /**
     * Every unit on both sides is reactivated and its object reset before the lists are swapped. A
     * new actingUnit is picked only when enemyUnits take over; handing back to playerUnits
     * leaves actingUnit as it was.
     */
    private void swapUnitLists() {
        // The cursor object returns to animation 0.
        GameObject.objects[0].setAnimation(0, true);
        for (int index = 0; index < activeUnits.size(); index++) {
            UnitStats unit;
            (unit = (UnitStats) activeUnits.elementAt(index)).ready = true;
            GameObject.objects[unit.objectIndex].grayedOut = false;
            GameObject.objects[unit.objectIndex].loop = true;
            // setActiveAnim turns each idle or strike animation back into its active facing,
            // matching the cleared grey state of every unit.
            setActiveAnim(unit.objectIndex);
        }
        for (int index = 0; index < opposingUnits.size(); index++) {
            UnitStats unit;
            (unit = (UnitStats) opposingUnits.elementAt(index)).ready = true;
            GameObject.objects[unit.objectIndex].grayedOut = false;
            GameObject.objects[unit.objectIndex].loop = true;
            setActiveAnim(unit.objectIndex);
        }
        if (activeUnits == playerUnits) {
            activeUnits = enemyUnits;
            opposingUnits = playerUnits;
            actingUnit = findNearestUnit();
            return;
        }
        activeUnits = playerUnits;
        opposingUnits = enemyUnits;
    }

    // Scores the tiles in range of the chosen target and stores the best free one in moveDestColumn/moveDestRow
    private void pickBestAttackTile() {
        int bestScore = 0;
        // rangeOffsets is read as pairs: even entries are column offsets and odd entries are row
        // offsets from the target.
        for (int offset = 0; offset < rangeOffsets.length; offset += 2) {
            // Only tiles inside the map that the unit can reach are scored.
            if (aiTargetRow + rangeOffsets[offset + 1] >= 0 && aiTargetColumn + rangeOffsets[offset] >= 0
                    && aiTargetRow + rangeOffsets[offset + 1] < mapHeight && aiTargetColumn + rangeOffsets[offset] < mapWidth
                    && reachMap[aiTargetRow + rangeOffsets[offset + 1]][aiTargetColumn + rangeOffsets[offset]] > -1) {
                int score = 0;
                // Tiles not directly beside the target score 5: an offset of (1, 0) gives a
                // squared distance of 1 and no bonus, while (1, 1) gives 2.
                if (euclideanDistance(rangeOffsets[offset + 1], 0, rangeOffsets[offset], 0) > 1) {
                    score += 5;
                }
                // The hit chance is computed as if the unit already stood on the candidate tile,
                // using actionTarget's facing, so actionTarget must already be the chosen target.
                computeHitChance(aiTargetColumn, aiTargetRow, aiTargetColumn + rangeOffsets[offset],
                        aiTargetRow + rangeOffsets[offset + 1]);
                // A certain hit adds 15; a chance of 51 to 69 adds 5 and one above 70 adds 6,
                // while exactly 50 or 70 adds nothing.
                if (hitChance == 100) {
                    score += 15;
                } else {
                    if (hitChance > 50 && hitChance < 70) {
                        score += 5;
                    }
                    if (hitChance > 70) {
                        score += 6;
                    }
                }
                // Because the test is >=, later offsets win ties. A tile qualifies only if it is
                // unmarked in activeUnits.marks or is the unit's own tile. If none qualifies,
                // moveDestColumn and moveDestRow keep their earlier values.
                if (score >= bestScore && (aiTargetRow + rangeOffsets[offset + 1] == actingUnit.row
                        && aiTargetColumn + rangeOffsets[offset] == actingUnit.column
                        || !activeUnits.marks[aiTargetRow + rangeOffsets[offset + 1]][aiTargetColumn + rangeOffsets[offset]])) {
                    bestScore = score;
                    moveDestColumn = aiTargetColumn + rangeOffsets[offset];
                    moveDestRow = aiTargetRow + rangeOffsets[offset + 1];
                }
            }
        }
    }

    /**
     * Squared distance between (x1, y1) and (x2, y2), passed through integerSqrt. Values up to 766
     * come back unchanged, so nearby cells compare by squared distance: one cell away gives 1, a
     * diagonal 2, two cells 4.
     */
    private static int euclideanDistance(int x1, int x2, int y1, int y2) {
        int total = 0;
        int distance;
        return distance = integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Weaker targets score higher: health below 50 scores 15 (both tests pass), below 100
     * scores 5, otherwise 0. typeId 1 may add 10 on a random roll. Starting at 0 with >=, the last
     * top-scoring candidate wins, and one is always chosen when the list is non-empty.
     */
    private static void selectBestCandidate() {
        int bestScore = 0;
        for (int index = 0; index < unitsInRange.size(); index++) {
            UnitStats candidate = (UnitStats) unitsInRange.elementAt(index);
            int score = 0;
            if (candidate.health < 50) {
                score += 10;
            }
            if (candidate.health < 100) {
                score += 5;
            }
            // A typeId 1 unit gets the extra 10 on a roll of 4 to 10, seven times in ten.
            if (candidate.typeId == 1 && 3 < randomRange(1, 10)) {
                score += 10;
            }
            if (score >= bestScore) {
                bestScore = score;
                aiTargetColumn = candidate.column;
                aiTargetRow = candidate.row;
                actionTarget = candidate;
            }
        }
    }

    /**
     * enemies chooses the side to scan: false scans the unit's own side (activeUnits), true the
     * opposing side. Results are appended to unitsInRange, which is not cleared here.
     */
    private void collectReachableUnits(boolean enemies) {
        MarkedCellList units = enemies ? opposingUnits : activeUnits;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // visitedCells is cleared in full before each scan.
                visitedCells[row][col] = false;
            }
        }
        // floodFill rebuilds reachMap for actingUnit, which the marking loop below reads.
        floodFill(actingUnit);
        selectRangeTable();
        // Every tile the unit can end on (reachMap != -1, and unmarked or its own tile) is marked,
        // along with every tile in the rangeOffsets pattern around it. selectRangeTable runs after
        // floodFill and before rangeOffsets is read.
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (reachMap[row][col] != -1
                        && (!activeUnits.marks[row][col] || actingUnit.column == col && actingUnit.row == row)) {
                    visitedCells[row][col] = true;
                    for (int offset = 0; offset < rangeOffsets.length; offset += 2) {
                        if (row + rangeOffsets[offset + 1] >= 0 && col + rangeOffsets[offset] >= 0
                                && row + rangeOffsets[offset + 1] < mapHeight && col + rangeOffsets[offset] < mapWidth) {
                            visitedCells[row + rangeOffsets[offset + 1]][col + rangeOffsets[offset]] = true;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (visitedCells[row][col]) {
                    // For each marked cell, only the first unit found standing there is
                    // considered.
                    for (int index = 0; index < units.size(); index++) {
                        UnitStats foundUnit;
                        if ((foundUnit = (UnitStats) units.elementAt(index)).column == col
                                && foundUnit.row == row && GameObject.objects[foundUnit.objectIndex].active) {
                            if (enemies) {
                                unitsInRange.addElement(foundUnit);
                                break;
                            }
                            // Own-side units qualify only when health is under two thirds of
                            // calcMaxHealth (integer math: calcMaxHealth 90 gives 60) and also under a
                            // random roll up to calcMaxHealth. The selected unit itself is not
                            // excluded.
                            if (foundUnit.health < foundUnit.calcMaxHealth() * 2 / 3
                                    && foundUnit.health < randomRange(1, foundUnit.calcMaxHealth())) {
                                unitsInRange.addElement(foundUnit);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private void moveThenAct(int col, int row) {
        // First frame: bring the cursor to the unit and show its panel, so the camera pans to it.
        if (state == 0 && actingUnit.ready
                && (cursorColumn != actingUnit.column || curRow != actingUnit.row)) {
            cursorColumn = actingUnit.column;
            curRow = actingUnit.row;
            hudUnit = actingUnit;
            unitPanelShown = true;
        }
        // Once the camera rests on the unit, and after one armed frame, the move range opens in
        // state 1.
        if (state == 0
                && actingUnit.ready
                && cursorColumn == actingUnit.column
                && curRow == actingUnit.row
                && panXPixels - panXTiles * 24 == 0
                && panYPixels - panYTiles * 24 == 0
                && animPixelX - animTilesX * 24 == 0
                && animPixelY - animTilesY * 24 == 0) {
            if (clickArmed) {
                clickArmed = false;
                return;
            }
            clickArmed = true;
            setStage(1);
            anchorColumn = cursorColumn;
            anchorRow = curRow;
            floodFill(actingUnit);
        }
        // On the next frame the cursor jumps to the destination and the path back to the unit is
        // built.
        if (!pendingMove && state == 1 && actingUnit.ready && state != 2) {
            cursorColumn = col;
            curRow = row;
            buildPath();
            pendingMove = true;
        }
        // After the camera reaches the destination and one more armed frame passes, the walk
        // starts in state 2. drawMapOverlays moves the unit and, for an AI unit, ends the walk in
        // state 4.
        if (pendingMove && state != 2 && actingUnit.ready
                && panXPixels - panXTiles * 24 == 0
                && panYPixels - panYTiles * 24 == 0
                && animPixelX - animTilesX * 24 == 0
                && animPixelY - animTilesY * 24 == 0) {
            if (clickArmed) {
                clickArmed = false;
                return;
            }
            clickArmed = true;
            pendingMove = false;
            cursorColumn = actingUnit.column;
            curRow = actingUnit.row;
            walkPixelX = actingUnit.column * 24;
            walkPixelY = actingUnit.row * 24;
            setStage(2);
            GameObject.objects[0].active = false;
        }
        // Matches the state-4 block in actInPlace. After more than 1000 ms, effect object 1
        // (actionType == 0) or object 2 is placed on the target and the attacker leaves idle.
        if (state == 4 && elapsedMs > 1000L) {
            int unused = 0;
            setStage(5);
            elapsedMs = 0L;
            int effect = actionType == 0 ? 1 : 2;
            GameObject.objects[effect].active = true;
            GameObject.objects[effect].loop = false;
            setActionEffectAnim(effect);
            GameObject.objects[effect].posX = GameObject.objects[actionTarget.objectIndex].posX;
            GameObject.objects[effect].posY = GameObject.objects[actionTarget.objectIndex].posY;
            GameObject.objects[actingUnit.objectIndex].loop = false;
            setStrikeAnim(actingUnit.objectIndex);
            GameObject.objects[0].active = false;
        }
    }

    /**
     * Maps actionType to the effect object's animation, and only actionType == 0 also calls
     * rollHit. Values 2, 3, 4 and 13 share animation 0, and any unlisted value leaves the
     * animation unchanged.
     */
    private void setActionEffectAnim(int effect) {
        if (actionType == 0) {
            GameObject.objects[effect].setAnimation(0, true);
            rollHit();
        }
        if (actionType == 1) {
            GameObject.objects[effect].setAnimation(1, true);
        }
        if (actionType == 2 || actionType == 13 || actionType == 4 || actionType == 3) {
            GameObject.objects[effect].setAnimation(0, true);
        }
        if (actionType == 5) {
            GameObject.objects[effect].setAnimation(5, true);
        }
        if (actionType == 7) {
            GameObject.objects[effect].setAnimation(4, true);
        }
        if (actionType == 8) {
            GameObject.objects[effect].setAnimation(8, true);
        }
        if (actionType == 9) {
            GameObject.objects[effect].setAnimation(6, true);
        }
        if (actionType == 10) {
            GameObject.objects[effect].setAnimation(7, true);
        }
        if (actionType == 11) {
            GameObject.objects[effect].setAnimation(2, true);
        }
        if (actionType == 12) {
            GameObject.objects[effect].setAnimation(3, true);
        }
        if (actionType == 6) {
            GameObject.objects[effect].setAnimation(9, true);
        }
    }

    private void actInPlace() {
        // First frame: move the cursor onto the acting unit.
        if (state == 0 && actingUnit.ready
                && (cursorColumn != actingUnit.column || curRow != actingUnit.row)) {
            cursorColumn = actingUnit.column;
            curRow = actingUnit.row;
        }
        // Once the camera rests, and after one armed frame, state 4 opens aimed at actionTarget
        // and its panel is shown.
        if (state == 0
                && actingUnit.ready
                && panXPixels - panXTiles * 24 == 0
                && panYPixels - panYTiles * 24 == 0
                && animPixelX - animTilesX * 24 == 0
                && animPixelY - animTilesY * 24 == 0) {
            if (clickArmed) {
                clickArmed = false;
                return;
            }
            clickArmed = true;
            setStage(4);
            cursorColumn = actionTarget.column;
            curRow = actionTarget.row;
            hudUnit = actionTarget;
            unitPanelShown = true;
            // actionType == 2 always sets hitChance to 100. Every other action computes it from
            // the target's tile and the attacker's tile.
            if (actionType == 2) {
                GameObject.objects[0].setAnimation(3, true);
                hitChance = 100;
            } else {
                GameObject.objects[0].setAnimation(2, true);
                computeHitChance(actionTarget.column, actionTarget.row, actingUnit.column, actingUnit.row);
            }
            faceTarget();
            elapsedMs = 0L;
        }
        // After the 1000 ms wind-up, the effect object starts on the target and state 5 resolves
        // the action.
        if (state == 4 && elapsedMs > 1000L) {
            int unused = 0;
            setStage(5);
            elapsedMs = 0L;
            int effect = actionType == 0 ? 1 : 2;
            GameObject.objects[effect].active = true;
            GameObject.objects[effect].loop = false;
            setActionEffectAnim(effect);
            GameObject.objects[effect].posX = GameObject.objects[actionTarget.objectIndex].posX;
            GameObject.objects[effect].posY = GameObject.objects[actionTarget.objectIndex].posY;
            GameObject.objects[actingUnit.objectIndex].loop = false;
            setStrikeAnim(actingUnit.objectIndex);
            GameObject.objects[0].active = false;
        }
    }

    private void walkUnitTo(int col, int row) {
        // A destination equal to the unit's tile, outside a scripted walk, ends the unit's turn at
        // once: the unit is marked done and the cursor object is shown again.
        if (col == actingUnit.column && row == actingUnit.row && !scriptedMoveActive) {
            actingUnit.ready = false;
            GameObject.objects[actingUnit.objectIndex].grayedOut = true;
            setIdleAnim(actingUnit.objectIndex);
            setStage(0);
            GameObject.objects[0].setAnimation(0, true);
            cancelArmed = false;
            GameObject.objects[0].active = true;
        }
        // The cursor is brought to the unit before anything else, and the unit's panel is shown.
        if (state == 0 && (cursorColumn != actingUnit.column || curRow != actingUnit.row)) {
            cursorColumn = actingUnit.column;
            curRow = actingUnit.row;
            hudUnit = actingUnit;
            unitPanelShown = true;
        }
        // Once the camera rests, and after one armed frame, the range opens, the cursor moves to
        // the destination and the path is built.
        if (state == 0 && actingUnit.ready
                && cursorColumn == actingUnit.column
                && curRow == actingUnit.row
                && panXPixels - panXTiles * 24 == 0
                && panYPixels - panYTiles * 24 == 0
                && animPixelX - animTilesX * 24 == 0
                && animPixelY - animTilesY * 24 == 0) {
            if (clickArmed) {
                clickArmed = false;
                return;
            }
            clickArmed = true;
            setStage(1);
            anchorColumn = cursorColumn;
            anchorRow = curRow;
            floodFill(actingUnit);
            cursorColumn = col;
            curRow = row;
            buildPath();
            pendingMove = true;
        }
        // Unlike moveThenAct, the move starts without a second settle check or an armed
        // frame.
        if (pendingMove && state != 2 && actingUnit.ready) {
            pendingMove = false;
            cursorColumn = actingUnit.column;
            curRow = actingUnit.row;
            walkPixelX = actingUnit.column * 24;
            walkPixelY = actingUnit.row * 24;
            setStage(2);
            GameObject.objects[0].active = false;
        }
        // State 4 ends the move. Outside a scripted walk, the unit is done. Otherwise its object is
        // snapped to its tile, scriptedMoveActive is cleared and scriptResumePending is raised.
        if (state == 4) {
            if (!scriptedMoveActive) {
                actingUnit.ready = false;
                GameObject.objects[actingUnit.objectIndex].grayedOut = true;
                setIdleAnim(actingUnit.objectIndex);
                setStage(0);
                GameObject.objects[0].setAnimation(0, true);
                cancelArmed = false;
            } else {
                setStage(0);
                cancelArmed = false;
                scriptedMoveActive = false;
                GameObject.objects[actingUnit.objectIndex].posX = actingUnit.column * 24 + 12;
                GameObject.objects[actingUnit.objectIndex].posY = actingUnit.row * 24 + 24;
                GameObject.objects[actingUnit.objectIndex].setAnimation(3, true);
                GameObject.objects[0].setAnimation(0, true);
                scriptResumePending = true;
            }
            GameObject.objects[0].active = true;
        }
    }

    private void resolveAction() {
        // While a speech is pending, neither the result nor the blink advances.
        if (speechPending) return;
        if (state == 5) {
            int count = 0;
            // A normal attack (actionType 0) waits on GameObject 1's animation; every other action
            // waits on GameObject 2.
            int effect = actionType == 0 ? 1 : 2;
            // resultShowing makes this branch run only on the first frame after the action animation
            // ends. Resetting elapsedMs starts the 1000 ms number display.
            if (GameObject.objects[effect].animEnded && !resultShowing) {
                resultShowing = true;
                GameObject.objects[effect].active = false;
                elapsedMs = 0L;
                // This block sets actionAmount and experience once per action. The assignments
                // after it replace actionAmount for every actionType except 0.
                gainExperience: {
                    if (actionType == 0) {
                        // With attackMissed set, a normal attack deals 0 damage and resets the target's
                        // evasion to 0. The target gains experience 4, plus 2 per level the attacker
                        // is above it. The break skips the attacker's own gain.
                        if (attackMissed) {
                            actionAmount = 0;
                            actionTarget.evasion = 0;
                            actionTarget.experience = actionTarget.experience + 4;
                            if (actingUnit.growthLevel > actionTarget.growthLevel) {
                                actionTarget.experience = actionTarget.experience + (actingUnit.growthLevel - actionTarget.growthLevel) * 2;
                            }
                            break gainExperience;
                        }
                        // Unless critical is set, the target's evasion rises by its baseEvasion/10*3/2,
                        // truncated at each step: baseEvasion 47 gives 4*3/2 = 6.
                        if (!critical) {
                            DataReader.actionTarget.evasion += DataReader.actionTarget.baseEvasion / 10 * 3 / 2;
                        }
                        int attackEdge;
                        // This is the attacker's edge over the target, floored at 0; both growth
                        // terms use the attacker's level. Example: baseAttack 30, level 5,
                        // damageGrowth 2, target baseDefense 12 and defenseGrowth 1 give (20 + 10) -
                        // (4 + 5) = 21. Damage is then 15 + 5 + 21*2/3 = 34.
                        if ((attackEdge = (actingUnit.baseAttack * 2 / 3 + actingUnit.growthLevel * actingUnit.damageGrowth) - (DataReader.actionTarget.baseDefense / 3 + actingUnit.growthLevel * actingUnit.defenseGrowth)) < 0) {
                            attackEdge = 0;
                        }
                        actionAmount = 15 + actingUnit.growthLevel + attackEdge * 2 / 3;
                        actingUnit.experience = actingUnit.experience + 6;
                        if (DataReader.actionTarget.growthLevel > actingUnit.growthLevel) {
                            actingUnit.experience = actingUnit.experience + (DataReader.actionTarget.growthLevel - actingUnit.growthLevel) * 2;
                        }
                    } else {
                        actingUnit.experience = actingUnit.experience + 6;
                        if (DataReader.actionTarget.growthLevel > actingUnit.growthLevel) {
                            actingUnit.experience = actingUnit.experience + (DataReader.actionTarget.growthLevel - actingUnit.growthLevel) * 2;
                        }
                    }
                }
                // For action 1 and the 5, 6, 8, 9, 10 group, these are the same formulas
                // loadSkillDescription shows as the skill's number.
                if (actionType == 1) {
                    actionAmount = actingUnit.growthLevel * actingUnit.manaGrowth + 25;
                }
                if (actionType == 5 || actionType == 10 || actionType == 9 || actionType == 6 || actionType == 8) {
                    actionAmount = actingUnit.growthLevel * 5 + 30;
                }
                if (actionType == 11) {
                    actionAmount = 25;
                }
                if (actionType == 12) {
                    actionAmount = 30;
                }
                if (actionType == 7) {
                    actionAmount = actingUnit.growthLevel * 5;
                }
                // Actions 13, 2 and 4 scale with the attacker's calcMaxHealth and 3 with its
                // calcMaxMana. They are applied to actionTarget as restores below.
                if (actionType == 13) {
                    actionAmount = actingUnit.calcMaxHealth() * 2 / 3;
                }
                if (actionType == 2 || actionType == 4) {
                    actionAmount = actingUnit.calcMaxHealth() / 3;
                }
                if (actionType == 3) {
                    actionAmount = actingUnit.calcMaxMana();
                }
            }
            // For the first 1000 ms only the number is drawn, moving up one pixel per frame as
            // amountOffsetY goes negative. The effects apply once afterwards, and amountOffsetY returns to
            // 0.
            if (resultShowing) {
                if (elapsedMs < 1000L) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    String amountText = "" + actionAmount;
                    graphics.setFont(largeFont);
                    if (actionType == 0 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7 || actionType == 8 || actionType == 9 || actionType == 10 || actionType == 12) {
                        // Damage-type amounts use one colour pair and restores another. The number
                        // is placed over the target's cell one row up, plus 12 pixels, and drifts
                        // with amountOffsetY.
                        drawOutlinedText(graphics, amountText, font, DataReader.actionTarget.column * 24 + 3 - scrollX, amountOffsetY + (DataReader.actionTarget.row - 1) * 24 + 12 - scrollY, 15724288, 13570064, 20);
                    } else {
                        drawOutlinedText(graphics, amountText, font, DataReader.actionTarget.column * 24 + 3 - scrollX, amountOffsetY + (DataReader.actionTarget.row - 1) * 24 + 12 - scrollY, 6283247, 16191, 20);
                    }
                    -- amountOffsetY;
                } else {
                    // Health damage applies to 0, 1 and 5 to 10 only. 11 and 12 change evasion
                    // instead, and 2, 3, 4 and 13 restore.
                    if (actionType == 0 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7 || actionType == 8 || actionType == 9 || actionType == 10) {
                        DataReader.actionTarget.health -= actionAmount;
                    }
                    if (actionType == 11) {
                        actionTarget.evasion = actionTarget.evasion + actionAmount;
                    }
                    if (actionType == 12) {
                        actionTarget.evasion = actionTarget.evasion - actionAmount;
                    }
                    // evasion is held within -100 to 100 after every action, whatever changed it.
                    if (DataReader.actionTarget.evasion > 100) {
                        DataReader.actionTarget.evasion = 100;
                    }
                    if (DataReader.actionTarget.evasion < -100) {
                        DataReader.actionTarget.evasion = -100;
                    }
                    if (actionType == 7) {
                        DataReader.actionTarget.moveRange = 2;
                        DataReader.actionTarget.slowTurns = 2;
                    }
                    // The cap is applied after adding, so an overheal lands exactly on calcMaxHealth.
                    if (actionType == 2 || actionType == 13 || actionType == 4) {
                        DataReader.actionTarget.health += actionAmount;
                        if (DataReader.actionTarget.health > DataReader.actionTarget.calcMaxHealth()) {
                            DataReader.actionTarget.health = DataReader.actionTarget.calcMaxHealth();
                        }
                        // Actions 4 and 3 each use one count from itemCounts, the numbers listed
                        // beside itemNames in state 7.
                        if (actionType == 4) {
                            itemCounts[0] = itemCounts[0] - 1;
                        }
                    }
                    if (actionType == 3) {
                        DataReader.actionTarget.mana += actionAmount;
                        if (DataReader.actionTarget.mana > DataReader.actionTarget.calcMaxMana()) {
                            DataReader.actionTarget.mana = DataReader.actionTarget.calcMaxMana();
                        }
                        itemCounts[1] = itemCounts[1] - 1;
                    }
                    // Every action except 0, 3 and 4 costs getCostAt(skillCursor) from the
                    // attacker's mana. A cost larger than what remains leaves 0 rather than a
                    // negative value.
                    if (actionType == 2 || actionType == 1 || actionType == 5 || actionType == 6 || actionType == 7 || actionType == 8 || actionType == 9 || actionType == 13 || actionType == 12 || actionType == 11 || actionType == 10) {
                        DataReader.actingUnit.mana -= getCostAt(skillCursor);
                        if (DataReader.actingUnit.mana < 0) {
                            DataReader.actingUnit.mana = 0;
                        }
                    }
                    // Defeat clears unitPanelShown, which hides the unit panel. The unit is removed from
                    // opposingUnits and its cell mark, and its GameObject index is appended to
                    // removedObjectIds.
                    if (DataReader.actionTarget.health <= 0) {
                        unitPanelShown = false;
                        // Three bytes are appended per defeated unit while activeUnits.aiControlled.
                        // Each value is cast to byte, so anything above 127 wraps negative.
                        if (activeUnits.aiControlled) {
                            saveBuffer[saveIndex] = (byte) DataReader.actionTarget.typeId;
                            ++saveIndex;
                            saveBuffer[saveIndex] = (byte) DataReader.actionTarget.growthLevel;
                            ++saveIndex;
                            saveBuffer[saveIndex] = (byte) DataReader.actionTarget.experience;
                            ++saveIndex;
                        }
                        // leaderDefeated is checked in state 8, on the activeUnits.aiControlled path, to
                        // start the exit transition.
                        if (DataReader.actionTarget.typeId == 1) {
                            leaderDefeated = true;
                        }
                        opposingUnits.removeElement(DataReader.actionTarget);
                        removedObjectIds[removedCount] = DataReader.actionTarget.objectIndex;
                        ++removedCount;
                        opposingUnits.marks[DataReader.actionTarget.row][DataReader.actionTarget.column] = false;
                        defeatBlinking = true;
                        elapsedMs = 0L;
                        actingUnit.experience = actingUnit.experience + 15;
                        if (DataReader.actionTarget.growthLevel >= actingUnit.growthLevel) {
                            actingUnit.experience = actingUnit.experience + (DataReader.actionTarget.growthLevel - actingUnit.growthLevel) * 4;
                        }
                        // A kind-2 record tied to the defeated unit runs its script at once
                        // through runner.run(). Clearing the record and triggerRecord afterwards
                        // keeps it from firing twice. The early return repeats the common exit
                        // below, so that exit is not run a second time.
                        if (DataReader.actionTarget.triggerRecord != -1 && ScriptRunner.records[DataReader.actionTarget.triggerRecord][1] == 2) {
                            ScriptRunner.startScript(ScriptRunner.records[DataReader.actionTarget.triggerRecord][3]);
                            runner.run();
                            ScriptRunner.records[DataReader.actionTarget.triggerRecord][0] = -1;
                            DataReader.actionTarget.triggerRecord = -1;
                            setStage(8);
                            resultShowing = false;
                            amountOffsetY = 0;
                            return;
                        }
                    }
                    setStage(8);
                    resultShowing = false;
                    amountOffsetY = 0;
                }
            }
        }
        if (state == 8) {
            // The defeated unit blinks: its visibility flips every 70 ms and stops after the ninth
            // flip (defeatBlinkCount counts 1 to 9). That odd count leaves it opposite to how it
            // started.
            if (defeatBlinking) {
                if (elapsedMs > 70L) {
                    GameObject.objects[DataReader.actionTarget.objectIndex].active = !GameObject.objects[DataReader.actionTarget.objectIndex].active;
                    ++defeatBlinkCount;
                    elapsedMs = 0L;
                    if (defeatBlinkCount > 8) {
                        defeatBlinking = false;
                    }
                }
            } else {
                // defeatBlinkCount serves only as the blink counter here, cleared for the next defeat.
                defeatBlinkCount = 0;
                // actionType returns to the plain attack for the next action.
                actionType = 0;
                // The cursor object reappears and the cursor returns to the actor.
                GameObject.objects[0].active = true;
                cursorColumn = actingUnit.column;
                curRow = actingUnit.row;
                // Only one level is gained per pass: experience 230 becomes one level up with 130 left,
                // which stays above 100 until the next pass through here.
                if (actingUnit.experience > 100) {
                    ++actingUnit.growthLevel;
                    actingUnit.experience -= 100;
                    actingUnit.updateStats();
                    // Object 3 plays the level-up effect. Both level-up cases place it at
                    // actingUnit's position.
                    GameObject.objects[3].active = true;
                    GameObject.objects[3].loop = false;
                    GameObject.objects[3].setAnimation(0, true);
                    GameObject.objects[3].posX = GameObject.objects[actingUnit.objectIndex].posX;
                    GameObject.objects[3].posY = GameObject.objects[actingUnit.objectIndex].posY;
                }
                if (actionTarget.experience > 100) {
                    ++actionTarget.growthLevel;
                    actionTarget.experience -= 100;
                    actionTarget.updateStats();
                    GameObject.objects[3].active = true;
                    GameObject.objects[3].loop = false;
                    GameObject.objects[3].setAnimation(0, true);
                    GameObject.objects[3].posX = GameObject.objects[actingUnit.objectIndex].posX;
                    GameObject.objects[3].posY = GameObject.objects[actingUnit.objectIndex].posY;
                }
                // While activeUnits.aiControlled, the acting unit is spent and control returns to state
                // 0. Otherwise the phase moves to state 9.
                if (activeUnits.aiControlled) {
                    elapsedMs = 0L;
                    actingUnit.ready = false;
                    GameObject.objects[actingUnit.objectIndex].grayedOut = true;
                    setIdleAnim(actingUnit.objectIndex);
                    setStage(0);
                    cancelArmed = false;
                    GameObject.objects[0].setAnimation(0, true);
                    if (leaderDefeated) {
                        startTransition(false, 0);
                        exitRequested = true;
                        elapsedMs = 0L;
                    }
                } else {
                    setStage(9);
                    actionCommitted = true;
                    GameObject.objects[0].setAnimation(4, true);
                }
            }
        }
    }

    // Picks the description of the n-th skill the selected unit has unlocked.
    private static void loadSkillDescription(int n) {
        // n counts unlocked skills only (skillUnlockLevels[i] no higher than growthLevel), in the same row
        // order drawn in state 6. If n is past the last unlocked skill, textLines keeps its
        // previous value.
        int unlocked = 0;
        for (int i = 0; i < ParserTables.skillDescriptions.length; ++i) {
            if (actingUnit.skillUnlockLevels[i] > actingUnit.growthLevel) continue;
            if (unlocked == n) {
                // Skills 0 and 2, 3, 5, 6, 7 get a three-row table whose third row holds the
                // computed amount. drawBattleHud prints that amount as a number instead of a third
                // text line.
                if (i == 0) {
                    textLines = new int[][]{new int[]{64, 25, 24, 41, 23, 25, 0, 0, 41}, new int[]{25, 34, 25, 33, 45, 73, 39, 0, 54, 62, 0, 0, 58}, new int[]{actingUnit.growthLevel * actingUnit.manaGrowth + 25}};
                    return;
                }
                if (i == 2 || i == 3 || i == 5 || i == 6 || i == 7) {
                    textLines = new int[][]{new int[]{64, 25, 24, 41, 23, 25, 0, 0, 41}, new int[]{25, 34, 25, 33, 45, 73, 39, 0, 54, 62, 0, 0, 58}, new int[]{actingUnit.growthLevel * 5 + 30}};
                    return;
                }
                textLines = ParserTables.skillDescriptions[i];
                return;
            }
            ++unlocked;
        }
    }

    private void drawBattleHud() {
        int first = 0;
        int second = 0;
        int third = 0;
        // The panel and popup sit on opposite screen edges: when panYTiles < 2 the info panel goes
        // to the bottom, otherwise the hit-chance popup does. panXTiles above 4 moves the popup to
        // the left side.
        int popupX = panXTiles > 4 ? 16 : 208;
        int popupY = 0;
        int panelY = 0;
        if (panYTiles < 2) {
            panelY = 270;
        } else {
            popupY = 288;
        }
        if (unitPanelShown) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(5141617);
            graphics.fillRect(32, panelY, 176, 50);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (hudUnit != null) {
                // hudUnit's object is drawn inside the panel with mode 5, followed by its name and
                // level.
                GameObject.objects[hudUnit.objectIndex].draw(graphics, 47, panelY + 36, 5);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.setFont(font);
                textRenderer.drawGlyphs(graphics, hudUnit.nameGlyphs, 62, panelY + 8, 20);
                String levelText = "" + hudUnit.growthLevel;
                // The level is drawn with the bitmap font in levelFontImage.
                drawText(graphics, 51, panelY + 19, levelText, levelFontImage);
            } else {
                GameObject.objects[2].draw(graphics, 47, panelY + 36, 5);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Evasion, health and mana values follow their labels on one row.
            textRenderer.drawGlyphs(graphics, texts[0], 62, panelY + 25, 20);
            textRenderer.drawNumber(graphics, 0, hudUnit.evasion, 89, panelY + 25);
            textRenderer.drawGlyphs(graphics, texts[1], 112, panelY + 25, 20);
            textRenderer.drawNumber(graphics, 0, hudUnit.health, 131, panelY + 25);
            textRenderer.drawGlyphs(graphics, texts[2], 162, panelY + 25, 20);
            textRenderer.drawNumber(graphics, 0, hudUnit.mana, 184, panelY + 25);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The experience bar maps experience onto the 134-pixel inside of the frame: experience 50 fills
            // 67 pixels.
            int barWidth = hudUnit.experience * 134 / 100;
            graphics.setColor(11119017);
            // The frame is 136 by 5 pixels; the fill starts one pixel inside it.
            graphics.drawRect(62, panelY + 41, 135, 4);
            graphics.setColor(2003199);
            graphics.fillRect(63, panelY + 42, barWidth, 3);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 32, panelY);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 192, panelY);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 32, panelY + 34);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 192, panelY + 34);
            for (int i = 1; i < 10; ++i) {
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32 + i * 16, panelY);
                Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32 + i * 16, panelY + 47);
            }
            Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 32, panelY + 10);
            Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 8192, 192, panelY + 10);
            Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 32, panelY + 20);
            Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 8192, 192, panelY + 20);
        }
        switch (state) {
            case 6: {
                // The skill list is hidden while a message box is open, for example after a
                // refused skill.
                if (messageBoxOpen) break;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(5141617);
                graphics.fillRect(70, 10, 96, 158);
                Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 70, 10);
                Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 150, 10);
                Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 70, 152);
                Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 150, 152);
                // Top and bottom edge tiles of the skill box.
                for (int i = 1; i < 5; ++i) {
                    Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 48 + i * 16 + 22, 10);
                    Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 48 + i * 16 + 22, 165);
                }
                for (int i = 1; i < 5; ++i) {
                    Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 48 + i * 16 + 22, 10);
                    Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 48 + i * 16 + 22, 165);
                }
                // Left and right edge tiles of the skill box.
                for (int i = 1; i < 9; ++i) {
                    Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 70, 32 + i * 16 - 22);
                    Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 163, 32 + i * 16 - 22);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(17465);
                // skillCursor counts only unlocked rows, like loadSkillDescription, so the highlight and
                // the description refer to the same skill.
                graphics.fillRoundRect(84, 16 + skillCursor * 11, 72, 11, 7, 7);
                graphics.setColor(16777215);
                graphics.setFont(font);
                int row = 0;
                for (int i = 0; i < ParserTables.skillNames.length; ++i) {
                    if (actingUnit.skillUnlockLevels[i] > actingUnit.growthLevel) continue;
                    // Row r of unlocked skills is drawn at y 18 + r * 11, the same spacing as the
                    // highlight at 16 + skillCursor * 11.
                    textRenderer.drawGlyphs(graphics, ParserTables.skillNames[i], 118, 40 + row * 11 - 22, 17);
                    // Each skill shows mana divided by skillCosts[i], rounded down: mana
                    // 50 with cost 12 shows 4.
                    textRenderer.drawNumber(graphics, 0, actingUnit.mana / ParserTables.skillCosts[i], 148, 40 + row * 11 - 22);
                    ++row;
                }
                loadSkillDescription(skillCursor);
                // The description box is clipped to the top-left 176 by 208 area.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(2314573);
                graphics.fillRect(74, 120, 88, 40);
                graphics.setColor(16777215);
                int lineCount = textLines.length;
                if (textLines.length == 3) {
                    lineCount = 2;
                    textRenderer.drawNumber(graphics, 0, textLines[2][0], 122, 129);
                }
                for (int j = 0; j < lineCount; ++j) {
                    textRenderer.drawGlyphs(graphics, textLines[j], 87, 160 + j * 12 - 22, 36);
                }
                Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 225, 307);
                break;
            }
        }
        switch (state) {
            // Item list for state 7, one row per entry of itemNames.
            case 7: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(5141617);
                graphics.fillRect(70, 10, 96, 144);
                Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 70, 10);
                Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 150, 10);
                Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 70, 138);
                Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 150, 138);
                for (int j = 1; j < 5; ++j) {
                    Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 48 + j * 16 + 22, 10);
                    Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 48 + j * 16 + 22, 151);
                }
                for (int k = 1; k < 8; ++k) {
                    Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 70, 32 + k * 16 - 22);
                    Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 163, 32 + k * 16 - 22);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setFont(font);
                graphics.setColor(17465);
                // Highlight y is 16 + menuCursor * 11, matching rows at 18 + j * 11.
                graphics.fillRoundRect(82, 38 + menuCursor * 11 - 22, 72, 11, 7, 7);
                graphics.setColor(16777215);
                graphics.setFont(font);
                for (int j = 0; j < itemNames.length; ++j) {
                    textRenderer.drawGlyphs(graphics, itemNames[j], 92, 40 + j * 11 - 22, 20);
                    textRenderer.drawNumber(graphics, 0, itemCounts[j], 137, 40 + j * 11 - 22);
                }
                graphics.setColor(2314573);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(74, 105, 88, 40);
                // The description follows menuCursor.
                textRenderer.drawGlyphs(graphics, itemDescriptions[menuCursor], 86, 128, 36);
                Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 225, 307);
                break;
            }
        }
        // The hit-chance popup appears only for a plain attack being aimed in state 4, not during
        // a scripted walk.
        if (state == 4 && !scriptedMoveActive && actionType == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(5141617);
            graphics.fillRect(popupX - 16, popupY, 48, 32);
            graphics.setColor(16777215);
            graphics.setFont(font);
            graphics.drawString(hitChance + "%", popupX + 8, popupY + 11, 17);
            Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, popupX, popupY);
            Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 16384, popupX, popupY + 16);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, popupX - 16, popupY);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, popupX + 16, popupY);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, popupX - 16, popupY + 16);
            Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, popupX + 16, popupY + 16);
        }
        switch (state) {
            case 3: {
                // Icons open 6 pixels a frame up to 18.
                actionIconClip = actionIconClip < 18 ? (actionIconClip += 6) : 18;
                // On the bottom row the icons move up one cell and on the top row down one cell,
                // so they stay on screen.
                int offsetY = actingUnit.row == mapHeight - 1 ? 24 : (actingUnit.row == 0 ? -24 : 0);
                // Within three columns of the right edge the icons shift 90 pixels left.
                int offsetX = actingUnit.column > mapWidth - 4 ? -90 : 0;
                // Each icon is one 18-pixel cell of actionIconImage. The clip sets where it appears
                // and the draw offset picks the cell: drawing at x - 18 inside a clip at x shows
                // the second column. cancelArmed, unitsInRange and hasUnlockedSkill choose between
                // rows of the sheet.
                graphics.setClip(actingUnit.column * 24 + offsetX - scrollX + 48, actingUnit.row * 24 - offsetY - scrollY, actionIconClip, actionIconClip);
                // The icons form a cross around x + 48. This right-middle icon shows sheet column
                // 0, row 0 before the unit walks and row 1 after (cancelArmed).
                graphics.drawImage(actionIconImage, actingUnit.column * 24 + offsetX - scrollX + 48, !cancelArmed ? actingUnit.row * 24 - offsetY - scrollY : actingUnit.row * 24 - offsetY - scrollY - 18, 0);
                // Icon above the centre: sheet column 1, row 0 when targets are in range and row 1
                // when none are.
                graphics.setClip(actingUnit.column * 24 + offsetX - scrollX + 48, actingUnit.row * 24 - offsetY - scrollY - 18, actionIconClip, actionIconClip);
                graphics.drawImage(actionIconImage, actingUnit.column * 24 + offsetX - scrollX + 48 - 18, unitsInRange.size() != 0 ? actingUnit.row * 24 - offsetY - scrollY - 18 : actingUnit.row * 24 - offsetY - scrollY - 36, 0);
                // Icon below the centre: sheet column 4, row 0.
                graphics.setClip(actingUnit.column * 24 + offsetX - scrollX + 48, actingUnit.row * 24 - offsetY - scrollY + 18, actionIconClip, actionIconClip);
                graphics.drawImage(actionIconImage, actingUnit.column * 24 + offsetX - scrollX + 48 - 72, actingUnit.row * 24 - offsetY - scrollY + 18, 0);
                // Icon left of the centre: sheet column 2, row 0 with an unlocked skill and row 1
                // without.
                graphics.setClip(actingUnit.column * 24 + offsetX - scrollX + 30, actingUnit.row * 24 - offsetY - scrollY, actionIconClip, actionIconClip);
                graphics.drawImage(actionIconImage, actingUnit.column * 24 + offsetX - scrollX + 30 - 36, hasUnlockedSkill ? actingUnit.row * 24 - offsetY - scrollY : actingUnit.row * 24 - offsetY - scrollY - 18, 0);
                // Icon right of the centre: sheet column 3, row 0.
                graphics.setClip(actingUnit.column * 24 + offsetX - scrollX + 66, actingUnit.row * 24 - offsetY - scrollY, actionIconClip, actionIconClip);
                graphics.drawImage(actionIconImage, actingUnit.column * 24 + offsetX - scrollX + 66 - 54, actingUnit.row * 24 - offsetY - scrollY, 0);
                Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 225, 307);
                break;
            }
        }
    }

    /**
     * Keeps the move range visible during a walk, with the same marker growth as state 1.
     */
    private void drawMoveRange() {
        if (!cancelArmed) {
            spriteClip = spriteClip < 24 ? (spriteClip += 8) : 24;
            for (int n = 0; n < mapHeight; ++n) {
                for (int i = 0; i < mapWidth; ++i) {
                    // -1 marks a cell with no overlay; reachMap is indexed [row][column].
                    if (reachMap[n][i] == -1) continue;
                    // The clip is a spriteClip-sized square centred on the cell.
                    graphics.setClip(i * 24 - scrollX + 12 - spriteClip / 2, n * 24 - scrollY + 12 - spriteClip / 2, spriteClip, spriteClip);
                    DirectUtils.getDirectGraphics(graphics).drawImage(moveRangeImage, i * 24 - scrollX, n * 24 - scrollY, 0, 0);
                }
            }
        }
    }

	private void drawMapOverlays() {

		// Nothing is drawn under the info panel.
		if (infoPanelOpen) return;

		switch (state) {
			case 1:
				if(!scriptedMoveActive){
					spriteClip = spriteClip < 24 ? spriteClip + 8 : 24;
					for(int tileRow=0;tileRow<mapHeight;tileRow++) {
						for(int tileCol=0;tileCol<mapWidth;tileCol++) {
							if(reachMap[tileRow][tileCol]==-1) continue;
							graphics.setClip(tileCol*24-scrollX + 12 - spriteClip/2, tileRow*24-scrollY + 12 - spriteClip/2, spriteClip, spriteClip);
							DirectUtils.getDirectGraphics(graphics).drawImage(moveRangeImage, tileCol*24-scrollX, tileRow*24-scrollY, 0, 0);
						}
					}
				}

				// Path segments are drawn in one colour over the whole screen.
				graphics.setColor(0xffe99f);
				graphics.setClip(0,0,screenWidth,screenHeight);
				for (int j = 1; j < pathSteps.size(); j++) {
					byte[] pathCell = (byte[]) pathSteps.elementAt(j),  prevCell = (byte[]) pathSteps.elementAt(j - 1);
					if(scriptedMoveActive) continue;
					// Same column: an 8 by 30 bar joins the two cells, always drawn from the upper
					// one.
					if (pathCell[1] == prevCell[1]) {
						if(pathCell[0] < prevCell[0]) graphics.fillRect(pathCell[1] * 24 + 9 - scrollX + viewOffsetX, pathCell[0] * 24 + 9 - scrollY + viewOffsetY, 8, 30);
						else graphics.fillRect(pathCell[1] * 24 + 9 - scrollX + viewOffsetX, (pathCell[0] * 24 + 9 - 24) - scrollY + viewOffsetY, 8, 30);
					}
					else {
						// Same row: a 30 by 8 bar joins the two cells, always drawn from the left
						// one.
						if(pathCell[1] > prevCell[1]) graphics.fillRect(pathCell[1] * 24 + 9 - 24 - scrollX + viewOffsetX, pathCell[0] * 24 + 9 - scrollY + viewOffsetY, 30, 8);
						else graphics.fillRect(pathCell[1] * 24 + 9 - scrollX + viewOffsetX, pathCell[0] * 24 + 9 - scrollY + viewOffsetY, 30, 8);
					}

					// The arrow is drawn on element 0, the cursor cell.
					if(j==1) {
						graphics.drawImage(arrowImage, prevCell[1] * 24 - scrollX + viewOffsetX, prevCell[0] * 24 - scrollY + viewOffsetY, 20);
					}
				}
				break;
			case 2:
				if(!scriptedMoveActive) drawMoveRange();
				if(pathSteps!=null){
					byte[] pathCell = (byte[]) pathSteps.lastElement();
					// The unit moves 4 pixels per frame on each axis, so one cell takes 6 frames.
					if (walkPixelX != pathCell[1] * 24) walkPixelX = walkPixelX < pathCell[1] * 24? walkPixelX+4: walkPixelX-4;
					if (walkPixelY != pathCell[0] * 24) walkPixelY = walkPixelY < pathCell[0] * 24? walkPixelY+4: walkPixelY-4;

					// On reaching the last element, the cursor follows the unit and that element
					// is removed. The direction to the next cell picks the walk animation: larger
					// x gives 5, smaller x 7, larger y 3, smaller y 1.
					if (walkPixelX == pathCell[1] * 24 && walkPixelY == pathCell[0] * 24) {
						cursorColumn = pathCell[1];
						curRow = pathCell[0];
						pathSteps.removeElement(pathSteps.lastElement());
						if(pathSteps.size()!=0) {
							pathCell = (byte[]) pathSteps.lastElement();
							if (walkPixelX != pathCell[1] * 24)
								GameObject.objects[actingUnit.objectIndex].setAnimation(walkPixelX < pathCell[1] * 24 ? 5: 7, true);
							if (walkPixelY != pathCell[0] * 24)
								GameObject.objects[actingUnit.objectIndex].setAnimation(walkPixelY < pathCell[0] * 24 ? 3:1, true);
						}
					}
					// When the path is empty, the unit's column and row take the final cell.
					if(pathSteps.size()==0) {
						actingUnit.column = pathCell[1];
						actingUnit.row = pathCell[0];
						// This must run after column and row take the new cell and before
						// anchorColumn and anchorRow are overwritten. It clears the mark at the old
						// cell and sets it at the new one.
						moveOccupancyMark();
						// A player unit opens the action menu, with attack targets listed again
						// for the new cell.
						if(!activeUnits.aiControlled && !scriptedMoveActive){
							buildReachable(true);
							setStage(3);
						}
						else{
							// AI and scripted moves go to state 4. With targets in range, the
							// cursor and HUD jump to actionTarget and the hit chance is set.
							setStage(4);
							if(unitsInRange.size()!=0){
								cursorColumn = actionTarget.column;
								curRow = actionTarget.row;
								hudUnit = actionTarget;
								unitPanelShown = true;
								if(actionType==2) {
									GameObject.objects[0].setAnimation(3, true);
									hitChance = 100;
								}
								else {
									GameObject.objects[0].setAnimation(2, true);
									computeHitChance(actionTarget.column,actionTarget.row,actingUnit.column,actingUnit.row);
								}
								faceTarget();
							}
							elapsedMs = 0;
						}
						// cancelArmed records that this unit has moved.
						cancelArmed = true;
						GameObject.objects[0].active = true;
						anchorColumn = pathCell[1];
						anchorRow = pathCell[0];
					}
					// Objects are anchored at the bottom centre of their cell: x + 12 and y + 24.
					GameObject.objects[actingUnit.objectIndex].posX = walkPixelX + 24/2;
					GameObject.objects[actingUnit.objectIndex].posY = walkPixelY + 24;
				}
				break;
			case 4:
				spriteClip = spriteClip < 24 ? spriteClip + 8 : 24;
				// rangeOffsets holds (column, row) offset pairs from the selected unit, so its length
				// must be even.
				for(int rangeIndex=0;rangeIndex<rangeOffsets.length;rangeIndex+=2) {
					graphics.setClip((actingUnit.column+rangeOffsets[rangeIndex])*24-scrollX + 12 - spriteClip/2, (actingUnit.row+rangeOffsets[rangeIndex+1])*24-scrollY + 12 - spriteClip/2, spriteClip, spriteClip);
					DirectUtils.getDirectGraphics(graphics).drawImage(attackRangeImage, (actingUnit.column+rangeOffsets[rangeIndex])*24-scrollX, (actingUnit.row+rangeOffsets[rangeIndex+1])*24-scrollY, 0, 0);
				}
				break;
			default:
				break;
		}

		if(trailEffects.size()==0) return;
		// Marks are drawn from index 1 on, each clipped to 13 by 10 pixels.
		for (int i = 1; i < trailEffects.size(); i++) {
			int[] pt = (int[]) trailEffects.elementAt(i);
			graphics.setClip(pt[0] + viewOffsetX + 6 - scrollX, pt[1] + viewOffsetY + 6 - scrollY, 13, 10);
			// Age picks the frame column, since the image shifts 13 pixels left per age step. Ages
			// -2 and -1 leave the sheet to the right of the clip and draw nothing, while ages 0 to
			// 3 show columns 0 to 3.
			graphics.drawImage(trailImage,pt[0] + 6 - scrollX + viewOffsetX - 13 * pt[2], pt[1] + 6 - scrollY + viewOffsetY, 20);
		}
	}

	private static void moveOccupancyMark() {
		// marks are indexed [row][column]; anchorRow and anchorColumn hold the old cell. Units
		// with team 0 use playerUnits' marks; all others use enemyUnits'.
		if(actingUnit.team==0) playerUnits.marks[anchorRow][anchorColumn] = false;
		else enemyUnits.marks[anchorRow][anchorColumn] = false;

		if(actingUnit.team==0) playerUnits.marks[actingUnit.row][actingUnit.column] = true;
		else enemyUnits.marks[actingUnit.row][actingUnit.column] = true;
	}

	private void drawSlidePanel(){
		// The panel draws only after the camera has settled on the speaker.
		if(!speechPanelVisible) return;
		if(speechPending){
			// The held key acts only once the text reveal has reached the target for the current
			// page. It then turns to the next two-line page, using up one of pagesLeft, or, with
			// no pages left, starts the slide-out.
			if(isKeyHeld(65568) && textRevealHeight == panelPage*2*lineHeight){
				if(pagesLeft>0){
					pagesLeft--;
					panelPage++;
				}
				else{
					panelPage = 0;
					panelClosing = true;
				}
			}
			if(!panelClosing){
				// panelSlideSpeed is the speed and drops by one each frame, never below 1. From
				// the reset values 64 and 12 the offset runs 53, 43, 34, 26, 19, 13, 8, 4, 1, -1,
				// and is then clamped to 0.
				if(panelSlideOffset>0){
					panelSlideSpeed--;
					if(panelSlideSpeed<=0) panelSlideSpeed = 1;
					panelSlideOffset-=panelSlideSpeed;
				}
				else panelSlideOffset = 0;
			}
			else{
				if(panelSlideOffset<64){
					panelSlideSpeed++;
					panelSlideOffset+=panelSlideSpeed;
				}
				else{
					speechPanelVisible = false;
					speechPending = false;
					if(rewardDialogue) rewardDialogue = false;
					panelSlideSpeed = 12;
					panelSlideOffset = 64;
					panelClosing = false;
					scriptResumePending = true;
				}
			}
			graphics.setClip(0,0,screenWidth,screenHeight);
			graphics.setColor(0x4e7471);
			// Panel box and border, pushed down by panelSlideOffset.
			graphics.fillRect(32,272+panelSlideOffset,176,50);
			for(int i1=1;i1<10;i1++){
				Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32+i1*16, 272+panelSlideOffset);
				Sprite.drawSprite(graphics, borderImage, 16, 0, 16, 16, 0, 32+i1*16, 317+panelSlideOffset);
			}
			Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 0, 32, 272+panelSlideOffset);
			Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 8192, 192, 272+panelSlideOffset);
			Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 16384, 32, 304+panelSlideOffset);
			Sprite.drawSprite(graphics, borderImage, 0, 0, 16, 16, 24576, 192, 304+panelSlideOffset);
			Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 32, 288+panelSlideOffset);
			Sprite.drawSprite(graphics, borderImage, 0, 16, 16, 16, 0, 205, 288+panelSlideOffset);
			graphics.setClip(0,0,screenWidth,screenHeight);
			// In state 8 the speaker is the target, otherwise the actor; reward speech always uses
			// the actor.
			UnitStats unit = state==8? actionTarget: actingUnit;
			if(rewardDialogue) unit = actingUnit;
			// The image column comes from portrait, which is 1-based.
			Sprite.drawSprite(graphics, portraitImage, (unit.portrait-1)*24, 0, 24, 24, 0, 40, 284+panelSlideOffset);
			graphics.setColor(0xffffff);
			// Text is drawn only once the panel is fully in.
			if(panelSlideOffset==0){
				// Text is revealed 9 pixels a frame, two lines per page. With lineHeight 12 and
				// panelPage 1 the target is 24, and textRevealHeight runs 9, 18, 24.
				textRevealHeight = textRevealHeight<panelPage*2*lineHeight? textRevealHeight+9: panelPage*2*lineHeight;
				int firstLine = (textRevealHeight/lineHeight+1)/2*2;
				int lineCount = 1;
				// Only one line is drawn when firstLine is the sheet's last line.
				if(firstLine<textLines.length-1) lineCount = 2;
				for(int i1=0;i1<lineCount;i1++){
					textRenderer.drawGlyphs(graphics, textLines[firstLine+i1], 72, 284+i1*lineHeight, 20);
				}
			}
		}
	}

	// Sets up transition effect effectType (-2 picks one of the first three at random);
	// reveal selects the direction: true uncovers the screen, false covers it.
	private static void startTransition(boolean reveal, int effectType){
		// A new generator is made for each call.
		Random random = new Random();
		// Math.abs of nextInt() % 3 gives 0, 1 or 2.
		if(effectType==-2) effectType = Math.abs(random.nextInt()%3);
		transitionType = effectType;
		switch(transitionType){
			case 0: // '\0'
				// Case 0: 12 bars at 20-pixel pitch whose width steps by 1 between 0 and 20.
				transitionPitchX = 20;
				if(reveal){
					transitionTargetWidth = 0;
					transitionWidth = 20;
				}
				else{
					transitionTargetWidth = 20;
					transitionWidth = 0;
				}
				transitionCellCount = 12;
				transitionPitchY = 0;
				transitionHeight = 0;
				transitionWidthStep = 1;
				break;

			case 1: // '\001'
				// Case 1: 10 bands at 15-pixel pitch whose height steps by 1 between 0 and 15.
				if(reveal){
					transitionTargetHeight = 0;
					transitionHeight = 15;
				}
				else{
					transitionTargetHeight = 15;
					transitionHeight = 0;
				}
				transitionPitchY = 15;
				transitionCellCount = 10;
				transitionWidth = 0;
				transitionPitchX = 0;
				transitionHeightStep = 1;
				break;

			case 2: // '\002'
				// Case 2: a 12 by 12 grid of cells at 20-pixel pitch, both sizes stepping by 1
				// between 0 and 20.
				if(reveal){
					transitionTargetWidth = 0;
					transitionTargetHeight = 0;
					transitionHeight = 20;
					transitionWidth = 20;
				}
				else{
					transitionTargetWidth = 20;
					transitionTargetHeight = 20;
					transitionHeight = 0;
					transitionWidth = 0;
				}
				transitionPitchX = 20;
				transitionPitchY = 20;
				transitionCellCount = 12;
				transitionWidthStep = 1;
				transitionHeightStep = 1;
				break;

			case 3: // '\003'
				// Case 3: 120 one-pixel rows whose width steps by 10, even rows from the left edge
				// and odd rows from the right.
				if(reveal){
					transitionWidth = screenWidth;
					transitionTargetWidth = -5;
				}
				else{
					transitionWidth = 0;
					transitionTargetWidth = screenWidth+5;
				}
				transitionPitchX = screenWidth;
				transitionPitchY = 1;
				transitionRowCount = 120;
				transitionWidthStep = 10;
				break;

			case 4: // '\004'
				// Case 4: 240 one-pixel columns whose height steps by 5, even columns from the top
				// and odd columns from the bottom.
				if(reveal){
					transitionHeight = screenHeight;
					transitionTargetHeight = -10;
				}
				else{
					transitionHeight = 0;
					transitionTargetHeight = screenHeight+10;
				}
				transitionPitchY = screenHeight;
				transitionPitchX = 1;
				transitionColumnCount = 240;
				transitionHeightStep = 5;
				break;
		}
	}

	private void updateTransition(long waitMs){
		// Each stage waits waitMs milliseconds of elapsedMs and then resets it. With hasTitleCard set,
		// effect 4 runs before the final effect 0.
		if(elapsedMs > waitMs && crawlDone) {
			crawlDone = false;
			if(!hasTitleCard){
				exitRequested = true;
				startTransition(true, 0);
			} else {
				titleCardShown = true;
				startTransition(true, 4);
			}
			elapsedMs = 0;
		}
		// Stage after the title card: one more reveal, then the exit stage.
		if(elapsedMs > waitMs && titleCardShown){
			titleCardShown = false;
			elapsedMs = 0;
			startTransition(true, 0);
			exitRequested = true;
		}

		// Exit stage. transitionType -1 stops drawTransition from calling back here until a branch
		// below starts a new effect; the retry and ending branches also set exitRequested again,
		// so after that reveal's wait this stage runs once more and only clears the effect.
		if(elapsedMs > waitMs && exitRequested) {
			exitRequested = false;
			transitionType 	= -1;
			elapsedMs	= 0;
			// A fallen leader releases the chapter and opens the retry prompt on screen 6.
			if(leaderDefeated){
				leaderDefeated = false;
				releaseResources();
				startTransition(true, 0);
				setScreen(6);
				exitRequested 	= true;
				confirmPending	= true;
			}
			// Winning chapter 11 releases the chapter and opens the ending credits on screen 6.
			if(endingPending){
				endingPending = false;
				releaseResources();
				startTransition(true, 0);
				setScreen(6);
				exitRequested 	= true;
				endingCreditsOpen	= true;
				creditLinesY = 0;
				creditLines = ParserTables.endingLines;
				chapterWon = false;
			}
			// A won chapter appends the surviving player units to saveBuffer, hands it to
			// decodeBuffer, releases the chapter and runs the victory record's script with loading
			// reset to stage 30.
			if(chapterWon) {
				for(int j = 0; j < playerUnits.size(); j++) {
					UnitStats playerUnit = (UnitStats)playerUnits.elementAt(j);
					DataReader.saveBuffer[DataReader.saveIndex] = (byte)(playerUnit).typeId;
					DataReader.saveIndex++;
					DataReader.saveBuffer[DataReader.saveIndex] = (byte)(playerUnit).growthLevel;
					DataReader.saveIndex++;
					DataReader.saveBuffer[DataReader.saveIndex] = (byte)(playerUnit).experience;
					DataReader.saveIndex++;
				}
				DataReader.decodeBuffer = DataReader.saveBuffer;
				DataReader.saveBuffer = null;
				DataReader.saveIndex = 0;
				DataReader.hasLoadData = true;
				releaseResources();
				setScreen(5);
				// recordIndex restarts at 0 so the next chapter's records fill the table from the
				// top; the victory record is still read below because only the index changed.
				ScriptRunner.recordIndex = 0;
				retrySavePending = true;
				ScriptRunner.startScript(ScriptRunner.records[victoryRecordIndex][3]);
				runner.run();
				ScriptRunner.records[victoryRecordIndex][0] = 0;
				loadingStage = 30;
				elapsedMs = 0;
				chapterWon = false;
				return;
			}
		}
	}

	private void drawTransition(Graphics graphics){
		// Each case steps its size toward the target, paints black bars or cells, and calls
		// updateTransition with its wait. Type -1 matches no case, so it draws nothing and never
		// calls updateTransition.
		switch(transitionType){
			case 2: // '\002'
				if(transitionHeight!=transitionTargetWidth){
					if(transitionHeight<transitionTargetHeight){
						transitionHeight+=transitionHeightStep;
						transitionWidth+=transitionWidthStep;
					}
					else{
						transitionHeight-=transitionHeightStep;
						transitionWidth-=transitionWidthStep;
					}
					// The grid is painted from the last cell back to the first.
					for(int gridRow = transitionCellCount - 1; gridRow >= 0; gridRow--)
						for(int i = transitionCellCount - 1; i >= 0; i--){
							graphics.setColor(0);
							graphics.fillRect(i*transitionPitchX, gridRow*transitionPitchY, transitionWidth, transitionHeight);
						}

				}
				else if(crawlDone){
					// Once the effect has finished, the screen is held black while crawlDone is
					// set, so the map stays hidden.
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				updateTransition(2500);
				break;

			case 1: // '\001'
				if(transitionHeight!=transitionTargetHeight) {
					if(transitionHeight>transitionTargetHeight) transitionHeight-=transitionHeightStep;
					else transitionHeight+=transitionHeightStep;
					for(int band = transitionCellCount - 1; band >= 0; band--){
						graphics.setColor(0);
						graphics.fillRect(0, band*transitionPitchY, screenWidth, transitionHeight);
						graphics.setClip(0,0,screenWidth,screenHeight);
					}
				} else if(crawlDone){
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				updateTransition(2500);
				break;

			case 0: // '\0'
				if(transitionWidth != transitionTargetWidth) {
					if(transitionWidth > transitionTargetWidth) transitionWidth -= transitionWidthStep;
					else transitionWidth += transitionWidthStep;
					for(int barIndex = transitionCellCount - 1; barIndex >= 0; barIndex--) {
						graphics.setColor(0);
						graphics.fillRect(barIndex * transitionPitchX, 0, transitionWidth, screenHeight);
					}
				} else if(crawlDone || chapterWon || leaderDefeated || endingPending){
					// Type 0 also holds the screen black during a win, a leader defeat or the
					// ending, until the exit stage changes screens.
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				updateTransition(1500);
				break;

			case 3: // '\003'
				if(transitionWidth != transitionTargetWidth) {
					if(transitionWidth < transitionTargetWidth) {
						transitionWidth += transitionWidthStep;
					} else {
						transitionWidth -= transitionWidthStep;
					}
					graphics.setColor(0);
					for(int lineIndex = transitionRowCount; --lineIndex >= 0;) {
						if((lineIndex & 1) == 0) {
							graphics.fillRect(0, lineIndex * transitionPitchY, transitionWidth, transitionPitchY);
						} else {
							graphics.fillRect(screenWidth - transitionWidth, lineIndex * transitionPitchY, transitionWidth, transitionPitchY);
						}
					}
				}
				updateTransition(2500);
				break;
			case 4: // '\004'
				if(transitionHeight != transitionTargetHeight) {
					if(transitionHeight < transitionTargetHeight) {
						transitionHeight += transitionHeightStep;
					} else {
						transitionHeight -= transitionHeightStep;
					}
					for(int columnIndex = transitionColumnCount; --columnIndex >= 0;) {
						if((columnIndex & 1) == 0) {
							graphics.fillRect(columnIndex * transitionPitchX, 0, transitionPitchX, transitionHeight);
						} else {
							graphics.fillRect(columnIndex * transitionPitchX, transitionPitchY - transitionHeight, transitionPitchX,transitionHeight);
						}
					}
				}
				updateTransition(2500);
				break;
		}
	}

    /**
     * Per-frame input handling: end-of-battle check, cursor movement and
     * all state-specific key handling.
     */
    private void handlePlayerInput() {

        // No input is taken while a unit walks.
        if (state == 2) {
            return;
        }

        if (crawlActive) {
            if (wasKeyPressed(131072)) {
                // crawlActive is cleared before the call, so startTransition always receives false here.
                crawlActive = false;
                crawlDone = true;
                elapsedMs = 0;
                startTransition(crawlActive, -2);
            }
            // All other input is ignored while the crawl runs.
            return;
        }

        //  Ignore all input while another screen or dialog is active.
        if (!crawlDone && !titleCardShown && !messageBoxOpen && !infoPanelOpen && !pauseMenuOpen) {

            // On the AI side's turn the player has no control.
            if (activeUnits.aiControlled) {
                return;
            }

            // Input stays off until a message box turns it back on.
            if (!inputEnabled) {
                return;
            }

            // allOwnersIdle stays true only if no unit in activeUnits has both its ready flag and
            // its object active. When it stays true, the turn passes through swapUnitLists.
            allOwnersIdle = true;
            for (int h = 0; h < activeUnits.size(); h++) {
                UnitStats unit = (UnitStats) (activeUnits.elementAt(h));
                if (unit.ready && GameObject.objects[unit.objectIndex].active) {
                    allOwnersIdle = false;
                }
            }
            //  ── Victory check ─────────────────────────────────────
            if (opposingUnits.size() == 0) {
                chapterWon = true;
                showMessage(texts[31]);
                cancelArmed = false;
                pathSteps.removeAllElements();
                return;
            }

            if (allOwnersIdle) {
                swapUnitLists();
            }

            // The hover lookup runs only once settledFrameCount passes 1, so after the cursor moves and
            // resets it to 0, it waits for the second settled frame.
            if (cameraSettled) {
                settledFrameCount++;
                if (settledFrameCount > 1) {
                    for (int v = 0; v < activeUnits.size(); v++) {
                        UnitStats unit = (UnitStats) (activeUnits.elementAt(v));
                        if (unit.column == cursorColumn && unit.row == curRow && GameObject.objects[unit.objectIndex].active) {
                            hudUnit = unit;
                            unitPanelShown = true;
                        }
                    }

                    for (int v = 0; v < opposingUnits.size(); v++) {
                        UnitStats unit = (UnitStats) (opposingUnits.elementAt(v));
                        if (unit.column == cursorColumn && unit.row == curRow && GameObject.objects[unit.objectIndex].active) {
                            hudUnit = unit;
                            unitPanelShown = true;
                        }

                    }
                }

                if (unitPanelShown && state != 4 && state != 9) {
                    // Select character
                    GameObject.objects[0].setAnimation(1, true);
                }

                cameraSettled = false;
                // heldMoveCount grows on settled frames while a direction key is still held and
                // falls back to 0 otherwise.
                heldMoveCount = directionKeyHeld ? (byte) (heldMoveCount + 1) : (byte) 0;

                // Key mask 1 (KEY_NUM0) opens the info panel on a visible unit under the cursor.
                // If none stands there, infoUnit keeps its earlier unit.
                if (wasKeyPressed(1) && unitPanelShown) {
                    for (int v = 0; v < activeUnits.size(); v++) {
                        UnitStats unit = (UnitStats) (activeUnits.elementAt(v));
                        if (unit.column == cursorColumn && unit.row == curRow && GameObject.objects[unit.objectIndex].active) {
                            infoUnit = unit;
                        }
                    }

                    for (int v = 0; v < opposingUnits.size(); v++) {
                        UnitStats unit = (UnitStats) (opposingUnits.elementAt(v));
                        if (unit.column == cursorColumn && unit.row == curRow && GameObject.objects[unit.objectIndex].active) {
                            infoUnit = unit;
                        }

                    }
                    if (infoUnit != null) {
                        infoPanelOpen = true;

                        textLines = infoUnit.descriptionLines != null ? infoUnit.descriptionLines : null;
                    }
                }

                if (wasKeyPressed(131072) && state == 0) {
                    pauseMenuOpen = true;
                    unitPanelShown = false;
                    clearKeys();
                }

                //  Free cursor movement, only outside the menu and animation states.
                if (state != 3) {
                    if (state != 4) {
                        if (state != 6) {
                            if (state != 7) {
                                if (state != 8) {
                                    if (state != 5) {
                                        if (state != 9) {
                                            if (elapsedMs > 600) {

                                                if (isKeyHeld(16388)) {
                                                    curRow--;
                                                }

                                                if (isKeyHeld(33024)) {
                                                    curRow++;
                                                }

                                                if (isKeyHeld(4112)) {
                                                    cursorColumn--;
                                                }

                                                if (isKeyHeld(8256)) {
                                                    cursorColumn++;
                                                }

                                                if ((isKeyHeld(16388)) || (isKeyHeld(33024)) || (isKeyHeld(4112)) || (isKeyHeld(8256))) {
                                                    directionKeyHeld = true;
                                                    GameObject.objects[0].setAnimation(0, true);

                                                    settledFrameCount = 0;

                                                    unitPanelShown = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                switch (state) {

                    //  ── Normal map state ────────────────────────────────────────────────────
                    case 0:

                        if (wasKeyPressed(65568)) {

                            for (int i = 0; i < activeUnits.size(); i++) {
                                UnitStats unit = (UnitStats) (activeUnits.elementAt(i));
                                if (unit.column == cursorColumn && unit.row == curRow && unit.ready && GameObject.objects[unit.objectIndex].active) {
                                    setStage(3);
                                    spriteClip = 0;
                                    actionIconClip = 0;
                                    actingUnit = unit;

                                    floodFill(unit);

                                    buildReachable(true);
                                    // The cursor cell is saved in anchorColumn and anchorRow, so the
                                    // back key and buildPath can find the starting tile again.
                                    anchorColumn = cursorColumn;
                                    anchorRow = curRow;
                                    hasUnlockedSkill = false;

                                    // hasUnlockedSkill is set if any entry has skillUnlockLevels[k] at most
                                    // growthLevel, the same test the skill list uses. Without such
                                    // an entry the skill list cannot open.
                                    for (int k = 0; k < actingUnit.skillUnlockLevels.length; k++) {
                                        if (actingUnit.skillUnlockLevels[k] <= actingUnit.growthLevel) {
                                            hasUnlockedSkill = true;
                                        }
                                    }

                                    byte[] pathCell = new byte[2];
                                    pathCell[0] = (byte) curRow;
                                    pathCell[1] = (byte) cursorColumn;
                                    pathSteps.addElement(pathCell);
                                    break;
                                }
                            }
                        }

                        //  Jump the cursor to the next ready unit.
                        if (isKeyHeld(262144) && elapsedMs > 600) {
                            // Once cycleIndex reaches the number of ready units, every unit's
                            // cycled flag is cleared and cycling starts over. cycleIndex rises
                            // even when no unit is returned.
                            boolean allUnitsUsed = cycleIndex >= countActiveUnits();

                            if (allUnitsUsed) {
                                for (int r = 0; r < activeUnits.size(); r++) {
                                    UnitStats ownUnit = (UnitStats) activeUnits.elementAt(r);
                                    ownUnit.cycled = false;
                                }

                                cycleIndex = 0;
                            }

                            UnitStats nextUnit = takeNearestReadyUnit();
                            cycleIndex++;
                            if (nextUnit != null) {

                                cursorColumn = nextUnit.column;

                                curRow = nextUnit.row;

                                GameObject.objects[0].setAnimation(0, true);

                                settledFrameCount = 0;

                                unitPanelShown = false;
                                return;
                            }
                        }
                        return;

                    //  ── Choosing the destination tile ───────────────────────────────────────
                    case 1:

                        if (wasKeyPressed(262144)) {

                            cursorColumn = anchorColumn;
                            curRow = anchorRow;

                            setStage(3);
                            pathSteps.removeAllElements();
                            byte[] pathCell = new byte[2];

                            pathCell[0] = (byte) curRow;
                            pathCell[1] = (byte) cursorColumn;
                            pathSteps.addElement(pathCell);

                            spriteClip = 0;
                            actionIconClip = 0;
                        }

                        if ((isKeyHeld(16388)) || (isKeyHeld(33024)) || (isKeyHeld(4112)) || (isKeyHeld(8256))) {

                            clampCursor();
                            faceTarget();

                        }

                        // A destination is accepted on a reachable cell that activeUnits does not mark,
                        // or on the unit's own tile to stay put.
                        if (wasKeyPressed(65568)
                                && ((reachMap[curRow][cursorColumn] != -1 && !activeUnits.marks[curRow][cursorColumn])
                                || (curRow == actingUnit.row && cursorColumn == actingUnit.column))) {

                            setStage(2);

                            GameObject.objects[0].active = false;

                            // The starting column and row are kept in undoColumn and undoRow, so the
                            // back key in the action menu can undo the move.
                            undoColumn = actingUnit.column;
                            undoRow = actingUnit.row;

                            walkPixelX = actingUnit.column * 24;

                            walkPixelY = actingUnit.row * 24;

                            byte[] pathCell = (byte[]) pathSteps.lastElement();

                            if (walkPixelX != pathCell[1] * 24) {
                                if (walkPixelX < pathCell[1] * 24) {
                                    GameObject.objects[actingUnit.objectIndex].setAnimation(7, true);

                                } else {
                                    GameObject.objects[actingUnit.objectIndex].setAnimation(5, true);

                                }
                            }

                            if (walkPixelY != pathCell[0] * 24) {
                                if (walkPixelY < pathCell[0] * 24) {
                                    GameObject.objects[actingUnit.objectIndex].setAnimation(3, true);

                                } else {
                                    GameObject.objects[actingUnit.objectIndex].setAnimation(1, true);

                                }
                            }

                        }
                        return;

                    //  ── Action menu of the selected unit ────────────────────────────────────
                    case 3:
                        boolean notYetMoved = !cancelArmed;

                        if (wasKeyPressed(65568)) {

                            if (notYetMoved) {

                                setStage(1);
                            }
                        }

                        //  Attack menu option
                        if (wasKeyPressed(16388)) {
                            actionType = 0;
                            buildReachable(true);

                            if (unitsInRange.size() != 0) {
                                setStage(4);

                                cursorColumn = actionTarget.column;

                                curRow = actionTarget.row;

                                spriteClip = 0;

                                GameObject.objects[0].setAnimation(2, true);

                                faceTarget();

                                actionType = 0;
                                computeHitChance(actionTarget.column, actionTarget.row, actingUnit.column, actingUnit.row);

                            }
                        }

                        if (wasKeyPressed(33024)) {
                            setStage(9);
                            GameObject.objects[0].setAnimation(4, true);

                        }
                        //  Special skill option
                        if (wasKeyPressed(4112)) {
                            if (hasUnlockedSkill) {

                                setStage(6);
                            }
                            // skillCursor resets even when the list cannot open.
                            skillCursor = 0;
                        }

                        if (wasKeyPressed(8256)) {

                            setStage(7);
                        }
                        //  Back to map state / undo the whole movement.
                        if (wasKeyPressed(262144)) {

                            if (!cancelArmed) {

                                setStage(0);
                                pathSteps.removeAllElements();
                                spriteClip = 0;
                                actionIconClip = 0;

                                elapsedMs = 0;

                                return;
                            }

                            cancelArmed = false;

                            setStage(1);

                            // The mark must be cleared at the current tile before column and
                            // row are restored, or the tile the unit moved to would stay
                            // marked.
                            playerUnits.marks[actingUnit.row][actingUnit.column] = false;

                            playerUnits.marks[undoRow][undoColumn] = true;

                            actingUnit.column = undoColumn;

                            actingUnit.row = undoRow;
                            GameObject.objects[actingUnit.objectIndex].posX = (actingUnit.column * 24 + 12);
                            GameObject.objects[actingUnit.objectIndex].posY = (actingUnit.row * 24 + 24);
                            pathSteps.removeAllElements();

                            anchorColumn = undoColumn;
                            anchorRow = undoRow;
                            clampCursor();
                            faceTarget();
                            return;
                        }
                        return;

                    //  ── Target selection ────────────────────────────────────────────────────
                    case 4:

                        if (wasKeyPressed(262144)) {
                            setStage(3);
                            cursorColumn = anchorColumn;
                            curRow = anchorRow;
                            GameObject.objects[0].setAnimation(0, true);

                            actionIconClip = 0;
                            actionType = 0;
                            buildReachable(true);
                        }

                        if (wasKeyPressed(65568)) {

                            setStage(5);
                            elapsedMs = 0;

                            // A basic attack plays on object 1 and any other action on object 2,
                            // placed at the target object's position.
                            int effect = actionType == 0 ? 1 : 2;
                            GameObject.objects[effect].active = true;
                            GameObject.objects[effect].loop = false;
                            setActionEffectAnim(effect);
                            GameObject.objects[effect].posX = GameObject.objects[actionTarget.objectIndex].posX;
                            GameObject.objects[effect].posY = GameObject.objects[actionTarget.objectIndex].posY;

                            GameObject.objects[actingUnit.objectIndex].loop = false;

                            setStrikeAnim(actingUnit.objectIndex);

                            GameObject.objects[0].active = false;

                        }

                        if (!wasKeyPressed(16388)
                                && !wasKeyPressed(33024)
                                && !wasKeyPressed(4112)
                                && !wasKeyPressed(8256)) {
                            return;
                        }

                        //  Any direction key cycles through the targets in range.
                        targetCycleIndex++;

                        if (targetCycleIndex > (unitsInRange.size() - 1)) {
                            targetCycleIndex = 0;
                        }
                        actionTarget = (UnitStats) unitsInRange.elementAt(targetCycleIndex);

                        hudUnit = actionTarget;
                        unitPanelShown = true;

                        cursorColumn = actionTarget.column;
                        curRow = actionTarget.row;

                        computeHitChance(actionTarget.column, actionTarget.row, actingUnit.column, actingUnit.row);

                        faceTarget();
                        return;

                    //  ── Special skill list ──────────────────────────────────────────────────
                    case 6:
                        if (wasKeyPressed(65568) || wasKeyPressed(131072)) {
                            actionType = getSkillTypeAt(skillCursor);

                            // Types 2, 13 and 11 search activeUnits instead of opposingUnits and use
                            // cursor animation 3.
                            buildReachable(actionType != 2 && actionType != 13 && actionType != 11);
                            // A skill needs mana of at least its cost: mana 5 with cost 7
                            // gives -2 and is refused.
                            int manaAfterCost = actingUnit.mana - getCostAt(skillCursor);
                            if (unitsInRange.size() != 0 && manaAfterCost >= 0) {
                                setStage(4);
                                cursorColumn = actionTarget.column;
                                curRow = actionTarget.row;
                                spriteClip = 0;
                                GameObject.objects[0].setAnimation(actionType == 2 || actionType == 13 || actionType == 11 ? 3 : 2, true);

                                faceTarget();
                            } else {
                                // Both checks can fire on one press. Each passes its own text to
                                // showMessage and resets elapsedMs.
                                if (unitsInRange.size() == 0) {

                                    showMessage(texts[32]);
                                    elapsedMs = 0;
                                }

                                if (manaAfterCost < 0) {
                                    showMessage(texts[33]);
                                    elapsedMs = 0;
                                }

                            }
                        }

                        if (wasKeyPressed(262144)) {
                            setStage(3);
                            cursorColumn = anchorColumn;
                            curRow = anchorRow;
                            GameObject.objects[0].setAnimation(0, true);

                            actionIconClip = 0;

                        }

                        if (wasKeyPressed(16388)) {
                            skillCursor--;
                            if (skillCursor < 0) {
                                skillCursor = 0;
                            }
                        }

                        if (wasKeyPressed(33024)) {
                            skillCursor++;

                            if (skillCursor > countAvailableItems() - 1) {
                                skillCursor = countAvailableItems() - 1;
                                return;
                            }

                        }
                        return;

                    case 7:
                        if (wasKeyPressed(16388)) {
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 0;
                            }
                        }

                        if (wasKeyPressed(33024)) {
                            menuCursor++;
                            if (menuCursor > itemNames.length - 1) {
                                menuCursor = itemNames.length - 1;
                            }
                        }

                        if (wasKeyPressed(262144)) {

                            setStage(3);
                            cursorColumn = anchorColumn;
                            curRow = anchorRow;

                            GameObject.objects[0].setAnimation(0, true);

                            actionIconClip = 0;
                        }

                        if (wasKeyPressed(65568) || wasKeyPressed(131072)) {

                            // Only entries with a nonzero itemCounts value can be used. itemNames,
                            // itemCounts and itemActions share the menuCursor index, and the
                            // search always uses activeUnits.
                            if (itemCounts[menuCursor] != 0) {
                                actionType = itemActions[menuCursor];

                                buildReachable(false);
                                if (unitsInRange.size() != 0) {
                                    setStage(4);
                                    cursorColumn = actionTarget.column;

                                    curRow = actionTarget.row;
                                    spriteClip = 0;
                                    GameObject.objects[0].setAnimation(3, true);

                                    faceTarget();
                                    return;
                                }
                            }
                        }
                        return;

                    //  ── Choosing the facing direction that ends the unit's turn ─────────────
                    case 9:
                        if (wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(4112) || wasKeyPressed(8256)) {
                            actionCommitted = false;

                            if (pathSteps.size() != 0) {
                                pathSteps.removeAllElements();
                            }

                            if (wasKeyPressed(16388)) {
                                GameObject.objects[actingUnit.objectIndex].setAnimation(0, true);
                            }

                            if (wasKeyPressed(33024)) {
                                GameObject.objects[actingUnit.objectIndex].setAnimation(2, true);
                            }

                            if (wasKeyPressed(4112)) {
                                GameObject.objects[actingUnit.objectIndex].setAnimation(6, true);
                            }

                            if (wasKeyPressed(8256)) {
                                GameObject.objects[actingUnit.objectIndex].setAnimation(4, true);
                            }

                            elapsedMs = 0;
                            // Clearing ready drops the unit from countActiveUnits and from the
                            // allOwnersIdle check.
                            actingUnit.ready = false;
                            GameObject.objects[actingUnit.objectIndex].grayedOut = true;

                            setIdleAnim(actingUnit.objectIndex);

                            setStage(0);
                            cancelArmed = false;

                        }

                        if (wasKeyPressed(262144) && !actionCommitted) {
                            setStage(3);
                            GameObject.objects[0].setAnimation(0, true);
                        }
                        return;

                    default:
                        return;

                }

            }
            return;
        }
    }

    private static int countActiveUnits() {
        int count = 0;
        for (int i = 0; i < activeUnits.size(); i++) {
            UnitStats unit = (UnitStats) activeUnits.elementAt(i);
            if (unit.ready && GameObject.objects[unit.objectIndex].active) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the skill type of the index-th entry whose skillUnlockLevels value is at most growthLevel,
     * skipping the rest. Returns 0 when index is past the last such entry. Example: skillUnlockLevels {1, 3,
     * 5} with growthLevel 3 and index 1 gives skillTypes[1].
     */
    private static int getSkillTypeAt(int index) {
        int availableIndex = 0;
        for (int i = 0; i < ParserTables.skillTypes.length; i++) {
            if (actingUnit.skillUnlockLevels[i] <= actingUnit.growthLevel) {
                if (availableIndex == index) {
                    return ParserTables.skillTypes[i];
                }
                availableIndex++;
            }
        }

        return 0;
    }

    /**
     * Counts entries by the same skillUnlockLevels test; the result bounds skillCursor.
     */
    private static int countAvailableItems() {
        int total = 0;
        for (int i = 0; i < ParserTables.skillCosts.length; i++) {
            if (actingUnit.skillUnlockLevels[i] <= actingUnit.growthLevel) {
                total++;
            }
        }

        return total;
    }

    /**
     * Same indexing as getSkillTypeAt but over skillCosts, so a cursor position gives the type and
     * cost of one entry.
     */
    private static int getCostAt(int index) {
        int availableIndex = 0;
        for (int i = 0; i < ParserTables.skillCosts.length; i++) {
            if (actingUnit.skillUnlockLevels[i] <= actingUnit.growthLevel) {
                if (availableIndex == index) {
                    return ParserTables.skillCosts[i];
                }
                availableIndex++;
            }
        }

        return 0;
    }

    /**
     * attackMissed is true only when randomRange(1, 100) returns more than hitChance, so a higher
     * hitChance sets it less often.
     */
    private static void rollHit() {
        attackMissed = (hitChance < randomRange(1, 100));
    }

    /**
     * Hit chance against the current target, depending on the side it is
     * attacked from relative to the direction the target faces.
     */
    private static void computeHitChance(int defenderX, int defenderY, int posX, int posY) {
        // defenderX and defenderY are the target's column and row; posX and posY are the attacker's. The first
        // block covers every position, and the same-column and same-row blocks then overwrite it,
        // so their order decides the result. Only facings 1, 3, 5 and 7 set a value; any other
        // animation leaves hitChance from the previous call.
        critical = false;

        int defenderAnimation = GameObject.objects[actionTarget.objectIndex].animation;

        if (posX < defenderX) {
            if (posY < defenderY) {

                if (defenderAnimation == 1) {
                    hitChance = 70 - actionTarget.evasion;
                }

                if (defenderAnimation == 3) {
                    hitChance = 90 - actionTarget.evasion;
                }

                if (defenderAnimation == 5) {
                    hitChance = 90 - actionTarget.evasion;
                }

                if (defenderAnimation == 7) {
                    hitChance = 70 - actionTarget.evasion;
                }

            } else {
                if (defenderAnimation == 1) {
                    hitChance = 90 - actionTarget.evasion;
                }

                if (defenderAnimation == 3) {
                    hitChance = 70 - actionTarget.evasion;
                }

                if (defenderAnimation == 5) {
                    hitChance = 90 - actionTarget.evasion;
                }

                if (defenderAnimation == 7) {
                    hitChance = 70 - actionTarget.evasion;
                }
            }

        } else {

            if (actingUnit.row < actionTarget.row) {

                if (defenderAnimation == 1) {
                    hitChance = 70 - actionTarget.evasion;
                }

                if (defenderAnimation == 3) {
                    hitChance = 90 - actionTarget.evasion;
                }

                if (defenderAnimation == 5) {
                    hitChance = 90 - actionTarget.evasion;
                }

                if (defenderAnimation == 7) {
                    hitChance = 70 - actionTarget.evasion;

                }

            } else {

                if (defenderAnimation == 1) {
                    hitChance = 90 - actionTarget.evasion;
                }

                if (defenderAnimation == 3) {
                    hitChance = 70 - actionTarget.evasion;
                }

                if (defenderAnimation == 5) {
                    hitChance = 90 - actionTarget.evasion;
                }

                if (defenderAnimation == 7) {
                    hitChance = 70 - actionTarget.evasion;

                }

            }

        }

        //  Same column as the target.
        if (posX == defenderX) {
            // Attacker above the target: facing 3 turns the target's back to it and always hits,
            // facing 1 meets it head-on at 60, and sideways facings give 80. Example: evasion 25
            // from the side gives 80 - 25 = 55.
            if (posY < defenderY) {

                if (defenderAnimation == 1) {
                    hitChance = 60 - actionTarget.evasion;
                }

                if (defenderAnimation == 3) {
                    hitChance = 100;
                    critical = true;

                }

                if (defenderAnimation == 5) {
                    hitChance = 80 - actionTarget.evasion;
                }

                if (defenderAnimation == 7) {
                    hitChance = 80 - actionTarget.evasion;
                }

            } else {

                if (defenderAnimation == 1) {
                    hitChance = 100;
                    critical = true;
                }

                if (defenderAnimation == 3) {
                    hitChance = 60 - actionTarget.evasion;
                }

                if (defenderAnimation == 5) {
                    hitChance = 80 - actionTarget.evasion;
                }

                if (defenderAnimation == 7) {
                    hitChance = 80 - actionTarget.evasion;

                }

            }

        }

        //  Same row as the target.
        if (posY == defenderY) {
            if (posX < defenderX) {

                if (defenderAnimation == 1) {
                    hitChance = 80 - actionTarget.evasion;
                }

                if (defenderAnimation == 3) {
                    hitChance = 80 - actionTarget.evasion;
                }

                if (defenderAnimation == 5) {
                    hitChance = 100;
                    critical = true;
                }

                if (defenderAnimation == 7) {
                    hitChance = 60 - actionTarget.evasion;
                }

            } else {

                if (defenderAnimation == 1) {
                    hitChance = 80 - actionTarget.evasion;
                }

                if (defenderAnimation == 3) {
                    hitChance = 80 - actionTarget.evasion;
                }

                if (defenderAnimation == 5) {
                    hitChance = 60 - actionTarget.evasion;
                }

                if (defenderAnimation == 7) {
                    hitChance = 100;
                    critical = true;

                }

            }

        }

        // The result is kept within 10..100. For example, a frontal 60 against evasion 60 gives 0
        // and is raised to 10.
        if (hitChance < 10) {
            hitChance = 10;
        }

        if (hitChance > 100) {
            hitChance = 100;
        }

    }

    //  Turns the selected unit's sprite toward the cursor.
    private static void faceTarget() {
        if (curRow != actingUnit.row) {
            if (curRow < actingUnit.row) {

                GameObject.objects[actingUnit.objectIndex].setAnimation(1, true);

            } else {
                GameObject.objects[actingUnit.objectIndex].setAnimation(3, true);

            }

        } else {

            if (cursorColumn < actingUnit.column) {
                GameObject.objects[actingUnit.objectIndex].setAnimation(7, true);

            } else {
                GameObject.objects[actingUnit.objectIndex].setAnimation(5, true);

            }

        }

    }

    private static void selectRangeTable() {
        int rangeTier;

        // Types 0 and 6 use the unit's attackRangeTier; the rest map to range tables 3 to 6, with later
        // checks overriding the first choice. Any value without a table returns early and leaves
        // rangeOffsets from the previous call.
        if ((actionType != 0) && (actionType != 6)) {

            if ((actionType == 2) || (actionType == 4) || (actionType == 3) || (actionType == 11) || (actionType == 12)) {
                rangeTier = 4;
            } else {
                rangeTier = 0;
            }
            if ((actionType == 1) || (actionType == 10)) {
                rangeTier = 3;
            }
            if ((actionType == 5) || (actionType == 13) || (actionType == 8)) {
                rangeTier = 5;
            }
            if (actionType == 7) {
                rangeTier = 6;
            }
        } else {

            rangeTier = actingUnit.attackRangeTier;

        }

        int[] selectedTable = null;
        switch (rangeTier) {

            case 1:
                selectedTable = ParserTables.rangeTier1;
                break;
            case 2:
                selectedTable = ParserTables.rangeTier2;
                break;
            case 3:
                selectedTable = ParserTables.rangeTier3;
                break;
            case 4:
                selectedTable = ParserTables.rangeTier4;
                break;
            case 5:
                selectedTable = ParserTables.rangeTier5;
                break;
            case 6:
                selectedTable = ParserTables.rangeTier6;
                break;

            default: {
                return;
            }
        }
        rangeOffsets = selectedTable;

    }

    private void buildReachable(boolean considerEnemies) {
        unitsInRange.removeAllElements();
        // Resetting targetCycleIndex restarts target cycling at the first unit found.
        targetCycleIndex = 0;

        selectRangeTable();

        MarkedCellList searchable = considerEnemies ? opposingUnits : activeUnits;

        // Units are added in the order of the offset table, so the first matching offset gives the
        // first target. Even entries apply to column and odd ones to row.
        for (int offset = 0; offset < rangeOffsets.length; offset += 2) {
            for (int i = 0; i < searchable.size(); i++) {
                UnitStats unit = (UnitStats) searchable.elementAt(i);
                boolean matchesX = actingUnit.column + rangeOffsets[offset] == unit.column;
                boolean matchesY = actingUnit.row + rangeOffsets[offset + 1] == unit.row;

                if (matchesX && matchesY) {
                    unitsInRange.addElement(unit);
                }
            }
        }

        // actionTarget keeps its old value when nothing is in range, so callers check
        // unitsInRange.size() first.
        if (unitsInRange.size() != 0) {
            actionTarget = (UnitStats) unitsInRange.elementAt(targetCycleIndex);
        }
    }

    private static void setStrikeAnim(int ownerId) {
        if (GameObject.objects[ownerId].animation == 7) {
            GameObject.objects[ownerId].setAnimation(11, true);
        }

        if (GameObject.objects[ownerId].animation == 5) {
            GameObject.objects[ownerId].setAnimation(10, true);
        }

        if (GameObject.objects[ownerId].animation == 1) {
            GameObject.objects[ownerId].setAnimation(8, true);
        }

        if (GameObject.objects[ownerId].animation == 3) {
            GameObject.objects[ownerId].setAnimation(9, true);
        }

    }

    private static void setIdleAnim(int ownerId) {
        if (GameObject.objects[ownerId].animation == 7 || GameObject.objects[ownerId].animation == 11) {
            GameObject.objects[ownerId].setAnimation(6, true);
        }

        if (GameObject.objects[ownerId].animation == 5 || GameObject.objects[ownerId].animation == 10) {
            GameObject.objects[ownerId].setAnimation(4, true);
        }

        if (GameObject.objects[ownerId].animation == 1 || GameObject.objects[ownerId].animation == 8) {
            GameObject.objects[ownerId].setAnimation(0, true);
        }

        if (GameObject.objects[ownerId].animation == 3 || GameObject.objects[ownerId].animation == 9) {
            GameObject.objects[ownerId].setAnimation(2, true);
        }

    }

    private static void setActiveAnim(int ownerId) {
        if (GameObject.objects[ownerId].animation == 6 || GameObject.objects[ownerId].animation == 11) {
            GameObject.objects[ownerId].setAnimation(7, true);
        }

        if (GameObject.objects[ownerId].animation == 4 || GameObject.objects[ownerId].animation == 10) {
            GameObject.objects[ownerId].setAnimation(5, true);
        }

        if (GameObject.objects[ownerId].animation == 0 || GameObject.objects[ownerId].animation == 8) {
            GameObject.objects[ownerId].setAnimation(1, true);
        }

        if (GameObject.objects[ownerId].animation == 2 || GameObject.objects[ownerId].animation == 9) {
            GameObject.objects[ownerId].setAnimation(3, true);
        }

    }

    private void clampCursor() {

        // The cursor is kept within 0..mapWidth-1 and 0..mapHeight-1 before reachMap is indexed.
        if (cursorColumn < 0) {
            cursorColumn = 0;
        }

        if (cursorColumn > mapWidth - 1) {
            cursorColumn = mapWidth - 1;
        }

        if (curRow < 0) {
            curRow = 0;
        }

        if (curRow > mapHeight - 1) {
            curRow = mapHeight - 1;
        }

        // The path is rebuilt only on reachable cells; elsewhere pathSteps keeps the last path.
        if (reachMap[curRow][cursorColumn] != -1) {
            buildPath();
        }
    }

    //
    //  Movement range fill and path reconstruction
    //
    private void buildPath() {
        pathSteps.removeAllElements();

        byte[] cursorCell = new byte[2];

        cursorCell[0] = (byte) curRow;
        cursorCell[1] = (byte) cursorColumn;

        pathSteps.addElement(cursorCell);

        // On the tile saved at selection (anchorColumn, anchorRow), a step must
        // beat the unit's moveRange. Anywhere else, any positive value is enough.
        pathStepValue = (cursorColumn == anchorColumn && curRow == anchorRow) ? actingUnit.moveRange : 0;

        expandPath(curRow, cursorColumn);

        for (int a = 0; a < pathSteps.size(); a++) {
            pathSteps.elementAt(a);
        }

    }

    /**
     * Walks from (pathRow, pathCol) to the neighbour with the highest reachMap value strictly
     * above pathStepValue, and adds each step to pathSteps until no neighbour beats it. Values rise
     * with every step, so the recursion always ends. Out-of-map neighbours read as 0 and
     * unreachable cells as -1, and pathStepValue is never below 0, so neither is ever taken.
     */
    private void expandPath(int pathRow, int pathCol) {

        int direction = 0;
        byte[] position = new byte[2];
        byte[] adjacent = new byte[4];

        //  Get the adjacent tiles

        if (pathRow - 1 >= 0) {
            adjacent[0] = reachMap[pathRow - 1][pathCol];
        }

        if (pathCol - 1 >= 0) {
            adjacent[1] = reachMap[pathRow][pathCol - 1];
        }

        if (pathRow + 1 < mapHeight) {
            adjacent[2] = reachMap[pathRow + 1][pathCol];

        }

        if (pathCol + 1 < mapWidth) {
            adjacent[3] = reachMap[pathRow][pathCol + 1];

        }

        //  Finds the neighbour with the highest value above the current one
        for (int b = 0; b < 4; b++) {
            if (adjacent[b] > pathStepValue) {
                pathStepFound = true;

                pathStepValue = adjacent[b];

                direction = b;

            }
        }

        if (!pathStepFound) {
            //  No neighbour with a higher value: the path is complete
            return;
        }

        if (pathStepFound && direction == 0) {
            position[0] = (byte) (pathRow - 1);
            position[1] = (byte) pathCol;
            pathSteps.addElement(position);
            // pathStepFound must be false again before recursing, or the next level would step even when
            // no neighbour beats pathStepValue.
            pathStepFound = false;

            expandPath(pathRow - 1, pathCol);
        } else if (pathStepFound && direction == 1) {
            position[0] = (byte) pathRow;
            position[1] = (byte) (pathCol - 1);
            pathSteps.addElement(position);
            pathStepFound = false;

            expandPath(pathRow, pathCol - 1);
        } else if (pathStepFound && direction == 2) {
            position[0] = (byte) (pathRow + 1);
            position[1] = (byte) pathCol;
            pathSteps.addElement(position);
            pathStepFound = false;
            expandPath(pathRow + 1, pathCol);
        } else if (pathStepFound && direction == 3) {
            position[0] = (byte) pathRow;
            position[1] = (byte) (pathCol + 1);
            pathSteps.addElement(position);
            pathStepFound = false;
            expandPath(pathRow, pathCol + 1);
        }
    }

    private void floodFill(UnitStats origin) {

        // Clear previous reachMap
        for (int y = 0; y < mapHeight; y++) {
            for (int z = 0; z < mapWidth; z++) {
                reachMap[y][z] = -1;
            }
        }

        int movementLimit;

        if (!scriptedMoveActive) {
            movementLimit = origin.moveRange;
        } else {
            movementLimit = 20;
        }

        // Cells spreadCost never reaches keep the -1 set above. The start value is one below the
        // limit: moveRange 4 gives 3, and a scripted walk gives 19.
        spreadCost(reachMap, origin.row, origin.column, (byte) (movementLimit - 1));

    }

    /**
     * Overlay tile id 63 takes its cost from baseTileCosts through baseTiles. Every other id indexes
     * overlayTileCosts. loadLevel points baseTileCosts at map11BaseCosts or defaultBaseCosts.
     */
    private static int tileMoveCost(int tileRow, int tileCol)
    {
        return overlayTiles[tileRow][tileCol] == 63?baseTileCosts[baseTiles[tileRow][tileCol]]:overlayTileCosts[overlayTiles[tileRow][tileCol]];
    }

    /**
     * Flood fill of the movement points left. A cell is rewritten, and spreads further, only when
     * it is reached with more points than it already holds, so the recursion ends. Budgets are
     * stored as bytes, and cells marked in opposingUnits block the spread. cellRow is bounded by mapHeight
     * and cellCol by mapWidth.
     */
    private void spreadCost(byte[][] costs, int cellRow, int cellCol, int cost)
    {
        int remainingCost;
        if(cost > costs[cellRow][cellCol])
        {
            costs[cellRow][cellCol] = (byte)cost;
            if(cellRow - 1 >= 0 && (remainingCost = cost - tileMoveCost(cellRow - 1, cellCol)) >= 0 && !opposingUnits.marks[cellRow - 1][cellCol])
                spreadCost(costs, cellRow - 1, cellCol, remainingCost);
            if(cellCol - 1 >= 0 && (remainingCost = cost - tileMoveCost(cellRow, cellCol - 1)) >= 0 && !opposingUnits.marks[cellRow][cellCol - 1])
                spreadCost(costs, cellRow, cellCol - 1, remainingCost);
            if(cellRow + 1 < mapHeight && (remainingCost = cost - tileMoveCost(cellRow + 1, cellCol)) >= 0 && !opposingUnits.marks[cellRow + 1][cellCol])
                spreadCost(costs, cellRow + 1, cellCol, remainingCost);
            if(cellCol + 1 < mapWidth && (remainingCost = cost - tileMoveCost(cellRow, cellCol + 1)) >= 0 && !opposingUnits.marks[cellRow][cellCol + 1])
                spreadCost(costs, cellRow, cellCol + 1, remainingCost);
        }
    }

    public final void hideNotify()
    {
        canvasHidden = true;
    }

    public final void showNotify()
    {
        canvasHidden = false;
        clearKeys();
    }

    private static void updateKeyEdges()
    {
        newKeyPresses = keysDown & ~keysDownLastFrame;
        keysDownLastFrame = keysDown;
    }

    public final void keyPressed(int keyCode)
    {
        // Unknown keys give mask 0, and highestBit(0) is 0, so they share timing slot 0 with key
        // '0'. keyPressTimes and keyPressIntervals need at least 19 slots.
        int mask = keyCodeToMask(keyCode);
        keysDown |= mask;
        int index = highestBit(mask);
        keyPressIntervals[index] = clock - keyPressTimes[index];
        keyPressTimes[index] = clock;
    }

    public final void keyReleased(int keyCode)
    {
        keysDown &= ~keyCodeToMask(keyCode);
        directionKeyHeld = false;
    }

    private static boolean wasKeyPressed(int mask)
    {
        if((newKeyPresses & mask) != 0)
            return true;
        return false;
    }

    private static boolean isKeyHeld(int mask)
    {
        // A key tapped and released before this frame's update still counts through newKeyPresses.
        if(((keysDown | newKeyPresses) & mask) != 0)
            return true;
        return false;
    }

    private static void clearKeys()
    {
        newKeyPresses = keysDownLastFrame = keysDown = 0;
    }

    private static int keyCodeToMask(int keyCode)
    {
        switch(keyCode)
        {
        case KEY_NUM0:
            return 1;

        case KEY_NUM1:
            return 2;

        case KEY_NUM2:
            return 4;

        case KEY_NUM3:
            return 8;

        case KEY_NUM4:
            return 16;

        case KEY_NUM5:
            return 32;

        case KEY_NUM6:
            return 64;

        case KEY_NUM7:
            return 128;

        case KEY_NUM8:
            return 256;

        case KEY_NUM9:
            return 512;

        case KEY_STAR:
            return 2048;

        case KEY_POUND:
            return 1024;

        case -1: 
        case 1: // '\001'
            return 16384;

        case -2: 
        case 6: // '\006'
            return 32768;

        case -3: 
        case 2: // '\002'
            return 4096;

        case -4: 
        case 5: // '\005'
            return 8192;

        case -5: 
        case 20: // '\024'
            return 65536;

        case -6: 
        case -21: 
            return 131072;

        case -7: 
        case -22: 
            return 262144;
        }
        return 0;
    }

    public static void shuffleBytes(byte[] data, int length)
    {
        byte[] copy = new byte[8];
        System.arraycopy(data, 0, copy, 0, 8);
        data[0] = copy[4];
        data[1] = copy[0];
        data[2] = copy[5];
        data[3] = copy[1];
        data[4] = copy[6];
        data[5] = copy[2];
        data[6] = copy[7];
        data[7] = copy[3];
        byte t = data[length - 8];
        data[length - 8] = data[(length - 8) + 1];
        data[(length - 8) + 1] = t;
        t = data[(length - 8) + 2];
        data[(length - 8) + 2] = data[(length - 8) + 3];
        data[(length - 8) + 3] = t;
        t = data[length - 8];
        data[length - 8] = data[(length - 8) + 3];
        data[(length - 8) + 3] = t;
    }

    private void loadLevel(int mapIndex)
    {
        DataInputStream in;
        try
        {
            in = new DataInputStream("/1.hy".getClass().getResourceAsStream("/1.hy"));
            readOffsetSpan(in, mapIndex);
            String tileImageName;
            byte costTable[];
            if((tileImageName = in.readUTF()).equals("/map11.png"))
            {
                baseTileImage = loadImage("1.dat", 29);
                costTable = map11BaseCosts;
            } else
            {
                baseTileImage = loadImage("1.dat", 38);
                costTable = defaultBaseCosts;
            }
            baseTileCosts = costTable;
            in.readUTF();
            overlayImage = loadImage("1.dat", 30);
            mapWidth = readUnsignedShortField(in);
            mapHeight = readUnsignedShortField(in);
            tileWidth = readUnsignedByteField(in);
            tileHeight = readUnsignedByteField(in);
            baseTilesPerRow = baseTileImage.getWidth() / 24;
            overlayTilesPerRow = overlayImage.getWidth() / 24;
            mapCells = new byte[mapWidth * mapHeight * 2];
            in.readFully(mapCells);
            in.close();
        }
        catch(Exception e)
        {
            return;
        }
    }

    private static void createBackBuffer()
    {
        backBufferWidth = 288;
        backBufferHeight = 360;
        screenImage = Image.createImage(backBufferWidth, backBufferHeight);
        screenGraphics = screenImage.getGraphics();
        repaintRequested = true;
    }

    private static void drawViewport(int x, int y)
    {
        int firstColumn = x / 24, firstRow = y / 24, lastColumn = (x + screenWidth) / 24;
        int lastRow = (y + screenHeight) / 24;
        if(repaintRequested)
        {
            repaintRequested = false;
            drawTileRange(firstColumn, firstRow, lastColumn, lastRow);
            drawnTileLeft = firstColumn;
            drawnTileTop = firstRow;
            drawnTileRight = lastColumn;
            drawnTileBottom = lastRow;
        } else
        {
            //只补画新进入视野的列和行
            if(drawnTileLeft != firstColumn || drawnTileRight != lastColumn)
            {
                int from, to;
                // When both old edges are at or beyond the new ones, the view moved left, so
                // columns firstColumn..drawnTileLeft-1 are new. Otherwise it moved right and drawnTileRight+1..lastColumn are
                // new. This only holds when the view shifts a little, not when it jumps.
                if(drawnTileLeft >= firstColumn && drawnTileRight >= lastColumn)
                {
                    from = firstColumn;
                    to = drawnTileLeft - 1;
                } else
                {
                    from = drawnTileRight + 1;
                    to = lastColumn;
                }
                drawTileRange(from, firstRow, to, lastRow);
                drawnTileLeft = firstColumn;
                drawnTileRight = lastColumn;
            }
            if(drawnTileTop != firstRow || drawnTileBottom != lastRow)
            {
                int from, to;
                if(drawnTileTop >= firstRow && drawnTileBottom >= lastRow)
                {
                    from = firstRow;
                    to = drawnTileTop - 1;
                } else
                {
                    from = drawnTileBottom + 1;
                    to = lastRow;
                }
                drawTileRange(firstColumn, from, lastColumn, to);
                drawnTileTop = firstRow;
                drawnTileBottom = lastRow;
            }
        }
        int px1 = x % backBufferWidth, py1 = y % backBufferHeight;
        int px2 = (x + screenWidth) % backBufferWidth, py2 = (y + screenHeight) % backBufferHeight;
        
        if(px2 > px1)
        {
            if(py2 > py1)//正常：左上角 < 右下角
                Sprite.drawSprite(graphics, screenImage,
                        px1, py1,
                        screenWidth, screenHeight,
                        0, 0, 0);
            else//不正常，两个矩形
            {
                Sprite.drawSprite(graphics, screenImage,
                        px1, py1,
                        screenWidth, screenHeight - py2,
                        0, 0, 0);
                Sprite.drawSprite(graphics, screenImage,
                        px1, 0,
                        screenWidth, py2,
                        0, 0, screenHeight - py2);
            }
        }else//角横坐标大于终点横坐标
        {
            if(py2 > py1)
            {
                Sprite.drawSprite(graphics, screenImage,
                        px1, py1,
                        screenWidth - px2, screenHeight,
                        0, 0, 0);
                Sprite.drawSprite(graphics, screenImage,
                        0, py1,
                        px2, screenHeight,
                        0, screenWidth - px2, 0);
            }else//横向和纵向都回绕，分四块绘制
            {
                Sprite.drawSprite(graphics, screenImage,
                        px1, py1,
                        screenWidth - px2, screenHeight - py2,
                        0, 0, 0);
                Sprite.drawSprite(graphics, screenImage,
                        px1, 0,
                        screenWidth - px2, py2,
                        0, 0, screenHeight - py2);
                Sprite.drawSprite(graphics, screenImage,
                        0, py1,
                        px2, screenHeight - py2,
                        0, screenWidth - px2, 0);
                Sprite.drawSprite(graphics, screenImage,
                        0, 0,
                        px2, py2,
                        0, screenWidth - px2, screenHeight - py2);
            }
        }
    }

    private static void drawTileRange(int viewTopLeftX, int viewTopLeftY,
                                      int viewBottomRightX, int viewBottomRightY)
    {
        int readPtr = (viewTopLeftY * mapWidth + viewTopLeftX) * 2;
        int rowSkip = ((mapWidth - 1) - viewBottomRightX + viewTopLeftX) * 2;
        int pixelY = (viewTopLeftY * 24) % backBufferHeight;
        int pixelX = (viewTopLeftX * 24) % backBufferWidth;
        for(int y = viewTopLeftY; y <= viewBottomRightY; y++)
        {
            int px = pixelX;
            for(int x = viewTopLeftX; x <= viewBottomRightX; x++)
            {
                int layer1 = mapCells[readPtr++] & 0xff;
                int layer2 = mapCells[readPtr++] & 0xff;
                if(layer1 != 255)
                {
                    int flipFlags = Sprite.flipFlags((layer1 & 0x80) != 0, (layer1 & 0x40) != 0);
                    int tileIdx1 = layer1 & 0x3f;
                    int srcX1 = (tileIdx1 % baseTilesPerRow) * 24;
                    int srcY1 = (tileIdx1 / baseTilesPerRow) * 24;
                    Sprite.drawSprite(screenGraphics, baseTileImage,
                            srcX1, srcY1,
                            tileWidth, tileHeight,
                            flipFlags, px, pixelY);
                }
                if(layer2 != 255)
                {
                    int flipFlags2 = Sprite.flipFlags((layer2 & 0x80) != 0, (layer2 & 0x40) != 0);
                    int tileIdx2 = layer2 & 0x3f;
                    int srcX2 = (tileIdx2 % overlayTilesPerRow) * 24;
                    int srcY2 = (tileIdx2 / overlayTilesPerRow) * 24;
                    Sprite.drawSprite(screenGraphics, overlayImage,
                            srcX2, srcY2,
                            tileWidth, tileHeight,
                            flipFlags2, px, pixelY);
                }
                px += tileWidth;
                if(px >= backBufferWidth)
                    px -= backBufferWidth;
            }
            readPtr += rowSkip;
            pixelY += tileHeight;
            if(pixelY >= backBufferHeight)
                pixelY -= backBufferHeight;
        }
    }

    private static void computeScrollBounds()
    {
        scrollMinX = 0;
        scrollMinY = 0;
        scrollMaxX = (mapWidth * 24 - screenWidth) - 1;
        scrollMaxY = (mapHeight * 24 - screenHeight) - 1;
    }

    private static void clampScroll()
    {
        scrollX = clampInt(scrollX, scrollMinX, scrollMaxX);
        scrollY = clampInt(scrollY, scrollMinY, scrollMaxY);
    }

    public static int readIntField(DataInputStream in)
            throws Exception
    {
        return in.readInt();
    }

    public static short readShortField(DataInputStream in)
            throws Exception
    {
        return in.readShort();
    }

    public static int readUnsignedShortField(DataInputStream in)
            throws Exception
    {
        return in.readUnsignedShort();
    }

    public static byte readByteField(DataInputStream in)
            throws Exception
    {
        return in.readByte();
    }

    public static int readUnsignedByteField(DataInputStream in)
            throws Exception
    {
        return in.readUnsignedByte();
    }

    public static short readPackedShort(DataInputStream in)
            throws Exception
    {
        int firstByte;
        if(((firstByte = in.readUnsignedByte()) & 0x80) == 0)
        {
            if((firstByte & 0x40) == 0)
                return (short)(firstByte & 0x3f);
            else
                return (short)((firstByte & 0x3f) + 0xffc0);
        }
        else
            return (short)(((firstByte & 0x7f) << 8) + ((firstByte & 0x40) << 9) + readUnsignedByteField(in));
    }

    public static short readVarShort(DataInputStream in)
            throws Exception
    {
        int firstByte;
        if(((firstByte = in.readUnsignedByte()) & 0x80) == 0)
        {
            return (short)(firstByte & 0x7f);
        } else
        {
            int secondByte = readUnsignedByteField(in);
            return (short)(((firstByte & 0x7f) << 8) + secondByte);
        }
    }

    /**
     * Layout: a count entryCount, then entryCount+1 unsigned-short offsets, then the data. Entries
     * index and index+1 give the start and the length. The rest of the table and startOffset data
     * bytes are skipped, so the stream is left at the entry's data. index must be below entryCount. For entryCount=3 and
     * index=1, it reads entries 1 and 2, then skips entry 3.
     */
    public static int readOffsetSpan(DataInputStream in,
                                     int index)
            throws Exception
    {
        short entryCount = readVarShort(in);
        in.skipBytes(index * 2);
        int startOffset = readUnsignedShortField(in);
        int span = readUnsignedShortField(in) - startOffset;
        in.skipBytes((entryCount - index - 1) * 2);
        in.skipBytes(startOffset);
        return span;
    }

    private static int clampInt(int value, int min, int max)
    {
        if(value > max)
            return max;
        return value >= min?value:min;
    }

    private static int randomRange(int lo, int hi)
    {
        if(hi == lo)
            return lo;
        if(hi < lo)
        {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }
        int r;
        if((r = random.nextInt()) < 0)
            r = -r;
        r %= hi - lo + 1;
        return r + lo;
    }

    private static int highestBit(int value)
    {
        int bit = 0;
        int threshold = 256;
        if(value >= 65536)
        {
            bit += 16;
            threshold <<= 16;
        }
        if(value >= threshold)
        {
            bit += 8;
            threshold <<= 4;
        } else
        {
            threshold >>= 4;
        }
        if(value >= threshold)
        {
            bit += 4;
            threshold <<= 2;
        } else
        {
            threshold >>= 2;
        }
        if(value >= threshold)
        {
            bit += 2;
            threshold <<= 1;
        } else
        {
            threshold >>= 1;
        }
        if(value >= threshold)
            bit++;
        return bit;
    }

    //牛顿迭代，结果约为 sqrt(a * 256)
    private static int integerSqrt(int a)
    {
        if(a == 0)
            return a;
        int x = a, y = 0;
        do
        {
            y = x + a / x * 256 >> 1;
            int big, small;
            if(x >= y)
            {
                big = x;
                small = y;
            } else
            {
                big = y;
                small = x;
            }
            if(big - small < 256)
                return x;
            x = y;
        } while(true);
    }

    /**
     * Layout: chapter, unit count, 12 bytes per unit (opposingUnits first, then activeUnits), 2
     * item count bytes, turnCounter, removed object count and ids, then a record count and 4 bytes per
     * kept script record. Readers of recordBytes must follow this order. Every value is cut to a byte, and all of
     * it must fit in 600 bytes.
     */
    private static byte[] buildSaveData()
    {
        byte[] buffer = new byte[600];
        int writePos = 0;
        buffer[writePos++] = (byte)chapterNumber;
        buffer[writePos++] = (byte)(opposingUnits.size() + activeUnits.size());
        for(int i = 0; i < opposingUnits.size(); i++)
        {
            UnitStats unit = (UnitStats)opposingUnits.elementAt(i);
            buffer[writePos++] = (byte)unit.objectIndex;
            buffer[writePos++] = (byte)(unit.ready ? 1 : 0);
            buffer[writePos++] = (byte)unit.column;
            buffer[writePos++] = (byte)unit.row;
            buffer[writePos++] = (byte)unit.growthLevel;
            buffer[writePos++] = (byte)unit.experience;
            // health is split base 100: 1234 is stored as 12 and 34.
            buffer[writePos++] = (byte)(unit.health / 100);
            buffer[writePos++] = (byte)(unit.health % 100);
            buffer[writePos++] = (byte)unit.evasion;
            buffer[writePos++] = (byte)unit.mana;
            buffer[writePos++] = (byte)GameObject.objects[unit.objectIndex].animation;
            buffer[writePos++] = (byte)(GameObject.objects[unit.objectIndex].active ? 1 : 0);
        }

        for(int i = 0; i < activeUnits.size(); i++)
        {
            UnitStats unit = (UnitStats)activeUnits.elementAt(i);
            buffer[writePos++] = (byte)unit.objectIndex;
            buffer[writePos++] = (byte)(unit.ready ? 1 : 0);
            buffer[writePos++] = (byte)unit.column;
            buffer[writePos++] = (byte)unit.row;
            buffer[writePos++] = (byte)unit.growthLevel;
            buffer[writePos++] = (byte)unit.experience;
            buffer[writePos++] = (byte)(unit.health / 100);
            buffer[writePos++] = (byte)(unit.health % 100);
            buffer[writePos++] = (byte)unit.evasion;
            buffer[writePos++] = (byte)unit.mana;
            buffer[writePos++] = (byte)GameObject.objects[unit.objectIndex].animation;
            buffer[writePos++] = (byte)(GameObject.objects[unit.objectIndex].active ? 1 : 0);
        }

        buffer[writePos++] = (byte)itemCounts[0];
        buffer[writePos++] = (byte)itemCounts[1];
        buffer[writePos++] = (byte)turnCounter;
        buffer[writePos++] = (byte)removedCount;
        for(int i = 0; i < removedCount; i++)
            buffer[writePos++] = (byte)removedObjectIds[i];

        // The record count is only known after the loop, so its byte is reserved here and filled in
        // at the end.
        int countPos = writePos;
        writePos++;
        int count = 0;
        for(int i = 0; i < ScriptRunner.recordIndex; i++)
        {
            if(ScriptRunner.records[i][0] == -1)
                continue;
            buffer[writePos++] = (byte)ScriptRunner.records[i][0];
            buffer[writePos++] = (byte)ScriptRunner.records[i][1];
            buffer[writePos++] = (byte)ScriptRunner.records[i][2];
            buffer[writePos++] = (byte)ScriptRunner.records[i][3];
            count++;
        }

        buffer[countPos] = (byte)count;
        return buffer;
    }

    private void saveGame()
    {
        try
        {
            RecordStore.deleteRecordStore("liu");
        }
        catch(RecordStoreException e1)
        {
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("liu", true);
            byte[] data = buildSaveData();
            retrySave = data;
            try
            {
                store.addRecord(data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
            showMessage(texts[34]);
        }
        catch(RecordStoreException e)
        {
            return;
        }
    }

    /**
     * activeUnits is searched first, so with duplicate ids the activeUnits entry wins. Returns null when
     * nothing matches.
     */
    private static UnitStats findUnitById(int id)
    {
        UnitStats unit = null;
        for(int i = 0; i < activeUnits.size(); i++)
        {
            unit = (UnitStats)activeUnits.elementAt(i);
            if(unit.objectIndex == id)
                return unit;
        }

        for(int i = 0; i < opposingUnits.size(); i++)
        {
            unit = (UnitStats)opposingUnits.elementAt(i);
            if(unit.objectIndex == id)
                return unit;
        }

        return null;
    }

    private static UnitStats findUnitByCode(int code)
    {
        UnitStats unit = null;
        for(int i = 0; i < activeUnits.size(); i++)
        {
            unit = (UnitStats)activeUnits.elementAt(i);
            if(unit.typeId == code)
                return unit;
        }

        for(int i = 0; i < opposingUnits.size(); i++)
        {
            unit = (UnitStats)opposingUnits.elementAt(i);
            if(unit.typeId == code)
                return unit;
        }

        return null;
    }

    private static void loadGame()
    {
        RecordStore store = null;
        try
        {
            if(recordStoreExists("liu"))
            {
                store = RecordStore.openRecordStore("liu", false);
                recordBytes = store.getRecord(1);
                retrySave = recordBytes;
                setScreen(5);
                chapterLoading = true;
                chapterNumber = recordBytes[0];
                loadingStage = 30;
                elapsedMs = 0L;
                // Only the raw bytes and the chapter are taken here. recordLoaded marks the rest
                // for later unpacking.
                recordLoaded = true;
            }
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(RecordStoreException e1) { }
        }
    }

    private static boolean recordStoreExists(String storeName)
    {
        String recordStores[];
        if((recordStores = RecordStore.listRecordStores()) != null)
        {
            byte i = 0;
            do
            {
                if(i >= recordStores.length)
                    break;
                if(recordStores[i].equals(storeName))
                    return true;
                i++;
            } while(true);
        }
        return false;
    }

    /**
     * Selects by unitId (actingUnit and hudUnit) and moves the cursor to the unit's cell. With no
     * match, the selection and cursor stay as they were.
     */
    private static void selectUnit(int id)
    {
        UnitStats unit;
        for(int i = 0; i < activeUnits.size(); i++)
        {
            unit = (UnitStats)activeUnits.elementAt(i);
            if(unit.unitId == id)
            {
                cursorColumn = unit.column;
                curRow = unit.row;
                hudUnit = actingUnit = unit;
                return;
            }
        }

        for(int i = 0; i < opposingUnits.size(); i++)
        {
            unit = (UnitStats)opposingUnits.elementAt(i);
            if(unit.unitId == id)
            {
                cursorColumn = unit.column;
                curRow = unit.row;
                hudUnit = actingUnit = unit;
                return;
            }
        }
    }

    public static void startSpeech(int unitId, int sheetIndex)
    {
        // With rewardDialogue set, the given unitId is ignored and actingUnit's own id is used.
        int id = !rewardDialogue ? unitId : actingUnit.unitId;
        selectUnit(id);
        textLines = textSheets[sheetIndex];
        if(rewardDialogue)
        {
            int firstItemGain = randomRange(1, 6);
            int secondItemGain = randomRange(1, 6);
            // Copies only the outer array, so the sheet in textSheets is not lengthened by the extra
            // final entry.
            int extended[][] = new int[textLines.length + 1][];
            for(int i = 0; i < textLines.length; i++)
                extended[i] = textLines[i];
            extended[textLines.length] = texts[39];
            textLines = extended;
            itemCounts[0] += firstItemGain;
            itemCounts[1] += secondItemGain;
        }
        // A sheet of 7 lines gives 3.
        pagesLeft = (textLines.length - 1) / 2;
        speechPending = rewardDialogue || !dialogsOff;
    }

    private static void showMessage(int messageText[])
    {
        messageBoxOpen = true;
        messageBoxLine = messageText;
    }

    public static void showMessageLines(short index)
    {
        messageBoxOpen = true;
        messageBoxLines = textSheets[index];
    }

    public static void setUnitFlag(int unitId, int activeFlag) {
        UnitStats unit = null;
        // Every match is taken, so a later one wins, and opposingUnits,
        // searched second, overrides activeUnits.
        for (int idx = 0; idx < activeUnits.size(); idx++) {
            UnitStats cand;
            if ((cand = (UnitStats) activeUnits.elementAt(idx)).unitId == unitId)
                unit = cand;
        }
        for (int idx = 0; idx < opposingUnits.size(); idx++) {
            UnitStats cand;
            if ((cand = (UnitStats) opposingUnits.elementAt(idx)).unitId == unitId)
                unit = cand;
        }
        if (unit != null) {
            if (activeFlag == 0)
                GameObject.objects[unit.objectIndex].active = false;
            else
                GameObject.objects[unit.objectIndex].active = true;
        }
    }

    public static void removeUnit(int unitId) {
        UnitStats unit = null;
        MarkedCellList list = null;
        MarkedCellList foundList;
        int i;
        for (i = 0; i < activeUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) activeUnits.elementAt(i)).unitId == unitId) {
                unit = cand;
                foundList = activeUnits;
                list = foundList;
            }
        }
        for (i = 0; i < opposingUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) opposingUnits.elementAt(i)).unitId == unitId) {
                unit = cand;
                foundList = opposingUnits;
                list = foundList;
            }
        }
        if (unit != null) {
            GameObject.objects[unit.objectIndex].active = false;
            list.removeElement(unit);
            // The removed object index is recorded in the same order as removals. removedCount
            // is reset at loading stage 30.
            removedObjectIds[removedCount++] = unit.objectIndex;
            list.marks[unit.row][unit.column] = false;
        }
    }

    public static void moveUnit(int unitId, int newCol, int newRow) {
        UnitStats unit = null;
        MarkedCellList list = null;
        for (int i = 0; i < activeUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) activeUnits.elementAt(i)).unitId == unitId) {
                unit = cand;
                list = activeUnits;
            }
        }

        for (int i = 0; i < opposingUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) opposingUnits.elementAt(i)).unitId == unitId) {
                unit = cand;
                list = opposingUnits;
            }
        }

        if (unit != null) {
            // anchorRow and anchorColumn are reused here to hold the old row and column. They must be
            // captured before the unit's fields change, or the old mark could not be cleared.
            anchorRow = unit.row;
            anchorColumn = unit.column;
            // marks arrays are indexed
            // [row][col].
            unit.column = newCol;
            unit.row = newRow;
            list.marks[anchorRow][anchorColumn] = false;
            list.marks[unit.row][unit.column] = true;
            GameObject.objects[unit.objectIndex].posX = unit.column * 24 + 12;
            GameObject.objects[unit.objectIndex].posY = unit.row * 24 + 24;
        }
    }

    public static void setTerrain(int col, int row, int terrain) {
        overlayTiles[row][col] = terrain;
        // Marks the packed cell's terrain byte; -65 decodes to 63 under decodeMapByte.
        mapCells[(row * mapWidth + col) * 2 + 1] = -65;
    }

    /**
     * If no unit has this id, actingUnit keeps its previous value. scriptedMoveActive makes
     * updateDialogPanel call walkUnitTo with moveDestColumn and moveDestRow on each frame.
     */
    public static void startScriptedWalk(int unitId, int x, int y) {
        for (int i = 0; i < activeUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) activeUnits.elementAt(i)).unitId == unitId)
                actingUnit = cand;
        }
        for (int i = 0; i < opposingUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) opposingUnits.elementAt(i)).unitId == unitId)
                actingUnit = cand;
        }
        moveDestRow = y;
        moveDestColumn = x;
        scriptedMoveActive = true;
    }

    private void updateDialogPanel() {
        if (scriptedMoveActive)
            walkUnitTo(moveDestColumn, moveDestRow);
        if (messageBoxOpen) {
            if (retrySavePending) {
                // The retry save is built once per dialog opening, not on every frame.
                retrySavePending = false;
                retrySave = buildSaveData();
            }
            inputEnabled = true;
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
            if (firstBoxClosed) {
                textRenderer.drawGlyphs(graphics, messageBoxLine, 120, 142, 17);
                if (messageBoxLine.length == 6)
                    textRenderer.drawNumber(graphics, 0, turnCounter, 130, 142);
            } else if (messageBoxLines.length != 1)
                for (int i = 0; i < messageBoxLines.length; i++)
                    textRenderer.drawGlyphs(graphics, messageBoxLines[i], 120, i * 12 + 97 + 120 - 80, 17);
            else
                textRenderer.drawGlyphs(graphics, messageBoxLines[0], 120, 142, 17);
            if ((wasKeyPressed(262144) || wasKeyPressed(65568)) && elapsedMs > 100L) {
                messageBoxOpen = false;
                firstBoxClosed = true;
                if (chapterWon) {
                    if (chapterNumber == 11)
                        endingPending = true;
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
                return;
        }
        list.addCell(unit);
    }

    // Draws the loading bar and runs one loading step per call, selected by the bar's width.
    private void runLoadingStep() {
        graphics.setClip(0, 0, 240, 324);
        graphics.setColor(16773029);
        graphics.drawString("HanDynasty", 120, 160, 33);
        Sprite.drawSprite(graphics, loadingBarCapImage, 0, 0, 16, 16, 0, 20, 285);
        Sprite.drawSprite(graphics, loadingBarCapImage, 0, 0, 16, 16, 8192, 204, 285);
        Sprite.drawSprite(graphics, loadingBarKnobImage, 0, 0, 16, 16, 8192, 20, 285);
        Sprite.drawSprite(graphics, loadingBarKnobImage, 0, 0, 16, 16, 0, 20 + loadingStage + 16, 285);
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
        graphics.fillRect(36, 289, loadingStage, 1);
        graphics.setColor(10081909);
        graphics.fillRect(36, 290, loadingStage, 1);
        graphics.setColor(11923090);
        graphics.fillRect(36, 291, loadingStage, 2);
        graphics.setColor(10081909);
        graphics.fillRect(36, 293, loadingStage, 1);
        graphics.setColor(7445336);
        graphics.fillRect(36, 294, loadingStage, 3);
        graphics.setColor(1719557);
        graphics.fillRect(36, 296, loadingStage, 1);
        // loadingStage is both the bar width in pixels and the stage selector. Each call runs one stage,
        // 30, 70, 120, then 165, so the bar is redrawn between the slow steps. Stage 165 leaves
        // loadingStage unchanged, and a value outside these cases does nothing.
        switch (loadingStage) {
            case 30:
                if (musicOn)
                    releaseMusic();
                loadCampaignData(chapterNumber);
                doneUnitCount = 0;
                firstFrame = true;
                rewardDialogue = false;
                pathSteps.removeAllElements();
                messageBoxOpen = false;
                firstBoxClosed = recordLoaded;
                messageBoxLine = null;
                messageBoxLines = null;
                creditLinesY = 0;
                turnCounter = 1;
                transitionType = -1;
                leaderDefeated = false;
                confirmPending = false;
                endingCreditsOpen = false;
                endingPending = false;
                removedCount = 0;
                trailEffects = new Vector();
                unitsInRange = new Vector();
                creditLines = textSheets[activeSheet];
                elapsedMs = 0L;
                switch (chapterNumber) {
                    case 0:
                        titleCardImage = loadImage("1.dat", 10);
                        bgImage = loadImage("1.dat", 14);
                        musicPath = "/bgm1.mid";
                        break;
                    case 1:
                        bgImage = loadImage("1.dat", 46);
                        musicPath = "/bgm2.mid";
                        break;
                    case 2:
                        bgImage = loadImage("1.dat", 44);
                        musicPath = "/bgm3.mid";
                        break;
                    case 3:
                        titleCardImage = loadImage("1.dat", 45);
                        bgImage = loadImage("1.dat", 46);
                        musicPath = "/bgm4.mid";
                        break;
                    case 4:
                        bgImage = loadImage("1.dat", 44);
                        musicPath = "/bgm3.mid";
                        break;
                    case 5:
                        bgImage = loadImage("1.dat", 44);
                        musicPath = "/bgm2.mid";
                        break;
                    case 6:
                        titleCardImage = loadImage("1.dat", 47);
                        bgImage = loadImage("1.dat", 49);
                        musicPath = "/bgm1.mid";
                        break;
                    case 7:
                        bgImage = loadImage("1.dat", 51);
                        musicPath = "/bgm1.mid";
                        break;
                    case 8:
                        bgImage = loadImage("1.dat", 44);
                        musicPath = "/bgm3.mid";
                        break;
                    case 9:
                        titleCardImage = loadImage("1.dat", 48);
                        bgImage = loadImage("1.dat", 50);
                        musicPath = "/bgm4.mid";
                        break;
                    case 10:
                        bgImage = loadImage("1.dat", 44);
                        musicPath = "/bgm1.mid";
                        break;
                    case 11:
                        bgImage = loadImage("1.dat", 44);
                        endingImage = loadImage("1.dat", 15);
                        musicPath = "/bgm4.mid";
                }
                // Chapters without a case keep the previous bgImage and music path. titleCardImage
                // is only set for chapters 0, 3, 6 and 9 and otherwise keeps its earlier value.
                loadingStage = 70;
                break;
            case 70:
                loadLevel(chapterNumber);
                int idx = 0;
                reachMap = new byte[mapHeight][mapWidth];
                visitedCells = new boolean[mapHeight][mapWidth];
                baseTiles = new int[mapHeight][mapWidth];
                overlayTiles = new int[mapHeight][mapWidth];
                for (int row = 0; row < mapHeight; row++)
                    for (int col = 0; col < mapWidth; col++) {
                        // Every cell of reachMap starts out empty at -1.
                        reachMap[row][col] = -1;
                        baseTiles[row][col] = DataReader.decodeMapByte(mapCells[idx]);
                        overlayTiles[row][col] = DataReader.decodeMapByte(mapCells[idx + 1]);
                        idx += 2;
                    }
                loadingStage = 120;
                break;
            case 120:
                playerUnits = new MarkedCellList(false, mapHeight, mapWidth);
                enemyUnits = new MarkedCellList(true, mapHeight, mapWidth);
                activeUnits = playerUnits;
                opposingUnits = enemyUnits;
                enemyUnits.aiControlled = true;
                computeScrollBounds();
                DataReader.createBackBuffer();
                GameObject.loadLevel(chapterNumber);
                removedObjectIds = new int[playerUnits.size() + enemyUnits.size()];
                Sprite.loadSprites(GameObject.spriteMask);
                UnitStats unit;
                DataReader.centerCamera((unit = (UnitStats) activeUnits.elementAt(0)).column, unit.row);
                loadingStage = 165;
                break;
            case 165:
                saveIndex = 0;
                DataReader.setStage(0);
                GameObject.linkSprites();
                saveBuffer = new byte[playerUnits.size() * 3 + 1];
                saveBuffer[saveIndex] = (byte) playerUnits.size();
                saveIndex++;
                if (crawlActive)
                    DataReader.startTransition(crawlActive, -2);
                DataReader.setScreen(4);
                chapterLoading = false;
                if (hasLoadData) {
                    hasLoadData = false;
                    idx = 0;
                    // Layout is a count byte, then three bytes per unit: code, growthLevel, experience.
                    // A code with no matching unit still consumes its two value bytes, which keeps
                    // later entries aligned.
                    byte count = decodeBuffer[idx];
                    for (int n = 0; n < count; n++) {
                        idx++;
                        if ((unit = findUnitByCode(decodeBuffer[idx])) != null) {
                            idx++;
                            unit.growthLevel = decodeBuffer[idx];
                            unit.updateStats();
                            idx++;
                            unit.experience = decodeBuffer[idx];
                        } else {
                            idx++;
                            ++idx;
                        }
                    }
                }
                if (recordLoaded) {
                    recordLoaded = false;
                    playerUnits.clearMarks(mapHeight, mapWidth);
                    enemyUnits.clearMarks(mapHeight, mapWidth);
                    // Byte 0 of recordBytes is not read here; the unit count is at index 1.
                    idx = 1;
                    byte savedUnitCount = recordBytes[idx];
                    // Each unit record is 12 bytes: object index, ready flag, column, row, growthLevel,
                    // experience, two health bytes, evasion, mana, animation and visible flag.
                    // findUnitById must find every id here, since a null unit throws on the next
                    // field.
                    for (int n = 0; n < savedUnitCount; n++) {
                        idx++;
                        unit = findUnitById(recordBytes[idx]);
                        idx++;
                        if (recordBytes[idx] == 0) {
                            unit.ready = false;
                            GameObject.objects[unit.objectIndex].grayedOut = true;
                        } else {
                            unit.ready = true;
                        }
                        idx++;
                        unit.column = recordBytes[idx];
                        GameObject.objects[unit.objectIndex].posX = unit.column * 24 + 12;
                        idx++;
                        unit.row = recordBytes[idx];
                        GameObject.objects[unit.objectIndex].posY = unit.row * 24 + 24;
                        (unit.team == 0 ? playerUnits : enemyUnits).marks[recordBytes[idx]][recordBytes[idx - 1]] = true;
                        idx++;
                        unit.growthLevel = recordBytes[idx];
                        idx++;
                        unit.experience = recordBytes[idx];
                        idx++;
                        // health is stored as two bytes, high part times 100 plus low part. The
                        // bytes 3 and 45 give 345.
                        unit.health = recordBytes[idx] * 100 + recordBytes[idx + 1];
                        idx++;
                        idx++;
                        unit.evasion = recordBytes[idx];
                        idx++;
                        // mana is read as unsigned, so the byte -56 becomes 200.
                        unit.mana = recordBytes[idx] >= 0 ? recordBytes[idx]
                                : recordBytes[idx] + 256;
                        idx++;
                        GameObject.objects[unit.objectIndex].setAnimation(recordBytes[idx], true);
                        idx++;
                        if (recordBytes[idx] == 0)
                            GameObject.objects[unit.objectIndex].active = false;
                        else
                            GameObject.objects[unit.objectIndex].active = true;
                    }
                    // After the unit records come two item count bytes, turnCounter, a count of
                    // removed object ids, and then a count of 4-byte script records.
                    idx++;
                    itemCounts[0] = recordBytes[idx];
                    idx++;
                    itemCounts[1] = recordBytes[idx];
                    idx++;
                    turnCounter = recordBytes[idx];
                    idx++;
                    byte removeCount = recordBytes[idx];
                    for (int i = 0; i < removeCount; i++) {
                        idx++;
                        DataReader.removeUnitById(recordBytes[idx]);
                    }
                    idx++;
                    byte recordCount = recordBytes[idx];
                    for (int i = 0; i < recordCount; i++) {
                        idx++;
                        byte condType = recordBytes[idx];
                        idx++;
                        byte eventType = recordBytes[idx];
                        idx++;
                        byte targetId = recordBytes[idx];
                        idx++;
                        byte dialogId = recordBytes[idx];
                        addRecord(condType, eventType, targetId, dialogId);
                    }
                }
                System.gc();
            default:
                break;
        }
    }

    // Skips entryIndex length-prefixed entries of the archive and decodes the next one as an image.
    private Image loadImage(String dataFile, int entryIndex) {
        Image img = null;
        int length = 0;
        byte[] buf = null;
        byte[] header = new byte[5];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(dataFile));
            for (int i = 0; i < entryIndex; i++) {
                stream.readFully(header);
                stream.skipBytes(Integer.parseInt(new String(header)));
            }
            stream.readFully(header);
            buf = new byte[length = Integer.parseInt(new String(header))];
            stream.readFully(buf);
            shuffleBytes(buf, length);
            img = Image.createImage(buf, 0, length);
            System.gc();
            stream.close();
        } catch (Exception e) {
        }
        return img;
    }

    private void addRecord(int condType, int eventType, int targetId, int dialogId) {
        runner.records[runner.recordIndex][0] = condType;
        runner.records[runner.recordIndex][1] = eventType;
        runner.records[runner.recordIndex][2] = targetId;
        runner.records[runner.recordIndex][3] = dialogId;
        switch (eventType) {
            case 2:
            case 3:
                DataReader.attachRecordToUnit(targetId, runner.recordIndex);
                break;
            case 4:
                victoryRecordIndex = runner.recordIndex;
                break;
        }
        runner.loadScript(runner.records[runner.recordIndex][3], true);
        runner.recordIndex++;
    }

    private static void removeUnitById(int objectId) {
        UnitStats unit = null;
        MarkedCellList list = null;
        for (int i = 0; i < activeUnits.size(); i++) {
            UnitStats cand;
            // This matches on objectIndex, not on the unitId that removeUnit uses.
            if ((cand = (UnitStats) activeUnits.elementAt(i)).objectIndex == objectId) {
                unit = cand;
                list = activeUnits;
            }
        }
        for (int i = 0; i < opposingUnits.size(); i++) {
            UnitStats cand;
            if ((cand = (UnitStats) opposingUnits.elementAt(i)).objectIndex == objectId) {
                unit = cand;
                list = opposingUnits;
            }
        }
        if (unit != null) {
            GameObject.objects[unit.objectIndex].active = false;
            list.removeElement(unit);
            removedObjectIds[removedCount++] = unit.objectIndex;
            list.marks[unit.row][unit.column] = false;
        }
    }

    // Maps a packed map byte to its tile value.
    private static int decodeMapByte(byte encoded) {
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
        cursorColumn = tileX;
        curRow = tileY;
        panXTiles = 3;
        // panXTiles is the cursor's column within a 7-tile window. It is 3 in mid-map, equals
        // cursorColumn near the left edge, and cursorColumn-(mapWidth-7) near the right edge. With mapWidth 20
        // and cursorColumn 18 it is 5.
        if (cursorColumn < 3)
            panXTiles = cursorColumn;
        else if (cursorColumn > mapWidth - 4)
            panXTiles = cursorColumn - (mapWidth - 7);
        panYTiles = 3;
        if (curRow < 3)
            panYTiles = curRow;
        else if (curRow > mapHeight - 4)
            panYTiles = curRow - (mapHeight - 7);
        panXPixels = panXTiles * 24;
        panYPixels = panYTiles * 24;
        if (cursorColumn >= 3 && cursorColumn <= mapWidth - 4)
            animTilesX = cursorColumn - 3;
        if (curRow >= 3 && curRow <= mapHeight - 4)
            animTilesY = curRow - 3;
        animPixelX = animTilesX * 24;
        animPixelY = animTilesY * 24;
    }

    private static void scrollCamera() {
        // cursorPanStep is the per-frame step of the cursor pan and viewScrollStep the step of the window
        // scroll. Both depend on state.
        if (crawlActive || crawlDone || titleCardShown)
            return;
        if (state == 0) {
            if (heldMoveCount > 2) {
                cursorPanStep = 8;
                viewScrollStep = 12;
            } else {
                cursorPanStep = 4;
                viewScrollStep = 8;
            }
        }
        if (state == 2) {
            cursorPanStep = 12;
            viewScrollStep = 4;
        }
        if (state == 2 && scriptedMoveActive) {
            cursorPanStep = 12;
            viewScrollStep = 4;
        }
        if (state == 3) {
            cursorPanStep = 8;
            viewScrollStep = 8;
        }
        if (state == 4) {
            cursorPanStep = 24;
            viewScrollStep = 8;
        }
        if (cursorColumn < 0) {
            cursorColumn = 0;
        }
        if (cursorColumn > mapWidth - 1) {
            cursorColumn = mapWidth - 1;
        }
        if (curRow < 0) {
            curRow = 0;
        }
        if (curRow > mapHeight - 1) {
            curRow = mapHeight - 1;
        }
        panXTiles = 3;
        if (cursorColumn < 3) {
            panXTiles = cursorColumn;
        } else if (cursorColumn > mapWidth - 4) {
            panXTiles = cursorColumn - (mapWidth - 7);
        }
        panYTiles = 3;
        if (curRow < 3) {
            panYTiles = curRow;
        } else if (curRow > mapHeight - 4) {
            panYTiles = curRow - (mapHeight - 7);
        }
        if (Math.abs(animTilesX * 24 - animPixelX) < viewScrollStep && Math.abs(animTilesY * 24 - animPixelY) < viewScrollStep) {
            animPixelX = animTilesX * 24;
            animPixelY = animTilesY * 24;
        }
        if (Math.abs(panXTiles * 24 - panXPixels) < cursorPanStep && Math.abs(panYTiles * 24 - panYPixels) < cursorPanStep) {
            panXPixels = panXTiles * 24;
            panYPixels = panYTiles * 24;
        }
        if (panXPixels != panXTiles * 24)
            panXPixels = panXPixels < panXTiles * 24 ? panXPixels + cursorPanStep : panXPixels - cursorPanStep;
        if (panYPixels != panYTiles * 24)
            panYPixels = panYPixels < panYTiles * 24 ? panYPixels + cursorPanStep : panYPixels - cursorPanStep;
        if (cursorColumn < 3)
            animTilesX = 0;
        if (cursorColumn > mapWidth - 4)
            animTilesX = mapWidth - 7;
        if (curRow < 3)
            animTilesY = 0;
        if (curRow > mapHeight - 4)
            animTilesY = mapHeight - 7;
        if (cursorColumn >= 3 && cursorColumn <= mapWidth - 4)
            animTilesX = cursorColumn - 3;
        if (curRow >= 3 && curRow <= mapHeight - 4)
            animTilesY = curRow - 3;
        if (animPixelX != animTilesX * 24) {
            Math.abs(animTilesX * 24 - animPixelX);
            animPixelX = animPixelX < animTilesX * 24 ? animPixelX + viewScrollStep : animPixelX - viewScrollStep;
        }
        if (animPixelY != animTilesY * 24) {
            Math.abs(animTilesY * 24 - animPixelY);
            animPixelY = animPixelY < animTilesY * 24 ? animPixelY + viewScrollStep : animPixelY - viewScrollStep;
        }
        // cameraSettled is only set once the cursor and the window have both reached their
        // targets.
        if (panXPixels - panXTiles * 24 == 0 && panYPixels - panYTiles * 24 == 0) {
            if (animPixelX - animTilesX * 24 == 0 && animPixelY - animTilesY * 24 == 0) {
                if (speechPending)
                    speechPanelVisible = true;
                cameraSettled = true;
            }
        }
        scrollX = animPixelX + viewOffsetX;
        scrollY = animPixelY + viewOffsetY;
        GameObject.objects[0].posX = panXPixels + scrollX + 12;
        GameObject.objects[0].posY = panYPixels + scrollY + 24;
    }

    private void updateTimer() {
        if (GameObject.objects[3].animEnded)
            GameObject.objects[3].active = false;
        trailTimer += lastTick;
        // The timer ticks after more than 60 ms. In state 2 each tick queues an effect at the
        // walking unit's pixel position with counter -2.
        if (trailTimer > 60L) {
            trailTimer = 0L;
            if (state == 2) {
                int[] newEffect = new int[3];
                newEffect[0] = walkPixelX;
                newEffect[1] = walkPixelY;
                newEffect[2] = -2;
                trailEffects.addElement(newEffect);
            }
            trailTickCount++;
            if (trailTickCount == 2 && trailEffects.size() > 0)
                for (int i = 0; i < trailEffects.size(); i++) {
                    int effect[];
                    (effect = (int[]) trailEffects.elementAt(i))[2]++;
                    if (effect[2] == 4)
                        trailEffects.removeElementAt(i--);
                }
            trailTickCount %= 2;
        }
    }

    private void loadCampaignData(int chapterIndex) {
        InputStream is = getClass().getResourceAsStream("/6.hy");
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(is);
            int blockLengths[] = new int[12];
            blockLengths[0] = dis.readInt();
            for (int i = 1; i < 12; i++)
                if (chapterIndex >= i) {
                    dis.skipBytes(blockLengths[i - 1]);
                    blockLengths[i] = dis.readInt();
                }
            byte sheetCount;
            textSheets = new int[sheetCount = dis.readByte()][][];
            for (int i = 0; i < sheetCount; i++) {
                byte rowCount = dis.readByte();
                textSheets[i] = new int[rowCount][];
                for (int j = 0; j < rowCount; j++) {
                    byte colCount = dis.readByte();
                    textSheets[i][j] = new int[colCount];
                    for (int k = 0; k < colCount; k++)
                        textSheets[i][j][k] = dis.readByte();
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
