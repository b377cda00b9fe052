import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Scene drawing, the slide-in unit panel and the screen transition effects.
public final class DataReader extends FullCanvas implements Runnable, PlayerListener {

	public Level level;
	public static boolean statusFlag;
	public static boolean redrawFlag;
	private static long elapsedMs;
	public static Graphics g;
	private TextRenderer textRenderer;
	public static int state;
	public static int menuIndex2;
	public Player player;
	private static Image tileImage2;
	private static Image cursorImage2;
	private static Image arrowImage;
	private static Image cursorImage;
	private static Image tileImage;
	private static Image buttonImage2;
	public static boolean modeFlag;
	private static int[][] creditLines;
	public static final Font font;
	public static boolean busy;
	private static int creditsY;
	private static boolean creditsDone;
	private static boolean gameOverOpen;
	public static boolean soundOn;
	private static int defaultFontSize;
	public static boolean finished;
	public static boolean attackMode;
	public static boolean bonusActive;
	public int frameCount;
	public static int pointerX;
	public static int pointerY;
	public static int pointerState;
	public static int pointerMode;
	private static int fontHeight;
	private static int slideOffset;
	private static boolean isBonusActive;
	private static int hitCount;
	private static int fadeSize;
	private static byte[] saveBuffer;
	private static byte[] decodeBuffer;
	private static int saveIndex;
	private static boolean hasLoadData;
	private static boolean isLeftHeld;
	private static boolean confirmPending;
	private boolean cancelArmed = false;

	// transition effect state
	private static int enemyCount;
	private static int itemCount;
	private static int bulletCount;
	private static int fromPosY;
	private static int playerY;
	private static int cameraX2;
	private static int cameraY2;
	private static int curPosY;
	private static int spawnDelay;
	private static int difficulty;
	private static int maxDifficulty;
	private static int bonusScore;
	private static int screenWidth;
	private static int screenHeight;
	private static boolean exitRequested;
	private static boolean confirmYes;

	private static int saveSlot;
	private static UnitStats selectedUnit;
	private static UnitStats targetUnit;
	public static boolean cheatsOn;
	private static int hitChance;
	private static int[] colorRamp;
	private static Vector reachableUnits;
	private static UnitStats enemyUnit;
	public boolean repaintPending = false;
	public Vector messages = new Vector();
	public static byte[][] map;
	public static int curCol;
	public static int curRow;
	public static int gridWidth;
	public static int gridHeight;
	public static int animFrame;
	public static int cursorX;
	public static int destPixelX;
	public static int destPixelY;
	private static boolean hasPath;
	private static int mapWidth;
	private static int mapHeight;
	private static int cameraX3;
	private static int cameraY3;
	private static int[][] currentLevel;
	private static int levelHalf;
	private static boolean animating2;
	private static boolean attackPending;
	public static boolean editMode;
	private static boolean dialogFresh;
	public static UnitList playerUnits;
	public static UnitList enemyUnits;
	public static UnitList activeUnits;
	public static int delay;
	private static boolean active;
	private static Vector effectQueue;

