package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   public static GameScreen instance;
   public static Display display;
   public static GameScreen2 currentScene;
   private static boolean initialized;
   public static long lastUpdateTime;
   private static short tickCount;
   public static long frameTime;
   public static EventManager eventManager;
   public static Player player;
   public static Vector pendingMessages = new Vector();
   public static int currentStage = -1;
   public static String statusText = "";
   public static boolean gameOver = false;
   private static byte loadStep;
   public static short tileWidth;
   public static short tileHeight;
   public static short cameraX;
   public static short cameraY;
   public static short mapWidth;
   public static short mapHeight;
   public static short screenWidth;
   public static short screenHeight;
   private static short focusX;
   private static short focusY;
   public static Hashtable loadedImages = new Hashtable();
   public static Hashtable loadedData = new Hashtable();
   private static int tickCounter;
   private static boolean needsLayout;
   public static boolean connected;
   private static byte[][] mapLayers;
   public static short prioritySetting = 0;
   private static boolean debugMode = false;
   private static boolean suppressAutoMove = false;
   public static boolean autoMoveDisabled = false;
   public static short soundVolume = 0;
   public static short vibrationLevel = 0;
   public static short[] slotBuffer = new short[10];
   public static int fontSize = 10;
   public static byte renderMode = 3;
   private static byte maxVisibleItems = 5;
   public static int highlightColor = 16776960;
   private static short[][] tileMap;
   private static int counter;
   public static int mapColumns;
   public static int mapRows;
   private static int timeoutMillis = 1000;
   private static byte[] mapData;
   public static short currentMapKey = -1;
   public static String currentMapName = "";
   public static short formatVersion = -1;
   private static byte selectedSlot = -1;
   public static byte hoverIndex = -1;
   public static byte pressedIndex = -1;
   public static byte dragIndex = -1;
   public static byte menuPage = 0;
   private static byte menuDepth = 0;
   private static short[][] npcPositions = null;
   public static TeamMember[] teamSlots = null;
   public static TeamMember[] guildMembers = null;
   public static Hashtable nameCache = new Hashtable();
   private static Hashtable portalTable = new Hashtable();
   private static String[] regionLabels = new String[]{" [自由地区]", " [安全地区]", " [争夺地区]"};
   private static short[][] regionBounds = null;
   private static String[] regionNames = null;
   static int selectedIndex = -1;
   private static int scrollOffset = 0;
   public static boolean mapEnabled = false;
   public static boolean needsRepaint = false;
   public static String pendingTitle = null;
   private static String[] mainMenuItems = new String[]{GameScreen2.commandLabels[19], GameScreen2.commandLabels[14], "", GameScreen2.commandLabels[1], "", "", "", "地图开关", "", "改变称号", GameScreen2.commandLabels[20], GameScreen2.commandLabels[4]};
   private static String[] limitedMenuItems = new String[]{GameScreen2.commandLabels[19], "", "", "", "", "", "", "地图开关", "", "改变称号", GameScreen2.commandLabels[20], ""};
   private static int[][] minimapMarkers = null;
   private static int[] statusColors = new int[]{16711680, 16740864, 16776960, 65280, 8421504};
   private static short[] pathNodes = null;
   private static int pathLength = 0;
   private static byte[] keyIndexMap = new byte[]{-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
   private static int[] experienceTable = new int[]{1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349};
   public static Image backBuffer = null;
   public static boolean bufferReady = false;
   private static int bufferOffsetX;
   private static int bufferOffsetY;
   private static int bufferWidth;
   private static int bufferHeight;
   private static int tileCacheWidth = 64;
   private static int tileCacheHeight = 64;
   private static int cacheOriginX;
   private static int cacheOriginY;
   private static int cacheColumn;
   private static int cacheRow;
   private static Hashtable tileImageCache = null;
   private static Hashtable tileFlagCache = null;
   private static SpriteSheet[] mapSprites = null;
   private static boolean mapReady = false;
   public static SpriteSheet[] armies = new SpriteSheet[5];
   public static SpriteSheet[] genderSprites = new SpriteSheet[2];
   public static SpriteSheet cursorSprite;
   public static SpriteSheet markerSprite;
   public static Hashtable drawableById = new Hashtable();
   public static Vector drawableList = new Vector();
   public static Hashtable npcTable = new Hashtable();
   public static Hashtable itemTable = new Hashtable();
   public static boolean tablesLoaded = false;
   public static SpriteSheet effectSprite = null;
   public static SpriteSheet iconSprite = null;
   private static SpriteSheet selectionSprite;
   private static SpriteSheet outlineSprite = null;
   public static SpriteSheet npcSprite = null;
   public static byte[] notificationFlags = new byte[3];
   private static String[] notificationLabels = new String[]{"新邮件", "新信息", "背包满"};
   public static byte[] channelTypes = new byte[]{1, 1, 1, 2, 2, 2, 2, 2};
   public static byte[] channelColorIndex = new byte[]{3, 7, 8, 5, 15, 13, 4, 9};
   public static boolean[] channelEnabled = new boolean[]{true, true, true, true, true, true, false, true};
   public static Vector inbox = new Vector();
   public static Vector outbox = new Vector();
   private static String[] logLines = null;
   private static boolean needsRestore = false;
   private static int chatScroll;
   private static int chatLine;
   private static int chatCount;
   public static int chatCursor;
   public static Vector recentMessages = new Vector(5);
   public static final String[] CHANNEL_TAGS = new String[]{"[世界]", "[地区]", "[公会]", "[团队]", "[小队]", "[圈]", "[系统]", "[私聊]"};
   private static int chatLineHeight;
   static long keyState;
   static long frameKeyState;
   public static boolean inTeam;
   public static boolean isTeamLeader;
   public static byte teamMode;
   public static int teamTargetId;
   public static int teamInviteId;
   public static Vector teamMembers;
   public static boolean showNames;
   public static boolean showEffects;
   private static TeamMember localMember;
   public Player[] visiblePlayers = null;
   public Player[] activeSlots = null;
   public Player[] partySlots = new Player[3];
   public Player[] targetSlots = new Player[3];
   private static String[] optionLabels;
   public static byte dialogType;
   public static byte dialogResult;
   public static int inputFieldIndex;
   public static int inputCursor;
   public static boolean inputActive;
   private static int[] listX;
   private static int[] listY;
   private static int[] listWidth;
   private static int[] listHeight;
   private static boolean[] listVisible;
   private static int[] listSelection;
   private static String[] listTitles;
   private static int[] scrollPositions;
   private static int[] scrollLimits;
   private static int[] scrollSteps;
   private static boolean[] scrollEnabled;
   private static String[] tabLabels;
   private static byte tabIndex;
   private static byte tabCount;
   public static short tabScroll;
   private static byte shopPage;
   private static byte shopRow;
   private static byte shopColumn;
   private static byte shopMode;
   private static byte shopTab;
   private static byte shopFocus;
   private static int shopScroll;
   private static int shopCount;
   private static byte tradeStep;
   private static byte tradeSlot;
   private static byte tradeState;
   public static short tradeAmount;
   private static OverlayView overlay;
   public static boolean soundEnabled;
   public static boolean vibrateEnabled;
   private static byte skillIndex;
   private static boolean skillLocked;
   private static byte skillRow;
   private static byte skillColumn;
   private static int skillScroll;
   private static int skillCount;
   private static Player targetPlayer;
   private static int targetX;
   private static int targetY;
   private static String[] promptLines;
   private static short[] promptValues;
   private static String promptText;
   private static Object[] promptArgs;
   public static String lastError;
   private static boolean promptVisible;
   private static int promptScroll;
   private static int promptHeight;
   private Vector drawQueue = new Vector();

   static {
      String[] priorityLabels = new String[]{"关闭", "普通", "优先"};
      // Two font lines plus 2 pixels, so a 12-pixel font gives 26. This reads GameScreen2.font
      // during class setup, so that class must be ready first, as it must for the menu arrays
      // built from GameScreen2.commandLabels.
      chatLineHeight = (GameScreen2.font.getHeight() << 1) + 2;
      new Random(System.currentTimeMillis());
      new Hashtable();
      inTeam = false;
      isTeamLeader = false;
      teamMode = 2;
      teamTargetId = -1;
      teamInviteId = -1;
      teamMembers = new Vector();
      new Vector();
      new Vector();
      new Vector();
      showNames = true;
      showEffects = true;
      localMember = new TeamMember((byte)1);
      byte[] defaultOptions = new byte[]{1, 2};
      optionLabels = null;
      dialogType = -1;
      dialogResult = -1;
      inputFieldIndex = -1;
      inputCursor = 0;
      inputActive = false;
      tabScroll = 0;
      shopPage = 0;
      shopRow = 0;
      shopColumn = 0;
      shopMode = 0;
      shopTab = 0;
      shopFocus = 0;
      tradeState = 0;
      tradeAmount = 0;
      skillIndex = 0;
      skillLocked = false;
      skillRow = 0;
      skillColumn = 0;
      skillCount = 0;
      promptScroll = 0;
   }

   public static void applySettings() {
      // Indices 2 to 9 of slotBuffer hold the settings. A priority outside 0..2 falls back to 0.
      prioritySetting = slotBuffer[2] >= 0 && slotBuffer[2] <= 2 ? slotBuffer[2] : (short)0;
      debugMode = slotBuffer[3] == 1;
      suppressAutoMove = autoMoveDisabled = slotBuffer[4] == 1;
      soundVolume = slotBuffer[6];
      vibrationLevel = slotBuffer[7];
      if(slotBuffer[8] == 0) {
         // Zero means unset and selects mode 3. Any other value is used as is.
         renderMode = 3;
      } else {
         renderMode = (byte)slotBuffer[8];
      }

      if(slotBuffer[9] == 0) {
         maxVisibleItems = 5;
         return;
      }

      // Values 1 to 4 select 5, 10, 15 or 20 visible items. Any other value leaves the current
      // count unchanged.
      switch(slotBuffer[9]) {
      case 1:
         maxVisibleItems = 5;
         return;
      case 2:
         maxVisibleItems = 10;
         return;
      case 3:
         maxVisibleItems = 15;
         return;
      case 4:
         maxVisibleItems = 20;
         break;
      default:
         break;
      }
   }

   public static TeamMember findTeamMember(int id) {
      TeamMember found = null;
      // Linear search that returns the first entry with this id, or null when none matches.
      for(int i = 0; i < teamMembers.size(); i++) {
         TeamMember member;
         if((member = (TeamMember)teamMembers.elementAt(i)).id == id) {
            found = member;
            break;
         }
      }

      return found;
   }

   public static void updateTeamMember(TeamMember update) {
      TeamMember member;
      // An existing entry is updated in place so every holder of it sees the change. Position, map
      // and path are kept, because only status, active, name, level, player and health are copied.
      if((member = findTeamMember(update.id)) != null) {
         member.status = update.status;
         member.active = update.active;
         member.name = update.name;
         member.level = update.level;
         member.player = update.player;
         member.health = update.health;
         return;
      }

      // An unknown id is appended, so list order is arrival order.
      teamMembers.addElement(update);
   }

   public static void resetMember(TeamMember target, TeamMember source) {
      // A member on a map other than the current one is detached instead of reset. While
      // currentMapKey is -1, this applies to every member on a real map.
      if(source.mapId != currentMapKey) {
         detachMember(source.id);
         return;
      }

      target.status = 0;
      target.active = false;
      target.x = source.x;
      target.y = source.y;
      target.targetX = source.targetX;
      target.targetY = source.targetY;
      target.mapId = source.mapId;
      target.path = null;
   }

   // Moves an active third member ahead of an inactive second one.
   public static void reorderTeam() {
      if(teamMembers.size() >= 3) {
         TeamMember first = (TeamMember)teamMembers.elementAt(0);
         TeamMember second = (TeamMember)teamMembers.elementAt(1);
         TeamMember third = (TeamMember)teamMembers.elementAt(2);
         if(!second.active && third.active) {
            teamMembers.removeAllElements();
            teamMembers.addElement(first);
            teamMembers.addElement(third);
            teamMembers.addElement(second);
         }
      }
   }

   public static void moveMember(TeamMember member, short mapId, int x, int y) {
      member.mapId = mapId;
      member.x = x;
      member.y = y;
      // -1 marks no pending target, and the route in progress is dropped.
      member.targetX = -1;
      member.targetY = -1;
      member.path = null;
      // The local player's own position is never written here.
      if(member.player != null && member.id != player.id) {
         member.player.posX = (short)x;
         member.player.posY = (short)y;
      }
   }

   public static void moveActiveMembers(short mapId, int x, int y) {
      for(int i = 0; i < teamMembers.size(); i++) {
         TeamMember member;
         if((member = (TeamMember)teamMembers.elementAt(i)).active) {
            moveMember(member, mapId, x, y);
         }
      }
   }

   // Each active member follows the one before it in the team list.
   private static void followLeader() {
      // Precondition: teamMembers is not empty, otherwise elementAt(0) throws.
      TeamMember leader = (TeamMember)teamMembers.elementAt(0);
      // When we lead, the head entry tracks our own position. When someone else leads from another
      // map, nobody follows this tick.
      if(isTeamLeader) {
         leader.x = player.posX;
         leader.y = player.posY;
      } else if(leader.mapId != currentMapKey) {
         return;
      }

      for(int i = 1; i < teamMembers.size(); i++) {
         TeamMember member;
         if((member = (TeamMember)teamMembers.elementAt(i)).active) {
            member.path = null;
            if(member.mapId == leader.mapId && leader.mapId != -1) {
               Object target = null;
               int step = 0;
               int[] point;
               byte direction;
               if(leader.id == player.id) {
                  point = player.trailPoint();
                  direction = player.direction;
               } else {
                  point = leader.trailPoint();
                  direction = leader.direction;
               }

               if(member.id == player.id) {
                  int offsetX = 0;
                  int offsetY = 0;
                  int dx;
                  int dy;
                  // Squared distance is compared with half the screen width squared, which avoids
                  // a square root. At the starting width of 128 the limit is 64 * 64 = 4096, so
                  // more than 64 pixels away triggers the jump.
                  if((dx = player.posX - point[0]) * dx + (dy = player.posY - point[1]) * dy > screenWidth / 2 * (screenWidth / 2)) {
                     // Too far behind: jump straight to the followed position.
                     player.posX = (short)point[0];
                     player.posY = (short)point[1];
                     player.direction = direction;
                     if(player.frames != Player.idleFrames[direction]) {
                        player.frames = Player.idleFrames[direction];
                     }

                     // The cached path and back buffer describe the old position, so both are
                     // dropped and the view is rebuilt.
                     Player.cachedPath = null;
                     bufferReady = false;
                     backBuffer = null;
                     refreshView();
                  } else if(player.stepToward(point[0], point[1])) {
                     if(player.frames != Player.idleFrames[player.direction]) {
                        player.frames = Player.idleFrames[player.direction];
                     }
                  } else if(player.frames != Player.walkFrames[player.direction]) {
                     player.frames = Player.walkFrames[player.direction];
                  }
               } else if(member.stepToward(point[0], point[1])) {
                  if(member.frames != Player.idleFrames) {
                     member.setFrames(Player.idleFrames);
                  }
               } else if(member.frames != Player.walkFrames) {
                  member.setFrames(Player.walkFrames);
               }

               // The next active member follows this one, forming a chain down the list.
               leader = member;
            } else if(leader.mapId != -1) {
               // A member on a different map is put onto the followed member's map and position.
               // It does not become the next one followed, and nothing moves while that map is -1.
               moveMember(member, leader.mapId, leader.x, leader.y);
            }
         }
      }
   }

   public static TeamMember findCachedMember(int id) {
      // Looks up drawableById by boxed id. An entry there that is not a TeamMember throws
      // ClassCastException.
      return (TeamMember)drawableById.get(new Integer(id));
   }

   public GameScreen() {
      super(false);
      setFullScreenMode(true);
      instance = this;
      // 128 by 128 is only the starting size. A focus of -1 means no focus point.
      screenWidth = 128;
      screenHeight = 128;
      focusX = -1;
      focusY = -1;
      byte[] data;
      // A missing record leaves the first login label unchanged. A blank saved account selects the
      // registration label.
      if((data = loadRecord("itimes_data", (byte)1)) != null) {
         if((GameScreen2.savedAccount = bytesToString(data)) != null && GameScreen2.savedAccount.trim().length() > 0) {
            GameScreen2.loginLabels[0] = "快速进入";
         } else {
            GameScreen2.loginLabels[0] = "快速注册";
         }
      }

      currentScene = new GameScreen2((byte)0);
   }

   public static void initGame() {
      // Any exception silently skips the remaining steps, so player may stay unset. Sprites must
      // be loaded before createPlayer, which uses genderSprites[0].
      try {
         GameScreen2.loadResources();
         loadBaseSprites(true);
         loadMapSprites();
         createPlayer(100, 100);
      } catch (Exception e) {
      }
   }

   public static void createPlayer(int x, int y) {
      // Slot 0 of activeSlots holds the player, and instance must already exist.
      player = new Player(genderSprites[0], (short)x, (short)y);
      instance.activeSlots = new Player[]{player, null, null};
   }

   public static void releaseMapSprites() {
      selectionSprite = null;
      markerSprite = null;
      outlineSprite = null;
   }

   public static void loadBaseSprites(boolean withGender) {
      if(withGender) {
         genderSprites[0] = loadSprite("_m");
         genderSprites[1] = loadSprite("_f");
      }

      // Slot 2 of armies is not filled here.
      armies[0] = loadSprite("n");
      armies[1] = loadSprite("a");
      armies[3] = loadSprite("m");
      armies[4] = loadSprite("i");
      npcSprite = loadSprite("p");
      cursorSprite = loadSprite("b");
      GameScreen2.corners = loadSprite("g");
   }

   public static void loadUiSprites() {
      iconSprite = loadSprite("c");
      effectSprite = loadSprite("e.p");
      Player.portraitSprites[0] = loadSprite("dm");
      Player.portraitSprites[1] = loadSprite("df");
   }

   public static void loadMapSprites() {
      selectionSprite = loadSprite("s");
      outlineSprite = loadSprite("o");
      markerSprite = loadSprite("!");
   }

   public static void resetSession() {
      GameScreen2.loggedIn = false;
      instance.resetView();
      pendingMessages.removeAllElements();
      clearMapCache();
      mapLayers = null;
      regionBounds = null;
      mapSprites = null;
      npcPositions = null;
      formatVersion = -1;
      // currentMapKey is reset before resetTeam runs, so resetMember treats every member on a real
      // map as off-map.
      currentMapKey = -1;
      pathNodes = null;
      pathLength = 0;
      teamSlots = null;
      tileMap = null;
      portalTable.clear();
      minimapMarkers = null;
      loadedImages.clear();
      loadedData.clear();
      // This must run before drawableById is cleared, since it finds the cached members there.
      resetTeam();
      drawableById.clear();
      drawableList.removeAllElements();
      npcTable.clear();
      tablesLoaded = false;
      itemTable.clear();
      scrollOffset = 0;
      mapEnabled = false;
      needsRepaint = false;
      inbox.removeAllElements();
      outbox.removeAllElements();
      logLines = null;
      needsRestore = false;
      GameScreen2.pendingData = null;
      backBuffer = null;
      if(eventManager != null) {
         EventManager events = eventManager;
         for(int i = 0; i < events.ids.length; i++) {
            events.types = EventManager.removeAt(events.types, i);
            events.values = EventManager.removeAt(events.values, i);
            events.durations = EventManager.removeAt(events.durations, i);
            for(int j = i; j < events.ids.length - 1; j++) {
               events.ids[j] = events.ids[j + 1];
            }

            short[] ids = new short[events.ids.length - 1];
            System.arraycopy(events.ids, 0, ids, 0, events.ids.length - 1);
            events.ids = ids;
            events.startTimes = EventManager.removeAt(events.startTimes, i);
            events.endTimes = EventManager.removeAt(events.endTimes, i);
            events.icons = EventManager.removeAt(events.icons, i);
            events.labels = EventManager.removeAt(events.labels, i);
         }
      }

      for(int i = 0; i < notificationFlags.length; i++) {
         notificationFlags[(byte)i] = 0;
      }

      // Blocks the calling thread for about a second after requesting a collection.
      System.gc();

      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }
   }

   public static void resetTeam() {
      needsRepaint = false;
      inTeam = false;
      isTeamLeader = false;
      teamMode = 2;
      teamTargetId = -1;
      teamInviteId = -1;
      for(int i = 0; i < teamMembers.size(); i++) {
         TeamMember member;
         TeamMember cached;
         // Cached drawables are reset from their team entries before the list is emptied.
         if((cached = findCachedMember((member = (TeamMember)teamMembers.elementAt(i)).id)) != null) {
            resetMember(cached, member);
         }
      }

      teamMembers.removeAllElements();
      if(player != null) {
         Player.needsRefresh = true;
      }
   }

   public static void clearKeys() {
      // Both are cleared so no held or latched key carries over.
      frameKeyState = 0L;
      keyState = 0L;
   }

   private static int mapGameAction(int keyCode) {
      // While an input field is focused, digit keys yield no game action, so keys such as 2, 4, 6
      // and 8 type instead of also steering. They still reach mapNumericKey.
      if(inputFieldIndex >= 0 && keyCode >= 48 && keyCode <= 57) {
         return -1;
      }

      int gameAction;
      // MIDP game actions become slots 0 to 8 in this order: UP, DOWN, LEFT, RIGHT, FIRE, then
      // GAME_A to GAME_D.
      if((gameAction = instance.getGameAction(keyCode)) == 1) {
         return 0;
      }
      if(gameAction == 6) {
         return 1;
      }
      if(gameAction == 2) {
         return 2;
      }
      if(gameAction == 5) {
         return 3;
      }
      if(gameAction == 8) {
         return 4;
      }
      if(gameAction == 9) {
         return 5;
      }
      if(gameAction == 10) {
         return 6;
      }
      if(gameAction == 11) {
         return 7;
      }
      if(gameAction == 12) {
         return 8;
      }
      return -1;
   }

   private static int mapNumericKey(int keyCode) {
      switch(keyCode) {
      // These two negative codes take slots 10 and 9, '#' and '*' take 21 and 22, and '0' to '9'
      // take 11 to 20. Any other code is ignored.
      case -7:
         return 10;
      case -6:
         return 9;
      case 35:
         return 21;
      case 42:
         return 22;
      default:
         if(keyCode >= 48 && keyCode <= 57) {
            return 11 + (keyCode - 48);
         }
         return -1;
      }
   }

   // Each key owns two bits: both are set on press, the upper one is cleared on release.
   protected final void keyPressed(int keyCode) {
      // Exceptions are swallowed so that a failed step, such as player still being null, never
      // leaves the key handler.
      try {
         int action = mapGameAction(keyCode);
         if(currentScene == null && (player.state == 1 || player.state == 0)) {
            System.currentTimeMillis();
         }

         if(action >= 0) {
            // Release clears only the upper bit, so the lower bit keeps a tap that was pressed and
            // released between two frames visible until it is consumed or clearKeys runs.
            keyState |= 3L << (action << 1);
         }

         int key;
         if((key = mapNumericKey(keyCode)) >= 0) {
            // Numeric slots 9 to 22 sit above the nine action slots, so the highest mask is 3L <<
            // 44 and every key fits in one long. Key '5' (53) maps to 16, which is bits 32 and 33.
            keyState |= 3L << (key << 1);
         }
      } catch (Exception e) {
      }
   }

   protected final void keyReleased(int keyCode) {
      try {
         int action;
         if((action = mapGameAction(keyCode)) >= 0) {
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
      long mask = 3L << (key << 1);
      // This tests the per-frame snapshot but consumes from the live state. Later checks in the
      // same frame still see the key, and it only disappears once frameKeyState is next taken from
      // keyState.
      boolean down = (frameKeyState & mask) != 0L;
      if(consume && down) {
         keyState &= ~mask;
      }

      return down;
   }

   public static final boolean anyKeyDown() {
      // Only the snapshot is read, so a key pressed after frameKeyState was last set is not
      // reported yet.
      if(frameKeyState != 0L) {
         return true;
      }
      return false;
   }
}
