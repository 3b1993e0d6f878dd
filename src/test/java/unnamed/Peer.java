package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubs.GameStandIn;
import stubs.Wire;

/**
 * Another player: a second connection to the game stand-in speaking the client's frames
 * (stubs.Wire), logged in with its own account and role, reporting positions as op 12 does.
 */
final class Peer
{
    final GameStandIn.Role role;
    private final Socket socket;
    private final OutputStream out;
    private final List<Wire.In> received = new ArrayList<Wire.In>();
    private int nextId = 2;

    private Peer(GameStandIn.Role role) throws IOException
    {
        this.role = role;
        socket = new Socket("127.0.0.1", Play.servers.getGamePort());
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        Thread t = new Thread(() ->
        {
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
        }, "peer-" + role.name);
        t.setDaemon(true);
        t.start();
    }

    /** A new account and role "name", logged in, entered and reported at (x, y) of map 1. */
    static Peer enter(String name, int x, int y) throws Exception
    {
        GameStandIn game = Play.servers.game();
        game.addAccount(name, "pw");
        game.addRole(name, name, 0);
        return login(name, "pw", name, x, y);
    }

    /** Logs in (op 77), enters the role (op 7) and reports (x, y) of map 1 (op 12). */
    static Peer login(String account, String password, String roleName, int x, int y) throws Exception
    {
        Peer p = new Peer(Play.servers.game().role(roleName));
        p.send(new Wire.Out(77).s(account).s(password).s("NK-40-2").s("peer"));
        p.send(new Wire.Out(7).s(roleName));
        p.await(8);
        p.moveTo(GameStandIn.START_MAP_KEY, x, y);
        return p;
    }

    /** op 12: the position the client reports. */
    void moveTo(int mapKey, int x, int y) throws IOException
    {
        send(new Wire.Out(12).h(mapKey).i(x).i(y).bool(true));
    }

    void send(Wire.Out packet) throws IOException
    {
        out.write(Wire.frame(nextId++, packet.toBytes()));
        out.flush();
    }

    /** The first packet of that command received (and not yet taken), waiting up to 15 s. */
    Wire.In await(int command) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            synchronized (received)
            {
                for (int k = 0; k < received.size(); k++)
                {
                    if (received.get(k).command == (byte) command)
                    {
                        return received.remove(k);
                    }
                }
            }
            Thread.sleep(20);
        }
        assertTrue(role.name + " got no reply " + command, false);
        return null;
    }

    void close() throws IOException
    {
        socket.close();
    }
}
