package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;

/**
 * J22 PvE battle: the slime sees the player, chases and touches it (op 45 -> reply 46), the player
 * attacks and then casts a skill (op 51 -> reply 52), the win brings reply 94 with a level up, and
 * the slime is back after its respawn time. A link cut in the battle ('7') reconnects it whole.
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
        // three tiles east of the slime, inside its zone and sight
        bob.x = 7 * 16;
        bob.y = 4 * 16;
        Play.login("bob", "pw");
        Play.await("the slime touched the player", () -> GameScreen.encounterStep > 0);
        Play.see("Slime");
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        // the new role's loyal pet: its own menu follows the player's
        Play.battleMenu("防御");
        Play.keys(Harness.FIRE);
        Play.await("op 51 attack, reply 52", () -> game.battle.log().contains("round 1 action -1 target -1 pet -1 target -1"));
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
        Play.keys(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        Play.await("the fire ends the battle", () -> GameScreen.encounterStep == -1);
        Unit slime = GameScreen.sprites[0];
        assertFalse("the defeated slime is away", slime.active);
        assertTrue(game.battle.log().contains("round 2 action " + stubs.BattleStandIn.SKILL_FIRE + " target -1 pet -4 target 0"));
        Play.see("恭喜你升级了！");
        assertEquals(2, GameScreen.player.power);
        Play.await("the slime respawns", () -> slime.active);
    }
}
