package unnamed;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubs.Wire;

/**
 * A second player on the game stand-in: a bare socket speaking the client's frames (stubs' Wire),
 * logged in with op 77 and entered with op 7. Packets it receives are kept until taken.
 */
final class Peer
{
    final Socket socket;
    final OutputStream out;
    final List<Wire.In> received = java.util.Collections.synchronizedList(new ArrayList<Wire.In>());
    private int nextId = 1;
    int id;
    /** The stand-in's record of this peer's role. */
    stubs.GameStandIn.Role role;

    private Peer(int port) throws IOException
    {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> {
            try
            {
                for (Wire.Frame f; (f = Wire.readFrame(in, null)) != null;)
                {
                    synchronized (received)
                    {
                        received.addAll(f.packets);
                    }
                }
            }
            catch (IOException e)
            {
                // closed
            }
        }, "peer");
        reader.setDaemon(true);
        reader.start();
    }

    /** A new account and role on the stand-in, logged in and in the world. */
    static Peer enter(String name) throws Exception
    {
        Play.servers.game().addAccount(name, "pw");
        Play.servers.game().addRole(name, name, 0);
        Peer p = new Peer(Play.servers.getGamePort());
        p.send(new Wire.Out(77).s(name).s("pw").s("NK-40-2").s("V"));
        p.take(78);
        p.send(new Wire.Out(7).s(name));
        p.id = p.take(8).i();
        p.role = Play.servers.game().role(name);
        return p;
    }

    /** A new account and role "name" in the world, reported at (x, y) of map 1 (op 12). */
    static Peer enter(String name, int x, int y) throws Exception
    {
        Peer p = enter(name);
        p.moveTo(stubs.GameStandIn.START_MAP_KEY, x, y);
        return p;
    }

    /** Logs in to an existing account (op 77), enters roleName (op 7), reports (x, y) of map 1. */
    static Peer login(String account, String password, String roleName, int x, int y) throws Exception
    {
        Peer p = new Peer(Play.servers.getGamePort());
        p.send(new Wire.Out(77).s(account).s(password).s("NK-40-2").s("V"));
        p.take(78);
        p.send(new Wire.Out(7).s(roleName));
        p.id = p.take(8).i();
        p.role = Play.servers.game().role(roleName);
        p.moveTo(stubs.GameStandIn.START_MAP_KEY, x, y);
        return p;
    }

    /** op 12: the position the client reports. */
    void moveTo(int mapKey, int x, int y) throws IOException
    {
        send(new Wire.Out(12).h(mapKey).i(x).i(y).bool(true));
    }

    void close() throws IOException
    {
        socket.close();
    }

    void send(Wire.Out packet) throws IOException
    {
        out.write(Wire.frame(nextId++, packet.toBytes()));
        out.flush();
    }

    /** The first packet of this command received (waiting up to 15 s); those before it are dropped. */
    Wire.In take(int command) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            synchronized (received)
            {
                while (!received.isEmpty())
                {
                    Wire.In p = received.remove(0);
                    if (p.command == (byte) command)
                    {
                        return p;
                    }
                }
            }
            Thread.sleep(20);
        }
        assertNotNull("peer got no reply " + command, null);
        return null;
    }
}
