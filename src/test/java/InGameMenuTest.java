/*
 * Opens the in-game menu during play and visits Options, Help, Save and Main menu, checking the
 * state each reaches. The cursor stays on the last item chosen, so each move counts from there;
 * Save is checked against the "game" record store, which is emptied first so the new record is
 * seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InGameMenuTest {

    /** In the game menu (Resume, Save, Loadout, Options, Help, Main menu, Exit): moves the cursor and selects. */
    static void choose(int key, int steps) {
        Phone.waitFor("the game menu", () -> MenuScreen.state == 3);
        for (int i = 0; i < steps; i++) {
            Phone.press(key);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void optionsHelpSaveAndMainMenuFromTheGameMenu() throws Exception {
        Phone.startToMainMenu();
        Phone.toPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game menu", () -> MenuScreen.state == 3 && GameManager.getScreen() == 1);
        // From Resume, three DOWNs reach Options.
        choose(Phone.DOWN, 3);
        Phone.waitFor("the options", () -> MenuScreen.state == 9);
        Phone.press(Phone.RIGHT_SOFT);
        choose(Phone.DOWN, 1); // the cursor comes back on Options
        Phone.waitFor("the help", () -> MenuScreen.state == 11);
        Phone.press(Phone.RIGHT_SOFT);

        RecordStore.deleteRecordStore("game"); // the intro has saved already
        GameManager.hasSave = false;
        // From Help, three UPs reach Save.
        choose(Phone.UP, 3);
        Phone.waitFor("Save resumes play", () -> GameManager.getScreen() == 0);
        assertTrue(GameManager.hasSave);
        RecordStore store = RecordStore.openRecordStore("game", false);
        assertEquals(1, store.getNumRecords());
        // The record's first byte is the stage index, 0 for map 0.
        assertEquals("the stage is saved", 0, store.getRecord(1)[0]);
        store.closeRecordStore();

        Phone.press(Phone.RIGHT_SOFT);
        // After Save resumes play, the menu opens on Resume again, and five DOWNs reach Main menu.
        choose(Phone.DOWN, 5);
        Phone.waitFor("the main menu with Continue", () -> MenuScreen.state == 20);
        assertEquals(1, GameManager.getScreen());
        // A negative stageIndex means no stage is loaded.
        assertFalse("no stage is running", Phone.level().stageIndex >= 0);
    }
}
