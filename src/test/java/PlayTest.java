/*
 * Plays one session through the Phone helper: from the main menu into play, holding direction keys
 * against walls, then shooting and hunting the creatures. Each check reads state left by the step
 * before it: positions, the camera, a creature's health in its script stack and the game stats.
 * The steps must therefore run in this order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void walkIsBlockedByWallsTheCameraFollowsCreaturesRoamAndShotsHunt() throws Exception {
        Phone.startToMainMenu();
        Phone.toPlay();
        PlayerUnit player = Phone.player();
        Level level = Phone.level();
        CameraController camera = GameLoop.game.host.renderer.camera;
        Actor creature = level.enemies[0];
        // The creature's start is kept here so the roam check can compare it with where it is
        // after about 3.7 s of held keys.
        int creatureX = creature.posX, creatureY = creature.posY;

        Phone.hold(Phone.LEFT, 1200);
        assertEquals("the wall at cell 0 stops the player", 23, player.posX);
        Phone.hold(Phone.DOWN, 2500);
        assertEquals("the wall across row 10 stops the player", 196, player.posY);
        assertTrue("the camera follows", camera.viewY > 0);
        // The expected viewY with the player stopped at 196 is 196 - 160 = 36, with a tolerance of
        // 2.
        assertEquals("centred on the player, give or take the shake's last offset", player.posY - 160, camera.viewY, 2);
        assertTrue("creatures roam by their AI", creature.posX != creatureX || creature.posY != creatureY);

        // Global 4 of a creature's script is its health, which the creature's hit method lowers.
        int health = creature.script.stack[4];
        // Stat 0 is targets left; a dying creature's script subtracts 1 from it.
        int targets = GameManager.getStat(0);
        Phone.shootAt(creature);
        assertTrue("the shot hurts the aimed creature", creature.script.stack[4] < health);
        Phone.press('0');
        assertEquals("0 switches to the next weapon slot", 0, player.script.stack[3]);
        Phone.huntAll();
        // Hunting all the creatures lowers targets left by the 4 on this map and adds to the score
        // in stat 5.
        assertEquals(targets - 4, GameManager.getStat(0));
        assertNotEquals(0, GameManager.getStat(5));
    }
}
