/*
 * Draws the inventory screen and a tabbed info panel, and runs the client side of the server link:
 * it connects, keeps one shared connection and builds request packets. Painting reads shared
 * static state held by GameScreen and Combatant, plus this class's selection fields, which the
 * input code sets elsewhere. Connecting must happen first: connectToServer picks an address and
 * openConnection waits on a helper instance's thread, then publishes activeConnection. Every send
 * method then goes through that connection, either via sendPacket or directly. Each returns the
 * packet's requestId so replies can be matched, or -1 when building the packet throws.
 */
package unnamed;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Runnable, CommandListener
{

	/*
	 * 常用字体元素
	 */
	public static final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static final int fontHeight = font.getHeight();
	public static final int lineHeight = fontHeight;
	public static final int ROW_LIMIT;
	public static final int headerHeight;

	/**
	 * Unused by the painting methods shown here.
	 */
	Image backgroundImage = null;

	/**
	 * Server address chosen last; null means connectToServer tries every entry of dataNames in
	 * order.
	 */
	private static String connectInfo;
	public static boolean active;

	String[] labels = null;

	public static final String[] optionLabels;

	int pageIndex2;

	/*
	 * 主选单列表
	 */
	public static final String[] menuLabels;

	static final String[][] helpTexts;

	public byte screenType;
	public int menuIndex;
	int fieldIndex;
	public static String title;
	int itemCount;

	private static String[] dataNames;

	/*
	 * 数据流数据交换区、IO数据流
	 */
	private boolean connecting = false;
	/**
	 * connectFailed, connected2 and connection are the per-attempt result slots of the helper
	 * instance made in openConnection; the polling loop there reads the two flags.
	 */
	private boolean connectFailed;
	private boolean connected2;
	private ServerConnection connection;
	private String address;

	/**
	 * Single shared link used by every send method; null means offline, and sendPacket then drops
	 * packets silently.
	 */
	public static ServerConnection activeConnection;

	public static String account;
	public static String accountPassword;
	public static String charName;
	private static String appId;
	private static String fallbackUrl;
	private static String aboutSuffix;

	public static final int[] colors;

	private static boolean active2;
	public static int tabIndex;

	private static String currentHint;
	public static String[] helpTexts2;
	private static int offsetX;
	private static int[] intValues;

	private static boolean inverted;
	public static int scoreValue;
	public static int hpValue;
	public static boolean isPvp;

	private static int focusIndex;
	private static int color;
	private static int animStep;
	private static int frameCount;
	private static int originX;

	private static int menuOffset;
	private static int bgColor;
	private static int cellCount;
	private static int[][] cells;

	public static boolean hasShadow;

	private static boolean isListLoaded;
	/**
	 * Maps a request id to itself for packets sent by sendItemTable; isListLoaded is raised at the
	 * same time.
	 */
	private static Hashtable listCache;

	private static boolean inviteReady;
	/**
	 * Same id-to-id bookkeeping for sendRequest, with inviteReady as its flag.
	 */
	private static Hashtable cacheMap;

	private static final String[] tabLabels;

	private boolean expanded = false;
	private boolean isTitleVisible = false;
	private boolean confirming = false;
	private boolean numberInputMode;
	/**
	 * Selected inventory tab, 0 to 2; indexes tabLabels and picks the list in getActiveList.
	 */
	private byte alignMode = 0;
	/**
	 * Index of the highlighted row in the active list; paintList resets it to 0 when it falls past
	 * the end.
	 */
	private byte anchorMode = 0;
	/**
	 * Highlighted entry passed to GameScreen.drawMenu for the action popup.
	 */
	private byte fillMode = 0;
	/**
	 * First visible list row; paintList recomputes it each frame so the highlighted row stays on
	 * screen.
	 */
	private byte paintMode = 0;
	private Object[] actionList = null;

	/**
	 * barHeight only sets how many digits the number popup shows; barX is the value split into
	 * them and barY is the index of the selected digit.
	 */
	private static int barHeight;
	private static int barX;
	private static int barY;
	private static final int digitWidth;
	private static final int digitHeight;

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
		GameScreen.drawOutlinedText( g, "背包", 8, 3, 20, 16777215, 0 );
		int nwidth = font.stringWidth( "金币：" + Combatant.gold );
		int nX = GameScreen.screenWidth - ( nwidth + 8 );
		GameScreen.drawOutlinedText( g, "金币：" + Combatant.gold, nX, 3, 20, 16777215, 0 );
		int nTabY = nHeaderHeight + 2;
		drawPanel( g, 0, nTabY, 32 + font.stringWidth( tabLabels[this.alignMode] ), nHeaderHeight, false, 0 );
		GameScreen.drawOutlinedText( g, tabLabels[this.alignMode], 8, nTabY + 3 + ( lineHeight - fontHeight ) / 2, 20, 0xFF0000, 16777215 );

		// Builds text such as "12/30(60)" from the item count, capacity and maximum capacity.
		String a = new StringBuffer().append( c.countItems() ).append( "/" ).append( Combatant.capacity ).append( "(" ).append( Combatant.maxCapacity ).append( ")" ).toString();
		GameScreen.drawOutlinedText( g, a, GameScreen.screenWidth - font.stringWidth( a ) - 8, nTabY, 20, 16777215, 0 );
		int nListPos = nTabY + ( nHeaderHeight + 2 );
		int nY = nListPos + 3;
		Vector list = getActiveList();
		// A tab switch can leave the selection past the end of a shorter list, so it snaps back to
		// the top; an empty list also gives 0.
		if ( this.anchorMode >= list.size() )
		{
			this.anchorMode = 0;
		}
		// Rows that fit below the tab bar; integer division drops any partial row.
		int nRowsInListPage = ( GameScreen.screenHeight - nListPos ) / lineHeight;

		// Keeps the selection inside the visible window. With 5 rows, paintMode 0 and anchorMode
		// 7, 7 > 0+5-1, so paintMode becomes 3 and rows 3 to 7 are drawn.
		if ( this.anchorMode == 0 )
		{
			this.paintMode = 0;
		}
		else if ( this.anchorMode > this.paintMode + nRowsInListPage - 1 )
		{
			this.paintMode = ( byte ) ( this.anchorMode - nRowsInListPage + 1 );
		}
		else if ( this.anchorMode < this.paintMode )
		{
			this.paintMode = this.anchorMode;
		}

		for ( int i = this.paintMode; i < this.paintMode + nRowsInListPage && i < list.size(); i++ )
		{
			Item item = ( Item ) list.elementAt( i );

			if ( i == this.anchorMode )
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

		if ( this.paintMode > 0 )
			nHeightOffset = true;

		if ( this.paintMode + nRowsInListPage < list.size() )
			nOffset = true;

		// 列表上下还有内容时绘制闪动的滚动箭头
		if ( nHeightOffset )
		{
			int x = GameScreen.screenWidth - 3 - GameScreen.cursorSprite.getBlue( 0 );
			// lastTime/5 % 2 flips between 0 and 1, so the arrow jumps 3 pixels every 5 ticks; the
			// down arrow moves the opposite way.
			int y = nListPos + 5 + ( int ) ( GameScreen.lastTime / 5L % 2L ) * 3;
			GameScreen.cursorSprite.drawFrame( g, 0, x, y, 20 );
		}

		if ( nOffset )
		{
			int x = GameScreen.screenWidth - 3 - GameScreen.cursorSprite.getBlue( 1 );
			int y = GameScreen.screenHeight - GameScreen.cursorSprite.getAlpha( 1 ) - 5 - ( int ) ( GameScreen.lastTime / 5L % 2L ) * 3;
			GameScreen.cursorSprite.drawFrame( g, 1, x, y, 20 );
		}

		int nRowOffset = nListPos;

		// The size check keeps elementAt from failing on an empty list.
		if ( ( this.expanded || this.isTitleVisible ) && list.size() > 0 )
		{
			Item item = ( Item ) list.elementAt( this.anchorMode );
			// In compare mode the tooltip shows the item equipped in the same slot, and only when
			// that slot holds real equipment (equipType not -1).
			if ( this.isTitleVisible && Combatant.slotItems[item.slot].equipType != -1 )
			{
				item = Combatant.slotItems[item.slot];
			}

			if ( this.expanded || this.isTitleVisible && Combatant.slotItems[item.slot].equipType != -1 )
			{
				int nTipY = nRowOffset + this.anchorMode * lineHeight + lineHeight / 2;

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

		if ( this.confirming )
		{
			// While confirming, either the digit-entry popup or the action menu covers the list,
			// depending on numberInputMode.
			if ( this.numberInputMode )
			{
				GameScreen2.paintNumberPopup( g );
			}
			else
			{
				// The menu scroll speed is set just before every popup menu draw.
				GameScreen.scrollSpeed = 12;
				GameScreen.drawMenu( g, this.actionList, -1, -1, this.fillMode, 0 );
			}
		}
	}

	private Vector getActiveList()
	{
		// alignMode 0 gives items, 1 pets and 2 equipment; any other value returns null, so
		// alignMode must stay within 0 to 2.
		Vector list = null;
		switch ( this.alignMode )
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
		// Draws nothing until active2 is set; before hasShadow is set, it shows only a black wait
		// screen.
		if ( active2 )
		{
			/*
			 * 游戏提示信息
			 */
			if ( !hasShadow )
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );

				drawMenu( g, -1, -1, new String[] { "请稍候..." }, null, null, 0 );
				return;
			}

			drawPanel( g, 0, 0, GameScreen.screenWidth, GameScreen2.headerHeight, true, colors[3] );

			if ( currentHint != null )
			{
				// In PvP the hint is clipped to the header and drawn from x = 16 - hpValue, so
				// raising hpValue scrolls it left. The old clip is restored afterwards.
				if ( GameScreen2.isPvp )
				{
					k = g.getClipX();
					l = g.getClipY();
					n = g.getClipWidth();
					n3 = g.getClipHeight();
					g.setClip( 8, 4, GameScreen.screenWidth - 10 - 6, GameScreen2.lineHeight );
					GameScreen.drawText( g, currentHint, 16 - GameScreen2.hpValue, 4, 20, GameScreen2.offsetX );
					g.setClip( k, l, n, n3 );
				}
				else
				{
					GameScreen.drawText( g, currentHint, GameScreen.screenWidth / 2, 4, 17, GameScreen2.offsetX );
				}
			}

			n = GameScreen2.headerHeight + 3;
			// Tab 0 is a line list. Each row gets its own clip, and only the focused row is filled
			// with the highlight colour and shifted left by scoreValue. intValues[j] supplies each
			// row's extra drawText argument, so it must be at least as long as helpTexts2.
			if ( tabIndex == 0 )
			{
				g.setColor( colors[4] );
				g.fillRect( 7, n + 2, GameScreen.screenWidth - 10 - 2, GameScreen.screenHeight - n - 5 - 2 );

				n += 4;

				if ( helpTexts2 != null )
				{
					k = g.getClipX();
					l = g.getClipY();
					n3 = g.getClipWidth();
					i = g.getClipHeight();
					int n4 = GameScreen.screenWidth - 10 - 6;
					for ( j = 0; j < helpTexts2.length; ++j )
					{
						g.setClip( 8, n, n4, GameScreen2.lineHeight );
						if ( j == GameScreen2.focusIndex )
						{
							g.setColor( GameScreen2.color );
							g.fillRect( 8, n, n4, GameScreen2.lineHeight );
							g.setClip( 8, n, n4, GameScreen2.lineHeight );
							GameScreen.drawText( g, helpTexts2[j], 12 - GameScreen2.scoreValue,
									n + ( GameScreen2.lineHeight - GameScreen2.fontHeight ) / 2, 20, GameScreen2.intValues[j] );
						}
						else
						{
							GameScreen.drawText( g, helpTexts2[j], 12, n + ( GameScreen2.lineHeight - GameScreen2.fontHeight ) / 2,
									20, GameScreen2.intValues[j] );
						}
						n += GameScreen2.lineHeight;
					}
					g.setClip( k, l, n3, i );
				}

				// The frame comes last so it covers row edges clipped against the fill.
				drawPanel( g, 5, GameScreen2.headerHeight + 3, GameScreen.screenWidth - 10, GameScreen.screenHeight
						- ( GameScreen2.headerHeight + 3 ) - 5, false, 0 );
			}
			else if ( tabIndex == 1 )
			{
				if ( helpTexts2 != null )
				{
					int width = GameScreen.screenWidth - 10;
					int height = GameScreen.screenHeight - n - 5;
					String[] ai = helpTexts2;
					// Tab 1 shows the text lines scrolled up by itemCount pixels inside a clipped
					// box, one font height per line.
					int scroll = this.itemCount;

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
			else if ( tabIndex == 2 )
			{
				drawPanel( g, 5, n, GameScreen.screenWidth - 10, GameScreen.screenHeight - n - 5,
						true, colors[4] );
				g.setColor( GameScreen2.bgColor );
				g.fillRect( GameScreen2.originX, GameScreen2.menuOffset, GameScreen2.animStep, GameScreen2.frameCount );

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
								( i - GameScreen2.font.getHeight() ) / 2, 17 );
					}
				}
			}

			if ( GameScreen2.inverted ) drawLines( g );

			drawEdges( g, ( byte ) 3, false );
		}
	}

	private static int[] splitDigits()
	{
		// Writes barX's decimal digits right to left into as many slots as barHeight has digits.
		// With barHeight 500 and barX 42 the result is [0,4,2].
		int n = GameScreen2.barX;
		int[] array = new int[String.valueOf( GameScreen2.barHeight ).length()];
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
		int l = String.valueOf( GameScreen2.barHeight ).length();
		// Popup width is one digitWidth per digit plus 8 pixels of padding, centred on screen.
		l = GameScreen2.digitWidth * l + 8;
		int n = GameScreen2.digitHeight;
		int i = ( GameScreen.screenWidth - l ) / 2;
		int nw = ( GameScreen.screenHeight - n ) / 2;

		drawPanel( g, i, nw, l, n, true, GameScreen2.colors[4] );

		for ( int j = 0; j < array.length; j++ )
		{
			GameScreen.drawText( g, String.valueOf( array[j] ), i + 4 + GameScreen2.digitWidth * j, nw + 12, 20,
					0xFFFFFF );
		}

		// A red box marks the digit at index barY. Arrows above and below it bob by 0 or 2 pixels
		// in opposite phase.
		g.setColor( 0xFF0000 );
		g.drawRect( i + 2 + GameScreen2.digitWidth * GameScreen2.barY, nw + 10, GameScreen2.digitWidth + 2,
				n - 20 );
		drawIcon( g, ( byte ) 2, i + 4 + GameScreen2.digitWidth * GameScreen2.barY, nw + 2 + ( ( ( int ) ( GameScreen.lastTime / 5L % 2L ) ) << 1 ) );
		drawIcon( g, ( byte ) 3, i + 4 + GameScreen2.digitWidth * GameScreen2.barY, nw + n - 10 + 2 + ( ( ( int ) ( 1L - GameScreen.lastTime / 5L % 2L ) ) << 1 ) );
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
					for ( int n = 0; n < dataNames.length; n++ )
					{
						GameScreen2.connectInfo = dataNames[n];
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
			throw rethrow( thrown );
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
			s.connected2 = false;
			s.connection = null;
			new Thread( s ).start();
			long time = System.currentTimeMillis();
			// Polls every 50 ms until either flag is set; after 15000 ms it marks the attempt
			// failed itself and the loop ends.
			while ( !s.connectFailed && !s.connected2 )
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
			if ( !s.connected2 )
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
			throw rethrow( thrown );
		}
	}

	public static void disconnect()
	{
		if ( GameScreen2.activeConnection != null )
		{
			ServerConnection g = GameScreen2.activeConnection;
			// The field is cleared before close2 runs, so later sendPacket calls skip the closing
			// link.
			GameScreen2.activeConnection = null;

			g.close2();
		}
	}

	public static void sendPacket( Packet p )
	{
		if ( GameScreen2.activeConnection != null )
		{
			ServerConnection g = GameScreen2.activeConnection;
			Packet d = p;

			g.send( d, true );
		}
	}

	private static int sendRequest( String string2 )
	{
		try
		{
			// The packet carries one string; its id is recorded in cacheMap and inviteReady is
			// raised.
			Packet packet = new Packet( ( byte ) ( -108 - 8 ) );

			packet.writeString( string2 );

			packet.finish();
			GameScreen2.sendPacket( packet );

			GameScreen2.inviteReady = true;
			GameScreen2.cacheMap.put( new Integer( packet.requestId ), new Integer( packet.requestId ) );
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

	private static int sendRegister( String string2 )
	{
		Packet packet = new Packet( ( byte ) 30 );
		try
		{
			packet.writeString( string2 );
			// The register, quick-login, login and credentials packets all carry the fixed version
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

	private static int sendQuickLogin( String username, String mobileChannel, String gameChannel )
	{
		Packet packet = new Packet( ( byte ) 1 );
		try
		{
			packet.writeString( username );
			packet.writeString( mobileChannel );
			packet.writeString( gameChannel );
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

	private static int sendCredentials()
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

	private static int sendAccountUpdate( String username, String password )
	{
		try
		{
			Packet packet = new Packet( ( byte ) 5 );

			packet.writeString( username );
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

	private static int sendStringInt( String string2, int action )
	{
		try
		{
			Packet packet = new Packet( ( byte ) 3 );

			packet.writeString( string2 );
			packet.writeByte( ( byte ) action );
			// Writes the string, the action truncated to a byte, then a zero int.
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

	private static int sendQuery( String q )
	{
		try
		{
			Packet packet = new Packet( ( byte ) 7 );
			packet.writeString( q );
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
			// Two ints per equipment slot, type then subtype, with -1,-1 for an empty or
			// non-equipment slot. The 18-entry array fits at most 9 slots.
			int[] itemTable = new int[18];
			for ( int n = 0; n < Combatant.slotItems.length; n++ )
			{
				if ( Combatant.slotItems[n] != null && Combatant.slotItems[n].equipType != -1 )
				{
					itemTable[n << 1] = Combatant.slotItems[n].type;
					itemTable[( n << 1 ) + 1] = Combatant.slotItems[n].subtype;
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

			GameScreen2.listCache.put( new Integer( packet.requestId ), new Integer( packet.requestId ) );
			GameScreen2.isListLoaded = true;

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
}
