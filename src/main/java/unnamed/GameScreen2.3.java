/*
 * Runs the login and account flow before play, plus the in-game command menu. handleInput is
 * called repeatedly and advances a state machine held in cursorY. Each state either reads keys
 * through GameCanvas.keyPressed, builds an LCDUI Form with this object as listener, or starts a
 * worker Thread over this object and waits. Static fields carry values between states, such as the
 * chosen server, account, password and character name. The selected server from state 18 and the
 * nextState chosen in state 0 set which login path runs. handleCommand maps in-game menu labels to
 * scene changes and outgoing messages, and showChatForm builds the chat entry form.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import pip.iTimesMIDlet;

/**
 * Implements Runnable so that waiting states can start a Thread over this same object, and
 * CommandListener so that every Form built here reports its commands back to it.
 */
public final class GameScreen2 implements Runnable, CommandListener {
    public static final Font font;
    public static final int fontHeight;
    Image backgroundImage = null;
    private static String connectInfo;
    public static boolean busy;
    String[] labels = null;
    public static final String[] characterOptions;
    int gridRow;
    int gridCol;
    public static final String[] menuLabels;
    private static String[] commandLabels2;
    public static final String[] commandLabels;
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
    public int cursorY;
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
    int pageIndex2;
    /**
     * Countdown for the delete sub-flow. It starts at 10000 and drops by at least 75 on each call
     * while pageIndex2 is 113.
     */
    int balance;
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
    /**
     * Wrapped lines for the help or about page. They are built once on entry to state 7 or 8 and
     * cleared on exit, so the other page's text is wrapped fresh.
     */
    String[] buttonLabels = null;
    /**
     * Scroll offset in pixels for states 7 and 8. It is kept between 0 and the text height minus
     * the visible height.
     */
    int itemCount;
    public static String[] serverNames;
    private static String[][] serverAddresses;
    private static String[] dataNames;
    private static String baseUrl;
    private boolean connecting = false;
    /**
     * State entered once a server is confirmed in state 18; it is recorded when an option is
     * chosen in state 0.
     */
    private int nextState;
    private static String accountPassword2;
    private static String confirmPassword;
    public static String account;
    public static String password;
    public static String charName;
    /**
     * Parsed from the third element of the chosen character entry in state 11.
     */
    private static int errorCount;
    public Vector itemList = null;
    /**
     * dataLoaded is set on every pass through states 19-22. accountLoaded makes the saved-record
     * read in state 19 happen only once until key 10 resets both.
     */
    private static boolean dataLoaded;
    private static boolean accountLoaded;
    public short selected = -1;
    public boolean active = true;
    static final int[] values;
    private static String message;
    private static String aboutSuffix;
    private static String[] menuLabels3;
    public static boolean autoSave;
    /**
     * Delete bookkeeping: cacheMap maps each delete request id to itself. exitAfterUpdate and
     * deleteFailed are cleared when the request goes out, and state 114 waits for one of them to
     * turn true.
     */
    private static Packet pendingPacket;
    private static boolean exitAfterUpdate;
    private static boolean deleteFailed;
    private static boolean dismissPending;
    private static Hashtable cacheMap;
    private static String[] extraOptions;
    static boolean checkUpdate;

