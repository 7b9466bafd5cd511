import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * Loads the shipped field map with MapManager while the title waits, and reads it back through the
 * tile lookups the walking and climbing code uses.
 */
public class MapIT {

    @Test
    public void shippedMapLoadsAndTileLookupsStopAtItsEdges() throws Exception {
        HeadlessGame.start();
        assertTrue("title", HeadlessGame.waitFor("GameCanvas2", "loopRunning", true));
        assertEquals(true, call("loadMap", "t02", 0, true, false));
        assertEquals(40, call("getMapWidth"));
        assertEquals("\u795E\u6BBF\u9644\u8FD1", HeadlessGame.get("MapManager", "mapTitle"));

        // the portal back to the village's entry 1, on the ground row 22
        Object portal = Array.get(HeadlessGame.get("MapManager", "portals"), 0);
        assertEquals("t01", HeadlessGame.field(portal, "mapName"));
        assertEquals(1, HeadlessGame.field(portal, "entry"));
        assertEquals(176, HeadlessGame.field(portal, "posY"));
        // the NPC has its image's size, and the spawn table at the end of the file was read
        assertEquals(24, HeadlessGame.field(Array.get(HeadlessGame.get("MapManager", "npcs"), 0), "height"));
        assertEquals(3, HeadlessGame.get("MapManager", "monsterSlotCount"));

        // ground at the edge; past it nothing, not the tile a row further on
        assertEquals(1, call("getBaseTile", 39, 22));
        assertEquals(1, call("getTileType", 0, 23));
        assertEquals(0, call("getBaseTile", 40, 22));
        assertEquals(0, call("getTileType", -1, 23));
        // the rope's top end (ladder 1 + end 16), and nothing above the map
        assertEquals(17, call("getOverlayTile", 13, 10));
        assertEquals(0, call("getOverlayTile", 13, -1));
    }

    private static Object call(String name, Object... args) throws Exception {
        return HeadlessGame.call(null, "MapManager", name, args);
    }
}
