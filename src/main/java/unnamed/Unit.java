/*
 * Models a map unit of three kinds that is filled by readFrom or copyFrom, advanced once per tick
 * by update and painted by draw. Kind 2 sits on a tile, cycles a flag animation and shows
 * displayName when the player is near. Kind 0 loops its sprite frames, walks waypoints and can
 * chase the player inside its zone until queueBattle is called. Kind 1 picks frames from
 * frameTable, walks a path once and pulls a companion along. posX/posY are the sprite's left and
 * bottom edges, and getWidth/getHeight read sprite and frameTable, so both must be set before tile
 * or size math. Across ticks the unit keeps state, pivot, speed, path cursor and animation steps,
 * and draw compares serial with the static localId.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 场景单位(kind 0、1、2):负责移动、沿路径行走、追击玩家以及绘制。
 */
public final class Unit {

    /**
     * 单位类型(0、1、2)
     */
    public byte kind;

    /**
     * 追到玩家时传给 queueBattle 的编号
     */
    public int linkId;

    /**
     * 单位编号,从数据包读取
     */
    public int serial;

    /**
     * 名字,绘制在单位上方
     */
    public String name;

    /**
     * 类型编号,最低位用于选择精灵
     */
    public short typeId;

    /**
     * 从数据包读取的附加编号
     */
    public short variant;

    /**
     * 单位只能在该区域内追击(格子x, y, 宽, 高),全为0表示不限制
     */
    public byte[] zone;

    /**
     * 单位的当前方向(0-3)
     */
    public byte direction;

    /**
     * kind为1时与当前地图键比较;也是追击时触发 queueBattle 的距离
     */
    public short range;

    /**
     * 单位的X像素坐标
     */
    public int posX;

    /**
     * 单位的Y像素坐标
     */
    public int posY;

    /**
     * 单位所在格子的X坐标
     */
    public byte tileX;

    /**
     * 单位所在格子的Y坐标
     */
    public byte tileY;

    /**
     * 单位发现玩家的距离
     */
    public short sightRange;

    /**
     * 为1时在名字上方绘制跳动图标
     */
    public byte showBar;

    /**
     * 附加数值,从数据包读取
     */
    public byte level;

    /**
     * kind为2时玩家靠近时显示的名字
     */
    public String displayName;

    /**
     * 名字上方的标签,显示为&lt;tag&gt;
     */
    public String tag = "";

    /**
     * 名字上方的第一种附加文字
     */
    private String labelOne = "";

    /**
     * 名字上方的第二种附加文字
     */
    private String labelTwo = "";

    /**
     * 非0时在名字后加"(#)"
     */
    private byte hidden = 0;

    /**
     * 跟随本单位的伴随单位
     */
    public Combatant companion = null;

    /**
     * kind为2时选择旗标动画序列,0表示不绘制
     */
    public byte rank;

    public String extra = null;

    /**
     * readFrom 是否读取或生成了单位数据
     */
    public boolean loaded;

    public boolean selectable;

    public boolean flagged;

    /**
     * 移动步长(kind为1时固定为5)
     */
    private byte speed = 1;

    public byte layer;

    /**
     * 单位是否激活(参与更新和绘制)
     */
    public boolean active;

    /**
     * 当前帧
     */
    public byte frame = 0;

    /**
     * frameTable 中的当前步骤
     */
    private byte animStep = 0;

    /**
     * 单位的精灵
     */
    public Sprite sprite;

    /**
     * 角色的移动状态
     * 0-idle, 1-targetAcquired, 2-walk back
     */
    private byte state = 0;

    /**
     * 路径点,每个Integer高16位为x,低16位为y
     */
    public Vector path;

    /**
     * 当前路径点下标
     */
    public int pathIndex;

    /**
     * 每到达一个路径点时下标的增量
     */
    public byte pathStep;

    /**
     * 0 到达终点后从第一个路径点重新开始
     * 1 到达终点后反向走回(往返路线)
     */
    public byte pathLoop;

