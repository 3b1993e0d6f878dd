package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;

/** J4 choose server, J6 quick register, J8 enter the world, J13 walk. */
public class QuickRegisterTest
{
    @Test
    public void quickRegisterEntersTheMapAndWalkingReportsThePosition() throws Exception
    {
        Play.boot();
        Play.titleViaServer("快速注册");
        Play.see("[安全地区]");
        GameStandIn.Role role = Play.servers.game().role("guest1");
        assertNotNull("op 30 created the account and its role", role);
        assertEquals("guest1", GameScreen.player.name);

        int x = GameScreen.player.posX;
        int cameraX = GameScreen.cameraX;
        Harness.holdMs = 1000;
        Play.keys(Harness.RIGHT);
        Harness.holdMs = 120;
        assertTrue("walked right", GameScreen.player.posX > x);
        assertTrue("camera follows", GameScreen.cameraX > cameraX);
        // more than 50 px from the last report sends op 12
        Play.await("op 12 reports the new x", () -> role.x == GameScreen.player.posX);
    }
}
