/*
 * First-run form that collects a PIN and starts its verification. Ok strips control characters and
 * checks the format, then either shows a warning over this form or shows a progress screen and
 * schedules a PinVerifier on the MIDlet's timer. Exit ends the application through the controller.
 * setHint lets other code replace the explanatory text above the field.
 */
package unnamed;

import com.mivelix.LMain;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PinEntryForm extends Form implements CommandListener
{
    public static final Command okCommand;
    public static final Command exitCommand;
    private final TextField pinField;
    public final LMain midlet;
    public final BaseController controller;
    public final RecordLog handler;
    private StringItem hintItem;
    
    public PinEntryForm(final String baseUrl, final String fallbackUrl, final LMain midlet, final BaseController controller, final RecordLog handler) {
        super("Welcome to zephyr!");
        this.midlet = midlet;
        this.controller = controller;
        this.handler = handler;
        this.hintItem = new StringItem("", "Sign up at www.zephyrpost.example on your computer to get your zephyr PIN.");
        this.pinField = new TextField("Your zephyr PIN:", "", 25, TextField.ANY);
        this.append(this.hintItem);
        this.append(this.pinField);
        this.addCommand(PinEntryForm.exitCommand);
        this.addCommand(PinEntryForm.okCommand);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == PinEntryForm.okCommand) {
            final String stripControlChars;
            // Control characters are removed before validation, so a stray newline does not fail
            // the check, and the cleaned value is the one that gets verified.
            if (!isValidPin(stripControlChars = CanvasUtil.stripControlChars(this.pinField.getString()))) {
                final Alert alert = new Alert("Warning!", "You must enter the zephyr PIN you got during sign up. Sign up or log in at at www.zephyr.example to get your PIN", null, AlertType.WARNING);
                // The alert returns to this form with the entry intact so the user can correct it.
                this.controller.showAlert(alert, this);
                return;
            }
            final ProgressScreen progressScreen = new ProgressScreen(this.controller, null, this, "Registering...");
            final PinVerifier pinVerifier = new PinVerifier(stripControlChars, this, progressScreen);
            // The progress screen is made current before the task is scheduled, so it is already
            // showing when the timer thread runs verification.
            this.controller.showScreen(progressScreen);
            this.midlet.timer.schedule(pinVerifier, 0L);
            return;
        }
        if (command == PinEntryForm.exitCommand) {
            this.controller.exit();
        }
    }
    
    // a PIN is 6 or 10 ASCII letters or digits
    private static boolean isValidPin(final String s) {
        if (s == null) {
            return false;
        }
        final int length;
        // Any other length fails, including the empty string; "AB12cd" passes and "AB12c" fails.
        if ((length = s.length()) != 10 && length != 6) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            final char char1;
            // A character passes if it falls in any one of the three ranges; '-' or an accented
            // letter fails the whole PIN.
            if ((char1 = s.charAt(i)) < '0' || char1 > '9') {
                if (char1 < 'A' || char1 > 'Z') {
                    if (char1 < 'a' || char1 > 'z') {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    public final void setHint(final String text) {
        this.hintItem.setText(text);
    }

    static {
        okCommand = new Command("Ok", Command.OK, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);
    }

}
