/*
 * Each test builds an engine by hand, loads assembled task bytes into it, calls setAutoRun(false)
 * and then checks the outcome by parsing the registers out of save(). The static
 * EventManager.eventFlag is cleared before a step so that a test can see whether that step changed
 * a quest's state. The engine keeps one slot per task id, so a reload replaces a task rather than
 * adding one. A save() image handed to a new engine as savedQuests brings back the saved registers
 * when the same quest is loaded again.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.junit.Test;

import stubs.ScriptStandIn.Asm;

/**
 * The engine's own rules on quest tasks (run a slice a frame on the map): branches, a task loaded
 * twice, save then load of the task state. Waiting for a reply and the error reply -1 are in
 * MenuScriptTest.
 */
public class EventManagerTest
{
    /** An engine as GameScreen.handlePacket makes it for a map package (event data as given). */
    private static EventManager engine(byte[] data)
    {
        // Every per-task array starts empty and lastTaskIndex starts at -1, so the first load
        // fills slot 0; the fixed seed gives the same random numbers on every run.
        EventManager e = new EventManager();
        e.savedQuests = data;
        e.lastTaskIndex = -1;
        e.taskBytes = new Object[0];
        e.intRegisters = new Object[0];
        e.runStates = new Object[0];
        e.ids = new short[0];
        e.names = new String[0];
        e.stringRegisters = new Object[0];
        e.codeStarts = new Object[0];
        e.constantPools = new Object[0];
        e.random = new Random(1);
        return e;
    }

    private static String load(EventManager e, byte[] task) throws Exception
    {
        return e.load(new ByteArrayInputStream(task));
    }

    /** Registers of quest id in a save() image. */
    static int[] registers(byte[] image, int id) throws Exception
    {
        // Parses the image as it is laid out: an unsigned short count of entries, then for each
        // entry a short id, an unsigned short, an unsigned byte, an unsigned-byte register count
        // and that many ints.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(image));
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++)
        {
            short got = in.readShort();
            // These two fields are read only to step past them.
            in.readUnsignedShort();
            in.readUnsignedByte();
            int[] r = new int[in.readUnsignedByte()];
            for (int j = 0; j < r.length; j++)
            {
                r[j] = in.readInt();
            }
            if (got == id)
            {
                return r;
            }
        }
        // Null when no entry has the id; the menu script test relies on this.
        return null;
    }

    @Test
    public void branchesAreTakenOnlyWhenTheirTestHolds() throws Exception
    {
        Asm a = new Asm(5, "q", 5, 0);
        // Trace: r0 = 3 and r1 = 3, so JEQ jumps and r2 stays 0; r3 = 1; JLT tests r1 < r0, which
        // is 3 < 3 and false, so r4 = 1.
        a.ldi(0, 3).ldi(1, 3).jeq(0, 1, "equal").ldi(2, 1);
        a.label("equal").ldi(3, 1).jlt(1, 0, "less").ldi(4, 1);
        a.label("less").end();
        EventManager e = engine(null);
        load(e, a.toBytes());
        EventManager.eventFlag = false;
        e.setAutoRun(false);
        assertArrayEquals("JEQ taken skips r2, JLT not taken runs r4", new int[] { 3, 3, 0, 1, 1 },
                registers(e.save(), 5));
        assertTrue("a quest's state changed", EventManager.eventFlag);
    }

    @Test
    public void aTaskLoadedTwiceKeepsOneSlotAndStartsOver() throws Exception
    {
        Asm a = new Asm(6, "first", 1, 0);
        // r0 = 1 + 1 = 2, then the task yields in a loop forever, so it stays loaded with 2 saved.
        a.ldi(0, 1).add(0, 0, 0).label("wait").yield().jmp("wait");
        EventManager e = engine(null);
        load(e, a.toBytes());
        e.setAutoRun(false);
        assertArrayEquals(new int[] { 2 }, registers(e.save(), 6));
        // Same id 6: load returns the new task's name and takes over the existing slot.
        assertEquals("second", load(e, new Asm(6, "second", 1, 0).end().toBytes()));
        assertEquals(1, e.ids.length);
        assertEquals("second", e.names[0]);
        assertArrayEquals("reloaded from the start", new int[] { 0 }, registers(e.save(), 6));
    }

    @Test
    public void savedStateComesBackWithTheMapPackageAndTheQuestDoesNotRunAgain() throws Exception
    {
        byte[] quest = stubs.ScriptStandIn.quest(stubs.ScriptStandIn.QUEST_NPC);
        byte[] menu = new Asm(30002, "menu", 1, 0).ldi(0, 9).end().toBytes();
        EventManager first = engine(null);
        load(first, quest);
        load(first, menu);
        first.setAutoRun(false);
        byte[] saved = first.save();
        // Quest 102 is at stage 1, while script 30002 is a menu and not a quest.
        assertArrayEquals("stage 1", new int[] { 1, 1 }, registers(saved, 102));
        assertNull("only quests are saved", registers(saved, 30002));

        // The second engine starts from the first one's image, as if the map package were entered
        // again.
        EventManager next = engine(saved);
        load(next, quest);
        EventManager.eventFlag = false;
        next.setAutoRun(false);
        // The same bytes come back, so the reloaded quest took its registers from the image and
        // did not run its stage again.
        assertArrayEquals(saved, next.save());
        assertFalse("nothing changed", EventManager.eventFlag);
    }
}
