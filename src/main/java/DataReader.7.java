import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DataReader extends FullCanvas implements Runnable, PlayerListener
{
    public ScriptRunner level;
    public static int[][] labelIndices;
    public static int[][][] campaignData;
    public static boolean paused;
    public static boolean soundOn;
    public static long clock;//当前时间，按键计时用
    private static long elapsedMs;
    public static Graphics graphics;
    public static int state;
    public static int cursorOffset;
    public Player music;//手机自带的音乐播放器
    public static boolean bgmOn;//是否播放音乐
    public static final Font font, largeFont;
    private static Random random;//随机
    public static int fontSize;
    public static boolean fastMode, boardReady, attackMode;
    private static int maxTurns;
    private static boolean isQuitting;
    private static UnitStats selectedUnit, targetUnit;
    private static int[] cameraOffset;
    public static int[][] spriteOffsets;
    public static int[][] levelMap;
    public static byte[] saveData;
    public static final byte[] bitmapA, bitmapB, collisionTable;
    public static boolean showCursor;
    public static int width;
    public static int height;
    private static int cameraX;
    private static int cameraY;
    public static int curCol, curRow;
    private static long[] keyTimes, keyIntervals;//用于判断按键事件
    private static int eventCountA, eventCountB, eventIndex;
    private static byte[] mapCells;
    private static int mapWidth, mapHeight;
    private static int chunkSize, chunkCount, bufferWidth, maskWidth;
    private static Image bufferImage, maskImage;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufferWidth2, bufferHeight;
    public static boolean isNetworkBusy;
    private static int tileLeft, tileTop, tileRight, tileBottom;//缓冲区中已绘制的图块范围
    private static int scrollMinX, scrollMaxX, scrollMinY, scrollMaxY;
    private static byte[] loadedData;
    private static boolean hasPendingLoad;
    private static int[][] currentLevel;
    private static int[] currentPath;
    private static int[][] currentPathTable;
    private static int levelHalf;
    private static boolean animating2;
    private static boolean busy;
    public static boolean editMode;
    private static byte[] defaultSave;
    public static MarkedCellList activeUnits;
    public static MarkedCellList enemyUnits2;
    public static boolean canSave;
    public static int chapter;
    public static int animationFrame;
    private static int[] checkpointTable;
    private static int checkpointIndex;

    /**
     * Tile id 63 takes its cost from saveData through spriteOffsets. Every other tile id indexes
     * bitmapB. loadLevel points saveData at bitmapA or collisionTable.
     */
    private static int tileMoveCost(int a, int b)
    {
        return levelMap[a][b] == 63?saveData[spriteOffsets[a][b]]:bitmapB[levelMap[a][b]];
    }

    /**
     * Flood fill of the movement points left. A cell is rewritten, and spreads further, only when
     * it is reached with more points than it already holds, so the recursion ends. Budgets are
     * stored as bytes, and cells marked in enemyUnits2 block the spread. x is bounded by mapHeight
     * and y by mapWidth.
     */
    private void spreadCost(byte[][] costs, int x, int y, int cost)
    {
        int c;
        if(cost > costs[x][y])
        {
            costs[x][y] = (byte)cost;
            if(x - 1 >= 0 && (c = cost - tileMoveCost(x - 1, y)) >= 0 && !enemyUnits2.marks[x - 1][y])
                spreadCost(costs, x - 1, y, c);
            if(y - 1 >= 0 && (c = cost - tileMoveCost(x, y - 1)) >= 0 && !enemyUnits2.marks[x][y - 1])
                spreadCost(costs, x, y - 1, c);
            if(x + 1 < mapHeight && (c = cost - tileMoveCost(x + 1, y)) >= 0 && !enemyUnits2.marks[x + 1][y])
                spreadCost(costs, x + 1, y, c);
            if(y + 1 < mapWidth && (c = cost - tileMoveCost(x, y + 1)) >= 0 && !enemyUnits2.marks[x][y + 1])
                spreadCost(costs, x, y + 1, c);
        }
    }

    public final void hideNotify()
    {
        soundOn = true;
    }

    public final void showNotify()
    {
        soundOn = false;
        // Drops every key state, so no key stays down from before the canvas was hidden.
        clearKeys();
    }

    private static void updateKeyEdges()
    {
        // Bits down now but not at the previous call are the fresh presses. It must run once per
        // frame, because a second call in the same frame clears them.
        eventIndex = eventCountA & ~eventCountB;
        eventCountB = eventCountA;
    }

    public final void keyPressed(int keyCode)
    {
        // Unknown keys give mask 0, and highestBit(0) is 0, so they share timing slot 0 with key
        // '0'. keyTimes and keyIntervals need at least 19 slots.
        int mask = keyCodeToMask(keyCode);
        eventCountA |= mask;
        int index = highestBit(mask);
        // The time since the previous press of the same key. clock has to be advanced elsewhere
        // for this to mean anything.
        keyIntervals[index] = clock - keyTimes[index];
        keyTimes[index] = clock;
    }

    public final void keyReleased(int keyCode)
    {
        eventCountA &= ~keyCodeToMask(keyCode);
        isQuitting = false;
    }

    private static boolean wasKeyPressed(int mask)
    {
        if((eventIndex & mask) != 0)
            return true;
        return false;
    }

    private static boolean isKeyHeld(int mask)
    {
        // A key tapped and released before this frame's update still counts through eventIndex.
        if(((eventCountA | eventIndex) & mask) != 0)
            return true;
        return false;
    }

    private static void clearKeys()
    {
        eventIndex = eventCountB = eventCountA = 0;
    }

    /**
     * One bit per key, so several held keys fit in one int: digits use bits 0-9, '#' bit 10, '*'
     * bit 11, the arrows 12-15, and the rest 16-18. Unknown codes give 0.
     */
    private static int keyCodeToMask(int keyCode)
    {
        switch(keyCode)
        {
        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 55: // '7'
            return 128;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 512;

        case 42: // '*'
            return 2048;

        case 35: // '#'
            return 1024;

        case -1: 
        case 1: // '\001'
            return 16384;

        case -2: 
        case 6: // '\006'
            return 32768;

        case -3: 
        case 2: // '\002'
            return 4096;

        case -4: 
        case 5: // '\005'
            return 8192;

        case -5: 
        case 20: // '\024'
            return 65536;

        case -6: 
        case -21: 
            return 131072;

        case -7: 
        case -22: 
            return 262144;
        }
        return 0;
    }

    /**
     * length must be at least 8. The first 8 bytes c0..c7 become c4 c0 c5 c1 c6 c2 c7 c3. Bytes a
     * b c d starting at length-8 become c a d b. Below 16, the tail swaps act on bytes the head
     * step already moved.
     */
    public static void shuffleBytes(byte[] data, int length)
    {
        byte[] copy = new byte[8];
        System.arraycopy(data, 0, copy, 0, 8);
        data[0] = copy[4];
        data[1] = copy[0];
        data[2] = copy[5];
        data[3] = copy[1];
        data[4] = copy[6];
        data[5] = copy[2];
        data[6] = copy[7];
        data[7] = copy[3];
        byte t = data[length - 8];
        data[length - 8] = data[(length - 8) + 1];
        data[(length - 8) + 1] = t;
        t = data[(length - 8) + 2];
        data[(length - 8) + 2] = data[(length - 8) + 3];
        data[(length - 8) + 3] = t;
        t = data[length - 8];
        data[length - 8] = data[(length - 8) + 3];
        data[(length - 8) + 3] = t;
    }

    private void loadLevel(int seed)
    {
        DataInputStream in;
        try
        {
            in = new DataInputStream("/1.hy".getClass().getResourceAsStream("/1.hy"));
            readOffsetSpan(in, seed);
            String c;
            byte b[];
            // The first string chooses the tile image and the cost table later used by
            // tileMoveCost. The second string is read and ignored.
            if((c = in.readUTF()).equals("/map11.png"))
            {
                bufferImage = loadImage("1.dat", 29);
                b = bitmapA;
            } else
            {
                bufferImage = loadImage("1.dat", 38);
                b = collisionTable;
            }
            saveData = b;
            in.readUTF();
            maskImage = loadImage("1.dat", 30);
            mapWidth = readUnsignedShortField(in);
            mapHeight = readUnsignedShortField(in);
            chunkSize = readUnsignedByteField(in);
            chunkCount = readUnsignedByteField(in);
            bufferWidth = bufferImage.getWidth() / 24;
            maskWidth = maskImage.getWidth() / 24;
            mapCells = new byte[mapWidth * mapHeight * 2];
            in.readFully(mapCells);
        }
        catch(Exception e)
        {
            // Any failure returns with only the fields assigned so far.
            return;
        }
    }

    private static void createBackBuffer()
    {
        // 288x360 is 12x15 tiles, the most a 240x320 view can touch. With y=23, rows
        // 0..(343/24)=14 are visible, which is 15 rows, or 360 px, so visible rows never overwrite
        // each other in the ring.
        bufferWidth2 = 288;
        bufferHeight = 360;
        backBuffer = Image.createImage(bufferWidth2, bufferHeight);
        backGraphics = backBuffer.getGraphics();
        // Forces the next drawViewport to repaint the whole visible tile range instead of only the
        // new edges.
        isNetworkBusy = true;
    }

    /**
     * The back buffer is a ring: tile (col,row) always lives at (col*24 % 288, row*24 % 360). Only
     * columns and rows that newly enter view are drawn, then the visible 240x320 window is copied
     * out in one, two or four pieces, depending on whether it wraps across the buffer's right or
     * bottom edge.
     */
    private static void drawViewport(int x, int y)
    {
        int a1 = x / 24, a2 = y / 24, b2 = (x + 240) / 24;
        int c2 = (y + 320) / 24;
        if(isNetworkBusy)
        {
            isNetworkBusy = false;
            drawTileRange(a1, a2, b2, c2);
            tileLeft = a1;
            tileTop = a2;
            tileRight = b2;
            tileBottom = c2;
        } else
        {
            //只补画新进入视野的列和行
            if(tileLeft != a1 || tileRight != b2)
            {
                int from, to;
                // When both old edges are at or beyond the new ones, the view moved left, so
                // columns a1..tileLeft-1 are new. Otherwise it moved right and tileRight+1..b2 are
                // new. This only holds when the view shifts a little, not when it jumps.
                if(tileLeft >= a1 && tileRight >= b2)
                {
                    from = a1;
                    to = tileLeft - 1;
                } else
                {
                    from = tileRight + 1;
                    to = b2;
                }
                drawTileRange(from, a2, to, c2);
                tileLeft = a1;
                tileRight = b2;
            }
            if(tileTop != a2 || tileBottom != c2)
            {
                int from, to;
                if(tileTop >= a2 && tileBottom >= c2)
                {
                    from = a2;
                    to = tileTop - 1;
                } else
                {
                    from = tileBottom + 1;
                    to = c2;
                }
                // Uses the already updated column range, so the corner where new rows and new
                // columns meet is also drawn.
                drawTileRange(a1, from, b2, to);
                tileTop = a2;
                tileBottom = c2;
            }
        }
        int px1 = x % bufferWidth2, py1 = y % bufferHeight;
        int px2 = (x + 240) % bufferWidth2, py2 = (y + 320) % bufferHeight;
        
        if(px2 > px1)
        {
            if(py2 > py1)//正常：左上角 < 右下角
                Sprite.drawSprite(graphics, backBuffer,
                        px1, py1,
                        240, 320,
                        0, 0, 0);
            else//不正常，两个矩形
            {
                Sprite.drawSprite(graphics, backBuffer,
                        px1, py1,
                        240, 320 - py2,
                        0, 0, 0);
                Sprite.drawSprite(graphics, backBuffer,
                        px1, 0,
                        240, py2,
                        0, 0, 320 - py2);
            }
        }else//角横坐标大于终点横坐标
        {
            if(py2 > py1)
            {
                Sprite.drawSprite(graphics, backBuffer,
                        px1, py1,
                        240 - px2, 320,
                        0, 0, 0);
                Sprite.drawSprite(graphics, backBuffer,
                        0, py1,
                        px2, 320,
                        0, 240 - px2, 0);
            }else//横向和纵向都回绕，分四块绘制
            {
                Sprite.drawSprite(graphics, backBuffer,
                        px1, py1,
                        240 - px2, 320 - py2,
                        0, 0, 0);
                Sprite.drawSprite(graphics, backBuffer,
                        px1, 0,
                        240 - px2, py2,
                        0, 0, 320 - py2);
                Sprite.drawSprite(graphics, backBuffer,
                        0, py1,
                        px2, 320 - py2,
                        0, 240 - px2, 0);
                Sprite.drawSprite(graphics, backBuffer,
                        0, 0,
                        px2, py2,
                        0, 240 - px2, 320 - py2);
            }
        }
    }

    /**
     * Bounds are inclusive tile coordinates. Each map cell is two bytes, one per layer. 255 means
     * empty. Bit 7 and bit 6 are the flip flags, and the low 6 bits are the tile index (0-63).
     * Layer 2 is drawn after layer 1, so it lies on top.
     */
    private static void drawTileRange(int viewTopLeftX, int viewTopLeftY,
                                      int viewBottomRightX, int viewBottomRightY)
    {
        int readPtr = (viewTopLeftY * mapWidth + viewTopLeftX) * 2;
        // After reading (right-left+1) cells, this skips the rest of the map row, so each row
        // advances exactly mapWidth*2 bytes.
        int readOffset = ((mapWidth - 1) - viewBottomRightX + viewTopLeftX) * 2;
        int pixelY = (viewTopLeftY * 24) % bufferHeight;
        int pixelX = (viewTopLeftX * 24) % bufferWidth2;
        for(int y = viewTopLeftY; y <= viewBottomRightY; y++)
        {
            int px = pixelX;
            for(int x = viewTopLeftX; x <= viewBottomRightX; x++)
            {
                int layer1 = mapCells[readPtr++] & 0xff;
                int layer2 = mapCells[readPtr++] & 0xff;
                if(layer1 != 255)
                {
                    int flipFlags = Sprite.flipFlags((layer1 & 0x80) != 0, (layer1 & 0x40) != 0);
                    int tileIdx1 = layer1 & 0x3f;
                    int srcX1 = (tileIdx1 % bufferWidth) * 24;
                    int srcY1 = (tileIdx1 / bufferWidth) * 24;
                    Sprite.drawSprite(backGraphics, bufferImage,
                            srcX1, srcY1,
                            chunkSize, chunkCount,
                            flipFlags, px, pixelY);
                }
                if(layer2 != 255)
                {
                    int flipFlags2 = Sprite.flipFlags((layer2 & 0x80) != 0, (layer2 & 0x40) != 0);
                    int tileIdx2 = layer2 & 0x3f;
                    int srcX2 = (tileIdx2 % maskWidth) * 24;
                    int srcY2 = (tileIdx2 / maskWidth) * 24;
                    Sprite.drawSprite(backGraphics, maskImage,
                            srcX2, srcY2,
                            chunkSize, chunkCount,
                            flipFlags2, px, pixelY);
                }
                px += chunkSize;
                if(px >= bufferWidth2)
                    px -= bufferWidth2;
            }
            readPtr += readOffset;
            pixelY += chunkCount;
            if(pixelY >= bufferHeight)
                pixelY -= bufferHeight;
        }
    }

    private static void resetScroll()
    {
        scrollMinX = 0;
        scrollMinY = 0;
        // scrollMaxX = mapWidth*24-241 keeps (x+240)/24 at or below mapWidth-1. With mapWidth 20,
        // the max x is 239 and the last tile column is 19, so drawTileRange stays inside the map.
        // The map must be at least one screen in each direction.
        scrollMaxX = (mapWidth * 24 - 240) - 1;
        scrollMaxY = (mapHeight * 24 - 320) - 1;
    }

    private static void clampScroll()
    {
        cameraX = clampInt(cameraX, scrollMinX, scrollMaxX);
        cameraY = clampInt(cameraY, scrollMinY, scrollMaxY);
    }

    public static int readIntField(DataInputStream in)
            throws Exception
    {
        return in.readInt();
    }

    public static short readShortField(DataInputStream in)
            throws Exception
    {
        return in.readShort();
    }

    public static int readUnsignedShortField(DataInputStream in)
            throws Exception
    {
        return in.readUnsignedShort();
    }

    public static byte readByteField(DataInputStream in)
            throws Exception
    {
        return in.readByte();
    }

    public static int readUnsignedByteField(DataInputStream in)
            throws Exception
    {
        return in.readUnsignedByte();
    }

    /**
     * One byte with bit 7 clear is a 6-bit value, and bit 6 makes it negative: 0x41 gives
     * 1+0xffc0, which is -63. Otherwise it is two bytes, and bit 6 also adds 0x8000, giving a
     * 15-bit signed value: 0xC0 0x00 gives -16384.
     */
    public static short readPackedShort(DataInputStream in)
            throws Exception
    {
        int b1;
        if(((b1 = in.readUnsignedByte()) & 0x80) == 0)
        {
            if((b1 & 0x40) == 0)
                return (short)(b1 & 0x3f);
            else
                return (short)((b1 & 0x3f) + 0xffc0);
        }
        else
            return (short)(((b1 & 0x7f) << 8) + ((b1 & 0x40) << 9) + readUnsignedByteField(in));
    }

    /**
     * One byte 0..127, or two bytes holding a 15-bit value: 0x81 0x02 gives 258.
     */
    public static short readVarShort(DataInputStream in)
            throws Exception
    {
        int b1;
        if(((b1 = in.readUnsignedByte()) & 0x80) == 0)
        {
            return (short)(b1 & 0x7f);
        } else
        {
            int b2 = readUnsignedByteField(in);
            return (short)(((b1 & 0x7f) << 8) + b2);
        }
    }

    /**
     * Layout: a count s1, then s1+1 unsigned-short offsets, then the data. Entries index and
     * index+1 give the start and the length. The rest of the table and `limit` data bytes are
     * skipped, so the stream is left at the entry's data. index must be below s1. For s1=3 and
     * index=1, it reads entries 1 and 2, then skips entry 3.
     */
    public static int readOffsetSpan(DataInputStream in,
                                     int index)
            throws Exception
    {
        short s1 = readVarShort(in);
        in.skip(index * 2);
        int limit = readUnsignedShortField(in);
        int span = readUnsignedShortField(in) - limit;
        in.skip((s1 - index - 1) * 2);
        in.skip(limit);
        return span;
    }

    private static int clampInt(int value, int min, int max)
    {
        // max is checked first, so when min > max the result is max.
        if(value > max)
            return max;
        return value >= min?value:min;
    }

    /**
     * Both ends are inclusive, and reversed bounds are swapped.
     */
    private static int randomRange(int lo, int hi)
    {
        if(hi == lo)
            return lo;
        if(hi < lo)
        {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }
        int r;
        if((r = random.nextInt()) < 0)
            r = -r;
        r %= hi - lo + 1;
        return r + lo;
    }

    /**
     * Position of the highest set bit, by binary search, valid below 2^24. 32 gives 5 and 262144
     * gives 18. An input of 0 returns 0.
     */
    private static int highestBit(int value)
    {
        int bit = 0;
        int threshold = 256;
        if(value >= 65536)
        {
            bit += 16;
            threshold <<= 16;
        }
        if(value >= threshold)
        {
            bit += 8;
            threshold <<= 4;
        } else
        {
            threshold >>= 4;
        }
        if(value >= threshold)
        {
            bit += 4;
            threshold <<= 2;
        } else
        {
            threshold >>= 2;
        }
        if(value >= threshold)
        {
            bit += 2;
            threshold <<= 1;
        } else
        {
            threshold >>= 1;
        }
        if(value >= threshold)
            bit++;
        return bit;
    }

    //牛顿迭代，结果约为 sqrt(a * 256)
    private static int integerSqrt(int a)
    {
        // Also avoids dividing by zero in the first step.
        if(a == 0)
            return a;
        int x = a, y = 0;
        do
        {
            // Operator precedence makes this (x + (a/x)*256) >> 1. The loop returns the previous
            // estimate once a step is under 256. For a=10000 it returns 1730, against an exact
            // 1600.
            y = x + a / x * 256 >> 1;
            int big, small;
            if(x >= y)
            {
                big = x;
                small = y;
            } else
            {
                big = y;
                small = x;
            }
            if(big - small < 256)
                return x;
            x = y;
        } while(true);
    }

    /**
     * Layout: chapter, unit count, 12 bytes per unit (enemyUnits2 first, then activeUnits), 2
     * camera bytes, maxTurns, checkpoint count and entries, then a slot count and 4 bytes per used
     * slot. Readers of loadedData must follow this order. Every value is cut to a byte, and all of
     * it must fit in 600 bytes.
     */
    private static byte[] buildSaveData()
    {
        byte[] buffer = new byte[600];
        int writePos = 0;
        buffer[writePos++] = (byte)chapter;
        buffer[writePos++] = (byte)(enemyUnits2.size() + activeUnits.size());
        for(int i = 0; i < enemyUnits2.size(); i++)
        {
            UnitStats s = (UnitStats)enemyUnits2.elementAt(i);
            buffer[writePos++] = (byte)s.defense;
            buffer[writePos++] = (byte)(s.active ? 1 : 0);
            buffer[writePos++] = (byte)s.hpBase;
            buffer[writePos++] = (byte)s.energy;
            buffer[writePos++] = (byte)s.growthLevel;
            buffer[writePos++] = (byte)s.bonus;
            // maxHealth is split base 100: 1234 is stored as 12 and 34.
            buffer[writePos++] = (byte)(s.maxHealth / 100);
            buffer[writePos++] = (byte)(s.maxHealth % 100);
            buffer[writePos++] = (byte)s.hitRange;
            buffer[writePos++] = (byte)s.maxSpeed;
            buffer[writePos++] = (byte)GameObject.objects[s.defense].animation;
            buffer[writePos++] = (byte)(GameObject.objects[s.defense].active ? 1 : 0);
        }

        for(int i = 0; i < activeUnits.size(); i++)
        {
            UnitStats s = (UnitStats)activeUnits.elementAt(i);
            buffer[writePos++] = (byte)s.defense;
            buffer[writePos++] = (byte)(s.active ? 1 : 0);
            buffer[writePos++] = (byte)s.hpBase;
            buffer[writePos++] = (byte)s.energy;
            buffer[writePos++] = (byte)s.growthLevel;
            buffer[writePos++] = (byte)s.bonus;
            buffer[writePos++] = (byte)(s.maxHealth / 100);
            buffer[writePos++] = (byte)(s.maxHealth % 100);
            buffer[writePos++] = (byte)s.hitRange;
            buffer[writePos++] = (byte)s.maxSpeed;
            buffer[writePos++] = (byte)GameObject.objects[s.defense].animation;
            buffer[writePos++] = (byte)(GameObject.objects[s.defense].active ? 1 : 0);
        }

        buffer[writePos++] = (byte)cameraOffset[0];
        buffer[writePos++] = (byte)cameraOffset[1];
        buffer[writePos++] = (byte)maxTurns;
        buffer[writePos++] = (byte)checkpointIndex;
        for(int i = 0; i < checkpointIndex; i++)
            buffer[writePos++] = (byte)checkpointTable[i];

        // The slot count is only known after the loop, so its byte is reserved here and filled in
        // at the end.
        int countPos = writePos;
        writePos++;
        int count = 0;
        for(int i = 0; i < ScriptRunner.slotCount; i++)
        {
            if(ScriptRunner.slots[i][0] == -1)
                continue;
            buffer[writePos++] = (byte)ScriptRunner.slots[i][0];
            buffer[writePos++] = (byte)ScriptRunner.slots[i][1];
            buffer[writePos++] = (byte)ScriptRunner.slots[i][2];
            buffer[writePos++] = (byte)ScriptRunner.slots[i][3];
            count++;
        }

        buffer[countPos] = (byte)count;
        return buffer;
    }

    private void saveGame()
    {
        try
        {
            // The store is recreated so this save is its only record and loadGame can read it as
            // record 1. The exception when no store exists yet is ignored.
            RecordStore.deleteRecordStore("liu");
        }
        catch(RecordStoreException e1)
        {
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("liu", true);
            byte[] data = buildSaveData();
            defaultSave = data;
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            // Runs only when the write succeeded.
            setPath(labelIndices[34]);
        }
        catch(RecordStoreException e)
        {
            return;
        }
    }

    /**
     * activeUnits is searched first, so with duplicate ids the active unit wins. Returns null when
     * nothing matches.
     */
    private static UnitStats findUnitById(int id)
    {
        UnitStats le = null;
        for(int i = 0; i < activeUnits.size(); i++)
        {
            le = (UnitStats)activeUnits.elementAt(i);
            if(le.defense == id)
                return le;
        }

        for(int i = 0; i < enemyUnits2.size(); i++)
        {
            le = (UnitStats)enemyUnits2.elementAt(i);
            if(le.defense == id)
                return le;
        }

        return null;
    }

    private static UnitStats findUnitByCode(int code)
    {
        UnitStats le = null;
        for(int i = 0; i < activeUnits.size(); i++)
        {
            le = (UnitStats)activeUnits.elementAt(i);
            if(le.typeId == code)
                return le;
        }

        for(int i = 0; i < enemyUnits2.size(); i++)
        {
            le = (UnitStats)enemyUnits2.elementAt(i);
            if(le.typeId == code)
                return le;
        }

        return null;
    }

    private static void loadGame()
    {
        RecordStore store = null;
        try
        {
            if(recordStoreExists("liu"))
            {
                store = RecordStore.openRecordStore("liu", false);
                loadedData = store.getRecord(1);
                defaultSave = loadedData;
                setScreen(5);
                canSave = true;
                chapter = loadedData[0];
                animationFrame = 30;
                elapsedMs = 0L;
                // Only the raw bytes and the chapter are taken here. hasPendingLoad marks the rest
                // for later unpacking.
                hasPendingLoad = true;
            }
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(RecordStoreException e1) { }
        }
    }

    private static boolean recordStoreExists(String storeName)
    {
        String recordStores[];
        if((recordStores = RecordStore.listRecordStores()) != null)
        {
            byte i = 0;
            do
            {
                if(i >= recordStores.length)
                    break;
                if(recordStores[i].equals(storeName))
                    return true;
                i++;
            } while(true);
        }
        return false;
    }

    /**
     * Selects by rarity and moves the cursor to the unit's hpBase/energy as column/row. With no
     * match, the selection and cursor stay as they were.
     */
    private static void selectUnit(int id)
    {
        UnitStats le;
        for(int i = 0; i < activeUnits.size(); i++)
        {
            le = (UnitStats)activeUnits.elementAt(i);
            if(le.rarity == id)
            {
                curCol = le.hpBase;
                curRow = le.energy;
                targetUnit = selectedUnit = le;
                return;
            }
        }

        for(int i = 0; i < enemyUnits2.size(); i++)
        {
            le = (UnitStats)enemyUnits2.elementAt(i);
            if(le.rarity == id)
            {
                curCol = le.hpBase;
                curRow = le.energy;
                targetUnit = selectedUnit = le;
                return;
            }
        }
    }

    public static void enterLevel(int unitId, int levelIndex)
    {
        // In editMode the given unitId is ignored, and selectedUnit must already be set.
        int id = !editMode ? unitId : selectedUnit.rarity;
        selectUnit(id);
        currentLevel = campaignData[levelIndex];
        if(editMode)
        {
            int a = randomRange(1, 6);
            int b = randomRange(1, 6);
            // Copies only the outer array, so campaignData itself is not lengthened by the extra
            // final entry.
            int extended[][] = new int[currentLevel.length + 1][];
            for(int i = 0; i < currentLevel.length; i++)
                extended[i] = currentLevel[i];
            extended[currentLevel.length] = labelIndices[39];
            currentLevel = extended;
            cameraOffset[0] += a;
            cameraOffset[1] += b;
        }
        // A level of 7 entries gives 3.
        levelHalf = (currentLevel.length - 1) / 2;
        animating2 = editMode || !fastMode;
    }

    private static void setPath(int path[])
    {
        busy = true;
        currentPath = path;
    }

    public static void selectPathTable(short index)
    {
        busy = true;
        currentPathTable = campaignData[index];
    }
}
