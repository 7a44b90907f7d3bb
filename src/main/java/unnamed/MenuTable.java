/*
 * The menu's text tables: the texts that negative text indices address (entry n serves index -n)
 * with their measured widths, block heights and format flags, which CLevel.setLineMetrics fills
 * and drawFormattedText reads; each text keeps its closing '|'. Also the menu's data bytes that
 * getTileIndex reads while hasSprites is set.
 */
package unnamed;

public class MenuTable {
    /** Text of each entry including its closing '|'; null while unset. */
    public static char[][] texts;
    /** Measured width per entry; -1 asks for a new measurement. */
    public static short[] widths;
    public static short[] heights;
    public static byte[] flags;
    /** Data bytes of the menu, read by offset. */
    public static byte[] data;

    static {
        reset();
    }

    /** Empties the tables; the 500 entries match CLevel's local text tables. */
    public static void reset() {
        texts = new char[500][];
        widths = new short[500];
        heights = new short[500];
        flags = new byte[500];
        java.util.Arrays.fill(widths, (short) -1);
        data = null;
    }

    /** Text of entry index without its closing '|', or "" when the entry is unset. */
    public static String getText(int index) {
        if (index >= texts.length || texts[index] == null) {
            return "";
        }
        char[] text = texts[index];
        int length = text.length > 0 && text[text.length - 1] == '|' ? text.length - 1 : text.length;
        return new String(text, 0, length);
    }

    /** Stores text (which ends with '|') as entry index, growing the tables when needed. */
    public static void setText(int index, String text) {
        if (index >= texts.length) {
            int size = Math.max(index + 1, texts.length * 2);
            texts = java.util.Arrays.copyOf(texts, size);
            int old = widths.length;
            widths = java.util.Arrays.copyOf(widths, size);
            java.util.Arrays.fill(widths, old, size, (short) -1);
            heights = java.util.Arrays.copyOf(heights, size);
            flags = java.util.Arrays.copyOf(flags, size);
        }
        texts[index] = text.toCharArray();
        widths[index] = -1;
    }

    /** Byte index of the menu data table that starts at offset. */
    public static byte readDataByte(int offset, int index) {
        return data[offset + index];
    }

    /**
     * Per-frame menu step in the editor: entries whose text was replaced since the last frame
     * keep width -1 and are measured again when next drawn, so nothing else is due here.
     */
    public static void update() {
    }

    // The options menu is read from the game's object table (ObjectTable): table[f] is the offset
    // of field f within an object, except table[86], the place of the top-level menu object
    // itself. Fields used: 84 item array, 85 item count, 87 menu, 88 name, 89 icon, 90 item id,
    // 14 a name's text index, 0..6 an icon's first image, image count, layer bits, size and origin.
    public static int[] table = new int[0];

    /** Element i of the array object arr in the object table. */
    public static int getEntry(int arr, int i) {
        return ObjectTable.data[ObjectTable.index[arr] + i];
    }

    /** The text of a text index: negative ones address this table's texts, others the level's. */
    public static String readString(int textIndex) {
        return com.Lanberia.Moorhuhn.CLevel.getString(textIndex);
    }

    /** Hands the id of the chosen options-menu item to the game. */
    public static void selectItem(int id) {
        com.Lanberia.Moorhuhn.CLevel.selectedItem = id;
    }
}
