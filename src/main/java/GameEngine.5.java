import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game state and drawing. Positions, velocities and box extents are fixed point with 10
 * fractional bits, so a value of 5120 is 5 pixels. World y grows upward, and the draw code flips
 * it into screen rows.
 */
public final class GameEngine
{
    public static BPGameMIDlet midlet;
    public static final Random random = new Random();
    public static int screenWidth = 352;
    public static int screenHeight = 416;
    // Screen size in fixed point (10 fractional bits)
    public static int screenWidthFixed = screenWidth << 10;
    public static int screenHeightFixed = screenHeight << 10;
    /**
     * These two finals are computed once, from the starting 352-pixel width: -2 * 360448 / 3
     * truncates to -240298, and the half gives -180224. A later change to screenWidth or
     * screenWidthFixed does not update them.
     */
    public static final int twoThirdsWidthNeg = -2 * screenWidthFixed / 3;
    public static final int halfWidthNeg = -(screenWidthFixed >> 1);
    public static int tickCounter = 0;
    public static int stateTimer = 0;
    public static boolean paused = false;
    public static byte gameMode = 0;
    public static int transitionStep = 0;
    public static int transitionSteps = 3;
    public static int loadProgress = 0;
    public static int loadSteps = 13;
    public static Image healthBarImage;
    public static boolean optionToggle = false;
    public static int score = 0;
    public static int combo = 0;
    public static boolean hideHealthBars = false;
    public static byte healthBarMode = 0;
    public static short[] loadedData;
    public static int animFrame;
    public static int fallLimit;
    public static SpriteAnimation[] sprites;
    public static byte[] spriteSlots;
    public static int lastState = -1;
    public static int chunkWidth;
    public static int chunkHeight;
    // Camera position in fixed point, and in pixels
    public static int cameraXFixed;
    public static int cameraYFixed;
    public static int cameraX;
    public static int cameraY;
    public static short tileWidth;
    public static short tileHeight;
    public static byte chunksWide;
    public static byte chunksHigh;
    public static byte[][] chunkMap;
    public static byte[] chunkColumn;
    public static byte[] chunkRow;
    public static byte[][][][] tileLayers;
    public static byte[][][][] tileLift;
    public static byte[][][] decorAnims;
    public static byte[][][] decorCellX;
    public static byte[][][] decorCellY;
    public static short[][][] decorOffsetX;
    public static short[][][] decorOffsetY;
    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] entityActive;
    public static byte[] animState;
    public static byte[] abilityKinds;
    public static int[] posX;
    public static int[] posY;
    public static int[] velX;
    public static int[] velY;
    public static short[] hitPoints;
    public static byte[] entityFrameA;
    public static byte[] colBuffer;
    public static byte[] entityFrameC;
    public static byte[] entityFrameD;
    public static int[] entryGroup;
    public static int[][] damageMatrix;
    public static int[][] attackRange;
    public static int[][] hitboxB;
    public static int[][] chaseRange;
    public static int[][] knockbackY;
    public static int[] kindMaxHealth;
    public static int[] boxTop;
    public static int[] boxBottom;
    public static int[] boxLeft;
    public static int[] boxRight;
    public static int particleCount;
    public static byte[] particleKind;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] mapWidthCells;
    public static int[] enemyType;
    public static int[] mapOffsetX;
    public static byte[] particleAnim;
    public static byte[] particleFrame;
    public static int[] particleKindSprite;
    public static int projectileCount;
    public static byte[] projectileKind;
    public static int[] projectileX;
    public static int[] projectileY;
    public static byte[] projectileFrame;
    public static byte[] projectileKindSprite;
    public static byte[] projectileKindAnim;
    public static boolean[] projectileKindBehind;
    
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
                        setEntityStateWithTimer(target, (byte)((((animState[target] & 0x1) == 0x0) ? 4 : 5)));
                    }
                    else if (damageMatrix[actionX][actionY] > 0) {
                        setEntityStateWithTimer(target, (byte)((((animState[target] & 0x1) == 0x0) ? 8 : 9)));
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
        // Only entity 0 triggers action 29. It does so when falling faster than twice fallLimit or
        // below y 0, unless lastState is 1.
        if (index == 0 && (velY[index] < -2 * fallLimit || posY[index] < 0) && lastState != 1) {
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
     * Particles use the enemyX, enemyY, mapWidthCells, enemyType and mapOffsetX arrays as x, y, x
     * speed, y speed and a live flag.
     */
    private static void updateParticle(final int index, final boolean applyGravity) {
        if (applyGravity) {
            // Gravity of 12288 takes 12 pixels per tick off the y speed.
            enemyType[index] -= 12288;
        }
        if (mapOffsetX[index] > 0) {
            enemyX[index] += mapWidthCells[index];
            enemyY[index] += enemyType[index];
            // Falling below y 0 ends the particle. Clearing mapOffsetX is what makes drawParticles
            // skip it.
            if (enemyY[index] < 0) {
                mapOffsetX[index] = 0;
                mapWidthCells[index] = 0;
                enemyType[index] = 0;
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
        if (!hideHealthBars && hitPoints[index] > 0 && index != 0 && entityActive[index]) {
            if (healthBarMode == 0) {
                final int barX = x - (healthBarImage.getWidth() >> 1);
                final int barY = y - 30 - healthBarImage.getHeight();
                // The clip width scales the bar by remaining health. A 40-pixel bar with 30 of 60
                // hit points shows 20 pixels.
                graphics.setClip(barX, 0, healthBarImage.getWidth() * hitPoints[index] / GameEngine.kindMaxHealth[entityType[index]], GameEngine.screenHeight);
                graphics.drawImage(healthBarImage, barX, barY, 0);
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
            drawRecoloredFrame(sprites[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], (posX[index] >> 10) - cameraX - frameDeltaX(sprites[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], 0), GameEngine.screenHeight - (posY[index] >> 10) + cameraY - frameDeltaY(sprites[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], 0), 0x2, graphics, entityFrameC[index], entityFrameD[index]);
        }
        else {
            drawSpriteFrame(sprites[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], (posX[index] >> 10) - cameraX - frameDeltaX(sprites[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], 0), GameEngine.screenHeight - (posY[index] >> 10) + cameraY - frameDeltaY(sprites[GameEngine.entryGroup[entityType[index]]], entityFrameA[index], colBuffer[index], 0), 0x2, graphics);
        }
    }
    
    /**
     * Draws only the projectiles whose kind matches the behind flag, so drawWorld calls this once
     * before and once after the entities.
     */
    private static void drawProjectiles(final Graphics graphics, final boolean behind) {
        for (int i = 0; i < projectileCount; ++i) {
            if (projectileKind[i] != -1 && projectileKindBehind[projectileKind[i]] == behind) {
                // Kept while within two screens left or right of the camera, and from one screen
                // below to two above it.
                if (-projectileY[i] + cameraYFixed > -2 * screenHeightFixed && -projectileY[i] + cameraYFixed < screenHeightFixed && projectileX[i] - cameraXFixed > -2 * screenWidthFixed && projectileX[i] - cameraXFixed < 2 * screenWidthFixed) {
                    drawSpriteFrame(sprites[projectileKindSprite[projectileKind[i]]], projectileKindAnim[projectileKind[i]], projectileFrame[i], (projectileX[i] >> 10) - (cameraXFixed >> 10), GameEngine.screenHeight - (projectileY[i] >> 10) + (cameraYFixed >> 10), 0x2, graphics);
                }
                else {
                    // Too far from the view: free the slot
                    projectileKind[i] = -1;
                }
            }
        }
    }
    
    private static void drawParticles(final Graphics graphics) {
        for (int i = 0; i < particleCount; ++i) {
            // Only live particles are drawn. The window is one screen left to two right, and
            // off-view particles are skipped but not freed.
            if (mapOffsetX[i] > 0 && -enemyY[i] + cameraYFixed > -2 * screenHeightFixed && -enemyY[i] + cameraYFixed < screenHeightFixed && enemyX[i] - cameraXFixed > -screenWidthFixed && enemyX[i] - cameraXFixed < 2 * screenWidthFixed) {
                drawParticle(i, graphics);
            }
        }
    }
    
    private static void drawParticle(final int index, final Graphics graphics) {
        drawSpriteFrame(sprites[particleKindSprite[particleKind[index]]], particleAnim[index], particleFrame[index], (enemyX[index] >> 10) - cameraX, GameEngine.screenHeight - (enemyY[index] >> 10) + cameraY, 0x2, graphics);
    }
    
    private static void drawScene(final Graphics graphics) {
        // Pixel camera values are refreshed once per frame; every draw below reads them.
        cameraX = cameraXFixed >> 10;
        cameraY = cameraYFixed >> 10;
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
            // Closing bars grow with transitionStep. With 416 rows and 3 steps, step 3 gives 3 *
            // 416 / 6 = 208, so the top bar is 209 high and the bottom bar starts at row 207. The
            // extra pixels make the bars overlap at full close.
            graphics.fillRect(0, 0, GameEngine.screenWidth, 1 + transitionStep * GameEngine.screenHeight / (transitionSteps * 2));
            graphics.fillRect(0, -1 + GameEngine.screenHeight - transitionStep * GameEngine.screenHeight / (transitionSteps * 2), GameEngine.screenWidth, 3 + transitionStep * GameEngine.screenHeight / (transitionSteps * 2));
        }
        else if (lastState == 8) {
            drawBackground(graphics);
            drawWorld(graphics);
            graphics.setColor(0, 0, 0);
            // The same bars in reverse: they shrink as transitionStep rises.
            graphics.fillRect(0, 0, GameEngine.screenWidth, 1 + (transitionSteps - transitionStep) * GameEngine.screenHeight / (transitionSteps * 2));
            graphics.fillRect(0, -1 + GameEngine.screenHeight - (transitionSteps - transitionStep) * GameEngine.screenHeight / (transitionSteps * 2), GameEngine.screenWidth, 3 + (transitionSteps - transitionStep) * GameEngine.screenHeight / (transitionSteps * 2));
        }
        else if (lastState == 9) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            GameCanvas.paintProgressBar(graphics, loadProgress, loadSteps);
            if (loadProgress < loadSteps) {
                int i = 0;
                final int length = TextRenderer.texts[73].length;
                while (i < length - 1) {
                    // Lines stack up from the bottom with a 4-pixel gap. The last line sits two
                    // line heights above the bottom, matching lastLineX's row below.
                    TextRenderer.drawLine(73, i, (GameEngine.screenWidth - TextRenderer.lineWidth(73, i)) / 2, GameEngine.screenHeight - (length - i - 1) * 4 - (1 + length - i) * TextRenderer.lineHeight(73), graphics, 0);
                    ++i;
                }
                final int lastLineX = (GameEngine.screenWidth - TextRenderer.lineWidth(73, i)) / 2;
                TextRenderer.drawLineSuffixed(73, i, GameCanvas.loadingDots.toString(), lastLineX, GameEngine.screenHeight - 2 * TextRenderer.lineHeight(73), 0, 0, graphics, 0);
                // One dot is added per frame after drawing. When the count reaches 6, delete
                // clamps its end to the length and empties the buffer, so 0 to 5 dots show.
                GameCanvas.loadingDots.append(".");
                if (GameCanvas.loadingDots.length() == 6) {
                    GameCanvas.loadingDots.delete(0, 10);
                }
            }
            else {
                TextRenderer.drawText(74, GameEngine.screenWidth >> 1, GameEngine.screenHeight - (TextRenderer.texts[74].length - 1) * 4 - (1 + TextRenderer.texts[74].length) * TextRenderer.lineHeight(74), graphics, 1, 4);
            }
        }
        else {
            paintScreen(graphics);
        }
    }
    
    /**
     * Tile layers 0 to 2 read sprite slots 2 to 4. A chunkMap entry of 0 means no chunk, and a
     * tile of 0 means empty.
     */
    private static void drawTileLayer(final Graphics graphics, final int layer, final int firstCol, final int firstRow, final int cols, final int rows) {
        final byte slot = spriteSlots[2 + layer];
        // Each lift unit moves a tile down a quarter of a tile. With 32-pixel tiles that is 8
        // pixels per unit.
        final int liftUnit = tileHeight >> 2;
        for (int endCol = firstCol + cols, endRow = firstRow + rows, row = firstRow; row < endRow; ++row) {
            final int chunkY = row / chunkHeight;
            final int rowInChunk = row - chunkY * chunkHeight;
            for (int col = firstCol; col < endCol; ++col) {
                final int chunkX = col / chunkWidth;
                int chunk;
                if ((chunk = chunkMap[chunkX][chunkY] - 1) != -1) {
                    if (tileLayers[layer][chunk] != null) {
                        final int colInChunk = col - chunkX * chunkWidth;
                        final byte tile;
                        if ((tile = tileLayers[layer][chunk][colInChunk][rowInChunk]) != 0) {
                            final int anim = tile - 1;
                            final int tileX = col * tileWidth - cameraX;
                            // Rows count up from the map bottom, so row + 1 gives the row's top
                            // edge in world space.
                            final int tileY = GameEngine.screenHeight - ((row + 1) * tileHeight - cameraY) + tileLift[layer][chunk][colInChunk][rowInChunk] * liftUnit;
                            final int length = sprites[slot].animFrames[anim].length;
                            int step = animFrame;
                            // The modulo is skipped while animFrame is already in range; shorter
                            // animations wrap. A 3-frame tile at animFrame 7 shows step 1.
                            if (step >= length) {
                                step %= length;
                            }
                            final short frame = sprites[slot].animFrames[anim][step];
                            final int frameX = tileX + sprites[slot].animFrameX[anim][step];
                            final int frameY = tileY + sprites[slot].animFrameY[anim][step];
                            // Whole frames off screen are culled first, then each module is culled
                            // on its own.
                            if (frameX + sprites[slot].frameLeft[frame] - GameEngine.screenWidth <= 0 && frameX + sprites[slot].frameRight[frame] >= 0 && frameY + sprites[slot].frameTop[frame] - GameEngine.screenHeight <= 0 && frameY + sprites[slot].frameBottom[frame] >= 0) {
                                for (int moduleCount = sprites[slot].frameModules[frame].length, k = 0; k < moduleCount; ++k) {
                                    final short module = sprites[slot].frameModules[frame][k];
                                    final int moduleX = frameX + sprites[slot].frameModuleX[frame][k];
                                    final int moduleY = frameY + sprites[slot].frameModuleY[frame][k];
                                    if (moduleX - GameEngine.screenWidth <= 0 && moduleX + sprites[slot].moduleWidth[module] >= 0 && moduleY - GameEngine.screenHeight <= 0 && moduleY + sprites[slot].moduleHeight[module] >= 0) {
                                        GameCanvas.drawImageAligned(sprites[slot].moduleImages[module], moduleX, moduleY, 0, graphics);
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
                        && (posY[i] - cameraYFixed - 2 * GameEngine.boxBottom[entityType[i]] < screenHeightFixed && posY[i] - cameraYFixed + 2 * GameEngine.boxTop[entityType[i]] > 0
                        && posX[i] - cameraXFixed + 2 * GameEngine.boxRight[entityType[i]] > 0 && posX[i] - cameraXFixed - 2 * GameEngine.boxLeft[entityType[i]] < screenWidthFixed || entityType[i] == 5)) {
                    drawEntity(i, graphics);
                }
            }
        }
    }
    
    private static void drawWorld(final Graphics graphics) {
        // Visible tile range
        int firstCol = (cameraX - sprites[0].startMarginX) / tileWidth;
        // The row range adds one extra tile row at the top.
        int firstRow = (cameraY - sprites[0].startMarginY) / tileHeight;
        int lastCol = (cameraX + GameEngine.screenWidth - sprites[0].endMarginX) / tileWidth;
        int lastRow = (cameraY + GameEngine.screenHeight - sprites[0].endMarginY + tileHeight) / tileHeight;
        // Clamps to the map. If the camera is wholly outside it, cols or rows can come out zero or
        // negative and nothing is drawn.
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastCol >= chunksWide * chunkWidth) {
            lastCol = chunksWide * chunkWidth - 1;
        }
        if (lastRow >= chunksHigh * chunkHeight) {
            lastRow = chunksHigh * chunkHeight - 1;
        }
        final int cols = lastCol - firstCol + 1;
        final int rows = lastRow - firstRow + 1;
        // Chunk range for decorations, with a wider margin
        int firstChunkX = (cameraX - GameEngine.screenWidth) / (tileWidth * chunkWidth);
        // Decor chunks use a wider window, from one screen left to two right and from two screens
        // below to one above, so large decor near the edges still shows.
        int firstChunkY = (cameraY - 2 * GameEngine.screenHeight) / (tileHeight * chunkHeight);
        int lastChunkX = (cameraX + 2 * GameEngine.screenWidth) / (tileWidth * chunkWidth);
        int lastChunkY = (cameraY + GameEngine.screenHeight) / (tileHeight * chunkHeight);
        if (firstChunkX < 0) {
            firstChunkX = 0;
        }
        if (firstChunkY < 0) {
            firstChunkY = 0;
        }
        if (lastChunkX >= chunksWide) {
            lastChunkX = chunksWide - 1;
        }
        if (lastChunkY >= chunksHigh) {
            lastChunkY = chunksHigh - 1;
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
        final byte slot = spriteSlots[5 + layer];
        for (int chunkY = firstChunkY; chunkY < firstChunkY + chunksDown; ++chunkY) {
            // Chunk columns go right to left, so a left chunk's decor covers an overlapping right
            // one.
            for (int chunkX = firstChunkX + chunksAcross - 1; chunkX >= firstChunkX; --chunkX) {
                int chunk;
                // Decor is skipped in chunks whose matching tile layer is null.
                if ((chunk = chunkMap[chunkX][chunkY] - 1) != -1 && tileLayers[layer][chunk] != null && decorAnims[layer][chunk] != null) {
                    final int length = decorAnims[layer][chunk].length;
                    // Chunk origin in world pixels. A chunk at column 2 with 8-tile chunks of 32
                    // pixels starts at x 512.
                    final int originX = chunkColumn[chunk] * chunkWidth * tileWidth;
                    final int originY = chunkRow[chunk] * chunkHeight * tileHeight;
                    for (int k = 0; k < length; ++k) {
                        drawSpriteFrame(sprites[slot], decorAnims[layer][chunk][k], animFrame, originX + decorCellX[layer][chunk][k] * tileWidth + decorOffsetX[layer][chunk][k] - cameraX, GameEngine.screenHeight - (originY + (decorCellY[layer][chunk][k] + 1) * tileHeight - decorOffsetY[layer][chunk][k] - cameraY), 0x2, graphics);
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
}
