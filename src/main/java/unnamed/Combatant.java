/*
 * Models one figure that appears both on the map and in battle, with behaviour chosen by kind:
 * kind 3 is the map figure built from a Sprite, kind 2 is a figure anchored to another object, and
 * kind 1 uses enemyAnims and side 1. Battle playback runs through a per-object queue of Object[]
 * actions. packAction builds them, addPending queues them, and runPending is polled to advance
 * only the head by one tick. runPending rewrites codes 0, 1 and 7 into code-6 sub-actions that
 * move shownHp and shownMp, which drawName draws as bars. Many static fields hold the character
 * sheet (gold, items, pets, equipment, proficiencies, skills), filled by restoreFromBytes and
 * updated by readActions. Skill templates come from loadData and must be loaded before
 * describeSkill, getSkillEffects or sortSkills read them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Combatant {
    public byte kind;                        //selects the sprite source and the movement rules

    /**
     * Skill templates keyed by Integer skill id. Each value is a Vector of eight entries in the
     * order loadData adds them: type, id, name, level, MP cost, category, effect value and target
     * flag. A later load with the same id replaces the earlier entry.
     */
    private static Hashtable templates = new Hashtable();

    public static final String[] skillNames = new String[]{"狂战技能", "魔战技能", "盾防技能", "辅战技能", "宠物技能"};
    /**
     * Indexed by a template's category (element 5) in getSkillEffects, and the 52 entries cover
     * categories 0 to 51. A value of -2 keeps the default result[3] of 9, and -1 picks 9 or 0 from
     * the target flag. Any other value is copied into result[3] as it stands.
     */
    private static byte[] statusKinds = new byte[]{-2, -1, 0, 0, 0, 0, 0, 0, 9, 0,
                                                   -1, 0, 0, 0, 9, 0, 9, 0, 9, 1,
                                                    1, 1, 1, 9, 9, 25, 9, 2, 1, 1, 
                                                    1, 1, 0, 0, 0, 9, 0, 0, 0, 0,
                                                    0, 9, 9, -2, 9, 3, 9, 0, 9, 3, 3, 3};
    /**
     * Set to 1 by the kind-1 constructor and to 0 for the map figure and by restoreFromBytes and
     * rebuildStats. Anchored figures get 3 or 4. initStats refills hp and mp to the maxima for
     * side 1, and drawName colours the name differently for it.
     */
    protected byte side;
    public int slotIndex;

    protected int[] stats = new int[6];        //indices 4 and 5 hold max HP and max MP
    protected short level;

    private static long seed;

    protected int hp, mp;
    protected int shownHp;                //HP shown on the bar during battle
    protected int shownMp;                //MP shown on the bar during battle

    /**
     * isOutOfFight counts 12, 13 and 15 as out of the fight, and initStats puts it back to 0.
     */
    public int actionState;
    protected short[] skillIds;

    protected int battleAction;

    public Combatant actionTarget;
    public int targetSlot;
    public int targetSide;


    public String title = "";           
 
    /**
     * [0] is the 4-frame effect drawn through currentFrames, and its length is the step at which
     * sub-actions 3, 4, 5 and the default finish. [1] holds the marks chosen by statusMark 1 to 7.
     */
    private static byte[][] animTable =  {
                                           new byte[]{0, 0, 1, 1},
                                           new byte[]{3, 6, 7, 5, 4, 2, 2} };
    
    private byte[] currentFrames;
    public int effectX, effectY;
    
    /**
     * Distance in pixels a floating text climbs before drawName removes it. textTimer wraps at
     * half of this value.
     */
    private static int textRise = (GameScreen2.lineHeight + 5);
    public int x,y;
    /**
     * Position inside frameSeq. frameNo holds the frame id found at that position.
     */
    private byte frameIndex;
    public byte frameNo;
    public boolean barsVisible = true;                        //draws the HP/MP bars
    public boolean dead = false;
    public boolean showName = true;
    public boolean alive = true;
    public byte slot;                        //screen slot
    public byte[] frameSeq;                  //frame sequence
    private byte facing = 3;
    public String name;                      //display name
    /**
     * Queue of Object[] actions made by packAction, with the code Byte at index 0. runPending
     * reads and changes only element 0. Code 12 inserts its walk-back at index 1 so that it runs
     * next.
     */
    private Vector pendingActions = new Vector();
    /**
     * Each entry is {String text, Short rise offset, Integer color}. drawName lowers the offset by
     * one per draw and drops the entry once it has risen past textRise.
     */
    private Vector floatingTexts = new Vector();
    /**
     * Counts drawn text entries and wraps to 0 at textRise/2. Texts still at offset 0 start only
     * while it is 0.
     */
    private int textTimer = 0;
    /**
     * Ticks spent on the current code-6 entry. Codes 0, 1 and 7 reset it when they rewrite the
     * head, and finishAction resets it too.
     */
    private int actionStep = 0;
    private boolean actionSkipped = false;    //the current action was finished in this step
    public byte statusMark = 0;             //1-based index into animTable[1]; 0 = nothing shown

    public Sprite sprite;
    public byte extraFlag;
    public short figureId;
    public int exp;
    public byte petType;
    public boolean introShown = false;
    /**
     * Frame sequences chosen by setAnim for kind 1. Index 0 is set when standing, 1 while moving
     * with codes 2 and 8, and 2 when sub-action 0 or 1 starts. Index 3 is used by code 7, 4 by
     * code 3's walk home, and 5 by startDying.
     */
    private static byte[][] enemyAnims = new byte[][]
                                               {new byte[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1},
                                                new byte[]{0},
                                                new byte[]{2},
                                                new byte[]{0},
                                                new byte[]{0},
                                                new byte[]{3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4}};
    
    /**
     * 4 means in battle, and enterBattle sets it. For kind 3, updateAi treats 1 as walking in the
     * current direction and 5 as following movePoints, and handleInput uses 0 for standing.
     */
    public byte stateCode = 0;
    public short posX;                    //x position
    public short posY;                    //y position
    public byte direction;                   //0 = up, 1 = down, 2 = left, 3 = right
    /**
     * The anchor constructor sets exactly one of these three. calcStartX and the constructor read
     * whichever one is set.
     */
    private Combatant anchorPlayer;
    private Unit anchorUnit;
    private Combatant anchorCombatant;
    public byte petGrade;

    
    public int uid;                       //unique id
    public short bonusA, bonusB;
    public byte loyalty;
    public static final String[] typeNames = new String[]{"力量型", "智力型", "体力型", "敏捷型", "智力体力型", "力量敏捷型"};
    public static final String[] loyaltyNames = new String[]{"冷漠", "陌生", "一般", "熟悉", "忠诚"};
    /**
     * Lowest loyalty for each of the five loyaltyNames levels. mayFollow needs index 1 (16) and
     * isFaithful needs index 2 (31).
     */
    private static byte[] loyaltyThresholds = new byte[]{0, 16, 31, 56, 81};
    private static byte[] defaultFrames = new byte[]{0, 0, 1, 1};
    /**
     * Same six-entry layout as enemyAnims. setAnim uses it for kind 2.
     */
    private static byte[][] petAnims = new byte[][]
                                              {new byte[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1},
                                               new byte[]{0},
                                               new byte[]{2},
                                               new byte[]{0},
                                               new byte[]{0},
                                               new byte[]{3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4}};
    /**
     * Battle sprites for genderIndex 0 and 1, loaded on first use by setState and then reused by
     * every kind-3 figure.
     */
    public static Sprite[] spriteCache = new Sprite[2];
    public int tagId;
    public int unitId;                    //unit id sent for this slot in the battle-state packet
    private byte savedState;              //state before entering battle
    /**
     * Map position at the start of the last kind-3 updateAi call, before that tick's move.
     * getPosAndSize reports the box at this earlier spot.
     */
    private static short savedX, savedY;
    protected static short reportedX, reportedY, reportedMapKey;
    public byte genderIndex;
    public static int gold;
    public static int score;
    public static short bagCapacity;
    // Unspent attribute points: 加点 (reply 79) takes from them.
    public static short freePoints;
    private static int nameColor = 16776960;
    private static byte dialogKind = 0;
    public Combatant focusUnit;
    /**
     * Maps each uid to the pet Combatant read by readUnits. restoreFromBytes creates a new table
     * each time, and update code 53 removes entries.
     */
    public static Hashtable unitById;
    public static short maxPets;
    public static byte attributePoints;
    public static byte[] bookmarkBytes;
    public static byte skillPoints;
    /**
     * Eight values read by restoreFromBytes and changed by update codes 29 to 36. tradeNames has
     * one label per index.
     */
    public static short[] proficiencies = new short[8];
    public static int maxBagCapacity = 100;
    public static String guildName = "";
    private static String rankTitle = "";
    private static String honorTitle = "";
    public static byte guildRank;
    public static final String[] guildRanks = {"没有公会", "会员", "精英", "副会长", "会长", "禁言会员"};
    public static final String[] tradeNames = {"锻造", "炼金", "裁缝", "采摘", "狩猎", "采矿", "烹饪", "钓鱼"};
    public static final short[] expTable = {40, 75, 110, 140, 170, 195, 220, 240, 260, 275, 285};
    /**
     * Attributes without equipment, in stat order 0 to 3. rebuildStats starts from them before
     * adding equipment.
     */
    public static short[] baseStats = new short[4];
    public static int[] statBackup;
    public static int lastSlot = -1;
    // Script values 10 and 16 and the points added by script command 48.
    public static int battleSlot, prevMenuState, points;
    public static byte savedMode;                //fifth value of the statBackup backup
    public static short[][] skillTable;
    public static Vector itemList;
    public static Vector petList;
    public static Vector equipList;
    /**
     * Equipped items indexed by the item's subtype. restoreFromBytes fills empty slots with
     * Item.create(i), and findItem and recalcStats pass over entries whose type is -1.
     */
    public static Item[] slotItems = new Item[9];
    /**
     * Copy made by saveSlots. restoreSlots puts it back once and then sets it to null.
     */
    private static Item[] savedSlots;
    /**
     * Walking frame sequences indexed by direction 0 to 3. idleSets holds the standing frame for
     * the same direction, and handleInput and updateAi switch between the two.
     */
    public static final byte[][] animSets = new byte[][]{
                                   new byte[]{ 0, 0, 1, 1, 0, 0, 2, 2},
                                   new byte[]{ 3, 3, 4, 4, 3, 3, 5, 5},
                                   new byte[]{ 3, 3, 4, 4, 3, 3, 5, 5},
                                   new byte[]{ 0, 0, 1, 1, 0, 0, 2, 2}
                                   };
    public static final byte[][] idleSets = new byte[][]{new byte[]{0},
                                                                    new byte[]{3},
                                                                    new byte[]{3},
                                                                    new byte[]{0}};

 
    /**
     * Same six battle animations as enemyAnims, used by setAnim for kinds other than 1 and 2 and
     * by setState when a kind-3 figure enters battle.
     */
    private static byte[][] playerAnims = new byte[][]
                                    {new byte[]{3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4},
                                    		new byte[]{3},
                                            new byte[]{5},
                                            new byte[]{3},
                                            new byte[]{1},
                                            new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1
                                            }
                                    };

    /**
     * Static path for stateCode 5, shared by all instances. Each Integer packs x in the high 16
     * bits and y in the low 16. addMovePoint starts it from the current position, and updateAi
     * sets it back to null after the last point.
     */
    public static Vector movePoints;
    private static int moveIndex;
    private static byte moveStep;
    /**
     * When set as a path ends, updateAi returns the figure to stateCode 0. Kind-3 ticks in state 0
     * or 1 clear it.
     */
    public static boolean moveLock;
    public static final String[] statLabels = new String[]{"性别", "形象", "转生次数", "等级", "经验", "金币", "属性点", "战斗技能点", "锻造熟练度", "炼金熟练度", "裁缝熟练度", "采摘熟练度", "狩猎熟练度", "采矿熟练度", "烹饪熟练度", "钓鱼熟练度", "包位已满", "宠物经验", "宠物等级", "宠物栏已满", "荣誉点数"};
    private static int[] hpColors = new int[]{16768220, 16718105, 13304613};  //HP bar gradient
    private static int[] mpColors = new int[]{13235967, 3640319, 2110570};   //MP bar gradient

    /**
     * Stores the four attributes and derives max HP (stats[4]) and max MP (stats[5]) from them.
     * The arguments come in the order stat2, stat0, stat3, stat1. It then clamps hp and mp to
     * those maxima and copies them into the shown values. Callers pass current or record values as
     * hpValue and mpValue and rely on this clamp.
     */
    private void initStats(byte sideValue, int levelValue, int stat2, int stat0, int stat3, int stat1, int hpValue, int mpValue) {
        this.side = sideValue;
        // Each attribute is narrowed to short before it is stored in the int array.
        this.level = (short)levelValue;
        this.stats[0] = (short)stat0;
        this.stats[1] = (short)stat1;
        this.stats[2] = (short)stat2;
        this.stats[3] = (short)stat3;
        this.hp = hpValue;
        this.mp = mpValue;

        // Max HP is q*q/200 + 2*stat2 + 50, with q = 4*stat2 + stat0 + stat3/2 + stat1. With all
        // four stats at 10, q = 65, 4225/200 = 21, plus 20 plus 50 gives 91.
        this.stats[4] = (((this.stats[2] << 2) + this.stats[0] + this.stats[3] / 2 + this.stats[1]) * ((this.stats[2] << 2) + this.stats[0] + this.stats[3] / 2 + this.stats[1]) / 200 + (this.stats[2] << 1) + 50);
        // Max MP is (stat2 + 2*stat3)^2/100 + stat3 + 50. With stat2 and stat3 at 10, 900/100 = 9,
        // plus 10 plus 50 gives 69.
        this.stats[5] = ((this.stats[2] + (this.stats[3] << 1)) * (this.stats[2] + (this.stats[3] << 1))) / 100 + this.stats[3] + 50;

        if(this.hp > this.stats[4]) {
            this.hp = this.stats[4];
        }

        if(this.mp > this.stats[5]) {
            this.mp = this.stats[5];
        }

        // Side 1 figures start full, whatever hp and mp were passed.
        if(this.side == 1) {
            this.hp = this.stats[4];
            this.mp = this.stats[5];
        }

        // The bars start equal to the real values. Battle sub-actions then change only the shown
        // values until sub-action 4 or enterBattle syncs them again.
        this.shownHp = this.hp;
        this.shownMp = this.mp;

        this.actionState = 0;
        // Kind 3 gets facing 2. Other kinds keep their current facing, which is 3 by default or
        // whatever enterBattle set.
        if(this.kind == 3) {
            this.facing = 2;
        }

    }

    /**
     * Rederives the maxima after an attribute changed (update codes 45 to 48). It passes the
     * current hp and mp so that they are clamped to the new limits.
     */
    private void reinit() {
        this.initStats(this.side, this.level, this.stats[2], this.stats[0], this.stats[3], this.stats[1], this.hp, this.mp);
    }

    /**
     * Only the upper bound at stats[4] is applied. shownHp is not touched, so the bar changes only
     * through battle playback.
     */
    public final void heal(int amount) {
        this.hp += amount;
        if(this.hp > this.stats[4]) {
            this.hp = this.stats[4];
        }

    }

    /**
     * Same as heal for mp, capped at stats[5]. shownMp is not changed.
     */
    public final void restoreMp(int amount) {
        this.mp += amount;
        if(this.mp > this.stats[5]) {
            this.mp = this.stats[5];
        }

    }

    public final void chooseTarget(Combatant actionTarget, int targetSlot, int targetSide) {
        this.actionTarget = actionTarget;
        this.targetSlot = targetSlot;
        this.targetSide = targetSide;
    }

    public final void setBattleAction(int battleAction) {
        this.battleAction = battleAction;
    }

    /**
     * True for actionState 12, 13 or 15, the three values that isKnockedOut, isPunchState and
     * isSpecialState test one at a time.
     */
    public final boolean isOutOfFight() {
        if(this.actionState != 12 && this.actionState != 13 && this.actionState != 15) {
            return false;
        }
        return true;
    }

    public final boolean isPunchState() {
        return this.actionState == 13;
    }

    public final boolean isSpecialState() {
        return this.actionState == 15;
    }

    public final boolean isKnockedOut() {
        return this.actionState == 12;
    }

    /**
     * Switches to the new sequence and restarts at its first frame, so the array needs at least
     * one entry.
     */
    private void setFrameSeq(byte[] frames) {
        this.frameSeq = frames;
        this.frameIndex = 0;
        this.frameNo = this.frameSeq[this.frameIndex];
    }

    /**
     * Draws the battle text around the figure's bottom-left corner (x, y). The name is drawn only
     * when no status mark and no floating text is showing. Then each floating text is drawn rising
     * from above the figure, and the HP and MP bars are drawn just below its feet when barsVisible
     * is set. Each call also moves the floating texts on by one pixel, so it must run once per
     * frame.
     */
    public final void drawName(Graphics g) {
        if(this.statusMark == 0 && this.floatingTexts.size() == 0 && this.showName) {
            // The name sits 5 pixels above the top of frame 0, with x and y marking the
            // bottom-left corner.
            int nameY = this.y - this.getFrameHeight(0) - 5;
            int nameWidth = GameScreen2.font.stringWidth(this.name);
            int nameX;
            // Centred on frame 0's width and clamped at the left screen edge only.
            if((nameX = this.x - (nameWidth - this.getFrameWidth(0)) / 2) < 0) {
                nameX = 0;
            }

            g.setFont(GameScreen2.font);
            int color = 16776960;
            if(this.side == 1) {
                color = 13369344;
            }

            // Keeps the bottom of the text at least one font height down so that it stays on
            // screen.
            if(nameY - GameScreen2.fontHeight < 0) {
                nameY = GameScreen2.fontHeight;
            }

            GameScreen.drawText(g, this.name, nameX, nameY, Graphics.BOTTOM | Graphics.LEFT, color);
        }

        for(int i = 0; i < this.floatingTexts.size(); ++i) {
            Object[] entry = (Object[])this.floatingTexts.elementAt(i);
            String text = (String)entry[0];
            short offset;
            // Moving entries are always drawn. Entries still at offset 0 wait for textTimer to be
            // 0, and textTimer rises once per drawn entry and wraps at textRise/2. This staggers
            // the start of texts added together.
            if((offset = ((Short)entry[1]).shortValue()) != 0 || this.textTimer == 0) {
                int color = ((Integer)entry[2]).intValue();
                int textWidth = GameScreen2.font.stringWidth(text);
                int textX;
                if((textX = this.x + (this.getFrameWidth(0) - textWidth) / 2) < 0) {
                    textX = 0;
                }

                if(textX + textWidth > GameScreen.screenWidth) {
                    textX = GameScreen.screenWidth - textWidth;
                }
                
                g.setFont(GameScreen2.font);
                // The base line is 25 pixels above y. The offset becomes one more negative on each
                // draw, so the text climbs one pixel per frame.
                GameScreen.drawText(g, text, textX, (short)(this.y - 35 + 10) + offset, Graphics.BOTTOM | Graphics.LEFT, color);
                short nextOffset = (short)(offset - 1);
                
                this.textTimer++;
                if(this.textTimer == textRise / 2) {
                    this.textTimer = 0;
                }

                entry[1] = new Short(nextOffset);
                this.floatingTexts.setElementAt(entry, i);	
            }
        }

        // Walks backwards so that removing an entry does not shift the ones still to be checked.
        for(int i = this.floatingTexts.size() - 1; i >= 0; --i) {
            Object[] entry = (Object[])this.floatingTexts.elementAt(i);
            // An entry is removed after rising more than textRise pixels.
            if(Math.abs(((Short)entry[1]).shortValue()) > textRise) {
                this.floatingTexts.removeElementAt(i);
                this.textTimer = 0;
            }
        }

        // With no texts left the timer restarts, so the next text added appears at once.
        if(this.floatingTexts.size() == 0 && this.textTimer != 0) {
            this.textTimer = 0;
        }

        if(this.barsVisible) {
            int barY = this.y + 3;
            int barX = this.x + (this.getFrameWidth(0) - 20) / 2;
            // Bar width out of 20 pixels, scaled through 1000 to reduce truncation. shownHp 45 of
            // 90 gives 45*1000/90 = 500, then 500*20/1000 = 10 pixels. stats[4] must be nonzero.
            int hpWidth = this.shownHp * 1000 / this.stats[4] * 20 / 1000;
            // A white 20×3 background is drawn first, then three lines of the hpColors gradient
            // over the filled part. A black separator follows, then the same layout for MP four
            // pixels lower.
            g.setColor(16777215);
            g.fillRect(barX, barY, 20, 3);
            if(hpWidth != 0) {
                for(int i = 0; i < 3; ++i) {
                    g.setColor(hpColors[i]);
                    g.drawLine(barX, barY + i, barX + hpWidth, barY + i);
                }
            }

            g.setColor(0);
            g.drawLine(barX, barY + 3, barX + 20 - 1, barY + 3);
            
            int mpWidth = this.shownMp * 1000 / this.stats[5] * 20 / 1000;
            g.setColor(16777215);
            g.fillRect(barX, barY + 4, 20, 3);
            if(mpWidth != 0) {
                for(int i = 0; i < 3; ++i) {
                    g.setColor(mpColors[i]);
                    g.drawLine(barX, barY + 4 + i, barX + mpWidth, barY + 4 + i);
                }
            }
        }
    }

    /**
     * Draws the current sub-action's effect frame, anchored to the caster's frame region, then the
     * bobbing status mark from animTable[1] above the head. Both come from
     * GameScreen.effectSprite, and nothing is drawn while it is null.
     */
    public final void paintOverlay(Graphics g) {
        if(GameScreen.effectSprite == null) {
            return;
        }

        if(this.currentFrames != null) {
            int index;
            // actionStep is 1 or more whenever currentFrames is set, because runPending increments
            // it right after startEffect. Past the last frame the first frame repeats.
            if((index = this.actionStep - 1) >= this.currentFrames.length) {
                index = 0;
            }

            short[] anchor;
            // The anchor is the active sprite's frame region for frameNo. Without one it falls
            // back to a point 2 pixels up and left of the frame centre, measured from the
            // top-left.
            if(this.activeSprite().frameRegions != null && this.activeSprite().frameRegions[this.frameNo] != null) {
                anchor = this.activeSprite().frameRegions[this.frameNo];
            } else {
                anchor = new short[]{(short)(this.getWidth() / 2 - 2), (short)(this.getHeight() / 2 - 2)};
            }

            short[] effectAnchor = GameScreen.effectSprite.frameRegions[this.currentFrames[index]];
            int drawX = 0;
            int drawY = 0;
            if(anchor != null && effectAnchor != null) {
                // Lines up the effect frame's own anchor with the caster's anchor. The caster's
                // top edge is y - getHeight().
                drawX = this.x + anchor[0] - effectAnchor[0];
                drawY = this.y - this.getHeight() + anchor[1] - effectAnchor[1];
            }

            // This overwrites the position stored by startEffect with the draw position on every
            // paint.
            this.effectX = (short)drawX;
            this.effectY = (short)drawY;
            GameScreen.effectSprite.drawFrame(g, this.currentFrames[index], this.effectX, this.effectY, Graphics.TOP | Graphics.LEFT);
        }

        if(this.statusMark != 0) {
            byte[] markFrames = animTable[1];
            // statusMark is 1-based. A value of 0 or above the 7 entries of animTable[1] draws
            // nothing.
            if(markFrames.length >= this.statusMark && this.statusMark > 0) {
                // Centred on frame 0 and placed 5 pixels above its top, the same spot drawName
                // uses for the name it hides while a mark is set.
                int markWidth = GameScreen.effectSprite.frameWidth(markFrames[this.statusMark - 1]);
                int markX = this.x + (this.getFrameWidth(0) - markWidth) / 2;
                int markY = this.y - this.getFrameHeight(0) - 5;
                // Bobs the mark 2 pixels up and down, switching every 3 ticks of frameCount.
                if(GameScreen.frameCount / 3L % 2L == 0L) {
                    markY += 2;
                }

                GameScreen.effectSprite.drawFrame(g, markFrames[this.statusMark - 1], markX, markY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * After this call, non-forced setAnim calls are ignored and activeSprite returns npcSprite.
     * This lasts until sub-action 4 or resetBattle clears dead.
     */
    public final void startDying() {
        this.dead = true;
        this.setAnim(5, true);
    }

    /**
     * Moves the battle position by one stepToward step and stores the result in x and y, narrowed
     * to short.
     */
    private void stepTo(int destX, int destY) {
        int[] next = stepToward(this.x, this.y, destX, destY, 12);
        this.x = (short)next[0];
        this.y = (short)next[1];
    }

    // the step length is fixed at 200, the speed argument is not used
    private static int[] stepToward(int fromX, int fromY, int toX, int toY, int speed) {
        int stepX = 200;
        int stepY = 200;
        int distX = Math.abs(toX - fromX);
        int distY = Math.abs(toY - fromY);
        // The longer axis moves 200 and the shorter one moves in proportion, scaled by 10000 for
        // integer maths. From (0,0) to (400,100), stepY = 100 * (2000000/400) / 10000 = 50, so the
        // point moves to (200,50).
        if(distX >= distY && distX != 0) {
            stepY = (distY * (stepX * 10000 / Math.abs(distX))) / 10000;
        }

        if(distX < distY && distY != 0) {
            stepX = (distX * (stepY * 10000 / Math.abs(distY))) / 10000;
        }

        // Each step is capped at the remaining distance, so the target is reached exactly and
        // callers can test arrival by comparing positions.
        if(Math.abs(distX) < stepX) {
            stepX = Math.abs(distX);
        }

        if(Math.abs(distY) < stepY) {
            stepY = Math.abs(distY);
        }

        // Signs are applied last because the distances above are absolute.
        if(toX - fromX < 0) {
            stepX = -stepX;
        }

        if(toY - fromY < 0) {
            stepY = -stepY;
        }
        return new int[]{fromX + stepX, fromY + stepY};
    }

    public final void addPending(Object[] action) {
        this.pendingActions.addElement(action);
    }

    /**
     * Starts at rise offset 0, so drawName shows it once textTimer allows.
     */
    public final void addFloatText(String text, int color) {
        this.floatingTexts.addElement(new Object[]{text, new Short((short)0), new Integer(color)});
    }

    /**
     * Sets animTable[0] as the effect frames. Sub-action 1 moves effectX and effectY from this
     * start each tick until they meet its target point.
     */
    private void startEffect(short effectX, short effectY) {
        this.currentFrames = animTable[0];
        this.effectX = effectX;
        this.effectY = effectY;
    }

    private void endEffect() {
        this.currentFrames = null;
        this.effectX = -1;
        this.effectY = -1;
    }

    /**
     * Element 0 is the Byte code and the data follows from index 1, and null data gives a
     * one-element array. For example, code 6 with {Byte 4} gives {Byte 6, Byte 4}, which
     * runPending plays as sub-action 4.
     */
    public static final Object[] packAction(byte actionCode, Object[] data) {
        Object[] action = new Object[data == null?1:data.length + 1];
        action[0] = new Byte(actionCode);
        if(data != null) {
            System.arraycopy(data, 0, action, 1, data.length);
        }

        return action;
    }

    /**
     * Advances the head of the queue by one tick. It returns true only when the queue is empty, so
     * callers poll it each frame until it reports done. Codes 0, 1 and 7 rewrite the head into a
     * code-6 entry and restart actionStep. Code 6 runs the sub-action named in element 1, with the
     * rest as params. Codes 2, 3 and 8 walk the figure and pop the entry on arrival, while 9 and
     * 100 are bookkeeping. An unknown code is left in place.
     */
    public final boolean runPending() {
        if(this.pendingActions.size() == 0) {
            return true;
        }
        Object[] action = (Object[])this.pendingActions.elementAt(0);
        byte actionCode = ((Byte)action[0]).byteValue();

        switch(actionCode) {
        // Action {0, target, missed, critical, hpDelta, mpDelta, nextState} becomes {6, 0, target,
        // missed, text or hpDelta, color, mpDelta, mpColor, nextState}. Sub-action 0 then reads
        // params 0 to 6 in that order.
        case 0: {
            this.setAnim(0, false);
            Combatant target = (Combatant)action[1];
            Object[] step = new Object[9];
            step[0] = new Byte((byte)6);
            step[1] = new Byte((byte)0);
            step[2] = target;
            int missed = ((Integer)action[2]).intValue();
            step[3] = new Integer(missed);
            // A miss stores the text "miss" and color 255 and leaves the delta slots null.
            // Sub-action 0 reads only the text and color in that case.
            if(missed == 1) {
                step[4] = "miss";
                step[5] = new Integer(255);
            } else {
                int critical = ((Integer)action[3]).intValue();
                int hpDelta = ((Integer)action[4]).intValue();
                int mpDelta = ((Integer)action[5]).intValue();
                step[4] = new Integer(hpDelta);
                // A critical hit colours the HP number 16711680 and the MP number 255. A normal
                // hit uses 16776960 for both.
                step[5] = new Integer(critical == 1?16711680:16776960);
                step[6] = new Integer(mpDelta);
                step[7] = new Integer(critical == 1?255:16776960);
            }

            // action[6] becomes params[6] and then the nextState of sub-action 12. It must be an
            // Integer: 12 starts the dead animation and hides the bars, and any other nonzero
            // value becomes the target's statusMark.
            step[8] = action[6];
            this.pendingActions.setElementAt(step, 0);
            this.actionStep = 0;
            break;
        }
        // Same layout as code 0 but sends the entry to sub-action 1, whose effect flies to the
        // target before the result is applied.
        case 1: {
            this.setAnim(0, false);
            Combatant target = (Combatant)action[1];
            Object[] step = new Object[9];
            step[0] = new Byte((byte)6);
            step[1] = new Byte((byte)1);
            step[2] = target;
            int missed = ((Integer)action[2]).intValue();
            step[3] = new Integer(missed);
            if(missed == 1) {
                step[4] = "miss";
                step[5] = new Integer(255);
            } else {
                int critical = ((Integer)action[3]).intValue();
                int hpDelta = ((Integer)action[4]).intValue();
                int mpDelta = ((Integer)action[5]).intValue();
                step[4] = new Integer(hpDelta);
                step[5] = new Integer(critical == 1?16711680:16776960);
                step[6] = new Integer(mpDelta);
                step[7] = new Integer(critical == 1?255:16776960);
            }

            step[8] = action[6];
            this.pendingActions.setElementAt(step, 0);
            this.actionStep = 0;
            break;
        }
        // Walks to the target's side: left of it by the caster's width when the target faces 2,
        // otherwise right of it by the target's width. A figure on side 0 stops 10 pixels further
        // out. The entry is popped once x and y match, or at once when the caster already stands
        // on the target's spot.
        case 2: {
            this.setAnim(1, false);
            Combatant target = (Combatant)action[1];
            boolean arrived;
            if(target.x == this.x && target.y == this.y) {
                arrived = true;
            } else {
                int destX;
                if(target.facing == 2) {
                    destX = (short)(target.x - this.getWidth());
                    if(this.side == 0) {
                        destX -= 10;
                    }
                } else {
                    destX = (short)(target.x + target.getWidth());
                    if(this.side == 0) {
                        destX += 10;
                    }
                }

                short destY = (short)target.y;
                this.stepTo(destX, destY);
                arrived = this.x == destX && this.y == destY;
            }

            if(arrived) {
                this.pendingActions.removeElementAt(0);
            }
            break;
        }
        // Walks back to the start position for the current slot, then restores animation 0 and
        // pops the entry on arrival.
        case 3: {
            this.setAnim(4, false);
            short homeX = this.calcStartX(this.slot);
            short homeY = this.calcStartY();
            this.stepTo(homeX, homeY);
            if(this.x == homeX && this.y == homeY) {
                this.setAnim(0, false);
                this.pendingActions.removeElementAt(0);
            }
            break;
        }
        // params is the action without its code and sub-code, and each sub-action below reads it
        // by position.
        case 6: {
            byte subCode = ((Byte)action[1]).byteValue();
            Object[] params = new Object[action.length - 2];
            if(params.length > 0) {
                System.arraycopy(action, 2, params, 0, params.length);
            }

            switch(subCode) {
            // Tick 0 starts the attack animation and ticks 1 to 5 wait. At tick 6 a miss shows its
            // text on the target directly, and a hit with nonzero hpDelta is queued on the target
            // as code 7. Then the entry finishes. Nothing is queued when hpDelta is 0.
            case 0: {
                Combatant target = (Combatant)params[0];
                if(this.actionStep == 0) {
                    this.setAnim(2, false);
                    break;
                }
                if(this.actionStep > 5) {
                    if(((Integer)params[1]).intValue() == 1) {
                        target.addFloatText((String)params[2], ((Integer)params[3]).intValue());
                    } else {
                        int hpDelta = ((Integer)params[2]).intValue();
                        int mpDelta = ((Integer)params[4]).intValue();
                        if(hpDelta != 0) {
                            // Code 7 data is {shown text, hp color, hpDelta, nextState, mp color,
                            // mpDelta}. Code 7 turns it into the params of sub-action 12.
                            target.addPending(packAction((byte)7, new Object[]{String.valueOf(Math.abs(hpDelta)), params[3], new Integer(hpDelta), params[6], params[5], new Integer(mpDelta)}));
                        }
                    }

                    this.endEffect();
                    this.finishAction();
                    this.setAnim(0, false);
                }
                break;
            }
            // Tick 0 starts the effect beside the caster and syncs shownMp. Each later tick moves
            // effectX and effectY one stepToward step toward the target. On arrival the result is
            // passed on as in sub-action 0, but with the MP change fixed at 0.
            case 1: {
                Combatant target = (Combatant)params[0];
                int effectWidth;
                int effectHeight;
                if(GameScreen.effectSprite == null) {
                    effectWidth = 0;
                    effectHeight = 0;
                } else {
                    effectWidth = GameScreen.effectSprite.frameWidth(animTable[0][0]);
                    effectHeight = GameScreen.effectSprite.frameHeight(animTable[0][0]);
                }

                if(this.actionStep == 0) {
                    this.setAnim(2, false);
                    // The effect starts beside the caster on the side it faces and is centred
                    // vertically on the caster's frame. When effectSprite is null the effect size
                    // counts as 0 by 0.
                    this.startEffect((short)(this.x + (this.facing == 2?-effectWidth:this.getWidth())), (short)(this.y - this.getHeight() + effectHeight + (this.getHeight() - effectHeight) / 2));
                    this.shownMp = this.mp;
                    break;
                }
                // The target point is half the effect width left of the target when it faces 2,
                // otherwise the middle of its width. Vertically it is centred on the target's
                // frame, as the start point is on the caster's.
                int destX = target.x + (target.facing == 2?-effectWidth / 2:target.getWidth() / 2);
                int destY = target.y - target.getHeight() + effectHeight + (target.getHeight() - effectHeight) / 2;
                int[] next = stepToward(this.effectX, this.effectY, destX, destY, 12);
                this.effectX = (short)next[0];
                this.effectY = (short)next[1];
                if(this.effectX == destX && this.effectY == destY) {
                    Combatant receiver = (Combatant)params[0];
                    if(((Integer)params[1]).intValue() == 1) {
                        receiver.addFloatText((String)params[2], ((Integer)params[3]).intValue());
                    } else {
                        int hpDelta;
                        if((hpDelta = ((Integer)params[2]).intValue()) != 0) {
                            receiver.addPending(packAction((byte)7, new Object[]{String.valueOf(Math.abs(hpDelta)), params[3], new Integer(hpDelta), params[6], params[5], new Integer(0)}));
                        }
                    }

                    this.endEffect();
                    this.finishAction();
                }
                break;
            }
            // Sets the target's status mark and finishes in the same tick, also syncing shownMp
            // with mp.
            case 2:
                ((Combatant)params[0]).statusMark = ((Integer)params[1]).byteValue();
                this.shownMp = this.mp;
                this.finishAction();
                break;
            // Waits out the four frames of animTable[0] and finishes at tick 4. It shows each
            // nonzero gain as floating text and adds it to the shown value, capped at the matching
            // maximum.
            case 3:
                if(this.actionStep == 0) {
                    this.startEffect((short)this.x, (short)(this.y + 5));
                    break;
                }
                if(this.actionStep == animTable[0].length) {
                    int hpGain = ((Integer)params[0]).intValue();
                    int hpColor = ((Integer)params[1]).intValue();
                    if(hpGain != 0) {
                        this.addFloatText(String.valueOf(hpGain), hpColor);
                        this.shownHp += hpGain;
                        if(this.shownHp > this.stats[4]) {
                            this.shownHp = this.stats[4];
                        }
                    }

                    int mpGain = ((Integer)params[2]).intValue();
                    int mpColor = ((Integer)params[3]).intValue();
                    if(mpGain != 0) {
                        this.addFloatText(String.valueOf(mpGain), mpColor);
                        this.shownMp += mpGain;
                        if(this.shownMp > this.stats[5]) {
                            this.shownMp = this.stats[5];
                        }
                    }

                    this.endEffect();
                    this.finishAction();
                }
                break;
            // After the four effect frames the bars jump to hp and mp, the bars come back and the
            // figure stands again.
            case 4:
                if(this.actionStep == 0) {
                    this.startEffect((short)-1, (short)-1);
                    break;
                }
                if(this.actionStep == animTable[0].length) {
                    this.shownHp = this.hp;
                    this.shownMp = this.mp;
                    this.endEffect();
                    this.finishAction();
                    // Clears the flag set by startDying, so later non-forced setAnim calls take
                    // effect again.
                    this.dead = false;
                    this.barsVisible = true;
                    this.setAnim(0, false);
                    // Set after setAnim, so it overrides the first frame of the standing sequence
                    // until the next frame advance.
                    this.frameNo = 0;
                }
                break;
            // After the four effect frames it sets statusMark from params[0] and shows "miss" when
            // params[1] is 1.
            case 5:
                if(this.actionStep == 0) {
                    this.startEffect((short)-1, (short)-1);
                    break;
                }
                if(this.actionStep == animTable[0].length) {
                    this.statusMark = ((Integer)params[0]).byteValue();
                    this.endEffect();
                    this.finishAction();
                    if(((Integer)params[1]).intValue() == 1) {
                        this.addFloatText("miss", 255);
                    }
                }
                break;
            // Each tick pushes the figure away from its facing (left when facing 3) by 6 - 2*step,
            // with a minimum of 1. Over ticks 0 to 4 that is 6, 4, 2, 1 and 1, 14 pixels in all.
            // Tick 0 applies the shown deltas and texts. Tick 4 applies nextState and queues a
            // code-8 walk back.
            case 12: {
                int push;
                if((push = 6 - (this.actionStep << 1)) <= 0) {
                    push = 1;
                }

                this.x += this.facing == 3?-push:push;
                if(this.actionStep == 0) {
                    int hpDelta;
                    if((hpDelta = ((Integer)params[2]).intValue()) != 0) {
                        // Only the shown value changes here, and it is floored at 0.
                        this.shownHp += hpDelta;
                        if(this.shownHp < 0) {
                            this.shownHp = 0;
                        }

                        this.addFloatText((String)params[0], ((Integer)params[1]).intValue());
                    }

                    int mpDelta;
                    if((mpDelta = ((Integer)params[5]).intValue()) != 0) {
                        this.shownMp += mpDelta;
                        if(this.shownMp < 0) {
                            this.shownMp = 0;
                        }

                        this.addFloatText(String.valueOf(mpDelta), ((Integer)params[4]).intValue());
                    }
                }

                if(this.actionStep == 4) {
                    int nextState;
                    if((nextState = ((Integer)params[3]).intValue()) == 12) {
                        this.statusMark = 0;
                        this.startDying();
                        this.barsVisible = false;
                    } else if(nextState != 0) {
                        this.statusMark = (byte)nextState;
                    }

                    short fromX = (short)this.x;
                    int back = this.facing == 3?13:-13;
                    Object[] moveBack = packAction((byte)8, new Object[]{new Integer(fromX + back), new Integer(this.y)});
                    // Inserted at index 1 so that it runs right after this entry, which
                    // finishAction then removes from index 0.
                    this.pendingActions.insertElementAt(moveBack, 1);
                    this.finishAction();
                }
                break;
            }
            // Adds a dot to GameScreen.banner on even ticks from 0 to 8. At tick 10 it shows one
            // of two result banners, the first when params[0] is 0. It finishes at tick 15.
            case 13:
                if(this.actionStep < 10) {
                    if(this.actionStep % 2 == 0) {
                        GameScreen.banner = GameScreen.banner + ".";
                    }
                } else if(this.actionStep == 10) {
                    if(((Integer)params[0]).intValue() == 0) {
                        GameScreen.banner = "逃跑成功";
                    } else {
                        GameScreen.banner = "逃跑失败";
                    }
                } else if(this.actionStep == 15) {
                    this.finishAction();
                }
                break;
            // Queues sub-action 4 on the figure in params[0] and finishes at once, so the visible
            // work plays on that figure's queue.
            case 104:
                ((Combatant)params[0]).addPending(packAction((byte)6, new Object[]{new Byte((byte)4)}));
                this.finishAction();
                break;
            // Queues sub-action 5 on params[0] with the mark and miss flag from params[1] and
            // params[2], then finishes at once.
            case 105:
                ((Combatant)params[0]).addPending(packAction((byte)6, new Object[]{new Byte((byte)5), params[1], params[2]}));
                this.finishAction();
                break;
            // Any other sub-code plays the four effect frames, then adds params[0] and params[1]
            // to shownHp and shownMp.
            default:
                if(this.actionStep == 0) {
                    this.startEffect((short)-1, (short)-1);
                    break;
                }
                if(this.actionStep == animTable[0].length) {
                    int hpDelta = ((Integer)params[0]).intValue();
                    int mpDelta = ((Integer)params[1]).intValue();
                    this.shownHp += hpDelta;
                    this.shownMp += mpDelta;
                    this.endEffect();
                    this.finishAction();
                }
                break;
            }

            // finishAction has already removed the entry and reset actionStep, so the step must
            // not be raised again for the next entry.
            if(this.actionSkipped) {
                this.actionSkipped = false;
                break;
            }
            ++this.actionStep;
            break;
        }
        case 7: {
            this.setAnim(3, false);
            Object[] step = new Object[8];
            step[0] = new Byte((byte)6);
            step[1] = new Byte((byte)12);
            step[2] = action[1];
            step[3] = action[2];
            step[4] = action[3];
            step[5] = action[4];
            if(action.length > 5) {
                step[6] = action[5];
                step[7] = action[6];
            } else {
                step[6] = new Integer(0);
                step[7] = new Integer(0);
            }

            this.pendingActions.setElementAt(step, 0);
            this.actionStep = 0;
            break;
        }
        case 8: {
            this.setAnim(1, false);
            int destX = ((Integer)action[1]).intValue();
            int destY = ((Integer)action[2]).intValue();
            this.stepTo(destX, destY);
            if(this.x == destX && this.y == destY) {
                this.setAnim(0, false);
                this.pendingActions.removeElementAt(0);
            }
            break;
        }
        // Clears alive on the figure in element 1 and pops the entry in the same tick.
        case 9:
            ((Combatant)action[1]).alive = false;
            this.pendingActions.removeElementAt(0);
            break;
        // A delay entry whose element 1 counts ticks down. The entry is dropped when the count
        // reaches 0, so a count of 1 waits a single tick. Integer is immutable, so the reduced
        // count is stored as a new object.
        case 100: {
            int remaining = ((Integer)action[1]).intValue();
            if(--remaining == 0) {
                this.pendingActions.removeElementAt(0);
                break;
            }
            action[1] = new Integer(remaining);
            break;
        }
        default:
            break;
        }
        return false;
    }

    /**
     * Pops the head and resets actionStep. The flag tells runPending not to advance actionStep
     * after the sub-action switch.
     */
    private void finishAction() {
        this.actionSkipped = true;
        this.actionStep = 0;
        this.pendingActions.removeElementAt(0);
    }

    /**
     * Builds a skill label from the template name, optionally followed by its level number, then
     * the MP cost. costStyle 1 appends the cost on the same line, 2 on a new labelled line, and
     * any other value or a null user omits it. An unknown id gives an empty string. For example,
     * name "X" at level 3 with cost 20 and style 1 gives "X3 20MP".
     */
    public static String describeSkill(Combatant user, int skillId, byte costStyle, boolean withLevel) {
        Vector skill;
        if((skill = getSkill(skillId)) == null) {
            return "";
        }
        String text = (String)skill.elementAt(2);
        if(withLevel) {
            text = text + ((Integer)skill.elementAt(3)).intValue();
        }

        if(user != null) {
            switch(costStyle) {
            case 1:
                text = text + " " + skillMpCost(user, skillId) + "MP";
                break;
            case 2:
                text = text + "\n消耗魔法：" + skillMpCost(user, skillId) + "MP";
                break;
            default:
                break;
            }
        }

        return text;
    }

    /**
     * Uses the level field, not the width of the current frame.
     */
    private static short skillMpCost(Combatant user, int skillId) {
        Vector skill = getSkill(skillId);
        int raw;
        int cost;
        // A raw cost of 0 or more is a fixed MP cost. From -9998 to -1 it is a percentage of
        // level: raw -30 with level 200 costs 60. At -9999 or below it costs all current mp, and
        // at least 1.
        if((raw = ((Integer)skill.elementAt(4)).intValue()) >= 0) {
            cost = raw;
        } else if(raw > -9999) {
            // Computed as -raw * level / 100 in integer maths, so raw -25 at level 10 gives
            // 250/100 = 2.
            cost = (short)(-raw * user.level / 100);
        } else if((cost = (short)user.mp) <= 0) {
            cost = 1;
        }

        return (short)cost;
    }

    public static Vector getSkill(int skillId) {
        return (Vector)templates.get(new Integer(skillId));
    }

    /**
     * Returns {0, 0, missing MP, kind}, and result[0] and result[1] stay 0 on every path. Built-in
     * ids -5 to -1 return a fixed kind. A loaded skill that costs more than the user's mp returns
     * the shortfall and kind 9. Otherwise the kind comes from statusKinds for the skill's
     * category.
     */
    public static int[] getSkillEffects(Combatant user, int skillId) {
        int[] result = new int[4];
        result[0] = 0;
        result[3] = 9;
        boolean builtIn = true;
        switch(skillId) {
        case -5:
            result[3] = 0;
            break;
        case -4:
            result[3] = 9;
            break;
        case -3:
            result[3] = 9;
            break;
        case -2:
            result[3] = 1;
            break;
        case -1:
            result[3] = 0;
            break;
        default:
            builtIn = false;
            break;
        }

        if(builtIn) {
            result[1] = 0;
            result[2] = 0;
            return result;
        }

        // skillId must have been loaded by loadData; skillMpCost already reads the template without
        // a null check.
        Vector skill = getSkill(skillId);
        // For example, a cost of 30 with mp 12 gives result[2] = 18.
        if(skillMpCost(user, skillId) > user.mp) {
            result[2] = skillMpCost(user, skillId) - user.mp;
            result[3] = 9;
            return result;
        }

        int category = ((Integer)skill.elementAt(5)).intValue();
        int targetFlag = ((Integer)skill.elementAt(7)).intValue();
        byte kindCode;
        // -1 means the kind depends on the template's target flag: 0 gives 9, and any other flag
        // gives 0.
        if((kindCode = statusKinds[category]) == -1) {
            if(targetFlag == 0) {
                kindCode = 9;
            } else {
                kindCode = 0;
            }
        }

        // -2 leaves the default 9 in result[3].
        if(kindCode != -2) {
            result[3] = kindCode;
        }
        return result;
    }

    /**
     * Reads a short group count. Each group has a type byte, a UTF name, a category byte, 4
     * skipped bytes and a level count. Each level record has a short id, a byte level, an int
     * effect value, an int target flag, 1 skipped byte, a short MP cost and 2 skipped bytes. Every
     * level becomes its own template under its id, sharing the group's type, name and category. A
     * read error stops loading but keeps the entries already stored.
     */
    public static void loadData(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        
        try {
	        short groupCount = dis.readShort();
	        for(int i = 0; i < groupCount; i++) {
	        	byte skillType = dis.readByte();
	        	String skillName = dis.readUTF();
	        	byte category = dis.readByte();
	        	dis.skip(4L);
	        	byte levels = dis.readByte();
	        	for(int j = 0; j < levels; j++) {
	        		short skillId = dis.readShort();
	        		byte skillLevel = dis.readByte();
	        		int effectValue = dis.readInt();
	        		int targetFlag = dis.readInt();
	        		dis.skip(1L);
	        		short mpCost = dis.readShort();
	        		dis.skip(2L);

	        		Vector skill = new Vector();
	    	        skill.addElement(new Integer(skillType));
	    	        skill.addElement(new Integer(skillId));
	    	        skill.addElement(skillName);
	    	        skill.addElement(new Integer(skillLevel));
	    	        skill.addElement(new Integer(mpCost));
	    	        skill.addElement(new Integer(category));
	    	        skill.addElement(new Integer(effectValue));
	    	        skill.addElement(new Integer(targetFlag));
	    	        templates.put(new Integer(skillId), skill);
	        	}
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Shared by all constructors. Only kind 1 gets its standing sequence, an empty skill list and
     * side 1 here, and the other constructors set these fields themselves.
     */
    private Combatant(byte kind) {
        this.kind = kind;
        if(this.kind == 1) {
            this.setFrameSeq(enemyAnims[this.stateCode]);
            this.skillIds = new short[0];
            this.frameIndex = 0;
            this.setFrame(this.frameIndex);
            this.side = 1;
        }
    }

    /**
     * Kind 1 starting full. Sends request 5 for this figure id unless GameScreen.forceUpdate is
     * set.
     */
    public Combatant(int maxHp, int maxMp, short figureId, String name) {
        this((byte) 1);
        shownHp = maxHp;
        this.hp = maxHp;
        stats[4] = maxHp;

        shownMp = maxMp;
        this.mp = maxMp;
        stats[5] = maxMp;

        this.figureId = figureId;
        this.name = name;

        // Takes GameScreen.armies[1] when that array has at least two entries. introShown is per
        // object, so each figure built this way makes its own request.
        sprite = 1 < GameScreen.armies.length ?GameScreen.armies[1]: null; 
        if(sprite.equals(GameScreen.armies[1]) && !GameScreen.forceUpdate && !introShown ) {
            GameScreen.requestDownload(this.figureId, (short)5);
            introShown = true;
        }
    }
    
    /**
     * Builds a kind-1 figure with separate current and max values. The sprite is loaded by name:
     * one name for gender 0, the other for any other value.
     */
    public Combatant(int currentHp, int currentMp, int maxHp, int maxMp, int gender, String name) {
        this((byte) 1);
        shownHp = currentHp;
        this.hp = currentHp;
        stats[4] = maxHp;

        shownMp = currentMp;
        this.mp = currentMp;
        stats[5] = maxMp;

        this.name = name;
        
        if (gender == 0) {
        	sprite = GameScreen.loadSprite("dm");
        	return;
        }
        sprite = GameScreen.loadSprite("df");
    }

    public final short getWidth() {
        return getFrameWidth(frameNo);
    }

    private short getHeight() {
        return getFrameHeight(frameNo);
    }

    /**
     * Kind 2 figures draw from GameScreen.focusArmy, so their sizes come from it. Other kinds use
     * their own sprite.
     */
    public final short getFrameWidth(int frame) {
        short width;
        if(this.kind == 2) {
            width = (short) GameScreen.focusArmy.frameWidth(frame);
        } else {
            width = (short) sprite.frameWidth(frame);
        }
        return width;
    }

    public final short getFrameHeight(int frame) {
        return (short)(this.kind == 2?GameScreen.focusArmy.frameHeight(frame):sprite.frameHeight(frame));
    }

    /**
     * Kind 1 starts at x 10 on even columns and 5 on odd ones. Kind 3 starts at screenWidth − 30
     * or − 25. Kind 2 starts beside its anchor, and when both anchors are set anchorCombatant
     * decides the base position.
     */
    private short calcStartX(int column) {
        short startX = 0;
        if(this.kind == 1) {
            startX = (short)(5 + (1 - column % 2) * 5);
        } else if(this.kind == 2) {
            int offset = 0;
            if(this.anchorPlayer != null) {
                // The base is the anchor's own start x for the same column, computed by the same
                // method.
                offset = this.anchorPlayer.calcStartX(column);
            }

            if(this.anchorCombatant != null) {
                offset = this.anchorCombatant.calcStartX(column);
            }

            // Facing 2 places the figure left of that base by its own width plus 5. Otherwise it
            // goes right of it by the anchor's width plus 5. With an anchor start of 210, facing 2
            // and a frame width of 20, the start is 210 - 25 = 185.
            if(this.facing == 2) {
                offset -= this.getFrameWidth(0) + 5;
            } else {
                offset += 5;
                if(this.anchorPlayer != null) {
                    offset += this.anchorPlayer.getFrameWidth(0);
                }

                if(this.anchorCombatant != null) {
                    offset += this.anchorCombatant.getFrameWidth(0);
                }
            }

            startX = (short)offset;
        } else if(this.kind == 3) {
            startX = (short)(GameScreen.screenWidth - (25 + (1 - column % 2) * 5));
        }

        return startX;
    }

    /**
     * Rows are 35 pixels apart starting at y 10, so slot 2 gives 80.
     */
    private short calcStartY() {
        return (short)(10 + 35 * this.slot);
    }

    /**
     * Places the figure at its formation start, the same spot code 3 walks back to.
     */
    public final void setSlot(byte slot) {
        this.slot = slot;
        this.x = this.calcStartX(slot);
        this.y = this.calcStartY();
    }

    /**
     * Picks the table by kind: petAnims for 2, enemyAnims for 1 and playerAnims otherwise. It does
     * nothing for a dead figure unless force is set.
     */
    private void setAnim(int anim, boolean force) {
        if(this.kind == 2) {
            if(force || !this.dead) {
                this.setFrameSeq(petAnims[anim]);
                return;
            }
        } else if(force || !this.dead) {
            if(this.kind == 1) {
                this.setFrameSeq(enemyAnims[anim]);
                return;
            }

            this.setFrameSeq(playerAnims[anim]);
        }

    }

    /**
     * Gives the sprite whose frame regions paintOverlay anchors to: focusArmy for kind 2, the
     * figure's own sprite for other kinds, and npcSprite for any dead figure.
     */
    private Sprite activeSprite() {
        Sprite active;
        if(this.kind == 2) {
            active = GameScreen.focusArmy;
        } else {
            active = this.sprite;
        }
        if(this.dead) {
            active = GameScreen.npcSprite;
        }
        return active;
    }
    
    /**
     * Builds an anchored kind-2 figure that starts with full HP and MP and petGrade 0.
     */
    public Combatant(Object anchor, byte petType, final int maxHp, final int maxMp, String name) {
        this(anchor, (byte)2);
        this.petType = petType;
        this.stats[4] = this.shownHp = maxHp;
        this.hp = maxHp;
        this.stats[5] = this.shownMp = maxMp;
        this.mp = maxMp;
        this.name = name;
        this.petGrade = 0;
    }

    /**
     * The anchor must be a Combatant or a Unit. A kind-3 Combatant makes this side 3, with its start
     * at the anchor's getFollowPoint(), and so does a Unit; any other Combatant starts at
     * (0, 0).
     */
    private Combatant(Object anchor, byte unused) {
        this((byte)2);
        // A kind-3 Combatant anchor is kept as anchorPlayer and gives side 3.
        if(anchor instanceof Combatant && ((Combatant)anchor).kind == 3) {
            this.anchorPlayer = (Combatant)anchor;
            this.side =  3;
        } else if(anchor instanceof Unit) {
            // A Unit anchor gives side 4 and a start at the Unit's follow point.
            this.anchorUnit = (Unit)anchor;
            this.side = 4;
        } else {
            // Any other anchor is cast to Combatant and gives side 4. Its start stays at (0, 0).
            this.anchorCombatant = (Combatant) anchor;
            this.side = 4;
        }

        int[] start;
        if(this.anchorPlayer != null) {
            start = this.anchorPlayer.getFollowPoint();
        } else if(this.anchorUnit != null) {
            start = this.anchorUnit.getFollowPoint();
        } else {
            start = new int[2];
        }

        this.posX = (short)start[0];
        this.posY = (short)start[1];
        if(this.anchorPlayer != null) {
            // Direction follows a kind-3 anchor, is 0 for a Unit, and copies the facing of any
            // other anchor.
            this.direction = this.anchorPlayer.direction;
        } else if(this.anchorUnit != null) {
            this.direction = 0;
        } else {
            this.direction = this.anchorCombatant.facing;
        }

        this.frameSeq = defaultFrames;
        this.petGrade = 0;
    }

    /**
     * Record: int skipped, uid, name, petType, boolean skipped, level, exp, bonusA, bonusB,
     * loyalty, stats 0 to 3, hp, mp, then a skill-count byte and that many short skill ids.
     */
    private void readFields(DataInputStream stream) throws IOException {
        stream.readInt();
        this.uid = stream.readInt();
        this.name = stream.readUTF();
        this.petType = stream.readByte();
        
        stream.readBoolean();
        this.level = stream.readShort();
        this.exp = stream.readInt();
        this.bonusA = stream.readShort();
        this.bonusB = stream.readShort();
        this.loyalty = stream.readByte();
        short stat0 = stream.readShort();
        short stat1 = stream.readShort();
        short stat2 = stream.readShort();
        short stat3 = stream.readShort();
        int hpValue = stream.readInt();
        int mpValue = stream.readInt();
        // Keeps the side set by the constructor. initStats clamps the read hp and mp to the maxima
        // derived from the read stats.
        this.initStats(this.side, this.level, stat2, stat0, stat3, stat1, hpValue, mpValue);
        
        byte skillCount = stream.readByte();
        this.skillIds = new short[skillCount];

        for(int i = 0; i < skillCount; ++i) {
            this.skillIds[i] = stream.readShort();
        }

    }

    /**
     * Returns the point behind the figure on the map for a follower. It starts at the horizontal
     * centre of the feet. It moves one frame height down when facing 0 and up when facing 1. It
     * moves one width plus 2 right when facing 2 and left when facing 3.
     */
    public final int[] getFollowPoint() {
        int[] pos = new int[]{this.posX + this.getWidth() / 2, this.posY};
        switch(this.direction) {
            case 0:
                pos[1] += this.getHeight();
                break;
            case 1:
                pos[1] -= this.getHeight();
                break;
            case 2:
                pos[0] += this.getWidth() + 2;
                break;
            case 3:
                pos[0] -= this.getWidth() + 2;
                break;
            default:
                break;
        }

        return pos;
    }

    /**
     * Steps the map position up to 5 pixels toward the target, measuring from the figure's centre
     * x and its feet. The split between axes follows stepToward. It then turns toward the larger
     * remaining axis. Returns true only when no movement was needed, that is, when the figure was
     * already on the target.
     */
    public final boolean moveTowards(int tX, int tY) {
        int selfCenterX = this.posX + this.getWidth() / 2;
        short selfY = this.posY;
        int stepX = 5;
        int stepY = 5;
        int distX = Math.abs(tX - selfCenterX);
        int distY = Math.abs(tY - selfY);
        if(distX >= distY && distX != 0) {
            // For example, 20 across and 10 down gives stepY = 10 * (50000/20) / 10000 = 2, so the
            // step is (5, 2).
            stepY = distY * (5 * 10000 / Math.abs(distX)) / 10000;
        }

        if(distX < distY && distY != 0) {
            stepX = distX * (stepY * 10000 / Math.abs(distY)) / 10000;
        }

        if(Math.abs(distX) < stepX) {
            stepX = Math.abs(distX);
        }

        if(Math.abs(distY) < stepY) {
            stepY = Math.abs(distY);
        }

        if(tX - selfCenterX < 0) {
            stepX = -stepX;
        }

        if(tY - selfY < 0) {
            stepY = -stepY;
        }

        this.posX += stepX;
        this.posY += stepY;
        
        int diffX = tX - selfCenterX;
        int diffY = tY - selfY;
        byte newDirection = this.direction;
        // Ties go to the vertical axis, and when both differences are 0 the direction stays as it
        // was.
        if(Math.abs(diffX) > Math.abs(diffY)) {
            if(diffX > 0) {
                newDirection = 3;
            } else if(diffX < 0) {
                newDirection = 2;
            }
        } else if(diffY > 0) {
            newDirection = 1;
        } else if(diffY < 0) {
            newDirection = 0;
        }

        // Turning restarts the walk at frame id 0.
        if(newDirection != this.direction) {
            this.direction = newDirection;
            this.frameNo = 0;
        }

        return stepX == 0 && stepY == 0;
    }

    public final int getSpeed() {
        // 6 × level + 3: level 10 gives 63.
        return 6 * this.level + 3;
    }

    /**
     * Searches the thresholds from the highest and returns the index of the first one reached.
     * Loyalty 40 fails 81 and 56 and passes 31, giving level 2. Loyalty below 0 gives 0.
     */
    public final byte getLoyaltyLevel() {
        byte loyaltyLevel = 0;

        for(int i = loyaltyThresholds.length - 1; i >= 0; --i) {
            if(this.loyalty >= loyaltyThresholds[i]) {
                loyaltyLevel = (byte)i;
                break;
            }
        }
        return loyaltyLevel;
    }

    /**
     * In battle (stateCode 4) it draws at x and y: dead figures from npcSprite, others from
     * focusArmy right-aligned on frame 0's width, then the drawName overlay. Outside battle it
     * draws the name and sprite at the map position minus the camera. That happens only when
     * loyalty allows following or force is set.
     */
    public final void paint(Graphics g, boolean force) {
        if(this.stateCode == 4) {
            if(this.dead) {
                if(this.direction == 2) {
                    // A dead figure facing 2 shows a frame 3 lower, floored at 0.
                    this.frameNo = (byte)(this.frameNo - 3);
                    if(this.frameNo < 0) {
                        this.frameNo = 0;
                    }
                }

                GameScreen.npcSprite.drawFrame(g, this.frameNo, this.x, this.y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
            	byte frame = this.frameNo;
                // Frame 2 is swapped for frame 3 when facing direction 3.
                if(frame == 2 && this.direction == 3) {
                    frame = 3;
                }

                // Anchoring the bottom-right corner at x plus frame 0's width keeps frames of
                // different widths aligned on their right edge.
                GameScreen.focusArmy.drawFrame(g, frame, this.x + this.getFrameWidth(0), this.y, Graphics.BOTTOM | Graphics.RIGHT);
            }

            this.drawName(g);
            return;
        }

        if(this.mayFollow() || force) {
            int nameY = this.posY - GameScreen.cameraY - GameScreen.focusArmy.frameHeight(0);
            int nameWidth = GameScreen2.font.stringWidth(this.name);
            int nameX = this.posX - GameScreen.cameraX - (nameWidth - GameScreen.focusArmy.frameWidth(0)) / 2;
            // playerDisplayMode 1 hides the name and 2 hides the sprite.
            if(GameScreen.playerDisplayMode != 1) {
                g.setFont(GameScreen2.font);
                g.setColor(16776960);
                g.drawString(this.name, nameX, nameY, Graphics.BOTTOM | Graphics.LEFT);
            }

            byte frame = this.frameNo;
            if(GameScreen.playerDisplayMode != 2) {
                GameScreen.focusArmy.drawFrame(g, frame, this.posX - GameScreen.cameraX, this.posY - GameScreen.cameraY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * A kind-3 unit entering battle (4) switches to the battle sprite, loaded once per genderIndex
     * ("dm" for 0, "df" otherwise). Leaving battle restores genderSprites.
     */
    public final void setState(byte newState) {
        if(this.kind == 3) {
            // Only the change into state 4 swaps sprites, so repeated calls with 4 keep the sprite
            // already set.
            if(newState == 4 && this.stateCode != 4) {
                byte index = this.genderIndex;
                this.sprite = null;
                if(spriteCache[index] == null) {
                    if(index == 0) {
                        spriteCache[index] = GameScreen.loadSprite("dm");
                    } else {
                        spriteCache[index] = GameScreen.loadSprite("df");
                    }
                }

                this.sprite = spriteCache[index];
                this.setFrameSeq(playerAnims[0]);
            } else if(this.stateCode == 4 && newState != 4) {
                // The & 1 keeps the index inside the two-entry array.
                this.sprite = GameScreen.genderSprites[this.genderIndex & 1];
                this.setFrameSeq(animSets[this.direction]);
                this.frameNo = 0;
            }

            // Entering state 0 resets to the standing frame of the current direction, after any
            // sprite swap above.
            if(newState == 0) {
                this.setFrameSeq(idleSets[this.direction]);
            }
        }

        this.stateCode = newState;
    }

    private boolean mayFollow() {
        return this.loyalty >= loyaltyThresholds[1];
    }

    public final boolean isFaithful() {
        return this.loyalty >= loyaltyThresholds[2];
    }

    /**
     * The first call starts a new shared path at the current position, with moveIndex 1 pointing
     * at the first added point. Later calls only append. For example, point (100, 40) packs to 100
     * << 16 | 40 = 6553640.
     */
    public final void addMovePoint(short pointX, short pointY) {
        if(movePoints == null) {
            movePoints = new Vector();
            movePoints.addElement(new Integer(this.posX << 16 | this.posY));
            moveIndex = 1;
            moveStep = 1;
        }

        movePoints.addElement(new Integer(pointX << 16 | pointY));
    }

    /**
     * Builds the kind-3 map figure, standing and facing 0 at the given map position, on side 0
     * with no skills.
     */
    public Combatant(Sprite sprite, short posX, short posY) {
        this((byte)3);
        this.sprite = sprite;
        this.direction = 0;
        this.frameSeq = idleSets[this.direction];
        this.setFrame((byte)0);
        this.posX = posX;
        this.posY = posY;
        this.stateCode = 0;
        this.skillIds = new short[0];
        this.side = 0;
    }

    /**
     * Reads the full character record in a fixed order, which is also its layout. The order runs:
     * identity and level, gold and score, attributes and maxima, packed points, skills,
     * proficiencies, equipped items and the four item lists. Then come offline and name entries,
     * settings, stat pairs, guild data, pets, the focused pet and the two titles. An error stops
     * reading at that point and keeps what was already set. The stream is closed in every case.
     */
    public final void restoreFromBytes(String name, byte[] data, boolean keepSprite) {
        this.name = name;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(bais);
        
        try {
            try {
                // Masked to 0 or 1, because genderIndex indexes two-entry arrays (spriteCache,
                // genderSprites).
                this.genderIndex = (byte) (stream.readByte() & 1);
                if(this.genderIndex == 1 && !keepSprite) {
                    this.sprite = GameScreen.genderSprites[1];
                }

                stream.readShort();
                stream.readByte();
                this.level = stream.readShort();
                this.exp = stream.readInt();
                stream.readInt();
                gold = stream.readInt();
                score = stream.readInt();

                short stat0 = stream.readShort();
                short stat1 = stream.readShort();
                short stat2 = stream.readShort();
                short stat3 = stream.readShort();
                
                long seedValue = stream.readLong();
                int maxHp = stream.readInt();
                int maxMp = stream.readInt();
                bagCapacity = stream.readShort();

                baseStats[0] = stat0;
                baseStats[1] = stat1;
                baseStats[2] = stat2;
                baseStats[3] = stat3;
                // The record maxima are passed as the current values. initStats clamps them to the
                // bare-attribute maxima, and recalcStats below recomputes them with equipment.
                initStats((byte)0, level, stat2, stat0, stat3, stat1, maxHp, maxMp);
                
                seed = seedValue;

                attributePoints = stream.readByte();
                bookmarkBytes = new byte[4];
                long packed = stream.readLong();
                // Bits 32 to 39 of the long give skillPoints, and the low four bytes give
                // bookmarkBytes with index 0 as the lowest byte. For 0x070A0B0C0D: skillPoints 7
                // and bookmarkBytes {0x0D, 0x0C, 0x0B, 0x0A}.
                skillPoints = (byte)(packed >> 32 & 255L);

                bookmarkBytes[3] = (byte)(packed >> 24 & 255L);
                bookmarkBytes[2] = (byte)(packed >> 16 & 255L);
                bookmarkBytes[1] = (byte)(packed >> 8 & 255L);
                bookmarkBytes[0] = (byte)(packed & 255L);

                short skillCount = stream.readShort();
                this.skillIds = new short[skillCount];

                for(int i = 0; i < skillCount; ++i) {
                    this.skillIds[i] = stream.readShort();
                }

                for(int i = 0; i < proficiencies.length; ++i) {
                    proficiencies[i] = stream.readShort();
                }

                short equippedCount = stream.readShort();
                for(int i = 0; i < equippedCount; ++i) {
                    Item itemOut = readItem(stream, (byte)3);
                    // Each equipped item goes to the slot given by its subtype. A later item with
                    // the same subtype replaces an earlier one.
                    slotItems[itemOut.subtype] = itemOut;
                }
                
                for(int i = 0; i < slotItems.length; ++i) {
                    if(slotItems[i] == null) {
                        slotItems[i] = Item.create((byte)i);
                    }
                }

                // Passes the record values again, so hp and mp are clamped against the maxima that
                // include equipment rather than the bare ones.
                this.recalcStats(slotItems, false, maxHp, maxMp);

                // The lists are replaced before the read methods fill them through addItem, which
                // finds them with slotList.
                itemList = new Vector();
                petList = new Vector();
                equipList = new Vector();
                this.readItems(stream, false);
                this.readDescribedItems(stream, false);
                this.readPets(stream, false);
                this.readEquipment(stream, false);

                byte offlineCount = stream.readByte();
                for(int i = 0; i < offlineCount; ++i) {
                    Integer key = new Integer(stream.readInt());
                    String text = stream.readUTF();
                    GameScreen.putOfflineEntry(key, stream.readShort(), text);
                }

                byte nameCount = stream.readByte();
                for(int i = 0; i < nameCount; ++i) {
                    GameScreen.putNameEntry(new Integer(stream.readInt()), stream.readUTF());
                }

                for(int i = 0; i < GameScreen.settings.length; ++i) {
                    GameScreen.settings[i] = stream.readShort();
                }

                GameScreen.applySettings();
                // Sixteen bytes hold id and index pairs. Only the first statIds.length pairs are
                // copied.
                byte[] pairs = new byte[16];
                stream.readFully(pairs);

                for(int i = 0; i < GameScreen.statIds.length; ++i) {
                    GameScreen.statIds[i] = pairs[i << 1];
                    GameScreen.statIndexes[i] = pairs[(i << 1) + 1];
                }

                stream.readUTF();
                guildName = stream.readUTF();
                guildRank = stream.readByte();
                // unitById must exist before readUnits stores pets into it.
                unitById = new Hashtable();
                maxPets = stream.readByte();
                this.readUnits(stream);
                int focusId = stream.readInt();
                Combatant unit;
                // An id missing from unitById leaves focusUnit as it was.
                if((unit = (Combatant)unitById.get(new Integer(focusId))) != null) {
                    this.focusUnit = unit;
                }

                GameScreen.enemyFlag = false;
                // The titles are read in their own try, so a record that ends before them still
                // counts as loaded.
                try {
                    rankTitle = stream.readUTF();
                    honorTitle = stream.readUTF();
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Applies a batch of update records, each a code byte followed by its value. It returns the
     * changes for display as int[] {display code, amount} pairs, plus plain strings for titles.
     * Attribute, hp and mp codes only set a flag, and rebuildStats runs once after the whole
     * batch.
     */
    public final Vector readActions(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        Vector changes = new Vector();
        boolean rebuild = false;

        for(int i = 0; i < count; ++i) {
            byte code = stream.readByte();
            switch(code) {
            case 1:
                // Masked to 0 or 1, as in restoreFromBytes.
                this.genderIndex = (byte)(stream.readInt() & 1);
                break;
            case 2:
                stream.readInt();
                this.restoreSprite();
                break;
            case 3:
                stream.readInt();
                break;
            case 4: {
                int value = stream.readInt();
                // Reported as a difference, e.g. level 40 → 45 reports 5.
                changes.addElement(new int[]{4, value - this.level});
                this.level = (short)value;
                break;
            }
            case 5:
                this.exp = stream.readInt();
                break;
            case 6: {
                int value = stream.readInt();
                // Gold and score codes carry a delta. It is added to the total and reported as it
                // arrived.
                changes.addElement(new int[]{6, value});
                gold += value;
                break;
            }
            case 7: {
                int value = stream.readInt();
                score += value;
                changes.addElement(new int[]{21, value});
                break;
            }
            case 8:
                // The new base value replaces the old one, narrowed to short.
                baseStats[0] = (short)stream.readInt();
                rebuild = true;
                break;
            case 9:
                baseStats[1] = (short)stream.readInt();
                rebuild = true;
                break;
            case 10:
                baseStats[2] = (short)stream.readInt();
                rebuild = true;
                break;
            case 11:
                baseStats[3] = (short)stream.readInt();
                rebuild = true;
                break;
            case 12:
                seed = stream.readInt();
                break;
            case 13:
                // hp and mp take deltas. rebuildStats later keeps them but clamps them to the new
                // maxima.
                this.hp += stream.readInt();
                rebuild = true;
                break;
            case 14:
                this.mp += stream.readInt();
                rebuild = true;
                break;
            case 15: {
                int value = stream.readInt();
                // Reported as the change. For example, 3 points rising to 5 reports 2.
                changes.addElement(new int[]{7, value - attributePoints});
                attributePoints = (byte)value;
                break;
            }
            case 16:
                stream.readInt();
                break;
            case 17:
                stream.readInt();
                break;
            case 18:
                stream.readInt();
                break;
            case 19:
                stream.readInt();
                break;
            case 20:
                stream.readInt();
                break;
            case 21:
                stream.readInt();
                break;
            case 22:
                stream.readInt();
                break;
            case 23:
                stream.readInt();
                break;
            case 24:
                stream.readInt();
                break;
            case 25: {
                int value = stream.readInt();
                changes.addElement(new int[]{5, value});
                break;
            }
            case 26:
                stream.readInt();
                break;
            case 27:
                bagCapacity = (short)stream.readInt();
                break;
            case 28: {
                int value = stream.readInt();
                changes.addElement(new int[]{8, value - skillPoints});
                skillPoints = (byte)value;
                break;
            }
            case 29: {
                int value = stream.readInt();
                // Codes 29 to 36 update proficiencies[0..7] and report display codes 9 to 16.
                // Normally the change is new minus old (5 → 20 reports 15). A negative old value
                // reports the new value (-1 → 10 reports 10). A negative new value adds one (5 →
                // -1 reports -5).
                int[] change = new int[]{9, value - proficiencies[0]};
                changes.addElement(change);
                if(proficiencies[0] < 0) {
                    change[1] = value;
                } else if(value < 0) {
                    ++change[1];
                }

                proficiencies[0] = (short)value;
                break;
            }
            case 30: {
                int value = stream.readInt();
                int[] change = new int[]{10, value - proficiencies[1]};
                changes.addElement(change);
                if(proficiencies[1] < 0) {
                    change[1] = value;
                } else if(value < 0) {
                    ++change[1];
                }

                proficiencies[1] = (short)value;
                break;
            }
            case 31: {
                int value = stream.readInt();
                int[] change = new int[]{11, value - proficiencies[2]};
                changes.addElement(change);
                if(proficiencies[2] < 0) {
                    change[1] = value;
                } else if(value < 0) {
                    ++change[1];
                }

                proficiencies[2] = (short)value;
                break;
            }
            case 32: {
                int value = stream.readInt();
                int[] change = new int[]{12, value - proficiencies[3]};
                changes.addElement(change);
                if(proficiencies[3] < 0) {
                    change[1] = value;
                } else if(value < 0) {
                    ++change[1];
                }

                proficiencies[3] = (short)value;
                break;
            }
            case 33: {
                int value = stream.readInt();
                int[] change = new int[]{13, value - proficiencies[4]};
                changes.addElement(change);
                if(proficiencies[4] < 0) {
                    change[1] = value;
                } else if(value < 0) {
                    ++change[1];
                }

                proficiencies[4] = (short)value;
                break;
            }
            case 34: {
                int value = stream.readInt();
                int[] change = new int[]{14, value - proficiencies[5]};
                changes.addElement(change);
                if(proficiencies[5] < 0) {
                    change[1] = value;
                } else if(value < 0) {
                    ++change[1];
                }

                proficiencies[5] = (short)value;
                break;
            }
            case 35: {
                int value = stream.readInt();
                int[] change = new int[]{15, value - proficiencies[6]};
                changes.addElement(change);
                if(proficiencies[6] < 0) {
                    change[1] = value;
                } else if(value < 0) {
                    ++change[1];
                }

                proficiencies[6] = (short)value;
                break;
            }
            case 36: {
                int value = stream.readInt();
                int[] change = new int[]{16, value - proficiencies[7]};
                changes.addElement(change);
                if(proficiencies[7] < 0) {
                    change[1] = value;
                } else if(value < 0) {
                    ++change[1];
                }

                proficiencies[7] = (short)value;
                break;
            }
            case 37:
                stream.readInt();
                // The value is read and dropped, and the four bookmark bytes are zeroed in place.
                for(int j = 0; j < bookmarkBytes.length; ++j) {
                    bookmarkBytes[j] = 0;
                }

                // Clears bookmarkBytes and the skills, then rebuilds skillTable, which ends up
                // empty.
                this.skillIds = new short[0];
                this.sortSkills();
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52: {
                // the code chosen above also selects the field of the unit
                Combatant unit;
                // Each of these codes begins with a unit id. The value after it is read only when
                // unitById holds that unit.
                if((unit = findUnit(stream.readInt())) != null) {
                    switch(code) {
                    case 40:
                        unit.name = stream.readUTF();
                        break;
                    case 41:
                        unit.level += stream.readInt();
                        // Reports the unit's new level, not the change.
                        changes.addElement(new int[]{19, unit.level});
                        break;
                    case 42:
                        unit.bonusA += stream.readInt();
                        break;
                    case 43:
                        unit.bonusB += stream.readInt();
                        break;
                    case 44: {
                        int delta = stream.readInt();
                        // The follow and fight flags and the loyalty level are taken before and
                        // after the change. The message reports any level change but only the
                        // losses of following or fighting.
                        boolean couldFollow = unit.mayFollow();
                        boolean couldFight = unit.isFaithful();
                        byte oldLevel = unit.getLoyaltyLevel();
                        unit.loyalty += delta;
                        boolean canFollow = unit.mayFollow();
                        boolean canFight = unit.isFaithful();
                        byte newLevel = unit.getLoyaltyLevel();
                        String message = "";
                        if(oldLevel != newLevel) {
                            message = message + unit.name + " 的忠诚度变为" + loyaltyNames[newLevel] + "\n";
                        }

                        if(couldFollow && !canFollow) {
                            message = message + unit.name + " 无法跟随和战斗了";
                        }

                        if(couldFight && !canFight) {
                            message = message + unit.name + " 无法参加战斗了";
                        }

                        if(!message.equals("")) {
                            GameScreen.showMessage(message, (byte)10);
                        }
                        break;
                    }
                    case 45:
                        // Adds the delta to one attribute, and reinit rederives the maxima from
                        // it.
                        unit.stats[1] += stream.readInt();
                        unit.reinit();
                        break;
                    case 46:
                        unit.stats[0] += stream.readInt();
                        unit.reinit();
                        break;
                    case 47:
                        unit.stats[2] += stream.readInt();
                        unit.reinit();
                        break;
                    case 48:
                        unit.stats[3] += stream.readInt();
                        unit.reinit();
                        break;
                    case 49:
                        unit.hp += stream.readInt();
                        break;
                    case 50:
                        unit.mp += stream.readInt();
                        break;
                    case 51:
                        unit.exp += stream.readInt();
                        // Reports display code 18 with 1 whenever any experience is added.
                        changes.addElement(new int[]{18, 1});
                        break;
                    case 52:
                        unit.exp = stream.readInt();
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            case 53: {
                // A second int is read and ignored. A focus on the removed pet is dropped.
                int unitId = stream.readInt();
                stream.readInt();
                unitById.remove(new Integer(unitId));
                if(this.focusUnit != null && this.focusUnit.uid == unitId) {
                    this.focusUnit = null;
                }
                break;
            }
            case 54:
                maxPets = (short)stream.readInt();
                break;  
            case 61:
                honorTitle = stream.readUTF();
                changes.addElement("荣誉：" + honorTitle);
                break;
            case 62:
                rankTitle = stream.readUTF();
                changes.addElement("称号：" + rankTitle);
                break;
            case 63:
                // Stores the new value and saves it, encoded by encodeUtf, in the record store
                // under index 2.
                GameScreen2.accountPassword = stream.readUTF();
                GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(GameScreen2.accountPassword), (byte)2);
                break;
            case 64:
                GameScreen2.charName = stream.readUTF();
                this.name = GameScreen2.charName;
                GameScreen.saveRecord("itimes_data", GameScreen.encodeUtf(GameScreen2.charName), (byte)3);
                break;
            case 65:
                nameColor = stream.readInt();
                break;
            case 66:
                dialogKind = (byte)stream.readInt();
                break;
            case 100:
                stream.readInt();
                changes.addElement(new int[]{17, 0});
                break;
            case 101:
                stream.readInt();
                changes.addElement(new int[]{20, 0});
                break;
            default:
                break;
            }
        }

        // Runs once for the whole batch, after all base values and deltas are in place.
        if(rebuild) {
            this.rebuildStats();
        }
        return changes;
    }

    /**
     * Indices 0 to 5 return the stored value, with 4 and 5 being the maxima. Any other index gives
     * 0.
     */
    public final int getStat(int index) {
        switch(index) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            return this.stats[index];
        default:
            return 0;
        }
    }

    /**
     * Reads one item in the layout of its type. Type 0 is stackable with an unsigned byte id and
     * optional recover data. Type 1 is a name and count, type 2 has an int id, and type 3 is
     * equipment with an attribute list. An IOException prints and returns null, and an unknown
     * type also gives null.
     */
    public static Item readItem(DataInputStream stream, byte type) {
        Item item = null;

        try {
            switch(type) {
            case 0: {
                item = new Item((byte)0);
                item.id = stream.readByte() & 255;
                item.price = stream.readInt();
                item.name = stream.readUTF();
                byte flags = stream.readByte();
                // Bit 0 marks the item as equipped and brings two extra fields, and bit 7 marks it
                // bound.
                item.equipped = (flags & 1) != 0;
                item.bound = (flags & 128) != 0;
                if(item.equipped) {
                    item.recoverData = new int[2];
                    item.recoverData[0] = stream.readByte();
                    item.recoverData[1] = stream.readInt();
                }

                item.count = stream.readByte();
                break;
            }
            case 1:
                item = new Item((byte)1);
                item.name = stream.readUTF();
                item.count = stream.readByte();
                break;
            case 2: {
                item = new Item((byte)2);
                item.id = stream.readInt();
                item.price = stream.readInt();
                item.name = stream.readUTF();
                byte flags = stream.readByte();
                item.equipped = (flags & 1) != 0;
                item.bound = (flags & 128) != 0;
                item.count = stream.readByte();
                break;
            }
            case 3: {
                item = new Item((byte)3);
                item.id = stream.readInt();
                item.subId = stream.readInt();
                item.name = stream.readUTF();
                stream.readByte();
                // Masked to 0 to 255 so the byte reads as unsigned.
                item.requiredLevel = (short)(stream.readByte() & 255);
                item.quality = (short)(stream.readByte() & 255);
                item.subtype = stream.readByte();
                item.maxDurability = stream.readShort();
                item.durability = stream.readShort();
                item.price = stream.readInt();
                item.bound = (stream.readByte() & 128) != 0;
                stream.readByte();
                byte attributeCount = stream.readByte();
                short[][] attributes = new short[attributeCount][2];

                for(int i = 0; i < attributeCount; ++i) {
                    attributes[i][0] = stream.readByte();
                    attributes[i][1] = stream.readShort();
                }

                // Attributes end up in ascending order of their type byte, so [3, 1, 2] becomes
                // [1, 2, 3].
                item.attributes = attributes;

                // order the attributes by their type
                for(int i = 0; i < item.attributes.length; ++i) {
                    for(int j = 0; j < item.attributes.length; ++j) {
                        if(item.attributes[j][0] > item.attributes[i][0]) {
                            short[] swap = item.attributes[j];
                            item.attributes[j] = item.attributes[i];
                            item.attributes[i] = swap;
                        }
                    }
                }

                item.extraColor = stream.readInt();
                item.extraText = stream.readUTF();
                // Blank extra text is stored as null.
                if(item.extraText != null && item.extraText.trim().length() == 0) {
                    item.extraText = null;
                }
                break;
            }
            default:
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }

    /**
     * Reads type-0 items, with a byte count when compact and a short otherwise. Each is merged
     * into itemList through addItem. Returns the read items with a nonzero count, and afterwards
     * sorts itemList by id.
     */
    public final Vector readItems(DataInputStream stream, boolean compact) throws IOException {
        short count = compact?stream.readByte():stream.readShort();
        Vector result = new Vector(count);
        for(int i = 0; i < count; ++i) {
            Item item = readItem(stream, (byte)0);
            addItem(item);
            if(item.count != 0) {
                result.addElement(item);
            }
        }

        sortItemsById();
        return result;
    }

    /**
     * Same as readItems for type 2, which also merges into itemList but does not sort it
     * afterwards.
     */
    public final Vector readDescribedItems(DataInputStream stream, boolean compact) throws IOException {
        short count = compact?stream.readByte():stream.readShort();
        Vector result = new Vector(count);
        for(int i = 0; i < count; ++i) {
            Item item = readItem(stream, (byte)2);
            addItem(item);
            if(item.count != 0) {
                result.addElement(item);
            }
        }

        return result;
    }

    /**
     * Same for type 1, merged into petList by name.
     */
    public final Vector readPets(DataInputStream stream, boolean compact) throws IOException {
        short count = compact?stream.readByte():stream.readShort();
        Vector result = new Vector(count);
        for(int i = 0; i < count; ++i) {
            Item item = readItem(stream, (byte)1);
            addItem(item);
            if(item.count != 0) {
                result.addElement(item);
            }
        }

        return result;
    }

    /**
     * Same for type 3, but every item read is returned whatever its count.
     */
    public final Vector readEquipment(DataInputStream stream, boolean compact) throws IOException {
        short count = compact?stream.readByte():stream.readShort();
        Vector result = new Vector(count);
        for(int i = 0; i < count; ++i) {
            Item item = readItem(stream, (byte)3);
            addItem(item);
            result.addElement(item);
        }

        return result;
    }

    /**
     * Reads a byte count of pet records. Each is built as a kind-2 figure anchored to this one,
     * which gives side 3 when this figure is kind 3. Each is registered in unitById by uid,
     * replacing any entry with the same uid.
     */
    public final Vector readUnits(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        Vector units = new Vector(count);
        
        for(int i = 0; i < count; ++i) {
            Combatant unit = new Combatant(this, (byte)2);
            unit.readFields(stream);
            unitById.put(new Integer(unit.uid), unit);
            // A new record of the focused pet (reply 94 block 8) takes its place.
            if(this.focusUnit != null && this.focusUnit.uid == unit.uid) this.focusUnit = unit;
            units.addElement(unit);
        }

        return units;
    }

    public static Combatant findUnit(int unitId) {
        return (Combatant)unitById.get(new Integer(unitId));
    }

    /**
     * Types 0 to 2 stack: count is a change added to the matching entry, and the entry is
     * removed at 0 or below. Type 3 items are unique: a negative count removes the match, anything
     * else is added as the same object.
     */
    public final void addItem(Item item) {
        Item stack = null;
        if(item.type != 3) {
            stack = findItem(item, false);
        }

        if(stack != null && item.type != 3) {
            // For example, a stack of 5 that receives count -5 reaches 0 and is removed.
            stack.count += item.count;
            if (stack.count <= 0) {
                slotList(item.type).removeElement(stack);
            }
        } else if(item.type == 3 && item.count < 0) {
            Item found;
            if((found = findItem(item, false)) != null) {
                slotList(item.type).removeElement(found);
                return;
            }
        } else {
            if(item.type == 3) { 
                slotList(item.type).addElement(item);
                return;
            }
            // A new stackable entry is stored as a copy, and only when its count is positive.
            if (item.count > 0) {
	            Item copy;
	            (copy = new Item(item.type)).id = item.id;
	            copy.price = item.price;
	            copy.name = item.name;
	            copy.equipped = item.equipped;
	            copy.bound = item.bound;
	            copy.count = item.count;
	            copy.recoverData = item.recoverData;
	            slotList(copy.type).addElement(copy);
            }
        }
    }

    /**
     * Exchange sort of itemList by ascending id, in place, re-reading both elements on each
     * comparison.
     */
    private static void sortItemsById() {
        for(int i = 0; i < itemList.size(); ++i) {
            for(int j = i; j < itemList.size(); ++j) {
                Item first = (Item)itemList.elementAt(i);
                Item second = (Item)itemList.elementAt(j);
                if(first.id > second.id) {
                    itemList.setElementAt(second, i);
                    itemList.setElementAt(first, j);
                }
            }
        }

    }

    /**
     * Types 0 and 2 share itemList, type 1 uses petList and type 3 uses equipList. Any other type
     * gives null.
     */
    public static Vector slotList(int type) {
        switch(type) {
        case 0:
            return itemList;
        case 1:
            return petList;
        case 2:
            return itemList;
        case 3:
            return equipList;
        default:
            return null;
        }
    }

    /**
     * Counts types 0, 1 and 3. Type 2 is skipped because its list is the same itemList as type 0,
     * so no entry is counted twice.
     */
    public final int countItems() {
        int total = 0;

        for(int type = 0; type < 4; ++type) {
            Vector list;
            if(type != 2 && (list = slotList(type)) != null) {
                total += list.size();
            }
        }

        return total;
    }

    /**
     * Finds the stored item that matches wanted. Types 0 and 2 match by id in itemList and type 1
     * by name in petList. Type 3 matches by id and subId, first in equipList and then in the
     * equipped slots. With needEnough, types 0 to 2 also need a count of at least wanted.count.
     * Null input or no match gives null.
     */
    public static Item findItem(Item wanted, boolean needEnough) {
        if(wanted == null) {
            return null;
        }
        switch(wanted.type) {
        case 0:
            for(int i = 0; i < itemList.size(); ++i) {
                Item found;
                if((found = (Item)itemList.elementAt(i)).id == wanted.id && (!needEnough || found.count >= wanted.count)) {
                    return found;
                }
            }
            break;
        case 1:
            for(int i = 0; i < petList.size(); ++i) {
                Item found;
                if((found = (Item)petList.elementAt(i)).name.equals(wanted.name) && (!needEnough || found.count >= wanted.count)) {
                    return found;
                }
            }
            break;
        case 2:
            for(int i = 0; i < itemList.size(); ++i) {
                Item found;
                if((found = (Item)itemList.elementAt(i)).id == wanted.id && (!needEnough || found.count >= wanted.count)) {
                    return found;
                }
            }
            break;
        case 3:
            for(int i = 0; i < equipList.size(); ++i) {
                Item found;
                if((found = (Item)equipList.elementAt(i)).id == wanted.id && found.subId == wanted.subId) {
                    return found;
                }
            }
            
            // Placeholder slots of type -1 never match.
            for(int i = 0; i < slotItems.length; ++i) {
                Item found;
                if((found = slotItems[i]).id == wanted.id && found.subId == wanted.subId && found.type != -1) {
                    return found;
                }
            }
            break;
        default:
            break;
        }

        return null;
    }

    /**
     * Sorts skillIds in ascending order, then builds skillTable with one row per category holding
     * the highest-level template. Each row is {category, level, level, row number from 1, skill
     * id}. Rows are filled from the end in Hashtable enumeration order, not id order. Every id
     * needs a loaded template.
     */
    public final void sortSkills() {
        for(int i = 0; i < this.skillIds.length; ++i) {
            for(int j = i; j < this.skillIds.length; ++j) {
                if(this.skillIds[i] > this.skillIds[j]) {
                    short swap = this.skillIds[i];
                    this.skillIds[i] = this.skillIds[j];
                    this.skillIds[j] = swap;
                }
            }
        }

        // keep the highest level skill of each category
        Hashtable best = new Hashtable();

        for(int i = 0; i < this.skillIds.length; ++i) {
            Vector skill = getSkill(this.skillIds[i]);
            Integer category = (Integer)skill.elementAt(5);
            Integer skillLevel = (Integer)skill.elementAt(3);
            if(!best.containsKey(category)) {
                best.put(category, skill);
            } else {
                Vector current = (Vector)best.get(category);
                // On equal levels the first skill seen is kept, which after the sort is the one
                // with the lower id.
                if(((Integer)current.elementAt(3)).intValue() < skillLevel.intValue()) {
                    best.put(category, skill);
                }
            }
        }

        skillTable = new short[best.size()][5];
        int index = best.size() - 1;
        Enumeration keys = best.keys();

        while(keys.hasMoreElements()) {
            Integer category = (Integer)keys.nextElement();
            Vector skill = (Vector)best.get(category);
            skillTable[index][0] = (short)category.intValue();
            skillTable[index][1] = (short)((Integer)skill.elementAt(3)).intValue();
            skillTable[index][2] = skillTable[index][1];
            skillTable[index][3] = (short)(index + 1);
            skillTable[index][4] = (short)((Integer)skill.elementAt(1)).intValue();
            --index;
        }
    }

    /**
     * Adds equipment attributes to the stored attributes: attribute types 1 to 4 go to stats 2, 3,
     * 0 and 1. initStats then rederives the maxima. An item counts while it has durability, and
     * subtypes 1, 4 and 5 count even at 0. Because it starts from the stored stats, rebuildStats
     * resets them from baseStats before calling it.
     */
    private void recalcStats(Item[] items, boolean unused, int hpValue, int mpValue) {
        int stat2 = this.getStat(2);
        int stat3 = this.getStat(3);
        int stat0 = this.getStat(0);
        int stat1 = this.getStat(1);

        for(int i = 0; i < items.length; ++i) {
            Item item;
            if((item = items[i]) != null && item.type != -1 && (item.durability > 0 || item.subtype == 1 || item.subtype == 5 || item.subtype == 4)) {
                stat2 += item.getAttributeValue((byte)1);
                stat3 += item.getAttributeValue((byte)2);
                stat0 += item.getAttributeValue((byte)3);
                stat1 += item.getAttributeValue((byte)4);
            }
        }

        this.initStats(this.side, this.level, stat2, stat0, stat3, stat1, hpValue, mpValue);
    }

    private void setFrame(byte index) {
        this.frameNo = this.frameSeq[index];
    }

    /**
     * Sets the battle facing, syncs the bars with hp and mp, and switches to state 4. Kind 2 also
     * copies the facing into direction and restarts its standing animation.
     */
    public final void enterBattle(byte newFacing) {
        this.facing = newFacing;
        if(this.kind == 2) {
            this.direction = newFacing;
        }

        // The check keeps a second call during battle from saving 4 as the state to return to.
        if(this.stateCode != 4) {
            this.savedState = this.stateCode;
        }

        this.shownHp = this.hp;
        this.shownMp = this.mp;
        this.setState((byte)4);
        if(this.kind == 2) {
            this.setAnim(0, false);
        }

    }

    /**
     * Leaving battle: kind 3 returns to the state saved by enterBattle, other kinds go to 0.
     */
    public final void resetBattle() {
        this.currentFrames = null;
        // Drops floating texts, the effect and the status mark so nothing from the fight is drawn
        // afterwards.
        this.floatingTexts.removeAllElements();
        this.dead = false;
        this.barsVisible = true;
        this.endEffect();
        this.statusMark = 0;
        if(this.kind == 3) {
            this.setFrameSeq(idleSets[this.direction]);
            this.setState(this.savedState);
            this.alive = true;
            return;
        }
        if(this.kind == 2) {
            // Kind 2 goes back to the default map frame sequence.
            this.frameSeq = defaultFrames;
            this.frameIndex = 0;
        }

        this.setState((byte)0);
    }

    public final void restoreSprite() {
        this.sprite = GameScreen.genderSprites[this.genderIndex & 1];
    }

    /**
     * Tile column of the figure's horizontal centre, using the same centre as moveTowards.
     */
    public final short getTileCol() {
        return (short)((this.posX + this.getWidth() / 2) / GameScreen.tileWidth);
    }

    public final short getTileRow() {
        return (short)(this.posY / GameScreen.tileHeight);
    }

    /**
     * In battle it draws the figure at x and y with the drawName overlay. On the map it draws the
     * name and, above it, a caption chosen by titleMode: 0 is the guild name in angle brackets, 1
     * rankTitle, 2 honorTitle and 3 honorTitle with the score. Then it draws the sprite at the map
     * position minus the given offset. Icon 3 bobs above the top text line when
     * GameScreen.isTeamLeader is set.
     */
    public final void drawAt(Graphics g, short offsetX, short offsetY) {
        if(this.stateCode == 4) {
            if(this.dead) {
                GameScreen.npcSprite.drawFrame(g, this.frameNo, this.x, this.y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                this.sprite.drawFrame(g, this.frameNo, this.x + this.getFrameWidth(0), this.y, Graphics.BOTTOM | Graphics.RIGHT);
            }

            this.drawName(g);
            return;
        }

        int textY = this.posY - GameScreen.cameraY - this.sprite.frameHeight(0);
        int textWidth = GameScreen2.font.stringWidth(this.name);
        int textX = this.posX - GameScreen.cameraX - (textWidth - this.sprite.frameWidth(0)) / 2;
        g.setFont(GameScreen2.font);
        // dialogKind nonzero adds "(#)". nameColor 0 falls back to the default color.
        GameScreen.drawText(g, dialogKind != 0 ? this.name + "(#)" : this.name, textX, textY, Graphics.BOTTOM | Graphics.LEFT, nameColor == 0 ? 16776960 : nameColor);
        String caption = "";
        if(GameScreen.titleMode == 0) {
            if(!guildName.equals("")) {
                caption = "<" + guildName + ">";
            }
        } else if(GameScreen.titleMode == 1) {
            caption = rankTitle;
        } else if(GameScreen.titleMode == 2) {
            caption = honorTitle;
        } else if(GameScreen.titleMode == 3) {
            caption = honorTitle + "(" + score + ")";
        }

        if(!caption.equals("")) {
            // The caption goes one line above the name. textY, textX and textWidth then refer to
            // it, so the icon sits above the topmost line.
            textY -= GameScreen2.lineHeight;
            GameScreen.drawText(g, caption, this.posX - GameScreen.cameraX - (GameScreen2.font.stringWidth(caption) - this.sprite.frameWidth(0)) / 2, textY, Graphics.BOTTOM | Graphics.LEFT, nameColor == 0 ? 16776960 : nameColor);
            textWidth = GameScreen2.font.stringWidth(caption);
            textX = this.posX - GameScreen.cameraX - (textWidth - this.sprite.frameWidth(0)) / 2;
        }

        this.sprite.drawFrame(g, this.frameNo, this.posX - offsetX, this.posY - offsetY, Graphics.BOTTOM | Graphics.LEFT);
        if(GameScreen.isTeamLeader) {
            int iconTop = textY - (GameScreen2.font.getHeight() + 6);
            // The icon bobs 2 pixels, switching every 3 ticks of frameCount.
            int iconY = (int)(iconTop + (GameScreen.frameCount / 3L % 2L << 1));
            GameScreen2.drawIcon(g, (byte)3, textX + (textWidth - 6) / 2, iconY);
        }
    }

    /**
     * Copies the array of equipped items. The Item objects themselves are shared with slotItems.
     */
    public static void saveSlots() {
        savedSlots = new Item[slotItems.length];
        System.arraycopy(slotItems, 0, savedSlots, 0, slotItems.length);
    }

    /**
     * Reverts equipment to the saveSlots copy. Current real slot items go back into equipList, the
     * saved ones leave it, the saved array is copied back, and stats are rebuilt. Does nothing
     * without a saved copy.
     */
    public final void restoreSlots() {
        if(savedSlots != null) {
            for(int i = 0; i < slotItems.length; ++i) {
                if(slotItems[i].type != -1) {
                    equipList.addElement(slotItems[i]);
                }
            }

            for(int i = 0; i < savedSlots.length; ++i) {
                equipList.removeElement(savedSlots[i]);
            }

            System.arraycopy(savedSlots, 0, slotItems, 0, slotItems.length);
            savedSlots = null;
            this.rebuildStats();
        }
    }

    /**
     * Advances the animation by one frame per call, and for kinds other than 3 that is all it
     * does. Kind 3 also moves: state 1 walks 5 pixels in its direction, sliding along walls
     * through computeSlide, and state 5 follows movePoints. A focused pet outside battle walks to
     * a spot beside it, or is placed there when farther than a screen width.
     */
    public final void updateAi(long time, GameScreen screen) {
        if(this.kind != 3) {
            ++this.frameIndex;
            if(this.frameIndex == this.frameSeq.length) {
                this.frameIndex = 0;
            }

            this.setFrame(this.frameIndex);
            return;
        }

        // The position before this tick's move, reported by getPosAndSize.
        savedX = this.posX;
        savedY = this.posY;
        ++this.frameIndex;
        if(this.frameIndex >= this.frameSeq.length) {
            this.frameIndex = 0;
        }

        this.setFrame(this.frameIndex);
        if(this.stateCode == 0 || this.stateCode == 1) {
            moveLock = false;
        }

        switch(this.stateCode) {
        case 1: {
            int moveX = 0;
            int moveY = 0;
            switch(this.direction) {
            case 0:
                moveX = 0;
                moveY = -5;
                break;
            case 1:
                moveX = 0;
                moveY = 5;
                break;
            case 2:
                moveX = -5;
                moveY = 0;
                break;
            case 3:
                moveX = 5;
                moveY = 0;
                break;
            default:
                break;
            }

            short slide;
            // The result is used as the distance moved in the facing direction, so 0 means no
            // forward move this tick.
            if((slide = (short)screen.computeSlide(moveX + this.posX, moveY + this.posY - GameScreen.tileHeight, this.getWidth(), GameScreen.tileHeight, this.direction, 5, this.posX, this.posY - GameScreen.tileHeight)) == 0) {
                // blocked: try to slide sideways, toward the side with more room
                moveX = 0;
                moveY = 0;
                int firstX = 0;
                int firstY = 0;
                int secondX = 0;
                int secondY = 0;
                byte firstDir = this.direction;
                byte secondDir = this.direction;
                switch(this.direction) {
                case 0:
                case 1:
                    firstDir = 2;
                    break;
                case 2:
                case 3:
                    firstDir = 0;
                    break;
                default:
                    break;
                }

                switch(firstDir) {
                case 0:
                    firstX = 0;
                    firstY = -15;
                    break;
                case 1:
                    firstX = 0;
                    firstY = 15;
                    break;
                case 2:
                    firstX = -15;
                    firstY = 0;
                    break;
                case 3:
                    firstX = 15;
                    firstY = 0;
                    break;
                default:
                    break;
                }

                short firstSlide = (short)screen.computeSlide(firstX + this.posX, firstY + this.posY - GameScreen.tileHeight, this.getWidth(), GameScreen.tileHeight, firstDir, 15, this.posX, this.posY - GameScreen.tileHeight);
                switch(this.direction) {
                case 0:
                case 1:
                    secondDir = 3;
                    break;
                case 2:
                case 3:
                    secondDir = 1;
                    break;
                default:
                    break;
                }

                switch(secondDir) {
                case 0:
                    secondX = 0;
                    secondY = -15;
                    break;
                case 1:
                    secondX = 0;
                    secondY = 15;
                    break;
                case 2:
                    secondX = -15;
                    secondY = 0;
                    break;
                case 3:
                    secondX = 15;
                    secondY = 0;
                    break;
                default:
                    break;
                }

                short secondSlide = (short)screen.computeSlide(secondX + this.posX, secondY + this.posY - GameScreen.tileHeight, this.getWidth(), GameScreen.tileHeight, secondDir, 15, this.posX, this.posY - GameScreen.tileHeight);
                // Both sideways probes reach 15 pixels. The figure shifts up to 2 pixels toward
                // the larger result, and equal results leave it still. For example, facing 0 with
                // probes of 15 left and 4 right moves 2 pixels left.
                if(firstSlide != secondSlide) {
                    if(firstSlide > secondSlide) {
                        short step = (short)Math.min(firstSlide, 2);
                        switch(firstDir) {
                        case 0:
                            moveX = 0;
                            moveY = -step;
                            break;
                        case 1:
                            moveX = 0;
                            moveY = step;
                            break;
                        case 2:
                            moveX = -step;
                            moveY = 0;
                            break;
                        case 3:
                            moveX = step;
                            moveY = 0;
                            break;
                        default:
                            break;
                        }
                    } else {
                        short step = (short)Math.min(secondSlide, 2);
                        switch(secondDir) {
                        case 0:
                            moveX = 0;
                            moveY = -step;
                            break;
                        case 1:
                            moveX = 0;
                            moveY = step;
                            break;
                        case 2:
                            moveX = -step;
                            moveY = 0;
                            break;
                        case 3:
                            moveX = step;
                            moveY = 0;
                            break;
                        default:
                            break;
                        }
                    }
                }
            } else {
                switch(this.direction) {
                case 0:
                    moveX = 0;
                    moveY = -slide;
                    break;
                case 1:
                    moveX = 0;
                    moveY = slide;
                    break;
                case 2:
                    moveX = -slide;
                    moveY = 0;
                    break;
                case 3:
                    moveX = slide;
                    moveY = 0;
                    break;
                default:
                    break;
                }
            }

            this.posX += moveX;
            this.posY += moveY;
            break;
        }
        case 5:
            // Walks toward the point at moveIndex. On reaching it the index advances by moveStep.
            // After the last point the path is cleared and the standing frames are restored.
            if(movePoints != null) {
                if(this.frameSeq != animSets[this.direction]) {
                    this.frameSeq = animSets[this.direction];
                }

                int centerX = this.posX + this.getWidth() / 2;
                short currentY = this.posY;
                // The target x is the stored x plus half the width, matching the centre that
                // moveTowards steers by.
                int point = ((Integer)movePoints.elementAt(moveIndex)).intValue();
                int destX = (point >> 16) + this.getWidth() / 2;
                int destY = point & 0xffff;
                if(destX - centerX == 0 && destY - currentY == 0) {
                    if((moveIndex += moveStep) == movePoints.size()) {
                        movePoints = null;
                        this.frameSeq = idleSets[this.direction];
                        // A pending moveLock also returns the figure from state 5 to state 0.
                        if(moveLock) {
                            this.setState((byte)0);
                            moveLock = false;
                        }
                    }
                    break;
                }
                this.moveTowards(destX, destY);
            }
            break;
        default:
            break;
        }

        // The follow spot is one width right of the centre for facing 0 or 1, or one width left
        // for 2 or 3, and half a height below the feet. It flips to the other side near the left
        // edge or the right of the screen, and above the feet near the bottom.
        if(this.focusUnit != null && this.stateCode != 4) {
            int[] followPos = new int[]{this.posX + this.getWidth() / 2, this.posY};
            switch(this.direction) {
            case 0:
            case 1:
                followPos[0] += this.getWidth();
                if(followPos[0] < 5) {
                    followPos[0] = this.posX + this.getWidth() / 2 + this.getWidth();
                }

                if(followPos[0] - GameScreen.cameraX > GameScreen.screenWidth - 5) {
                    followPos[0] = this.posX + this.getWidth() / 2 - this.getWidth();
                }

                followPos[1] += this.getHeight() / 2;
                if(followPos[1] - GameScreen.cameraY > GameScreen.screenHeight - 5) {
                    followPos[1] = this.posY - this.getHeight() / 2;
                }
                break;
            case 2:
            case 3:
                followPos[0] -= this.getWidth();
                if(followPos[0] < 5) {
                    followPos[0] = this.posX + this.getWidth() / 2 + this.getWidth();
                }

                if(followPos[0] - GameScreen.cameraX > GameScreen.screenWidth - 5) {
                    followPos[0] = this.posX + this.getWidth() / 2 - this.getWidth();
                }

                followPos[1] += this.getHeight() / 2;
                if(followPos[1] - GameScreen.cameraY > GameScreen.screenHeight - 5) {
                    followPos[1] = this.posY - this.getHeight() / 2;
                }
                break;
            default:
                break;
            }

            int distX = this.focusUnit.posX - followPos[0];
            int distY = this.focusUnit.posY - followPos[1];
            // Distances are compared squared against the screen width squared. Within that range
            // the pet steps toward the spot and animates.
            if(distX * distX + distY * distY <= GameScreen.screenWidth * GameScreen.screenWidth) {
                this.focusUnit.moveTowards(followPos[0], followPos[1]);
                // The pet's own updateAi only cycles its frames, since its kind is not 3.
                this.focusUnit.updateAi(time, screen);
                return;
            }

            // too far away: jump straight to the follow position
            this.focusUnit.posX = (short)followPos[0];
            this.focusUnit.posY = (short)followPos[1];
        }
    }

    /**
     * Turns the four direction keys into map movement and does nothing in battle. Keys are checked
     * from 0 to 3, so the highest one held wins. Pressing the current direction while standing
     * starts walking, and pressing another while walking stops and turns. With no key held the
     * figure stands.
     */
    public final void handleInput() {
        int pressed = -1;
        if(this.stateCode != 4) {
            if(GameScreen.isKeyDown(0, false)) {
                pressed = 0;
            }

            if(GameScreen.isKeyDown(1, false)) {
                pressed = 1;
            }

            if(GameScreen.isKeyDown(2, false)) {
                pressed = 2;
            }

            if(GameScreen.isKeyDown(3, false)) {
                pressed = 3;
            }

            if(pressed != -1) {
                if(this.stateCode == 1) {
                    if(this.direction != pressed) {
                        this.stateCode = 0;
                        this.setFrameSeq(idleSets[pressed]);
                    }
                } else if(this.stateCode == 0 && this.direction == pressed) {
                    this.stateCode = 1;
                    this.setFrameSeq(animSets[pressed]);
                }

                // Turning away from direction 2 or 3 switches to the new direction's walk or
                // standing set, matching whichever kind was playing.
                if(this.direction != pressed && (this.direction == 2 || this.direction == 3)) {
                    if(this.frameSeq == animSets[this.direction]) {
                        this.setFrameSeq(animSets[pressed]);
                    } else {
                        this.setFrameSeq(idleSets[pressed]);
                    }
                }

                this.direction = (byte)pressed;
                return;
            }

            if(this.stateCode != 0) {
                this.setFrameSeq(idleSets[this.direction]);
            }

            this.stateCode = 0;
            // Shows the first frame of the current sequence; frameIndex is not reset here.
            this.setFrame((byte)0);
        }
    }

    /**
     * Collision box one tile high, with its bottom at the feet and as wide as the current frame.
     */
    public final int[] getBounds() {
        return new int[]{this.posX, this.posY - GameScreen.tileHeight, this.getWidth(), GameScreen.tileHeight};
    }

    public final int[] getPosAndSize() {
        return new int[]{savedX, savedY - GameScreen.tileHeight, this.getWidth(), GameScreen.tileHeight};
    }

    /**
     * Rederives the maxima from baseStats plus equipment and sets side to 0. It keeps the current
     * hp and mp and clamps them afterwards, so hp 120 under a new maximum of 100 ends at 100.
     */
    public final void rebuildStats() {
        int keptHp = this.hp;
        int keptMp = this.mp;
        this.initStats((byte)0, this.level, baseStats[2], baseStats[0], baseStats[3], baseStats[1], this.hp, this.mp);
        this.recalcStats(slotItems, false, this.hp, this.mp);
        this.hp = keptHp;
        this.mp = keptMp;
        if(this.hp > this.stats[4]) {
            this.hp = this.stats[4];
        }

        if(this.mp > this.stats[5]) {
            this.mp = this.stats[5];
        }

    }
}
