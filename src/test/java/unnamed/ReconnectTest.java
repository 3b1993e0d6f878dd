package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameStandIn;
import stubs.LinkStandIn;
import stubs.Wire;

/**
 * X4 reconnect after the link drops (op 9 -> reply 10), X9 reply 96; a battle whose link and
 * reconnects are lost is gone at the next login, for this role and another. One boot, run in
 * name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReconnectTest
{
    /**
     * Set in the first test and reused by every later one, so the later tests cannot run without
     * it.
     */
    private static LinkStandIn link;

    /** The reconnect text, wherever the font's widths wrap its line. */
    private static void seeWrapped(String text) throws Exception
    {
        // Joining all shown lines makes the text match even when the font splits it over two
        // lines.
        Play.await("not shown: " + text, () -> String.join("", Harness.shown()).contains(text));
    }

    @Test
    public void a_droppedLinkReconnectsToTheSameMap() throws Exception
    {
        Play.boot();
        link = Play.servers.game().link;
        Play.titleViaServer("快速注册");
        Play.see("[安全地区]");
        short mapKey = GameScreen.currentMapKey;

        // Holding the next reconnect keeps the retry text on screen long enough to be checked
        // before the new link is let through.
        link.holdReconnects(true);
        link.cut();
        seeWrapped("尝试重连......第1次");
        Play.await("op 9 sent on a new link", () -> link.holding());
        link.release();
        Play.see("[安全地区]");
        assertNull(GameScreen.currentScene);
        assertEquals("the same map", mapKey, GameScreen.currentMapKey);
        assertEquals(1, link.reconnects);
        int x = GameScreen.player.posX;
        Play.keys(Harness.RIGHT, Harness.RIGHT);
        assertTrue("walking again", GameScreen.player.posX > x);
    }

    @Test
    public void b_aTryRefusedWithReply10ClearsTheSessionAndTheNextFetchesTheMapAgain() throws Exception
    {
        short mapKey = GameScreen.currentMapKey;
        // With one refusal and then a hold, the first try is refused and the second is held, so
        // the cleared package id can be checked while the second try waits.
        link.refuseReconnects(1);
        link.holdReconnects(true);
        link.cut();
        Play.await("second try held", () -> link.holding());
        seeWrapped("尝试重连......第2次");
        assertEquals("the refusal cleared the map", -1, GameScreen.packageId);
        link.release();
        Play.see("[安全地区]");
        assertEquals("the same map", mapKey, GameScreen.currentMapKey);
        int x = GameScreen.player.posX;
        Play.keys(Harness.RIGHT, Harness.RIGHT);
        assertTrue("walking again", GameScreen.player.posX > x);
    }

    @Test
    public void c_kickedByReply96() throws Exception
    {
        assertFalse(GameScreen.disconnected);
        assertEquals(1, link.kick());
        Play.await("reply 96 marks the player kicked", () -> GameScreen.disconnected);
    }

    @Test
    public void d_refusedReconnectTriesThreeTimesThenShowsTheTitle() throws Exception
    {
        // The count is taken first because earlier tests already added reconnects; if it is 3, the
        // check below expects 6.
        int before = link.reconnects;
        link.refuseReconnects(3);
        link.cut();
        seeWrapped("尝试重连......第1次");
        Play.see("重新连接失败");
        assertEquals("three refused tries", before + 3, link.reconnects);
        assertEquals("title menu", 1, GameScreen.currentScene.screenType);
    }

    @Test
    public void e_aBattleLostWithTheLinkIsGoneAtTheNextLogin() throws Exception
    {
        GameStandIn game = Play.servers.game();
        game.addAccount("bob", "pw");
        GameStandIn.Role bob = game.addRole("bob", "Bob", 0);
        // Tile 7 by 4 at 16 pixels per tile is (112, 64), the spot the slime's battle starts from.
        bob.x = 7 * 16;
        bob.y = 4 * 16;
        Play.keys(Harness.SOFT2);
        Play.login("bob", "pw");
        Play.await("the slime touched the player", () -> GameScreen.battleId > 0);
        link.refuseReconnects(3);
        link.cut();
        Play.see("重新连接失败");
        Play.keys(Harness.SOFT2);
        Play.login("bob", "pw");
        assertEquals("the old battle is gone", -1, GameScreen.battleId);
        Play.await("the same slime fights this role again", () -> GameScreen.battleId > 0);
        Play.see("攻击");

        link.refuseReconnects(3);
        link.cut();
        Play.see("重新连接失败");
        // Rex's op 45 with team 0 against 0x2001 must get a positive battle id, so the lost battle
        // is gone for other roles too.
        Peer rex = Peer.enter("Rex", 7 * 16, 4 * 16);
        rex.send(new Wire.Out(45).i(0).i(0x2001));
        assertTrue("and another role", rex.take(46).i() > 0);
    }
}
