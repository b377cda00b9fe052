import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas for the battle map. Nearly all state is static and shared by every instance,
 * and grid positions convert to pixels at 24 per tile.
 */
public final class DataReader extends FullCanvas implements Runnable, PlayerListener {

    public Level level;

    public static int[][] labelIndices;

    public static boolean finished;

    public static boolean soundOn;

    private static long elapsedMs;

    public static Graphics graphics;

    /**
     * 0 map, 1 choosing destination, 2 no input read, 3 action menu, 4 target selection, 5 set
     * when an action is confirmed, 6 skill list, 7 second action list, 9 choosing the final
     * facing.
     */
    public static int state;

    /** Action type chosen for the selected unit. */
    public static int menuIndex2;

    public static int bonusCount;

    public Player music;

    public static boolean bgmOn;

    public static final Font font;

    public static boolean boardReady;

    public static boolean isSpriteLoaded;

    private static boolean creditsDone;

    private static boolean gameOverOpen;

    public static boolean buttonDown;

    public static boolean boolUndo;

    public static int gridWidth;

    public static int gridHeight;

    private static int camX;

    private static int curCameraStartColumn;

    private static boolean isVibrateOn;

    /** Set while the selected unit has moved and the move can still be undone. */
    private boolean cancelPending = false;

    private static boolean phoenixBurst;

    private static boolean allOwnersIdle;

    private static boolean isQuitting;

    private static UnitStats selectedUnit;

    private static UnitStats targetUnit;

    private static UnitStats attackTarget;

    /** Index of the next unit in the unit cycling order. */
    private static int cycleIndex;

    public static boolean dialogActive;

    public static boolean cheatsOn;

    public static boolean pauseMenuOpen;

    private static boolean canRetreat;

    private static boolean hitRoll;

    /** True when the last computed attack always hits. */
    private static boolean critical;

    /** Computed hit chance (10–100) against the current target. */
    private static int hitChance;

    private static int menuCursor;

    private static int itemCursor;

    private static int[][] menuTable;

    private static int[] cameraOffset;

    private static int[] menuTypes;

    /** Range offsets as {dx, dy} pairs for the current action. */
    private static int[] colorRamp;

    /** Units within range of the selected unit's current action. */
    private static Vector reachableUnits;

    /** Currently highlighted target unit. */
    private static UnitStats enemyUnit;

    /**
     * Index into reachableUnits of the highlighted target.
     */
    private int arriveAhead = 0;

    /**
     * Value the next path step must exceed.
     */
    public int preTurn = 0;

    /**
     * Set when expandPath finds a higher neighbour and cleared before each recursive step.
     */
    public boolean stand = false;

    /** Path from the cursor back to the selected unit, as {row, col} pairs. */
    public Vector messages = new Vector();

    /** Movement cost map filled from the selected unit, -1 where unreachable. */
    public static byte[][] map;

    public static int[][] spriteOffsets;

    public static byte[] saveData;

    public static boolean basedir;

    public static int curCol;
    public static int curRow;

    /**
     * curRow2 holds the column and curCol2 the row of the cursor when the unit was selected.
     */
    public static int curRow2;
    public static int curCol2;

    /**
     * Column and row of the selected unit before it moved.
     */
    public static int curRow3;
    public static int curRow4;

    /**
     * Pixel position of the selected unit when its move starts, at 24 per tile.
     */
    public static int obX1;
    public static int obY1;

    private static byte second;
    private static byte minute;

    private static boolean hasPath;

    private static int mapWidth;

    private static int mapHeight;

    private static int[][] currentLevel;

    private static boolean busy;

    private static boolean banned;

    /**
     * marks is indexed [row][col].
     */
    public static MarkedCellList allUnits;
    public static MarkedCellList activeUnits;
    public static MarkedCellList enemyUnits;

