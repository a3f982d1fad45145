/*
 * Pauses the MIDlet during play and checks that it lands in the game menu behind a pause message,
 * that key 5 clears the pause, and that FIRE resumes play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void hidingTheAppPausesIntoTheGameMenuAndKey5Resumes() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
        Phone.waitFor("the briefing", () -> MenuScreen.state == 12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("play", () -> GameManager.getScreen() == 0);
        // The emulator's pause is called directly, as when the app is hidden.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameLoop.paused);
        assertEquals(1, GameManager.getScreen());
        assertEquals("the game menu waits behind the pause message", 3, MenuScreen.state);
        // 53 is the MIDP key code for the 5 key.
        Phone.press(53);
        assertTrue(!GameLoop.paused);
        Phone.press(Phone.FIRE);
        Phone.waitFor("resumed play", () -> GameManager.getScreen() == 0);
    }
}
