/**
 * Key codes per key bit: a code found in bitN maps to key bit (1 << N) (see GameScreen.keyMask).
 * Negative codes are the handset's navigation and soft keys, positive ones the digit keys.
 */
public final class KeyTables {
    // fire: '5', centre key, left soft key
    public static final short[] bit0 = {53, -5, -6};
    /**
     * Bit 1, mask 2: '*' (42) and '#' (35), the MIDP codes of those keys.
     */
    public static final short[] bit1 = {42, 35};
    // right soft key
    public static final short[] bit2 = {-7};
    // left, right, up, down: '4' '6' '2' '8' and the arrow keys
    public static final short[] bit3 = {52, -3};
    /**
     * Each direction pairs a digit with its arrow code, so either key sets the same bit: '6' (54)
     * and -4 both give bit 4, mask 16.
     */
    public static final short[] bit4 = {54, -4};
    public static final short[] bit5 = {50, -1};
    public static final short[] bit6 = {56, -2};
    // diagonals: '1' up-left, '3' up-right, '7' down-left, '9' down-right
    public static final short[] bit7 = {49};
    public static final short[] bit8 = {51};
    public static final short[] bit9 = {55};
    /**
     * '9' (57) is in the last table, bit 10, mask 1024.
     */
    public static final short[] bit10 = {57};
}
