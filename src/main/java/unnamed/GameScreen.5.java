package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Display display;
    public static GameScreen2 gameScreen2;
    public static long frameCount;
    public static ResourceTable table;
    public static Combatant player;
    private static byte defaultTileSet;
    public static short mapCols;
    public static short currentMapId;
    public static short tileWidth;
    public static short tileHeight;
    public static short cameraX;
    public static short cameraY2;
    public static short screenWidth;
    public static short screenHeight;
    private static short scrollX;
    private static short scrollY;
    // Per tile: bits 7-6 and 5-4 select tile table entries (offset by one), bits 3-0 hold the frame plus one
    private static byte[][] tileData;
    public static short[] shortSlots = new short[10];
    public static int slotLimit = 10;
    public static int globalCounter;
    private static byte[] tileTable;
    public static short currentMapKey = -1;
    public static short packageMinor = -1;
    private static byte packageRevision = -1;
    public static byte currentLayer = -1;
    public static byte hoverIndex = -1;
    public static byte mapFlag = -1;
    public static byte battleState = 0;
    private static short[][] mapObjects = null;
    public static Unit[] effects = null;
    private static short[][] chasers = null;
    private static String[] menuLabels = {GameScreen2.labels[19], "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173", "",
            "\u6539\u53d8\u79f0\u53f7", GameScreen2.labels[20], ""};
    private static int[][] cellData = null;
    private static int[] messageColors = {16711680, 16740864, 16776960, 65280, 8421504};
    private static short[] cityData = null;
    private static int bufferSize = 0;
    private static int bufferOriginX;
    private static int bufferOriginY;
    private static int bufferLimit = 64;
    private static int bufferStartCol;
    private static int bufferStartRow;
    private static int bufferTileCountX;
    private static int bufferTileCountY;
    private static Hashtable entryTable = null;
    private static Sprite[] tileSets = null;
    public static Sprite[] genderSprites = new Sprite[2];
    public static Vector drawableList = new Vector();
    public static Hashtable objectCache = new Hashtable();
    public static Vector particles;

    private static void drawMessage(Graphics g, ItemTemplate t) {
        int kind = t.kind;
        g.setFont(GameScreen2.font);
        if (t.state == 3) {
            GameScreen2.drawMessageBox(g, -1, -1, new String[]{"\u8bf7\u7a0d\u5019..."}, null, null, 0);
            return;
        }
        if (kind == 1) {
            Sprite icon = (Sprite) t.payload[0];
            Object[] all = (Object[]) t.payload[1];
            int count = all.length - t.values[0];
            if (count > t.values[2]) count = t.values[2];
            Object[] shown = new Object[count];
            System.arraycopy(all, t.values[0], shown, 0, count);
            GameScreen2.drawMessageBox(g, -1, -1, shown, null, icon, 4);
            return;
        }
        if (kind == 4) {
            g.setFont(GameScreen2.font);
            int lineCount = 1;
            for (int i = 0; i < t.payload.length; i++) {
                if (t.payload[i] instanceof int[]) {
                    int[] entry = (int[]) t.payload[i];
                    if (entry[0] >= 4 && entry[0] <= 21) lineCount++;
                } else lineCount++;
            }
            Object[] lines = new Object[lineCount];
            Hashtable colors = new Hashtable();
            int n = 0;
            lines[n++] = "\u83b7\u5f97:";
            for (int i = 0; i < t.payload.length; i++) {
                if (t.payload[i] instanceof int[]) {
                    int[] entry = (int[]) t.payload[i];
                    if (entry[0] == 4) {
                        lines[n] = "\u606d\u559c\u4f60\u5347\u7ea7\u4e86\uff01";
                        // blink the highlight every few frames
                        if (frameCount / 5L % 2L != 0L) colors.put(new Integer(n), new Integer(16711680));
                        n++;
                    } else if (entry[0] == 19) {
                        lines[n] = "\u606d\u559c\u4f60\u7684\u5ba0\u7269\u5347\u7ea7\u4e86\uff01";
                        if (frameCount / 5L % 2L != 0L) colors.put(new Integer(n), new Integer(16711680));
                        n++;
                    } else {
                        String text;
                        if (entry[0] != 17 && entry[0] != 20) text = Combatant.attributeNames[entry[0] - 1] + ":" + entry[1];
                        else text = Combatant.attributeNames[entry[0] - 1];
                        if (entry[0] >= 9 && entry[0] <= 16 || entry[0] == 21) colors.put(new Integer(n), new Integer(255));
                        if (entry[0] == 17 || entry[0] == 20) colors.put(new Integer(n), new Integer(16711680));
                        lines[n++] = text;
                    }
                } else if (t.payload[i] instanceof Combatant && ((Combatant) t.payload[i]).kind == 2) {
                    Combatant pet = (Combatant) t.payload[i];
                    lines[n] = pet.name + " " + pet.level + "\u7ea7";
                    colors.put(new Integer(n), new Integer(16711680));
                    n++;
                } else lines[n++] = t.payload[i];
            }
            GameScreen2.drawMessageBox(g, -1, 10, lines, colors, null, 4);
            return;
        }
        if (kind == 12) {
            Hashtable colors = new Hashtable();
            for (int i = 0; i < t.lines.length; i++) {
                colors.put(new Integer(i), new Integer(messageColors[t.values[3]]));
            }
            GameScreen2.drawMessageBox(g, -1, -1, t.lines, colors, null, t.values[3] == 0 ? 2 : 3);
            return;
        }
        if (kind == 20 || kind == 21) {
            if (t.payload != null) GameScreen2.drawMessageBox(g, -1, -1, new String[]{t.payload[0].toString()}, null, null, 4);
            return;
        }
        if (kind == 6 || kind == 23 || kind == 31 || kind == 22) {
            GameScreen2.drawMessageBox(g, -1, -1, t.lines, null, null, 3);
            return;
        }
        if (kind == 13 || kind == 37 || kind == 14) {
            GameScreen2.drawMessageBox(g, -1, -1, t.lines, null, null, 0);
            return;
        }
        if (kind == 2 || kind == 3) {
            Object[] items = t.payload;
            if (kind != 3) {
                GameScreen2.drawMessageBox(g, -1, -1, items, null, null, 4);
                return;
            }
            // show at most seven entries, starting at the scroll position
            if (items.length > 7) {
                int shown = Math.min(items.length - t.values[2], 7);
                Object[] page = new Object[shown];
                System.arraycopy(items, t.values[2], page, 0, shown);
                items = page;
            }
            GameScreen2.drawMessageBox(g, -1, -1, items, null, null, 1);
            return;
        }
        if (kind == 32) {
            String prompt = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            for (int i = 0; i < frameCount / 6L % 4L; i++) {
                prompt = prompt + ".";
            }
            GameScreen2.drawMessageBox(g, -1, -1, new String[]{prompt}, null, null, 4);
        }
    }

	public static void showMessage(String s, byte b) {
		ItemTemplate t = new ItemTemplate(2, 3, 0);
		if (b == 0) b = 3;
		t.values[0] = b * 1000;
		t.values[1] = 0;
		t.payload = splitColoredText(s, 110, GameScreen2.font);
		addTask(t);
	}

	// Distance the rectangle may still move toward the given side (0 up, 1 down, 2 left, 3 right)
	// before it meets the map edge, a blocked tile, an NPC, a unit or a cell.
	public final int computeSlide(int px, int py, int w, int h, int flag, int dist, int ax, int ay) {
		int lim = dist;
		if (px < 0 || py < 0 || px + w > mapCols * tileWidth || py + h > currentMapId * tileHeight) {
			int du = 0;
			switch (flag) {
			case 0:
				if (py < 0) du = ay - (dist + py);
				break;
			case 1:
				if (py + h > currentMapId * tileHeight) du = ay + (dist - py);
				break;
			case 2:
				if (px < 0) du = ax - (dist + px);
				break;
			case 3:
				if (px + w > mapCols * tileWidth) du = ax + (dist - px);
				break;
			}
			if (du < 0) du = 0;
			return du;
		} else {
			int vx = 0, vy = 0, vw = 0, vh = 0;
			short ftx = (short) ((short) px / tileWidth);
			short fty = (short) ((short) py / tileHeight);
			int ttx = (short) ((short) (px + w) / tileWidth) + ((px + w) % tileWidth == 0 ? 0 : 1);
			int tty = (short) ((short) (py + h) / tileHeight) + ((py + h) % tileHeight == 0 ? 0 : 1);
			if (ttx >= mapCols) ttx = mapCols - 1;
			if (tty >= currentMapId) tty = currentMapId - 1;
			int oz = ftx, ov = fty;
			int bi = 0, cur = 0, nxt = 0;
			for (ov = oz = fty; ov <= tty; ov++) {
				for (oz = ftx; oz <= ttx; oz++) {
					bi = lim;
					vx = oz * tileWidth;
					vy = ov * tileHeight;
					vw = tileWidth;
					vh = tileHeight;
					if (rectsOverlap(vx, vy, vw, vh, px, py, w, h)) {
						boolean hit = false;
						if (battleState == 0) {
							cur = ((tileData[ov][oz] & 255) >> 6) + 1;
							nxt = ((tileData[ov][oz] & 255) >> 4 & 3) + 1;
							int t = (tileData[ov][oz] & 15) - 1;
							if (t >= 0) {
								if (cur >= tileTable.length) cur = 0;
								if (nxt >= tileTable.length) nxt = 0;
								cur = tileTable[cur];
								nxt = tileTable[nxt];
							}
							if (t < 0) hit = !isPassable(0, 0);
							else if (nxt != cur) hit = !isPassable((byte) nxt, (byte) t);
							else hit = !isPassable((byte) cur, (byte) t);
							if (hit) lim = edgeOffset(oz * tileWidth, ov * tileHeight, tileWidth, tileHeight, ax, ay, w, tileHeight, flag);
						} else if (!isPassable(tileSets.length - 1, tileData[ov][oz] & 255)) lim = edgeOffset(vx, vy, vw, vh, ax, ay, w, h, flag);
						lim = Math.min(bi, lim);
					}
				}
			}
			Sprite pn = getCachedSprite("npc.p");
			for (int i = 0; i < bufferSize; i += 4) {
				bi = lim;
				boolean hit = false;
				short idx = cityData[i + 1];
				switch (cityData[i]) {
				case 1:
					if (pn != null) {
						short fr = mapObjects[idx][2];
						if (pn.frameRegions[fr] != null) {
							vx = mapObjects[idx][0] * tileWidth + pn.frameRegions[fr][0];
							vy = (mapObjects[idx][1] + 1) * tileHeight - pn.getAlpha(fr) + pn.frameRegions[fr][1];
							vw = pn.frameRegions[fr][2];
							vh = pn.frameRegions[fr][3];
						} else {
							vx = mapObjects[idx][0] * tileWidth;
							vy = (mapObjects[idx][1] + 1) * tileHeight - pn.getAlpha(fr) / 2;
							vw = pn.getBlue(fr);
							vh = pn.getAlpha(fr) / 2;
						}
						if (rectsOverlap(vx, vy, vw, vh, px, py, w, h)) hit = true;
					}
					break;
				case 2:
					int[] vals = effects[idx].getBounds();
					vx = vals[0];
					vy = vals[1];
					vw = vals[2];
					vh = vals[3];
					if (rectsOverlap(vx, vy, vw, vh, px, py, w, h)) hit = true;
					break;
				case 4:
					int[] cd = cellData[idx];
					vx = cd[1] * tileWidth;
					vy = cd[2] * tileHeight;
					vw = tileWidth;
					vh = tileWidth;
					if (rectsOverlap(vx, vy, vw, vh, px, py, w, h)) hit = true;
					break;
				}
				if (hit) lim = edgeOffset(vx, vy, vw, vh, ax, ay, w, h, flag);
				lim = Math.min(lim, bi);
			}
			return lim;
		}
	}

	// Gap between the mover at (ax, ay) and an obstacle on the given side, never negative.
	 private static int edgeOffset(int rx, int ry, int rw, int rh, int ax, int ay, int w, int h, int flag) {
	  int du = 0;
	  switch (flag) {
	  case 0:
	   du = ay - (ry + rh);
	   break;
	  case 1:
	   du = ry - (ay + h);
	   break;
	  case 2:
	   du = ax - (rx + rw);
	   break;
	  case 3:
	   du = rx - (ax + w);
	   break;
	  }
	  if (du < 0) du = 0;
	  return du;
	 }

    private static int getSpanStart(short[] sh) {
        short r = 0;
        short idx = sh[1];
        switch (sh[0]) {
        case 0:
            r = player.posX;
            break;
        case 1:
            r = (short) (mapObjects[idx][0] * tileWidth);
            break;
        case 2:
            r = (short) (effects[idx].tileX * tileWidth);
            break;
        }
        return r;
    }

    private void drawViewport(Graphics g, boolean flag) {
        short ti = (short) ((short) cameraX / tileWidth);
        short tj = (short) ((short) cameraY2 / tileHeight);
        if (ti < 0) ti = 0;
        if (tj < 0) tj = 0;
        short ww = (short) ((short) (cameraX + screenWidth) / tileWidth);
        ww = (short) Math.min(mapCols, ww + 1);
        short hh = (short) ((short) (cameraY2 + screenHeight) / tileHeight);
        hh = (short) Math.min(currentMapId, hh + 1);
        drawTiles(g, ti, tj, ww, hh, cameraX, cameraY2, flag);
    }

    private void drawTiles(Graphics g, int i, int j, int ww, int hh, int x, int y, boolean flag) {
        Sprite dt = null;
        if (battleState == 1) dt = getCachedSprite("stage.p");
        for (int v = j; v < hh; v++) {
            for (int u = i; u < ww; u++) {
                if (u < 0 || v < 0) continue;
                if (u >= mapCols || v >= currentMapId) continue;
                if (flag) {
                    if (u >= bufferStartCol && u < bufferStartCol + bufferTileCountX
                            && v >= bufferStartRow && v < bufferStartRow + bufferTileCountY) continue;
                }
                int sx = u * tileWidth - x;
                int sy = v * tileHeight - y;
                if (battleState == 0) {
                    int cur = ((tileData[v][u] & 255) >> 6) + 1;
                    int nxt = ((tileData[v][u] & 255) >> 4 & 3) + 1;
                    int t = (tileData[v][u] & 15) - 1;
                    Sprite st = tileSets[defaultTileSet];
                    if (t < 0) st.drawFrame(g, 0, sx, sy, 20);
                    else {
                        cur = tileTable[cur];
                        nxt = tileTable[nxt];
                        Sprite s1 = tileSets[cur];
                        Sprite s2 = tileSets[nxt];
                        try {
                            if (cur == nxt) {
                                if (t != 0) st.drawFrame(g, 0, sx, sy, 20);
                                s1.drawFrame(g, t, sx, sy, 20);
                            } else {
                                if (t != 0) s1.drawFrame(g, 0, sx, sy, 20);
                                s2.drawFrame(g, t, sx, sy, 20);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else if (battleState == 1) dt.drawFrame(g, tileData[v][u], sx, sy, 20);
            }
        }
    }


    private static void updateChasers() {
        for (int i = 0; i < chasers.length; i++) {
            short type = chasers[i][2];
            short a = chasers[i][3];
            short b = chasers[i][4];
            int cx = player.posX + player.getPower() / 2;
            int cy = player.posY;
            if ((cx - chasers[i][5]) * (cx - chasers[i][5]) + (cy - chasers[i][6]) * (cy - chasers[i][6]) < 2500) chasers[i][7] = 1;
            else chasers[i][7] = 0;
            int[] bounds = player.getBounds();
            if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], chasers[i][5], chasers[i][6], tileWidth, tileHeight)) addTaskWithFlag(type, a, b, true);
        }
    }

    private static void clampCamera() {
        cameraX = (short) (player.posX - screenWidth / 2);
        cameraY2 = (short) (player.posY - screenHeight / 2 - GameScreen2.fontHeight);
        if (cameraX < 0) cameraX = 0;
        if (cameraY2 < 0) cameraY2 = 0;
        if (scrollX < 0 || scrollY < 0) {
            scrollX = (short) (tileWidth * mapCols - screenWidth);
            scrollY = (short) (tileHeight * currentMapId - screenHeight);
        }
        if (cameraX > scrollX) cameraX = scrollX;
        if (cameraY2 > scrollY) cameraY2 = scrollY;
    }

    private static void deleteSaveData() {
        entryTable = null;
        String an = "itimes_pkg";
        try {
            RecordStore.deleteRecordStore(an);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] loadEntry(String name) {
        Integer i = (Integer) entryTable.get(name);
        byte[] data = null;
        String an = "itimes_pkg";
        if (i != null) data = loadRecord(an, (byte) (i.intValue() + 1));
        return data;
     }

    private static void loadPackage(InputStream is) {
        try {
            resetStageState();
            deleteSaveData();
            tileSets = null;
            DataInputStream dis = null;
            byte[] bs = new byte[12];
            byte[] bb = null;
            byte[] tag = {'R', 'P', 'G'};
            try {
                dis = new DataInputStream(is);
                dis.readFully(bs);
                for (int i = 0; i < tag.length; i++) {
                    if (bs[i] != tag[i]) {
                        throw new IOException("Invalid Package File");
                    }
                }
                if (bs[3] != 0) {
                    throw new IOException("Error Return Code");
                }
                int pkgSize = (int) readBigEndianLong(bs, 4, 4);
                if (pkgSize < 12) {
                    throw new IOException("Invalid Package File");
                }
                bb = new byte[pkgSize - 12];
                dis.readFully(bb);
                dis.close();
                dis = new DataInputStream(new ByteArrayInputStream(bb));
                dis.readShort();
                packageMinor = dis.readShort();
                dis.readUTF();
                dis.readByte();
                byte packageVer = dis.readByte();
                packageRevision = packageVer;
                currentLayer = packageVer;
                currentMapKey = (short) (packageMinor << 4 | packageVer & 15);
                hoverIndex = dis.readByte();
                mapFlag = dis.readByte();
                dis.readShort();
                short fileNum = dis.readShort();
                if (fileNum < 0) {
                    throw new IOException("Invalid Package File");
                }
                String[] entryNames = new String[fileNum];
                for (int n = 0; n < fileNum; n++) {
                    entryNames[n] = dis.readUTF();
                }
                entryTable = new Hashtable();
                RecordStore rs = null;
                byte[] tempData = null;
                try {
                    rs = RecordStore.openRecordStore("itimes_pkg", true);
                    // entry n is stored as record n + 1
                    for (byte n = 0; n < fileNum; n++) {
                        short len = dis.readShort();
                        if (len < 0) {
                            throw new IOException("Invalid Package File");
                        }
                        tempData = new byte[len];
                        dis.readFully(tempData);
                        entryTable.put(entryNames[n], new Integer(n));
                        int id = rs.getNextRecordID();
                        if (id <= n + 1) {
                            rs.addRecord(tempData, 0, tempData.length);
                        } else {
                            rs.setRecord(n + 1, tempData, 0, tempData.length);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rs != null) try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
                dis.close();
                for (int n = 0; n < fileNum; n++) {
                    String name = entryNames[n];
                    if (name.endsWith(".etf")) {
                        byte[] data = loadEntry(name);
                        table.load(new ByteArrayInputStream(data));
                    }
                }
                byte[] data = loadEntry("ms.d");
                Combatant.loadData(data);
                genderSprites[0] = null;
                genderSprites[1] = null;
                if (getCachedSprite("_common.p") != null) {
                    genderSprites[0] = getCachedSprite("_common.p");
                    genderSprites[1] = genderSprites[0];
                } else {
                    if (getCachedSprite("_male.p") != null) genderSprites[0] = getCachedSprite("_male.p");
                    else genderSprites[0] = loadSprite("_m");
                    if (getCachedSprite("_female.p") != null) genderSprites[1] = getCachedSprite("_female.p");
                    else genderSprites[1] = loadSprite("_f");
                }
                for (int i = 0; i < drawableList.size(); i++) {
                    Unit o = (Unit) drawableList.elementAt(i);
                    o.animSet = genderSprites[o.typeId & 1];
                }
                for (int i = 0; i < particles.size(); i++) {
                    Unit o = (Unit) particles.elementAt(i);
                    o.animSet = genderSprites[o.typeId & 1];
                }
                if (player != null) player.restoreSprite();

            } finally {
                try {
                    if (dis != null) dis.close();
                } catch (IOException e2) {
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

}
