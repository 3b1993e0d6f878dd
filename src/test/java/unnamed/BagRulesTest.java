package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.BagStandIn;
import stubs.GameStandIn;

/**
 * The bag's rules: "背包满" while the items fill the capacity, a discard count kept within the
 * stack, equipping only from the required level, and a refused equip (reply -1) rolled back.
 * One role, in order; each test starts and ends on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagRulesTest
{
    static BagStandIn.Bag bag;

    @BeforeClass
    public static void enterWithAFullBag() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("cat", "pw");
        bag = BagStandIn.bag(game.addRole("cat", "Cat", 1));
        bag.capacity = bag.count();
        Play.login("cat", "pw");
    }

    @Test
    public void a_fullBagBadgeLastsUntilAStackIsDropped_theCountStopsAtTheStack() throws Exception
    {
        Play.see("背包满");
        Play.keys('3');
        Play.see("8/8(100)");
        Play.keys(Harness.DOWN);
        BagPlay.act("丢弃");
        Play.await("the picker's digits in its box, mid-screen", () -> Math.abs(Harness.shownY("1") - GameScreen.screenHeight / 2) < 4);
        // the tens digit 0 -> 1 -> 2 -> 3 gives 11, 21 and 30: the last two are held at the stack of 20,
        // which the stand-in accepts (it refuses more than the stack)
        Play.keys(Harness.UP, Harness.UP, Harness.UP, Harness.FIRE);
        Play.see("7/8(100)");
        Play.await("all 20 dropped on both sides", () -> !Harness.isShown("铜矿石") && bag.find(0, 15, 0, null) == null);
        Play.keys(Harness.SOFT2);
        Play.await("the badge is gone", () -> GameScreen.currentScene == null && Harness.isShown("Cat")
                && !Harness.isShown("背包满"));
    }

    @Test
    public void b_equipOnlyFromTheRequiredLevel() throws Exception
    {
        Play.keys('3', Harness.RIGHT, Harness.RIGHT);
        Play.see("精钢头盔");
        Play.keys(Harness.DOWN, '*');
        Play.see("需要等级:10");
        Play.keys('*', Harness.FIRE);
        Play.see("丢弃");
        assertFalse("a level 1 role is not offered the level 10 helmet", Harness.isShown("穿戴"));
        Play.keys(Harness.SOFT2, Harness.UP, Harness.FIRE);
        Play.see("穿戴");
        Play.keys(Harness.SOFT2, Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null);
    }

    @Test
    public void c_refusedEquipRollsTheSlotsBack() throws Exception
    {
        Play.keys('3', Harness.RIGHT, Harness.RIGHT);
        Play.see("破旧的盾牌");
        Play.keys(Harness.DOWN, Harness.DOWN, Harness.DOWN);
        BagPlay.act("穿戴");
        // op 70 -> reply -1: the reason is shown and the shield goes back into the bag
        Play.see("耐久为0，无法装备");
        assertEquals(-1, Combatant.slotItems[8].type);
        assertEquals("破旧的盾牌", ((Item) Combatant.equipList.lastElement()).name);
        assertNull(bag.worn[8]);
        Play.keys(Harness.FIRE);
        Play.await("a key closes the notice", () -> !BagPlay.waiting(21));
        Play.keys('3', Harness.RIGHT, Harness.RIGHT);
        Play.see("破旧的盾牌");
    }
}
