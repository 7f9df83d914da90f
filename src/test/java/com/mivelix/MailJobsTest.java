package com.mivelix;

import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.*;

/** Registration, downloading and reading mail, through the MIDlet as it joins itself. */
public class MailJobsTest {

    /**
     * Registers against the shipped mailbox, which holds six messages.
     */
    static Phone registered() throws Exception {
        return register(Phone.start("full.jad"), 6);
    }

    /** Enters the PIN and waits until the account's messages are stored. */
    static Phone register(Phone phone, int messages) throws Exception {
        PinEntryForm form = phone.waitForScreen(PinEntryForm.class);
        ((TextField) form.get(1)).setString("demo42");
        phone.command("Ok");
        phone.waitForScreen(MainMenuScreen.class);
        // Headers are stored in the background after the main menu shows, so the count is polled.
        // Callers that add inbox files pass the larger total.
        phone.waitFor(() -> phone.midlet.headerStore.count() == messages);
        return phone;
    }

    static MailMessage selected(Phone phone) {
        // Entry 1 of the first page of ten is read as the current selection. open() and the
        // assertions on the selection rely on it.
        return (MailMessage) phone.midlet.controller.mailbox.getPage(0, 10)[1];
    }

    static MessageScreen open(Phone phone, String subject) throws Exception {
        phone.waitForScreen(MailboxScreen.class);
        phone.waitFor(() -> selected(phone) != null);
        phone.key(Canvas.LEFT);
        while (!selected(phone).subject.equals(subject)) {
            MailMessage before = selected(phone);
            phone.key(Canvas.DOWN);
            // Waiting for a different message keeps the loop from comparing the old selection
            // again. If the subject is absent, the selection stops moving at the end of the list
            // and this wait fails on its timeout.
            phone.waitFor(() -> selected(phone) != before);
        }
        phone.key(Canvas.FIRE);
        MessageScreen screen = phone.waitForScreen(MessageScreen.class);
        // The screen can show before its message is loaded, or still hold one shown earlier, so
        // the subject is checked too.
        phone.waitFor(() -> screen.messageInfo != null && screen.messageInfo.subject.equals(subject));
        return screen;
    }

    /** Adds a new recipient in the picker, checked, and goes on to the text box. */
    static BodyTextBox pickNewRecipient(Phone phone, String address) throws Exception {
        phone.waitForScreen(ContactListCanvas.class);
        phone.key(Canvas.FIRE);
        phone.waitForScreen(ContactEditForm.class).emailField.setString(address);
        phone.command("Save");
        phone.waitForScreen(ContactListCanvas.class);
        phone.command("Done");
        return phone.waitForScreen(BodyTextBox.class);
    }

    @Test
    public void registration() throws Exception {
        Phone phone = Phone.start("full.jad");
        PinEntryForm form = phone.waitForScreen(PinEntryForm.class);
        TextField pin = (TextField) form.get(1);
        pin.setString("abc");
        phone.command("Ok");
        // A PIN refused before it is sent raises a Warning alert, and the form has to be shown
        // again by hand.
        assertEquals("Warning!", phone.waitForScreen(Alert.class).getTitle());

        phone.midlet.controller.showScreen(form);
        phone.waitForScreen(PinEntryForm.class);
        pin.setString("zzzzzz");
        phone.command("Ok");
        // A well-formed but wrong PIN keeps the same form instance, with an Invalid text on its
        // first item.
        phone.waitFor(() -> ((StringItem) form.get(0)).getText().startsWith("Invalid"));
        assertSame(form, phone.waitForScreen(PinEntryForm.class));

        pin.setString("demo42");
        phone.command("Ok");
        phone.waitForScreen(MainMenuScreen.class);
        assertEquals("demo42", phone.midlet.logStore.ident);
        phone.waitFor(() -> phone.midlet.headerStore.count() == 6);

        // Registration outlasts a restart: the main menu shows, not the PIN form.
        phone.restart();
        phone.waitForScreen(MainMenuScreen.class);
    }

