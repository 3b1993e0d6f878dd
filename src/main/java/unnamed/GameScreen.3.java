package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import pip.iTimesMIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
   public static GameScreen instance;
   public static Display display;
   public static GameScreen2 currentScene;
   private static boolean repaintPending;
   public static long frameTime;
   private static short idleMs;
   public static long lastTime;
   public static EventManager actionQueue;
   public static Combatant player;
   public static Vector messageQueue = new Vector();
   public static int currentStage = -1;
   public static String statusText = "";
   public static boolean gameOver = false;
   public static short tileWidth;
   public static short tileHeight;
   public static short cameraX;
   public static short cameraY2;
   public static short screenWidth;
   public static short screenHeight;
   private static short scrollX;
   private static short scrollY;
   private static boolean mapLoaded;
   public static boolean busy;
   private static byte[][] tileData;
   private static boolean debugMode = false;
   public static boolean forceUpdate = false;
   private static short[][] spawnData;
   private static int mapCols2;
   public static int selectedIndex;
   public static int cameraY;
   private static int idleLimit = 1000;
   public static short currentMapKey = -1;
   public static byte mapFlag = -1;
   public static byte battleState = 0;
   private static byte regionIndex = 0;
   public static Unit[] effects = null;
   public static Unit[] sprites = null;
   public static Hashtable captureTimes = new Hashtable();
   static int hoverIndex2 = -1;
   public static boolean dirty = false;
   private static int[][] cellData = null;
   private static int[] expThresholds = new int[]{1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349};
   public static Image backBuffer = null;
   public static boolean bufferReady = false;
   private static int bufferOffsetX;
   private static int bufferOffsetY;
   private static int lastCameraX;
   private static int lastCameraY;
   private static int bufferTilesW = 64;
   private static int bufferHeight = 64;
   private static int bufferStartCol;
   private static int bufferStartRow;
   private static int bufferTileCountX;
   private static int bufferTileCountY;
   private static Hashtable entryTable = null;
   private static Hashtable cacheTable = null;
   private static boolean mapReady = false;
   public static Hashtable drawableById = new Hashtable();
   public static Hashtable playerStatusTable = new Hashtable();
   public static Hashtable cachedUnits = new Hashtable();
   public static boolean enemyFlag = false;
   public static byte[] messageSlots = new byte[3];
   private static String[] messageTitles = new String[]{"新邮件", "新信息", "背包满"};
   public static byte[] statIds = new byte[]{1, 1, 1, 2, 2, 2, 2, 2};
   public static byte[] statIndexes = new byte[]{3, 7, 8, 5, 15, 13, 4, 9};
   public static Vector inbox = new Vector();
   public static Vector outbox = new Vector();
   private static String[] logLines = null;
   private static boolean needsRestore = false;
   private static int lineColor;
   private static int lineOffset;
   private static int menuStateC;
   private static int lineHeight;
   static long lastInput;
   static long prevInput;
   public static boolean autoPlay;
   public static boolean disbanded;
   public static byte battleState2;
   public static int chatIndex;
   public static Vector particles;
   public static boolean dragging;
   public Combatant[] activeSlots = null;
   public Combatant[] allyUnits = null;
   public Combatant[] allyFrames = new Combatant[3];
   public Combatant[] enemyFrames = new Combatant[3];
   public static byte soundId;
   public static byte effectId;
   public static int encounterStep;
   private static byte tickPhase;
   private static byte blinkState;
   private static byte scrollPhase;
   public static boolean autoMode;
   public static boolean fastMode;
   private static byte alertStep;

   public final void run() {
      System.currentTimeMillis();

      while(iTimesMIDlet.instance.started) {
         try {
            prevInput = lastInput;
            // Keeps only the odd-numbered bits of lastInput (mask 0xAAAA… keeps bits 1, 3, 5…).
            // prevInput is copied first, so it still holds last frame's full value.
            lastInput &= 0xaaaaaaaaaaaaaaaaL;
            long frameStart = System.currentTimeMillis();
            repaintPending = true;
            EventManager.eventFlag = false;
            GameScreen screen = this;

            try {
               Connection connection;
               // Each response entry is an int[]: [1] is the send time as an int of
               // currentTimeMillis, and [0] is passed to reportTimeout. The int subtraction still
               // gives the right age after the cast wraps, as long as the age stays under 2^31 ms.
               if(GameScreen2.activeConnection != null && (connection = GameScreen2.activeConnection).responses.size() > 0) {
                  // Expired keys are gathered first and removed in a second pass, so the table is
                  // never changed while its keys are being enumerated.
                  Vector expired = new Vector();
                  Enumeration keys = connection.responses.keys();
                  int now = (int)System.currentTimeMillis();

                  // requests without an answer for 60 seconds are reported as timed out
                  while(keys.hasMoreElements()) {
                     Integer key = (Integer)keys.nextElement();
                     if(now - ((int[])connection.responses.get(key))[1] > 60000) {
                        expired.addElement(key);
                     }
                  }

                  for(int index = 0; index < expired.size(); ++index) {
                     Integer key = (Integer)expired.elementAt(index);
                     int[] entry = (int[])connection.responses.get(key);
                     connection.responses.remove(key);
                     Connection.reportTimeout(entry[0], key.intValue());
                  }
               }

               hoverIndex2 = -1;
               GameScreen2.processMessages();
               // Slot 2 selects the third entry of messageTitles. It is raised while the player's
               // item count equals a nonzero trackedCount, and cleared as soon as that stops
               // holding. A nonzero value is left as it is.
               if(player != null && Combatant.trackedCount != 0 && player.countItems() == Combatant.trackedCount) {
                  if(messageSlots[2] == 0) {
                     messageSlots[2] = 1;
                  }
               } else {
                  messageSlots[2] = 0;
               }

               if(currentScene != null) {
                  // processNextTask can clear currentScene, so it is checked again before use.
                  processNextTask(true);
                  if(currentScene != null) {
                     GameScreen2 scene;
                     // A flag-4 scene only waits for key 4. An online scene is closed, and any
                     // other scene just has its flag reset to 0.
                     if((scene = currentScene).flag == 4) {
                        if(isKeyHit(4, true)) {
                           if(scene.online) {
                              setScene((GameScreen2)null);
                           } else {
                              scene.flag = 0;
                           }
                        }
                     } else {
                        switch(scene.screenType) {
                        case 0:
                           scene.advanceStage();
                           break;
                        case 1:
                           scene.handleInput();
                           break;
                        case 2:
                           // cursorY 10 waits for loading to finish. Otherwise the worker is
                           // started once, because the null check stops a second thread. cursorY
                           // 50 and 52 are battle loads: 50 sets sound and effect to 0, 52 sets
                           // them to -1.
                           if(scene.cursorY == 10) {
                              if(isLoadComplete()) {
                                 GameScreen2.showLoadingScreen(null, false);
                              }
                           } else if(scene.worker == null) {
                              scene.worker = new Thread(scene);
                              scene.worker.start();
                              if(scene.cursorY != 50 && scene.cursorY != 52) {
                                 scene.statusText = "正在载入地图...";
                              } else {
                                 scene.statusText = "正在载入战斗...";
                                 if(scene.cursorY == 50) {
                                    soundId = 0;
                                    effectId = 0;
                                 } else {
                                    soundId = -1;
                                    effectId = -1;
                                 }

                                 autoMode = true;
                                 fastMode = true;
                                 GameScreen2.clearMessages(instance.allyUnits);
                                 GameScreen2.clearMessages(instance.allyFrames);
                                 GameScreen2.clearMessages(instance.activeSlots);
                                 GameScreen2.clearMessages(instance.enemyFrames);
                              }
                           }
                           break;
                        case 3:
                           // Key 10 backs out one level: from the field list (cursorY 1) to the
                           // menu (0), and from the menu to -1.
                           if(isKeyHit(10, true)) {
                              if(scene.cursorY == 1) {
                                 scene.cursorY = 0;
                              } else {
                                 scene.cursorY = -1;
                              }

                              GameScreen2.redraw = true;
                           } else if(!isKeyHit(9, true) && !isKeyHit(4, true)) {
                              // Up and down wrap around. Going up from index 0 selects the last
                              // entry, and going down past the last selects 0.
                              if(isKeyHit(0, true)) {
                                 if(scene.cursorY == 1) {
                                    --scene.fieldIndex;
                                    if(scene.fieldIndex < 0) {
                                       scene.fieldIndex = GameScreen2.helpTexts[scene.menuIndex].length - 1;
                                    }
                                 } else {
                                    --scene.menuIndex;
                                    if(scene.menuIndex < 0) {
                                       scene.menuIndex = GameScreen2.nameTable.length - 1;
                                    }
                                 }

                                 GameScreen2.redraw = true;
                              } else if(isKeyHit(1, true)) {
                                 if(scene.cursorY == 1) {
                                    ++scene.fieldIndex;
                                    if(scene.fieldIndex > GameScreen2.helpTexts[scene.menuIndex].length - 1) {
                                       scene.fieldIndex = 0;
                                    }
                                 } else {
                                    ++scene.menuIndex;
                                    if(scene.menuIndex >= GameScreen2.nameTable.length) {
                                       scene.menuIndex = 0;
                                    }
                                 }

                                 GameScreen2.redraw = true;
                              }
                           } else {
                              if(scene.cursorY == 1) {
                                 scene.showHelpText(GameScreen2.helpTexts[scene.menuIndex][scene.fieldIndex]);
                              } else {
                                 scene.cursorY = 1;
                                 scene.fieldIndex = 0;
                              }

                              GameScreen2.redraw = true;
                           }
                           break;
                        case 4:
                           // two values bouncing between 0 and their limits
                           if(GameScreen2.autoBattle) {
                              // goldValue and lineStart hold the direction: 0 counts up to the
                              // limit, then flips to 1 and counts back down to 0.
                              if(GameScreen2.goldValue == 0) {
                                 if(++GameScreen2.scoreValue > GameScreen2.levelValue) {
                                    GameScreen2.scoreValue = GameScreen2.levelValue;
                                    GameScreen2.goldValue = 1;
                                 }
                              } else if(--GameScreen2.scoreValue < 0) {
                                 GameScreen2.scoreValue = 0;
                                 GameScreen2.goldValue = 0;
                              }
                           }

                           if(GameScreen2.isPvp) {
                              if(GameScreen2.lineStart == 0) {
                                 if(++GameScreen2.hpValue > GameScreen2.expValue) {
                                    GameScreen2.hpValue = GameScreen2.expValue;
                                    GameScreen2.lineStart = 1;
                                 }
                              } else if(--GameScreen2.hpValue < 0) {
                                 GameScreen2.hpValue = 0;
                                 GameScreen2.lineStart = 0;
                              }
                           }

                           if(GameScreen2.tabIndex == 1 || GameScreen2.helpTexts2 != null) {
                              if(isKeyHit(0, true)) {
                                 if(scene.itemCount > 0) {
                                    // Scrolls 10 pixels per key press, clamped at 0.
                                    scene.itemCount -= 10;
                                    scene.itemCount = scene.itemCount > 0 ? scene.itemCount : 0;
                                    GameScreen2.redraw = true;
                                 }
                              } else if(isKeyHit(1, true)) {
                                 // Example: screenHeight 320 and headerHeight 20 give a visible
                                 // height of 320-5-20-8-3 = 284. Twenty lines at fontHeight 12
                                 // need 240, so maxScroll is -44 and down does nothing. Text that
                                 // fits never scrolls.
                                 int visibleHeight = screenHeight - 5 - GameScreen2.headerHeight - 8 - 3;
                                 int maxScroll = GameScreen2.helpTexts2.length * GameScreen2.fontHeight - visibleHeight;
                                 if(scene.itemCount < maxScroll) {
                                    scene.itemCount += 10;
                                    scene.itemCount = Math.min(scene.itemCount, maxScroll);
                                    GameScreen2.redraw = true;
                                 }
                              }
                           }

                           // Keeps redrawing while a loading dialog (type other than 99) is in its
                           // first two frames.
                           if(scene.flag != 0 && scene.flag == 3 && GameScreen2.currentDialog.type != 99 && GameScreen2.currentDialog.loading && GameScreen2.currentDialog.frame < 2) {
                              GameScreen2.redraw = true;
                           }
                           break;
                        case 5:
                           scene.connect();
                           break;
                        case 6:
                           scene.handleTextInput();
                           break;
                        case 9:
                           if(isKeyHit(18, true)) {
                              setScene((GameScreen2)null);
                           }
                           break;
                        case 11:
                           if(isKeyHit(0, true)) {
                              if(scene.itemCount > 0) {
                                 scene.itemCount -= 10;
                                 scene.itemCount = scene.itemCount > 0 ? scene.itemCount : 0;
                              }
                           } else if(isKeyHit(1, true)) {
                              int visibleHeight = screenHeight - GameScreen2.headerHeight - 3 - GameScreen2.ROW_LIMIT - 5 - 6 - 2;
                              int maxScroll = scene.lineCount * GameScreen2.fontHeight - visibleHeight;
                              if(scene.itemCount < maxScroll) {
                                 scene.itemCount += 10;
                                 scene.itemCount = Math.min(scene.itemCount, maxScroll);
                              }
                           } else if(isKeyHit(2, true)) {
                              if(scene.menuIndex == 1) {
                                 scene.menuIndex = 0;
                                 scene.buildDetailRows(scene.menuIndex);
                              }
                           } else if(isKeyHit(3, true)) {
                              if(scene.menuIndex == 0) {
                                 scene.menuIndex = 1;
                                 scene.buildDetailRows(scene.menuIndex);
                              }
                           } else if(isKeyHit(10, true)) {
                              setScene((GameScreen2)null);
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  }

                  // With a scene open, a repaint happens only when the scene asked for one.
                  repaintPending = GameScreen2.redraw;
               } else if(!dirty) {
                  if(encounterStep >= 0) {
                     screen.updateBattleState();
                  } else {
                     byte taskResult;
                     // Task results 1 and 3 skip the whole world update for this frame. Result 2
                     // skips only updateMenus.
                     if((taskResult = processNextTask(false)) != 1 && taskResult != 3) {
                        if(taskResult != 2) {
                           updateMenus();
                        }

                        // Auto-run needs autoPlay, a party that is not disbanded, and a nonzero
                        // battleState2. The negated test below gates the manual commands, so each
                        // frame runs exactly one of the two.
                        if(autoPlay && !disbanded && battleState2 != 0) {
                           actionQueue.setAutoRun(true);
                        } else {
                           actionQueue.setAutoRun(false);
                        }

                        player.updateAi(frameTime, screen);
                        if(effects != null) {
                           for(int index = 0; index < effects.length; ++index) {
                              effects[index].update(frameTime, screen);
                           }
                        }

                        if(sprites != null) {
                           for(int index = 0; index < sprites.length; ++index) {
                              sprites[index].update(frameTime, screen);
                           }
                        }

                        Enumeration drawables = drawableById.elements();

                        while(drawables.hasMoreElements()) {
                           Unit unit;
                           // Only layer-0 drawables are updated here.
                           if((unit = (Unit)drawables.nextElement()).layer == 0) {
                              unit.update(frameTime, screen);
                           }
                        }

                        if(autoPlay) {
                           updateAutoPlay();
                        }

                        // size() is read on every pass, so particles added during an update are
                        // updated in the same frame.
                        for(int index = 0; index < particles.size(); ++index) {
                           ((Unit)particles.elementAt(index)).update(frameTime, screen);
                        }

                        // The camera is clamped after every unit has moved.
                        clampCamera();
                        if(!autoPlay || disbanded || battleState2 == 0) {
                           updateChasers();
                           handleSkillCommands();
                           handleResourceCommands();
                        }
                     }
                  }
               }
            } finally {
               // These run even when the update above throws, before the outer catch gets the
               // error.
               updateTimers();
               checkIdleTimeout();
               updateThrottle();
               updateMessageScroll();
            }

            // The back buffer is built only once, when all the conditions hold. gc runs first to
            // free memory for the image. Example: with bufferTilesW 64, tileWidth 16 and
            // screenWidth 240, the buffer is 4 tiles wide and centred at (240-64)/2 = 88. cameraX
            // 100 gives 188, rounded down to 176, so the start column is 11.
            if(!bufferReady && GameScreen2.connected && encounterStep < 0 && mapReady && dragging && backBuffer == null) {
               System.gc();
               bufferTileCountX = bufferTilesW / tileWidth;
               bufferTileCountY = bufferHeight / tileHeight;
               lastCameraX = (screenWidth - bufferTilesW) / 2;
               lastCameraY = (screenHeight - bufferHeight) / 2;
               bufferOffsetX = (cameraX + lastCameraX) / tileWidth * tileWidth;
               bufferOffsetY = (cameraY2 + lastCameraX) / tileHeight * tileHeight;
               bufferStartCol = bufferOffsetX / tileWidth;
               bufferStartRow = bufferOffsetY / tileHeight;
               backBuffer = Image.createImage(bufferTilesW, bufferHeight);
            }

            // eventFlag is cleared at the top of every frame, so the state is sent at most once
            // per frame.
            if(EventManager.eventFlag) {
               sendSaveState(false);
            }

            if(repaintPending || needsRestore) {
               this.repaint();
               this.serviceRepaints();
            }

            // lastTime counts frames, not milliseconds.
            ++lastTime;
            frameTime = System.currentTimeMillis() - frameStart;
            // A moveTimer of -1 means no timer is running. Example: 200 with 50 ms frames counts
            // as 75 per frame, giving 125, then 50, then -25, and it is reset to -1 after three
            // frames.
            if(player != null && Combatant.moveTimer != -1) {
               // a frame counts at least 75 ms
               if(frameTime < 75L) {
                  Combatant.moveTimer -= 75;
               } else {
                  Combatant.moveTimer = (int)((long)Combatant.moveTimer - frameTime);
               }

               if(Combatant.moveTimer <= 0) {
                  Combatant.moveTimer = -1;
               }
            }
         } catch (Throwable error) {
            // Any error in a frame is swallowed and the loop keeps its pacing. frameTime still
            // holds the last completed frame's value here.
            if(frameTime < 75L) {
               try {
                  Thread.sleep(75L - frameTime);
               } catch (InterruptedException interrupted) {
               }
            } else {
               try {
                  Thread.sleep(1L);
               } catch (InterruptedException interrupted) {
               }
            }

            continue;
         }

         // keep a frame length of about 75 ms
         if(frameTime < 75L) {
            try {
               Thread.sleep(75L - frameTime);
            } catch (InterruptedException interrupted) {
            }
         } else {
            // An over-long frame still sleeps 1 ms so other threads get to run.
            try {
               Thread.sleep(1L);
            } catch (InterruptedException interrupted) {
            }
         }
      }

   }

   /**
    * Brings this canvas back to the front if another displayable is showing. A null scene returns
    * control to the world update.
    */
   public static void setScene(GameScreen2 scene) {
      if(instance != null && !instance.isShown()) {
         display.setCurrent(instance);
      }

      currentScene = scene;
      System.gc();
   }

   /**
    * Requires a non-null player while connected. Each frame adds at least 75 ms to idleMs, and the
    * 10000 limit stays inside the short range. A report is also sent after moving more than 50
    * from the last reported position, or after a map change.
    */
   private static void checkIdleTimeout() {
      if(GameScreen2.connected) {
         boolean trigger = false;
         idleMs = (short)(idleMs + (int)(frameTime < 75L ? 75L : frameTime));
         if(idleMs > 10000 || Math.abs(Combatant.lastPosX - player.posX) > 50 || Math.abs(Combatant.lastPosY - player.posY) > 50 || Combatant.lastMapKey != currentMapKey) {
            trigger = true;
         }

         if(trigger) {
            sendBattleStart();
         }
      }

   }

   /**
    * Capture timers count down in milliseconds, at least 75 per frame. Putting a new value under
    * an existing key does not change the key set being enumerated.
    */
   private static void updateTimers() {
      if(captureTimes != null) {
         Enumeration keys = captureTimes.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            int remaining;
            if((remaining = ((Integer)captureTimes.get(key)).intValue()) > 0) {
               long step = frameTime < 75L ? 75L : frameTime;
               captureTimes.put(key, new Integer((int)((long)remaining - step)));
            }
         }

         for(int index = 0; sprites != null && index < sprites.length; ++index) {
            Unit unit;
            Integer timer;
            int remaining;
            // A sprite whose timer has run out becomes active again at path step 1, and its timer
            // entry is removed.
            if((unit = sprites[index]) != null && (timer = (Integer)captureTimes.get(new Integer(unit.serial))) != null && (remaining = timer.intValue()) <= 0) {
               unit.active = true;
               unit.pathIndex = 1;
               unit.pathStep = 1;
               if(unit.path != null) {
                  // A timer of -2 keeps the current position. Any other value resets the unit to
                  // the first path point.
                  if(remaining != -2) {
                     // the first path entry packs x in the high and y in the low 16 bits
                     int packed = ((Integer)unit.path.elementAt(0)).intValue();
                     // Example: 0x00640032 gives x 100 and y 50. y is read unsigned from the low
                     // half, and x keeps the sign of the high half.
                     unit.posX = packed >> 16;
                     unit.posY = packed & 0xffff;
                  }

                  // A zero tileWidth means no map is loaded, so tile coordinates are skipped
                  // rather than dividing by zero.
                  if(tileWidth != 0) {
                     unit.tileX = (byte)(unit.posX / tileWidth);
                     unit.tileY = (byte)(unit.posY / tileHeight);
                  }
               }

               captureTimes.remove(new Integer(unit.serial));
            }
         }

      }
   }

   /**
    * Returns the packet's request id, or -1 when writing the packet fails.
    */
   public static int sendStringRequest(String text) {
      int requestId = -1;
      Packet packet = new Packet((byte)81);

      try {
         packet.writeString(text);
         packet.finish();
         GameScreen2.sendPacket(packet);
         requestId = packet.requestId;
      } catch (IOException e) {
      }

      return requestId;
   }

   /**
    * Layout depends on item.type. Types 0 and 2 send the id and amount, type 1 sends the name and
    * amount, and type 3 sends the id and subId and ignores amount. Other types send only the
    * action. Returns -1 on failure.
    */
   public static int sendItemRequest(Item item, byte action, int amount) {
      int requestId = -1;

      try {
         Packet packet;
         (packet = new Packet((byte)33)).writeByte(action);
         switch(item.type) {
         case 0:
         case 2:
            packet.writeByte(item.type);
            packet.writeInt(item.id);
            packet.writeInt(amount);
            break;
         case 1:
            packet.writeByte((byte)1);
            packet.writeString(item.name);
            packet.writeInt(amount);
            break;
         case 3:
            packet.writeByte(item.type);
            packet.writeInt(item.id);
            packet.writeInt(item.subId);
            break;
         default:
            break;
         }

         packet.finish();
         GameScreen2.sendPacket(packet);
         requestId = packet.requestId;
      } catch (IOException e) {
      }

      return requestId;
   }

   public static void sendNameRequest(byte kind, String name) {
      Packet packet = new Packet((byte)41);

      try {
         packet.writeInt(chatIndex);
         packet.writeByte(kind);
         packet.writeString(name);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }
   }

   public static void sendRequestByte(byte value) {
      Packet packet = new Packet((byte)44);

      try {
         packet.writeInt(chatIndex);
         packet.writeInt(0);
         packet.writeByte(value);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }

   }

   public static void sendCodeRequest(int code) {
      Packet packet = new Packet((byte)64);

      try {
         packet.writeInt(code);
         packet.writeInt(player.power);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }

   }

   public static void sendTextCommand(int target, String text) {
      Packet packet = new Packet((byte)63);

      try {
         packet.writeByte((byte)0);
         packet.writeString(text);
         packet.writeInt(target);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }

   }

   /**
    * Blank or all-space text is not sent.
    */
   public static void sendMessageTo(int target, String text) {
      if(text.trim().length() > 0) {
         Packet packet = new Packet((byte)72);

         try {
            packet.writeInt(0);
            packet.writeString("");
            packet.writeInt(target);
            packet.writeString(text);
            packet.finish();
            GameScreen2.sendPacket(packet);
         } catch (IOException e) {
         }
      }

   }

   /**
    * 16 bytes hold 8 slots of two bytes each. statIds and statIndexes must both stay at 8 entries.
    */
   public static void sendSlotConfig() {
      byte[] data = new byte[16];

      // pairs of (id, index) per slot
      for(int index = 0; index < statIds.length; ++index) {
         data[index << 1] = statIds[index];
         data[(index << 1) + 1] = statIndexes[index];
      }

      try {
         Packet packet;
         (packet = new Packet((byte)73)).writeBytes(data);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }

   }

   /**
    * Shows one message at a time, inbox before outbox. The offset moves 1 pixel per frame, since
    * menuStateC is reset right after it is raised. The line is dropped once it has scrolled past
    * all wrapped lines. needsRestore forces one more repaint after the last message, to clear it
    * from the screen.
    */
   private static void updateMessageScroll() {
      if(logLines == null) {
         ItemTemplate message;
         if((message = findPendingMessage(inbox)) == null && (message = findPendingMessage(outbox)) == null) {
            if(needsRestore) {
               repaintPending = true;
            }

            needsRestore = false;
            return;
         }

         logLines = wrapText(new StringBuffer().append(message.labels[0]).append("：").append(message.labels[1]).toString(), screenWidth - 20, GameScreen2.font);
         lineColor = Sprite.PALETTE[message.values[3]];
         lineOffset = -lineHeight + GameScreen2.font.getHeight() / 2;
         menuStateC = 0;
         needsRestore = true;
      }

      ++menuStateC;
      if(menuStateC > 0) {
         menuStateC = 0;
         ++lineOffset;
      }

      if(lineOffset > logLines.length * GameScreen2.font.getHeight()) {
         logLines = null;
      }

   }

   /**
    * The list never exceeds 21 entries. At 21 the oldest is dropped before adding, and at 20 the
    * new entry makes 21.
    */
   public static void addMessage(Vector messages, ItemTemplate message) {
      if(messages.size() > 20) {
         messages.removeElementAt(0);
      }

      messages.addElement(message);
   }

   public static void putNameEntry(Integer id, String name) {
      cachedUnits.put(id, name);
   }

   public static void putOfflineEntry(Integer id, short level, String name) {
      playerStatusTable.put(id, new String[]{name, "离线", String.valueOf(level)});
   }

   /**
    * Only updates ids already in the table; unknown ids are ignored. The stored array is changed
    * in place.
    */
   public static void updateOnlineStatus(int id, short level, boolean online, boolean updateLevel) {
      Integer key = new Integer(id);
      String[] status;
      if((status = (String[])playerStatusTable.get(key)) != null) {
         if(online) {
            status[1] = "在线";
         } else {
            status[1] = "离线";
         }

         if(updateLevel) {
            status[2] = String.valueOf(level);
         }
      }
   }

   /**
    * Hashtable order is not defined and can change when entries are added, so a position only
    * holds while the table is unchanged. An out-of-range or negative position returns null.
    */
   public static Object getEntryAt(Hashtable table, int position, boolean useKeys) {
      Object result = null;
      if(position < table.size()) {
         Enumeration entries;
         if(useKeys) {
            entries = table.keys();
         } else {
            entries = table.elements();
         }

         int index = 0;

         while(entries.hasMoreElements()) {
            Object entry = entries.nextElement();
            if(index == position) {
               result = entry;
               break;
            }

            ++index;
         }
      }

      return result;
   }

   /**
    * Anchor 24 is TOP|RIGHT and 16777215 is white. Active titles are stacked down the right edge.
    */
   private static void drawMessages(Graphics graphics) {
      int y = 0;

      for(int index = 0; index < messageSlots.length; ++index) {
         if(messageSlots[index] == 1) {
            drawText(graphics, messageTitles[index], screenWidth, y, 24, 16777215);
            y += GameScreen2.lineHeight;
         }
      }

   }

   /**
    * Returns the first message not yet shown and marks it shown (values[4] goes from 0 to 1).
    * Returns null when every message has been shown.
    */
   private static ItemTemplate findPendingMessage(Vector messages) {
      ItemTemplate message = null;

      for(int index = 0; index < messages.size(); ++index) {
         message = (ItemTemplate)messages.elementAt(index);
         if(message.values[4] == 0) {
            message.values[4] = 1;
            break;
         }

         message = null;
      }

      return message;
   }
}
