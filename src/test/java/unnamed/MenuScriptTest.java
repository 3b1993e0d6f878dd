package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J29 menu and NPC scripts: a menu entry queues its task, the script comes with op 11 kind 2, its
 * panel opens, its request goes out and the reply is read (a second time the error reply -1), and
 * the panel closes back to the map.
 */
public class MenuScriptTest
{
    @Test
    public void menuEntryRunsItsScriptPanelRequestAndReplyThenBackToTheMap() throws Exception
    {
        Play.boot();
        Play.enterWorld();
        Play.menu("活动", "签到");
        Play.await("the script's panel (scene 4)", () -> GameScreen.currentScene != null
                && GameScreen.currentScene.screenType == 4);
        Play.see("返回");
        assertTrue(GameScreen.actionQueue.hasTask(30027, false));

        Play.keys(Harness.FIRE);
        Play.see("签到成功, 金钱+10");
        Play.keys(Harness.FIRE);
        Play.see("今天已经签到过了");

        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null && GameScreen.messageQueue.size() == 0);
        int x = GameScreen.player.posX;
        Harness.holdMs = 600;
        Play.keys(Harness.RIGHT);
        Harness.holdMs = 120;
        assertTrue("the world goes on", GameScreen.player.posX > x);
    }
}
