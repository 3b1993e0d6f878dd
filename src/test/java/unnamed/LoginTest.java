package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J7 log in "进入游戏" (and its error text), then J6 quick entry with the saved account. */
public class LoginTest
{
    @Test
    public void wrongPasswordShowsTheReasonThenLoginAndQuickEntry() throws Exception
    {
        Play.boot();
        Play.servers.game().addAccount("bob", "pw");
        Play.servers.game().addRole("bob", "Bob1", 0);
        Play.titleViaServer("进入游戏");
        Play.loginForm("bob", "wrong");
        Play.see("Wrong password");

        Play.keys(Harness.SOFT2);
        Play.loginForm("bob", "pw");
        Play.see("Bob1");
        Play.see("角色选择");

        // right soft on the role grid goes back to the title, which now offers quick entry
        Play.keys(Harness.SOFT2);
        Play.titleViaServer("快速进入");
        Play.see("[安全地区]");
        assertEquals("Bob1", GameScreen.player.name);
    }
}
