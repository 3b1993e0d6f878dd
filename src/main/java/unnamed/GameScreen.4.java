package unnamed;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏主画布：绘制日志区、处理菜单按键、调度任务队列。
 */
public final class GameScreen extends GameCanvas implements Runnable {

	public static GameScreen instance;
	public static Display display;
	public static GameScreen2 currentScene;
	public static long frameTime;
	public static long lastTime;
	public static EventManager actionQueue;
	public static Player player;
	public static Vector messageQueue = new Vector();
	public static int currentStage = -1;
	public static String statusText = "";
	public static boolean gameOver = false;

	public static short currentMapId;
	public static short mapSize;
	public static short tileWidth;
	public static short tileHeight;
	public static short screenWidth;
	public static short screenHeight;
	private static short scrollX;
	private static short scrollY;
	public static Hashtable resourceTable = new Hashtable();
	private static int counter;
	private static boolean mapLoaded;
	public static boolean busy;
	public static short menuIndex = 0;
	public static short[] slotBuffer = new short[10];
	public static byte speedLevel = 3;
	/**
	 * 0xFFFF00, yellow in RGB.
	 */
	public static int highlightColor = 16776960;
	private static byte[] rawData;
	public static short renderMode = -1;
	public static byte pendingAction = -1;
	public static byte pendingTarget = -1;
	public static Fighter[] entities = null;
	public static Fighter[] nearbyEntities = null;
	private static String[] optionLabels = null;
	static int hoverIndex2 = -1;
	private static int tickCount = 0;
	public static boolean refreshPending = false;
	public static boolean redrawPending = false;
	/**
	 * Index i maps to task 11+i, covering tasks 11..22, and "" leaves a slot unused. It must stay
	 * aligned with menuLabels2.
	 */
	private static String[] menuItemsA = { GameScreen2.menuTexts[19], GameScreen2.menuTexts[14], "",
			GameScreen2.menuTexts[1], "", "", "", "地图开关", "", "改变称号", GameScreen2.menuTexts[20],
			GameScreen2.menuTexts[4] };
	private static String[] menuLabels2 = { GameScreen2.menuTexts[19], "", "", "", "", "", "", "地图开关", "",
			"改变称号", GameScreen2.menuTexts[20], "" };
	private static int[][] cellData = null;
	private static short[] pathData = null;
	private static int frameCounter = 0;
	public static Image backBuffer = null;
	public static boolean bufferReady = false;
	private static int cameraMode;
	private static Hashtable imageCache = null;
	public static Army[] armies = new Army[5];
	public static Army[] reserveArmies = new Army[2];
	public static Hashtable drawableById = new Hashtable();
	public static Vector drawableList = new Vector();
	public static Hashtable roleTable = new Hashtable();
	public static boolean rolesChanged = false;
	private static Army selectedArmy = null;
	public static Army focusArmy = null;
	private static String[] logLines = null;
	private static int lineColor;
	private static int lineOffset;
	private static int lineHeight;
	static long lastUpdateTime;
	public static boolean autoPlay;
	public static boolean disbanded;
	public static byte battleState2;
	public static int stageTimer;
	public static Vector particles;
	public static boolean dragging;
	public static boolean prevTeamedAlt;
	public static int encounterStep;
	public static int pageOffset;
	public static boolean waitingReply;
	private static byte menuState;
	private static byte menuCursor;
	private static byte menuPage;
	public static boolean popupVisible;
	public static boolean popupDirty;
	private static byte cursorCol;
	private static byte cursorRow;
	private static int lastCameraX;