    public short[][] spanTable;

    /**
     * 按方向和步骤排列的帧号表
     */
    public byte[][] frameTable;

    /**
     * 离玩家最近的 kind 1 单位的编号，没有时为 -1
     */
    public static int localId;

    /**
     * 开始追击时的位置,用于返回
     */
    private int pivotX;
    private int pivotY;

    /**
     * 队员的目标位置，-1 表示没有
     */
    public int targetX, targetY;

    /**
     * 为true时在名字后加"(*)"
     */
    private boolean starred = false;

    /**
     * 名字的颜色
     */
    private int labelColor;

    /**
     * announce() 是否已发送请求
     */
    public boolean spawnNotified = false;

    /**
     * kind为2时 announce() 发送的编号
     */
    public short spriteType;

    public String displayNameUnusedGuard;

    public boolean visible = false;

    public byte mode;

    public boolean enabled;

    public byte tier;

    /**
     * frameCycles 中的当前步骤
     */
    public byte cycleIndex;

    /**
     * kind为2时按 rank-1 选择的旗标帧序列
     */
    private static byte[][] frameCycles = new byte[][]{
        {0, 0, 0, 0, 1, 1, 1, 1},
        {6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9},
        {2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5}
    };

    /**
     * Constructs an empty unit with specified type.
     * The unit is marked as inactive and unloaded.
     *
     * @param kind the unit kind to create
     */
    public Unit(byte kind) {
        // Only kind is set, so active and loaded start false and zone stays null; zone must be
        // assigned before a kind 0 unit is updated, because the chase check indexes it.
        this.kind = kind;
    }

    /**
     * Returns a point next to the unit, offset according to its direction.
     * <p>
     * The x coordinate starts at the middle of the sprite width, the y coordinate at posY:
     * - Direction 0: shift y downward by half the sprite height.
     * - Direction 1: shift y upward by half the sprite height.
     * - Direction 2: shift x rightward by sprite width plus 2 pixels.
     * - Direction 3: shift x leftward by sprite width plus 2 pixels.
     *
     * @return integer array [x, y]
     */
    public final int[] getFollowPoint() {
        // posX is the left edge (sprites are drawn with a LEFT anchor), so adding half the width
        // gives the centre. For example, posX 100 and width 16 give x 108, and direction 2 then
        // moves it to 108 + 18 = 126.
        int[] center = new int[]{posX + getWidth() / 2, posY};

        switch (direction) {
            case 0:
                center[1] += getHeight() / 2;
                break;
            case 1:
                center[1] -= getHeight() / 2;
                break;
            case 2:
                center[0] += getWidth() + 2;
                break;
            case 3:
                center[0] -= getWidth() + 2;
                break;
        }

        return center;
    }

    /**
     * 添加路径点到当前路径.
     * 如果还没有路径,则先把当前位置作为起点加入.
     *
     * @param x 路径点x坐标
     * @param y 路径点y坐标
     */
    public final void addWaypoint(short x, short y) {
        if (path == null) {
            path = new Vector();
            // The start point packs posX into the high 16 bits and posY into the low 16.
            // Coordinates must stay within 0..65535 so y's bits never spill into x. Element 0 is
            // this start point, so walking begins at index 1.
            path.addElement(new Integer((posX << 16) | posY));
            pathIndex = 1;
            pathStep = 1;
        }
        // Waypoints store the left-edge x; update adds half the frame width when it aims at them.
        // A negative y would sign-extend over the x half, so y must be non-negative.
        path.addElement(new Integer((x << 16) | y));
    }

