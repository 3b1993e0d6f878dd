/*
 * Drains a shared queue of server packets and hands each one to a branch chosen by its command
 * code, writing the results into static state on GameScreen, Actor and this class. Many replies
 * only store the packet in lastResponse, set responseReady and remove their serial from
 * pendingRequests, so code waiting on that serial can read it. Login and role-selection packets
 * instead set loadToken and text on the current GameScreen2 and clear its thread field to move
 * that screen on. Error packets (command -1) are matched by serial against every waiting group at
 * once. Battle, team, chat and inventory packets rebuild the matching structures on
 * GameScreen.battle, GameScreen and Actor in place.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Instances are screens identified by a type byte (processPackets builds types 2 and 5), and their
 * loadToken, text, thread and battle fields are set from incoming packets; the static fields hold
 * state shared by the whole session.
 */
public final class GameScreen2 implements Runnable, CommandListener {
	public static final Font font;
	public static final int fontHeight;
	/**
	 * One chained assignment creates the small system font and stores its height in both
	 * fontHeight and lineHeight, so font is already set when charWidth is measured on the next
	 * line.
	 */
	public static final int lineHeight = fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
	/**
	 * Depends on font having been assigned by the line above, because static initialisers run in
	 * source order.
	 */
	public static final int charWidth = font.charWidth('\u767d');
	public static final int charsPerLine;
	/**
	 * Holds received Packet objects in arrival order; processPackets always takes the element at
	 * index 0, so packets are handled first in, first out.
	 */
	public static Vector packetQueue;
	private long timestamp;
	Image backgroundImage = null;
	private static int retryCount;
	public static boolean reconnected;
	String[] lines = null;
	public static final String[] menuItems;
	int frameCount;
	public static final String[] titles;
	private static String[] texts;
	static final String[] names;
	public static final String[] words;
	static final String[][] textGroups;
	public byte type;
	public String text = "";
	public int selection;
	public int loadToken;
	int idx;
	int cursor;
	int offset;
	int scrollOffset;
	public Thread thread;
	public static String statusText;
	int counter;
	public boolean busy = false;
	private static String[][] tables;
	private static String[] entries;
	private static byte[][] byteTables;
	private static String savedText;
	public static String serverNotice;
	private boolean loaded = false;
	private WorldMap map;
	/**
	 * Set only by command 90, paired with serverTimeReceivedAt, which is the local clock reading
	 * taken when that value arrived.
	 */
	public static long serverTime;
	public static long serverTimeReceivedAt;
	private static String lastInput;
	private int requestSerial;
	public static String account;
	public static String password;
	public static String token;
	public Vector roleInfos = null;
	private Vector roleNames = null;
	public static boolean noticeEnabled;
	private static boolean reselecting;
	private static boolean reselectConfirmed;
	public short selectedRole = -1;
	public short mapId = -1;
	public short mapX = -1;
	public short mapY = -1;
	public boolean pendingLogin = true;
	public static boolean optionEnabled;
	private static final String[] tips;
	static final int[] colors;
	public boolean focused;
	public int timer;
	/**
	 * When set, element 0 is a request serial and element 1 is the value passed to
	 * GameScreen.onCommandResult when the matching reply arrives; a reply or error carrying that
	 * serial resets it to null.
	 */
	public static int[] pendingCommand;
	public static final int[] layout;
	public static String[] choices;
	private static int[] valueTable;
	private static String[] captions;
	public static String errorText;
	public static boolean initialized;
	public static boolean started;
	public static Item selectedItem;
	public static boolean paused;
	private static int[][] grid;
	/**
	 * An error packet sets responseFailed only while this is positive; command 94 also compares it
	 * with 30011 before it releases a waiter.
	 */
	public static int waitingCommand;
	public static String inputText;
	public static boolean menuOpen;
	/**
	 * responseReady marks that a reply or error has come for a serial in pendingRequests, and
	 * responseFailed tells which of the two it was.
	 */
	private static boolean responseReady;
	private static boolean responseFailed;
	private static boolean[][] flags;
	private static int[][] offsets;
	/**
	 * The last reply packet handed to a waiter; its read position is wherever the branch that
	 * stored it stopped reading.
	 */
	private static Packet lastResponse;
	/**
	 * Keyed by the boxed request serial; a reply removes its own key so each serial is resolved
	 * once.
	 */
	private static Hashtable pendingRequests;
	private static int[][] bounds;
	/**
	 * The action group mirrors the response group: actionWaiting gates error handling, and
	 * actionRequests holds the serials.
	 */
	public static boolean actionDone;
	public static boolean actionFailed;
	private static boolean actionWaiting;
	private static Hashtable actionRequests;
	/**
	 * Command 36 sets queryDone and drops the serial from queryRequests.
	 */
	public static boolean queryDone;
	private static Hashtable queryRequests;
	/**
	 * For the session group an error sets sessionFailed and clears sessionDone, while command -116
	 * sets sessionDone.
	 */
	private static boolean sessionDone;
	private static boolean sessionFailed;
	private static boolean sessionWaiting;
	private static Hashtable sessionRequests;
	private static String[] hints;
	private Vector history = null;
	/**
	 * Written by commands 46 and 48: -1 right after a battle screen is created, 2 once the enemy
	 * data is read, 3 on a zero result and 4 on any other result.
	 */
	private int battleStatus;
	private int battleScene;
	private int battleKind;
	private Object[] items = null;

