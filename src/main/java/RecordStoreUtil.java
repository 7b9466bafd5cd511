import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Opens record stores and reads records for the save slots.
 */
final class RecordStoreUtil {
    /** Opens the named store, creating an empty one when it does not exist yet. */
    public static RecordStore openStore(String name) throws RecordStoreException {
        return RecordStore.openRecordStore(name, true);
    }

    public static byte[] readRecord(RecordStore store, int recordId) throws RecordStoreException {
        return store.getRecord(recordId);
    }
}
