/*
 * Builds a small header, a text group and a font in memory and checks TextManager's lookups,
 * language switching, saved-language choice, text widths and line wrapping against them. setUp
 * rewrites TextManager's static state before each test: it clears the loaded groups, parses a
 * two-language header, selects language 0 and installs a font with known glyph widths. The wrap
 * cases are sized against that font, where most characters are 10 px wide and 'i' is 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Rules of TextManager on data built here: lookup, fallback, languages, metrics, wrapping. */
public class TextManagerTest {

    // u16 length + ISO-8859-1 bytes, as in hdr and the group resources.
    private static void text(ByteArrayOutputStream out, String s) {
        // High byte, then low byte; write keeps only the low 8 bits of each int, so only
        // ISO-8859-1 characters survive.
        out.write(s.length() >> 8);
        out.write(s.length());
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    // Two languages with 3 header texts each; ids 3 and 5 are in group 1, id 4 in group 2.
    @Before
    public void setUp() {
        // the game started by other tests leaves its groups loaded
        java.util.Arrays.fill(TextManager.loaded, false);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        // Language count, then texts per language, then each language's texts in order: code,
        // name, loading caption.
        h.write(2);
        h.write(3);
        String[] header = {"en", "English", "T2 loading", "de", "Deutsch", "T2 laden"};
        for (int i = 0; i < header.length; i++) {
            text(h, header[i]);
        }
        // A u16 count of 6, then one group byte per id: ids 0..2 in group 0, 3 and 5 in group 1, 4
        // in group 2. Ids 0..2 resolve to the header texts, as get(0) and get(1) show.
        h.write(0);
        h.write(6);
        h.write(new byte[]{0, 0, 0, 1, 2, 1}, 0, 6);
        assertEquals(2, TextManager.parseHeader(h.toByteArray()));
        TextManager.selectLanguage(0);
        // 10-px glyphs for ' '..'~', except 'i' 4 px
        byte[] rff = new byte[3 + 95];
        // First character 32, 95 characters, line height 12, then one width byte per character.
        rff[0] = 32;
        rff[1] = 95;
        rff[2] = 12;
        for (int i = 3; i < rff.length; i++) {
            rff[i] = 10;
        }
        rff[3 + 'i' - 32] = 4;
        // createFont gets no image here; only the metrics matter for widths and layout.
        TextManager.setFont(TextManager.createFont(null, rff));
    }

    private static String get(int id) {
        return TextManager.getText(id, null).toString();
    }

    @Test
    public void groupTextsAreFoundAndMissingIdsGiveTheEmptyText() {
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        text(g, "T3 caption");
        text(g, "T5 caption");
        TextManager.putGroup(1, g.toByteArray());
        assertEquals("T3 caption", get(3));
        assertEquals("T5 caption", get(5));
        // id 4 is in group 2 (not loaded), 6 and -1 are unknown: empty, never null
        assertEquals("", get(4));
        assertEquals("", get(6));
        GameText reuse = new GameText("old");
        // The passed text is cleared and returned, not replaced.
        assertSame(reuse, TextManager.getText(-1, reuse));
        assertEquals(0, reuse.length());
        // substring on an empty text gives an empty text rather than failing.
        assertEquals("", TextManager.getText(99, null).substring(0, 2).toString());
        // Putting null unloads group 1, so its ids read as empty again.
        TextManager.putGroup(1, null);
        assertEquals("", get(3));
    }

    @Test
    public void switchingLanguageSwitchesTheTexts() {
        assertEquals("English", get(1));
        TextManager.selectLanguage(1);
        assertEquals(1, TextManager.getLanguage());
        assertEquals("Deutsch", get(1));
        assertEquals("de", get(0));
        // readText reads any language, and fills the given text in place
        GameText caption = new GameText();
        TextManager.readText(0, 2, caption);
        assertEquals("T2 loading", caption.toString());
        assertEquals("en", TextManager.readText(0, 0, null).substring(0, 2).toString());
    }

    @Test
    public void savedLanguageOrDeviceLocale() {
        // A saved index within the two languages is used as is; otherwise the answer depends on
        // whether a device locale is set.
        assertEquals(1, TextManager.loadSavedIndex(1));
        System.setProperty("microedition.locale", "de-DE");
        try {
            assertEquals(-2, TextManager.loadSavedIndex(-1));
            assertEquals(-2, TextManager.loadSavedIndex(5));
        } finally {
            System.clearProperty("microedition.locale");
        }
        assertEquals(-1, TextManager.loadSavedIndex(-1));
    }

    @Test
    public void widthComesFromTheMetrics() {
        assertEquals(12, TextManager.fontHeight());
        // 'H' is 10, 'i' 4, the space 10, and 'i' 4 again.
        assertEquals(10 + 4 + 10 + 4, TextManager.textWidth(new GameText("Hi i")));
        // a char outside the font has no width; a null text measures 0
        assertEquals(10, TextManager.textWidth(new GameText("A\u00e9")));
        assertEquals(0, TextManager.textWidth(null));
    }

    private static String lines(String s, int width) {
        GameText t = new GameText(s);
        short[] r = TextManager.buildLayout(t, null, width, (short) '|');
        StringBuffer b = new StringBuffer();
        // r[0] is the line count; line k runs from r[2k-1] to r[2k], end excluded.
        for (int k = 1; k <= r[0]; k++) {
            b.append('[').append(t.substring(r[2 * k - 1], r[2 * k])).append(']');
        }
        return b.toString();
    }

    @Test
    public void layoutWrapsAtSpacesWithinTheWidth() {
        short[] reuse = new short[20];
        short[] r = TextManager.buildLayout(new GameText("aa bb cc"), reuse, 50, (short) '|');
        assertSame(reuse, r);
        // Width 50 fits "aa bb" exactly (5 chars x 10 px); the space at index 5 is dropped, so
        // "cc" starts at 6.
        assertEquals("2 0 5 6 8", r[0] + " " + r[1] + " " + r[2] + " " + r[3] + " " + r[4]);
        assertEquals("[aa bb][cc]", lines("aa bb cc", 50));
        // At 49 px even "aa bb" no longer fits, so every word gets its own line.
        assertEquals("[aa][bb][cc]", lines("aa bb cc", 49));
        // a space at the edge is dropped, the break char forces a line, a long word is cut
        assertEquals("[aaaaa][b]", lines("aaaaa b", 50));
        // Two break chars in a row give an empty line between a and b.
        assertEquals("[a][][b c]", lines("a||b c", 50));
        // At 30 px a word with no space is cut every 3 chars.
        assertEquals("[abc][def][g]", lines("abcdefg", 30));
        assertEquals(0, TextManager.buildLayout(null, null, 50, (short) '|')[0]);
    }
}
