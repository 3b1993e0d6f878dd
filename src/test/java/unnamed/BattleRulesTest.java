package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;

/**
 * The rules a battle rests on, against the pack of Rat (5), Wolf (12) and Drake (30) with a level
 * 29 player and one pet slot: a skill refused for MP, capture refused below level 11, above the
 * player's level and with the pet slots full, a capture after which 攻击 passes over the captured
 * monster and, with one enemy left, goes to it until the battle is won; once the pack is back, a
 * flight that ends the battle (status 4, the monster stays), and a battle refused with reply 48.
 */
public class BattleRulesTest
{
    @Test
    public void skillCaptureAndFleeRules() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("ann", "pw");
        GameStandIn.Role ann = game.addRole("ann", "Ann", 1);
        ann.level = 29;
        ann.petSlots = 1;
        stubs.BagStandIn.bag(ann).items.clear(); // the pet tab holds the captures alone
        ann.x = 7 * 16;
        ann.y = 22 * 16;
        Play.login("ann", "pw");
        Play.await("the pack touched the player", () -> GameScreen.battleId > 0);
        Play.battleMenu("捕捉");

        // 技能: Thunder costs 500 MP
        Play.keys(Harness.DOWN, Harness.FIRE);
        Play.see("Thunder");
        Play.keys(Harness.isShown("1.Thunder") ? '1' : '2');
        Play.see("魔法不足！");
        Play.keys(Harness.FIRE);

        // 捕捉 the Rat (level 5), then the Drake (level 30)
        Play.keys(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        Play.see("Rat");
        Play.keys(Harness.FIRE);
        Play.see("不能捕捉10级以内的宠物");
        Play.keys(Harness.FIRE);
        Play.keys(Harness.FIRE);
        target("Drake");
        Play.keys(Harness.FIRE);
        Play.see("不能捕捉等级高于自己的宠物");
        Play.keys(Harness.FIRE);

        // 捕捉 the Wolf: op 51 with -5, caught, the pet tab fills the only slot
        Play.keys(Harness.FIRE);
        target("Wolf");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御"); // her pet's menu: it defends
        Play.keys(Harness.UP, Harness.FIRE);
        Play.await("the wolf is caught", () -> game.battle.log().contains("captured Wolf"));
        Play.battleMenu("捕捉");
        Play.keys(Harness.FIRE);
        Play.see("宠物栏已满");
        Play.keys(Harness.FIRE);

        // 攻击: the picker passes over the captured Wolf to the Rat, which falls after three hits;
        // then the Drake stands alone and the picker confirms it by itself until the battle is won
        Play.battleMenu("捕捉");
        Play.keys(Harness.UP, Harness.UP, Harness.UP);
        Combatant rat = GameScreen.instance.enemyUnits[0];
        for (int round = 2; !game.battle.log().contains("end 1 status 1"); round++)
        {
            assertTrue("won in nine rounds", round < 11);
            Play.battleMenu("捕捉");
            Play.keys(Harness.FIRE);
            if (!rat.isOutOfFight())
            {
                Play.see("Rat");
                Play.keys(Harness.FIRE);
            }
            Play.battleMenu("防御");
            Play.keys(Harness.FIRE);
            String hit = "round " + round + " action -1 target " + (rat.isOutOfFight() ? "-3" : "-1");
            Play.await(hit, () -> game.battle.log().toString().contains(hit));
            Play.await("the next round or the end", () -> game.battle.log().contains("end 1 status 1")
                    || Harness.isShown("捕捉") && GameScreen.battleId > 0);
        }
        assertFalse("the captured Wolf is not attacked", game.battle.log().toString().contains("action -1 target -2"));
        Unit pack = GameScreen.monsters[1];
        Play.await("the won pack is away", () -> GameScreen.battleId == -1 && !pack.active);

        // 逃跑 once the pack is back: (5 + 12 + 30) / 3 is below 29, the flight works and the pack stays
        long won = System.currentTimeMillis();
        Play.await("the reward is read", () -> {
            if (GameScreen.currentScene != null || GameScreen.messageQueue.size() > 0)
            {
                Play.keys(Harness.FIRE);
            }
            return GameScreen.currentScene == null && GameScreen.messageQueue.size() == 0;
        });
        while (GameScreen.battleId <= 0 && System.currentTimeMillis() - won < 45000)
        {
            Thread.sleep(100);
        }
        Play.battleMenu("捕捉");
        Play.keys(Harness.UP, Harness.FIRE);
        Play.battleMenu("防御");
        Play.keys(Harness.FIRE);
        Play.see("逃跑成功");
        Play.await("back on the map", () -> GameScreen.battleId == -1);
        assertTrue(game.battle.log().contains("end 2 status 4"));
        assertTrue("a flight leaves the monster", pack.active);

        // another player fights the pack: reply 48 refuses, and the pack leaves this client's map
        game.battle.engage(0x2002, "Zed");
        Play.await("op 45 refused with reply 48", () -> game.battle.log().toString().contains("refused 8194"));
        Play.await("the refused monster is put away", () -> !pack.active);
        assertEquals(-1, GameScreen.battleId);
    }

    /** Moves the target cursor (no wrap-around) down, then up, until name is the one shown. */
    private static void target(String name) throws Exception
    {
        for (int i = 0; i < 6 && !Harness.waitFor(name, 500); i++)
        {
            Play.keys(i < 3 ? Harness.DOWN : Harness.UP);
        }
        Play.see(name);
    }
}
