import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MapScriptTest {

    static WipeEffect fader() {
        return (WipeEffect)Phone.field(GameLoop.game, "wipe");
    }

    static boolean wipe(int phase) {
        // active alone is not enough: each step of the intro waits on a specific wipe phase.
        return fader().active && fader().phase == phase;
    }

    @Test
    public void theMap0IntroSpawnsTalksWalksPansOpensTheDoorSavesAndUnlocks() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
        Level level = Phone.level();
        PlayerUnit player = Phone.player();
        CameraController camera = GameLoop.game.host.renderer.camera;
        assertNotNull("a beacon is spawned as the map target", level.target);
        assertEquals(7, level.target.typeId);
        // Global 0 of the map script holds the beacon's id.
        assertEquals("its id is kept in g0", level.script.stack[0], level.target.id);
        assertNotNull("with its script", level.target.script);
        assertTrue("the player waits", player.locked);
        // Cell 6,10 holds code 5, a full block. The door opens when it becomes 0.
        assertEquals("the door is shut", 5, level.tileAt(6, 10));
        assertFalse(GameManager.hasSave);

        Phone.waitFor("the briefing", () -> MenuScreen.state == 12 && GameManager.getScreen() == 1);
        int startY = player.posY;
        // Skipping the briefing lets the map script go on to the walk.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the walk", () -> player.posY > startY);
        assertFalse("the script waits for the walk", fader().active);
        Phone.waitFor("the letterbox", () -> wipe(3));
        // The letterbox begins only once the walk reaches 30,110.
        assertEquals("it starts when the player has arrived", 30, player.posX);
        assertEquals(110, player.posY);

        Phone.waitFor("the pan", () -> !(Boolean)Phone.field(camera, "enabled"));
        // The vertical view may settle within 2 pixels of 50.
        Phone.waitFor("the view on the door", () -> camera.viewX == 10 && Math.abs(camera.viewY - 50) <= 2);
        Phone.waitFor("the shake", () -> (Integer)Phone.field(camera, "shakeMode") == 1);
        Phone.waitFor("the door opens", () -> level.tileAt(6, 10) == 0);
        assertTrue(player.locked);
        Phone.waitFor("the camera follows again", () -> (Boolean)Phone.field(camera, "enabled"));
        Phone.waitFor("the blocking wipe", () -> wipe(2) && fader().blocking);
        Phone.waitFor("the player is free", () -> !player.locked);
        // The save happens before the player is freed.
        assertTrue("saved before", GameManager.hasSave);
        RecordStore store = RecordStore.openRecordStore("game", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // DOWN is held for 600 ms.
        Phone.hold(Phone.DOWN, 600);
        assertTrue("and walks", player.posY > 110);
    }
}
