/*
 * The stand-in server's battles: the monsters on its maps, PvE battles with them (op 45 -> 46 or
 * 48, op 47), the rounds of a server-run battle (op 51 / 66 -> 52 / 67), its end and rewards
 * (reply 94), teammates (reply 49), aborts (replies 50 and 61) and PK duels: op 60 -> reply 60 to
 * the player challenged, whose op 63 (refused) comes back to the challenger as reply 63 and whose
 * op 64 (accepted) as reply 59; both then get reply 65 and each fights the other's stats. A
 * challenge the stand-in refuses itself (not online, fighting, the stake) is reply 63 at once.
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
        /** 0 fighting, 12 dead, 13 captured */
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

    /** A running battle of one role. */
    static final class Battle
    {
        final int id;
        final GameStandIn.Role role;
        final Monster monster;
        final Fighter hero;
        final Fighter[] foes;
        /** the player's pet in the fight, or null */
        Fighter pet;
        final boolean pvp;
        GameStandIn.Role rival;
        /** whether the server lets the player choose (false: the client sends defend) */
        boolean mayAct = true;

        Battle(int id, GameStandIn.Role role, Monster monster, Fighter hero, Fighter[] foes, boolean pvp)
        {
            this.id = id;
            this.role = role;
            this.monster = monster;
            this.hero = hero;
            this.foes = foes;
            this.pvp = pvp;
        }
    }

    /** Skills the stand-in knows (ms.d layout): id, name, mp cost, damage. */
    public static final int SKILL_FIRE = 101, SKILL_THUNDER = 201;
    private static final Object[][] SKILLS = { { new Integer(SKILL_FIRE), "Fire", new Integer(10), new Integer(40) },
            { new Integer(SKILL_THUNDER), "Thunder", new Integer(500), new Integer(400) } };

    /** Monsters of map 1: a lone slime in the north-west corner, a mixed pack in the south-west. */
    private static final Monster[] MONSTERS = {
            new Monster(0x2001, 1, 4, 4, new int[] { 0, 0, 9, 9 }, 3,
                    new Foe[] { new Foe("Slime", 3, 30, 8, 2, true) }),
            new Monster(0x2002, 1, 4, 24, new int[] { 0, 20, 9, 9 }, 3,
                    new Foe[] { new Foe("Rat", 5, 200, 6, 4, true), new Foe("Wolf", 12, 200, 6, 4, true),
                            new Foe("Drake", 30, 400, 6, 4, true) }) };

    private final GameStandIn game;
    private final Map<GameStandIn.Role, Battle> battles = new HashMap<GameStandIn.Role, Battle>();
    /** the hp and mp roles keep between battles (maximum when not known) */
    private final Map<GameStandIn.Role, int[]> vitals = new HashMap<GameStandIn.Role, int[]>();
    private final Map<Integer, Long> deadUntil = new HashMap<Integer, Long>();
    /** monster serial -> the player fighting it */
    private final Map<Integer, String> engaged = new HashMap<Integer, String>();
    /** challenged role -> {the challenger's session, its op 60's request id} */
    private final Map<GameStandIn.Role, Object[]> challenges = new HashMap<GameStandIn.Role, Object[]>();
    private int nextBattle = 1;
    /** a test asks for a sync of another battle id ahead of the next round's */
    public volatile boolean strayNextRound;
    /** a test asks for the teammate list (reply 49) to forbid the player's own choice */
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

    /** The uid of the role's pet (its focus pet), 0 when it has none. */
    static int petUid(GameStandIn.Role r)
    {
        return r.petName == null ? 0 : r.id * 10 + 1;
    }

    /**
     * The pet list of the player record (GameData.readUnits): b n, n x {i, i uid, UTF name, b type,
     * z, h level, i exp, h, h, b loyalty, 4 x h stats, i hp, i mp, b skills}; a pet loyal enough
     * (60) to take commands in battle.
     */
    static byte[] pets(GameStandIn.Role r)
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(r.petName == null ? 0 : 1);
            if (r.petName != null)
            {
                d.writeInt(0);
                d.writeInt(petUid(r));
                d.writeUTF(r.petName);
                d.writeByte(1);
                d.writeBoolean(false);
                d.writeShort(r.level);
                d.writeInt(0);
                d.writeShort(0);
                d.writeShort(0);
                d.writeByte(60);
                for (int k = 0; k < 4; k++)
                {
                    d.writeShort(5);
                }
                d.writeInt(PET_HP);
                d.writeInt(PET_HP);
                d.writeByte(0);
            }
            d.flush();
            return b.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static final int PET_HP = 40;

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
        else if (engaged.containsKey(serial))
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
        Battle b = new Battle(nextBattle++, s.role, m, fighterOf(s.role), foes, false);
        if (s.role.petName != null)
        {
            b.pet = new Fighter(s.role.petName, petUid(s.role), s.role.level, PET_HP, PET_HP, PET_HP, PET_HP,
                    10 + s.role.level, 5, false);
        }
        b.mayAct = !forbidChoice;
        engaged.put(serial, s.role.name);
        battles.put(s.role, b);
        note("battle " + b.id + " with " + serial);
        Wire.Out setup = new Wire.Out(46).i(b.id).i(1).b(foes.length);
        for (int k = 0; k < foes.length; k++)
        {
            Fighter f = foes[k];
            setup.i(f.hp).i(f.mp).i(f.maxHp).i(f.maxMp).i(m.serial & 0xFF).s(f.name).h(f.level)
                    .b(f.capturable ? 1 : 0).b(-1).i(0).i(0).i(0).i(0).s("").h(0).b(0);
        }
        // the team list carries the player's command mask (0: every command open)
        s.send(p.requestId, setup, teammates(b));
    }

    /**
     * Reply 49: i, i, b n, n x {i id, i hp, i mp, i maxHp, i maxMp, b, i state (mask << 16), z may
     * act, b pet type (-1 none), i, i, i, i, s, i, z}; the player is the team.
     */
    private Wire.Out teammates(Battle b)
    {
        Wire.Out o = new Wire.Out(49).i(b.id).i(0).b(1).i(b.hero.id).i(b.hero.hp).i(b.hero.mp).i(b.hero.maxHp)
                .i(b.hero.maxMp).b(0).i(0).bool(b.mayAct);
        if (b.pet == null)
        {
            return o.b(-1).i(0).i(0).i(0).i(0).s("").i(0).bool(true);
        }
        return o.b(1).i(b.pet.hp).i(b.pet.mp).i(b.pet.maxHp).i(b.pet.maxMp).s(b.pet.name).i(b.pet.state)
                .bool(true);
    }

    /** op 47 (i battle id, i kind, i player id): the player is in; nothing to answer. */
    void onConfirm(GameStandIn.Session s, Wire.In p) throws IOException
    {
        int id = p.i();
        p.i();
        int player = p.i();
        note("confirmed " + id + " by " + player);
    }

    /**
     * op 51 / 66 (i battle id, h turn, i action, b target code, i pet action, b pet target) -> 52 /
     * 67: the player's action, then each enemy standing hits the player; the team list (reply 49)
     * and the sync body of GameScreen.readSyncState with the end status.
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
        List<int[]> actions = new ArrayList<int[]>();
        boolean defending = false;
        int status = 0;
        Fighter hero = b.hero;
        int code = (short) action;
        note("round " + turn + " action " + code + " target " + target
                + (b.pet == null ? "" : " pet " + petAction + " target " + petTarget));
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
                actions.add(hit(0, 0, 1, -target - 1, sk == null ? -1 : code, sk == null ? 0 : 1, damage, foe.state));
            }
        }
        else if (code == -4)
        {
            defending = true;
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
                int[] a = new int[16];
                a[2] = 1;
                a[3] = -target - 1;
                a[4] = -5;
                a[5] = 5;
                a[6] = 1;
                a[7] = 1;
                a[9] = caught ? 0 : 1;
                a[10] = caught ? 13 : 0;
                actions.add(a);
                if (caught)
                {
                    foe.state = 13;
                    caught(s, foe);
                }
            }
        }
        else if (code == -2)
        {
            // an item: its id in the high half; the stand-in's items restore 30 hp
            hero.hp = Math.min(hero.maxHp, hero.hp + 30);
        }
        Fighter bitten = foeAt(b, petTarget);
        if (status == 0 && b.pet != null && !b.pet.out() && petAction == -1 && bitten != null)
        {
            int damage = Math.max(1, b.pet.attack - bitten.defence / 2);
            bitten.hp = Math.max(0, bitten.hp - damage);
            if (bitten.hp == 0)
            {
                bitten.state = 12;
            }
            actions.add(hit(3, 0, 1, -petTarget - 1, -1, 0, damage, bitten.state));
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
            int damage = Math.max(1, f.attack - hero.defence / 2);
            if (defending)
            {
                damage = Math.max(1, damage / 2);
            }
            hero.hp = Math.max(0, hero.hp - damage);
            if (hero.hp == 0)
            {
                hero.state = 12;
                status = 2;
            }
            actions.add(hit(1, k, 0, 0, -1, 0, damage, hero.state));
        }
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
        if (strayNextRound)
        {
            strayNextRound = false;
            Wire.Out stray = new Wire.Out(b.pvp ? 67 : 52).b(0).i(b.id + 1000).h(turn).b(0);
            stray.b(1).i(12).i(1).i(1).bool(true).i(0).s("").i(0).i(0).i(0).bool(true).s("");
            s.send(p.requestId, stray);
        }
        s.send(p.requestId, teammates(b), sync);
        if (status != 0)
        {
            end(s, b, status);
        }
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

    /** The sync records: the player (slot 1), then each enemy (slot -1, -2, ...). */
    private void records(Wire.Out sync, Battle b)
    {
        Fighter h = b.hero;
        Fighter pet = b.pet == null ? new Fighter("", 0, 0, 0, 0, 0, 0, 0, 0, false) : b.pet;
        sync.b(1).i(h.state).i(h.hp).i(h.mp).bool(b.mayAct).i(0).s("").i(pet.hp).i(pet.mp).i(pet.state).bool(true)
                .s("");
        for (int k = 0; k < b.foes.length; k++)
        {
            Fighter f = b.foes[k];
            sync.b(-k - 1).i(f.state).i(f.hp).i(f.mp).bool(true).i(0).s("").i(0).i(0).i(0).bool(true).s("");
        }
    }

    /**
     * The end: the monster is away for its respawn time, the role keeps its hp (full again after a
     * defeat) and a win brings reply 94 with the experience, the level and the gold.
     */
    private void end(GameStandIn.Session s, Battle b, int status) throws IOException
    {
        battles.remove(b.role);
        note("end " + b.id + " status " + status);
        int[] v = vitalsOf(b.role);
        v[0] = status == 2 ? b.role.maxHp : b.hero.hp;
        v[1] = b.hero.mp;
        if (b.monster != null)
        {
            engaged.remove(b.monster.serial);
            if (status == 1)
            {
                deadUntil.put(b.monster.serial, System.currentTimeMillis() + b.monster.respawn * 1000L);
            }
        }
        if (status == 1)
        {
            int exp = 0;
            for (Fighter f : b.foes)
            {
                exp += 40 * f.level;
            }
            reward(s, b.role, exp, exp / 2);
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

    /** Reply 50 (battle aborted), or 61 (i opponent), to the role's session; its battle is dropped. */
    public void abort(String roleName, boolean withReply61) throws IOException
    {
        synchronized (game)
        {
            GameStandIn.Role r = game.role(roleName);
            GameStandIn.Session s = game.sessionOf(r);
            Battle b = battles.remove(r);
            if (b != null && b.monster != null)
            {
                engaged.remove(b.monster.serial);
            }
            note("abort " + roleName);
            if (withReply61)
            {
                s.send(Wire.NO_ID, new Wire.Out(61).i(b == null || b.rival == null ? 0 : b.rival.id));
            }
            else
            {
                s.send(Wire.NO_ID, new Wire.Out(50));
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
        duel(cs, s.role);
        duel(s, cs.role);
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
        challenges.put(rival, new Object[] { s, p.requestId });
        to.send(Wire.NO_ID, new Wire.Out(60).i(0).s(s.role.name).i(0).h(s.role.level).h(stake).i(s.role.id));
        note("challenge " + s.role.name + " -> " + rival.name);
    }

    /** Reply 65: i opponent, b n, n x own ids, then the own side and the rival's side. */
    private void duel(GameStandIn.Session s, GameStandIn.Role rival) throws IOException
    {
        Fighter[] foes = { fighterOf(rival) };
        Battle b = new Battle(rival.id, s.role, null, fighterOf(s.role), foes, true);
        b.rival = rival;
        battles.put(s.role, b);
        Wire.Out start = new Wire.Out(65).i(rival.id).b(1).i(s.role.id);
        side(start, s.role, b.hero, b.mayAct);
        side(start, rival, foes[0], true);
        s.send(Wire.NO_ID, start);
        note("duel " + s.role.name + " vs " + rival.name);
    }

    private static void side(Wire.Out o, GameStandIn.Role r, Fighter f, boolean mayAct)
    {
        o.b(1).i(r.id).s(r.name).i(f.hp).i(f.mp).i(f.maxHp).i(f.maxMp).b(r.gender).b(0).i(0).bool(mayAct).b(-1)
                .i(0).i(0).i(0).i(0).s("").i(0).bool(true);
    }

    public List<String> log()
    {
        synchronized (log)
        {
            return new ArrayList<String>(log);
        }
    }
}
