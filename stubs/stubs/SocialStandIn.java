/*
 * The game-server stand-in's chat and team side (jobs J27, J28). GameStandIn hands it every op
 * first; it answers the ones below and keeps teams in its own state. Chat and team events are
 * relayed between the connected players, so a second connection can play the other player.
 *
 * Written from the client's own code: requests as GameScreen.sendMessageTo (72), GameScreen2's
 * menu command (38), the script's sendCommand (40), sendInviteAnswer (41) and sendTeamState (44)
 * build them; replies as GameScreen2.processPackets reads 39-44 and 72.
 *
 *   72 chat (i 0, s "", i channel, s text) -> 72 (i senderId, s senderName, i channel, s text)
 *      to the channel's listeners: -1 world and -6 circle everyone online, -2 region the same map,
 *      -4 team and -5 party the sender's team, -8 private "/name text" the named player and the
 *      sender. A channel nobody listens on gets a system line (-7) back to the sender.
 *   38 create team -> 39 (i teamId); the sender leads.
 *   40 invite (i teamId, i 0, s "", i targetId) -> 40 to the target (i teamId, i leaderId,
 *      s inviterName, i 0); 41 (i teamId, b 0 / 1, s reason) back to the inviter.
 *   41 answer (i teamId, b 0 yes / 1 no, s reason): yes -> 42 (i teamId, b n, n x (i id,
 *      b ready, s name), leader first) to every member; a team that is gone -> 43 to the sender;
 *      no -> a system line with the reason to the leader ("拒绝了你的邀请" when there is none).
 *   44 (i teamId, i 0, b v): v 0 / 1 -> 44 (i teamId, i memberId, b v) to every member;
 *      v 2 leaves -> 44 (.., b 2) to those who stay; a leader leaving ends the team.
 *   58 (i roleId, i 1 block / 0 unblock), sent by the players service script beside its 1/104 and
 *      1/105: the role's block list (GameStandIn.Role.blocked) gains or loses that role; no reply.
 * The block list goes to the client as the name list of the player record, and the client drops
 * chat from those senders itself. Refusals are short enough for the client's one-line box.
 */
