import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏核心引擎类
 * 包含场景状态切换、按键处理、文本页滚动与 HUD 绘制等逻辑
 */
public final class GameEngine {
        /**
         * 游戏主MIDlet引用
         */
        public static BPGameMIDlet midlet;

        /**
         * 屏幕尺寸
         * screenWidth/screenHeight: 屏幕像素尺寸
         * fieldWidth/heightFixed: 屏幕尺寸的定点数表示（左移10位）
         */
        public static int screenWidth = 352;
        public static int screenHeight = 416;
        /**
         * Static fields are read through a null cast, which Java resolves at compile time without
         * dereferencing. This is fixed point with 10 fractional bits: 352 << 10 = 360448. It is
         * computed once at class initialization from the value screenWidth has then, so it must
         * stay declared after screenWidth and does not follow later changes to it.
         */
        public static int fieldWidth = ((GameEngine) null).screenWidth << 10;
        public static int heightFixed = ((GameEngine) null).screenHeight << 10;
        /**
         * Two thirds of the field width to the left, in the same fixed-point units: -2 * 360448 /
         * 3 = -240298 after integer truncation toward zero.
         */
        public static final int cullLeft = -2 * ((GameEngine) null).fieldWidth / 3;

        /**
         * actionCounter: 待处理的按键代码，处理后清零
         */
        public static int actionCounter = 0;
        public static boolean paused = false;

        public static byte pieceArg = 0;
        public static byte difficulty = 0;
        public static byte mode = 0;
        public static int hitTimer = 0;

        public static int anim = 0;
        public static int level = 0;
        public static int animEnd = 13;
        public static boolean arenaMode = false;
        public static int barMax = 0;
        public static int barUsed = 0;
        public static int counter = 0;
        public static int elapsedTicks = 0;
        public static int panelWidth = 0;
        public static int score = 0;

        public static byte difficulty2 = 0;
        public static boolean busy = false;

        public static int cursorX;
        public static int tickCount;
        public static Animation[] animations;
        public static int lastState = -1;

        public static int state;
        public static int actionStep;
        public static short bgScaleY;
        public static short cellPixelW;
        public static byte[] entityType;

        public static byte[] animState;
        public static byte[] abilityKinds;
        public static int[] posX;
        public static int[] posY;
        public static short[] hitPoints;
        public static int[] kindMaxHealth;

        public static byte[] enemyType;
        public static int[] enemyX;
        public static int[] enemyY;
        public static boolean[] enemyDead;
        public static byte[] enemyState;
        public static int[] enemyTimer;

        public static byte menuMode = 0;
        public static byte lastLevel = -1;
        public static byte lastStage = -1;
        public static byte cursorRow;
        public static byte[] menuItems;
        public static short attackFactor = 100;
        public static short jumpSpeed = 100;
        public static short baseDamage = 100;

// ========== UI ==========
        public static short playerLives = 0;
        public static short playerBonus = 0;
        public static byte[] collected = new byte[3];
        public static byte hintIcon = -1;
        public static boolean canContinue = true;
        public static Image healthBarImage;
        public static Image energyBarImage;
        /**
         * Fixed at class initialization: 416 - 80 = 336 and 352 - 120 = 232.
         */
        public static final int barY = ((GameEngine) null).screenHeight - 80;
        public static final int barWidth = ((GameEngine) null).screenWidth - 120;
        public static boolean alarmRaised = false;
        public static byte[][] iconRows;

        /**
         * 收集物下标（collected 的索引）与对应的菜单项编号
         */
        public static byte idxA = 0;
        public static byte idxB = 1;
        public static byte idxC = 2;
        public static byte itemF = 5;
        public static byte itemD = 3;
        public static byte itemE = 6;

        public static byte bonusLevel;
        /**
         * Four slots. focusSlot wraps over 0..3, and each value is raised to at most 4.
         */
        public static byte[] keyStates = new byte[4];
        public static byte focusSlot;
        public static byte armorSet = 0;
        public static short baseHealth;
        public static short counterTurns;
        public static boolean blocked = false;
        public static int attackCount = 0;
        public static boolean pendingReward = false;

