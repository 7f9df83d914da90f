/*
 * Displays one stored mail message and lets the user scroll, reply, delete, view recipients and
 * fetch more of a long body. loadMessage pulls the message's packed bytes, and parseBody walks
 * their length-prefixed fields (To, CC, body, attachment names, record list), leaving reader at
 * the body. wrapText then decodes body bytes into chars lazily and splits them into lineStarts,
 * only as far as paintContent's scroll window needs. appendFetchedData merges a fetched
 * continuation into messageData and resumes decoding where it stopped. Key and command handlers
 * change scrollOffset, headersVisible and showingRecipients and then repaint; empty hooks let
 * subclasses act on records and scrolling.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageScreen extends BaseCanvas 
    implements CommandListener, Runnable, ActionState {

    /**
     * Returned by commandsFor when a record type has no commands, so updateCommands adds or
     * removes nothing.
     */
    public static final Command[] EMPTY_COMMANDS = {};
    
    private static final Command REPLY = new Command("Reply", Command.SCREEN, 2);
    private static final Command DELETE = new Command("Delete", Command.SCREEN, 4);
    private static final Command READ_MORE = new Command("Read More", Command.SCREEN, 5);
    private static final Command REPLY_ALL = new Command("Reply All", Command.SCREEN, 6);
    private static final Command RECIPIENTS = new Command("Recipients", Command.SCREEN, 7);
    private static final Command SHOW_MESSAGE = new Command("Show Message", Command.SCREEN, 7);
    public static final Command BACK = new Command("Back", Command.BACK, 10);

    public final MessageList mailbox;
    
    /**
     * When true, the full From/Subject/Date box and the attachment list are drawn; the first
     * scroll down clears it before any text moves.
     */
    public boolean headersVisible = true;
    
    private boolean showingRecipients = false;

    public final int leftMargin;
    public final int rightMargin;
    
    public Object[] messageKey;
    public MailMessage messageInfo;
    public char[] subjectChars;
    /**
     * Packed message: To, CC and body, each after an unsigned 2-byte length, then attachment names
     * as one UTF string, then the record-list length, a record count and 7-byte records.
     */
    private byte[] messageData;
    private String toAddresses;
    private String ccAddresses;
    public String[] attachmentNames;
    public DataInputStream reader;
    /**
     * One int[]{start, length} per wrapped line, indexing into chars; it grows at its end as
     * wrapText runs, and appendFetchedData may drop the last line.
     */
    public final Vector lineStarts;
    /**
     * Decoded body text; charCount chars are valid, and charPos is where the next wrapText call
     * resumes.
     */
    public char[] chars;
    public int charCount;
    /**
     * Body bytes in messageData; bytesRead counts those readChar has consumed, and decoding is
     * complete when the two are equal.
     */
    public int bodyLength;
    public int bytesRead;
    public int charPos;
    public int scrollOffset = 0;
    public int visibleLines;
    public int recipientLineCount;
    /**
     * int[]{type, offset, length} for each record that acceptsRecord allows.
     */
    public final Vector recordEntries;
    public int selectedIndex;
    
    private SyncWorker scrollThread;
    
    public final Vector commandRecordTypes = new Vector();

    public boolean downPressed = false;
    public boolean upPressed = false;
    
    public final Font bodyFont;
    public final Font headerFont;
    public final int lineHeight2;
    public final int textWidth;
    
    public MessageScreen(MessageList mailbox, BaseController controller) {
        super(controller, "VMS");
        this.mailbox = mailbox;

        lineStarts = new Vector();
        chars = new char[2048];
        
        // Created unstarted, so onKeyReleased can call halt even before any key press.
        scrollThread = new SyncWorker(this, false);
        
        int width = this.getWidth();
        bodyFont = CanvasUtil.plainFont;
        headerFont = CanvasUtil.boldFont;
        lineHeight2 = bodyFont.getHeight();
        int rightMarginPercent = 3;
        // For a width of 240: left margin 4, right margin 7 (7.2 truncated), textWidth 240 - 7 - 4
        // - 4 = 225.
        leftMargin = width * 2 / 100;
        rightMargin = width * rightMarginPercent / 100;
        textWidth = width - rightMargin - leftMargin - 4;
        recordEntries = new Vector();

        addCommand(DELETE);
        addCommand(BACK);
    }

    private static void skipField(final DataInputStream reader) 
            throws IOException {
        // Each field is preceded by an unsigned 2-byte length, so skipping that many bytes lands
        // on the next field's length.
        reader.skip(reader.readUnsignedShort());
    }
    
    public void loadMessage(Object[] key) throws IOException {
        recordEntries.removeAllElements();
        selectedIndex = 0;
        
        // Strips the previous message's record commands before the new message's records are
        // parsed.
        removeRecordCommands();
        
        messageKey = key;
        messageInfo = MailboxScreen.getMessage(messageKey);
        subjectChars = CanvasUtil.toCharsOrEmpty(messageInfo.getSubject());
        messageData = MailboxScreen.getBytes(messageKey);
        
        toAddresses = "";
        ccAddresses = "";
        
        lineStarts.removeAllElements();
        charCount = 0;
        charPos = 0;
        // bytesRead must be zero before the first paint so that wrapText decodes from the body
        // start where parseBody left reader.
        parseBody();
        bytesRead = 0;

        scrollOffset = 0;
        headersVisible = true;
        showingRecipients = false;

        // Reply commands appear only for messages that allow replies, and the message view always
        // starts by offering Recipients rather than Show Message.
        if (messageInfo.canReply()) {
            addCommand(REPLY);
            addCommand(REPLY_ALL);
            if (showingRecipients) {
                showingRecipients = false;
                this.removeCommand(SHOW_MESSAGE);
                this.addCommand(RECIPIENTS);
            }
            else {
                this.addCommand(RECIPIENTS);
                this.removeCommand(SHOW_MESSAGE);
            }
        }
        else {
            removeCommand(REPLY);
            removeCommand(REPLY_ALL);
            removeCommand(RECIPIENTS);
            removeCommand(SHOW_MESSAGE);
        }
        
        // Read More is offered only when the stored data is exactly 2048 bytes long.
        if (messageData.length == 2048) {
            this.addCommand(READ_MORE);
        }
        else {
            this.removeCommand(READ_MORE);
        }

        repaint();
    }
    
    public final void removeRecordCommands() {
        // Removes the commands of every record type listed in commandRecordTypes.
        for (int i = 0; i < commandRecordTypes.size(); i++) {
            int recordType = ((Integer) commandRecordTypes.elementAt(i)).intValue();
            updateCommands(recordType, false);
        }
    }

    private void parseBody() throws IOException {
        ByteArrayInputStream in = null;

        in = new ByteArrayInputStream(messageData);
        reader = new DataInputStream(in);
        // Skips the To, CC and body fields to reach the attachment names.
        skipField(reader);
        skipField(reader);
        skipField(reader);

        attachmentNames = CanvasUtil.splitRecords(reader.readUTF());

        recordEntries.removeAllElements();
        
        // Skips the record-list length; after the count, each record is a 1-byte type, a 4-byte
        // offset and an unsigned 2-byte length.
        reader.skip(2);
        short recordCount = reader.readShort();
        for (int i = 0; i < recordCount; i++) {
            int recordType = reader.read() & 0xFF;
            int offset = reader.readInt();
            // Masking reads the length as unsigned, 0 to 65535.
            int dataLength = reader.readShort() & 0xFFFF;
            
            int[] entry = {
                recordType,
                offset,
                dataLength
            };
            
            if (acceptsRecord(entry)) {
                recordEntries.addElement(entry);
            }
        }
        
        // With -1, if selectedIndex points at an existing entry, that entry's type commands are
        // added; with no entries, nothing changes.
        selectRecord(-1);

        //Rewind and position the reader at the start of the body
        reader.reset();
        // reset returns to offset 0 because a ByteArrayInputStream's mark starts there; skipping
        // To and CC leaves reader on the body length.
        skipField(reader);
        skipField(reader);
        
        bodyLength = reader.readUnsignedShort();
    }    
    
    public final void appendFetchedData(InputStream in) throws IOException {
        // reader2 reads the fetched part (body length and bytes, then record-list length, count
        // and records); reader3 rereads the existing messageData.
        DataInputStream reader2 = new DataInputStream(in);
        ByteArrayInputStream in2 = new ByteArrayInputStream(messageData);
        DataInputStream reader3 = new DataInputStream(in2);
        
        // CanvasUtil serves here as the output stream whose bytes become the new messageData.
        CanvasUtil buffer = new CanvasUtil();
        DataOutputStream writer = new DataOutputStream(buffer);
        
        // If the whole old body was decoded, wrapText committed its last partial line as final;
        // dropping it and rewinding charPos re-wraps that text together with the new bytes.
        if (bytesRead == bodyLength && lineStarts.size() > 0) {
            int[] lastLine = (int[]) lineStarts.elementAt(lineStarts.size() - 1);
            lineStarts.removeElementAt(lineStarts.size() - 1);
            charPos = lastLine[0];
        }
        
        //To addresses
        int len = reader3.readShort();
        writer.writeShort(len);
        CanvasUtil.copyStream(reader3, writer, len);
        
        //CC addresses
        len = reader3.readShort();
        writer.writeShort(len);
        CanvasUtil.copyStream(reader3, writer, len);

        //Body: the fetched part is appended
        len = reader3.readUnsignedShort();
        // The body length becomes the sum of the old and fetched lengths, followed by the old
        // bytes and then the fetched bytes.
        int len2 = reader2.readShort();
        writer.writeShort(len + len2);
        
        CanvasUtil.copyStream(reader3, writer, len);
        CanvasUtil.copyStream(reader2, writer, len2);

        //Attachment names
        len = reader3.readShort();
        writer.writeShort(len);
        CanvasUtil.copyStream(reader3, writer, len);        
        
        //Records list: lengths (less one count) and record counts are added together
        len = reader3.readShort();
        int recordsLen2 = reader2.readShort();
        // Example: old 16 (2-byte count plus two records) and fetched 9 (count plus one record)
        // give 16 + 9 - 2 = 23 = 2 + 3×7.
        int recordsLen = len + recordsLen2 - 2;
        
        writer.writeShort(recordsLen);
        writer.writeShort(reader3.readShort() + reader2.readShort());

        CanvasUtil.copyStream(reader3, writer, len - 2);
        CanvasUtil.copyStream(reader2, writer, recordsLen2 - 2);
        
        writer.close();
        
        messageData = buffer.toByteArray();
        
        // parseBody reparses records and the larger bodyLength and leaves reader at the body
        // start. bytesRead is not reset, so skipping it resumes readChar just past bytes already
        // in chars.
        parseBody();
        reader.skip(bytesRead);
        
        // fetchMore requests 4094 bytes, so only a full 4094-byte chunk keeps Read More available.
        if (len2 == 0 || len2 + 2 != 4096) {
            this.removeCommand(READ_MORE);
        }
    }

    /**
     * Makes lineStarts reach firstLine + lineCount, decoding and wrapping only what is missing.
     * Example: firstLine 10, lineCount 8 and 15 known lines give 3 missing, so up to 6 more lines
     * are built, the 3 extra readying the next scroll steps.
     */
    public final void wrapText(Font f, int firstLine, int lineCount, 
            int width) throws IOException {
        char c;
        int charWidth;
        int lineWidth;
        int lineStart;
        int lineLength;

        int newLines = firstLine + lineCount - lineStarts.size();

        //If we already know about enough lines to 
        //fill the scroll window, return
        if (newLines <= 0) {
            return;
        }

        newLines += 3;

        lineStart = charPos;
        lineLength = 0;
        lineWidth = 0;

        // Runs while body bytes are still undecoded or decoded chars lie beyond charPos.
        while (newLines > 0 && (bytesRead < bodyLength || charPos < charCount)) {
            boolean addWidth = true;
            if (charPos < charCount) {
                c = chars[charPos];
            }
            else {
                c = readChar();
                // The buffer doubles when full, so 2048 chars become 4096.
                if (chars.length <= charCount) {
                    char[] newChars = new char[chars.length * 2];
                    System.arraycopy(chars, 0, newChars, 0, chars.length);
                    chars = newChars;
                }
                chars[charCount++] = c;
            }
            
            charPos++;
            
            // The new char's width is tested before it is added, so a line never exceeds width
            // unless one char alone is wider.
            charWidth = CanvasUtil.charWidth(f, c);
            
            if (charWidth + lineWidth > width) {
                //Uh-oh... the word we're adding won't fit. Time for a line-break!
                
                if (c == ' ' || c == '\n') {
                    //Special case: never counted the width of 
                    //the character that pushed us over the edge.
                    addWidth = false;

                    //Simple line-break on a space or explicit line-break
                    lineStarts.addElement(new int[] {lineStart, lineLength});
                    newLines--;
                    // The +1 skips the space or newline, so the break char belongs to no line.
                    lineStart += lineLength + 1;
                    lineLength = 0;
                    lineWidth = 0;
                }
                else {

                    int excessChar = -1;                 
                    // Looks for the last space in the current line, which excludes c.
                    excessChar = CanvasUtil.lastIndexOfChar(chars, ' ', lineStart, lineStart + lineLength);
                    
                    if (excessChar != -1) {
                        int endOfLine = lineStart + lineLength;
                        
                        // Example: "hello wor" with 'l' overflowing gives the line "hello", and
                        // "wor" carries over with its width recomputed; then 'l' is added to it.
                        lineStarts.addElement(new int[] {lineStart, excessChar - lineStart});
                        lineStart = excessChar + 1;
                        lineLength = endOfLine - lineStart;
                        lineWidth = CanvasUtil.charsWidth(f, chars, lineStart, lineLength);
                    }
                    else {
                        //Tricky. The word is not broken by any whitespace
                        lineStarts.addElement(new int[] {lineStart, lineLength});
                        newLines--;
                        // No +1 here: c itself becomes the first char of the next line through the
                        // addWidth step below.
                        lineStart += lineLength;
                        lineLength = 0;
                        lineWidth = 0;
                    }
                }
            }
            else if (c == '\n') {
                addWidth = false;

                //Simple line-break on a space or explicit line-break
                lineStarts.addElement(new int[] {lineStart, lineLength});
                newLines--;
                lineStart += lineLength + 1;
                lineLength = 0;
                lineWidth = 0;                
            }

            if (addWidth) {
                //Prevent a space at the start of a line
                if (c == ' ' && lineLength == 0) {
                    // Moving lineStart past the space, rather than counting it, keeps lines from
                    // starting with a space.
                    lineStart++;
                    continue;
                }
                
                //Continuing to build our line
                lineWidth += charWidth;
                lineLength++;
            }
        }
        
        //If we're at the end of the message, commit the last line
        if (bytesRead == bodyLength && lineLength > 0) {
            // The final partial line is committed only once the whole body is decoded; before that
            // it stays open for a later call.
            lineStarts.addElement(new int[] {lineStart, lineLength});
            lineStart += lineLength;
            
        }
        
        // The next call restarts from the unfinished line's first char, rescanning decoded chars
        // from the buffer to rebuild its width.
        charPos = lineStart;
    }

    /**
     * Decodes one UTF-8 character of 1 to 3 bytes, adding each byte to bytesRead. Example: 0xC3
     * 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. At end of stream read() returns -1, which masks to
     * 0xFF and so reaches the default case.
     */
    private char readChar() throws IOException {
        char c;
        int range;
        int second = reader.read() & 0xFF;
        bytesRead++;
        if (second <= 127) {
            c = (char) second;
        }
        else {
            // A high nibble of 12 or 13 means a 2-byte sequence and 14 a 3-byte one; 8–11
            // (continuation bytes) and 15 throw.
            switch (second >> 4) {
            case 12: {
                int third = reader.read() & 0xFF;
                bytesRead++;
                checkContinuation(third);
                range = ((second & 0x1F) << 6) | ((third & 0x3F) << 0);
                c = (char) range;
                break;
            }

            case 13: {
                int third = reader.read() & 0xFF;
                bytesRead++;
                checkContinuation(third);
                range = ((second & 0x1F) << 6) | ((third & 0x3F) << 0);
                c = (char) range;
                break;
            }

            case 14: {
                int third = reader.read() & 0xFF;
                bytesRead++;
                int fourth = reader.read() & 0xFF;
                bytesRead++;
                checkContinuation(third);
                checkContinuation(fourth);
                // Example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                range = ((second & 0x0F) << 12) | ((third & 0x3F) << 6) | ((fourth & 0x3F) << 0);
                c = (char) range;
                break;
            }

            default:
                throw new IOException("InvHB");
            }
        }
        return c;
    }
    
    private static void checkContinuation(int third) throws IOException {
        // Continuation bytes must have the bit form 10xxxxxx.
        if ((third & 0xC0) != 0x80) {
            throw new IOException("UTFInF");
        }
    }

    /**
     * Empty hook called after each body line is drawn, with that line's y and its start and end
     * offsets in chars.
     */
    public void paintOverlay(Graphics g, int x, int y,
            int from, int to) {
    }
    
    public final void paintContent(Graphics g) {
        int y = 0;
        int x = 0;
        
        g.setFont(bodyFont);

        int labelHeight = 0;
        
        x += labelHeight;
        
        int width = this.getWidth();
        int height = this.getHeight();

        g.setColor(0xFFFFFF);
        g.fillRect(1, 0, width, height);
        
        y += paintHeader(g, x, y, width);
        
        // The attachment list is painted first, so its height can be subtracted from the text
        // area.
        int attachmentsHeight = paintAttachments(g, width, height);
        
        int dataStart = y;
        
        // Example: height 320, header 45, attachments 30 and line height 15 give 245 / 15 = 16
        // visible lines.
        visibleLines = (height - y - attachmentsHeight - labelHeight) / lineHeight2;
        
        g.setColor(0x00);
        
        if (showingRecipients) {
            Vector recipientNames = new Vector();
            
            recipientNames.addElement("To:" + (char) 0x06);
            loadHeaderStrings();
            String[] toAddresses2 = CanvasUtil.splitRecords(toAddresses);
            for (int i = 0; i < toAddresses2.length; i++) {
                recipientNames.addElement(toAddresses2[i]);
            }
            
            String[] ccAddresses2 = CanvasUtil.splitRecords(ccAddresses);
            if (ccAddresses2.length != 0) {
                recipientNames.addElement("CC:" + (char) 0x06);
                for (int i = 0; i < ccAddresses2.length; i++) {
                    recipientNames.addElement(ccAddresses2[i]);
                }
            }
            
            recipientLineCount = 0;
            for (int i = 0; i < recipientNames.size(); i++) {
                String n = ((String) recipientNames.elementAt(i));
                char[] nameChars = CanvasUtil.toCharsOrEmpty(n);
                Vector wrapLines = CanvasUtil.wrapLines(nameChars, nameChars.length, bodyFont, textWidth);
                // Skips the wrapped lines of this entry that lie above scrollOffset; drawCharLines
                // returns how many lines it drew, which advances y.
                int linesToDrawNow = scrollOffset - recipientLineCount > 0 ? scrollOffset - recipientLineCount : 0;
                linesToDrawNow = CanvasUtil.drawCharLines(g, nameChars, 
                        wrapLines, bodyFont,
                        linesToDrawNow, visibleLines, 
                        x + leftMargin, y);
                
                y += bodyFont.getHeight() * linesToDrawNow;
                // The total across all entries bounds scrollDown in recipient mode and sizes the
                // scroll bar.
                recipientLineCount += wrapLines.size();
            }
            
            CanvasUtil.drawScrollBar(g, width - rightMargin, 
                    dataStart, rightMargin, 
                    height - dataStart - attachmentsHeight - labelHeight, 
                    recipientLineCount, 
                    scrollOffset, 
                    visibleLines);            
        }
        else {
            int drawHeight = 0;

            try {
                // Wraps only up to the visible window; a malformed byte sequence is printed, and
                // whatever lines already exist are drawn.
                wrapText(bodyFont, scrollOffset, visibleLines, textWidth);
            }
            catch (IOException e) {
                e.printStackTrace();
            }        
            
            g.setFont(bodyFont);
            drawHeight = bodyFont.getHeight();
            for (int i = scrollOffset; i < scrollOffset + visibleLines && i < lineStarts.size(); i++) {
                int[] lineStart = ((int[]) lineStarts.elementAt(i));
                CanvasUtil.drawCharsClipped(g, chars, lineStart[0], lineStart[1], x + leftMargin, y, Graphics.LEFT | Graphics.TOP);
                paintOverlay(g, x, y, lineStart[0], lineStart[0] + lineStart[1]);
                y += drawHeight;
            }
    
            int totalLines;
            // While decoding is partial, the total is extrapolated: 40 lines from 1000 of 4000
            // bytes estimate 160; with nothing read it is 0, which avoids dividing by zero.
            if (bytesRead < bodyLength) {
                if (bytesRead == 0) {
                    totalLines = 0;
                }
                else {
                    totalLines = lineStarts.size() * bodyLength / bytesRead;
                }
            }
            else {
                totalLines = lineStarts.size();
            }
            
            CanvasUtil.drawScrollBar(g, width - rightMargin, 
                    dataStart, rightMargin, 
                    height - dataStart - attachmentsHeight - labelHeight, 
                    totalLines, 
                    scrollOffset, 
                    visibleLines);
        }
    }

    private void loadHeaderStrings() {
        // Reads To and CC lazily from the first two UTF fields; loadMessage clears them, so each
        // message is read again, and a failure leaves both empty.
        if (toAddresses == null || toAddresses.length() == 0) {
            ByteArrayInputStream in = null;
            try {
                in = new ByteArrayInputStream(messageData);
                DataInputStream reader = new DataInputStream(in);
    
                toAddresses = reader.readUTF();
                ccAddresses = reader.readUTF();
            }
            catch (IOException e) {
                toAddresses = "";
                ccAddresses = "";
            }
        }
    }
    
    /**
     * Returns the header height, which paintContent uses as the y where text starts: subject lines
     * plus two when expanded (at least one subject line), one line when collapsed.
     */
    public final int paintHeader(Graphics g, int x, int y, int width) {
        int boxHeight = lineHeight2;
        
        int fromWidth = CanvasUtil.stringWidth(headerFont, "From:");
        if (headersVisible) {
            int subjectWidth = CanvasUtil.stringWidth(headerFont, "Subject:");
            int dateWidth = CanvasUtil.stringWidth(headerFont, "Date:");
            Vector subjectLines =  CanvasUtil.wrapLines(subjectChars, 
                    subjectChars.length, bodyFont, width - subjectWidth);
            
            int subjectHeight = 1;
            if (subjectLines.size() != 0) {
                subjectHeight = subjectLines.size();
            }
            
            boxHeight = lineHeight2 * (subjectHeight + 2);
            
            g.setColor(0xC3D9FF);
            g.fillRect(x + 1, y, width - 2, boxHeight);
            x += 4;
            
            g.setColor(0x00);
            g.setFont(headerFont);
            CanvasUtil.drawStringSafe(g, "From:", x, y, Graphics.TOP | Graphics.LEFT);
            
            g.setFont(bodyFont);
            CanvasUtil.drawStringSafe(g, messageInfo.getDisplayName(), x + fromWidth, y, Graphics.TOP | Graphics.LEFT);
            // Assigns y and subjectY together, one line below From.
            int subjectY = y += lineHeight2;
    
            g.setFont(headerFont);
            CanvasUtil.drawStringSafe(g, "Subject:", x, subjectY, Graphics.TOP | Graphics.LEFT);
            
            int subjectDrawHeight = lineHeight2;
            if (subjectLines.size() > 0) {
                int linesDrawn = CanvasUtil.drawCharLines(g, 
                        subjectChars, subjectLines,
                        bodyFont, 0, subjectLines.size(), x + subjectWidth, subjectY);
                subjectDrawHeight = lineHeight2 * linesDrawn;
            }
            
            y = subjectY + subjectDrawHeight;
            
            g.setFont(headerFont);
            CanvasUtil.drawStringSafe(g, "Date:", x, y, Graphics.TOP | Graphics.LEFT);
    
            g.setFont(bodyFont);
            CanvasUtil.drawStringSafe(g, messageInfo.getDateText(), x + dateWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.setColor(0xC3D9FF);
            g.fillRoundRect(x + 1, y, width - 2, boxHeight, 15, 15);
            x += 4;
            
            g.setColor(0x00);
            g.setFont(headerFont);
            
            CanvasUtil.drawStringSafe(g, "From:", x, y, Graphics.TOP | Graphics.LEFT);
            
            g.setFont(bodyFont);
            CanvasUtil.drawStringSafe(g, messageInfo.getDisplayName(), x + fromWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        return boxHeight;
    }
    
    public final int paintAttachments(Graphics g, int width, int height) {
        int attachmentsHeight = 0;
        if (attachmentNames != null && headersVisible) {
            attachmentsHeight = lineHeight2 * attachmentNames.length;
            
            int attachmentsY = height - attachmentsHeight;
            
            g.setColor(0xADD8E6);
            g.fillRoundRect(1, attachmentsY, width - 2, attachmentsHeight, 15, 15);
            
            g.setColor(0xFFFFFF);
            // The white box is inset by one pixel so the blue fill shows as a border.
            attachmentsY++;
            g.fillRoundRect(2, attachmentsY, width - 4, attachmentsHeight - 2, 15, 15);
            
            for (int i = 0; i < attachmentNames.length; i++) {
                g.setColor(0x00);
                CanvasUtil.drawStringSafe(g, attachmentNames[i], 4, attachmentsY, Graphics.LEFT | Graphics.TOP);
                attachmentsY += lineHeight2;
            }
        }
        
        return attachmentsHeight;
    }
    
    /**
     * Up or down halts any live worker and starts a new one with the direction flag.
     */
    public final void onKeyPressed(int keyCode, int action) {
        switch (action) {
        case Canvas.UP:
            downPressed = false;
            upPressed = true;
            if (scrollThread.isAlive()) {
                scrollThread.halt();
            }
            scrollThread = new SyncWorker(this, upPressed);
            scrollThread.start();
            break;
        case Canvas.DOWN:
            upPressed = false;
            downPressed = true;
            if (scrollThread.isAlive()) {
                scrollThread.halt();
            }
            scrollThread = new SyncWorker(this, upPressed);
            scrollThread.start();
            break;
        }
    }

    public final void onKeyReleased(int keyCode, int action) {
        // Every release stops the repeat worker and clears both flags before the key is handled.
        scrollThread.halt();
        upPressed = false;
        downPressed = false;
        // Digit keys return before the game-action switch, so on devices where a digit also maps
        // to a game action, only the digit's meaning applies.
        switch (keyCode) {
        case Canvas.KEY_NUM4:
            confirmDelete();
            return;
        
        case Canvas.KEY_NUM1:
            if (messageInfo != null && messageInfo.canReply()) {
                reply();
            }
            return;
            
        case Canvas.KEY_NUM2:
            if (messageInfo != null && messageInfo.canReply()) {
                replyAll();
            }
            return;
            
        case Canvas.KEY_NUM0:
            headersVisible = !headersVisible;
            repaint();
            return;

        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            return;
        }            
        
        switch (action) {
        case Canvas.LEFT:
            mailbox.selectPrevious();
            // After the mailbox selection moves, the controller redisplays this screen with the
            // newly selected message.
            controller.showMessage(this);
            return;
            
        case Canvas.RIGHT:
            mailbox.selectNext();
            controller.showMessage(this);
            return;
            
        case Canvas.DOWN:
            return;

        case Canvas.UP:
            return;
            
        case Canvas.FIRE:
            // FIRE runs the selected record's action; the base hook returns false, so FIRE goes
            // back to the menu.
            if (!runSelectedAction(0)) {
                controller.showScreen(controller.getMenu());
            }
            return;
        }
    }

    public void commandAction(Command command, Displayable d) {
        if (command == REPLY) {
            reply();
            return;
        }
        else if (command == REPLY_ALL) {
            replyAll();
            return;
        }           
        else if (command == BACK) {
            controller.showScreen(controller.getMenu());
            return;
        }
        else if (command == DELETE) {
            confirmDelete();
            return;
        }
        else if (command == RECIPIENTS) {
            showRecipients();
            return;
        }
        else if (command == SHOW_MESSAGE) {
            showMessage();
            return;
        }
        else if (command == READ_MORE) {
            fetchMore();
            return;
        }
    }

    private void fetchMore() {
        ProgressScreen progressScreen = new ProgressScreen(
                controller, this, this, 
                "Getting More");
        controller.showScreen(progressScreen);

        
        // Asks for 4094 more bytes starting at the current bodyLength; the result arrives with
        // this screen given as a target.
        MessageLoadTask loadTask = new MessageLoadTask(
                controller, this, this, progressScreen, 
                messageInfo, bodyLength, 4094);
        controller.midlet.timer.schedule(loadTask, 0);        
    }

    private void replyAll() {
        MailMessage m = MailboxScreen.getMessage(messageKey);
        String body = "";

        // The message is looked up again by messageKey; the reply starts with an empty body, and
        // the two reply paths differ only in the mode number passed.
        ComposeBox compose = new ComposeBox(m.id, m.subject, body, this, controller, 3);
        controller.showScreen(compose);
    }

    private void reply() {
        MailMessage m = MailboxScreen.getMessage(messageKey);
        String body = "";

        ComposeBox compose = new ComposeBox(m.id, m.subject, body, this, controller, 1);
        controller.showScreen(compose);
    }

    private void confirmDelete() {
        DeferredAction cancelAction = new DeferredAction(2, controller, this, null);
        // Cancel returns to this screen; delete goes to the menu and carries this screen, whose
        // run() deletes the mailbox's selected message.
        DeferredAction deleteAction = new DeferredAction(2, controller, controller.getMenu(), new Object[] {this});
        
        ConfirmForm form = new ConfirmForm(
                "Delete?", 
                "Delete this message?", 
                cancelAction, 
                deleteAction,
                ConfirmForm.cancelCommand,
                ConfirmForm.deleteCommand);
        
        controller.showScreen(form);        
    }

    private void showRecipients() {
        // Swaps Recipients for Show Message and restarts scrolling at the top with headers shown;
        // showMessage does the reverse.
        showingRecipients = true;
        this.removeCommand(RECIPIENTS);
        this.addCommand(SHOW_MESSAGE);
        scrollOffset = 0;
        headersVisible = true;
        repaint();
    }

    private void showMessage() {
        showingRecipients = false;
        this.removeCommand(SHOW_MESSAGE);
        this.addCommand(RECIPIENTS);
        scrollOffset = 0;
        headersVisible = true;
        repaint();
    }
    
    /**
     * Returns true when already at the top, where it also reopens the headers; the offset never
     * drops below 0.
     */
    public final boolean scrollUp() {
        boolean atTop = false;
        if (scrollOffset == 0) {
            atTop = true;
            headersVisible = true;
        }
        scrollOffset = scrollOffset == 0 ? 0: scrollOffset - 1;
        onScrolledUp();
        repaint();
        return atTop;
    }
    
    /**
     * The first step down only collapses the headers. Later steps stop once the last line is
     * visible: for example, 20 fully decoded lines with 16 visible end at offset 4. While decoding
     * is partial, the offset keeps rising and paint wraps more lines.
     */
    public final boolean scrollDown() {
        boolean atEnd = false;

        if (headersVisible) {
            headersVisible = false;
        }
        else if (showingRecipients) {
            if (scrollOffset + visibleLines < recipientLineCount) {
                scrollOffset++;
            }
            else {
                atEnd = true;
            }
        }
        else {
            if (bytesRead >= bodyLength && scrollOffset + visibleLines >= lineStarts.size()) {
                atEnd = true;
            }
            else {
                scrollOffset++;
            }
            onScrolledDown();
        }
        
        repaint();
        return atEnd;
    }

    public final void run() {
        mailbox.deleteSelected();
    }
    
    public void onScrolledDown() {
    }

    public void onScrolledUp() {
    }

    /**
     * Empty hooks for subclasses: by default no record is kept, no record type has commands, and
     * FIRE does nothing.
     */
    public boolean acceptsRecord(int[] dataRecord) {
        return false;
    }
    
    public final boolean isDownPressed() {
        return downPressed;
    }

    public final boolean isUpPressed() {
        return upPressed;
    }

    public Command[] commandsFor(int index) {
        return EMPTY_COMMANDS;
    }

    public boolean runSelectedAction(int selectedCommand) {
        return false;
    }

    /**
     * Adds or removes the commands for the old and new entries' record types when the selection
     * changes; selectedIndex itself is not updated here.
     */
    public final void selectRecord(int index) {
        if (index != selectedIndex) {
            //If we are selecting something other than the current item
            if (selectedIndex >= 0 && selectedIndex < recordEntries.size()) {
                //If there is a currently selected item
                int[] entry = (int[])recordEntries.elementAt(selectedIndex);
                int recordType = entry[0];
                
                boolean removeOldCommands = true;
                
                if (index >= 0 && index < recordEntries.size()) {
                    int dataRecordType = ((int[])recordEntries.elementAt(index))[0];
                    if (dataRecordType == recordType) {
                        removeOldCommands = false;
                    }
                    else {
                        updateCommands(dataRecordType, false);
                    }
                }

                if (!removeOldCommands) return;
                
                updateCommands(recordType, true);                
            }
            else if (index >= 0 && index < recordEntries.size()) {
                //There is no currently selected item, so we are 
                //selecting the first displayed item
                
                int dataRecordType = ((int[])recordEntries.elementAt(index))[0];
                updateCommands(dataRecordType, false);
            }
        }
    }
    
    /**
     * addCommands chooses whether the record type's commands are added to the screen or removed
     * from it.
     */
    private void updateCommands(int recordType, boolean addCommands) {
        Command[] commands = commandsFor(recordType);
        for (int i = 0; i < commands.length; i++) {
            if (addCommands) {
                addCommand(commands[i]);
            }
            else {
                removeCommand(commands[i]);
            }
        }
    }
}
