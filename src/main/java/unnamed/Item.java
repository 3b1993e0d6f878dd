/*
 * Turns inventory items into display text, tooltip lines, a compact byte form and in-game effects.
 * Name and colour rules feed both the one-line drawItem and drawTooltip. drawTooltip first calls
 * measure to size its line array, then fills that array per type, maps line indices to colours,
 * and scrolls the lines when they exceed the screen. getStatusText sends a description request
 * once per item and registers the item in the shared waitingItems table. toBytes and fromBytes use
 * a leading tag byte per type, and use sends a request and then applies local effects.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * An item of one of several types: 0 has its stack size in count and may carry recoverData, 1 is
 * keyed by name, 2 loads its description from the server, 3 is equipment with attributes, 99 is
 * money and -1 is an empty slot.
 */
public final class Item {

	public byte      type; //道具类型
	public int       id;                         //道具ID
	public int       subId;//装备的id
	public String    name;//道具名称
	public int       price;                      //价格
	/**
	 * Stack size for type 0; use decrements it, and toBytes keeps only its low byte.
	 */
	public short     count;
	public boolean   equipped;                   //是否已经装备
	public short     requiredLevel;              //需求等级
	public short     quality;                    //质量
	public byte      subtype;

	public short maxDurability;        //最大耐久
	public short durability;           //耐久
	public boolean   bound;            //是否绑定
	public String description;
	public int       extraCount = 0;
	public boolean   pending    = false;

	/**
	 * Each row is {attributeType, value}. Types up to 12 are listed in tooltips via
	 * attributeNames[type - 1], while types 20, 21, 22 and 30 are read through getAttributeValue.
	 */
	public short[][] attributes;

	/**
	 * Colour and text of one optional extra tooltip line for type 3; measure adds a line whenever
	 * extraText is non-null.
	 */
	public int    extraColor;
	public String extraText;

	private static String[] attributeNames;

	/**
	 * Indexed by subtype in the type 3 tooltip; subtype 7 is replaced by a weaponNames entry
	 * picked by attribute 30.
	 */
	public static final String[] slotNames   = {"头盔", "项链", "盔甲", "腰带", "护腕", "戒指", "鞋", "武器", "盾牌"};
	private static      String[] weaponNames = {"剑", "斧", "枪", "法杖"};

	public int[] recoverData;

	/**
	 * Supplies the name of a type 0 item with an empty name, at index id - 15.
	 */
	public static final String[] materialNames = {"铜矿石", "锡矿石", "银矿石", "铁矿石", "金矿石", "白金矿石", "炭木石", "钛矿石", "钨矿石", "秘银矿石", "藤条", "杨木", "铁杉", "檀木", "紫杉", "香草", "夜亭草", "还魂草", "碧幽果", "玫瑰果", "蝴蝶花", "柠檬草", "梦境草", "荆棘草", "太阳草", "亚麻", "棉花", "蚕茧", "竹笋", "小麦", "大豆", "玉米", "水稻", "羊皮", "牛皮", "鹿皮", "虎皮", "龙皮", "羊角", "羊毛", "鹿茸", "虎爪", "龙鳞", "羊肉", "牛肉", "鹿肉", "虎肉", "龙肉", "杂鱼", "鲤鱼", "草虾", "鲈鱼", "黄鱼", "海蜇", "海星", "海蟹", "海胆", "鲨鱼", "铜锭", "锡锭", "青铜锭", "银锭", "铁锭", "金锭", "白金锭", "煤精", "钢锭", "钛锭", "钨锭", "秘银锭", "棉线", "粗麻线", "细麻线", "毛线", "粗麻布", "细麻布", "棉布", "蚕丝", "毛料", "羊绒", "绒布", "丝绸"};
	/**
	 * Indexed by recoverData[0]: 0 heals, 1 restores MP and 2 does both in use.
	 */
	private static      String[] recoverNames  = {"生命", "魔法", "生命和魔法"};

