/*
 * Toggles sound and vibration in Options and checks their labels, then restarts the MIDlet and
 * checks that vibration, a stat and unlocks come back from the config record. Sound is asked again
 * at each start, so it reads off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void togglesAreShownAndTheConfigRecordIsReadBackAtTheNextStart() throws Exception {
        Phone.startToMainMenu();
        assertTrue("no config record yet: vibration stays on", GameLoop.game.host.isVibrate());
        // Set before leaving Options, so the saved record holds them.
        GameManager.setStat(8, 70000);
        MenuScreen.unlockedPerks[5] = 1;
        MenuScreen.unlockedWeapons[2] = 1;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options", () -> MenuScreen.state == 9);
        // Label 16 is shown for sound off and 15 for sound on.
        assertEquals(16, MenuScreen.items[9][0]);
        Phone.press(Phone.FIRE);
        assertTrue(GameLoop.isSoundOn());
        assertEquals("the label follows the toggle", 15, MenuScreen.items[9][0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(GameLoop.game.host.isVibrate());
        assertEquals(18, MenuScreen.items[9][1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("back in the main menu", () -> MenuScreen.state == 1);

        // Cleared before the restart, so the values asserted after it can only come from the
        // record.
        GameManager.setStat(8, 0);
        MenuScreen.unlockedPerks[5] = 0;
        MenuScreen.unlockedWeapons[2] = 0;
        Phone.restart();
        assertFalse(GameLoop.game.host.isVibrate());
        assertFalse("sound is asked again at each start", GameLoop.isSoundOn());
        assertEquals(70000, GameManager.getStat(8));
        assertEquals(1, MenuScreen.unlockedPerks[5]);
        assertEquals(1, MenuScreen.unlockedWeapons[2]);
    }
}
