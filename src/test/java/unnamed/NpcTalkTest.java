package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J16: walking up to an NPC asks "和X对话?"; FIRE sends op 23, its reply (100) runs the NPC's task. */
public class NpcTalkTest
{
    @Test
    public void talkingToAnNpcRunsTheTaskOfItsReply() throws Exception
    {
        Play.boot();
        Play.enterWorld();
        Play.await("walked up to the NPC", () -> {
            Play.keys(Harness.LEFT);
            return Harness.isShown("和老村长对话?");
        });
        Play.keys(Harness.FIRE);
        Play.see("训练生活技能");
        assertTrue("reply 100 queued task 30002", GameScreen.actionQueue.hasTask(30002, false));
        Play.keys(Harness.FIRE);
        Play.see("训练生活技能: guest1");
        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null && GameScreen.messageQueue.size() == 0);
    }
}