    @Test
    public void downloadIsStoredAndConfirmed() throws Exception {
        Phone phone = registered();
        // An empty status means no request is running, so Check Email starts only after the
        // download begun at registration.
        phone.waitFor(() -> phone.status().isEmpty());
        phone.command("Check Email");
        phone.waitFor(() -> phone.file("demo42/confirmed").equals("6"));
        phone.waitFor(() -> phone.status().equals("No New Messages"));
        phone.restart();
        // After a restart the inbox is rebuilt from the header store, not downloaded again.
        phone.waitFor(() -> phone.midlet.controller.mailbox.messages.size() == 6);
        assertEquals(6, phone.midlet.headerStore.count());
        assertEquals("Meeting notes", selected(phone).subject);

        // more than four pages of 100 waiting at start: each page is fetched, whatever the count of attempts
        for (int i = 7; i <= 407; i++) {
            // Ids 7 to 407 add 401 messages to the stub inbox.
            Files.write(phone.mail.resolve("demo42/inbox/" + i + ".txt"), ("From: P <p@example.com>\nSubject: n" + i + "\nDate: 2026-12-02 10:00\n\nb\n").getBytes());
        }
        phone.restart();
        // Polls for up to 80 × 500 ms = 40 s, four times the limit of waitFor, because the pages
        // are fetched one after another.
        for (int i = 0; i < 80 && !phone.file("demo42/confirmed").equals("406"); i++) {
            Thread.sleep(500);
        }
        assertEquals("406", phone.file("demo42/confirmed"));
    }

    @Test
    public void inboxFilterSelectAndDelete() throws Exception {
        Phone phone = registered();
        MessageList list = phone.midlet.controller.mailbox;
        phone.key(Canvas.KEY_NUM3);
        phone.key(Canvas.KEY_NUM2);
        assertEquals(2, list.countVisible());
        phone.key(Canvas.KEY_NUM8);
        assertTrue(list.hasFilter());
        assertEquals(1, list.countVisible());
        assertEquals("Dave Miller", selected(phone).name);
        phone.command("Clear");
        assertEquals(6, list.countVisible());

        // Select marks the current message, and the command then reads Unselect.
        phone.command("Select");
        assertTrue(phone.hasCommand("Unselect"));
        phone.command("Delete");
        phone.waitForScreen(ConfirmForm.class);
        phone.command("Delete");
        phone.waitForScreen(MailboxScreen.class);
        // Deleting one of six leaves five in the list at once. The header store follows in the
        // background.
        assertEquals(5, list.messages.size());
        phone.waitFor(() -> phone.midlet.headerStore.count() == 5);
        phone.restart();
        // Comparing with the old list makes sure the five are counted on the list rebuilt after
        // the restart.
        phone.waitFor(() -> list != phone.midlet.controller.mailbox && phone.midlet.controller.mailbox.messages.size() == 5);
        assertEquals("Headlines of the day", selected(phone).subject);

        phone.command("Select All");
        phone.command("Delete");
        phone.waitForScreen(ConfirmForm.class);
        phone.command("Delete");
        // Select All removes every stored header, not only those on screen.
        phone.waitFor(() -> phone.midlet.headerStore.count() == 0);
    }

    @Test
    public void selectAllThenClearDeletesOnlyTheSelected() throws Exception {
        Phone phone = Phone.start("full.jad");
        // Eight more notes bring the account to 14 messages, more than the ten the list loads.
        for (int n = 7; n <= 14; n++) {
            Files.write(phone.mail.resolve("demo42/inbox/" + n + ".txt"),
                    ("From: Sam Lee <sam@example.com>\nTo: Demo User <demo42@example.net>\nSubject: Note " + n
                            + "\nDate: 2026-11-" + (10 + n) + " 10:00\n\nNote " + n + "\n").getBytes("UTF-8"));
        }
        register(phone, 14);
        phone.restart();
        MessageList list = phone.midlet.controller.mailbox;
        phone.waitFor(() -> list.messages.size() == 10);
        phone.command("Select All");
        // Clear after Select All drops the marks, so Delete acts on the current message alone.
        phone.command("Clear");
        phone.command("Delete");
        phone.waitForScreen(ConfirmForm.class);
        phone.command("Delete");
        // Waiting for any change and then asserting 13 fails on a delete of more than one, instead
        // of waiting past it.
        phone.waitFor(() -> phone.midlet.headerStore.count() != 14);
        assertEquals(13, phone.midlet.headerStore.count());

        phone.command("Select All");
        phone.command("Delete");
        phone.waitForScreen(ConfirmForm.class);
        phone.command("Delete");
        // Select All covers all 13 stored headers, including those never loaded into the list.
        phone.waitFor(() -> phone.midlet.headerStore.count() == 0);
    }

