package com.mivelix;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.*;

/** Address book, composing, Tell A Friend, Help and Log, Exit, and the lite edition's own screens. */
public class AddressBookJobsTest {

    /**
     * Joins display names, each followed by ';', so a whole list compares as one string.
     */
    static String names(Vector contacts) {
        StringBuilder sb = new StringBuilder();
        for (Object o : contacts) {
            sb.append(((EmailAddress) o).getDisplayName()).append(';');
        }
        return sb.toString();
    }

    /**
     * An invalid address is refused with an alert. After sending, the new recipient is stored and
     * flagged as written to.
     */
    @Test
    public void writeEmailWithNewRecipient() throws Exception {
        Phone phone = MailJobsTest.registered();
        phone.command("Write Email");
        phone.waitForScreen(ContactListCanvas.class);
        phone.key(Canvas.FIRE);
        ContactEditForm form = phone.waitForScreen(ContactEditForm.class);
        form.emailField.setString("not an address");
        phone.command("Save");
        assertEquals("Invalid Email Address", phone.waitForScreen(Alert.class).getString());
        // The alert replaced the form, so the test shows the form again before retrying.
        phone.midlet.controller.showScreen(form);
        form.emailField.setString("ivan@example.com");
        form.nameField.setString("Ivan Ray");
        phone.command("Save");
        ContactListCanvas picker = phone.waitForScreen(ContactListCanvas.class);
        assertEquals(1, picker.getSelectedRecipients().length);
        phone.command("Done");
        phone.waitForScreen(BodyTextBox.class).setString("Hello Ivan");
        phone.command("Done");
        ComposeForm2 summary = phone.waitForScreen(ComposeForm2.class);
        summary.subjectField.setString("Hi");
        assertEquals("Ivan Ray <ivan@example.com>", ((StringItem) summary.get(1)).getText());
        phone.command("Send");
        // The sent file records type, recipient, subject and body in that order.
        phone.waitFor(() -> phone.file("demo42/sent").contains("Type: new\nTo: Ivan Ray <ivan@example.com>\nSubject: Hi\n\nHello Ivan"));
        EmailAddress saved = ((FMain) phone.midlet).contactStore.find("ivan@example.com", null, false);
        assertTrue(saved.isFlagged());

        // Cancelling a new message asks before discarding it.
        phone.command("Write Email");
        phone.waitForScreen(ContactListCanvas.class);
        phone.command("Cancel");
        phone.waitForScreen(ConfirmForm.class);
        phone.command("Discard");
        phone.waitForScreen(MainMenuScreen.class);
    }

    /**
     * Opening a message saves its sender as a contact. Contacts added or edited must survive a
     * restart.
     */
    @Test
    public void addressBookEditDeleteSendToAndSenders() throws Exception {
        Phone phone = MailJobsTest.registered();
        MailJobsTest.open(phone, "Hello from Dave");
        phone.waitFor(() -> names(((FMain) phone.midlet).contactStore.getContacts()).contains("Dave Miller <dave@example.net>"));
        phone.command("Back");

        phone.command("Address Book");
        phone.waitForScreen(ContactListCanvas.class);
        phone.command("Edit");
        ContactEditForm form = phone.waitForScreen(ContactEditForm.class);
        assertEquals("New Contact", form.getTitle());
        form.emailField.setString("judy@example.com");
        phone.command("Save");
        phone.waitForScreen(ContactListCanvas.class);
        // Contacts come back in record order, so the one added later is second.
        assertEquals("Dave Miller <dave@example.net>;judy@example.com;", names(((FMain) phone.midlet).contactStore.getContacts()));

        // The restart checks that the contacts were written to the store.
        phone.restart();
        phone.command("Address Book");
        ContactListCanvas book = phone.waitForScreen(ContactListCanvas.class);
        phone.key(Canvas.KEY_NUM5);
        phone.command("Edit");
        form = phone.waitForScreen(ContactEditForm.class);
        assertEquals("judy@example.com", form.emailField.getString());
        form.nameField.setString("Judy Kim");
        phone.command("Save");
        phone.waitForScreen(ContactListCanvas.class);
        assertEquals("Dave Miller <dave@example.net>;Judy Kim <judy@example.com>;", names(((FMain) phone.midlet).contactStore.getContacts()));

        phone.command("Send To");
        phone.waitForScreen(BodyTextBox.class).setString("For Judy");
        phone.command("Done");
        phone.waitForScreen(ComposeForm2.class);
        phone.command("Send");
        phone.waitFor(() -> phone.file("demo42/sent").contains("To: Judy Kim <judy@example.com>"));

        phone.command("Address Book");
        phone.waitForScreen(ContactListCanvas.class);
        phone.key(Canvas.KEY_NUM3);
        phone.command("Invite Sender");
        phone.waitForScreen(BodyTextBox.class);
        phone.command("Done");
        phone.waitForScreen(ComposeForm2.class);
        phone.command("Send");
        phone.waitFor(() -> phone.file("demo42/sent").contains("Type: invitation\nTo: Dave Miller <dave@example.net>\nSubject: Check out zipnote!"));

        phone.command("Address Book");
        phone.waitForScreen(ContactListCanvas.class);
        phone.key(Canvas.KEY_NUM3);
        phone.command("Delete");
        java.lang.reflect.Field f = ContactListCanvas.class.getDeclaredField("selectedIndex"); f.setAccessible(true);
        // After Delete only Judy's contact remains.
        assertEquals("Judy Kim <judy@example.com>;", names(((FMain) phone.midlet).contactStore.getContacts()));
        phone.command("Back");
        phone.waitForScreen(MainMenuScreen.class);
    }

