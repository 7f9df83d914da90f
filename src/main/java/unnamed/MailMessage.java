/*
 * Holds one mail header read from a record stream, together with display state the message list
 * keeps for it. The header is two longs (id, date), a flag byte and three UTF strings, in that
 * order, and the static helpers read or patch the same layout in raw record bytes. Flag bit 0
 * means read, bit 1 forbids replying and bit 2 marks the sender invitable. Flag access and the
 * date text are synchronized on the message, while the two width caches share fontLock.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

import javax.microedition.lcdui.Font;

public final class MailMessage {
    private final static Logger log = Logger.create("EH");

    public final long id;
    public final long date;
    private byte flags;

    public final String address;  // email address
    public final String name;  // sender's name
    public final String subject;
    
    // message record number
    public transient int index = -1;
    
    // blocks stored in the msgs RMS that hold the contents of this message
    public transient int[] blockIds = CanvasUtil.EMPTY_INTS;

    // cached formatted date
    private transient String dateText;

    public transient boolean marked = false;
    public transient boolean listed = false;
    public transient boolean visible = false;

    // cached text widths:
    private final Object fontLock = new Object();
    private transient Font displayFont           = null;
    private transient int displayFontSize        = -1;
    private transient int displayWidth           = -1;
    private transient Font subjectFont           = null;
    private transient int subjectFontSize        = -1;
    private transient int subjectWidth           = -1;

    // Reads a message header from a record.
    public MailMessage(DataInputStream din, int index, int[] blockIds) {
        // Any read failure, a short stream included, becomes an exception from ErrorBuilder, so no
        // partly read message is created.
        try {
            id = din.readLong();
            date = din.readLong();
            dateText = null;
            flags = din.readByte();
            address = din.readUTF();
            name = din.readUTF();
            subject = din.readUTF();
        } catch(Exception e) {
            throw ErrorBuilder.newExceptionWithCause(log, "rd", e);
        }
        
        this.index = index;
        this.blockIds = blockIds;
    }

    public final synchronized void toggleMarked() {
        marked = !marked;
    }
    
    public final synchronized String getDateText() {
        // Formatted once on first use; date is final, so the cached text never goes stale.
        if(dateText == null)
            dateText = CanvasUtil.formatDate(new Date(date));

        return dateText;
    }
    
    public final synchronized boolean canReply() {
        return (flags & 2) == 0;
    }

    public final synchronized boolean isSenderInvitable() {
        return (flags & 4) == 4;
    }

    public final synchronized boolean isRead() {
        return (flags & 1) == 1;
    }
    public final synchronized void setRead(boolean flag) {
        // Only bit 0 changes; OR sets it and the 0xfe mask clears it while keeping the other
        // flags.
        if(flag) flags = (byte)(flags | 1);
        else flags = (byte)(flags & 0xfe);
    }
    
    public final boolean equals(Object other) {
        // Identity equality, consistent with hashCode, which uses the low 32 bits of id; two
        // objects with the same id are still different keys.
        return this == other;
    }

    public final synchronized int hashCode() {
        return (int)id;
    }

    public final String getSubject() {
        if(subject == null || subject.length() == 0)
            return "[No Subject]";

        return subject;
    }
    
    public static void setReadIn(byte[] data, boolean flag) {
        // Patches the read bit in serialized header bytes, where bytes 0 to 7 hold id and 8 to 15
        // date, so byte 16 is the flag byte.
        if(flag) data[16] = (byte)(data[16] | 1);
        else data[16] = (byte)(data[16] & 0xfe);
    }

    public static long readId(byte[] data) {
        return CanvasUtil.readLong(data, 0);
    }
    
    public static long readDate(byte[] data) {
        return CanvasUtil.readLong(data, 8);
    }

    public final String getDisplayName() {
        if(name == null || name.length() == 0)
            return address;

        return name;
    }

    public final int getDisplayWidth(Font font, int fontSize) {
        synchronized(fontLock) {
            // recompute when the font or size changed
            if(font != displayFont || fontSize != displayFontSize ||
               displayFont == null || displayFontSize == -1) {
                displayWidth = CanvasUtil.fitLength(
                        getDisplayName(), font, fontSize);
                displayFont = font;
                displayFontSize = fontSize;
            }
            
            return displayWidth;
        }
    }

    public final int getSubjectWidth(Font font, int fontSize) {
        synchronized(fontLock) {
            // Same caching as the display width, measured on getSubject, so an empty subject is
            // measured as its placeholder.
            if(font != subjectFont || fontSize != subjectFontSize ||
               subjectFont == null || subjectFontSize == -1) {
                subjectWidth = CanvasUtil.fitLength(
                        getSubject(), font, fontSize);
                subjectFont = font;
                subjectFontSize = fontSize;
            }
            
            return subjectWidth;
        }
    }
}
