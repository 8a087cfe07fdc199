import java.util.Random;

public final class GameEngine {
    public static BPGameMIDlet midlet;
    public static final Random random = new Random();
    public static int screenWidth = 352;
    public static int screenHeight = 416;
    /**
     * Static fields initialize in textual order, so screenWidth must stay above this line and
     * fieldWidth above cullLeft, or they read 0. The null cast compiles to a plain static read and
     * cannot throw. cullLeft works out to (-2 * 360448) / 3 = -240298, truncated toward zero.
     */
    public static int fieldWidth = ((GameEngine) null).screenWidth << 10;
 //Размер видимого экрана, умноженный на 1024
    public static int heightFixed = ((GameEngine) null).screenHeight << 10;
 //Размер видимого экрана, умноженный на 1024
    
    public static final int cullLeft = -2 * ((GameEngine) null).fieldWidth / 3;
    public static int level = 0;

    public static int cycle = 0;

    public static int baseY = ((GameEngine) null).cellHeight;

    public static int camX;
    /**
     * With -1 the main AI block in updateAi never runs, because that block needs lastState 0 or 1.
     */
    public static int lastState = -1;
    public static int state;
    public static int actionStep;
    public static int camX2;
    public static short cellPixelW;
    public static short cellH;
    public static int tileWidth;
    public static int tileHeight;
    public static int entityCount;
    /**
     * Parallel arrays indexed by entity slot, each needing at least entityCount entries. Slot 0 is
     * the player: the AI loops start at 1 and measure every distance from posX[0] and posY[0].
     * Positions are fixed point with 10 fractional bits.
     */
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
    public static short[] attackTimer;
    /**
     * Tables indexed by entity kind (an entityType value), not by slot. The box edges are fixed
     * point and are shifted down by 10 before being compared with pixel distances.
     */
    public static int[][] attackRange;
    public static int[][] chaseRange;
    public static int[] moveSpeeds;
    public static int[] kindAccel;
    public static int[] kindJitter;
    public static int[] boxTop;
    public static int[] boxLeft;
    public static int[] boxRight;
    /**
     * -1 matches no slot, so updateEntities then skips no type 5 entity.
     */
    public static int activeIndex = -1;

    
    /**
     * Only type 5 entities are handled here. Each spans slots idx..idx+3, so entityCount must
     * cover idx+3.
     */
    private static void updateEntities() {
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
     * Tower logic runs only on levels 9 and 10, ahead of all entity updates.
     */
    private static void updateAi() {
        if (level == 9 || level == 10) {
            updateTowers();
        }

        updateEntities();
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
}
