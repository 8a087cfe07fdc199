/*
 * Loads a sprite animation from two resources: an animation file of parts, each a list of image
 * indices with offsets, and frames, each a list of part indices with offsets; and an image file of
 * palettes and pixel blocks. The constructor reads the animation first. When frames are selected,
 * this finds which images those frames reach, and loadImages then decodes only those images. It
 * records image sizes and computes bounding boxes per part and for the whole animation. All
 * offsets are doubled on load, the same factor by which index-coded images are enlarged. release
 * drops every array and asks for garbage collection.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SpriteAnimation
//===============================

{

/**
 * Indexed by image number in the image file; an entry stays null when no selected frame needs it
 * or its block is not index-coded.
 */
public Image[] images;                                            // obrazki
/**
 * A part's entry is nulled when no selected frame uses that part.
 */
public short[][] partImageIndices;                                // lista indeksow obrazkow skladowych czesci
public short[][] partX,partY;                                     // X i Y czesci obrazka
/**
 * Per-part bounding box relative to the part origin, filled by computeBounds; an image that is
 * null counts as zero size.
 */
public short[] minPartX,maxPartX;
public short[] minPartY,maxPartY;
/**
 * Union of every kept frame's part boxes at their frame offsets; the box always contains the
 * origin, because the search starts from 0.
 */
public short boundsMinX,boundsMaxX,boundsMinY,boundsMaxY;
/**
 * Parallel to images; an entry stays 0 where the image is null.
 */
public short[] widths,heights;                                    // szerokosci i wysokosci obrazkow
/**
 * Part indices per frame; an entry is null for frames not selected.
 */
public short[][] frameParts;                                      // czesci skladowe ramek
public short[][] frameX,frameY;                                   // X i Y w ramce






/**
 * The frames to keep are those marked true in selectedFrames, which needs one entry per frame in
 * the file; null keeps every frame and marks every image as used. Images come only from index set
 * 0 of fileName2.
 */
public SpriteAnimation(MIDlet midlet,String fileName1,String fileName2,boolean[] selectedFrames,boolean loadImages,int unused1,int unused2)
//-----------------------------------------------------------------------------------------------------------------------------------
{
// One flag per image number, filled by loadAnimationFile and read by loadImages.
boolean[] usedImages = new boolean[512];
  
 // Must run before loadImages, since it fills usedImages, which loadImages reads.
 loadAnimationFile(midlet,fileName1,selectedFrames,usedImages); 
 
  if (loadImages)
   images = loadImages(midlet,fileName2,0,usedImages);

  // Stays null when loadImages is false or image loading failed; widths and heights then stay null
  // too.
  if (images!=null)
   {
    widths = new short[images.length];
    heights = new short[images.length];
    for (int i=0; i<images.length; i++)
      {
       if (images[i]!=null)
        {
         widths[i] = (short)images[i].getWidth();
         heights[i] = (short)images[i].getHeight();
        }
      }
   }

// Runs last, because the part boxes use the sizes of the images that were loaded.
computeBounds();
}


/**
 * Clears every row and array so their memory can be reclaimed; after this, only the bounds fields
 * remain usable.
 */
public final void release()
//-------------------------
{
int i;

if (images!=null)
  {
   for (i=0; i<images.length; i++) { images[i] = null; }
   images = null;
  }

 
if (partImageIndices!=null) { for (i=0; i<partImageIndices.length; i++) { partImageIndices[i] = null; } partImageIndices = null; } 
if (partX!=null) { for (i=0; i<partX.length; i++) { partX[i] = null; } partX = null; } 
if (partY!=null) { for (i=0; i<partY.length; i++) { partY[i] = null; } partY = null; } 
    
    minPartX = null;
    maxPartX = null;
    maxPartY = null;
    minPartY = null;
  
if (frameParts!=null) { for (i=0; i<frameParts.length; i++) { frameParts[i] = null; } frameParts = null; } 
if (frameX!=null) { for (i=0; i<frameX.length; i++) { frameX[i] = null; } frameX = null; } 
if (frameY!=null) { for (i=0; i<frameY.length; i++) { frameY[i] = null; } frameY = null; } 
 
    widths = null;
    heights = null;
System.gc();
}