    /**
     * Moves the unit one step toward the target position.
     * Updates its tile position and direction if necessary.
     *
     * @param x target x coordinate
     * @param y target y coordinate
     * @return true if the unit has reached the target position
     */
    public final boolean moveToward(int x, int y) {
        // Distances are measured from the sprite's horizontal centre and its bottom edge, matching
        // how path points and the player position are compared.
        int sx = posX + getWidth() / 2;
        int sy = posY;

        int step = kind == 1 ? 5 : speed;
        int dx = step;
        int dy = step;

        int ddx = Math.abs(x - sx);
        int ddy = Math.abs(y - sy);

        // 按比例缩小较短轴上的步长
        if (ddx >= ddy && ddx != 0) {
            // The long axis keeps the full step and the short axis is scaled in fixed point
            // ×10000. For example, step 5, ddx 30 and ddy 10 give 5*10000/30 = 1666, then dy =
            // 10*1666/10000 = 1, so the move is (5, 1).
            dy = ddy * (step * 10000 / Math.abs(ddx)) / 10000;
        }
        // Here dy still equals step, so it acts as the long-axis step. With ddx 10 and ddy 30, dx
        // = 10*1666/10000 = 1.
        if (ddx < ddy && ddy != 0) {
            dx = ddx * (dy * 10000 / Math.abs(ddy)) / 10000;
        }

        // 步长不超过剩余距离
        if (Math.abs(ddx) < dx) dx = Math.abs(ddx);
        if (Math.abs(ddy) < dy) dy = Math.abs(ddy);

        if (x - sx < 0) dx = -dx;
        if (y - sy < 0) dy = -dy;

        posX += dx;
        posY += dy;

        // Unlike readFrom and copyFrom, the tile here comes from the left edge rather than the
        // centre.
        tileX = (byte) (posX / GameScreen.tileWidth);
        tileY = (byte) (posY / GameScreen.tileHeight);

        // kind为1时按主要移动方向更新朝向
        if (kind == 1) {
            int ax = x - sx;
            int ay = y - sy;
            byte newDir = direction;

            // When both axes differ by the same amount, the vertical branch decides. A zero offset
            // on the chosen axis keeps the old direction.
            if (Math.abs(ax) > Math.abs(ay)) {
                if (ax > 0) newDir = 3;
                else if (ax < 0) newDir = 2;
            } else {
                if (ay > 0) newDir = 1;
                else if (ay < 0) newDir = 0;
            }

            if (newDir != direction) {
                direction = newDir;
                // Restarting the frame on a turn keeps the new direction's animation from starting
                // mid-sequence.
                frame = 0;
            }
        }

        // This is true only when the unit already stood on the target before the call. The call
        // that actually arrives moves a non-zero amount and returns false.
        return dx == 0 && dy == 0;
    }

    /**
     * 从另一个单位复制数据
     *
     * @param src the source unit to copy from
     * @param keepPos 是否同时复制位置和range
     */
    public final void copyFrom(Unit src, boolean keepPos) {
        this.kind = src.kind;
        this.serial = src.serial;
        this.name = src.name;
        this.typeId = src.typeId;
        this.labelColor = src.labelColor;
        this.starred = src.starred;
        this.hidden = src.hidden;

        // The frame table is always reset to the idle set and the sprite is chosen by the low bit
        // of typeId. Position is copied only when keepPos is true.
        this.setFrameTable(Combatant.idleSets);
        this.sprite = GameScreen.genderSprites[this.typeId & 1];
        this.frame = 0;
        this.variant = src.variant;

        if (keepPos) {
            this.range = src.range;

            this.posX = src.posX;
            this.posY = src.posY;

            // A tileWidth of 0 means the map size is not yet known, so the division is avoided and
            // -1 marks the tile as unknown. update recomputes it for units that are not kind 0.
            if (GameScreen.tileWidth != 0) {
                tileX = (byte) ((posX + getWidth() / 2) / GameScreen.tileWidth);
                tileY = (byte) (posY / GameScreen.tileHeight);
            } else {
                tileX = -1;
                tileY = -1;
            }

            direction = 1;
            path = null;
        }

        this.showBar = src.showBar;
        this.tag = src.tag;
        this.labelOne = src.labelOne;
        this.labelTwo = src.labelTwo;
        this.level = src.level;

        this.active = true;

        // 仅在来源有伴随单位时复制
        if (src.companion != null) {
            // A source without a companion leaves this unit's current companion in place instead
            // of clearing it.
            this.companion = src.companion;
        }
    }

