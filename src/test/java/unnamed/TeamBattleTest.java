package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;

/**
 * J23 server-run battle with its team list: each round op 51 -> reply 49 and the sync 52; a sync
 * that leaves the player no choice makes the client defend by itself, a sync of another battle id
 * is ignored, and reply 50 or 61 aborts the battle.
 */
public class TeamBattleTest
{
    @Test
    public void roundsTeamListStraySyncAndAborts() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("dee", "pw");
        GameStandIn.Role dee = game.addRole("dee", "Dee", 1);
        dee.x = 7 * 16;
        dee.y = 4 * 16;
        game.battle.forbidChoice = true;
        game.battle.strayNextRound = true;
        Play.login("dee", "pw");
        Play.await("the slime touched the player", () -> GameScreen.encounterStep > 0);
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        // the stray sync (another battle id, hp 1) comes first and is not read
        Play.await("round 1 synced", () -> GameScreen.player.hp == 95);
        Play.await("the client defends by itself", () -> game.battle.log().contains("round 2 action -4 target 0"));
        assertFalse("no choice offered", GameScreen.autoMode);

        // reply 50: the battle error, status 3, back to the map with the slime still there
        game.battle.abort("Dee", false);
        Play.see("战斗异常......");
        Play.await("back on the map", () -> GameScreen.encounterStep == -1);
        assertTrue(GameScreen.sprites[0].active);

        // after the 5 s pause the slime comes again; reply 61 ends that battle at once
        game.battle.forbidChoice = false;
        Play.await("the slime touched the player again", () -> GameScreen.encounterStep > 0);
        game.battle.abort("Dee", true);
        Play.await("reply 61 ends the battle", () -> GameScreen.encounterStep == -1);
    }
}
