package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import stubs.GameStandIn;

/**
 * J31: settings changed by the settings script go out (op -115, channel settings op 73) and take
 * effect; attribute points op 79 -> reply 79; the guild (-126), shop (110), friend status (-122, shown from
 * its second batch on) and mail badge (29) replies that script requests bring are shown. The guild
 * caption is there only once the role has a guild, which it keeps across a login; 邮件 > 查看
 * clears the mail badge.
 */
public class ScriptSettingsTest
{
    @Test
    public void scriptSettingsGoOutAndApplyAttributePointsAndPushesAreShown() throws Exception
    {
        Play.boot();
        Play.servers.game().addAccount("old", "pw");
        Play.servers.game().addRole("old", "老友", 0);
        Play.enterWorld();
        GameStandIn.Role role = Play.servers.game().role("guest1");
        assertFalse("no guild, no guild caption", Harness.isShown("<guest1>"));
        Field shown = GameScreen.class.getDeclaredField("maxShownPlayers");
        shown.setAccessible(true);

        Play.menu("系统", "设置");
        Play.see("显示20人");
        Play.keys(Harness.FIRE);
        Play.await("op -115 carries the setting", () -> role.settings[9] == 4);
        assertEquals("applySettings: 20 other players shown", 20, shown.getByte(null));
        Play.keys(Harness.DOWN, Harness.FIRE);
        Play.await("op 73 carries the channel settings", () -> role.statPairs[0] == 2);
        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null && GameScreen.messageQueue.size() == 0);

        short strength = Combatant.baseStats[0];
        short bagSize = Combatant.bagCapacity;
        Play.menu("角色", "加点");
        Play.await("reply 79 adds the point", () -> Combatant.baseStats[0] == strength + 1);
        assertEquals("the bag keeps its size", bagSize, Combatant.bagCapacity);

        Play.menu("社交", "公会");
        Play.see("建立公会");
        Play.keys(Harness.DOWN, Harness.FIRE);
        Play.see("建立公会 已发送");
        Play.keys(Harness.SOFT2);
        Play.see("建立公会成功：江湖");
        Play.see("<江湖>");
        Play.await("the notice is dismissed", () -> {
            Play.keys(Harness.FIRE);
            return GameScreen.messageQueue.size() == 0;
        });
        // the role keeps its guild: the record of its next login carries it
        Play.menu("系统", "切换角色");
        Play.await("the role grid", () -> GameScreen.currentScene != null && GameScreen.currentScene.screenType == 1
                && Harness.isShown("guest1"));
        Play.keys(Harness.FIRE);
        Play.see("[安全地区]");
        Play.see("<江湖>");
        Play.await("the notice is dismissed", () -> {
            Play.keys(Harness.FIRE);
            return GameScreen.messageQueue.size() == 0;
        });

        Play.menu("活动", "商城");
        Play.see("开设商铺");
        Play.keys(Harness.DOWN, Harness.FIRE);
        Play.see("开设商铺 已发送");
        Play.keys(Harness.SOFT2);
        Play.see("guest1的商铺");
        Play.await("the notice is dismissed", () -> {
            Play.keys(Harness.FIRE);
            return GameScreen.messageQueue.size() == 0;
        });

        Play.menu("社交", "好友");
        Play.see("好友状态");
        Play.keys(Harness.FIRE);
        Play.await("reply 29 raises the mail badge", () -> GameScreen.messageSlots[0] == 1);
        Play.keys(Harness.FIRE);
        Play.keys(Harness.SOFT2);
        Play.see("老友下线了");
        Play.see("新邮件");
        // 邮件 > 查看: the mail script clears the badge (script command 99/46)
        Play.await("the notice is dismissed", () -> {
            Play.keys(Harness.FIRE);
            return GameScreen.messageQueue.size() == 0 && GameScreen.currentScene == null;
        });
        Play.menu("社交", "邮件");
        Play.see("查看");
        Play.keys(Harness.FIRE);
        Play.await("the mail is looked at, the badge is gone", () -> GameScreen.messageSlots[0] == 0);
        Play.keys(Harness.SOFT2);
        Play.await("back on the map", () -> GameScreen.currentScene == null);
        assertFalse(Harness.isShown("新邮件"));
    }
}