/**
 * Builds a box for each kept part from the offsets and image sizes of its elements. It then widens
 * one shared box with each kept frame's part boxes shifted by the frame offsets.
 */
private void computeBounds()
//------------------------------------
{
if (partImageIndices==null) return;
int i,j; 
int maxi = partImageIndices.length;
int cw=0,ch=0;

    minPartX = new short[maxi];
    maxPartX = new short[maxi];
    maxPartY = new short[maxi];
    minPartY = new short[maxi];


   for (i=0;i<maxi;i++)  // ilosc elementow
 	{
  	 // A part nulled by frame selection, or one with no elements, keeps a zero box from the new
  	 // arrays.
  	 int maxj = (partImageIndices[i]==null)?0:partImageIndices[i].length;
   	 if (maxj > 0)
   	  {
	   // A part image that was never decoded, or not loaded at all, counts as zero size, so only
	   // its offset affects the box.
	   cw = (images!=null && images[partImageIndices[i][0]]!=null) ? images[partImageIndices[i][0]].getWidth() : 0;
	   ch = (images!=null && images[partImageIndices[i][0]]!=null) ? images[partImageIndices[i][0]].getHeight() : 0;
   	   minPartX[i] = partX[i][0];
   	   maxPartX[i] = (short)(partX[i][0]+cw);
   	   maxPartY[i] = (short)(partY[i][0]+ch);
   	   minPartY[i] = partY[i][0];
   	  }

   
         	for (j=1;j<maxj;j++)  // obrazki skladowe
	 	{
		 cw = (images!=null && images[partImageIndices[i][j]]!=null) ? images[partImageIndices[i][j]].getWidth() : 0;
		 ch = (images!=null && images[partImageIndices[i][j]]!=null) ? images[partImageIndices[i][j]].getHeight() : 0;

			if (partX[i][j]<minPartX[i]) minPartX[i]=partX[i][j];
			if (partX[i][j]+cw>maxPartX[i]) maxPartX[i]=(short)(partX[i][j]+cw);

			if (partY[i][j]+ch>maxPartY[i]) maxPartY[i]=(short)(partY[i][j]+ch);
			if (partY[i][j]<minPartY[i]) minPartY[i]=partY[i][j];  

		}
	}


 
// Starting from 0 keeps the origin inside the box. Example: a single frame at X offset 10 using a
// part spanning 4..20 gives boundsMinX 0 and boundsMaxX 30.
boundsMinX=boundsMaxX=boundsMaxY=boundsMinY=0;
int resx1=0,resx2=0,resy1=0,resy2=0;


   if (frameParts!=null)
    {
     maxi = frameParts.length;
 
     for (i=0;i<maxi;i++)  // ilosc klatek
	 if (frameParts[i]!=null)
  	  {
   	   int maxj = frameParts[i].length;

  	   for (int z=0;z<maxj;z++){ // skladowe klatki
	    short cell = frameParts[i][z];

	    if (frameX[i][z] + minPartX[cell] < resx1) resx1 = frameX[i][z] + minPartX[cell];
            if (frameX[i][z] + maxPartX[cell] > resx2) resx2 = frameX[i][z] + maxPartX[cell];
            
	    if (frameY[i][z] + maxPartY[cell] > resy2) resy2 = frameY[i][z] + maxPartY[cell];
            if (frameY[i][z] + minPartY[cell] < resy1) resy1 = frameY[i][z] + minPartY[cell];

  	   }
   	 }
      }

  boundsMinX = (short)resx1;
  boundsMaxX = (short)resx2;
  boundsMaxY = (short)resy2;
  boundsMinY = (short)resy1;
}

 








/**
 * The stream holds the part count, the frame count and a format byte. Format 3 follows with a flag
 * byte. Each part then has an element count and, per element, an image index byte and X,Y. Each
 * frame has an element count and, per element, a part index short and X,Y.
 */
