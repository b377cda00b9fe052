import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class DataReader extends FullCanvas implements Runnable, PlayerListener {
    public ScriptRunner level;
    public static int[][] labelIndices;
    public static int[][][] campaignData;
    public static boolean soundOn;
    public static boolean vibrationOn;
    private static long elapsedMs;
    public static Graphics gfx;
    private TextRenderer textRenderer;
    public static int state;
    public static int menuIndex2;
    public static int gameMode;
    public Player player;
    private static Image bgImage;
    private static Image frameImage;
    private static Image portraitImage;
    public static boolean loading;
    public static final Font smallFont;
    public static final Font boldFont;
    public static int selectedOption;
    public static boolean showGrid;
    public static boolean showHelp;
    public static boolean showMenu;
    public static boolean cancelPending;
    public static boolean levelWon;
    public static boolean levelLost;
    public int frameCount;
    private int idleTicks = 0;
    private int moveStep = 0;
    private boolean firstFrame = true;
    public static int curLevelMapColumn;
    public static int loc;
    public static int attackTargetCol;
    public static int attackTargetRow;
    private static int maxTurns;
    private static boolean[][] reachable;
    private boolean clickArmed = true;
    private boolean pendingMove = false;
    private boolean cancelArmed = false;
    private static PlayerCharacter selectedUnit;
    private static PlayerCharacter targetUnit;
    private static PlayerCharacter infoUnit;
    public static boolean infoPanelShown;
    public static boolean confirmShown;
    private static int hitChance;
    private static int[] colorRamp;
    private static Vector reachableUnits;
    private static PlayerCharacter enemyUnit;
    public int messageIndex = 0;
    public boolean messageShown = false;
    public Vector messages = new Vector();
    public static byte[][] map;
    public static int[][] spriteOffsets;
    public static int[][] levelMap;
    public static byte[] tileFlags;
    public static int curCol;
    public static int curRow;
    public static int gridHeight;
    public static int offsetX;
    public static int levelTier;
    public static int panXPixels;
    public static int panYTiles;
    public static int animStep;
    public static int destPixelX;
    public static int destPixelY;
    public static int animTilesX;
    public static int animTilesY;
    public static int animPixelX;
    public static int animPixelY;
    private static boolean hasPath;
    private static byte[] mapCells;
    private static int mapWidth;
    private static int mapHeight;
    private static int[][] infoLines;
    private static boolean aiPaused;
    private static boolean busy;
    private static boolean attackPending;
    public static UnitList playerUnits;
    public static UnitList enemyUnits;
    public static UnitList activeUnits;
    public static UnitList enemyUnits2;
    public static int chapter;
    private static int[] checkpointTable;
    private static Vector effectQueue;

    /**
     * Draws only while infoPanelShown is set. Key 262144 hides the panel, but the rest of it is
     * still drawn in that frame.
     */
    private void drawInfoPanel() {
        if (infoPanelShown) {
            if (isKeyPressed(262144)) {
                infoPanelShown = false;
                clearKeys();
                refreshView();
                elapsedMs = 0L;
            }
            // Stats box
            gfx.setColor(5141617);
            // The box spans x 32 to 208 and y 88 to 264. The upper section holds the stats, and
            // the lower one, from y 184, holds infoLines.
            gfx.setClip(32, 88, 176, 176);
            gfx.fillRect(32, 88, 176, 176);
            gfx.setColor(16777215);
            textRenderer.drawText(gfx, labelIndices[1], 42, 92, 20);
            textRenderer.drawFraction(gfx, 0, infoUnit.maxHealth, infoUnit.calcHealth(), 82, 92);
            textRenderer.drawText(gfx, labelIndices[2], 42, 108, 20);
            textRenderer.drawFraction(gfx, 0, infoUnit.maxSpeed, infoUnit.calcMaxSpeed(), 82, 108);
            textRenderer.drawText(gfx, labelIndices[0], 42, 124, 20);
            textRenderer.drawFraction(gfx, 0, infoUnit.stamina, infoUnit.maxStamina, 82, 124);
            textRenderer.drawText(gfx, labelIndices[4], 42, 140, 20);
            textRenderer.drawFraction(gfx, 0, infoUnit.experience, 100, 82, 140);
            textRenderer.drawText(gfx, labelIndices[5], 42, 156, 20);
            // Attack and defense are shown as base plus growthLevel plus bonus; experience is
            // shown out of 100.
            textRenderer.drawNumber(gfx, 0, infoUnit.attackBase + infoUnit.growthLevel + infoUnit.attackBonus, 82, 156);
            textRenderer.drawText(gfx, labelIndices[6], 42, 172, 20);
            textRenderer.drawNumber(gfx, 0, infoUnit.defenseBase + infoUnit.growthLevel + infoUnit.defenseBonus, 82, 172);
            if (infoLines != null) {
                for (int line = 0; line < infoLines.length; line++) {
                    textRenderer.drawText(gfx, infoLines[line], 38, 191 + line * 12, 20);
                }
            }
            // Frame borders
            for (int tile = 1; tile < 10; tile++) {
                Sprite.drawRegion(gfx, frameImage, 16, 0, 16, 16, 0, 32 + tile * 16, 88);
                Sprite.drawRegion(gfx, frameImage, 16, 0, 16, 16, 0, 32 + tile * 16, 181);
            }
            for (int tile = 1; tile < 5; tile++) {
                Sprite.drawRegion(gfx, frameImage, 0, 16, 16, 16, 0, 32, 88 + tile * 16);
                Sprite.drawRegion(gfx, frameImage, 0, 16, 16, 16, 0, 205, 88 + tile * 16);
            }
            for (int tile = 1; tile < 10; tile++) {
                Sprite.drawRegion(gfx, frameImage, 16, 0, 16, 16, 0, 32 + tile * 16, 184);
                Sprite.drawRegion(gfx, frameImage, 16, 0, 16, 16, 0, 32 + tile * 16, 261);
            }
            for (int tile = 1; tile < 4; tile++) {
                // The y term reduces to 184 + tile * 16, giving 200, 216 and 232 along the lower
                // section's sides.
                Sprite.drawRegion(gfx, frameImage, 0, 16, 16, 16, 0, 32, 162 + tile * 16 + 48 - 26);
                Sprite.drawRegion(gfx, frameImage, 0, 16, 16, 16, 0, 205, 162 + tile * 16 + 48 - 26);
            }
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 0, 32, 88);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 8192, 192, 88);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 16384, 32, 168);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 24576, 192, 168);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 0, 32, 184);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 8192, 192, 184);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 16384, 32, 248);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 24576, 192, 248);
            // Name and level header
            gfx.setColor(5141617);
            // This clip is still set when the method returns, so later drawing on gfx stays inside
            // the header box.
            gfx.setClip(32, 56, 176, 32);
            gfx.fillRect(32, 56, 176, 32);
            gfx.setColor(16777215);
            textRenderer.drawText(gfx, infoUnit.nameGlyphs, 67, 67, 20);
            // The last element of nameGlyphs is read as the name's pixel width. 35 is the name's
            // offset from the panel edge (67 - 32) and 6 is a gap. A width of 40 puts the label at
            // x 113 and the level number at x 139.
            int nameWidth = 35 + infoUnit.nameGlyphs[infoUnit.nameGlyphs.length - 1] + 6;
            textRenderer.drawText(gfx, labelIndices[3], 32 + nameWidth, 67, 20);
            textRenderer.drawNumber(gfx, 0, infoUnit.growthLevel, 32 + nameWidth + 26, 67);
            for (int tile = 1; tile < 10; tile++) {
                Sprite.drawRegion(gfx, frameImage, 16, 0, 16, 16, 0, 32 + tile * 16, 56);
                Sprite.drawRegion(gfx, frameImage, 16, 0, 16, 16, 0, 32 + tile * 16, 85);
            }
            // portrait is 1-based in a strip of 24-pixel cells: portrait 1 reads from x 0 and
            // portrait 3 from x 48.
            Sprite.drawRegion(gfx, portraitImage, infoUnit.portrait * 24 - 24, 0, 24, 24, 0, 36, 60);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 0, 32, 56);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 8192, 192, 56);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 16384, 32, 72);
            Sprite.drawRegion(gfx, frameImage, 0, 0, 16, 16, 24576, 192, 72);
            return;
        }
    }

    /**
     * Sets cachedIndex on the first unit with this unitId, searching activeUnits before
     * enemyUnits2. At most one unit changes, and an unknown id changes nothing. cachedIndex
     * indexes ScriptRunner.records, with -1 meaning none.
     */
    public static void setUnitStatById(int id, int value) {
        for (int index = 0; index < activeUnits.size(); index++) {
            PlayerCharacter playerCharacter;
            if ((playerCharacter = (PlayerCharacter) activeUnits.elementAt(index)).unitId == id) {
                playerCharacter.cachedIndex = value;
                return;
            }
        }
        for (int index = 0; index < enemyUnits2.size(); index++) {
            PlayerCharacter playerCharacter;
            if ((playerCharacter = (PlayerCharacter) enemyUnits2.elementAt(index)).unitId == id) {
                playerCharacter.cachedIndex = value;
                return;
            }
        }
    }

    /**
     * The outline is the text redrawn in outlineColor one pixel left and right, then up and down.
     * The text colour goes last so it sits on top. Diagonal neighbours are not covered.
     */
    private static void drawOutlinedText(Graphics graphics, String text, Font font, int x, int y, int textColor,
                                         int outlineColor, int anchor) {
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
     * type 1 whose column 2 equals maxTurns runs the script in column 3. The record is then zeroed
     * so it never fires again.
     */
    private void processEvents() {
        if (busy) {
            return;
        }
        for (int index = 0; index < ScriptRunner.records.length; index++) {
            if (ScriptRunner.records[index][0] != 0) {
                switch (ScriptRunner.records[index][1]) {
                    case 1:
                        if (ScriptRunner.records[index][2] == maxTurns) {
                            ScriptRunner.startScript(ScriptRunner.records[index][3]);
                            level.run();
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
     * Returns the unlocked, active unit nearest the cursor (curCol, curRow) whose object is also
     * active, and locks it so later calls skip it. Ties keep the earlier unit. Requires at least
     * one such unit within distance 999.
     */
    private static PlayerCharacter takeNearestReadyUnit() {
        PlayerCharacter playerCharacter = null;
        int bestDistance = 1000;
        for (int index = 0; index < activeUnits.size(); index++) {
            PlayerCharacter candidate;
            int distance;
            if (!(candidate = (PlayerCharacter) activeUnits.elementAt(index)).locked && candidate.active
                    && GameObject.objects[candidate.objectIndex].active
                    && (distance = euclideanDistance(curCol, candidate.hpBase, curRow, candidate.energy)) < bestDistance
                    && candidate.active) {
                bestDistance = distance;
                playerCharacter = candidate;
            }
        }
        playerCharacter.locked = true;
        return playerCharacter;
    }

    /**
     * Finds the first index other than 1 whose tokenWidths entry is below maxSpeed and whose
     * frames entry is at most growthLevel. It returns that index's tokenKinds entry only when
     * randomRange(1, 10) exceeds 4, otherwise 0. A failed roll still returns at that index, so
     * later indices are never tried.
     */
    private static int pickHealingAmount() {
        int action = 0;
        for (int index = 0; index < ParserTables.tokenWidths.length; index++) {
            if (selectedUnit.maxSpeed - ParserTables.tokenWidths[index] > 0
                    && selectedUnit.frames[index] <= selectedUnit.growthLevel && index != 1) {
                if (4 < randomRange(1, 10)) {
                    action = ParserTables.tokenKinds[index];
                }
                return action;
            }
        }
        return 0;
    }

    private static PlayerCharacter findNearestUnit() {
        PlayerCharacter playerCharacter = null;
        int bestDistance = 1000;
        for (int index = 0; index < activeUnits.size(); index++) {
            PlayerCharacter candidate;
            int distance;
            if ((candidate = (PlayerCharacter) activeUnits.elementAt(index)).active
                    && (distance = euclideanDistance(curCol, candidate.hpBase, curRow, candidate.energy)) < bestDistance
                    && candidate.active) {
                bestDistance = distance;
                playerCharacter = candidate;
            }
        }
        return playerCharacter;
    }

    /**
     * Drives the AI-controlled side for one frame. In this method a unit's hpBase is its grid
     * column and energy its grid row (pixel x is hpBase * 24). Planning runs only on a unit's
     * first frame (firstFrame). Later frames replay moveStep: 1 walks, 2 acts in place, 3 walks
     * and then acts.
     */
    private void updateTurn() {
        if (aiPaused) {
            return;
        }
        if (!activeUnits.enabled) {
            return;
        }
        if (selectedUnit.active) {
            if (firstFrame) {
                firstFrame = false;
                if (reachableUnits.size() > 0) {
                    reachableUnits.removeAllElements();
                }
                menuIndex2 = 0;
                // Index 1 is tested first. When usable, it sets menuIndex2 to 2 and scans the
                // unit's own side; pickHealingAmount skips index 1 because of this.
                if (selectedUnit.maxSpeed - ParserTables.tokenWidths[1] > 0
                        && selectedUnit.frames[1] <= selectedUnit.growthLevel) {
                    menuIndex2 = 2;
                    collectReachableUnits(false);
                }
                if (reachableUnits.size() == 0) {
                    menuIndex2 = pickHealingAmount();
                    collectReachableUnits(true);
                }
                if (reachableUnits.size() > 0) {
                    // weight is the range compared against enemy distances below. Once a unit with
                    // weight 36 has found something in reach, it is widened to 400.
                    if (selectedUnit.weight == 36) {
                        selectedUnit.weight = 400;
                    }
                    selectBestCandidate();
                    // cachedIndex points into ScriptRunner.records. A type-3 record plays its
                    // script the first time this unit engages. The record is then set to -1 and
                    // cachedIndex cleared so it fires once, and firstFrame is reset so planning
                    // reruns on the next frame.
                    if (selectedUnit.cachedIndex != -1 && ScriptRunner.records[selectedUnit.cachedIndex][1] == 3) {
                        ScriptRunner.startScript(ScriptRunner.records[selectedUnit.cachedIndex][3]);
                        level.run();
                        ScriptRunner.records[selectedUnit.cachedIndex][0] = -1;
                        selectedUnit.cachedIndex = -1;
                        firstFrame = true;
                        return;
                    }
                    pickBestAdjacentTile();
                    // Acting from the tile the unit already stands on needs no walk, so it goes
                    // straight to the act-in-place step (2). Any other tile walks first (3).
                    moveStep = curLevelMapColumn == selectedUnit.hpBase && loc == selectedUnit.energy ? 2 : 3;
                    return;
                }

                // Nothing in reach: walk towards the nearest enemy
                int bestDistance = 500;
                int leftUnitCol = selectedUnit.hpBase;
                int rightUnitRow = selectedUnit.energy;
                moveStep = 1;
                for (int index = 0; index < enemyUnits2.size(); index++) {
                    PlayerCharacter enemy = (PlayerCharacter) enemyUnits2.elementAt(index);
                    int distance = euclideanDistance(selectedUnit.hpBase, enemy.hpBase, selectedUnit.energy, enemy.energy);
                    // Chapters 5 and 11 raise the range to 200 once maxTurns passes 5 and 20
                    // respectively.
                    if (chapter == 5 && maxTurns > 5) {
                        selectedUnit.weight = 200;
                    }
                    if (chapter == 11 && maxTurns > 20) {
                        selectedUnit.weight = 200;
                    }
                    // Only enemies closer than weight count. If none do, the target stays the
                    // unit's own tile and the unit holds position.
                    if (distance < selectedUnit.weight) {
                        if (selectedUnit.cachedIndex != -1 && ScriptRunner.records[selectedUnit.cachedIndex][1] == 3) {
                            ScriptRunner.startScript(ScriptRunner.records[selectedUnit.cachedIndex][3]);
                            level.run();
                            ScriptRunner.records[selectedUnit.cachedIndex][0] = -1;
                            selectedUnit.cachedIndex = -1;
                            firstFrame = true;
                            return;
                        }
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            leftUnitCol = enemy.hpBase;
                            rightUnitRow = enemy.energy;
                        }
                    }
                }
                int bestTileDistance = 500;
                // With no target in range, the destination is the unit's own tile. handleMoveInput
                // then ends the unit's turn without moving it.
                if (leftUnitCol == selectedUnit.hpBase && rightUnitRow == selectedUnit.energy) {
                    loc = selectedUnit.energy;
                    curLevelMapColumn = selectedUnit.hpBase;
                    return;
                }
                if (selectedUnit.weight == 36) {
                    selectedUnit.weight = 400;
                }
                // Scans the whole map for the tile closest to the target that is standable (map !=
                // -1) and unmarked. Because the test is strict, ties keep the first tile in
                // row-major order.
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        int distance;
                        if (map[row][col] != -1 && !activeUnits.marks[row][col]
                                && (distance = euclideanDistance(col, leftUnitCol, row, rightUnitRow)) < bestTileDistance) {
                            bestTileDistance = distance;
                            loc = row;
                            curLevelMapColumn = col;
                        }
                    }
                }
                return;
            }
            switch (moveStep) {
                case 1:
                    handleMoveInput(curLevelMapColumn, loc);
                    return;
                case 2:
                    handleAttackInput();
                    break;
                case 3:
                    handleSelectionInput(curLevelMapColumn, loc);
                    return;
                default:
                    break;
            }
            return;
        }
        firstFrame = true;
        idleTicks++;
        // idleTicks counts calls that found the selected unit already done. Once it reaches the
        // side's unit count (with 4 units, on the 4th such call), the side's turn ends, the cursor
        // jumps to the first opposing unit and the lists are swapped.
        if (idleTicks > activeUnits.size() - 1) {
            if (enemyUnits2.size() != 0) {
                PlayerCharacter playerCharacter;
                curCol = (playerCharacter = (PlayerCharacter) enemyUnits2.elementAt(0)).hpBase;
                curRow = playerCharacter.energy;
                targetUnit = playerCharacter;
                hasPath = true;
            }
            if (messages.size() != 0) {
                messages.removeAllElements();
            }
            idleTicks = 0;
            swapUnitLists();
            // maxTurns rises on every side change, so a full round of both sides adds 2.
            // processEvents compares turn-triggered records against this value.
            maxTurns++;
            setPath(labelIndices[35]);
            return;
        }
        // slot counts down by one per idle call. On dropping below 0, kinds 3 and 6 get variant 5
        // and all others get variant 4.
        if (selectedUnit.slot >= 0) {
            selectedUnit.slot = selectedUnit.slot - 1;
            if (selectedUnit.slot < 0) {
                if (selectedUnit.kind != 3 && selectedUnit.kind != 6) {
                    selectedUnit.variant = 4;
                } else {
                    selectedUnit.variant = 5;
                }
            }
        }
        // findNearestUnit returns null when no unit on this side is still active.
        selectedUnit = findNearestUnit();
    }

    /**
     * Drops every level-scope reference so the heap can reclaim it, releasing sprites before their
     * slots are nulled. Afterwards these statics are null, so nothing that reads them may run
     * until they are set again.
     */
    private static void releaseResources() {
        bgImage = null;
        effectQueue = null;
        campaignData = null;
        reachableUnits = null;
        mapCells = null;
        map = null;
        reachable = null;
        spriteOffsets = null;
        levelMap = null;
        checkpointTable = null;
        for (int index = 0; index < playerUnits.size(); index++) {
            playerUnits.elementAt(index);
        }
        for (int index = 0; index < enemyUnits.size(); index++) {
            enemyUnits.elementAt(index);
        }
        playerUnits = null;
        enemyUnits = null;
        activeUnits = null;
        enemyUnits2 = null;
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
     * new selectedUnit is picked only when enemyUnits take over; handing back to playerUnits
     * leaves selectedUnit as it was.
     */
    private void swapUnitLists() {
        GameObject.objects[0].setAnimation(0, true);
        for (int index = 0; index < activeUnits.size(); index++) {
            PlayerCharacter unit;
            (unit = (PlayerCharacter) activeUnits.elementAt(index)).active = true;
            GameObject.objects[unit.objectIndex].finished = false;
            GameObject.objects[unit.objectIndex].idle = true;
            setAttackAnim(unit.objectIndex);
        }
        for (int index = 0; index < enemyUnits2.size(); index++) {
            PlayerCharacter unit;
            (unit = (PlayerCharacter) enemyUnits2.elementAt(index)).active = true;
            GameObject.objects[unit.objectIndex].finished = false;
            GameObject.objects[unit.objectIndex].idle = true;
            setAttackAnim(unit.objectIndex);
        }
        if (activeUnits == playerUnits) {
            activeUnits = enemyUnits;
            enemyUnits2 = playerUnits;
            selectedUnit = findNearestUnit();
            return;
        }
        activeUnits = playerUnits;
        enemyUnits2 = enemyUnits;
    }

    // Scores the tiles in range of the chosen target and stores the best free one in curLevelMapColumn/loc
    private void pickBestAdjacentTile() {
        int bestScore = 0;
        // colorRamp is read as pairs: even entries are column offsets and odd entries are row
        // offsets from the target.
        for (int offset = 0; offset < colorRamp.length; offset += 2) {
            if (attackTargetRow + colorRamp[offset + 1] >= 0 && attackTargetCol + colorRamp[offset] >= 0
                    && attackTargetRow + colorRamp[offset + 1] < mapHeight && attackTargetCol + colorRamp[offset] < mapWidth
                    && map[attackTargetRow + colorRamp[offset + 1]][attackTargetCol + colorRamp[offset]] > -1) {
                int score = 0;
                // Tiles more than 1 away from the target get 5. hitChance 100 adds 15, 51 to 69
                // adds 5, and above 70 adds 6; exactly 70, or 50 and below, adds nothing. A tile 2
                // away with hitChance 80 scores 11.
                if (euclideanDistance(colorRamp[offset + 1], 0, colorRamp[offset], 0) > 1) {
                    score += 5;
                }
                // hitChance is read right after this call for the candidate tile. The target's
                // tile is passed first and the candidate tile second.
                computeHitChance(attackTargetCol, attackTargetRow, attackTargetCol + colorRamp[offset],
                        attackTargetRow + colorRamp[offset + 1]);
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
                // curLevelMapColumn and loc keep their earlier values.
                if (score >= bestScore && (attackTargetRow + colorRamp[offset + 1] == selectedUnit.energy
                        && attackTargetCol + colorRamp[offset] == selectedUnit.hpBase
                        || !activeUnits.marks[attackTargetRow + colorRamp[offset + 1]][attackTargetCol + colorRamp[offset]])) {
                    bestScore = score;
                    curLevelMapColumn = attackTargetCol + colorRamp[offset];
                    loc = attackTargetRow + colorRamp[offset + 1];
                }
            }
        }
    }

    /**
     * Arguments are ordered (x1, x2, y1, y2): both x values first, then both y values. Callers
     * pass columns as the x pair and rows as the y pair, so the distance from (3, 4) to (0, 0) is
     * euclideanDistance(3, 0, 4, 0), the integerSqrt of 25.
     */
    private static int euclideanDistance(int x1, int x2, int y1, int y2) {
        int total = 0;
        int distance;
        return distance = integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Weaker targets score higher: maxHealth below 50 scores 15 (both tests pass), below 100
     * scores 5, otherwise 0. typeId 1 may add 10 on a random roll. Starting at 0 with >=, the last
     * top-scoring candidate wins, and one is always chosen when the list is non-empty.
     */
    private static void selectBestCandidate() {
        int bestScore = 0;
        for (int index = 0; index < reachableUnits.size(); index++) {
            PlayerCharacter candidate = (PlayerCharacter) reachableUnits.elementAt(index);
            int score = 0;
            if (candidate.maxHealth < 50) {
                score += 10;
            }
            if (candidate.maxHealth < 100) {
                score += 5;
            }
            if (candidate.typeId == 1 && 3 < randomRange(1, 10)) {
                score += 10;
            }
            if (score >= bestScore) {
                bestScore = score;
                attackTargetCol = candidate.hpBase;
                attackTargetRow = candidate.energy;
                enemyUnit = candidate;
            }
        }
    }

    /**
     * enemies chooses the side to scan: false scans the unit's own side (activeUnits), true the
     * opposing side. Results are appended to reachableUnits, which is not cleared here.
     */
    private void collectReachableUnits(boolean enemies) {
        UnitList units = enemies ? enemyUnits2 : activeUnits;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                reachable[row][col] = false;
            }
        }
        floodFill(selectedUnit);
        selectMoveTable();
        // Every tile the unit can end on (map != -1, and unmarked or its own tile) is marked,
        // along with every tile in the colorRamp pattern around it. selectMoveTable runs after
        // floodFill and before colorRamp is read.
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (map[row][col] != -1
                        && (!activeUnits.marks[row][col] || selectedUnit.hpBase == col && selectedUnit.energy == row)) {
                    reachable[row][col] = true;
                    for (int offset = 0; offset < colorRamp.length; offset += 2) {
                        if (row + colorRamp[offset + 1] >= 0 && col + colorRamp[offset] >= 0
                                && row + colorRamp[offset + 1] < mapHeight && col + colorRamp[offset] < mapWidth) {
                            reachable[row + colorRamp[offset + 1]][col + colorRamp[offset]] = true;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (reachable[row][col]) {
                    // break leaves the unit loop at the first unit found on the tile.
                    for (int index = 0; index < units.size(); index++) {
                        PlayerCharacter playerCharacter;
                        if ((playerCharacter = (PlayerCharacter) units.elementAt(index)).hpBase == col
                                && playerCharacter.energy == row && GameObject.objects[playerCharacter.objectIndex].active) {
                            if (enemies) {
                                reachableUnits.addElement(playerCharacter);
                                break;
                            }
                            // Own-side units qualify only when maxHealth is under two thirds of
                            // calcHealth (integer math: calcHealth 90 gives 60) and also under a
                            // random roll up to calcHealth. The selected unit itself is not
                            // excluded.
                            if (playerCharacter.maxHealth < playerCharacter.calcHealth() * 2 / 3
                                    && playerCharacter.maxHealth < randomRange(1, playerCharacter.calcHealth())) {
                                reachableUnits.addElement(playerCharacter);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private void handleSelectionInput(int col, int row) {
        if (state == 0 && selectedUnit.active
                && (curCol != selectedUnit.hpBase || curRow != selectedUnit.energy)) {
            curCol = selectedUnit.hpBase;
            curRow = selectedUnit.energy;
            targetUnit = selectedUnit;
            hasPath = true;
        }
        // Proceeds only when the cursor is on the unit and each pixel offset equals its tile
        // counterpart times 24, the tile size.
        if (state == 0
                && selectedUnit.active
                && curCol == selectedUnit.hpBase
                && curRow == selectedUnit.energy
                && panXPixels - levelTier * 24 == 0
                && animStep - panYTiles * 24 == 0
                && animPixelX - animTilesX * 24 == 0
                && animPixelY - animTilesY * 24 == 0) {
            // The first frame that meets the condition only disarms clickArmed and returns. The
            // step runs on the next qualifying frame, which re-arms it.
            if (clickArmed) {
                clickArmed = false;
                return;
            }
            clickArmed = true;
            setStage(1);
            gridHeight = curCol;
            offsetX = curRow;
            floodFill(selectedUnit);
        }
        if (!pendingMove && state == 1 && selectedUnit.active && state != 2) {
            curCol = col;
            curRow = row;
            buildPath();
            pendingMove = true;
        }
        if (pendingMove && state != 2 && selectedUnit.active
                && panXPixels - levelTier * 24 == 0
                && animStep - panYTiles * 24 == 0
                && animPixelX - animTilesX * 24 == 0
                && animPixelY - animTilesY * 24 == 0) {
            if (clickArmed) {
                clickArmed = false;
                return;
            }
            clickArmed = true;
            pendingMove = false;
            curCol = selectedUnit.hpBase;
            curRow = selectedUnit.energy;
            // Pixel destination is the tile times 24; column 3, row 2 gives (72, 48).
            destPixelX = selectedUnit.hpBase * 24;
            destPixelY = selectedUnit.energy * 24;
            setStage(2);
            GameObject.objects[0].active = false;
        }
        // Matches the state-4 block in handleAttackInput. After more than 1000 ms, effect object 1
        // (menuIndex2 == 0) or object 2 is placed on the target and the attacker leaves idle.
        if (state == 4 && elapsedMs > 1000L) {
            int unused = 0;
            setStage(5);
            elapsedMs = 0L;
            int effect = menuIndex2 == 0 ? 1 : 2;
            GameObject.objects[effect].active = true;
            GameObject.objects[effect].idle = false;
            setUnitActionState(effect);
            GameObject.objects[effect].posX = GameObject.objects[enemyUnit.objectIndex].posX;
            GameObject.objects[effect].posY = GameObject.objects[enemyUnit.objectIndex].posY;
            GameObject.objects[selectedUnit.objectIndex].idle = false;
            setFacingAnim(selectedUnit.objectIndex);
            GameObject.objects[0].active = false;
        }
    }

    /**
     * Maps menuIndex2 to the effect object's animation, and only menuIndex2 == 0 also calls
     * rollHit. Values 2, 3, 4 and 13 share animation 0, and any unlisted value leaves the
     * animation unchanged.
     */
    private void setUnitActionState(int effect) {
        if (menuIndex2 == 0) {
            GameObject.objects[effect].setAnimation(0, true);
            rollHit();
        }
        if (menuIndex2 == 1) {
            GameObject.objects[effect].setAnimation(1, true);
        }
        if (menuIndex2 == 2 || menuIndex2 == 13 || menuIndex2 == 4 || menuIndex2 == 3) {
            GameObject.objects[effect].setAnimation(0, true);
        }
        if (menuIndex2 == 5) {
            GameObject.objects[effect].setAnimation(5, true);
        }
        if (menuIndex2 == 7) {
            GameObject.objects[effect].setAnimation(4, true);
        }
        if (menuIndex2 == 8) {
            GameObject.objects[effect].setAnimation(8, true);
        }
        if (menuIndex2 == 9) {
            GameObject.objects[effect].setAnimation(6, true);
        }
        if (menuIndex2 == 10) {
            GameObject.objects[effect].setAnimation(7, true);
        }
        if (menuIndex2 == 11) {
            GameObject.objects[effect].setAnimation(2, true);
        }
        if (menuIndex2 == 12) {
            GameObject.objects[effect].setAnimation(3, true);
        }
        if (menuIndex2 == 6) {
            GameObject.objects[effect].setAnimation(9, true);
        }
    }

    private void handleAttackInput() {
        if (state == 0 && selectedUnit.active
                && (curCol != selectedUnit.hpBase || curRow != selectedUnit.energy)) {
            curCol = selectedUnit.hpBase;
            curRow = selectedUnit.energy;
        }
        if (state == 0
                && selectedUnit.active
                && panXPixels - levelTier * 24 == 0
                && animStep - panYTiles * 24 == 0
                && animPixelX - animTilesX * 24 == 0
                && animPixelY - animTilesY * 24 == 0) {
            if (clickArmed) {
                clickArmed = false;
                return;
            }
            clickArmed = true;
            setStage(4);
            curCol = enemyUnit.hpBase;
            curRow = enemyUnit.energy;
            targetUnit = enemyUnit;
            hasPath = true;
            // menuIndex2 == 2 always sets hitChance to 100. Every other action computes it from
            // the target's tile and the attacker's tile.
            if (menuIndex2 == 2) {
                GameObject.objects[0].setAnimation(3, true);
                hitChance = 100;
            } else {
                GameObject.objects[0].setAnimation(2, true);
                computeHitChance(enemyUnit.hpBase, enemyUnit.energy, selectedUnit.hpBase, selectedUnit.energy);
            }
            startAttackEffect();
            // Resets the timer so the 1000 ms wait in state 4 counts from here.
            elapsedMs = 0L;
        }
        if (state == 4 && elapsedMs > 1000L) {
            int unused = 0;
            setStage(5);
            elapsedMs = 0L;
            int effect = menuIndex2 == 0 ? 1 : 2;
            GameObject.objects[effect].active = true;
            GameObject.objects[effect].idle = false;
            setUnitActionState(effect);
            GameObject.objects[effect].posX = GameObject.objects[enemyUnit.objectIndex].posX;
            GameObject.objects[effect].posY = GameObject.objects[enemyUnit.objectIndex].posY;
            GameObject.objects[selectedUnit.objectIndex].idle = false;
            setFacingAnim(selectedUnit.objectIndex);
            GameObject.objects[0].active = false;
        }
    }

    private void handleMoveInput(int col, int row) {
        // A destination equal to the unit's tile, with no attack pending, ends the unit's turn at
        // once: the unit is marked done and the cursor object is shown again.
        if (col == selectedUnit.hpBase && row == selectedUnit.energy && !attackPending) {
            selectedUnit.active = false;
            GameObject.objects[selectedUnit.objectIndex].finished = true;
            setMoveAnim(selectedUnit.objectIndex);
            setStage(0);
            GameObject.objects[0].setAnimation(0, true);
            cancelArmed = false;
            GameObject.objects[0].active = true;
        }
        if (state == 0 && (curCol != selectedUnit.hpBase || curRow != selectedUnit.energy)) {
            curCol = selectedUnit.hpBase;
            curRow = selectedUnit.energy;
            targetUnit = selectedUnit;
            hasPath = true;
        }
        if (state == 0 && selectedUnit.active
                && curCol == selectedUnit.hpBase
                && curRow == selectedUnit.energy
                && panXPixels - levelTier * 24 == 0
                && animStep - panYTiles * 24 == 0
                && animPixelX - animTilesX * 24 == 0
                && animPixelY - animTilesY * 24 == 0) {
            if (clickArmed) {
                clickArmed = false;
                return;
            }
            clickArmed = true;
            setStage(1);
            gridHeight = curCol;
            offsetX = curRow;
            floodFill(selectedUnit);
            curCol = col;
            curRow = row;
            buildPath();
            pendingMove = true;
        }
        // Unlike handleSelectionInput, the move starts without a second settle check or an armed
        // frame.
        if (pendingMove && state != 2 && selectedUnit.active) {
            pendingMove = false;
            curCol = selectedUnit.hpBase;
            curRow = selectedUnit.energy;
            destPixelX = selectedUnit.hpBase * 24;
            destPixelY = selectedUnit.energy * 24;
            setStage(2);
            GameObject.objects[0].active = false;
        }
        // State 4 ends the move. With no attack pending, the unit is done. Otherwise its object is
        // snapped back to its tile, attackPending is cleared and cancelPending is raised.
        if (state == 4) {
            if (!attackPending) {
                selectedUnit.active = false;
                GameObject.objects[selectedUnit.objectIndex].finished = true;
                setMoveAnim(selectedUnit.objectIndex);
                setStage(0);
                GameObject.objects[0].setAnimation(0, true);
                cancelArmed = false;
            } else {
                setStage(0);
                cancelArmed = false;
                attackPending = false;
                // x is the tile's horizontal centre (col * 24 + 12) and y its bottom edge (row *
                // 24 + 24); column 3, row 2 gives (84, 72).
                GameObject.objects[selectedUnit.objectIndex].posX = selectedUnit.hpBase * 24 + 12;
                GameObject.objects[selectedUnit.objectIndex].posY = selectedUnit.energy * 24 + 24;
                GameObject.objects[selectedUnit.objectIndex].setAnimation(3, true);
                GameObject.objects[0].setAnimation(0, true);
                cancelPending = true;
            }
            GameObject.objects[0].active = true;
        }
    }
}
