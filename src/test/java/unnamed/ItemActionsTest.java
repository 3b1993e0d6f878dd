package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.BagStandIn;
import stubs.GameStandIn;

/**
 * J26 item actions: use on the player and on the active pet (op 33 actions 1 and 3, HP by Item.use),
 * discard a count chosen digit by digit and a whole stack (action 2), a pet learns a book (op -117,
 * reply 94), equip (op 70 -> reply 71). The stand-in's copy follows the client's bag.
 */
public class ItemActionsTest
{
    @Test
    public void useDiscardLearnAndEquipChangeBothBags() throws Exception
    {
        Play.boot();
        GameStandIn game = Play.servers.game();
        game.addAccount("ann", "pw");
        GameStandIn.Role role = game.addRole("ann", "Ann", 1);
        role.maxHp = 10; // the record's HP: she and her own pet enter wounded
        BagStandIn.Bag bag = BagStandIn.bag(role);
        bag.pet.hp = 20;
        BagStandIn.Item potion = bag.find(0, 1, 0, null);
        BagStandIn.Item ore = bag.find(0, 15, 0, null);
        Play.login("ann", "pw");
        Combatant pet = GameScreen.player.focusUnit;
        assertEquals("小狼", pet.name);
        assertEquals(10, GameScreen.player.hp);

        Play.keys('3');
        Play.see("小红药 + 5");
        BagPlay.act("使用");
        Play.see("小红药 + 4");
        assertEquals("the potion's 50 HP", 60, GameScreen.player.hp);
        BagPlay.act("宠物使用");
        Play.see("小红药 + 3");
        assertEquals("the pet's HP up to its maximum", 65, pet.hp);
        Play.await("the stand-in used two potions, one on the pet", () -> potion.count == 3 && bag.pet.hp == 65);

        // discard 3 ores: the picker starts at 01; RIGHT to the units digit, UP twice
        Play.keys(Harness.DOWN);
        BagPlay.act("丢弃");
        Play.keys(Harness.RIGHT, Harness.UP, Harness.UP, Harness.FIRE);
        Play.see("铜矿石 + 17");
        Play.await("the stand-in dropped 3", () -> ore.count == 17);
        BagPlay.act("全部丢弃");
        Play.await("the whole stack is gone", () -> !Harness.isShown("铜矿石") && bag.find(0, 15, 0, null) == null);

        // the book, now under the cursor: the pet learns it, reply 94 takes it out of the bag
        Play.see("技能书:撕咬 + 1");
        BagPlay.act("宠物学习");
        Play.await("the book is read", () -> !Harness.isShown("技能书") && bag.pet.skills.size() == 1
                && bag.find(2, 580001, 0, null) == null);

        Play.keys(Harness.RIGHT, Harness.RIGHT);
        Play.see("铁剑");
        BagPlay.act("穿戴");
        Play.await("op 70 -> reply 71: the sword is worn on both sides", () -> GameScreen.currentScene == null
                && bag.worn[7] != null && "铁剑".equals(bag.worn[7].name) && !BagPlay.waiting(21));
        assertEquals("铁剑", Combatant.slotItems[7].name);
    }
}
