/*
 * Wraps one MIDP RecordStore, named at construction, and passes reads, overwrites, appends and
 * size queries straight to it. The store field is null until open() runs, so open() must come
 * before every other method, and close() ends that use.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {
    
    private final String recordStoreName;
    
    /**
     * Assigned only by open(); every other method works on whatever store that call returned.
     */
    private RecordStore store;
    
    public RecordStoreHelper(final String recordStoreName) {
        this.recordStoreName = recordStoreName;
    }
    
    public final int getSize() throws RecordStoreException {
        return store.getSize();
    }
    
    public final int getSizeAvailable() throws RecordStoreException {
        return store.getSizeAvailable();
    }
    
    /**
     * Copies the record's bytes into buffer from offset and returns how many were copied; a buffer
     * that is too small makes the store throw.
     */
    public final int readRecord(final int recordId, final byte[] buffer, 
            final int offset) throws RecordStoreNotOpenException, 
                InvalidRecordIDException, RecordStoreException{
        return store.getRecord(recordId, buffer, offset);
    }

    public final int getNumRecords() throws RecordStoreNotOpenException {
        return store.getNumRecords();
    }

    public final void open() 
      throws RecordStoreFullException, 
          RecordStoreNotFoundException, RecordStoreException {
        // Passing true creates the store when none exists under this name.
        store = RecordStore.openRecordStore(recordStoreName, true);
    }

    public final void close() 
      throws RecordStoreNotOpenException,
        RecordStoreException {
        store.closeRecordStore();
    }

    public final void writeRecord(final int recordId, final byte[] data, 
            final int offset, final int len)
        throws RecordStoreNotOpenException, InvalidRecordIDException, 
        RecordStoreFullException, RecordStoreException {
        // Replaces the existing record's whole content with len bytes of data from offset.
        store.setRecord(recordId, data, offset, len);
    }

    public final int addRecord(final byte[] data, final int offset, 
            final int len) throws RecordStoreNotOpenException,
        RecordStoreFullException, RecordStoreException {
        // Returns the new record's id, which readRecord and writeRecord take later.
        return store.addRecord(data, offset, len);
    }
}