	/**
	 * Indexed by quality to colour type 3 names.
	 */
	public static final int[] qualityColors = {0xffffff, 0x70e970, 0x6fbbf9, 0xc73fff, 0xffa800, 0xffff00};

	/**
	 * Set once a description request has been sent, so repeated draws do not resend it.
	 */
	public boolean loading = false;

	public int   frame       = 0;
	/**
	 * Advances by one on each drawTooltip call whose lines overflow visibleLines, and drives the
	 * automatic scroll.
	 */
	private byte scrollTick  = 0;//滚动计时器，用来自动滚动
	/**
	 * Computed once at class load, e.g. screenHeight 320 and cjkCharWidth 12 give (320 - 30) / 12
	 * = 24 lines.
	 */
	private static byte visibleLines = (byte) ((GameScreen.screenHeight - 30) / GameScreen2.cjkCharWidth);//可显示的行数

	/**
	 * Maps the request index returned by sendSimpleCommand to the item that asked for its
	 * description.
	 */
	public static Hashtable waitingItems = new Hashtable();

	public Item(byte type) {
		this.type = type;
	}

	/**
	 * Returns "" for types other than 0 and 2. A type 0 item with recoverData gets a recovery
	 * line, e.g. {2, 50} names recoverNames[2] and 50 points. Otherwise it returns description,
	 * first sending a request if none is pending. If the command returns -1, nothing is registered
	 * and loading stays false, so the next call tries again.
	 */
	private String getStatusText() {
		if (type != 0 && type != 2) {
			return "";
		} else {
			if (type == 0 && recoverData != null) {
				return "可恢复 " + recoverNames[recoverData[0]] + " " + recoverData[1] + " 点";
			} else {
				int index;
				if (!loading && (index = GameScreen2.sendSimpleCommand((byte) 3, id, (byte) 2)) != -1) {
					description = "正在读取物品信息...";
					//请求返回前先登记，等待服务器回应
					waitingItems.put(new Integer(index), this);
					loading = true;
				}
				return description;
			}
		}
	}

	/**
	 * 把一个道具的显示文字描述为一个字符串,道具的名称会在这里被格式化
	 */
	public final String getDisplayName(boolean showCount, int maxWidth) {
		// Empty slots and money return early, without count or truncation. maxWidth -1 disables
		// truncation.
		String displayedName;

		if (type == 0) {
			if (name == null || name.length() == 0) {
				name = materialNames[id - 15];
			}
			displayedName = name;
		} else if (type == -1) {
			return "无";
		} else if (type == 99) {
			return new StringBuffer().append("金钱").append(price).append("J").toString();
		} else {
			displayedName = name;
		}

		// For type 0, count is the stack size. Positive values get " + ", while zero and negative
		// values are appended directly, as in "name-1".
		if (showCount) {
			// Equipment never shows a count; appending "" leaves the name unchanged.
			if (type == 3) {
				displayedName = new StringBuffer().append(displayedName).append("").toString();
			} else {
				if (count > 0) {
					displayedName = new StringBuffer().append(displayedName).append(" + ").append(count).toString();
				} else {
					displayedName = new StringBuffer().append(displayedName).append(count).toString();
				}
			}
		}

		if (maxWidth != -1) {
			int size = GameScreen2.font.stringWidth(displayedName);
			boolean tooLong = false;
			// Each pass drops one character and measures the rest with ".." attached, so the final
			// text plus ".." fits maxWidth.
			while (size > maxWidth) {
				displayedName = displayedName.substring(0, displayedName.length() - 1);
				size = GameScreen2.font.stringWidth(new StringBuffer().append(displayedName).append("..").toString());
				tooLong = true;
			}
			if (tooLong) {
				displayedName = new StringBuffer().append(displayedName).append("..").toString();
			}
		}
		return displayedName;
	}

	/**
	 * 返回一个道具的显示颜色
	 */
	private int getNameColor(boolean selected) {
		// Selection highlight overrides the quality colour.
		if (selected) {
			return 0xffff00;
		} else {
			if (type == 3) {
				return qualityColors[quality];
			} else {
				return 0xffffff;
			}
		}
	}

