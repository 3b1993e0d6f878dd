/*
 * Checks how the client tracks other players, each a Peer on its own socket: one appears, moves,
 * is touched through the players service and leaves; a record for another map removes a player;
 * key '9' cycles the caption over players; and at most 23 players are kept while a setting caps
 * how many are drawn. The tests run in name order on one session entered once in the setup. Each
 * test closes its peers, and all but the second wait until they are gone, so the next test finds
 * no other players.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameStandIn;
import stubs.Wire;

/** J14 other players (reply 12, op 81 touch: the players service), J18 '9' title display; the 23-drawable and settings caps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OtherPlayersTest
{
    /**
     * The start position where the client's own player enters; peers are placed at offsets from
     * it.
     */
    static final int X = GameStandIn.START_X, Y = GameStandIn.START_Y;

    @BeforeClass
    public static void enterWorld() throws Exception
    {
        Play.boot();
        Play.enterWorld();
    }

    static Unit drawable(Peer p)
    {
        // Null once the client no longer holds a player with that role id.
        return GameScreen.findCachedMember(p.role.id);
    }

    @Test
    public void a_anotherPlayerAppearsMovesIsTouchedAndLeaves() throws Exception
    {
        Peer bob = Peer.enter("Bob");
        // Set on the server's record before the position report, so the guild is drawn as the
        // caption "<江湖>".
        bob.role.guild = "江湖";
        bob.moveTo(GameStandIn.START_MAP_KEY, X + 40, Y);
        Play.see("Bob");
        Play.see("<江湖>");
        bob.moveTo(GameStandIn.START_MAP_KEY, X + 32, Y + 8);
        Play.await("Bob walks to his new place", () -> drawable(bob).posX == X + 32 && drawable(bob).posY == Y + 8);

        // FIRE with Bob close by touches him; the reply (68) queues task 30028, the players
        // service, which lists Bob.
        Play.keys(Harness.FIRE);
        Play.await("reply 68 opens the players service", () -> GameScreen.actionQueue.hasTask(30028, false));
        Play.see("Bob");
        Play.see("返回");
        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null && GameScreen.messageQueue.size() == 0);
        // The touch reaches Bob as a reply 82 carrying "<player name> touched you."
        Wire.In touched = bob.take(82);
        assertEquals(GameScreen.player.name + " touched you.", touched.s());

        bob.close();
        Play.await("Bob's leaving removes him", () -> drawable(bob) == null);
    }

    @Test
    public void b_aRecordForAnotherMapRemovesThePlayer() throws Exception
    {
        Peer carol = Peer.enter("Carol", X - 40, Y);
        Play.see("Carol");
        // Map key 2 << 4 = 0x20 names map 2; a record for that map takes Carol off map 1.
        carol.moveTo(2 << 4, 100, 100);
        Play.await("Carol's record for map 2 removes her", () -> drawable(carol) == null);
        carol.close();
    }

    @Test
    public void c_key9CyclesTheCaptionOverOtherPlayers() throws Exception
    {
        Peer dave = Peer.enter("Dave", X + 40, Y);
        Play.see("Dave");
        // Without a guild nothing in angle brackets is drawn, so no "<" shows in mode 0.
        assertFalse("no guild, no caption", Harness.isShown("<"));
        Play.keys('9');
        Play.see("Rank 1");
        Play.keys('9');
        Play.see("Score 0");
        // Modes go 0 (no caption here), 1 "Rank", 2 "Score", 3, 4: these two presses reach 4, and
        // one more wraps to 0.
        Play.keys('9', '9');
        assertEquals(4, GameScreen.titleMode);
        Play.await("no caption in mode 4", () -> !Harness.isShown("Score"));
        Play.see("Dave");
        Play.keys('9');
        Play.await("mode 0 again", () -> !Harness.isShown("Rank") && GameScreen.titleMode == 0);
        dave.close();
        Play.await("Dave left", () -> drawable(dave) == null);
    }

    /** Names of the crowd's players drawn now. */
    static int crowdShown()
    {
        int n = 0;
        for (String s : Harness.shown())
        {
            // Only the crowd's names p10 to p34 are "p" with two digits.
            if (s.matches("p[0-9][0-9]"))
            {
                n++;
            }
        }
        return n;
    }

    @Test
    public void d_atMost23OtherPlayersAreKeptAndTheSettingsCapLimitsThoseDrawn() throws Exception
    {
        // Mode 4 draws no captions, so the counted texts are names only.
        GameScreen.titleMode = 4;
        Peer[] crowd = new Peer[25];
        for (int k = 0; k < crowd.length; k++)
        {
            // 25 peers on a grid four wide, 32 px apart across and 20 px down; k = 5 lands at (X -
            // 16, Y - 36).
            crowd[k] = Peer.enter("p" + (10 + k), X - 48 + k % 4 * 32, Y - 56 + k / 4 * 20);
        }
        // records are handled in order: once the first one's move shows, all 25 came
        crowd[0].moveTo(GameStandIn.START_MAP_KEY, X - 48, Y - 60);
        // When crowd[0]'s second position shows, every earlier record, including all 25 entries,
        // has been read.
        Play.await("the first player moved", () -> drawable(crowd[0]).posY == Y - 60);
        // Only 23 are kept: the 24th and 25th arrivals have no entry.
        assertEquals(23, GameScreen.drawableById.size());
        assertNull(drawable(crowd[23]));
        assertNull(drawable(crowd[24]));
        Play.await("5 drawn by default", () -> crowdShown() == 5);

        // Setting 9 raised to 2 and applied lifts the number of players drawn from 5 to 10.
        GameScreen.settings[9] = 2;
        GameScreen.applySettings();
        Play.await("10 drawn with setting 2", () -> crowdShown() == 10);
        for (int k = 0; k < crowd.length; k++)
        {
            crowd[k].close();
        }
        Play.await("the crowd left", () -> GameScreen.drawableById.size() == 0);
    }
}
