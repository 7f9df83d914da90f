package com.mivelix;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.MailboxScreen;
import unnamed.PinEntryForm;

public class StartTest {

    @Test
    public void fullEditionShowsPinForm() throws Exception {
        Phone phone = Phone.start("full.jad");
        PinEntryForm form = phone.waitForScreen(PinEntryForm.class);
        // The full edition opens on the PIN form, with all four stores already open.
        assertEquals("Welcome to zephyr!", form.getTitle());
        FMain full = (FMain) phone.midlet;
        assertNotNull(full.contactStore);
        assertNotNull(full.headerStore);
        assertNotNull(full.msgStore);
        assertNotNull(full.logStore);
    }

    @Test
    public void liteEditionShowsInbox() throws Exception {
        Phone phone = Phone.start("lite.jad");
        phone.waitForScreen(MailboxScreen.class);
        // The lite edition needs no PIN. It shows the inbox, downloads the six shipped messages
        // and logs as demo42.
        phone.waitFor(() -> phone.status().equals("6 New Messages"));
        assertFalse(phone.midlet instanceof FMain);
        assertNotNull(phone.midlet.headerStore);
        assertNotNull(phone.midlet.msgStore);
        assertEquals("demo42", phone.midlet.logStore.ident);
    }
}
