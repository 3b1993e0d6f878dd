/*
 * Answers numbered lookups from game state: getValue returns an int and getString returns a
 * String, each chosen by a (kind, idx, sub) triple. Kinds 1 and 99 are fixed switches over static
 * state in GameScreen, Combatant, Item and this class's own fields, with sub usually an index or
 * unit key. Every other kind goes through codeTable, whose packed entries pick a static table, an
 * offset and an access mode. Some lookups read the next value from currentMessage or input, so
 * each such call consumes data and the order of calls matters. Unmatched cases give -1 or null.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.microedition.lcdui.CommandListener;

public final class GameController implements java.lang.Runnable, CommandListener {
   public static final int BASE_VALUE;
   public static final int DEFAULT_VALUE;
   public int state;
   public boolean flag = false;
   /**
    * These four typed table sets are only reached from the codeTable branch of getValue, with
    * types 1 to 4 picking boolTables, byteGrid, shortTables and intTables in that order.
    */
   private static boolean[][] boolTables;
   private static byte[][] byteGrid;
   private static short[][] shortTables;
   private static int[][] intTables;
   private static String[][] cachedTables;
   /**
    * Row 0 holds the items that kind 1 lookups index by sub; any row may be measured through
    * codeTable type 6 with mode 0.
    */
   private static Item[][] dialogGrid;
   /**
    * Read in sequence: getValue kind 1 idx 52 and getString kind 1 idx 53 each take the next
    * value, so callers must request fields in the order they were written.
    */
   private static Packet currentMessage;
   private static byte statusByte;
   public static int bagCount;
   public static String lastNotice;
   public static String textVariable;
   /**
    * Consumed in the same sequential way by getValue idx 72 and getString idx 73 of kind 1.
    */
   private static DataInputStream input;
   private static String[] fieldTexts;
   // Packed entries: type in the top byte, then table index, offset and access mode.
   private static int[][] codeTable;
   public static boolean hasShadow;
   private static boolean fullscreen;
   private static boolean active;
   public static boolean enabled;
   // Time in seconds.
   public static long lastTime;

   /**
    * Branches on kind: kinds 1 and 99 switch on idx and often use sub as an array index or unit
    * key, while every other kind decodes a codeTable entry.
    */
   public static int getValue(byte kind, byte idx, int sub) {
      // Kept when kind 1 or 99 has no case for idx, or when a nested sub switch or a read fails to
      // set a value.
      int result = -1;
      switch(kind) {
      case 1:
         switch(idx) {
         case 13:
            result = statusByte;
            break;
         case 20:
            result = enabled?1:0;
            break;
         case 52:
            switch(sub) {
            case 1:
               // sub picks the read width, 1 boolean, 2 byte, 3 short, 4 int; any other sub reads
               // nothing and leaves -1.
               result = currentMessage.readBoolean()?1:0;
               break;
            case 2:
               result = currentMessage.readByte();
               break;
            case 3:
               result = currentMessage.readShort();
               break;
            case 4:
               result = currentMessage.readInt();
            }
            break;
         case 61:
            // sub indexes row 0 of dialogGrid, so it must lie within that row's length.
            result = dialogGrid[0][sub].quality;
            break;
         case 62:
            result = dialogGrid[0][sub].type;
            break;
         case 63:
            result = dialogGrid[0][sub].id;
            break;
         case 64:
            // Items with type 3 report subId here; all other types report bonus.
            if(dialogGrid[0][sub].type == 3) {
               result = dialogGrid[0][sub].subId;
            } else {
               result = dialogGrid[0][sub].bonus;
            }
            break;
         case 65:
            result = dialogGrid[0][sub].price;
            break;
         case 72:
            // The exception is thrown before result is assigned, so a failed read returns -1.
            try {
               switch(sub) {
               case 1:
                  result = input.readBoolean()?1:0;
                  break;
               case 2:
                  result = input.readByte();
                  break;
               case 3:
                  result = input.readShort();
                  break;
               case 4:
                  result = input.readInt();
               }
               break;
            } catch (IOException e) {
               break;
            }
         case 77:
            result = 15;
            break;
         case 78:
            // Gives a count 15 entries past the material names, while idx 77 gives the fixed 15
            // alone.
            result = 15 + Item.materialNames.length;
            break;
         case 79:
            // Gives 1 when Combatant.findItem, called with true, finds a match for the item and 0
            // when it returns null.
            if(Combatant.findItem(dialogGrid[0][sub], true) != null) {
               result = 1;
            } else {
               result = 0;
            }
            break;
         case 85:
            result = dialogGrid[0][sub].extraCount;
            break;
         case 86:
            result = dialogGrid[0][sub].pending?1:0;
            break;
         case 88:
            result = Item.qualityColors[sub];
         }
         break;
      case 99:
         switch(idx) {
         case 0:
            result = GameScreen.player.power;
            break;
         case 1:
            result = GameScreen.player.exp;
            break;
         case 2:
            result = Combatant.balance;
            break;
         case 3:
            result = GameScreen.player.loyaltyLevel;
            break;
         case 4:
            result = GameScreen.player.hp;
            break;
         case 5:
            result = GameScreen.player.mp;
            break;
         case 6:
            result = GameScreen.player.getStat(4);
            break;
         case 7:
            result = GameScreen.player.getStat(5);
            break;
         case 10:
            result = Combatant.battleSlot;
            break;
         case 12:
            result = GameScreen.mapEnabled?1:0;
            break;
         case 13:
            // Hour of the day from a count of seconds: for lastTime 90000, 90000 % 86400 is 3600
            // and 3600 / 3600 gives 1, with no time zone applied, unlike idx 100.
            result = (int)(lastTime % 86400L / 3600L);
            break;
         case 14:
            result = GameScreen.player.skillIds.length;
            break;
         case 15:
            result = GameScreen.player.skillIds[sub];
            break;
         case 16:
            result = Combatant.prevMenuState;
            break;
         case 18:
            result = Combatant.enabledFlags[sub];
            break;
         case 21:
            try {
               // Takes the first element of the vector returned for skill sub; any exception is
               // printed and leaves -1.
               result = ((Integer)Combatant.getSkill(sub).elementAt(0)).intValue();
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 24:
            result = Combatant.regionNames.length;
            break;
         case 25:
            result = Combatant.regionNames[sub];
            break;
         case 27:
            result = GameScreen.cacheMap.size();
            break;
         case 28:
            // Converts the cacheMap entry at position sub, fetched with flag true, to an int; idx
            // 29 of getString fetches the same position with flag false.
            result = ((Integer)GameScreen.getEntryAt(GameScreen.cacheMap, sub, true)).intValue();
            break;
         case 31:
            result = GameScreen.drawableById.size();
            break;
         case 32:
            result = ((Unit)GameScreen.drawableList.elementAt(sub)).serial;
            break;
         case 34:
            // Only the lowest bit of typeId is returned, so the result is always 0 or 1.
            result = ((Unit)GameScreen.drawableList.elementAt(sub)).typeId & 1;
            break;
         case 35:
            result = ((Unit)GameScreen.drawableList.elementAt(sub)).variant;
            break;
         case 36:
            result = ((Unit)GameScreen.drawableList.elementAt(sub)).showBar;
            break;
         case 38:
            result = GameScreen.autoPlay && GameScreen.disbanded?1:0;
            break;
         case 41:
            result = GameScreen.playerStatusTable.size();
            break;
         case 42:
            result = ((Integer)GameScreen.getEntryAt(GameScreen.playerStatusTable, sub, true)).intValue();
            break;
         case 44:
            // Gives 1 when the second field of the status entry equals a fixed text, otherwise 0.
            result = ((String[])((String[])GameScreen.getEntryAt(GameScreen.playerStatusTable, sub, false)))[1].equals("在线")?1:0;
            break;
         case 47:
            result = Combatant.menuState;
            break;
         case 49:
            result = GameScreen.statIds.length;
            break;
         case 50:
            result = GameScreen.statIds[sub];
            break;
         case 51:
            result = GameScreen.statIndexes[sub];
            break;
         case 53:
            result = GameScreen.enabledFlags[sub]?1:0;
            break;
         case 57:
            result = Combatant.unitById.size();
            break;
         case 58:
            result = ((Integer)GameScreen.getEntryAt(Combatant.unitById, sub, true)).intValue();
            break;
         case 59:
            // The unit cases from here to idx 80 call Combatant.findUnit(sub) and read the result
            // directly, with no null check.
            result = Combatant.findUnit(sub).petType;
            break;
         case 60:
            result = Combatant.findUnit(sub).unitKey;
            break;
         case 62:
            result = Combatant.findUnit(sub).stats[2];
            break;
         case 63:
            result = Combatant.findUnit(sub).stats[0];
            break;
         case 64:
            result = Combatant.findUnit(sub).stats[1];
            break;
         case 65:
            result = Combatant.findUnit(sub).stats[3];
            break;
         case 68:
            result = Combatant.findUnit(sub) == GameScreen.player.focusUnit?1:0;
            break;
         case 69:
            result = Combatant.findUnit(sub).focusEntity;
            break;
         case 70:
            result = Combatant.findUnit(sub).autoPlay;
            break;
         case 71:
            result = Combatant.findUnit(sub).power;
            break;
         case 72:
            result = Combatant.findUnit(sub).exp;
            break;
         case 73:
            result = Combatant.findUnit(sub).getSpeed();
            break;
         case 74:
            result = Combatant.findUnit(sub).hp;
            break;
         case 75:
            result = Combatant.findUnit(sub).mp;
            break;
         case 76:
            result = Combatant.findUnit(sub).stats[4];
            break;
         case 77:
            result = Combatant.findUnit(sub).stats[5];
            break;
         case 78:
            result = Combatant.findUnit(sub).getLoyaltyLevel();
            break;
         case 79:
            result = Combatant.findUnit(sub).skillIds.length;
            break;
         case 80:
            // Unit index in the high bits, skill slot in the low three bits.
            result = Combatant.findUnit(sub >> 3 & 536870911).skillIds[sub & 7];
            break;
         case 83:
            // -1 marks that the player has no focus unit.
            if(GameScreen.player.focusUnit == null) {
               result = -1;
            } else {
               result = GameScreen.player.focusUnit.uid;
            }
            break;
         case 84:
            result = GameScreen.fontSize;
            break;
         case 85:
            result = GameScreen.slotBuffer[sub];
            break;
         case 100:
            // Day of the week for lastTime in a fixed GMT+8 zone; lastTime is scaled by 1000
            // because Date takes milliseconds, and field 7 is Calendar.DAY_OF_WEEK, which runs 1
            // to 7.
            TimeZone t = TimeZone.getTimeZone("GMT+8");
            Calendar c = Calendar.getInstance(t);
            c.setTime(new Date(lastTime * 1000L));
            result = c.get(7);
            break;
         case 101:
            result = ((Integer)GameScreen.getEntryAt(GameScreen.cachedUnits, sub, true)).intValue();
            break;
         case 103:
            // Integer.parseInt throws NumberFormatException if the third field is not a number.
            result = Integer.parseInt(((String[])((String[])GameScreen.getEntryAt(GameScreen.playerStatusTable, sub, false)))[2]);
            break;
         case 106:
            result = GameScreen.cachedUnits.size();
            break;
         default:
            break;
         }
         break;
      default:
         // Unpacks the entry: type from bits 24 and up, table from bits 16 to 23, base from bits 8
         // to 15, mode from the low byte; the byte casts sign-extend, so table and base stay
         // usable only in 0 to 127. For 0x03020501 this reads shortTables[2][sub + 5].
         int v = codeTable[kind][idx];
         int off = sub;
         byte table = (byte)(v >> 16);
         byte base = (byte)(v >> 8);
         byte mode = (byte)v;
         int type = v >> 24;
         int tableValue = 0;
         // Mode 0 gives the table length, mode 2 a fixed entry, any other mode an entry at base + sub.
         switch(type) {
         case 1:
            if(mode == 0) {
               tableValue = boolTables[table].length;
            } else if(mode == 2) {
               tableValue = boolTables[table][base]?1:0;
            } else {
               tableValue = boolTables[table][off + base]?1:0;
            }
            break;
         case 2:
            tableValue = mode == 0?byteGrid[table].length:(mode == 2?byteGrid[table][base]:byteGrid[table][off + base]);
            break;
         case 3:
            tableValue = mode == 0?shortTables[table].length:(mode == 2?shortTables[table][base]:shortTables[table][off + base]);
            break;
         case 4:
            tableValue = mode == 0?intTables[table].length:(mode == 2?intTables[table][base]:intTables[table][off + base]);
            break;
         case 5:
            // For string and item tables only mode 0 gives a value, the row length; other modes
            // give 0.
            if(mode == 0) {
               tableValue = cachedTables[table].length;
            }
            break;
         case 6:
            if(mode == 0) {
               tableValue = dialogGrid[table].length;
            }
            break;
         case 7:
            // Types 7 to 12 ignore table, base, mode and sub.
            tableValue = 7;
            break;
         case 8:
            tableValue = bagCount;
            break;
         case 10:
            tableValue = hasShadow?1:0;
            break;
         case 11:
            tableValue = fullscreen?1:0;
            break;
         case 12:
            tableValue = active?1:0;
            break;
         default:
            break;
         }

         // Unknown types leave tableValue at 0, so this branch returns 0 rather than -1.
         result = tableValue;
      }

      return result;
   }

   /**
    * Same kind and idx layout as getValue, returning null where no case matches.
    */
   public static String getString(byte kind, byte idx, int sub) {
      String result = null;
      switch(kind) {
      case 1:
         switch(idx) {
         case 5:
            // sub indexes fieldTexts directly.
            result = fieldTexts[sub];
            break;
         case 53:
            result = currentMessage.readString();
            break;
         case 58:
            result = Item.slotNames[dialogGrid[0][sub].slotIndex];
            break;
         case 59:
            // Negative values select entry -(sub + 1) with the short form.
            if(sub < 0) {
               // sub -1 gives entry 0 and sub -2 gives entry 1, both with the short form flag
               // false.
               result = dialogGrid[0][-(sub + 1)].getDisplayName(false, -1);
            } else {
               result = dialogGrid[0][sub].getDisplayName(true, -1);
            }
            break;
         case 73:
            try {
               // On IOException the result stays null.
               result = input.readUTF();
            } catch (IOException e) {
            }
            break;
         case 80:
            // A null notice becomes an empty string.
            if((result = lastNotice) == null) {
               result = "";
            }
         }
         break;
      case 99:
         switch(idx) {
         case 9:
            result = Combatant.colors;
            break;
         case 11:
            // Maps sub codes to name slots: -1, 1 and 2 map to 0, 1 and 2, 99 to 3, 100 to 4, 13
            // to 5; any other sub keeps slot 0.
            int slot = 0;
            switch(sub) {
            case -1:
               slot = 0;
               break;
            case 1:
               slot = 1;
               break;
            case 2:
               slot = 2;
               break;
            case 13:
               slot = 5;
               break;
            case 99:
               slot = 3;
               break;
            case 100:
               slot = 4;
            }

            result = Combatant.slotNames[slot];
            break;
         case 17:
            // sub packs three arguments: bits 16 to 31 hold the short, bits 8 to 15 the byte, and
            // a nonzero low byte sets the flag, so 0x00070301 gives 7, 3 and true.
            result = Combatant.formatName(GameScreen.player, (short)(sub >> 16 & '\uffff'), (byte)(sub >> 8), (sub & 255) != 0);
            break;
         case 19:
            result = Combatant.skillNames[sub];
            break;
         case 26:
            result = Combatant.effectNames[sub];
            break;
         case 29:
            result = (String)GameScreen.getEntryAt(GameScreen.cacheMap, sub, false);
            break;
         case 33:
            result = ((Unit)GameScreen.drawableList.elementAt(sub)).displayName;
            break;
         case 37:
            result = ((Unit)GameScreen.drawableList.elementAt(sub)).tag;
            // A null tag becomes an empty string.
            if(result == null) {
               result = "";
            }
            break;
         case 43:
            result = ((String[])((String[])GameScreen.getEntryAt(GameScreen.playerStatusTable, sub, false)))[0];
            break;
         case 52:
            result = GameScreen.pendingRequests[sub];
            break;
         case 61:
            result = Combatant.findUnit(sub).name;
            break;
         case 66:
            // sub is one-based here: sub 1 reads itemNames[0].
            result = Combatant.itemNames[sub - 1];
            break;
         case 67:
            result = Combatant.chatInput[sub];
            break;
         case 102:
            result = (String)GameScreen.getEntryAt(GameScreen.cachedUnits, sub, false);
         }
         break;
      default:
         // Decoded as in getValue, but only type 9 is special; any other type reads cachedTables,
         // and mode 0 is not a length here but reads entry base + sub like every mode except 2.
         int v = codeTable[kind][idx];
         String string = null;
         int off = sub;
         byte table = (byte)(v >> 16);
         byte base = (byte)(v >> 8);
         byte mode = (byte)v;
         byte type = (byte)(v >> 24);
         if(type == 9) {
            string = textVariable;
         } else if(mode == 2) {
            string = cachedTables[table][base];
         } else {
            string = cachedTables[table][off + base];
         }

         result = string;
      }

      return result;
   }

   /**
    * Splits off count pieces, each ending in '#': "a#b#c" with count 2 gives "a" and "b", and the
    * text after the last consumed '#' is dropped.
    */
   private static String[] splitHashes(int count, String s) {
      String[] result = new String[count];

      for(int i = 0; i < count; ++i) {
         int index = s.indexOf("#");
         // With fewer than count '#' marks, indexOf returns -1 and substring throws
         // StringIndexOutOfBoundsException.
         result[i] = s.substring(0, index);
         s = s.substring(index + 1);
      }

      return result;
   }

   // Reads "name#number#" pairs; numbers inside the palette range become palette entries.
   private static void parseInto(int count, String s, String[] names, int[] values) {
      // names and values must each hold at least count entries; "red#3#blue#-1#" with count 2
      // gives names red and blue, values PALETTE[3] and -1.
      for(int i = 0; i < count; ++i) {
         int nameEnd = s.indexOf("#");
         names[i] = s.substring(0, nameEnd);
         String rest = s.substring(nameEnd + 1);
         int numberEnd = rest.indexOf("#");
         values[i] = Integer.parseInt(rest.substring(0, numberEnd));
         // Numbers outside 0 to PALETTE.length - 1 are kept as parsed, so negative values and
         // values at or above the palette size pass through unchanged.
         if(values[i] < Sprite.PALETTE.length && values[i] >= 0) {
            values[i] = Sprite.PALETTE[values[i]];
         }

         s = rest.substring(numberEnd + 1);
      }

   }
}
