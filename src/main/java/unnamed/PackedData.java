/*
 * Reads the little-endian tables of GameData.packData, the source that readTableShort and
 * readTableByte use while usePackedData is set, in the same form as they read GameData.bytes.
 */
package unnamed;

public class PackedData {
    /** The byte at base + index, signed. */
    public static int readByte(int base, int index) {
        return GameData.packData[base + index];
    }

    /** Entry index of the table of 16-bit entries at tableOffset: low byte, then signed high byte. */
    public static int readShort(int tableOffset, int index) {
        int pos = tableOffset + index * 2;
        return GameData.packData[pos + 1] << 8 | GameData.packData[pos] & 0xff;
    }
}
