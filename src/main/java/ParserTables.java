/**
 * Read-only tables of the skill list, the rules screen, the ending scroll, the range patterns and
 * the per-class skill unlock levels. Text rows are glyph rows: {glyph id, ..., fontIndex,
 * pixelWidth}; {0, 0} is an empty row.
 */
public final class ParserTables {

    // Skill i: its action code (actionType), its cost out of mana, its name and description.
    // All four are as long as every skillUnlockLevels table, which gives the level that unlocks skill i.
    public static int[] skillTypes = new int[]{1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    /**
     * Cost of skill i in mana, read at the same index as skillTypes.
     */
    public static int[] skillCosts = new int[]{6, 8, 10, 10, 12, 14, 14, 16, 8, 8, 20};
    public static int[][] skillNames = new int[][]{
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0}
    };
    /**
     * Two glyph rows of description per skill.
     */
    public static int[][][] skillDescriptions = new int[][][]{
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}},
            {{0, 0}, {0, 0}}
    };

    // Rules screen: page 0 is rows 0 to 12, page 1 rows 13 to 20.
    public static int[][] ruleTables = new int[][]{
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0}
    };
    // Ending scroll.
    public static int[][] endingLines = new int[][]{
            {0, 0}
    };

    // Range patterns as (column, row) offset pairs.
    public static int[] rangeTier1 = new int[]{0, -1, 1, 0, 0, 1, -1, 0};
    /**
     * The eight cells around the unit, diagonals included: 8 pairs.
     */
    public static int[] rangeTier2 = new int[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    /**
     * Tier 1's four neighbours, then the eight cells two steps away (|dx| + |dy| = 2): 12 pairs.
     */
    public static int[] rangeTier3 = new int[]{0, -1, 1, 0, 0, 1, -1, 0, 0, -2, 1, -1, 2, 0, 1, 1, 0, 2, -1, 1, -2, 0, -1, -1};
    /**
     * Tier 1 with (0, 0) first, so the unit's own cell is in range: 5 pairs.
     */
    public static int[] rangeTier4 = new int[]{0, 0, 0, -1, 1, 0, 0, 1, -1, 0};
    /**
     * Tier 3 with (0, 0) first: 13 pairs.
     */
    public static int[] rangeTier5 = new int[]{0, 0, 0, -1, 1, 0, 0, 1, -1, 0, 0, -2, 1, -1, 2, 0, 1, 1, 0, 2, -1, 1, -2, 0, -1, -1};
    /**
     * Straight lines of 1 to 3 cells up, right, down and left, with no diagonals: 12 pairs.
     */
    public static int[] rangeTier6 = new int[]{0, -1, 0, -2, 0, -3, 1, 0, 2, 0, 3, 0, 0, 1, 0, 2, 0, 3, -1, 0, -2, 0, -3, 0};

    // Level at which each unit class unlocks skill i (99: never).
    public static int[] skillUnlockLevels1 = new int[]{99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
    /**
     * Every table except the first unlocks skill 0 at level 1.
     */
    public static int[] skillUnlockLevels2 = new int[]{1, 5, 99, 99, 99, 99, 99, 10, 15, 99, 99};
    public static int[] skillUnlockLevels3 = new int[]{1, 99, 5, 99, 99, 99, 99, 99, 99, 10, 99};
    public static int[] skillUnlockLevels4 = new int[]{1, 3, 99, 99, 99, 8, 99, 99, 99, 99, 15};
    public static int[] skillUnlockLevels5 = new int[]{1, 99, 99, 5, 99, 99, 99, 99, 99, 99, 99};
    public static int[] skillUnlockLevels6 = new int[]{1, 99, 99, 99, 5, 99, 99, 99, 99, 99, 99};
    public static int[] skillUnlockLevels7 = new int[]{1, 99, 99, 99, 99, 5, 99, 99, 99, 99, 99};
    public static int[] skillUnlockLevels8 = new int[]{1, 99, 99, 99, 99, 99, 5, 99, 99, 99, 99};
    public static int[] skillUnlockLevels9 = new int[]{1, 99, 99, 99, 99, 99, 99, 5, 99, 99, 99};
    public static int[] skillUnlockLevels10 = new int[]{1, 99, 99, 99, 99, 99, 99, 99, 5, 99, 99};
    /**
     * Only skill 0, at level 1.
     */
    public static int[] skillUnlockLevels11 = new int[]{1, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
    public static int[] skillUnlockLevels12 = new int[]{1, 99, 99, 99, 99, 99, 99, 99, 99, 5, 99};
    /**
     * At level 5 this class holds skills 0 and 1, and skill 10 waits for level 10. EnemyTurnTest
     * gives this table to an enemy at level 5 and expects it to heal.
     */
    public static int[] skillUnlockLevels13 = new int[]{1, 5, 99, 99, 99, 99, 99, 99, 99, 99, 10};
}
