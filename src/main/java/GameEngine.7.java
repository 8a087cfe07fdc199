import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {

    /** The running MIDlet. */
    public static BPGameMIDlet midlet;

    /** Screen dimensions. */
    public static int screenWidth = 352;
    public static int screenHeight = 416;

    /**
     * For example, fieldWidth 300 gives -200, -100, -150 and -150 for these four constants.
     */
    public static final int cullLeft = -2 * GameEngine.fieldWidth / 3;
    public static final int midOffset = -GameEngine.fieldWidth / 3;
    public static final int cullRight = -(GameEngine.fieldWidth >> 1);
    /**
     * This holds the same value as cullRight.
     */
    public static final int halfWidthNeg = -(GameEngine.fieldWidth >> 1);

        public static int animTick=0;

        // Pause state
        public static boolean paused=false;

        // ===== Game logic fields =====
        public static byte levelMode=0;
        public static byte pieceArg=0;
        public static byte difficulty=0;
        public static byte mode=0;
        public static int hitTimer=0;
        public static int lives=3;
        public static int anim=0;
        public static int level=0;
        // Number of loading steps
        public static int animEnd=13;
        public static boolean arenaMode=false;

        // Arena: difficulty cycle and stage within the cycle
        public static int cycle=0;
        public static byte mode2=0;

        // Arena timer bar state
        public static int barMax=0,barUsed=0,counter=0,elapsedTicks=0,panelWidth=0;

        public static short health=0;

        // High score table
        public static int score=0;
        public static byte slotCount=6;
        public static StringBuffer[] messageLines;
        public static int[] scoreTable;
        /**
         * This is set to slotCount when the score beats no entry.
         */
        public static int rankIndex=0;

        // Draws black bars above and below the view when set
        public static boolean busy=false;

        public static int loadedLevel,cellDivisor,tickCount;

        public static Animation[] animations;

        /**
         * This is -1 while no level is running.
         */
        public static int currentState=-1;
        public static int selectedSlot;
        public static int actionStep;
        public static short cellPixelW;

        public static short[] hitPoints;
        public static int[] entryGroup;
        public static byte[][] frameSeqA;
        public static int[] kindMaxHealth;
        public static int[] particleSpriteSet;
        public static byte[][] paletteRows;

        // Navigation and per-level saved progress
        public static byte menuMode=0, lastLevel=-1, lastStage=-1;
        /**
         * There are twelve entries, one per level 0..11, indexed by level.
         */
        public static byte[] savedSlotA=new byte[12], savedSlotB=new byte[12];
        /**
         * Three saved pieces per level.
         */
        public static byte[][] savedPositions=new byte[12][3];
        /**
         * Four saved keyStates per level.
         */
        public static byte[][] savedDetails=new byte[12][4];
        public static byte[] savedKinds=new byte[12];
        public static byte[] savedArgs=new byte[12];
        public static byte[] savedFlags=new byte[12];
        public static byte cursorRow;

            public static byte[] menuItems;

        /**
         * These start at 100, and each matched item adds its bonus.
         */
        public static short attackFactor=100,jumpSpeed=100,baseDamage=100;
        public static short playerLevel=0,playerGold=0,playerScore=0;

        /**
         * collected holds the pieces found in the current level. pointerY holds those carried
         * between levels and saved with them.
         */
        public static byte[] collected=new byte[3],pointerY=new byte[3];

        public static byte hintIcon=-1;
        public static boolean canContinue=true;

        // Slots of the collected pieces
        public static byte idxA=0,idxB=1,idxC=2;

        // Weights of the collected pieces
        public static byte multA=1,multB=2,multC=4;

        // Item ids, each also the weighted sum that unlocks it
        public static byte itemF=5,itemD=3,itemE=6;
        public static byte defaultKind=0,bonusLevel;
        /**
         * Each entry n lights n+1 of the five cells in its row on the state 6 screen.
         */
        public static byte[] keyStates=new byte[4];

        public static byte focusSlot;
        public static byte armorSet=0;

        public static short baseHealth,counterTurns;

        public static int attackCount=0;

        // Sprite sheet, row and frame of the backdrop sprite
        public static byte currentSheet=12,currentRow=0,currentCol=0;

            public static boolean[] buttonPressed=new boolean[4];

        // Text panel geometry, indexed by panel
        public static short[] frameX2,frameY2,frameW2,frameH2,frameL,frameBase,baseScroll;
        public static short blockRow,blockCol,animTick2,animPhase;
        public static short[][][] animationFrames;

        /**
         * This is cleared only when level 5 is loaded.
         */
        public static int pendingCount=0;

    // Applies an item's bonus when the collected pieces match its pattern
    private static boolean checkPattern(int kind){
        if(kind==itemF){return matchPatternA();}
        else if(kind==itemD){return matchPatternB();}
        else if(kind==itemE){return matchPatternC();}
        return false;
    }

    /**
     * The pieces have weights 1, 2 and 4. With pieces held as 0 or 1, each item id is reached only
     * when both of its pieces are held: 1+4=5, 1+2=3 and 2+4=6. Every match adds the bonus again.
     */
    private static boolean matchPatternA(){if(collected[idxA]*multA+collected[idxC]*multC==itemF){attackFactor+=playerLevel;return true;}return false;}

    private static boolean matchPatternB(){if(collected[idxA]*multA+collected[idxB]*multB==itemD){jumpSpeed+=playerGold;return true;}return false;}

    private static boolean matchPatternC(){if(collected[idxB]*multB+collected[idxC]*multC==itemE){baseDamage+=playerScore;return true;}return false;}

    //——— FLAG = true → continue from the last stage; false → start the given level ———
    public static void startLevel(int MEDAL_ROUND_FLAG, boolean FLAG){
        menuMode=(byte)(FLAG?0:1);
        int levelId;
        if(menuMode==0){
            // lastStage is -1 until a stage is saved. Any value outside 0..11 leaves the level
            // instead of indexing the saved arrays.
            if(lastStage<0||lastStage>=12){finishLevel();return;}
            levelId=lastStage;
        }else{
            levelId=MEDAL_ROUND_FLAG;
        }
        loadLevel(levelId);
    }

    public static void resetSelection(){
        menuMode = 0;
        pointerY[0] = 0;
        pointerY[1] = 0;
        pointerY[2] = 0;
        setState(10);
    }

    // Keeps the collected pieces and saves the level's progress
    private static void commitMove(int result){
        // Only a continued run carries its pieces forward and saves them, and saveState does
        // nothing in arena mode. result must be 0..11.
        if(menuMode==0){
            pointerY[0]=collected[0];
            pointerY[1]=collected[1];
            pointerY[2]=collected[2];
            saveState(result);
        }
        // In arena mode the remaining hit points carry over as the next stage's health.
        if(arenaMode){health=hitPoints[0];}
        setState(7);
    }

    private static void clearScroll(){
        hitPoints[0]=0;
        setState(7);
    }

    // Leaves the level; in arena mode a high score is inserted into the table
    private static void finishLevel(){setState(-1);GameCanvas.screen=12;if(arenaMode&&score>scoreTable[slotCount-1]){GameCanvas.screen=17;GameCanvas.menuSelection[GameCanvas.screen]=0;GameCanvas.editBuffer.delete(0,100);GameCanvas.editBuffer.append(GameCanvas.defaultName.toString());GameCanvas.editCursor=GameCanvas.editBuffer.length();GameCanvas.editMode=6;rankIndex=slotCount;for(int i=slotCount-1;i>=0;i--){if(score>scoreTable[i])rankIndex=i;}for(int i=slotCount-1;i>rankIndex;i--){messageLines[i].delete(0,100);messageLines[i].append(messageLines[i-1].toString());scoreTable[i]=scoreTable[i-1];}scoreTable[rankIndex]=score;}GameCanvas.frameStep=0;GameCanvas.showScreen(0);}

    private static void saveState(int result){
        if(arenaMode)return;
        savedSlotA[result]=bonusLevel;
        savedSlotB[result]=armorSet;
        savedPositions[result][0]=pointerY[0];
        savedPositions[result][1]=pointerY[1];
        savedPositions[result][2]=pointerY[2];
        savedDetails[result][0]=keyStates[0];
        savedDetails[result][1]=keyStates[1];
        savedDetails[result][2]=keyStates[2];
        savedDetails[result][3]=keyStates[3];
        savedKinds[result]=levelMode;
        savedArgs[result]=pieceArg;
        savedFlags[result]=difficulty;
    }

    private static void restoreState(int result){
        if(arenaMode){
            if(cycle*4+mode2==0){
                // First arena stage starts from scratch
                bonusLevel=defaultKind;
                armorSet=0;
                pointerY[0]=0;pointerY[1]=0;pointerY[2]=0;
                keyStates[0]=0;keyStates[1]=0;keyStates[2]=0;keyStates[3]=0;
            }
            return;
        }
        if(menuMode==0){
            // lastLevel keeps the furthest level reached, while lastStage keeps the most recent
            // one.
            if(lastLevel<result)lastLevel=(byte)result;
            lastStage=(byte)result;
            GameCanvas.saveProgress();
        }
        int flags;
        if(result==0){
            bonusLevel=defaultKind;
            armorSet=0;
            pointerY[0]=0;pointerY[1]=0;pointerY[2]=0;
            keyStates[0]=0;keyStates[1]=0;keyStates[2]=0;keyStates[3]=0;
            levelMode=0;pieceArg=0;flags=0;
        }else{
            // Level n resumes from what saveState stored at index n-1 when level n-1 was left, so
            // result must be 1..12 here. Outside arena mode, loadLevel turns away 12 and up before
            // this runs.
            bonusLevel=savedSlotA[result-1];
            armorSet=savedSlotB[result-1];
            pointerY[0]=savedPositions[result-1][0];
            pointerY[1]=savedPositions[result-1][1];
            pointerY[2]=savedPositions[result-1][2];
            keyStates[0]=savedDetails[result-1][0];
            keyStates[1]=savedDetails[result-1][1];
            keyStates[2]=savedDetails[result-1][2];
            keyStates[3]=savedDetails[result-1][3];
            levelMode=savedKinds[result-1];
            pieceArg=savedArgs[result-1];
            flags=savedFlags[result-1];
        }
        difficulty=(byte)flags;
        mode=0;
    }

    /**
     * Arena ids 100..103 are stages, and 104 opens the next cycle at stage 1. With
     * s=(cycle-1)*4+(mode2-1), barMax=(15+5s)*15 and elapsedTicks=4+2s. So cycle 1 stage 1 gives
     * 225 and 4, and cycle 2 stage 3 gives 675 and 16. panelWidth falls by 15 per cycle from 75
     * and stops at 15. restoreState must run before pointerY is copied into collected, because it
     * sets pointerY.
     */
    private static void loadLevel(int result){if(result>=12&&!arenaMode){setState(11);return;}if(arenaMode){byte stageInc;if(result==104){cycle++;result=100;stageInc=1;}else{stageInc=(byte)(mode2+1);}mode2=stageInc;if(mode2==1)health=(short)kindMaxHealth[0];barMax=(15+5*((cycle-1)*4+(mode2-1)))*15;barUsed=0;counter=0;elapsedTicks=4+2*((cycle-1)*4+(mode2-1));panelWidth=Math.max(1,5-1*(cycle-1))*15;}restoreState(result);if(result==0)loadedLevel=-100;if(result==5)pendingCount=0;hitTimer=0;hintIcon=-1;cursorRow=0;collected[0]=pointerY[0];collected[1]=pointerY[1];collected[2]=pointerY[2];counterTurns=baseHealth;level=result;anim=0;paused=false;actionStep=0;attackCount=0;selectedSlot=-1;clearLevelBuffers();restrictPathLinks(result);setState(arenaMode?3:2);refreshView();}

    /**
     * Arena stages 100..103 play tracks 1..4. Other levels share one track per three levels, so
     * levels 0-2 use track 1 and levels 9-11 use track 4.
     */
    public static void refreshView(){GameCanvas.playMusic((arenaMode?1+(level-100):1+level/3),true);}

    // Runs one step of loading a level
    private static void dispatchStep(MIDlet midlet,String s,int idx,int step){
        // With animEnd at 13, steps 3..11 load animations 1..9 and step 12 sets up the level. Step
        // 1 must come first because it sets loadedLevel. Any other step number does nothing.
        if(step==1){clearLevelBuffers();tickCount=0;loadedLevel=idx;loadAnimationSet(loadedLevel);}
        else if(step==2){loadLevelData(midlet,s,idx);}
        else if(step>=3&&step<animEnd-1){loadAnimation(loadedLevel,step-2);}
        else if(step==animEnd-1){initLevel();clearShots();recenterCamera();for(int i=0;i<4;i++)buttonPressed[i]=false;for(int i=0;i<3;i++)collected[i]=0;selectedSlot=-1;actionStep=-1;busy=false;}
    }

    /** Every third index after the first starts a new sprite row. */
    private static boolean isRowBoundary(int i){if(i%3==0&&i!=0){currentRow=(byte)(2*(i/3-1));currentCol=0;return true;}return false;}

    /** Advances the backdrop sprite to its next frame while the game is running. */
    private static void advanceSprite(){if(GameCanvas.frameStep!=0)currentCol=nextFrameIndex(animations[currentSheet],currentRow,currentCol,1);}

    /**
     * Fills the bounds of the current sprite frame with a backdrop colour,
     * then draws the sprite centred on the screen.
     */
    private static void drawBackdrop2(Graphics gt){
        short part=animations[currentSheet].frameParts[currentRow][currentCol];
        // The frame's bounds are inset 10 px on every side, placed relative to the screen centre,
        // then clamped to the screen. A part spanning x -50..50 at frameX 0 on a 352-wide screen
        // fills x 136..216. That is a width of 81, since both ends are inclusive.
        int bottom=-10+animations[currentSheet].frameY[currentRow][currentCol]+animations[currentSheet].maxPartY[part];
        int top=10+animations[currentSheet].frameY[currentRow][currentCol]+animations[currentSheet].minPartY[part];
        int left=10+animations[currentSheet].frameX[currentRow][currentCol]+animations[currentSheet].minPartX[part];
        int right=-10+animations[currentSheet].frameX[currentRow][currentCol]+animations[currentSheet].maxPartX[part];
        left=Math.max(0,(screenWidth>>1)+left);
        top=Math.max(0,(screenHeight>>1)+top);
        right=Math.min(screenWidth,(screenWidth>>1)+right);
        bottom=Math.min(screenHeight,(screenHeight>>1)+bottom);
        int width=right-left+1;
        int height=bottom-top+1;
        gt.setColor(226,206,180);
        gt.fillRect(left,top,width,height);
        drawSpriteFrame(animations[currentSheet],currentRow,currentCol,screenWidth>>1,screenHeight>>1,2,gt);
        // Advancing after drawing keeps the current frame as the one just filled and drawn.
        advanceSprite();
    }

    //  paint — draws the scene and advances the frame counter while running and not paused
    public static void paint(Graphics gt){
        
        // The clip is reset to the full 352 by 416 area each frame.
        gt.setClip(0,0,352,416);
        // tickCount drives the sprite frames, so animations stop while paused or not running.
        if(GameCanvas.frameStep!=0){ drawScene(gt);if(!paused)tickCount++; 
        }else{ drawScene(gt); }
    }

    /**
     * In state 5 the icons sit at centre-100, centre and centre+100, which is 76, 176 and 276 at
     * width 352. Uncollected pieces are crossed out, and pieces in the pattern of the item under
     * the cursor are boxed. State 6 lights cells 0..keyStates[row] in a 4 by 5 grid. On level 3
     * the continue prompt waits until attackCount is back at 0.
     */
    private static void paintScreen(Graphics gt){if(currentState==5){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,screenHeight);busy=true;paintHeaderBars(gt);int titleId=(collected[0]+collected[1]+collected[2]>=1?66:67);int titleHeight=TextRenderer.textHeight(animationFrames[titleId][0][0],4)+baseScroll[0];int titleGap=TextRenderer.lineSpacing(animationFrames[titleId][0][0])*2+4;int iconY;int[] x=new int[3];x[0]=screenWidth/2-20-80;x[1]=screenWidth/2;x[2]=screenWidth/2+20+80;iconY=(screenHeight+titleHeight+80-frameH2[0])>>1;TextRenderer.drawText(animationFrames[titleId][0][0],frameBase[0],Math.max(baseScroll[0],iconY-80-titleGap-titleHeight),frameX2[0],0,screenHeight,gt,0,4);drawSpriteFrame(animations[particleSpriteSet[11]],paletteRows[11][0],0,x[0],iconY,0,gt);drawSpriteFrame(animations[particleSpriteSet[12]],paletteRows[12][0],0,x[1],iconY,0,gt);drawSpriteFrame(animations[particleSpriteSet[13]],paletteRows[13][0],0,x[2],iconY,0,gt);for(int i=0;i<3;i++){if(collected[i]==0){gt.setColor(255,0,0);gt.drawLine(x[i]-40,iconY-80+3,x[i]+40,iconY+3);gt.drawLine(x[i]+40,iconY-80+3,x[i]-40,iconY+3);}else if((menuItems[cursorRow]==itemF&&(i==idxA||i==idxC))||(menuItems[cursorRow]==itemD&&(i==idxA||i==idxB))||(menuItems[cursorRow]==itemE&&(i==idxB||i==idxC))){gt.setColor(255,255,255);gt.drawRect(x[i]-40,iconY-80+3,80,80);}}paintFrame(gt,(short)0);return;}if(currentState==10||currentState==11||currentState==3||currentState==4||currentState==12){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,screenHeight);busy=true;paintHeaderBars(gt);paintFrame(gt,(short)1);}else if(currentState==6){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,screenHeight);int left=(screenWidth-220-32)/2,labelHeight=TextRenderer.textHeight(animationFrames[68][0][0],4),labelGap=TextRenderer.lineSpacing(animationFrames[68][0][0])*2+4,top=(screenHeight+baseScroll[0]+labelHeight-176-60)/2;for(int row=0;row<4;row++){for(int col=0;col<5;col++){if(col<=keyStates[row])drawSpriteFrame(animations[6],23+row,tickCount,left+col*52+22,top+row*64+22,2,gt);if(focusSlot==row)gt.setColor(255,255,255);else if(col<=keyStates[row])gt.setColor(255,55,55);else gt.setColor(55,55,55);gt.drawRect(left+col*52,top+row*64,44,44);}}if(focusSlot!=-1){TextRenderer.drawText(animationFrames[68][0][0],frameBase[0],Math.max(baseScroll[0],top-labelGap-labelHeight),frameX2[0],0,screenHeight,gt,0,4);}gt.drawImage(GameCanvas.images[GameCanvas.imageIds[3]],0,screenHeight-GameCanvas.images[GameCanvas.imageIds[3]].getHeight(),0);}else if(currentState==2){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,screenHeight);if(level==3){drawBackdrop2(gt);busy=true;paintHeaderBars(gt);if(attackCount<=0){attackCount=0;canContinue=true;}else{canContinue=false;}paintFrame(gt,(short)0);return;}drawBackdrop2(gt);if(canContinue)gt.drawImage(GameCanvas.images[GameCanvas.imageIds[3]],0,screenHeight-GameCanvas.images[GameCanvas.imageIds[3]].getHeight(),0);}}

    /**
     * The bars are 86 px tall at the top and bottom.
     */
    private static void paintHeaderBars(Graphics gt){if(busy){gt.setColor(0,0,0);gt.fillRect(0,0,screenWidth,86);gt.fillRect(0,screenHeight-86,screenWidth,86);}}

    // Draws a text panel, with a scroll bar when its text is taller than the panel
    private static void paintFrame(Graphics gt,short i){if(baseScroll[i]>frameY2[i])baseScroll[i]=frameY2[i];if(baseScroll[i]+frameL[i]>frameY2[i]+frameH2[i])baseScroll[i]=(short)(-frameL[i]+frameY2[i]+frameH2[i]);fillBand(frameY2[i],frameH2[i],gt);if(blockRow>=animationFrames.length)return;if(animationFrames[blockRow]==null)return;if(blockCol>=animationFrames[blockRow].length)return;paintBlock(blockRow,blockCol,animTick2,frameBase[i],baseScroll[i],frameX2[i],frameY2[i],frameW2[i],frameH2[i],i,gt);int top=frameY2[i]+baseScroll[i];short trackHeight=frameL[i];int contentHeight=baseScroll[i]-4;for(int line=0;line<animationFrames[blockRow][blockCol].length;line++)if(animationFrames[blockRow][blockCol][line]>=0)contentHeight+=TextRenderer.textHeight(animationFrames[blockRow][blockCol][line],4);if(contentHeight>trackHeight){int thumbWidth=Math.max(1,6);int barWidth=Math.max(thumbWidth+2,thumbWidth+4);gt.setColor(255,255,255);gt.fillRect(screenWidth-barWidth-2,top,barWidth,trackHeight);gt.setColor(0);int thumbHeight=trackHeight*trackHeight/contentHeight;gt.fillRect(screenWidth-thumbWidth-(barWidth-thumbWidth)/2-2,top+2-animPhase*trackHeight/contentHeight,thumbWidth,thumbHeight-2);}if(canContinue)gt.drawImage(GameCanvas.images[GameCanvas.imageIds[3]],0,screenHeight-GameCanvas.images[GameCanvas.imageIds[3]].getHeight(),0);}

    private static void fillBand(short top,short height,Graphics gt){gt.setColor(0,0,0);gt.fillRect(0,top,screenWidth,height);}

    // Draws the text lines of a block; ids 102, 98 and 156 also draw a sprite
    private static void paintBlock(short row,short col,short highlight,short offsetX,short scroll,short clipX,short clipY,short clipW,short clipH,int panel,Graphics gt){if(row>=animationFrames.length)return;if(animationFrames[blockRow]==null)return;if(blockCol>=animationFrames[blockRow].length)return;if(panel==1){int total=scroll;for(int n=0;n<animationFrames[blockRow][blockCol].length;n++)total+=TextRenderer.textHeight(animationFrames[blockRow][blockCol][n],4);if(total<frameL[panel])animPhase=(short)((frameL[panel]-total)/2);}int lineY=0;for(int line=0;line<animationFrames[row][col].length;line++){if(animationFrames[row][col][line]!=-1){if(animationFrames[row][col][line]==102){gt.setClip(clipX,clipY,clipW,clipH);short part=animations[6].frameParts[19][0];int sequence=19;int spriteX=-offsetX+(screenWidth>>1);spriteX-=animations[6].maxPartX[part]/2;drawSpriteFrame(animations[6],sequence,tickCount,spriteX,animPhase+lineY+scroll-animations[6].maxPartY[part],2,gt);gt.setClip(0,0,screenWidth,screenHeight);}else if(animationFrames[row][col][line]==98){gt.setClip(clipX,clipY,clipW,clipH);drawRecoloredFrame(animations[entryGroup[9]],frameSeqA[9][20],tickCount,-offsetX+(screenWidth>>1),animPhase+lineY+scroll,2,gt,(byte)1,(byte)-1);gt.setClip(0,0,screenWidth,screenHeight);}else if(animationFrames[row][col][line]==156){gt.setClip(clipX,clipY,clipW,clipH);short part=animations[6].frameParts[28][0];int sequence=28;int spriteX=-offsetX+(screenWidth>>1);spriteX-=animations[6].maxPartX[part]/2;drawSpriteFrame(animations[6],sequence,attackCount,spriteX,animPhase+lineY+scroll-animations[6].maxPartY[part],2,gt);if(GameCanvas.frameStep!=0)attackCount=nextFrameIndex(animations[6],28,attackCount,1);gt.setClip(0,0,screenWidth,screenHeight);}if(highlight+1==line&&panel!=1){gt.setClip(0,clipY+scroll,screenWidth,screenHeight);gt.setColor(155,155,155);gt.fillRect(0,animPhase+clipY+lineY+scroll,screenWidth,TextRenderer.textHeight(animationFrames[row][col][line],4)-3);gt.setClip(0,0,screenWidth,screenHeight);}if(arenaMode&&currentState==3&&line>=1){String label=line==1
                        ?""+cycle+"-"+mode2
                        :""+elapsedTicks;TextRenderer.drawText(label,panel==1?0:(int)clipX,animPhase+lineY+scroll-2,panel==1?screenWidth:(int)clipW,clipH,gt,panel==1?1:0,4,1,-2);}TextRenderer.drawText(animationFrames[row][col][line],panel==1?-offsetX+(screenWidth>>1):(int)offsetX,animPhase+lineY,panel==1?0:(int)clipX,clipY+scroll,clipH,gt,panel==1?1:0,4);lineY+=TextRenderer.textHeight(animationFrames[row][col][line],4);}}}

}
