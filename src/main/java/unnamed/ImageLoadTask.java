/*
 * Runs on a timer thread to fetch one image attachment of a message from the server, sized for the
 * given screen, and show it in the viewer. It serializes a request and posts it to "gi.do" through
 * MessageFetcher together with the progress screen. It then gives the returned bytes to the viewer
 * and lets the progress screen move on. A null response or any failure shows an error alert that
 * returns to the message screen, unless the user cancelled on the progress screen.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ImageLoadTask extends TimerTask {
    private final AppController context;
    private final MessageScreen returnTarget;
    private final ProgressScreen progressScreen;
    private final MailMessage message;
    private final String imageName;
    private final boolean colorScreen;
    private final int screenColors;
    private final int screenHeight;
    private final int screenWidth;
    private final int quality;
    private final ImageViewer viewer;
    private static final Logger logger;

    public ImageLoadTask(AppController context, ImageViewer viewer, MessageScreen returnTarget, ProgressScreen progress, MailMessage message, String attachmentName, int screenHeight, int screenWidth, int screenColors, boolean colorScreen, int quality) {
        this.context = context;
        this.returnTarget = returnTarget;
        progressScreen = progress;
        this.viewer = viewer;
        this.message = message;
        imageName = attachmentName;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.screenColors = screenColors;
        this.colorScreen = colorScreen;
        this.quality = quality;
    }

    public final void run() {
        byte[] data = null;
        try {
            final CanvasUtil bb = new CanvasUtil();
            final DataOutputStream dos = new DataOutputStream(bb);
            try {
                // The field order here must match what the server reads: the short 2, the ident,
                // the compress flag, the message id, the attachment name, the color flag, the
                // color count, the height, the width, then the quality.
                dos.writeShort(2);
                dos.writeUTF(context.midlet.getIdent());
                dos.writeBoolean(context.midlet.compress);
                dos.writeLong(message.id);
                dos.writeUTF(imageName);
                dos.writeBoolean(colorScreen);
                dos.writeInt(screenColors);
                dos.writeInt(screenHeight);
                dos.writeInt(screenWidth);
                dos.writeInt(quality);
                dos.close();
            } catch (IOException ignored) {
            }
            final byte[] encodedData = bb.toByteArray();
            // The last argument works out to 419,430,400.
            data = MessageFetcher.postRequest(context.midlet, context, progressScreen, "gi.do", encodedData, context.midlet.compress, 400 * 1024 * 1024);
            if (data != null) {
                try {
                    viewer.setImage(imageName, data, returnTarget, screenHeight, screenWidth, screenColors, colorScreen, quality);
                    // The progress screen moves on only after setImage succeeds. navigateOnDone
                    // itself does nothing if the user cancelled.
                    progressScreen.navigateOnDone();
                } catch (Throwable e) {
                    ImageLoadTask.logger.logError("r", e);
                    // Clearing data sends a decoding or display failure down the same error-alert
                    // path as a failed request.
                    data = null;
                }
            }
        } catch (Throwable t) {
            ImageLoadTask.logger.logError("r1", t);
            data = null;
        }
        try {
            // No alert is shown after a cancel, because Cancel on the progress screen has already
            // switched to its cancel screen.
            if (data == null && !progressScreen.cancelled) {
                context.showAlert(new Alert("Error", "Error loading image", null, AlertType.ERROR), returnTarget);
            }
        } catch (Throwable e2) {
            // If the alert itself fails, this falls back to showing the message screen directly. A
            // second failure is swallowed so that nothing escapes run.
            try {
                context.showScreen(returnTarget);
            } catch (Throwable ignored2) {
            }
        }
    }

    static {
        logger = Logger.create("DI");
    }
}
