package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;

/**
 * J22 PvE battle: the pet learns 撕咬 from its book (op -117, reply 94 with the pet), the slime
 * north-west of the start (a monster of its own, serial 0x2101) sees the player, chases and
 * touches it (op 45 -> reply 46) and walks back to its row after each hit, the player attacks
 * while the pet bites and then casts a skill (op 51 -> reply 52), the win brings reply 94 with a
 * level up, and the slime is back after its 30 s respawn time, not before, while the reward box
 * waits. A link cut in the battle ('7') reconnects it whole.
 */
public class BattleTest
{
    @Test
    public void slimeChasesTouchesIsFoughtAndRespawns() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("bob", "pw");
        GameStandIn.Role bob = game.addRole("bob", "Bob", 0);
        // east of the slime's zone: first the new role's loyal pet reads its book
        bob.x = 16 * 16;
        bob.y = 10 * 16;
        Play.login("bob", "pw");
        Play.keys('3');
        Play.see("技能书:撕咬 + 1");
        Play.keys(Harness.DOWN, Harness.DOWN);
        BagPlay.act("宠物学习");
        Play.await("the book is read", () -> !Harness.isShown("技能书"));
        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null);
        // walking west into the zone once the wait after the bag is over, the slime sees the player
        Play.await("the wait after the bag is over", () -> Combatant.lastSlot == -1);
        Play.walkUntil(Harness.LEFT, () -> GameScreen.battleId > 0);
        Play.await("the slime touched the player", () -> GameScreen.battleId > 0);
        Play.see("Slime");
        Combatant foe = GameScreen.instance.enemyUnits[0];
        int foeX = foe.x, foeY = foe.y;
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        // the pet's own menu follows the player's; its 技能 lists the skill it has just learnt
        Play.battleMenu("防御");
        Play.keys(Harness.DOWN, Harness.FIRE);
        Play.see("1.撕咬");
        Play.keys('1');
        Play.await("op 51 attack and bite, reply 52", () -> game.battle.log().contains("round 1 action -1 target -1 pet "
                + stubs.BattleStandIn.SKILL_BITE + " target -1"));
        Play.await("the slime hit for 16 and bitten for 12", () -> GameScreen.instance.enemyUnits[0].hp == 2);
        Play.await("the slime goes to hit the player", () -> foe.x > foeX + 40);
        Play.await("and walks back", () -> foe.x == foeX);
        assertEquals("to its own place", foeY, foe.y);
        // '7' cuts the link in battle: op 9 -> reply 10 reloads the map, and the battle comes back whole
        Play.battleMenu("技能");
        Play.keys('7');
        Play.await("reconnected", () -> game.link.reconnects == 1 && GameScreen.currentScene == null);
        assertEquals("the player fights on", 4, GameScreen.player.stateCode);
        assertSame("and its pet", GameScreen.player.focusUnit, GameScreen.instance.allyFrames[0]);
        assertEquals(4, GameScreen.player.focusUnit.stateCode);
        Play.battleMenu("技能");
        Play.keys(Harness.DOWN, Harness.FIRE);
        Play.see("Fire");
        Play.keys(Harness.isShown("1.Fire") ? '1' : '2');
        Play.battleMenu("防御");
        Play.keys(Harness.DOWN, Harness.FIRE); // the pet's cursor is still on 技能
        Play.await("the fire ends the battle", () -> GameScreen.battleId == -1);
        Unit slime = GameScreen.monsters[2];
        assertFalse("the defeated slime is away", slime.active);
        assertTrue(game.battle.log().contains("round 2 action " + stubs.BattleStandIn.SKILL_FIRE + " target -1 pet -4 target 0"));
        long won = System.currentTimeMillis();
        Play.see("恭喜你升级了！");
        assertEquals(2, GameScreen.player.level);
        Thread.sleep(Math.max(0, won + 8000 - System.currentTimeMillis()));
        assertTrue("the restored battle's reward box waits for a key", Harness.isShown("恭喜你升级了！"));
        while (!slime.active && System.currentTimeMillis() - won < 40000)
        {
            Thread.sleep(100);
        }
        assertTrue("the slime respawns", slime.active);
        assertTrue("after its 30 s", System.currentTimeMillis() - won > 29000);
    }
}
