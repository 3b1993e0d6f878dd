package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * 事件/任务引擎 (GameScreen.actionQueue)。每个已载入的任务占各并行数组的同一下标：
 * ids 任务 id，names 任务名，objects 任务数据，其余数组为运行状态 (载入时为 null)。
 * 任务数据：偏移 6 为无符号 2 字节的任务 id，偏移 8 为 UTF 任务名，其后为脚本。
 */
public final class EventManager
{
    /** 地图包里的事件数据，地图载入后置为 null*/
    public byte[] data;
    /** 当前任务的下标，-1 表示没有*/
    public int state;
    public Object[] objects, values, flags, extras, extras2, pool;
    public short[] ids;
    public String[] names;
    public Random random;
    /** 引擎置位后，GameScreen 在本帧末尾发送一次存档 (sendSaveState)*/
    public static boolean eventFlag = false;
    /** 低于它的是普通任务，载入时提示“接受任务”；30001 起为菜单/系统任务*/
    public static int minTaskId = 30001;

    private boolean active = true;
    private boolean autoRun = false;
    /** 最近一次回应 (onResult) 的请求号、结果与成败*/
    private int resultSerial = -1;
    private int result;
    private boolean success;

    // 脚本解释器 (逐步执行 objects[state] 的脚本，调用 GameScreen2.execute/getValue/getString/
    // sendCommand，并在状态变化时置 eventFlag) 尚未写出，将放在本类中。

    public EventManager()
    {
    }

    // 返回去掉第 i 个元素后的新数组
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
            if (ids[i] == id)
                return i;
        }
        return -1;
    }

    // 任务 id 是否已载入 (载入时传 true，其余调用传 false；两者都只查 ids)
    public final boolean hasTask(int id, boolean f)
    {
        return indexOf(id) >= 0;
    }

    // 把已载入的任务 id 设为当前任务
    public final void enqueue(short id, boolean f)
    {
        int index = indexOf(id);
        if (index >= 0)
        {
            state = index;
        }
    }

    // 从所有并行数组中删除任务 id
    public final void removeAt(short id, boolean f)
    {
        int index = indexOf(id);
        if (index < 0)
            return;
        objects = removeAt(objects, index);
        values = removeAt(values, index);
        flags = removeAt(flags, index);
        extras = removeAt(extras, index);
        extras2 = removeAt(extras2, index);
        pool = removeAt(pool, index);
        names = removeAt(names, index);
        short[] newIds = new short[ids.length - 1];
        System.arraycopy(ids, 0, newIds, 0, index);
        System.arraycopy(ids, index + 1, newIds, index, ids.length - index - 1);
        ids = newIds;
        if (state == index)
        {
            state = -1;
        }
        else if (state > index)
        {
            state--;
        }
    }

    // 载入一个任务定义，加入各数组 (同 id 则替换)，返回任务名
    public final String load(InputStream in) throws IOException
    {
        DataInputStream stream = new DataInputStream(in);
        byte[] taskData = new byte[stream.available()];
        stream.readFully(taskData);
        stream.close();
        stream = new DataInputStream(new java.io.ByteArrayInputStream(taskData, 6, taskData.length - 6));
        short id = (short) stream.readUnsignedShort();
        String name = stream.readUTF();
        int index = indexOf(id);
        if (index < 0)
        {
            index = ids.length;
            objects = append(objects, null);
            values = append(values, null);
            flags = append(flags, null);
            extras = append(extras, null);
            extras2 = append(extras2, null);
            pool = append(pool, null);
            String[] newNames = new String[index + 1];
            System.arraycopy(names, 0, newNames, 0, index);
            names = newNames;
            short[] newIds = new short[index + 1];
            System.arraycopy(ids, 0, newIds, 0, index);
            ids = newIds;
        }
        ids[index] = id;
        names[index] = name;
        objects[index] = taskData;
        return name;
    }

    // 存档：当前任务下标、任务数与各任务 id
    public final byte[] save() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(state);
        out.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++)
        {
            out.writeShort(ids[i]);
        }
        out.close();
        return bytes.toByteArray();
    }

    // 服务器对请求 requestId 的回应：错误包 -1 或回应 108 的结果码
    public final void onResult(int result, int requestId, boolean success)
    {
        this.resultSerial = requestId;
        this.result = result;
        this.success = success;
    }

    // 界面任务等待时暂停引擎
    public final void setActive(boolean on)
    {
        active = on;
    }

    // 组队且未解散、battleState2 非 0 时每帧置 true
    public final void setAutoRun(boolean on)
    {
        autoRun = on;
    }
}
