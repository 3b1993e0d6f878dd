/*
 * Chooses the website entry on the title screen, then checks that the MIDlet quits after exactly
 * one platform request, to an http address.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J12 website "登陆官网": platformRequest to the portal, then quit. */
public class WebsiteTest
{
    @Test
    public void websiteOpensThePortalAndQuits() throws Exception
    {
        Play.boot();
        Play.title("登陆官网");
        Play.await("MIDlet destroyed", () -> Harness.destroyed());
        assertEquals(1, Harness.platformRequests().size());
        assertTrue(Harness.platformRequests().get(0).startsWith("http://"));
    }
}
