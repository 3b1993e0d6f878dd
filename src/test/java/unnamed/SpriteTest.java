package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.WorldStandIn;

/**
 * J21 sprite downloads: a monster or NPC seen first asks op 11 kind 3/4 and gets reply 11; settings
 * may say not to; a downloaded frame of 128 pixels or more is drawn.
 */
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
        for (int k = 0; k < GameScreen.npcs.length; k++)
        {
            if (GameScreen.npcs[k].serial == WorldStandIn.NPC_ID)
            {
                return GameScreen.npcs[k];
            }
        }
        return null;
    }


    @Test
    public void a_aMonsterAndAnNpcInSightGetTheirImages() throws Exception
    {
        Play.await("the monster's and the NPC's images arrive", () -> GameScreen.monsters[2].sprite != null
                && npc().sprite != null && npc().sprite != GameScreen.armies[0]);
        assertTrue(requests().contains("11/3/1")); // the slimes' type
        assertTrue(requests().contains("11/4/" + WorldStandIn.NPC_SPRITE));
        assertEquals("the monster's form: layout 1", 1, GameScreen.monsters[2].sprite.layout);
    }

    @Test
    public void b_theSettingsCanSayNotToAsk() throws Exception
    {
        GameScreen.settings[3] = 1;
        GameScreen.settings[4] = 1;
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
        assertFalse("the monster did not ask", GameScreen.monsters[2].spawnNotified);
        assertNull("no monster image", GameScreen.monsters[2].sprite);
        assertEquals("nothing asked", asked, requests().size());
    }

    @Test
    public void c_aLayout2FrameOf128PixelsOrMoreIsDrawn() throws Exception
    {
        // layout 2, one frame at (0, 0), 150 x 130, no transform, no region
        byte[] data = { 2, 1, 0, 0, (byte) 150, (byte) 130, 0, 0 };
        Sprite sprite = Sprite.read(Image.createImage(200, 200), new DataInputStream(new ByteArrayInputStream(data)), false);
        assertEquals(150, sprite.frameWidth(0));
        sprite.drawFrame(Image.createImage(200, 200).getGraphics(), 0, 0, 0, 20);
    }
}
