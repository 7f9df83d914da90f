package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The address book: one 205-byte record a contact (flags, address, name), its free
 * list in RecordLog record 5.
 */
public final class ContactStore extends RecordBuffer {

    private static final int RECORD_SIZE = 205;

    public ContactStore(RecordStoreHelper store, RecordLog log, int n) throws RecordStoreException {
        // Free-list ids take as few bytes as the highest record count needs: 20500 bytes hold 100
        // records, 1 byte each.
        super(store, log, RECORD_SIZE, n, 5, CanvasUtil.bytesNeededFor(n / RECORD_SIZE));
    }

    public final String getName() {
        return "CS";
    }

    // The size of the free list for a store of n bytes.
    public static int storageSize(int n) {
        // 20500 gives 100 * 1 = 100; 61500 gives 300 records at 2 bytes, 600.
        return (n / RECORD_SIZE) * CanvasUtil.bytesNeededFor(n / RECORD_SIZE);
    }

    // The contacts, each with its record id.
    public final synchronized Vector getContacts() {
        Vector contacts = new Vector();
        synchronized (lock) {
            try {
                lock();
                int count = store.getNumRecords();
                // Ids run from 1 to the record count. Those on the free list are deleted contacts
                // and are skipped.
                for (int id = 1; id <= count; id++) {
                    if (!index.contains(id)) {
                        readRecord(id);
                        EmailAddress contact = new EmailAddress(reader);
                        contact.recordId = id;
                        contacts.addElement(contact);
                    }
                }
            } catch (Exception e) {
                log.logError("gc", e);
            } finally {
                unlock();
            }
        }
        return contacts;
    }

    // The contact with the address; a new one is saved when create is set.
    public final synchronized EmailAddress find(String address, String name, boolean create)
            throws RecordStoreException, IOException {
        // Addresses compare ignoring case. A new record prefers a never-used id over a freed one,
        // and a null name is saved as empty.
        Vector contacts = getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            EmailAddress contact = (EmailAddress) contacts.elementAt(i);
            if (contact.address.equalsIgnoreCase(address)) {
                return contact;
            }
        }
        if (!create) {
            return null;
        }
        int[] ids = newRecordIds(1, 0);
        if (ids.length < 1) {
            ids = popFreeIds(1);
        }
        if (ids.length < 1) {
            throw new RecordStoreFullException("noCnt");
        }
        EmailAddress contact = new EmailAddress(name == null ? "" : name, address, ids[0]);
        write(contact);
        return contact;
    }

    // Saves the recipient of a sent message, flagged as written to.
    public final void addContact(EmailAddress recipient) {
        try {
            // The flag is set and written only once; errors are logged, not thrown.
            EmailAddress contact = find(recipient.address, recipient.name, true);
            if (!contact.isFlagged()) {
                contact.markFlagged();
                update(contact, true);
            }
        } catch (Exception e) {
            log.logError("ac", e);
        }
    }

    // Saves the sender of an opened message.
    public final void addSender(MailMessage msg) throws RecordStoreFullException, IOException {
        try {
            // A full store is passed on as it is; other store errors become IOExceptions.
            find(msg.address, msg.name, true);
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    public final synchronized void update(EmailAddress contact, boolean save) {
        try {
            write(contact);
            if (save) {
                index.save();
            }
        } catch (Exception e) {
            log.logError("up", e);
        }
    }

    public final synchronized void deleteContact(EmailAddress contact) {
        try {
            // Freed only while the stored record still matches, so a stale copy whose record was
            // reused frees nothing.
            if (contact.isSameAs(read(contact.recordId))) {
                index.pushAndCommit(contact.recordId);
            }
        } catch (Exception e) {
            log.logError("dc", e);
        }
    }

    private EmailAddress read(int id) throws Exception {
        loadRecord(id);
        EmailAddress contact = new EmailAddress(reader);
        contact.recordId = id;
        return contact;
    }

    // Writes a contact to its record; a record id of -2 adds a new record.
    private void write(EmailAddress contact) throws RecordStoreException, IOException {
        // The layout is a flag byte, the address, the name, then zeros to 205 bytes. Address and
        // name must together encode to at most 200 bytes; more makes the padding size negative and
        // the array allocation throws.
        CanvasUtil out = new CanvasUtil(RECORD_SIZE);
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(contact.flags);
        dos.writeUTF(contact.address);
        dos.writeUTF(contact.name);
        dos.write(new byte[RECORD_SIZE - out.size()]);
        byte[] record = out.toByteArray();
        synchronized (lock) {
            try {
                lock();
                if (contact.recordId == -2) {
                    // The new id is kept on the contact so later writes overwrite this record.
                    contact.recordId = store.addRecord(record, 0, RECORD_SIZE);
                } else {
                    store.writeRecord(contact.recordId, record, 0, RECORD_SIZE);
                }
            } finally {
                unlock();
            }
        }
    }
}
