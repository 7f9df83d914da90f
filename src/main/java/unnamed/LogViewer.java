/*
 * Displays the logger's pending entries one at a time as wrapped text, with up and down scrolling
 * by line and left and right moving between entries. The entries vector is the handler's own
 * pending vector, not a copy. Each loaded entry is wrapped once into line descriptors at the
 * screen width, and painting draws only the lines from scrollTop that fit. The send command
 * schedules a status report built from the midlet's description, not from the entries.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class LogViewer extends BaseCanvas implements CommandListener {
    private static final Command sendCommand = new Command("Send Status", Command.SCREEN, 2), backCommand = new Command("Back", Command.CANCEL, 1);

    private final String host, fallbackHost, path;
    private final Vector entries;
    private int entryIndex;
    private String text;
    private final int screenWidth;
    private Vector lines;
    private int scrollTop = 0, numlines;

    public LogViewer(BaseController controller, String host, String fallbackHost, String path) {
        super(controller, "LS");
        this.host = host;
        this.fallbackHost = fallbackHost;
        this.path = path;
        screenWidth = getWidth();
        entryIndex = 0;
        // Without a handler an empty vector is used, which leads to the "No Logs" text.
        entries = (Logger.handler == null) ? new Vector() : Logger.handler.pending;
        try {
            if (entries.size() > 0) {
                loadEntry();
            } else {
                text = "No Logs";
                final char[] textchars = CanvasUtil.toCharsOrEmpty(text);
                lines = CanvasUtil.wrapLines(textchars, textchars.length, font, screenWidth);
            }
        } catch (Throwable t) {
            text = "Open Error";
            lines = new Vector();
            int[] h = new int[2];
            h[1] = text.length();
            lines.addElement(h);
        }

        addCommand(backCommand);
        addCommand(sendCommand);
    }

    public final void paintContent(final Graphics g) {
        g.setFont(font);

        final int width = getWidth(), height = getHeight();

        int top = drawLabel(g, 0, width, RequestQueue.getInstance().current);

        //draw bg
        g.setColor(0xffffff);
        g.fillRect(1, top, width, height);

        // numlines is only known after a paint and bounds downward scrolling in onKeyReleased; for
        // a 320-pixel screen with a 20-pixel label and a 15-pixel font, 20 lines are visible.
        numlines = (height - top) / font.getHeight();
        g.setColor(0);
        CanvasUtil.drawCharLines(g, CanvasUtil.toCharsOrEmpty(text), lines, font, scrollTop, numlines, 0, top);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            controller.showScreen(controller.getMenu());
        } else if (c == sendCommand) {
            try {
                String status = controller.midlet.describe();
                SendTask task = SendTask.createLogTask(host, fallbackHost, path, "[STATUS] \n" + status, RequestQueue.newRequest());
                // The report runs on the midlet's timer after 100 ms, not inside this command
                // handler; any failure while building or scheduling it is only logged.
                controller.midlet.timer.schedule(task, 100);
            } catch (Throwable t) {
                log.logError("ca", t);
            }
        }
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        try {
            switch (gameAction) {
                case UP:
                    if (scrollTop > 0) {
                        scrollTop = ((scrollTop == 0) ? 0 : scrollTop - 1);
                    }
                    break;
                case DOWN:
                    // Scrolling stops once the last line is visible: with 25 lines and 20 visible,
                    // scrollTop reaches at most 5.
                    if (scrollTop + numlines < lines.size()) {
                        scrollTop++;
                    }
                    break;
                case LEFT:
                    if (entryIndex > 0) {
                        entryIndex--;
                        loadEntry();
                    }
                    break;
                case RIGHT:
                    if (entryIndex < entries.size() - 1) {
                        entryIndex++;
                        loadEntry();
                    }
                    break;
            }
        } catch (Throwable t) {
            log.logError("kr", t);
        }

        // serviceRepaints makes the repaint finish before the key handler returns.
        repaint();
        serviceRepaints();
    }

    private void loadEntry() {
        if (entryIndex >= 0 && entryIndex < entries.size()) {
            text = (String) entries.elementAt(entryIndex);
            // The header counts from 1, so the second of five entries starts "Entry 2 of 5"
            // followed by two spaces and the entry.
            text = "Entry " + (entryIndex + 1) + " of " + entries.size() + "  " + text;
            final char[] textchars = CanvasUtil.toCharsOrEmpty(text);
            lines = CanvasUtil.wrapLines(textchars, textchars.length, font, screenWidth);
        }
    }
}