	private void drawScene() {

		if (cheatsOn) return;

		switch (state) {
			case 1:
				if(!attackPending){
					// The clip square grows 8 pixels a frame up to the 24-pixel tile, opening from
					// the tile centre.
					fadeSize = fadeSize < 24 ? fadeSize + 8 : 24;
					for(int i1=0;i1<mapHeight;i1++) {
						for(int j1=0;j1<mapWidth;j1++) {
							if(map[i1][j1]==-1) continue;
							g.setClip(j1*24-cameraX3 + 12 - fadeSize/2, i1*24-cameraY3 + 12 - fadeSize/2, fadeSize, fadeSize);
							DirectUtils.getDirectGraphics(g).drawImage(tileImage2, j1*24-cameraX3, i1*24-cameraY3, 0, 0);
						}
					}
				}

				g.setColor(0xffe99f);
				g.setClip(0,0,240,320);
				for (int j = 1; j < messages.size(); j++) {
					byte[] b = (byte[]) messages.elementAt(j),  b1 = (byte[]) messages.elementAt(j - 1);
					if(attackPending) continue;
					// Each pair of consecutive path cells gets one 8 by 30 bar. The 30 pixels span
					// the 24-pixel step plus the joints, and the bar always starts at the upper or
					// left cell of the pair.
					if (b[1] == b1[1]) {
						if(b[0] < b1[0]) g.fillRect(b[1] * 24 + 9 - cameraX3 + animFrame, b[0] * 24 + 9 - cameraY3 + cursorX, 8, 30);
						else g.fillRect(b[1] * 24 + 9 - cameraX3 + animFrame, (b[0] * 24 + 9 - 24) - cameraY3 + cursorX, 8, 30);
					}
					else {
						if(b[1] > b1[1]) g.fillRect(b[1] * 24 + 9 - 24 - cameraX3 + animFrame, b[0] * 24 + 9 - cameraY3 + cursorX, 30, 8);
						else g.fillRect(b[1] * 24 + 9 - cameraX3 + animFrame, b[0] * 24 + 9 - cameraY3 + cursorX, 30, 8);
					}

					// The arrow marks the first path cell and is drawn once.
					if(j==1) {
						g.drawImage(arrowImage, b1[1] * 24 - cameraX3 + animFrame, b1[0] * 24 - cameraY3 + cursorX, 20);
					}
				}
				break;
			case 2:
				if(!attackPending) drawMapTiles();
				if(messages!=null){
					byte[] b = (byte[]) messages.lastElement();
					// Moves 4 pixels a frame. Since 24 is a multiple of 4, the equality below is
					// reached exactly only if both positions start on multiples of 4.
					if (destPixelX != b[1] * 24) destPixelX = destPixelX < b[1] * 24? destPixelX+4: destPixelX-4;
					if (destPixelY != b[0] * 24) destPixelY = destPixelY < b[0] * 24? destPixelY+4: destPixelY-4;

					if (destPixelX == b[1] * 24 && destPixelY == b[0] * 24) {
						curCol = b[1];
						curRow = b[0];
						// The path is used up from its end, so the last element is always the next
						// cell to enter.
						messages.removeElement(messages.lastElement());
						if(messages.size()!=0) {
							b = (byte[]) messages.lastElement();
							if (destPixelX != b[1] * 24)
								GameObject.objects[selectedUnit.spriteIndex].setAnimation(destPixelX < b[1] * 24 ? 5: 7, true);
							if (destPixelY != b[0] * 24)
								GameObject.objects[selectedUnit.spriteIndex].setAnimation(destPixelY < b[0] * 24 ? 3:1, true);
						}
					}
					// After the final cell is popped, b still holds it, so the unit's cell becomes
					// the end of the path.
					if(messages.size()==0) {
						selectedUnit.hpBase = b[1];
						selectedUnit.energy = b[0];
						// This must run after hpBase and energy take the new cell and before
						// gridWidth and gridHeight are overwritten. It clears the mark at the old
						// cell and sets it at the new one.
						markVisited();
						if(!activeUnits.enabled && !attackPending){
							buildReachable(true);
							setStage(3);
						}
						else{
							setStage(4);
							if(reachableUnits.size()!=0){
								curCol = enemyUnit.hpBase;
								curRow = enemyUnit.energy;
								targetUnit = enemyUnit;
								hasPath = true;
								// Option 2 always hits; other options compute the chance from both
								// cells.
								if(menuIndex2==2) {
									GameObject.objects[0].setAnimation(3, true);
									hitChance = 100;
								}
								else {
									GameObject.objects[0].setAnimation(2, true);
									computeHitChance(enemyUnit.hpBase,enemyUnit.energy,selectedUnit.hpBase,selectedUnit.energy);
								}
								faceTarget();
							}
							elapsedMs = 0;
						}
						cancelArmed = true;
						GameObject.objects[0].active = true;
						gridWidth = b[1];
						gridHeight = b[0];
					}
					// Anchors the sprite at the bottom centre of its tile: 12 pixels across, 24
					// down.
					GameObject.objects[selectedUnit.spriteIndex].posX = destPixelX + 24/2;
					GameObject.objects[selectedUnit.spriteIndex].posY = destPixelY + 24;
				}
				break;
			case 4:
				fadeSize = fadeSize < 24 ? fadeSize + 8 : 24;
				// colorRamp holds (column, row) offset pairs from the selected unit, so its length
				// must be even.
				for(int k1=0;k1<colorRamp.length;k1+=2) {
					g.setClip((selectedUnit.hpBase+colorRamp[k1])*24-cameraX3 + 12 - fadeSize/2, (selectedUnit.energy+colorRamp[k1+1])*24-cameraY3 + 12 - fadeSize/2, fadeSize, fadeSize);
					DirectUtils.getDirectGraphics(g).drawImage(cursorImage2, (selectedUnit.hpBase+colorRamp[k1])*24-cameraX3, (selectedUnit.energy+colorRamp[k1+1])*24-cameraY3, 0, 0);
				}
				break;
			default:
				break;
		}

		if(effectQueue.size()==0) return;
		// Element 0 is never drawn. Each entry is {x, y, frame}. A 13 by 10 clip shows one frame
		// of a horizontal strip, and the image is shifted left 13 pixels per frame number.
		for (int i = 1; i < effectQueue.size(); i++) {
			int[] pt = (int[]) effectQueue.elementAt(i);
			g.setClip(pt[0] + animFrame + 6 - cameraX3, pt[1] + cursorX + 6 - cameraY3, 13, 10);
			g.drawImage(cursorImage,pt[0] + 6 - cameraX3 + animFrame - 13 * pt[2], pt[1] + 6 - cameraY3 + cursorX, 20);
		}
	}

