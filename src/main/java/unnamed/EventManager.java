package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * The event and task engine (GameScreen.actionQueue). It keeps the server's task scripts and runs
 * them: a script drives the panel (scene 4) through GameScreen2.execute, reads game state and
 * replies through GameScreen2.getValue/getString, and sends requests through
 * GameScreen2.sendCommand.
 * <p>
 * Every loaded task has one slot at the same index of the parallel arrays: ids the task id, names
 * its name, taskBytes its task data, intRegisters its int registers, stringRegisters its string
 * registers, constantPools its string constants, runStates its run state {pc, status} and
 * codeStarts {code start}.
 * <p>
 * Task data (reply 11 kind 2, or a .etf file of the map package), big-endian:
 * <pre>
 *  0  u16 magic 0x4554 ("ET")      2  u8 version (1)
 *  3  u8  int registers R          4  u8 string registers S
 *  5  u8  flags (unused, 0)        6  u16 task id
 *  8  UTF task name, u16 n, n x UTF string constants, then the code up to the end.
 * </pre>
 * Code: one opcode byte, then its operands. r/s are register numbers (u8), k a u8, h a u16, i an
 * s32; a jump target is an offset from the code start (u16).
 * <pre>
 *  0 END                the task ends; rewind puts it back to its start
 *  1 EXEC k k r s       GameScreen2.execute(category, action, r, s)
 *  2 GETV r k k r       r = GameScreen2.getValue(kind, idx, r)
 *  3 GETS s k k r       s = GameScreen2.getString(kind, idx, r)
 *  4 SEND k k s         GameScreen2.sendCommand(type, count, s) ("a#b#" text), with a scene
 *                       current (the panel): it keeps the request id
 *  5 WAIT r             waits for the reply of the last SEND: r = 0 (plain reply, its fields
 *                       are then read with GETV 1 52 / GETS 1 53), the result of reply 108, or -1
 *                       for an error reply
 *  6 LDI r i            7 LDS s h (constant h)     8 ADD r r r     9 SUB r r r
 * 10 JMP h             11 JEQ r r h (jump when equal)             12 JLT r r h (when less)
 * 13 CAT s s s         14 STR s r (the number and a '#')          15 MOV r r
 * 16 KEY r             waits for a key and gives its slot (0-3 arrows, 4 fire, 9/10 soft keys,
 *                      11-20 digits, 21 '#', 22 '*'); one key a frame
 * 17 YIELD             waits for the next frame
 * </pre>
 * GameScreen2.codeTable row 2 holds the flags a script reaches through EXEC 2 n and GETV 2 n:
 * 0 scriptRunning off, 1 scriptRunning on, 2 reply ready (cleared by EXEC), 3 reply failed, 4 the queued
 * task's target (taskTarget), 5 (GETS) its title text (taskTitle). Row 3: intTables[0] and
 * stringTables[0] by index, and the length of intTables[0].
 * <p>
 * A menu or NPC task (id at or above minTaskId) runs while GameScreen.processNextTask holds it at
 * the head of the queue (setActive(false) every frame); the script releases it with EXEC 2 0,
 * after which the queue drops the task and rewind resets it. Quests (ids below minTaskId) run a
 * slice every frame on the map (setAutoRun); their pc, status and int registers are the state
 * save() writes for op 55, and a change of it sets eventFlag. The map package hands the last
 * saved state back as savedQuests; load() restores a quest from it.
 */
public final class EventManager
{
    /** Event state of the map package (the last save()), read by load(); null once the map is loaded*/
    public byte[] savedQuests;
    /** Index of the task that ran last, -1 for none*/
    public int lastTaskIndex;
    public Object[] taskBytes, intRegisters, runStates, stringRegisters, codeStarts, constantPools;
    public short[] ids;
    public String[] names;
    public Random random;
    /** Set by the engine when a quest's state changed; GameScreen then sends op 55 once this frame*/
    public static boolean eventFlag = false;
    /** Ids below this are quests ("接受任务" when loaded); menu and NPC tasks start at 30001*/
    public static int minTaskId = 30001;

    /** Instructions one task may run in one frame before it is made to wait for the next*/
    private static final int SLICE = 400;
    private static final int READY = 0, WAITING = 1, ENDED = 2;

