import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Level data loading, path link tables, wave spawning, tile collision checks and animation frame drawing.
// Members used here, declared elsewhere in the class:
//   public static final short[] readDataBlock(MIDlet midlet, String name)
//   private static void initUnlocks()
//   private static void placeEntry(int slot, int layer, int cell, int flip)
//   private static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int x5, int y5, int x6, int y6)
//   private static void selectAction(int action)
//   private static void setEntryFrame(int index, int frame)
public final class GameEngine {

	public static BPGameMIDlet midlet;

	public static final Random random = new Random();
	public static int screenWidth = 0x160;
	public static int screenHeight = 0x1A0;
	/**
	 * Positions are fixed point with 10 fraction bits, so 352 pixels becomes 352 << 10 = 360448.
	 * This value is set once when the class loads and does not follow later changes to
	 * screenWidth.
	 */
	public static int fieldWidth = screenWidth << 10;
	public static int heightFixed = screenHeight << 10;
	/**
	 * Computed once from the initial fieldWidth: -(2 * 360448) / 3 = -240298, truncated toward
	 * zero.
	 */
	public static final int cullLeft = ((-(fieldWidth << 1)) / 3);

	private static final byte CELL_PATH = 1;

	public static int cycle = 0;

	public static int barMax = 0;
	public static int barUsed = 0;
	public static int counter = 0;
	public static int elapsedTicks = 0;
	public static int panelWidth = 0;
	public static byte difficulty2 = 0;
	public static int cursorX;

	public static SpriteAnimation[] animations;
	public static int cellWidth2;
	public static int cellHeight2;
	public static int camX2;
	public static int tileWidth;
	public static int tileHeight;
	public static byte chunkCols;
	public static byte mapRows;
	public static byte[][] chunkIndex;
	public static byte layerCount;
	public static byte[] chunkCol;
	public static byte[] chunkOriginY;

	public static int entityCount;
	public static byte[] entityType;
	public static byte[] animState;
	public static int[] posX;
	public static int[] posY;
	public static short[] hitPoints;
	public static byte[] entityFrameC;
	public static byte[] entityFrameD;

	public static int maxLevelCount;
	public static int[] entryGroup;
	public static int[] defenseA;
	public static int[] defenseB;
	public static int[] magicDefense;
	public static byte[][] frameSeqA;
	public static byte[][] frameLimitTable;
	public static byte[][] unitPathStep;
	public static boolean[][] loopFlags;
	public static int[][] damageMatrix;
	public static int[][] attackRange;
	public static int[][] hitboxB;
	public static int[][] chaseRange;
	public static int[][] knockbackY;
	public static int[][] frameTable;
	public static int[] kindMaxHealth;
	public static int[] moveSpeeds;
	public static int[] towerRangeY;
	public static int[] kindAccel;
	public static int[] kindJitter;
	public static boolean[] canMove;
	public static int[] boxTop;
	public static int[] boxBottom;
	public static int[] boxLeft;
	public static int[] boxRight;

	public static int maxTowerCount;
	public static int[] shotSpriteId;
	public static byte[][] paletteRows;
	public static int[] fadeSteps;

	public static int pathCount;
	public static byte[] fadeBuffer;
	public static int[] fadeTimes;
	public static int[] fadeOffsets;
	public static byte[] fadeLevels;
	public static int[] fadeTargets;

	public static int decorCount;
	public static byte[] decorX2;
	public static byte[] decorY2;
	public static boolean[] decorFlipX;
	public static boolean[] decorFlipY;
	public static boolean[] decorVisible;

	public static byte[][] frameX;
	public static byte[][] frameW;
	public static byte[][] frameH;
	public static byte[][] anchorX;
	public static byte[][] anchorKind;
	public static byte[][] anchorFlip;

	public static short playerLevel = 0;
	public static short playerGold = 0;
	public static short playerScore = 0;
	public static short playerLives = 0;
	public static short playerBonus = 0;
	public static boolean alarmRaised = false;
	public static int alarmTimer = 0;
	public static byte[][] iconRows;
	public static short baseHealth;
	public static short counterTurns;
	public static short startGold;
	public static short goldCost;
	public static short counterMove;
	public static short[][] buttonRects = new short[4][5];
	public static short[] buttonX = new short[5];
	public static short[] buttonY = new short[5];
	public static short[][] abilityIds = new short[4][10];
	public static short[][][] animationFrames;