	private static void markVisited() {
		// marks are indexed [row][column], with energy as the row and hpBase as the column. Units
		// with attackPower 0 use playerUnits' marks; all others use enemyUnits'.
		if(selectedUnit.attackPower==0) playerUnits.marks[gridHeight][gridWidth] = false;
		else enemyUnits.marks[gridHeight][gridWidth] = false;

		if(selectedUnit.attackPower==0) playerUnits.marks[selectedUnit.energy][selectedUnit.hpBase] = true;
		else enemyUnits.marks[selectedUnit.energy][selectedUnit.hpBase] = true;
	}

	private void drawSlidePanel(){
		if(!active) return;
		if(animating2){
			// The held key acts only once the text reveal has reached the target for the current
			// page. It then turns to the next two-line page, using up one of levelHalf, or, with
			// no pages left, starts the slide-out.
			if(isKeyHeld(65568) && hitCount == saveSlot*2*defaultFontSize){
				if(levelHalf>0){
					levelHalf--;
					saveSlot++;
				}
				else{
					saveSlot = 0;
					isBonusActive = true;
				}
			}
			if(!isBonusActive){
				// fontHeight is the speed here and drops by one each frame, never below 1. From
				// the reset values 64 and 12 the offset runs 53, 43, 34, 26, 19, 13, 8, 4, 1, -1,
				// and is then clamped to 0.
				if(slideOffset>0){
					fontHeight--;
					if(fontHeight<=0) fontHeight = 1;
					slideOffset-=fontHeight;
				}
				else slideOffset = 0;
			}
			else{
				if(slideOffset<64){
					fontHeight++;
					slideOffset+=fontHeight;
				}
				else{
					active = false;
					animating2 = false;
					if(editMode) editMode = false;
					// These restore the start values, so the next opening again slides in from 64
					// below at speed 12.
					fontHeight = 12;
					slideOffset = 64;
					isBonusActive = false;
					finished = true;
				}
			}
			g.setClip(0,0,240,320);
			g.setColor(0x4e7471);
			g.fillRect(32,272+slideOffset,176,50);
			for(int i1=1;i1<10;i1++){
				Sprite.drawSprite(g, tileImage, 16, 0, 16, 16, 0, 32+i1*16, 272+slideOffset);
				Sprite.drawSprite(g, tileImage, 16, 0, 16, 16, 0, 32+i1*16, 317+slideOffset);
			}
			Sprite.drawSprite(g, tileImage, 0, 0, 16, 16, 0, 32, 272+slideOffset);
			// 8192, 16384 and their sum 24576 equal the DirectGraphics horizontal flip, vertical
			// flip and both.
			Sprite.drawSprite(g, tileImage, 0, 0, 16, 16, 8192, 192, 272+slideOffset);
			Sprite.drawSprite(g, tileImage, 0, 0, 16, 16, 16384, 32, 304+slideOffset);
			Sprite.drawSprite(g, tileImage, 0, 0, 16, 16, 24576, 192, 304+slideOffset);
			Sprite.drawSprite(g, tileImage, 0, 16, 16, 16, 0, 32, 288+slideOffset);
			Sprite.drawSprite(g, tileImage, 0, 16, 16, 16, 0, 205, 288+slideOffset);
			g.setClip(0,0,240,320);
			UnitStats unit = state==8? enemyUnit: selectedUnit;
			if(editMode) unit = selectedUnit;
			// The portrait column comes from level, so level starts at 1.
			Sprite.drawSprite(g, buttonImage2, (unit.level-1)*24, 0, 24, 24, 0, 40, 284+slideOffset);
			g.setColor(0xffffff);
			if(slideOffset==0){
				// Text is revealed 9 pixels a frame, two lines per page. With font size 12 and
				// saveSlot 1 the target is 24, and hitCount runs 9, 18, 24.
				hitCount = hitCount<saveSlot*2*defaultFontSize? hitCount+9: saveSlot*2*defaultFontSize;
				// The line index is rounded to an even number, so pages start at lines 0, 2, 4.
				// The last page draws one line when there is no second one.
				int i = (hitCount/defaultFontSize+1)/2*2;
				int l = 1;
				if(i<currentLevel.length-1) l = 2;
				for(int i1=0;i1<l;i1++){
					textRenderer.drawGlyphs(g, currentLevel[i+i1], 72, 284+i1*defaultFontSize, 20);
				}
			}
		}
	}

