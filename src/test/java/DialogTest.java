/*
 * Plays a new game up to the briefing and checks the dialog's paging, portrait layout and closing,
 * then forces the map's hint and skips it. The dialog's step and the text layout's boxes, glyph
 * positions and counts are private, so Phone.field reads them by reflection after each key press.
 * Screen 1 with state 12 means the dialog is shown over the level; screen 0 means play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest {

    /** The dialog's text layout: DialogPlayer keeps it private. */
    static TextLayout page() {
        // Reads the layout again at each call, so every check sees the page now shown.
        return (TextLayout)Phone.field(GameLoop.game.menu.dialog, "layout");
    }

    @Test
    public void theBriefingPagesGoesOnClosesAndAHintIsSkipped() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
        Phone.waitFor("the briefing", () -> MenuScreen.state == 12 && GameManager.getScreen() == 1);
        DialogPlayer dialog = GameLoop.game.menu.dialog;
        assertEquals(0, Phone.field(dialog, "step"));
        assertTrue("the first text runs over two pages", page().canPush());
        assertFalse(page().canPop());
        int[][] boxes = (int[][])Phone.field(page(), "boxes");
        int[][] glyphPos = (int[][])Phone.field(page(), "glyphPos");
        assertEquals("the portrait box is laid out", 1, Phone.field(page(), "boxCount"));
        assertEquals("a sprite box", 1, boxes[0][4]);
        // Both coordinates are 0, so their sum is 0 only at the corner.
        assertEquals("at the text area's top-left corner", 0, boxes[0][0] + boxes[0][1]);
        assertTrue(boxes[0][2] > 0 && boxes[0][3] > 0);
        // The first glyph's x is the text area's left edge plus the portrait box's width.
        assertEquals("the first line starts right of the portrait", MenuScreen.layout[12][0] + boxes[0][2], glyphPos[0][0]);

        Phone.press(Phone.DOWN);
        assertTrue("DOWN shows the second page", page().canPop());
        assertFalse(page().canPush());
        assertEquals("the portrait stays on its page", 0, Phone.field(page(), "boxCount"));
        // Eleven round trips between pages, then the counts at the next check show the portrait is
        // laid out once, not once per visit.
        for (int i = 0; i < 11; i++) {
            Phone.press(Phone.UP);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.UP);
        assertFalse("UP goes back to the first page", page().canPop());
        assertTrue(page().canPush());
        assertEquals("with its portrait once", "1 1", Phone.field(page(), "boxCount") + " " + Phone.field(page(), "spriteCount"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the second text", () -> ((Integer)Phone.field(dialog, "step")) == 1);
        assertTrue("the last text is the last page", dialog.isDone());
        assertEquals(12, MenuScreen.state);
        assertEquals("the level waits behind the dialog", 1, GameManager.getScreen());
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play resumed", () -> GameManager.getScreen() == 0);
        Phone.waitFor("the end of the intro", () -> !Phone.player().locked);

        // the map's hint (state 25) comes after 30 s of play without a hunt: its tick counter g5 is moved on
        Phone.waitFor("the hint", () -> {
            if (MenuScreen.state != 25) {
                Phone.level().script.stack[5] = 119;
            }
            return MenuScreen.state == 25 && GameManager.getScreen() == 1;
        });
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the right soft key skips it", () -> GameManager.getScreen() == 0);
        int time = Phone.level().time;
        // The time is read after the skip; it grows only while update runs past its loading check,
        // so the level is live again.
        Phone.waitFor("the level runs", () -> Phone.level().time > time);
    }
}