	public final void drawItem(Graphics g, int x, int y, boolean showCount, boolean selected, int maxWidth, boolean drawStatus) {
		g.setFont(GameScreen2.font);
		// Name and colour come from getDisplayName and getNameColor.
		GameScreen2.drawShadowedText(g, getDisplayName(showCount, maxWidth), x, y, Graphics.TOP | Graphics.LEFT, getNameColor(selected));
	}

	/**
	 * Returns {width, height, lineCount}. drawTooltip allocates its line array from lineCount, so
	 * for types 1, 3 and 99 the count must match the lines it fills; types 0 and 2 reallocate to
	 * fit their wrapped text.
	 */
	public final int[] measure(boolean showPrice) {
		int width      = 0;
		int height     = 0;
		int lineCount = 0;

		switch (type) {
			case 0:
				String status = getStatusText();
				int nameWidth   = GameScreen2.font.stringWidth(getDisplayName(false, -1)) + 10;
				int statusWidth = GameScreen2.font.stringWidth(status) + 10;
				// Widest of name and status plus 10 pixels padding; anything wider than the screen
				// becomes screenWidth - 30.
				width = nameWidth > statusWidth ? nameWidth : statusWidth;
				if (width > GameScreen.screenWidth) {
					width = GameScreen.screenWidth - 30;
				}
				lineCount = 1 +GameScreen.countVisibleRows(GameScreen.splitColoredText(status, width, GameScreen2.font), 0, -1);
				height = GameScreen2.lineHeight * lineCount;
				break;

			case 1:
				width = GameScreen2.font.stringWidth(name) + 10;
				// Height allows two line heights, but only the name line is counted.
				height = GameScreen2.lineHeight << 1;
				lineCount = 1;
				break;

			case 2:
				nameWidth = GameScreen2.font.stringWidth(name) + 10;
				statusWidth = GameScreen2.font.stringWidth(getStatusText()) + 10;
				// Price width is measured with a fixed four-character suffix added to the number.
				int priceWidth = GameScreen2.font.stringWidth(new StringBuffer().append(price).append("ppp:").toString()) + 10;
				nameWidth = nameWidth > priceWidth ? nameWidth : priceWidth;
				width = nameWidth > statusWidth ? nameWidth : statusWidth;
				if (width > GameScreen.screenWidth) {
					width = GameScreen.screenWidth - 30;
				}
				// Three fixed lines (name, bound state, price or blank) plus the wrapped
				// description rows.
				lineCount = 3 +GameScreen.countVisibleRows(GameScreen.splitColoredText(description, width, GameScreen2.font), 0, -1);
				height = GameScreen2.lineHeight * lineCount;
				break;

			case 3:
				int validAttributeCount = 0;
				if (attributes != null) {
					for (int index = 0; index < attributes.length; index++) {
						if (attributes[index][0] <= 12) {
							validAttributeCount++;
						}
					}
				}
				// Listed attributes go two per line, e.g. 5 give 2 + 1 = 3 lines; the 4 fixed
				// lines are name, slot and bound state, attack or defense, and required level.
				lineCount = validAttributeCount / 2 + validAttributeCount % 2;
				lineCount += 4;
				if (showPrice) {
					lineCount++;
				}
				if (maxDurability > 0) {
					lineCount++;
				}
				if (extraText != null) {
					lineCount++;
				}
				height = lineCount * GameScreen2.lineHeight;

				nameWidth = GameScreen2.font.stringWidth(name);
				// Equipment width is at least this sample string, sized for two attribute pairs on
				// one line.
				int dummyWidth = GameScreen2.font.stringWidth("WWW+100  WWW+100"); //这是用来占位的,也是用来对齐的
				width = nameWidth > dummyWidth ? nameWidth : dummyWidth;
				break;
			case 99:
				width = GameScreen2.font.stringWidth(getDisplayName(false, -1)) + 10;
				height = GameScreen2.lineHeight << 1;
				lineCount = 1;
			break;
		}

		return new int[]{width, height, lineCount};
	}

