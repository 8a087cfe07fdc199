import java.util.Random;

public final class GameEngine {
    public static BPGameMIDlet midlet;
    public static final Random random = new Random();

    // screen size in 22.10 fixed point
    public static int fieldWidth = screenWidth << 10, heightFixed = screenHeight << 10;

    /**
     * Computed once, at class load, from the width at that time. With a width of 240, fieldWidth
     * is 245760: SC_LEFT -163840, SC_TOP -81920, SC_RIGHT and SC_BOTTOM -122880.
     */
    public static final int SC_LEFT = -2 * fieldWidth / 3, SC_TOP = -fieldWidth / 3, SC_RIGHT = -(fieldWidth >> 1), SC_BOTTOM = -(fieldWidth >> 1);

    public static byte levelMode = 0;

    public static int level = 0;

    public static int MAX_LEVELS = 13;

    public static boolean arenaMode = false;

    public static int cycle = 0;

    public static int barMax = 0, barUsed = 0;

    public static int counter = 0;

    public static short comboCount = 0;

    public static int cursorX, scrollLimit;

    /**
     * A tenth of the screen per axis, and the smallest step the camera eases by.
     */
    public static int unitx2 = fieldWidth / 10, unity2 = heightFixed / 10;

    public static int speedx = unitx2, speedy = unity2;

    public static int camX, camY;

    public static SpriteAnimation[] animations;

    public static int cellWidth2, cellHeight2;

    public static int camX2, camY2;

    public static int tileWidth, tileHeight;

    public static byte chunkCols, mapRows;

    public static byte[][] chunkIndex;

    public static byte layerCount;
    public static byte[] chunkCol, chunkOriginY;

    /**
     * Indexed as [chunk][column][4 * row + quarter], with four collision rows per tile row.
     */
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
    public static boolean[] entryDone;

    public static byte[] entityFrameC, entityFrameD;

    public static int[] entryGroup;

    public static byte[][] frameSeqA;
    public static byte[][] frameLimitTable;
    public static byte[][] unitPathStep;

    public static int[] kindMaxHealth;

    public static int objCount;

    public static byte[] enemyType;
    public static int[] enemyX, enemyY;

    public static int[] mapWidthCells, mapHeightCells, mapOffsetX;

    public static byte[] menuBuffer, hudBuffer;

    public static boolean[] enemyDead, hudFlags;

    public static byte[] enemyState;

    public static int[] enemyTimer;

    public static int[] fadeSteps;

    public static int pathCount;

    public static byte[] fadeBuffer;

    public static int[] fadeTimes, fadeOffsets;
    public static byte[] fadeLevels;
    public static int[] fadeTargets;

    public static byte[] decorX2, decorY2;

    public static boolean[] dirtyFlags;

    public static byte[][] anchorX, anchorKind, anchorFlip;

    /**
     * Scratch space for addShotChecked, which overwrites [0..2][0..11] on each call for kinds 0
     * and 1.
     */
    public static boolean[][] collisionGrid = new boolean[20][100];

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
        mapWidthCells   = new int[objCount];
        mapHeightCells  = new int[objCount];
        mapOffsetX      = new int[objCount];
        menuBuffer      = new byte[objCount];
        hudBuffer       = new byte[objCount];
        enemyDead       = new boolean[objCount];
        hudFlags        = new boolean[objCount];
        enemyState      = new byte[objCount];
        enemyTimer      = new int[objCount];

        // Every object starts as type 1 and visible until its anchor below sets it.
        for (int i = 0; i < objCount; ++i) {
            enemyType[i]   = 1;
            mapOffsetX[i]  = fadeSteps[enemyType[i]];
            enemyDead[i]   = false;
            hudFlags[i]    = true;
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
                        hudFlags[obIdx] = false;
                        // Called after the position is written, since it takes only the index.
                        slideToWall(obIdx);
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

                    if (cursorX == 1) {
                        animState[entIdx]    = 20;
                        hitPoints[entIdx]    = 1;
                        entityFrameC[entIdx] = 1;
                        entityFrameD[entIdx] = -1;
                    }

                    placeEntry(entIdx, t, anchorKind[t][i], anchorFlip[t][i]);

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
            // In arena mode the player's health comes from comboCount instead of the type's
            // maximum.
            hitPoints[0] = comboCount;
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
    private static void initUnlocks() {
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
            speedx = unitx2;
        } else {
            // Step one speed toward the target, then set the next speed to a quarter of the
            // distance left, never below unitx2. E.g. unitx2 100, gap 1000: step 100 leaves 900
            // and gives speed 225; the next step leaves 675 and gives speed 168.
            speedx = Math.max((camX2 > camX ? (camX2 -= speedx) - camX : -(camX2 += speedx) + camX) >> 2, unitx2);
        }

        if (camY2 < camY + speedy && camY2 > camY - speedy) {
            camY2  = camY;
            speedy = unity2;
        } else {
            speedy = Math.max((camY2 > camY ? (camY2 -= speedy) - camY : -(camY2 += speedy) + camY) >> 2, unity2);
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
            n3 = n + SC_RIGHT;
            n2 -= 273066;
        } else if (animState[0] == 21 || animState[0] == 35) {
            n3 = n + SC_BOTTOM;
            n2 -= 273066;
        } else if ((animState[0] & 1) == 0) {
            n3 = n + SC_LEFT;
            n2 -= 109226;
        } else {
            n3 = n + SC_TOP;
            n2 -= 109226;
        }

        if (camX2 < n3 + speedx && camX2 > n3 - speedx) {
            camX2  = n3;
            speedx = unitx2;
        } else {
            speedx = Math.max((camX2 > n3 ? (camX2 -= speedx) - n3 : -(camX2 += speedx) + n3) >> 2, unitx2);
        }

        if (camY2 < n2 + speedy && camY2 > n2 - speedy) {
            camY2  = n2;
            speedy = unity2;
        } else {
            speedy = Math.max((camY2 > n2 ? (camY2 -= speedy) - n2 : -(camY2 += speedy) + n2) >> 2, unity2);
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

    private static void removeShotAny(byte kind, int x, int y) {
        // This adds an entry through addShotChecked with target -1; nothing is removed.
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
}
