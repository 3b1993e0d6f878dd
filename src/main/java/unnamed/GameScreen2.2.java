/*
 * Holds one screen of the game, chosen by a type code, along with static helpers that encode
 * requests to the server and manage the connection. The constructor prepares screen-specific
 * state, such as a splash sequence, a menu, a loading message or a reconnect attempt. advanceStage
 * then steps the splash images and hands over to the menu screen. sendCommand turns a
 * hash-separated argument string into a typed packet and records its request id in a shared table.
 * connect, showLoadingScreen and openPlatformUrl use the static attempt counter and busy flag to
 * decide whether to retry, fall back to the menu, or leave the application.
 */
package unnamed;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import pip.iTimesMIDlet;

public final class GameScreen2 implements Runnable, CommandListener {

    /**
     * Shared font whose metrics set the horizontal placement of the menu title.
     */
    public final static Font font;

    /**
     * Width of a single CJK glyph in the shared font, added as a left margin when the menu screen
     * centres its first label.
     */
    public static final int cjkCharWidth = GameScreen2.font.charWidth('白');

    public static final int ROW_LIMIT;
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
     * Number of reconnect attempts so far, shared by all screens; a type 5 screen increments it,
     * connect gives up once it exceeds 3, and showLoadingScreen resets it to 0.
     */
    private static int pageIndex;
    /**
     * When set, a failed connect opens a reconnect screen instead of returning to the menu; type 5
     * screens and showLoadingScreen clear it.
     */
    public static boolean busy;
    /**
     * One-shot guard, so connect does real work at most once for each screen instance.
     */
    private boolean connected = false;
    String[] labels = null;
    int pageIndex2;
    int width;
    public final static String[] menuLabels;
    final static String[][] helpTexts;
    /**
     * Type code passed to the constructor; showLoadingScreen reads it to detect that the menu
     * (type 1) is already showing.
     */
    public byte screenType;
    public String statusText = "";
    public int menuIndex;
    public int cursorY;
    int fieldIndex;
    int cursor;
    int itemCount;
    public boolean busy2 = false;
    /**
     * Request id of the last packet sent while this screen was current, written by sendCommand.
     */
    private int loadCount;
    public static boolean inviteFlag;
    public static boolean redraw;
    /**
     * Seconds to show each splash stage, indexed by cursorY in parallel with defaultLabels.
     */
    private final static byte[] colorIndexes;
    /**
     * Resource paths of the splash images, one for each stage.
     */
    private static final String[] defaultLabels;
    private static String baseUrl2;
    private static String appId;
    private static String fallbackUrl;
    private static String aboutSuffix;
    private static Sprite frame;
    private static String[] extraTexts;
    private static Item pendingDialog;
    public static int gameId;
    /**
     * Cleared each time a command packet is sent.
     */
    private static boolean active;
    private static int[][] intTables;
    /**
     * Request ids awaiting a reply, stored with each id as both key and value.
     */
    private static Hashtable pendingRequests;
    private static String[] bagActionLabels;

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
                    packet.writeInt(Item.toBytes(pendingDialog));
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
                    packet.writeInt(GameCanvas.chatIndex);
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
                    // The player's current power is sent, not a parsed value.
                    packet.writeInt(GameCanvas.player.power);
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
                    int type88 = Integer.parseInt(parts[0]);
                    packet.writeShort((short) type88);
                    break;
                }
                case 89: {
                    byte value89 = (byte) Integer.parseInt(parts[0]);
                    packet.writeByte(value89);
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
                    if (gameId == 30005 || gameId == 30004 || gameId == 30019) {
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
            GameCanvas.currentScene.loadCount = packet.requestId;
            Integer reqId = new Integer(packet.requestId);
            active = false;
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
                    // Starts the frame-flush countdown at 1, so the first advanceStage call
                    // flushes a frame.
                    GameCanvas.scrollSpeed = 1;
                    cursorY = 0;
                    // Loads the first splash image, with cursorY as the stage index starting at 0.
                    backgroundImage = (Image.createImage(defaultLabels[cursorY]));
                    stageStartTime = System.currentTimeMillis();
                } catch (IOException ex) {
                }
                return;
            case 1:
                try {
                    // Horizontal offset for the menu: one CJK glyph plus half the pixel width of
                    // the first menu label.
                    pageIndex2 = cjkCharWidth + (font.stringWidth(menuLabels[0]) / 2);
                    width = 60;
                    backgroundImage = Image.createImage("/gamemenu.png");
                    cursorY = 0;
                    cursor = 0;
                    busy2 = false;
                    // Refreshes the menu labels after the cursor state has been reset.
                    updateMenuLabels();
                } catch (IOException ex) {
                }
                return;
            case 2:
                statusText = "正在载入数据...";
                if (cursorY >= 50) {
                    loadCount = 0;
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
                busy = false;
                // Each reconnect screen counts as one attempt. After the fourth, the counter
                // exceeds 3 and the text switches to the failure message, with connected left
                // unchanged.
                pageIndex++;
                if (pageIndex > 3) {
                    statusText = "重新连接失败";
                    break;
                }
                // Status text includes the attempt number, for example attempt 2 after two
                // reconnect screens.
                statusText = "与服务器失去联系，正在尝试重连......" + "第" + pageIndex + "次";
                // Clears the guard so connect can run once more for this screen.
                connected = false;
                busy2 = false;
                break;
            case 6:
                // Snapshot of the four base values followed by the extra value
                Combatant.savedStats = new int[5];
                Combatant.savedStats[0] = Combatant.baseValues[0];
                Combatant.savedStats[1] = Combatant.baseValues[1];
                Combatant.savedStats[2] = Combatant.baseValues[2];
                Combatant.savedStats[3] = Combatant.baseValues[3];
                Combatant.savedStats[4] = Combatant.savedExtra;
                GameCanvas.scrollSpeed = 1;
                return;
            case 9:
                busy2 = false;
                return;
            case 11:
                // Builds the detail rows starting at row 0 before resetting the selection
                // counters.
                buildDetailRows(0);
                itemCount = 0;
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
        if (GameCanvas.currentScene != null && GameCanvas.currentScene.screenType == 1) {
            return;
        }
        inviteFlag = true;
        busy = false;
        // Drops the link and waits half a second before stopping all activity and building a fresh
        // menu screen.
        disconnect();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException interruptedexception) {
        }
        GameCanvas.stopAll();
        GameScreen2 i = new GameScreen2((byte) 1);
        if (s != null) {
            // A non-null message selects the message state (cursorY 9) with that text.
            i.cursorY = 9;
            i.statusText = s;
        }
        if (flag) {
            // The connect flag overrides any message, putting the menu in its connecting state
            // (cursorY 2).
            i.cursorY = 2;
            i.statusText = "正在连接...";
        }
        GameCanvas.setScene(i);
        GameCanvas.resume();
        // Resets the attempt counter only after the new menu is shown.
        pageIndex = 0;
    }

    void connect() {
        if (connected) {
            return;
        }
        connected = true;
        // After more than three attempts, it returns to the menu with the failure message instead
        // of trying again.
        if (pageIndex > 3) {
            showLoadingScreen("重新连接失败", false);
            return;
        }
        try {
            // Closes any existing link, opens a new one, then sends the credentials; an exception
            // at any of these steps lands in the catch.
            disconnect();
            connectToServer();
            sendCredentials();
        } catch (Exception ex) {
            // During a busy session a failure opens a reconnect screen, which raises the attempt
            // counter; otherwise it returns to the menu with a lost-connection message.
            if (busy) {
                GameScreen2 screen = new GameScreen2((byte) 5);
                GameCanvas.setScene(screen);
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
        // Meant to be called repeatedly on a type 0 screen, which sets up cursorY, stageStartTime
        // and the countdown.
        long currentTime = System.currentTimeMillis();

        // The countdown reaches zero on the first call after construction and flushes one frame;
        // later calls drive it negative, so no further flush happens here.
        if (--GameCanvas.scrollSpeed == 0) {
            GameCanvas.flushFrame();
        }

        // Each stage lasts its colorIndexes entry in seconds; an entry of 3 keeps the image up
        // until 3000 ms have passed since stageStartTime.
        if (currentTime - stageStartTime < colorIndexes[cursorY] * 1000) {
            return;
        }

        // Restarts the timer from the moment the stage changes, so every stage gets its full
        // duration.
        stageStartTime = currentTime;

        cursorY++;

        // Check if we've reached the end of the stages
        if (cursorY >= colorIndexes.length) {
            // Flushes a frame before leaving if the countdown has not yet reached zero.
            if (GameCanvas.scrollSpeed > 0) {
                GameCanvas.flushFrame();
            }

            GameScreen2 screen3 = new GameScreen2((byte) 1);
            GameCanvas.setScene(screen3);
            return;
        }

        // Load the next image
        try {
            // Replaces the previous image and then requests garbage collection so the old image
            // can be freed before the next one is drawn.
            backgroundImage = Image.createImage(defaultLabels[cursorY]);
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
}
