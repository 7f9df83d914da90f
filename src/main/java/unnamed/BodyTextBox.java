/*
 * Lets the user type a message body of up to 250 characters, and sends each of its three commands
 * to a next screen through the controller's showScreen. Done refreshes the composer's summary
 * before going back to the composer. Back goes to the composer's recipient picker. Discard asks
 * for confirmation first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Large text creation/editing field.
 */
public final class BodyTextBox extends TextBox implements CommandListener {

	public static final Command doneCommand = new Command("Done", Command.SCREEN, 1);
	public static final Command backCommand = new Command("Back", Command.SCREEN, 2);
	public static final Command discardCommand = new Command("Discard", Command.SCREEN, 3);
	
	private final BaseController app;
	private final ComposeForm2 composer;
	
	/**
	 * Constructs a new instance.
	 * @param app
	 * @param composer
	 * @param content The initial text.
	 * @param title The title of the text box.
	 */
	public BodyTextBox(BaseController app, ComposeForm2 composer, String content, String title) {
		// The box is created empty and the content is set afterwards through CanvasUtil, so the
		// 250-character limit given here already applies when the box is filled.
		super(title, "", 250, TextField.ANY);
		CanvasUtil.setTextBoxString(this, content);
		this.app = app;
		this.composer = composer;
		addCommand(doneCommand);
		addCommand(backCommand);
		addCommand(discardCommand);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command c, Displayable d) {
		BaseController display = null;
		Displayable next = null;
		if (c == doneCommand) {
			// Called before the composer is shown, so any summary the composer displays is updated
			// first.
			this.composer.refreshSummary();
			display = this.app;
			next = this.composer;
		} else if (c == backCommand) {
			display = this.app;
			next = this.composer.recipientPicker;
		} else if (c == discardCommand) {
			// Passes this box and the controller's menu as the two screens the confirmation can
			// lead to.
			ConfirmForm confirm = new ConfirmForm(this.app, "Cancel", "Discard Message?", this, this.app.getMenu(), ConfirmForm.backCommand, ConfirmForm.discardCommand);
			display = this.app;
			next = confirm;
		} else {
			// Commands other than the three added here leave the current screen unchanged.
			return;
		}
		display.showScreen(next);
	}
}
