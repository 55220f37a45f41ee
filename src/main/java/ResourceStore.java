import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record store and resource helper. Each record call opens the store, does its work and closes it
 * again; a failure is swallowed, so no checked exception reaches the callers.
 */
public class ResourceStore {

    public static boolean hasRecord(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores yet.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    // Adds a record, creating the store when it is missing.
    public static void createRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void writeRecord(String name, int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // id must already exist in the store, otherwise nothing is written.
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static byte[] readRecord(String name, int id) {
        try {
            // Opening with create on means reading a missing store creates it empty; getRecord
            // then throws and null is returned.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Big-endian, the inverse of bytesToInt.
    public static byte[] intToBytes(int value) {
        // For example 700 gives 0, 0, 2, (byte) 0xBC.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // Each byte is masked to 0-255 first, so a negative byte does not fill the higher bits
        // with ones.
        return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | (b3 & 255);
    }

    public static DataInputStream openResource(String path) {
        return new DataInputStream(ResourceStore.class.getResourceAsStream(path));
    }
}