    private boolean autoRun = false;
    /** Request id of the last SEND (sendCommand leaves it on the current scene)*/
    private int waitSerial = -1;
    /** onResult for that request: its request id (-1 none), result and outcome*/
    private int resultSerial = -1;
    private int result;
    private boolean success;

    public EventManager()
    {
    }

    // Returns a copy of array without element i
    public static Object[] removeAt(Object[] array, int i)
    {
        Object[] result = new Object[array.length - 1];
        System.arraycopy(array, 0, result, 0, i);
        System.arraycopy(array, i + 1, result, i, array.length - i - 1);
        return result;
    }

    public static String[] removeAt(String[] array, int i)
    {
        String[] result = new String[array.length - 1];
        System.arraycopy(array, 0, result, 0, i);
        System.arraycopy(array, i + 1, result, i, array.length - i - 1);
        return result;
    }

    private static Object[] append(Object[] array, Object value)
    {
        Object[] result = new Object[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;
        return result;
    }

    private int indexOf(int id)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] == (short) id)
                return i;
        }
        return -1;
    }

    // Whether task id is loaded (the loader passes true, the other callers false; both only look at ids)
    public final boolean hasTask(int id, boolean f)
    {
        return indexOf(id) >= 0;
    }

    // Called when the queued task of event id leaves the queue: the task is rewound, ready to run
    // from its start the next time it is queued.
    public final void rewind(short id, boolean f)
    {
        int index = indexOf(id);
        if (index >= 0)
        {
            lastTaskIndex = index;
            reset(index);
        }
    }

    // Removes task id from every parallel array
    public final void removeTask(short id, boolean f)
    {
        int index = indexOf(id);
        if (index < 0)
            return;
        taskBytes = removeAt(taskBytes, index);
        intRegisters = removeAt(intRegisters, index);
        runStates = removeAt(runStates, index);
        stringRegisters = removeAt(stringRegisters, index);
        codeStarts = removeAt(codeStarts, index);
        constantPools = removeAt(constantPools, index);
        names = removeAt(names, index);
        short[] newIds = new short[ids.length - 1];
        System.arraycopy(ids, 0, newIds, 0, index);
        System.arraycopy(ids, index + 1, newIds, index, ids.length - index - 1);
        ids = newIds;
        if (lastTaskIndex == index)
        {
            lastTaskIndex = -1;
        }
        else if (lastTaskIndex > index)
        {
            lastTaskIndex--;
        }
    }

    // Loads one task (same id: replaced), restores a quest's saved state from savedQuests, returns the name
    public final String load(InputStream in) throws IOException
    {
        DataInputStream stream = new DataInputStream(in);
        byte[] taskData = new byte[stream.available()];
        stream.readFully(taskData);
        stream.close();
        stream = new DataInputStream(new ByteArrayInputStream(taskData, 6, taskData.length - 6));
        short id = (short) stream.readUnsignedShort();
        String name = stream.readUTF();
        String[] constants = new String[stream.readUnsignedShort()];
        for (int i = 0; i < constants.length; i++)
        {
            constants[i] = stream.readUTF();
        }
        int index = indexOf(id);
        if (index < 0)
        {
            index = ids.length;
            taskBytes = append(taskBytes, null);
            intRegisters = append(intRegisters, null);
            runStates = append(runStates, null);
            stringRegisters = append(stringRegisters, null);
            codeStarts = append(codeStarts, null);
            constantPools = append(constantPools, null);
            String[] newNames = new String[index + 1];
            System.arraycopy(names, 0, newNames, 0, index);
            names = newNames;
            short[] newIds = new short[index + 1];
            System.arraycopy(ids, 0, newIds, 0, index);
            ids = newIds;
        }
        ids[index] = id;
        names[index] = name;
        taskBytes[index] = taskData;
        constantPools[index] = constants;
        codeStarts[index] = new int[] { taskData.length - stream.available() };
        reset(index);
        if (savedQuests != null)
        {
            restore(index, savedQuests);
        }
        return name;
    }

    // Puts task index back to its start with cleared registers
    private void reset(int index)
    {
        byte[] taskData = (byte[]) taskBytes[index];
        intRegisters[index] = new int[taskData[3] & 0xff];
        stringRegisters[index] = new String[taskData[4] & 0xff];
        runStates[index] = new int[] { ((int[]) codeStarts[index])[0], READY };
    }

    /**
     * The quests' state: u16 n, then n x {u16 id, u16 pc (from the code start), u8 status,
     * u8 R, R x s32 register}.
     */
    public final byte[] save() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = 0;
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] < minTaskId)
                count++;
        }
        out.writeShort(count);
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] >= minTaskId)
                continue;
            int[] run = (int[]) runStates[i];
            int[] registers = (int[]) intRegisters[i];
            out.writeShort(ids[i]);
            out.writeShort(run[0] - ((int[]) codeStarts[i])[0]);
            out.writeByte(run[1]);
            out.writeByte(registers.length);
            for (int j = 0; j < registers.length; j++)
            {
                out.writeInt(registers[j]);
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    // Restores task index from a save() image when the image holds its id
    private void restore(int index, byte[] image) throws IOException
    {
        if (image.length < 2)
            return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(image));
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++)
        {
            short id = in.readShort();
            int pc = in.readUnsignedShort();
            int status = in.readUnsignedByte();
            int[] registers = new int[in.readUnsignedByte()];
            for (int j = 0; j < registers.length; j++)
            {
                registers[j] = in.readInt();
            }
            if (id == ids[index])
            {
                int[] own = (int[]) intRegisters[index];
                System.arraycopy(registers, 0, own, 0, Math.min(own.length, registers.length));
                runStates[index] = new int[] { ((int[]) codeStarts[index])[0] + pc, status };
            }
        }
    }

    // The server's answer to request requestId: error reply -1, or reply 108's result code; only
    // the answer to the last SEND counts
    public final void onResult(int result, int requestId, boolean success)
    {
        if (requestId != waitSerial)
            return;
        this.resultSerial = requestId;
        this.result = result;
        this.success = success;
    }

    // processNextTask calls this every frame while the menu or NPC task at the head of its queue
    // holds it (scriptRunning): the world is held and that task's script runs one slice.
    public final void setActive(boolean on)
    {
        if (!on)
        {
            int index = indexOf(((ItemTemplate) GameScreen.messageQueue.elementAt(0)).getScriptId());
            if (index >= 0)
            {
                step(index);
            }
        }
    }

    // Called every frame on the map, on while the player follows the team leader (quests then get
    // no keys); each quest runs one slice.
    public final void setAutoRun(boolean on)
    {
        autoRun = on;
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] < minTaskId)
            {
                step(i);
            }
        }
    }

    // Runs task index until it waits, ends or has used its slice; a quest whose pc, status or
    // registers changed sets eventFlag.
    private void step(int index)
    {
        int[] run = (int[]) runStates[index];
        if (run[1] == ENDED)
            return;
        lastTaskIndex = index;
        boolean quest = ids[index] < minTaskId;
        int[] before = quest ? copyState(index) : null;
        try
        {
            execute(index);
        }
        catch (RuntimeException e)
        {
            // A faulty script ends instead of stopping the game loop
            run[1] = ENDED;
        }
        if (quest && !sameState(before, copyState(index)))
        {
            eventFlag = true;
        }
    }

    private int[] copyState(int index)
    {
        int[] registers = (int[]) intRegisters[index];
        int[] run = (int[]) runStates[index];
        int[] copy = new int[registers.length + 2];
        copy[0] = run[0];
        copy[1] = run[1];
        System.arraycopy(registers, 0, copy, 2, registers.length);
        return copy;
    }

    private static boolean sameState(int[] a, int[] b)
    {
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }

    // The interpreter: runs from the task's pc; stops on END, on a wait and after SLICE instructions
    private void execute(int index)
    {
        byte[] code = (byte[]) taskBytes[index];
        int[] r = (int[]) intRegisters[index];
        String[] s = (String[]) stringRegisters[index];
        String[] constants = (String[]) constantPools[index];
        int start = ((int[]) codeStarts[index])[0];
        int[] run = (int[]) runStates[index];
        int pc = run[0];
        boolean keys = !(ids[index] < minTaskId && autoRun);
        // The keys are this frame's snapshot (GameScreen.isKeyDown), so one KEY a frame reads them
        boolean keyRead = false;
        for (int n = 0; n < SLICE; n++)
        {
            int op = code[pc];
            int next = pc + 1;
            switch (op)
            {
                case 0:
                    run[0] = start;
                    run[1] = ENDED;
                    return;
                case 1:
                    next = pc + 5;
                    GameScreen2.execute(code[pc + 1], code[pc + 2], r[code[pc + 3]], s[code[pc + 4]]);
                    break;
                case 2:
                    next = pc + 5;
                    r[code[pc + 1]] = GameScreen2.getValue(code[pc + 2], code[pc + 3], r[code[pc + 4]]);
                    break;
                case 3:
                    next = pc + 5;
                    s[code[pc + 1]] = GameScreen2.getString(code[pc + 2], code[pc + 3], r[code[pc + 4]]);
                    break;
                case 4:
                    next = pc + 4;
                    resultSerial = -1;
                    GameScreen2.execute((byte) 2, (byte) 2, 0, "");
                    GameScreen2.sendCommand(code[pc + 1], code[pc + 2], s[code[pc + 3]]);
                    waitSerial = GameScreen.currentScene.lastRequestId;
                    run[1] = WAITING;
                    break;
                case 5:
                    // A plain reply or an error sets the ready flag of codeTable row 2 (3 tells
                    // an error); reply 108 and errors also come through onResult
                    if (GameScreen2.getValue((byte) 2, (byte) 2, 0) == 0 && resultSerial < 0)
                    {
                        run[0] = pc;
                        return;
                    }
                    if (GameScreen2.getValue((byte) 2, (byte) 3, 0) != 0 || (resultSerial >= 0 && !success))
                    {
                        r[code[pc + 1]] = -1;
                    }
                    else
                    {
                        r[code[pc + 1]] = resultSerial >= 0 ? result : 0;
                    }
                    GameScreen2.execute((byte) 2, (byte) 2, 0, "");
                    resultSerial = -1;
                    waitSerial = -1;
                    run[1] = READY;
                    next = pc + 2;
                    break;
                case 6:
                    next = pc + 6;
                    r[code[pc + 1]] = readInt(code, pc + 2);
                    break;
                case 7:
                    next = pc + 4;
                    s[code[pc + 1]] = constants[readShort(code, pc + 2)];
                    break;
                case 8:
                    next = pc + 4;
                    r[code[pc + 1]] = r[code[pc + 2]] + r[code[pc + 3]];
                    break;
                case 9:
                    next = pc + 4;
                    r[code[pc + 1]] = r[code[pc + 2]] - r[code[pc + 3]];
                    break;
                case 10:
                    next = start + readShort(code, pc + 1);
                    break;
                case 11:
                    next = r[code[pc + 1]] == r[code[pc + 2]] ? start + readShort(code, pc + 3) : pc + 5;
                    break;
                case 12:
                    next = r[code[pc + 1]] < r[code[pc + 2]] ? start + readShort(code, pc + 3) : pc + 5;
                    break;
                case 13:
                    next = pc + 4;
                    s[code[pc + 1]] = s[code[pc + 2]] + s[code[pc + 3]];
                    break;
                case 14:
                    next = pc + 3;
                    s[code[pc + 1]] = r[code[pc + 2]] + "#";
                    break;
                case 15:
                    next = pc + 3;
                    r[code[pc + 1]] = r[code[pc + 2]];
                    break;
                case 16:
                {
                    int slot = -1;
                    for (int key = 0; key <= 22 && slot < 0 && keys && !keyRead; key++)
                    {
                        if (GameScreen.isKeyDown(key, true))
                            slot = key;
                    }
                    if (slot < 0)
                    {
                        run[0] = pc;
                        return;
                    }
                    r[code[pc + 1]] = slot;
                    keyRead = true;
                    next = pc + 2;
                    break;
                }
                case 17:
                    run[0] = pc + 1;
                    return;
                default:
                    throw new IllegalStateException("op " + op);
            }
            pc = next;
        }
        run[0] = pc;
    }

    private static int readShort(byte[] code, int at)
    {
        return (code[at] & 0xff) << 8 | code[at + 1] & 0xff;
    }

    private static int readInt(byte[] code, int at)
    {
        return readShort(code, at) << 16 | readShort(code, at + 2);
    }
}
