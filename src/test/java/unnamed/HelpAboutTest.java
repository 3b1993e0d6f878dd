package unnamed;

import org.junit.Test;

/** J11 help "游戏帮助" and about "关于游戏": texts from the jar, back with the right soft key. */
public class HelpAboutTest
{
    @Test
    public void helpAndAboutShowTheJarTexts() throws Exception
    {
        Play.boot();
        Play.title("游戏帮助");
        Play.see("Game help");
        Play.keys(Harness.SOFT2);
        Play.title("关于游戏");
        Play.see("About");
        // the about text ends with the version from the application properties
        Play.see("1.0.0");
    }
}
