/*
 * Drives one modal game screen. handleKeys steers a bag view with a tab cursor, an item cursor, an
 * action cursor and a digit-by-digit quantity entry. The draw methods render a two-tab message
 * panel from rows that buildDetailRows prepares, and run does the blocking work on a worker
 * thread. run branches on the connecting flag, then on screenType and cursorY, to log in,
 * register, load server lists, request battles, change maps or read an HTTP response code. Much
 * state is static and shared with GameScreen, Combatant and the current scene, so key handling,
 * drawing and the worker talk through fields such as redraw, busy, statusText and battleState
 * rather than return values.
 */
package unnamed;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the network and loading steps in run can leave the UI thread; instance
 * fields hold the cursor and mode state of one screen, while static fields are shared by every
 * screen.
 */
public final class GameScreen2 implements Runnable, CommandListener {
    public static final Font font;
    public static final int fontHeight;
    /**
     * Builds the small plain system font once and uses its height for both fontHeight and
     * lineHeight; static fields initialise in order, so font is set before cjkCharWidth below
     * reads it.
     */
    public static final int lineHeight = fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
    /**
     * Width of one CJK glyph, used to size the message tabs to their text.
     */
    public static final int cjkCharWidth = font.charWidth('\u767d');
    public static final int ROW_LIMIT;
    public static final int headerHeight;
    public static Vector pendingList;
    Image backgroundImage = null;
    public static boolean busy;
    String[] labels = null;
    public static final String[] textTable;
    int fieldIndex;
    int gridRow;
    private static String[] commandLabels2;
    public byte screenType;
    public String statusText = "";
    public int pageIndex;
    public int cursorY;
    int gridColumn;
    int gridWidth;
    int gridHeight;
    public Thread worker;
    public static String noticeText;
    int itemCount;
    public static String errorSuffix;
    /**
     * When true, run only opens a ServerConnection to address and reports the outcome through
     * connectFailed and connected2 instead of dispatching on screenType.
     */
    private boolean connecting = false;
    private boolean connectFailed;
    private boolean connected2;
    private ServerConnection connection;
    private String address;
    private static String accountPassword2;
    private static String confirmPassword;
    private int loadCount;
    public static String account;
    public static String accountPassword;
    public static String charName;
    private static int errorCount;
    public Vector itemList = null;
    private Vector chatCache = null;
    public static boolean connected;
    /**
     * Packed map key read by run: bits 4 to 15 hold the map index and the low 4 bits the value
     * passed to loadMap, and -1 means no target, which sends run down the map-change request path.
     */
    public short focused = -1;
    public short dragSlot = -1;
    public short dropSlot = -1;
    public boolean autoSave = true;
    /**
     * Set by key handling to ask for a repaint; it is static, so one flag serves every screen.
     */
    public static boolean redraw;
    private static String cachedText;
    public static byte[] buffer;
    public int battleSlot;
    public static final int[] colors;
    public static String[] menuTexts;
    private static int[] numberTable;
    public static boolean autoBattle;
    public static Item selectedItem;
    private static int[][] cells;
    private static String[] bagActionLabels;
    private Vector detailRows = null;
    public int menuCursor = 0;
    /**
     * Progress of the battle request polled in run: 0 sends the query, -1 waits, 2 sends the map
     * query, 3 enters the map, 4 reports failure and 5 ends the loop.
     */
    private int battleState;
    private int battleX;
    private int battleY;
    private static final String[] tabLabels;
    private boolean expanded = false;
    private boolean isTitleVisible = false;
    /**
     * True while the action list of the selected item is open; the step keys then move fillMode
     * instead of anchorMode.
     */
    private boolean actionMode = false;
    /**
     * True while a quantity is being entered digit by digit; this mode is checked first and
     * swallows every other key.
     */
    private boolean confirming;
    /**
     * alignMode is the tab cursor over tabLabels, anchorMode the item index in the active list and
     * fillMode the index into actionList; all are bytes, so each list must stay under 128 entries.
     */
    private byte alignMode = 0;
    private byte anchorMode = 0;
    private byte fillMode = 0;
    /**
     * Labels copied from bagActionLabels for the selected item; the confirm branch compares the
     * chosen entry with equals against bagActionLabels to pick the action.
     */
    private Object[] actionList = null;
    /**
     * Quantity entry state: barWidth is the amount being entered, kept within barMin..barMax, and
     * barX is the digit position being edited.
     */
    private static int barMin;
    private static int barMax;
    private static int barWidth;
    private static int barX;

