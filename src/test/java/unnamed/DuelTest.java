package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;
import stubs.Wire;

/**
 * J24 PK duel: Rex (a second connection) challenges with op 60; its reply 60 is refused with '9'
 * (op 63 "我正忙", back to Rex as reply 63) and accepted with '7' (op 64, reply 59 to Rex); reply 65
 * sets up both sides and op 66 -> reply 67 rounds play to the end. Then the player challenges Carl
 * from the players service (活动 > 服务): his refusal (reply 63) shows in the panel, his acceptance
 * (reply 59) starts the duel.
 */
public class DuelTest
{
    /** op 60 as the client writes it: i 0, s "", i target, i level, h stake, i 0. */
    static Wire.Out challenge(int target)
    {
        return new Wire.Out(60).i(0).s("").i(target).i(1).h(50).i(0);
    }

    @Test
    public void challengeRefuseAcceptFightAndChallengeOut() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("eve", "pw");
        game.addRole("eve", "Eve", 1);
        Play.login("eve", "pw");
        int eve = GameScreen.player.tagId;
        Peer rex = Peer.enter("Rex");
        rex.role.maxHp = 20;

        rex.send(challenge(eve));
        Play.see("7、同意");
        Play.keys('9');
        Wire.In refused = rex.take(63);
        refused.b();
        assertEquals("op 63 comes back to Rex", "我正忙", refused.s());

        rex.send(challenge(eve));
        Play.see("7、同意");
        Play.keys('7');
        assertEquals("op 64: reply 59 to Rex", eve, rex.take(59).i());
        Play.await("reply 65 starts the duel", () -> GameScreen.encounterStep == rex.id);
        assertTrue(GameScreen.isPvpMode);
        assertEquals("reply 65 gives the player's hp", 100, GameScreen.player.hp);
        Play.see("Rex");
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御"); // her pet's menu: it defends
        Play.keys(Harness.UP, Harness.FIRE);
        Play.await("round 1 (op 66)", () -> game.battle.log().contains("round 1 action -1 target -1 pet -4 target 0"));
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御"); // the pet's menu
        Play.keys(Harness.FIRE);
        Play.await("the duel is won", () -> GameScreen.encounterStep == -1);
        assertTrue(game.battle.log().contains("end " + rex.id + " status 1"));
        assertFalse(GameScreen.isPvpMode);
        rex.close();

        Peer carl = Peer.enter("Carl");
        Play.await("the rewards are dismissed", () -> {
            if (GameScreen.messageQueue.size() > 0)
            {
                Play.keys(Harness.FIRE);
            }
            return GameScreen.messageQueue.size() == 0;
        });
        Play.menu("活动", "服务");
        Play.see("Carl");
        Play.keys(Harness.FIRE);
        Play.see("邀请组队");
        Play.keys(Harness.DOWN, Harness.FIRE);
        Wire.In asked = carl.take(60);
        asked.i();
        assertEquals("reply 60 to Carl", "Eve", asked.s());
        carl.send(new Wire.Out(63).b(0).s("不想打").i(eve));
        Play.see("不想打");
        Play.keys(Harness.FIRE);
        carl.take(60);
        carl.send(new Wire.Out(64).i(eve).i(1));
        Play.await("reply 59 and 65 start the duel", () -> GameScreen.encounterStep == carl.id);
        assertEquals(carl.id, GameScreen.opponentId);
        Play.battleMenu("攻击");
    }
}
