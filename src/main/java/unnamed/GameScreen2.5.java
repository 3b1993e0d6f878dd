/*
 * Connects to the game service, takes input from LCDUI forms and draws a minimap overlay, sharing
 * almost all state through static fields with GameScreen. loadConfig and loadServerList fetch data
 * over HTTP. parseServerList turns the server reply into three parallel static arrays: serverNames
 * for the groups, cachedTables for each group's addresses and ids for each address's priority.
 * commandAction reads the fields of the form the user confirmed into statics such as account,
 * charName and fieldTexts, sets cursorY and statusText on the instance, and hands the display back
 * to GameScreen.instance. drawMinimap is a stateless draw call that reads the player, sprites and
 * effects from GameScreen.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen2 implements Runnable, CommandListener {
   public static final Font font;
   public static final int ROW_LIMIT;
   public static final int COLUMN_LIMIT;
   public static Vector messageQueue;
   Image image = null;
   public static boolean busy;
   String[] lines = null;
   int offset;
   private static String[] commandLabels2;
   public static final String[] commandLabels;
   public byte screenType;
   public String statusText = "";
   public int menuIndex;
   public int cursorY;
   int scrollY;
   int itemCount;
   int pageSize;
   public Thread thread;
   public Form form;
   public static String title;
   int selection;
   public static String[] serverNames;
   /**
    * Address strings per server group, indexed [group][entry] in step with ids; both are rebuilt
    * together by parseServerList and emptied by resetServers.
    */
   private static String[][] cachedTables;
   /**
    * Priority byte for each address in cachedTables at the same indices; lower values sort
    * earlier.
    */
   private static byte[][] ids;
   private static String serverMessage;
   public static String errorSuffix;
   private boolean closed = false;
   public static long lastTime;
   public static long waitTime;
   private static String address;
   private static String confirmPassword;
   public static String account;
   public static String accountPassword;
   public static String charName;
   private static int errorCount;
   public static boolean loggedIn;
   public boolean visible = true;
   private static final String[] textTable;
   static final int[] colorTable;
   private static String appId;
   private static String fallbackUrl;
   /**
    * Holds the fallback download once it has succeeded; being non-null is what makes later
    * loadConfig calls return at once.
    */
   public static byte[] buffer;
   public byte mode = 1;
   /**
    * Trimmed text of each field from the screenType 4 form, written by commandAction; its length
    * decides how many form items are read.
    */
   private static String[] fieldTexts;
   /**
    * Outcome of the screenType 4 form: 2 after a BACK command, 3 after any other command once
    * fieldTexts is filled.
    */
   private static byte pageIndex2;
   private static int[][] cells;
   public static boolean hasShadow;
   private static String[][] textRows;
   private static Hashtable cache;

   public static void loadConfig() {
      try {
         // Runs at most once successfully, because buffer is only assigned after the second
         // request has been fully read.
         if(buffer != null) {
            return;
         }

         HttpConnection connection = null;

         // a failure of the first request is ignored
         try {
            int responseCode;
            // The body of this reply is read and then dropped; only the second request's bytes are
            // kept.
            if((responseCode = (connection = Packet.openHttp(appId)).getResponseCode()) == 200) {
               DataInputStream stream = ((InputConnection)connection).openDataInputStream();
               GameScreen.readStream(stream);
               stream.close();
            }
         } catch (Exception e) {
         }

         try {
            int responseCode;
            // Any status other than 200 or 302 fails the whole load; the IOException reaches the
            // outer catch and goes through rethrow.
            if((responseCode = (connection = Packet.openHttp(fallbackUrl)).getResponseCode()) != 200 && responseCode != 302) {
               throw new IOException();
            }

            DataInputStream stream = ((InputConnection)connection).openDataInputStream();
            buffer = GameScreen.readStream(stream);
            stream.close();
         } finally {
            if(connection != null) {
               try {
                  connection.close();
               } catch (IOException e) {
               }
            }

         }
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }

   }

   /**
    * Needs appId to be set; on return serverNames holds at least one group, otherwise an exception
    * with a message for the user is raised through rethrow.
    */
   private static void loadServerList() {
      try {
         HttpConnection connection = null;
         String error = null;

         try {
            boolean found = false;

            // Two attempts are made, but a bad status code throws at once and is not retried; only
            // a reply that does not look like a server list leads to the second attempt.
            for(int attempt = 0; attempt < 2; ++attempt) {
               (connection = Packet.openHttp(appId)).setRequestMethod("GET");
               int responseCode;
               if((responseCode = connection.getResponseCode()) != 200 && responseCode != 302) {
                  throw new IOException();
               }

               DataInputStream stream = ((InputConnection)connection).openDataInputStream();
               byte[] data = GameScreen.readStream(stream);

               String text;
               try {
                  text = new String(data, "UTF-8");
               } catch (Exception e) {
                  // A reply that can't be decoded is given text containing "xml", so the test
                  // below rejects it like a markup page.
                  text = "xml";
               }

               stream.close();
               // a reply containing xml or wml is not taken as a server list
               if(text.indexOf("xml") < 0 && text.indexOf("wml") < 0) {
                  String firstLine = text;
                  int newline;
                  if((newline = text.indexOf("\n")) > 0) {
                     firstLine = text.substring(0, newline);
                  }

                  // Only the first line is checked for '='; the whole text is then parsed.
                  if(firstLine.indexOf("=") >= 0) {
                     error = parseServerList(text);
                     found = true;
                     break;
                  }
               }
            }

            if(found == false) {
               throw new IOException();
            }
         } catch (Exception e) {
            // Every failure inside, including the reply never being accepted, is replaced by one
            // generic error message, so the cause is lost here.
            throw new Exception("取服务器列表出错");
         } finally {
            if(connection != null) {
               try {
                  connection.close();
               } catch (IOException e) {
               }
            }

         }

         // A parsed "none=" reply leaves serverNames empty and returns the server's message, which
         // is shown in preference to the default message.
         if(serverNames.length == 0) {
            if(error != null) {
               throw new Exception(error);
            }

            throw new Exception("没有可用服务器");
         }
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   private static void resetServers() {
      // Empty arrays rather than null, so callers can test serverNames.length without a null
      // check.
      serverNames = new String[0];
      cachedTables = new String[0][];
      ids = new byte[0][];
      serverMessage = "";
   }

   /**
    * Returns a message for the user only for the "none=" case; in every other case it returns null
    * and leaves the arrays filled or emptied.
    */
   private static String parseServerList(String text) {
      if(text.trim().length() == 0) {
         resetServers();
         return null;
      } else if(text.indexOf("none=") >= 0) {
         String message;
         int newline;
         // Takes the text after "none=" up to the next newline; for "none=closed\nx" the message
         // is "closed".
         if((newline = (message = text.substring(text.indexOf("none=") + "none=".length())).indexOf("\n")) >= 0) {
            message = message.substring(0, newline);
         }

         resetServers();
         return message;
      } else {
         // one server group per '=' sign
         int count = 0;
         String rest = text;

         // Counts '=' signs by cutting the string after each one; "A=h1,1\nB=h2,0" gives count 2.
         for(int index = text.indexOf(61); index >= 0; index = (rest = rest.substring(index + 1)).indexOf(61)) {
            ++count;
         }

         serverNames = new String[count];
         cachedTables = new String[count][];
         ids = new byte[count][];
         String remaining = text;

         for(int i = 0; i < count; ++i) {
            int newline;
            // Splits the text into count lines; if there are fewer newlines than '=' signs, the
            // remaining entries keep the whole rest of the text.
            if((newline = remaining.indexOf(10)) >= 0) {
               serverNames[i] = remaining.substring(0, newline);
               remaining = remaining.substring(newline + 1);
            } else {
               serverNames[i] = remaining;
            }
         }

         // each line is "name=address,priority,address,priority..."
         for(int i = 0; i < serverNames.length; ++i) {
            String line;
            int equals = (line = serverNames[i].trim()).indexOf(61);
            // Assumes each line contains '='; a line without one makes substring throw.
            serverNames[i] = line.substring(0, equals);
            String entries = line.substring(equals + 1);
            String cursor = entries;
            String scan = entries;
            int comma = entries.indexOf(44);

            int pairs;
            // Counts address,priority pairs by stepping over two commas each turn; for "h1,1,h2,2"
            // the scan goes to "1,h2,2", "h2,2", "2", which gives 2 pairs.
            for(pairs = 0; comma >= 0; ++pairs) {
               scan = scan.substring(comma + 1);
               comma = scan.indexOf(44);
               if(comma >= 0) {
                  scan = scan.substring(comma + 1);
                  comma = scan.indexOf(44);
               }
            }

            cachedTables[i] = new String[pairs];
            ids[i] = new byte[pairs];

            for(int j = 0; j < pairs; ++j) {
               int addressEnd = cursor.indexOf(44);
               cachedTables[i][j] = cursor.substring(0, addressEnd);
               int priorityEnd;
               // A priority ends at the next comma, or at the end of the line for the last pair;
               // the value is cut to a byte.
               if((priorityEnd = (cursor = cursor.substring(addressEnd + 1)).indexOf(44)) >= 0) {
                  ids[i][j] = (byte)Integer.parseInt(cursor.substring(0, priorityEnd));
                  cursor = cursor.substring(priorityEnd + 1);
               } else {
                  ids[i][j] = (byte)Integer.parseInt(cursor);
               }
            }
         }

         byte[] saved;
         String lastServer = null;
         // Record 4 of "itimes_data" holds the server used last time, stored as UTF text.
         if((saved = GameScreen.loadRecord("itimes_data", (byte)4)) != null) {
            lastServer = GameScreen.decodeUtf(saved);
         }

         // the saved server is moved forward, the others are ordered by priority
         for(int i = 0; i < serverNames.length; ++i) {
            for(int first = 0; first < cachedTables[i].length - 1; ++first) {
               for(int second = first + 1; second < cachedTables[i].length; ++second) {
                  // The saved server is moved forward unless its priority is 3, and it is never
                  // moved back by the priority rule.
                  if(lastServer != null && cachedTables[i][second].equals(lastServer) && ids[i][second] != 3) {
                     swapServers(i, first, second);
                  } else if(ids[i][first] > ids[i][second] && (lastServer == null || !cachedTables[i][second].equals(lastServer)) && !cachedTables[i][second].startsWith("http")) {
                     swapServers(i, first, second);
                  }
               }
            }
         }

         return null;
      }
   }

   private static void swapServers(int group, int first, int second) {
      byte priority = ids[group][first];
      String host = cachedTables[group][first];
      ids[group][first] = ids[group][second];
      cachedTables[group][first] = cachedTables[group][second];
      ids[group][second] = priority;
      cachedTables[group][second] = host;
   }

   private static void resetSession() {
      // A death notice is queued only for a live player outside PVP; the clearing below always
      // runs.
      if(GameScreen.player.isAlive() && !GameScreen.isPvpMode) {
         // Packs formatVersion into the high bits and the low four bits of packageRevision: 3 and
         // 18 give 48 | 2 = 50.
         short location = (short)(GameScreen.formatVersion << 4 | GameScreen.packageRevision & 15);
         byte hover = GameScreen.hoverIndex;
         byte flag = GameScreen.mapFlag;
         String message = "你已死亡, 稍后传送回复活点...";
         GameScreen.player.setState((byte)0);
         Combatant.frameSlots = null;
         ItemTemplate item = new ItemTemplate(37, 5, 1);
         item.params[0] = 4000;
         item.params[1] = location;
         item.params[2] = hover;
         item.params[3] = flag;
         item.params[4] = 0;
         // The notice text is wrapped to a width of 72 with the shared font before the task is
         // queued.
         item.textLines = GameScreen.wrapText(message, 72, font);
         GameScreen.addTask(item);
      }

      GameScreen screen = GameScreen.instance;
      GameScreen.player.rebuildStats();
      // Player stats are rebuilt before the screen state is reset, and the scene is then cleared
      // so the game canvas owns the display again.
      screen.resetState();
      GameScreen.setScene((GameScreen2)null);
      GameScreen.dragging = GameScreen.prevTeamedAlt;
      GameScreen.tableCache = null;
      GameScreen.npcSprite = null;
      Combatant.spriteCache[0] = null;
      Combatant.spriteCache[1] = null;
      GameScreen.resetView();
   }

   public final void commandAction(Command command, Displayable displayable) {
      Form currentForm = (Form)displayable;
      // Assumes the form holds at least fieldTexts.length items, each a TextField.
      if(this.screenType == 4) {
         // Command type 2 is Command.BACK: the entered text is not read, so fieldTexts keeps its
         // earlier values.
         if(command.getCommandType() == 2) {
            pageIndex2 = 2;
         } else {
            for(int i = 0; i < fieldTexts.length; ++i) {
               TextField field = (TextField)currentForm.get(i);
               fieldTexts[i] = field.getString().trim();
               // '#' is replaced by a space
               String text = fieldTexts[i];
               int index = text.indexOf("#");

               while(index >= 0) {
                  // Rebuilds the string one '#' at a time, so "a#b#c" becomes "a b c".
                  text = (new StringBuffer()).append(text.substring(0, index)).append(" ").append(text.substring(index + 1)).toString();
                  index = text.indexOf("#");
               }

               fieldTexts[i] = text;
               // Constraint 2 is TextField.NUMERIC; an empty numeric field is stored as "0" so a
               // later number parse gets a value.
               if(field.getConstraints() == 2 && fieldTexts[i].length() == 0) {
                  fieldTexts[i] = "0";
               }
            }

            pageIndex2 = 3;
         }

         GameScreen.display.setCurrent(GameScreen.instance);
      } else if(this.form != null) {
         // The other forms are told apart by comparing the static title with label strings, so
         // title must match the form that was shown.
         String currentTitle = title;
         String label = command.getLabel();
         if(this.screenType == 12) {
            // commandLabels2[3] is the cancel label used by every form below; on this screen
            // cancelling clears inputText and still sets gameOver.
            if(label.equals(commandLabels2[3])) {
               this.form = null;
               GameScreen.gameOver = true;
               GameScreen.inputText = "";
               GameScreen.display.setCurrent(GameScreen.instance);
            } else if(label.equals("完成")) {
               GameScreen.inputText = ((TextField)currentForm.get(0)).getString();
               GameScreen.gameOver = true;
               GameScreen.display.setCurrent(GameScreen.instance);
            }
         } else if(currentTitle.equals(commandLabels2[1])) {
            if(label.equals(commandLabels2[3])) {
               this.form = null;
               this.cursorY = 0;
               GameScreen.display.setCurrent(GameScreen.instance);
            } else if(label.equals(commandLabels2[1])) {
               // The inner test repeats the outer one, so cursorY is set to 2 here; the account
               // and password go to records 1 and 2 of "itimes_data".
               account = ((TextField)currentForm.get(0)).getString();
               accountPassword = ((TextField)currentForm.get(1)).getString();
               this.statusText = "正在连接";
               this.form = null;
               if(label.equals(commandLabels2[1])) {
                  this.cursorY = 2;
               } else {
                  this.cursorY = 4;
               }

               GameScreen.display.setCurrent(GameScreen.instance);
               GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(account), (byte)1);
               GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(accountPassword), (byte)2);
            }
         } else if(currentTitle.equals(commandLabels2[8])) {
            if(label.equals(commandLabels2[3])) {
               this.form = null;
               this.cursorY = 0;
               GameScreen.display.setCurrent(GameScreen.instance);
            } else if(label.equals(commandLabels2[8])) {
               // The three register fields are read in form order into account, address and
               // confirmPassword; cursorY 4 is the step that follows.
               String first = ((TextField)currentForm.get(0)).getString().trim();
               String second = ((TextField)currentForm.get(1)).getString().trim();
               String third = ((TextField)currentForm.get(2)).getString().trim();
               account = first;
               address = second;
               confirmPassword = third;
               this.statusText = "正在注册";
               this.cursorY = 4;
               this.form = null;
               GameScreen.display.setCurrent(GameScreen.instance);
            }
         } else if(currentTitle.equals((new StringBuffer()).append(commandLabels2[13]).append(commandLabels2[12]).toString())) {
            if(label.equals(commandLabels2[3])) {
               this.form = null;
               this.cursorY = 11;
               GameScreen.display.setCurrent(GameScreen.instance);
            } else if(label.equals(commandLabels2[13])) {
               String name = ((TextField)currentForm.get(0)).getString().trim();
               int selectedIndex = ((ChoiceGroup)currentForm.get(1)).getSelectedIndex();
               // An empty name shows a warning over the form and keeps the form open, so the user
               // can retry without losing the input.
               if(name.length() == 0) {
                  Alert alert = new Alert("警告", "角色名错误", null, AlertType.WARNING);
                  GameScreen.display.setCurrent(alert, this.form);
                  return;
               }

               charName = name;
               // The chosen index of the second item is kept in errorCount.
               errorCount = selectedIndex;
               this.statusText = "正在创建角色";
               this.cursorY = 12;
               this.form = null;
               GameScreen.display.setCurrent(GameScreen.instance);
            }
         } else if(currentTitle.equals(commandLabels[19])) {
            this.form = null;
            String text = ((TextField)currentForm.get(0)).getString().trim();
            int selectedIndex = ((ChoiceGroup)currentForm.get(1)).getSelectedIndex();
            if(label.equals("发送")) {
               GameScreen.chatInput = null;
               GameScreen.chatChoiceIndex = selectedIndex;
               // The chosen index maps to a negative channel: index 0 sends on -1 and index 2 on
               // -3.
               GameScreen.sendMessageTo(-(selectedIndex + 1), text);
            } else {
               // Any command other than sending keeps the text as a draft in chatInput and sends
               // nothing.
               GameScreen.chatInput = text;
               GameScreen.chatChoiceIndex = selectedIndex;
            }

            GameScreen.dirty = false;
            this.form = null;
            GameScreen.setScene((GameScreen2)null);
            GameScreen.display.setCurrent(GameScreen.instance);
         } else if(currentTitle.equals(commandLabels[20])) {
            this.form = null;
            String text = ((TextField)currentForm.get(0)).getString().trim();
            ChoiceGroup group;
            String target = (group = (ChoiceGroup)currentForm.get(1)).getString(group.getSelectedIndex());
            if(label.equals("发送")) {
               GameScreen.chatInput = null;
               // Sends to channel -8 with "/" and the name picked in the ChoiceGroup in front of
               // the text, so picking "bob" and typing "hi" sends "/bob hi".
               GameScreen.sendMessageTo(-8, "/" + target + " " + text);
            } else {
               GameScreen.chatInput = text;
            }

            GameScreen.dirty = false;
            this.form = null;
            GameScreen.setScene((GameScreen2)null);
            GameScreen.display.setCurrent(GameScreen.instance);
         }
      }
   }

   public static void drawMinimap(Graphics graphics) {
      int width;
      int height;
      // Outside battle the drawn area is capped by GameScreen.selectedIndex and GameScreen.cameraY
      // as well as the map size.
      if(GameScreen.battleState == 0) {
         width = Math.min(GameScreen.mapCols, GameScreen.selectedIndex);
         height = Math.min(GameScreen.currentMapId, GameScreen.cameraY);
      } else {
         width = GameScreen.mapCols;
         height = GameScreen.currentMapId;
         // When tiles are wider than tall, x values are doubled so one column covers two pixels
         // and the map keeps its shape.
         if(GameScreen.tileWidth > GameScreen.tileHeight) {
            width = GameScreen.mapCols << 1;
         }
      }

      graphics.setColor(GameScreen.highlightColor);
      int playerX = GameScreen.player.getScreenCol();
      short playerY = GameScreen.player.getScreenRow();
      int centerX = GameScreen.player.getScreenCol();
      short centerY = GameScreen.player.getScreenRow();
      if(GameScreen.tileWidth > GameScreen.tileHeight) {
         playerX = GameScreen.player.getScreenCol() << 1;
         centerX = GameScreen.player.getScreenCol() << 1;
      }

      // top-left of the 64x64 view, kept inside the map
      int left = centerX - 32;
      int top = centerY - 32;
      // The 64-pixel view is pushed back inside the map: with width 100 and centerX 90, left
      // starts at 58 and is moved to 36. Clamping to zero comes last, so on a map narrower than 64
      // the view starts at 0.
      if(centerX + 32 > width) {
         left = width - 64;
      }

      if(centerY + 32 > height) {
         top = height - 64;
      }

      if(left < 0) {
         left = 0;
      }

      if(top < 0) {
         top = 0;
      }

      // The box shrinks to the map on small maps and is centred on the screen; the rectangle is
      // drawn one pixel outside so the clip keeps markers off the border.
      int boxWidth = width > 64 ? 64 : width;
      int boxHeight = height > 64 ? 64 : height;
      int boxX = (GameScreen.screenWidth - boxWidth) / 2;
      int boxY = (GameScreen.screenHeight - boxHeight) / 2;
      graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
      graphics.setClip(boxX, boxY, boxWidth, boxHeight);
      // The player marker switches between black and white on each change of GameScreen.lastTime,
      // so it blinks.
      graphics.setColor(GameScreen.lastTime % 2L == 0L ? 0 : 16777215);
      if(GameScreen.battleState == 0) {
         graphics.fillRect(playerX + boxX - left, playerY + boxY - top, 3, 3);
      } else if(GameScreen.battleState == 1) {
         // In battleState 1 markers shift up and left so the 3x3 dot is centred on the position.
         graphics.fillRect(playerX + boxX - left - 1, playerY + boxY - top - 2, 3, 3);
      }

      for(int i = 0; i < GameScreen.sprites.length; ++i) {
         Unit unit;
         // Only active sprites with a nonzero sightRange are drawn, all in red.
         if((unit = GameScreen.sprites[i]).active && unit.sightRange != 0) {
            int x = unit.tileX + boxX;
            int y = unit.tileY + boxY;
            graphics.setColor(16711680);
            if(GameScreen.tileWidth > GameScreen.tileHeight) {
               x = (unit.tileX << 1) + boxX;
            }

            x -= left;
            y -= top;
            if(GameScreen.battleState == 0) {
               graphics.fillRect(x, y, 3, 3);
            } else if(GameScreen.battleState == 1) {
               graphics.fillRect(x - 2, y - 2, 3, 3);
            }
         }
      }

      for(int i = 0; i < GameScreen.effects.length; ++i) {
         Unit unit;
         if((unit = GameScreen.effects[i]).active) {
            int x = unit.tileX + boxX;
            int y = unit.tileY + boxY;
            // The colour is picked by tier; a tier outside 0 to 3 keeps whatever colour was set
            // last.
            switch(unit.tier) {
            case 0:
               graphics.setColor(255);
               break;
            case 1:
               graphics.setColor(16750848);
               break;
            case 2:
               graphics.setColor(8421504);
               break;
            case 3:
               graphics.setColor(16776960);
               break;
            default:
               break;
            }

            if(GameScreen.tileWidth > GameScreen.tileHeight) {
               x = (unit.tileX << 1) + boxX;
            }

            x -= left;
            y -= top;
            if(GameScreen.battleState == 0) {
               graphics.fillRect(x, y, 3, 3);
            } else if(GameScreen.battleState == 1) {
               graphics.fillRect(x - 2, y - 2, 3, 3);
            }
         }
      }

      // The clip is reset to the full screen before the caption, which is drawn above the box.
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // Shows formText with the player's tile position, found by dividing the pixel position by
      // the tile size and cutting to short.
      String text = GameScreen.formText + " (" + (short)(GameScreen.player.posX / GameScreen.tileWidth) + " , " + (short)(GameScreen.player.posY / GameScreen.tileHeight) + ")";
      int textWidth = font.stringWidth(text);
      graphics.setColor(16777215);
      graphics.setFont(font);
      // Anchor 20 is TOP|LEFT, so the text is centred by hand from its measured width.
      graphics.drawString(text, (GameScreen.screenWidth - textWidth) / 2, 10, 20);
   }
}