    /**
     * Per-frame input handling: end-of-battle check, cursor movement and
     * all state-specific key handling.
     */
    private void updateState() {

        // No input is read in state 2, which is entered once a destination is confirmed.
        if (state == 2) {
            return;
        }

        if (bgmOn) {
            if (wasKeyPressed(131072)) {
                // bgmOn is cleared before the call, so startTransition always receives false here.
                bgmOn = false;
                creditsDone = true;
                elapsedMs = 0;
                startTransition(bgmOn, -2);
            }
            return;
        }

        //  Ignore all input while another screen or dialog is active.
        if (!creditsDone && !gameOverOpen && !busy && !cheatsOn && !pauseMenuOpen) {

            if (activeUnits.enabled) {
                return;
            }

            if (!dialogActive) {
                return;
            }

            // allOwnersIdle stays true only if no unit in activeUnits has both its active flag and
            // its actor active. When it stays true, the turn passes through swapUnitLists.
            allOwnersIdle = true;
            for (int h = 0; h < activeUnits.size(); h++) {
                UnitStats unit = (UnitStats) (activeUnits.elementAt(h));
                if (unit.active && ScriptRunner.actors[unit.defense].active) {
                    allOwnersIdle = false;
                }
            }
            //  ── Victory check ─────────────────────────────────────
            if (enemyUnits.size() == 0) {
                // Checked before the turn swap, so an empty enemy list ends the frame without
                // calling swapUnitLists.
                phoenixBurst = true;
                removeUnit(labelIndices[31]);
                cancelPending = false;
                messages.removeAllElements();
                return;
            }

            if (allOwnersIdle) {
                swapUnitLists();
            }

            // The hover lookup runs only once minute passes 1, so after the cursor moves and
            // resets minute to 0, it waits for the second basedir pass.
            if (basedir) {
                minute++;
                if (minute > 1) {
                    for (int v = 0; v < activeUnits.size(); v++) {
                        UnitStats unit = (UnitStats) (activeUnits.elementAt(v));
                        // Enemies are scanned after own units, and within each list the last match
                        // wins.
                        if (unit.hpBase == curCol && unit.energy == curRow && ScriptRunner.actors[unit.defense].active) {
                            targetUnit = unit;
                            hasPath = true;
                        }
                    }

                    for (int v = 0; v < enemyUnits.size(); v++) {
                        UnitStats unit = (UnitStats) (enemyUnits.elementAt(v));
                        if (unit.hpBase == curCol && unit.energy == curRow && ScriptRunner.actors[unit.defense].active) {
                            targetUnit = unit;
                            hasPath = true;
                        }

                    }
                }

                if (hasPath && state != 4 && state != 9) {
                    // Select character
                    ScriptRunner.actors[0].setAnimation(1, true);
                }

                basedir = false;
                second = isQuitting ? (byte) (second + 1) : (byte) 0;

                if (wasKeyPressed(1) && hasPath) {
                    for (int v = 0; v < activeUnits.size(); v++) {
                        UnitStats unit = (UnitStats) (activeUnits.elementAt(v));
                        if (unit.hpBase == curCol && unit.energy == curRow && ScriptRunner.actors[unit.defense].active) {
                            attackTarget = unit;
                        }
                    }

                    for (int v = 0; v < enemyUnits.size(); v++) {
                        UnitStats unit = (UnitStats) (enemyUnits.elementAt(v));
                        if (unit.hpBase == curCol && unit.energy == curRow && ScriptRunner.actors[unit.defense].active) {
                            attackTarget = unit;
                        }

                    }
                    if (attackTarget != null) {
                        cheatsOn = true;

                        currentLevel = attackTarget.moveTable != null ? attackTarget.moveTable : null;
                    }
                }

                if (wasKeyPressed(131072) && state == 0) {
                    pauseMenuOpen = true;
                    hasPath = false;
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
                                            // Held keys move the cursor only after elapsedMs
                                            // exceeds 600. Several branches reset elapsedMs to 0
                                            // to hold the cursor briefly after a state change.
                                            if (elapsedMs > 600) {

                                                if (isKeyHeld(16388)) {
                                                    curRow--;
                                                }

                                                if (isKeyHeld(33024)) {
                                                    curRow++;
                                                }

                                                if (isKeyHeld(4112)) {
                                                    curCol--;
                                                }

                                                if (isKeyHeld(8256)) {
                                                    curCol++;
                                                }

                                                if ((isKeyHeld(16388)) || (isKeyHeld(33024)) || (isKeyHeld(4112)) || (isKeyHeld(8256))) {
                                                    isQuitting = true;
                                                    ScriptRunner.actors[0].setAnimation(0, true);

                                                    minute = 0;

                                                    hasPath = false;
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
                                if (unit.hpBase == curCol && unit.energy == curRow && unit.active && ScriptRunner.actors[unit.defense].active) {
                                    setState(3);
                                    camX = 0;
                                    curCameraStartColumn = 0;
                                    selectedUnit = unit;

                                    floodFill(unit);

                                    buildReachable(true);
                                    // Saved swapped: curRow2 takes the column and curCol2 the row.
                                    // Every restore reads them the same way, so keep the pairing.
                                    curRow2 = curCol;
                                    curCol2 = curRow;
                                    canRetreat = false;

                                    // canRetreat is set if any entry has frames[k] at most
                                    // growthLevel, the same test the skill list uses. Without such
                                    // an entry the skill list cannot open.
                                    for (int k = 0; k < selectedUnit.frames.length; k++) {
                                        if (selectedUnit.frames[k] <= selectedUnit.growthLevel) {
                                            canRetreat = true;
                                        }
                                    }

                                    byte[] x_axis = new byte[2];
                                    x_axis[0] = (byte) curRow;
                                    x_axis[1] = (byte) curCol;
                                    messages.addElement(x_axis);
                                    break;
                                }
                            }
                        }

                        //  Jump the cursor to the next ready unit.
                        if (isKeyHeld(262144) && elapsedMs > 600) {
                            // Once cycleIndex reaches the number of ready units, every unit's
                            // locked flag is cleared and cycling starts over. cycleIndex rises
                            // even when no unit is returned.
                            boolean allUnitsUsed = cycleIndex >= countActiveUnits();

                            if (allUnitsUsed) {
                                for (int r = 0; r < activeUnits.size(); r++) {
                                    UnitStats es = (UnitStats) activeUnits.elementAt(r);
                                    es.locked = false;
                                }

                                cycleIndex = 0;
                            }

                            UnitStats nearestEnemy = takeNearestReadyUnit();
                            cycleIndex++;
                            if (nearestEnemy != null) {

                                curCol = nearestEnemy.hpBase;

                                curRow = nearestEnemy.energy;

                                ScriptRunner.actors[0].setAnimation(0, true);

                                minute = 0;

                                hasPath = false;
                                return;
                            }
                        }
                        return;

                    //  ── Choosing the destination tile ───────────────────────────────────────
                    case 1:

                        if (wasKeyPressed(262144)) {

                            curCol = curRow2;
                            curRow = curCol2;

                            setState(3);
                            messages.removeAllElements();
                            byte[] x_axis = new byte[2];

                            x_axis[0] = (byte) curRow;
                            x_axis[1] = (byte) curCol;
                            messages.addElement(x_axis);

                            camX = 0;
                            curCameraStartColumn = 0;
                        }

                        if ((isKeyHeld(16388)) || (isKeyHeld(33024)) || (isKeyHeld(4112)) || (isKeyHeld(8256))) {

                            clampCursor();
                            faceTarget();

                        }

                        // A destination is accepted on a reachable cell that no active unit marks,
                        // or on the unit's own tile to stay put.
                        if (wasKeyPressed(65568)
                                && ((map[curRow][curCol] != -1 && !activeUnits.marks[curRow][curCol])
                                || (curRow == selectedUnit.energy && curCol == selectedUnit.hpBase))) {

                            setState(2);

                            ScriptRunner.actors[0].active = false;

                            // The starting column and row are kept in curRow3 and curRow4, so the
                            // back key in the action menu can undo the move.
                            curRow3 = selectedUnit.hpBase;
                            curRow4 = selectedUnit.energy;

                            obX1 = selectedUnit.hpBase * 24;

                            obY1 = selectedUnit.energy * 24;

                            // The starting facing compares the unit's pixel position with the
                            // path's last entry. The row check runs second, so it wins when both
                            // column and row differ.
                            byte[] x_axis = (byte[]) messages.lastElement();

                            if (obX1 != x_axis[1] * 24) {
                                if (obX1 < x_axis[1] * 24) {
                                    ScriptRunner.actors[selectedUnit.defense].setAnimation(7, true);

                                } else {
                                    ScriptRunner.actors[selectedUnit.defense].setAnimation(5, true);

                                }
                            }

                            if (obY1 != x_axis[0] * 24) {
                                if (obY1 < x_axis[0] * 24) {
                                    ScriptRunner.actors[selectedUnit.defense].setAnimation(3, true);

                                } else {
                                    ScriptRunner.actors[selectedUnit.defense].setAnimation(1, true);

                                }
                            }

                        }
                        return;

                    //  ── Action menu of the selected unit ────────────────────────────────────
                    case 3:
                        // The select key reopens destination choice only before the unit has
                        // moved; after that, the move can only be undone with the back key.
                        boolean allowOnlyOne = !cancelPending;

                        if (wasKeyPressed(65568)) {

                            if (allowOnlyOne) {

                                setState(1);
                            }
                        }

                        //  Attack menu option
                        if (wasKeyPressed(16388)) {
                            menuIndex2 = 0;
                            buildReachable(true);

                            int item = 0;
                            if (reachableUnits.size() != item) {
                                setState(4);

                                curCol = enemyUnit.hpBase;

                                curRow = enemyUnit.energy;

                                camX = 0;

                                ScriptRunner.actors[0].setAnimation(2, true);

                                faceTarget();

                                menuIndex2 = 0;
                                computeHitChance(enemyUnit.hpBase, enemyUnit.energy, selectedUnit.hpBase, selectedUnit.energy);

                            }
                        }

                        if (wasKeyPressed(33024)) {
                            setState(9);
                            ScriptRunner.actors[0].setAnimation(4, true);

                        }
                        //  Special skill option
                        if (wasKeyPressed(4112)) {
                            if (canRetreat) {

                                setState(6);
                            }
                            // itemCursor resets even when the list cannot open.
                            itemCursor = 0;
                        }

                        if (wasKeyPressed(8256)) {

                            setState(7);
                        }
                        //  Back to map state / undo the whole movement.
                        if (wasKeyPressed(262144)) {

                            // Without a pending move, back returns to the map. With one, it undoes
                            // the move and reopens destination choice.
                            if (!cancelPending) {

                                setState(0);
                                messages.removeAllElements();
                                camX = 0;
                                curCameraStartColumn = 0;

                                elapsedMs = 0;

                                return;
                            }

                            cancelPending = false;

                            setState(1);

                            // The mark must be cleared at the current tile before hpBase and
                            // energy are restored, or the tile the unit moved to would stay
                            // marked.
                            allUnits.marks[selectedUnit.energy][selectedUnit.hpBase] = false;

                            allUnits.marks[curRow4][curRow3] = true;

                            selectedUnit.hpBase = curRow3;

                            selectedUnit.energy = curRow4;
                            // The sprite anchor is the tile's bottom centre at 24 pixels per tile:
                            // column 3, row 2 gives posX 84 and posY 72.
                            ScriptRunner.actors[selectedUnit.defense].posX = (selectedUnit.hpBase * 24 + 12);
                            ScriptRunner.actors[selectedUnit.defense].posY = (selectedUnit.energy * 24 + 24);
                            messages.removeAllElements();

                            curRow2 = curRow3;
                            curCol2 = curRow4;
                            clampCursor();
                            faceTarget();
                            return;
                        }
                        return;

                    //  ── Target selection ────────────────────────────────────────────────────
                    case 4:

                        if (wasKeyPressed(262144)) {
                            setState(3);
                            curCol = curRow2;
                            curRow = curCol2;
                            ScriptRunner.actors[0].setAnimation(0, true);

                            curCameraStartColumn = 0;
                            menuIndex2 = 0;
                            buildReachable(true);
                        }

                        if (wasKeyPressed(65568)) {

                            setState(5);
                            elapsedMs = 0;

                            // A basic attack plays on actor 1 and any other action on actor 2,
                            // placed at the target's actor position.
                            int l = menuIndex2 == 0 ? 1 : 2;
                            ScriptRunner.actors[l].active = true;
                            ScriptRunner.actors[l].loop = false;
                            setUnitActionState(l);
                            ScriptRunner.actors[l].posX = ScriptRunner.actors[enemyUnit.defense].posX;
                            ScriptRunner.actors[l].posY = ScriptRunner.actors[enemyUnit.defense].posY;

                            ScriptRunner.actors[selectedUnit.defense].loop = false;

                            setFacingAnim(selectedUnit.defense);

                            ScriptRunner.actors[0].active = false;

                        }

                        if (!wasKeyPressed(16388)
                                && !wasKeyPressed(33024)
                                && !wasKeyPressed(4112)
                                && !wasKeyPressed(8256)) {
                            return;
                        }

                        //  Any direction key cycles through the targets in range.
                        arriveAhead++;

                        // The first press moves to index 1, because index 0 was already
                        // highlighted by buildReachable. Past the end it wraps to 0.
                        if (arriveAhead > (reachableUnits.size() - 1)) {
                            arriveAhead = 0;
                        }
                        enemyUnit = (UnitStats) reachableUnits.elementAt(arriveAhead);

                        targetUnit = enemyUnit;
                        hasPath = true;

                        curCol = enemyUnit.hpBase;
                        curRow = enemyUnit.energy;

                        computeHitChance(enemyUnit.hpBase, enemyUnit.energy, selectedUnit.hpBase, selectedUnit.energy);

                        faceTarget();
                        return;

                    //  ── Special skill list ──────────────────────────────────────────────────
                    case 6:
                        if (wasKeyPressed(65568) || wasKeyPressed(131072)) {
                            menuIndex2 = getTableValue(itemCursor);

                            // Types 2, 13 and 11 search activeUnits instead of enemyUnits and use
                            // cursor animation 3.
                            buildReachable(menuIndex2 != 2 && menuIndex2 != 13 && menuIndex2 != 11);
                            // A skill needs maxSpeed of at least its cost: maxSpeed 5 with cost 7
                            // gives -2 and is refused.
                            int exp3 = selectedUnit.maxSpeed - getCostAt(itemCursor);
                            if (reachableUnits.size() != 0 && exp3 >= 0) {
                                setState(4);
                                curCol = enemyUnit.hpBase;
                                curRow = enemyUnit.energy;
                                camX = 0;
                                ScriptRunner.actors[0].setAnimation(menuIndex2 == 2 || menuIndex2 == 13 || menuIndex2 == 11 ? 3 : 2, true);

                                faceTarget();
                            } else {
                                // Both checks can fire on one press. Each passes its own label to
                                // removeUnit and resets elapsedMs.
                                if (reachableUnits.size() == 0) {

                                    removeUnit(labelIndices[32]);
                                    elapsedMs = 0;
                                }

                                if (exp3 < 0) {
                                    removeUnit(labelIndices[33]);
                                    elapsedMs = 0;
                                }

                            }
                        }

                        if (wasKeyPressed(262144)) {
                            setState(3);
                            curCol = curRow2;
                            curRow = curCol2;
                            ScriptRunner.actors[0].setAnimation(0, true);

                            curCameraStartColumn = 0;

                        }

                        if (wasKeyPressed(16388)) {
                            itemCursor--;
                            if (itemCursor < 0) {
                                itemCursor = 0;
                            }
                        }

                        if (wasKeyPressed(33024)) {
                            itemCursor++;

                            if (itemCursor > countAvailableItems() - 1) {
                                itemCursor = countAvailableItems() - 1;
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
                            if (menuCursor > menuTable.length - 1) {
                                menuCursor = menuTable.length - 1;
                            }
                        }

                        if (wasKeyPressed(262144)) {

                            setState(3);
                            curCol = curRow2;
                            curRow = curCol2;

                            ScriptRunner.actors[0].setAnimation(0, true);

                            curCameraStartColumn = 0;
                        }

                        if (wasKeyPressed(65568) || wasKeyPressed(131072)) {

                            // Only entries with a nonzero cameraOffset can be used. menuTable,
                            // cameraOffset and menuTypes share the menuCursor index, and the
                            // search always uses activeUnits.
                            if (cameraOffset[menuCursor] != 0) {
                                menuIndex2 = menuTypes[menuCursor];

                                buildReachable(false);
                                if (reachableUnits.size() != 0) {
                                    setState(4);
                                    curCol = enemyUnit.hpBase;

                                    curRow = enemyUnit.energy;
                                    camX = 0;
                                    ScriptRunner.actors[0].setAnimation(3, true);

                                    faceTarget();
                                    return;
                                }
                            }
                        }
                        return;

                    //  ── Choosing the facing direction that ends the unit's turn ─────────────
                    case 9:
                        if (wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(4112) || wasKeyPressed(8256)) {
                            isVibrateOn = false;

                            if (messages.size() != 0) {
                                messages.removeAllElements();
                            }

                            if (wasKeyPressed(16388)) {
                                ScriptRunner.actors[selectedUnit.defense].setAnimation(0, true);
                            }

                            if (wasKeyPressed(33024)) {
                                ScriptRunner.actors[selectedUnit.defense].setAnimation(2, true);
                            }

                            if (wasKeyPressed(4112)) {
                                ScriptRunner.actors[selectedUnit.defense].setAnimation(6, true);
                            }

                            if (wasKeyPressed(8256)) {
                                ScriptRunner.actors[selectedUnit.defense].setAnimation(4, true);
                            }

                            elapsedMs = 0;
                            // Clearing active drops the unit from countActiveUnits and from the
                            // allOwnersIdle check.
                            selectedUnit.active = false;
                            ScriptRunner.actors[selectedUnit.defense].highlight = true;

                            setMoveAnim(selectedUnit.defense);

                            setState(0);
                            cancelPending = false;

                        }

                        if (wasKeyPressed(262144) && !isVibrateOn) {
                            setState(3);
                            ScriptRunner.actors[0].setAnimation(0, true);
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
            UnitStats es = (UnitStats) activeUnits.elementAt(i);
            if (es.active && ScriptRunner.actors[es.defense].active) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the skill type of the index-th entry whose frames value is at most growthLevel,
     * skipping the rest. Returns 0 when index is past the last such entry. Example: frames {1, 3,
     * 5} with growthLevel 3 and index 1 gives skillTypes[1].
     */
    private static int getTableValue(int index) {
        int total2 = 0;
        for (int i = 0; i < ParserTables.skillTypes.length; i++) {
            if (selectedUnit.frames[i] <= selectedUnit.growthLevel) {
                if (total2 == index) {
                    return ParserTables.skillTypes[i];
                }
                total2++;
            }
        }

        return 0;
    }

    /**
     * Counts entries by the same frames test; the result bounds itemCursor.
     */
    private static int countAvailableItems() {
        int total = 0;
        for (int i = 0; i < ParserTables.skillCosts.length; i++) {
            if (selectedUnit.frames[i] <= selectedUnit.growthLevel) {
                total++;
            }
        }

        return total;
    }

    /**
     * Same indexing as getTableValue but over skillCosts, so a cursor position gives the type and
     * cost of one entry.
     */
    private static int getCostAt(int index) {
        int cost = 0;
        for (int i = 0; i < ParserTables.skillCosts.length; i++) {
            if (selectedUnit.frames[i] <= selectedUnit.growthLevel) {
                if (cost == index) {
                    return ParserTables.skillCosts[i];
                }
                cost++;
            }
        }

        return 0;
    }

    /**
     * hitRoll is true only when randomRange(1, 100) returns more than hitChance, so a higher
     * hitChance sets it less often.
     */
    private static void rollHit() {
        hitRoll = (hitChance < randomRange(1, 100));
    }

    /**
     * Hit chance against the current target, depending on the side it is
     * attacked from relative to the direction the target faces.
     */
    private static void computeHitChance(int dmg, int ac, int posX, int posY) {
        // dmg and ac are the target's column and row; posX and posY are the attacker's. The first
        // block covers every position, and the same-column and same-row blocks then overwrite it,
        // so their order decides the result. Only facings 1, 3, 5 and 7 set a value; any other
        // animation leaves hitChance from the previous call.
        critical = false;

        int defenderAnimation = ScriptRunner.actors[enemyUnit.defense].animation;

        if (posX < dmg) {
            // Off both axes: 90 when the target faces away along either axis, 70 when it faces
            // toward the attacker.
            if (posY < ac) {

                if (defenderAnimation == 1) {
                    hitChance = 70 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 3) {
                    hitChance = 90 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 5) {
                    hitChance = 90 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 7) {
                    hitChance = 70 - enemyUnit.hitRange;
                }

            } else {
                if (defenderAnimation == 1) {
                    hitChance = 90 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 3) {
                    hitChance = 70 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 5) {
                    hitChance = 90 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 7) {
                    hitChance = 70 - enemyUnit.hitRange;
                }
            }

        } else {

            if (selectedUnit.energy < enemyUnit.energy) {

                if (defenderAnimation == 1) {
                    hitChance = 70 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 3) {
                    hitChance = 90 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 5) {
                    hitChance = 90 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 7) {
                    hitChance = 70 - enemyUnit.hitRange;

                }

            } else {

                if (defenderAnimation == 1) {
                    hitChance = 90 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 3) {
                    hitChance = 70 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 5) {
                    hitChance = 90 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 7) {
                    hitChance = 70 - enemyUnit.hitRange;

                }

            }

        }

        //  Same column as the target.
        if (posX == dmg) {
            // Attacker above the target: facing 3 turns the target's back to it and always hits,
            // facing 1 meets it head-on at 60, and sideways facings give 80. Example: hitRange 25
            // from the side gives 80 - 25 = 55.
            if (posY < ac) {

                if (defenderAnimation == 1) {
                    hitChance = 60 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 3) {
                    hitChance = 100;
                    critical = true;

                }

                if (defenderAnimation == 5) {
                    hitChance = 80 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 7) {
                    hitChance = 80 - enemyUnit.hitRange;
                }

            } else {

                if (defenderAnimation == 1) {
                    hitChance = 100;
                    critical = true;
                }

                if (defenderAnimation == 3) {
                    hitChance = 60 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 5) {
                    hitChance = 80 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 7) {
                    hitChance = 80 - enemyUnit.hitRange;

                }

            }

        }

        //  Same row as the target.
        if (posY == ac) {
            // Same row: facing away from the attacker always hits (5 when the attacker is on the
            // left, 7 when on the right). Facing it gives 60, and up or down gives 80.
            if (posX < dmg) {

                if (defenderAnimation == 1) {
                    hitChance = 80 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 3) {
                    hitChance = 80 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 5) {
                    hitChance = 100;
                    critical = true;
                }

                if (defenderAnimation == 7) {
                    hitChance = 60 - enemyUnit.hitRange;
                }

            } else {

                if (defenderAnimation == 1) {
                    hitChance = 80 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 3) {
                    hitChance = 80 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 5) {
                    hitChance = 60 - enemyUnit.hitRange;
                }

                if (defenderAnimation == 7) {
                    hitChance = 100;
                    critical = true;

                }

            }

        }

        // The result is kept within 10..100. For example, a frontal 60 against hitRange 60 gives 0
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
        // Odd facings: 1 when the cursor is above the unit, 3 below, 7 left, 5 right. A differing
        // row takes precedence, so diagonals face up or down.
        if (curRow != selectedUnit.energy) {
            if (curRow < selectedUnit.energy) {

                ScriptRunner.actors[selectedUnit.defense].setAnimation(1, true);

            } else {
                ScriptRunner.actors[selectedUnit.defense].setAnimation(3, true);

            }

        } else {

            if (curCol < selectedUnit.hpBase) {
                ScriptRunner.actors[selectedUnit.defense].setAnimation(7, true);

            } else {
                ScriptRunner.actors[selectedUnit.defense].setAnimation(5, true);

            }

        }

    }

    private static void selectMoveTable() {
        int uw;

        // Types 0 and 6 use the unit's tier; the rest map to range tables 3 to 6, with later
        // checks overriding the first choice. Any value without a table returns early and leaves
        // colorRamp from the previous call.
        if ((menuIndex2 != 0) && (menuIndex2 != 6)) {

            if ((menuIndex2 == 2) || (menuIndex2 == 4) || (menuIndex2 == 3) || (menuIndex2 == 11) || (menuIndex2 == 12)) {
                uw = 4;
            } else {
                uw = 0;
            }
            if ((menuIndex2 == 1) || (menuIndex2 == 10)) {
                uw = 3;
            }
            if ((menuIndex2 == 5) || (menuIndex2 == 13) || (menuIndex2 == 8)) {
                uw = 5;
            }
            if (menuIndex2 == 7) {
                uw = 6;
            }
        } else {

            uw = selectedUnit.tier;

        }

        int[] selectedTable = null;
        switch (uw) {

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
        colorRamp = selectedTable;

    }

    private void buildReachable(boolean considerEnemies) {
        reachableUnits.removeAllElements();
        // Resetting arriveAhead restarts target cycling at the first unit found.
        arriveAhead = 0;

        selectMoveTable();

        MarkedCellList searchable = considerEnemies ? enemyUnits : activeUnits;

        // Units are added in the order of the offset table, so the first matching offset gives the
        // first target. dx applies to hpBase and dy to energy.
        for (int offset = 0; offset < colorRamp.length; offset += 2) {
            for (int i = 0; i < searchable.size(); i++) {
                UnitStats unit = (UnitStats) searchable.elementAt(i);
                boolean matchesX = selectedUnit.hpBase + colorRamp[offset] == unit.hpBase;
                boolean matchesY = selectedUnit.energy + colorRamp[offset + 1] == unit.energy;

                if (matchesX && matchesY) {
                    reachableUnits.addElement(unit);
                }
            }
        }

        // enemyUnit keeps its old value when nothing is in range, so callers check
        // reachableUnits.size() first.
        if (reachableUnits.size() != 0) {
            enemyUnit = (UnitStats) reachableUnits.elementAt(arriveAhead);
        }
    }

    /**
     * Maps facing 7, 5, 1, 3 to 11, 10, 8, 9 for the same direction. Each result lies outside the
     * later conditions, so only one remap happens per call; keep it that way when adding cases.
     */
    private static void setFacingAnim(int ownerId) {
        if (ScriptRunner.actors[ownerId].animation == 7) {
            ScriptRunner.actors[ownerId].setAnimation(11, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 5) {
            ScriptRunner.actors[ownerId].setAnimation(10, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 1) {
            ScriptRunner.actors[ownerId].setAnimation(8, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 3) {
            ScriptRunner.actors[ownerId].setAnimation(9, true);
        }

    }

    /**
     * Maps 7 or 11 to 6, 5 or 10 to 4, 1 or 8 to 0, and 3 or 9 to 2. Even values are left as they
     * are.
     */
    private static void setMoveAnim(int ownerId) {
        if (ScriptRunner.actors[ownerId].animation == 7 || ScriptRunner.actors[ownerId].animation == 11) {
            ScriptRunner.actors[ownerId].setAnimation(6, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 5 || ScriptRunner.actors[ownerId].animation == 10) {
            ScriptRunner.actors[ownerId].setAnimation(4, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 1 || ScriptRunner.actors[ownerId].animation == 8) {
            ScriptRunner.actors[ownerId].setAnimation(0, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 3 || ScriptRunner.actors[ownerId].animation == 9) {
            ScriptRunner.actors[ownerId].setAnimation(2, true);
        }

    }

    /**
     * Maps 6 or 11 to 7, 4 or 10 to 5, 0 or 8 to 1, and 2 or 9 to 3. Odd values are left as they
     * are, and no result matches a later condition.
     */
    private static void setAttackAnim(int ownerId) {
        if (ScriptRunner.actors[ownerId].animation == 6 || ScriptRunner.actors[ownerId].animation == 11) {
            ScriptRunner.actors[ownerId].setAnimation(7, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 4 || ScriptRunner.actors[ownerId].animation == 10) {
            ScriptRunner.actors[ownerId].setAnimation(5, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 0 || ScriptRunner.actors[ownerId].animation == 8) {
            ScriptRunner.actors[ownerId].setAnimation(1, true);
        }

        if (ScriptRunner.actors[ownerId].animation == 2 || ScriptRunner.actors[ownerId].animation == 9) {
            ScriptRunner.actors[ownerId].setAnimation(3, true);
        }

    }

    private void clampCursor() {

        // The cursor is kept within 0..mapWidth-1 and 0..mapHeight-1 before map is indexed.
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

        // The path is rebuilt only on reachable cells; elsewhere messages keep the last path.
        if (map[curRow][curCol] != -1) {
            buildPath();
        }
    }

    //
    //  Movement range fill and path reconstruction
    //
    private void buildPath() {
        messages.removeAllElements();

        byte[] cameraLeft = new byte[2];

        cameraLeft[0] = (byte) curRow;
        cameraLeft[1] = (byte) curCol;

        messages.addElement(cameraLeft);

        // On the tile saved at selection (curRow2 is its column, curCol2 its row), a step must
        // beat the unit's variant. Anywhere else, any positive value is enough.
        preTurn = (curCol == curRow2 && curRow == curCol2) ? selectedUnit.variant : 0;

        expandPath(curRow, curCol);

        for (int a = 0; a < messages.size(); a++) {
            messages.elementAt(a);
        }

    }

    /**
     * Walks from (zv, pr), a row and column, to the neighbour with the highest map value strictly
     * above preTurn, and adds each step to messages until no neighbour beats preTurn. Values rise
     * with every step, so the recursion always ends. Out-of-map neighbours read as 0 and
     * unreachable cells as -1, and preTurn is never below 0, so neither is ever taken.
     */
    private void expandPath(int zv, int pr) {

        int direction = 0;
        byte[] position = new byte[2];
        byte[] adjacent = new byte[4];

        //  Get the adjacent tiles

        if (zv - 1 >= 0) {
            adjacent[0] = map[zv - 1][pr];
        }

        if (pr - 1 >= 0) {
            adjacent[1] = map[zv][pr - 1];
        }

        if (zv + 1 < mapHeight) {
            adjacent[2] = map[zv + 1][pr];

        }

        if (pr + 1 < mapWidth) {
            adjacent[3] = map[zv][pr + 1];

        }

        //  Finds the neighbour with the highest value above the current one
        for (int b = 0; b < 4; b++) {
            if (adjacent[b] > preTurn) {
                stand = true;

                preTurn = adjacent[b];

                direction = b;

            }
        }

        if (!stand) {
            //  No neighbour with a higher value: the path is complete
            return;
        }

        if (stand && direction == 0) {
            position[0] = (byte) (zv - 1);
            position[1] = (byte) pr;
            messages.addElement(position);
            // stand must be false again before recursing, or the next level would step even when
            // no neighbour beats preTurn.
            stand = false;

            expandPath(zv - 1, pr);
        } else if (stand && direction == 1) {
            position[0] = (byte) zv;
            position[1] = (byte) (pr - 1);
            messages.addElement(position);
            stand = false;

            expandPath(zv, pr - 1);
        } else if (stand && direction == 2) {
            position[0] = (byte) (zv + 1);
            position[1] = (byte) pr;
            messages.addElement(position);
            stand = false;
            expandPath(zv + 1, pr);
        } else if (stand && direction == 3) {
            position[0] = (byte) zv;
            position[1] = (byte) (pr + 1);
            messages.addElement(position);
            stand = false;
            expandPath(zv, pr + 1);
        }
    }

    private void floodFill(UnitStats origin) {

        // Clear previous map
        for (int y = 0; y < mapHeight; y++) {
            for (int z = 0; z < mapWidth; z++) {
                map[y][z] = -1;
            }
        }

        int movementLimit;

        if (!banned) {
            movementLimit = origin.variant;
        } else {
            movementLimit = 20;
        }

        // Cells spreadCost never reaches keep the -1 set above. The start value is one below the
        // limit: variant 4 gives 3, and the banned case gives 19.
        spreadCost(map, origin.energy, origin.hpBase, (byte) (movementLimit - 1));

    }

}
