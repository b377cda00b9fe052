import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Battle canvas. state picks the phase that updateScreenState advances and drawScreen paints. Map
 * cells are 24 pixels, drawn at hpBase*24 - cameraX3 and energy*24 - cameraY3, so a unit's hpBase
 * is its column and energy its row.
 */
public final class DataReader extends FullCanvas implements Runnable, PlayerListener {
    public ScriptRunner level;
    public static int[][] labelIndices;
    public static boolean soundOn;
    private static long elapsedMs;
    public static Graphics graphics;
    private FontRenderer textRenderer;
    public static int state;
    public static int menuIndex2;
    public static int selectedMode;
    public Player music;
    private static Image tileImage2;
    private static Image buttonImage;
    private static Image bulletImage;
    private static Image tileImage;
    private static Image levelImage;
    public static boolean bgmOn;
    public static final Font font;
    public static final Font largeFont;
    public static int fontSize;
    public static boolean boardReady;
    public static boolean fastMode;
    public static boolean finished;
    public static boolean isDragging;
    public static boolean bonusActive;
    public int frameCount;
    public static int camX;
    public static int camY;
    public static int bonusCount;
    private static int fadeSize;
    private static int spriteClip;
    private static int damageAmount;
    private static boolean animating;
    private static int bossPhase;
    private static byte[] saveBuffer;
    private static int saveIndex;
    private static boolean isVibrateOn;
    private static boolean isLeftHeld;
    private static int inputDelay;
    private static boolean isFiring;
    private boolean cancelArmed = false;
    private static boolean exitRequested;
    private static UnitStats selectedUnit;
    private static UnitStats targetUnit;
    public static boolean cheatsOn;
    public static boolean cancelPending;
    private static boolean canRetreat;
    private static boolean hitRoll;
    private static boolean critical;
    private static int hitChance;
    private static int menuCursor;
    private static int itemCursor;
    private static int[][] menuTable;
    private static int[] cameraOffset;
    private static int[][] paletteB;
    private static Vector reachableUnits;
    private static UnitStats enemyUnit;
    public static byte[][] map;
    public static int curCol;
    public static int curRow;
    public static int levelTier;
    public static int panYTiles;
    private static boolean hasPath;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX3;
    private static int cameraY3;
    private static int[][] currentLevel;
    private static boolean animating2;
    private static boolean busy;
    private static boolean attackPending;
    public static MarkedCellList activeUnits;
    public static MarkedCellList enemyUnits2;
    private static int[] checkpointTable;
    private static int checkpointIndex;

