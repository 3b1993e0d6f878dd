/*
 * Keeps one stream socket to the server and moves packets over it as frames on two background
 * threads. The public instance opens the socket; when run, it starts a reader helper and a writer
 * helper, which reach its streams, pending queue, open-request map and running flag through their
 * owner reference. send() numbers a packet and queues it; the writer wraps each queued packet in
 * an XOR-checked frame, and the reader splits incoming frames back into packets and appends them
 * to GameScreen2.messageQueue. Either loop reports a lost connection when it fails while running
 * is set, and close() clears running before it closes the streams.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class ServerConnection implements java.lang.Runnable
{
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * When set, the writer loop throws on its next pass and takes the same path as a real
     * connection failure.
     */
    public boolean offline;
    private StreamConnection connection;
    /**
     * Helper started by run() for the read side; it uses this instance's stream through owner.
     */
    private ServerConnection reader;
    /**
     * Helper started by run() for the write side; it drains this instance's pending queue.
     */
    private ServerConnection writer;
    /**
     * Both helper loops poll this flag on the owner; close() clears it.
     */
    private boolean running;
    /**
     * First-in, first-out queue filled by send(); the writer takes one packet per pass.
     */
    private Vector pending;
    /**
     * Running XOR over the frame being written; it is reset for each frame and written as the
     * frame's last byte.
     */
    private int checksum;
    /**
     * Request id counter shared by every connection instance.
     */
    private static int sequence;
    public Thread worker;
    /**
     * Maps a request id to {unsigned command, send time in ms} for flagged commands that still
     * wait for a reply.
     */
    public Hashtable openRequests;
    /**
     * Request id -1; an incoming flagged packet with this id skips the open-request check.
     */
    private static Integer noId;
    private byte[] magic;
    /**
     * Null on the public instance and set on the two helpers, which is how run() tells them apart.
     */
    private ServerConnection owner;
    /**
     * 0 makes the helper run readLoop and 1 makes it run writeLoop.
     */
    private byte role;
    /**
     * One bit per command id, 32 ids per int, looked up by hasFlag.
     */
    private static int[] flagMask;

    /**
     * A socket URL may end in # followed by a hex device id, which is cut off before the socket
     * opens. A non-zero id is sent at once as six bytes, the int holding bits 16 to 47 and the
     * short bits 0 to 15, so 0x112233445566 goes out as 11 22 33 44 55 66. Failures, checked ones
     * included, are rethrown unchecked.
     */
    public ServerConnection(String socketUrl)
    {
        offline = false;
        worker = null;
        try
        {
            openRequests = new Hashtable();
            magic = new byte[] {
                85, 87, 65, 80, 49
            };
            int hashIdx = socketUrl.indexOf("#");
            long deviceId = 0L;
            if(hashIdx != -1)
            {
                String strId = socketUrl.substring(hashIdx + 1);
                socketUrl = socketUrl.substring(0, hashIdx);
                deviceId = Long.parseLong(strId, 16);
            }
            connection = (StreamConnection)Connector.open(socketUrl, Connector.READ_WRITE, true);
            input = ((InputConnection)connection).openDataInputStream();
            output = ((OutputConnection)connection).openDataOutputStream();
            running = true;
            pending = new Vector();
            if(deviceId != 0L)
            {
                output.writeInt((int)(deviceId >> 16));
                output.writeShort((int)deviceId);
                output.flush();
            }
            openRequests.clear();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Helpers open nothing; they work on the owner's streams and state.
     */
    private ServerConnection(ServerConnection owner, byte role)
    {
        offline = false;
        worker = null;
        openRequests = new Hashtable();
        magic = new byte[] {
            85, 87, 65, 80, 49
        };
        this.owner = owner;
        this.role = role;
    }

    /**
     * On the public instance this only starts the two helper threads and returns; each helper then
     * loops until owner.running is cleared.
     */
    public final void run()
    {
        if(owner == null)
        {
            reader = new ServerConnection(this, (byte)0);
            new Thread(reader).start();
            writer = new ServerConnection(this, (byte)1);
            new Thread(writer).start();
        } else
        if(role == 0)
            readLoop();
        else
        if(role == 1)
            writeLoop();
    }

    /**
     * Queues a made-up packet with command -1, a byte 0 and a text holding the command and request
     * id, tagged with that id, so it reaches messageQueue like a server reply. Any error is
     * dropped.
     */
    public static void reportTimeout(int command, int requestId)
    {
        try
        {
            Packet packet = new Packet((byte)-1);
            packet.writeByte((byte)0);
            packet.writeString((new StringBuffer()).append("\u670D\u52A1\u5668\u8D85\u65F6: ").append(command).append(" , ").append(requestId).toString());
            packet.finish();
            packet.requestId = requestId;
            GameScreen2.messageQueue.addElement(packet);
        }
        catch(Exception e) { }
    }

    /**
     * The command byte is masked to 0 to 255 first. Command 37 gives slot 1, bit 5, and
     * flagMask[1] is 0, so it is not flagged; command 200 gives slot 6, past the five ints, so
     * only ids below 160 can be flagged.
     */
    private static boolean hasFlag(Packet packet)
    {
        int commandId = packet.command & 0xff;
        int slot = commandId / 32;
        int bit = commandId % 32;
        if(slot >= flagMask.length)
            return false;
        if((flagMask[slot] & 1 << bit) != 0)
            return true;
        else
            return false;
    }

    /**
     * The counter is bumped under this instance's lock and restarts at 0 once it overflows. The
     * packet must already be finished, because the writer sends its data. Flagged commands are
     * recorded so that readLoop accepts the matching reply; the stored time is cut to an int.
     */
    public final int send(Packet payload, boolean sharedFlag)
    {
        synchronized(this)
        {
            if(++sequence < 0)
                sequence = 0;
            payload.requestId = sequence;
        }
        if(hasFlag(payload))
        {
            Integer mapKey = new Integer(payload.requestId);
            int mapValue[] = new int[] {
                payload.command & 0xff, (int)System.currentTimeMillis()
            };
            openRequests.put(mapKey, mapValue);
        }
        pending.addElement(payload);
        return sequence;
    }

    /**
     * XORs the four bytes of value in big-endian order. Only the low 8 bits of checksum are ever
     * written, so sign extension of the bytes leaves them unchanged.
     */
    private void updateChecksum(int value)
    {
        checksum ^= value >> 24;
        checksum ^= (byte)(value >> 16);
        checksum ^= (byte)(value >> 8);
        checksum ^= (byte)value;
    }

    private void updateChecksum(byte data[])
    {
        if(data != null)
        {
            for(int index = 0; index < data.length; index++)
                checksum ^= data[index];

        }
    }

    /**
     * Loops because one read may return fewer bytes than asked, and end of stream throws. The
     * finally block zeroes any unfilled tail before an exception leaves; a normal return always
     * equals target.length.
     */
    private static int readFully(InputStream stream, byte target[])
        throws IOException
    {
        int total = 0;
        try
        {
            int read;
            for(; total < target.length; total += read)
            {
                read = stream.read(target, total, target.length - total);
                if(read < 0)
                    throw new IOException("Wrong protocol");
            }

        }
        finally
        {
            for(int index = total; index < target.length; index++)
                target[index] = 0;

        }
        return total;
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096 and throws if the stream ends early.
     */
    private static byte[] readBody(InputStream stream, int length)
        throws IOException
    {
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
        byte chunk[] = new byte[chunkSize];
        int remaining = length;
        while(remaining > 0)
        {
            int read = stream.read(chunk, 0, Math.min(remaining, chunk.length));
            if(read < 0)
                throw new IOException("Not enough input");
            collected.write(chunk, 0, read);
            remaining -= read;
        }
        return collected.toByteArray();
    }

    /**
     * Same big-endian unsigned read as Packet.readUnsigned.
     */
    private static long readUnsigned(byte source[], int offset, int count)
    {
        long value = 0L;
        for(int index = 0; index < count; index++)
        {
            value <<= 8;
            value += source[offset + index] & 0xff;
        }

        return value;
    }

    /**
     * While a session is active it switches to a GameScreen2 scene built with 5; otherwise it
     * shows the loading screen with a fixed text and false.
     */
    private static void onConnectionLost()
    {
        if(GameScreen2.inSession)
            GameScreen.setScene(new GameScreen2((byte)5));
        else
            GameScreen2.showLoadingScreen("\u4E0E\u670D\u52A1\u5668\u5931\u53BB\u8054\u7CFB", false);
    }

    /**
     * running is cleared before the streams close, so a loop whose blocked read or write then
     * throws sees it false and returns without reporting a lost connection. worker is joined only
     * if a caller has set it.
     */
    public final void close()
    {
        running = false;
        openRequests.clear();
        try
        {
            if(worker != null)
                worker.join();
        }
        catch(InterruptedException e) { }
        if(input != null)
            try
            {
                input.close();
            }
            catch(IOException e) { }
        if(output != null)
            try
            {
                output.close();
            }
            catch(IOException e) { }
        if(connection != null)
            try
            {
                connection.close();
            }
            catch(IOException e) { }
        input = null;
        output = null;
        connection = null;
    }

    /**
     * Reads one frame per pass and sleeps 50 ms in the finally block between passes, which runs
     * even on the final return.
     */
    private void readLoop()
    {
        while(owner.running) 
            try
            {
                // frame header: magic, reserved int, request id, total length, packet count
                byte header[] = new byte[19];
                byte expectedMagic[] = {
                    85, 87, 65, 80, 49
                };
                Packet packets[];
                if(readFully(owner.input, header) != header.length)
                {
                    packets = null;
                } else
                {
                    // Any magic mismatch throws and ends the loop through the disconnect path.
                    for(int index = 0; index < expectedMagic.length; index++)
                        if(expectedMagic[index] != header[index])
                            throw new IOException("Wrong protocol");

                    // The total counts the 19 header bytes but not the trailing checksum, so a
                    // total of 49 means a 30-byte body.
                    int totalLength = (int)readUnsigned(header, 13, 4);
                    int count = (int)readUnsigned(header, 17, 2);
                    int requestId = (int)readUnsigned(header, 9, 4);
                    int bodyLength = totalLength - header.length;
                    byte body[] = null;
                    if(bodyLength > 0)
                    {
                        body = readBody(owner.input, bodyLength);
                        if(body.length != bodyLength)
                            throw new IOException("Not enough input");
                    }
                    // trailing checksum byte
                    owner.input.readByte();
                    Packet parsed[] = new Packet[count];
                    int offset = 0;
                    for(int index = 0; index < count; index++)
                    {
                        // Each packet needs its six header bytes and must fit in what is left of
                        // the body. With a 40-byte body and a 16-byte first packet, offset becomes
                        // 16 and the next may be at most 24 bytes. A frame with no body fails here
                        // whenever count is above 0.
                        if(offset + 6 > bodyLength)
                            throw new IOException("Wrong protocol");
                        // The unmasked length is passed on, and the Packet constructor applies the
                        // same 24-bit mask.
                        int length = (int)readUnsigned(body, offset + 1, 4);
                        int packetLength = length & 0xffffff;
                        if(packetLength < 6 || packetLength > bodyLength - offset)
                            throw new IOException("Wrong protocol");
                        parsed[index] = new Packet(body, offset, length);
                        // Every packet in a frame gets the frame's request id.
                        parsed[index].requestId = requestId;
                        offset += length & 0xffffff;
                    }

                    packets = parsed;
                }
                if(packets != null)
                {
                    int packetCount = packets.length;
                    for(int idx = 0; idx < packetCount; idx++)
                    {
                        Packet inPacket = packets[idx];
                        boolean eligible = false;
                        Integer key = new Integer(inPacket.requestId);
                        // flagged commands are only delivered when a matching request is still open
                        if(hasFlag(inPacket) && !key.equals(noId))
                        {
                            // The open entry is removed on a match, so a second reply with the
                            // same id is dropped.
                            if(owner.openRequests.containsKey(key))
                            {
                                eligible = true;
                                owner.openRequests.remove(key);
                            }
                        } else
                        {
                            eligible = true;
                        }
                        if(eligible)
                            GameScreen2.messageQueue.addElement(packets[idx]);
                    }

                }
                continue;
            }
            catch(Exception e)
            {
                // The failure is reported only while running is still set; either way the loop
                // ends.
                try
                {
                    if(owner.running)
                    {
                        GameScreen2.disconnect();
                        onConnectionLost();
                    }
                    return;
                }
                catch(Exception e2) { }
                break;
            }
            finally
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch(Exception e3) { }
            }
    }

    /**
     * Sends at most one queued packet per 50 ms pass, in the same frame layout readLoop parses,
     * with a packet count of 1.
     */
    private void writeLoop()
    {
        while(owner.running) 
            try
            {
                // Simulates a lost link: the exception takes the same disconnect path as a real
                // write failure.
                if(owner.offline)
                    throw new Exception("\u65AD\u7F51\u6D4B\u8BD5");
                if(owner.pending.size() != 0)
                {
                    Packet packet = (Packet)owner.pending.elementAt(0);
                    owner.pending.removeElementAt(0);
                    // The checksum restarts for each frame and covers every byte written before
                    // it.
                    owner.checksum = 0;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(outputStream);
                    dataOut.write(owner.magic);
                    owner.updateChecksum(owner.magic);
                    // Reserved int, always 0 on send.
                    dataOut.writeInt(0);
                    owner.updateChecksum(0);
                    dataOut.writeInt(packet.requestId);
                    owner.updateChecksum(packet.requestId);
                    // 30 data bytes give frameSize 49; the checksum byte is not counted, which
                    // matches readLoop subtracting 19.
                    int frameSize = 19 + packet.data.length;
                    dataOut.writeInt(frameSize);
                    owner.updateChecksum(frameSize);
                    dataOut.writeShort(1);
                    owner.updateChecksum(1);
                    dataOut.write(packet.data);
                    owner.updateChecksum(packet.data);
                    // write(int) sends only the low 8 bits of the checksum.
                    dataOut.write(owner.checksum);
                    dataOut.flush();
                    // The frame is built in memory and handed to the socket in one write so its
                    // bytes go out together.
                    owner.output.write(outputStream.toByteArray());
                    owner.output.flush();
                }
                continue;
            }
            catch(Exception e)
            {
                try
                {
                    if(owner.running)
                    {
                        GameScreen2.disconnect();
                        onConnectionLost();
                    }
                    return;
                }
                catch(Exception e2) { }
                break;
            }
            finally
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch(Exception e3) { }
            }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
        throws T
    {
        throw (T)throwable;
    }

    static 
    {
        // send() increments before it assigns, so the first id handed out is 2.
        sequence = 1;
        noId = new Integer(-1);
        flagMask = new int[] {
            260554752, 0, -2081944384, -24963, 50312
        };
    }
}
