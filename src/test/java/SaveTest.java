/*
 * Checks that a saved battle survives a restart, that continue with no records starts chapter 0's
 * intro, and that the game loop stops while hidden. pickFromTheInGameMenu and continueGame drive
 * the menus by key presses. Before saving, the save test changes one of each kind of saved state:
 * a unit's position and ready flag, unit stats, item counts, a removed unit and script records. It
 * then restarts, continues, and compares each of them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Save from the in-game menu, continue from the main menu, and the pause when the game is hidden. */
public class SaveTest {

    private static void pickFromTheInGameMenu(int item) throws Exception {
        Thread.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get("pauseMenuOpen"));
        // Presses down until optionIndex matches, at most 6 times, once for each menu entry; fire
        // then picks whatever is highlighted.
        for (int i = 0; i < 6 && (Integer) Phone.get("optionIndex") != item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static void continueGame() throws Exception {
        Phone.startAtMainMenu();
        // Left is pressed until mainMenuCursor reads 5, the entry both continue tests use.
        while ((Integer) Phone.get("mainMenuCursor") != 5) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void continueRestoresTheSavedBattleAfterARestart() throws Exception {
        Phone.newGame();
        // The leader moves and ends its move, the ally is hurt, an item is used up and a unit is
        // removed, so each kind of saved state differs from the chapter's start.
        Object leader = Phone.unit("playerUnits", 1);
        // The leader walks one cell down to 2,6 and ends facing right, which after reload reads as
        // animation 4 and a mark at [6][2].
        PlayerTurnTest.selectAt(2, 5);
        Phone.press(Phone.FIRE);
        Phone.step(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the walk", 5000, () -> (Integer) Phone.get("state") == 3);
        Thread.sleep(500);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Object ally = Phone.unit("playerUnits", 2);
        Phone.setStat(ally, "health", 57);
        Phone.setStat(ally, "growthLevel", 4);
        Phone.setStat(ally, "experience", 42);
        ((int[]) Phone.get("itemCounts"))[1] = 1;
        // Removing enemy 6 leaves 2 enemies, and unit 6 must still be gone after loading.
        Phone.call("removeUnit", 6);
        int[][] records = (int[][]) Phone.get("ScriptRunner", "records");
        int pending = 0;
        // Counts the records below recordIndex whose first entry is not -1: for example, 5 records
        // with 2 at -1 give pending 3, and the reloaded recordIndex must be exactly 3.
        for (int i = 0; i < (Integer) Phone.get("ScriptRunner", "recordIndex"); i++) {
            pending += records[i][0] == -1 ? 0 : 1;
        }
        pickFromTheInGameMenu(1);
        // Option 1 saves, and the box must show texts[34] itself.
        assertSame(((int[][]) Phone.get("texts"))[34], Phone.get("messageBoxLine"));

        Phone.restart();
        continueGame();
        Phone.waitFor("the saved battle", 30000, () -> (Integer) Phone.get("screenId") == 4
                && !(Boolean) Phone.get("chapterLoading"));
        Phone.toPlayerTurn();
        assertEquals(0, Phone.get("chapterNumber"));
        assertEquals(1, Phone.get("turnCounter"));
        // The earlier references came from the run before the restart, so both units are fetched
        // again.
        leader = Phone.unit("playerUnits", 1);
        ally = Phone.unit("playerUnits", 2);
        assertEquals(6, Phone.stat(leader, "row"));
        assertEquals(2, Phone.stat(leader, "column"));
        assertFalse((Boolean) leader.getClass().getField("ready").get(leader));
        assertEquals(4, Phone.object(leader).getClass().getField("animation").get(Phone.object(leader)));
        assertTrue(((boolean[][]) Phone.get("playerUnits").getClass().getField("marks").get(Phone.get("playerUnits")))[6][2]);
        assertEquals(57, Phone.stat(ally, "health"));
        assertEquals(4, Phone.stat(ally, "growthLevel"));
        assertEquals(42, Phone.stat(ally, "experience"));
        assertArrayEquals(new int[]{3, 1}, (int[]) Phone.get("itemCounts"));
        assertEquals(null, Phone.unit("enemyUnits", 6));
        assertEquals(2, ((Vector<?>) Phone.get("enemyUnits")).size());
        assertEquals(pending, Phone.get("ScriptRunner", "recordIndex"));
        assertTrue(Phone.stat(Phone.unit("enemyUnits", 3), "triggerRecord") >= 0);
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception {
        // With the app stopped and its records deleted, continue falls back to a new game, seen as
        // chapter 0's intro crawl.
        Phone.stop();
        Phone.deleteRecords();
        continueGame();
        Phone.waitFor("the intro", 20000, () -> Boolean.TRUE.equals(Phone.get("crawlActive")));
        assertEquals(0, Phone.get("chapterNumber"));
    }

    @Test
    public void theLoopIdlesWhileHiddenAndGoesOnWithNoKeyHeld() throws Exception {
        Phone.newGame();
        Phone.keyDown(Phone.DOWN);
        Phone.hide();
        long clock = (Long) Phone.get("clock");
        Thread.sleep(500);
        // An unchanged clock after 500 ms shows the loop idles while hidden.
        assertEquals(clock, Phone.get("clock"));
        Phone.show();
        Phone.frames(2);
        // DOWN is still down here, yet keysDown reads 0 two frames after showing, so a key held
        // across the hide is dropped; keyUp then releases it.
        assertEquals(0, Phone.get("keysDown"));
        Phone.keyUp(Phone.DOWN);
    }
}
