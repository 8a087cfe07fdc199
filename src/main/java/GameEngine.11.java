import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static BPGameMIDlet midlet;

    /**
     * Positions are fixed point with 1024 units per pixel, so a 240-pixel screen gives a field
     * width of 245760.
     */
    public static int fieldWidth = screenWidth << 10;

    /**
     * Multiplying before dividing keeps the remainder; with a field width of 245760 this gives
     * -163840.
     */
    public static final int negTwoThirdsWidth = -2 * fieldWidth / 3;

    public static final int halfWidthNeg = -(fieldWidth >> 1);

    // state

    public static int actionCounter = 0;

    public static int timer = 0;

    public static boolean paused = false;

    public static byte mode = 0;

    public static int hitTimer = 0;

    public static int lives = 3;
    
    public static int anim = 0;

    public static Image bgImage;

    public static int barMax = 0;

    public static int barUsed = 0;

    public static int[] bonusValues = new int[] { 10, 25, 50, 100 };

    public static StringBuffer[] messageLines;

    public static boolean busy = false;

    public static Image backgroundImage;

    public static int tickCount;

    public static int goldTotal = cellWidth;

    public static int camX;

    public static int camY;

    public static int offsetY;
    
    public static int lastState = -1;

    public static int state;

    public static int actionStep;

    public static short bgScaleY;

    public static short cellPixelW;

    public static short cellH;

    public static byte[] entityType;

    public static byte[] animState;

    public static int[] posX;

    public static int[] posY;

    public static int[] velX;

    public static int[] velY;

    public static byte[] aiMode;

    public static int[] moveSpeeds;

    public static byte hintIcon = -1;

    public static boolean canContinue = true;

    public static final int barY = screenHeight - 80;

    public static final int barWidth = screenWidth - 120;

    public static int attackCount = 0;

    public static boolean attackReady = false;

    public static short blockRow;

    public static short blockCol;

    public static short animTick2;

    public static short animPhase;

    public static short scrollStep = 3;

    public static short[][][] animationFrames;

    public static int activeIndex = -1;

    public static int countdown = 0;

    public static int pendingCount = 0;

    private static void updateBlocks() {
        if (state == 31) {
            if (actionStep == 0 || actionStep == 1) {
                int i1;
                // The hero must face the same way as a target in animState 2; a mirrored check for
                // animState 3 follows.
                if ((i1 = indexAt(cellPixelW * 2, cellH * 2)) >= 0 && animState[i1] == 2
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
                        // Returning skips the mirrored check and updateIdle for this frame.
                        return;
                    }
                    hintIcon = 12;
                }

                if ((i1 = indexNear(cellPixelW * 2, cellH * 2)) >= 0 && animState[i1] == 3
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
                // Steps 4 and 5 skip updateIdle entirely.
                return;
            } else if (actionStep == 5) {
                return;
            }
        }
        updateIdle();
    }

    private static void paintGame(Graphics graphics) {
        drawSky(graphics);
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
     * Returns true when the key is consumed here, false when the caller should handle it.
     */
    private static boolean handleBackKey() {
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

    private static void updateGame() {
        // Frame preparation, input and finishing run even while paused; only the simulation steps
        // are skipped.
        prepareFrame();
        processInput();
        if (!paused) {
            updateScrolling();
            updatePlayer();
            updateEnemies();
            updateProjectiles();
            updateEffects();
        }
        finishFrame();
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

}
