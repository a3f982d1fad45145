/*
 * Starts a game in the mode that gives gameMode 2 and saves it twice: once from the intro script
 * and once from the game menu. It then wipes the in-memory state, restarts the phone and checks
 * that Continue restores stage 0, the mode and the weapon slots. Last, it deletes the "game" store
 * and checks that loadGame then resets the slots and perk1 to -1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveContinueTest {

    @Test
    public void aSavedGameContinuesAfterARestartWithItsStageWeaponsAndMode() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the mode menu", () -> MenuScreen.state == 6);
        // The mode picked with these two presses is expected back as gameMode 2 after the restart.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the briefing", () -> MenuScreen.state == 12 && GameManager.getScreen() == 1);
        Phone.press(Phone.RIGHT_SOFT);
        // Play is back and the player is no longer locked once the intro script has finished,
        // including its save.
        Phone.waitFor("the end of the intro", () -> GameManager.getScreen() == 0 && !Phone.player().locked);
        assertTrue("the intro's script saved", GameManager.hasSave);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game menu", () -> MenuScreen.state == 3);
        // DOWN then FIRE picks the game menu's second item, "Save game".
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> GameManager.getScreen() == 0);

        // These fields are cleared so the checks after the restart can only pass if the values
        // come back from the record store.
        GameManager.hasSave = false;
        GameManager.gameMode = 0;
        PlayerUnit.weaponSlots[0] = PlayerUnit.weaponSlots[1] = -1;
        Phone.restart();
        Phone.soundQuestionToMainMenu();
        // State 20 is the main menu that offers Continue.
        assertEquals("Continue is offered", 20, MenuScreen.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor("map 0 in play", () -> GameManager.getScreen() == 0 || MenuScreen.state == 12);
        assertEquals(0, Phone.level().stageIndex);
        assertEquals(2, GameManager.gameMode);
        assertArrayEquals(new int[] {0, 1, -1}, PlayerUnit.weaponSlots);

        RecordStore.deleteRecordStore("game");
        // A non-empty slot is set first so that the reset to -1 is visible.
        PlayerUnit.weaponSlots[2] = 4;
        GameLoop.game.loadGame();
        assertArrayEquals("no saved game: Continue starts a new one", new int[] {-1, -1, -1}, PlayerUnit.weaponSlots);
        assertEquals(-1, MenuScreen.perk1);
    }
}
