/*
 * Central navigation hub: screens are shown through showScreen or showAlert, which record the
 * screen as current, publish it to the request queue and, for screens that handle their own
 * commands, install this controller as listener and forward each command to the screen. The menu
 * and message screen are created lazily through getters that subclasses override. Incoming
 * messages are added to the mailbox, after which the menu is repainted. Opening a message either
 * shows it at once or schedules a background load behind a progress screen. exit stops the mailbox
 * loader before destroying the MIDlet.
 */
package unnamed;

import com.mivelix.LMain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Controls the overall operation and navigation of the application.
 */
public class BaseController implements CommandListener
{
    public static final Logger screenLog;
    /**
     * The screen that commandAction forwards to; it stays null until the first listener screen is
     * shown, and a later non-listener screen leaves it unchanged.
     */
    public CommandListener commandListener;
    
    /**
     * Null when the constructor receives no constants; exit checks for this before stopping the
     * loader.
     */
    public final MessageList mailbox;
    public final LMain midlet;
    public final RecordLog handler;
    public MailboxScreen menu;
    public MessageScreen messageScreen;
    public Displayable currentScreen;
    public final Display display;
    
    public BaseController(final Display display, final LMain midlet, final Constants constants, final RecordLog handler) {
        this.display = display;
        this.midlet = midlet;
        this.commandListener = null;
        this.currentScreen = null;

        MessageList mailbox;
        if (constants == null) {
            mailbox = null;
        }
        else {
            mailbox = new MessageList(this, constants);
        }
        this.mailbox = mailbox;
        this.handler = handler;
    }
    
    /**
     * Hook for decoding incoming data; here the stream is returned as is, and subclasses may wrap
     * it.
     */
    public InputStream wrapInput(final InputStream inputStream) throws IOException {
        return inputStream;
    }
    
    public MessageScreen getMessageScreen() {
        if (this.messageScreen == null) {
            this.messageScreen = new MessageScreen(this.mailbox, this);
        }
        return this.messageScreen;
    }
    
    public MailboxScreen getMenu() {
        if (this.menu == null) {
            this.menu = new MailboxScreen(this);
        }
        return this.menu;
    }

    public final synchronized void showScreen(final Displayable displayable) {
        this.showAlert(null, displayable);
    }

    public final synchronized void showAlert(final Alert alert, final Displayable screen) {
        // The screen is recorded and published before anything is displayed, so the queue and
        // later commands already refer to the new screen.
        this.currentScreen = screen;
        RequestQueue.getInstance().display = this.currentScreen;

        // commands of the shown screen are routed through this controller
        if (screen instanceof CommandListener) {
            final CommandListener commandListener = (CommandListener)screen;
            screen.setCommandListener(this);
            // A single field holds the target, so only the most recently shown listener screen
            // receives commands.
            this.commandListener = commandListener;
        }
        
        if (alert != null) {
            // The alert is displayed first and the screen becomes current once the alert is
            // dismissed.
            this.display.setCurrent(alert, screen);
            return;
        }
        this.display.setCurrent(screen);
    }

    /**
     * Any Throwable from the screen's handler is logged and swallowed, so a failing command never
     * escapes the UI callback.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        try {
            this.commandListener.commandAction(command, displayable);
        }
        catch (Throwable t) {
            BaseController.screenLog.logError("CA", t);
        }
    }

    /**
     * Encodes all fields into one packet and hands it to the MIDlet; ComposeBox passes null
     * attachments and an empty recipient array.
     */
    public final void sendMessage(final long id, final EmailAddress[] recipients, final String subject, final String body, final Vector attachments, final int type) {
        this.midlet.sendPacket(CanvasUtil.encodeMessage(id, recipients, subject, body, attachments, type));
    }
    
    /**
     * Empty here; AppController overrides it to record the sender in its contact store.
     */
    public void addSender(final MailMessage mailMessage) throws RecordStoreFullException, IOException {
    }
    
    public final void exit() {
        if (this.mailbox != null) {
            this.mailbox.stopLoader();
        }
        this.midlet.destroyApp(true);
        ((MIDlet)this.midlet).notifyDestroyed();
    }

    public final ErrorScreen createError(final String s, final Throwable t) {
        return new ErrorScreen(this, s, t);
    }
    
    /**
     * When adding fails, the error is logged and the repaint is skipped.
     */
    public final void onMessagesReceived(final Vector vector) {
        try {
            this.mailbox.addMessages(vector);
        }
        catch (Exception ex) {
            BaseController.screenLog.logError("hnmF", ex);
            return;
        }
        this.repaintMenu();
    }

    /**
     * Repaints only when the visible screen is a MailboxScreen, so it does nothing while another
     * screen is shown.
     */
    public final void repaintMenu() {
        if (this.display != null) {
            final Displayable current;
            if ((current = this.display.getCurrent()) instanceof MailboxScreen) {
                ((MailboxScreen)current).repaint();
            }
        }
    }
    
    public final void showMessage(final Displayable displayable) {
        final MessageScreen messageScreen = this.getMessageScreen();
        
        Object[] selected;
        // A null result means the selected message is not available yet, which leads to the
        // background path.
        if ((selected = this.mailbox.openSelected()) == null) {
            // message not available yet: load it in the background
            final ProgressScreen progressScreen = new ProgressScreen(this, messageScreen, displayable, "Loading Message");
            this.showScreen(progressScreen);
            final MessageLoadTask messageLoadTask = new MessageLoadTask(this, messageScreen, this.getMenu(), progressScreen);
            // A delay of 0 runs the load on the MIDlet's timer thread as soon as that thread is
            // free, while the progress screen stays visible.
            this.midlet.timer.schedule(messageLoadTask, 0L);
            return;
        }
        try {
            messageScreen.loadMessage(selected);
            this.showScreen(messageScreen);
        }
        catch (Exception ex) {
            // On a load error the menu is shown behind an error alert instead of the message
            // screen.
            this.showAlert(new Alert("Error", "Error loading message", null, AlertType.ERROR), this.getMenu());
        }
    }

    public void compose() {
        // Plain compose form with empty fields and message type 4 that returns to the menu.
        this.showScreen(new ComposeForm("Compose", this, this.getMenu(), "", "", "", 4));
    }

    static {
        screenLog = Logger.create("SC");
    }
}
