/*
 * The game server's task scripts and the requests they send, for the stand-in game server.
 *
 * Tasks are written in the client's task format (unnamed.EventManager: header, name, string
 * constants, bytecode) with the small assembler Asm below. Served:
 *   op 11 kind 2 id 30001..30029 -> reply 11 kind 2: a plain service script: a panel (scene 4)
 *     titled with the service's name, listing its choices and "返回"; a choice sends its request
 *     and shows the reply's text (or the error's); right soft or "返回" closes the panel. 30001 is
 *     what the map's mode-1 NPC opens (the client's startScriptTask(7, npc)); 30028 is the players
 *     service (reply 68: the menu's 服务 and touching a player, op 81): it lists the players near
 *     (op 88 h 28) and, for the one chosen, invites (op 40), challenges (op 60, stake 50), blocks
 *     (script op 1/104 and op 58 i id, i 1) or unblocks (1/105, op 58 i id, i 0);
 *   quest tasks (ids below 30001): 101 ships in every map package (quest_101.etf); 102 is pushed
 *     (reply 11 kind 2) when a script accepts it (op 26: the NPC's 30001/30002, the quest list
 *     30025). A quest sets its stage register, so the client saves its state with op 55; the
 *     role's quests and last state go back to the client in the map package and its event data.
 * Requests answered (from their fields and the role's state):
 *   88 h service -> plain 88 s text (the role's level and gold; service 28: b n, n x (i id, s name)
 *   of the players on the role's map, nearest first, at most 4) |
 *   27 i -> plain 27 s text, or -1 the second time (signed in) |
 *   26 i quest -> plain 26 s text + reply 11 kind 2 quest task | -124 s guild, b -> -126 (the
 *   role keeps the guild) |
 *   112 i,b,h,i -> 110 | -121 h -> plain -122 (the friends' status) and 29 (mail badge) |
 *   -115 H[10] settings kept | 73 B[16] channel settings kept | 79 b -> 79 (one point to stat 1) |
 *   23 i npc -> the NPC's function reply (100 for NPC_SERIAL, 68 for the menu's service id, which
 *   the client answers with script 30028 even though it noted no pending NPC).
 * The mail script's (30017) 查看 clears the 新邮件 badge (script command 99/46) as it looks.
 * Texts shown on one line (panel titles, refusals) keep within the client's 128 px box: at most
 * nine CJK characters' width.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScriptStandIn
{
    /** The map's NPC (GameStandIn's map packages) and the menu's remote service id (op 23). */
    public static final int NPC_SERIAL = 7001, SERVICE_ID = 92340224;
    /** The map's mode-1 NPC (opens script 30001 itself) and the players service's script. */
    public static final int TALK_NPC_SERIAL = 7002, PLAYERS = 30028;
    public static final int QUEST_MAP = 101, QUEST_NPC = 102;

    /** Service names by event id - 30001 (the menu entries and NPC replies that queue them). */
    static final String[] SERVICES = { "对话", "训练生活技能", "技能学习", "物品", "宠物", "采集", "公会", "技能",
            "帮助", "设置", "排行", "仓库", "交易", "拍卖", "传送", "任务", "邮件", "好友", "商城", "队伍",
            "活动", "修理", "系统", "系统脚本", "任务列表", "奖励", "签到", "服务", "公告" };

    private final Map<String, Integer> signedIn = new HashMap<String, Integer>();
    public final List<Integer> requests = new ArrayList<Integer>();

    /** Handles the ops of the scripts; false when p is none of them. */
    boolean handle(GameStandIn.Session s, Wire.In p, java.util.Collection<GameStandIn.Role> online) throws IOException
    {
        GameStandIn.Role role = s.role;
        switch (p.command)
        {
            case 88:
            {
                int service = p.h();
                s.send(p.requestId, service == PLAYERS - 30000 ? near(role, online)
                        : new Wire.Out(88).s("等级" + role.level + " 金钱" + role.gold));
                break;
            }
            case 27:
            {
                p.i();
                Integer n = signedIn.get(role.name);
                if (n != null)
                {
                    s.send(p.requestId, GameStandIn.error("今天已经签到过了"));
                    break;
                }
                signedIn.put(role.name, 1);
                role.gold += 10;
                s.send(p.requestId, new Wire.Out(27).s("签到成功, 金钱+10"));
                break;
            }
            case 26:
            {
                int quest = p.i();
                if (!role.quests.contains(quest))
                {
                    role.quests.add(quest);
                }
                s.send(p.requestId, new Wire.Out(26).s("接受了任务"),
                        new Wire.Out(11).h(quest).h(2).bytes(quest(quest)));
                break;
            }
            case -124:
            {
                role.guild = p.s();
                p.b();
                role.guildRank = 100;
                role.gold -= 50;
                s.send(p.requestId, new Wire.Out(-126).s(role.guild).b(role.guildRank).i(50));
                break;
            }
            case 112:
            {
                p.i();
                p.b();
                p.h();
                p.i();
                role.gold -= 20;
                s.send(p.requestId, new Wire.Out(110).i(role.id).s(role.name + "的商铺").i(20));
                break;
            }
            case -121:
            {
                // each friend's status: online while one of its sessions has entered the game
                p.h();
                Wire.Out status = new Wire.Out(-122).b(role.friends.size());
                for (GameStandIn.Role f : role.friends)
                {
                    status.i(f.id).bool(online.contains(f)).h(f.level);
                }
                s.send(p.requestId, status, new Wire.Out(29));
                break;
            }
            case -115:
            {
                short[] v = p.shorts();
                System.arraycopy(v, 0, role.settings, 0, Math.min(v.length, role.settings.length));
                break;
            }
            case 73:
            {
                byte[] v = p.bytes();
                System.arraycopy(v, 0, role.statPairs, 0, Math.min(v.length, role.statPairs.length));
                break;
            }
            case 79:
                p.b();
                s.send(p.requestId, new Wire.Out(79).b(0).b(1).h(1));
                break;
            case 23:
            {
                int npc = p.i();
                s.send(p.requestId, new Wire.Out(npc == SERVICE_ID ? 68 : 100));
                break;
            }
            default:
                return false;
        }
        requests.add((int) p.command);
        return true;
    }

    /** Plain 88 for the players service: the other players on r's map, nearest first, at most 4. */
    static Wire.Out near(final GameStandIn.Role r, java.util.Collection<GameStandIn.Role> online)
    {
        List<GameStandIn.Role> near = new ArrayList<GameStandIn.Role>();
        for (GameStandIn.Role o : online)
        {
            if (o != r && o.mapKey == r.mapKey)
            {
                near.add(o);
            }
        }
        java.util.Collections.sort(near, new java.util.Comparator<GameStandIn.Role>()
        {
            public int compare(GameStandIn.Role a, GameStandIn.Role b)
            {
                return distance(a) - distance(b);
            }

            int distance(GameStandIn.Role o)
            {
                return Math.abs(o.x - r.x) + Math.abs(o.y - r.y);
            }
        });
        near = near.subList(0, Math.min(near.size(), MAX_NEAR));
        Wire.Out reply = new Wire.Out(88).b(near.size());
        for (GameStandIn.Role o : near)
        {
            reply.i(o.id).s(o.name);
        }
        return reply;
    }

    /** Reply 11 kind 2 for a requested event id, or null when there is no such task. */
    Wire.Out task(short id)
    {
        byte[] task = id == PLAYERS ? players()
                : id >= 30001 && id < 30001 + SERVICES.length ? service(id) : quest(id);
        return task == null ? null : new Wire.Out(11).h(id).h(2).bytes(task);
    }

    // ------------------------------------------------------------------ the scripts

    /** Registers of the service scripts (the players service: the list's ids from R_IDS, names from S_NAMES). */
    private static final int R_ARG = 0, R_TMP = 1, R_FOCUS = 2, R_KEY = 3, R_RESULT = 4, R_LAST = 5, R_N = 6,
            R_ID = 7, R_IDS = 8;
    private static final int S_TEXT = 0, S_SHOW = 1, S_LIST = 2, S_NAME = 3, S_TMP = 4, S_NAMES = 5;
    /** Players the players service lists. */
    static final int MAX_NEAR = 4;
    /** Sprite.PALETTE entries for the title line (on the dark header): white, errors yellow. */
    private static final int WHITE = 3, YELLOW = 5;

    /** A choice of a service panel: a request (type, field text, whether a plain reply with a text comes back). */
    static final class Choice
    {
        final String label;
        final int type;
        final String text;
        final boolean textReply;
        final int[][] execs;

        Choice(String label, int type, String text, boolean textReply)
        {
            this(label, type, text, textReply, null);
        }

        /** execs: {category, action, arg} with text; run before the request (type 0: none). */
        Choice(String label, int type, String text, boolean textReply, int[][] execs)
        {
            this.label = label;
            this.type = type;
            this.text = text;
            this.textReply = textReply;
            this.execs = execs;
        }
    }

    static Choice[] choices(int id)
    {
        int service = id - 30000;
        Choice look = new Choice("查看", 88, service + "#", true);
        switch (id)
        {
            case 30001:
            case 30002:
            case 30025:
                return new Choice[] { look, new Choice("接受任务", 26, QUEST_NPC + "#", true) };
            case 30007:
                return new Choice[] { look, new Choice("建立公会", -124, "江湖#1#", false) };
            case 30010:
                // other players shown (settings[9], 4 = 20) and channel 0's tab (statIds[0]), then saved:
                // op -115 and op 73
                return new Choice[] { new Choice("显示20人", 0, "9#4#", false, new int[][] { { 99, 86, 2 }, { 99, 87, 0 } }),
                        new Choice("频道设置", 0, "0#2#", false, new int[][] { { 99, 54, 2 }, { 99, 56, 0 } }) };
            case 30017:
                // looking at the mail clears the badge of reply 29 (99/46)
                return new Choice[] { new Choice("查看", 88, service + "#", true, new int[][] { { 99, 46, 0 } }) };
            case 30018:
                return new Choice[] { new Choice("好友状态", -121, "0#", false) };
            case 30019:
                return new Choice[] { look, new Choice("开设商铺", 112, "0#1#1#0#", false) };
            case 30027:
                return new Choice[] { new Choice("签到", 27, "0#", true) };
            default:
                return new Choice[] { look };
        }
    }

    /** The service script of event id: panel, list, key loop, requests, close. */
    static byte[] service(int id)
    {
        String name = SERVICES[id - 30001];
        Choice[] choices = choices(id);
        StringBuffer list = new StringBuffer();
        for (Choice c : choices)
        {
            list.append(c.label).append("#0#");
        }
        list.append("返回#0#");
        int entries = choices.length + 1;
        Asm a = panel(id, name, 6, 2);
        a.ldi(R_ARG, entries).lds(S_TEXT, list.toString()).exec(1, 1, R_ARG, S_TEXT);
        a.ldi(R_LAST, entries - 1);
        keys(a, "loop", "choose");
        a.label("choose");
        for (int i = 0; i < choices.length; i++)
        {
            a.ldi(R_TMP, i).jeq(R_FOCUS, R_TMP, "choice" + i);
        }
        a.jmp("close");
        for (int i = 0; i < choices.length; i++)
        {
            Choice c = choices[i];
            a.label("choice" + i);
            a.lds(S_TEXT, c.text);
            if (c.execs != null)
            {
                for (int[] e : c.execs)
                {
                    a.ldi(R_ARG, e[2]).exec(e[0], e[1], R_ARG, S_TEXT);
                }
                if (c.type == 0)
                {
                    a.ldi(R_ARG, WHITE).lds(S_SHOW, c.label + " 已保存").exec(1, 0, R_ARG, S_SHOW).jmp("loop");
                    continue;
                }
            }
            a.send(c.type, c.text.length() - c.text.replace("#", "").length(), S_TEXT);
            if (!c.textReply)
            {
                a.ldi(R_ARG, WHITE).lds(S_SHOW, c.label + " 已发送").exec(1, 0, R_ARG, S_SHOW).jmp("loop");
                continue;
            }
            // the reply's text (plain reply, GETS 1 53), or the error's (errorText, GETS 1 80)
            a.waitReply(R_RESULT).ldi(R_TMP, -1).ldi(R_ARG, WHITE).jeq(R_RESULT, R_TMP, "error" + i);
            a.gets(S_SHOW, 1, 53, R_ARG).exec(1, 0, R_ARG, S_SHOW).jmp("loop");
            a.label("error" + i);
            a.ldi(R_ARG, YELLOW).gets(S_SHOW, 1, 80, R_ARG).exec(1, 0, R_ARG, S_SHOW).jmp("loop");
        }
        // release the queue (codeTable row 2, entry 0: scriptRunning off); the client closes the panel
        a.label("close");
        a.ldi(R_ARG, 0).lds(S_TEXT, "").exec(2, 0, R_ARG, S_TEXT);
        a.end();
        return a.toBytes();
    }

    /**
     * A panel: scene 4 (category 0, arg 1), drawn (1/6), list tab (1/7), highlight colour (1/27),
     * the title (1/0).
     */
    private static Asm panel(int id, String name, int ints, int strings)
    {
        Asm a = new Asm(id, name, ints, strings);
        a.ldi(R_ARG, 1).lds(S_TEXT, "").exec(0, 0, R_ARG, S_TEXT);
        a.exec(1, 6, R_ARG, S_TEXT);
        a.ldi(R_ARG, 0).exec(1, 7, R_ARG, S_TEXT);
        a.ldi(R_ARG, 2).lds(S_TEXT, "16777088#0#").exec(1, 27, R_ARG, S_TEXT);
        return a.ldi(R_ARG, WHITE).lds(S_TEXT, name).exec(1, 0, R_ARG, S_TEXT);
    }

    /** The key loop of a list (entries 0..R_LAST): up, down, FIRE or left soft to choose, right soft closes. */
    private static void keys(Asm a, String loop, String choose)
    {
        a.ldi(R_FOCUS, 0);
        a.label(loop);
        a.str(S_TEXT, R_FOCUS).ldi(R_ARG, 1).exec(1, 23, R_ARG, S_TEXT);
        a.key(R_KEY);
        a.ldi(R_TMP, 0).jeq(R_KEY, R_TMP, loop + "up");
        a.ldi(R_TMP, 1).jeq(R_KEY, R_TMP, loop + "down");
        a.ldi(R_TMP, 4).jeq(R_KEY, R_TMP, choose);
        a.ldi(R_TMP, 9).jeq(R_KEY, R_TMP, choose);
        a.ldi(R_TMP, 10).jeq(R_KEY, R_TMP, "close");
        a.jmp(loop);
        a.label(loop + "up");
        a.ldi(R_TMP, 0).jeq(R_FOCUS, R_TMP, loop).ldi(R_TMP, 1).sub(R_FOCUS, R_FOCUS, R_TMP).jmp(loop);
        a.label(loop + "down");
        a.jeq(R_FOCUS, R_LAST, loop).ldi(R_TMP, 1).add(R_FOCUS, R_FOCUS, R_TMP).jmp(loop);
    }

    /** Shows the reply's outcome in the title: ok (white) after a plain reply, the error's text (yellow) after -1. */
    private static void outcome(Asm a, String ok, String next)
    {
        String error = next + a.code.size();
        a.waitReply(R_RESULT).ldi(R_TMP, -1).jeq(R_RESULT, R_TMP, error);
        a.ldi(R_ARG, WHITE).lds(S_SHOW, ok).exec(1, 0, R_ARG, S_SHOW).jmp(next);
        a.label(error).ldi(R_ARG, YELLOW).gets(S_SHOW, 1, 80, R_ARG).exec(1, 0, R_ARG, S_SHOW).jmp(next);
    }

    /**
     * The players service (30028): the players near (op 88 h 28, read field by field), then for the
     * one chosen: invite (op 40, the client adds its team id), challenge (op 60 for 50 gold; reply 59
     * closes the panel for the duel), block (1/104 "id#name#", op 58 "id#1#") or unblock (1/105,
     * op 58 "id#0#"); "返回" goes back to the list.
     */
    static byte[] players()
    {
        Asm a = panel(PLAYERS, SERVICES[PLAYERS - 30001], R_IDS + MAX_NEAR, S_NAMES + MAX_NEAR);
        a.label("players").ldi(R_ARG, WHITE).lds(S_SHOW, SERVICES[PLAYERS - 30001]).exec(1, 0, R_ARG, S_SHOW);
        a.ldi(R_N, 0).lds(S_TEXT, (PLAYERS - 30000) + "#").send(88, 1, S_TEXT).waitReply(R_RESULT);
        // GETV 1 52 reads the reply's next field, its width (2 byte, 4 int) from a register
        a.lds(S_LIST, "").lds(S_TMP, "#0#");
        a.ldi(R_TMP, -1).jeq(R_RESULT, R_TMP, "listed").ldi(R_TMP, 2).getv(R_N, 1, 52, R_TMP);
        for (int k = 0; k < MAX_NEAR; k++)
        {
            a.ldi(R_TMP, k).jlt(R_TMP, R_N, "read" + k).jmp("listed");
            a.label("read" + k).ldi(R_TMP, 4).getv(R_IDS + k, 1, 52, R_TMP).gets(S_NAMES + k, 1, 53, R_TMP);
            a.cat(S_LIST, S_LIST, S_NAMES + k).cat(S_LIST, S_LIST, S_TMP);
        }
        a.label("listed").lds(S_TMP, "返回#0#").cat(S_LIST, S_LIST, S_TMP);
        a.ldi(R_TMP, 1).add(R_ARG, R_N, R_TMP).exec(1, 1, R_ARG, S_LIST).mov(R_LAST, R_N);
        keys(a, "list", "pick");
        a.label("pick").jeq(R_FOCUS, R_N, "close").lds(S_TMP, "");
        for (int k = 0; k < MAX_NEAR; k++)
        {
            a.ldi(R_TMP, k).jeq(R_FOCUS, R_TMP, "pick" + k);
        }
        for (int k = 0; k < MAX_NEAR; k++)
        {
            a.label("pick" + k).mov(R_ID, R_IDS + k).cat(S_NAME, S_NAMES + k, S_TMP).jmp("actions");
        }
        a.label("actions").ldi(R_ARG, WHITE).exec(1, 0, R_ARG, S_NAME);
        a.ldi(R_ARG, 5).lds(S_LIST, "邀请组队#0#挑战#0#屏蔽#0#取消屏蔽#0#返回#0#").exec(1, 1, R_ARG, S_LIST);
        a.ldi(R_LAST, 4);
        keys(a, "act", "do");
        a.label("do").ldi(R_TMP, 4).jeq(R_FOCUS, R_TMP, "players").str(S_TEXT, R_ID);
        a.ldi(R_TMP, 1).jeq(R_FOCUS, R_TMP, "challenge");
        a.ldi(R_TMP, 2).jeq(R_FOCUS, R_TMP, "block");
        a.ldi(R_TMP, 3).jeq(R_FOCUS, R_TMP, "unblock");
        a.send(40, 1, S_TEXT);
        outcome(a, "邀请已发送", "act");
        a.label("challenge").lds(S_TMP, "50#").cat(S_TEXT, S_TEXT, S_TMP).send(60, 2, S_TEXT);
        outcome(a, "决斗开始", "act");
        a.label("block").cat(S_TMP, S_TEXT, S_NAME).lds(S_SHOW, "#").cat(S_TMP, S_TMP, S_SHOW);
        a.ldi(R_ARG, 2).exec(1, 104, R_ARG, S_TMP).lds(S_TMP, "1#").lds(S_SHOW, "已屏蔽").jmp("save");
        a.label("unblock").ldi(R_ARG, 1).exec(1, 105, R_ARG, S_TEXT).lds(S_TMP, "0#").lds(S_SHOW, "已取消屏蔽");
        a.label("save").cat(S_TEXT, S_TEXT, S_TMP).send(58, 2, S_TEXT);
        a.ldi(R_ARG, WHITE).exec(1, 0, R_ARG, S_SHOW).jmp("act");
        a.label("close").ldi(R_ARG, 0).lds(S_TEXT, "").exec(2, 0, R_ARG, S_TEXT);
        return a.end().toBytes();
    }

    /** Quest tasks: each sets its stage register r0 from 0 to 1 and ends. */
    public static byte[] quest(int id)
    {
        if (id != QUEST_MAP && id != QUEST_NPC)
        {
            return null;
        }
        Asm a = new Asm(id, id == QUEST_MAP ? "初到此地" : "初入江湖", 2, 0);
        a.ldi(1, 1).add(0, 0, 1).end();
        return a.toBytes();
    }

    // ------------------------------------------------------------------ assembler

    /** Builds one task in EventManager's format; jumps name labels resolved at toBytes. */
    public static final class Asm
    {
        private final int id;
        private final String name;
        private final int ints, strings;
        private final List<String> constants = new ArrayList<String>();
        final ByteArrayOutputStream code = new ByteArrayOutputStream();
        private final Map<String, Integer> labels = new HashMap<String, Integer>();
        private final Map<Integer, String> fixups = new HashMap<Integer, String>();

        public Asm(int id, String name, int ints, int strings)
        {
            this.id = id;
            this.name = name;
            this.ints = ints;
            this.strings = strings;
        }

        private Asm op(int... bytes)
        {
            for (int b : bytes)
            {
                code.write(b);
            }
            return this;
        }

        private Asm target(String label)
        {
            fixups.put(code.size(), label);
            return op(0, 0);
        }

        public Asm label(String label)
        {
            labels.put(label, code.size());
            return this;
        }

        public Asm end() { return op(0); }
        public Asm exec(int category, int action, int r, int s) { return op(1, category, action, r, s); }
        public Asm getv(int d, int kind, int idx, int r) { return op(2, d, kind, idx, r); }
        public Asm gets(int d, int kind, int idx, int r) { return op(3, d, kind, idx, r); }
        public Asm send(int type, int count, int s) { return op(4, type, count, s); }
        public Asm waitReply(int d) { return op(5, d); }
        public Asm ldi(int d, int v) { return op(6, d, v >>> 24, v >>> 16, v >>> 8, v); }
        public Asm add(int d, int a, int b) { return op(8, d, a, b); }
        public Asm sub(int d, int a, int b) { return op(9, d, a, b); }
        public Asm jmp(String l) { return op(10).target(l); }
        public Asm jeq(int a, int b, String l) { return op(11, a, b).target(l); }
        public Asm jlt(int a, int b, String l) { return op(12, a, b).target(l); }
        public Asm cat(int d, int a, int b) { return op(13, d, a, b); }
        public Asm mov(int d, int r) { return op(15, d, r); }
        public Asm str(int d, int r) { return op(14, d, r); }
        public Asm key(int d) { return op(16, d); }
        public Asm yield() { return op(17); }

        public Asm lds(int d, String constant)
        {
            int k = constants.indexOf(constant);
            if (k < 0)
            {
                k = constants.size();
                constants.add(constant);
            }
            return op(7, d, k >> 8, k);
        }

        public byte[] toBytes()
        {
            byte[] body = code.toByteArray();
            for (Map.Entry<Integer, String> f : fixups.entrySet())
            {
                int at = labels.get(f.getValue());
                body[f.getKey()] = (byte) (at >> 8);
                body[f.getKey() + 1] = (byte) at;
            }
            try
            {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeShort(0x4554);
                d.writeByte(1);
                d.writeByte(ints);
                d.writeByte(strings);
                d.writeByte(0);
                d.writeShort(id);
                d.writeUTF(name);
                d.writeShort(constants.size());
                for (String c : constants)
                {
                    d.writeUTF(c);
                }
                d.write(body);
                d.flush();
                return b.toByteArray();
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
