package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Enumeration;

import org.junit.Test;

import stubs.LinkStandIn;

/**
 * X3 request timeout: a flagged request (op 23, the menu's service command) that the stand-in is
 * told to drop stays open for the client's 60 s and is then failed with the synthetic error
 * "服务器超时: cmd , seq", which reaches the event manager's waiters as result -1.
 */
public class TimeoutTest
{
    @Test
    public void anUnansweredFlaggedRequestFailsAfterSixtySeconds() throws Exception
    {
        Play.boot();
        LinkStandIn link = Play.servers.game().link;
        Play.titleViaServer("快速注册");
        Play.see("[安全地区]");

        link.dropNext(23);
        // FIRE closes the region notice (nobody is near to interact with), left soft opens the menu
        Play.keys(Harness.FIRE);
        Play.await("notice closed", () -> GameScreen.messageQueue.size() == 0);
        Play.keys(Harness.SOFT1);
        Play.see("社交");
        GameScreen.currentScene.handleCommand(GameScreen2.commandLabels[23]);
        long sent = System.currentTimeMillis();
        Play.await("op 23 reached the stand-in and was dropped", () -> link.dropped == 1);
        final Integer id = openRequest(23);
        assertNotNull("op 23 is flagged: its answer is awaited", id);

        Thread.sleep(Math.max(0, sent + 55000 - System.currentTimeMillis()));
        assertTrue("still awaited at 55 s", GameScreen2.activeConnection.responses.containsKey(id));
        Play.await("given up after 60 s", () -> !GameScreen2.activeConnection.responses.containsKey(id));
        assertTrue(System.currentTimeMillis() - sent >= 60000);
        assertEquals("the waiters got result -1 for it", id.intValue(), field("resultSerial"));
        assertEquals(-1, field("result"));
    }

    /** The id of the open request of op, or null. */
    private static Integer openRequest(int op)
    {
        Enumeration<?> keys = GameScreen2.activeConnection.responses.keys();
        while (keys.hasMoreElements())
        {
            Integer key = (Integer) keys.nextElement();
            if (((int[]) GameScreen2.activeConnection.responses.get(key))[0] == op)
            {
                return key;
            }
        }
        return null;
    }

    private static int field(String name) throws Exception
    {
        Field f = EventManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(GameScreen.actionQueue);
    }
}
