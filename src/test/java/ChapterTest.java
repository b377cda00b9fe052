/*
 * Starts a new game from the main menu by keys and follows chapter 0's opening step by step. It
 * goes through the intro crawl, the chapter picture, the speech panel turned page by page and the
 * objective box, and ends at the player's turn with three units. It restarts the game first, so it
 * begins from the loading screen and not from a game another test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: script 0 loads chapter 0, which opens with its intro, picture, speech and objective. */
public class ChapterTest {

    @Test
    public void newGameOpensChapterZeroAndHandsTheTurnToThePlayer() throws Exception {
        Phone.restart();
        Phone.startAtMainMenu();
        // Item 4 of the main menu is new game.
        while ((Integer) Phone.get("mainMenuCursor") != 4) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", 20000, () -> Boolean.TRUE.equals(Phone.get("crawlActive")));
        assertEquals(0, Phone.get("chapterNumber"));
        int[][][] sheets = (int[][][]) Phone.get("textSheets");
        // The crawl shows the active text sheet itself and scrolls up as creditLinesY falls.
        assertSame(sheets[(Integer) Phone.get("activeSheet")], Phone.get("creditLines"));
        int y = (Integer) Phone.get("creditLinesY");
        Thread.sleep(300);
        assertTrue((Integer) Phone.get("creditLinesY") < y);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.get("crawlActive"));
        Phone.waitFor("the chapter picture", 10000, () -> Boolean.TRUE.equals(Phone.get("titleCardShown")));
        Phone.waitFor("the speech panel", 20000, () -> Boolean.TRUE.equals(Phone.get("speechPanelVisible")));
        assertEquals(4, Phone.get("screenId"));
        // Input stays off while the opening plays.
        assertEquals(false, Phone.get("inputEnabled"));
        int pages = (Integer) Phone.get("pagesLeft");
        // A reveal height of 0 means the first page has finished appearing.
        Phone.waitFor("the first page", 5000, () -> (Integer) Phone.get("textRevealHeight") == 0 || !(Boolean) Phone.get("speechPanelVisible"));
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        // Fire turns a page only when pages remain.
        if (pages > 0) {
            assertEquals(pages - 1, Phone.get("pagesLeft"));
        }
        Phone.waitFor("the objective box", 20000, () -> {
            if (Boolean.TRUE.equals(Phone.get("speechPanelVisible"))) {
                Phone.press(Phone.FIRE);
            }
            return Boolean.TRUE.equals(Phone.get("messageBoxOpen"));
        });
        // firstBoxClosed stays false while the objective box is open.
        assertFalse((Boolean) Phone.get("firstBoxClosed"));
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("messageBoxOpen"));
        assertTrue(Phone.playerTurn());
        assertEquals(3, ((java.util.Vector<?>) Phone.get("playerUnits")).size());
    }
}
