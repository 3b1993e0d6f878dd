/*
 * Decodes a sprite definition from a stream and draws its frames as regions of one shared image.
 * read chooses one of three layouts from the first byte: layouts 1 and 3 store a cell index per
 * frame into a grid of equal cells, while layout 2 stores an explicit x, y, width and height per
 * frame. frameWidth, frameHeight and drawFrame all branch on the same layout value, so they expect
 * a Sprite produced by read with a known layout. Each frame also carries a flag byte whose low 3
 * bits become the drawRegion transform.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/** 精灵图, 就是图片*/
    private Image image;
    /**
     * 帧数据：layout 为 1 或 3 时为每帧的格子编号；
     * layout 为 2 时每帧 4 字节 (x, y, 宽, 高)
     */
    public byte[] frameData;
    /** 精灵帧数据/标志位数据，低 3 位为绘制变换*/
    public byte[] frameFlags;
    /** layout 为 2 时每帧可选的 4 个区域值，没有时为 null*/
    public short[][] frameRegions;
    /** 小方块的宽度*/
	public byte cellWidth;
	/** 小方块的高度*/
    public byte cellHeight;
    /** 精灵数据的布局类型 (1、2、3)*/
    public byte layout;
    /**
     * Sixteen RGB values; read looks them up with bits 3 to 6 of each frame's flag byte.
     */
    public static int[] PALETTE = new int[]{0x000000, 0x808080, 0xC0C0C0, 0xFFFFFF, 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x6FBBF9, 0xFF00FF, 0xFFFF80, 0x00FF80, 0x80FFFF, 0x8080FF, 0xFF0080, 0xFF8040 };

    // 返回帧的高度
    public final int frameHeight(int i)
    {
        if (layout == 1 || layout == 3)
            return this.cellHeight;
        // Layout 2 keeps 4 bytes per frame, so frame i's height is byte 4i+3 (frame 2 gives index
        // 11); masking with 0xFF reads it as 0-255 instead of a negative byte.
        return this.frameData[(i << 2) + 3] & 0xFF;
    }

    // 返回帧的宽度
    public final int frameWidth(int i)
    {
        if (layout == 1 || layout == 3)
            return this.cellWidth;
        // Width is byte 4i+2 of the frame's record, read unsigned the same way.
        return this.frameData[(i << 2) + 2] & 0xFF;
    }

    // 根据传入的帧编号绘制精灵对应图像，anchor 作为 drawRegion 的锚点参数
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor)
    {
        int frameLeft = 0;
        int frameTop = 0;
        // 小方块宽度
        byte regionWidth = 0;
        // 小方块高度
        byte regionHeight = 0;
        // Frame numbers are treated as unsigned 0-255, matching the unsigned frame count that read
        // stores.
        frame &= 0xFF;
        // 根据精灵类型获取小方块数据，获取贴图参数
        if (layout == 1 || layout == 3)
        {
            // Layouts 1 and 3 draw every frame at the fixed cell size.
            regionWidth = cellWidth;
            regionHeight = cellHeight;
            // The cell index becomes a grid position: with a 64-pixel-wide image and 16x16 cells
            // there are 4 columns, so cell 6 is row 1, column 2, giving left 32 and top 16.
            int gridColumns = image.getWidth() / cellWidth;
            int cellIndex = (frameData[frame] & 0xFF);
            
            int gridRow = cellIndex / gridColumns;
            int gridColumn = cellIndex % gridColumns;
            frameTop = gridRow * cellHeight;
            frameLeft = gridColumn * cellWidth;
        }
        else if (layout == 2)
        {
            // x and y come unsigned from the first two bytes of the frame's 4-byte record.
            frameLeft = this.frameData[frame << 2] & 0xFF;
            frameTop = this.frameData[(frame << 2) + 1] & 0xFF;
            // Width and height stay as raw bytes here and are masked to 0-255 in the drawRegion
            // call.
            regionWidth = this.frameData[(frame << 2) + 2];
            regionHeight = this.frameData[(frame << 2) + 3];
        }
        // 根据数据绘制精灵
        g.drawRegion(this.image, frameLeft, frameTop, regionWidth & 0xFF, regionHeight & 0xFF, frameFlags[frame] & 0x07, x, y, anchor);
    }

    public static Sprite read(Image image, DataInputStream stream, boolean flag) throws IOException
    {
        Sprite spriteInstance = new Sprite();
        // Stream order: layout byte, unsigned frame count, then layout-specific data.
        byte layout = stream.readByte();
        int numFrames = stream.readByte() & 0xff;
        
        byte[] frameFlags = null;
        byte[] frameData = new byte[numFrames];
        byte sWidth;
        byte sHeight;
        
        spriteInstance.layout = layout;
        // Layout 1: cell width and height, then 2 bytes per frame (cell index, flag byte).
        if (layout == 1)
        {
        	// 帧的宽度
        	sWidth = stream.readByte();
        	// 帧的高度
        	sHeight = stream.readByte();
            frameFlags = new byte[numFrames];
        	int[] frameColors = new int[numFrames];
            for (int i = 0; i < numFrames; i++)
            {
                // 帧数据
            	frameData[i] = stream.readByte();
            	// 标志位数据
                frameFlags[i] = stream.readByte();
                // 编号->PALETTE
                frameColors[i] = PALETTE[(frameFlags[i] >> 3) & 0x0f];
            }
        }
        else if (layout == 2)
        {
            // 每帧 4 字节的区域数据
            byte[] regions = new byte[numFrames << 2];
            frameFlags = new byte[numFrames];
            short[][] regionsList = new short[numFrames][4];
            // Layout 2 per frame: 4 rectangle bytes, a flag byte, then a marker byte.
            for (int i = 0; i < numFrames; i++)
            {
                regions[i << 2] = stream.readByte();
                regions[(i << 2) + 1] = stream.readByte();
                regions[(i << 2) + 2] = stream.readByte();
                regions[(i << 2) + 3] = stream.readByte();
                frameFlags[i] = stream.readByte();
                // Only a marker of exactly 1 is followed by 4 extra bytes; any other value leaves
                // that frame's row null.
                if (stream.readByte() == 1)
                {
                    for (int j = 0; j < 4; j++)
                    {
                        // Signed bytes, so each stored value ranges from -128 to 127.
                        regionsList[i][j] = stream.readByte();
                    }
                }
                else
                {
                    regionsList[i] = null;
                }
            }
            spriteInstance.image = image;
            spriteInstance.frameData = regions;
            spriteInstance.frameRegions = regionsList;
            spriteInstance.frameFlags = frameFlags;
            // Returns early because layout 2 has no cell size; cellWidth and cellHeight stay 0.
            return spriteInstance;
        }
        else if (layout == 3)
        {
            frameFlags = new byte[numFrames];
        	int[] frameColors = new int[numFrames];
            byte[] padding = new byte[numFrames];
            // 帧的宽度
        	sWidth = stream.readByte();
        	// 帧的高度
        	sHeight = stream.readByte();
            // Layout 3 reads the cell size first like layout 1, but each frame takes 3 bytes: a
            // cell index plus a 2-byte word.
            for (int i = 0; i < numFrames; i++)
            {
            	frameData[i] = stream.readByte();
            	// 2 字节：高 8 位为标志位数据，低 8 位未使用
            	short flagWord = stream.readShort();
                // The shift and byte cast keep the word's high 8 bits, e.g. 0x2A05 gives 0x2A.
                frameFlags[i] = (byte) (flagWord >> 8);
                // Shifting by 3 and masking with 0x0F keeps the index within 0-15 even for
                // negative flag bytes, e.g. flags 0x2A give 5.
                frameColors[i] = PALETTE[(frameFlags[i] >> 3) & 0x0f];
                padding[i] = (byte) flagWord;
            }
        }
        else
        {
            // 未知的布局类型：不设置图片与帧数据
            spriteInstance.frameFlags = frameFlags;
            // Unknown layout: the sprite has no image or frame data, and frameFlags is still null.
            return spriteInstance;
        }
        spriteInstance.image = image;
        spriteInstance.frameData = frameData;
        spriteInstance.cellWidth = sWidth;
        spriteInstance.cellHeight = sHeight;
        spriteInstance.frameFlags = frameFlags;
        return spriteInstance;
    }
}
