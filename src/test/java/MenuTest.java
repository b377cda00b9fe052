/*
 * Checks the screens before a battle, each by keys: the loading screen (2), the sound prompt (1)
 * and the main menu (3). It also covers the menu's six items, the help scroll, the two rules
 * pages, the options and exit. The dialogs option must survive a restart, which works because
 * Phone keeps the emulator's record stores in files. pick reaches the menu with music off, moves
 * the cursor right to an item and fires it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up, the sound prompt and the main menu with help, rules, options and exit. */
public class MenuTest {

    /**
     * Items used here: 0 exit, 1 help, 2 rules, 3 options, 4 new game.
     */
    private static void pick(int item) throws Exception {
        Phone.startAtMainMenu();
        while ((Integer) Phone.get("mainMenuCursor") != item) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void startShowsTheLoadingScreenThenTheSoundPrompt() throws Exception {
        Phone.restart();
        assertEquals(2, Phone.get("screenId"));
        // Sprite slot 0 is filled while loading, and screenTicks climbs as the screen runs.
        Object logo = ((Object[]) Phone.get("GameObject", "objects"))[0];
        assertNotNull(logo);
        int bar = (Integer) Phone.get("screenTicks");
        Thread.sleep(300);
        assertTrue((Integer) Phone.get("screenTicks") > bar);
        Phone.waitFor("the sound prompt", 30000, () -> (Integer) Phone.get("screenId") == 1);
        assertNotNull(Phone.get("textRenderer"));
    }

    @Test
    public void soundPromptLeftKeyTurnsTheTitleMusicOn() throws Exception {
        Phone.restart();
        Phone.waitFor("the sound prompt", 30000, () -> (Integer) Phone.get("screenId") == 1);
        // The left soft key turns music on with /title.mid; the player object appears later, so
        // the test waits for it.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, Phone.get("screenId"));
        assertEquals(true, Phone.get("musicOn"));
        assertEquals("/title.mid", Phone.get("musicPath"));
        Phone.waitFor("the music player", 10000, () -> Phone.get("music") != null);
    }

    @Test
    public void soundPromptRightKeyLeavesMusicOff() throws Exception {
        Phone.restart();
        // startAtMainMenu answers the prompt with the right soft key, so music stays off and no
        // player is made.
        Phone.startAtMainMenu();
        assertEquals(3, Phone.get("screenId"));
        assertEquals(false, Phone.get("musicOn"));
        Thread.sleep(300);
        assertNull(Phone.get("music"));
    }

    @Test
    public void mainMenuMovesOverItsSixItemsAndWraps() throws Exception {
        Phone.startAtMainMenu();
        while ((Integer) Phone.get("mainMenuCursor") != 5) {
            Phone.press(Phone.LEFT);
        }
        // Left from 5 wraps to 0, and right from 0 wraps to 5, then goes to 4. So left raises the
        // cursor and right lowers it.
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.get("mainMenuCursor"));
        Phone.press(Phone.RIGHT);
        assertEquals(5, Phone.get("mainMenuCursor"));
        Phone.press(Phone.RIGHT);
        assertEquals(4, Phone.get("mainMenuCursor"));
    }

    @Test
    public void helpScrollsStopsWhenUpIsHeldSpeedsUpWithDownAndCloses() throws Exception {
        pick(1);
        assertEquals(true, Phone.get("helpOpen"));
        int y = (Integer) Phone.get("helpTextY");
        Thread.sleep(500);
        int scrolled = y - (Integer) Phone.get("helpTextY");
        assertTrue(scrolled > 3);
        // The 150 ms after each key lets it take hold before the 500 ms measurement. Up freezes
        // the text; down makes it move more than 3 px further than with no key held.
        Phone.keyDown(Phone.UP);
        Thread.sleep(150);
        y = (Integer) Phone.get("helpTextY");
        Thread.sleep(500);
        assertEquals(y, Phone.get("helpTextY"));
        Phone.keyUp(Phone.UP);
        Phone.keyDown(Phone.DOWN);
        Thread.sleep(150);
        y = (Integer) Phone.get("helpTextY");
        Thread.sleep(500);
        assertTrue(y - (Integer) Phone.get("helpTextY") > scrolled + 3);
        Phone.keyUp(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(false, Phone.get("helpOpen"));
        assertEquals(3, Phone.get("screenId"));
    }

    @Test
    public void rulesTurnTheirTwoPagesAndReturnToTheMenu() throws Exception {
        pick(2);
        assertEquals(true, Phone.get("rulesOpen"));
        assertEquals(0, Phone.get("rulesPage"));
        // Right goes to page 1; down, on the last page, goes back to page 0.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("rulesPage"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("rulesPage"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(false, Phone.get("rulesOpen"));
        assertEquals(3, Phone.get("screenId"));
    }

    @Test
    public void optionsToggleMusicAndDialogsAndTheDialogsChoiceHoldsAtTheNextStart() throws Exception {
        pick(3);
        assertEquals(true, Phone.get("settingsOpen"));
        int[][] texts = (int[][]) Phone.get("texts");
        boolean music = (Boolean) Phone.get("musicOn");
        Phone.press(Phone.FIRE);
        assertEquals(!music, Phone.get("musicOn"));
        // After the toggle, music on shows texts[10] and music off texts[9]; dialogs on shows
        // texts[29] and dialogs off texts[30].
        assertSame(texts[music ? 9 : 10], ((int[][]) Phone.get("menuTexts"))[2]);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("optionsCursor"));
        boolean dialogsOff = (Boolean) Phone.get("dialogsOff");
        Phone.press(Phone.FIRE);
        assertEquals(!dialogsOff, Phone.get("dialogsOff"));
        assertSame(texts[dialogsOff ? 29 : 30], Phone.get("dialogText"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.get("screenId"));

        // After the restart, dialogsOff comes back from the record store, which is kept in files
        // under the test home.
        Phone.restart();
        Phone.waitFor("the sound prompt", 30000, () -> (Integer) Phone.get("screenId") == 1);
        assertEquals(!dialogsOff, Phone.get("dialogsOff"));
        // Back to dialogs on for the other tests.
        if (!dialogsOff) {
            pick(3);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.SOFT_RIGHT);
            assertFalse((Boolean) Phone.get("dialogsOff"));
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        pick(0);
        // Item 0 ends the MIDlet, and Liu's static instance becomes null.
        Phone.waitFor("the MIDlet to end", 10000, () -> Phone.get("Liu", "instance") == null);
    }
}