    private void updateScreenState() {
        if (animating2) return;
        if (state == 5) {
            int count = 0;
            // A normal attack (menuIndex2 0) waits on GameObject 1's animation; every other action
            // waits on GameObject 2.
            int attackerIndex = menuIndex2 == 0 ? 1 : 2;
            // animating makes this branch run only on the first frame after the action animation
            // ends. Resetting elapsedMs starts the 1000 ms number display.
            if (GameObject.objects[attackerIndex].animEnded && !animating) {
                animating = true;
                GameObject.objects[attackerIndex].active = false;
                elapsedMs = 0L;
                // This block sets damageAmount and experience once per action. The assignments
                // after it replace damageAmount for every menuIndex2 except 0.
                gainExperience: {
                    if (menuIndex2 == 0) {
                        // With hitRoll set, a normal attack deals 0 damage and resets the target's
                        // hitRange to 0. The target gains bonus 4, plus 2 per level the attacker
                        // is above it. The break skips the attacker's own gain.
                        if (hitRoll) {
                            damageAmount = 0;
                            UnitStats enemyUnit = DataReader.enemyUnit;
                            enemyUnit.hitRange = 0;
                            enemyUnit.bonus = enemyUnit.bonus + 4;
                            if (selectedUnit.growthLevel > DataReader.enemyUnit.growthLevel) {
                                enemyUnit.bonus = enemyUnit.bonus + (selectedUnit.growthLevel - enemyUnit.growthLevel) * 2;
                            }
                            break gainExperience;
                        }
                        // Unless critical is set, the target's hitRange rises by accuracy/10*3/2,
                        // truncated at each step: accuracy 47 gives 4*3/2 = 6.
                        if (!critical) {
                            DataReader.enemyUnit.hitRange += DataReader.enemyUnit.accuracy / 10 * 3 / 2;
                        }
                        int critUp;
                        // This is the attacker's edge over the target, floored at 0; both growth
                        // terms use the attacker's level. Example: critChance 30, level 5,
                        // damageGrowth 2, target dodgeChance 12 and rangeGrowth 1 give (20 + 10) -
                        // (4 + 5) = 21. Damage is then 15 + 5 + 21*2/3 = 34.
                        if ((critUp = (selectedUnit.critChance * 2 / 3 + selectedUnit.growthLevel * selectedUnit.damageGrowth) - (DataReader.enemyUnit.dodgeChance / 3 + selectedUnit.growthLevel * selectedUnit.rangeGrowth)) < 0) {
                            critUp = 0;
                        }
                        damageAmount = 15 + selectedUnit.growthLevel + critUp * 2 / 3;
                        // The attacker gains 6 plus 2 per level the target is above it: level 5
                        // against level 7 gains 10.
                        selectedUnit.bonus = selectedUnit.bonus + 6;
                        if (DataReader.enemyUnit.growthLevel > selectedUnit.growthLevel) {
                            selectedUnit.bonus = selectedUnit.bonus + (DataReader.enemyUnit.growthLevel - selectedUnit.growthLevel) * 2;
                        }
                    } else {
                        selectedUnit.bonus = selectedUnit.bonus + 6;
                        if (DataReader.enemyUnit.growthLevel > selectedUnit.growthLevel) {
                            selectedUnit.bonus = selectedUnit.bonus + (DataReader.enemyUnit.growthLevel - selectedUnit.growthLevel) * 2;
                        }
                    }
                }
                // For action 1 and the 5, 6, 8, 9, 10 group, these are the same formulas
                // loadUnitMenu shows as the skill's number.
                if (menuIndex2 == 1) {
                    damageAmount = selectedUnit.growthLevel * selectedUnit.growthTier + 25;
                }
                if (menuIndex2 == 5 || menuIndex2 == 10 || menuIndex2 == 9 || menuIndex2 == 6 || menuIndex2 == 8) {
                    damageAmount = selectedUnit.growthLevel * 5 + 30;
                }
                if (menuIndex2 == 11) {
                    damageAmount = 25;
                }
                if (menuIndex2 == 12) {
                    damageAmount = 30;
                }
                if (menuIndex2 == 7) {
                    damageAmount = selectedUnit.growthLevel * 5;
                }
                // Actions 13, 2 and 4 scale with the attacker's calcHealth and 3 with its
                // calcSpeed. They are applied to enemyUnit as restores below.
                if (menuIndex2 == 13) {
                    damageAmount = selectedUnit.calcHealth() * 2 / 3;
                }
                if (menuIndex2 == 2 || menuIndex2 == 4) {
                    damageAmount = selectedUnit.calcHealth() / 3;
                }
                if (menuIndex2 == 3) {
                    damageAmount = selectedUnit.calcSpeed();
                }
            }
            // For the first 1000 ms only the number is drawn, moving up one pixel per frame as
            // bossPhase goes negative. The effects apply once afterwards, and bossPhase returns to
            // 0.
            if (animating) {
                if (elapsedMs < 1000L) {
                    graphics.setClip(0, 0, 240, 320);
                    String damageText = "" + damageAmount;
                    graphics.setFont(largeFont);
                    // Action 12 uses this color pair. Action 11 and the restores 2, 3, 4 and 13
                    // use the second one.
                    if (menuIndex2 == 0 || menuIndex2 == 1 || menuIndex2 == 5 || menuIndex2 == 6 || menuIndex2 == 7 || menuIndex2 == 8 || menuIndex2 == 9 || menuIndex2 == 10 || menuIndex2 == 12) {
                        drawOutlinedText(graphics, damageText, font, DataReader.enemyUnit.hpBase * 24 + 3 - cameraX3, bossPhase + (DataReader.enemyUnit.energy - 1) * 24 + 12 - cameraY3, 15724288, 13570064, 20);
                    } else {
                        drawOutlinedText(graphics, damageText, font, DataReader.enemyUnit.hpBase * 24 + 3 - cameraX3, bossPhase + (DataReader.enemyUnit.energy - 1) * 24 + 12 - cameraY3, 6283247, 16191, 20);
                    }
                    -- bossPhase;
                } else {
                    // Health damage applies to 0, 1 and 5 to 10 only. 11 and 12 change hitRange
                    // instead, and 2, 3, 4 and 13 restore.
                    if (menuIndex2 == 0 || menuIndex2 == 1 || menuIndex2 == 5 || menuIndex2 == 6 || menuIndex2 == 7 || menuIndex2 == 8 || menuIndex2 == 9 || menuIndex2 == 10) {
                        DataReader.enemyUnit.maxHealth -= damageAmount;
                    }
                    if (menuIndex2 == 11) {
                        UnitStats enemyUnit = DataReader.enemyUnit;
                        enemyUnit.hitRange = enemyUnit.hitRange + damageAmount;
                    }
                    if (menuIndex2 == 12) {
                        UnitStats enemyUnit = DataReader.enemyUnit;
                        enemyUnit.hitRange = enemyUnit.hitRange - damageAmount;
                    }
                    // hitRange is held within -100 to 100 after every action, whatever changed it.
                    if (DataReader.enemyUnit.hitRange > 100) {
                        DataReader.enemyUnit.hitRange = 100;
                    }
                    if (DataReader.enemyUnit.hitRange < -100) {
                        DataReader.enemyUnit.hitRange = -100;
                    }
                    if (menuIndex2 == 7) {
                        DataReader.enemyUnit.variant = 2;
                        DataReader.enemyUnit.slot = 2;
                    }
                    // The cap is applied after adding, so an overheal lands exactly on calcHealth.
                    if (menuIndex2 == 2 || menuIndex2 == 13 || menuIndex2 == 4) {
                        DataReader.enemyUnit.maxHealth += damageAmount;
                        if (DataReader.enemyUnit.maxHealth > DataReader.enemyUnit.calcHealth()) {
                            DataReader.enemyUnit.maxHealth = DataReader.enemyUnit.calcHealth();
                        }
                        // Actions 4 and 3 each use one count from cameraOffset, the numbers listed
                        // beside menuTable in state 7.
                        if (menuIndex2 == 4) {
                            cameraOffset[0] = cameraOffset[0] - 1;
                        }
                    }
                    if (menuIndex2 == 3) {
                        DataReader.enemyUnit.maxSpeed += damageAmount;
                        if (DataReader.enemyUnit.maxSpeed > DataReader.enemyUnit.calcSpeed()) {
                            DataReader.enemyUnit.maxSpeed = DataReader.enemyUnit.calcSpeed();
                        }
                        cameraOffset[1] = cameraOffset[1] - 1;
                    }
                    // Every action except 0, 3 and 4 costs getCostAt(itemCursor) from the
                    // attacker's maxSpeed. A cost larger than what remains leaves 0 rather than a
                    // negative value.
                    if (menuIndex2 == 2 || menuIndex2 == 1 || menuIndex2 == 5 || menuIndex2 == 6 || menuIndex2 == 7 || menuIndex2 == 8 || menuIndex2 == 9 || menuIndex2 == 13 || menuIndex2 == 12 || menuIndex2 == 11 || menuIndex2 == 10) {
                        DataReader.selectedUnit.maxSpeed -= getCostAt(itemCursor);
                        if (DataReader.selectedUnit.maxSpeed < 0) {
                            DataReader.selectedUnit.maxSpeed = 0;
                        }
                    }
                    // Defeat clears hasPath, which hides the info panel. The unit is removed from
                    // enemyUnits2 and its cell mark, and its GameObject index is appended to
                    // checkpointTable.
                    if (DataReader.enemyUnit.maxHealth <= 0) {
                        hasPath = false;
                        // Three bytes are appended per defeated unit while activeUnits.enabled.
                        // Each value is cast to byte, so anything above 127 wraps negative.
                        if (activeUnits.enabled) {
                            saveBuffer[saveIndex] = (byte) DataReader.enemyUnit.typeId;
                            ++saveIndex;
                            saveBuffer[saveIndex] = (byte) DataReader.enemyUnit.growthLevel;
                            ++saveIndex;
                            saveBuffer[saveIndex] = (byte) DataReader.enemyUnit.bonus;
                            ++saveIndex;
                        }
                        // isLeftHeld is checked in state 8, on the activeUnits.enabled path, to
                        // start the exit transition.
                        if (DataReader.enemyUnit.typeId == 1) {
                            isLeftHeld = true;
                        }
                        enemyUnits2.removeElement(DataReader.enemyUnit);
                        checkpointTable[checkpointIndex] = DataReader.enemyUnit.defense;
                        ++checkpointIndex;
                        enemyUnits2.marks[DataReader.enemyUnit.energy][DataReader.enemyUnit.hpBase] = false;
                        isFiring = true;
                        elapsedMs = 0L;
                        // The defeat bonus is 15 plus 4 per level the target is at or above the
                        // attacker: level 5 defeating level 8 gains 27.
                        selectedUnit.bonus = selectedUnit.bonus + 15;
                        if (DataReader.enemyUnit.growthLevel >= selectedUnit.growthLevel) {
                            selectedUnit.bonus = selectedUnit.bonus + (DataReader.enemyUnit.growthLevel - selectedUnit.growthLevel) * 4;
                        }
                        // A kind-2 record tied to the defeated unit runs its script at once
                        // through level.run(). Clearing the record and cachedIndex afterwards
                        // keeps it from firing twice. The early return repeats the common exit
                        // below, so that exit is not run a second time.
                        if (DataReader.enemyUnit.cachedIndex != -1 && ScriptRunner.records[DataReader.enemyUnit.cachedIndex][1] == 2) {
                            ScriptRunner.startScript(ScriptRunner.records[DataReader.enemyUnit.cachedIndex][3]);
                            level.run();
                            ScriptRunner.records[DataReader.enemyUnit.cachedIndex][0] = -1;
                            DataReader.enemyUnit.cachedIndex = -1;
                            setStage(8);
                            animating = false;
                            bossPhase = 0;
                            return;
                        }
                    }
                    setStage(8);
                    animating = false;
                    bossPhase = 0;
                }
            }
        }
        if (state == 8) {
            // The defeated unit blinks: its visibility flips every 70 ms and stops after the ninth
            // flip (inputDelay counts 1 to 9). That odd count leaves it opposite to how it
            // started.
            if (isFiring) {
                if (elapsedMs > 70L) {
                    GameObject.objects[DataReader.enemyUnit.defense].active = !GameObject.objects[DataReader.enemyUnit.defense].active;
                    ++inputDelay;
                    elapsedMs = 0L;
                    if (inputDelay > 8) {
                        isFiring = false;
                    }
                }
            } else {
                // inputDelay serves only as the blink counter here, cleared for the next defeat.
                inputDelay = 0;
                menuIndex2 = 0;
                GameObject.objects[0].active = true;
                curCol = selectedUnit.hpBase;
                curRow = selectedUnit.energy;
                // Only one level is gained per pass: bonus 230 becomes one level up with 130 left,
                // which stays above 100 until the next pass through here.
                if (selectedUnit.bonus > 100) {
                    ++selectedUnit.growthLevel;
                    selectedUnit.bonus -= 100;
                    selectedUnit.updateStats();
                    GameObject.objects[3].active = true;
                    GameObject.objects[3].loop = false;
                    GameObject.objects[3].setAnimation(0, true);
                    GameObject.objects[3].posX = GameObject.objects[selectedUnit.defense].posX;
                    GameObject.objects[3].posY = GameObject.objects[selectedUnit.defense].posY;
                }
                if (enemyUnit.bonus > 100) {
                    ++enemyUnit.growthLevel;
                    enemyUnit.bonus -= 100;
                    enemyUnit.updateStats();
                    GameObject.objects[3].active = true;
                    GameObject.objects[3].loop = false;
                    GameObject.objects[3].setAnimation(0, true);
                    GameObject.objects[3].posX = GameObject.objects[selectedUnit.defense].posX;
                    GameObject.objects[3].posY = GameObject.objects[selectedUnit.defense].posY;
                }
                // While activeUnits.enabled, the acting unit is spent and control returns to state
                // 0. Otherwise the phase moves to state 9.
                if (activeUnits.enabled) {
                    elapsedMs = 0L;
                    selectedUnit.active = false;
                    GameObject.objects[selectedUnit.defense].highlight = true;
                    setMoveAnim(selectedUnit.defense);
                    setStage(0);
                    cancelArmed = false;
                    GameObject.objects[0].setAnimation(0, true);
                    if (isLeftHeld) {
                        startTransition(false, 0);
                        exitRequested = true;
                        elapsedMs = 0L;
                    }
                } else {
                    setStage(9);
                    isVibrateOn = true;
                    GameObject.objects[0].setAnimation(4, true);
                }
            }
        }
    }