    /**
     * 从数据包读取单位信息
     *
     * @param pkt packet to read from
     */
    public final void readFrom(Packet pkt) {
        this.loaded = false;
        int keycode = 0;

        this.serial = pkt.readInt();
        // The low 16 bits become the signed range and the high 16 bits act as a key that decides
        // whether a full record follows.
        int rangeWord = pkt.readInt();
        this.range = (short) rangeWord;

        // >> binds tighter than &, so this takes the upper half of rangeWord.
        keycode = rangeWord >> 16 & 0xFFFF;
        int packedPos = pkt.readInt();

        // Both halves are masked, so coordinates come out as 0..65535.
        this.posX = (packedPos >> 16) & 0xFFFF;
        this.posY = packedPos & 0xFFFF;

        // 高16位非0且range非负时,读取完整的单位数据
        if (keycode != 0 && this.range >= 0) {
            this.loaded = true;

            this.name = pkt.readString();
            // Only the low bit of typeId picks between the two gender sprites.
            this.typeId = pkt.readByte();
            // sprite and the frame table must be set before the tile computation, because
            // getWidth reads both.
            this.sprite = GameScreen.genderSprites[this.typeId & 1];
            this.variant = pkt.readShort();

            setFrameTable(Combatant.idleSets);

            if (GameScreen.tileWidth != 0) {
                tileX = (byte) ((posX + getWidth() / 2) / GameScreen.tileWidth);
                tileY = (byte) (posY / GameScreen.tileHeight);
            } else {
                tileX = -1;
                tileY = -1;
            }

            this.showBar = pkt.readByte();
            this.tag = pkt.readString();
            this.level = pkt.readByte();

            direction = 1;
            active = true;
            path = null;

            // 伴随单位
            byte petType = pkt.readByte();
            if (petType > 0) {
                String petName = pkt.readString();
                pkt.readBoolean();
                pkt.readShort();
                Combatant pet = new Combatant(this, petType, 0, 0, petName);
                // The new companion takes over the old companion's position, so it does not jump
                // back to the owner on each refresh.
                if (this.companion != null) {
                    pet.posX = this.companion.posX;
                    pet.posY = this.companion.posY;
                } else {
                    pet.posX = (short) this.posX;
                    pet.posY = (short) this.posY;
                }
                this.companion = pet;
            } else {
                this.companion = null;
            }

            // 附加显示数据,读取失败时忽略
            try {
                this.labelOne = pkt.readString();
                this.labelTwo = pkt.readString();
                this.labelColor = pkt.readInt();
                this.starred = pkt.readBoolean();
                this.hidden = pkt.readByte();
            } catch (Exception ex) {
            }

        } else {
            // When a cached member with this serial exists, only serial, range and position are
            // updated and loaded stays false. Otherwise a placeholder unit is built.
            Unit u = GameScreen.findCachedMember(this.serial);
            if (u == null) {
                this.loaded = true;
                this.name = "未知";
                this.typeId = 0;
                this.sprite = GameScreen.genderSprites[this.typeId];
                this.variant = 1;

                setFrameTable(Combatant.idleSets);

                if (GameScreen.tileWidth != 0) {
                    tileX = (byte) ((posX + getWidth() / 2) / GameScreen.tileWidth);
                    tileY = (byte) (posY / GameScreen.tileHeight);
                } else {
                    tileX = -1;
                    tileY = -1;
                }

                this.showBar = 0;
                this.tag = "";
                this.level = 0;
                direction = 1;
                active = true;
                path = null;
                this.companion = null;
            }
        }
    }

    /**
     * 设置角色帧图集,并重置动画步骤
     *
     * @param tbl new frame table (direction/step mapping)
     */
    public final void setFrameTable(byte[][] tbl) {
        // Resetting animStep keeps it from indexing past the end of a shorter row in the new
        // table.
        frameTable = tbl;
        animStep = 0;
    }

