package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J12 update version "更新版本": platformRequest to the update page with the version, then quit. */
public class UpdateTest
{
    @Test
    public void updateOpensTheDownloadPageAndQuits() throws Exception
    {
        Play.boot();
        Play.title("更新版本");
        Play.await("MIDlet destroyed", () -> Harness.destroyed());
        String url = Harness.platformRequests().get(0);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + Play.servers.getHttpPort() + "/update?version=1.0.0&"));
    }
}
