/*
 * Extends the base controller with a contact store and replaces several of its factory methods and
 * hooks. Input streams are inflated, the menu and message screen are built as richer subclasses,
 * and composing starts from a recipient picker. Sender addresses are passed to the store, where
 * the base class ignores them. The menu and message screen are still created lazily on first
 * request and cached in the inherited fields, so later calls return the same instances.
 */
package unnamed;

import com.mivelix.FMain;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Controls the overall operation and navigation of the application.
 */
public final class AppController extends BaseController
{
    public final ContactStore store;
    
    public AppController(final Display display, final FMain midlet, final Constants constants, final ContactStore p3, final RecordLog recordLog) {
        super(display, midlet, constants, recordLog);
        this.store = p3;
    }

    /**
     * Decompresses zlib-format data read through this hook; the base version returns the stream
     * unchanged, so callers get plain bytes either way.
     */
    public final InputStream wrapInput(final InputStream inputStream) throws IOException {
        return new InflaterInputStream(inputStream);
    }

    public final ContactEditForm createContactForm(final ContactListCanvas contactListCanvas, final EmailAddress contactInfo) {
        return new ContactEditForm(this, contactListCanvas, contactListCanvas, contactInfo);
    }
    
    public final void addSender(final MailMessage mailMessage) throws RecordStoreFullException, IOException {
        this.store.addSender(mailMessage);
    }
    
    public final MailboxScreen getMenu() {
        if (super.menu == null) {
            super.menu = new MainMenuScreen(this);
        }
        return super.menu;
    }
    
    public final MessageScreen getMessageScreen() {
        if (super.messageScreen == null) {
            super.messageScreen = new AttachmentViewCanvas(super.mailbox, this);
        }
        return super.messageScreen;
    }
    
    /**
     * Shows the new form's recipient picker rather than the form itself, so addressing comes
     * before writing.
     */
    public final void compose() {
        this.showScreen(new ComposeForm2(this).recipientPicker);
    }
    
    public final void tellAFriend() {
        // Pre-fills the subject and body, passes -1 as the reply id and 7 as the message type, and
        // then opens the recipient picker like a normal compose.
        this.showScreen(new ComposeForm2(this, null, "Check out zephyrpost!", "Hi!\r\n\r\nI want to let you know about a cool free service called zephyrpost, which lets me get my email and news on my cell phone.  Check it out - I think you'd like it.", -1L, 7).recipientPicker);
    }

    public final Displayable createHelp(final MainMenuScreen mainMenuScreen) {
        return new HelpScreen(this, mainMenuScreen);
    }
}
