/*
 * Stands in for the game's HTTP servers: the URLs the client reads from its JAD properties
 * appId, fallbackUrl and baseUrl2 (GameScreen2.loadConfig, loadServerList, openPlatformUrl).
 *   GET /appid   the server list, "name=address,priority" lines (GameScreen2.parseServerList),
 *                naming the socket stand-in as socket://127.0.0.1:<port>
 *   GET /pack    the resource pack kept as GameScreen2.resourcePack (see Blanks.resourcePack)
 *   GET /update  the page behind baseUrl2 ("...update?" + "version=..&model=..&qudao=..")
 * Anything else is 404.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class HttpStandIn
{
    public static final String APPID_PATH = "/appid";
    public static final String PACK_PATH = "/pack";
    public static final String UPDATE_PATH = "/update";
    /** The version the JAD gives as aboutSuffix; /update compares the client's against it. */
    public static final String VERSION = "1.0.0";

    private HttpServer server;
    private volatile String serverName = "Local";
    private volatile String socketAddress;
    private final byte[] pack = Blanks.resourcePack();
    private PrintStream logOut = System.out;
    private int listRequests;
    private int packRequests;

    /** The socket address the server list names, e.g. socket://127.0.0.1:19000. */
    public HttpStandIn(String socketAddress)
    {
        this.socketAddress = socketAddress;
    }

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange ex) throws IOException
            {
                try
                {
                    serve(ex);
                }
                finally
                {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public void stop()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    public int getPort()
    {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + getPort();
    }

    /** JAD appId. */
    public String getAppIdUrl()
    {
        return getBaseUrl() + APPID_PATH;
    }

    /** JAD fallbackUrl. */
    public String getFallbackUrl()
    {
        return getBaseUrl() + PACK_PATH;
    }

    /** JAD baseUrl2: the client appends "version=...&model=...&qudao=..." directly. */
    public String getUpdateUrl()
    {
        return getBaseUrl() + UPDATE_PATH + "?";
    }

    public void setSocketAddress(String socketAddress)
    {
        this.socketAddress = socketAddress;
    }

    /** The name shown in the client's server menu (no '=' or newline). */
    public void setServerName(String name)
    {
        this.serverName = name;
    }

    public void setLog(PrintStream out)
    {
        logOut = out;
    }

    public synchronized int getListRequests()
    {
        return listRequests;
    }

    public synchronized int getPackRequests()
    {
        return packRequests;
    }

    /** The resource pack as served. */
    public byte[] getPack()
    {
        return pack.clone();
    }

    /**
     * The server list body: one group whose one address is the socket stand-in. The whole body
     * holds exactly one '=' (the client counts groups by '=') and no "xml"/"wml".
     */
    public String serverList()
    {
        return serverName + "=" + socketAddress + ",1\n";
    }

    private void log(String line)
    {
        PrintStream p = logOut;
        if (p != null)
        {
            p.println("[http] " + line);
        }
    }

    private void serve(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        log(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (path.equals(APPID_PATH))
        {
            synchronized (this)
            {
                listRequests++;
            }
            reply(ex, 200, "text/plain; charset=UTF-8", serverList().getBytes("UTF-8"));
        }
        else if (path.equals(PACK_PATH))
        {
            synchronized (this)
            {
                packRequests++;
            }
            reply(ex, 200, "application/octet-stream", pack);
        }
        else if (path.equals(UPDATE_PATH))
        {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String v = q.get("version");
            String text;
            if (VERSION.equals(v))
            {
                text = "Version " + v + " is the latest (model " + q.get("model") + ", channel " + q.get("qudao") + ").\n";
            }
            else
            {
                text = "Version " + v + " is out of date; the latest is " + VERSION + ".\n";
            }
            reply(ex, 200, "text/plain; charset=UTF-8", text.getBytes("UTF-8"));
        }
        else
        {
            reply(ex, 404, "text/plain; charset=UTF-8", ("No such path: " + path + "\n").getBytes("UTF-8"));
        }
    }

    private static Map<String, String> query(String raw) throws IOException
    {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null)
        {
            return m;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD"))
        {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream o = ex.getResponseBody();
        o.write(body);
        o.close();
    }
}
