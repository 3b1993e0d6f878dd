package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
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
import javax.microedition.midlet.MIDlet;
import pip.iTimesMIDlet;

public final class GameScreen2 implements Runnable, CommandListener {

    /**
     * 常用字体元素: the shared font, whose metrics also set the horizontal placement of the menu
     * title.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    /**
     * Height of one text line, the height of the small plain system font like fontHeight; static
     * fields initialise in order, so font is set before cjkCharWidth below reads it.
     */
    public static final int lineHeight = fontHeight;
    /**
     * Width of a single CJK glyph in the shared font, added as a left margin when the menu screen
     * centres its first label, used to size the message tabs to their text; drawMenu rounds menu
     * widths to whole multiples of it. Depends on font having been assigned above, because static
     * initialisers run in source order.
     */
    public static final int cjkCharWidth = font.charWidth('\u767d');
    public static final int TAB_HEIGHT;
    public static final int headerHeight;
    public int state;
    /**
	 * Holds received Packet objects in arrival order; processPackets always takes the element at
	 * index 0, so packets are handled first in, first out.
	 */
    public static Vector messageQueue;
    /**
     * Time, in milliseconds, at which the current splash image first appeared; advanceStage
     * compares the clock against it.
     */
    private long stageStartTime;
    /**
     * Image drawn for this screen; it stays null if loading the resource throws an IOException.
     */
    Image backgroundImage = null;
    /**
	 * Server address chosen last; null means connectToServer tries every entry of groupAddresses in
	 * order.
	 */
    private static String connectInfo;
    /**
     * Number of reconnect attempts so far, shared by all screens; a type 5 screen increments it,
     * connect gives up once it exceeds 3, and showLoadingScreen resets it to 0.
     */
    private static int retryCount;
    /**
     * When set, a failed connect opens a reconnect screen instead of returning to the menu; type 5
     * screens and showLoadingScreen clear it.
     */
    public static boolean inSession;
    /**
     * One-shot guard, so connect does real work at most once for each screen instance.
     */
    private boolean connectStarted = false;
    String[] labels = null;
    public static final String[] characterOptions;
    int labelX;
    int labelY;
    /*
	 * 主选单列表
	 */
    public static final String[] menuLabels;
    private static String[] loginTexts;
    public static final String[] commandLabels;
    static final String[] menuCategories;
    static final String[][] menuEntries;
    /**
     * Type code passed to the constructor; showLoadingScreen reads it to detect that the menu
     * (type 1) is already showing.
     */
    public byte screenType;
    /**
     * Set alongside each move into a waiting state, for example before state 17 or before the jump
     * to nextState.
     */
    public String statusText = "";
    /**
     * Index into menuLabels for state 0; it wraps at both ends, so it always stays within
     * 0..menuLabels.length - 1.
     */
    public int menuIndex;
    /**
     * Current state of the screen flow, switched on by handleInput. Each case either waits for
     * keys, builds a form once, or starts the worker and then only watches key 10.
     */
    public int flowState;
    int gridColumn;
    int gridWidth;
    int gridHeight;
    /**
     * Scroll offset in pixels for states 7 and 8. It is kept between 0 and the text height minus
     * the visible height.
     */
    int textScroll;
    int pageSize;
    public static String errorSuffix;
    public static String[] serverNames;
    public boolean busy2 = false;
    /**
     * Request id of the last packet sent while this screen was current, written by sendCommand.
     * The script engine matches reply 108 and errors with it.
     */
    int lastRequestId;
    public static boolean inviteFlag;
    /**
    * Address strings per server group, indexed [group][entry] in step with serverPriorities; both are rebuilt
    * together by parseServerList and emptied by resetServers.
    */
    private static String[][] serverAddresses;
    private static String[] groupAddresses;
    private static String serverName;
    /**
    * Priority byte for each address in serverAddresses at the same indices; lower values sort
    * earlier.
    */
    private static byte[][] serverPriorities;
    /**
     * 数据流数据交换区、IO数据流. When true, run only opens a ServerConnection to address and
     * reports the outcome through connectFailed and connectSucceeded instead of dispatching on screenType.
     */
    private boolean connecting = false;
    /**
	 * connectFailed, connectSucceeded and connection are the per-attempt result slots of the helper
	 * instance made in openConnection; the polling loop there reads the two flags.
	 */
    private boolean connectFailed;
    private boolean connectSucceeded;
    private ServerConnection connection;
    private String address;
    /**
     * State entered once a server is confirmed in state 18; it is recorded when an option is
     * chosen in state 0.
     */
    private int nextState;
    private static String registerPassword;
    private static String referrerName;
    public static String account;
    /**
	 * Single shared link used by every send method; null means offline, and sendPacket then drops
	 * packets silently.
	 */
    public static ServerConnection activeConnection;
    /**
	 * Time in seconds, set only by command 90, paired with serverTimeReceivedAt, which is the local
	 * clock reading taken when that value arrived.
	 */
    public static long serverTime;
    public static long serverTimeReceivedAt;
    public static String accountPassword;
    public static String charName;
    /**
     * Parsed from the third element of the chosen character entry in state 11, or the index
     * chosen in the gender group of the create form.
     */
    private static int roleType;
    public Vector roleInfos = null;
    private Vector roleNames = null;
    public static boolean onMap;
    /**
     * dataLoaded is set on every pass through states 19-22. accountLoaded makes the saved-record
     * read in state 19 happen only once until key 10 resets both.
     */
    private static boolean dataLoaded;
    private static boolean accountLoaded;
    public short fromMapKey = -1;
    public boolean spawnInTiles = true;
    private static final String[] tips;
    /**
     * Packed map key read by run: bits 4 to 15 hold the map index and the low 4 bits the value
     * passed to loadMap, and -1 means no target, which sends run down the map-change request path.
     */
    public short targetMapKey = -1;
    public short spawnX = -1;
    public short spawnY = -1;
    /**
     * Set by key handling to ask for a repaint; it is static, so one flag serves every screen.
     */
    public static boolean redraw;
    /**
     * Seconds to show each splash stage, indexed by flowState in parallel with splashImages.
     */
    private final static byte[] stageSeconds;
    /**
     * Resource paths of the splash images, one for each stage.
     */
    private static final String[] splashImages;
    static final int[] splashColors;
    private static String baseUrl2;
    private static String appId;
    private static String fallbackUrl;
    private static String aboutSuffix;
    private static String[] menuLabels3;
    /**
   * Icon sprite cache shared by getIcons, drawIcon, drawBox and drawMenu.
   */
    private static Sprite icons;
    /**
    * Holds the fallback download once it has succeeded; being non-null is what makes later
    * loadConfig calls return at once.
    */
    public static byte[] resourcePack;
    public byte mode = 1;
    public int battleSlot;
    public static final int[] colors;
    public byte overlayKind;
    /**
	 * When set, element 0 is a request serial and element 1 is the value passed to
	 * GameScreen.sendRequest when the matching reply arrives; a reply or error carrying that
	 * serial resets it to null.
	 */
    public static int[] pendingCommand;
    private static boolean panelShown;
    private static int previousScreenType;
    public static int panelLayout;
    private static String currentHint;
    public static String[] panelLines;
    private static String[] popupTexts;
    private static int hintColor;
    private static int[] lineColors;
    private static String[] captions;
    private static int[] popupColors;
    private static int popupDefaultColor;
    private static int popupIndex;
    private static boolean popupShown;
    private static String[] formSpec;
    /**
    * Trimmed text of each field from the screenType 4 form, written by commandAction; its length
    * decides how many form items are read.
    */
    private static String[] fieldTexts;
    /**
    * Outcome of the screenType 4 form: 2 after a BACK command, 3 after any other command once
    * fieldTexts is filled.
    */
    private static byte formResult;
    public static int taskTarget;
    public static String errorText;
    public static int rowScrollX;
    public static int rowScrollDir;
    public static int rowScrollMax;
    public static boolean rowScrolls;
    public static int hintScrollX;
    public static int hintScrollDir;
    public static int hintScrollMax;
    public static boolean hintScrolls;
    private static int focusIndex;
    private static int focusColor;
    public static Item overlayItem;
    public static boolean paused;
    private static Item pendingItem;
    /**
	 * Id of the script task that last set scriptRunning. An error packet sets responseFailed only
	 * while this is positive; command 94 also compares it with 30011 before it releases a waiter.
	 */
    public static int scriptId;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardX;
    private static int boardY;
    private static int boardColor;
    private static int cellCount;
    private static int[][] cells;
    public static int gatherScore;
    public static String taskTitle;
    public static boolean scriptRunning;
    private static boolean actionWaiting;
    /**
	 * Maps a request id to itself for packets sent by sendItemTable; actionWaiting is raised at the
	 * same time.
	 */
    private static Hashtable actionRequests;
    /**
	 * Command 36 sets queryDone and drops the serial from queryRequests.
	 */
    public static boolean queryDone;
    private static Hashtable queryRequests;
    /**
	 * responseReady marks that a reply or error has come for a serial in pendingRequests, and
	 * responseFailed tells which of the two it was.
	 */
    private static boolean responseReady;
    /**
     * Cleared each time a command packet is sent.
     */
    private static boolean responseFailed;
    public static boolean enabled;
    /**
    * These four typed table sets are only reached from the codeTable branch of getValue, with
    * types 1 to 4 picking boolTables, byteTables, shortTables and intTables in that order.
    */
    private static boolean[][] boolTables;
    private static byte[][] byteTables;
    private static short[][] shortTables;
    private static int[][] intTables;
    private static String[][] stringTables;
    /**
    * Row 0 holds the items that kind 1 lookups index by sub; any row may be measured through
    * codeTable type 6 with mode 0.
    */
    private static Item[][] itemTables;
    /**
	 * The last reply packet handed to a waiter; its read position is wherever the branch that
	 * stored it stopped reading. Read in sequence: getValue kind 1 idx 52 and getString kind 1
	 * idx 53 each take the next value, so callers must request fields in the order they were
	 * written.
	 */
    private static Packet lastResponse;
    /**
	 * For the session group an error sets sessionFailed and clears sessionDone, while command -116
	 * sets sessionDone.
	 */
    private static boolean sessionDone;
    private static boolean sessionFailed;
    private static boolean sessionWaiting;
    /**
	 * Same id-to-id bookkeeping for sendDeleteRole, with sessionWaiting as its flag.
	 */
    private static Hashtable sessionRequests;
    /**
    * Consumed in the same sequential way by getValue idx 72 and getString idx 73 of kind 1.
    */
    private static DataInputStream input;
    /**
	 * Request ids awaiting a reply, stored with each id as both key and value. Keyed by the boxed
	 * request serial; a reply removes its own key so each serial is resolved once.
	 */
    private static Hashtable pendingRequests;
    private static String[] bagActionLabels;
    private Vector detailRows = null;
    public int detailLineCount = 0;
    /**
     * Progress of the battle request polled in run: 0 sends the query, -1 waits, 2 sends the map
     * query, 3 enters the map, 4 reports failure and 5 ends the loop. Written by commands 46 and
     * 48: -1 right after a battle screen is created, 2 once the enemy data is read, 3 on a zero
     * result and 4 on any other result.
     */
    private int battleState;
    /**
   * Sprite whose frames 0 to 3 drawPanel places at the top-left, top-right, bottom-left and
   * bottom-right corners.
   */
    public static Sprite corners;
    private int battleX;
    private int battleY;
    private static final String[] tabLabels;
    private boolean expanded = false;
    private boolean compareShown = false;
    /**
     * True while the action list of the selected item is open; the step keys then move
     * actionCursor instead of itemCursor.
     */
    private boolean actionListOpen = false;
    /**
     * True while a quantity is being entered digit by digit; this mode is checked first and
     * swallows every other key.
     */
    private boolean enteringQuantity;
    /**
	 * Selected inventory tab, 0 to 2; indexes tabLabels and picks the list in getActiveList.
	 * tabCursor, itemCursor and actionCursor are bytes, so each list must stay under 128 entries.
	 */
    private byte tabCursor = 0;
    /**
	 * Index of the highlighted row in the active list; paintList resets it to 0 when it falls past
	 * the end.
	 */
    private byte itemCursor = 0;
    /**
	 * Highlighted entry passed to GameScreen.drawMenu for the action popup.
	 */
    private byte actionCursor = 0;
    /**
	 * First visible list row; paintList recomputes it each frame so the highlighted row stays on
	 * screen.
	 */
    private byte firstRow = 0;
    /**
     * Labels copied from bagActionLabels for the selected item; the confirm branch compares the
     * chosen entry with equals against bagActionLabels to pick the action.
     */
    private Object[] actionList = null;
    /**
     * Quantity entry state: quantity is the amount being entered, kept within
     * quantityMin..quantityMax, and digitIndex is the digit position being edited; quantityMax also
     * sets how many digits the number popup shows.
     */
    private static int quantityMin;
    private static int quantityMax;
    private static int quantity;
    private static int digitIndex;
    private static final int digitWidth;
    private static final int digitHeight;
    static boolean checkUpdate;
    // Packed entries: type in the top byte, then table index, offset and access mode.
    private static int[][] codeTable;
    /**
	 * The action group mirrors the response group: actionWaiting gates error handling, and
	 * actionRequests holds the serials.
	 */
    public static boolean actionDone;
    public static boolean actionFailed;
    /**
     * Selection shared by the character grid in state 11, limited to 0..3, and the server list in
     * state 18, which wraps over serverNames. Leaving either one for the main menu resets it to 0.
     */
    int fieldIndex;
    /**
     * Index into characterOptions for state 110; it wraps at both ends.
     */
    int optionIndex;
    /**
     * Sub-state within state 111: 112 confirms, 113 counts down, 114 waits for the outcome, 115
     * reports success and 116 reports failure.
     */
    int deleteStep;
    /**
     * Countdown for the delete sub-flow. It starts at 10000 and drops by at least 75 on each call
     * while deleteStep is 113.
     */
    int deleteCountdown;
    /**
     * Thread started over this object by the waiting states. A null value means the next
     * handleInput call starts one. Back paths null it so that re-entry starts a fresh thread;
     * nothing here stops the old one.
     */
    public Thread worker;
    /**
     * Form currently shown. States 1, 3 and 11 build one only while this is null, so every path
     * out of those states clears it so the form is rebuilt next time.
     */
    public Form form;
    public static String title;
    int selection;
    /**
     * Wrapped lines for the help or about page. They are built once on entry to state 7 or 8 and
     * cleared on exit, so the other page's text is wrapped fresh.
     */
    String[] helpLines = null;


