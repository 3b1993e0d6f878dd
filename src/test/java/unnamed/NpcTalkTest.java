package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J16: walking up to an NPC asks "和X对话?"; FIRE sends op 23, its reply (100) runs the NPC's task;
 * FIRE at an NPC of mode 1 runs task 30001 without asking the server.
 */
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
        Play.see("等级1 金钱100");
        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null && GameScreen.messageQueue.size() == 0);

        // off the first NPC, then down to the one of mode 1
        Play.walkUntil(Harness.RIGHT, () -> GameScreen.player.posX >= 13 * 16);
        Play.await("walked up to the mode-1 NPC", () -> {
            // down between x 208 (老村长's body stops the step down, a step back into his reach
            // asks him: declined) and x 212, kept near row 18: further east the cell asks first
            int x = GameScreen.player.posX, y = GameScreen.player.posY;
            if (Harness.isShown("和老村长对话?")) Play.keys(Harness.SOFT2, Harness.RIGHT);
            else Play.keys(x < 208 ? Harness.RIGHT : x > 212 && y > 255 ? Harness.LEFT : Harness.DOWN);
            return Harness.isShown("和说书人对话?");
        });
        Play.keys(Harness.FIRE);
        Play.see("接受任务");
        assertTrue("task 30001", GameScreen.actionQueue.hasTask(30001, false));
        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null && GameScreen.messageQueue.size() == 0);
    }
}
