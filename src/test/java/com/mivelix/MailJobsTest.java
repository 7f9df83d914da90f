package com.mivelix;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.*;

/** Registration, downloading and reading mail, through the MIDlet as it joins itself. */
public class MailJobsTest {

    static Phone registered() throws Exception {
        Phone phone = Phone.start("full.jad");
        PinEntryForm form = phone.waitForScreen(PinEntryForm.class);
        ((TextField) form.get(1)).setString("demo42");
        phone.command("Ok");
        phone.waitForScreen(MainMenuScreen.class);
        phone.waitFor(() -> phone.status().equals("6 New Messages"));
        phone.waitFor(() -> phone.midlet.dataStore.count() == 6);
        return phone;
    }

    static MailMessage selected(Phone phone) {
        return (MailMessage) phone.midlet.controller.mailbox.getPage(0, 10)[1];
    }

    static MessageScreen open(Phone phone, String subject) throws Exception {
        phone.waitForScreen(MailboxScreen.class);
        while (!selected(phone).subject.equals(subject)) {
            MailMessage before = selected(phone);
            phone.key(Canvas.DOWN);
            phone.waitFor(() -> selected(phone) != before);
        }
        phone.key(Canvas.FIRE);
        MessageScreen screen = phone.waitForScreen(MessageScreen.class);
        phone.waitFor(() -> screen.messageInfo != null && screen.messageInfo.subject.equals(subject));
        return screen;
    }

    @Test
    public void registration() throws Exception {
        Phone phone = Phone.start("full.jad");
        PinEntryForm form = phone.waitForScreen(PinEntryForm.class);
        TextField pin = (TextField) form.get(1);
        pin.setString("abc");
        phone.command("Ok");
        assertEquals("Warning!", phone.waitForScreen(Alert.class).getTitle());

        phone.midlet.controller.showScreen(form);
        phone.waitForScreen(PinEntryForm.class);
        pin.setString("zzzzzz");
        phone.command("Ok");
        phone.waitFor(() -> ((StringItem) form.get(0)).getText().startsWith("Invalid"));
        assertSame(form, phone.waitForScreen(PinEntryForm.class));

        pin.setString("demo42");
        phone.command("Ok");
        phone.waitForScreen(MainMenuScreen.class);
        assertEquals("demo42", phone.midlet.logStore.ident);
        phone.waitFor(() -> phone.midlet.dataStore.count() == 6);

        phone.restart();
        phone.waitForScreen(MainMenuScreen.class);
    }

    @Test
    public void downloadIsStoredAndConfirmed() throws Exception {
        Phone phone = registered();
        phone.waitFor(() -> phone.status().isEmpty());
        phone.command("Check Email");
        phone.waitFor(() -> phone.file("demo42/confirmed").equals("6"));
        phone.waitFor(() -> phone.status().equals("No New Messages"));
        phone.restart();
        phone.waitFor(() -> phone.midlet.controller.mailbox.messages.size() == 6);
        assertEquals(6, phone.midlet.dataStore.count());
        assertEquals("Meeting notes", selected(phone).subject);
    }
}
