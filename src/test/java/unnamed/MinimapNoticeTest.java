/*
 * Runs one world session, entered once in the class setup, through four tests in name order: the
 * minimap opened by key '7' and by the menu, a server message box dismissed by a key or left to
 * time out, and a second login of the same role ending this session. The first two tests close the
 * minimap and wait for no scene, so each following test starts on the plain map. The last test
 * returns the client to the title, so it must stay last in the ordering.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import stubs.GameStandIn;

/** J18 minimap ('7', menu "地图开关"), J19 reply 82 message box, reply 90 server time, reply 56, timed notices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinimapNoticeTest
{
    @BeforeClass
    public static void enterWorld() throws Exception
    {
        Play.boot();
        Play.enterWorld();
    }

    /** How many pixels of the display are exactly rgb. */
    static int pixels(int rgb)
    {
        // The casts assume MicroEmulator's J2SE device display, whose image is a BufferedImage of
        // what is on screen now.
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage()).getImage();
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
        {
            for (int x = 0; x < img.getWidth(); x++)
            {
                // The mask drops the alpha byte, so an opaque red pixel 0xFFFF0000 counts for rgb
                // 0xFF0000.
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
                {
                    n++;
                }
            }
        }
        return n;
    }

    static boolean minimapShown()
    {
        // Scene type 9 is the minimap; a null scene means the plain map with no screen over it.
        return GameScreen.currentScene != null && GameScreen.currentScene.screenType == 9;
    }

    @Test
    public void a_key7TogglesTheMinimapWithItsDots() throws Exception
    {
        Play.keys('7');
        Play.see("Map 1 (15 , 15)");
        assertTrue(minimapShown());
        // Nine or more pixels of the colour are taken as a dot rather than a stray pixel; awaiting
        // retries until the dots have been drawn.
        Play.await("a red monster dot", () -> pixels(0xFF0000) >= 9);
        Play.await("a blue NPC dot", () -> pixels(0x0000FF) >= 9);
        Play.keys('7');
        Play.await("closed by '7'", () -> GameScreen.currentScene == null);
    }

    @Test
    public void b_theMenuEntryOpensTheMinimap() throws Exception
    {
        Play.keys(Harness.SOFT1);
        Play.see("系统");
        Play.keys(Harness.UP, Harness.FIRE);
        Play.see("地图开关");
        Play.keys(Harness.FIRE);
        Play.see("Map 1 (15 , 15)");
        Play.keys('7');
        Play.await("closed by '7'", () -> GameScreen.currentScene == null);
    }

    @Test
    public void c_aServerMessageBoxGoesByAKeyOrByItsTime() throws Exception
    {
        // serverTime is in seconds, so the wall clock is divided by 1000; 60 s of slack covers the
        // time since reply 90 set it.
        assertTrue("reply 90 set the server clock", Math.abs(GameScreen2.serverTime - System.currentTimeMillis() / 1000) < 60);
        Peer eve = Peer.enter("Eve", GameStandIn.START_X + 40, GameStandIn.START_Y);
        // Op 81 "touch <tagId>" from Eve's socket makes the server send this client a reply 82 box
        // reading "Eve touched you."
        eve.send(new stubs.Wire.Out(81).s("touch " + GameScreen.player.tagId));
        Play.see("Eve touched you.");
        Play.keys(Harness.FIRE);
        Play.await("dismissed by the key", () -> !Harness.isShown("Eve touched you."));

        eve.send(new stubs.Wire.Out(81).s("touch " + GameScreen.player.tagId));
        Play.see("Eve touched you.");
        // This second box gets no key: it must leave the queue on its own, and more than 8 s after
        // it was seen shows it went by its time.
        long shown = System.currentTimeMillis();
        Play.await("gone by its time", () -> GameScreen.messageQueue.size() == 0);
        assertTrue("after its 10 s", System.currentTimeMillis() - shown > 8000);
        eve.close();
    }

    @Test
    public void d_theRoleEnteredElsewhereEndsThisSession() throws Exception
    {
        GameStandIn.Role role = Play.servers.game().role(GameScreen.player.name);
        // Logging the same account and role in from another socket drops this client's session,
        // which goes back to the title with quick entry selected.
        Peer other = Peer.login(role.owner.name, role.owner.password, role.name, GameStandIn.START_X, GameStandIn.START_Y);
        Play.see(">快速进入<");
        other.close();
    }
}
