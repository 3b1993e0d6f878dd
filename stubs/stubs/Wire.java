/*
 * Stands in for the server's end of the game's socket wire: the frames that
 * unnamed.ServerConnection writes and reads (readLoop/writeLoop) and the tagged
 * fields of unnamed.Packet. Written from those two classes of the first commit;
 * this is an independent encoder/decoder, it does not use the client's classes.
 *
 * Frame (all big-endian):
 *   "UWAP1" | int 0 | int requestId | int total (= 19 + packet bytes) | u16 count |
 *   count packets | 1 checksum byte (XOR of every byte before it)
 * Packet:
 *   byte command | u32 length (incl. this 6-byte header) | byte itemCount | fields
 * Field tags: 1 boolean, 2 byte, 4 int, 5 long, 6 short, 7 UTF string,
 *   17 boolean[], 18 byte[], 20 int[], 22 short[], 23 String[] (UTF elements).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class Wire
{
    public static final byte[] MAGIC = { 'U', 'W', 'A', 'P', '1' };
    /** Frame header size; the checksum byte follows the packets and is not counted in total. */
    public static final int HEADER = 19;
    /** requestId the client accepts for pushes of flagged commands (ServerConnection.noId). */
    public static final int NO_ID = -1;

    /** ServerConnection.flagMask: bit (cmd&31) of word (cmd&0xFF)/32. */
    private static final int[] FLAG_MASK = { 260554752, 0, -2081944384, -24963, 50312 };

    private Wire()
    {
    }

    /** True when the client only accepts a reply of this command that carries an open requestId. */
    public static boolean isFlagged(int command)
    {
        int c = command & 0xFF;
        int slot = c / 32;
        return slot < FLAG_MASK.length && (FLAG_MASK[slot] & (1 << (c % 32))) != 0;
    }

    // ------------------------------------------------------------------ writing

    /** One packet being built, in the order the client's reader will read it. */
    public static final class Out
    {
        public final byte command;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private int count;

        public Out(int command)
        {
            this.command = (byte) command;
        }

        public Out bool(boolean v)
        {
            return tag(1).raw(v ? 1 : 0);
        }

        public Out b(int v)
        {
            return tag(2).raw(v);
        }

        public Out i(int v)
        {
            try
            {
                tag(4);
                out.writeInt(v);
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Out l(long v)
        {
            try
            {
                tag(5);
                out.writeLong(v);
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Out h(int v)
        {
            try
            {
                tag(6);
                out.writeShort(v);
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Out s(String v)
        {
            try
            {
                tag(7);
                out.writeUTF(v == null ? "" : v);
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Out bytes(byte[] v)
        {
            try
            {
                byte[] a = v == null ? new byte[0] : v;
                checkCount(a.length);
                tag(18);
                out.writeShort(a.length);
                out.write(a);
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Out ints(int[] v)
        {
            try
            {
                int[] a = v == null ? new int[0] : v;
                checkCount(a.length);
                tag(20);
                out.writeShort(a.length);
                for (int x : a)
                {
                    out.writeInt(x);
                }
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Out shorts(short[] v)
        {
            try
            {
                short[] a = v == null ? new short[0] : v;
                checkCount(a.length);
                tag(22);
                out.writeShort(a.length);
                for (short x : a)
                {
                    out.writeShort(x);
                }
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Out strings(String[] v)
        {
            try
            {
                String[] a = v == null ? new String[0] : v;
                checkCount(a.length);
                tag(23);
                out.writeShort(a.length);
                for (String x : a)
                {
                    out.writeUTF(x == null ? "" : x);
                }
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        /** The packet: header (command, u32 length, item count) and the fields. */
        public byte[] toBytes()
        {
            byte[] body = bytes.toByteArray();
            byte[] p = new byte[6 + body.length];
            int len = p.length;
            p[0] = command;
            p[1] = (byte) (len >>> 24);
            p[2] = (byte) (len >>> 16);
            p[3] = (byte) (len >>> 8);
            p[4] = (byte) len;
            p[5] = (byte) count;
            System.arraycopy(body, 0, p, 6, body.length);
            return p;
        }

        private Out tag(int t)
        {
            count++;
            return raw(t);
        }

        private Out raw(int v)
        {
            try
            {
                out.writeByte(v);
                return this;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        private static void checkCount(int n)
        {
            if (n > 0xFFFF)
            {
                throw new IllegalArgumentException("array of " + n + " elements does not fit a u16 count");
            }
        }
    }

    /** A whole frame carrying the given packets, all under one requestId. */
    public static byte[] frame(int requestId, List<byte[]> packets)
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        try
        {
            int body = 0;
            for (byte[] p : packets)
            {
                body += p.length;
            }
            d.write(MAGIC);
            d.writeInt(0);
            d.writeInt(requestId);
            d.writeInt(HEADER + body);
            d.writeShort(packets.size());
            for (byte[] p : packets)
            {
                d.write(p);
            }
            d.flush();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        byte[] head = buf.toByteArray();
        byte[] f = new byte[head.length + 1];
        System.arraycopy(head, 0, f, 0, head.length);
        f[head.length] = checksum(head, head.length);
        return f;
    }

    public static byte[] frame(int requestId, byte[] packet)
    {
        List<byte[]> one = new ArrayList<byte[]>();
        one.add(packet);
        return frame(requestId, one);
    }

    /** XOR of the first n bytes, as ServerConnection.updateChecksum leaves it (low byte). */
    public static byte checksum(byte[] b, int n)
    {
        int c = 0;
        for (int k = 0; k < n; k++)
        {
            c ^= b[k];
        }
        return (byte) c;
    }

    // ------------------------------------------------------------------ reading

    /** One received packet, read field by field; every reader checks the tag it expects. */
    public static final class In
    {
        public final byte command;
        public final int requestId;
        public final byte[] data;
        private int pos = 6;

        public In(byte[] data, int requestId)
        {
            this.data = data;
            this.command = data[0];
            this.requestId = requestId;
        }

        public boolean hasMore()
        {
            return pos < data.length;
        }

        /** The tag of the next field, or -1 at the end. */
        public int peekTag()
        {
            return pos < data.length ? data[pos] : -1;
        }

        public boolean bool()
        {
            expect(1);
            return (data[pos++] & 1) == 1;
        }

        public byte b()
        {
            expect(2);
            return data[pos++];
        }

        public int i()
        {
            expect(4);
            int v = u(pos, 4);
            pos += 4;
            return v;
        }

        public long l()
        {
            expect(5);
            long v = ((long) u(pos, 4) << 32) | (u(pos + 4, 4) & 0xFFFFFFFFL);
            pos += 8;
            return v;
        }

        public short h()
        {
            expect(6);
            short v = (short) u(pos, 2);
            pos += 2;
            return v;
        }

        public String s()
        {
            expect(7);
            try
            {
                int n = u(pos, 2);
                DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(data, pos, n + 2));
                String v = d.readUTF();
                pos += n + 2;
                return v;
            }
            catch (IOException e)
            {
                throw new IllegalStateException("bad UTF string at " + pos, e);
            }
        }

        public byte[] bytes()
        {
            expect(18);
            int n = u(pos, 2);
            pos += 2;
            need(n);
            byte[] v = new byte[n];
            System.arraycopy(data, pos, v, 0, n);
            pos += n;
            return v;
        }

        public int[] ints()
        {
            expect(20);
            int n = u(pos, 2);
            pos += 2;
            need(n * 4);
            int[] v = new int[n];
            for (int k = 0; k < n; k++)
            {
                v[k] = u(pos, 4);
                pos += 4;
            }
            return v;
        }

        public short[] shorts()
        {
            expect(22);
            int n = u(pos, 2);
            pos += 2;
            need(n * 2);
            short[] v = new short[n];
            for (int k = 0; k < n; k++)
            {
                v[k] = (short) u(pos, 2);
                pos += 2;
            }
            return v;
        }

        public String[] strings()
        {
            expect(23);
            int n = u(pos, 2);
            pos += 2;
            String[] v = new String[n];
            for (int k = 0; k < n; k++)
            {
                int len = u(pos, 2);
                try
                {
                    v[k] = new DataInputStream(new java.io.ByteArrayInputStream(data, pos, len + 2)).readUTF();
                }
                catch (IOException e)
                {
                    throw new IllegalStateException("bad UTF string at " + pos, e);
                }
                pos += len + 2;
            }
            return v;
        }

        private void expect(int tag)
        {
            need(1);
            if (data[pos] != tag)
            {
                throw new IllegalStateException("command " + command + ": expected tag " + tag + " at " + pos
                        + ", found " + data[pos]);
            }
            pos++;
        }

        private void need(int n)
        {
            if (pos + n > data.length)
            {
                throw new IllegalStateException("command " + command + ": packet ends at " + data.length
                        + ", field needs " + n + " bytes at " + pos);
            }
        }

        private int u(int at, int n)
        {
            need(at - pos + n);
            int v = 0;
            for (int k = 0; k < n; k++)
            {
                v = (v << 8) | (data[at + k] & 0xFF);
            }
            return v;
        }
    }

    /** A received frame: its requestId, its packets, and whether its checksum byte matched. */
    public static final class Frame
    {
        public final int requestId;
        public final List<In> packets;
        public final boolean checksumOk;

        Frame(int requestId, List<In> packets, boolean checksumOk)
        {
            this.requestId = requestId;
            this.packets = packets;
            this.checksumOk = checksumOk;
        }
    }

    /**
     * Reads one frame; null at a clean end of stream. magicSeen lets the caller pass the five
     * magic bytes it already consumed (after a device-id prefix check), or null.
     */
    public static Frame readFrame(InputStream in, byte[] magicSeen) throws IOException
    {
        byte[] head = new byte[HEADER];
        int start = 0;
        if (magicSeen != null)
        {
            System.arraycopy(magicSeen, 0, head, 0, MAGIC.length);
            start = MAGIC.length;
        }
        if (!readFully(in, head, start, HEADER - start))
        {
            return null;
        }
        for (int k = 0; k < MAGIC.length; k++)
        {
            if (head[k] != MAGIC[k])
            {
                throw new IOException("Wrong protocol: bad magic");
            }
        }
        int requestId = (int) unsigned(head, 9, 4);
        long total = unsigned(head, 13, 4);
        int count = (int) unsigned(head, 17, 2);
        if (total < HEADER || total > 16L * 1024 * 1024)
        {
            throw new IOException("Wrong protocol: frame length " + total);
        }
        int bodyLen = (int) total - HEADER;
        byte[] body = new byte[bodyLen];
        if (!readFully(in, body, 0, bodyLen))
        {
            throw new EOFException("frame body cut short");
        }
        int sum = in.read();
        if (sum < 0)
        {
            throw new EOFException("frame checksum missing");
        }
        int c = checksum(head, HEADER) ^ checksum(body, bodyLen);
        boolean ok = (byte) c == (byte) sum;
        List<In> packets = new ArrayList<In>();
        int off = 0;
        for (int k = 0; k < count; k++)
        {
            if (off + 6 > bodyLen)
            {
                throw new IOException("Wrong protocol: packet header past the frame");
            }
            int len = (int) (unsigned(body, off + 1, 4) & 0xFFFFFF);
            if (len < 6 || len > bodyLen - off)
            {
                throw new IOException("Wrong protocol: packet length " + len);
            }
            byte[] p = new byte[len];
            System.arraycopy(body, off, p, 0, len);
            packets.add(new In(p, requestId));
            off += len;
        }
        return new Frame(requestId, packets, ok);
    }

    /** Reads exactly n bytes; false if the stream ended before the first byte. */
    public static boolean readFully(InputStream in, byte[] b, int off, int n) throws IOException
    {
        int done = 0;
        while (done < n)
        {
            int r = in.read(b, off + done, n - done);
            if (r < 0)
            {
                if (done == 0)
                {
                    return false;
                }
                throw new EOFException("stream ended inside a frame");
            }
            done += r;
        }
        return true;
    }

    public static long unsigned(byte[] b, int off, int n)
    {
        long v = 0;
        for (int k = 0; k < n; k++)
        {
            v = (v << 8) | (b[off + k] & 0xFF);
        }
        return v;
    }

    /** Hex dump for logs. */
    public static String hex(byte[] b, int max)
    {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(b.length, max);
        for (int k = 0; k < n; k++)
        {
            if (k > 0)
            {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b[k] & 0xFF));
        }
        if (b.length > n)
        {
            sb.append(" ...");
        }
        return sb.toString();
    }
}
