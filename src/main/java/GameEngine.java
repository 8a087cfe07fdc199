import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * GameEngine.java
 * Ta klasa robi wszystko w grze związane ze stanami gry, ekranami
 * renderowaniem, ruchem postaci (aktualizacja stanów gry) itp.
 */
public final class GameEngine {

    public static BPGameMIDlet midlet;
    public static final Random RANDOM = new Random();
    public static int SCREEN_WIDTH = 352;
    public static int SCREEN_HEIGHT = 416;
    /**
     * Positions are fixed-point with 10 fractional bits: 352 << 10 = 360448 and 416 << 10 = 425984
     * per screen-sized field.
     */
    public static int WORLD_FIELD_WIDTH = SCREEN_WIDTH << 10;
    public static int WORLD_FIELD_HEIGHT = SCREEN_HEIGHT << 10;
    /**
     * These finals are computed once at class load from the field sizes above. They must stay
     * declared after those fields and do not follow later changes to SCREEN_WIDTH. With 360448
     * they are -240298 (integer division truncates), -120149, and -180224 for both half-width
     * values.
     */
    public static final int CAM_X_LEFT_MIN = -2 * WORLD_FIELD_WIDTH / 3;
    public static final int CAM_X_LEFT_MID = -WORLD_FIELD_WIDTH / 3;
    public static final int CAM_X_RIGHT_MIN = -(WORLD_FIELD_WIDTH >> 1);
    public static final int ARENA_WAVE_HALF_WIDTH = -(WORLD_FIELD_WIDTH >> 1);
    public static int keyx = 0;
    public static int levelConfiguracji = 0;
    public static boolean paused = false;
    public static byte gameMode = 0;
    public static byte gameSubMode = 0;
    public static byte selectedOption = 0;
    public static byte menuPage = 0;
    public static int stateTimer = 0;
    public static int stateDuration = 3;
    public static int loadingStep = 0;
    public static int level = 0;
    public static int loadingStepCount = 13;
    public static Image backgroundImage;
    public static boolean eventPending = false;
    public static int score = 0;
    public static byte comboCount = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraTargetX = 0;
    public static int cameraTargetY = 0;
    public static int cameraSpeed = 0;
    public static short bonusTimer = 0;
    public static int coins = 0;
    public static int[] bonusValues = {10, 25, 50, 100};
    public static byte highScoreRank = 0;
    public static byte highScoreCount = 6;
    public static StringBuffer[] highScoreNames;
    public static int[] highScores;
    public static int newHighScoreIndex = 0;
    public static boolean highScoreEntered = false;
    public static byte nameCharIndex = 0;
    public static short[] levelParameters;
    public static int mapVariant;
    public static Image loadingImage;
    public static int loadingBarX;
    public static int loadingBarY;
    public static int loadingBarWidth;
    /**
     * A tenth of a field: 36044 horizontally and 42598 vertically. The camera offsets start from
     * these values.
     */
    public static int scrollMarginX = WORLD_FIELD_WIDTH / 10;
    public static int scrollMarginY = WORLD_FIELD_HEIGHT / 10;
    public static int cameraOffsetX = scrollMarginX;
    public static int cameraOffsetY = scrollMarginY;
    public static int viewX;
    public static int viewY;
    public static int animationCount;
    public static SpriteAnimation[] animations;
    public static byte[] animationLoadState;
    public static byte currentAnimationSlot;
    public static byte[] animationPreloadList;
    public static int gameState = -1;
    public static int selectedMenuItem;
    public static int tileSize;
    public static int mapRows;
    public static int mapColumns;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollLimitX;
    public static int scrollLimitY;
    public static short[] screenBounds = new short[4];
    public static short boundLeft;
    public static short boundTop;
    public static short boundRight;
    public static short boundBottom;
    public static int groundLevel;
    public static int activationRange;
    public static byte startScreen;
    public static byte currentScreen;
    public static byte[][] screenLinks;
    public static byte screenCount;
    public static byte[] screenTypes;
    public static byte[] screenMusic;
    public static boolean[][][] collisionMaps;
    public static byte[][][][] tileLayers;
    public static byte[][][][] tileFlags;
    public static byte[][][] decorationTiles;
    public static byte[][][] decorationFlags;
    public static byte[][][] decorationLayers;
    public static short[][][] decorationPosX;
    public static short[][][] decorationPosY;
    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] entityFacingLeft;
    public static boolean[] entityActive;
    public static boolean[] entityOnGround;
    public static byte[] entityAction;
    public static byte[] entityPreviousAction;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityVelocityX;
    public static int[] entityVelocityY;
    public static short[] entityHealth;
    public static byte[] entityDirection;
    public static byte[] entityAnim;
    public static byte[] entityFrame;
    public static short[] entityTimer;
    public static boolean[] entitySuspended;
    public static byte[] entitySpawnScreen;
    public static byte[] entityAiState;
    public static int enemyTypeCount;
    public static int[] typeAnimationSet;
    public static int[] typeSpeed;
    public static int[] typeJumpPower;
    public static int[] typeHealth;
    public static byte[][] typeActionAnims;
    public static byte[][] typeActionSounds;
    public static byte[][] typeActionDurations;
    public static boolean[][] typeActionLoops;
    public static int[][] typeHitboxLeft;
    public static int[][] typeHitboxTop;
    public static int[][] typeHitboxRight;
    public static int[][] typeHitboxBottom;
    public static int[][] typeAttackBoxX;
    public static int[][] typeAttackBoxY;
    public static int[] typeWidth;
    public static int[] typeHeight;
    public static int[] typeDamage;
    public static int[] typeScore;
    public static int[] typeAttackRange;
    public static boolean[] typeFlying;
    public static int[] typeEffectOffsetY;
    public static int[] typeEffectOffsetDown;
    public static int[] typeEffectOffsetLeft;
    public static int[] typeEffectOffsetRight;
    public static int objectCount;
    public static byte[] objectType;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectVelocityX;
    public static int[] objectVelocityY;
    public static int[] objectLife;
    public static byte[] objectAnim;
    public static byte[] objectFrame;
    public static boolean[] objectFacingLeft;
    public static boolean[] objectActive;
    public static byte[] objectAction;
    public static int[] objectCooldown;
    public static int objectTypeCount;
    public static int[] objectTypeAnimationSet;
    public static byte[][] objectTypeActionAnims;
    public static int[] objectTypeDamage;
    public static int effectCount;
    public static byte[] effectType;
    public static int[] effectX;
    public static int[] effectY;
    public static byte[] effectFrame;
    public static int[] effectTimer;
    public static int effectTypeCount;
    public static byte[] effectTypeAnimationSet;
    public static byte[] effectTypeAnim;
    public static boolean[] effectTypeLooping;
    public static boolean[] effectTypeTemporary;
    public static boolean[] effectTypeFollowsPlayer;
    public static byte[][] triggerTypes;
    public static byte[][] triggerX;
    public static byte[][] triggerY;
    public static byte[][] triggerWidth;
    public static byte[][] triggerHeight;
    public static boolean[] triggerFired;
    public static short[][][] triggerData;
    public static byte[][] spawnTypes;
    public static byte[][] spawnX;
    public static byte[][] spawnY;
    public static byte[][] spawnDirections;
    public static boolean[][] collectedItems = new boolean[20][100];
    public static byte collectedCount = 0;
    public static boolean soundEnabled = true;
    public static byte currentMusic = -1;
    public static byte nextMusic = -1;
    /**
     * All skill tables hold 12 entries, matching skillCount.
     */
    public static byte[] skillLevels = new byte[12];
    public static byte[] skillCosts = new byte[12];
    public static byte[][] skillRequirements = new byte[12][3];
    public static byte[][] skillUpgrades = new byte[12][4];
    public static byte[] skillIcons = new byte[12];
    public static byte[] skillSlots = new byte[12];
    public static byte[] skillCooldowns = new byte[12];
    public static byte skillPoints;
    public static byte[] skillMapping;
    public static short attackFactor = 100;
    public static short jumpFactor = 100;
    public static short headshotMult = 100;
    public static short usedAbilitiesCount = 0;
    public static short historyCount = 0;
    public static short balance = 0;
    public static short experience = 0;
    public static short gold = 0;
    public static byte[] potionCounts = new byte[3];
    public static byte[] potionLimits = new byte[3];
    public static byte selectedPotion = -1;
    public static boolean musicEnabled = true;
    public static Image hudImage;
    public static Image fontImage;
    /**
     * Fixed at class load: 336 and 232 with the starting screen size.
     */
    public static final int MENU_HEIGHT = SCREEN_HEIGHT - 80;
    public static final int MENU_WIDTH = SCREEN_WIDTH - 120;
    public static boolean menuIndicatorActive = false;
    public static int indicatorClicks = 0;
    public static byte[][] menuItems;
    public static byte optionSound = 0;
    public static byte optionMusic = 1;
    public static byte optionVibration = 2;
    public static byte menuItemContinue = 1;
    public static byte menuItemOptions = 2;
    public static byte menuItemHelp = 4;
    public static byte menuItemAbout = 5;
    public static byte menuItemScores = 3;
    public static byte menuItemExit = 6;
    public static byte difficultyEasy = 0;
    public static byte difficultyNormal = 1;
    public static byte difficultyHard = 2;
    public static byte difficultyExpert = 3;
    public static byte currentMenu;
    public static byte[] menuHistory = new byte[4];
    public static byte menuDepth;
    public static byte menuCursor = 0;
    public static short statStrength;
    public static short statAgility;
    public static short statVitality;
    public static short statMagic;
    public static short statLuck;
    public static short[][] magicLevels = new short[4][5];
    public static short[] statBase = new short[5];
    public static short[] statBonus = new short[5];
    public static short[][] magicCosts = new short[4][10];
    public static boolean levelUp = false;
    public static int levelUpTimer = 0;
    public static byte skillCount = 12;
    public static byte skillCursorX = 0;
    public static byte skillCursorY = 0;
    public static boolean skillMenuOpen = false;
    public static boolean[] magicUnlocked = new boolean[4];
    public static short[] particleX;
    public static short[] particleY;
    public static short[] particleVelocityX;
    public static short[] particleVelocityY;
    public static short[] particleLife;
    public static short[] particleType;
    public static short[] particleColor;
    public static short[] particleSize;
    public static boolean particlesActive = false;
    public static short shakeX;
    public static short shakeY;
    public static short shakeTimer;
    public static short shakeStrength;
    public static short shakeAmplitude = 3;
    public static short[][][] waypointPaths;
    public static int bossIndex = -1;
    public static int bossTimer = 0;
    public static int bossPhase = 0;
    public static int bossAttackTimer = 0;
    public static int bossTargetX = 0;
    public static int bossTargetY = 0;
    public static int bossHitTimer = 0;
    public static boolean bossDefeated = false;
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
        // The state change runs before mapVariant is set to -1 and before the high score table
        // exists.
        GameEngine.nextGameState(-1);
        GameEngine.selectedMenuItem = 0;
        GameEngine.mapVariant = -1;
        GameEngine.initHighScores();
    }

    public static void initHighScores() {
        // Every slot gets its own StringBuffer, so editing one name leaves the others unchanged.
        // Scores start at 0 from array allocation.
        GameEngine.highScoreNames = new StringBuffer[highScoreCount];
        for (int i = 0; i < highScoreCount; i++) {
            GameEngine.highScoreNames[i] = new StringBuffer("GERALT");
        }
        GameEngine.highScores = new int[highScoreCount];
        newHighScoreIndex = 0;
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

    private static void updateFollowers() {
        // Index 0 is the player and the reference for every distance, so the loop starts at 1. It
        // must run after the player has moved this tick.
        for (int i = 1; i < GameEngine.entityCount; i++) {
            if (!GameEngine.entitySuspended[i]) {
                int dx = GameEngine.entityX[i] - GameEngine.entityX[0];
                int dy = GameEngine.entityY[i] - GameEngine.entityY[0];

                // an entity far from the player is parked: its timer gets the marker -100
                if (level != 1 && level != 5 && level < 100
                        && (dx >= 3 * (WORLD_FIELD_WIDTH >> 1) || dx <= -3 * (WORLD_FIELD_WIDTH >> 1)
                        || dy <= -3 * (WORLD_FIELD_HEIGHT >> 1) || dy >= 3 * (WORLD_FIELD_HEIGHT >> 1))) {
                    // Parking applies only to entities that are not suspended, on levels other
                    // than 1, 5 and 100 and above. The bound is 1.5 fields, e.g. 3 * (360448 >> 1)
                    // = 540672 horizontally and 638976 vertically at the starting screen size. A
                    // parked entity gets no AI or update until it is woken below.
                    GameEngine.entityTimer[i] = -100;
                    if (GameEngine.entityHealth[i] <= 0 && GameEngine.mapVariant != 8) {
                        // A parked dead entity is moved 20 fields away on both axes and given
                        // action 6, except on map variant 8, so later distance checks keep finding
                        // it far off.
                        GameEngine.entityX[i] = -20 * WORLD_FIELD_WIDTH;
                        GameEngine.entityY[i] = -20 * WORLD_FIELD_HEIGHT;
                        GameEngine.entityAction[i] = 6;
                    }
                } else {
                    // Waking needs the -100 marker and a window that is lopsided vertically: dy
                    // must lie between -activationRange/4 and activationRange, while dx uses the
                    // same 1.5-field bound as parking. The timer is cleared first, so the
                    // countdown below leaves it at 0.
                    if (GameEngine.entityTimer[i] == -100 && dy > -(activationRange >> 2)
                            && dy < activationRange
                            && dx < 3 * (WORLD_FIELD_WIDTH >> 1)
                            && dx > -3 * (WORLD_FIELD_WIDTH >> 1)) {
                        GameEngine.entityTimer[i] = 0;
                        GameEngine.activateEntity(i);
                    }

                    // Types 9 and 11 are never updated from here, though they can still be parked
                    // and woken.
                    if (GameEngine.entityType[i] != 9
                            && GameEngine.entityType[i] != 11) {
                        if (GameEngine.entityActive[i]) {
                            GameEngine.updateEntityAi(i);
                            // entityActive is read again after updateEntityAi, so an entity that
                            // the AI deactivates this tick is updated with the flag true.
                            GameEngine.updateEntity(i, !GameEngine.entityActive[i]
                                    || GameEngine.entityHealth[i] <= 0);
                        } else {
                            GameEngine.updateEntity(i, true);
                        }
                    }
                }

                // On levels 1, 5 and 100 and above, entities are updated whatever the distance.
                // They are only marked -100 afterwards, so the window above wakes them again when
                // they come back.
                if ((level == 1 || level == 5 || level >= 100)
                        && (dx >= 3 * (WORLD_FIELD_WIDTH >> 1) || dx <= -3 * (WORLD_FIELD_WIDTH >> 1)
                        || dy <= -3 * (WORLD_FIELD_HEIGHT >> 1) || dy >= 3 * (WORLD_FIELD_HEIGHT >> 1))) {
                    GameEngine.entityTimer[i] = -100;
                }
            }
            // -100 is never counted down, so a parked entity stays parked until it is woken. Any
            // other value steps towards 0 and clamps there, negative values included.
            if (GameEngine.entityTimer[i] != -100) {
                GameEngine.entityTimer[i] = GameEngine.entityTimer[i] <= 1 ? (short) 0 : (short) (GameEngine.entityTimer[i] - 1);
            }
            // This also runs for suspended entities, so suspension ends when the timer reaches 0.
            if (GameEngine.entityTimer[i] == 0) {
                GameEngine.entitySuspended[i] = false;
            }
        }
    }

    private static void decayTimers() {
        for (int i = 0; i < GameEngine.objectCount; i++) {
            // Objects are updated only while alive and in view, but every cooldown counts down and
            // clamps at 0.
            if (GameEngine.objectLife[i] > 0 && GameEngine.isObjectInView(i)) {
                GameEngine.updateObject(i, GameEngine.objectFacingLeft[i]);
            }
            GameEngine.objectCooldown[i] = (GameEngine.objectCooldown[i] <= 0) ? 0 : GameEngine.objectCooldown[i] - 1;
        }
    }

    private static void updateAnimFrames() {

        for (int i = 0; i < GameEngine.entityCount; i++) {
            // Only entities that are neither active nor suspended are animated here.
            if (!GameEngine.entityActive[i] && !GameEngine.entitySuspended[i]) {
                // When the action's animation differs, the frame resets to 0 and the new animation
                // is shown once before it advances.
                if (GameEngine.entityAnim[i] == GameEngine.typeActionAnims[GameEngine.entityType[i]][GameEngine.entityAction[i]]) {
                    GameEngine.entityFrame[i] = nextFrameIndex(GameEngine.animations[GameEngine.typeAnimationSet[GameEngine.entityType[i]]],
                            GameEngine.entityAnim[i], GameEngine.entityFrame[i], 0);
                } else {
                    GameEngine.entityFrame[i] = 0;
                    GameEngine.entityAnim[i] = GameEngine.typeActionAnims[GameEngine.entityType[i]][GameEngine.entityAction[i]];
                }
            }
        }

        // Objects advance whatever their life or visibility.
        for (int i = 0; i < GameEngine.objectCount; i++) {
            if (GameEngine.objectAnim[i] == GameEngine.objectTypeActionAnims[GameEngine.objectType[i]][GameEngine.objectAction[i]]) {
                GameEngine.objectFrame[i] = nextFrameIndex(GameEngine.animations[GameEngine.objectTypeAnimationSet[GameEngine.objectType[i]]],
                        GameEngine.objectAnim[i], GameEngine.objectFrame[i], 0);
            } else {
                GameEngine.objectFrame[i] = 0;
                GameEngine.objectAnim[i] = GameEngine.objectTypeActionAnims[GameEngine.objectType[i]][GameEngine.objectAction[i]];
            }
        }

        // While the player's timer runs, effect 12 is spawned every tick. It is shifted right for
        // action 20 and left for action 21, skipped for actions 34 and 35, and otherwise placed at
        // the player's position.
        if (GameEngine.entityTimer[0] > 0) {
            if (GameEngine.entityAction[0] == 20) {
                spawnEffect((byte) 12, GameEngine.entityX[0]
                        + GameEngine.typeEffectOffsetRight[GameEngine.entityType[0]], GameEngine.entityY[0]
                        - GameEngine.typeEffectOffsetY[GameEngine.entityType[0]]);
            } else if (GameEngine.entityAction[0] == 21) {
                spawnEffect((byte) 12, GameEngine.entityX[0]
                        - GameEngine.typeEffectOffsetLeft[GameEngine.entityType[0]], GameEngine.entityY[0]
                        - GameEngine.typeEffectOffsetY[GameEngine.entityType[0]]);
            } else if (GameEngine.entityAction[0] != 34
                    && GameEngine.entityAction[0] != 35) {
                spawnEffect((byte) 12, GameEngine.entityX[0], GameEngine.entityY[0]);
            }
        }

        for (int i = 0; i < GameEngine.effectCount; i++) {
            // A type of -1 marks a free slot. The timer stops at 0, and a timer of -1 is left as
            // it is.
            if (GameEngine.effectType[i] != -1) {

                if (GameEngine.effectTimer[i] > 0) {
                    GameEngine.effectTimer[i]--;
                }
                // A frame of -1 marks a fresh effect: its first tick shows frame 0 without
                // advancing or being removed.
                if (GameEngine.effectFrame[i] == -1) {
                    GameEngine.effectFrame[i] = 0;
                } else {
                    byte previousFrame = GameEngine.effectFrame[i];
                    GameEngine.effectFrame[i] = nextFrameIndex(GameEngine.animations[GameEngine.effectTypeAnimationSet[GameEngine.effectType[i]]],
                            GameEngine.effectTypeAnim[GameEngine.effectType[i]], GameEngine.effectFrame[i],
                            GameEngine.effectTypeLooping[GameEngine.effectType[i]] ? 0 : 1);

                    // a temporary effect ends once its timer and animation are done
                    if (!GameEngine.effectTypeTemporary[GameEngine.effectType[i]]
                            || GameEngine.effectTimer[i] != -1 && GameEngine.effectTimer[i] != 0
                            || (!GameEngine.effectTypeLooping[GameEngine.effectType[i]]
                            || GameEngine.effectFrame[i] != 0 && GameEngine.effectTimer[i] > 0)
                            && (GameEngine.effectTypeLooping[GameEngine.effectType[i]]
                            || GameEngine.effectFrame[i] != previousFrame)) {
                        continue;
                    }
                    // Reached only when the type is temporary, its timer is 0 or -1, and either
                    // the type loops or the frame did not move this tick. So a non-looping effect
                    // lives while its frame still changes, and a looping one goes as soon as its
                    // timer is 0 or -1.
                    GameEngine.effectType[i] = -1;
                }
            }
        }
    }

    private static void updateStateByMode() {

        if (gameState == 1) {
            // A true result means the scripted camera handled this tick, and the normal camera is
            // skipped.
            if (updateScriptedCamera()) {
                return;
            }
            GameEngine.updateCamera();
            return;
        }

        if (gameState == 7) {
            GameEngine.updateTransitionCamera();
            return;
        }

        GameEngine.updateCamera();
    }

    private static void updateTitleOrMenu() {
        if (gameState == 0) {
            GameEngine.updatePlayerInput();
            return;
        }
        if (gameState == 1) {
            GameEngine.updateCutsceneInput();
        }
    }

    public static void updateGame() {

        if (GameEngine.gameState == 0) {
            // Order matters: a pending event is handled before input, the player moves before
            // followers measure their distance to it, effects update before their frames advance,
            // and the camera runs last on this tick's positions.
            if (GameEngine.eventPending) {
                GameEngine.handlePendingEvent();
            }
            GameEngine.updateTitleOrMenu();
            GameEngine.updateWorld();
            GameEngine.updatePlayer();
            GameEngine.updateFollowers();
            GameEngine.decayTimers();
            GameEngine.updateEffects();
            GameEngine.updateAnimFrames();
            GameEngine.updateStateByMode();
            return;
        }
        if (GameEngine.gameState == 1) {
            GameEngine.updateCutscene();
            return;
        }
        int nextTimer;
        if (GameEngine.gameState == 7) {
            // This branch returns before the increment, so state 7 covers timer values below
            // stateDuration, three of them with the default of 3.
            if (GameEngine.stateTimer == GameEngine.stateDuration) {
                GameEngine.nextGameState(4);
                return;
            }
            // While paused the world is frozen, but the camera still runs and the state timer
            // still counts towards stateDuration.
            if (!GameEngine.paused) {
                GameEngine.updatePlayer();
                GameEngine.updateFollowers();
                GameEngine.decayTimers();
                GameEngine.updateEffects();
                GameEngine.updateAnimFrames();
            }
            GameEngine.updateStateByMode();
            nextTimer = GameEngine.stateTimer + 1;
        } else if (GameEngine.gameState == 8) {
            if (GameEngine.stateTimer == GameEngine.stateDuration) {
                // Unlike state 7, the timer is still incremented after the switch, starting from
                // whatever nextGameState left in stateTimer.
                GameEngine.nextGameState(0);
            } else {
                if (!GameEngine.paused) {
                    GameEngine.updatePlayer();
                    GameEngine.updateFollowers();
                    GameEngine.decayTimers();
                    GameEngine.updateEffects();
                    GameEngine.updateAnimFrames();
                }
                GameEngine.updateStateByMode();
            }
            nextTimer = GameEngine.stateTimer + 1;
        } else {
            if (GameEngine.gameState == 5 || GameEngine.gameState == 2
                    || GameEngine.gameState == 10 || GameEngine.gameState == 11
                    || GameEngine.gameState == 3 || GameEngine.gameState == 4
                    || GameEngine.gameState == 6 || GameEngine.gameState == 12) {
                GameEngine.updateMenu();
                return;
            }
            if (GameEngine.gameState != 9) {
                return;
            }
            // level loading, one step per call
            if (loadingStep == 0) {
                // Step 0 only advances, so the first loading call loads nothing.
                loadingStep = 1;
                GameEngine.keyx = 0;
                return;
            }
            if (loadingStep < loadingStepCount) {
                GameEngine.keyx = 0;
                // Steps 1 to loadingStepCount - 1 each load one chunk: 12 chunks with the default
                // count of 13. Level 3 reads "plansza3.wmp".
                GameEngine.loadMapChunk(GameEngine.midlet, "plansza" + level + ".wmp", level, loadingStep);
                loadingStep++;
                // Resetting stateTimer here makes the first call at the final step ignore keys.
                GameEngine.stateTimer = 0;
                GameEngine.keyx = 0;
                GameEngine.levelConfiguracji = 0;
                return;
            }
            if (loadingStep == loadingStepCount) {
                // A key counts only when stateTimer is non-zero, which means from the second call
                // at this step. keyx is cleared on every call, so only a key that arrives between
                // two calls is seen.
                if (GameEngine.stateTimer != 0
                        && (GameEngine.keyx == 299 || GameEngine.keyx == 53)) {
                    loadingStep++;
                    GameEngine.keyx = 0;
                }
                GameEngine.stateTimer = 1;
                GameEngine.keyx = 0;
                return;
            }
            if (loadingStep != loadingStepCount + 1) {
                return;
            }
            // Step loadingStepCount + 1 starts state 8 with the timer at 0. Any step past that
            // leaves the state unchanged.
            GameEngine.nextGameState(8);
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
            if (mode == 0 && (GameEngine.mapVariant / 3 == 2 || GameEngine.mapVariant == 102)) {
                used[9] = true;
            }

            // Three layers per screen are scanned, and a null layer adds nothing. A mode other
            // than 0 or 1 returns every flag false.
            for (int screen = 0; screen < GameEngine.screenCount; screen++) {

                for (int layer = 0; layer < 3; layer++) {
                    if (GameEngine.tileLayers[layer][screen] != null) {

                        for (int row = 0; row < GameEngine.mapRows; row++) {
                            for (int col = 0; col < GameEngine.mapColumns; col++) {
                                if (GameEngine.tileLayers[layer][screen][row][col] != 0) {
                                    // Layer values are 1-based with 0 for empty, so value v marks
                                    // index v - 1. Decoration values below mark their own index.
                                    used[GameEngine.tileLayers[layer][screen][row][col] - 1] = true;
                                }
                            }
                        }
                    }

                    if (GameEngine.decorationTiles[layer][screen] != null) {
                        for (int row = 0; row < GameEngine.decorationTiles[layer][screen].length; row++) {

                            if (GameEngine.decorationTiles[layer][screen][row] != 0) {
                                used[GameEngine.decorationTiles[layer][screen][row]] = true;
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
            GameEngine.animations[6] = new SpriteAnimation(GameEngine.midlet, "e3.ani", "e3.bgs", null, true, SCREEN_WIDTH, SCREEN_HEIGHT);

        } else if (i == 2) {
            GameEngine.animations[8] = new SpriteAnimation(GameEngine.midlet, "e1.ani", "e1.bgs", buildUsedFlags(1), true, SCREEN_WIDTH, SCREEN_HEIGHT);

        } else if (i == 3) {
            GameEngine.animations[11] = null;

        } else if (i == 4) {
            GameEngine.animations[1] = new SpriteAnimation(GameEngine.midlet, "c0.ani", "c0.bgs", buildUsedFlags(1), true, SCREEN_WIDTH, SCREEN_HEIGHT);
            // The load state is created here, after slots 6, 8 and 1 were filled, and every entry
            // starts at -100 with no slot current.
            GameEngine.animationLoadState = new byte[GameEngine.animationCount];

            for (int j = 0; j < GameEngine.animationCount; j++) {
                GameEngine.animationLoadState[j] = -100;
            }

            GameEngine.currentAnimationSlot = (byte) (-1);
            GameEngine.animationPreloadList = new byte[8];
            GameEngine.animationPreloadList[0] = 2;
            GameEngine.animationPreloadList[1] = 3;

            GameEngine.animationPreloadList[2] = 0;
            GameEngine.animationPreloadList[3] = 0;
            GameEngine.animationPreloadList[4] = 0;

            GameEngine.animationPreloadList[5] = 0;
            GameEngine.animationPreloadList[6] = 0;
            GameEngine.animationPreloadList[7] = 0;
        }
    }
}
