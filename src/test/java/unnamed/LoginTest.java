package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import stubs.Wire;

/**
 * J7 log in "进入游戏" (and its error text), then J6 quick entry with the saved account; a new role
 * name from the server (reply 94, update code 64) is what quick entry keeps.
 */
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

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1); // updates
        d.writeByte(1);
        d.writeByte(64);
        d.writeUTF("Bob2");
        Play.servers.game().sessionOf(Play.servers.game().role("Bob1")).send(0, new Wire.Out(94).b(0).b(1).bytes(b.toByteArray()));
        Play.await("the role is renamed", () -> "Bob2".equals(GameScreen.player.name));
        assertEquals("the saved role name", "Bob2", GameScreen.decodeUtf(GameScreen.loadRecord("itimes_data", (byte) 3)));
    }
}