    // Picks the description of the n-th skill the selected unit has unlocked.
    private static void loadUnitMenu(int n) {
        // n counts unlocked skills only (frames[i] no higher than growthLevel), in the same row
        // order drawn in state 6. If n is past the last unlocked skill, currentLevel keeps its
        // previous value.
        int unlocked = 0;
        for (int i = 0; i < ParserTables.transitionGroups.length; ++i) {
            if (selectedUnit.frames[i] > selectedUnit.growthLevel) continue;
            if (unlocked == n) {
                // Skills 0 and 2, 3, 5, 6, 7 get a three-row table whose third row holds the
                // computed amount. drawScreen prints that amount as a number instead of a third
                // text line.
                if (i == 0) {
                    currentLevel = new int[][]{new int[]{64, 25, 24, 41, 23, 25, 0, 0, 41}, new int[]{25, 34, 25, 33, 45, 73, 39, 0, 54, 62, 0, 0, 58}, new int[]{selectedUnit.growthLevel * selectedUnit.growthTier + 25}};
                    return;
                }
                if (i == 2 || i == 3 || i == 5 || i == 6 || i == 7) {
                    currentLevel = new int[][]{new int[]{64, 25, 24, 41, 23, 25, 0, 0, 41}, new int[]{25, 34, 25, 33, 45, 73, 39, 0, 54, 62, 0, 0, 58}, new int[]{selectedUnit.growthLevel * 5 + 30}};
                    return;
                }
                currentLevel = ParserTables.transitionGroups[i];
                return;
            }
            ++unlocked;
        }
    }

