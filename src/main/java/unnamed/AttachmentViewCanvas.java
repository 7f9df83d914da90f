/*
 * Shows one mail message on a scrollable canvas and adds actions for that message: forwarding,
 * inviting the sender, viewing image attachments, and acting on address records found in the body.
 * loadMessage runs the inherited load first, then rebuilds one "View" command per attachment, and
 * commandAction dispatches on command identity or label. Address records are kept in recordEntries
 * as int triples of type, char offset and length. The scroll handlers step the selection through
 * them, paintOverlay highlights them, and runSelectedAction acts on the selected one. Image
 * loading runs as a timer task behind a progress screen.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AttachmentViewCanvas extends MessageScreen {

    /**
     * isImageFile matches these against the end of a lowercased attachment name, so only such
     * attachments get a visible View command.
     */
    public static final String[] IMAGE_EXTENSIONS = new String[] {
            ".jpg",
            ".jpeg",
            ".png",
            ".bmp",
            ".wbmp",
            ".gif",
    };



    /**
     * The four display values are read once here and handed to every image load.
     */
    private final int screenHeight;
    private final int screenWidth;
    private final int screenColors;
    private final boolean colorScreen;
    /**
     * Holds one command per attachment in attachment order, including non-image ones that are
     * never shown, so indexOf of a command equals its attachment index.
     */
    private final Vector viewCommands;
    private final AppController app;

    public AttachmentViewCanvas(MessageList mailbox,
            AppController app) {
        super(mailbox, app);
        // acceptsRecord and commandsFor below treat record type 1 as an address.
        commandRecordTypes.addElement(new Integer(1));
        this.app = app;
        this.screenHeight = getHeight();
        this.screenWidth = getWidth();
        this.screenColors = controller.display.numColors();
        this.colorScreen = controller.display.isColor();
        this.viewCommands = new Vector();
        addCommand(forwardCommand);
    }

    public final void loadMessage(Object[] args) throws IOException {
        // Must run first, because it fills messageInfo and attachmentNames, which the rest of this
        // method reads.
        super.loadMessage(args);
        if (messageInfo.isSenderInvitable()) {
            addCommand(inviteCommand);
        } else {
            removeCommand(inviteCommand);
        }

        // rebuild the dynamic view commands
        for (int i = 0; i < viewCommands.size(); i++) {
            // Drops the previous message's View commands so their labels do not linger; the list
            // is then cleared and rebuilt.
            this.removeCommand((Command) viewCommands.elementAt(i));
        }
        viewCommands.removeAllElements();
        // Priorities start above the fixed commands (1, 3, 8, 9), so View commands come after
        // them; three attachments get 10, 11 and 12.
        int nextCommandPriority = 10;

        if (attachmentNames != null) {
            for (int i = 0; i < attachmentNames.length; i++) {
                String attachmentName = attachmentNames[i];
                // The "View " label prefix is what commandAction tests to recognise these
                // per-message commands.
                Command viewCommand = new Command("View " + attachmentName,
                        Command.SCREEN, nextCommandPriority);
                viewCommands.addElement(viewCommand);
                // Non-image attachments still get a list entry to keep indices aligned, but no
                // visible command.
                if (isImageFile(attachmentName)) {
                    addCommand(viewCommand);
                }
                nextCommandPriority++;
            }
        }


    }

    /**
     * View commands are matched by label, not identity, because they are recreated for each
     * message; the fixed commands are compared by reference.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == forwardCommand) {
            forward();
        } else if (c == inviteCommand) {
            sendInvite();
        } else if (c.getLabel().startsWith("View ")) {
            viewAttachment(c);
        } else if (c == composeToCommand) {
            runSelectedAction(0);
        } else if (c == saveAddressCommand) {
            runSelectedAction(1);
        } else {
            super.commandAction(c, d);
        }
    }

    private void sendInvite() {
        MailMessage msg = MailboxScreen.getMessage(messageKey);
        // Opens a compose box for the current message, with a fixed invitation subject and body.
        ComposeBox ic = new ComposeBox(msg.id,
                "Check out mailbeam!",
                "Hi!\r\n\r\n" +
                "I want to let you know about a cool free service called " +
                "mailbeam, which lets me get my email and news on my " +
                "cell phone.  Check it out - I think you'd like it.",
                this,
                controller,
                6);
        controller.showScreen(ic);
    }

    private void viewAttachment(Command c) {
        final int attIndex = viewCommands.indexOf(c);
        // A command not in the list gives -1, and the upper bound check keeps the array access
        // within attachmentNames.
        if (attIndex < 0 || attIndex >= attachmentNames.length) {
            return;
        }
        final String attachmentName = attachmentNames[attIndex];

        // start the load image task
        ImageViewer iv = new ImageViewer(controller);
        // A fresh ImageViewer is created for each view request, and quality 0 is passed through to
        // the load task.
        loadImage(app,
                this,
                iv,
                messageInfo,
                attachmentName,
                screenHeight,
                screenWidth,
                screenColors,
                colorScreen,
                0);
    }

    /**
     * Shows the progress screen first, then schedules the load task with no delay on the midlet
     * timer, so the work runs off the event thread while progress is displayed.
     */
    private final static void loadImage(AppController app,
            MessageScreen nextScreen,
            ImageViewer imageViewerScreen,
            MailMessage messageInfo,
            String attachmentName,
            int scrH,
            int scrW,
            int scrNumColors,
            boolean scrColor,
            int quality) {
        ProgressScreen progressDisplay = new ProgressScreen(app,
                imageViewerScreen, nextScreen, "Loading Image");
        app.showScreen(progressDisplay);
        ImageLoadTask loadTask = new ImageLoadTask(app, imageViewerScreen,
                nextScreen, progressDisplay, messageInfo, attachmentName,
                scrH, scrW, scrNumColors, scrColor, quality);

        app.midlet.timer.schedule(loadTask, 0);
    }

    private static final Command forwardCommand = new Command("Forward",
            Command.SCREEN, 3);

    private static final Command inviteCommand = new Command(
            "Invite Sender", Command.SCREEN, 9);

    private static final Command composeToCommand = new Command("Compose To",
            Command.SCREEN, 1);

    private static final Command saveAddressCommand = new Command(
            "Save Address", Command.SCREEN, 8);

    /**
     * The order must match runSelectedAction's argument: index 0 is compose, index 1 is save
     * address, which are also runAction's cases.
     */
    private static final Command[] composeCommands =
        new Command[] { composeToCommand, saveAddressCommand };

    /**
     * Example: "Photo.JPG" lowercases to "photo.jpg" and matches, while "photo.jpg.txt" does not;
     * null gives false.
     */
    private static boolean isImageFile(String attachmentName) {
        if (attachmentName == null) {
            return false;
        }
        String lc = attachmentName.toLowerCase();
        for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
            if (lc.endsWith(IMAGE_EXTENSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    private void forward() {
        // bring up composer for forwarding the message
        ComposeForm2 fwdForm = new ComposeForm2(app, null,
            "Fwd: " + messageInfo.subject, "", messageInfo.id,
            5);
        // The forward form's recipient picker is shown first, not the form itself.
        controller.showScreen(fwdForm.recipientPicker);
    }

    /**
     * Moves the selection back only if the previous record starts at or after the top visible
     * line, so it never lands on a record scrolled off the top. At record 0, with the view at the
     * top and headers visible, it moves to -1. selectRecord receives the old index.
     */
    public final synchronized void onScrolledUp() {
        final int oldIndex = selectedIndex;
        if (selectedIndex > 0) {
            final int ri = selectedIndex - 1;
            if (ri >= 0 && ri < recordEntries.size()) {
                final int[] rec = (int[]) recordEntries.elementAt(ri);
                if (scrollOffset >= 0 && scrollOffset < lineStarts.size()) {
                    final int[] topLineInfo = (int[]) lineStarts.elementAt(scrollOffset);
                    // Example: if the top line starts at char 120 and the previous record at char
                    // 110, the selection stays put.
                    if (rec[1] >= topLineInfo[0]) {
                        selectedIndex--;
                    }
                }
            }
        } else if (selectedIndex == 0 && scrollOffset == 0 && headersVisible) {
            selectedIndex--;
        }
        selectRecord(oldIndex);
    }

    /**
     * Moves the selection forward only if the next record ends within the last visible line. When
     * fewer lines remain than visibleLines, last is clamped. With scrollOffset 4 and visibleLines
     * 6, last is 9, but it becomes 7 if only 8 lines exist.
     */
    public final synchronized void onScrolledDown() {
        final int oldIndex = selectedIndex;
        if (selectedIndex < recordEntries.size() - 1) {
            final int ri = selectedIndex + 1;
            if (ri >= 0 && ri < recordEntries.size()) {
                final int[] rec = (int[]) recordEntries.elementAt(ri);
                int last = scrollOffset + visibleLines - 1;
                if (last >= lineStarts.size()) {
                    last = lineStarts.size() - 1;
                }
                if (last >= 0 && last < lineStarts.size()) {
                    final int[] bottomLineInfo = (int[]) lineStarts.elementAt(last);
                    // Line entries are read as start offset and length, so their sum is the line's
                    // end offset.
                    if (rec[1] + rec[2] <= bottomLineInfo[0] + bottomLineInfo[1]) {
                        selectedIndex++;
                    }
                }
            }
        }
        selectRecord(oldIndex);
    }

    // record type 1 is an address
    public final Command[] commandsFor(int recordType) {
        if (recordType == 1) {
            return composeCommands;
        } else {
            return EMPTY_COMMANDS;
        }
    }

    /**
     * Only address records (type 1) are accepted.
     */
    public final boolean acceptsRecord(int[] recordInfo) {
        return (recordInfo[0] == 1);
    }

    public final boolean runSelectedAction(final int selectedCommand) {
        // Returns false when nothing valid is selected, including the header position -1.
        if (selectedIndex < 0 ||
                recordEntries.size() <= 0 ||
                selectedIndex >= recordEntries.size()) {
            return false;
        }

        // record layout: type, offset, length
        final int[] rec = (int[]) recordEntries.elementAt(selectedIndex);
        try {
            // The record's text is cut from chars using its offset and length. true is returned
            // even when the action fails and the alert is shown.
            runAction(new String(chars, rec[1],
                rec[2]),
                    rec[0],
                    selectedCommand);
        } catch (ConnectionNotFoundException e) {
            controller.showAlert(new Alert("Error",
                "Your phone does not support this operation",
                    null, AlertType.ERROR), this);
        }
        return true;
    }



    /**
     * Command 0 opens a compose form seeded with the selected text. Command 1 opens a contact edit
     * form, given this screen and a new ContactListCanvas. Other command values do nothing, and
     * other record types are only logged with their type code.
     */
    private void runAction(final String selectedText, final int recordType,
            final int selectedCommand)
            throws ConnectionNotFoundException {
        if (recordType == 1) {
            switch (selectedCommand) {
                case 0: { // Compose Email
                    Displayable nextScreen = new ComposeForm("Compose",
                            controller, this,
                            selectedText, "", "",
                            4);
                    controller.showScreen(nextScreen);
                    break;
                }
                case 1: { // Save Address
                    ContactListCanvas clc = new ContactListCanvas(app);
                    final Displayable nextScreen = new ContactEditForm(app,
                            this, clc, selectedText);
                    controller.showScreen(nextScreen);
                    break;
                }
            }
        } else {
            log.write("UCA" + recordType, null, false);
        }
    }

    /**
     * Called for one line's char range, from startOffset up to endOffset, and works out each
     * record's overlap with that line. Example for a line covering 100 to 140: a record at 120
     * with length 30 gives start 120 and length 20. A record at 90 with length 20 gives start 100
     * and length 10.
     */
    public final void paintOverlay(final Graphics g, final int x, final int y,
            final int startOffset, final int endOffset) {
        for (int ri = 0; ri < recordEntries.size(); ri++) {
            final int[] rec = (int[]) recordEntries.elementAt(ri);
            int recStart = rec[1];
            int recEnd = recStart + rec[2];
            int overlapStart = -1;
            int overlapLen = 0;
            if (recStart >= startOffset && recStart < endOffset) {
                overlapStart = recStart;
                overlapLen = endOffset - overlapStart;
            }
            if (recEnd > startOffset && recEnd < endOffset) {
                if (overlapStart < startOffset) {
                    overlapStart = startOffset;
                }
                overlapLen = recEnd - overlapStart;
            }
            if (recStart <= startOffset && recEnd >= endOffset) {
                overlapStart = startOffset;
                overlapLen = endOffset - overlapStart;
            }

            // overlapStart stays -1 when the record does not touch this line, and then nothing is
            // drawn.
            if (overlapStart >= 0) {
                // The x position is the width of the line's characters before the overlap, plus
                // the margin.
                final int startx = x + leftMargin +
                        CanvasUtil.charsWidth(bodyFont, chars, startOffset,
                        overlapStart - startOffset);
                final int overlapWidth = CanvasUtil.charsWidth(
                        bodyFont, chars, overlapStart, overlapLen);
                // The selected record gets a filled box with its text redrawn on top, and other
                // records get an underline at lineHeight2. Two-colour displays use colour 0 for
                // both.
                if (ri == selectedIndex) {
                    g.setColor(screenColors == 2 ? 0 : 0xff9900);
                    g.fillRect(startx, y, overlapWidth, lineHeight2);
                    g.setColor(screenColors == 2 ? 0 : 0x333399);
                    CanvasUtil.drawCharsClipped(g, chars, overlapStart,
                            overlapLen, startx, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(screenColors == 2 ? 0 : 0x333399);
                    g.drawLine(startx, y + lineHeight2,
                            startx + overlapWidth, y + lineHeight2);
                }
                // Resets the colour to black for whatever draws next.
                g.setColor(0);
            }
        }
    }
}
