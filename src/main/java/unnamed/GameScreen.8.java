package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import pip.iTimesMIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen instance;

    public static Combatant player;
    public static short mapCols;
    public static short tileWidth;
    public static short tileHeight;

    public static Hashtable imageCache;
    public static Hashtable cacheMap;
    private static byte[][] tileData;
    public static short[] slotBuffer;

    public static int fontSize;
    public static byte renderMode;
    public static int highlightColor;
    private static short[][] spawnData;
    public static int selectedIndex;
    private static byte[] tileTable;
    public static Unit[] effects;
    public static Unit[] sprites;
    private static Hashtable objectsById;
    private static int scrollOffset;
    public static boolean mapEnabled;
    private static int[][] cellData;
    private static int[] colors;
    private static short[] cityData;
    private static int bufferSize;
    public static Image backBuffer;
    private static int bufferStartCol;
    private static int bufferStartRow;
    private static int bufferTileCountX;
    private static Hashtable cacheTable;
    private static Sprite[] tileSets;
    public Combatant[] activeSlots = null;

    public static byte soundId;
    public static byte effectId;

    private static byte battleState3;
    private static int currentIndex;

    /**
     * Returns the request id, or -1 if building the packet fails.
     */
    private int sendPlayerStats() {
        Packet out = new Packet((byte) 34);
        try {
            out.write(checkStatus());
            out.write(player.hp);
            out.write(player.mp);
            if (player.focusUnit != null) {
                out.write(player.focusUnit.hp);
                out.write(player.focusUnit.mp);
            } else {
                out.write(0);
                out.write(0);
            }
            out.write(sprites[currentIndex].serial);
            // The count goes out before the entries, and both loops skip null slots the same way,
            // so the count always matches the number of id/state pairs written. It is a byte, so
            // it holds at most 127 slots.
            byte activeCount = 0;
            for (int i = 0; i < activeSlots.length; ++i) {
                if (activeSlots[i] != null)
                    ++activeCount;
            }
            out.write(activeCount);
            for (int j = 0; j < activeSlots.length; ++j) {
                if (activeSlots[j] == null)
                    continue;
                out.write(activeSlots[j].unitId);
                // Slot state codes: 1 is ready, 3 is hurt and not idle, and 2 is anything else.
                if (activeSlots[j].isReady())
                    out.write((byte) 1);
                else if (!activeSlots[j].isIdle() && activeSlots[j].isHurt())
                    out.write((byte) 3);
                else
                    out.write((byte) 2);
            }
            // the four 16-bit stats packed into one long
            long attrs = 0L;
            // Each stat is masked to 16 bits so a negative short cannot sign-extend over the
            // fields already shifted in. For stats {1, 2, 3, 4} the result is 0x0001000200030004.
            for (int i = 0; i < 4; ++i) {
                attrs = (attrs << 16) | (player.stats[i] & 0xffff);
            }
            // item of type 5 followed by the long in big-endian order
            out.stream.writeByte(5);
            // The long goes out high byte first, so 0x0001000200030004 is sent as 00 01 00 02 00
            // 03 00 04.
            out.stream.writeByte((byte) (attrs >> 56));
            out.stream.writeByte((byte) (attrs >> 48));
            out.stream.writeByte((byte) (attrs >> 40));
            out.stream.writeByte((byte) (attrs >> 32));
            out.stream.writeByte((byte) (attrs >> 24));
            out.stream.writeByte((byte) (attrs >> 16));
            out.stream.writeByte((byte) (attrs >> 8));
            out.stream.writeByte((byte) attrs);
            // The type byte and the eight raw bytes go straight to the stream, so they are counted
            // here by hand as one field.
            out.fieldCount++;
            out.finish();
            GameContext.send(out);
            return out.requestId;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Returns the request id, or -1 if writing fails.
     */
    private static int sendIntRequest(int param) {
        Packet packet = new Packet((byte) 95);
        try {
            packet.write(param);
            packet.finish();
            GameContext.send(packet);
            return packet.requestId;
        } catch (IOException e) {
        }
        return -1;
    }

    private static int sendPairRequest(int param1, int param2) {
        Packet packet = new Packet((byte) 97);
        try {
            packet.write(param1);
            packet.write(param2);
            packet.finish();
            GameContext.send(packet);
            return packet.requestId;
        } catch (IOException e) {
        }
        return -1;
    }

    public static int sendShortPairRequest(short param1, short param2) {
        Packet packet = new Packet((byte) 108);
        try {
            packet.write(param1);
            packet.write(param2);
            packet.finish();
            GameContext.send(packet);
            return packet.requestId;
        } catch (IOException e) {
        }
        return -1;
    }

    // reads the four bytes at offset 4 as an unsigned big-endian value
    private static long readBigEndianLong(byte[] data, int start, int len) {
        long result = 0;
        for (int i = 0; i < 4; i++)
            result = (result << 8) + (data[4 + i] & 0xFF);
        return result;
    }

    public static boolean saveRecord(String s, byte[] abyte0, byte id) {
        boolean flag = false;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(s, true);
            // An id not yet allocated is appended, and an existing one is overwritten. The result
            // is true only when the write finished, and the store is closed on every path.
            if (recordstore.getNextRecordID() <= id) {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } else {
                recordstore.setRecord(id, abyte0, 0, abyte0.length);
            }
            flag = true;
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }

        return flag;
    }

    public static byte[] loadRecord(String s, byte id) {
        RecordStore recordstore = null;
        byte[] abyte0 = null;
        try {
            // The store is not created here. A missing store, or an id not yet allocated, gives
            // null.
            recordstore = RecordStore.openRecordStore(s, false);
            int nextrecord = recordstore.getNextRecordID();
            if (nextrecord > id) {
                abyte0 = recordstore.getRecord(id);
            }
            return abyte0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    public static Unit findRoleById(int name) {
        Unit role = (Unit) objectsById.get(new Integer(name));
        if (role != null) {
            return role;
        }
        return null;
    }

    public static int[] getRoleBounds(Unit role) {
        int[] mb = role.getBounds();
        // The box grows by 5 px on every side, so (20, 30, 16, 16) becomes (15, 25, 26, 26).
        mb[0] -= 5;
        mb[1] -= 5;
        mb[2] += 10;
        mb[3] += 10;
        return mb;
    }

    // every sixth call raises the flag and resets the effect counters
    private static void updateThrottle() {
        if (scrollOffset == 0)
            mapEnabled = false;
        // The flag is true for only one call in six: the call where the counter wraps. The next
        // call finds the counter at 0 and clears it. Every element of effects must be non-null.
        if (++scrollOffset > 5) {
            scrollOffset = 0;
            mapEnabled = true;
            if (effects == null)
                return;
            for (int i = 0; i < effects.length; ++i) {
                Unit s = effects[i];
                s.rank = 0;
                s.cycleIndex = 0;
            }
        }
    }

    private static void handleSkillCommands() {
        if (cityData == null)
            return;
        // cityData holds records of four shorts, and bufferSize limits how many of them are valid.
        for (int i = 0; i < bufferSize; i += 4) {
            switch (cityData[i]) {
                case 2:
                    short j = cityData[i + 1];
                    Unit s = effects[j];
                    Unit role = findRoleById(s.serial);
                    boolean flag = false;
                    if (role != null && role.active && role.visible) {
                        int[] bounds = getRoleBounds(role);
                        int[] pos = player.getPosAndSize();
                        // in reach of the player but not overlapping the player's body
                        if (!rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], pos[0], pos[1], pos[2], pos[3])) {
                            int[] reach = player.getBounds();
                            flag = rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], reach[0], reach[1], reach[2], reach[3]);
                        }
                    }
                    if (!flag)
                        break;
                    String text = "和" + s.displayName + "对话?";
                    Unit role0 = s;
                    // Only one prompt is queued at a time. While a dialog is open, nothing is
                    // added.
                    if (GameContext.activeDialog == null) {
                        player.setState((byte) 0);
                        final ItemTemplate prompt = new ItemTemplate(6, 2, 0);
                        prompt.values[0] = role0.mode;
                        prompt.values[1] = role0.serial;
                        int mb2[] = getRoleBounds(role0);
                        prompt.setExtraValues(mb2[0], mb2[1], mb2[2], mb2[3]);
                        if (role0.extra != null) {
                            text = role0.extra;
                        }
                        prompt.labels = wrapText(text, 72, GameContext.defaultFont);
                        switch (role0.mode) {
                            case 2:
                            case 3:
                                prompt.payload = new String[1];
                                // displayName must have at least two characters here, or substring
                                // throws.
                                prompt.payload[0] = role0.displayName.substring(0, 2) + "技能学习";
                                break;
                            default:
                                break;
                        }
                        addTask(prompt);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private static void handleResourceCommands() {
        if (cityData == null)
            return;
        for (int i = 0; i < bufferSize; i += 4) {
            switch (cityData[i]) {
                case 4:
                    short k = cityData[i + 1];
                    int dl4[] = getCellBounds(k);
                    int[] pos = player.getPosAndSize();
                    boolean flag = false;
                    if (!rectsOverlap(dl4[0], dl4[1], dl4[2], dl4[3], pos[0], pos[1], pos[2], pos[3])) {
                        int[] reach = player.getBounds();
                        flag = rectsOverlap(dl4[0], dl4[1], dl4[2], dl4[3], reach[0], reach[1], reach[2], reach[3]);
                    }
                    if (!flag)
                        break;
                    player.setState((byte) 0);
                    final ItemTemplate l = new ItemTemplate(12, 4, 0);
                    l.values[0] = cellData[k][0];
                    l.values[1] = cellData[k][5];
                    l.values[2] = cellData[k][7];
                    short req = Combatant.regionIds[cellData[k][4]];
                    int value = 0;
                    if (req != -1) {
                        for (int index = 0; index < Combatant.regionLevels.length; index++) {
                            if (Combatant.regionLevels[index] >= req) {
                                value = index + 1;
                                break;
                            }
                        }
                    }
                    // The level reached is the index of the first region level that meets the
                    // requirement, plus one. A requirement of -1 leaves it at 0. The cell's own
                    // level is then subtracted and one added, and the result is clamped to 0..4.
                    // For example, a requirement met at index 2 gives 3, and a cell level of 2
                    // gives 3 - 2 + 1 = 2.
                    value = value - cellData[k][3] + 1;
                    if (value < 0)
                        value = 0;
                    if (value > 4)
                        value = 4;
                    // A value of 0 means the skill is too low, and the prompt text below changes
                    // to say so.
                    l.values[3] = value;
                    int dl[] = getCellBounds(k);
                    l.setExtraValues(dl[0], dl[1], dl[2], dl[3]);
                    // Material ids start at 15, so values[2] must be at least 15 to index
                    // materialNames.
                    String text2 = (l.values[3] == 0 ? "资源 " : "采集资源 ") + Item.materialNames[l.values[2] - 15]
                            + (l.values[3] == 0 ? "" : "？") +
                            (l.values[1] != 0 ? "(需要玩游戏)" : "")
                            + (l.values[3] == 0 ? "\n技能等级不够" : "");
                    l.labels = wrapText(text2, 72, GameContext.defaultFont);
                    addTask(l);
                    break;
                default:
                    break;
            }
        }

    }

    private static int[] getCellBounds(int celId) {
        int cellData2[] = cellData[celId];
        int db[] = new int[4];
        // The padding is 15 px for cell type 7 and 5 px otherwise. For 16 px tiles, the cell at
        // (3, 2) with 5 px padding gives (43, 27, 26, 26).
        int k = 5;
        if (cellData2[4] == 7)
            k = 15;
        db[0] = cellData2[1] * tileWidth;
        db[1] = cellData2[2] * tileHeight;
        db[2] = tileWidth;
        db[3] = tileWidth;
        db[0] -= k;
        db[1] -= k;
        db[2] += k << 1;
        db[3] += k << 1;
        return db;
    }

    public static int countVisibleRows(Object[] coloredStr, int startLineIdx, int maxLines) {
        int linesFound = 0;
        int lastPrintedLineIdx = -1;
        int result = -1;
        for (int i = startLineIdx; i < coloredStr.length; i++) {
            Object data[] = (Object[]) coloredStr[i];
            int lineIdx = ((Integer) data[0]).intValue(); // 0:行数 1:颜色 2:字符 3:x位置
            if (lastPrintedLineIdx == -1) {
                lastPrintedLineIdx = lineIdx;
                linesFound = 1;
            } else {
                if (lastPrintedLineIdx != lineIdx) {
                    lastPrintedLineIdx = lineIdx;
                    linesFound++;
                }
            }
            // Reaching line maxLines + 1 means the segments before index i are exactly the ones
            // that fit.
            if (linesFound == maxLines + 1) {
                result = i - startLineIdx;
                break;
            }
        }

        // With no overflow, or with the overflowing segment being the last one, every remaining
        // segment counts. When startLineIdx equals the array length the result is 0.
        if (result == -1 || result + startLineIdx + 1 == coloredStr.length) {
            result = coloredStr.length - startLineIdx;
        }
        return result;
    }

    public static void setCustomName(int typeId, String customName, boolean always) {
        Integer id = new Integer(typeId);
        // A stored name that is not blank is never replaced. New ids are added only when always is
        // set, and a blank or null name is stored as "".
        if (cacheMap.containsKey(id)) {
            String oldn = (String) cacheMap.get(id);
            if (oldn == null || oldn.trim().length() == 0) {
                if (customName == null)
                    cacheMap.put(id, "");
                else
                    cacheMap.put(id, customName);
            }
        } else {
            if (always) {
                if (customName == null || customName.trim().length() == 0)
                    cacheMap.put(id, "");
                else
                    cacheMap.put(id, customName);
            }
        }
    }

    public static Sprite loadSprite(String imagePath) {
        String imageName;
        String frameName;
        // The name may be given with or without ".p". The ".p" resource holds the image and ".s"
        // holds the frame data. If either fails to load or parse, the result is null.
        if (imagePath.endsWith(".p")) {
            String shortPath = imagePath
                    .substring(0, imagePath.indexOf(".p"));
            frameName = shortPath + ".s";
            imageName = shortPath + ".p";
        } else {
            imageName = imagePath + ".p";
            frameName = imagePath + ".s";
        }
        Sprite sprite = null;
        try {
            byte[] imageData = iTimesMIDlet.loadResource(imageName);
            Image img = Image.createImage(imageData, 0, imageData.length);
            byte[] frameData = iTimesMIDlet.loadResource(frameName);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(frameData));
            sprite = Sprite.read(img, dis, true);
        } catch (Exception e) {
        }
        return sprite;
    }

    /**
     * Reads one length-prefixed UTF string from the resource root. Any failure gives null.
     */
    public static String readResourceString(String file) {
        String s = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + file));
            s = dis.readUTF();
        } catch (Exception ex) {
        } finally {
            try {
                dis.close();
            } catch (Exception ex1) {
            }
        }
        return s;
    }

    private static Sprite getCachedSprite(String path) {
        if (cacheTable == null) {
            return null;
        }
        Sprite sprite = (Sprite) cacheTable.get(path);
        // A sprite is built once and kept in the cache. Failures are not stored, so they are
        // retried on every call.
        if (sprite == null) {
            // The path must contain ".p", or substring throws.
            String shortPath = path.substring(0, path.indexOf(".p"));
            String sformPath = shortPath + ".s";
            byte[] imageData = readCachedFile(path);
            byte[] frameData = readCachedFile(sformPath);
            if (imageData == null || frameData == null)
                return null;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(frameData));
            try {
                Image img = Image.createImage(imageData, 0, imageData.length);
                sprite = Sprite.read(img, dis, true);
                cacheTable.put(path, sprite);
            } catch (Throwable t) {
                // broken data leaves the sprite unloaded
            } finally {
                try {
                    dis.close();
                } catch (Exception ex1) {
                }
            }
        }
        return sprite;
    }

    private static void setSpriteByType(short spriteType, Sprite sprite) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].screenX == spriteType) {
                effects[i].animSet = sprite;
                effects[i].spawnNotified = true;
            }
        }
    }

    private static void setSpriteByMask(short mask1, Sprite sprite) {
        for (int i = 0; i < sprites.length; i++) {
            // Only the low bit of typeId is compared, so only mask1 values 0 and 1 can match.
            if ((sprites[i].typeId & 0x1) == mask1) {
                sprites[i].animSet = sprite;
                sprites[i].spawnNotified = true;
            }
        }
    }

    public static void drawColoredLine(Graphics g, Object[] data, Font f, int x,
            int topY, int drawThisIdx, int origColor) {
        int pos = 0;
        g.setFont(f);
        int lineIdx = ((Integer) data[0]).intValue();// 0:行数 1:颜色 2:字符 3:x位置
        int color = data[1] == null ? origColor : ((Integer) data[1])
                .intValue();
        String chars = (String) data[2];
        pos = ((Integer) data[3]).intValue();
        g.setColor(color);
        // A drawThisIdx of -1 uses the segment's own line. Any other value places it on the
        // caller's row. A null colour falls back to origColor.
        g.drawString(chars, x + pos, topY
                + (drawThisIdx == -1 ? lineIdx : drawThisIdx) * GameContext.lineHeight,
                Graphics.TOP | Graphics.LEFT);
    }

    public static Object[] splitColoredText(String st, int maxWidth, Font fo) {
        Vector vt = new Vector();
        Object data[] = null;
        int lineIdx = 0;
        String sub = "";
        Integer tempc = null;
        int bufferWidth = 0;
        for (int i = 0; i < st.length(); i++) {
            char c = st.charAt(i);
            // Markup is <cRRGGBB> to set a colour and </c> to clear it. The text must not end on a
            // bare '<', and every "<c" needs a closing '>', or charAt throws.
            if (c == '<' && st.charAt(i + 1) == 'c') {
                i += 2;
                String colorStr = "";
                while (st.charAt(i) != '>') {
                    colorStr += st.charAt(i);
                    i++;
                }
                if (!sub.equals("")) {
                    data = new Object[4];
                    data[0] = new Integer(lineIdx);
                    data[1] = tempc;
                    data[2] = sub;
                    data[3] = new Integer(bufferWidth);// 此段字符x坐标
                    bufferWidth += fo.stringWidth(sub);
                    vt.addElement(data);
                }
                tempc = new Integer(Integer.parseInt(colorStr, 16));
                sub = "";
            } else if (c == '<' && st.charAt(i + 1) == '/') {
                // This moves i onto the tag's '>', and the loop's own increment steps past it.
                i += 3;
                if (!sub.equals("")) {
                    data = new Object[4];
                    data[0] = new Integer(lineIdx);
                    data[1] = tempc;
                    data[2] = sub;
                    data[3] = new Integer(bufferWidth);// 此段字符x坐标
                    bufferWidth += fo.stringWidth(sub);
                    sub = "";
                    vt.addElement(data);
                }
                tempc = null;
            } else {
                char letter = st.charAt(i);
                // Newlines end a line but are not kept in the segment text.
                if (letter != '\n') {
                    sub += letter;
                }

                // A segment is closed when one more CJK-width character would reach maxWidth, at a
                // newline, or at the last character. The colour carries over to the next line.
                if ((bufferWidth + fo.stringWidth(sub) + GameContext.cjkCharWidth >= maxWidth)
                        || (letter == '\n') || (i == st.length() - 1)) {
                    data = new Object[4];
                    data[0] = new Integer(lineIdx);// 0:行数 1:颜色 2:字符 3:x位置
                    data[1] = tempc;
                    data[2] = sub;
                    data[3] = new Integer(bufferWidth);// 此段字符x坐标
                    bufferWidth = 0;
                    sub = "";
                    vt.addElement(data);
                    lineIdx++;
                }
            }
        }
        Object data2[] = new Object[vt.size()];
        vt.copyInto(data2);
        return data2;
    }

    public static String[] wrapText(String str, int width, Font font) {
        Vector words = new Vector();
        int start = 0;
        int buf = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            int preI = i;
            char ch = str.charAt(i);
            if (ch == '\n') {
                // A "\r\n" pair breaks once, and the '\r' is dropped.
                if (preI > 0 && str.charAt(preI - 1) == '\r') {
                    words.addElement(str.substring(start, preI - 1));
                } else {
                    words.addElement(str.substring(start, preI));
                }
                start = i + 1;
                buf = 0;
            } else {
                int charw = font.charWidth(ch);
                // The first character of a line is always taken, even if wider than width, so no
                // line is ever empty.
                if (buf == 0 || buf + charw <= width)
                    buf += charw;
                else {
                    // punctuation is not allowed to start a line
                    String symbols = ",.?:\"!;，。？：“”！；";
                    // A punctuation mark may not start a line, so the character before it moves
                    // down with it.
                    if (symbols.indexOf(ch) >= 0) {
                        --i;
                        charw += font.charWidth(str.charAt(i));
                    }
                    words.addElement(str.substring(start, i));
                    start = i;
                    buf = charw;
                }
            }
        }
        // Trailing text is kept. A string ending in '\n' adds no empty last line, and an empty
        // string gives an empty array.
        if (buf > 0) {
            words.addElement(str.substring(start));
        }
        String[] output = new String[words.size()];
        words.copyInto(output);
        return output;
    }

    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
            int y2, int w2, int h2) {
        int left = x1 > x2 ? x1 : x2;
        int top = y1 > y2 ? y1 : y2;
        int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
        int bottom = y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2;
        // The comparisons are strict, so rectangles that only touch do not overlap. (0, 0, 10, 10)
        // and (10, 0, 5, 5) give false.
        if (top < bottom && left < right) {
            return true;
        }
        return false;
    }

    private static boolean isPassable(int spriteNumber, int frameX) {
        // A negative frame means no tile, which is passable. Otherwise bit 0x80 of the tile flags
        // blocks movement.
        if (frameX < 0)
            return true;
        Sprite tileSet = tileSets[spriteNumber];
        byte flags = tileSet.tileFlags[frameX];
        if ((flags & 0x80) != 0)
            return false;
        return true;
    }

    public static void drawText(Graphics g, String str, int x, int y,
            int anchor, int color) {
        drawOutlinedText(g, str, x, y, anchor, color, 0);
    }

    public static void drawOutlinedText(Graphics g, String str, int x, int y,
            int anchor, int color, int color2) {
        // Mode 2 draws a shadow and mode 3 draws plain text. The outline is drawn only in other
        // modes.
        if (renderMode == 2) {
            GameContext.drawShadowedText(g, str, x, y, anchor, color);
            return;
        }
        if (renderMode == 3) {
            g.setColor(color);
            g.drawString(str, x, y, anchor);
            return;
        }
        // Four copies around (x + 1, y) form the outline, and the main text is drawn last at x + 1
        // so it stays on top.
        g.setColor(color2);
        g.drawString(str, x, y, anchor);
        g.drawString(str, x + 2, y, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(str, x + 1, y, anchor);
    }

    public static byte[] encodeUtf(String str) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF puts a two-byte length first and throws for text longer than 65535 encoded
            // bytes, in which case null is returned.
            dos.writeUTF(str);
            return baos.toByteArray();
        } catch (IOException e) {
        }
        return null;
    }

    public static String decodeUtf(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Truncated data or a bad length prefix gives null.
            return dis.readUTF();
        } catch (IOException e) {
        }
        return null;
    }

    public static void setMusicId(byte music_id) {
        soundId = music_id;
        // The state only moves from 0 to 1. Any other state is left unchanged.
        if (battleState3 == 0)
            battleState3 = 1;
    }

    public static void setEffectId(byte effect_id) {
        effectId = effect_id;
        if (battleState3 == 0)
            battleState3 = 1;
    }

    static
    {
        imageCache = new Hashtable();
        cacheMap = new Hashtable();
        slotBuffer = new short[10];
        fontSize = 10;
        // Mode 3 makes plain text the default.
        renderMode = 3;
        highlightColor = 0xFFFF00;
        effects = null;
        sprites = null;
        objectsById = new Hashtable();
        scrollOffset = 0;
        mapEnabled = false;
        cellData = null;
        colors = new int[] {
            0xFF0000, 0xFF7200, 0xFFFF00, 0x00FF00, 0x808080
        };
        cityData = null;
        bufferSize = 0;
        backBuffer = null;
        cacheTable = null;
        tileSets = null;
    }

}
