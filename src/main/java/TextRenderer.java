import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's texts and fonts. Texts come from UTF-8 resources at the jar root: "/langs" names the
 * languages, one a line (line j is language j), and "/lang<j>.txt" holds language j's texts, one a
 * line, the line number being the text id. A two-character "\n" in a text is a forced line break.
 * Text ids 1000+j are the language names. Ids of 10000 and more are not texts but rows of a bare
 * font (font id-10000), drawn by their callers.
 * Font 0 is the body font, font 1 the bold one. Anchors use the Graphics bits HCENTER, LEFT and
 * RIGHT for x; y is always the top of the first line (except in the box form of drawText).
 * Nothing here sets or resets the clip: callers frame their marquees themselves.
 */
public final class TextRenderer
{
  /** Id of the first language name: text ids stay below it. */
  private static final int NAME_ID = 1000;

  /** lines[id]: the lines of text id as last wrapped (split at forced breaks only after a load). */
  public static String[][] lines;
  /** Pixel height of each font. */
  public static byte[] fontHeights;
  /** Font of each text id. */
  public static byte[] textFonts;

  private static Font[] fonts;
  private static final int[] fontColors = { 0xFFFFFF, 0xFFCC33 };
  private static String[] languageNames;
  /** The texts of the loaded language, unwrapped, by id. */
  private static String[] texts;

  /** Sets up the two fonts and reads the language list. The flag is unused. */
  public static void init(MIDlet midlet, boolean unused)
  {
    // Font 0 is the body font and font 1 the bold one. textFonts, fontColors and textHeight all
    // index by these positions.
    fonts = new Font[] {
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
    byte[] heights = new byte[fonts.length];
    for (int f = 0; f < fonts.length; f++) {
      // Heights are stored as bytes, so a font taller than 127 pixels would wrap to a negative
      // value.
      heights[f] = (byte) fonts[f].getHeight();
    }
    fontHeights = heights;

    languageNames = readLines(midlet, "/langs");
  }

  public static int languageCount()
  {
    return languageNames.length;
  }

  /**
   * Loads the texts of language index, a listed one. Ids past the file's last line are empty.
   * Every id below 1000+languageCount then has at least one line, split at forced breaks only;
   * callers wrap the ones they lay out.
   */
  public static void loadLanguage(MIDlet midlet, int index)
  {
    String[] file = readLines(midlet, new StringBuffer().append("/lang").append(index).append(".txt").toString());

    // Every id below 1000 is a text, and the language names follow it. With two languages there
    // are 1002 entries, and ids 1000 and 1001 hold the names.
    int count = NAME_ID + languageNames.length;
    String[] newTexts = new String[count];
    String[][] newLines = new String[count][];
    for (int id = 0; id < count; id++) {
      if (id >= NAME_ID) {
        newTexts[id] = languageNames[id - NAME_ID];
      } else if (id < file.length) {
        newTexts[id] = file[id];
      } else {
        newTexts[id] = "";
      }
      // A width of 0 means no width limit, so the text is split only at forced breaks.
      newLines[id] = wrap(newTexts[id], 0, 0, 0);
    }
    // Built first and published at the end: paint may run meanwhile.
    textFonts = new byte[count];
    texts = newTexts;
    lines = newLines;
  }

  /** Wraps text id at spaces into lines no wider than maxWidth pixels, keeping forced breaks. */
  public static void wrapText(int id, int maxWidth, boolean unused)
  {
    // A negative id is an empty entry, and there is nothing to wrap.
    if (id < 0) {
      return;
    }
    lines[id] = wrap(texts[id], textFonts[id], 0, maxWidth);
  }

  public static String getLine(int id, int line)
  {
    return lines[id][line];
  }

  /** Height of one line of text id, without spacing. */
  public static int lineHeight(int id)
  {
    return fontHeights[textFonts[id]];
  }

  /** The leading of text id's font (an eighth of its height). */
  public static int lineSpacing(int id)
  {
    // Integer division: a 16-pixel font gives 2, and a 7-pixel font gives 0.
    return lineHeight(id) / 8;
  }

  /**
   * Height of text id with spacing pixels after each line: 0 for an empty entry (id < 0), one
   * row of font id-10000 for a font row.
   */
  public static int textHeight(int id, int spacing)
  {
    if (id < 0) {
      return 0;
    }
    if (id >= 10000) {
      // Font row 10000 uses font 0, and any other row uses font 1.
      return fontHeights[id - 10000 == 0 ? 0 : 1] + spacing;
    }
    return lines[id].length * (lineHeight(id) + spacing);
  }

  public static int textWidth(int id, int line)
  {
    return stringWidth(lines[id][line], textFonts[id], 0);
  }

  /** Width of s in font with track extra pixels between two characters. */
  public static int stringWidth(String s, int font, int track)
  {
    // Untracked or empty strings are measured by the Font directly. For tracked strings the track
    // is added after every character, and the one after the last is taken off. Three 5-pixel
    // characters with a track of 2 give 3*5 + 2*2 = 19.
    if (track == 0 || s.length() == 0) {
      return fonts[font].stringWidth(s);
    }
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      w += fonts[font].charWidth(s.charAt(i)) + track;
    }
    return w - track;
  }

