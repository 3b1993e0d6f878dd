/*
 * Walks the player through portals on one session: east onto map 2 and back west, each crossing
 * saved first by op 55, then down onto a portal whose target is on the same map. That last portal
 * moves the player with no save and no scene change. Map keys compare as 0x10 for map 1 and 0x20
 * for map 2. Tests run in name order, and the first ends back on map 1 so the second starts there.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Blanks;
import stubs.GameStandIn;
import stubs.WorldStandIn;

/** J15 change map through a portal (op 55, op 11 kind 1 -> reply 11); a portal on the same map teleports. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest
{
    static GameStandIn.Role role;

    @BeforeClass
    public static void enterWorld() throws Exception
    {
        Play.boot();
        Play.enterWorld();
        role = Play.servers.game().role(GameScreen.player.name);
    }

    @Test
    public void a_theEastPortalLeadsToMap2AndBack() throws Exception
    {
        int saves = role.saves;
        // Steps right until the map key turns to map 2's, 0x20.
        Play.walkUntil(Harness.RIGHT, () -> GameScreen.currentMapKey == 0x20);
        Play.see("Map 2 [安全地区]");
        assertEquals("op 55 before leaving", saves + 1, role.saves);
        assertEquals(0x20, GameScreen.currentMapKey);
        // Left of column 4: entered at map 2's west edge.
        assertTrue("placed at the portal's target", GameScreen.player.posX < 4 * Blanks.TILE);

        Play.walkUntil(Harness.LEFT, () -> GameScreen.currentMapKey == 0x10);
        Play.see("Map 1 [安全地区]");
        assertEquals(0x10, GameScreen.currentMapKey);
        // Within the last 6 columns: back at map 1's east edge, by the portal it left through.
        assertTrue("placed at the portal's target", GameScreen.player.posX > (Blanks.MAP_COLS - 6) * Blanks.TILE);
        Play.await("the name notice goes", () -> GameScreen.messageQueue.size() == 0);
    }

    @Test
    public void b_aPortalToTheSameMapTeleportsWithoutTheServer() throws Exception
    {
        int saves = role.saves;
        // Stops when the "传送中..." notice is queued or the player already stands on the target
        // column, whichever comes first.
        Play.walkUntil(Harness.DOWN, () -> GameScreen.messageQueue.size() > 0
                || GameScreen.player.posX == WorldStandIn.TELEPORT_TX * Blanks.TILE);
        Play.see("传送中...");
        Play.await("moved to the portal's target", () -> GameScreen.player.posX == WorldStandIn.TELEPORT_TX * Blanks.TILE);
        assertEquals(0x10, GameScreen.currentMapKey);
        // An unchanged save count means no op 55 went out for this portal.
        assertEquals("no op 55", saves, role.saves);
        assertNull("no scene change", GameScreen.currentScene);
    }
}
