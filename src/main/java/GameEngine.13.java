// This file is one section of the GameEngine class. It covers unit attacks, ability triggers, and
// the cell selection and entry logic. Members that the other sections declare and this section uses:
//   public static int fieldWidth
//   private static boolean[] loadFlags(int action)
//   private static void setEntryFrame(int unit, int kind)
//   private static void addShotChecked(byte kind, int x, int y, int extra)
//   private static void removeShot(byte kind, int x, int y)
//   private static void removeShotAny(byte kind, int x, int y)
//   public static void setState(int state)
public final class GameEngine {
    public static BPGameMIDlet midlet;
    /**
     * Fixed once when the class initializes, so later changes to fieldWidth do not update it. With
     * fieldWidth 240 it is -160.
     */
    public static final int NEG_TWO_THIRDS_WIDTH = -2 * fieldWidth / 3;
    public static byte difficulty = 0;
    public static boolean arenaMode = false;
    public static int barUsed = 0;
    public static int counter = 0;
    public static int score = 0;
    public static int[] bonusValues = {10, 25, 50, 100};
    public static boolean busy = false;
    public static int cursorX;
    public static int camX;
    public static int camY;
    public static byte[] cellFlags;
    public static int lastState = -1;
    public static int state;
    public static int actionStep;
    public static int camX2;
    public static int camY2;
    public static short cellPixelW;
    public static int attackPower;
    public static byte[] entityType;
    public static boolean[] entityActive;
    public static boolean[] attacked;
    public static byte[] animState;
    public static byte[] abilityKinds;
    public static int[] posX;
    public static int[] posY;
    public static int[] velX;
    public static short[] hitPoints;
    public static byte[] aiMode;
    public static short[] attackTimer;
    public static boolean[] entryDone;
    public static int[] defenseA;
    public static int[] defenseB;
    public static int[] magicDefense;
    public static int[][] damageMatrix;
    public static byte[][] frameX;
    public static byte[][] frameState;
    public static boolean[] dirtyFlags;
    public static short[][][] chunkGrid;
    public static boolean canReenter = true;
    public static short attackFactor = 100;
    public static short baseDamage = 100;
    public static byte defaultKind = 0;
    public static byte kindHeal = 1;
    public static byte kindBuff = 2;
    public static byte kindStatus = 3;
    public static byte[] keyStates = new byte[4];
    public static byte armorSet = 0;
    public static short counterTurns;
    public static short counterMove;
    public static short[] buttonX = new short[5];
    public static short[] buttonY = new short[5];
    public static short[][] abilityIds = new short[4][10];
    public static boolean blocked = false;
    public static int attackCount = 0;
    public static boolean[] buttonPressed = new boolean[4];
    public static boolean attackReady = false;
    public static int nextScene = 0;

    private static void enterTile(int x, int y) {
        // While state 1 is active with state 28 or 29, entering a tile does nothing.
        if (lastState == 1 && (state == 28 || state == 29))
            return;
        if (frameX[x][y] == 8 && !canReenter)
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
            nextScene = chunkGrid[x][y].length > 0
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

    private static void cancelSelection() {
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
                // 30 give 30, and any result of 0 or less skips loadFlags.
                if (((baseDamage) * damageMatrix[attackerType][attackerKind] / 100) > 0) {
                    loadFlags(counterMove);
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
                removeShotAny(((animState[defender] & 1) == 0 ? (byte) 13 : (byte) 14), posX[defender], posY[defender]);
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
                        // below never divide by zero. For example, attackPower 25 gives velX of
                        // -10 or 10.
                        attackTimer[attacker] = 10;
                        {
                            entryDone[attacker] = (false);
                            removeShot((byte) 10, posX[attacker], posY[attacker]);
                            // Velocity is negative when the defender lies to the right, and
                            // animState then becomes 11.
                            if ((posX[defender] > posX[attacker])) {
                                attacked[attacker] = (false);
                                velX[attacker] = -4 * attackPower / attackTimer[attacker];
                                animState[attacker] = 11;
                            } else {
                                attacked[attacker] = (false);
                                velX[attacker] = 4 * attackPower / attackTimer[attacker];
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
                        removeShotAny((byte) 11, posX[attacker], posY[attacker]);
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
                    removeShotAny(((posX[defender] < posX[attacker]) ? (byte) 1 : (byte) 0),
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
                    removeShotAny((((animState[index] & 1) == 0) ? (byte) 8 : (byte) 9), posX[index], posY[index]);
                } else {
                    if (type == abilityIds[kindHeal][i]) {
                        removeShotAny((((animState[index] & 1) == 0) ? (byte) 6 : (byte) 7), posX[index], posY[index]);
                    } else {
                        if (type == abilityIds[kindBuff][i]) {
                            removeShotAny((((animState[index] & 1) == 0) ? (byte) 2 : (byte) 3), posX[index], posY[index]);
                            removeShotAny((((animState[index] & 1) == 0) ? (byte) 4 : (byte) 5), posX[index], posY[index]);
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

}
