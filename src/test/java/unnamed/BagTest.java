package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.BagStandIn;

/** J25 bag: '3' opens it; gold, count/capacity, three tabs, the item cursor, '*' details, '#' compare. */
public class BagTest
{
    @Test
    public void threeTabsDetailsAskedOnceAndCompareWithTheWornPiece() throws Exception
    {
        Play.boot();
        Play.titleViaServer("快速注册");
        Play.see("[安全地区]");
        BagStandIn.Bag bag = BagStandIn.bag(Play.servers.game().role("guest1"));

        Play.keys('3');
        Play.see("背包");
        Play.see("金币：100");
        Play.see("8/20(100)");
        Play.see("小红药 + 5");
        Play.see("技能书:撕咬 + 1");
        // the material's description comes from op 101 -> reply 102, asked once however often it is shown
        Play.keys(Harness.DOWN, '*');
        Play.see("铜矿石，可以炼成铜锭");
        Play.keys('*', '*');
        Play.see("铜矿石，可以炼成铜锭");
        assertEquals(1, bag.descriptions);

        Play.keys('*', Harness.RIGHT);
        Play.see("村长的信 + 1");
        Play.keys(Harness.RIGHT);
        Play.see("破旧的盾牌");
        // '#' on the leather armour shows the worn cloth armour of its slot
        Play.keys(Harness.DOWN, Harness.DOWN, '#');
        Play.see("布衣");
        Play.see("耐久:40/40");

        Play.keys('#', Harness.SOFT2);
        Play.await("right soft closes the bag", () -> GameScreen.currentScene == null);
    }
}
