/*
 * Builds the compose screen for a new message (type 4), a message with the original attached (type
 * 5) or an invitation (type 7), and hands the result to the controller. The subject is edited
 * inline on this form. Recipients and body are edited on separate screens, recipientPicker and
 * bodyEditor, which both receive this form. refreshSummary copies their current state into the
 * read-only To and Message items. Send passes everything to sendMessage, stores each recipient as
 * a contact and returns to the menu. Discard first shows a confirmation screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ComposeForm2 extends Form implements CommandListener {
    // 4 = new message, 5 = original message attached, 7 = invitation
    private final int messageType;
    public final BodyTextBox bodyEditor;
    /**
     * Passed unchanged to sendMessage; the two shorter constructors set it to -1.
     */
    private final long id;
    private final AppController context;
    private final Vector attachments;
    public final ContactListCanvas recipientPicker;
    private final StringItem toItem;
    public final TextField subjectField;
    private final StringItem messageItem;
    public static final Command SEND_COMMAND;
    public static final Command BACK_COMMAND;
    public static final Command DISCARD_COMMAND;

    public ComposeForm2(AppController context) {
        // Starts a blank new message: no suggested recipient, empty subject and body, id -1 and
        // type 4.
        this(context, null, "", "", -1L, 4);
    }

    public ComposeForm2(AppController context, EmailAddress suggestedRecipient) {
        this(context, suggestedRecipient, "", "", -1L, 4);
    }

    public ComposeForm2(AppController context, EmailAddress suggestedRecipient, String prefillSubject, String prefillBody, long id, int messageType) {
        // Type 7 gives the title "Invitation"; every other type gives "Composed Message".
        super((messageType == 7) ? "Invitation" : "Composed Message");
        attachments = new Vector();
        this.context = context;
        this.id = id;
        this.messageType = messageType;
        // Both sub-screens get this form. The picker also gets suggestedRecipient, which is null
        // when the one-argument constructor is used.
        recipientPicker = new ContactListCanvas(context, this, suggestedRecipient);
        final String labelText = (messageType == 7) ? "Invite Text" : "Message Text";
        bodyEditor = new BodyTextBox(context, this, prefillBody, labelText);
        addCommand(ComposeForm2.SEND_COMMAND);
        addCommand(ComposeForm2.BACK_COMMAND);
        addCommand(ComposeForm2.DISCARD_COMMAND);
        toItem = new StringItem("To:", "");
        // The subject is capped at 75 characters, and the prefill text is applied through the
        // CanvasUtil helper.
        subjectField = new TextField("Subject:", "", 75, TextField.ANY);
        CanvasUtil.setTextFieldString(subjectField, prefillSubject);
        messageItem = new StringItem("Message:", "");
        // The append order fixes the display order: subject, then To, then Message, then an
        // optional marker line.
        append(subjectField);
        append(toItem);
        append(messageItem);
        // Only types 5 and 7 add a marker line; type 4 and any other value add none.
        if (messageType == 5) {
            append(new StringItem("", "<Original Message Attached>"));
        } else if (messageType == 7) {
            append(new StringItem("", "<Invitation Attached>"));
        }
    }

    /**
     * Reads the body and recipients fresh on each call, so it shows whatever the sub-screens hold
     * right now. Names are joined by a bare comma, so display names A and B become "A,B". An empty
     * selection shows "<No Recipients>".
     */
    public final void refreshSummary() {
        final String bodyText = bodyEditor.getString();
        messageItem.setText(bodyText);
        final EmailAddress[] recipients = recipientPicker.getSelectedRecipients();
        final StringBuffer sb = new StringBuffer();
        if (recipients.length > 0) {
            for (int i = 0; i < recipients.length; ++i) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(recipients[i].getDisplayName());
            }
        } else {
            sb.append("<No Recipients>");
        }
        toItem.setText(sb.toString());
    }

    /**
     * Values are read at the moment of sending. Contacts are stored only after sendMessage
     * returns, so if that call throws, no contact is added and this form stays on screen.
     */
    private void send() {
        final EmailAddress[] recipients = recipientPicker.getSelectedRecipients();
        final String subject = subjectField.getString();
        final String body = bodyEditor.getString();
        context.sendMessage(id, recipients, subject, body, attachments, messageType);
        final ContactStore store = context.store;
        for (int i = 0; i < recipients.length; ++i) {
            store.addContact(recipients[i]);
        }
        // After sending, control goes to the menu rather than back to this form.
        context.showScreen(context.getMenu());
    }

    public final void commandAction(Command c, Displayable d) {
        // Send returns at once, so the other branches are only checked for Back and Discard.
        if (c == ComposeForm2.SEND_COMMAND) {
            send();
            return;
        }
        if (c == ComposeForm2.BACK_COMMAND) {
            // Back goes to the body editor rather than leaving the compose flow.
            context.showScreen(bodyEditor);
        } else if (c == ComposeForm2.DISCARD_COMMAND) {
            // The confirmation screen receives this form and the menu as its two destinations, so
            // the message is not dropped until the user confirms.
            final ConfirmForm dlg = new ConfirmForm(context, "Cancel", "Discard Message?", this, context.getMenu(), ConfirmForm.backCommand, ConfirmForm.discardCommand);
            context.showScreen(dlg);
        }
    }

    static {
        // The priorities 1 to 3 rank Send first, then Back, then Discard.
        SEND_COMMAND = new Command("Send", Command.SCREEN, 1);
        BACK_COMMAND = new Command("Back", Command.SCREEN, 2);
        DISCARD_COMMAND = new Command("Discard", Command.SCREEN, 3);
    }
}