private void loadAnimationFile(MIDlet midlet,String fileName,boolean[] selectedFrames,boolean[] usedImages)
//-------------------------------------------------------
 {
  short format;            // format pliku

  short maxi;              // ilosc czesci
  short maxj;              // ilosc ramek

  InputStream sr = null;
  DataInputStream dsr = null;


  boolean compactParts = false, compactPartsXY = false, compactFrames = false, compactFramesXY = false;
  byte flag;
try {

  sr = midlet.getClass().getResourceAsStream(fileName);
  dsr = new DataInputStream(sr);




  maxi = dsr.readShort();
  maxj = dsr.readShort();

  format = dsr.readByte();

// Flag bits 0 to 3 choose, in order, a short instead of a signed byte for part X, part Y, frame X
// and frame Y.
if (format == 3)
 {
  flag =  dsr.readByte();
  compactParts = ((flag&1)==1);
  compactPartsXY = (((flag>>1)&1)==1);
  compactFrames = (((flag>>2)&1)==1);
  compactFramesXY = (((flag>>3)&1)==1);
 }
  partImageIndices = new short[maxi][];
  partX = new short[maxi][];
  partY = new short[maxi][];

  frameParts = new short[maxj][];
  frameX = new short[maxj][];
  frameY = new short[maxj][];







  for (int i=0;i<maxi;i++)
   {
    int maxk = (int)dsr.readUnsignedByte();
    partImageIndices[i] = new short[maxk];
    partX[i] = new short[maxk];
    partY[i] = new short[maxk];
   
     for (int k=0;k<maxk;k++)
	 {
	  // Read unsigned, so a part can refer only to images 0..255.
	  partImageIndices[i][k] = (short)dsr.readUnsignedByte();
          
            if (format==1)
	    {
 	     // Format 1 uses signed bytes (-128..127), format 2 uses shorts. A format outside 1..4
 	     // reads no coordinates, which stay 0.
 	     partX[i][k] = (short)dsr.readByte();
	     partY[i][k] = (short)dsr.readByte();
	     
	    }
            else if (format==2)
	    {
 	     partX[i][k] = dsr.readShort();
	     partY[i][k] = dsr.readShort();
	    }
            else if (format==3)
	    {
	     partX[i][k] = (compactParts) ? dsr.readShort() : (short)dsr.readByte();
	     partY[i][k] = (compactPartsXY) ? dsr.readShort() : (short)dsr.readByte();
	    }
            else if (format==4)
	    {
	     byte m,n,p;
 	     m = dsr.readByte();
	     n = dsr.readByte();
	     p = dsr.readByte();
             
             // Format 4 packs two 12-bit values into 3 bytes: the high nibble of m with n gives X,
             // the low nibble with p gives Y. n and p are masked to 0..255 so they fill only the
             // low 8 bits.
             partX[i][k] = (short)((m >> 4 & 0xf) << 8 | n & 0xff);
             // Values above 2048 wrap to negative. Example: m high nibble 0xF and n 0xFE give
             // 0xFFE = 4094, which becomes -2 and, after doubling below, -4.
             partX[i][k]  = (partX[i][k]>2048) ? (short)(partX[i][k]-4096) : partX[i][k];

             partY[i][k] = (short)((m & 0xf) << 8 | p & 0xff);
             partY[i][k]  = (partY[i][k]>2048) ? (short)(partY[i][k]-4096) : partY[i][k];
	    }


          // Doubled after decoding for every format, matching the 2x enlargement of index-coded
          // images.
          partX[i][k] *=2;
          partY[i][k] *=2;
	 }
   }

 for (int i=0;i<maxj;i++)
	 {
	  int maxk = (int)dsr.readUnsignedByte();
          frameParts[i] = new short[maxk];
          frameX[i] = new short[maxk];
          frameY[i] = new short[maxk];
   
	  for (int k=0;k<maxk;k++)
	   {
            // A signed short index into the part arrays.
            frameParts[i][k] = dsr.readShort();

	    if (format==1)
	     {
	      frameX[i][k] = (short)dsr.readByte();
              frameY[i][k] = (short)dsr.readByte();

	     }
	    else if (format==2)
	     {
	      frameX[i][k] = dsr.readShort();
              frameY[i][k] = dsr.readShort();

	     }
            else if (format==3)
	     {
   	      frameX[i][k] = (compactFrames) ? dsr.readShort() : (short)dsr.readByte();
	      frameY[i][k] = (compactFramesXY) ? dsr.readShort() : (short)dsr.readByte();

	     }
           else if (format==4)
	    {
	     byte m,n,p;
 	     m = dsr.readByte();
	     n = dsr.readByte();
	     p = dsr.readByte();
             
             // Same 12-bit packing as for parts: the high nibble of m with n gives X, and the low
             // nibble with p gives Y.
             frameX[i][k] = (short)((m >> 4 & 0xf) << 8 | n & 0xff);
             frameX[i][k]  = (frameX[i][k]>2048) ? (short)(frameX[i][k]-4096) : frameX[i][k];

             frameY[i][k] = (short)((m & 0xf) << 8 | p & 0xff);
             frameY[i][k]  = (frameY[i][k]>2048) ? (short)(frameY[i][k]-4096) : frameY[i][k];
	    }
	    frameX[i][k] *=2;
  	    frameY[i][k] *=2;
           }
	}
      dsr.close();
      dsr = null;
      sr = null;
     }
	   catch (Exception e)
          {
           // The error is only printed. The selection steps below still run on whatever arrays
           // were built before the failure.
           System.out.println("loadAnimationFile Exception: B\u0142\u0105d pliku o nazwie:  "+fileName);
           if (sr != null) try { sr.close(); } catch (Exception e2){}
           if (dsr!= null) try { dsr.close(); } catch (Exception e2){}
	  }

// With no selection, every frame and part is kept and all 512 image flags are set.
if (selectedFrames==null)
 {
  for (int i=0; i<usedImages.length; i++)
   usedImages[i] = true;
  return;
 }

boolean[] usedParts = new boolean[partImageIndices.length];


 // First pass marks every part that a selected frame uses; the second marks every image that a
 // marked part uses.
 for (int i=0; i<frameParts.length; i++)
  {
   if (selectedFrames[i])
    {
     int c = frameParts[i].length;
     for (int j=0; j<c; j++)
      usedParts[frameParts[i][j]] = true;
    }
  }

 for (int i=0; i<partImageIndices.length; i++)
  {
   if (usedParts[i])
    {
     int c = partImageIndices[i].length;
     for (int j=0; j<c; j++)
      usedImages[partImageIndices[i][j]] = true;
    }
  }

 // For this file the computed flags are replaced by a fixed set: every image is marked except 35
 // to 78, and image 47 is set again after being cleared.
 if (fileName.compareTo("c3.ani")==0) // stały zestaw obrazkow dla c3.ani
  {
   for (int i=0; i<usedImages.length; i++)
    {
      usedImages[i] = true;
      if (i>=35 && i<79) usedImages[i] = false;
      usedImages[47] = true;
    }
  }

 // Unselected frames and unused parts are nulled only after the image flags are complete, since
 // those passes read the arrays.
 for (int i=0; i<frameParts.length; i++)
  {
   if(!selectedFrames[i])
    {
     frameParts[i] = null;
     frameX[i] = null;
     frameY[i] = null;
    }
  }

 for (int i=0; i<partImageIndices.length; i++)
  {
   if(!usedParts[i])
    {
     partImageIndices[i] = null;
     partX[i] = null;
     partY[i] = null;
    }
  }
}








    
 //-----------------------------------------------------------------
  public static byte[] convertPalette(int w, int h, byte[] rleData, int[] palette)
 //-----------------------------------------------------------------
  {
    // Reads only the RGB bytes and the opaque count from the palette; the pixel result depends on
    // rleData alone.
    byte[] bytesov = new byte[3*palette.length];
    byte[] alphapalette = null;
    int anyAlpha=0;
    for (int i=0;i<palette.length;i++)
    {
        if (((palette[i]>>24) & 0xff) != 255)
	    anyAlpha=i+1;
       bytesov[i*3]   = (byte)((palette[i]>>16)&0xFF);
       bytesov[i*3+1] = (byte)((palette[i]>>8)&0xFF);
       bytesov[i*3+2] = (byte)(palette[i]&0xFF);
    }

    if (anyAlpha>0)
    {
	alphapalette = new byte[anyAlpha];
    }


    // Returns the index bytes enlarged 2x in both directions, so a w×h block yields 4·w·h bytes.
    return doubleIndexedPixels(w,h,rleData,alphapalette);
  }
  
  // powieksza dane indeksowane dwukrotnie w obu kierunkach
  private static byte[] doubleIndexedPixels(int w,int h, byte[] indexData, byte[] alphaData)
  {
      // Each source index fills a 2×2 square in a row-major buffer twice as wide. Example with
      // w=3: pixel (1,0) is written to positions 2, 3, 8 and 9.
      int newW = 2*w;
      byte[] newIndexData = new byte[4*w*h];
      int i=0;
      for(int y=0;y<h;y++)
	  for(int x=0;x<w;x++)
          {
	      newIndexData[(2*x+(2*y)*newW)] = (byte)indexData[i];
	      newIndexData[(2*x+(2*y)*newW+1)] = (byte)indexData[i];
	      newIndexData[(2*x+(2*y+1)*newW)] = (byte)indexData[i];
	      newIndexData[(2*x+(2*y+1)*newW+1)] = (byte)indexData[i];
	      i++;
          }
      return newIndexData;
	 
  }
 //-----------------------------------------------------------------
  public static Image[] loadImages(MIDlet midlet,String fileName,int clt,boolean[] usedImages)
 //-----------------------------------------------------------------
  {

   int maxi;                   // ilosc palet, potem ilosc obrazkow
   int maxj;                   // ilosc cluts, potem ilosc blokow
   int maxk=0,maxl,maxm;       // ilosci elementow
   int version;                // wersja pliku
   int imageSize;              // rozmiar obrazka

   int[][] palettes;           // palety kolorow
   int[] paletteOffsets;       // lista wspólna dla palet



   InputStream sr = null;
   DataInputStream dsr = null;

   Image[] images = null;


   byte blocksType[]; // skladowa budowy blokow
   short blocksHeights[],blocksWidths[];
   short imageBlock[],imagePalette[];
   byte imageAlpha[];
   byte imageType[];

   byte[] decodedImages;



   int i=0,j=0,k=0,l=0,n=0,o;
   int pom;
 
try {
  // The header starts with three ignored bytes and a version byte. Palette set clt is a row of
  // maxl shared palette numbers, and images name a palette by its column in that row.
  sr = midlet.getClass().getResourceAsStream(fileName);
  dsr = new DataInputStream(sr);




// INFORMACJE OGOLNE PLIKU ////////////////////////////

 dsr.readByte();
 dsr.readByte();
 dsr.readByte();
 version = dsr.readByte(); // wersja
 maxi = dsr.readUnsignedByte(); // ilosc palet(globalnych/lokalnych)

   // This exception is caught below, so asking for a missing set makes the method return null.
   if(maxi<=clt) throw new Exception("Plik nie zawiera podanego w parametrze zestawu palet");

 maxl = dsr.readUnsignedByte(); // szerokosc macierzy palet kolorów
   paletteOffsets = new int[maxl];
   for(i=0;i<maxi;i++) {
     if(i==clt)
     {
	for(j=0;j<maxl;j++)
        { // pobierz indeksy list wspolnych
	 // Only the row for clt is kept; every other row is skipped byte for byte so the stream stays
	 // aligned.
	 paletteOffsets[j] = dsr.readUnsignedByte(); // zapisuj tylko interesujaca cie palete
	 if(paletteOffsets[j]>maxk)
      		maxk=paletteOffsets[j];
        }
     }
     else
      dsr.skipBytes(maxl);
   } // maxk jest najwiekszym indeksem listy wspolnej

 // Reused as the palettes array size, large enough for the highest shared palette number in the
 // chosen row.
 maxi=maxk+1;
 maxj = dsr.readUnsignedByte(); // liczba cluts
 palettes = new int[maxi][];

for(j=0;j<maxj;j++)
{

 boolean cltInList=false;

 for(k=0;k<maxl;k++)
   if (paletteOffsets[k]==j) {cltInList=true;break;}
 if ((cltInList)&&(j<maxi)) 
 {

 maxm = dsr.readUnsignedByte()+1; // ilosc elementow palety
 palettes[j] = new int[maxm];
 for(k=0;k<maxm;k++)

 {n = dsr.readByte()<<16&0xff0000;
  n |= dsr.readByte()<<8&0xff00;
   n |= dsr.readByte()&0xff;
   n |= 0xff000000;

  palettes[j][k] = n;
 }

 // interpretacja bajtow alpha
 maxm = dsr.readUnsignedByte()+1; // ilosc elementow alpha
  for(k=0;k<maxm;k++)
  {
    byte b = dsr.readByte();
   // A zero alpha byte clears the alpha bits, making that entry fully transparent; any other byte
   // leaves it opaque.
   palettes[j][k] &= ((b)==0?0xffffff:0xffffffff);
  }

 } else {//!cltinlist
   l=dsr.readUnsignedByte()+1; // ilosc elementow palety
   dsr.skipBytes(l*3);
   l=dsr.readUnsignedByte()+1; // ilosc elementow alpha
    dsr.skipBytes(l);
 }

} // wczytywana jest tylko interesujaca paleta z pliku



// maxl is reused as the image count. Alpha bytes exist only from version 2 on.
maxl = dsr.readUnsignedByte();      // ilosc obrazkow
images = new Image[maxl];
imageType = new byte[maxl];
imageBlock = new short[maxl];
imagePalette = new short[maxl];
imageAlpha = (version>=2)?new byte[maxl]:null;
for(j=0;j<maxl;j++){
 imageType[j] = dsr.readByte();
 imagePalette[j] = (short)dsr.readUnsignedByte();
 imageBlock[j] = (short)dsr.readUnsignedByte();
  if(version>=2){
   imageAlpha[j]= (dsr.readByte());
  }
 }




// rozmiary blokow
   maxj = dsr.readUnsignedByte();
   blocksWidths = new short[maxj];
   blocksHeights = new short[maxj];
   blocksType = new byte[maxj];

for(j=0;j<maxj;j++)
  {
   // Block sizes are read unsigned, then stored in signed shorts.
   blocksWidths[j] = (short)dsr.readUnsignedShort();
   blocksHeights[j] = (short)dsr.readUnsignedShort();
   blocksType[j] = dsr.readByte();
  }







   // Images refer to blocks by number, and several images may share one block.
   maxi = imageBlock.length;
 for(j=0;(j<maxj);j++){
  // Bytes per pixel are 1 for type 0, 3 for type 1 and 4 otherwise. Example: a 16×8 type-1 block
  // takes 384 bytes.
  imageSize = blocksWidths[j]*blocksHeights[j]*(((short)blocksType[j]==0)?1
						     :(((short)blocksType[j]==1)?3:4));
 boolean imageDone = false;
 decodedImages = null;

 for(k=0;k<maxi;k++){

  // A null usedImages loads every image.
  if((usedImages==null || usedImages[k])&&(imageBlock[k]==(short)j))
  {
  // The block's bytes are read once, for the first image that needs it; later images using the
  // same block reuse decodedImages.
  if(!imageDone)
  switch((((short)blocksType[j]==0)?0
	 :(((short)blocksType[j]==1)?3:4))) {
    case 0:
     {//Dane indeksowane umieszczaj w decodedImages, dekodowane sa pozniej do images.

      byte[] rleData = new byte[imageSize];
      
      
      dsr.readFully(rleData);
     // The index data does not depend on the palette passed here, so sharing it across images with
     // different palettes is consistent.
     decodedImages = convertPalette(blocksWidths[j],blocksHeights[j],rleData,palettes[paletteOffsets[imagePalette[k]]] );
     
       break;
     }
   case 3:
     {
	 o=0;
        int[] decodedData = new int[blocksWidths[j]*blocksHeights[j]];
        
        byte b[] = new byte[imageSize];
        dsr.readFully(b);
        for (pom=0;pom<decodedData.length;pom++)
        {
			decodedData[pom]=0xff000000;
            decodedData[pom] |= b[o++]<<16&0xff0000;
            decodedData[pom] |= b[o++]<<8&0xff00;
            decodedData[pom] |= b[o++]&0xff;
        }
        decodedImages = null;
        break;

          }
   default:{
        int[] decodedData = new int[blocksWidths[j]*blocksHeights[j]];
        for (pom=0;pom<decodedData.length;pom++)
         decodedData[pom] = dsr.readInt();
  }//default
}// switch
      imageDone=true;
   // Images are created only for index-coded blocks. Each image sharing a block applies its own
   // palette and its own type bits to the same doubled index data.
   switch((((short)blocksType[j]==0)?0
	 :(((short)blocksType[j]==1)?3:4))) {
    case 0:
     {
      images[k] = decodeImage(blocksWidths[j]*2,blocksHeights[j]*2,imageType[k],decodedImages,
		  		                             palettes[paletteOffsets[imagePalette[k]]]);
      break;
     }
   }
  }//(AND KLATKA WYBRANA)

 }//for maxi

  // A block no selected image needs is skipped by its size, keeping the next block's data aligned.
  if(!imageDone) dsr.skipBytes(imageSize);

 } // for maxj

dsr.close();
 dsr = null;
 sr = null;
} catch (Exception e) {
     // Any read or index failure discards every image, so the caller gets null rather than a
     // partial array.
     System.out.println("loadImages Exception: B??d pliku o nazwie:  "+fileName);
     images = null;
           if (sr != null) try { sr.close(); } catch (Exception e2){}
           if (dsr!= null) try { dsr.close(); } catch (Exception e2){}
	  }


return images;
   }



  /**
   * The low two bits of type choose the pixel layout and bit 2 mirrors it. Layouts 1 and 3 swap
   * width and height in the result.
   */
  public static Image decodeImage(int imagew,int imageh, byte type, byte data[],
				int[] clut)
 {

   int pp,p0,i,j;
   int[] out = new int[imagew*imageh];

   p0=0; // indeks w danych obrazka

         // Layout 0 copies rows as they are, or mirrors each row when bit 2 is set.
         switch(type&3){  // stosuj rodzaj rysowania
           case 0:{
         for(j=0;j<imageh;j++)
         {
           pp=((type&4)==0)?imagew*j:imagew*(j+1)-1;
           for(i=0;i<imagew;i++)
           {
             // An index beyond the palette becomes 0, a fully transparent pixel.
             if ((data[p0]&0xff)<clut.length) out[pp]=(clut[(data[p0])&0xff]);
             else
        	     out[pp]=0; //bug in pointer to palette
              p0++;
              pp=((type&4)==0)?pp+1:pp-1;		
          }
       }
      break;}
         case 1:{
                for(j=0;j<imageh;j++)
                {
                  // Layout 1 turns the image 90 degrees clockwise, or transposes it when bit 2 is
                  // set; the output is imageh pixels wide. Example with imagew 3 and imageh 2:
                  // source pixel (0,0) lands at index 1, which is column 1 of row 0.
                  pp=((type&4)==0)?imageh-j-1:j;
           for(i=0;i<imagew;i++)
           {
                if ((data[p0]&0xff)<clut.length) out[pp]=(clut[(data[p0])&0xff]);
                else
		out[pp]=0;//bug in pointer to palette
             p0++;
             pp=((type&4)==0)?pp+imageh:pp+imageh;
         }
       }
      break;}
         case 2:{
                for(j=imageh;j>0;j--)
                {
                  // Layout 2 walks source rows from the bottom of the output and reverses each
                  // row, a 180-degree turn. With bit 2 set, only the row order is flipped.
                  pp=((type&4)==0)?j*imagew-1:(j-1)*imagew;


            for(i=0;i<imagew;i++)
            {
            if ((data[p0]&0xff)<clut.length) {out[pp]=(clut[(data[p0])&0xff]);
            }
            else
	    out[pp]=0;//bug in pointer to palette
             p0++;
            pp=((type&4)==0)?pp-1:pp+1;
               }
             }
             break;
                }
         case 3:{
                for(j=imageh;j>0;j--)
                {
                  // Layout 3 turns the image 90 degrees counter-clockwise, or mirrors the
                  // transpose through the other diagonal when bit 2 is set; the output is imageh
                  // pixels wide.
                  pp=((type&4)==0)?(imagew*imageh)-j:
		  (imagew*imageh)-((imageh)-j)-1;

            for(i=0;i<imagew;i++)
            {
            if ((data[p0]&0xff)<clut.length) {out[pp]=(clut[(data[p0])&0xff]);
            }
            else
	    out[pp]=0;//bug in pointer to palette
             p0++;
            pp=((type&4)==0)?pp-imageh:pp-imageh;
               }
             }
             break;
                }
          }
          // Layouts 1 and 3 wrote their pixels with imageh as the row width, so the image is
          // created with the two sizes swapped. Alpha is processed, so transparent palette entries
          // stay transparent.
          if(!((type&1)==0))
          {
        	  return(Image.createRGBImage(out,imageh,imagew,true));
          }
          else
              return(Image.createRGBImage(out,imagew,imageh,true));
       }


}