	/**
	 * 在屏幕底部的日志区内绘制日志文本（只画落在可见范围内的行）。
	 */
	private void drawLog(Graphics g) {
		int logY = screenHeight - lineHeight;
		if (logLines != null) {

			int x = g.getClipX();
			int y = g.getClipY();
			int w = g.getClipWidth();
			int h = g.getClipHeight();
			// Clips to the log band with a 2-pixel inset at the top and bottom. With screenHeight
			// 320 and lineHeight 60, the clip starts at y 262 and is 56 high. The caller's clip is
			// restored afterwards.
			g.setClip(0, logY + 2, screenWidth, lineHeight - 4);
			g.setFont(GameScreen2.font);
			int fontH = GameScreen2.font.getHeight();
			int startY = logY - fontH;
			int height = getHeight();
			g.setFont(GameScreen2.font);
			int length = logLines.length;
			for (int i = 0; i < length; i++) {
				// lineOffset scrolls the text upward. Lines are skipped unless drawY falls between
				// one font height above the band and the canvas height.
				int drawY = (logY - lineOffset) + (i * fontH);
				if (drawY <= height && drawY >= startY) {
					g.setColor(lineColor);
					// Anchor 20 is TOP | LEFT.
					g.drawString(logLines[i], 9, drawY, 20);
				}
			}
			g.setClip(x, y, w, h);
		}
	}

	/**
	 * 发送一个字节为 0 的请求包，返回请求编号（失败时为 -1）。
	 */
	public static int fetchResultCode() {
		// Stays -1 if writing or sending throws IOException.
		int result = -1;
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
		// With autoPlay on, task 10 sends 0 when battleState2 is 1 and 1 when it is 0.
		if (autoPlay && GameScreen2.connected && hasTask(10, true) && !Player.moveLock && !disbanded) {
			if (battleState2 == 1) {
				sendRequestByte((byte) 0);
			} else if (battleState2 == 0) {
				sendRequestByte((byte) 1);
			}
		}
		// In team mode, menuLabels2 is used and the method returns early, so tasks 4 and 9 and
		// player input are skipped.
		if (autoPlay && !disbanded && battleState2 != 0) {
			for (i = 0; i < menuLabels2.length; i++) {
				if (hasTask(11 + i, true)) {
					String label = menuLabels2[i];
					if (!label.equals("")) {
						GameScreen2 scene = new GameScreen2((byte) 3);
						scene.sendCommand(label);
					}
				}
			}
			return;
		}
		// Entry i answers task 11+i, and an empty label means no command for that slot.
		for (i = 0; i < menuItemsA.length; i++) {
			if (hasTask(11 + i, true)) {
				String label = menuItemsA[i];
				if (!label.equals("")) {
					GameScreen2 scene = new GameScreen2((byte) 3);
					scene.sendCommand(label);
				}
			}
		}
		if (hasTask(4, true) && Fighter.localId > 0) {
			sendStringRequest("touch " + Fighter.localId);
		}
		if (hasTask(9, true)) {
			GameScreen2 scene = new GameScreen2((byte) 3);
			setScene(scene);
		}

		player.handleInput();
	}

