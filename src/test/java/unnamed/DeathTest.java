package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;

/**
 * J20 die and respawn: a lost battle (sync status 2) queues the death notice, and after it the
 * player is moved to the map's respawn tile (the package's respawnX / respawnY).
 */
public class DeathTest
{
    @Test
    public void lostBattleShowsDeathAndRespawns() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("cy", "pw");
        GameStandIn.Role cy = game.addRole("cy", "Cy", 0);
        cy.maxHp = 5;
        cy.x = 7 * 16;
        cy.y = 4 * 16;
        Play.login("cy", "pw");
        Play.await("the slime touched the player", () -> GameScreen.battleId > 0);
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御"); // the pet's menu
        Play.keys(Harness.FIRE);
        Play.see("你已死亡");
        assertEquals(-1, GameScreen.battleId);
        assertTrue(game.battle.log().contains("end 1 status 2"));
        Play.await("back at the respawn point", () -> GameScreen.player.posX == GameStandIn.START_X
                && GameScreen.player.posY == GameStandIn.START_Y);
        assertTrue("the slime was not beaten", GameScreen.monsters[0].active);
    }
}
