import java.util.Random;

// Collision checks of actors against the tile grid, ledge grabbing,
// turning around at obstacles and handling of dynamic objects.
public final class GameEngine
{
    /**
     * Negative, two thirds of fieldWidth; for example, fieldWidth 48 gives -32.
     */
    public static final int jumpSpeed = -2 * GameEngine.fieldWidth / 3;
    public static int actionCounter = 0;

    // random engine
    public static final Random random = new Random();
    public static int animEnd=13;
    public static int barUsed=0;

    public static int elapsedTicks=0;
    public static short comboCount=0;
    public static int goldTotal=GameEngine.cellWidth;
    public static int cellWidth2, cellHeight2;
    public static int tileWidth, tileHeight;
    
    public static BPGameMIDlet midlet;

    public static byte     chunkCols, mapRows;
    public static byte[][] chunkIndex;
    public static boolean[][][] chunkCollision;
    public static int      entityCount;          //count of actors
    public static byte[] entityType;                          //types of actors
    public static boolean[] entityActive;
    public static byte[] animState;                           //current animations
    public static int[] posX, posY;               //current coords of actors relative stage
    public static int[] velX, velY;               //velocity of actors
    public static short[] hitPoints;                           //health points of actors
    public static byte[] aiMode;                              //IA states of actors
    public static short[] attackTimer;         //timer for attacks
    public static int[][] frameTable;             //animation frames delays of types of actors
    public static int[] boxTop, boxBottom, boxLeft, boxRight;     //top, bottom, left, right edges of hit boxes of actors
    
    public static int      objCount;        //count of dynamic objects
    public static byte[] enemyType;          //dynamic objects identifier
    public static int[] enemyX;     //dynamic objects location
    public static int[] enemyY;
    public static int[] mapOffsetX;           //dynamic objects horizontal value
    public static int[] mapWidthCells;             //dynamic objects parameter, positive while the object is present
    
    /**
     * Scratch grid shared by both collision checks, 20 columns by 100 sub-rows. A hit box plus one
     * tile of margin on each side must span at most 20 tiles across and 25 tiles down, or the copy
     * loop throws ArrayIndexOutOfBoundsException.
     */
    public static boolean[][] collisionGrid = new boolean[20][100];
    public static short counterTurns, goldCost;
    public static boolean blocked = false;
    
    public static byte[] collected = new byte[3];
    public static byte idxA = 0, idxB = 1, idxC = 2; 
    public static int nextSceneId = 0;
    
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
                        spendGold(goldCost);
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
                        spendGold(goldCost);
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
                            if (mapWidthCells[i] > 0) {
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
                            if (mapWidthCells[i] > 0) {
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
    private static void tick() {
        // The game logic here is only the trigger checks.
        checkTriggers();
        return;
    }
    // handle dynamic objects behaviour
    private static void updatePatrolTarget(int obj) {
        // mapWidthCells above zero marks an object still present; setting it to 0 makes each
        // collectible count only once.
        if (mapWidthCells[obj] > 0) {
            if (enemyType[obj] == 11) {
                mapWidthCells[obj] = 0;
                // Types 11, 12 and 13 fill slots idxA, idxB and idxC of collected.
                collected[idxA] = 1;
                selectAction(8);
                nextSceneId = 73;
            } else if (enemyType[obj] == 12) {
                mapWidthCells[obj] = 0;
                collected[idxB] = 1;
                selectAction(8);
                nextSceneId = 73;
            } else if (enemyType[obj] == 13) {
                mapWidthCells[obj] = 0;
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
                    if (posX[0] < enemyX[obj]) mapOffsetX[obj] =  40960;
                    else                      mapOffsetX[obj] = -40960;
                }
                // Only objects that are not collectibles reach updateParticle.
                updateParticle(obj, true);
            }
        }
    }
    
    
}
