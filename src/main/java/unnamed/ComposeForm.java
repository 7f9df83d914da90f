/*
 * Builds a three-field form (recipient, subject, body) filled in from the constructor arguments,
 * and sends its contents through the controller as a message from the given account. On Send the
 * recipient is checked first. An invalid address raises an error alert over this form, and an
 * empty body asks for confirmation. Otherwise the message is sent at once and the return screen is
 * shown. Back skips the discard prompt only when all three fields are empty. run() performs the
 * same send, and the empty-body confirmation passes this form to its send action.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for writing and sending a plain email message.
 */
public final class ComposeForm extends Form implements CommandListener, Runnable {	
	public static final Command sendCommand = new Command("Send", Command.OK, 1);
	public static final Command backCommand = new Command("Back", Command.EXIT, 1);
	
	private final BaseController app;
	private final TextField toField;
	private final TextField subjectField;
	private final TextField bodyField;
	private final Displayable returnScreen;
	private final int accountId;
	
	/**
	 * Constructs a new instance.
	 * @param app The MIDlet to display this form on.
	 */
	public ComposeForm(String title, BaseController app, Displayable returnScreen, String toText, String subjectText, String bodyText, int accountId) {
		super(title);
		this.app = app;
		this.returnScreen = returnScreen;
		this.accountId = accountId;
		this.toField = new TextField("To:", "", 75, TextField.EMAILADDR);
		this.subjectField = new TextField("Subject:", "", 75, TextField.ANY);
		this.bodyField = new TextField("Body:", "", 250, TextField.ANY);
		// Runs before the body text is set, so the initial text is applied after any change this
		// call makes to the field's maximum size.
		CanvasUtil.fitTextFieldMaxSize(this.bodyField);
		CanvasUtil.setTextFieldString(this.toField, toText);
		CanvasUtil.setTextFieldString(this.subjectField, subjectText);
		CanvasUtil.setTextFieldString(this.bodyField, bodyText);
		this.append(this.toField);
		this.append(this.subjectField);
		this.append(this.bodyField);
		addCommand(sendCommand);
		addCommand(backCommand);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command c, Displayable d) {
		BaseController display = null;
		Displayable next = null;
		if (c == sendCommand) {
			String to = this.toField.getString();
			// Only the recipient is validated here; the subject may be empty, and an empty body is
			// handled below.
			if (!CanvasUtil.isEmail(to)) {
				Alert alert = new Alert("Error", "Invalid Email Address", null, AlertType.ERROR);
				this.app.showAlert(alert, this);
				// Returning here keeps the typed fields, and the alert is shown over this form so
				// the user can correct the address.
				return;
			}
			String body = this.bodyField.getString();
			// An empty body is not sent at once. The confirmation offers a stay action built with
			// this form and a send action built with the return screen and this form in its
			// argument array.
			if (body == null || body.length() == 0) {
				DeferredAction sendAction = new DeferredAction(2, this.app, this.returnScreen, new Object[]{this});
				DeferredAction stayAction = new DeferredAction(1, this.app, this, null);
				ConfirmForm confirm = new ConfirmForm("Send Message?", "Send Empty Message?", stayAction, sendAction, ConfirmForm.backCommand, ConfirmForm.sendCommand); 
				display = this.app;
				next = confirm;
			} else {
				sendMessage();
				display = this.app;
				next = this.returnScreen;
			}
		} else if (c == backCommand) {
			// Any non-empty field counts as input worth keeping, so typing only a subject still
			// brings up the discard prompt.
			if (this.bodyField.getString().length() > 0 || this.toField.getString().length() > 0 || this.subjectField.getString().length() > 0) {
				ConfirmForm confirm = new ConfirmForm(this.app, "Cancel", "Discard Message?", this, this.returnScreen, ConfirmForm.backCommand, ConfirmForm.discardCommand); 
				display = this.app;
				next = confirm;
			} else {
				display = this.app;
				next = this.returnScreen;
			}
		} else {
			return;
		}
		display.showScreen(next);
	}
	
	private void sendMessage() {
		String toText = this.toField.getString();
		String subjectText = this.subjectField.getString();
		String bodyText = this.bodyField.getString();
		// The typed address becomes the only recipient, with an empty name. Subject and body are
		// passed unchanged, with -1L and null as the other two arguments.
		EmailAddress to = new EmailAddress("", toText, -1);
		EmailAddress[] recipients = {to};
		this.app.sendMessage(-1L, recipients, subjectText, bodyText, null, this.accountId);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Gives any code holding this form as a Runnable the same send that the Send command
		// performs.
		sendMessage();
	}
}
