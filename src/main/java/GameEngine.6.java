import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

	// ===== MIDlet / 窗口 =====
	public static BPGameMIDlet midlet;
	public static int screenWidth = 352;
	public static int screenHeight = 416;

	// ===== 视口与滚动 =====
	public static final int cullLeft = -2 * ((GameEngine) null).fieldWidth / 3;
	public static final int midOffset = -((GameEngine) null).fieldWidth / 3;
	public static final int cullRight = -(((GameEngine) null).fieldWidth >> 1);

	// ===== 游戏流程 =====
	public static int level = 0;
	public static boolean arenaMode = false;
	public static int cycle = 0;
	public static byte mode2 = (byte) (0);

	// ===== 菜单 / 装备 =====
	public static int panelWidth = 0;
	public static int score = 0;
	/**
	 * Number of message/score pairs written and read by saveState and loadState.
	 */
	public static byte slotCount = (byte) (6);
	public static StringBuffer[] messageLines;
	public static int[] scoreTable;

	// ===== 场景对象 =====
	public static short[] bgParams;
	public static SpriteAnimation[] animations;
	public static byte[] cellTypes;
	public static byte[] cellFlags;
	public static short[] bgTint = new short[4];

	// ===== 分块地图 =====
	public static byte[][] chunkIndex;
	public static byte[] chunkCol;
	public static byte[] chunkOriginY;
	public static boolean[][][] chunkCollision;
	public static byte[][][][] tileIds;
	public static byte[][][][] doorGrid;
	public static byte[][][] decorIds;
	public static byte[][][] decorX;
	public static byte[][][] decorY;
	public static short[][][] decorDx;
	public static short[][][] decorDy;

	// ===== 实体 / 怪物 =====
	public static byte[] entityType;
	public static boolean[] entityActive;
	public static boolean[] attacked;
	public static boolean[] entryFlag;
	public static byte[] animState;
	public static byte[] abilityKinds;
	public static int[] posX;
	public static int[] posY;
	public static int[] velX;
	public static int[] velY;
	public static short[] hitPoints;
	public static byte[] aiMode;
	public static byte[] entityFrameA;
	public static byte[] colBuffer;
	public static short[] attackTimer;
	public static boolean[] entryDone;
	public static byte[] entityFrameC;
	public static byte[] entityFrameD;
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
	public static byte[] enemyType;
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] mapWidthCells;
	public static int[] mapHeightCells;
	public static int[] mapOffsetX;
	public static byte[] menuBuffer;
	public static byte[] hudBuffer;
	public static boolean[] enemyDead;
	public static boolean[] hudFlags;
	public static byte[] enemyState;
	public static int[] enemyTimer;
	public static int[] particleSpriteSet;
	public static byte[][] paletteRows;
	public static int[] fadeSteps;
	public static byte[] fadeBuffer;
	public static int[] fadeTimes;
	public static int[] fadeOffsets;
	public static byte[] fadeLevels;
	public static int[] fadeTargets;
	public static byte[] decorX2;
	public static byte[] decorY2;
	public static boolean[] decorFlipX;
	public static boolean[] decorFlipY;
	public static boolean[] decorVisible;
	public static byte[][] frameX;
	public static byte[][] frameY;
	public static byte[][] frameW;
	public static byte[][] frameH;
	public static byte[][] frameState;
	public static boolean[] dirtyFlags;
	public static short[][][] chunkGrid;
	public static byte[][] anchorX;
	public static byte[][] anchorY;
	public static byte[][] anchorKind;
	public static byte[][] anchorFlip;
	/**
	 * Allocated once here. releaseAll nulls it, and nothing shown re-creates it.
	 */
	public static boolean[][] collisionGrid = new boolean[20][100];

	public static boolean canReenter = true;
	public static byte lastLevel = (byte) -1;
	public static byte lastStage = (byte) -1;
	public static byte[] savedSlotA = new byte[12];
	public static byte[] savedSlotB = new byte[12];
	public static byte[][] savedPositions = new byte[12][3];
	public static byte[][] savedDetails = new byte[12][4];
	public static byte[] savedKinds = new byte[12];
	public static byte[] savedArgs = new byte[12];
	public static byte[] savedFlags = new byte[12];

	// ===== 游戏内叠层状态 =====
	public static byte cursorRow;
	public static byte[] menuItems;
	public static byte[] collected = new byte[3];
	public static byte[] pointerY = new byte[3];
	public static Image healthBarImage;
	public static Image energyBarImage;
	public static byte[][] iconRows;
	public static byte[] keyStates = new byte[4];
	public static short[][] buttonRects = new short[4][5];
	public static short[] buttonX = new short[5];
	public static short[] buttonY = new short[5];
	public static short[][] abilityIds = new short[4][10];
	public static boolean[] buttonPressed = new boolean[4];
	public static short[] frameX2;
	public static short[] frameY2;
	public static short[] frameW2;
	public static short[] frameH2;
	public static short[] hudTextX;
	public static short[] frameL;
	public static short[] frameBase;
	public static short[] baseScroll;
	public static short blockRow;
	public static short blockCol;
	public static short animTick2;
	public static short animPhase;
	public static short[][][] animationFrames;

	public static int tileCount;

	public static Image backdrop;

	private static void clearLevelBuffers() {
		if (animations != null) {
			for (int i = 0; i < animations.length; i++) {
				// Animations 1, 6 and 8 survive level changes. Only releaseAll frees them.
				if (animations[i] != null && i != 1 && i != 6 && i != 8) {
					animations[i].release();
					animations[i] = null;
				}
			}
		}
		if (chunkIndex != null) {
			for (int i = 0; i < chunkIndex.length; i++) {
				chunkIndex[i] = null;
			}
			chunkIndex = (byte[][]) null;
		}
		chunkCol = null;
		chunkOriginY = null;
		if (chunkCollision != null) {
			for (int i = 0; i < chunkCollision.length; i++) {
				if (chunkCollision[i] != null) {
					for (int j = 0; j < chunkCollision[i].length; j++) {
						chunkCollision[i][j] = null;
					}
					chunkCollision[i] = (boolean[][]) null;
				}
			}
			chunkCollision = (boolean[][][]) null;
		}
		if (tileIds != null) {
			for (int i = 0; i < tileIds.length; i++) {
				if (tileIds[i] != null) {
					for (int j = 0; j < tileIds[i].length; j++) {
						if (tileIds[i][j] != null) {
							for (int k = 0; k < tileIds[i][j].length; k++) {
								tileIds[i][j][k] = null;
							}
							tileIds[i][j] = (byte[][]) null;
						}
					}
					tileIds[i] = (byte[][][]) null;
				}
			}
			tileIds = (byte[][][][]) null;
		}
		if (doorGrid != null) {
			for (int i = 0; i < doorGrid.length; i++) {
				if (doorGrid[i] != null) {
					for (int j = 0; j < doorGrid[i].length; j++) {
						if (doorGrid[i][j] != null) {
							for (int k = 0; k < doorGrid[i][j].length; k++) {
								doorGrid[i][j][k] = null;
							}
							doorGrid[i][j] = (byte[][]) null;
						}
					}
					doorGrid[i] = (byte[][][]) null;
				}
			}
			doorGrid = (byte[][][][]) null;
		}
		if (decorIds != null) {
			for (int i = 0; i < decorIds.length; i++) {
				if (decorIds[i] != null) {
					for (int j = 0; j < decorIds[i].length; j++) {
						decorIds[i][j] = null;
					}
					decorIds[i] = (byte[][]) null;
				}
			}
			decorIds = (byte[][][]) null;
		}
		if (decorX != null) {
			for (int i = 0; i < decorX.length; i++) {
				if (decorX[i] != null) {
					for (int j = 0; j < decorX[i].length; j++) {
						decorX[i][j] = null;
					}
					decorX[i] = (byte[][]) null;
				}
			}
			decorX = (byte[][][]) null;
		}
		if (decorY != null) {
			for (int i = 0; i < decorY.length; i++) {
				if (decorY[i] != null) {
					for (int j = 0; j < decorY[i].length; j++) {
						decorY[i][j] = null;
					}
					decorY[i] = (byte[][]) null;
				}
			}
			decorY = (byte[][][]) null;
		}
		if (decorDx != null) {
			for (int i = 0; i < decorDx.length; i++) {
				if (decorDx[i] != null) {
					for (int j = 0; j < decorDx[i].length; j++) {
						decorDx[i][j] = null;
					}
					decorDx[i] = (short[][]) null;
				}
			}
			decorDx = (short[][][]) null;
		}
		if (decorDy != null) {
			for (int i = 0; i < decorDy.length; i++) {
				if (decorDy[i] != null) {
					for (int j = 0; j < decorDy[i].length; j++) {
						decorDy[i][j] = null;
					}
					decorDy[i] = (short[][]) null;
				}
			}
			decorDy = (short[][][]) null;
		}
		entityType = null;
		entityActive = null;
		attacked = null;
		entryFlag = null;
		animState = null;
		abilityKinds = null;
		posX = null;
		posY = null;
		velX = null;
		velY = null;
		hitPoints = null;
		aiMode = null;
		entityFrameA = null;
		colBuffer = null;
		attackTimer = null;
		entryDone = null;
		entityFrameC = null;
		entityFrameD = null;
		enemyType = null;
		enemyX = null;
		enemyY = null;
		mapWidthCells = null;
		mapHeightCells = null;
		mapOffsetX = null;
		menuBuffer = null;
		hudBuffer = null;
		enemyDead = null;
		hudFlags = null;
		enemyState = null;
		enemyTimer = null;
		if (frameX != null) {
			for (int i = 0; i < frameX.length; i++) {
				frameX[i] = null;
			}
			frameX = (byte[][]) null;
		}
		if (frameY != null) {
			for (int i = 0; i < frameY.length; i++) {
				frameY[i] = null;
			}
			frameY = (byte[][]) null;
		}
		if (frameW != null) {
			for (int i = 0; i < frameW.length; i++) {
				frameW[i] = null;
			}
			frameW = (byte[][]) null;
		}
		if (frameH != null) {
			for (int i = 0; i < frameH.length; i++) {
				frameH[i] = null;
			}
			frameH = (byte[][]) null;
		}
		if (frameState != null) {
			for (int i = 0; i < frameState.length; i++) {
				frameState[i] = null;
			}
			frameState = (byte[][]) null;
		}
		if (chunkGrid != null) {
			for (int i = 0; i < chunkGrid.length; i++) {
				if (chunkGrid[i] != null) {
					for (int j = 0; j < chunkGrid[i].length; j++) {
						chunkGrid[i][j] = null;
					}
					chunkGrid[i] = (short[][]) null;
				}
			}
			chunkGrid = (short[][][]) null;
		}
		if (anchorX != null) {
			for (int i = 0; i < anchorX.length; i++) {
				anchorX[i] = null;
			}
			anchorX = (byte[][]) null;
		}
		if (anchorY != null) {
			for (int i = 0; i < anchorY.length; i++) {
				anchorY[i] = null;
			}
			anchorY = (byte[][]) null;
		}
		if (anchorKind != null) {
			for (int i = 0; i < anchorKind.length; i++) {
				anchorKind[i] = null;
			}
			anchorKind = (byte[][]) null;
		}
		if (anchorFlip != null) {
			for (int i = 0; i < anchorFlip.length; i++) {
				anchorFlip[i] = null;
			}
			anchorFlip = (byte[][]) null;
		}
		// Runs after every reference is dropped, so the arrays freed above can be collected.
		System.gc();
	}

	/**
	 * Frees the level data first, then the save slots, menu state, kind tables, the kept
	 * animations and collisionGrid. The save-slot arrays are only allocated by their field
	 * initializers, so saveState and loadState need them re-created after this.
	 */
	public static void releaseAll() {
		clearLevelBuffers();
		savedSlotA = null;
		savedSlotB = null;
		if (savedPositions != null) {
			for (int i = 0; i < savedPositions.length; i++) {
				savedPositions[i] = null;
			}
			savedPositions = (byte[][]) null;
		}
		if (savedDetails != null) {
			for (int i = 0; i < savedDetails.length; i++) {
				savedDetails[i] = null;
			}
			savedDetails = (byte[][]) null;
		}
		savedKinds = null;
		savedArgs = null;
		savedFlags = null;
		if (messageLines != null) {
			for (int i = 0; i < messageLines.length; i++) {
				messageLines[i] = null;
			}
			messageLines = null;
		}
		scoreTable = null;
		menuItems = null;
		collected = null;
		pointerY = null;
		if (iconRows != null) {
			for (int i = 0; i < iconRows.length; i++) {
				iconRows[i] = null;
			}
			iconRows = (byte[][]) null;
		}
		keyStates = null;
		if (buttonRects != null) {
			for (int i = 0; i < buttonRects.length; i++) {
				buttonRects[i] = null;
			}
			buttonRects = (short[][]) null;
		}
		buttonX = null;
		buttonY = null;
		if (abilityIds != null) {
			for (int i = 0; i < abilityIds.length; i++) {
				abilityIds[i] = null;
			}
			abilityIds = (short[][]) null;
		}
		buttonPressed = null;
		frameX2 = null;
		frameY2 = null;
		frameW2 = null;
		frameH2 = null;
		hudTextX = null;
		frameL = null;
		frameBase = null;
		baseScroll = null;
		if (animationFrames != null) {
			for (int i = 0; i < animationFrames.length; i++) {
				if (animationFrames[i] != null) {
					for (int j = 0; j < animationFrames[i].length; j++) {
						animationFrames[i][j] = null;
					}
					animationFrames[i] = (short[][]) null;
				}
			}
			animationFrames = (short[][][]) null;
		}
		bgParams = null;
		if (animations != null) {
			for (int i = 0; i < animations.length; i++) {
				if (animations[i] != null) {
					animations[i].release();
					animations[i] = null;
				}
			}
			animations = null;
		}
		cellTypes = null;
		cellFlags = null;
		bgTint = null;
		entryGroup = null;
		defenseA = null;
		defenseB = null;
		magicDefense = null;
		if (frameSeqA != null) {
			for (int i = 0; i < frameSeqA.length; i++) {
				frameSeqA[i] = null;
			}
			frameSeqA = (byte[][]) null;
		}
		if (frameLimitTable != null) {
			for (int i = 0; i < frameLimitTable.length; i++) {
				frameLimitTable[i] = null;
			}
			frameLimitTable = (byte[][]) null;
		}
		if (unitPathStep != null) {
			for (int i = 0; i < unitPathStep.length; i++) {
				unitPathStep[i] = null;
			}
			unitPathStep = (byte[][]) null;
		}
		if (loopFlags != null) {
			for (int i = 0; i < loopFlags.length; i++) {
				loopFlags[i] = null;
			}
			loopFlags = (boolean[][]) null;
		}
		if (damageMatrix != null) {
			for (int i = 0; i < damageMatrix.length; i++) {
				damageMatrix[i] = null;
			}
			damageMatrix = (int[][]) null;
		}
		if (attackRange != null) {
			for (int i = 0; i < attackRange.length; i++) {
				attackRange[i] = null;
			}
			attackRange = (int[][]) null;
		}
		if (hitboxB != null) {
			for (int i = 0; i < hitboxB.length; i++) {
				hitboxB[i] = null;
			}
			hitboxB = (int[][]) null;
		}
		if (chaseRange != null) {
			for (int i = 0; i < chaseRange.length; i++) {
				chaseRange[i] = null;
			}
			chaseRange = (int[][]) null;
		}
		if (knockbackY != null) {
			for (int i = 0; i < knockbackY.length; i++) {
				knockbackY[i] = null;
			}
			knockbackY = (int[][]) null;
		}
		if (frameTable != null) {
			for (int i = 0; i < frameTable.length; i++) {
				frameTable[i] = null;
			}
			frameTable = (int[][]) null;
		}
		kindMaxHealth = null;
		moveSpeeds = null;
		towerRangeY = null;
		kindAccel = null;
		kindJitter = null;
		canMove = null;
		boxTop = null;
		boxBottom = null;
		boxLeft = null;
		boxRight = null;
		particleSpriteSet = null;
		if (paletteRows != null) {
			for (int i = 0; i < paletteRows.length; i++) {
				paletteRows[i] = null;
			}
			paletteRows = (byte[][]) null;
		}
		fadeSteps = null;
		fadeBuffer = null;
		fadeTimes = null;
		fadeOffsets = null;
		fadeLevels = null;
		fadeTargets = null;
		decorX2 = null;
		decorY2 = null;
		decorFlipX = null;
		decorFlipY = null;
		decorVisible = null;
		dirtyFlags = null;
		if (collisionGrid != null) {
			for (int i = 0; i < collisionGrid.length; i++) {
				collisionGrid[i] = null;
			}
			collisionGrid = (boolean[][]) null;
		}
		System.gc();
	}

	public static void buildImages() {

		// 竖向渐变背景，横向切成 tileCount 块
		tileCount = 5;
		// With the default 352 px width this gives 352 / 5 = 70, so five strips cover only 350 px.
		// drawBackdrop draws one extra strip to fill the rest.
		final int backdropW = screenWidth / tileCount;
		final int backdropH = screenHeight;
		// Caps the gradient at 250 steps. Palette entry 0 is left as 0, and rows only use entries
		// 1..num.
		final int num = Math.min(250, backdropH);
		int[] rgb = new int[num + 1];
		for (int i = 1; i <= num; i++) {
			rgb[i] = 0xFF00_0000;
			// Each channel runs from its base at i = 1 to base plus span at i = num. For red that
			// is 19 up to 19 + 61 = 80; green ends at 90 and blue at 57.
			rgb[i] |= 0x00FF_0000 & ((19 + 61 * i / num) << 16);
			rgb[i] |= 0x0000_FF00 & ((24 + 66 * i / num) << 8);
			rgb[i] |= 0x0000_00FF & ((15 + 42 * i / num));
		}
		byte[] idx = new byte[backdropW * backdropH];
		for (int j = 0; j < backdropH; j++) {
			// Row 0 maps to entry 1 and row 415 of 416 to 1 + 415*250/416 = 250. Values above 127
			// are held as negative bytes, so 250 is stored as -6.
			byte palette = (byte) (1 + j * num / backdropH);
			for (int k = 0; k < backdropW; k++) {
				idx[j * backdropW + k] = palette;
			}
		}
		backdrop = SpriteAnimation.decodeImage(backdropW, backdropH, (byte) 0, idx, rgb);

		// 三色血条
		int[] rgb2 = new int[6];
		rgb2[0] = 0xFFF5_0000;
		rgb2[1] = rgb2[0];
		rgb2[2] = 0xFFB7_0000;
		rgb2[3] = rgb2[2];
		rgb2[4] = 0xFF57_0000;
		rgb2[5] = rgb2[4];
		// 158x6 bar where row j uses palette entry j. Entries are paired, so the bar is three 2-px
		// bands from bright to dark red.
		byte idx2[] = new byte[6 * 158];
		for (int j = 0; j < 6; j++) {
			for (int k = 0; k < 158; k++) {
				idx2[j * 158 + k] = (byte) (j);
			}
		}
		healthBarImage = SpriteAnimation.decodeImage(158, 6, (byte) 0, idx2, rgb2);

		// 法力条
		int[] rgb3 = new int[6];
		rgb3[0] = 0xFF00_C0FF;
		rgb3[1] = rgb3[0];
		rgb3[2] = 0xFF00_86B2;
		rgb3[3] = rgb3[2];
		rgb3[4] = 0xFF00_526D;
		rgb3[5] = rgb3[4];
		byte idx3[] = new byte[6 * 158];
		for (int j = 0; j < 6; j++) {
			for (int k = 0; k < 158; k++) {
				idx3[j * 158 + k] = (byte) (j);
			}
		}
		energyBarImage = SpriteAnimation.decodeImage(158, 6, (byte) 0, idx3, rgb3);

	}

	public static void drawBackdrop(Graphics g) {
		// tileCount + 1 strips: with 70-px strips the sixth starts at x = 350 and covers the 2 px
		// the integer division leaves.
		for (int i = 0; i < tileCount + 1; i++) {
			// Anchor 0 is treated as TOP | LEFT.
			g.drawImage(backdrop, i * (screenWidth / tileCount), 0, 0);
		}
	}

	public static void startGame() {
		arenaMode = true;
		cycle = 1;
		mode2 = 0;
		score = 0;
		resetSelection();
	}

	/**
	 * Stage 0 builds the background, stage 1 loads the level and HUD, and stage n >= 2 runs step n
	 * - 2.
	 */
	public static void runStage(int stage) {
		if (stage == 0)
			initBackground();
		else if (stage == 1) {
			loadLevel(midlet);
			initHud();
		} else
			initStageStep(stage - 2);
	}

	/**
	 * Sets up two text frames. Frame 0 is the bottom panel and frame 1 is a near-full-screen
	 * panel; both start 4 px past the width of icon leftIconIds[3].
	 */
	private static void initHud() {
		frameX2 = new short[2];
		frameY2 = new short[2];
		frameW2 = new short[2];
		frameH2 = new short[2];
		hudTextX = new short[2];
		frameL = new short[2];
		frameBase = new short[2];
		baseScroll = new short[2];
		frameX2[0] = (short) (4 + GameCanvas.images[GameCanvas.leftIconIds[3]].getWidth());
		// With a 416-px screen this puts the panel at y = 314. Its 98 px height ends at 412,
		// leaving a 4-px bottom margin.
		frameY2[0] = (short) (screenHeight - 106 + 4);
		frameW2[0] = (short) screenWidth;
		frameH2[0] = 98;
		// Text width is what is left right of the frame start, minus 16 px.
		hudTextX[0] = (short) (screenWidth - frameX2[0] - 16);
		frameL[0] = 90;
		frameBase[0] = 0;
		baseScroll[0] = 8;
		frameX2[1] = (short) (4 + GameCanvas.images[GameCanvas.leftIconIds[3]].getWidth());
		frameY2[1] = 20;
		frameW2[1] = (short) screenWidth;
		// Leaves equal 20-px margins above and below: 416 - 40 = 376.
		frameH2[1] = (short) (screenHeight - frameY2[1] * 2);
		hudTextX[1] = (short) (screenWidth - frameX2[1] - 16);
		frameL[1] = (short) (screenHeight - frameY2[1] * 2);
		frameBase[1] = 0;
		baseScroll[1] = 2;
		blockRow = 0;
		blockCol = 0;
		animTick2 = 0;
		// Lays out the HUD text using the hudTextX values set above, so this must follow them.
		drawHud();
	}

	public static void drawHud() {
		// Wraps these two texts at 9/10 of the screen width, which is 316 px for 352.
		TextRenderer.layoutText(73, 9 * screenWidth / 10, true);
		TextRenderer.layoutText(74, 9 * screenWidth / 10, true);
		// Texts 73 and 74 are laid out even when there are no animation frames.
		if (animationFrames == null)
			return;
		for (int i = 0; i < animationFrames.length; i++) {
			if (animationFrames[i] != null) {
				for (int j = 0; j < animationFrames[i].length; j++) {
					if (animationFrames[i][j] != null) {
						for (int k = 0; k < animationFrames[i][j].length; k++) {
							// -1 marks an empty entry and is skipped. All other ids wrap at frame
							// 0's text width, so hudTextX must already be set.
							if (animationFrames[i][j][k] != -1) {
								TextRenderer.layoutText(animationFrames[i][j][k], hudTextX[0], true);
							}
						}
					}
				}
			}
		}
		// Resets the overlay cursor and animation after the layout.
		animTick2 = 0;
		cursorRow = 0;
		animPhase = 0;
	}

	/**
	 * Stream layout: a boolean, lastLevel, lastStage, then 12 records of 12 bytes each
	 * (1+1+3+4+1+1+1), then slotCount and slotCount pairs of UTF string and int. Exceptions are
	 * swallowed, so a failed write leaves a partial record in the stream.
	 */
	public static void saveState(DataOutputStream out) {
		try {
			out.writeBoolean(canReenter);
			// write(int) keeps only the low 8 bits, so -1 goes out as 0xFF and readByte returns -1
			// again.
			out.write(lastLevel);
			out.write(lastStage);
			for (int i = 0; i < 12; i++) { // 写出存档槽位基础字段
				out.write(savedSlotA[i]);
				out.write(savedSlotB[i]);
				// The 3 and 4 here must match the inner sizes of savedPositions and savedDetails
				// and the per-byte reads in loadState.
				out.write(savedPositions[i], 0, 3);
				out.write(savedDetails[i], 0, 4);
				out.write(savedKinds[i]);
				out.write(savedArgs[i]);
				out.write(savedFlags[i]);
			}
			out.write(slotCount);
			// messageLines and scoreTable must hold at least slotCount entries.
			for (int i = 0; i < slotCount; i++) { // 写出存档消息与分数
				// A null line is stored as "", so after loading it becomes an empty StringBuffer
				// rather than null.
				out.writeUTF(messageLines[i] == null ? "" : messageLines[i].toString());
				out.writeInt(scoreTable[i]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads fields in exactly the order saveState writes them. Any exception is swallowed, so a
	 * short or corrupt stream leaves the fields read so far overwritten and the rest unchanged. A
	 * negative count byte throws at the array allocation below.
	 */
	public static void loadState(DataInputStream in) {
		try {
			canReenter = in.readBoolean();
			lastLevel = in.readByte();
			lastStage = in.readByte();
			for (int i = 0; i < 12; i++) { // 读取存档槽位基础字段
				savedSlotA[i] = in.readByte();
				savedSlotB[i] = in.readByte();
				savedPositions[i][0] = in.readByte();
				savedPositions[i][1] = in.readByte();
				savedPositions[i][2] = in.readByte();
				savedDetails[i][0] = in.readByte();
				savedDetails[i][1] = in.readByte();
				savedDetails[i][2] = in.readByte();
				savedDetails[i][3] = in.readByte();
				savedKinds[i] = in.readByte();
				savedArgs[i] = in.readByte();
				savedFlags[i] = in.readByte();
			}
			// The arrays are resized to the stored count, so the sizes before loading do not
			// matter.
			slotCount = in.readByte();
			messageLines = new StringBuffer[slotCount]; // 重建槽位消息数组
			scoreTable = new int[slotCount]; // 重建槽位分数数组
			for (int i = 0; i < slotCount; i++) { // 读取存档消息与分数
				messageLines[i] = new StringBuffer();
				messageLines[i].append(in.readUTF());
				scoreTable[i] = in.readInt();
			}
		} catch (Exception e) {
		}
	}
}
