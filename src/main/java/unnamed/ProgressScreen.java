/*
 * A canvas shown during long operations, in one of two forms. The shared instance only shows a
 * logo. A per-operation screen shows a title bar, a percentage and a bar. The worker calls
 * setProgress while it runs and navigateOnDone when it finishes. Cancel sets the cancelled flag
 * and switches to the cancel screen. The shared instance has no controller, no title and no Cancel
 * command, and it ignores progress, completion and commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressScreen extends BaseCanvas implements CommandListener {
    private static final Command CANCEL_COMMAND = new Command("Cancel", Command.CANCEL, 1);
    private final Displayable successScreen;
    private final Displayable cancelScreen;
    private String title;
    private int percent;
    private final boolean showLogo;
    /**
     * Volatile because Cancel sets it on the UI thread while a worker thread, such as
     * ImageLoadTask, reads it.
     */
    public volatile boolean cancelled = false;
    /**
     * Created eagerly with a null controller. getInstance always returns this same object.
     */
    private static final ProgressScreen INSTANCE = new ProgressScreen();

    public static final ProgressScreen getInstance() {
        return INSTANCE;
    }

    private ProgressScreen() {
        super(null, "PS");
        this.showLogo = true;
        this.successScreen = null;
        this.cancelScreen = null;
    }

    public ProgressScreen(BaseController context, Displayable success, Displayable cancel, String title) {
        super(context, "PS");
        this.showLogo = false;
        this.successScreen = success;
        this.cancelScreen = cancel;
        this.title = title;
        this.percent = 0;
        addCommand(CANCEL_COMMAND);
    }

    /**
     * Returns the first free y below the header: lineHeight plus 1 for the separator line.
     */
    private int drawHeader(Graphics g) {
        int w = super.width;

        g.setColor(0x00C3D9FF);
        g.fillRect(0, 0, w, lineHeight);
        g.setFont(boldFont);
        g.setColor(0x00333399);
        CanvasUtil.drawStringSafe(g, title, w / 2, 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x00000000);
        g.drawLine(0, lineHeight, super.width, lineHeight);
        return lineHeight + 1;
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
    }

    public final void paintContent(Graphics g) {
        int w = super.width;
        int h = super.height;

        if (showLogo) {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, w, h);
            try {
                Image img;
                // The logo is loaded again on every paint. Any failure is swallowed and leaves a
                // plain white screen.
                if ((img = Image.createImage("/com/mivelix/email/logo.png")) != null)
                    g.drawImage(img, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);

            } catch (Throwable e) {
            }
        } else {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, w, h);

            int y = drawHeader(g);

            // With h 320 and lineHeight 20, the header ends at 21. The text y is then (320 - 21) /
            // 2 - 20 = 129, and the bar starts at 149.
            y = (h - y) / 2;
            y -= lineHeight;

            g.setFont(super.font);
            g.setColor(0x00333399);
            CanvasUtil.drawStringSafe(g, "" + percent + "%", w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;

            final int border = 2;
            // A 2-pixel margin on each side, so a 240-pixel-wide screen gives a 236-pixel track.
            int barWidth = w - (border * 2);
            g.setColor(0x00333399);
            g.fillRect(border, y, barWidth, lineHeight);

            if (percent > 0) {
                // The orange fill is scaled from the track width. At 50% on a 236-pixel track it
                // is 118 pixels.
                barWidth = (barWidth * percent) / 100;
                g.setColor(0x00FF9900);
                g.fillRect(border, y, barWidth, lineHeight);
            }
        }
    }

    public final void setProgress(int cur, int total) {
        if (showLogo)
            return;
        // Integer division truncates, so cur 3 and total 8 give 37. A total of 0 gives 0 instead
        // of dividing by zero.
        this.percent = (total == 0 ? 0 : ((cur * 100) / total));
        repaint();
    }

    public final void navigateOnDone() {
        if (showLogo)
            return;
        if (cancelled)
            return;
        // The screen switches only when a controller and a success screen both exist. Otherwise
        // the caller stays where it is.
        if (controller != null && successScreen != null) {
            controller.showScreen(successScreen);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (showLogo)
            return;
        if (c == CANCEL_COMMAND) {
            cancelled = true;
            if (controller != null && cancelScreen != null) {
                controller.showScreen(cancelScreen);
            }
        }
    }
}
