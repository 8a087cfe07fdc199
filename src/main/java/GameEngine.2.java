import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Level assets, gradient backgrounds and tilemap/chunk collision loading.
 */
public final class GameEngine {

  // MIDlet
  public static BPGameMIDlet midlet;

  // Screen
  public static int screenWidth = 352;
  public static int screenHeight = 416;


  // Game
  public static final int cullLeft = -2 * fieldWidth / 3;
  public static final int midOffset = -fieldWidth / 3;
  public static final int cullRight = -(fieldWidth >> 1);

  public static int level = 0;

  public static Image bgImage;
  public static boolean arenaMode = false;
  
  //## View Parameters
  public static short[] bgParams;


  public static int cursorX;
  public static Image backgroundImage;
  public static int cellDivisor;

  public static int cellWidth = fieldWidth/10;
  public static int cellHeight = heightFixed/10;
  
  //## ANIMATION
  public static SpriteAnimation[] animations;
  
  public static byte[] cellTypes;
  public static byte currentLevel;
  public static int cellWidth2;
  public static int cellHeight2;
  public static short[] bgTint = new short[4];
  public static short bgScaleX, bgScaleY, cellPixelW, cellH;
  //## CHUNK-BASED LEVELS
  public static int tileWidth, tileHeight;
  public static byte chunkCols, mapRows;
  public static byte[][] chunkIndex;
  public static byte layerCount;
  public static byte[] chunkCol, chunkOriginY;
  public static boolean[][][] chunkCollision;
  public static byte[][][][] tileIds;
  public static byte[][][][] doorGrid;
  public static byte[][][] decorIds, decorX, decorY;
  public static short[][][] decorDx, decorDy;
  public static int[] enemyX, enemyY;
  public static byte[][] frameX, frameY, frameW, frameH, frameState;
  public static short[][][] chunkGrid;
  public static byte[][] anchorX, anchorY, anchorKind, anchorFlip;
  
  public static boolean[][] collisionGrid = new boolean[20][25*4];
  
