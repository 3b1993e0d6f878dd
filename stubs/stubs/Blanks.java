/*
 * Stands in for the game's art and data files, which the client downloads or reads from its jar:
 * the resource pack behind fallbackUrl (laid out as pip.iTimesMIDlet.resourceNames/resourceRanges),
 * the map packages of server reply 11 kind 1 (unnamed GameScreen.loadPackage/loadMap), and the jar
 * resources /gamemenu.png, the splash images, /h and /a. Everything is a blank placeholder made here in code:
 * PNG images (read by javax.microedition.lcdui.Image.createImage) and .s frame tables (read by
 * unnamed.Sprite.read), in the formats those readers take.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class Blanks
{
    private Blanks()
    {
    }

    // ------------------------------------------------------------------ PNG

    /** An RGBA PNG of w x h, every pixel argb (0 = transparent). */
    public static byte[] png(int w, int h, int argb)
    {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, argb);
        return png(w, h, px);
    }

    /** An RGBA PNG of w x h from ARGB pixels, row by row. */
    public static byte[] png(int w, int h, int[] argb)
    {
        try
        {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++)
            {
                raw.write(0); // filter: none
                for (int x = 0; x < w; x++)
                {
                    int p = argb[y * w + x];
                    raw.write(p >> 16);
                    raw.write(p >> 8);
                    raw.write(p);
                    raw.write(p >>> 24);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9));
            dz.write(raw.toByteArray());
            dz.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.writeByte(8); // bit depth
            d.writeByte(6); // colour type RGBA
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The PNG grown to exactly len bytes by a private ancillary chunk "paDd" of zeros placed before
     * IEND (decoders skip unknown ancillary chunks).
     */
    public static byte[] padPng(byte[] png, int len)
    {
        if (png.length == len)
        {
            return png;
        }
        int pad = len - png.length - 12;
        if (pad < 0)
        {
            throw new IllegalArgumentException("PNG of " + png.length + " bytes cannot be padded to " + len);
        }
        try
        {
            int iend = png.length - 12;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(png, 0, iend);
            chunk(out, "paDd", new byte[pad]);
            out.write(png, iend, 12);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(OutputStream out, String type, byte[] data) throws IOException
    {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes("US-ASCII");
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A tile w x h filled with argb and a one-pixel border of border (so the grid shows). */
    public static byte[] tilePng(int w, int h, int argb, int border)
    {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                px[y * w + x] = (x == 0 || y == 0) ? border : argb;
            }
        }
        return png(w, h, px);
    }

    // ------------------------------------------------------------------ .s frame tables

    /** Layout 1: cellW, cellH, then frames x {cellIndex 0, flags}; flags bit 7 = blocked tile. */
    public static byte[] layout1(int frames, int cellW, int cellH, int flags)
    {
        byte[] s = new byte[4 + frames * 2];
        s[0] = 1;
        s[1] = (byte) frames;
        s[2] = (byte) cellW;
        s[3] = (byte) cellH;
        for (int k = 0; k < frames; k++)
        {
            s[4 + k * 2] = 0;
            s[5 + k * 2] = (byte) flags;
        }
        return s;
    }

    /** Layout 2: frames x {x 0, y 0, w, h, flags 0, no anchor}: every frame is the whole image. */
    public static byte[] layout2(int frames, int w, int h)
    {
        byte[] s = new byte[2 + frames * 6];
        s[0] = 2;
        s[1] = (byte) frames;
        for (int k = 0; k < frames; k++)
        {
            s[2 + k * 6 + 2] = (byte) w;
            s[2 + k * 6 + 3] = (byte) h;
        }
        return s;
    }

    /** The table padded with zeros to exactly len bytes (Sprite.read ignores trailing bytes). */
    public static byte[] pad(byte[] b, int len)
    {
        if (b.length > len)
        {
            throw new IllegalArgumentException(b.length + " bytes do not fit " + len);
        }
        byte[] out = new byte[len];
        System.arraycopy(b, 0, out, 0, b.length);
        return out;
    }

    // ------------------------------------------------------------------ resource pack (fallbackUrl)

    /** pip.iTimesMIDlet.resourceNames, first commit. */
    public static final String[] RESOURCE_NAMES = { "!.p", "!.s", "a.p", "a.s", "b.p", "b.s", "c.p", "c.s",
            "df.p", "df.s", "dm.p", "dm.s", "e.p", "e.s", "g.p", "g.s", "i.p", "i.s", "icon.png", "m.p", "m.s",
            "n.p", "n.s", "o.p", "o.s", "p.p", "p.s", "pt.png", "s.p", "s.s", "t.p", "t.s", "_f.p", "_f.s", "_m.p",
            "_m.s" };
    /** pip.iTimesMIDlet.resourceRanges ({offset, length}), first commit. */
    public static final short[][] RESOURCE_RANGES = { { 0, 353 }, { 353, 62 }, { 415, 601 }, { 1016, 20 },
            { 1036, 252 }, { 1288, 26 }, { 1314, 1230 }, { 2544, 82 }, { 2626, 996 }, { 3622, 38 }, { 3660, 925 },
            { 4585, 38 }, { 4623, 352 }, { 4975, 38 }, { 5013, 226 }, { 5239, 12 }, { 5251, 292 }, { 5543, 6 },
            { 5549, 262 }, { 5811, 606 }, { 6417, 8 }, { 6425, 924 }, { 7349, 6 }, { 7355, 296 }, { 7651, 8 },
            { 7659, 380 }, { 8039, 26 }, { 8065, 248 }, { 8313, 3688 }, { 12001, 22 }, { 12023, 305 },
            { 12328, 50 }, { 12378, 908 }, { 13286, 38 }, { 13324, 851 }, { 14175, 38 } };

    /** Sprites whose frames are read as layout 2: walking people, portraits and the effect sprite. */
    private static final String[] LAYOUT2 = { "_m", "_f", "dm", "df", "e" };

    /** Image size used for a sprite's blank image (people are taller than wide). */
    private static int[] sizeOf(String base)
    {
        if (base.equals("_m") || base.equals("_f"))
        {
            return new int[] { 16, 24 };
        }
        return new int[] { 16, 16 };
    }

    private static boolean isLayout2(String base)
    {
        for (String s : LAYOUT2)
        {
            if (s.equals(base))
            {
                return true;
            }
        }
        return false;
    }

    /** The blank bytes for one resource entry, exactly len long. */
    public static byte[] resourceEntry(String name, int len)
    {
        if (name.endsWith(".png"))
        {
            return padPng(png(16, 16, 0), len);
        }
        String base = name.substring(0, name.lastIndexOf('.'));
        int[] wh = sizeOf(base);
        if (name.endsWith(".p"))
        {
            return padPng(png(wh[0], wh[1], 0), len);
        }
        // .s: as many frames as the slot holds
        if (isLayout2(base))
        {
            return pad(layout2((len - 2) / 6, wh[0], wh[1]), len);
        }
        return pad(layout1((len - 4) / 2, wh[0], wh[1], 0), len);
    }

    /** The whole buffer GameScreen2.loadConfig keeps: every entry at its offset, its exact length. */
    public static byte[] resourcePack()
    {
        int end = 0;
        for (short[] r : RESOURCE_RANGES)
        {
            end = Math.max(end, r[0] + r[1]);
        }
        byte[] buf = new byte[end];
        for (int k = 0; k < RESOURCE_NAMES.length; k++)
        {
            byte[] e = resourceEntry(RESOURCE_NAMES[k], RESOURCE_RANGES[k][1]);
            System.arraycopy(e, 0, buf, RESOURCE_RANGES[k][0], e.length);
        }
        return buf;
    }

    // ------------------------------------------------------------------ map packages (reply 11 kind 1)

    /** Tile size of the package tile set l0 (its cellW/cellH become tileWidth/tileHeight). */
    public static final int TILE = 16;
    public static final int MAP_COLS = 30;
    public static final int MAP_ROWS = 30;

    /** A portal on a map: tile (x, y) leads to targetMapKey at tile (tx, ty). */
    public static final class Portal
    {
        public final int x, y, targetMapKey, tx, ty;
        public final String label;

        public Portal(int x, int y, int targetMapKey, int tx, int ty, String label)
        {
            this.x = x;
            this.y = y;
            this.targetMapKey = targetMapKey;
            this.tx = tx;
            this.ty = ty;
            this.label = label;
        }
    }

    /**
     * map_<n>.m, mapType 0 (shape-painted field): cols x rows tiles of tile set l0, one rectangle of
     * tile type 1, no objects, monsters, NPCs or resource cells, the given portals, the identity
     * tile table and the region byte (0 free, 1 safe, 2 contested).
     */
    public static byte[] mapFile(String name, int cols, int rows, int seed, Portal[] portals, int region)
    {
        return mapFile(name, cols, rows, seed, portals, region, new byte[2], new Npc[0]);
    }

    /** An NPC: serial, sprite id, name ("name&prompt"), tile, mode (1: task 30001; others op 23). */
    public static final class Npc
    {
        public final int serial, sprite, x, y, mode;
        public final String name;

        public Npc(int serial, int sprite, String name, int x, int y, int mode)
        {
            this.serial = serial;
            this.sprite = sprite;
            this.name = name;
            this.x = x;
            this.y = y;
            this.mode = mode;
        }
    }

    /** As above, with the monster records (short count, records as loadMap reads them) and NPCs. */
    public static byte[] mapFile(String name, int cols, int rows, int seed, Portal[] portals, int region,
            byte[] monsters, Npc[] npcs)
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(0); // mapType 0
            d.writeByte(cols);
            d.writeByte(rows);
            d.writeUTF(name);
            d.writeShort(0); // ignored
            d.writeInt(seed);
            d.writeByte(0); // defaultTileSet: l0
            d.writeShort(1); // shapes
            d.writeByte(0); // rectangle
            d.writeByte(1); // tile type
            d.writeByte(cols / 4);
            d.writeByte(rows / 4);
            d.writeByte(cols / 2);
            d.writeByte(rows / 2);
            d.writeShort(0); // map objects (x, y, npcFrame)
            d.write(monsters);
            d.writeShort(npcs.length); // NPCs
            for (Npc n : npcs)
            {
                d.writeInt(n.serial);
                d.writeShort(n.sprite);
                d.writeUTF(n.name);
                d.writeByte(n.x);
                d.writeByte(n.y);
                d.writeShort(0); // variant
                d.writeByte(n.mode);
                d.writeByte(0x81); // enabled, active
            }
            d.writeShort(0); // resource cells
            d.writeByte(portals.length);
            for (Portal p : portals)
            {
                d.writeByte(p.x);
                d.writeByte(p.y);
                d.writeShort(p.targetMapKey);
                d.writeByte(p.tx);
                d.writeByte(p.ty);
                d.writeUTF(p.label);
            }
            d.writeByte(11); // tile table: identity 0..10
            for (int k = 0; k <= 10; k++)
            {
                d.writeByte(k);
            }
            d.writeByte(region);
            d.flush();
            return b.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A package as loadPackage reads it: "RPG", return code 0, u32 size (whole package), 4 bytes,
     * then short, short packageId, UTF name, byte, byte layer, byte respawnX, byte respawnY, short,
     * short fileNum, fileNum names, fileNum x {short len, bytes}.
     */
    public static byte[] mapPackage(int packageId, int layer, String[] names, byte[][] files)
    {
        return mapPackage(packageId, layer, names, files, 0, 0);
    }

    /** The same with the respawn tile (respawnX, respawnY: where a dead player comes back). */
    public static byte[] mapPackage(int packageId, int layer, String[] names, byte[][] files, int respawnX,
            int respawnY)
    {
        try
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeShort(0);
            d.writeShort(packageId);
            d.writeUTF("pkg" + packageId);
            d.writeByte(0);
            d.writeByte(layer);
            d.writeByte(respawnX); // respawnX
            d.writeByte(respawnY); // respawnY
            d.writeShort(0);
            d.writeShort(names.length);
            for (String n : names)
            {
                d.writeUTF(n);
            }
            for (byte[] f : files)
            {
                if (f.length > Short.MAX_VALUE)
                {
                    throw new IllegalArgumentException("package entry too long: " + f.length);
                }
                d.writeShort(f.length);
                d.write(f);
            }
            d.flush();
            byte[] bb = body.toByteArray();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream a = new DataOutputStream(all);
            a.write(new byte[] { 'R', 'P', 'G', 0 });
            a.writeInt(12 + bb.length);
            a.writeInt(0);
            a.write(bb);
            a.flush();
            return all.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** ms.d with no skill groups (GameData.loadData reads a short group count). */
    public static byte[] emptySkills()
    {
        return new byte[] { 0, 0 };
    }

    // ------------------------------------------------------------------ jar resources

    /** The text of jar resource /h (help): one readUTF string, lines split at '\n'. */
    public static final String HELP_TEXT = "\u6e38\u620f\u5e2e\u52a9 (Game help)\n"
            + "\u65b9\u5411\u952e: \u884c\u8d70, \u9009\u62e9\n"
            + "\u786e\u5b9a\u952e/\u5de6\u8f6f\u952e: \u786e\u8ba4, \u6253\u5f00\u83dc\u5355\n"
            + "\u53f3\u8f6f\u952e: \u8fd4\u56de\n"
            + "0: \u804a\u5929  3: \u80cc\u5305  7: \u5730\u56fe  *: \u6d88\u606f  #: \u56de\u590d\u5bc6\u804a\n"
            + "This screen is the game's help text (jar resource /h), a local placeholder.\n";

    /** The text of jar resource /a (about); the client appends aboutSuffix (the version). */
    public static final String ABOUT_TEXT = "\u5173\u4e8e\u6e38\u620f (About)\n"
            + "iTimes\n"
            + "This screen is the about text (jar resource /a), a local placeholder.\n"
            + "\u7248\u672c (version): ";

    /** A text as GameScreen.readResourceString reads it: DataInputStream.readUTF. */
    public static byte[] utfResource(String text)
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF(text);
            d.flush();
            return b.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Size of the title menu background: the canvas size GameScreen() sets (128 x 128). */
    public static final int MENU_W = 128;
    public static final int MENU_H = 128;

    /** Writes gamemenu.png, h and a into dir (src/main/resources). */
    public static void writeJarResources(File dir) throws IOException
    {
        write(new File(dir, "gamemenu.png"), png(MENU_W, MENU_H, 0));
        // the splash stages of GameScreen2.splashImages
        write(new File(dir, "logo.png"), png(MENU_W, MENU_H, 0));
        write(new File(dir, "splash.png"), png(MENU_W, MENU_H, 0));
        write(new File(dir, "h"), utfResource(HELP_TEXT));
        write(new File(dir, "a"), utfResource(ABOUT_TEXT));
    }

    private static void write(File f, byte[] b) throws IOException
    {
        FileOutputStream o = new FileOutputStream(f);
        try
        {
            o.write(b);
        }
        finally
        {
            o.close();
        }
    }

    /** Regenerates the jar resources: java stubs.Blanks [dir], dir defaults to src/main/resources. */
    public static void main(String[] args) throws IOException
    {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeJarResources(dir);
        System.out.println("wrote gamemenu.png, logo.png, splash.png, h, a to " + dir.getAbsolutePath());
    }
}
