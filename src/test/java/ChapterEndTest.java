/*
 * Plays chapter endings with real key presses on a new game started before each test. It covers
 * victory by clearing the enemy side, defeat when the leader falls, and all twelve chapters in a
 * row up to the ending scroll. The waits poll the game's fields and press fire whenever the speech
 * panel shows, so scripted speech between steps does not stall them. Screen 4 is the battle, 6 the
 * defeat and ending screen, and 3 the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Victory to the next chapter, defeat and retry, and the ending after chapter 11. */
public class ChapterEndTest {

    @Before
    public void battle() throws Exception {
        Phone.newGame();
    }

    /** Removes every enemy with the scripts' own command, which the victory check then sees. */
    private static void removeEnemies() throws Exception {
        // Loops over a copy, since removeUnit takes units out of enemyUnits and a Vector's
        // iterator fails once the list changes under it.
        for (Object enemy : new Vector<Object>((Vector<?>) Phone.get("enemyUnits"))) {
            Phone.call("removeUnit", Phone.stat(enemy, "unitId"));
        }
    }

    /** Puts the leader, with 1 health and no evasion, next to an enemy and ends the turn. */
    private static Object leaderFalls() throws Exception {
        Object leader = Phone.unit("playerUnits", 1);
        // The arguments are unit id, column and row; (5, 9) is left of enemy 3 at (6, 9). Health 1
        // and evasion -100 leave him easy to fell in the enemy's turn.
        Phone.call("moveUnit", 1, 5, 9);
        Phone.setStat(leader, "health", 1);
        Phone.setStat(leader, "evasion", -100);
        EnemyTurnTest.endTurn();
        Phone.waitFor("the defeat screen", 60000, () -> {
            if (Boolean.TRUE.equals(Phone.get("speechPanelVisible"))) {
                Phone.press(Phone.FIRE);
            }
            // confirmPending marks the defeat screen, which then takes a soft key.
            return Boolean.TRUE.equals(Phone.get("confirmPending"));
        });
        return leader;
    }

    private static void closeVictoryMessage(int[][] texts) throws Exception {
        // Waits for the box to show texts[31], matched by array identity, and for more than 200 ms
        // to pass, a margin over the 100 ms the box needs.
        Phone.waitFor("the victory message", 20000, () -> {
            if (Boolean.TRUE.equals(Phone.get("speechPanelVisible"))) {
                Phone.press(Phone.FIRE);
            }
            // The box takes keys once it has stood for 100 ms.
            return Boolean.TRUE.equals(Phone.get("messageBoxOpen")) && Phone.get("messageBoxLine") == texts[31]
                    && (Long) Phone.get("elapsedMs") > 200;
        });
        Phone.press(Phone.FIRE);
        // Closing the victory box sets exitRequested, after which the next chapter or the ending
        // follows.
        assertTrue((Boolean) Phone.get("exitRequested"));
    }

    @Test
    public void beatingTheLastEnemyOpensTheNextChapterWithTheUnitsLevels() throws Exception {
        int[][] texts = (int[][]) Phone.get("texts");
        // Leaves soldier 4, at (7, 9), as the last enemy, with 1 health and evasion -100, so one
        // attack from (6, 9) wins. Up then fire picks and hits it, as EnemyTurnTest's attack
        // helper checks.
        Phone.call("removeUnit", 3);
        Phone.call("removeUnit", 6);
        Object soldier = Phone.unit("enemyUnits", 4);
        Phone.setStat(soldier, "health", 1);
        Phone.setStat(soldier, "evasion", -100);
        Object leader = Phone.unit("playerUnits", 1);
        // Level 3 is looked for again in chapter 1 to show that it carries over.
        Phone.setStat(leader, "growthLevel", 3);
        Phone.call("moveUnit", 1, 6, 9);
        PlayerTurnTest.selectAt(6, 9);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        closeVictoryMessage(texts);
        // Read after the victory, so it includes what the kill earned.
        int experience = Phone.stat(leader, "experience");
        Phone.waitFor("chapter 1", 20000, () -> (Integer) Phone.get("chapterNumber") == 1);
        Phone.waitFor("the intro", 20000, () -> Boolean.TRUE.equals(Phone.get("crawlActive")));
        // Skips the chapter 1 intro.
        Phone.press(Phone.SOFT_LEFT);
        Phone.toPlayerTurn();
        Object next = Phone.unit("playerUnits", 1);
        // Chapter 1 builds a new unit object, yet its level and experience match the old one's.
        assertNotSame(leader, next);
        assertEquals(3, Phone.stat(next, "growthLevel"));
        assertEquals(experience, Phone.stat(next, "experience"));
        assertEquals(3, ((Vector<?>) Phone.get("enemyUnits")).size());
    }

    @Test
    public void theLeadersFallEndsTheChapterAndTheLeftSoftKeyRetriesIt() throws Exception {
        Object leader = leaderFalls();
        // On screen 6 the left soft key reloads chapter 0 at turn 1, with a new leader at its
        // start cell (2, 5) and more than 1 health.
        assertEquals(6, Phone.get("screenId"));
        Thread.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the chapter again", 20000, () -> (Integer) Phone.get("screenId") == 4);
        Phone.toPlayerTurn();
        assertEquals(0, Phone.get("chapterNumber"));
        assertEquals(1, Phone.get("turnCounter"));
        Object again = Phone.unit("playerUnits", 1);
        assertNotSame(leader, again);
        assertEquals(2, Phone.stat(again, "column"));
        assertEquals(5, Phone.stat(again, "row"));
        assertTrue(Phone.stat(again, "health") > 1);
    }

    @Test
    public void theRightSoftKeyOnTheDefeatScreenReturnsToTheMainMenu() throws Exception {
        leaderFalls();
        Thread.sleep(300);
        // The right soft key goes back to the main menu, screen 3.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.get("screenId"));
    }

    @Test
    public void theTwelveChaptersChainAndWinningTheLastShowsTheEnding() throws Exception {
        int[][] texts = (int[][]) Phone.get("texts");
        for (int chapter = 0; chapter < 12; chapter++) {
            assertEquals(chapter, Phone.get("chapterNumber"));
            removeEnemies();
            closeVictoryMessage(texts);
            // After chapter 11 there is no next chapter to wait for, so the loop leaves for the
            // ending.
            if (chapter == 11) {
                break;
            }
            final int next = chapter + 1;
            Phone.waitFor("chapter " + next, 20000, () -> (Integer) Phone.get("chapterNumber") == next
                    && Boolean.TRUE.equals(Phone.get("crawlActive")));
            Phone.press(Phone.SOFT_LEFT);
            Phone.toPlayerTurn();
        }
        Phone.waitFor("the ending", 20000, () -> Boolean.TRUE.equals(Phone.get("endingCreditsOpen")));
        assertEquals(6, Phone.get("screenId"));
        // The ending scrolls ParserTables.endingLines itself; creditLinesY falls as it scrolls up,
        // and fire returns to the main menu.
        assertSame(Phone.get("ParserTables", "endingLines"), Phone.get("creditLines"));
        int y = (Integer) Phone.get("creditLinesY");
        Thread.sleep(300);
        assertTrue((Integer) Phone.get("creditLinesY") < y);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.get("screenId"));
    }
}
