package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 显示游戏视图
 */
public final class GameScreen extends GameCanvas implements Runnable {
	public static GameScreen instance;

	public static Display display;

	public static GameScreen2 currentScene;

	public static long startTime;

	public static long lastTime;

	public static EventManager actionQueue;

	public static Combatant player;

	public static Vector messageQueue = new Vector();

	public static int activeIndex = -1;

	public static String inputBuffer = "";

	public static short mapCols;

	public static short currentMapId;

	public static short tileWidth;

	public static short tileHeight;

	public static short cameraX;

	public static short cameraY2;

	public static short screenWidth;

	public static short screenHeight;

	public static Hashtable resourceTable = new Hashtable();

	private static int counter;

	public static boolean gameActive;

	private static boolean debugMode = false;

	private static boolean suppressAutoMove = false;

	public static short tickStep = 0;

	public static int refreshInterval = 10;

	public static byte renderMode = 3;

	/**
	 * Cap on the layer-0 drawableList units listed per frame.
	 */
	private static byte maxVisibleItems = 5;

	private static short[][] routeTable;

	private static int tickCount;

	public static int selectedIndex;

	public static int targetIndex;

	private static int idleLimit = 1000;

	private static byte[] dataBuffer;

	public static short menuIndex2 = -1;

	public static short formatVersion = -1;

	public static byte hoverIndex = -1;

	public static byte pressedIndex = -1;

	private static short[][] mapObjects = null;

	public static Unit[] effects = null;

	public static Unit[] sprites = null;

	public static Hashtable cachedUnits = new Hashtable();

	private static Hashtable spriteCache = new Hashtable();

	private static short[][] chasers = null;

	private static String[] menuLabels = null;

	static int hoverIndex2 = -1;

	public static boolean dirty = false;

	public static String chatInput = null;

	private static String[] menuLabels2 = new String[] {
		GameScreen2.commandLabels[19],
			"",
			"",
			"",
			"",
			"",
			"",
			"地图开关",
			"",
			"改变称号",
			GameScreen2.commandLabels[20],
			""};

	private static int[][] cellData = null;

	// 绘制列表：每项4个short（类型、索引、排序用的Y、0）
	private static short[] cityData = null;

	private static int bufferSize = 0;

	// 希尔排序的步长序列
	private static int[] expThresholds = new int[] { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412,
		90927, 204585, 460316, 1035711, 2330349 };

	public static Image backBuffer = null;

	public static boolean bufferReady = false;

	private static int bufferOffsetX;

	private static int bufferOffsetY;

	private static int lastCameraX;

	private static int lastCameraY;

	/**
	 * Used as the pixel width of the region copyArea shifts.
	 */
	private static int bufferTilesW = 64;

	private static int bufferHeight = 64;

	private static int bufferStartCol;

	private static int bufferStartRow;

	private static int bufferTileCountX;

	private static int bufferTileCountY;

	private static Hashtable entryTable = null;

	private static Hashtable cacheTable = null;

	private static Sprite[] tileSets = null;

	public static Sprite[] animSets = new Sprite[5];

	public static Vector drawableList = new Vector();

	public static Hashtable unitTable = new Hashtable();

	public static Sprite npcSprite = null;

	private static Sprite effectAnim;

	private static Sprite focusEntity = null;

	private static boolean needsRestore = false;

	public static boolean autoPlay;

	public static boolean disbanded;

	public static byte autoBattleMode;

	public static Vector particles;

	public static boolean dragging;

	public Combatant[] activeSlots = null;

	public Combatant[] allyUnits = null;

	public Combatant[] allyFrames = new Combatant[3];

	public Combatant[] enemyFrames = new Combatant[3];

	private static String[] menuItems;

	public static int encounterStep;

	private static byte battleState3;

	public static short listTop;

	private static byte menuAlign;

	private static byte labelAlignA;

	private static byte labelAlignB;

	private static byte itemCursor;

	private static byte difficulty;

	public static short scrollSpeed;

	public static boolean autoMode;

	public static boolean fastMode;

	private static boolean allyTargeting;

	private static byte activeSide;

	private static String[] rowLabels;

	private static String choiceText;

	private static Object[] choiceItems;

	public static String banner;

