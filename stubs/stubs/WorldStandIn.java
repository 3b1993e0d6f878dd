/*
 * The world side of the game stand-in: other players, map objects, gathering, sprites and pushes.
 * Written from the client's own code: the player record as Unit.readFrom reads reply 12, the
 * object list as GameScreen.handlePacket reads reply 80, the gains as GameScreen2.processPackets
 * reads reply 94 (block 5: type 0 items, Combatant.readItems), the map sections as
 * GameScreen.loadMap reads them, and the sprites of reply 11 kinds 3/4/5 as Sprite.read takes them.
 *
 *   12 position -> 12 to every other player on that map (the full record the first time, moves
 *      after, a record for the other map when the player leaves) and, on entering a map, 80 (its
 *      NPCs and cells) and 90 (server time); a role entered from a second connection
 *      sends 56 to the first
 *   81 "touch <id>" -> 68 (the client opens the players service, ScriptStandIn) and 82 to the
 *      one touched, or 82 when nobody is there | 95 gather start -> 95, or -1 for an empty cell |
 *   97 gather end -> 94 (the material), the cell emptied (80 to the others on the map) |
 *   11 kinds 3/4/5 -> 11 with a blank sprite of that form
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorldStandIn
{
    /** An NPC of map 1: object id kind 0 (bits 13-15), sprite id, name, tile. */
    public static final int NPC_ID = 0x0101;
    public static final int NPC_SPRITE = 7;
    public static final int NPC_X = 18, NPC_Y = 11;
    /** Resource cells of map 1: object id kind 2. */
    public static final int CELL_ORE = 0x4001, CELL_GAME = 0x4002, CELL_HIGH = 0x4003;
    /** Cell rows: id, tile x, tile y, level, type flags (bit 4 mini-game, low nibble type), material id. */
    static final int[][] CELLS = { { CELL_ORE, 15, 11, 1, 0, 15 }, { CELL_GAME, 15, 18, 1, 0x10, 17 },
            { CELL_HIGH, 15, 7, 2, 1, 16 } };
    /** A portal of map 1 to another place of map 1 (the same-map teleport). */
    public static final int TELEPORT_X = 27, TELEPORT_Y = 19, TELEPORT_TX = 15, TELEPORT_TY = 15;

    private final List<GameStandIn.Session> sessions;
    /** Per connection: the role ids it was sent a full record of. */
    private final Map<GameStandIn.Session, Set<Integer>> known = new HashMap<GameStandIn.Session, Set<Integer>>();
    /** Per connection: the map key it was last sent the map objects of. */
    private final Map<GameStandIn.Session, Short> objectsSent = new HashMap<GameStandIn.Session, Short>();
    /** Emptied cells: mapKey << 16 | cell id. */
    private final Set<Integer> emptied = new HashSet<Integer>();
    /** What the client asked for here, in order ("11/3/1", "81 touch 1002", "95 16385"...), for tests. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    WorldStandIn(List<GameStandIn.Session> sessions)
    {
        this.sessions = sessions;
    }

    // ------------------------------------------------------------------ players

    /** After op 12 moved s.role: relays it and sends what entering a map needs. */
    void onPosition(GameStandIn.Session s) throws IOException
    {
        GameStandIn.Role r = s.role;
        if (r == null)
        {
            return;
        }
        for (GameStandIn.Session o : others(s))
        {
            if (o.role == r)
            {
                // the role entered again from s: the old connection is told and let go
                o.role = null;
                o.send(Wire.NO_ID, new Wire.Out(56));
            }
        }
        Short sent = objectsSent.get(s);
        if (sent == null || sent.shortValue() != r.mapKey)
        {
            objectsSent.put(s, Short.valueOf(r.mapKey));
            known(s).clear();
            s.send(Wire.NO_ID, objects(r.mapKey), new Wire.Out(90).i((int) (System.currentTimeMillis() / 1000)));
        }
        for (GameStandIn.Session o : others(s))
        {
            GameStandIn.Role or = o.role;
            if (or == null || or == r)
            {
                continue;
            }
            if (or.mapKey == r.mapKey)
            {
                boolean full = known(o).add(Integer.valueOf(r.id));
                o.send(Wire.NO_ID, record(r, full));
                if (known(s).add(Integer.valueOf(or.id)))
                {
                    s.send(Wire.NO_ID, record(or, true));
                }
            }
            else if (known(o).remove(Integer.valueOf(r.id)))
            {
                // a record for another map takes the player off o's map
                o.send(Wire.NO_ID, record(r, false));
            }
        }
    }

    /** The connection ended: the others who see its role are told it left (map key -1). */
    void onLeave(GameStandIn.Session s)
    {
        known.remove(s);
        objectsSent.remove(s);
        GameStandIn.Role r = s.role;
        if (r == null)
        {
            return;
        }
        for (GameStandIn.Session o : others(s))
        {
            if (known(o).remove(Integer.valueOf(r.id)))
            {
                try
                {
                    o.send(Wire.NO_ID, new Wire.Out(12).i(r.id).i(0xFFFF).i(0));
                }
                catch (IOException e)
                {
                    // that connection is closing too
                }
            }
        }
    }

    /** op 81 (s "touch <roleId>") -> 68 to the toucher and 82 to the one touched, or 82 saying nobody is there. */
    void onTouch(GameStandIn.Session s, Wire.In p) throws IOException
    {
        String text = p.s();
        requests.add("81 " + text);
        GameStandIn.Session other = null;
        if (text.startsWith("touch ") && s.role != null)
        {
            int id = Integer.parseInt(text.substring(6).trim());
            for (GameStandIn.Session o : others(s))
            {
                if (o.role != null && o.role.id == id && o.role.mapKey == s.role.mapKey)
                {
                    other = o;
                }
            }
        }
        if (other == null)
        {
            s.send(p.requestId, new Wire.Out(82).s("Nobody is there (" + text + ")."));
            return;
        }
        s.send(p.requestId, new Wire.Out(68));
        other.send(Wire.NO_ID, new Wire.Out(82).s(s.role.name + " touched you."));
    }

    /** The full record (Unit.readFrom) or a move / other-map record of role r. */
    static Wire.Out record(GameStandIn.Role r, boolean full)
    {
        Wire.Out o = new Wire.Out(12).i(r.id).i((full ? 1 << 16 : 0) | (r.mapKey & 0xFFFF)).i(r.x << 16 | (r.y & 0xFFFF));
        if (full)
        {
            o.s(r.name).b(r.gender).h(1).b(0).s(r.guild).b(r.level).b(0); // tag: the guild ("" without one)
            o.s("Rank " + r.level).s("Score " + r.score).i(0x0000FF).bool(false).b(0);
        }
        return o;
    }

    // ------------------------------------------------------------------ map objects

    /** Reply 80: the map's NPC and cells (emptied cells not visible); positions unchanged (0). */
    private Wire.Out objects(short mapKey)
    {
        if ((mapKey >> 4) != 1)
        {
            return new Wire.Out(80).h(0);
        }
        Wire.Out o = new Wire.Out(80).h(1 + CELLS.length);
        o.b(1).i(NPC_ID).i(0);
        for (int[] c : CELLS)
        {
            o.b(emptied.contains(Integer.valueOf(mapKey << 16 | c[0])) ? 0 : 1).i(c[0]).i(0);
        }
        return o;
    }

    private static int[] cell(short mapKey, int id)
    {
        for (int[] c : CELLS)
        {
            if (c[0] == id && (mapKey >> 4) == 1)
            {
                return c;
            }
        }
        return null;
    }

    /** op 95 (i cellId) -> 95 (accepted), or -1 when the cell is not there. */
    void onGatherStart(GameStandIn.Session s, Wire.In p) throws IOException
    {
        int id = p.i();
        requests.add("95 " + id);
        String refusal = gatherRefusal(s, id);
        s.send(p.requestId, refusal == null ? new Wire.Out(95) : GameStandIn.error(refusal));
    }

    /** op 97 (i cellId, i score) -> 94 with the material (more for a higher score); the cell is emptied. */
    void onGatherEnd(GameStandIn.Session s, Wire.In p) throws IOException
    {
        int id = p.i();
        int score = p.i();
        requests.add("97 " + id + " " + score);
        String refusal = gatherRefusal(s, id);
        if (refusal != null)
        {
            s.send(p.requestId, new Wire.Out(82).s(refusal));
            return;
        }
        short mapKey = s.role.mapKey;
        emptied.add(Integer.valueOf(mapKey << 16 | id));
        int count = Math.max(1, Math.min(9, score / 250));
        byte[] block;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(5); // type 0 items
        d.writeByte(1);
        d.writeByte(cell(mapKey, id)[5]); // material id
        d.writeInt(0); // price
        d.writeUTF(""); // the client names materials itself
        d.writeByte(0); // flags
        d.writeByte(count);
        d.flush();
        block = b.toByteArray();
        s.send(p.requestId, new Wire.Out(94).b(0).b(1).bytes(block));
        for (GameStandIn.Session o : others(s))
        {
            if (o.role != null && o.role.mapKey == mapKey)
            {
                o.send(Wire.NO_ID, new Wire.Out(80).h(1).b(0).i(id).i(0));
            }
        }
    }

    private String gatherRefusal(GameStandIn.Session s, int id)
    {
        if (s.role == null || cell(s.role.mapKey, id) == null)
        {
            return "这里没有资源";
        }
        if (emptied.contains(Integer.valueOf(s.role.mapKey << 16 | id)))
        {
            return "资源已被采集";
        }
        return null;
    }

    /**
     * The map file with this stand-in's NPC, cells and same-map portal added to its lists
     * (map 1 only), whatever the lists already hold.
     */
    static byte[] addObjects(int id, byte[] map)
    {
        if (id != 1)
        {
            return map;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(map));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            int type = in.readByte();
            out.writeByte(type);
            copy(in, out, 2); // cols, rows
            out.writeUTF(in.readUTF());
            if (type == 0)
            {
                copy(in, out, 7); // short, seed, tile set
                int shapes = in.readShort();
                out.writeShort(shapes);
                copy(in, out, shapes * 6);
            }
            else
            {
                int packed = in.readShort();
                out.writeShort(packed);
                copy(in, out, packed);
            }
            int n = in.readShort();
            out.writeShort(n);
            copy(in, out, n * 3); // map objects
            n = in.readShort();
            out.writeShort(n);
            for (int k = 0; k < n; k++)
            {
                copy(in, out, 17);
                int wp = in.readByte();
                out.writeByte(wp);
                copy(in, out, wp * 2);
                int spans = in.readByte();
                out.writeByte(spans);
                copy(in, out, spans * 3);
            }
            n = in.readShort();
            out.writeShort(n + 1);
            for (int k = 0; k < n; k++)
            {
                copy(in, out, 6);
                out.writeUTF(in.readUTF());
                copy(in, out, 6);
            }
            out.writeInt(NPC_ID);
            out.writeShort(NPC_SPRITE);
            out.writeUTF("Watchman");
            out.writeByte(NPC_X);
            out.writeByte(NPC_Y);
            out.writeShort(0); // variant
            out.writeByte(0); // mode
            out.writeByte(0x01); // enabled; shown by reply 80
            n = in.readShort();
            out.writeShort(n + CELLS.length);
            copy(in, out, n * 11);
            for (int[] c : CELLS)
            {
                out.writeInt(c[0]);
                out.writeByte(c[1]);
                out.writeByte(c[2]);
                out.writeByte(c[3]);
                out.writeByte(c[4]);
                out.writeByte(c[5]);
                out.writeShort(0);
            }
            n = in.readByte() & 0xFF;
            out.writeByte(n + 1);
            for (int k = 0; k < n; k++)
            {
                copy(in, out, 6);
                out.writeUTF(in.readUTF());
            }
            out.writeByte(TELEPORT_X);
            out.writeByte(TELEPORT_Y);
            out.writeShort(id << 4);
            out.writeByte(TELEPORT_TX);
            out.writeByte(TELEPORT_TY);
            out.writeUTF("Teleport");
            byte[] rest = new byte[in.available()];
            in.readFully(rest);
            out.write(rest);
            out.flush();
            return b.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(DataInputStream in, DataOutputStream out, int n) throws IOException
    {
        byte[] b = new byte[n];
        in.readFully(b);
        out.write(b);
    }

    // ------------------------------------------------------------------ sprites

    /**
     * op 11 kinds 3 (monster type), 4 (NPC sprite), 5 (battle unit) -> 11 with key id, the kind, a
     * blank PNG and its frame table: monsters as the buffer's m (layout 1, 2 frames), NPCs as n
     * (layout 1, 1 frame), battle units as the walking people (layout 2, 6 frames).
     */
    void onSprite(GameStandIn.Session s, int requestId, int kind, short id) throws IOException
    {
        requests.add("11/" + kind + "/" + id);
        byte[] png;
        byte[] frames;
        if (kind == 5)
        {
            png = Blanks.png(16, 24, 0x80C04040);
            frames = Blanks.layout2(6, 16, 24);
        }
        else
        {
            png = Blanks.png(16, 16, kind == 3 ? 0x80C04040 : 0x804040C0);
            frames = Blanks.layout1(kind == 3 ? 2 : 1, 16, 16, 0);
        }
        s.send(requestId, new Wire.Out(11).h(id).h(kind).bytes(png).bytes(frames));
    }

    // ------------------------------------------------------------------ helpers

    private Set<Integer> known(GameStandIn.Session s)
    {
        Set<Integer> k = known.get(s);
        if (k == null)
        {
            k = new HashSet<Integer>();
            known.put(s, k);
        }
        return k;
    }

    private List<GameStandIn.Session> others(GameStandIn.Session s)
    {
        List<GameStandIn.Session> list = new ArrayList<GameStandIn.Session>();
        synchronized (sessions)
        {
            for (GameStandIn.Session o : sessions)
            {
                if (o != s)
                {
                    list.add(o);
                }
            }
        }
        return list;
    }
}