	// Handles every packet waiting in the queue, by its command code.
	public static void processPackets() {
		// Each packet is removed before it is handled and every branch ends in continue, so the
		// loop runs until the queue is empty, including packets queued while it runs.
		while (packetQueue.size() > 0) {
			Packet packet = (Packet) packetQueue.elementAt(0);
			packetQueue.removeElementAt(0);
			// May be null; the login branches (2, 4, 6, 30, 78) use it without a check, so they
			// need a GameScreen2 to be the current screen when their packet arrives.
			GameScreen2 screen = GameScreen.currentScreen;
			// Boxed once here because pendingRequests and the other request tables are keyed by
			// Integer.
			Integer serial = new Integer(packet.serial);
			switch (packet.command) {
				case -126:
					{
						// Reads guild name, rank byte and cost int in the order the packet holds
						// them, then applies them to the player's guild fields and money.
						String guild = packet.readString();
						byte rank = packet.readByte();
						int cost = packet.readInt();
						Actor.guildName = guild;
						Actor.guildRank = rank;
						Actor.money -= cost;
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
						if (memberId == GameScreen.player.id) {
							Actor.guildName = guild;
							Actor.guildRank = rank;
							closeMenus();
						}
						continue;
					}
				case -122:
					{
						// Each entry is a friend id, an online flag and a short, and all three go
						// to updateFriend before any notice is built.
						byte count = packet.readByte();
						for (int n = 0; n < count; n++) {
							int friendId = packet.readInt();
							boolean online = packet.readBoolean();
							GameScreen.updateFriend(friendId, packet.readShort(), online, true);
							// Notices are shown only after the first friend batch has set
							// friendsLoaded, so the batch that fills the list stays silent; which
							// notice is used depends on info[1] as stored after updateFriend.
							if (GameScreen.friendsLoaded) {
								String notice = null;
								String[] info;
								if ((info = (String[]) GameScreen.friends.get(new Integer(friendId))) != null) {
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
						token = "";
						GameScreen.saveRecord("itimes_data", GameScreen.encode(token), (byte) 3);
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
						if (pendingCommand != null && pendingCommand[0] == packet.serial && !menuOpen) {
							GameScreen.onCommandResult(packet.command, pendingCommand[1]);
						} else if (packet.command == 68) {
							GameScreen.onCommandResult(packet.command, 0);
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
						if (screen != null && screen.requestSerial == packet.serial && screen.type == 1) {
							screen.text = error;
						}
						for (int n = 0; n < GameScreen.prompts.size(); n++) {
							Prompt prompt;
							if ((prompt = (Prompt) GameScreen.prompts.elementAt(n)).serial == packet.serial) {
								// Among prompts with this serial only kind 14 reacts, taking the
								// error into texts[1] and zeroing values[1].
								switch (prompt.kind) {
									case 14:
										prompt.texts[1] = error;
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
						if (waitingCommand > 0 && pendingRequests.containsKey(serial)) {
							pendingRequests.remove(serial);
							responseReady = true;
							responseFailed = true;
							errorText = error;
						}
						if (GameScreen.requestTracker != null) {
							GameScreen.requestTracker.onResult(-1, packet.serial, false);
						}
						// A failed pending command is dropped without calling onCommandResult.
						if (pendingCommand != null && pendingCommand[0] == packet.serial) {
							pendingCommand = null;
						}
						continue;
					}
				case 2:
					{
						// The server returns the password and a screen message; the account held
						// in memory and the new password are saved to record slots 1 and 2, and
						// loadToken 23 moves the screen on.
						password = packet.readString();
						screen.text = packet.readString();
						screen.loadToken = 23;
						screen.thread = null;
						retryCount = 0;
						reconnected = false;
						GameScreen.saveRecord("itimes_data", GameScreen.encode(account), (byte) 1);
						GameScreen.saveRecord("itimes_data", GameScreen.encode(password), (byte) 2);
						continue;
					}
				case 4:
					{
						// Only the token is kept; the surrounding int, byte block and ints are
						// read and dropped in order.
						packet.readInt();
						token = packet.readString();
						packet.readBytes();
						packet.readInt();
						packet.readInt();
						screen.text = texts[11] + texts[1] + texts[12];
						screen.loadToken = 15;
						screen.idx = 0;
						screen.thread = null;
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
						String createLabel = texts[13] + texts[12];
						screen.roleInfos.addElement(new String[]{createLabel, ""});
						screen.text = "\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f\u6210\u529f";
						// reselecting sends the screen to loadToken 22, a first selection to
						// loadToken 11 with idx reset to 0.
						if (reselecting) {
							screen.loadToken = 22;
							screen.thread = null;
						} else {
							screen.loadToken = 11;
							screen.idx = 0;
							screen.thread = null;
						}
						screen.text = "\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f\u6210\u529f";
						continue;
					}
				case 8:
					{
						screen.thread = null;
						reselecting = false;
						reselectConfirmed = false;
						// Entering the game builds a new type-2 screen; the reads below follow the
						// packet's layout: player id, token, an ignored int, map id, tile
						// position, player data, two ignored ints, item data, then the server
						// notice.
						GameScreen2 gameScreen = new GameScreen2((byte) 2);
						int playerId = packet.readInt();
						token = packet.readString();
						packet.readInt();
						gameScreen.mapId = packet.readShort();
						gameScreen.pendingLogin = false;
						gameScreen.mapX = packet.readShort();
						gameScreen.mapY = packet.readShort();
						GameScreen.setMapPosition((int) gameScreen.mapX, (int) gameScreen.mapY);
						byte[] playerData = packet.readBytes();
						// Player data is loaded before the items and before initialize, and the id
						// is set last, after initialize has run.
						GameScreen.player.load(token, playerData, false);
						packet.readInt();
						packet.readInt();
						Actor.loadItems(packet.readBytes());
						GameScreen.player.initialize();
						GameScreen.player.id = playerId;
						serverNotice = packet.readString();
						gameScreen.text = texts[1] + texts[12] + "\u6210\u529f";
						GameScreen.setScreen(gameScreen);
						// Account, password and token are saved to slots 1, 2 and 3 only after the
						// new screen is set.
						GameScreen.saveRecord("itimes_data", GameScreen.encode(account), (byte) 1);
						GameScreen.saveRecord("itimes_data", GameScreen.encode(password), (byte) 2);
						GameScreen.saveRecord("itimes_data", GameScreen.encode(token), (byte) 3);
						continue;
					}
				case 10:
					{
						// A first byte of 0 means the reconnect succeeded and the rest follows the
						// same layout as command 8, applied to the current screen; any other value
						// clears the session and shows a type-5 screen.
						if (packet.readByte() == 0) {
							int playerId = packet.readInt();
							token = packet.readString();
							packet.readInt();
							screen.mapId = packet.readShort();
							screen.pendingLogin = false;
							screen.mapX = packet.readShort();
							screen.mapY = packet.readShort();
							byte[] playerData = packet.readBytes();
							GameScreen.player.load(token, playerData, true);
							packet.readInt();
							packet.readInt();
							Actor.loadItems(packet.readBytes());
							GameScreen.player.initialize();
							GameScreen.player.id = playerId;
							screen.text = "\u91cd\u8fde\u6210\u529f";
							retryCount = 0;
							reconnected = true;
							GameScreen.reloadMap();
							GameScreen.setState((byte) 2);
							GameScreen.resetTeam();
							// Kept in a try block so that a failure while restoring the battle
							// still lets setScreen(null) run below.
							try {
								if (GameScreen.battleId >= 0) {
									restoreBattle();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							GameScreen.setScreen(null);
							continue;
						}
						clearSession();
						GameScreen.setScreen(new GameScreen2((byte) 5));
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
					GameScreen.notifyFlags[0] = 1;
					continue;
				case 30:
					{
						account = packet.readString();
						password = packet.readString();
						token = packet.readString();
						byte mode;
						// Credentials are always stored; only a mode of 0 or 1 moves the screen on
						// to loadToken 20.
						if ((mode = packet.readByte()) != 0 && mode != 1) {
							continue;
						}
						screen.loadToken = 20;
						screen.thread = null;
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
						GameScreen.leaderId = GameScreen.player.id;
						// The player has just created a team, so a leader entry (role 2, ready) is
						// built from the player's own map, tile, pet, name, appearance and gender.
						TeamMember leader = new TeamMember((byte) 1);
						leader.id = GameScreen.leaderId;
						leader.ready = true;
						leader.role = 2;
						leader.mapId = GameScreen.mapId;
						leader.tileX = GameScreen.player.tileX;
						leader.tileY = GameScreen.player.tileY;
						leader.pet = GameScreen.player.pet;
						leader.name = GameScreen.player.name;
						leader.appearance = GameScreen.player.appearance;
						leader.flags = (short) GameScreen.player.gender;
						GameScreen.addMember(leader);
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
						Prompt prompt = new Prompt(23, 1, 1);
						prompt.texts[0] = inviter
								+ "\u9080\u8bf7\u4f60\u52a0\u5165\u961f\u4f0d\u3002\n1\u3001\u540c\u610f\n2\u3001\u62d2\u7edd";
						prompt.values[0] = 60000;
						prompt.texts = GameScreen.wrapText(prompt.texts[0], 102, font);
						// During a battle, if an equal prompt is already showing, the invite is
						// answered at once with response 1 and no new prompt is shown.
						if (GameScreen.battleId >= 0 && GameScreen.hasPrompt(prompt)) {
							GameScreen.respond((byte) 1, "");
							continue;
						}
						GameScreen.showPrompt(prompt);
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
							TeamMember nearby = GameScreen.findNearbyPlayer(memberId);
							TeamMember member = new TeamMember((byte) 1);
							// The player's own entry is skipped when the player leads, because
							// command 39 already added it.
							if (memberId != GameScreen.player.id || !GameScreen.isTeamLeader) {
								if (nearby != null) {
									// A copy failure is swallowed, which leaves the new member
									// with default fields.
									try {
										member.copyFrom(nearby, true);
									} catch (Exception e) {}
								} else {
									member.id = memberId;
									if (memberId == GameScreen.player.id) {
										member.mapId = GameScreen.mapId;
										member.tileX = GameScreen.player.tileX;
										member.tileY = GameScreen.player.tileY;
										member.pet = GameScreen.player.pet;
										member.appearance = GameScreen.player.appearance;
										member.flags = (short) GameScreen.player.gender;
									} else {
										member.mapId = -1;
										member.tileX = 0;
										member.tileY = 0;
										member.appearance = GameScreen.defaultAppearances[0];
										member.flags = 0;
									}
								}
								if (n == 0) {
									GameScreen.leaderId = memberId;
									member.role = 2;
								} else {
									member.role = 1;
								}
								if (ready == 0) {
									member.ready = false;
								} else {
									member.ready = true;
								}
								member.name = memberName;
								GameScreen.addMember(member);
								// Members not yet seen nearby, other than the player, are added to
								// the nearby list; members already nearby take the new role and
								// ready flag.
								if (nearby == null) {
									if (memberId != GameScreen.player.id) {
										GameScreen.addNearbyPlayer(member, true);
									}
								} else {
									nearby.role = member.role;
									nearby.ready = member.ready;
								}
							}
						}
						GameScreen.updateTeamPanel();
						// Already in a team means this is a reply to a request; otherwise it is a
						// fresh join and the player becomes a non-leading member with followMode
						// 0.
						if (GameScreen.inTeam) {
							lastResponse = packet;
							responseReady = true;
							pendingRequests.remove(serial);
							if (menuOpen) {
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
							TeamMember member;
							if ((member = GameScreen.findTeamMember(memberId)) != null) {
								String notice = member.name + "\u5df2\u7ecf" + words[18];
								// If the leader leaves, the team is disbanded; when the leader was
								// on the same map and the player was following, the player first
								// walks to the leader's tile.
								if (member.id == GameScreen.leaderId) {
									notice = notice + "\uff0c\u60a8\u7684\u961f\u4f0d\u5df2\u89e3\u6563";
									if (member.mapId == GameScreen.mapId && GameScreen.followMode == 1) {
										GameScreen.player.moveTo((short) member.tileX, (short) member.tileY);
									}
									GameScreen.resetTeam();
								} else {
									int leavingId;
									TeamMember teamEntry;
									// A departing non-leader is restored on the nearby list from
									// their team entry before that entry is removed.
									if ((teamEntry = GameScreen.findTeamMember(leavingId = member.id)) != null) {
										TeamMember nearby;
										if ((nearby = GameScreen.findNearbyPlayer(leavingId)) != null) {
											GameScreen.restoreMember(nearby, teamEntry);
										}
										GameScreen.teamMembers.removeElement(teamEntry);
									}
								}
								GameScreen.showMessage(notice, (byte) 0);
							}
						} else {
							TeamMember member;
							if ((member = GameScreen.findTeamMember(memberId)) != null) {
								if (action == 1) {
									member.ready = true;
									member.path = null;
								} else {
									member.ready = false;
									TeamMember leader;
									// When the player stops being ready and the leader is on the
									// same map, the follow target is dropped and the player walks
									// to the leader's tile.
									if ((leader = GameScreen.findTeamMember(GameScreen.leaderId)) != null
											&& leader.mapId == GameScreen.mapId && memberId == GameScreen.player.id) {
										Actor.followTarget = null;
										GameScreen.player.moveTo((short) leader.tileX, (short) leader.tileY);
										Actor.needsRefresh = true;
									}
								}
								if (memberId == GameScreen.player.id) {
									if (action == 1) {
										GameScreen.followMode = 1;
										GameScreen.player.setMode((byte) 5);
									} else {
										GameScreen.followMode = 0;
										Actor.needsRefresh = true;
									}
								}
							}
						}
						GameScreen.updateTeamPanel();
						continue;
					}
				case 46:
					{
						GameScreen.prepareBattle();
						// Because && binds tighter than ||, a new battle screen is made when there
						// is no screen, or when the current one is type 2 and not already at
						// loadToken 51 or 52.
						if (screen == null || screen.type == 2 && screen.loadToken != 52 && screen.loadToken != 51) {
							(screen = new GameScreen2((byte) 2)).loadToken = 52;
							screen.battleStatus = -1;
							screen.requestSerial = packet.serial;
							GameScreen.setScreen(screen);
						}
						screen.battleScene = packet.readInt();
						screen.battleKind = packet.readInt();
						byte count = packet.readByte();
						GameScreen battle;
						(battle = GameScreen.battle).enemies = new Actor[3];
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
							if (n >= battle.enemies.length || n >= battle.enemyPets.length) {
								continue;
							}
							battle.enemies[n] = new Actor(x, y, (short) figure, enemyName);
							// A lone enemy faces 2; otherwise slot n faces n + 1, so three enemies
							// face 1, 2 and 3.
							battle.enemies[n].setFacing(count == 1 ? (byte) 2 : (byte) (n + 1));
							battle.enemies[n].slot = (byte) n;
							battle.enemies[n].grade = grade;
							battle.enemies[n].level = level;
							battle.enemies[n].stats[4] = hp;
							battle.enemies[n].stats[5] = mp;
							// A negative pet type means the enemy has no pet.
							if (petType < 0) {
								battle.enemyPets[n] = null;
							} else {
								battle.enemyPets[n] = new Actor(battle.enemies[n], petType, petX, petY, petName);
								battle.enemyPets[n].petGrade = petGrade;
								battle.enemyPets[n].level = petLevel;
								battle.enemyPets[n].stats[4] = petHp;
								battle.enemyPets[n].stats[5] = petMp;
							}
						}
						GameScreen.battle.allies[0] = GameScreen.player;
						if (GameScreen.player.pet != null && GameScreen.player.pet.isAlive()) {
							GameScreen.battle.allyPets[0] = GameScreen.player.pet;
						} else {
							GameScreen.battle.allyPets[0] = null;
						}
						GameScreen.battleTick = 0;
						screen.battleStatus = 2;
						continue;
					}
				case 48:
					// Only the reply to this screen's own request is used: result 0 gives
					// battleStatus 3, anything else gives 4 plus the message.
					if (packet.serial == screen.requestSerial) {
						byte result = packet.readByte();
						String message = packet.readString();
						if (result == 0) {
							screen.battleStatus = 3;
							continue;
						}
						screen.battleStatus = 4;
						screen.text = message;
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
							Actor actor = null;
							// Looks for an ally already in the battle with this id; slot takes the
							// index where it was found.
							for (int m = 0; m < GameScreen.battle.allies.length; m++) {
								if (GameScreen.battle.allies[m] != null && GameScreen.battle.allies[m].id == ids[n]) {
									actor = GameScreen.battle.allies[m];
									slot = m;
								}
							}
							// An unknown id gets a new actor filled from the matching team member
							// (gender from bit 0 of flags, name, appearance), placed in slot 1 if
							// free and otherwise in slot 2.
							if (actor == null) {
								(actor = new Actor(null, (short) 0, (short) 0)).id = ids[n];
								actor.gender = 0;
								for (int m = 0; m < GameScreen.teamMembers.size(); m++) {
									TeamMember member;
									if ((member = (TeamMember) GameScreen.teamMembers.elementAt(m)).id == actor.id) {
										actor.gender = (byte) (member.flags & 1);
										actor.name = member.name;
										actor.appearance = member.appearance;
										break;
									}
								}
								if (GameScreen.battle.allies[1] == null) {
									GameScreen.battle.allies[1] = actor;
									slot = 1;
									actor.setFacing((byte) 1);
									actor.setAction((byte) 2);
								} else {
									GameScreen.battle.allies[2] = actor;
									slot = 2;
									actor.setFacing((byte) 3);
									actor.setAction((byte) 2);
								}
							}
							actor.targetX = actor.x = packet.readInt();
							actor.targetY = actor.y = packet.readInt();
							actor.stats[4] = packet.readInt();
							actor.stats[5] = packet.readInt();
							packet.readByte();
							int state = packet.readInt();
							boolean defending = packet.readBoolean();
							if (actor.id == GameScreen.player.id) {
								// The state int packs two values: the bits from 16 up go to the
								// hero effect and the low 8 bits to status, so 0x00030005 gives
								// effect 3 and status 5.
								GameScreen.setHeroEffect((byte) (state >> 16));
								GameScreen.heroDefending = defending;
							}
							actor.status = state & 0xff;
							byte petType = packet.readByte();
							int petX = packet.readInt();
							int petY = packet.readInt();
							int petHp = packet.readInt();
							int petMp = packet.readInt();
							String petName = packet.readString();
							int petState = packet.readInt();
							boolean petDefending = packet.readBoolean();
							if (petType < 0) {
								GameScreen.battle.allyPets[slot] = null;
							} else {
								Actor pet;
								// The player's existing pet object is reused; other allies get a
								// new pet actor linked to their owner.
								if (GameScreen.player.id == ids[n]) {
									pet = GameScreen.player.pet;
								} else {
									pet = new Actor(actor, petType, 0, 0, petName);
								}
								if (pet != null) {
									pet.x = petX;
									pet.targetX = petX;
									pet.y = petY;
									pet.targetY = petY;
									pet.stats[4] = petHp;
									pet.stats[5] = petMp;
									GameScreen.battle.allyPets[slot] = pet;
									pet.setAction((byte) 2);
									if (slot == 0) {
										pet.setFacing((byte) 2);
									} else if (slot == 1) {
										pet.setFacing((byte) 1);
									} else {
										pet.setFacing((byte) 3);
									}
									if (actor.id == GameScreen.player.id) {
										GameScreen.setPetEffect((byte) (petState >> 16));
										GameScreen.petDefending = petDefending;
									}
									pet.status = petState & 0xff;
								}
							}
						}
						// Rebuilds the ally arrays in the order of the ids; for example ids [B, A]
						// with A in slot 0 and B in slot 1 move A to index 1 and B to index 0. Ids
						// not found leave null.
						Actor[] allies = {null, null, null};
						Actor[] allyPets = {null, null, null};
						for (int n = 0; n < ids.length && n < allies.length; n++) {
							for (int m = 0; m < 3; m++) {
								if (GameScreen.battle.allies[m] != null && GameScreen.battle.allies[m].id == ids[n]) {
									allies[n] = GameScreen.battle.allies[m];
									allyPets[n] = GameScreen.battle.allyPets[m];
								}
							}
						}
						GameScreen.battle.allies = allies;
						GameScreen.battle.allyPets = allyPets;
						GameScreen.battleTick = 0;
						continue;
					}
				case 56:
					if (noticeEnabled) {
						showNotice(null, false);
					}
					continue;
				case 59:
					{
						// If the player is already fighting, the opponent is refused with a
						// message and the waiting request is left as it is.
						int opponent = packet.readInt();
						if (GameScreen.battleId >= 0) {
							GameScreen.refuse(opponent, "\u5bf9\u65b9\u6b63\u5728\u6218\u6597\u72b6\u6001");
							continue;
						}
						lastResponse = packet;
						responseReady = true;
						pendingRequests.remove(serial);
						GameScreen.opponentId = opponent;
						if (menuOpen) {
							closeMenus();
						}
						GameScreen.enterDuel(GameScreen.opponentId);
						continue;
					}
				case 60:
					{
						Prompt prompt;
						(prompt = new Prompt(22, 6, 1)).values[0] = packet.readInt();
						prompt.texts[0] = packet.readString();
						prompt.values[1] = packet.readInt();
						prompt.values[2] = packet.readShort();
						prompt.values[3] = packet.readShort();
						prompt.values[4] = packet.readInt();
						prompt.values[5] = 60000;
						prompt.texts[0] = prompt.texts[0] + " " + prompt.values[2]
								+ "\u7ea7 \u5411\u4f60\u53d1\u51faPK\u8bf7\u6c42\uff0c\u8d4c\u6ce8 " + prompt.values[3]
								+ "J\u3002\n" + "7\u3001\u540c\u610f\n9\u3001\u62d2\u7edd";
						prompt.texts = GameScreen.wrapText(prompt.texts[0], 102, font);
						// Shown only outside battle, when no equal prompt is showing and the
						// player is not a following team member; otherwise the request is refused
						// to the id in values[4].
						if (GameScreen.battleId < 0 && !GameScreen.hasPrompt(prompt)
								&& (GameScreen.followMode != 1 || GameScreen.isTeamLeader)) {
							GameScreen.showPrompt(prompt);
							continue;
						}
						GameScreen.refuse(prompt.values[4], "\u6211\u6b63\u5fd9");
						continue;
					}
				case 61:
					{
						// A running battle is aborted before the opponent id is stored and the
						// waiter is released.
						if (GameScreen.battleId >= 0) {
							GameScreen.battle.abort();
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
							GameScreen.stopMusic();
							// Frees memory for the battle: a loaded map image is dropped and
							// mapLoaded is remembered in mapWasLoaded before it is cleared.
							// Failures here are ignored so the battle data is still read.
							if (GameScreen.mapLoaded) {
								GameScreen.mapImage = null;
								GameScreen.mapVisible = false;
								GameScreen.mapWasLoaded = GameScreen.mapLoaded;
								GameScreen.mapLoaded = false;
								System.gc();
							} else {
								GameScreen.releaseMap(false);
							}
							GameScreen.loadBattleResources();
							Thread.sleep(50L);
						} catch (Exception e) {}
						GameScreen.battle.enemies = new Actor[3];
						GameScreen.battle.allies = new Actor[3];
						GameScreen.opponentId = packet.readInt();
						byte count;
						// The first id list only decides which side block belongs to the player:
						// ownSide becomes 1 when the player's id is in it.
						int[] ids = new int[count = packet.readByte()];
						// 1 while reading the side the player belongs to
						int ownSide = 0;
						for (int n = 0; n < count; n++) {
							ids[n] = packet.readInt();
							if (ids[n] == GameScreen.player.id) {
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
									Actor actor;
									int slot;
									if (actorId == GameScreen.player.id) {
										actor = GameScreen.player;
										GameScreen.setHeroEffect((byte) (state >> 16));
										GameScreen.heroDefending = defending;
										slot = 0;
									} else {
										// Other allies get a new actor made with the player's
										// appearance and take slot 1, then slot 2.
										actor = new Actor(GameScreen.player.appearance, (short) 0, (short) 0);
										if (GameScreen.battle.allies[1] == null) {
											slot = 1;
										} else {
											slot = 2;
										}
									}
									if (actor != GameScreen.player) {
										actor.name = actorName;
										actor.gender = (byte) gender;
									}
									actor.id = actorId;
									actor.x = x;
									actor.targetX = x;
									actor.y = y;
									actor.targetY = y;
									actor.stats[4] = hp;
									actor.stats[5] = mp;
									actor.status = state & 0xff;
									Actor pet;
									if (petType < 0) {
										pet = null;
									} else {
										if (slot == 0) {
											if (GameScreen.player.pet == null) {
												pet = null;
											} else {
												pet = GameScreen.player.pet;
											}
										} else {
											pet = new Actor(actor, petType, 0, 0, petName);
										}
										if (pet != null) {
											pet.x = petX;
											pet.targetX = petX;
											pet.y = petY;
											pet.targetY = petY;
											pet.stats[4] = petHp;
											pet.stats[5] = petMp;
											if (actorId == GameScreen.player.id) {
												GameScreen.setPetEffect((byte) (petState >> 16));
												GameScreen.petDefending = petDefending;
											}
											pet.status = petState & 0xff;
										}
									}
									GameScreen.battle.allies[slot] = actor;
									GameScreen.battle.allyPets[slot] = pet;
									actor.setAction((byte) 2);
									if (pet != null) {
										pet.setAction((byte) 2);
									}
									if (slot == 0) {
										actor.setFacing((byte) 2);
										if (pet != null) {
											pet.setFacing((byte) 2);
										}
									} else if (slot == 1) {
										actor.setFacing((byte) 1);
										if (pet != null) {
											pet.setFacing((byte) 1);
										}
									} else {
										actor.setFacing((byte) 3);
										if (pet != null) {
											pet.setFacing((byte) 3);
										}
									}
								} else {
									int slot;
									// Enemies fill the first empty slot from 0 upward.
									if (GameScreen.battle.enemies[0] == null) {
										slot = 0;
									} else if (GameScreen.battle.enemies[1] == null) {
										slot = 1;
									} else {
										slot = 2;
									}
									Actor enemy;
									(enemy = new Actor(x, y, hp, mp, gender, actorName)).slot = 0;
									enemy.status = state & 0xff;
									Actor pet = null;
									if (petType >= 0) {
										pet = new Actor(enemy, petType, 0, 0, petName);
										pet.x = petX;
										pet.targetX = petX;
										pet.y = petY;
										pet.targetY = petY;
										pet.stats[4] = petHp;
										pet.stats[5] = petMp;
										pet.status = petState & 0xff;
									}
									GameScreen.battle.enemies[slot] = enemy;
									GameScreen.battle.enemyPets[slot] = pet;
									if (pet != null) {
										pet.setAction((byte) 3);
									}
									if (slot == 0) {
										enemy.setFacing((byte) 2);
										if (pet != null) {
											pet.setFacing((byte) 2);
										}
									} else if (slot == 1) {
										enemy.setFacing((byte) 1);
										if (pet != null) {
											pet.setFacing((byte) 1);
										}
									} else {
										enemy.setFacing((byte) 3);
										if (pet != null) {
											pet.setFacing((byte) 3);
										}
									}
								}
							}
							ownSide = ownSide == 0 ? 1 : 0;
						}
						Actor[] allies = new Actor[3];
						Actor[] allyPets = new Actor[3];
						// Same reordering as command 49: the allies follow the order of ownIds.
						for (int n = 0; n < ownIds.length && n < allies.length; n++) {
							for (int m = 0; m < 3; m++) {
								if (GameScreen.battle.allies[m] != null && GameScreen.battle.allies[m].id == ownIds[n]) {
									allies[n] = GameScreen.battle.allies[m];
									allyPets[n] = GameScreen.battle.allyPets[m];
								}
							}
						}
						GameScreen.battle.allies = allies;
						GameScreen.battle.allyPets = allyPets;
						// The battle is marked and started and the screen cleared before the
						// waiter is released, so a waiter sees the battle already running.
						GameScreen.inBattle = true;
						closeMenus();
						GameScreen.battle.begin(GameScreen.opponentId);
						GameScreen.setScreen(null);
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
						Prompt message;
						(message = new Prompt(1000, 5, 2)).values[0] = packet.readInt();
						message.texts[0] = packet.readString();
						message.values[1] = packet.readInt();
						message.texts[1] = packet.readString();
						int senderId = message.values[0];
						// Messages from senders in blockList are dropped without any other effect.
						if (GameScreen.blockList.get(new Integer(senderId)) == null) {
							// Any non-negative channel code is replaced by -8.
							if (message.values[1] >= 0) {
								message.values[1] = -8;
							}
							String sender;
							// For code -8, senders other than the player and the system sender go
							// into recentContacts, which keeps up to five unique names with the
							// newest last: an existing name moves to the end, and a sixth name
							// pushes out index 0.
							if (message.values[1] == -8 && (!(sender = message.texts[0]).equals(GameScreen.player.name)
									&& !sender.equals("\u7cfb\u7edf"))) {
								if (GameScreen.recentContacts.contains(sender)) {
									GameScreen.recentContacts.removeElement(sender);
								} else if (GameScreen.recentContacts.size() == 5) {
									GameScreen.recentContacts.removeElementAt(0);
								}
								GameScreen.recentContacts.addElement(sender);
							}
							// channel codes are negative: -1 is the first channel
							int channel = -message.values[1] - 1;
							if (channel < 0 || channel >= GameScreen.channelKinds.length
									|| channel >= GameScreen.channelColors.length
									|| channel >= GameScreen.channelPrefixes.length) {
								continue;
							}
							message.values[2] = GameScreen.channelKinds[channel];
							message.values[3] = GameScreen.channelColors[channel];
							message.texts[0] = GameScreen.channelPrefixes[channel] + message.texts[0];
							message.values[4] = 0;
							// Kind 1 goes to the public list; kind 2 goes to the private list and
							// sets notify flag 1; other kinds are formatted and then dropped.
							if (message.values[2] == 1) {
								GameScreen.addMessage(GameScreen.publicMessages, message);
								continue;
							}
							if (message.values[2] == 2) {
								GameScreen.addMessage(GameScreen.privateMessages, message);
								GameScreen.notifyFlags[1] = 1;
							}
						}
						continue;
					}
				case 78:
					// Both branches start the role download: loadToken 21 when reselecting, 16
					// otherwise.
					if (reselecting) {
						screen.loadToken = 21;
						screen.thread = null;
					} else {
						screen.loadToken = 16;
						screen.thread = null;
					}
					screen.text = "\u6b63\u5728\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f";
					continue;
				case 79:
					{
						// Only a zero status applies the change; attribute is a 1-based index, and
						// the amount is added to that attribute and taken from freePoints before
						// the stats are recomputed.
						if (packet.readByte() == 0) {
							byte attribute = packet.readByte();
							short amount = packet.readShort();
							if (attribute >= 1 && attribute <= Actor.attributes.length) {
								Actor.attributes[attribute - 1] += amount;
								Actor.freePoints -= amount;
								GameScreen.player.updateStats();
							}
						}
						continue;
					}
				case 82:
					{
						GameScreen.showMessage(packet.readString(), (byte) 10);
						if (pendingCommand != null && pendingCommand[0] == packet.serial) {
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
											Vector read = GameScreen.player.readGoods(stream);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 2:
										{
											Vector read = GameScreen.player.readItems(stream, true);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 3:
										{
											Vector read = GameScreen.player.readEquips(stream, true);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 4:
										{
											Vector read = GameScreen.player.readPetItems(stream, true);
											for (int m = 0; m < read.size(); m++) {
												gained.addElement(read.elementAt(m));
											}
											break;
										}
									case 5:
										{
											Vector read = GameScreen.player.readSkills(stream, true);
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
												for (int k = 0; k < Actor.bagItems.size(); k++) {
													Item item;
													if ((item = (Item) Actor.bagItems.elementAt(k)).templateId == templateId
															&& item.instanceId == instanceId) {
														removed = item;
														break;
													}
												}
												if (removed != null) {
													Actor.bagItems.removeElement(removed);
												}
											}
											break;
										}
									case 8:
										{
											Vector read = GameScreen.player.readPets(stream);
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
												Actor pet;
												// Each pet id is taken from the pet table, and the
												// active pet is cleared if it is the one leaving;
												// the message is shown only when the pet was known.
												if ((pet = Actor.findPet(petId = stream.readInt())) != null) {
													GameScreen.showMessage("\u4f60\u7684\u5ba0\u7269\uff1a" + pet.name
															+ " \u79bb\u5f00\u4f60\u4e86", (byte) 5);
												}
												Actor.pets.remove(new Integer(petId));
												if (GameScreen.player.pet != null && GameScreen.player.pet.petId == petId) {
													GameScreen.player.pet = null;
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
												(changed = new Item((byte) 3)).templateId = stream.readInt();
												changed.instanceId = stream.readInt();
												changed.count = stream.readShort();
												Item owned;
												if ((owned = Actor.findItem(changed, false)) != null) {
													owned.count = changed.count;
													owned.highlight = 0;
												}
											}
											if (GameScreen.battleId < 0) {
												GameScreen.player.updateStats();
											}
											break;
										}
									case 11:
										{
											byte boundCount = stream.readByte();
											for (int m = 0; m < boundCount; m++) {
												int templateId = stream.readInt();
												int instanceId = stream.readInt();
												for (int k = 0; k < Actor.bagItems.size(); k++) {
													Item item;
													if ((item = (Item) Actor.bagItems.elementAt(k)) != null
															&& item.templateId == templateId && item.instanceId == instanceId) {
														item.bound = true;
													}
												}
												// Binding is applied to matching bag items and to
												// equipped items whose slot is not -1.
												for (int k = 0; k < Actor.equipment.length; k++) {
													if (Actor.equipment[k] != null && Actor.equipment[k].slot != -1
															&& Actor.equipment[k].templateId == templateId
															&& Actor.equipment[k].instanceId == instanceId) {
														Actor.equipment[k].bound = true;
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
								Prompt prompt;
								(prompt = new Prompt(4, 1, 0)).values[0] = 10000;
								prompt.items = gainedItems;
								GameScreen.showPrompt(prompt);
							}
						} catch (IOException e) {}
						// The waiter is released as a success only when a menu is open, the
						// waiting command is not 30011 and the serial is still pending.
						if (menuOpen && waitingCommand != 30011 && pendingRequests.containsKey(serial)) {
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
						// Item.pendingDescriptions, and the item is then marked with loadState 1.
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
									int key = packet.serial;
									Item item;
									if ((item = (Item) Item.pendingDescriptions.remove(new Integer(key))) != null) {
										item.description = description;
										item.loadState = 1;
									}
									continue;
								}
						}
					}
				case 108:
					{
						// Result code, an ignored short and a success flag are passed to
						// requestTracker with this serial.
						short result = packet.readShort();
						packet.readShort();
						boolean success = packet.readBoolean();
						GameScreen.requestTracker.onResult(result, packet.serial, success);
						continue;
					}
				case 110:
					{
						packet.readInt();
						// Shop setup: the cost is taken from money and a message shows the shop
						// name and cost.
						String shopName = packet.readString();
						int cost = packet.readInt();
						Actor.money -= cost;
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
}
