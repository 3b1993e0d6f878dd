package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A battle canvas driven one frame at a time. Most fields are static, so every instance shares a
 * single battle state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static Display display;
    public static long frameTime;
    public static int sceneState;
    public static Unit[] sprites = null;
    public static Hashtable captureTimes = new Hashtable<>();
    public static boolean dirty = false;
    public static int encounterStep;
    public static boolean isPvpMode;
    public static boolean autoMode;
    public static boolean fastMode;
    public static Combatant player;
    public static short tileWidth;
    public static Image backBuffer = null;
    private static int bufferTileCountY;
    private static int lineColor;
    private static int lineOffset;
    private static int menuStateC;
    private static int lineHeight;
    private static int menuStateE;
    private static int menuStateF;
    private static int currentIndex;
    private static int menuDepth;
    private static int battleTimer;
    private static int roundCount;
    public Combatant[] activeSlots = null;
    public Combatant[] allyUnits = null;
    public Combatant[] allyFrames = new Combatant[3];
    public Combatant[] enemyFrames = new Combatant[3];
    private static String[] menuItems;
    public static byte soundId;
    public static byte effectId;
    private static byte battleState3;
    private static byte prevMenuState;
    public static short listTop;
    private static byte hasSave;
    private static byte savedIndex;
    private static byte menuAlign;
    private static byte labelAlignA;
    private static byte labelAlignB;
    private static byte itemCursor;
    private static byte scrollStateA;
    private static byte scrollStateB;
    private static byte difficulty;
    public static short scrollSpeed;
    private static Packet pendingPacket;
    private static byte pendingSlot;
    private static boolean hideBanner;
    private static byte activeSide;
    private static byte actionIndex;
    private static Combatant activeCombatant;
    private static short[] rowValues;
    private static String chatText;
    private static Object[] choiceItems;
    public static String banner;
    private static boolean onlyOneLeft;
    private Vector actionQueue2 = new Vector<>();

    // Advances the battle menu and action playback by one frame.
    private void updateBattleState() {
        if (wasPressed(18, true)) {
            GameScreen2.activeConnection.hasSave = true;
        }
        // A sync packet is applied once, before input and AI run for this frame, so the rest of
        // the frame sees the synced state.
        if (pendingPacket != null) {
            readSyncState(pendingPacket, true);
            pendingPacket = null;
        }
        player.handleInput();
        // Only activeSlots and enemyFrames are counted, so onlyOneLeft means exactly one live unit
        // is left on that side. That unit then keeps its name shown, and the enemy picker confirms
        // it without a key press.
        int aliveCount = 0;
        Combatant[] units;
        int index;
        if (activeSlots != null) {
            units = activeSlots;

            for(index = 0; index < units.length; ++index) {
                if (units[index] != null && !units[index].isDefeated()) {
                    ++aliveCount;
                }
            }
        }

        if (enemyFrames != null) {
            units = enemyFrames;

            for(index = 0; index < units.length; ++index) {
                if (units[index] != null && !units[index].isDefeated()) {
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
            // rank is rewritten from the slot index every frame before updateAi runs. Afterwards
            // names are hidden again, and the pickers reshow only the cursor target.
            for(index = allyUnits.length; slot < index; ++slot) {
                unit = allyUnits[slot];
                if (unit != null) {
                    unit.rank = slot;
                    unit.updateAi(frameTime, this);
                    unit.showName = false;
                }
            }
        }

        if (activeSlots != null) {
            for(slot = 0; slot < activeSlots.length; ++slot) {
                if (activeSlots[slot] != null) {
                    activeSlots[slot].rank = slot;
                    activeSlots[slot].updateAi(frameTime, this);
                    if (!onlyOneLeft) {
                        activeSlots[slot].showName = false;
                    }
                }
            }
        }

        if (allyFrames != null) {
            for(slot = 0; slot < allyFrames.length; ++slot) {
                if (allyFrames[slot] != null) {
                    allyFrames[slot].rank = slot;
                    allyFrames[slot].updateAi(frameTime, this);
                    allyFrames[slot].showName = false;
                }
            }
        }

        if (enemyFrames != null) {
            for(slot = 0; slot < enemyFrames.length; ++slot) {
                if (enemyFrames[slot] != null) {
                    enemyFrames[slot].rank = slot;
                    enemyFrames[slot].updateAi(frameTime, this);
                    if (!onlyOneLeft) {
                        enemyFrames[slot].showName = false;
                    }
                }
            }
        }

        // battleState3 drives this switch: 0 main menu input, 1 and 14 build the player and pet
        // menus, 15 and 16 slide them in, 2 resolves the chosen command, 3 commits it, 4 sends it,
        // 5 and 8 list choices, 9 items, 10 and 11 pick a target, 12 waits, 13 shows a message, 6
        // and 7 play back queued actions.
        stateSwitch:
        switch(battleState3) {
        case 0:
            {
                String selected = null;
                // An empty menu goes back to state 1 to be rebuilt. The return skips the rest of
                // this frame.
                if (menuItems.length == 0) {
                    battleState3 = 1;
                    return;
                }

                // Key 4 confirms. Key 0 steps back and key 1 steps forward, both wrapping around
                // the ends.
                if (wasPressed(4, true)) {
                    selected = menuItems[menuAlign];
                } else if (wasPressed(0, true)) {
                    --menuAlign;
                    if (menuAlign < 0) {
                        menuAlign = (byte)(menuItems.length - 1);
                    }
                } else if (wasPressed(1, true)) {
                    ++menuAlign;
                    if (menuAlign >= menuItems.length) {
                        menuAlign = 0;
                    }
                }

                if (selected != null) {
                    // menuDepth 0 is the player's menu and 1 is the focus unit's. The cursor is
                    // remembered per depth so that the next round reopens on the same entry.
                    if (menuDepth == 0) {
                        hasSave = menuAlign;
                    } else {
                        savedIndex = menuAlign;
                    }

                    if (selected.equals("攻击")) {
                        if (menuDepth == 0) {
                            // Negative command codes are -1 attack, -2 item, -3 flee, -4 defend
                            // and -5 capture. A positive value is a skill id (see state 3).
                            menuStateE = -1;
                        } else {
                            menuStateF = -1;
                        }

                        backupState();
                    } else if (selected.equals("技能")) {
                        battleState3 = 5;
                        if (menuDepth == 0) {
                            buildRankRows();
                        } else {
                            buildSkillRows();
                        }

                        resetMenu();
                        // An empty skill list goes to the message state instead of state 5, whose
                        // cursor would otherwise index an empty array.
                        if (rowValues.length == 0) {
                            chatText = "无可用技能";
                            battleState3 = 13;
                        }
                    } else if (selected.equals("道具")) {
                        itemCursor = 0;
                        menuStateE = -2;
                        battleState3 = 9;
                        buildItemRows();
                        resetMenu();
                        if (choiceItems.length == 0) {
                            chatText = "无可用物品";
                            battleState3 = 13;
                        }
                    } else if (selected.equals("捕捉")) {
                        menuStateE = -5;
                        // Capture is refused once the pet list has reached maxPets entries.
                        if (Combatant.petList.size() == Combatant.maxPets) {
                            chatText = "宠物栏已满";
                            battleState3 = 13;
                        } else {
                            backupState();
                        }
                    } else if (selected.equals("逃跑")) {
                        menuStateE = -3;
                        backupState();
                    } else if (selected.equals("防御")) {
                        menuStateF = -4;
                        battleState3 = 3;
                        pendingSlot = 0;
                    } else if (selected.equals("禁用")) {
                        chatText = "当前战斗禁止使用";
                        battleState3 = 13;
                    }
                } else if (wasPressed(11, true)) {
                    // dirty stays true once a chat form has been opened here, so repeated presses
                    // do not stack chat screens.
                    if (!dirty) {
                        GameScreen2 chatScreen = new GameScreen2((byte)3);
                        chatScreen.showChatForm(false);
                        dirty = true;
                    }
                } else if (wasPressed(21, true) && !dirty) {
                    GameScreen2 chatScreen = new GameScreen2((byte)3);
                    chatScreen.showChatForm(true);
                    dirty = true;
                }
                break;
            }
        case 1:
            banner = null;
            // In a networked battle without autoMode the menu is skipped and the defend code -4 is
            // committed straight away.
            if (encounterStep > 0 && !autoMode) {
                battleState3 = 3;
                pendingSlot = 0;
                menuStateE = -4;
            } else {
                Vector options = new Vector();
                // soundId is a mask of hidden player commands: 1 attack, 2 skill, 4 item, 8
                // capture, 16 flee. For example, 5 hides attack and item. Capture also needs
                // player power of at least 11 and a non-PvP battle.
                if ((soundId & 1) == 0) {
                    options.addElement("攻击");
                }

                if ((soundId & 2) == 0) {
                    options.addElement("技能");
                }

                if ((soundId & 4) == 0) {
                    options.addElement("道具");
                }

                if ((soundId & 8) == 0 && player.power >= 11 && !isPvpMode) {
                    options.addElement("捕捉");
                }

                if ((soundId & 16) == 0) {
                    options.addElement("逃跑");
                }

                menuItems = new String[options.size()];
                options.copyInto(menuItems);
                battleState3 = 15;
            }
            break;
        case 2:
            {
                Combatant actor = null;
                int action;
                if (menuDepth == 0) {
                    actor = player;
                    action = menuStateE;
                } else {
                    actor = player.focusUnit;
                    action = menuStateF;
                }

                int[] result = Combatant.calcAction(actor, action);
                // If result[0] is 1, targeting is skipped and the actor commits the defend code -4
                // instead.
                if (result[0] == 1) {
                    battleState3 = 3;
                    pendingSlot = 0;
                    actor.setDirection(-4);
                    return;
                }

                // A positive result[2] rejects the command with a message. Otherwise result[3]
                // chooses the target step: 0 picks an enemy, 1 picks an ally, 2 picks an ally with
                // hideBanner passed to findSlot, and 3 and 9 commit directly.
                if (result[2] <= 0) {
                    pickTarget: {
                        switch(result[3]) {
                        case 0:
                            battleState3 = 10;
                            pendingSlot = 2;
                            break pickTarget;
                        case 1:
                            battleState3 = 11;
                            pendingSlot = 1;
                            break pickTarget;
                        case 2:
                            battleState3 = 11;
                            pendingSlot = 1;
                            hideBanner = true;
                            break pickTarget;
                        case 3:
                            battleState3 = 3;
                            pendingSlot = 1;
                            player.focusUnit.chooseTarget(player, player.rank, pendingSlot);
                            break;
                        case 9:
                            battleState3 = 3;
                            pendingSlot = 0;
                        }
                    }
                } else {
                    chatText = "魔法不足！";
                    battleState3 = 13;
                }
                break;
            }
        case 3:
            if (menuDepth == 0) {
                player.setDirection(menuStateE);
                if (menuStateE > 0) {
                    // Element 3 of the skill vector must be an Integer. It is narrowed to short
                    // when stored into rankTable.
                    Vector skill = Combatant.getSkill(menuStateE);
                    Combatant.rankTable[labelAlignA][2] = (short)((Integer)skill.elementAt(3)).intValue();
                }

                // A faithful focus unit gets its own menu after the player's. Depth 1 restores the
                // pet's saved cursors, and listTop 0 makes its list slide in again.
                if (player.focusUnit != null && player.focusUnit.isFaithful()) {
                    battleState3 = 14;
                    menuDepth = 1;
                    menuAlign = savedIndex;
                    labelAlignA = scrollStateB;
                    listTop = 0;
                } else {
                    battleState3 = 4;
                }
            } else {
                player.focusUnit.setDirection(menuStateF);
                battleState3 = 4;
            }
            break;
        case 4:
            // encounterStep 0 is a local battle, which plays back at once. Otherwise the command
            // is sent and state 12 only serves chat keys.
            if (encounterStep == 0) {
                battleState3 = 6;
            } else {
                // Owner codes are slot + 1, so slot 0 still gives a non-zero code and 0 can mean
                // no owner. They are positive for ownerIndex 1 and negative for ownerIndex 2, with
                // 10 added on side 3 or 4. For example, ownerIndex 2 on side 4 at slot 1 gives
                // -12.
                byte ownerCode = 0;
                int group = player.group;
                int focusGroup = player.focusUnit == null ? 0 : player.focusUnit.group;
                byte focusOwnerCode;
                if (player.ownerIndex == 1) {
                    if (player.owner.side == 3) {
                        ownerCode = (byte)(player.ownerSlot + 1 + 10);
                    } else {
                        ownerCode = (byte)(player.ownerSlot + 1);
                    }
                } else if (player.ownerIndex == 2) {
                    if (player.owner.side == 4) {
                        ownerCode = (byte)(-(player.ownerSlot + 1 + 10));
                    } else {
                        ownerCode = (byte)(-(player.ownerSlot + 1));
                    }
                }

                if (player.focusUnit != null && player.focusUnit.isFaithful()) {
                    if (player.focusUnit.ownerIndex == 1) {
                        if (player.focusUnit.owner.side == 3) {
                            focusOwnerCode = (byte)(player.focusUnit.ownerSlot + 1 + 10);
                        } else {
                            focusOwnerCode = (byte)(player.focusUnit.ownerSlot + 1);
                        }
                    } else if (player.focusUnit.ownerIndex == 2) {
                        if (player.focusUnit.owner.side == 4) {
                            focusOwnerCode = (byte)(-(player.focusUnit.ownerSlot + 1 + 10));
                        } else {
                            focusOwnerCode = (byte)(-(player.focusUnit.ownerSlot + 1));
                        }
                    } else {
                        focusOwnerCode = 0;
                    }
                } else {
                    focusOwnerCode = 0;
                }

                // Worked example: with item id 7 and group -2, the low half is 0xFFFE and the
                // packed value is 0x0007FFFE, which is 524286.
                if (player.group == -2) {
                    // item id in the high half, the action code in the low half
                    group = ((Item)choiceItems[itemCursor]).id << 16 | (short)player.group & '\uffff';
                }

                // The turn is sent as scrollSpeed + 1, so the first round is sent as 1.
                sendCommand(encounterStep, (short)(scrollSpeed + 1), group, ownerCode, focusGroup, focusOwnerCode);
                battleState3 = 12;
            }
            break;
        case 5:
            if (wasPressed(0, true)) {
                --labelAlignA;
                if (labelAlignA < 0) {
                    labelAlignA = (byte)(rowValues.length - 1);
                }
            } else if (wasPressed(1, true)) {
                ++labelAlignA;
                if (labelAlignA == rowValues.length) {
                    labelAlignA = 0;
                }
            } else if (wasPressed(10, true)) {
                battleState3 = 0;
            } else if (wasPressed(9, true) || wasPressed(4, true)) {
                if (menuDepth == 0) {
                    scrollStateA = labelAlignA;
                    menuStateE = rowValues[labelAlignA];
                } else {
                    scrollStateB = labelAlignA;
                    menuStateF = rowValues[labelAlignA];
                }

                backupState();
            } else if (battleState3 == 5 && wasPressed(11, true) && menuDepth == 0) {
                battleState3 = 8;
                buildHistoryRows();
            }

            // Number keys start at key code 12. For example, key 14 selects row 2. Only keys for
            // rows that exist are tested.
            index = 0;

            // number keys pick a row directly
            while(true) {
                if (index >= rowValues.length) {
                    break stateSwitch;
                }

                if (wasPressed(12 + index, true)) {
                    if (index > rowValues.length) {
                        break stateSwitch;
                    }

                    labelAlignA = (byte)index;
                    if (menuDepth == 0) {
                        scrollStateA = labelAlignA;
                        menuStateE = rowValues[labelAlignA];
                    } else {
                        scrollStateB = labelAlignA;
                        menuStateF = rowValues[labelAlignA];
                    }

                    backupState();
                    break stateSwitch;
                }

                ++index;
            }
        case 6:
            // Once every queued action has played, the round resets: the menu cursors are
            // restored, the banner is allowed again, and the player's menu is reopened.
            if (actionIndex == actionQueue2.size()) {
                actionIndex = 0;
                if (encounterStep == 0) {
                    // The round counter advances locally only in a local battle. It is cleared
                    // when the battle ends.
                    ++scrollSpeed;
                }

                listTop = 0;
                battleState3 = 1;
                menuAlign = hasSave;
                labelAlignA = scrollStateA;
                hideBanner = false;
                menuDepth = 0;
                // A non-zero battleTimer ends the battle. A local battle reports the player's
                // stats and takes its status from checkStatus, while a networked one uses
                // battleTimer itself.
                if (battleTimer != 0) {
                    scrollSpeed = 0;
                    int status;
                    if (encounterStep == 0) {
                        sendPlayerStats();
                        status = checkStatus();
                    } else {
                        status = battleTimer;
                    }

                    if (status == 1) {
                        if (!isPvpMode) {
                            if (encounterStep == 0) {
                                sprites[currentIndex].active = false;
                                if (!sprites[currentIndex].hidden) {
                                    // captureTimes maps a sprite serial to variant * 1000. For
                                    // example, variant 4 stores 4000.
                                    captureTimes.put(new Integer(sprites[currentIndex].serial), new Integer(sprites[currentIndex].variant * 1000));
                                }
                            } else {
                                for(index = 0; index < sprites.length; ++index) {
                                    if (sprites[index].serial == roundCount) {
                                        sprites[index].active = false;
                                        if (!sprites[index].hidden) {
                                            captureTimes.put(new Integer(sprites[index].serial), new Integer(sprites[index].variant * 1000));
                                            break;
                                        }
                                    }
                                }
                            }

                            // Status 1 waits 3000 ms, but only outside PvP. Statuses 2 to 4 wait
                            // 5000 ms, and any other status leaves waitMs as it is.
                            Combatant.waitMs = 3000;
                        }
                    } else if (status == 2 || status == 3 || status == 4) {
                        Combatant.waitMs = 5000;
                    }

                    GameScreen2 resultScreen = new GameScreen2((byte)2);
                    resultScreen.cursorY = 51;
                    setScene(resultScreen);
                }
            } else {
                // Each queued entry holds actor side and slot in [0] and [1], and target side and
                // slot in [2] and [3]. Side 1 is activeSlots, 0 and 2 are both allyUnits, 3 is
                // allyFrames and 4 is enemyFrames. Any other side code leaves the previous actor
                // or a null target.
                int[] action = (int[])actionQueue2.elementAt(actionIndex);
                if (action[0] == 1) {
                    activeCombatant = activeSlots[action[1]];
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
                    target = activeSlots[action[3]];
                } else if (action[2] == 0) {
                    target = allyUnits[action[3]];
                } else if (action[2] == 2) {
                    target = allyUnits[action[3]];
                } else if (action[2] == 3) {
                    target = allyFrames[action[3]];
                } else if (action[2] == 4) {
                    target = enemyFrames[action[3]];
                }

                // The banner text is chosen in priority order: the flee text, then the actor's
                // title, then the described skill, then an empty string.
                if (action[4] == -3) {
                    banner = "正在逃跑";
                } else if (activeCombatant != null && activeCombatant.title.length() > 0) {
                    banner = activeCombatant.title;
                } else if (action[4] > 0) {
                    banner = Combatant.describeAction(player, action[4], (byte)0, true);
                } else {
                    banner = "";
                }

                // action[6] of 0 queues step 2 toward the target. action[7] of 0 queues the
                // closing steps 100 and 3 after the effect.
                if (action[6] == 0) {
                    activeCombatant.addPending(Combatant.packAction((byte)2, new Object[]{target}));
                }

                switch(action[4]) {
                case -8:
                    activeCombatant.punchState = (byte)action[10];
                    break;
                case -7:
                    activeCombatant.addPending(Combatant.packAction((byte)7, new Object[]{String.valueOf(Math.abs(action[12])), new Integer(action[11] == 1 ? 16711680 : 16776960), new Integer(action[12]), new Integer(action[10]), new Integer(255), new Integer(action[13])}));
                }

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

                if (action[7] == 0) {
                    activeCombatant.addPending(Combatant.packAction((byte)100, new Object[]{new Integer(5)}));
                    activeCombatant.addPending(Combatant.packAction((byte)3, (Object[])null));
                }

                battleState3 = 7;
            }
            break;
        case 7:
            boolean allDone = true;

            // Every unit's runPending runs each frame, even after one has reported unfinished, so
            // all queued animations advance together. The queue moves to the next entry only when
            // all of them return true.
            for(index = 0; index < allyUnits.length; ++index) {
                if (allyUnits[index] != null && !allyUnits[index].runPending()) {
                    allDone = false;
                }
            }

            for(index = 0; index < activeSlots.length; ++index) {
                if (activeSlots[index] != null && !activeSlots[index].runPending()) {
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
                battleState3 = 6;
            }
            break;
        case 8:
            if (wasPressed(0, true)) {
                --labelAlignB;
                if (labelAlignB < 0) {
                    labelAlignB = (byte)(rowValues.length - 1);
                }
            } else if (wasPressed(1, true)) {
                ++labelAlignB;
                if (labelAlignB == rowValues.length) {
                    labelAlignB = 0;
                }
            } else if (wasPressed(10, true)) {
                battleState3 = 5;
                if (menuDepth == 0) {
                    buildRankRows();
                } else {
                    buildSkillRows();
                }
            } else if (wasPressed(9, true) || wasPressed(4, true)) {
                if (menuDepth == 0) {
                    menuStateE = rowValues[labelAlignB];
                } else {
                    menuStateF = rowValues[labelAlignB];
                }

                backupState();
            }

            index = 0;

            // number keys pick a row directly
            while(true) {
                if (index >= rowValues.length) {
                    break stateSwitch;
                }

                if (wasPressed(12 + index, true)) {
                    if (index > rowValues.length) {
                        break stateSwitch;
                    }

                    labelAlignB = (byte)index;
                    if (menuDepth == 0) {
                        menuStateE = rowValues[labelAlignB];
                    } else {
                        menuStateF = rowValues[labelAlignB];
                    }

                    backupState();
                    break stateSwitch;
                }

                ++index;
            }
        case 9:
            if (wasPressed(0, true)) {
                --itemCursor;
                if (itemCursor < 0) {
                    itemCursor = (byte)(choiceItems.length - 1);
                }
            } else if (wasPressed(1, true)) {
                ++itemCursor;
                if (itemCursor == choiceItems.length) {
                    itemCursor = 0;
                }
            } else if (wasPressed(10, true)) {
                battleState3 = 0;
            } else if (wasPressed(9, true) || wasPressed(4, true)) {
                backupState();
            }
            break;
        case 10:
            Combatant[] targets = activeSlots;
            // activeSide 4 targets enemyFrames and any other value targets activeSlots. difficulty
            // is reused as the target cursor and is clamped when the row shrinks.
            if (activeSide == 4) {
                targets = enemyFrames;
            }

            if (difficulty >= targets.length) {
                difficulty = 0;
            }

            targets[difficulty].showName = true;
            if (wasPressed(0, true)) {
                difficulty = findSlot(targets, difficulty, false, (byte)2);
            } else if (wasPressed(1, true)) {
                difficulty = findSlot(targets, difficulty, false, (byte)1);
            } else if (wasPressed(3, true)) {
                activeSide = 4;
                // Switching rows falls back to activeSlots when findSlot returns -1 on
                // enemyFrames.
                if (findSlot(enemyFrames, difficulty, false, (byte)0) == -1) {
                    difficulty = findSlot(activeSlots, difficulty, false, (byte)0);
                    activeSide = 1;
                }
            } else if (wasPressed(2, true)) {
                activeSide = 1;
            } else if (wasPressed(10, true)) {
                // Cancel resets the cursor and returns to prevMenuState.
                difficulty = 0;
                battleState3 = prevMenuState;
            } else if (wasPressed(9, true) || wasPressed(4, true) || wasPressed(16, true) || onlyOneLeft) {
                if (menuDepth == 0) {
                    // Capture checks: targets below power 11 always fail. Kind 1 needs a non-zero
                    // petType and kind 2 a non-zero idleTick. Both kinds also fail when the
                    // target's power is above the player's.
                    if (menuStateE == -5) {
                        if (targets[difficulty].power < 11) {
                            chatText = "不能捕捉10级以内的宠物";
                            battleState3 = 13;
                            return;
                        }

                        if (targets[difficulty].kind == 1) {
                            if (targets[difficulty].petType == 0) {
                                chatText = "目标不能捕捉";
                                battleState3 = 13;
                                return;
                            }

                            if (targets[difficulty].power > player.power) {
                                chatText = "不能捕捉等级高于自己的宠物";
                                battleState3 = 13;
                                return;
                            }
                        } else if (targets[difficulty].kind == 2) {
                            if (targets[difficulty].idleTick == 0) {
                                chatText = "目标不能捕捉";
                                battleState3 = 13;
                                return;
                            }

                            if (targets[difficulty].power > player.power) {
                                chatText = "不能捕捉等级高于自己的宠物";
                                battleState3 = 13;
                                return;
                            }
                        }
                    }

                    player.chooseTarget(targets[difficulty], difficulty, pendingSlot);
                } else {
                    player.focusUnit.chooseTarget(targets[difficulty], difficulty, pendingSlot);
                }

                battleState3 = 3;
            }
            break;
        case 11:
            targets = allyUnits;
            // The ally picker mirrors the enemy picker: activeSide 3 uses allyFrames and any other
            // value uses allyUnits.
            if (activeSide == 3) {
                targets = allyFrames;
            }

            if (difficulty >= targets.length) {
                difficulty = 0;
            }

            targets[difficulty].showName = true;
            if (wasPressed(0, true)) {
                difficulty = findSlot(targets, difficulty, hideBanner, (byte)2);
            } else if (wasPressed(1, true)) {
                difficulty = findSlot(targets, difficulty, hideBanner, (byte)1);
            } else if (wasPressed(2, true)) {
                activeSide = 3;
                if (findSlot(allyFrames, difficulty, hideBanner, (byte)0) == -1) {
                    difficulty = findSlot(allyUnits, difficulty, hideBanner, (byte)0);
                    activeSide = 0;
                }
            } else if (wasPressed(3, true)) {
                activeSide = 0;
            } else if (wasPressed(10, true)) {
                difficulty = 0;
                battleState3 = prevMenuState;
            } else if (wasPressed(9, true) || wasPressed(4, true) || wasPressed(16, true)) {
                if (menuDepth == 0) {
                    player.chooseTarget(targets[difficulty], difficulty, pendingSlot);
                } else {
                    player.focusUnit.chooseTarget(targets[difficulty], difficulty, pendingSlot);
                }

                battleState3 = 3;
            }
            break;
        case 12:
            if (wasPressed(11, true)) {
                if (!dirty) {
                    GameScreen2 chatScreen = new GameScreen2((byte)3);
                    chatScreen.showChatForm(false);
                    dirty = true;
                }
            } else if (wasPressed(21, true) && !dirty) {
                GameScreen2 chatScreen = new GameScreen2((byte)3);
                chatScreen.showChatForm(true);
                dirty = true;
            }
            break;
        case 13:
            // The message stays up until it has finished, then the main menu is reset.
            if (isMessageFinished()) {
                battleState3 = 0;
                resetMenu();
            }
            break;
        case 14:
            banner = null;
            // The pet gets the same treatment: without fastMode in a networked battle it commits
            // defend (-4) without showing its menu.
            if (encounterStep > 0 && !fastMode) {
                battleState3 = 3;
                pendingSlot = 0;
                menuStateF = -4;
            } else {
                Vector options = new Vector();
                // effectId is the same kind of mask for the pet menu: 1 attack, 2 skill and 32
                // defend.
                if ((effectId & 1) == 0) {
                    options.addElement("攻击");
                }

                if ((effectId & 2) == 0) {
                    options.addElement("技能");
                }

                if ((effectId & 32) == 0) {
                    options.addElement("防御");
                }

                menuItems = new String[options.size()];
                options.copyInto(menuItems);
                battleState3 = 16;
            }
            break;
        case 15:
            // The list slides in over three frames, 8 units per frame up to 24. The pet menu in
            // state 16 uses 12 units up to 36.
            listTop = (short)(listTop + 8);
            if (listTop >= 24) {
                listTop = 24;
                battleState3 = 0;
            }
            break;
        case 16:
            listTop = (short)(listTop + 12);
            if (listTop >= 36) {
                listTop = 36;
                battleState3 = 0;
            }
        }

    }

}
