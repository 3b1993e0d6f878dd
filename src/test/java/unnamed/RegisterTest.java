package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J5 register an account "注册用户": form, op 1 -> reply 2, then log in to the role grid. */
public class RegisterTest
{
    @Test
    public void registeredAccountLogsInToAnEmptyRoleGrid() throws Exception
    {
        Play.boot();
        Play.titleViaServer("注册用户");
        Play.see("推荐人角色名");
        Harness.setText(0, "alice");
        Harness.setText(1, "secret");
        Harness.fire("注册");
        Play.see("Account alice");
        assertEquals("secret", Play.servers.game().account("alice").password);
        Play.keys(Harness.SOFT1);
        Play.see("创建角色");
        assertEquals("alice", GameScreen2.account);
    }
}
