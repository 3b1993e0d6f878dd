/*
 * The stand-in server's battles: the monsters on its maps, PvE battles with them (op 45 -> 46 or
 * 48, op 47 -> 49), the rounds of a server-run battle (op 51 / 66 -> 52 / 67), its end and rewards
 * (reply 94), teammates (reply 49), aborts (replies 50 and 61) and PK duels: op 60 -> reply 60 to
 * the player challenged, whose op 63 (refused) comes back to the challenger as reply 63 and whose
 * op 64 (accepted) as reply 59; both then get reply 65 and fight one battle, each on its own side
 * with the other as the enemy: a round waits for both op 66 and its reply 67 reaches both, as each
 * sees it; the winner takes the stake of op 60 from the loser (reply 94 to each). A challenge the
 * stand-in refuses itself (not online, fighting, the stake) is reply 63 at once.
 *
 * Team battles: a team leader's op 45 brings the members following it on its map (SocialStandIn's
 * ready flag 1) into the battle with the same replies 46 and 49, unasked, which their clients join
 * (op 47, answered with 49, which opens their commands); a round waits for the op 51 of every
 * standing player of the side, then its 49 and 52 go to all of them. Each role fights with its pet
 * (BagStandIn's), in PvE and in duels (reply 65 gives it with its command mask).
 *
 * Written from the client's own code (first commit): the monster records as GameScreen.6.loadMap
 * reads them, the battle setup as GameScreen2.7 case 46/49/65 reads it, the round request as
 * GameScreen.7.sendCommand writes it, the sync body as GameScreen.7.readSyncState reads it and the
 * actions as GameScreen.9.updateBattleState plays them. Every enemy list, round result and reward
 * comes from the stand-in's state and the request: damage is the attacker's attack less half the
 * defender's defence, both from level and stats.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BattleStandIn
{
    /** A monster on a map and the pack it fights with. */
    public static final class Monster
    {
        public final int serial;
        public final int mapId;
        public final int tileX, tileY;
        /** zone {x, y, w, h} in tiles where the monster chases the player */
        public final int[] zone;
        /** seconds before it is back after a defeat (the client's variant) */
        public final int respawn;
        public final Foe[] pack;

        Monster(int serial, int mapId, int tileX, int tileY, int[] zone, int respawn, Foe[] pack)
        {
            this.serial = serial;
            this.mapId = mapId;
            this.tileX = tileX;
            this.tileY = tileY;
            this.zone = zone;
            this.respawn = respawn;
            this.pack = pack;
        }
    }

    /** One enemy of a pack: name, level, hp, attack, defence, whether it can be captured. */
    public static final class Foe
    {
        public final String name;
        public final int level, maxHp, attack, defence;
        public final boolean capturable;

        public Foe(String name, int level, int maxHp, int attack, int defence, boolean capturable)
        {
            this.name = name;
            this.level = level;
            this.maxHp = maxHp;
            this.attack = attack;
            this.defence = defence;
            this.capturable = capturable;
        }
    }

    /** A fighter in a running battle. */
    static final class Fighter
    {
        final String name;
        final int id;
        final int level, maxHp, maxMp, attack, defence;
        final boolean capturable;
        int hp, mp;
        /** 0 fighting, 12 dead, 15 captured (off the field) */
        int state;

        Fighter(String name, int id, int level, int hp, int maxHp, int mp, int maxMp, int attack, int defence,
                boolean capturable)
        {
            this.name = name;
            this.id = id;
            this.level = level;
            this.hp = hp;
            this.maxHp = maxHp;
            this.mp = mp;
            this.maxMp = maxMp;
            this.attack = attack;
            this.defence = defence;
            this.capturable = capturable;
        }

        boolean out()
        {
            return state != 0;
        }
    }

    /** One role on the player's side of a battle: its session, fighter, pet and command of the round. */
    static final class Member
    {
        /** the role's connection; a reconnect (op 9) moves it to the new one */
        GameStandIn.Session session;
        final Fighter hero;
        /** the role's pet in the fight, or null */
        final Fighter pet;
        /** this round's op 51: {action, target code, pet action, pet target code}; null until it comes */
        int[] command;
        boolean defending;

        Member(GameStandIn.Session session, Fighter hero, Fighter pet)
        {
            this.session = session;
            this.hero = hero;
            this.pet = pet;
        }
    }

    /** A running battle: the player's side (a team's leader first, as reply 49 lists it) and the foes. */
    static final class Battle
    {
        final int id;
        final Monster monster;
        final List<Member> side = new ArrayList<Member>();
        final Fighter[] foes;
        final boolean pvp;
        GameStandIn.Role rival;
        /** the turn of the round's last op 51 / 66 */
        short turn;
        /** a duel: the same battle as the rival sees it, and the gold its loser pays the winner */
        Battle versus;
        int stake;

        Battle(int id, Monster monster, Fighter[] foes, boolean pvp)
        {
            this.id = id;
            this.monster = monster;
            this.foes = foes;
            this.pvp = pvp;
        }

        Member member(GameStandIn.Role r)
        {
            for (Member m : side)
            {
                if (m.session.role == r)
                {
                    return m;
                }
            }
            return null;
        }

        List<Member> standing()
        {
            List<Member> up = new ArrayList<Member>();
            for (Member m : side)
            {
                if (!m.hero.out())
                {
                    up.add(m);
                }
            }
            return up;
        }
    }

    /**
     * Skills the stand-in knows (ms.d layout): id, name, mp cost, damage. 撕咬 is a pet's, taught by
     * BagStandIn's book 580001.
     */
    public static final int SKILL_FIRE = 101, SKILL_THUNDER = 201, SKILL_BITE = 1;
    private static final Object[][] SKILLS = { { new Integer(SKILL_FIRE), "Fire", new Integer(10), new Integer(40) },
            { new Integer(SKILL_THUNDER), "Thunder", new Integer(500), new Integer(400) },
            { new Integer(SKILL_BITE), "撕咬", new Integer(8), new Integer(12) } };

    /**
     * Monsters of map 1: a lone slime in the north-west corner, a mixed pack in the south-west, and a
     * slime five tiles north-west of the start (its zone off the tests' paths). Each is away 30 s
     * after a defeat: time to read the reward and walk out of its zone. The low byte of a serial is
     * the monster's type (1 the slime's form).
     */
    private static final Monster[] MONSTERS = {
            new Monster(0x2001, 1, 4, 4, new int[] { 0, 0, 9, 9 }, 30,
                    new Foe[] { new Foe("Slime", 3, 30, 8, 2, true) }),
            new Monster(0x2002, 1, 4, 24, new int[] { 0, 20, 9, 9 }, 30,
                    new Foe[] { new Foe("Rat", 5, 200, 6, 4, true), new Foe("Wolf", 12, 200, 6, 4, true),
                            new Foe("Drake", 30, 400, 6, 4, true) }),
            new Monster(0x2101, 1, 11, 10, new int[] { 9, 8, 5, 5 }, 30,
                    new Foe[] { new Foe("Slime", 3, 30, 8, 2, true) }) };

    private final GameStandIn game;
    private final Map<GameStandIn.Role, Battle> battles = new HashMap<GameStandIn.Role, Battle>();
    /** the hp and mp roles keep between battles (maximum when not known) */
    private final Map<GameStandIn.Role, int[]> vitals = new HashMap<GameStandIn.Role, int[]>();
    private final Map<Integer, Long> deadUntil = new HashMap<Integer, Long>();
    /** monster serial -> the player fighting it */
    private final Map<Integer, String> engaged = new HashMap<Integer, String>();
    /** challenged role -> {the challenger's session, its op 60's request id, the stake} */
    private final Map<GameStandIn.Role, Object[]> challenges = new HashMap<GameStandIn.Role, Object[]>();
    private int nextBattle = 1;
    /** a test asks for a sync of another battle id ahead of the next round's */
    public volatile boolean strayNextRound;
    /**
     * a test asks for the team lists (reply 49) and syncs from now on to forbid the players' own
     * choice, for themselves and their pets (their clients send defend)
     */
    public volatile boolean forbidChoice;
    public final List<String> log = new ArrayList<String>();

    BattleStandIn(GameStandIn game)
    {
        this.game = game;
    }

    // ------------------------------------------------------------------ map data

    public static Monster monster(int serial)
    {
        for (Monster m : MONSTERS)
        {
            if (m.serial == serial)
            {
                return m;
            }
        }
        return null;
    }

    /** The monster part of map_0.m of package mapId, as GameScreen.loadMap reads it. */
    static byte[] monsterSection(int mapId)
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            List<Monster> here = new ArrayList<Monster>();
            for (Monster m : MONSTERS)
            {
                if (m.mapId == mapId)
                {
                    here.add(m);
                }
            }
            d.writeShort(here.size());
            for (Monster m : here)
            {
                d.writeInt(m.serial);
                d.writeShort(m.serial & 0xFF); // typeId
                d.writeByte(0x80); // active
                d.writeShort(m.respawn);
                d.writeByte(m.tileX);
                d.writeByte(m.tileY);
                d.writeByte(m.pack[0].level);
                d.writeByte(10 << 3 | 2); // sight 5 tiles, touch 1 tile
                for (int z : m.zone)
                {
                    d.writeByte(z);
                }
                d.writeByte(0); // waypoints
                d.writeByte(0); // spans
            }
            d.flush();
            return b.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Skill templates (ms.d layout, GameData.loadData): one group per skill, one level each. */
    static byte[] skillTemplates()
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(SKILLS.length);
            for (int k = 0; k < SKILLS.length; k++)
            {
                d.writeByte(1); // type
                d.writeUTF((String) SKILLS[k][1]);
                d.writeByte(k + 1); // category
                d.writeInt(0);
                d.writeByte(1); // levels
                d.writeShort(((Integer) SKILLS[k][0]).intValue());
                d.writeByte(1); // level
                d.writeInt(((Integer) SKILLS[k][3]).intValue()); // effect
                d.writeInt(1); // target flag: an enemy
                d.writeByte(0);
                d.writeShort(((Integer) SKILLS[k][2]).intValue()); // mp cost
                d.writeShort(0);
            }
            d.flush();
            return b.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] skill(int id)
    {
        for (Object[] s : SKILLS)
        {
            if (((Integer) s[0]).intValue() == id)
            {
                return s;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ dispatch

    /** The battle ops; false for any other op. */
    boolean dispatch(GameStandIn.Session s, Wire.In p) throws IOException
    {
        switch (p.command)
        {
            case 45:
                onStart(s, p);
                return true;
            case 47:
                onConfirm(s, p);
                return true;
            case 51:
            case 66:
                onRound(s, p);
                return true;
            case 34:
                onLocalEnd(s, p);
                return true;
            case 60:
                onChallenge(s, p);
                return true;
            case 63:
                onRefuse(s, p);
                return true;
            case 64:
                onAccept(s, p);
                return true;
            default:
                return false;
        }
    }

    private void note(String line)
    {
        synchronized (log)
        {
            log.add(line);
        }
    }

    private int[] vitalsOf(GameStandIn.Role r)
    {
        int[] v = vitals.get(r);
        if (v == null)
        {
            v = new int[] { r.maxHp, r.maxMp };
            vitals.put(r, v);
        }
        return v;
    }

    /** The role's pet (BagStandIn's, its focus pet) as a fighter; null when it has none. */
    private static Fighter petOf(GameStandIn.Role r)
    {
        BagStandIn.Pet p = BagStandIn.bag(r).pet;
        return p == null ? null
                : new Fighter(p.name, p.uid, p.level, p.hp, p.maxHp(), p.mp, p.maxMp(), 10 + p.level, 5, false);
    }

    /** The role as a fighter: attack and defence from its level and stats. */
    private Fighter fighterOf(GameStandIn.Role r)
    {
        int[] v = vitalsOf(r);
        return new Fighter(r.name, r.id, r.level, v[0], r.maxHp, v[1], r.maxMp, 15 + 2 * r.level,
                5 + 2 * r.level, false);
    }

    /**
     * op 45 (i team, i monster serial) -> 46 (i battle id, i kind, b n, n x enemy) and the team
     * list 49; or 48 (b 1, s reason) when the monster is not there to fight.
     */
    void onStart(GameStandIn.Session s, Wire.In p) throws IOException
    {
        p.i(); // team
        int serial = p.i();
        Monster m = monster(serial);
        String refusal = null;
        Long until = deadUntil.get(serial);
        if (s.role == null)
        {
            refusal = "Not in the world";
        }
        else if (m == null)
        {
            refusal = "No monster " + serial;
        }
        else if (engaged.containsKey(serial) && !deserted(serial))
        {
            refusal = m.pack[0].name + " is fighting " + engaged.get(serial);
        }
        else if (until != null && until.longValue() > System.currentTimeMillis())
        {
            refusal = m.pack[0].name + " is not back yet";
        }
        if (refusal != null)
        {
            note("refused " + serial + ": " + refusal);
            s.send(p.requestId, new Wire.Out(48).b(1).s(refusal));
            return;
        }
        Fighter[] foes = new Fighter[m.pack.length];
        for (int k = 0; k < foes.length; k++)
        {
            Foe f = m.pack[k];
            foes[k] = new Fighter(f.name, 0, f.level, f.maxHp, f.maxHp, 10 + f.level, 10 + f.level, f.attack, f.defence,
                    f.capturable);
        }
        Battle b = new Battle(nextBattle++, m, foes, false);
        for (GameStandIn.Session joining : sideOf(s))
        {
            b.side.add(new Member(joining, fighterOf(joining.role), petOf(joining.role)));
            battles.put(joining.role, b);
            if (joining != s)
            {
                note(joining.role.name + " joins battle " + b.id);
            }
        }
        engaged.put(serial, s.role.name);
        note("battle " + b.id + " with " + serial);
        Wire.Out setup = new Wire.Out(46).i(b.id).i(1).b(foes.length);
        for (int k = 0; k < foes.length; k++)
        {
            Fighter f = foes[k];
            setup.i(f.hp).i(f.mp).i(f.maxHp).i(f.maxMp).i(m.serial & 0xFF).s(f.name).h(f.level)
                    .b(f.capturable ? 1 : 0).b(-1).i(0).i(0).i(0).i(0).s("").h(0).b(0);
        }
        // the members get the same setup unasked, which makes their clients join; the team list
        // carries each player's command mask (0: every command open)
        for (Member j : b.side)
        {
            j.session.send(j.session == s ? p.requestId : Wire.NO_ID, setup, teammates(b));
        }
    }

    /**
     * Whether the monster's battle has lost every player with the link (none came back with op 9);
     * such a battle is dropped and the monster is free again.
     */
    private boolean deserted(int serial)
    {
        for (Battle b : battles.values())
        {
            if (b.monster != null && b.monster.serial == serial)
            {
                for (Member m : b.side)
                {
                    if (!gone(m))
                    {
                        return false;
                    }
                }
                for (Member m : b.side)
                {
                    leave(m.session.role);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A fresh entry (op 7): the role leaves a battle it lost with the link; the monster is free
     * again once no player of its side is left in it.
     */
    void leave(GameStandIn.Role r)
    {
        Battle b = battles.remove(r);
        if (b != null && !battles.containsValue(b) && b.monster != null)
        {
            engaged.remove(b.monster.serial);
            note("left " + b.id);
        }
    }

    /** A reconnect (op 9): the role's place in its battle goes over to the new session. */
    void rejoin(GameStandIn.Session s)
    {
        Battle b = battles.get(s.role);
        Member m = b == null ? null : b.member(s.role);
        if (m != null)
        {
            m.session = s;
        }
    }

    /**
     * The player's side: the player and, when it leads a team, the members following it (ready
     * flag 1) on its map who are not fighting, up to the client's three ally slots.
     */
    private List<GameStandIn.Session> sideOf(GameStandIn.Session s)
    {
        List<GameStandIn.Session> side = new ArrayList<GameStandIn.Session>();
        side.add(s);
        SocialStandIn.Team t = game.social().teamOf(s);
        for (int k = 1; t != null && t.members.get(0) == s && k < t.members.size() && side.size() < 3; k++)
        {
            GameStandIn.Session m = t.members.get(k);
            if (Integer.valueOf(1).equals(t.ready.get(m)) && m.role != null && m.role.mapKey == s.role.mapKey
                    && !battles.containsKey(m.role))
            {
                side.add(m);
            }
        }
        return side;
    }

    /**
     * Reply 49: i, i, b n, n x {i id, i hp, i mp, i maxHp, i maxMp, b, i state (mask << 16), z may
     * act, b pet type (-1 none), i, i, i, i, s, i, z}; the side in order, the leader first.
     */
    private Wire.Out teammates(Battle b)
    {
        Wire.Out o = new Wire.Out(49).i(b.id).i(0).b(b.side.size());
        for (Member m : b.side)
        {
            Fighter h = m.hero;
            o.i(h.id).i(h.hp).i(h.mp).i(h.maxHp).i(h.maxMp).b(0).i(h.state).bool(!forbidChoice);
            pet(o, m.pet);
        }
        return o;
    }

    /**
     * A pet's fields of replies 49 and 65: b type (-1 none), i hp, i mp, i maxHp, i maxMp, s name,
     * i state, z may act.
     */
    private void pet(Wire.Out o, Fighter pet)
    {
        if (pet == null)
        {
            o.b(-1).i(0).i(0).i(0).i(0).s("").i(0).bool(true);
        }
        else
        {
            o.b(1).i(pet.hp).i(pet.mp).i(pet.maxHp).i(pet.maxMp).s(pet.name).i(pet.state).bool(!forbidChoice);
        }
    }

    /**
     * op 47 (i battle id, i kind, i player id): the player is in -> the team list 49 again, which
     * opens the commands a member's client closed when it built its battle screen for reply 46.
     */
    void onConfirm(GameStandIn.Session s, Wire.In p) throws IOException
    {
        int id = p.i();
        p.i();
        int player = p.i();
        note("confirmed " + id + " by " + player);
        Battle b = s.role == null ? null : battles.get(s.role);
        if (b != null && b.id == id)
        {
            s.send(p.requestId, teammates(b));
        }
    }

    /**
     * op 51 / 66 (i battle id, h turn, i action, b target code, i pet action, b pet target) -> 52 /
     * 67 once every standing player of the side has sent its command: each player's action and its
     * pet's, then each enemy standing hits a standing player (the blows shared out in turn); the team
     * list (reply 49) and the sync body of GameScreen.readSyncState with the end status go to every
     * player of the side. A duel's round waits for both players (duelRound).
     */
    void onRound(GameStandIn.Session s, Wire.In p) throws IOException
    {
        int id = p.i();
        short turn = p.h();
        int action = p.i();
        byte target = p.b();
        int petAction = p.i();
        byte petTarget = p.b();
        Battle b = s.role == null ? null : battles.get(s.role);
        if (b == null || b.id != id)
        {
            s.send(p.requestId, GameStandIn.error("No battle " + id));
            return;
        }
        Member me = b.member(s.role);
        me.command = new int[] { action, target, petAction, petTarget };
        note("round " + turn + " action " + (short) action + " target " + target
                + (me.pet == null ? "" : " pet " + petAction + " target " + petTarget));
        b.turn = turn;
        round(s, p.requestId, b);
    }

    /**
     * A connection's end: a round that now has the commands of every player still there is
     * resolved, as if the last of them came now (a duel's in the rival's view).
     */
    void ended(GameStandIn.Session s)
    {
        Battle b = s.role == null ? null : battles.get(s.role);
        if (b == null)
        {
            return;
        }
        b = b.versus != null ? b.versus : b;
        for (Member m : b.side)
        {
            if (m.command != null && !gone(m))
            {
                try
                {
                    round(m.session, Wire.NO_ID, b);
                }
                catch (IOException e)
                {
                    // that player is gone too
                }
                return;
            }
        }
    }

    /** The round of battle b once every standing player's command is in; s's request gets the reply. */
    private void round(GameStandIn.Session s, int requestId, Battle b) throws IOException
    {
        short turn = b.turn;
        List<Member> up = b.standing();
        if (b.versus != null)
        {
            up.addAll(b.versus.standing()); // a duel round waits for the rival's op 66 too
        }
        for (Member m : up)
        {
            if (m.command == null && !gone(m))
            {
                return; // the round waits for the side's other commands (not for a player who left)
            }
        }
        if (b.versus != null)
        {
            duelRound(s, requestId, b, turn);
            return;
        }
        List<int[]> actions = new ArrayList<int[]>();
        int status = 0;
        for (int k = 0; k < b.side.size() && status == 0; k++)
        {
            status = up.contains(b.side.get(k)) && b.side.get(k).command != null ? act(b, k, actions) : 0;
        }
        if (status == 0 && allOut(b.foes))
        {
            status = 1;
        }
        for (int k = 0; status == 0 && k < b.foes.length; k++)
        {
            Fighter f = b.foes[k];
            if (f.out())
            {
                continue;
            }
            up = b.standing();
            Member m = up.get(k % up.size());
            int damage = Math.max(1, f.attack - m.hero.defence / 2);
            if (m.defending)
            {
                damage = Math.max(1, damage / 2);
            }
            m.hero.hp = Math.max(0, m.hero.hp - damage);
            if (m.hero.hp == 0)
            {
                m.hero.state = 12;
            }
            actions.add(hit(1, k, 0, b.side.indexOf(m), -1, 0, damage, m.hero.state));
            if (b.standing().isEmpty())
            {
                status = 2;
            }
        }
        Wire.Out sync = sync(b, turn, actions, status);
        Wire.Out stray = null;
        if (strayNextRound)
        {
            strayNextRound = false;
            stray = new Wire.Out(b.pvp ? 67 : 52).b(0).i(b.id + 1000).h(turn).b(0);
            stray.b(1).i(12).i(1).i(1).bool(true).i(0).s("").i(0).i(0).i(0).bool(true).s("");
        }
        for (Member m : b.side)
        {
            m.command = null;
            int to = m.session == s ? requestId : Wire.NO_ID;
            if (gone(m))
            {
                continue;
            }
            if (stray != null)
            {
                m.session.send(to, stray);
            }
            m.session.send(to, teammates(b), sync);
        }
        if (status != 0)
        {
            end(b, status);
        }
    }

    /** Reply 52 / 67: the round's actions, the records, the end status (and the monster on a PvE win). */
    private Wire.Out sync(Battle b, short turn, List<int[]> actions, int status)
    {
        Wire.Out sync = new Wire.Out(b.pvp ? 67 : 52).b(0).i(b.id).h(turn).b(actions.size());
        for (int[] a : actions)
        {
            sync.ints(a);
        }
        records(sync, b);
        sync.b(status);
        if (status == 1 && !b.pvp)
        {
            sync.i(b.monster.serial);
        }
        return sync;
    }

    /**
     * A duel round, both op 66 in (or the rival gone): the player who sent first acts first, then
     * the other if still standing; each gets the team list and reply 67 in its own view (the
     * rival's actions mirrored) with its own end status: 1 won, 2 lost, 4 a flight ended it.
     */
    private void duelRound(GameStandIn.Session s, int requestId, Battle b, short turn) throws IOException
    {
        Battle[] views = { b.versus, b };
        List<List<int[]>> acts = new ArrayList<List<int[]>>();
        for (Battle v : views)
        {
            Member m = v.side.get(0);
            m.defending = m.command != null && (short) m.command[0] == -4;
            acts.add(new ArrayList<int[]>());
        }
        boolean fled = false;
        for (int k = 0; k < 2; k++)
        {
            Member m = views[k].side.get(0);
            if (!fled && !m.hero.out() && m.command != null)
            {
                fled = act(views[k], 0, acts.get(k)) == 4;
            }
        }
        for (int k = 0; k < 2; k++)
        {
            Battle v = views[k];
            Member m = v.side.get(0);
            int status = fled ? 4 : allOut(v.foes) ? 1 : m.hero.out() ? 2 : 0;
            List<int[]> seen = new ArrayList<int[]>();
            for (int j = 0; j < 2; j++)
            {
                for (int[] a : acts.get(j))
                {
                    seen.add(j == k ? a : mirror(a));
                }
            }
            m.command = null;
            if (!gone(m))
            {
                m.session.send(m.session == s ? requestId : Wire.NO_ID, teammates(v), sync(v, turn, seen, status));
            }
            if (status != 0)
            {
                end(v, status);
            }
        }
    }

    /** An action as the rival sees it: the sides swapped (players 0 and enemies 1, their pets 3 and 4). */
    private static int[] mirror(int[] a)
    {
        int[] swap = { 1, 0, 2, 4, 3 };
        int[] m = a.clone();
        m[0] = swap[a[0]];
        m[2] = swap[a[2]];
        return m;
    }

    /** Whether the member's connection has ended. */
    private boolean gone(Member m)
    {
        return !game.online().contains(m.session);
    }

    /**
     * Side member k's command: its player's action (attack, skill, defend, flee, capture, item),
     * then its pet's (attack or skill); 4 when a flight takes the side away, else 0.
     */
    private int act(Battle b, int k, List<int[]> actions) throws IOException
    {
        Member m = b.side.get(k);
        Fighter hero = m.hero;
        int code = (short) m.command[0];
        byte target = (byte) m.command[1];
        int status = 0;
        m.defending = false;
        if (code == -1 || code > 0)
        {
            Fighter foe = foeAt(b, target);
            Object[] sk = code > 0 ? skill(code) : null;
            if (foe != null && (code == -1 || sk != null && hero.mp >= ((Integer) sk[2]).intValue()))
            {
                int damage;
                if (sk == null)
                {
                    damage = Math.max(1, hero.attack - foe.defence / 2);
                    if (b.versus != null && b.versus.side.get(0).defending)
                    {
                        damage = Math.max(1, damage / 2); // a duel's rival defends
                    }
                }
                else
                {
                    hero.mp -= ((Integer) sk[2]).intValue();
                    damage = ((Integer) sk[3]).intValue();
                }
                foe.hp = Math.max(0, foe.hp - damage);
                if (foe.hp == 0)
                {
                    foe.state = 12;
                }
                actions.add(hit(0, k, 1, -target - 1, sk == null ? -1 : code, sk == null ? 0 : 1, damage, foe.state));
            }
        }
        else if (code == -4)
        {
            m.defending = true;
        }
        else if (code == -3)
        {
            // flight works when the player's level is at least the standing enemies' average
            int levels = 0;
            int standing = 0;
            for (Fighter f : b.foes)
            {
                if (!f.out())
                {
                    levels += f.level;
                    standing++;
                }
            }
            boolean away = hero.level * standing >= levels;
            int[] a = new int[16];
            a[1] = k;
            a[4] = -3;
            a[5] = 13;
            a[6] = 1;
            a[7] = 1;
            a[9] = away ? 0 : 1;
            actions.add(a);
            if (away)
            {
                status = 4;
            }
        }
        else if (code == -5)
        {
            Fighter foe = foeAt(b, target);
            if (foe != null)
            {
                boolean caught = foe.capturable && foe.level <= hero.level && foe.level >= 11 && !b.pvp;
                // kind 2: "miss" when it fails; field 10 at 15 takes the caught monster off the field
                int[] a = new int[16];
                a[1] = k;
                a[2] = 1;
                a[3] = -target - 1;
                a[4] = -5;
                a[5] = 2;
                a[6] = 1;
                a[7] = 1;
                a[9] = caught ? 0 : 1;
                a[10] = caught ? 15 : 0;
                actions.add(a);
                if (caught)
                {
                    foe.state = 15;
                    caught(m.session, foe);
                }
            }
        }
        else if (code == -2)
        {
            // an item: its id in the high half; the stand-in's items restore 30 hp
            hero.hp = Math.min(hero.maxHp, hero.hp + 30);
        }
        Fighter bitten = foeAt(b, (byte) m.command[3]);
        int petCode = (short) m.command[2];
        Object[] petSkill = petCode > 0 ? skill(petCode) : null;
        if (status == 0 && m.pet != null && !m.pet.out() && bitten != null
                && (petCode == -1 || petSkill != null && m.pet.mp >= ((Integer) petSkill[2]).intValue()))
        {
            int damage = Math.max(1, m.pet.attack - bitten.defence / 2);
            if (petSkill != null)
            {
                m.pet.mp -= ((Integer) petSkill[2]).intValue();
                damage = ((Integer) petSkill[3]).intValue();
            }
            bitten.hp = Math.max(0, bitten.hp - damage);
            if (bitten.hp == 0)
            {
                bitten.state = 12;
            }
            actions.add(hit(3, k, 1, -m.command[3] - 1, petSkill == null ? -1 : petCode, petSkill == null ? 0 : 1,
                    damage, bitten.state));
        }
        return status;
    }

    /** Reply 94 block 3 (type 1 items, the pet tab): the captured pet as one entry. */
    private void caught(GameStandIn.Session s, Fighter foe) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(3);
        d.writeByte(1);
        d.writeUTF(foe.name);
        d.writeByte(1);
        d.flush();
        note("captured " + foe.name);
        s.send(Wire.NO_ID, new Wire.Out(94).b(0).b(1).bytes(b.toByteArray()));
    }

    private static boolean allOut(Fighter[] fs)
    {
        for (Fighter f : fs)
        {
            if (f != null && !f.out())
            {
                return false;
            }
        }
        return true;
    }

    /** The enemy a target code names (-1 is slot 0); null when it is not a standing enemy. */
    private static Fighter foeAt(Battle b, byte target)
    {
        int slot = -target - 1;
        if (target >= 0 || slot >= b.foes.length || b.foes[slot].out())
        {
            return null;
        }
        return b.foes[slot];
    }

    /** An action of updateBattleState: a melee (kind 0) or cast (kind 1) hit for damage. */
    private static int[] hit(int side, int slot, int targetSide, int targetSlot, int skill, int kind, int damage,
            int targetState)
    {
        int[] a = new int[16];
        a[0] = side;
        a[1] = slot;
        a[2] = targetSide;
        a[3] = targetSlot;
        a[4] = skill;
        a[5] = kind;
        a[6] = kind == 0 ? 0 : 1;
        a[7] = kind == 0 ? 0 : 1;
        a[10] = targetState;
        a[14] = -damage;
        return a;
    }

    /**
     * The sync records: each player of the side (slot 1, 2, ...) with its pet, then each enemy (slot
     * -1, -2, ...), a duel's rival with its pet.
     */
    private void records(Wire.Out sync, Battle b)
    {
        for (int k = 0; k < b.side.size(); k++)
        {
            Fighter h = b.side.get(k).hero;
            Fighter pet = b.side.get(k).pet;
            pet = pet == null ? new Fighter("", 0, 0, 0, 0, 0, 0, 0, 0, false) : pet;
            sync.b(k + 1).i(h.state).i(h.hp).i(h.mp).bool(!forbidChoice).i(0).s("").i(pet.hp).i(pet.mp).i(pet.state)
                    .bool(!forbidChoice).s("");
        }
        for (int k = 0; k < b.foes.length; k++)
        {
            Fighter f = b.foes[k];
            Fighter pet = b.versus == null ? null : b.versus.side.get(0).pet;
            pet = pet == null ? new Fighter("", 0, 0, 0, 0, 0, 0, 0, 0, false) : pet;
            sync.b(-k - 1).i(f.state).i(f.hp).i(f.mp).bool(true).i(0).s("").i(pet.hp).i(pet.mp).i(pet.state).bool(true)
                    .s("");
        }
    }

    /**
     * The end: the monster is away for its respawn time, each role of the side and its pet keep
     * their hp (full again when knocked out) and a win brings each reply 94 with the experience,
     * the level and the gold; a duel's stake is the winner's gold and the loser's loss (reply 94
     * with the gold going down).
     */
    private void end(Battle b, int status) throws IOException
    {
        note("end " + b.id + " status " + status);
        if (b.monster != null)
        {
            engaged.remove(b.monster.serial);
            if (status == 1)
            {
                deadUntil.put(b.monster.serial, System.currentTimeMillis() + b.monster.respawn * 1000L);
            }
        }
        int exp = 0;
        for (Fighter f : b.foes)
        {
            exp += 40 * f.level;
        }
        for (Member m : b.side)
        {
            GameStandIn.Role r = m.session.role;
            battles.remove(r, b);
            int[] v = vitalsOf(r);
            v[0] = m.hero.hp == 0 ? r.maxHp : m.hero.hp;
            v[1] = m.hero.mp;
            BagStandIn.Pet pet = BagStandIn.bag(r).pet;
            if (m.pet != null && pet != null)
            {
                pet.hp = m.pet.hp == 0 ? pet.maxHp() : m.pet.hp;
                pet.mp = m.pet.mp;
            }
            if (status == 1 && !gone(m))
            {
                reward(m.session, r, exp, b.pvp ? b.stake : exp / 2);
            }
            else if (status == 2 && b.pvp && gone(m))
            {
                r.gold -= b.stake;
            }
            else if (status == 2 && b.pvp)
            {
                reward(m.session, r, 0, -b.stake);
            }
        }
    }

    /** Reply 94 block 1: code 5 exp, code 4 level (on a level up), code 6 gold gained. */
    private void reward(GameStandIn.Session s, GameStandIn.Role r, int exp, int gold) throws IOException
    {
        r.exp += exp;
        r.gold += gold;
        boolean up = false;
        while (r.exp >= 100 * r.level)
        {
            r.exp -= 100 * r.level;
            r.level++;
            up = true;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeByte(up ? 3 : 2);
        d.writeByte(5);
        d.writeInt(r.exp);
        if (up)
        {
            d.writeByte(4);
            d.writeInt(r.level);
        }
        d.writeByte(6);
        d.writeInt(gold);
        d.flush();
        note("reward " + exp + " exp, " + gold + " gold" + (up ? ", level " + r.level : ""));
        s.send(Wire.NO_ID, new Wire.Out(94).b(0).b(1).bytes(b.toByteArray()));
    }

    /**
     * op 34 (b result, i hp, i mp, i pet hp, i pet mp, i monster serial, b n, n x (i unit, b state),
     * long stats): the end of a battle the client ran itself; a win (1) is rewarded like a server-run
     * one.
     */
    void onLocalEnd(GameStandIn.Session s, Wire.In p) throws IOException
    {
        byte result = p.b();
        int hp = p.i();
        int mp = p.i();
        p.i();
        p.i();
        int serial = p.i();
        note("local end " + result + " with " + serial);
        Monster m = monster(serial);
        if (s.role == null || m == null)
        {
            return;
        }
        int[] v = vitalsOf(s.role);
        v[0] = result == 2 ? s.role.maxHp : hp;
        v[1] = mp;
        if (result == 1)
        {
            int exp = 0;
            for (Foe f : m.pack)
            {
                exp += 40 * f.level;
            }
            deadUntil.put(serial, System.currentTimeMillis() + m.respawn * 1000L);
            reward(s, s.role, exp, exp / 2);
        }
    }

    // ------------------------------------------------------------------ aborts

    /** Another player (name) fights the monster: op 45 for it is refused until the battle ends. */
    public void engage(int serial, String name)
    {
        synchronized (game)
        {
            engaged.put(serial, name);
        }
    }

    /** Reply 50 (battle aborted), or 61 (i opponent), to the role's side; its battle is dropped. */
    public void abort(String roleName, boolean withReply61) throws IOException
    {
        synchronized (game)
        {
            GameStandIn.Role r = game.role(roleName);
            Battle b = battles.get(r);
            List<GameStandIn.Session> to = new ArrayList<GameStandIn.Session>();
            if (b == null)
            {
                to.add(game.sessionOf(r));
            }
            else
            {
                for (Member m : b.side)
                {
                    battles.remove(m.session.role);
                    to.add(m.session);
                }
                if (b.monster != null)
                {
                    engaged.remove(b.monster.serial);
                }
            }
            note("abort " + roleName);
            for (GameStandIn.Session s : to)
            {
                s.send(Wire.NO_ID, withReply61 ? new Wire.Out(61).i(b == null || b.rival == null ? 0 : b.rival.id)
                        : new Wire.Out(50));
            }
        }
    }

    // ------------------------------------------------------------------ PK duels

    /** op 63 (b, s reason, i challenger): the challenge refused; reply 63 with the reason to the challenger. */
    void onRefuse(GameStandIn.Session s, Wire.In p) throws IOException
    {
        p.b();
        String reason = p.s();
        int challenger = p.i();
        note("refused " + challenger + ": " + reason);
        Object[] c = challenge(s, challenger);
        if (c != null)
        {
            ((GameStandIn.Session) c[0]).send((Integer) c[1], new Wire.Out(63).b(1).s(reason).i(s.role.id));
        }
    }

    /** op 64 (i challenger, i level): the challenge accepted; reply 59 to the challenger, the duel to both. */
    void onAccept(GameStandIn.Session s, Wire.In p) throws IOException
    {
        int challenger = p.i();
        p.i();
        Object[] c = challenge(s, challenger);
        if (c == null)
        {
            s.send(p.requestId, GameStandIn.error("挑战已取消"));
            return;
        }
        GameStandIn.Session cs = (GameStandIn.Session) c[0];
        note("accepted " + cs.role.name);
        cs.send((Integer) c[1], new Wire.Out(59).i(s.role.id));
        duel(cs, s, (Short) c[2]);
    }

    /** The challenge to s's role from the role of id challenger (session, op 60's request id), taken; or null. */
    private Object[] challenge(GameStandIn.Session s, int challenger)
    {
        Object[] c = challenges.get(s.role);
        if (c == null || ((GameStandIn.Session) c[0]).role == null || ((GameStandIn.Session) c[0]).role.id != challenger)
        {
            return null;
        }
        return challenges.remove(s.role);
    }

    /**
     * op 60 (i, s, i target, i level, h stake, i) -> reply 60 (i 0, s name, i 0, h level, h stake,
     * i id) to the target, who answers; or 63 (b 1, s reason, i target) when the target is not
     * online, is fighting or the stake is beyond the gold.
     */
    void onChallenge(GameStandIn.Session s, Wire.In p) throws IOException
    {
        p.i();
        p.s();
        int target = p.i();
        p.i();
        short stake = p.h();
        p.i();
        GameStandIn.Role rival = game.roleById(target);
        GameStandIn.Session to = rival == null ? null : game.sessionOf(rival);
        String refusal = null;
        if (s.role == null || to == null || rival == s.role)
        {
            refusal = "对方不在线";
        }
        else if (battles.containsKey(rival) || battles.containsKey(s.role))
        {
            refusal = "对方正在战斗";
        }
        else if (stake > s.role.gold || stake > rival.gold)
        {
            refusal = "金钱不够赌注";
        }
        if (refusal != null)
        {
            note("challenge refused: " + refusal);
            s.send(p.requestId, new Wire.Out(63).b(1).s(refusal).i(target));
            return;
        }
        challenges.put(rival, new Object[] { s, p.requestId, stake });
        to.send(Wire.NO_ID, new Wire.Out(60).i(0).s(s.role.name).i(0).h(s.role.level).h(stake).i(s.role.id));
        note("challenge " + s.role.name + " -> " + rival.name);
    }

    /**
     * The duel of sessions c and s: one battle, seen by each player with itself on its side and the
     * other (the same fighters) as the enemy, under the rival's id as the client's battle id; reply
     * 65 to each: i opponent, b n, n x own ids, then the own side and the rival's, with their pets.
     */
    private void duel(GameStandIn.Session c, GameStandIn.Session s, int stake) throws IOException
    {
        Member[] m = { new Member(c, fighterOf(c.role), petOf(c.role)),
                new Member(s, fighterOf(s.role), petOf(s.role)) };
        Battle[] views = new Battle[2];
        for (int k = 0; k < 2; k++)
        {
            Member own = m[k];
            Member other = m[1 - k];
            views[k] = new Battle(other.hero.id, null, new Fighter[] { other.hero }, true);
            views[k].rival = other.session.role;
            views[k].stake = stake;
            views[k].side.add(own);
            battles.put(own.session.role, views[k]);
            Wire.Out start = new Wire.Out(65).i(other.hero.id).b(1).i(own.hero.id);
            side(start, own.session.role, own.hero, own.pet);
            side(start, other.session.role, other.hero, other.pet);
            own.session.send(Wire.NO_ID, start);
            note("duel " + own.session.role.name + " vs " + other.session.role.name + " for " + stake);
        }
        views[0].versus = views[1];
        views[1].versus = views[0];
    }

    /** A side block of reply 65: the fighter, then its pet (the player's own pet gets its command mask). */
    private void side(Wire.Out o, GameStandIn.Role r, Fighter f, Fighter pet)
    {
        o.b(1).i(r.id).s(r.name).i(f.hp).i(f.mp).i(f.maxHp).i(f.maxMp).b(r.gender).b(0).i(0).bool(!forbidChoice);
        pet(o, pet);
    }

    public List<String> log()
    {
        synchronized (log)
        {
            return new ArrayList<String>(log);
        }
    }
}
