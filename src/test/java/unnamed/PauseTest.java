/*
 * Pauses and resumes the MIDlet through MicroEmulator's access object while two server messages
 * wait. Pausing leaves a single "press any key" prompt in the queue, a second pause adds none, and
 * after resume the key that dismisses the prompt does not move the player.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import stubs.Wire;

/**
 * L2 pause, L3 resume: the "press any key" prompt, queued once however often the MIDlet is paused,
 * in place of the server messages waiting before it.
 */
public class PauseTest
{
    @Test
    public void pauseQueuesOnePromptThatAKeyDismissesAfterResume() throws Exception
    {
        Play.boot();
        Play.titleViaServer("快速注册");
        Play.see("[安全地区]");
        Play.keys(Harness.FIRE);
        Play.await("region notice closed", () -> GameScreen.messageQueue.size() == 0);
        stubs.GameStandIn.Session session = Play.servers.game().sessionOf(Play.servers.game().role("guest1"));
        // Two reply 82 boxes in one frame from the session of guest1, the quick-registered role.
        session.send(0, new Wire.Out(82).s("one"), new Wire.Out(82).s("two"));
        Play.await("two messages queued", () -> GameScreen.messageQueue.size() == 2);

        // as MicroEmulator does when its window is iconified, twice, and restored
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        // The queue drops from 2 to 1: the waiting messages give way to the prompt.
        assertEquals("the messages below the prompt are dropped", 1, GameScreen.messageQueue.size());
        midlet.pauseApp();
        midlet.startApp();
        Play.see("按任意键继续");
        assertEquals("one type-32 task however often paused", 1, promptTasks());

        int x = GameScreen.player.posX;
        Play.keys(Harness.RIGHT);
        Play.await("a key dismisses the prompt", () -> promptTasks() == 0 && !Harness.isShown("按任意键继续"));
        // An unchanged posX shows the prompt consumed the key instead of the player walking.
        assertEquals("the dismissing key does not walk", x, GameScreen.player.posX);
        Play.keys(Harness.RIGHT, Harness.RIGHT);
        assertTrue("play goes on", GameScreen.player.posX > x);
    }

    private static int promptTasks()
    {
        int n = 0;
        for (int i = 0; i < GameScreen.messageQueue.size(); i++)
        {
            // Queue entries are read as ItemTemplate; type 32 marks the prompt.
            if (((ItemTemplate) GameScreen.messageQueue.elementAt(i)).type == 32)
            {
                n++;
            }
        }
        return n;
    }
}
