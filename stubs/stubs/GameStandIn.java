/*
 * Stands in for the game server behind the socket:// address of the server list: the peer of
 * unnamed.ServerConnection. It speaks the client's frames and tagged packets (see Wire) and keeps
 * accounts, roles and positions in memory; every reply is computed from the request and that state.
 *
 * Written from the client's own code (first commit): requests as the senders in GameScreen2.6,
 * GameScreen.7 and GameScreen.3 build them; replies field by field as GameScreen2.7.processPackets
 * and GameScreen.7.handlePacket read them; the player record as GameData.restoreFromBytes reads it;
 * the map package as GameScreen.5.loadPackage and GameScreen.6.loadMap read it.
 *
 * Ops handled (one method each, see dispatch):
 *   1 register -> 2 | 30 quick register -> 30 | 77 login -> 78 | 5 role list -> 6 |
 *   3 create role -> 4 | -116 delete role -> -116 | 7 enter -> 8 | 9 reconnect -> 10 (a battle goes on) |
 *   11 download (kind 1 map package) -> 11 | 12 position (kept, no reply) | 55 save (kept, no reply) |
 *   33, 70, 101, -117 items (BagStandIn) | battle ops (45, 47, 51, 66, 34, 60, 63, 64) in BattleStandIn |
 *   12 (relayed), 81, 95, 97 and 11 kinds 3-5: WorldStandIn | chat, teams and the block list
 *   (72, 38, 40, 41, 44, 58): SocialStandIn
 * Map 1 has two NPCs beside the start: 老村长 (mode 0: op 23) and 说书人 (mode 1: script 30001).
 * Refusals are reply -1 (byte 0, reason text) under the request's id. Task scripts (op 11 kind 2)
 * and the requests they send: ScriptStandIn.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameStandIn
{
    // ------------------------------------------------------------------ state

    /** An account: name, password and its roles in creation order. */
    public static final class Account
    {
        public final String name;
        public String password;
        public final List<Role> roles = new ArrayList<Role>();

        Account(String name, String password)
        {
            this.name = name;
            this.password = password;
        }
    }

    /** A role (character) and what the server keeps about it. */
    public static final class Role
    {
        public final int id;
        public final String name;
        public final Account owner;
        public final byte gender;
        public short level = 1;
        public int exp;
        public int gold = 100;
        public int score;
        public int maxHp = 100;
        public int maxMp = 100;
        /** package id << 4 | layer */
        public short mapKey;
        /** position in pixels */
        public int x, y;
        /** the client's settings (GameScreen.settings, 10 shorts) */
        public final short[] settings = new short[10];
        /** the client's UI stat slots: 8 x (statId, statIndex); the client's defaults */
        public final byte[] statPairs = { 1, 3, 1, 7, 1, 8, 2, 5, 2, 15, 2, 13, 2, 4, 2, 9 };
        /** the block list: role id -> name (SocialStandIn) */
        public final Map<Integer, String> blocked = new LinkedHashMap<Integer, String>();
        /** the event-state blob of the last op 55 */
        public byte[] eventState = new byte[0];
        /** quests the role accepted (ScriptStandIn); they ship in its map packages */
        public final List<Integer> quests = new ArrayList<Integer>();
        /** the role's friends (the player record's friend list; reply -122 gives their status) */
        public final List<Role> friends = new ArrayList<Role>();
        public int saves;
        public int positionReports;
        /** skill ids (BattleStandIn's templates) and pet slots, sent in the player record */
        public short[] skills = { BattleStandIn.SKILL_FIRE, BattleStandIn.SKILL_THUNDER };
        public int petSlots = 3;
        /** the role's guild ("" without one) and its rank there, from 公会 > 建立公会 (ScriptStandIn) */
        public String guild = "";
        public byte guildRank;

        Role(int id, String name, Account owner, byte gender)
        {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.gender = gender;
        }
    }

    /** Per-connection state. */
    public final class Session
    {
        final Socket socket;
        final OutputStream out;
        public Account account;
        public Role role;
        public long deviceId;

        Session(Socket socket) throws IOException
        {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** Sends the packets in one frame under requestId. */
        public void send(int requestId, Wire.Out... packets) throws IOException
        {
            List<byte[]> list = new ArrayList<byte[]>();
            for (Wire.Out p : packets)
            {
                list.add(p.toBytes());
            }
            byte[] frame = Wire.frame(requestId, list);
            synchronized (this)
            {
                out.write(frame);
                out.flush();
            }
            for (Wire.Out p : packets)
            {
                log("-> reply " + p.command + " id " + requestId);
            }
        }

        void close()
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                // closing anyway
            }
        }
    }

    /** Where a new role starts: package 1, layer 0, middle of the map (pixels). */
    public static final short START_MAP_KEY = 0x10;
    public static final int START_X = Blanks.MAP_COLS / 2 * Blanks.TILE;
    public static final int START_Y = Blanks.MAP_ROWS / 2 * Blanks.TILE;
    /** The client's role grid shows at most 4 roles. */
    public static final int MAX_ROLES = 4;
    /** Number of map packages the stand-in makes (ids 1..MAP_COUNT, portals chain them). */
    public static final int MAP_COUNT = 2;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Role> rolesByName = new LinkedHashMap<String, Role>();
    private final List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());
    /** Other players, map objects, gathering, sprites: ops 12 (relay), 81, 95, 97, 11 kinds 3-5. */
    public final WorldStandIn world = new WorldStandIn(sessions);
    private final Random random = new Random();
    /** Link faults for tests (cut, refuse reconnect, drop a request, kick). */
    public final LinkStandIn link = new LinkStandIn(this);
    private final SocialStandIn social = new SocialStandIn(this);
    /** the task scripts and the requests they send */
    public final ScriptStandIn scripts = new ScriptStandIn();
    private int nextRoleId = 1001;
    private int nextGuest = 1;
    /** monsters, battles and duels */
    public final BattleStandIn battle = new BattleStandIn(this);

    private ServerSocket server;
    private Thread acceptor;
    private volatile boolean running;
    private PrintStream logOut = System.out;

    // ------------------------------------------------------------------ lifecycle

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public void start(int port) throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        running = true;
        acceptor = new Thread(new Runnable()
        {
            public void run()
            {
                acceptLoop();
            }
        }, "game-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort()
    {
        return server == null ? -1 : server.getLocalPort();
    }

    /** The Connector URL the server list names. */
    public String getAddress()
    {
        return "socket://127.0.0.1:" + getPort();
    }

    public void stop()
    {
        running = false;
        try
        {
            if (server != null)
            {
                server.close();
            }
        }
        catch (IOException e)
        {
            // closing anyway
        }
        synchronized (sessions)
        {
            for (Session s : sessions)
            {
                s.close();
            }
            sessions.clear();
        }
        if (acceptor != null)
        {
            try
            {
                acceptor.join(2000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Where log lines go; null for none. */
    public void setLog(PrintStream out)
    {
        logOut = out;
    }

    private void log(String line)
    {
        PrintStream p = logOut;
        if (p != null)
        {
            p.println("[game] " + line);
        }
    }

    private void acceptLoop()
    {
        while (running)
        {
            try
            {
                final Socket s = server.accept();
                s.setTcpNoDelay(true);
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        serve(s);
                    }
                }, "game-stand-in-" + s.getPort());
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                if (running)
                {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket)
    {
        Session session;
        try
        {
            session = new Session(socket);
        }
        catch (IOException e)
        {
            log("session failed: " + e);
            return;
        }
        sessions.add(session);
        log("connection from " + socket.getRemoteSocketAddress());
        try
        {
            InputStream in = socket.getInputStream();
            // A "#hex" device id in the address makes the client send 6 raw bytes before the
            // first frame (ServerConnection's constructor); a frame starts with "UWAP1".
            byte[] first = new byte[Wire.MAGIC.length];
            if (!Wire.readFully(in, first, 0, first.length))
            {
                return;
            }
            if (!java.util.Arrays.equals(first, Wire.MAGIC))
            {
                byte[] six = new byte[6];
                System.arraycopy(first, 0, six, 0, 5);
                Wire.readFully(in, six, 5, 1);
                session.deviceId = Wire.unsigned(six, 0, 6);
                log("device id " + Long.toHexString(session.deviceId));
                first = null;
            }
            while (running)
            {
                Wire.Frame f = Wire.readFrame(in, first);
                first = null;
                if (f == null)
                {
                    break;
                }
                if (!f.checksumOk)
                {
                    log("frame " + f.requestId + ": checksum mismatch");
                }
                for (Wire.In p : f.packets)
                {
                    try
                    {
                        synchronized (this)
                        {
                            dispatch(session, p);
                        }
                    }
                    catch (RuntimeException e)
                    {
                        log("op " + p.command + " id " + p.requestId + " failed: " + e);
                        session.send(p.requestId, error("bad request: " + e.getMessage()));
                    }
                }
            }
        }
        catch (IOException e)
        {
            if (running)
            {
                log("connection closed: " + e.getMessage());
            }
        }
        finally
        {
            sessions.remove(session);
            synchronized (this)
            {
                world.onLeave(session);
            }
            session.close();
            synchronized (this)
            {
                social.ended(session);
                battle.ended(session);
            }
            log("connection from " + socket.getRemoteSocketAddress() + " ended");
        }
    }

    // ------------------------------------------------------------------ dispatch

    /** One method per op; an op not handled here is refused with -1. */
    void dispatch(Session s, Wire.In p) throws IOException
    {
        log("<- op " + p.command + " id " + p.requestId);
        if (link.intercept(s, p) || social.handle(s, p))
        {
            return;
        }
        switch (p.command)
        {
            case 1:
                onRegister(s, p);
                break;
            case 30:
                onQuickRegister(s, p);
                break;
            case 77:
                onLogin(s, p);
                break;
            case 5:
                onRoleList(s, p);
                break;
            case 3:
                onCreateRole(s, p);
                break;
            case -116:
                onDeleteRole(s, p);
                break;
            case 7:
                onEnter(s, p);
                break;
            case 9:
                onReconnect(s, p);
                break;
            case 11:
                onDownload(s, p);
                break;
            case 12:
                onPosition(s, p);
                world.onPosition(s);
                break;
            case 81:
                world.onTouch(s, p);
                break;
            case 95:
                world.onGatherStart(s, p);
                break;
            case 97:
                world.onGatherEnd(s, p);
                break;
            case 55:
                onSave(s, p);
                break;
            case 33:
            case 70:
            case 101:
            case -117:
                BagStandIn.dispatch(s, p);
                break;
            default:
                if (!scripts.handle(s, p, onlineRoles()) && !battle.dispatch(s, p))
                {
                    onUnknown(s, p);
                }
                break;
        }
    }

    /** Reply -1: byte 0, reason text (GameScreen2.7 case -1). */
    static Wire.Out error(String reason)
    {
        return new Wire.Out(-1).b(0).s(reason);
    }

    /** op 1 (account, password, referrer role, model, version) -> 2 (password, message). */
    void onRegister(Session s, Wire.In p) throws IOException
    {
        String account = p.s().trim();
        String password = p.s();
        String referrer = p.s();
        String model = p.s();
        String version = p.s();
        if (account.length() == 0)
        {
            s.send(p.requestId, error("Account name is empty"));
            return;
        }
        if (account.indexOf('=') >= 0 || account.length() > 32)
        {
            s.send(p.requestId, error("Account name \"" + account + "\" is not allowed"));
            return;
        }
        if (accounts.containsKey(account))
        {
            s.send(p.requestId, error("Account \"" + account + "\" already exists"));
            return;
        }
        if (password == null || password.length() == 0)
        {
            password = newPassword();
        }
        Account a = new Account(account, password);
        accounts.put(account, a);
        log("registered " + account + " (referrer \"" + referrer + "\", " + model + ", " + version + ")");
        s.send(p.requestId, new Wire.Out(2).s(password)
                .s("Account " + account + " registered. Password: " + password + ". Accounts here: " + accounts.size()));
    }

    /** op 30 (client info, version, model) -> 30 (account, password, role name, mode 0). */
    void onQuickRegister(Session s, Wire.In p) throws IOException
    {
        String info = p.s();
        String version = p.s();
        String model = p.s();
        String name;
        do
        {
            name = "guest" + nextGuest++;
        }
        while (accounts.containsKey(name) || rolesByName.containsKey(name));
        Account a = new Account(name, newPassword());
        accounts.put(name, a);
        Role r = newRole(a, name, (byte) 0);
        log("quick-registered " + name + " with role " + r.name + " (info \"" + info + "\", " + model + ", " + version + ")");
        s.send(p.requestId, new Wire.Out(30).s(a.name).s(a.password).s(r.name).b(0));
    }

    /** op 77 (account, password, model, version) -> 78, or -1 with the reason. */
    void onLogin(Session s, Wire.In p) throws IOException
    {
        String account = p.s();
        String password = p.s();
        p.s(); // model
        p.s(); // version
        String refusal = checkCredentials(account, password);
        if (refusal != null)
        {
            s.send(p.requestId, error(refusal));
            return;
        }
        s.account = accounts.get(account);
        s.role = null;
        s.send(p.requestId, new Wire.Out(78));
    }

    /** op 5 (account, password) -> 6: b n, n x (s name, h level, b gender, b 0). */
    void onRoleList(Session s, Wire.In p) throws IOException
    {
        String account = p.s();
        String password = p.s();
        String refusal = checkCredentials(account, password);
        if (refusal != null)
        {
            s.send(p.requestId, error(refusal));
            return;
        }
        Account a = accounts.get(account);
        s.account = a;
        Wire.Out r = new Wire.Out(6).b(a.roles.size());
        for (Role role : a.roles)
        {
            r.s(role.name).h(role.level).b(role.gender).b(0);
        }
        s.send(p.requestId, r);
    }

    /** op 3 (name, gender byte, int 0) -> 4: i roleId, s name, B (empty), i 0, i 0. */
    void onCreateRole(Session s, Wire.In p) throws IOException
    {
        String name = p.s().trim();
        byte gender = p.b();
        p.i();
        if (s.account == null)
        {
            s.send(p.requestId, error("Not logged in"));
            return;
        }
        if (name.length() == 0 || name.length() > 16)
        {
            s.send(p.requestId, error("Role name \"" + name + "\" is not allowed"));
            return;
        }
        if (rolesByName.containsKey(name))
        {
            s.send(p.requestId, error("Role name \"" + name + "\" is taken"));
            return;
        }
        if (s.account.roles.size() >= MAX_ROLES)
        {
            s.send(p.requestId, error("An account has at most " + MAX_ROLES + " roles"));
            return;
        }
        Role r = newRole(s.account, name, gender == 0 ? (byte) 0 : (byte) 1);
        s.send(p.requestId, new Wire.Out(4).i(r.id).s(r.name).bytes(new byte[0]).i(0).i(0));
    }

    /** op -116 (role name) -> -116 (no fields), or -1. */
    void onDeleteRole(Session s, Wire.In p) throws IOException
    {
        String name = p.s();
        Role r = ownRole(s, name);
        if (r == null)
        {
            s.send(p.requestId, error("No role \"" + name + "\" on this account"));
            return;
        }
        s.account.roles.remove(r);
        rolesByName.remove(r.name);
        if (s.role == r)
        {
            s.role = null;
        }
        log("deleted role " + name + " of " + s.account.name);
        s.send(p.requestId, new Wire.Out(-116));
    }

    /**
     * op 7 (role name) -> 8: i playerId, s roleName, i 0, h mapKey, h x, h y (pixels),
     * B playerData, i 0, i 0, B skill templates (00 00), s server notice.
     */
    void onEnter(Session s, Wire.In p) throws IOException
    {
        String name = p.s();
        Role r = ownRole(s, name);
        if (r == null)
        {
            s.send(p.requestId, error("No role \"" + name + "\" on this account"));
            return;
        }
        s.role = r;
        battle.leave(r);
        Wire.Out reply = new Wire.Out(8);
        enterFields(reply, r);
        reply.s("Welcome, " + r.name + ". Roles online: " + rolesOnline() + ".");
        s.send(p.requestId, reply);
    }

    /** The fields replies 8 and 10 share (10 has no notice after them). */
    private void enterFields(Wire.Out reply, Role r)
    {
        reply.i(r.id).s(r.name).i(0).h(r.mapKey).h(r.x).h(r.y).bytes(playerData(r)).i(0).i(0)
                .bytes(BattleStandIn.skillTemplates());
    }

    /**
     * op 9 (account, password, role name, model, version, b 0) -> 10: b 0 and the fields of 8
     * without the notice; b 1 when the account or role is not known.
     */
    void onReconnect(Session s, Wire.In p) throws IOException
    {
        String account = p.s();
        String password = p.s();
        String name = p.s();
        p.s(); // model
        p.s(); // version
        p.b();
        Role r = checkCredentials(account, password) == null ? rolesByName.get(name) : null;
        if (r == null || r.owner != accounts.get(account))
        {
            s.send(p.requestId, new Wire.Out(10).b(1));
            return;
        }
        s.account = r.owner;
        s.role = r;
        battle.rejoin(s);
        Wire.Out reply = new Wire.Out(10).b(0);
        enterFields(reply, r);
        s.send(p.requestId, reply);
    }

    /**
     * op 11 (model, h -1, h kind, h id). Kind 1 -> 11: h id, h 1, B package, B eventData (empty),
     * H[] imageIds, H[] cacheIds, S[] cacheNames (all empty), s errorSuffix. Other kinds (scripts,
     * sprites) are not made here: refused with -1.
     */
    void onDownload(Session s, Wire.In p) throws IOException
    {
        p.s(); // model
        p.h(); // -1
        short kind = p.h();
        short id = p.h();
        if (kind >= 3 && kind <= 5)
        {
            world.onSprite(s, p.requestId, kind, id);
            return;
        }
        Wire.Out task = kind == 2 ? scripts.task(id) : null;
        if (task != null)
        {
            s.send(p.requestId, task);
            return;
        }
        if (kind != 1)
        {
            s.send(p.requestId, error("Download kind " + kind + " id " + id + " is not available here"));
            return;
        }
        if (id < 1 || id > MAP_COUNT)
        {
            s.send(p.requestId, error("No map package " + id));
            return;
        }
        byte[] pkg = mapPackage(id, s.role == null ? null : s.role.quests);
        byte[] events = s.role == null ? new byte[0] : s.role.eventState;
        s.send(p.requestId, new Wire.Out(11).h(id).h(1).bytes(pkg).bytes(events).shorts(new short[0])
                .shorts(new short[0]).strings(new String[0]).s(""));
    }

    /** op 12 (h mapKey, i x, i y, z) : the role's position is kept; no reply. */
    void onPosition(Session s, Wire.In p) throws IOException
    {
        short mapKey = p.h();
        int x = p.i();
        int y = p.i();
        p.bool();
        if (s.role == null)
        {
            return;
        }
        s.role.mapKey = mapKey;
        s.role.x = x;
        s.role.y = y;
        s.role.positionReports++;
    }

    /** op 55 (h mapKey, i x, i y, B eventState, z invite): position and state are kept; no reply. */
    void onSave(Session s, Wire.In p) throws IOException
    {
        short mapKey = p.h();
        int x = p.i();
        int y = p.i();
        byte[] state = p.bytes();
        boolean invite = p.bool();
        if (s.role == null)
        {
            return;
        }
        s.role.mapKey = mapKey;
        s.role.x = x;
        s.role.y = y;
        s.role.eventState = state;
        s.role.saves++;
        log("saved " + s.role.name + " at " + Integer.toHexString(mapKey) + " (" + x + "," + y + ")"
                + (invite ? ", leaving" : ""));
    }

    /** Any other op: refused with -1 so a waiting screen is released. */
    void onUnknown(Session s, Wire.In p) throws IOException
    {
        log("op " + p.command + " not handled: " + Wire.hex(p.data, 48));
        s.send(p.requestId, error("Op " + p.command + " is not available here"));
    }

    // ------------------------------------------------------------------ helpers

    /** null when account and password match, otherwise the reason. */
    private String checkCredentials(String account, String password)
    {
        Account a = accounts.get(account);
        if (a == null)
        {
            return "Account \"" + account + "\" does not exist";
        }
        if (!a.password.equals(password))
        {
            return "Wrong password for \"" + account + "\"";
        }
        return null;
    }

    private Role ownRole(Session s, String name)
    {
        if (s.account == null)
        {
            return null;
        }
        for (Role r : s.account.roles)
        {
            if (r.name.equals(name))
            {
                return r;
            }
        }
        return null;
    }

    private Role newRole(Account a, String name, byte gender)
    {
        Role r = new Role(nextRoleId++, name, a, gender);
        // the roles already here are a new role's friends
        r.friends.addAll(rolesByName.values());
        r.mapKey = START_MAP_KEY;
        r.x = START_X;
        r.y = START_Y;
        a.roles.add(r);
        rolesByName.put(name, r);
        log("created role " + name + " (id " + r.id + ") for " + a.name);
        return r;
    }

    private String newPassword()
    {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private List<Role> onlineRoles()
    {
        List<Role> online = new ArrayList<Role>();
        synchronized (sessions)
        {
            for (Session s : sessions)
            {
                if (s.role != null)
                {
                    online.add(s.role);
                }
            }
        }
        return online;
    }

    private int rolesOnline()
    {
        int n = 0;
        synchronized (sessions)
        {
            for (Session s : sessions)
            {
                if (s.role != null)
                {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The player record in GameData.restoreFromBytes' order: gender, h, b, h level, i exp, i,
     * i gold, i score, 4 x h stats, long seed, i maxHp, i maxMp, h bagCapacity, b attributePoints,
     * long (skillPoints, bookmark), h skills, 8 x h stat deltas, h equipped, 4 x (h item count),
     * b offline list, b name list, 10 x h settings, 16 bytes stat slots, UTF, UTF guild, b rank,
     * b floor, b pets, i focus pet, UTF rank title, UTF honour title. Items, capacity and pet from
     * BagStandIn; no skills.
     */
    static byte[] playerData(Role r)
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(r.gender);
            d.writeShort(0);
            d.writeByte(0);
            d.writeShort(r.level);
            d.writeInt(r.exp);
            d.writeInt(0);
            d.writeInt(r.gold);
            d.writeInt(r.score);
            for (int k = 0; k < 4; k++)
            {
                d.writeShort(5);
            }
            d.writeLong(r.id);
            d.writeInt(r.maxHp);
            d.writeInt(r.maxMp);
            d.writeShort(BagStandIn.bag(r).capacity); // bagCapacity: the bag's capacity
            d.writeByte(0); // attributePoints
            d.writeLong(0); // skillPoints, bookmark
            d.writeShort(r.skills.length);
            for (short k : r.skills)
            {
                d.writeShort(k);
            }
            for (int k = 0; k < 8; k++)
            {
                d.writeShort(0); // stat deltas
            }
            BagStandIn.writeItems(d, r); // worn items, item lists (types 0, 2, 1, 3)
            d.writeByte(r.friends.size()); // friend list (id, name, level), all offline at first
            for (Role f : r.friends)
            {
                d.writeInt(f.id);
                d.writeUTF(f.name);
                d.writeShort(f.level);
            }
            SocialStandIn.writeBlocked(d, r); // name list
            for (short v : r.settings)
            {
                d.writeShort(v);
            }
            d.write(r.statPairs);
            d.writeUTF("");
            d.writeUTF(r.guild); // the client's guildName: the guild, drawn as "<guild>" over the role
            d.writeByte(r.guildRank); // rank code
            d.writeByte(r.petSlots); // floor: pet slots
            BagStandIn.writePets(d, r); // pets, focus pet uid
            d.writeUTF(""); // rank title
            d.writeUTF(""); // honour title
            d.flush();
            return b.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Map package id (layer 0): map_0.m, ms.d and two tile sets l0/l1 (16 frames each, 16 x 16,
     * passable). Portals chain package k to k+1 on the east edge and back on the west edge, one row
     * above the middle: a player placed at a tile (x, y) stands in row y - 1 (Combatant.getBounds),
     * so the start and the portal targets (middle row) walk straight into them.
     */
    static byte[] mapPackage(int id, List<Integer> quests)
    {
        int cols = Blanks.MAP_COLS;
        int rows = Blanks.MAP_ROWS;
        List<Blanks.Portal> portals = new ArrayList<Blanks.Portal>();
        if (id < MAP_COUNT)
        {
            portals.add(new Blanks.Portal(cols - 1, rows / 2 - 1, (id + 1) << 4, 2, rows / 2, "To map " + (id + 1)));
        }
        if (id > 1)
        {
            portals.add(new Blanks.Portal(0, rows / 2 - 1, (id - 1) << 4, cols - 3, rows / 2, "To map " + (id - 1)));
        }
        // package 1: an NPC three tiles west of the start (op 23 -> reply 100, ScriptStandIn) and,
        // three tiles below and one east of it, one of mode 1 (the client opens script 30001 itself)
        Blanks.Npc[] npcs = id != 1 ? new Blanks.Npc[0]
                : new Blanks.Npc[] { new Blanks.Npc(ScriptStandIn.NPC_SERIAL, 1, "老村长", cols / 2 - 3, rows / 2, 0),
                        new Blanks.Npc(ScriptStandIn.TALK_NPC_SERIAL, 1, "说书人", cols / 2 - 2, rows / 2 + 3, 1) };
        byte[] map = Blanks.mapFile("Map " + id, cols, rows, id, portals.toArray(new Blanks.Portal[0]), 1,
                BattleStandIn.monsterSection(id), npcs);
        map = WorldStandIn.addObjects(id, map);
        String[] names = { "map_0.m", "ms.d", "l0.p", "l0.s", "l1.p", "l1.s" };
        byte[][] files = { map, Blanks.emptySkills(),
                Blanks.tilePng(Blanks.TILE, Blanks.TILE, 0xFF58A048, 0xFF4C8C3E),
                Blanks.layout1(16, Blanks.TILE, Blanks.TILE, 0),
                Blanks.tilePng(Blanks.TILE, Blanks.TILE, 0xFFC8B078, 0xFFB09860),
                Blanks.layout1(16, Blanks.TILE, Blanks.TILE, 0) };
        List<String> allNames = new ArrayList<String>(java.util.Arrays.asList(names));
        List<byte[]> allFiles = new ArrayList<byte[]>(java.util.Arrays.asList(files));
        List<Integer> etf = new ArrayList<Integer>();
        etf.add(ScriptStandIn.QUEST_MAP);
        if (quests != null)
        {
            etf.addAll(quests);
        }
        for (int q : etf)
        {
            allNames.add("quest_" + q + ".etf");
            allFiles.add(ScriptStandIn.quest(q));
        }
        return Blanks.mapPackage(id, 0, allNames.toArray(new String[0]), allFiles.toArray(new byte[0][]),
                START_X / Blanks.TILE, START_Y / Blanks.TILE);
    }

    // ------------------------------------------------------------------ for tests

    public synchronized Account account(String name)
    {
        return accounts.get(name);
    }

    public synchronized Role role(String name)
    {
        return rolesByName.get(name);
    }

    /** Adds an account directly (as if op 1 had registered it); returns false if it exists. */
    public synchronized boolean addAccount(String name, String password)
    {
        if (accounts.containsKey(name))
        {
            return false;
        }
        accounts.put(name, new Account(name, password));
        return true;
    }

    /** Adds a role directly to an existing account (as if op 3 had created it). */
    public synchronized Role addRole(String account, String roleName, int gender)
    {
        Account a = accounts.get(account);
        if (a == null || rolesByName.containsKey(roleName))
        {
            return null;
        }
        return newRole(a, roleName, (byte) gender);
    }

    /** The sessions that play a role. */
    List<Session> online()
    {
        List<Session> list = new ArrayList<Session>();
        synchronized (sessions)
        {
            for (Session s : sessions)
            {
                if (s.role != null)
                {
                    list.add(s);
                }
            }
        }
        return list;
    }

    public SocialStandIn social()
    {
        return social;
    }

    /** The session a role plays in, or null. */
    public Session sessionOf(Role r)
    {
        for (Session s : online())
        {
            if (s.role == r)
            {
                return s;
            }
        }
        return null;
    }

    public synchronized Role roleById(int id)
    {
        for (Role r : rolesByName.values())
        {
            if (r.id == id)
            {
                return r;
            }
        }
        return null;
    }

    public int sessionCount()
    {
        return sessions.size();
    }
}
