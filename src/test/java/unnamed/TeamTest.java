package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SocialStandIn;
import stubs.Wire;

/**
 * J28 team: create and leave through the menu (op 38 -> reply 39, op 44 byte 2), invite from the
 * players service (活动 > 服务, op 40 -> reply 41), an invite
 * (reply 40) answered with '1' / '2' or left to time out (op 41 -> reply 42), follow the leader
 * or act alone with the right soft key (op 44), and the member events of reply 44. Bob and Carl
 * are second connections to the stand-in; the game plays guest1.
 */
public class TeamTest
{
    static Peer bob, carl;

    @BeforeClass
    public static void enter() throws Exception
    {
        Play.boot();
        Play.titleViaServer("快速注册");
        Play.see("[安全地区]");
        dismissNotices();
        bob = Peer.enter("Bob");
        carl = Peer.enter("Carl");
    }

    static SocialStandIn.Team team()
    {
        return Play.servers.game().social().teamOf("guest1");
    }

    /** FIRE dismisses the notices queued on the map (the welcome text, team events). */
    static void dismissNotices() throws Exception
    {
        Play.await("the notices are dismissed", () -> {
            if (GameScreen.messageQueue.size() > 0)
            {
                Play.keys(Harness.FIRE);
            }
            return GameScreen.messageQueue.size() == 0;
        });
    }

    /** The menu's team entry: left soft, category 社交, its fourth command. */
    static void teamCommand(String label) throws Exception
    {
        dismissNotices();
        Play.keys(Harness.SOFT1, Harness.DOWN, Harness.FIRE);
        Play.see("发起聊天");
        Play.keys(Harness.DOWN, Harness.DOWN, Harness.DOWN);
        Play.see(label);
        Play.keys(Harness.FIRE);
    }

    /** The peer makes a team (op 38 -> reply 39) and invites guest1 (op 40); returns the team id. */
    static int invite(Peer leader) throws Exception
    {
        leader.send(new Wire.Out(38));
        int teamId = leader.take(39).i();
        leader.send(new Wire.Out(40).i(teamId).i(0).s("").i(GameScreen.player.tagId));
        Wire.In answer = leader.take(41);
        answer.i();
        assertEquals("invite sent", 0, answer.b());
        Play.see(leader == bob ? "Bob邀请你加入队伍" : "Carl邀请你加入队伍");
        return teamId;
    }

    /** The ready flag of guest1 in the next reply 44 p gets. */
    static int flag(Peer p) throws Exception
    {
        Wire.In state = p.take(44);
        state.i();
        assertEquals(GameScreen.player.tagId, state.i());
        return state.b();
    }

    /** The text of the next system line (reply 72, channel -7) p gets. */
    static String systemLine(Peer p) throws Exception
    {
        Wire.In line = p.take(72);
        line.i();
        line.s();
        assertEquals(-7, line.i());
        return line.s();
    }

    static void leave(Peer p) throws Exception
    {
        p.send(new Wire.Out(44).i(0).i(0).b(2));
    }

    @Test
    public void createLeaveJoinFollowAndTheLeaderLeaves() throws Exception
    {
        teamCommand("创建队伍");
        Play.await("reply 39: guest1 leads a team", () -> team() != null && GameScreen.inTeam);
        teamCommand("离开队伍");
        Play.see("您已经离开队伍");
        Play.see("已解散");
        Play.await("op 44 byte 2 left the team", () -> team() == null);

        invite(bob);
        Play.keys('1');
        Wire.In list = bob.take(42);
        list.i();
        assertEquals("op 41 yes: reply 42 lists Bob and guest1", 2, list.b());
        Play.see("跟随队长");
        Play.see("Bob");
        Play.keys(Harness.SOFT2);
        assertEquals("op 44 byte 1: follow", 1, flag(bob));
        Play.see("独立行动");
        Play.keys(Harness.SOFT2);
        assertEquals("op 44 byte 0: act alone", 0, flag(bob));
        Play.see("跟随队长");

        leave(bob);
        Play.see("Bob已经离开队伍");
        Play.see("已解散");
        Play.await("the team is gone", () -> !GameScreen.inTeam && GameScreen.teamMembers.isEmpty());
    }

    @Test
    public void theLeaderInvitesFromThePlayersService() throws Exception
    {
        teamCommand("创建队伍");
        Play.await("reply 39: guest1 leads a team", () -> team() != null);
        Play.menu("活动", "服务");
        Play.see("Bob");
        Play.keys(Harness.FIRE);
        Play.see("邀请组队");
        Play.keys(Harness.FIRE);
        int teamId = team().id;
        assertEquals("op 40 reaches Bob as reply 40", teamId, bob.take(40).i());
        Play.see("邀请已发送");
        bob.send(new Wire.Out(41).i(teamId).b(0).s(""));
        Play.await("reply 42: Bob joined", () -> GameScreen.teamMembers.size() == 2);
        Play.keys(Harness.SOFT2);
        teamCommand("离开队伍");
        Play.await("the leader leaving ends the team", () -> team() == null && GameScreen.teamMembers.isEmpty());
        bob.received.clear();
    }

    @Test
    public void anInviteRefusedOrLeftSixtySeconds() throws Exception
    {
        dismissNotices();
        invite(carl);
        Play.keys('2');
        assertEquals("op 41 byte 1, no reason", "guest1拒绝了你的邀请", systemLine(carl));
        invite(carl);
        ItemTemplate prompt = (ItemTemplate) GameScreen.messageQueue.elementAt(0);
        assertEquals(23, prompt.type);
        assertTrue("a 60 s wait", prompt.values[0] > 55000);
        prompt.values[0] = 200;
        assertEquals("no answer in time sends op 41 无响应", "guest1: 无响应", systemLine(carl));
        assertNull(team());
        assertFalse(GameScreen.inTeam);
    }

    @Test
    public void aMemberLeavesThenTheLeader() throws Exception
    {
        dismissNotices();
        int teamId = invite(bob);
        Play.keys('1');
        Play.see("跟随队长");
        bob.send(new Wire.Out(40).i(teamId).i(0).s("").i(carl.id));
        carl.take(40);
        carl.send(new Wire.Out(41).i(teamId).b(0).s(""));
        Play.see("Carl");
        Play.keys(Harness.SOFT2);
        Play.see("独立行动");

        leave(carl);
        Play.see("Carl已经离开队伍");
        assertFalse("a member leaving keeps the team", Harness.isShown("已解散"));
        Play.see("独立行动");
        assertEquals(2, GameScreen.teamMembers.size());

        leave(bob);
        Play.see("Bob已经离开队伍");
        Play.see("已解散");
        Play.await("the leader leaving ends the team", () -> !GameScreen.inTeam && GameScreen.teamMembers.isEmpty());
    }
}
