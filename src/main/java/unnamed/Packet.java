/*
 * Builds and parses a tagged binary message made of a six-byte header and a body. The header holds
 * a command byte, a four-byte big-endian total length and an item-count byte; each body value
 * starts with a type tag. Writers append to an in-memory stream and bump itemCount, then finish()
 * turns the stream into data and fills in the header. Readers walk data from readPos, which starts
 * just past the header, and must be called in the order the values were written, because each tag
 * byte is skipped rather than checked. The static helpers convert big-endian unsigned fields and
 * are also used by the network code.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Packet
{
    private static String url = null;
    private long startTime;
    /**
     * Goes into header byte 0; it stays -1 until a constructor sets it.
     */
    public byte command;
    /**
     * Counts the values written so far; finish() copies it into header byte 5.
     */
    public byte itemCount;
    /**
     * Not part of the encoded bytes: ServerConnection assigns it in send() and copies a received
     * frame's id onto each parsed packet.
     */
    public int requestId;
    /**
     * Six zero bytes are written first so the body starts at offset 6; finish() overwrites them in
     * data.
     */
    private byte[] header;
    private ByteArrayOutputStream buffer;
    /**
     * Open only until finish(), which closes it and sets it to null, so a write after finish()
     * throws NullPointerException.
     */
    public DataOutputStream out;
    private boolean finished;
    /**
     * Read cursor into data; each read method moves it past the tag byte and the value.
     */
    public int readPos;
    /**
     * The whole encoded packet, header included; a built packet has none until finish() runs.
     */
    public byte data[];

    /**
     * Casts the result of Connector.open and rethrows any failure, checked IOException included,
     * as unchecked through sneakyThrow, so callers need no throws clause.
     */
    public static HttpConnection openHttp(String url)
    {
        try
        {
            return (HttpConnection)Connector.open(url);
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public Packet()
    {
        startTime = 0L;
        command = -1;
        itemCount = 0;
        header = new byte[] {
            0, 0, 0, 0, 0, 0
        };
        buffer = null;
        out = null;
        finished = false;
        readPos = 6;
        try
        {
            buffer = new ByteArrayOutputStream(10);
            out = new DataOutputStream(buffer);
            out.write(header);
        }
        catch(IOException e) { }
    }

    public Packet(byte commandId)
    {
        this();
        command = commandId;
    }

    /**
     * Copies one encoded packet out of a larger buffer and reads its command and item count back
     * from the copied header. Only the low 24 bits of length are used, so a length field of
     * 0x01000020 copies 32 bytes.
     */
    public Packet(byte data[], int offset, int length)
    {
        startTime = 0L;
        command = -1;
        itemCount = 0;
        header = new byte[] {
            0, 0, 0, 0, 0, 0
        };
        buffer = null;
        out = null;
        finished = false;
        readPos = 6;
        this.data = new byte[length &= 0xffffff];
        System.arraycopy(data, offset, this.data, 0, length);
        command = this.data[0];
        itemCount = this.data[5];
    }

    /**
     * Tag 1, then one byte holding 1 or 0.
     */
    public final void writeBoolean(boolean val)
        throws IOException
    {
        out.writeByte(1);
        out.writeByte(val ? 1 : 0);
        itemCount++;
    }

    /**
     * Tag 2, then the byte itself.
     */
    public final void writeByte(byte val)
        throws IOException
    {
        out.writeByte(2);
        out.writeByte(val);
        itemCount++;
    }

    /**
     * Tag 4, then the int big-endian; writeByte keeps only the low 8 bits, so val >> 24 needs no
     * cast. Example: 0x01020304 is written as 4, 1, 2, 3, 4.
     */
    public final void writeInt(int val)
        throws IOException
    {
        out.writeByte(4);
        out.writeByte(val >> 24);
        out.writeByte((byte)(val >> 16));
        out.writeByte((byte)(val >> 8));
        out.writeByte((byte)val);
        itemCount++;
    }

    /**
     * Tag 6, then two big-endian bytes.
     */
    public final void writeShort(short val)
        throws IOException
    {
        out.writeByte(6);
        out.writeByte((byte)(val >> 8));
        out.writeByte((byte)val);
        itemCount++;
    }

    /**
     * Tag 7, then writeUTF's two-byte length and modified UTF-8 bytes; null is written as a
     * zero-length string.
     */
    public final void writeString(String val)
        throws IOException
    {
        out.writeByte(7);
        out.writeUTF(val != null ? val : "");
        itemCount++;
    }

    /**
     * Tag 18, a two-byte big-endian count, then the raw bytes; null is written as count 0 with no
     * bytes.
     */
    public final void writeBytes(byte vals[])
        throws IOException
    {
        out.writeByte(18);
        if(vals == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        } else
        {
            out.writeByte((byte)(vals.length >> 8));
            out.writeByte((byte)vals.length);
            for(int i = 0; i < vals.length; i++)
                out.writeByte(vals[i]);

        }
        itemCount++;
    }

    /**
     * Tag 20, a two-byte count, then four big-endian bytes per element, which is the layout
     * readIntArray expects.
     */
    public final void writeIntArray(int vals[])
        throws IOException
    {
        out.writeByte(20);
        if(vals == null)
        {
            out.writeByte(0);
            out.writeByte(0);
        } else
        {
            out.writeByte((byte)(vals.length >> 8));
            out.writeByte((byte)vals.length);
            for(int i = 0; i < vals.length; i++)
            {
                out.writeByte(vals[i] >> 24);
                out.writeByte((byte)(vals[i] >> 16));
                out.writeByte((byte)(vals[i] >> 8));
                out.writeByte((byte)vals[i]);
            }

        }
        itemCount++;
    }

    /**
     * A repeated call returns at once because of the finished flag, so the header is patched only
     * once.
     */
    public final void finish()
    {
        if(finished)
            return;
        finished = true;
        try
        {
            out.flush();
        }
        catch(Exception e) { }
        data = buffer.toByteArray();
        try
        {
            out.close();
        }
        catch(IOException e) { }
        buffer = null;
        out = null;
        // header: command, total length, item count
        data[0] = command;
        data[5] = itemCount;
        // The length counts the header itself; a 300-byte packet gets bytes 0, 0, 1, 44 at offsets
        // 1 to 4.
        writeUnsigned(data.length, data, 1, 4);
    }

    /**
     * Skips the tag and tests only the low bit of the value byte.
     */
    public final boolean readBoolean()
    {
        readPos += 2;
        if((data[readPos - 1] & 1) == 1)
            return true;
        else
            return false;
    }

    public final byte readByte()
    {
        readPos += 2;
        return data[readPos - 1];
    }

    /**
     * readPos first moves past the tag and the four value bytes, and the value is then read from
     * the four bytes just behind it.
     */
    public final int readInt()
    {
        readPos += 5;
        return (int)readUnsigned(data, readPos - 4, 4);
    }

    public final short readShort()
    {
        readPos += 3;
        return (short)readUnsigned(data, readPos - 2, 2);
    }

    /**
     * The tag is kept because it chooses the string format in readStringValue.
     */
    public final String readString()
    {
        byte tagValue = data[readPos];
        readPos++;
        return readStringValue(tagValue);
    }

    /**
     * readPos must point at a two-byte length. Tag 7 hands the prefix and its bytes to readUTF.
     * Any other tag is read as little-endian UTF-16: a length field of 6 gives len 8, readPos
     * moves 10 bytes, and 2 chars are taken from offset+4 to offset+7. Any exception yields ""
     * instead of leaving the method.
     */
    private String readStringValue(byte tagValue)
    {
        try
        {
            // len includes the two prefix bytes, so the readUTF branch gets both the length and
            // the string bytes it needs.
            int len = (int)readUnsigned(data, readPos, 2) + 2;
            int offset = readPos;
            readPos += len;
            if(tagValue == 7)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, len));
                return in.readUTF();
            }
            // other tags carry little-endian UTF-16 characters
            readPos += 2;
            int charLen = (len - 4) / 2;
            if(charLen == 0)
                return "";
            char chars[] = new char[charLen];
            int j = 0;
            for(int i = offset + 4; j < charLen; i += 2)
            {
                chars[j] = (char)((data[i] & 0xff) + ((data[i + 1] & 0xff) << 8));
                j++;
            }

            return new String(chars);
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Tag byte, a two-byte count, then one byte per element, with its low bit as the value.
     */
    public final boolean[] readBooleanArray()
    {
        readPos++;
        int arrayLen = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        boolean vals[] = new boolean[arrayLen];
        for(int i = 0; i < arrayLen; i++)
            vals[i] = (data[readPos++] & 1) == 1;

        return vals;
    }

    /**
     * Tag byte, a two-byte count, then the raw bytes; a count of 0 gives an empty array.
     */
    public final byte[] readBytes()
    {
        readPos++;
        int arrayLen = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        byte vals[] = new byte[arrayLen];
        System.arraycopy(data, readPos, vals, 0, arrayLen);
        readPos += arrayLen;
        return vals;
    }

    public final int[] readIntArray()
    {
        readPos++;
        int arrayLen = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        int vals[] = new int[arrayLen];
        for(int i = 0; i < arrayLen; i++)
        {
            vals[i] = (data[readPos] & 0xff) << 24 | (data[readPos + 1] & 0xff) << 16 | (data[readPos + 2] & 0xff) << 8 | data[readPos + 3] & 0xff;
            readPos += 4;
        }

        return vals;
    }

    /**
     * Tag byte, a two-byte count, then two big-endian bytes per element.
     */
    public final short[] readShortArray()
    {
        readPos++;
        int arrayLen = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        short vals[] = new short[arrayLen];
        for(int i = 0; i < arrayLen; i++)
        {
            vals[i] = (short)((data[readPos] & 0xff) << 8 | data[readPos + 1] & 0xff);
            readPos += 2;
        }

        return vals;
    }

    /**
     * Array tags sit 16 above their element tag, so tag 23 reads each element as a tag 7 string;
     * the elements carry no tag byte of their own.
     */
    public final String[] readStringArray()
    {
        byte tagValue = data[readPos];
        byte elementTag = (byte)(tagValue - 16);
        readPos++;
        int arrayLen = (int)readUnsigned(data, readPos, 2);
        readPos += 2;
        String vals[] = new String[arrayLen];
        for(int i = 0; i < arrayLen; i++)
            vals[i] = readStringValue(elementTag);

        return vals;
    }

    /**
     * Big-endian unsigned read of count bytes; a long holds at most 8 of them. Example: bytes 0,
     * 0, 1, 44 give 300.
     */
    public static long readUnsigned(byte source[], int offset, int count)
    {
        long value = 0L;
        for(int index = 0; index < count; index++)
        {
            value <<= 8;
            value |= source[offset + index] & 0xff;
        }

        return value;
    }

    /**
     * Stores the low width bytes of value big-endian, filling the last position first; any higher
     * bytes are dropped.
     */
    public static void writeUnsigned(int value, byte target[], int offset, int width)
    {
        for(int index = width - 1; index >= 0; index--)
        {
            target[offset + index] = (byte)value;
            value >>= 8;
        }

    }

    /**
     * Equal only to the same instance, as with Object's identity rule.
     */
    public final boolean equals(Object other)
    {
        if(other == this)
            return true;
        else
            return false;
    }

    /**
     * Erasure makes the cast a no-op, so a checked throwable leaves undeclared; the return type
     * only lets callers write throw so flow analysis sees the method end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
        throws T
    {
        throw (T)throwable;
    }
}
