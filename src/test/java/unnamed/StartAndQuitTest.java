package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1 start: splash, then the title menu; J3 quit from the title. */
public class StartAndQuitTest
{
    @Test
    public void splashLeadsToTitleMenuAndQuitEndsTheMidlet() throws Exception
    {
        Play.boot();
        Play.see("进入游戏");
        Play.keys(Harness.UP);
        Play.see(">退出游戏<");
        Play.keys(Harness.FIRE);
        Play.await("MIDlet destroyed", () -> Harness.destroyed());
        assertTrue(!pip.iTimesMIDlet.instance.started);
    }
}
