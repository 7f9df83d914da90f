/*
 * Holds one contact's flag byte, name, address and record id, either read from a stream or built
 * directly. getDisplayName builds "name <address>", or just the address when the name is null or
 * empty. It caches that string until setName or setAddress clears it. Every method that reads or
 * changes the fields after construction is synchronized on the instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EmailAddress {
    public static final EmailAddress[] EMPTY;
    private static final Logger logger;
    public byte flags;
    public String name;
    public String address;
    /**
     * The stream constructor does not read this field, so it stays 0 there.
     */
    public transient int recordId;
    private transient String displayCache;

    public EmailAddress(DataInputStream in) {
        displayCache = null;
        readFields(in);
    }

    public EmailAddress(final String name, final String address, final int recordId) {
        displayCache = null;
        this.name = name;
        this.address = address;
        this.recordId = recordId;
        this.flags = 0;
    }

    public final synchronized boolean isSameAs(final EmailAddress other) {
        // A null argument gives false. Otherwise the record id, address and name must all match.
        return other != null && recordId == other.recordId && address.equals(other.address) && name.equals(other.name);
    }

    public final synchronized String getDisplayName() {
        if (displayCache != null) {
            return displayCache;
        }
        final StringBuffer sbDisplayName = new StringBuffer();
        boolean longName = false;
        // A null or empty name leaves longName false, so the result is the bare address with no
        // angle brackets.
        if (name != null && name.length() > 0) {
            longName = true;
            sbDisplayName.append(name);
        }
        if (longName) {
            sbDisplayName.append(" <");
        }
        sbDisplayName.append(address);
        if (longName) {
            sbDisplayName.append(">");
        }
        return displayCache = sbDisplayName.toString();
    }

    private void readFields(DataInputStream in) {
        try {
            // The stream layout is one flag byte, then the address as UTF, then the name as UTF.
            // The writer must use the same order.
            flags = in.readByte();
            address = in.readUTF();
            name = in.readUTF();
        } catch (IOException e) {
            // The IOException is wrapped in whatever ErrorBuilder returns and thrown unchecked.
            // The constructor therefore declares no exception.
            throw ErrorBuilder.newExceptionWithCause(EmailAddress.logger, "rd", e);
        }
    }

    public final synchronized void setName(String name) {
        this.name = name;
        displayCache = null;
    }

    public final synchronized void setAddress(String address) {
        this.address = address;
        displayCache = null;
    }

    public final synchronized void markFlagged() {
        // Sets bit 0. The display cache is left alone because flags do not appear in the display
        // name.
        flags |= 0x1;
    }

    public final synchronized boolean isFlagged() {
        return (flags & 0x1) == 0x1;
    }

    static {
        EMPTY = new EmailAddress[0];
        logger = Logger.create("CI");
    }
}
