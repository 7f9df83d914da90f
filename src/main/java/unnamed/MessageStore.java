/*
 * Keeps outgoing message packets in fixed 2048-byte records of a record store so they can be sent
 * later. addMessage frames a packet as a 2-byte length followed by the bytes, pads the frame to
 * 2048 bytes and writes it to a new or freed record. popMessage returns the first record not
 * listed in the index and commits that record to the index, so each stored packet is handed out
 * once. A fresh store is seeded with two zero-filled records whose ids go into the index. Store
 * access is guarded by the instance lock plus the static lock in RecordBuffer.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

// Each record holds a 2-byte length and the message bytes, padded to 2048 bytes.
public final class MessageStore extends RecordBuffer
{
    /**
     * The id width given to super comes from n / 2048, the number of whole records that fit in n
     * bytes; for n = 65536 that is 32.
     */
    public MessageStore(final RecordStoreHelper recordStoreHelper, final RecordLog recordLog, final int n) throws RecordStoreException {
        super(recordStoreHelper, recordLog, 2048, n, 6, CanvasUtil.bytesNeededFor(n / 2048));
        // Seeding happens only when the index is empty and the store holds no records. The index
        // is saved in finally even if adding a record fails.
        if (this.index.matchCount == 0) {
            try {
                this.lock();
                if (this.store.getNumRecords() == 0) {
                    final byte[] value = new byte[2048];
                    for (int i = 0; i < value.length; ++i) {
                        value[i] = 0;
                    }
                    for (int j = 0; j < 2; ++j) {
                        final int addRecord = this.store.addRecord(value, 0, 2048);
                        this.index.push(addRecord);
                    }
                }
            }
            catch (RecordStoreException ex) {
                this.log.logError("i", ex);
                throw ex;
            }
            finally {
                this.unlock();
                this.index.save();
            }
        }
    }
    
    public final synchronized byte[] popMessage() {
        // Returns null without opening the store while the index holds exactly two ids, the count
        // the constructor seeds.
        if (this.index.matchCount == 2) {
            return null;
        }
        synchronized (RecordBuffer.lock) {
            try {
                this.lock();
                final int numRecords = this.store.getNumRecords();
                for (int i = 0; i < numRecords; ++i) {
                    // Record ids start at 1, so loop index i maps to record i + 1.
                    final int n = i + 1;
                    if (!this.index.contains(n)) {
                        this.readRecord(n);
                        // The record is committed to the index before its length is decoded, so it
                        // is not returned again even if decoding then fails.
                        this.index.pushAndCommit(n);
                        // The first two bytes hold the length and the packet starts at offset 2; a
                        // 300-byte packet is copied from buffer[2] through buffer[301].
                        final byte[] array = new byte[this.reader.readShort()];
                        System.arraycopy(this.buffer, 2, array, 0, array.length);
                        return array;
                    }
                }
                return null;
            }
            catch (Exception ex) {
                throw ErrorBuilder.newExceptionWithCause(this.log, "gnum", ex);
            }
            finally {
                
                this.unlock();
            }
        }
    }
    
    /**
     * The 2-byte length prefix leaves room for at most 2046 packet bytes; a larger packet is
     * logged and false is returned without touching the store.
     */
    public final synchronized boolean addMessage(final byte[] packet) throws RecordStoreFullException {
        try {
            final CanvasUtil out;
            final DataOutputStream out2 = new DataOutputStream(out = new CanvasUtil(2048));
            out2.writeShort(packet.length);
            out2.write(packet);
            final int n;
            // Pads the frame with zeros to 2048 bytes; a 100-byte packet gives 102 framed bytes
            // plus 1946 zeros.
            if ((n = 2048 - out.size()) > 0) {
                out2.write(new byte[n]);
            }
            final byte[] byteArray;
            if ((byteArray = out.toByteArray()).length > 2048) {
                this.log.logMessage("snmR2B=" + byteArray.length);
                return false;
            }
            final int[] newRecordIds = this.newRecordIds(1, 0);
            // When no new record id is available, a freed one is taken instead; if both sources
            // are empty the store is treated as full.
            final int[] concatArrays = newRecordIds.length < 1
                    ? CanvasUtil.concatArrays(newRecordIds, this.popFreeIds(1)) : newRecordIds;
            if (concatArrays.length < 1) {
                throw new RecordStoreFullException("noSInXr");
            }
            synchronized (RecordBuffer.lock) {
                try {
                    this.lock();
                    // -2 marks that a new record has to be added
                    if (concatArrays[0] == -2) {
                        this.store.addRecord(byteArray, 0, 2048);
                    }
                    else {
                        // Otherwise the chosen existing record is overwritten in place with the
                        // full 2048 bytes.
                        this.store.writeRecord(concatArrays[0], byteArray, 0, 2048);
                    }
                }
                finally {
                    
                    this.unlock();
                }
            }
            return true;
        }
        catch (RecordStoreFullException ex2) {
            // A full store is rethrown unchanged so callers such as SendTask can handle it, while
            // other errors are logged and wrapped.
            throw ex2;
        }
        catch (Exception ex) {
            throw ErrorBuilder.newExceptionWithCause(this.log, "snm", ex);
        }
    }
    
    public final String getName() {
        return "XRS";
    }
    
    /**
     * Twice the byte width that the constructor derives from n / 2048.
     */
    public static int storageSize(final int n) {
        return 2 * CanvasUtil.bytesNeededFor(n / 2048);
    }

}
