/*
 * Plain stand-in for the script interpreter: no line of the code says how script bytes are
 * executed. It holds the loaded script bytes (scriptData, which bytes and packData, the tables the
 * readers use, take over on resetAll) and the object pool (objects, objectCount, ids, flags and
 * sprites), and updateAll steps each object's tick count without interpreting any script opcode.
 */
package unnamed;

import com.Lanberia.Moorhuhn.CLevel;

public class GameData {

    public static byte[] bytes;
    public static byte[] packData;
    public static byte[] scriptData;
    public static GameData[] objects = new GameData[0];
    public static int objectCount;
    public static short[] objectIds;
    public static int[] objectFlags;
    public static int nextObjectId;
    public static Sprite2[] sprites;
    public static int spriteCount;
    /** The object being stepped, null between frames. */
    public static GameData active;
    public static Downloader loader;
    public static boolean loading;

    public int script;
    public short id;
    /** Object this one follows, -1 for none. */
    public int target = -1;
    public int ticks;

    public GameData(int script, short id) {
        this.script = script;
        this.id = id;
    }

    public static void initObject(int index, int script) {
        objects[index].script = script;
        objects[index].target = -1;
        objects[index].ticks = 0;
    }

    /** Restarts every object on the scripts loaded last. */
    public static void resetAll() {
        bytes = scriptData;
        packData = scriptData;
        active = null;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                initObject(i, objects[i].script);
            }
        }
    }

    public static void updateAll() {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                active = objects[i];
                active.ticks++;
            }
        }
        active = null;
    }

    /** Drops the scripts and every object but object 0. */
    public static void reset() {
        bytes = null;
        packData = null;
        scriptData = null;
        objects = new GameData[1];
        objects[0] = new GameData(0, (short) 0);
        objectCount = 1;
        active = null;
    }

    /** Loads the scripts of level 0 again, for a new project. */
    public static void reload() {
        CLevel.loadScripts(0, 0);
        resetAll();
    }
}