    /**
     * Most branches return right after changing a state or a field, so one call acts on at most
     * one key.
     */
    void handleInput() {
        // While checkUpdate is set, any key opens the platform URL, and no state handling runs on
        // that call.
        if (checkUpdate && GameCanvas.anyKeyPressed()) {
            openPlatformUrl();
            return;
        }

        switch (this.cursorY) {
            case 0:
                // Keys 4 and 9 both act on the highlighted option. Otherwise keys 0 and 1 move
                // menuIndex with wraparound; for example, index 0 moved down by one becomes
                // menuLabels.length - 1. updateMenuLabels runs after each move.
                if (!GameCanvas.keyPressed(4, true) && !GameCanvas.keyPressed(9, true)) {
                    if (GameCanvas.keyPressed(0, true)) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = menuLabels.length - 1;
                        }
                        this.updateMenuLabels();
                        return;
                    }

                    if (GameCanvas.keyPressed(1, true)) {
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
                    this.cursorY = 17;
                    this.statusText = "正在读取服务器列表";
                    this.nextState = 19;
                    return;
                }

                if (currentOption.equals("进入游戏")) {
                    this.cursorY = 17;
                    this.statusText = commandLabels2[0];
                    this.nextState = 1;
                    return;
                }

                if (currentOption.equals("注册用户")) {
                    this.cursorY = 17;
                    this.nextState = 3;
                    this.statusText = commandLabels2[0];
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
                    this.cursorY = 7;
                    // Help and about wrap their resource text to the screen width minus 10, using
                    // font. This happens only when buttonLabels is null.
                    if (this.buttonLabels == null) {
                        this.buttonLabels = GameCanvas.wrapText(GameCanvas.readResourceString("h"), GameCanvas.screenWidth - 10, font);
                    }

                    return;
                }

                if (currentOption.equals("关于游戏")) {
                    this.cursorY = 8;
                    if (this.buttonLabels == null) {
                        this.buttonLabels = GameCanvas.wrapText(GameCanvas.readResourceString("a") + aboutSuffix, GameCanvas.screenWidth - 10, font);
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
                    if (account == null || password == null) {
                        // saved account and password from the record store
                        byte[] accountData = GameCanvas.loadRecord("itimes_data", (byte)1);
                        byte[] passwordData = GameCanvas.loadRecord("itimes_data", (byte)2);
                        account = "";
                        password = "";
                        if (accountData != null && accountData.length != 0) {
                            account = GameCanvas.decodeUtf(accountData);
                            if (passwordData != null && accountData.length != 0) {
                                password = GameCanvas.decodeUtf(passwordData);
                            }
                        }
                    }

                    this.form = new Form(commandLabels2[1]);
                    title = commandLabels2[1];
                    this.form.append(new TextField(commandLabels2[4] + commandLabels2[9], account, 20, 0));
                    // 65536 is the MIDP TextField.PASSWORD constraint, so this field masks its
                    // input. Both fields accept at most 20 characters.
                    this.form.append(new TextField(commandLabels2[5] + commandLabels2[9], password, 20, 65536));
                    // Command type 8 (ITEM) carries the submit action and type 2 (BACK) the
                    // return. Both are delivered to this object as listener.
                    this.form.addCommand(new Command(commandLabels2[1], 8, 0));
                    this.form.addCommand(new Command(commandLabels2[3], 2, 0));
                    this.form.setCommandListener(this);
                    GameCanvas.display.setCurrent(this.form);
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
                if (GameCanvas.keyPressed(10, true)) {
                    this.worker = null;
                    this.cursorY = 1;
                    disconnect();
                    this.form = null;
                    this.worker = null;
                    return;
                }
                break;
            case 3:
                // Registration form: an empty account field, then two fields prefilled from
                // accountPassword2 and confirmPassword. The third label embeds baseUrl, which
                // holds the name of the server chosen in state 18.
                if (this.form == null) {
                    this.form = new Form(commandLabels2[8]);
                    title = commandLabels2[8];
                    this.form.append(new TextField(commandLabels2[4] + commandLabels2[9], null, 20, 0));
                    this.form.append(new TextField(commandLabels2[6] + commandLabels2[9], accountPassword2, 20, 0));
                    this.form.append(new TextField("推荐人角色名（" + baseUrl + "）：", confirmPassword, 20, 0));
                    this.form.addCommand(new Command(commandLabels2[8], 8, 0));
                    this.form.addCommand(new Command(commandLabels2[3], 2, 0));
                    this.form.setCommandListener(this);
                    GameCanvas.display.setCurrent(this.form);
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
                if (GameCanvas.keyPressed(10, true)) {
                    this.worker = null;
                    this.cursorY = 3;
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
                if (GameCanvas.keyPressed(10, true)) {
                    this.cursorY = 0;
                    this.itemCount = 0;
                    this.buttonLabels = null;
                    return;
                }

                // Scrolling up moves one font line and clamps at 0.
                if (GameCanvas.keyPressed(0, true)) {
                    if (this.itemCount > 0) {
                        this.itemCount -= fontHeight;
                        this.itemCount = this.itemCount > 0 ? this.itemCount : 0;
                        return;
                    }

                    break;
                } else if (GameCanvas.keyPressed(1, true)) {
                    // Scrolling down moves 10 pixels, capped at the text height minus the visible
                    // height. For example, 20 lines at fontHeight 16 on a 240-pixel screen give
                    // 320 - 230 = 90, so the offset steps 0, 10, ..., 90. When the text fits on
                    // screen the cap is negative and nothing moves.
                    int visibleHeight = GameCanvas.screenHeight - 10;
                    int lastVisibleIndex = this.buttonLabels.length * fontHeight - visibleHeight;
                    if (this.itemCount < lastVisibleIndex) {
                        this.itemCount += 10;
                        this.itemCount = Math.min(this.itemCount, lastVisibleIndex);
                    }

                    return;
                }
                break;
            case 9:
                if (GameCanvas.keyPressed(10, true)) {
                    this.cursorY = 0;
                    return;
                }
                break;
            case 11:
                // Characters form a grid of at most four cells, two per row. Keys 0 and 1 move a
                // row (±2) and keys 2 and 3 move one cell, each bounded by the list size and by
                // index 3. With three entries, key 1 moves cell 0 to 2 because 0 < 1, but does
                // nothing from cell 1. Every move resets GameCanvas.listTop and scrollSpeed.
                if (GameCanvas.keyPressed(0, true)) {
                    if (this.fieldIndex > 1) {
                        this.fieldIndex -= 2;
                        GameCanvas.listTop = 0;
                        GameCanvas.scrollSpeed = 1;
                    }

                    return;
                } else if (GameCanvas.keyPressed(1, true)) {
                    if (this.fieldIndex < this.itemList.size() - 2 && this.fieldIndex < 2) {
                        this.fieldIndex += 2;
                        GameCanvas.listTop = 0;
                        GameCanvas.scrollSpeed = 1;
                    }

                    return;
                } else if (GameCanvas.keyPressed(2, true)) {
                    if (this.fieldIndex > 0) {
                        --this.fieldIndex;
                        GameCanvas.listTop = 0;
                        GameCanvas.scrollSpeed = 1;
                    }

                    return;
                } else if (GameCanvas.keyPressed(3, true)) {
                    if (this.fieldIndex < this.itemList.size() - 1 && this.fieldIndex < 3) {
                        ++this.fieldIndex;
                        GameCanvas.listTop = 0;
                        GameCanvas.scrollSpeed = 1;
                    }

                    return;
                } else {
                    if (GameCanvas.keyPressed(4, true) || GameCanvas.keyPressed(9, true)) {
                        String[] selectedItem;
                        // An entry named commandLabels2[13] + commandLabels2[12] is the create
                        // slot and opens the creation form; any other entry is an existing
                        // character. selectedItem[2] must hold a decimal integer, or parseInt
                        // throws NumberFormatException.
                        if (!(selectedItem = (String[]) this.itemList.elementAt(this.fieldIndex))[0]
                                .equals(commandLabels2[13] + commandLabels2[12])) {
                            // Key 9 opens the character options in state 110. Key 4 goes straight
                            // to state 15 with the entering status text.
                            if (GameCanvas.keyPressed(9, true)) {
                                charName = selectedItem[0];
                                errorCount = Integer.parseInt(selectedItem[2]);
                                this.cursorY = 110;
                                return;
                            }

                            this.statusText = commandLabels2[11] + commandLabels2[1] + commandLabels2[12];
                            charName = selectedItem[0];
                            errorCount = Integer.parseInt(selectedItem[2]);
                            this.cursorY = 15;
                            return;
                        }

                        // The creation form holds a name field and an exclusive (type 1)
                        // ChoiceGroup with the two genders 男 and 女. Like the other forms, it is
                        // built only while form is null.
                        if (this.form == null) {
                            this.form = new Form(commandLabels2[13] + commandLabels2[12]);
                            title = commandLabels2[13] + commandLabels2[12];
                            this.form.append(new TextField(commandLabels2[12] + commandLabels2[10] + commandLabels2[9], null, 20, 0));
                            ChoiceGroup genderGroup;
                            (genderGroup = new ChoiceGroup("性别", 1)).append("男", null);
                            genderGroup.append("女", null);
                            this.form.append(genderGroup);
                            this.form.addCommand(new Command(commandLabels2[13], 8, 0));
                            this.form.addCommand(new Command(commandLabels2[3], 2, 0));
                            this.form.setCommandListener(this);
                            GameCanvas.display.setCurrent(this.form);
                            return;
                        }
                    } else if (GameCanvas.keyPressed(10, true)) {
                        this.worker = null;
                        this.cursorY = 0;
                        this.fieldIndex = 0;
                        GameCanvas.listTop = 0;
                        GameCanvas.scrollSpeed = 1;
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
                if (GameCanvas.keyPressed(10, true)) {
                    this.cursorY = 11;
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
                if (GameCanvas.keyPressed(10, true)) {
                    this.worker = null;
                    this.cursorY = 2;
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

                if (GameCanvas.keyPressed(10, true)) {
                    this.worker = null;
                    this.cursorY = 0;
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
                if (GameCanvas.keyPressed(10, true)) {
                    this.worker = null;
                    this.cursorY = 0;
                    return;
                }
                break;
            case 18:
                // Server list: keys 0 and 1 wrap fieldIndex over serverNames.
                if (GameCanvas.keyPressed(0, true)) {
                    --this.fieldIndex;
                    if (this.fieldIndex < 0) {
                        this.fieldIndex = serverNames.length - 1;
                    }

                    return;
                } else if (GameCanvas.keyPressed(1, true)) {
                    ++this.fieldIndex;
                    if (this.fieldIndex >= serverNames.length) {
                        this.fieldIndex = 0;
                    }

                    return;
                } else {
                    // Confirming stores the matching serverAddresses row in dataNames and the
                    // matching name in baseUrl, clears connectInfo and jumps to nextState.
                    // serverNames and serverAddresses must therefore share length and order.
                    if (GameCanvas.keyPressed(9, true) || GameCanvas.keyPressed(4, true)) {
                        dataNames = serverAddresses[this.fieldIndex];
                        baseUrl = serverNames[this.fieldIndex];
                        connectInfo = null;
                        this.cursorY = this.nextState;
                        this.statusText = "正在连接...";
                        return;
                    }

                    if (GameCanvas.keyPressed(10, true)) {
                        this.cursorY = 0;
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
                if (this.cursorY == 19 && !accountLoaded) {
                    // account, password and character name saved on the device
                    String[] data = new String[3];

                    for (int i = 0; i < data.length; ++i) {
                        byte[] record;
                        if ((record = GameCanvas.loadRecord("itimes_data", (byte)(i + 1))) != null) {
                            data[i] = GameCanvas.decodeUtf(record);
                        } else {
                            data[i] = "";
                        }
                    }

                    account = data[0];
                    password = data[1];
                    charName = data[2];
                    if (account.trim().length() > 0) {
                        this.cursorY = 20;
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
                if (GameCanvas.keyPressed(10, true)) {
                    disconnect();
                    this.form = null;
                    this.worker = null;
                    this.cursorY = 0;
                    dataLoaded = false;
                    accountLoaded = false;
                    return;
                }
                break;
            case 23:
                // State 23 goes on to state 2 on key 9 or key 10.
                if (GameCanvas.keyPressed(9, true) || GameCanvas.keyPressed(10, true)) {
                    this.cursorY = 2;
                    return;
                }
                break;
            case 110:
                // Character options: keys 0 and 1 wrap optionIndex over characterOptions.
                if (GameCanvas.keyPressed(0, true)) {
                    --this.optionIndex;
                    if (this.optionIndex < 0) {
                        this.optionIndex = characterOptions.length - 1;
                    }

                    return;
                } else if (GameCanvas.keyPressed(1, true)) {
                    ++this.optionIndex;
                    if (this.optionIndex >= characterOptions.length) {
                        this.optionIndex = 0;
                    }

                    return;
                } else {
                    // Options are matched by text. 进入游戏 enters the game the same way as key 4 in
                    // the list, through state 15. 删除人物 starts the delete sub-flow at 112 with a
                    // countdown of 10000.
                    if (GameCanvas.keyPressed(4, true) || GameCanvas.keyPressed(9, true)) {
                        if (characterOptions[this.optionIndex].equals("进入游戏")) {
                            this.statusText = commandLabels2[11] + commandLabels2[1] + commandLabels2[12];
                            this.cursorY = 15;
                            return;
                        }

                        if (characterOptions[this.optionIndex].equals("删除人物")) {
                            this.cursorY = 111;
                            this.balance = 10000;
                            this.pageIndex2 = 112;
                            return;
                        }
                    } else if (GameCanvas.keyPressed(10, true)) {
                        this.cursorY = 11;
                        return;
                    }

                    return;
                }
            case 111:
                switch(this.pageIndex2) {
                    case 112:
                        // Key 4 or 9 confirms and moves into the countdown; key 10 cancels back to
                        // the list.
                        if (GameCanvas.keyPressed(4, true) || GameCanvas.keyPressed(9, true)) {
                            this.pageIndex2 = 113;
                            return;
                        }

                        if (GameCanvas.keyPressed(10, true)) {
                            this.cursorY = 11;
                            return;
                        }
                        break;
                    case 113:
                        // Any key sets the state back to 11, but this branch does not return, so
                        // the countdown below still runs on this call. Each call subtracts
                        // frameTime, or 75 when frameTime is smaller. At frameTime 50, 133 calls
                        // leave 10000 - 9975 = 25, and the 134th call takes it to -50.
                        if (GameCanvas.anyKeyPressed()) {
                            this.cursorY = 11;
                        }

                        // countdown before the delete request is sent
                        this.balance = (int) (this.balance - (GameCanvas.frameTime < 75L ? 75L : GameCanvas.frameTime));
                        if (this.balance < 0) {
                            // Sends the delete request for charName, records its id in cacheMap,
                            // clears both outcome flags and sets dismissPending, then waits in
                            // 114.
                            int requestId = sendRequest(charName);
                            dismissPending = true;
                            exitAfterUpdate = false;
                            deleteFailed = false;
                            cacheMap.put(new Integer(requestId), new Integer(requestId));
                            this.pageIndex2 = 114;
                            return;
                        }
                        break;
                    case 114:
                        // Waits until one of the outcome flags turns true; this method itself only
                        // ever clears them.
                        if (exitAfterUpdate) {
                            this.pageIndex2 = 115;
                            return;
                        }

                        if (deleteFailed) {
                            this.pageIndex2 = 116;
                            return;
                        }
                        break;
                    case 115:
                        // Success moves on to state 16. Failure, in 116, waits for any key and
                        // then returns to the list.
                        this.cursorY = 16;
                        return;
                    case 116:
                        if (GameCanvas.anyKeyPressed()) {
                            this.cursorY = 11;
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
    static void clearMessages(Combatant[] combatants) {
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
     * code through GameCanvas.sendMessage.
     */
    public final void handleCommand(String command) {
        if (command.equals("改变称号")) {
            // Cycles titleIndex through 0..4; for example, 4 becomes 5 % 5 = 0.
            GameCanvas.titleIndex = (short) (++GameCanvas.titleIndex % 5);
            return;
        }
        if (command.equals("地图开关")) {
            // Sets a new GameScreen2 built with 9 as the scene, then cycles mapMode 0, 1, 2, 0.
            GameCanvas.setScene(new GameScreen2((byte) 9));
            if (++GameCanvas.mapMode > 2) {
                GameCanvas.mapMode = 0;
            }
            return;
        }
        if (command.equals(commandLabels[2])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(41, 0, "");
            return;
        }
        if (command.equals(commandLabels[0])) {
            // fetchResultCode runs before the scene is closed.
            GameCanvas.fetchResultCode();
            GameCanvas.setScene(null);
            return;
        }
        if (command.equals(commandLabels[1])) {
            GameCanvas.setScene(new GameScreen2((byte) 6));
            return;
        }
        if (command.equals(commandLabels[5])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(10, 0, "");
            return;
        }
        if (command.equals(commandLabels[6])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(11, 0, "");
            return;
        }
        if (command.equals(commandLabels[13])) {
            // commandLabels[13] and commandLabels[25] both save state and call showLoadingScreen;
            // they differ only in the boolean passed.
            GameCanvas.sendSaveState(true);
            GameScreen2.showLoadingScreen(null, false);
            return;
        }
        if (command.equals(commandLabels[9])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(34, 0, "");
            return;
        }
        if (command.equals(commandLabels[21])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(43, 0, "");
            return;
        }
        if (command.equals(commandLabels[10])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(16, 0, "");
            return;
        }
        if (command.equals(commandLabels[19])) {
            // GameCanvas.autoSave is set once the chat form opens, so a repeat request is ignored
            // while it stays set. commandLabels[19] opens the channel form and commandLabels[20]
            // the contact form.
            if (!GameCanvas.autoSave) {
                showChatForm(false);
                GameCanvas.autoSave = true;
            }
            return;
        }
        if (command.equals(commandLabels[20])) {
            if (!GameCanvas.autoSave) {
                showChatForm(true);
                GameCanvas.autoSave = true;
            }
            return;
        }
        if (command.equals(commandLabels[4])) {
            // Sets a new GameScreen2 built with 11 as the scene and clears messageSlots[1].
            GameCanvas.setScene(new GameScreen2((byte) 11));
            GameCanvas.messageSlots[1] = 0;
            return;
        }
        if (command.equals(commandLabels[3])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(17, 0, "");
            return;
        }
        if (command.equals(commandLabels[14])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(18, 0, "");
            return;
        }
        if (command.equals(commandLabels[15])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(19, 0, "");
            return;
        }
        if (command.equals(commandLabels[16])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(33, 0, "");
            return;
        }
        if (command.equals(commandLabels[17])) {
            // Builds a packet of type 38 and finishes it before sending, then closes the scene.
            Packet packet;
            (packet = new Packet((byte) 38)).finish();
            sendPacket(packet);
            GameCanvas.setScene(null);
            return;
        }
        if (command.equals(commandLabels[18])) {
            // The notice is built first, with the disbanded note added when GameCanvas.disbanded
            // is set. The branch then sends byte 2, disconnects, shows the notice, sets
            // Combatant.moveLock and closes the scene.
            String message = "您已经" + commandLabels[18];
            if (GameCanvas.disbanded) {
                message = message + "，您的队伍已解散";
            }
            GameCanvas.sendRequestByte((byte) 2);
            GameCanvas.disconnect();
            GameCanvas.showMessage(message, (byte) 0);
            Combatant.moveLock = true;
            GameCanvas.setScene(null);
            return;
        }
        if (command.equals(commandLabels[8])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(24, 0, "");
            return;
        }
        if (command.equals(commandLabels[7])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(35, 0, "");
            return;
        }
        if (command.equals(commandLabels[11])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(38, 0, "");
            return;
        }
        if (command.equals(commandLabels[12])) {
            GameCanvas.setScene(null);
            // Sends the request for item 30024 only when the inventory does not already hold it.
            if (!GameCanvas.inventory.hasItem(30024, false)) {
                GameCanvas.sendRequestC((short) 30024);
            }
            return;
        }
        if (command.equals(commandLabels[22])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(42, 0, "");
            return;
        }
        if (command.equals(commandLabels[23])) {
            GameCanvas.setScene(null);
            GameScreen2.sendId(92340224);
            return;
        }
        if (command.equals(commandLabels[24])) {
            GameCanvas.setScene(null);
            GameCanvas.sendMessage(45, 0, "");
            return;
        }
        if (command.equals(commandLabels[25])) {
            GameCanvas.sendSaveState(true);
            GameScreen2.showLoadingScreen(null, true);
        }
    }

    /**
     * Builds a chat form with a 200-character field prefilled from GameCanvas.chatInput and a
     * target choice, then makes it current with this object as listener. With toContact and at
     * least one recent contact, the choice lists contacts; otherwise it lists six channels.
     * TextField throws IllegalArgumentException if chatInput is longer than 200 characters.
     */
    public final void showChatForm(boolean toContact) {
        title = commandLabels[19];
        // The Form takes its title before it may switch below, so the form's own title is
        // commandLabels[19] in both cases; only the static title changes.
        this.form = new Form(title);
        String text = GameCanvas.chatInput;
        if (toContact && GameCanvas.recentContacts.size() != 0) {
            title = commandLabels[20];
        }
        this.form.append(new TextField("内容:", text, 200, 0));
        ChoiceGroup group;
        if (toContact && GameCanvas.recentContacts.size() != 0) {
            // newest contact first
            group = new ChoiceGroup("最近联系人", 1);
            // Walks the vector from its last element down, so the first choice is the vector's
            // last element.
            for (int i = GameCanvas.recentContacts.size() - 1; i >= 0; i--) {
                group.append((String) GameCanvas.recentContacts.elementAt(i), null);
            }
        } else {
            (group = new ChoiceGroup("频道", 1)).append(GameCanvas.channelNames[0], null);
            // All six channelNames are appended and the current channelIndex is preselected.
            // setSelectedIndex throws IndexOutOfBoundsException if channelIndex falls outside
            // 0..5.
            group.append(GameCanvas.channelNames[1], null);
            group.append(GameCanvas.channelNames[2], null);
            group.append(GameCanvas.channelNames[3], null);
            group.append(GameCanvas.channelNames[4], null);
            group.append(GameCanvas.channelNames[5], null);
            group.setSelectedIndex(GameCanvas.channelIndex, true);
        }
        this.form.append(group);
        // Command types 8 (ITEM) and 2 (BACK) are delivered to this object as the form's listener.
        this.form.addCommand(new Command("发送", 8, 0));
        this.form.addCommand(new Command("返回", 2, 0));
        this.form.setCommandListener(this);
        GameCanvas.display.setCurrent(this.form);
    }

}
