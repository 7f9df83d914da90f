package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The message header store: one 200-byte header record a message, its free list in
 * RecordLog record 3, the headers sorted newest first in record 2 and the content
 * block ids of each header in record 7. The contents live in the BlockStore.
 */
public final class Constants extends RecordBuffer {

    private static final int PAGE_SIZE = 10;

    private final BlockStore blocks;
    private final RecordBlockList list;

    public Constants(RecordStoreHelper store, BlockStore blocks, RecordLog log, int[] szs)
            throws RecordStoreException {
        super(store, log, 200, szs[4], 3, szs[5]);
        this.blocks = blocks;
        this.list = new RecordBlockList(log, this, szs[5], szs[6]);
    }

    public final String getName() {
        return "EHS";
    }

    public final synchronized int count() {
        return list.matchCount;
    }

    // *************************************************************************
    // Storing new downloads
    // *************************************************************************

    // Stores the downloaded frames; returns their messages and any older ones loaded on the way.
    public final synchronized Vector saveDownloads(Vector archives) throws Exception {
        // Each archive is placed by date. The list first loads up to that slot, because isStored
        // and insertEntry read the loaded entries just before it.
        Vector loaded = new Vector();
        for (int i = 0; i < archives.size(); i++) {
            TarArchive arch = (TarArchive) archives.elementAt(i);
            MailMessage msg = arch.message;
            int pos = findPosition(msg.date);
            if (pos > list.entries.size()) {
                addAll(loaded, list.loadMore(pos - list.entries.size()));
            }
            if (isStored(msg, pos)) {
                continue;
            }
            // The header slot is taken before any block is written, so a full header store fails
            // with nothing written for this message.
            int[] ids = allocate(this, 1, false);
            if (ids.length < 1) {
                throw new RecordStoreFullException("noHdr");
            }
            // Getting block ids may drop the bodies of the oldest messages; any shortfall is
            // padded with 0 ids.
            arch.blockIds = allocate(blocks, arch.blockCount, true);
            blocks.writeBlocks(arch, this);
            msg.blockIds = arch.blockIds;
            msg.index = writeHeader(ids[0], arch.header);
            list.insertEntry(msg, pos);
            loaded.addElement(msg);
        }
        // The list and the block index are saved once, at the end; an exception on any archive
        // leaves both unsaved.
        list.save();
        blocks.index.save();
        return loaded;
    }

    // The first sorted slot that holds an older message.
    private int findPosition(long date) throws Exception {
        // A binary search over the stored headers, newest first, read from the store rather than
        // the loaded entries. Equal dates go after the stored ones, and a message older than all
        // of them gets matchCount.
        int low = 0;
        int high = list.matchCount;
        while (low < high) {
            int mid = (low + high) / 2;
            if (getTimestamp(list.getSlotId(mid)) < date) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    private boolean isStored(MailMessage msg, int pos) {
        // Duplicates share a date, so only the run of equal dates just before pos is searched.
        for (int i = pos - 1; i >= 0; i--) {
            MailMessage other = (MailMessage) list.entries.elementAt(i);
            if (other.date != msg.date) {
                return false;
            }
            if (other.id == msg.id) {
                return true;
            }
        }
        return false;
    }

    // Record ids for n new records: new ones while the capacity allows, then freed ones.
    // A new record is -2; where none is left, 0 lets the store add one if it can.
    private int[] allocate(RecordBuffer buffer, int n, boolean mayFree) throws RecordStoreException {
        // With mayFree, the oldest messages lose their bodies one at a time until enough ids are
        // free or no message has blocks left. Without it the result may be shorter than n, and the
        // caller checks.
        int[] ids = buffer.newRecordIds(n, 0);
        while (ids.length < n) {
            int[] freed = buffer.popFreeIds(n - ids.length);
            // freeSlots runs only when mayFree is set, so header allocation never drops bodies.
            if (freed.length == 0 && !(mayFree && freeSlots() > 0)) {
                break;
            }
            ids = CanvasUtil.concatArrays(ids, freed);
        }
        return mayFree ? CanvasUtil.concatArrays(ids, new int[n - ids.length]) : ids;
    }

    private int writeHeader(int id, byte[] header) {
        // The header is cut or zero-padded to the record size; id -2 adds a record and returns its
        // new id.
        byte[] record = new byte[recordSize];
        System.arraycopy(header, 0, record, 0, Math.min(header.length, recordSize));
        synchronized (lock) {
            try {
                lock();
                if (id == -2) {
                    return store.addRecord(record, 0, recordSize);
                }
                store.writeRecord(id, record, 0, recordSize);
                return id;
            } catch (RecordStoreException e) {
                throw ErrorBuilder.newExceptionWithCause(log, "wh", e);
            } finally {
                unlock();
            }
        }
    }

    private static void addAll(Vector to, Vector from) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    // *************************************************************************
    // Listing, reading and updating
    // *************************************************************************

    public final synchronized Vector listMessages() {
        return list.loadMore(PAGE_SIZE);
    }

    public final synchronized MailMessage loadMessage(int id, int[] blockIds) throws Exception {
        loadRecord(id);
        return new MailMessage(reader, id, blockIds);
    }

    public final synchronized long getTimestamp(int id) throws Exception {
        loadRecord(id);
        return MailMessage.readDate(buffer);
    }

    public final synchronized byte[] loadBody(MailMessage msg, ProgressScreen progress) {
        try {
            return blocks.readMessage(msg, progress);
        } catch (Exception e) {
            throw ErrorBuilder.newExceptionWithCause(log, "lb", e);
        }
    }

    // Writes the read flag of a message back to its header record.
    public final synchronized void updateMessage(MailMessage msg) throws Exception {
        // An index below 1 has no header record to write, since record ids start at 1.
        if (msg.index < 1) {
            return;
        }
        synchronized (lock) {
            try {
                lock();
                // The whole record is read back so that only the read flag changes.
                readRecord(msg.index);
                MailMessage.setReadIn(buffer, msg.isRead());
                store.writeRecord(msg.index, buffer, 0, recordSize);
            } finally {
                unlock();
            }
        }
    }

    // *************************************************************************
    // Deleting
    // *************************************************************************

    // Deletes the messages; with ON also the stored ones that the list has not loaded.
    public final synchronized void deleteMessages(Vector messages, Boolean all) throws Exception {
        // Messages no longer in the list are skipped. Each freed header id goes on the free list.
        for (int i = 0; i < messages.size(); i++) {
            MailMessage msg = (MailMessage) messages.elementAt(i);
            if (list.containsEntry(msg)) {
                blocks.deleteMessage(msg);
                index.push(msg.index);
                list.removeEntry(msg);
            }
        }
        if (all.booleanValue()) {
            // Walks from the last slot down to the loaded count, so removeAt shifts no slot still
            // to visit. These are the stored messages not yet loaded.
            for (int n = list.matchCount - 1; n >= list.entries.size(); n--) {
                int id = list.getSlotId(n);
                blocks.deleteBlocks(list.readSlots(id));
                index.push(id);
                list.removeAt(n);
            }
        }
        index.save();
        list.save();
        blocks.index.save();
    }

    // Frees the content blocks of the oldest message that still has some; returns how many.
    public final synchronized int freeSlots() {
        // The header stays and only its block list is cleared. A result of 0 tells allocate that
        // nothing more can be freed.
        for (int n = list.matchCount - 1; n >= 0; n--) {
            int[] slots = list.readSlots(list.getSlotId(n));
            if (slots.length > 0) {
                blocks.deleteBlocks(slots);
                list.clearEntry(n);
                return slots.length;
            }
        }
        return 0;
    }
}
