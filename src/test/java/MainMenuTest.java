/*
 * Walks the main menu with no save and no catalogue: UP wraps from the top to Stats, the soft key
 * goes back, and the last entry quits the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

    @Test
    public void theCursorWrapsSelectsAndTheSoftKeyGoesBack() throws Exception {
        Phone.startToMainMenu();
        assertEquals("no save, no catalogue: menu 1", 1, MenuScreen.state);
        // Two UPs from New game wrap round to Stats.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the stats", () -> MenuScreen.state == 19);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> MenuScreen.state == 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the timed stages", () -> MenuScreen.state == 7);
        // UP then FIRE leaves the timed stages for the main menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("back in the main menu", () -> MenuScreen.state == 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // isLauncher becomes true once the MIDlet has quit.
        Phone.waitFor("Exit to quit the MIDlet", () -> MIDletBridge.getMIDletContext().isLauncher());
    }
}
