/*
 * Keeps an ordered list of record ids packed as fixed-width integers in the inherited data buffer,
 * alongside a Vector of loaded MailMessage entries and a BlockIndex that maps each id to its block
 * ids. Slot positions in data line up with positions in entries, but entries is filled lazily from
 * the front by loadRange. Inserts and removals shift the packed bytes and update the index and
 * entries together. save writes the buffer and then the index under the shared record lock.
 * matchCount counts occupied slots.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class RecordBlockList extends RecordBuffer2
{
    private static final Logger log;
    /**
     * Supplies message headers and timestamps, looked up by record id.
     */
    private final Constants headers;
    public final Vector entries;
    /**
     * Separate store of block-id arrays keyed by record id.
     */
    public final BlockIndex index;
    
    static {
        log = Logger.create("SHL");
    }
    
    public RecordBlockList(final RecordLog recordLog, final Constants headers, final int idBytes, final int blockIdBytes) throws RecordStoreException {
        super(recordLog, 2, idBytes);
        this.headers = headers;
        this.index = new BlockIndex(recordLog, blockIdBytes);
        // The initial capacity matches the number of slots already occupied.
        this.entries = new Vector(this.matchCount);
    }
    
    public final synchronized int[] readSlots(final int n) {
        return this.index.readBlock(n);
    }
    
    public final synchronized int getSlotId(final int n) {
        if (n < 0 || n >= this.matchCount) {
            throw new ArrayIndexOutOfBoundsException("inI");
        }
        // Each slot is patternLength bytes wide; with 2-byte slots, slot 3 is decoded from bytes 6
        // and 7.
        return CanvasUtil.bytesToInt(this.patternLength, this.data, n * this.patternLength);
    }
    
    public final synchronized void insertEntry(final MailMessage mailMessage, final int n) {
        // n may equal matchCount, which places the new id right after the last occupied slot.
        if (n < 0 || n > this.matchCount) {
            throw new ArrayIndexOutOfBoundsException("inI2");
        }
        final int patternLength = n * this.patternLength;
        final int length = this.data.length;
        // grow the buffer when its last slot is already in use
        if (CanvasUtil.bytesToInt(this.patternLength, this.data, length - this.patternLength) > 0) {
            RecordBlockList.log.logMessage("InF");
            final byte[] data = new byte[length * 2];
            System.arraycopy(this.data, 0, data, 0, length);
            this.data = data;
        }
        // Saves the bytes from the insertion point up to the last slot, then moves them one slot
        // right after the new id is written; with 2-byte slots, n = 1 and a 10-byte buffer, bytes
        // 2..7 move to 4..9 and the id fills bytes 2..3.
        final byte[] array = new byte[this.data.length - this.patternLength - patternLength];
        System.arraycopy(this.data, patternLength, array, 0, array.length);
        CanvasUtil.writeInt(mailMessage.index, this.patternLength, this.data, patternLength);
        System.arraycopy(array, 0, this.data, patternLength + this.patternLength, array.length);
        // Block ids are stored under the message's record id, not under its slot position.
        this.index.writeBlock(mailMessage.index, mailMessage.blockIds);
        this.entries.insertElementAt(mailMessage, n);
        ++this.matchCount;
    }
    
    /**
     * Finds the loaded entry with the same record id and compares message ids, so a reused record
     * id holding another message yields false. Slots not loaded yet are not searched.
     */
    public final synchronized boolean containsEntry(final MailMessage mailMessage) throws Exception {
        final int index = mailMessage.index;
        final long id = mailMessage.id;
        for (int size = this.entries.size(), i = 0; i < size; ++i) {
            final MailMessage mailMessage2;
            if ((mailMessage2 = (MailMessage)this.entries.elementAt(i)).index == index) {
                return mailMessage2.id == id;
            }
        }
        return false;
    }
    
    /**
     * Searches the packed ids rather than entries, so this works for slots that are not loaded.
     * With no match, n stays -1 and removeAt returns false.
     */
    public final synchronized boolean removeEntry(final MailMessage mailMessage) {
        final int index = mailMessage.index;
        final byte[] data = this.data;
        int i = 0;
        final int matchCount = this.matchCount;
        int n = -1;
        // The loop stops at the first match, so a duplicated id keeps its later copies.
        while (n == -1 && i < matchCount) {
            if (CanvasUtil.bytesToInt(this.patternLength, data, i * this.patternLength) == index) {
                n = i;
            }
            ++i;
        }
        return this.removeAt(n);
    }
    
    /**
     * The store is open only for the write and is closed in finally. The index is saved
     * afterwards, and only if the write did not throw.
     */
    public final synchronized void save() throws RecordStoreException {
        synchronized (RecordBuffer.lock) {
            try {
                this.store.open();
                this.saveUnsynced();
            }
            finally {
                this.store.close();
            }
            this.index.save();
        }
    }
    
    /**
     * Scans backwards for the last slot with a positive id and returns -1 when there are no slots
     * or all ids are zero.
     */
    public final synchronized int lastUsedSlot() {
        final int n = this.matchCount;
        if (n == 0) {
            return -1;
        }
        for (int n2 = n - 1; n2 >= 0; --n2) {
            if (this.getSlotId(n2) > 0) {
                return n2;
            }
        }
        return -1;
    }
    
    public final synchronized boolean removeAt(final int n) {
        final byte[] data = this.data;
        // Byte length of the occupied part of the buffer.
        final int n2 = this.matchCount * this.patternLength;
        if (n < 0) {
            return false;
        }
        final int n3 = n * this.patternLength;
        final int slotId = this.getSlotId(n);
        // Moves every slot after n one position left, unless n is already the last occupied slot.
        if (n3 + this.patternLength < n2) {
            final byte[] array = new byte[n2 - (n3 + this.patternLength)];
            System.arraycopy(this.data, n3 + this.patternLength, array, 0, array.length);
            System.arraycopy(array, 0, this.data, n3, array.length);
        }
        final int n4 = n2 - this.patternLength;
        // The vacated final slot is zeroed, so a free last slot reads as 0 in insertEntry's
        // full-buffer test.
        for (int i = n4; i < n2; ++i) {
            data[i] = 0;
        }
        // Block ids are cleared under the removed record id, which was read before the shift.
        this.index.clearBlock(slotId);
        // The entry exists only if it was loaded; it is detached by emptying its block ids and
        // setting its record id to -1.
        if (n >= 0 && n < this.entries.size()) {
            final MailMessage mailMessage = (MailMessage)this.entries.elementAt(n);
            mailMessage.blockIds = CanvasUtil.EMPTY_INTS;
            mailMessage.index = -1;
            this.entries.removeElementAt(n);
        }
        --this.matchCount;
        return true;
    }
    
    /**
     * Returns the timestamp of the record in the last used slot, or 0 when no slot is used or the
     * lookup fails.
     */
    public final synchronized long getLastTime() {
        final int last;
        if ((last = this.lastUsedSlot()) >= 0) {
            final int n = this.getSlotId(last);
            try {
                return this.headers.getTimestamp(n);
            }
            catch (Exception ex) {
                RecordBlockList.log.logError("gdoOh", ex);
                return 0L;
            }
        }
        return 0L;
    }
    
    public final synchronized MailMessage getEntry(final int n) {
        if (n < 0 || n >= this.matchCount) {
            throw new ArrayIndexOutOfBoundsException("inI3");
        }
        // loadRange(n, 1) loads every unloaded slot from the current end of entries through n, not
        // just slot n.
        this.loadRange(n, 1);
        if (n >= 0 && n < this.entries.size()) {
            return (MailMessage)this.entries.elementAt(n);
        }
        return null;
    }
    
    /**
     * Clears the slot's block ids in the index even when its entry is not loaded; the id itself
     * stays in its slot.
     */
    public final synchronized void clearEntry(final int n) {
        if (n >= 0 && n < this.entries.size()) {
            final MailMessage mailMessage = (MailMessage)this.entries.elementAt(n);
            mailMessage.blockIds = CanvasUtil.EMPTY_INTS;
        }
        this.index.clearBlock(this.getSlotId(n));
    }
    
    /**
     * Continues after the entries already loaded and returns only the newly loaded ones.
     */
    public final synchronized Vector loadMore(final int n) {
        return this.loadRange(this.entries.size(), n);
    }
    
    private synchronized Vector loadRange(final int n, final int n2) {
        final Vector vector = new Vector();
        int i = this.entries.size();
        // Loading stops at matchCount, so a request past the end loads fewer entries.
        while (i < n + n2 && i < this.matchCount) {
            final int slotId = this.getSlotId(i);
            final int[] block = this.index.readBlock(slotId);
            // Ids below 1 are not valid record ids, so loading aborts with a logged error.
            if (slotId < 1) {
                throw ErrorBuilder.newException(RecordBlockList.log, "blh.rId=" + slotId);
            }
            try {
                final MailMessage mailMessage = this.headers.loadMessage(slotId, block);
                this.entries.addElement(mailMessage);
                vector.addElement(mailMessage);
            }
            catch (Exception ex) {
                throw ErrorBuilder.newExceptionWithCause(RecordBlockList.log, "blh=" + slotId, ex);
            }
            // A 50 ms pause between entries spreads the record-store reads over time.
            CanvasUtil.sleep(50L);
            ++i;
        }
        return vector;
    }
}