  /** Draws s with its top at y, placed on x by the anchor's horizontal bits. */
  public static void drawString(String s, int x, int y, int font, int track, Graphics g, int anchor)
  {
    g.setFont(fonts[font]);
    g.setColor(fontColors[font]);
    int w = stringWidth(s, font, track);
    // From here on x is the left edge, so tracked and untracked strings are placed the same way.
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= w / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    }
    if (track == 0) {
      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    for (int i = 0; i < s.length(); i++) {
      g.drawChar(s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
      x += fonts[font].charWidth(s.charAt(i)) + track;
    }
  }

  public static void drawTextLine(int id, int line, int x, int y, Graphics g, int anchor)
  {
    drawString(lines[id][line], x, y, textFonts[id], 0, g, anchor);
  }

  /**
   * Draws line of text id followed by suffix, as one string in font. spacing is the caller's
   * line spacing, which one line does not use; the string is drawn untracked, as the callers
   * measure it.
   */
  public static void drawTextWithSuffix(int id, int line, String suffix, int x, int y, int font, int spacing, Graphics g, int anchor)
  {
    drawString(new StringBuffer().append(lines[id][line]).append(suffix).toString(), x, y, font, 0, g, anchor);
  }

  /** Draws "label separator value" (a line of each text) as one string in font; spacing as above. */
  public static void drawLabelValue(int labelId, int labelLine, String separator, int valueId, int valueLine, int x, int y, int font, int spacing, Graphics g, int anchor)
  {
    drawString(new StringBuffer().append(lines[labelId][labelLine]).append(separator).append(lines[valueId][valueLine]).toString(), x, y, font, 0, g, anchor);
  }

  /**
   * Draws the lines of text id at x = originX+dx, the first one's top at originY+dy, each next
   * one lineHeight+spacing lower. Only lines wholly inside the rows originY..originY+clipH are
   * drawn, so scrolled text stays inside its box.
   */
  public static void drawTextBlock(int id, int dx, int dy, int originX, int originY, int clipH, Graphics g, int anchor, int spacing)
  {
    int h = lineHeight(id);
    int y = originY + dy;
    for (int i = 0; i < lines[id].length; i++) {
      // Partly visible lines are skipped. With originY 100, clipH 50 and 16-pixel lines, only tops
      // from 100 to 134 are drawn.
      if ((y >= originY) && (y + h <= originY + clipH)) {
        drawTextLine(id, i, originX + dx, y, g, anchor);
      }
      // Skipped lines still advance y, so the visible lines keep their scrolled positions.
      y += h + spacing;
    }
  }

  /** Draws all lines of text id from the top y down, lineHeight+spacing apart. */
  public static void drawText(int id, int x, int y, Graphics g, int anchor, int spacing)
  {
    for (int i = 0; i < lines[id].length; i++) {
      drawTextLine(id, i, x, y + i * (lineHeight(id) + spacing), g, anchor);
    }
  }

  /**
   * Draws s in the box x, y, w, h: wrapped to w, its lines spacing apart, placed by the anchor
   * (LEFT, HCENTER or RIGHT of the box; TOP, VCENTER or BOTTOM of it).
   */
  public static void drawText(String s, int x, int y, int w, int h, Graphics g, int anchor, int spacing, int font, int track)
  {
    String[] rows = wrap(s, font, track, w);
    int pitch = fontHeights[font] + spacing;
    // The spacing after the last row is not counted. Three 16-pixel rows with a spacing of 2 give
    // 3*18 - 2 = 52.
    int blockH = rows.length * pitch - spacing;
    if ((anchor & Graphics.VCENTER) != 0) {
      y += (h - blockH) / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y += h - blockH;
    }
    if ((anchor & Graphics.HCENTER) != 0) {
      // x moves to the anchor point of the box. drawString then subtracts half of each row's
      // width, or all of it.
      x += w / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x += w;
    }
    for (int i = 0; i < rows.length; i++) {
      drawString(rows[i], x, y + i * pitch, font, track, g, anchor);
    }
  }

  /**
   * Splits s at its line breaks, then each part greedily at spaces into lines no wider than
   * width (no limit when width <= 0). A word wider than width keeps a line of its own.
   */
  private static String[] wrap(String s, int font, int track, int width)
  {
    Vector out = new Vector();
    int start = 0;
    while (true) {
      int end = s.indexOf('\n', start);
      // When there is no further break, the segment runs to the end of s.
      String rest = s.substring(start, end < 0 ? s.length() : end);
      while ((width > 0) && (stringWidth(rest, font, track) > width)) {
        int cut = rest.lastIndexOf(' ');
        // A space at index 0 is never used as a cut, so a line never starts empty.
        while ((cut > 0) && (stringWidth(rest.substring(0, cut), font, track) > width)) {
          cut = rest.lastIndexOf(' ', cut - 1);
        }
        if (cut <= 0) {
          // If no space gives a fitting left part, the cut falls at the first space after the
          // first character. The over-wide word then gets a line of its own.
          cut = rest.indexOf(' ', 1);
          if (cut < 0) {
            // A part with no usable space stays whole, even if it is wider than width.
            break;
          }
        }
        out.addElement(rest.substring(0, cut));
        // The space at the cut belongs to neither line.
        rest = rest.substring(cut + 1);
      }
      // Every segment adds a line, even an empty one. So "" gives one empty line, and a trailing
      // break gives a last empty line.
      out.addElement(rest);
      if (end < 0) {
        break;
      }
      start = end + 1;
    }
    String[] result = new String[out.size()];
    out.copyInto(result);
    return result;
  }

  /**
   * The lines of a UTF-8 resource (CR before LF and a leading BOM dropped, "\n" turned into a
   * line break), or null when it is missing.
   */
  private static String[] readLines(MIDlet midlet, String name)
  {
    InputStream in = null;
    try {
      in = midlet.getClass().getResourceAsStream(name);
      if (in == null) {
        System.out.println(new StringBuffer().append("TextRenderer: no file ").append(name).toString());
        return null;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, n);
      }
      String s = new String(bytes.toByteArray(), "UTF-8");

      Vector out = new Vector();
      // A UTF-8 byte order mark decodes to U+FEFF, which is skipped here.
      int start = ((s.length() > 0) && (s.charAt(0) == '\uFEFF')) ? 1 : 0;
      // A final line break adds no empty line, and an empty resource gives zero lines.
      while (start < s.length()) {
        int end = s.indexOf('\n', start);
        if (end < 0) {
          end = s.length();
        }
        // The end > start test keeps an empty line from reading the character before it.
        String line = s.substring(start, ((end > start) && (s.charAt(end - 1) == '\r')) ? end - 1 : end);
        int i;
        // Each pass replaces the first literal backslash-n, and the inserted break is never
        // matched again.
        while ((i = line.indexOf("\\n")) >= 0) {
          line = new StringBuffer().append(line.substring(0, i)).append('\n').append(line.substring(i + 2)).toString();
        }
        out.addElement(line);
        start = end + 1;
      }
      String[] result = new String[out.size()];
      out.copyInto(result);
      return result;
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("TextRenderer: cannot read ").append(name).toString());
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    }
  }
}