	/**
	 * 在指定的位置绘制物品的"提示"窗口
	 */
	public final void drawTooltip(Graphics g, int x, int y, boolean showPrice, boolean centered) {
		int[] dimensions = measure(showPrice);
		int   width      = dimensions[0];
		int   height     = dimensions[1];
		Object[]    lines  = new Object[dimensions[2]];
		Hashtable colors = new Hashtable();

		//是否要居中显示
		if (centered) {
			// Centering clamps at 0 when the tooltip is larger than the screen.
			x = (GameScreen.screenWidth - width) / 2;
			y = (GameScreen.screenHeight - height) / 2;
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
		}

		int lineIndex = 0;
		switch (type) {
			case 0:
				String statusText = getStatusText();
				Object[] statusContent =GameScreen.splitColoredText(statusText, width, GameScreen2.font);
				// Lines are rebuilt as the name followed by the status rows wrapped to the
				// measured width.
				lines = new Object[1 + statusContent.length];
				lines[0] = getDisplayName(false, -1);
				System.arraycopy(statusContent, 0, lines, 1, statusContent.length);
				colors.put(new Integer(0), new Integer(getNameColor(false)));
				break;
			case 1:
				lines[0] = getDisplayName(false, -1);
				colors.put(new Integer(0), new Integer(getNameColor(false)));
				break;
			case 2:
				String descriptionText = getStatusText();
				Object[] descriptionRows = GameScreen.splitColoredText(descriptionText, width, GameScreen2.font);
				lines = new Object[3 + descriptionRows.length];
				// Description rows start at index 2, after the name and bound line; the last slot
				// is the price or an empty string, so the count matches measure.
				System.arraycopy(descriptionRows, 0, lines, 2, descriptionRows.length);
				lines[0] = getDisplayName(false, -1);
				lines[1] = bound ? "已绑定" : "未绑定";
				colors.put(new Integer(0), new Integer(getNameColor(false)));
				if (showPrice) {
					lines[2 + descriptionRows.length] = new StringBuffer().append("售价:").append(price).toString();
				} else {
					lines[2 + descriptionRows.length] = "";
				}
				break;
			case 3:
				int textWidth = 0;
				lineIndex = 0;

				// The first line is the item itself rather than a string, and is passed as is to
				// drawMenu.
				lines[0] = this;
				colors.put(new Integer(0), new Integer(getNameColor(false)));
				lineIndex++;

				String slotName = slotNames[subtype];
				if (subtype == 7) {
					slotName = weaponNames[getAttributeValue((byte) 30)];
				}

				lines[1] = new StringBuffer().append(slotName).append(bound ? "     已绑定" : "     未绑定").toString();
				lineIndex++;

				// Durability takes index 2 only when present; otherwise attack or defense moves up
				// to index 2.
				if (maxDurability > 0) {
					lines[2] = new StringBuffer().append("耐久:").append(durability).append("/").append(maxDurability).toString();
					lineIndex++;
				}
				if (subtype == 7) {
					// Attack shows attribute 22, a dash, then attribute 21.
					lines[lineIndex] = new StringBuffer().append("攻击:").append(getAttributeValue((byte) 22)).append("-").append(getAttributeValue((byte) 21)).toString();
				} else {
					lines[lineIndex] = new StringBuffer().append("防御:").append(getAttributeValue((byte) 20)).toString();
				}
				lineIndex++;

				String pairText = "";
				int attributeCount = 0;

				// Attribute types up to 12 are paired. The first of a pair is kept with trailing
				// spaces, and the second completes it and emits the line. A value of 0 adds
				// neither sign nor number. Each emitted line is coloured green through the colors
				// map.
				for (int i = 0; i < attributes.length; i++) {
					if (attributes[i][0] <= 12) {
						g.setColor(0x70e970);
						pairText = new StringBuffer().append(pairText).append(attributeNames[attributes[i][0] - 1]).toString();
						textWidth = GameScreen2.font.stringWidth(pairText);
						if (attributes[i][1] > 0) {
							g.setColor(0x70e970);
							pairText = new StringBuffer().append(pairText).append("+").append(attributes[i][1]).toString();
						} else if (attributes[i][1] < 0){
							g.setColor(0xff7777);
							pairText = new StringBuffer().append(pairText).append(String.valueOf(attributes[i][1])).toString();
						}

						//一行两个的关键所在
						if (attributeCount % 2 == 0) {
							textWidth = GameScreen2.font.stringWidth(pairText);
							pairText = new StringBuffer().append(pairText).append("     ").toString();
						} else {
							colors.put(new Integer(lineIndex), new Integer(0x70e970));
							lines[lineIndex] = pairText;
							pairText = "";
							lineIndex++;
						}
						attributeCount++;
					}
				}

				// An odd count leaves a half-filled pair, which is emitted on its own line.
				if (attributeCount % 2 != 0) {
					colors.put(new Integer(lineIndex), new Integer(0x70e970));
					lines[lineIndex] = pairText;
					lineIndex++;
				}

				if (extraText != null) {
					colors.put(new Integer(lineIndex), new Integer(extraColor));
					lines[lineIndex] = extraText;
					lineIndex++;
				}

				lines[lineIndex] = new StringBuffer().append("需要等级:").append(requiredLevel).toString();
				// Shown in red when the player's level is below the requirement.
				if (requiredLevel > GameScreen.player.level) {
					colors.put(new Integer(lineIndex), new Integer(0xff0000));
				}
				lineIndex++;

				if (showPrice) {
					// The price line is coloured yellow and is present only when measure counted
					// it.
					lines[lineIndex] = new StringBuffer().append("售价:").append(price).toString();
					colors.put(new Integer(lineIndex), new Integer(0xffff00));
				}
				break;
			case 99:
				lines[0] = getDisplayName(false, -1);
				colors.put(new Integer(0), new Integer(getNameColor(false)));
				break;
		}

		Object[] scrollingLines = lines;

		if (lines.length > visibleLines) {
			scrollTick++;
			if (scrollTick / 5 - 8 > lines.length - 1) {
				scrollTick = 0;
			}

			byte baseLine;
			if ((baseLine = (byte) (scrollTick / 10 - 4)) < 0) {
				baseLine = 0;
			}
			if (baseLine > lines.length) {
				scrollTick = 0;
			}
			// Clamps the start so the last visibleLines lines stay on screen instead of scrolling
			// past the end.
			if (lines.length - baseLine <= visibleLines) {
				baseLine = (byte) (lines.length - visibleLines);
			}
			// drawMenu gets every line from baseLine onward, not only a window of visibleLines.
			scrollingLines = new Object[lines.length - baseLine];
			System.arraycopy(lines, baseLine, scrollingLines, 0, scrollingLines.length);
		}



		GameScreen2.drawMenu(g, x, y, scrollingLines, colors, null, 0);
	}