    /**
     * Handles key input in three layers: quantity entry first, then the cursor keys when neither
     * confirm key (9 or 4) is pressed, then the confirm action that either runs the chosen action
     * or opens the action list. Each branch returns after handling one key, so only one key takes
     * effect per call, and most branches set redraw.
     */
    void handleKeys() {
        if (actionMode && confirming) {
            // Digit-by-digit entry of an amount between barMin and barMax
            if (GameScreen.isKeyPressed(0, true)) {
                // Key 0 raises the digit at barX and wraps 9 to 0, so digits {1, 9} with barX 1
                // become {1, 0}. The rebuilt value is capped at barMax but not raised to barMin
                // here.
                int[] arr = splitDigits();
                if (++arr[barX] > 9) {
                    arr[barX] = 0;
                }
                barWidth = joinDigits(arr);
                if (barWidth > barMax) {
                    barWidth = barMax;
                }
            } else if (GameScreen.isKeyPressed(1, true)) {
                // Key 1 lowers the digit at barX and wraps 0 to 9, then clamps on both sides,
                // since the wrap can push the value above barMax and lowering can drop it below
                // barMin.
                int[] arr = splitDigits();
                if (--arr[barX] < 0) {
                    arr[barX] = 9;
                }
                barWidth = joinDigits(arr);
                if (barWidth < barMin) {
                    barWidth = barMin;
                }
                if (barWidth > barMax) {
                    barWidth = barMax;
                }
            } else if (GameScreen.isKeyPressed(3, true)) {
                // Keys 3 and 2 move barX across the digit positions, wrapping at both ends; the
                // number of positions comes from splitDigits on the current amount.
                int[] arr = splitDigits();
                if (++barX == arr.length) {
                    barX = 0;
                }
            } else if (GameScreen.isKeyPressed(2, true)) {
                int[] arr = splitDigits();
                if (--barX < 0) {
                    barX = arr.length - 1;
                }
            }

            // Confirming sends the entered amount for the selected item. It then passes the player
            // a copy with the same id, subId and name whose bonus is the negated amount, and
            // closes both the quantity entry and the action list.
            if (GameScreen.isKeyPressed(9, true) || GameScreen.isKeyPressed(4, true)) {
                Vector list = getActiveList();
                if (list.size() > 0) {
                    Item item = (Item) list.elementAt(anchorMode);
                    GameScreen.sendItemRequest(item, (byte) 2, barWidth);
                    Item sellItem = new Item(item.type);
                    sellItem.id = item.id;
                    sellItem.subId = item.subId;
                    sellItem.name = item.name;
                    sellItem.bonus = (short) -barWidth;
                    GameScreen.player.addItem(sellItem);
                }
                actionMode = false;
                confirming = false;
                return;
            }
            // Key 10 cancels only the quantity entry, so the action list stays open.
            if (GameScreen.isKeyPressed(10, true)) {
                confirming = false;
            }
            return;
        }

        if (!GameScreen.isKeyPressed(9, true) && !GameScreen.isKeyPressed(4, true)) {
            // Key 0 steps the action cursor or the item cursor backwards with wrap-around; on an
            // empty list the wrap gives -1, which the check below turns into 0.
            if (GameScreen.isKeyPressed(0, true)) {
                if (actionMode) {
                    fillMode--;
                    if (fillMode < 0) {
                        fillMode = (byte) (actionList.length - 1);
                    }
                } else {
                    anchorMode--;
                    if (anchorMode < 0) {
                        anchorMode = (byte) (getActiveList().size() - 1);
                        if (anchorMode >= getActiveList().size()) {
                            anchorMode = (byte) (getActiveList().size() - 1);
                        }
                        if (anchorMode < 0) {
                            anchorMode = 0;
                        }
                    }
                }
                redraw = true;
                return;
            }

            // Changing tabs closes any open action list and resets its cursor, because those
            // actions were built for an item of the previous tab; anchorMode is kept as it is.
            if (GameScreen.isKeyPressed(2, true)) {
                alignMode--;
                if (alignMode < 0) {
                    alignMode = (byte) (tabLabels.length - 1);
                }
                if (actionMode) {
                    actionMode = false;
                    fillMode = 0;
                }
                redraw = true;
                return;
            }

            // Key 22 toggles the expanded view outside action mode and hides the title overlay.
            if (GameScreen.isKeyPressed(22, true)) {
                if (!actionMode) {
                    expanded = !expanded;
                    isTitleVisible = false;
                }
                redraw = true;
                return;
            }

            if (GameScreen.isKeyPressed(3, true)) {
                alignMode++;
                if (alignMode == tabLabels.length) {
                    alignMode = 0;
                }
                if (actionMode) {
                    actionMode = false;
                    fillMode = 0;
                }
                redraw = true;
                return;
            }

            // Key 1 steps forwards; the wrap tests for equality, so the index must already be in
            // range when it is called.
            if (GameScreen.isKeyPressed(1, true)) {
                if (actionMode) {
                    fillMode++;
                    if (fillMode == actionList.length) {
                        fillMode = 0;
                    }
                } else {
                    anchorMode++;
                    if (anchorMode == getActiveList().size()) {
                        anchorMode = 0;
                    }
                }
                redraw = true;
                return;
            }

            // Key 10 first closes the action list; a press with no list open leaves the screen by
            // setting a null scene.
            if (GameScreen.isKeyPressed(10, true)) {
                if (actionMode) {
                    actionMode = false;
                } else {
                    GameScreen.setScene((GameScreen2) null);
                }
                redraw = true;
                return;
            }

            // Key 21 collapses the expanded view and toggles the title overlay, but only when the
            // selected item has type 3.
            if (GameScreen.isKeyPressed(21, true)) {
                if (!actionMode) {
                    expanded = false;
                    Vector list = getActiveList();
                    if (list.size() > 0) {
                        Item item = (Item) list.elementAt(anchorMode);
                        if (item.type == 3) {
                            isTitleVisible = !isTitleVisible;
                        }
                    }
                }
                redraw = true;
            }
            return;
        }

        // A confirm key in action mode runs the chosen action on the selected item and usually
        // closes the action list.
        if (actionMode) {
            Vector list = getActiveList();
            if (list.size() > 0) {
                Item item = (Item) list.elementAt(anchorMode);
                String action = (String) actionList[fillMode];
                // Index 1 uses the item on the player, index 2 on the player's focused unit, and
                // index 3 passes the focused unit's uid and the item id to splitHashes.
                if (action.equals(bagActionLabels[1])) {
                    item.use(GameScreen.player);
                    actionMode = false;
                } else if (action.equals(bagActionLabels[2])) {
                    item.use(GameScreen.player.focusUnit);
                    actionMode = false;
                } else if (action.equals(bagActionLabels[3])) {
                    splitHashes(GameScreen.player.focusUnit.uid, item.id);
                    redraw = true;
                    actionMode = false;
                } else if (action.equals(bagActionLabels[4])) {
                    if (item.type == 3) {
                        GameScreen.sendItemRequest(item, (byte) 2, barWidth);
                        Item sellItem = new Item(item.type);
                        sellItem.id = item.id;
                        sellItem.name = item.name;
                        sellItem.subId = item.subId;
                        sellItem.bonus = -1;
                        GameScreen.player.addItem(sellItem);
                        actionMode = false;
                        confirming = false;
                    } else {
                        barWidth = 1;
                        barMin = 1;
                        barMax = item.bonus;
                        barX = 0;
                        confirming = true;
                    }
                } else if (action.equals(bagActionLabels[5])) {
                    GameScreen.sendItemRequest(item, (byte) 2, item.bonus);
                    list.removeElement(item);
                    actionMode = false;
                } else if (action.equals(bagActionLabels[0])) {
                    actionMode = false;
                    isTitleVisible = false;
                    expanded = !expanded;
                    redraw = true;
                } else if (action.equals(bagActionLabels[6])) {
                    if (item.type == 3) {
                        Combatant.initSprites();
                        if (Combatant.slotItems[item.subtype].type != -1) {
                            list.addElement(Combatant.slotItems[item.subtype]);
                        }
                        Combatant.slotItems[item.subtype] = item;
                        list.removeElement(item);
                        sendItemTable();
                        GameScreen.setScene((GameScreen2) null);
                    }
                    actionMode = false;
                    isTitleVisible = false;
                    expanded = false;
                    redraw = true;
                }
            }
        } else {
            // A confirm key outside action mode opens the action list, whose entries depend on the
            // item. Equipped items get index 1, 2 or 3 depending on their type, their id range and
            // whether a focused unit exists. Type 3 items offer index 6 only when the player's
            // power reaches requiredLevel, and all other items get 0, 4 and 5.
            Vector list = getActiveList();
            if (list.size() > 0) {
                actionMode = true;
                Item item = (Item) list.elementAt(anchorMode);
                Item current = item;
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
                    if (current.requiredLevel > GameScreen.player.power) {
                        actionList = new String[] { bagActionLabels[0], bagActionLabels[4] };
                    } else {
                        actionList = new String[] { bagActionLabels[0], bagActionLabels[6], bagActionLabels[4] };
                    }
                } else {
                    actionList = new String[] { bagActionLabels[0], bagActionLabels[4], bagActionLabels[5] };
                }
                // The lists hold two to five entries, so a cursor kept from a longer list is reset
                // to stay in bounds.
                if (fillMode >= actionList.length) {
                    fillMode = 0;
                }
            }
        }

