package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

/** Bag screen steps for the bag tests: open an item's action list and choose an entry by its label. */
final class BagPlay
{
    private BagPlay() {}

    /** FIRE opens the selected item's action list; DOWN moves to label; FIRE chooses it. */
    static void act(String label) throws Exception
    {
        Play.keys(Harness.FIRE);
        Play.see(label);
        for (int i = 0; i < 8 && !label.equals(highlighted()); i++)
        {
            Play.keys(Harness.DOWN);
        }
        assertEquals(label, highlighted());
        Play.keys(Harness.FIRE);
    }

    /** The action list entry under the cursor (the scene's actionList[actionCursor]). */
    static String highlighted() throws Exception
    {
        GameScreen2 scene = GameScreen.currentScene;
        Object[] list = (Object[]) field("actionList").get(scene);
        return (String) list[((Byte) field("actionCursor").get(scene)).intValue()];
    }

    /** True while a task of this type is queued (21: the equipment change waits for its reply). */
    static boolean waiting(int type)
    {
        for (int i = 0; i < GameScreen.messageQueue.size(); i++)
        {
            if (((ItemTemplate) GameScreen.messageQueue.elementAt(i)).type == type)
            {
                return true;
            }
        }
        return false;
    }

    private static Field field(String name) throws Exception
    {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
