package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.GameStandIn;

/**
 * J24 PK duel: reply 60 refused with '9' (op 63 "我正忙") and accepted with '7' (op 64), reply 65
 * sets up both sides and op 66 -> reply 67 rounds play to the end; a challenge op 60 is refused
 * with reply 63 or accepted with reply 59 and the duel.
 */
public class DuelTest
{
    @Test
    public void challengeRefuseAcceptFightAndChallengeOut() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("eve", "pw");
        game.addRole("eve", "Eve", 1);
        game.addAccount("rex", "pw");
        GameStandIn.Role rex = game.addRole("rex", "Rex", 0);
        rex.maxHp = 20;
        Play.login("eve", "pw");

        game.battle.challenge("Rex", "Eve", 50);
        Play.see("7、同意");
        Play.keys('9');
        Play.await("op 63 refuses", () -> game.battle.log().contains("refused " + rex.id + ": 我正忙"));

        game.battle.challenge("Rex", "Eve", 50);
        Play.see("7、同意");
        Play.keys('7');
        Play.await("reply 65 starts the duel", () -> GameScreen.encounterStep == rex.id);
        assertTrue(GameScreen.isPvpMode);
        assertEquals("reply 65 gives the player's hp", 100, GameScreen.player.hp);
        Play.see("Rex");
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御"); // her pet's menu: it defends
        Play.keys(Harness.UP, Harness.FIRE);
        Play.await("round 1 (op 66)", () -> game.battle.log().contains("round 1 action -1 target -1 pet -4 target 0"));
        Play.battleMenu("攻击");
        Play.keys(Harness.FIRE);
        Play.battleMenu("防御"); // the pet's menu
        Play.keys(Harness.FIRE);
        Play.await("the duel is won", () -> GameScreen.encounterStep == -1);
        assertTrue(game.battle.log().contains("end " + rex.id + " status 1"));
        assertFalse(GameScreen.isPvpMode);

        // op 60 as a script sends it: a stake beyond the gold is refused (reply 63), then accepted
        GameScreen2.sendCommand((byte) 60, (byte) 2, rex.id + "#30000#");
        Play.await("reply 63", () -> game.battle.log().toString().contains("challenge refused"));
        GameScreen2.sendCommand((byte) 60, (byte) 2, rex.id + "#10#");
        Play.await("reply 59 and 65 start the duel", () -> GameScreen.encounterStep == rex.id);
        assertEquals(rex.id, GameScreen.opponentId);
        Play.battleMenu("攻击");
    }
}
