package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable {

  public static GameScreen instance;
  public static Display display;
  public static GameScreen2 currentScene;
  public static long frameTime;
  private static short idleMs;
  public static long lastTime;
  public static EventManager actionQueue;
  public static Combatant player;
  public static Vector messageQueue = new Vector();
  public static int currentStage = -1;
  public static String statusText = "";
  public static boolean gameOver = false;
  public static short currentMapId;
  public static short tileWidth;
  public static short tileHeight;
  public static short screenWidth;
  public static Hashtable imageCache = new Hashtable();
  public static Hashtable cacheMap = new Hashtable();
  private static int counter;
  public static boolean busy;
  private static byte[][] tileData;
  public static boolean forceUpdate = false;
  public static short cameraX2 = 0;
  public static int fontSize = 10;
  public static int highlightColor = 16776960;
  public static int selectedIndex;
  public static short currentMapKey = -1;
  /**
   * Holds the low 4 bits of currentMapKey as set when a package loads.
   */
  private static byte currentLayer = -1;
  public static byte hoverIndex = -1;
  public static byte mapFlag = -1;
  public static byte battleState = 0;
  public static Unit[] sprites = null;
  public static Hashtable captureTimes = new Hashtable();
  private static String[] menuLabels = null;
  public static boolean mapEnabled = false;
  public static boolean dirty = false;
  private static String[] menuLabels2 = {GameScreen2.texts[19], "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173", "",
      "\u6539\u53d8\u79f0\u53f7", GameScreen2.texts[20], ""};
  private static int[][] cellData = null;
  /**
   * Maps each serial to its drawable. drawableList holds the same objects in draw order.
   */
  public static Hashtable drawableById = new Hashtable();
  public static Vector drawableList = new Vector();
  public static Hashtable cachedUnits = new Hashtable();
  public static boolean autoPlay;
  public static byte battleState2;
  public static int chatIndex;
  private static Unit pendingActor;
  public Combatant[] activeSlots = null;
  public Combatant[] allyUnits = null;
  public Combatant[] allyFrames = new Combatant[3];
  public Combatant[] enemyFrames = new Combatant[3];
  public static int encounterStep;
  public static boolean isPvpMode;
  private static int[] syncKinds;
  private static int[] syncXs;
  private static int[] syncYs;
  private static int[] syncFlags;
  private static boolean[] syncFlagsBool;
  private static int[] syncItems;
  private static String[] syncNames;
  private static int[] syncXs2;
  private static int[] syncYs2;
  private static int[] syncFlags2;
  private static boolean[] syncFlagsBool2;
  private static String[] syncNames2;
  private static byte battleState3;
  public static short scrollSpeed;
  private static Packet pendingPacket;
  public static boolean autoMode;
  public static boolean fastMode;
  private static byte actionIndex;
  private static int battleTimer;
  private static int roundCount;
  private Vector actionQueue2 = new Vector();

  /**
   * Queued tasks whose group is lower than the new task's are removed and refreshed before the new
   * task is appended.
   */
  public static void addTask(ItemTemplate task) {
    if (messageQueue.size() > 0) {
      byte group = task.group;

      for (int i = 0; i < messageQueue.size(); ++i) {
        ItemTemplate queued = (ItemTemplate) messageQueue.elementAt(i);
        if (queued.group < group) {
          removeTask(queued);
        }
      }
    }

    messageQueue.addElement(task);
  }

  /**
   * Returns true as soon as any queued task has a group at or above the given task's. An empty
   * queue gives false.
   */
  public static boolean hasTaskAtOrAbove(ItemTemplate task) {
    boolean found = false;
    if (messageQueue.size() > 0) {
      byte group = task.group;

      for (int i = 0; i < messageQueue.size(); ++i) {
        ItemTemplate queued = (ItemTemplate) messageQueue.elementAt(i);
        if (queued.group >= group) {
          return true;
        }
      }
      return found;
    }

    return found;
  }

  /**
   * The task is refreshed after it leaves the queue.
   */
  private static void removeTask(ItemTemplate task) {
    messageQueue.removeElement(task);
    ItemTemplate.refresh(task);
  }

  /**
   * The task values are the map id, x, y and the flag as 1 or 0.
   */
  public static void addTaskWithFlag(short mapId, short x, short y, boolean flag) {
    ItemTemplate task = new ItemTemplate(0, 4, 0);
    task.values[0] = mapId;
    task.values[1] = x;
    task.values[2] = y;
    task.values[3] = flag ? 1 : 0;
    addTask(task);
  }

  public static void handlePacket(Packet packet) {
    switch (packet.command) {
      case 11: {
        ByteArrayInputStream stream = null;
        short key = packet.readShort();
        short kind = packet.readShort();

        try {
          switch (kind) {
            case 1: {
              byte[] packageData = packet.readBytes();
              byte[] eventData = packet.readBytes();
              actionQueue = new EventManager();
              actionQueue.data = eventData;
              actionQueue.state = -1;
              actionQueue.objects = new Object[0];
              actionQueue.values = new Object[0];
              actionQueue.flags = new Object[0];
              actionQueue.ids = new short[0];
              actionQueue.names = new String[0];
              actionQueue.extras = new Object[0];
              actionQueue.extras2 = new Object[0];
              actionQueue.pool = new Object[0];
              actionQueue.random = new Random(System.currentTimeMillis());
              short[] imageIds = packet.readShortArray();
              short[] cacheIds = packet.readShortArray();
              String[] cacheNames = packet.readStringArray();
              GameScreen2.errorSuffix = packet.readString();
              // Every field is read before the buffer is dropped, which lets the collector reclaim
              // the packet before the package is unpacked.
              packet.data = null;

              for (int i = 0; i < imageIds.length; ++i) {
                Integer id = new Integer(imageIds[i]);
                imageCache.put(id, id);
              }

              for (int i = 0; i < cacheIds.length; ++i) {
                Integer id = new Integer(cacheIds[i]);
                cacheMap.put(id, cacheNames[i]);
              }

              stream = new ByteArrayInputStream(packageData);
              loadPackage(stream);
              stream = null;
              System.gc();
              // The low 4 bits of the focused key give the layer. For example, 0x23 gives layer 3,
              // while currentMapKey keeps the full value.
              currentLayer = (byte) (currentScene.focused & 15);
              currentMapKey = currentScene.focused;
              loadMap((int) currentLayer, currentScene.dragSlot, currentScene.dropSlot, currentScene.autoSave);
              if (autoPlay) {
                Unit self = findUnit(player.tagId);
                if (self.range != currentMapKey) {
                  updateUnit(self, currentMapKey, player.posX, player.posY);
                }
              }

              // The ready flag is set only after the map, scene and own unit are in place.
              setScene((GameScreen2) null);
              actionQueue.data = null;
              GameScreen2.ready = true;
              break;
            }
            case 2: {
              byte[] taskData = packet.readBytes();
              // The task id sits as an unsigned 2-byte value at offset 6 of the task data. An id
              // that is already known is not loaded again.
              short taskId = (short) ((int) Packet.readUnsigned(taskData, 6, 2));
              if (!actionQueue.hasTask((int) taskId, true)) {
                String taskName = actionQueue.load(new ByteArrayInputStream(taskData));
                if (taskId < EventManager.minTaskId) {
                  showMessage(new StringBuffer().append("接受任务:").append(taskName).toString(), (byte) 3);
                } else if (taskId == 30020) {
                  sendMessage(36, 0, "");
                }
              }
              break;
            }
            case 3: {
              byte[] imageData = packet.readBytes();
              Image image = Image.createImage(stream = new ByteArrayInputStream(imageData));
              byte[] frameData = packet.readBytes();
              Sprite sprite = Sprite.read(image, new DataInputStream(new ByteArrayInputStream(frameData)), true);
              setSpriteByMask(key, sprite);
              break;
            }
            case 4: {
              byte[] imageData = packet.readBytes();
              Image image = Image.createImage(stream = new ByteArrayInputStream(imageData));
              byte[] frameData = packet.readBytes();
              Sprite sprite = Sprite.read(image, new DataInputStream(new ByteArrayInputStream(frameData)), true);
              setSpriteByType(key, sprite);
              break;
            }
            case 5: {
              byte[] imageData = packet.readBytes();
              Image image = Image.createImage(stream = new ByteArrayInputStream(imageData));
              byte[] frameData = packet.readBytes();
              Sprite sprite = Sprite.read(image, new DataInputStream(new ByteArrayInputStream(frameData)), true);
              if (instance.activeSlots != null) {
                for (int i = 0; i < instance.activeSlots.length; ++i) {
                  if (instance.activeSlots[i] != null && instance.activeSlots[i].spriteKey == key) {
                    instance.activeSlots[i].sprite = sprite;
                    instance.activeSlots[i].spriteReady = true;
                  }
                }
              }
              break;
            }
            default:
              break;
          }
        } catch (Throwable t) {
          t.printStackTrace();
        } finally {
          if (stream != null) {
            try {
              stream.close();
            } catch (Exception ignored) {
            }
          }
        }
        break;
      }
      case 12: {
        try {
          if (false) {
            throw new IOException();
          }
          // pendingActor is reused for every update, so the drawable and unit get copies of it
          // rather than the object itself.
          pendingActor.readFrom(packet);
          pendingActor.layer = 0;
          pendingActor.selectable = false;
        } catch (IOException ignored) {
        }

        Unit actor = pendingActor;
        if (actor.serial != player.tagId) {
          Unit drawable = findDrawableById(actor.serial);
          Unit unit = null;
          if (autoPlay) {
            unit = findUnit(actor.serial);
          }

          if (unit != null) {
            if (drawable != null) {
              if (actor.loaded) {
                try {
                  if (false) {
                    throw new IOException();
                  }
                  drawable.copyFrom(actor, true);
                } catch (IOException ignored) {
                }
              } else {
                drawable.range = actor.range;
                drawable.posX = actor.posX;
                drawable.posY = actor.posY;
                drawable.path = null;
              }
            }

            if (actor.loaded) {
              try {
                if (false) {
                  throw new IOException();
                }
                unit.copyFrom(actor, false);
              } catch (IOException ignored) {
              }
            }

            if (drawable == null) {
              addDrawableCopy(unit, true);
            }

            // Moving to another map makes the unit follow it only in battle state 1 on layer 2,
            // and only while no type 0 or 13 task is queued.
            if (actor.range != currentMapKey) {
              if (actor.range != -1 && battleState2 == 1 && unit.layer == 2 && !hasPendingTask()) {
                unit.path = null;
                setMapPosition(actor.range, actor.posX, actor.posY);
                addTaskWithFlag(actor.range, (short) actor.posX, (short) actor.posY, false);
                readFormInput();
              }

              updateUnit(unit, actor.range, actor.posX, actor.posY);
            } else {
              if (unit.range != currentMapKey) {
                updateUnit(unit, actor.range, actor.posX, actor.posY);
              }

              // On the same map, a waypoint is added only for units on layer 2 or unselectable
              // ones.
              if (unit.layer == 2 || !unit.selectable) {
                unit.addWaypoint((short) actor.posX, (short) actor.posY);
              }
            }
          } else if (actor.range == currentMapKey) {
            if (drawable != null) {
              if (actor.loaded) {
                try {
                  if (false) {
                    throw new IOException();
                  }
                  drawable.copyFrom(actor, false);
                } catch (IOException ignored) {
                }
              }

              drawable.addWaypoint((short) actor.posX, (short) actor.posY);
            } else if (drawableById.size() < 23) {
              addDrawableCopy(actor, false);
            }
          } else {
            removeDrawable(actor.serial);
          }
        }
        break;
      }
      // An aborted battle resets the battle state, empties the queued actions and shows a message.
      case 50:
        battleState3 = 6;
        actionIndex = 0;
        instance.actionQueue2.removeAllElements();
        battleTimer = 3;
        showMessage("战斗异常......", (byte) 0);
        break;
      case 52:
      case 67: {
        // An open form is closed before the battle data is handled.
        if (dirty) {
          readFormInput();
          setScene((GameScreen2) null);
        }

        // In mode 1 the packet is kept for later with its int skipped. Otherwise a sync whose step
        // differs from encounterStep is ignored and left unread.
        byte mode = packet.readByte();
        if (mode == 1) {
          packet.readInt();
          pendingPacket = packet;
        } else {
          int step = packet.readInt();
          if (encounterStep == step) {
            readSyncState(packet, false);
          }
        }
        break;
      }
      case 80: {
        short count = packet.readShort();

        for (int n = 0; n < count; ++n) {
          boolean visible = packet.readByte() == 1;
          int objectId = packet.readInt();
          // Bits 13-15 of the object id select the object kind. For example, id 0x2005 is kind 1.
          byte objectKind = (byte) (objectId >> 13 & 7);
          // position packed as x in the high 16 bits, y in the low 16 bits
          int packedPos = packet.readInt();
          // A coordinate of 0 on either axis means the position is not updated.
          int x = packedPos >> 16 & '\uffff';
          int y = packedPos & '\uffff';
          switch (objectKind) {
            case 0: {
              Unit role = findRoleById(objectId);
              if (role != null) {
                role.active = visible;
              }

              if (x > 0 && y > 0 && role != null) {
                // Kinds 0 and 2 store tile coordinates, so pixels are divided by the tile size (x
                // 96 with tileWidth 16 gives 6). Kind 1 keeps pixels.
                role.posX = x / tileWidth;
                role.posY = y / tileHeight;
              }
              break;
            }
            case 1: {
              Unit found = null;

              for (int i = 0; i < sprites.length; ++i) {
                if (sprites[i].serial == objectId) {
                  found = sprites[i];
                  break;
                }
              }

              if (x > 0 && y > 0 && found != null) {
                found.posX = x;
                found.posY = y;
              }

              // Hidden sprites just follow the visibility bit. Any other sprite that becomes
              // visible gets -2 recorded in captureTimes.
              if (found != null && found.hidden) {
                found.active = visible;
              } else if (found != null && visible) {
                captureTimes.put(new Integer(found.serial), new Integer(-2));
              }
              break;
            }
            case 2:
              for (int i = 0; i < cellData.length; ++i) {
                if (cellData[i][0] == objectId) {
                  // cellData rows hold the id in column 0, the tile x/y in columns 1-2 and
                  // visibility in column 6.
                  cellData[i][6] = visible ? 1 : 0;
                  if (x > 0 && y > 0) {
                    cellData[i][1] = x / tileWidth;
                    cellData[i][2] = y / tileHeight;
                  }
                }
              }
              break;
            default:
              break;
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Reads one battle sync record per occupied ally slot and per occupied active slot, so the
   * sender must send exactly that many, in this field order. When immediate is false, the action
   * list comes first and the battle timer follows the records.
   */
  private static void readSyncState(Packet packet, boolean immediate) {
    scrollSpeed = packet.readShort();
    if (!immediate) {
      byte actionCount = packet.readByte();
      instance.actionQueue2 = new Vector(actionCount);

      for (int i = 0; i < actionCount; ++i) {
        instance.actionQueue2.addElement(packet.readIntArray());
      }
    }

    int count = 0;
    for (int i = 0; i < instance.allyUnits.length; ++i) {
      if (instance.allyUnits[i] != null) {
        ++count;
      }
    }

    for (int i = 0; i < instance.activeSlots.length; ++i) {
      if (instance.activeSlots[i] != null) {
        ++count;
      }
    }

    syncKinds = new int[count];
    syncXs = new int[count];
    syncYs = new int[count];
    syncFlags = new int[count];
    syncFlagsBool = new boolean[count];
    syncItems = new int[count];
    syncNames = new String[count];
    syncXs2 = new int[count];
    syncYs2 = new int[count];
    syncFlags2 = new int[count];
    syncFlagsBool2 = new boolean[count];
    syncNames2 = new String[count];

    for (int i = 0; i < count; ++i) {
      byte slot = packet.readByte();
      int flags = packet.readInt();
      int hp = packet.readInt();
      int mp = packet.readInt();
      boolean flag = packet.readBoolean();
      int item = packet.readInt();
      syncKinds[i] = slot;
      // syncXs holds hp and syncYs holds mp, despite their names.
      syncXs[i] = hp;
      syncYs[i] = mp;
      syncFlags[i] = flags;
      syncFlagsBool[i] = flag;
      syncItems[i] = item;
      syncNames[i] = packet.readString();
      int hp2 = packet.readInt();
      int mp2 = packet.readInt();
      int flags2 = packet.readInt();
      boolean flag2 = packet.readBoolean();
      syncNames2[i] = packet.readString();
      syncXs2[i] = hp2;
      syncYs2[i] = mp2;
      syncFlags2[i] = flags2;
      syncFlagsBool2[i] = flag2;
    }

    if (!immediate) {
      battleState3 = 6;
      battleTimer = packet.readByte();
    }

    applySyncState(immediate);
    // roundCount follows applySyncState in the stream and is present only when the timer is 1
    // outside PvP.
    if (!immediate && battleTimer == 1 && !isPvpMode) {
      roundCount = packet.readInt();
    }

    player.group = 0;
    player.owner = null;
    player.ownerSlot = -1;
    player.ownerIndex = 0;
    if (player.focusUnit != null) {
      player.focusUnit.group = 0;
      player.focusUnit.owner = null;
      player.focusUnit.ownerSlot = -1;
      player.focusUnit.ownerIndex = 0;
    }
  }

  /**
   * A positive slot picks allyUnits/allyFrames[slot - 1] and a negative slot picks
   * activeSlots/enemyFrames[-slot - 1]. For example, slot -2 maps to activeSlots[1]. syncKinds is
   * cleared at the end, so a second call does nothing until the next sync.
   */
  private static void applySyncState(boolean immediate) {
    if (syncKinds != null) {
      for (int i = 0; i < syncKinds.length; ++i) {
        Combatant unit = null;
        Combatant frame = null;
        int slot;
        if ((slot = syncKinds[i]) > 0) {
          unit = instance.allyUnits[slot - 1];
          frame = instance.allyFrames[slot - 1];
        } else if (slot < 0) {
          unit = instance.activeSlots[-slot - 1];
          frame = instance.enemyFrames[-slot - 1];
        }

        unit.hp = syncXs[i];
        unit.mp = syncYs[i];
        // Only the low byte is the action state. The bits above it carry the player's values used
        // further down.
        unit.actionState = syncFlags[i] & 255;
        unit.title = syncNames[i];
        if (frame != null) {
          frame.hp = syncXs2[i];
          frame.mp = syncYs2[i];
          frame.actionState = syncFlags2[i] & 255;
          frame.title = syncNames2[i];
        }

        // An immediate sync snaps the shown HP/MP to the new values. State 12 starts the punch
        // animation and hides the unit.
        if (immediate) {
          unit.maxHpShown = unit.hp;
          unit.maxMpShown = unit.mp;
          if (unit.actionState != 0) {
            unit.punchState = (byte) unit.actionState;
          }

          if (frame != null) {
            frame.maxHpShown = frame.hp;
            frame.maxMpShown = frame.mp;
            if (frame.actionState != 0) {
              frame.punchState = (byte) frame.actionState;
            }
          }

          if (unit.actionState == 12) {
            unit.startPunch();
            unit.visible = false;
          }

          if (frame != null && frame.actionState == 12) {
            frame.startPunch();
            frame.visible = false;
          }
        }

        if (unit == player) {
          if (syncItems[i] != 0) {
            // syncItems packs the item id in its high 16 bits and a signed bonus in its low 16
            // bits, and the bonus is stored negated. For example, 0x0003FFFE gives id 3 and bonus
            // -2, so item.bonus becomes 2.
            int itemId = syncItems[i] >> 16;
            short bonus = (short) syncItems[i];
            Item item = new Item((byte) 0);
            item.id = itemId;
            item.bonus = (short) (-bonus);
            player.addItem(item);
          }

          // Only bits 16-23 of each flags word are passed on here. The low 8 bits became
          // actionState above.
          sendRequestC((byte) (syncFlags[i] >> 16));
          setEffectId((byte) (syncFlags2[i] >> 16));
          autoMode = syncFlagsBool[i];
          fastMode = syncFlagsBool2[i];
        }
      }

      syncKinds = null;
    }
  }

  /**
   * A drawable lives in both the map and the list, so it has to leave both.
   */
  private static void removeDrawable(int serial) {
    Unit unit = (Unit) drawableById.remove(new Integer(serial));
    drawableList.removeElement(unit);
  }

  /**
   * Reports whether a task of type 0 or 13 is queued.
   */
  private static boolean hasPendingTask() {
    if (messageQueue.size() > 0) {
      for (int i = 0; i < messageQueue.size(); ++i) {
        ItemTemplate task = (ItemTemplate) messageQueue.elementAt(i);
        if (task.type == 0) {
          return true;
        }

        if (task.type == 13) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * The map entry is replaced by serial but the list only grows. That is why callers add a copy
   * only when no drawable for that serial exists.
   */
  public static void addDrawableCopy(Unit source, boolean keepState) {
    Unit copy = new Unit((byte) 1);

    try {
      if (false) {
        throw new IOException();
      }
      copy.copyFrom(source, true);
    } catch (IOException ignored) {
    }

    // Without keepState, the copy keeps the layer and selectable values taken from copyFrom.
    if (keepState) {
      copy.layer = source.layer;
      copy.selectable = source.selectable;
    }

    drawableById.put(new Integer(source.serial), copy);
    drawableList.addElement(copy);
  }

  /**
   * The request layout is the marker string, -1, a request kind (1 here) and the id. The return
   * value is the request id, or -1 if writing fails.
   */
  public static int sendRequestA(short id) {
    Packet packet = new Packet((byte) 11);

    try {
      packet.writeString("NK-40-2");
      packet.writeShort((short) -1);
      packet.writeShort((short) 1);
      packet.writeShort(id);
      packet.finish();
      GameScreen2.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * The same layout as sendRequestA, with the caller choosing the request kind.
   */
  public static int sendRequestB(short id, short kind) {
    Packet packet = new Packet((byte) 11);

    try {
      packet.writeString("NK-40-2");
      packet.writeShort((short) -1);
      packet.writeShort(kind);
      packet.writeShort(id);
      packet.finish();
      GameScreen2.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * The same layout as sendRequestA with request kind 2. Callers passing a byte have it widened to
   * short.
   */
  public static int sendRequestC(short id) {
    Packet packet = new Packet((byte) 11);

    try {
      packet.writeString("NK-40-2");
      packet.writeShort((short) -1);
      packet.writeShort((short) 2);
      packet.writeShort(id);
      packet.finish();
      GameScreen2.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * The target position is recorded in Combatant before sending, so it is set even if the send
   * fails.
   */
  public static int sendBattleStart() {
    idleMs = 0;
    Combatant.targetX = player.posX;
    Combatant.targetY = player.posY;
    Combatant.targetMap = currentMapKey;
    Packet packet = new Packet((byte) 12);

    try {
      packet.writeShort(currentMapKey);
      packet.writeInt(player.posX);
      packet.writeInt(player.posY);
      packet.writeBoolean(true);
      packet.finish();
      GameScreen2.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * The event state is serialized before any field is written. The invite flag is stored only
   * after the send and the 50 ms pause succeed. Any exception, interruption included, gives -1.
   */
  public static int sendSaveState(boolean invite) {
    Packet packet = new Packet((byte) 55);

    try {
      byte[] state = actionQueue.save();
      packet.writeShort(currentMapKey);
      packet.writeInt(player.posX);
      packet.writeInt(player.posY);
      packet.writeBytes(state);
      packet.writeBoolean(invite);
      packet.finish();
      GameScreen2.sendPacket(packet);
      Thread.sleep(50L);
      GameScreen2.inviteFlag = invite;
      return packet.requestId;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * index must be a valid position in sprites.
   */
  public static int sendDrawableQuery(int index) {
    Packet packet = new Packet((byte) 45);

    try {
      packet.writeInt(chatIndex);
      packet.writeInt(sprites[index].serial);
      packet.finish();
      GameScreen2.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * The player's tag id is always appended after the two values.
   */
  public static int sendMapQuery(int first, int second) {
    Packet packet = new Packet((byte) 47);

    try {
      packet.writeInt(first);
      packet.writeInt(second);
      packet.writeInt(player.tagId);
      packet.finish();
      GameScreen2.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * PvP battles use command 66 and the others use 51, with the same field order.
   */
  private static int sendCommand(int targetId, short skillId, int value, byte kind, int extra, byte option) {
    Packet packet = new Packet(isPvpMode ? (byte) 66 : (byte) 51);

    try {
      packet.writeInt(targetId);
      packet.writeShort(skillId);
      packet.writeInt(value);
      packet.writeByte(kind);
      packet.writeInt(extra);
      packet.writeByte(option);
      packet.finish();
      GameScreen2.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }
}
