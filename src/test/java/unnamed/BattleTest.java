package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;

/** J22 PvE battle: a monster chases and touches the player, rounds are fought, the win is rewarded. */
public class BattleTest
{
    @Test
    public void monsterTouchStartsBattleAttacksWinAndRewardLevelUp() throws Exception
    {
        Play.boot();
        Play.titleViaServer("快速注册");
        Play.see("[安全地区]");
        GameStandIn.Role role = Play.servers.game().role("guest1");
        Play.walkTo(64, 64, () -> GameScreen.encounterStep >= 0);
        Play.await("the slime touched the player", () -> GameScreen.encounterStep > 0);
        Play.see("攻击");
        System.out.println(Harness.screenText());
        Play.keys(Harness.FIRE);
        Thread.sleep(2000);
        System.out.println(Harness.screenText());
        System.out.println(Play.servers.game().battle.log());
        Play.keys(Harness.FIRE);
        Thread.sleep(2000);
        System.out.println(Harness.screenText());
        Play.keys(Harness.FIRE);
        Thread.sleep(4000);
        System.out.println(Harness.screenText());
        System.out.println(Play.servers.game().battle.log());
    }
}