	// Sets up transition effect i (-2 picks one of the first three at random);
	// b selects the closing direction.
	private static void startTransition(boolean b, int i){
		Random random = new Random();
		// % keeps the sign of nextInt, so abs is needed to get 0, 1 or 2.
		if(i==-2) i = Math.abs(random.nextInt()%3);
		enemyCount = i;
		switch(enemyCount){
			case 0: // '\0'
				// 12 bars on a 20-pixel pitch cover 240 pixels. Their width moves one pixel a
				// frame between 20 and 0.
				itemCount = 20;
				if(b){
					bulletCount = 0;
					cameraX2 = 20;
				}
				else{
					bulletCount = 20;
					cameraX2 = 0;
				}
				playerY = 12;
				cameraY2 = 0;
				curPosY = 0;
				spawnDelay = 1;
				break;

			case 1: // '\001'
				if(b){
					fromPosY = 0;
					curPosY = 15;
				}
				else{
					fromPosY = 15;
					curPosY = 0;
				}
				cameraY2 = 15;
				playerY = 10;
				cameraX2 = 0;
				itemCount = 0;
				difficulty = 1;
				break;

			case 2: // '\002'
				// A 12 by 12 grid on a 20-pixel pitch; block width and height change together by
				// one pixel a frame.
				if(b){
					bulletCount = 0;
					fromPosY = 0;
					curPosY = 20;
					cameraX2 = 20;
				}
				else{
					bulletCount = 20;
					fromPosY = 20;
					curPosY = 0;
					cameraX2 = 0;
				}
				itemCount = 20;
				cameraY2 = 20;
				playerY = 12;
				spawnDelay = 1;
				difficulty = 1;
				break;

			case 3: // '\003'
				if(b){
					// 120 one-pixel rows: even rows grow from the left and odd rows from the
					// right, 10 pixels a frame.
					cameraX2 = screenWidth;
					bulletCount = -5;
				}
				else{
					cameraX2 = 0;
					bulletCount = screenWidth+5;
				}
				itemCount = screenWidth;
				cameraY2 = 1;
				maxDifficulty = 120;
				spawnDelay = 10;
				break;

			case 4: // '\004'
				// One-pixel columns: even ones grow from the top and odd ones from the bottom, 5
				// pixels a frame.
				if(b){
					curPosY = screenHeight;
					fromPosY = -10;
				}
				else{
					curPosY = 0;
					fromPosY = screenHeight+10;
				}
				cameraY2 = screenHeight;
				itemCount = 1;
				bonusScore = 240;
				difficulty = 5;
				break;
		}
	}

