/*
 * Checks two battle rules by calling the game's own methods through Phone's reflection helpers.
 * The first is the chance that the leader hits an enemy, which depends on where he stands against
 * the target's facing. The second is the flood fill that records the move points left in each
 * reachable cell. One new game serves the whole class, and hide pauses its loop before any test
 * runs. Each test then writes the stats and fields the method reads, and reads the result fields
 * back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the battles rest on: hit chance by the target's facing, and the movement flood fill. */
public class BattleRulesTest {
    /**
     * Player unit 1 and enemy unit 3, found once by script id and shared by all tests.
     */
    private static Object leader;
    private static Object enemy;

    @BeforeClass
    public static void battle() throws Exception {
        Phone.newGame();
        Phone.hide();
        leader = Phone.unit("playerUnits", 1);
        enemy = Phone.unit("enemyUnits", 3);
    }

    /** Hit chance of the leader at (col, row) against the enemy at (5, 5) facing the given way. */
    private static int hitChance(int col, int row, int facing, int evasion) throws Exception {
        Object target = Phone.object(enemy);
        // By the cases below, facing 1 is up, 3 down, 5 right and 7 left.
        target.getClass().getMethod("setAnimation", int.class, boolean.class).invoke(target, facing, true);
        Phone.setStat(enemy, "evasion", evasion);
        Phone.setStat(enemy, "column", 5);
        Phone.setStat(enemy, "row", 5);
        Phone.setStat(leader, "column", col);
        Phone.setStat(leader, "row", row);
        Phone.set("actingUnit", leader);
        Phone.set("actionTarget", enemy);
        // Takes the target's cell first, then the attacker's; the result lands in hitChance and
        // critical.
        Phone.call("computeHitChance", 5, 5, col, row);
        return (Integer) Phone.get("hitChance");
    }

    @Test
    public void aBlowFromBehindAlwaysHitsAndIsCritical() throws Exception {
        // Attacker above a target facing down (3), left of one facing right (5).
        assertEquals(100, hitChance(5, 4, 3, 20));
        assertEquals(true, Phone.get("critical"));
        assertEquals(100, hitChance(4, 5, 5, 20));
        assertEquals(100, hitChance(6, 5, 7, 20));
        assertEquals(100, hitChance(5, 6, 1, 20));
    }

    @Test
    public void headOnSideAndDiagonalChancesLessTheTargetsEvasion() throws Exception {
        // Head-on is 60, side 80, front diagonal 70 and rear diagonal 90, each less evasion 20.
        // For example, (4, 4) against a target facing up is a front diagonal: 70 - 20 = 50.
        assertEquals(60 - 20, hitChance(5, 4, 1, 20));
        assertEquals(false, Phone.get("critical"));
        assertEquals(80 - 20, hitChance(5, 4, 5, 20));
        assertEquals(80 - 20, hitChance(4, 5, 1, 20));
        assertEquals(60 - 20, hitChance(4, 5, 7, 20));
        assertEquals(70 - 20, hitChance(4, 4, 1, 20));
        assertEquals(90 - 20, hitChance(4, 4, 3, 20));
        assertEquals(90 - 20, hitChance(6, 6, 1, 20));
    }

    @Test
    public void hitChanceStaysWithinTenAndAHundred() throws Exception {
        // 60 - 80 = -20 is raised to 10, and 90 + 40 = 130 is cut to 100.
        assertEquals(10, hitChance(5, 4, 1, 80));
        assertEquals(100, hitChance(4, 4, 3, -40));
    }

    @Test
    public void floodFillSpendsEachCellsCostAndStopsAtWallsAndEnemies() throws Exception {
        int[][] terrain = (int[][]) Phone.get("overlayTiles");
        for (int[] row : terrain) {
            // Every cell gets terrain 7, which the asserts show costs one point a step.
            java.util.Arrays.fill(row, 7);
        }
        int col = 5, row = 6;
        Phone.setStat(leader, "column", col);
        Phone.setStat(leader, "row", row);
        // With range 4 the start cell holds 3, then 2, 1 and 0 going up; -1 marks a cell not
        // reached.
        Phone.setStat(leader, "moveRange", 4);
        Phone.call("setTerrain", col + 1, row, 0);
        Object enemies = Phone.get("opposingUnits");
        boolean[][] marks = (boolean[][]) enemies.getClass().getField("marks").get(enemies);
        for (boolean[] r : marks) {
            java.util.Arrays.fill(r, false);
        }
        // Only this cell, below the start, counts as an enemy's; marks is indexed [row][col] like
        // reachMap.
        marks[row + 1][col] = true;
        Phone.call("floodFill", leader);
        byte[][] left = (byte[][]) Phone.get("reachMap");
        assertEquals(3, left[row][col]);
        assertEquals(2, left[row - 1][col]);
        assertEquals(0, left[row - 3][col]);
        assertEquals(-1, left[row - 4][col]);
        assertEquals(2, left[row][col - 1]);
        assertEquals("a wall costs more than the points left", -1, left[row][col + 1]);
        assertEquals("around the wall", 1, left[row - 1][col + 1]);
        assertEquals("an enemy blocks its cell", -1, left[row + 1][col]);
        // Reached by going left then down: 3, 2, 1.
        assertEquals(1, left[row + 1][col - 1]);
    }
}
