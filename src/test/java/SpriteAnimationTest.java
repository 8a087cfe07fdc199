/*
 * Checks how SpriteAnimation loads image blocks and animation offsets from test resources. Every
 * test gets its MIDlet from Phone.probe(), except one that also uses trickling(), whose resource
 * streams hand out one byte per read. That test compares the decoded pixels through rgb().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class SpriteAnimationTest {

    @Test
    public void loadImagesDecodesEachImageAtTwiceItsStoredSize() throws Exception {
        // t.bgs holds two indexed blocks of 4x3 and 2x5 pixels.
        Image[] images = SpriteAnimation.loadImages(Phone.probe(), "/t.bgs", 0, null);
        // Each stored side is doubled: 4x3 becomes 8x6 and 2x5 becomes 4x10.
        assertEquals(2, images.length);
        assertEquals(8, images[0].getWidth());
        assertEquals(6, images[0].getHeight());
        assertEquals(4, images[1].getWidth());
        assertEquals(10, images[1].getHeight());
    }

    @Test
    public void loadImagesOfAMissingFileGivesNull() throws Exception {
        // A resource that cannot be opened yields null rather than an exception.
        assertNull(SpriteAnimation.loadImages(Phone.probe(), "/missing.bgs", 0, null));
    }

    @Test
    public void anAnimationWhoseImagesFailToLoadIsBuiltWithZeroSizeParts() throws Exception {
        SpriteAnimation a = new SpriteAnimation(Phone.probe(), "/c0.ani", "/missing.bgs", null, true, 352, 416);
        assertNull(a.images);
        // Without images the parts count as zero wide, so the least and greatest part x of set 0
        // both fall on its first part's x.
        assertEquals(a.partX[0][0], a.minPartX[0]);
        assertEquals(a.partX[0][0], a.maxPartX[0]);
    }

    @Test
    public void format4ReadsTwelveBitOffsetsWhoseLowByteIs128OrMore() throws Exception {
        // f4.ani: a part at (0x0C8, 0x1C8) = (200, 456) and a frame at (0x0C8, 0xFC8) = (200, -56), all doubled.
        SpriteAnimation a = new SpriteAnimation(Phone.probe(), "/f4.ani", "/t.bgs", null, true, 352, 416);
        // 0x0C8 doubled is 400 and 0x1C8 doubled is 912. 0xFC8 as a signed 12-bit value is 4040 -
        // 4096 = -56, doubled -112. Reading the low byte 0xC8 as a signed byte would give -56 and
        // spoil these sums.
        assertEquals(400, a.partX[0][0]);
        assertEquals(912, a.partY[0][0]);
        assertEquals(400, a.frameX[0][0]);
        assertEquals(-112, a.frameY[0][0]);
    }

    @Test
    public void loadImagesReadsEachBlockWholeFromAStreamThatGivesFewerBytesARead() throws Exception {
        // tc.bgs: two blocks whose pixels alternate between two colours.
        Image[] whole = SpriteAnimation.loadImages(Phone.probe(), "/tc.bgs", 0, null);
        Image[] pieces = SpriteAnimation.loadImages(trickling(), "/tc.bgs", 0, null);
        for (int i = 0; i < 2; i++) {
            // Equal pixels show each block is read until full; trusting one read to fill the
            // buffer would leave most of it unread from the trickling stream.
            assertArrayEquals(rgb(whole[i]), rgb(pieces[i]));
        }
    }

    static int[] rgb(Image image) {
        int[] out = new int[image.getWidth() * image.getHeight()];
        // A scan length equal to the width packs the rows back to back into out.
        image.getRGB(out, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return out;
    }

    /** A MIDlet whose resource streams give one byte a read, as a stream may do (a packed jar's does). */
    static MIDlet trickling() throws Exception {
        final String probe = Phone.ProbeMIDlet.class.getName();
        // Only the probe class is defined here instead of by the parent, so its resource lookups
        // go through this loader. findLoadedClass returns it on a second request, since defining
        // one class twice in a loader fails.
        ClassLoader loader = new URLClassLoader(new URL[] { Phone.class.getProtectionDomain().getCodeSource().getLocation() }) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(probe)) {
                    return super.loadClass(name, resolve);
                }
                Class<?> c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        // The cast holds because MIDlet itself is delegated to the parent, so both sides see one
        // MIDlet class.
        return (MIDlet) loader.loadClass(probe).newInstance();
    }
}