        redraw = true;
    }

    /**
     * Turns the outbox (source 0) or the inbox (any other value) into display rows; each row keeps
     * a palette colour in values[0] and, in labels, the entry's two labels joined by a full-width
     * colon and wrapped to the panel width. Rows are inserted at index 0, so source [a, b, c]
     * yields [c, b, a] and the last entry is drawn first. menuCursor grows by every wrapped line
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
            menuCursor += lines.length;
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
     * Draws a header with the title, a row of tabs with pageIndex highlighted, and a content panel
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
        int selected = pageIndex;
        int tx = 5;
        int tabIndex = 0;
        while (tabIndex < tabs.length) {
            // Each tab is sized to its text plus 6 pixels, so two CJK characters with 12-pixel
            // glyphs give 30 pixels; tabs sit edge to edge from x = 5.
            int tabWidth = tabs[tabIndex].length() * cjkCharWidth + 6;
            drawTextButton(g, tx, tabY, tabWidth, ROW_LIMIT, tabs[tabIndex], selected == tabIndex);
            tx += tabWidth;
            tabIndex++;
        }

        int contentY = tabY + ROW_LIMIT;
        int contentW = GameScreen.screenWidth - 10;
        // The content panel fills the screen below the tabs with a 5-pixel bottom margin: with
        // screenHeight 208, headerHeight 20 and ROW_LIMIT 18 its height is 208 - 20 - 3 - 5 - 18 =
        // 162.
        int contentH = GameScreen.screenHeight - headerHeight - 3 - 5 - ROW_LIMIT;
        drawPanel(g, 5, contentY, contentW, contentH, true, colors[4]);
        g.setClip(8, contentY + 3, contentW - 6, contentH - 6);

        int baseY = contentY + 4;
        // itemCount works as a pixel scroll offset; every wrapped line is drawn and moves down by
        // fontHeight, and lines outside the clip are not shown.
        int y = baseY - itemCount;

        for (int i = 0; i < detailRows.size(); i++) {
            ItemTemplate row = (ItemTemplate) detailRows.elementAt(i);
            String[] defs = row.labels;
            for (int j = 0; j < defs.length; j++) {
                drawShadowedText(g, defs[j], 9, y + 1, 20, row.values[0]);
                y += fontHeight;
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
        drawEdges(g, (byte) 2, false);
    }

    /**
     * Sets up the transition of the current scene and marks it pending with transition = 1. The
     * scene's duration field is set from dir. With dir 2 it returns without starting anything,
     * with dir 0 it starts at once through beginTransition, and other values only leave the flag
     * set.
     */
    private static void setTransition(boolean slide, boolean direction, int duration, int dir, String message) {
        GameScreen.currentScene.slide = slide;
        GameScreen.currentScene.direction = direction;
        GameScreen.currentScene.duration = (byte) dir;
        GameScreen.currentScene.statusText = message;
        GameScreen.currentScene.transition = 1;
        if (dir == 2) {
            System.currentTimeMillis();
            return;
        }
        if (dir == 0) {
            GameScreen.beginTransition();
        }
    }

    /**
     * Entry point of the worker thread. With connecting set it only opens the ServerConnection;
     * otherwise it dispatches on screenType and cursorY, and the outer catch ends the thread
     * quietly on any failure.
     */
    public final void run() {
        if (connecting) {
            try {
                // A failing constructor sets connectFailed, and connected2 is set only on success;
                // the finally block closes any connection object while connectFailed is true.
                connection = new ServerConnection(address);
                if (!connectFailed) {
                    connected2 = true;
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
                    // Screen type 1 runs the account step chosen by cursorY. Each step opens the
                    // connection first and keeps the request result in loadCount, and on failure
                    // it writes an error text to statusText.
                    switch (cursorY) {
                        case 2:
                            try {
                                connectToServer();
                                loadCount = sendLogin(account, accountPassword);
                            } catch (Exception ex) {
                                statusText = commandLabels2[14];
                            }
                            break;

                        case 4:
                            try {
                                connectToServer();
                                // Quick login clears the stored password and character name before
                                // sending account with accountPassword2 and confirmPassword.
                                accountPassword = "";
                                charName = "";
                                loadCount = sendQuickLogin(account, accountPassword2, confirmPassword);
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                statusText = commandLabels2[14];
                            }
                            break;
                        case 12:
                            try {
                                connectToServer();
                                loadCount = sendStringInt(charName, errorCount);
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                statusText = commandLabels2[14];
                            }
                            break;

                        case 15:
                            try {
                                connectToServer();
                                loadCount = sendQuery(charName);
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                statusText = commandLabels2[14];
                            }
                            break;

                        case 16:
                            try {
                                connectToServer();
                                loadCount = sendAccountUpdate(account, accountPassword);
                                GameScreen.display.setCurrent(GameScreen.instance);
                            } catch (Exception ex) {
                                statusText = commandLabels2[14];
                            }
                            break;

                        case 17:
                            // Loads the config into buffer only when it is still null, then loads
                            // the server list; if a worker is recorded, cursorY moves to 18 and
                            // the reference is dropped.
                            try {
                                if (buffer == null) {
                                    loadConfig();
                                }
                                loadServerList();
                                if (worker != null) {
                                    cursorY = 18;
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
                                sendRegister(EventManager.getClientInfo());
                            } catch (Exception ex) {
                                statusText = "网络错误，稍候再试";
                            }
                            break;

                        case 20:
                            try {
                                statusText = "正在登录帐户";
                                connectToServer();
                                loadCount = sendLogin(account, accountPassword);
                            } catch (Exception ex) {
                                statusText = "网络错误，稍候再试";
                            }
                            break;

                        case 21:
                            try {
                                connectToServer();
                                loadCount = sendAccountUpdate(account, accountPassword);
                            } catch (Exception ex) {
                                statusText = "网络错误，稍候再试";
                            }
                            break;

                        case 22:
                            try {
                                statusText = "正在登录角色";
                                connectToServer();
                                // Character login keeps charName when chatCache contains it,
                                // otherwise takes the first name of the first itemList entry. With
                                // an empty cache it saves an empty name under itimes_data and sets
                                // a no-character status.
                                if (chatCache.size() > 0) {
                                    if (charName == null || charName.trim().length() == 0 || !chatCache.contains(charName)) {
                                        charName = ((String[]) itemList.elementAt(0))[0];
                                    }
                                    loadCount = sendQuery(charName);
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
                    // and, for any other cursorY, the map change.
                    switch (cursorY) {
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
                                        loadCount = GameScreen.sendDrawableQuery(battleSlot);
                                        battleState = -1;
                                        statusText = "正在请求战斗";
                                        break;

                                    case 2:
                                        loadCount = GameScreen.sendMapQuery(battleX, battleY);
                                        battleState = 3;
                                        break;

                                    case 3:
                                        GameScreen.instance.restart(battleX);
                                        GameScreen.setScene(null);
                                        return;

                                    // State 4 marks the sprite at battleSlot inactive; only when
                                    // online does it reset the session and end the thread.
                                    case 4:
                                        statusText = "无法进入战斗";
                                        GameScreen.sprites[battleSlot].active = false;
                                        if (GameScreen.isOnline()) {
                                            resetSession();
                                            return;
                                        }
                                        break;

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
                                // focused packs the map index in bits 4..15 and a small value in
                                // bits 0..3, so focused 0x1235 gives map index 0x123 and loads
                                // with 5. When the index equals formatVersion the map loads here
                                // and the screen closes; otherwise a map change is requested and
                                // the player state is reset.
                                short mapIndex = -1;
                                if (focused != -1) {
                                    mapIndex = (short) ((focused >> 4) & 0xFFF);
                                }
                                if (focused != -1 && mapIndex == GameScreen.formatVersion) {
                                    GameScreen.formatVersion = mapIndex;
                                    GameScreen.currentMapKey = focused;
                                    GameScreen.loadMap(focused & 0xF, dragSlot, dropSlot, autoSave);
                                    GameScreen.setScene(null);
                                    // After loading, a disbanded player re-enters the map at its
                                    // position; under autoPlay the player's unit is moved only
                                    // when its range differs from the current map key.
                                    if (GameScreen.disbanded) {
                                        GameScreen.enterMap(GameScreen.currentMapKey, GameScreen.player.posX, GameScreen.player.posY);
                                    } else if (GameScreen.autoPlay) {
                                        Unit unit = GameScreen.findUnit(GameScreen.player.tagId);
                                        if (unit.range != GameScreen.currentMapKey) {
                                            GameScreen.moveUnit(unit, GameScreen.currentMapKey, GameScreen.player.posX, GameScreen.player.posY);
                                        }
                                    }
                                } else {
                                    // On the request path busy is cleared and errorSuffix is added
                                    // to statusText on a new line.
                                    busy = false;
                                    GameScreen.requestMapChange(mapIndex);
                                    Combatant.enemyFrames = null;
                                    GameScreen.player.setState((byte) 0);
                                    statusText = new StringBuffer().append(statusText).append("\n").append(errorSuffix).toString();
                                }
                            } catch (IOException ex) {
                                statusText = ex.getMessage();
                                cursorY = 10;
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
}
