/*
 * A named store of numbered records (ids from 1), kept as a file in the app's own storage
 * (rms/<name> under the context's files dir): int32 count, then for each record an int32 length
 * and its bytes; an empty file holds no records. Each change is written at once.
 */
package unnamed;

import com.Lanberia.Moorhuhn.CLevel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordStore {
    private final File file;
    private Vector<byte[]> records;

    private RecordStore(File file) {
        this.file = file;
    }

    /** Opens the named store; a missing one is created when create is set, else this throws. */
    public static RecordStore open(String name, boolean create) throws IOException {
        File file = new File(SoundBank.storageDir("rms"), name);
        if (!file.isFile()) {
            if (!create) {
                throw new FileNotFoundException(name);
            }
            new FileOutputStream(file).close();
        }
        return new RecordStore(file);
    }

    /** Reads the records from storage. */
    public void load() throws IOException {
        FileInputStream in = new FileInputStream(file);
        byte[] data = new byte[(int) file.length()];
        CLevel.readByteArray(in, data, 0, data.length);
        in.close();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        records = new Vector<byte[]>();
        int count = data.length == 0 ? 0 : CLevel.readInt32LE(stream);
        for (int i = 0; i < count; i++) {
            byte[] record = new byte[CLevel.readInt32LE(stream)];
            if (CLevel.readByteArray(stream, record, 0, record.length) != record.length) {
                throw new IOException("record store " + file.getName() + " is cut short");
            }
            records.add(record);
        }
    }

    private Vector<byte[]> records() throws IOException {
        if (records == null) {
            load();
        }
        return records;
    }

    private void save() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CLevel.writeInt32(out, records.size());
        for (byte[] record : records) {
            CLevel.writeInt32(out, record.length);
            out.write(record);
        }
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(out.toByteArray());
        stream.close();
    }

    /** A copy of record id; an id that does not exist throws. */
    public byte[] getRecord(int id) throws IOException {
        if (id < 1 || id > records().size()) {
            throw new IOException("no record " + id);
        }
        return records.get(id - 1).clone();
    }

    public int getRecordCount() throws IOException {
        return records().size();
    }

    /** Replaces record id with length bytes of data from offset; an id that does not exist throws. */
    public void setRecord(int id, byte[] data, int offset, int length) throws IOException {
        if (id < 1 || id > records().size()) {
            throw new IOException("no record " + id);
        }
        byte[] record = new byte[length];
        System.arraycopy(data, offset, record, 0, length);
        records.set(id - 1, record);
        save();
    }

    /** Appends a record and returns its id. */
    public int addRecord(byte[] data, int offset, int length) throws IOException {
        byte[] record = new byte[length];
        System.arraycopy(data, offset, record, 0, length);
        records().add(record);
        save();
        return records.size();
    }

    /** Drops the records held in memory; they stay in storage. */
    public void close() {
        records = null;
    }
}
