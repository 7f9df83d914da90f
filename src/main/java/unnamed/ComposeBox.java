/*
 * Text editor for a message body tied to a reply id and message type. Send hands the typed text to
 * the controller with no recipients or subject and returns to the menu. Back leaves at once when
 * the box is empty and otherwise asks for confirmation first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ComposeBox extends TextBox implements CommandListener {
	public static final Command sendCommand = new Command("Send", Command.OK, 1);
	public static final Command backCommand = new Command("Back", Command.EXIT, 1);
	private final long replyId;
	private final int messageType;
	private Displayable previous;
	/** Controller with which to perform actions */
	private BaseController controller;


	public ComposeBox(final long replyId, final String subject, final String text, final Displayable previous, final BaseController controller, final int messageType) {
		// Message types 1 and 3 get a "Re: " prefix in the title, and the box accepts at most 250
		// characters of any kind.
		super(((messageType == 1 || messageType == 3) ? "Re: " : "") + subject, "", 250, TextField.ANY);
		CanvasUtil.setTextBoxString(this, text);
		this.controller = controller;
		this.replyId = replyId;
		this.messageType = messageType;
		this.previous = previous;
		this.addCommand(ComposeBox.sendCommand);
		this.addCommand(ComposeBox.backCommand);
	}
	
	public final void commandAction(final Command command, final Displayable displayable) {
		Displayable messageScreen;
		BaseController controller;
		if (command == ComposeBox.sendCommand) { 
			// The array is sized to the current length, so exactly the typed characters are
			// copied.
			final char[] chars = new char[this.size()];
			this.getChars(chars);
			// The reply id and message type carry the context, and recipients and subject are left
			// empty.
			this.controller.sendMessage(this.replyId, EmailAddress.EMPTY, "", new String(chars), null, this.messageType);
			controller = this.controller;
			messageScreen = this.controller.getMenu();
		}
		else {
			if (command != ComposeBox.backCommand) {
				return;
			}
			// ask before discarding typed text
			if (this.size() > 0) {
				// Back returns to this box with its text intact, while Discard goes to the
				// previous screen; each runs through a deferred action.
				final ConfirmForm confirmForm = new ConfirmForm(this.controller, "Cancel", "Discard Message?", this, this.previous, ConfirmForm.backCommand, ConfirmForm.discardCommand);
				controller = this.controller;
				messageScreen = confirmForm;
			}
			else {
				controller = this.controller;
				messageScreen = this.previous;
			}
		}
		controller.showScreen(messageScreen);
	}

}
