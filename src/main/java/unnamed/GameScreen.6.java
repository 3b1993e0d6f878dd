package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas whose map, camera and unit state is held in static fields, so one loaded stage is shared
 * by every caller.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	public static GameScreen2	currentScene;
	public static Display		display;
	public static long			frameTime;
	private static short		idleMs;
	public static long lastTime;
	public static Combatant		player;
	public static Vector messageQueue = new Vector();
	public static int			currentStage	= -1;
	public static String statusText = "";
	public static boolean gameOver = false;
	private static byte defaultTileSet;
	public static short mapCols;
	public static short currentMapId;
	public static short tileWidth;
	public static short tileHeight;
	public static short screenWidth;
	public static short screenHeight;
	private static short		scrollX;
	private static short		scrollY;

	public static Hashtable cacheMap = new Hashtable();
	private static byte[][] tileData;
	public static boolean forceUpdate = false;
	public static short cameraX2=0;
	public static int fontSize = 10;
	public static int highlightColor = 0xFFFF00;

	private static short[][] spawnData;
	private static int mapCols2;
	public static int selectedIndex;
	public static int cameraY;
	private static int idleLimit = 1000;
	private static byte[] tileTable;

	public static String formText="";
	public static byte hoverIndex = -1;
	public static byte mapFlag = -1;
	public static byte battleState = 0;
	private static byte regionIndex = 0;
	private static short[][] mapObjects = null;      
	public static Unit[] effects = null; 
	public static Unit[] sprites = null;       
	public static Hashtable captureTimes = new Hashtable();
	private static Hashtable objectsById = new Hashtable(); 
	private static String[] regionNames = {" [自由地区]", " [安全地区]", " [争夺地区]"};
	private static short[][] chasers = null;                   
	private static String[] menuLabels = null; 
	static int hoverIndex2 = -1;
	public static boolean mapEnabled = false;
	private static String[] menuLabels2 = {GameScreen2.commandLabels[19], "", "", "", "", "", "", "地图开关", "", "改变称号", GameScreen2.commandLabels[20], ""};
	private static int[][] cellData = null;
	private static short[] cityData = null;
    private static int bufferSize = 0;


	/**
	 * Indexed by a 4-bit corner mask (8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right).
	 * Masks 0, 6 and 9 give -1; buildTileMap adds 1, so those cells store 0.
	 */
	private static byte[] edgeMaskTable = { -1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0 };
	public static Image backBuffer = null;
	public static boolean bufferReady = false;
	private static int lastCameraX;
	
	private static int bufferTilesW = 64;
	private static int bufferHeight = 64;
	private static Hashtable entryTable = null;
	private static Hashtable cacheTable = null;
	private static Sprite[] tileSets = null;
	private static boolean mapReady = false;
	public static Sprite		tileSet;
	public static Hashtable		cachedUnits = new Hashtable();
	public static boolean enemyFlag=false;
	public static boolean dragging;
	public static boolean prevTeamedAlt;
	private static byte hasSave;
	
	/**
	 * Drops everything from the previous stage before a new one is parsed. mapReady stays false
	 * until loadMap reaches its end, so a failed load leaves it false.
	 */
	private static void resetStageState()
	{
		tileData = null;
		spawnData = null;
		mapObjects = null;
		effects = null;
		sprites = null;
		objectsById.clear();
		chasers = null;
		cellData = null;
		cityData = null;
		bufferSize = 0;

		cacheTable = new Hashtable();
		mapReady = false;
	}
	
	/**
	 * Reads map_<mapId>.m in a fixed order: a header that depends on battleState, then objects,
	 * units, effects, cells, chasers, the tile table (state 0 only) and the region byte. Each
	 * section must be read fully for the next one to line up.
	 */
	public static void loadMap(int mapId, short spawnX, short spawnY, boolean resetLocalPos)
	{
		try {
		bufferReady = false;
		backBuffer = null;

		DataInputStream in;
		int mapHash;
		byte[] packed;
		short shortVal;
		byte byteVal;
		int i;

		resetStageState();

		String stageRes = "map_" + mapId + ".m";
		byte[] data = loadRecord(stageRes);

		in = new DataInputStream(new ByteArrayInputStream(data));
		battleState = in.readByte();


		if (battleState == 0)
		{

			// read header
			mapCols  = (short)in.readByte();
			// currentMapId is used as the row count from here on; mapCols is the column count.
			currentMapId = (short)in.readByte();

			formText = in.readUTF();
			
			// Read and discarded to keep the stream aligned.
			in.readShort();
			
			mapHash = in.readInt();
			defaultTileSet=in.readByte();
			
			// Get spawn info
			short spawnCount = in.readShort();

			Sprite tmp;

			tmp = getCachedSprite( "l"+defaultTileSet+".p");
			tileWidth  = (short)(tmp.cellWidth & 0xFF);
			tileHeight = (short)(tmp.cellHeight & 0xFF);
			// The view size in tiles plus 2 * idleLimit. With idleLimit at 1000 this almost always
			// exceeds the map, so the clamp below decides it.
			selectedIndex = (screenWidth / tileWidth) + (idleLimit << 1);
			cameraY = (screenHeight / tileHeight) + (idleLimit << 1);

			if (selectedIndex > mapCols) selectedIndex = mapCols;
			if (cameraY > currentMapId) cameraY = currentMapId;

			short[][] sd = new short[spawnCount][6];

			for (i = 0; i < spawnCount; i++)
			{
			    // Records past the first 1000 are never read, so later sections only line up when
			    // spawnCount is at most 1000.
			    if (i < 1000)
			    {
			        sd[i][0] = (short)(in.readByte() & 0xFF); // shape type
			        sd[i][1] = (short)(in.readByte() & 0xFF); // tileIndex
			        sd[i][2] = (short)(in.readByte() & 0xFF); // startX
			        sd[i][3] = (short)(in.readByte() & 0xFF); // startY
			        sd[i][4] = (short)(in.readByte() & 0xFF); // deltaX
			        sd[i][5] = (short)(in.readByte() & 0xFF); // deltaY
			    }
			}

			spawnData=sd;
			mapCols2 = mapHash;

			Hashtable entries;

			// Scan for l*.p files
			entries = entryTable;
			tileSets = new Sprite[entries.size()];
			int tcnt = 0;

			Enumeration keys = entries.keys();
			while (keys.hasMoreElements())
			{
			    String key = (String)keys.nextElement();

			    // match pattern: l0.p, l1.p ...
			    if (!key.startsWith("l")) continue;
			    if (!key.endsWith(".p")) continue;

			    // extract number
			    String numke = key.substring(0, key.indexOf(".p"));
			    // Each l<n>.p name must carry a decimal n below the entry count, or parseInt or
			    // the array store throws. The compaction below keeps slots 0..tcnt-1, so the
			    // numbers are expected to run from 0 without gaps.
			    int tsIdx = Integer.parseInt(numke.substring(1));
			    tileSets[tsIdx] = getCachedSprite(key);
			    tcnt++;
			}

			// compact array
			if (tcnt > 0)
			{
			    Sprite[] tmpTs = new Sprite[tcnt];
			    System.arraycopy(tileSets, 0, tmpTs, 0, tmpTs.length);
			    tileSets = tmpTs;
			}
			else
			{
			    tileSets = null;
			}



		}
		else if (battleState == 1)
		{
			Sprite tmpSp = getCachedSprite( "stage.p");
			
			tileSets = new Sprite[1];
			tileSets[0] = tmpSp;

			tileWidth  = (short)tmpSp.cellWidth;
			tileHeight = (short)tmpSp.cellHeight;
			mapCols  = (short)in.readByte();
			currentMapId = (short)in.readByte();
			formText = in.readUTF();
			tileData = new byte[currentMapId][mapCols];

			packed = new byte[in.readShort()];
			in.readFully(packed);

			boolean[] used = new boolean[256];

			ByteArrayOutputStream out = new ByteArrayOutputStream();          

			// run-length data: a byte of 208 or more gives a repeat count for the byte after it
			for (i = 0; i < packed.length; i++)
			{
			    int value = packed[i] & 0xFF;
			    if (value < 208)                                     
			    {
			        out.write(value);
			        used[value & 0xFF] = true;
			    }
			    else
			    {                                                
			        // A marker byte m repeats the next byte m - 205 times: 208 gives 3 copies, 255
			        // gives 50. packed must not end on a marker, or packed[++i] runs past the
			        // array.
			        int runLen = value - 205;                 
			        int val = packed[++i];                          
			        used[val & 0xFF] = true;

			        for (int j = 0; j < runLen; j++)
			        {
			            out.write(val);
			        }
			    }
			}

			byte[] tiles = out.toByteArray();

			// The decoded bytes must cover at least rows * mapCols cells; row i starts at i *
			// mapCols.
			for (i = 0; i < currentMapId; i++) {
			    for (short j = 0; j < mapCols; j++) {
			        tileData[i][j] = (byte)tiles[i * mapCols + j];
			    }
			}
		}

		
		mapObjects = new short[(shortVal = in.readShort())][3];
		
	for(i = 0; i < shortVal; i++)
	{
	    mapObjects[i][0] = (short)(in.readByte() & 0xFF);
	    mapObjects[i][1] = (short)(in.readByte() & 0xFF);
	    mapObjects[i][2] = (short)(in.readByte() & 0xFF);
	}

	sprites = new Unit[shortVal = in.readShort()];
	for(i = 0; i < shortVal; i++)
	{
	    Unit p;
	    p = new Unit((byte)0);
	    Unit u = p;
	    
	    if (p.kind == 0)
	    {
	         
	    	DataInputStream f = (DataInputStream)in;

	         
	    	p.serial = f.readInt();
	         
	    	p.typeId = f.readShort();
	    	p.showBar = f.readByte();
	    	// Flag byte: bit 0 marks the unit hidden, and a hidden unit is always active;
	    	// otherwise bit 7 decides.
	    	p.hidden = ((p.showBar) & 1) != 0;
	    	
	    	p.active = p.hidden ? true : ((p.showBar) & 128) != 0;
	         if(captureTimes != null)
	         {
	         	Integer cap;
	        	 // A positive capture time keeps the unit inactive. A zero or negative entry is
	        	 // spent and removed.
	        	 if((cap = (Integer)captureTimes.get(new Integer(p.serial))) != null) {
		        	 if(cap.intValue() > 0) {
			        	 p.active = false;
		        	 }
		        	 else {
		        		 captureTimes.remove(new Integer(p.serial));
		        	 }
	        	 }
	         }
	         p.variant = f.readShort();
	         // 0 in the file means the default variant of 240.
	         if(p.variant == 0) {
	        	 p.variant = 240;
	         }
	         p.tileX = f.readByte();
	    	p.tileY = f.readByte();
	         
	    	p.posX = p.tileX * tileWidth;
	    	p.posY = p.tileY * tileHeight;

	    	p.level = f.readByte();
	         
	    	byteVal = f.readByte();
	    	// High 5 bits give the sight range and low 3 bits the attack range, both in half
	    	// tiles. 0x2B with tileWidth 16 gives 5 -> 40 px and 3 -> 24 px. Bytes of 128 and
	    	// above give a negative sight range.
	    	p.sightRange = (byte)(byteVal >> 3);
	    	p.range = (byte)(byteVal & 0x07);
	    	p.sightRange = (short)(p.sightRange * tileWidth / 2);
	    	p.range = (short)(p.range * tileWidth / 2);

	         
	    	p.zone = new byte[4];
	    	f.read(p.zone);

	         
	    	if((byteVal = f.readByte()) != 0) {
	    		 p.path = new Vector();
	    	 }
	    	for(int j = 0; j < byteVal; j++) {
	    		 short waypoint = f.readShort();
	    		 // High byte is the tile x and low byte the tile y, both signed. 0x0305 becomes (3
	    		 // * tileWidth, 5 * tileHeight).
	    		 p.addWaypoint((short)((byte)(waypoint >> 8) * tileWidth), (short)((byte)waypoint * tileHeight));
	    	 }
	    	// A single waypoint is not kept as a path.
	    	if(byteVal == 1) {
	    		 p.path = null;
	    	 }
	         
	    	if (p.path != null) {
	         	
	    		 // Equal first and last entries mark a closed loop (pathLoop 0). Walking starts at
	    		 // entry 1.
	    		 if(((Integer)p.path.elementAt(0)).intValue() == ((Integer)p.path.elementAt(p.path.size() - 1)).intValue()) {
	    			 p.pathLoop = 0;
	             }
	    		 else {
		        	 p.pathLoop = 1;
		         }
	               
	    		 p.pathIndex = 1;
	    		 p.pathStep = 1;
	    	}
	         
	    	p.spanTable = new short[3][2];
	    	byteVal = f.readByte();
	    	// The table has 3 rows, so the count byte must not exceed 3.
	    	for(int j = 0; j < byteVal; j++)
	    	{
	    		p.spanTable[j][0] = f.readByte();
	    		p.spanTable[j][1] = f.readShort();
	    	}
	    }
	    else
	    {
	    	p.readFrom((Packet)(Object)in);
	    }
	    p.animSet = null;
	    
	     
	    if (p.kind == 1) p.setFrameTable(Combatant.idleSets);
	    
	    // linkId is the unit's index in sprites.
	    u.linkId = i;
	    sprites[i] = u;
	}
	if(captureTimes == null)
	{
		captureTimes = new Hashtable();
	}

	effects = new Unit[shortVal = in.readShort()];
	
	   
	objectsById = new Hashtable();
	for(i = 0; i < shortVal; i++)
	{
	    Unit b;
	    
	    (b = new Unit((byte)2)).serial = in.readInt();

	     
	    b.screenX = in.readShort();
	    b.displayName = in.readUTF();
	    
	    b.tileX = in.readByte();
	    b.tileY = in.readByte();
	    b.variant = in.readShort();
	    b.mode = in.readByte();
	    
	    b.showBar = in.readByte();
	    b.enabled = (b.showBar & 1) != 0;
	    b.active = (b.showBar & 128) != 0;
	    b.frame = 0;
	    if(b.mode == 6) b.animSet = null;

	    int ampIndex;
	    // "name&extra" is split at the first '&'. "Gate&north" gives displayName "Gate" and extra
	    // "north".
	    if((ampIndex = b.displayName.indexOf("&")) >= 0) {
	    	b.extra = b.displayName.substring(ampIndex + 1);
	    	b.displayName = b.displayName.substring(0, ampIndex);
	    }
	    
	    effects[i] = b;
	    Integer key;
	    // A repeated serial replaces the earlier effect in objectsById.
	    objectsById.put(key = new Integer(b.serial), effects[i]);
	}


	cellData = new int[shortVal = in.readShort()][8];
	
	   
	for(i = 0; i < shortVal; i++) {
		 
		 cellData[i][0] = in.readInt();
		 cellData[i][1] = in.readByte() & 0xFF;
		 cellData[i][2] = in.readByte() & 0xFF;
		 cellData[i][3] = in.readByte() & 0xFF;
		 cellData[i][4] = in.readByte() & 0xFF;
		 // Bits 4 and 7 are taken before [4] is cut to its low nibble; reversing these lines would
		 // lose them.
		 cellData[i][5] = (cellData[i][4] & 0x10) == 0 ? 0 : 1;
		 cellData[i][6] = (cellData[i][4] & 0x80) == 0 ? 0 : 1;
		 cellData[i][4] = cellData[i][4] & 0x0F;

		 byteVal = in.readByte();
		 cellData[i][7] = byteVal & 0xFF;
		 
		 cellData[i][6] = 0;
		 // Each cell record is 11 bytes, and the last 2 are ignored.
		 in.skip(2);
	 }
	 
	   
	int chaserCount;
	if ((chaserCount = in.readByte() & 0xFF) > 0) {
		 chasers = new short[chaserCount][8];
		 menuLabels = new String[chaserCount];
		 for(i = 0; i < chaserCount; i++) {
			 chasers[i][0] = (short)(in.readByte() & 0xFF);
			 chasers[i][1] = (short)(in.readByte() & 0xFF);
			 chasers[i][2] = in.readShort();
			 chasers[i][3] = (short)(in.readByte() & 0xFF);
			 chasers[i][4] = (short)(in.readByte() & 0xFF);
			 chasers[i][5] = (short)(chasers[i][0] * tileWidth);
			 chasers[i][6] = (short)(chasers[i][1] * tileHeight);
			 chasers[i][7] = 0;
			 menuLabels[i] = in.readUTF();
		 }
	 }
	 else {
		 // An empty array rather than null, because the buffer size below uses chasers.length.
		 chasers = new short[0][0];
	 }
	 
	   
    if (battleState == 0)
    {
        // read tile table and build tileData
        try
        {
            tileTable = new byte[byteVal = in.readByte()];
            in.read(tileTable);
        }
        catch(Exception ex)
        {
            // A missing or negative-length table falls back to the identity mapping 0..10.
            tileTable = new byte[]{0,1,2,3,4,5,6,7,8,9,10};
        }
        // Must run after spawnData, tileTable and tileSets are all set.
        buildTileMap();
    }
	 regionIndex = in.readByte();

	 cityData = null;
	 bufferSize = 0;

     messageQueue.removeAllElements();
	 
	// The largest scroll offset in pixels. It is negative when the map is smaller than the screen.
	scrollX = (short)((tileWidth * mapCols) - screenWidth);
	scrollY = (short)((tileHeight * currentMapId) - screenHeight);
	 
	// true means spawnX/spawnY are tile coordinates; false means they are already pixels.
	if(resetLocalPos) {
		player.posX = (short)(spawnX * tileWidth);
		player.posY = (short)(spawnY * tileHeight);
	}
	else {
		player.posX = spawnX;
		player.posY = spawnY;
	}
	 
	clampCamera();
	initView();
	
    idleMs = (short)(10001);
	 
	// regionIndex must be 0..2 to index regionNames.
	showMessage(formText+regionNames[regionIndex], (byte)5);
	Combatant.actionDelay = 5000;
	if(player.focusUnit != null) {
		int[] j = player.getScreenPos();
		player.focusUnit.posX = (short)j[0];
		player.focusUnit.posY = (short)j[1];
	}
	 
	getCachedSprite("npc.p");
mapReady = true;
	   
	GameScreen2.connected = true;

	dragging = prevTeamedAlt;
    // 4 * (counts + 54). For 10 objects, 5 effects, 3 units, 2 cells and no chasers: 4 * (2 + 20 +
    // 52) = 296.
    cityData = new short[bufferSize = 4 * (2 + mapObjects.length + effects.length + sprites.length + cellData.length + chasers.length + 46 + 6)];
		} catch (Throwable thrown) {
			// Any failure, including checked I/O errors, leaves through rethrow$.
			throw rethrow$(thrown);
		}
}

	/**
	 * Returns the position of tileType in tileTable, or -1 when it sits at position 5 or later
	 * (the shape is skipped). A type absent from the table gives 0.
	 */
	private static short findTileTypeIndex(int tileType) {
		for (int i = 0; i < tileTable.length; i++) {
			if (tileTable[i] == tileType) {
				if (i >= 5) return -1;
				return (short)i;
			}
		}
		return 0;
	}

	/**
	 * Paints the spawn shapes into tileData, then turns each cell's corner mask into a frame
	 * number.
	 */
	private static void buildTileMap() {
		new Random(mapCols2);
		tileData = new byte[currentMapId][mapCols];

		int[] originPos = new int[4];
		int[] tilePos = new int[4];
		int[] intersectRect = new int[4];
		short tileIndex;
		int orientation;

		for (int i = 0; i < spawnData.length; i++) {
			short orientationType = spawnData[i][0];
			tileIndex = findTileTypeIndex(spawnData[i][1]);
			short startX = spawnData[i][2];
			short startY = spawnData[i][3];
			short width = spawnData[i][4];
			short height = spawnData[i][5];
			if (tileIndex == -1 || !rectsOverlap(startX, startY, width, height, 0, 0, mapCols, currentMapId)) {
				continue;
			}

			if (orientationType == 0) {
				// The origin is shifted by half a tile, so shape edges pass through the middle of
				// border tiles. startX 2, width 3, tileWidth 16 spans x 40..88: tile 2 keeps only
				// its right corners (4|1), and tile 5 keeps only its left ones (8|2).
				originPos[0] = startX * tileWidth + tileWidth / 2;
				originPos[1] = startY * tileHeight + tileHeight / 2;
				originPos[2] = originPos[0] + width  * tileWidth;
				originPos[3] = originPos[1] + height * tileHeight;

				for (int j = startY; j <= startY + height; j++) {
					for (int k = startX; k <= startX + width; k++) {
						tilePos[0] = k * tileWidth;
						tilePos[1] = j * tileHeight;
						tilePos[2] = tilePos[0] + tileWidth;
						tilePos[3] = tilePos[1] + tileHeight;
						intersectRect[0] = Math.max(tilePos[0], originPos[0]);
						intersectRect[1] = Math.max(tilePos[1], originPos[1]);
						intersectRect[2] = Math.min(tilePos[2], originPos[2]);
						intersectRect[3] = Math.min(tilePos[3], originPos[3]);
						orientation = 15;
						// Each cut side clears the two corners on that side: left clears 8|2, top
						// 8|4, right 4|1, bottom 2|1.
						if (intersectRect[0] - tilePos[0] != 0) {
							orientation = 5;
						}

						if (intersectRect[1] - tilePos[1] != 0) {
							orientation &= 3;
						}

						if (intersectRect[2] - tilePos[2] != 0) {
							orientation &= 10;
						}

						if (intersectRect[3] - tilePos[3] != 0) {
							orientation &= 12;
						}

						setTileCell(k, j, k, j, (short)(tileIndex << 8 | orientation));
					}
				}
			} else if (orientationType == 1) {
				// Top half of a diamond. Row j holds 2(j + 1) cells centred on the shape, with
				// partial corners on the two outer cells at each end.
				for (int j = 0; j < (height + 1) / 2; j++) {
					int k = startX + (width + 1) / 2 - (j + 1);

					// + binds tighter than <<, so the bound is (j + 1) * 2.
					for (int k1 = 0; k1 < j + 1 << 1; k1++) {
						if (k1 == 0) {
							orientation = 1;
						} else if (k1 == (j + 1 << 1) - 1) {
							orientation  = 2;
						} else if (k1 == 1) {
							orientation  = 7;
						} else if (k1 == (j + 1 << 1) - 2) {
							orientation = 11;
						} else {
							orientation = 15;
						}

						setTileCell(k, startY + j, k, startY + j, (short)(tileIndex << 8 | orientation));
						k++;
					}
				}

				// Bottom half, walked upward from the last row and mirroring the top half's end
				// corners.
				for (int j = height; j >= (height + 1) / 2; j--) {
					int l = startX + j - (height + 1) / 2;
					for (int l1 = 0; l1 < height - j + 1 << 1; l1++) {
						if (l1 == 0) {
							orientation = 4;
						} else if (l1 == (height - j + 1 << 1) - 1) {
							orientation = 8;
						} else if (l1 == 1) {
							orientation = 13;
						} else if (l1 == (height - j + 1 << 1) - 2) {
							orientation = 14;
						} else {
							orientation = 15;
						}

						setTileCell(l, startY + j, l, startY + j, (short)(tileIndex << 8 | orientation));
						l++;
					}
				}
			}
		}

		// Second pass: only cells with a nonzero mask are touched. The low nibble becomes the
		// table entry + 1, capped at 15, for example mask 15 -> 0 -> 1.
		for (int i = 0; i < tileData.length; i++) {
			for (int j = 0; j < tileData[i].length; j++) {
				if ((tileData[i][j] & 15) != 0) {
					int k = (tileData[i][j] & 255) >> 6;
					int mainType = (tileData[i][j] & 255) >> 4 & 3;
					// Type fields beyond the loaded tile sets fall back to set 0.
					if (k >= tileSets.length) k = 0;

					if (mainType >= tileSets.length) mainType = 0;
					int mask = tileData[i][j] & 15;
					orientation = 0;
					if (mask > 0) {
						orientation = computeEdgeMask(k + 1, mask, j, i);
					}

					if(mainType != k) {
						orientation = computeEdgeMask(mainType + 1, mask, j, i);
					}

					if (++orientation > 15) orientation = 15;
					tileData[i][j] = (byte)(k << 6 | mainType << 4 | orientation & 15);
				}
			}
		}

		// Shapes are needed only while the map is being built.
		spawnData = null;
	}

	// tile byte layout: bits 7-6 main type, bits 5-4 edge type, bits 3-0 edge mask
	private static void setTileCell(int left, int top, int right, int bottom, short tileValue) {
		if (left < 0 || left >= mapCols || top < 0 || top >= currentMapId ||
				right < 0 || right >= mapCols || bottom < 0 || bottom >= currentMapId) {
			return;
		}

		byte[] destRow = tileData[top];
		byte targetValue = tileData[bottom][right];
		int oldMainType = (targetValue & 255) >> 6;
		int oldEdgeType = (targetValue & 255) >> 4 & 3;
		int oldEdgeMask = targetValue & 15;
		int newBaseType = tileValue >> 8;
		int newEdgeMask = tileValue & 255;
		int newMainType;
		// A cell keeps at most two types. Painting its own edge type ORs the masks. Otherwise the
		// older type moves to the main field and the new one takes the edge field with only its
		// own mask. For example 0x53 (main 1, edge 1, mask 3) painted with type 2, mask 12 gives
		// 0x6C.
		if (oldEdgeMask == 0) {
			newMainType = newBaseType - 1;
		} else {
			if (oldMainType == oldEdgeType) {
				if (newBaseType - 1 == oldMainType) {
					newEdgeMask |= oldEdgeMask;
					newMainType = newBaseType - 1;
				} else {
					newMainType = oldMainType;
				}
			} else {
				if (newBaseType - 1 == oldEdgeType) {
					newEdgeMask |= oldEdgeMask;
					newMainType = oldMainType;
				} else {
					newMainType = oldEdgeType;
				}
			}
		}

		destRow[left] = (byte)(newMainType << 6 | newBaseType - 1 << 4 | newEdgeMask & 15);
	}

	/**
	 * Returns 0 when upper is 0; otherwise it returns the table entry for lower.
	 */
	private static byte computeEdgeMask(int upper, int lower, int x, int y) {
		int flags = lower;
		int extra = 0;
		if (flags != 0) {
			// On map borders, corners on the inner side are copied to the outer side. At x == 0,
			// top-right (4) adds top-left (8) and bottom-right (1) adds bottom-left (2), so fills
			// reach the map edge.
			if (x == 0) {
				if ((flags & 4) != 0) {
					extra = 8;
				}

				if ((flags & 1) != 0) {
					extra |= 2;
				}
			}

			if (x == mapCols - 1) {
				if ((flags & 8) != 0) {
					extra |= 4;
				}

				if ((flags & 2) != 0) {
					extra |= 1;
				}
			}

			if (y == 0) {
				if ((flags & 2) != 0) {
					extra |= 8;
				}

				if ((flags & 1) != 0) {
					extra |= 4;
				}
			}

			if (y == currentMapId - 1) {
				if ((flags & 8) != 0) {
					extra |= 2;
				}

				if ((flags & 4) != 0) {
					extra |= 1;
				}
			}

			flags |= extra;
		}

		byte value = 0;
		if (upper != 0) {
			value = edgeMaskTable[flags];
		}

		return value;
	}

	}
