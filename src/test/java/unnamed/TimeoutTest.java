package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.LinkStandIn;

/**
 * J33 request timeout: a flagged request (the 签到 panel's op 27) that the stand-in is told to drop
 * stays awaited for the client's 60 s, then the client fails it with "服务器超时" and the script
 * shows that error.
 */
public class TimeoutTest
{
    @Test
    public void anUnansweredFlaggedRequestShowsServerTimeoutAfterSixtySeconds() throws Exception
    {
        Play.boot();
        LinkStandIn link = Play.servers.game().link;
        Play.enterWorld();
        link.dropNext(27);
        Play.menu("活动", "签到");
        Play.see("返回");
        Play.keys(Harness.FIRE);
        Play.await("op 27 reached the stand-in and was dropped", () -> link.dropped == 1);
        long sent = System.currentTimeMillis();

        Thread.sleep(50000);
        assertFalse("still awaited at 50 s", Harness.isShown("服务器超时"));
        Play.see("服务器超时");
        assertTrue(System.currentTimeMillis() - sent >= 59000);
    }
}
