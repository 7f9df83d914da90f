/*
 * Loads a message onto a message screen from a timer thread. With a message given, it fetches a
 * range of it from the server and appends it to the screen; without one, it loads the mailbox's
 * selected message. On success the progress screen navigates on; on failure, unless the user
 * cancelled, an error alert is shown over errorScreen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class MessageLoadTask extends TimerTask {

    private static final Logger logTag = Logger.create("LM");

    private final BaseController controller;
    private final MessageScreen screen;
    private final ProgressScreen listener;
    private final MailMessage message;
    private final int offset;
    private final int limit;
    private final Displayable errorScreen;

    /**
     * Leaves message null, so run() takes the selected-message path.
     */
    public MessageLoadTask(BaseController controller, MessageScreen screen, Displayable errorScreen, ProgressScreen listener) {
        this(controller, screen, errorScreen, listener, null, 0, 0);
    }

    public MessageLoadTask(BaseController controller, MessageScreen screen, Displayable errorScreen, ProgressScreen listener, MailMessage message, int offset, int limit) {
        this.controller = controller;
        this.screen = screen;
        this.errorScreen = errorScreen;
        this.listener = listener;
        this.message = message;
        this.offset = offset;
        this.limit = limit;
    }

    public final void run() {
        if (message != null) {
            loadStream();
        } else {
            loadSelected();
        }
    }

    private void loadStream() {
        InputStream is = null;
        try {
            is = MessageFetcher.requestMessages(controller.midlet, controller, controller.midlet.compress, message, listener, offset, limit);
            // A null stream means every try failed and leads to the error alert below.
            if (is != null) {
                try {
                    screen.appendFetchedData(is);
                    listener.navigateOnDone();
                } catch (IOException e) {
                    // A parse failure sets the stream to null so the error alert still appears.
                    logTag.logError("lmom", e);
                    is = null;
                }
            }
        } catch (Throwable t) {
            logTag.logError("lmom1", t);
            is = null;
        }

        try {
            // A cancelled progress screen suppresses the alert.
            if (is == null && !listener.cancelled) {
                Alert alert = new Alert("Error", "Error loading message", null, AlertType.ERROR);
                controller.showAlert(alert, errorScreen);
            }
        } catch (Throwable t) {
            // If the alert cannot be shown, the task falls back to showing errorScreen and ignores
            // any further failure.
            try {
                controller.showScreen(errorScreen);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Same pattern as loadStream, but the data comes from the mailbox's selected entry and is
     * handed to loadMessage.
     */
    private void loadSelected() {
        Object[] data = null;
        try {
            data = controller.mailbox.loadSelected(listener);
            if (data != null) {
                try {
                    screen.loadMessage(data);
                    listener.navigateOnDone();
                } catch (IOException e) {
                    logTag.logError("r", e);
                    data = null;
                }
            }
        } catch (Throwable t) {
            logTag.logError("r1", t);
            data = null;
        }

        try {
            if (data == null && !listener.cancelled) {
                Alert alert = new Alert("Error", "Error loading message", null, AlertType.ERROR);
                controller.showAlert(alert, errorScreen);
            }
        } catch (Throwable t) {
            try {
                controller.showScreen(errorScreen);
            } catch (Throwable e) {
            }
        }
    }
}
