/*
 * Enters the first timed stage, tries to save it from the game menu, then clears it. It checks the
 * stage index, the mode and that no save exists, then formats the level time into the results
 * text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TimedStageTest {

    @Test
    public void aTimedStageIsNotSavedAndItsResultShowsTheTime() throws Exception {
        Phone.startToMainMenu();
        // DOWN then FIRE picks the main menu's second item, "Timed stages".
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the timed stages", () -> MenuScreen.state == 7);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the briefing", () -> MenuScreen.state == 12 && GameManager.getScreen() == 1);
        assertEquals(1, Phone.level().stageIndex);
        assertEquals(2, GameManager.gameMode);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("play", () -> GameManager.getScreen() == 0);
        // The game menu's second item is "Save game"; the check that follows shows that a timed
        // stage is not saved.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game menu", () -> MenuScreen.state == 3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> GameManager.getScreen() == 0);
        assertFalse("a timed stage is not saved", GameManager.hasSave);
        Phone.huntAll();
        Phone.waitFor("the results", () -> MenuScreen.state == 10);
        Phone.sleep(200);
        int time = Phone.level().time;
        String shown = new String(GameLoop.resources.getUiString(76));
        // The time in ms becomes mm:ss.cc; for example, 83450 gives 01:23.45 (83450 / 60000 = 1,
        // 83 % 60 = 23, 8345 % 100 = 45).
        assertEquals(String.format("%02d:%02d.%02d", time / 60000, time / 1000 % 60, time / 10 % 100), shown);
    }
}
