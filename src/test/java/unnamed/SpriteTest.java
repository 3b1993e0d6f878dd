package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.WorldStandIn;

/** J21 sprite downloads: a monster or NPC seen first asks op 11 kind 3/4 and gets reply 11; settings may say not to. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest
{
    @BeforeClass
    public static void enterWorld() throws Exception
    {
        Play.boot();
        Play.enterWorld();
    }

    static List<String> requests()
    {
        synchronized (Play.servers.game().world.requests)
        {
            return new ArrayList<String>(Play.servers.game().world.requests);
        }
    }

    /** This stand-in's NPC among the map's NPCs. */
    static Unit npc()
    {
        for (int k = 0; k < GameScreen.effects.length; k++)
        {
            if (GameScreen.effects[k].serial == WorldStandIn.NPC_ID)
            {
                return GameScreen.effects[k];
            }
        }
        return null;
    }


    @Test
    public void a_aMonsterAndAnNpcInSightGetTheirImages() throws Exception
    {
        Play.await("the monster's and the NPC's images arrive", () -> GameScreen.sprites[2].animSet != null
                && npc().animSet != null && npc().animSet != GameScreen.armies[0]);
        assertTrue(requests().contains("11/3/1")); // the slimes' type
        assertTrue(requests().contains("11/4/" + WorldStandIn.NPC_SPRITE));
        assertEquals("the monster's form: layout 1", 1, GameScreen.sprites[2].animSet.layout);
    }

    @Test
    public void b_theSettingsCanSayNotToAsk() throws Exception
    {
        GameScreen.slotBuffer[3] = 1;
        GameScreen.slotBuffer[4] = 1;
        GameScreen.applySettings();
        int asked = requests().size();
        Play.walkUntil(Harness.RIGHT, () -> GameScreen.currentMapKey == 0x20);
        Play.see("Map 2");
        Play.walkUntil(Harness.LEFT, () -> GameScreen.currentMapKey == 0x10);
        Play.see("Map 1");
        // the same-map portal south of the arrival takes the player back to the start, in sight of both
        Play.walkUntil(Harness.DOWN, () -> GameScreen.player.posX == WorldStandIn.TELEPORT_TX * 16);
        // the paint that marks the NPC in sight goes on to the monster, both in sight from the start
        Play.await("the NPC is in sight", () -> npc().visible);
        assertFalse("the NPC did not ask", npc().spawnNotified);
        assertFalse("the monster did not ask", GameScreen.sprites[2].spawnNotified);
        assertNull("no monster image", GameScreen.sprites[2].animSet);
        assertEquals("nothing asked", asked, requests().size());
    }
}
