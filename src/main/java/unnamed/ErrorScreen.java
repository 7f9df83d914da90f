/*
 * Shows an error page and offers two commands. The page is a white canvas with the request queue's
 * progress label and a wrapped message. Send Error schedules a log upload of a one-line report
 * that the constructor builds. Exit shuts the MIDlet down.
 */
package unnamed;

import com.mivelix.LMain;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ErrorScreen extends BaseCanvas implements CommandListener {

    private static final Command SEND_ERROR_COMMAND = new Command("Send Error", Command.SCREEN, 1);
    private static final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 1);

    private final LMain app;

    private final String report;
    /**
     * This default text stays on screen unless the constructor gets a null Throwable, in which
     * case msg replaces it.
     */
    public String errorMessage = 
"Sorry, an Error has occurred. " + 
"Please select 'Send Error' and " + 
"then restart quillmail after the log is sent.";
    
    public ErrorScreen(BaseController controller, String msg, Throwable t) {
        super(controller, "SES");        
        this.app = controller.midlet;
        addCommand(SEND_ERROR_COMMAND); 
        addCommand(EXIT_COMMAND);
        setCommandListener(this);

        // With no Throwable, msg becomes both the shown text and the report. Otherwise the default
        // text stays, and the report appends the exception's class and message, as in "[ERROR]
        // <version>: msg: <class> <message>".
        if (t == null) {
            errorMessage = msg;
            msg = "[ERROR] " + app.getVersion() + ": " + msg;
        } else
        msg = "[ERROR] " + app.getVersion() +
            ": " + msg + 
            ": " + t.getClass() + 
            " " + t.getMessage();
        
        report = msg;
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
    }

    public final void paintContent(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        
        RequestQueue queue = RequestQueue.getInstance();
        ProgressState progress = queue.current;
        
        this.drawLabel(g, 0, super.width, progress);
        
        char[] errorChars = CanvasUtil.toCharsOrEmpty(errorMessage);
        // Wrapping to width - 4 matches the x of 4 used when drawing, so wrapped lines fit the
        // screen.
        Vector lines = CanvasUtil.wrapLines(errorChars,
                errorChars.length, CanvasUtil.plainFont, width - 4);
        
        g.setColor(0x00);
        // Text starts two font heights down, below the label drawn above it.
        CanvasUtil.drawCharLines(g, errorChars, lines, CanvasUtil.plainFont, 
                0, lines.size(), 4, CanvasUtil.plainFont.getHeight() * 2);
    }


    public final void commandAction(Command c, Displayable d) {
        if (c == SEND_ERROR_COMMAND) {
            // a task runs once: each Send Error sends a new one
            app.timer.schedule(SendTask.createLogTask(app.baseUrl, 
                    app.fallbackUrl, app.getLogUrl(), report,
                    RequestQueue.newRequest()), 100);
        }
        else if (c == EXIT_COMMAND) {
            // MIDP's notifyDestroyed does not call destroyApp, so cleanup is run explicitly first.
            app.destroyApp(true);
            app.notifyDestroyed();
        }
    }
}