	/**
	 * Returns the value of the first row with this type, or 0 if none; attributes must be
	 * non-null.
	 */
	public final short getAttributeValue(byte attributeType) {
		for (int index = 0; index < attributes.length; index++) {
			if (attributes[index][0] == attributeType) {
				return attributes[index][1];
			}
		}
		return 0;
	}

	/**
	 * Builds an empty-slot item whose subtype records which slot it stands for.
	 */
	public static Item create(byte slot) {
		Item placeholder;
		(placeholder = new Item((byte) -1)).subtype = slot;
		return placeholder;
	}

	/**
	 * Types 0 and 2 match by id, type 1 by name and type 3 by id plus subId. Money and empty slots
	 * return false even for the same object.
	 */
	public final boolean equals(Object obj) {
		if (obj != null && obj instanceof Item) {
			Item itemToCompare;
			if ((itemToCompare = (Item) obj).type != type) {
				return false;
			} else {
				switch (itemToCompare.type) {
					case 0:
					case 2:
						if (itemToCompare.id == id) {
							return true;
						} else {
							return false;
						}
					case 1:
						return itemToCompare.name.equals(name);
					case 3:
						if (itemToCompare.id == id && itemToCompare.subId == subId) {
							return true;
						}
						return false;
					default:
						return false;
				}
			}
		} else {
			return false;
		}
	}





