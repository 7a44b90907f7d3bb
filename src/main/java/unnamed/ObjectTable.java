/*
 * The game data's object table: data holds every field of every object the game's scripts build,
 * and index[obj] is where object obj's fields start in data, so field f of obj is
 * data[index[obj] + f] (the field offsets come from MenuTable.table). The game's data fills both;
 * the options menu reads its entries from them.
 */
package unnamed;

public class ObjectTable {
    public static int[] data;
    public static int[] index;
}
