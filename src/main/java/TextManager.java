/*
 * Holds every language's texts and draws them with bitmap fonts. parseHeader must run first: it
 * reads all header texts and the id-to-group table and sizes texts. loadGroup and selectLanguage
 * then fill texts from one resource per group and language, and getText copies a text into a
 * reusable GameText. parseHeader, putGroup and readChars share the static read cursor pos, so
 * these reads must not interleave. Drawing needs setGraphics and setFont first; textWidth and
 * buildLayout measure with the font's advances, and drawText and drawLayout copy each glyph's
 * column of the strip to the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Languages, texts and bitmap fonts (formats in docs/FORMATS.md, "Texts and fonts").
 * Every text has a global id. Ids below headerTexts are the header texts of each language (0 the
 * two-letter code, 1 the language name, 2 the loading caption), always in memory. Every other id
 * belongs to one group, loaded and freed as a whole for the current language. An id that is not
 * in memory gives the empty text, never null, and every method takes a null GameText as empty.
 */
public final class TextManager {
    static MIDlet midlet;
    static Graphics graphics;
    // [language][header text id]
    static char[][][] header;
    /**
     * Header texts per language; it is also the bound that sends ids to header rather than texts.
     */
    static int headerTexts;
    // Group of each text id (0 = header text or no text) and the texts of the loaded groups.
    static byte[] groups;
    /**
     * Indexed by global id and as long as groups; an entry stays null until its group is loaded
     * and goes back to null when the group is freed.
     */
    static char[][] texts;
    /**
     * One flag for each value a group byte can take, 0 to 255.
     */
    static final boolean[] loaded = new boolean[256];
    static int language;
    private static final char[] EMPTY = new char[0];
    // Current font: handle, glyph strip, metrics (.rff) and each glyph's x in the strip.
    static Object font;
    static Image fontImage;
    static byte[] fontData;
    /**
     * fontX[i] is the x of glyph i in the strip, built by createFont as a running sum of advances.
     */
    static short[] fontX;
    /**
     * Read cursor into the byte array being parsed, advanced by readChars.
     */
    private static int pos;

