/*
 * Loads sprite definitions, their images and run-length-encoded pixel sheets from bundled
 * resources, and draws animation frames part by part. loadSprites reads frame layouts for the
 * sprites picked by a bit mask. It then calls loadImages, which reads part rectangles and either
 * decodes PNG images into the shared images table, along with recolored and gray copies, or reads
 * a sheet with 4444 palettes. The static sprites and images arrays, with per-slot reference
 * counts, are shared by every instance, and release plus releaseUnused drop data for sprites no
 * longer picked. drawFrame walks a frame's parts, applies mirroring and culling, and draws each
 * part from an image or from decoded pixels.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/** 换色目标调色板 */
	public static int targetPalette[] = new int[9];
	/** 换色源调色板 */
	public static int sourcePalette[] = new int[9];

	static {
		// Entry k of sourcePalette is replaced by entry k of targetPalette in recolor. Only the
		// red, green and blue bytes are compared, so the top byte of each value plays no part.
		sourcePalette[0] = -2100481;
		targetPalette[0] = -393235;
		sourcePalette[1] = -16721434;
		targetPalette[1] = -1000303;
		sourcePalette[2] = -16730417;
		targetPalette[2] = -893388;
		sourcePalette[3] = -16741454;
		targetPalette[3] = -3997696;
		sourcePalette[4] = -8809021;
		targetPalette[4] = -877201;
		sourcePalette[5] = -10650691;
		targetPalette[5] = -2271699;
		sourcePalette[6] = -13610611;
		targetPalette[6] = -6933226;
		sourcePalette[7] = -16702117;
		targetPalette[7] = -12058582;
		sourcePalette[8] = -16509389;
		targetPalette[8] = -15597568;
	}

	/** 换色图片 */
	public Image tintedImage = null;

	/** 灰度图片 */
	public Image grayImage = null;

	/**
	 * 获取翻转标志
	 */
	public static int flipFlags(boolean mirrorX, boolean mirrorY) {
		// Returns the DirectGraphics flip bits: 0x2000 for a horizontal flip and 0x4000 for a
		// vertical flip, so both together give 24576 (0x6000).
		if (mirrorX) {
			if (mirrorY) {
				return 24576;
			} else {
				return 8192;
			}
		} else {
			if (mirrorY) {
				return 16384;
			} else {
				return 0;
			}
		}
	}

	/**
	 * 设置剪切矩形
	 */
	public static void setClipRect(Graphics g, int cx, int cy, int w, int h) {
		g.setClip(cx, cy, w, h);
	}

	/**
	 * Decodes the whole byte array as one image.
	 */
	private static Image createImage(byte data[]) {
		return Image.createImage(data, 0, data.length);
	}

	/** CRC 表 */
	private int tableReady = 0;
	/**
	 * Built lazily on the first CRC call. tableReady is per instance, so each Sprite builds its
	 * own table once.
	 */
	private long crcTable[] = new long[256];

	/** 计算 CRC */
	private long computeCrc(byte in[], int len) {
		// This is standard CRC-32 as used by PNG chunks: the register starts as all ones and the
		// result is inverted at the end.
		return updateCrc(0xFFFFFFFFL, in, len) ^ 0xFFFFFFFFL;
	}

	/** 修正 CRC */
	private long updateCrc(long crc, byte in[], int len) {
		if (tableReady == 0) {
			buildCrcTable();
		}

		long c = crc;

		int n;
		for (n = 0; n < len; n++) {
			// in[n] is sign-extended, but the & 0xFF keeps only the low byte of the xor, which is
			// all the table index needs.
			c = crcTable[(int) (c ^ in[n]) & 0xFF] ^ (c >> 8);
		}

		return c;
	}

	/** 构建 CRC 表 */
	private void buildCrcTable() {
		int n, k;
		long c;

		for (n = 0; n < 256; n++) {
			c = (long) n;
			for (k = 0; k < 8; k++) {
				// Each table entry is its byte value run through eight shift steps of the
				// reflected CRC-32 polynomial 0xEDB88320.
				c = (c & 1) != 0 ? 0xEDB88320L ^ (c >> 1) : c >> 1;
			}
			crcTable[n] = c;
		}

		tableReady = 1;
	}

	/** 取颜色分量 */
	private static byte channelByte(int color, int index) {
		int temp;
		byte ret = 0;

		// Index 0, 1 and 2 give the red, green and blue byte of an RGB int. Any other index gives
		// 0.
		switch (index) {
			case 0:
				temp = (color & 0x00ff0000) >> 16;
				ret = (byte) temp;
				break;
			case 1:
				temp = (color & 0x0000FF00) >> 8;
				ret = (byte) temp;
				break;

			case 2:
				temp = color & 0x000000FF;
				ret = (byte) temp;
				break;
		}

		return ret;
	}

	/** 调色板换色 */
	private Image recolor(byte[] cloneData, int srcColor[], int dstColor[], boolean gray) {
		// The palette is patched in a copy, so the caller's imageData can still be decoded again
		// for the gray version.
		byte clone[] = new byte[cloneData.length];
		System.arraycopy(cloneData, 0, clone, 0, clone.length);

		try {
			// 只处理索引色 PNG
			if (clone[25] != 3) {
				return null;
			}

			// 查找调色板块
			int paletteStart = 0;
			for (int i = 25; i < clone.length; i++) {
				if (clone[i] == 'P' && clone[i + 1] == 'L' && clone[i + 2] == 'T' && clone[i + 3] == 'E') {
					paletteStart = i;
					break;
				}
			}

			// The two bytes before "PLTE" are the low half of the chunk length (at most 768); adding
			// 4 covers the type tag, which the PNG CRC also spans.
			byte paletteChunk[] = new byte[((clone[paletteStart - 2] & 0xFF) << 8 | clone[paletteStart - 1] & 0xFF) + 4];
			// paletteChunk holds the "PLTE" tag followed by the palette entries, kept in step with
			// the clone so the CRC can be recomputed over exactly those bytes.
			for (int i = 0; i < paletteChunk.length; i++) {
				paletteChunk[i] = clone[paletteStart + i];
			}

			if (gray) {
				// Each 3-byte entry has all three channels set to its middle (green) byte. The
				// loop starts 4 bytes in to skip the tag.
				for (int paletteIdx = paletteStart + 4; paletteIdx < paletteStart
						+ paletteChunk.length; paletteIdx += 3) {
					int i = paletteIdx - paletteStart;
					paletteChunk[i] = clone[paletteStart + i + 1];
					clone[paletteStart + i] = clone[paletteStart + i + 1];
					paletteChunk[i + 1] = clone[paletteStart + i + 1];
					clone[paletteStart + i + 1] = clone[paletteStart + i + 1];
					paletteChunk[i + 2] = clone[paletteStart + i + 1];
					clone[paletteStart + i + 2] = clone[paletteStart + i + 1];
				}
			} // 换色
			else {
				for (int paletteIdx = paletteStart + 4; paletteIdx < paletteStart
						+ paletteChunk.length; paletteIdx += 3) {
					// The first matching source colour wins. Setting i past the end stops the
					// inner loop, so a colour just written is not matched again by a later source
					// entry.
					for (int i = 0; i < srcColor.length; i++) {
						if (clone[paletteIdx] == channelByte(srcColor[i], 0)
								&& clone[paletteIdx + 1] == channelByte(srcColor[i], 1)
								&& clone[paletteIdx + 2] == channelByte(srcColor[i], 2)) {
							paletteChunk[paletteIdx - paletteStart] = channelByte(dstColor[i], 0);
							clone[paletteStart + (paletteIdx - paletteStart)] = channelByte(dstColor[i], 0);
							paletteChunk[paletteIdx - paletteStart + 1] = channelByte(dstColor[i], 1);
							clone[paletteStart + (paletteIdx - paletteStart) + 1] = channelByte(dstColor[i], 1);
							paletteChunk[paletteIdx - paletteStart + 2] = channelByte(dstColor[i], 2);
							clone[paletteStart + (paletteIdx - paletteStart) + 2] = channelByte(dstColor[i], 2);

							i = srcColor.length + 1;
						}
					}
				}
			}

			// The PNG chunk CRC sits right after the chunk data. It is written big-endian so the
			// modified palette still decodes.
			int crcIdx = paletteStart + paletteChunk.length;
			long crc = computeCrc(paletteChunk, paletteChunk.length);
			clone[crcIdx] = (byte) ((crc & 0xFF000000) >> 24);
			clone[crcIdx + 1] = (byte) ((crc & 0x00FF0000) >> 16);
			clone[crcIdx + 2] = (byte) ((crc & 0x0000FF00) >> 8);
			clone[crcIdx + 3] = (byte) (crc & 0x000000FF);

			return Image.createImage(clone, 0, clone.length);
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * 设置剪切矩形
	 */
	private static void clipRect(Graphics g, int cx, int cy, int w, int h) {
		// Clamps the rectangle to x 0..240 and y 0..320 before setting it. Example: cx = -5, w =
		// 20 becomes cx = 0, w = 15. A rectangle lying wholly outside ends up with zero or
		// negative size.
		if (cy < 0) {
			h += cy;
			cy = 0;
		}
		if (cy + h > 320) {
			h -= cy + h - 320;
		}
		if (cx < 0) {
			w += cx;
			cx = 0;
		}
		if (cx + w > 240) {
			w -= cx + w - 240;
		}

		setClipRect(g, cx, cy, w, h);
	}

	/**
	 * 设置剪切矩形
	 */
	private static void clipRectOffset(Graphics g, int cx, int cy, int w, int h) {
		// Clamps the same way as clipRect.
		if (cy < 0) {
			h += cy;
			cy = 0;
		}
		if (cy + h > 320) {
			h -= cy + h - 320;
		}
		if (cx < 0) {
			w += cx;
			cx = 0;
		}
		if (cx + w > 240) {
			w -= cx + w - 240;
		}

		setClipRect(g, cx, cy, w, h);
	}

	/**
	 * 解码压缩像素
	 */
	private static void decodeRle(byte[] pixelData, int offset, int w, int h, int bitsPerIndex, int indexMask,
			short[] clut, short[] out) {
		int outIndex = 0;
		int total = w * h;

		while (outIndex < total) {
			// Each byte is one run: the low indexBits bits pick the palette entry and the bits
			// above them give the run length minus one. Example with indexBits 4: byte 0x35 gives
			// a run of 4 pixels of colour 5.
			int b = pixelData[offset++] & 0xff;
			int len = (b >> bitsPerIndex) + 1;
			int idx = b & indexMask;

			short color = clut[idx];

			// A palette value of 0 is transparent. Those pixels are skipped rather than written,
			// so out must be cleared beforehand. A run that goes past w*h overflows out.
			if (color != 0) {
				int end = outIndex + len;
				while (outIndex < end) {
					out[outIndex++] = color;
				}
			} else {
				outIndex += len;
			}
		}
	}

	/** 绘制精灵 */
	public static void drawSprite(Graphics g, Image src, int pixelX, int pixelY, int w, int h, int trans, int screenX,
			int screenY) {
		// The clip is the destination rectangle. The whole image is drawn offset so that source
		// point (pixelX, pixelY) lands at (screenX, screenY), and only the w×h part shows.
		setClipRect(g, screenX, screenY, w, h);

		if (trans == 0) {
			g.drawImage(src, screenX - pixelX, screenY - pixelY, 0);
		} else {
			// 修正源区域
			if ((trans & 0x2000) != 0) {
				// A flipped draw mirrors the whole image, so the source rectangle is mirrored
				// inside it. Example: width 100, pixelX 10, w 20 gives pixelX 70.
				pixelX = src.getWidth() - pixelX - w;
			}
			if ((trans & 0x4000) != 0) {
				pixelY = src.getHeight() - pixelY - h;
			}
			DirectUtils.getDirectGraphics(g).drawImage(src, screenX - pixelX, screenY - pixelY, 0, trans);
		}
	}

	/** 绘制精灵 (带剪切) */
	private static void drawSpriteClipped(Graphics g, Image src, int pixelX, int pixelY, int w, int h, int trans,
			int screenX, int screenY) {
		// Same as drawSprite, except the clip is first clamped to the 240×320 area.
		clipRect(g, screenX, screenY, w, h);

		if (trans == 0) {
			g.drawImage(src, screenX - pixelX, screenY - pixelY, 0);
		} else {
			// 修正源区域
			if ((trans & 0x2000) != 0) {
				pixelX = src.getWidth() - pixelX - w;
			}
			if ((trans & 0x4000) != 0) {
				pixelY = src.getHeight() - pixelY - h;
			}
			DirectUtils.getDirectGraphics(g).drawImage(src, screenX - pixelX, screenY - pixelY, 0, trans);
		}
	}

	/** 绘制精灵 (带偏移剪切) */
	private static void drawSpriteOffset(Graphics g, Image src, int pixelX, int pixelY, int w, int h, int trans,
			int screenX, int screenY) {
		// Same as drawSpriteClipped, using clipRectOffset for the clip.
		clipRectOffset(g, screenX, screenY, w, h);

		if (trans == 0) {
			g.drawImage(src, screenX - pixelX, screenY - pixelY, 0);
		} else {
			// 修正源区域
			if ((trans & 0x2000) != 0) {
				pixelX = src.getWidth() - pixelX - w;
			}
			if ((trans & 0x4000) != 0) {
				pixelY = src.getHeight() - pixelY - h;
			}
			DirectUtils.getDirectGraphics(g).drawImage(src, screenX - pixelX, screenY - pixelY, 0, trans);
		}
	}

	/** 绘制像素 */
	private static void drawPixels4444(Graphics g, short[] pixels, int w, int h, boolean alpha, int trans, int screenX,
			int screenY) {
		// Draws the w×h block of 4444 ARGB pixels with scan length w, honouring the alpha flag and
		// the flip bits.
		DirectUtils.getDirectGraphics(g).drawPixels(
				pixels,
				alpha,
				0,
				w,
				screenX,
				screenY,
				w,
				h,
				trans,
				4444);
	}

	/**
	 * 精灵
	 * */
	private int imageIndex = -1;
	/**
	 * 0 means parts are cut from a shared PNG in images; 1 means parts are RLE-decoded from
	 * pixelData.
	 */
	private int pixelFormat;
	private boolean packedPadding;
	/**
	 * One array per frame, 4 bytes per part: part index, flip flags (bit 0 horizontal, bit 1
	 * vertical), then signed x and y offsets.
	 */
	private byte frames[][];
	private short frameData[][];
	/**
	 * Start offset of each part's RLE data in pixelData, read back as unsigned.
	 */
	private short offsets[];
	private byte pixelData[];
	/**
	 * For format 0, 4 bytes per part (source x, y, width, height). For format 1, 2 bytes (width,
	 * height).
	 */
	private byte partBounds[];
	private int indexBits;
	private int indexBitMask;
	private int paletteCount;
	private int paletteSize;
	private short paletteEntries[];
	private short palettes[][];

	public int resourceId;
	public String resourceName;

	/**
	 * Shared image slots indexed by imageIndex. Several sprites can use one slot, and
	 * imageRefCounts counts them so releaseUnused can drop a slot at zero.
	 */
	public static Image images[] = new Image[25];
	private static byte imageRefCounts[] = new byte[25];

	/**
	 * Created once on the first loadSprites call and reused by later calls.
	 */
	public static Sprite sprites[];

	public static int spriteCount = 0;

	/**
	 * Both masks are used to read stored bytes as unsigned 0..255.
	 */
	private static int colorMask = 0xFF;
	private static int indexMask = 0xFF;

	/**
	 * Reused decode buffers for format 1 parts. empty stays all zeros and is copied over scratch
	 * to clear it.
	 */
	private static short scratch[] = new short[0];
	private static short empty[] = new short[0];

	/** 加载精灵 */
	public static void loadSprites(int spriteMask) {
		try {
			short index = 0;

			// 读取精灵所在主文件的偏移量
			DataInputStream dis = new DataInputStream(Sprite.class.getResourceAsStream("/2.hy"));
			// The offset table has one more entry than there are sprites, so sprite i spans
			// spriteOffsets[i + 1] - spriteOffsets[i] bytes.
			int nSprites = spriteCount = DataReader.readVarShort(dis);
			int spriteOffsets[] = new int[nSprites + 1];
			for (int i = 0; i < nSprites + 1; i++) {
				spriteOffsets[i] = DataReader.readUnsignedShortField(dis);
			}

			// 开始读取精灵相关信息
			if (sprites == null) {
				sprites = new Sprite[nSprites];
			}

			for (int i = 0; i < nSprites; i++) {
				// Bit i of spriteMask selects sprite i, so only the first 32 sprites can be
				// selected.
				if ((1 << i & spriteMask) == 0) {
					// An unselected sprite is skipped in the stream and, if it was loaded,
					// released. This lowers its image reference count before releaseUnused runs.
					dis.skipBytes(spriteOffsets[i + 1] - spriteOffsets[i]);

					if (sprites[i] != null) {
						sprites[i].release();
						sprites[i] = null;
					}
				} else {
					if (sprites[i] == null) {
						// An already loaded selected sprite keeps its data, and its bytes are
						// skipped.
						index = (short) i;

						sprites[index] = new Sprite();
						sprites[index].readFrames(dis);
					} else {
						dis.skipBytes(spriteOffsets[i + 1] - spriteOffsets[i]);
					}
				}
			}

			dis.close();
		} catch (Exception e) {
		}

		// Runs even if reading failed, so sprites read before the failure still get images.
		loadImages();
		releaseUnused();
	}

	/** 读取帧数据 */
	private void readFrames(DataInputStream dis) throws Exception {
		// Bit 0x02 of the flags decides whether the 8 trailing values of each frame are packed
		// shorts to read or 8 plain bytes to skip.
		int flags = DataReader.readUnsignedByteField(dis);

		// 读取帧数据
		packedPadding = (flags & 0x02) != 0;

		short nFrames = DataReader.readVarShort(dis);
		frames = new byte[nFrames][];

		for (int i = 0; i < nFrames; i++) {
			int fSizeI = DataReader.readUnsignedByteField(dis);
			frames[i] = new byte[fSizeI * 4];

			for (int j = 0; j < fSizeI; j++) {
				frames[i][j * 4] = (byte) DataReader.readUnsignedByteField(dis);
				frames[i][j * 4 + 1] = (byte) DataReader.readUnsignedByteField(dis);
				// The x and y offsets are read signed, so parts can sit left of or above the
				// anchor.
				frames[i][j * 4 + 2] = DataReader.readByteField(dis);
				frames[i][j * 4 + 3] = DataReader.readByteField(dis);
			}

			if (packedPadding) {
				for (int j = 0; j < 8; j++) {
					DataReader.readPackedShort(dis);
				}
			} else {
				dis.skipBytes(8);
			}
		}

		// The second table holds sequences of 16-bit values, which frameDataHigh and frameDataLow
		// split into bytes.
		nFrames = DataReader.readVarShort(dis);
		frameData = new short[nFrames][];
		for (int i = 0; i < nFrames; i++) {
			int fSizeI = DataReader.readUnsignedByteField(dis);
			frameData[i] = new short[fSizeI];
			for (int j = 0; j < fSizeI; j++) {
				frameData[i][j] = (short) DataReader.readUnsignedShortField(dis);
			}
		}
	}

	/** 加载精灵图片 */
	private static void loadImages() {
		// 按资源编号排序的资源编号表与对应的精灵索引表
		byte sortedResourceIds[] = new byte[spriteCount];
		// Kept sorted by resource id so 1.dat can be read in a single forward pass.
		byte sortedSpriteIndices[] = new byte[spriteCount];
		// 统计活跃精灵数量
		int activeSprites = 0;

		try {
			byte imageData[];
			byte lengthDigits[];

			// 第一轮迭代: 读取图块区域数据
			DataInputStream dis = new DataInputStream(Sprite.class.getResourceAsStream("/3.hy"));
			int headerLengths[];
			short headerCount = DataReader.readVarShort(dis);
			headerLengths = new int[headerCount + 1];
			// The stream stores cumulative end offsets. They are turned into lengths by
			// subtracting the running sum. Example: 4, 10, 25 gives lengths 4, 6, 15. Entry 0 is a
			// leading block that is skipped.
			headerLengths[0] = DataReader.readUnsignedShortField(dis);
			int last = 0;
			for (int i = 1; i < headerCount + 1; i++) {
				last += headerLengths[i - 1];
				headerLengths[i] = DataReader.readUnsignedShortField(dis) - last;
			}

			dis.skipBytes(headerLengths[0]);

			for (int i = 0; i < spriteCount; i++) {
				// imageIndex -1 marks a sprite not yet set up. Absent or already loaded sprites
				// only skip their header.
				if (sprites[i] == null || sprites[i].imageIndex != -1) {
					dis.skipBytes(headerLengths[i + 1]);
					continue;
				}

				sprites[i].pixelFormat = DataReader.readUnsignedByteField(dis);
				dis.skipBytes(1);
				sprites[i].imageIndex = DataReader.readUnsignedByteField(dis);
				// Bit 0x100 flags the sprite for the second pass, which clears it again.
				sprites[i].imageIndex |= 0x100;

				if (sprites[i].pixelFormat == 0) {
					DataReader.readUnsignedByteField(dis);
				}

				short partCount = DataReader.readVarShort(dis);
				int bytesPerPart = 0;
				if (sprites[i].pixelFormat == 0) {
					bytesPerPart = 4;
				} else {
					bytesPerPart = 2;
				}
				sprites[i].partBounds = new byte[partCount * bytesPerPart];

				for (int j = 0; j < partCount; j++) {
					if (sprites[i].pixelFormat == 0) {
						sprites[i].partBounds[j * 4] = (byte) DataReader.readUnsignedByteField(dis);
						sprites[i].partBounds[j * 4 + 1] = (byte) DataReader.readUnsignedByteField(dis);
						sprites[i].partBounds[j * 4 + 2] = (byte) DataReader.readUnsignedByteField(dis);
						sprites[i].partBounds[j * 4 + 3] = (byte) DataReader.readUnsignedByteField(dis);
					} else {
						sprites[i].partBounds[j * 2] = (byte) DataReader.readUnsignedByteField(dis);
						sprites[i].partBounds[j * 2 + 1] = (byte) DataReader.readUnsignedByteField(dis);
					}
				}
			}

			// 第二轮迭代: 收集必要信息并加载图片
			short nExtHeaders = DataReader.readVarShort(dis);
			int extHeaderLengths[] = new int[nExtHeaders + 1];
			extHeaderLengths[0] = DataReader.readUnsignedShortField(dis);
			last = 0;
			for (int i = 1; i < nExtHeaders + 1; i++) {
				last += extHeaderLengths[i - 1];
				extHeaderLengths[i] = DataReader.readUnsignedShortField(dis) - last;
			}

			dis.skipBytes(extHeaderLengths[0]);
			for (int i = 0; i < spriteCount; i++) {
				if ((sprites[i] != null) && ((sprites[i].imageIndex & 0x100) != 0)) {
					sprites[i].imageIndex &= 0xFF;

					if (sprites[i].pixelFormat == 0) {
						sprites[i].resourceName = dis.readUTF();
						sprites[i].resourceId = resourceIdFor(sprites[i].resourceName);

						int j = 0;
						// This is an insertion sort: the entry goes after any equal ids, and
						// larger ones shift right.
						for (; j < activeSprites && sortedResourceIds[j] <= (byte) sprites[i].resourceId; j++) {
							/* NOP */}

						for (int k = activeSprites; k > j; k--) {
							sortedResourceIds[k] = sortedResourceIds[k - 1];
							sortedSpriteIndices[k] = sortedSpriteIndices[k - 1];
						}

						// 加入数组
						sortedResourceIds[j] = (byte) sprites[i].resourceId;
						sortedSpriteIndices[j] = (byte) i;
						activeSprites++;
					} else if (sprites[i].pixelFormat == 1) {
						String fileName = dis.readUTF();
						sprites[i].readSheet(fileName);
					}
					// One trailing byte follows each handled record.
					dis.skipBytes(1);
				} else {
					dis.skipBytes(extHeaderLengths[i + 1]);
				}
			}

			// 图片数据读取完毕
			dis.close();
			dis = null;
			imageData = null;
			lengthDigits = new byte[5];

			// 1.dat is a sequence of records, each led by 5 ASCII decimal digits giving its
			// length. Record k is loaded only for the next wanted id. Example: ids 18 and 21 read
			// records 18 and 21 and skip the others up to 21.
			DataInputStream is = new DataInputStream(sprites[sortedSpriteIndices[0]].getClass().getResourceAsStream("1.dat"));
			for (int k = 0, nextEntry = 0; k <= sortedResourceIds[activeSprites - 1]; k++) {
				is.readFully(lengthDigits);
				int recordLength = Integer.parseInt(new String(lengthDigits));

				if (k == sortedResourceIds[nextEntry]) {
					int i = sortedSpriteIndices[nextEntry];
					imageData = new byte[recordLength];
					is.readFully(imageData);
					DataReader.shuffleBytes(imageData, recordLength);

					images[sprites[i].imageIndex] = createImage(imageData);
					if (sprites[i].tintedImage == null) {
						// Recolored and gray copies are made once per sprite from the same decoded
						// bytes. Either stays null if the PNG is not indexed.
						sprites[i].tintedImage = sprites[i].recolor(imageData, Sprite.sourcePalette, Sprite.targetPalette, false);
					}
					if (sprites[i].grayImage == null) {
						sprites[i].grayImage = sprites[i].recolor(imageData, Sprite.sourcePalette, Sprite.targetPalette, true);
					}

					// Each loaded sprite adds one reference to its slot, and release takes it
					// back.
					++imageRefCounts[sprites[i].imageIndex];
					images[sprites[i].imageIndex].getWidth();
					images[sprites[i].imageIndex].getHeight();

					nextEntry++;
				} else {
					is.skipBytes(recordLength);
				}
			}

			is.close();
			is = null;

			// 图片载入完毕
		} catch (Exception e) {
		}
	}

	/**
	 * Maps a known image path to its record number in 1.dat. Any other path gives 0.
	 */
	private static int resourceIdFor(String s) {
		int id = 0;

		if (s.equals("/fankuai.png"))
			id = 16;

		if (s.equals("/ceshi.png"))
			id = 17;

		if (s.equals("/dajiang.png"))
			id = 18;

		if (s.equals("/gongjianbin.png"))
			id = 19;

		if (s.equals("/junshi.png"))
			id = 20;

		if (s.equals("/liubang.png"))
			id = 21;

		if (s.equals("/magic.png"))
			id = 22;

		if (s.equals("/selector.png"))
			id = 23;

		if (s.equals("/sfx.png"))
			id = 24;

		if (s.equals("/shanzei.png"))
			id = 25;

		if (s.equals("/shibin.png"))
			id = 26;

		if (s.equals("/xiaohe.png"))
			id = 28;

		if (s.equals("/zhoubo.png"))
			id = 31;

		if (s.equals("/qibin.png"))
			id = 32;

		if (s.equals("/lishi.png"))
			id = 33;

		if (s.equals("/guanying.png"))
			id = 34;

		if (s.equals("/xiangyu.png"))
			id = 35;

		if (s.equals("/yingbu.png"))
			id = 36;

		if (s.equals("/zhangliang.png"))
			id = 37;

		if (s.equals("/zhangyue.png"))
			id = 39;

		if (s.equals("/junzhu.png"))
			id = 40;

		if (s.equals("/logo.png"))
			id = 41;

		if (s.equals("/cai.png"))
			id = 42;

		if (s.equals("/tang.png"))
			id = 43;

		if (s.equals("/lvup.png"))
			id = 52;

		return id;
	}

	private void readSheet(String fName) throws Exception {
		int nTiles = 0;

		DataInputStream dis = new DataInputStream(fName.getClass().getResourceAsStream(fName));

		int sheetFlags = DataReader.readIntField(dis);
		indexBits = DataReader.readUnsignedByteField(dis);
		// indexBitMask keeps the low indexBits bits. Example: 4 bits gives 0xFF >> 4 = 0x0F.
		indexBitMask = 0xFF >> (8 - indexBits);
		int pixelDataSize = DataReader.readIntField(dis);
		paletteCount = DataReader.readUnsignedByteField(dis);
		paletteSize = DataReader.readUnsignedByteField(dis);
		paletteEntries = new short[paletteCount * paletteSize];
		// Each row is a palette of paletteSize 4444 colours; drawFrame picks one by paletteSlot.
		palettes = new short[paletteCount][paletteSize];
		for (int i = 0; i < paletteCount; i++) {
			for (int j = 0; j < paletteSize; j++) {
				paletteEntries[i * paletteSize + j] = (short) DataReader.readUnsignedShortField(dis);

				// Colours with a zero alpha nibble (top four bits) are stored as 0.
				paletteEntries[i * paletteSize + j] = ((paletteEntries[i * paletteSize + j] & 0xf000) != 0) ? paletteEntries[i
						* paletteSize + j] : 0;
				palettes[i][j] = paletteEntries[i * paletteSize + j];
			}
		}

		pixelData = new byte[pixelDataSize];
		dis.readFully(pixelData);

		// 计算每个图块在像素数据中的偏移
		nTiles = partBounds.length / 2;
		offsets = new short[nTiles];
		int pos = 0;
		for (int i = 0; i < nTiles; i++) {
			// Offsets are running sums of the per-tile lengths. The lengths are a byte each, or an
			// unsigned short each when sheetFlags bit 0x200000 is set. The total must stay under
			// 65536, since offsets are read back with & 0xFFFF.
			offsets[i] = (short) pos;

			pos += (((sheetFlags & 0x200000) == 0) ? DataReader.readUnsignedByteField(dis) : DataReader.readUnsignedShortField(dis));
		}

		dis.close();
		dis = null;
	}

	public final void release() {
		// Only format 0 sprites hold a reference to a shared image slot.
		if (pixelFormat == 0) {
			imageRefCounts[imageIndex]--;
		}

		partBounds = null;
		frames = null;
		frameData = null;
		pixelData = null;
		offsets = null;
	}

	private static void releaseUnused() {
		for (int i = 0; i < images.length; i++) {
			// Slots whose count has dropped to zero lose their image. Format 1 sprites never
			// count, so they keep no slot alive.
			if (imageRefCounts[i] == 0) {
				images[i] = null;
			}
		}
	}

	/** 绘制帧 */
	public final void drawFrame(Graphics g, int anchorX, int anchorY, boolean mirrorX, boolean mirrorY, int frame,
			int paletteSlot, boolean clipOffset, int paletteType, boolean grayed) {
		// Parts are drawn in stored order, so later parts draw over earlier ones.
		byte frameParts[] = frames[frame];

		int partIndex, partFlags, srcX, srcY, w, h;
		partIndex = partFlags = srcX = srcY = w = h = 0;

		for (int i = 0; i < frameParts.length; i += 4) {
			partIndex = frameParts[i] & indexMask;
			partFlags = frameParts[i + 1] & indexMask;
			int cx = anchorX;
			int cy = anchorY;

			if (pixelFormat == 0) {
				srcX = partBounds[partIndex * 4] & colorMask;
				srcY = partBounds[partIndex * 4 + 1] & colorMask;
				w = partBounds[partIndex * 4 + 2] & colorMask;
				h = partBounds[partIndex * 4 + 3] & colorMask;
			} else if (pixelFormat == 1) {
				w = partBounds[partIndex * 2] & colorMask;
				h = partBounds[partIndex * 2 + 1] & colorMask;
			}

			// Mirroring negates a part's offset around the anchor. The part's own flip bits are
			// then xored with the mirror, so a flipped part mirrored again draws unflipped.
			cx = (mirrorX) ? (cx - frameParts[i + 2]) : (cx + frameParts[i + 2]);
			cy = (mirrorY) ? (cy - frameParts[i + 3]) : (cy + frameParts[i + 3]);

			boolean flipX = mirrorX ^ ((partFlags & 1) != 0);
			boolean flipY = mirrorY ^ ((partFlags & 2) != 0);

			// A flipped part is shifted back by its size so that the offset marks its far edge.
			if (flipX) {
				cx -= w;
			}
			if (flipY) {
				cy -= h;
			}

			// Parts wholly outside the 240×320 area are skipped. A part ending exactly at x or y 0
			// is still drawn.
			if ((cx + w < 0) || (cx >= 240) || (cy + h < 0) || (cy >= 320)) {
				continue;
			}

			Image img = null;

			// paletteType 0 picks the plain shared image and 1 the recolored copy. Any other value
			// leaves img null unless grayed is set.
			switch (paletteType) {
				case 0:
					img = images[imageIndex];
					break;
				case 1:
					img = tintedImage;
					break;
			}
			// grayed overrides paletteType and selects the grayscale image.
			if (grayed) {
				img = grayImage;
			}

			if (pixelFormat == 0) {
				if (clipOffset) {
					drawSpriteOffset(g, img, srcX, srcY, w, h, flipFlags(flipX, flipY), cx, cy);
				} else {
					drawSpriteClipped(g,
							img,
							srcX,
							srcY,
							w,
							h,
							flipFlags(flipX, flipY),
							cx,
							cy);
				}
			} else if (pixelFormat == 1) {
				// scratch and empty grow to the largest part drawn so far; scratch is cleared
				// first, since decodeRle skips transparent pixels.
				if (scratch.length < w * h) {
					// Growing only when needed keeps one buffer pair for all format 1 parts.
					scratch = new short[w * h];
					empty = new short[w * h];
				}
				System.arraycopy(empty, 0, scratch, 0, w * h);
				decodeRle(pixelData,
						offsets[partIndex] & 0xFFFF,
						w,
						h,
						indexBits,
						indexBitMask,
						palettes[paletteSlot],
						scratch);
				if (clipOffset) {
					clipRectOffset(g, cx, cy, w, h);
				} else {
					clipRect(g, cx, cy, w, h);
				}
				// The clip set just above limits the pixel draw to the clamped area.
				drawPixels4444(g, scratch, w, h, true, flipFlags(flipX, flipY), cx, cy);
			}
		}
	}

	/** 帧序列项的高字节 */
	public final int frameDataHigh(int sequence, int index) {
		// The value is stored as a short, so & 0xffff drops sign extension before taking the high
		// byte.
		return (frameData[sequence][index] & 0xffff) >> 8;
	}

	/** 帧序列项的低字节 */
	public final int frameDataLow(int sequence, int index) {
		return frameData[sequence][index] & 0xff;
	}

	/** 帧序列长度 */
	public final int frameDataLength(int sequence) {
		// Length in entries of sequence number sequence.
		return frameData[sequence].length;
	}
}
