/*
 * Opens Help from the main menu, pages it with DOWN and UP, leaves with the right soft key, then
 * opens About and checks the width of its version label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    static TextLayout panel() {
        return (TextLayout)Phone.field(GameLoop.game.menu, "panel");
    }

    @Test
    public void helpAndAboutArePagedWithUpAndDownAndLeftWithBack() throws Exception {
        Phone.startToMainMenu();
        // Three DOWNs from New game reach Help.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the help", () -> MenuScreen.state == 11);
        assertTrue("the help has a second page", panel().canPush());
        assertFalse(panel().canPop());
        Phone.press(Phone.DOWN);
        assertTrue(panel().canPop());
        Phone.press(Phone.UP);
        assertFalse(panel().canPop());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> MenuScreen.state == 1);
        // Back in the main menu the cursor is still on Help, so one DOWN reaches About.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the about text", () -> MenuScreen.state == 2);
        BitmapFont font = GameLoop.game.host.renderer.getFont(1);
        assertEquals("the version label box is as wide as MIDlet-Version",
                font.measure(font.encode("1.0.0")), TextLayout.blocks[0][4]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> MenuScreen.state == 1);
    }
}
