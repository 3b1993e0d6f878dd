package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J10 delete a role (cancel during the countdown, also on its last frame, then delete), J9 create a
 * role (empty name alert) and enter.
 */
public class RoleTest
{
    @Test
    public void deleteWithCountdownThenCreateAndEnter() throws Exception
    {
        Play.boot();
        Play.servers.game().addAccount("bob", "pw");
        Play.servers.game().addRole("bob", "Bob1", 0);
        Play.titleViaServer("进入游戏");
        Play.loginForm("bob", "pw");
        Play.see("Bob1");

        Play.keys(Harness.SOFT1, Harness.DOWN, Harness.FIRE);
        Play.see("确定要");
        Play.keys(Harness.FIRE);
        Play.see("秒后将");
        Play.keys('5');
        Play.see("角色选择");
        assertFalse(Harness.isShown("秒后将"));
        assertNotNull("cancelled: the role stays", Play.servers.game().role("Bob1"));

        // a key on the frame the countdown runs out still cancels
        Play.keys(Harness.SOFT1, Harness.FIRE);
        Play.see("确定要");
        Play.keys(Harness.FIRE);
        Play.see("秒后将");
        GameScreen.instance.keyPressed('5');
        GameScreen.currentScene.deleteCountdown = 1;
        Thread.sleep(300);
        GameScreen.instance.keyReleased('5');
        Play.see("角色选择");
        Thread.sleep(500);
        assertNotNull("cancelled at the last frame: the role stays", Play.servers.game().role("Bob1"));

        // the option cursor is still on the delete entry
        Play.keys(Harness.SOFT1, Harness.FIRE);
        Play.see("确定要");
        Play.keys(Harness.FIRE);
        Play.see("秒后将");
        Play.await("op -116 after the countdown", () -> Play.servers.game().role("Bob1") == null);
        Play.await("grid reloaded without the role",
                () -> GameScreen.currentScene.flowState == 11 && Harness.isShown("创建角色") && !Harness.isShown("Bob1"));

        Play.keys(Harness.FIRE);
        Play.see("性别");
        Harness.fire("创建");
        Play.see("角色名错误");
        Harness.fire("OK");
        Harness.setText(0, "Hero");
        Harness.select(1, "女");
        Harness.fire("创建");
        Play.see("[安全地区]");
        assertEquals("Hero", GameScreen.player.name);
        assertEquals(1, Play.servers.game().role("Hero").gender);
    }
}
