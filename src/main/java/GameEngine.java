import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

/*
 * GameEngine.java
 * Ta klasa robi wszystko w grze związane ze stanami gry, ekranami
 * renderowaniem, ruchem postaci (aktualizacja stanów gry) itp.
 */
public final class GameEngine {

    public static BPGameMIDlet midlet;
    public static final Random random = new Random();
    public static int screenWidth = 352;
    public static int screenHeight = 416;
    /**
     * Positions are fixed-point with 10 fractional bits: 352 << 10 = 360448 and 416 << 10 = 425984
     * per screen-sized field.
     */
    public static int fieldWidth = screenWidth << 10;
    public static int heightFixed = screenHeight << 10;
    /**
     * These finals are computed once at class load from the field sizes above. They must stay
     * declared after those fields and do not follow later changes to screenWidth. With 360448
     * they are -240298 (integer division truncates), -120149, and -180224 for both half-width
     * values.
     */
    public static final int cullLeft = -2 * fieldWidth / 3;
    public static final int midOffset = -fieldWidth / 3;
    public static final int cullRight = -(fieldWidth >> 1);
    public static final int halfWidthNeg = -(fieldWidth >> 1);
    /**
     * actionCounter: 待处理的按键代码，处理后清零
     */
    public static int actionCounter = 0;
    public static int animTick = 0;
    public static boolean paused = false;
    public static byte levelMode = 0;
    public static byte pieceArg = 0;
    public static byte difficulty = 0;
    public static byte mode = 0;
    public static int stateTimer = 0;
    public static int transitionSteps = 3;
    public static int loadingStep = 0;
    public static int level = 0;
    public static int loadingStepCount = 13;
    public static Image enemyHealthBarImage;
    public static boolean arenaMode = false;
    public static int cycle = 0;
    public static int barMax = 0;
    public static int barUsed = 0;
    public static int counter = 0;
    public static int elapsedTicks = 0;
    public static int waveSpawnInterval = 0;
    public static short arenaCarriedHealth = 0;
    public static int score = 0;
    public static int[] bonusValues = {10, 25, 50, 100};
    public static byte difficulty2 = 0;
    /**
     * Number of message/score pairs written and read by saveState and loadState.
     */
    public static byte slotCount = 6;
    public static StringBuffer[] messageLines;
    public static int[] scoreTable;
    /**
     * This is set to slotCount when the score beats no entry.
     */
    public static int rankIndex = 0;
    public static boolean busy = false;
    public static byte healthBarMode = 0;
    public static short[] bgParams;
    public static int cursorX;
    public static Image backgroundImage;
    public static int cellDivisor;
    public static int tickCount;
    public static int scrollLimit;
    /**
     * A tenth of a field: 36044 horizontally and 42598 vertically. The camera offsets start from
     * these values.
     */
    public static int minCameraSpeedX = fieldWidth / 10;
    public static int minCameraSpeedY = heightFixed / 10;
    public static int speedx = minCameraSpeedX;
    public static int speedy = minCameraSpeedY;
    public static int camX;
    public static int camY;
    public static int animationCount;
    public static SpriteAnimation[] animations;
    public static byte[] cellTypes;
    public static byte currentLevel;
    public static byte[] cellFlags;
    /**
     * With -1 the main AI block in updateAi never runs, because that block needs lastState 0 or 1.
     */
    public static int lastState = -1;
    /**
     * state selects the script run by updateCurrentState. actionStep is the step within it, and
     * attackCount is the tick counter most steps use.
     */
    public static int state;
    public static int actionStep;
    public static int cellWidth2;
    public static int cellHeight2;
    public static int camX2;
    public static int camY2;
    public static int cameraX;
    public static int cameraY;
    public static short[] bgTint = new short[4];
    public static short bgScaleX;
    public static short bgScaleY;
    public static short cellPixelW;
    public static short cellH;
    public static int tileWidth;
    public static int tileHeight;
    public static byte chunkCols;
    public static byte mapRows;
    /**
     * Entries are a chunk number plus one, and 0 means no chunk at that chunk column and row.
     */
    public static byte[][] chunkIndex;
    public static byte layerCount;
    public static byte[] chunkCol;
    public static byte[] chunkOriginY;
    /**
     * Indexed as [chunk][column][4 * row + quarter], with four collision rows per tile row.
     */
    public static boolean[][][] chunkCollision;
    public static byte[][][][] tileIds;
    public static byte[][][][] doorGrid;
    public static byte[][][] decorIds;
    public static byte[][][] decorX;
    public static byte[][][] decorY;
    public static short[][][] decorDx;
    public static short[][][] decorDy;
    /**
     * Parallel arrays indexed by entity slot, each needing at least entityCount entries. Slot 0 is
     * the player: the AI loops start at 1 and measure every distance from posX[0] and posY[0].
     * Positions are fixed point with 10 fractional bits.
     */
    /**
     * These are parallel per-entity arrays indexed below entityCount. Entity 0 is the one the
     * camera and most script steps act on.
     */
    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] entityActive;
    public static boolean[] attacked;
    public static boolean[] entryFlag;
    /**
     * animState values come in even/odd pairs (0/1, 6/7, 40/41 and so on), and the low bit carries
     * the facing. Any replacement state must keep the parity.
     */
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
    public static int maxLevelCount;
    /**
     * These per-kind tables are indexed by entityType, not by entity number.
     */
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
    /**
     * Box extents per entity type, measured from the position: top upward, bottom downward, left
     * and right outward.
     */
    /**
     * Tables indexed by entity kind (an entityType value), not by slot. The box edges are fixed
     * point and are shifted down by 10 before being compared with pixel distances.
     */
    public static int[] boxTop;
    public static int[] boxBottom;
    public static int[] boxLeft;
    public static int[] boxRight;
    public static int objCount;
    public static byte[] enemyType;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] objectVelocityX;
    public static int[] objectVelocityY;
    public static int[] objectLife;
    public static byte[] objectAnimation;
    public static byte[] objectFrame;
    public static boolean[] objectFalling;
    public static boolean[] objectSolid;
    public static byte[] enemyState;
    public static int[] enemyTimer;
    public static int objectKindTableSize;
    public static int[] objectKindAnimationSet;
    public static byte[][] paletteRows;
    public static int[] objectKindLife;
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
    // quarter-tile solidity around the entity being moved, indexed [column][4 * row + quarter]
    /**
     * Scratch grid shared by both collision checks, 20 columns by 100 sub-rows. A hit box plus one
     * tile of margin on each side must span at most 20 tiles across and 25 tiles down, or the copy
     * loop throws ArrayIndexOutOfBoundsException.
     */
    /**
     * Scratch space for addShotChecked, which overwrites [0..2][0..11] on each call for kinds 0
     * and 1.
     */
    public static boolean[][] collisionGrid = new boolean[20][100];
    public static byte menuMode = 0;
    public static boolean hintsEnabled = true;
    public static byte lastLevel = -1;
    public static byte lastStage = -1;
    /**
     * All these tables hold 12 entries, one per level 0..11.
     */
    public static byte[] savedSlotA = new byte[12];
    public static byte[] savedSlotB = new byte[12];
    /**
     * Three saved pieces per level.
     */
    public static byte[][] savedPositions = new byte[12][3];
    /**
     * Four saved keyStates per level.
     */
    public static byte[][] savedDetails = new byte[12][4];
    public static byte[] savedKinds = new byte[12];
    public static byte[] savedArgs = new byte[12];
    public static byte[] savedFlags = new byte[12];
    public static byte cursorRow;
    public static byte[] menuItems;
    /**
     * These start at 100, and each matched item adds its bonus.
     */
    public static short attackFactor = 100;
    public static short jumpSpeed = 100;
    public static short baseDamage = 100;
    public static short strengthPotionBonus = 0;
    public static short speedPotionBonus = 0;
    public static short toughnessPotionBonus = 0;
    public static short choiceToughnessBonus = 0;
    public static short choiceStrengthBonus = 0;
    /**
     * collected holds the pieces found in the current level. pointerY holds those carried
     * between levels and saved with them.
     */
    public static byte[] collected = new byte[3];
    public static byte[] pointerY = new byte[3];
    public static byte hintIcon = -1;
    public static boolean canContinue = true;
    public static Image healthBarImage;
    public static Image energyBarImage;
    /**
     * Fixed at class load: 336 and 232 with the starting screen size.
     */
    public static final int barY = screenHeight - 80;
    public static final int barWidth = screenWidth - 120;
    public static boolean alarmRaised = false;
    public static int alarmTimer = 0;
    // Slots of the collected pieces
    /**
     * 收集物下标（collected 的索引）与对应的菜单项编号
     */
    public static byte idxA = 0;
    public static byte idxB = 1;
    public static byte idxC = 2;
    // Weights of the collected pieces
    public static byte multA = 1;
    public static byte multB = 2;
    public static byte multC = 4;
    // Item ids, each also the weighted sum that unlocks it
    public static byte strengthPotion = 5;
    public static byte speedPotion = 3;
    public static byte toughnessPotion = 6;
    public static byte defaultKind = 0;
    public static byte kindHeal = 1;
    public static byte kindBuff = 2;
    public static byte kindStatus = 3;
    public static byte bonusLevel;
    /**
     * Each entry n lights n+1 of the five cells in its row on the state 6 screen.
     */
    /**
     * Four slots. focusSlot wraps over 0..3, and each value is raised to at most 4.
     */
    public static byte[] keyStates = new byte[4];
    public static byte focusSlot;
    public static byte armorSet = 0;
    public static short baseHealth;
    public static short counterTurns;
    public static short energyRegen;
    public static short goldCost;
    public static short blockEnergyCost;
    public static short[][] buttonRects = new short[4][5];
    public static short[] buttonX = new short[5];
    public static short[] buttonY = new short[5];
    public static short[][] abilityIds = new short[4][10];
    public static boolean blocked = false;
    public static int attackCount = 0;
    public static byte currentSheet = 12;
    public static byte currentRow = 0;
    public static byte currentCol = 0;
    public static boolean pendingReward = false;
    public static boolean[] buttonPressed = new boolean[4];
    /**
     * 文本区域布局参数，按布局索引存放
     */
    public static short[] frameX2;
    public static short[] frameY2;
    public static short[] frameW2;
    public static short[] frameH2;
    public static short[] hudTextX;
    public static short[] frameL;
    public static short[] frameBase;
    public static short[] baseScroll;
    public static boolean attackReady = false;
    public static short blockRow;
    public static short blockCol;
    public static short animTick2;
    public static short animPhase;
    public static short scrollStep = 3;
    /**
     * 文本页数据：[组][页][行文本编号，负数跳过]
     */
    public static short[][][] animationFrames;
    /**
     * -1 matches no slot, so updateBeastArms then skips no type 5 entity.
     */
    public static int activeIndex = -1;
    public static int countdown = 0;
    public static int pendingCount = 0;
    public static int direction = 0;
    public static int patternIndex = 0;
    public static int nextSceneId = 0;
    public static int baseY2 = 0;
    public static boolean freeze = false;
    // sine of 0..90 degrees in half-degree steps, scaled by 10000
    public static final int[] SINE_TABLE = {0, 87, 174, 261, 348, 436, 523, 610, 697, 784, 871, 958, 1045, 1132, 1218, 1305,
            1391, 1478, 1564, 1650, 1736, 1822, 1908, 1993, 2079, 2164, 2249, 2334, 2419, 2503, 2588, 2672, 2756, 2840,
            2923, 3007, 3090, 3173, 3255, 3338, 3420, 3502, 3583, 3665, 3746, 3826, 3907, 3987, 4067, 4146, 4226, 4305,
            4383, 4461, 4539, 4617, 4694, 4771, 4848, 4924, 4999, 5075, 5150, 5224, 5299, 5372, 5446, 5519, 5591, 5664,
            5735, 5807, 5877, 5948, 6018, 6087, 6156, 6225, 6293, 6360, 6427, 6494, 6560, 6626, 6691, 6755, 6819, 6883,
            6946, 7009, 7071, 7132, 7193, 7253, 7313, 7372, 7431, 7489, 7547, 7604, 7660, 7716, 7771, 7826, 7880, 7933,
            7986, 8038, 8090, 8141, 8191, 8241, 8290, 8338, 8386, 8433, 8480, 8526, 8571, 8616, 8660, 8703, 8746, 8788,
            8829, 8870, 8910, 8949, 8987, 9025, 9063, 9099, 9135, 9170, 9205, 9238, 9271, 9304, 9335, 9366, 9396, 9426,
            9455, 9483, 9510, 9537, 9563, 9588, 9612, 9636, 9659, 9681, 9702, 9723, 9743, 9762, 9781, 9799, 9816, 9832,
            9848, 9862, 9876, 9890, 9902, 9914, 9925, 9935, 9945, 9953, 9961, 9969, 9975, 9981, 9986, 9990, 9993, 9996,
            9998, 9999, 10000};
    public static int sineIndex;
    public static Image pauseImage;

    public GameEngine(BPGameMIDlet midlet) {
        GameEngine.midlet = midlet;
        // The state change runs before cursorX is set to -1 and before the high score table
        // exists.
        GameEngine.setState(-1);
        GameEngine.state = 0;
        GameEngine.cursorX = -1;
        GameEngine.initHighScores();
    }

    public static void initHighScores() {
        // Every slot gets its own StringBuffer, so editing one name leaves the others unchanged.
        // Scores start at 0 from array allocation.
        GameEngine.messageLines = new StringBuffer[slotCount];
        for (int i = 0; i < slotCount; i++) {
            GameEngine.messageLines[i] = new StringBuffer("GERALT");
        }
        GameEngine.scoreTable = new int[slotCount];
        rankIndex = 0;
    }

    /**
     * The resource holds a 16-bit big-endian count, then that many 16-bit big-endian values. Any
     * failure returns null. A missing resource ends that way too, because reading through a
     * wrapped null stream throws, and so do a negative count or a short file. Callers must handle
     * null.
     */
    public static final short[] loadParameters(MIDlet midlet, String fileName) {
        InputStream stream = null;
        DataInputStream inputStream = null;
        short[] data = null;
        try {
            stream = midlet.getClass().getResourceAsStream(fileName);
            inputStream = new DataInputStream(stream);
            data = new short[inputStream.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = inputStream.readShort();
            }
            inputStream.close();
            inputStream = null;
            stream = null;
        } catch (Exception e) {
            System.out.println("loadParameters Exception: B\u0142\u0105d pliku o nazwie:  " + fileName);
            data = null;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }

            return data;
        }
        return data;
    }

    private static void updateOtherEntities() {
        // Index 0 is the player and the reference for every distance, so the loop starts at 1. It
        // must run after the player has moved this tick.
        for (int i = 1; i < GameEngine.entityCount; i++) {
            if (!GameEngine.entryDone[i]) {
                int dx = GameEngine.posX[i] - GameEngine.posX[0];
                int dy = GameEngine.posY[i] - GameEngine.posY[0];

                // an entity far from the player is parked: its timer gets the marker -100
                if (level != 1 && level != 5 && level < 100
                        && (dx >= 3 * (fieldWidth >> 1) || dx <= -3 * (fieldWidth >> 1)
                        || dy <= -3 * (heightFixed >> 1) || dy >= 3 * (heightFixed >> 1))) {
                    // Parking applies only to entities that are not suspended, on levels other
                    // than 1, 5 and 100 and above. The bound is 1.5 fields, e.g. 3 * (360448 >> 1)
                    // = 540672 horizontally and 638976 vertically at the starting screen size. A
                    // parked entity gets no AI or update until it is woken below.
                    GameEngine.attackTimer[i] = -100;
                    if (GameEngine.hitPoints[i] <= 0 && GameEngine.cursorX != 8) {
                        // A parked dead entity is moved 20 fields away on both axes and given
                        // action 6, except on map variant 8, so later distance checks keep finding
                        // it far off.
                        GameEngine.posX[i] = -20 * fieldWidth;
                        GameEngine.posY[i] = -20 * heightFixed;
                        GameEngine.animState[i] = 6;
                    }
                } else {
                    // Waking needs the -100 marker and a window that is lopsided vertically: dy
                    // must lie between -tileHeight/4 and tileHeight, while dx uses the
                    // same 1.5-field bound as parking. The timer is cleared first, so the
                    // countdown below leaves it at 0.
                    if (GameEngine.attackTimer[i] == -100 && dy > -(tileHeight >> 2)
                            && dy < tileHeight
                            && dx < 3 * (fieldWidth >> 1)
                            && dx > -3 * (fieldWidth >> 1)) {
                        GameEngine.attackTimer[i] = 0;
                        GameEngine.flagIntruder(i);
                    }

                    // Types 9 and 11 are never updated from here, though they can still be parked
                    // and woken.
                    if (GameEngine.entityType[i] != 9
                            && GameEngine.entityType[i] != 11) {
                        if (GameEngine.attacked[i]) {
                            GameEngine.updateState(i);
                            // attacked is read again after updateState, so an entity that
                            // the AI deactivates this tick is updated with the flag true.
                            GameEngine.stepEntity(i, !GameEngine.attacked[i]
                                    || GameEngine.hitPoints[i] <= 0);
                        } else {
                            GameEngine.stepEntity(i, true);
                        }
                    }
                }

                // On levels 1, 5 and 100 and above, entities are updated whatever the distance.
                // They are only marked -100 afterwards, so the window above wakes them again when
                // they come back.
                if ((level == 1 || level == 5 || level >= 100)
                        && (dx >= 3 * (fieldWidth >> 1) || dx <= -3 * (fieldWidth >> 1)
                        || dy <= -3 * (heightFixed >> 1) || dy >= 3 * (heightFixed >> 1))) {
                    GameEngine.attackTimer[i] = -100;
                }
            }
            // -100 is never counted down, so a parked entity stays parked until it is woken. Any
            // other value steps towards 0 and clamps there, negative values included.
            if (GameEngine.attackTimer[i] != -100) {
                GameEngine.attackTimer[i] = GameEngine.attackTimer[i] <= 1 ? (short) 0 : (short) (GameEngine.attackTimer[i] - 1);
            }
            // This also runs for suspended entities, so suspension ends when the timer reaches 0.
            if (GameEngine.attackTimer[i] == 0) {
                GameEngine.entryDone[i] = false;
            }
        }
    }

    private static void updateObjects() {
        for (int i = 0; i < GameEngine.objCount; i++) {
            // Objects are updated only while alive, but every cooldown counts down and
            // clamps at 0.
            if (GameEngine.objectLife[i] > 0 && GameEngine.updateObjectFall(i)) {
                GameEngine.moveObject(i, GameEngine.objectFalling[i]);
            }
            GameEngine.enemyTimer[i] = (GameEngine.enemyTimer[i] <= 0) ? 0 : GameEngine.enemyTimer[i] - 1;
        }
    }

    private static void updateAnimFrames() {

        for (int i = 0; i < GameEngine.entityCount; i++) {
            // Only entities that are neither active nor suspended are animated here.
            if (!GameEngine.attacked[i] && !GameEngine.entryDone[i]) {
                // When the action's animation differs, the frame resets to 0 and the new animation
                // is shown once before it advances.
                if (GameEngine.entityFrameA[i] == GameEngine.frameSeqA[GameEngine.entityType[i]][GameEngine.animState[i]]) {
                    GameEngine.colBuffer[i] = nextFrameIndex(GameEngine.animations[GameEngine.entryGroup[GameEngine.entityType[i]]],
                            GameEngine.entityFrameA[i], GameEngine.colBuffer[i], 0);
                } else {
                    GameEngine.colBuffer[i] = 0;
                    GameEngine.entityFrameA[i] = GameEngine.frameSeqA[GameEngine.entityType[i]][GameEngine.animState[i]];
                }
            }
        }

        // Objects advance whatever their life or visibility.
        for (int i = 0; i < GameEngine.objCount; i++) {
            if (GameEngine.objectAnimation[i] == GameEngine.paletteRows[GameEngine.enemyType[i]][GameEngine.enemyState[i]]) {
                GameEngine.objectFrame[i] = nextFrameIndex(GameEngine.animations[GameEngine.objectKindAnimationSet[GameEngine.enemyType[i]]],
                        GameEngine.objectAnimation[i], GameEngine.objectFrame[i], 0);
            } else {
                GameEngine.objectFrame[i] = 0;
                GameEngine.objectAnimation[i] = GameEngine.paletteRows[GameEngine.enemyType[i]][GameEngine.enemyState[i]];
            }
        }

        // While the player's timer runs, effect 12 is moved every tick. It is shifted right for
        // action 20 and left for action 21, skipped for actions 34 and 35, and otherwise placed at
        // the player's position.
        if (GameEngine.attackTimer[0] > 0) {
            if (GameEngine.animState[0] == 20) {
                moveShot((byte) 12, GameEngine.posX[0]
                        + GameEngine.boxRight[GameEngine.entityType[0]], GameEngine.posY[0]
                        - GameEngine.boxTop[GameEngine.entityType[0]]);
            } else if (GameEngine.animState[0] == 21) {
                moveShot((byte) 12, GameEngine.posX[0]
                        - GameEngine.boxLeft[GameEngine.entityType[0]], GameEngine.posY[0]
                        - GameEngine.boxTop[GameEngine.entityType[0]]);
            } else if (GameEngine.animState[0] != 34
                    && GameEngine.animState[0] != 35) {
                moveShot((byte) 12, GameEngine.posX[0], GameEngine.posY[0]);
            }
        }

        for (int i = 0; i < GameEngine.pathCount; i++) {
            // A type of -1 marks a free slot. The timer stops at 0, and a timer of -1 is left as
            // it is.
            if (GameEngine.fadeBuffer[i] != -1) {

                if (GameEngine.fadeTargets[i] > 0) {
                    GameEngine.fadeTargets[i]--;
                }
                // A frame of -1 marks a fresh effect: its first tick shows frame 0 without
                // advancing or being removed.
                if (GameEngine.fadeLevels[i] == -1) {
                    GameEngine.fadeLevels[i] = 0;
                } else {
                    byte previousFrame = GameEngine.fadeLevels[i];
                    GameEngine.fadeLevels[i] = nextFrameIndex(GameEngine.animations[GameEngine.decorX2[GameEngine.fadeBuffer[i]]],
                            GameEngine.decorY2[GameEngine.fadeBuffer[i]], GameEngine.fadeLevels[i],
                            GameEngine.decorFlipX[GameEngine.fadeBuffer[i]] ? 0 : 1);

                    // a temporary effect ends once its timer and animation are done
                    if (!GameEngine.decorFlipY[GameEngine.fadeBuffer[i]]
                            || GameEngine.fadeTargets[i] != -1 && GameEngine.fadeTargets[i] != 0
                            || (!GameEngine.decorFlipX[GameEngine.fadeBuffer[i]]
                            || GameEngine.fadeLevels[i] != 0 && GameEngine.fadeTargets[i] > 0)
                            && (GameEngine.decorFlipX[GameEngine.fadeBuffer[i]]
                            || GameEngine.fadeLevels[i] != previousFrame)) {
                        continue;
                    }
                    // Reached only when the type is temporary, its timer is 0 or -1, and either
                    // the type loops or the frame did not move this tick. So a non-looping effect
                    // lives while its frame still changes, and a looping one goes as soon as its
                    // timer is 0 or -1.
                    GameEngine.fadeBuffer[i] = -1;
                }
            }
        }
    }

    private static void updateCamera() {

        if (lastState == 1) {
            // A true result means the scripted camera handled this tick, and the normal camera is
            // skipped.
            if (updateScriptedCamera()) {
                return;
            }
            GameEngine.recenterCamera();
            return;
        }

        if (lastState == 7) {
            GameEngine.easeCamera();
            return;
        }

        GameEngine.recenterCamera();
    }

    private static void handleGameInput() {
        if (lastState == 0) {
            GameEngine.applyKeyCode();
            return;
        }
        if (lastState == 1) {
            GameEngine.handleCutsceneInput();
        }
    }

    public static void updateGame() {

        if (GameEngine.lastState == 0) {
            // Order matters: arena waves spawn before input, the player moves before
            // followers measure their distance to it, the AI runs before frames advance,
            // and the camera runs last on this tick's positions.
            if (GameEngine.arenaMode) {
                GameEngine.spawnWaves();
            }
            GameEngine.handleGameInput();
            GameEngine.updateTriggers();
            GameEngine.updatePlayer();
            GameEngine.updateOtherEntities();
            GameEngine.updateObjects();
            GameEngine.updateAi();
            GameEngine.updateAnimFrames();
            GameEngine.updateCamera();
            return;
        }
        if (GameEngine.lastState == 1) {
            GameEngine.handleGameInput();
            GameEngine.updateCurrentState();
            if (GameEngine.lastState == 1) {
                GameEngine.updateCamera();
            }
            return;
        }
        int nextTimer;
        if (GameEngine.lastState == 7) {
            // This branch returns before the increment, so state 7 covers timer values below
            // transitionSteps, three of them with the default of 3.
            if (GameEngine.stateTimer == GameEngine.transitionSteps) {
                GameEngine.setState(4);
                return;
            }
            // While paused the world is frozen, but the camera still runs and the state timer
            // still counts towards transitionSteps.
            if (!GameEngine.paused) {
                GameEngine.updatePlayer();
                GameEngine.updateOtherEntities();
                GameEngine.updateObjects();
                GameEngine.updateAi();
                GameEngine.updateAnimFrames();
            }
            GameEngine.updateCamera();
            nextTimer = GameEngine.stateTimer + 1;
        } else if (GameEngine.lastState == 8) {
            if (GameEngine.stateTimer == GameEngine.transitionSteps) {
                // Unlike state 7, the timer is still incremented after the switch, starting from
                // whatever setState left in stateTimer.
                GameEngine.setState(0);
            } else {
                if (!GameEngine.paused) {
                    GameEngine.updatePlayer();
                    GameEngine.updateOtherEntities();
                    GameEngine.updateObjects();
                    GameEngine.updateAi();
                    GameEngine.updateAnimFrames();
                }
                GameEngine.updateCamera();
            }
            nextTimer = GameEngine.stateTimer + 1;
        } else {
            if (GameEngine.lastState == 5 || GameEngine.lastState == 2
                    || GameEngine.lastState == 10 || GameEngine.lastState == 11
                    || GameEngine.lastState == 3 || GameEngine.lastState == 4
                    || GameEngine.lastState == 6 || GameEngine.lastState == 12) {
                GameEngine.handleTextPageInput();
                return;
            }
            if (GameEngine.lastState != 9) {
                return;
            }
            // level loading, one step per call
            if (loadingStep == 0) {
                // Step 0 only advances, so the first loading call loads nothing.
                loadingStep = 1;
                GameEngine.actionCounter = 0;
                return;
            }
            if (loadingStep < loadingStepCount) {
                GameEngine.actionCounter = 0;
                // Steps 1 to loadingStepCount - 1 each run one loading step: 12 steps with the default
                // count of 13. Level 3 reads "plansza3.wmp".
                GameEngine.loadLevelStep(GameEngine.midlet, "plansza" + level + ".wmp", level, loadingStep);
                loadingStep++;
                // Resetting stateTimer here makes the first call at the final step ignore keys.
                GameEngine.stateTimer = 0;
                GameEngine.actionCounter = 0;
                GameEngine.animTick = 0;
                return;
            }
            if (loadingStep == loadingStepCount) {
                // A key counts only when stateTimer is non-zero, which means from the second call
                // at this step. actionCounter is cleared on every call, so only a key that arrives between
                // two calls is seen.
                if (GameEngine.stateTimer != 0
                        && (GameEngine.actionCounter == 299 || GameEngine.actionCounter == 53)) {
                    loadingStep++;
                    GameEngine.actionCounter = 0;
                }
                GameEngine.stateTimer = 1;
                GameEngine.actionCounter = 0;
                return;
            }
            if (loadingStep != loadingStepCount + 1) {
                return;
            }
            // Step loadingStepCount + 1 starts state 8 with the timer at 0. Any step past that
            // leaves the state unchanged.
            GameEngine.setState(8);
            nextTimer = 0;
        }
        GameEngine.stateTimer = nextTimer;
    }

    // marks the tiles in use; mode 1 marks all of them
    private static boolean[] buildUsedFlags(int mode) {
        boolean[] used = new boolean[768];

        if (mode == 0) {

            // Integer division puts map variants 6, 7 and 8 in this group, along with 102. These
            // always mark tile 9.
            if (mode == 0 && (GameEngine.cursorX / 3 == 2 || GameEngine.cursorX == 102)) {
                used[9] = true;
            }

            // Three layers per screen are scanned, and a null layer adds nothing. A mode other
            // than 0 or 1 returns every flag false.
            for (int screen = 0; screen < GameEngine.layerCount; screen++) {

                for (int layer = 0; layer < 3; layer++) {
                    if (GameEngine.tileIds[layer][screen] != null) {

                        for (int row = 0; row < GameEngine.cellWidth2; row++) {
                            for (int col = 0; col < GameEngine.cellHeight2; col++) {
                                if (GameEngine.tileIds[layer][screen][row][col] != 0) {
                                    // Layer values are 1-based with 0 for empty, so value v marks
                                    // index v - 1. Decoration values below mark their own index.
                                    used[GameEngine.tileIds[layer][screen][row][col] - 1] = true;
                                }
                            }
                        }
                    }

                    if (GameEngine.decorIds[layer][screen] != null) {
                        for (int row = 0; row < GameEngine.decorIds[layer][screen].length; row++) {

                            if (GameEngine.decorIds[layer][screen][row] != 0) {
                                used[GameEngine.decorIds[layer][screen][row]] = true;
                            }
                        }
                    }
                }
            }
        } else if (mode == 1) {

            for (int i = 0; i < used.length; i++) {
                used[i] = true;
            }
        }

        return used;
    }

    /**
     * Loads one step per call, so the work can be spread over several frames. Step 0 must come
     * first because it replaces the array and drops every animation loaded before it. Values other
     * than 0 to 4 do nothing.
     */
    private static void loadAnimationSlot(int i) {
        if (i == 0) {

            GameEngine.animationCount = 13;
            GameEngine.animations = new SpriteAnimation[GameEngine.animationCount];

        } else if (i == 1) {
            GameEngine.animations[6] = new SpriteAnimation(GameEngine.midlet, "e3.ani", "e3.bgs", null, true, screenWidth, screenHeight);

        } else if (i == 2) {
            GameEngine.animations[8] = new SpriteAnimation(GameEngine.midlet, "e1.ani", "e1.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);

        } else if (i == 3) {
            GameEngine.animations[11] = null;

        } else if (i == 4) {
            GameEngine.animations[1] = new SpriteAnimation(GameEngine.midlet, "c0.ani", "c0.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
            // The load state is created here, after slots 6, 8 and 1 were filled, and every entry
            // starts at -100 with no slot current.
            GameEngine.cellTypes = new byte[GameEngine.animationCount];

            for (int j = 0; j < GameEngine.animationCount; j++) {
                GameEngine.cellTypes[j] = -100;
            }

            GameEngine.currentLevel = -1;
            GameEngine.cellFlags = new byte[8];
            GameEngine.cellFlags[0] = 2;
            GameEngine.cellFlags[1] = 3;

            GameEngine.cellFlags[2] = 0;
            GameEngine.cellFlags[3] = 0;
            GameEngine.cellFlags[4] = 0;

            GameEngine.cellFlags[5] = 0;
            GameEngine.cellFlags[6] = 0;
            GameEngine.cellFlags[7] = 0;
        }
    }


  // MIDlet

  // Screen


  // Game


  
  //## View Parameters



  
  //## ANIMATION
  
  //## CHUNK-BASED LEVELS
  
  
  /**
   * Loads assets by level group kLvl/3 (0..3) or by arena id 100..103. Each asset always goes to
   * the same animations slot. Arena ids give kLvl/3 = 33, so they never match the group branches.
   */
  private static void loadAnimation(int kLvl, int kType) {
    
    if (kLvl/3 == 0) {
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b1.ani", "b4.bgs", buildUsedFlags(0), true, screenWidth, screenHeight);
      } else if (kType == 3) {
        animations[7] = new SpriteAnimation(midlet, "c3.ani", "c3.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        if (kLvl != 0) animations[4] = new SpriteAnimation(midlet, "c2.ani", "c2.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      } else if (kType == 5) {
        animations[3] = new SpriteAnimation(midlet, "t1.ani", "t1.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      } else if (kType == 6) {
        animations[2] = new SpriteAnimation(midlet, "t0.ani", "t0.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      } else if (kType == 7) {
        animations[5] = new SpriteAnimation(midlet, "c1.ani", "c1.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      }
    } else if (kLvl/3 == 1) {
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b2.ani", "b2.bgs", buildUsedFlags(0), true, screenWidth, screenHeight);
      } else if (kType == 3) {
        if (kLvl == 5) animations[4] = new SpriteAnimation(midlet, "c4.ani", "c4.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);  
      } else if (kType == 4) {
        if (kLvl != 5) animations[10] = new SpriteAnimation(midlet, "c7.ani", "c7.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);  
      } else if (kType == 5) {
        if (kLvl != 5) animations[9] = new SpriteAnimation(midlet, "c6.ani", "c6.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);  
      } else if (kType == 6) {
        animations[2] = new SpriteAnimation(midlet, "t0.ani", "t0.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);       
      } else if (kType == 7 && kLvl != 5) {
        animations[5] = new SpriteAnimation(midlet, "c5.ani", "c5.bgs", buildUsedFlags(1), true, screenWidth, screenHeight); 
      }
    } else if (kLvl/3 == 2) {
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b3.ani", "b3.bgs", buildUsedFlags(0), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[7] = new SpriteAnimation(midlet, "c3.ani", "c3.bgs", null, true, screenWidth, screenHeight);  
      } else if (kType == 5) {
        animations[3] = new SpriteAnimation(midlet, "t2.ani", "t2.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);  
      } else if (kType == 6) {
        animations[9] = new SpriteAnimation(midlet, "c6.ani", "c6.bgs", buildUsedFlags(1), true, screenWidth, screenHeight); 
      } 
    } else if (kLvl/3 == 3) {
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b4.ani", "b4.bgs", buildUsedFlags(0), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[3] = new SpriteAnimation(midlet, "t3.ani", "t3.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);  
      } else if (kType == 5) {
        if (kLvl == 11) animations[4] = new SpriteAnimation(midlet, "c8.ani", "c8.bgs", null, true, screenWidth, screenHeight);
      } else if (kType == 6) {
        animations[10] = new SpriteAnimation(midlet, "c7.ani", "c7.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      } else if (kType == 7 && kLvl != 11) {
        animations[5] = new SpriteAnimation(midlet, "c5.ani", "c5.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      } 
    } else if (kLvl == 100) { //Arena_0
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b1.ani", "b4.bgs",  buildUsedFlags(0), true, screenWidth, screenHeight);
      } else if (kType == 3) {
        animations[3] = new SpriteAnimation(midlet, "t1.ani", "t1.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[2] = new SpriteAnimation(midlet, "t0.ani", "t0.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      } else if (kType == 6) {
        animations[5] = new SpriteAnimation(midlet, "c1.ani", "c1.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      }
    } else if (kLvl == 101) { //Arena_1
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b2.ani", "b2.bgs", buildUsedFlags(0), true, screenWidth, screenHeight);
      } else if (kType == 3) {
        animations[2] = new SpriteAnimation(midlet, "t0.ani", "t0.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);       
      } else if (kType == 5) {
        animations[5] = new SpriteAnimation(midlet, "c5.ani", "c5.bgs", buildUsedFlags(1), true, screenWidth, screenHeight); 
      }
    } else if (kLvl == 102) { //Arena_2
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b3.ani", "b3.bgs", buildUsedFlags(0), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[7] = new SpriteAnimation(midlet, "c3.ani", "c3.bgs", null, true, screenWidth, screenHeight);  
      } else if (kType == 5) {
        animations[3] = new SpriteAnimation(midlet, "t2.ani", "t2.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);  
      } 
    } else if (kLvl == 103) { //Arena_3
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b4.ani", "b4.bgs", buildUsedFlags(0), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[3] = new SpriteAnimation(midlet, "t3.ani", "t3.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);  
      } else if (kType == 7) {
        animations[10] = new SpriteAnimation(midlet, "c7.ani", "c7.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
      }
    }
    // kType 9 loads nothing and only records the level, so cellTypes must already be allocated.
    if (kType == 9) cellTypes[0] = (byte) kLvl;
  }  
  
  private static void initBackground() {
    bgParams = loadParameters(midlet, "bg");

    // 48 colours: red ramps from 77+178/48 = 80 at i = 1 up to 255, while green and blue stay 0.
    int numColors = Math.min(250, 48);
    int[] clrReds = new int[numColors + 1];
    for (int i = 1; i <= numColors; i++) {
      clrReds[i] = 0xFF000000; //alpha
      clrReds[i] |= (((77 + (178 * i / numColors)) & 0xFF) << 16) & 0xFF0000; //red
      clrReds[i] |= (((0 + (0 * i / numColors)) & 0xFF) << 8) & 0xFF00; //green
      clrReds[i] |= ((0 + (0 * i / numColors)) & 0xFF) & 0xFF; //blue
    }
    int width = 48;
    int height = 6;
    byte[] pixels = new byte[288];
    for (int y = 0; y < width; y++) {
      // The colour depends on y, which runs across the 48-pixel width. With the index x*width+y,
      // the gradient runs horizontally in the 48x6 image.
      byte colorId = (byte) (1 + (y * numColors / width));
      for (int x = 0; x < height; x++) {
        pixels[x * width + y] = colorId;
      }
    }
    enemyHealthBarImage = SpriteAnimation.decodeImage(width, height, (byte) 0, pixels, clrReds);
  }

  private static void buildBackground(int kLvl) {
    // Skips the rebuild when a level from the same group of three is already built. The exceptions
    // are group 1 (level 5 differs from 3 and 4), arena mode, or currentLevel == -1.
    if (kLvl/3 != 1 && !arenaMode && currentLevel != -1 && currentLevel/3 == kLvl/3) return;
    currentLevel = (byte) kLvl;
    cellDivisor = 5;
    // A narrow strip: 352/5 = 70 pixels wide. Level 5 uses 352/8 = 44 and twice the screen height.
    int bgWidth = screenWidth/(cellDivisor), bgHeight = screenHeight;
    if (kLvl == 5) {
      cellDivisor = 8;
      bgWidth = screenWidth/(cellDivisor);
      bgHeight = screenHeight*2;
    }
    backgroundImage = null;
    // Each parameter block holds 12 shorts: two RGB colours, two scales and four tint values.
    // Level 5 takes its colours from block 4 (offset 48) but its scale and tint from group 1.
    int offset = ((arenaMode) ? kLvl - 100 : kLvl/3)*12;
    if (kLvl == 5) offset = 48;
    short red, green, blue;
    short red2, green2, blue2;
    red = bgParams[0 + offset];
    green = bgParams[1 + offset];
    blue = bgParams[2 + offset];
    red2 = bgParams[3 + offset];
    green2 = bgParams[4 + offset];
    blue2 = bgParams[5 + offset];
    if (kLvl==5) offset = (kLvl/3)*12;
    // 200*x/100 doubles the value.
    bgScaleX = (short)(200*bgParams[6 + offset]/100);
    bgScaleY = (short)(200*bgParams[7 + offset]/100);
    bgTint[0] = bgParams[8 + offset];
    bgTint[1] = bgParams[9 + offset];
    bgTint[2] = bgParams[10 + offset];
    bgTint[3] = bgParams[11 + offset];

    // For these cursor values the parameters are set but no gradient is drawn, so backgroundImage
    // stays null.
    if (cursorX == 6 || cursorX == 7 || cursorX == 8 || cursorX == 102) return;
    // Palette entry 0 is unused; rows use ids 1..numColors. With a height of 416 there are 250
    // colours.
    int numColors = Math.min(250, bgHeight);
    int[] clr = new int[numColors + 1];
    for (int i = 1; i <= numColors; i++) {
      clr[i] = 0xFF000000; //alpha
      // Linear interpolation, so entry numColors equals the end colour exactly; & 0xFF wraps any
      // channel outside 0..255.
      clr[i] |= (((red + ((red2 - red) * i / numColors)) & 0xFF) << 16) & 0xFF0000; //red
      clr[i] |= (((green + ((green2 - green) * i / numColors)) & 0xFF) << 8) & 0xFF00; //green
      clr[i] |= ((blue + ((blue2 - blue) * i / numColors)) & 0xFF) & 0xFF; //blue
    }
    byte[] pixels = new byte[bgWidth * bgHeight];
    for (int y = 0; y < bgHeight; y++) {
      // Row y gets id 1 + y*numColors/bgHeight. For example, y = 415 of 416 gives 250.
      byte colorId = (byte) (1 + (y * numColors / bgHeight));
      for (int x = 0; x < bgWidth; x++) {
        pixels[y * bgWidth + x] = colorId;
      }
    }
    backgroundImage = SpriteAnimation.decodeImage(bgWidth, bgHeight, (byte) 0, pixels, clr);
  }
  
  private static void loadLevelData(MIDlet thisClass, String levelPath, int levelId) {
    // Arena ids from 100 up ignore levelPath and load arena<n>.wmp.
    if (levelId >= 100) levelPath = "arena" + (levelId - 100) + ".wmp";
    InputStream is = null;
    DataInputStream dis = null;
    try {
      is = thisClass.getClass().getResourceAsStream(levelPath);
      dis = new DataInputStream(is);

      // Fields are read in fixed file order; the unnamed bytes are skipped but must still be
      // consumed.
      dis.readByte();
      dis.readByte();
      chunkCols = dis.readByte();  //cols in field
      mapRows = dis.readByte(); //rows in field
      cellWidth2 = dis.readByte(); //chunkWidth
      cellHeight2 = dis.readByte(); //chunkHeight
      cellPixelW = dis.readByte();
      cellH = dis.readByte();
      // The size is doubled, then rounded down to even. Height is rounded down to a multiple of 4
      // so that tileHeight/4 (one collision sub-row) is exact. For example, a height of 13 becomes
      // 26, then 24.
      cellPixelW = (short)(200*cellPixelW/100>>1<<1);
      cellH = (short)(200*cellH/100>>2<<2);
      dis.readByte();
      dis.readByte();
      dis.readByte();
      layerCount = (byte) dis.readShort(); //chunksCount
    
      // Sizes are in 1/1024 pixel units, the same units as enemyX and enemyY.
      tileWidth = cellPixelW << 10;
      tileHeight = cellH << 10;
      minCameraSpeedX = tileWidth;
      minCameraSpeedY = tileHeight/2;

      chunkIndex = new byte[chunkCols][mapRows];
      chunkCol = new byte[layerCount];
      chunkOriginY = new byte[layerCount];
      // Four collision sub-rows per cell, addressed as 4*y+bit.
      chunkCollision = new boolean[layerCount][cellWidth2][cellHeight2*4];
      tileIds = new byte[3][layerCount][][];
      doorGrid = new byte[3][layerCount][][];
      decorIds = new byte[3][layerCount][];
      decorX = new byte[3][layerCount][];
      decorY = new byte[3][layerCount][];
      decorDx = new short[3][layerCount][];
      decorDy = new short[3][layerCount][];
      
      frameX = new byte[layerCount][];
      frameY = new byte[layerCount][];
      frameW = new byte[layerCount][];
      frameH = new byte[layerCount][];
      frameState = new byte[layerCount][];

      chunkGrid = new short[layerCount][][];
      
      anchorX = new byte[layerCount][];
      anchorY = new byte[layerCount][];
      anchorKind = new byte[layerCount][];
      anchorFlip = new byte[layerCount][];

      byte[] tempDecorCount = new byte[4*108];
      for (int i = 0; i < layerCount; i++) {
        //for layer
        //## Chunk Layer Header 
        byte b = dis.readByte();
        b = dis.readByte();
        byte x = dis.readByte();
        byte y = dis.readByte();
        // Rows are flipped so row 0 of chunkIndex is the top. The value is stored as i+1 so that 0
        // means no chunk; readers subtract 1.
        chunkIndex[x][mapRows-y-1] = (byte) (i+1);
        chunkCol[i] = x;
        chunkOriginY[i] = (byte) (mapRows-y-1);
        //## Layer Plan Body
        for (int k = 0; k < 3; k++) {
          //## Tile Data
          short tDataCount = dis.readShort();
          if (tDataCount > 0) {
            // Planes with no tiles keep null arrays, so readers must check for null.
            tileIds[k][i] = new byte[cellWidth2][cellHeight2];
            doorGrid[k][i] = new byte[cellWidth2][cellHeight2];
          }
          for (int j = 0; j < tDataCount; j++) {
            byte type = dis.readByte();
            short tile = (short) dis.readUnsignedByte();
            byte row = (byte) (tile % cellWidth2);
            byte col = (byte) (tile / cellWidth2);
            tileIds[k][i][row][cellHeight2-col-1] = type;
          }
          // two bits per non-empty tile, four tiles per byte
          byte byteTiles = (byte) ((tDataCount%4 == 0) ? tDataCount/4 : tDataCount/4 + 1);
          for (int j = 0; j < byteTiles; j++) {
            b = dis.readByte();
            tempDecorCount[j] = b;
          }
          int bit = 0;
          if (tDataCount > 0) {
            for(int yy = 0; yy < cellHeight2; yy++) {
              for(int xx = 0; xx < cellWidth2; xx++) {
                // A tile type of 0 counts as empty and takes no bits, so the count of bit pairs
                // matches tDataCount only if the file never lists type 0.
                if (tileIds[k][i][xx][cellHeight2-yy-1] == 0) continue;
                // Two bits per tile, low bits first. Tile number bit reads byte bit>>2 shifted by
                // 2*(bit&3), so tile 5 takes bits 2-3 of byte 1. The scan follows file row order,
                // with y flipped, and advances bit only for non-empty tiles.
                doorGrid[k][i][xx][cellHeight2-yy-1] = (byte) ((tempDecorCount[bit>>2] >> ((bit & 3) << 1)) & 3);
                bit++;
              }
            }
          }
        }
        for (int k = 0; k < 3; k++) {
          //## Decor Data
          short dDataCount = dis.readShort();
          if (dDataCount > 0) {
            decorIds[k][i] = new byte[dDataCount];
            decorX[k][i] = new byte[dDataCount];
            decorY[k][i] = new byte[dDataCount];
            decorDx[k][i] = new short[dDataCount];
            decorDy[k][i] = new short[dDataCount];
          }
          for (int j = 0; j < dDataCount; j++) {
            // Stored minus one, so a file value of 0 becomes -1.
            decorIds[k][i][j] = (byte) (dis.readByte()-1);
            short tile = (short) dis.readUnsignedByte();
            byte row = (byte) (tile % cellWidth2);
            byte col = (byte) (tile / cellWidth2);
            decorX[k][i][j] = row;
            decorY[k][i][j] = (byte)(cellHeight2-1-col);
            decorDx[k][i][j] = dis.readByte();
            decorDy[k][i][j] = dis.readByte();
            // Offsets are doubled to match the doubled cell sizes.
            decorDx[k][i][j] = (short)(200*decorDx[k][i][j]/100);
            decorDy[k][i][j] = (short)(200*decorDy[k][i][j]/100);
          }
        }
        //## Collision Data
        // each byte holds two cells, 4 bits per cell stored in reversed bit order

        int[] cellsFrame = new int[6];
        // Always reads 128 bytes, which is 256 cells with the low nibble first. Cell n = t*2+j
        // lies at x = n % cellWidth2, with y flipped. For example, with cellWidth2 = 16, cell 17
        // is at x = 1, y = cellHeight2-2.
        for (int t = 0; t < 128; t++) {
          short packetSize = (short) dis.readUnsignedByte();
          for (int j = 0; j < 2; j++) {
            cellsFrame[j*3] =  (packetSize >> 4*j) & 15;
            // The nibble's bit order is fully reversed, so bit 3 becomes bit 0 and bit 0 becomes
            // bit 3 (0b0001 becomes 0b1000). Result bit n is then stored in sub-row 4*y+n.
            cellsFrame[j*3] = (((cellsFrame[j*3] >> 2) & 1) << 1) | (((cellsFrame[j*3] >> 3) & 1) << 0) |
                (((cellsFrame[j*3] >> 0) & 1) << 3) | (((cellsFrame[j*3] >> 1) & 1) << 2);
            cellsFrame[j*3+1] = (t*2 + j) % cellWidth2;
            cellsFrame[j*3+2] = cellHeight2 - 1 - (t*2 + j) / cellWidth2;
            for (int bit = 0; bit < 4; bit++) {
              chunkCollision[i][cellsFrame[j*3+1]][4*cellsFrame[j*3+2] + bit] = ((cellsFrame[j*3] >> bit) & 1) == 1;
            }
          }
        }
        //## Collision Frames
        short framesCount = dis.readShort();
        frameX[i] = new byte[framesCount];
        frameW[i] = new byte[framesCount];
        frameH[i] = new byte[framesCount];
        frameY[i] = new byte[framesCount];
        frameState[i] = new byte[framesCount];
        
        chunkGrid[i] = new short[framesCount][];
        
        for (int j = 0; j < framesCount; j++) {
          frameX[i][j] = dis.readByte();
          frameW[i][j] = dis.readByte();
          frameH[i][j] = (byte) (cellHeight2 - 1 - dis.readByte());
          frameState[i][j] = 0;
          byte aiData = dis.readByte();
          chunkGrid[i][j] = new short[aiData];
          for (int k = 0; k < aiData; k++) {
            short block = dis.readShort();
            chunkGrid[i][j][k] = block;
          }
        }
        //## Anchor Data
        short aiDataCount = dis.readShort();
        anchorX[i] = new byte[aiDataCount];
        anchorKind[i] = new byte[aiDataCount];
        anchorFlip[i] = new byte[aiDataCount];
        anchorY[i] = new byte[aiDataCount];
        for (int j = 0; j < aiDataCount; j++) {
          anchorX[i][j] = dis.readByte();
          anchorKind[i][j] = dis.readByte();
          anchorFlip[i][j] = (byte) (cellHeight2 - 1 - dis.readByte());
          byte aiData = dis.readByte();
          // Anchor payload shorts are read and discarded only to keep the stream position right.
          for (int k = 0; k < aiData; k++) {
            dis.readShort();
          }
        }
      }

      // Any exception is swallowed after closing the streams, so the level fields keep whatever
      // was assigned before the failure.
      dis.close();
      dis = null;
      is = null;
    } catch (Exception t) {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignored) {
        }
      }
      if (dis != null) {
        try {
          dis.close();
        } catch (Exception ignored) {
        }
      }
    }
  }
  
  /**
   * Copies four cells of collision (rows y-3..y, 16 sub-rows) from the enemy's column into
   * collisionGrid[0], then adjusts enemyY from it.
   */
  private static void snapObjectToGround(int i) {
    int x = enemyX[i]/tileWidth;
    int y = enemyY[i]/tileHeight;
    // sx is the column inside the chunk and sy is the chunk column. Adding cellWidth2 keeps the
    // modulo non-negative for x down to -cellWidth2.
    int sx = ((x + cellWidth2) % cellWidth2);
    int sy = x / cellWidth2;
    for (int h = 0; h < 4; h++) {
      int ty = (((y - 3 + h) + cellHeight2) % cellHeight2);
      int tty = (y - 3 + h < 0) ? -1 : (y - 3 + h)/cellHeight2;
      // Cells outside the map, or in a slot with no chunk, are cleared to false and treated as
      // open.
      if (sy >= 0 && sy < chunkCols &&
          tty >= 0 && tty < mapRows &&
          sx >= 0 &&  ty >= 0) {
            int chunkIndex2 = GameEngine.chunkIndex[sy][tty] - 1;
            if (chunkIndex2 != -1) {
              collisionGrid[0][4*h] = chunkCollision[chunkIndex2][sx][4*ty];
              collisionGrid[0][4*h+1] = chunkCollision[chunkIndex2][sx][4*ty+1];
              collisionGrid[0][4*h+2] = chunkCollision[chunkIndex2][sx][4*ty+2];
              collisionGrid[0][4*h+3] = chunkCollision[chunkIndex2][sx][4*ty+3];
              continue;
            }
      }
      collisionGrid[0][4*h] = false;
      collisionGrid[0][4*h+1] = false;
      collisionGrid[0][4*h+2] = false;
      collisionGrid[0][4*h+3] = false;
    }
    // lift the enemy up to the first free sub-cell above a solid one
    for (int h = 0; h < 12; h++) {
      if (!collisionGrid[0][12-h-0] && collisionGrid[0][12-h-1]) {
        enemyY[i] -= h*(tileHeight/4);
        break;
      }
    }

  }


    // screen size in 22.10 fixed point

    /**
     * Computed once, at class load, from the width at that time. With a width of 240, fieldWidth
     * is 245760: cullLeft -163840, midOffset -81920, cullRight and halfWidthNeg -122880.
     */










    /**
     * A tenth of the screen per axis, and the smallest step the camera eases by.
     */
































    // ── Level setup ──────────────────────────────────────────────────────

    private static void initLevel() {
        scrollLimit = tileWidth;
        entityCount = 0;
        objCount = 0;

        // Arena mode uses a fixed 11 entity slots and no objects. Slots left unfilled get 0 hit
        // points at the end.
        if (arenaMode) {
            entityCount = 11;
            objCount = 0;
        } else {
            for (int t = 0; t < layerCount; ++t) {
                for (int i = 0; i < anchorX[t].length; ++i) {
                    // This count must match the placement loop below: one slot per anchor of these
                    // kinds and eight per kind 15. Kind 4 fills slot 0 instead of a new slot, so
                    // the sizes agree when a level has exactly one kind 4 anchor.
                    if (anchorX[t][i] == 1 || anchorX[t][i] == 2 || anchorX[t][i] == 4
                            || anchorX[t][i] == 5 || anchorX[t][i] == 7
                            || anchorX[t][i] == 14 || anchorX[t][i] == 16 || anchorX[t][i] == 17) {
                        entityCount += 1;
                    } else if (anchorX[t][i] == 6 || anchorX[t][i] == 3 || anchorX[t][i] == 11
                            || anchorX[t][i] == 12 || anchorX[t][i] == 13) {
                        ++objCount;
                    } else if (anchorX[t][i] == 15) {
                        entityCount += 8;
                    }
                }
            }
        }

        // Reallocated on every call, so all per-entity state starts at zero or false.
        entityType    = new byte[entityCount];
        attacked      = new boolean[entityCount];
        entryFlag     = new boolean[entityCount];
        animState     = new byte[entityCount];
        abilityKinds  = new byte[entityCount];
        posX          = new int[entityCount];
        posY          = new int[entityCount];
        velX          = new int[entityCount];
        velY          = new int[entityCount];
        hitPoints     = new short[entityCount];
        aiMode        = new byte[entityCount];
        entityFrameA  = new byte[entityCount];
        colBuffer     = new byte[entityCount];
        attackTimer   = new short[entityCount];
        entryDone     = new boolean[entityCount];
        entityActive  = new boolean[entityCount];
        entityFrameC  = new byte[entityCount];
        entityFrameD  = new byte[entityCount];

        entityType[0]   = 0;
        attacked[0]     = false;
        entryFlag[0]    = false;
        entryDone[0]    = false;
        entityActive[0] = true;
        animState[0]    = 1;

        // These levels override the player's starting state. Its parity also picks the camera side
        // in followPlayer.
        if      (level == 2 || level == 7 || level == 10) animState[0] = 0;
        else if (level == 8 || level == 11)               animState[0] = 31;

        // The cast to short keeps only the low 16 bits of the table value.
        hitPoints[0]  = (short) kindMaxHealth[entityType[0]];
        aiMode[0]     = 0;
        entityFrameA[0] = 0;
        colBuffer[0]  = 0;

        // These slots keep type 0 until the placement loop sets them.
        for (int i = 1; i < entityCount; ++i) {
            attacked[i]     = false;
            entryFlag[i]    = false;
            entryDone[i]    = false;
            entityActive[i] = true;
            animState[i]    = 1;
        }

        enemyType       = new byte[objCount];
        enemyX          = new int[objCount];
        enemyY          = new int[objCount];
        objectVelocityX   = new int[objCount];
        objectVelocityY  = new int[objCount];
        objectLife      = new int[objCount];
        objectAnimation      = new byte[objCount];
        objectFrame       = new byte[objCount];
        objectFalling       = new boolean[objCount];
        objectSolid        = new boolean[objCount];
        enemyState      = new byte[objCount];
        enemyTimer      = new int[objCount];

        // Every object starts as type 1 and visible until its anchor below sets it.
        for (int i = 0; i < objCount; ++i) {
            enemyType[i]   = 1;
            objectLife[i]  = objectKindLife[enemyType[i]];
            objectFalling[i]   = false;
            objectSolid[i]    = true;
        }

        // Slot 0 is the player's, so placed entities start at 1.
        int entIdx = 1;
        int obIdx  = 0;

        for (int t = 0; t < layerCount; ++t) {
            for (int i = 0; i < anchorX[t].length; ++i) {
                if (anchorX[t][i] == 1) {
                    // cursorX / 3 groups values in threes, e.g. 7 gives group 2. Arena values 100
                    // to 103 fall outside those groups. If no branch matches, the slot keeps type
                    // 0.
                    if (cursorX / 3 == 0 || (arenaMode && cursorX == 100)) {
                        entityType[entIdx] = 2;
                    } else if (cursorX / 3 == 3 || (arenaMode && cursorX == 101)) {
                        entityType[entIdx] = 4;
                    } else if (cursorX / 3 == 1) {
                        entityType[entIdx] = 8;
                    } else if (cursorX / 3 == 2 || (arenaMode && cursorX == 102)) {
                        entityType[entIdx] = 3;
                        // The remainder lies in -2..2, so its absolute value is 0..2. A 2 is then
                        // moved to 3, leaving 0, 1 or 3.
                        entityFrameC[entIdx] = (byte) Math.abs(random.nextInt() % 3);
                        if (entityFrameC[entIdx] == 2) entityFrameC[entIdx] = 3;
                        entityFrameD[entIdx] = (byte) Math.abs(random.nextInt() % 3);
                    } else if (arenaMode && cursorX == 103) {
                        entityType[entIdx] = 6;
                    }

                    // Read after the type is chosen, since health comes from the type.
                    hitPoints[entIdx]  = (short) kindMaxHealth[entityType[entIdx]];
                    // Centered horizontally in its tile, but placed at the tile's top edge
                    // vertically. E.g. chunkCol 2, cellWidth2 8, anchorKind 3, tileWidth 16: (16 +
                    // 3) * 16 + 8 = 312.
                    posX[entIdx]       = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + tileWidth / 2;
                    posY[entIdx]       = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight;
                    entIdx += 1;

                } else if (anchorX[t][i] == 2) {
                    if (cursorX / 3 == 1 || cursorX / 3 == 3) {
                        entityType[entIdx] = 6;
                    } else if (cursorX / 3 == 2) {
                        entityType[entIdx] = 8;
                    }

                    hitPoints[entIdx] = (short) kindMaxHealth[entityType[entIdx]];
                    posX[entIdx]      = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + tileWidth / 2;
                    posY[entIdx]      = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight;
                    entIdx += 1;

                } else if (anchorX[t][i] == 7) {
                    if      (cursorX / 3 == 1) entityType[entIdx] = 4;
                    else if (cursorX / 3 == 2) entityType[entIdx] = 8;
                    else if (cursorX / 3 == 3) {
                        entityActive[entIdx] = false;
                        attacked[entIdx]     = true;
                        entityType[entIdx]   = 11;
                        animState[entIdx]    = 22;
                        // entityType must be set before this call, since setEntryFrame looks up
                        // frames by type.
                        setEntryFrame(entIdx, (byte) 22);
                    }

                    hitPoints[entIdx] = (short) kindMaxHealth[entityType[entIdx]];
                    posX[entIdx]      = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + tileWidth / 2;
                    posY[entIdx]      = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight;
                    entIdx += 1;

                } else if (anchorX[t][i] == 14) {
                    if (cursorX / 3 == 0) entityType[entIdx] = 1;

                    hitPoints[entIdx] = (short) kindMaxHealth[entityType[entIdx]];
                    posX[entIdx]      = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + tileWidth / 2;
                    posY[entIdx]      = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight;
                    entIdx += 1;

                } else if (anchorX[t][i] == 16) {
                    if (cursorX / 3 == 1) entityType[entIdx] = 7;

                    hitPoints[entIdx] = (short) kindMaxHealth[entityType[entIdx]];
                    posX[entIdx]      = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + tileWidth / 2;
                    posY[entIdx]      = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight;
                    entIdx += 1;

                } else if (anchorX[t][i] == 4) {
                    // Places the player in slot 0 without advancing entIdx.
                    placeEntry(0, t, anchorKind[t][i], anchorFlip[t][i]);

                } else if (anchorX[t][i] == 6 || anchorX[t][i] == 3 || anchorX[t][i] == 11
                        || anchorX[t][i] == 12 || anchorX[t][i] == 13) {
                    // Objects keep the anchor kind itself as their type.
                    enemyType[obIdx]  = anchorX[t][i];
                    enemyX[obIdx]     = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + tileWidth / 2;
                    enemyY[obIdx]     = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight;

                    if (anchorX[t][i] == 11 || anchorX[t][i] == 12 || anchorX[t][i] == 13) {
                        objectSolid[obIdx] = false;
                        // Called after the position is written, since it takes only the index.
                        snapObjectToGround(obIdx);
                    }
                    ++obIdx;

                } else if (anchorX[t][i] == 15) {
                    // four parts on each side, eight in all
                    for (int side = 0; side < 2; ++side) {
                        // (2*side-1) is -1 for side 0 and +1 for side 1, mirroring each x offset.
                        // The y offsets come to 4, 3.5, 4 and 5 tiles above the anchor row. Side 1
                        // takes the odd state of each pair.
                        entityType[entIdx]   = 5;
                        hitPoints[entIdx]    = (short) kindMaxHealth[entityType[entIdx]];
                        entityActive[entIdx] = false;
                        posX[entIdx]         = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + (2 * side - 1) * tileWidth;
                        posY[entIdx]         = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight + 3 * tileHeight / 2 - tileHeight / 2 - 5 * tileHeight;
                        animState[entIdx]    = (byte)(0 + side);
                        entIdx += 1;

                        entityType[entIdx]   = 5;
                        hitPoints[entIdx]    = (short) kindMaxHealth[entityType[entIdx]];
                        entityActive[entIdx] = false;
                        posX[entIdx]         = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + (2 * side - 1) * tileWidth / 2;
                        posY[entIdx]         = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight + 2 * tileHeight - tileHeight / 2 - 5 * tileHeight;
                        animState[entIdx]    = (byte)(24 + side);
                        entIdx += 1;

                        entityType[entIdx]   = 5;
                        hitPoints[entIdx]    = (short) kindMaxHealth[entityType[entIdx]];
                        entityActive[entIdx] = false;
                        posX[entIdx]         = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + (2 * side - 1) * 3 * tileWidth / 2;
                        posY[entIdx]         = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight + 3 * tileHeight / 2 - tileHeight / 2 - 5 * tileHeight;
                        animState[entIdx]    = (byte)(24 + side);
                        entIdx += 1;

                        entityType[entIdx]   = 5;
                        hitPoints[entIdx]    = (short) kindMaxHealth[entityType[entIdx]];
                        entityActive[entIdx] = false;
                        posX[entIdx]         = (chunkCol[t] * cellWidth2 + anchorKind[t][i]) * tileWidth + (2 * side - 1) * tileWidth / 2;
                        posY[entIdx]         = (chunkOriginY[t] * cellHeight2 + anchorFlip[t][i]) * tileHeight + tileHeight / 2 - tileHeight / 2 - 5 * tileHeight;
                        animState[entIdx]    = (byte)(22 + side);
                        entIdx += 1;
                    }

                } else if (anchorX[t][i] == 5) {
                    entityType[entIdx]   = 9;
                    entityActive[entIdx] = false;
                    animState[entIdx]    = 0;
                    entityFrameC[entIdx] = 3;
                    entityFrameD[entIdx] = -1;

                    placeEntry(entIdx, t, anchorKind[t][i], anchorFlip[t][i]);

                    if (cursorX == 1) {
                        animState[entIdx]    = 20;
                        hitPoints[entIdx]    = 1;
                        entityFrameC[entIdx] = 1;
                        entityFrameD[entIdx] = -1;
                    }

                    // Must come after placeEntry, which would otherwise overwrite this far off-map
                    // position.
                    if (cursorX == 2 && levelMode == 3) {
                        posX[entIdx]      = -20 * fieldWidth;
                        posY[entIdx]      = -20 * heightFixed;
                        animState[entIdx] = 6;
                    }
                    entIdx += 1;

                } else if (anchorX[t][i] == 17) {
                    entityType[entIdx]   = 10;
                    animState[entIdx]    = 0;
                    entityFrameC[entIdx] = 2;
                    entityFrameD[entIdx] = 0;

                    placeEntry(entIdx, t, anchorKind[t][i], anchorFlip[t][i]);
                    entIdx += 1;
                }
            }
        }

        // Snaps the camera onto the player, whose position comes from the kind 4 anchor above.
        followPlayer(true);

        if (arenaMode) {
            // In arena mode the player's health comes from arenaCarriedHealth instead of the type's
            // maximum.
            hitPoints[0] = arenaCarriedHealth;
            for (int i = entIdx; i < entityCount; ++i) {
                hitPoints[i] = 0;
            }
        }
    }

    private static void placeEntry(int entIdx, int t, int anchorKind, int anchorFlip) {
        hitPoints[entIdx] = (short) kindMaxHealth[entityType[entIdx]];
        posX[entIdx]      = (chunkCol[t] * cellWidth2 + anchorKind) * tileWidth + tileWidth / 2;
        posY[entIdx]      = (chunkOriginY[t] * cellHeight2 + anchorFlip) * tileHeight;
    }

    /**
     * Leaves 0-5, 30, 33 and 35-99 true, and 6-29, 31, 32 and 34 false.
     */
    private static void initRepeatableTriggers() {
        dirtyFlags = new boolean[100];
        for (int i = 0; i < 100; ++i) dirtyFlags[i] = true;
        for (int i = 7; i < 30; ++i) dirtyFlags[i] = false;
        dirtyFlags[6]  = false;
        dirtyFlags[30] = true;
        dirtyFlags[31] = false;
        dirtyFlags[32] = false;
        dirtyFlags[34] = false;
    }

    /**
     * -1 marks a free slot for the add methods.
     */
    private static void clearShots() {
        for (int i = 0; i < pathCount; ++i) {
            fadeBuffer[i] = -1;
        }
    }

    /**
     * Box one spans x1+h1 to x1+w1 on x and y1+h1f to y1+w1t on y. Box two spans x2+h2 to x2+w2
     * and y2+h2f to y2+w2t. Edges that only touch count as overlap.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1t, int h1f,
                                        int w1, int h1,
                                        int x2, int y2, int w2t, int h2f,
                                        int w2, int h2) {
        if (x1 - x2 + (h1 - w2) <= 0 && x1 - x2 + (w1 - h2) >= 0
                && y1 - y2 + (w1t - h2f) >= 0 && y1 - y2 + (h1f - w2t) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * speedx and speedy are shared with followPlayer, so each method carries its speed into the
     * other.
     */
    private static void easeCamera() {
        // Within one step of the target, snap to it and reset the speed so the next move starts
        // slow.
        if (camX2 < camX + speedx && camX2 > camX - speedx) {
            camX2  = camX;
            speedx = minCameraSpeedX;
        } else {
            // Step one speed toward the target, then set the next speed to a quarter of the
            // distance left, never below minCameraSpeedX. E.g. minCameraSpeedX 100, gap 1000: step 100 leaves 900
            // and gives speed 225; the next step leaves 675 and gives speed 168.
            speedx = Math.max((camX2 > camX ? (camX2 -= speedx) - camX : -(camX2 += speedx) + camX) >> 2, minCameraSpeedX);
        }

        if (camY2 < camY + speedy && camY2 > camY - speedy) {
            camY2  = camY;
            speedy = minCameraSpeedY;
        } else {
            speedy = Math.max((camY2 > camY ? (camY2 -= speedy) - camY : -(camY2 += speedy) + camY) >> 2, minCameraSpeedY);
        }
    }

    private static void recenterCamera() {
        followPlayer(false);
    }

    /**
     * Same easing as easeCamera, but toward a point offset from the player. Even states put the
     * player two thirds across the screen and odd states one third. States 20, 21, 34 and 35 put
     * the player half way across, with a larger upward offset.
     */
    private static void followPlayer(boolean jump) {
        int n  = posX[0] - frameDeltaX(animations[entryGroup[entityType[0]]], entityFrameA[0], colBuffer[0], 0);
        int n2 = posY[0] - frameDeltaY(animations[entryGroup[entityType[0]]], entityFrameA[0], colBuffer[0], 0);
        int n3;

        if (animState[0] == 20 || animState[0] == 34) {
            n3 = n + cullRight;
            n2 -= 273066;
        } else if (animState[0] == 21 || animState[0] == 35) {
            n3 = n + halfWidthNeg;
            n2 -= 273066;
        } else if ((animState[0] & 1) == 0) {
            n3 = n + cullLeft;
            n2 -= 109226;
        } else {
            n3 = n + midOffset;
            n2 -= 109226;
        }

        if (camX2 < n3 + speedx && camX2 > n3 - speedx) {
            camX2  = n3;
            speedx = minCameraSpeedX;
        } else {
            speedx = Math.max((camX2 > n3 ? (camX2 -= speedx) - n3 : -(camX2 += speedx) + n3) >> 2, minCameraSpeedX);
        }

        if (camY2 < n2 + speedy && camY2 > n2 - speedy) {
            camY2  = n2;
            speedy = minCameraSpeedY;
        } else {
            speedy = Math.max((camY2 > n2 ? (camY2 -= speedy) - n2 : -(camY2 += speedy) + n2) >> 2, minCameraSpeedY);
        }

        // snap to the target when more than a screen away from it
        if (camX2 > n3 + fieldWidth || camX2 < n3 - fieldWidth) {
            camX2 = n3;
        }
        if (camY2 > n2 + heightFixed || camY2 < n2 - heightFixed) {
            camY2 = n2;
        }

        // jump drops the eased position and lands on the target at once. The speeds keep whatever
        // the easing step set.
        if (jump) {
            camX2 = n3;
            camY2 = n2;
        }
    }

    private static void addShot(byte kind, int x, int y, int n3) {
        // Takes the first free slot. When all pathCount slots are in use, the shot is dropped.
        for (int i = 0; i < pathCount; ++i) {
            if (fadeBuffer[i] == -1) {
                fadeBuffer[i]  = kind;
                fadeTimes[i]   = x;
                fadeOffsets[i] = y;
                // fadeBuffer[i] must be written first because this lookup reads it. The result is
                // a random index into that kind's frame parts.
                fadeLevels[i]  = (byte) (Math.abs(random.nextInt())
                        % animations[decorX2[fadeBuffer[i]]].frameParts[decorY2[fadeBuffer[i]]].length);
                fadeTargets[i] = n3;
                return;
            }
        }
    }

    private static void addShotChecked(byte kind, int x, int y, int n3) {
        int n5;
        if (kind == 0 || kind == 1) {
            int col  = x / tileWidth + (kind == 0 ? -2 : 0);
            int row  = (y - (tileHeight >> 4)) / tileHeight;

            // Fills a 3 by 12 scratch area in collisionGrid: three tile columns, with each tile
            // row split into four collision rows. Kind 0 starts two columns left of x's column,
            // kind 1 at it.
            for (int r = 0; r < 3; ++r) {
                int tileRow  = (row + r) / cellHeight2;
                int localRow = row + r - tileRow * cellHeight2;
                for (int c = 0; c < 3; ++c) {
                    int tileCol  = (col + c) / cellWidth2;
                    int localCol = col + c - tileCol * cellWidth2;
                    // Division truncates toward zero, so a col or row of -1 gives tile 0 with a
                    // local index of -1. The localCol and localRow checks treat that as open
                    // space.
                    if (tileCol >= 0 && tileCol < chunkCols && tileRow >= 0 && tileRow < mapRows
                            && localCol >= 0 && localRow >= 0
                            && chunkIndex[tileCol][tileRow] - 1 != -1) {
                        // chunkIndex holds the chunk number plus one, so 0 means no chunk and
                        // reads as open.
                        int chunk = chunkIndex[tileCol][tileRow] - 1;
                        collisionGrid[c][4 * r]     = chunkCollision[chunk][localCol][4 * localRow];
                        collisionGrid[c][4 * r + 1] = chunkCollision[chunk][localCol][4 * localRow + 1];
                        collisionGrid[c][4 * r + 2] = chunkCollision[chunk][localCol][4 * localRow + 2];
                        collisionGrid[c][4 * r + 3] = chunkCollision[chunk][localCol][4 * localRow + 3];
                    } else {
                        collisionGrid[c][4 * r]     = false;
                        collisionGrid[c][4 * r + 1] = false;
                        collisionGrid[c][4 * r + 2] = false;
                        collisionGrid[c][4 * r + 3] = false;
                    }
                }
            }

            // n5 is the quarter-tile row of y inside its first tile row, 0 to 3. E.g. tileHeight
            // 64, y 200: row = 196/64 = 3, n5 = 196/16 - 12 = 0.
            n5 = (y - (tileHeight >> 4)) / (tileHeight >> 2) - (row << 2);
            // The kind is kept only when all three columns are solid at n5 and open at n5+1.
            // Otherwise 0 becomes 13 and 1 becomes 14.
            if (!collisionGrid[0][n5] || !collisionGrid[1][n5] || !collisionGrid[2][n5]
                    || collisionGrid[0][n5 + 1] || collisionGrid[1][n5 + 1] || collisionGrid[2][n5 + 1]) {
                kind = kind == 0 ? (byte) 13 : (byte) 14;
            }
        }

        for (int i = 0; i < pathCount; ++i) {
            if (fadeBuffer[i] == -1) {
                fadeBuffer[i]  = kind;
                fadeTimes[i]   = x;
                fadeOffsets[i] = y;
                // Unlike addShot, there is no random start frame; -1 is stored instead.
                fadeLevels[i]  = -1;
                fadeTargets[i] = n3;
                return;
            }
        }
    }

    private static void moveShot(byte kind, int x, int y) {
        for (int i = 0; i < pathCount; ++i) {
            // Moves every entry of this kind, not only the first.
            if (fadeBuffer[i] == kind) {
                fadeTimes[i]   = x;
                fadeOffsets[i] = y;
            }
        }
    }

    private static int findShot(byte kind) {
        for (int i = 0; i < pathCount; ++i) {
            if (fadeBuffer[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    private static void removeShot(byte kind, int x, int y) {
        for (int i = 0; i < pathCount; ++i) {
            // Only the first entry matching the kind and the exact position is freed. Kind -1
            // never matches.
            if (fadeBuffer[i] != -1 && fadeBuffer[i] == kind
                    && fadeTimes[i] == x && fadeOffsets[i] == y) {
                fadeBuffer[i] = -1;
                return;
            }
        }
    }

    private static void addUntimedShot(byte kind, int x, int y) {
        // Target -1 gives the entry no time limit.
        addShotChecked(kind, x, y, -1);
    }

    /**
     * States 12 and 13 switch the frame to unitPathStep's value when it already equals
     * frameLimitTable's, and to frameLimitTable's value otherwise. Any other state starts at
     * frameSeqA's frame for that state. entityType and abilityKinds must already be set.
     */
    private static void setEntryFrame(int entIdx, byte state) {
        attacked[entIdx]     = true;
        animState[entIdx]    = state;
        colBuffer[entIdx]    = 0;

        if (state != 12 && state != 13) {
            entityFrameA[entIdx] = frameSeqA[entityType[entIdx]][animState[entIdx]];
        } else if (entityFrameA[entIdx] == frameLimitTable[entityType[entIdx]][abilityKinds[entIdx]]) {
            entityFrameA[entIdx] = unitPathStep[entityType[entIdx]][abilityKinds[entIdx]];
        } else {
            entityFrameA[entIdx] = frameLimitTable[entityType[entIdx]][abilityKinds[entIdx]];
        }
    }


    // ── reference to parent MIDlet ────────────────────────────────────────────
    /**
     * Positions are fixed point with 10 fractional bits, so a width of 240 gives 245760.
     */
    /**
     * These finals are computed once at class load from fieldWidth at that moment and do not
     * follow later changes.
     */







    private static void updateState(int entity) {
        // A result of 0 is handled as the end of the current sequence.
        colBuffer[entity] = nextFrameIndex(animations[entryGroup[entityType[entity]]], entityFrameA[entity], colBuffer[entity], 0);
        if (colBuffer[entity] == 0) {
            attacked[entity] = false;
            boolean nearby;
            // When finishAnimation returns true, the state it chose stands and only the frame reset
            // below runs.
            if (!(nearby = finishAnimation(entity))) {
                // Each transition keeps the low bit of animState, so even states lead to even ones
                // and odd to odd. velY above 0 picks 28 or 29; below 0 it picks 30 or 31.
                if (animState[entity] == 13) {
                    colBuffer[entity] = 0;
                    // Reaching the frame in frameLimitTable applies damage, then chains to the
                    // next step unless unitPathStep holds -1.
                    if (entityFrameA[entity] == frameLimitTable[entityType[entity]][abilityKinds[entity]]) {
                        damageNearby(entity);
                        if (unitPathStep[entityType[entity]][abilityKinds[entity]] != -1) {
                            setEntryFrame(entity, animState[entity]);
                        } else {
                            animState[entity] = 1;
                            if (velY[entity] > 0) {
                                animState[entity] = 29;
                            } else if (velY[entity] < 0) {
                                animState[entity] = 31;
                            }
                            aiMode[entity] = -1;
                        }
                    } else {
                        entryFlag[entity] = false;
                        animState[entity] = 1;
                        if (velY[entity] > 0) {
                            animState[entity] = 29;
                        } else if (velY[entity] < 0) {
                            animState[entity] = 31;
                        }
                        aiMode[entity] = -1;
                    }
                } else if (animState[entity] == 12) {
                    colBuffer[entity] = 0;
                    if (entityFrameA[entity] == frameLimitTable[entityType[entity]][abilityKinds[entity]]) {
                        damageNearby(entity);
                        if (unitPathStep[entityType[entity]][abilityKinds[entity]] != -1) {
                            setEntryFrame(entity, animState[entity]);
                        } else {
                            animState[entity] = 0;
                            if (velY[entity] > 0) {
                                animState[entity] = 28;
                            } else if (velY[entity] < 0) {
                                animState[entity] = 30;
                            }
                            aiMode[entity] = -1;
                        }
                    } else {
                        entryFlag[entity] = false;
                        animState[entity] = 0;
                        if (velY[entity] > 0) {
                            animState[entity] = 28;
                        } else if (velY[entity] < 0) {
                            animState[entity] = 30;
                        }
                        aiMode[entity] = -1;
                    }
                } else if (animState[entity] == 17) {
                    animState[entity] = 15;
                    aiMode[entity] = 8;
                } else if (animState[entity] == 16) {
                    animState[entity] = 14;
                    aiMode[entity] = 8;
                } else if (animState[entity] == 5) {
                    hitPoints[entity] = 0;
                    animState[entity] = 7;
                } else if (animState[entity] == 4) {
                    hitPoints[entity] = 0;
                    animState[entity] = 6;
                } else if (animState[entity] == 35) {
                    animState[entity] = 21;
                } else if (animState[entity] == 34) {
                    animState[entity] = 20;
                } else if (animState[entity] == 11 || animState[entity] == 10) {
                    animState[entity] = (animState[entity] & 1) == 0 ? (byte) 30 : (byte) 31;
                } else {
                    animState[entity] = (animState[entity] & 1) == 0 ? (byte) 0 : (byte) 1;
                }
            }
            colBuffer[entity] = 0;
            // States 12 and 13 keep the frame chosen by setEntryFrame. Every other state restarts
            // at its first frame from frameSeqA.
            if (animState[entity] != 12) {
                if (animState[entity] == 13) {
                    return;
                }
                entityFrameA[entity] = frameSeqA[entityType[entity]][animState[entity]];
            }
            return;
        }
        // Non-looping ability states add no frame motion.
        if ((animState[entity] == 12 || animState[entity] == 13) && !loopFlags[entityType[entity]][abilityKinds[entity]]) {
            return;
        }
        // Frame deltas are shifted into the 10-bit fixed-point units. Y is subtracted because
        // world Y grows upward, as the negative gravity in moveStep shows.
        velX[entity] += frameDeltaX(animations[entryGroup[entityType[entity]]], entityFrameA[entity], colBuffer[entity], colBuffer[entity] - 1) << 10;
        velY[entity] -= frameDeltaY(animations[entryGroup[entityType[entity]]], entityFrameA[entity], colBuffer[entity], colBuffer[entity] - 1) << 10;
    }

    private static void resolveEntityCollision(int entity, int other, int direction, int scale) {
        // scale is a percentage. 100 keeps the boxes as they are; 50 turns 2048 into 1024.
        int _t = (scale * boxTop[entityType[entity]]) / 100;
        int _b = (scale * boxBottom[entityType[entity]]) / 100;
        int _l = (scale * boxLeft[entityType[entity]]) / 100;
        int _r = (scale * boxRight[entityType[entity]]) / 100;
        int _t2 = (scale * boxTop[entityType[other]]) / 100;
        int _b2 = (scale * boxBottom[entityType[other]]) / 100;
        int _l2 = (scale * boxLeft[entityType[other]]) / 100;
        int _r2 = (scale * boxRight[entityType[other]]) / 100;
        if (rectsOverlap(posX[entity], posY[entity], _t, -_b, _r, -_l, posX[other], posY[other], _t2, -_b2, _r2, -_l2)) {
            if (direction == 1) {
                // Direction 1 places the entity left of other and 2 places it to the right, one
                // unit clear. Any other direction leaves it untouched.
                posX[entity] = posX[other] - _l2 - _r - 1;
            } else if (direction == 2) {
                posX[entity] = posX[other] + _r2 + _l + 1;
            } else {
                return;
            }
            velX[entity] = 0;
        }
    }

    private static void stepEntity(int entity, boolean canFall) {
        if (!canMove[entityType[entity]]) {
            canFall = false;
        }
        // States 34 and 35 hold the entity in place without running any sub-steps.
        if (animState[entity] == 34 || animState[entity] == 35) {
            velX[entity] = 0;
            velY[entity] = 0;
            return;
        }
        // Sub-steps are sized so one step moves at most one tile across and a quarter tile
        // vertically, matching the quarter-row collision grid. The 12288 of gravity always counts.
        // With tileHeight 16384 and no vertical speed, 4 * 12288 / 16384 = 3, so steps is 4.
        int steps = 1 + Math.max(Math.abs(velX[entity]) / tileWidth, (4 * (Math.abs(velY[entity]) + Math.abs(-12288)) / tileHeight));
        if (entity == 0) {
            // Entity 0 always takes at least 5 sub-steps.
            steps = steps < 5 ? 5 : steps;
        }
        for (int i = 0; i < steps; i++) {
            moveStep(entity, i, steps, canFall);
        }
        if (attacked[entity]) {
            if (animState[entity] != 12 && animState[entity] != 13) {
                velX[entity] = 0;
                velY[entity] = 0;
            }
        }
        if ((animState[entity] == 12 || animState[entity] == 13) && loopFlags[entityType[entity]][abilityKinds[entity]]) {
            velX[entity] = 0;
            velY[entity] = 0;
        }
        // States 0 to 3 keep no momentum between ticks.
        if (animState[entity] == 2 || animState[entity] == 0 || animState[entity] == 3 || animState[entity] == 1) {
            velX[entity] = 0;
            velY[entity] = 0;
        }
    }

    private static void moveStep(int entity, int iter, int total, boolean canFall) {
        boolean blockedX = false;
        int prevX = posX[entity];
        int prevY = posY[entity];
        boolean blocked = false;

        if (canFall) {
            // Gravity is split across the sub-steps and truncated. With total 5 each step adds
            // -2457, which is -12285 over the tick.
            velY[entity] += -12288 / total;
        }
        // States 20 and 21 are frozen on every sub-step and also skip object, entity and tile
        // collision.
        if (animState[entity] == 20 || animState[entity] == 21) {
            velX[entity] = 0;
            velY[entity] = 0;
        }
        // Integer division drops speeds smaller than total, so velX 4 over 5 steps moves nothing.
        int _vx = velX[entity] / total;
        int _vy = velY[entity] / total;
        shiftEntity(entity, _vx, _vy);
        int newX = posX[entity];
        int newY = posY[entity];
        int cellW = tileWidth;
        int cellH = tileHeight;
        boolean skipTileCheck = false;
        // on these sub-steps the collision grid is not rebuilt
        if (hitPoints[entity] > 0 && !attacked[entity] && (((iter & 1) == 0 && entity == 0) || iter == 0)) {
            skipTileCheck = true;
            // A true result keeps the shifted position and skips every check below. This applies
            // only to living entities that are not attacked: on every even sub-step for entity 0,
            // and on the first sub-step for the rest.
            if (tileBlocked(entity, prevX, prevY, newX, newY)) {
                return;
            }
        }
        int _t = boxTop[entityType[entity]];
        int _b = boxBottom[entityType[entity]];
        int _l = boxLeft[entityType[entity]];
        int _r = boxRight[entityType[entity]];
        // The scan window adds one tile of margin on each side. Y grows upward, so topRow lies
        // above bottomRow. cols must stay at most 20 and rows at most 25 to fit collisionGrid.
        int firstCol = (newX - _l) / cellW - 1;
        int lastCol = (newX + _r) / cellW + 1;
        int topRow = (newY + _t) / cellH + 1;
        int bottomRow = (newY - _b) / cellH - 1;
        int cols = lastCol - firstCol + 1;
        int rows = topRow - bottomRow + 1;
        if (!skipTileCheck) {
            // copy the tiles around the entity from their chunks, four quarter cells per tile row
            for (int ty = 0; ty < rows; ty++) {
                // Negative rows truncate toward zero. Row -1 gives chunkRow 0 and localY -1, which
                // the localY >= 0 test turns into empty cells.
                int chunkRow = (bottomRow + ty) / cellHeight2;
                int localY = bottomRow + ty - chunkRow * cellHeight2;
                for (int tx = 0; tx < cols; tx++) {
                    int chunkCol = (firstCol + tx) / cellWidth2;
                    int localX = firstCol + tx - chunkCol * cellWidth2;
                    if (chunkCol >= 0 && chunkCol < chunkCols && chunkRow >= 0 && chunkRow < mapRows
                            && localX >= 0 && localY >= 0 && (chunkIndex[chunkCol][chunkRow] - 1) != -1) {
                        int cIdx = chunkIndex[chunkCol][chunkRow] - 1;
                        collisionGrid[tx][4 * ty] = chunkCollision[cIdx][localX][4 * localY];
                        collisionGrid[tx][4 * ty + 1] = chunkCollision[cIdx][localX][4 * localY + 1];
                        collisionGrid[tx][4 * ty + 2] = chunkCollision[cIdx][localX][4 * localY + 2];
                        collisionGrid[tx][4 * ty + 3] = chunkCollision[cIdx][localX][4 * localY + 3];
                    } else {
                        collisionGrid[tx][4 * ty] = false;
                        collisionGrid[tx][4 * ty + 1] = false;
                        collisionGrid[tx][4 * ty + 2] = false;
                        collisionGrid[tx][4 * ty + 3] = false;
                    }
                }
            }
        }
        if (animState[entity] != 20 && animState[entity] != 21) {
            for (int e = 0; e < objCount; e++) {
                // Objects count only while objectLife is positive and they lie within one screen
                // in each axis. touchObject runs on any overlap, whether or not a push-back follows.
                if (objectLife[e] > 0 && Math.abs(posX[entity] - enemyX[e]) < fieldWidth && Math.abs(posY[entity] - enemyY[e]) < heightFixed) {
                    int _t3 = tileHeight / 4;
                    int _l3 = tileWidth / 8;
                    int _r3 = tileWidth / 8;
                    if (enemyType[e] == 6) {
                        _t3 = 1 * tileHeight / 2;
                        _l3 = _r3 = cellW / 2;
                    }
                    if (rectsOverlap(posX[entity], posY[entity], _t, -_b, _r, -_l, enemyX[e], enemyY[e], _t3, -1, _r3, -_l3)) {
                        touchObject(e, entity);
                        // Only objects with objectSolid set hold the entity back. From below, the
                        // entity is placed one unit under the object's bottom. It lands on top
                        // only if its previous bottom was above the object's midpoint.
                        if (prevY < enemyY[e] - 1 - _t && objectSolid[e]) {
                            posY[entity] = enemyY[e] - 1 - _t - 1;
                            velY[entity] = 0;
                            blocked = true;
                        } else if (prevY > enemyY[e] + (1 + _t3) / 2 + _b && objectSolid[e]) {
                            posY[entity] = enemyY[e] + _t3 + _b + 1;
                            velY[entity] = 0;
                            blocked = true;
                        }
                    }
                }
            }
        }
        // Entity-to-entity pushing runs only when lastState is 0, or 1 with state 34, and never
        // for type 8. The boxes shrink to 60 percent width, and the other entity's top shrinks to
        // 30 percent.
        if (hitPoints[entity] > 0 && entityType[entity] != 8 && entityActive[entity] && ((lastState == 0 || (lastState == 1 && state == 34)) && animState[entity] != 20 && animState[entity] != 21)) {
            for (int other = 0; other < entityCount; other++) {
                if (entity != other && entityType[other] != 8 && hitPoints[other] > 0 && entityActive[other] && animState[other] != 20 && animState[other] != 21 && Math.abs(posX[entity] - posX[other]) < 2 * fieldWidth && Math.abs(posY[entity] - posY[other]) < 2 * heightFixed && rectsOverlap(posX[entity], posY[entity], 6 * _t / 10, -_b, 6 * _r / 10, -6 * _l / 10, posX[other], posY[other], 3 * boxTop[entityType[other]] / 10, -boxBottom[entityType[other]], 6 * boxRight[entityType[other]] / 10, -6 * boxLeft[entityType[other]] / 10)) {
                    // Equal X positions take the else branch and push the entity to the right.
                    if (posX[entity] < posX[other]) {
                        if (velY[entity] > 0) {
                            velY[entity] = 0;
                        }
                        posX[entity] = posX[other] - 6 * boxLeft[entityType[other]] / 10 - 6 * _r / 10 - 1;
                        velX[entity] = 0;
                        blockedX = true;
                    } else {
                        if (velY[entity] > 0) {
                            velY[entity] = 0;
                        }
                        posX[entity] = posX[other] + 6 * boxRight[entityType[other]] / 10 + 6 * _l / 10 + 1;
                        velX[entity] = 0;
                        blockedX = true;
                    }
                    if (posY[entity] < posY[other] - boxBottom[entityType[other]] - _t) {
                        if (velY[entity] > 0) {
                            velY[entity] = 0;
                        }
                        posY[entity] = posY[other] - boxBottom[entityType[other]] - _t - 1;
                        blocked = true;
                    } else if (posY[entity] > posY[other] + 3 * boxTop[entityType[other]] / 10 + _b) {
                        if (velY[entity] > 0) {
                            velY[entity] = 0;
                        }
                        posY[entity] = posY[other] + 3 * boxTop[entityType[other]] / 10 + _b + 1;
                        blocked = true;
                    }
                }
            }
        }
        if (entityType[entity] != 5 && (entityActive[entity] || hitPoints[entity] <= 0) && animState[entity] != 20 && animState[entity] != 21) {
            // The loops skip the outer margin so the neighbour tests at tx2 ± 1 and ty2 ± 1 stay
            // inside the copied window. Only a solid cell face with an empty neighbour pushes the
            // entity back.
            for (int ty2 = 3; ty2 < 4 * rows - 4; ty2++) {
                for (int tx2 = cols - 2; tx2 >= 1; tx2--) {
                    if (collisionGrid[tx2][ty2] && posY[entity] != prevY) {
                        // Landing on a quarter cell sets blocked, which later selects a ground
                        // state. Hitting the underside of a cell while rising clears velY without
                        // setting it. Example: with cellH 16384, bottomRow 0 and ty2 5, the cell
                        // top is 6 * 16384 / 4 = 24576, so posY becomes 24576 + _b + 2.
                        if (posY[entity] <= prevY && !collisionGrid[tx2][ty2 + 1] && rectsOverlap(posX[entity], posY[entity], -_b + 1, -_b, _r, -_l, (firstCol + tx2) * cellW, (4 * bottomRow + ty2) * cellH / 4, cellH / 4, 0, cellW, 0)) {
                            posY[entity] = (4 * bottomRow + ty2 + 1) * cellH / 4 + _b + 2;
                            velY[entity] = 0;
                            blocked = true;
                        }
                        if (posY[entity] >= prevY && !collisionGrid[tx2][ty2 - 1] && rectsOverlap(posX[entity], posY[entity], _t, _t - 1, _r, -_l, (firstCol + tx2) * cellW, (4 * bottomRow + ty2) * cellH / 4, cellH / 4, 0, cellW, 0)) {
                            posY[entity] = (4 * bottomRow + ty2) * cellH / 4 - _t - 4;
                            velY[entity] = 0;
                        }
                    }
                    if (collisionGrid[tx2][ty2] && posX[entity] != prevX) {
                        if (posX[entity] <= prevX && !collisionGrid[tx2 + 1][ty2] && rectsOverlap(posX[entity], posY[entity], _t, -_b, -_l + 1, -_l, (firstCol + tx2) * cellW, (4 * bottomRow + ty2) * cellH / 4, cellH / 4, 0, cellW, 0)) {
                            posX[entity] = (firstCol + tx2 + 1) * cellW + _l + 2;
                            velX[entity] = 0;
                            blockedX = true;
                        }
                        if (posX[entity] >= prevX && !collisionGrid[tx2 - 1][ty2] && rectsOverlap(posX[entity], posY[entity], _t, -_b, _r, _r - 1, (firstCol + tx2) * cellW, (4 * bottomRow + ty2) * cellH / 4, cellH / 4, 0, cellW, 0)) {
                            posX[entity] = (firstCol + tx2) * cellW - _r - 2;
                            velX[entity] = 0;
                            blockedX = true;
                        }
                    }
                }
            }
        }
        // While attackTimer is nonzero, states 10 and 11 keep their state.
        if (attackTimer[entity] != 0) {
            if (animState[entity] == 11) {
                return;
            }
            if (animState[entity] == 10) {
                return;
            }
        }
        if (attacked[entity] || !canMove[entityType[entity]]
                || animState[entity] == 4 || animState[entity] == 5
                || animState[entity] == 6 || animState[entity] == 7
                || animState[entity] == 20 || animState[entity] == 21) {
            return;
        }
        if (!blocked) {
            // When not resting on anything, the entity gets 28 or 29 while rising and 30 or 31
            // otherwise, keeping the low bit.
            animState[entity] = (animState[entity] & 1) == 0
                    ? (velY[entity] > 0 ? (byte) 28 : (byte) 30)
                    : (velY[entity] > 0 ? (byte) 29 : (byte) 31);
            return;
        }
        if (animState[entity] != 15 && animState[entity] != 14) {
            // Entity 0 pressed against a wall shows state 2 or 3 even at zero speed. States 14 and
            // 15 are kept when grounded.
            if (velX[entity] != 0 || (blockedX && entity == 0)) {
                animState[entity] = (animState[entity] & 1) == 0 ? (byte) 2 : (byte) 3;
            } else {
                animState[entity] = (animState[entity] & 1) == 0 ? (byte) 0 : (byte) 1;
            }
        }
    }

    private static void checkTriggers() {
        int chunkIdx = -1;
        // Only the chunk under entity 0 has its triggers tested.
        int cx = posX[0] / (tileWidth * cellWidth2);
        int cy = posY[0] / (tileHeight * cellHeight2);
        if (cx >= 0 && cx < chunkCols && cy >= 0 && cy < mapRows) {
            int ci = chunkIndex[cx][cy];
            chunkIdx = ci - 1;
        }
        if (chunkIdx >= 0) {
            int ci = chunkIdx;
            int _t = boxTop[entityType[0]];
            int _b = boxBottom[entityType[0]];
            int _l = boxLeft[entityType[0]];
            int _r = boxRight[entityType[0]];
            for (int f = 0; f < frameX[ci].length; f++) {
                if (dirtyFlags[frameX[ci][f]]) {
                }
                // The first overlapping trigger ends the search even when the type-32 test fails.
                // leaveWaterZone runs only when no trigger overlaps.
                if (rectsOverlap(posX[0], posY[0], _t, -_b, _r, -_l, (chunkCol[ci] * cellWidth2 + frameW[ci][f]) * tileWidth, (chunkOriginY[ci] * cellHeight2 + frameH[ci][f]) * tileHeight, tileHeight, 0, tileWidth, 0)) {
                    // type 32 only triggers from the middle half of its tile
                    if (frameX[ci][f] != 32 || posX[0] > (chunkCol[ci] * cellWidth2 + frameW[ci][f]) * tileWidth + (tileWidth >> 2) && posX[0] < (chunkCol[ci] * cellWidth2 + frameW[ci][f]) * tileWidth + 3 * (tileWidth >> 2)) {
                        enterTile(ci, f);
                    }
                    return;
                }
            }
        }
        leaveWaterZone();
    }

    /**
     * Every object with a positive objectLife uses a box one tile high and one tile wide. The
     * first overlap returns true.
     */
    private static boolean collidesWithTrap(int posX, int posY, int top, int bottom, int right, int left) {
        int _t = tileHeight;
        int _l = tileWidth / 2;
        int _r = tileWidth / 2;
        for (int i = 0; i < objCount; i++) {
            if (objectLife[i] > 0 && rectsOverlap(posX, posY, top, bottom, right, left, enemyX[i], enemyY[i], _t, -1, _r, -_l)) {
                return true;
            }
        }
        return false;
    }

    private static void setAnimation(int entity, byte type, byte pathStep) {
        animState[entity] = type;
        // abilityKinds is stored before setEntryFrame runs. In states 12 and 13, updateState
        // indexes frameLimitTable, unitPathStep and loopFlags by it.
        abilityKinds[entity] = pathStep;
        setEntryFrame(entity, type);
    }


    // Screen size in fixed point (10 fractional bits)
    /**
     * These two finals are computed once, from the starting 352-pixel width: -2 * 360448 / 3
     * truncates to -240298, and the half gives -180224. A later change to screenWidth or
     * fieldWidth does not update them.
     */
    // Camera position in fixed point, and in pixels
    
    /**
     * Applies the attacker's current move to every other live target whose box overlaps the move's
     * box. An attacker with no hit points does nothing, not even trigger its abilities.
     */
    private static void damageNearby(int attacker)
    {
        if (hitPoints[attacker] <= 0) {
            return;
        }
        final byte actionX = entityType[attacker];
        final byte actionY = abilityKinds[attacker];
        // This runs before the target loop, so it fires even when nothing gets hit.
        triggerAbilities(attacker);
        for (int target = 0; target < entityCount; ++target) {
            // Inactive entities are still hittable when of type 8. States 4 and 5 are the death
            // states set below, so a target is never killed twice.
            if (target != attacker && (entityActive[target] || entityType[target] == 8) && hitPoints[target] > 0 && animState[target] != 4 && animState[target] != 5) {
                int boxTop = GameEngine.boxTop[entityType[target]];
                int boxBottom = GameEngine.boxBottom[entityType[target]];
                // In states 20 and 21 the bottom extent is replaced by the top extent, which
                // changes the target's vertical box.
                if (animState[target] == 20 || animState[target] == 21) {
                    boxBottom = GameEngine.boxTop[entityType[target]];
                }
                final int boxLeft = GameEngine.boxLeft[entityType[target]];
                final int boxRight = GameEngine.boxRight[entityType[target]];
                int[] ranges = chaseRange[actionX];
                // State 13 uses attackRange for one horizontal side of the attack box and state 12
                // for the other; otherwise both use hitboxB. attackUnit is called only after the
                // boxes overlap, and damage applies only when it returns false.
                if (rectsOverlap(posX[attacker] >> 10, posY[attacker] >> 10,
                        ranges[actionY], -knockbackY[actionX][actionY],
                        (animState[attacker] == 13) ? attackRange[actionX][actionY] : hitboxB[actionX][actionY],
                        -((animState[attacker] == 12) ? attackRange[actionX][actionY] : hitboxB[actionX][actionY]),
                        posX[target] >> 10, posY[target] >> 10,
                        boxTop >> 10, -(boxBottom >> 10),
                        boxRight >> 10, -(boxLeft >> 10)) &&
                        !attackUnit(attacker, target)) {
                    // Zero or negative damage puts no hurt state on a surviving target, and
                    // negative damage raises hitPoints.
                    hitPoints[target] -= damageMatrix[actionX][actionY];
                    if (hitPoints[target] <= 0) {
                        hitPoints[target] = 0;
                        // The low bit of the current state is kept: even states map to 4 (dead) or
                        // 8 (hurt), odd states to 5 or 9.
                        setEntryFrame(target, (byte)((((animState[target] & 0x1) == 0x0) ? 4 : 5)));
                    }
                    else if (damageMatrix[actionX][actionY] > 0) {
                        setEntryFrame(target, (byte)((((animState[target] & 0x1) == 0x0) ? 8 : 9)));
                    }
                }
            }
        }
    }
    
    /**
     * Moves an entity by a fixed-point delta. The fall check runs before the kill below, so it
     * still sees the velocity.
     */
    private static void shiftEntity(final int index, final int x, final int y) {
        posX[index] += x;
        posY[index] += y;
        // Only entity 0 triggers action 29, while alive. It does so when falling faster than twice
        // scrollLimit or below y 0, unless lastState is 1.
        if (index == 0 && hitPoints[index] > 0 && (velY[index] < -2 * scrollLimit || posY[index] < 0) && lastState != 1) {
            selectAction(29);
        }
        // Any entity pushed below y 0 loses all hit points and stops.
        if (posY[index] < 0) {
            hitPoints[index] = 0;
            velX[index] = 0;
            velY[index] = 0;
        }
    }
    
    /**
     * Particles use the enemyX, enemyY, objectVelocityX, objectVelocityY and objectLife arrays as x, y, x
     * speed, y speed and a live flag.
     */
    private static void moveObject(final int index, final boolean applyGravity) {
        if (applyGravity) {
            // Gravity of 12288 takes 12 pixels per tick off the y speed.
            objectVelocityY[index] -= 12288;
        }
        if (objectLife[index] > 0) {
            enemyX[index] += objectVelocityX[index];
            enemyY[index] += objectVelocityY[index];
            // Falling below y 0 ends the particle. Clearing objectLife is what makes drawParticles
            // skip it.
            if (enemyY[index] < 0) {
                objectLife[index] = 0;
                objectVelocityX[index] = 0;
                objectVelocityY[index] = 0;
            }
        }
    }
    
    private static void drawEntity(final int index, final Graphics graphics) {
        final int top = GameEngine.boxTop[entityType[index]] >> 10;
        final int centerOffset = (-(GameEngine.boxLeft[entityType[index]] >> 10) + (GameEngine.boxRight[entityType[index]] >> 10)) / 2;
        final int x = (posX[index] >> 10) + centerOffset - cameraX;
        // Flips world y: a feet-level entity at camera y 0 lands on the bottom screen row, less
        // the box top.
        final int y = GameEngine.screenHeight - (posY[index] >> 10) - top + cameraY;
        if (!busy && hitPoints[index] > 0 && index != 0 && entityActive[index]) {
            if (healthBarMode == 0) {
                final int barX = x - (enemyHealthBarImage.getWidth() >> 1);
                final int barY = y - 30 - enemyHealthBarImage.getHeight();
                // The clip width scales the bar by remaining health. A 40-pixel bar with 30 of 60
                // hit points shows 20 pixels.
                graphics.setClip(barX, 0, enemyHealthBarImage.getWidth() * hitPoints[index] / GameEngine.kindMaxHealth[entityType[index]], GameEngine.screenHeight);
                graphics.drawImage(enemyHealthBarImage, barX, barY, 0);
                // The full-screen clip must be restored, or every later draw this frame is cut to
                // the bar.
                graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            }
            else if (healthBarMode == 1) {
                graphics.setColor(255, 0, 0);
                if (GameEngine.kindMaxHealth[entityType[index]] > 0) {
                    graphics.drawString(String.valueOf(String.valueOf(new StringBuffer().append("").append(hitPoints[index]).append("/").append(GameEngine.kindMaxHealth[entityType[index]]))), x - 10, y - 15, 0);
                }
            }
        }
        // Types 9, 3 and 10 are drawn recolored, using entityFrameC and entityFrameD.
        if (entityType[index] == 9 || entityType[index] == 3 || entityType[index] == 10) {
            drawRecoloredFrame(animations[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], (posX[index] >> 10) - cameraX - frameDeltaX(animations[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], 0), GameEngine.screenHeight - (posY[index] >> 10) + cameraY - frameDeltaY(animations[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], 0), 0x2, graphics, entityFrameC[index], entityFrameD[index]);
        }
        else {
            drawSpriteFrame(animations[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], (posX[index] >> 10) - cameraX - frameDeltaX(animations[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], 0), GameEngine.screenHeight - (posY[index] >> 10) + cameraY - frameDeltaY(animations[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], 0), 0x2, graphics);
        }
    }
    
    /**
     * Draws only the projectiles whose kind matches the behind flag, so drawWorld calls this once
     * before and once after the entities.
     */
    private static void drawProjectiles(final Graphics graphics, final boolean behind) {
        for (int i = 0; i < pathCount; ++i) {
            if (fadeBuffer[i] != -1 && decorVisible[fadeBuffer[i]] == behind) {
                // Kept while within two screens left or right of the camera, and from one screen
                // below to two above it.
                if (-fadeOffsets[i] + camY2 > -2 * heightFixed && -fadeOffsets[i] + camY2 < heightFixed && fadeTimes[i] - camX2 > -2 * fieldWidth && fadeTimes[i] - camX2 < 2 * fieldWidth) {
                    drawSpriteFrame(animations[decorX2[fadeBuffer[i]]], decorY2[fadeBuffer[i]], fadeLevels[i], (fadeTimes[i] >> 10) - (camX2 >> 10), GameEngine.screenHeight - (fadeOffsets[i] >> 10) + (camY2 >> 10), 0x2, graphics);
                }
                else {
                    // Too far from the view: free the slot
                    fadeBuffer[i] = -1;
                }
            }
        }
    }
    
    private static void drawParticles(final Graphics graphics) {
        for (int i = 0; i < objCount; ++i) {
            // Only live particles are drawn. The window is one screen left to two right, and
            // off-view particles are skipped but not freed.
            if (objectLife[i] > 0 && -enemyY[i] + camY2 > -2 * heightFixed && -enemyY[i] + camY2 < heightFixed && enemyX[i] - camX2 > -fieldWidth && enemyX[i] - camX2 < 2 * fieldWidth) {
                drawParticle(i, graphics);
            }
        }
    }
    
    private static void drawParticle(final int index, final Graphics graphics) {
        drawSpriteFrame(animations[objectKindAnimationSet[enemyType[index]]], objectAnimation[index], objectFrame[index], (enemyX[index] >> 10) - cameraX, GameEngine.screenHeight - (enemyY[index] >> 10) + cameraY, 0x2, graphics);
    }
    
    private static void drawScene(final Graphics graphics) {
        // Pixel camera values are refreshed once per frame; every draw below reads them.
        cameraX = camX2 >> 10;
        cameraY = camY2 >> 10;
        if (lastState == 0) {
            drawBackground(graphics);
            drawWorld(graphics);
            paintHud(graphics);
        }
        else if (lastState == 1) {
            paintGame(graphics);
        }
        else if (lastState == 7) {
            drawBackground(graphics);
            drawWorld(graphics);
            graphics.setColor(0, 0, 0);
            // Closing bars grow with stateTimer. With 416 rows and 3 steps, step 3 gives 3 *
            // 416 / 6 = 208, so the top bar is 209 high and the bottom bar starts at row 207. The
            // extra pixels make the bars overlap at full close.
            graphics.fillRect(0, 0, GameEngine.screenWidth, 1 + stateTimer * GameEngine.screenHeight / (transitionSteps * 2));
            graphics.fillRect(0, -1 + GameEngine.screenHeight - stateTimer * GameEngine.screenHeight / (transitionSteps * 2), GameEngine.screenWidth, 3 + stateTimer * GameEngine.screenHeight / (transitionSteps * 2));
        }
        else if (lastState == 8) {
            drawBackground(graphics);
            drawWorld(graphics);
            graphics.setColor(0, 0, 0);
            // The same bars in reverse: they shrink as stateTimer rises.
            graphics.fillRect(0, 0, GameEngine.screenWidth, 1 + (transitionSteps - stateTimer) * GameEngine.screenHeight / (transitionSteps * 2));
            graphics.fillRect(0, -1 + GameEngine.screenHeight - (transitionSteps - stateTimer) * GameEngine.screenHeight / (transitionSteps * 2), GameEngine.screenWidth, 3 + (transitionSteps - stateTimer) * GameEngine.screenHeight / (transitionSteps * 2));
        }
        else if (lastState == 9) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            GameCanvas.paintProgressBar(graphics, loadingStep, loadingStepCount);
            if (loadingStep < loadingStepCount) {
                int i = 0;
                final int length = TextRenderer.lines[73].length;
                while (i < length - 1) {
                    // Lines stack up from the bottom with a 4-pixel gap. The last line sits two
                    // line heights above the bottom, matching lastLineX's row below.
                    TextRenderer.drawTextLine(73, i, (GameEngine.screenWidth - TextRenderer.textWidth(73, i)) / 2, GameEngine.screenHeight - (length - i - 1) * 4 - (1 + length - i) * TextRenderer.lineHeight(73), graphics, 0);
                    ++i;
                }
                final int lastLineX = (GameEngine.screenWidth - TextRenderer.textWidth(73, i)) / 2;
                TextRenderer.drawTextWithSuffix(73, i, GameCanvas.loadingDots.toString(), lastLineX, GameEngine.screenHeight - 2 * TextRenderer.lineHeight(73), 0, 0, graphics, 0);
                // One dot is added per frame after drawing. When the count reaches 6, delete
                // clamps its end to the length and empties the buffer, so 0 to 5 dots show.
                GameCanvas.loadingDots.append(".");
                if (GameCanvas.loadingDots.length() == 6) {
                    GameCanvas.loadingDots.delete(0, 10);
                }
            }
            else {
                TextRenderer.drawText(74, GameEngine.screenWidth >> 1, GameEngine.screenHeight - (TextRenderer.lines[74].length - 1) * 4 - (1 + TextRenderer.lines[74].length) * TextRenderer.lineHeight(74), graphics, 1, 4);
            }
        }
        else {
            paintScreen(graphics);
        }
    }
    
    /**
     * Tile layers 0 to 2 read sprite slots 2 to 4. A chunkIndex entry of 0 means no chunk, and a
     * tile of 0 means empty.
     */
    private static void drawTileLayer(final Graphics graphics, final int layer, final int firstCol, final int firstRow, final int cols, final int rows) {
        final byte slot = cellFlags[2 + layer];
        // Each lift unit moves a tile down a quarter of a tile. With 32-pixel tiles that is 8
        // pixels per unit.
        final int liftUnit = cellH >> 2;
        for (int endCol = firstCol + cols, endRow = firstRow + rows, row = firstRow; row < endRow; ++row) {
            final int chunkY = row / cellHeight2;
            final int rowInChunk = row - chunkY * cellHeight2;
            for (int col = firstCol; col < endCol; ++col) {
                final int chunkX = col / cellWidth2;
                int chunk;
                if ((chunk = chunkIndex[chunkX][chunkY] - 1) != -1) {
                    if (tileIds[layer][chunk] != null) {
                        final int colInChunk = col - chunkX * cellWidth2;
                        final byte tile;
                        if ((tile = tileIds[layer][chunk][colInChunk][rowInChunk]) != 0) {
                            final int anim = tile - 1;
                            final int tileX = col * cellPixelW - cameraX;
                            // Rows count up from the map bottom, so row + 1 gives the row's top
                            // edge in world space.
                            final int tileY = GameEngine.screenHeight - ((row + 1) * cellH - cameraY) + doorGrid[layer][chunk][colInChunk][rowInChunk] * liftUnit;
                            final int length = animations[slot].frameParts[anim].length;
                            int step = tickCount;
                            // The modulo is skipped while tickCount is already in range; shorter
                            // animations wrap. A 3-frame tile at tickCount 7 shows step 1.
                            if (step >= length) {
                                step %= length;
                            }
                            final short frame = animations[slot].frameParts[anim][step];
                            final int frameX = tileX + animations[slot].frameX[anim][step];
                            final int frameY = tileY + animations[slot].frameY[anim][step];
                            // Whole frames off screen are culled first, then each module is culled
                            // on its own.
                            if (frameX + animations[slot].minPartX[frame] - GameEngine.screenWidth <= 0 && frameX + animations[slot].maxPartX[frame] >= 0 && frameY + animations[slot].minPartY[frame] - GameEngine.screenHeight <= 0 && frameY + animations[slot].maxPartY[frame] >= 0) {
                                for (int moduleCount = animations[slot].partImageIndices[frame].length, k = 0; k < moduleCount; ++k) {
                                    final short module = animations[slot].partImageIndices[frame][k];
                                    final int moduleX = frameX + animations[slot].partX[frame][k];
                                    final int moduleY = frameY + animations[slot].partY[frame][k];
                                    if (moduleX - GameEngine.screenWidth <= 0 && moduleX + animations[slot].widths[module] >= 0 && moduleY - GameEngine.screenHeight <= 0 && moduleY + animations[slot].heights[module] >= 0) {
                                        GameCanvas.drawImageAligned(animations[slot].images[module], moduleX, moduleY, 0, graphics);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    private static void drawEntities(final Graphics graphics, final boolean firstPass) {
        // When paintUnits returns true, the default drawing is skipped. The first pass never draws
        // entities here.
        if (!paintUnits(graphics, firstPass) && !firstPass) {
            drawEntity(0, graphics);
            for (int i = 1; i < entityCount; ++i) {
                // Entity 0 is drawn first, beneath the rest. Others need hit points or a state of
                // 4 to 7, and must lie within twice their box of the view. Type 5 is drawn always,
                // wherever it is.
                if ((hitPoints[i] > 0 || animState[i] == 6 || animState[i] == 7 || animState[i] == 4 || animState[i] == 5 || entityType[i] == 5)
                        && (posY[i] - camY2 - 2 * GameEngine.boxBottom[entityType[i]] < heightFixed && posY[i] - camY2 + 2 * GameEngine.boxTop[entityType[i]] > 0
                        && posX[i] - camX2 + 2 * GameEngine.boxRight[entityType[i]] > 0 && posX[i] - camX2 - 2 * GameEngine.boxLeft[entityType[i]] < fieldWidth || entityType[i] == 5)) {
                    drawEntity(i, graphics);
                }
            }
        }
    }
    
    private static void drawWorld(final Graphics graphics) {
        // Visible tile range
        int firstCol = (cameraX - animations[0].boundsMaxX) / cellPixelW;
        // The row range adds one extra tile row at the top.
        int firstRow = (cameraY - animations[0].boundsMaxY) / cellH;
        int lastCol = (cameraX + GameEngine.screenWidth - animations[0].boundsMinX) / cellPixelW;
        int lastRow = (cameraY + GameEngine.screenHeight - animations[0].boundsMinY + cellH) / cellH;
        // Clamps to the map. If the camera is wholly outside it, cols or rows can come out zero or
        // negative and nothing is drawn.
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastCol >= chunkCols * cellWidth2) {
            lastCol = chunkCols * cellWidth2 - 1;
        }
        if (lastRow >= mapRows * cellHeight2) {
            lastRow = mapRows * cellHeight2 - 1;
        }
        final int cols = lastCol - firstCol + 1;
        final int rows = lastRow - firstRow + 1;
        // Chunk range for decorations, with a wider margin
        int firstChunkX = (cameraX - GameEngine.screenWidth) / (cellPixelW * cellWidth2);
        // Decor chunks use a wider window, from one screen left to two right and from two screens
        // below to one above, so large decor near the edges still shows.
        int firstChunkY = (cameraY - 2 * GameEngine.screenHeight) / (cellH * cellHeight2);
        int lastChunkX = (cameraX + 2 * GameEngine.screenWidth) / (cellPixelW * cellWidth2);
        int lastChunkY = (cameraY + GameEngine.screenHeight) / (cellH * cellHeight2);
        if (firstChunkX < 0) {
            firstChunkX = 0;
        }
        if (firstChunkY < 0) {
            firstChunkY = 0;
        }
        if (lastChunkX >= chunkCols) {
            lastChunkX = chunkCols - 1;
        }
        if (lastChunkY >= mapRows) {
            lastChunkY = mapRows - 1;
        }
        final int chunksAcross = 1 + lastChunkX - firstChunkX;
        final int chunksDown = 1 + lastChunkY - firstChunkY;
        // Back to front: tiles 0, decor 0, tiles 1, particles, rear projectiles, entities, front
        // projectiles, decor 1, tiles 2, decor 2.
        drawEntities(graphics, true);
        drawTileLayer(graphics, 0, firstCol, firstRow, cols, rows);
        drawDecorLayer(graphics, 0, firstChunkX, firstChunkY, chunksAcross, chunksDown);
        drawTileLayer(graphics, 1, firstCol, firstRow, cols, rows);
        drawParticles(graphics);
        drawProjectiles(graphics, true);
        drawEntities(graphics, false);
        drawProjectiles(graphics, false);
        drawDecorLayer(graphics, 1, firstChunkX, firstChunkY, chunksAcross, chunksDown);
        drawTileLayer(graphics, 2, firstCol, firstRow, cols, rows);
        drawDecorLayer(graphics, 2, firstChunkX, firstChunkY, chunksAcross, chunksDown);
    }
    
    private static void drawDecorLayer(final Graphics graphics, final int layer, final int firstChunkX, final int firstChunkY, final int chunksAcross, final int chunksDown) {
        final byte slot = cellFlags[5 + layer];
        for (int chunkY = firstChunkY; chunkY < firstChunkY + chunksDown; ++chunkY) {
            // Chunk columns go right to left, so a left chunk's decor covers an overlapping right
            // one.
            for (int chunkX = firstChunkX + chunksAcross - 1; chunkX >= firstChunkX; --chunkX) {
                int chunk;
                // Decor is skipped in chunks whose matching tile layer is null.
                if ((chunk = chunkIndex[chunkX][chunkY] - 1) != -1 && tileIds[layer][chunk] != null && decorIds[layer][chunk] != null) {
                    final int length = decorIds[layer][chunk].length;
                    // Chunk origin in world pixels. A chunk at column 2 with 8-tile chunks of 32
                    // pixels starts at x 512.
                    final int originX = chunkCol[chunk] * cellWidth2 * cellPixelW;
                    final int originY = chunkOriginY[chunk] * cellHeight2 * cellH;
                    for (int k = 0; k < length; ++k) {
                        drawSpriteFrame(animations[slot], decorIds[layer][chunk][k], tickCount, originX + decorX[layer][chunk][k] * cellPixelW + decorDx[layer][chunk][k] - cameraX, GameEngine.screenHeight - (originY + (decorY[layer][chunk][k] + 1) * cellH - decorDy[layer][chunk][k] - cameraY), 0x2, graphics);
                    }
                }
            }
        }
    }
    
    // Table lookup over a quarter turn; a full turn is 720 steps
    private static int sinOf(final int angle) {
        int wrapped;
        // The angle must be at least -7200. Adding ten turns keeps the remainder non-negative, and
        // indexes 0 to 180 are read, so SINE_TABLE needs 181 entries. For angle 400, the result is
        // -SINE_TABLE[40].
        if ((wrapped = (angle + 7200) % 720) >= 0 && wrapped <= 180) {
            return SINE_TABLE[wrapped];
        }
        if (wrapped >= 180 && wrapped <= 360) {
            return SINE_TABLE[360 - wrapped];
        }
        if (wrapped >= 360 && wrapped <= 540) {
            return -SINE_TABLE[wrapped - 360];
        }
        if (wrapped >= 540 && wrapped <= 720) {
            return -SINE_TABLE[720 - wrapped];
        }
        return 100000;
    }
    
    private static int cosOf(final int angle) {
        // A quarter turn is 180 steps, so cosine is sine shifted by 180.
        return sinOf(angle + 180);
    }


	// ===== MIDlet / 窗口 =====

	// ===== 视口与滚动 =====

	// ===== 游戏流程 =====
	public static byte mode2 = (byte) (0);

	// ===== 菜单 / 装备 =====

	// ===== 场景对象 =====

	// ===== 分块地图 =====

	// ===== 实体 / 怪物 =====

	/**
	 * Allocated once here. releaseAll nulls it, and nothing shown re-creates it.
	 */


	// ===== 游戏内叠层状态 =====
	public static byte[][] iconRows;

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
		objectVelocityX = null;
		objectVelocityY = null;
		objectLife = null;
		objectAnimation = null;
		objectFrame = null;
		objectFalling = null;
		objectSolid = null;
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
		objectKindAnimationSet = null;
		if (paletteRows != null) {
			for (int i = 0; i < paletteRows.length; i++) {
				paletteRows[i] = null;
			}
			paletteRows = (byte[][]) null;
		}
		objectKindLife = null;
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

	public static void startArena() {
		arenaMode = true;
		cycle = 1;
		mode2 = 0;
		score = 0;
		startNewGame();
	}

	/**
	 * Stage 0 builds the background, stage 1 loads the level and HUD, and stage n >= 2 runs step n
	 * - 2.
	 */
	public static void runStage(int stage) {
		if (stage == 0)
			initBackground();
		else if (stage == 1) {
			loadGameData(midlet);
			initHud();
		} else
			loadAnimationSlot(stage - 2);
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
		reloadTexts();
	}

	public static void reloadTexts() {
		// Wraps these two texts at 9/10 of the screen width, which is 316 px for 352.
		TextRenderer.wrapText(73, 9 * screenWidth / 10, true);
		TextRenderer.wrapText(74, 9 * screenWidth / 10, true);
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
								TextRenderer.wrapText(animationFrames[i][j][k], hudTextX[0], true);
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
			out.writeBoolean(hintsEnabled);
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
			hintsEnabled = in.readBoolean();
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


    /** The running MIDlet. */

    /** Screen dimensions. */

    /**
     * For example, fieldWidth 300 gives -200, -100, -150 and -150 for these four constants.
     */
    /**
     * This holds the same value as cullRight.
     */


        // Pause state

        // ===== Game logic fields =====
        // Number of loading steps

        // Arena: difficulty cycle and stage within the cycle

        // Arena timer bar state


        // High score table

        // Draws black bars above and below the view when set



        /**
         * This is -1 while no level is running.
         */


        // Navigation and per-level saved progress
        /**
         * There are twelve entries, one per level 0..11, indexed by level.
         */











        // Sprite sheet, row and frame of the backdrop sprite


        // Text panel geometry, indexed by panel

        /**
         * This is cleared only when level 5 is loaded.
         */

    // Applies an item's bonus when the collected pieces match its pattern
    private static boolean checkPattern(int kind){
        if(kind==strengthPotion){return brewStrengthPotion();}
        else if(kind==speedPotion){return brewSpeedPotion();}
        else if(kind==toughnessPotion){return brewToughnessPotion();}
        return false;
    }

    /**
     * The pieces have weights 1, 2 and 4. With pieces held as 0 or 1, each item id is reached only
     * when both of its pieces are held: 1+4=5, 1+2=3 and 2+4=6. Every match adds the bonus again.
     */
    private static boolean brewStrengthPotion(){if(collected[idxA]*multA+collected[idxC]*multC==strengthPotion){attackFactor+=strengthPotionBonus;return true;}return false;}

    private static boolean brewSpeedPotion(){if(collected[idxA]*multA+collected[idxB]*multB==speedPotion){jumpSpeed+=speedPotionBonus;return true;}return false;}

    private static boolean brewToughnessPotion(){if(collected[idxB]*multB+collected[idxC]*multC==toughnessPotion){baseDamage+=toughnessPotionBonus;return true;}return false;}

    //——— FLAG = true → continue from the last stage; false → start the given level ———
    public static void startLevel(int MEDAL_ROUND_FLAG, boolean FLAG){
        menuMode=(byte)(FLAG?0:1);
        int levelId;
        if(menuMode==0){
            // lastStage is -1 until a stage is saved. Any value outside 0..11 leaves the level
            // instead of indexing the saved arrays.
            if(lastStage<0||lastStage>=12){finishLevel();return;}
            levelId=lastStage;
        }else{
            levelId=MEDAL_ROUND_FLAG;
        }
        loadLevel(levelId);
    }

    public static void startNewGame(){
        menuMode = 0;
        pointerY[0] = 0;
        pointerY[1] = 0;
        pointerY[2] = 0;
        setState(10);
    }

    // Keeps the collected pieces and saves the level's progress
    private static void commitMove(int result){
        // Only a continued run carries its pieces forward and saves them, and saveState does
        // nothing in arena mode. result must be 0..11.
        if(menuMode==0){
            pointerY[0]=collected[0];
            pointerY[1]=collected[1];
            pointerY[2]=collected[2];
            saveLevelProgress(result);
        }
        // In arena mode the remaining hit points carry over as the next stage's health.
        if(arenaMode){arenaCarriedHealth=hitPoints[0];}
        setState(7);
    }

    private static void closeLevelAfterDeath(){
        hitPoints[0]=0;
        setState(7);
    }

    // Leaves the level; in arena mode a high score is inserted into the table
    private static void finishLevel(){setState(-1);GameCanvas.currentNode=12;if(arenaMode&&score>scoreTable[slotCount-1]){GameCanvas.currentNode=17;GameCanvas.nodeSelected[GameCanvas.currentNode]=0;GameCanvas.textInput.delete(0,100);GameCanvas.textInput.append(GameCanvas.saveText.toString());GameCanvas.cursorPos=GameCanvas.textInput.length();GameCanvas.maxTextLength=6;rankIndex=slotCount;for(int i=slotCount-1;i>=0;i--){if(score>scoreTable[i])rankIndex=i;}for(int i=slotCount-1;i>rankIndex;i--){messageLines[i].delete(0,100);messageLines[i].append(messageLines[i-1].toString());scoreTable[i]=scoreTable[i-1];}scoreTable[rankIndex]=score;}GameCanvas.state=GameCanvas.STATE_MENU;GameCanvas.playTrack(0);}

    private static void saveLevelProgress(int result){
        if(arenaMode)return;
        savedSlotA[result]=bonusLevel;
        savedSlotB[result]=armorSet;
        savedPositions[result][0]=pointerY[0];
        savedPositions[result][1]=pointerY[1];
        savedPositions[result][2]=pointerY[2];
        savedDetails[result][0]=keyStates[0];
        savedDetails[result][1]=keyStates[1];
        savedDetails[result][2]=keyStates[2];
        savedDetails[result][3]=keyStates[3];
        savedKinds[result]=levelMode;
        savedArgs[result]=pieceArg;
        savedFlags[result]=difficulty;
    }

    private static void restoreLevelProgress(int result){
        if(arenaMode){
            if(cycle==1&&mode2==1){
                // First arena stage starts from scratch
                bonusLevel=defaultKind;
                armorSet=0;
                pointerY[0]=0;pointerY[1]=0;pointerY[2]=0;
                keyStates[0]=0;keyStates[1]=0;keyStates[2]=0;keyStates[3]=0;
            }
            return;
        }
        if(menuMode==0){
            // lastLevel keeps the furthest level reached, while lastStage keeps the most recent
            // one.
            if(lastLevel<result)lastLevel=(byte)result;
            lastStage=(byte)result;
            GameCanvas.saveGame();
        }
        int flags;
        if(result==0){
            bonusLevel=defaultKind;
            armorSet=0;
            pointerY[0]=0;pointerY[1]=0;pointerY[2]=0;
            keyStates[0]=0;keyStates[1]=0;keyStates[2]=0;keyStates[3]=0;
            levelMode=0;pieceArg=0;flags=0;
        }else{
            // Level n resumes from what saveState stored at index n-1 when level n-1 was left, so
            // result must be 1..12 here. Outside arena mode, loadLevel turns away 12 and up before
            // this runs.
            bonusLevel=savedSlotA[result-1];
            armorSet=savedSlotB[result-1];
            pointerY[0]=savedPositions[result-1][0];
            pointerY[1]=savedPositions[result-1][1];
            pointerY[2]=savedPositions[result-1][2];
            keyStates[0]=savedDetails[result-1][0];
            keyStates[1]=savedDetails[result-1][1];
            keyStates[2]=savedDetails[result-1][2];
            keyStates[3]=savedDetails[result-1][3];
            levelMode=savedKinds[result-1];
            pieceArg=savedArgs[result-1];
            flags=savedFlags[result-1];
        }
        difficulty=(byte)flags;
        mode=0;
    }

    /**
     * Arena ids 100..103 are stages, and 104 opens the next cycle at stage 1. With
     * s=(cycle-1)*4+(mode2-1), barMax=(15+5s)*15 and elapsedTicks=4+2s. So cycle 1 stage 1 gives
     * 225 and 4, and cycle 2 stage 3 gives 675 and 16. waveSpawnInterval falls by 15 per cycle from 75
     * and stops at 15. restoreLevelProgress must run before pointerY is copied into collected, because it
     * sets pointerY.
     */
    private static void loadLevel(int result){if(result>=12&&!arenaMode){setState(11);return;}if(arenaMode){byte stageInc;if(result==104){cycle++;result=100;stageInc=1;}else{stageInc=(byte)(mode2+1);}mode2=stageInc;if(mode2==1)arenaCarriedHealth=(short)kindMaxHealth[0];barMax=(15+5*((cycle-1)*4+(mode2-1)))*15;barUsed=0;counter=0;elapsedTicks=4+2*((cycle-1)*4+(mode2-1));waveSpawnInterval=Math.max(1,5-1*(cycle-1))*15;}restoreLevelProgress(result);if(result==0)cursorX=-100;if(result==5)pendingCount=0;stateTimer=0;hintIcon=-1;cursorRow=0;collected[0]=pointerY[0];collected[1]=pointerY[1];collected[2]=pointerY[2];counterTurns=baseHealth;level=result;loadingStep=0;paused=false;actionStep=0;attackCount=0;state=-1;clearLevelBuffers();restrictPathLinks(result);setState(arenaMode?3:2);playLevelMusic();}

    /**
     * Arena stages 100..103 play tracks 1..4. Other levels share one track per three levels, so
     * levels 0-2 use track 1 and levels 9-11 use track 4.
     */
    public static void playLevelMusic(){GameCanvas.startTrack((arenaMode?1+(level-100):1+level/3),true);}

    // Runs one step of loading a level
    private static void loadLevelStep(MIDlet midlet,String s,int idx,int step){
        // With loadingStepCount at 13, steps 3..11 load animations 1..9 and step 12 sets up the level. Step
        // 1 must come first because it sets cursorX. Any other step number does nothing.
        if(step==1){clearLevelBuffers();tickCount=0;cursorX=idx;buildBackground(cursorX);}
        else if(step==2){loadLevelData(midlet,s,idx);}
        else if(step>=3&&step<loadingStepCount-1){loadAnimation(cursorX,step-2);}
        else if(step==loadingStepCount-1){initLevel();clearShots();recenterCamera();for(int i=0;i<4;i++)buttonPressed[i]=false;for(int i=0;i<3;i++)collected[i]=0;state=-1;actionStep=-1;busy=false;}
    }

    /** Every third index after the first starts a new sprite row. */
    private static boolean isRowBoundary(int i){if(i%3==0&&i!=0){currentRow=(byte)(2*(i/3-1));currentCol=0;return true;}return false;}

    /** Advances the backdrop sprite to its next frame while the game is running. */
    private static void advanceSprite(){if(GameCanvas.state!=GameCanvas.STATE_MENU)currentCol=nextFrameIndex(animations[currentSheet],currentRow,currentCol,1);}

    /**
     * Fills the bounds of the current sprite frame with a backdrop colour,
     * then draws the sprite centred on the screen.
     */
    private static void drawBackdrop2(Graphics gt){
        short part=animations[currentSheet].frameParts[currentRow][currentCol];
        // The frame's bounds are inset 10 px on every side, placed relative to the screen centre,
        // then clamped to the screen. A part spanning x -50..50 at frameX 0 on a 352-wide screen
        // fills x 136..216. That is a width of 81, since both ends are inclusive.
        int bottom=-10+animations[currentSheet].frameY[currentRow][currentCol]+animations[currentSheet].maxPartY[part];
        int top=10+animations[currentSheet].frameY[currentRow][currentCol]+animations[currentSheet].minPartY[part];
        int left=10+animations[currentSheet].frameX[currentRow][currentCol]+animations[currentSheet].minPartX[part];
        int right=-10+animations[currentSheet].frameX[currentRow][currentCol]+animations[currentSheet].maxPartX[part];
        left=Math.max(0,(screenWidth>>1)+left);
        top=Math.max(0,(screenHeight>>1)+top);
        right=Math.min(screenWidth,(screenWidth>>1)+right);
        bottom=Math.min(screenHeight,(screenHeight>>1)+bottom);
        int width=right-left+1;
        int height=bottom-top+1;
        gt.setColor(226,206,180);
        gt.fillRect(left,top,width,height);
        drawSpriteFrame(animations[currentSheet],currentRow,currentCol,screenWidth>>1,screenHeight>>1,2,gt);
        // Advancing after drawing keeps the current frame as the one just filled and drawn.
        advanceSprite();
    }

    //  paint — draws the scene and advances the frame counter while running and not paused
    public static void paint(Graphics gt){
        
        // The clip is reset to the full 352 by 416 area each frame.
        gt.setClip(0,0,352,416);
        // tickCount drives the sprite frames, so animations stop while paused or not running.
        if(GameCanvas.state!=GameCanvas.STATE_MENU){ drawScene(gt);if(!paused)tickCount++; 
        }else{ drawScene(gt); }
    }

    /**
     * In state 5 the icons sit at centre-100, centre and centre+100, which is 76, 176 and 276 at
     * width 352. Uncollected pieces are crossed out, and pieces in the pattern of the item under
     * the cursor are boxed. State 6 lights cells 0..keyStates[row] in a 4 by 5 grid. On level 3
     * the continue prompt waits until attackCount is back at 0.
     */
    private static void paintScreen(Graphics gt){if(lastState==5){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,screenHeight);busy=true;paintHeaderBars(gt);int titleId=(collected[0]+collected[1]+collected[2]>=1?66:67);int titleHeight=TextRenderer.textHeight(animationFrames[titleId][0][0],4)+baseScroll[0];int titleGap=TextRenderer.lineSpacing(animationFrames[titleId][0][0])*2+4;int iconY;int[] x=new int[3];x[0]=screenWidth/2-20-80;x[1]=screenWidth/2;x[2]=screenWidth/2+20+80;iconY=(screenHeight+titleHeight+80-frameH2[0])>>1;TextRenderer.drawTextBlock(animationFrames[titleId][0][0],frameBase[0],Math.max(baseScroll[0],iconY-80-titleGap-titleHeight),frameX2[0],0,screenHeight,gt,0,4);drawSpriteFrame(animations[objectKindAnimationSet[11]],paletteRows[11][0],0,x[0],iconY,0,gt);drawSpriteFrame(animations[objectKindAnimationSet[12]],paletteRows[12][0],0,x[1],iconY,0,gt);drawSpriteFrame(animations[objectKindAnimationSet[13]],paletteRows[13][0],0,x[2],iconY,0,gt);for(int i=0;i<3;i++){if(collected[i]==0){gt.setColor(255,0,0);gt.drawLine(x[i]-40,iconY-80+3,x[i]+40,iconY+3);gt.drawLine(x[i]+40,iconY-80+3,x[i]-40,iconY+3);}else if((menuItems[cursorRow]==strengthPotion&&(i==idxA||i==idxC))||(menuItems[cursorRow]==speedPotion&&(i==idxA||i==idxB))||(menuItems[cursorRow]==toughnessPotion&&(i==idxB||i==idxC))){gt.setColor(255,255,255);gt.drawRect(x[i]-40,iconY-80+3,80,80);}}paintFrame(gt,(short)0);return;}if(lastState==10||lastState==11||lastState==3||lastState==4||lastState==12){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,screenHeight);busy=true;paintHeaderBars(gt);paintFrame(gt,(short)1);}else if(lastState==6){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,screenHeight);int left=(screenWidth-220-32)/2,labelHeight=TextRenderer.textHeight(animationFrames[68][0][0],4),labelGap=TextRenderer.lineSpacing(animationFrames[68][0][0])*2+4,top=(screenHeight+baseScroll[0]+labelHeight-176-60)/2;for(int row=0;row<4;row++){for(int col=0;col<5;col++){if(col<=keyStates[row])drawSpriteFrame(animations[6],23+row,tickCount,left+col*52+22,top+row*64+22,2,gt);if(focusSlot==row)gt.setColor(255,255,255);else if(col<=keyStates[row])gt.setColor(255,55,55);else gt.setColor(55,55,55);gt.drawRect(left+col*52,top+row*64,44,44);}}if(focusSlot!=-1){TextRenderer.drawTextBlock(animationFrames[68][0][0],frameBase[0],Math.max(baseScroll[0],top-labelGap-labelHeight),frameX2[0],0,screenHeight,gt,0,4);}gt.drawImage(GameCanvas.images[GameCanvas.leftIconIds[3]],0,screenHeight-GameCanvas.images[GameCanvas.leftIconIds[3]].getHeight(),0);}else if(lastState==2){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,screenHeight);if(level==3){drawBackdrop2(gt);busy=true;paintHeaderBars(gt);if(attackCount<=0){attackCount=0;canContinue=true;}else{canContinue=false;}paintFrame(gt,(short)0);return;}drawBackdrop2(gt);if(canContinue)gt.drawImage(GameCanvas.images[GameCanvas.leftIconIds[3]],0,screenHeight-GameCanvas.images[GameCanvas.leftIconIds[3]].getHeight(),0);}}

    /**
     * The bars are 86 px tall at the top and bottom.
     */
    private static void paintHeaderBars(Graphics gt){if(busy){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,86);gt.fillRect(0,screenHeight-86,screenWidth,86);}}

    // Draws a text panel, with a scroll bar when its text is taller than the panel
    private static void paintFrame(Graphics gt,short i){if(baseScroll[i]>frameY2[i])baseScroll[i]=frameY2[i];if(baseScroll[i]+frameL[i]>frameY2[i]+frameH2[i])baseScroll[i]=(short)(-frameL[i]+frameY2[i]+frameH2[i]);fillBand(frameY2[i],frameH2[i],gt);if(blockRow>=animationFrames.length)return;if(animationFrames[blockRow]==null)return;if(blockCol>=animationFrames[blockRow].length)return;paintBlock(blockRow,blockCol,animTick2,frameBase[i],baseScroll[i],frameX2[i],frameY2[i],frameW2[i],frameH2[i],i,gt);int top=frameY2[i]+baseScroll[i];short trackHeight=frameL[i];int contentHeight=baseScroll[i]-4;for(int line=0;line<animationFrames[blockRow][blockCol].length;line++)if(animationFrames[blockRow][blockCol][line]>=0)contentHeight+=TextRenderer.textHeight(animationFrames[blockRow][blockCol][line],4);if(contentHeight>trackHeight){int thumbWidth=Math.max(1,6);int barWidth=Math.max(thumbWidth+2,thumbWidth+4);gt.setColor(255,255,255);gt.fillRect(screenWidth-barWidth-2,top,barWidth,trackHeight);gt.setColor(0);int thumbHeight=trackHeight*trackHeight/contentHeight;gt.fillRect(screenWidth-thumbWidth-(barWidth-thumbWidth)/2-2,top+2-animPhase*trackHeight/contentHeight,thumbWidth,thumbHeight-2);}if(canContinue)gt.drawImage(GameCanvas.images[GameCanvas.leftIconIds[3]],0,screenHeight-GameCanvas.images[GameCanvas.leftIconIds[3]].getHeight(),0);}

    private static void fillBand(short top,short height,Graphics gt){gt.setColor(0,0,0);gt.fillRect(0,top,screenWidth,height);}

    // Draws the text lines of a block; ids 102, 98 and 156 also draw a sprite
    private static void paintBlock(short row,short col,short highlight,short offsetX,short scroll,short clipX,short clipY,short clipW,short clipH,int panel,Graphics gt){if(row>=animationFrames.length)return;if(animationFrames[blockRow]==null)return;if(blockCol>=animationFrames[blockRow].length)return;if(panel==1){int total=scroll;for(int n=0;n<animationFrames[blockRow][blockCol].length;n++)total+=TextRenderer.textHeight(animationFrames[blockRow][blockCol][n],4);if(total<frameL[panel])animPhase=(short)((frameL[panel]-total)/2);}int lineY=0;for(int line=0;line<animationFrames[row][col].length;line++){if(animationFrames[row][col][line]!=-1){if(animationFrames[row][col][line]==102){gt.setClip(clipX,clipY,clipW,clipH);short part=animations[6].frameParts[19][0];int sequence=19;int spriteX=-offsetX+(screenWidth>>1);spriteX-=animations[6].maxPartX[part]/2;drawSpriteFrame(animations[6],sequence,tickCount,spriteX,animPhase+lineY+scroll-animations[6].maxPartY[part],2,gt);gt.setClip(0,0,screenWidth,screenHeight);}else if(animationFrames[row][col][line]==98){gt.setClip(clipX,clipY,clipW,clipH);drawRecoloredFrame(animations[entryGroup[9]],frameSeqA[9][20],tickCount,-offsetX+(screenWidth>>1),animPhase+lineY+scroll,2,gt,(byte)1,(byte)-1);gt.setClip(0,0,screenWidth,screenHeight);}else if(animationFrames[row][col][line]==156){gt.setClip(clipX,clipY,clipW,clipH);short part=animations[6].frameParts[28][0];int sequence=28;int spriteX=-offsetX+(screenWidth>>1);spriteX-=animations[6].maxPartX[part]/2;drawSpriteFrame(animations[6],sequence,attackCount,spriteX,animPhase+lineY+scroll-animations[6].maxPartY[part],2,gt);if(GameCanvas.state!=GameCanvas.STATE_MENU)attackCount=nextFrameIndex(animations[6],28,attackCount,1);gt.setClip(0,0,screenWidth,screenHeight);}if(highlight+1==line&&panel!=1){gt.setClip(0,clipY+scroll,screenWidth,screenHeight);gt.setColor(155,155,155);gt.fillRect(0,animPhase+clipY+lineY+scroll,screenWidth,TextRenderer.textHeight(animationFrames[row][col][line],4)-3);gt.setClip(0,0,screenWidth,screenHeight);}if(arenaMode&&lastState==3&&line>=1){String label=line==1
                        ?""+cycle+"-"+mode2
                        :""+elapsedTicks;TextRenderer.drawText(label,panel==1?0:clipX,animPhase+lineY+scroll-2,panel==1?screenWidth:clipW,clipH,gt,panel==1?1:0,4,1,-2);}TextRenderer.drawTextBlock(animationFrames[row][col][line],panel==1?-offsetX+(screenWidth>>1):offsetX,animPhase+lineY,panel==1?0:clipX,clipY+scroll,clipH,gt,panel==1?1:0,4);lineY+=TextRenderer.textHeight(animationFrames[row][col][line],4);}}}



    private static void drawBackground(final Graphics g) {
        // n is the width of one background strip. cellDivisor+1 copies cover the remainder lost to
        // integer division, e.g. 352/3 = 117 and 4 copies reach 468. cellDivisor must be nonzero.
        final int n = GameEngine.screenWidth / GameEngine.cellDivisor;
        if (GameEngine.cursorX == 5) {
            // Guards the divisions by pendingCount below.
            if (GameEngine.pendingCount == 0) {
                for (int i = 0; i < GameEngine.cellDivisor + 1; ++i) {
                    g.drawImage(GameEngine.backgroundImage, i * n, 0, 0);
                }
                drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[0]], 2, GameEngine.tickCount, 0, 0, 2, g);
            }
            else {
                for (int n2 = 0; n2 < GameEngine.cellDivisor + 1; ++n2) {
                    // The offset slides from 0 when countdown equals pendingCount to screenHeight
                    // minus the image height at 0. For example, pending 10, countdown 5, height
                    // 416, image 216: 5*200/10 = 100.
                    g.drawImage(GameEngine.backgroundImage, n2 * n, (GameEngine.pendingCount - GameEngine.countdown) * (GameEngine.screenHeight - GameEngine.backgroundImage.getHeight()) / GameEngine.pendingCount, 0);
                }
                // The sprite travels the full screenHeight over the same countdown.
                drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[0]], 2, GameEngine.tickCount, 0, (GameEngine.pendingCount - GameEngine.countdown) * GameEngine.screenHeight / GameEngine.pendingCount, 2, g);
            }
        }
        else if (GameEngine.cursorX == 6 || GameEngine.cursorX == 7 || GameEngine.cursorX == 8 || GameEngine.cursorX == 102) {
            g.setColor(192, 207, 216);
            g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        }
        else {
            for (int j = 0; j < GameEngine.cellDivisor + 1; ++j) {
                g.drawImage(GameEngine.backgroundImage, j * n, 0, 0);
            }
        }
        if (GameEngine.cursorX != 0 && GameEngine.cursorX != 2) {
            if (GameEngine.cursorX == 1 || GameEngine.cursorX == 100) {
                drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[0]], 2, GameEngine.tickCount, 0, 20, 2, g);
            }
            else if (GameEngine.cursorX == 3 || GameEngine.cursorX == 4 || GameEngine.cursorX == 101) {
                drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[0]], 1, GameEngine.tickCount, GameEngine.screenWidth, 60, 2, g);
            }
        }
        else {
            drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[0]], 0, GameEngine.tickCount, -160, -16, 2, g);
            // Fill is drawn after the sprite, so it covers the screen white on frame 3 and grey on
            // frame 0.
            if (nextFrameIndex(GameEngine.animations[GameEngine.cellFlags[0]], 0, GameEngine.tickCount, 0) == 3) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            }
            else if (nextFrameIndex(GameEngine.animations[GameEngine.cellFlags[0]], 0, GameEngine.tickCount, 0) == 0) {
                g.setColor(200, 200, 200);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            }
        }
        // parallax offsets derived from the camera position
        final int n3 = -(10 * GameEngine.camX2 / 40 >> 10);
        // The >> 10 drops the same 10 fractional bits as the position code, so n3 is -camX2/4 and
        // n4 is camY2/15 in whole pixels. For example, camX2 = 40960 gives 10*40960/40 = 10240, >>
        // 10 = 10, so n3 = -10.
        final int n4 = 10 * GameEngine.camY2 / 150 >> 10;
        // n5 is the row's horizontal phase, kept in [0, 2*bgScaleX). Java's % takes the sign of
        // the dividend, so 1000*bgScaleX is added first to keep it positive; that holds while n3 >
        // -1000*bgScaleX. bgScaleX must be nonzero.
        final int n5 = (n3 + 1000 * GameEngine.bgScaleX) % (2 * GameEngine.bgScaleX);
        // Column bounds so that tiles at n5 + (2k+40)*bgScaleX run from just left of 0 to past
        // screenWidth. The second row (n8, n9) sits one bgScaleX further right.
        final int n6 = (-40 * GameEngine.bgScaleX - GameEngine.bgScaleX - n5 - 1) / (2 * GameEngine.bgScaleX);
        final int n7 = (-40 * GameEngine.bgScaleX + GameEngine.screenWidth - n5 + 1) / (2 * GameEngine.bgScaleX);
        final int n8 = (-40 * GameEngine.bgScaleX - 2 * GameEngine.bgScaleX - n5 - 1) / (2 * GameEngine.bgScaleX);
        final int n9 = (-40 * GameEngine.bgScaleX + GameEngine.screenWidth - GameEngine.bgScaleX - n5 + 1) / (2 * GameEngine.bgScaleX);
        if (GameEngine.cursorX == 0 || GameEngine.cursorX == 1 || GameEngine.cursorX == 2 || GameEngine.cursorX == 6 || GameEngine.cursorX == 7 || GameEngine.cursorX == 8 || GameEngine.cursorX == 102 || GameEngine.cursorX == 9 || GameEngine.cursorX == 10 || GameEngine.cursorX == 11 || GameEngine.cursorX == 100 || GameEngine.cursorX == 103) {
            // k steps by 2, so neighbouring tiles are 4*bgScaleX apart. The +41 in the second loop
            // shifts its row by bgScaleX so the two rows interleave. Each spot is drawn twice,
            // with bgTint entries 0 and 2 here and 1 and 3 below.
            for (int k = n6; k < n7; k += 2) {
                // Math.max lets n4 only push the strip down; for n4 <= 0 it rests at screenHeight
                // - bgScaleY, plus bgScaleY/2.
                drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[1]], GameEngine.bgTint[0], GameEngine.tickCount, n5 + (2 * k + 40) * GameEngine.bgScaleX, GameEngine.bgScaleY / 2 + Math.max(GameEngine.screenHeight - GameEngine.bgScaleY, GameEngine.screenHeight - GameEngine.bgScaleY + n4), 2, g);
                drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[1]], GameEngine.bgTint[2], GameEngine.tickCount, n5 + (2 * k + 40) * GameEngine.bgScaleX, GameEngine.bgScaleY / 2 + Math.max(GameEngine.screenHeight - GameEngine.bgScaleY, GameEngine.screenHeight - GameEngine.bgScaleY + n4), 2, g);
            }
            for (int l = n8; l < n9; l += 2) {
                drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[1]], GameEngine.bgTint[1], GameEngine.tickCount, n5 + (2 * l + 41) * GameEngine.bgScaleX, GameEngine.bgScaleY / 2 + Math.max(GameEngine.screenHeight - GameEngine.bgScaleY, GameEngine.screenHeight - GameEngine.bgScaleY + n4), 2, g);
                drawSpriteFrame(GameEngine.animations[GameEngine.cellFlags[1]], GameEngine.bgTint[3], GameEngine.tickCount, n5 + (2 * l + 41) * GameEngine.bgScaleX, GameEngine.bgScaleY / 2 + Math.max(GameEngine.screenHeight - GameEngine.bgScaleY, GameEngine.screenHeight - GameEngine.bgScaleY + n4), 2, g);
            }
        }
    }

    public static void handleKey(final int n) {
        // Any key clears animTick.
        GameEngine.animTick = 0;
        // Key 305 returns to the menu only from lastState 0, or from 1 when not busy; otherwise it
        // is stored like any key.
        if (n == 305 && (GameEngine.lastState == 0 || (GameEngine.lastState == 1 && !GameEngine.busy))) {
            GameCanvas.returnToMenu();
            return;
        }
        GameEngine.actionCounter = n;
    }

    public static void releaseKey(final int n) {
        // Stores n in animTick and drops any pending key, the reverse of handleKey.
        GameEngine.animTick = n;
        GameEngine.actionCounter = 0;
    }

    private static void applyKeyCode() {
        // direction keys stay pending; the other keys are consumed
        if (GameEngine.actionCounter == 302) {
            GameEngine.aiMode[0] = 1;
            return;
        }
        else if (GameEngine.actionCounter == 303) {
            GameEngine.aiMode[0] = 2;
            return;
        }
        else if (GameEngine.actionCounter == 300) {
            GameEngine.aiMode[0] = 3;
            return;
        }
        else if (GameEngine.actionCounter == 301) {
            GameEngine.aiMode[0] = 4;
            return;
        }
        else if (GameEngine.actionCounter == 299) {
            GameEngine.aiMode[0] = 5;
        }
        else if (GameEngine.actionCounter == 304) {
            GameEngine.aiMode[0] = 6;
        }
        else if (GameEngine.actionCounter == 42) {
            // bonusLevel cycles 0..3 through the mask, matching the four rows of keyStates,
            // buttonRects and abilityIds.
            GameEngine.bonusLevel = (byte)((++GameEngine.bonusLevel & 0x3));
        }
        else if (GameEngine.actionCounter == 48) {
            GameEngine.aiMode[0] = 8;
        }
        else {
            // Unrecognised codes stay in actionCounter.
            if (GameEngine.actionCounter != 35) {
                return;
            }
            GameEngine.aiMode[0] = 9;
        }
        // Reached only for 299, 304, 42, 48 and 35.
        GameEngine.actionCounter = 0;
    }

    /**
     * Returns the first entity other than 0 that is alive, active and not in animState 6 or 7,
     * lying strictly between -n and 0 pixels horizontally and in [0, n2) vertically from entity 0.
     * Returns -1 if none; dx == 0 never matches either side.
     */
    private static int findNearbyLeft(int n, int n2) {
        for (int i = 0; i < GameEngine.entityCount; ++i) {
            if (i != 0 && GameEngine.hitPoints[i] > 0 && GameEngine.entityActive[i] && GameEngine.animState[i] != 6 && GameEngine.animState[i] != 7) {
                // The arithmetic shift floors, so a gap of -1 unit becomes -1 pixel, not 0.
                final int n3 = GameEngine.posX[i] - GameEngine.posX[0] >> 10;
                final int n4 = GameEngine.posY[i] - GameEngine.posY[0] >> 10;
                if (n3 < 0 && n3 > -n && n4 < n2 && n4 >= 0) {
                    return i;
                }
            }
            // After an entity of type 5 the next three slots are skipped, since i += 3 plus ++i
            // moves to i+4. This applies even when entity i was rejected above.
            if (GameEngine.entityType[i] == 5) {
                i += 3;
            }
        }
        return -1;
    }

    private static int findNearbyRight(int n, int n2) {
        for (int i = 0; i < GameEngine.entityCount; ++i) {
            if (i != 0 && GameEngine.hitPoints[i] > 0 && GameEngine.entityActive[i] && GameEngine.animState[i] != 6 && GameEngine.animState[i] != 7) {
                final int n3 = GameEngine.posX[i] - GameEngine.posX[0] >> 10;
                final int n4 = GameEngine.posY[i] - GameEngine.posY[0] >> 10;
                // Mirror of findNearbyLeft: 0 < dx < n.
                if (n3 < n && n3 > 0 && n4 < n2 && n4 >= 0) {
                    return i;
                }
            }
            if (GameEngine.entityType[i] == 5) {
                i += 3;
            }
        }
        return -1;
    }

    private static void regenCounter() {
        // counterTurns refills by energyRegen each step, capped at baseHealth.
        GameEngine.counterTurns += GameEngine.energyRegen;
        if (GameEngine.counterTurns > GameEngine.baseHealth) {
            GameEngine.counterTurns = GameEngine.baseHealth;
        }
        --GameEngine.alarmTimer;
        // The alarm clears once the timer reaches 0, and the timer never stays negative.
        if (GameEngine.alarmTimer <= 0) {
            GameEngine.alarmTimer = 0;
            GameEngine.alarmRaised = false;
        }
    }

    private static void spendCounter(final short n) {
        GameEngine.counterTurns -= n;
        // counterTurns never goes below 0.
        if (GameEngine.counterTurns < 0) {
            GameEngine.counterTurns = 0;
        }
    }

    private static void updatePlayer() {
        regenCounter();
        if (GameEngine.attacked[0]) {
            updateState(0);
            // Read after updateState, which may have changed attacked[0].
            stepEntity(0, !GameEngine.attacked[0]);
            // While entity 0 shows frame 8, 9, 10 or 11 of its kind's sequence, pending input is
            // dropped.
            if (GameEngine.entityFrameA[0] == GameEngine.frameSeqA[GameEngine.entityType[0]][8] || GameEngine.entityFrameA[0] == GameEngine.frameSeqA[GameEngine.entityType[0]][9] || GameEngine.entityFrameA[0] == GameEngine.frameSeqA[GameEngine.entityType[0]][10] || GameEngine.entityFrameA[0] == GameEngine.frameSeqA[GameEngine.entityType[0]][11]) {
                GameEngine.actionCounter = 0;
                GameEngine.aiMode[0] = -1;
            }
        }
        else {
            if (GameEngine.animState[0] == 0) {
                if (GameEngine.aiMode[0] == 4) {
                    setEntryFrame(0, (byte)16);
                }
                else if (GameEngine.aiMode[0] == 3) {
                    // actionCounter is cleared only on success. When short of counterTurns,
                    // blocked is set and key 300 stays pending, so the request is retried each
                    // step.
                    if (GameEngine.counterTurns >= GameEngine.goldCost) {
                        setEntryFrame(0, (byte)32);
                        spendCounter(GameEngine.goldCost);
                        GameEngine.aiMode[0] = 0;
                        GameEngine.actionCounter = 0;
                    }
                    else {
                        GameEngine.blocked = true;
                    }
                }
                else if (GameEngine.aiMode[0] == 1) {
                    final int[] velX = GameEngine.velX;
                    final int n = 0;
                    // jumpSpeed scales the kind's speed as a percentage. At its initial 100 the
                    // speed is the table value unchanged, e.g. moveSpeeds 2048 gives -2048; at 50
                    // it is halved.
                    velX[n] = -GameEngine.jumpSpeed * GameEngine.moveSpeeds[GameEngine.entityType[0]] / 100;
                    GameEngine.velY[0] = 0;
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 2) {
                    // Attacks only if a target is within half a cell to the right and half a cell
                    // below; otherwise turns to state 1 and stops.
                    if (findNearbyRight(GameEngine.cellPixelW >> 1, GameEngine.cellH >> 1) >= 0) {
                        setAnimation(0, (byte)12, (byte)24);
                    }
                    else {
                        GameEngine.animState[0] = 1;
                        GameEngine.velX[0] = 0;
                        GameEngine.velY[0] = 0;
                    }
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 5) {
                    setAnimation(0, (byte)12, (byte)0);
                }
                else if (GameEngine.aiMode[0] == 6 || GameEngine.aiMode[0] == 8) {
                    trySpecial(0, 0, GameEngine.bonusLevel);
                }
                else if (GameEngine.aiMode[0] == 9) {
                    toggleArmor(0);
                    GameEngine.aiMode[0] = -1;
                }
            }
            else if (GameEngine.animState[0] == 1) {
                if (GameEngine.aiMode[0] == 4) {
                    setEntryFrame(0, (byte)17);
                }
                else if (GameEngine.aiMode[0] == 3) {
                    if (GameEngine.counterTurns >= GameEngine.goldCost) {
                        setEntryFrame(0, (byte)33);
                        GameEngine.aiMode[0] = 0;
                        spendCounter(GameEngine.goldCost);
                        GameEngine.actionCounter = 0;
                    }
                    else {
                        GameEngine.blocked = true;
                    }
                }
                else if (GameEngine.aiMode[0] == 1) {
                    if (findNearbyLeft(GameEngine.cellPixelW >> 1, GameEngine.cellH >> 1) >= 0) {
                        setAnimation(0, (byte)13, (byte)25);
                    }
                    else {
                        GameEngine.animState[0] = 0;
                        GameEngine.velX[0] = 0;
                        GameEngine.velY[0] = 0;
                    }
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 2) {
                    final int[] velX2 = GameEngine.velX;
                    final int n2 = 0;
                    velX2[n2] = GameEngine.jumpSpeed * GameEngine.moveSpeeds[GameEngine.entityType[0]] / 100;
                    GameEngine.velY[0] = 0;
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 5) {
                    setAnimation(0, (byte)13, (byte)1);
                }
                else if (GameEngine.aiMode[0] == 6 || GameEngine.aiMode[0] == 8) {
                    trySpecial(0, 1, GameEngine.bonusLevel);
                }
                else if (GameEngine.aiMode[0] == 9) {
                    toggleArmor(0);
                    GameEngine.aiMode[0] = -1;
                }
            }
            else if (GameEngine.animState[0] == 2) {
                if (GameEngine.aiMode[0] == 4) {
                    setEntryFrame(0, (byte)16);
                }
                else if (GameEngine.aiMode[0] == 3) {
                    if (GameEngine.counterTurns >= GameEngine.goldCost) {
                        spendCounter(GameEngine.goldCost);
                        final int[] velX3 = GameEngine.velX;
                        final int n3 = 0;
                        // Costed move: horizontal speed from kindAccel, vertical from kindJitter,
                        // both per entity kind.
                        velX3[n3] = -GameEngine.jumpSpeed * GameEngine.kindAccel[GameEngine.entityType[0]] / 100;
                        GameEngine.velY[0] = GameEngine.kindJitter[GameEngine.entityType[0]];
                        GameEngine.aiMode[0] = 0;
                        GameEngine.actionCounter = 0;
                    }
                    else {
                        GameEngine.blocked = true;
                    }
                }
                else if (GameEngine.aiMode[0] == 1) {
                    final int[] velX4 = GameEngine.velX;
                    final int n4 = 0;
                    velX4[n4] = -GameEngine.jumpSpeed * GameEngine.moveSpeeds[GameEngine.entityType[0]] / 100;
                    GameEngine.velY[0] = 0;
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 2) {
                    GameEngine.animState[0] = 3;
                    GameEngine.velX[0] = 0;
                    GameEngine.velY[0] = 0;
                    GameEngine.aiMode[0] = 0;
                }
            }
            else if (GameEngine.animState[0] == 3) {
                if (GameEngine.aiMode[0] == 4) {
                    setEntryFrame(0, (byte)17);
                }
                else if (GameEngine.aiMode[0] == 3) {
                    if (GameEngine.counterTurns >= GameEngine.goldCost) {
                        spendCounter(GameEngine.goldCost);
                        GameEngine.velX[0] = GameEngine.jumpSpeed * GameEngine.kindAccel[GameEngine.entityType[0]] / 100;
                        GameEngine.velY[0] = GameEngine.kindJitter[GameEngine.entityType[0]];
                        GameEngine.aiMode[0] = 0;
                        GameEngine.actionCounter = 0;
                    }
                    else {
                        GameEngine.blocked = true;
                    }
                }
                else if (GameEngine.aiMode[0] == 1) {
                    GameEngine.animState[0] = 0;
                    GameEngine.velX[0] = 0;
                    GameEngine.velY[0] = 0;
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 2) {
                    GameEngine.velX[0] = GameEngine.jumpSpeed * GameEngine.moveSpeeds[GameEngine.entityType[0]] / 100;
                    GameEngine.velY[0] = 0;
                    GameEngine.aiMode[0] = 0;
                }
            }
            else if (GameEngine.animState[0] == 28 || GameEngine.animState[0] == 30) {
                if (GameEngine.aiMode[0] == 5) {
                    setAnimation(0, (byte)12, (byte)22);
                }
                else if (GameEngine.aiMode[0] == 3) {
                    GameEngine.aiMode[0] = 0;
                    GameEngine.actionCounter = 0;
                }
            }
            else if (GameEngine.animState[0] == 29 || GameEngine.animState[0] == 31) {
                if (GameEngine.aiMode[0] == 5) {
                    setAnimation(0, (byte)13, (byte)23);
                }
                else if (GameEngine.aiMode[0] == 3) {
                    GameEngine.aiMode[0] = 0;
                    GameEngine.actionCounter = 0;
                }
            }
            else if (GameEngine.animState[0] == 20) {
                if (GameEngine.aiMode[0] == 4) {
                    GameEngine.animState[0] = 30;
                    // A one-unit velocity whose sign matches the direction of the shift.
                    GameEngine.velX[0] = 1;
                    GameEngine.velY[0] = 0;
                    final int[] posY = GameEngine.posY;
                    final int n5 = 0;
                    // Step up: posY drops by cellH pixels plus 2 units. posX moves 20 pixels
                    // (20480 = 20 << 10) plus cellPixelW/8 pixels (cellPixelW << 7). For example,
                    // cellPixelW 40 gives 20480 + 5120, i.e. 25 pixels.
                    posY[n5] -= (GameEngine.cellH << 10) + 2;
                    final int[] posX = GameEngine.posX;
                    final int n6 = 0;
                    posX[n6] += 20480 + (GameEngine.cellPixelW << 7);
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 2) {
                    if (GameEngine.counterTurns >= GameEngine.goldCost) {
                        spendCounter(GameEngine.goldCost);
                        GameEngine.animState[0] = 29;
                        final int[] posY2 = GameEngine.posY;
                        final int n7 = 0;
                        posY2[n7] -= GameEngine.boxTop[GameEngine.entityType[0]];
                        GameEngine.velX[0] = GameEngine.jumpSpeed * GameEngine.kindAccel[GameEngine.entityType[0]] / 100;
                        GameEngine.velY[0] = GameEngine.kindJitter[GameEngine.entityType[0]];
                    }
                    else {
                        GameEngine.blocked = true;
                    }
                }
            }
            else if (GameEngine.animState[0] == 21) {
                if (GameEngine.aiMode[0] == 4) {
                    GameEngine.animState[0] = 31;
                    GameEngine.velX[0] = -1;
                    GameEngine.velY[0] = 0;
                    final int[] posY3 = GameEngine.posY;
                    final int n8 = 0;
                    posY3[n8] -= (GameEngine.cellH << 10) + 2;
                    final int[] posX2 = GameEngine.posX;
                    final int n9 = 0;
                    posX2[n9] -= 20480 + (GameEngine.cellPixelW << 7);
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 1) {
                    if (GameEngine.counterTurns >= GameEngine.goldCost) {
                        spendCounter(GameEngine.goldCost);
                        GameEngine.animState[0] = 28;
                        final int[] posY4 = GameEngine.posY;
                        final int n10 = 0;
                        posY4[n10] -= GameEngine.boxTop[GameEngine.entityType[0]];
                        GameEngine.velX[0] = -GameEngine.jumpSpeed * GameEngine.kindAccel[GameEngine.entityType[0]] / 100;
                        GameEngine.velY[0] = GameEngine.kindJitter[GameEngine.entityType[0]];
                    }
                    else {
                        GameEngine.blocked = true;
                    }
                }
            }
            else if (GameEngine.animState[0] == 14) {
                if (GameEngine.aiMode[0] == 4) {
                    // State 14 is held only while aiMode is 4; any other mode, including 0, enters
                    // frame 18.
                    GameEngine.animState[0] = 14;
                }
                else {
                    setEntryFrame(0, (byte)18);
                }
            }
            else if (GameEngine.animState[0] == 15) {
                if (GameEngine.aiMode[0] == 4) {
                    GameEngine.animState[0] = 15;
                }
                else {
                    setEntryFrame(0, (byte)19);
                }
            }
            stepEntity(0, true);
            // Pending mode is always cleared after the step, including the -1 set above.
            GameEngine.aiMode[0] = 0;
        }
        // attackTimer counts down to 0 and never below; at 0 the buttonPressed slot is released.
        // kindStatus must stay within 0..3 to index buttonPressed.
        GameEngine.attackTimer[0] = (short)((GameEngine.attackTimer[0] <= 0) ? 0 : (GameEngine.attackTimer[0] - 1));
        if (GameEngine.attackTimer[0] == 0 && GameEngine.buttonPressed[GameEngine.kindStatus]) {
            GameEngine.buttonPressed[GameEngine.kindStatus] = false;
        }
    }

    private static void updateSwimmingPlayer() {
        regenCounter();
        if (GameEngine.attacked[0]) {
            updateState(0);
            stepEntity(0, !GameEngine.attacked[0]);
        }
        else {
            // Even ground states are handled here and odd ones below. velX is zeroed every step,
            // so sideways motion lasts only while a direction mode keeps arriving.
            if (GameEngine.animState[0] == 40 || GameEngine.animState[0] == 0 || GameEngine.animState[0] == 2 || GameEngine.animState[0] == 30) {
                GameEngine.velX[0] = 0;
                if (GameEngine.aiMode[0] == 4) {
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 3) {
                    if (GameEngine.counterTurns >= GameEngine.goldCost) {
                        spendCounter(GameEngine.goldCost);
                        GameEngine.animState[0] = 28;
                        // Half of kindAccel sideways and 70% of kindJitter upward, e.g. kindJitter
                        // 1000 gives 700. Unlike updatePlayer, jumpSpeed is not applied.
                        GameEngine.velX[0] = -50 * GameEngine.kindAccel[GameEngine.entityType[0]] / 100;
                        GameEngine.velY[0] = 70 * GameEngine.kindJitter[GameEngine.entityType[0]] / 100;
                    }
                    else {
                        GameEngine.blocked = true;
                    }
                }
                else if (GameEngine.aiMode[0] == 1) {
                    GameEngine.velX[0] = -50 * GameEngine.moveSpeeds[GameEngine.entityType[0]] / 100;
                    GameEngine.velY[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 2) {
                    GameEngine.animState[0] = 1;
                    GameEngine.velX[0] = 0;
                    GameEngine.velY[0] = 0;
                }
            }
            else if (GameEngine.animState[0] == 41 || GameEngine.animState[0] == 1 || GameEngine.animState[0] == 3 || GameEngine.animState[0] == 31) {
                GameEngine.velX[0] = 0;
                if (GameEngine.aiMode[0] == 4) {
                    GameEngine.aiMode[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 3) {
                    if (GameEngine.counterTurns >= GameEngine.goldCost) {
                        spendCounter(GameEngine.goldCost);
                        GameEngine.animState[0] = 29;
                        GameEngine.velX[0] = 50 * GameEngine.kindAccel[GameEngine.entityType[0]] / 100;
                        GameEngine.velY[0] = 70 * GameEngine.kindJitter[GameEngine.entityType[0]] / 100;
                    }
                    else {
                        GameEngine.blocked = true;
                    }
                }
                else if (GameEngine.aiMode[0] == 1) {
                    GameEngine.animState[0] = 0;
                    GameEngine.velX[0] = 0;
                    GameEngine.velY[0] = 0;
                }
                else if (GameEngine.aiMode[0] == 2) {
                    GameEngine.velX[0] = 50 * GameEngine.moveSpeeds[GameEngine.entityType[0]] / 100;
                    GameEngine.velY[0] = 0;
                }
            }
            else if (GameEngine.animState[0] == 20 && GameEngine.aiMode[0] == 4) {
                GameEngine.animState[0] = 30;
                GameEngine.velX[0] = 1;
                GameEngine.velY[0] = 0;
                final int[] posY5 = GameEngine.posY;
                final int n = 0;
                posY5[n] -= (GameEngine.cellH << 10) + 2;
                final int[] posX3 = GameEngine.posX;
                final int n2 = 0;
                posX3[n2] += 20480 + (GameEngine.cellPixelW << 7);
                GameEngine.aiMode[0] = 0;
            }
            else if (GameEngine.animState[0] == 21 && GameEngine.aiMode[0] == 4) {
                GameEngine.animState[0] = 31;
                GameEngine.velX[0] = -1;
                GameEngine.velY[0] = 0;
                final int[] posY6 = GameEngine.posY;
                final int n3 = 0;
                posY6[n3] -= (GameEngine.cellH << 10) + 2;
                final int[] posX4 = GameEngine.posX;
                final int n4 = 0;
                posX4[n4] -= 20480 + (GameEngine.cellPixelW << 7);
                GameEngine.aiMode[0] = 0;
            }
            if (GameEngine.animState[0] != 29 && GameEngine.animState[0] != 28) {
                // Every state except 28 and 29 gets a fixed -1228 units, about 1.2 pixels
                // (1228/1024), each step.
                GameEngine.velY[0] = -1228;
            }
            // Second argument is true only in states 28 and 29.
            stepEntity(0, GameEngine.animState[0] == 29 || GameEngine.animState[0] == 28);
            // After moving, state 31 becomes 3 on mode 2 and state 30 becomes 2 on mode 1.
            if (GameEngine.animState[0] == 31) {
                if (GameEngine.aiMode[0] == 2) {
                    GameEngine.animState[0] = 3;
                }
            }
            else if (GameEngine.animState[0] == 30 && GameEngine.aiMode[0] == 1) {
                GameEngine.animState[0] = 2;
            }
            GameEngine.aiMode[0] = 0;
        }
        GameEngine.attackTimer[0] = (short)((GameEngine.attackTimer[0] <= 0) ? 0 : (GameEngine.attackTimer[0] - 1));
        if (GameEngine.attackTimer[0] == 0 && GameEngine.buttonPressed[GameEngine.kindStatus]) {
            GameEngine.buttonPressed[GameEngine.kindStatus] = false;
        }
    }

    private static void toggleArmor(final int n) {
        // armorSet flips between 0 and 1. The entry frame follows animState parity: even gives 38
        // or 36, odd gives 39 or 37.
        GameEngine.armorSet = (byte)((GameEngine.armorSet == 0) ? 1 : 0);
        int n2;
        if ((GameEngine.animState[n] & 0x1) == 0x0) {
            n2 = ((GameEngine.armorSet == 0) ? 38 : 36);
        }
        else {
            n2 = ((GameEngine.armorSet == 0) ? 39 : 37);
        }
        setEntryFrame(n, (byte)n2);
    }

    private static void trySpecial(final int n, final int n2, final byte b) {
        // b is bonusLevel (0..3). keyStates[b] picks one of 5 costs in buttonRects and so must
        // stay within 0..4. abilityIds holds two ids per key state, chosen by the parity of n2.
        if (GameEngine.counterTurns >= GameEngine.buttonRects[b][GameEngine.keyStates[b]]) {
            spendCounter(GameEngine.buttonRects[b][GameEngine.keyStates[b]]);
            setAnimation(n, (byte)((n2 & 0x1) == 0x0 ? 12 : 13), (byte)GameEngine.abilityIds[b][2 * GameEngine.keyStates[b] + (n2 & 0x1)]);
        }
        else {
            GameEngine.blocked = true;
        }
    }

    /**
     * Entity 0 uses tile collision. Types 9 and 5 never block, and other entities block only while
     * alive.
     */
    private static boolean tileBlocked(int n, final int n2, final int n3, final int n4, final int n5) {
        if (n == 0) {
            return handleTileCollision(n, n2, n3, n4, n5);
        }
        if (GameEngine.entityType[n] == 9 || GameEngine.entityType[n] == 5) {
            return false;
        }
        if (GameEngine.hitPoints[n] > 0) {
            return checkLandingState(n, n2, n4, n5);
        }
        return false;
    }

    static {
        GameEngine.arenaCarriedHealth = 0;
        GameEngine.busy = false;
        GameEngine.minCameraSpeedX = GameEngine.fieldWidth / 10;
        GameEngine.minCameraSpeedY = GameEngine.heightFixed / 10;
        GameEngine.bgTint = new short[4];
        GameEngine.jumpSpeed = 100;
        GameEngine.alarmRaised = false;
        GameEngine.alarmTimer = 0;
        // Index 3 is the last slot of buttonPressed.
        GameEngine.kindStatus = 3;
        // Four entries each, one per bonusLevel value.
        GameEngine.keyStates = new byte[4];
        GameEngine.armorSet = 0;
        GameEngine.buttonRects = new short[4][5];
        GameEngine.abilityIds = new short[4][10];
        GameEngine.blocked = false;
        GameEngine.buttonPressed = new boolean[4];
        GameEngine.countdown = 0;
        GameEngine.pendingCount = 0;
    }


    // random engine

    

    
    
    
    
    private static boolean handleTileCollision(int id, int dx, int dy, int xPos, int yPos) {
        int head  = boxTop[entityType[id]];
        int foot  = boxBottom[entityType[id]];
        int left  = boxLeft[entityType[id]];
        int right = boxRight[entityType[id]];
        // Animations 22 to 25 halve the head extent, for example 24 becomes 12, which also shrinks
        // the rows copied below.
        if (animState[id]==22 || animState[id]==24) {
            head = boxTop[entityType[id]] / 2;    
        } else if (animState[id]==23 || animState[id]==25) {
            head = boxTop[entityType[id]] / 2;
        }    
        // One tile of margin on each side of the hit box lets neighbour patterns be tested; for
        // example, xPos 100, left 8, right 8 and tileWidth 16 give colLeft 4, colRight 7 and cols
        // 4.
        int colLeft   = (xPos - left)  / tileWidth  - 1;
        int colRight  = (xPos + right) / tileWidth  + 1;
        int rowBottom = (yPos + head)  / tileHeight + 1;
        int rowTop    = (yPos - foot)  / tileHeight - 1;
        // pixelCol is the grid column holding xPos and pixelRow the sub-row holding yPos; with the
        // numbers above pixelCol is 100 / 16 - 4 = 2.
        int pixelCol  = xPos / tileWidth - colLeft;
        int pixelRow  = (4 * yPos) / tileHeight - (4 * rowTop);
        int cols = colRight - colLeft + 1;
        int rows = rowBottom - rowTop + 1;
        // copy the surrounding tiles into the local grid, four sub-rows per tile
        for (int r = 0; r < rows; r++) {
            // Indices can be negative in the margin at the top or left of the map. Java division
            // truncates toward zero, so -1 / cellHeight2 gives chunk 0 with local index -1, which
            // the localRow and localCol checks reject.
            int chunkRow = (rowTop + r) / cellHeight2;
            int localRow = (rowTop + r) - (chunkRow * cellHeight2);
            for (int c = 0; c < cols; c++) {
                int chunkCol = (colLeft + c) / cellWidth2;
                int localCol = (colLeft + c) - (chunkCol * cellWidth2);
                if (chunkCol >= 0 && chunkCol < chunkCols && chunkRow >= 0 && chunkRow < mapRows && localCol >= 0 && localRow >= 0) {
                    // chunkIndex holds 1-based chunk numbers; 0 means no chunk, which gives -1 and
                    // an all-free tile.
                    int idx = chunkIndex[chunkCol][chunkRow] - 1;
                    if (idx != -1) {
                        collisionGrid[c][4 * r]     = chunkCollision[idx][localCol][4 * localRow];
                        collisionGrid[c][4 * r + 1] = chunkCollision[idx][localCol][4 * localRow + 1];
                        collisionGrid[c][4 * r + 2] = chunkCollision[idx][localCol][4 * localRow + 2];
                        collisionGrid[c][4 * r + 3] = chunkCollision[idx][localCol][4 * localRow + 3];
                        continue;
                    }
                } 
                // Cells outside the map or in an empty chunk are cleared to free, so the grid
                // keeps nothing from an earlier check.
                collisionGrid[c][4 * r]     = false;
                collisionGrid[c][4 * r + 1] = false;
                collisionGrid[c][4 * r + 2] = false;
                collisionGrid[c][4 * r + 3] = false;
            }

        }
        // Starting at sub-row 3 or more keeps the y - 3 lookups in range; rows 5 gives 4 * 3 - 2 =
        // 10. The loops end before 4 * rows - 1, so y + 1 stays in range too.
        int yHi = Math.max(3, 4 * (rows - 2) - 2);
        if ((animState[id] == 29) || (animState[id] == 31)) {
            // Only the column just left of the right margin is scanned, since the loop ends at
            // cols - 2.
            int xZero = Math.max(0, cols - 2);
            for (int x = xZero; x < cols - 1; x++) {
                for (int y = yHi; y < 4 * rows - 1; y++) {
                    // A right-hand ledge: four free sub-rows in column x up to y, solid at (x + 1,
                    // y), and free under both at y + 1.
                    if (!collisionGrid[x][y - 3] && !collisionGrid[x][y - 2] && !collisionGrid[x][y - 1] && !collisionGrid[x][y] && collisionGrid[x + 1][y] && !collisionGrid[x][y + 1] && !collisionGrid[x + 1][y + 1]) {
                        if (velX[id] >= 0) {
                            if (rectsOverlap(xPos, yPos, head + tileHeight / 8, head - tileHeight / 2, right + tileWidth / 8, 0, (colLeft + x + 1) * tileWidth, ((4 * rowTop + y + 1) * tileHeight) / 4, 0, -tileHeight / 8, tileWidth, 0)) {
                                if (!collidesWithTrap((colLeft + x + 1) * tileWidth, ((4 * rowTop + y + 0) * tileHeight) / 4, head  , -foot, right, -left)) {
                                    velX[id] = 0;
                                    velY[id] = 0;
                                    // Snaps to the ledge corner, the left edge of column x + 1 and
                                    // the lower boundary of sub-row y; this applies only while
                                    // velX is zero or positive.
                                    posY[id] = ((4 * rowTop + y + 1) * tileHeight) / 4;
                                    posX[id] = (colLeft + x + 1) * tileWidth;
                                    setEntryFrame(id, (byte) 35);
                                    aiMode[id] = 0;
                                    return true;
                                }
                                // A trap at the ledge still ends the check with true, but position
                                // and velocity stay as they were.
                                return true;
                            }
                        }
                    }
                }
            }
        }
        if ((animState[id] == 28) || (animState[id] == 30)) {
            int xZero = 0;
            // Mirror of the ledge test on the left side; only column 0, the left margin, can hold
            // the ledge, and only while velX is zero or negative.
            for (int x = xZero; x < 1  ; x++) {
                for (int y = yHi; y < 4 * rows - 1; y++) {
                    if (!collisionGrid[x + 1][y - 3] && !collisionGrid[x + 1][y - 2] && !collisionGrid[x + 1][y - 1] && collisionGrid[x][y] && !collisionGrid[x + 1][y] && !collisionGrid[x][y + 1] && !collisionGrid[x + 1][y + 1]) {
                        if (velX[id] <= 0) {
                            if (rectsOverlap(xPos, yPos, head + tileHeight / 8, head - tileHeight / 2, 0, -left - tileWidth / 8, (colLeft + x + 1) * tileWidth, ((4 * rowTop + y + 1) * tileHeight) / 4, 0, -tileHeight / 8, 0, -tileWidth)) {
                                if (!collidesWithTrap((colLeft + x + 1) * tileWidth, ((4 * rowTop + y + 0) * tileHeight) / 4, head  , -foot, right, -left)) {
                                    velX[id] = 0;
                                    velY[id] = 0;
                                    posY[id] = ((4 * rowTop + y + 1) * tileHeight) / 4;
                                    posX[id] = (colLeft + x + 1) * tileWidth;
                                    setEntryFrame(id, (byte) 34);
                                    aiMode[id] = 0;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        if ((animState[id] == 29) || (animState[id] == 31)) {
            // Column reached 5 units past the right edge of the box, and the sub-row just below
            // the one holding yPos.
            int x = (xPos + boxRight[entityType[id]] + 5) / tileWidth  - colLeft;
            int y =((4 * yPos))  / tileHeight - (4 * rowTop) + 1;
            if ((collisionGrid[x][y])) {
                if (aiMode[id] == 1) {
                    // The turn is paid for only when counterTurns covers goldCost; otherwise
                    // blocked is set and the remaining checks still run.
                    if (counterTurns >= goldCost) {
                        spendCounter(goldCost);
                        setEntryFrame(id, (byte) 46);
                        aiMode[id] = 0;
                        return true;
                    }
                    blocked = true;
                }
            }
        }
        if ((animState[id] == 28) || (animState[id] == 30)) {
            int x = (xPos - boxLeft[entityType[id]] - 5) / tileWidth  - colLeft;
            int y =((4 * yPos))  / tileHeight - (4 * rowTop) + 1;
            if ((collisionGrid[x][y])) {
                if (aiMode[id] == 2) {
                    if (counterTurns >= goldCost) {
                        spendCounter(goldCost);
                        setEntryFrame(id, (byte) 47);
                        aiMode[id] = 0;
                        return true;
                    }
                    blocked = true;
                }
            }
        }
        // Mode 3 while hanging in 20 or 21 tries to let go: the actor drops only if the two
        // sub-rows under it are free and no present dynamic object overlaps the spot it would fall
        // through.
        if (aiMode[id] == 3) {
            if (animState[id] == 20 || animState[id] == 21) {
                int x = 0, y = pixelRow + 1;
                if (animState[id] == 21) {
                    x = pixelCol;
                    if (!collisionGrid[x][y] && !collisionGrid[x][y + 1]) {
                        int checkx = posX[id] + left;
                        int checky = posY[id] + 3 * head / 2;
                        for (int i = 0; i < objCount; i++) {
                            if (objectLife[i] > 0) {
                                if (rectsOverlap(checkx, checky, head, -foot, right, -left, enemyX[i], enemyY[i] , tileHeight / 2, -tileHeight / 2, tileWidth / 3, -tileWidth / 3)) {
                                    // Returning true here keeps aiMode 3, so the drop is tried
                                    // again on the next check.
                                    return true;
                                }
                            }
                        }
                        setEntryFrame(id, (byte) 27);
                        aiMode[id] = 0;
                        actionCounter = 0;
                        return false;
                    }
                } else {
                    x = pixelCol - 1;
                    if (!collisionGrid[x][y] && !collisionGrid[x][y + 1]) {
                        int checkx = posX[id] - left;
                        int checky = posY[id] + 3 * head / 2;
                        for (int i = 0; i < objCount; i++) {
                            if (objectLife[i] > 0) {
                                if (rectsOverlap(checkx, checky, head, -foot, right, -left, enemyX[i], enemyY[i] , tileHeight / 2, -tileHeight / 2, tileWidth / 3, -tileWidth / 3)) {
                                    return true;
                                }
                            }
                        }
                        setEntryFrame(id, (byte) 26);
                        aiMode[id] = 0; 
                        actionCounter = 0;
                        return false;
                    }
                }
                // Solid ground below cancels the request; mode and counter are reset without a
                // drop.
                aiMode[id] = 0; 
                actionCounter = 0;
                return false;
            }
        }
        // Edge grab on the left: solid sub-row y - 1 in column x with free space under it, and
        // column x + 1 free from y - 4 to y + 2. The y range 4 to 4 * rows - 7 keeps those lookups
        // in the grid.
        if (animState[id] == 23 || animState[id] == 25 || animState[id] == 1 || animState[id] == 0) {
            for (int x = 0; x < cols - 1; x++) {
                for (int y = 4; y < 4 * rows - 6; y++) {
                    if (collisionGrid[x][y - 1] && !collisionGrid[x    ][y] && !collisionGrid[x    ][y + 1] && !collisionGrid[x    ][y + 2]
                                           && !collisionGrid[x + 1][y + 2] && !collisionGrid[x + 1][y + 1]
                                           && !collisionGrid[x + 1][y ] && !collisionGrid[x + 1][y - 1]
                                           && !collisionGrid[x + 1][y - 2] && !collisionGrid[x + 1][y - 3] && !collisionGrid[x + 1][y - 4]) {
                        if (rectsOverlap(xPos, yPos, head  , -foot, right, -left, (colLeft + x + 1) * tileWidth, ((4 * rowTop + y + 1) * tileHeight) / 4, 0, -tileHeight/ 4, tileWidth, tileWidth  / 2)){
                            if (!collidesWithTrap((colLeft + x + 1) * tileWidth, ((4 * rowTop + y    ) * tileHeight) / 4, head  , -foot, right, -left)) {
                                animState[id] = 20;
                                velX[id] = 0;
                                velY[id] = 0;
                                posY[id] = ((4 * rowTop + y    ) * tileHeight) / 4;
                                posX[id] = (colLeft + x + 1) * tileWidth;
                                actionCounter = 0;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Mirror for an edge in column x + 1, ending in animation 21; both cases snap to the left
        // edge of column x + 1.
        if (animState[id] == 22 || animState[id] == 24 || animState[id] == 0 || animState[id] == 1) {
            for (int x = 0; x < cols - 1; x++) {
                for (int y = 4; y < 4 * rows - 6; y++) {
                    if (collisionGrid[x + 1][y - 1] && !collisionGrid[x + 1][y] && !collisionGrid[x + 1][y + 1] && !collisionGrid[x + 1][y + 2]
                                           && !collisionGrid[x    ][y + 2] && !collisionGrid[x    ][y + 1]
                                           && !collisionGrid[x    ][y ] && !collisionGrid[x    ][y - 1]
                                           && !collisionGrid[x    ][y - 2] && !collisionGrid[x    ][y - 3] && !collisionGrid[x    ][y - 4]) {
                        if (rectsOverlap(xPos, yPos, head  , -foot, right, -left, (colLeft + x) * tileWidth, ((4 * rowTop + y + 1) * tileHeight) / 4, 0, -tileHeight / 4, tileWidth / 2, 0)){
                            if (!collidesWithTrap((colLeft + x + 1) * tileWidth, ((4 * rowTop + y    ) * tileHeight) / 4, head, -foot, right, -left)) {
                                animState[id] = 21;
                                velX[id] = 0;
                                velY[id] = 0;
                                posY[id] = ((4 * rowTop + y    ) * tileHeight) / 4;
                                posX[id] = (colLeft + x + 1) * tileWidth;
                                actionCounter = 0;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Builds the same local grid as handleTileCollision, then turns the actor at obstacles, starts
     * attacks and turns it to face nearby actors. Every path returns false; the effect lies only
     * in the state arrays.
     */
    private static boolean checkLandingState(int id, int ownerId, int xPos, int yPos) {
        int head  = boxTop[entityType[id]];
        int foot  = boxBottom[entityType[id]];
        int left  = boxLeft[entityType[id]];
        int right = boxRight[entityType[id]];
        int result = 0, other;
        int colLeft  = (xPos - left) / tileWidth - 1;
        int colRight = (xPos + right) / tileWidth + 1;
        int rowBottom = (yPos + head)  / tileHeight + 1;
        int rowTop    = (yPos - foot) / tileHeight - 1;

        int cols = colRight - colLeft + 1;
        int rows = rowBottom - rowTop + 1;
        for (int r = 0; r < rows; r++) {
            int chunkRow = (rowTop + r) / cellHeight2;
            int localRow = (rowTop + r) - (chunkRow * cellHeight2);
            for (int c = 0; c < cols; c++) {
                int chunkCol = (colLeft + c) / cellWidth2;
                int localCol = (colLeft + c) - (chunkCol * cellWidth2);
                if (chunkCol >= 0 && chunkCol < chunkCols && chunkRow >= 0 && chunkRow < mapRows && localCol >= 0 && localRow >= 0) {
                    int idx = chunkIndex[chunkCol][chunkRow] - 1;
                    if (idx != -1) {
                        collisionGrid[c][4 * r]     = chunkCollision[idx][localCol][4 * localRow];
                        collisionGrid[c][4 * r + 1] = chunkCollision[idx][localCol][4 * localRow + 1];
                        collisionGrid[c][4 * r + 2] = chunkCollision[idx][localCol][4 * localRow + 2];
                        collisionGrid[c][4 * r + 3] = chunkCollision[idx][localCol][4 * localRow + 3];
                        continue;
                    }
                } 
                collisionGrid[c][4 * r]     = false;
                collisionGrid[c][4 * r + 1] = false;
                collisionGrid[c][4 * r + 2] = false;
                collisionGrid[c][4 * r + 3] = false;
            }
        }
        // Sub-rows here are tileHeight / 4 high, which matches the (4 * y) / tileHeight rows of
        // handleTileCollision only when tileHeight is a multiple of 4; for example, tileHeight 18
        // and y 36 give 9 here and 8 there.
        int pixelRow1 = (yPos - foot) / (tileHeight / 4)  - 4 * rowTop;
        int pixelRow  = (yPos + head) / (tileHeight / 4)  - 4 * rowTop;
        int pixelCol1 = (xPos - left) / tileWidth  - colLeft;
        int pixelCol  = (xPos + right)  / tileWidth  - colLeft;

        // turn back when the terrain blocks the way ahead
        if (animState[id] == 23 || animState[id] == 25 || animState[id] == 1 || animState[id] == 3) {
            for (int x = pixelCol1; x < pixelCol; x++) {
                for (int y = pixelRow1 + 1; y < pixelRow + 1; y++) {
                    // Three cases reverse the actor: any type but 8 at a solid cell in sub-row
                    // pixelRow1 whose next column is free there; a solid cell at pixelRow1 whose
                    // next column is solid at any sub-row of the box; and type 8 when the last
                    // column is solid at pixelRow1 but the one before it is free.
                    if ((collisionGrid[x    ][pixelRow1] && !collisionGrid[x + 1][pixelRow1] && (entityType[id] != 8)) || (collisionGrid[x    ][pixelRow1] && collisionGrid[x + 1][y]) || (!collisionGrid[pixelCol - 1][pixelRow1] && collisionGrid[pixelCol][pixelRow1] && (entityType[id] == 8))){
                        {
                            aiMode[id] = 1;
                            animState[id] = 0;
                            velX[id] = 0;
                            velY[id] = 0;
                            // A running countdown is kept; 10 is set only once the timer has run
                            // out.
                            if(attackTimer[id] <= 0)
                                attackTimer[id] = 10;
                            return false;
                        }
                    }
                }
            }
        }
        if ((animState[id] == 22 || animState[id] == 24 || animState[id]==0 || animState[id]==2)) {
            for (int x = pixelCol1 + 1; x < pixelCol + 1; x++) {
                for (int y = pixelRow1 + 1; y < pixelRow + 1; y++) {
                    if ((collisionGrid[x    ][pixelRow1] && !collisionGrid[x - 1][pixelRow1] && (entityType[id] != 8))|| (collisionGrid[x   ][pixelRow1] && collisionGrid[x - 1][y])|| (!collisionGrid[pixelCol1 + 1][pixelRow1] && collisionGrid[pixelCol1][pixelRow1] && (entityType[id] == 8))){
                        {
                            aiMode[id] = 2;    
                            animState[id] = 1;
                            velX[id] = 0;
                            velY[id] = 0;
                            if(attackTimer[id] <= 0)
                                attackTimer[id] = 10;
                            return false;
                        }
                    }
                }
            }
        }
        // Attacks start only in mode 5 with the timer at zero, while standing in animation 0 or 1.
        // Mode -1 afterwards stops a repeat until mode 5 is set again.
        if (aiMode[id] == 5 && attackTimer[id] == 0) {
            if (animState[id] == 0) {
                velX[id] = 0;              
                velY[id] = 0;
                if (entityType[id] == 1) {
                    // Math.abs is applied after % 100, so the draw is always 0 to 99, even for
                    // negative values; for example, nextInt() of -37 gives -37 % 100 = -37 and
                    // then 37, which picks the first attack under the 50 threshold.
                    result = (byte) (Math.abs(random.nextInt() % 100) < 50 ? 0 : 3);
                    setAnimation(id, (byte) 12, (byte) result);
                    attackTimer[id] = (short) frameTable[entityType[id]][result];  
                } else if (entityType[id] == 4) {
                    result = (byte) (Math.abs(random.nextInt() % 100) < 50 ? 0 : 2);
                    setAnimation(id, (byte) 12, (byte) result);
                    attackTimer[id] = (short) frameTable[entityType[id]][result];  
                } else if (entityType[id] == 3 || entityType[id] == 10) {
                    result = (byte) (Math.abs(random.nextInt() % 100) < 75 ? 0 : 1);
                    if (result == 0)  {
                        setAnimation(id,(byte) 12, (byte) 0); 
                    } else {
                        setEntryFrame(id, (byte) 14);
                    }
                    // Types 3 and 10 take the delay from entry 0 even when entry frame 14 is
                    // chosen.
                    attackTimer[id] = (short) frameTable[entityType[id]][0];  
                } else {
                    setAnimation(id,(byte) 12, (byte) 0); 
                    attackTimer[id] = (short) frameTable[entityType[id]][0];  
                }
                aiMode[id] = -1;
                return false;
            } else if (animState[id] == 1) {
                velX[id] = 0;              
                velY[id] = 0;
                if (entityType[id] == 1) {
                    result = (byte) (Math.abs(random.nextInt() % 100) < 50 ? 1 : 4);
                    setAnimation(id, (byte) 13, (byte) result);
                    attackTimer[id] = (short) frameTable[entityType[id]][result];  
                } else if (entityType[id] == 4) {
                    result = (byte) (Math.abs(random.nextInt() % 100) < 50 ? 1 : 3);
                    setAnimation(id, (byte) 13, (byte) result);
                    attackTimer[id] = (short) frameTable[entityType[id]][result];  
                } else if (entityType[id] == 3 || entityType[id] == 10) {
                    result = (byte) (Math.abs(random.nextInt() % 100) < 75 ? 0 : 1);
                    if (result == 0)  {
                        setAnimation(id, (byte) 13, (byte) 1); 
                    } else {
                        setEntryFrame(id, (byte) 15);
                    }
                    // Entry 1 gives the delay for either choice.
                    attackTimer[id] = (short) frameTable[entityType[id]][1];  
                } else {
                    setAnimation(id, (byte) 13, (byte) 1); 
                    attackTimer[id] = (short) frameTable[entityType[id]][1];  
                }
                aiMode[id] = -1;
                return false;
            }
        }
        // Actor 0, type 8, dead or inactive actors and the actor itself are skipped.
        for (other = 0; other < entityCount; other++) {
            if (hitPoints[other] > 0 && entityActive[other] && entityType[other] != 8 && other != 0 && other != id) {
                // Near means strictly within two thirds of a tile across and one tile up or down.
                // The first such actor in index order ends the loop whether or not a turn happens.
                if (xPos - posX[other] < 2 * tileWidth / 3 && xPos - posX[other] > -2 * tileWidth / 3 && yPos - posY[other] < tileHeight && yPos - posY[other] > -tileHeight) {
                    if ((xPos) > (posX[other])) {
                        // Bit 0 of the animation gives the facing; the actor on the right turns to
                        // animation 1 only when its animation is even and the other's odd.
                        if (((animState[id] & 1) == 0) && !((animState[other] & 1) == 0)) {
                            aiMode[id] = 2;    
                            animState[id] = 1;
                            velX[id] = 0;
                            velY[id] = 0;
                        }
                        return false;
                    } else {
                        if ((!((animState[id] & 1) == 0) && ((animState[other] & 1) == 0))) {
                            aiMode[id] = 1;    
                            animState[id] = 0;
                            velX[id] = 0;
                            velY[id] = 0;
                        }
                        return false;
                    }   
                }
            }
        }
        return false;
    }
    
    //game logic
    private static void updateTriggers() {
        // The game logic here is only the trigger checks.
        checkTriggers();
        return;
    }
    // handle dynamic objects behaviour
    private static void collectOrPushObject(int obj) {
        // objectLife above zero marks an object still present; setting it to 0 makes each
        // collectible count only once.
        if (objectLife[obj] > 0) {
            if (enemyType[obj] == 11) {
                objectLife[obj] = 0;
                // Types 11, 12 and 13 fill slots idxA, idxB and idxC of collected.
                collected[idxA] = 1;
                selectAction(8);
                nextSceneId = 73;
            } else if (enemyType[obj] == 12) {
                objectLife[obj] = 0;
                collected[idxB] = 1;
                selectAction(8);
                nextSceneId = 73;
            } else if (enemyType[obj] == 13) {
                objectLife[obj] = 0;
                collected[idxC] = 1;
                selectAction(8);
                nextSceneId = 73;
            } else {
                if (enemyType[obj] == 0) {
                    // Type 0 pushes actor 0 40960 units back to the side it came from.
                    if (posX[0] < enemyX[obj]) posX[0] = enemyX[obj] - 40960;                    
                    else                      posX[0] = enemyX[obj] + 40960;                            
                } else if (enemyType[obj] == 1) {
                    // The sign follows actor 0's side: +40960 when actor 0 is to the left of the
                    // object, -40960 otherwise.
                    if (posX[0] < enemyX[obj]) objectVelocityX[obj] =  40960;
                    else                      objectVelocityX[obj] = -40960;
                }
                // Only objects that are not collectibles reach moveObject.
                moveObject(obj, true);
            }
        }
    }
    
    

    /**
     * Static fields initialize in textual order, so screenWidth must stay above this line and
     * fieldWidth above cullLeft, or they read 0. The null cast compiles to a plain static read and
     * cannot throw. cullLeft works out to (-2 * 360448) / 3 = -240298, truncated toward zero.
     */
 //Размер видимого экрана, умноженный на 1024
    




    
    /**
     * Only type 5 entities are handled here. Each spans slots idx..idx+3, so entityCount must
     * cover idx+3.
     */
    private static void updateBeastArms() {
        int idx;
        for (idx = 0; idx < entityCount; ++idx) {
            int relX;
            // attackTimer is clamped at 0 below, so the -10 bound only drops entities whose timer
            // was set under -9 elsewhere.
            if (attackTimer[idx] > -10 && entityType[idx] == 5 && idx != activeIndex) {
                // A dead entity in state 0 or 1 shakes apart. Every one of the four slots gets
                // horizontal jitter, but only slots that are themselves type 5 rise by 1/8 of a
                // tile per frame.
                if (hitPoints[idx] <= 0 && (animState[idx] == 0 || animState[idx] == 1)) {
                    for (int j = idx; j < idx + 4; ++j) {
                        if (entityType[j] == 5) {
                            posY[j] -= 5 * tileHeight / 40;
                        }
                        // nextInt() % 20 keeps the sign of nextInt(), giving -19..19, so each slot
                        // moves up to 19% of a tile width either way.
                        posX[j] += random.nextInt() % 20 * tileWidth / 100;
                    }
                } else {
                    // Arithmetic shift converts fixed point to pixels and rounds toward negative
                    // infinity, e.g. 2048 >> 10 = 2 and -1 >> 10 = -1.
                    relX = posX[idx] - posX[0] >> 10;
                    // Counts down once per frame and stops at 0. The trigger tests below wait for
                    // exactly 0.
                    attackTimer[idx] = attackTimer[idx] <= 0 ? (short) 0 : (short) (attackTimer[idx] - 1);
                    if (animState[idx] == 0 || animState[idx] == 1) {
                        // The trigger fires only while the player is less than one cell away
                        // horizontally and actionStep is 0 or 1.
                        if (actionStep <= 1 && relX < cellPixelW && relX > -cellPixelW && attackTimer[idx] == 0) {
                            entityActive[idx] = true;
                            if (animState[idx] == 0) {
                                velX[idx] = 0;
                                velY[idx] = 0;
                                setAnimation(idx, (byte) 12, (byte) 0);
                                aiMode[idx] = -1;
                            } else if (animState[idx] == 1) {
                                velX[idx] = 0;
                                velY[idx] = 0;
                                setAnimation(idx, (byte) 13, (byte) 1);
                                aiMode[idx] = -1;
                            }
                        } else {
                            // Each of nextInt() % 5 is in -4..4, and 3072 / 4 = 768 per unit, so
                            // idle drift is at most 3072 (3 pixels) per axis per frame.
                            int velx = random.nextInt() % 5;
                            int vely = random.nextInt() % 5;
                            posX[idx] += velx * 3072 / 4;
                            posY[idx] += vely * 3072 / 4;
                        }
                    } else if (animState[idx] == 2 || animState[idx] == 3) {
                        // States 2 and 3 are the active counterparts of 0 and 1. When the timer
                        // runs out they go inactive and return to the matching idle state.
                        if (attackTimer[idx] == 0) {
                            entityActive[idx] = false;
                            if (animState[idx] == 2) {
                                velX[idx] = 0;
                                velY[idx] = 0;
                                setAnimation(idx, (byte) 12, (byte) 2);
                                aiMode[idx] = -1;
                            } else if (animState[idx] == 3) {
                                velX[idx] = 0;
                                velY[idx] = 0;
                                setAnimation(idx, (byte) 13, (byte) 3);
                                aiMode[idx] = -1;
                            }
                        }
                    }

                    // Collision with the player is checked only while the entity is active. States
                    // 2/12 and 3/13 pass different third arguments.
                    if (actionStep < 2 && entityActive[idx]) {
                        if (animState[idx] == 2 || animState[idx] == 12) {
                            resolveEntityCollision(0, idx, 2, 90);
                        } else if (animState[idx] == 3 || animState[idx] == 13) {
                            resolveEntityCollision(0, idx, 1, 90);
                        }
                    }

                    // Runs for every living type 5 entity that is not excluded above, so the four
                    // slots stay in formation even while drifting.
                    alignLimbs(idx);
                }
            }

            // Сущность типа 5 занимает четыре слота подряд
            if (entityType[idx] == 5) {
                // Together with the loop's ++idx this steps over the whole four-slot group.
                idx += 3;
            }
        }
    }

    // Подтягивает первый слот к четвёртому и выравнивает между ними два средних
    private static void alignLimbs(int idx) {
        // Each bound moves slot idx by at most 3072 per call, so a displaced head returns to its
        // band over several frames. State 0 keeps it between 5/2 and 1/2 tile left of slot idx+3.
        if (animState[idx] == 0) {
            if (posX[idx] < posX[idx + 3] - 5 * tileWidth / 2) {
                posX[idx] += 3072;
            }

            if (posX[idx] > posX[idx + 3] - tileWidth / 2) {
                posX[idx] -= 3072;
            }

            // 2 * tileHeight / 2 is one tile, so the vertical band is half a tile to one tile
            // below slot idx+3.
            if (posY[idx] < posY[idx + 3] + tileHeight / 2) {
                posY[idx] += 3072;
            }

            if (posY[idx] > posY[idx + 3] + 2 * tileHeight / 2) {
                posY[idx] -= 3072;
            }
        }

        // Mirror of state 0: the band lies 1/2 to 5/2 tiles right of slot idx+3.
        if (animState[idx] == 1) {
            if (posX[idx] > posX[idx + 3] + 5 * tileWidth / 2) {
                posX[idx] -= 3072;
            }

            if (posX[idx] < posX[idx + 3] + tileWidth / 2) {
                posX[idx] += 3072;
            }

            if (posY[idx] < posY[idx + 3] + tileHeight / 2) {
                posY[idx] += 3072;
            }

            if (posY[idx] > posY[idx + 3] + 2 * tileHeight / 2) {
                posY[idx] -= 3072;
            }
        }

        // Parity also covers states 12 and 13. Slot idx+2 is set before idx+1 because idx+1 is the
        // midpoint of idx and idx+2. Likewise posY[idx+1] must come before posY[idx+2]. Example:
        // x3 = 0, tileWidth = 1000, x0 = -2000 gives x2 = max(1000, 0) = 1000 and x1 = -500.
        if ((animState[idx] & 1) == 0) {
            posX[idx + 2] = Math.max(posX[idx + 3] + tileWidth,
                    posX[idx] + 2 * tileWidth);
            posX[idx + 1] = (posX[idx + 2] + posX[idx]) / 2;
            posY[idx + 1] = Math.max(posY[idx + 3] + tileHeight,
                    posY[idx] + tileHeight / 2);
            posY[idx + 2] = (posY[idx + 1] + posY[idx + 3]) / 2;
        }

        // Odd states use min and negative offsets, so the middle slots fall on the other side of
        // slot idx+3.
        if ((animState[idx] & 1) != 0) {
            posX[idx + 2] = Math.min(posX[idx + 3] - tileWidth,
                    posX[idx] - 2 * tileWidth);
            posX[idx + 1] = (posX[idx + 2] + posX[idx]) / 2;
            posY[idx + 1] = Math.max(posY[idx + 3] + tileHeight,
                    posY[idx] + tileHeight / 2);
            posY[idx + 2] = (posY[idx + 1] + posY[idx + 3]) / 2;
        }

    }

    /**
     * The water zone check runs only on levels 9 and 10, ahead of all entity updates.
     */
    private static void updateAi() {
        if (level == 9 || level == 10) {
            killEntitiesInWater();
        }

        updateBeastArms();
        // && binds tighter than ||, so lastState 0 alone is enough. The state 34 and actionStep
        // tests apply only when lastState is 1.
        if (lastState != 1 || state != 31) {
            if (lastState == 0 || lastState == 1 && state == 34
                    && actionStep <= 1) {
                int idx;
                int dZ;
                int relX;
                // First pass: decide facing (animState) and intent (aiMode) for each entity.
                for (idx = 1; idx < entityCount; ++idx) {
                    if (hitPoints[idx] > 0) {
                        // States 10 and 11 wait for the timer, then return to idle facing, with 11
                        // giving 1 and 10 giving 0.
                        if (animState[idx] != 11 && animState[idx] != 10) {
                            // Entities in states 4..7 or 28..31 get aiMode -1 and no new decision
                            // this frame.
                            if (animState[idx] != 7 && animState[idx] != 6
                                    && animState[idx] != 5
                                    && animState[idx] != 4
                                    && animState[idx] != 29
                                    && animState[idx] != 28
                                    && animState[idx] != 31
                                    && animState[idx] != 30) {
                                // Type 8 re-decides every frame, whatever its aiMode. Other types
                                // decide only when aiMode is 0 or below.
                                if ((aiMode[idx] <= 0
                                        || entityType[idx] == 8)
                                        && !attacked[idx]) {
                                    if (entityType[idx] == 8
                                            && (animState[idx] == 0
                                            || animState[idx] == 1
                                            || animState[idx] == 2
                                            || animState[idx] == 3)
                                            && animState[0] != 7
                                            && animState[0] != 6
                                            && animState[0] != 5
                                            && animState[0] != 4) {
                                        relX = posX[idx] - posX[0] >> 10;
                                        dZ = posY[idx] - posY[0] >> 10;
                                        // Beyond two screens in either axis a type 8 entity keeps
                                        // its last velocity.
                                        if (relX < 2 * screenWidth
                                                && relX > -2 * screenWidth
                                                && dZ > -2 * screenHeight
                                                && dZ < 2 * screenHeight) {
                                            if (attackTimer[idx] <= 0) {
                                                // State 0 pairs with negative velX elsewhere, so an
                                                // entity to the right of the player faces 0. Close
                                                // range is up to 1.5 cells sideways and 0 to 2/3 of
                                                // a cell below. Player states 34 and 35 block this
                                                // attack.
                                                if (dZ >= 0 && dZ < 2 * cellH / 3 && relX >= 0 && relX < 3 * cellPixelW / 2 && animState[0] != 35 && animState[0] != 34) {
                                                    velX[idx] = 0;
                                                    velY[idx] = 0;
                                                    aiMode[idx] = 5;
                                                    animState[idx] = 0;
                                                } else if (dZ >= 0 && dZ < 2 * cellH / 3 && relX < 0 && relX > -3 * cellPixelW / 2 && animState[0] != 35 && animState[0] != 34) {
                                                    velX[idx] = 0;
                                                    velY[idx] = 0;
                                                    aiMode[idx] = 5;
                                                    animState[idx] = 1;
                                                } else if (relX > -3 * cellPixelW && relX < -cellPixelW && dZ > cellH / 2) {
                                                    // Math.abs is applied after %, so it never sees
                                                    // Integer.MIN_VALUE. Horizontal speed is 0..69% of
                                                    // kindAccel.
                                                    velX[idx] = Math.abs(random.nextInt() % 70) * kindAccel[entityType[idx]] / 100;
                                                    velY[idx] = -kindJitter[entityType[idx]];
                                                    aiMode[idx] = 2;
                                                    animState[idx] = 1;
                                                } else if (relX < 3 * cellPixelW && relX > cellPixelW && dZ > cellH / 2) {
                                                    velX[idx] = -Math.abs(random.nextInt() % 70) * kindAccel[entityType[idx]] / 100;
                                                    velY[idx] = -kindJitter[entityType[idx]];
                                                    aiMode[idx] = 1;
                                                    animState[idx] = 0;
                                                } else if (relX > -4 * cellPixelW && relX < -cellPixelW) {
                                                    velX[idx] = kindAccel[entityType[idx]];
                                                    velY[idx] = random.nextInt() % 20 * kindJitter[entityType[idx]] / 100;
                                                    animState[idx] = 1;
                                                } else if (relX < 4 * cellPixelW && relX > cellPixelW) {
                                                    velX[idx] = -kindAccel[entityType[idx]];
                                                    velY[idx] = random.nextInt() % 20 * kindJitter[entityType[idx]] / 100;
                                                    animState[idx] = 0;
                                                } else {
                                                    // Out of range: keep the current heading and steer
                                                    // vertically toward the player's row. A negative dZ
                                                    // means the entity is above.
                                                    if (animState[idx] == 0) {
                                                        velX[idx] = -kindAccel[entityType[idx]];
                                                        if (dZ < 0) {
                                                            velY[idx] = kindJitter[entityType[idx]];
                                                        } else {
                                                            velY[idx] = -kindJitter[entityType[idx]];
                                                        }
                                                    } else if (animState[idx] == 1) {
                                                        velX[idx] = kindAccel[entityType[idx]];
                                                        if (dZ < 0) {
                                                            velY[idx] = kindJitter[entityType[idx]];
                                                        } else {
                                                            velY[idx] = -kindJitter[entityType[idx]];
                                                        }
                                                    }
                                                }
                                            } else if (relX > -2 * cellPixelW && relX < 2 * cellPixelW) {
                                                // While the timer runs, the vertical speed pushes dZ
                                                // toward cellH / 2 from either side, so the entity
                                                // hovers about half a cell off the player's row.
                                                if (dZ < cellH / 2) {
                                                    if (animState[idx] == 0) {
                                                        velX[idx] = -kindAccel[entityType[idx]];
                                                        velY[idx] = kindJitter[entityType[idx]];
                                                    } else if (animState[idx] == 1) {
                                                        velX[idx] = kindAccel[entityType[idx]];
                                                        velY[idx] = kindJitter[entityType[idx]];
                                                    }
                                                } else if (animState[idx] == 0) {
                                                    velX[idx] = -kindAccel[entityType[idx]];
                                                    velY[idx] = -kindJitter[entityType[idx]];
                                                } else if (animState[idx] == 1) {
                                                    velX[idx] = kindAccel[entityType[idx]];
                                                    velY[idx] = -kindJitter[entityType[idx]];
                                                }
                                            }
                                        }
                                    } else if (entityType[idx] != 10 && entityType[idx] != 2 && entityType[idx] != 6 && entityType[idx] != 1 && entityType[idx] != 4 && entityType[idx] != 3) {
                                        // Types 1, 2, 3, 4, 6 and 10 take the final else below.
                                        // Other types except 7 get no decision here.
                                        if (entityType[idx] == 7) {
                                            relX = posX[idx] - posX[0] >> 10;
                                            dZ = posY[idx] - posY[0] >> 10;
                                            // On levels 1 and 5 this type ignores the distance
                                            // limit.
                                            if (level == 1 || level == 5 || relX < 2 * screenWidth && relX > -2 * screenWidth && dZ > -2 * screenHeight && dZ < 2 * screenHeight) {
                                                // Acts only when the player is within half a cell
                                                // below or a quarter cell above. Past 1.5 cells it
                                                // chooses aiMode 3 instead of walking.
                                                if (animState[0] != 7 && animState[0] != 6 && animState[0] != 5 && animState[0] != 4 && dZ < cellH >> 1 && dZ > -(cellH >> 2)) {
                                                    if (relX >= cellPixelW) {
                                                        animState[idx] = 0;
                                                        if (relX > 3 * cellPixelW / 2) {
                                                            aiMode[idx] = 3;
                                                        }
                                                    } else if (relX <= -cellPixelW) {
                                                        animState[idx] = 1;
                                                        if (relX < -3 * cellPixelW / 2) {
                                                            aiMode[idx] = 3;
                                                        }
                                                    } else if (relX > 0 && relX < cellPixelW && animState[0] != 35 && animState[0] != 34) {
                                                        velX[idx] = 0;
                                                        velY[idx] = 0;
                                                        aiMode[idx] = 5;
                                                        animState[idx] = 0;
                                                    } else if (relX < 0 && relX > -cellPixelW && animState[0] != 35 && animState[0] != 34) {
                                                        velX[idx] = 0;
                                                        velY[idx] = 0;
                                                        aiMode[idx] = 5;
                                                        animState[idx] = 1;
                                                    }
                                                }

                                                // A pending attack changes to aiMode 3 if the player
                                                // is in state 14 or 15 and faces away from this
                                                // entity.
                                                if (aiMode[idx] == 5) {
                                                    if (animState[0] == 14 && posX[idx] < posX[0] || animState[0] == 15 && posX[idx] > posX[0]) {
                                                        aiMode[idx] = 3;
                                                    }
                                                } else if (aiMode[idx] != 3) {
                                                    // Facing 0 or 2 becomes aiMode 1 and facing 1 or 3
                                                    // becomes aiMode 2. The second pass turns these into
                                                    // velocity.
                                                    if (animState[idx] != 0 && animState[idx] != 2) {
                                                        if (animState[idx] == 1 || animState[idx] == 3) {
                                                            aiMode[idx] = 2;
                                                        }
                                                    } else {
                                                        aiMode[idx] = 1;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        relX = posX[idx] - posX[0] >> 10;
                                        dZ = posY[idx] - posY[0] >> 10;
                                        // Levels 1, 5 and 100 and up skip the distance limit for
                                        // these types.
                                        if (level == 1 || level == 5 || level >= 100 || relX < 2 * screenWidth && relX > -2 * screenWidth && dZ > -2 * screenHeight && dZ < 2 * screenHeight) {
                                            // When the player is in state 20 or 21, an entity
                                            // above within chaseRange plus the player's top box
                                            // edge also qualifies. The box arrays are indexed by
                                            // the player's kind, entityType[0].
                                            if (attackTimer[idx] == 0 && animState[0] != 7 && animState[0] != 6 && animState[0] != 5 && animState[0] != 4 && (dZ < cellH >> 1 && dZ > -(cellH >> 2) || (animState[0] == 21 || animState[0] == 20) && dZ <= 0 && dZ >= -(chaseRange[entityType[idx]][0] + (boxTop[entityType[0]] >> 10)))) {
                                                // At 2..4 cells only the facing turns. The attack
                                                // window is attackRange plus the player's box edge
                                                // on that side.
                                                if (relX > 2 * cellPixelW && relX < 4 * cellPixelW) {
                                                    animState[idx] = 0;
                                                } else if (relX < -2 * cellPixelW && relX > -4 * cellPixelW) {
                                                    animState[idx] = 1;
                                                } else if (relX > 0 && relX < attackRange[entityType[idx]][0] + (boxRight[entityType[0]] >> 10) && animState[0] != 27 && animState[0] != 26 && animState[0] != 35 && animState[0] != 34) {
                                                    velX[idx] = 0;
                                                    velY[idx] = 0;
                                                    aiMode[idx] = 5;
                                                    animState[idx] = 0;
                                                } else if (relX < 0 && relX > -(attackRange[entityType[idx]][0] + (boxLeft[entityType[0]] >> 10)) && animState[0] != 27 && animState[0] != 26 && animState[0] != 35 && animState[0] != 34) {
                                                    velX[idx] = 0;
                                                    velY[idx] = 0;
                                                    aiMode[idx] = 5;
                                                    animState[idx] = 1;
                                                }
                                            }

                                            // aiMode 5 skips the facing-to-mode mapping, so the
                                            // attack intent survives to the second pass.
                                            if (aiMode[idx] == 5) {
                                                continue;
                                            }

                                            if (animState[idx] != 0 && animState[idx] != 2) {
                                                if (animState[idx] == 1 || animState[idx] == 3) {
                                                    aiMode[idx] = 2;
                                                }
                                            } else {
                                                aiMode[idx] = 1;
                                            }
                                        }
                                    }
                                }
                            } else {
                                aiMode[idx] = -1;
                            }
                        } else if (attackTimer[idx] == 0) {
                            animState[idx] = (byte) (animState[idx] == 11 ? 1 : 0);
                            stepEntity(idx, true);
                        }
                    }
                }

                // Second pass: turn aiMode into velocity. Type 10 always runs the shot 16 handling
                // first, even when dead.
                for (idx = 1; idx < entityCount; ++idx) {
                    if (entityType[idx] == 10) {
                        // dZ briefly holds a shot index here, and a negative value means none
                        // exists yet.
                        dZ = findShot((byte) 16);
                        if (dZ >= 0) {
                            moveShot((byte) 16, posX[idx], posY[idx]);
                        } else {
                            addShotChecked((byte) 16, posX[idx], posY[idx],
                                    100000);
                        }
                    }

                    if (hitPoints[idx] > 0 && !attacked[idx]
                            && animState[idx] != 5
                            && animState[idx] != 4) {
                        // In this pass dZ holds the horizontal and relX the vertical distance,
                        // both still in fixed point, which is why they are compared against
                        // fieldWidth and heightFixed.
                        dZ = posX[idx] - posX[0];
                        relX = posY[idx] - posY[0];
                        if (level == 1 || level == 5 || level >= 100
                                || dZ < 2 * fieldWidth && dZ > -2 * fieldWidth
                                && relX > -2 * heightFixed
                                && relX < 2 * heightFixed) {
                            // Type 8 gets its velocity in the first pass only.
                            if (entityType[idx] != 8) {
                                if (entityType[idx] == 7) {
                                    if (animState[idx] == 0
                                            || animState[idx] == 2) {
                                        if (aiMode[idx] == 1) {
                                            velX[idx] = -moveSpeeds[entityType[idx]];
                                        } else if (aiMode[idx] == 2) {
                                            // Turning around takes a frame: facing flips with zero
                                            // speed, and the entity walks on the next decision.
                                            animState[idx] = 1;
                                            velX[idx] = 0;
                                        } else {
                                            if (aiMode[idx] != 3) {
                                                continue;
                                            }
                                            // aiMode 3 ends in setAnimation and resets to -1,
                                            // skipping the aiMode 0 reset below.
                                            setAnimation(idx, (byte) 12, (byte) 2);
                                            aiMode[idx] = -1;
                                            continue;
                                        }
                                    } else if (animState[idx] != 1
                                            && animState[idx] != 3) {
                                        continue;
                                    } else if (aiMode[idx] == 1) {
                                        animState[idx] = 0;
                                        velX[idx] = 0;
                                    } else if (aiMode[idx] == 2) {
                                        velX[idx] = moveSpeeds[entityType[idx]];
                                    } else {
                                        if (aiMode[idx] != 3) {
                                            continue;
                                        }
                                        setAnimation(idx, (byte) 13, (byte) 3);
                                        aiMode[idx] = -1;
                                        continue;
                                    }

                                    // Resetting to 0 consumes the intent, so the first pass has to
                                    // choose again on the next frame.
                                    velY[idx] = 0;
                                    aiMode[idx] = 0;
                                } else {
                                    // A running attack timer freezes both velocity and aiMode for
                                    // these types.
                                    if (attackTimer[idx] > 0) {
                                        continue;
                                    }

                                    if (animState[idx] == 0) {
                                        if (aiMode[idx] == 1) {
                                            velX[idx] = -moveSpeeds[entityType[idx]];
                                        } else if (aiMode[idx] == 2) {
                                            animState[idx] = 1;
                                            velX[idx] = 0;
                                        } else {
                                            continue;
                                        }
                                    } else if (animState[idx] == 1) {
                                        if (aiMode[idx] == 1) {
                                            animState[idx] = 0;
                                            velX[idx] = 0;
                                        } else if (aiMode[idx] == 2) {
                                            velX[idx] = moveSpeeds[entityType[idx]];
                                        } else {
                                            continue;
                                        }
                                    } else if (animState[idx] == 2) {
                                        if (aiMode[idx] == 1) {
                                            velX[idx] = -moveSpeeds[entityType[idx]];
                                        } else {
                                            if (aiMode[idx] != 2) {
                                                continue;
                                            }
                                            animState[idx] = 1;
                                            velX[idx] = 0;
                                        }
                                    } else if (animState[idx] == 3) {
                                        if (aiMode[idx] == 1) {
                                            animState[idx] = 0;
                                            velX[idx] = 0;
                                        } else {
                                            if (aiMode[idx] != 2) {
                                                continue;
                                            }
                                            velX[idx] = moveSpeeds[entityType[idx]];
                                        }
                                    } else {
                                        continue;
                                    }

                                    aiMode[idx] = 0;
                                    velY[idx] = 0;
                                }
                            }
                        }
                    }
                }

            }
        }
    }


    /**
     * Positions are fixed point with 1024 units per pixel, so a 240-pixel screen gives a field
     * width of 245760.
     */

    /**
     * Multiplying before dividing keeps the remainder; with a field width of 245760 this gives
     * -163840.
     */


    // state






    












    public static int offsetY;
    





























    private static void handleCutsceneInput() {
        if (state == 31) {
            if (actionStep == 0 || actionStep == 1) {
                int i1;
                // The hero must face the same way as a target in animState 2; a mirrored check for
                // animState 3 follows.
                if ((i1 = findNearbyLeft(cellPixelW * 2, cellH * 2)) >= 0 && animState[i1] == 2
                        && (animState[0] == 0 || animState[0] == 2)) {
                    // Only after actionCounter reaches 300 does the attack start; before that only
                    // the hint icon shows.
                    if (actionCounter == 300) {
                        actionStep = 2;
                        activeIndex = i1;
                        attackCount = 5;
                        animState[0] = 20;
                        // place the hero beside the target
                        posX[0] = posX[activeIndex] + 44 * 1024;
                        // Offsets are in fixed point: 44 pixels to the side and 104 pixels above
                        // the target.
                        posY[0] = posY[activeIndex] - 104 * 1024;
                        actionCounter = 0;
                        // Returning skips the mirrored check and applyKeyCode for this frame.
                        return;
                    }
                    hintIcon = 12;
                }

                if ((i1 = findNearbyRight(cellPixelW * 2, cellH * 2)) >= 0 && animState[i1] == 3
                        && (animState[0] == 1 || animState[0] == 3)) {
                    if (actionCounter == 300) {
                        actionStep = 2;
                        activeIndex = i1;
                        attackCount = 5;
                        animState[0] = 21;
                        posX[0] = posX[activeIndex] - 44 * 1024;
                        posY[0] = posY[activeIndex] - 104 * 1024;
                        actionCounter = 0;
                        return;
                    }
                    hintIcon = 12;
                }
            } else if (actionStep == 4) {
                // Steps 4 and 5 skip applyKeyCode entirely.
                return;
            } else if (actionStep == 5) {
                return;
            }
        }
        applyKeyCode();
    }

    private static void paintGame(Graphics graphics) {
        drawBackground(graphics);
        drawWorld(graphics);
        if (state == 34) {
            graphics.setColor(0, 0, 0);
            // This outline sits one pixel outside each edge of the 14-pixel-high bar below.
            graphics.drawRect(60 - 1, barY - 1, barWidth + 1, 15);
            graphics.setColor(0, 0, 100);
            graphics.fillRect(60, barY, barWidth, 14);
            graphics.setColor(100, 100, 255);
            if (pendingCount > 0) {
                // The filled part grows as countdown falls; pendingCount 10, countdown 4 and
                // barWidth 120 give 72 pixels.
                graphics.fillRect(60, barY, (pendingCount - countdown) * barWidth / pendingCount, 14);
            }
        }
        if (busy) {
            paintHeaderBars(graphics);
            if (attackReady) {
                paintFrame(graphics, (short) 0);
            }
        } else {
            paintHud(graphics);
        }
    }

    /**
     * Returns true when the scene moved the camera here, false when the caller should follow the player.
     */
    private static boolean updateScriptedCamera() {
        if (state == 6) {
            easeCamera();
            return true;
        } else if (state == 7) {
            if (actionStep == 0) return false;
            else if (actionStep >= 1 && actionStep <= 8) {
                easeCamera();
                return true;
            }
        } else if (state != 20) {
            if (state == 31) {
                if (actionStep == 4 || actionStep == 5 || actionStep == 30 || actionStep >= 40 || actionStep == 0
                        || (actionStep >= 20 && actionStep <= 29)) {
                    easeCamera();
                    return true;
                }
            } else if (state == 32) {
                if (actionStep >= 2) {
                    easeCamera();
                    return true;
                }
            } else if (state == 30) {
                easeCamera();
                return true;
            } else if (state == 29 || state == 28) {
                // Every actionStep in these states consumes the key, but the camera eases only at
                // step 0.
                if (actionStep == 0) easeCamera();
                return true;
            } else if (state == 35) {
                easeCamera();
                return true;
            }
        }
        return false;
    }

    private static void runGameplayTick() {
        // Frame preparation, input and finishing run even while paused; only the simulation steps
        // are skipped.
        if (arenaMode) spawnWaves();
        handleGameInput();
        if (!paused) {
            updateTriggers();
            updatePlayer();
            updateOtherEntities();
            updateObjects();
            updateAi();
            updateAnimFrames();
        }
        updateCamera();
    }

    private static void startSequence(int row, int entryIndex) {
        canContinue = false;
        attackReady = true;
        blockRow = (short) row;
        blockCol = 0;
        animTick2 = 0;
        animPhase = 0;
        actionCounter = 0;
        // Clearing aiMode[0] drops any input left over from before the sequence.
        aiMode[0] = -1;
        centerCameraOn(entryIndex);
    }

    private static boolean updateSequence(int leftIndex, int rightIndex) {
        if (attackReady) {
            canContinue = true;
            // Even columns centre on the left entity and odd columns on the right.
            centerCameraOn((blockCol & 1) == 0 ? leftIndex : rightIndex);
            if (animationFrames[blockRow][blockCol].length > 1) {
                if (aiMode[0] == 4) {
                    if (canMoveMenu(animTick2 + 2, 0)) {
                        animTick2++;
                        // animTick2 is held within 0 to the last frame index of the current
                        // column.
                        if (animTick2 >= animationFrames[blockRow][blockCol].length - 1)
                            animTick2 = (short) (animationFrames[blockRow][blockCol].length - 1);
                        actionCounter = 0;
                    } else {
                        scrollMenu(-scrollStep, 0);
                    }
                    // Each input is reset to -1 once handled, so one press acts only once.
                    aiMode[0] = -1;
                } else if (aiMode[0] == 3) {
                    if (canMoveMenu(animTick2, 0)) {
                        animTick2--;
                        if (animTick2 < 0) animTick2 = 0;
                        actionCounter = 0;
                    } else {
                        scrollMenu(scrollStep, 0);
                    }
                    aiMode[0] = -1;
                }
            } else if (aiMode[0] == 4) {
                int i1;
                scrollMenu(i1 = -scrollStep, 0);
                aiMode[0] = -1;
            } else if (aiMode[0] == 3) {
                int i1;
                scrollMenu(i1 = scrollStep, 0);
                aiMode[0] = -1;
            }
            // Inputs 5 and 6 advance to the next column and restart its timing.
            if (aiMode[0] == 5 || aiMode[0] == 6) {
                blockCol++;
                actionCounter = 0;
                aiMode[0] = -1;
                animPhase = 0;
                canContinue = false;
                // After the last column the sequence closes and true is returned exactly once.
                if (blockCol >= animationFrames[blockRow].length) {
                    blockCol = 0;
                    attackReady = false;
                    return true;
                }
            }
        }
        return false;
    }

    private static void centerCameraOn(int index) {
        // The camera puts the entity at the horizontal centre of the field.
        camX = posX[index] - (fieldWidth >> 1);
        camY = posY[index] - 109226;
    }

    /**
     * Returns true once the sprite is at the wanted distance. It returns false while it still
     * moves, or when its animState is not one of the listed ones.
     */
    private static boolean moveSprite(int index, int targetIndex, int range, boolean stepForward) {
        if (animState[index] == 0
                || animState[index] == 1
                || animState[index] == 2
                || animState[index] == 3
                || animState[index] == 22
                || animState[index] == 23) {
            if (stepForward) {
                // While approaching, the sprite stops once the horizontal gap is within range
                // either way.
                if (posX[targetIndex] - posX[index] > range) {
                    // animState 3 is used for moves toward larger x and 2 for smaller x.
                    posX[index] += moveSpeeds[entityType[index]];
                    velX[index] = 0;
                    animState[index] = 3;
                    velY[index] = 0;
                } else if (posX[targetIndex] - posX[index] < -range) {
                    posX[index] -= moveSpeeds[entityType[index]];
                    velX[index] = 0;
                    animState[index] = 2;
                    velY[index] = 0;
                } else {
                    return true;
                }
            } else if (posX[targetIndex] - posX[index] < range && posX[targetIndex] - posX[index] > -range) {
                posX[index] += ((animState[index] & 1) == 0 ? -1 : 1)
                        * moveSpeeds[entityType[index]];
                velX[index] = 0;
                velY[index] = 0;
                animState[index] = ((animState[index] & 1) == 0 ? (byte) 2 : (byte) 3);
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * Positions use 1/1024-pixel units: fieldWidth is the screen width shifted left by 10, so 240
     * pixels gives 245760.
     */
    /**
     * These finals are computed once from fieldWidth at class initialisation, and later changes to
     * fieldWidth do not reach them. With 245760 they are -163840, -81920 and -122880.
     */
    /**
     * minCameraSpeedX is also fixed at initialisation, at one tenth of fieldWidth, for example 24576.
     */

    // SPRITE ARRAYS


    // Advances the scripted sequence of the current state by one tick.
    private static void updateCurrentState() {
        // Each case runs one tick of its script. Cases do not fall through, and a return
        // skips anything after that state's inner switch.
        switch (state) {

            case 6: {
                camX = camX2;
                camY = camY2;
                busy = true;

                if (attacked[0x0]) {
                    updateState(0x0);
                } else {
                    stepEntity(0x0, true);
                }

                // attackCount is not reset on entry, so the wait before committing lasts ten ticks
                // only if it arrives at zero.
                switch (actionStep) {
                    case 0x0:
                        ++attackCount;
                        if (attackCount >= 0xa) {
                            actionStep = 1;
                        }
                        break;

                    case 0x1:
                        // No case handles step 2, so after the single commitMove the state only
                        // keeps updating entity 0 and the camera.
                        actionStep = 2;
                        commitMove(cursorX);
                        break;

                    default:
                        break;
                }
            } break;

            case 7: {
                busy = true;
                int bossIdx = 0;

                // The first type-9 entity is the boss. With none present bossIdx stays 0, and
                // entity 0 fills both roles.
                for (int i = 0; i < entityCount; ++i) {
                    if (entityType[i] == 0x9) {
                        bossIdx = i;
                        break;
                    }
                }

                if (attacked[0x0]) {
                    updateState(0x0);
                } else {
                    stepEntity(0x0, true);
                }

                if (attacked[bossIdx]) {
                    updateState(bossIdx);
                }

                if (animState[bossIdx] == 0) {
                    animState[bossIdx] = 22;
                }

                // Any non-zero levelMode skips this script straight to its closing step 10.
                if (actionStep == 0x0 && levelMode != 0) {
                    actionStep = 10;
                }

                switch (actionStep) {
                    case 0x0:
                        ++attackCount;
                        attackReady = false;
                        if (attackCount > 15 && moveSprite(0x0, bossIdx, fieldWidth >> 1, true)) {
                            startSequence(0x0, bossIdx);
                            actionStep = 1;
                            attackCount = 0;
                        }
                        break;

                    case 0x1:
                        if (updateSequence(bossIdx, 0x0)) {
                            startSequence(0x5, 0x0);
                            actionStep = 6;
                        }
                        break;

                    case 0x6:
                        if (updateSequence(0x0, 0x0)) {
                            // animTick2 picks one of three outcomes, stored as levelMode 1, 2 or
                            // 3. State 21 reads it: 3 ends that state at once, and 1 or 2 give
                            // full or half health.
                            if (animTick2 == 0x0) {
                                startSequence(0x6, bossIdx);
                                levelMode = (byte) 0x1;
                                actionStep = 7;
                            } else if (animTick2 == 0x1) {
                                levelMode = (byte) 0x2;
                                attackReady = false;
                                actionStep = 8;
                                centerCameraOn(0x0);
                            } else if (animTick2 == 0x2) {
                                entityActive[bossIdx] = true;
                                levelMode = (byte) 0x3;
                                attackReady = false;
                                actionStep = 9;
                                centerCameraOn(0x0);
                            }
                        }
                        break;

                    case 0x7:
                        if (updateSequence(bossIdx, bossIdx)) {
                            attackReady = false;
                            actionStep = 8;
                            centerCameraOn(0x0);
                        }
                        break;

                    case 0x8:
                        if (moveSprite(bossIdx, 0x0, fieldWidth, false)) {
                            animState[bossIdx] = 0;
                            hitPoints[bossIdx] = 0;
                            attackReady = false;
                            actionStep = 10;
                            centerCameraOn(0x0);
                        }
                        break;

                    case 0x9:
                        // Entity 0 keeps closing to tileWidth while the boss is in 22, and the step
                        // ends once the boss is in 6.
                        if (animState[bossIdx] == 22) {
                            if (moveSprite(0x0, bossIdx, tileWidth, true)) {
                                setAnimation(0x0, (byte) 13, (byte) 1);
                            }
                        } else if (animState[bossIdx] == 6) {
                            actionStep = 10;
                            centerCameraOn(0x0);
                        }
                        break;

                    case 0xa:
                        busy = false;
                        attackReady = false;
                        setState(0x0);
                        aiMode[0x0] = -1;
                        break;

                    default:
                        break;
                }
            } break;

            case 8: {
                busy = true;
                attackReady = true;
                paused = true;

                // paused and attackReady are forced true every tick until the sequence ends, and
                // all three flags are cleared together then.
                switch (actionStep) {
                    case 0x0:
                        startSequence(nextSceneId, 0x0);
                        actionStep = 1;
                        attackCount = 0;
                        break;

                    case 0x1:
                        canContinue = true;
                        ++attackCount;

                        // canContinue is forced false for the first ten ticks and restored to true
                        // at the start of every tick.
                        if (attackCount < 10) {
                            canContinue = false;
                        } else {
                            if (updateSequence(0x0, 0x0)) {
                                busy = false;
                                attackReady = false;
                                paused = false;
                                setState(0x0);
                            }
                        }

                        aiMode[0x0] = -1;
                        break;

                    default:
                        break;
                }
            } break;

            case 20: {
                busy = true;
                int bossIdx = 0;

                for (int i = 0; i < entityCount; ++i) {
                    if (entityType[i] == 0x9) {
                        bossIdx = i;
                        break;
                    }
                }

                if (attacked[0x0]) {
                    updateState(0x0);
                } else {
                    stepEntity(0x0, true);
                }

                attackReady = false;
                switch (actionStep) {
                    case 0x0:
                        aiMode[0x0] = 0x0;
                        actionCounter = 0x0;

                        // States 14 and 15 fold to 0 and 1 with the same parity, and counting
                        // starts only from those.
                        if (animState[0x0] == 0xe) {
                            animState[0x0] = 0x0;
                        }

                        if (animState[0x0] == 0xf) {
                            animState[0x0] = 0x1;
                        }

                        if (animState[0x0] == 0x0 || animState[0x0] == 0x1) {
                            attackCount = 0x0;
                            actionStep = 1;
                        }
                        break;

                    case 0x1:
                        ++attackCount;
                        if (attackCount > 10) {
                            actionStep = 2;
                        }
                        break;

                    case 0x2:
                        if (moveSprite(0x0, bossIdx, tileWidth, true)) {
                            actionStep = 3;
                            attackCount = 0x0;
                        }
                        break;

                    case 0x3:
                        ++attackCount;
                        if (attackCount > 10) {
                            actionStep = 4;
                        }
                        break;

                    case 0x4:
                        // selectAction(6) is called on every tick at step 4; the step is never
                        // advanced here.
                        selectAction(0x6);
                        aiMode[0x0] = -1;
                        break;

                    default:
                        break;
                }
            } break;

            case 21: {
                busy = true;
                int targetIdx = 0;

                // The first entity of type 9 or type 1 becomes the target, or entity 0 if there is
                // none.
                for (int i = 0; i < entityCount; ++i) {
                    if (entityType[i] == 0x9 || entityType[i] == 0x1) {
                        targetIdx = i;
                        break;
                    }
                }

                // levelMode 3 ends the state on its first tick with the target's hit points at
                // zero. levelMode 0 is treated as 1.
                if (levelMode == 0x3) {
                    busy = false;
                    attackReady = false;
                    hitPoints[targetIdx] = 0;
                    setState(0x0);
                    return;
                }

                if (levelMode == 0x0) {
                    levelMode = (byte) 0x1;
                }

                if (attacked[0x0]) {
                    updateState(0x0);
                    // attacked[0] is read again after updateState, so stepEntity receives its
                    // current value.
                    stepEntity(0x0, !attacked[0x0]);
                } else {
                    stepEntity(0x0, true);
                }

                if (attacked[targetIdx]) {
                    updateState(targetIdx);
                    stepEntity(targetIdx, !attacked[targetIdx]);
                }

                switch (actionStep) {
                    case 0x0:
                        attackReady = false;
                        entityActive[targetIdx] = true;

                        if (moveSprite(targetIdx, 0x0, fieldWidth >> 1, true)) {
                            setAnimation(targetIdx, (byte) 13, (byte) 0x0);
                            actionStep = 1;
                        }
                        break;

                    case 0x1:
                        entityActive[targetIdx] = true;
                        if (animState[targetIdx] == 0x1) {
                            if (levelMode == 0x1) {
                                // The type is set to 1 before the lookup, so health comes from
                                // kind 1's maximum. levelMode 2 halves it with integer division,
                                // so 101 becomes 50.
                                entityType[targetIdx] = 0x1;
                                hitPoints[targetIdx] = (short) kindMaxHealth[entityType[targetIdx]];
                            } else if (levelMode == 0x2) {
                                entityType[targetIdx] = 0x1;
                                hitPoints[targetIdx] = (short) (kindMaxHealth[entityType[targetIdx]] / 2);
                            }

                            animState[targetIdx] = 0x1;
                            setAnimation(targetIdx, (byte) 13, (byte) 0x2);
                            actionStep = 2;
                        }
                        break;

                    case 0x2:
                        if (animState[targetIdx] == 0x1) {
                            actionStep = 10;
                        }
                        break;

                    case 0xa:
                        busy = false;
                        attackReady = false;
                        setState(0x0);
                        aiMode[0x0] = -1;
                        break;

                    default:
                        break;
                }
            } break;

            case 28: {
                camX = camX2;
                camY = camY2;
                busy = true;
                if (attacked[0x0]) {
                    updateState(0x0);
                } else {
                    stepEntity(0x0, true);
                }

                switch (actionStep) {
                    case 0x0:
                        // Arena mode skips the sequence. Otherwise sequence 0x46 starts, and from
                        // the tenth tick the script waits for it to finish.
                        if (arenaMode) {
                            difficulty2 = (byte) 0x1;
                        } else {
                            startSequence(0x46, 0x0);
                            camX = camX2;
                            camY = camY2;
                        }

                        actionStep = 1;
                        attackCount = 0;
                        actionCounter = 0x0;
                        aiMode[0x0] = -1;
                        break;

                    case 0x1:
                        ++attackCount;
                        canContinue = true;
                        if (arenaMode) {
                            if (attackCount >= 10) {
                                actionCounter = 0;
                                // In arena mode, commitMove runs on every tick from the tenth
                                // onwards, because step 1 is never left here.
                                commitMove(cursorX);
                            }
                        } else if (attackCount >= 10) {
                            if (updateSequence(0x0, 0x0)) {
                                camX = camX2;
                                camY = camY2;
                                actionCounter = 0;
                                closeLevelAfterDeath();
                            }
                        } else {
                            canContinue = false;
                            aiMode[0x0] = -1;
                            actionCounter = 0;
                        }
                        break;

                    default:
                        break;
                }
            } break;

            case 29: {
                // aiMode values 1 and 2 on entity 0 are dropped immediately in this state.
                if (aiMode[0x0] == 0x1 || aiMode[0x0] == 0x2) {
                    aiMode[0x0] = -1;
                    actionCounter = 0x0;
                }

                switch (actionStep) {
                    case 0x0:
                        // attacked[0] was just cleared, so the check below always takes the
                        // stepEntity path.
                        attacked[0x0] = false;
                        // The 6/7 pair is chosen with the same parity as the current state.
                        animState[0x0] = (animState[0x0] & 1) == 0 ? (byte) 6 : (byte) 7;

                        if (attacked[0x0]) {
                            updateState(0x0);
                        } else {
                            stepEntity(0x0, true);
                        }

                        busy = true;
                        camX = camX2;
                        camY = camY2;
                        actionStep = 1;
                        // Twenty ticks pass before sequence 70 starts.
                        countdown = 20;
                        break;

                    case 0x1:
                        if (attacked[0x0]) {
                            updateState(0x0);
                        } else {
                            stepEntity(0x0, true);
                        }

                        --countdown;
                        if (countdown <= 0) {
                            actionStep = 2;
                            busy = true;
                            startSequence(70, 0x0);
                            camX = camX2;
                            camY = camY2;
                            actionStep = 2;
                            attackCount = 0;
                        }
                        break;

                    case 0x2:
                        ++attackCount;
                        canContinue = true;
                        if (attackCount >= 10) {
                            if (updateSequence(0x0, 0x0)) {
                                camX = camX2;
                                camY = camY2;
                                actionCounter = 0;
                                closeLevelAfterDeath();
                            }
                            // Returning here skips the aiMode and actionCounter clear after the
                            // switch. Every other path through steps 0–2 clears them, and unknown
                            // steps return without doing so.
                            return;
                        }
                        canContinue = false;
                        break;

                    default:
                        return;
                }

                aiMode[0x0] = -1;
                actionCounter = 0;
            } break;

            case 30: {
                switch (actionStep) {
                    case 0x0:
                        // countdown becomes the next multiple of tileHeight strictly above posY
                        // for non-negative posY. For example, with tileHeight 1000, posY 2500
                        // gives 3000 and posY 3000 gives 4000.
                        countdown = tileHeight + posY[0] / tileHeight * tileHeight;
                        // This clamps only when posY is more than tileHeight/3 short of that line
                        // and velY is below -tileHeight/3. Then posY is set to line - tileHeight/3
                        // and vertical speed is zeroed; with the numbers above, the clamp point is
                        // 2667.
                        if (posY[0] < countdown - tileHeight / 3 && velY[0] < -tileHeight / 3) {
                            posY[0] = countdown - tileHeight / 3;
                            velY[0] = 0;
                        }

                        // baseY2 fixes camera Y for the rest of the state, and the later step
                        // reapplies it every tick.
                        baseY2 = posY[0] - 109226;
                        camY = baseY2;
                        runGameplayTick();

                        if (animState[0x0] == 30 || animState[0x0] == 31) {
                            velX[0x0] = 0;
                            velY[0x0] = 0;
                            actionStep = 1;
                        }
                        break;

                    default:
                        updateTriggers();
                        if (lastState != 1 || state != 30) {
                            return;
                        }
                        updateSwimmingPlayer();
                        // This is the same rule as in state 32: 20 damage per tick below the
                        // countdown level, and at zero the state switches to 29 and runs within
                        // this tick.
                        if (posY[0x0] + boxTop[entityType[0x0]] < countdown) {
                            hitPoints[0x0] -= 0x14;
                            if (hitPoints[0x0] <= 0x0) {
                                hitPoints[0x0] = 0x0;
                                animState[0x0] = (animState[0x0] & 1) == 0 ? (byte) 6 : (byte) 7;
                                selectAction(0x1d);
                                updateCurrentState();
                            }
                        }

                        camY = baseY2;

                        if (animState[0x0] == 30 || animState[0x0] == 31 || animState[0x0] == 0 || animState[0x0] == 1) {
                            // States 30/31/0/1 are replaced by 40/41 of the same parity, so the
                            // facing kept in the low bit survives.
                            animState[0x0] = (animState[0x0] & 1) == 0 ? (byte) 40 : (byte) 41;
                        }
                        break;
                }

                // The camera follows entity 0's frame offset on every step. Even states shift it
                // by cullLeft (two thirds of fieldWidth) and odd states by midOffset (one third).
                camX = posX[0x0] - frameDeltaX(
                        animations[entryGroup[entityType[0x0]]],
                        entityFrameA[0x0],
                        colBuffer[0x0],
                        0
                );

                if ((animState[0x0] & 1) == 0) {
                    camX += cullLeft;
                } else {
                    camX += midOffset;
                }
            } break;

            case 31: {
                // In steps 0, 20–29 and 40 and up, the monster is the first type-11 entity, which
                // is stepped here. In the other steps it is the entity held in activeIndex.
                int monsterIdx = activeIndex;
                if (actionStep >= 20 && actionStep <= 29 || actionStep == 0 || actionStep >= 40) {
                    for (int i = 0; i < entityCount; ++i) {
                        if (entityType[i] == 0xb) {
                            monsterIdx = i;
                            if (attacked[monsterIdx]) {
                                updateState(monsterIdx);
                                stepEntity(monsterIdx, !attacked[monsterIdx]);
                            } else {
                                stepEntity(monsterIdx, true);
                            }
                            break;
                        }
                    }
                }

                // Flow: 0 → 20 → 25 → 26 → 21 → 22 → 23 → 30 → 31 → 1. Step 1 moves to 7 once
                // exactly two type-5 entities have no hit points, then 40 → 49 → 47 → 41 → 42 → 48
                // → 100 → 101. Step 101 branches to 200–205 or 300–351, and both branches end at
                // 60. Steps 2–5 form a separate loop that ends at 1.
                switch (actionStep) {

                    case 0x0:
                        aiMode[0x0] = 0x0;

                        if (animState[0x0] == 0xe) {
                            animState[0x0] = 0x0;
                        }

                        if (animState[0x0] == 0xf) {
                            animState[0x0] = 0x1;
                        }

                        ++attackCount;
                        runGameplayTick();
                        actionStep = 20;
                        setEntryFrame(monsterIdx, (byte) 22);
                        break;

                    case 0x1: {
                        runGameplayTick();

                        int emptyCount = 0;
                        // count type-5 entities without hit points
                        for (int i = 0; i < entityCount; ++i) {
                            if (entityType[i] == 0x5 && hitPoints[i] <= 0) {
                                ++emptyCount;
                            }
                        }

                        if (emptyCount == 0x2) {
                            actionStep = 0x7;
                            attackCount = 0;
                            busy = true;
                        }

                        attackCount = 0;
                        break;
                    }

                    case 0x2:
                        // The counter runs down to zero and stays there.
                        attackCount = attackCount <= 0 ? 0 : (int) ((short) (attackCount - 1));
                        if (attackCount == 0) {
                            actionStep = 0x3;
                            if ((animState[0x0] & 1) == 0) {
                                setEntryFrame(0x0, (byte) 26);
                                animState[monsterIdx] = 0x1c;
                            } else {
                                setEntryFrame(0x0, (byte) 27);
                                animState[monsterIdx] = 0x1d;
                            }
                        }
                        break;

                    case 0x3:
                        updateState(0x0);
                        stepEntity(0x0, !attacked[0x0]);

                        camX = posX[0x0] - (fieldWidth >> 1);
                        camY = posY[0x0] - 109226;

                        if (animState[0x0] == 30 || animState[0x0] == 31 || animState[0x0] == 0 || animState[0x0] == 1) {
                            velX[monsterIdx] = 0;
                            actionStep = 0x5;
                            // countdown is 6..11 ticks between direction flips, and the monster's
                            // attackTimer is twelve times that, 72..132. direction is -1 or +1.
                            // Math.abs is needed because % keeps the sign of nextInt().
                            countdown = 6 + Math.abs(random.nextInt() % 6);
                            pendingCount = countdown;
                            attackTimer[monsterIdx] = (short) (pendingCount * 12);
                            direction = Math.abs(random.nextInt() % 2) * 2 - 1;
                            actionCounter = 0x0;
                            freeze = false;
                            if ((animState[0x0] & 1) == 0) {
                                animState[0x0] = direction > 0 ? (byte) 44 : (byte) 42;
                            } else {
                                animState[0x0] = direction < 0 ? (byte) 45 : (byte) 43;
                            }
                        }
                        break;

                    case 0x4:
                        attackTimer[monsterIdx] = attackTimer[monsterIdx] <= 0 ? (short) 0 : (short) (attackTimer[monsterIdx] - 1);

                        // Entity 0 is pinned to the monster's position every tick in steps 4 and
                        // 5, so its own velocity has no effect until the release in step 5.
                        posX[0x0] = posX[monsterIdx] + 4096;
                        posY[0x0] = posY[monsterIdx] - 108544;

                        camX = posX[0x0] - (fieldWidth >> 1);
                        camY = posY[0x0] - 109226;

                        // Only actionCounter 301 starts the 12/13 animation, and only from state
                        // 40 or 41.
                        if (actionCounter == 301) {
                            if (animState[0x0] == 40) {
                                setAnimation(0x0, (byte) 12, (byte) 0x1a);
                            } else if (animState[0x0] == 41) {
                                setAnimation(0x0, (byte) 13, (byte) 0x1b);
                            }
                        }

                        if (animState[0x0] != 12 && animState[0x0] != 13) {
                            hintIcon = (byte) 0xd;
                        }

                        updateState(0x0);

                        // A monster with no hit points ends the loop at step 1 and clears
                        // activeIndex before the limbs would be realigned.
                        if (hitPoints[monsterIdx] <= 0) {
                            actionStep = 0x1;
                            activeIndex = -1;
                            break;
                        }

                        alignLimbs(monsterIdx);

                        // Any state other than 12/13 is forced back to 40/41 by parity.
                        if ((animState[0x0] & 1) == 0 && animState[0x0] != 12) {
                            animState[0x0] = 0x28;
                        }

                        if ((animState[0x0] & 1) != 0 && animState[0x0] != 13) {
                            animState[0x0] = 0x29;
                        }

                        if (attackTimer[monsterIdx] == 0 && animState[0x0] != 12 && animState[0x0] != 13) {
                            velX[monsterIdx] = 0;
                            actionStep = 0x5;
                            // This is the same draw as in step 3; both entries into step 5 must
                            // set these six values together.
                            countdown = 6 + Math.abs(random.nextInt() % 6);
                            pendingCount = countdown;
                            attackTimer[monsterIdx] = (short) (pendingCount * 12);
                            direction = Math.abs(random.nextInt() % 2) * 2 - 1;
                            actionCounter = 0x0;
                            freeze = false;
                            if ((animState[0x0] & 1) == 0) {
                                animState[0x0] = direction > 0 ? (byte) 0x2c : (byte) 0x2a;
                            } else {
                                animState[0x0] = direction < 0 ? (byte) 0x2d : (byte) 0x2b;
                            }
                        }
                        break;

                    case 0x5:
                        // Each tick the monster accelerates by its kind's kindAccel in the current
                        // direction and jitters vertically by plus or minus kindJitter.
                        velX[monsterIdx] += direction * kindAccel[entityType[monsterIdx]];
                        posX[monsterIdx] += velX[monsterIdx];
                        posY[monsterIdx] += (Math.abs(random.nextInt() % 2) * 2 - 1) * kindJitter[entityType[monsterIdx]];

                        alignLimbs(monsterIdx);

                        attackTimer[monsterIdx] = attackTimer[monsterIdx] <= 0 ? (short) 0 : (short) (attackTimer[monsterIdx] - 1);

                        posX[0x0] = posX[monsterIdx] + 0;
                        posY[0x0] = posY[monsterIdx] - 108544;

                        camX = posX[0x0] - (fieldWidth >> 1);
                        camY = posY[0x0] - 109226;

                        // While moving in the negative direction only actionCounter 303 sets
                        // freeze, and in the positive direction only 302. Any other non-zero value
                        // clears pendingCount, so the decrement below flips direction on this same
                        // tick.
                        if (!freeze && direction < 0) {
                            if (actionCounter == 303) {
                                freeze = true;
                                if ((animState[0x0] & 1) == 0) {
                                    animState[0x0] = 0x2c;
                                } else {
                                    animState[0x0] = 0x2b;
                                }
                            } else if (actionCounter != 0) {
                                freeze = false;
                                pendingCount = 0;
                                actionCounter = 0;
                            }
                        }

                        if (!freeze && direction > 0) {
                            if (actionCounter == 302) {
                                freeze = true;
                                if ((animState[0x0] & 1) == 0) {
                                    animState[0x0] = 0x2a;
                                } else {
                                    animState[0x0] = 0x2d;
                                }
                            } else if (actionCounter != 0) {
                                freeze = false;
                                pendingCount = 0;
                                actionCounter = 0;
                            }
                        }

                        --pendingCount;
                        // If freeze is still false when the period runs out, entity 0 is released
                        // with the monster's horizontal speed. The monster is then deactivated
                        // (and stopped if in 0x1c/0x1d), and the loop returns to step 1 without
                        // reaching the timer check. If freeze was set, the direction flips, freeze
                        // clears and the monster's speed restarts from zero.
                        if (pendingCount <= 0) {
                            pendingCount = countdown;
                            direction = direction == 1 ? -1 : 1;
                            actionCounter = 0x0;
                            if (!freeze) {
                                velX[0x0] = velX[monsterIdx];
                                velY[0x0] = 0;
                                posX[0x0] += velX[0x0];
                                actionStep = 0x1;
                                entityActive[monsterIdx] = false;
                                if (animState[monsterIdx] == 0x1c) {
                                    velX[monsterIdx] = 0;
                                    velY[monsterIdx] = 0;
                                    setAnimation(monsterIdx, (byte) 12, (byte) 2);
                                    aiMode[monsterIdx] = -1;
                                } else if (animState[monsterIdx] == 0x1d) {
                                    velX[monsterIdx] = 0;
                                    velY[monsterIdx] = 0;
                                    setAnimation(monsterIdx, (byte) 13, (byte) 3);
                                    aiMode[monsterIdx] = -1;
                                }

                                animState[0x0] = (animState[0x0] & 1) == 0 ? (byte) 30 : (byte) 31;
                                activeIndex = -1;
                                attackTimer[monsterIdx] = 30;
                                aiMode[0x0] = 0x0;
                                actionCounter = 0;
                                runGameplayTick();
                                return;
                            }
                            freeze = false;
                            if ((animState[0x0] & 1) == 0) {
                                animState[0x0] = direction > 0 ? (byte) 0x2c : (byte) 0x2a;
                            } else {
                                animState[0x0] = direction < 0 ? (byte) 0x2d : (byte) 0x2b;
                            }
                            velX[monsterIdx] = 0;
                        }

                        // When the attack timer empties, the loop drops to step 4 for 20 ticks
                        // with entity 0 in 40/41. Step 4 then re-rolls the timing and returns to
                        // step 5.
                        if (attackTimer[monsterIdx] == 0) {
                            actionStep = 4;
                            attackTimer[monsterIdx] = 20;
                            velX[monsterIdx] = 0;
                            if ((animState[0x0] & 1) == 0) {
                                animState[0x0] = 40;
                            } else {
                                animState[0x0] = 41;
                            }
                        }
                        break;

                    case 0x7: {
                        ++attackCount;
                        if (attacked[0x0]) {
                            updateState(0x0);
                            stepEntity(0x0, !attacked[0x0]);
                        } else {
                            stepEntity(0x0, true);
                        }

                        int downCount = 0;

                        for (int i = 0; i < entityCount; ++i) {
                            if (entityType[i] == 0x5 && (animState[i] == 6 || animState[i] == 7)) {
                                ++downCount;
                            }
                        }

                        // The script moves on when both type-5 entities are in 6 or 7, or after 50
                        // ticks.
                        if (downCount == 2 || attackCount > 50) {
                            actionStep = 40;
                            attackCount = 0;
                        }
                        break;
                    }

                    case 20:
                        busy = true;
                        centerCameraOn(0x0);
                        if (attacked[0x0]) {
                            updateState(0x0);
                            stepEntity(0x0, !attacked[0x0]);
                        } else {
                            stepEntity(0x0, true);
                        }

                        if (animState[0x0] == 0 || animState[0x0] == 1) {
                            animState[0x0] = 1;
                            actionStep = 25;
                            attackCount = 0;
                        }
                        break;

                    case 21:
                        if (updateSequence(monsterIdx, monsterIdx)) {
                            setEntryFrame(monsterIdx, (byte) 2);
                            attackReady = false;
                            actionStep = 22;
                        }
                        break;

                    case 22:
                        centerCameraOn(monsterIdx);

                        if (animState[monsterIdx] == 24) {
                            startSequence(0x48, monsterIdx);
                            actionStep = 23;
                        }
                        break;

                    case 23:
                        if (updateSequence(monsterIdx, monsterIdx)) {
                            actionStep = 30;
                            attackReady = false;
                            attackCount = 0;
                        }
                        break;

                    case 25:
                        ++attackCount;
                        centerCameraOn(0x0);
                        if (attackCount >= 30) {
                            actionStep = 26;
                            attackCount = 0;
                        }
                        break;

                    case 26:
                        ++attackCount;
                        centerCameraOn(monsterIdx);
                        if (attackCount >= 30) {
                            startSequence(0x47, monsterIdx);
                            actionStep = 21;
                        }
                        break;

                    case 30:
                        busy = true;
                        ++attackCount;
                        centerCameraOn(0x0);
                        // nextInt() % 20 is -19..19, so the camera shakes by up to 19 × (tileWidth /
                        // 100) either way on both axes.
                        camX += random.nextInt() % 20 * (tileWidth / 100);
                        camY += random.nextInt() % 20 * (tileWidth / 100);

                        for (int i = 0; i < entityCount; ++i) {
                            if (entityType[i] == 0x5) {
                                // Over the 40 ticks of this step, each type-5 entity moves 40 ×
                                // 5·tileHeight/40, which is five tile heights. For example,
                                // tileHeight 1000 gives 125 per tick and 5000 in total.
                                posY[i] += 5 * tileHeight / 40;
                            }
                        }

                        if (attackCount == 40) {
                            attackCount = 0;
                            actionStep = 31;
                            busy = false;
                            actionCounter = 0x0;
                            aiMode[0x0] = -1;
                        }
                        break;

                    case 31:
                        ++attackCount;
                        runGameplayTick();
                        if (attackCount == 5) {
                            attackCount = 0;
                            actionStep = 1;
                            busy = false;
                        }
                        break;

                    case 40:
                        centerCameraOn(0x0);
                        updateState(0x0);
                        stepEntity(0x0, !attacked[0x0]);

                        ++attackCount;
                        busy = true;
                        // This waits until entity 0 is idle in 0 or 1, or until the tick on which
                        // attackCount equals 60.
                        if (animState[0x0] != 0 && animState[0x0] != 1 && attackCount != 60) {
                            break;
                        }

                        // Entity 0 is turned to state 1 when its posX is smaller than the
                        // monster's, and to 0 otherwise.
                        animState[0x0] = posX[0x0] < posX[monsterIdx] ? (byte) 1 : (byte) 0;
                        actionStep = 49;
                        setEntryFrame(monsterIdx, (byte) 24);
                        attackCount = 0;
                        break;

                    case 41:
                        ++attackCount;
                        centerCameraOn(monsterIdx);
                        if (attackCount == 5) {
                            actionStep = 42;
                            setEntryFrame(monsterIdx, (byte) 30);
                            entityActive[monsterIdx] = true;
                        }
                        break;

                    case 42:
                        updateState(monsterIdx);
                        // velY falls by 768 every tick before the step. The camera is copied into
                        // camX2/camY2, which other states copy back into camX/camY.
                        velY[monsterIdx] -= 768;
                        stepEntity(monsterIdx, !attacked[monsterIdx]);

                        centerCameraOn(monsterIdx);
                        camX2 = camX;
                        camY2 = camY;

                        if (animState[monsterIdx] == 0 || animState[monsterIdx] == 1) {
                            actionStep = 48;
                            setEntryFrame(monsterIdx, (byte) 14);
                            attackCount = 0;
                        }
                        break;

                    case 47:
                        ++attackCount;
                        centerCameraOn(monsterIdx);
                        if (attackCount == 5) {
                            actionStep = 41;
                            attackCount = 0;
                        }
                        break;

                    case 48:
                        centerCameraOn(monsterIdx);
                        ++attackCount;
                        if (attackCount >= 30) {
                            attackCount = 0;
                            actionStep = 100;
                            startSequence(0x55, monsterIdx);
                        }
                        break;

                    case 49:
                        ++attackCount;
                        centerCameraOn(0x0);
                        if (attackCount == 20) {
                            actionStep = 47;
                            attackCount = 0;
                        }
                        break;

                    case 60:
                        attackReady = false;
                        busy = true;
                        selectAction(0x6);
                        aiMode[0x0] = -1;
                        break;

                    case 100:
                        if (updateSequence(monsterIdx, monsterIdx)) {
                            actionStep = 101;
                            startSequence(86, monsterIdx);
                        }
                        break;

                    case 101:
                        if (updateSequence(monsterIdx, monsterIdx)) {
                            // animTick2 picks the branch: 0 goes to 200–205 with mode 2, and 1
                            // goes to 300–351 with mode 1.
                            if (animTick2 == 0) {
                                actionStep = 200;
                                mode = 2;
                                attackCount = 0;
                            } else if (animTick2 == 1) {
                                attackCount = 0;
                                actionStep = 300;
                                mode = 1;
                            }
                        }
                        break;

                    case 200:
                        centerCameraOn(0x0);
                        ++attackCount;
                        if (attackCount > 10) {
                            actionStep = 201;
                            startSequence(89, 0);
                        }
                        break;

                    case 201:
                        if (updateSequence(0x0, 0x0)) {
                            actionStep = 202;
                            attackCount = 0;
                            // Facing toggles between 0 and 1; any other value becomes 0.
                            animState[0x0] = animState[0x0] == 0 ? (byte) 1 : (byte) 0;
                        }
                        break;

                    case 202:
                        centerCameraOn(monsterIdx);
                        ++attackCount;
                        if (attackCount > 20) {
                            actionStep = 203;
                            setEntryFrame(monsterIdx, (byte) 16);
                        }
                        break;

                    case 203:
                        if (animState[monsterIdx] == 18) {
                            actionStep = 204;
                            attackCount = 0;

                            // pieceArg is set by state 34 and difficulty by state 35. When either
                            // is 1, the type-12 shot is skipped and step 204 plays entry frames
                            // 8/9 instead.
                            if (pieceArg != 1 && difficulty != 1) {
                                addShotChecked((byte) 12, posX[0], posY[0], 100);
                            }

                            // Shots are spaced one per 20480 units of Manhattan distance between
                            // the two entities, running from entity 0's box top towards the
                            // monster's. For example, dx 40960 and dy 20480 give 61440 / 20480 = 3
                            // segments, so shots land at 0, 1/3 and 2/3 of the way. When segments
                            // is 0 the loop below never runs, so the division by segments is never
                            // reached.
                            int segments = (Math.abs(posX[0] - posX[monsterIdx]) + Math.abs(posY[0] - posY[monsterIdx]))
                                    / 20480;

                            // The shot count is capped at 60, but the spacing still divides by
                            // segments. Beyond 60 segments the shots therefore cover only the
                            // first 60/segments of the line.
                            for (int step = 0; step < Math.min(60, segments); ++step) {
                                addShot(
                                        (byte) 15,
                                        posX[0] + step * (posX[monsterIdx] - posX[0]) / segments,
                                        posY[0] + boxTop[entityType[0]] + step * (posY[monsterIdx]
                                                + boxTop[entityType[monsterIdx]]
                                                - posY[0]
                                                - boxTop[entityType[0]]) / segments,
                                        100
                                );
                            }
                        }
                        break;

                    case 204: {
                        centerCameraOn(0);
                        ++attackCount;
                        // The branch ends after more than 40 ticks, once entity 0 is idle.
                        if (attackCount > 40 && (animState[0] == 0 || animState[0] == 1)) {
                            actionStep = 205;
                            attackCount = 0;
                            break;
                        }

                        if (pieceArg == 1 || difficulty == 1) {
                            if (animState[0] == 0) {
                                setEntryFrame(0, (byte) 8);
                            } else if (animState[0] == 1) {
                                setEntryFrame(0, (byte) 9);
                            }

                            if (attacked[0]) {
                                updateState(0);
                            } else {
                                stepEntity(0, true);
                            }
                        }
                        break;
                    }

                    case 205:
                        ++attackCount;
                        if (attackCount > 10) {
                            actionStep = 60;
                            attackCount = 0;
                        }
                        break;

                    case 299:
                        if (updateSequence(0, 0)) {
                            actionStep = 301;
                        }
                        break;

                    case 300:
                        centerCameraOn(0);
                        ++attackCount;
                        if (attackCount > 10) {
                            actionStep = 299;
                            startSequence(87, 0);
                        }
                        break;

                    case 301:
                        centerCameraOn(0x0);
                        if (moveSprite(0x0, monsterIdx, tileWidth, true)) {
                            actionStep = 302;
                            stepEntity(0x0, true);
                            startSequence(88, monsterIdx);
                        }
                        break;

                    case 302:
                        if (updateSequence(monsterIdx, monsterIdx)) {
                            attackCount = 0;
                            // Unless pieceArg or difficulty is 1, a type-12 shot lasting 15 is
                            // added and 25 ticks pass in 350/351 before step 303. Otherwise step
                            // 303 starts at once.
                            if (pieceArg != 1 && difficulty != 1) {
                                actionStep = 350;
                                addShotChecked((byte) 12, posX[0], posY[0], 15);
                                attackCount = 0;
                            } else {
                                actionStep = 303;
                                setAnimation(0, (byte) 13, (byte) 1);
                            }

                            attackReady = false;
                        }
                        break;

                    case 303:
                        centerCameraOn(0);
                        if (attacked[0]) {
                            updateState(0);
                        } else {
                            stepEntity(0, true);
                        }

                        // The branch waits until the monster reaches state 6 or 7.
                        if (animState[monsterIdx] == 6 || animState[monsterIdx] == 7) {
                            actionStep = 304;
                            attackCount = 0;
                        }
                        break;

                    case 304:
                        ++attackCount;
                        if (attackCount > 20) {
                            actionStep = 60;
                        }
                        break;

                    case 350:
                        ++attackCount;
                        if (attackCount > 15) {
                            actionStep = 351;
                            attackCount = 0;
                        }
                        break;

                    case 351:
                        ++attackCount;
                        if (attackCount > 10) {
                            actionStep = 303;
                            // Facing 1 picks animation 13 with argument 1; any other facing picks
                            // 12 with 0.
                            setAnimation(
                                    0,
                                    animState[0] == 1 ? (byte) 13 : (byte) 12,
                                    animState[0] == 1 ? (byte) 1 : (byte) 0
                            );
                        }
                        break;

                    default:
                        break;
                }
            } break;

            case 32: {
                // hintIcon and aiMode[0] are cleared on every tick of this state.
                hintIcon = -1;
                aiMode[0x0] = -1;

                // Steps run 0 (wait for idle), then 10 (arm), then 1, then 2, then 3 (finish).
                switch (actionStep) {
                    case 0x0:
                        velX[0x0] = 0;
                        if (attacked[0x0]) {
                            updateState(0x0);
                        } else {
                            stepEntity(0x0, true);
                        }

                        if (animState[0x0] == 0 || animState[0x0] == 1) {
                            actionStep = 10;
                        }
                        break;

                    case 0x1:
                        animState[0x0] = (animState[0x0] & 1) == 0 ? (byte) 0x28 : (byte) 0x29;
                        attacked[0x0] = false;
                        // With direction 15, posY falls by tileHeight/30 per tick. For example,
                        // tileHeight 1200 gives 40 per tick, so getting past countdown - 300 takes
                        // 8 ticks.
                        posY[0x0] -= tileHeight / (2 * direction);
                        if (posY[0x0] < countdown - tileHeight / 4) {
                            actionStep = 2;
                            baseY2 = camY2;
                        }
                        break;

                    case 0x2:
                        // Damage is 20 per tick while posY plus the kind's boxTop is below the
                        // level kept in countdown. At zero hit points the state becomes 29, and
                        // the recursive call runs it within this same tick.
                        if (posY[0x0] + boxTop[entityType[0x0]] < countdown) {
                            hitPoints[0x0] -= 0x14;
                            if (hitPoints[0x0] <= 0x0) {
                                hitPoints[0x0] = 0x0;
                                animState[0x0] = (animState[0x0] & 1) == 0 ? (byte) 6 : (byte) 7;
                                selectAction(0x1d);
                                updateCurrentState();
                            }
                        }

                        if (freeze) {
                            // While a pattern is pending, posY drops by tileHeight/60 per tick.
                            // Only the actionCounter value 300 + patternIndex (300..303 for
                            // patterns 0..3) raises it by tileHeight/6, and the state ends once
                            // posY is back at countdown.
                            posY[0x0] -= tileHeight / (4 * direction);
                            if (patternIndex == 0 && actionCounter == 300 || patternIndex == 1 && actionCounter == 301
                                    || patternIndex == 2 && actionCounter == 302 || patternIndex == 3 && actionCounter == 303) {
                                posY[0x0] += tileHeight / 6;
                                if (posY[0x0] >= countdown) {
                                    posY[0x0] = countdown;
                                    actionStep = 3;
                                }
                                freeze = false;
                                actionCounter = 0;
                                pendingCount = 0;
                            } else {
                                // hintIcon is reset to -1 at the top of every tick, so 12 +
                                // patternIndex (12..15) shows only on ticks where the match is
                                // still awaited.
                                hintIcon = (byte) (patternIndex + 12);
                            }
                        }

                        --pendingCount;
                        if (pendingCount <= 0) {
                            // A new pattern stays in the half it started in: 0 and 1 draw again
                            // from 0..1, and 2 and 3 draw from 2..3. Math.abs is needed because
                            // nextInt() % 2 can be -1.
                            patternIndex = patternIndex < 2 ? Math.abs(random.nextInt() % 2) : 2 + Math.abs(random.nextInt() % 2);
                            pendingCount = direction;
                            freeze = true;
                        }

                        camY = baseY2;
                        break;

                    case 0x3:
                        busy = false;
                        attackReady = false;
                        setState(0x0);
                        aiMode[0x0] = -1;
                        break;

                    case 0xa:
                        if (animState[0x0] == 0 || animState[0x0] == 1) {
                            animState[0x0] = animState[0x0] == 0 ? (byte) 40 : (byte) 41;
                            // countdown keeps the starting posY as the level the entity has to get
                            // back to.
                            countdown = posY[0x0];
                            actionStep = 1;
                            patternIndex = Math.abs(random.nextInt() % 4);
                        }

                        // In this state direction holds the tick period 15, not a sign. It divides
                        // tileHeight in steps 1 and 2 and refills pendingCount, so it must stay
                        // non-zero.
                        direction = 0xf;
                        pendingCount = direction;
                        freeze = true;
                        break;

                    default:
                        break;
                }

                camX = posX[0x0] - frameDeltaX(
                        animations[entryGroup[entityType[0x0]]],
                        entityFrameA[0x0],
                        colBuffer[0x0],
                        0x0
                );

                if ((animState[0x0] & 1) == 0) {
                    camX += cullLeft;
                } else {
                    camX += midOffset;
                }
            } break;

            case 34: {
                // Steps 0 and 1 only refresh the camera; later steps also step entity 0.
                if (actionStep <= 1) {
                    runGameplayTick();
                } else {
                    stepEntity(0x0, !attacked[0x0]);
                }

                int bossIdx = 0;

                for (int i = 0; i < entityCount; ++i) {
                    if (entityType[i] == 0x7) {
                        bossIdx = i;
                        break;
                    }
                }

                // Only the paths that break copy nextStep into actionStep. The return paths keep
                // whatever actionStep the case set.
                int nextStep;
                switch (actionStep) {
                    case 0x0:
                        // Step 0 arms a 600-tick countdown. Step 1 moves to 20 when it runs out,
                        // or to 30 as soon as any type-7 entity has exactly zero hit points.
                        countdown = 0x258;
                        pendingCount = countdown;
                        nextStep = 1;
                        break;

                    case 0x1:
                        --countdown;
                        if (countdown <= 0) {
                            actionStep = 20;
                            attackCount = 0;
                            return;
                        }

                        for (int i = 0; i < entityCount; ++i) {
                            if (entityType[i] == 0x7 && hitPoints[i] == 0) {
                                actionStep = 30;
                                attackCount = 0;
                            }
                        }
                        return;

                    case 0x2:
                        busy = true;
                        // Once both are idle they are turned to face each other: if the boss is
                        // right of entity 0, the boss gets 14 and entity 0 gets 1; otherwise 15
                        // and 0. Until both hold those facings, the step only keeps entity 0
                        // updated.
                        if ((animState[bossIdx] == 0 || animState[bossIdx] == 1) && (animState[0x0] == 0 || animState[0x0] == 1)) {
                            if (posX[bossIdx] - posX[0x0] > 0) {
                                animState[bossIdx] = 14;
                                animState[0x0] = 1;
                            } else {
                                animState[bossIdx] = 15;
                                animState[0x0] = 0;
                            }
                        }

                        if (animState[bossIdx] != 14 && animState[bossIdx] != 15 || animState[0x0] != 0 && animState[0x0] != 1) {
                            aiMode[0x0] = -1;
                            if (attacked[0x0]) {
                                updateState(0x0);
                            } else {
                                runGameplayTick();
                            }
                            return;
                        }

                        // Once entity 0 is within tileWidth, the boss entry frame follows the boss's
                        // parity, 0x10 or 0x11.
                        if (moveSprite(0x0, bossIdx, tileWidth, true)) {
                            actionStep = 5;
                            attackCount = 0;
                            if ((animState[bossIdx] & 1) == 0) {
                                setEntryFrame(bossIdx, (byte) 0x10);
                            } else {
                                setEntryFrame(bossIdx, (byte) 0x11);
                            }
                        }
                        return;

                    case 0x3:
                        if (attacked[0x0]) {
                            updateState(0x0);
                        }

                        ++attackCount;
                        busy = true;
                        if (attackCount > 30) {
                            actionStep = 4;
                            // pieceArg records the path taken: 1 after the timed wait in step 3, 2
                            // after sequence 0x45 in step 5. State 31 reads it.
                            pieceArg = (byte) 0x1;
                        }
                        return;

                    case 0x4:
                        busy = true;
                        selectAction(0x6);
                        return;

                    case 0x5:
                        busy = true;
                        if (attacked[bossIdx]) {
                            updateState(bossIdx);
                        }
                        if (animState[bossIdx] != 18 && animState[bossIdx] != 19) {
                            return;
                        }

                        startSequence(0x45, 0x0);
                        actionStep = 6;
                        pieceArg = (byte) 0x2;
                        return;

                    case 0x6:
                        if (updateSequence(0x0, 0x0)) {
                            attackReady = false;
                            nextStep = 4;
                            break;
                        }
                        return;

                    case 0x14:
                    case 0x1e:
                        busy = true;
                        aiMode[0x0] = -1;
                        if (attacked[0x0]) {
                            updateState(0x0);
                        } else {
                            runGameplayTick();
                        }

                        aiMode[0x0] = -1;
                        if (animState[0x0] != 0 && animState[0x0] != 1) {
                            return;
                        }
                        // Steps 20 and 30 wait for entity 0 to be idle, then map to step/10, so 20
                        // → 2 and 30 → 3. The exception is that 20 goes to 3 when the boss already
                        // has no hit points.
                        nextStep = actionStep == 20 && hitPoints[bossIdx] == 0 ? 3 : actionStep / 10;
                        break;

                    default:
                        return;
                }
                actionStep = nextStep;
            } break;

            case 35: {
                busy = true;
                // The first type-10 entity is used, or entity 0 if there is none.
                int glitchIdx = 0;

                for (int i = 0; i < entityCount; ++i) {
                    if (entityType[i] == 0xa) {
                        glitchIdx = i;
                        break;
                    }
                }

                if (actionStep == 0) {
                    aiMode[0x0] = -1;
                    actionCounter = 0;
                    runGameplayTick();
                } else {
                    if (attacked[0x0]) {
                        updateState(0x0);
                    } else {
                        stepEntity(0x0, true);
                    }

                    if (attacked[glitchIdx]) {
                        updateState(glitchIdx);
                    }
                }

                switch (actionStep) {
                    case 0:
                        // On the first tick every type-3 entity loses its hit points and gets
                        // entry frame 4 or 5 by its parity.
                        if (attackCount == 0) {
                            for (int i = 0; i < entityCount; ++i) {
                                if (entityType[i] == 0x3) {
                                    hitPoints[i] = 0;
                                    setEntryFrame(i, (animState[i] & 1) == 0 ? (byte) 4 : (byte) 5);
                                }
                            }
                        }

                        ++attackCount;
                        attackReady = false;
                        if (attackCount > 15 && (animState[0] == 0 || animState[0] == 1)) {
                            startSequence(58, glitchIdx);
                            actionStep = 1;
                            attackCount = 0;
                        }
                        break;

                    case 1:
                        if (updateSequence(glitchIdx, 0)) {
                            actionStep = 6;
                            startSequence(63, 0);
                        }
                        break;

                    case 6:
                        if (updateSequence(0, 0)) {
                            // animTick2 0 sets difficulty 2 and plays sequence 64. 1 plays 65 and
                            // then activates the type-10 entity with difficulty 1. State 31 reads
                            // difficulty.
                            if (animTick2 == 0) {
                                difficulty = 0x2;
                                startSequence(64, 0x0);
                                actionStep = 7;
                            } else if (animTick2 == 1) {
                                startSequence(65, 0x0);
                                actionStep = 8;
                            }
                        }
                        break;

                    case 7:
                        if (updateSequence(0x0, 0x0)) {
                            attackReady = false;
                            actionStep = 10;
                        }
                        break;

                    case 8:
                        if (updateSequence(0x0, 0x0)) {
                            entityActive[glitchIdx] = true;
                            attackReady = false;
                            difficulty = (byte) 1;
                            actionStep = 9;
                        }
                        break;

                    case 9:
                        // Entity 0 keeps closing to tileWidth while the type-10 entity is in 22 or 23.
                        // The step ends when that entity reaches 6 or 7.
                        if (animState[glitchIdx] == 22) {
                            if (moveSprite(0x0, glitchIdx, tileWidth, true)) {
                                setAnimation(0x0, (byte) 13, (byte) 1);
                            }
                        } else if (animState[glitchIdx] == 23) {
                            if (moveSprite(0x0, glitchIdx, tileWidth, true)) {
                                setAnimation(0x0, (byte) 12, (byte) 0);
                            }
                        } else if (animState[glitchIdx] == 6 || animState[glitchIdx] == 7) {
                            attackReady = false;
                            actionStep = 10;
                            camX = posX[0x0] - (fieldWidth >> 1);
                            camY = posY[0x0] - 109226;
                        }
                        break;

                    case 10:
                        ++attackCount;
                        if (attackCount > 15) {
                            attackCount = 0;
                            actionStep = 11;
                        }
                        break;

                    case 11:
                        attackReady = false;
                        busy = true;
                        selectAction(0x6);
                        aiMode[0x0] = -1;
                        break;

                    default:
                        break;
                }
            } break;

            default: {
            }
        }
    }

    /**
     * Fixed once when the class initializes, so later changes to fieldWidth do not update it. With
     * fieldWidth 240 it is -160.
     */

    private static void enterTile(int x, int y) {
        // While state 1 is active with state 28 or 29, entering a tile does nothing.
        if (lastState == 1 && (state == 28 || state == 29))
            return;
        if (frameX[x][y] == 8 && !hintsEnabled)
            return;
        else if (lastState == 1 && state == 20)
            return;
        else if (frameX[x][y] == 30 && hitPoints[0] <= 0)
            return;
        else if (dirtyFlags[frameX[x][y]] ||
                frameState[x][y] < 1) {
            // Step, attack count and camera are reset only when switching to a different state, so
            // re-entering the current one keeps its progress.
            if (lastState != 1 || state != frameX[x][y]) {
                actionStep = 0;
                attackCount = 0;
                camX = camX2;
                camY = camY2;
            }
            // The per-tile visit count is a byte, so it is capped at 100 and can never pass 127.
            frameState[x][y]++;
            if (frameState[x][y] > 100) {
                frameState[x][y] = 100;
            }
            setState(1);
            state = frameX[x][y];
            // A tile with an empty chunk list leads to scene 0.
            nextSceneId = chunkGrid[x][y].length > 0
                    ? chunkGrid[x][y][0]
                    : 0;
        }
    }

    private static void selectAction(int level) {
        // Same lock as enterTile: nothing can be selected while state 28 or 29 runs under state 1.
        if (lastState == 1 && (state == 28 || state == 29))
            return;
        if (lastState != 1 || state != level) {
            actionStep = 0;
            attackCount = 0;
        }
        state = level;
        setState(1);
        camX = camX2;
        camY = camY2;
    }

    private static void leaveWaterZone() {
        // Cancelling only applies to state 30 under state 1, and it resets aiMode[0] to -1.
        if (lastState == 1 && state == 30) {
            busy = false;
            attackReady = false;
            setState(0);
            aiMode[0] = -1;
        }
    }

    // Applies a hit from one unit to another; returns whether the hit was handled.
    private static boolean attackUnit(int defender, int attacker) {
        // Type and kind come from the unit at index defender, while hit points and frames change
        // on the unit at index attacker. Only the last branch returns false, when neither index is
        // 0 and no earlier case matched.
        byte attackerType = entityType[defender];
        byte attackerKind = abilityKinds[defender];

        if (attacker == 0) {
            // Once triggerAbilities has set this flag, unit 0 takes no damage at all.
            if (buttonPressed[kindStatus]) {
                return true;
            }
            if ((animState[attacker] == 14 && posX[attacker] > posX[defender])
                    || (animState[attacker] == 15 && posX[attacker] < posX[defender])) {
                // Damage here is baseDamage * matrix / 100. For example, baseDamage 100 and matrix
                // 30 give 30, and any result of 0 or less skips spendCounter.
                if (((baseDamage) * damageMatrix[attackerType][attackerKind] / 100) > 0) {
                    spendCounter(blockEnergyCost);
                }
                if (counterTurns == 0) {
                    blocked = true;
                } else if (entityType[defender] == 7) {
                    attackTimer[defender] = 0;
                }
            }
            // Because && binds tighter than ||, damage applies when counterTurns is 0 or when the
            // 14/15 position test above is false.
            if (counterTurns == 0
                    || (animState[attacker] != 14 || posX[attacker] <= posX[defender])
                    && (animState[attacker] != 15 || posX[attacker] >= posX[defender])) {
                hitPoints[attacker] -= (baseDamage) * damageMatrix[attackerType][attackerKind] / 100;

                if (((baseDamage) * damageMatrix[attackerType][attackerKind] / 100) != 0) {
                    if (hitPoints[attacker] <= 0) {
                        hitPoints[attacker] = 0;
                        // An even animState picks frame 4 and an odd one picks 5. The same parity
                        // rule chooses between the 8/9 and 24/25 pairs below.
                        setEntryFrame(attacker, ((animState[attacker] & 1) == 0) ? (byte) 4 : (byte) 5);
                    } else {
                        if ((entityType[defender] != 8)
                                && (entityType[defender] == 1
                                || animState[attacker] == 30 || animState[attacker] == 31
                                || animState[attacker] == 28 || animState[attacker] == 29)) {
                            // Unlike the other frame choices, this one takes its parity from the
                            // defender's animState and gives 10 when that value is odd.
                            setEntryFrame(attacker, ((animState[defender] & 1) != 0) ? (byte) 10 : (byte) 11);
                        } else {
                            if ((animState[attacker] == 20) || (animState[attacker] == 21)) {
                                aiMode[attacker] = 4;
                            } else {
                                setEntryFrame(attacker, ((animState[attacker] & 1) == 0) ? (byte) 8 : (byte) 9);
                            }
                        }
                    }
                }
            }
            return true;
        } else if (((entityType[attacker] == 3) || (entityType[attacker] == 10))
                && ((animState[attacker] == 14 && posX[attacker] > posX[defender])
                || (animState[attacker] == 15 && posX[attacker] < posX[defender]))) {
            return true;
        } else if (entityType[attacker] == 5) {
            if (entityType[defender] != 5) {
                entryDone[attacker] = false;

                // Armor damage is attackFactor * max(0, (100 - defense) * matrix / 100) / 100. For
                // example, factor 100, defense 40 and matrix 50 give 30. A defense of 100 or more
                // yields 0.
                hitPoints[attacker] -= (attackFactor) * (Math.max(0,
                        (100 - (armorSet == 0
                                ? defenseA
                                : defenseB)[entityType[attacker]])
                                * damageMatrix[attackerType][attackerKind]
                                / 100))
                        / 100;
                addUntimedShot(((animState[defender] & 1) == 0 ? (byte) 13 : (byte) 14), posX[defender], posY[defender]);
                attackTimer[attacker] = 0;
                if (hitPoints[attacker] <= 0) {
                    hitPoints[attacker] = 0;
                    entityActive[attacker] = false;
                    setEntryFrame(attacker, ((animState[attacker] & 1) == 0)
                            ? (byte) 4 : (byte) 5);
                } else {
                    // A surviving type 5 unit plays its hurt frame only while actionStep is 4.
                    if (actionStep == 4) {
                        setEntryFrame(attacker, ((animState[attacker] & 1) == 0)
                                ? (byte) 8 : (byte) 9);
                    }
                }
            }
            return true;
        } else {
            if (defender == 0) {
                boolean magic = false;
                // All 10 ability slots are scanned. A match for default, heal or status returns at
                // once, while a buff match only marks the hit as magic and keeps scanning.
                for (int i = 0; i < 10; i++) {
                    if (attackerKind == abilityIds[defaultKind][i]) {
                        // The timer is set to 10 before it is used as a divisor, so the divisions
                        // below never divide by zero. For example, tileWidth 25 gives velX of
                        // -10 or 10.
                        attackTimer[attacker] = 10;
                        {
                            entryDone[attacker] = (false);
                            removeShot((byte) 10, posX[attacker], posY[attacker]);
                            // Velocity is negative when the defender lies to the right, and
                            // animState then becomes 11.
                            if ((posX[defender] > posX[attacker])) {
                                attacked[attacker] = (false);
                                velX[attacker] = -4 * tileWidth / attackTimer[attacker];
                                animState[attacker] = 11;
                            } else {
                                attacked[attacker] = (false);
                                velX[attacker] = 4 * tileWidth / attackTimer[attacker];
                                animState[attacker] = 10;
                            }
                        }
                        aiMode[attacker] = (-1);
                        return true;
                    } else if (attackerKind == abilityIds[kindHeal][i]) {
                        // keyStates[kindHeal] must stay within 0..4 to index buttonX.
                        attackTimer[attacker] = buttonX[keyStates[kindHeal]];
                        removeShot((byte) 10, posX[attacker], posY[attacker]);
                        addShotChecked((byte) 10, posX[attacker], posY[attacker], 30);
                        entryDone[attacker] = (true);
                        return true;
                    } else if (attackerKind == abilityIds[kindBuff][i]) {
                        addUntimedShot((byte) 11, posX[attacker], posY[attacker]);
                        magic = true;
                    } else if (attackerKind == abilityIds[kindStatus][i]) {
                        return true;
                    }
                }
                // Units in animState 4 or 5 take no further damage.
                if ((animState[attacker] == 4) || (animState[attacker] == 5)) {
                    return true;
                } else {
                    entryDone[attacker] = (false);
                    removeShot((byte) 10, posX[attacker], posY[attacker]);
                    if (magic) {
                        // Magic hits are reduced by magicDefense instead of armor. They use the
                        // same formula as the armor case.
                        hitPoints[attacker] -= (attackFactor) * Math.max(0,
                                (100 - magicDefense[entityType[attacker]])
                                        * damageMatrix[attackerType][attackerKind]
                                        / 100)
                                / 100;
                    } else {
                        hitPoints[attacker] -= (attackFactor) * Math.max(0,
                                (100 - (armorSet == 0
                                        ? defenseA
                                        : defenseB)
                                [entityType[attacker]])
                                        * damageMatrix[attackerType][attackerKind] / 100)
                                / 100;
                    }
                    addUntimedShot(((posX[defender] < posX[attacker]) ? (byte) 1 : (byte) 0),
                            posX[defender], posY[defender]);
                    if (hitPoints[attacker] <= 0) {
                        hitPoints[attacker] = 0;
                        if (arenaMode) {
                            counter++;
                            // In arena mode cursorX must be in 100..103, or bonusValues is indexed
                            // out of range.
                            score += bonusValues[cursorX - 100];
                        }
                        if ((entityType[attacker] == 10))
                        {
                            // On difficulty 1, a type 10 unit is left at 1 hit point and plays
                            // frame 24/25 instead of its defeat frame.
                            if (difficulty == 1) {
                                hitPoints[attacker] = 1;
                                setEntryFrame(attacker, ((animState[attacker] & 1) == 0) ? (byte) 24 : (byte) 25);
                            } else {
                                setEntryFrame(attacker, ((animState[attacker] & 1) == 0) ? (byte) 4 : (byte) 5);
                            }
                        }
                        else {
                            setEntryFrame(attacker, (animState[attacker] & 1) == 0 ? (byte) 4 : (byte) 5);
                        }
                    } else {
                        // These kinds force frame 11 or 10 whatever the unit's parity.
                        if ((attackerKind == 4) || (attackerKind == 8) || (attackerKind == 25)) {
                            setEntryFrame(attacker, (byte) 11);
                        } else {
                            if ((attackerKind == 5) || (attackerKind == 9) || (attackerKind == 24)) {
                                setEntryFrame(attacker, (byte) 10);
                            } else {
                                setEntryFrame(attacker, ((animState[attacker] & 1) == 0) ? (byte) 8 : (byte) 9);
                            }
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Only unit 0 triggers abilities. All 10 slots are checked, so a kind listed in several lists
     * fires each matching effect.
     */
    private static void triggerAbilities(int index) {
        byte type = abilityKinds[index];

        if (index == 0) {
            for (int i = 0; i < 10; i++) {
                if (type == abilityIds[defaultKind][i]) {
                    addUntimedShot((((animState[index] & 1) == 0) ? (byte) 8 : (byte) 9), posX[index], posY[index]);
                } else {
                    if (type == abilityIds[kindHeal][i]) {
                        addUntimedShot((((animState[index] & 1) == 0) ? (byte) 6 : (byte) 7), posX[index], posY[index]);
                    } else {
                        if (type == abilityIds[kindBuff][i]) {
                            addUntimedShot((((animState[index] & 1) == 0) ? (byte) 2 : (byte) 3), posX[index], posY[index]);
                            addUntimedShot((((animState[index] & 1) == 0) ? (byte) 4 : (byte) 5), posX[index], posY[index]);
                        } else {
                            if (type == abilityIds[kindStatus][i]) {
                                // Setting this flag makes attackUnit ignore hits on unit 0.
                                buttonPressed[kindStatus] = true;
                                // keyStates[kindStatus] must stay within 0..4 to index buttonY.
                                // The timer value is also passed as the shot's extra argument.
                                attackTimer[index] = buttonY[keyStates[kindStatus]];
                                addShotChecked((byte) 12, posX[index], posY[index], attackTimer[index]);
                            }
                        }
                    }
                }
            }
        }
    }



	// Entry point and shared app state.
	/**
	 * This works out to 416 pixels, which is 425984 in fixed point.
	 */

	// World / camera dimensions (fixed-point, 10 fractional bits).
	/**
	 * This is computed once at class load from the initial fieldWidth and is final, so later
	 * changes to fieldWidth do not move it.
	 */



	// Resources and entities.

	// Called when an entity's current animation has ended; returns true when the entity was handled.
	private static boolean finishAnimation(int kind) {
		boolean result = false;
		boolean handled;
		if (entityType[kind] == 0) {
			if (animState[kind] == 33 || animState[kind] == 47) {
				animState[kind] = 29;
				// The multiply comes before the divide to keep precision. For example, jumpSpeed
				// 100 with kindAccel 250 gives 100 * 250 / 100 = 250.
				velX[kind] = jumpSpeed * kindAccel[entityType[kind]] / 100;
				velY[kind] = kindJitter[entityType[kind]];
				handled = true;
			} else if (animState[kind] == 32 || animState[kind] == 46) {
				animState[kind] = 28;
				velX[kind] = -jumpSpeed * kindAccel[entityType[kind]] / 100;
				velY[kind] = kindJitter[entityType[kind]];
				handled = true;
			} else if (animState[kind] == 26 || animState[kind] == 27) {
				// This keeps only the low bit, so 26 becomes 0 and 27 becomes 1. The even/odd
				// pairing of states is the same one drawArmSegments uses to choose its sign.
				animState[kind] = (animState[kind] & 1) == 0 ? (byte) 0 : (byte) 1;
				handled = true;
			} else if (animState[kind] == 5) {
				animState[kind] = 7;
				selectAction(28);
				onPlayerDeath();
				handled = true;
			} else if (animState[kind] == 4) {
				animState[kind] = 6;
				selectAction(28);
				onPlayerDeath();
				handled = true;
			} else if (animState[kind] == 13) {
				colBuffer[kind] = 0;
				if (entityFrameA[kind] == frameLimitTable[entityType[kind]][abilityKinds[kind]]) {
					damageNearby(kind);
					if (unitPathStep[entityType[kind]][abilityKinds[kind]] != -1) {
						setEntryFrame(kind, animState[kind]);
					} else {
						animState[kind] = 1;
						// The sign of the vertical velocity picks the airborne state. At zero the
						// entity stays in state 1.
						if (velY[kind] > 0) {
							animState[kind] = 29;
						} else if (velY[kind] < 0) {
							animState[kind] = 31;
						}

						aiMode[kind] = -1;
					}
				} else if (aiMode[kind] >= 1 && aiMode[kind] <= 4 && !entryFlag[kind]
						&& iconRows[abilityKinds[kind]][aiMode[kind]] != -1) {
					stepEntity(kind, true);
					// stepEntity may change the state. The queued attack is chained only if the
					// entity came back to state 1 and aiMode was not cleared.
					if (animState[kind] == 1 && aiMode[kind] >= 0) {
						setAnimation(kind, (byte) 13, iconRows[abilityKinds[kind]][aiMode[kind]]);
						aiMode[kind] = -1;
						actionCounter = 0;
					}
				} else {
					entryFlag[kind] = false;
					animState[kind] = 1;
					if (velY[kind] > 0) {
						animState[kind] = 29;
					} else if (velY[kind] < 0) {
						animState[kind] = 31;
					}

					aiMode[kind] = -1;
				}

				handled = true;
			} else if (animState[kind] == 12) {
				colBuffer[kind] = 0;
				if (entityFrameA[kind] == frameLimitTable[entityType[kind]][abilityKinds[kind]]) {
					damageNearby(kind);
					if (unitPathStep[entityType[kind]][abilityKinds[kind]] != -1) {
						setEntryFrame(kind, animState[kind]);
					} else {
						animState[kind] = 0;
						if (velY[kind] > 0) {
							animState[kind] = 28;
						} else if (velY[kind] < 0) {
							animState[kind] = 30;
						}

						aiMode[kind] = -1;
					}
				} else if (aiMode[kind] >= 1 && aiMode[kind] <= 4 && !entryFlag[kind]
						&& iconRows[abilityKinds[kind]][aiMode[kind]] != -1) {
					stepEntity(kind, true);
					if ((animState[kind] == 0) && (aiMode[kind] >= 0)) {
						animState[kind] = 12;
						setAnimation(kind, (byte) 12, iconRows[abilityKinds[kind]][aiMode[kind]]);
						aiMode[kind] = -1;
						actionCounter = 0;
					}
				} else {
					entryFlag[kind] = false;
					animState[kind] = 0;
					if (velY[kind] > 0) {
						animState[kind] = 28;
					} else if (velY[kind] < 0) {
						animState[kind] = 30;
					}

					aiMode[kind] = -1;
				}

				handled = true;
			} else {
				return result;
			}
		} else if (entityType[kind] == 8) {
			if (animState[kind] == 5) {
				animState[kind] = 1;
				// The entity is parked 20 field widths off to the left and below, outside the
				// drawn area.
				posX[kind] = -20 * fieldWidth;
				posY[kind] = -20 * heightFixed;
			} else if (animState[kind] == 4) {
				animState[kind] = 0;
				posX[kind] = -20 * fieldWidth;
				posY[kind] = -20 * heightFixed;
			} else {
				return result;
			}

			handled = true;
		} else if (entityType[kind] == 5) {
			if (animState[kind] == 8) {
				animState[kind] = 28;
			} else if (animState[kind] == 9) {
				animState[kind] = 29;
			} else if (animState[kind] == 13) {
				result = true;
				colBuffer[kind] = 0;
				attackTimer[kind] = 5;
				// When hit points are used up, this returns before the damage-frame check, so
				// damageNearby is never called on this path.
				if (hitPoints[kind] <= 0) {
					setEntryFrame(kind, (byte) 1);
					attackTimer[kind] = 50;
					aiMode[kind] = -1;
					return result;
				}

				if (entityFrameA[kind] == frameLimitTable[entityType[kind]][abilityKinds[kind]]) {
					damageNearby(kind);
					if (unitPathStep[entityType[kind]][abilityKinds[kind]] == -1) {
						animState[kind] = 1;
						aiMode[kind] = -1;
						return result;
					}

					setEntryFrame(kind, animState[kind]);
					return result;
				}

				entryFlag[kind] = false;
				animState[kind] = 3;
				aiMode[kind] = -1;
				return result;
			} else if (animState[kind] == 12) {
				result = true;
				colBuffer[kind] = 0;
				attackTimer[kind] = 5;
				if (hitPoints[kind] <= 0) {
					setEntryFrame(kind, (byte) 0);
					attackTimer[kind] = 50;
					aiMode[kind] = -1;
					return result;
				}

				if (entityFrameA[kind] == frameLimitTable[entityType[kind]][abilityKinds[kind]]) {
					damageNearby(kind);
					if (unitPathStep[entityType[kind]][abilityKinds[kind]] == -1) {
						animState[kind] = 0;
						aiMode[kind] = -1;
						return result;
					}

					setEntryFrame(kind, animState[kind]);
					return result;
				}

				entryFlag[kind] = false;
				animState[kind] = 2;
				aiMode[kind] = -1;
				return result;
			} else if (animState[kind] == 4) {
				entityActive[kind] = false;
				velX[kind] = 0;
				velY[kind] = 0;
				setAnimation(kind, (byte) 12, (byte) 2);
				aiMode[kind] = -1;
				attackTimer[kind] = 50;
			} else if (animState[kind] == 5) {
				entityActive[kind] = false;
				velX[kind] = 0;
				velY[kind] = 0;
				setAnimation(kind, (byte) 13, (byte) 3);
				aiMode[kind] = -1;
				attackTimer[kind] = 50;
			} else {
				// The && binds tighter than ||, so this returns unless the state is 0 or 1 and hit
				// points are at or below zero.
				if (animState[kind] != 0 && animState[kind] != 1 || hitPoints[kind] > 0) {
					return result;
				}

				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, animState[kind]);
				} else {
					animState[kind] = 6;
				}

				velX[kind] = 0;
				velY[kind] = 0;
			}

			handled = true;
		} else if (entityType[kind] == 3) {
			if (animState[kind] == 15) {
				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, (byte) 15);
				} else {
					animState[kind] = 1;
				}

				result = true;
			} else if (animState[kind] == 14) {
				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, (byte) 14);
				} else {
					animState[kind] = 0;
				}

				result = true;
			}

			if (cursorX == 8) {
				// The last entity of type 10 is the target.
				int target = 0;
				for (int j = 0; j < entityCount; j++) {
					if (entityType[j] == 10) {
						target = j;
					}
				}

				if (hitPoints[target] > 1 && lastState == 0) {
					if (animState[kind] == 5) {
						attackTimer[kind] = 20;
						setEntryFrame(kind, (byte) 7);
						return true;
					}

					if (animState[kind] == 4) {
						attackTimer[kind] = 20;
						setEntryFrame(kind, (byte) 6);
						return true;
					}

					if (animState[kind] == 7) {
						if (attackTimer[kind] == 0) {
							// The Manhattan distance is divided by 20480, which is 20 pixels in
							// 10-bit fixed point, so one particle goes every 20 pixels, capped at
							// 60. A distance under 20 pixels gives steps 0, the loop never runs,
							// and the division below is never reached.
							int steps = (Math.abs(posX[kind] - posX[target]) + Math.abs(posY[kind] - posY[target])) / 20480;
							for (int s = 0; s < Math.min(60, steps); s++) {
								// The y end point is raised by the target kind's boxTop, so the
								// trail ends at the top of its box rather than at its position.
								addShot((byte) 15, posX[kind] + s * (posX[target] - posX[kind]) / steps,
										posY[kind] + s * (posY[target] + boxTop[entityType[target]] - posY[kind]) / steps, 6);
							}

							setAnimation(kind, (byte) 13, (byte) 3);
							setAnimation(target, (animState[target] & 1) == 0 ? (byte) 12 : (byte) 13,
									(animState[target] & 1) == 0 ? (byte) 0 : (byte) 1);
							// The entity goes back to its kind's full health after firing at the
							// target.
							hitPoints[kind] = (short) kindMaxHealth[entityType[kind]];
						} else {
							setEntryFrame(kind, (byte) 7);
						}

						return true;
					}

					if (animState[kind] != 6) {
						return result;
					}

					if (attackTimer[kind] == 0) {
						int steps = (Math.abs(posX[kind] - posX[target]) + Math.abs(posY[kind] - posY[target])) / 20480;
						for (int s = 0; s < Math.min(60, steps); s++) {
							addShot((byte) 15, posX[kind] + s * (posX[target] - posX[kind]) / steps,
									posY[kind] + s * (posY[target] + boxTop[entityType[target]] - posY[kind]) / steps, 6);
						}

						setAnimation(kind, (byte) 12, (byte) 2);
						setAnimation(target, (animState[target] & 1) == 0 ? (byte) 12 : (byte) 13,
								(animState[target] & 1) == 0 ? (byte) 0 : (byte) 1);
						hitPoints[kind] = (short) kindMaxHealth[entityType[kind]];
						return true;
					}

					setEntryFrame(kind, (byte) 6);
					return true;
				}
			}

			return result;
		} else if (entityType[kind] == 10) {
			if (animState[kind] == 15) {
				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, (byte) 15);
				} else {
					animState[kind] = 1;
				}

				handled = true;
			} else if (animState[kind] == 14) {
				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, (byte) 14);
				} else {
					animState[kind] = 0;
				}

				handled = true;
			} else {
				byte next;
				if (animState[kind] == 5) {
					attackTimer[kind] = 20;
					// Hit points are pinned to 1 in states 4, 5, 22 and 23 and to 0 in states 6,
					// 7, 24 and 25.
					hitPoints[kind] = 1;
					actionStep = 0;
					attackCount = 0;
					selectAction(35);
					next = 23;
				} else if (animState[kind] == 4) {
					attackTimer[kind] = 20;
					hitPoints[kind] = 1;
					actionStep = 0;
					attackCount = 0;
					selectAction(35);
					next = 22;
				} else if (animState[kind] == 23) {
					hitPoints[kind] = 1;
					next = 23;
				} else if (animState[kind] == 22) {
					hitPoints[kind] = 1;
					next = 22;
				} else if (animState[kind] == 25) {
					hitPoints[kind] = 0;
					next = 7;
				} else if (animState[kind] == 24) {
					hitPoints[kind] = 0;
					next = 6;
				} else if (animState[kind] == 7) {
					hitPoints[kind] = 0;
					next = 7;
				} else if (animState[kind] == 6) {
					hitPoints[kind] = 0;
					next = 6;
				} else {
					return result;
				}

				setEntryFrame(kind, next);
				handled = true;
			}
		} else if (cursorX == 1 && entityType[kind] == 1) {
			if (animState[kind] == 5) {
				animState[kind] = 7;
				selectAction(20);
			} else if (animState[kind] == 4) {
				animState[kind] = 6;
				selectAction(20);
			} else {
				return result;
			}

			handled = true;
		} else if (entityType[kind] == 7) {
			byte next;
			if (animState[kind] == 17) {
				next = 19;
			} else if (animState[kind] == 16) {
				next = 18;
			} else if (animState[kind] == 19) {
				next = 19;
			} else if (animState[kind] == 18) {
				next = 18;
			} else if (animState[kind] == 8 || animState[kind] == 10) {
				animState[kind] = 0;
				attackTimer[kind] = 0;
				// After states 8 to 11 the entity goes back to idle, with its timer cleared and
				// aiMode set to 3.
				aiMode[kind] = 3;
				return result;
			} else if (animState[kind] == 9 || animState[kind] == 11) {
				animState[kind] = 1;
				attackTimer[kind] = 0;
				aiMode[kind] = 3;
				return result;
			} else {
				return result;
			}

			setEntryFrame(kind, next);
			handled = true;
		} else if (entityType[kind] == 11) {
			byte next;
			if (animState[kind] == 22) {
				next = 22;
			} else if (animState[kind] == 2) {
				next = 24;
			} else if (animState[kind] == 24) {
				next = 24;
			} else if (animState[kind] == 14) {
				next = 14;
			} else if (animState[kind] == 16) {
				next = 18;
			} else if (animState[kind] == 18) {
				next = 18;
			} else if (animState[kind] == 0) {
				next = 0;
			} else {
				return result;
			}

			setEntryFrame(kind, next);
			handled = true;
		} else {
			return result;
		}

		return handled;
	}

	private static void onPlayerDeath() { GameCanvas.vibrate(); }

	// Draws the three curved segments linking the entity's anchor points idx .. idx + 3.
	private static void drawArmSegments(int idx, Graphics g) {
		Image cloudTop = animations[entryGroup[entityType[idx]]].images[2];
		Image cloudSide = animations[entryGroup[entityType[idx]]].images[3];
		Image cloudBody = animations[entryGroup[entityType[idx]]].images[4];
		int sign = animState[idx] % 2 == 0 ? 1 : -1;

		int x1 = (posX[idx + 2] >> 10) - (camX2 >> 10);
		// Screen y is flipped (screenHeight minus world y), so world y grows upward. Positions are
		// shifted right by 10 to drop the fraction before the camera offset is subtracted.
		int y1 = screenHeight - (posY[idx + 2] >> 10) + (camY2 >> 10);
		int x2 = (posX[idx + 3] >> 10) - (camX2 >> 10);
		int y2 = screenHeight - (posY[idx + 3] >> 10) + (camY2 >> 10);
		// The angle and position math divides by segments, so each pair of anchor points must be
		// at least 10 pixels apart by Manhattan distance. Each loop draws segments + 1 images, one
		// every 10 pixels.
		int segments = (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 10;
		for (int s = segments; s >= 0; s--) {
			int angle = (180 * (segments - s)) / segments;
			g.drawImage(cloudTop, -10 + x2 + (sign * Math.abs(x2 - x1) * sinOf(angle)) / 10000,
					-10 + ((s * y2 + (segments - s) * y1) / segments), 0);
		}

		x1 = (posX[idx + 1] >> 10) - (camX2 >> 10);
		y1 = screenHeight - (posY[idx + 1] >> 10) + (camY2 >> 10);
		x2 = (posX[idx + 2] >> 10) - (camX2 >> 10);
		y2 = screenHeight - (posY[idx + 2] >> 10) + (camY2 >> 10);
		segments = (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 10;
		for (int s = segments; s >= 0; s--) {
			int angle = (180 * s) / segments;
			g.drawImage(s > 2 ? cloudTop : cloudBody,
					-10 + x1 + (sign * Math.abs(x2 - x1) * sinOf(angle)) / 10000,
					-10 + y2 - (Math.abs(y2 - y1) * cosOf(angle)) / 10000, 0);
		}

		x1 = (posX[idx] >> 10) - (camX2 >> 10);
		y1 = screenHeight - (posY[idx] >> 10) + (camY2 >> 10);
		x2 = (posX[idx + 1] >> 10) - (camX2 >> 10);
		y2 = screenHeight - (posY[idx + 1] >> 10) + (camY2 >> 10);
		segments = (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 10;
		for (int s = segments; s >= 0; s--) {
			// The angle runs from -180 to 180 across this segment, while the other two segments
			// use 0 to 180.
			int angle = -180 + (360 * s) / segments;
			g.drawImage(s < (segments - 2) ? cloudSide : cloudBody,
					-10 + ((x2 * s + (segments - s) * x1) / segments),
					-10 + y1 - (Math.abs(y2 - y1) * (10000 + sinOf(angle))) / 20000, 0);
		}
	}

	// Draws the units for the current state; returns false when this state has nothing to draw here.
	private static boolean paintUnits(Graphics g, boolean bottomLayer) {
		// Only state 31 or level 11 draws units here.
		if (state != 31 && level != 11) {
			return false;
		}

		if (bottomLayer) {
			for (int idx = 1; idx < entityCount; idx++) {
				if (entityType[idx] == 5) {
					if (posY[idx] > 0) {
						drawArmSegments(idx, g);
						// The anchor at idx + 3 is drawn before the entity itself, so the entity
						// ends up on top of it.
						drawEntity(idx + 3, g);
						if (animState[idx] == 0 || animState[idx] == 1) {
							drawEntity(idx, g);
						}
					}

					// Type 5 entities occupy four consecutive slots.
					idx += 3;
				}
			}
		} else {
			for (int idx = 1; idx < entityCount; idx++) {
				if (entityType[idx] == 5) {
					if (posY[idx] > 0 && (entityFrameA[idx] == 12 || entityFrameA[idx] == 14
							|| entityFrameA[idx] == 16 || entityFrameA[idx] == 29
							|| entityFrameA[idx] == 31 || entityFrameA[idx] == 33)) {
						drawSpriteFrame(animations[entryGroup[entityType[idx]]],
								entityFrameA[idx] - 1, colBuffer[idx],
								(posX[idx] >> 10) - (camX2 >> 10)
										- frameDeltaX(
												animations[entryGroup[entityType[idx]]],
												entityFrameA[idx], colBuffer[idx], 0),
								screenHeight - (posY[idx] >> 10) + (camY2 >> 10)
										- frameDeltaY(
												animations[entryGroup[entityType[idx]]],
												entityFrameA[idx], colBuffer[idx], 0),
								2, g);
					}

					idx += 3;
				}
			}

			// Slot 0 is drawn after the type 5 overlay frames and before the other units, so it
			// sits between them.
			drawEntity(0, g);
			for (int idx = 1; idx < entityCount; idx++) {
				if (entityType[idx] == 5) {
					// States 0 and 1 were already drawn in the bottom layer, so only the other
					// states are drawn here.
					if ((animState[idx] != 0) && (animState[idx] != 1)) {
						drawEntity(idx, g);
					}

					idx += 3;
				} else {
					drawEntity(idx, g);
				}
			}
		}

		return true;
	}


        /**
         * 游戏主MIDlet引用
         */

        /**
         * 屏幕尺寸
         * screenWidth/screenHeight: 屏幕像素尺寸
         * fieldWidth/heightFixed: 屏幕尺寸的定点数表示（左移10位）
         */
        /**
         * Static fields are read through a null cast, which Java resolves at compile time without
         * dereferencing. This is fixed point with 10 fractional bits: 352 << 10 = 360448. It is
         * computed once at class initialization from the value screenWidth has then, so it must
         * stay declared after screenWidth and does not follow later changes to it.
         */
        /**
         * Two thirds of the field width to the left, in the same fixed-point units: -2 * 360448 /
         * 3 = -240298 after integer truncation toward zero.
         */










// ========== UI ==========
        /**
         * Fixed at class initialization: 416 - 80 = 336 and 352 - 120 = 232.
         */




        /**
         * 绘制 HUD：提示图示、计分条、血条与能量条、底部图示与计分数字
         */
        private static void paintHud(Graphics g) {
                // Nothing is drawn while GameCanvas.state is 0 or the engine is busy.
                if (GameCanvas.state == GameCanvas.STATE_MENU || busy) return;

                // ========== 操作提示 ==========
                byte bossHintIcon = hintIcon;

                // In animation states 12 and 13 the icon depends on which of entries 1, 2 and 4 of
                // the ability's icon row are set (not -1). With none set, the current hint stays.
                if (animState[0] == 12 || animState[0] == 13) {
                        bossHintIcon = (iconRows[abilityKinds[0]][4] != -1 && iconRows[abilityKinds[0]][2] != -1 && iconRows[abilityKinds[0]][1] != -1) ? (byte) 27 :
                                (iconRows[abilityKinds[0]][4] != -1 && iconRows[abilityKinds[0]][2] != -1) ? (byte) 9 :
                                        (iconRows[abilityKinds[0]][1] != -1 && iconRows[abilityKinds[0]][2] != -1) ? (byte) 10 :
                                                (iconRows[abilityKinds[0]][1] != -1 && iconRows[abilityKinds[0]][4] != -1) ? (byte) 11 :
                                                        (iconRows[abilityKinds[0]][1] != -1) ? 14 :
                                                                (iconRows[abilityKinds[0]][2] != -1) ? 15 :
                                                                        (iconRows[abilityKinds[0]][4] != -1) ? 13 :
                                                                                bossHintIcon;
                        // Drawn only for ability kinds 0..13 and 44..47.
                        if (bossHintIcon >= 0 && ((abilityKinds[0] >= 0 && abilityKinds[0] <= 13) || (abilityKinds[0] >= 44 && abilityKinds[0] <= 47)))
                                drawSpriteFrame(animations[6], bossHintIcon, tickCount, screenWidth >> 1, screenHeight, 0, g);
                }
                // ========== 計分板 ==========
                if (arenaMode) {
                        g.setColor(0, 0, 0);
                        g.drawRect(59, barY - 1, barWidth + 1, 15);
                        g.setColor(100, 0, 0);
                        // Green once counter has reached elapsedTicks, red before that.
                        if (counter >= elapsedTicks)
                                g.setColor(0, 100, 0);
                        g.fillRect(60, barY, barWidth, 14);
                        g.setColor(255, 100, 100);
                        if (counter >= elapsedTicks)
                                g.setColor(100, 255, 100);
                        // Remaining share of barWidth, multiplied before dividing to keep integer
                        // precision: barMax 100 and barUsed 25 give 75 * 232 / 100 = 174 px.
                        // Nothing is filled when nothing remains.
                        if (barMax - barUsed > 0)
                                g.fillRect(60, barY, ((barMax - barUsed) * barWidth) / barMax, 14);
                }

                // ========== 方向提示 ==========
                byte boxIdx = -1;
                if (state == 31) {
                        if (actionStep == 5) {
                                if (!freeze && direction < 0)
                                        boxIdx = 0x0f;
                                else if (!freeze && direction > 0)
                                        boxIdx = 0x0e;
                        }
                        if (boxIdx != -1)
                                drawSpriteFrame(animations[6], boxIdx, tickCount, screenWidth >> 1, screenHeight - 20, 0, g);
                }

                // ========== 短暫提示 ==========
                if (hintIcon >= 0)
                        drawSpriteFrame(animations[6], hintIcon, tickCount, screenWidth >> 1, screenHeight, 0, g);


// ========== 血条与能量条 ==========
                drawSpriteFrame(animations[6], 0, tickCount, 0, 0, 0, g);
                g.setColor(0xf5, 0, 0);
                // Bar length is 158 px scaled by hit points over the kind's maximum, so 50 of 200
                // gives 39 px. kindMaxHealth for the player's kind must not be 0.
                g.drawLine(88, 10, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 10);
                g.drawLine(88, 11, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 11);
                g.setColor(0xb7, 0, 0);
                g.drawLine(88, 12, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 12);
                g.drawLine(88, 13, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 13);
                g.setColor(0x57, 0, 0);
                g.drawLine(88, 14, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 14);
                g.drawLine(88, 15, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 15);
                g.setColor(0x00, 0xc0, 0xff);
                // Same scaling for counterTurns over baseHealth, which must not be 0.
                g.drawLine(88, 20, 88 + (158 * counterTurns) / baseHealth, 20);
                g.drawLine(88, 21, 88 + (158 * counterTurns) / baseHealth, 21);
                g.setColor(0x00, 0x86, 0xb2);
                g.drawLine(88, 22, 88 + (158 * counterTurns) / baseHealth, 22);
                g.drawLine(88, 23, 88 + (158 * counterTurns) / baseHealth, 23);
                g.setColor(0x00, 0x52, 0x6d);
                g.drawLine(88, 24, 88 + (158 * counterTurns) / baseHealth, 24);
                g.drawLine(88, 25, 88 + (158 * counterTurns) / baseHealth, 25);
                // The clip limits each bar image to its filled width. The full-screen clip is
                // restored afterwards so later drawing is not cut off.
                g.setClip(88, 10, (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 6);
                g.drawImage(healthBarImage, 88, 10, 0);
                g.setClip(88, 20, (158 * counterTurns) / baseHealth, 6);
                g.drawImage(energyBarImage, 88, 20, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                // 阻挡标志置位时以黄色覆盖能量条一帧
                if (blocked) {
                        g.setColor(255, 255, 0);
                        g.fillRect(88, 20, 159, 6);
                        // Cleared after drawing, so the overlay shows for one frame unless blocked
                        // is set again.
                        blocked = false;
                }


                drawSpriteFrame(animations[6], 18, tickCount, 0, 0, 0, g);

                drawSpriteFrame(animations[6], (alarmRaised) ? 17 : 16, tickCount, 0, 0, 0, g);

                // ========== 底部圖標 ==========
                drawSpriteFrame(animations[6], 1, tickCount, 0, screenHeight, 0, g);
                drawSpriteFrame(animations[6], 2 + armorSet, tickCount, 0, screenHeight, 0, g);
                drawSpriteFrame(animations[6], 4 + bonusLevel, tickCount, 0, screenHeight, 0, g);

                drawSpriteFrame(animations[6], 8, tickCount, screenWidth, screenHeight, 0, g);

                // ========== 提示图示 ==========
                if (cursorX >= 3 && cursorX < 100) {
                        // Also stored in hintIcon, which is reset just below.
                        hintIcon = (pieceArg == 2 && difficulty == 2) ? (byte) 22 : (difficulty == 2) ? (byte) 21 : (pieceArg == 2) ? (byte) 20 : (byte) 19;
                        drawSpriteFrame(animations[6], hintIcon, tickCount, 0, 0, 0, g);
                }
                // hintIcon lasts one frame, so whatever sets it must do so again before each
                // paint. It was already read at the top of this method, before this reset.
                hintIcon = -1;

                // ========== 計分板數字 ==========
                if (arenaMode) {
                        TextRenderer.drawText("" + score, 0, 0, 80, 40, g, 3, 4, 1, -2);
                        TextRenderer.drawText("" + counter, screenWidth - 80, 0, 76, 40, g, 10, 4, 1, -2);
                }
        }

        /**
         * 怪物遭受攻擊
         * @param index 怪物索引
         * @param hitType 攻擊類型（僅 0 時生效）
         */
        private static void touchObject(int index, int hitType) {
                int relX = enemyX[index] - posX[0];
                int relY = enemyY[index] - posY[0];
                // 確認怪物在範圍內
                if (relX < fieldWidth && relX > -fieldWidth && relY > -heightFixed && relY < heightFixed) {
                        // An enemy of type 6 reacts to the first hit only. It moves from state 0
                        // to state 1 with a timer of 4, and later hits are ignored until its state
                        // changes.
                        if (hitType == 0 && enemyType[index] == 6) {
                                if (enemyState[index] == 0) {
                                        enemyState[index] = 1;
                                        enemyTimer[index] = 4;
                                }
                        } else if (hitType == 0) {
                                collectOrPushObject(index);
                        }
                }
        }

        /**
         * 更新怪物狀態
         * @param index 怪物索引
         * @return 總是 true
         */
        private static boolean updateObjectFall(int index) {
                // Once the timer has reached 0, an enemy of this type in state 1 becomes state 2
                // and is marked dead.
                if (enemyType[index] == 6 && enemyState[index] == 1 && enemyTimer[index] == 0) {
                        enemyState[index] = 2;
                        objectFalling[index] = true;
                }
                return true;
        }

        /**
         * 按當前場景處理按鍵（確認、上、下）
         */
        private static void handleTextPageInput() {
                if (lastState == 5) {
                        // The three factors go back to 100 before checkPattern and the bonuses are
                        // added after it, so repeated confirms do not stack earlier values.
                        // collected is emptied once its items have been applied.
                        if (actionCounter == 304 || actionCounter == 299) {
                                attackFactor = 100;
                                jumpSpeed = 100;
                                baseDamage = 100;
                                checkPattern(menuItems[cursorRow]);
                                if (pieceArg == 2) baseDamage += choiceToughnessBonus;
                                if (difficulty == 2) attackFactor += choiceStrengthBonus;
                                collected[0] = collected[1] = collected[2] = 0;
                                setState(6);
                                actionCounter = 0;
                        } else if (actionCounter == 301) {
                                // Moving down checks row cursorRow + 2. When that row is not fully
                                // visible, the page scrolls one step instead and actionCounter is
                                // kept, so the same key is handled again on the next call until
                                // the row comes into view.
                                if (canMoveMenu(cursorRow + 2, 0)) {
                                        cursorRow++;
                                        if (cursorRow >= menuItems.length) cursorRow = (byte)(menuItems.length - 1);
                                        animTick2 = (short) cursorRow;
                                        actionCounter = 0;
                                } else {
                                        scrollMenu(-scrollStep, 0);
                                }
                        } else if (actionCounter == 300) {
                                // Moving up follows the same rule, checking row cursorRow. Row 0
                                // never counts as visible, so at the top the key only scrolls.
                                if (canMoveMenu(cursorRow, 0)) {
                                        cursorRow--;
                                        if (cursorRow < 0) cursorRow = 0;
                                        animTick2 = (short) cursorRow;
                                        actionCounter = 0;
                                } else {
                                        scrollMenu(scrollStep, 0);
                                }
                        }
                } else if (lastState == 6) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                // With a slot focused, confirm raises that slot's value to at most
                                // 4 and drops the focus. The next confirm, with no focus, leaves
                                // the screen. A slot already at 4 keeps the focus, so confirm then
                                // does nothing else.
                                if (focusSlot >= 0) {
                                        if (keyStates[focusSlot] <= 3) {
                                                keyStates[focusSlot]++;
                                                focusSlot = -1;
                                        }
                                } else {
                                        setState(level == 3 || level == 6 || level == 9 ? (byte) 12 : (byte) 9);
                                }
                                actionCounter = 0;
                        } else if (actionCounter == 301) {
                                if (focusSlot >= 0) {
                                        focusSlot++;
                                        // Wraps over the four entries of keyStates.
                                        if (focusSlot >= 4) focusSlot = 0;
                                        actionCounter = 0;
                                }
                        } else if (actionCounter == 300) {
                                if (focusSlot >= 0) {
                                        focusSlot--;
                                        if (focusSlot < 0) focusSlot = 3;
                                        actionCounter = 0;
                                }
                        }
                } else if (lastState == 2) {
                        --attackCount;
                        // The assignment inside the condition clamps attackCount at 0 and yields
                        // true. So canContinue turns true only once the countdown set by
                        // setState(2) (30 calls) runs out, and a confirm pressed earlier is
                        // consumed without effect.
                        canContinue = (attackCount <= 0) ? (attackCount = 0) == 0 : false;
                        if (actionCounter == 304 || actionCounter == 299) {
                                if (canContinue) setState(3);
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                if (level == 3) scrollMenu(scrollStep, 0);
                        } else if (actionCounter == 301) {
                                if (level == 3) scrollMenu(-scrollStep, 0);
                        }
                } else if (lastState == 10) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                // The text page states share one pattern. Confirm turns to the
                                // next page of group blockRow and resets the scroll, and past the
                                // last page the state moves on. Up and down scroll with layout 1.
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) loadLevel(arenaMode ? 100 : 0);
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                } else if (lastState == 3) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) setState(arenaMode ? (byte)9 : (byte)5);
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                } else if (lastState == 4) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) {
                                        if (menuMode == 0) loadLevel(level + 1);
                                        else finishLevel();
                                }
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                } else if (lastState == 11) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) finishLevel();
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                } else if (lastState == 12) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) setState(9);
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                }
        }

        /**
         * 檢查指定行是否完整位於可見區域內
         * @param currentRow 當前選擇行
         * @param flag 佈局索引
         * @return 該行是否完整可見
         */
        private static boolean canMoveMenu(int currentRow, int flag) {
                if (currentRow == 0)
                        return false;

                // Running offset of the current line's bottom edge, starting from the layout's
                // base offset minus 4. A row counts as visible when its top (offset minus 4,
                // before adding its height) and its bottom, both shifted by animPhase, lie within
                // 0..frameH2[flag]. Example: base 20, animPhase -10, first line height 16 gives a
                // top of 2 and a bottom of 22.
                int maxWidth = baseScroll[flag] - 4;
                boolean isLastOfCurrent = false;
                boolean isFirstOfNext = false;

                for (int i = 0; i < animationFrames[blockRow][blockCol].length; i++) {
                        // Negative entries are skipped, so if currentRow points at one, the method
                        // never returns from inside the loop and ends up false.
                        if (animationFrames[blockRow][blockCol][i] < 0)
                                continue;
                        if (i == currentRow)
                                if (animPhase + maxWidth - 4 >= 0 && animPhase + maxWidth - 4 <= frameH2[flag])
                                        isLastOfCurrent = true;

                        maxWidth += TextRenderer.textHeight(animationFrames[blockRow][blockCol][i], 4);
                        if (i == currentRow)
                                if (animPhase + maxWidth >= 0 && animPhase + maxWidth <= frameH2[flag])
                                        isFirstOfNext = true;

                        if (i == currentRow)
                                return (isLastOfCurrent && isFirstOfNext);
                }
                return false;
        }

        /**
         * 選單捲動一步
         * @param flag 捲動量
         * @param offset 佈局索引
         */
        private static void scrollMenu(int flag, int offset) {
                // Total height of the page's lines. Pages shorter than frameL[offset] do not
                // scroll at all.
                int contentWidth = baseScroll[offset] - 4;
                for (int i = 0; i < animationFrames[blockRow][blockCol].length; i++) {
                        if (animationFrames[blockRow][blockCol][i] >= 0)
                                contentWidth += TextRenderer.textHeight(animationFrames[blockRow][blockCol][i], 4);
                }
                if (contentWidth < frameL[offset]) return;

                // animPhase stays within [frameL - contentHeight, 0]: content 300 high in a 200
                // frame gives -100..0. A negative flag moves the text up, which is what the down
                // key passes.
                animPhase += flag;
                if (animPhase > 0)
                        animPhase = (short)0;
                else if (animPhase < -contentWidth + frameL[offset])
                        animPhase = (short) (-contentWidth + frameL[offset]);
        }

        /**
         * 切換場景狀態並初始化該狀態的文本頁與選單
         * @param newState 目標狀態
         */
        public static void setState(int newState) {
                // Leaving for -1 from any real state clears the level buffers.
                if (newState == -1 && lastState != -1)
                        clearLevelBuffers();

                // lastState is written before any branch runs, and the nested setState calls below
                // overwrite it. After a chained call it holds the last state entered, not
                // newState.
                lastState = newState;
                if (lastState == 2) {
                        canContinue = false;
                        if (level == 3) {
                                blockRow = 76;
                                blockCol = 0;
                                animTick2 = (animPhase = (short) 0);
                        }
                        // When isRowBoundary(level) holds, state 2 loads its animation and waits
                        // 30 calls before confirm is accepted. Otherwise it goes on to state 3 at
                        // once.
                        if (isRowBoundary(level)) {
                                animations[12] = new SpriteAnimation(midlet, "e2.ani", "e2.bgs", buildUsedFlags(1), true, screenWidth, screenHeight);
                                canContinue = false;
                                attackCount = 30;
                                actionCounter = 0;
                        } else {
                                setState(3);
                        }
                } else if (newState == 5) {
                        cursorRow = 0;
                        int statusWordCount = 1;
                        int sum = 0;
                        sum += collected[0];
                        sum += collected[1];
                        sum += collected[2];
                        // One entry per pair of collected items. Three collected give all three
                        // items, two give the one matching that pair, otherwise none. The last
                        // entry is always -1.
                        if (sum == 3)
                                statusWordCount += 3;
                        else if (sum == 2)
                                statusWordCount++;
                        menuItems = new byte[statusWordCount];
                        if (statusWordCount == 4) {
                                menuItems[0] = strengthPotion;
                                menuItems[1] = speedPotion;
                                menuItems[2] = toughnessPotion;
                                menuItems[3] = -1;
                        } else if (statusWordCount == 2) {
                                if (collected[idxA] > 0 && collected[idxC] > 0) menuItems[0] = strengthPotion;
                                else if (collected[idxA] > 0 && collected[idxB] > 0) menuItems[0] = speedPotion;
                                else if (collected[idxC] > 0 && collected[idxB] > 0) menuItems[0] = toughnessPotion;
                                menuItems[1] = -1;
                        } else {
                                menuItems[0] = -1;
                        }
                        // Picks the text group that matches the menu built above.
                        if (statusWordCount == 1) blockRow = 20;
                        else if (statusWordCount == 4) blockRow = 24;
                        else if (menuItems[0] == strengthPotion) blockRow = 21;
                        else if (menuItems[0] == speedPotion) blockRow = 22;
                        else if (menuItems[0] == toughnessPotion) blockRow = 23;
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        // On level 0 and on levels 2, 3, 6 and 9 this state is passed straight
                        // through to another one.
                        if (level == 0)
                                setState(9);
                        else if (level == 2 || level == 3 || level == 6 || level == 9)
                                setState(6);
                        // This runs after any nested setState above has returned, so this path
                        // always leaves canContinue true.
                        canContinue = true;
                } else if (newState == 6) {
                        focusSlot = 0;
                        canContinue = true;
                } else if (newState == 10) {
                        blockRow = (short) (arenaMode ? 77 : 25);
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        // A missing text group skips the pages and goes on as if the last page had
                        // been confirmed.
                        if (animationFrames[blockRow] == null) {
                                loadLevel(arenaMode ? 100 : 0);
                        }
                        canContinue = true;
                } else if (newState == 11) {
                        if (arenaMode) {
                                blockRow = (short) (difficulty2 == 1 ? 81 : 80);
                        } else {
                                // Both are set before saveGame so the save records the game as
                                // finished.
                                lastStage = lastLevel = 100;
                                GameCanvas.saveGame();
                                attackCount = 0;
                                blockRow = ((pieceArg == 1 || difficulty == 1) ? (mode == 1 ? (byte)82 : 26) : (mode == 1 ? (byte)84 : 83));
                        }
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        if (animationFrames[blockRow] == null) {
                                finishLevel();
                        }
                        canContinue = true;
                } else if (newState == 3) {
                        // Non-arena groups follow the level: level 4 uses group 31.
                        blockRow = (short) (arenaMode ? 78 : 27 + level);
                        blockCol = 0;
                        animTick2 = (animPhase = 0);
                        if (animationFrames[blockRow] == null) {
                                setState(arenaMode ? 9 : 5);
                        }
                        canContinue = true;
                } else if (newState == 4) {
                        // A dead player outside arena mode restarts the same level. The return
                        // skips everything below, canContinue included.
                        if (hitPoints[0] == 0 && !arenaMode) {
                                loadLevel(level);
                                return;
                        }
                        // Here level 4 uses group 43. Level 5 with pieceArg 2 uses group 51
                        // instead of 44.
                        blockRow = (short) (arenaMode ? 79 : 39 + level);
                        if (level == 5 && pieceArg == 2)
                                blockRow = (byte) 51;
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        if (arenaMode && (difficulty2 == 1 || difficulty2 == 3)) {
                                setState(11);
                        } else {
                                if (animationFrames[blockRow] == null) {
                                        if (menuMode == 0)
                                                loadLevel(level + 1);
                                        else
                                                finishLevel();
                                }
                        }
                        canContinue = true;
                } else if (newState == 12) {
                        blockRow = (short) 74;
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        if (animationFrames[blockRow] == null)
                                setState(9);
                        canContinue = true;
                } else if (newState == 8 || newState == 7) {
                        // States 7 and 8 arm pendingReward. The next switch to state 0 consumes it
                        // once and starts a follow-up action chosen by level.
                        stateTimer = 0;
                        pendingReward = true;
                        attackReady = false;
                } else if (newState == 0 && pendingReward) {
                        pendingReward = false;
                        if (level == 0) {
                                selectAction(8);
                                nextSceneId = 52;
                        } else if (level == 2) {
                                selectAction(8);
                                nextSceneId = 53;
                        } else if (level == 5) {
                                selectAction(34);
                        } else if (level == 6) {
                                selectAction(8);
                                nextSceneId = pieceArg == 2 ? 55 : 54;
                        } else if (level == 9) {
                                // On level 9 nothing follows unless difficulty is 2 and pieceArg
                                // is 1 or 2.
                                if (pieceArg == 2 && difficulty == 2) {
                                        selectAction(8);
                                        nextSceneId = 56;
                                } else if (pieceArg == 1 && difficulty == 2) {
                                        selectAction(8);
                                        nextSceneId = 57;
                                }
                        }
                }
        }



	/**
	 * Positions are fixed point with 10 fraction bits, so 352 pixels becomes 352 << 10 = 360448.
	 * This value is set once when the class loads and does not follow later changes to
	 * screenWidth.
	 */
	/**
	 * Computed once from the initial fieldWidth: -(2 * 360448) / 3 = -240298, truncated toward
	 * zero.
	 */

	private static final byte CELL_PATH = 1;











	/**
	 * Both data blocks are read strictly in sequence, so the order of reads below must match the
	 * block layout exactly. One read too many or too few shifts every later value.
	 */
	private static void loadGameData(MIDlet midlet) {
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

		short[] caData = loadParameters(midlet, "ca");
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

		short[] cpData = loadParameters(midlet, "cp");
		// Reading starts at 4, after the four header values read just below.
		int pos = 4;
		baseHealth = cpData[0];
		counterTurns = baseHealth;
		energyRegen = cpData[1];
		goldCost = cpData[2];
		blockEnergyCost = cpData[3];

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

		strengthPotionBonus = cpData[pos++];
		speedPotionBonus = cpData[pos++];
		toughnessPotionBonus = cpData[pos++];
		choiceToughnessBonus = cpData[pos++];
		choiceStrengthBonus = cpData[pos++];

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

		// The loop below runs to maxLevelCount but indexes arrays sized per object kind, so objectKindTableSize
		// must stay at least maxLevelCount.
		objectKindTableSize = 20;
		objectKindLife = new int[maxLevelCount];
		objectKindAnimationSet = new int[objectKindTableSize];
		paletteRows = new byte[objectKindTableSize][10];

		for (int i = 0; i < maxLevelCount; i++) {
			objectKindLife[i] = 10;
			objectKindAnimationSet[i] = 0;
			paletteRows[i][0] = 9;
			paletteRows[i][1] = 9;
			paletteRows[i][2] = 9;
		}

		objectKindAnimationSet[11] = 8;
		paletteRows[11][0] = 0x10;
		paletteRows[11][1] = 0x10;
		paletteRows[11][2] = 0x10;
		objectKindAnimationSet[12] = 8;
		paletteRows[12][0] = 0x11;
		paletteRows[12][1] = 0x11;
		paletteRows[12][2] = 0x11;
		objectKindAnimationSet[13] = 8;
		paletteRows[13][0] = 0x12;
		paletteRows[13][1] = 0x12;
		paletteRows[13][2] = 0x12;
		// One row per kind-0 entry. resetPathLinks writes rows 0 to 13, so kind 0 needs at least
		// 14 entries, and this allocation must precede the call.
		iconRows = new byte[damageMatrix[0].length][10];
		resetPathLinks();
		initRepeatableTriggers();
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
	 * Spawns only on every waveSpawnInterval-th call; waveSpawnInterval must be non-zero, or the modulo throws
	 * ArithmeticException.
	 */
	private static void spawnWaves() {
		barUsed++;

		if (barUsed % waveSpawnInterval == 0) {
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

	private static void killEntitiesInWater() {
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
