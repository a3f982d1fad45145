/*
 * Opens the loadout from the in-game menu, checks that a locked weapon is refused with nothing
 * changed, then applies weapon 0 with the default perks. The player's script stack holds the
 * values compared: weapon slots at 0 to 2, health at 4 and max health at 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadoutTest {

    static int[] slots(PlayerUnit player) {
        // The three weapon slots; -1 marks an empty one.
        return new int[] {player.script.stack[0], player.script.stack[1], player.script.stack[2]};
    }

    @Test
    public void aLockedWeaponIsRefusedAndTheUnlockedChoiceIsApplied() throws Exception {
        Phone.startToMainMenu();
        Phone.toPlay();
        PlayerUnit player = Phone.player();
        int maxHealth = player.script.stack[5];
        int[] slots = slots(player);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game menu", () -> MenuScreen.state == 3);
        // Two DOWNs from Resume reach Loadout.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loadout", () -> MenuScreen.state == 13);

        // Each RIGHT moves the weapon choice on by one, 0 to 2.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("weapon 2 is chosen", 2, MenuScreen.weapon);
        assertEquals("and it is locked", 0, MenuScreen.unlockedWeapons[2]);
        Phone.press(Phone.FIRE);
        // A short wait that gives a wrongly accepted choice time to change the state.
        Phone.sleep(200);
        assertEquals("a locked choice does not start", 13, MenuScreen.state);
        assertEquals(1, GameManager.getScreen());
        assertArrayEquals("the weapons stay as they were", slots, slots(player));
        assertEquals(maxHealth, player.script.stack[5]);

        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, MenuScreen.weapon);
        assertEquals("perk 0, Tough", 0, MenuScreen.perk1);
        assertEquals("perk 1, Quick fire", 1, MenuScreen.perk2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play resumed", () -> GameManager.getScreen() == 0);
        assertEquals("Tough raises the max health by 300", maxHealth + 300, player.script.stack[5]);
        assertEquals("and heals to it", maxHealth + 300, player.script.stack[4]);
        // the current weapon is not asserted: on map 0 PlayerUnit.load makes slot 1 (weapon 1) current
        assertEquals("weapon 0 is in the first slot", 0, player.script.stack[0]);
        assertEquals("no locked weapon was added", -1, player.script.stack[2]);
    }
}
