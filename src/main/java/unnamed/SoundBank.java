/*
 * The store of installed game packages and their files, kept in the app's own storage (the
 * context's files dir), so that what was installed is found again after a restart.
 * Layout: games/<id>/info (int32 version, int32 extra, name as a Pascal string with 2-byte length
 * and 2-byte chars) and games/<id>/files/<name> for each file of the package; id -1 is the shared
 * store. A package's payload (what installGame is given after the package header) is a gzip
 * stream of entries: file name as a Pascal string with a 1-byte length and 1-byte chars, int32
 * little-endian size, then that many bytes; it ends at the end of the stream.
 * Names are looked up lowercased and without a leading "/". Files of the current project
 * (CLevel.levelId) that readFile has read are kept in memory until reset or a new install.
 * Named record stores (RecordStore) live in rms/ beside the games.
 */
package unnamed;

import android.content.Context;
import com.Lanberia.Moorhuhn.CLevel;
import com.Lanberia.Moorhuhn.Moorhuhn;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class SoundBank {
    private static final HashMap<String, byte[]> cache = new HashMap<String, byte[]>();

    /** A folder under the app's files dir, created when missing. */
    static File storageDir(String name) {
        Context context = Moorhuhn.appContext != null ? Moorhuhn.appContext : GameEngine.activity;
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    private static File gameDir(int id) {
        return new File(storageDir("games"), String.valueOf(id));
    }

    private static String normalize(String name) {
        name = name.toLowerCase();
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return name;
    }

    private static File gameFile(int id, String name) {
        return new File(new File(gameDir(id), "files"), normalize(name));
    }

    private static byte[] readAll(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = CLevel.readByteArray(in, data, 0, data.length);
            in.close();
            return read == data.length ? data : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Unpacks the payload and stores it as game id's files, replacing what was installed under
     * that id. Returns false, leaving the old install, when the payload cannot be read.
     */
    public static synchronized boolean installGame(int id, String name, int version, int extra, byte[] data, int offset, int length) {
        HashMap<String, byte[]> files = new HashMap<String, byte[]>();
        try {
            InputStream gz = new GZIPInputStream(new ByteArrayInputStream(data, offset, length));
            ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = gz.read(buffer)) > 0; ) {
                unpacked.write(buffer, 0, n);
            }
            gz.close();
            InputStream in = new ByteArrayInputStream(unpacked.toByteArray());
            while (true) {
                String fileName = CLevel.readPascalString(in, 1, 1);
                if (fileName.length() == 0) {
                    break;
                }
                int size = CLevel.readInt32LE(in);
                if (size < 0) {
                    return false;
                }
                byte[] content = new byte[size];
                if (CLevel.readByteArray(in, content, 0, size) != size) {
                    return false;
                }
                files.put(normalize(fileName), content);
            }
            File dir = gameDir(id);
            delete(dir);
            new File(dir, "files").mkdirs();
            for (String fileName : files.keySet()) {
                File file = gameFile(id, fileName);
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                out.write(files.get(fileName));
                out.close();
            }
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            CLevel.writeInt32(info, version);
            CLevel.writeInt32(info, extra);
            CLevel.writePascalString(info, name, 2, 2);
            FileOutputStream out = new FileOutputStream(new File(dir, "info"));
            out.write(info.toByteArray());
            out.close();
            cache.clear();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The installed game's name, "" when nothing is installed under id. */
    public static String getGameName(int id) {
        byte[] info = readAll(new File(gameDir(id), "info"));
        if (info == null) {
            return "";
        }
        String name = CLevel.readPascalString(new ByteArrayInputStream(info, 8, info.length - 8), 2, 2);
        return name == null ? "" : name;
    }

    /** The installed game's version, -1 when nothing is installed under id. */
    public static int getGameVersion(int id) {
        byte[] info = readAll(new File(gameDir(id), "info"));
        return info == null ? -1 : CLevel.readInt32LE(new ByteArrayInputStream(info));
    }

    /** Prefix of the record store names that belong to game id. */
    public static String getStoragePrefix(int id) {
        return "g" + id + "_";
    }

    /** A file of game id (-1: the shared store), or null. */
    public static synchronized byte[] readFile(int id, String name) {
        byte[] data = readAll(gameFile(id, name));
        if (data != null && id == CLevel.levelId) {
            cache.put(normalize(name), data);
        }
        return data;
    }

    public static synchronized boolean isCached(String name) {
        return cache.containsKey(normalize(name));
    }

    public static synchronized byte[] readCached(String name) {
        return cache.get(normalize(name));
    }

    /** Opens a file of the current project, or returns null. */
    public static InputStream openStream(String name) {
        try {
            return new FileInputStream(gameFile(CLevel.levelId, name));
        } catch (Exception e) {
            return null;
        }
    }

    /** Size of a file of the current project, 0 when it is missing. */
    public static int getSize(String name) {
        return getPackSize(CLevel.levelId, name);
    }

    /** A file of the package installed under id pack, or null. */
    public static byte[] getPackData(int pack, String name) {
        return readAll(gameFile(pack, name));
    }

    public static int getPackSize(int pack, String name) {
        File file = gameFile(pack, name);
        return file.isFile() ? (int) file.length() : 0;
    }

    /** Whether a record store of that name exists. */
    public static boolean exists(String name) {
        return new File(storageDir("rms"), name).isFile();
    }

    /** Deletes the named record store, or with removeStore false leaves it empty. */
    public static void clear(String name, boolean removeStore) {
        File file = new File(storageDir("rms"), name);
        if (removeStore) {
            file.delete();
        } else if (file.isFile()) {
            try {
                new FileOutputStream(file).close();
            } catch (Exception e) {
            }
        }
    }

    /** Forgets the files held in memory, so the next reads come from storage. */
    public static synchronized void reset() {
        cache.clear();
    }
}
