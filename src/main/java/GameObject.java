/*
 * Loads a level's map objects from the /4.hy resource into the shared static objects array, snaps
 * each position to a 24-pixel grid, and passes the unit records of flagged objects to
 * DataReader.addUnit. linkSprites must then bind each object to Sprite.sprites by spriteId before
 * any drawing or animation, because setAnimation, advanceFrame and the draw methods all go through
 * sprite. Each frame, drawAll culls active objects against a 240 by 320 view and draws them in
 * posY order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameObject {
	public Sprite sprite;
	public int spriteId;
	public int animation;
	public boolean loop;
	public boolean animEnded;
	public int frame;
	public int spriteFrame;
	/**
	 * Mode 2 is drawn immediately by drawAll, outside the posY order; the constructor default is
	 * 3.
	 */
	public int renderMode;
	public int tick;
	public boolean flipH;
	public boolean flipV;
	public boolean active;
	public int posX;
	public int posY;
	public int boundX1;
	public int boundY1;
	public int boundX2;
	public int boundY2;
	public boolean spawnsUnit;
	public static int count;
	public static GameObject[] objects;
	/**
	 * Set from the level's header int by loadLevel, or to 1 << spriteId by loadSingleObject.
	 */
	public static int spriteMask;
	public boolean onScreen;
	public static int visibleCount;
	public static GameObject[] visible;

	public int paletteIndex = 0;
	public boolean grayedOut = false;

	public GameObject() {
		loop = true;
		renderMode = 3;
	}

	/**
	 * Reads only the object at objectIndex, skipping the others by their fixed size plus trailing
	 * data length, and leaves count at 1.
	 */
	public static void loadSingleObject(int level, int objectIndex) {

		// Any exception is caught and ignored, so the statics keep whatever state they had
		// reached.
		try {

			DataInputStream dis = new DataInputStream((new String("/4.hy"))
					.getClass().getResourceAsStream("/4.hy"));
			DataReader.readOffsetSpan(dis, level);

			// The header int is read and discarded here; loadLevel stores it in spriteMask
			// instead.
			DataReader.readIntField(dis);
			count = DataReader.readPackedShort(dis);
			objects = new GameObject[1];
			visible = new GameObject[1];
			for (int i = 0; i < count; i++)
				if (i == objectIndex) {
					GameObject gameObject = new GameObject();
					objects[0] = gameObject;
					gameObject.readObject(dis, i);
					// Here spriteId is used as a shift, so spriteMask is 2 raised to that id.
					spriteMask = 1 << gameObject.spriteId;
				} else {

					// These skips must match readObject's layout: two bytes, two packed shorts, six
					// shorts, then a data-length-prefixed block.
					dis.skipBytes(2);

					DataReader.readPackedShort(dis);

					DataReader.readPackedShort(dis);

					dis.skipBytes(12);

					int dataLen = DataReader.readUnsignedByteField(dis);

					dis.skipBytes(dataLen);
				}
			// The loop needs the file's count to read past every entry; afterwards count becomes
			// 1, so linkSprites and drawAll see only objects[0].
			count = 1;
			dis.close();
		} catch (Exception ex) {
		}
	}

	public static void loadLevel(int level) {
		try {

			DataInputStream dis = new DataInputStream((new String("/4.hy"))
					.getClass().getResourceAsStream("/4.hy"));
			DataReader.readOffsetSpan(dis, level);

			spriteMask = DataReader.readIntField(dis);
			readObjects(dis);
			dis.close();
		} catch (Exception ex) {
		}
	}

	private static void readObjects(DataInputStream dis) throws Exception {
		count = DataReader.readPackedShort(dis);
		objects = new GameObject[count];
		visible = new GameObject[count];
		for (int i = 0; i < count; i++) {

			GameObject gameObject = new GameObject();
			objects[i] = gameObject;
			gameObject.readObject(dis, i);
		}

	}

	private void readObject(DataInputStream dis, int index) throws Exception {
		DataReader.readUnsignedByteField(dis);
		spriteId = DataReader.readUnsignedByteField(dis);

		animation = DataReader.readPackedShort(dis);
		short flags = DataReader.readPackedShort(dis);
		// Flag bits: 1 flips horizontally, 2 flips vertically, 4 registers a unit, and 8 makes the
		// object active so drawAll considers it.
		flipH = (flags & 1) != 0;
		flipV = (flags & 2) != 0;
		spawnsUnit = (flags & 4) != 0;
		active = (flags & 8) != 0;

		// snap the position to the 24-pixel grid
		posX = DataReader.readShortField(dis);
		int unitX;
		// X snaps to 12 + 24n, with an exact half rounding down. For example, 50 gives remainder
		// 14, unitX 2 and posX 60, while 40 gives remainder 4 and posX 36. unitX is the grid
		// column handed to UnitStats.
		int remainder = (posX - 12) % 24;

		if (remainder != 0)
			if (remainder > 12)
				unitX = (posX - 12) / 24 + 1;
			else
				unitX = (posX - 12) / 24;
		else
			unitX = (posX - 12) / 24;
		posX = 12 + 24 * unitX;

		posY = DataReader.readShortField(dis);
		int unitY;
		// Y snaps to 24 + 24n the same way, so 50 gives remainder 2 and posY becomes 48.
		remainder = (posY - 24) % 24;
		if (remainder != 0) {
			if (remainder > 12)
				unitY = (posY - 24) / 24 + 1;
			else
				unitY = (posY - 24) / 24;
		} else {
			unitY = (posY - 24) / 24;
		}
		posY = 24 + 24 * unitY;

		boundX1 = DataReader.readShortField(dis);
		boundY1 = DataReader.readShortField(dis);
		boundX2 = DataReader.readShortField(dis);
		boundY2 = DataReader.readShortField(dis);

		// A nonzero size byte is followed by six shorts, read whatever the size's value. A zero
		// size means skipBytes(0), which reads nothing.
		int unitDataSize = DataReader.readUnsignedByteField(dis);

		if (unitDataSize > 0) {
			short team = DataReader.readShortField(dis);
			short unitIdWord = DataReader.readShortField(dis);
			// Team 1 gets palette 0 and team 0 gets palette 1; any other team keeps the default 0.
			switch (team) {
			default:
				break;
			case 1:
				paletteIndex = 0;
				break;
			case 0:
				paletteIndex = 1;
				break;
			}

			// A colour word of 1 overrides the type-based palette; the next word then replaces
			// it before it goes to UnitStats as unitId.
			if (unitIdWord == 1)
				paletteIndex = 0;

			unitIdWord = DataReader.readShortField(dis);

			short typeId = DataReader.readShortField(dis);
			short portrait = DataReader.readShortField(dis);
			short growthLevel = DataReader.readShortField(dis);

			// The unit is keyed by team and carries this object's index and its snapped grid
			// column and row.
			if (spawnsUnit) {
				DataReader.addUnit(
						team,
						new UnitStats(index, unitX, unitY, typeId, unitIdWord,
								portrait, team, growthLevel));
			}
		}

		else {
			dis.skipBytes(unitDataSize);
		}
	}

	public final void setAnimation(int animation, boolean forced) {

		// Without forced, asking for the animation already set keeps the current frame and timing.
		if (!forced && (this.animation == animation)) {
			return;
		}
		this.animation = animation;
		frame = 0;
		spriteFrame = sprite.frameDataLow(this.animation, 0);
		tick = 0;

		animEnded = false;

	}

	private void updateOnScreen(int cameraX, int cameraY) {

		// Overlap test between the object's bounds, offset by its position, and the 240 by 320
		// view whose top-left is the camera. For example, posX 100 with boundX1 -10 and boundX2 10
		// is visible for cameraX from -150 to 110.
		onScreen = posX + boundX2 >= cameraX && posX + boundX1 <= cameraX + 240
				&& posY + boundY2 >= cameraY && posY + boundY1 <= cameraY + 320;
	}

	private void drawObject(Graphics g, int cameraX, int cameraY) {

		sprite.drawFrame(g, posX - cameraX + 0, posY - cameraY + 0, flipH,
				flipV, spriteFrame, 0, true, paletteIndex, grayedOut);

	}

	public final void draw(Graphics g, int x, int y, int frame) {
		if (frame < 0)
			frame = spriteFrame;
		sprite.drawFrame(g, x, y, flipH, flipV, frame, 0, true, paletteIndex,
				grayedOut);
	}

	// objects with render mode 2 are drawn at once, the others sorted by posY
	public static void drawAll(Graphics g, int cameraX, int cameraY) {
		visibleCount = 0;
		for (int index = 0; index < count; index++) {
			GameObject gameObject = objects[index];
			if (gameObject.active) {

				gameObject.updateOnScreen(cameraX, cameraY);
				if (gameObject.onScreen)
					if (gameObject.renderMode != 2) {
						// Keeps visible sorted by ascending posY, so objects further down draw
						// later and overlap those above; a new object lands before any already
						// listed with the same posY.
						int insertAt;
						for (insertAt = 0; insertAt < visibleCount
								&& visible[insertAt].posY < gameObject.posY; insertAt++)
							continue;
						for (int j = visibleCount; j > insertAt; j--)
							visible[j] = visible[j - 1];

						visible[insertAt] = gameObject;
						visibleCount++;
					} else {

						// Mode 2 objects are drawn during the scan, so they appear beneath every
						// sorted object.
						gameObject.drawObject(g, cameraX, cameraY);
					}
			}
		}

		for (int i = 0; i < visibleCount; i++) {
			visible[i].drawObject(g, cameraX, cameraY);
		}

	}

	public static void linkSprites() {
		for (int i = 0; i < count; i++) {
			GameObject gameObject = objects[i];

			gameObject.sprite = Sprite.sprites[gameObject.spriteId];
		}

	}

	public final void advanceFrame() {
		tick += 1;

		// frameDataHigh gives how many ticks the current frame lasts; the frame changes once tick
		// reaches it.
		if (tick < sprite.frameDataHigh(animation, frame)) {
			return;
		}
		frame += 1;

		// Past the last frame, animEnded is set: looping restarts at 0, otherwise the last frame
		// is held. animEnded stays true until setAnimation clears it.
		if (frame >= sprite.frameDataLength(animation)) {

			animEnded = true;
			frame = loop ? 0 : frame - 1;
		}

		spriteFrame = sprite.frameDataLow(animation, frame);
		tick = 0;
	}
}