    /**
     * The invitation goes to a contact created while picking recipients.
     */
    @Test
    public void tellAFriendHelpLogAndExit() throws Exception {
        Phone phone = MailJobsTest.registered();
        phone.command("Tell A Friend");
        MailJobsTest.pickNewRecipient(phone, "kim@example.com");
        phone.command("Done");
        assertEquals("Invitation", phone.waitForScreen(ComposeForm2.class).getTitle());
        phone.command("Send");
        phone.waitFor(() -> phone.file("demo42/sent").contains("Type: invitation\nTo: kim@example.com\nSubject: Check out zephyrpost!"));

        phone.command("Help");
        HelpScreen help = phone.waitForScreen(HelpScreen.class);
        help.setSelectedIndex(1, true);
        phone.command("Read");
        assertEquals("When reading a message", phone.waitForScreen(Alert.class).getTitle());
        phone.midlet.controller.showScreen(help);
        Logger.create("TST").logMessage("first entry");
        Logger.create("TST").logMessage("second entry");
        phone.command("Log");
        LogViewer log = phone.waitForScreen(LogViewer.class);
        // One press right more than there are pending entries reaches the end; one press left then
        // shows the entry before the last.
        int entries = Logger.handler.pending.size();
        for (int i = 0; i <= entries; i++) {
            phone.key(Canvas.RIGHT);
        }
        phone.key(Canvas.LEFT);
        java.lang.reflect.Field text = LogViewer.class.getDeclaredField("text"); text.setAccessible(true);
        assertTrue(((String) text.get(log)).startsWith("Entry " + (entries - 1) + " of "));
        phone.command("Send Status");
        phone.waitFor(() -> phone.file("demo42/log").contains("[STATUS] \nClV: 1.0"));
        assertTrue(phone.file("demo42/log").contains("CS: "));
        phone.command("Back");
        phone.waitForScreen(MainMenuScreen.class);

        // The loader thread is taken before Exit so the test can check that it ends within two
        // seconds and that the timer is cleared.
        java.lang.reflect.Field loader = MessageList.class.getDeclaredField("loader");
        loader.setAccessible(true);
        Thread worker = (Thread) loader.get(phone.midlet.controller.mailbox);
        phone.command("Exit");
        assertNull(phone.midlet.timer);
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    /**
     * On the lite edition an empty ident stops at the sign-up notice, and Send Error logs it.
     */
    @Test
    public void liteWithoutIdentShowsSignUpNotice() throws Exception {
        Phone phone = Phone.start("lite.jad", "ident: ");
        phone.waitForScreen(ErrorScreen.class);
        assertTrue(((ErrorScreen) phone.current()).errorMessage.startsWith("Go to www.vendor.example and sign up"));
        phone.command("Send Error");
        phone.waitFor(() -> phone.file("log").contains("[ERROR] 1.0: Go to www.vendor.example"));
    }

    @Test
    public void liteComposeAndMessageScreen() throws Exception {
        Phone phone = Phone.start("lite.jad");
        // Waits until six messages are stored before composing.
        phone.waitFor(() -> phone.midlet.headerStore.count() == 6);
        phone.command("Write Email");
        ComposeForm form = phone.waitForScreen(ComposeForm.class);
        ((TextField) form.get(0)).setString("nobody");
        phone.command("Send");
        assertEquals("Invalid Email Address", phone.waitForScreen(Alert.class).getString());
        phone.midlet.controller.showScreen(form);
        ((TextField) form.get(0)).setString("lee@example.com");
        phone.command("Send");
        // An empty body asks first. Back returns to the form, and a second Back asks to discard.
        assertEquals("Send Empty Message?", ((StringItem) phone.waitForScreen(ConfirmForm.class).get(0)).getText());
        phone.command("Back");
        phone.waitForScreen(ComposeForm.class);
        phone.command("Back");
        assertEquals("Discard Message?", ((StringItem) phone.waitForScreen(ConfirmForm.class).get(0)).getText());
        phone.command("Back");
        phone.waitForScreen(ComposeForm.class);
        ((TextField) form.get(2)).setString("from the lite edition");
        phone.command("Send");
        phone.waitFor(() -> phone.file("demo42/sent").contains("To: lee@example.com\nSubject: \n\nfrom the lite edition"));

        MessageScreen screen = MailJobsTest.open(phone, "Lunch on Friday?");
        // The lite edition has no attachment view and no Forward or Compose To.
        assertFalse(screen instanceof AttachmentViewCanvas);
        assertFalse(phone.hasCommand("Forward"));
        assertFalse(phone.hasCommand("Compose To"));
        phone.command("Reply");
        phone.waitForScreen(ComposeBox.class).setString("lite reply");
        phone.command("Send");
        // A reply carries the In-Reply-To of the opened message.
        phone.waitFor(() -> phone.file("demo42/sent").contains("Type: reply\nTo: Alice Walker <alice@example.com>\nSubject: Re: Lunch on Friday?\nIn-Reply-To: 1"));
        MailJobsTest.open(phone, "Lunch on Friday?");
        phone.key(Canvas.KEY_NUM4);
        phone.waitForScreen(ConfirmForm.class);
        phone.command("Delete");
        // Deleting from the message screen leaves five stored messages.
        phone.waitFor(() -> phone.midlet.headerStore.count() == 5);
        MailJobsTest.open(phone, "Meeting notes");
        phone.command("Back");
        phone.waitForScreen(MailboxScreen.class);
    }
}
