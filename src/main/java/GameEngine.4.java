public final class GameEngine {

    // ── reference to parent MIDlet ────────────────────────────────────────────
    public static BPGameMIDlet midlet;
    /**
     * Positions are fixed point with 10 fractional bits, so a width of 240 gives 245760.
     */
    public static int fieldWidth = screenWidth << 10;
    public static int heightFixed = screenHeight << 10;
    /**
     * These finals are computed once at class load from fieldWidth at that moment and do not
     * follow later changes.
     */
    public static final int cullLeft = -2 * fieldWidth / 3;
    public static final int halfWidthNeg = -(fieldWidth >> 1);

    public static int actionCounter = 0;
    public static int elapsedTicks = 0;

    public static boolean busy = false;

    public static SpriteAnimation[] animations;
    public static int lastState = -1;
    public static int state;

    public static int cellWidth2, cellHeight2;
    public static int tileWidth, tileHeight;

    public static byte chunkCols, mapRows;
    /**
     * Entries are a chunk number plus one, and 0 means no chunk at that chunk column and row.
     */
    public static byte[][] chunkIndex;
    public static byte[] chunkCol, chunkOriginY;
    public static boolean[][][] chunkCollision;

    public static int entityCount;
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
    public static int[] entryGroup;
    public static byte[][] frameSeqA;
    public static byte[][] frameLimitTable;
    public static byte[][] unitPathStep;
    public static boolean[][] loopFlags;
    public static boolean[] canMove;
    /**
     * Box extents per entity type, measured from the position: top upward, bottom downward, left
     * and right outward.
     */
    public static int[] boxTop, boxBottom, boxLeft, boxRight;
    public static int objCount;
    public static byte[] enemyType;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] mapOffsetX;
    public static boolean[] hudFlags;
    public static byte[][] frameX;
    public static byte[][] frameW;
    public static byte[][] frameH;
    public static boolean[] dirtyFlags;
    // quarter-tile solidity around the entity being moved, indexed [column][4 * row + quarter]
    public static boolean[][] collisionGrid = new boolean[20][100];

    private static void updateState(int entity) {
        // A result of 0 is handled as the end of the current sequence.
        colBuffer[entity] = nextFrameIndex(animations[entryGroup[entityType[entity]]], entityFrameA[entity], colBuffer[entity], 0);
        if (colBuffer[entity] == 0) {
            attacked[entity] = false;
            boolean nearby;
            // When updateUnit returns true, the state it chose stands and only the frame reset
            // below runs.
            if (!(nearby = updateUnit(entity))) {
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
            if (isBlockedMove(entity, prevX, prevY, newX, newY)) {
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
                // Objects count only while mapOffsetX is positive and they lie within one screen
                // in each axis. hitEnemy runs on any overlap, whether or not a push-back follows.
                if (mapOffsetX[e] > 0 && Math.abs(posX[entity] - enemyX[e]) < fieldWidth && Math.abs(posY[entity] - enemyY[e]) < heightFixed) {
                    int _t3 = tileHeight / 4;
                    int _l3 = tileWidth / 8;
                    int _r3 = tileWidth / 8;
                    if (enemyType[e] == 6) {
                        _t3 = 1 * tileHeight / 2;
                        _l3 = _r3 = cellW / 2;
                    }
                    if (rectsOverlap(posX[entity], posY[entity], _t, -_b, _r, -_l, enemyX[e], enemyY[e], _t3, -1, _r3, -_l3)) {
                        hitEnemy(e, entity);
                        // Only objects with hudFlags set hold the entity back. From below, the
                        // entity is placed one unit under the object's bottom. It lands on top
                        // only if its previous bottom was above the object's midpoint.
                        if (prevY < enemyY[e] - 1 - _t && hudFlags[e]) {
                            posY[entity] = enemyY[e] - 1 - _t - 1;
                            velY[entity] = 0;
                            blocked = true;
                        } else if (prevY > enemyY[e] + (1 + _t3) / 2 + _b && hudFlags[e]) {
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
                // cancelSelection runs only when no trigger overlaps.
                if (rectsOverlap(posX[0], posY[0], _t, -_b, _r, -_l, (chunkCol[ci] * cellWidth2 + frameW[ci][f]) * tileWidth, (chunkOriginY[ci] * cellHeight2 + frameH[ci][f]) * tileHeight, tileHeight, 0, tileWidth, 0)) {
                    // type 32 only triggers from the middle half of its tile
                    if (frameX[ci][f] != 32 || posX[0] > (chunkCol[ci] * cellWidth2 + frameW[ci][f]) * tileWidth + (tileWidth >> 2) && posX[0] < (chunkCol[ci] * cellWidth2 + frameW[ci][f]) * tileWidth + 3 * (tileWidth >> 2)) {
                        enterTile(ci, f);
                    }
                    return;
                }
            }
        }
        cancelSelection();
    }

    /**
     * Every object with a positive mapOffsetX uses a box one tile high and one tile wide. The
     * first overlap returns true.
     */
    private static boolean collidesWithTrap(int posX, int posY, int top, int bottom, int right, int left) {
        int _t = tileHeight;
        int _l = tileWidth / 2;
        int _r = tileWidth / 2;
        for (int i = 0; i < objCount; i++) {
            if (mapOffsetX[i] > 0 && rectsOverlap(posX, posY, top, bottom, right, left, enemyX[i], enemyY[i], _t, -1, _r, -_l)) {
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

}
