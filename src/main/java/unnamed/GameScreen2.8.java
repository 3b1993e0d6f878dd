/*
 * Static drawing helpers for a MIDP screen: text with a one-pixel drop shadow, small icons from a
 * lazily loaded sprite, bordered panels, filled boxes and a popup menu that sizes itself. drawMenu
 * is the main path. It measures its mixed entries (String, Item, or Object[] group parts) to size
 * the box, then places and clamps it on the screen. It then calls drawBox and draws each row, an
 * optional avatar and the corner icons through drawIcon. The icon sprite is cached in the static
 * frame by getIcons. drawPanel uses the corners sprite and the colors array, so both must be set
 * before it runs.
 */
package unnamed;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2
  implements Runnable, CommandListener
{
  
  public static final Font font;
  public static final int fontHeight;
  /**
   * Width of one wide glyph in font; drawMenu rounds menu widths to whole multiples of it.
   */
  public static final int cjkCharWidth = font.charWidth('白');

  int pageIndex2;
  public String statusText = "";
  public int menuIndex;
  /**
   * Icon sprite cache shared by getIcons, drawIcon, drawBox and drawMenu.
   */
  private static Sprite frame;
  public byte flag;
  public static final int[] colors;
  private static String[] items;
  private static int scrollOffset;
  private int battleState;
  /**
   * Sprite whose frames 0 to 3 drawPanel places at the top-left, top-right, bottom-left and
   * bottom-right corners.
   */
  public static Sprite corners;

  public static void drawText(Graphics graphics,
      String text, int x, int y, boolean highlight) {
    // Highlighted text is yellow and normal text is white; both get a shadow from drawShadowedText
    // because they are bright.
    int mainColor = highlight ? 0x00FFFF00 : 0x00FFFFFF;
    drawShadowedText(graphics, text, x, y, Graphics.LEFT | Graphics.TOP,
        mainColor);
  }

  public static void drawShadowedText(Graphics graphics,
      String text, int x, int y, int anchor, int color) {
    graphics.setFont(font);
    // The black shadow is drawn only when some channel is bright enough to stand out from it: blue
    // or green above 80, or red above 10. For 0xFFFFFF the shadow is drawn; for 0x000000 only the
    // text is drawn. The shadow goes first, one pixel down and right, so the main text covers it.
    if ((color & 0xff) > 80 ||
        (color >> 8 & 0xff) > 80 ||
        (color >> 16 & 0xff) > 10) {
      graphics.setColor(0);
      graphics.drawString(text, x + 1, y + 1, anchor);
    }
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  private static void drawTextSimple(Graphics graphics,
      String text, int x, int y, boolean shadow) {
    drawText(graphics, text, x, y, shadow);
  }

  public final void drawEdges(Graphics graphics,
      byte padding, boolean force) {
    // Nothing is drawn while flag is nonzero unless force is set.
    if (!force && this.flag != 0)
      return;
    // Bit 1 selects the bottom-left corner and bit 2 the bottom-right corner, each inset 9 pixels.
    // The whole padding value is also used as the frame index, so padding 3 draws frame 3 at both
    // corners.
    if ((padding & 1) != 0)
      drawIcon(graphics, padding, 0, GameScreen.screenHeight - 9);
    if ((padding & 2) != 0)
      drawIcon(graphics, padding,
          GameScreen.screenWidth - 9, GameScreen.screenHeight - 9);
  }

  public static void drawIcon(Graphics graphics,
      byte index, int x, int y) {
    frame = getIcons();
    frame.drawFrame(graphics, index, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static Sprite getIcons() {
    // The sprite is loaded on first use only. A failed load is swallowed, which leaves frame null
    // so the next call tries again.
    if (frame == null)
      try {
        frame = GameScreen.loadSprite("t");
      } catch (Exception e) {
      }
    return frame;
  }

  private static void drawLines(Graphics graphics) {
    for (int i = 0; i < items.length; i++)
      font.stringWidth(items[i]);
    // Draws the shared items list at the shared scrollOffset through GameScreen.drawMenu.
    GameScreen.drawMenu(graphics, items, -1, -1,
        scrollOffset, 0);
  }

  public static void drawPanel(Graphics graphics,
      int x, int y, int width, int height,
      boolean grayFill, int fillColor) {
    // The caller's clip is saved here and restored at the end. Clipping to the panel keeps its
    // border lines and corner frames inside the rectangle.
    int originalClipX = graphics.getClipX();
    int originalClipY = graphics.getClipY();
    int originalClipWidth = graphics.getClipWidth();
    int originalClipHeight = graphics.getClipHeight();
    graphics.setClip(x, y, width, height);
    if (grayFill) {
      graphics.setColor(fillColor);
      // The fill is inset by 2 pixels on each side so it sits inside the three-line border drawn
      // below.
      graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
    }
    // Draws three nested border rings, one per colors entry, each ring i pixels further inward.
    // Horizontal lines stop getBlue(0) pixels short of each end and vertical lines stop
    // getAlpha(0) pixels short, leaving room for the corner frames.
    for (int i = 0; i < 3; i++) {
      graphics.setColor(colors[i]);
      graphics.drawLine(x + corners.getBlue(0), y + i,
          x + width - corners.getBlue(0), y + i);
      graphics.drawLine(x + i, y + corners.getAlpha(0),
          x + i, y + height - corners.getAlpha(0));
      graphics.drawLine(x + corners.getBlue(0), y + height - i,
          x + width - corners.getBlue(0), y + height - i);
      graphics.drawLine(x + width - i,
          y + corners.getAlpha(0), x + width - i, y + height -
              corners.getAlpha(0));
    }
    // The anchors are Graphics LEFT|TOP, RIGHT|TOP, LEFT|BOTTOM and RIGHT|BOTTOM, so each corner
    // frame lies inside the rectangle at its own corner.
    corners.drawFrame(graphics, 0, x, y, 4 | 16);
    corners.drawFrame(graphics, 1, x + width, y, 8 | 16);
    corners.drawFrame(graphics, 2, x, y + height, 4 | 32);
    corners.drawFrame(graphics, 3, x + width, y + height, 8 | 32);
    graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
  }

  public static void drawBox(Graphics graphics,
      int x, int y, int w, int h, boolean drawCornerIcon) {
    graphics.setColor(0);
    // drawRect covers w+1 by h+1 pixels, so the fill starting at x+1, y+1 with size w-1 by h-1
    // exactly fills the inside of the outline.
    graphics.drawRect(x, y, w, h);
    graphics.setColor(16777185);
    graphics.setColor(16777142);
    graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
    if (drawCornerIcon) {
      // A gray divider is drawn getAlpha(0)+3 pixels above the bottom, setting apart the strip
      // where drawMenu places the icons.
      graphics.setColor(8947848);
      graphics.drawLine(x + 1, y + h - getIcons().getAlpha(0) - 3,
          x + w - 1, y + h - getIcons().getAlpha(0) - 3);
    }
  }

  public static void drawMenu(Graphics graphics, int menuX, int menuY,
      Object[] menuItems, Hashtable colorMap, Sprite avatar, int box_type) {

    int maxDisplayWidth = 0;
    // First pass: finds the widest row. An Object[] entry holds an Integer group at index 0 and
    // its text at index 2.
    for (int i = 0; i < menuItems.length; i++) {
      if (menuItems[i] instanceof String) {
        if (font.stringWidth((String) menuItems[i]) >
            maxDisplayWidth)
          maxDisplayWidth = font.stringWidth((String) menuItems[i]);
      } else if (menuItems[i] instanceof Item) {
        Item currentItem = (Item) menuItems[i];
        int itemWidth = font.stringWidth(
            currentItem.getDisplayName(true, GameScreen.screenWidth));
        if (itemWidth > maxDisplayWidth)
          maxDisplayWidth = itemWidth;
      } else if (menuItems[i] instanceof Object[]) {
        // entries of the same group (index 0) share one row
        Object[] currentItemData = (Object[]) menuItems[i];
        int currentLineWidth =
            font.stringWidth((String) currentItemData[2]);
        Object[] nextItemData;
        int groupNumber = ((Integer) currentItemData[0]).intValue();
        // Adds the widths of the other entries in the same group. An entry whose text equals the
        // current text is skipped, so repeated text in a group is counted only once.
        for (int j = 0; j < menuItems.length; j++) {
          if (menuItems[j] instanceof Object[] &&
              ((Integer) (nextItemData =
                  (Object[]) menuItems[j])[0]).intValue() == groupNumber &&
              !nextItemData[2].equals(currentItemData[2]))
            currentLineWidth +=
                font.stringWidth((String) nextItemData[2]);
        }
        if (currentLineWidth > maxDisplayWidth) {
          maxDisplayWidth = currentLineWidth;
        }
      }
    }
    if (maxDisplayWidth > GameScreen.screenWidth - 10)
      maxDisplayWidth = GameScreen.screenWidth - 10;
    // Always adds one extra unit. For example, with a glyph width of 12, a row of 50 pixels gives
    // 50/12+1 = 5 units, so the box is 5*12+8 = 68 pixels wide. A row of exactly 48 pixels also
    // gives 5 units.
    int totalLineCount = maxDisplayWidth / cjkCharWidth + 1;
    int finalMenuWidth = totalLineCount * cjkCharWidth + 2 + 6;
    int totalDisplayLines = 0;
    Object[] lineData;
    int lastGroup = -1;
    // Counts the rows. Each String or Item entry is one row. A run of Object[] entries with the
    // same group is one row, and a new row starts only when the group changes. For example, [g1,
    // g1, "x", g2] gives 3 rows.
    for (int i = 0; i < menuItems.length; i++) {
      if (menuItems[i] instanceof Object[]) {
        lineData = (Object[]) menuItems[i];
        int currentGroup = ((Integer) lineData[0]).intValue();
        if (lastGroup != currentGroup) {
          totalDisplayLines++;
          lastGroup = currentGroup;
        }
      } else {
        totalDisplayLines++;
      }
    }
    int finalMenuHeight = totalDisplayLines * fontHeight +
        2 + 2;
    // Any box_type adds a strip for the icons at the bottom.
    if (box_type != 0)
      finalMenuHeight += getIcons().getAlpha(0);
    if (avatar != null) {
      finalMenuWidth += avatar.getBlue(0) + 4;
      // Grows the height one text row at a time until the avatar, an icon and 4 pixels of padding
      // fit. For example, with fontHeight 14, a height of 32 and a need of 50, the height goes to
      // 46 and then 60.
      if (avatar.getAlpha(0) + 2 + getIcons().getAlpha(0) +
          2 > finalMenuHeight)
        for (;
             avatar.getAlpha(0) + 2 +
                 getIcons().getAlpha(0) + 2 >
                 finalMenuHeight;
             finalMenuHeight += fontHeight) {
        }
    }
    // A value of -1 centers the menu on that axis.
    if (menuX == -1)
      menuX = (GameScreen.screenWidth - finalMenuWidth) / 2;
    if (menuY == -1)
      menuY = (GameScreen.screenHeight - finalMenuHeight) / 2;
    if (menuX + finalMenuWidth > GameScreen.screenWidth)
      menuX = GameScreen.screenWidth - finalMenuWidth;
    if (menuY + finalMenuHeight > GameScreen.screenHeight)
      menuY = GameScreen.screenHeight - finalMenuHeight;

    // When the box reaches the right edge, the width shrinks so that drawRect's extra right column
    // stays on the screen.
    if (menuX + finalMenuWidth >= GameScreen.screenWidth)
      finalMenuWidth = GameScreen.screenWidth - menuX - 1;
    // Negative positions are clamped after the right and bottom clamps, so a menu larger than the
    // screen is pinned to the top-left.
    if (menuX < 0)
      menuX = 0;
    if (menuY < 0)
      menuY = 0;
    if (box_type != 0) {
      drawBox(graphics, menuX, menuY,
          finalMenuWidth, finalMenuHeight, true);
    } else {
      drawBox(graphics, menuX, menuY,
          finalMenuWidth, finalMenuHeight, false);
    }
    int lastDrawnGroupNum = -1;
    int displayRowCounter = 0;
    int displayColumnCounter = 0;
    Integer textColorInteger;
    int screenX = menuX + 3;
    int screenY = menuY + 1;
    for (int i = 0; i < menuItems.length; i++) {
      int textColor;
      // colorMap is keyed by the entry index as an Integer. A missing map or a missing key gives
      // 0, and entries with color 0 are drawn plainly without GameScreen.drawText.
      if (colorMap != null)
        if ((textColorInteger = (Integer) colorMap.get(
            new Integer(i))) == null) {
          textColor = 0;
        } else {
          textColor = textColorInteger.intValue();
        }
      else
        textColor = 0;
      graphics.setColor(textColor);
      graphics.setFont(font);
      if (avatar == null) {
        if (menuItems[i] instanceof String) {
          if (textColor != 0) {
            GameScreen.drawText(graphics, (String) menuItems[i],
                screenX, screenY + displayRowCounter * fontHeight,
                Graphics.TOP | Graphics.LEFT, textColor);
          } else {
            graphics.drawString((String) menuItems[i],
                screenX, screenY + displayRowCounter * fontHeight,
                Graphics.TOP | Graphics.LEFT);
          }
          displayRowCounter++;
        } else if (menuItems[i] instanceof Object[]) {

          lineData = (Object[]) menuItems[i];
          int currentGroupNum =
              ((Integer) lineData[0]).intValue();
          // Moves to a new row when the group changes, matching the row count used for the height.
          if (lastDrawnGroupNum == -1) {
            lastDrawnGroupNum = currentGroupNum;
          } else if (currentGroupNum != lastDrawnGroupNum) {
            displayRowCounter++;
            lastDrawnGroupNum = currentGroupNum;
          }
          GameScreen.drawColoredLine(graphics, lineData, font,
              screenX, screenY, displayRowCounter, textColor);

          // After a group entry, the row moves on only if the next entry is not a group part. Two
          // groups in a row are separated by the group-change check instead.
          if (i < menuItems.length - 1)
            if (!(menuItems[i + 1] instanceof Object[]))
              displayRowCounter++;
        } else if (menuItems[i] instanceof Item) {
          Item currentItem = (Item) menuItems[i];
          boolean isAvailableBonus = true;
          // An item whose bonus equals 1 is drawn with the isAvailableBonus flag turned off.
          if (currentItem.bonus == 1)
            isAvailableBonus = false;
          currentItem.drawItem(graphics, screenX,
              screenY + displayRowCounter * fontHeight,
              isAvailableBonus, false, finalMenuWidth, false);
          displayRowCounter++;
        }
      } else if (menuItems[i] instanceof String) {
        // With an avatar, text starts getBlue(0)+2 pixels from the box edge so it clears the
        // avatar. Strings here use only setColor and never GameScreen.drawText.
        graphics.drawString((String) menuItems[i],
            menuX + avatar.getBlue(0) + 2, screenY +
                displayRowCounter * fontHeight,
            Graphics.TOP | Graphics.LEFT);
        displayRowCounter++;
      } else if (menuItems[i] instanceof Object[]) {
        lineData = (Object[]) menuItems[i];
        int currentGroupNum =
            ((Integer) lineData[0]).intValue();
        if (lastDrawnGroupNum == -1) {
          lastDrawnGroupNum = currentGroupNum;
        } else if (currentGroupNum != lastDrawnGroupNum) {
          displayRowCounter++;
          lastDrawnGroupNum = currentGroupNum;
        }
        GameScreen.drawColoredLine(graphics, lineData, font,
            menuX + avatar.getBlue(0) + 2, screenY,
            displayRowCounter, textColor);
        if (i < menuItems.length - 1)
          if (!(menuItems[i + 1] instanceof Object[]))
            displayRowCounter++;
      } else if (menuItems[i] instanceof Item) {
        Item currentItem = (Item) menuItems[i];
        boolean isAvailableBonus = true;
        if (currentItem.bonus == 1)
          isAvailableBonus = false;
        currentItem.drawItem(graphics, menuX + avatar.getBlue(0) + 2,
            screenY + displayRowCounter * fontHeight,
            isAvailableBonus, false,
            finalMenuWidth, false);
        displayRowCounter++;
      }
    }
    // The anchor 4|2 is LEFT|VCENTER, so the avatar is centered vertically on the box's left side.
    if (avatar != null)
      avatar.drawFrame(graphics, 0, menuX + 2,
          menuY + finalMenuHeight / 2, 4 | 2);
    // box_type bits: 1 draws icon frame 0 at the bottom-left, 2 draws frame 1 at the bottom-right,
    // and 4 draws frame 5 at the bottom-left.
    if ((box_type & 0x1) != 0)
      drawIcon(graphics, (byte) 0, menuX + 2,
          menuY + finalMenuHeight - getIcons().getAlpha(0) - 1);
    if ((box_type & 0x2) != 0)
      drawIcon(graphics, (byte) 1,
          menuX + finalMenuWidth - getIcons().getBlue(0) - 2,
          menuY + finalMenuHeight - getIcons().getAlpha(0) - 1);
    // lastTime/5 % 2 shifted left by 2 gives 0 or 4, so frame 5 moves up by 4 pixels every other
    // step of 5 time units.
    if ((box_type & 0x4) != 0)
      drawIcon(graphics, (byte) 5, menuX + 2, menuY +
          finalMenuHeight - getIcons().getAlpha(5) - 1 -
          ((int) (GameScreen.lastTime / 5L % 2L) << 2));
  }

	/**
	 * The unchecked cast to T lets a checked Throwable be thrown without declaring it. Returning
	 * RuntimeException lets callers write throw sneakyThrow(t).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
