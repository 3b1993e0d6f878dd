package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;
import stubs.Wire;

/**
 * J23 team battle: Dee follows Lea (a second client) in Lea's team. Lea's op 45 brings Dee into the
 * battle (reply 46 unasked, op 47); each round waits for both commands (op 51) and its team list 49
 * and sync 52 reach both: a sync that leaves the player no choice makes Dee's client defend by
 * itself, a sync of another battle id is ignored, and reply 50 or 61 aborts the battle for both.
 */
public class TeamBattleTest
{
    @Test
    public void aFollowingMemberFightsTheLeadersBattle() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("dee", "pw");
        GameStandIn.Role dee = game.addRole("dee", "Dee", 1);
        dee.x = 14 * 16; // out of the slime's zone: only Lea's battle brings Dee to it
        dee.y = 4 * 16;
        Play.login("dee", "pw");
        Peer lea = Peer.enter("Lea", dee.x, dee.y);
        lea.send(new Wire.Out(38));
        int team = lea.take(39).i();
        lea.send(new Wire.Out(40).i(team).i(0).s("").i(dee.id));
        Play.see("Lea邀请你加入队伍");
        Play.keys('1');
        Play.see("跟随队长");
        Play.keys(Harness.SOFT2);
        Play.see("独立行动");

        int battle = fight(lea, team);
        Play.await("reply 46 unasked: Dee joins Lea's battle", () -> GameScreen.battleId == battle);
        assertTrue(game.battle.log().contains("confirmed " + battle + " by " + dee.id));
        Play.see("Slime");
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御");
        Play.keys(Harness.FIRE);
        Play.await("Dee's op 51 waits for Lea's",
                () -> game.battle.log().contains("round 1 action -1 target -1 pet -1 target -1"));
        game.battle.forbidChoice = true;
        game.battle.strayNextRound = true;
        lea.send(round(battle, 1, -4));
        // the stray sync (another battle id, hp 1) comes first and is not read; the round's reaches both
        GameScreen screen = GameScreen.instance;
        Play.await("round 1 synced: Dee and her pet hit the slime, it hits Lea", () -> screen.enemyUnits[0].hp == 4
                && screen.allyUnits[0].tagId == lea.id && screen.allyUnits[0].hp == 98
                && screen.allyUnits[1] == GameScreen.player);
        lea.take(52); // the stray
        Wire.In sync = lea.take(52);
        sync.b();
        assertEquals("the round reaches Lea too", battle, sync.i());
        lea.send(round(battle, 2, -2)); // Lea uses an item
        Play.await("Dee's client defends by itself",
                () -> game.battle.log().contains("round 2 action -4 target 0 pet -4 target 0"));
        assertFalse("no choice offered", GameScreen.playerCanChoose);

        // reply 50: the battle error, status 3, back to the map with the slime still there
        game.battle.abort("Dee", false);
        Play.see("战斗异常......");
        Play.await("back on the map", () -> GameScreen.battleId == -1 && GameScreen.currentScene == null);
        lea.take(50);
        assertTrue(GameScreen.monsters[0].active);

        // Lea fights the slime again and Dee joins; reply 61 ends that battle at once
        game.battle.forbidChoice = false;
        int again = fight(lea, team);
        Play.await("Dee joins again", () -> GameScreen.battleId == again);
        game.battle.abort("Lea", true);
        Play.await("reply 61 ends the battle", () -> GameScreen.battleId == -1);
    }

    /** Lea's op 45 against the slime; the battle id of her reply 46. */
    private static int fight(Peer lea, int team) throws Exception
    {
        lea.send(new Wire.Out(45).i(team).i(0x2001));
        return lea.take(46).i();
    }

    /** op 51: Lea's action (her pet defends). */
    private static Wire.Out round(int battle, int turn, int action)
    {
        return new Wire.Out(51).i(battle).h(turn).i(action).b(0).i(-4).b(0);
    }
}
