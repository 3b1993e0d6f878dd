package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;
import stubs.Wire;

/**
 * J24 PK duel: Rex (a second connection) challenges with op 60; its reply 60 is refused with '9'
 * (op 63 "我正忙", back to Rex as reply 63) and accepted with '7' (op 64, reply 59 to Rex); reply 65
 * sets up both sides and each round waits for both op 66, its reply 67 reaching both, to the end:
 * she wins, Rex loses, and the stake of 50 goes from him to her. Then the player challenges Carl
 * from the players service (活动 > 服务): his refusal (reply 63) shows in the panel, his acceptance
 * (reply 59) starts the duel even when reply 65 comes before the panel has ended, and his link's
 * end lets her waiting round go on.
 */
public class DuelTest
{
    /** op 60 as the client writes it: i 0, s "", i target, i level, h stake, i 0. */
    static Wire.Out challenge(int target)
    {
        return new Wire.Out(60).i(0).s("").i(target).i(1).h(50).i(0);
    }

    /** The end status of a duel's reply 67 as the peer reads it (GameScreen.readSyncState, two records). */
    static int status(Wire.In sync)
    {
        sync.b();
        sync.i();
        sync.h();
        for (int n = sync.b(); n > 0; n--)
        {
            sync.ints();
        }
        for (int n = 0; n < 2; n++)
        {
            sync.b();
            sync.i();
            sync.i();
            sync.i();
            sync.bool();
            sync.i();
            sync.s();
            sync.i();
            sync.i();
            sync.i();
            sync.bool();
            sync.s();
        }
        return sync.b();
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
        Play.await("reply 65 starts the duel", () -> GameScreen.battleId == rex.id);
        assertTrue(GameScreen.isPvpMode);
        assertEquals("reply 65 gives the player's hp", 100, GameScreen.player.hp);
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        Play.see("Rex"); // the target: Rex (his pet stands beside him)
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御"); // her pet's menu: it defends
        Play.keys(Harness.UP, Harness.FIRE);
        Play.await("round 1 (op 66)", () -> game.battle.log().contains("round 1 action -1 target -1 pet -4 target 0"));
        rex.send(new Wire.Out(66).i(eve).h(1).i(-1).b(-1).i(-4).b(0)); // Rex attacks, his pet defends
        assertEquals("round 1 reaches Rex", 0, status(rex.take(67)));
        rex.send(new Wire.Out(66).i(eve).h(2).i(-1).b(-1).i(-4).b(0));
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        Play.see("Rex");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御"); // the pet's menu
        Play.keys(Harness.FIRE);
        assertEquals("Rex lost", 2, status(rex.take(67)));
        Play.await("the duel is won", () -> GameScreen.battleId == -1);
        assertTrue(game.battle.log().contains("end " + rex.id + " status 1"));
        assertFalse(GameScreen.isPvpMode);
        Play.see("金币:50");
        assertEquals("the stake is hers", 150, Combatant.gold);
        Wire.In loss = rex.take(94);
        loss.b();
        loss.b();
        byte[] block = loss.bytes();
        assertEquals("Rex's reply 94: exp and gold, no level", 2, block[1]);
        assertEquals("Rex pays the stake", -50, java.nio.ByteBuffer.wrap(block).getInt(block.length - 4));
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
        // his answer comes when the open panel has let go of the people sprites, and replies 59 and
        // 65 reach the client before the panel's task ends (held back here by the chat form's flag)
        Play.await("the panel let go of the people sprites", () -> GameScreen.focusArmy == null);
        GameScreen.chatFormOpen = true;
        carl.send(new Wire.Out(64).i(eve).i(1));
        Play.await("reply 59 and 65 start the duel", () -> GameScreen.battleId == carl.id);
        GameScreen.chatFormOpen = false;
        assertEquals(carl.id, GameScreen.opponentId);
        Play.battleMenu("攻击");
        // Carl's link ends while her op 66 waits for his: the round goes on without him
        int before = game.battle.log().size();
        Play.keys(Harness.FIRE);
        Play.see("Carl");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御");
        Play.keys(Harness.FIRE);
        Play.await("her op 66", () -> game.battle.log().size() > before);
        carl.close();
        Play.battleMenu("攻击");
    }
}