    @Test
    public void readingMessages() throws Exception {
        Phone phone = registered();
        phone.restart();
        MessageScreen screen = open(phone, "Quarterly report");
        assertTrue(phone.hasCommand("Read More"));
        phone.key(Canvas.LEFT);
        // Left and right move through messages on the same screen instance, so both the subject
        // and the current screen are awaited.
        phone.waitFor(() -> screen.messageInfo.subject.equals("Photo from the trip") && phone.current() == screen);
        assertFalse(phone.hasCommand("Read More"));
        phone.key(Canvas.RIGHT);
        phone.waitFor(() -> screen.messageInfo.subject.equals("Quarterly report") && phone.current() == screen);

        int firstPart = screen.bodyLength;
        phone.command("Read More");
        phone.waitFor(() -> screen.bodyLength > firstPart && phone.current() == screen);
        assertFalse(phone.hasCommand("Read More"));
        assertTrue(phone.hasCommand("Recipients"));
        phone.key(Canvas.KEY_NUM0);
        assertFalse(screen.headersVisible);
        phone.command("Delete");
        phone.waitForScreen(ConfirmForm.class);
        phone.command("Delete");
        phone.waitForScreen(MailboxScreen.class);
        phone.waitFor(() -> phone.midlet.headerStore.count() == 5);

        phone.restart();
        phone.waitFor(() -> phone.midlet.controller.mailbox.messages.size() == 5);
        for (Object o : phone.midlet.controller.mailbox.messages) {
            MailMessage m = (MailMessage) o;
            // Quarterly report was read too, but it is deleted. Of the five left only the photo
            // message was opened, so only that one keeps its read flag across the restart.
            assertEquals(m.subject, m.subject.equals("Photo from the trip"), m.isRead());
        }
    }

    @Test
    public void readMoreAppendsEveryPartOfALongBody() throws Exception {
        Phone phone = Phone.start("full.jad");
        StringBuilder body = new StringBuilder();
        // The body is over 40000 ASCII characters, so its char count equals the UTF-8 byte count
        // compared at the end.
        while (body.length() < 40000) {
            body.append("Line ").append(body.length()).append(" of a long letter.\n");
        }
        Files.write(phone.mail.resolve("demo42/inbox/7.txt"), ("From: Sam Lee <sam@example.com>\nTo: Demo User <demo42@example.net>"
                + "\nSubject: Long letter\nDate: 2026-11-01 10:00\n\n" + body).getBytes("UTF-8"));
        MessageScreen screen = open(register(phone, 7), "Long letter");
        while (phone.hasCommand("Read More")) {
            int before = screen.bodyLength;
            phone.command("Read More");
            // Each Read More must add text. A part that adds nothing fails this wait.
            phone.waitFor(() -> screen.bodyLength > before && phone.current() == screen);
        }
        // All parts together give back the whole body, with none dropped or repeated.
        assertEquals(body.length(), screen.bodyLength);
        assertFalse(phone.hasCommand("Read More"));
    }

    @Test
    public void replyForwardInviteAndNews() throws Exception {
        Phone phone = registered();
        open(phone, "Lunch on Friday?");
        // Key 2 replies to all. The To line holds the sender and every recipient, the account's
        // own address included.
        phone.key(Canvas.KEY_NUM2);
        ComposeBox reply = phone.waitForScreen(ComposeBox.class);
        reply.setString("Yes, Friday works.");
        phone.command("Send");
        phone.waitFor(() -> phone.file("demo42/sent").contains("Friday works"));
        String sent = phone.file("demo42/sent");
        assertTrue(sent, sent.contains("Type: reply all\nTo: Alice Walker <alice@example.com>, Demo User <demo42@example.net>, Bob Stone <bob@example.org>"));

        phone.midlet.controller.showMessage(phone.current());
        phone.waitForScreen(MessageScreen.class);
        phone.command("Reply");
        phone.waitForScreen(ComposeBox.class).setString("draft");
        phone.command("Back");
        // Leaving a reply that has text asks before discarding it.
        assertEquals("Discard Message?", ((StringItem) phone.waitForScreen(ConfirmForm.class).get(0)).getText());
        phone.command("Discard");
        phone.waitForScreen(MessageScreen.class);

        phone.command("Forward");
        // The forward goes through the picker, the body text box and a second form before Send.
        pickNewRecipient(phone, "gina@example.com").setString("See below.");
        phone.command("Done");
        phone.waitForScreen(ComposeForm2.class);
        phone.command("Send");
        // The forwarded message is attached under its subject.
        phone.waitFor(() -> phone.file("demo42/sent").contains("Attached: 1 Lunch on Friday?"));
        assertTrue(phone.file("demo42/sent").contains("Type: forward\nTo: gina@example.com\nSubject: Fwd: Lunch on Friday?"));

        MessageScreen dave = open(phone, "Hello from Dave");
        phone.command("Invite Sender");
        phone.waitForScreen(ComposeBox.class);
        phone.command("Send");
        phone.waitFor(() -> phone.file("demo42/sent").contains("Type: invite sender\nTo: Dave Miller <dave@example.net>"));

        phone.midlet.controller.showScreen(phone.midlet.controller.getMenu());
        open(phone, "Headlines of the day");
        // News messages offer no reply commands, and key 1 must leave the message on screen.
        assertFalse(phone.hasCommand("Reply"));
        assertFalse(phone.hasCommand("Invite Sender"));
        phone.key(Canvas.KEY_NUM1);
        assertTrue(phone.current() instanceof MessageScreen);
    }