    private void drawScreen() {
        int first = 0;
        int second = 0;
        int third = 0;
        // The panel and popup sit on opposite screen edges: when panYTiles < 2 the info panel goes
        // to the bottom, otherwise the hit-chance popup does. levelTier above 4 moves the popup to
        // the left side.
        int popupX = levelTier > 4 ? 16 : 208;
        int popupY = 0;
        int panelY = 0;
        if (panYTiles < 2) {
            panelY = 270;
        } else {
            popupY = 288;
        }
        if (hasPath) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(5141617);
            graphics.fillRect(32, panelY, 176, 50);
            graphics.setClip(0, 0, 240, 320);
            if (targetUnit != null) {
                GameObject.objects[targetUnit.defense].draw(graphics, 47, panelY + 36, 5);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.setFont(font);
                textRenderer.drawGlyphs(graphics, targetUnit.moveCodes, 62, panelY + 8, 20);
                String levelText = "" + targetUnit.growthLevel;
                drawText(graphics, 51, panelY + 19, levelText, levelImage);
            } else {
                GameObject.objects[2].draw(graphics, 47, panelY + 36, 5);
            }
            graphics.setClip(0, 0, 240, 320);
            textRenderer.drawGlyphs(graphics, labelIndices[0], 62, panelY + 25, 20);
            textRenderer.drawNumberWithPrefix(graphics, 0, targetUnit.hitRange, 89, panelY + 25);
            textRenderer.drawGlyphs(graphics, labelIndices[1], 112, panelY + 25, 20);
            textRenderer.drawNumberWithPrefix(graphics, 0, targetUnit.maxHealth, 131, panelY + 25);
            textRenderer.drawGlyphs(graphics, labelIndices[2], 162, panelY + 25, 20);
            textRenderer.drawNumberWithPrefix(graphics, 0, targetUnit.maxSpeed, 184, panelY + 25);
            graphics.setClip(0, 0, 240, 320);
            // The experience bar maps bonus onto the 134-pixel inside of the frame: bonus 50 fills
            // 67 pixels.
            int barWidth = targetUnit.bonus * 134 / 100;
            graphics.setColor(11119017);
            graphics.drawRect(62, panelY + 41, 135, 4);
            graphics.setColor(2003199);
            graphics.fillRect(63, panelY + 42, barWidth, 3);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 0, 32, panelY);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 8192, 192, panelY);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 16384, 32, panelY + 34);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 24576, 192, panelY + 34);
            for (int i = 1; i < 10; ++i) {
                Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 32 + i * 16, panelY);
                Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 32 + i * 16, panelY + 47);
            }
            Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 32, panelY + 10);
            Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 8192, 192, panelY + 10);
            Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 32, panelY + 20);
            Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 8192, 192, panelY + 20);
        }
        switch (state) {
            case 6: {
                if (busy) break;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(5141617);
                graphics.fillRect(70, 10, 96, 158);
                Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 0, 70, 10);
                Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 8192, 150, 10);
                Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 16384, 70, 152);
                Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 24576, 150, 152);
                for (int i = 1; i < 5; ++i) {
                    Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 48 + i * 16 + 22, 10);
                    Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 48 + i * 16 + 22, 165);
                }
                for (int i = 1; i < 5; ++i) {
                    Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 48 + i * 16 + 22, 10);
                    Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 48 + i * 16 + 22, 165);
                }
                for (int i = 1; i < 9; ++i) {
                    Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 70, 32 + i * 16 - 22);
                    Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 163, 32 + i * 16 - 22);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(17465);
                // itemCursor counts only unlocked rows, like loadUnitMenu, so the highlight and
                // the description refer to the same skill.
                graphics.fillRoundRect(84, 16 + itemCursor * 11, 72, 11, 7, 7);
                graphics.setColor(16777215);
                graphics.setFont(font);
                int row = 0;
                for (int i = 0; i < ParserTables.expectedSymbols.length; ++i) {
                    if (selectedUnit.frames[i] > selectedUnit.growthLevel) continue;
                    textRenderer.drawGlyphs(graphics, ParserTables.expectedSymbols[i], 118, 40 + row * 11 - 22, 17);
                    // Each skill shows maxSpeed divided by tokenWidths[i], rounded down: maxSpeed
                    // 50 with width 12 shows 4.
                    textRenderer.drawNumberWithPrefix(graphics, 0, selectedUnit.maxSpeed / ParserTables.tokenWidths[i], 148, 40 + row * 11 - 22);
                    ++row;
                }
                loadUnitMenu(itemCursor);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(2314573);
                graphics.fillRect(74, 120, 88, 40);
                graphics.setColor(16777215);
                int lineCount = currentLevel.length;
                // A three-row table draws only its first two rows as text; the first value of the
                // third row is printed as a number.
                if (currentLevel.length == 3) {
                    lineCount = 2;
                    textRenderer.drawNumberWithPrefix(graphics, 0, currentLevel[2][0], 122, 129);
                }
                for (int j = 0; j < lineCount; ++j) {
                    textRenderer.drawGlyphs(graphics, currentLevel[j], 87, 160 + j * 12 - 22, 36);
                }
                Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 225, 307);
                break;
            }
        }
        switch (state) {
            case 7: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(5141617);
                graphics.fillRect(70, 10, 96, 144);
                Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 0, 70, 10);
                Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 8192, 150, 10);
                Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 16384, 70, 138);
                Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 24576, 150, 138);
                for (int j = 1; j < 5; ++j) {
                    Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 48 + j * 16 + 22, 10);
                    Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, 48 + j * 16 + 22, 151);
                }
                for (int k = 1; k < 8; ++k) {
                    Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 70, 32 + k * 16 - 22);
                    Sprite.drawSprite(graphics, tileImage, 0, 16, 16, 16, 0, 163, 32 + k * 16 - 22);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setFont(font);
                graphics.setColor(17465);
                graphics.fillRoundRect(82, 38 + menuCursor * 11 - 22, 72, 11, 7, 7);
                graphics.setColor(16777215);
                graphics.setFont(font);
                for (int j = 0; j < menuTable.length; ++j) {
                    textRenderer.drawGlyphs(graphics, menuTable[j], 92, 40 + j * 11 - 22, 20);
                    textRenderer.drawNumberWithPrefix(graphics, 0, cameraOffset[j], 137, 40 + j * 11 - 22);
                }
                graphics.setColor(2314573);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(74, 105, 88, 40);
                textRenderer.drawGlyphs(graphics, paletteB[menuCursor], 86, 128, 36);
                Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 225, 307);
                break;
            }
        }
        if (state == 4 && !attackPending && menuIndex2 == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(5141617);
            graphics.fillRect(popupX - 16, popupY, 48, 32);
            graphics.setColor(16777215);
            graphics.setFont(font);
            graphics.drawString(hitChance + "%", popupX + 8, popupY + 11, 17);
            Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 0, popupX, popupY);
            Sprite.drawSprite(graphics, tileImage, 16, 0, 16, 16, 16384, popupX, popupY + 16);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 0, popupX - 16, popupY);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 8192, popupX + 16, popupY);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 16384, popupX - 16, popupY + 16);
            Sprite.drawSprite(graphics, tileImage, 0, 0, 16, 16, 24576, popupX + 16, popupY + 16);
        }
        switch (state) {
            case 3: {
                // The icons open over a few frames as the clip grows by 6 up to 18: from 0 it goes
                // 6, 12, 18.
                spriteClip = spriteClip < 18 ? (spriteClip += 6) : 18;
                // On the bottom or top row the icons shift 24 pixels up or down. Within 4 columns
                // of the right edge they shift 90 pixels left.
                int offsetY = selectedUnit.energy == mapHeight - 1 ? 24 : (selectedUnit.energy == 0 ? -24 : 0);
                int offsetX = selectedUnit.hpBase > mapWidth - 4 ? -90 : 0;
                // Each icon is one 18-pixel cell of bulletImage. The clip sets where it appears
                // and the draw offset picks the cell: drawing at x - 18 inside a clip at x shows
                // the second column. cancelArmed, reachableUnits and canRetreat choose between
                // rows of the sheet.
                graphics.setClip(selectedUnit.hpBase * 24 + offsetX - cameraX3 + 48, selectedUnit.energy * 24 - offsetY - cameraY3, spriteClip, spriteClip);
                graphics.drawImage(bulletImage, selectedUnit.hpBase * 24 + offsetX - cameraX3 + 48, !cancelArmed ? selectedUnit.energy * 24 - offsetY - cameraY3 : selectedUnit.energy * 24 - offsetY - cameraY3 - 18, 0);
                graphics.setClip(selectedUnit.hpBase * 24 + offsetX - cameraX3 + 48, selectedUnit.energy * 24 - offsetY - cameraY3 - 18, spriteClip, spriteClip);
                graphics.drawImage(bulletImage, selectedUnit.hpBase * 24 + offsetX - cameraX3 + 48 - 18, reachableUnits.size() != 0 ? selectedUnit.energy * 24 - offsetY - cameraY3 - 18 : selectedUnit.energy * 24 - offsetY - cameraY3 - 36, 0);
                graphics.setClip(selectedUnit.hpBase * 24 + offsetX - cameraX3 + 48, selectedUnit.energy * 24 - offsetY - cameraY3 + 18, spriteClip, spriteClip);
                graphics.drawImage(bulletImage, selectedUnit.hpBase * 24 + offsetX - cameraX3 + 48 - 72, selectedUnit.energy * 24 - offsetY - cameraY3 + 18, 0);
                graphics.setClip(selectedUnit.hpBase * 24 + offsetX - cameraX3 + 30, selectedUnit.energy * 24 - offsetY - cameraY3, spriteClip, spriteClip);
                graphics.drawImage(bulletImage, selectedUnit.hpBase * 24 + offsetX - cameraX3 + 30 - 36, canRetreat ? selectedUnit.energy * 24 - offsetY - cameraY3 : selectedUnit.energy * 24 - offsetY - cameraY3 - 18, 0);
                graphics.setClip(selectedUnit.hpBase * 24 + offsetX - cameraX3 + 66, selectedUnit.energy * 24 - offsetY - cameraY3, spriteClip, spriteClip);
                graphics.drawImage(bulletImage, selectedUnit.hpBase * 24 + offsetX - cameraX3 + 66 - 54, selectedUnit.energy * 24 - offsetY - cameraY3, 0);
                Sprite.drawSprite(graphics, buttonImage, 14, 0, 14, 12, 0, 225, 307);
                break;
            }
        }
    }

    private void drawMapTiles() {
        if (!cancelArmed) {
            // The overlay grows 8 pixels per frame up to the full 24-pixel tile, each clip
            // centered on its cell. At size 8 it shows the middle strip from x+8 to x+16.
            fadeSize = fadeSize < 24 ? (fadeSize += 8) : 24;
            for (int n = 0; n < mapHeight; ++n) {
                for (int i = 0; i < mapWidth; ++i) {
                    // -1 marks a cell with no overlay; map is indexed [row][column].
                    if (map[n][i] == -1) continue;
                    graphics.setClip(i * 24 - cameraX3 + 12 - fadeSize / 2, n * 24 - cameraY3 + 12 - fadeSize / 2, fadeSize, fadeSize);
                    DirectUtils.getDirectGraphics(graphics).drawImage(tileImage2, i * 24 - cameraX3, n * 24 - cameraY3, 0, 0);
                }
            }
        }
    }
}
