/*
 * Starts with no default-lang line, picks the second language and checks that a UI string and the
 * briefing text change, then cycles the language from Options back to the first one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void choosingALanguageChangesEveryTextAndTheOptionsCycleIt() throws Exception {
        Phone.start();
        Phone.waitFor("the language menu", () -> MenuScreen.state == 24);
        // Kept from the first language to compare against after each switch.
        byte[] newGame = GameLoop.resources.getUiString(3);
        byte[] briefing = GameLoop.resources.getDialog(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.soundQuestionToMainMenu();
        assertEquals(2, GameLoop.language);
        assertFalse(Arrays.equals(newGame, GameLoop.resources.getUiString(3)));
        assertFalse(Arrays.equals(briefing, GameLoop.resources.getDialog(0)));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options", () -> MenuScreen.state == 9);
        // UP moves to the language entry of the options menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("the options cycle back to the first language", 1, GameLoop.language);
        assertTrue(Arrays.equals(newGame, GameLoop.resources.getUiString(3)));
    }
}
