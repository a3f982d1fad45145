/*
 * Tests Level directly, without the emulator. levelWith builds a collision layer from digit
 * strings, one row per string, so collision shapes, tileAt bounds and the flood fill can be
 * checked on small hand-drawn maps. Other tests cover actor ids and removal, a walk to a target
 * and stopping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {

    private static Level levelWith(String... rows) {
        Level level = new Level(null);
        level.wallLayer = new Layer(level, rows[0].length(), rows.length, 0);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // Each digit becomes the collision code of its cell.
                level.wallLayer.setTile(x, y, (byte)(rows[y].charAt(x) - '0'));
            }
        }
        // finishLoading is not called here, so tileMap is set by hand for tileAt to read.
        level.tileMap = level.wallLayer;
        return level;
    }

    @Test
    public void wallsBlockWholeCellsAndCornersBlockTheirTriangle() {
        boolean[][][] block = new Level(null).blockMap;
        // 25 % 20 is 5, so code 25 blocks like 5.
        assertTrue(block[5][0][0] && block[5][19][19] && block[25][10][3]);
        // Code 0 and remainders 6 and 13 have no shape.
        assertFalse(block[0][10][10] || block[6][10][10] || block[13][0][0]);
        // [code][row][column]: 1 lower right, 2 lower left, 3 upper right, 4 upper left
        assertTrue(block[1][19][19] && !block[1][0][0] && !block[1][18][0]);
        assertTrue(block[2][19][0] && !block[2][0][19]);
        assertTrue(block[3][0][19] && !block[3][19][0]);
        assertTrue(block[4][0][0] && !block[4][19][19] && !block[4][19][1]);
    }

    @Test
    public void tileAtReadsTheCollisionLayerAndIsMinusOneOutside() {
        Level level = levelWith("505", "050");
        assertEquals(5, level.tileAt(0, 0));
        assertEquals(0, level.tileAt(1, 0));
        assertEquals(-1, level.tileAt(-1, 0));
        assertEquals(-1, level.tileAt(3, 0));
        assertEquals(-1, level.tileAt(0, 2));
    }

    @Test
    public void fillTilesFloodsOnlyTheConnectedCells() {
        // From 0,0 the fill goes down the left column, along row 2 and up column 3 to reach 4,0
        // around the 5s; row 3 is all 5s, so row 4 stays 0.
        Level level = levelWith("00500", "05500", "00000", "55555", "00000");
        level.fillTiles(7, 0, 0, false);
        assertEquals(7, level.tileAt(4, 0));
        assertEquals(7, level.tileAt(0, 2));
        assertEquals(5, level.tileAt(2, 0));
        assertEquals("the wall row keeps the bottom row apart", 0, level.tileAt(0, 4));
    }

    @Test
    public void spawnedActorsGetFreshIdsAndRemovedOnesAreGone() {
        // Game data is loaded before any actor is created.
        new ResourceLoader(null).loadGameData();
        Level level = new Level(null);
        Actor prop = level.spawnActor(4, 3, 0, 10, 10, null, false);
        Actor first = level.spawnActor(4, -1, 0, 20, 20, null, false);
        Actor second = level.spawnActor(4, -1, 0, 30, 30, null, false);
        assertEquals(3, prop.id);
        // With ids 3 given and -1 twice, the generated ones are 256 and 257.
        assertTrue("fresh ids do not clash with a map's ids", first.id > 255 && second.id != first.id);
        assertEquals(second, level.findActor(second.id));
        level.removeActor(first);
        // After the removal the remaining actors move up in their original order.
        assertArrayEquals(new Actor[] {prop, second}, new Actor[] {level.actors[0], level.actors[1]});
        assertEquals(2, level.actorCount);
        assertEquals(null, level.findActor(first.id));
    }

    @Test
    public void aWalkToAnOffsetOnBothAxesEndsOnItsTarget() {
        new ResourceLoader(null).loadGameData();
        Actor.tileWidth = Actor.tileHeight = 20;
        Actor walker = new Level(null).spawnActor(4, 1, 0, 0, 0, null, false);
        walker.speed = 200;
        walker.walkTo(40, 20);
        // 200 steps of 20 ms give 4 s, enough at speed 200 to reach 40, 20.
        for (int i = 0; i < 200; i++) walker.update(20);
        assertEquals("40 20 false", walker.posX + " " + walker.posY + " " + walker.moving);
    }

    @Test
    public void thePlayerStopsIntoStanding() {
        new ResourceLoader(null).loadGameData();
        PlayerUnit player = new PlayerUnit(new Level(null));
        player.setDirection(3);
        player.refreshVelocity();
        player.stopMoving();
        assertEquals("standing, so the next fire press fires", 0, player.state);
    }
}