  /**
   * Loads assets by level group kLvl/3 (0..3) or by arena id 100..103. Each asset always goes to
   * the same animations slot. Arena ids give kLvl/3 = 33, so they never match the group branches.
   */
  private static void loadAnimation(int kLvl, int kType) {
    
    if (kLvl/3 == 0) {
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b1.ani", "b4.bgs", flagsFor(0), true, screenWidth, screenHeight);
      } else if (kType == 3) {
        animations[7] = new SpriteAnimation(midlet, "c3.ani", "c3.bgs", flagsFor(1), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        if (kLvl != 0) animations[4] = new SpriteAnimation(midlet, "c2.ani", "c2.bgs", flagsFor(1), true, screenWidth, screenHeight);
      } else if (kType == 5) {
        animations[3] = new SpriteAnimation(midlet, "t1.ani", "t1.bgs", flagsFor(1), true, screenWidth, screenHeight);
      } else if (kType == 6) {
        animations[2] = new SpriteAnimation(midlet, "t0.ani", "t0.bgs", flagsFor(1), true, screenWidth, screenHeight);
      } else if (kType == 7) {
        animations[5] = new SpriteAnimation(midlet, "c1.ani", "c1.bgs", flagsFor(1), true, screenWidth, screenHeight);
      }
    } else if (kLvl/3 == 1) {
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b2.ani", "b2.bgs", flagsFor(0), true, screenWidth, screenHeight);
      } else if (kType == 3) {
        if (kLvl == 5) animations[4] = new SpriteAnimation(midlet, "c4.ani", "c4.bgs", flagsFor(1), true, screenWidth, screenHeight);  
      } else if (kType == 4) {
        if (kLvl != 5) animations[10] = new SpriteAnimation(midlet, "c7.ani", "c7.bgs", flagsFor(1), true, screenWidth, screenHeight);  
      } else if (kType == 5) {
        if (kLvl != 5) animations[9] = new SpriteAnimation(midlet, "c6.ani", "c6.bgs", flagsFor(1), true, screenWidth, screenHeight);  
      } else if (kType == 6) {
        animations[2] = new SpriteAnimation(midlet, "t0.ani", "t0.bgs", flagsFor(1), true, screenWidth, screenHeight);       
      } else if (kType == 7 && kLvl != 5) {
        animations[5] = new SpriteAnimation(midlet, "c5.ani", "c5.bgs", flagsFor(1), true, screenWidth, screenHeight); 
      }
    } else if (kLvl/3 == 2) {
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b3.ani", "b3.bgs", flagsFor(0), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[7] = new SpriteAnimation(midlet, "c3.ani", "c3.bgs", null, true, screenWidth, screenHeight);  
      } else if (kType == 5) {
        animations[3] = new SpriteAnimation(midlet, "t2.ani", "t2.bgs", flagsFor(1), true, screenWidth, screenHeight);  
      } else if (kType == 6) {
        animations[9] = new SpriteAnimation(midlet, "c6.ani", "c6.bgs", flagsFor(1), true, screenWidth, screenHeight); 
      } 
    } else if (kLvl/3 == 3) {
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b4.ani", "b4.bgs", flagsFor(0), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[3] = new SpriteAnimation(midlet, "t3.ani", "t3.bgs", flagsFor(1), true, screenWidth, screenHeight);  
      } else if (kType == 5) {
        if (kLvl == 11) animations[4] = new SpriteAnimation(midlet, "c8.ani", "c8.bgs", null, true, screenWidth, screenHeight);
      } else if (kType == 6) {
        animations[10] = new SpriteAnimation(midlet, "c7.ani", "c7.bgs", flagsFor(1), true, screenWidth, screenHeight);
      } else if (kType == 7 && kLvl != 11) {
        animations[5] = new SpriteAnimation(midlet, "c5.ani", "c5.bgs", flagsFor(1), true, screenWidth, screenHeight);
      } 
    } else if (kLvl == 100) { //Arena_0
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b1.ani", "b4.bgs",  flagsFor(0), true, screenWidth, screenHeight);
      } else if (kType == 3) {
        animations[3] = new SpriteAnimation(midlet, "t1.ani", "t1.bgs", flagsFor(1), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[2] = new SpriteAnimation(midlet, "t0.ani", "t0.bgs", flagsFor(1), true, screenWidth, screenHeight);
      } else if (kType == 6) {
        animations[5] = new SpriteAnimation(midlet, "c1.ani", "c1.bgs", flagsFor(1), true, screenWidth, screenHeight);
      }
    } else if (kLvl == 101) { //Arena_1
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b2.ani", "b2.bgs", flagsFor(0), true, screenWidth, screenHeight);
      } else if (kType == 3) {
        animations[2] = new SpriteAnimation(midlet, "t0.ani", "t0.bgs", flagsFor(1), true, screenWidth, screenHeight);       
      } else if (kType == 5) {
        animations[5] = new SpriteAnimation(midlet, "c5.ani", "c5.bgs", flagsFor(1), true, screenWidth, screenHeight); 
      }
    } else if (kLvl == 102) { //Arena_2
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b3.ani", "b3.bgs", flagsFor(0), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[7] = new SpriteAnimation(midlet, "c3.ani", "c3.bgs", null, true, screenWidth, screenHeight);  
      } else if (kType == 5) {
        animations[3] = new SpriteAnimation(midlet, "t2.ani", "t2.bgs", flagsFor(1), true, screenWidth, screenHeight);  
      } 
    } else if (kLvl == 103) { //Arena_3
      if (kType == 2) {
        animations[0] = new SpriteAnimation(midlet, "b4.ani", "b4.bgs", flagsFor(0), true, screenWidth, screenHeight);
      } else if (kType == 4) {
        animations[3] = new SpriteAnimation(midlet, "t3.ani", "t3.bgs", flagsFor(1), true, screenWidth, screenHeight);  
      } else if (kType == 7) {
        animations[10] = new SpriteAnimation(midlet, "c7.ani", "c7.bgs", flagsFor(1), true, screenWidth, screenHeight);
      }
    }
    // kType 9 loads nothing and only records the level, so cellTypes must already be allocated.
    if (kType == 9) cellTypes[0] = (byte) kLvl;
  }  
  
  private static void initBackground() {
    bgParams = loadBgParams(midlet, "bg");

    // 48 colours: red ramps from 77+178/48 = 80 at i = 1 up to 255, while green and blue stay 0.
    int numColors = Math.min(250, 48);
    int[] clrReds = new int[numColors + 1];
    for (int i = 1; i <= numColors; i++) {
      clrReds[i] = 0xFF000000; //alpha
      clrReds[i] |= (((77 + (178 * i / numColors)) & 0xFF) << 16) & 0xFF0000; //red
      clrReds[i] |= (((0 + (0 * i / numColors)) & 0xFF) << 8) & 0xFF00; //green
      clrReds[i] |= ((0 + (0 * i / numColors)) & 0xFF) & 0xFF; //blue
    }
    int width = 48;
    int height = 6;
    byte[] pixels = new byte[288];
    for (int y = 0; y < width; y++) {
      // The colour depends on y, which runs across the 48-pixel width. With the index x*width+y,
      // the gradient runs horizontally in the 48x6 image.
      byte colorId = (byte) (1 + (y * numColors / width));
      for (int x = 0; x < height; x++) {
        pixels[x * width + y] = colorId;
      }
    }
    bgImage = SpriteAnimation.decodeImage(width, height, (byte) 0, pixels, clrReds);
  }

  private static void buildBackground(int kLvl) {
    // Skips the rebuild when a level from the same group of three is already built. The exceptions
    // are group 1 (level 5 differs from 3 and 4), arena mode, or currentLevel == -1.
    if (kLvl/3 != 1 && !arenaMode && currentLevel != -1 && currentLevel/3 == kLvl/3) return;
    currentLevel = (byte) kLvl;
    cellDivisor = 5;
    // A narrow strip: 352/5 = 70 pixels wide. Level 5 uses 352/8 = 44 and twice the screen height.
    int bgWidth = screenWidth/(cellDivisor), bgHeight = screenHeight;
    if (kLvl == 5) {
      cellDivisor = 8;
      bgWidth = screenWidth/(cellDivisor);
      bgHeight = screenHeight*2;
    }
    backgroundImage = null;
    // Each parameter block holds 12 shorts: two RGB colours, two scales and four tint values.
    // Level 5 takes its colours from block 4 (offset 48) but its scale and tint from group 1.
    int offset = ((arenaMode) ? kLvl - 100 : kLvl/3)*12;
    if (kLvl == 5) offset = 48;
    short red, green, blue;
    short red2, green2, blue2;
    red = bgParams[0 + offset];
    green = bgParams[1 + offset];
    blue = bgParams[2 + offset];
    red2 = bgParams[3 + offset];
    green2 = bgParams[4 + offset];
    blue2 = bgParams[5 + offset];
    if (kLvl==5) offset = (kLvl/3)*12;
    // 200*x/100 doubles the value.
    bgScaleX = (short)(200*bgParams[6 + offset]/100);
    bgScaleY = (short)(200*bgParams[7 + offset]/100);
    bgTint[0] = bgParams[8 + offset];
    bgTint[1] = bgParams[9 + offset];
    bgTint[2] = bgParams[10 + offset];
    bgTint[3] = bgParams[11 + offset];

    // For these cursor values the parameters are set but no gradient is drawn, so backgroundImage
    // stays null.
    if (cursorX == 6 || cursorX == 7 || cursorX == 8 || cursorX == 102) return;
    // Palette entry 0 is unused; rows use ids 1..numColors. With a height of 416 there are 250
    // colours.
    int numColors = Math.min(250, bgHeight);
    int[] clr = new int[numColors + 1];
    for (int i = 1; i <= numColors; i++) {
      clr[i] = 0xFF000000; //alpha
      // Linear interpolation, so entry numColors equals the end colour exactly; & 0xFF wraps any
      // channel outside 0..255.
      clr[i] |= (((red + ((red2 - red) * i / numColors)) & 0xFF) << 16) & 0xFF0000; //red
      clr[i] |= (((green + ((green2 - green) * i / numColors)) & 0xFF) << 8) & 0xFF00; //green
      clr[i] |= ((blue + ((blue2 - blue) * i / numColors)) & 0xFF) & 0xFF; //blue
    }
    byte[] pixels = new byte[bgWidth * bgHeight];
    for (int y = 0; y < bgHeight; y++) {
      // Row y gets id 1 + y*numColors/bgHeight. For example, y = 415 of 416 gives 250.
      byte colorId = (byte) (1 + (y * numColors / bgHeight));
      for (int x = 0; x < bgWidth; x++) {
        pixels[y * bgWidth + x] = colorId;
      }
    }
    backgroundImage = SpriteAnimation.decodeImage(bgWidth, bgHeight, (byte) 0, pixels, clr);
  }
  
  private static void loadLevelData(MIDlet thisClass, String levelPath, int levelId) {
    // Arena ids from 100 up ignore levelPath and load arena<n>.wmp.
    if (levelId >= 100) levelPath = "arena" + (levelId - 100) + ".wmp";
    InputStream is = null;
    DataInputStream dis = null;
    try {
      is = thisClass.getClass().getResourceAsStream(levelPath);
      dis = new DataInputStream(is);

      // Fields are read in fixed file order; the unnamed bytes are skipped but must still be
      // consumed.
      dis.readByte();
      dis.readByte();
      chunkCols = dis.readByte();  //cols in field
      mapRows = dis.readByte(); //rows in field
      cellWidth2 = dis.readByte(); //chunkWidth
      cellHeight2 = dis.readByte(); //chunkHeight
      cellPixelW = dis.readByte();
      cellH = dis.readByte();
      // The size is doubled, then rounded down to even. Height is rounded down to a multiple of 4
      // so that tileHeight/4 (one collision sub-row) is exact. For example, a height of 13 becomes
      // 26, then 24.
      cellPixelW = (short)(200*cellPixelW/100>>1<<1);
      cellH = (short)(200*cellH/100>>2<<2);
      dis.readByte();
      dis.readByte();
      dis.readByte();
      layerCount = (byte) dis.readShort(); //chunksCount
    
      // Sizes are in 1/1024 pixel units, the same units as enemyX and enemyY.
      tileWidth = cellPixelW << 10;
      tileHeight = cellH << 10;
      cellWidth = tileWidth;
      cellHeight = tileHeight/2;

      chunkIndex = new byte[chunkCols][mapRows];
      chunkCol = new byte[layerCount];
      chunkOriginY = new byte[layerCount];
      // Four collision sub-rows per cell, addressed as 4*y+bit.
      chunkCollision = new boolean[layerCount][cellWidth2][cellHeight2*4];
      tileIds = new byte[3][layerCount][][];
      doorGrid = new byte[3][layerCount][][];
      decorIds = new byte[3][layerCount][];
      decorX = new byte[3][layerCount][];
      decorY = new byte[3][layerCount][];
      decorDx = new short[3][layerCount][];
      decorDy = new short[3][layerCount][];
      
      frameX = new byte[layerCount][];
      frameY = new byte[layerCount][];
      frameW = new byte[layerCount][];
      frameH = new byte[layerCount][];
      frameState = new byte[layerCount][];

      chunkGrid = new short[layerCount][][];
      
      anchorX = new byte[layerCount][];
      anchorY = new byte[layerCount][];
      anchorKind = new byte[layerCount][];
      anchorFlip = new byte[layerCount][];

      byte[] tempDecorCount = new byte[4*108];
      for (int i = 0; i < layerCount; i++) {
        //for layer
        //## Chunk Layer Header 
        byte b = dis.readByte();
        b = dis.readByte();
        byte x = dis.readByte();
        byte y = dis.readByte();
        // Rows are flipped so row 0 of chunkIndex is the top. The value is stored as i+1 so that 0
        // means no chunk; readers subtract 1.
        chunkIndex[x][mapRows-y-1] = (byte) (i+1);
        chunkCol[i] = x;
        chunkOriginY[i] = (byte) (mapRows-y-1);
        //## Layer Plan Body
        for (int k = 0; k < 3; k++) {
          //## Tile Data
          short tDataCount = dis.readShort();
          if (tDataCount > 0) {
            // Planes with no tiles keep null arrays, so readers must check for null.
            tileIds[k][i] = new byte[cellWidth2][cellHeight2];
            doorGrid[k][i] = new byte[cellWidth2][cellHeight2];
          }
          for (int j = 0; j < tDataCount; j++) {
            byte type = dis.readByte();
            short tile = (short) dis.readUnsignedByte();
            byte row = (byte) (tile % cellWidth2);
            byte col = (byte) (tile / cellWidth2);
            tileIds[k][i][row][cellHeight2-col-1] = type;
          }
          // two bits per non-empty tile, four tiles per byte
          byte byteTiles = (byte) ((tDataCount%4 == 0) ? tDataCount/4 : tDataCount/4 + 1);
          for (int j = 0; j < byteTiles; j++) {
            b = dis.readByte();
            tempDecorCount[j] = b;
          }
          int bit = 0;
          if (tDataCount > 0) {
            for(int yy = 0; yy < cellHeight2; yy++) {
              for(int xx = 0; xx < cellWidth2; xx++) {
                // A tile type of 0 counts as empty and takes no bits, so the count of bit pairs
                // matches tDataCount only if the file never lists type 0.
                if (tileIds[k][i][xx][cellHeight2-yy-1] == 0) continue;
                // Two bits per tile, low bits first. Tile number bit reads byte bit>>2 shifted by
                // 2*(bit&3), so tile 5 takes bits 2-3 of byte 1. The scan follows file row order,
                // with y flipped, and advances bit only for non-empty tiles.
                doorGrid[k][i][xx][cellHeight2-yy-1] = (byte) ((tempDecorCount[bit>>2] >> ((bit & 3) << 1)) & 3);
                bit++;
              }
            }
          }
        }
        for (int k = 0; k < 3; k++) {
          //## Decor Data
          short dDataCount = dis.readShort();
          if (dDataCount > 0) {
            decorIds[k][i] = new byte[dDataCount];
            decorX[k][i] = new byte[dDataCount];
            decorY[k][i] = new byte[dDataCount];
            decorDx[k][i] = new short[dDataCount];
            decorDy[k][i] = new short[dDataCount];
          }
          for (int j = 0; j < dDataCount; j++) {
            // Stored minus one, so a file value of 0 becomes -1.
            decorIds[k][i][j] = (byte) (dis.readByte()-1);
            short tile = (short) dis.readUnsignedByte();
            byte row = (byte) (tile % cellWidth2);
            byte col = (byte) (tile / cellWidth2);
            decorX[k][i][j] = row;
            decorY[k][i][j] = (byte)(cellHeight2-1-col);
            decorDx[k][i][j] = dis.readByte();
            decorDy[k][i][j] = dis.readByte();
            // Offsets are doubled to match the doubled cell sizes.
            decorDx[k][i][j] = (short)(200*decorDx[k][i][j]/100);
            decorDy[k][i][j] = (short)(200*decorDy[k][i][j]/100);
          }
        }
        //## Collision Data
        // each byte holds two cells, 4 bits per cell stored in reversed bit order

        int[] cellsFrame = new int[6];
        // Always reads 128 bytes, which is 256 cells with the low nibble first. Cell n = t*2+j
        // lies at x = n % cellWidth2, with y flipped. For example, with cellWidth2 = 16, cell 17
        // is at x = 1, y = cellHeight2-2.
        for (int t = 0; t < 128; t++) {
          short packetSize = (short) dis.readUnsignedByte();
          for (int j = 0; j < 2; j++) {
            cellsFrame[j*3] =  (packetSize >> 4*j) & 15;
            // The nibble's bit order is fully reversed, so bit 3 becomes bit 0 and bit 0 becomes
            // bit 3 (0b0001 becomes 0b1000). Result bit n is then stored in sub-row 4*y+n.
            cellsFrame[j*3] = (((cellsFrame[j*3] >> 2) & 1) << 1) | (((cellsFrame[j*3] >> 3) & 1) << 0) |
                (((cellsFrame[j*3] >> 0) & 1) << 3) | (((cellsFrame[j*3] >> 1) & 1) << 2);
            cellsFrame[j*3+1] = (t*2 + j) % cellWidth2;
            cellsFrame[j*3+2] = cellHeight2 - 1 - (t*2 + j) / cellWidth2;
            for (int bit = 0; bit < 4; bit++) {
              chunkCollision[i][cellsFrame[j*3+1]][4*cellsFrame[j*3+2] + bit] = ((cellsFrame[j*3] >> bit) & 1) == 1;
            }
          }
        }
        //## Collision Frames
        short framesCount = dis.readShort();
        frameX[i] = new byte[framesCount];
        frameW[i] = new byte[framesCount];
        frameH[i] = new byte[framesCount];
        frameY[i] = new byte[framesCount];
        frameState[i] = new byte[framesCount];
        
        chunkGrid[i] = new short[framesCount][];
        
        for (int j = 0; j < framesCount; j++) {
          frameX[i][j] = dis.readByte();
          frameW[i][j] = dis.readByte();
          frameH[i][j] = (byte) (cellHeight2 - 1 - dis.readByte());
          frameState[i][j] = 0;
          byte aiData = dis.readByte();
          chunkGrid[i][j] = new short[aiData];
          for (int k = 0; k < aiData; k++) {
            short block = dis.readShort();
            chunkGrid[i][j][k] = block;
          }
        }
        //## Anchor Data
        short aiDataCount = dis.readShort();
        anchorX[i] = new byte[aiDataCount];
        anchorKind[i] = new byte[aiDataCount];
        anchorFlip[i] = new byte[aiDataCount];
        anchorY[i] = new byte[aiDataCount];
        for (int j = 0; j < aiDataCount; j++) {
          anchorX[i][j] = dis.readByte();
          anchorKind[i][j] = dis.readByte();
          anchorFlip[i][j] = (byte) (cellHeight2 - 1 - dis.readByte());
          byte aiData = dis.readByte();
          // Anchor payload shorts are read and discarded only to keep the stream position right.
          for (int k = 0; k < aiData; k++) {
            dis.readShort();
          }
        }
      }

      // Any exception is swallowed after closing the streams, so the level fields keep whatever
      // was assigned before the failure.
      dis.close();
      dis = null;
      is = null;
    } catch (Exception t) {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignored) {
        }
      }
      if (dis != null) {
        try {
          dis.close();
        } catch (Exception ignored) {
        }
      }
    }
  }
  
  /**
   * Copies four cells of collision (rows y-3..y, 16 sub-rows) from the enemy's column into
   * collisionGrid[0], then adjusts enemyY from it.
   */
  private static void slideToWall(int i) {
    int x = enemyX[i]/tileWidth;
    int y = enemyY[i]/tileHeight;
    // sx is the column inside the chunk and sy is the chunk column. Adding cellWidth2 keeps the
    // modulo non-negative for x down to -cellWidth2.
    int sx = ((x + cellWidth2) % cellWidth2);
    int sy = x / cellWidth2;
    for (int h = 0; h < 4; h++) {
      int ty = (((y - 3 + h) + cellHeight2) % cellHeight2);
      int tty = (y - 3 + h)/cellHeight2;
      // Cells outside the map, or in a slot with no chunk, are cleared to false and treated as
      // open.
      if (sy >= 0 && sy < chunkCols &&
          tty >= 0 && tty < mapRows &&
          sx >= 0 &&  ty >= 0) {
            int chunkIndex2 = GameEngine.chunkIndex[sy][tty] - 1;
            if (chunkIndex2 != -1) {
              collisionGrid[0][4*h] = chunkCollision[chunkIndex2][sx][4*ty];
              collisionGrid[0][4*h+1] = chunkCollision[chunkIndex2][sx][4*ty+1];
              collisionGrid[0][4*h+2] = chunkCollision[chunkIndex2][sx][4*ty+2];
              collisionGrid[0][4*h+3] = chunkCollision[chunkIndex2][sx][4*ty+3];
              continue;
            }
      }
      collisionGrid[0][4*h] = false;
      collisionGrid[0][4*h+1] = false;
      collisionGrid[0][4*h+2] = false;
      collisionGrid[0][4*h+3] = false;
    }
    // lift the enemy up to the first free sub-cell above a solid one
    for (int h = 0; h < 12; h++) {
      if (!collisionGrid[0][12-h-0] && collisionGrid[0][12-h-1]) {
        enemyY[i] -= h*(tileHeight/4);
        break;
      }
    }

  }
}
