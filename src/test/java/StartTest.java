/*
 * Starts the phone and steps through the intro, the language menu, the sound question and the
 * splash to the main menu, checking the version and each menu state in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startRunsTheIntroThenTheLanguageMenuThenTheSoundQuestionSplashAndMainMenu() throws Exception {
        Phone.start();
        assertEquals("1.0.0", GameMIDlet.version);
        assertEquals(0, MenuScreen.state);
        // After 8 s the intro, state 0, is still showing.
        Phone.sleep(8000);
        assertEquals("the intro runs for 10 s", 0, MenuScreen.state);
        Phone.waitFor("the language menu", () -> MenuScreen.state == 24);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound question", () -> MenuScreen.state == 5);
        // The right soft key answers No, which is why sound is off at the splash.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the splash", () -> MenuScreen.state == 4);
        assertTrue(!GameLoop.isSoundOn());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> MenuScreen.state == 1);
    }
}
