/*
 * Covers the enemy's turn and the campaign's scripted records on chapter 0 of a new game started
 * before each test. The enemy moves and hands the turn back. Records fire when a unit engages,
 * when a turn number comes and when a unit falls. A called script returns to its caller.
 * Experience gives a level, and an enemy healer mends an ally. endTurn and attack drive the game
 * by keys as a player would, and ChapterEndTest uses endTurn too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The enemy's turn, the campaign's scripted events and level up. */
public class EnemyTurnTest {
    private Object leader;

    @Before
    public void battle() throws Exception {
        Phone.newGame();
        leader = Phone.unit("playerUnits", 1);
    }

    /** Ends the player's turn from the in-game menu. */
    static void endTurn() throws Exception {
        // Pauses, then opens the in-game menu with the left soft key; option 0 ends the turn.
        Thread.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        while ((Integer) Phone.get("optionIndex") != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        // The enemy's turn has begun once activeUnits is the very same Vector as enemyUnits.
        Phone.waitFor("the enemy's turn", 5000, () -> Phone.get("activeUnits") == Phone.get("enemyUnits"));
    }

    private static boolean active(Object o) throws Exception {
        // Reads the public active flag of a game object.
        return (Boolean) o.getClass().getField("active").get(o);
    }

    /** Attacks the enemy at (col, row) with the leader from the cell to its left, sure to hit. */
    private Object attack(int id, int col, int row) throws Exception {
        Object enemy = Phone.unit("enemyUnits", id);
        // Evasion -100 pushes the chance past 100, where it is capped. The leader moves to the
        // cell on the left, and up picks this enemy as the target, which is checked before fire.
        Phone.setStat(enemy, "evasion", -100);
        Phone.call("moveUnit", 1, col - 1, row);
        PlayerTurnTest.selectAt(col - 1, row);
        Phone.press(Phone.UP);
        assertSame(enemy, Phone.get("actionTarget"));
        Phone.press(Phone.FIRE);
        return enemy;
    }

    @Test
    public void theEnemyMovesItsUnitsShowsTheTurnAndHandsItBack() throws Exception {
        int[][] texts = (int[][]) Phone.get("texts");
        Object soldier = Phone.unit("enemyUnits", 4);
        // column + row is the soldier's step distance from (0, 0).
        int distance = Phone.stat(soldier, "column") + Phone.stat(soldier, "row");
        endTurn();
        Phone.waitFor("the turn banner", 60000, () -> {
            if (Boolean.TRUE.equals(Phone.get("speechPanelVisible"))) {
                Phone.press(Phone.FIRE);
            }
            // texts[35] in the message box is the banner that opens the player's second turn.
            return Boolean.TRUE.equals(Phone.get("messageBoxOpen")) && Phone.get("messageBoxLine") == texts[35];
        });
        assertEquals(2, Phone.get("turnCounter"));
        assertSame(Phone.get("playerUnits"), Phone.get("activeUnits"));
        // Soldier 4 walked toward the player's units at the top left.
        assertTrue(Phone.stat(soldier, "column") + Phone.stat(soldier, "row") < distance);
    }

    @Test
    public void theEngageRecordRunsItsScriptWhenItsUnitFirstEngages() throws Exception {
        Object hidden = Phone.object(Phone.unit("playerUnits", 5));
        // Player unit 5's sprite starts inactive; enemy 3's engage speech in the enemy turn brings
        // it in.
        assertFalse(active(hidden));
        endTurn();
        Phone.waitFor("the engage speech", 20000, () -> Boolean.TRUE.equals(Phone.get("speechPanelVisible")));
        assertSame(Phone.unit("enemyUnits", 3), Phone.get("actingUnit"));
        Phone.closeSpeech();
        Phone.waitFor("the hidden ally", 20000, () -> active(hidden));
        // Fired once: the record is spent and the unit no longer points at it.
        assertEquals(-1, Phone.stat(Phone.unit("enemyUnits", 3), "triggerRecord"));
    }

    @Test
    public void theTurnRecordRunsItsScriptWithItsEffectsWhenItsTurnComes() throws Exception {
        int[] items = ((int[]) Phone.get("itemCounts")).clone();
        endTurn();
        Phone.toPlayerTurn();
        assertEquals(2, Phone.get("turnCounter"));
        Object ally = Phone.unit("playerUnits", 2);
        assertEquals(1, Phone.stat(ally, "column"));
        assertEquals(0, Phone.stat(ally, "row"));
        // overlayTiles is indexed [row][col], so this is row 3, column 5. Item counts 0 and 1 each
        // rise by between 1 and 6.
        assertEquals(63, ((int[][]) Phone.get("overlayTiles"))[3][5]);
        int[] now = (int[]) Phone.get("itemCounts");
        assertTrue(now[0] > items[0] && now[0] <= items[0] + 6);
        assertTrue(now[1] > items[1] && now[1] <= items[1] + 6);
        assertFalse((Boolean) Phone.get("rewardDialogue"));
    }

    @Test
    public void theDefeatRecordRunsItsScriptWhenItsUnitFalls() throws Exception {
        Object bandit = Phone.unit("enemyUnits", 6);
        Object soldier = Phone.unit("enemyUnits", 4);
        Phone.setStat(soldier, "health", 1);
        // Soldier 4 at (7, 9), with 1 health and a sure hit against it, falls. That fires its
        // record: a speech, then bandit 6's removal.
        attack(4, 7, 9);
        Phone.waitFor("the defeat speech", 20000, () -> Boolean.TRUE.equals(Phone.get("speechPanelVisible")));
        Phone.closeSpeech();
        Phone.waitFor("the bandit's removal", 20000, () -> !((java.util.Vector<?>) Phone.get("enemyUnits")).contains(bandit));
        assertFalse(((java.util.Vector<?>) Phone.get("enemyUnits")).contains(soldier));
        assertFalse(active(Phone.object(bandit)));
        // removedObjectIds lists removed sprites in order, so the last one, at removedCount - 1,
        // is the bandit's.
        assertEquals(Phone.stat(bandit, "objectIndex"), ((int[]) Phone.get("removedObjectIds"))[(Integer) Phone.get("removedCount") - 1]);
    }

    @Test
    public void aCalledScriptReturnsToTheCallersNextInstructionEvenAfterUnloadingTheCaller() throws Exception {
        // With the loop paused, only this thread runs the scripts below.
        Phone.hide();
        Object bandit = Phone.unit("enemyUnits", 6);
        short[][][] scripts = (short[][][]) Phone.get("ScriptRunner", "scripts");
        // Script 14 calls 13 in place of its speech; 13 unloads 14 and returns to its removal of
        // unit 6.
        scripts[14][0] = new short[]{-2, 1, 17, 13};
        // Replaces the first instruction of 14 and all of 13, then starts 14 and runs the runner
        // once on this thread. Afterwards the bandit is gone, 14 still holds its three
        // instructions and running is false.
        scripts[13] = new short[][]{{-6, 1, 17, 14}, {-3, 0}};
        Phone.type("ScriptRunner").getMethod("startScript", int.class).invoke(null, 14);
        Phone.type("ScriptRunner").getMethod("run").invoke(Phone.get("runner"));
        assertFalse(((java.util.Vector<?>) Phone.get("enemyUnits")).contains(bandit));
        assertEquals(3, scripts[14].length);
        assertEquals(false, Phone.get("ScriptRunner", "running"));
    }

    @Test
    public void aUnitPassingAHundredExperienceGainsALevel() throws Exception {
        int level = Phone.stat(leader, "growthLevel");
        int health = (Integer) leader.getClass().getMethod("calcMaxHealth").invoke(leader);
        // From 99, the gain from this sure hit passes 100. The level rises, max health rises with
        // it and experience drops back under 100; sprite 3 is active afterwards.
        Phone.setStat(leader, "experience", 99);
        attack(3, 6, 9);
        Phone.waitFor("the level up", 20000, () -> Phone.stat(leader, "growthLevel") > level);
        assertTrue((Integer) leader.getClass().getMethod("calcMaxHealth").invoke(leader) > health);
        assertTrue(Phone.stat(leader, "experience") < 100);
        Object effect = ((Object[]) Phone.get("GameObject", "objects"))[3];
        assertTrue(active(effect));
    }

    @Test
    public void anEnemyHealerHealsAHurtAllyInReach() throws Exception {
        Object healer = Phone.unit("enemyUnits", 4);
        Object hurt = Phone.unit("enemyUnits", 3);
        // Table 13 opens skills 0 and 1 at level 5, and the healer then mends enemy 3, left at 1
        // health. The heal is the healer's max health / 3 by integer division: a max of 20 gives
        // 6, so health 1 becomes 7.
        healer.getClass().getField("skillUnlockLevels").set(healer, Phone.get("ParserTables", "skillUnlockLevels13"));
        Phone.setStat(healer, "growthLevel", 5);
        Phone.setStat(hurt, "health", 1);
        int heal = (Integer) healer.getClass().getMethod("calcMaxHealth").invoke(healer) / 3;
        endTurn();
        Phone.toPlayerTurn();
        assertEquals(1 + heal, Phone.stat(hurt, "health"));
    }
}
