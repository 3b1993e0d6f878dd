/*
 * Runs the game's full-screen canvas and its frame thread. run copies the key bits, ages open
 * requests and handles incoming packets, then drives one of three things: the current menu scene
 * if there is one, otherwise the battle state machine or the map world. It repaints and aims for
 * about 75 ms per frame. paint follows the same split, drawing either the battle ranks and menus
 * or the tile map with a draw list sorted by Y, then the scene and overlays on top. A map arrives
 * as a package: loadPackage stores it entry by entry in a record store, loadMap parses it into
 * tiles, objects, monsters, NPCs, cells and portals, and buildTileMap turns generated shapes into
 * tile bytes. Prompts, transfers, timers and script waits sit in messageQueue; processNextTask
 * advances only the head task each frame, and that task's level can hold back map updates. Nearly
 * all state is static and shared with GameScreen2, Combatant, Unit and EventManager, and most map
 * methods expect a loaded map and a non-null player.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import pip.iTimesMIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * Set by the constructor. Static code reaches the instance arrays allyUnits, enemyUnits,
    * allyFrames and enemyFrames through it, so it must exist before createPlayer or any battle
    * code runs.
    */
   public static GameScreen instance;
   /**
    * setScene, the text-form task and readFormInput switch screens through this display, so it
    * must be set before any of them runs.
    */
   public static Display display;
   /**
    * While non-null, run gives input to this scene and paint draws only the scene, apart from the
    * log band and the message titles; the map world and the battle do not update.
    */
   public static GameScreen2 currentScene;
   /**
    * Set to true at the start of every frame. The scene path replaces it with GameScreen2.redraw,
    * and updateMessageScroll can raise it for one final frame after the last scrolling message.
    */
   private static boolean repaintPending;
   /**
    * Milliseconds the last frame's work took, not counting the sleep. Timers treat any value under
    * 75 as 75, so one frame always counts as at least 75 ms.
    */
   public static long frameTime;
   /**
    * Milliseconds since the last position report, built up by checkPositionReport and reset by
    * sendPosition.
    */
   private static short idleMs;
   /**
    * Counts completed frames. Blinking and bobbing use frameCount / 5 % 2, which flips between 0
    * and 1 every five frames.
    */
   public static long frameCount;
   /**
    * Event scripts of the current package. It is replaced on each op 11 kind 1 packet, and its id,
    * name and code arrays are parallel: index i in each belongs to the same entry.
    */
   public static EventManager actionQueue;
   public static Combatant player;
   /**
    * Queue of ItemTemplate tasks: prompts, transfers, countdowns and script waits. Only element 0
    * is processed and drawn, and addTask removes queued tasks of a lower group.
    */
   public static Vector messageQueue = new Vector();
   /**
    * The answer picked in a type 3 task: digits 1 to 9 give 1 to 9, and digit 0 gives 0. It stays
    * -1 until an answer is picked.
    */
   public static int currentStage = -1;
   public static String statusText = "";
   /**
    * A type 25 task clears this when it opens its text form, and it is removed once the flag is
    * true again.
    */
   public static boolean gameOver = false;
   private static byte defaultTileSet;
   /**
    * Map size in tiles, read by loadMap. tileData, and everything sized from it, is indexed
    * [row][column].
    */
   public static short mapCols;
   public static short mapRows;
   /**
    * Pixel size of one tile, taken from the tile sprite's cell size. It is 0 before the first map,
    * which is why updateTimers checks it before dividing.
    */
   public static short tileWidth;
   public static short tileHeight;
   /**
    * Map pixel shown at the screen's top-left corner. clampCamera centres it on the player and
    * keeps it within 0 and the max limits.
    */
   public static short cameraX;
   public static short cameraY;
   /**
    * Starts at 128 in the constructor. Every layout, clamp and wrap width in this class reads it.
    */
   public static short screenWidth;
   public static short screenHeight;
   /**
    * Largest camera position, computed as map size in pixels minus screen size. -1 makes
    * clampCamera recompute it.
    */
   private static short maxCameraX;
   private static short maxCameraY;
   /**
    * Filled by op 11 kind 1 with each image id as both key and value.
    */
   public static Hashtable imageCache = new Hashtable();
   /**
    * Maps an id to a name. setCustomName fills in names that are missing or blank.
    */
   public static Hashtable cacheMap = new Hashtable();
   /**
    * Cell id of the gather in progress, sent back with the end packet.
    */
   private static int gatherCellId;
   /**
    * True when the cell being gathered requires the mini-game script; it comes from the cell's
    * flag in the type 12 prompt.
    */
   private static boolean gatherNeedsGame;
   /**
    * Cleared when a gather task is queued. The type 14 task makes no progress until it is set.
    */
   public static boolean gatherStarted;
   // Per tile: bits 7-6 and 5-4 select tile table entries (offset by one), bits 3-0 hold the frame plus one
   private static byte[][] tileData;
   /**
    * settings[2], limited to 0..2.
    */
   public static short playerDisplayMode = 0;
   /**
    * When set, paint no longer announces monsters that still use armies[3].
    */
   private static boolean debugMode = false;
   /**
    * When set, paint does not announce NPCs that still carry a default sprite.
    */
   private static boolean suppressAutoMove = false;
   public static boolean forceUpdate = false;
   /**
    * Plain copies of settings[6] and settings[7], made by applySettings.
    */
   public static short soundVolume = 0;
   public static short vibrationLevel = 0;
   /**
    * Saved options. applySettings reads indices 2 to 9, and sendSettings sends the whole array.
    */
   public static short[] settings = new short[10];
   public static int fontSize = 10;
   /**
    * Text drawing mode for drawOutlinedText: 2 is shadowed, 3 is plain, and any other value draws
    * a four-way outline.
    */
   public static byte textStyle = 3;
   /**
    * Cap on how many other players the draw list takes each frame.
    */
   private static byte maxShownPlayers = 5;
   /**
    * 16776960 is 0xFFFF00.
    */
   public static int highlightColor = 16776960;
   /**
    * Six shorts per generated shape (type, tile type, start column, start row, width, height).
    * buildTileMap consumes it and then sets it to null.
    */
   private static short[][] spawnData;
   /**
    * The map's hash from its header. buildTileMap seeds a Random with it.
    */
   private static int mapSeed;
   /**
    * Visible size in tiles plus the margin, limited to the map size by loadMap.
    */
   public static int viewCols;
   public static int viewRows;
   /**
    * Tiles added on each side when working out viewCols and viewRows.
    */
   private static int viewMargin = 1000;
   /**
    * Tile table of a format 0 map. A 2-bit type field plus one is an index here, and the value
    * found is an index into tileSets.
    */
   private static byte[] tileTable;
   /**
    * Package id shifted left by four, plus the layer; -1 with no map. For example, package 2 layer
    * 3 gives 35.
    */
   public static short currentMapKey = -1;
   /**
    * Map name from the map header, shown with the region name when the map loads.
    */
   public static String mapName = "";
   /**
    * Id of the loaded package, compared with targetMapKey >> 4 to tell whether a map lies in the
    * same package.
    */
   public static short packageId = -1;
   /**
    * Layer byte of the package header. loadPackage also copies it into currentLayer.
    */
   public static byte packageLayer = -1;
   public static byte currentLayer = -1;
   /**
    * Respawn tile from the package header.
    */
   public static byte respawnX = -1;
   public static byte respawnY = -1;
   /**
    * 0 for maps generated from shapes and a tile table, 1 for maps whose run-length tile frames
    * are drawn from one stage sprite.
    */
   public static byte mapFormat = 0;
   /**
    * Index into regionNames, read as the last byte of a map.
    */
   private static byte regionIndex = 0;
   /**
    * Three shorts per object: column, row and frame of the npc.p sprite.
    */
   private static short[][] mapObjects = null;
   /**
    * NPC units of the current map. paint, checkTalkPrompts and setNpcSprite index it by draw-list
    * index.
    */
   public static Unit[] npcs = null;
   /**
    * Monsters of the current map. A monster's linkId is its index here.
    */
   public static Unit[] monsters = null;
   /**
    * Maps a monster serial to its remaining respawn time in ms. A positive value keeps the monster
    * inactive; zero or less lets updateTimers revive it. -2 also marks one made visible by op 80.
    */
   public static Hashtable captureTimes = new Hashtable();
   /**
    * Maps an NPC serial to its Unit, filled by loadMap and read by findRoleById.
    */
   private static Hashtable objectsById = new Hashtable();
   /**
    * Region suffixes, indexed by the region byte 0..2 read at the end of a map.
    */
   private static String[] regionNames = new String[]{" [自由地区]", " [安全地区]", " [争夺地区]"};
   /**
    * Eight shorts per portal: column, row, destination map key, destination column, destination
    * row, pixel x, pixel y, and a near flag that checkPortals sets each frame.
    */
   private static short[][] portals = null;
   /**
    * Names of the portals, parallel to portals, shown when a portal's near flag is 1.
    */
   private static String[] portalNames = null;
   /**
    * Serial of the NPC talked to this frame. run resets it to -1 at the start of each frame.
    */
   static int talkRoleId = -1;
   /**
    * throttleTick counts frames 0..5, and throttlePulse is true on exactly one frame in six.
    */
   private static int throttleTick = 0;
   public static boolean throttlePulse = false;
   /**
    * True while a chat form opened from the map or battle is up. run then skips map and battle
    * updates.
    */
   public static boolean chatFormOpen = false;
   /**
    * Text read from the last chat form by readFormInput, trimmed.
    */
   public static String chatInput = null;
   /**
    * Index i maps to task 11+i, covering tasks 11..22, and "" leaves a slot unused. It must stay
    * aligned with teamShortcutLabels.
    */
   private static String[] shortcutLabels = new String[]{GameScreen2.commandLabels[19], GameScreen2.commandLabels[14], "", GameScreen2.commandLabels[1], "", "", "", "地图开关", "", "改变称号", GameScreen2.commandLabels[20], GameScreen2.commandLabels[4]};
   private static String[] teamShortcutLabels = new String[]{GameScreen2.commandLabels[19], "", "", "", "", "", "", "地图开关", "", "改变称号", GameScreen2.commandLabels[20], ""};
   /**
    * Eight ints per cell: id, column, row, level, kind in the low 4 bits, a needs-game flag, a
    * visible flag and a material code.
    */
   private static int[][] cellData = null;
   /**
    * Colours picked by values[3] of a type 12 task when paint draws it.
    */
   private static int[] messageColors = new int[]{16711680, 16740864, 16776960, 65280, 8421504};
   // 绘制列表：每项4个short（类型、索引、排序用的Y、0）
   private static short[] drawRecords = null;
   private static int bufferSize = 0;
   /**
    * Sixteen entries, indexed by a 4-bit edge flag set, read only by computeEdgeMask.
    */
   private static byte[] edgeMaskTable = new byte[]{-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
   // 希尔排序的步长序列
   private static int[] shellGaps = new int[]{1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349};
   /**
    * Cached image of the tiles around the camera. It is built in run, patched one row or column at
    * a time in paint, and dropped by resetView.
    */
   public static Image backBuffer = null;
   /**
    * False until paint has rendered every tile into a new backBuffer; later frames only patch the
    * edges.
    */
   public static boolean bufferReady = false;
   /**
    * Map pixel of the buffer's top-left corner, always a whole tile position.
    */
   private static int bufferOffsetX;
   private static int bufferOffsetY;
   /**
    * Screen position the buffer was centred at when it was made. paint shifts the buffer once it
    * drifts more than a tile from this position.
    */
   private static int lastCameraX;
   private static int lastCameraY;
   /**
    * Buffer size in pixels, 64 by 64, so with 16-pixel tiles the buffer holds 4 by 4 tiles.
    */
   private static int bufferImageWidth = 64;
   private static int bufferHeight = 64;
   /**
    * First map column and row inside the buffer. drawTiles skips these tiles when it draws around
    * the buffer.
    */
   private static int bufferStartCol;
   private static int bufferStartRow;
   /**
    * How many tiles fit in the buffer in each direction.
    */
   private static int bufferTileCountX;
   private static int bufferTileCountY;
   /**
    * Maps a package entry name to its index. Entry n is stored as record n + 1 of the package
    * store.
    */
   private static Hashtable entryTable = null;
   /**
    * Sprites decoded from package entries, keyed by path. resetStageState replaces it with an
    * empty table, so they are decoded again for the next map.
    */
   private static Hashtable cacheTable = null;
   /**
    * Tile sprites. In format 0 the index is the number in the l<n>.p entry name; in format 1 there
    * is one stage sprite.
    */
   private static Sprite[] tileSets = null;
   /**
    * Set once loadMap has finished. run builds no back buffer until it is true.
    */
   private static boolean mapReady = false;
   /**
    * Default unit sprites. Slots 0, 1, 3 and 4 are loaded, and slot 2 stays null.
    */
   public static Sprite[] armies = new Sprite[5];
   /**
    * Player body sprites, index 0 and 1. A unit's typeId & 1 picks one.
    */
   public static Sprite[] genderSprites = new Sprite[2];
   /**
    * Frames 0 and 1 are the up and down scroll arrows in drawMenuPanel.
    */
   public static Sprite cursorSprite;
   public static Sprite markerSprite;
   /**
    * Maps an other player's serial to the Unit copy drawn for them. drawableList holds the same
    * objects, and its positions are draw-list indices.
    */
   public static Hashtable drawableById = new Hashtable();
   public static Vector drawableList = new Vector();
   /**
    * Maps an id to {name, online text, level}.
    */
   public static Hashtable playerStatusTable = new Hashtable();
   /**
    * Maps an id to a name, through putNameEntry.
    */
   public static Hashtable cachedUnits = new Hashtable();
   public static boolean enemyFlag = false;
   public static Sprite effectSprite = null;
   public static Sprite npcSprite = null;
   private static Sprite cellSprite;
   private static Sprite portalSprite = null;
   public static Sprite focusArmy = null;
   /**
    * One flag per entry of messageTitles. A value of 1 makes drawMessages show that title at the
    * top right.
    */
   public static byte[] messageSlots = new byte[3];
   private static String[] messageTitles = new String[]{"新邮件", "新信息", "背包满"};
   /**
    * Paired with statIndexes: sendSlotConfig sends statIds[i] and statIndexes[i] as the two bytes
    * of slot i.
    */
   public static byte[] statIds = new byte[]{1, 1, 1, 2, 2, 2, 2, 2};
   public static byte[] statIndexes = new byte[]{3, 7, 8, 5, 15, 13, 4, 9};
   /**
    * One flag per entry of CHANNEL_TAGS.
    */
   public static boolean[] channelEnabled = new boolean[]{true, true, true, true, true, true, false, true};
   /**
    * Message lists capped at 21 entries by addMessage. updateMessageScroll scrolls their unseen
    * entries, inbox first.
    */
   public static Vector inbox = new Vector();
   public static Vector outbox = new Vector();
   /**
    * Wrapped lines of the message scrolling now, or null when none is scrolling.
    */
   private static String[] logLines = null;
   /**
    * True while a message scrolls. It makes run repaint and makes paint draw the log band.
    */
   private static boolean needsRestore = false;
   /**
    * Colour, vertical offset and tick counter of the scrolling message.
    */
   private static int lineColor;
   private static int lineOffset;
   private static int scrollTicks;
   /**
    * Choice index read from the chat form's second item.
    */
   public static int chatChoiceIndex;
   public static Vector recentMessages = new Vector(5);
   public static final String[] CHANNEL_TAGS = new String[]{"[世界]", "[地区]", "[公会]", "[团队]", "[小队]", "[圈]", "[系统]", "[私聊]"};
   /**
    * Height of the log band: two font heights plus 2. For a 12-pixel font that is 26.
    */
   private static int lineHeight;
   /**
    * Two bits per key index, with index k on bits 2k and 2k+1. Press sets both and release clears
    * the upper one; run clears the lower ones each frame.
    */
   static long keyState;
   /**
    * Snapshot of keyState taken at the start of each frame. isKeyDown and anyKeyDown read only
    * this snapshot.
    */
   static long frameKeyState;
   /**
    * inTeam and isTeamLeader describe the local player's team role. Movement, shortcuts and the
    * team list all branch on them.
    */
   public static boolean inTeam;
   public static boolean isTeamLeader;
   /**
    * 2 outside a team. In a team, 1 draws the independent-action button and 0 the follow-leader
    * button. A nonzero value while not leading makes the player auto-run.
    */
   public static byte followMode;
   /**
    * Team and leader ids; -1 outside a team.
    */
   public static int teamId;
   public static int leaderId;
   /**
    * Team members in leader-first order. followLeader chains each member behind the one before it.
    */
   public static Vector teamMembers;
   /**
    * bufferEnabled turns the map back buffer on. bufferWasEnabled keeps its value while a map
    * change or battle turns it off, and loadMap puts it back.
    */
   public static boolean bufferEnabled;
   public static boolean bufferWasEnabled;
   /**
    * One Unit reused for every op 12 packet. Other lists receive copies, never this object.
    */
   private static Unit pendingActor;
   /**
    * Enemy row, three slots, null outside a battle.
    */
   public Combatant[] enemyUnits = null;
   /**
    * Ally row. Slot 0 is always the player.
    */
   public Combatant[] allyUnits = null;
   /**
    * Second rows with three slots each, targeted when activeSide is 3 for allies and 4 for
    * enemies.
    */
   public Combatant[] allyFrames = new Combatant[3];
   public Combatant[] enemyFrames = new Combatant[3];
   /**
    * Labels of the battle command menu now showing. States 1 and 14 rebuild it.
    */
   private static String[] menuItems;
   /**
    * Bits that hide battle commands; -1 hides everything until a sync or battle load sets it.
    */
   public static byte playerCommandMask;
   public static byte focusCommandMask;
   /**
    * -1 outside a battle, 0 for a local battle whose actions play at once, and a positive server
    * id for a networked one.
    */
   public static int battleId;
   /**
    * Id of the player whose duel request was last accepted.
    */
   public static int duelRequestId;
   /**
    * True in a PvP battle. It switches the command op to 66 and hides capture.
    */
   public static boolean isPvpMode;
   /**
    * Arrays of one battle sync, indexed by record. applySyncState writes them into the units and
    * then sets syncSlots to null.
    */
   private static int[] syncSlots;
   private static int[] syncHps;
   private static int[] syncMps;
   private static int[] syncStates;
   private static boolean[] syncCanChoose;
   private static int[] syncItems;
   private static String[] syncTitles;
   private static int[] syncFocusHps;
   private static int[] syncFocusMps;
   private static int[] syncFocusStates;
   private static boolean[] syncFocusCanChoose;
   private static String[] syncFocusTitles;
   /**
    * Current state of updateBattleState's switch.
    */
   private static byte battleMenuState;
   /**
    * State that backupState saved, restored when target picking is cancelled with key 10.
    */
   private static byte prevMenuState;
   /**
    * Shared offset: the battle menu's slide-in distance, and the scroll offset of a long name on
    * the character list.
    */
   public static short listTop;
   /**
    * Saved command cursors for the player and focus menus, restored when each menu opens again.
    */
   private static byte playerMenuCursor;
   private static byte focusMenuCursor;
   /**
    * Cursors of the command menu, the skill list, the history list and the item list.
    */
   private static byte commandCursor;
   private static byte skillCursor;
   private static byte historyCursor;
   private static byte itemCursor;
   /**
    * Command chosen for the player: -1 attack, -2 item, -3 flee, -4 defend, -5 capture, or a
    * positive skill id.
    */
   private static int playerCommand;
   private static int focusCommand;
   /**
    * Saved skill cursors of the two menus.
    */
   private static byte playerSkillCursor;
   private static byte focusSkillCursor;
   /**
    * Slot under the target cursor. paint and the picker states keep it on a live unit.
    */
   private static byte targetSlot;
   /**
    * In battle, the round number, sent plus one with each command and reset to 0 when the battle
    * ends. On the character list, the step that scrolls long names.
    */
   public static short scrollSpeed;
   /**
    * A mode 1 sync packet kept until the next battle frame, which applies it with immediate true.
    */
   private static Packet pendingPacket;
   /**
    * When false in a networked battle, the menu for that side is skipped and defend is sent.
    */
   public static boolean playerCanChoose;
   public static boolean focusCanChoose;
   /**
    * Passed to chooseTarget: 2 when picking an enemy, 1 when picking an ally, 0 for commits that
    * need no pick.
    */
   private static byte pendingOwnerIndex;
   /**
    * Lets the ally picker land on knocked-out or special-state units. Set for revive-type results
    * and cleared each round.
    */
   private static boolean looseTarget;
   /**
    * Row the target cursor is on: 1 enemyUnits, 4 enemyFrames, 0 allyUnits, 3 allyFrames.
    */
   private static byte activeSide;
   /**
    * Index of the entry of battleActions now playing.
    */
   private static byte actionIndex;
   /**
    * Index in monsters of the monster fought in a local battle.
    */
   private static int battleMonsterIndex;
   /**
    * 0 while building the player's command and 1 while building the focus unit's.
    */
   private static int menuDepth;
   /**
    * Unit performing the action now playing.
    */
   private static Combatant activeCombatant;
   /**
    * 0 while a battle runs. Set by the last sync, or to 3 by the error packet.
    */
   static int battleResult;
   /**
    * Serial of the monster beaten in a networked battle, read after a win outside PvP.
    */
   private static int defeatedSerial;
   /**
    * Rows of the skill or history list, with the labels shown and the command values chosen.
    */
   private static String[] rowLabels;
   private static short[] rowValues;
   /**
    * Text shown by battle state 13 until a key is pressed.
    */
   private static String battleNotice;
   /**
    * Items listed by battle state 9.
    */
   private static Object[] choiceItems;
   /**
    * Text at the top of the battle screen, set while actions play.
    */
   public static String banner;
   /**
    * True when exactly one enemy unit is still fighting; the enemy picker then confirms without a
    * key.
    */
   private static boolean onlyOneLeft;
   /**
    * Widest row label built so far, including room for a two-digit prefix.
    */
   private static int maxRowWidth;
   /**
    * First row shown by drawMenuPanel, worked out again on every call.
    */
   private static int listScroll;
   /**
    * One int[] per queued battle action from the last sync, played in order by states 6 and 7.
    */
   private Vector battleActions = new Vector();
   // Which label is shown above names: 0 tag, 1 and 2 the two labels, 3 the second label again.
   public static short titleMode;
   // Set once the first batch of friend states has arrived, so later batches show notices.
   public static boolean friendsLoaded;
   // Id of the PK opponent; the battle with it is started under this id.
   public static int opponentId;
   // Set when the server pushes 96 and ends the session.
   public static boolean disconnected;

   static {
      // This block runs at class load together with the field initialisers. A second static block
      // further down sets several of the same fields again, and the one that comes later in the
      // text wins.
      String[] priorityLabels = new String[]{"关闭", "普通", "优先"};
      // Two font heights plus 2, so GameScreen2.font must already exist when this class loads.
      lineHeight = (GameScreen2.font.getHeight() << 1) + 2;
      new Random(System.currentTimeMillis());
      new Hashtable();
      inTeam = false;
      isTeamLeader = false;
      // 2 is the value resetTeam also uses for being outside a team.
      followMode = 2;
      teamId = -1;
      leaderId = -1;
      teamMembers = new Vector();
      new Vector();
      new Vector();
      new Vector();
      bufferEnabled = true;
      bufferWasEnabled = true;
      // The byte passed here matches the one addDrawableCopy uses for copies of other players.
      pendingActor = new Unit((byte)1);
      byte[] defaultOptions = new byte[]{1, 2};
      menuItems = null;
      // -1 sets every bit, so all player and focus commands stay hidden until a sync or a battle
      // load sets the masks.
      playerCommandMask = -1;
      focusCommandMask = -1;
      battleId = -1;
      duelRequestId = 0;
      isPvpMode = false;
      listTop = 0;
      playerMenuCursor = 0;
      focusMenuCursor = 0;
      commandCursor = 0;
      skillCursor = 0;
      historyCursor = 0;
      itemCursor = 0;
      targetSlot = 0;
      scrollSpeed = 0;
      pendingOwnerIndex = 0;
      looseTarget = false;
      activeSide = 0;
      actionIndex = 0;
      menuDepth = 0;
      maxRowWidth = 0;
   }

   /**
    * Copies the saved settings into the live option fields. Nothing is written back into settings.
    */
   public static void applySettings() {
      // Indices 2 to 9 of settings are used here. A priority outside 0..2 falls back to 0.
      playerDisplayMode = settings[2] >= 0 && settings[2] <= 2 ? settings[2] : (short)0;
      debugMode = settings[3] == 1;
      // One setting drives both flags.
      suppressAutoMove = forceUpdate = settings[4] == 1;
      soundVolume = settings[6];
      vibrationLevel = settings[7];
      // A 0 in settings[8] means unset and keeps plain style 3; any other value becomes the style
      // number.
      if(settings[8] == 0) {
         textStyle = 3;
      } else {
         textStyle = (byte)settings[8];
      }

      if(settings[9] == 0) {
         maxShownPlayers = 5;
         return;
      }

      // Values 1 to 4 give caps of 5, 10, 15 and 20 players. Any other value keeps the cap that
      // was already there.
      switch(settings[9]) {
      case 1:
         maxShownPlayers = 5;
         return;
      case 2:
         maxShownPlayers = 10;
         return;
      case 3:
         maxShownPlayers = 15;
         return;
      case 4:
         maxShownPlayers = 20;
         break;
      default:
         break;
      }
   }

   /**
    * Linear search of teamMembers by serial. Returns null when no member has that id, which is
    * always the case after resetTeam has emptied the list.
    */
   public static Unit findTeamMember(int id) {
      Unit found = null;
      for(int i = 0; i < teamMembers.size(); i++) {
         Unit member;
         if((member = (Unit)teamMembers.elementAt(i)).serial == id) {
            found = member;
            break;
         }
      }

      return found;
   }

   /**
    * A known member is updated field by field rather than replaced, so paint, followLeader and the
    * packet code keep one shared object. An unknown serial is appended, and it becomes the leader
    * only if the list was empty.
    */
   public static void updateTeamMember(Unit update) {
      Unit member;
      if((member = findTeamMember(update.serial)) != null) {
         member.layer = update.layer;
         member.selectable = update.selectable;
         member.name = update.name;
         member.level = update.level;
         member.companion = update.companion;
         member.variant = update.variant;
         return;
      }

      teamMembers.addElement(update);
   }

   /**
    * target is the drawable copy of the member and source is the team entry. A member on another
    * map loses its drawable; one on this map is turned back into an ordinary nearby player: layer
    * 0, not selectable, position and target copied, path cleared.
    */
   public static void resetMember(Unit target, Unit source) {
      if(source.range != currentMapKey) {
         removeDrawable(source.serial);
         return;
      }

      target.layer = 0;
      target.selectable = false;
      target.posX = source.posX;
      target.posY = source.posY;
      target.targetX = source.targetX;
      target.targetY = source.targetY;
      target.range = source.range;
      target.path = null;
   }

   // Moves an active third member ahead of an inactive second one.
   public static void reorderTeam() {
      if(teamMembers.size() >= 3) {
         Unit first = (Unit)teamMembers.elementAt(0);
         Unit second = (Unit)teamMembers.elementAt(1);
         Unit third = (Unit)teamMembers.elementAt(2);
         if(!second.selectable && third.selectable) {
            teamMembers.removeAllElements();
            teamMembers.addElement(first);
            teamMembers.addElement(third);
            teamMembers.addElement(second);
         }
      }
   }

   /**
    * Puts a member on map mapId at (x, y). A target of -1 means no walk target, and a null path
    * drops queued waypoints. The companion jumps along, except on the player's own entry.
    */
   public static void moveMember(Unit member, short mapId, int x, int y) {
      member.range = mapId;
      member.posX = x;
      member.posY = y;
      member.targetX = -1;
      member.targetY = -1;
      member.path = null;
      if(member.companion != null && member.serial != player.tagId) {
         member.companion.posX = (short)x;
         member.companion.posY = (short)y;
      }
   }

   /**
    * Only selectable members are moved. The others keep their map and position.
    */
   public static void moveActiveMembers(short mapId, int x, int y) {
      for(int i = 0; i < teamMembers.size(); i++) {
         Unit member;
         if((member = (Unit)teamMembers.elementAt(i)).selectable) {
            moveMember(member, mapId, x, y);
         }
      }
   }

   // Each active member follows the one before it in the team list.
   private static void followLeader() {
      // Element 0 is the leader. When this client leads, that entry is kept at the player's
      // position; when it follows and the leader is on another map, nobody is moved this frame.
      Unit leader = (Unit)teamMembers.elementAt(0);
      if(isTeamLeader) {
         leader.posX = player.posX;
         leader.posY = player.posY;
      } else if(leader.range != currentMapKey) {
         return;
      }

      // Each selectable member chases the follow point of the member before it, forming a chain:
      // with members A, B and C, B walks after A and C walks after B.
      for(int i = 1; i < teamMembers.size(); i++) {
         Unit member;
         if((member = (Unit)teamMembers.elementAt(i)).selectable) {
            member.path = null;
            if(member.range == leader.range && leader.range != -1) {
               Object target = null;
               int step = 0;
               int[] point;
               byte direction;
               // When the member being followed is the player, the live Combatant gives the point
               // and facing, because the team entry is not updated to the player's position.
               if(leader.serial == player.tagId) {
                  point = player.getFollowPoint();
                  direction = player.direction;
               } else {
                  point = leader.getFollowPoint();
                  direction = leader.direction;
               }

               if(member.serial == player.tagId) {
                  int offsetX = 0;
                  int offsetY = 0;
                  int dx;
                  int dy;
                  // Squared distance against half the screen width squared. With screenWidth 176
                  // the limit is 88 * 88 = 7744, so the player jumps once more than 88 pixels
                  // behind.
                  if((dx = player.posX - point[0]) * dx + (dy = player.posY - point[1]) * dy > screenWidth / 2 * (screenWidth / 2)) {
                     // Too far behind: jump straight to the followed position.
                     player.posX = (short)point[0];
                     player.posY = (short)point[1];
                     player.direction = direction;
                     if(player.frameSeq != Combatant.idleSets[direction]) {
                        player.frameSeq = Combatant.idleSets[direction];
                     }

                     // The jump drops the player's pending move points and the back buffer, then
                     // puts the camera on the new position.
                     Combatant.movePoints = null;
                     bufferReady = false;
                     backBuffer = null;
                     refreshView();
                  } else if(player.moveTowards(point[0], point[1])) {
                     if(player.frameSeq != Combatant.idleSets[player.direction]) {
                        player.frameSeq = Combatant.idleSets[player.direction];
                     }
                  } else if(player.frameSeq != Combatant.animSets[player.direction]) {
                     player.frameSeq = Combatant.animSets[player.direction];
                  }
               } else if(member.moveToward(point[0], point[1])) {
                  if(member.frameTable != Combatant.idleSets) {
                     member.setFrameTable(Combatant.idleSets);
                  }
               } else if(member.frameTable != Combatant.animSets) {
                  member.setFrameTable(Combatant.animSets);
               }

               // The member just moved becomes the one the next member follows.
               leader = member;
            } else if(leader.range != -1) {
               moveMember(member, leader.range, leader.posX, leader.posY);
            }
         }
      }
   }

   public static Unit findCachedMember(int id) {
      // Looks up drawableById by boxed id. An entry there that is not a Unit throws
      // ClassCastException.
      return (Unit)drawableById.get(new Integer(id));
   }

   public GameScreen() {
      // super(false) leaves key events enabled, so keyPressed and keyReleased receive every key.
      super(false);
      setFullScreenMode(true);
      instance = this;
      // 128 by 128 is only the starting size. A camera limit of -1 is worked out on first use.
      screenWidth = 128;
      screenHeight = 128;
      maxCameraX = -1;
      maxCameraY = -1;
      byte[] data;
      // Record 1 of the account store holds the UTF account name. A non-blank name labels the
      // first menu entry as quick entry, and otherwise as quick registration.
      if((data = loadRecord("itimes_data", (byte)1)) != null) {
         if((GameScreen2.account = decodeUtf(data)) != null && GameScreen2.account.trim().length() > 0) {
            GameScreen2.menuLabels[0] = "快速进入";
         } else {
            GameScreen2.menuLabels[0] = "快速注册";
         }
      }

      // The first scene is type 0, the splash screen that run advances each frame.
      currentScene = new GameScreen2((byte)0);
   }

   /**
    * Loads the configuration and sprites and creates the player at (100, 100). Any exception ends
    * the sequence silently, and a null player leaves paint showing only the wait text.
    */
   public static void initGame() {
      try {
         GameScreen2.loadConfig();
         loadBaseSprites(true);
         loadMapSprites();
         createPlayer(100, 100);
      } catch (Exception e) {
      }
   }

   public static void createPlayer(int x, int y) {
      // Slot 0 of allyUnits holds the player, and instance must already exist.
      player = new Combatant(genderSprites[0], (short)x, (short)y);
      instance.allyUnits = new Combatant[]{player, null, null};
   }

   /**
    * Drops the three marker sprites. A type 7..45 script task releases them while it waits for its
    * script and reloads them once the script ends.
    */
   public static void releaseMapSprites() {
      cellSprite = null;
      markerSprite = null;
      portalSprite = null;
   }

   /**
    * With withGender false the gender sprites are left alone, so sprites loadPackage took from the
    * package survive. armies[2] is never loaded.
    */
   public static void loadBaseSprites(boolean withGender) {
      if(withGender) {
         genderSprites[0] = loadSprite("_m");
         genderSprites[1] = loadSprite("_f");
      }

      armies[0] = loadSprite("n");
      armies[1] = loadSprite("a");
      armies[3] = loadSprite("m");
      armies[4] = loadSprite("i");
      focusArmy = loadSprite("p");
      cursorSprite = loadSprite("b");
      GameScreen2.corners = loadSprite("g");
   }

   /**
    * Called by prepareBattle. npcSprite also stands in for enemies drawn as dead.
    */
   public static void loadUiSprites() {
      npcSprite = loadSprite("c");
      effectSprite = loadSprite("e.p");
      Combatant.spriteCache[0] = loadSprite("dm");
      Combatant.spriteCache[1] = loadSprite("df");
   }

   public static void loadMapSprites() {
      cellSprite = loadSprite("s");
      portalSprite = loadSprite("o");
      markerSprite = loadSprite("!");
   }

   /**
    * Returns the client to a logged-out state: every map, team, message and cache table is
    * emptied, and all event entries are removed. The calling thread then sleeps for one second.
    */
   public static void resetSession() {
      GameScreen2.onMap = false;
      instance.resetView();
      messageQueue.removeAllElements();
      resetStageState();
      tileData = null;
      portals = null;
      tileSets = null;
      mapObjects = null;
      packageId = -1;
      currentMapKey = -1;
      drawRecords = null;
      bufferSize = 0;
      npcs = null;
      spawnData = null;
      objectsById.clear();
      cellData = null;
      imageCache.clear();
      cacheMap.clear();
      resetTeam();
      drawableById.clear();
      drawableList.removeAllElements();
      playerStatusTable.clear();
      enemyFlag = false;
      cachedUnits.clear();
      throttleTick = 0;
      throttlePulse = false;
      chatFormOpen = false;
      inbox.removeAllElements();
      outbox.removeAllElements();
      logLines = null;
      needsRestore = false;
      GameScreen2.pendingData = null;
      backBuffer = null;
      if(actionQueue != null) {
         EventManager events = actionQueue;
         // Each pass removes entry i from all eight parallel arrays and then steps i back, so
         // entry 0 keeps being removed until ids is empty. The loop condition reads ids.length
         // again each time.
         for(int i = 0; i < events.ids.length; i++) {
            events.taskBytes = EventManager.removeAt(events.taskBytes, i);
            events.intRegisters = EventManager.removeAt(events.intRegisters, i);
            events.runStates = EventManager.removeAt(events.runStates, i);
            for(int j = i; j < events.ids.length - 1; j++) {
               events.ids[j] = events.ids[j + 1];
            }

            // ids is a short[], so it is shrunk by copying here instead of through removeAt.
            short[] ids = new short[events.ids.length - 1];
            System.arraycopy(events.ids, 0, ids, 0, events.ids.length - 1);
            events.ids = ids;
            events.stringRegisters = EventManager.removeAt(events.stringRegisters, i);
            events.codeStarts = EventManager.removeAt(events.codeStarts, i);
            events.constantPools = EventManager.removeAt(events.constantPools, i);
            events.names = EventManager.removeAt(events.names, i);
            // The next event has moved into index i.
            --i;
         }
      }

      for(int i = 0; i < messageSlots.length; i++) {
         // All three title flags are cleared, so the mail, message and full-bag titles vanish.
         messageSlots[(byte)i] = 0;
      }

      // The full reset is followed by a collection and a one-second pause, which the calling
      // thread waits out.
      System.gc();

      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Leaves team mode. Each member's drawable copy is reset through resetMember before the list is
    * cleared, because the member entries are gone afterwards. moveLock is set only when a player
    * exists.
    */
   public static void resetTeam() {
      chatFormOpen = false;
      inTeam = false;
      isTeamLeader = false;
      followMode = 2;
      teamId = -1;
      leaderId = -1;
      for(int i = 0; i < teamMembers.size(); i++) {
         Unit member;
         Unit cached;
         if((cached = findCachedMember((member = (Unit)teamMembers.elementAt(i)).serial)) != null) {
            resetMember(cached, member);
         }
      }

      teamMembers.removeAllElements();
      if(player != null) {
         Combatant.moveLock = true;
      }
   }

   /**
    * Clears both the live bits and this frame's snapshot, so isKeyDown is false for the rest of
    * the frame and a key that is still held counts only after it is pressed again.
    */
   public static void clearKeys() {
      frameKeyState = 0L;
      keyState = 0L;
   }

   private static int mapGameAction(int keyCode) {
      // During a battle, digit keys yield no game action, so keys such as 2, 4, 6
      // and 8 pick menu rows instead of also steering. They still reach mapNumericKey.
      if(battleId >= 0 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return -1;
      }

      // Game actions map to key indices 0 up, 1 down, 2 left, 3 right, 4 fire, and 5 to 8 for
      // GAME_A to GAME_D. Indices 9 to 22 come from mapNumericKey.
      int gameAction;
      if((gameAction = instance.getGameAction(keyCode)) == UP) {
         return 0;
      }
      if(gameAction == DOWN) {
         return 1;
      }
      if(gameAction == LEFT) {
         return 2;
      }
      if(gameAction == RIGHT) {
         return 3;
      }
      if(gameAction == FIRE) {
         return 4;
      }
      if(gameAction == GAME_A) {
         return 5;
      }
      if(gameAction == GAME_B) {
         return 6;
      }
      if(gameAction == GAME_C) {
         return 7;
      }
      if(gameAction == GAME_D) {
         return 8;
      }
      return -1;
   }

   /**
    * Key code -6 gives index 9 and -7 gives 10. Digits 0 to 9 give 11 to 20, so digit 7 is index
    * 18; pound is 21 and star is 22. Index 22 uses bits 44 and 45, well inside the long.
    */
   private static int mapNumericKey(int keyCode) {
      switch(keyCode) {
      case -7:
         return 10;
      case -6:
         return 9;
      case KEY_POUND:
         return 21;
      case KEY_STAR:
         return 22;
      default:
         if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 11 + (keyCode - KEY_NUM0);
         }
         return -1;
      }
   }

   // Each key owns two bits: both are set on press, the upper one is cleared on release.
   protected final void keyPressed(int keyCode) {
      try {
         int action = mapGameAction(keyCode);
         if(currentScene == null && (player.stateCode == 1 || player.stateCode == 0)) {
            System.currentTimeMillis();
         }

         if(action >= 0) {
            // Both bits of the key are set. For index 3 that is 3L << 6, bits 6 and 7.
            keyState |= 3L << (action << 1);
         }

         int key;
         if((key = mapNumericKey(keyCode)) >= 0) {
            keyState |= 3L << (key << 1);
         }
      } catch (Exception e) {
      }
   }

   protected final void keyReleased(int keyCode) {
      try {
         int action;
         if((action = mapGameAction(keyCode)) >= 0) {
            // Only the upper bit is cleared. The lower bit remains until run masks it, so a press
            // released within one frame is still seen in the next snapshot.
            keyState &= ~(2L << (action << 1));
         }

         int key;
         if((key = mapNumericKey(keyCode)) >= 0) {
            keyState &= ~(2L << (key << 1));
         }
      } catch (Exception e) {
      }
   }

   public static final boolean isKeyDown(int key, boolean consume) {
      // Index k covers bits 2k and 2k+1; for example, index 4 gives mask 0x300.
      long mask = 3L << (key << 1);
      // The snapshot is read, so every call within one frame sees the same keys. A consumed key
      // stays visible to later calls in the same frame and is gone from the next frame on.
      boolean down = (frameKeyState & mask) != 0L;
      if(consume && down) {
         // Consuming clears both bits in the live state, so a key that is still held is not
         // reported next frame until it is pressed again.
         keyState &= ~mask;
      }

      return down;
   }

   /**
    * Tests the frame snapshot only. A key pressed after the frame started shows up next frame.
    */
   public static final boolean anyKeyDown() {
      if(frameKeyState != 0L) {
         return true;
      }
      return false;
   }

	/**
	 * Draws one frame: the loading text, the battle view when battleId is 0 or more, or the
	 * map view, then the current scene on top. Any Throwable is swallowed, so a failing frame
	 * stays partly drawn.
	 */
	public final void paint(Graphics g) {
		try {
			// The clip is reset to the full screen first, because drawLog and the character list
			// narrow it.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			try {
				if (currentScene == null) {
					// Until createPlayer has run, only the wait text is drawn. The finally block
					// still runs and draws the log band and the titles.
					if (player == null) {
						g.setFont(GameScreen2.font);
						g.setColor(16777215);
						g.drawString("请稍候...", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
						return;
					}
					ItemTemplate template = null;
					// The head task affects the map only outside a battle. A head task of level 3,
					// or one that is not visible, keeps the map from being drawn.
					if (messageQueue.size() > 0 && battleId == -1) {
						template = (ItemTemplate) messageQueue.elementAt(0);
					}
					if (battleId >= 0) {
						g.setFont(GameScreen2.font);
						g.setColor(8421504);
						g.fillRect(0, 0, screenWidth, screenHeight);
						Combatant[] copyUnits;
						// Sorting copies keeps each array's slot order, which battle code indexes
						// by slot, while units are drawn in targetSlot order.
						if (allyUnits != null) {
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
						if (enemyUnits != null) {
							copyUnits = new Combatant[3];
							System.arraycopy(enemyUnits, 0, copyUnits, 0, copyUnits.length);
							sortSlots(copyUnits);
							for (int i = 0; i < copyUnits.length; i++) {
								Combatant unit = copyUnits[i];
								// Enemy units that are not alive are skipped. Dead ones are drawn
								// with npcSprite instead of their own sprite, anchor 36 being
								// BOTTOM | LEFT.
								if (unit == null || !unit.alive) {
									continue;
								}
								if (unit.dead) {
									npcSprite.drawFrame(g, unit.frameNo, unit.x, unit.y, 36);
								} else {
									unit.sprite.drawFrame(g, unit.frameNo, unit.x, unit.y, 36);
								}
								unit.drawName(g);
							}
						}
						// The second rows draw through paint(g, false) after the first rows, so
						// they overlap them.
						if (allyFrames != null) {
							copyUnits = new Combatant[3];
							System.arraycopy(allyFrames, 0, copyUnits, 0, copyUnits.length);
							sortSlots(copyUnits);
							for (int i = 0; i < copyUnits.length; i++) {
								if (copyUnits[i] != null) {
									copyUnits[i].paint(g, false);
								}
							}
						}
						if (enemyFrames != null) {
							copyUnits = new Combatant[3];
							System.arraycopy(enemyFrames, 0, copyUnits, 0, copyUnits.length);
							sortSlots(copyUnits);
							for (int i = 0; i < copyUnits.length; i++) {
								if (copyUnits[i] != null) {
									copyUnits[i].paint(g, false);
								}
							}
						}
						// Overlays are drawn in a second pass after every body, so bars and
						// floating text stay on top of neighbouring units.
						if (allyUnits != null) {
							for (int i = 0; i < allyUnits.length; i++) {
								if (allyUnits[i] != null) {
									allyUnits[i].paintOverlay(g);
								}
							}
						}
						if (enemyUnits != null) {
							for (int i = 0; i < enemyUnits.length; i++) {
								if (enemyUnits[i] != null) {
									enemyUnits[i].paintOverlay(g);
								}
							}
						}
						if (allyFrames != null) {
							for (int i = 0; i < allyFrames.length; i++) {
								if (allyFrames[i] != null) {
									allyFrames[i].paintOverlay(g);
								}
							}
						}
						if (enemyFrames != null) {
							for (int i = 0; i < enemyFrames.length; i++) {
								if (enemyFrames[i] != null) {
									enemyFrames[i].paintOverlay(g);
								}
							}
						}
						// A nonempty banner is drawn in a box centred along the top edge.
						if (banner != null && !banner.equals("")) {
							int bannerW = GameScreen2.font.stringWidth(banner) + 4;
							int bannerH = GameScreen2.fontHeight;
							GameScreen2.drawBox(g, (screenWidth - bannerW) / 2, 1, bannerW, bannerH, false);
							g.setColor(0);
							g.drawString(banner, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
						}
						boolean drawAllySelect = false;
						boolean drawEnemySelect = false;
						boolean drawRowSelect = false;
						// Cases 14 and 16 fall into 1 and 15 on purpose. After the first step,
						// they keep the ally menu only when both focusCanChoose and playerCanChoose are set.
						// For 1 and 15 the flag starts false, so that check changes nothing.
						switch (battleMenuState) {
						case 0:
							drawAllySelect = true;
							break;
						case 14:
						case 16:
							drawAllySelect = true;
							if (battleId > 0 && !focusCanChoose) {
								drawAllySelect = false;
							}
							// 继续执行下面的检查
						case 1:
						case 15:
							if (battleId > 0 && !playerCanChoose) {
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
							Combatant[] sideUnits = enemyUnits;
							if (activeSide == 4) {
								sideUnits = enemyFrames;
							}
							// targetSlot holds the selected slot. When findSlot gives -1 on the
							// chosen side, the cursor falls back to the first match in enemyUnits
							// and activeSide becomes 1. A second -1 throws on the index below and
							// ends the frame.
							if ((targetSlot = findSlot(sideUnits, targetSlot, false, (byte) 0)) == -1) {
								targetSlot = findSlot(enemyUnits, 0, false, (byte) 0);
								activeSide = 1;
								sideUnits = enemyUnits;
							}
							short unitX = (short)sideUnits[targetSlot].x;
							int unitTop = sideUnits[targetSlot].y - sideUnits[targetSlot].getFrameHeight(0);
							short unitW = sideUnits[targetSlot].getFrameWidth(0);
							short unitH = sideUnits[targetSlot].getFrameHeight(0);
							// frameCount / 5 % 2 alternates between 0 and 1, so the pointer bobs by
							// 5 pixels.
							GameScreen2.drawIcon(g, (byte) 4, unitX + unitW + (int) (frameCount / 5L % 2L) * 5,
									unitTop + (unitH - GameScreen2.getIcons().frameHeight(4)) / 2);
							break;
						}
						case 11: {
							Combatant[] sideUnits = allyUnits;
							if (activeSide == 3) {
								sideUnits = allyFrames;
							}
							if ((targetSlot = findSlot(sideUnits, targetSlot, looseTarget, (byte) 0)) == -1) {
								targetSlot = findSlot(allyUnits, 0, looseTarget, (byte) 0);
								activeSide = 0;
								sideUnits = allyUnits;
							}
							short unitX = (short)sideUnits[targetSlot].x;
							int unitTop = sideUnits[targetSlot].y - sideUnits[targetSlot].getFrameHeight(0);
							short unitH = sideUnits[targetSlot].getFrameHeight(0);
							GameScreen2.drawIcon(g, (byte) 6,
									unitX - GameScreen2.getIcons().frameWidth(6) - (int) (frameCount / 5L % 2L) * 5,
									unitTop + (unitH - GameScreen2.getIcons().frameHeight(6)) / 2);
							break;
						}
						case 12:
							GameScreen2.drawMenu(g, -1, -1, new String[] { "请稍候..." }, null, null, 0);
							break;
						case 13:
							GameScreen2.drawMenu(g, -1, -1, wrapText(battleNotice, screenWidth, GameScreen2.font),
									null, null, 4);
							break;
						default:
							break;
						}
						if (drawAllySelect) {
							drawMenu(g, menuItems, -1, -1, commandCursor, -1);
						}
						if (drawEnemySelect) {
							// Items are listed in compact form, with itemCursor as the selected
							// row.
							drawMenuPanel(g, choiceItems, -1, -1, itemCursor, true);
						}
						if (drawRowSelect) {
							// State 5 uses skillCursor; state 8 uses historyCursor.
							drawMenu(g, rowLabels, -1, -1, battleMenuState == 5 ? skillCursor : historyCursor, 0);
						}
					} else if (template == null || (template.level != 3 && template.visible)) {
						// 地图缓冲区：移动超过一格时平移图像并补画新的一行或一列
						if (bufferEnabled) {
							// First buffered frame: every buffered tile is rendered once, and
							// later frames only patch the edges.
							if (!bufferReady && backBuffer != null) {
								// Start cell of the buffer, from its pixel origin; negative values
								// are raised to 0.
								short sx = (short) ((short) bufferOffsetX / tileWidth);
								short sy = (short) ((short) bufferOffsetY / tileHeight);
								if (sx < 0)
									sx = 0;
								if (sy < 0)
									sy = 0;
								int ex = sx + bufferTileCountX;
								int ey = sy + bufferTileCountY;
								// Tiles are drawn with the buffer origin in place of the camera,
								// so tile (c, r) lands at (c * tileWidth - bufferOffsetX, r *
								// tileHeight - bufferOffsetY) inside the image.
								drawTiles(backBuffer.getGraphics(), sx, sy, ex, ey, bufferOffsetX, bufferOffsetY, false);
								// The buffer is placed at its map origin
								// minus the camera.
								g.drawImage(backBuffer, bufferOffsetX - cameraX, bufferOffsetY - cameraY, Graphics.TOP | Graphics.LEFT);
								bufferReady = true;
							} else if (bufferReady && backBuffer != null) {
								// targetX and targetY give the buffer's position on screen this
								// frame. It was centred at (lastCameraX, lastCameraY), and each
								// drift of more than one tile is handled one tile per frame.
								int targetX = bufferOffsetX - cameraX;
								int targetY = bufferOffsetY - cameraY;
								// The camera moved right, so the image shifts one tile left, the
								// origin moves one tile right, and only the new right-hand column
								// is drawn.
								if (targetX < lastCameraX - tileWidth) {
									Graphics ig = backBuffer.getGraphics();
									ig.copyArea(0, 0, bufferImageWidth, bufferHeight, -tileWidth, 0, Graphics.TOP | Graphics.LEFT);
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
									ig.copyArea(0, 0, bufferImageWidth, bufferHeight, tileWidth, 0, Graphics.TOP | Graphics.LEFT);
									bufferOffsetX -= tileWidth;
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
									ig.copyArea(0, 0, bufferImageWidth, bufferHeight, 0, -tileHeight, Graphics.TOP | Graphics.LEFT);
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
									ig.copyArea(0, 0, bufferImageWidth, bufferHeight, 0, tileHeight, Graphics.TOP | Graphics.LEFT);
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
								// After any patch the buffer is drawn at its origin minus the
								// camera, and the tiles outside it are drawn around it.
								g.drawImage(backBuffer, bufferOffsetX - cameraX, bufferOffsetY - cameraY, Graphics.TOP | Graphics.LEFT);
								drawViewport(g, true);
							}
						} else {
							// With the buffer off, every visible tile is drawn directly each
							// frame.
							drawViewport(g, false);
						}
						// Visible tile range in map cells, clamped to the map, with exclusive
						// ends. The +1 takes in a partly visible last column: for cameraX 40,
						// screenWidth 176 and tileWidth 16, the columns run from 2 up to 14.
						// mapRows serves as the row bound.
						short colStart = (short) (cameraX / tileWidth);
						short viewColStart = 0 > colStart ? (short) 0 : colStart;
						short rowStart = (short) (cameraY / tileHeight);
						short viewRowStart = 0 > rowStart ? (short) 0 : rowStart;
						int colEnd = (short) ((short) (cameraX + screenWidth) / tileWidth) + 1;
						int viewColEnd = mapCols < colEnd ? mapCols : colEnd;
						int rowEnd = (short) ((short) (cameraY + screenHeight) / tileHeight) + 1;
						int viewRowEnd = mapRows < rowEnd ? mapRows : rowEnd;
						int total = 0;
						int drawable = 0;
						// Fills the draw list with four shorts per entry: type, index, sort Y, 0.
						// Types are 0 player, 1 map object, 2 npcs, 3 monsters, 4 cellData, 5
						// portals, 6 drawableList, 7 teamMembers, 8 the target of a drawableList
						// unit (or, with index -1, the player's focusUnit), and 9 a member's
						// target. drawRecords is written without bounds checks, so it must hold every
						// entry.
						if (battleId == -1) {
							// The player entry always comes first. drawable counts only the
							// entries after it.
							drawRecords[total++] = 0;
							drawRecords[total++] = 0;
							drawRecords[total++] = player.posY;
							drawRecords[total++] = 0;
							if (player.focusUnit != null) {
								drawable++;
								drawRecords[total++] = 8;
								drawRecords[total++] = -1;
								drawRecords[total++] = player.focusUnit.posY;
								drawRecords[total++] = 0;
							}
						} else {
							drawable = -1;
						}
						// getCachedSprite returns null when the package has no npc.p, and then no
						// map objects enter the list.
						Sprite npcSpt = getCachedSprite("npc.p");
						if (npcSpt != null) {
							for (int i = 0; i < mapObjects.length; i++) {
								int rectX = mapObjects[i][0] * tileWidth;
								int rectW = npcSpt.frameWidth(mapObjects[i][2]);
								int rectH = npcSpt.frameHeight(mapObjects[i][2]);
								// An object's box stands on the bottom of its tile, and its sort Y
								// is that bottom edge, so objects lower on screen draw later.
								int rectY = (mapObjects[i][1] + 1) * tileHeight - rectH;
								if (rectsOverlap(rectX, rectY, rectW, rectH, cameraX, cameraY, screenWidth, screenHeight)) {
									drawable++;
									drawRecords[total++] = 1;
									drawRecords[total++] = (short) i;
									drawRecords[total++] = (short) ((mapObjects[i][1] + 1) * tileHeight);
									drawRecords[total++] = 0;
								}
							}
						}
						if (battleId == -1) {
							// A cell enters the list only when its visible flag is set and its
							// tile lies in the view.
							for (int i = 0; i < cellData.length; i++) {
								int cellCol = cellData[i][1];
								int cellRow = cellData[i][2];
								if (cellCol >= viewColStart && cellCol < viewColEnd && cellRow >= viewRowStart
										&& cellRow < viewRowEnd && cellData[i][6] != 0) {
									drawable++;
									drawRecords[total++] = 4;
									drawRecords[total++] = (short) i;
									drawRecords[total++] = (short) ((cellData[i][2] + 1) * tileHeight);
									drawRecords[total++] = 0;
								}
							}
							for (int i = 0; i < npcs.length; i++) {
								Unit npc = npcs[i];
								// visible is recomputed every frame. An NPC leaving the view is
								// reset to animSets[0] with spawnNotified false, so it announces
								// again when it returns.
								npc.visible = false;
								byte npcCol = npc.tileX;
								byte npcRow = npc.tileY;
								if (npcCol >= viewColStart && npcCol < viewColEnd && npcRow >= viewRowStart
										&& npcRow < viewRowEnd && npc.active) {
									drawable++;
									drawRecords[total++] = 2;
									drawRecords[total++] = (short) i;
									drawRecords[total++] = (short) ((npc.tileY + 1) * tileHeight);
									drawRecords[total++] = 0;
									npc.visible = true;
									// NPCs still carrying a default sprite announce themselves,
									// unless the settings suppress it. setNpcSprite later sets
									// spawnNotified when the sprite arrives.
									if ((npc.sprite == null || npc.sprite.equals(armies[0])
											|| npc.sprite.equals(armies[4])) && !suppressAutoMove) {
										npc.announce();
									}
								} else {
									npc.sprite = armies[0];
									npc.spawnNotified = false;
								}
							}
							// Monsters are listed when active and on a visible tile. Those still
							// using armies[3] are announced unless debugMode is set.
							for (int i = 0; i < monsters.length; i++) {
								Unit spr = monsters[i];
								byte gx = spr.tileX;
								byte gy = spr.tileY;
								if (gx >= viewColStart && gx < viewColEnd && gy >= viewRowStart && gy < viewRowEnd
										&& spr.active) {
									drawable++;
									drawRecords[total++] = 3;
									drawRecords[total++] = (short) i;
									drawRecords[total++] = (short) ((spr.tileY + 1) * tileHeight);
									drawRecords[total++] = 0;
									if (!debugMode && spr.getSprite().equals(armies[3])) {
										spr.announce();
									}
								}
							}
							// Portals have no active flag. Any portal whose tile is in view is
							// listed, and its sort Y is its tile's bottom.
							for (int i = 0; i < portals.length; i++) {
								short pcx = portals[i][0];
								short pcy = portals[i][1];
								if (pcx >= viewColStart && pcx < viewColEnd && pcy >= viewRowStart
										&& pcy < viewRowEnd) {
									drawable++;
									drawRecords[total++] = 5;
									drawRecords[total++] = (short) i;
									drawRecords[total++] = (short) ((pcy + 1) * tileHeight);
									drawRecords[total++] = 0;
								}
							}
							int prCount = 0;
							int bestDist = 50;
							Unit.localId = -1;
							// Focus goes to the nearest unit of kind 1 by horizontal plus vertical
							// distance, strictly under 50. Unit.localId keeps that unit's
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
										Unit.localId = target.serial;
									}
								}
								// Units on another layer can win focus but are never drawn here.
								if (target.layer != 0)
									continue;
								byte tx = target.tileX;
								byte ty = target.tileY;
								if (target.range != currentMapKey || tx < viewColStart || tx >= viewColEnd
										|| ty < viewRowStart || ty >= viewRowEnd) {
									continue;
								}
								drawable++;
								// prCount counts other players added so far. Once it passes
								// maxShownPlayers the loop stops, so later entries of drawableList
								// are neither drawn nor considered for focus.
								prCount++;
								// 超过上限后不再处理其余单位
								if (prCount > maxShownPlayers) {
									break;
								}
								drawRecords[total++] = 6;
								drawRecords[total++] = (short) i;
								drawRecords[total++] = (short) target.posY;
								drawRecords[total++] = 0;
								// A companion gets its own entry, type 8 with the same index,
								// sorted by its own Y.
								if (target.companion != null) {
									drawable++;
									drawRecords[total++] = 8;
									drawRecords[total++] = (short) i;
									drawRecords[total++] = target.companion.posY;
									drawRecords[total++] = 0;
								}
							}
							for (int i = 0; i < teamMembers.size(); i++) {
								Unit member = (Unit) teamMembers.elementAt(i);
								// The player's own team entry is skipped, because the player is
								// already the type 0 entry.
								if (member.serial == player.tagId || member == null) {
									continue;
								}
								// A coordinate of -1 means not yet computed. The column comes from
								// the member's horizontal centre and the row from posY.
								if (member.tileX == -1) {
									member.tileX = (byte) ((member.posX + member.getWidth() / 2) / tileWidth);
								}
								if (member.tileY == -1) {
									member.tileY = (byte) (member.posY / tileHeight);
								}
								byte etx = member.tileX;
								byte ety = member.tileY;
								if (member.range != currentMapKey || etx < viewColStart || etx >= viewColEnd
										|| ety < viewRowStart || ety >= viewRowEnd) {
									continue;
								}
								drawable++;
								drawRecords[total++] = 7;
								drawRecords[total++] = (short) i;
								drawRecords[total++] = (short) member.posY;
								drawRecords[total++] = 0;
								if (member.companion != null) {
									drawable++;
									drawRecords[total++] = 9;
									drawRecords[total++] = (short) i;
									drawRecords[total++] = member.companion.posY;
									drawRecords[total++] = 0;
								}
							}
						}
						// drawable is -1 only when battleId is not -1, and then the list is
						// treated as empty.
						if (drawable == -1) {
							bufferSize = 0;
						} else {
							bufferSize = total;
							// 希尔排序：按Y排序，Y相同时比较getSpanStart
							int count = bufferSize >> 2;
							int k;
							// k starts at gap 1577 and climbs while the next gap is at most count
							// / 9. Gaps larger than count do nothing, so for 20 entries only gaps
							// 10, 4 and 1 move anything.
							for (k = 7; k < 17 && shellGaps[k] <= count / 9; k++) {
							}
							for (; k >= 0; k--) {
								int gap = shellGaps[k];
								for (int i = gap; i < count; i++) {
									int base = i << 2;
									// Only the first three shorts of each entry are moved, because
									// the fourth is always 0.
									short[] key = { drawRecords[base], drawRecords[base + 1], drawRecords[base + 2] };
									int j = i - gap;
									while (j >= 0) {
										short[] other = { drawRecords[j << 2], drawRecords[(j << 2) + 1], drawRecords[(j << 2) + 2] };
										// Equal Y values are ordered by getSpanStart, which gives
										// a left edge only for the player, map objects and NPCs,
										// and 0 for every other type.
										int order = other[2] == key[2] ? getSpanStart(other) - getSpanStart(key)
												: other[2] - key[2];
										if (order <= 0) {
											break;
										}
										// + binds tighter than <<, so this is (j + gap) * 4, the
										// first short of entry j + gap.
										int dst = j + gap << 2;
										int src = j << 2;
										drawRecords[dst] = drawRecords[src];
										drawRecords[dst + 1] = drawRecords[src + 1];
										drawRecords[dst + 2] = drawRecords[src + 2];
										j -= gap;
									}
									int dst = j + gap << 2;
									drawRecords[dst] = key[0];
									drawRecords[dst + 1] = key[1];
									drawRecords[dst + 2] = key[2];
								}
							}
						}
						if (drawRecords != null) {
							Sprite spt = getCachedSprite("npc.p");
							for (int i = 0; i < bufferSize; i += 4) {
								short type = drawRecords[i];
								short idx = drawRecords[i + 1];
								switch (type) {
								case 0:
									// The player draws itself with the camera passed in; the other
									// units' draw methods read the camera themselves.
									player.drawAt(g, cameraX, cameraY);
									break;
								case 1:
									if (spt != null) {
										// The object is drawn at its tile, anchored BOTTOM | LEFT
										// (36) on the bottom of its tile.
										int sx = mapObjects[idx][0] * tileWidth - cameraX;
										int sy = mapObjects[idx][1] * tileHeight - cameraY;
										spt.drawFrame(g, mapObjects[idx][2], sx, sy + tileHeight, 36);
									}
									break;
								case 2:
									npcs[idx].draw(g);
									break;
								case 3:
									monsters[idx].draw(g);
									break;
								case 4: {
									int cx = cellData[idx][1] * tileWidth - cameraX;
									int cy = (cellData[idx][2] + 1) * tileHeight - cameraY;
									// Cells alternate between frames 0 and 1 every five frames,
									// centred in their tile.
									int animFrame = (int) (frameCount / 5L % 2L);
									int animX = cx + (tileWidth - cellSprite.frameWidth(animFrame)) / 2;
									int animY = cy + (tileHeight - cellSprite.frameHeight(animFrame)) / 2;
									cellSprite.drawFrame(g, animFrame, animX, animY, 36);
									break;
								}
								case 5: {
									// The portal sprite is centred on its tile and drawn TOP |
									// LEFT (20), with the same two-frame animation.
									int nx = portals[idx][0] * tileWidth - cameraX - (portalSprite.frameWidth(0) - tileWidth) / 2;
									int ny = portals[idx][1] * tileHeight - cameraY - (portalSprite.frameHeight(0) - tileHeight) / 2;
									portalSprite.drawFrame(g, (int) (frameCount / 5L % 2L), nx, ny, 20);
									// The name label appears only when field 7 is 1. Its colour
									// changes when field 2 shifted right by 4 differs from
									// packageId. The box keeps 4 pixels of padding on each
									// side, stays at y 10 or below, and stays within the screen
									// width.
									if (portals[idx][7] == 1) {
										int namecolor = 7399792;
										int rel = portals[idx][2] >> 4;
										if (rel != packageId) {
											namecolor = 7322617;
										}
										int labelW = GameScreen2.font.stringWidth(portalNames[idx]);
										int nameBoxY = ny - (GameScreen2.lineHeight + 10);
										if (nameBoxY < 10)
											nameBoxY = 10;
										int nameBoxX = nx + portalSprite.frameWidth(0) / 2 - labelW / 2;
										if (nameBoxX < 0)
											nameBoxX = 0;
										if (nameBoxX + labelW + 8 > screenWidth) {
											nameBoxX = screenWidth - labelW - 8;
										}
										g.setFont(GameScreen2.font);
										GameScreen2.drawBox(g, nameBoxX - 4, nameBoxY, labelW + 8,
												GameScreen2.lineHeight + 2, false);
										drawText(g, portalNames[idx], nameBoxX, nameBoxY
												+ (GameScreen2.lineHeight + 2) / 2 - GameScreen2.fontHeight / 2,
												Graphics.TOP | Graphics.LEFT, namecolor);
									}
									break;
								}
								case 6:
									((Unit) drawableList.elementAt(idx)).draw(g);
									break;
								case 7: {
									Unit prunit = (Unit) teamMembers.elementAt(idx);
									if (prunit != null) {
										prunit.draw(g);
									}
									break;
								}
								case 8:
									if (idx == -1) {
										// Index -1 is the player's own focus unit, added right
										// after the player's entry.
										player.focusUnit.paint(g, false);
										break;
									}
									((Unit) drawableList.elementAt(idx)).companion.paint(g, true);
									break;
								case 9: {
									Unit prtarget = (Unit) teamMembers.elementAt(idx);
									if (prtarget.companion != null) {
										prtarget.companion.paint(g, true);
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
				// A scene draws over whatever this frame drew before it; with a scene present,
				// that is only the cleared background.
				if (currentScene != null) {
					GameScreen2 scene = currentScene;
					g.setFont(GameScreen2.font);
					switch (scene.screenType) {
					case 0:
						// The splash background colour comes from the scene's flowState.
						g.setColor(GameScreen2.splashColors[scene.flowState]);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(scene.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
						break;
					case 1:
						// Cleared each type 1 frame and raised again below when the status text
						// asks for an update.
						GameScreen2.checkUpdate = false;
						switch (scene.flowState) {
						case 0:
							g.setColor(6270175);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.drawImage(scene.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
							// Label 1 is drawn in white on black and the others in a dark colour
							// on white.
							for (int i = 0; i < scene.labels.length; i++) {
								int color;
								int bg;
								if (i == 1) {
									color = 16777215;
									bg = 0;
								} else {
									color = 2969245;
									bg = 16777215;
								}
								// Outlined text is drawn with textStyle 1, and the previous mode
								// is restored after each label.
								byte styleBackup = textStyle;
								textStyle = 1;
								drawOutlinedText(g, scene.labels[i], scene.labelX,
										scene.labelY + GameScreen2.fontHeight * i, Graphics.TOP | Graphics.HCENTER, color, bg);
								textStyle = styleBackup;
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
							g.drawImage(scene.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
							g.setColor(16777215);
							GameScreen2.messageShown = true;
							// A status text containing the update phrase sets checkUpdate; every
							// type-1 frame clears it first.
							if (scene.statusText.indexOf("版本需要更新") >= 0) {
								GameScreen2.checkUpdate = true;
							}
							// Status lines are wrapped to the screen width minus 8 and stacked
							// from the bottom.
							String[] lines = wrapText(scene.statusText, screenWidth - 8, GameScreen2.font);
							g.setFont(GameScreen2.font);
							// The first line is placed so the block ends 4 pixels above the bottom
							// edge. For 2 lines, screenHeight 208 and a line height of 14, that is
							// 208 - 16 * 2 - 4 = 172.
							int lineY = screenHeight - (GameScreen2.lineHeight + 2) * lines.length - 4;
							for (int i = 0; i < lines.length; i++) {
								int lineW = GameScreen2.font.stringWidth(lines[i]);
								byte styleBackup = textStyle;
								textStyle = 1;
								drawOutlinedText(g, lines[i], (screenWidth - lineW) / 2, lineY, Graphics.TOP | Graphics.LEFT, 2969245, 16777215);
								textStyle = styleBackup;
								lineY += GameScreen2.lineHeight;
							}
							break;
						}
						case 7:
						case 8:
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							// Help lines are offset upward by textScroll, which the scene's key
							// handling changes.
							for (int i = 0; i < scene.helpLines.length; i++) {
								GameScreen2.drawText(g, scene.helpLines[i], 5,
										-scene.textScroll + 5 + i * GameScreen2.fontHeight, true);
							}
							break;
						case 11:
						case 110:
						case 111:
							g.setColor(GameScreen2.colors[4]);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.setColor(GameScreen2.colors[3]);
							g.fillRect(2, 2, screenWidth - 4, GameScreen2.fontHeight);
							// At most four characters are shown in a 2 by 2 grid below the title
							// bar.
							for (int i = 0; i < scene.roleInfos.size() && i < 4; i++) {
								String[] charInfo = (String[]) scene.roleInfos.elementAt(i);
								// Column is i % 2 and row is i / 2, so i = 3 is the right-hand
								// cell of the lower row.
								int cellX = i % 2 * screenWidth / 2 + 3;
								int cellY = GameScreen2.fontHeight + 4
										+ (i / 2) * (screenHeight - GameScreen2.fontHeight - 4) / 2 + 3;
								int cellW = screenWidth / 2 - 5;
								int cellH = (screenHeight - GameScreen2.fontHeight - 4) / 2 - 5;
								if (scene.fieldIndex == i) {
									g.setColor(GameScreen2.colors[5]);
									g.fillRect(cellX, cellY, cellW, cellH);
								}
								g.setClip(cellX, cellY, cellW, cellH);
								String itemName = charInfo[0];
								if (charInfo.length > 2) {
									String genderStr = "0".equals(charInfo[2]) ? "男" : "女";
									itemName = new StringBuffer().append(itemName).append(genderStr).toString();
								}
								int nameWidth = GameScreen2.font.stringWidth(itemName);
								// A name wider than its cell scrolls: listTop moves by scrollSpeed
								// each frame, the speed becomes -1 once the name's right end is
								// well inside the cell, and 1 once listTop passes 10.
								if (nameWidth > cellW) {
									drawText(g, itemName, cellX + listTop, GameScreen2.fontHeight + 4
											+ ((i / 2) + 1) * (screenHeight - GameScreen2.fontHeight - 4) / 2 - 5
											- GameScreen2.fontHeight, Graphics.BOTTOM | Graphics.LEFT, 16777215);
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
											- GameScreen2.fontHeight, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
								}
								drawText(g, charInfo[1], i % 2 * screenWidth / 2 + screenWidth / 4,
										GameScreen2.fontHeight + 4
										+ ((i / 2) + 1) * (screenHeight - GameScreen2.fontHeight - 4) / 2 - 5,
										Graphics.BOTTOM | Graphics.HCENTER, 16777215);
								g.setClip(0, 0, screenWidth, screenHeight);
							}
							// The title and grid frames are drawn after the cells, so the frames
							// sit on top of the cell contents.
							drawText(g, "角色选择", screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER, 16777215);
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
							// flowState 110 overlays the option menu; 111 shows a delete dialog
							// chosen by gridRow.
							if (scene.flowState == 110) {
								drawMenu(g, GameScreen2.characterOptions, -1, -1, scene.optionIndex, 0);
								break;
							}
							if (scene.flowState == 111) {
								switch (scene.deleteStep) {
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
									String msg = new StringBuffer()
											.append(scene.deleteCountdown / 1000)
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
									String msg = new StringBuffer().append("删除失败:").append(GameScreen2.errorText).toString();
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
							drawText(g, title, (screenWidth - titleWidth) / 2, 5, Graphics.TOP | Graphics.LEFT, 16777215);
							// fieldIndex is the highlighted server.
							drawMenu(g, GameScreen2.serverNames, -1, -1, scene.fieldIndex, 0);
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
						// Type 2 is the loading screen: black with the wrapped status text.
						GameScreen2.drawMenu(g, -1, -1,
								wrapText(scene.statusText, 110, GameScreen2.font),
								null, null, 4);
						drawText(g, "wap.example",
								screenWidth - GameScreen2.cjkCharWidth,
								screenHeight - GameScreen2.fontHeight, Graphics.BOTTOM | Graphics.RIGHT, 16777142);
						break;
					case 3:
						switch (scene.flowState) {
						// A flowState of -1 clears the scene during paint, but the rest of this
						// frame still uses the local scene.
						case -1:
							setScene(null);
							break;
						case 0:
							// The top menu lists the categories, and flowState 1 lists the entries
							// of menuIndex.
							drawMenu(g, GameScreen2.menuCategories, -1, -1, scene.menuIndex, -1);
							break;
						case 1: {
							String[] helpEntries = GameScreen2.menuEntries[scene.menuIndex];
							// Help page 1 rewrites entry 3 of the shared menuEntries array in place
							// to match inTeam.
							if (scene.menuIndex == 1) {
								if (inTeam) {
									helpEntries[3] = GameScreen2.commandLabels[18];
								} else {
									helpEntries[3] = GameScreen2.commandLabels[17];
								}
							}
							drawMenu(g, helpEntries, -1, -1, scene.fieldIndex, 0);
							break;
						}
						default:
							break;
						}
						break;
					case 4:
						// Scene types 4, 6, 9 and 11 draw themselves through GameScreen2.
						scene.paintPanels(g);
						break;
					case 5:
						GameScreen2.drawMenu(g, -1, -1,
								splitColoredText(scene.statusText, screenWidth - 20, GameScreen2.font),
								null, null, 0);
						break;
					case 6:
						scene.paintList(g);
						break;
					case 9:
						GameScreen2.drawMinimap(g);
						break;
					case 11:
						scene.drawMessagePanel(g);
						break;
					default:
						break;
					}
					// Flags 1 and 5 show statusText, and flag 2 shows it only in mode 1. Flag 3
					// draws overlayItem and moves it to stage 2 once it is finished, unless its
					// state is 99 or its stage is already 2 or more.
					if (scene.overlayKind != 0) {
						if (scene.overlayKind != 1 && scene.overlayKind != 5) {
							if (scene.overlayKind == 2) {
								if (scene.mode == 1) {
									GameScreen2.drawMenu(g, -1, -1,
											splitColoredText(scene.statusText, screenWidth - 20, GameScreen2.font),
											null, null, 4);
									if (scene.showContinueIcon) {
										scene.drawEdges(g, (byte) 2, true);
									}
								}
							} else if (scene.overlayKind == 3) {
								GameScreen2.overlayItem.drawTooltip(g, 0, 0, false, true);
								if (GameScreen2.overlayItem.type != 99 && GameScreen2.overlayItem.loading
										&& GameScreen2.overlayItem.frame < 2) {
									GameScreen2.overlayItem.frame = 2;
								}
							}
						} else {
							GameScreen2.drawMenu(g, -1, -1,
									splitColoredText(scene.statusText, screenWidth - 20, GameScreen2.font),
									null, null, 4);
						}
					}
					// Returning here skips the team list and the head-task drawing, but the
					// finally block still draws the log band and the titles.
					return;
				}
				// Outside a battle, team members other than the player are listed at the top left,
				// one line each.
				if (inTeam && battleId == -1) {
					int boxW = (GameScreen2.cjkCharWidth << 2) + 10;
					int boxH = GameScreen2.fontHeight + 10;
					int boxX = screenWidth - boxW;
					int boxY = screenHeight - boxH;
					int yy = 5;
					for (int i = 0; i < teamMembers.size(); i++) {
						Unit pa = (Unit) teamMembers.elementAt(i);
						if (pa.serial == player.tagId) {
							continue;
						}
						int color;
						// Layer 2 gets one colour, other selectable members a second, and
						// unselectable ones a third.
						if (pa.layer == 2) {
							color = 16742263;
						} else if (pa.selectable) {
							color = 7322617;
						} else {
							color = 7399792;
						}
						drawText(g, pa.name, 4, yy, Graphics.TOP | Graphics.LEFT, color);
						yy += GameScreen2.lineHeight;
					}
					// Only a non-leader sees the follow toggle in the bottom-right corner;
					// followMode 2 shows no button.
					if (!isTeamLeader) {
						if (followMode == 1) {
							GameScreen2.drawTextButton(g, boxX, boxY, boxW, boxH, "独立行动", true);
						} else if (followMode == 0) {
							GameScreen2.drawTextButton(g, boxX, boxY, boxW, boxH, "跟随队长", true);
						}
					}
				}
				// The head task is drawn last, over the map and the team list.
				if (messageQueue.size() > 0 && battleId == -1) {
					ItemTemplate frontMessage = (ItemTemplate) messageQueue.elementAt(0);
					g.setClip(0, 0, screenWidth, screenHeight);
					drawMessage(g, frontMessage);
				}
			} finally {
				// The log band and the titles are drawn even when the frame above returned early
				// or threw.
				if (needsRestore) {
					drawLog(g);
				}
				// Titles are hidden while a type 1 scene, such as the login screens, is showing.
				if (currentScene == null || currentScene.screenType != 1) {
					drawMessages(g);
				}
			}
		} catch (Throwable error) {
		}
	}

   public final void run() {
      System.currentTimeMillis();

      // The loop runs until the MIDlet clears its started flag. Each pass is one frame.
      while(iTimesMIDlet.instance.started) {
         try {
            frameKeyState = keyState;
            // Keeps only the odd-numbered bits of keyState (mask 0xAAAA… keeps bits 1, 3, 5…).
            // frameKeyState is copied first, so it still holds last frame's full value.
            keyState &= 0xaaaaaaaaaaaaaaaaL;
            // frameStart marks the start of the frame's work; the sleep at the end is not counted
            // in frameTime.
            long frameStart = System.currentTimeMillis();
            repaintPending = true;
            // Cleared here so that only events raised during this frame cause the save-state
            // packet at the end.
            EventManager.eventFlag = false;
            GameScreen screen = this;

            try {
               ServerConnection connection;
               // Each openRequests entry is an int[]: [1] is the send time as an int of
               // currentTimeMillis, and [0] is passed to reportTimeout. The int subtraction still
               // gives the right age after the cast wraps, as long as the age stays under 2^31 ms.
               if(GameScreen2.activeConnection != null && (connection = GameScreen2.activeConnection).openRequests.size() > 0) {
                  Vector expired = new Vector();
                  Enumeration keys = connection.openRequests.keys();
                  // Example: a request stamped at 1000 is expired at 61001, when the age of 60001
                  // ms passes the limit.
                  int now = (int)System.currentTimeMillis();

                  // requests without an answer for 60 seconds are reported as timed out
                  while(keys.hasMoreElements()) {
                     Integer key = (Integer)keys.nextElement();
                     if(now - ((int[])connection.openRequests.get(key))[1] > 60000) {
                        expired.addElement(key);
                     }
                  }

                  for(int index = 0; index < expired.size(); ++index) {
                     Integer key = (Integer)expired.elementAt(index);
                     int[] entry = (int[])connection.openRequests.get(key);
                     connection.openRequests.remove(key);
                     // The entry is removed before the timeout is reported, so no request is
                     // reported twice.
                     ServerConnection.reportTimeout(entry[0], key.intValue());
                  }
               }

               // Cleared so that only a talk confirmed this frame leaves an NPC serial behind.
               talkRoleId = -1;
               // Incoming packets are handled before anything reads the state they change this
               // frame.
               GameScreen2.processPackets();
               // Slot 2 selects the third entry of messageTitles. It is raised while the player's
               // item count equals a nonzero bagCapacity, and cleared as soon as that stops
               // holding. A nonzero value is left as it is.
               if(player != null && Combatant.bagCapacity != 0 && player.countItems() == Combatant.bagCapacity) {
                  if(messageSlots[2] == 0) {
                     messageSlots[2] = 1;
                  }
               } else {
                  messageSlots[2] = 0;
               }

               if(currentScene != null) {
                  // In scene mode only head tasks with a script run, and their level does not hold
                  // anything back.
                  processNextTask(true);
                  if(currentScene != null) {
                     GameScreen2 scene;
                     // A flag-4 scene only waits for key 4. A closeOnKey scene is closed, and any
                     // other scene just has its flag reset to 0.
                     if((scene = currentScene).overlayKind == 4) {
                        if(isKeyDown(4, true)) {
                           if(scene.closeOnKey) {
                              setScene(null);
                           } else {
                              scene.overlayKind = 0;
                           }
                        }
                     } else {
                        switch(scene.screenType) {
                        case 0:
                           // Types 0 and 1 hand the whole frame to the scene's own methods.
                           scene.advanceStage();
                           break;
                        case 1:
                           scene.handleInput();
                           break;
                        case 2:
                           // flowState 10 waits for loading to finish. Otherwise the worker is
                           // started once, because the null check stops a second thread. flowState
                           // 50 and 52 are battle loads: 50 sets sound and effect to 0, 52 sets
                           // them to -1.
                           if(scene.flowState == 10) {
                              if(anyKeyDown()) {
                                 // A loading screen at flowState 10 is dismissed by any key.
                                 GameScreen2.showLoadingScreen(null, false);
                              }
                           } else if(scene.worker == null) {
                              scene.worker = new Thread(scene);
                              scene.worker.start();
                              if(scene.flowState != 50 && scene.flowState != 52) {
                                 scene.statusText = "正在载入地图...";
                              } else {
                                 scene.statusText = "正在载入战斗...";
                                 if(scene.flowState == 50) {
                                    playerCommandMask = 0;
                                    focusCommandMask = 0;
                                 } else {
                                    playerCommandMask = -1;
                                    focusCommandMask = -1;
                                 }

                                 playerCanChoose = true;
                                 focusCanChoose = true;
                                 GameScreen2.clearTitles(instance.allyUnits);
                                 GameScreen2.clearTitles(instance.allyFrames);
                                 GameScreen2.clearTitles(instance.enemyUnits);
                                 GameScreen2.clearTitles(instance.enemyFrames);
                              }
                           }
                           break;
                        case 3:
                           // Key 10 backs out one level: from the field list (flowState 1) to the
                           // menu (0), and from the menu to -1.
                           if(isKeyDown(10, true)) {
                              if(scene.flowState == 1) {
                                 scene.flowState = 0;
                              } else {
                                 scene.flowState = -1;
                              }

                              GameScreen2.redraw = true;
                           } else if(!isKeyDown(9, true) && !isKeyDown(4, true)) {
                              if(isKeyDown(0, true)) {
                                 if(scene.flowState == 1) {
                                    --scene.fieldIndex;
                                    if(scene.fieldIndex < 0) {
                                       scene.fieldIndex = GameScreen2.menuEntries[scene.menuIndex].length - 1;
                                    }
                                 } else {
                                    --scene.menuIndex;
                                    if(scene.menuIndex < 0) {
                                       scene.menuIndex = GameScreen2.menuCategories.length - 1;
                                    }
                                 }

                                 GameScreen2.redraw = true;
                              } else if(isKeyDown(1, true)) {
                                 if(scene.flowState == 1) {
                                    ++scene.fieldIndex;
                                    if(scene.fieldIndex > GameScreen2.menuEntries[scene.menuIndex].length - 1) {
                                       scene.fieldIndex = 0;
                                    }
                                 } else {
                                    ++scene.menuIndex;
                                    if(scene.menuIndex >= GameScreen2.menuCategories.length) {
                                       scene.menuIndex = 0;
                                    }
                                 }

                                 GameScreen2.redraw = true;
                              }
                           } else {
                              if(scene.flowState == 1) {
                                 // On the field list, select runs the highlighted entry as a
                                 // command. On the category list, it opens that category's field
                                 // list from its first entry.
                                 scene.handleCommand(GameScreen2.menuEntries[scene.menuIndex][scene.fieldIndex]);
                              } else {
                                 scene.flowState = 1;
                                 scene.fieldIndex = 0;
                              }

                              GameScreen2.redraw = true;
                           }
                           break;
                        case 4:
                           // two values bouncing between 0 and their limits
                           if(GameScreen2.rowScrolls) {
                              // rowScrollDir and hintScrollDir hold the direction: 0 counts up to the
                              // limit, then flips to 1 and counts back down to 0.
                              if(GameScreen2.rowScrollDir == 0) {
                                 if(++GameScreen2.rowScrollX > GameScreen2.rowScrollMax) {
                                    GameScreen2.rowScrollX = GameScreen2.rowScrollMax;
                                    GameScreen2.rowScrollDir = 1;
                                 }
                              } else if(--GameScreen2.rowScrollX < 0) {
                                 GameScreen2.rowScrollX = 0;
                                 GameScreen2.rowScrollDir = 0;
                              }
                           }

                           if(GameScreen2.hintScrolls) {
                              if(GameScreen2.hintScrollDir == 0) {
                                 if(++GameScreen2.hintScrollX > GameScreen2.hintScrollMax) {
                                    GameScreen2.hintScrollX = GameScreen2.hintScrollMax;
                                    GameScreen2.hintScrollDir = 1;
                                 }
                              } else if(--GameScreen2.hintScrollX < 0) {
                                 GameScreen2.hintScrollX = 0;
                                 GameScreen2.hintScrollDir = 0;
                              }
                           }

                           // Panel layout 1 scrolls its text 10 pixels per key press, between 0
                           // and maxScroll.
                           if(GameScreen2.panelLayout == 1 && GameScreen2.panelLines != null) {
                              if(isKeyDown(0, true)) {
                                 if(scene.textScroll > 0) {
                                    scene.textScroll -= 10;
                                    scene.textScroll = scene.textScroll > 0 ? scene.textScroll : 0;
                                    GameScreen2.redraw = true;
                                 }
                              } else if(isKeyDown(1, true)) {
                                 // Example: screenHeight 208 and headerHeight 20 give 208 - 5 - 20
                                 // - 8 - 3 = 172 visible pixels, so 20 lines of 12 pixels can
                                 // scroll by 68.
                                 int visibleHeight = screenHeight - 5 - GameScreen2.headerHeight - 8 - 3;
                                 int maxScroll = GameScreen2.panelLines.length * GameScreen2.fontHeight - visibleHeight;
                                 if(scene.textScroll < maxScroll) {
                                    scene.textScroll += 10;
                                    scene.textScroll = Math.min(scene.textScroll, maxScroll);
                                    GameScreen2.redraw = true;
                                 }
                              }
                           }

                           // The scene keeps repainting while its overlay item is still loading
                           // below frame 2.
                           if(scene.overlayKind != 0 && scene.overlayKind == 3 && GameScreen2.overlayItem.type != 99 && GameScreen2.overlayItem.loading && GameScreen2.overlayItem.frame < 2) {
                              GameScreen2.redraw = true;
                           }
                           break;
                        case 5:
                           scene.connect();
                           break;
                        case 6:
                           scene.handleKeys();
                           break;
                        case 9:
                           if(isKeyDown(18, true)) {
                              setScene(null);
                           }
                           break;
                        case 11:
                           if(isKeyDown(0, true)) {
                              if(scene.textScroll > 0) {
                                 scene.textScroll -= 10;
                                 scene.textScroll = scene.textScroll > 0 ? scene.textScroll : 0;
                              }
                           } else if(isKeyDown(1, true)) {
                              int visibleHeight = screenHeight - GameScreen2.headerHeight - 3 - GameScreen2.TAB_HEIGHT - 5 - 6 - 2;
                              int maxScroll = scene.detailLineCount * GameScreen2.fontHeight - visibleHeight;
                              if(scene.textScroll < maxScroll) {
                                 scene.textScroll += 10;
                                 scene.textScroll = Math.min(scene.textScroll, maxScroll);
                              }
                           } else if(isKeyDown(2, true)) {
                              if(scene.menuIndex == 1) {
                                 scene.menuIndex = 0;
                                 scene.buildDetailRows(scene.menuIndex);
                              }
                           } else if(isKeyDown(3, true)) {
                              if(scene.menuIndex == 0) {
                                 scene.menuIndex = 1;
                                 scene.buildDetailRows(scene.menuIndex);
                              }
                           } else if(isKeyDown(10, true)) {
                              setScene(null);
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  }

                  // In scene mode a repaint happens only when the scene asked for one.
                  repaintPending = GameScreen2.redraw;
               } else if(!chatFormOpen) {
                  if(battleId >= 0) {
                     // A battle replaces the whole map update for the frame.
                     screen.updateBattleState();
                  } else {
                     byte taskResult;
                     // A head task of level 1 or 3 holds the world still this frame, and level 2
                     // only skips the menu keys.
                     if((taskResult = processNextTask(false)) != 1 && taskResult != 3) {
                        if(taskResult != 2) {
                           updateMenus();
                        }

                        // Auto-run needs inTeam, a player who is not the leader, and a nonzero
                        // followMode. The negated test below gates the manual commands, so each
                        // frame runs exactly one of the two.
                        if(inTeam && !isTeamLeader && followMode != 0) {
                           actionQueue.setAutoRun(true);
                        } else {
                           actionQueue.setAutoRun(false);
                        }

                        // Update order: player, NPCs, monsters, other players on layer 0, team
                        // following, team members, then the camera.
                        player.updateAi(frameTime, screen);
                        if(npcs != null) {
                           for(int index = 0; index < npcs.length; ++index) {
                              npcs[index].update(frameTime, screen);
                           }
                        }

                        if(monsters != null) {
                           for(int index = 0; index < monsters.length; ++index) {
                              monsters[index].update(frameTime, screen);
                           }
                        }

                        // Only layer 0 drawables are updated. Units on other layers stay where the
                        // last packet put them.
                        Enumeration drawables = drawableById.elements();

                        while(drawables.hasMoreElements()) {
                           Unit unit;
                           if((unit = (Unit)drawables.nextElement()).layer == 0) {
                              unit.update(frameTime, screen);
                           }
                        }

                        if(inTeam) {
                           followLeader();
                        }

                        // size() is read on every pass, so members added during an update are
                        // updated in the same frame.
                        for(int index = 0; index < teamMembers.size(); ++index) {
                           ((Unit)teamMembers.elementAt(index)).update(frameTime, screen);
                        }

                        // The camera is set after every unit has moved, so it matches the
                        // positions paint will draw.
                        clampCamera();
                        // Portals and the talk and gather prompts are checked only when the player
                        // moves freely: outside a team, as leader, or with followMode 0.
                        if(!inTeam || isTeamLeader || followMode == 0) {
                           checkPortals();
                           checkTalkPrompts();
                           checkGatherPrompts();
                        }
                     }
                  }
               }
            } finally {
               // These run even when the update above throws. The exception then still reaches the
               // outer catch, which skips the repaint and the frame counter.
               updateTimers();
               checkPositionReport();
               updateThrottle();
               updateMessageScroll();
            }

            // The back buffer is built only once, when all the conditions hold. gc runs first to
            // free memory for the image. Example: with bufferImageWidth 64, tileWidth 16 and
            // screenWidth 240, the buffer is 4 tiles wide and centred at (240-64)/2 = 88. cameraX
            // 100 gives 188, rounded down to 176, so the start column is 11.
            if(!bufferReady && GameScreen2.onMap && battleId < 0 && mapReady && bufferEnabled && backBuffer == null) {
               // Collecting first leaves room for the new image.
               System.gc();
               bufferTileCountX = bufferImageWidth / tileWidth;
               bufferTileCountY = bufferHeight / tileHeight;
               lastCameraX = (screenWidth - bufferImageWidth) / 2;
               lastCameraY = (screenHeight - bufferHeight) / 2;
               bufferOffsetX = (cameraX + lastCameraX) / tileWidth * tileWidth;
               bufferOffsetY = (cameraY + lastCameraY) / tileHeight * tileHeight;
               bufferStartCol = bufferOffsetX / tileWidth;
               bufferStartRow = bufferOffsetY / tileHeight;
               // The image is created blank, and paint fills it on the next frame.
               backBuffer = Image.createImage(bufferImageWidth, bufferHeight);
            }

            // Events raised this frame are reported with one save-state packet.
            if(EventManager.eventFlag) {
               sendSaveState(false);
            }

            // needsRestore keeps frames coming while a message scrolls, even when nothing else
            // changed.
            if(repaintPending || needsRestore) {
               this.repaint();
               this.serviceRepaints();
            }

            // frameCount counts frames, not milliseconds.
            ++frameCount;
            frameTime = System.currentTimeMillis() - frameStart;
            // A lastSlot of -1 means no timer is running. Example: 200 with 50 ms frames counts
            // as 75 per frame, giving 125, then 50, then -25, and it is reset to -1 after three
            // frames.
            if(player != null && Combatant.lastSlot != -1) {
               // a frame counts at least 75 ms
               if(frameTime < 75L) {
                  Combatant.lastSlot -= 75;
               } else {
                  Combatant.lastSlot = (int)((long)Combatant.lastSlot - frameTime);
               }

               if(Combatant.lastSlot <= 0) {
                  Combatant.lastSlot = -1;
               }
            }
         } catch (Throwable error) {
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
            try {
               Thread.sleep(1L);
            } catch (InterruptedException interrupted) {
            }
         }
      }

   }

   /**
    * Brings the canvas back when a form is showing, then replaces the scene; null returns control
    * to the map or battle loop. The collection frees the old scene.
    */
   public static void setScene(GameScreen2 scene) {
      if(instance != null && !instance.isShown()) {
         display.setCurrent(instance);
      }

      currentScene = scene;
      System.gc();
   }

   /**
    * Requires a non-null player while onMap is set. Each frame adds at least 75 ms to idleMs, and the
    * 10000 limit stays inside the short range. A report is also sent after moving more than 50
    * from the last reported position, or after a map change.
    */
   private static void checkPositionReport() {
      if(GameScreen2.onMap) {
         boolean trigger = false;
         // Example: a 40 ms frame adds 75 and a 120 ms frame adds 120.
         idleMs = (short)(idleMs + (int)(frameTime < 75L ? 75L : frameTime));
         // Any of four conditions sends a report: idle time over 10000, a move of more than 50 on
         // either axis, or a different map key.
         if(idleMs > 10000 || Math.abs(Combatant.reportedX - player.posX) > 50 || Math.abs(Combatant.reportedY - player.posY) > 50 || Combatant.reportedMapKey != currentMapKey) {
            trigger = true;
         }

         if(trigger) {
            sendPosition();
         }
      }

   }

   /**
    * Runs once per frame. It counts down each positive respawn timer by the frame time, then
    * revives every monster whose timer has reached zero or below and deletes that timer.
    */
   private static void updateTimers() {
      if(captureTimes != null) {
         Enumeration keys = captureTimes.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            int remaining;
            if((remaining = ((Integer)captureTimes.get(key)).intValue()) > 0) {
               // Example: 1000 ms left with a 40 ms frame becomes 925, because the frame counts as
               // 75.
               long step = frameTime < 75L ? 75L : frameTime;
               captureTimes.put(key, new Integer((int)((long)remaining - step)));
            }
         }

         for(int index = 0; monsters != null && index < monsters.length; ++index) {
            Unit unit;
            Integer timer;
            int remaining;
            // A revived monster is made active and restarts at waypoint step 1.
            if((unit = monsters[index]) != null && (timer = (Integer)captureTimes.get(new Integer(unit.serial))) != null && (remaining = timer.intValue()) <= 0) {
               unit.active = true;
               unit.pathIndex = 1;
               unit.pathStep = 1;
               if(unit.path != null) {
                  // -2, written by op 80 when a monster reappears, keeps the position the packet
                  // gave. Any other value moves the monster back to its first waypoint.
                  if(remaining != -2) {
                     // the first path entry packs x in the high and y in the low 16 bits
                     int packed = ((Integer)unit.path.elementAt(0)).intValue();
                     unit.posX = packed >> 16;
                     unit.posY = packed & 0xffff;
                  }

                  // Tiles are recomputed only when a map has given a tile size.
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
    * Op 81 with one string. Returns the request id, or -1 when writing fails.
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
    * Op 33: the action byte, then a layout picked by item.type. Types 0 and 2 send type, id and
    * amount; type 1 sends the name in place of an id; type 3 sends id and subId without an amount.
    * Any other type sends the action byte alone.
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

   /**
    * Op 41 answers the invite for teamId with 0 to accept or 1 to refuse, plus a reason. The type
    * 23 task sends 1 with a reason when its timer runs out.
    */
   public static void sendInviteAnswer(byte answer, String reason) {
      Packet packet = new Packet((byte)41);

      try {
         packet.writeInt(teamId);
         packet.writeByte(answer);
         packet.writeString(reason);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }
   }

   /**
    * Op 44 with teamId, a zero int and the state byte. The code here sends 0 and 1 to change
    * following, and 2 on leaving the team.
    */
   public static void sendTeamState(byte state) {
      Packet packet = new Packet((byte)44);

      try {
         packet.writeInt(teamId);
         packet.writeInt(0);
         packet.writeByte(state);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }

   }

   /**
    * Op 64 accepts the duel from requesterId and includes the player's level.
    */
   public static void sendDuelAccept(int requesterId) {
      Packet packet = new Packet((byte)64);

      try {
         packet.writeInt(requesterId);
         packet.writeInt(player.level);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }

   }

   /**
    * Op 63 refuses: a zero byte, the reason text, then the requester.
    */
   public static void sendDuelRefusal(int requesterId, String text) {
      Packet packet = new Packet((byte)63);

      try {
         packet.writeByte((byte)0);
         packet.writeString(text);
         packet.writeInt(requesterId);
         packet.finish();
         GameScreen2.sendPacket(packet);
      } catch (IOException e) {
      }

   }

   public static void sendMessageTo(int target, String text) {
      // Text that trims to nothing is not sent at all.
      if(text.trim().length() > 0) {
         Packet packet = new Packet((byte)72);

         try {
            // The sender id and name go out as 0 and an empty string, followed by the target and
            // the text.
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

   public static void sendSlotConfig() {
      byte[] data = new byte[16];

      // pairs of (id, index) per slot
      for(int index = 0; index < statIds.length; ++index) {
         // Slot i fills bytes 2i and 2i+1. With the defaults, slot 0 gives bytes 1, 3 and slot 3
         // gives 2, 5.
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
    * scrollTicks is reset right after it is raised. The line is dropped once it has scrolled past
    * all wrapped lines. needsRestore forces one more repaint after the last message, to clear it
    * from the screen.
    */
   private static void updateMessageScroll() {
      if(logLines == null) {
         ItemTemplate message;
         // The inbox is searched first, so outgoing lines scroll only when every incoming one has
         // been shown.
         if((message = findPendingMessage(inbox)) == null && (message = findPendingMessage(outbox)) == null) {
            if(needsRestore) {
               repaintPending = true;
            }

            needsRestore = false;
            return;
         }

         // The line reads "label 0：label 1", wrapped to the screen width minus 20, and its colour
         // comes from the sprite palette at values[3].
         logLines = wrapText(new StringBuffer().append(message.labels[0]).append("：").append(message.labels[1]).toString(), screenWidth - 20, GameScreen2.font);
         lineColor = Sprite.PALETTE[message.values[3]];
         // The text starts a little below the band and moves up one pixel per frame.
         lineOffset = -lineHeight + GameScreen2.font.getHeight() / 2;
         scrollTicks = 0;
         needsRestore = true;
      }

      ++scrollTicks;
      if(scrollTicks > 0) {
         scrollTicks = 0;
         ++lineOffset;
      }

      // Example: three lines of a 12-pixel font are dropped once lineOffset passes 36.
      if(lineOffset > logLines.length * GameScreen2.font.getHeight()) {
         logLines = null;
      }

   }

   /**
    * The oldest entry is dropped before adding once there are more than 20, so a list holds at
    * most 21.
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

   /**
    * Entries read {name, online text, level}. updateOnlineStatus changes the last two in place.
    */
   public static void putOfflineEntry(Integer id, short level, String name) {
      playerStatusTable.put(id, new String[]{name, "离线", String.valueOf(level)});
   }

   /**
    * Only existing entries change. An id with no entry is ignored.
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
    * Returns the entry at a position in the table's enumeration order, which a Hashtable does not
    * tie to insertion order. Null when position is at or beyond the size.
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
    * 16777215 is white. Active titles are stacked down the right edge.
    */
   private static void drawMessages(Graphics graphics) {
      int y = 0;

      for(int index = 0; index < messageSlots.length; ++index) {
         if(messageSlots[index] == 1) {
            drawText(graphics, messageTitles[index], screenWidth, y, Graphics.TOP | Graphics.RIGHT, 16777215);
            y += GameScreen2.lineHeight;
         }
      }

   }

   /**
    * Returns the first entry whose values[4] is 0 and marks it 1, so each message is scrolled only
    * once. Null when every entry has been shown.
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

	/**
	 * 在屏幕底部的日志区内绘制日志文本（只画落在可见范围内的行）。
	 */
	private void drawLog(Graphics g) {
		// The band is the bottom lineHeight pixels of the screen. The clip is saved first and
		// restored at the end.
		int logY = screenHeight - lineHeight;
		if (logLines != null) {

			int x = g.getClipX();
			int y = g.getClipY();
			int w = g.getClipWidth();
			int h = g.getClipHeight();
			// The clip is narrowed 2 pixels inside the band at top and bottom, so lines scrolling
			// in or out are cut at its edges.
			g.setClip(0, logY + 2, screenWidth, lineHeight - 4);
			g.setFont(GameScreen2.font);
			int fontH = GameScreen2.font.getHeight();
			int startY = logY - fontH;
			int height = getHeight();
			g.setFont(GameScreen2.font);
			int length = logLines.length;
			for (int i = 0; i < length; i++) {
				int drawY = (logY - lineOffset) + (i * fontH);
				if (drawY <= height && drawY >= startY) {
					g.setColor(lineColor);
					g.drawString(logLines[i], 9, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setClip(x, y, w, h);
		}
	}

	/**
	 * 发送一个字节为 0 的请求包，返回请求编号（失败时为 -1）。
	 */
	public static int fetchResultCode() {
		int result = -1;
		// Op 79 with one zero byte.
		Packet packet = new Packet((byte) 79);
		try {
			packet.writeByte((byte) 0);
			packet.finish();
			GameScreen2.sendPacket(packet);
			result = packet.requestId;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * 处理菜单按键：队伍开关、快捷菜单项以及玩家输入。
	 */
	private static void updateMenus() {
		int i;
		// With inTeam on, task 10 sends 0 when followMode is 1 and 1 when it is 0.
		if (inTeam && GameScreen2.onMap && isKeyDown(10, true) && !Combatant.moveLock && !isTeamLeader) {
			if (followMode == 1) {
				// Key 10 sends 0 when followMode is 1 and 1 when it is 0, asking the server to
				// switch modes; followMode itself is not changed here.
				sendTeamState((byte) 0);
			} else if (followMode == 0) {
				sendTeamState((byte) 1);
			}
		}
		// In team mode, teamShortcutLabels is used and the method returns early, so tasks 4 and 9 and
		// player input are skipped.
		if (inTeam && !isTeamLeader && followMode != 0) {
			for (i = 0; i < teamShortcutLabels.length; i++) {
				// Key indices 11 to 22 are digits 0 to 9, pound and star, so digit 0 runs label 0
				// and star runs label 11.
				if (isKeyDown(11 + i, true)) {
					String label = teamShortcutLabels[i];
					if (!label.equals("")) {
						GameScreen2 scene = new GameScreen2((byte) 3);
						scene.handleCommand(label);
					}
				}
			}
			return;
		}
		// Outside team mode the full shortcut set applies. Each handled label runs through a new
		// type 3 scene that is never made current.
		for (i = 0; i < shortcutLabels.length; i++) {
			if (isKeyDown(11 + i, true)) {
				String label = shortcutLabels[i];
				if (!label.equals("")) {
					GameScreen2 scene = new GameScreen2((byte) 3);
					scene.handleCommand(label);
				}
			}
		}
		// Fire touches the focused nearby unit that paint chose, when there is one.
		if (isKeyDown(4, true) && Unit.localId > 0) {
			sendStringRequest("touch " + Unit.localId);
		}
		// Key 9 opens the menu scene and hands input to it from the next frame on.
		if (isKeyDown(9, true)) {
			GameScreen2 scene = new GameScreen2((byte) 3);
			setScene(scene);
		}

		// Whatever keys were not consumed above reach the player's own input handling.
		player.handleInput();
	}

	/**
	 * 发送整数数组请求包，返回请求编号（失败时为 -1）。
	 */
	public static int sendIntArray(int[] value) {
		int result = -1;
		// Op -113 with one int array. Returns the request id, or -1.
		Packet packet = new Packet((byte) -113);
		try {
			packet.writeIntArray(value);
			packet.finish();
			GameScreen2.sendPacket(packet);
			result = packet.requestId;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * 发送 settings：类型 22，后接长度与各项，均为大端两字节。
	 */
	public static int sendSettings() {
		int result = -1;
		Packet packet = new Packet((byte) -115);
		try {
			short[] levels = settings;
			// Bytes go straight to packet.out, so the item count is raised by hand below. With 10
			// settings the body is type 22, then 0 and 10, then 20 bytes.
			packet.out.writeByte(22);
			if (levels == null) {
				packet.out.writeByte(0);
				packet.out.writeByte(0);
			} else {
				packet.out.writeByte((byte) (levels.length >> 8));
				packet.out.writeByte((byte) levels.length);
				for (int i = 0; i < levels.length; i++) {
					packet.out.writeByte((byte) (levels[i] >> 8));
					packet.out.writeByte((byte) levels[i]);
				}
			}
			packet.itemCount++;
			packet.finish();
			GameScreen2.sendPacket(packet);
			result = packet.requestId;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * 处理队首任务，按任务类型推进其状态。
	 * 返回码：任务等级
	 */
	private static byte processNextTask(boolean gotMsg) {
		// Only the head of messageQueue is examined, and nothing runs while battleId is zero
		// or above. The value returned is the head task's level, even when the task was removed
		// during this call.
		if (messageQueue.size() != 0 && battleId <= -1) {
			ItemTemplate msg = (ItemTemplate) messageQueue.elementAt(0);
			// In scene mode only tasks that carry a script run, so prompts wait until the map is
			// back.
			if (gotMsg && !msg.hasScript) {
				return 0;
			}
			// A level 0 task with a rectangle in extraValues is dropped once the player's bounds
			// no longer overlap it, so walking away closes a prompt.
			if (msg.level == 0) {
				int[] extra;
				if ((extra = msg.extraValues) != null) {
					int[] bounds = player.getBounds();
					if (!rectsOverlap(extra[0], extra[1], extra[2], extra[3], bounds[0], bounds[1], bounds[2], bounds[3])) {
						removeTask(msg);
						return 0;
					}
				}
			}
			switch (msg.type) {
			// Type 0 changes map. values[0] is the map key, values[1] and values[2] the spawn, and
			// values[3] is 1 when the spawn is in tiles.
			case 0: {
				GameScreen2 scene = new GameScreen2((byte) 2);
				scene.fromMapKey = currentMapKey;
				scene.targetMapKey = (short) msg.values[0];
				// A target equal to currentMapKey becomes an in-map move (a type 13 task)
				// instead of a scene change.
				if (scene.fromMapKey == scene.targetMapKey) {
					ItemTemplate newTask = new ItemTemplate(13, 3, 1);
					newTask.values[0] = msg.values[1];
					newTask.values[1] = msg.values[2];
					newTask.values[2] = 10;
					newTask.labels[0] = "传送中...";
					addTask(newTask);
				} else {
					// Both spawn values negative mean no spawn was given, passed on as -1.
					if (msg.values[1] < 0 && msg.values[2] < 0) {
						scene.spawnX = -1;
						scene.spawnY = -1;
					} else {
						scene.spawnX = (short) msg.values[1];
						scene.spawnY = (short) msg.values[2];
						scene.spawnInTiles = (msg.values[3] == 1);
					}
					// The event state is saved before leaving the map, followed by a short pause.
					sendSaveState(false);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					// Each member's entry from findCachedMember is kept in preference to the
					// member itself, and the player's own tagId is left out. The list is built
					// before the two tables below are cleared and refilled.
					Vector saveList = new Vector();
					for (int i = 0; i < teamMembers.size(); i++) {
						Unit p = (Unit) teamMembers.elementAt(i);
						Unit newDrawable = findCachedMember(p.serial);
						if (p.serial != player.tagId) {
							if (newDrawable != null) {
								saveList.addElement(newDrawable);
							} else {
								saveList.addElement(p);
							}
						}
					}
					// The other-player tables are emptied and refilled only with team members, so
					// strangers from the old map vanish.
					drawableById.clear();
					drawableList.removeAllElements();
					for (int i = 0; i < saveList.size(); i++) {
						Unit d = (Unit) saveList.elementAt(i);
						addDrawableCopy(d, true);
					}
					GameScreen2.onMap = false;
					backBuffer = null;
					bufferReady = false;
					// The buffer is switched off during the load. loadMap restores the saved flag
					// when the new map is ready.
					bufferWasEnabled = bufferEnabled;
					bufferEnabled = false;
					setScene(scene);
					display.setCurrent(instance);
				}
				// The type 0 task is removed in both cases, once the move or the scene change has
				// been queued.
				removeTask(msg);

			}
			break;
			case 1: {

				if (isKeyDown(4, true) || isKeyDown(9, true)) {
					// values[0] is the start offset into payload[1]. It advances by values[2],
					// which is then replaced by the value sendGatherStart returns. The task ends
					// once the end offset reaches the array length.
					int endIndex = msg.values[0] + msg.values[2];
					// The page size for the next page is counted from endIndex: the number of
					// coloured segments that fill three lines.
					msg.values[2] = countVisibleRows((Object[]) msg.payload[1], endIndex, 3);
					if (endIndex >= ((Object[]) msg.payload[1]).length) {
						removeTask(msg);
						clearKeys();
					} else {
						msg.values[0] = endIndex;
					}
				}

				break;
			}
			case 2: {

				// Types 2 and 4 count values[0] down by at least 75 ms per frame and close on
				// fire, on key 9, or once the count has gone below zero. showMessage with 3
				// seconds lasts about 40 such frames.
				if (!isKeyDown(9, true) && !isKeyDown(4, true) && msg.values[0] >= 0) {
					msg.values[0] = (int) (msg.values[0] - (frameTime > 75L ? frameTime : 75L));
				} else {
					removeTask(msg);
					clearKeys();
				}
				break;

			}
			case 3: {

				// Digit keys 1 to 9 pick answers 1 to 9 when values[0], the number of answers, is
				// at least that; digit 0 picks answer 0 when there are ten or more.
				if (isKeyDown(12, true)) {
					if (msg.values[0] >= 1) {
						currentStage = 1;
						removeTask(msg);
					}
				} else if (isKeyDown(13, true)) {
					if (msg.values[0] >= 2) {
						currentStage = 2;
						removeTask(msg);
					}
				} else if (isKeyDown(14, true)) {
					if (msg.values[0] >= 3) {
						currentStage = 3;
						removeTask(msg);
					}
				} else if (isKeyDown(15, true)) {
					if (msg.values[0] >= 4) {
						currentStage = 4;
						removeTask(msg);
					}
				} else if (isKeyDown(16, true)) {
					if (msg.values[0] >= 5) {
						currentStage = 5;
						removeTask(msg);
					}
				} else if (isKeyDown(17, true)) {
					if (msg.values[0] >= 6) {
						currentStage = 6;
						removeTask(msg);
					}
				} else if (isKeyDown(18, true)) {
					if (msg.values[0] >= 7) {
						currentStage = 7;
						removeTask(msg);
					}
				} else if (isKeyDown(19, true)) {
					if (msg.values[0] >= 8) {
						currentStage = 8;
						removeTask(msg);
					}
				} else if (isKeyDown(20, true)) {
					if (msg.values[0] >= 9) {
						currentStage = 9;
						removeTask(msg);
					}
				} else if (isKeyDown(11, true)) {
					if (msg.values[0] >= 10) {
						currentStage = 0;
						removeTask(msg);
					}
				} else if (isKeyDown(9, true)) {
					if (msg.values[3] == 1) {
						msg.values[3] = 0;
						msg.values[2] = 0;
					} else if (msg.payload.length > 7) {
						if (msg.values[2] + 7 < msg.payload.length) {
							msg.values[2] += 7;
						} else {
							msg.values[3] = 1;
						}
					}
				}

				break;
			}
			case 4: {

				if (!isKeyDown(4, true) && !isKeyDown(9, true) && msg.values[0] >= 0) {
					msg.values[0] = (int) (msg.values[0] - (frameTime > 75L ? frameTime : 75L));
				} else {
					removeTask(msg);
					clearKeys();
				}
				break;
			}
			case 5: {
				// Type 5 starts a battle with the monster at values[0] through a battle loading
				// scene at flowState 52.
				battleMonsterIndex = msg.values[0];
				GameScreen2 scene = new GameScreen2((byte) 2);
				scene.flowState = 52;
				scene.battleSlot = msg.values[0];
				setScene(scene);
				removeTask(msg);
				break;
			}

			case 6: {

				// Type 6 is a talk prompt. On confirm, an enabled NPC in mode 1 starts script task
				// 7. Any other mode sends an id request and keeps it in pendingCommand with a
				// 60000 ms entry. Key 10 just closes the prompt.
				if (isKeyDown(4, true) || isKeyDown(9, true)) {
					removeTask(msg);
					clearKeys();

					Unit unit;
					// talkRoleId keeps the NPC's serial for the rest of the frame. findRoleById
					// must find it, because the result is used without a null check.
					if ((unit = findRoleById(talkRoleId = msg.values[1])).enabled) {
						if (unit.mode == 1) {
							startScriptTask(7, msg.values[1], "");
						} else {
							int id = msg.values[1];
							GameScreen2.pendingCommand = new int[3];
							GameScreen2.pendingCommand[0] = GameScreen2.sendId(id);
							GameScreen2.pendingCommand[1] = id;
							GameScreen2.pendingCommand[2] = 60000;
						}

					}
				} else if (isKeyDown(10, true)) {
					removeTask(msg);
					clearKeys();
				}
				break;
			}
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 24:
			case 19:
			case 18:
			case 17:
			case 16:
			case 45:
			case 44:
			case 43:
			case 42:
			case 41:
			case 40:
			case 39:
			case 38:
			case 36:
			case 35:
			case 34:
			case 33:
			case 29:
			case 28:
			case 27:
			case 26:
			case 30: {
				// Types 7 to 45 wait for their event script. Once it is loaded the task runs it;
				// until then the task stays at level 3, which holds the world still.
				int action = msg.getScriptId();
				if (actionQueue.hasTask(action, false)) {
					msg.level = 1;
					msg.visible = false;
					// values[1] is a one-time flag, so the task's data is copied into GameScreen2
					// only on the first pass. While scriptRunning is set, the task stays queued.
					if (msg.values[1] == 0) {
						GameScreen2.scriptId = action;
						GameScreen2.scriptRunning = true;
						GameScreen2.taskTarget = msg.values[0];
						GameScreen2.taskTitle = (String) msg.payload[0];
						msg.values[1] = 1;
					}
					if (!GameScreen2.rowScrolls && !GameScreen2.hintScrolls) {
						GameScreen2.redraw = false;
					}
					// While the script runs, the event manager is paused and the task stays
					// queued.
					if (GameScreen2.scriptRunning) {
						actionQueue.setActive(false);
						break;
					}
					// After the script, the sprites released while waiting are loaded again,
					// unless a battle is on.
					if (battleId < 0) {
						loadBaseSprites(false);
						loadMapSprites();
					}
					removeTask(msg);
					break;
				}
				msg.level = 3;
				// values[2] makes the sprite release happen only once per task.
				if (msg.values[2] == 0) {
					releaseMapSprites();
					armies = new Sprite[5];
					focusArmy = null;
					msg.values[2] = 1;
				}
				return 3;
			}
			case 12: {
				if (isKeyDown(4, true) || isKeyDown(9, true)) {
					removeTask(msg);
					clearKeys();
					// values[3] nonzero means the skill level is enough. The gather then becomes a
					// type 14 task, kept by the same rectangle, and the start request's id is
					// stored in its index.
					if (msg.values[3] != 0) {
						ItemTemplate newTask = new ItemTemplate(14, 2, 0);
						newTask.values[0] = 0;
						newTask.values[1] = -1;
						newTask.labels = new String[] { "正在采集......", "" };
						newTask.setExtraValues(msg.extraValues[0], msg.extraValues[1], msg.extraValues[2],
								msg.extraValues[3]);
						addTask(newTask);
						gatherCellId = msg.values[0];
						gatherNeedsGame = msg.values[1] == 1;
						newTask.index = sendGatherStart(msg.values[0]);
						gatherStarted = false;
					}
				} else if (isKeyDown(10, true)) {
					removeTask(msg);
					clearKeys();
				}
				break;
			}
			case 13: {
				// 传送：倒数到 5 时把玩家移到目标格子，倒数结束后移除任务
				if (msg.values[2] == 5) {
					maxCameraX = -1;
					maxCameraY = -1;
					bufferReady = false;
					backBuffer = null;
					player.posX = (short) (msg.values[0] * tileWidth);
					player.posY = (short) (msg.values[1] * tileHeight);
					clampCamera();
				}
				msg.values[2]--;
				if (msg.values[2] < 0) {
					removeTask(msg);
				}
				break;
			}
			case 14: {
				// 采集任务
				if (gatherStarted) {
					// A cell that needs the mini-game requests script 30006 and hands over to a
					// type 15 task.
					if (gatherNeedsGame) {
						removeTask(msg);
						msg.level = 1;
						clearKeys();
						requestScript((short) 30006);
						ItemTemplate followTask = new ItemTemplate(15, 1, 0);
						followTask.values[0] = 0;
						addTask(followTask);
						break;
					}
					// Progress counts up by the frame time, at least 75 per frame, over 5000 ms.
					// At 2500 ms the label reads 50%.
					msg.values[0] = (int) (msg.values[0] + (frameTime > 75L ? frameTime : 75L));
					int percent = (msg.values[0] * 100) / 5000;
					if (percent > 100) {
						percent = 100;
					}
					msg.labels[1] = percent + "%";
					// A finished gather sends score 500 and hides the cell by clearing its visible
					// flag.
					if (msg.values[0] > 5000) {
						sendGatherEnd(gatherCellId, 500);
						for (int i2 = 0; i2 < cellData.length; i2++) {
							if (cellData[i2][0] == gatherCellId) {
								cellData[i2][6] = 0;
							}
						}
						removeTask(msg);
						clearKeys();
					}
					break;
				}
				// Before the start arrives, any key cancels only when values[1] is 0 or more. The
				// -1 set when the task is created keeps keys from cancelling it.
				if (msg.values[1] >= 0 && anyKeyDown()) {
					removeTask(msg);
				}
				return 0;
			}
			case 15: {
				if (actionQueue.hasTask(30006, false)) {
					msg.level = 1;
					// values[0] makes the scriptRunning set happen once. The pair request goes out
					// only after the mini-game script has cleared scriptRunning.
					if (msg.values[0] == 0) {
						// The first pass marks the mini-game as running. The end packet goes out
						// with GameScreen2.gatherScore once the script clears scriptRunning.
						GameScreen2.scriptRunning = true;
						msg.values[0] = 1;
					}
					GameScreen2.redraw = false;
					actionQueue.setActive(false);
					if (!GameScreen2.scriptRunning) {
						sendGatherEnd(gatherCellId, GameScreen2.gatherScore);
						gatherNeedsGame = false;
						removeTask(msg);
					}
					break;
				}
				// Until script 30006 has been loaded, the task holds the world still.
				msg.level = 3;
				return 3;
			}
			case 20: {
				// Two phases: with payload null, it waits for the ready flag; after payload is
				// set, it waits for a key before removal.
				if (msg.payload != null) {
					if (anyKeyDown()) {
						removeTask(msg);
					}
					GameScreen2.resetChatWait();
				} else if (GameScreen2.isChatReady) {
					if (GameScreen2.isChatBusy) {
						// A failed result keeps the task with the error text and puts the saved
						// stats back from statBackup.
						msg.payload = new Object[] { GameScreen2.errorText };
						Combatant.baseStats[0] = (short) Combatant.statBackup[0];
						Combatant.baseStats[1] = (short) Combatant.statBackup[1];
						Combatant.baseStats[2] = (short) Combatant.statBackup[2];
						Combatant.baseStats[3] = (short) Combatant.statBackup[3];
						Combatant.savedMode = (byte) Combatant.statBackup[4];
						Combatant.statBackup = null;
						player.rebuildStats();
						Combatant.statBackup = null;
					} else {
						Combatant.statBackup = null;
						removeTask(msg);
						GameScreen2.resetChatWait();
					}
				}
				break;
			}
			case 21: {
				if (msg.payload != null) {
					if (anyKeyDown()) {
						removeTask(msg);
					}
					GameScreen2.resetActionWait();
				} else if (GameScreen2.actionDone) {
					if (GameScreen2.actionFailed) {
						// For type 21, a failed action restores the item slots instead of the
						// stats, then rebuilds.
						msg.payload = new Object[] { GameScreen2.errorText };
						player.restoreSlots();
						player.rebuildStats();
						Combatant.statBackup = null;
					} else {
						Combatant.statBackup = null;
						removeTask(msg);
						GameScreen2.resetActionWait();
					}
				}

				break;
			}
			case 22: {

				// Type 22 is a duel request. values[5] counts down the time, and values[4] is the
				// requester. Digit 7 (key 18) accepts; digit 9 (key 20) or the time running out
				// refuses.
				if (frameTime < 75L) {
					msg.values[5] -= 75;
				} else {
					msg.values[5] = (int) (msg.values[5] - frameTime);
				}
				if (isKeyDown(18, true)) {
					sendDuelAccept(msg.values[4]);
					duelRequestId = msg.values[4];
					removeTask(msg);
					clearKeys();
				} else {
					if (!isKeyDown(20, true) && msg.values[5] >= 0) {
						break;
					}
					removeTask(msg);
					clearKeys();
					sendDuelRefusal(msg.values[4], "我正忙");
				}

				break;
			}
			case 23: {

				// Type 23 is a team invite. Digit 1 (key 12) accepts and digit 2 (key 13) refuses;
				// the time running out refuses with a no-response reason.
				if (frameTime < 75L) {
					msg.values[0] -= 75;
				} else {
					msg.values[0] = (int) (msg.values[0] - frameTime);
				}
				if (msg.values[0] < 0) {
					sendInviteAnswer((byte) 1, "无响应");
					removeTask(msg);
					clearKeys();
				} else if (isKeyDown(12, true)) {
					sendInviteAnswer((byte) 0, "");
					removeTask(msg);
					clearKeys();
				} else if (isKeyDown(13, true)) {
					sendInviteAnswer((byte) 1, "");
					removeTask(msg);
					clearKeys();
				}

				break;
			}
			case 25: {
				// Type 25 opens a text form once, with values[0] as the opened flag, then waits
				// for gameOver.
				if (msg.values[0] == 0) {
					msg.values[0] = 1;
					gameOver = false;
					GameScreen2 scene = new GameScreen2((byte) 12);
					GameScreen2.title = msg.labels[0];
					scene.form = new Form(GameScreen2.title);
					scene.form.append(new TextField("请输入:", null, 200, TextField.ANY));
					scene.form.addCommand(new Command("完成", Command.ITEM, 0));
					scene.form.addCommand(new Command("返回", Command.BACK, 0));
					scene.form.setCommandListener(scene);
					statusText = "";
					display.setCurrent(scene.form);
				} else if (gameOver) {
					removeTask(msg);
				}

				break;
			}
			case 31: {

				// Type 31: key 9 records a name for values[0] and requests that script.
				if (isKeyDown(9, true)) {
					setCustomName(msg.values[0], null, true);
					requestScript((short) msg.values[0]);
					removeTask(msg);
					clearKeys();
				} else if (isKeyDown(10, true)) {
					removeTask(msg);
					clearKeys();
				}

				break;
			}
			case 32: {
				if (anyKeyDown()) {
					removeTask(msg);
				}
				break;
			}
			case 37: {
				// Type 37 counts values[0] down. When it runs out and the player moves freely, it
				// becomes a type 0 transfer to values[1..3].
				msg.values[0] = (int) (msg.values[0] - (frameTime > 75L ? frameTime : 75L));

				if (msg.values[0] < 0 && (isTeamLeader || !inTeam || followMode != 1)) {
					removeTask(msg);
					addTaskWithFlag((short) msg.values[1], (short) msg.values[2], (short) msg.values[3], true);
				} else {
					// While still following, every 4000 ms past zero it sends state 0, up to two
					// times, counted in values[4]. After that it leaves the team.
					if (msg.values[4] < 2) {
						if (msg.values[0] < -4000) {
							sendTeamState((byte) 0);
							msg.values[0] = -1;
							msg.values[4]++;
						}
					} else {
						String leaveMsg = "您已经离开队伍";
						if (isTeamLeader) {
							leaveMsg += "，您的队伍已解散";
						} else {
							Combatant.moveLock = true;
						}
						sendTeamState((byte) 2);
						resetTeam();
						followMode = 2;
						showMessage(leaveMsg, (byte) 0);
					}
				}

				break;
			}
			}
			// The head task's level is returned even when the task was removed above.
			return msg.level;
		} else {
			return 0;
		}
	}

    private static void drawMessage(Graphics g, ItemTemplate t) {
        int kind = t.type;
        g.setFont(GameScreen2.font);
        // A level 3 task only shows a wait panel.
        if (t.level == 3) {
            GameScreen2.drawMenu(g, -1, -1, new String[]{"\u8bf7\u7a0d\u5019..."}, null, null, 0);
            return;
        }
        // Type 1 shows the page starting at values[0], at most values[2] entries, with the icon
        // from payload[0].
        if (kind == 1) {
            Sprite icon = (Sprite) t.payload[0];
            Object[] all = (Object[]) t.payload[1];
            int count = all.length - t.values[0];
            if (count > t.values[2]) count = t.values[2];
            Object[] shown = new Object[count];
            System.arraycopy(all, t.values[0], shown, 0, count);
            GameScreen2.drawMenu(g, -1, -1, shown, null, icon, 4);
            return;
        }
        if (kind == 4) {
            g.setFont(GameScreen2.font);
            // Type 4 lists rewards under a header. int[] entries become lines only for codes 4 to
            // 21, and every other payload object becomes a line of its own.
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
                    // Codes outside 4..21 have no line, as the count above gives them none.
                    if (entry[0] < 4 || entry[0] > 21) continue;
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
                        // Codes index statLabels from code 1. Codes 17 and 20 are shown without a
                        // value.
                        if (entry[0] != 17 && entry[0] != 20) text = Combatant.statLabels[entry[0] - 1] + ":" + entry[1];
                        else text = Combatant.statLabels[entry[0] - 1];
                        // Codes 9 to 16 and 21 are drawn in 255, which is 0x0000FF.
                        if (entry[0] >= 9 && entry[0] <= 16 || entry[0] == 21) colors.put(new Integer(n), new Integer(255));
                        if (entry[0] == 17 || entry[0] == 20) colors.put(new Integer(n), new Integer(16711680));
                        lines[n++] = text;
                    }
                } else if (t.payload[i] instanceof Combatant && ((Combatant) t.payload[i]).kind == 2) {
                    // A Combatant of kind 2 is shown as its name and level.
                    Combatant pet = (Combatant) t.payload[i];
                    lines[n] = pet.name + " " + pet.level + "\u7ea7";
                    colors.put(new Integer(n), new Integer(16711680));
                    n++;
                } else lines[n++] = t.payload[i];
            }
            GameScreen2.drawMenu(g, -1, 10, lines, colors, null, 4);
            return;
        }
        if (kind == 12) {
            // Type 12 colours every line with messageColors at values[3], and values[3] of 0 also
            // changes the last drawMenu argument from 3 to 2.
            Hashtable colors = new Hashtable();
            for (int i = 0; i < t.labels.length; i++) {
                colors.put(new Integer(i), new Integer(messageColors[t.values[3]]));
            }
            GameScreen2.drawMenu(g, -1, -1, t.labels, colors, null, t.values[3] == 0 ? 2 : 3);
            return;
        }
        // Types 20 and 21 show only their error text, once a failure has put one in payload.
        if (kind == 20 || kind == 21) {
            if (t.payload != null) GameScreen2.drawMenu(g, -1, -1, new String[]{t.payload[0].toString()}, null, null, 4);
            return;
        }
        if (kind == 6 || kind == 23 || kind == 31 || kind == 22) {
            GameScreen2.drawMenu(g, -1, -1, t.labels, null, null, 3);
            return;
        }
        if (kind == 13 || kind == 37 || kind == 14) {
            GameScreen2.drawMenu(g, -1, -1, t.labels, null, null, 0);
            return;
        }
        if (kind == 2 || kind == 3) {
            Object[] items = t.payload;
            // Type 3 shows at most seven entries, starting at values[2], which key 9 pages.
            if (kind != 3) {
                GameScreen2.drawMenu(g, -1, -1, items, null, null, 4);
                return;
            }
            // show at most seven entries, starting at the scroll position
            if (items.length > 7) {
                int shown = Math.min(items.length - t.values[2], 7);
                Object[] page = new Object[shown];
                System.arraycopy(items, t.values[2], page, 0, shown);
                items = page;
            }
            GameScreen2.drawMenu(g, -1, -1, items, null, null, 1);
            return;
        }
        if (kind == 32) {
            String prompt = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            // frameCount / 6 % 4 adds 0 to 3 dots, one more every six frames.
            for (int i = 0; i < frameCount / 6L % 4L; i++) {
                prompt = prompt + ".";
            }
            GameScreen2.drawMenu(g, -1, -1, new String[]{prompt}, null, null, 4);
        }
    }

	public static void showMessage(String text, byte seconds) {
		// Type 2 is the timed message that processNextTask counts down.
		ItemTemplate t = new ItemTemplate(2, 3, 0);
		// 0 seconds means 3, and the timer is seconds times 1000, so 5 gives 5000 ms.
		if (seconds == 0) seconds = 3;
		t.values[0] = seconds * 1000;
		t.values[1] = 0;
		// The text may carry colour markup and is split at 110 pixels.
		t.payload = splitColoredText(text, 110, GameScreen2.font);
		addTask(t);
	}

	// Distance the rectangle may still move toward the given side (0 up, 1 down, 2 left, 3 right)
	// before it meets the map edge, a blocked tile, an NPC, a unit or a cell.
	public final int computeSlide(int px, int py, int w, int h, int side, int dist, int ax, int ay) {
		int lim = dist;
		// A rectangle already partly off the map is measured against the map edge on the moving
		// side; any other side returns 0.
		if (px < 0 || py < 0 || px + w > mapCols * tileWidth || py + h > mapRows * tileHeight) {
			int du = 0;
			switch (side) {
			case 0:
				if (py < 0) du = ay - (dist + py);
				break;
			case 1:
				if (py + h > mapRows * tileHeight) du = ay + (dist - py);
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
			// Inside the map, every tile the rectangle covers is tested, and each blocked tile
			// limits the result to the gap from (ax, ay) to that tile. The smallest gap wins.
			int vx = 0, vy = 0, vw = 0, vh = 0;
			short ftx = (short) ((short) px / tileWidth);
			short fty = (short) ((short) py / tileHeight);
			// Far edges round up to include a partly covered tile. px + w = 50 with 16-pixel tiles
			// gives 3 + 1 = 4, and the result is then limited to the last column.
			int ttx = (short) ((short) (px + w) / tileWidth) + ((px + w) % tileWidth == 0 ? 0 : 1);
			int tty = (short) ((short) (py + h) / tileHeight) + ((py + h) % tileHeight == 0 ? 0 : 1);
			if (ttx >= mapCols) ttx = mapCols - 1;
			if (tty >= mapRows) tty = mapRows - 1;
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
						if (mapFormat == 0) {
							// Tile byte: bits 7-6 and 5-4 are two type fields that tileTable turns
							// into tile set indices, and the low four bits are frame plus one. A
							// frame of -1 tests tile set 0, frame 0.
							cur = ((tileData[ov][oz] & 255) >> 6) + 1;
							nxt = ((tileData[ov][oz] & 255) >> 4 & 3) + 1;
							int t = (tileData[ov][oz] & 15) - 1;
							if (t >= 0) {
								if (cur >= tileTable.length) cur = 0;
								if (nxt >= tileTable.length) nxt = 0;
								cur = tileTable[cur];
								nxt = tileTable[nxt];
							}
							// When the two tile sets differ, the overlay set decides passability;
							// otherwise the main one does.
							if (t < 0) hit = !isPassable(0, 0);
							else if (nxt != cur) hit = !isPassable((byte) nxt, (byte) t);
							else hit = !isPassable((byte) cur, (byte) t);
							if (hit) lim = edgeOffset(oz * tileWidth, ov * tileHeight, tileWidth, tileHeight, ax, ay, w, h, side);
						} else if (!isPassable(tileSets.length - 1, tileData[ov][oz] & 255)) lim = edgeOffset(vx, vy, vw, vh, ax, ay, w, h, side);
						lim = Math.min(bi, lim);
					}
				}
			}
			Sprite pn = getCachedSprite("npc.p");
			// Obstacles come from the draw list of the last paint, so only on-screen map objects,
			// NPCs and cells block.
			for (int i = 0; i < bufferSize; i += 4) {
				bi = lim;
				boolean hit = false;
				short idx = drawRecords[i + 1];
				switch (drawRecords[i]) {
				case 1:
					if (pn != null) {
						short fr = mapObjects[idx][2];
						// A frame region gives the object's collision box. Without one, the bottom
						// half of the frame is used.
						if (pn.frameRegions[fr] != null) {
							vx = mapObjects[idx][0] * tileWidth + pn.frameRegions[fr][0];
							vy = (mapObjects[idx][1] + 1) * tileHeight - pn.frameHeight(fr) + pn.frameRegions[fr][1];
							vw = pn.frameRegions[fr][2];
							vh = pn.frameRegions[fr][3];
						} else {
							vx = mapObjects[idx][0] * tileWidth;
							vy = (mapObjects[idx][1] + 1) * tileHeight - pn.frameHeight(fr) / 2;
							vw = pn.frameWidth(fr);
							vh = pn.frameHeight(fr) / 2;
						}
						if (rectsOverlap(vx, vy, vw, vh, px, py, w, h)) hit = true;
					}
					break;
				case 2:
					int[] vals = npcs[idx].getBounds();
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
					vh = tileHeight;
					if (rectsOverlap(vx, vy, vw, vh, px, py, w, h)) hit = true;
					break;
				}
				if (hit) lim = edgeOffset(vx, vy, vw, vh, ax, ay, w, h, side);
				lim = Math.min(lim, bi);
			}
			return lim;
		}
	}

	// Gap between the mover at (ax, ay) and an obstacle on the given side, never negative.
	 private static int edgeOffset(int rx, int ry, int rw, int rh, int ax, int ay, int w, int h, int side) {
	  // Example: side 3 with ax 100, w 16 and an obstacle at rx 130 gives 130 - 116 = 14.
	  int du = 0;
	  switch (side) {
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

    /**
     * Gives the left pixel edge used to break Y ties: the player's x, a map object's column, or an
     * NPC's column. Every other type gives 0.
     */
    private static int getSpanStart(short[] record) {
        short left = 0;
        short idx = record[1];
        switch (record[0]) {
        case 0:
            left = player.posX;
            break;
        case 1:
            left = (short) (mapObjects[idx][0] * tileWidth);
            break;
        case 2:
            left = (short) (npcs[idx].tileX * tileWidth);
            break;
        }
        return left;
    }

    /**
     * Works out the visible tile range, one extra column and row included and limited to the map,
     * and draws it at the camera.
     */
    private void drawViewport(Graphics g, boolean skipBuffered) {
        short ti = (short) (cameraX / tileWidth);
        short tj = (short) (cameraY / tileHeight);
        if (ti < 0) ti = 0;
        if (tj < 0) tj = 0;
        short ww = (short) ((short) (cameraX + screenWidth) / tileWidth);
        ww = (short) Math.min(mapCols, ww + 1);
        short hh = (short) ((short) (cameraY + screenHeight) / tileHeight);
        hh = (short) Math.min(mapRows, hh + 1);
        drawTiles(g, ti, tj, ww, hh, cameraX, cameraY, skipBuffered);
    }

    /**
     * i and j are inclusive start cells and ww and hh exclusive ends. (x, y) is subtracted from
     * each tile's pixel position, so the same code draws onto the screen or into the back buffer.
     */
    private void drawTiles(Graphics g, int i, int j, int ww, int hh, int x, int y, boolean skipBuffered) {
        Sprite stageTiles = null;
        if (mapFormat == 1) stageTiles = getCachedSprite("stage.p");
        for (int v = j; v < hh; v++) {
            for (int u = i; u < ww; u++) {
                if (u < 0 || v < 0) continue;
                if (u >= mapCols || v >= mapRows) continue;
                // Tiles the back buffer already shows are left out when drawing around it.
                if (skipBuffered) {
                    if (u >= bufferStartCol && u < bufferStartCol + bufferTileCountX
                            && v >= bufferStartRow && v < bufferStartRow + bufferTileCountY) continue;
                }
                int sx = u * tileWidth - x;
                int sy = v * tileHeight - y;
                if (mapFormat == 0) {
                    int cur = ((tileData[v][u] & 255) >> 6) + 1;
                    int nxt = ((tileData[v][u] & 255) >> 4 & 3) + 1;
                    int t = (tileData[v][u] & 15) - 1;
                    Sprite baseTiles = tileSets[defaultTileSet];
                    // Frame -1 means empty ground, drawn as frame 0 of the default tile set.
                    if (t < 0) baseTiles.drawFrame(g, 0, sx, sy, 20);
                    else {
                        cur = tileTable[cur];
                        nxt = tileTable[nxt];
                        Sprite curTiles = tileSets[cur];
                        Sprite nxtTiles = tileSets[nxt];
                        try {
                            // With one tile set, frame t is drawn over the default set's frame 0.
                            // With two, the overlay set's frame t is drawn over the main set's
                            // frame 0. Frame 0 itself needs no base beneath it.
                            if (cur == nxt) {
                                if (t != 0) baseTiles.drawFrame(g, 0, sx, sy, 20);
                                curTiles.drawFrame(g, t, sx, sy, 20);
                            } else {
                                if (t != 0) curTiles.drawFrame(g, 0, sx, sy, 20);
                                nxtTiles.drawFrame(g, t, sx, sy, 20);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else if (mapFormat == 1) stageTiles.drawFrame(g, tileData[v][u], sx, sy, 20);
            }
        }
    }

    private static void checkPortals() {
        // Each portal's near flag is set from the player's centre x and posY, within 50 pixels of
        // the portal's top-left pixel: offsets 30 and 40 give 2500, which is not near.
        for (int i = 0; i < portals.length; i++) {
            short destMap = portals[i][2];
            short destX = portals[i][3];
            short destY = portals[i][4];
            int cx = player.posX + player.getWidth() / 2;
            int cy = player.posY;
            if ((cx - portals[i][5]) * (cx - portals[i][5]) + (cy - portals[i][6]) * (cy - portals[i][6]) < 2500) portals[i][7] = 1;
            else portals[i][7] = 0;
            int[] bounds = player.getBounds();
            // Overlapping the portal tile queues a transfer, with the destination in tiles.
            if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], portals[i][5], portals[i][6], tileWidth, tileHeight)) addTaskWithFlag(destMap, destX, destY, true);
        }
    }

    private static void clampCamera() {
        // The player is centred, with the view raised by one font height. posX 300 on a 176-wide
        // screen gives 212 before the limits.
        cameraX = (short) (player.posX - screenWidth / 2);
        cameraY = (short) (player.posY - screenHeight / 2 - GameScreen2.fontHeight);
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        // The limits are computed when either is -1. A map smaller than the screen gives a
        // negative limit, and the camera takes that value.
        if (maxCameraX < 0 || maxCameraY < 0) {
            maxCameraX = (short) (tileWidth * mapCols - screenWidth);
            maxCameraY = (short) (tileHeight * mapRows - screenHeight);
        }
        if (cameraX > maxCameraX) cameraX = maxCameraX;
        if (cameraY > maxCameraY) cameraY = maxCameraY;
    }

    /**
     * Deletes the whole package store. Failures are printed and ignored, since a missing store is
     * normal.
     */
    private static void deleteSaveData() {
        entryTable = null;
        String an = "itimes_pkg";
        try {
            RecordStore.deleteRecordStore(an);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the name is not in the package, or when entryTable is null.
     */
    private static byte[] loadEntry(String name) {
        Integer i = (Integer) entryTable.get(name);
        byte[] data = null;
        String an = "itimes_pkg";
        if (i != null) data = loadRecord(an, (byte) (i.intValue() + 1));
        return data;
     }

    /**
     * Reads one package: a 12-byte header, a body of pkgSize - 12 bytes, the entry names, then
     * each entry, which is stored as record n + 1 of a new package store. Event scripts, unit data
     * and body sprites are then loaded from the stored entries.
     */
    private static void loadPackage(InputStream is) {
        try {
            resetStageState();
            deleteSaveData();
            tileSets = null;
            DataInputStream dis = null;
            byte[] header = new byte[12];
            byte[] body = null;
            byte[] tag = {'R', 'P', 'G'};
            try {
                dis = new DataInputStream(is);
                dis.readFully(header);
                for (int i = 0; i < tag.length; i++) {
                    if (header[i] != tag[i]) {
                        throw new IOException("Invalid Package File");
                    }
                }
                // Byte 3 is a return code, and any value other than 0 rejects the package.
                if (header[3] != 0) {
                    throw new IOException("Error Return Code");
                }
                // The 4 bytes after the return code give the package size, header included, so a
                // size below 12 is rejected.
                int pkgSize = (int) readBigEndianLong(header, 4, 4);
                if (pkgSize < 12) {
                    throw new IOException("Invalid Package File");
                }
                body = new byte[pkgSize - 12];
                dis.readFully(body);
                dis.close();
                dis = new DataInputStream(new ByteArrayInputStream(body));
                dis.readShort();
                packageId = dis.readShort();
                dis.readUTF();
                dis.readByte();
                byte layer = dis.readByte();
                packageLayer = layer;
                currentLayer = layer;
                // Package 2 layer 3 gives map key 0x23, which is 35.
                currentMapKey = (short) (packageId << 4 | layer & 15);
                respawnX = dis.readByte();
                respawnY = dis.readByte();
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
                byte[] entryData = null;
                try {
                    rs = RecordStore.openRecordStore("itimes_pkg", true);
                    // entry n is stored as record n + 1
                    for (byte n = 0; n < fileNum; n++) {
                        short len = dis.readShort();
                        if (len < 0) {
                            throw new IOException("Invalid Package File");
                        }
                        entryData = new byte[len];
                        dis.readFully(entryData);
                        entryTable.put(entryNames[n], new Integer(n));
                        int id = rs.getNextRecordID();
                        // A freshly deleted store numbers records from 1, so entry n is added as
                        // record n + 1. An existing record is overwritten instead.
                        if (id <= n + 1) {
                            rs.addRecord(entryData, 0, entryData.length);
                        } else {
                            rs.setRecord(n + 1, entryData, 0, entryData.length);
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
                    // Every .etf entry is loaded as event scripts, in package order.
                    if (name.endsWith(".etf")) {
                        byte[] data = loadEntry(name);
                        actionQueue.load(new ByteArrayInputStream(data));
                    }
                }
                byte[] data = loadEntry("ms.d");
                Combatant.loadData(data);
                genderSprites[0] = null;
                genderSprites[1] = null;
                // A shared body sprite serves both genders. Otherwise each gender takes the
                // package sprite if present, or the built-in one.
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
                    // Other players and team members take their body sprite from the low bit of
                    // typeId.
                    o.sprite = genderSprites[o.typeId & 1];
                }
                for (int i = 0; i < teamMembers.size(); i++) {
                    Unit o = (Unit) teamMembers.elementAt(i);
                    o.sprite = genderSprites[o.typeId & 1];
                }
                if (player != null) player.restoreSprite();

            } finally {
                try {
                    if (dis != null) dis.close();
                } catch (IOException e2) {
                }
            }
        } catch (Throwable undeclared) {
            // Checked exceptions pass through unwrapped, without being declared.
            throw rethrow(undeclared);
        }
    }

	/**
	 * Drops the map tables. The new empty cacheTable makes sprites decode again from the next
	 * package, and clearing mapReady stops run from building a back buffer.
	 */
	private static void resetStageState()
	{
		tileData = null;
		spawnData = null;
		mapObjects = null;
		npcs = null;
		monsters = null;
		objectsById.clear();
		portals = null;
		cellData = null;
		drawRecords = null;
		bufferSize = 0;

		cacheTable = new Hashtable();
		mapReady = false;
	}

	/**
	 * Reads map_<mapId>.m in a fixed order: a header that depends on mapFormat, then objects,
	 * monsters, npcs, cells, portals, the tile table (state 0 only) and the region byte. Each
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

		// The entry name is built from the layer number, for example map_3.m for layer 3.
		String stageRes = "map_" + mapId + ".m";
		byte[] data = loadEntry(stageRes);

		in = new DataInputStream(new ByteArrayInputStream(data));
		mapFormat = in.readByte();


		if (mapFormat == 0)
		{

			// read header
			mapCols  = (short)in.readByte();
			// mapRows is used as the row count from here on; mapCols is the column count.
			mapRows = (short)in.readByte();

			mapName = in.readUTF();
			
			in.readShort();
			
			// The header hash seeds buildTileMap.
			mapHash = in.readInt();
			defaultTileSet=in.readByte();
			
			// Get spawn info
			short spawnCount = in.readShort();

			Sprite baseTiles;

			// The default tile set gives the tile size. Its cell size is read as an unsigned byte.
			baseTiles = getCachedSprite( "l"+defaultTileSet+".p");
			tileWidth  = (short)(baseTiles.cellWidth & 0xFF);
			tileHeight = (short)(baseTiles.cellHeight & 0xFF);
			// The view size in tiles plus 2 * viewMargin. With viewMargin at 1000 this almost always
			// exceeds the map, so the clamp below decides it.
			viewCols = (screenWidth / tileWidth) + (viewMargin << 1);
			viewRows = (screenHeight / tileHeight) + (viewMargin << 1);

			if (viewCols > mapCols) viewCols = mapCols;
			if (viewRows > mapRows) viewRows = mapRows;

			short[][] spawns = new short[spawnCount][6];

			for (i = 0; i < spawnCount; i++)
			{
			    if (i < 1000)
			    {
			        spawns[i][0] = (short)(in.readByte() & 0xFF); // shape type
			        spawns[i][1] = (short)(in.readByte() & 0xFF); // tileIndex
			        spawns[i][2] = (short)(in.readByte() & 0xFF); // startX
			        spawns[i][3] = (short)(in.readByte() & 0xFF); // startY
			        spawns[i][4] = (short)(in.readByte() & 0xFF); // deltaX
			        spawns[i][5] = (short)(in.readByte() & 0xFF); // deltaY
			    }
			}

			spawnData=spawns;
			mapSeed = mapHash;

			Hashtable entries;

			// Scan for l*.p files
			entries = entryTable;
			// tileSets is first sized to the whole entry count, then cut down to the number of
			// l<n>.p entries found.
			tileSets = new Sprite[entries.size()];
			int tileSetCount = 0;

			Enumeration keys = entries.keys();
			while (keys.hasMoreElements())
			{
			    String key = (String)keys.nextElement();

			    // match pattern: l0.p, l1.p ...
			    if (!key.startsWith("l")) continue;
			    if (!key.endsWith(".p")) continue;

			    // extract number
			    String baseName = key.substring(0, key.indexOf(".p"));
			    // Each l<n>.p name must carry a decimal n below the entry count, or parseInt or
			    // the array store throws. The compaction below keeps slots 0..tileSetCount-1, so the
			    // numbers are expected to run from 0 without gaps.
			    int tsIdx = Integer.parseInt(baseName.substring(1));
			    tileSets[tsIdx] = getCachedSprite(key);
			    tileSetCount++;
			}

			// compact array
			if (tileSetCount > 0)
			{
			    Sprite[] compacted = new Sprite[tileSetCount];
			    System.arraycopy(tileSets, 0, compacted, 0, compacted.length);
			    tileSets = compacted;
			}
			else
			{
			    tileSets = null;
			}



		}
		else if (mapFormat == 1)
		{
			Sprite stageTiles = getCachedSprite( "stage.p");
			
			tileSets = new Sprite[1];
			tileSets[0] = stageTiles;

			tileWidth  = (short)stageTiles.cellWidth;
			tileHeight = (short)stageTiles.cellHeight;
			mapCols  = (short)in.readByte();
			mapRows = (short)in.readByte();
			mapName = in.readUTF();
			tileData = new byte[mapRows][mapCols];

			// The packed tile block starts with its length.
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
			        // A byte of 208 or more repeats the byte after it value - 205 times, so 208
			        // gives 3 copies and 255 gives 50.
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

			for (i = 0; i < mapRows; i++) {
			    for (short j = 0; j < mapCols; j++) {
			        // Tiles are stored row by row, mapCols bytes per row.
			        tileData[i][j] = (byte)tiles[i * mapCols + j];
			    }
			}
		}

		
		// Objects take three unsigned bytes each: column, row, frame.
		mapObjects = new short[(shortVal = in.readShort())][3];
		
	for(i = 0; i < shortVal; i++)
	{
	    mapObjects[i][0] = (short)(in.readByte() & 0xFF);
	    mapObjects[i][1] = (short)(in.readByte() & 0xFF);
	    mapObjects[i][2] = (short)(in.readByte() & 0xFF);
	}

	monsters = new Unit[shortVal = in.readShort()];
	for(i = 0; i < shortVal; i++)
	{
	    Unit p;
	    p = new Unit((byte)0);
	    
	    if (p.kind == 0)
	    {
	         

	         
	    	p.serial = in.readInt();
	         
	    	p.typeId = in.readShort();
	    	// Flag byte: bit 0 marks the monster enabled, and enabled or bit 7 makes it active.
	    	p.showBar = in.readByte();
	    	p.enabled = ((p.showBar) & 1) != 0;
	    	
	    	p.active = p.enabled ? true : ((p.showBar) & 128) != 0;
	         if(captureTimes != null)
	         {
	         	Integer cap;
	        	 // A pending positive respawn timer keeps the monster hidden after the reload; a
	        	 // spent one is deleted.
	        	 if((cap = (Integer)captureTimes.get(new Integer(p.serial))) != null) {
		        	 if(cap.intValue() > 0) {
			        	 p.active = false;
		        	 }
		        	 else {
		        		 captureTimes.remove(new Integer(p.serial));
		        	 }
	        	 }
	         }
	         p.variant = in.readShort();
	         // A variant of 0 means 240. Defeat sets the respawn timer to variant * 1000, so 240
	         // gives 240000 ms.
	         if(p.variant == 0) {
	        	 p.variant = 240;
	         }
	         p.tileX = in.readByte();
	    	p.tileY = in.readByte();
	         
	    	p.posX = p.tileX * tileWidth;
	    	p.posY = p.tileY * tileHeight;

	    	p.level = in.readByte();
	         
	    	byteVal = in.readByte();
	    	// The high five bits give sight and the low three give range, both in half tiles. 43
	    	// gives 5 and 3, so 40 and 24 pixels with 16-pixel tiles.
	    	p.sightRange = (byte)(byteVal >> 3);
	    	p.range = (byte)(byteVal & 0x07);
	    	p.sightRange = (short)(p.sightRange * tileWidth / 2);
	    	p.range = (short)(p.range * tileWidth / 2);

	         
	    	p.zone = new byte[4];
	    	in.read(p.zone);

	         
	    	// Waypoints are signed column and row bytes in tiles, turned into pixels. A single
	    	// waypoint leaves the monster without a path.
	    	if((byteVal = in.readByte()) != 0) {
	    		 p.path = new Vector();
	    	 }
	    	for(int j = 0; j < byteVal; j++) {
	    		 short waypoint = in.readShort();
	    		 p.addWaypoint((short)((byte)(waypoint >> 8) * tileWidth), (short)((byte)waypoint * tileHeight));
	    	 }
	    	if(byteVal == 1) {
	    		 p.path = null;
	    	 }
	         
	    	if (p.path != null) {
	         	
	    		 // pathLoop is 0 when the first and last waypoints are equal and 1 otherwise. Both
	    		 // walks start at step 1.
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
	    	// Up to three span entries of a byte and a short each.
	    	byteVal = in.readByte();
	    	for(int j = 0; j < byteVal; j++)
	    	{
	    		p.spanTable[j][0] = in.readByte();
	    		p.spanTable[j][1] = in.readShort();
	    	}
	    }
	    else
	    {
	    	p.readFrom((Packet)(Object)in);
	    }
	    p.sprite = null;
	    
	     
	    if (p.kind == 1) p.setFrameTable(Combatant.idleSets);
	    
	    // linkId is the unit's index in monsters.
	    p.linkId = i;
	    monsters[i] = p;
	}
	if(captureTimes == null)
	{
		captureTimes = new Hashtable();
	}

	npcs = new Unit[shortVal = in.readShort()];
	
	   
	objectsById = new Hashtable();
	for(i = 0; i < shortVal; i++)
	{
	    Unit b;
	    
	    (b = new Unit((byte)2)).serial = in.readInt();

	     
	    b.spriteType = in.readShort();
	    b.displayName = in.readUTF();
	    
	    b.tileX = in.readByte();
	    b.tileY = in.readByte();
	    b.variant = in.readShort();
	    b.mode = in.readByte();
	    
	    b.showBar = in.readByte();
	    // Bit 0 of the flag byte marks the NPC enabled for talk, and bit 7 active.
	    b.enabled = (b.showBar & 1) != 0;
	    b.active = (b.showBar & 128) != 0;
	    b.frame = 0;
	    if(b.mode == 6) b.sprite = null;

	    int ampIndex;
	    // Text after '&' is kept in extra, and checkTalkPrompts shows it in place of the default
	    // talk question.
	    if((ampIndex = b.displayName.indexOf("&")) >= 0) {
	    	b.extra = b.displayName.substring(ampIndex + 1);
	    	b.displayName = b.displayName.substring(0, ampIndex);
	    }
	    
	    npcs[i] = b;
	    Integer key;
	    objectsById.put(key = new Integer(b.serial), npcs[i]);
	}


	cellData = new int[shortVal = in.readShort()][8];
	
	   
	for(i = 0; i < shortVal; i++) {
		 
		 // Per cell: an id, four unsigned bytes for column, row, level and flags, a material byte,
		 // and two skipped bytes.
		 cellData[i][0] = in.readInt();
		 cellData[i][1] = in.readByte() & 0xFF;
		 cellData[i][2] = in.readByte() & 0xFF;
		 cellData[i][3] = in.readByte() & 0xFF;
		 cellData[i][4] = in.readByte() & 0xFF;
		 // Flag bit 4 means the cell needs the mini-game, bit 7 means it is visible, and the low
		 // four bits are its kind.
		 cellData[i][5] = (cellData[i][4] & 0x10) == 0 ? 0 : 1;
		 cellData[i][6] = (cellData[i][4] & 0x80) == 0 ? 0 : 1;
		 cellData[i][4] = cellData[i][4] & 0x0F;

		 byteVal = in.readByte();
		 cellData[i][7] = byteVal & 0xFF;
		 
		 in.skip(2);
	 }
	 
	   
	int portalCount;
	// The portal count is an unsigned byte. Each portal's pixel position is its tile times the
	// tile size.
	if ((portalCount = in.readByte() & 0xFF) > 0) {
		 portals = new short[portalCount][8];
		 portalNames = new String[portalCount];
		 for(i = 0; i < portalCount; i++) {
			 portals[i][0] = (short)(in.readByte() & 0xFF);
			 portals[i][1] = (short)(in.readByte() & 0xFF);
			 portals[i][2] = in.readShort();
			 portals[i][3] = (short)(in.readByte() & 0xFF);
			 portals[i][4] = (short)(in.readByte() & 0xFF);
			 portals[i][5] = (short)(portals[i][0] * tileWidth);
			 portals[i][6] = (short)(portals[i][1] * tileHeight);
			 portals[i][7] = 0;
			 portalNames[i] = in.readUTF();
		 }
	 }
	 else {
		 // An empty array rather than null, because the buffer size below uses portals.length.
		 portals = new short[0][0];
	 }
	 
	   
    if (mapFormat == 0)
    {
        // read tile table and build tileData
        try
        {
            // The tile table is a length byte and that many bytes. If reading fails, a table
            // mapping 0..10 to themselves is used.
            tileTable = new byte[byteVal = in.readByte()];
            in.read(tileTable);
        }
        catch(Exception ex)
        {
            tileTable = new byte[]{0,1,2,3,4,5,6,7,8,9,10};
        }
        buildTileMap();
    }
	 // The last byte picks the region suffix shown with the map name.
	 regionIndex = in.readByte();

	 drawRecords = null;
	 bufferSize = 0;

     messageQueue.removeAllElements();
	 
	maxCameraX = (short)((tileWidth * mapCols) - screenWidth);
	maxCameraY = (short)((tileHeight * mapRows) - screenHeight);
	 
	// resetLocalPos true means the spawn is in tiles and is scaled to pixels; otherwise it is
	// already in pixels.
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
	
    // 10001 is over the 10000 limit, so the next frame reports the new position.
    idleMs = (short)(10001);
	 
	// The map name and region are shown for 5 seconds.
	showMessage(mapName+regionNames[regionIndex], (byte)5);
	Combatant.lastSlot = 5000;
	if(player.focusUnit != null) {
		int[] j = player.getFollowPoint();
		player.focusUnit.posX = (short)j[0];
		player.focusUnit.posY = (short)j[1];
	}
	 
	getCachedSprite("npc.p");
mapReady = true;
	   
	GameScreen2.onMap = true;

	bufferEnabled = bufferWasEnabled;
    // 4 * (counts + 54). For 10 objects, 5 npcs, 3 monsters, 2 cells and no portals: 4 * (2 + 20 +
    // 52) = 296.
    drawRecords = new short[bufferSize = 4 * (2 + mapObjects.length + npcs.length + monsters.length + cellData.length + portals.length + 46 + 6)];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
}

	/**
	 * Finds a tile type's position in tileTable. Positions 5 and up give -1, so the shape is
	 * skipped. A type not in the table gives 0.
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
	 * Builds tileData from the shapes. Type 0 is a rectangle running from the centre of its first
	 * tile to the centre of its last. Type 1 is a diamond. A second pass turns each partial tile
	 * into an edge frame.
	 */
	private static void buildTileMap() {
		new Random(mapSeed);
		tileData = new byte[mapRows][mapCols];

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
			if (tileIndex == -1 || !rectsOverlap(startX, startY, width, height, 0, 0, mapCols, mapRows)) {
				continue;
			}

			if (orientationType == 0) {
				// Corner bits follow from the masks below: 8 top-left, 4 top-right, 2 bottom-left,
				// 1 bottom-right, and 15 a full tile.
				originPos[0] = startX * tileWidth + tileWidth / 2;
				originPos[1] = startY * tileHeight + tileHeight / 2;
				originPos[2] = originPos[0] + width  * tileWidth;
				originPos[3] = originPos[1] + height * tileHeight;

				// Example: start column 2 and width 3 with 16-pixel tiles cover x 40..88. Tile 2
				// is cut on its left, tile 5 on its right, and tiles 3 and 4 are full across.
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
				// The top half of the diamond widens by two tiles per row, the outer tiles taking
				// corner masks and the inner ones 15.
				for (int j = 0; j < (height + 1) / 2; j++) {
					int k = startX + (width + 1) / 2 - (j + 1);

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

				// The bottom half narrows again, working up from the last row.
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

		for (int i = 0; i < tileData.length; i++) {
			for (int j = 0; j < tileData[i].length; j++) {
				// Only partial or full tiles are rewritten, and empty tiles keep 0.
				if ((tileData[i][j] & 15) != 0) {
					int k = (tileData[i][j] & 255) >> 6;
					int mainType = (tileData[i][j] & 255) >> 4 & 3;
					if (k >= tileSets.length) k = 0;

					if (mainType >= tileSets.length) mainType = 0;
					int mask = tileData[i][j] & 15;
					orientation = 0;
					if (mask > 0) {
						// The mask goes through computeEdgeMask, which extends it at the map
						// border. Then 1 is added, with 15 as the limit, so the low nibble holds
						// frame plus one as drawTiles reads it.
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

		spawnData = null;
	}

	// tile byte layout: bits 7-6 main type, bits 5-4 edge type, bits 3-0 edge mask
	private static void setTileCell(int left, int top, int right, int bottom, short tileValue) {
		if (left < 0 || left >= mapCols || top < 0 || top >= mapRows ||
				right < 0 || right >= mapCols || bottom < 0 || bottom >= mapRows) {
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
	 * Extends the corner flags at the map border so shapes run off the edge. For example, at
	 * column 0 a top-right bit also sets top-left. The 4-bit result indexes edgeMaskTable, and an
	 * upper of 0 gives 0.
	 */
	private static byte computeEdgeMask(int upper, int lower, int x, int y) {
		int flags = lower;
		int extra = 0;
		if (flags != 0) {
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

			if (y == mapRows - 1) {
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

  /**
   * Every queued task of a lower group is removed before the new one is appended, so a task never
   * waits behind a lower group.
   */
  public static void addTask(ItemTemplate task) {
    if (messageQueue.size() > 0) {
      byte group = task.group;

      for (int i = 0; i < messageQueue.size(); ++i) {
        ItemTemplate queued = (ItemTemplate) messageQueue.elementAt(i);
        if (queued.group < group) {
          removeTask(queued);
          // The next task has moved into this index.
          --i;
        }
      }
    }

    messageQueue.addElement(task);
  }

  /**
   * True when any queued task has a group equal to or above the given task's.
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

  private static void removeTask(ItemTemplate task) {
    messageQueue.removeElement(task);
    ItemTemplate.refresh(task);
  }

  /**
   * Queues a type 0 map change to mapId at (x, y). flag true means the coordinates are in tiles.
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
      // Op 11 delivers downloads, with kind 1 a map package, 2 an event script, and 3 to 5 sprites
      // for monsters, NPCs and enemy units.
      case 11: {
        ByteArrayInputStream stream = null;
        short key = packet.readShort();
        short kind = packet.readShort();

        try {
          switch (kind) {
            case 1: {
              byte[] packageData = packet.readBytes();
              byte[] eventData = packet.readBytes();
              // A new event manager starts with empty parallel arrays. The quests saved in the
              // packet are kept only while the package loads.
              actionQueue = new EventManager();
              actionQueue.savedQuests = eventData;
              actionQueue.lastTaskIndex = -1;
              actionQueue.taskBytes = new Object[0];
              actionQueue.intRegisters = new Object[0];
              actionQueue.runStates = new Object[0];
              actionQueue.ids = new short[0];
              actionQueue.names = new String[0];
              actionQueue.stringRegisters = new Object[0];
              actionQueue.codeStarts = new Object[0];
              actionQueue.constantPools = new Object[0];
              actionQueue.random = new Random(System.currentTimeMillis());
              short[] imageIds = packet.readShortArray();
              short[] cacheIds = packet.readShortArray();
              String[] cacheNames = packet.readStringArray();
              GameScreen2.errorSuffix = packet.readString();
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
              // The low 4 bits of the targetMapKey give the layer. For example, 0x23 gives layer 3,
              // while currentMapKey keeps the full value.
              currentLayer = (byte) (currentScene.targetMapKey & 15);
              currentMapKey = currentScene.targetMapKey;
              // currentScene must be the loading scene here, since it supplies the target and the
              // spawn.
              loadMap(currentLayer, currentScene.spawnX, currentScene.spawnY, currentScene.spawnInTiles);
              if (inTeam) {
                // The player's own team entry is moved onto the new map, so following does not
                // treat it as left behind. It is assumed to exist while inTeam is set.
                Unit self = findTeamMember(player.tagId);
                if (self.range != currentMapKey) {
                  moveMember(self, currentMapKey, player.posX, player.posY);
                }
              }

              setScene(null);
              actionQueue.savedQuests = null;
              GameScreen2.onMap = true;
              break;
            }
            case 2: {
              byte[] taskData = packet.readBytes();
              // The script id is read from bytes 6 and 7 of the data. A script already loaded is
              // ignored.
              short taskId = (short) ((int) Packet.readUnsigned(taskData, 6, 2));
              if (!actionQueue.hasTask(taskId, true)) {
                String taskName = actionQueue.load(new ByteArrayInputStream(taskData));
                // Ordinary scripts, below minTaskId, announce an accepted task. Script 30020
                // starts task 36 instead.
                if (taskId < EventManager.minTaskId) {
                  showMessage(new StringBuffer().append("接受任务:").append(taskName).toString(), (byte) 3);
                } else if (taskId == 30020) {
                  startScriptTask(36, 0, "");
                }
              }
              break;
            }
            case 3: {
              byte[] imageData = packet.readBytes();
              Image image = Image.createImage(stream = new ByteArrayInputStream(imageData));
              byte[] frameData = packet.readBytes();
              Sprite sprite = Sprite.read(image, new DataInputStream(new ByteArrayInputStream(frameData)), true);
              setMonsterSprite(key, sprite);
              break;
            }
            case 4: {
              byte[] imageData = packet.readBytes();
              Image image = Image.createImage(stream = new ByteArrayInputStream(imageData));
              byte[] frameData = packet.readBytes();
              Sprite sprite = Sprite.read(image, new DataInputStream(new ByteArrayInputStream(frameData)), true);
              setNpcSprite(key, sprite);
              break;
            }
            case 5: {
              byte[] imageData = packet.readBytes();
              Image image = Image.createImage(stream = new ByteArrayInputStream(imageData));
              byte[] frameData = packet.readBytes();
              Sprite sprite = Sprite.read(image, new DataInputStream(new ByteArrayInputStream(frameData)), true);
              if (instance.enemyUnits != null) {
                for (int i = 0; i < instance.enemyUnits.length; ++i) {
                  // Enemy units whose figureId matches the key take the sprite and mark their
                  // intro as shown.
                  if (instance.enemyUnits[i] != null && instance.enemyUnits[i].figureId == key) {
                    instance.enemyUnits[i].sprite = sprite;
                    instance.enemyUnits[i].introShown = true;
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
          // pendingActor is read in place. The lists below receive copies or field updates, never
          // this object.
          pendingActor.readFrom(packet);
          pendingActor.layer = 0;
          pendingActor.selectable = false;
        } catch (IOException ignored) {
        }

        Unit actor = pendingActor;
        // Packets about the player itself are ignored.
        if (actor.serial != player.tagId) {
          Unit drawable = findCachedMember(actor.serial);
          Unit unit = null;
          if (inTeam) {
            unit = findTeamMember(actor.serial);
          }

          // Team members keep both the team entry and a drawable copy up to date. A member without
          // a drawable gets one.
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

            // Moving to another map makes the unit follow it only in follow mode 1 on layer 2,
            // and only while no type 0 or 13 task is queued.
            if (actor.range != currentMapKey) {
              if (actor.range != -1 && followMode == 1 && unit.layer == 2 && !hasTravelTask()) {
                unit.path = null;
                moveActiveMembers(actor.range, actor.posX, actor.posY);
                addTaskWithFlag(actor.range, (short) actor.posX, (short) actor.posY, false);
                readFormInput();
              }

              moveMember(unit, actor.range, actor.posX, actor.posY);
            } else {
              if (unit.range != currentMapKey) {
                moveMember(unit, actor.range, actor.posX, actor.posY);
              }

              // On the same map, a member that is not selectable or is on layer 2 walks to the
              // reported spot instead of jumping.
              if (unit.layer == 2 || !unit.selectable) {
                unit.addWaypoint((short) actor.posX, (short) actor.posY);
              }
            }
          } else if (actor.range == currentMapKey) {
            // Others on this map update their copy and walk to the reported spot. New ones are
            // added only while fewer than 23 are tracked.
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
            // Anyone reported on another map stops being drawn.
            removeDrawable(actor.serial);
          }
        }
        break;
      }
      case 50:
        // State 6 with an empty action list ends the battle next frame with result 3.
        battleMenuState = 6;
        actionIndex = 0;
        instance.battleActions.removeAllElements();
        battleResult = 3;
        showMessage("战斗异常......", (byte) 0);
        break;
      case 52:
      case 67: {
        if (chatFormOpen) {
          readFormInput();
          setScene(null);
        }

        // In mode 1 the packet is kept for later with its int skipped. Otherwise a sync whose step
        // differs from battleId is ignored and left unread.
        byte mode = packet.readByte();
        if (mode == 1) {
          packet.readInt();
          pendingPacket = packet;
        } else {
          int step = packet.readInt();
          if (battleId == step) {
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
          // Bits 13 to 15 of the id give the object kind: 0 NPC, 1 monster, 2 cell. 0x2005 is kind
          // 1.
          byte objectKind = (byte) (objectId >> 13 & 7);
          // position packed as x in the high 16 bits, y in the low 16 bits
          int packedPos = packet.readInt();
          int x = packedPos >> 16 & '\uffff';
          int y = packedPos & '\uffff';
          switch (objectKind) {
            case 0: {
              Unit role = findRoleById(objectId);
              if (role != null) {
                role.active = visible;
              }

              // Positions are applied only when both coordinates are above 0.
              if (x > 0 && y > 0 && role != null) {
                role.posX = x / tileWidth;
                role.posY = y / tileHeight;
              }
              break;
            }
            case 1: {
              Unit found = null;

              for (int i = 0; i < monsters.length; ++i) {
                if (monsters[i].serial == objectId) {
                  found = monsters[i];
                  break;
                }
              }

              if (x > 0 && y > 0 && found != null) {
                found.posX = x;
                found.posY = y;
              }

              // Hidden monsters just follow the visibility bit. Any other monster that becomes
              // visible gets -2 recorded in captureTimes.
              if (found != null && found.enabled) {
                found.active = visible;
              } else if (found != null && visible) {
                captureTimes.put(new Integer(found.serial), new Integer(-2));
              }
              break;
            }
            case 2:
              for (int i = 0; i < cellData.length; ++i) {
                if (cellData[i][0] == objectId) {
                  // Cells take the visibility bit as their visible flag and are moved to the
                  // reported tile.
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
   * Reads one battle sync record per occupied ally slot and per occupied enemy slot, so the
   * sender must send exactly that many, in this field order. When immediate is false, the action
   * list comes first and the battle timer follows the records.
   */
  private static void readSyncState(Packet packet, boolean immediate) {
    // The first short is the round number.
    scrollSpeed = packet.readShort();
    if (!immediate) {
      byte actionCount = packet.readByte();
      instance.battleActions = new Vector(actionCount);

      for (int i = 0; i < actionCount; ++i) {
        instance.battleActions.addElement(packet.readIntArray());
      }
    }

    // One record per occupied slot of the two main rows; the second rows are filled from each
    // record's focus fields.
    int count = 0;
    for (int i = 0; i < instance.allyUnits.length; ++i) {
      if (instance.allyUnits[i] != null) {
        ++count;
      }
    }

    for (int i = 0; i < instance.enemyUnits.length; ++i) {
      if (instance.enemyUnits[i] != null) {
        ++count;
      }
    }

    syncSlots = new int[count];
    syncHps = new int[count];
    syncMps = new int[count];
    syncStates = new int[count];
    syncCanChoose = new boolean[count];
    syncItems = new int[count];
    syncTitles = new String[count];
    syncFocusHps = new int[count];
    syncFocusMps = new int[count];
    syncFocusStates = new int[count];
    syncFocusCanChoose = new boolean[count];
    syncFocusTitles = new String[count];

    for (int i = 0; i < count; ++i) {
      byte slot = packet.readByte();
      int flags = packet.readInt();
      int hp = packet.readInt();
      int mp = packet.readInt();
      boolean flag = packet.readBoolean();
      int item = packet.readInt();
      syncSlots[i] = slot;
      syncHps[i] = hp;
      syncMps[i] = mp;
      syncStates[i] = flags;
      syncCanChoose[i] = flag;
      syncItems[i] = item;
      syncTitles[i] = packet.readString();
      int focusHp = packet.readInt();
      int focusMp = packet.readInt();
      int focusFlags = packet.readInt();
      boolean focusFlag = packet.readBoolean();
      syncFocusTitles[i] = packet.readString();
      syncFocusHps[i] = focusHp;
      syncFocusMps[i] = focusMp;
      syncFocusStates[i] = focusFlags;
      syncFocusCanChoose[i] = focusFlag;
    }

    if (!immediate) {
      battleMenuState = 6;
      // The result follows the records, and a non-zero value ends the battle when playback
      // finishes.
      battleResult = packet.readByte();
    }

    applySyncState(immediate);
    // defeatedSerial follows applySyncState in the stream and is present only when the result is 1
    // outside PvP.
    if (!immediate && battleResult == 1 && !isPvpMode) {
      defeatedSerial = packet.readInt();
    }

    // The command choices are cleared for the next round.
    player.battleAction = 0;
    player.actionTarget = null;
    player.targetSlot = -1;
    player.targetSide = 0;
    if (player.focusUnit != null) {
      player.focusUnit.battleAction = 0;
      player.focusUnit.actionTarget = null;
      player.focusUnit.targetSlot = -1;
      player.focusUnit.targetSide = 0;
    }
  }

  /**
   * A positive slot picks allyUnits/allyFrames[slot - 1] and a negative slot picks
   * enemyUnits/enemyFrames[-slot - 1]. For example, slot -2 maps to enemyUnits[1]. syncSlots is
   * cleared at the end, so a second call does nothing until the next sync.
   */
  private static void applySyncState(boolean immediate) {
    if (syncSlots != null) {
      for (int i = 0; i < syncSlots.length; ++i) {
        Combatant unit = null;
        Combatant frame = null;
        int slot;
        if ((slot = syncSlots[i]) > 0) {
          unit = instance.allyUnits[slot - 1];
          frame = instance.allyFrames[slot - 1];
        } else if (slot < 0) {
          unit = instance.enemyUnits[-slot - 1];
          frame = instance.enemyFrames[-slot - 1];
        }

        // The live hp and mp change at once, and the shown bars catch up later unless immediate is
        // true.
        unit.hp = syncHps[i];
        unit.mp = syncMps[i];
        // The low 8 bits are the unit state, and bits 16 to 23 carry the player's command mask.
        unit.actionState = syncStates[i] & 255;
        unit.title = syncTitles[i];
        if (frame != null) {
          frame.hp = syncFocusHps[i];
          frame.mp = syncFocusMps[i];
          frame.actionState = syncFocusStates[i] & 255;
          frame.title = syncFocusTitles[i];
        }

        if (immediate) {
          unit.shownHp = unit.hp;
          unit.shownMp = unit.mp;
          if (unit.actionState != 0) {
            unit.statusMark = (byte) unit.actionState;
          }

          if (frame != null) {
            frame.shownHp = frame.hp;
            frame.shownMp = frame.mp;
            if (frame.actionState != 0) {
              frame.statusMark = (byte) frame.actionState;
            }
          }

          // State 12 starts the dying animation and hides the bars.
          if (unit.actionState == 12) {
            unit.startDying();
            unit.barsVisible = false;
          }

          if (frame != null && frame.actionState == 12) {
            frame.startDying();
            frame.barsVisible = false;
          }
        }

        if (unit == player) {
          if (syncItems[i] != 0) {
            // syncItems packs the item id in its high 16 bits and a signed bonus in its low 16
            // bits, and the bonus is stored negated. For example, 0x0003FFFE gives id 3 and bonus
            // -2, so item.count becomes 2.
            int itemId = syncItems[i] >> 16;
            short bonus = (short) syncItems[i];
            Item item = new Item((byte) 0);
            item.id = itemId;
            item.count = (short) (-bonus);
            player.addItem(item);
          }

          setPlayerCommandMask((byte) (syncStates[i] >> 16));
          setFocusCommandMask((byte) (syncFocusStates[i] >> 16));
          playerCanChoose = syncCanChoose[i];
          focusCanChoose = syncFocusCanChoose[i];
        }
      }

      syncSlots = null;
    }
  }

  /**
   * Removes the copy from both tables. A serial with no copy leaves both unchanged.
   */
  private static void removeDrawable(int serial) {
    Unit unit = (Unit) drawableById.remove(new Integer(serial));
    drawableList.removeElement(unit);
  }

  /**
   * True while a map change (type 0) or a teleport (type 13) is queued.
   */
  private static boolean hasTravelTask() {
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
   * A copy is stored, so later packets read into pendingActor do not change it. keepState keeps
   * the source's layer and selectable flag.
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

    if (keepState) {
      copy.layer = source.layer;
      copy.selectable = source.selectable;
    }

    drawableById.put(new Integer(source.serial), copy);
    drawableList.addElement(copy);
  }

  /**
   * Op 11: a fixed string, -1, request kind 1, and the id. The reply comes back as op 11 kind 1.
   */
  public static int requestMapPackage(short id) {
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
   * Asks the server for the package of map id (op 11 kind 1); a request that could not be sent is
   * an IOException for the loading screen.
   */
  public static void requestMapChange(short id) throws IOException {
    if (requestMapPackage(id) == -1) {
      throw new IOException("request map " + id);
    }
  }

  /**
   * The same layout as requestMapPackage, with the caller choosing the request kind.
   */
  public static int requestDownload(short id, short kind) {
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
   * The same layout as requestMapPackage with request kind 2. Callers passing a byte have it widened to
   * short.
   */
  public static int requestScript(short id) {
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
   * Records what was reported, which checkPositionReport compares against, and sends the map key,
   * the position and a true flag as op 12.
   */
  public static int sendPosition() {
    idleMs = 0;
    Combatant.reportedX = player.posX;
    Combatant.reportedY = player.posY;
    Combatant.reportedMapKey = currentMapKey;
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

  public static int sendSaveState(boolean invite) {
    Packet packet = new Packet((byte) 55);

    try {
      // The event manager's saved state travels with the map key and position. The calling thread
      // then pauses 50 ms.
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
   * index must be a valid position in monsters.
   */
  public static int sendBattleRequest(int index) {
    Packet packet = new Packet((byte) 45);

    try {
      packet.writeInt(teamId);
      packet.writeInt(monsters[index].serial);
      packet.finish();
      GameScreen2.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }

  public static int sendBattleConfirm(int first, int second) {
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

  private static int sendCommand(int targetId, short skillId, int value, byte kind, int extra, byte option) {
    // Op 66 in PvP and 51 otherwise: target, round, command value, owner code, the focus unit's
    // command, and its owner code.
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

    private int sendPlayerStats() {
        Packet out = new Packet((byte) 34);
        try {
            // The outcome byte from checkStatus comes first, then player and focus hp and mp, with
            // zeros when there is no focus unit.
            out.writeByte(checkStatus());
            out.writeInt(player.hp);
            out.writeInt(player.mp);
            if (player.focusUnit != null) {
                out.writeInt(player.focusUnit.hp);
                out.writeInt(player.focusUnit.mp);
            } else {
                out.writeInt(0);
                out.writeInt(0);
            }
            out.writeInt(monsters[battleMonsterIndex].serial);
            byte enemyCount = 0;
            for (int i = 0; i < enemyUnits.length; ++i) {
                if (enemyUnits[i] != null)
                    ++enemyCount;
            }
            out.writeByte(enemyCount);
            for (int j = 0; j < enemyUnits.length; ++j) {
                if (enemyUnits[j] == null)
                    continue;
                out.writeInt(enemyUnits[j].unitId);
                // Each enemy is reported as 1 when knocked out, 3 when out of the fight without
                // punch state, and 2 otherwise.
                if (enemyUnits[j].isKnockedOut())
                    out.writeByte((byte) 1);
                else if (!enemyUnits[j].isPunchState() && enemyUnits[j].isOutOfFight())
                    out.writeByte((byte) 3);
                else
                    out.writeByte((byte) 2);
            }
            // the four 16-bit stats packed into one long
            long attrs = 0L;
            for (int i = 0; i < 4; ++i) {
                // Stats 1, 2, 3 and 4 pack to 0x0001000200030004.
                attrs = (attrs << 16) | (player.stats[i] & 0xffff);
            }
            // item of type 5 followed by the long in big-endian order
            out.out.writeByte(5);
            out.out.writeByte((byte) (attrs >> 56));
            out.out.writeByte((byte) (attrs >> 48));
            out.out.writeByte((byte) (attrs >> 40));
            out.out.writeByte((byte) (attrs >> 32));
            out.out.writeByte((byte) (attrs >> 24));
            out.out.writeByte((byte) (attrs >> 16));
            out.out.writeByte((byte) (attrs >> 8));
            out.out.writeByte((byte) attrs);
            out.itemCount++;
            out.finish();
            GameScreen2.sendPacket(out);
            return out.requestId;
        } catch (IOException e) {
            return -1;
        }
    }

    private static int sendGatherStart(int cellId) {
        // Op 95 starts gathering cell cellId and returns the request id, or -1.
        Packet packet = new Packet((byte) 95);
        try {
            packet.writeInt(cellId);
            packet.finish();
            GameScreen2.sendPacket(packet);
            return packet.requestId;
        } catch (IOException e) {
        }
        return -1;
    }

    private static int sendGatherEnd(int cellId, int score) {
        // Op 97 ends the gather with a score: 500 for plain gathering, or the mini-game score.
        Packet packet = new Packet((byte) 97);
        try {
            packet.writeInt(cellId);
            packet.writeInt(score);
            packet.finish();
            GameScreen2.sendPacket(packet);
            return packet.requestId;
        } catch (IOException e) {
        }
        return -1;
    }

    public static int sendShortPairRequest(short param1, short param2) {
        // Op 108 with two shorts.
        Packet packet = new Packet((byte) 108);
        try {
            packet.writeShort(param1);
            packet.writeShort(param2);
            packet.finish();
            GameScreen2.sendPacket(packet);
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

    /**
     * Record ids start at 1. When the store has no record id yet, one is added, taking the store's
     * next id; otherwise record id is overwritten. Returns true when the write went through.
     */
    public static boolean saveRecord(String storeName, byte[] data, byte id) {
        boolean flag = false;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(storeName, true);
            if (recordstore.getNextRecordID() <= id) {
                recordstore.addRecord(data, 0, data.length);
            } else {
                recordstore.setRecord(id, data, 0, data.length);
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

    /**
     * Returns null when the store is missing or record id has not been created yet.
     */
    public static byte[] loadRecord(String storeName, byte id) {
        RecordStore recordstore = null;
        byte[] data = null;
        try {
            recordstore = RecordStore.openRecordStore(storeName, false);
            int nextrecord = recordstore.getNextRecordID();
            if (nextrecord > id) {
                data = recordstore.getRecord(id);
            }
            return data;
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

    public static Unit findRoleById(int id) {
        // Looks up NPCs only, through the table loadMap fills.
        Unit role = (Unit) objectsById.get(new Integer(id));
        if (role != null) {
            return role;
        }
        return null;
    }

    public static int[] getRoleBounds(Unit role) {
        // Grows the bounds by 5 pixels on every side: 16 by 24 at (100, 50) becomes 26 by 34 at
        // (95, 45).
        int[] mb = role.getBounds();
        mb[0] -= 5;
        mb[1] -= 5;
        mb[2] += 10;
        mb[3] += 10;
        return mb;
    }

    // every sixth call raises the flag and resets the effect counters
    private static void updateThrottle() {
        if (throttleTick == 0)
            throttlePulse = false;
        // The flag is true for only one call in six: the call where the counter wraps. The next
        // call finds the counter at 0 and clears it. Every element of npcs must be non-null.
        if (++throttleTick > 5) {
            throttleTick = 0;
            throttlePulse = true;
            if (npcs == null)
                return;
            for (int i = 0; i < npcs.length; ++i) {
                Unit s = npcs[i];
                s.rank = 0;
                s.cycleIndex = 0;
            }
        }
    }

    private static void checkTalkPrompts() {
        if (drawRecords == null)
            return;
        // drawRecords holds records of four shorts, and bufferSize limits how many of them are valid.
        for (int i = 0; i < bufferSize; i += 4) {
            switch (drawRecords[i]) {
                case 2:
                    short j = drawRecords[i + 1];
                    Unit s = npcs[j];
                    Unit role = findRoleById(s.serial);
                    boolean inReach = false;
                    // Only an NPC that is active and was drawn this frame can prompt.
                    if (role != null && role.active && role.visible) {
                        int[] bounds = getRoleBounds(role);
                        int[] pos = player.getPosAndSize();
                        // in reach of the player but not overlapping the player's body
                        if (!rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], pos[0], pos[1], pos[2], pos[3])) {
                            int[] reach = player.getBounds();
                            inReach = rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], reach[0], reach[1], reach[2], reach[3]);
                        }
                    }
                    if (!inReach)
                        break;
                    String text = "和" + s.displayName + "对话?";
                    // A prompt is queued only when no overlay item is showing; the player is
                    // stopped first.
                    if (GameScreen2.overlayItem == null) {
                        player.setState((byte) 0);
                        final ItemTemplate prompt = new ItemTemplate(6, 2, 0);
                        prompt.values[0] = s.mode;
                        prompt.values[1] = s.serial;
                        int promptBounds[] = getRoleBounds(s);
                        prompt.setExtraValues(promptBounds[0], promptBounds[1], promptBounds[2], promptBounds[3]);
                        if (s.extra != null) {
                            text = s.extra;
                        }
                        prompt.labels = wrapText(text, 72, GameScreen2.font);
                        // Modes 2 and 3 also carry a skill-learning title built from the first two
                        // characters of the name.
                        switch (s.mode) {
                            case 2:
                            case 3:
                                prompt.payload = new String[1];
                                prompt.payload[0] = s.displayName.substring(0, 2) + "技能学习";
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

    private static void checkGatherPrompts() {
        if (drawRecords == null)
            return;
        for (int i = 0; i < bufferSize; i += 4) {
            switch (drawRecords[i]) {
                case 4:
                    short cellIndex = drawRecords[i + 1];
                    int cellBounds[] = getCellBounds(cellIndex);
                    int[] pos = player.getPosAndSize();
                    boolean inReach = false;
                    if (!rectsOverlap(cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3], pos[0], pos[1], pos[2], pos[3])) {
                        int[] reach = player.getBounds();
                        inReach = rectsOverlap(cellBounds[0], cellBounds[1], cellBounds[2], cellBounds[3], reach[0], reach[1], reach[2], reach[3]);
                    }
                    if (!inReach)
                        break;
                    player.setState((byte) 0);
                    final ItemTemplate gatherPrompt = new ItemTemplate(12, 4, 0);
                    gatherPrompt.values[0] = cellData[cellIndex][0];
                    gatherPrompt.values[1] = cellData[cellIndex][5];
                    gatherPrompt.values[2] = cellData[cellIndex][7];
                    // The skill level is one more than the index of the first expTable value
                    // reaching the proficiency, and -1 counts as level 0. The prompt value is that
                    // level minus the cell level plus one, limited to 0..4.
                    short req = Combatant.proficiencies[cellData[cellIndex][4]];
                    int value = 0;
                    if (req != -1) {
                        for (int index = 0; index < Combatant.expTable.length; index++) {
                            if (Combatant.expTable[index] >= req) {
                                value = index + 1;
                                break;
                            }
                        }
                    }
                    // Example: skill level 3 at a level 2 cell gives 2. A 0 means the skill is too
                    // low, and the prompt then only reports that.
                    value = value - cellData[cellIndex][3] + 1;
                    if (value < 0)
                        value = 0;
                    if (value > 4)
                        value = 4;
                    gatherPrompt.values[3] = value;
                    int promptBounds[] = getCellBounds(cellIndex);
                    gatherPrompt.setExtraValues(promptBounds[0], promptBounds[1], promptBounds[2], promptBounds[3]);
                    // Material codes start at 15, so code 15 names material 0.
                    String promptText = (gatherPrompt.values[3] == 0 ? "资源 " : "采集资源 ") + Item.materialNames[gatherPrompt.values[2] - 15]
                            + (gatherPrompt.values[3] == 0 ? "" : "？") +
                            (gatherPrompt.values[1] != 0 ? "(需要玩游戏)" : "")
                            + (gatherPrompt.values[3] == 0 ? "\n技能等级不够" : "");
                    gatherPrompt.labels = wrapText(promptText, 72, GameScreen2.font);
                    addTask(gatherPrompt);
                    break;
                default:
                    break;
            }
        }

    }

    private static int[] getCellBounds(int cellIndex) {
        int cell[] = cellData[cellIndex];
        int bounds[] = new int[4];
        // Cells of kind 7 reach 15 pixels around their tile and others 5, so with 16-pixel tiles
        // the box is 46 or 26 pixels wide.
        int k = 5;
        if (cell[4] == 7)
            k = 15;
        bounds[0] = cell[1] * tileWidth;
        bounds[1] = cell[2] * tileHeight;
        bounds[2] = tileWidth;
        bounds[3] = tileHeight;
        bounds[0] -= k;
        bounds[1] -= k;
        bounds[2] += k << 1;
        bounds[3] += k << 1;
        return bounds;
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
            if (linesFound == maxLines + 1) {
                result = i - startLineIdx;
                break;
            }
        }

        if (result == -1 || result + startLineIdx + 1 == coloredStr.length) {
            result = coloredStr.length - startLineIdx;
        }
        return result;
    }

    /**
     * Sets a name only when the id has no name yet. A new id is stored only when always is true,
     * and a null or blank name is stored as an empty string.
     */
    public static void setCustomName(int typeId, String customName, boolean always) {
        Integer id = new Integer(typeId);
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

    /**
     * Loads a .p image and a .s frame file of the same base name from the application's resources.
     * Returns null on any failure.
     */
    public static Sprite loadSprite(String imagePath) {
        String imageName;
        String frameName;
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

    public static String readResourceString(String file) {
        String s = null;
        DataInputStream dis = null;
        try {
            // Reads one UTF string from a resource, or null when it is missing.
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
        // A sprite not cached yet is decoded from the package entries named path and path with .s,
        // and cached. Missing entries give null, and the path must contain .p.
        if (sprite == null) {
            String shortPath = path.substring(0, path.indexOf(".p"));
            String sformPath = shortPath + ".s";
            byte[] imageData = loadEntry(path);
            byte[] frameData = loadEntry(sformPath);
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

    /**
     * Every NPC with this sprite type takes the sprite, and its spawn notice is marked as done.
     */
    private static void setNpcSprite(short spriteType, Sprite sprite) {
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].spriteType == spriteType) {
                npcs[i].sprite = sprite;
                npcs[i].spawnNotified = true;
            }
        }
    }

    private static void setMonsterSprite(short mask, Sprite sprite) {
        for (int i = 0; i < monsters.length; i++) {
            // Only the low bit of typeId is compared, so only mask values 0 and 1 can match.
            if ((monsters[i].typeId & 0x1) == mask) {
                monsters[i].sprite = sprite;
                monsters[i].spawnNotified = true;
            }
        }
    }

    /**
     * Draws one segment from splitColoredText at x plus its offset. The row is the segment's own
     * line, or drawThisIdx when that is not -1. A null colour uses origColor.
     */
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
        g.drawString(chars, x + pos, topY
                + (drawThisIdx == -1 ? lineIdx : drawThisIdx) * GameScreen2.lineHeight,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits text into segments of {line, colour, text, x offset}. "<cRRGGBB>" starts a hex colour
     * and "</c>" ends it. A line breaks on a newline, at the end, or when one more wide character
     * would pass maxWidth.
     */
    public static Object[] splitColoredText(String st, int maxWidth, Font fo) {
        Vector vt = new Vector();
        Object data[] = null;
        int lineIdx = 0;
        String sub = "";
        Integer tempc = null;
        int bufferWidth = 0;
        for (int i = 0; i < st.length(); i++) {
            char c = st.charAt(i);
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
                // Skips the "/c>" after the '<'.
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
                if (letter != '\n') {
                    sub += letter;
                }

                if ((bufferWidth + fo.stringWidth(sub) + GameScreen2.cjkCharWidth >= maxWidth)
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

    /**
     * Wraps by character width. A line always takes its first character, "\r\n" counts as one
     * break, and punctuation that would start a line pulls the previous character down with it. At
     * width 24 with 12-pixel characters, "abcd" becomes "ab" and "cd".
     */
    public static String[] wrapText(String str, int width, Font font) {
        Vector words = new Vector();
        int start = 0;
        int buf = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            int preI = i;
            char ch = str.charAt(i);
            if (ch == '\n') {
                if (preI > 0 && str.charAt(preI - 1) == '\r') {
                    words.addElement(str.substring(start, preI - 1));
                } else {
                    words.addElement(str.substring(start, preI));
                }
                start = i + 1;
                buf = 0;
            } else {
                int charw = font.charWidth(ch);
                if (buf == 0 || buf + charw <= width)
                    buf += charw;
                else {
                    // punctuation is not allowed to start a line
                    String symbols = ",.?:\"!;，。？：“”！；";
                    if (symbols.indexOf(ch) >= 0) {
                        --i;
                        charw = font.charWidth(str.charAt(i));
                    }
                    words.addElement(str.substring(start, i));
                    start = i;
                    buf = charw;
                }
            }
        }
        if (buf > 0) {
            words.addElement(str.substring(start));
        }
        String[] output = new String[words.size()];
        words.copyInto(output);
        return output;
    }

    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
            int y2, int w2, int h2) {
        // Overlap is strict, so rectangles that only touch at an edge do not overlap: (0, 0, 16,
        // 16) and (16, 0, 16, 16) give false.
        int left = x1 > x2 ? x1 : x2;
        int top = y1 > y2 ? y1 : y2;
        int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
        int bottom = y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2;
        if (top < bottom && left < right) {
            return true;
        }
        return false;
    }

    /**
     * A frame with flag bit 0x80 blocks movement, and a negative frame never blocks.
     */
    private static boolean isPassable(int tileSetIndex, int tileFrame) {
        if (tileFrame < 0)
            return true;
        Sprite tileSet = tileSets[tileSetIndex];
        byte flags = tileSet.frameFlags[tileFrame];
        if ((flags & 0x80) != 0)
            return false;
        return true;
    }

    public static void drawText(Graphics g, String str, int x, int y,
            int anchor, int color) {
        drawOutlinedText(g, str, x, y, anchor, color, 0);
    }

    /**
     * Style 1, and any style other than 2 or 3, draws the text in color2 at four offsets, then in
     * color on top, one pixel right.
     */
    public static void drawOutlinedText(Graphics g, String str, int x, int y,
            int anchor, int color, int color2) {
        if (textStyle == 2) {
            GameScreen2.drawShadowedText(g, str, x, y, anchor, color);
            return;
        }
        if (textStyle == 3) {
            g.setColor(color);
            g.drawString(str, x, y, anchor);
            return;
        }
        g.setColor(color2);
        g.drawString(str, x, y, anchor);
        g.drawString(str, x + 2, y, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(str, x + 1, y, anchor);
    }

    /**
     * writeUTF puts a two-byte length before the UTF bytes, the same format decodeUtf and the
     * account record use.
     */
    public static byte[] encodeUtf(String str) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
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
            return dis.readUTF();
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * A new mask while the menu sits at state 0 moves it to state 1, so the menu is rebuilt
     * without the hidden commands.
     */
    public static void setPlayerCommandMask(byte mask) {
        playerCommandMask = mask;
        if (battleMenuState == 0)
            battleMenuState = 1;
    }

    public static void setFocusCommandMask(byte mask) {
        focusCommandMask = mask;
        if (battleMenuState == 0)
            battleMenuState = 1;
    }

    /**
     * Runs after the earlier static block and the field initialisers, so these assignments are the
     * values fields have when the class is ready.
     */
    static
    {
        imageCache = new Hashtable();
        cacheMap = new Hashtable();
        settings = new short[10];
        fontSize = 10;
        textStyle = 3;
        highlightColor = 0xFFFF00;
        npcs = null;
        monsters = null;
        objectsById = new Hashtable();
        throttleTick = 0;
        throttlePulse = false;
        cellData = null;
        messageColors = new int[] {
            0xFF0000, 0xFF7200, 0xFFFF00, 0x00FF00, 0x808080
        };
        drawRecords = null;
        bufferSize = 0;
        backBuffer = null;
        cacheTable = null;
        tileSets = null;
    }

    // Advances the battle menu and action playback by one frame.
    private void updateBattleState() {
        if (isKeyDown(18, true)) {
            // Digit 7 (key 18) marks the connection offline.
            GameScreen2.activeConnection.offline = true;
        }
        // A sync that arrived in mode 1 is applied now, with the shown bars updated at once.
        if (pendingPacket != null) {
            readSyncState(pendingPacket, true);
            pendingPacket = null;
        }
        player.handleInput();
        // Only enemyUnits and enemyFrames are counted, so onlyOneLeft means exactly one live unit
        // is left on that side. That unit then keeps its name shown, and the enemy picker confirms
        // it without a key press.
        int aliveCount = 0;
        Combatant[] units;
        int index;
        if (enemyUnits != null) {
            units = enemyUnits;

            for(index = 0; index < units.length; ++index) {
                if (units[index] != null && !units[index].isOutOfFight()) {
                    ++aliveCount;
                }
            }
        }

        if (enemyFrames != null) {
            units = enemyFrames;

            for(index = 0; index < units.length; ++index) {
                if (units[index] != null && !units[index].isOutOfFight()) {
                    ++aliveCount;
                }
            }
        }

        onlyOneLeft = false;
        if (aliveCount == 1) {
            onlyOneLeft = true;
        }

        int slot;
        if (allyUnits != null) {
            slot = 0;

            Combatant unit;
            // slotIndex is rewritten from the slot index every frame before updateAi runs. Afterwards
            // names are hidden again, and the pickers reshow only the cursor target.
            for(index = allyUnits.length; slot < index; ++slot) {
                unit = allyUnits[slot];
                if (unit != null) {
                    unit.slotIndex = slot;
                    unit.updateAi(frameTime, this);
                    unit.showName = false;
                }
            }
        }

        if (enemyUnits != null) {
            for(slot = 0; slot < enemyUnits.length; ++slot) {
                if (enemyUnits[slot] != null) {
                    enemyUnits[slot].slotIndex = slot;
                    enemyUnits[slot].updateAi(frameTime, this);
                    if (!onlyOneLeft) {
                        enemyUnits[slot].showName = false;
                    }
                }
            }
        }

        if (allyFrames != null) {
            for(slot = 0; slot < allyFrames.length; ++slot) {
                if (allyFrames[slot] != null) {
                    allyFrames[slot].slotIndex = slot;
                    allyFrames[slot].updateAi(frameTime, this);
                    allyFrames[slot].showName = false;
                }
            }
        }

        if (enemyFrames != null) {
            for(slot = 0; slot < enemyFrames.length; ++slot) {
                if (enemyFrames[slot] != null) {
                    enemyFrames[slot].slotIndex = slot;
                    enemyFrames[slot].updateAi(frameTime, this);
                    if (!onlyOneLeft) {
                        enemyFrames[slot].showName = false;
                    }
                }
            }
        }

        // battleMenuState drives this switch: 0 main menu input, 1 and 14 build the player and pet
        // menus, 15 and 16 slide them in, 2 resolves the chosen command, 3 commits it, 4 sends it,
        // 5 and 8 list choices, 9 items, 10 and 11 pick a target, 12 waits, 13 shows a message, 6
        // and 7 play back queued actions.
        stateSwitch:
        switch(battleMenuState) {
        case 0:
            {
                String selected = null;
                if (menuItems.length == 0) {
                    battleMenuState = 1;
                    return;
                }

                if (isKeyDown(4, true)) {
                    // Fire takes the highlighted command. Up and down move the cursor, wrapping at
                    // both ends.
                    selected = menuItems[commandCursor];
                } else if (isKeyDown(0, true)) {
                    --commandCursor;
                    if (commandCursor < 0) {
                        commandCursor = (byte)(menuItems.length - 1);
                    }
                } else if (isKeyDown(1, true)) {
                    ++commandCursor;
                    if (commandCursor >= menuItems.length) {
                        commandCursor = 0;
                    }
                }

                if (selected != null) {
                    if (menuDepth == 0) {
                        playerMenuCursor = commandCursor;
                    } else {
                        focusMenuCursor = commandCursor;
                    }

                    if (selected.equals("攻击")) {
                        if (menuDepth == 0) {
                            playerCommand = -1;
                        } else {
                            focusCommand = -1;
                        }

                        // backupState moves to state 2 and remembers state 0 for a cancelled pick.
                        backupState();
                    } else if (selected.equals("技能")) {
                        battleMenuState = 5;
                        if (menuDepth == 0) {
                            buildRankRows();
                        } else {
                            buildSkillRows();
                        }

                        clearKeys();
                        // An empty skill list shows a notice instead of the list.
                        if (rowValues.length == 0) {
                            battleNotice = "无可用技能";
                            battleMenuState = 13;
                        }
                    } else if (selected.equals("道具")) {
                        itemCursor = 0;
                        playerCommand = -2;
                        battleMenuState = 9;
                        buildVisibleItems();
                        clearKeys();
                        if (choiceItems.length == 0) {
                            battleNotice = "无可用物品";
                            battleMenuState = 13;
                        }
                    } else if (selected.equals("捕捉")) {
                        playerCommand = -5;
                        // Capture is refused while the pet list is full.
                        if (Combatant.petList.size() == Combatant.maxPets) {
                            battleNotice = "宠物栏已满";
                            battleMenuState = 13;
                        } else {
                            backupState();
                        }
                    } else if (selected.equals("逃跑")) {
                        playerCommand = -3;
                        backupState();
                    } else if (selected.equals("防御")) {
                        // Defend is offered only in the focus unit's menu and commits directly.
                        focusCommand = -4;
                        battleMenuState = 3;
                        pendingOwnerIndex = 0;
                    } else if (selected.equals("禁用")) {
                        battleNotice = "当前战斗禁止使用";
                        battleMenuState = 13;
                    }
                } else if (isKeyDown(11, true)) {
                    // chatFormOpen stays true once a chat form has been opened here, so repeated presses
                    // do not stack chat screens.
                    if (!chatFormOpen) {
                        GameScreen2 chatScreen = new GameScreen2((byte)3);
                        chatScreen.showChatForm(false);
                        chatFormOpen = true;
                    }
                } else if (isKeyDown(21, true) && !chatFormOpen) {
                    GameScreen2 chatScreen = new GameScreen2((byte)3);
                    chatScreen.showChatForm(true);
                    chatFormOpen = true;
                }
                break;
            }
        case 1:
            banner = null;
            // In a networked battle without playerCanChoose the menu is skipped and the defend code -4 is
            // committed straight away.
            if (battleId > 0 && !playerCanChoose) {
                battleMenuState = 3;
                pendingOwnerIndex = 0;
                playerCommand = -4;
            } else {
                Vector options = new Vector();
                // playerCommandMask is a mask of hidden player commands: 1 attack, 2 skill, 4 item, 8
                // capture, 16 flee. For example, 5 hides attack and item. Capture also needs
                // player level of at least 11 and a non-PvP battle.
                if ((playerCommandMask & 1) == 0) {
                    options.addElement("攻击");
                }

                if ((playerCommandMask & 2) == 0) {
                    options.addElement("技能");
                }

                if ((playerCommandMask & 4) == 0) {
                    options.addElement("道具");
                }

                if ((playerCommandMask & 8) == 0 && player.level >= 11 && !isPvpMode) {
                    options.addElement("捕捉");
                }

                if ((playerCommandMask & 16) == 0) {
                    options.addElement("逃跑");
                }

                menuItems = new String[options.size()];
                options.copyInto(menuItems);
                battleMenuState = 15;
            }
            break;
        case 2:
            {
                Combatant actor = null;
                int action;
                if (menuDepth == 0) {
                    actor = player;
                    action = playerCommand;
                } else {
                    actor = player.focusUnit;
                    action = focusCommand;
                }

                // result[0] of 1 turns the command into defend, as if the command could not be
                // used.
                int[] result = Combatant.getSkillEffects(actor, action);
                if (result[0] == 1) {
                    battleMenuState = 3;
                    pendingOwnerIndex = 0;
                    actor.setBattleAction(-4);
                    // State 3 commits the chosen code, so the defend code is what it finds there.
                    if (menuDepth == 0) playerCommand = -4; else focusCommand = -4;
                    return;
                }

                // A positive result[2] rejects the command with a message. Otherwise result[3]
                // chooses the target step: 0 picks an enemy, 1 picks an ally, 2 picks an ally with
                // looseTarget passed to findSlot, and 3 and 9 commit directly.
                if (result[2] <= 0) {
                    pickTarget: {
                        switch(result[3]) {
                        case 0:
                            battleMenuState = 10;
                            pendingOwnerIndex = 2;
                            break pickTarget;
                        case 1:
                            battleMenuState = 11;
                            pendingOwnerIndex = 1;
                            break pickTarget;
                        case 2:
                            battleMenuState = 11;
                            pendingOwnerIndex = 1;
                            looseTarget = true;
                            break pickTarget;
                        case 3:
                            battleMenuState = 3;
                            pendingOwnerIndex = 1;
                            // Case 3 lets the focus unit target the player without a pick.
                            player.focusUnit.chooseTarget(player, player.slotIndex, pendingOwnerIndex);
                            break;
                        case 9:
                            battleMenuState = 3;
                            pendingOwnerIndex = 0;
                        }
                    }
                } else {
                    battleNotice = "魔法不足！";
                    battleMenuState = 13;
                }
                break;
            }
        case 3:
            if (menuDepth == 0) {
                player.setBattleAction(playerCommand);
                if (playerCommand > 0) {
                    // Element 3 of the skill vector must be an Integer. It is narrowed to short
                    // when stored into skillTable.
                    Vector skill = Combatant.getSkill(playerCommand);
                    // The skill's element 3 is stored in the player's skill table row at
                    // skillCursor.
                    Combatant.skillTable[skillCursor][2] = (short)((Integer)skill.elementAt(3)).intValue();
                }

                // A faithful focus unit gets its own menu next, state 14 with menuDepth 1,
                // restoring its own cursors.
                if (player.focusUnit != null && player.focusUnit.isFaithful()) {
                    battleMenuState = 14;
                    menuDepth = 1;
                    commandCursor = focusMenuCursor;
                    skillCursor = focusSkillCursor;
                    listTop = 0;
                } else {
                    battleMenuState = 4;
                }
            } else {
                player.focusUnit.setBattleAction(focusCommand);
                battleMenuState = 4;
            }
            break;
        case 4:
            // battleId 0 is a local battle, which plays back at once. Otherwise the command
            // is sent and state 12 only serves chat keys.
            if (battleId == 0) {
                battleMenuState = 6;
            } else {
                // Owner codes are slot + 1, so slot 0 still gives a non-zero code and 0 can mean
                // no owner. They are positive for targetSide 1 and negative for targetSide 2, with
                // 10 added on side 3 or 4. For example, targetSide 2 on side 4 at slot 1 gives
                // -12.
                byte ownerCode = 0;
                int group = player.battleAction;
                int focusGroup = player.focusUnit == null ? 0 : player.focusUnit.battleAction;
                byte focusOwnerCode;
                if (player.targetSide == 1) {
                    if (player.actionTarget.side == 3) {
                        ownerCode = (byte)(player.targetSlot + 1 + 10);
                    } else {
                        ownerCode = (byte)(player.targetSlot + 1);
                    }
                } else if (player.targetSide == 2) {
                    if (player.actionTarget.side == 4) {
                        ownerCode = (byte)(-(player.targetSlot + 1 + 10));
                    } else {
                        ownerCode = (byte)(-(player.targetSlot + 1));
                    }
                }

                if (player.focusUnit != null && player.focusUnit.isFaithful()) {
                    if (player.focusUnit.targetSide == 1) {
                        if (player.focusUnit.actionTarget.side == 3) {
                            focusOwnerCode = (byte)(player.focusUnit.targetSlot + 1 + 10);
                        } else {
                            focusOwnerCode = (byte)(player.focusUnit.targetSlot + 1);
                        }
                    } else if (player.focusUnit.targetSide == 2) {
                        if (player.focusUnit.actionTarget.side == 4) {
                            focusOwnerCode = (byte)(-(player.focusUnit.targetSlot + 1 + 10));
                        } else {
                            focusOwnerCode = (byte)(-(player.focusUnit.targetSlot + 1));
                        }
                    } else {
                        focusOwnerCode = 0;
                    }
                } else {
                    focusOwnerCode = 0;
                }

                // Worked example: with item id 7 and battleAction -2, the low half is 0xFFFE and the
                // packed value is 0x0007FFFE, which is 524286.
                if (player.battleAction == -2) {
                    // item id in the high half, the action code in the low half
                    group = ((Item)choiceItems[itemCursor]).id << 16 | (short)player.battleAction & '\uffff';
                }

                // The command carries the round number plus one; state 12 then waits for the next
                // sync.
                sendCommand(battleId, (short)(scrollSpeed + 1), group, ownerCode, focusGroup, focusOwnerCode);
                battleMenuState = 12;
            }
            break;
        case 5:
            if (isKeyDown(0, true)) {
                --skillCursor;
                if (skillCursor < 0) {
                    skillCursor = (byte)(rowValues.length - 1);
                }
            } else if (isKeyDown(1, true)) {
                ++skillCursor;
                if (skillCursor == rowValues.length) {
                    skillCursor = 0;
                }
            } else if (isKeyDown(10, true)) {
                // Key 10 goes back to the command menu.
                battleMenuState = 0;
            } else if (isKeyDown(9, true) || isKeyDown(4, true)) {
                if (menuDepth == 0) {
                    playerSkillCursor = skillCursor;
                    playerCommand = rowValues[skillCursor];
                } else {
                    focusSkillCursor = skillCursor;
                    focusCommand = rowValues[skillCursor];
                }

                backupState();
            } else if (battleMenuState == 5 && isKeyDown(11, true) && menuDepth == 0) {
                battleMenuState = 8;
                buildHistoryRows();
            }

            index = 0;

            // number keys pick a row directly
            while(true) {
                if (index >= rowValues.length) {
                    break stateSwitch;
                }

                // Digit 1 (key 12) picks row 0, digit 2 row 1, and so on, and confirms at once.
                if (isKeyDown(12 + index, true)) {
                    if (index > rowValues.length) {
                        break stateSwitch;
                    }

                    skillCursor = (byte)index;
                    if (menuDepth == 0) {
                        playerSkillCursor = skillCursor;
                        playerCommand = rowValues[skillCursor];
                    } else {
                        focusSkillCursor = skillCursor;
                        focusCommand = rowValues[skillCursor];
                    }

                    backupState();
                    break stateSwitch;
                }

                ++index;
            }
        case 6:
            // After the last action, the next round's menu opens with the player's cursors
            // restored.
            if (actionIndex == battleActions.size()) {
                actionIndex = 0;
                if (battleId == 0) {
                    ++scrollSpeed;
                }

                listTop = 0;
                battleMenuState = 1;
                commandCursor = playerMenuCursor;
                skillCursor = playerSkillCursor;
                looseTarget = false;
                menuDepth = 0;
                // A non-zero battleResult ends the battle. A local battle reports the player's
                // stats and takes its status from checkStatus, while a networked one uses
                // battleResult itself.
                if (battleResult != 0) {
                    scrollSpeed = 0;
                    int status;
                    if (battleId == 0) {
                        sendPlayerStats();
                        status = checkStatus();
                    } else {
                        status = battleResult;
                    }

                    if (status == 1) {
                        if (!isPvpMode) {
                            if (battleId == 0) {
                                // A beaten monster is hidden. One that is not enabled also gets a
                                // respawn timer of variant * 1000 ms.
                                monsters[battleMonsterIndex].active = false;
                                if (!monsters[battleMonsterIndex].enabled) {
                                    captureTimes.put(new Integer(monsters[battleMonsterIndex].serial), new Integer(monsters[battleMonsterIndex].variant * 1000));
                                }
                            } else {
                                for(index = 0; index < monsters.length; ++index) {
                                    if (monsters[index].serial == defeatedSerial) {
                                        monsters[index].active = false;
                                        if (!monsters[index].enabled) {
                                            captureTimes.put(new Integer(monsters[index].serial), new Integer(monsters[index].variant * 1000));
                                            break;
                                        }
                                    }
                                }
                            }

                            // Status 1 waits 3000 ms, but only outside PvP. Statuses 2 to 4 wait
                            // 5000 ms, and any other status leaves lastSlot as it is.
                            Combatant.lastSlot = 3000;
                        }
                    } else if (status == 2 || status == 3 || status == 4) {
                        Combatant.lastSlot = 5000;
                    }

                    // Any ended battle moves to the loading scene at flowState 51.
                    GameScreen2 resultScreen = new GameScreen2((byte)2);
                    resultScreen.flowState = 51;
                    setScene(resultScreen);
                }
            } else {
                // Each queued entry holds actor side and slot in [0] and [1], and target side and
                // slot in [2] and [3]. Side 1 is enemyUnits, 0 and 2 are both allyUnits, 3 is
                // allyFrames and 4 is enemyFrames. Any other side code leaves the previous actor
                // or a null target.
                int[] action = (int[])battleActions.elementAt(actionIndex);
                if (action[0] == 1) {
                    activeCombatant = enemyUnits[action[1]];
                } else if (action[0] == 0) {
                    activeCombatant = allyUnits[action[1]];
                } else if (action[0] == 2) {
                    activeCombatant = allyUnits[action[1]];
                } else if (action[0] == 3) {
                    activeCombatant = allyFrames[action[1]];
                } else if (action[0] == 4) {
                    activeCombatant = enemyFrames[action[1]];
                }

                Combatant target = null;
                if (action[2] == 1) {
                    target = enemyUnits[action[3]];
                } else if (action[2] == 0) {
                    target = allyUnits[action[3]];
                } else if (action[2] == 2) {
                    target = allyUnits[action[3]];
                } else if (action[2] == 3) {
                    target = allyFrames[action[3]];
                } else if (action[2] == 4) {
                    target = enemyFrames[action[3]];
                }

                // Action code -3 shows the flee banner. Otherwise the actor's title or the skill's
                // description is shown.
                if (action[4] == -3) {
                    banner = "正在逃跑";
                } else if (activeCombatant != null && activeCombatant.title.length() > 0) {
                    banner = activeCombatant.title;
                } else if (action[4] > 0) {
                    banner = Combatant.describeSkill(player, action[4], (byte)0, true);
                } else {
                    banner = "";
                }

                // action[6] of 0 queues a type 2 step toward the target before the effect.
                if (action[6] == 0) {
                    activeCombatant.addPending(Combatant.packAction((byte)2, new Object[]{target}));
                }

                switch(action[4]) {
                case -8:
                    activeCombatant.statusMark = (byte)action[10];
                    break;
                case -7:
                    activeCombatant.addPending(Combatant.packAction((byte)7, new Object[]{String.valueOf(Math.abs(action[12])), new Integer(action[11] == 1 ? 16711680 : 16776960), new Integer(action[12]), new Integer(action[10]), new Integer(255), new Integer(action[13])}));
                }

                // action[5] picks the effect. Types 0 and 1 carry the target and the damage
                // fields, type 2 shows a miss or an empty hit, type 3 changes the target, and 4,
                // 5, 12 and 13 are actor effects.
                switch(action[5]) {
                case 0:
                    activeCombatant.addPending(Combatant.packAction((byte)0, new Object[]{target, new Integer(action[9]), new Integer(action[11]), new Integer(action[14]), new Integer(action[15]), new Integer(action[10])}));
                    break;
                case 1:
                    activeCombatant.addPending(Combatant.packAction((byte)1, new Object[]{target, new Integer(action[9]), new Integer(action[11]), new Integer(action[14]), new Integer(action[15]), new Integer(action[10])}));
                    break;
                case 2:
                    if (action[9] == 1) {
                        target.addFloatText("miss", 255);
                    } else {
                        target.addPending(Combatant.packAction((byte)7, new Object[]{"", new Integer(0), new Integer(0), new Integer(0)}));
                    }

                    if (action[10] <= 6) {
                        activeCombatant.addPending(Combatant.packAction((byte)6, new Object[]{new Byte((byte)action[5]), target, new Integer(action[10])}));
                    }

                    if (action[10] == 15) {
                        activeCombatant.addPending(Combatant.packAction((byte)100, new Object[]{new Integer(2)}));
                        activeCombatant.addPending(Combatant.packAction((byte)9, new Object[]{target}));
                    }
                    break;
                case 3:
                    target.addPending(Combatant.packAction((byte)6, new Object[]{new Byte((byte)action[5]), new Integer(action[14]), new Integer(65280), new Integer(action[15]), new Integer(255)}));
                    break;
                case 4:
                    activeCombatant.addPending(Combatant.packAction((byte)6, new Object[]{new Byte((byte)104), target}));
                    break;
                case 5:
                    activeCombatant.addPending(Combatant.packAction((byte)6, new Object[]{new Byte((byte)105), target, new Integer(action[10]), new Integer(action[9])}));
                    break;
                case 11:
                    break;
                case 12:
                    activeCombatant.addPending(Combatant.packAction((byte)7, new Object[]{String.valueOf(Math.abs(action[12])), new Integer(action[11] == 1 ? 16711680 : 16776960), new Integer(action[12]), new Integer(action[10])}));
                    break;
                case 13:
                    activeCombatant.addPending(Combatant.packAction((byte)6, new Object[]{new Byte((byte)action[5]), new Integer(action[9])}));
                    break;
                default:
                    activeCombatant.addPending(Combatant.packAction((byte)6, new Object[]{new Byte((byte)action[5]), new Integer(action[12]), new Integer(action[13])}));
                }

                // action[7] of 0 adds a pause of 5 and a type 3 step after the effect.
                if (action[7] == 0) {
                    activeCombatant.addPending(Combatant.packAction((byte)100, new Object[]{new Integer(5)}));
                    activeCombatant.addPending(Combatant.packAction((byte)3, (Object[])null));
                }

                // State 7 waits for every unit to finish its queued steps.
                battleMenuState = 7;
            }
            break;
        case 7:
            boolean allDone = true;

            // All four rows must report their steps done before the next action starts.
            for(index = 0; index < allyUnits.length; ++index) {
                if (allyUnits[index] != null && !allyUnits[index].runPending()) {
                    allDone = false;
                }
            }

            for(index = 0; index < enemyUnits.length; ++index) {
                if (enemyUnits[index] != null && !enemyUnits[index].runPending()) {
                    allDone = false;
                }
            }

            for(index = 0; index < allyFrames.length; ++index) {
                if (allyFrames[index] != null && !allyFrames[index].runPending()) {
                    allDone = false;
                }
            }

            for(index = 0; index < enemyFrames.length; ++index) {
                if (enemyFrames[index] != null && !enemyFrames[index].runPending()) {
                    allDone = false;
                }
            }

            if (allDone) {
                ++actionIndex;
                battleMenuState = 6;
            }
            break;
        case 8:
            if (isKeyDown(0, true)) {
                --historyCursor;
                if (historyCursor < 0) {
                    historyCursor = (byte)(rowValues.length - 1);
                }
            } else if (isKeyDown(1, true)) {
                ++historyCursor;
                if (historyCursor == rowValues.length) {
                    historyCursor = 0;
                }
            } else if (isKeyDown(10, true)) {
                battleMenuState = 5;
                if (menuDepth == 0) {
                    buildRankRows();
                } else {
                    buildSkillRows();
                }
            } else if (isKeyDown(9, true) || isKeyDown(4, true)) {
                if (menuDepth == 0) {
                    playerCommand = rowValues[historyCursor];
                } else {
                    focusCommand = rowValues[historyCursor];
                }

                backupState();
            }

            index = 0;

            // number keys pick a row directly
            while(true) {
                if (index >= rowValues.length) {
                    break stateSwitch;
                }

                if (isKeyDown(12 + index, true)) {
                    if (index > rowValues.length) {
                        break stateSwitch;
                    }

                    historyCursor = (byte)index;
                    if (menuDepth == 0) {
                        playerCommand = rowValues[historyCursor];
                    } else {
                        focusCommand = rowValues[historyCursor];
                    }

                    backupState();
                    break stateSwitch;
                }

                ++index;
            }
        case 9:
            if (isKeyDown(0, true)) {
                --itemCursor;
                if (itemCursor < 0) {
                    itemCursor = (byte)(choiceItems.length - 1);
                }
            } else if (isKeyDown(1, true)) {
                ++itemCursor;
                if (itemCursor == choiceItems.length) {
                    itemCursor = 0;
                }
            } else if (isKeyDown(10, true)) {
                battleMenuState = 0;
            } else if (isKeyDown(9, true) || isKeyDown(4, true)) {
                backupState();
            }
            break;
        case 10:
            Combatant[] targets = enemyUnits;
            // activeSide 4 targets enemyFrames and any other value targets enemyUnits. targetSlot
            // is reused as the target cursor and is clamped when the row shrinks.
            if (activeSide == 4) {
                targets = enemyFrames;
            }

            // targetSlot is reset to 0 when the row is shorter than the saved slot.
            if (targetSlot >= targets.length) {
                targetSlot = 0;
            }

            // Only the target under the cursor shows its name; the loop at the top hides the rest
            // each frame.
            targets[targetSlot].showName = true;
            if (isKeyDown(0, true)) {
                targetSlot = findSlot(targets, targetSlot, false, (byte)2);
            } else if (isKeyDown(1, true)) {
                targetSlot = findSlot(targets, targetSlot, false, (byte)1);
            } else if (isKeyDown(3, true)) {
                activeSide = 4;
                // Switching rows falls back to enemyUnits when findSlot returns -1 on
                // enemyFrames.
                if (findSlot(enemyFrames, targetSlot, false, (byte)0) == -1) {
                    targetSlot = findSlot(enemyUnits, targetSlot, false, (byte)0);
                    activeSide = 1;
                }
            } else if (isKeyDown(2, true)) {
                activeSide = 1;
            } else if (isKeyDown(10, true)) {
                targetSlot = 0;
                battleMenuState = prevMenuState;
            } else if (isKeyDown(9, true) || isKeyDown(4, true) || isKeyDown(16, true) || onlyOneLeft) {
                if (menuDepth == 0) {
                    // Capture checks: targets below level 11 always fail. Kind 1 needs a non-zero
                    // petType and kind 2 a non-zero petGrade. Both kinds also fail when the
                    // target's level is above the player's.
                    if (playerCommand == -5) {
                        // Capture is refused below level 11 and, for both kinds, above the
                        // player's level.
                        if (targets[targetSlot].level < 11) {
                            battleNotice = "不能捕捉10级以内的宠物";
                            battleMenuState = 13;
                            return;
                        }

                        if (targets[targetSlot].kind == 1) {
                            if (targets[targetSlot].petType == 0) {
                                battleNotice = "目标不能捕捉";
                                battleMenuState = 13;
                                return;
                            }

                            if (targets[targetSlot].level > player.level) {
                                battleNotice = "不能捕捉等级高于自己的宠物";
                                battleMenuState = 13;
                                return;
                            }
                        } else if (targets[targetSlot].kind == 2) {
                            if (targets[targetSlot].petGrade == 0) {
                                battleNotice = "目标不能捕捉";
                                battleMenuState = 13;
                                return;
                            }

                            if (targets[targetSlot].level > player.level) {
                                battleNotice = "不能捕捉等级高于自己的宠物";
                                battleMenuState = 13;
                                return;
                            }
                        }
                    }

                    player.chooseTarget(targets[targetSlot], targetSlot, pendingOwnerIndex);
                } else {
                    player.focusUnit.chooseTarget(targets[targetSlot], targetSlot, pendingOwnerIndex);
                }

                battleMenuState = 3;
            }
            break;
        case 11:
            targets = allyUnits;
            if (activeSide == 3) {
                targets = allyFrames;
            }

            if (targetSlot >= targets.length) {
                targetSlot = 0;
            }

            // The ally picker works like the enemy picker. Left moves to allyFrames and right back
            // to allyUnits.
            targets[targetSlot].showName = true;
            if (isKeyDown(0, true)) {
                targetSlot = findSlot(targets, targetSlot, looseTarget, (byte)2);
            } else if (isKeyDown(1, true)) {
                targetSlot = findSlot(targets, targetSlot, looseTarget, (byte)1);
            } else if (isKeyDown(2, true)) {
                activeSide = 3;
                if (findSlot(allyFrames, targetSlot, looseTarget, (byte)0) == -1) {
                    targetSlot = findSlot(allyUnits, targetSlot, looseTarget, (byte)0);
                    activeSide = 0;
                }
            } else if (isKeyDown(3, true)) {
                activeSide = 0;
            } else if (isKeyDown(10, true)) {
                targetSlot = 0;
                battleMenuState = prevMenuState;
            } else if (isKeyDown(9, true) || isKeyDown(4, true) || isKeyDown(16, true)) {
                if (menuDepth == 0) {
                    player.chooseTarget(targets[targetSlot], targetSlot, pendingOwnerIndex);
                } else {
                    player.focusUnit.chooseTarget(targets[targetSlot], targetSlot, pendingOwnerIndex);
                }

                battleMenuState = 3;
            }
            break;
        case 12:
            if (isKeyDown(11, true)) {
                if (!chatFormOpen) {
                    GameScreen2 chatScreen = new GameScreen2((byte)3);
                    chatScreen.showChatForm(false);
                    chatFormOpen = true;
                }
            } else if (isKeyDown(21, true) && !chatFormOpen) {
                GameScreen2 chatScreen = new GameScreen2((byte)3);
                chatScreen.showChatForm(true);
                chatFormOpen = true;
            }
            break;
        case 13:
            // Any key closes the notice and returns to the command menu.
            if (anyKeyDown()) {
                battleMenuState = 0;
                clearKeys();
            }
            break;
        case 14:
            banner = null;
            // The pet gets the same treatment: without focusCanChoose in a networked battle it commits
            // defend (-4) without showing its menu.
            if (battleId > 0 && !focusCanChoose) {
                battleMenuState = 3;
                pendingOwnerIndex = 0;
                focusCommand = -4;
            } else {
                Vector options = new Vector();
                // focusCommandMask is the same kind of mask for the pet menu: 1 attack, 2 skill and 32
                // defend.
                if ((focusCommandMask & 1) == 0) {
                    options.addElement("攻击");
                }

                if ((focusCommandMask & 2) == 0) {
                    options.addElement("技能");
                }

                if ((focusCommandMask & 32) == 0) {
                    options.addElement("防御");
                }

                menuItems = new String[options.size()];
                options.copyInto(menuItems);
                battleMenuState = 16;
            }
            break;
        case 15:
            // The menu slides in 8 pixels per frame to 24, three frames. The focus menu uses 12 to
            // 36, also three frames.
            listTop = (short)(listTop + 8);
            if (listTop >= 24) {
                listTop = 24;
                battleMenuState = 0;
            }
            break;
        case 16:
            listTop = (short)(listTop + 12);
            if (listTop >= 36) {
                listTop = 36;
                battleMenuState = 0;
            }
        }

    }

  public static void readFormInput()
  {
    // chatFormOpen is cleared even when the screen is not a Form or the title matches neither case.
    if (chatFormOpen) {
      Displayable current;
      if (((current = display.getCurrent()) instanceof Form)) {
        Form form = (Form)current;
        if (GameScreen2.title != null)
          if (GameScreen2.title.equals("\u53d1\u8d77\u804a\u5929")) {
            String text = ((TextField)form.get(0)).getString().trim();
            int choice = ((ChoiceGroup)form.get(1)).getSelectedIndex();
            chatInput = text;
            chatChoiceIndex = choice;
          }
          else if (GameScreen2.title.equals("\u56de\u590d\u5bc6\u804a")) {
            String text = ((TextField)form.get(0)).getString().trim();
            int choice = ((ChoiceGroup)form.get(1)).getSelectedIndex();
            chatInput = text;
            chatChoiceIndex = choice;
          }
      }
      chatFormOpen = false;
    }
  }

  public final void restart(int newBattleId)
  {
    try
    {
      // The map buffer is dropped and switched off for the battle. loadMap restores it after the
      // next map load.
      stopSound();
      if (bufferEnabled) {
        backBuffer = null;
        bufferReady = false;
        // bufferWasEnabled keeps the flag before it is cleared.
        bufferWasEnabled = bufferEnabled;
        bufferEnabled = false;
        System.gc();
      }
      
      clearKeys();
      Thread.sleep(50L);
    } catch (Exception ignored) {}
    // The player and its focus unit take their battle slots.
    player.enterBattle((byte)2);
    player.setSlot((byte)2);
    if (player.focusUnit != null) {
      player.focusUnit.enterBattle((byte)2);
      player.focusUnit.setSlot((byte)2);
    }
    // The battle opens at state 1, which builds the command menu on its first frame.
    battleMenuState = 1;
    targetSlot = 0;
    listTop = 0;
    commandCursor = 0;
    battleId = newBattleId;
    scrollSpeed = 0;
    playerCanChoose = true;
    focusCanChoose = true;
    if (monsters != null) {
      for (int idx = 0; idx < monsters.length; idx++) {
        // Monsters get one update at battle start.
        monsters[idx].update(frameTime, this);
      }
    }
  }

  /**
   * Lists only equipped items of type 0, keeping itemCursor when it is still in range.
   */
  private static void buildVisibleItems()
  {
    Vector vector = new Vector();
    for (int idx = 0; idx < Combatant.itemList.size(); idx++) {
      Item entry = (Item)Combatant.itemList.elementAt(idx);
      if ((entry.equipped) && (entry.type == 0)) {
        vector.addElement(entry);
      }
    }
    choiceItems = new Object[vector.size()];
    vector.copyInto(choiceItems);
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
    // With no skills the length is 0, so a non-negative skillCursor always resets to 0.
    if (skillCursor >= rowValues.length) {
      skillCursor = 0;
    }
    for (int idx = 0; idx < player.focusUnit.skillIds.length; idx++) {
      short skillId = player.focusUnit.skillIds[idx];
      rowValues[idx] = skillId;
      rowLabels[idx] = (idx + 1 + "." + Combatant.describeSkill(player.focusUnit, rowValues[idx], (byte)1, false));
      int width;
      if ((width = GameScreen2.font.stringWidth("9." + rowLabels[idx]) + 5) > maxRowWidth) {
        maxRowWidth = width;
      }
    }
  }

  private static void buildRankRows() {
    rowValues = new short[Combatant.skillTable.length];
    rowLabels = new String[Combatant.skillTable.length];
    if (skillCursor >= rowValues.length) {
      skillCursor = 0;
    }
    for (int idx = 0; idx < Combatant.skillTable.length; idx++) {
      // Same value as row skillTable[idx][2]-1 of buildHistoryRows. For example, with [4]=20, [1]=5
      // and [2]=3 it gives 18.
      int skillId = Combatant.skillTable[idx][4] - (Combatant.skillTable[idx][1] - Combatant.skillTable[idx][2]);
      rowValues[idx] = ((short)skillId);
      rowLabels[idx] = (idx + 1 + "." + Combatant.describeSkill(player, rowValues[idx], (byte)1, true));
      int width;
      if ((width = GameScreen2.font.stringWidth("9." + rowLabels[idx]) + 5) > maxRowWidth) {
        maxRowWidth = width;
      }
    }
  }

  private static void buildHistoryRows() {
    // skillCursor must be a valid skillTable row; buildRankRows resets it to 0 when it is out of
    // range.
    short rowCount = Combatant.skillTable[skillCursor][1];
    short historyBase = Combatant.skillTable[skillCursor][4];
    // History rows hold historyBase-rowCount+1 up to historyBase. With base 20 and 5 rows they are
    // 16..20, and historyCursor=2 points at 18.
    historyCursor = ((byte)(Combatant.skillTable[skillCursor][2] - 1));
    rowValues = new short[rowCount];
    rowLabels = new String[rowCount];
    // Rows are filled from the last one down, counting the value back from historyBase.
    for (int idx = rowCount; idx > 0; idx--) {
      rowValues[(idx - 1)] = historyBase;
      historyBase = ((short)(historyBase - 1));
      rowLabels[(idx - 1)] = (idx + "." + Combatant.describeSkill(player, rowValues[(idx - 1)], (byte)1, true));
      int width;
      if ((width = GameScreen2.font.stringWidth("9." + rowLabels[(idx - 1)]) + 5) > maxRowWidth) {
        maxRowWidth = width;
      }
    }
  }

  public static void drawMenu(Graphics g, Object[] items, int x, int y, int selectedRow, int mode)
  {
    // Null or empty lists draw nothing. The panel is always centred, with selectedRow used as the
    // selected row.
    if ((items == null) || (items.length <= 0)) {
      return;
    }
    drawMenuPanel(g, items, -1, -1, selectedRow, false);
  }

  private static void drawMenuPanel(Graphics g, Object[] items, int preferredX, int preferredY, int selectedIndex, boolean compactMode)
  {
    // The panel is as wide as the widest string or item name plus 30, with one row per entry.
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
    width += 30;
    int rowHeight = GameScreen2.lineHeight;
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
      // Example: screenHeight 208, y 0 and 14-pixel rows give 188 / 14 = 13 rows, 182 pixels.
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
    // listScroll is worked out from selectedIndex alone on each call. With 5 visible rows,
    // selecting row 7 shows rows 3 to 7.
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
      // The arrows bob between offsets 0 and 5 px, switching every 5 units of frameCount.
      int arrowAnim = (int)(frameCount / 5L) % 2 * 5;
      upArrowY = y + 4 + arrowAnim;
      // The panel widens by cursorSprite.frameWidth(0)+4 only once, even when both arrows show, and
      // is then re-centred.
      width += cursorSprite.frameWidth(0) + 4;
      if (centeredHorizontally) {
        x = (screenWidth - width) / 2;
      }
    }
    if (listScroll + maxVisible < items.length) {
      int arrowAnim = (int)(frameCount / 5L) % 2 * 5;
      downArrowY = y + totalHeight - 4 - arrowAnim;
      if (upArrowY == -1) {
        width += cursorSprite.frameWidth(0) + 4;
      }
      if (centeredHorizontally) {
        x = (screenWidth - width) / 2;
      }
    }
    g.setColor(GameScreen2.colors[4]);
    g.fillRect(x + 2, y + 2, width - 4, totalHeight - 4);
    g.setFont(GameScreen2.font);
    // Each visible row is drawn, with the selected one highlighted and its highlight stretched at
    // the panel's top or bottom row.
    for (int idx = listScroll; idx < listScroll + maxVisible; idx++) {
      if (idx == selectedIndex) {
        g.setColor(GameScreen2.colors[5]);
        int highlightY = y + rowHeight * (idx - listScroll) + 3;
        int highlightH = rowHeight;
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
          (GameScreen2.lineHeight - GameScreen2.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, 0, 16777215);
      } else if ((items[idx] instanceof Item)) {
        Item entry;
        (entry = (Item)items[idx]).drawItem(g, x + 15, y + rowHeight * (idx - listScroll) + 3 +
          (GameScreen2.lineHeight - GameScreen2.fontHeight) / 2, compactMode, false, width - 6, false);
      }
    }

    if (upArrowY != -1) {
      cursorSprite.drawFrame(g, 0, x + width - 4, upArrowY, 24);
    }
    if (downArrowY != -1) {
      cursorSprite.drawFrame(g, 1, x + width - 4, downArrowY, 40);
    }
    // The frame is drawn last, over the rows and arrows.
    GameScreen2.drawPanel(g, x, y, width, totalHeight, false, 0);
  }

  public final byte checkStatus() {
    int enemiesDown = 1;
    int alliesDown = 1;
    for (int idx = 0; idx < enemyUnits.length; idx++) {
      if ((enemyUnits[idx] != null) && (!enemyUnits[idx].isOutOfFight())) {
        enemiesDown = 0;
        break;
      }
    }
    for (int idx = 0; idx < allyUnits.length; idx++) {
      if ((allyUnits[idx] != null) && (!allyUnits[idx].isKnockedOut())) {
        alliesDown = 0;
        break;
      }
    }
    // Checked first, so when both sides are down the result is 1. An enemyUnits array that is all
    // null also counts as defeated. enemyUnits must be non-null.
    if (enemiesDown != 0) {
      return 1;
    }
    if (alliesDown != 0) {
      return 2;
    }
    return 3;
  }

  private static void backupState() {
    // Remembers the state to return to when the target pick is cancelled, then resolves the
    // command in state 2.
    prevMenuState = battleMenuState;
    battleMenuState = 2;
  }

  /**
   * Reads the stream to its end in 64-byte chunks and returns the bytes. Any failure is rethrown
   * unchecked.
   */
  public static byte[] readStream(DataInputStream inputStream) {
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      int offset = 0;
      byte[] buffer = new byte[64];
      int chunkLen;
      while ((chunkLen = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, chunkLen);
      }
      byte[] data = outputStream.toByteArray();
      outputStream.close();
      return data;
    } catch (Throwable thrown) {
      throw GameScreen.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Works on entries 0..2 only: moves non-null entries to the front and orders them by targetSlot
   * ascending.
   */
  private static void sortSlots(Combatant[] slots) {
    // Nulls move to the back, and neighbouring entries swap when out of targetSlot order; the
    // checks after the loop settle the first two.
    for (int idx = 0; idx < 2; idx++) {
      if (slots[idx] == null) {
        slots[idx] = slots[2];
        slots[2] = null;
      } else if ((slots[(idx + 1)] != null) && 
        (slots[idx].targetSlot > slots[(idx + 1)].targetSlot)) {
        Combatant tmp = slots[idx];
        slots[idx] = slots[(idx + 1)];
        slots[(idx + 1)] = tmp;
      }
    }
    if ((slots[0] != null) && (slots[1] != null)) {
      if (slots[0].targetSlot > slots[1].targetSlot) {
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
    if (loose) {
      // Loose search accepts any non-null unit. Strict search also skips knocked-out and
      // special-state units.
      if (teamList[startIndex] != null) {
        resultIndex = (byte)startIndex;
      }
    } else if ((teamList[startIndex] != null) && 
      (!teamList[startIndex].isKnockedOut()) && (!teamList[startIndex].isSpecialState())) {
      resultIndex = (byte)startIndex;
    }
    // Direction 0 keeps the start slot when it qualifies, and otherwise searches from slot 0. For
    // [null, A, B] with A knocked out, that gives 2.
    if (direction == 0) {
      if (resultIndex == startIndex) {
        return resultIndex;
      }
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
    // Direction 2 searches downward to 0, and the others search upward to the end. -1 means no
    // unit qualified.
    for (; direction != 1 && direction != 0 ? cursor >= 0 : cursor < teamList.length; cursor += step) {
      if (teamList[cursor] != null) {
        if (loose) {
          return (byte)cursor;
        }
        if ((!teamList[cursor].isKnockedOut()) && (!teamList[cursor].isSpecialState()))
        {
          return (byte)cursor;
        }
      }
    }

    return resultIndex;
  }

  public static void sendRequest(byte requestType, int targetId)
  {
    int taskKind = -1;
    String label = "";
    switch (requestType) {
    case 100: 
      taskKind = 8;
      label = "\u8bad\u7ec3\u751f\u6d3b\u6280\u80fd";
      break;
    case 105: 
      taskKind = 9;
      break;
    case 85: 
      taskKind = 30;
      break;
    case 117: 
      taskKind = 26;
      break;
    case 111: 
      taskKind = 27;
      break;
    case 122: 
      taskKind = 28;
      break;
    case 125: 
      taskKind = 29;
      break;
    case 57: 
      taskKind = 45;
      break;
    case 68: 
      taskKind = 44;
      break;
    case -114: 
      taskKind = 39;
    }
    // Unlisted request types leave taskKind at -1, so nothing is sent.
    if (taskKind > 0) {
      startScriptTask(taskKind, targetId, label);
    }
  }

  /**
   * Queues a script task of kind taskKind for targetId. A missing script is requested first, and
   * the task then waits at level 3 until it arrives.
   */
  public static void startScriptTask(int taskKind, int targetId, String label) {
    ItemTemplate task = new ItemTemplate(taskKind, 3, 0);
    task.values[0] = targetId;
    task.values[1] = 0;
    task.values[2] = 0;
    task.payload = new String[] { label };
    int category;
    if (!actionQueue.hasTask(category = task.getScriptId(), false)) {
      requestScript((short)category);
    }
    addTask(task);
  }

  public static void queueBattle(int monsterIndex)
  {
    // Only existing monsters are selectable. The index must lie within monsters.
    if (monsters[monsterIndex] != null) {
      // A type 5 task starts the battle with that monster on the next map frame.
      ItemTemplate task = new ItemTemplate(5, 1, 0);
      task.values[0] = monsterIndex;
      addTask(task);
    }
  }

  /**
   * Ends a battle: every unit's battle state is reset, the rows are rebuilt with only the player,
   * and battleId returns to -1.
   */
  public final void resetState() {
    bufferReady = false;
    int idx = 0;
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
    if (isPvpMode) {
      GameScreen.player.barsVisible = true;
    }
    enemyUnits = null;
    bufferReady = false;
    battleId = -1;
    rowValues = null;
    rowLabels = null;
    isPvpMode = false;
    duelRequestId = 0;
  }

  protected final void hideNotify() {}

  protected final void showNotify()
  {
    // During a battle, showing the canvas again removes the first type 32 task.
    if (battleId != -1) {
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

   // Drops the map back buffer, so the next frame that meets every condition in run builds a new
   // one around the camera.
   public static void resetView() {
      bufferReady = false;
      backBuffer = null;
   }

   // After a reconnect (reply 10) the map key and position the server names, read into the
   // reconnect screen, are loaded again from the package still held, as on entering the world.
   // When a refused try has cleared the session, a type 0 task fetches the map as a portal does.
   public static void reloadMap() {
      GameScreen2 scene = currentScene;
      // The high bits of the key name the package. Example: key 0x23 is package 2 layer 3, loaded
      // at once when package 2 is held.
      if (((scene.targetMapKey >> 4) & 0xFFF) == packageId) {
         currentMapKey = scene.targetMapKey;
         loadMap(scene.targetMapKey & 0xF, scene.spawnX, scene.spawnY, scene.spawnInTiles);
      } else {
         addTaskWithFlag(scene.targetMapKey, scene.spawnX, scene.spawnY, scene.spawnInTiles);
      }
   }

   // Puts the camera back over the player after a jump on the same map.
   public static void refreshView() {
      clampCamera();
   }

   // A freshly loaded map starts with a new back buffer.
   public static void initView() {
      resetView();
   }

   // No sound player is held anywhere in the game, so there is nothing to stop.
   public static void stopSound() {
   }

   // Keys held while the MIDlet is paused never report their release, so none is kept.
   public static void pause() {
      stopSound();
      clearKeys();
   }

   // A key pressed while the previous screen was up does not act on the new one.
   public static void resume() {
      clearKeys();
   }

   // Stops all activity of the session left: sound, the map, the other players and objects, the
   // team, the tasks and a battle; the next session starts with a new player, without the last
   // one's pet.
   public static void stopAll() {
      stopSound();
      resetSession();
      instance.resetState();
      createPlayer(100, 100);
   }

   public static void shutdown() {
      stopSound();
      resetView();
   }

   // Before a PvE battle: sound stops and the battle sprites are loaded.
   public static void prepareBattle() {
      stopSound();
      loadUiSprites();
   }

   // The accepted PK opponent is kept; the server then starts the battle with reply 65.
   public static void enterDuel(int opponent) {
      opponentId = opponent;
   }

   // A pending scene transition is shown at once by drawing a frame.
   public static void beginTransition() {
      instance.repaint();
      instance.serviceRepaints();
   }

   // True while a server connection is open and not cut.
   public static boolean isOnline() {
      return GameScreen2.activeConnection != null && !GameScreen2.activeConnection.offline;
   }
}
