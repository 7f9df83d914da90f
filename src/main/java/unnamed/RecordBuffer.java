/*
 * Gives subclasses one record-sized byte buffer with a DataInputStream over it, a stack of free
 * record ids, and size checks against the store. loadRecord, availableRecords and describe open
 * the store with lock() and close it with unlock() in a finally block, while holding a static lock
 * object shared by every instance. readRecord does neither and expects the caller to have the
 * store open already. Subclasses only supply getName, which names the logger and heads the
 * describe text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Reads fixed-size records from a record store into a shared buffer.
 */
public abstract class RecordBuffer {
   
   public final int recordSize;
   public final RecordStoreHelper store;
   public final int capacity;
   
   public final IndexStack index;
   public final DataInputStream reader;
   public final byte[] buffer;
   
   private final int indexSize;
   
   public final Logger log;
   public static final Object lock = new Object();
   
   public RecordBuffer(final RecordStoreHelper stored, RecordLog recordLog,
         final int recordSize, final int capacity, final int indexSize1,
         final int indexSize2) throws RecordStoreException {
      store = stored;
      this.recordSize = recordSize;
      indexSize = indexSize2;
      // The stored capacity is 256 bytes below the given one, and availableRecords measures room
      // against this reduced value.
      this.capacity = capacity - 256;
      
      index = new IndexStack(recordLog, indexSize1, indexSize);
      
      // Each read overwrites this one buffer, so the bytes of the previous record are gone once
      // the next record is loaded.
      buffer = new byte[this.recordSize];
      reader = new DataInputStream(new ByteArrayInputStream(buffer));
      
      log = Logger.create(getName());
   }
   
   /**
    * Returns how many more records fit, both under the capacity and in the
    * space still available in the store.
    */
   public final synchronized int availableRecords(
         final int numRecords, final int extraSpace)
         throws RecordStoreException {
      final int sz, szAvailable;
      synchronized (lock) {
         try {
            lock();
            sz = store.getSize();
            szAvailable = store.getSizeAvailable();
         } finally {
            unlock();
         }
      }
      final int remainCapacity = capacity - sz;
      // Besides extraSpace, 256 bytes plus 16 per requested record are held back from the store's
      // free space.
      final int remainSizeAvailable = szAvailable -
            (256 +
            (numRecords * 16)) - extraSpace;
      
      // Example: reduced capacity 10000 with the store at 6000 leaves 4000; free space 5000 for 10
      // records and no extra leaves 5000 - 256 - 160 = 4584; with 512-byte records that is 7 and 8
      // records, so 7 is returned. If either count is zero or negative, the result is 0.
      final int remainCapRecords = remainCapacity / recordSize;
      final int remainSzRecords = remainSizeAvailable / recordSize;
      
      final int remainRecords;
      if (remainCapRecords > 0) {
         if (remainSzRecords > 0) {
            remainRecords = Math.min(remainCapRecords, remainSzRecords);
         } else {
            remainRecords = 0;
         }
      } else {
         remainRecords = 0;
      }
      
      return remainRecords;
   }
   
   public final int[] newRecordIds(final int size, final int extraSpace)
         throws RecordStoreException {
      // Returns one slot per record that fits, up to size, each set to -2; asking for 10 with room
      // for 7 gives seven -2 entries, and with no room the shared empty array comes back.
      final int toLoad = Math.min(availableRecords(size, extraSpace), size);
      final int[] npos;
      if (toLoad > 0) {
         npos = new int[toLoad];
         for (int a = 0; a < npos.length; a++) {
            npos[a] = -2;
         }
         return npos;
      }
      return CanvasUtil.EMPTY_INTS;
   }
   
   public final int[] popFreeIds(final int amount)
         throws RecordStoreException {
      // Takes up to amount free ids and commits the change, whereas getRecordIndex below uses
      // popMany without committing.
      return index.popManyAndCommit(amount);
   }
   
   public final int[] getRecordIndex(final int amount) {
      return index.popMany(amount);
   }
   
   public final void loadRecord(final int record)
         throws RecordStoreNotOpenException, InvalidRecordIDException,
         RecordStoreException, IOException {
      synchronized (lock) {
         try {
            lock();
            readRecord(record);
         } finally {
            unlock();
         }
      }
   }
   
   public final void readRecord(final int record)
         throws RecordStoreNotOpenException, InvalidRecordIDException,
         RecordStoreException, IOException {
      store.readRecord(record, buffer, 0);
      // Resetting the reader after each read makes parsing start again at the start of the freshly
      // filled buffer.
      reader.reset();
   }
   
   public abstract String getName();
   
   public final void clearIndex() throws RecordStoreException {
      index.clear();
   }
   
   /**
    * Opens the store; a failure is logged and thrown as an ErrorBuilder with the original
    * exception as its cause.
    */
   public final void lock() throws ErrorBuilder {
      try {
         store.open();
      } catch (final RecordStoreException e) {
         throw ErrorBuilder.newExceptionWithCause(log, "ors", e);
      }
   }
   
   /**
    * Close errors are logged, not thrown, so a failure here cannot replace an exception already
    * leaving the try block that calls it.
    */
   public final void unlock() {
      try {
         store.close();
      } catch (final RecordStoreException e) {
         log.logError("scr", e);
      }
   }
   
   /**
    * Builds a multi-line text with the reduced capacity, the store's current size, free space and
    * record count (read while the store is open), and the length of the free-id stack.
    */
   public String describe() throws RecordStoreFullException,
         RecordStoreNotFoundException, RecordStoreException {
      final StringBuffer display = new StringBuffer();
      display.append(getName() + ": ");
      display.append("\n\tMx Sz: " + capacity);
      
      synchronized (lock) {
         try {
            lock();
            display.append("\n\tC Sz: " + store.getSize());
            display.append("\n\tSz Av: " + store.getSizeAvailable());
            display.append("\n\t# Rs: " + store.getNumRecords());
         } finally {
            unlock();
         }
      }
      
      display.append("\n\tF LS: " + index.data.length);
      return display.toString();
   }
   
}
