/*
 * Starts the game as a MIDP application and serves its packed resources. startApp does its setup
 * only while the started flag is false. It records the ChannelID property, creates a GameScreen,
 * makes it current on the Display and runs it on its own thread. destroyApp clears that flag and
 * shuts the game down, and quit calls destroyApp before notifyDestroyed. pauseApp queues a type-32
 * ItemTemplate when GameScreen.battleId is -1 and none is queued, then pauses the screen;
 * loadResource cuts a named resource out of GameScreen2.resourcePack using two tables that share
 * the same index.
 */
package pip;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.ItemTemplate;

/**
 * iTimesMIDlet 负责创建 Display、创建 GameScreen，并在新线程中启动 GameScreen（new Thread(...).start()）。
 * iTimesMIDlet 不具备渲染能力，它是“管理者”，而不是“被渲染者”。
 */
public class iTimesMIDlet extends MIDlet
{
	/**
	 * MIDlet是否已经启动
	 */
        public boolean started = false;
        /**
         * Singleton reference, set in the constructor and again on the first startApp.
         */
        public static iTimesMIDlet instance = null;
        private static Display display = null;
        private static String channelId = null;
        /**
         * Parallel to resourceRanges: the name at index i uses range i, so both arrays must keep
         * the same order and the same 36 entries; for example "icon.png" at index 18 maps to
         * {5549, 262}.
         */
        private static final String[] resourceNames = new String[] {"!.p", "!.s", "a.p", "a.s", "b.p", "b.s", "c.p", "c.s", "df.p", "df.s", "dm.p", "dm.s", "e.p", "e.s", "g.p", "g.s", "i.p", "i.s", "icon.png", "m.p", "m.s", "n.p", "n.s", "o.p", "o.s", "p.p", "p.s", "pt.png", "s.p", "s.s", "t.p", "t.s", "_f.p", "_f.s", "_m.p", "_m.s"};
        /**
         * Entries are {byte offset, byte length} into GameScreen2.resourcePack and run back to back: {0,
         * 353} ends at 353, where {353, 62} starts. Values must fit in a short.
         */
        private static final short[][] resourceRanges = {{0, 353}, {353, 62}, {415, 601}, {1016, 20}, {1036, 252}, {1288, 26}, {1314, 1230}, {2544, 82}, {2626, 996}, {3622, 38}, {3660, 925}, {4585, 38}, {4623, 352}, {4975, 38}, {5013, 226}, {5239, 12}, {5251, 292}, {5543, 6}, {5549, 262}, {5811, 606}, {6417, 8}, {6425, 924}, {7349, 6}, {7355, 296}, {7651, 8}, {7659, 380}, {8039, 26}, {8065, 248}, {8313, 3688}, {12001, 22}, {12023, 305}, {12328, 50}, {12378, 908}, {13286, 38}, {13324, 851}, {14175, 38}};
        // 缓存结构：命中时直接返回缓存中的资源。
        private static java.util.Hashtable cache = new java.util.Hashtable();

    public iTimesMIDlet()
    {
        instance = this;
    }

    protected void destroyApp(boolean unconditional)
    {
        GameScreen2.inviteFlag = true;
        GameScreen2.onMap = false;
        GameScreen2.disconnect();
        // Clearing the flag lets a later startApp run the full setup again.
        started = false;
        GameScreen.shutdown();
    }

    protected void pauseApp()
    {
        if (GameScreen.battleId == -1)
        {
            boolean taskMissing = true;// 是否需要添加类型为 32 的任务
            // The scan ensures that repeated pauses never add a second type-32 entry to the queue.
            for (int i = 0; i < GameScreen.messageQueue.size(); i++)
            {
                ItemTemplate template = (ItemTemplate)GameScreen.messageQueue.elementAt(i);
                if (template.type == 32)
                {
                    taskMissing = false;// 队列中已存在
                    break;
                }
            }
            if (taskMissing)
            {
                //创建template并且加入队列
                GameScreen.addTask(new ItemTemplate(32, 0, 0));
            }
        }
        // Runs whatever battleId is, after the queue check.
        GameScreen.pause();
    }
    
    protected final void startApp()
    {
        // The guard runs setup only while started is false, so later calls, such as resumes after
        // pauseApp, keep the existing screen and thread.
        if (!started) {
        	//标记启动状态
            started = true;
            //设置静态单例引用
            //startApp() 可能被系统多次调用（例如暂停/恢复），因此有一个简单的防重入保护。
            instance = this;
            // A missing property falls back to an empty string, so getClientInfo returns non-null
            // once startApp has run.
            if ((channelId = getAppProperty("ChannelID")) == null) {
                channelId = "";// 渠道 ID 读取
            }
            //获取系统 Display 单例，后续用于 setCurrent。
            display = Display.getDisplay(this);
            //创建主画布。
            GameScreen screen = new GameScreen();
            // 把display给游戏
            GameScreen.display = display;
            // 屏幕设定
            display.setCurrent(screen);
            // 在新线程中启动画布
            new Thread(screen).start();
        }
    }

    public final void quit()
    {
        // Any Exception from destroyApp or notifyDestroyed is caught, and quit returns without
        // rethrowing it.
        try
        {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    // 渠道 ID（JAD 属性 ChannelID），注册时作为客户端信息发送
    public static String getClientInfo()
    {
        // Null until startApp has run.
        return channelId;
    }

    public static byte[] loadResource(String name)
    {
        // 流程是这样的
        // 1. 如果缓存已有，直接返回。
        // 2. 否则在 resourceNames 中找到 name 的索引。
        // 3. 用 DataInputStream 跳过偏移，读取指定长度。
        // 4. 返回读取的数据；找不到时抛出 IOException。
        try
        {
        	// 若命中缓存则直接返回。
            if (cache.get(name) != null)
            {
                return (byte[])cache.get(name);
            }
            // 在 resourceNames 中查找匹配的资源名，和每个资源的偏移量
            for (int i = 0; i < resourceNames.length; ++i)
            {
                // The matching index i selects the same row of resourceRanges for offset and
                // length.
                if (resourceNames[i].equals(name))
                {
                	// 从buffer中分割资源数据
                    DataInputStream stream;
                    // 使用内存流包装资源缓冲区，便于跳转与读取。
                    stream = new DataInputStream(new java.io.ByteArrayInputStream(GameScreen2.resourcePack));
                    // 跳过当前资源之前的所有字节
                    stream.skip(resourceRanges[i][0]);
                    // 读取当前资源字节（byte[]）
                    byte[] readBytes = new byte[resourceRanges[i][1]];
                    // readFully throws EOFException when the pack ends before the range does; the
                    // catch below passes it on unchanged.
                    stream.readFully(readBytes);
                    // 关闭流
                    stream.close();
                    // 返回
                    return readBytes;
                }
            }
            // No name matched: the IOException reaches callers through rethrow even though
            // loadResource declares no checked exception.
            throw new IOException();
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    // 不声明受检异常地重新抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Because T is erased, this cast is unchecked at runtime and the original Throwable is
        // thrown as is; the RuntimeException return type lets callers write throw rethrow(...) so
        // the compiler sees the path end.
        throw (T) thrown;
    }
}
