package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.WorldStandIn;

/** J17 gather a resource cell: prompt, 5 s progress, op 97 -> reply 94 "获得:"; skill too low; mini-game cell. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatherTest
{
    @BeforeClass
    public static void enterWorld() throws Exception
    {
        Play.boot();
        Play.enterWorld();
    }

    /** Walks in short steps of key until a prompt is queued (up to 12 s). */
    static void walkToPrompt(int key) throws Exception
    {
        // Longer key holds move the player further per press: 60 presses of about 200 ms each give
        // the 12 s limit. Afterwards the default of 120 is put back.
        Harness.holdMs = 200;
        for (int k = 0; k < 60 && GameScreen.messageQueue.size() == 0; k++)
        {
            Play.keys(key);
        }
        Harness.holdMs = 120;
    }

    static ItemTemplate head()
    {
        // The first queued message is the box shown now; null when the queue is empty.
        return GameScreen.messageQueue.size() == 0 ? null : (ItemTemplate) GameScreen.messageQueue.elementAt(0);
    }

    /** Whether the client shows cell id (GameScreen.cellData column 6). */
    static boolean cellShown(int id) throws Exception
    {
        // cellData is private, so it is read by reflection.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("cellData");
        f.setAccessible(true);
        int[][] cells = (int[][]) f.get(null);
        for (int k = 0; k < cells.length; k++)
        {
            if (cells[k][0] == id)
            {
                // A row matches on column 0; a zero in column 6 means the cell is not drawn. An id
                // with no row counts as not shown.
                return cells[k][6] != 0;
            }
        }
        return false;
    }

    @Test
    public void a_gatheringACellGivesTheMaterialAndEmptiesIt() throws Exception
    {
        Play.await("reply 80 shows the cells", () -> cellShown(WorldStandIn.CELL_ORE));
        walkToPrompt(Harness.UP);
        Play.see("采集资源 铜矿");
        Play.keys(Harness.FIRE);
        Play.see("正在采集......");
        // A type 14 box whose second label is between 1% and 99% shows that the counter is moving.
        Play.await("the progress counts up", () -> head() != null && head().type == 14 && head().labels[1].matches("[1-9][0-9]?%"));
        Play.see("获得:");
        Play.see("铜矿石");
        assertTrue(Play.servers.game().world.requests.contains("97 " + WorldStandIn.CELL_ORE + " 500"));
        assertFalse("the cell is emptied", cellShown(WorldStandIn.CELL_ORE));
        Play.keys(Harness.FIRE);
        // The queue must be empty here, since walkToPrompt stops at once while any message is
        // queued.
        Play.await("the box closes", () -> GameScreen.messageQueue.size() == 0);
    }

    @Test
    public void b_aCellAboveTheSkillLevelIsNotGathered() throws Exception
    {
        walkToPrompt(Harness.UP);
        Play.see("技能等级不够");
        Play.keys(Harness.FIRE);
        Play.await("the prompt closes", () -> GameScreen.messageQueue.size() == 0);
        assertFalse("no op 95", Play.servers.game().world.requests.contains("95 " + WorldStandIn.CELL_HIGH));
        assertTrue(cellShown(WorldStandIn.CELL_HIGH));
    }

    @Test
    public void c_aMiniGameCellQueuesTheMiniGameScript() throws Exception
    {
        walkToPrompt(Harness.DOWN);
        Play.see("采集资源 银矿");
        Play.keys(Harness.FIRE);
        Play.await("task 15 waits for script 30006", () -> head() != null && head().type == 15);
        assertTrue(Play.servers.game().world.requests.contains("95 " + WorldStandIn.CELL_GAME));
        // the task asked for its script (op 11 kind 2, 30006), which the script stand-in serves
        Play.await("script 30006 loaded", () -> GameScreen.actionQueue.hasTask(30006, false));
        // its panel closes, which ends the mini-game: op 97 goes out and the yield arrives
        Play.see("返回");
        // The second soft key picks "返回", which closes the mini-game's panel.
        Play.keys(Harness.SOFT2);
        Play.await("op 97 after the mini-game",
                () -> Play.servers.game().world.requests.toString().contains("97 " + WorldStandIn.CELL_GAME + " "));
        Play.see("获得:");
    }
}
