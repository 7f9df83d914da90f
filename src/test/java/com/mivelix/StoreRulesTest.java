package com.mivelix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

/** The rules the stores, the inbox list and the download frames rest on, inside the running MIDlet. */
public class StoreRulesTest {

    /**
     * One MIDlet serves the whole class. Each test reopens its stores, most of them emptied first.
     */
    static FMain midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone phone = Phone.start("full.jad");
        phone.waitForScreen(PinEntryForm.class);
        midlet = (FMain) phone.midlet;
    }

    /**
     * Reopening without emptying reads everything back from the record stores, which is how
     * persistence is checked.
     */
    static void reopen(boolean empty) throws Exception {
        midlet.closeStores();
        if (empty) {
            RecordLog.deleteAllStores();
        }
        midlet.openStores(midlet.getSizes(0x20000));
    }

    /**
     * Frame layout: a short header length, then the header (id, date, a zero byte, address, name,
     * subject), then a short content length and content cycling from a to z.
     */
    static byte[] frame(long id, long date, String subject, int contentLength) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeLong(id);
        h.writeLong(date);
        h.writeByte(0);
        h.writeUTF("x@example.com");
        h.writeUTF("X");
        h.writeUTF(subject);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.writeShort(header.size());
        f.write(header.toByteArray());
        f.writeShort(contentLength);
        for (int i = 0; i < contentLength; i++) {
            f.writeByte('a' + i % 26);
        }
        return frame.toByteArray();
    }

    static TarArchive archive(long id, long date, int contentLength) throws IOException {
        byte[] frame = frame(id, date, "m" + id, contentLength);
        return CanvasUtil.readFrame(new ByteArrayInputStream(frame), frame.length);
    }

    static Vector store(TarArchive... archives) throws Exception {
        Vector v = new Vector();
        for (TarArchive a : archives) {
            v.addElement(a);
        }
        return midlet.headerStore.saveDownloads(v);
    }

    static String ids(Vector messages) {
        StringBuilder sb = new StringBuilder();
        for (Object o : messages) {
            sb.append(((MailMessage) o).id).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void downloadsAreListedNewestFirstAfterReopen() throws Exception {
        reopen(true);
        // Id 2 is stored twice. The second copy is ignored, so three remain.
        store(archive(1, 2000, 700), archive(2, 3000, 10), archive(3, 1000, 0));
        store(archive(2, 3000, 10));
        reopen(false);
        assertEquals(3, midlet.headerStore.count());
        Vector listed = midlet.headerStore.listMessages();
        // Newest date first: 3000, 2000, 1000.
        assertEquals("2 1 3", ids(listed));
        MailMessage first = (MailMessage) listed.elementAt(1);
        // The 700 content bytes of id 1 need two 512-byte blocks.
        assertEquals(2, first.blockIds.length);
        byte[] body = midlet.headerStore.loadBody(first, ProgressScreen.getInstance());
        assertEquals('a', body[0]);
        // 699 % 26 = 23, so byte 699 is 'x'.
        assertEquals('a' + 699 % 26, body[699]);
    }

    @Test
    public void storesLaidOutForASmallerLimitKeepEveryDownload() throws Exception {
        midlet.closeStores();
        RecordLog.deleteAllStores();
        // Stores laid out for a 20000-byte limit are reopened below with the 0x20000 sizes.
        midlet.openStores(midlet.getSizes(20000));
        reopen(false);
        int slots = midlet.logStore.getRecord(2).length;
        // One download more than the length of record 2 must still be kept.
        for (int id = 1; id <= slots + 1; id++) {
            store(archive(id, id, 0));
        }
        reopen(false);
        assertEquals(slots + 1, midlet.headerStore.count());
    }

    @Test
    public void deletionFreesHeaderAndBlocksForTheNextMessage() throws Exception {
        reopen(true);
        Vector kept = store(archive(1, 1000, 1024));
        MailMessage old = (MailMessage) kept.elementAt(0);
        int header = old.index;
        // 1024 content bytes fill exactly two blocks.
        int[] blocks = old.blockIds;
        Vector gone = new Vector();
        gone.addElement(old);
        midlet.headerStore.deleteMessages(gone, MessageList.OFF);
        assertEquals(0, midlet.headerStore.count());
        reopen(false);
        int width = midlet.getSizes(0x20000)[6];
        // Record 4 lists freed block ids, each one width bytes wide. Comparing sums ignores their
        // order.
        byte[] freeBlocks = midlet.logStore.getRecord(4);
        assertEquals(blocks[0] + blocks[1], CanvasUtil.bytesToInt(width, freeBlocks, 0) + CanvasUtil.bytesToInt(width, freeBlocks, width));

        long id = 2;
        // Uses up every header never given out. The next download must then get the header freed
        // by message 1.
        while (midlet.headerStore.newRecordIds(1, 0).length > 0) {
            store(archive(id, id, 0));
            id++;
        }
        MailMessage next = (MailMessage) store(archive(id, id, 0)).elementAt(0);
        assertEquals(header, next.index);
        // That reuse empties the free list.
        assertTrue(midlet.headerStore.newRecordIds(1, 0).length == 0 && midlet.headerStore.index.matchCount == 0);

        reopen(false);
        midlet.headerStore.deleteMessages(midlet.headerStore.listMessages(), MessageList.ON);
        assertEquals(0, midlet.headerStore.count());
    }

    @Test
    public void readFlagPersists() throws Exception {
        reopen(true);
        MailMessage msg = (MailMessage) store(archive(7, 7000, 5)).elementAt(0);
        assertFalse(msg.isRead());
        msg.setRead(true);
        midlet.headerStore.updateMessage(msg);
        reopen(false);
        assertTrue(((MailMessage) midlet.headerStore.listMessages().elementAt(0)).isRead());
    }

    @Test
    public void sendQueueKeepsAMessageAcrossARestartAndGivesItBackOnce() throws Exception {
        reopen(true);
        assertNull(midlet.msgStore.popMessage());
        byte[] packet = CanvasUtil.encodeMessage(-1L, new EmailAddress[] {new EmailAddress("", "q@example.com", -1)}, "s", "b", null, 4);
        assertTrue(midlet.msgStore.addMessage(packet));
        reopen(false);
        // The packet survives a reopen and comes back once. The pop itself lasts across the next
        // reopen.
        assertArrayEquals(packet, midlet.msgStore.popMessage());
        assertNull(midlet.msgStore.popMessage());
        reopen(false);
        assertNull(midlet.msgStore.popMessage());
    }

    @Test
    public void computedRecordSizesFitTheIdsTheyHold() {
        // Limits run from 0 to 8 MiB. Each id width must hold the count it numbers, and each table
        // must have room for one entry per header or block.
        for (int limit : new int[] {0, 20000, 0x20000, 1 << 20, 8 << 20}) {
            int[] szs = LMain.computeSizes(limit, 5125, ContactStore.storageSize(5125));
            int headers = szs[4] / 200;
            int blocks = szs[3] / 512;
            String at = "limit " + limit;
            assertTrue(at, szs[5] >= CanvasUtil.bytesNeededFor(headers));
            assertTrue(at, szs[6] >= CanvasUtil.bytesNeededFor(blocks));
            assertTrue(at, szs[0] >= headers * szs[5]);
            assertTrue(at, szs[1] >= blocks * szs[6]);
            assertTrue(at, szs[2] >= headers * BlockIndex.recordBytes(szs[6]));
        }
    }

    @Test
    public void addressBookFindUpdateDeleteReuseAndFull() throws Exception {
        reopen(true);
        ContactStore book = midlet.contactStore;
        EmailAddress a = book.find("amy@example.com", "Amy", true);
        // Addresses match regardless of case, and the existing entry is returned instead of a new
        // one.
        assertEquals(a.recordId, book.find("AMY@example.com", "", true).recordId);
        assertNull(book.find("nobody@example.com", "", false));
        a.setName("Amy Lee");
        book.update(a, true);
        reopen(false);
        book = midlet.contactStore;
        assertEquals("Amy Lee <amy@example.com>", ((EmailAddress) book.getContacts().elementAt(0)).getDisplayName());

        int n = 1;
        try {
            // Adds until the store is full. The failed add is not kept, so Amy plus c1 to c(n-1)
            // make n contacts.
            while (n < 100) {
                book.find("c" + n + "@example.com", "", true);
                n++;
            }
            fail("no full store");
        } catch (RecordStoreFullException expected) {
        }
        assertEquals(n, book.getContacts().size());
        EmailAddress second = (EmailAddress) book.getContacts().elementAt(1);
        book.deleteContact(second);
        assertEquals(n - 1, book.getContacts().size());
        // A new contact takes the record id that the deleted one freed.
        assertEquals(second.recordId, book.find("new@example.com", "", true).recordId);
    }

    @Test
    public void inboxOrderAndKeypadFilter() throws IOException {
        Vector list = new Vector();
        MailMessage older = archive(1, 1000, 0).message;
        MailMessage newer = archive(2, 2000, 0).message;
        // Returns the insert position. Newest comes first, so the newer message goes to 0. A
        // repeated id gives -1 and is not added.
        assertEquals(0, CanvasUtil.insertSorted(older, list));
        assertEquals(0, CanvasUtil.insertSorted(newer, list));
        assertEquals(-1, CanvasUtil.insertSorted(archive(1, 1000, 0).message, list));
        assertEquals(2, list.size());

        Vector terms = new Vector();
        // Each term holds one keypad key's letters, matched in order. mno matches the m of subject
        // m2, but mno then abc needs the next letter from abc.
        terms.addElement("mno");
        assertTrue(CanvasUtil.matchesItem(terms, newer));
        terms.addElement("abc");
        assertFalse(CanvasUtil.matchesItem(terms, newer));
        terms.removeAllElements();
        terms.addElement("wxyz");
        terms.addElement("def");
        assertFalse(CanvasUtil.matchesItem(terms, newer));
        terms.removeElementAt(1);
        assertTrue(CanvasUtil.matchesItem(terms, newer));
    }

    @Test
    public void framesOfTheWrongLengthAreRefused() throws IOException {
        byte[] frame = frame(5, 5, "s", 10);
        TarArchive ok = CanvasUtil.readFrame(new ByteArrayInputStream(frame), frame.length);
        // Ten content bytes still take one whole 512-byte block.
        assertEquals(512, ok.content.length);
        assertEquals(1, ok.blockCount);
        try {
            // The given length must match the frame exactly. One byte more or one fewer raises
            // IOException.
            CanvasUtil.readFrame(new ByteArrayInputStream(frame), frame.length + 1);
            fail();
        } catch (IOException expected) {
        }
        try {
            CanvasUtil.readFrame(new ByteArrayInputStream(frame, 0, frame.length - 1), frame.length);
            fail();
        } catch (IOException expected) {
        }
    }
}