    /**
     * 返回当前 Sprite;若未设,则按单位类型取默认图像.
     *
     * @return current Sprite
     */
    public final Sprite getSprite() {
        // The fallback image depends on kind: armies[0] for kind 2 and armies[3] for the others.
        Sprite s = sprite;
        if (s == null) {
            if (kind == 2) {
                s = GameScreen.armies[0];
            } else {
                s = GameScreen.armies[3];
            }
        }
        return s;
    }

    /**
     * 绘制单位
     *
     * @param g graphics context to draw on
     */
    public final void draw(Graphics g) {
        if (!active) return;

        // ---- kind == 2 ----
        if (kind == 2) {
            Sprite s = getSprite();
            // Kind 2 is placed by tile rather than pixels: its left edge is at the tile and its
            // bottom is at the bottom of its tile row.
            int baseX = tileX * GameScreen.tileWidth - GameScreen.cameraX;
            int baseY = (tileY + 1) * GameScreen.tileHeight - GameScreen.cameraY;

            // The BOTTOM|LEFT anchor makes baseY the bottom edge of the unit's tile row.
            s.drawFrame(g, frame, baseX, baseY, Graphics.BOTTOM | Graphics.LEFT);

            // The distance runs from the player's centre to the unit's centre at its tile bottom,
            // and both use frame 0 widths for kind 2.
            int dx = GameScreen.player.posX + GameScreen.player.getWidth() / 2
                    - (tileX * GameScreen.tileWidth + s.frameWidth(0) / 2);
            int dy = GameScreen.player.posY
                    - (tileY + 1) * GameScreen.tileHeight;
            // 玩家距离小于50时显示名字
            boolean nearby = dx * dx + dy * dy < 50 * 50;

            if (nearby) {
                g.setFont(GameScreen2.font);
                // This centres the text over the width of frame 0, with its bottom at the top of
                // the sprite.
                int nx = baseX - (GameScreen2.font.stringWidth(displayName) - s.frameWidth(0)) / 2;
                int ny = baseY - s.frameHeight(0);
                GameScreen.drawText(g, displayName, nx, ny, Graphics.BOTTOM | Graphics.LEFT, 0x888888);
            }

            // rank非0时绘制旗标动画
            if (rank != 0) {
                // rank must be 1 to 3 to index frameCycles, and cycleIndex is advanced and wrapped
                // by update.
                byte idx = Unit.frameCycles[rank - 1][cycleIndex];
                int fx = tileX * GameScreen.tileWidth + s.frameWidth(0) / 2 - GameScreen.cameraX;
                int fy = (tileY + 1) * GameScreen.tileHeight - GameScreen.cameraY - s.frameHeight(0);
                // When the name is showing, the flag is raised by one font height so the two do
                // not overlap.
                int yOff = nearby ? GameScreen2.fontHeight : 0;
                GameScreen.markerSprite.drawFrame(g, idx, fx, fy - yOff - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }

        // ---- kind==1 / kind==0 ----
        byte frameNo = frame;
        // Kind 1 takes its frame from the direction and step table, while kind 0 uses the raw
        // frame counter.
        if (kind == 1) frameNo = frameTable[direction][animStep];

        // 名字和标签
        if (kind == 1) {
            // The name's bottom sits at the top of frame 0, centred on the sprite's width.
            int ny2 = posY - GameScreen.cameraY - this.sprite.frameHeight(0);
            int fw = GameScreen2.font.stringWidth(name);
            int nx2 = posX - GameScreen.cameraX - (fw - this.sprite.frameWidth(0)) / 2;
            // In playerDisplayMode 1 only the local player's name is drawn. In 2 only its
            // sprite is drawn; see below.
            if (GameScreen.playerDisplayMode != 1 || serial == localId) {
                g.setFont(GameScreen2.font);
                // The local player's name is always black, and other units use labelColor.
                g.setColor(serial == localId ? 0x000000 : labelColor);

                String nameLabel = name;

                // starred takes precedence, so at most one suffix is added.
                if (starred) {
                    nameLabel += "(*)";
                } else if (hidden != 0) {
                    nameLabel += "(#)";
                }
                g.drawString(nameLabel, nx2, ny2, Graphics.BOTTOM | Graphics.LEFT);

                // 按 titleMode 选择名字上方的附加文字
                String extraText = "";
                // Modes 2 and 3 both show labelTwo. Any other mode leaves extraText empty, and
                // nothing more is drawn.
                if (GameScreen.titleMode == 0) {
                    if (!tag.equals("")) extraText = "<" + tag + ">";
                } else if (GameScreen.titleMode == 1) {
                    extraText = labelOne;
                } else if (GameScreen.titleMode == 2) {
                    extraText = labelTwo;
                } else if (GameScreen.titleMode == 3) {
                    extraText = labelTwo;
                }

                if (!extraText.equals("")) {
                    // The extra line is placed one line height above the name, less 2 pixels.
                    ny2 -= (GameScreen2.lineHeight - 2);
                    nx2 = posX - GameScreen.cameraX - (GameScreen2.font.stringWidth(extraText) - this.sprite.frameWidth(0)) / 2;
                    g.drawString(extraText, nx2, ny2, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            // showBar为1时在上方绘制跳动的图标
            if (showBar == 1 && serial != localId) {
                // The icon sits a font height plus 6 pixels above the last text line drawn. It is
                // skipped for the local player.
                ny2 -= GameScreen2.font.getHeight() + 6;
                // Adds 0 or 2 pixels, alternating every 3 ticks of frameCount, so the icon bobs.
                ny2 = (int) ((long) ny2 + ((GameScreen.frameCount / 3L % 2L) << 1));
                GameScreen2.drawIcon(g, (byte) 3, nx2 + (fw - 6) / 2, ny2);
            }
        }

        // ---- 绘制精灵 ---
        if ((kind == 1 && (GameScreen.playerDisplayMode != 2 || serial == localId)) || kind == 0) {
            getSprite().drawFrame(g, frameNo, posX - GameScreen.cameraX, posY - GameScreen.cameraY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * 每帧更新单位
     * <p>
     * - kind为2:只推进旗标动画
     * - kind为0:推进帧动画
     * - kind为1:推进帧动画,并让伴随单位跟随
     * - kind为0时玩家进入视野与区域则开始追击,追到则调用 queueBattle,离开区域则返回原位
     * - 路径:沿路径点移动,到达终点时根据 pathLoop 处理
     * </p>
     */
    public final void update(long time, GameScreen scene) {

        // Kind 2 advances its flag cycle even while inactive. For example, rank 1 has 8 entries,
        // so cycleIndex runs 0..7 and then wraps.
        if (kind == 2) {
            if (rank == 0) return;
            cycleIndex++;
            
            if (cycleIndex >= Unit.frameCycles[rank - 1].length) {
                cycleIndex = 0;
            }
            return;
        }

        if (!active) return;
        // Kind 1 units update only while range matches the current map key.
        if (kind == 1 && this.range != scene.currentMapKey) return;

        // ---- kind == 0:帧动画 ----
        if (kind == 0) {
            // The frame advances on every third frameCount. Layouts 1 and 3 count one frame per
            // frameData entry, and other layouts count a quarter of the entries.
            if (scene.frameCount % 3 == 0) frame++;
            int frames = 0;
            Sprite s = getSprite();
            if (s.layout == 1 || s.layout == 3) {
                frames = s.frameData.length;
            } else {
                frames = s.frameData.length / 4;
            }
            if (frame >= frames) frame = 0;
        } else {
            // ---- 补算格子坐标 ----
            if (this.tileX == -1 || this.tileY == -1) {
                this.tileX = (byte) ((this.posX + this.getWidth() / 2) / GameScreen.tileWidth);
                this.tileY = (byte) (this.posY / GameScreen.tileHeight);
            }
            // animStep wraps on the row for the current direction, so rows may differ in length.
            animStep++;
            if (animStep >= frameTable[this.direction].length) animStep = 0;

            // 伴随单位跟随在身旁,离得太远则直接移过来
            if (this.companion != null) {
                // The companion's target is one width to the right for directions 0 and 1 and one
                // width to the left for 2 and 3, half a height below posY. A target x below 5 is
                // moved to the right side, and a target within 5 pixels of the screen bottom is
                // moved above the unit.
                int centerX = this.posX + this.getWidth() / 2;
                int centerY = this.posY;
                switch (this.direction) {
                    case 0:
                    case 1:
                        centerX += this.getWidth();
                        if (centerX < 5) centerX = this.posX + this.getWidth() / 2 + this.getWidth();
                        centerY += this.getHeight() / 2;
                        if (centerY - scene.cameraY > scene.screenHeight - 5)
                            centerY = this.posY - this.getHeight() / 2;
                        break;
                    case 2:
                    case 3:
                        centerX -= this.getWidth();
                        if (centerX < 5) centerX = this.posX + this.getWidth() / 2 + this.getWidth();
                        centerY += this.getHeight() / 2;
                        if (centerY - scene.cameraY > scene.screenHeight - 5)
                            centerY = this.posY - this.getHeight() / 2;
                        break;
                }
                int dx = this.companion.posX - centerX;
                int dy = this.companion.posY - centerY;
                // Beyond one screen width, compared squared, the companion is placed at the target
                // at once. Otherwise it steps toward it and runs its own AI.
                if (dx * dx + dy * dy > scene.screenWidth * scene.screenWidth) {
                    this.companion.posX = (short) centerX;
                    this.companion.posY = (short) centerY;
                } else {
                    this.companion.moveTowards(centerX, centerY);
                    this.companion.updateAi(time, scene);
                }
            }
        }

        Combatant player = scene.player;
        // The player is measured from its horizontal centre, while this unit is measured from
        // posX.
        int playerX = player.posX + player.getWidth() / 2;
        int playerY = player.posY;
        int dx = playerX - this.posX;
        int dy = playerY - this.posY;
        int distSq = dx * dx + dy * dy;

        // 玩家进入视野和区域时开始追击 (lockedSlot == -1 时才可能)
        if (kind == 0 && Combatant.lastSlot == -1 && canEnterZone(playerX, playerY) && sightRange > 0 && distSq < (this.sightRange * this.sightRange) && state == 0 && (scene.followMode != 1 || scene.isTeamLeader)) {
            state = 1;
            pivotX = this.posX + this.getWidth() / 2;
            pivotY = this.posY;
            speed = 3;
        }

        // ---- 状态机 ----
        switch (state) {
            case 0:
                // 跟随路径
                if (this.path != null) {
                    // Walking uses animSets; the reference check avoids resetting animStep on
                    // every tick.
                    if (frameTable != Combatant.animSets) {
                        setFrameTable(Combatant.animSets);
                    }

                    int centerX = this.posX + this.getWidth() / 2;
                    int centerY = this.posY;
                    int pt = ((Integer) this.path.elementAt(this.pathIndex)).intValue();
                    // The stored x is a left edge, so half the frame 0 width turns it into the
                    // centre target that is compared below.
                    int ptx = (pt >> 16) + this.getSprite().frameWidth(0) / 2;
                    int pty = pt & 0xFFFF;

                    // Arrival is an exact match, which works because moveToward clamps its last
                    // step.
                    if (ptx - centerX == 0 && pty - centerY == 0) {
                        this.pathIndex += this.pathStep;
                        // For kind 0, loop mode 0 jumps back to index 1, and mode 1 reverses. For
                        // example, with 4 points it visits 1, 2, 3, reaches 4 and goes to 2 with
                        // step -1, then 1, 0, reaches -1 and goes to 1 with step 1.
                        if (this.pathIndex == this.path.size()) {
                            if (this.kind == 0) {
                                if (this.pathLoop == 0) this.pathIndex = 1;
                                else {
                                    this.pathIndex -= 2;
                                    this.pathStep = -1;
                                }
                            } else {
                                // Other kinds walk the path once, then drop it and return to the
                                // idle frames.
                                this.path = null;
                                this.setFrameTable(Combatant.idleSets);
                                this.frame = 0;
                            }
                        } else if (this.pathIndex == -1) {
                            if (this.pathLoop == 1) {
                                this.pathIndex = 1;
                                this.pathStep = 1;
                            }
                        }
                    } else {
                        this.moveToward(ptx, pty);
                    }

                    return;
                }
                break;

            case 1:
                // 追击玩家
                if (canEnterZone(playerX, playerY)) {
                    moveToward(playerX, playerY);

                    // A battle that is already running sends the unit straight back to its pivot.
                    if (scene.battleId >= 0) {
                        state = 0;
                        posX = pivotX - getWidth() / 2;
                        posY = pivotY;
                    } else if (distSq <= (range * range)) {
                        // If queueBattle throws, state stays 1 and the call is retried on the next
                        // tick.
                        try {
                            scene.queueBattle(linkId);
                            state = 0;
                            posX = pivotX - getWidth() / 2;
                            posY = pivotY;
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    state = 2;
                }
                break;

            case 2:
                // 返回原位
                moveToward(pivotX, pivotY);
                speed = 1;
                // pivotX is a centre coordinate, so the centre is compared here rather than posX.
                if (posX + getWidth() / 2 == pivotX && posY == pivotY) {
                    state = 0;
                }
                break;
        }
    }

    /**
     * 点是否在 zone 内;zone 全为0时不限制
     */
    private boolean canEnterZone(int x, int y) {
        // zone holds a tile x, tile y, width and height. The ranges are half-open, so {2,3,4,5}
        // covers tile columns 2..5 and rows 3..7.
        int tx = x / GameScreen.tileWidth;
        int ty = y / GameScreen.tileHeight;

        if (zone[0] == 0 && zone[1] == 0 && zone[2] == 0 && zone[3] == 0) {
            return true;
        }

        if (tx >= zone[0] && tx < zone[0] + zone[2] && ty >= zone[1] && ty < zone[1] + zone[3]) {
            return true;
        }

        return false;
    }

    /**
     * 获取当前帧的宽度.
     *
     * @return pixel width
     */
    public final short getWidth() {
        // The frame is chosen the same way as in draw, so the width follows the current direction
        // and step for kind 1.
        byte frameNo = frame;
        if (kind == 1) {
            frameNo = frameTable[direction][animStep];
        }
        return (short) getSprite().frameWidth(frameNo);
    }

    /**
     * 获取当前帧的高度.
     */
    private short getHeight() {
        // This uses the same frame choice as getWidth.
        byte frameNo = frame;
        if (kind == 1) {
            frameNo = frameTable[direction][animStep];
        }
        return (short) getSprite().frameHeight(frameNo);
    }

    /**
     * 返回包围矩形
     *
     * @return integer array [x, y, width, height]
     */
    public final int[] getBounds() {
        // Kind 2 reports the top of its tile, while other kinds report posX/posY. The height is
        // always one tile height, whatever the sprite height.
        int x = 0;
        int y = 0;
        if (kind == 2) {
            x = tileX * GameScreen.tileWidth;
            y = tileY * GameScreen.tileHeight;
        } else {
            x = posX;
            y = posY;
        }
        return new int[]{x, y, getWidth(), GameScreen.tileHeight};
    }

    /**
     * 首次调用时发送请求,之后不再发送.
     */
    public final void announce() {
        // spawnNotified is set after the call whatever the request does, so each unit requests at
        // most once. Kind 2 sends spriteType with 4, and the others send typeId with 3.
        if (!spawnNotified) {
            if (kind == 2) {
                GameScreen.requestDownload(spriteType, (short) 4);
            } else {
                GameScreen.requestDownload(typeId, (short) 3);
            }
            spawnNotified = true;
        }
    }
}
