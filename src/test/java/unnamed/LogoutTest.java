package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;
import stubs.LinkStandIn;

/**
 * J32: menu "切换角色" back to the role grid and "退出登录" back to the title, each after op 55; the
 * new session is in session (a dropped link reconnects) and the last one's players and pet are gone.
 */
public class LogoutTest
{
    @Test
    public void switchRoleReturnsToTheRoleGridAndLogOutToTheTitleAfterOp55() throws Exception
    {
        Play.boot();
        Play.enterWorld();
        GameStandIn.Role role = Play.servers.game().role("guest1");
        int saves = role.saves;

        Play.menu("系统", "切换角色");
        Play.await("op 55 saved the state", () -> role.saves == saves + 1);
        Play.await("the role grid", () -> GameScreen.currentScene != null && GameScreen.currentScene.screenType == 1
                && Harness.isShown("guest1"));
        Play.keys(Harness.FIRE);
        Play.see("[安全地区]");
        LinkStandIn link = Play.servers.game().link;
        link.cut();
        Play.await("op 9 reconnects the switched role", () -> link.reconnects == 1);
        Play.await("the notices are dismissed", () -> {
            Play.keys(Harness.FIRE);
            return GameScreen.messageQueue.size() == 0;
        });
        Peer bob = Peer.enter("Bob", GameStandIn.START_X + 40, GameStandIn.START_Y);
        Play.see("Bob");
        assertNotNull(GameScreen.player.focusUnit);

        Play.menu("系统", "退出登录");
        Play.await("op 55 saved the state", () -> role.saves == saves + 2);
        Play.see(">快速进入<");
        assertNull("no player of the last session", GameScreen.findCachedMember(bob.role.id));
        assertNull("nor its pet", GameScreen.player.focusUnit);
    }
}