package stubs;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SocialStandIn
{
    /** A team: its members in joining order (the leader first) and their ready flags. */
    public static final class Team
    {
        public final int id;
        public final List<GameStandIn.Session> members = new ArrayList<GameStandIn.Session>();
        public final Map<GameStandIn.Session, Integer> ready = new LinkedHashMap<GameStandIn.Session, Integer>();

        Team(int id)
        {
            this.id = id;
        }
    }

    /** The client's channel codes (GameScreen.CHANNEL_TAGS, code = -(index + 1)). */
    static final int WORLD = -1, REGION = -2, GUILD = -3, TEAM = -4, PARTY = -5, CIRCLE = -6, SYSTEM = -7,
            PRIVATE = -8;
    /** The sender name of system lines (the client keeps it out of its recent contacts). */
    static final String SYSTEM_NAME = "\u7cfb\u7edf";
    /** Most members a team takes. */
    public static final int TEAM_SIZE = 4;

    private final GameStandIn game;
    private final Map<Integer, Team> teams = new LinkedHashMap<Integer, Team>();
    /** Invited session -> the team that invited it. */
    private final Map<GameStandIn.Session, Team> invites = new LinkedHashMap<GameStandIn.Session, Team>();
    private int nextTeamId = 501;

    SocialStandIn(GameStandIn game)
    {
        this.game = game;
    }

    /** Answers the ops above; false for any other op. */
    boolean handle(GameStandIn.Session s, Wire.In p) throws IOException
    {
        switch (p.command)
        {
            case 72:
                onChat(s, p);
                return true;
            case 38:
                onCreateTeam(s, p);
                return true;
            case 40:
                onInvite(s, p);
                return true;
            case 41:
                onAnswer(s, p);
                return true;
            case 44:
                onTeamState(s, p);
                return true;
            case 58:
                onBlock(s, p);
                return true;
            default:
                return false;
        }
    }

    /** op 72 (i 0, s "", i channel, s text): relayed as reply 72 with the sender filled in. */
    void onChat(GameStandIn.Session s, Wire.In p) throws IOException
    {
        p.i();
        p.s();
        int channel = p.i();
        String text = p.s();
        if (s.role == null)
        {
            return;
        }
        List<GameStandIn.Session> to = new ArrayList<GameStandIn.Session>();
        if (channel == PRIVATE)
        {
            int space = text.indexOf(' ');
            String name = text.startsWith("/") && space > 1 ? text.substring(1, space) : "";
            GameStandIn.Session target = online(name);
            if (target == null)
            {
                system(s, "\"" + name + "\" is not online");
                return;
            }
            text = text.substring(space + 1);
            to.add(target);
            if (target != s)
            {
                to.add(s);
            }
        }
        else if (channel == WORLD || channel == CIRCLE)
        {
            to.addAll(game.online());
        }
        else if (channel == REGION)
        {
            for (GameStandIn.Session o : game.online())
            {
                if (o.role.mapKey == s.role.mapKey)
                {
                    to.add(o);
                }
            }
        }
        else if ((channel == TEAM || channel == PARTY) && teamOf(s) != null)
        {
            to.addAll(teamOf(s).members);
        }
        else
        {
            system(s, "Nobody listens on channel " + channel + " for you");
            return;
        }
        for (GameStandIn.Session o : to)
        {
            o.send(Wire.NO_ID, new Wire.Out(72).i(s.role.id).s(s.role.name).i(channel).s(text));
        }
    }

    /** op 38 (no fields) -> 39 (i teamId): a new team led by the sender. */
    void onCreateTeam(GameStandIn.Session s, Wire.In p) throws IOException
    {
        if (s.role == null)
        {
            s.send(p.requestId, GameStandIn.error("Not in the game"));
            return;
        }
        if (teamOf(s) != null)
        {
            leave(s);
        }
        Team t = new Team(nextTeamId++);
        t.members.add(s);
        t.ready.put(s, 1);
        teams.put(t.id, t);
        s.send(p.requestId, new Wire.Out(39).i(t.id));
    }

    /** op 40 (i teamId, i 0, s "", i targetId): the leader invites a player online. */
    void onInvite(GameStandIn.Session s, Wire.In p) throws IOException
    {
        int teamId = p.i();
        p.i();
        p.s();
        int targetId = p.i();
        Team t = teams.get(teamId);
        GameStandIn.Session target = online(targetId);
        String refusal = null;
        if (t == null || t.members.get(0) != s)
        {
            refusal = "请先创建队伍";
        }
        else if (target == null)
        {
            refusal = "对方不在线";
        }
        else if (teamOf(target) != null)
        {
            refusal = "对方已有队伍";
        }
        else if (t.members.size() >= TEAM_SIZE)
        {
            refusal = "队伍已满";
        }
        if (refusal != null)
        {
            s.send(p.requestId, new Wire.Out(41).i(teamId).b(1).s(refusal));
            return;
        }
        invites.put(target, t);
        target.send(Wire.NO_ID, new Wire.Out(40).i(t.id).i(s.role.id).s(s.role.name).i(0));
        s.send(p.requestId, new Wire.Out(41).i(teamId).b(0).s(""));
    }

    /** op 41 (i teamId, b 0 yes / 1 no, s reason): the invited player's answer. */
    void onAnswer(GameStandIn.Session s, Wire.In p) throws IOException
    {
        int teamId = p.i();
        byte answer = p.b();
        String reason = p.s();
        Team invited = invites.remove(s);
        Team t = teams.get(teamId);
        if (invited == null || t != invited || t.members.size() >= TEAM_SIZE || teamOf(s) != null)
        {
            if (answer == 0)
            {
                s.send(p.requestId, new Wire.Out(43));
            }
            return;
        }
        if (answer != 0)
        {
            system(t.members.get(0), s.role.name + (reason.isEmpty() ? "拒绝了你的邀请" : ": " + reason));
            return;
        }
        t.members.add(s);
        t.ready.put(s, 0);
        Wire.Out list = new Wire.Out(42).i(t.id).b(t.members.size());
        for (GameStandIn.Session m : t.members)
        {
            list.i(m.role.id).b(t.ready.get(m)).s(m.role.name);
        }
        for (GameStandIn.Session m : t.members)
        {
            m.send(m == s ? p.requestId : Wire.NO_ID, list);
        }
    }

    /** op 44 (i teamId, i 0, b v): 0 / 1 the sender's ready flag, 2 the sender leaves. */
    void onTeamState(GameStandIn.Session s, Wire.In p) throws IOException
    {
        p.i();
        p.i();
        byte v = p.b();
        Team t = teamOf(s);
        if (t == null)
        {
            return;
        }
        if (v == 2)
        {
            leave(s);
            return;
        }
        t.ready.put(s, (int) v);
        for (GameStandIn.Session m : t.members)
        {
            m.send(Wire.NO_ID, new Wire.Out(44).i(t.id).i(s.role.id).b(v));
        }
    }

    /** op 58 (i roleId, i on): blocks (1) or unblocks (0) that role for the sender. */
    void onBlock(GameStandIn.Session s, Wire.In p)
    {
        int id = p.i();
        GameStandIn.Role r = game.roleById(id);
        if (p.i() == 0 || r == null)
        {
            s.role.blocked.remove(id);
        }
        else
        {
            s.role.blocked.put(id, r.name);
        }
    }

    /** Takes s out of its team and tells those who stay; a leader leaving ends the team. */
    void leave(GameStandIn.Session s) throws IOException
    {
        Team t = teamOf(s);
        boolean leader = t.members.get(0) == s;
        t.members.remove(s);
        t.ready.remove(s);
        for (GameStandIn.Session m : t.members)
        {
            m.send(Wire.NO_ID, new Wire.Out(44).i(t.id).i(s.role.id).b(2));
        }
        if (leader || t.members.isEmpty())
        {
            teams.remove(t.id);
        }
    }

    /** A session that ended leaves its team. */
    void ended(GameStandIn.Session s)
    {
        invites.remove(s);
        try
        {
            if (teamOf(s) != null)
            {
                leave(s);
            }
        }
        catch (IOException e)
        {
            // a member that is gone too hears nothing
        }
    }

    /** The player record's name list: the role's block list (b n, n x (i id, UTF name)). */
    static void writeBlocked(DataOutputStream d, GameStandIn.Role r) throws IOException
    {
        d.writeByte(r.blocked.size());
        for (Map.Entry<Integer, String> e : r.blocked.entrySet())
        {
            d.writeInt(e.getKey());
            d.writeUTF(e.getValue());
        }
    }

    private void system(GameStandIn.Session to, String text) throws IOException
    {
        to.send(Wire.NO_ID, new Wire.Out(72).i(0).s(SYSTEM_NAME).i(SYSTEM).s(text));
    }

    private GameStandIn.Session online(String name)
    {
        for (GameStandIn.Session o : game.online())
        {
            if (o.role.name.equals(name))
            {
                return o;
            }
        }
        return null;
    }

    private GameStandIn.Session online(int roleId)
    {
        for (GameStandIn.Session o : game.online())
        {
            if (o.role.id == roleId)
            {
                return o;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ for tests

    /** The team s is in, or null. */
    public Team teamOf(GameStandIn.Session s)
    {
        for (Team t : teams.values())
        {
            if (t.members.contains(s))
            {
                return t;
            }
        }
        return null;
    }

    /** The team a role is in, or null. */
    public Team teamOf(String roleName)
    {
        synchronized (game)
        {
            GameStandIn.Session s = online(roleName);
            return s == null ? null : teamOf(s);
        }
    }
}
