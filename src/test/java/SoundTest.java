/*
 * Posts effects to the sound queue and watches SoundManager.activeSounds return to its idle count
 * in three cases: after a delayed effect runs out, after stopEffects cancels a long one, and when
 * sound is off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    @Test
    public void postedSoundsAreQueuedRunEndedAndStopped() throws Exception {
        Phone.startToMainMenu();
        // The idle count at the main menu is the baseline, since the menu may already hold sounds.
        int idle = SoundManager.activeSounds;
        GameLoop.setSound(true);
        GameLoop.playSound(0, 400);
        assertTrue("queued, waiting its delay", GameLoop.isEffectBusy(0));
        assertEquals(idle + 1, SoundManager.activeSounds);
        Phone.waitFor("the music to end: MicroEmulator has no audio/amr Player", () -> !GameLoop.isEffectBusy(0));
        Phone.waitFor("the queue to drop it", () -> SoundManager.activeSounds == idle);

        // The long delay keeps the effect queued when stopEffects runs.
        GameLoop.playSound(0, 60000);
        assertTrue(GameLoop.isEffectBusy(0));
        GameLoop.stopEffects();
        assertFalse(GameLoop.isEffectBusy(0));
        Phone.waitFor("the queue to drop it", () -> SoundManager.activeSounds == idle);

        GameLoop.setSound(false);
        // With sound off, the posted effect still passes through the queue but does not play.
        GameLoop.playSound(6, 0);
        Phone.waitFor("sound off: it ends without playing", () -> SoundManager.activeSounds == idle);
        GameLoop.game.host.vibrate(100);
    }
}