	/**
	 * Writes a tag byte followed by the payload: 1 money, 2 type 0, 3 type 1, 4 type 2, 5 type 3.
	 * count is cut to one byte. Any other type gives an empty array, and a write failure gives
	 * null.
	 */
	public static byte[] toBytes(Item item) {
		DataOutputStream dos = null;
		ByteArrayOutputStream bos;
		byte[] bytes = null;

		dos = new DataOutputStream(bos = new ByteArrayOutputStream());

		try {
			switch (item.type) {
				case 0:
					dos.writeByte(2);
					dos.writeInt(item.id);
					// A count of 300 is stored as 300 & 0xff = 44.
					dos.writeByte((byte) item.count);
					break;
				case 1:
					dos.writeByte(3);
					dos.writeUTF(item.name);
					dos.writeByte((byte) item.count);
					break;
				case 2:
					dos.writeByte(4);
					dos.writeInt(item.id);
					dos.writeByte((byte) item.count);
					break;
				case 3:
					dos.writeByte(5);
					dos.writeInt(item.id);
					dos.writeInt(item.subId);
					break;
				case 99:
					dos.writeByte(1);
					dos.writeInt(item.price);
					break;
			}
			bytes = bos.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				dos.close();
			} catch (Exception e) {
			}
		}

		return bytes;
	}





	/**
	 * Reads a tag byte, then skips one byte; money skips one more before its int price. The other
	 * tags pass the stream to Combatant.readItem with the matching item type. An unknown tag or a
	 * read failure gives null.
	 */
	public static Item fromBytes(byte[] bytes) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
		Item item = null;

		try {
			byte tag = dis.readByte();
			dis.readByte();
			switch (tag) {
				case 1:
					dis.readByte();
					item = new Item((byte) 99);
					item.price = dis.readInt();
					break;
				case 2:
					item = Combatant.readItem(dis, (byte) 0);
					break;
				case 3:
					item = Combatant.readItem(dis, (byte) 1);
					break;
				case 4:
					item = Combatant.readItem(dis, (byte) 2);
					break;
				case 5:
					item = Combatant.readItem(dis, (byte) 3);
					break;
			}
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
		return item;
	}





	/**
	 * Sends the request first, with action 3 for combatants of kind 2 and 1 otherwise. A type 0
	 * item then loses one from its stack, leaving its slot list at zero, and applies recoverData
	 * locally, skipping zero amounts. A type 2 item closes the current scene when that scene's
	 * screenType is 6 and action is 1.
	 */
	public final void use(Combatant combatant) {
		byte action    = combatant.kind == 2 ? (byte) 3 : (byte) 1;

		GameScreen.sendItemRequest(this, action, 1);
		if (type == 0) {
			count--;
			if (count <= 0) {
				Combatant.slotList(type).removeElement(this);
			}

			int[] values = new int[2];

			if (recoverData != null) {
				switch (recoverData[0]) {
					case 0:
						values[0] = recoverData[1];
						break;
					case 1:
						values[1] = recoverData[1];
						break;
					case 2:
						values[0] = recoverData[1];
						values[1] = recoverData[1];
				}
			}

			if (values[0] != 0) {
				combatant.heal(values[0]);
			}

			if (values[1] != 0) {
				combatant.restoreMp(values[1]);
			}
		} else if (type == 2) {
			if (GameScreen.currentScene != null && GameScreen.currentScene.screenType == 6 && action == 1) {
				GameScreen.setScene(null);
			}
		}
	}

	static {
		// Twelve names, matching the filter that lists only attribute types up to 12.
		attributeNames = new String[]{"体力", "智力", "力量", "敏捷", "物攻", "魔攻", "物防", "魔防", "命中", "闪躲", "物暴", "魔暴"};
	}
}
