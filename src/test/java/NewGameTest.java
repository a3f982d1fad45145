/*
 * Chooses the second mode from the mode menu, catches the loading screen, then checks map 0 as it
 * starts: the mode, the enemy count, the special and platform actors and the player's position.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class NewGameTest {

    @Test
    public void aModeIsChosenTheLoadingScreenShowsAndMap0IsPlayed() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the mode menu", () -> MenuScreen.state == 6);
        Phone.press(Phone.DOWN);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // FIRE is pressed and held by hand, not with Phone.press, and released only after the
        // loading screen is seen.
        display.keyPressed(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Polled every 1 ms, for at most 5 s, to catch screen 3 while it is shown.
        while (GameManager.getScreen() != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertEquals("the loading screen", 3, GameManager.getScreen());
        display.keyReleased(Phone.FIRE);
        Phone.waitFor("map 0 in play", () -> GameManager.getScreen() == 0);
        assertEquals(1, GameManager.gameMode);
        assertEquals(0, Phone.level().stageIndex);
        // The chosen mode is in slot 3 of the map script's stack.
        assertEquals("the mode is handed to the map's script", 1, Phone.level().script.stack[3]);
        assertEquals(4, Phone.level().enemyCount);
        int special = 0, platform = 0;
        for (int i = 0; i < Phone.level().actorCount; i++) {
            special += Phone.level().actors[i] instanceof SpecialActor ? 1 : 0;
            platform += Phone.level().actors[i] instanceof PlatformActor ? 1 : 0;
        }
        assertEquals("the map's special actor (type 7) and the intro's beacon", 2, special);
        assertEquals("and its platform (type 6)", 1, platform);
        assertEquals(30, Phone.player().posX);
        assertEquals(50, Phone.player().posY);
    }
}