	/**
	 * Draws one frame: the loading text, the battle view when encounterStep is 0 or more, or the
	 * map view, then the current scene on top. Any Throwable is swallowed, so a failing frame
	 * stays partly drawn.
	 */
	public final void paint(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			try {
				if (currentScene == null) {
					if (player == null) {
						g.setFont(GameScreen2.font);
						g.setColor(16777215);
						g.drawString("请稍候...", screenWidth / 2, screenHeight / 2 - 10, 17);
						return;
					}
					ItemTemplate template = null;
					// The message queue only affects drawing outside battle. The map is hidden
					// while the front message has level 3 or is not visible.
					if (messageQueue.size() > 0 && encounterStep == -1) {
						template = (ItemTemplate) messageQueue.elementAt(0);
					}
					if (encounterStep >= 0) {
						g.setFont(GameScreen2.font);
						g.setColor(8421504);
						g.fillRect(0, 0, screenWidth, screenHeight);
						Combatant[] copyUnits;
						if (allyUnits != null) {
							// A three-slot copy is sorted so the source arrays keep their slot
							// order. arraycopy needs at least three entries; a shorter array
							// throws and the frame ends in the outer catch.
							copyUnits = new Combatant[3];
							System.arraycopy(allyUnits, 0, copyUnits, 0, copyUnits.length);
							sortSlots(copyUnits);
							for (int i = 0; i < copyUnits.length; i++) {
								Combatant unit = copyUnits[i];
								if (unit != null) {
									unit.drawAt(g, (short) 0, (short) 0);
								}
							}
						}
						if (activeSlots != null) {
							copyUnits = new Combatant[3];
							System.arraycopy(activeSlots, 0, copyUnits, 0, copyUnits.length);
							sortSlots(copyUnits);
							for (int i = 0; i < copyUnits.length; i++) {
								Combatant unit = copyUnits[i];
								// Null or not-alive slots are skipped. Dead ones draw the
								// npcSprite frame in place of their own sprite. Anchor 36 is
								// BOTTOM|LEFT.
								if (unit == null || !unit.alive) {
									continue;
								}
								if (unit.dead) {
									npcSprite.drawFrame(g, unit.frameNo, unit.x, unit.y, 36);
								} else {
									unit.sprite.drawFrame(g, unit.frameNo, unit.x, unit.y, 36);
								}
								unit.drawInfo(g);
							}
						}
						if (allyFrames != null) {
							copyUnits = new Combatant[3];
							System.arraycopy(allyFrames, 0, copyUnits, 0, copyUnits.length);
							sortSlots(copyUnits);
							for (int i = 0; i < copyUnits.length; i++) {
								if (copyUnits[i] != null) {
									copyUnits[i].draw(g, false);
								}
							}
						}
						if (enemyFrames != null) {
							copyUnits = new Combatant[3];
							System.arraycopy(enemyFrames, 0, copyUnits, 0, copyUnits.length);
							sortSlots(copyUnits);
							for (int i = 0; i < copyUnits.length; i++) {
								if (copyUnits[i] != null) {
									copyUnits[i].draw(g, false);
								}
							}
						}
						// Effects are drawn in a second pass so they sit above every unit body.
						if (allyUnits != null) {
							for (int i = 0; i < allyUnits.length; i++) {
								if (allyUnits[i] != null) {
									allyUnits[i].drawEffects(g);
								}
							}
						}
						if (activeSlots != null) {
							for (int i = 0; i < activeSlots.length; i++) {
								if (activeSlots[i] != null) {
									activeSlots[i].drawEffects(g);
								}
							}
						}
						if (allyFrames != null) {
							for (int i = 0; i < allyFrames.length; i++) {
								if (allyFrames[i] != null) {
									allyFrames[i].drawEffects(g);
								}
							}
						}
						if (enemyFrames != null) {
							for (int i = 0; i < enemyFrames.length; i++) {
								if (enemyFrames[i] != null) {
									enemyFrames[i].drawEffects(g);
								}
							}
						}
						if (banner != null && !banner.equals("")) {
							int bannerW = GameScreen2.font.stringWidth(banner) + 4;
							int bannerH = GameScreen2.fontHeight;
							GameScreen2.drawBox(g, (screenWidth - bannerW) / 2, 1, bannerW, bannerH, false);
							g.setColor(0);
							g.drawString(banner, screenWidth / 2, 2, 17);
						}
						boolean drawAllySelect = false;
						boolean drawEnemySelect = false;
						boolean drawRowSelect = false;
						// Cases 14 and 16 fall into 1 and 15 on purpose. After the first step,
						// they keep the ally menu only when both fastMode and autoMode are set.
						// For 1 and 15 the flag starts false, so that check changes nothing.
						switch (battleState3) {
						case 0:
							drawAllySelect = true;
							break;
						case 14:
						case 16:
							drawAllySelect = true;
							if (encounterStep > 0 && !fastMode) {
								drawAllySelect = false;
							}
							// 继续执行下面的检查
						case 1:
						case 15:
							if (encounterStep > 0 && !autoMode) {
								drawAllySelect = false;
							}
							break;
						case 5:
						case 8:
							drawAllySelect = true;
							drawRowSelect = true;
							break;
						case 9:
							drawAllySelect = true;
							drawEnemySelect = true;
							break;
						case 10: {
							Combatant[] sideUnits = activeSlots;
							if (activeSide == 4) {
								sideUnits = enemyFrames;
							}
							// difficulty holds the selected slot. When findSlot gives -1 on the
							// chosen side, the cursor falls back to the first match in activeSlots
							// and activeSide becomes 1. A second -1 throws on the index below and
							// ends the frame.
							if ((difficulty = findSlot(sideUnits, difficulty, false, (byte) 0)) == -1) {
								difficulty = findSlot(activeSlots, 0, false, (byte) 0);
								activeSide = 1;
							}
							short unitX = sideUnits[difficulty].x;
							int unitTop = sideUnits[difficulty].y - sideUnits[difficulty].getHeight(0);
							short unitW = sideUnits[difficulty].getWidth(0);
							short unitH = sideUnits[difficulty].getHeight(0);
							// lastTime / 5 % 2 alternates between 0 and 1, so the pointer bobs by
							// 5 pixels.
							GameScreen2.drawIcon(g, (byte) 4, unitX + unitW + (int) (lastTime / 5L % 2L) * 5,
									unitTop + (unitH - GameScreen2.getIcons().getAlpha(4)) / 2);
							break;
						}
						case 11: {
							Combatant[] sideUnits2 = allyUnits;
							if (activeSide == 3) {
								sideUnits2 = allyFrames;
							}
							if ((difficulty = findSlot(sideUnits2, difficulty, allyTargeting, (byte) 0)) == -1) {
								difficulty = findSlot(allyUnits, 0, allyTargeting, (byte) 0);
								activeSide = 0;
							}
							short unitX2 = sideUnits2[difficulty].x;
							int unitTop2 = sideUnits2[difficulty].y - sideUnits2[difficulty].getHeight(0);
							short unitH2 = sideUnits2[difficulty].getHeight(0);
							// The pointer sits left of the unit and bobs leftward.
							GameScreen2.drawIcon(g, (byte) 6,
									unitX2 - GameScreen2.getIcons().getBlue(6) - (int) (lastTime / 5L % 2L) * 5,
									unitTop2 + (unitH2 - GameScreen2.getIcons().getAlpha(4)) / 2);
							break;
						}
						case 12:
							GameScreen2.drawMenu(g, -1, -1, new String[] { "请稍候..." }, null, null, 0);
							break;
						case 13:
							GameScreen2.drawMenu(g, -1, -1, wrapText(choiceText, screenWidth, GameScreen2.font),
									null, null, 4);
							break;
						default:
							break;
						}
						if (drawAllySelect) {
							drawMenu(g, menuItems, -1, -1, menuAlign, -1);
						}
						if (drawEnemySelect) {
							drawMenuPanel(g, choiceItems, -1, -1, itemCursor, true);
						}
						if (drawRowSelect) {
							// State 5 uses labelAlignA; state 8 uses labelAlignB.
							drawMenu(g, rowLabels, -1, -1, battleState3 == 5 ? labelAlignA : labelAlignB, 0);
						}
					} else if (template == null || (template.level != 3 && template.visible)) {
						// 地图缓冲区：移动超过一格时平移图像并补画新的一行或一列
						if (dragging) {
							// First dragging frame: every buffered tile is rendered once, and
							// later frames only patch the edges.
							if (!bufferReady && backBuffer != null) {
								short sx = (short) ((short) bufferOffsetX / tileWidth);
								short sy = (short) ((short) bufferOffsetY / tileHeight);
								if (sx < 0)
									sx = 0;
								if (sy < 0)
									sy = 0;
								int ex = sx + bufferTileCountX;
								int ey = sy + bufferTileCountY;
								drawTiles(backBuffer.getGraphics(), sx, sy, ex, ey, bufferOffsetX, bufferOffsetY, false);
								// Anchor 20 is TOP|LEFT; the buffer is placed at its map origin
								// minus the camera.
								g.drawImage(backBuffer, bufferOffsetX - cameraX, bufferOffsetY - cameraY2, 20);
								bufferReady = true;
							} else if (bufferReady && backBuffer != null) {
								int targetX = bufferOffsetX - cameraX;
								int targetY = bufferOffsetY - cameraY2;
								// At most one tile step on one axis is handled per frame. Because
								// of the else-if chain, a diagonal move is applied horizontally
								// first.
								if (targetX < lastCameraX - tileWidth) {
									Graphics ig = backBuffer.getGraphics();
									// copyArea moves the image one tile left and the origin moves
									// one tile right, so only the newly exposed right column is
									// redrawn. With tileWidth 16, offset 32 becomes 48, sx is 3,
									// and with 10 tiles across, column 12 is drawn.
									ig.copyArea(0, 0, bufferTilesW, bufferHeight, -tileWidth, 0, 20);
									bufferOffsetX += tileWidth;
									bufferStartCol = bufferOffsetX / tileWidth;
									short sx = (short) ((short) bufferOffsetX / tileWidth);
									short sy = (short) ((short) bufferOffsetY / tileHeight);
									if (sx < 0)
										sx = 0;
									if (sy < 0)
										sy = 0;
									int startCol = sx + bufferTileCountX - 1;
									int endCol = startCol + 1;
									drawTiles(ig, startCol, sy, endCol, sy + bufferTileCountY, bufferOffsetX, bufferOffsetY,
											false);
								} else if (targetX > lastCameraX + tileWidth) {
									Graphics ig = backBuffer.getGraphics();
									ig.copyArea(0, 0, bufferTilesW, bufferHeight, tileWidth, 0, 20);
									bufferOffsetX -= tileWidth;
									// Clamped so the buffer origin never goes left of the map; the
									// column at sx is then redrawn.
									if (bufferOffsetX < 0)
										bufferOffsetX = 0;
									bufferStartCol = bufferOffsetX / tileWidth;
									short sx = (short) ((short) bufferOffsetX / tileWidth);
									short sy = (short) ((short) bufferOffsetY / tileHeight);
									if (sx < 0)
										sx = 0;
									if (sy < 0)
										sy = 0;
									drawTiles(ig, sx, sy, sx + 1, sy + bufferTileCountY, bufferOffsetX, bufferOffsetY, false);
								} else if (targetY < lastCameraY - tileHeight) {
									Graphics ig = backBuffer.getGraphics();
									ig.copyArea(0, 0, bufferTilesW, bufferHeight, 0, -tileHeight, 20);
									bufferOffsetY += tileHeight;
									bufferStartRow = bufferOffsetY / tileHeight;
									short sx = (short) ((short) bufferOffsetX / tileWidth);
									short sy = (short) ((short) bufferOffsetY / tileHeight);
									if (sx < 0)
										sx = 0;
									if (sy < 0)
										sy = 0;
									int startRow = sy + bufferTileCountY - 1;
									int endRow = startRow + 1;
									drawTiles(ig, sx, startRow, sx + bufferTileCountX, endRow, bufferOffsetX, bufferOffsetY, false);
								} else if (targetY > lastCameraY + tileHeight) {
									Graphics ig = backBuffer.getGraphics();
									ig.copyArea(0, 0, bufferTilesW, bufferHeight, 0, tileHeight, 20);
									bufferOffsetY -= tileHeight;
									if (bufferOffsetY < 0)
										bufferOffsetY = 0;
									bufferStartRow = bufferOffsetY / tileHeight;
									short sx = (short) ((short) bufferOffsetX / tileWidth);
									short sy = (short) ((short) bufferOffsetY / tileHeight);
									if (sx < 0)
										sx = 0;
									if (sy < 0)
										sy = 0;
									drawTiles(ig, sx, sy, sx + bufferTileCountX, sy + 1, bufferOffsetX, bufferOffsetY, false);
								}
								g.drawImage(backBuffer, bufferOffsetX - cameraX, bufferOffsetY - cameraY2, 20);
								drawViewport(g, true);
							}
						} else {
							drawViewport(g, false);
						}
						// Visible tile range in map cells, clamped to the map, with exclusive
						// ends. The +1 takes in a partly visible last column: for cameraX 40,
						// screenWidth 176 and tileWidth 16, the columns run from 2 up to 14.
						// currentMapId serves as the row bound.
						short colStart = (short) (cameraX / tileWidth);
						short viewColStart = 0 > colStart ? (short) 0 : colStart;
						short rowStart = (short) (cameraY2 / tileHeight);
						short viewRowStart = 0 > rowStart ? (short) 0 : rowStart;
						int colEnd = (short) ((short) (cameraX + screenWidth) / tileWidth) + 1;
						int viewColEnd = mapCols < colEnd ? mapCols : colEnd;
						int rowEnd = (short) ((short) (cameraY2 + screenHeight) / tileHeight) + 1;
						int viewRowEnd = currentMapId < rowEnd ? currentMapId : rowEnd;
						int total = 0;
						int drawable = 0;
						// Fills the draw list with four shorts per entry: type, index, sort Y, 0.
						// Types are 0 player, 1 map object, 2 effects, 3 sprites, 4 cellData, 5
						// chasers, 6 drawableList, 7 particles, 8 the target of a drawableList
						// unit (or, with index -1, the player's focusUnit), and 9 a particle's
						// target. cityData is written without bounds checks, so it must hold every
						// entry.
						if (encounterStep == -1) {
							cityData[total++] = 0;
							cityData[total++] = 0;
							cityData[total++] = player.posY;
							cityData[total++] = 0;
							if (player.focusUnit != null) {
								drawable++;
								cityData[total++] = 8;
								cityData[total++] = -1;
								cityData[total++] = player.focusUnit.posY;
								cityData[total++] = 0;
							}
						} else {
							// drawable starts at -1 here. If no map object is listed, bufferSize
							// becomes 0 and sorting is skipped.
							drawable = -1;
						}
						Sprite npcSpt = getCachedSprite("npc.p");
						if (npcSpt != null) {
							for (int i = 0; i < mapObjects.length; i++) {
								int rectX = mapObjects[i][0] * tileWidth;
								int rectW = npcSpt.getBlue(mapObjects[i][2]);
								int rectH = npcSpt.getAlpha(mapObjects[i][2]);
								// Objects stand on the bottom of their tile, so their top is one
								// row down minus the frame height. The overlap test is in map
								// pixels against the camera rectangle.
								int rectY = (mapObjects[i][1] + 1) * tileHeight - rectH;
								if (rectsOverlap(rectX, rectY, rectW, rectH, cameraX, cameraY2, screenWidth, screenHeight)) {
									drawable++;
									cityData[total++] = 1;
									cityData[total++] = (short) i;
									cityData[total++] = (short) ((mapObjects[i][1] + 1) * tileHeight);
									cityData[total++] = 0;
								}
							}
						}
						if (encounterStep == -1) {
							for (int i = 0; i < cellData.length; i++) {
								int cellCol = cellData[i][1];
								int cellRow = cellData[i][2];
								if (cellCol >= viewColStart && cellCol < viewColEnd && cellRow >= viewRowStart
										&& cellRow < viewRowEnd && cellData[i][6] != 0) {
									drawable++;
									cityData[total++] = 4;
									cityData[total++] = (short) i;
									cityData[total++] = (short) ((cellData[i][2] + 1) * tileHeight);
									cityData[total++] = 0;
								}
							}
							for (int i = 0; i < effects.length; i++) {
								Unit item3 = effects[i];
								// visible is recomputed every frame. An effect leaving the view is
								// reset to animSets[0] with spawnNotified false, so it announces
								// again when it returns.
								item3.visible = false;
								byte itemCol = item3.tileX;
								byte itemRow = item3.tileY;
								if (itemCol >= viewColStart && itemCol < viewColEnd && itemRow >= viewRowStart
										&& itemRow < viewRowEnd && item3.active) {
									drawable++;
									cityData[total++] = 2;
									cityData[total++] = (short) i;
									cityData[total++] = (short) ((item3.tileY + 1) * tileHeight);
									cityData[total++] = 0;
									item3.visible = true;
									if ((item3.animSet == null || item3.animSet.equals(animSets[0])
											|| item3.animSet.equals(animSets[4])) && !suppressAutoMove) {
										item3.announce();
									}
								} else {
									item3.animSet = animSets[0];
									item3.spawnNotified = false;
								}
							}
							for (int i = 0; i < sprites.length; i++) {
								Unit spr = sprites[i];
								byte gx = spr.tileX;
								byte gy = spr.tileY;
								if (gx >= viewColStart && gx < viewColEnd && gy >= viewRowStart && gy < viewRowEnd
										&& spr.active) {
									drawable++;
									cityData[total++] = 3;
									cityData[total++] = (short) i;
									cityData[total++] = (short) ((spr.tileY + 1) * tileHeight);
									cityData[total++] = 0;
									// Sprites using animSets[3] announce themselves unless
									// debugMode is set.
									if (!debugMode && spr.getSprite().equals(animSets[3])) {
										spr.announce();
									}
								}
							}
							for (int i = 0; i < chasers.length; i++) {
								short pcx = chasers[i][0];
								short pcy = chasers[i][1];
								if (pcx >= viewColStart && pcx < viewColEnd && pcy >= viewRowStart
										&& pcy < viewRowEnd) {
									drawable++;
									cityData[total++] = 5;
									cityData[total++] = (short) i;
									cityData[total++] = (short) ((pcy + 1) * tileHeight);
									cityData[total++] = 0;
								}
							}
							int prCount = 0;
							int bestDist = 50;
							Unit.focusIndex = -1;
							// Focus goes to the nearest unit of kind 1 by horizontal plus vertical
							// distance, strictly under 50. Unit.focusIndex keeps that unit's
							// serial, or -1 if there is none. The search runs before the layer and
							// view checks, so an off-screen unit can win.
							for (int i = 0; i < drawableList.size(); i++) {
								Unit target = (Unit) drawableList.elementAt(i);
								if (target.kind == 1) {
									int dx = player.posX - target.posX > 0 ? player.posX - target.posX
											: target.posX - player.posX;
									int dy = player.posY - target.posY > 0 ? player.posY - target.posY
											: target.posY - player.posY;
									if (dx + dy < bestDist) {
										bestDist = dx + dy;
										Unit.focusIndex = target.serial;
									}
								}
								if (target.layer != 0)
									continue;
								byte tx = target.tileX;
								byte ty = target.tileY;
								if (target.range != menuIndex2 || tx < viewColStart || tx >= viewColEnd
										|| ty < viewRowStart || ty >= viewRowEnd) {
									continue;
								}
								drawable++;
								prCount++;
								// 超过上限后不再处理其余单位
								if (prCount > maxVisibleItems) {
									// This break also ends the nearest-unit search above. Units
									// later in drawableList are never considered for focus once
									// the cap is passed. The unit that passes the cap is counted
									// in drawable but not listed.
									break;
								}
								cityData[total++] = 6;
								cityData[total++] = (short) i;
								cityData[total++] = (short) target.posY;
								cityData[total++] = 0;
								if (target.target != null) {
									drawable++;
									cityData[total++] = 8;
									cityData[total++] = (short) i;
									cityData[total++] = target.target.posY;
									cityData[total++] = 0;
								}
							}
							for (int i = 0; i < particles.size(); i++) {
								Unit eff = (Unit) particles.elementAt(i);
								if (eff.serial == player.tagId || eff == null) {
									continue;
								}
								if (eff.tileX == -1) {
									// The tile position is filled in lazily from pixels using the
									// horizontal centre. For example, posX 100, width 16 and
									// tileWidth 16 give column (100 + 8) / 16 = 6.
									eff.tileX = (byte) ((eff.posX + eff.getWidth() / 2) / tileWidth);
								}
								if (eff.tileY == -1) {
									eff.tileY = (byte) (eff.posY / tileHeight);
								}
								byte etx = eff.tileX;
								byte ety = eff.tileY;
								if (eff.range != menuIndex2 || etx < viewColStart || etx >= viewColEnd
										|| ety < viewRowStart || ety >= viewRowEnd) {
									continue;
								}
								drawable++;
								cityData[total++] = 7;
								cityData[total++] = (short) i;
								cityData[total++] = (short) eff.posY;
								cityData[total++] = 0;
								if (eff.target != null) {
									drawable++;
									cityData[total++] = 9;
									cityData[total++] = (short) i;
									cityData[total++] = eff.target.posY;
									cityData[total++] = 0;
								}
							}
						}
						if (drawable == -1) {
							bufferSize = 0;
						} else {
							bufferSize = total;
							// 希尔排序：按Y排序，Y相同时比较getSpanStart
							int count = bufferSize >> 2;
							int k;
							// Picks the starting gap. k begins at 7 (gap 701) and moves up while
							// the next gap is at most a ninth of the entry count, stopping at
							// index 17. With 20 entries, 701 is above 20 / 9 = 2, so k stays 7,
							// and the gaps 701 down to 23 do nothing because the inner loop needs
							// i < count.
							for (k = 7; k < 17 && expThresholds[k] <= count / 9; k++) {
							}
							for (; k >= 0; k--) {
								int gap = expThresholds[k];
								for (int i = gap; i < count; i++) {
									int base = i << 2;
									short[] key = { cityData[base], cityData[base + 1], cityData[base + 2] };
									int j = i - gap;
									while (j >= 0) {
										short[] other = { cityData[j << 2], cityData[(j << 2) + 1], cityData[(j << 2) + 2] };
										// An entry with a larger sort Y moves later, so it is
										// drawn on top; equal Y falls back to getSpanStart. Only
										// the first three shorts are moved, because the fourth is
										// written as 0 for every entry.
										int order = other[2] == key[2] ? getSpanStart(other) - getSpanStart(key)
												: other[2] - key[2];
										if (order <= 0) {
											break;
										}
										// Shift binds looser than plus, so this is (j + gap) * 4,
										// the first short of the entry gap places further on; the
										// final insert below uses the same form.
										int dst = j + gap << 2;
										int src = j << 2;
										cityData[dst] = cityData[src];
										cityData[dst + 1] = cityData[src + 1];
										cityData[dst + 2] = cityData[src + 2];
										j -= gap;
									}
									int dst = j + gap << 2;
									cityData[dst] = key[0];
									cityData[dst + 1] = key[1];
									cityData[dst + 2] = key[2];
								}
							}
						}
						if (cityData != null) {
							Sprite spt = getCachedSprite("npc.p");
							for (int i = 0; i < bufferSize; i += 4) {
								short type = cityData[i];
								short idx = cityData[i + 1];
								switch (type) {
								case 0:
									player.drawAt(g, cameraX, cameraY2);
									break;
								case 1:
									if (spt != null) {
										int sx = mapObjects[idx][0] * tileWidth - cameraX;
										int sy = mapObjects[idx][1] * tileHeight - cameraY2;
										spt.drawFrame(g, mapObjects[idx][2], sx, sy + tileHeight, 36);
									}
									break;
								case 2:
									effects[idx].draw(g);
									break;
								case 3:
									sprites[idx].draw(g);
									break;
								case 4: {
									int cx = cellData[idx][1] * tileWidth - cameraX;
									int cy = (cellData[idx][2] + 1) * tileHeight - cameraY2;
									int animFrame = (int) (lastTime / 5L % 2L);
									int animX = cx + (tileWidth - effectAnim.getBlue(animFrame)) / 2;
									int animY = cy + (tileHeight - effectAnim.getAlpha(animFrame)) / 2;
									effectAnim.drawFrame(g, animFrame, animX, animY, 36);
									break;
								}
								case 5: {
									int nx = chasers[idx][0] * tileWidth - cameraX - (focusEntity.getBlue(0) - tileWidth) / 2;
									int ny = chasers[idx][1] * tileHeight - cameraY2 - (focusEntity.getAlpha(0) - tileHeight) / 2;
									focusEntity.drawFrame(g, (int) (lastTime / 5L % 2L), nx, ny, 20);
									// The name label appears only when field 7 is 1. Its colour
									// changes when field 2 shifted right by 4 differs from
									// formatVersion. The box keeps 4 pixels of padding on each
									// side, stays at y 10 or below, and stays within the screen
									// width.
									if (chasers[idx][7] == 1) {
										int namecolor = 7399792;
										int rel = chasers[idx][2] >> 4;
										if (rel != formatVersion) {
											namecolor = 7322617;
										}
										int labelW = GameScreen2.font.stringWidth(menuLabels[idx]);
										int nameBoxY = ny - (GameScreen2.lineHeight + 10);
										if (nameBoxY < 10)
											nameBoxY = 10;
										int nameBoxX = nx + focusEntity.getBlue(0) / 2 - labelW / 2;
										if (nameBoxX < 0)
											nameBoxX = 0;
										if (nameBoxX + labelW + 8 > screenWidth) {
											nameBoxX = screenWidth - labelW - 8;
										}
										g.setFont(GameScreen2.font);
										GameScreen2.drawBox(g, nameBoxX - 4, nameBoxY, labelW + 8,
												GameScreen2.lineHeight + 2, false);
										drawText(g, menuLabels[idx], nameBoxX, nameBoxY
												+ (GameScreen2.lineHeight + 2) / 2 - GameScreen2.fontHeight / 2,
												20, namecolor);
									}
									break;
								}
								case 6:
									((Unit) drawableList.elementAt(idx)).draw(g);
									break;
								case 7: {
									Unit prunit = (Unit) particles.elementAt(idx);
									if (prunit != null) {
										prunit.draw(g);
									}
									break;
								}
								case 8:
									if (idx == -1) {
										player.focusUnit.draw(g, false);
										break;
									}
									((Unit) drawableList.elementAt(idx)).target.draw(g, true);
									break;
								case 9: {
									Unit prtarget = (Unit) particles.elementAt(idx);
									if (prtarget.target != null) {
										prtarget.target.draw(g, true);
									}
									break;
								}
								default:
									break;
								}
							}
						}
					}
				}
				if (currentScene != null) {
					GameScreen2 curs = currentScene;
					g.setFont(GameScreen2.font);
					switch (curs.screenType) {
					case 0:
						g.setColor(GameScreen2.colorTable[curs.cursorY]);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(curs.backgroundImage, screenWidth / 2, screenHeight / 2, 3);
						break;
					case 1:
						GameScreen2.needsUpdate = false;
						switch (curs.cursorY) {
						case 0:
							g.setColor(6270175);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.drawImage(curs.backgroundImage, screenWidth / 2, screenHeight / 2, 3);
							for (int i = 0; i < curs.labels.length; i++) {
								int color;
								int bg;
								if (i == 1) {
									color = 16777215;
									bg = 0;
								} else {
									color = 2969245;
									bg = 16777215;
								}
								// Outlined text is drawn with renderMode 1, and the previous mode
								// is restored after each label.
								byte alignBackup = renderMode;
								renderMode = 1;
								drawOutlinedText(g, curs.labels[i], curs.pageIndex2,
										curs.labelY + GameScreen2.fontHeight * i, 17, color, bg);
								renderMode = alignBackup;
							}
							break;
						case 2:
						case 4:
						case 9:
						case 12:
						case 15:
						case 16:
						case 17:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23: {
							g.setColor(6270175);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.drawImage(curs.backgroundImage, screenWidth / 2, screenHeight / 2, 3);
							g.setColor(16777215);
							GameScreen2.messageShown = true;
							// A status text containing the update phrase sets needsUpdate; every
							// type-1 frame clears it first.
							if (curs.statusText.indexOf("版本需要更新") >= 0) {
								GameScreen2.needsUpdate = true;
							}
							String[] lines = wrapText(curs.statusText, screenWidth - 8, GameScreen2.font);
							g.setFont(GameScreen2.font);
							// The block is bottom-aligned 4 pixels above the edge. Height is
							// reserved at lineHeight + 2 per line, but lines advance by
							// lineHeight.
							int lineY = screenHeight - (GameScreen2.lineHeight + 2) * lines.length - 4;
							for (int i = 0; i < lines.length; i++) {
								int lineW = GameScreen2.font.stringWidth(lines[i]);
								byte alignBackup = renderMode;
								renderMode = 1;
								drawOutlinedText(g, lines[i], (screenWidth - lineW) / 2, lineY, 20, 2969245, 16777215);
								renderMode = alignBackup;
								lineY += GameScreen2.lineHeight;
							}
							break;
						}
						case 7:
						case 8:
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							for (int i = 0; i < curs.creditLines.length; i++) {
								GameScreen2.drawTextLine(g, curs.creditLines[i], 5,
										-curs.scrollY + 5 + i * GameScreen2.fontHeight, true);
							}
							break;
						case 11:
						case 110:
						case 111:
							g.setColor(GameScreen2.colors[4]);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.setColor(GameScreen2.colors[3]);
							g.fillRect(2, 2, screenWidth - 4, GameScreen2.fontHeight);
							// At most four characters, in a 2 by 2 grid. i % 2 * screenWidth / 2
							// evaluates left to right, so the right column starts at screenWidth /
							// 2 + 3, which is 91 on a 176-pixel screen.
							for (int i = 0; i < curs.itemList.size() && i < 4; i++) {
								String[] charInfo = (String[]) curs.itemList.elementAt(i);
								int cellX = i % 2 * screenWidth / 2 + 3;
								int cellY = GameScreen2.fontHeight + 4
										+ (i / 2) * (screenHeight - GameScreen2.fontHeight - 4) / 2 + 3;
								int cellW = screenWidth / 2 - 5;
								int cellH = (screenHeight - GameScreen2.fontHeight - 4) / 2 - 5;
								if (curs.fieldIndex == i) {
									g.setColor(GameScreen2.colors[5]);
									g.fillRect(cellX, cellY, cellW, cellH);
								}
								// Clipped to the cell so scrolling names stay inside; the
								// full-screen clip is restored at the end of each cell.
								g.setClip(cellX, cellY, cellW, cellH);
								String itemName = charInfo[0];
								if (charInfo.length > 2) {
									// A field 2 of "0" appends the male label; any other value
									// appends the female one.
									String genderStr = "0".equals(charInfo[2]) ? "男" : "女";
									itemName = new StringBuffer().append(itemName).append(genderStr).toString();
								}
								int nameWidth = GameScreen2.font.stringWidth(itemName);
								// Names wider than the cell scroll by scrollSpeed each frame.
								// listTop and scrollSpeed are shared by all cells. The direction
								// flips when the right end comes 10 pixels inside the cell or the
								// left end passes 10.
								if (nameWidth > cellW) {
									drawText(g, itemName, cellX + listTop, GameScreen2.fontHeight + 4
											+ ((i / 2) + 1) * (screenHeight - GameScreen2.fontHeight - 4) / 2 - 5
											- GameScreen2.fontHeight, 36, 16777215);
									listTop -= scrollSpeed;
									if (listTop + nameWidth + 10 < cellW) {
										scrollSpeed = -1;
									} else if (listTop > 10) {
										scrollSpeed = 1;
									}
								} else {
									drawText(g, itemName, i % 2 * screenWidth / 2 + screenWidth / 4,
											GameScreen2.fontHeight + 4
											+ ((i / 2) + 1) * (screenHeight - GameScreen2.fontHeight - 4) / 2 - 5
											- GameScreen2.fontHeight, 33, 16777215);
								}
								drawText(g, charInfo[1], i % 2 * screenWidth / 2 + screenWidth / 4,
										GameScreen2.fontHeight + 4
										+ ((i / 2) + 1) * (screenHeight - GameScreen2.fontHeight - 4) / 2 - 5,
										33, 16777215);
								g.setClip(0, 0, screenWidth, screenHeight);
							}
							drawText(g, "角色选择", screenWidth / 2, 2, 17, 16777215);
							GameScreen2.drawPanel(g, 0, 0, screenWidth, GameScreen2.fontHeight + 4, false, 0);
							GameScreen2.drawPanel(
									g,
									0,
									GameScreen2.fontHeight + 3,
									screenWidth / 2 + 1,
									(screenHeight - GameScreen2.fontHeight - 4) / 2 + 1, false, 0);
							GameScreen2.drawPanel(
									g,
									screenWidth / 2,
									GameScreen2.fontHeight + 3,
									screenWidth / 2,
									(screenHeight - GameScreen2.fontHeight - 4) / 2 + 1, false, 0);
							GameScreen2.drawPanel(
									g,
									0,
									GameScreen2.fontHeight + 3 + (screenHeight - GameScreen2.fontHeight - 4) / 2,
									screenWidth / 2 + 1,
									(screenHeight - GameScreen2.fontHeight - 4) / 2 + 1, false, 0);
							GameScreen2.drawPanel(
									g,
									screenWidth / 2,
									GameScreen2.fontHeight + 3 + (screenHeight - GameScreen2.fontHeight - 4) / 2,
									screenWidth / 2,
									(screenHeight - GameScreen2.fontHeight - 4) / 2 + 1, false, 0);
							// cursorY 110 overlays the option menu; 111 shows a delete dialog
							// chosen by gridRow.
							if (curs.cursorY == 110) {
								drawMenu(g, GameScreen2.optionLabels, -1, -1, curs.cursor, 0);
								break;
							}
							if (curs.cursorY == 111) {
								switch (curs.gridRow) {
								case 112: {
									String msg = new StringBuffer()
											.append("确定要<cff0000>删除角色</c> \"")
											.append(GameScreen2.charName)
											.append("\" 吗？")
											.toString();
									GameScreen2.drawMenu(g, -1, -1,
											splitColoredText(msg, 110, GameScreen2.font), null, null, 3);
									break;
								}
								case 113: {
									// balance is shown in whole seconds, so 4500 displays 4.
									String msg = new StringBuffer()
											.append(curs.balance / 1000)
											.append("秒后将<cff0000>删除角色</c> \"")
											.append(GameScreen2.charName)
											.append("\" ，按任意键取消！")
											.toString();
									GameScreen2.drawMenu(g, -1, -1,
											splitColoredText(msg, 110, GameScreen2.font), null, null, 0);
									break;
								}
								case 114:
									GameScreen2.drawMenu(g, -1, -1, new String[] { "正在删除角色..." }, null, null, 0);
									break;
								case 116: {
									String msg = new StringBuffer().append("删除失败:").append(GameScreen2.lastNotice).toString();
									GameScreen2.drawMenu(g, -1, -1,
											wrapText(msg, 110, GameScreen2.font), null, null, 3);
									break;
								}
								default:
									break;
								}
							}
							break;
						case 18: {
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							String title = "请选择服务器";
							int titleWidth = GameScreen2.font.charsWidth(title.toCharArray(), 0, title.toCharArray().length);
							drawText(g, title, (screenWidth - titleWidth) / 2, 5, 20, 16777215);
							drawMenu(g, GameScreen2.serverNames, -1, -1, curs.fieldIndex, 0);
							break;
						}
						default:
							break;
						}
						break;
					case 2:
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(16777215);
						GameScreen2.drawMenu(g, -1, -1,
								wrapText(curs.statusText, 110, GameScreen2.font),
								null, null, 4);
						drawText(g, "wap.example",
								screenWidth - GameScreen2.cjkCharWidth,
								screenHeight - GameScreen2.fontHeight, 40, 16777142);
						break;
					case 3:
						switch (curs.cursorY) {
						// A cursorY of -1 clears the scene during paint, but the rest of this
						// frame still uses the local curs.
						case -1:
							setScene(null);
							break;
						case 0:
							drawMenu(g, GameScreen2.mainMenuItems, -1, -1, curs.menuIndex, -1);
							break;
						case 1: {
							String[] helpEntries = GameScreen2.helpTexts[curs.menuIndex];
							// Help page 1 rewrites entry 3 of the shared helpTexts array in place
							// to match autoPlay.
							if (curs.menuIndex == 1) {
								if (autoPlay) {
									helpEntries[3] = GameScreen2.commandLabels[18];
								} else {
									helpEntries[3] = GameScreen2.commandLabels[17];
								}
							}
							drawMenu(g, helpEntries, -1, -1, curs.fieldIndex, 0);
							break;
						}
						default:
							break;
						}
						break;
					case 4:
						curs.drawPanels(g);
						break;
					case 5:
						GameScreen2.drawMenu(g, -1, -1,
								splitColoredText(curs.statusText, screenWidth - 20, GameScreen2.font),
								null, null, 0);
						break;
					case 6:
						curs.drawList(g);
						break;
					case 9:
						GameScreen2.drawMinimap(g);
						break;
					case 11:
						curs.drawMessagePanel(g);
						break;
					default:
						break;
					}
					// Flags 1 and 5 show statusText, and flag 2 shows it only in mode 1. Flag 3
					// draws currentDialog and moves it to stage 2 once it is finished, unless its
					// state is 99 or its stage is already 2 or more.
					if (curs.flag != 0) {
						if (curs.flag != 1 && curs.flag != 5) {
							if (curs.flag == 2) {
								if (curs.mode == 1) {
									GameScreen2.drawMenu(g, -1, -1,
											splitColoredText(curs.statusText, screenWidth - 20, GameScreen2.font),
											null, null, 4);
									if (curs.showHint) {
										curs.drawEdges(g, (byte) 2, true);
									}
								}
							} else if (curs.flag == 3) {
								GameScreen2.currentDialog.draw(g, 0, 0, false, true);
								if (GameScreen2.currentDialog.state != 99 && GameScreen2.currentDialog.finished
										&& GameScreen2.currentDialog.stage < 2) {
									GameScreen2.currentDialog.stage = 2;
								}
							}
						} else {
							GameScreen2.drawMenu(g, -1, -1,
									splitColoredText(curs.statusText, screenWidth - 20, GameScreen2.font),
									null, null, 4);
						}
					}
					// Scenes skip the autoplay list and the message box; the finally block still
					// runs.
					return;
				}
				if (autoPlay && encounterStep == -1) {
					// The button box fits four CJK characters plus 10 pixels.
					int boxW = (GameScreen2.cjkCharWidth << 2) + 10;
					int boxH = GameScreen2.fontHeight + 10;
					int boxX = screenWidth - boxW;
					int boxY = screenHeight - boxH;
					int yy = 5;
					for (int i = 0; i < particles.size(); i++) {
						Unit pa = (Unit) particles.elementAt(i);
						if (pa.serial == player.tagId) {
							continue;
						}
						int color;
						if (pa.layer == 2) {
							color = 16742263;
						} else if (pa.selectable) {
							color = 7322617;
						} else {
							color = 7399792;
						}
						drawText(g, pa.name, 4, yy, 20, color);
						yy += GameScreen2.lineHeight;
					}
					if (!disbanded) {
						if (autoBattleMode == 1) {
							GameScreen2.drawTextButton(g, boxX, boxY, boxW, boxH, "独立行动", true);
						} else if (autoBattleMode == 0) {
							GameScreen2.drawTextButton(g, boxX, boxY, boxW, boxH, "跟随队长", true);
						}
					}
				}
				if (messageQueue.size() > 0 && encounterStep == -1) {
					ItemTemplate template2 = (ItemTemplate) messageQueue.elementAt(0);
					g.setClip(0, 0, screenWidth, screenHeight);
					drawMessage(g, template2);
				}
			} finally {
				// Runs on every path, including the early returns and exceptions.
				if (needsRestore) {
					restoreScreen(g);
				}
				// The overlay is skipped only for type-1 scenes.
				if (currentScene == null || currentScene.screenType != 1) {
					drawOverlay(g);
				}
			}
		} catch (Throwable error) {
		}
	}
}
