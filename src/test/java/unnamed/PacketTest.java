/*
 * Round-trips fields through Packet: each kind is written after the command byte, finish()
 * completes the header, and the reading constructor parses the same bytes back. The header read
 * here holds the command, the field count and the total length in 4 bytes at offset 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PacketTest
{
    @Test
    public void fieldsWrittenAreReadBackThroughHeaderAndTags() throws Exception
    {
        Packet p = new Packet((byte)77);
        p.writeBoolean(true);
        p.writeByte((byte)-5);
        p.writeInt(-123456789);
        p.writeShort((short)-300);
        p.writeString("进入游戏");
        p.writeBytes(new byte[] {1, 2, 3});
        p.writeIntArray(new int[] {7, -8});
        p.finish();

        Packet r = new Packet(p.data, 0, p.data.length);
        assertEquals(77, r.command);
        // Seven write calls give itemCount 7: one per written field.
        assertEquals(7, r.itemCount);
        // Bytes 1 to 4 hold the length of the whole packet, read unsigned.
        assertEquals(p.data.length, Packet.readUnsigned(p.data, 1, 4));
        assertTrue(r.readBoolean());
        assertEquals(-5, r.readByte());
        assertEquals(-123456789, r.readInt());
        assertEquals(-300, r.readShort());
        assertEquals("进入游戏", r.readString());
        assertArrayEquals(new byte[] {1, 2, 3}, r.readBytes());
        assertArrayEquals(new int[] {7, -8}, r.readIntArray());
        // After the last read the position equals the length, so nothing is left unread.
        assertEquals(p.data.length, r.readPos);
    }

    @Test
    public void nullArraysAndStringsGoOutEmpty() throws Exception
    {
        Packet p = new Packet((byte)1);
        // A null string and a null array go out as empty, and read back as "" and a zero-length
        // array.
        p.writeString(null);
        p.writeBytes(null);
        p.finish();
        Packet r = new Packet(p.data, 0, p.data.length);
        assertEquals("", r.readString());
        assertEquals(0, r.readBytes().length);
    }
}
