package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * A byte output buffer, and the static helpers for drawing, text, numbers,
 * streams and the message body cache.
 */
public final class CanvasUtil extends ByteArrayOutputStream {

    /**
     * Shared by all callers; being empty, it holds nothing that could be changed.
     */
    public static final int[] EMPTY_INTS = new int[0];

    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // widths of the parts of the inbox logo
    public static final int flurrWidth = boldFont.stringWidth("flurr");
    public static final int yWidth = boldFont.stringWidth("y");

    // separates the items of a list field (addresses, attachment names)
    private static final char RECORD_SEPARATOR = '\n';

    // message bodies held in memory, by MailMessage
    private static final int CACHE_LIMIT = 32768;
    /**
     * Keys are looked up by MailMessage equals and hashCode; cacheSize must always equal the
     * summed lengths of the stored arrays.
     */
    private static final Hashtable cache = new Hashtable();
    private static int cacheSize = 0;

    public CanvasUtil() {
        super();
    }

    public CanvasUtil(int size) {
        super(size);
    }

    // *************************************************************************
    // Drawing
    // *************************************************************************

    public static void drawStringSafe(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) {
            g.drawString(s, x, y, anchor);
        }
    }

    /**
     * Clamps the range to the string: "hello" with offset 3 and length 10 draws "lo". A null
     * string or an empty range draws nothing.
     */
    public static void drawSubstringClipped(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if (offset < 0) {
            offset = 0;
        }
        if (offset + length > s.length()) {
            length = s.length() - offset;
        }
        if (length > 0) {
            g.drawSubstring(s, offset, length, x, y, anchor);
        }
    }

    /**
     * The same clamping as drawSubstringClipped, over a char array that must not be null.
     */
    public static void drawCharsClipped(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        if (offset < 0) {
            offset = 0;
        }
        if (offset + length > chars.length) {
            length = chars.length - offset;
        }
        if (length > 0) {
            g.drawChars(chars, offset, length, x, y, anchor);
        }
    }

    // Draws the lines first..first+count of a wrapped text; returns how many were drawn.
    public static int drawCharLines(Graphics g, char[] chars, Vector lines, Font font, int first, int count, int x, int y) {
        int drawn = 0;
        g.setFont(font);
        // Each line is a {start, length} pair as made by wrapLines; rows go one font height apart
        // from y, whatever first is.
        for (int i = first; i < lines.size() && drawn < count; i++) {
            int[] line = (int[]) lines.elementAt(i);
            drawCharsClipped(g, chars, line[0], line[1], x, y + drawn * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            drawn++;
        }
        return drawn;
    }

    // Draws the first fitLength characters of a text; under the cursor the rest follows on a second line.
    public static void drawTextLines(Graphics g, int x, int x2, int y, int width, Font font, int lineHeight, boolean cursor, String text, int fitLength) {
        // text may be null only while cursor is false, since the second line reads its length.
        drawSubstringClipped(g, text, 0, fitLength, x, y, Graphics.TOP | Graphics.LEFT);
        if (cursor && fitLength >= 0 && fitLength < text.length()) {
            // Trimming drops the blank at the break so the second line does not start with a
            // space.
            String rest = text.substring(fitLength).trim();
            drawSubstringClipped(g, rest, 0, fitLength(rest, font, width), x2, y + lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawWrappedText(Graphics g, int x, int x2, int y, int width, int width2, Font font, int lineHeight, boolean focused, String text) {
        // text must not be null; the first line fits in width, the second in width2.
        drawTextLines(g, x, x2, y, width2, font, lineHeight, focused, text, fitLength(text, font, width));
    }

    // Draws a vertical scroll bar for a list of total rows, of which visible rows from position are shown.
    public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int total, int position, int visible) {
        g.setColor(0xDDDDDD);
        g.fillRect(x, y, width, height);
        // Nothing to scroll when every row shows; this also keeps total away from zero in the
        // division below.
        if (total <= 0 || visible >= total) {
            return;
        }
        // The bar is in proportion to the visible share: height 100 with 10 of 50 rows visible
        // gives 20.
        int barHeight = height * visible / total;
        // At least 2 pixels, so a very long list still shows a bar.
        if (barHeight < 2) {
            barHeight = 2;
        }
        g.setColor(0x333399);
        // Position 0 puts the bar at the top and position total - visible at the bottom: with the
        // numbers above, position 40 gives y + 80 * 40 / 40 = y + 80.
        g.fillRect(x, y + (height - barHeight) * position / Math.max(1, total - visible), width, barHeight);
    }

    // *************************************************************************
    // Text
    // *************************************************************************

    public static int charWidth(Font font, char c) {
        return font.charWidth(c);
    }

    public static int charsWidth(Font font, char[] chars, int offset, int length) {
        // A length of 0 or less measures 0 without calling the font.
        return length <= 0 ? 0 : font.charsWidth(chars, offset, length);
    }

    public static int stringWidth(Font font, String s) {
        return s == null ? 0 : font.stringWidth(s);
    }

    // How many characters from the start of a text fit in a width.
    public static int fitLength(String s, Font font, int width) {
        // Returns the index of the first character that overflows: 5-pixel characters in width 12
        // give 2. s must not be null, and an empty text gives 0.
        int len = s.length();
        int w = 0;
        for (int i = 0; i < len; i++) {
            w += font.charWidth(s.charAt(i));
            if (w > width) {
                return i;
            }
        }
        return len;
    }

    public static int lastIndexOfChar(char[] chars, char c, int from, int to) {
        // Searches backwards over from..to-1 and gives -1 when c is absent.
        for (int i = to - 1; i >= from; i--) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    // Wraps a text into lines of the width, as {start, length} pairs.
    public static Vector wrapLines(char[] chars, int length, Font font, int width) {
        // A line ends at a newline, at the text end, or before the first character that would
        // overflow; an overflowing word moves back to its preceding space. With room for three
        // characters, "ab cd" gives {0, 2} and {3, 2}. Two newlines in a row give a pair of length
        // 0.
        Vector lines = new Vector();
        int start = 0;
        while (start < length) {
            int w = 0;
            int end = start;
            while (end < length && chars[end] != '\n' && w + font.charWidth(chars[end]) <= width) {
                w += font.charWidth(chars[end]);
                end++;
            }
            // Only a break inside a word is moved; a break at a newline, a space or the text end
            // stays.
            if (end < length && chars[end] != '\n' && chars[end] != ' ') {
                int space = lastIndexOfChar(chars, ' ', start, end);
                // A space at start is not used. A word wider than the line is cut where it
                // overflows.
                if (space > start) {
                    end = space;
                } else if (end == start) {
                    // A character wider than the whole width still gets a line of its own, so
                    // start always advances and the loop ends.
                    end++;
                }
            }
            lines.addElement(new int[] { start, end - start });
            start = end;
            // One separator at the break is dropped and belongs to no line; a second space starts
            // the next line.
            if (start < length && (chars[start] == '\n' || chars[start] == ' ')) {
                start++;
            }
        }
        return lines;
    }

    public static char[] toCharsOrEmpty(String s) {
        return s == null ? new char[0] : s.toCharArray();
    }

    /**
     * Drops every character below a space, which includes newline and tab, and DEL; null stays
     * null.
     */
    public static String stripControlChars(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= ' ' && c != 0x7f) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String[] splitRecords(String s) {
        // Empty items are skipped, so "a\n\nb\n" gives {"a", "b"}; null or an empty string gives
        // an empty array.
        Vector parts = new Vector();
        int start = 0;
        while (s != null && start < s.length()) {
            int end = s.indexOf(RECORD_SEPARATOR, start);
            if (end < 0) {
                end = s.length();
            }
            if (end > start) {
                parts.addElement(s.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static boolean isEmail(String s) {
        if (s == null || s.indexOf(' ') >= 0) {
            return false;
        }
        int at = s.indexOf('@');
        if (at < 1 || at != s.lastIndexOf('@')) {
            return false;
        }
        String domain = s.substring(at + 1);
        int dot = domain.indexOf('.');
        return dot > 0 && !domain.endsWith(".");
    }

    public static String formatDate(Date date) {
        // Gives "yyyy-MM-dd HH:mm" in the time zone of Calendar.getInstance.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-');
        // Calendar months count from 0.
        appendTwoDigits(sb, c.get(Calendar.MONTH) + 1).append('-');
        appendTwoDigits(sb, c.get(Calendar.DAY_OF_MONTH)).append(' ');
        appendTwoDigits(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        return appendTwoDigits(sb, c.get(Calendar.MINUTE)).toString();
    }

    private static StringBuffer appendTwoDigits(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        return sb.append(n);
    }

    public static void setTextFieldString(TextField field, String s) {
        try {
            // Text over the field's maximum is cut. If the field still refuses it, the
            // IllegalArgumentException is dropped and the old text stays.
            field.setString(fit(s, field.getMaxSize()));
        } catch (IllegalArgumentException e) {
        }
    }

    public static void setTextBoxString(TextBox box, String s) {
        try {
            box.setString(fit(s, box.getMaxSize()));
        } catch (IllegalArgumentException e) {
        }
    }

    private static String fit(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : s;
    }

    // Lets a text field hold as much as the phone allows, up to what a queued message can carry.
    public static void fitTextFieldMaxSize(TextField field) {
        field.setMaxSize(1000);
    }

    // *************************************************************************
    // Inbox filter and order
    // *************************************************************************

    // Inserts a message newest first; returns its index, or -1 when its id is already listed.
    public static int insertSorted(MailMessage msg, Vector messages) {
        int size = messages.size();
        // messages must already be newest first. A message goes before the first older one, so
        // among equal dates it comes last.
        for (int i = 0; i < size; i++) {
            MailMessage other = (MailMessage) messages.elementAt(i);
            if (other.id == msg.id) {
                return -1;
            }
            if (other.date < msg.date) {
                messages.insertElementAt(msg, i);
                return i;
            }
        }
        messages.addElement(msg);
        return size;
    }

    // Each term holds the letters of one keypad key, in the order typed: a message matches
    // when a word of its sender or subject starts with a letter of each key in turn.
    public static boolean matchesItem(Vector terms, MailMessage msg) {
        return matchesWords(terms, msg.name) || matchesWords(terms, msg.address)
                || matchesWords(terms, msg.subject);
    }

    private static boolean matchesWords(Vector terms, String text) {
        if (text == null) {
            return false;
        }
        // Terms are matched against lower-cased text, so their letters must be lower case. Only
        // a-z and 0-9 form words; anything else separates them.
        String lower = text.toLowerCase();
        int len = lower.length();
        for (int i = 0; i < len; i++) {
            boolean wordStart = isWordChar(lower.charAt(i)) && (i == 0 || !isWordChar(lower.charAt(i - 1)));
            if (wordStart && matchesAt(terms, lower, i)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAt(Vector terms, String lower, int start) {
        for (int t = 0; t < terms.size(); t++) {
            // Characters are taken in a row from the word start: terms {"def", "abc"} match
            // "Dave". An empty terms vector matches any text that has a word.
            int pos = start + t;
            if (pos >= lower.length() || ((String) terms.elementAt(t)).indexOf(lower.charAt(pos)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    // *************************************************************************
    // Message body cache
    // *************************************************************************

    public static synchronized byte[] cacheGet(MailMessage msg) {
        return (byte[]) cache.get(msg);
    }

    public static synchronized void cachePut(MailMessage msg, byte[] data) {
        // The old entry goes first so its bytes are not counted twice.
        cacheRemove(msg);
        // A body larger than CACHE_LIMIT empties the cache and is then stored anyway.
        evictCache(data.length);
        cache.put(msg, data);
        cacheSize += data.length;
    }

    public static synchronized void cacheRemove(MailMessage msg) {
        byte[] data = (byte[]) cache.remove(msg);
        if (data != null) {
            cacheSize -= data.length;
        }
    }

    // Drops cached bodies until the given number of bytes fits.
    public static synchronized void evictCache(int needed) {
        // Entries go in the Hashtable's enumeration order, which says nothing of their age.
        Enumeration keys = cache.keys();
        while (cacheSize + needed > CACHE_LIMIT && keys.hasMoreElements()) {
            cacheRemove((MailMessage) keys.nextElement());
        }
    }

    // *************************************************************************
    // Numbers of N bytes, big-endian
    // *************************************************************************

    public static int bytesNeededFor(int n) {
        // Counts the bytes of n as unsigned, 1 to 4: 0 and 255 need 1, 256 needs 2, 65536 needs 3,
        // and any negative n needs 4.
        int bytes = 1;
        while (bytes < 4 && (n >>> (8 * bytes)) != 0) {
            bytes++;
        }
        return bytes;
    }

    public static int bytesToInt(int n, byte[] data, int offset) {
        // Reads n bytes big-endian as unsigned: {0x01, 0x02} gives 258. With n of 4 the result may
        // be negative.
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    public static void writeInt(int value, int n, byte[] data, int offset) {
        // The inverse of bytesToInt: the low n bytes go out big-endian and higher bits are
        // dropped, so 258 with n 2 writes 0x01, 0x02.
        for (int i = n - 1; i >= 0; i--) {
            data[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static long readLong(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    public static boolean hasNonZeroByte(int n, byte[] data, int offset) {
        // An n of 0 or less gives false.
        for (int i = 0; i < n; i++) {
            if (data[offset + i] != 0) {
                return true;
            }
        }
        return false;
    }

    public static int[] concatArrays(int[] a, int[] b) {
        int[] result = new int[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // *************************************************************************
    // Streams
    // *************************************************************************

    public static int readInt(InputStream in) throws IOException {
        // Like DataInputStream.readInt on any stream: four bytes big-endian, and an IOException if
        // the stream ends first.
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("eof");
            }
            value = (value << 8) | b;
        }
        return value;
    }

    public static void readFully(ProgressScreen progress, InputStream in, byte[] buffer, int offset, int length) throws IOException {
        // progress must not be null and gets the running total after each read; a length of 0
        // returns without calling it.
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, offset + read, length - read);
            if (n < 0) {
                throw new IOException("eof");
            }
            read += n;
            progress.setProgress(read, length);
        }
    }

    // Reads a downloaded frame: the header and the content, padded to whole blocks.
    public static TarArchive readFrame(InputStream in, int frameLength) throws IOException {
        // The layout is a 2-byte header length, the header, a 2-byte content length, then the
        // content. The two lengths are the extra 4 bytes: a 100-byte header with 300 bytes of
        // content needs a frameLength of 404.
        DataInputStream din = new DataInputStream(in);
        byte[] header = new byte[din.readUnsignedShort()];
        din.readFully(header);
        int contentLength = din.readUnsignedShort();
        if (header.length + contentLength + 4 != frameLength) {
            throw new IOException("frL=" + frameLength);
        }
        // Only contentLength bytes come from the stream; the padding up to the block size stays
        // zero.
        byte[] content = new byte[TarArchive.roundUpToBlock(contentLength)];
        din.readFully(content, 0, contentLength);
        return new TarArchive(header, content);
    }

    public static void copyStream(DataInputStream in, DataOutputStream out, int length) throws IOException {
        // The whole length is buffered at once; a length of 0 or less copies nothing.
        if (length > 0) {
            byte[] buffer = new byte[length];
            in.readFully(buffer);
            out.write(buffer);
        }
    }

    // The packet of sendMessage.do: version, reply/forward id, type, recipients, subject, body, attachments.
    public static byte[] encodeMessage(long id, EmailAddress[] recipients, String subject, String body, Vector attachments, int type) {
        // A null name, subject or body goes out as an empty string; recipients must not be null.
        // writeUTF holds at most 65535 encoded bytes a string; a longer one raises an IOException,
        // which is dropped, and the bytes written until then are returned.
        CanvasUtil buffer = new CanvasUtil();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeShort(2);
            out.writeLong(id);
            out.writeByte(type);
            out.writeShort(recipients.length);
            for (int i = 0; i < recipients.length; i++) {
                out.writeUTF(recipients[i].address);
                out.writeUTF(recipients[i].name == null ? "" : recipients[i].name);
            }
            out.writeUTF(subject == null ? "" : subject);
            out.writeUTF(body == null ? "" : body);
            int count = attachments == null ? 0 : attachments.size();
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                // Each attachment is sent as its toString text.
                out.writeUTF(attachments.elementAt(i).toString());
            }
            out.close();
        } catch (IOException e) {
        }
        return buffer.toByteArray();
    }

    // *************************************************************************
    // System
    // *************************************************************************

    public static void deleteStore(String name) {
        // Any exception, including a missing store, is ignored.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static void sleep(long millis) {
        // An interruption ends the sleep early.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
