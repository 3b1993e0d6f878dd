package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GameStandIn;
import stubs.Wire;

/**
 * J27 chat: "发起聊天" ('0') on a channel, "回复密聊" ('#') to a recent contact, reply 72 into the
 * "普通" / "优先" lists, the block list, "查看消息" ('*') and the 新信息 badge. Bob and Eve are
 * second connections to the stand-in; Ann (the game) blocks Eve from the players service and keeps
 * region chat as priority.
 */
public class ChatTest
{
    static Peer bob, eve;

    @BeforeClass
    public static void enter() throws Exception
    {
        Play.boot();
        bob = Peer.enter("Bob");
        eve = Peer.enter("Eve");
        Play.servers.game().addAccount("ann", "pw");
        GameStandIn.Role ann = Play.servers.game().addRole("ann", "Ann", 1);
        ann.statPairs[2] = 2; // region (channel 1) kind 2: priority
        ann.statPairs[10] = 0; // circle (channel 5) kind 0: neither list
        Play.login("ann", "pw");
        dismissNotices();
        // Ann blocks Eve from the players service (活动 > 服务): script op 1/104 and op 58
        Play.menu("活动", "服务");
        Play.see("Eve");
        Play.keys(Harness.DOWN, Harness.FIRE);
        Play.see("屏蔽");
        Play.keys(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        Play.see("已屏蔽");
        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null && GameScreen.messageQueue.size() == 0);
        assertEquals("Eve", ann.blocked.get(eve.id));
    }

    /** FIRE dismisses the notices queued on the map (the welcome text). */
    static void dismissNotices() throws Exception
    {
        Play.await("the notices are dismissed", () -> {
            if (GameScreen.messageQueue.size() > 0)
            {
                Play.keys(Harness.FIRE);
            }
            return GameScreen.messageQueue.size() == 0;
        });
    }

    /** "sender channel text" of the next chat line p receives with this text (null: any; others are dropped). */
    static String line(Peer p, String text) throws InterruptedException
    {
        while (true)
        {
            Wire.In c = p.take(72);
            c.i();
            String line = c.s() + " " + c.i() + " ";
            String t = c.s();
            if (text == null || t.equals(text))
            {
                return line + t;
            }
        }
    }

    static void say(Peer p, int channel, String text) throws Exception
    {
        p.send(new Wire.Out(72).i(0).s("").i(channel).s(text));
    }

    /** Once reply 72 with this text is in one of the lists, opens "查看消息" on its first tab, "普通". */
    static void viewMessages(String said) throws Exception
    {
        Play.await("reply 72 \"" + said + "\" arrived", () -> has(GameScreen.inbox, said) || has(GameScreen.outbox, said));
        Play.keys('*');
        Play.see("查看消息");
        Play.see("普通");
    }

    /**
     * The rows the open viewer draws for its tab (its detailRows; the line scrolling along the
     * bottom shows the same texts, so the screen alone cannot tell the tabs apart).
     */
    static String tab() throws Exception
    {
        java.lang.reflect.Field f = GameScreen2.class.getDeclaredField("detailRows");
        f.setAccessible(true);
        java.util.Vector rows = (java.util.Vector) f.get(GameScreen.currentScene);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.size(); i++)
        {
            b.append(String.join("", ((ItemTemplate) rows.elementAt(i)).labels)).append('\n');
        }
        return b.toString();
    }

    static boolean has(java.util.Vector list, String text)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (((ItemTemplate) list.elementAt(i)).labels[1].equals(text))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chatOnAChannelAndReplyToARecentContact() throws Exception
    {
        bob.received.clear();
        Play.keys('0');
        Play.see("频道");
        Harness.setText("内容:", "   ");
        Harness.fire("发送");
        Play.keys('0');
        Play.see("频道");
        Harness.setText("内容:", "hi all");
        Harness.select("频道", "[世界]");
        Harness.fire("发送");
        assertEquals("a blank text is not sent: the first line is the next", "Ann -1 hi all", line(bob, null));

        say(bob, -8, "/Ann psst");
        Play.see("新信息");
        Play.keys('#');
        Play.see("最近联系人");
        Play.see("Bob");
        Harness.setText("内容:", "ok Bob");
        Harness.fire("发送");
        assertEquals("Ann -8 ok Bob", line(bob, "ok Bob"));

        viewMessages("ok Bob");
        assertFalse("the badge is cleared", Harness.isShown("新信息"));
        assertTrue(tab().contains("[世界]Ann：hi all"));
        assertFalse(tab().contains("psst"));
        Play.keys(Harness.RIGHT);
        Play.await("the 优先 tab", () -> tab().contains("[私聊]Bob：psst"));
        assertTrue(tab().contains("[私聊]Ann：ok Bob"));
        Play.keys(Harness.SOFT2);
    }

    @Test
    public void theChannelsKindPicksTheList() throws Exception
    {
        say(bob, -1, "w1");
        say(bob, -2, "r1");
        say(bob, -6, "c1");
        say(bob, -1, "w2");
        viewMessages("w2");
        assertTrue("world is kind 1: 普通", tab().contains("[世界]Bob：w1"));
        assertFalse("region is kind 2 here", tab().contains("r1"));
        assertFalse("circle is kind 0 here: no list", tab().contains("c1"));
        Play.keys(Harness.RIGHT);
        Play.await("the 优先 tab", () -> tab().contains("[地区]Bob：r1"));
        assertFalse(tab().contains("c1"));
        Play.keys(Harness.SOFT2);
    }

    @Test
    public void aBlockedSenderIsDropped() throws Exception
    {
        say(eve, -1, "spam");
        assertEquals("the stand-in relays it", "Eve -1 spam", line(bob, "spam"));
        say(bob, -1, "after");
        viewMessages("after");
        assertTrue(tab().contains("[世界]Bob：after"));
        assertFalse(tab().contains("spam"));
        Play.keys(Harness.SOFT2);
    }
}
