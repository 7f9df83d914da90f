/*
 * Two-choice confirmation form: it shows one text and two commands and runs the Runnable paired
 * with whichever command is chosen. The screen-based constructor wraps each target screen in a
 * DeferredAction, so choosing a command navigates to that screen. Static commands supply shared
 * labels for callers to pass in. Commands other than the two given are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for selecting a navigation option, which may require some
 * processing to take place before changing to the desired screen.
 */
public final class ConfirmForm extends Form implements CommandListener
{
    public static final Command cancelCommand = newScreenCommand("Cancel");
    public static final Command backCommand;
    public static final Command discardCommand;
    public static final Command deleteCommand;
    public static final Command sendCommand;
    public final Command primaryCommand;
    public final Command secondaryCommand;
    private final Runnable secondaryAction;
    private final Runnable primaryAction;
    
    /**
     * Screen commands use the CANCEL type and action commands the OK type, all with priority 1;
     * the type is only a hint for where the device places them.
     */
    private static Command newScreenCommand(final String s) {
        return new Command(s, Command.CANCEL, 1);
    }
    
    private static Command newActionCommand(final String s) {
        return new Command(s, Command.OK, 1);
    }
    
    public ConfirmForm(final BaseController controller, final String title, final String text, final Displayable primaryScreen, final Displayable secondaryScreen, final Command primaryCommand, final Command secondaryCommand) {
        // Both targets are wrapped in DeferredAction objects built the same way, differing only in
        // the screen, so each choice ends by showing its screen.
        this(title, text, new DeferredAction(1, controller, primaryScreen, null), new DeferredAction(1, controller, secondaryScreen, null), primaryCommand, secondaryCommand);
    }
    
    public ConfirmForm(final String title, final String text, final Runnable primaryAction, final Runnable secondaryAction, final Command primaryCommand, final Command secondaryCommand) {
        super(title);
        this.secondaryAction = secondaryAction;
        this.primaryAction = primaryAction;
        this.append(text);
        this.primaryCommand = primaryCommand;
        this.secondaryCommand = secondaryCommand;
        this.addCommand(this.primaryCommand);
        this.addCommand(this.secondaryCommand);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        final Runnable deferredAction;
        // Commands are matched by identity, so the exact Command instances passed to the
        // constructor must be used. If the same instance is passed twice, the primary action wins.
        if (command == this.primaryCommand) {
            deferredAction = this.primaryAction;
        }
        else {
            if (command != this.secondaryCommand) {
                return;
            }
            deferredAction = this.secondaryAction;
        }
        deferredAction.run();
    }

    static {
        backCommand = newScreenCommand("Back");
        newActionCommand("Continue");
        discardCommand = newActionCommand("Discard");
        deleteCommand = newActionCommand("Delete");
        sendCommand = newActionCommand("Send");
    }
}