	private void updateTransition(long tick){
		// Each stage waits tick milliseconds of elapsedMs and then resets it. With sound on,
		// effect 4 runs before the final effect 0.
		if(elapsedMs > tick && creditsDone) {
			creditsDone = false;
			if(!soundOn){
				exitRequested = true;
				startTransition(true, 0);
			} else {
				gameOverOpen = true;
				startTransition(true, 4);
			}
			elapsedMs = 0;
		}
		if(elapsedMs > tick && gameOverOpen){
			gameOverOpen = false;
			elapsedMs = 0;
			startTransition(true, 0);
			exitRequested = true;
		}

		if(elapsedMs > tick && exitRequested) {
			exitRequested = false;
			// -1 matches no case in drawTransition, so nothing is drawn until a branch below
			// starts a new effect.
			enemyCount 	= -1;
			elapsedMs	= 0;
			if(isLeftHeld){
				isLeftHeld = false;
				releaseResources();
				startTransition(true, 0);
				setScreen(6);
				// Re-arming exitRequested runs this chain again after the new effect.
				exitRequested 	= true;
				confirmPending	= true;
			}
			if(attackMode){
				attackMode = false;
				releaseResources();
				startTransition(true, 0);
				setScreen(6);
				exitRequested 	= true;
				bonusActive	= true;
				creditsY = 0;
				creditLines = ParserTables.stateTransitions;
				confirmYes = false;
			}
			if(confirmYes) {
				// Three bytes per player unit are appended from saveIndex, so saveBuffer needs
				// that room. Each value is cut to a byte.
				for(int j = 0; j < playerUnits.size(); j++) {
					UnitStats b = (UnitStats)playerUnits.elementAt(j);
					DataReader.saveBuffer[DataReader.saveIndex] = (byte)(b).typeId;
					DataReader.saveIndex++;
					DataReader.saveBuffer[DataReader.saveIndex] = (byte)(b).growthLevel;
					DataReader.saveIndex++;
					DataReader.saveBuffer[DataReader.saveIndex] = (byte)(b).bonus;
					DataReader.saveIndex++;
				}
				DataReader.decodeBuffer = DataReader.saveBuffer;
				// saveBuffer is left null, so it must be allocated again before the next save.
				DataReader.saveBuffer = null;
				DataReader.saveIndex = 0;
				DataReader.hasLoadData = true;
				releaseResources();
				setScreen(5);
				Level.recordIndex = 0;
				dialogFresh = true;
				Level.startScript(Level.records[frameCount][3]);
				level.run();
				Level.records[frameCount][0] = 0;
				delay = 30;
				elapsedMs = 0;
				confirmYes = false;
				return;
			}
		}
	}

	private void drawTransition(Graphics g){
		switch(enemyCount){
			case 2: // '\002'
				if(curPosY!=bulletCount){
					if(curPosY<fromPosY){
						curPosY+=difficulty;
						cameraX2+=spawnDelay;
					}
					else{
						curPosY-=difficulty;
						cameraX2-=spawnDelay;
					}
					for(int l = playerY - 1; l >= 0; l--)
						for(int i = playerY - 1; i >= 0; i--){
							g.setColor(0);
							g.fillRect(i*itemCount, l*cameraY2, cameraX2, curPosY);
						}

				}
				else if(creditsDone){
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
				}
				updateTransition(2500);
				break;

			case 1: // '\001'
				if(curPosY!=fromPosY) {
					if(curPosY>fromPosY) curPosY-=difficulty;
					else curPosY+=difficulty;
					for(int i1 = playerY - 1; i1 >= 0; i1--){
						g.setColor(0);
						g.fillRect(0, i1*cameraY2, screenWidth, curPosY);
						g.setClip(0,0,screenWidth,screenHeight);
					}
				} else if(creditsDone){
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
				}
				updateTransition(2500);
				break;

			case 0: // '\0'
				if(cameraX2 != bulletCount) {
					if(cameraX2 > bulletCount) cameraX2 -= spawnDelay;
					else cameraX2 += spawnDelay;
					for(int j1 = playerY - 1; j1 >= 0; j1--) {
						g.setColor(0);
						g.fillRect(j1 * itemCount, 0, cameraX2, screenHeight);
					}
				} else if(creditsDone || confirmYes || isLeftHeld || attackMode){
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
				}
				updateTransition(1500);
				break;

			case 3: // '\003'
				if(cameraX2 != bulletCount) {
					if(cameraX2 < bulletCount) {
						cameraX2 += spawnDelay;
					} else {
						cameraX2 -= spawnDelay;
					}
					g.setColor(0);
					for(int l1 = maxDifficulty; --l1 >= 0;) {
						if((l1 & 1) == 0) {
							g.fillRect(0, l1 * cameraY2, cameraX2, cameraY2);
						} else {
							g.fillRect(screenWidth - cameraX2, l1 * cameraY2, cameraX2, cameraY2);
						}
					}
				}
				updateTransition(2500);
				break;
			case 4: // '\004'
				if(curPosY != fromPosY) {
					if(curPosY < fromPosY) {
						curPosY += difficulty;
					} else {
						curPosY -= difficulty;
					}
					for(int i2 = bonusScore; --i2 >= 0;) {
						if((i2 & 1) == 0) {
							g.fillRect(i2 * itemCount, 0, itemCount, curPosY);
						} else {
							g.fillRect(i2 * itemCount, cameraY2 - curPosY, itemCount,curPosY);
						}
					}
				}
				updateTransition(2500);
				break;
		}
	}
}
