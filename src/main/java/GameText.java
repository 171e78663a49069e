/**
 * A text of the game: the characters of one string, reused in place by TextManager so that
 * fetching a text every frame allocates nothing.
 */
public final class GameText {
    /**
     * Only chars[0, length) holds the text: TextManager.copy can leave a longer array from an
     * earlier text, so every read here is bounded by length.
     */
    char[] chars;
    int length;

    public GameText() {
        chars = new char[0];
    }

    // A null string (e.g. a missing app property) gives the empty text.
    public GameText(String s) {
        chars = s == null ? new char[0] : s.toCharArray();
        length = chars.length;
    }

    // The bounds are clamped, so a text shorter than asked gives a shorter result, not an error.
    public final GameText substring(int begin, int end) {
        GameText t = new GameText();
        // Example: with length 5, substring(3, 9) clamps end to 5 and gives 2 chars; substring(-2,
        // 1) clamps begin to 0; substring(4, 2) gives begin 2 and the empty text.
        end = Math.min(end, length);
        begin = Math.min(Math.max(begin, 0), end);
        t.chars = new char[end - begin];
        System.arraycopy(chars, begin, t.chars, 0, t.length = end - begin);
        return t;
    }

    public final int length() {
        return length;
    }

    public final String toString() {
        // Built from length, so any spare tail of a reused array is left out.
        return new String(chars, 0, length);
    }
}
