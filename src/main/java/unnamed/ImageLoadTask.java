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
    private final MailMessage sessionInfo;
    private final String imageName;
    private final boolean transparent;
    private final int scale;
    private final int widthLimit;
    private final int heightLimit;
    private final int level;
    private final ImageViewer viewer;
    private static final Logger logger;

    public ImageLoadTask(AppController context, ImageViewer viewer, MessageScreen returnTarget, ProgressScreen progress, MailMessage info, String contentId, int width, int height, int cropPercent, boolean transparent, int zoom) {
        this.context = context;
        this.returnTarget = returnTarget;
        progressScreen = progress;
        this.viewer = viewer;
        sessionInfo = info;
        imageName = contentId;
        widthLimit = width;
        heightLimit = height;
        scale = cropPercent;
        this.transparent = transparent;
        level = zoom;
    }

    public final void run() {
        byte[] data = null;
        try {
            final CanvasUtil bb = new CanvasUtil();
            final DataOutputStream dos = new DataOutputStream(bb);
            try {
                dos.writeShort(2);
                dos.writeUTF(((BaseController)context).midlet.getIdent());
                dos.writeBoolean(((BaseController)context).midlet.compress);
                dos.writeLong(sessionInfo.id);
                dos.writeUTF(imageName);
                dos.writeBoolean(transparent);
                dos.writeInt(scale);
                dos.writeInt(widthLimit);
                dos.writeInt(heightLimit);
                dos.writeInt(level);
                dos.close();
            } catch (IOException ignored) {
            }
            final byte[] encodedData = bb.toByteArray();
            data = MessageFetcher.postRequest(((BaseController)context).midlet, context, progressScreen, "gi.do", encodedData, ((BaseController)context).midlet.compress, 400 * 1024 * 1024);
            if (data != null) {
                try {
                    viewer.setImage(imageName, data, returnTarget, widthLimit, heightLimit, scale, transparent, level);
                    progressScreen.navigateOnDone();
                } catch (Throwable e) {
                    ImageLoadTask.logger.logError("r", e);
                    data = null;
                }
            }
        } catch (Throwable t) {
            ImageLoadTask.logger.logError("r1", t);
            data = null;
        }
        try {
            if (data == null && !progressScreen.cancelled) {
                ((BaseController)context).showAlert(new Alert("Error", "Error loading image", null, AlertType.ERROR), returnTarget);
            }
        } catch (Throwable e2) {
            try {
                ((BaseController)context).showScreen(returnTarget);
            } catch (Throwable ignored2) {
            }
        }
    }

    static {
        logger = Logger.create("DI");
    }
}
