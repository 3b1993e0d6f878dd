/*
 * Stands in for the game's whole back end: starts the HTTP stand-in (server list, resource pack,
 * update page) and the game-server stand-in (socket) together on 127.0.0.1.
 *   java stubs.StandIns [httpPort [gamePort]]     defaults 18080 and 19000 (src/main/jad/iTimes.jad)
 * For tests: StandIns s = StandIns.start(0, 0); ... s.getHttpPort(), s.getGamePort(), s.writeJad(f); s.stop().
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;

public final class StandIns
{
    public static final int DEFAULT_HTTP_PORT = 18080;
    public static final int DEFAULT_GAME_PORT = 19000;

    private final GameStandIn game = new GameStandIn();
    private HttpStandIn http;

    private StandIns()
    {
    }

    /** Starts both on 127.0.0.1 (0 = any free port). */
    public static StandIns start(int httpPort, int gamePort) throws IOException
    {
        return start(httpPort, gamePort, System.out);
    }

    /** As start(int, int), logging to log (null for none). */
    public static StandIns start(int httpPort, int gamePort, PrintStream log) throws IOException
    {
        StandIns s = new StandIns();
        s.game.setLog(log);
        s.game.start(gamePort);
        s.http = new HttpStandIn(s.game.getAddress());
        s.http.setLog(log);
        try
        {
            s.http.start(httpPort);
        }
        catch (IOException e)
        {
            s.game.stop();
            throw e;
        }
        return s;
    }

    public int getHttpPort()
    {
        return http.getPort();
    }

    public int getGamePort()
    {
        return game.getPort();
    }

    public GameStandIn game()
    {
        return game;
    }

    public HttpStandIn http()
    {
        return http;
    }

    public void stop()
    {
        if (http != null)
        {
            http.stop();
        }
        game.stop();
    }

    /** The JAD text for these ports (the same keys as src/main/jad/iTimes.jad). */
    public String jad()
    {
        return "MIDlet-Name: iTimes\n"
                + "MIDlet-Version: " + HttpStandIn.VERSION + "\n"
                + "MIDlet-Vendor: SampleGames\n"
                + "MIDlet-1: iTimes, , pip.iTimesMIDlet\n"
                + "MicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\n"
                + "ChannelID: SampleChannel\n"
                + "appId: " + http.getAppIdUrl() + "\n"
                + "fallbackUrl: " + http.getFallbackUrl() + "\n"
                + "aboutSuffix: " + HttpStandIn.VERSION + "\n"
                + "baseUrl2: " + http.getUpdateUrl() + "\n";
    }

    /** Writes jad() to f (UTF-8), for a run on ports other than the defaults. */
    public void writeJad(File f) throws IOException
    {
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try
        {
            w.write(jad());
        }
        finally
        {
            w.close();
        }
    }

    public static void main(String[] args) throws Exception
    {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
        int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_GAME_PORT;
        final StandIns s = start(httpPort, gamePort);
        System.out.println("HTTP stand-in on " + s.http.getBaseUrl() + " (appId " + s.http.getAppIdUrl()
                + ", fallbackUrl " + s.http.getFallbackUrl() + ", baseUrl2 " + s.http.getUpdateUrl() + ")");
        System.out.println("Game stand-in on " + s.game.getAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
        {
            public void run()
            {
                s.stop();
            }
        }));
        Thread.currentThread().join();
    }
}
