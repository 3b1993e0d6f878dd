package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
  public static Display display;
  public static long frameTime, lastTime;
  public static ActionQueue actionQueue;
  public static Combatant player;
  public static Vector messageQueue = new Vector();
  public static short tileWidth, screenWidth, screenHeight;
  private static int counter;
  public static short cameraX2 = 0;
  public static String formText = "";
  public static byte hoverIndex = -1;
  public static Unit[] sprites = null;
  public static boolean dirty = false;
  public static String chatInput = null;
  public static Image backBuffer = null;
  public static boolean bufferReady = false;
  public static Sprite cursorSprite;
  private static int lineColor, lineOffset, menuStateC;
  public static int chatChoiceIndex;
  private static int menuStateD;
  public static boolean bufferLoaded, bufferWasLoaded;
  public Combatant[] activeSlots = null, allyUnits = null;
  public Combatant[] allyFrames = new Combatant[3], enemyFrames = new Combatant[3];
  public static int encounterStep, pageOffset;
  public static boolean isPvpMode;
  private static byte battleState3, prevMenuState;
  public static short listTop;
  private static byte menuAlign, labelAlignA, labelAlignB, itemCursor;
  private static int menuStateE;
  private static byte difficulty;
  public static short scrollSpeed;
  public static boolean autoMode, fastMode;
  private static String[] rowLabels;
  private static short[] rowValues;
  private static Object[] choiceItems;
  private static int maxRowWidth, listScroll;
  
  public static void readFormInput()
  {
    // dirty is cleared even when the screen is not a Form or the title matches neither case.
    if (dirty) {
      Displayable current;
      if (((current = display.getCurrent()) instanceof Form)) {
        Form form = (Form)current;
        if (GameScreen2.title != null)
          if (GameScreen2.title.equals("\u53d1\u8d77\u804a\u5929")) {
            // Expects a TextField at index 0 and a ChoiceGroup at index 1; any other layout throws
            // ClassCastException.
            String text = ((TextField)form.get(0)).getString().trim();
            int sex = ((ChoiceGroup)form.get(1)).getSelectedIndex();
            chatInput = text;
            chatChoiceIndex = sex;
          }
          else if (GameScreen2.title.equals("\u56de\u590d\u5bc6\u804a")) {
            String text = ((TextField)form.get(0)).getString().trim();
            int sex = ((ChoiceGroup)form.get(1)).getSelectedIndex();
            chatInput = text;
            chatChoiceIndex = sex;
          }
      }
      dirty = false;
    }
  }
  
  public final void restart(int encounterIdx)
  {
    try
    {
      // Failures while stopping sound or sleeping are swallowed so the reset below still runs.
      stopSound();
      if (bufferLoaded) {
        backBuffer = null;
        bufferReady = false;
        // bufferWasLoaded keeps the flag before it is cleared.
        bufferWasLoaded = bufferLoaded;
        bufferLoaded = false;
        System.gc();
      }
      
      resetKeys();
      Thread.sleep(50L);
    } catch (Exception ignored) {}
    player.setDirection((byte)2);
    player.setAction((byte)2);
    if (player.focusUnit != null) {
      player.focusUnit.setDirection((byte)2);
      player.focusUnit.setAction((byte)2);
    }
    battleState3 = 1;
    difficulty = 0;
    listTop = 0;
    menuAlign = 0;
    encounterStep = encounterIdx;
    scrollSpeed = 0;
    autoMode = true;
    fastMode = true;
    // Each sprite is updated once straight away with the current frameTime.
    if (sprites != null) {
      for (int idx = 0; idx < sprites.length; idx++) {
        sprites[idx].update(frameTime, this);
      }
    }
  }
  
  private static void buildVisibleItems()
  {
    Vector vector = new Vector();
    for (int idx = 0; idx < Combatant.itemList.size(); idx++) {
      Item entry = (Item)Combatant.itemList.elementAt(idx);
      Item item = entry;
      item = entry;
      if ((item.equipped) && (item.type == 0)) {
        vector.addElement(entry);
      }
    }
    choiceItems = new Object[vector.size()];
    vector.copyInto(choiceItems);
    // Keeps the cursor inside the list when it shrinks; an empty list leaves it at 0.
    if (itemCursor >= choiceItems.length) {
      itemCursor = 0;
    }
  }
  
  private static void buildSkillRows() {
    if (player.focusUnit == null) {
      rowValues = new short[0];
      rowLabels = new String[0];
      return;
    }
    rowValues = new short[player.focusUnit.skillIds.length];
    rowLabels = new String[player.focusUnit.skillIds.length];
    // With no skills the length is 0, so a non-negative labelAlignA always resets to 0.
    if (labelAlignA >= rowValues.length) {
      labelAlignA = 0;
    }
    for (int idx = 0; idx < player.focusUnit.skillIds.length; idx++) {
      short skillId = player.focusUnit.skillIds[idx];
      rowValues[idx] = ((short)skillId);
      rowLabels[idx] = (idx + 1 + "." + Combatant.describeSkill(player.focusUnit, rowValues[idx], (byte)1, false));
      int width;
      // Labels already carry their number; the extra "9." and 5 px are slack. maxRowWidth only
      // grows here and is never reset.
      if ((width = GameScreen2.font.stringWidth("9." + rowLabels[idx]) + 5) > maxRowWidth) {
        maxRowWidth = width;
      }
    }
  }
  
  private static void buildRankRows() {
    rowValues = new short[Combatant.rankTable.length];
    rowLabels = new String[Combatant.rankTable.length];
    if (labelAlignA >= rowValues.length) {
      labelAlignA = 0;
    }
    for (int idx = 0; idx < Combatant.rankTable.length; idx++) {
      // Same value as row rankTable[idx][2]-1 of buildHistoryRows. For example, with [4]=20, [1]=5
      // and [2]=3 it gives 18.
      int skillId = Combatant.rankTable[idx][4] - (Combatant.rankTable[idx][1] - Combatant.rankTable[idx][2]);
      rowValues[idx] = ((short)skillId);
      rowLabels[idx] = (idx + 1 + "." + Combatant.describeSkill(player, rowValues[idx], (byte)1, true));
      int width;
      if ((width = GameScreen2.font.stringWidth("9." + rowLabels[idx]) + 5) > maxRowWidth) {
        maxRowWidth = width;
      }
    }
  }
  
  private static void buildHistoryRows() {
    // labelAlignA must be a valid rankTable row; buildRankRows resets it to 0 when it is out of
    // range.
    short rowCount = Combatant.rankTable[labelAlignA][1];
    short historyBase = Combatant.rankTable[labelAlignA][4];
    // History rows hold historyBase-rowCount+1 up to historyBase. With base 20 and 5 rows they are
    // 16..20, and labelAlignB=2 points at 18.
    labelAlignB = ((byte)(Combatant.rankTable[labelAlignA][2] - 1));
    rowValues = new short[rowCount];
    rowLabels = new String[rowCount];
    // Rows are filled from the last one down, counting the value back from historyBase.
    for (int idx = rowCount; idx > 0; idx--) {
      short tmpIdx = historyBase;
      short idxRef = tmpIdx;
      rowValues[(idx - 1)] = idxRef;
      historyBase = ((short)(historyBase - 1));
      rowLabels[(idx - 1)] = (idx + "." + Combatant.describeSkill(player, rowValues[(idx - 1)], (byte)1, true));
      int width;
      if ((width = GameScreen2.font.stringWidth("9." + rowLabels[(idx - 1)]) + 5) > maxRowWidth) {
        maxRowWidth = width;
      }
    }
  }
  
  public static void drawMenu(Graphics g, Object[] items, int x, int y, int menuState, int mode)
  {
    // Null or empty lists draw nothing. The panel is always centred, with menuState used as the
    // selected row.
    if ((items == null) || (items.length <= 0)) {
      return;
    }
    drawMenuPanel(g, items, -1, -1, menuState, false);
  }
  
  private static void drawMenuPanel(Graphics g, Object[] items, int preferredX, int preferredY, int selectedIndex, boolean compactMode)
  {
    int width = 0;
    int cursor = 0;
    int maxVisible = -1;
    boolean centeredVertically = false;
    boolean centeredHorizontally = false;
    for (int idx = 0; idx < items.length; idx++) {
      if ((items[idx] instanceof String)) {
        int w = GameScreen2.font.stringWidth((String)items[idx]);
        if (width < w) {
          width = w;
        }
      }
      else if ((items[idx] instanceof Item)) {
        Item entry = (Item)items[idx];
        int w = GameScreen2.font.stringWidth(entry.getDisplayName(compactMode, -1));
        if (width < w) {
          width = w;
        }
      }
    }
    // Leaves room for the 15 px text inset on each side.
    width += 30;
    int rowHeight = GameScreen2.lineHeight;
    // Adds 3 px of border above and below the rows, matching the +3 used when drawing text.
    int totalHeight = items.length * rowHeight + 6;
    int x = preferredX;
    int y = preferredY;
    if (y == -1) {
      centeredVertically = true;
      y = (screenHeight - totalHeight) / 2;
    }
    if (y < 0) {
      y = 0;
    }
    if (x == -1) {
      centeredHorizontally = true;
      x = (screenWidth - width) / 2;
    }
    if (x < 0) {
      x = 0;
    }
    if (x + width > screenWidth) {
      width = screenWidth - x;
    }
    // Too tall for the screen: show only as many rows as fit and scroll.
    if (y + totalHeight > screenHeight - 20) {
      int boundedHeight;
      // Keeps 20 px free at the bottom and rounds down to whole rows. For example, with height
      // 208, y 0 and rowHeight 20 this gives 180, which is 9 rows and a panel height of 186.
      if (((boundedHeight = (screenHeight - y - 20) / rowHeight * rowHeight) > screenHeight - 20) &&
        ((boundedHeight = (screenHeight - 20) / rowHeight * rowHeight) > screenHeight - 20)) {
        boundedHeight = (screenHeight - 20) / rowHeight * rowHeight;
      }
      maxVisible = boundedHeight / rowHeight;
      totalHeight = boundedHeight + 6;
      if (y + totalHeight > screenHeight) {
        y = screenHeight - totalHeight;
      }
      if (centeredVertically) {
        y = (screenHeight - totalHeight) / 2;
      }
    }
    if (maxVisible == -1) {
      maxVisible = items.length;
    }
    // Scroll is recomputed on every draw, so a selection past the first page is shown as the last
    // visible row. With 9 visible rows and selection 12, rows 4..12 are drawn.
    listScroll = 0;
    if (selectedIndex == 0) {
      listScroll = 0;
    } else if (selectedIndex >= listScroll + maxVisible) {
      listScroll = selectedIndex - maxVisible + 1;
    } else if (selectedIndex < listScroll) {
      listScroll = selectedIndex;
    }
    int upArrowY = -1;
    int downArrowY = -1;
    if (listScroll > 0) {
      // The arrows bob between offsets 0 and 5 px, switching every 5 units of lastTime.
      int arrowAnim = (int)(lastTime / 5L) % 2 * 5;
      upArrowY = y + 4 + arrowAnim;
      // The panel widens by cursorSprite.getBlue(0)+4 only once, even when both arrows show, and
      // is then re-centred.
      width += cursorSprite.getBlue(0) + 4;
      if (centeredHorizontally) {
        x = (screenWidth - width) / 2;
      }
    }
    if (listScroll + maxVisible < items.length) {
      int arrowAnim = (int)(lastTime / 5L) % 2 * 5;
      downArrowY = y + totalHeight - 4 - arrowAnim;
      if (upArrowY == -1) {
        width += cursorSprite.getBlue(0) + 4;
      }
      if (centeredHorizontally) {
        x = (screenWidth - width) / 2;
      }
    }
    g.setColor(GameScreen2.colors[4]);
    g.fillRect(x + 2, y + 2, width - 4, totalHeight - 4);
    g.setFont(GameScreen2.font);
    for (int idx = listScroll; idx < listScroll + maxVisible; idx++) {
      if (idx == selectedIndex) {
        g.setColor(GameScreen2.colors[5]);
        int highlightY = y + rowHeight * (idx - listScroll) + 3;
        int highlightH = rowHeight;
        // The first and last visible rows stretch their highlight 3 px into the border.
        if (idx == listScroll) {
          highlightY -= 3;
          highlightH += 3;
        } else if (idx == listScroll + maxVisible - 1) {
          highlightH += 3;
        }
        g.fillRect(x + 3, highlightY, width - 5, highlightH);
      }
      if ((items[idx] instanceof String)) {
        drawOutlinedText(g, items[idx].toString(), x + 15, y + rowHeight * (idx - listScroll) + 3 +
          (GameScreen2.lineHeight - GameScreen2.fontHeight) / 2, 20, 0, 16777215);
      } else if ((items[idx] instanceof Item)) {
        Item entry;
        (entry = (Item)items[idx]).drawItem(g, x + 15, y + rowHeight * (idx - listScroll) + 3 +
          (GameScreen2.lineHeight - GameScreen2.fontHeight) / 2, compactMode, false, width - 6, false);
      }
    }

    if (upArrowY != -1) {
      // Anchor 24 is TOP|RIGHT; the down arrow uses 40, BOTTOM|RIGHT.
      cursorSprite.drawFrame(g, 0, x + width - 4, upArrowY, 24);
    }
    if (downArrowY != -1) {
      cursorSprite.drawFrame(g, 1, x + width - 4, downArrowY, 40);
    }
    // The frame is drawn last so it covers the edges of the fill and highlight.
    GameScreen2.drawPanel(g, x, y, width, totalHeight, false, 0);
  }
  
  public final byte checkStatus() {
    int playerDead = 1;
    int allyDead = 1;
    for (int idx = 0; idx < activeSlots.length; idx++) {
      if ((activeSlots[idx] != null) && (!activeSlots[idx].isDefeated())) {
        playerDead = 0;
        break;
      }
    }
    for (int idx = 0; idx < allyUnits.length; idx++) {
      if ((allyUnits[idx] != null) && (!allyUnits[idx].isDead())) {
        allyDead = 0;
        break;
      }
    }
    // Checked first, so when both sides are down the result is 1. An activeSlots array that is all
    // null also counts as defeated. activeSlots must be non-null.
    if (playerDead != 0) {
      return 1;
    }
    if (allyDead != 0) {
      return 2;
    }
    return 3;
  }
  
  private static void backupState() {
    // A second call before restoring overwrites the saved state with 2.
    prevMenuState = battleState3;
    battleState3 = 2;
  }
  
  public static byte[] readStream(DataInputStream inputStream) {
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      int offset = 0;
      byte[] buffer = new byte[64];
      int chunkLen;
      // Reads in 64-byte chunks until end of stream; an empty stream yields a zero-length array.
      while ((chunkLen = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, chunkLen);
      }
      byte[] data = outputStream.toByteArray();
      outputStream.close();
      return data;
    } catch (Throwable thrown) {
      // rethrow hands back the same throwable, so an IOException from the stream leaves this
      // method unchanged even though none is declared.
      throw GameScreen.<RuntimeException>rethrow(thrown);
    }
  }
  
  /**
   * Works on entries 0..2 only: moves non-null entries to the front and orders them by ownerSlot
   * ascending.
   */
  private static void sortSlots(Combatant[] slots) {
    for (int idx = 0; idx < 2; idx++) {
      if (slots[idx] == null) {
        slots[idx] = slots[2];
        slots[2] = null;
      } else if ((slots[(idx + 1)] != null) && 
        (slots[idx].ownerSlot > slots[(idx + 1)].ownerSlot)) {
        Combatant tmp = slots[idx];
        slots[idx] = slots[(idx + 1)];
        slots[(idx + 1)] = tmp;
      }
    }
    if ((slots[0] != null) && (slots[1] != null)) {
      if (slots[0].ownerSlot > slots[1].ownerSlot) {
        Combatant tmp = slots[0];
        slots[0] = slots[1];
        slots[1] = tmp;
      }
    } else if (slots[0] == null) {
      slots[0] = slots[1];
      slots[1] = null;
    }
  }
  
  // direction: 0 = search from the start, 1 = search forward, 2 = search backward.
  private static byte findSlot(Combatant[] teamList, int startIndex, boolean loose, byte direction) {
    byte resultIndex = -1;
    // A loose search accepts any non-null slot. A strict one also skips units that are dead or
    // have escaped. startIndex must be a valid index.
    if (loose) {
      if (teamList[startIndex] != null) {
        resultIndex = (byte)startIndex;
      }
    } else if ((teamList[startIndex] != null) && 
      (!teamList[startIndex].isDead()) && (!teamList[startIndex].hasEscaped())) {
      resultIndex = (byte)startIndex;
    }
    if (direction == 0) {
      if (resultIndex == startIndex) {
        return resultIndex;
      }
      // Mode 0 keeps a qualifying start slot. Otherwise it rescans from index 0.
      startIndex = 0;
    }
    int cursor = startIndex;
    int step = 1;
    if (direction == 1) {
      cursor++;
    } else if (direction == 2) {
      cursor--;
      step = -1;
    }
    // There is no wrap-around. If nothing qualifies past the start, the result falls back to
    // startIndex when that slot qualified, otherwise -1.
    for (; direction != 1 && direction != 0 ? cursor >= 0 : cursor < teamList.length; cursor += step) {
      if (teamList[cursor] != null) {
        if (loose) {
          return (byte)cursor;
        }
        if ((!teamList[cursor].isDead()) && (!teamList[cursor].hasEscaped()))
        {
          return (byte)cursor;
        }
      }
    }

    return resultIndex;
  }
  
  public static void sendRequest(byte requestType, int targetId)
  {
    int opcode = -1;
    String chatType = "";
    switch (requestType) {
    case 100: 
      opcode = 8;
      chatType = "\u8bad\u7ec3\u751f\u6d3b\u6280\u80fd";
      break;
    case 105: 
      opcode = 9;
      break;
    case 85: 
      opcode = 30;
      break;
    case 117: 
      opcode = 26;
      break;
    case 111: 
      opcode = 27;
      break;
    case 122: 
      opcode = 28;
      break;
    case 125: 
      opcode = 29;
      break;
    case 57: 
      opcode = 45;
      break;
    case 68: 
      opcode = 44;
      break;
    case -114: 
      opcode = 39;
    }
    // Unlisted request types leave opcode at -1, so nothing is sent.
    if (opcode > 0) {
      sendMessage(opcode, targetId, chatType);
    }
  }
  
  public static void sendMessage(int opcode, int targetId, String chatType) {
    ItemTemplate task = new ItemTemplate(opcode, 3, 0);
    task.values[0] = targetId;
    task.values[1] = 0;
    task.values[2] = 0;
    task.payload = new String[] { chatType };
    int category;
    // The category request is sent only when actionQueue does not already hold that category; the
    // task itself is always queued.
    if (!actionQueue.contains(category = task.getCategory(), false)) {
      sendRequestC((short)category);
    }
    addTask(task);
  }
  
  public static void sendSelect(int combatantIndex)
  {
    // Only existing sprites are selectable. The index must lie within sprites.
    if (sprites[combatantIndex] != null) {
      ItemTemplate task = new ItemTemplate(5, 1, 0);
      task.values[0] = combatantIndex;
      addTask(task);
    }
  }
  
  public final void resetState() {
    bufferReady = false;
    int idx = 0;
    // Battle state is cleared on the old units before the arrays are replaced, since afterwards
    // they are no longer reachable here.
    while (idx < allyUnits.length) {
      if (allyUnits[idx] != null) {
        allyUnits[idx].resetBattle();
        if (allyUnits[idx].focusUnit != null) {
          allyUnits[idx].focusUnit.resetBattle();
        }
      }

      idx++;
    }

    for (idx = 0; idx < allyFrames.length; idx++) {
      if (allyFrames[idx] != null) {
        allyFrames[idx].resetBattle();
      }
    }
    allyUnits = new Combatant[] { GameScreen.player, null, null };
    allyFrames = new Combatant[3];
    enemyFrames = new Combatant[3];
    // Must run before isPvpMode is cleared below.
    if (isPvpMode) {
      GameScreen.player.visible = true;
    }
    activeSlots = null;
    bufferReady = false;
    // -1 means no encounter; showNotify tests for it.
    encounterStep = -1;
    rowValues = null;
    rowLabels = null;
    isPvpMode = false;
    pageOffset = 0;
  }
  
  protected final void hideNotify() {}
  
  protected final void showNotify()
  {
    // During an encounter, only the first queued task of type 32 is removed.
    if (encounterStep != -1) {
      for (int i = 0; i < messageQueue.size(); i++) {
        ItemTemplate task;
        if ((task = (ItemTemplate)messageQueue.elementAt(i)).type == 
          32) {
          removeTask(task);
          break;
        }
      }
    }
  }
  
  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
