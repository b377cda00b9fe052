/*
 * Drives chapter 0's player turn through the Phone harness, which presses keys, sets fields
 * directly and reads game fields back. A new game is started before every test, so no test sees
 * stats or positions changed by another. selectAt, besideEnemy and toState are shared steps, and
 * SaveTest reuses selectAt. besideEnemy places the leader beside enemy 3 and leaves the game in
 * state 3. Most tests then press one key per step and check the state number after it, waiting
 * with toState wherever an action plays out over several frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The player's turn on chapter 0's map. */
public class PlayerTurnTest {
    /**
     * Player unit 1, fetched again after each new game; the tests treat it as the unit that starts
     * at column 2, row 5.
     */
    private Object leader;

    @Before
    public void battle() throws Exception {
        Phone.newGame();
        leader = Phone.unit("playerUnits", 1);
    }

    /** Puts the cursor on a cell, lets the view settle and presses fire. */
    static void selectAt(int col, int row) throws Exception {
        Phone.set("cursorColumn", col);
        Phone.set("curRow", row);
        // Both cursor fields are set directly rather than by key presses, so this pause is the
        // only thing between the move and the fire press.
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
    }

    /** Moves the leader next to enemy 3 (at 6,9), sure to hit it, and opens its action icons. */
    private Object besideEnemy() throws Exception {
        Object enemy = Phone.unit("enemyUnits", 3);
        // Unit 1 is put at column 5, row 9 without walking, one cell left of enemy 3 at 6,9.
        Phone.call("moveUnit", 1, 5, 9);
        // An evasion of -100 is what makes the hit certain; the attack test relies on it to expect
        // a hit chance of exactly 100.
        Phone.setStat(enemy, "evasion", -100);
        selectAt(5, 9);
        // State 3 is the action icons; each caller's next key picks one of them.
        assertEquals(3, Phone.get("state"));
        return enemy;
    }

    static void toState(int state) throws Exception {
        // Polls for up to 20 seconds, and each poll first presses fire if a speech panel or
        // message box is open, so dialogue shown partway through an action is dismissed instead of
        // holding the wait until it times out.
        Phone.waitFor("state " + state, 20000, () -> {
            if (Boolean.TRUE.equals(Phone.get("speechPanelVisible")) || Boolean.TRUE.equals(Phone.get("messageBoxOpen"))) {
                Phone.press(Phone.FIRE);
            }
            return (Integer) Phone.get("state") == state;
        });
    }

    @Test
    public void heldArrowsMoveTheCursorTheViewFollowsAndAUnitShowsInThePanel() throws Exception {
        // Read before any input, so the later comparison proves the view scrolled.
        int scroll = (Integer) Phone.get("scrollX");
        Thread.sleep(700);
        Phone.hold(Phone.RIGHT, 1000);
        // The check needs only a column past 5, not an exact one, since the number of repeats in a
        // one-second hold can vary.
        assertTrue((Integer) Phone.get("cursorColumn") > 5);
        Thread.sleep(1000);
        assertTrue((Integer) Phone.get("scrollX") > scroll);
        // Cell 3,5 is where player unit 2 starts, so once the panel shows, the HUD unit must be
        // that unit.
        Phone.set("cursorColumn", 3);
        Phone.set("curRow", 5);
        Phone.waitFor("the unit panel", 5000, () -> Boolean.TRUE.equals(Phone.get("unitPanelShown")));
        assertSame(Phone.unit("playerUnits", 2), Phone.get("hudUnit"));
    }

