package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;

import stubs.StandIns;

/**
 * Plays the game as a player does: the stand-in servers on free loopback ports, a JAD pointing
 * at them, the MIDlet booted headless in MicroEmulator, keys pressed and the screen read.
 */
public final class Play
{
    public static StandIns servers;

    private Play() {}

    /** Starts the stand-ins (seed accounts with servers.game() afterwards) and boots to the title menu. */
    public static void boot() throws Exception
    {
        servers = StandIns.start(0, 0, null);
        File jad = File.createTempFile("itimes", ".jad");
        jad.deleteOnExit();
        servers.writeJad(jad);
        Harness.boot("pip.iTimesMIDlet", jad);
        see(">快速注册<");
    }

    /** Fails unless text is shown within 15 s. */
    public static void see(String text) throws InterruptedException
    {
        assertTrue("not shown: " + text + "\n" + Harness.screenText(), Harness.waitFor(text, 15000));
    }

    /** Presses each key in turn (Harness key codes or characters). */
    public static void keys(int... codes) throws InterruptedException
    {
        for (int i = 0; i < codes.length; i++)
        {
            Harness.press(codes[i]);
        }
    }

    /** Moves the title menu down to entry and selects it. */
    public static void title(String entry) throws InterruptedException
    {
        for (int i = 0; i < 8 && !Harness.isShown(">" + entry + "<"); i++)
        {
            keys(Harness.DOWN);
        }
        see(">" + entry + "<");
        keys(Harness.FIRE);
    }

    /** From the title menu through the server list to the given title entry's next screen. */
    public static void titleViaServer(String entry) throws InterruptedException
    {
        title(entry);
        see("请选择服务器");
        see("Local");
        keys(Harness.FIRE);
    }

    /** Fills the login form ("进入游戏") and submits it. */
    public static void loginForm(String account, String password) throws InterruptedException
    {
        see("密码");
        Harness.setText(0, account);
        Harness.setText(1, password);
        Harness.fire("登录");
    }

    /** Logs in with an account the test seeded ("进入游戏", the form) and enters with its first role. */
    public static void login(String account, String password) throws Exception
    {
        titleViaServer("进入游戏");
        see("帐号：");
        Harness.setText("帐号：", account);
        Harness.setText("密码：", password);
        Harness.fire("登录");
        see("角色选择");
        keys(Harness.FIRE);
        see("[安全地区]");
    }

    /** Quick register into the world, then FIRE dismisses the welcome notice until the queue is empty. */
    public static void enterWorld() throws Exception
    {
        titleViaServer("快速注册");
        see("[安全地区]");
        await("the notice is dismissed", () -> {
            if (GameScreen.messageQueue.size() > 0)
            {
                keys(Harness.FIRE);
            }
            return GameScreen.messageQueue.size() == 0;
        });
    }

    /** On the map: left soft opens the menu (scene 3), then the category and its entry are chosen. */
    public static void menu(String category, String entry) throws Exception
    {
        keys(Harness.SOFT1);
        await("the menu", () -> GameScreen.currentScene != null && GameScreen.currentScene.screenType == 3);
        GameScreen2 menu = GameScreen.currentScene;
        while (!GameScreen2.menuCategories[menu.menuIndex].equals(category))
        {
            keys(Harness.DOWN);
        }
        keys(Harness.FIRE);
        see(entry);
        while (!GameScreen2.menuEntries[menu.menuIndex][menu.fieldIndex].equals(entry))
        {
            keys(Harness.DOWN);
        }
        keys(Harness.FIRE);
    }

    /** Walks in short steps of key until cond holds (up to 12 s). */
    public static void walkUntil(int key, Condition cond) throws Exception
    {
        Harness.holdMs = 200;
        for (int k = 0; k < 60 && !cond.holds(); k++)
        {
            keys(key);
        }
        Harness.holdMs = 120;
    }

    /** Waits until cond holds, up to 15 s. */
    public static void await(String what, Condition cond) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.holds() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertTrue(what + "\n" + Harness.screenText(), cond.holds());
    }

    /**
     * Waits until the battle menu (the player's or the pet's) has slid in and takes keys: keys
     * pressed while it slides are not read.
     */
    public static void battleMenu(String entry) throws Exception
    {
        see(entry);
        java.lang.reflect.Field state = GameScreen.class.getDeclaredField("battleMenuState");
        state.setAccessible(true);
        await("battle menu open", () -> state.getInt(null) == 0);
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }
}