  public static void execute(byte category, byte action, int arg, String text) {
    switch (category) {
      case 0:
        switch (arg) {
          case 0:
            resetSession();
            break;

          case 1:
          case 2:
            if (GameScreen.currentScene == null) {
              previousScreenType = -1;
            } else {
              previousScreenType = GameScreen.currentScene.screenType;
            }

            {
              GameScreen2 scene = new GameScreen2((byte)4);
              scene.busy2 = false;
              GameScreen.setScene(scene);
            }
            break;
        }
        break;

      case 1:
        switch (action) {
          case 0:
            hintColor = Sprite.PALETTE[arg];
            currentHint = text;

            if (text != null && font.stringWidth(currentHint) > GameScreen.screenWidth - 10 - 6) {
              hintScrolls = true;
              hintScrollDir = 0;
              hintScrollMax = font.stringWidth(currentHint) - (GameScreen.screenWidth - 10 - 6 - 16);
              hintScrollX = 0;
            } else {
              hintScrolls = false;
              hintScrollDir = 0;
              hintScrollMax = 0;
              hintScrollX = 0;
            }
            break;

          case 1:
            panelLines = new String[arg];
            lineColors = new int[arg];
            parseInto(arg, text, panelLines, lineColors);

            if (panelLayout == 1) {
              panelLines = GameScreen.wrapText(panelLines[0], GameScreen.screenWidth - 10 - 6 - 2, font);
              GameScreen.currentScene.textScroll = 0;
            }
            break;

          case 2:
            {
              String[] tokens = splitHashes(arg, text);
              boolean  closeOnKey     = Integer.parseInt(tokens[0]) == 1;
              boolean  showContinueIcon     = Integer.parseInt(tokens[1]) == 1;
              int      kind     = Integer.parseInt(tokens[2]);
              setTransition(closeOnKey, showContinueIcon, previousScreenType, kind, tokens[3]);
            }
            break;

          case 3:
            {
              String[] tokens = splitHashes(arg, text);
              formSpec = tokens;
              fieldTexts = new String[(tokens.length - 3) / 3];
            }
            break;

          case 4:
            {
              formResult = 1;
              Form    form = new javax.microedition.lcdui.Form(formSpec[0]);

              for (int i = 0; i < fieldTexts.length; i++) {
                int constraint = Integer.parseInt(formSpec[i * 3 + 3]) == 1 ? TextField.NUMERIC : TextField.ANY;
                form.append(new TextField(formSpec[i * 3 + 1], "",
                Integer.parseInt(formSpec[i * 3 + 2]), constraint));
              }

              form.addCommand(new Command(formSpec[formSpec.length - 2], Command.ITEM, 0));
              form.addCommand(new Command(formSpec[formSpec.length - 1], Command.BACK, 0));
              form.setCommandListener(GameScreen.currentScene);
              GameScreen.display.setCurrent(form);
            }
            break;

          case 6:
            panelShown = (arg == 1);
            break;

          case 7:
            panelLayout = arg;
            break;

          case 8:
            popupTexts     = new String[arg];
            popupColors = new int[arg];
            parseInto(arg, text, popupTexts, popupColors);
            popupDefaultColor = popupColors[0];
            break;

          case 9:
            popupShown = (arg == 1);
            popupIndex = 0;
            break;

          case 10:
            hintColor = Sprite.PALETTE[arg];
            break;

          case 11:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              arg = Integer.parseInt(tokens[1]);

              if (lineColors != null && lineColors.length > 0) {
                if (arg < Sprite.PALETTE.length && arg >= 0) {
                  lineColors[index] = Sprite.PALETTE[arg];
                } else {
                  lineColors[index] = arg;
                }
              }
            }
            break;

          case 12:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              arg = Integer.parseInt(tokens[1]);

              if (popupColors != null && popupColors.length > 0) {
                popupColors[index] = Sprite.PALETTE[arg];

                if (popupColors[index] != popupDefaultColor) {
                  popupIndex = index;
                }
              }
            }
            break;

          case 14:
            {
              String[] tokens = splitHashes(arg, text);
              setTransition(false, false, previousScreenType, 1, tokens[0] + " : " + errorText);
            }
            break;

          case 15:
            boardWidth = Integer.parseInt((splitHashes(arg, text))[0]);
            boardX  = (GameScreen.screenWidth - boardWidth) / 2;
            break;

          case 16:
            boardHeight = Integer.parseInt((splitHashes(arg, text))[0]);
            boardY  = (GameScreen.screenHeight - boardHeight) / 2 + headerHeight;
            break;

          case 17:
            {
              String[] tokens = splitHashes(arg, text);
              boardColor = Sprite.PALETTE[Integer.parseInt(tokens[0])];
            }
            break;

          case 18:
            {
              String[] tokens = splitHashes(arg, text);
              cellCount = Integer.parseInt(tokens[0]);
              cells = new int[cellCount][8];
              int cols = Integer.parseInt(tokens[1]);
              int rows = Integer.parseInt(tokens[2]);
              int stepX = boardWidth / cols;
              int stepY = boardHeight / rows;
              int idx = 0;

              for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                  cells[idx][0] = col * stepX + boardX;
                  cells[idx][1] = row * stepY + boardY;
                  cells[idx][2] = stepX;
                  cells[idx][3] = stepY;
                  idx++;
                }
              }
            }
            break;

          case 19:
            {
              String[] tokens = splitHashes(arg, text);
              int[] arrSlot = cells[Integer.parseInt(tokens[0])];
              arrSlot[4] = Integer.parseInt(tokens[1]);
              arrSlot[5] = Integer.parseInt(tokens[2]);
              arrSlot[6] = Sprite.PALETTE[Integer.parseInt(tokens[3])];
              arrSlot[7] = Sprite.PALETTE[Integer.parseInt(tokens[4])];
            }
            break;

          case 21:
            {
              String[] tokens = splitHashes(arg, text);
              int[] arr = cells[Integer.parseInt(tokens[0])];
              arg = Integer.parseInt(tokens[1]);
              arr[5] = arg;
            }
            break;

          case 22:
            {
              String[] tokens = splitHashes(arg, text);
              gatherScore = Integer.parseInt(tokens[0]);
            }
            break;

          case 23:
            {
              String[] tokens = splitHashes(arg, text);
              focusIndex = Integer.parseInt(tokens[0]);

              if (panelLines.length > 0 && font.stringWidth(panelLines[focusIndex]) > GameScreen.screenWidth - 10 - 6) {
                rowScrolls = true;
                rowScrollDir = 0;
                rowScrollMax = font.stringWidth(panelLines[focusIndex]) - (GameScreen.screenWidth - 10 - 6 - 16);
                rowScrollX = 0;
              } else {
                rowScrolls = false;
                rowScrollDir = 0;
                rowScrollMax = 0;
                rowScrollX = 0;
              }
            }
            break;

          case 27:
            {
              String[] tokens = splitHashes(arg, text);
              int hex    = Integer.parseInt(tokens[0]);
              int alpha  = Integer.parseInt(tokens[1]);
              focusColor = alpha << 24 | hex;
            }
            break;

          case 50:
            {
              String[] tokens = splitHashes(arg, text);
              byte type  = (byte)Integer.parseInt(tokens[0]);
              int  slot  = Integer.parseInt(tokens[1]);
              int  idx   = Integer.parseInt(tokens[2]);
              switch (type) {
                case 1:
                  boolTables[slot] = new boolean[idx];
                  break;

                case 2:
                  byteTables[slot] = new byte[idx];
                  break;

                case 3:
                  shortTables[slot] = new short[idx];
                  break;

                case 4:
                  intTables[slot] = new int[idx];
                  break;

                case 5:
                  stringTables[slot] = new String[idx];
                  break;

                case 6:
                  itemTables[slot] = new Item[idx];
                  break;
              }
            }
            break;

          case 51:
            {
              String[] tokens = splitHashes(arg, text);
              byte type  = (byte)Integer.parseInt(tokens[0]);
              int  slot  = Integer.parseInt(tokens[1]);
              int  idx   = Integer.parseInt(tokens[2]);

              // A negative index reads the whole array, otherwise a single element
              switch (type) {
                case 1:
                  if (idx < 0) {
                    boolTables[slot] = lastResponse.readBooleanArray();
                  } else {
                    boolTables[slot][idx] = lastResponse.readBoolean();
                  }
                  break;

                case 2:
                  if (idx < 0) {
                    byteTables[slot] = lastResponse.readBytes();
                  } else {
                    byteTables[slot][idx] = lastResponse.readByte();
                  }
                  break;

                case 3:
                  if (idx < 0) {
                    shortTables[slot] = lastResponse.readShortArray();
                  } else {
                    shortTables[slot][idx] = lastResponse.readShort();
                  }
                  break;

                case 4:
                  if (idx < 0) {
                    intTables[slot] = lastResponse.readIntArray();
                  } else {
                    intTables[slot][idx] = lastResponse.readInt();
                  }
                  break;

                case 5:
                  if (idx < 0) {
                    stringTables[slot] = lastResponse.readStringArray();
                  } else {
                    stringTables[slot][idx] = lastResponse.readString();
                  }
                  break;
              }
            }
            break;

          case 54:
            {
              String[] tokens = splitHashes(arg, text);
              byte type  = (byte)Integer.parseInt(tokens[0]);
              int  slot  = Integer.parseInt(tokens[1]);
              int  idx   = Integer.parseInt(tokens[2]);

              switch (type) {
                case 1:
                  boolTables[slot][idx] = Integer.parseInt(tokens[3]) != 0;
                  break;

                case 2:
                  byteTables[slot][idx] = (byte)Integer.parseInt(tokens[3]);
                  break;

                case 3:
                  shortTables[slot][idx] = (short)Integer.parseInt(tokens[3]);
                  break;

                case 4:
                  intTables[slot][idx] = Integer.parseInt(tokens[3]);
                  break;

                case 5:
                  stringTables[slot][idx] = tokens[3];
                  break;

                case 9:
                  taskTitle = tokens[3];
                  break;
              }
            }
            break;

          case 55:
            lastResponse = null;
            break;

          case 56:
            lastResponse.readPos = 6;
            break;

          case 57:
            {
              String[] tokens = splitHashes(arg, text);
              int  table  = Integer.parseInt(tokens[0]);
              int  index  = Integer.parseInt(tokens[1]);
              byte kind   = (byte)Integer.parseInt(tokens[2]);
              int  source = Integer.parseInt(tokens[3]);
              DataInputStream stream = new DataInputStream(new ByteArrayInputStream(byteTables[source]));
              itemTables[table][index] = Combatant.readItem(stream, kind);
            }
            break;

          case 60:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              overlayItem = itemTables[table][index];
              setTransition(false, false, previousScreenType, 3, "");
            }
            break;

          case 66:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              int source = Integer.parseInt(tokens[2]);
              itemTables[table][index] = Item.fromBytes(byteTables[source]);
            }
            break;

          case 67:
            {
              String[] tokens = splitHashes(arg, text);
              boolean withItems  = Integer.parseInt(tokens[0]) != 0;
              boolean withPets  = Integer.parseInt(tokens[1]) != 0;
              boolean withEquipment = Integer.parseInt(tokens[2]) != 0;
              boolean withWorn = Integer.parseInt(tokens[3]) != 0;
              boolean withBound = Integer.parseInt(tokens[4]) != 0;
              boolean withExtraOnly = Integer.parseInt(tokens[5]) != 0;
              int     minId = Integer.parseInt(tokens[6]);
              int     maxId = Integer.parseInt(tokens[7]);
              Vector  picked  = new Vector();

              if (withItems) {
                for (int i = 0; i < Combatant.itemList.size(); i++) {
                  picked.addElement(Combatant.itemList.elementAt(i));
                }
              }

              if (withPets) {
                for (int i = 0; i < Combatant.petList.size(); i++) {
                  picked.addElement(Combatant.petList.elementAt(i));
                }
              }

              if (withEquipment) {
                for (int i = 0; i < Combatant.equipList.size(); i++) {
                  picked.addElement(Combatant.equipList.elementAt(i));
                }
              }

              if (withWorn) {
                for (int i = 0; i < Combatant.slotItems.length; i++) {
                  if (Combatant.slotItems[i].type != -1) {
                    picked.addElement(Combatant.slotItems[i]);
                  }
                }
              }

              Vector dropped = new Vector();

              for (int i = 0; i < picked.size(); i++) {
                Item item = (Item)picked.elementAt(i);

                if ((!withBound && item.bound) || (withExtraOnly && item.extraCount <= 0) || (minId > 0 && (item.id < minId || item.id > maxId))) {
                  dropped.addElement(item);
                }
              }

              for (int i = 0; i < dropped.size(); i++) {
                picked.removeElement(dropped.elementAt(i));
              }

              itemTables[0] = new Item[picked.size()];
              picked.copyInto(itemTables[0]);
            }
            break;

          case 68:
            {
              String[] tokens = splitHashes(arg, text);
              byte kind  = (byte)Integer.parseInt(tokens[0]);
              int  index = Integer.parseInt(tokens[1]);
              int  count = Integer.parseInt(tokens[2]);

              if (kind == 1) {
                pendingItem = new Item((byte)99);
                pendingItem.price = count;
              } else if (kind == 2) {
                if (itemTables[0][index].type == 3) {
                  count = 1;
                }

                pendingItem = new Item(itemTables[0][index].type);
                pendingItem.id = itemTables[0][index].id;
                pendingItem.subId = itemTables[0][index].subId;
                pendingItem.name = itemTables[0][index].name;
                pendingItem.count = (short)count;
              } else {
                pendingItem = new Item((byte)-1);
              }
            }
            break;

          case 69:
            {
              Combatant player  = GameScreen.player;
              Item      pending = pendingItem;

              if (pending.type == 99) {
                Combatant.gold -= pending.price;
              } else {
                pending.count = (short)-pending.count;
                player.addItem(pending);
                pending.count = (short)-pending.count;
              }
            }
            break;

          case 70:
            {
              String[] tokens = splitHashes(arg, text);
              byte table = (byte)Integer.parseInt(tokens[0]);
              int b = Integer.parseInt(tokens[1]);
              int index = Integer.parseInt(tokens[2]);

              switch (table) {
                case 1:
                  boolTables[index] = new boolean[boolTables[b].length];
                  System.arraycopy(boolTables[b], 0, boolTables[index],
                                   0, boolTables[b].length);
                  break;

                case 2:
                  byteTables[index] = new byte[byteTables[b].length];
                  System.arraycopy(byteTables[b], 0, byteTables[index],
                                   0, byteTables[b].length);
                  break;

                case 3:
                  shortTables[index] = new short[shortTables[b].length];
                  System.arraycopy(shortTables[b], 0, shortTables[index],
                                   0, shortTables[b].length);
                  break;

                case 4:
                  intTables[index] = new int[intTables[b].length];
                  System.arraycopy(intTables[b], 0, intTables[index],
                                   0, intTables[b].length);
                  break;

                case 5:
                  stringTables[index] = new String[stringTables[b].length];
                  System.arraycopy(stringTables[b], 0, stringTables[index],
                                   0, stringTables[b].length);
                  break;

                case 6:
                  itemTables[index] = new Item[itemTables[b].length];
                  System.arraycopy(itemTables[b], 0, itemTables[index],
                                   0, itemTables[b].length);
                  break;
              }
            }
            break;

          case 71:
            {
              String[] tokens = splitHashes(arg, text);
              int     byteIdx = Integer.parseInt(tokens[0]);
              input = new DataInputStream(new ByteArrayInputStream(byteTables[byteIdx]));
            }
            break;

          case 74:
            try {
              input.close();
            } catch (IOException e) {
            }
            break;

          case 75:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              byte type = (byte)Integer.parseInt(tokens[2]);
              int value = Integer.parseInt(tokens[3]);
              int bonus = Integer.parseInt(tokens[4]);
              short s = (short)Integer.parseInt(tokens[5]);
              String text2 = tokens[6];
              itemTables[table][index] = new Item(type);
              itemTables[table][index].id = value;
              itemTables[table][index].subId = bonus;
              itemTables[table][index].count = s;
              itemTables[table][index].name = text2;
            }
            break;

          case 76:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              GameScreen.player.addItem(itemTables[table][index]);
            }
            break;

          case 81:
            responseFailed = false;
            break;

          case 82:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              int value = Integer.parseInt(tokens[2]);
              itemTables[table][index].extraCount = value;
            }
            break;

          case 83:
            {
              String[] tokens = splitHashes(arg, text);
              int table = Integer.parseInt(tokens[0]);
              int index = Integer.parseInt(tokens[1]);
              boolean value = Integer.parseInt(tokens[2]) != 0;
              itemTables[table][index].pending = value;
            }
            break;

          case 84:
            {
              String[] tokens = splitHashes(arg, text);
              int[] arr = new int[tokens.length];

              for (int i = 0; i < tokens.length; i++) {
                arr[i] = Integer.parseInt(tokens[i]);
              }

              int h = GameScreen.sendIntArray(arr);
              responseFailed = false;
              pendingRequests.put(new Integer(h), new Integer(h));
            }
            break;

          case 87:
            {
              String[] tokens = splitHashes(arg, text);

              for (int i = 0; i < tokens.length / 2; i++) {
                Item item = new Item((byte)3);
                item.id    = Integer.parseInt(tokens[i << 1]);
                item.subId = Integer.parseInt(tokens[(i << 1) + 1]);
                Item item2 = Combatant.findItem(item, false);

                if (item2 != null) {
                  item2.durability = item2.maxDurability;
                  item2.extraCount  = 0;
                }
              }

              GameScreen.player.rebuildStats();
            }
            break;

          case 104:
            {
              String[] tokens = splitHashes(arg, text);
              GameScreen.putNameEntry(Integer.valueOf(tokens[0]), tokens[1]);
            }
            break;

          case 105:
            {
              String[] tokens = splitHashes(arg, text);
              Integer unit = Integer.valueOf(tokens[0]);
              GameScreen.cachedUnits.remove(unit);
            }
            break;
        }
        break;

      case 99:
        switch (action) {
          case 8:
            pendingCommand = null;
            break;

          case 20:
            {
              String[] tokens = splitHashes(arg, text);
              short[] ids = new short[GameScreen.player.skillIds.length + 1];
              System.arraycopy(GameScreen.player.skillIds, 0, ids, 0, GameScreen.player.skillIds.length);
              ids[ids.length - 1] = (short)Integer.parseInt(tokens[0]);
              GameScreen.player.skillIds = ids;
              GameScreen.player.sortSkills();
            }
            break;

          case 22:
            {
              String[] tokens = splitHashes(arg, text);
              int amount = Integer.parseInt(tokens[0]);
              Combatant.gold += amount;
            }
            break;

          case 23:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              int coins = Integer.parseInt(tokens[1]);
              int bval = Integer.parseInt(tokens[2]);

              Combatant.score += coins;
              Combatant.proficiencies[index] += bval;
            }
            break;

          case 30:
            {
              String[] tokens = splitHashes(arg, text);
              short s = (short)Integer.parseInt(tokens[0]);
              GameScreen.cacheMap.remove(new Integer(s));
              GameScreen.actionQueue.removeTask(s, false);
            }
            break;

          case 39:
            {
              String[] tokens = splitHashes(arg, text);
              GameScreen.putOfflineEntry(Integer.valueOf(tokens[0]), (short)1, tokens[1]);
            }
            break;

          case 40:
            {
              String[] tokens = splitHashes(arg, text);
              int amount = Integer.parseInt(tokens[0]);
              int bval = Integer.parseInt(tokens[1]);
              boolean flag = bval != 0;

              if (amount >= 0) {
                GameScreen.updateOnlineStatus(amount, (short)0, flag, false);
              }
            }
            break;

          case 45:
            {
              String[] tokens = splitHashes(arg, text);
              Integer  key = Integer.valueOf(tokens[0]);
              GameScreen.playerStatusTable.remove(key);
            }
            break;

          case 46:
            GameScreen.messageSlots[0] = 0;
            break;

          case 48:
            {
              String[] tokens = splitHashes(arg, text);
              int num = Integer.parseInt(tokens[0]);

              Combatant.points += num;
            }
            break;

          case 54:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              byte cat = (byte)Integer.parseInt(tokens[1]);
              GameScreen.statIds[index] = cat;
            }
            break;

          case 55:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              byte cat = (byte)Integer.parseInt(tokens[1]);
              GameScreen.statIndexes[index] = cat;
            }
            break;

          case 56:
            GameScreen.sendSlotConfig();
            break;

          case 81:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              GameScreen.player.focusUnit = Combatant.findUnit(index);
            }
            break;

          case 82:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);

              if (GameScreen.player.focusUnit == Combatant.findUnit(index)) {
                GameScreen.player.focusUnit = null;
              }

              Combatant.unitById.remove(new Integer(index));
            }
            break;

          case 86:
            {
              String[] tokens = splitHashes(arg, text);
              int index = Integer.parseInt(tokens[0]);
              int num = Integer.parseInt(tokens[1]);
              GameScreen.settings[index] = (short)num;
            }
            break;

          case 87:
            GameScreen.applySettings();
            GameScreen.sendSettings();
            break;

          case 89:
            {
              int count = 0;

              for (int i = 0; i < Combatant.slotItems.length; i++) {
                if (Combatant.slotItems[i] != null && Combatant.slotItems[i].type != -1) {
                  count++;
                }
              }

              if (GameScreen.player.countItems() + count >= Combatant.bagCapacity) {
                GameScreen.showMessage("背包已满", (byte)5);
              } else {
                Combatant.saveSlots();

                for (int i = 0; i < Combatant.slotItems.length; i++) {
                  if (Combatant.slotItems[i] != null && Combatant.slotItems[i].type != -1) {
                    Combatant.equipList.addElement(Combatant.slotItems[i]);
                    Combatant.slotItems[i] = Item.create((byte)i);
                  }
                }

                sendItemTable();
              }
            }
            break;

          case 90:
            {
              String[]  msg = splitHashes(arg, text);
              GameScreen2 mc = new GameScreen2((byte)20);
              mc.statusText = msg[0];

              if (mc.worker == null) {
                mc.worker = new Thread(mc);
                mc.worker.start();
              }
            }
            break;

          case 99:
            splitHashes(arg, text);
            break;
        }
        break;

      default:
        {
          splitHashes(arg, text);
          // Packed entry: kind << 24 | table << 16 | index << 8 | value
          int      code  = codeTable[category][action];
          int      type  = code >> 24;
          byte     t     = (byte)(code >> 16);
          byte     ia    = (byte)(code >> 8);
          byte     val   = (byte)code;

          switch (type) {
            case 1:
              boolTables[t][ia] = val == 3;
              break;

            case 10:
              scriptRunning = val == 3;
              break;

            case 11:
              responseReady = (val == 3);
              break;

            case 12:
              responseFailed = (val == 3);
              break;
          }
        }
    }

    redraw = true;
  }

    /*
     * Holds one screen of the game, chosen by a type code, along with static helpers that encode
     * requests to the server and manage the connection. The constructor prepares screen-specific
     * state, such as a splash sequence, a menu, a loading message or a reconnect attempt. advanceStage
     * then steps the splash images and hands over to the menu screen. sendCommand turns a
     * hash-separated argument string into a typed packet and records its request id in a shared table.
     * connect, showLoadingScreen and openPlatformUrl use the static attempt counter and inSession flag to
     * decide whether to retry, fall back to the menu, or leave the application.
     */

    // Parses the argument string and writes the fields of the given request type into a packet
    public static void sendCommand(byte type, byte count, String text) {
        // Every argument is parsed before it is written. A missing part, or text that is not a
        // number, throws, and the catch below drops the whole command: nothing is sent and no
        // request id is recorded.
        Packet packet;
        packet = new Packet(type);
        // parts is indexed by position below, so count must cover the highest index the chosen
        // type reads, for example 7 parts for type 118.
        String[] parts = splitHashes(count, text);
        try {
            String name;
            byte tag;
            switch (type) {
                // Byte and short casts keep only the low bits of the parsed int, so "300" becomes
                // the byte 44, and "70000" becomes the short 4464.
                case -125:
                case -118:
                    packet.writeInt(Integer.parseInt(parts[0]));
                    packet.writeByte((byte) Integer.parseInt(parts[1]));
                    break;
                case -124:
                    name = parts[0];
                    tag = (byte) Integer.parseInt(parts[1]);
                    packet.writeString(name);
                    packet.writeByte(tag);
                    break;
                case -123: {
                    name = parts[0];
                    String extra = parts[1];
                    packet.writeString(name);
                    packet.writeString(extra);
                    break;
                }
                case -121:
                    packet.writeShort((short) Integer.parseInt(parts[0]));
                    break;
                case -120: {
                    int subType = Integer.parseInt(parts[0]);
                    byte[] dataBytes = new byte[4];
                    for (int idx = 0; idx < 4; idx++) {
                        dataBytes[idx] = (byte) Integer.parseInt(parts[idx + 1]);
                    }
                    packet.writeInt(subType);
                    packet.writeBytes(dataBytes);
                    break;
                }
                case -119: {
                    int id = Integer.parseInt(parts[0]);
                    int param1 = Integer.parseInt(parts[1]);
                    int param2 = Integer.parseInt(parts[2]);
                    // The two parameters go out before the id, even though the id is parsed first.
                    packet.writeInt(param1);
                    packet.writeInt(param2);
                    packet.writeInt(id);
                    break;
                }
                case -117:
                case 120:
                case 127:
                    packet.writeInt(Integer.parseInt(parts[0]));
                    packet.writeInt(Integer.parseInt(parts[1]));
                    break;
                case 14:
                    packet.writeInt(Integer.parseInt(parts[0]));
                    packet.writeString(parts[1]);
                    packet.writeString(parts[2]);
                    break;
                case 16: {
                    int targetId = Integer.parseInt(parts[0]);
                    int hp = Integer.parseInt(parts[1]);
                    int attackId = Integer.parseInt(parts[2]);
                    packet.writeInt(targetId);
                    packet.writeShort((short) hp);
                    packet.writeInt(attackId);
                    break;
                }
                case 17:
                case 23:
                case 26:
                case 27:
                case 28:
                case 59:
                case 83:
                case 84:
                case 98:
                case 103:
                case 119:
                    packet.writeInt(Integer.parseInt(parts[0]));
                    break;
                case 24: {
                    String val1 = parts[0];
                    String val2 = parts[1];
                    String val3 = parts[2];
                    int id2 = Integer.parseInt(parts[3]);
                    // Zero int and empty string lead this layout, as they also do in types 40, 60
                    // and 72.
                    packet.writeInt(0);
                    packet.writeString("");
                    packet.writeString(val1);
                    packet.writeString(val2);
                    packet.writeString(val3);
                    // Encodes the pending dialog item with Item.toBytes, rather than a parsed
                    // argument, into the packet.
                    packet.writeBytes(Item.toBytes(pendingItem));
                    packet.writeInt(id2);
                    break;
                }
                case 25: {
                    int val1 = Integer.parseInt(parts[0]);
                    int val2 = Integer.parseInt(parts[1]);
                    packet.writeShort((short) val1);
                    packet.writeInt(val2);
                    break;
                }
                case 40: {
                    int chatId = Integer.parseInt(parts[0]);
                    // The first field comes from the canvas's chat index rather than from the
                    // arguments.
                    packet.writeInt(GameScreen.teamId);
                    packet.writeInt(0);
                    packet.writeString("");
                    packet.writeInt(chatId);
                    break;
                }
                case 58: {
                    int val1 = Integer.parseInt(parts[0]);
                    int val2 = Integer.parseInt(parts[1]);
                    packet.writeInt(val1);
                    packet.writeInt(val2);
                    break;
                }
                case 60: {
                    int petId = Integer.parseInt(parts[0]);
                    int lastIdx = Integer.parseInt(parts[1]);
                    packet.writeInt(0);
                    packet.writeString("");
                    packet.writeInt(petId);
                    // The player's current level is sent, not a parsed value.
                    packet.writeInt(GameScreen.player.level);
                    packet.writeShort((short) lastIdx);
                    packet.writeInt(0);
                    packet.finish();
                    break;
                }
                case 69: {
                    int id3 = Integer.parseInt(parts[0]);
                    int val4 = Integer.parseInt(parts[1]);
                    packet.writeInt(id3);
                    packet.writeShort((short) val4);
                    break;
                }
                case 72: {
                    int id4 = Integer.parseInt(parts[0]);
                    String val5 = parts[1];
                    // A blank or whitespace-only message returns before anything is sent, so no
                    // request id is recorded.
                    if (val5.trim().length() == 0) {
                        return;
                    }
                    packet.writeInt(0);
                    packet.writeString("");
                    packet.writeInt(id4);
                    packet.writeString(val5);
                    packet.finish();
                    break;
                }
                case 75:
                    packet.writeByte((byte) Integer.parseInt(parts[0]));
                    break;
                case 76:
                    packet.writeByte((byte) Integer.parseInt(parts[0]));
                    break;
                case 86: {
                    byte val1 = (byte) Integer.parseInt(parts[0]);
                    int val2 = Integer.parseInt(parts[1]);
                    byte val3 = (byte) Integer.parseInt(parts[2]);
                    int val4 = Integer.parseInt(parts[3]);
                    int val5 = Integer.parseInt(parts[4]);
                    packet.writeByte(val1);
                    packet.writeInt(val2);
                    packet.writeByte(val3);
                    packet.writeInt(val4);
                    packet.writeInt(val5);
                    break;
                }
                case 87: {
                    // The wire order is the parts[2] byte, then the parts[0] string, then the
                    // parts[1] byte, not the order of the parts.
                    byte val2 = (byte) Integer.parseInt(parts[1]);
                    packet.writeByte((byte) Integer.parseInt(parts[2]));
                    packet.writeString(parts[0]);
                    packet.writeByte(val2);
                    break;
                }
                case 88: {
                    packet.writeShort((short) Integer.parseInt(parts[0]));
                    break;
                }
                case 89: {
                    packet.writeByte((byte) Integer.parseInt(parts[0]));
                    break;
                }
                case 100: {
                    byte idx = (byte) Integer.parseInt(parts[0]);
                    // The parsed index picks an entry from the first int table, and only that
                    // entry's low byte is sent; a negative or too-large index throws and drops the
                    // command.
                    byte value = (byte) intTables[0][idx];
                    packet.writeByte(value);
                    break;
                }
                case 101: {
                    byte subKey = (byte) Integer.parseInt(parts[0]);
                    int subVal = Integer.parseInt(parts[1]);
                    packet.writeByte(subKey);
                    packet.writeInt(subVal);
                    // The trailing byte is 2 for three specific game ids and 1 for every other id.
                    if (scriptId == 30005 || scriptId == 30004 || scriptId == 30019) {
                        packet.writeByte((byte) 2);
                    } else {
                        packet.writeByte((byte) 1);
                    }
                    break;
                }
                case 106:
                    packet.writeShort((short) Integer.parseInt(parts[0]));
                    break;
                case 112: {
                    int d0 = Integer.parseInt(parts[0]);
                    byte d1 = (byte) Integer.parseInt(parts[1]);
                    short d2 = (short) Integer.parseInt(parts[2]);
                    int d3 = Integer.parseInt(parts[3]);
                    packet.writeInt(d0);
                    packet.writeByte(d1);
                    packet.writeShort(d2);
                    packet.writeInt(d3);
                    break;
                }
                case 113: {
                    int e0 = Integer.parseInt(parts[0]);
                    byte e1 = (byte) Integer.parseInt(parts[1]);
                    int e2 = Integer.parseInt(parts[2]);
                    int e3 = Integer.parseInt(parts[3]);
                    int e4 = Integer.parseInt(parts[4]);
                    int e5 = Integer.parseInt(parts[5]);
                    packet.writeInt(e0);
                    packet.writeByte(e1);
                    packet.writeInt(e2);
                    packet.writeInt(e3);
                    packet.writeInt(e4);
                    packet.writeInt(e5);
                    break;
                }
                case 114: {
                    int r0 = Integer.parseInt(parts[0]);
                    byte r1 = (byte) Integer.parseInt(parts[1]);
                    int r2 = Integer.parseInt(parts[2]);
                    int r3 = Integer.parseInt(parts[3]);
                    packet.writeInt(r0);
                    packet.writeByte(r1);
                    packet.writeInt(r2);
                    packet.writeInt(r3);
                    break;
                }
                case 115: {
                    int id5 = Integer.parseInt(parts[0]);
                    int val5 = Integer.parseInt(parts[1]);
                    packet.writeInt(id5);
                    packet.writeInt(val5);
                    break;
                }
                case 116: {
                    int id6 = Integer.parseInt(parts[0]);
                    byte val6 = (byte) Integer.parseInt(parts[1]);
                    packet.writeInt(id6);
                    packet.writeByte(val6);
                    break;
                }
                case 118: {
                    short t0 = (short) Integer.parseInt(parts[0]);
                    byte t1 = (byte) Integer.parseInt(parts[1]);
                    short t2 = (short) Integer.parseInt(parts[2]);
                    int t3 = Integer.parseInt(parts[3]);
                    String t4 = parts[4];
                    byte t5 = (byte) Integer.parseInt(parts[5]);
                    int t6 = Integer.parseInt(parts[6]);
                    packet.writeShort(t0);
                    packet.writeByte(t1);
                    packet.writeShort(t2);
                    packet.writeInt(t3);
                    packet.writeString(t4);
                    packet.writeByte(t5);
                    packet.writeInt(t6);
                    break;
                }
                case 121: {
                    short u0 = (short) Integer.parseInt(parts[0]);
                    byte u1 = (byte) Integer.parseInt(parts[1]);
                    int u2 = Integer.parseInt(parts[2]);
                    int u3 = Integer.parseInt(parts[3]);
                    int u4 = Integer.parseInt(parts[4]);
                    int u5 = Integer.parseInt(parts[5]);
                    packet.writeShort(u0);
                    packet.writeByte(u1);
                    packet.writeInt(u2);
                    packet.writeInt(u3);
                    packet.writeInt(u4);
                    packet.writeInt(u5);
                    break;
                }
                case 123: {
                    short v0 = (short) Integer.parseInt(parts[0]);
                    byte v1 = (byte) Integer.parseInt(parts[1]);
                    String v2 = parts[2];
                    short v3 = (short) Integer.parseInt(parts[3]);
                    int v4 = Integer.parseInt(parts[4]);
                    packet.writeShort(v0);
                    packet.writeByte(v1);
                    packet.writeString(v2);
                    packet.writeShort(v3);
                    packet.writeInt(v4);
                    break;
                }
                case 124: {
                    int w0 = Integer.parseInt(parts[0]);
                    short w1 = (short) Integer.parseInt(parts[1]);
                    packet.writeInt(w0);
                    packet.writeShort(w1);
                    break;
                }
                case 126: {
                    short x0 = (short) Integer.parseInt(parts[0]);
                    byte x1 = (byte) Integer.parseInt(parts[1]);
                    String x2 = parts[2];
                    short x3 = (short) Integer.parseInt(parts[3]);
                    int x4 = Integer.parseInt(parts[4]);
                    // Only the exact text "1" counts as true; any other number is written as
                    // false.
                    boolean x5 = Integer.parseInt(parts[5]) == 1;
                    packet.writeShort(x0);
                    packet.writeByte(x1);
                    packet.writeString(x2);
                    packet.writeShort(x3);
                    packet.writeInt(x4);
                    packet.writeBoolean(x5);
                    break;
                }
                // Unknown types fall through, so only the type header and whatever finish adds are
                // sent.
                default:
                    break;
            }
            packet.finish();
            sendPacket(packet);
            // The request id is stored on whichever scene is current when the packet goes out, not
            // necessarily the scene that built it.
            GameScreen.currentScene.lastRequestId = packet.requestId;
            Integer reqId = new Integer(packet.requestId);
            responseFailed = false;
            pendingRequests.put(reqId, reqId);
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Screens that end in return skip the redraw request at the bottom; only types 3 and 5 break
     * out and set redraw.
     */
    public GameScreen2(byte screenId) {
        screenType = screenId;
        switch (screenId) {
            case 0:
                try {
                    // Starts the initGame countdown at 1, so the first advanceStage call
                    // runs initGame.
                    GameScreen.scrollSpeed = 1;
                    flowState = 0;
                    // Loads the first splash image, with flowState as the stage index starting at 0.
                    backgroundImage = (Image.createImage(splashImages[flowState]));
                    stageStartTime = System.currentTimeMillis();
                } catch (IOException ex) {
                }
                return;
            case 1:
                try {
                    // Horizontal offset for the menu: one CJK glyph plus half the pixel width of
                    // the first menu label.
                    labelX = cjkCharWidth + (font.stringWidth(menuLabels[0]) / 2);
                    labelY = 60;
                    backgroundImage = Image.createImage("/gamemenu.png");
                    flowState = 0;
                    optionIndex = 0;
                    busy2 = false;
                    // Refreshes the menu labels after the cursor state has been reset.
                    updateMenuLabels();
                } catch (IOException ex) {
                }
                return;
            case 2:
                statusText = "正在载入数据...";
                if (flowState >= 50) {
                    lastRequestId = 0;
                }
                return;
            case 3:
                menuIndex = 0;
                fieldIndex = 0;
                busy2 = false;
                break;
            case 4:
                busy2 = false;
                return;
            case 5:
                inSession = false;
                // Each reconnect screen counts as one attempt. After the fourth, the counter
                // exceeds 3 and the text switches to the failure message, with onMap left
                // unchanged.
                retryCount++;
                if (retryCount > 3) {
                    statusText = "重新连接失败";
                    break;
                }
                // Status text includes the attempt number, for example attempt 2 after two
                // reconnect screens.
                statusText = "与服务器失去联系，正在尝试重连......" + "第" + retryCount + "次";
                // Clears the guard so connect can run once more for this screen.
                connectStarted = false;
                busy2 = false;
                break;
            case 6:
                // Snapshot of the four base values followed by the extra value
                Combatant.statBackup = new int[5];
                Combatant.statBackup[0] = Combatant.baseStats[0];
                Combatant.statBackup[1] = Combatant.baseStats[1];
                Combatant.statBackup[2] = Combatant.baseStats[2];
                Combatant.statBackup[3] = Combatant.baseStats[3];
                Combatant.statBackup[4] = Combatant.savedMode;
                GameScreen.scrollSpeed = 1;
                return;
            case 9:
                busy2 = false;
                return;
            case 11:
                // Builds the detail rows starting at row 0 before resetting the selection
                // counters.
                buildDetailRows(0);
                textScroll = 0;
                menuIndex = 0;
                return;
            case 20:
                statusText = "";
                return;
            default:
                return;
        }
        redraw = true;
    }

    public static void showLoadingScreen(String s, boolean flag) {
        // Returns without change when the menu is already current, so repeated failures do not
        // rebuild it.
        if (GameScreen.currentScene != null && GameScreen.currentScene.screenType == 1) {
            return;
        }
        inviteFlag = true;
        inSession = false;
        // Drops the link and waits half a second before stopping all activity and building a fresh
        // menu screen.
        disconnect();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException interruptedexception) {
        }
        GameScreen.stopAll();
        GameScreen2 i = new GameScreen2((byte) 1);
        if (s != null) {
            // A non-null message selects the message state (flowState 9) with that text.
            i.flowState = 9;
            i.statusText = s;
        }
        if (flag) {
            // The connect flag overrides any message, putting the menu in its connecting state
            // (flowState 2).
            i.flowState = 2;
            i.statusText = "正在连接...";
        }
        GameScreen.setScene(i);
        GameScreen.resume();
        // Resets the attempt counter only after the new menu is shown.
        retryCount = 0;
    }

    void connect() {
        if (connectStarted) {
            return;
        }
        connectStarted = true;
        // After more than three attempts, it returns to the menu with the failure message instead
        // of trying again.
        if (retryCount > 3) {
            showLoadingScreen("重新连接失败", false);
            return;
        }
        try {
            // Closes any existing link, opens a new one, then sends the credentials; an exception
            // at any of these steps lands in the catch.
            disconnect();
            connectToServer();
            sendReconnect();
        } catch (Exception ex) {
            // During a busy session a failure opens a reconnect screen, which raises the attempt
            // counter; otherwise it returns to the menu with a lost-connection message.
            if (inSession) {
                GameScreen2 screen = new GameScreen2((byte) 5);
                GameScreen.setScene(screen);
            } else {
                showLoadingScreen("与服务器失去联系", false);
            }
        } finally {
            try {
                // The short pause runs after every attempt, whether it succeeded or failed.
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }
    }

    // Shows each splash image for its number of seconds, then opens the main menu
    void advanceStage() {
        // Meant to be called repeatedly on a type 0 screen, which sets up flowState, stageStartTime
        // and the countdown.
        long currentTime = System.currentTimeMillis();

        // The countdown reaches zero on the first call after construction and runs initGame once;
        // later calls drive it negative, so it does not run again here.
        if (--GameScreen.scrollSpeed == 0) {
            GameScreen.initGame();
        }

        // Each stage lasts its stageSeconds entry in seconds; an entry of 3 keeps the image up
        // until 3000 ms have passed since stageStartTime.
        if (currentTime - stageStartTime < stageSeconds[flowState] * 1000) {
            return;
        }

        // Restarts the timer from the moment the stage changes, so every stage gets its full
        // duration.
        stageStartTime = currentTime;

        flowState++;

        // Check if we've reached the end of the stages
        if (flowState >= stageSeconds.length) {
            // Runs initGame before leaving if the countdown has not yet reached zero.
            if (GameScreen.scrollSpeed > 0) {
                GameScreen.initGame();
            }

            GameScreen.setScene(new GameScreen2((byte) 1));
            return;
        }

        // Load the next image
        try {
            // Replaces the previous image and then requests garbage collection so the old image
            // can be freed before the next one is drawn.
            backgroundImage = Image.createImage(splashImages[flowState]);
            System.gc();
        } catch (IOException ex) {
        }
    }

    /**
     * Builds a query URL from baseUrl2, with aboutSuffix as the version and fixed model and
     * channel values, and passes it to the MIDlet's platformRequest. It then waits half a second,
     * disconnects and quits. Any exception is printed, and the remaining steps, including
     * quitting, are skipped.
     */
    private static void openPlatformUrl() {
        try {
            ((MIDlet) iTimesMIDlet.instance).platformRequest(new StringBuffer().append(baseUrl2).append("version=").append(aboutSuffix).append("&model=").append("NK-40-2").append("&qudao=").append("SampleChannel").toString());
            Thread.sleep(500L);
            disconnect();
            iTimesMIDlet.instance.quit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /*
     * Runs the login and account flow before play, plus the in-game command menu. handleInput is
     * called repeatedly and advances a state machine held in flowState. Each state either reads keys
     * through GameScreen.keyPressed, builds an LCDUI Form with this object as listener, or starts a
     * worker Thread over this object and waits. Static fields carry values between states, such as the
     * chosen server, account, password and character name. The selected server from state 18 and the
     * nextState chosen in state 0 set which login path runs. handleCommand maps in-game menu labels to
     * scene changes and outgoing messages, and showChatForm builds the chat entry form.
     */

    /**
     * Most branches return right after changing a state or a field, so one call acts on at most
     * one key.
     */
    void handleInput() {
        // While checkUpdate is set, any key opens the platform URL, and no state handling runs on
        // that call.
        if (checkUpdate && GameScreen.anyKeyDown()) {
            openPlatformUrl();
            return;
        }

        switch (this.flowState) {
            case 0:
                // Keys 4 and 9 both act on the highlighted option. Otherwise keys 0 and 1 move
                // menuIndex with wraparound; for example, index 0 moved down by one becomes
                // menuLabels.length - 1. updateMenuLabels runs after each move.
                if (!GameScreen.isKeyDown(4, true) && !GameScreen.isKeyDown(9, true)) {
                    if (GameScreen.isKeyDown(0, true)) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = menuLabels.length - 1;
                        }
                        this.updateMenuLabels();
                        return;
                    }

                    if (GameScreen.isKeyDown(1, true)) {
                        ++this.menuIndex;
                        if (this.menuIndex > menuLabels.length - 1) {
                            this.menuIndex = 0;
                        }
                        this.updateMenuLabels();
                        return;
                    }
                    break;
                }

                // Options are matched by their displayed text, so a label renamed in menuLabels
                // must be renamed here too. Each login option goes to state 17 first and records
                // in nextState where to go once a server is chosen: 19 for quick register or quick
                // entry, 1 for login and 3 for registration.
                String currentOption = GameScreen2.menuLabels[this.menuIndex];
                if (currentOption.equals("快速注册") || currentOption.equals("快速进入")) {
                    this.flowState = 17;
                    this.statusText = "正在读取服务器列表";
                    this.nextState = 19;
                    return;
                }

                if (currentOption.equals("进入游戏")) {
                    this.flowState = 17;
                    this.statusText = loginTexts[0];
                    this.nextState = 1;
                    return;
                }

                if (currentOption.equals("注册用户")) {
                    this.flowState = 17;
                    this.nextState = 3;
                    this.statusText = loginTexts[0];
                    return;
                }

                if (currentOption.equals("更新版本")) {
                    openPlatformUrl();
                    return;
                }

                if (currentOption.equals("登陆官网")) {
                    try {
                        // Hands the request to the platform and pauses half a second, then
                        // disconnects and quits. Any exception is only printed, and the menu stays
                        // as it was.
                        iTimesMIDlet.instance.platformRequest("http://wap.portal.example/");
                        Thread.sleep(500L);
                        disconnect();
                        iTimesMIDlet.instance.quit();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                if (currentOption.equals("游戏帮助")) {
                    this.flowState = 7;
                    // Help and about wrap their resource text to the screen width minus 10, using
                    // font. This happens only when helpLines is null.
                    if (this.helpLines == null) {
                        this.helpLines = GameScreen.wrapText(GameScreen.readResourceString("h"), GameScreen.screenWidth - 10, font);
                    }

                    return;
                }

                if (currentOption.equals("关于游戏")) {
                    this.flowState = 8;
                    if (this.helpLines == null) {
                        this.helpLines = GameScreen.wrapText(GameScreen.readResourceString("a") + aboutSuffix, GameScreen.screenWidth - 10, font);
                    }

                    return;
                }

                if (currentOption.equals("退出游戏")) {
                    // Disconnects before quitting the MIDlet.
                    disconnect();
                    iTimesMIDlet.instance.quit();
                    return;
                }
                return;
            case 1:
                // Builds the login form once. Account and password come from the statics, which
                // are read from records 1 and 2 of itimes_data only while either one is null;
                // absent records leave empty strings.
                if (this.form == null) {
                    if (account == null || accountPassword == null) {
                        // saved account and password from the record store
                        byte[] accountData = GameScreen.loadRecord("itimes_data", (byte)1);
                        byte[] passwordData = GameScreen.loadRecord("itimes_data", (byte)2);
                        account = "";
                        accountPassword = "";
                        if (accountData != null && accountData.length != 0) {
                            account = GameScreen.decodeUtf(accountData);
                            if (passwordData != null && accountData.length != 0) {
                                accountPassword = GameScreen.decodeUtf(passwordData);
                            }
                        }
                    }

                    this.form = new Form(loginTexts[1]);
                    title = loginTexts[1];
                    this.form.append(new TextField(loginTexts[4] + loginTexts[9], account, 20, TextField.ANY));
                    // 65536 is the MIDP TextField.PASSWORD constraint, so this field masks its
                    // input. Both fields accept at most 20 characters.
                    this.form.append(new TextField(loginTexts[5] + loginTexts[9], accountPassword, 20, TextField.PASSWORD));
                    // Command type 8 (ITEM) carries the submit action and type 2 (BACK) the
                    // return. Both are delivered to this object as listener.
                    this.form.addCommand(new Command(loginTexts[1], Command.ITEM, 0));
                    this.form.addCommand(new Command(loginTexts[3], Command.BACK, 0));
                    this.form.setCommandListener(this);
                    GameScreen.display.setCurrent(this.form);
                    return;
                }
                break;
            case 2:
                // States 2, 4, 12, 15, 16, 17 and 19-22 share one pattern. The first call starts a
                // worker Thread over this object, and later calls only watch key 10. That key
                // drops the worker reference, disconnects where the case does so, and falls back
                // to an earlier state.
                if (this.worker == null) {
                    this.worker = new Thread(this);
                    this.worker.start();
                    return;
                }

                // Key 10 returns to the login form state 1, and form is cleared so that it is
                // rebuilt.
                if (GameScreen.isKeyDown(10, true)) {
                    this.worker = null;
                    this.flowState = 1;
                    disconnect();
                    this.form = null;
                    this.worker = null;
                    return;
                }
                break;
            case 3:
                // Registration form: an empty account field, then two fields prefilled from
                // registerPassword and referrerName. The third label embeds serverName, which
                // holds the name of the server chosen in state 18.
                if (this.form == null) {
                    this.form = new Form(loginTexts[8]);
                    title = loginTexts[8];
                    this.form.append(new TextField(loginTexts[4] + loginTexts[9], null, 20, TextField.ANY));
                    this.form.append(new TextField(loginTexts[6] + loginTexts[9], registerPassword, 20, TextField.ANY));
                    this.form.append(new TextField("推荐人角色名（" + serverName + "）：", referrerName, 20, TextField.ANY));
                    this.form.addCommand(new Command(loginTexts[8], Command.ITEM, 0));
                    this.form.addCommand(new Command(loginTexts[3], Command.BACK, 0));
                    this.form.setCommandListener(this);
                    GameScreen.display.setCurrent(this.form);
                    return;
                }
                break;
            case 4:
                if (this.worker == null) {
                    this.worker = new Thread(this);
                    this.worker.start();
                    return;
                }

                // Key 10 in state 4 returns to the registration form after disconnecting.
                if (GameScreen.isKeyDown(10, true)) {
                    this.worker = null;
                    this.flowState = 3;
                    disconnect();
                    this.form = null;
                    this.worker = null;
                    return;
                }
                break;
            case 7:
            case 8:
                // Key 10 leaves help or about and resets both the scroll offset and the wrapped
                // text.
                if (GameScreen.isKeyDown(10, true)) {
                    this.flowState = 0;
                    this.textScroll = 0;
                    this.helpLines = null;
                    return;
                }

                // Scrolling up moves one font line and clamps at 0.
                if (GameScreen.isKeyDown(0, true)) {
                    if (this.textScroll > 0) {
                        this.textScroll -= fontHeight;
                        this.textScroll = this.textScroll > 0 ? this.textScroll : 0;
                        return;
                    }

                    break;
                } else if (GameScreen.isKeyDown(1, true)) {
                    // Scrolling down moves 10 pixels, capped at the text height minus the visible
                    // height. For example, 20 lines at fontHeight 16 on a 240-pixel screen give
                    // 320 - 230 = 90, so the offset steps 0, 10, ..., 90. When the text fits on
                    // screen the cap is negative and nothing moves.
                    int visibleHeight = GameScreen.screenHeight - 10;
                    int lastVisibleIndex = this.helpLines.length * fontHeight - visibleHeight;
                    if (this.textScroll < lastVisibleIndex) {
                        this.textScroll += 10;
                        this.textScroll = Math.min(this.textScroll, lastVisibleIndex);
                    }

                    return;
                }
                break;
            case 9:
                if (GameScreen.isKeyDown(10, true)) {
                    this.flowState = 0;
                    return;
                }
                break;
            case 11:
                // Characters form a grid of at most four cells, two per row. Keys 0 and 1 move a
                // row (±2) and keys 2 and 3 move one cell, each bounded by the list size and by
                // index 3. With three entries, key 1 moves cell 0 to 2 because 0 < 1, but does
                // nothing from cell 1. Every move resets GameScreen.listTop and scrollSpeed.
                if (GameScreen.isKeyDown(0, true)) {
                    if (this.fieldIndex > 1) {
                        this.fieldIndex -= 2;
                        GameScreen.listTop = 0;
                        GameScreen.scrollSpeed = 1;
                    }

                    return;
                } else if (GameScreen.isKeyDown(1, true)) {
                    if (this.fieldIndex < this.roleInfos.size() - 2 && this.fieldIndex < 2) {
                        this.fieldIndex += 2;
                        GameScreen.listTop = 0;
                        GameScreen.scrollSpeed = 1;
                    }

                    return;
                } else if (GameScreen.isKeyDown(2, true)) {
                    if (this.fieldIndex > 0) {
                        --this.fieldIndex;
                        GameScreen.listTop = 0;
                        GameScreen.scrollSpeed = 1;
                    }

                    return;
                } else if (GameScreen.isKeyDown(3, true)) {
                    if (this.fieldIndex < this.roleInfos.size() - 1 && this.fieldIndex < 3) {
                        ++this.fieldIndex;
                        GameScreen.listTop = 0;
                        GameScreen.scrollSpeed = 1;
                    }

                    return;
                } else {
                    if (GameScreen.isKeyDown(4, true) || GameScreen.isKeyDown(9, true)) {
                        String[] selectedItem;
                        // An entry named loginTexts[13] + loginTexts[12] is the create
                        // slot and opens the creation form; any other entry is an existing
                        // character. selectedItem[2] must hold a decimal integer, or parseInt
                        // throws NumberFormatException.
                        if (!(selectedItem = (String[]) this.roleInfos.elementAt(this.fieldIndex))[0]
                                .equals(loginTexts[13] + loginTexts[12])) {
                            // Key 9 opens the character options in state 110. Key 4 goes straight
                            // to state 15 with the entering status text.
                            if (GameScreen.isKeyDown(9, true)) {
                                charName = selectedItem[0];
                                roleType = Integer.parseInt(selectedItem[2]);
                                this.flowState = 110;
                                return;
                            }

                            this.statusText = loginTexts[11] + loginTexts[1] + loginTexts[12];
                            charName = selectedItem[0];
                            roleType = Integer.parseInt(selectedItem[2]);
                            this.flowState = 15;
                            return;
                        }

                        // The creation form holds a name field and an exclusive (type 1)
                        // ChoiceGroup with the two genders 男 and 女. Like the other forms, it is
                        // built only while form is null.
                        if (this.form == null) {
                            this.form = new Form(loginTexts[13] + loginTexts[12]);
                            title = loginTexts[13] + loginTexts[12];
                            this.form.append(new TextField(loginTexts[12] + loginTexts[10] + loginTexts[9], null, 20, TextField.ANY));
                            ChoiceGroup genderGroup;
                            (genderGroup = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE)).append("男", null);
                            genderGroup.append("女", null);
                            this.form.append(genderGroup);
                            this.form.addCommand(new Command(loginTexts[13], Command.ITEM, 0));
                            this.form.addCommand(new Command(loginTexts[3], Command.BACK, 0));
                            this.form.setCommandListener(this);
                            GameScreen.display.setCurrent(this.form);
                            return;
                        }
                    } else if (GameScreen.isKeyDown(10, true)) {
                        this.worker = null;
                        this.flowState = 0;
                        this.fieldIndex = 0;
                        GameScreen.listTop = 0;
                        GameScreen.scrollSpeed = 1;
                        disconnect();
                        this.form = null;
                        this.worker = null;
                        return;
                    }

                    return;
                }
            case 12:
                if (this.worker == null) {
                    this.worker = new Thread(this);
                    this.worker.start();
                    return;
                }

                // Key 10 in state 12 returns to the character list without disconnecting.
                if (GameScreen.isKeyDown(10, true)) {
                    this.flowState = 11;
                    this.form = null;
                    this.worker = null;
                    return;
                }
                break;
            case 15:
                if (this.worker == null) {
                    this.worker = new Thread(this);
                    this.worker.start();
                    return;
                }

                // Key 10 in state 15 goes back to state 2 after disconnecting, not to the
                // character list.
                if (GameScreen.isKeyDown(10, true)) {
                    this.worker = null;
                    this.flowState = 2;
                    disconnect();
                    this.form = null;
                    this.worker = null;
                    return;
                }
                break;
            case 16:
                if (this.worker == null) {
                    this.worker = new Thread(this);
                    this.worker.start();
                    return;
                }

                if (GameScreen.isKeyDown(10, true)) {
                    this.worker = null;
                    this.flowState = 0;
                    disconnect();
                    this.form = null;
                    this.worker = null;
                    return;
                }
                break;
            case 17:
                if (this.worker == null) {
                    this.worker = new Thread(this);
                    this.worker.start();
                    return;
                }

                // Key 10 in state 17 returns to the main menu without disconnecting, unlike state
                // 16.
                if (GameScreen.isKeyDown(10, true)) {
                    this.worker = null;
                    this.flowState = 0;
                    return;
                }
                break;
            case 18:
                // Server list: keys 0 and 1 wrap fieldIndex over serverNames.
                if (GameScreen.isKeyDown(0, true)) {
                    --this.fieldIndex;
                    if (this.fieldIndex < 0) {
                        this.fieldIndex = serverNames.length - 1;
                    }

                    return;
                } else if (GameScreen.isKeyDown(1, true)) {
                    ++this.fieldIndex;
                    if (this.fieldIndex >= serverNames.length) {
                        this.fieldIndex = 0;
                    }

                    return;
                } else {
                    // Confirming stores the matching serverAddresses row in groupAddresses and the
                    // matching name in serverName, clears connectInfo and jumps to nextState.
                    // serverNames and serverAddresses must therefore share length and order.
                    if (GameScreen.isKeyDown(9, true) || GameScreen.isKeyDown(4, true)) {
                        groupAddresses = serverAddresses[this.fieldIndex];
                        serverName = serverNames[this.fieldIndex];
                        connectInfo = null;
                        this.flowState = this.nextState;
                        this.statusText = "正在连接...";
                        return;
                    }

                    if (GameScreen.isKeyDown(10, true)) {
                        this.flowState = 0;
                        this.fieldIndex = 0;
                        return;
                    }

                    return;
                }
            case 19:
            case 20:
            case 21:
            case 22:
                // Quick entry: on the first pass through 19, records 1-3 are read as account,
                // password and character name, with missing records becoming empty strings. A
                // non-blank account moves the state to 20 before the worker starts.
                dataLoaded = true;
                if (this.flowState == 19 && !accountLoaded) {
                    // account, password and character name saved on the device
                    String[] data = new String[3];

                    for (int i = 0; i < data.length; ++i) {
                        byte[] record;
                        if ((record = GameScreen.loadRecord("itimes_data", (byte)(i + 1))) != null) {
                            data[i] = GameScreen.decodeUtf(record);
                        } else {
                            data[i] = "";
                        }
                    }

                    account = data[0];
                    accountPassword = data[1];
                    charName = data[2];
                    if (account.trim().length() > 0) {
                        this.flowState = 20;
                    }

                    accountLoaded = true;
                }

                if (this.worker == null) {
                    this.worker = new Thread(this);
                    this.worker.start();
                    return;
                }

                // Key 10 resets both load flags, so the records are read again on the next quick
                // entry.
                if (GameScreen.isKeyDown(10, true)) {
                    disconnect();
                    this.form = null;
                    this.worker = null;
                    this.flowState = 0;
                    dataLoaded = false;
                    accountLoaded = false;
                    return;
                }
                break;
            case 23:
                // State 23 goes on to state 2 on key 9 or key 10.
                if (GameScreen.isKeyDown(9, true) || GameScreen.isKeyDown(10, true)) {
                    this.flowState = 2;
                    return;
                }
                break;
            case 110:
                // Character options: keys 0 and 1 wrap optionIndex over characterOptions.
                if (GameScreen.isKeyDown(0, true)) {
                    --this.optionIndex;
                    if (this.optionIndex < 0) {
                        this.optionIndex = characterOptions.length - 1;
                    }

                    return;
                } else if (GameScreen.isKeyDown(1, true)) {
                    ++this.optionIndex;
                    if (this.optionIndex >= characterOptions.length) {
                        this.optionIndex = 0;
                    }

                    return;
                } else {
                    // Options are matched by text. 进入游戏 enters the game the same way as key 4 in
                    // the list, through state 15. 删除人物 starts the delete sub-flow at 112 with a
                    // countdown of 10000.
                    if (GameScreen.isKeyDown(4, true) || GameScreen.isKeyDown(9, true)) {
                        if (characterOptions[this.optionIndex].equals("进入游戏")) {
                            this.statusText = loginTexts[11] + loginTexts[1] + loginTexts[12];
                            this.flowState = 15;
                            return;
                        }

                        if (characterOptions[this.optionIndex].equals("删除人物")) {
                            this.flowState = 111;
                            this.deleteCountdown = 10000;
                            this.deleteStep = 112;
                            return;
                        }
                    } else if (GameScreen.isKeyDown(10, true)) {
                        this.flowState = 11;
                        return;
                    }

                    return;
                }
            case 111:
                switch(this.deleteStep) {
                    case 112:
                        // Key 4 or 9 confirms and moves into the countdown; key 10 cancels back to
                        // the list.
                        if (GameScreen.isKeyDown(4, true) || GameScreen.isKeyDown(9, true)) {
                            this.deleteStep = 113;
                            return;
                        }

                        if (GameScreen.isKeyDown(10, true)) {
                            this.flowState = 11;
                            return;
                        }
                        break;
                    case 113:
                        // Any key sets the state back to 11 and returns, so the countdown below
                        // does not run on this call. Each call subtracts
                        // frameTime, or 75 when frameTime is smaller. At frameTime 50, 133 calls
                        // leave 10000 - 9975 = 25, and the 134th call takes it to -50.
                        if (GameScreen.anyKeyDown()) {
                            this.flowState = 11;
                            return;
                        }

                        // countdown before the delete request is sent
                        this.deleteCountdown = (int) (this.deleteCountdown - (GameScreen.frameTime < 75L ? 75L : GameScreen.frameTime));
                        if (this.deleteCountdown < 0) {
                            // Sends the delete request for charName, records its id in sessionRequests,
                            // clears both outcome flags and sets sessionWaiting, then waits in
                            // 114.
                            int requestId = sendDeleteRole(charName);
                            sessionWaiting = true;
                            sessionDone = false;
                            sessionFailed = false;
                            sessionRequests.put(new Integer(requestId), new Integer(requestId));
                            this.deleteStep = 114;
                            return;
                        }
                        break;
                    case 114:
                        // Waits until one of the outcome flags turns true; this method itself only
                        // ever clears them.
                        if (sessionDone) {
                            this.deleteStep = 115;
                            return;
                        }

                        if (sessionFailed) {
                            this.deleteStep = 116;
                            return;
                        }
                        break;
                    case 115:
                        // Success moves on to state 16. Failure, in 116, waits for any key and
                        // then returns to the list.
                        this.flowState = 16;
                        return;
                    case 116:
                        if (GameScreen.anyKeyDown()) {
                            this.flowState = 11;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }

    }

    /**
     * Sets the title of every non-null combatant to an empty string. A null array or null slots
     * are skipped.
     */
    static void clearTitles(Combatant[] combatants) {
        if (combatants != null) {
            for (int i = 0; i < combatants.length; ++i) {
                if (combatants[i] != null) {
                    combatants[i].title = "";
                }
            }
        }
    }

    /**
     * Maps a chosen command label to its action. Labels are compared by text against
     * commandLabels, so the order of that array decides which branch runs, and an unmatched label
     * does nothing. Most branches close the current scene with setScene(null) and send a message
     * code through GameScreen.startScriptTask.
     */
    public final void handleCommand(String command) {
        if (command.equals("改变称号")) {
            // Cycles GameScreen.titleMode through 0..4; for example, 4 becomes 5 % 5 = 0.
            GameScreen.titleMode = (short) (++GameScreen.titleMode % 5);
            return;
        }
        if (command.equals("地图开关")) {
            // Sets a new GameScreen2 built with 9 as the scene, then cycles GameScreen.playerDisplayMode 0, 1, 2, 0.
            GameScreen.setScene(new GameScreen2((byte) 9));
            if (++GameScreen.playerDisplayMode > 2) {
                GameScreen.playerDisplayMode = 0;
            }
            return;
        }
        if (command.equals(commandLabels[2])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(41, 0, "");
            return;
        }
        if (command.equals(commandLabels[0])) {
            // fetchResultCode runs before the scene is closed.
            GameScreen.fetchResultCode();
            GameScreen.setScene(null);
            return;
        }
        if (command.equals(commandLabels[1])) {
            GameScreen.setScene(new GameScreen2((byte) 6));
            return;
        }
        if (command.equals(commandLabels[5])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(10, 0, "");
            return;
        }
        if (command.equals(commandLabels[6])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(11, 0, "");
            return;
        }
        if (command.equals(commandLabels[13])) {
            // commandLabels[13] and commandLabels[25] both save state and call showLoadingScreen;
            // they differ only in the boolean passed.
            GameScreen.sendSaveState(true);
            GameScreen2.showLoadingScreen(null, false);
            return;
        }
        if (command.equals(commandLabels[9])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(34, 0, "");
            return;
        }
        if (command.equals(commandLabels[21])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(43, 0, "");
            return;
        }
        if (command.equals(commandLabels[10])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(16, 0, "");
            return;
        }
        if (command.equals(commandLabels[19])) {
            // GameScreen.chatFormOpen is set once the chat form opens, so a repeat request is ignored
            // while it stays set. commandLabels[19] opens the channel form and commandLabels[20]
            // the contact form.
            if (!GameScreen.chatFormOpen) {
                showChatForm(false);
                GameScreen.chatFormOpen = true;
            }
            return;
        }
        if (command.equals(commandLabels[20])) {
            if (!GameScreen.chatFormOpen) {
                showChatForm(true);
                GameScreen.chatFormOpen = true;
            }
            return;
        }
        if (command.equals(commandLabels[4])) {
            // Sets a new GameScreen2 built with 11 as the scene and clears messageSlots[1].
            GameScreen.setScene(new GameScreen2((byte) 11));
            GameScreen.messageSlots[1] = 0;
            return;
        }
        if (command.equals(commandLabels[3])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(17, 0, "");
            return;
        }
        if (command.equals(commandLabels[14])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(18, 0, "");
            return;
        }
        if (command.equals(commandLabels[15])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(19, 0, "");
            return;
        }
        if (command.equals(commandLabels[16])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(33, 0, "");
            return;
        }
        if (command.equals(commandLabels[17])) {
            // Builds a packet of type 38 and finishes it before sending, then closes the scene.
            Packet packet;
            (packet = new Packet((byte) 38)).finish();
            sendPacket(packet);
            GameScreen.setScene(null);
            return;
        }
        if (command.equals(commandLabels[18])) {
            // The notice is built first, with the disbanded note added when GameScreen.isTeamLeader
            // is set. The branch then sends byte 2, drops the team, shows the notice, sets
            // Combatant.moveLock and closes the scene.
            String message = "您已经" + commandLabels[18];
            if (GameScreen.isTeamLeader) {
                message = message + "，您的队伍已解散";
            }
            GameScreen.sendTeamState((byte) 2);
            GameScreen.resetTeam();
            GameScreen.showMessage(message, (byte) 0);
            Combatant.moveLock = true;
            GameScreen.setScene(null);
            return;
        }
        if (command.equals(commandLabels[8])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(24, 0, "");
            return;
        }
        if (command.equals(commandLabels[7])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(35, 0, "");
            return;
        }
        if (command.equals(commandLabels[11])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(38, 0, "");
            return;
        }
        if (command.equals(commandLabels[12])) {
            GameScreen.setScene(null);
            // Sends the request for item 30024 only when the inventory does not already hold it.
            if (!GameScreen.actionQueue.hasTask(30024, false)) {
                GameScreen.requestScript((short) 30024);
            }
            return;
        }
        if (command.equals(commandLabels[22])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(42, 0, "");
            return;
        }
        if (command.equals(commandLabels[23])) {
            GameScreen.setScene(null);
            GameScreen2.sendId(92340224);
            return;
        }
        if (command.equals(commandLabels[24])) {
            GameScreen.setScene(null);
            GameScreen.startScriptTask(45, 0, "");
            return;
        }
        if (command.equals(commandLabels[25])) {
            GameScreen.sendSaveState(true);
            GameScreen2.showLoadingScreen(null, true);
        }
    }

    /**
     * Builds a chat form with a 200-character field prefilled from GameScreen.chatInput and a
     * target choice, then makes it current with this object as listener. With toContact and at
     * least one recent contact, the choice lists contacts; otherwise it lists six channels.
     * TextField throws IllegalArgumentException if chatInput is longer than 200 characters.
     */
    public final void showChatForm(boolean toContact) {
        title = commandLabels[19];
        // The Form takes its title before it may switch below, so the form's own title is
        // commandLabels[19] in both cases; only the static title changes.
        this.form = new Form(title);
        String text = GameScreen.chatInput;
        if (toContact && GameScreen.recentMessages.size() != 0) {
            title = commandLabels[20];
        }
        this.form.append(new TextField("内容:", text, 200, TextField.ANY));
        ChoiceGroup group;
        if (toContact && GameScreen.recentMessages.size() != 0) {
            // newest contact first
            group = new ChoiceGroup("最近联系人", ChoiceGroup.EXCLUSIVE);
            // Walks the vector from its last element down, so the first choice is the vector's
            // last element.
            for (int i = GameScreen.recentMessages.size() - 1; i >= 0; i--) {
                group.append((String) GameScreen.recentMessages.elementAt(i), null);
            }
        } else {
            (group = new ChoiceGroup("频道", ChoiceGroup.EXCLUSIVE)).append(GameScreen.CHANNEL_TAGS[0], null);
            // All six CHANNEL_TAGS are appended and the current chatChoiceIndex is preselected.
            // setSelectedIndex throws IndexOutOfBoundsException if chatChoiceIndex falls outside
            // 0..5.
            group.append(GameScreen.CHANNEL_TAGS[1], null);
            group.append(GameScreen.CHANNEL_TAGS[2], null);
            group.append(GameScreen.CHANNEL_TAGS[3], null);
            group.append(GameScreen.CHANNEL_TAGS[4], null);
            group.append(GameScreen.CHANNEL_TAGS[5], null);
            group.setSelectedIndex(GameScreen.chatChoiceIndex, true);
        }
        this.form.append(group);
        // Command types 8 (ITEM) and 2 (BACK) are delivered to this object as the form's listener.
        this.form.addCommand(new Command("发送", Command.ITEM, 0));
        this.form.addCommand(new Command("返回", Command.BACK, 0));
        this.form.setCommandListener(this);
        GameScreen.display.setCurrent(this.form);
    }

    /*
     * Drives one modal game screen. handleKeys steers a bag view with a tab cursor, an item cursor, an
     * action cursor and a digit-by-digit quantity entry. The draw methods render a two-tab message
     * panel from rows that buildDetailRows prepares, and run does the blocking work on a worker
     * thread. run branches on the connecting flag, then on screenType and flowState, to log in,
     * register, load server lists, request battles, change maps or read an HTTP response code. Much
     * state is static and shared with GameScreen, Combatant and the current scene, so key handling,
     * drawing and the worker talk through fields such as redraw, inSession, statusText and battleState
     * rather than return values.
     */

    /**
     * Handles key input in three layers: quantity entry first, then the cursor keys when neither
     * confirm key (9 or 4) is pressed, then the confirm action that either runs the chosen action
     * or opens the action list. Each branch returns after handling one key, so only one key takes
     * effect per call, and most branches set redraw.
     */
    void handleKeys() {
        if (actionListOpen && enteringQuantity) {
            // Digit-by-digit entry of an amount between quantityMin and quantityMax
            if (GameScreen.isKeyDown(0, true)) {
                // Key 0 raises the digit at digitIndex and wraps 9 to 0, so digits {1, 9} with digitIndex 1
                // become {1, 0}. The rebuilt value is clamped to quantityMin and quantityMax, since the wrap
                // can drop it below quantityMin.
                int[] arr = splitDigits();
                if (++arr[digitIndex] > 9) {
                    arr[digitIndex] = 0;
                }
                quantity = joinDigits(arr);
                if (quantity < quantityMin) {
                    quantity = quantityMin;
                }
                if (quantity > quantityMax) {
                    quantity = quantityMax;
                }
            } else if (GameScreen.isKeyDown(1, true)) {
                // Key 1 lowers the digit at digitIndex and wraps 0 to 9, then clamps on both sides,
                // since the wrap can push the value above quantityMax and lowering can drop it below
                // quantityMin.
                int[] arr = splitDigits();
                if (--arr[digitIndex] < 0) {
                    arr[digitIndex] = 9;
                }
                quantity = joinDigits(arr);
                if (quantity < quantityMin) {
                    quantity = quantityMin;
                }
                if (quantity > quantityMax) {
                    quantity = quantityMax;
                }
            } else if (GameScreen.isKeyDown(3, true)) {
                // Keys 3 and 2 move digitIndex across the digit positions, wrapping at both ends; the
                // number of positions comes from splitDigits on the current amount.
                int[] arr = splitDigits();
                if (++digitIndex == arr.length) {
                    digitIndex = 0;
                }
            } else if (GameScreen.isKeyDown(2, true)) {
                int[] arr = splitDigits();
                if (--digitIndex < 0) {
                    digitIndex = arr.length - 1;
                }
            }

            // Confirming sends the entered amount for the selected item. It then passes the player
            // a copy with the same id, subId and name whose count is the negated amount, and
            // closes both the quantity entry and the action list.
            if (GameScreen.isKeyDown(9, true) || GameScreen.isKeyDown(4, true)) {
                Vector list = getActiveList();
                if (list.size() > 0) {
                    Item item = (Item) list.elementAt(itemCursor);
                    GameScreen.sendItemRequest(item, (byte) 2, quantity);
                    Item sellItem = new Item(item.type);
                    sellItem.id = item.id;
                    sellItem.subId = item.subId;
                    sellItem.name = item.name;
                    sellItem.count = (short) -quantity;
                    GameScreen.player.addItem(sellItem);
                }
                actionListOpen = false;
                enteringQuantity = false;
                return;
            }
            // Key 10 cancels only the quantity entry, so the action list stays open.
            if (GameScreen.isKeyDown(10, true)) {
                enteringQuantity = false;
            }
            return;
        }

        if (!GameScreen.isKeyDown(9, true) && !GameScreen.isKeyDown(4, true)) {
            // Key 0 steps the action cursor or the item cursor backwards with wrap-around; on an
            // empty list the wrap gives -1, which the check below turns into 0.
            if (GameScreen.isKeyDown(0, true)) {
                if (actionListOpen) {
                    actionCursor--;
                    if (actionCursor < 0) {
                        actionCursor = (byte) (actionList.length - 1);
                    }
                } else {
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = (byte) (getActiveList().size() - 1);
                        if (itemCursor >= getActiveList().size()) {
                            itemCursor = (byte) (getActiveList().size() - 1);
                        }
                        if (itemCursor < 0) {
                            itemCursor = 0;
                        }
                    }
                }
                redraw = true;
                return;
            }

            // Changing tabs closes any open action list and resets its cursor, because those
            // actions were built for an item of the previous tab; itemCursor is kept as it is.
            if (GameScreen.isKeyDown(2, true)) {
                tabCursor--;
                if (tabCursor < 0) {
                    tabCursor = (byte) (tabLabels.length - 1);
                }
                if (actionListOpen) {
                    actionListOpen = false;
                    actionCursor = 0;
                }
                redraw = true;
                return;
            }

            // Key 22 toggles the expanded view outside action mode and hides the compare view.
            if (GameScreen.isKeyDown(22, true)) {
                if (!actionListOpen) {
                    expanded = !expanded;
                    compareShown = false;
                }
                redraw = true;
                return;
            }

            if (GameScreen.isKeyDown(3, true)) {
                tabCursor++;
                if (tabCursor == tabLabels.length) {
                    tabCursor = 0;
                }
                if (actionListOpen) {
                    actionListOpen = false;
                    actionCursor = 0;
                }
                redraw = true;
                return;
            }

            // Key 1 steps forwards; the wrap tests for equality, so the index must already be in
            // range when it is called.
            if (GameScreen.isKeyDown(1, true)) {
                if (actionListOpen) {
                    actionCursor++;
                    if (actionCursor == actionList.length) {
                        actionCursor = 0;
                    }
                } else {
                    itemCursor++;
                    if (itemCursor == getActiveList().size()) {
                        itemCursor = 0;
                    }
                }
                redraw = true;
                return;
            }

            // Key 10 first closes the action list; a press with no list open leaves the screen by
            // setting a null scene.
            if (GameScreen.isKeyDown(10, true)) {
                if (actionListOpen) {
                    actionListOpen = false;
                } else {
                    GameScreen.setScene(null);
                }
                redraw = true;
                return;
            }

            // Key 21 collapses the expanded view and toggles the compare view, but only when the
            // selected item has type 3.
            if (GameScreen.isKeyDown(21, true)) {
                if (!actionListOpen) {
                    expanded = false;
                    Vector list = getActiveList();
                    if (list.size() > 0) {
                        Item item = (Item) list.elementAt(itemCursor);
                        if (item.type == 3) {
                            compareShown = !compareShown;
                        }
                    }
                }
                redraw = true;
            }
            return;
        }

        // A confirm key in action mode runs the chosen action on the selected item and usually
        // closes the action list.
        if (actionListOpen) {
            Vector list = getActiveList();
            if (list.size() > 0) {
                Item item = (Item) list.elementAt(itemCursor);
                String action = (String) actionList[actionCursor];
                // Index 1 uses the item on the player, index 2 on the player's focused unit, and
                // index 3 passes the focused unit's uid and the item id to splitHashes.
                if (action.equals(bagActionLabels[1])) {
                    item.use(GameScreen.player);
                    actionListOpen = false;
                } else if (action.equals(bagActionLabels[2])) {
                    item.use(GameScreen.player.focusUnit);
                    actionListOpen = false;
                } else if (action.equals(bagActionLabels[3])) {
                    sendPair(GameScreen.player.focusUnit.uid, item.id);
                    redraw = true;
                    actionListOpen = false;
                } else if (action.equals(bagActionLabels[4])) {
                    if (item.type == 3) {
                        GameScreen.sendItemRequest(item, (byte) 2, quantity);
                        Item sellItem = new Item(item.type);
                        sellItem.id = item.id;
                        sellItem.name = item.name;
                        sellItem.subId = item.subId;
                        sellItem.count = -1;
                        GameScreen.player.addItem(sellItem);
                        actionListOpen = false;
                        enteringQuantity = false;
                    } else {
                        quantity = 1;
                        quantityMin = 1;
                        quantityMax = item.count;
                        digitIndex = 0;
                        enteringQuantity = true;
                    }
                } else if (action.equals(bagActionLabels[5])) {
                    GameScreen.sendItemRequest(item, (byte) 2, item.count);
                    list.removeElement(item);
                    actionListOpen = false;
                } else if (action.equals(bagActionLabels[0])) {
                    actionListOpen = false;
                    compareShown = false;
                    expanded = !expanded;
                    redraw = true;
                } else if (action.equals(bagActionLabels[6])) {
                    if (item.type == 3) {
                        Combatant.saveSlots();
                        if (Combatant.slotItems[item.subtype].type != -1) {
                            list.addElement(Combatant.slotItems[item.subtype]);
                        }
                        Combatant.slotItems[item.subtype] = item;
                        list.removeElement(item);
                        sendItemTable();
                        GameScreen.setScene(null);
                    }
                    actionListOpen = false;
                    compareShown = false;
                    expanded = false;
                    redraw = true;
                }
            }
        } else {
            // A confirm key outside action mode opens the action list, whose entries depend on the
            // item. Equipped items get index 1, 2 or 3 depending on their type, their id range and
            // whether a focused unit exists. Type 3 items offer index 6 only when the player's
            // level reaches requiredLevel, and all other items get 0, 4 and 5.
            Vector list = getActiveList();
            if (list.size() > 0) {
                actionListOpen = true;
                Item current = (Item) list.elementAt(itemCursor);
                if (current.equipped) {
                    if (GameScreen.player.focusUnit != null && current.type == 0) {
                        // Equipped type 0 items gain index 2 when a focused unit exists, so they
                        // can be used on that unit as well as on the player.
                        actionList = new String[] { bagActionLabels[0], bagActionLabels[1], bagActionLabels[2], bagActionLabels[4], bagActionLabels[5] };
                    } else if (current.id >= 580000 && current.id <= 600000) {
                        if (GameScreen.player.focusUnit != null) {
                            actionList = new String[] { bagActionLabels[0], bagActionLabels[3], bagActionLabels[4], bagActionLabels[5] };
                        } else {
                            actionList = new String[] { bagActionLabels[0], bagActionLabels[4], bagActionLabels[5] };
                        }
                    } else {
                        actionList = new String[] { bagActionLabels[0], bagActionLabels[1], bagActionLabels[4], bagActionLabels[5] };
                    }
                } else if (current.type == 3) {
                    if (current.requiredLevel > GameScreen.player.level) {
                        actionList = new String[] { bagActionLabels[0], bagActionLabels[4] };
                    } else {
                        actionList = new String[] { bagActionLabels[0], bagActionLabels[6], bagActionLabels[4] };
                    }
                } else {
                    actionList = new String[] { bagActionLabels[0], bagActionLabels[4], bagActionLabels[5] };
                }
                // The lists hold two to five entries, so a cursor kept from a longer list is reset
                // to stay in bounds.
                if (actionCursor >= actionList.length) {
                    actionCursor = 0;
                }
            }
        }

        redraw = true;
    }

    /**
     * Turns the outbox (source 0) or the inbox (any other value) into display rows; each row keeps
     * a palette colour in values[0] and, in labels, the entry's two labels joined by a full-width
     * colon and wrapped to the panel width. Rows are inserted at index 0, so source [a, b, c]
     * yields [c, b, a] and the last entry is drawn first. detailLineCount grows by every wrapped line
     * count and is not reset here.
     */
    void buildDetailRows(int source) {
        Vector source2;
        if (source == 0) {
            source2 = GameScreen.outbox;
        } else {
            source2 = GameScreen.inbox;
        }

        detailRows = new Vector(source2.size());
        for (int i = 0; i < source2.size(); i++) {
            ItemTemplate entry = (ItemTemplate) source2.elementAt(i);
            ItemTemplate row = new ItemTemplate(1000, 1, 0);
            // entry.values[3] indexes Sprite.PALETTE, so it must be a valid palette index.
            row.values[0] = Sprite.PALETTE[entry.values[3]];
            String text = new StringBuffer().append(entry.labels[0]).append("：").append(entry.labels[1]).toString();
            // The wrap width screenWidth - 18 is the clip width of drawMessagePanel less 2 pixels
            // of inset; on a 176-pixel screen lines wrap at 158 pixels.
            String[] lines = GameScreen.wrapText(text, (GameScreen.screenWidth - 10) - 6 - 2, font);
            detailLineCount += lines.length;
            row.labels = lines;
            detailRows.insertElementAt(row, 0);
        }
    }

    /**
     * Draws a bordered panel filled with colors[4] and puts the label 4 pixels in from its corner;
     * selected goes to drawTextSimple to mark the active tab.
     */
    public static void drawTextButton(Graphics g, int x, int y, int width, int height, String label, boolean selected) {
        drawPanel(g, x, y, width, height, true, colors[4]);
        int textX = x + 3;
        int textY = y + 3;
        drawTextSimple(g, label, textX + 1, textY + 1, selected);
    }

    /**
     * Draws a header with the title, a row of tabs with menuIndex highlighted, and a content panel
     * listing detailRows clipped to its inside. buildDetailRows must run first, since detailRows
     * starts as null.
     */
    void drawMessagePanel(Graphics g) {
        String title = "查看消息";
        drawPanel(g, 0, 0, GameScreen.screenWidth, headerHeight, true, colors[3]);
        drawTextSimple(g, title, 4, 4, true);
        // The current clip is saved so the content clip set below can be undone before drawEdges
        // draws outside the panel.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int tabY = headerHeight + 3;
        String[] tabs = { "普通", "优先" };
        int selected = menuIndex;
        int tx = 5;
        int tabIndex = 0;
        while (tabIndex < tabs.length) {
            // Each tab is sized to its text plus 6 pixels, so two CJK characters with 12-pixel
            // glyphs give 30 pixels; tabs sit edge to edge from x = 5.
            int tabWidth = tabs[tabIndex].length() * cjkCharWidth + 6;
            drawTextButton(g, tx, tabY, tabWidth, TAB_HEIGHT, tabs[tabIndex], selected == tabIndex);
            tx += tabWidth;
            tabIndex++;
        }

        int contentY = tabY + TAB_HEIGHT;
        int contentW = GameScreen.screenWidth - 10;
        // The content panel fills the screen below the tabs with a 5-pixel bottom margin: with
        // screenHeight 208, headerHeight 20 and TAB_HEIGHT 18 its height is 208 - 20 - 3 - 5 - 18 =
        // 162.
        int contentH = GameScreen.screenHeight - headerHeight - 3 - 5 - TAB_HEIGHT;
        drawPanel(g, 5, contentY, contentW, contentH, true, colors[4]);
        g.setClip(8, contentY + 3, contentW - 6, contentH - 6);

        int baseY = contentY + 4;
        // textScroll works as a pixel scroll offset; every wrapped line is drawn and moves down by
        // fontHeight, and lines outside the clip are not shown.
        int y = baseY - textScroll;

        for (int i = 0; i < detailRows.size(); i++) {
            ItemTemplate row = (ItemTemplate) detailRows.elementAt(i);
            String[] defs = row.labels;
            for (int j = 0; j < defs.length; j++) {
                drawShadowedText(g, defs[j], 9, y + 1, Graphics.TOP | Graphics.LEFT, row.values[0]);
                y += fontHeight;
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
        drawEdges(g, (byte) 2, false);
    }

    /**
     * Sets up the overlay of the current scene and marks it pending with mode = 1. The
     * scene's overlayKind field is set from kind. With kind 2 it returns without starting anything,
     * with kind 0 it starts at once through beginTransition, and other values only leave
     * overlayKind set.
     */
    private static void setTransition(boolean closeOnKey, boolean showContinueIcon, int fromScreenType, int kind, String message) {
        GameScreen.currentScene.closeOnKey = closeOnKey;
        GameScreen.currentScene.showContinueIcon = showContinueIcon;
        GameScreen.currentScene.overlayKind = (byte) kind;
        GameScreen.currentScene.statusText = message;
        GameScreen.currentScene.mode = 1;
        if (kind == 2) {
            System.currentTimeMillis();
            return;
        }
        if (kind == 0) {
            GameScreen.beginTransition();
        }
    }

    /**
     * Entry point of the worker thread. With connecting set it only opens the ServerConnection;
     * otherwise it dispatches on screenType and flowState, and the outer catch ends the thread
     * quietly on any failure.
     */
    public final void run() {
        if (connecting) {
            try {
                // A failing constructor sets connectFailed, and connectSucceeded is set only on success;
                // the finally block closes any connection object while connectFailed is true.
                connection = new ServerConnection(address);
                if (!connectFailed) {
                    connectSucceeded = true;
                }
            } catch (Exception ex) {
                connectFailed = true;
            } finally {
                if (connectFailed && connection != null) {
                    connection.close();
                }
            }
            return;
        }

        try {
            switch (screenType) {
                case 1:
                    // Screen type 1 runs the account step chosen by flowState. Each step opens the
                    // connection first and keeps the request result in lastRequestId, and on failure
                    // it writes an error text to statusText.
                    switch (flowState) {
                        case 2:
                            try {
                                connectToServer();
                                lastRequestId = sendLogin(account, accountPassword);
                            } catch (Exception ex) {
                                statusText = loginTexts[14];
                            }
                            break;

                        case 4:
                            try {
                                connectToServer();
                                // Quick login clears the stored password and character name before
                                // sending account with registerPassword and referrerName.
                                accountPassword = "";
                                charName = "";
                                lastRequestId = sendRegister(account, registerPassword, referrerName);
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                statusText = loginTexts[14];
                            }
                            break;
                        case 12:
                            try {
                                connectToServer();
                                lastRequestId = sendCreateRole(charName, roleType);
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                statusText = loginTexts[14];
                            }
                            break;

                        case 15:
                            try {
                                connectToServer();
                                lastRequestId = sendEnterGame(charName);
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                statusText = loginTexts[14];
                            }
                            break;

                        case 16:
                            try {
                                connectToServer();
                                lastRequestId = sendRoleListQuery(account, accountPassword);
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                statusText = loginTexts[14];
                            }
                            break;

                        case 17:
                            // Loads the config into resourcePack only when it is still null, then loads
                            // the server list; if a worker is recorded, flowState moves to 18 and
                            // the reference is dropped.
                            try {
                                if (resourcePack == null) {
                                    loadConfig();
                                }
                                loadServerList();
                                if (worker != null) {
                                    flowState = 18;
                                    worker = null;
                                }
                            } catch (Exception ex) {
                                statusText = ex.getMessage();
                            }
                            break;

                        case 19:
                            try {
                                statusText = "正在连接";
                                connectToServer();
                                sendQuickRegister(iTimesMIDlet.getClientInfo());
                            } catch (Exception ex) {
                                statusText = "网络错误，稍候再试";
                            }
                            break;

                        case 20:
                            try {
                                statusText = "正在登录帐户";
                                connectToServer();
                                lastRequestId = sendLogin(account, accountPassword);
                            } catch (Exception ex) {
                                statusText = "网络错误，稍候再试";
                            }
                            break;

                        case 21:
                            try {
                                connectToServer();
                                lastRequestId = sendRoleListQuery(account, accountPassword);
                            } catch (Exception ex) {
                                statusText = "网络错误，稍候再试";
                            }
                            break;

                        case 22:
                            try {
                                statusText = "正在登录角色";
                                connectToServer();
                                // Character login keeps charName when roleNames contains it,
                                // otherwise takes the first name of the first roleInfos entry. With
                                // an empty cache it saves an empty name under itimes_data and sets
                                // a no-character status.
                                if (roleNames.size() > 0) {
                                    if (charName == null || charName.trim().length() == 0 || !roleNames.contains(charName)) {
                                        charName = ((String[]) roleInfos.elementAt(0))[0];
                                    }
                                    lastRequestId = sendEnterGame(charName);
                                } else {
                                    charName = "";
                                    GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(charName), (byte) 3);
                                    statusText = "您在本服没有角色";
                                }
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                // Ignored
                            }
                            break;
                    }
                    break;

                case 2:
                    // Screen type 2 handles the session reset (51), the battle request (50 and 52)
                    // and, for any other flowState, the map change.
                    switch (flowState) {
                        case 51:
                            resetSession();
                            break;

                        case 52:
                        case 50:
                            // Poll until the battle request reaches its final state
                            while (battleState != 5) {
                                // Each pass acts on the state, then sleeps 50 ms. State 0 sends
                                // the query and parks at -1, which has no case, so the loop only
                                // waits until battleState changes. State 2 sends the map query and
                                // moves to 3, which restarts at battleX and closes the screen.
                                switch (battleState) {
                                    case 0:
                                        lastRequestId = GameScreen.sendBattleRequest(battleSlot);
                                        battleState = -1;
                                        statusText = "正在请求战斗";
                                        break;

                                    case 2:
                                        lastRequestId = GameScreen.sendBattleConfirm(battleX, battleY);
                                        battleState = 3;
                                        break;

                                    case 3:
                                        GameScreen.instance.restart(battleX);
                                        GameScreen.setScene(null);
                                        return;

                                    // State 4 marks the sprite at battleSlot inactive; only when
                                    // online does it reset the session. Either way the thread ends.
                                    case 4:
                                        statusText = "无法进入战斗";
                                        GameScreen.monsters[battleSlot].active = false;
                                        if (GameScreen.isOnline()) {
                                            resetSession();
                                        }
                                        return;

                                    default:
                                        break;
                                }
                                try {
                                    Thread.sleep(50L);
                                } catch (Exception ignored) {
                                }
                            }
                            break;

                        default:
                            try {
                                // targetMapKey packs the map index in bits 4..15 and a small value in
                                // bits 0..3, so targetMapKey 0x1235 gives map index 0x123 and loads
                                // with 5. When the index equals packageId the map loads here
                                // and the screen closes; otherwise a map change is requested and
                                // the player state is reset.
                                // Entering a map, loaded or fetched, puts the player in session,
                                // so a dropped link reconnects.
                                inSession = true;
                                short mapIndex = -1;
                                if (targetMapKey != -1) {
                                    mapIndex = (short) ((targetMapKey >> 4) & 0xFFF);
                                }
                                if (targetMapKey != -1 && mapIndex == GameScreen.packageId) {
                                    GameScreen.packageId = mapIndex;
                                    GameScreen.currentMapKey = targetMapKey;
                                    GameScreen.loadMap(targetMapKey & 0xF, spawnX, spawnY, spawnInTiles);
                                    GameScreen.setScene(null);
                                    // After loading, the team leader re-enters the map at its
                                    // position; under inTeam the player's unit is moved only
                                    // when its range differs from the current map key.
                                    if (GameScreen.isTeamLeader) {
                                        GameScreen.moveActiveMembers(GameScreen.currentMapKey, GameScreen.player.posX, GameScreen.player.posY);
                                    } else if (GameScreen.inTeam) {
                                        Unit unit = GameScreen.findTeamMember(GameScreen.player.tagId);
                                        if (unit.range != GameScreen.currentMapKey) {
                                            GameScreen.moveMember(unit, GameScreen.currentMapKey, GameScreen.player.posX, GameScreen.player.posY);
                                        }
                                    }
                                } else {
                                    // On the request path errorSuffix is added to statusText on a
                                    // new line.
                                    GameScreen.requestMapChange(mapIndex);
                                    Combatant.movePoints = null;
                                    GameScreen.player.setState((byte) 0);
                                    statusText = new StringBuffer().append(statusText).append("\n").append(errorSuffix).toString();
                                }
                            } catch (IOException ex) {
                                statusText = ex.getMessage();
                                flowState = 10;
                            }
                            break;
                    }
                    break;

                case 20:
                    // Screen type 20 opens statusText as an HTTP address and reads only the
                    // response code, ignoring the body; the connection is closed whenever it was
                    // opened.
                    HttpConnection httpConnection = null;
                    try {
                        httpConnection = Packet.openHttp(statusText);
                        httpConnection.getResponseCode();
                    } catch (Exception ex) {
                        // Ignored
                    } finally {
                        if (httpConnection != null) {
                            try {
                                httpConnection.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            // Ignored
        }
    }

    /*
     * Connects to the game service, takes input from LCDUI forms and draws a minimap overlay, sharing
     * almost all state through static fields with GameScreen. loadConfig and loadServerList fetch data
     * over HTTP. parseServerList turns the server reply into three parallel static arrays: serverNames
     * for the groups, serverAddresses for each group's addresses and serverPriorities for each address's priority.
     * commandAction reads the fields of the form the user confirmed into statics such as account,
     * charName and fieldTexts, sets flowState and statusText on the instance, and hands the display back
     * to GameScreen.instance. drawMinimap is a stateless draw call that reads the player, monsters and
     * npcs from GameScreen.
     */

   public static void loadConfig() {
      try {
         // Runs at most once successfully, because resourcePack is only assigned after the second
         // request has been fully read.
         if(resourcePack != null) {
            return;
         }

         HttpConnection connection = null;

         // a failure of the first request is ignored
         try {
            int responseCode;
            // The body of this reply is read and then dropped; only the second request's bytes are
            // kept.
            if((responseCode = (connection = Packet.openHttp(appId)).getResponseCode()) == HttpConnection.HTTP_OK) {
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
            if((responseCode = (connection = Packet.openHttp(fallbackUrl)).getResponseCode()) != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_MOVED_TEMP) {
               throw new IOException();
            }

            DataInputStream stream = ((InputConnection)connection).openDataInputStream();
            resourcePack = GameScreen.readStream(stream);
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
         throw sneakyThrow(undeclared);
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
               if((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_MOVED_TEMP) {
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
         throw sneakyThrow(undeclared);
      }
   }

   private static void resetServers() {
      // Empty arrays rather than null, so callers can test serverNames.length without a null
      // check.
      serverNames = new String[0];
      serverAddresses = new String[0][];
      serverPriorities = new byte[0][];
      serverName = "";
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
         serverAddresses = new String[count][];
         serverPriorities = new byte[count][];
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

            serverAddresses[i] = new String[pairs];
            serverPriorities[i] = new byte[pairs];

            for(int j = 0; j < pairs; ++j) {
               int addressEnd = cursor.indexOf(44);
               serverAddresses[i][j] = cursor.substring(0, addressEnd);
               int priorityEnd;
               // A priority ends at the next comma, or at the end of the line for the last pair;
               // the value is cut to a byte.
               if((priorityEnd = (cursor = cursor.substring(addressEnd + 1)).indexOf(44)) >= 0) {
                  serverPriorities[i][j] = (byte)Integer.parseInt(cursor.substring(0, priorityEnd));
                  cursor = cursor.substring(priorityEnd + 1);
               } else {
                  serverPriorities[i][j] = (byte)Integer.parseInt(cursor);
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
            for(int first = 0; first < serverAddresses[i].length - 1; ++first) {
               for(int second = first + 1; second < serverAddresses[i].length; ++second) {
                  // The saved server is moved forward unless its priority is 3, and it is never
                  // moved back by the priority rule.
                  if(lastServer != null && serverAddresses[i][second].equals(lastServer) && serverPriorities[i][second] != 3) {
                     swapServers(i, first, second);
                  } else if(serverPriorities[i][first] > serverPriorities[i][second] && (lastServer == null || !serverAddresses[i][first].equals(lastServer)) && !serverAddresses[i][second].startsWith("http")) {
                     swapServers(i, first, second);
                  }
               }
            }
         }

         return null;
      }
   }

   private static void swapServers(int group, int first, int second) {
      byte priority = serverPriorities[group][first];
      String host = serverAddresses[group][first];
      serverPriorities[group][first] = serverPriorities[group][second];
      serverAddresses[group][first] = serverAddresses[group][second];
      serverPriorities[group][second] = priority;
      serverAddresses[group][second] = host;
   }

   static void resetSession() {
      // A death notice is queued only for a live player outside PVP; the clearing below always
      // runs.
      if(GameScreen.player.isKnockedOut() && !GameScreen.isPvpMode) {
         // Packs packageId into the high bits and the low four bits of packageLayer: 3 and
         // 18 give 48 | 2 = 50.
         short location = (short)(GameScreen.packageId << 4 | GameScreen.packageLayer & 15);
         byte hover = GameScreen.respawnX;
         byte flag = GameScreen.respawnY;
         String message = "你已死亡, 稍后传送回复活点...";
         GameScreen.player.setState((byte)0);
         Combatant.movePoints = null;
         ItemTemplate item = new ItemTemplate(37, 5, 1);
         item.values[0] = 4000;
         item.values[1] = location;
         item.values[2] = hover;
         item.values[3] = flag;
         item.values[4] = 0;
         // The notice text is wrapped to a width of 72 with the shared font before the task is
         // queued.
         item.labels = GameScreen.wrapText(message, 72, font);
         GameScreen.addTask(item);
      }

      GameScreen screen = GameScreen.instance;
      GameScreen.player.rebuildStats();
      // Player stats are rebuilt before the screen state is reset, and the scene is then cleared
      // so the game canvas owns the display again.
      screen.resetState();
      GameScreen.setScene(null);
      GameScreen.bufferEnabled = GameScreen.bufferWasEnabled;
      GameScreen.effectSprite = null;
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
         if(command.getCommandType() == Command.BACK) {
            formResult = 2;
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
               if(field.getConstraints() == TextField.NUMERIC && fieldTexts[i].length() == 0) {
                  fieldTexts[i] = "0";
               }
            }

            formResult = 3;
         }

         GameScreen.display.setCurrent(GameScreen.instance);
      } else if(this.form != null) {
         // The other forms are told apart by comparing the static title with label strings, so
         // title must match the form that was shown.
         String currentTitle = title;
         String label = command.getLabel();
         if(this.screenType == 12) {
            // loginTexts[3] is the cancel label used by every form below; on this screen
            // cancelling clears GameScreen.statusText and still sets gameOver.
            if(label.equals(loginTexts[3])) {
               this.form = null;
               GameScreen.gameOver = true;
               GameScreen.statusText = "";
               GameScreen.display.setCurrent(GameScreen.instance);
            } else if(label.equals("完成")) {
               GameScreen.statusText = ((TextField)currentForm.get(0)).getString();
               GameScreen.gameOver = true;
               GameScreen.display.setCurrent(GameScreen.instance);
            }
         } else if(currentTitle.equals(loginTexts[1])) {
            if(label.equals(loginTexts[3])) {
               this.form = null;
               this.flowState = 0;
               GameScreen.display.setCurrent(GameScreen.instance);
            } else if(label.equals(loginTexts[1])) {
               // The inner test repeats the outer one, so flowState is set to 2 here; the account
               // and password go to records 1 and 2 of "itimes_data".
               account = ((TextField)currentForm.get(0)).getString();
               accountPassword = ((TextField)currentForm.get(1)).getString();
               this.statusText = "正在连接";
               this.form = null;
               if(label.equals(loginTexts[1])) {
                  this.flowState = 2;
               } else {
                  this.flowState = 4;
               }

               GameScreen.display.setCurrent(GameScreen.instance);
               GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(account), (byte)1);
               GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(accountPassword), (byte)2);
            }
         } else if(currentTitle.equals(loginTexts[8])) {
            if(label.equals(loginTexts[3])) {
               this.form = null;
               this.flowState = 0;
               GameScreen.display.setCurrent(GameScreen.instance);
            } else if(label.equals(loginTexts[8])) {
               // The three register fields are read in form order into account, registerPassword and
               // referrerName; flowState 4 is the step that follows.
               String first = ((TextField)currentForm.get(0)).getString().trim();
               String second = ((TextField)currentForm.get(1)).getString().trim();
               String third = ((TextField)currentForm.get(2)).getString().trim();
               account = first;
               registerPassword = second;
               referrerName = third;
               this.statusText = "正在注册";
               this.flowState = 4;
               this.form = null;
               GameScreen.display.setCurrent(GameScreen.instance);
            }
         } else if(currentTitle.equals((new StringBuffer()).append(loginTexts[13]).append(loginTexts[12]).toString())) {
            if(label.equals(loginTexts[3])) {
               this.form = null;
               this.flowState = 11;
               GameScreen.display.setCurrent(GameScreen.instance);
            } else if(label.equals(loginTexts[13])) {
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
               // The chosen index of the second item is kept in roleType.
               roleType = selectedIndex;
               this.statusText = "正在创建角色";
               this.flowState = 12;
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

            GameScreen.chatFormOpen = false;
            this.form = null;
            GameScreen.setScene(null);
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

            GameScreen.chatFormOpen = false;
            this.form = null;
            GameScreen.setScene(null);
            GameScreen.display.setCurrent(GameScreen.instance);
         }
      }
   }

   public static void drawMinimap(Graphics graphics) {
      int width;
      int height;
      // Outside battle the drawn area is capped by GameScreen.viewCols and GameScreen.viewRows
      // as well as the map size.
      if(GameScreen.mapFormat == 0) {
         width = Math.min(GameScreen.mapCols, GameScreen.viewCols);
         height = Math.min(GameScreen.mapRows, GameScreen.viewRows);
      } else {
         width = GameScreen.mapCols;
         height = GameScreen.mapRows;
         // When tiles are wider than tall, x values are doubled so one column covers two pixels
         // and the map keeps its shape.
         if(GameScreen.tileWidth > GameScreen.tileHeight) {
            width = GameScreen.mapCols << 1;
         }
      }

      graphics.setColor(GameScreen.highlightColor);
      int playerX = GameScreen.player.getTileCol();
      short playerY = GameScreen.player.getTileRow();
      int centerX = GameScreen.player.getTileCol();
      short centerY = GameScreen.player.getTileRow();
      if(GameScreen.tileWidth > GameScreen.tileHeight) {
         playerX = GameScreen.player.getTileCol() << 1;
         centerX = GameScreen.player.getTileCol() << 1;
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
      // The player marker switches between black and white on each change of GameScreen.frameCount,
      // so it blinks.
      graphics.setColor(GameScreen.frameCount % 2L == 0L ? 0 : 16777215);
      if(GameScreen.mapFormat == 0) {
         graphics.fillRect(playerX + boxX - left, playerY + boxY - top, 3, 3);
      } else if(GameScreen.mapFormat == 1) {
         // With mapFormat 1 markers shift up and left so the 3x3 dot is centred on the position.
         graphics.fillRect(playerX + boxX - left - 1, playerY + boxY - top - 2, 3, 3);
      }

      for(int i = 0; i < GameScreen.monsters.length; ++i) {
         Unit unit;
         // Only active monsters with a nonzero sightRange are drawn, all in red.
         if((unit = GameScreen.monsters[i]).active && unit.sightRange != 0) {
            int x = unit.tileX + boxX;
            int y = unit.tileY + boxY;
            graphics.setColor(16711680);
            if(GameScreen.tileWidth > GameScreen.tileHeight) {
               x = (unit.tileX << 1) + boxX;
            }

            x -= left;
            y -= top;
            if(GameScreen.mapFormat == 0) {
               graphics.fillRect(x, y, 3, 3);
            } else if(GameScreen.mapFormat == 1) {
               graphics.fillRect(x - 2, y - 2, 3, 3);
            }
         }
      }

      for(int i = 0; i < GameScreen.npcs.length; ++i) {
         Unit unit;
         if((unit = GameScreen.npcs[i]).active) {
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
            if(GameScreen.mapFormat == 0) {
               graphics.fillRect(x, y, 3, 3);
            } else if(GameScreen.mapFormat == 1) {
               graphics.fillRect(x - 2, y - 2, 3, 3);
            }
         }
      }

      // The clip is reset to the full screen before the caption, which is drawn above the box.
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // Shows mapName with the player's tile position, found by dividing the pixel position by
      // the tile size and cutting to short.
      String text = GameScreen.mapName + " (" + (short)(GameScreen.player.posX / GameScreen.tileWidth) + " , " + (short)(GameScreen.player.posY / GameScreen.tileHeight) + ")";
      int textWidth = font.stringWidth(text);
      graphics.setColor(16777215);
      graphics.setFont(font);
      // The anchor is TOP | LEFT, so the text is centred by hand from its measured width.
      graphics.drawString(text, (GameScreen.screenWidth - textWidth) / 2, 10, Graphics.TOP | Graphics.LEFT);
   }

    /*
     * Draws the inventory screen and a tabbed info panel, and runs the client side of the server link:
     * it connects, keeps one shared connection and builds request packets. Painting reads shared
     * static state held by GameScreen and Combatant, plus this class's selection fields, which the
     * input code sets elsewhere. Connecting must happen first: connectToServer picks an address and
     * openConnection waits on a helper instance's thread, then publishes activeConnection. Every send
     * method then goes through that connection, either via sendPacket or directly. Each returns the
     * packet's requestId so replies can be matched, or -1 when building the packet throws.
     */

	/*
	 * 绘制背包物品列表
	 */
	public final void paintList( Graphics g )
	{
		// Fills the whole screen, then draws a header bar with the gold count, a tab bar with the
		// item count, the scrolling item list, and any tooltip or popup on top.
		g.setFont( font );
		g.setColor( colors[4] );
		g.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
		Combatant c = GameScreen.player;
		int nHeaderHeight = lineHeight + 6;
		drawPanel( g, 0, 0, GameScreen.screenWidth, nHeaderHeight, true, colors[3] );
		GameScreen.drawOutlinedText( g, "背包", 8, 3, Graphics.TOP | Graphics.LEFT, 16777215, 0 );
		int nwidth = font.stringWidth( "金币：" + Combatant.gold );
		int nX = GameScreen.screenWidth - ( nwidth + 8 );
		GameScreen.drawOutlinedText( g, "金币：" + Combatant.gold, nX, 3, Graphics.TOP | Graphics.LEFT, 16777215, 0 );
		int nTabY = nHeaderHeight + 2;
		drawPanel( g, 0, nTabY, 32 + font.stringWidth( tabLabels[this.tabCursor] ), nHeaderHeight, false, 0 );
		GameScreen.drawOutlinedText( g, tabLabels[this.tabCursor], 8, nTabY + 3 + ( lineHeight - fontHeight ) / 2, Graphics.TOP | Graphics.LEFT, 0xFF0000, 16777215 );

		// Builds text such as "12/30(60)" from the item count, capacity and maximum capacity.
		String a = new StringBuffer().append( c.countItems() ).append( "/" ).append( Combatant.bagCapacity ).append( "(" ).append( Combatant.maxBagCapacity ).append( ")" ).toString();
		GameScreen.drawOutlinedText( g, a, GameScreen.screenWidth - font.stringWidth( a ) - 8, nTabY, Graphics.TOP | Graphics.LEFT, 16777215, 0 );
		int nListPos = nTabY + ( nHeaderHeight + 2 );
		int nY = nListPos + 3;
		Vector list = getActiveList();
		// A tab switch can leave the selection past the end of a shorter list, so it snaps back to
		// the top; an empty list also gives 0.
		if ( this.itemCursor >= list.size() )
		{
			this.itemCursor = 0;
		}
		// Rows that fit below the tab bar; integer division drops any partial row.
		int nRowsInListPage = ( GameScreen.screenHeight - nListPos ) / lineHeight;

		// Keeps the selection inside the visible window. With 5 rows, firstRow 0 and itemCursor
		// 7, 7 > 0+5-1, so firstRow becomes 3 and rows 3 to 7 are drawn.
		if ( this.itemCursor == 0 )
		{
			this.firstRow = 0;
		}
		else if ( this.itemCursor > this.firstRow + nRowsInListPage - 1 )
		{
			this.firstRow = ( byte ) ( this.itemCursor - nRowsInListPage + 1 );
		}
		else if ( this.itemCursor < this.firstRow )
		{
			this.firstRow = this.itemCursor;
		}

		for ( int i = this.firstRow; i < this.firstRow + nRowsInListPage && i < list.size(); i++ )
		{
			Item item = ( Item ) list.elementAt( i );

			if ( i == this.itemCursor )
			{
				g.setColor( colors[5] );
				g.fillRect( 3, nY, GameScreen.screenWidth - 6, lineHeight );
			}

			item.drawItem( g, 10, nY + ( lineHeight - fontHeight ) / 2, true, false,
					GameScreen.screenWidth, false );

			nY += lineHeight;
		}

		// The frame is drawn after the rows so its border sits over them.
		drawPanel( g, 0, nListPos, GameScreen.screenWidth, GameScreen.screenHeight - nListPos, false, 0 );

		boolean nHeightOffset = false;
		boolean nOffset = false;

		if ( this.firstRow > 0 )
			nHeightOffset = true;

		if ( this.firstRow + nRowsInListPage < list.size() )
			nOffset = true;

		// 列表上下还有内容时绘制闪动的滚动箭头
		if ( nHeightOffset )
		{
			int x = GameScreen.screenWidth - 3 - GameScreen.cursorSprite.frameWidth( 0 );
			// frameCount/5 % 2 flips between 0 and 1, so the arrow jumps 3 pixels every 5 ticks; the
			// down arrow moves the opposite way.
			int y = nListPos + 5 + ( int ) ( GameScreen.frameCount / 5L % 2L ) * 3;
			GameScreen.cursorSprite.drawFrame( g, 0, x, y, Graphics.TOP | Graphics.LEFT );
		}

		if ( nOffset )
		{
			int x = GameScreen.screenWidth - 3 - GameScreen.cursorSprite.frameWidth( 1 );
			int y = GameScreen.screenHeight - GameScreen.cursorSprite.frameHeight( 1 ) - 5 - ( int ) ( GameScreen.frameCount / 5L % 2L ) * 3;
			GameScreen.cursorSprite.drawFrame( g, 1, x, y, Graphics.TOP | Graphics.LEFT );
		}

		int nRowOffset = nListPos;

		// The size check keeps elementAt from failing on an empty list.
		if ( ( this.expanded || this.compareShown ) && list.size() > 0 )
		{
			Item item = ( Item ) list.elementAt( this.itemCursor );
			// In compare mode the tooltip shows the item equipped in the same slot, and only when
			// that slot holds real equipment (type not -1).
			if ( this.compareShown && Combatant.slotItems[item.subtype].type != -1 )
			{
				item = Combatant.slotItems[item.subtype];
			}

			if ( this.expanded || this.compareShown && Combatant.slotItems[item.subtype].type != -1 )
			{
				int nTipY = nRowOffset + ( this.itemCursor - this.firstRow ) * lineHeight + lineHeight / 2;

				int[] temp = item.measure( true );

				// Moves the tooltip up so its measured height (temp[1]) ends at the screen bottom.
				if ( nTipY + temp[1] > GameScreen.screenHeight )
				{
					nTipY = GameScreen.screenHeight - temp[1];
				}

				int nTipX;
				// Shifts the tooltip left when its measured width (temp[0]) would run past the
				// right edge.
				if ( ( nTipX = font.stringWidth( item.getDisplayName( true, -1 ) + 10 ) ) + temp[0] > GameScreen.screenWidth )
				{
					nTipX = GameScreen.screenWidth - temp[0];
				}

				item.drawTooltip( g, nTipX, nTipY, true, false );
			}
		}

		if ( this.actionListOpen )
		{
			// While the action list is open, either the digit-entry popup or the action menu covers the list,
			// depending on enteringQuantity.
			if ( this.enteringQuantity )
			{
				GameScreen2.paintNumberPopup( g );
			}
			else
			{
				// The menu scroll speed is set just before every popup menu draw.
				GameScreen.scrollSpeed = 12;
				GameScreen.drawMenu( g, this.actionList, -1, -1, this.actionCursor, 0 );
			}
		}
	}

	private Vector getActiveList()
	{
		// tabCursor 0 gives items, 1 pets and 2 equipment; any other value returns null, so
		// tabCursor must stay within 0 to 2.
		Vector list = null;
		switch ( this.tabCursor )
		{
			case 0:
				list = Combatant.itemList;
				break;
			case 1:
				list = Combatant.petList;
				break;
			case 2:
				list = Combatant.equipList;
				break;
		}
		return list;
	}

	/*
	 * 更新主选单显示的三项标签
	 */
	private void updateMenuLabels()
	{
		// The first main-menu entry depends on whether an account name is stored; a name that is
		// blank after trimming counts as none.
		if ( account != null && account.trim().length() > 0 )
		{
			menuLabels[0] = "快速进入";
		}
		else
		{
			menuLabels[0] = "快速注册";
		}

		/*
		 * 主选单列表
		 */
		this.labels = new String[3];

		int i2;

		// The three labels are the previous, current and next entries, wrapping at both ends. With
		// 4 entries and menuIndex 0, they come from indexes 3, 0 and 1, and the middle one is
		// wrapped as ">label<".
		if ( ( i2 = this.menuIndex - 1 ) < 0 )
		{
			i2 = menuLabels.length - 1;
		}

		labels[0] = menuLabels[i2];

		labels[1] = new StringBuffer().append( ">" ).append( menuLabels[this.menuIndex] ).append( "<" ).toString();

		if ( ( i2 = this.menuIndex + 1 ) > menuLabels.length - 1 )
		{
			i2 = 0;
		}

		labels[2] = menuLabels[i2];
	}

	void paintPanels( Graphics g )
	{
		int i, j, k, l;
		int n, n3;
		// Draws nothing until panelShown is set; before scriptRunning is set, it shows only a black wait
		// screen.
		if ( panelShown )
		{
			/*
			 * 游戏提示信息
			 */
			if ( !scriptRunning )
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );

				drawMenu( g, -1, -1, new String[] { "请稍候..." }, null, null, 0 );
				return;
			}

			drawPanel( g, 0, 0, GameScreen.screenWidth, GameScreen2.headerHeight, true, colors[3] );

			if ( currentHint != null )
			{
				// When the hint is too wide it is clipped to the header and drawn from x = 16 - hintScrollX, so
				// raising hintScrollX scrolls it left. The old clip is restored afterwards.
				if ( GameScreen2.hintScrolls )
				{
					k = g.getClipX();
					l = g.getClipY();
					n = g.getClipWidth();
					n3 = g.getClipHeight();
					g.setClip( 8, 4, GameScreen.screenWidth - 10 - 6, GameScreen2.lineHeight );
					GameScreen.drawText( g, currentHint, 16 - GameScreen2.hintScrollX, 4, Graphics.TOP | Graphics.LEFT, GameScreen2.hintColor );
					g.setClip( k, l, n, n3 );
				}
				else
				{
					GameScreen.drawText( g, currentHint, GameScreen.screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER, GameScreen2.hintColor );
				}
			}

			n = GameScreen2.headerHeight + 3;
			// Tab 0 is a line list. Each row gets its own clip, and only the focused row is filled
			// with the highlight colour and shifted left by rowScrollX. lineColors[j] supplies each
			// row's extra drawText argument, so it must be at least as long as panelLines.
			if ( panelLayout == 0 )
			{
				g.setColor( colors[4] );
				g.fillRect( 7, n + 2, GameScreen.screenWidth - 10 - 2, GameScreen.screenHeight - n - 5 - 2 );

				n += 4;

				if ( panelLines != null )
				{
					k = g.getClipX();
					l = g.getClipY();
					n3 = g.getClipWidth();
					i = g.getClipHeight();
					int n4 = GameScreen.screenWidth - 10 - 6;
					for ( j = 0; j < panelLines.length; ++j )
					{
						g.setClip( 8, n, n4, GameScreen2.lineHeight );
						if ( j == GameScreen2.focusIndex )
						{
							g.setColor( GameScreen2.focusColor );
							g.fillRect( 8, n, n4, GameScreen2.lineHeight );
							g.setClip( 8, n, n4, GameScreen2.lineHeight );
							GameScreen.drawText( g, panelLines[j], 12 - GameScreen2.rowScrollX,
									n + ( GameScreen2.lineHeight - GameScreen2.fontHeight ) / 2, Graphics.TOP | Graphics.LEFT, GameScreen2.lineColors[j] );
						}
						else
						{
							GameScreen.drawText( g, panelLines[j], 12, n + ( GameScreen2.lineHeight - GameScreen2.fontHeight ) / 2,
									Graphics.TOP | Graphics.LEFT, GameScreen2.lineColors[j] );
						}
						n += GameScreen2.lineHeight;
					}
					g.setClip( k, l, n3, i );
				}

				// The frame comes last so it covers row edges clipped against the fill.
				drawPanel( g, 5, GameScreen2.headerHeight + 3, GameScreen.screenWidth - 10, GameScreen.screenHeight
						- ( GameScreen2.headerHeight + 3 ) - 5, false, 0 );
			}
			else if ( panelLayout == 1 )
			{
				if ( panelLines != null )
				{
					int width = GameScreen.screenWidth - 10;
					int height = GameScreen.screenHeight - n - 5;
					String[] ai = panelLines;
					// Tab 1 shows the text lines scrolled up by textScroll pixels inside a clipped
					// box, one font height per line.
					int scroll = this.textScroll;

					drawPanel( g, 5, n, width, height, true, colors[4] );

					k = g.getClipX();
					l = g.getClipY();
					n3 = g.getClipWidth();
					i = g.getClipHeight();
					g.setClip( 9, n + 3 + 1, width - 8, height - 8 );
					j = n - scroll;
					if ( ai != null )
					{
						for ( int m = 0; m < ai.length; m++ )
						{
							drawText( g, ai[m], 9, j + 3 + 1, true );
							j += GameScreen2.fontHeight;
						}
					}
					g.setClip( k, l, n3, i );
				}
			}
			else if ( panelLayout == 2 )
			{
				drawPanel( g, 5, n, GameScreen.screenWidth - 10, GameScreen.screenHeight - n - 5,
						true, colors[4] );
				g.setColor( GameScreen2.boardColor );
				g.fillRect( GameScreen2.boardX, GameScreen2.boardY, GameScreen2.boardWidth, GameScreen2.boardHeight );

				for ( j = 0; j < cellCount; ++j )
				{
					k = GameScreen2.cells[j][0];
					l = GameScreen2.cells[j][1];
					n3 = GameScreen2.cells[j][2];
					i = GameScreen2.cells[j][3];
					g.setColor( GameScreen2.cells[j][6] );
					g.fillRect( k, l, n3, i );
					g.setColor( 0xFF0000 );
					g.drawRect( k, l, n3, i );
					if ( GameScreen2.cells[j][5] != 0 )
					{
						String a = new StringBuffer().append( "" ).append( GameScreen2.cells[j][5] ).toString();
						g.setColor( GameScreen2.cells[j][7] );
						g.drawString( a, k + n3 / 2, l +
								( i - GameScreen2.font.getHeight() ) / 2, Graphics.TOP | Graphics.HCENTER );
					}
				}
			}

			if ( GameScreen2.popupShown ) drawPopup( g );

			drawEdges( g, ( byte ) 3, false );
		}
	}

	private static int[] splitDigits()
	{
		// Writes quantity's decimal digits right to left into as many slots as quantityMax has digits.
		// With quantityMax 500 and quantity 42 the result is [0,4,2].
		int n = GameScreen2.quantity;
		int[] array = new int[String.valueOf( GameScreen2.quantityMax ).length()];
		int l = array.length;
		for ( int i = 0; i < l; ++i )
		{
			array[l - i - 1] = n % 10;
			n /= 10;
		}
		return array;
	}

	private static int joinDigits( int[] array )
	{
		// Rebuilds the number from most significant digit first: [0,4,2] gives ((0)*10+4)*10+2 =
		// 42. An empty array gives 0.
		int n = 0;
		for ( int i = 0; i < array.length; ++i )
		{
			n += array[i];
			if ( i < array.length - 1 )
			{
				n *= 10;
			}
		}
		return n;
	}

	private static void paintNumberPopup( Graphics g )
	{
		int[] array = splitDigits();
		int width = String.valueOf( GameScreen2.quantityMax ).length();
		// Popup width is one digitWidth per digit plus 8 pixels of padding, centred on screen.
		width = GameScreen2.digitWidth * width + 8;
		int height = GameScreen2.digitHeight;
		int x = ( GameScreen.screenWidth - width ) / 2;
		int y = ( GameScreen.screenHeight - height ) / 2;

		drawPanel( g, x, y, width, height, true, GameScreen2.colors[4] );

		for ( int j = 0; j < array.length; j++ )
		{
			GameScreen.drawText( g, String.valueOf( array[j] ), x + 4 + GameScreen2.digitWidth * j, y + 12, Graphics.TOP | Graphics.LEFT,
					0xFFFFFF );
		}

		// A red box marks the digit at index digitIndex. Arrows above and below it bob by 0 or 2 pixels
		// in opposite phase.
		g.setColor( 0xFF0000 );
		g.drawRect( x + 2 + GameScreen2.digitWidth * GameScreen2.digitIndex, y + 10, GameScreen2.digitWidth + 2,
				height - 20 );
		drawIcon( g, ( byte ) 2, x + 4 + GameScreen2.digitWidth * GameScreen2.digitIndex, y + 2 + ( ( ( int ) ( GameScreen.frameCount / 5L % 2L ) ) << 1 ) );
		drawIcon( g, ( byte ) 3, x + 4 + GameScreen2.digitWidth * GameScreen2.digitIndex, y + height - 10 + 2 + ( ( ( int ) ( 1L - GameScreen.frameCount / 5L % 2L ) ) << 1 ) );
	}

	/*
	 * 未指定地址时依次尝试各服务器地址，成功后保存所用地址
	 */
	private static void connectToServer()
	{
		try
		{
			// Does nothing while a link is open. On success the used address is stored under
			// "itimes_data" so the next run tries it first.
			if ( GameScreen2.activeConnection == null )
			{
				if ( GameScreen2.connectInfo == null )
				{
					boolean connected = false;
					// Stops at the first address that opens. If all fail, connectInfo is left
					// holding the last one tried, and the exception is thrown.
					for ( int n = 0; n < groupAddresses.length; n++ )
					{
						GameScreen2.connectInfo = groupAddresses[n];
						try
						{
							openConnection( GameScreen2.connectInfo );
							connected = true;
							break;
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
					}
					if ( !connected )
					{
						throw new Exception( "all connect failed" );
					}

				}
				else
				{
					openConnection( GameScreen2.connectInfo );
				}
				GameScreen.saveRecord( "itimes_data", GameScreen.encodeUtf( GameScreen2.connectInfo ), ( byte ) 4 );
			}
		}
		catch ( Throwable thrown )
		{
			// Every Throwable is routed through rethrow and its result thrown, so callers see one
			// exception path.
			throw sneakyThrow( thrown );
		}
	}

	/*
	 * 在后台线程中连接，最多等待 15 秒
	 */
	private static void openConnection( String info )
	{
		try
		{
			// A throwaway instance carries the attempt. Its flags are reset before its thread
			// starts, so stale results cannot end the wait early.
			GameScreen2 s = new GameScreen2( ( byte ) 20 );
			s.connecting = true;
			s.address = info;
			s.connectFailed = false;
			s.connectSucceeded = false;
			s.connection = null;
			new Thread( s ).start();
			long time = System.currentTimeMillis();
			// Polls every 50 ms until either flag is set; after 15000 ms it marks the attempt
			// failed itself and the loop ends.
			while ( !s.connectFailed && !s.connectSucceeded )
			{
				try
				{
					Thread.sleep( 50L );
				}
				catch ( Exception e )
				{
				}
				if ( System.currentTimeMillis() - time > 15000L )
				{
					s.connectFailed = true;
				}
			}
			if ( !s.connectSucceeded )
			{
				throw new Exception( "try connect failed" );
			}
			// The link is published as activeConnection before its worker thread starts.
			ServerConnection con = GameScreen2.activeConnection = s.connection;
			con.worker = new Thread( con );
			con.worker.start();
		}
		catch ( Throwable thrown )
		{
			throw sneakyThrow( thrown );
		}
	}

	public static void disconnect()
	{
		if ( GameScreen2.activeConnection != null )
		{
			ServerConnection g = GameScreen2.activeConnection;
			// The field is cleared before close runs, so later sendPacket calls skip the closing
			// link.
			GameScreen2.activeConnection = null;

			g.close();
		}
	}

	public static void sendPacket( Packet p )
	{
		if ( GameScreen2.activeConnection != null )
		{
			ServerConnection g = GameScreen2.activeConnection;

			g.send( p, true );
		}
	}

	private static int sendDeleteRole( String roleName )
	{
		try
		{
			// The packet carries one string; its id is recorded in sessionRequests and sessionWaiting is
			// raised.
			Packet packet = new Packet( ( byte ) ( -108 - 8 ) );

			packet.writeString( roleName );

			packet.finish();
			GameScreen2.sendPacket( packet );

			GameScreen2.sessionWaiting = true;
			GameScreen2.sessionRequests.put( new Integer( packet.requestId ), new Integer( packet.requestId ) );
			return packet.requestId;
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

	public static int sendSimpleCommand( byte hook, int value, byte targetType )
	{
		// Sends opcode 101 with a fixed 3, the given value and a fixed 2; the hook and targetType
		// parameters are not written.
		Packet packet = new Packet( ( byte ) 101 );
		try
		{
			packet.writeByte( ( byte ) 3 );
			packet.writeInt( value );
			packet.writeByte( ( byte ) 2 );
			packet.finish();
			sendPacket( packet );
			return packet.requestId;
		}
		catch ( IOException e )
		{
			return -1;
		}
	}

	private static int sendPair( int skill, int targetId )
	{
		try
		{
			Packet packet = new Packet( ( byte ) ( -108 - 9 ) );

			packet.writeInt( skill );
			packet.writeInt( targetId );

			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( IOException e )
		{
			return -1;
		}
	}

	private static int sendQuickRegister( String clientInfo )
	{
		Packet packet = new Packet( ( byte ) 30 );
		try
		{
			packet.writeString( clientInfo );
			// The quick-register, register, login and reconnect packets all carry the fixed version
			// string and the aboutSuffix tag; the order of these fields differs per opcode.
			packet.writeString( new StringBuffer().append( GameScreen2.aboutSuffix ).append( "-" ).append( "SampleGames" ).toString() );

			packet.writeString( "NK-40-2" );

			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( IOException e )
		{
			return -1;
		}
	}

	private static int sendRegister( String account, String password, String referrer )
	{
		Packet packet = new Packet( ( byte ) 1 );
		try
		{
			packet.writeString( account );
			packet.writeString( password );
			packet.writeString( referrer );
			packet.writeString( "NK-40-2" );
			packet.writeString( new StringBuffer().append( GameScreen2.aboutSuffix ).append( "-" ).append( "SampleGames" ).toString() );
			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( IOException e )
		{
			return -1;
		}
	}

	private static int sendLogin( String account, String password )
	{
		try
		{
			Packet packet = new Packet( ( byte ) 77 );

			packet.writeString( account );
			packet.writeString( password );

			packet.writeString( "NK-40-2" );
			packet.writeString( new StringBuffer().append( GameScreen2.aboutSuffix ).append( "-" ).append( "SampleGames" ).toString() );

			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

	private static int sendReconnect()
	{
		try
		{
			Packet packet = new Packet( ( byte ) 9 );

			packet.writeString( GameScreen2.account );
			packet.writeString( GameScreen2.accountPassword );
			packet.writeString( GameScreen2.charName );
			packet.writeString( "NK-40-2" );
			packet.writeString( new StringBuffer().append( GameScreen2.aboutSuffix ).append( "-" ).append( "SampleGames" ).toString() );
			// The closing zero byte follows the character name and both tags.
			packet.writeByte( ( byte ) 0 );
			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

	private static int sendRoleListQuery( String account, String password )
	{
		try
		{
			Packet packet = new Packet( ( byte ) 5 );

			packet.writeString( account );
			packet.writeString( password );

			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

	private static int sendCreateRole( String roleName, int gender )
	{
		try
		{
			Packet packet = new Packet( ( byte ) 3 );

			packet.writeString( roleName );
			packet.writeByte( ( byte ) gender );
			// Writes the string, the gender truncated to a byte, then a zero int.
			packet.writeInt( 0 );

			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

	private static int sendEnterGame( String roleName )
	{
		try
		{
			Packet packet = new Packet( ( byte ) 7 );
			packet.writeString( roleName );
			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

	private static int sendItemTable()
	{
		try
		{
			Packet packet = new Packet( ( byte ) 70 );
			// Two ints per equipment slot, id then subId, with -1,-1 for an empty or
			// non-equipment slot. The 18-entry array fits at most 9 slots.
			int[] itemTable = new int[18];
			for ( int n = 0; n < Combatant.slotItems.length; n++ )
			{
				if ( Combatant.slotItems[n] != null && Combatant.slotItems[n].type != -1 )
				{
					itemTable[n << 1] = Combatant.slotItems[n].id;
					itemTable[( n << 1 ) + 1] = Combatant.slotItems[n].subId;
				}
				else
				{
					itemTable[n << 1] = -1;
					itemTable[( n << 1 ) + 1] = -1;
				}
			}
			packet.writeIntArray( itemTable );
			packet.finish();
			// Sends on activeConnection directly rather than through sendPacket, so it needs an
			// open link.
			GameScreen2.activeConnection.send( packet, true );

			GameScreen2.actionRequests.put( new Integer( packet.requestId ), new Integer( packet.requestId ) );
			GameScreen2.actionWaiting = true;

			// Queues a follow-up ItemTemplate task after the request is recorded.
			ItemTemplate task = new ItemTemplate( 21, 0, 0 );
			GameScreen.addTask( task );
			return packet.requestId;
		}
		catch ( IOException e )
		{
			return -1;
		}
	}

	public static int sendId( int value )
	{
		try
		{
			// Sends opcode 23 carrying the single int value.
			Packet packet = new Packet( ( byte ) 23 );
			packet.writeInt( value );
			packet.finish();
			GameScreen2.sendPacket( packet );

			return packet.requestId;
		}
		catch ( Exception e )
		{
			return -1;
		}
	}

    /*
     * Drains a shared queue of server packets and hands each one to a branch chosen by its command
     * code, writing the results into static state on GameScreen, Combatant and this class. Many replies
     * only store the packet in lastResponse, set responseReady and remove their serial from
     * pendingRequests, so code waiting on that serial can read it. Login and role-selection packets
     * instead set flowState and statusText on the current GameScreen2 and clear its worker field to move
     * that screen on. Error packets (command -1) are matched by serial against every waiting group at
     * once. Battle, team, chat and inventory packets rebuild the matching structures on
     * GameScreen and Combatant in place.
     */

	// Handles every packet waiting in the queue, by its command code.
	public static void processPackets() {
		// Each packet is removed before it is handled and every branch ends in continue, so the
		// loop runs until the queue is empty, including packets queued while it runs.
		while (messageQueue.size() > 0) {
			Packet packet = (Packet) messageQueue.elementAt(0);
			messageQueue.removeElementAt(0);
			// May be null; the login branches (2, 4, 6, 30, 78) use it without a check, so they
			// need a GameScreen2 to be the current screen when their packet arrives.
			GameScreen2 screen = GameScreen.currentScene;
			// Boxed once here because pendingRequests and the other request tables are keyed by
			// Integer.
			Integer serial = new Integer(packet.requestId);
			switch (packet.command) {
				case -126:
					{
						// Reads guild name, rank byte and cost int in the order the packet holds
						// them, then applies them to the player's guild fields and money.
						String guild = packet.readString();
						byte rank = packet.readByte();
						int cost = packet.readInt();
						Combatant.guildName = guild;
						Combatant.guildRank = rank;
						Combatant.gold -= cost;
						GameScreen.showMessage("\u5efa\u7acb\u516c\u4f1a\u6210\u529f\uff1a" + guild + " , " + "\u8d39\u7528"
								+ " , " + cost + "J", (byte) 0);
						continue;
					}
				// Plain replies: the packet goes to the waiter as lastResponse, and none of its
				// fields are read here.
				case -125:
				case -121:
				case -120:
				case -118:
				case -113:
				case 15:
				case 16:
				case 18:
				case 24:
				case 25:
				case 26:
				case 27:
				case 58:
				case 69:
				case 74:
				case 75:
				case 83:
				case 86:
				case 87:
				case 88:
				case 89:
				case 99:
				case 107:
				case 112:
				case 113:
				case 114:
				case 115:
				case 116:
				case 118:
				case 119:
				case 120:
				case 121:
				case 123:
				case 124:
				case 126:
				case 127:
					{
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						continue;
					}
				case -124:
					{
						// The guild change is applied, and menus are closed, only when the member
						// id is the local player's; for other members the packet is read and
						// dropped.
						int memberId = packet.readInt();
						String guild = packet.readString();
						byte rank = packet.readByte();
						if (memberId == GameScreen.player.tagId) {
							Combatant.guildName = guild;
							Combatant.guildRank = rank;
							closeMenus();
						}
						continue;
					}
				case -122:
					{
						// Each entry is a friend id, an online flag and a short, and all three go
						// to GameScreen.updateOnlineStatus before any notice is built.
						byte count = packet.readByte();
						for (int n = 0; n < count; n++) {
							int friendId = packet.readInt();
							boolean online = packet.readBoolean();
							GameScreen.updateOnlineStatus(friendId, packet.readShort(), online, true);
							// Notices are shown only after the first friend batch has set
							// friendsLoaded, so the batch that fills the list stays silent; which
							// notice is used depends on info[1] as stored after GameScreen.updateOnlineStatus.
							if (GameScreen.friendsLoaded) {
								String notice = null;
								String[] info;
								if ((info = (String[]) GameScreen.playerStatusTable.get(new Integer(friendId))) != null) {
									if (info[1].equals("\u5728\u7ebf")) {
										notice = info[0] + "\u4e0a\u7ebf\u4e86";
									} else {
										notice = info[0] + "\u4e0b\u7ebf\u4e86";
									}
								}
								if (notice != null) {
									GameScreen.showMessage(notice, (byte) 3);
								}
							}
						}
						GameScreen.friendsLoaded = true;
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						continue;
					}
				case -116:
					{
						// Ends the session: the token is emptied and that empty value is written
						// over record slot 3, where commands 8 and 10 store the token.
						sessionDone = true;
						sessionRequests.remove(serial);
						charName = "";
						GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(charName), (byte) 3);
						continue;
					}
				case -114:
				case 57:
				case 68:
				case 85:
				case 100:
				case 105:
				case 111:
				case 117:
				case 122:
				case 125:
					{
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						// The callback runs only when pendingCommand holds this packet's serial
						// and no menu is open; command 68 gets a callback with 0 otherwise.
						// pendingCommand is cleared in both cases, even when it held a different
						// serial.
						if (pendingCommand != null && pendingCommand[0] == packet.requestId && !scriptRunning) {
							GameScreen.sendRequest(packet.command, pendingCommand[1]);
						} else if (packet.command == 68) {
							GameScreen.sendRequest(packet.command, 0);
						}
						pendingCommand = null;
						continue;
					}
				case -1:
					{
						// Skips a leading byte; the text after it is the error message passed to
						// every waiter below.
						packet.readByte();
						String error = packet.readString();
						// Shown on the screen only when that screen sent the request and is of
						// type 1.
						if (screen != null && screen.lastRequestId == packet.requestId && screen.screenType == 1) {
							screen.statusText = error;
						}
						for (int n = 0; n < GameScreen.messageQueue.size(); n++) {
							ItemTemplate prompt;
							if ((prompt = (ItemTemplate) GameScreen.messageQueue.elementAt(n)).index == packet.requestId) {
								// Among prompts with this serial only kind 14 reacts, taking the
								// error into texts[1] and zeroing values[1].
								switch (prompt.type) {
									case 14:
										prompt.labels[1] = error;
										prompt.values[1] = 0;
										break;
									default:
										break;
								}
							}
						}
						// Each waiting group checks both its waiting flag and its own table, so
						// one error can fail several groups if the same serial is in each. Session
						// errors leave sessionDone false, while action errors set actionDone true
						// together with actionFailed.
						if (sessionWaiting && sessionRequests.containsKey(serial)) {
							sessionRequests.remove(serial);
							sessionFailed = true;
							sessionDone = false;
							errorText = error;
						}
						if (actionWaiting && actionRequests.containsKey(serial)) {
							actionRequests.remove(serial);
							actionFailed = true;
							actionDone = true;
							errorText = error;
						}
						if (scriptId > 0 && pendingRequests.containsKey(serial)) {
							pendingRequests.remove(serial);
							responseReady = true;
							responseFailed = true;
							errorText = error;
						}
						if (GameScreen.actionQueue != null) {
							GameScreen.actionQueue.onResult(-1, packet.requestId, false);
						}
						// A failed pending command is dropped without calling GameScreen.sendRequest.
						if (pendingCommand != null && pendingCommand[0] == packet.requestId) {
							pendingCommand = null;
						}
						continue;
					}
				case 2:
					{
						// The server returns the password and a screen message; the account held
						// in memory and the new password are saved to record slots 1 and 2, and
						// flowState 23 moves the screen on.
						accountPassword = packet.readString();
						screen.statusText = packet.readString();
						screen.flowState = 23;
						screen.worker = null;
						retryCount = 0;
						inSession = false;
						GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(account), (byte) 1);
						GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(accountPassword), (byte) 2);
						continue;
					}
				case 4:
					{
						// Only the token is kept; the surrounding int, byte block and ints are
						// read and dropped in order.
						packet.readInt();
						charName = packet.readString();
						packet.readBytes();
						packet.readInt();
						packet.readInt();
						screen.statusText = loginTexts[11] + loginTexts[1] + loginTexts[12];
						screen.flowState = 15;
						screen.fieldIndex = 0;
						screen.worker = null;
						continue;
					}
				case 6:
					{
						// Both lists are replaced. roleInfos gets a four-string entry for each
						// role plus one last two-string entry for the create option, so it has
						// count + 1 elements while roleNames has count; for example 2 roles give 3
						// and 2.
						screen.roleInfos = new Vector();
						screen.roleNames = new Vector();
						byte count = packet.readByte();
						for (int n = 0; n < count; n++) {
							String roleName = packet.readString();
							String levelText = " " + String.valueOf(packet.readShort()) + "\u7ea7";
							byte profession = packet.readByte();
							byte sex = packet.readByte();
							screen.roleInfos.addElement(new String[]{roleName, levelText, String.valueOf(profession),
									String.valueOf(sex)});
							screen.roleNames.addElement(roleName);
						}
						String createLabel = loginTexts[13] + loginTexts[12];
						screen.roleInfos.addElement(new String[]{createLabel, ""});
						screen.statusText = "\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f\u6210\u529f";
						// reselecting sends the screen to flowState 22, a first selection to
						// flowState 11 with idx reset to 0.
						if (dataLoaded) {
							screen.flowState = 22;
							screen.worker = null;
						} else {
							screen.flowState = 11;
							screen.fieldIndex = 0;
							screen.worker = null;
						}
						screen.statusText = "\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f\u6210\u529f";
						continue;
					}
				case 8:
					{
						screen.worker = null;
						dataLoaded = false;
						accountLoaded = false;
						// Entering the game builds a new type-2 screen; the reads below follow the
						// packet's layout: player id, token, an ignored int, map id, tile
						// position, player data, two ignored ints, item data, then the server
						// notice.
						GameScreen2 gameScreen = new GameScreen2((byte) 2);
						int playerId = packet.readInt();
						charName = packet.readString();
						packet.readInt();
						gameScreen.targetMapKey = packet.readShort();
						gameScreen.spawnInTiles = false;
						gameScreen.spawnX = packet.readShort();
						gameScreen.spawnY = packet.readShort();
						GameScreen.moveActiveMembers(gameScreen.targetMapKey, gameScreen.spawnX, gameScreen.spawnY);
						byte[] playerData = packet.readBytes();
						// Player data is loaded before the items and before initialize, and the id
						// is set last, after initialize has run.
						GameScreen.player.restoreFromBytes(charName, playerData, false);
						packet.readInt();
						packet.readInt();
						Combatant.loadData(packet.readBytes());
						GameScreen.player.sortSkills();
						GameScreen.player.tagId = playerId;
						errorSuffix = packet.readString();
						gameScreen.statusText = loginTexts[1] + loginTexts[12] + "\u6210\u529f";
						GameScreen.setScene(gameScreen);
						// Account, password and token are saved to slots 1, 2 and 3 only after the
						// new screen is set.
						GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(account), (byte) 1);
						GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(accountPassword), (byte) 2);
						GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(charName), (byte) 3);
						continue;
					}
				case 10:
					{
						// A first byte of 0 means the reconnect succeeded and the rest follows the
						// same layout as command 8, applied to the current screen; any other value
						// clears the session and shows a type-5 screen.
						if (packet.readByte() == 0) {
							int playerId = packet.readInt();
							charName = packet.readString();
							packet.readInt();
							screen.targetMapKey = packet.readShort();
							screen.spawnInTiles = false;
							screen.spawnX = packet.readShort();
							screen.spawnY = packet.readShort();
							byte[] playerData = packet.readBytes();
							GameScreen.player.restoreFromBytes(charName, playerData, true);
							packet.readInt();
							packet.readInt();
							Combatant.loadData(packet.readBytes());
							GameScreen.player.sortSkills();
							GameScreen.player.tagId = playerId;
							screen.statusText = "\u91cd\u8fde\u6210\u529f";
							retryCount = 0;
							inSession = true;
							GameScreen.reloadMap();
							GameScreen.player.setState((byte) 2);
							GameScreen.resetTeam();
							// Kept in a try block so that a failure while restoring the battle
							// still lets setScene(null) run below.
							try {
								if (GameScreen.battleId >= 0) {
									restoreBattle();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							GameScreen.setScene(null);
							continue;
						}
						GameScreen.resetSession();
						GameScreen.setScene(new GameScreen2((byte) 5));
						continue;
					}
				case 11:
				case 12:
				case 50:
				case 52:
				case 67:
				case 80:
					GameScreen.handlePacket(packet);
					continue;
				case 29:
					// Sets notify flag 0; flag 1 is set by private chat in command 72.
					GameScreen.messageSlots[0] = 1;
					continue;
				case 30:
					{
						account = packet.readString();
						accountPassword = packet.readString();
						charName = packet.readString();
						byte mode;
						// Credentials are always stored; only a mode of 0 or 1 moves the screen on
						// to flowState 20.
						if ((mode = packet.readByte()) != 0 && mode != 1) {
							continue;
						}
						screen.flowState = 20;
						screen.worker = null;
						continue;
					}
				case 36:
					{
						queryDone = true;
						queryRequests.remove(serial);
						continue;
					}
				case 39:
					{
						GameScreen.teamId = packet.readInt();
						GameScreen.inTeam = true;
						GameScreen.isTeamLeader = true;
						GameScreen.followMode = 1;
						GameScreen.leaderId = GameScreen.player.tagId;
						// The player has just created a team, so a leader entry (role 2, ready) is
						// built from the player's own map, tile, pet, name, appearance and gender.
						Unit leader = new Unit((byte) 1);
						leader.serial = GameScreen.leaderId;
						leader.selectable = true;
						leader.layer = 2;
						leader.range = GameScreen.currentMapKey;
						leader.posX = GameScreen.player.posX;
						leader.posY = GameScreen.player.posY;
						leader.companion = GameScreen.player.focusUnit;
						leader.name = GameScreen.player.name;
						leader.sprite = GameScreen.player.sprite;
						leader.typeId = (short) GameScreen.player.genderIndex;
						GameScreen.updateTeamMember(leader);
						continue;
					}
				case 40:
					{
						GameScreen.teamId = packet.readInt();
						GameScreen.leaderId = packet.readInt();
						String inviter = packet.readString();
						packet.readInt();
						// Prompt kind 23 holds the inviter text in texts[0] and 60000 in
						// values[0]; texts is then replaced by the text wrapped at width 102.
						ItemTemplate prompt = new ItemTemplate(23, 1, 1);
						prompt.labels[0] = inviter
								+ "\u9080\u8bf7\u4f60\u52a0\u5165\u961f\u4f0d\u3002\n1\u3001\u540c\u610f\n2\u3001\u62d2\u7edd";
						prompt.values[0] = 60000;
						prompt.labels = GameScreen.wrapText(prompt.labels[0], 102, font);
						// During a battle, if an equal prompt is already showing, the invite is
						// answered at once with response 1 and no new prompt is shown.
						if (GameScreen.battleId >= 0 && GameScreen.hasTaskAtOrAbove(prompt)) {
							GameScreen.sendInviteAnswer((byte) 1, "");
							continue;
						}
						GameScreen.addTask(prompt);
						continue;
					}
				case 41:
					{
						packet.readInt();
						byte result = packet.readByte();
						String reason = packet.readString();
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						// A zero result clears responseFailed; any other value sets it and stores
						// the reason in errorText.
						if (result == 0) {
							responseFailed = false;
							continue;
						}
						responseFailed = true;
						errorText = reason;
						continue;
					}
				case 42:
					{
						GameScreen.teamId = packet.readInt();
						byte count = packet.readByte();
						// Entries are in team order: the first becomes leader with role 2 and the
						// others get role 1.
						for (int n = 0; n < count; n++) {
							int memberId = packet.readInt();
							byte ready = packet.readByte();
							String memberName = packet.readString();
							Unit nearby = GameScreen.findCachedMember(memberId);
							Unit member = new Unit((byte) 1);
							// The player's own entry is skipped when the player leads, because
							// command 39 already added it.
							if (memberId != GameScreen.player.tagId || !GameScreen.isTeamLeader) {
								if (nearby != null) {
									// A copy failure is swallowed, which leaves the new member
									// with default fields.
									try {
										member.copyFrom(nearby, true);
									} catch (Exception e) {}
								} else {
									member.serial = memberId;
									if (memberId == GameScreen.player.tagId) {
										member.range = GameScreen.currentMapKey;
										member.posX = GameScreen.player.posX;
										member.posY = GameScreen.player.posY;
										member.companion = GameScreen.player.focusUnit;
										member.sprite = GameScreen.player.sprite;
										member.typeId = (short) GameScreen.player.genderIndex;
									} else {
										member.range = -1;
										member.posX = 0;
										member.posY = 0;
										member.sprite = GameScreen.genderSprites[0];
										member.typeId = 0;
									}
								}
								if (n == 0) {
									GameScreen.leaderId = memberId;
									member.layer = 2;
								} else {
									member.layer = 1;
								}
								if (ready == 0) {
									member.selectable = false;
								} else {
									member.selectable = true;
								}
								member.name = memberName;
								GameScreen.updateTeamMember(member);
								// Members not yet seen nearby, other than the player, are added to
								// the nearby list; members already nearby take the new role and
								// ready flag.
								if (nearby == null) {
									if (memberId != GameScreen.player.tagId) {
										GameScreen.addDrawableCopy(member, true);
									}
								} else {
									nearby.layer = member.layer;
									nearby.selectable = member.selectable;
								}
							}
						}
						GameScreen.reorderTeam();
						// Already in a team means this is a reply to a request; otherwise it is a
						// fresh join and the player becomes a non-leading member with followMode
						// 0.
						if (GameScreen.inTeam) {
							lastResponse = packet;
							responseReady = true;
							pendingRequests.remove(serial);
							if (scriptRunning) {
								closeMenus();
							}
							continue;
						}
						GameScreen.inTeam = true;
						GameScreen.isTeamLeader = false;
						GameScreen.followMode = 0;
						continue;
					}
				case 43:
					GameScreen.showMessage("\u52a0\u5165\u961f\u4f0d\u5931\u8d25", (byte) 0);
					continue;
				case 44:
					{
						packet.readInt();
						int memberId = packet.readInt();
						byte action;
						// Action 2 means the member left, 1 means ready, and any other value means
						// not ready.
						if ((action = packet.readByte()) == 2) {
							Unit member;
							if ((member = GameScreen.findTeamMember(memberId)) != null) {
								String notice = member.name + "\u5df2\u7ecf" + commandLabels[18];
								// If the leader leaves, the team is disbanded; when the leader was
								// on the same map and the player was following, the player first
								// walks to the leader's tile.
								if (member.serial == GameScreen.leaderId) {
									notice = notice + "\uff0c\u60a8\u7684\u961f\u4f0d\u5df2\u89e3\u6563";
									if (member.range == GameScreen.currentMapKey && GameScreen.followMode == 1) {
										GameScreen.player.addMovePoint((short) member.posX, (short) member.posY);
									}
									GameScreen.resetTeam();
								} else {
									int leavingId;
									Unit teamEntry;
									// A departing non-leader is restored on the nearby list from
									// their team entry before that entry is removed.
									if ((teamEntry = GameScreen.findTeamMember(leavingId = member.serial)) != null) {
										Unit nearby;
										if ((nearby = GameScreen.findCachedMember(leavingId)) != null) {
											GameScreen.resetMember(nearby, teamEntry);
										}
										GameScreen.teamMembers.removeElement(teamEntry);
									}
								}
								GameScreen.showMessage(notice, (byte) 0);
							}
						} else {
							Unit member;
							if ((member = GameScreen.findTeamMember(memberId)) != null) {
								if (action == 1) {
									member.selectable = true;
									member.path = null;
								} else {
									member.selectable = false;
									Unit leader;
									// When the player stops being ready and the leader is on the
									// same map, the follow target is dropped and the player walks
									// to the leader's tile.
									if ((leader = GameScreen.findTeamMember(GameScreen.leaderId)) != null
											&& leader.range == GameScreen.currentMapKey && memberId == GameScreen.player.tagId) {
										Combatant.movePoints = null;
										GameScreen.player.addMovePoint((short) leader.posX, (short) leader.posY);
										Combatant.moveLock = true;
									}
								}
								if (memberId == GameScreen.player.tagId) {
									if (action == 1) {
										GameScreen.followMode = 1;
										GameScreen.player.setState((byte) 5);
									} else {
										GameScreen.followMode = 0;
										Combatant.moveLock = true;
									}
								}
							}
						}
						GameScreen.reorderTeam();
						continue;
					}
				case 46:
					{
						GameScreen.prepareBattle();
						// Because && binds tighter than ||, a new battle screen is made when there
						// is no screen, or when the current one is type 2 and not already at
						// flowState 51 or 52.
						if (screen == null || screen.screenType == 2 && screen.flowState != 52 && screen.flowState != 51) {
							(screen = new GameScreen2((byte) 2)).flowState = 52;
							screen.battleState = -1;
							screen.lastRequestId = packet.requestId;
							GameScreen.setScene(screen);
						}
						screen.battleX = packet.readInt();
						screen.battleY = packet.readInt();
						byte count = packet.readByte();
						GameScreen battle;
						(battle = GameScreen.instance).enemyUnits = new Combatant[3];
						for (int n = 0; n < count; n++) {
							int x = packet.readInt();
							int y = packet.readInt();
							int hp = packet.readInt();
							int mp = packet.readInt();
							int figure = packet.readInt();
							String enemyName = packet.readString();
							short level = packet.readShort();
							byte grade = packet.readByte();
							byte petType = packet.readByte();
							int petX = packet.readInt();
							int petY = packet.readInt();
							int petHp = packet.readInt();
							int petMp = packet.readInt();
							String petName = packet.readString();
							short petLevel = packet.readShort();
							byte petGrade = packet.readByte();
							// Records beyond the slot arrays are still read in full so the
							// following records stay aligned; only the storing is skipped.
							if (n >= battle.enemyUnits.length || n >= battle.enemyFrames.length) {
								continue;
							}
							battle.enemyUnits[n] = new Combatant(x, y, (short) figure, enemyName);
							// A lone enemy stands in row 2; otherwise enemy n in row n + 1, so three
							// enemies stand in rows 1, 2 and 3, where each walks back after it acts.
							battle.enemyUnits[n].setSlot(count == 1 ? (byte) 2 : (byte) (n + 1));
							battle.enemyUnits[n].petType = grade;
							battle.enemyUnits[n].level = level;
							battle.enemyUnits[n].stats[4] = hp;
							battle.enemyUnits[n].stats[5] = mp;
							// A negative pet type means the enemy has no pet.
							if (petType < 0) {
								battle.enemyFrames[n] = null;
							} else {
								battle.enemyFrames[n] = new Combatant(battle.enemyUnits[n], petType, petX, petY, petName);
								battle.enemyFrames[n].petGrade = petGrade;
								battle.enemyFrames[n].level = petLevel;
								battle.enemyFrames[n].stats[4] = petHp;
								battle.enemyFrames[n].stats[5] = petMp;
							}
						}
						GameScreen.instance.allyUnits[0] = GameScreen.player;
						if (GameScreen.player.focusUnit != null && GameScreen.player.focusUnit.isFaithful()) {
							GameScreen.instance.allyFrames[0] = GameScreen.player.focusUnit;
						} else {
							GameScreen.instance.allyFrames[0] = null;
						}
						GameScreen.battleResult = 0;
						screen.battleState = 2;
						continue;
					}
				case 48:
					// Only the reply to this screen's own request is used: result 0 gives
					// battleState 3, anything else gives 4 plus the message.
					if (packet.requestId == screen.lastRequestId) {
						byte result = packet.readByte();
						String message = packet.readString();
						if (result == 0) {
							screen.battleState = 3;
							continue;
						}
						screen.battleState = 4;
						screen.statusText = message;
					}
					continue;
				case 49:
					{
						packet.readInt();
						packet.readInt();
						byte count;
						int[] ids = new int[count = packet.readByte()];
						int slot = 0;
						for (int n = 0; n < count; n++) {
							ids[n] = packet.readInt();
							Combatant actor = null;
							// Looks for an ally already in the battle with this id; slot takes the
							// index where it was found.
							for (int m = 0; m < GameScreen.instance.allyUnits.length; m++) {
								if (GameScreen.instance.allyUnits[m] != null && GameScreen.instance.allyUnits[m].tagId == ids[n]) {
									actor = GameScreen.instance.allyUnits[m];
									slot = m;
								}
							}
							// An unknown id gets a new actor filled from the matching team member
							// (gender from bit 0 of flags, name, appearance), placed in slot 1 if
							// free and otherwise in slot 2.
							if (actor == null) {
								(actor = new Combatant(null, (short) 0, (short) 0)).tagId = ids[n];
								actor.genderIndex = 0;
								for (int m = 0; m < GameScreen.teamMembers.size(); m++) {
									Unit member;
									if ((member = (Unit) GameScreen.teamMembers.elementAt(m)).serial == actor.tagId) {
										actor.genderIndex = (byte) (member.typeId & 1);
										actor.name = member.name;
										actor.sprite = member.sprite;
										break;
									}
								}
								if (GameScreen.instance.allyUnits[1] == null) {
									GameScreen.instance.allyUnits[1] = actor;
									slot = 1;
									actor.setSlot((byte) 1);
									actor.enterBattle((byte) 2);
								} else {
									GameScreen.instance.allyUnits[2] = actor;
									slot = 2;
									actor.setSlot((byte) 3);
									actor.enterBattle((byte) 2);
								}
							}
							actor.shownHp = actor.hp = packet.readInt();
							actor.shownMp = actor.mp = packet.readInt();
							actor.stats[4] = packet.readInt();
							actor.stats[5] = packet.readInt();
							packet.readByte();
							int state = packet.readInt();
							boolean defending = packet.readBoolean();
							if (actor.tagId == GameScreen.player.tagId) {
								// The state int packs two values: the bits from 16 up go to the
								// hero effect and the low 8 bits to status, so 0x00030005 gives
								// effect 3 and status 5.
								GameScreen.setPlayerCommandMask((byte) (state >> 16));
								GameScreen.playerCanChoose = defending;
							}
							actor.actionState = state & 0xff;
							byte petType = packet.readByte();
							int petX = packet.readInt();
							int petY = packet.readInt();
							int petHp = packet.readInt();
							int petMp = packet.readInt();
							String petName = packet.readString();
							int petState = packet.readInt();
							boolean petDefending = packet.readBoolean();
							if (petType < 0) {
								GameScreen.instance.allyFrames[slot] = null;
							} else {
								Combatant pet;
								// The player's existing pet object is reused; other allies get a
								// new pet actor linked to their owner.
								if (GameScreen.player.tagId == ids[n]) {
									pet = GameScreen.player.focusUnit;
								} else {
									pet = new Combatant(actor, petType, 0, 0, petName);
								}
								if (pet != null) {
									pet.hp = petX;
									pet.shownHp = petX;
									pet.mp = petY;
									pet.shownMp = petY;
									pet.stats[4] = petHp;
									pet.stats[5] = petMp;
									GameScreen.instance.allyFrames[slot] = pet;
									pet.enterBattle((byte) 2);
									if (slot == 0) {
										pet.setSlot((byte) 2);
									} else if (slot == 1) {
										pet.setSlot((byte) 1);
									} else {
										pet.setSlot((byte) 3);
									}
									if (actor.tagId == GameScreen.player.tagId) {
										GameScreen.setFocusCommandMask((byte) (petState >> 16));
										GameScreen.focusCanChoose = petDefending;
									}
									pet.actionState = petState & 0xff;
								}
							}
						}
						// Rebuilds the ally arrays in the order of the ids; for example ids [B, A]
						// with A in slot 0 and B in slot 1 move A to index 1 and B to index 0. Ids
						// not found leave null.
						Combatant[] allies = {null, null, null};
						Combatant[] allyPets = {null, null, null};
						for (int n = 0; n < ids.length && n < allies.length; n++) {
							for (int m = 0; m < 3; m++) {
								if (GameScreen.instance.allyUnits[m] != null && GameScreen.instance.allyUnits[m].tagId == ids[n]) {
									allies[n] = GameScreen.instance.allyUnits[m];
									allyPets[n] = GameScreen.instance.allyFrames[m];
								}
							}
						}
						GameScreen.instance.allyUnits = allies;
						GameScreen.instance.allyFrames = allyPets;
						GameScreen.battleResult = 0;
						continue;
					}
				case 56:
					if (onMap) {
						showLoadingScreen(null, false);
					}
					continue;
				case 59:
					{
						// If the player is already fighting, the opponent is refused with a
						// message and the waiting request is left as it is.
						int opponent = packet.readInt();
						if (GameScreen.battleId >= 0) {
							GameScreen.sendDuelRefusal(opponent, "\u5bf9\u65b9\u6b63\u5728\u6218\u6597\u72b6\u6001");
							continue;
						}
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						GameScreen.opponentId = opponent;
						if (scriptRunning) {
							closeMenus();
						}
						GameScreen.enterDuel(GameScreen.opponentId);
						continue;
					}
				case 60:
					{
						ItemTemplate prompt;
						(prompt = new ItemTemplate(22, 6, 1)).values[0] = packet.readInt();
						prompt.labels[0] = packet.readString();
						prompt.values[1] = packet.readInt();
						prompt.values[2] = packet.readShort();
						prompt.values[3] = packet.readShort();
						prompt.values[4] = packet.readInt();
						prompt.values[5] = 60000;
						prompt.labels[0] = prompt.labels[0] + " " + prompt.values[2]
								+ "\u7ea7 \u5411\u4f60\u53d1\u51faPK\u8bf7\u6c42\uff0c\u8d4c\u6ce8 " + prompt.values[3]
								+ "J\u3002\n" + "7\u3001\u540c\u610f\n9\u3001\u62d2\u7edd";
						prompt.labels = GameScreen.wrapText(prompt.labels[0], 102, font);
						// Shown only outside battle, when no equal prompt is showing and the
						// player is not a following team member; otherwise the request is refused
						// to the id in values[4].
						if (GameScreen.battleId < 0 && !GameScreen.hasTaskAtOrAbove(prompt)
								&& (GameScreen.followMode != 1 || GameScreen.isTeamLeader)) {
							GameScreen.addTask(prompt);
							continue;
						}
						GameScreen.sendDuelRefusal(prompt.values[4], "\u6211\u6b63\u5fd9");
						continue;
					}
				case 61:
					{
						// A running battle is aborted before the opponent id is stored and the
						// waiter is released.
						if (GameScreen.battleId >= 0) {
							GameScreen.instance.resetState();
						}
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						GameScreen.opponentId = packet.readInt();
						continue;
					}
				case 63:
					{
						// Always a failure reply: the message read after the first byte goes to
						// errorText.
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						packet.readByte();
						errorText = packet.readString();
						packet.readInt();
						responseFailed = true;
						continue;
					}
				case 65:
					{
						try {
							GameScreen.stopSound();
							// Frees memory for the battle: a loaded map image is dropped and
							// bufferEnabled is remembered in bufferWasEnabled before it is cleared.
							// Failures here are ignored so the battle data is still read.
							if (GameScreen.bufferEnabled) {
								GameScreen.backBuffer = null;
								GameScreen.bufferReady = false;
								GameScreen.bufferWasEnabled = GameScreen.bufferEnabled;
								GameScreen.bufferEnabled = false;
								System.gc();
							} else {
								GameScreen.releaseMapSprites();
							}
							// the people sprites an open panel let go of come back for the fighters
							GameScreen.loadBaseSprites(false);
							GameScreen.loadUiSprites();
							Thread.sleep(50L);
						} catch (Exception e) {}
						GameScreen.instance.enemyUnits = new Combatant[3];
						GameScreen.instance.allyUnits = new Combatant[3];
						GameScreen.opponentId = packet.readInt();
						byte count;
						// The first id list only decides which side block belongs to the player:
						// ownSide becomes 1 when the player's id is in it.
						int[] ids = new int[count = packet.readByte()];
						// 1 while reading the side the player belongs to
						int ownSide = 0;
						for (int n = 0; n < count; n++) {
							ids[n] = packet.readInt();
							if (ids[n] == GameScreen.player.tagId) {
								ownSide = 1;
							}
						}
						int[] ownIds = null;
						// Two side blocks follow, and ownSide flips after each one. With ownSide 1
						// the first block fills allies and the second fills enemies; with ownSide
						// 0 it is the other way round.
						for (int side = 0; side < 2; side++) {
							byte sideCount = packet.readByte();
							if (ownSide != 0) {
								// ownIds keeps the ids of the player's side in packet order for
								// the reordering below.
								ownIds = new int[sideCount];
							}
							for (int n = 0; n < sideCount; n++) {
								int actorId = packet.readInt();
								if (ownSide != 0) {
									ownIds[n] = actorId;
								}
								String actorName = packet.readString();
								int x = packet.readInt();
								int y = packet.readInt();
								int hp = packet.readInt();
								int mp = packet.readInt();
								int gender = packet.readByte() & 1;
								packet.readByte();
								int state = packet.readInt();
								boolean defending = packet.readBoolean();
								byte petType = packet.readByte();
								int petX = packet.readInt();
								int petY = packet.readInt();
								int petHp = packet.readInt();
								int petMp = packet.readInt();
								String petName = packet.readString();
								int petState = packet.readInt();
								boolean petDefending = packet.readBoolean();
								if (ownSide != 0) {
									Combatant actor;
									int slot;
									if (actorId == GameScreen.player.tagId) {
										actor = GameScreen.player;
										GameScreen.setPlayerCommandMask((byte) (state >> 16));
										GameScreen.playerCanChoose = defending;
										slot = 0;
									} else {
										// Other allies get a new actor made with the player's
										// appearance and take slot 1, then slot 2.
										actor = new Combatant(GameScreen.player.sprite, (short) 0, (short) 0);
										if (GameScreen.instance.allyUnits[1] == null) {
											slot = 1;
										} else {
											slot = 2;
										}
									}
									if (actor != GameScreen.player) {
										actor.name = actorName;
										actor.genderIndex = (byte) gender;
									}
									actor.tagId = actorId;
									actor.hp = x;
									actor.shownHp = x;
									actor.mp = y;
									actor.shownMp = y;
									actor.stats[4] = hp;
									actor.stats[5] = mp;
									actor.actionState = state & 0xff;
									Combatant pet;
									if (petType < 0) {
										pet = null;
									} else {
										if (slot == 0) {
											if (GameScreen.player.focusUnit == null) {
												pet = null;
											} else {
												pet = GameScreen.player.focusUnit;
											}
										} else {
											pet = new Combatant(actor, petType, 0, 0, petName);
										}
										if (pet != null) {
											pet.hp = petX;
											pet.shownHp = petX;
											pet.mp = petY;
											pet.shownMp = petY;
											pet.stats[4] = petHp;
											pet.stats[5] = petMp;
											if (actorId == GameScreen.player.tagId) {
												GameScreen.setFocusCommandMask((byte) (petState >> 16));
												GameScreen.focusCanChoose = petDefending;
											}
											pet.actionState = petState & 0xff;
										}
									}
									GameScreen.instance.allyUnits[slot] = actor;
									GameScreen.instance.allyFrames[slot] = pet;
									actor.enterBattle((byte) 2);
									if (pet != null) {
										pet.enterBattle((byte) 2);
									}
									if (slot == 0) {
										actor.setSlot((byte) 2);
										if (pet != null) {
											pet.setSlot((byte) 2);
										}
									} else if (slot == 1) {
										actor.setSlot((byte) 1);
										if (pet != null) {
											pet.setSlot((byte) 1);
										}
									} else {
										actor.setSlot((byte) 3);
										if (pet != null) {
											pet.setSlot((byte) 3);
										}
									}
								} else {
									int slot;
									// Enemies fill the first empty slot from 0 upward.
									if (GameScreen.instance.enemyUnits[0] == null) {
										slot = 0;
									} else if (GameScreen.instance.enemyUnits[1] == null) {
										slot = 1;
									} else {
										slot = 2;
									}
									Combatant enemy;
									(enemy = new Combatant(x, y, hp, mp, gender, actorName)).slot = 0;
									enemy.actionState = state & 0xff;
									Combatant pet = null;
									if (petType >= 0) {
										pet = new Combatant(enemy, petType, 0, 0, petName);
										pet.hp = petX;
										pet.shownHp = petX;
										pet.mp = petY;
										pet.shownMp = petY;
										pet.stats[4] = petHp;
										pet.stats[5] = petMp;
										pet.actionState = petState & 0xff;
									}
									GameScreen.instance.enemyUnits[slot] = enemy;
									GameScreen.instance.enemyFrames[slot] = pet;
									if (pet != null) {
										pet.enterBattle((byte) 3);
									}
									if (slot == 0) {
										enemy.setSlot((byte) 2);
										if (pet != null) {
											pet.setSlot((byte) 2);
										}
									} else if (slot == 1) {
										enemy.setSlot((byte) 1);
										if (pet != null) {
											pet.setSlot((byte) 1);
										}
									} else {
										enemy.setSlot((byte) 3);
										if (pet != null) {
											pet.setSlot((byte) 3);
										}
									}
								}
							}
							ownSide = ownSide == 0 ? 1 : 0;
						}
						Combatant[] allies = new Combatant[3];
						Combatant[] allyPets = new Combatant[3];
						// Same reordering as command 49: the allies follow the order of ownIds.
						for (int n = 0; n < ownIds.length && n < allies.length; n++) {
							for (int m = 0; m < 3; m++) {
								if (GameScreen.instance.allyUnits[m] != null && GameScreen.instance.allyUnits[m].tagId == ownIds[n]) {
									allies[n] = GameScreen.instance.allyUnits[m];
									allyPets[n] = GameScreen.instance.allyFrames[m];
								}
							}
						}
						GameScreen.instance.allyUnits = allies;
						GameScreen.instance.allyFrames = allyPets;
						// The battle is marked and started and the screen cleared before the
						// waiter is released, so a waiter sees the battle already running.
						GameScreen.isPvpMode = true;
						closeMenus();
						GameScreen.instance.restart(GameScreen.opponentId);
						GameScreen.setScene(null);
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						continue;
					}
				case 71:
					{
						actionDone = true;
						actionRequests.remove(serial);
						continue;
					}
				case 72:
					{
						ItemTemplate message;
						(message = new ItemTemplate(1000, 5, 2)).values[0] = packet.readInt();
						message.labels[0] = packet.readString();
						message.values[1] = packet.readInt();
						message.labels[1] = packet.readString();
						int senderId = message.values[0];
						// Messages from senders in GameScreen.cachedUnits are dropped without any other effect.
						if (GameScreen.cachedUnits.get(new Integer(senderId)) == null) {
							// Any non-negative channel code is replaced by -8.
							if (message.values[1] >= 0) {
								message.values[1] = -8;
							}
							String sender;
							// For code -8, senders other than the player and the system sender go
							// into GameScreen.recentMessages, which keeps up to five unique names with the
							// newest last: an existing name moves to the end, and a sixth name
							// pushes out index 0.
							if (message.values[1] == -8 && (!(sender = message.labels[0]).equals(GameScreen.player.name)
									&& !sender.equals("\u7cfb\u7edf"))) {
								if (GameScreen.recentMessages.contains(sender)) {
									GameScreen.recentMessages.removeElement(sender);
								} else if (GameScreen.recentMessages.size() == 5) {
									GameScreen.recentMessages.removeElementAt(0);
								}
								GameScreen.recentMessages.addElement(sender);
							}
							// channel codes are negative: -1 is the first channel
							int channel = -message.values[1] - 1;
							if (channel < 0 || channel >= GameScreen.statIds.length
									|| channel >= GameScreen.statIndexes.length
									|| channel >= GameScreen.CHANNEL_TAGS.length) {
								continue;
							}
							message.values[2] = GameScreen.statIds[channel];
							message.values[3] = GameScreen.statIndexes[channel];
							message.labels[0] = GameScreen.CHANNEL_TAGS[channel] + message.labels[0];
							message.values[4] = 0;
							// Kind 1 goes to the public list; kind 2 goes to the private list and
							// sets notify flag 1; other kinds are formatted and then dropped.
							if (message.values[2] == 1) {
								GameScreen.addMessage(GameScreen.outbox, message);
								continue;
							}
							if (message.values[2] == 2) {
								GameScreen.addMessage(GameScreen.inbox, message);
								GameScreen.messageSlots[1] = 1;
							}
						}
						continue;
					}
				case 78:
					// Both branches start the role download: flowState 21 when reselecting, 16
					// otherwise.
					if (dataLoaded) {
						screen.flowState = 21;
						screen.worker = null;
					} else {
						screen.flowState = 16;
						screen.worker = null;
					}
					screen.statusText = "\u6b63\u5728\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f";
					continue;
				case 79:
					{
						// Only a zero status applies the change; attribute is a 1-based index, and
						// the amount is added to that attribute and taken from freePoints before
						// the stats are recomputed.
						if (packet.readByte() == 0) {
							byte attribute = packet.readByte();
							short amount = packet.readShort();
							if (attribute >= 1 && attribute <= Combatant.baseStats.length) {
								Combatant.baseStats[attribute - 1] += amount;
								Combatant.freePoints -= amount;
								GameScreen.player.rebuildStats();
							}
						}
						continue;
					}
				case 82:
					{
						GameScreen.showMessage(packet.readString(), (byte) 10);
						if (pendingCommand != null && pendingCommand[0] == packet.requestId) {
							pendingCommand = null;
						}
						continue;
					}
				case 90:
					// The server value is stored with the local time of receipt so later code can
					// add the time elapsed since then.
					serverTime = packet.readInt();
					serverTimeReceivedAt = System.currentTimeMillis();
					continue;
				case 95:
					// The server took the gathering start (op 95): the gathering task runs its
					// progress from here.
					GameScreen.gatherStarted = true;
					continue;
				case 94:
					{
						// Each block is a byte array whose first byte selects how the rest is
						// read; what is gained is collected across all blocks and shown once at
						// the end.
						packet.readByte();
						byte blockCount = packet.readByte();
						Vector gained = new Vector();
						try {
							for (int n = 0; n < blockCount; n++) {
								byte[] block = packet.readBytes();
								DataInputStream stream = new DataInputStream(new ByteArrayInputStream(block));
								switch (stream.readByte()) {
									case 1:
										{
											Vector read = GameScreen.player.readActions(stream);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 2:
										{
											Vector read = GameScreen.player.readDescribedItems(stream, true);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 3:
										{
											Vector read = GameScreen.player.readPets(stream, true);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 4:
										{
											Vector read = GameScreen.player.readEquipment(stream, true);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 5:
										{
											Vector read = GameScreen.player.readItems(stream, true);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 6:
										{
											// Type 6 entries are skipped at 9 bytes each, the
											// count coming from the block's next byte.
											stream.skip(stream.readByte() * 9);
											break;
										}
									case 7:
										{
											// Removes one bag item for each template and instance
											// pair, the first match only; pairs not in the bag are
											// ignored.
											byte removedCount = stream.readByte();
											for (int m = 0; m < removedCount; m++) {
												int templateId = stream.readInt();
												int instanceId = stream.readInt();
												Item removed = null;
												for (int k = 0; k < Combatant.equipList.size(); k++) {
													Item item;
													if ((item = (Item) Combatant.equipList.elementAt(k)).id == templateId
															&& item.subId == instanceId) {
														removed = item;
														break;
													}
												}
												if (removed != null) {
													Combatant.equipList.removeElement(removed);
												}
											}
											break;
										}
									case 8:
										{
											Vector read = GameScreen.player.readUnits(stream);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 9:
										{
											byte leftCount = stream.readByte();
											for (int m = 0; m < leftCount; m++) {
												int petId;
												Combatant pet;
												// Each pet id is taken from the pet table, and the
												// active pet is cleared if it is the one leaving;
												// the message is shown only when the pet was known.
												if ((pet = Combatant.findUnit(petId = stream.readInt())) != null) {
													GameScreen.showMessage("\u4f60\u7684\u5ba0\u7269\uff1a" + pet.name
															+ " \u79bb\u5f00\u4f60\u4e86", (byte) 5);
												}
												Combatant.unitById.remove(new Integer(petId));
												if (GameScreen.player.focusUnit != null && GameScreen.player.focusUnit.uid == petId) {
													GameScreen.player.focusUnit = null;
												}
											}
											break;
										}
									case 10:
										{
											byte changedCount = stream.readByte();
											for (int m = 0; m < changedCount; m++) {
												// Counts are copied onto owned items found with
												// findItem; stats are recomputed only outside
												// battle.
												Item changed;
												(changed = new Item((byte) 3)).id = stream.readInt();
												changed.subId = stream.readInt();
												changed.count = stream.readShort();
												Item owned;
												if ((owned = Combatant.findItem(changed, false)) != null) {
													owned.count = changed.count;
													owned.frame = 0;
												}
											}
											if (GameScreen.battleId < 0) {
												GameScreen.player.rebuildStats();
											}
											break;
										}
									case 11:
										{
											byte boundCount = stream.readByte();
											for (int m = 0; m < boundCount; m++) {
												int templateId = stream.readInt();
												int instanceId = stream.readInt();
												for (int k = 0; k < Combatant.equipList.size(); k++) {
													Item item;
													if ((item = (Item) Combatant.equipList.elementAt(k)) != null
															&& item.id == templateId && item.subId == instanceId) {
														item.bound = true;
													}
												}
												// Binding is applied to matching bag items and to
												// equipped items whose slot is not -1.
												for (int k = 0; k < Combatant.slotItems.length; k++) {
													if (Combatant.slotItems[k] != null && Combatant.slotItems[k].type != -1
															&& Combatant.slotItems[k].id == templateId
															&& Combatant.slotItems[k].subId == instanceId) {
														Combatant.slotItems[k].bound = true;
													}
												}
											}
											break;
										}
									default:
										break;
								}
							}
							// Gains are shown in a prompt of kind 4 with 10000 in values[0]; an
							// IOException in any block skips the remaining blocks and this prompt.
							if (gained.size() != 0) {
								Object[] gainedItems = new Object[gained.size()];
								gained.copyInto(gainedItems);
								ItemTemplate prompt;
								(prompt = new ItemTemplate(4, 1, 0)).values[0] = 10000;
								prompt.payload = gainedItems;
								GameScreen.addTask(prompt);
							}
						} catch (IOException e) {}
						// The waiter is released as a success only when a menu is open, the
						// waiting command is not 30011 and the serial is still pending.
						if (scriptRunning && scriptId != 30011 && pendingRequests.containsKey(serial)) {
							pendingRequests.remove(serial);
							responseFailed = false;
							responseReady = true;
						}
						continue;
					}
				case 96:
					GameScreen.disconnected = true;
					continue;
				case 102:
					{
						// Sub-types 1 and 2 are plain replies; any other sub-type carries an item
						// description, matched by this packet's serial in
						// Item.waitingItems, and the item is then marked as loading.
						switch (packet.readByte()) {
							case 1:
							case 2:
								{
									lastResponse = packet;
									responseReady = true;
									pendingRequests.remove(serial);
									continue;
								}
							default:
								{
									String description = packet.readString();
									int key = packet.requestId;
									Item item;
									if ((item = (Item) Item.waitingItems.remove(new Integer(key))) != null) {
										item.description = description;
										item.loading = true;
									}
									continue;
								}
						}
					}
				case 108:
					{
						// Result code, an ignored short and a success flag are passed to
						// GameScreen.actionQueue with this serial.
						short result = packet.readShort();
						packet.readShort();
						boolean success = packet.readBoolean();
						GameScreen.actionQueue.onResult(result, packet.requestId, success);
						continue;
					}
				case 110:
					{
						packet.readInt();
						// Shop setup: the cost is taken from money and a message shows the shop
						// name and cost.
						String shopName = packet.readString();
						int cost = packet.readInt();
						Combatant.gold -= cost;
						GameScreen.showMessage("\u60a8\u7684\u5546\u94fa\"" + shopName
								+ "\"\u8bbe\u7acb\u6210\u529f\n\u8d39\u7528" + cost + "J", (byte) 0);
						continue;
					}
				// Unknown command codes are dropped without reading their contents.
				default:
					continue;
			}
		}
	}

    /*
     * Static drawing helpers for a MIDP screen: text with a one-pixel drop shadow, small icons from a
     * lazily loaded sprite, bordered panels, filled boxes and a popup menu that sizes itself. drawMenu
     * is the main path. It measures its mixed entries (String, Item, or Object[] group parts) to size
     * the box, then places and clamps it on the screen. It then calls drawBox and draws each row, an
     * optional avatar and the corner icons through drawIcon. The icon sprite is cached in the static
     * icons by getIcons. drawPanel uses the corners sprite and the colors array, so both must be set
     * before it runs.
     */

  public static void drawText(Graphics graphics,
      String text, int x, int y, boolean highlight) {
    // Highlighted text is yellow and normal text is white; both get a shadow from drawShadowedText
    // because they are bright.
    int mainColor = highlight ? 0x00FFFF00 : 0x00FFFFFF;
    drawShadowedText(graphics, text, x, y, Graphics.LEFT | Graphics.TOP,
        mainColor);
  }

  public static void drawShadowedText(Graphics graphics,
      String text, int x, int y, int anchor, int color) {
    graphics.setFont(font);
    // The black shadow is drawn only when some channel is bright enough to stand out from it: blue
    // or green above 80, or red above 10. For 0xFFFFFF the shadow is drawn; for 0x000000 only the
    // text is drawn. The shadow goes first, one pixel down and right, so the main text covers it.
    if ((color & 0xff) > 80 ||
        (color >> 8 & 0xff) > 80 ||
        (color >> 16 & 0xff) > 10) {
      graphics.setColor(0);
      graphics.drawString(text, x + 1, y + 1, anchor);
    }
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  private static void drawTextSimple(Graphics graphics,
      String text, int x, int y, boolean shadow) {
    drawText(graphics, text, x, y, shadow);
  }

  public final void drawEdges(Graphics graphics,
      byte padding, boolean force) {
    // Nothing is drawn while overlayKind is nonzero unless force is set.
    if (!force && this.overlayKind != 0)
      return;
    // Bit 1 selects the bottom-left corner and bit 2 the bottom-right corner, each inset 9 pixels.
    // The whole padding value is also used as the frame index, so padding 3 draws frame 3 at both
    // corners.
    if ((padding & 1) != 0)
      drawIcon(graphics, padding, 0, GameScreen.screenHeight - 9);
    if ((padding & 2) != 0)
      drawIcon(graphics, padding,
          GameScreen.screenWidth - 9, GameScreen.screenHeight - 9);
  }

  public static void drawIcon(Graphics graphics,
      byte index, int x, int y) {
    icons = getIcons();
    icons.drawFrame(graphics, index, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static Sprite getIcons() {
    // The sprite is loaded on first use only. A failed load is swallowed, which leaves icons null
    // so the next call tries again.
    if (icons == null)
      try {
        icons = GameScreen.loadSprite("t");
      } catch (Exception e) {
      }
    return icons;
  }

  private static void drawPopup(Graphics graphics) {
    for (int i = 0; i < popupTexts.length; i++)
      font.stringWidth(popupTexts[i]);
    // Draws the shared popupTexts list at the shared popupIndex through GameScreen.drawMenu.
    GameScreen.drawMenu(graphics, popupTexts, -1, -1,
        popupIndex, 0);
  }

  public static void drawPanel(Graphics graphics,
      int x, int y, int width, int height,
      boolean grayFill, int fillColor) {
    // The caller's clip is saved here and restored at the end. Clipping to the panel keeps its
    // border lines and corner frames inside the rectangle.
    int originalClipX = graphics.getClipX();
    int originalClipY = graphics.getClipY();
    int originalClipWidth = graphics.getClipWidth();
    int originalClipHeight = graphics.getClipHeight();
    graphics.setClip(x, y, width, height);
    if (grayFill) {
      graphics.setColor(fillColor);
      // The fill is inset by 2 pixels on each side so it sits inside the three-line border drawn
      // below.
      graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
    }
    // Draws three nested border rings, one per colors entry, each ring i pixels further inward.
    // Horizontal lines stop frameWidth(0) pixels short of each end and vertical lines stop
    // frameHeight(0) pixels short, leaving room for the corner frames.
    for (int i = 0; i < 3; i++) {
      graphics.setColor(colors[i]);
      graphics.drawLine(x + corners.frameWidth(0), y + i,
          x + width - corners.frameWidth(0), y + i);
      graphics.drawLine(x + i, y + corners.frameHeight(0),
          x + i, y + height - corners.frameHeight(0));
      graphics.drawLine(x + corners.frameWidth(0), y + height - 1 - i,
          x + width - corners.frameWidth(0), y + height - 1 - i);
      graphics.drawLine(x + width - 1 - i,
          y + corners.frameHeight(0), x + width - 1 - i, y + height -
              corners.frameHeight(0));
    }
    // The anchors are Graphics LEFT|TOP, RIGHT|TOP, LEFT|BOTTOM and RIGHT|BOTTOM, so each corner
    // frame lies inside the rectangle at its own corner.
    corners.drawFrame(graphics, 0, x, y, Graphics.LEFT | Graphics.TOP);
    corners.drawFrame(graphics, 1, x + width, y, Graphics.RIGHT | Graphics.TOP);
    corners.drawFrame(graphics, 2, x, y + height, Graphics.LEFT | Graphics.BOTTOM);
    corners.drawFrame(graphics, 3, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
    graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
  }

  public static void drawBox(Graphics graphics,
      int x, int y, int w, int h, boolean drawCornerIcon) {
    graphics.setColor(0);
    // drawRect covers w+1 by h+1 pixels, so the fill starting at x+1, y+1 with size w-1 by h-1
    // exactly fills the inside of the outline.
    graphics.drawRect(x, y, w, h);
    graphics.setColor(16777185);
    graphics.setColor(16777142);
    graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
    if (drawCornerIcon) {
      // A gray divider is drawn frameHeight(0)+3 pixels above the bottom, setting apart the strip
      // where drawMenu places the icons.
      graphics.setColor(8947848);
      graphics.drawLine(x + 1, y + h - getIcons().frameHeight(0) - 3,
          x + w - 1, y + h - getIcons().frameHeight(0) - 3);
    }
  }

  public static void drawMenu(Graphics graphics, int menuX, int menuY,
      Object[] menuItems, Hashtable colorMap, Sprite avatar, int box_type) {

    int maxDisplayWidth = 0;
    // First pass: finds the widest row. An Object[] entry holds an Integer group at index 0 and
    // its text at index 2.
    for (int i = 0; i < menuItems.length; i++) {
      if (menuItems[i] instanceof String) {
        if (font.stringWidth((String) menuItems[i]) >
            maxDisplayWidth)
          maxDisplayWidth = font.stringWidth((String) menuItems[i]);
      } else if (menuItems[i] instanceof Item) {
        Item currentItem = (Item) menuItems[i];
        int itemWidth = font.stringWidth(
            currentItem.getDisplayName(true, GameScreen.screenWidth));
        if (itemWidth > maxDisplayWidth)
          maxDisplayWidth = itemWidth;
      } else if (menuItems[i] instanceof Object[]) {
        // entries of the same group (index 0) share one row
        Object[] currentItemData = (Object[]) menuItems[i];
        int currentLineWidth =
            font.stringWidth((String) currentItemData[2]);
        Object[] nextItemData;
        int groupNumber = ((Integer) currentItemData[0]).intValue();
        // Adds the widths of the other entries in the same group. An entry whose text equals the
        // current text is skipped, so repeated text in a group is counted only once.
        for (int j = 0; j < menuItems.length; j++) {
          if (menuItems[j] instanceof Object[] &&
              ((Integer) (nextItemData =
                  (Object[]) menuItems[j])[0]).intValue() == groupNumber &&
              !nextItemData[2].equals(currentItemData[2]))
            currentLineWidth +=
                font.stringWidth((String) nextItemData[2]);
        }
        if (currentLineWidth > maxDisplayWidth) {
          maxDisplayWidth = currentLineWidth;
        }
      }
    }
    if (maxDisplayWidth > GameScreen.screenWidth - 10)
      maxDisplayWidth = GameScreen.screenWidth - 10;
    // Always adds one extra unit. For example, with a glyph width of 12, a row of 50 pixels gives
    // 50/12+1 = 5 units, so the box is 5*12+8 = 68 pixels wide. A row of exactly 48 pixels also
    // gives 5 units.
    int totalLineCount = maxDisplayWidth / cjkCharWidth + 1;
    int finalMenuWidth = totalLineCount * cjkCharWidth + 2 + 6;
    int totalDisplayLines = 0;
    Object[] lineData;
    int lastGroup = -1;
    // Counts the rows. Each String or Item entry is one row. A run of Object[] entries with the
    // same group is one row, and a new row starts only when the group changes. For example, [g1,
    // g1, "x", g2] gives 3 rows.
    for (int i = 0; i < menuItems.length; i++) {
      if (menuItems[i] instanceof Object[]) {
        lineData = (Object[]) menuItems[i];
        int currentGroup = ((Integer) lineData[0]).intValue();
        if (lastGroup != currentGroup) {
          totalDisplayLines++;
          lastGroup = currentGroup;
        }
      } else {
        totalDisplayLines++;
      }
    }
    int finalMenuHeight = totalDisplayLines * fontHeight +
        2 + 2;
    // Any box_type adds a strip for the icons at the bottom.
    if (box_type != 0)
      finalMenuHeight += getIcons().frameHeight(0);
    if (avatar != null) {
      finalMenuWidth += avatar.frameWidth(0) + 4;
      // Grows the height one text row at a time until the avatar, an icon and 4 pixels of padding
      // fit. For example, with fontHeight 14, a height of 32 and a need of 50, the height goes to
      // 46 and then 60.
      if (avatar.frameHeight(0) + 2 + getIcons().frameHeight(0) +
          2 > finalMenuHeight)
        for (;
             avatar.frameHeight(0) + 2 +
                 getIcons().frameHeight(0) + 2 >
                 finalMenuHeight;
             finalMenuHeight += fontHeight) {
        }
    }
    // A value of -1 centers the menu on that axis.
    if (menuX == -1)
      menuX = (GameScreen.screenWidth - finalMenuWidth) / 2;
    if (menuY == -1)
      menuY = (GameScreen.screenHeight - finalMenuHeight) / 2;
    if (menuX + finalMenuWidth > GameScreen.screenWidth)
      menuX = GameScreen.screenWidth - finalMenuWidth;
    if (menuY + finalMenuHeight > GameScreen.screenHeight)
      menuY = GameScreen.screenHeight - finalMenuHeight;

    // When the box reaches the right edge, the width shrinks so that drawRect's extra right column
    // stays on the screen.
    if (menuX + finalMenuWidth >= GameScreen.screenWidth)
      finalMenuWidth = GameScreen.screenWidth - menuX - 1;
    // Negative positions are clamped after the right and bottom clamps, so a menu larger than the
    // screen is pinned to the top-left.
    if (menuX < 0)
      menuX = 0;
    if (menuY < 0)
      menuY = 0;
    if (box_type != 0) {
      drawBox(graphics, menuX, menuY,
          finalMenuWidth, finalMenuHeight, true);
    } else {
      drawBox(graphics, menuX, menuY,
          finalMenuWidth, finalMenuHeight, false);
    }
    int lastDrawnGroupNum = -1;
    int displayRowCounter = 0;
    int displayColumnCounter = 0;
    Integer textColorInteger;
    int screenX = menuX + 3;
    int screenY = menuY + 1;
    for (int i = 0; i < menuItems.length; i++) {
      int textColor;
      // colorMap is keyed by the entry index as an Integer. A missing map or a missing key gives
      // 0, and entries with color 0 are drawn plainly without GameScreen.drawText.
      if (colorMap != null)
        if ((textColorInteger = (Integer) colorMap.get(
            new Integer(i))) == null) {
          textColor = 0;
        } else {
          textColor = textColorInteger.intValue();
        }
      else
        textColor = 0;
      graphics.setColor(textColor);
      graphics.setFont(font);
      if (avatar == null) {
        if (menuItems[i] instanceof String) {
          if (textColor != 0) {
            GameScreen.drawText(graphics, (String) menuItems[i],
                screenX, screenY + displayRowCounter * fontHeight,
                Graphics.TOP | Graphics.LEFT, textColor);
          } else {
            graphics.drawString((String) menuItems[i],
                screenX, screenY + displayRowCounter * fontHeight,
                Graphics.TOP | Graphics.LEFT);
          }
          displayRowCounter++;
        } else if (menuItems[i] instanceof Object[]) {

          lineData = (Object[]) menuItems[i];
          int currentGroupNum =
              ((Integer) lineData[0]).intValue();
          // Moves to a new row when the group changes, matching the row count used for the height.
          if (lastDrawnGroupNum == -1) {
            lastDrawnGroupNum = currentGroupNum;
          } else if (currentGroupNum != lastDrawnGroupNum) {
            displayRowCounter++;
            lastDrawnGroupNum = currentGroupNum;
          }
          GameScreen.drawColoredLine(graphics, lineData, font,
              screenX, screenY, displayRowCounter, textColor);

          // After a group entry, the row moves on only if the next entry is not a group part. Two
          // groups in a row are separated by the group-change check instead.
          if (i < menuItems.length - 1)
            if (!(menuItems[i + 1] instanceof Object[]))
              displayRowCounter++;
        } else if (menuItems[i] instanceof Item) {
          Item currentItem = (Item) menuItems[i];
          boolean isAvailableBonus = true;
          // An item whose count equals 1 is drawn with the isAvailableBonus flag turned off.
          if (currentItem.count == 1)
            isAvailableBonus = false;
          currentItem.drawItem(graphics, screenX,
              screenY + displayRowCounter * fontHeight,
              isAvailableBonus, false, finalMenuWidth, false);
          displayRowCounter++;
        }
      } else if (menuItems[i] instanceof String) {
        // With an avatar, text starts frameWidth(0)+2 pixels from the box edge so it clears the
        // avatar. Strings here use only setColor and never GameScreen.drawText.
        graphics.drawString((String) menuItems[i],
            menuX + avatar.frameWidth(0) + 2, screenY +
                displayRowCounter * fontHeight,
            Graphics.TOP | Graphics.LEFT);
        displayRowCounter++;
      } else if (menuItems[i] instanceof Object[]) {
        lineData = (Object[]) menuItems[i];
        int currentGroupNum =
            ((Integer) lineData[0]).intValue();
        if (lastDrawnGroupNum == -1) {
          lastDrawnGroupNum = currentGroupNum;
        } else if (currentGroupNum != lastDrawnGroupNum) {
          displayRowCounter++;
          lastDrawnGroupNum = currentGroupNum;
        }
        GameScreen.drawColoredLine(graphics, lineData, font,
            menuX + avatar.frameWidth(0) + 2, screenY,
            displayRowCounter, textColor);
        if (i < menuItems.length - 1)
          if (!(menuItems[i + 1] instanceof Object[]))
            displayRowCounter++;
      } else if (menuItems[i] instanceof Item) {
        Item currentItem = (Item) menuItems[i];
        boolean isAvailableBonus = true;
        if (currentItem.count == 1)
          isAvailableBonus = false;
        currentItem.drawItem(graphics, menuX + avatar.frameWidth(0) + 2,
            screenY + displayRowCounter * fontHeight,
            isAvailableBonus, false,
            finalMenuWidth, false);
        displayRowCounter++;
      }
    }
    // The anchor 4|2 is LEFT|VCENTER, so the avatar is centered vertically on the box's left side.
    if (avatar != null)
      avatar.drawFrame(graphics, 0, menuX + 2,
          menuY + finalMenuHeight / 2, Graphics.LEFT | Graphics.VCENTER);
    // box_type bits: 1 draws icon frame 0 at the bottom-left, 2 draws frame 1 at the bottom-right,
    // and 4 draws frame 5 at the bottom-left.
    if ((box_type & 0x1) != 0)
      drawIcon(graphics, (byte) 0, menuX + 2,
          menuY + finalMenuHeight - getIcons().frameHeight(0) - 1);
    if ((box_type & 0x2) != 0)
      drawIcon(graphics, (byte) 1,
          menuX + finalMenuWidth - getIcons().frameWidth(0) - 2,
          menuY + finalMenuHeight - getIcons().frameHeight(0) - 1);
    // frameCount/5 % 2 shifted left by 2 gives 0 or 4, so frame 5 moves up by 4 pixels every other
    // step of 5 time units.
    if ((box_type & 0x4) != 0)
      drawIcon(graphics, (byte) 5, menuX + 2, menuY +
          finalMenuHeight - getIcons().frameHeight(5) - 1 -
          ((int) (GameScreen.frameCount / 5L % 2L) << 2));
  }

	/**
	 * The unchecked cast to T lets a checked Throwable be thrown without declaring it. Returning
	 * RuntimeException lets callers write throw sneakyThrow(t).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

    /*
     * Answers numbered lookups from game state: getValue returns an int and getString returns a
     * String, each chosen by a (kind, idx, sub) triple. Kinds 1 and 99 are fixed switches over static
     * state in GameScreen, Combatant, Item and this class's own fields, with sub usually an index or
     * unit key. Every other kind goes through codeTable, whose packed entries pick a static table, an
     * offset and an access mode. Some lookups read the next value from lastResponse or input, so
     * each such call consumes data and the order of calls matters. Unmatched cases give -1 or null.
     */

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
            result = formResult;
            break;
         case 20:
            result = enabled?1:0;
            break;
         case 52:
            switch(sub) {
            case 1:
               // sub picks the read width, 1 boolean, 2 byte, 3 short, 4 int; any other sub reads
               // nothing and leaves -1.
               result = lastResponse.readBoolean()?1:0;
               break;
            case 2:
               result = lastResponse.readByte();
               break;
            case 3:
               result = lastResponse.readShort();
               break;
            case 4:
               result = lastResponse.readInt();
            }
            break;
         case 61:
            // sub indexes row 0 of itemTables, so it must lie within that row's length.
            result = itemTables[0][sub].quality;
            break;
         case 62:
            result = itemTables[0][sub].type;
            break;
         case 63:
            result = itemTables[0][sub].id;
            break;
         case 64:
            // Items with type 3 report subId here; all other types report count.
            if(itemTables[0][sub].type == 3) {
               result = itemTables[0][sub].subId;
            } else {
               result = itemTables[0][sub].count;
            }
            break;
         case 65:
            result = itemTables[0][sub].price;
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
            if(Combatant.findItem(itemTables[0][sub], true) != null) {
               result = 1;
            } else {
               result = 0;
            }
            break;
         case 85:
            result = itemTables[0][sub].extraCount;
            break;
         case 86:
            result = itemTables[0][sub].pending?1:0;
            break;
         case 88:
            result = Item.qualityColors[sub];
         }
         break;
      case 99:
         switch(idx) {
         case 0:
            result = GameScreen.player.level;
            break;
         case 1:
            result = GameScreen.player.exp;
            break;
         case 2:
            result = Combatant.gold;
            break;
         case 3:
            result = GameScreen.player.loyalty;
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
            result = GameScreen.throttlePulse?1:0;
            break;
         case 13:
            // Hour of the day from a count of seconds: for serverTime 90000, 90000 % 86400 is 3600
            // and 3600 / 3600 gives 1, with no time zone applied, unlike idx 100.
            result = (int)(serverTime % 86400L / 3600L);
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
            result = Combatant.bookmarkBytes[sub];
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
            result = Combatant.proficiencies.length;
            break;
         case 25:
            result = Combatant.proficiencies[sub];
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
            result = GameScreen.inTeam && GameScreen.isTeamLeader?1:0;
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
            result = Combatant.guildRank;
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
            result = GameScreen.channelEnabled[sub]?1:0;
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
            result = Combatant.findUnit(sub).figureId;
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
            result = Combatant.findUnit(sub).bonusA;
            break;
         case 70:
            result = Combatant.findUnit(sub).bonusB;
            break;
         case 71:
            result = Combatant.findUnit(sub).level;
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
            result = GameScreen.settings[sub];
            break;
         case 100:
            // Day of the week for serverTime in a fixed GMT+8 zone; serverTime is scaled by 1000
            // because Date takes milliseconds, and Calendar.DAY_OF_WEEK runs 1
            // to 7.
            TimeZone t = TimeZone.getTimeZone("GMT+8");
            Calendar c = Calendar.getInstance(t);
            c.setTime(new Date(serverTime * 1000L));
            result = c.get(Calendar.DAY_OF_WEEK);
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
            tableValue = mode == 0?byteTables[table].length:(mode == 2?byteTables[table][base]:byteTables[table][off + base]);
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
               tableValue = stringTables[table].length;
            }
            break;
         case 6:
            if(mode == 0) {
               tableValue = itemTables[table].length;
            }
            break;
         case 7:
            // Types 7 to 12 ignore table, base, mode and sub.
            tableValue = 7;
            break;
         case 8:
            tableValue = taskTarget;
            break;
         case 10:
            tableValue = scriptRunning?1:0;
            break;
         case 11:
            tableValue = responseReady?1:0;
            break;
         case 12:
            tableValue = responseFailed?1:0;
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
            result = lastResponse.readString();
            break;
         case 58:
            result = Item.slotNames[itemTables[0][sub].subtype];
            break;
         case 59:
            // Negative values select entry -(sub + 1) with the short form.
            if(sub < 0) {
               // sub -1 gives entry 0 and sub -2 gives entry 1, both with the short form flag
               // false.
               result = itemTables[0][-(sub + 1)].getDisplayName(false, -1);
            } else {
               result = itemTables[0][sub].getDisplayName(true, -1);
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
            if((result = errorText) == null) {
               result = "";
            }
         }
         break;
      case 99:
         switch(idx) {
         case 9:
            result = Combatant.guildName;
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

            result = Combatant.guildRanks[slot];
            break;
         case 17:
            // sub packs three arguments: bits 16 to 31 hold the short, bits 8 to 15 the byte, and
            // a nonzero low byte sets the flag, so 0x00070301 gives 7, 3 and true.
            result = Combatant.describeSkill(GameScreen.player, (short)(sub >> 16 & '\uffff'), (byte)(sub >> 8), (sub & 255) != 0);
            break;
         case 19:
            result = Combatant.skillNames[sub];
            break;
         case 26:
            result = Combatant.typeNames[sub];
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
            result = GameScreen.CHANNEL_TAGS[sub];
            break;
         case 61:
            result = Combatant.findUnit(sub).name;
            break;
         case 66:
            // sub is one-based here: sub 1 reads Combatant.tradeNames[0].
            result = Combatant.tradeNames[sub - 1];
            break;
         case 67:
            result = Combatant.loyaltyNames[sub];
            break;
         case 102:
            result = (String)GameScreen.getEntryAt(GameScreen.cachedUnits, sub, false);
         }
         break;
      default:
         // Decoded as in getValue, but only type 9 is special; any other type reads stringTables,
         // and mode 0 is not a length here but reads entry base + sub like every mode except 2.
         int v = codeTable[kind][idx];
         String string = null;
         int off = sub;
         byte table = (byte)(v >> 16);
         byte base = (byte)(v >> 8);
         byte mode = (byte)v;
         byte type = (byte)(v >> 24);
         if(type == 9) {
            string = taskTitle;
         } else if(mode == 2) {
            string = stringTables[table][base];
         } else {
            string = stringTables[table][off + base];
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

    /**
     * Flag-4 overlay: when set, key 4 closes the scene, otherwise it only clears the flag. Written
     * by setTransition.
     */
    public boolean closeOnKey;
    /**
     * Flag-2 overlay: draw the continue icon. Written by setTransition.
     */
    public boolean showContinueIcon;
    /**
     * Done and failed flags of the chat wait group, reset by resetChatWait.
     */
    public static boolean isChatReady;
    public static boolean isChatBusy;
    /**
     * Set while a gather task waits for its reply.
     */
    public static boolean messageShown;
    public static Object pendingData;

    static {
        TAB_HEIGHT = 18;
        headerHeight = 20;
        digitWidth = 10;
        digitHeight = 36;
        // Scenes repaint every frame until a script task turns it off (GameScreen.processNextTask).
        redraw = true;
        messageQueue = new Vector();
        pendingRequests = new Hashtable();
        sessionRequests = new Hashtable();
        actionRequests = new Hashtable();
        queryRequests = new Hashtable();
        // The script engine's rows (EventManager): row 2 the task flags (0 scriptRunning off, 1 on,
        // 2 reply ready, 3 reply failed, 4 taskTarget, 5 taskTitle), row 3 intTables[0][sub],
        // stringTables[0][sub] and the length of intTables[0].
        codeTable = new int[][] { null, null,
                { 0x0A000000, 0x0A000003, 0x0B000000, 0x0C000000, 0x08000000, 0x09000000 },
                { 0x04000001, 0x05000001, 0x04000000 } };
        boolTables = new boolean[16][];
        byteTables = new byte[16][];
        shortTables = new short[16][];
        intTables = new int[16][];
        stringTables = new String[16][];
        itemTables = new Item[16][];
        colors = new int[] { 0x402000, 0xC08040, 0x804020, 0x603010, 0xF0E0C0, 0xFFFF00 };
        splashColors = new int[] { 0xFFFFFF, 0x000000 };
        stageSeconds = new byte[] { 2, 2 };
        splashImages = new String[] { "/logo.png", "/splash.png" };
        // The HTTP addresses and the version come from the MIDlet's application properties (JAD).
        appId = iTimesMIDlet.instance.getAppProperty("appId");
        fallbackUrl = iTimesMIDlet.instance.getAppProperty("fallbackUrl");
        aboutSuffix = iTimesMIDlet.instance.getAppProperty("aboutSuffix");
        baseUrl2 = iTimesMIDlet.instance.getAppProperty("baseUrl2");
        menuLabels = new String[] { "快速注册", "进入游戏", "注册用户", "游戏帮助", "关于游戏", "更新版本", "登陆官网", "退出游戏" };
        characterOptions = new String[] { "进入游戏", "删除人物" };
        tabLabels = new String[] { "物品", "宠物", "装备" };
        loginTexts = new String[] { "正在读取服务器列表", "登录", "请选择服务器", "返回", "帐号", "密码", "设置密码", "确定", "注册",
                "：", "名", "正在", "角色", "创建", "正在连接" };
        bagActionLabels = new String[] { "查看", "使用", "宠物使用", "宠物学习", "丢弃", "全部丢弃", "穿戴" };
        commandLabels = new String[] { "加点", "背包", "任务", "技能", "查看消息", "宠物", "物品", "商城", "排行", "好友",
                "公会", "活动", "系统脚本", "退出登录", "帮助", "设置", "邮件", "创建队伍", "离开队伍", "发起聊天",
                "回复密聊", "签到", "奖励", "服务", "公告", "切换角色" };
        // Every command handleCommand knows is in the menu; entry 3 of category 1 is the team entry
        // (creating [17] or leaving [18], swapped by paint).
        menuCategories = new String[] { "角色", "社交", "活动", "系统" };
        menuEntries = new String[][] {
                { commandLabels[0], commandLabels[1], commandLabels[3], commandLabels[5], commandLabels[6], commandLabels[2] },
                { commandLabels[19], commandLabels[20], commandLabels[4], commandLabels[17], commandLabels[9], commandLabels[10],
                        commandLabels[16] },
                { commandLabels[7], commandLabels[8], commandLabels[11], commandLabels[21], commandLabels[22], commandLabels[23],
                        commandLabels[24] },
                { "地图开关", "改变称号", commandLabels[14], commandLabels[15], commandLabels[12], commandLabels[25],
                        commandLabels[13] } };
        tips = new String[0];
    }

    /**
     * Closes any open menu or popup: the script panel is no longer shown and the map gets the
     * keys back.
     */
    static void closeMenus() {
        scriptRunning = false;
        if (GameScreen.currentScene != null && GameScreen.currentScene.screenType != 1) {
            GameScreen.setScene(null);
        }
    }

    /**
     * Brings a battle that was running before the link dropped back on screen: its fighters in
     * battle state and its menus built again, at the turn it had reached.
     */
    static void restoreBattle() {
        // The reloaded player record brings a new pet object; the one fighting is replaced by it.
        if (GameScreen.instance.allyFrames[0] != null) {
            GameScreen.instance.allyFrames[0] = GameScreen.player.focusUnit;
        }
        short turn = GameScreen.scrollSpeed;
        GameScreen.instance.restart(GameScreen.battleId);
        GameScreen.scrollSpeed = turn;
    }

    /**
     * Resets the chat wait group.
     */
    public static void resetChatWait() {
        isChatReady = false;
        isChatBusy = false;
    }

    /**
     * Resets the equipment-change wait group after task 21.
     */
    public static void resetActionWait() {
        actionDone = false;
        actionFailed = false;
        actionWaiting = false;
        actionRequests.clear();
    }
}