    @Test
    public void aUnitWalksToAReachableCellAndTheBackKeyUndoesTheMove() throws Exception {
        selectAt(2, 5);
        assertEquals(3, Phone.get("state"));
        // Fire on the icons opens movement, state 1, and fills reachMap.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get("state"));
        // reachMap is indexed row first: [7][2] is row 7, column 2, two cells below the leader,
        // and a value of 0 or more marks it reachable.
        assertTrue(((byte[][]) Phone.get("reachMap"))[7][2] >= 0);
        Phone.step(Phone.DOWN);
        Phone.step(Phone.DOWN);
        // Two steps give three entries, so the path also counts the cell the unit starts on.
        assertEquals(3, ((java.util.Vector<?>) Phone.get("pathSteps")).size());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the walk", 5000, () -> (Integer) Phone.get("state") == 3);
        assertEquals(7, Phone.stat(leader, "row"));
        // After the walk the game is back on the icons; with cancelArmed set, the right soft key
        // puts the leader back at 2,5 and returns to movement, state 1.
        assertEquals(true, Phone.get("cancelArmed"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.get("state"));
        assertEquals(5, Phone.stat(leader, "row"));
        assertEquals(2, Phone.stat(leader, "column"));
    }

    @Test
    public void anAttackHitsTheTargetAndGainsExperience() throws Exception {
        Object enemy = besideEnemy();
        int health = Phone.stat(enemy, "health");
        // Up picks the attack icon: state 4 is targeting, with enemy 3 as target and a hit chance
        // of 100 from the evasion set in besideEnemy.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.get("state"));
        assertSame(enemy, Phone.get("actionTarget"));
        assertEquals(100, Phone.get("hitChance"));
        Phone.press(Phone.FIRE);
        // State 5 follows the press at once; the rest of the attack runs over later frames, so
        // toState waits for state 9.
        assertEquals(5, Phone.get("state"));
        toState(9);
        // actionAmount holds the damage dealt: for example, health 40 and an amount of 12 must
        // leave 28.
        assertEquals(health - (Integer) Phone.get("actionAmount"), Phone.stat(enemy, "health"));
        assertTrue(Phone.stat(leader, "experience") > 0);
    }

    @Test
    public void aUnitBroughtToZeroFalls() throws Exception {
        Object enemy = besideEnemy();
        // With health at 1, the certain hit takes the enemy to zero.
        Phone.setStat(enemy, "health", 1);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        toState(9);
        // A fallen unit must both leave enemyUnits and have active false on the object
        // Phone.object returns for it.
        assertFalse(((java.util.Vector<?>) Phone.get("enemyUnits")).contains(enemy));
        assertFalse((Boolean) Phone.object(enemy).getClass().getField("active").get(Phone.object(enemy)));
    }

    @Test
    public void choosingAFacingEndsTheMoveAndTheLastOneEndsTheTurn() throws Exception {
        Object ally = Phone.unit("playerUnits", 2);
        selectAt(2, 5);
        // Down on the icons gives state 9, where a direction key chooses the facing.
        Phone.press(Phone.DOWN);
        assertEquals(9, Phone.get("state"));
        Phone.press(Phone.LEFT);
        // Left ends the move and returns to state 0; the leader is no longer ready, is grayed out
        // and shows animation 6, while facing right gives animation 4, as SaveTest checks.
        assertEquals(0, Phone.get("state"));
        assertEquals(false, leader.getClass().getField("ready").get(leader));
        assertEquals(true, Phone.object(leader).getClass().getField("grayedOut").get(Phone.object(leader)));
        assertEquals(6, Phone.object(leader).getClass().getField("animation").get(Phone.object(leader)));
        // activeUnits still being playerUnits shows that one finished move does not end the turn.
        assertSame(Phone.get("playerUnits"), Phone.get("activeUnits"));
        // The hidden ally (unit 5) is not ready, so the ally is the last one.
        selectAt(Phone.stat(ally, "column"), Phone.stat(ally, "row"));
        // Ending the ally's move leaves no ready player unit, so the turn passes to enemyUnits
        // within 5 seconds.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the enemy's turn", 5000, () -> Phone.get("activeUnits") == Phone.get("enemyUnits"));
    }

    @Test
    public void aSkillCostsItsPointsAndHitsItsTarget() throws Exception {
        Object enemy = besideEnemy();
        int points = Phone.stat(leader, "mana");
        int health = Phone.stat(enemy, "health");
        // Left opens the skill list, state 6; fire picks the first skill and goes to targeting
        // with actionType 1.
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.get("state"));
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.get("state"));
        assertEquals(1, Phone.get("actionType"));
        Phone.press(Phone.FIRE);
        toState(9);
        int cost = ((int[]) Phone.get("ParserTables", "skillCosts"))[0];
        assertEquals(points - cost, Phone.stat(leader, "mana"));
        // Expected damage is growthLevel times manaGrowth plus 25: for example, 3 × 5 + 25 = 40,
        // taken from the enemy's health as it stands.
        int damage = Phone.stat(leader, "growthLevel") * Phone.stat(leader, "manaGrowth") + 25;
        assertEquals(health - damage, Phone.stat(enemy, "health"));
    }

    @Test
    public void aSkillWithNoTargetOrTooFewPointsSaysSo() throws Exception {
        // Lines are compared by identity, so the box must show that very array from texts, not an
        // equal copy.
        int[][] texts = (int[][]) Phone.get("texts");
        selectAt(2, 5);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // At the start no enemy is in reach, so choosing the skill stays in state 6 and shows text
        // 32.
        assertEquals(6, Phone.get("state"));
        assertTrue((Boolean) Phone.get("messageBoxOpen"));
        assertSame(texts[32], Phone.get("messageBoxLine"));
        Thread.sleep(200);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("messageBoxOpen"));
        // Two presses back out of the skill list and then the icons, to state 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("state"));

        besideEnemy();
        // Beside the enemy but with 0 mana, the same choice shows text 33 instead.
        Phone.setStat(leader, "mana", 0);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.get("state"));
        assertSame(texts[33], Phone.get("messageBoxLine"));
    }

    @Test
    public void anItemHealsAUnitInRangeAndIsUsedUp() throws Exception {
        // Health 50 leaves room for the heal to show.
        Phone.setStat(leader, "health", 50);
        selectAt(2, 5);
        // Right opens the item list, state 7; fire on item 0 targets the leader itself with
        // actionType 4.
        Phone.press(Phone.RIGHT);
        assertEquals(7, Phone.get("state"));
        int count = ((int[]) Phone.get("itemCounts"))[0];
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.get("state"));
        assertEquals(4, Phone.get("actionType"));
        assertSame(leader, Phone.get("actionTarget"));
        Phone.press(Phone.FIRE);
        toState(9);
        assertEquals(count - 1, ((int[]) Phone.get("itemCounts"))[0]);
        // The heal is a third of max health in integer division: a max of 121 gives 40, so health
        // goes from 50 to 90.
        int healed = (Integer) leader.getClass().getMethod("calcMaxHealth").invoke(leader) / 3;
        assertEquals(50 + healed, Phone.stat(leader, "health"));
    }

    @Test
    public void keyZeroOpensAUnitsDetailsAndTheRightSoftKeyClosesThem() throws Exception {
        // Cell 6,9 holds enemy 3, so once the panel shows, key 0 opens that unit's details.
        Phone.set("cursorColumn", 6);
        Phone.set("curRow", 9);
        Phone.waitFor("the unit panel", 5000, () -> Boolean.TRUE.equals(Phone.get("unitPanelShown")));
        Phone.press(Phone.KEY_0);
        assertTrue((Boolean) Phone.get("infoPanelOpen"));
        assertSame(Phone.unit("enemyUnits", 3), Phone.get("infoUnit"));
        Thread.sleep(300);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get("infoPanelOpen"));
        // The panel's "value/top" figures, as drawn for a unit whose skill points top out at 0.
        Class<?> image = Phone.type("javax.microedition.lcdui.Image");
        // The draw call has no assertion; the test passes as long as it returns without throwing,
        // drawing on a fresh 240 by 320 image.
        Object g = image.getMethod("getGraphics").invoke(image.getMethod("createImage", int.class, int.class).invoke(null, 240, 320));
        Object textRenderer = Phone.get("textRenderer");
        textRenderer.getClass().getMethod("drawFraction", Phone.type("javax.microedition.lcdui.Graphics"), int.class, int.class,
                int.class, int.class, int.class).invoke(textRenderer, g, 0, 0, 0, 82, 108);
    }

    @Test
    public void holdingTheRightSoftKeyJumpsToTheNextReadyUnit() throws Exception {
        // Cell 0,0 is on neither player unit (2,5 and 3,5), so passing requires the jump to move
        // the cursor.
        Phone.set("cursorColumn", 0);
        Phone.set("curRow", 0);
        Thread.sleep(800);
        Phone.hold(Phone.SOFT_RIGHT, 200);
        int col = (Integer) Phone.get("cursorColumn"), row = (Integer) Phone.get("curRow");
        boolean onAUnit = false;
        // Either unit 1 or unit 2 is accepted, so the order of ready units is not fixed.
        for (int id : new int[]{1, 2}) {
            Object u = Phone.unit("playerUnits", id);
            onAUnit |= Phone.stat(u, "column") == col && Phone.stat(u, "row") == row;
        }
        assertTrue(onAUnit);
    }

    @Test
    public void inGameMenuTogglesMusicShowsTheRulesAndEndsTheTurn() throws Exception {
        Thread.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get("pauseMenuOpen"));
        // Two downs reach the music entry, and fire flips musicOn.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        boolean music = (Boolean) Phone.get("musicOn");
        Phone.press(Phone.FIRE);
        assertEquals(!music, Phone.get("musicOn"));
        // The next entry opens the rules on screen 6; the right soft key returns to screen 4 with
        // the menu still open.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.get("screenId"));
        assertTrue((Boolean) Phone.get("rulesOpen"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, Phone.get("screenId"));
        assertTrue((Boolean) Phone.get("pauseMenuOpen"));
        // Three ups go back to the first entry, which ends the turn.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("pauseMenuOpen"));
        Phone.waitFor("the enemy's turn", 5000, () -> Phone.get("activeUnits") == Phone.get("enemyUnits"));
    }

    @Test
    public void inGameMenuReturnsToTheMainMenuAndExits() throws Exception {
        Thread.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        // The menu wraps: from index 0, one up gives 5 and two give 4.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(4, Phone.get("optionIndex"));
        Phone.press(Phone.FIRE);
        // Screen 3 is reached from option 4; a second new game is needed before option 5 can be
        // tried.
        assertEquals(3, Phone.get("screenId"));
        Phone.newGame();
        Thread.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.UP);
        assertEquals(5, Phone.get("optionIndex"));
        Phone.press(Phone.FIRE);
        // The exit shows as the static instance field of Liu becoming null within 10 seconds.
        Phone.waitFor("the MIDlet to end", 10000, () -> Phone.get("Liu", "instance") == null);
    }
}
