/*
 * Tests TextRenderer against the shipped language files: loading texts by id, wrapping them to a
 * width, measuring them, and drawing them into a Recorder that logs each string with its top-left
 * corner. TextRenderer keeps its lines in static state, so each test reloads a language before it
 * measures or draws. The expected values are worked out from the fonts that font() returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextRenderer with the shipped language files (src/main/resources/langs, lang0.txt, lang1.txt). */
public class TextRendererTest {

    /**
     * Shared by all tests; its resources supply the language files.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Fonts measure through the emulator's device, which Phone sets up.
        midlet = Phone.probe();
    }

    /**
     * Reloading per test clears wraps and texts that earlier tests left in the static lines.
     */
    private static void load(MIDlet m, int language) {
        TextRenderer.init(m, false);
        TextRenderer.loadLanguage(m, language);
    }

    /**
     * The measuring and drawing tests expect TextRenderer's fonts 0 and 1 to measure like these
     * two.
     */
    private static Font font(int f) {
        return f == 0 ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
                      : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    // ---- language loading

    @Test
    public void listsTwoLanguagesWhoseNamesAreTexts1000And1001() {
        load(midlet, 0);
        assertEquals(2, TextRenderer.languageCount());
        assertArrayEquals(new String[] {"English"}, TextRenderer.lines[1000]);
        assertArrayEquals(new String[] {"Polski"}, TextRenderer.lines[1001]);
        // Ids run from 0 to 1001, so the language names at 1000 and 1001 are the last entries.
        assertEquals(1002, TextRenderer.lines.length);
        assertEquals(1002, TextRenderer.textFonts.length);
    }

    @Test
    public void loadsEnglishTextsByLineNumber() {
        load(midlet, 0);
        assertArrayEquals(new String[] {"Loading"}, TextRenderer.lines[73]);
        assertEquals("Press 5 or fire to continue", TextRenderer.getLine(74, 0));
        assertEquals("Language", TextRenderer.getLine(169, 0));
    }

    @Test
    public void loadsPolishTextsAsUtf8() {
        load(midlet, 1);
        assertEquals("Język", TextRenderer.getLine(169, 0));
        assertEquals("Więcej gier", TextRenderer.getLine(171, 0));
        assertEquals("Polski", TextRenderer.getLine(1001, 0));
    }

    @Test
    public void everyIdHasALineAndForcedBreaksSplitIt() {
        load(midlet, 0);
        for (int id = 0; id < TextRenderer.lines.length; id++) {
            assertTrue("id " + id, TextRenderer.lines[id].length >= 1);
        }
        assertArrayEquals(new String[] {""}, TextRenderer.lines[65]);       // no text there
        // Forced breaks give "Picture:" and four empty lines, five in all.
        assertArrayEquals(new String[] {"Picture:", "", "", "", ""}, TextRenderer.lines[30]);
    }

    @Test
    public void aReloadDropsEarlierWraps() {
        load(midlet, 0);
        TextRenderer.wrapText(74, 40, true);
        assertTrue(TextRenderer.lines[74].length > 1);
        TextRenderer.loadLanguage(midlet, 1);
        // Loading a language rebuilds the entry, so the wrapped id is back to one line.
        assertEquals(1, TextRenderer.lines[74].length);
    }

    // ---- wrapping

    @Test
    public void wrapsAtSpacesWithinTheWidth() {
        load(midlet, 1);
        String text = TextRenderer.getLine(74, 0);
        // Half the unwrapped width forces at least two lines.
        int width = font(0).stringWidth(text) / 2;
        TextRenderer.wrapText(74, width, true);
        String[] lines = TextRenderer.lines[74];
        assertTrue(lines.length >= 2);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], TextRenderer.textWidth(74, i) <= width);
        }
        // Wrapping breaks only at single spaces and drops them, so joining with spaces restores
        // the text.
        assertEquals(text, String.join(" ", lines));
        // Greedy: the next word would not have fitted on a line.
        for (int i = 0; i + 1 < lines.length; i++) {
            String longer = lines[i] + " " + lines[i + 1].split(" ")[0];
            assertTrue(longer, font(0).stringWidth(longer) > width);
        }
    }

    @Test
    public void aWordWiderThanTheWidthKeepsALineOfItsOwn() {
        load(midlet, 0);
        // At width 1 no two words fit together, yet each word still gets a line.
        TextRenderer.wrapText(74, 1, true);
        assertArrayEquals(new String[] {"Press", "5", "or", "fire", "to", "continue"}, TextRenderer.lines[74]);
    }

    @Test
    public void wrappingKeepsForcedBreaks() {
        load(midlet, 0);
        TextRenderer.wrapText(98, 60, true);
        String[] lines = TextRenderer.lines[98];
        // Entry 98 starts with four forced empty lines; wrapping splits only the text after them.
        assertEquals(Arrays.asList("", "", "", ""), Arrays.asList(lines).subList(0, 4));
        assertEquals("An enemy from the game.", String.join(" ", Arrays.asList(lines).subList(4, lines.length)));
    }

    // ---- measuring

    @Test
    public void textHeightCountsLinesWithTheirSpacing() {
        load(midlet, 0);
        int h = TextRenderer.fontHeights[0];
        // Each line adds its height plus the spacing, the last one too: five lines at spacing 4
        // give 5 * (h + 4).
        assertEquals(5 * (h + 4), TextRenderer.textHeight(30, 4));
        assertEquals(h, TextRenderer.textHeight(73, 0));
        TextRenderer.wrapText(-1, 100, true);      // an empty entry: nothing to wrap, no height
        assertEquals(0, TextRenderer.textHeight(-1, 4));
        // Ids past the loaded range measure as one line of font 0 for 10000 and font 1 for 10001,
        // plus the spacing.
        assertEquals(TextRenderer.fontHeights[0] + 6, TextRenderer.textHeight(10000, 6));
        assertEquals(TextRenderer.fontHeights[1] + 6, TextRenderer.textHeight(10001, 6));
    }

    @Test
    public void widthsAreTheFontsWidthsPlusTracking() {
        load(midlet, 0);
        assertEquals(font(0).stringWidth("Loading"), TextRenderer.textWidth(73, 0));
        assertEquals(font(1).stringWidth("HTTP://X"), TextRenderer.stringWidth("HTTP://X", 1, 0));
        int chars = 0;
        for (char c : "HTTP://X".toCharArray()) {
            chars += font(1).charWidth(c);
        }
        assertEquals(chars - 2 * 7, TextRenderer.stringWidth("HTTP://X", 1, -2));
        // An empty string has no gaps, so the tracking adds nothing.
        assertEquals(0, TextRenderer.stringWidth("", 1, -2));
    }

    // ---- drawing

    @Test
    public void drawTextBlockDrawsOnlyTheLinesInsideItsWindowAndLeavesTheClip() {
        load(midlet, 0);
        TextRenderer.wrapText(98, 60, true);
        int n = TextRenderer.lines[98].length;
        int h = TextRenderer.lineHeight(98);
        int pitch = h + 4;
        Recorder g = new Recorder();
        // Window rows 100..100+2*pitch; the text starts one line above it: lines 1 and 2 fit.
        TextRenderer.drawTextBlock(98, 10, -pitch, 20, 100, 2 * pitch, g, Graphics.LEFT, 4);
        assertEquals(Arrays.asList(
                "'" + TextRenderer.getLine(98, 1) + "' 30," + (100),
                "'" + TextRenderer.getLine(98, 2) + "' 30," + (100 + pitch)), g.calls);
        // Guards that there were lines past the window for drawTextBlock to skip.
        assertTrue(n > 3);
    }

    @Test
    public void anchorsPlaceTheLineOnX() {
        load(midlet, 0);
        int w = TextRenderer.textWidth(73, 0);
        Recorder g = new Recorder();
        TextRenderer.drawTextLine(73, 0, 176, 5, g, Graphics.HCENTER);
        TextRenderer.drawTextLine(73, 0, 176, 5, g, Graphics.RIGHT | Graphics.TOP);
        TextRenderer.drawTextLine(73, 0, 176, 5, g, 0);
        // HCENTER moves x left by half the width, RIGHT by the whole width, and anchor 0 leaves x
        // as given.
        assertEquals(Arrays.asList("'Loading' " + (176 - w / 2) + ",5", "'Loading' " + (176 - w) + ",5", "'Loading' 176,5"), g.calls);
        // The drawing leaves white as the colour last set.
        assertEquals(0xFFFFFF, g.color);
    }

    @Test
    public void suffixesAndValuesAreDrawnAsOneString() {
        load(midlet, 0);
        Recorder g = new Recorder();
        TextRenderer.drawTextWithSuffix(73, 0, "...", 0, 0, 0, 0, g, 0);
        TextRenderer.drawLabelValue(169, 0, ": ", 1000, 0, 0, 0, 0, 8, g, 4);
        // The line and its suffix, or the label, separator and value text of id 1000, go out in
        // one draw call.
        assertEquals(Arrays.asList("'Loading...' 0,0", "'Language: English' 0,0"), g.calls);
    }

    @Test
    public void trackedStringsAreDrawnCharByChar() {
        load(midlet, 0);
        Recorder g = new Recorder();
        TextRenderer.drawString("AB", 50, 7, 1, -2, g, 0);
        // With tracking -2 the second char starts at 50 plus the width of 'A', less 2.
        assertEquals(Arrays.asList("'A' 50,7", "'B' " + (50 + font(1).charWidth('A') - 2) + ",7"), g.calls);
    }

    @Test
    public void drawTextDrawsEveryLineFromItsTop() {
        load(midlet, 0);
        Recorder g = new Recorder();
        TextRenderer.drawText(30, 100, -50, g, 0, 4);
        assertEquals(5, g.calls.size());
        // The fifth line of entry 30 lies four pitches of lineHeight + 4 below the top at -50.
        assertEquals("'' 100," + (-50 + 4 * (TextRenderer.lineHeight(30) + 4)), g.calls.get(4));
    }

    @Test
    public void aStringInABoxFollowsTheAnchor() {
        load(midlet, 0);
        int h = TextRenderer.fontHeights[1];
        int w = TextRenderer.stringWidth("42", 1, -2);
        Recorder g = new Recorder();
        TextRenderer.drawText("42", 0, 0, 80, 40, g, Graphics.HCENTER | Graphics.VCENTER, 4, 1, -2);
        // In a box 80 wide at x 0, centring puts the text at 40 - w/2. Vertically the line sits at
        // (40 - h) / 2.
        assertEquals("'4' " + (40 - w / 2) + "," + (40 - h) / 2, g.calls.get(0));
        g.calls.clear();
        TextRenderer.drawText("7", 272, 0, 76, 40, g, Graphics.RIGHT | Graphics.VCENTER, 4, 1, -2);
        // The box spans x 272 to 348, so a right-anchored single char starts at 348 less its
        // width.
        assertEquals(Arrays.asList("'7' " + (348 - font(1).charWidth('7')) + "," + (40 - h) / 2), g.calls);
    }

    // ---- helpers

    /** Records the strings drawn and where their top-left corners went; fails on setClip. */
    static final class Recorder extends Graphics {
        final List<String> calls = new ArrayList<String>();
        int color;

        public void drawString(String s, int x, int y, int anchor) {
            // TextRenderer must turn every anchor into top-left coordinates itself, so each
            // recorded point is a top-left corner.
            assertEquals(Graphics.TOP | Graphics.LEFT, anchor);
            calls.add("'" + s + "' " + x + "," + y);
        }
        public void drawChar(char c, int x, int y, int anchor) {
            // Logs chars the same way as strings, so tracked drawing shows up one entry per char.
            drawString(String.valueOf(c), x, y, anchor);
        }
        public void setFont(Font font) { }
        public void setColor(int rgb) { color = rgb; }
        /**
         * Drawing text must leave the clip alone; any clip call fails the test.
         */
        public void setClip(int x, int y, int w, int h) { throw new AssertionError("setClip"); }
        public void clipRect(int x, int y, int w, int h) { throw new AssertionError("clipRect"); }
    }
}