        /**
         * 文本区域布局参数，按布局索引存放
         */
        public static short[] frameH2;
        public static short[] frameL;
        public static short[] baseScroll;
        public static boolean attackReady = false;
        public static short blockRow;
        public static short blockCol;
        public static short animTick2;
        public static short animPhase;
        public static short scrollStep = 3;
        /**
         * 文本页数据：[组][页][行文本编号，负数跳过]
         */
        public static short[][][] animationFrames;

        public static int direction = 0;
        public static int nextSceneId = 0;
        public static boolean freeze = false;
        /**
         * 绘制 HUD：提示图示、计分条、血条与能量条、底部图示与计分数字
         */
        private static void paintHud(Graphics g) {
                // Nothing is drawn while GameCanvas.state is 0 or the engine is busy.
                if (GameCanvas.state == 0 || busy) return;

                // ========== 操作提示 ==========
                byte bossHintIcon = hintIcon;

                // In animation states 12 and 13 the icon depends on which of entries 1, 2 and 4 of
                // the ability's icon row are set (not -1). With none set, the current hint stays.
                if (animState[0] == 12 || animState[0] == 13) {
                        bossHintIcon = (iconRows[abilityKinds[0]][4] != -1 && iconRows[abilityKinds[0]][2] != -1 && iconRows[abilityKinds[0]][1] != -1) ? (byte) 27 :
                                (iconRows[abilityKinds[0]][4] != -1 && iconRows[abilityKinds[0]][2] != -1) ? (byte) 9 :
                                        (iconRows[abilityKinds[0]][1] != -1 && iconRows[abilityKinds[0]][2] != -1) ? (byte) 10 :
                                                (iconRows[abilityKinds[0]][1] != -1 && iconRows[abilityKinds[0]][4] != -1) ? (byte) 11 :
                                                        (iconRows[abilityKinds[0]][1] != -1) ? 14 :
                                                                (iconRows[abilityKinds[0]][2] != -1) ? 15 :
                                                                        (iconRows[abilityKinds[0]][4] != -1) ? 13 :
                                                                                bossHintIcon;
                        // Drawn only for ability kinds 0..13 and 44..47.
                        if (bossHintIcon >= 0 && ((abilityKinds[0] >= 0 && abilityKinds[0] <= 13) || (abilityKinds[0] >= 44 && abilityKinds[0] <= 47)))
                                drawSpriteFrame(animations[6], bossHintIcon, tickCount, screenWidth >> 1, screenHeight, 0, g);
                }
                // ========== 計分板 ==========
                if (arenaMode) {
                        g.setColor(0, 0, 0);
                        g.drawRect(59, barY - 1, barWidth + 1, 15);
                        g.setColor(100, 0, 0);
                        // Green once counter has reached elapsedTicks, red before that.
                        if (counter >= elapsedTicks)
                                g.setColor(0, 100, 0);
                        g.fillRect(60, barY, barWidth, 14);
                        g.setColor(255, 100, 100);
                        if (counter >= elapsedTicks)
                                g.setColor(100, 255, 100);
                        // Remaining share of barWidth, multiplied before dividing to keep integer
                        // precision: barMax 100 and barUsed 25 give 75 * 232 / 100 = 174 px.
                        // Nothing is filled when nothing remains.
                        if (barMax - barUsed > 0)
                                g.fillRect(60, barY, ((barMax - barUsed) * barWidth) / barMax, 14);
                }

                // ========== 方向提示 ==========
                byte boxIdx = -1;
                if (state == 31) {
                        if (actionStep == 5) {
                                if (!freeze && direction < 0)
                                        boxIdx = 0x0f;
                                else if (!freeze && direction > 0)
                                        boxIdx = 0x0e;
                        }
                        if (boxIdx != -1)
                                drawSpriteFrame(animations[6], boxIdx, tickCount, screenWidth >> 1, screenHeight - 20, 0, g);
                }

                // ========== 短暫提示 ==========
                if (hintIcon >= 0)
                        drawSpriteFrame(animations[6], hintIcon, tickCount, screenWidth >> 1, screenHeight, 0, g);


// ========== 血条与能量条 ==========
                drawSpriteFrame(animations[6], 0, tickCount, 0, 0, 0, g);
                g.setColor(0xf5, 0, 0);
                // Bar length is 158 px scaled by hit points over the kind's maximum, so 50 of 200
                // gives 39 px. kindMaxHealth for the player's kind must not be 0.
                g.drawLine(88, 10, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 10);
                g.drawLine(88, 11, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 11);
                g.setColor(0xb7, 0, 0);
                g.drawLine(88, 12, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 12);
                g.drawLine(88, 13, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 13);
                g.setColor(0x57, 0, 0);
                g.drawLine(88, 14, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 14);
                g.drawLine(88, 15, 88 + (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 15);
                g.setColor(0x00, 0xc0, 0xff);
                // Same scaling for counterTurns over baseHealth, which must not be 0.
                g.drawLine(88, 20, 88 + (158 * counterTurns) / baseHealth, 20);
                g.drawLine(88, 21, 88 + (158 * counterTurns) / baseHealth, 21);
                g.setColor(0x00, 0x86, 0xb2);
                g.drawLine(88, 22, 88 + (158 * counterTurns) / baseHealth, 22);
                g.drawLine(88, 23, 88 + (158 * counterTurns) / baseHealth, 23);
                g.setColor(0x00, 0x52, 0x6d);
                g.drawLine(88, 24, 88 + (158 * counterTurns) / baseHealth, 24);
                g.drawLine(88, 25, 88 + (158 * counterTurns) / baseHealth, 25);
                // The clip limits each bar image to its filled width. The full-screen clip is
                // restored afterwards so later drawing is not cut off.
                g.setClip(88, 10, (158 * hitPoints[0]) / kindMaxHealth[entityType[0]], 6);
                g.drawImage(healthBarImage, 88, 10, 0);
                g.setClip(88, 20, (158 * counterTurns) / baseHealth, 6);
                g.drawImage(energyBarImage, 88, 20, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                // 阻挡标志置位时以黄色覆盖能量条一帧
                if (blocked) {
                        g.setColor(255, 255, 0);
                        g.fillRect(88, 20, 159, 6);
                        // Cleared after drawing, so the overlay shows for one frame unless blocked
                        // is set again.
                        blocked = false;
                }


                drawSpriteFrame(animations[6], 18, tickCount, 0, 0, 0, g);

                drawSpriteFrame(animations[6], (alarmRaised) ? 17 : 16, tickCount, 0, 0, 0, g);

                // ========== 底部圖標 ==========
                drawSpriteFrame(animations[6], 1, tickCount, 0, screenHeight, 0, g);
                drawSpriteFrame(animations[6], 2 + armorSet, tickCount, 0, screenHeight, 0, g);
                drawSpriteFrame(animations[6], 4 + bonusLevel, tickCount, 0, screenHeight, 0, g);

                drawSpriteFrame(animations[6], 8, tickCount, screenWidth, screenHeight, 0, g);

                // ========== 提示图示 ==========
                if (cursorX >= 3 && cursorX < 100) {
                        // Also stored in hintIcon, which is reset just below.
                        hintIcon = (pieceArg == 2 && difficulty == 2) ? (byte) 22 : (difficulty == 2) ? (byte) 21 : (pieceArg == 2) ? (byte) 20 : (byte) 19;
                        drawSpriteFrame(animations[6], hintIcon, tickCount, 0, 0, 0, g);
                }
                // hintIcon lasts one frame, so whatever sets it must do so again before each
                // paint. It was already read at the top of this method, before this reset.
                hintIcon = -1;

                // ========== 計分板數字 ==========
                if (arenaMode) {
                        TextRenderer.drawText("" + score, 0, 0, 80, 40, g, 3, 4, 1, -2);
                        TextRenderer.drawText("" + counter, screenWidth - 80, 0, 76, 40, g, 10, 4, 1, -2);
                }
        }

        /**
         * 怪物遭受攻擊
         * @param index 怪物索引
         * @param hitType 攻擊類型（僅 0 時生效）
         */
        private static void hitEnemy(int index, int hitType) {
                int relX = enemyX[index] - posX[0];
                int relY = enemyY[index] - posY[0];
                // 確認怪物在範圍內
                if (relX < fieldWidth && relX > -fieldWidth && relY > -heightFixed && relY < heightFixed) {
                        // An enemy of type 6 reacts to the first hit only. It moves from state 0
                        // to state 1 with a timer of 4, and later hits are ignored until its state
                        // changes.
                        if (hitType == 0 && enemyType[index] == 6) {
                                if (enemyState[index] == 0) {
                                        enemyState[index] = 1;
                                        enemyTimer[index] = 4;
                                }
                        } else if (hitType == 0) {
                                updatePatrolTarget(index);
                        }
                }
        }

        /**
         * 更新怪物狀態
         * @param index 怪物索引
         * @return 總是 true
         */
        private static boolean updateEnemy(int index) {
                // Once the timer has reached 0, an enemy of this type in state 1 becomes state 2
                // and is marked dead.
                if (enemyType[index] == 6 && enemyState[index] == 1 && enemyTimer[index] == 0) {
                        enemyState[index] = 2;
                        enemyDead[index] = true;
                }
                return true;
        }

        /**
         * 按當前場景處理按鍵（確認、上、下）
         */
        private static void updateState() {
                if (lastState == 5) {
                        // The three factors go back to 100 before checkPattern and the bonuses are
                        // added after it, so repeated confirms do not stack earlier values.
                        // collected is emptied once its items have been applied.
                        if (actionCounter == 304 || actionCounter == 299) {
                                attackFactor = 100;
                                jumpSpeed = 100;
                                baseDamage = 100;
                                checkPattern(menuItems[cursorRow]);
                                if (pieceArg == 2) baseDamage += playerLives;
                                if (difficulty == 2) attackFactor += playerBonus;
                                collected[0] = collected[1] = collected[2] = 0;
                                setState(6);
                                actionCounter = 0;
                        } else if (actionCounter == 301) {
                                // Moving down checks row cursorRow + 2. When that row is not fully
                                // visible, the page scrolls one step instead and actionCounter is
                                // kept, so the same key is handled again on the next call until
                                // the row comes into view.
                                if (canMoveMenu(cursorRow + 2, 0)) {
                                        cursorRow++;
                                        if (cursorRow >= menuItems.length) cursorRow = (byte)(menuItems.length - 1);
                                        animTick2 = (short) cursorRow;
                                        actionCounter = 0;
                                } else {
                                        scrollMenu(-scrollStep, 0);
                                }
                        } else if (actionCounter == 300) {
                                // Moving up follows the same rule, checking row cursorRow. Row 0
                                // never counts as visible, so at the top the key only scrolls.
                                if (canMoveMenu(cursorRow, 0)) {
                                        cursorRow--;
                                        if (cursorRow < 0) cursorRow = 0;
                                        animTick2 = (short) cursorRow;
                                        actionCounter = 0;
                                } else {
                                        scrollMenu(scrollStep, 0);
                                }
                        }
                } else if (lastState == 6) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                // With a slot focused, confirm raises that slot's value to at most
                                // 4 and drops the focus. The next confirm, with no focus, leaves
                                // the screen. A slot already at 4 keeps the focus, so confirm then
                                // does nothing else.
                                if (focusSlot >= 0) {
                                        if (keyStates[focusSlot] <= 3) {
                                                keyStates[focusSlot]++;
                                                focusSlot = -1;
                                        }
                                } else {
                                        setState(level == 3 || level == 6 || level == 9 ? (byte) 12 : (byte) 9);
                                }
                                actionCounter = 0;
                        } else if (actionCounter == 301) {
                                if (focusSlot >= 0) {
                                        focusSlot++;
                                        // Wraps over the four entries of keyStates.
                                        if (focusSlot >= 4) focusSlot = 0;
                                        actionCounter = 0;
                                }
                        } else if (actionCounter == 300) {
                                if (focusSlot >= 0) {
                                        focusSlot--;
                                        if (focusSlot < 0) focusSlot = 3;
                                        actionCounter = 0;
                                }
                        }
                } else if (lastState == 2) {
                        --attackCount;
                        // The assignment inside the condition clamps attackCount at 0 and yields
                        // true. So canContinue turns true only once the countdown set by
                        // setState(2) (30 calls) runs out, and a confirm pressed earlier is
                        // consumed without effect.
                        canContinue = (attackCount <= 0) ? (attackCount = 0) == 0 : false;
                        if (actionCounter == 304 || actionCounter == 299) {
                                if (canContinue) setState(3);
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                if (level == 3) scrollMenu(scrollStep, 0);
                        } else if (actionCounter == 301) {
                                if (level == 3) scrollMenu(-scrollStep, 0);
                        }
                } else if (lastState == 10) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                // The text page states share one pattern. Confirm turns to the
                                // next page of group blockRow and resets the scroll, and past the
                                // last page the state moves on. Up and down scroll with layout 1.
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) loadLevel(arenaMode ? 100 : 0);
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                } else if (lastState == 3) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) setState(arenaMode ? (byte)9 : (byte)5);
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                } else if (lastState == 4) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) {
                                        if (menuMode == 0) loadLevel(level + 1);
                                        else finishLevel();
                                }
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                } else if (lastState == 11) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) finishLevel();
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                } else if (lastState == 12) {
                        if (actionCounter == 304 || actionCounter == 299) {
                                blockCol++;
                                animTick2 = animPhase = (short)0;
                                if (blockCol >= animationFrames[blockRow].length) setState(9);
                                actionCounter = 0;
                        } else if (actionCounter == 300) {
                                scrollMenu(scrollStep, 1);
                        } else if (actionCounter == 301) {
                                scrollMenu(-scrollStep, 1);
                        }
                }
        }

        /**
         * 檢查指定行是否完整位於可見區域內
         * @param currentRow 當前選擇行
         * @param flag 佈局索引
         * @return 該行是否完整可見
         */
        private static boolean canMoveMenu(int currentRow, int flag) {
                if (currentRow == 0)
                        return false;

                // Running offset of the current line's bottom edge, starting from the layout's
                // base offset minus 4. A row counts as visible when its top (offset minus 4,
                // before adding its height) and its bottom, both shifted by animPhase, lie within
                // 0..frameH2[flag]. Example: base 20, animPhase -10, first line height 16 gives a
                // top of 2 and a bottom of 22.
                int maxWidth = baseScroll[flag] - 4;
                boolean isLastOfCurrent = false;
                boolean isFirstOfNext = false;

                for (int i = 0; i < animationFrames[blockRow][blockCol].length; i++) {
                        // Negative entries are skipped, so if currentRow points at one, the method
                        // never returns from inside the loop and ends up false.
                        if (animationFrames[blockRow][blockCol][i] < 0)
                                continue;
                        if (i == currentRow)
                                if (animPhase + maxWidth - 4 >= 0 && animPhase + maxWidth - 4 <= frameH2[flag])
                                        isLastOfCurrent = true;

                        maxWidth += TextRenderer.textHeight(animationFrames[blockRow][blockCol][i], 4);
                        if (i == currentRow)
                                if (animPhase + maxWidth >= 0 && animPhase + maxWidth <= frameH2[flag])
                                        isFirstOfNext = true;

                        if (i == currentRow)
                                return (isLastOfCurrent && isFirstOfNext);
                }
                return false;
        }

        /**
         * 選單捲動一步
         * @param flag 捲動量
         * @param offset 佈局索引
         */
        private static void scrollMenu(int flag, int offset) {
                // Total height of the page's lines. Pages shorter than frameL[offset] do not
                // scroll at all.
                int contentWidth = baseScroll[offset] - 4;
                for (int i = 0; i < animationFrames[blockRow][blockCol].length; i++) {
                        if (animationFrames[blockRow][blockCol][i] >= 0)
                                contentWidth += TextRenderer.textHeight(animationFrames[blockRow][blockCol][i], 4);
                }
                if (contentWidth < frameL[offset]) return;

                // animPhase stays within [frameL - contentHeight, 0]: content 300 high in a 200
                // frame gives -100..0. A negative flag moves the text up, which is what the down
                // key passes.
                animPhase += flag;
                if (animPhase > 0)
                        animPhase = (short)0;
                else if (animPhase < -contentWidth + frameL[offset])
                        animPhase = (short) (-contentWidth + frameL[offset]);
        }

        /**
         * 切換場景狀態並初始化該狀態的文本頁與選單
         * @param newState 目標狀態
         */
        public static void setState(int newState) {
                // Leaving for -1 from any real state clears the level buffers.
                if (newState == -1 && lastState != -1)
                        clearLevelBuffers();

                // lastState is written before any branch runs, and the nested setState calls below
                // overwrite it. After a chained call it holds the last state entered, not
                // newState.
                lastState = newState;
                if (lastState == 2) {
                        canContinue = false;
                        if (level == 3) {
                                blockRow = 76;
                                blockCol = 0;
                                animTick2 = (animPhase = (short) 0);
                        }
                        // When isRowBoundary(level) holds, state 2 loads its animation and waits
                        // 30 calls before confirm is accepted. Otherwise it goes on to state 3 at
                        // once.
                        if (isRowBoundary(level)) {
                                animations[12] = new Animation(midlet, "e2.ani", "e2.bgs", buildFlags(1), true, screenWidth, screenHeight);
                                canContinue = false;
                                attackCount = 30;
                                actionCounter = 0;
                        } else {
                                setState(3);
                        }
                } else if (newState == 5) {
                        cursorRow = 0;
                        int statusWordCount = 1;
                        int sum = 0;
                        sum += collected[0];
                        sum += collected[1];
                        sum += collected[2];
                        // One entry per pair of collected items. Three collected give all three
                        // items, two give the one matching that pair, otherwise none. The last
                        // entry is always -1.
                        if (sum == 3)
                                statusWordCount += 3;
                        else if (sum == 2)
                                statusWordCount++;
                        menuItems = new byte[statusWordCount];
                        if (statusWordCount == 4) {
                                menuItems[0] = itemF;
                                menuItems[1] = itemD;
                                menuItems[2] = itemE;
                                menuItems[3] = -1;
                        } else if (statusWordCount == 2) {
                                if (collected[idxA] > 0 && collected[idxC] > 0) menuItems[0] = itemF;
                                else if (collected[idxA] > 0 && collected[idxB] > 0) menuItems[0] = itemD;
                                else if (collected[idxC] > 0 && collected[idxB] > 0) menuItems[0] = itemE;
                                menuItems[1] = -1;
                        } else {
                                menuItems[0] = -1;
                        }
                        // Picks the text group that matches the menu built above.
                        if (statusWordCount == 1) blockRow = 20;
                        else if (statusWordCount == 4) blockRow = 24;
                        else if (menuItems[0] == itemF) blockRow = 21;
                        else if (menuItems[0] == itemD) blockRow = 22;
                        else if (menuItems[0] == itemE) blockRow = 23;
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        // On level 0 and on levels 2, 3, 6 and 9 this state is passed straight
                        // through to another one.
                        if (level == 0)
                                setState(9);
                        else if (level == 2 || level == 3 || level == 6 || level == 9)
                                setState(6);
                        // This runs after any nested setState above has returned, so this path
                        // always leaves canContinue true.
                        canContinue = true;
                } else if (newState == 6) {
                        focusSlot = 0;
                        canContinue = true;
                } else if (newState == 10) {
                        blockRow = (short) (arenaMode ? 77 : 25);
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        // A missing text group skips the pages and goes on as if the last page had
                        // been confirmed.
                        if (animationFrames[blockRow] == null) {
                                loadLevel(arenaMode ? 100 : 0);
                        }
                        canContinue = true;
                } else if (newState == 11) {
                        if (arenaMode) {
                                blockRow = (short) (difficulty2 == 1 ? 81 : 80);
                        } else {
                                // Both are set before saveGame so the save records the game as
                                // finished.
                                lastStage = lastLevel = 100;
                                GameCanvas.saveGame();
                                attackCount = 0;
                                blockRow = ((pieceArg == 1 || difficulty == 1) ? (mode == 1 ? (byte)82 : 26) : (mode == 1 ? (byte)84 : 83));
                        }
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        if (animationFrames[blockRow] == null) {
                                finishLevel();
                        }
                        canContinue = true;
                } else if (newState == 3) {
                        // Non-arena groups follow the level: level 4 uses group 31.
                        blockRow = (short) (arenaMode ? 78 : 27 + level);
                        blockCol = 0;
                        animTick2 = (animPhase = 0);
                        if (animationFrames[blockRow] == null) {
                                setState(arenaMode ? 9 : 5);
                        }
                        canContinue = true;
                } else if (newState == 4) {
                        // A dead player outside arena mode restarts the same level. The return
                        // skips everything below, canContinue included.
                        if (hitPoints[0] == 0 && !arenaMode) {
                                loadLevel(level);
                                return;
                        }
                        // Here level 4 uses group 43. Level 5 with pieceArg 2 uses group 51
                        // instead of 44.
                        blockRow = (short) (arenaMode ? 79 : 39 + level);
                        if (level == 5 && pieceArg == 2)
                                blockRow = (byte) 51;
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        if (arenaMode && (difficulty2 == 1 || difficulty2 == 3)) {
                                setState(11);
                        } else {
                                if (animationFrames[blockRow] == null) {
                                        if (menuMode == 0)
                                                loadLevel(level + 1);
                                        else
                                                finishLevel();
                                }
                        }
                        canContinue = true;
                } else if (newState == 12) {
                        blockRow = (short) 74;
                        blockCol = 0;
                        animTick2 = (animPhase = (short) 0);
                        if (animationFrames[blockRow] == null)
                                setState(9);
                        canContinue = true;
                } else if (newState == 8 || newState == 7) {
                        // States 7 and 8 arm pendingReward. The next switch to state 0 consumes it
                        // once and starts a follow-up action chosen by level.
                        hitTimer = 0;
                        pendingReward = true;
                        attackReady = false;
                } else if (newState == 0 && pendingReward) {
                        pendingReward = false;
                        if (level == 0) {
                                selectAction(8);
                                nextSceneId = 52;
                        } else if (level == 2) {
                                selectAction(8);
                                nextSceneId = 53;
                        } else if (level == 5) {
                                selectAction(34);
                        } else if (level == 6) {
                                selectAction(8);
                                nextSceneId = pieceArg == 2 ? 55 : 54;
                        } else if (level == 9) {
                                // On level 9 nothing follows unless difficulty is 2 and pieceArg
                                // is 1 or 2.
                                if (pieceArg == 2 && difficulty == 2) {
                                        selectAction(8);
                                        nextSceneId = 56;
                                } else if (pieceArg == 1 && difficulty == 2) {
                                        selectAction(8);
                                        nextSceneId = 57;
                                }
                        }
                }
        }
}
