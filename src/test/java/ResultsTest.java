/*
 * Clears the whole map and steps through the end talk, results, rank and stats screens to the main
 * menu. It checks the score, the best score and its copy in the "config" record store, the rank
 * text id, the target counts, and the weapon the end talk unlocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResultsTest {

    @Test
    public void theLastCreatureEndsTheStageInResultsRankAndStats() throws Exception {
        Phone.startToMainMenu();
        Phone.toPlay();
        Phone.huntAll();
        // Menu state 12 with screen 1 is the end talk; the right soft key skips it.
        Phone.waitFor("the end talk", () -> MenuScreen.state == 12 && GameManager.getScreen() == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the results", () -> MenuScreen.state == 10);
        // The short sleep lets the results settle before stat 5 is read.
        Phone.sleep(200);
        int score = GameManager.getStat(5);
        // Each creature adds its 100 points when it dies, so 4 creatures give at least 400.
        assertTrue(score >= 400);
        assertEquals("the best score of stage 0 is kept", score, GameManager.getStat(7));
        byte[] config = RecordStore.openRecordStore("config", false).getRecord(1);
        assertEquals("and written to the config record", score,
                (config[0] & 255) + ((config[1] & 255) << 8) + ((config[2] & 255) << 16));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the rank", () -> MenuScreen.state == 14);
        // Stat 6 holds a UI text id, and the rank texts are ids 83 to 87.
        assertTrue(GameManager.getStat(6) >= 83 && GameManager.getStat(6) <= 87);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the stats", () -> MenuScreen.state == 15);
        assertEquals(0, GameManager.getStat(0));
        assertEquals(4, GameManager.getStat(1));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> MenuScreen.state == 20);
        assertEquals("the end talk unlocked weapon 1", 1, MenuScreen.unlockedWeapons[1]);
    }
}
