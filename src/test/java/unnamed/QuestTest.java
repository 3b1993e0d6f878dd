package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import stubs.GameStandIn;

/**
 * J30: the quest list's script accepts a quest; its task comes in reply 11 kind 2 and shows
 * "接受任务:<name>"; the quest runs on the map and its changed state goes out with op 55
 * (EventManager.save), next to the map package's own quest.
 */
public class QuestTest
{
    @Test
    public void acceptedQuestIsAnnouncedRunsAndItsStateGoesOutWithOp55() throws Exception
    {
        Play.boot();
        Play.enterWorld();
        GameStandIn.Role role = Play.servers.game().role("guest1");

        Play.menu("角色", "任务");
        Play.see("任务列表");
        Play.keys(Harness.DOWN, Harness.FIRE);
        Play.see("接受了任务");
        Play.keys(Harness.SOFT2);
        Play.see("接受任务:初入江湖");
        Play.await("op 55 carries quest 102 at stage 1", () -> stage(role.eventState, 102) == 1);
        assertEquals("the map package's quest", 1, stage(role.eventState, 101));
    }

    /** Register 0 of quest id in a save() image, -1 when absent. */
    private static int stage(byte[] image, int id) throws Exception
    {
        int[] r = image.length < 2 ? null : EventManagerTest.registers(image, id);
        return r == null ? -1 : r[0];
    }
}
