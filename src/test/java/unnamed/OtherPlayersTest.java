package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.GameStandIn;
import stubs.Wire;

/** J14 other players (reply 12, op 81 touch), J18 '9' title display; the 23-drawable and settings caps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OtherPlayersTest
{
    static final int X = GameStandIn.START_X, Y = GameStandIn.START_Y;

    @BeforeClass
    public static void enterWorld() throws Exception
    {
        Play.boot();
        Play.enterWorld();
    }

    static Unit drawable(Peer p)
    {
        return GameScreen.findCachedMember(p.role.id);
    }

    @Test
    public void a_anotherPlayerAppearsMovesIsTouchedAndLeaves() throws Exception
    {
        Peer bob = Peer.enter("Bob", X + 40, Y);
        Play.see("Bob");
        Play.see("<G" + bob.role.id + ">");
        bob.moveTo(GameStandIn.START_MAP_KEY, X + 32, Y + 8);
        Play.await("Bob walks to his new place", () -> drawable(bob).posX == X + 32 && drawable(bob).posY == Y + 8);

        Play.keys(Harness.FIRE);
        Play.see("Bob (level 1) is here.");
        Wire.In touched = bob.await(82);
        assertEquals(GameScreen.player.name + " touched you.", touched.s());

        bob.close();
        Play.await("Bob's leaving removes him", () -> drawable(bob) == null);
    }
}
