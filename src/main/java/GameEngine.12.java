import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static BPGameMIDlet midlet;
    public static final Random random = new Random();
    /**
     * Positions use 1/1024-pixel units: fieldWidth is the screen width shifted left by 10, so 240
     * pixels gives 245760.
     */
    public static int fieldWidth = GameEngine.screenWidth << 10;
    /**
     * These finals are computed once from fieldWidth at class initialisation, and later changes to
     * fieldWidth do not reach them. With 245760 they are -163840, -81920 and -122880.
     */
    public static final int cullLeft = -2 * fieldWidth / 3;
    public static final int midOffset = -fieldWidth / 3;
    public static final int halfWidthNeg = -(fieldWidth >> 1);
    public static int actionCounter = 0;
    public static int animTick = 0;
    public static boolean paused = false;
    public static byte levelMode = 0;
    public static byte pieceArg = 0;
    public static byte difficulty = 0;
    public static byte mode = 0;
    public static boolean arenaMode = false;
    public static int cycle = 0;
    public static int barMax = 0;
    public static int barUsed = 0;
    public static int[] bonusValues = {10, 25, 50, 100};
    public static byte difficulty2 = 0;
    public static StringBuffer[] messageLines;
    public static int dialogTimer = 0;
    public static boolean busy = false;
    public static int cursorX;
    public static Image backgroundImage;
    /**
     * cellWidth is also fixed at initialisation, at one tenth of fieldWidth, for example 24576.
     */
    public static int cellWidth = fieldWidth / 10;
    public static int cellHeight = GameEngine.screenHeight / 10;
    public static int camX;
    public static int camY;
    public static SpriteAnimation[] animations;
    public static int lastState = -1;
    /**
     * state selects the script run by updateCurrentState. actionStep is the step within it, and
     * attackCount is the tick counter most steps use.
     */
    public static int state;
    public static int actionStep;
    public static int camX2;
    public static int camY2;
    public static short cellPixelW;
    public static int reach;
    public static int tileHeight;

    // SPRITE ARRAYS
    public static int entityCount;
    /**
     * These are parallel per-entity arrays indexed below entityCount. Entity 0 is the one the
     * camera and most script steps act on.
     */
    public static byte[] entityType;
    public static boolean[] entityActive;
    public static boolean[] attacked;
    /**
     * animState values come in even/odd pairs (0/1, 6/7, 40/41 and so on), and the low bit carries
     * the facing. Any replacement state must keep the parity.
     */
    public static byte[] animState;
    public static int[] posX;
    public static int[] posY;
    public static int[] velX;
    public static int[] velY;
    public static short[] hitPoints;
    public static byte[] aiMode;
    public static byte[] entityFrameA;
    public static byte[] colBuffer;
    public static short[] attackTimer;
    public static int[] entryGroup;
    /**
     * These per-kind tables are indexed by entityType, not by entity number.
     */
    public static int[] kindMaxHealth;
    public static int[] kindAccel;
    public static int[] kindJitter;
    public static int[] boxTop;

    public static byte hintIcon = -1;
    public static boolean canContinue = true;
    public static int attackCount = 0;
    public static boolean attackReady = false;
    public static short animTick2;
    public static int activeIndex = -1;
    public static int countdown = 0;
    public static int pendingCount = 0;
    public static int direction = 0;
    public static int patternIndex = 0;
    public static int nextSceneId = 0;
    public static int baseY2 = 0;
    public static boolean freeze = false;

    // Advances the scripted sequence of the current state by one tick.
    private static void updateCurrentState() {
        // Each case runs one tick of its script. Arrow cases do not fall through, and a return
        // skips anything after that state's inner switch.
        switch (state) {

            case 6 -> {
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
            }

            case 7 -> {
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
                        // Entity 0 keeps closing to reach while the boss is in 22, and the step
                        // ends once the boss is in 6.
                        if (animState[bossIdx] == 22) {
                            if (moveSprite(0x0, bossIdx, reach, true)) {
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
            }

            case 8 -> {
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
            }

            case 20 -> {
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
                        if (moveSprite(0x0, bossIdx, reach, true)) {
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
            }

            case 21 -> {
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
            }

            case 28 -> {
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
                                clearScroll();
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
            }

            case 29 -> {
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
                                clearScroll();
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
            }

            case 30 -> {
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
                        refreshCamera();

                        if (animState[0x0] == 30 || animState[0x0] == 31) {
                            velX[0x0] = 0;
                            velY[0x0] = 0;
                            actionStep = 1;
                        }
                        break;

                    default:
                        settleBody();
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
            }

            case 31 -> {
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
                        refreshCamera();
                        actionStep = 20;
                        setEntryFrame(monsterIdx, (byte) 22);
                        break;

                    case 0x1: {
                        refreshCamera();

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
                                refreshCamera();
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
                        // nextInt() % 20 is -19..19, so the camera shakes by up to 19 × (reach /
                        // 100) either way on both axes.
                        camX += random.nextInt() % 20 * (reach / 100);
                        camY += random.nextInt() % 20 * (reach / 100);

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
                        refreshCamera();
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
                        if (moveSprite(0x0, monsterIdx, reach, true)) {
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
            }

            case 32 -> {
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
            }

            case 34 -> {
                // Steps 0 and 1 only refresh the camera; later steps also step entity 0.
                if (actionStep <= 1) {
                    refreshCamera();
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
                                refreshCamera();
                            }
                            return;
                        }

                        // Once entity 0 is within reach, the boss entry frame follows the boss's
                        // parity, 0x10 or 0x11.
                        if (moveSprite(0x0, bossIdx, reach, true)) {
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
                            refreshCamera();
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
            }

            case 35 -> {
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
                    refreshCamera();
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
                        // Entity 0 keeps closing to reach while the type-10 entity is in 22 or 23.
                        // The step ends when that entity reaches 6 or 7.
                        if (animState[glitchIdx] == 22) {
                            if (moveSprite(0x0, glitchIdx, reach, true)) {
                                setAnimation(0x0, (byte) 13, (byte) 1);
                            }
                        } else if (animState[glitchIdx] == 23) {
                            if (moveSprite(0x0, glitchIdx, reach, true)) {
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
            }

            default -> {
            }
        }
    }
}
