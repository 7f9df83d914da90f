/*
 * Adds Tell A Friend, Address Book and Help commands to the mailbox screen and routes them: Help
 * and Address Book open new screens through the controller, Tell A Friend goes to the host, and
 * any other command passes to the parent handler.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MainMenuScreen
    extends MailboxScreen {

    /**
     * Lower priority numbers rank first in MIDP menus, so Address Book (9) comes before Tell A
     * Friend (10) and Help (11).
     */
    private static final Command tellFriendCommand = new Command("Tell A Friend", Command.SCREEN, 10);
    private static final Command addressBookCommand = new Command("Address Book", Command.SCREEN, 9);
    private static final Command helpCommand = new Command("Help", Command.SCREEN, 11);

    private final AppController host;

    public MainMenuScreen(AppController host) {
        super(host);
        this.host = host;
        addCommand(tellFriendCommand);
        addCommand(addressBookCommand);
        addCommand(helpCommand);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == helpCommand) {
            Displayable screen = host.createHelp(this);
            controller.showScreen(screen);
        } else if (c == tellFriendCommand) {
            host.tellAFriend();
        } else if (c == addressBookCommand) {
            controller.showScreen(new ContactListCanvas(host));
        } else {
            // Falling through keeps the inherited mailbox commands working.
            super.commandAction(c, s);
        }
    }
}