	/**
	 * Both data blocks are read strictly in sequence, so the order of reads below must match the
	 * block layout exactly. One read too many or too few shifts every later value.
	 */
	private static void loadLevel(MIDlet midlet) {
		maxLevelCount = 20;
		frameLimitTable = new byte[maxLevelCount][];
		unitPathStep = new byte[maxLevelCount][];
		loopFlags = new boolean[maxLevelCount][];
		canMove = new boolean[maxLevelCount];
		damageMatrix = new int[maxLevelCount][];
		attackRange = new int[maxLevelCount][];
		hitboxB = new int[maxLevelCount][];
		chaseRange = new int[maxLevelCount][];
		knockbackY = new int[maxLevelCount][];
		frameTable = new int[maxLevelCount][];
		kindMaxHealth = new int[maxLevelCount];
		entryGroup = new int[maxLevelCount];
		frameSeqA = new byte[maxLevelCount][50];
		moveSpeeds = new int[maxLevelCount];
		towerRangeY = new int[maxLevelCount];
		kindAccel = new int[maxLevelCount];
		kindJitter = new int[maxLevelCount];
		defenseA = new int[maxLevelCount];
		defenseB = new int[maxLevelCount];
		magicDefense = new int[maxLevelCount];
		boxTop = new int[maxLevelCount];
		boxBottom = new int[maxLevelCount];
		boxLeft = new int[maxLevelCount];
		boxRight = new int[maxLevelCount];

		entryGroup[0] = 1;
		entryGroup[1] = 4;
		entryGroup[2] = 5;
		entryGroup[3] = 7;
		entryGroup[4] = 5;
		entryGroup[5] = 4;
		entryGroup[6] = 10;
		entryGroup[7] = 4;
		entryGroup[8] = 9;
		entryGroup[9] = 7;
		entryGroup[10] = 7;
		entryGroup[11] = 10;

		short[] caData = readDataBlock(midlet, "ca");
		int caPos = 0;
		// Only 12 kinds are filled below, although the arrays hold 20. Slots 12 to 19 keep zeros
		// and null rows.
		int unusedIndexB = 0, unusedIndexC = 0, unusedIndexD = 0;

		// Rows 0 to 11 are cleared because later rows are filled only up to their stored count.
		for (int row = 0; row < 12; row++) {
			for (int col = 0; col < 50; col++)
				frameSeqA[row][col] = 0;
		}

		// Rows 0 to 8 are stored as a count followed by that many values. A count above 50
		// overflows the row.
		for (int row = 0; row < 9; row++) {
			short count = caData[caPos++];

			for (int col = 0; col < count; col++)
				frameSeqA[row][col] = (byte) caData[caPos++];
		}

		short count = caData[caPos++];

		for (int row = 0; row < count; row++)
			frameSeqA[10][row] = (byte) caData[caPos++];

		short count2 = caData[caPos++];

		for (int row = 0; row < count2; row++)
			frameSeqA[11][row] = (byte) caData[caPos++];

		// Row 9 has no stored data and always mirrors row 3. It must run after rows 0 to 8 are
		// loaded.
		for (int row = 0; row < frameSeqA[9].length; row++)
			frameSeqA[9][row] = frameSeqA[3][row];

		// A non-positive entry in slot 30 or 31 falls back to slot 0 or 1 of the same row.
		for (int row = 0; row < 12; row++) {
			if (frameSeqA[row][30] <= 0)
				frameSeqA[row][30] = frameSeqA[row][0];

			if (frameSeqA[row][31] <= 0)
				frameSeqA[row][31] = frameSeqA[row][1];
		}

		short[] cpData = readDataBlock(midlet, "cp");
		// Reading starts at 4, after the four header values read just below.
		int pos = 4;
		baseHealth = cpData[0];
		counterTurns = baseHealth;
		startGold = cpData[1];
		goldCost = cpData[2];
		counterMove = cpData[3];

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 5; j++)
				buttonRects[i][j] = cpData[pos++];
		}

		for (int i = 0; i < 5; i++)
			buttonX[i] = cpData[pos++];

		for (int i = 0; i < 5; i++)
			buttonY[i] = cpData[pos++];

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 10; j++)
				abilityIds[i][j] = cpData[pos++];
		}

		playerLevel = cpData[pos++];
		playerGold = cpData[pos++];
		playerScore = cpData[pos++];
		playerLives = cpData[pos++];
		playerBonus = cpData[pos++];

		for (int i = 0; i < 12; i++) {
			canMove[i] = true;
			kindMaxHealth[i] = cpData[pos++];
			defenseA[i] = cpData[pos++];
			defenseB[i] = cpData[pos++];
			magicDefense[i] = cpData[pos++];
			// Stored in pixels, converted to fixed point and doubled: 5 becomes 5 * 1024 * 2 =
			// 10240. The intermediate 200 * (v << 10) fits in an int only while |v| <= 10485.
			boxTop[i] = (200 * (cpData[pos++] << 10)) / 100;
			boxBottom[i] = (200 * (cpData[pos++] << 10)) / 100;
			boxLeft[i] = (200 * (cpData[pos++] << 10)) / 100;
			boxRight[i] = (200 * (cpData[pos++] << 10)) / 100;
			moveSpeeds[i] = (200 * (cpData[pos++] << 10)) / 100;
			towerRangeY[i] = (200 * (cpData[pos++] << 10)) / 100;
			kindAccel[i] = (200 * (cpData[pos++] << 10)) / 100;
			kindJitter[i] = (200 * (cpData[pos++] << 10)) / 100;
			short entries;
			// Pieces are doubled but stay in pixels, so 7 becomes 14. They are only reachable
			// through partIdx below, which must be below this kind's piece count.
			int[] pieceX = new int[entries = cpData[pos++]];
			int[] pieceY = new int[entries];
			int[] pieceW = new int[entries];
			int[] pieceH = new int[entries];

			for (int j = 0; j < entries; j++) {
				pieceX[j] = 200 * cpData[pos++] / 100;
				pieceY[j] = 200 * cpData[pos++] / 100;
				pieceW[j] = 200 * cpData[pos++] / 100;
				pieceH[j] = 200 * cpData[pos++] / 100;
			}

			entries = cpData[pos++];
			damageMatrix[i] = new int[entries];
			frameLimitTable[i] = new byte[entries];
			unitPathStep[i] = new byte[entries];
			attackRange[i] = new int[entries];
			hitboxB[i] = new int[entries];
			chaseRange[i] = new int[entries];
			knockbackY[i] = new int[entries];
			frameTable[i] = new int[entries];
			loopFlags[i] = new boolean[entries];

			for (int j = 0; j < entries; j++) {
				damageMatrix[i][j] = cpData[pos++];
				frameLimitTable[i][j] = (byte) cpData[pos++];
				unitPathStep[i][j] = (byte) cpData[pos++];
				short partIdx = cpData[pos++];
				attackRange[i][j] = pieceX[partIdx];
				hitboxB[i][j] = pieceY[partIdx];
				chaseRange[i][j] = pieceW[partIdx];
				knockbackY[i][j] = pieceH[partIdx];
				frameTable[i][j] = cpData[pos++];
				loopFlags[i][j] = true;
			}
		}

		// Must run after the loop above, which sets every loaded kind to movable.
		canMove[5] = false;
		canMove[8] = false;
		// Requires kind 0 to have at least 24 entries.
		loopFlags[0][22] = false;
		loopFlags[0][23] = false;
		decorCount = cpData[pos++];
		decorX2 = new byte[decorCount];
		decorY2 = new byte[decorCount];
		decorFlipX = new boolean[decorCount];
		decorFlipY = new boolean[decorCount];
		decorVisible = new boolean[decorCount];

		for (int i = 0; i < decorCount; i++) {
			decorX2[i] = (byte) cpData[pos++];
			decorY2[i] = (byte) cpData[pos++];
			decorFlipX[i] = (cpData[pos++] != 0);
			decorFlipY[i] = (cpData[pos++] != 0);
			decorVisible[i] = (cpData[pos++] != 0);
		}

		pathCount = cpData[pos++];
		fadeBuffer = new byte[pathCount];
		fadeTimes = new int[pathCount];
		fadeOffsets = new int[pathCount];
		fadeLevels = new byte[pathCount];
		fadeTargets = new int[pathCount];
		short animCount;
		// A row count of -1 stores a null entry, 0 stores a single value, and anything else is
		// followed by a column count and rows * columns values.
		animationFrames = new short[animCount = cpData[pos++]][][];

		for (int i = 0; i < animCount; i++) {
			short rowCount;
			if ((rowCount = cpData[pos++]) == -1)
				animationFrames[i] = (short[][]) null;
			else if (rowCount == 0) {
				animationFrames[i] = new short[1][1];
				animationFrames[i][0][0] = cpData[pos++];
			} else {
				short colCount = cpData[pos++];
				animationFrames[i] = new short[rowCount][colCount];

				for (int j = 0; j < rowCount; j++) {
					for (int k = 0; k < colCount; k++)
						animationFrames[i][j][k] = cpData[pos++];
				}
			}
		}

		// Entries tagged 98, 102 or 156 become a two-value entry prefixed with 30.
		for (int i = 0; i < animationFrames.length; i++) {
			if (animationFrames[i] != null) {
				for (int j = 0; j < animationFrames[i].length; j++) {
					if (animationFrames[i][j] != null && (animationFrames[i][j][0] == 98 || animationFrames[i][j][0] == 102 || animationFrames[i][j][0] == 156)) {
						short tag = animationFrames[i][j][0];
						animationFrames[i][j] = null;
						animationFrames[i][j] = new short[2];
						animationFrames[i][j][0] = 30;
						animationFrames[i][j][1] = tag;
					}
				}
			}
		}

		// The loop below runs to maxLevelCount but indexes tower-sized arrays, so maxTowerCount
		// must stay at least maxLevelCount.
		maxTowerCount = 20;
		fadeSteps = new int[maxLevelCount];
		shotSpriteId = new int[maxTowerCount];
		paletteRows = new byte[maxTowerCount][10];

		for (int i = 0; i < maxLevelCount; i++) {
			fadeSteps[i] = 10;
			shotSpriteId[i] = 0;
			paletteRows[i][0] = 9;
			paletteRows[i][1] = 9;
			paletteRows[i][2] = 9;
		}

		shotSpriteId[11] = 8;
		paletteRows[11][0] = 0x10;
		paletteRows[11][1] = 0x10;
		paletteRows[11][2] = 0x10;
		shotSpriteId[12] = 8;
		paletteRows[12][0] = 0x11;
		paletteRows[12][1] = 0x11;
		paletteRows[12][2] = 0x11;
		shotSpriteId[13] = 8;
		paletteRows[13][0] = 0x12;
		paletteRows[13][1] = 0x12;
		paletteRows[13][2] = 0x12;
		// One row per kind-0 entry. resetPathLinks writes rows 0 to 13, so kind 0 needs at least
		// 14 entries, and this allocation must precede the call.
		iconRows = new byte[damageMatrix[0].length][10];
		resetPathLinks();
		initUnlocks();
	}

	/**
	 * Every slot starts at -1, meaning no link, and then the fixed links are written. Only columns
	 * 1, 2 and 4 ever get a link.
	 */
	private static void resetPathLinks() {
		for (int row = 0; row < damageMatrix[0].length; row++) {
			for (int col = 0; col < 10; col++)
				iconRows[row][col] = -1;
		}

		iconRows[0][1] = 8;
		iconRows[0][4] = 2;
		iconRows[2][1] = 4;
		iconRows[2][2] = 6;
		iconRows[4][1] = 8;
		iconRows[4][2] = 44;
		iconRows[4][4] = 2;
		iconRows[6][1] = 8;
		iconRows[6][2] = 44;
		iconRows[6][4] = 2;
		iconRows[8][2] = 10;
		iconRows[8][4] = 12;
		iconRows[10][1] = 8;
		iconRows[10][2] = 46;
		iconRows[10][4] = 2;
		iconRows[12][1] = 8;
		iconRows[12][2] = 46;
		iconRows[12][4] = 2;
		iconRows[1][2] = 9;
		iconRows[1][4] = 3;
		iconRows[3][1] = 7;
		iconRows[3][2] = 5;
		iconRows[5][1] = 45;
		iconRows[5][2] = 9;
		iconRows[5][4] = 3;
		iconRows[7][1] = 45;
		iconRows[7][2] = 9;
		iconRows[7][4] = 3;
		iconRows[9][1] = 11;
		iconRows[9][4] = 13;
		iconRows[11][1] = 47;
		iconRows[11][2] = 9;
		iconRows[11][4] = 3;
		iconRows[13][1] = 47;
		iconRows[13][2] = 9;
		iconRows[13][4] = 3;
	}

	/**
	 * Starts from the full table, so repeated calls never compound earlier restrictions. Level 9
	 * and above keeps every link. Below 9, below 6 and below 3 each remove one more group, and the
	 * groups are cumulative.
	 */
	private static void restrictPathLinks(int level) {
		resetPathLinks();

		if (level < 9) {
			iconRows[4][1] = -1;
			iconRows[4][4] = -1;
			iconRows[6][1] = -1;
			iconRows[6][4] = -1;
			iconRows[10][1] = -1;
			iconRows[10][4] = -1;
			iconRows[12][1] = -1;
			iconRows[12][4] = -1;
			iconRows[5][2] = -1;
			iconRows[5][4] = -1;
			iconRows[7][2] = -1;
			iconRows[7][4] = -1;
			iconRows[11][2] = -1;
			iconRows[11][4] = -1;
			iconRows[13][2] = -1;
			iconRows[13][4] = -1;

			if (level < 6) {
				iconRows[4][2] = -1;
				iconRows[6][2] = -1;
				iconRows[10][2] = -1;
				iconRows[12][2] = -1;
				iconRows[5][1] = -1;
				iconRows[7][1] = -1;
				iconRows[11][1] = -1;
				iconRows[13][1] = -1;

				if (level < 3) {
					iconRows[2][1] = -1;
					iconRows[2][2] = -1;
					iconRows[8][2] = -1;
					iconRows[8][4] = -1;
					iconRows[3][1] = -1;
					iconRows[3][2] = -1;
					iconRows[9][1] = -1;
					iconRows[9][4] = -1;
				}
			}
		}
	}

	/**
	 * Has no effect for entities in state 6 or 7, with zero hit points, or of type 9. Each
	 * qualifying call restarts the 15-tick alarm and vibrates.
	 */
	private static void flagIntruder(int index) {
		if (animState[index] != 6 && animState[index] != 7 && hitPoints[index] != 0 && entityType[index] != 9) {
			alarmTimer = 15;
			alarmRaised = true;
			GameCanvas.vibrate();
		}
	}

	/**
	 * Spawns only on every panelWidth-th call; panelWidth must be non-zero, or the modulo throws
	 * ArithmeticException.
	 */
	private static void spawnWaves() {
		barUsed++;

		if (barUsed % panelWidth == 0) {
			// Declared outside the loops, so these values stay 0 unless cursorX is 102.
			byte slotA = 0;
			byte slotB = 0;

			for (int layer = 0; layer < layerCount; layer++) {
				for (int cell = 0; cell < anchorX[layer].length; cell++) {
					if (anchorX[layer][cell] == CELL_PATH) {
						int kindHint;
						int entityKind;

						if (cursorX == 100) {
							kindHint = 2;
							entityKind = kindHint;
						} else if (cursorX == 101) {
							kindHint = 4;
							entityKind = kindHint;
						} else if (cursorX == 102) {
							entityKind = 3;

							// nextInt() % 3 lies in -2..2, so abs gives 0..2. Here 2 is replaced
							// by 3, leaving slotA in {0, 1, 3}.
							if ((slotA = (byte) Math.abs(random.nextInt() % 3)) == 2)
								slotA = 3;

							slotB = (byte) Math.abs(random.nextInt() % 3);
						} else {
							kindHint = 6;
							entityKind = kindHint;
						}

						// Slot 0 is never reused. Each path anchor takes the first slot with zero
						// hit points, and if none is free, that anchor spawns nothing this round.
						for (int slot = 0; slot < entityCount; slot++) {
							if (slot != 0 && hitPoints[slot] == 0) {
								entityFrameC[slot] = slotA;
								entityFrameD[slot] = slotB;
								entityType[slot] = (byte) entityKind;
								animState[slot] = 0;
								placeEntry(slot, layer, anchorKind[layer][cell], anchorFlip[layer][cell]);
								break;
							}
						}
					}
				}
			}
		}

		// Once past barMax this runs on every call: 2 when counter has reached elapsedTicks,
		// otherwise 3.
		if (barUsed > barMax) {
			difficulty2 = (byte) (counter >= elapsedTicks ? 2 : 3);
			selectAction(6);
		}
	}

	private static void updateTowers() {
		// Entity 0 is the reference point. Only living entities within two screen widths and
		// heights of it are tested.
		for (int index = 1; index < entityCount; index++) {
			if (hitPoints[index] > 0) {
				int dx = posX[index] - posX[0];
				int dy = posY[index] - posY[0];

				if (dx < (fieldWidth << 1) && dx > -(fieldWidth << 1) && dy > -(heightFixed << 1) && dy < (heightFixed << 1)) {
					int chunk = -1;
					int col = posX[index] / (tileWidth * cellWidth2);
					int row = posY[index] / (tileHeight * cellHeight2);

					// chunkIndex is 1-based, with 0 meaning no chunk, so the -1 leaves chunk
					// negative for empty cells.
					if (col >= 0 && col < chunkCols && row >= 0 && row < mapRows)
						chunk = chunkIndex[col][row] - 1;

					if (chunk >= 0) {
						int cid = chunk;

						for (int k = 0; k < frameX[cid].length; k++) {
							if (frameX[cid][k] == 0x1E) {
								int top = boxTop[entityType[index]];
								int bottom = boxBottom[entityType[index]];
								int left = boxLeft[entityType[index]];
								int right = boxRight[entityType[index]];

								if (rectsOverlap(posX[index], posY[index], top, -bottom, right, -left, (chunkCol[cid] * cellWidth2 + frameW[cid][k]) * tileWidth,
												 (chunkOriginY[cid] * cellHeight2 + frameH[cid][k]) * tileHeight, tileHeight / 3, 0, tileWidth, 0)) {
									hitPoints[index] = 0;
									// The frame is 4 for an even animState and 5 for an odd one.
									setEntryFrame(index, (animState[index] & 1) == 0 ? (byte) 0x04 : (byte) 0x05);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loop mode 0 wraps and mode 1 holds the last frame. Any other mode lets the index run past
	 * the end. For example, with length 4 and frame 3, mode 0 gives 0 and mode 1 gives 3.
	 */
	private static byte nextFrameIndex(SpriteAnimation anim, int seq, int frame, int loopMode) {
		if (seq >= anim.frameParts.length)
			seq = 0;

		frame++;
		int length = anim.frameParts[seq].length;

		if (loopMode == 0) {
			if (frame >= length) {
			    int wrapped = frame % length;
				frame = wrapped;
			}
		} else if (loopMode == 1 && frame >= length) {
		    int wrapped2 = length - 1;
			frame = wrapped2;
		}

		return (byte) frame;
	}

	/**
	 * Offset moved between frames from and frame. A frame past the end is clamped to the last one,
	 * and a negative from counts as 0.
	 */
	private static short frameDeltaX(SpriteAnimation anim, int seq, int frame, int from) {
		if (seq >= anim.frameParts.length)
			seq = 0;

		int last = frame >= anim.frameX[seq].length ? anim.frameX[seq].length - 1 : frame;
		int start = from < 0 ? 0 : from;
		return (short) (anim.frameX[seq][last] - anim.frameX[seq][start]);
	}

	private static short frameDeltaY(SpriteAnimation anim, int seq, int frame, int from) {
		if (seq >= anim.frameParts.length)
			seq = 0;

		int last = frame >= anim.frameY[seq].length ? anim.frameY[seq].length - 1 : frame;
		int start = from < 0 ? 0 : from;
		return (short) (anim.frameY[seq][last] - anim.frameY[seq][start]);
	}

	/** Draws one frame of an animation. */
	public static final void drawSpriteFrame(SpriteAnimation anim, int seq, int frame, int x, int y, int clipMode, Graphics graphics) {
		// An unknown sequence falls back to sequence 0, and a frame past the end wraps by modulo.
		if (seq >= anim.frameParts.length)
			seq = 0;

		if (frame >= anim.frameParts[seq].length)
			frame %= anim.frameParts[seq].length;

		short part = anim.frameParts[seq][frame];
		short offX = anim.frameX[seq][frame];
		short offY = anim.frameY[seq][frame];
		int baseX = x + offX;
		int baseY = y + offY;

		// Clip modes 1 and 2 skip the whole part when its bounds miss the screen. Any other mode
		// always draws.
		if ((clipMode != 1 && clipMode != 2)
				|| baseX + (anim.minPartX[part] - screenWidth) <= 0 && baseX + anim.maxPartX[part] >= 0
						&& baseY + (anim.minPartY[part] - screenHeight) <= 0 && baseY + anim.maxPartY[part] >= 0) {
			int count = anim.partImageIndices[part].length;

			for (int k = 0; k < count; k++) {
				short imgIdx = anim.partImageIndices[part][k];
				int px = x + anim.partX[part][k] + offX;
				int py = y + anim.partY[part][k] + offY;

				if (anim.images[imgIdx] != null && imgIdx >= 0) {
					// Mode 2 also culls each image separately.
					if (clipMode != 2
							|| px - screenWidth <= 0 && px + anim.widths[imgIdx] >= 0 && py - screenHeight <= 0 && py + anim.heights[imgIdx] >= 0) {
						GameCanvas.drawImageAligned(anim.images[imgIdx], px, py, 0, graphics);
					}
				}
			}
		}
	}

	/** Draws an animation frame, shifting images 31-34 by colorA and 35-46 by colorB variants (a negative variant hides them). */
	private static void drawRecoloredFrame(SpriteAnimation anim, int seq, int frame, int x, int y, int clipMode, Graphics graphics, byte colorA, byte colorB) {
		if (seq >= anim.frameParts.length)
			seq = 0;

		if (frame >= anim.frameParts[seq].length)
			frame %= anim.frameParts[seq].length;

		short part = anim.frameParts[seq][frame];
		short offX = anim.frameX[seq][frame];
		short offY = anim.frameY[seq][frame];
		int baseX = x + offX;
		int baseY = y + offY;

		if ((clipMode != 1 && clipMode != 2)
				|| baseX + (anim.minPartX[part] - screenWidth) <= 0 && baseX + anim.maxPartX[part] >= 0
						&& baseY + (anim.minPartY[part] - screenHeight) <= 0 && baseY + anim.maxPartY[part] >= 0) {
			int count = anim.partImageIndices[part].length;

			for (int k = 0; k < count; k++) {
				int imgIdx = anim.partImageIndices[part][k];
				int px = x + anim.partX[part][k] + offX;
				int py = y + anim.partY[part][k] + offY;

				// This tests the unmapped image. The remapped index is checked again before
				// drawing.
				if (anim.images[imgIdx] != null) {
					if (clipMode != 2
							|| px - screenWidth <= 0 && px + anim.widths[imgIdx] >= 0 && py - screenHeight <= 0 && py + anim.heights[imgIdx] >= 0) {
					    int mapped;
						if (imgIdx >= 31 && imgIdx <= 34) {
							// For example, image 31 with colorA 2 maps to 31 + 32 = 63.
							mapped = colorA >= 0 ? imgIdx + (16 * colorA) : -1;
							imgIdx = mapped;
						} else if (imgIdx >= 35 && imgIdx <= 46) {
							mapped = colorB >= 0 ? imgIdx + (16 * colorB) : -1;
							imgIdx = mapped;
						}

						if (imgIdx >= 0 && anim.images[imgIdx] != null)
							GameCanvas.drawImageAligned(anim.images[imgIdx], px, py, 0, graphics);
					}
				}
			}
		}
	}

}