    public static final void setMidlet(MIDlet m) {
        midlet = m;
    }

    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    // Reads the language header and returns the number of languages.
    public static final int parseHeader(byte[] hdr) {
        // Layout: u8 language count, u8 header texts per language, every header text of language
        // 0, then of language 1 and so on, then a u16 id count and one group byte per id.
        int n = hdr[0];
        headerTexts = hdr[1];
        header = new char[n][headerTexts][];
        pos = 2;
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < headerTexts; k++) {
                header[i][k] = readChars(hdr);
            }
        }
        // Big-endian u16 read at the current cursor, after all header texts; e.g. bytes 0x01 0x2C
        // give 300 ids.
        groups = new byte[(hdr[pos] & 255) << 8 | hdr[pos + 1] & 255];
        System.arraycopy(hdr, pos + 2, groups, 0, groups.length);
        // All null here, so every non-header id gives the empty text until its group is loaded.
        texts = new char[groups.length][];
        return n;
    }

    // A valid saved language is kept. Otherwise -1 - d is returned, d being the language whose
    // code starts the device locale ("de-DE" gives de), or else language 0.
    public static final int loadSavedIndex(int saved) {
        if (saved >= 0 && saved < header.length) {
            return saved;
        }
        // Only reached without a usable saved index. The locale is lowered before comparing, so
        // only a code stored in lower case can match.
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < header.length; i++) {
            if (locale.toLowerCase().startsWith(code(i))) {
                // With code "de" at index 1 and locale "de-DE" the result is -2; the caller gets
                // the index back as -1 - r.
                return -1 - i;
            }
        }
        // Same as -1 - 0: the fallback is language 0, still marked as not saved.
        return -1;
    }

    // Makes lang current and loads every loaded group again in that language.
    public static final void selectLanguage(int lang) {
        language = lang;
        // Groups that are loaded stay loaded and are read again under the new code; groups that
        // are not loaded are left alone.
        for (int g = 0; g < 256; g++) {
            if (loaded[g]) {
                // groupName builds the resource name from code and group; code "de" and group 24
                // give "txt_de_24".
                putGroup(g, GameScreen.readBytesByName(groupName(lang, g)));
            }
        }
    }

    public static final int getLanguage() {
        return language;
    }

    // Header text id of language lang, e.g. its code (0), copied into out or a new text.
    public static final GameText readText(int lang, int id, GameText out) {
        // Any other id gives the empty text.
        return copy(id >= 0 && id < headerTexts ? header[lang][id] : null, out);
    }

    // Loads group g for the current language. Not counted: one unloadGroup frees it.
    public static final void loadGroup(int g) {
        // A second load of a loaded group is a no-op, so the group is not read twice.
        if (!loaded[g]) {
            loaded[g] = true;
            putGroup(g, GameScreen.readBytesByName(groupName(language, g)));
        }
    }

    public static final void unloadGroup(int g) {
        if (loaded[g]) {
            loaded[g] = false;
            putGroup(g, null);
        }
    }

    public static final boolean isGroupLoaded(int g) {
        return loaded[g];
    }

    // Text id in the current language, copied into out or a new text; the empty text if the id
    // is unknown or its group is not loaded.
    public static final GameText getText(int id, GameText out) {
        char[] c = null;
        // Ids below headerTexts come from header, so they work before any group is loaded; other
        // ids read texts and stay empty until their group is in memory.
        if (id >= 0 && id < texts.length) {
            c = id < headerTexts ? header[language][id] : texts[id];
        }
        return copy(c, out);
    }

    private static final String groupName(int lang, int g) {
        return "txt_" + code(lang) + "_" + g;
    }

    // Stores the texts of group g from its resource, in id order; null data frees them.
    static final void putGroup(int g, byte[] data) {
        // The cursor restarts for each resource. The data holds the group's texts back to back in
        // ascending id order, e.g. with groups {0, 2, 1, 2} group 2's data is the text of id 1,
        // then of id 3.
        pos = 0;
        for (int id = 0; id < groups.length; id++) {
            if ((groups[id] & 255) == g) {
                // Ids of other groups are not touched, so loading or freeing one group keeps the
                // others.
                texts[id] = data == null ? null : readChars(data);
            }
        }
    }

    // u16 length, then one byte per char (ISO-8859-1).
    private static final char[] readChars(byte[] d) {
        // Example: bytes 0x00 0x03 'a' 'b' 'c' give "abc" and move pos by 5, to the next length.
        char[] c = new char[(d[pos] & 255) << 8 | d[pos + 1] & 255];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (d[pos + 2 + i] & 255);
        }
        pos += 2 + c.length;
        return c;
    }

    private static final String code(int lang) {
        return new String(header[lang][0]);
    }

    private static final GameText copy(char[] c, GameText out) {
        if (c == null) {
            c = EMPTY;
        }
        if (out == null) {
            out = new GameText();
        }
        // The array only grows. When it is reused, chars past out.length keep old characters,
        // which length hides.
        if (out.chars.length < c.length) {
            out.chars = new char[c.length];
        }
        System.arraycopy(c, 0, out.chars, 0, out.length = c.length);
        return out;
    }

    // A font is its glyph strip (one row, glyph i at the sum of the advances before it) and its
    // metrics: u8 first char, u8 count, u8 height, count x u8 advance.
    public static final Object createFont(Image img, byte[] data) {
        // Only data[1], the glyph count, sizes x; the first char and height are read later from
        // data by glyph and fontHeight.
        short[] x = new short[data[1] & 255];
        for (int i = 1; i < x.length; i++) {
            // The advance of glyph i - 1 is at data[3 + i - 1], which is data[2 + i]. Example:
            // advances 5, 6, 4 give x = {0, 5, 11}.
            x[i] = (short) (x[i - 1] + (data[2 + i] & 255));
        }
        // The order img, data, x is the one setFont unpacks, so the two must change together.
        return new Object[]{img, data, x};
    }

    public static final void setFont(Object f) {
        font = f;
        fontImage = (Image) ((Object[]) f)[0];
        fontData = (byte[]) ((Object[]) f)[1];
        fontX = (short[]) ((Object[]) f)[2];
    }

    public static final Object getFont() {
        return font;
    }

    public static final int fontHeight() {
        return fontData[2] & 255;
    }

    // Glyph index of c in the current font, -1 if the font lacks it (then it has no width).
    private static final int glyph(char c) {
        // Example: first char 32 and count 95 map chars 32 to 126 onto glyphs 0 to 94; any other
        // char gives -1.
        int i = c - (fontData[0] & 255);
        return i >= 0 && i < (fontData[1] & 255) ? i : -1;
    }

    private static final int charWidth(char c) {
        int i = glyph(c);
        return i < 0 ? 0 : fontData[3 + i] & 255;
    }

    private static final int width(char[] c, int from, int to) {
        int w = 0;
        while (from < to) {
            w += charWidth(c[from++]);
        }
        return w;
    }

    public static final int textWidth(GameText t) {
        return t == null ? 0 : width(t.chars, 0, t.length);
    }

    // One line at (x,y). Anchors are Graphics constants; BASELINE counts as the line's bottom,
    // no horizontal bit means LEFT and no vertical bit TOP.
    public static final void drawText(GameText t, int x, int y, int anchor) {
        if (t != null) {
            drawChars(t.chars, 0, t.length, x, y, anchor);
        }
    }

    private static final void drawChars(char[] c, int from, int to, int x, int y, int anchor) {
        int h = fontHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring subtracts half the width rounded down: a 31-px line drawn at x 64 starts at
            // 49.
            x -= width(c, from, to) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(c, from, to);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER moves up by half the font height, BOTTOM or BASELINE by all of it, e.g. 6 or
            // 12 for a 12-px font.
            y -= h >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        for (; from < to; from++) {
            int w = charWidth(c[from]);
            // A char with no glyph has width 0, so it is skipped and does not move x.
            if (w > 0) {
                // The anchor is already applied to x and y, so each glyph is copied at its
                // top-left corner, w wide and the full font height tall.
                graphics.drawRegion(fontImage, fontX[glyph(c[from])], 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
        }
    }

    /**
     * Word-wraps t into lines of at most maxWidth pixels in the current font. breakChar ends a
     * line and is not drawn; spaces at a wrap are dropped; a word wider than maxWidth is cut.
     * Result: [0] = line count n, line k (1..n) = chars [r[2k-1], r[2k]). reuse is filled if big
     * enough. Example: "aa bb cc" in 10-px glyphs at width 50 gives {2, 0,5, 6,8}.
     */
    public static final short[] buildLayout(GameText t, short[] reuse, int maxWidth, short breakChar) {
        int len = t == null ? 0 : t.length;
        // Each line takes at least one char (a text char or a break char), so a text of len chars
        // has at most len lines and needs 2 * len + 1 shorts. An empty or null text gives just
        // r[0] = 0.
        short[] r = reuse != null && reuse.length > 2 * len ? reuse : new short[2 * len + 1];
        int n = 0;
        for (int s = 0; s < len; ) {
            char[] c = t.chars;
            int e = s, w = 0, cut = -1;
            while (e < len && c[e] != breakChar) {
                if (c[e] == ' ') {
                    cut = e;
                }
                // The e > s test takes the first char of a line even when it alone is wider than
                // maxWidth, so every line moves s forward and the loop ends.
                if ((w += charWidth(c[e])) > maxWidth && e > s) {
                    break;
                }
                e++;
            }
            // By default the next line starts past e, which skips a break char.
            int next = e + 1;
            if (e < len && c[e] != breakChar) {
                // Too wide: wrap at the last space, or cut the word where it overflows.
                if (cut > s) {
                    next = (e = cut) + 1;
                } else {
                    // No space to wrap at: the word is cut and the overflowing char starts the
                    // next line. Example: "abcdef" in 10-px glyphs at width 25 gives lines "ab",
                    // "cd", "ef".
                    next = e;
                }
            }
            // Trailing spaces are dropped from the line, e.g. "aa " gives chars [0, 2).
            while (e > s && c[e - 1] == ' ') {
                e--;
            }
            r[++n * 2 - 1] = (short) s;
            r[n * 2] = (short) e;
            s = next;
        }
        r[0] = (short) n;
        return r;
    }

    public static final void drawLayout(GameText t, short[] layout, int first, int last, int x, int y, int anchor) {
        // Integer.MAX_VALUE puts no limit on the characters drawn.
        drawLayout(t, layout, first, last, x, y, anchor, Integer.MAX_VALUE);
    }

    /**
     * Draws lines first..last (1-based) of a layout, one font height apart. The horizontal anchor
     * applies to each line, the vertical one to the whole block. At most maxChars characters are
     * drawn in all (a text revealed letter by letter).
     */
    public static final void drawLayout(GameText t, short[] layout, int first, int last, int x, int y, int anchor,
            int maxChars) {
        if (t == null) {
            return;
        }
        int h = fontHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // The block is one font height per line: 3 lines of a 12-px font centred at y 80 start
            // at 62.
            y -= (last - first + 1) * h >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= (last - first + 1) * h;
        }
        for (int k = first; k <= last && maxChars > 0; k++, y += h) {
            int s = layout[2 * k - 1];
            int e = Math.min(layout[2 * k], s + maxChars);
            maxChars -= e - s;
            // Vertical bits are masked off, so drawChars takes y as each line's top.
            drawChars(t.chars, s, e, x, y, anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
        }
    }
}
