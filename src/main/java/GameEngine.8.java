import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static BPGameMIDlet midlet;
    public static int screenWidth = 352;
    public static int screenHeight = 416;
    public static final int cullLeft;
    public static final int halfWidthNeg;
    public static int actionCounter = 0;
    public static int animTick = 0;
    public static int level = 0;
    public static Image bgImage;
    public static short comboCount;
    public static int[] scoreTable;
    public static boolean busy;
    public static int cursorX;
    public static Image backgroundImage;
    public static int cellDivisor;
    public static int tickCount;
    public static int scrollLimit;
    public static int cellWidth;
    public static int cellHeight;
    public static SpriteAnimation[] animations;
    public static byte[] cellFlags;
    public static int lastState = -1;
    public static int camX2;
    public static int camY2;
    public static short[] bgTint;
    public static short bgScaleX;
    public static short bgScaleY;
    public static short cellPixelW;
    public static short cellH;
    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] entityActive;
    public static boolean[] attacked;
    public static byte[] animState;
    public static int[] posX;
    public static int[] posY;
    public static int[] velX;
    public static int[] velY;
    public static short[] hitPoints;
    public static byte[] aiMode;
    public static byte[] entityFrameA;
    public static short[] attackTimer;
    public static byte[][] frameSeqA;
    public static int[] moveSpeeds;
    public static int[] kindAccel;
    public static int[] kindJitter;
    public static int[] boxTop;
    public static short jumpSpeed;
    public static boolean alarmRaised;
    public static int alarmTimer;
    public static byte kindStatus;
    public static byte bonusLevel;
    public static byte[] keyStates;
    public static byte armorSet;
    public static short baseHealth;
    public static short counterTurns;
    public static short startGold;
    public static short goldCost;
    public static short[][] buttonRects;
    public static short[][] abilityIds;
    public static boolean blocked;
    public static boolean[] buttonPressed;
    public static int countdown;
    public static int pendingCount;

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

    public static void queueKey(final int n) {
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
        // counterTurns refills by startGold each step, capped at baseHealth.
        GameEngine.counterTurns += GameEngine.startGold;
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

    private static void stepAi() {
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

    private static void stepPlayer() {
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
                        // 1000 gives 700. Unlike stepAi, jumpSpeed is not applied.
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
        // Both are negative fractions of fieldWidth, e.g. fieldWidth 300 gives -200 and -150.
        cullLeft = -2 * GameEngine.fieldWidth / 3;
        halfWidthNeg = -(GameEngine.fieldWidth >> 1);
        GameEngine.comboCount = 0;
        GameEngine.busy = false;
        GameEngine.cellWidth = GameEngine.fieldWidth / 10;
        GameEngine.cellHeight = GameEngine.heightFixed / 10;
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
}