    @Test
    public void imageAttachmentAndAddressInBody() throws Exception {
        Phone phone = registered();
        MessageScreen photo = open(phone, "Photo from the trip");
        phone.command("View photo.png");
        phone.waitForScreen(ImageViewer.class);
        phone.key(Canvas.LEFT);
        phone.command("Back");
        // Back from the viewer returns the same message screen instance.
        assertSame(photo, phone.waitForScreen(MessageScreen.class));

        phone.midlet.controller.showScreen(phone.midlet.controller.getMenu());
        MessageScreen lunch = open(phone, "Lunch on Friday?");
        lunch.wrapText(lunch.bodyFont, 0, 20, lunch.textWidth);
        phone.command("Compose To");
        ComposeForm compose = phone.waitForScreen(ComposeForm.class);
        // Compose To starts a new mail to the address found in the body.
        assertEquals("bob@example.org", ((TextField) compose.get(0)).getString());
        phone.command("Back");
        phone.command("Discard");
        phone.waitForScreen(MessageScreen.class);
        phone.command("Save Address");
        ContactEditForm form = phone.waitForScreen(ContactEditForm.class);
        assertEquals("New Contact", form.getTitle());
        assertEquals("bob@example.org", form.emailField.getString());
        phone.command("Save");
        phone.waitForScreen(ContactListCanvas.class);
        // find with false never creates, so a non-null result proves the contact was saved.
        assertNotNull(((FMain) phone.midlet).contactStore.find("bob@example.org", "", false));
    }

    @Test
    public void sendingWhileGatewayIsDownIsQueued() throws Exception {
        Phone phone = Phone.start("lite.jad");
        phone.waitFor(() -> phone.midlet.headerStore.count() == 6);
        phone.stopGateway();
        phone.command("Write Email");
        ComposeForm form = phone.waitForScreen(ComposeForm.class);
        ((TextField) form.get(0)).setString("hana@example.com");
        ((TextField) form.get(2)).setString("queued while offline");
        phone.command("Send");
        // With the gateway down, the message stays in the send queue.
        phone.waitFor(() -> phone.midlet.msgStore.index.matchCount == 1);
        phone.startGateway();
        phone.restart();
        // The queued message is sent after the restart, and the queue is then empty.
        phone.waitFor(() -> phone.file("demo42/sent").contains("queued while offline"));
        phone.waitFor(() -> phone.midlet.msgStore.index.matchCount == 2);
        assertNull(phone.midlet.msgStore.popMessage());
    }

    @Test
    public void loggedErrorsAndErrorScreen() throws Exception {
        Phone phone = Phone.start("lite.jad");
        phone.waitForScreen(MailboxScreen.class);
        Logger.create("TST").logError("boom", new IllegalStateException("x"));
        phone.waitFor(() -> phone.file("demo42/log").contains("boom"));

        phone.midlet.controller.showScreen(phone.midlet.controller.createError("SA", new RuntimeException("bad")));
        String report = "[ERROR] 1.0: SA: class java.lang.RuntimeException bad";
        phone.command("Send Error");
        phone.waitFor(() -> phone.file("demo42/log").contains(report));
        phone.command("Send Error");
        // First and last index differ only when the second Send Error logged another copy.
        phone.waitFor(() -> phone.file("demo42/log").indexOf(report) != phone.file("demo42/log").lastIndexOf(report));
        phone.command("Exit");
        assertNull(phone.midlet.timer);
    }
}
