import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteAnimationTest {

    @Test
    public void loadImagesDecodesEachImageAtTwiceItsStoredSize() throws Exception {
        // t.bgs holds two indexed blocks of 4x3 and 2x5 pixels.
        Image[] images = SpriteAnimation.loadImages(Phone.probe(), "/t.bgs", 0, null);
        assertEquals(2, images.length);
        assertEquals(8, images[0].getWidth());
        assertEquals(6, images[0].getHeight());
        assertEquals(4, images[1].getWidth());
        assertEquals(10, images[1].getHeight());
    }

    @Test
    public void loadImagesOfAMissingFileGivesNull() throws Exception {
        assertNull(SpriteAnimation.loadImages(Phone.probe(), "/missing.bgs", 0, null));
    }

    @Test
    public void anAnimationWhoseImagesFailToLoadIsBuiltWithZeroSizeParts() throws Exception {
        SpriteAnimation a = new SpriteAnimation(Phone.probe(), "/c0.ani", "/missing.bgs", null, true, 352, 416);
        assertNull(a.images);
        assertEquals(a.partX[0][0], a.minPartX[0]);
        assertEquals(a.partX[0][0], a.maxPartX[0]);
    }
}