	/**
	 * 发送整数数组请求包，返回请求编号（失败时为 -1）。
	 */
	public static int sendIntArray(int[] value) {
		int result = -1;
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
	 * 发送 slotBuffer：类型 22，后接长度与各项，均为大端两字节。
	 */
	public static int sendSlotLevels() {
		int result = -1;
		Packet packet = new Packet((byte) -115);
		try {
			short[] levels = slotBuffer;
			// Layout is type 22, then a 2-byte big-endian length, then each entry in 2 bytes
			// big-endian, so entries keep only their low 16 bits. With 10 entries the length is
			// written as 0x00 0x0A, and an entry of 300 as 0x01 0x2C. A null buffer is sent as
			// length 0.
			packet.output.writeByte(22);
			if (levels == null) {
				packet.output.writeByte(0);
				packet.output.writeByte(0);
			} else {
				packet.output.writeByte((byte) (levels.length >> 8));
				packet.output.writeByte((byte) levels.length);
				for (int i = 0; i < levels.length; i++) {
					packet.output.writeByte((byte) (levels[i] >> 8));
					packet.output.writeByte((byte) levels[i]);
				}
			}
			// The bytes go straight to output, so the item count is raised here by hand.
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
		// Only the head of messageQueue is examined, and nothing runs while encounterStep is zero
		// or above. The value returned is the head task's level, even when the task was removed
		// during this call.
		if (messageQueue.size() != 0 && encounterStep <= -1) {
			ItemTemplate msg = (ItemTemplate) messageQueue.elementAt(0);
			if (gotMsg && !msg.flag) {
				return 0;
			}
			if (msg.level == 0) {
				int[] extra;
				if ((extra = msg.extraValues) != null) {
					int[] bounds = player.getBounds();
					// A level 0 task limited to an area (extraValues as x, y, width, height) is
					// dropped once the player's bounds no longer overlap it.
					if (!rectsOverlap(extra[0], extra[1], extra[2], extra[3], bounds[0], bounds[1], bounds[2], bounds[3])) {
						removeTask(msg);
						return 0;
					}
				}
			}
			switch (msg.type) {
			case 0: {
				GameScreen2 scene = new GameScreen2((byte) 2);
				scene.selected = renderMode;
				scene.focused = (short) msg.values[0];
				// A target equal to the current renderMode becomes an in-map move (a type 13 task)
				// instead of a scene change.
				if (scene.selected == scene.focused) {
					ItemTemplate newTask = new ItemTemplate(13, 3, 1);
					newTask.values[0] = msg.values[1];
					newTask.values[1] = msg.values[2];
					newTask.values[2] = 10;
					newTask.labels[0] = "传送中...";
					addTask(newTask);
				} else {
					if (msg.values[1] < 0 && msg.values[2] < 0) {
						scene.dragSlot = -1;
						scene.dropSlot = -1;
					} else {
						scene.dragSlot = (short) msg.values[1];
						scene.dropSlot = (short) msg.values[2];
						scene.autoSave = (msg.values[3] == 1);
					}
					sendSaveState(false);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					// Each particle's entry from findDrawable is kept in preference to the
					// particle itself, and the player's own tagId is left out. The list is built
					// before the two tables below are cleared and refilled.
					Vector saveList = new Vector();
					for (int i = 0; i < particles.size(); i++) {
						Fighter p = (Fighter) particles.elementAt(i);
						Fighter newDrawable = findDrawable(p.serial);
						if (p.serial != player.tagId) {
							if (newDrawable != null) {
								saveList.addElement(newDrawable);
							} else {
								saveList.addElement(p);
							}
						}
					}
					drawableById.clear();
					drawableList.removeAllElements();
					for (int i = 0; i < saveList.size(); i++) {
						Fighter d = (Fighter) saveList.elementAt(i);
						addDrawableCopy(d, true);
					}
					GameScreen2.connected = false;
					backBuffer = null;
					bufferReady = false;
					prevTeamedAlt = dragging;
					dragging = false;
					setScene(scene);
					display.setCurrent(instance);
				}
				removeTask(msg);

			}
			break;
			case 1: {

				if (hasTask(4, true) || hasTask(9, true)) {
					// values[0] is the start offset into payload[1]. It advances by values[2],
					// which is then replaced by the value sendIntRequest returns. The task ends
					// once the end offset reaches the array length.
					int endIndex = msg.values[0] + msg.values[2];
					msg.values[2] = sendIntRequest((Object[]) msg.payload[1], endIndex, 3);
					if (endIndex >= ((Object[]) msg.payload[1]).length) {
						removeTask(msg);
						finishTask();
					} else {
						msg.values[0] = endIndex;
					}
				}

				break;
			}
			case 2: {

				if (!hasTask(9, true) && !hasTask(4, true) && msg.values[0] >= 0) {
					int[] values = msg.values;
					// Timers subtract at least 75 per tick, so a short frame still counts as 75.
					// With frameTime 40, a value of 3000 runs out after 40 ticks.
					values[0] = (int) (values[0] - (frameTime > 75L ? frameTime : 75L));
				} else {
					removeTask(msg);
					finishTask();
				}
				break;

			}
			case 3: {

				if (hasTask(12, true)) {
					// Each of tasks 12..20 sets stages 1..9, and task 11 sets stage 0, but only
					// once values[0] has reached that number. Only the first pending task in this
					// chain is checked.
					if (msg.values[0] >= 1) {
						currentStage = 1;
						removeTask(msg);
					}
				} else if (hasTask(13, true)) {
					if (msg.values[0] >= 2) {
						currentStage = 2;
						removeTask(msg);
					}
				} else if (hasTask(14, true)) {
					if (msg.values[0] >= 3) {
						currentStage = 3;
						removeTask(msg);
					}
				} else if (hasTask(15, true)) {
					if (msg.values[0] >= 4) {
						currentStage = 4;
						removeTask(msg);
					}
				} else if (hasTask(16, true)) {
					if (msg.values[0] >= 5) {
						currentStage = 5;
						removeTask(msg);
					}
				} else if (hasTask(17, true)) {
					if (msg.values[0] >= 6) {
						currentStage = 6;
						removeTask(msg);
					}
				} else if (hasTask(18, true)) {
					if (msg.values[0] >= 7) {
						currentStage = 7;
						removeTask(msg);
					}
				} else if (hasTask(19, true)) {
					if (msg.values[0] >= 8) {
						currentStage = 8;
						removeTask(msg);
					}
				} else if (hasTask(20, true)) {
					if (msg.values[0] >= 9) {
						currentStage = 9;
						removeTask(msg);
					}
				} else if (hasTask(11, true)) {
					if (msg.values[0] >= 10) {
						currentStage = 0;
						removeTask(msg);
					}
				} else if (hasTask(9, true)) {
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

				if (!hasTask(4, true) && !hasTask(9, true) && msg.values[0] >= 0) {
					int[] values = msg.values;
					values[0] = (int) (values[0] - (frameTime > 75L ? frameTime : 75L));
				} else {
					removeTask(msg);
					finishTask();
				}
				break;
			}
			case 5: {
				lastCameraX = msg.values[0];
				GameScreen2 scene = new GameScreen2((byte) 2);
				scene.stateCode = 52;
				scene.range = msg.values[0];
				setScene(scene);
				removeTask(msg);
				break;
			}

			case 6: {

				if (hasTask(4, true) || hasTask(9, true)) {
					removeTask(msg);
					finishTask();

					Fighter unit;
					if ((unit = findRoleById(hoverIndex2 = msg.values[1])).enabled) {
						if (unit.mode == 1) {
							sendRoleAction(7, msg.values[1], "");
						} else {
							int id = msg.values[1];
							GameScreen2.cache = new int[3];
							GameScreen2.cache[0] = GameScreen2.sendId(id);
							GameScreen2.cache[1] = id;
							GameScreen2.cache[2] = 60000;
						}

					}
				} else if (hasTask(10, true)) {
					removeTask(msg);
					finishTask();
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
				int action = msg.getCategory();
				EventManager eventQueue = actionQueue;
				int eventId = action;
				if (eventQueue.hasEvent(eventId, false)) {
					int state = 1;
					msg.level = (byte) state;
					msg.visible = false;
					// values[1] is a one-time flag, so the task's data is copied into GameScreen2
					// only on the first pass. While hasShadow is set, the task stays queued.
					if (msg.values[1] == 0) {
						GameScreen2.gameId = action;
						GameScreen2.hasShadow = true;
						GameScreen2.bagCount = msg.values[0];
						GameScreen2.chatInput = (String) msg.payload[0];
						msg.values[1] = 1;
					}
					if (!GameScreen2.autoBattle && !GameScreen2.isPvp) {
						GameScreen2.redraw = false;
					}
					if (GameScreen2.hasShadow) {
						actionQueue.setActive(false);
						break;
					}
					if (encounterStep < 0) {
						setActive(false);
						clearSession();
					}
					removeTask(msg);
					break;
				}
				// Reached only when the event is not active. Armies are reset once (guarded by
				// values[2]), and level 3 is returned.
				int state = 3;
				msg.level = (byte) state;
				if (msg.values[2] == 0) {
					clearArmies();
					armies = new Army[5];
					focusArmy = null;
					msg.values[2] = 1;
				}
				return 3;
			}
			case 12: {
				if (hasTask(4, true) || hasTask(9, true)) {
					removeTask(msg);
					finishTask();
					if (msg.values[3] != 0) {
						ItemTemplate newTask = new ItemTemplate(14, 2, 0);
						newTask.values[0] = 0;
						newTask.values[1] = -1;
						newTask.labels = new String[] { "正在采集......", "" };
						newTask.setExtraValues(msg.extraValues[0], msg.extraValues[1], msg.extraValues[2],
								msg.extraValues[3]);
						addTask(newTask);
						counter = msg.values[0];
						mapLoaded = msg.values[1] == 1;
						newTask.index = sendGatherRequest(msg.values[0]);
						busy = false;
					}
				} else if (hasTask(10, true)) {
					removeTask(msg);
					finishTask();
				}
				break;
			}
			case 13: {
				// 传送：倒数到 5 时把玩家移到目标格子，倒数结束后移除任务
				if (msg.values[2] == 5) {
					scrollX = -1;
					scrollY = -1;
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
				if (busy) {
					if (mapLoaded) {
						removeTask(msg);
						int state2 = 1;
						msg.level = (byte) state2;
						finishTask();
						sendRequestC((short) 30006);
						ItemTemplate followTask = new ItemTemplate(15, 1, 0);
						followTask.values[0] = 0;
						addTask(followTask);
						break;
					}
					int[] values2 = msg.values;
					// Gathering counts up to 5000 and shows it as a percent capped at 100. For
					// example, 2600 gives 52%, and the task completes on the first tick past 5000.
					values2[0] = (int) (values2[0] + (frameTime > 75L ? frameTime : 75L));
					int percent = (msg.values[0] * 100) / 5000;
					if (percent > 100) {
						percent = 100;
					}
					msg.labels[1] = percent + "%";
					if (msg.values[0] > 5000) {
						sendPairRequest(counter, 500);
						for (int i2 = 0; i2 < cellData.length; i2++) {
							if (cellData[i2][0] == counter) {
								cellData[i2][6] = 0;
							}
						}
						removeTask(msg);
						finishTask();
					}
					break;
				}
				if (msg.values[1] >= 0 && canContinue()) {
					removeTask(msg);
				}
				return 0;
			}
			case 15: {
				EventManager eventQueue3 = actionQueue;
				int eventId2 = 30006;
				if (eventQueue3.hasEvent(eventId2, false)) {
					int state3 = 1;
					msg.level = (byte) state3;
					// values[0] makes the gatherWaiting set happen once. The pair request goes out
					// only after gatherWaiting has been cleared.
					if (msg.values[0] == 0) {
						GameScreen2.gatherWaiting = true;
						msg.values[0] = 1;
					}
					GameScreen2.redraw = false;
					actionQueue.setActive(false);
					if (!GameScreen2.gatherWaiting) {
						sendPairRequest(counter, GameScreen2.coinCount);
						mapLoaded = false;
						removeTask(msg);
					}
					break;
				}
				int state4 = 3;
				msg.level = (byte) state4;
				return 3;
			}
			case 20: {
				// Two phases: with payload null, it waits for the ready flag; after payload is
				// set, it waits for canContinue before removal.
				if (msg.payload != null) {
					if (canContinue()) {
						removeTask(msg);
					}
					GameScreen2.clearChatCache();
				} else if (GameScreen2.isChatReady) {
					if (GameScreen2.isChatBusy) {
						msg.payload = new Object[] { GameScreen2.lastNotice };
						Player.savedStats[0] = (short) Player.savedValues[0];
						Player.savedStats[1] = (short) Player.savedValues[1];
						Player.savedStats[2] = (short) Player.savedValues[2];
						Player.savedStats[3] = (short) Player.savedValues[3];
						Player.savedMode = (byte) Player.savedValues[4];
						Player.savedValues = null;
						player.rebuildStats();
						Player.savedValues = null;
					} else {
						Player.savedValues = null;
						removeTask(msg);
						GameScreen2.clearChatCache();
					}
				}
				break;
			}
			case 21: {
				if (msg.payload != null) {
					if (canContinue()) {
						removeTask(msg);
					}
					GameScreen2.clearNetCache();
				} else if (GameScreen2.isNetReady) {
					if (GameScreen2.isNetBusy) {
						msg.payload = new Object[] { GameScreen2.lastNotice };
						player.restoreSlots();
						player.rebuildStats();
						Player.savedValues = null;
					} else {
						Player.savedValues = null;
						removeTask(msg);
						GameScreen2.clearNetCache();
					}
				}

				break;
			}
			case 22: {

				if (frameTime < 75L) {
					msg.values[5] -= 75;
				} else {
					int[] values3 = msg.values;
					values3[5] = (int) (values3[5] - frameTime);
				}
				// Task 18 accepts. Task 20, or values[5] running below zero, ends the wait with an
				// automatic busy reply.
				if (hasTask(18, true)) {
					sendCodeRequest(msg.values[4]);
					pageOffset = msg.values[4];
					removeTask(msg);
					finishTask();
				} else {
					if (!hasTask(20, true) && msg.values[5] >= 0) {
						break;
					}
					removeTask(msg);
					finishTask();
					sendTextCommand(msg.values[4], "我正忙");
				}

				break;
			}
			case 23: {

				if (frameTime < 75L) {
					msg.values[0] -= 75;
				} else {
					int[] values4 = msg.values;
					values4[0] = (int) (values4[0] - frameTime);
				}
				// The timeout is checked before tasks 12 and 13, so an expired timer always
				// reports no response.
				if (msg.values[0] < 0) {
					sendNameRequest((byte) 1, "无响应");
					removeTask(msg);
					finishTask();
				} else if (hasTask(12, true)) {
					sendNameRequest((byte) 0, "");
					removeTask(msg);
					finishTask();
				} else if (hasTask(13, true)) {
					sendNameRequest((byte) 1, "");
					removeTask(msg);
					finishTask();
				}

				break;
			}
			case 25: {
				// values[0] opens the input form only once. The task stays queued until gameOver
				// is set again.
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

				if (hasTask(9, true)) {
					sendMessageTo(msg.values[0], null, true);
					sendRequestC((short) msg.values[0]);
					removeTask(msg);
					finishTask();
				} else if (hasTask(10, true)) {
					removeTask(msg);
					finishTask();
				}

				break;
			}
			case 32: {
				if (canContinue()) {
					removeTask(msg);
				}
				break;
			}
			case 37: {
				int[] values5 = msg.values;
				values5[0] = (int) (values5[0] - (frameTime > 75L ? frameTime : 75L));

				// The task is requeued through addTaskWithFlag when the timer has expired and the
				// team state no longer applies. Otherwise the request is retried.
				if (msg.values[0] < 0 && (disbanded || !autoPlay || battleState2 != 1)) {
					removeTask(msg);
					addTaskWithFlag((short) msg.values[1], (short) msg.values[2], (short) msg.values[3], true);
				} else {
					if (msg.values[4] < 2) {
						// Each retry fires 4000 past zero and resets the timer to -1. After two
						// retries (values[4] equal to 2), the player leaves the team.
						if (msg.values[0] < -4000) {
							sendRequestByte((byte) 0);
							msg.values[0] = -1;
							msg.values[4]++;
						}
					} else {
						String leaveMsg = "您已经离开队伍";
						if (disbanded) {
							leaveMsg += "，您的队伍已解散";
						} else {
							Player.moveLock = true;
						}
						sendRequestByte((byte) 2);
						resetTeam();
						battleState2 = 2;
						showMessage(leaveMsg, (byte) 0);
					}
				}

				break;
			}
			}
			return msg.level;
		} else {
			return 0;
		}
	}

}
