package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen2 implements Runnable, CommandListener {

  public static final Font font = Font.getFont(0, 0, 8);
  public static final int fontHeight = font.getHeight();
  public static final int lineHeight = fontHeight;
  public static final int cjkCharWidth = font.charWidth('\u767d');
  public static final int ROW_LIMIT;
  public static final int headerHeight;
  public static Vector messageQueue;
  Image backgroundImage = null;
  public static boolean busy;
  String[] labels = null;
  int width;
  public static final String[] menuLabels;
  static final String[] nameTable;
  static final String[][] helpTexts;
  public byte screenType;
  public String statusText = "";
  public int menuIndex;
  int itemCount;
  int fieldIndex;
  public Thread worker;
  public Form form;
  public static String title;
  int lineOffset;
  public boolean busy2 = false;
  private static String[][] serverAddresses;
  private static byte[][] binaryBlobs;
  private boolean connecting = false;
  public static ServerConnection activeConnection;
  public static long lastTime;
  public static String accountPassword;
  public Vector itemList = null;
  public short selected = -1;
  public short focused = -1;
  public static boolean redraw;
  static final int[] colorTable;
  private static String storedText;
  public static byte[] rawBytes;
  public byte flag;
  public static int[] cache;
  private static boolean active2;
  private static int currentId;
  public static int tabIndex;
  private static String currentHint;
  public static String[] helpTexts2;
  private static String[] items;
  private static int offsetX;
  private static int[] intValues;
  private static int[] charValues;
  private static int defaultValue;
  private static int scrollOffset;
  private static boolean inverted;
  private static String[] extraTexts;
  private static String[] fieldTexts;
  private static byte currentPage;
  public static String lastNotice;
  public static int scoreValue;
  public static int goldValue;
  public static int levelValue;
  public static boolean autoBattle;
  public static int hpValue;
  public static int lineStart;
  public static int expValue;
  public static boolean isPvp;
  private static int focusIndex;
  private static int color;
  public static Item currentDialog;
  private static Item pendingDialog;
  private static int animStep;
  private static int frameCount;
  private static int originX;
  private static int menuOffset;
  private static int iconColor;
  private static int cellCount;
  private static int[][] cells;
  public static int coinCount;
  public static String chatInput;
  public static boolean hasShadow;
  private static boolean fullscreen;
  private static boolean active;
  private static boolean[][] boolTables;
  private static byte[][] byteGrid;
  private static short[][] shortTables;
  private static int[][] intTables;
  private static String[][] cachedTables;
  private static Item[][] dialogGrid;
  private static Packet currentMessage;
  private static DataInputStream input;
  private static Hashtable pendingRequests;
  private static int[][] codeTable;

  public static void execute(byte category, byte action, int arg, String text) {
    switch (category) {
      case 0:
        switch (arg) {
          case 0:
            resetState();
            break;

          case 1:
          case 2:
            if (GameMain.currentScene == null) {
              currentId = -1;
            } else {
              currentId = GameMain.currentScene.screenType;
            }

            {
              GameScreen2 scene = new GameScreen2((byte)4);
              scene.busy2 = false;
              GameMain.setScene(scene);
            }
            break;
        }
        break;

      case 1:
        switch (action) {
          case 0:
            offsetX = Sprite.PALETTE[arg];
            currentHint = text;

            if (text != null && font.stringWidth(currentHint) > GameMain.width - 10 - 6) {
              isPvp = true;
              lineStart = 0;
              expValue = font.stringWidth(currentHint) - (GameMain.width - 10 - 6 - 16);
              hpValue = 0;
            } else {
              isPvp = false;
              lineStart = 0;
              expValue = 0;
              hpValue = 0;
            }
            break;

          case 1:
            helpTexts2 = new String[arg];
            intValues = new int[arg];
            parseInto(arg, text, helpTexts2, intValues);

            if (tabIndex == 1) {
              helpTexts2 = GameMain.wrapText(helpTexts2[0], GameMain.width - 10 - 6 - 2, font);
              GameMain.currentScene.lineOffset = 0;
            }
            break;

          case 2:
            {
              String[] tokens = splitHashes(arg, text);
              boolean  f4     = Integer.parseInt(tokens[0]) == 1;
              boolean  f5     = Integer.parseInt(tokens[1]) == 1;
              int      id     = Integer.parseInt(tokens[2]);
              setTransition(f4, f5, currentId, id, tokens[3]);
            }
            break;

          case 3:
            {
              String[] tokens = splitHashes(arg, text);
              extraTexts = tokens;
              fieldTexts = new String[(tokens.length - 3) / 3];
            }
            break;

          case 4:
            {
              currentPage = 1;
              Form    form = new javax.microedition.lcdui.Form(extraTexts[0]);

              for (int i = 0; i < fieldTexts.length; i++) {
                int constraint = Integer.parseInt(extraTexts[i * 3 + 3]) == 1 ? 2 : 0;
                form.append(new TextField(extraTexts[i * 3 + 1], "",
                Integer.parseInt(extraTexts[i * 3 + 2]), constraint));
              }

              form.addCommand(new Command(extraTexts[extraTexts.length - 2], 8, 0));
              form.addCommand(new Command(extraTexts[extraTexts.length - 1], 2, 0));
              form.setCommandListener(GameMain.currentScene);
              GameMain.display.setCurrent((Displayable)form);
            }
            break;

          case 6:
            active2 = (arg == 1);
            break;

          case 7:
            tabIndex = arg;
            break;

          case 8:
            items     = new String[arg];
            charValues = new int[arg];
            parseInto(arg, text, items, charValues);
            defaultValue = charValues[0];
            break;

          case 9:
            inverted = (arg == 1);
            scrollOffset = 0;
            break;

          case 10:
            offsetX = Sprite.PALETTE[arg];
            break;

          case 11:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              arg = Integer.parseInt(tokens[1]);

              if (intValues != null && intValues.length > 0) {
                if (arg < Sprite.PALETTE.length && arg >= 0) {
                  intValues[index] = Sprite.PALETTE[arg];
                } else {
                  intValues[index] = arg;
                }
              }
            }
            break;

          case 12:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              arg = Integer.parseInt(tokens[1]);

              if (charValues != null && charValues.length > 0) {
                charValues[index] = Sprite.PALETTE[arg];

                if (charValues[index] != defaultValue) {
                  scrollOffset = index;
                }
              }
            }
            break;

          case 14:
            {
              String[] tokens = splitHashes(arg, text);
              setTransition(false, false, currentId, 1, tokens[0] + " : " + lastNotice);
            }
            break;

          case 15:
            animStep = Integer.parseInt((splitHashes(arg, text))[0]);
            originX  = (GameMain.width - animStep) / 2;
            break;

          case 16:
            frameCount = Integer.parseInt((splitHashes(arg, text))[0]);
            menuOffset  = (GameMain.width - frameCount) / 2 + headerHeight;
            break;

          case 17:
            {
              String[] tokens = splitHashes(arg, text);
              iconColor = Sprite.PALETTE[Integer.parseInt(tokens[0])];
            }
            break;

          case 18:
            {
              String[] tokens = splitHashes(arg, text);
              cellCount = Integer.parseInt(tokens[0]);
              cells = new int[cellCount][8];
              int cols = Integer.parseInt(tokens[1]);
              int rows = Integer.parseInt(tokens[2]);
              int stepX = animStep / cols;
              int stepY = frameCount / rows;
              int idx = 0;

              for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                  cells[idx][0] = col * stepX + originX;
                  cells[idx][1] = row * stepY + menuOffset;
                  cells[idx][2] = stepX;
                  cells[idx][3] = stepY;
                  idx++;
                }
              }
            }
            break;

          case 19:
            {
              String[] tokens = splitHashes(arg, text);
              int[] arrSlot = cells[Integer.parseInt(tokens[0])];
              arrSlot[4] = Integer.parseInt(tokens[1]);
              arrSlot[5] = Integer.parseInt(tokens[2]);
              arrSlot[6] = Sprite.PALETTE[Integer.parseInt(tokens[3])];
              arrSlot[7] = Sprite.PALETTE[Integer.parseInt(tokens[4])];
            }
            break;

          case 21:
            {
              String[] tokens = splitHashes(arg, text);
              int[] arr = cells[Integer.parseInt(tokens[0])];
              arg = Integer.parseInt(tokens[1]);
              arr[5] = arg;
            }
            break;

          case 22:
            {
              String[] tokens = splitHashes(arg, text);
              coinCount = Integer.parseInt(tokens[0]);
            }
            break;

          case 23:
            {
              String[] tokens = splitHashes(arg, text);
              focusIndex = Integer.parseInt(tokens[0]);

              if (helpTexts2.length > 0 && font.stringWidth(helpTexts2[focusIndex]) > GameMain.width - 10 - 6) {
                autoBattle = true;
                goldValue = 0;
                levelValue = font.stringWidth(helpTexts2[focusIndex]) - (GameMain.width - 10 - 6 - 16);
                scoreValue = 0;
              } else {
                autoBattle = false;
                goldValue = 0;
                levelValue = 0;
                scoreValue = 0;
              }
            }
            break;

          case 27:
            {
              String[] tokens = splitHashes(arg, text);
              int hex    = Integer.parseInt(tokens[0]);
              int alpha  = Integer.parseInt(tokens[1]);
              color = alpha << 24 | hex;
            }
            break;

          case 50:
            {
              String[] tokens = splitHashes(arg, text);
              byte type  = (byte)Integer.parseInt(tokens[0]);
              int  slot  = Integer.parseInt(tokens[1]);
              int  idx   = Integer.parseInt(tokens[2]);
              boolean[] rg = null;
              byte[]   og = null;
              short[]  sg = null;
              int[]    ig = null;
              String[] ag = null;
              Item[]   dg = null;

              switch (type) {
                case 1:
                  rg = new boolean[idx];
                  boolTables[slot] = rg;
                  break;

                case 2:
                  og = new byte[idx];
                  byteGrid[slot] = og;
                  break;

                case 3:
                  sg = new short[idx];
                  shortTables[slot] = sg;
                  break;

                case 4:
                  ig = new int[idx];
                  intTables[slot] = ig;
                  break;

                case 5:
                  ag = new String[idx];
                  cachedTables[slot] = ag;
                  break;

                case 6:
                  dg = new Item[idx];
                  dialogGrid[slot] = dg;
                  break;
              }
            }
            break;

          case 51:
            {
              String[] tokens = splitHashes(arg, text);
              byte type  = (byte)Integer.parseInt(tokens[0]);
              int  slot  = Integer.parseInt(tokens[1]);
              int  idx   = Integer.parseInt(tokens[2]);

              // A negative index reads the whole array, otherwise a single element
              switch (type) {
                case 1:
                  if (idx < 0) {
                    boolTables[slot] = currentMessage.readBoolArray();
                  } else {
                    boolTables[slot][idx] = currentMessage.readBool();
                  }
                  break;

                case 2:
                  if (idx < 0) {
                    byteGrid[slot] = currentMessage.readByteArray();
                  } else {
                    byteGrid[slot][idx] = currentMessage.readByte();
                  }
                  break;

                case 3:
                  if (idx < 0) {
                    shortTables[slot] = currentMessage.readShortArray();
                  } else {
                    shortTables[slot][idx] = currentMessage.readShort();
                  }
                  break;

                case 4:
                  if (idx < 0) {
                    intTables[slot] = currentMessage.readIntArray();
                  } else {
                    intTables[slot][idx] = currentMessage.readInt();
                  }
                  break;

                case 5:
                  if (idx < 0) {
                    cachedTables[slot] = currentMessage.readStringArray();
                  } else {
                    cachedTables[slot][idx] = currentMessage.readString();
                  }
                  break;
              }
            }
            break;

          case 54:
            {
              String[] tokens = splitHashes(arg, text);
              byte type  = (byte)Integer.parseInt(tokens[0]);
              int  slot  = Integer.parseInt(tokens[1]);
              int  idx   = Integer.parseInt(tokens[2]);

              switch (type) {
                case 1:
                  boolTables[slot][idx] = Integer.parseInt(tokens[3]) != 0;
                  break;

                case 2:
                  byteGrid[slot][idx] = (byte)Integer.parseInt(tokens[3]);
                  break;

                case 3:
                  shortTables[slot][idx] = (short)Integer.parseInt(tokens[3]);
                  break;

                case 4:
                  intTables[slot][idx] = Integer.parseInt(tokens[3]);
                  break;

                case 5:
                  cachedTables[slot][idx] = tokens[3];
                  break;

                case 9:
                  chatInput = tokens[3];
                  break;
              }
            }
            break;

          case 55:
            currentMessage = null;
            break;

          case 56:
            currentMessage.mode = 6;
            break;

          case 57:
            {
              String[] tokens = splitHashes(arg, text);
              int  table  = Integer.parseInt(tokens[0]);
              int  index  = Integer.parseInt(tokens[1]);
              byte kind   = (byte)Integer.parseInt(tokens[2]);
              int  source = Integer.parseInt(tokens[3]);
              DataInputStream stream = new DataInputStream(new ByteArrayInputStream(byteGrid[source]));
              dialogGrid[table][index] = Combatant.readItem(stream, kind);
            }
            break;

          case 60:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              currentDialog = dialogGrid[table][index];
              setTransition(false, false, currentId, 3, "");
            }
            break;

          case 66:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              int source = Integer.parseInt(tokens[2]);
              dialogGrid[table][index] = Item.fromBytes(byteGrid[source]);
            }
            break;

          case 67:
            {
              String[] tokens = splitHashes(arg, text);
              boolean a  = Integer.parseInt(tokens[0]) != 0;
              boolean b  = Integer.parseInt(tokens[1]) != 0;
              boolean cF = Integer.parseInt(tokens[2]) != 0;
              boolean dF = Integer.parseInt(tokens[3]) != 0;
              boolean eF = Integer.parseInt(tokens[4]) != 0;
              boolean fF = Integer.parseInt(tokens[5]) != 0;
              int     qual = Integer.parseInt(tokens[6]);
              int     pa2 = Integer.parseInt(tokens[7]);
              Vector  v3  = new Vector();

              if (a) {
                for (int i = 0; i < Combatant.itemList.size(); i++) {
                  v3.addElement(Combatant.itemList.elementAt(i));
                }
              }

              if (b) {
                for (int i = 0; i < Combatant.petList.size(); i++) {
                  v3.addElement(Combatant.petList.elementAt(i));
                }
              }

              if (cF) {
                for (int i = 0; i < Combatant.equipList.size(); i++) {
                  v3.addElement(Combatant.equipList.elementAt(i));
                }
              }

              if (dF) {
                for (int i = 0; i < Combatant.slotItems.length; i++) {
                  if (Combatant.slotItems[i].type != -1) {
                    v3.addElement(Combatant.slotItems[i]);
                  }
                }
              }

              Vector v2 = new Vector();

              for (int i = 0; i < v3.size(); i++) {
                Item item3 = (Item)v3.elementAt(i);

                if ((!eF && item3.bound) || (fF && item3.extraCount <= 0) || (qual > 0 && (item3.id < qual || item3.id > pa2))) {
                  v2.addElement(item3);
                }
              }

              for (int i = 0; i < v2.size(); i++) {
                v3.removeElement(v2.elementAt(i));
              }

              dialogGrid[0] = new Item[v3.size()];
              v3.copyInto(dialogGrid[0]);
            }
            break;

          case 68:
            {
              String[] tokens = splitHashes(arg, text);
              byte kind  = (byte)Integer.parseInt(tokens[0]);
              int  index = Integer.parseInt(tokens[1]);
              int  count = Integer.parseInt(tokens[2]);

              if (kind == 1) {
                pendingDialog = new Item((byte)99);
                pendingDialog.cost = count;
              } else if (kind == 2) {
                if (dialogGrid[0][index].type == 3) {
                  count = 1;
                }

                pendingDialog = new Item(dialogGrid[0][index].type);
                pendingDialog.id = dialogGrid[0][index].id;
                pendingDialog.subId = dialogGrid[0][index].subId;
                pendingDialog.name = dialogGrid[0][index].name;
                pendingDialog.bonus = (short)count;
              } else {
                pendingDialog = new Item((byte)-1);
              }
            }
            break;

          case 69:
            {
              Combatant player  = GameMain.player;
              Item      pending = pendingDialog;

              if (pending.type == 99) {
                Combatant.gold -= pending.cost;
              } else {
                pending.bonus = (short)-pending.bonus;
                player.addItem(pending);
                pending.bonus = (short)-pending.bonus;
              }
            }
            break;

          case 70:
            {
              String[] tokens = splitHashes(arg, text);
              byte table = (byte)Integer.parseInt(tokens[0]);
              int b = Integer.parseInt(tokens[1]);
              int index = Integer.parseInt(tokens[2]);

              switch (table) {
                case 1:
                  boolTables[index] = new boolean[boolTables[b].length];
                  System.arraycopy(boolTables[b], 0, boolTables[index],
                                   0, boolTables[b].length);
                  break;

                case 2:
                  byteGrid[index] = new byte[byteGrid[b].length];
                  System.arraycopy(byteGrid[b], 0, byteGrid[index],
                                   0, byteGrid[b].length);
                  break;

                case 3:
                  shortTables[index] = new short[shortTables[b].length];
                  System.arraycopy(shortTables[b], 0, shortTables[index],
                                   0, shortTables[b].length);
                  break;

                case 4:
                  intTables[index] = new int[intTables[b].length];
                  System.arraycopy(intTables[b], 0, intTables[index],
                                   0, intTables[b].length);
                  break;

                case 5:
                  cachedTables[index] = new String[cachedTables[b].length];
                  System.arraycopy(cachedTables[b], 0, cachedTables[index],
                                   0, cachedTables[b].length);
                  break;

                case 6:
                  dialogGrid[index] = new Item[dialogGrid[b].length];
                  System.arraycopy(dialogGrid[b], 0, dialogGrid[index],
                                   0, dialogGrid[b].length);
                  break;
              }
            }
            break;

          case 71:
            {
              String[] tokens = splitHashes(arg, text);
              int     byteIdx = Integer.parseInt(tokens[0]);
              input = new DataInputStream(new ByteArrayInputStream(byteGrid[byteIdx]));
            }
            break;

          case 74:
            try {
              input.close();
            } catch (IOException e) {
            }
            break;

          case 75:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              byte type = (byte)Integer.parseInt(tokens[2]);
              int value = Integer.parseInt(tokens[3]);
              int bonus = Integer.parseInt(tokens[4]);
              short s = (short)Integer.parseInt(tokens[5]);
              String text2 = tokens[6];
              dialogGrid[table][index] = new Item(type);
              dialogGrid[table][index].id = value;
              dialogGrid[table][index].subId = bonus;
              dialogGrid[table][index].bonus = s;
              dialogGrid[table][index].name = text2;
            }
            break;

          case 76:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              GameMain.player.addItem(dialogGrid[table][index]);
            }
            break;

          case 81:
            active = false;
            break;

          case 82:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              int value = Integer.parseInt(tokens[2]);
              dialogGrid[table][index].extraCount = value;
            }
            break;

          case 83:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              boolean value = Integer.parseInt(tokens[2]) != 0;
              dialogGrid[table][index].pending = value;
            }
            break;

          case 84:
            {
              String[] tokens = splitHashes(arg, text);
              int[] arr = new int[tokens.length];

              for (int i = 0; i < tokens.length; i++) {
                arr[i] = Integer.parseInt(tokens[i]);
              }

              int h = GameMain.sendIntArray(arr);
              active = false;
              pendingRequests.put(new Integer(h), new Integer(h));
            }
            break;

          case 87:
            {
              String[] tokens = splitHashes(arg, text);

              for (int i = 0; i < tokens.length / 2; i++) {
                Item item = new Item((byte)3);
                item.id    = Integer.parseInt(tokens[i << 1]);
                item.subId = Integer.parseInt(tokens[(i << 1) + 1]);
                Item item2 = Combatant.findItem(item, false);

                if (item2 != null) {
                  item2.durability = item2.maxDurability;
                  item2.extraCount  = 0;
                }
              }

              GameMain.player.rebuildStats();
            }
            break;

          case 104:
            {
              String[] tokens = splitHashes(arg, text);
              GameMain.putNameEntry(Integer.valueOf(tokens[0]), tokens[1]);
            }
            break;

          case 105:
            {
              String[] tokens = splitHashes(arg, text);
              Integer unit = Integer.valueOf(tokens[0]);
              GameMain.cachedUnits.remove(unit);
            }
            break;
        }
        break;

      case 99:
        switch (action) {
          case 8:
            cache = null;
            break;

          case 20:
            {
              String[] tokens = splitHashes(arg, text);
              short[] ids = new short[GameMain.player.entryIds.length + 1];
              System.arraycopy(GameMain.player.entryIds, 0, ids, 0, GameMain.player.entryIds.length);
              ids[ids.length - 1] = (short)Integer.parseInt(tokens[0]);
              GameMain.player.entryIds = ids;
              GameMain.player.refreshEntries();
            }
            break;

          case 22:
            {
              String[] tokens = splitHashes(arg, text);
              int amount = Integer.parseInt(tokens[0]);
              Combatant.gold += amount;
            }
            break;

          case 23:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              int coins = Integer.parseInt(tokens[1]);
              int bval = Integer.parseInt(tokens[2]);

              Combatant.funds += coins;
              Combatant.bonusTable[index] += bval;
            }
            break;

          case 30:
            {
              String[] tokens = splitHashes(arg, text);
              short s = (short)Integer.parseInt(tokens[0]);
              GameMain.cacheMap.remove(new Integer(s));
              GameMain.actionQueue.removeAt(s, false);
            }
            break;

          case 39:
            {
              String[] tokens = splitHashes(arg, text);
              GameMain.putOfflineEntry(Integer.valueOf(tokens[0]), (short)1, tokens[1]);
            }
            break;

          case 40:
            {
              String[] tokens = splitHashes(arg, text);
              int amount = Integer.parseInt(tokens[0]);
              int bval = Integer.parseInt(tokens[1]);
              boolean flag = bval != 0;

              if (amount >= 0) {
                GameMain.updateOnlineStatus(amount, (short)0, flag, false);
              }
            }
            break;

          case 45:
            {
              String[] tokens = splitHashes(arg, text);
              Integer  key = Integer.valueOf(tokens[0]);
              GameMain.playerStatusTable.remove(key);
            }
            break;

          case 46:
            GameMain.messageSlots[0] = 0;
            break;

          case 48:
            {
              String[] tokens = splitHashes(arg, text);
              int num = Integer.parseInt(tokens[0]);

              Combatant.points += num;
            }
            break;

          case 54:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              byte cat = (byte)Integer.parseInt(tokens[1]);
              GameMain.statIds[index] = cat;
            }
            break;

          case 55:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              byte cat = (byte)Integer.parseInt(tokens[1]);
              GameMain.statIndexes[index] = cat;
            }
            break;

          case 56:
            GameMain.sendSlotConfig();
            break;

          case 81:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              GameMain.player.focusUnit = Combatant.findUnit(index);
            }
            break;

          case 82:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);

              if (GameMain.player.focusUnit == Combatant.findUnit(index)) {
                GameMain.player.focusUnit = null;
              }

              Combatant.unitById.remove(new Integer(index));
            }
            break;

          case 86:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              int num = Integer.parseInt(tokens[1]);
              GameMain.slotBuffer[index] = (short)num;
            }
            break;

          case 87:
            GameMain.clearBattle();
            GameMain.sendSlotLevels();
            break;

          case 89:
            {
              int count = 0;

              for (int i = 0; i < Combatant.slotItems.length; i++) {
                if (Combatant.slotItems[i] != null && Combatant.slotItems[i].type != -1) {
                  count++;
                }
              }

              if (GameMain.player.countItems() + count >= Combatant.maxSlots) {
                GameMain.showMessage("背包已满", (byte)5);
              } else {
                Combatant.initSprites();

                for (int i = 0; i < Combatant.slotItems.length; i++) {
                  if (Combatant.slotItems[i] != null && Combatant.slotItems[i].type != -1) {
                    Combatant.equipList.addElement(Combatant.slotItems[i]);
                    Combatant.slotItems[i] = Item.create((byte)i);
                  }
                }

                sendItemTable();
              }
            }
            break;

          case 90:
            {
              String[]  msg = splitHashes(arg, text);
              GameScreen2 mc = new GameScreen2((byte)20);
              mc.statusText = msg[0];

              if (mc.worker == null) {
                mc.worker = new Thread(mc);
                mc.worker.start();
              }
            }
            break;

          case 99:
            splitHashes(arg, text);
            break;
        }
        break;

      default:
        {
          splitHashes(arg, text);
          // Packed entry: kind << 24 | table << 16 | index << 8 | value
          int      code  = codeTable[category][action];
          int      type  = code >> 24;
          byte     t     = (byte)(code >> 16);
          byte     ia    = (byte)(code >> 8);
          byte     val   = (byte)code;

          switch (type) {
            case 1:
              boolTables[t][ia] = val == 3;
              break;

            case 10:
              hasShadow = val == 3;
              break;

            case 11:
              fullscreen = (val == 3);
              break;

            case 12:
              active = (val == 3);
              break;
          }
        }
    }

    redraw = true;
  }
}
