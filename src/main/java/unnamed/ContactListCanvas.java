/*
 * Shows the address book contacts as a scrollable list headed by a "new" row, in one of two modes:
 * browsing (edit, delete, send to, invite, back) or picking message recipients with check marks.
 * Key releases move the selection, jump by letter group or fire the current row's command, and
 * each change to selectedIndex or topIndex is followed by updateCommands, repaint and
 * serviceRepaints. Commands from the menu and from the fire key both go through commandAction,
 * which routes by mode. The compose form reads the picked contacts back through
 * getSelectedRecipients.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas listing the address book contacts, also used to pick the recipients of a message.
 */
public final class ContactListCanvas extends BaseCanvas implements CommandListener {
	public static final Command editCommand = new Command("Edit", Command.SCREEN, 1);
	public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 2);
	public static final Command sendToCommand = new Command("Send To", Command.SCREEN, 3);
	public static final Command inviteSenderCommand = new Command("Invite Sender", Command.SCREEN, 4);
	public static final Command backCommand = new Command("Back", Command.SCREEN, 5);
	public static final Command addItemCommand = new Command("Add", Command.SCREEN, 1);
	public static final Command cancelCommand = new Command("Cancel", Command.SCREEN, 2);
	public static final Command doneCommand = new Command("Done", Command.SCREEN, 1);
	public static final Command removeItemCommand = new Command("Remove", Command.SCREEN, 2);
	public static final Command cancelEditCommand = new Command("Cancel", Command.SCREEN, 3);
	
	/**
	 * In picking mode updateCommands removes all of these before adding the ones that fit the
	 * current row, so the menu never builds up duplicates; removing a command that is not on the
	 * canvas is ignored by MIDP.
	 */
	private static final Command[] commandsToRemove = {
		cancelEditCommand,
		cancelCommand,
		doneCommand,
		addItemCommand,
		removeItemCommand
	};
	
	private final String title;
	
	/** 1 when browsing the address book, 2 when picking recipients. */
	private final int mode;
	
	private final Vector items;
	/**
	 * Index into items of the highlighted row; the move methods keep it between topIndex and
	 * topIndex + visibleRows - 1 so it stays on screen.
	 */
	private int selectedIndex;
	/**
	 * Index of the first row drawn by paintContent.
	 */
	private int topIndex;
	
	/** The width in pixels of a vertical scrollbar. */
	private final int scrollBarWidth;
	
	/** The x offset to use to avoid rendering too close to the edge of the screen. */
	private final int textMargin;
	
	private final boolean monochrome;
	
	private final ComposeForm2 target;
	
	private AppController controller;

	/**
	 * Creates a new instance.
	 */
	public ContactListCanvas(AppController controller) {
		this(controller, null, null, "Address Book", 1);
	}
	
	public ContactListCanvas(AppController controller, ComposeForm2 composeForm, EmailAddress addresses) {
		this(controller, composeForm, addresses, "Send To", 2);
	}
	
	private ContactListCanvas(AppController controller, ComposeForm2 composeForm, EmailAddress addresses, String title, int mode) {
		super(controller, "CTS");
		// make room for the label on the first line when computing #rows that'll
		// fit on a form.
		visibleRows--;

		this.controller = controller;
		this.title = title;
		target = composeForm;
		this.mode = mode;
		this.items = new Vector();
		String label = (this.mode == 1) ? "[New Contact]" :  "[New Recipient]";
		this.items.addElement(new ListItem(label));
		// Sentinel so that, with no address passed in, no contact row starts checked unless a
		// record id happens to equal it.
		int selectedId = Integer.MIN_VALUE;
		if (addresses != null) {
			selectedId = addresses.recordId;
		}
		Vector entries = this.controller.store.getContacts();
		for (int ix = 0, count = entries.size(); ix < count; ix++) {
			EmailAddress entry = (EmailAddress)entries.elementAt(ix);
			ListItem listItem = new ListItem(entry);
			if (entry.recordId == selectedId) {
				listItem.toggle();
			}
			this.items.addElement(listItem);
		}
		this.selectedIndex = 0;
		this.topIndex = 0;
		
		// Both sizes are whole-number percentages of the width; on a 176 pixel screen the
		// scrollbar is 176 * 3 / 100 = 5 pixels and the margin 3.
		this.scrollBarWidth = (super.width * 3 / 100);
		
		this.textMargin = (super.width * 2 / 100);
		
		int colors = controller.display.numColors();
		// A two-colour display is treated as monochrome when rows are drawn.
		this.monochrome = colors == 2;
		
		if (this.mode == 1) {
			addCommand(editCommand);
			addCommand(deleteCommand);
			addCommand(sendToCommand);
			addCommand(inviteSenderCommand);
			addCommand(backCommand);
		}
		// Only has an effect in picking mode, where it installs the commands for row 0.
		updateCommands();
	}

	public final void onKeyPressed(int keyCode, int gameAction) {
		// ignore key down events
	}
	
	/**
	 * Number keys are matched by key code first and return at once, so a device that also maps
	 * such a key to a game action such as UP never reaches the second switch for it.
	 */
	public final void onKeyReleased(int keyCode, int gameAction) {
		switch (keyCode) {
			case KEY_NUM1:
				return;
			case KEY_NUM2:
				jumpToPrefix("abc");
				return;
			case KEY_NUM3:
				jumpToPrefix("def");
				return;
			case KEY_NUM4:
				jumpToPrefix("ghi");
				return;
			case KEY_NUM5:
				jumpToPrefix("jkl");
				return;
			case KEY_NUM6:
				jumpToPrefix("mno");
				return;
			case KEY_NUM7:
				jumpToPrefix("pqrs");
				return;
			case KEY_NUM8:
				jumpToPrefix("tuv");
				return;
			case KEY_NUM9:
				jumpToPrefix("wxyz");
				return;
		}
		switch (gameAction) {
			case UP:
				moveUp();
				break;
			case DOWN:
				moveDown();
				break;
			case FIRE:
				ListItem current = (ListItem)this.items.elementAt(this.selectedIndex);
				// Fire runs the same command the current row would show in the menu.
				commandAction(current.getCommand(this.mode), this);
				break;
		}
	}
	
	/**
	 * Example with visibleRows 5: selection at 4 with topIndex 0 moves to 5, which is not below 5,
	 * so topIndex becomes 1. Moving past the last row wraps to 0 and scrolls back to the top.
	 */
	private void moveDown() {
		if (this.selectedIndex < this.items.size() - 1) {
			this.selectedIndex++;
		} else {
			this.selectedIndex = 0;
		}
		if (this.selectedIndex >= this.topIndex + visibleRows) {
			this.topIndex++;
		} else if (this.selectedIndex == 0) {
			this.topIndex = 0;
		}
		
		updateCommands();
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Rebuilds the picking-mode menu: the current row's own command, then Cancel (a different
	 * instance when the current row is checked) and Done only while at least one row is checked.
	 */
	private void updateCommands() {
		if (this.mode == 2) {
			ListItem current = (ListItem)this.items.elementAt(this.selectedIndex);
			// remove old commands
			for (int ix = 0; ix < commandsToRemove.length; ix++) {
				removeCommand(commandsToRemove[ix]);
			}
			boolean itemSelected = false;
			for (int ix = 0; !itemSelected && ix < this.items.size(); ix++) {
				ListItem item = (ListItem)this.items.elementAt(ix);
				if (item.selected) {
					itemSelected = true;
				}
			}
			// add new commands
			addCommand(current.getCommand(this.mode));
			if (itemSelected) {
				if (current.selected) {
					addCommand(cancelEditCommand);
				} else {
					addCommand(cancelCommand);
				}
				addCommand(doneCommand);
			} else {
				addCommand(cancelCommand);
			}
		}
	}
	
	/**
	 * Moving up from row 0 wraps to the last row and scrolls so it is the bottom visible row.
	 * Example: 12 rows, visibleRows 5, selection 0 at top wraps to 11, and topIndex becomes 11 - 5
	 * + 1 = 7, showing rows 7 to 11.
	 */
	private void moveUp() {
		if (this.selectedIndex > 0) {
			this.selectedIndex--;
		} else {
			this.selectedIndex = this.items.size() - 1;
		}
		if (this.topIndex == 0) {
			if (visibleRows - 1 > this.selectedIndex) {
				this.topIndex = 0;
			} else {
				this.topIndex = this.selectedIndex - visibleRows + 1;
			}
		} else if (this.selectedIndex < this.topIndex) {
			this.topIndex--;
		}
		
		updateCommands();
		repaint();
		serviceRepaints();
	}
	
	private void jumpToPrefix(String prefix) {
		// starting with the element after the current selection, look for an
		// entry starting with the letter.  If it's not found, wrap around
		// to the top of the list and look again.  If it's not found, do nothing.
		for (int ix = this.selectedIndex + 1; ix < this.items.size(); ix++) {
			ListItem compare = (ListItem)this.items.elementAt(ix);
			if (compare.containsChar(prefix)) {
				selectIndex(ix);
				return;
			}
		}
		// wrap around
		for (int ix = 0; ix <= this.selectedIndex; ix++) {
			ListItem compare = (ListItem)this.items.elementAt(ix);
			if (compare.containsChar(prefix)) {
				selectIndex(ix);
				return;
			}
		}
	}
	
	/**
	 * A row already on screen is selected without scrolling; otherwise it becomes the top row.
	 */
	private void selectIndex(int ix) {
		this.selectedIndex = ix;
		if (this.selectedIndex >= this.topIndex && this.selectedIndex < this.topIndex + visibleRows) {
			// keep the current scroll position
		} else {
			this.topIndex = ix;
		}
		updateCommands();
		repaint();
		serviceRepaints();
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command c, Displayable d) {
		if (this.mode == 1) {
			handleEditCommand(c);
		} else {
			handleSelectCommand(c);
		}
	}
	
	/**
	 * Done hands over to the compose form's body editor, Cancel asks for confirmation before
	 * discarding, and Add or Remove either opens an empty contact form for a non-contact row or
	 * toggles the check on a contact row.
	 */
	private void handleSelectCommand(Command c) {
		BaseController display = null;
		Displayable next = null;
		if (c == doneCommand) {
			// done selecting recipients
			display = this.controller;
			next = this.target.bodyEditor;
		} else if (c == removeItemCommand || c == addItemCommand) {
			// select/unselect a contact or launch the contact editor
			ListItem current = (ListItem)this.items.elementAt(this.selectedIndex);
			if (current == null || current.mode != 2) {
				display = this.controller;
				next = this.controller.createContactForm(this, null);
			} else {
				current.toggle();
				updateCommands();
				repaint();
				serviceRepaints();
				// Toggling stays on this canvas, so it returns before the screen switch at the
				// end.
				return;
			}
		} else if (c == cancelCommand || c == cancelEditCommand) {
			// cancel the compose operation
			ConfirmForm confirm = new ConfirmForm(this.controller, "Cancel?", "Discard new message?", this, this.controller.getMenu(), ConfirmForm.backCommand, ConfirmForm.discardCommand); 
			display = this.controller;
			next = confirm;
		} else {
			return;
		}
		display.showScreen(next);
	}
	
	/**
	 * Rows whose ListItem mode is not 2 are not contacts: Edit opens an empty contact form for
	 * them, while Delete, Send To and Invite Sender ignore them.
	 */
	private void handleEditCommand(Command c) {
		BaseController display = null;
		Displayable next = null;
		if (c == editCommand) {
			ListItem current = (ListItem)this.items.elementAt(this.selectedIndex);
			if (current.mode != 2) {
				display = this.controller;
				next = this.controller.createContactForm(this, null);
			} else {
				ContactEditForm contactForm = this.controller.createContactForm(this, (EmailAddress)current.source);
				display = this.controller;
				next = contactForm;
			}
		} else if (c == deleteCommand) {
			ListItem current = (ListItem)this.items.elementAt(this.selectedIndex);
			if  (current.mode != 2) {
				return;
			}
			// The contact is deleted from the store before its row is removed, so the list and
			// store stay in step.
			this.controller.store.deleteContact((EmailAddress)current.source);
			this.items.removeElementAt(this.selectedIndex);
			// keep the selection on an existing row after removing the last one
			if (this.selectedIndex >= this.items.size()) {
				this.selectedIndex = this.items.size() - 1;
				if (this.topIndex > this.selectedIndex) {
					this.topIndex = this.selectedIndex;
				}
			}
			repaint();
			return;
		} else if (c == sendToCommand) {
			ListItem current = (ListItem)this.items.elementAt(this.selectedIndex);
			if  (current.mode != 2) {
				return;
			}
			ComposeForm2 compose = new ComposeForm2(this.controller, (EmailAddress)current.source);
			display = this.controller;
			next = compose.bodyEditor;
		} else if (c == inviteSenderCommand) {
			ListItem current = (ListItem)this.items.elementAt(this.selectedIndex);
			if (current.mode != 2) {
				return;
			}
			final String INVITE_BODY = "Hi!\r\n\r\n" +
					"I want to let you know about a cool free service called zipnote, which lets me get my email and news on my cell phone.  " +
					"Check it out - I think you'd like it.";
			final String INVITE_TITLE = "Check out zipnote!";
			ComposeForm2 compose = new ComposeForm2(this.controller, (EmailAddress)current.source, INVITE_TITLE, INVITE_BODY, -1L, 7);
			display = this.controller;
			next = compose.bodyEditor;
		} else if (c == backCommand) {
			display = this.controller;
			next = this.controller.getMenu();
		} else {
			return;
		}
		display.showScreen(next);
	}

	/**
	 * Fills the header band and draws the title in bold, returning y advanced by one line.
	 */
	private int drawHeader(Graphics g, int y, int width) {
		g.setColor(0xC3D9FF);
		g.fillRect(0, 0, width, super.lineHeight);

		g.setFont(super.boldFont);
		g.setColor(0x333399);
		CanvasUtil.drawStringSafe(g, this.title, this.textMargin, y, Graphics.LEFT | Graphics.TOP);
		return y + super.lineHeight;
	}

	public final void paintContent(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		
		g.setFont(super.font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		
		int x = 0;
		int y = 0;
	
		// draw the header
		y += drawHeader(g, y, width);
		
		// draw a horizontal line
		g.setColor(0x000000);
		g.drawLine(0, y, width, y);
		// Skips the pixel row taken by the divider so the list starts below it.
		y++;
		
		// render the list
		int firstRowY = y;
		// Draws at most visibleRows rows from topIndex, advancing y by the height drawBox reports
		// for each row.
		for (int ix = this.topIndex; ix < this.items.size() && ix < this.topIndex + visibleRows; ix++) {
			ListItem listItem = (ListItem)this.items.elementAt(ix);
			boolean isItemSelected = this.selectedIndex == ix;
			boolean showChecks = (this.mode == 2);
			int itemHeight = listItem.drawBox(g, x, y, width, super.lineHeight, super.font, this.textMargin, this.monochrome, isItemSelected, showChecks);
			y += itemHeight;
			// draw a horizontal line separating the rows
			g.setColor(0xBBBBBB);
			// The separator is drawn on the last pixel row of each item, inside its height.
			g.drawLine(0, y - 1, width, y - 1);
		}
		// draw a scrollbar
		CanvasUtil.drawScrollBar(g, width - this.scrollBarWidth, firstRowY, this.scrollBarWidth, height - firstRowY, this.items.size(), this.topIndex, visibleRows);

	}
	
	/**
	 * Collects the address of every checked contact row in list order; returns an empty array when
	 * none is checked.
	 */
	public final EmailAddress[] getSelectedRecipients() {
		Vector v = new Vector();
		for (int ix = 0; ix < this.items.size(); ix++) {
			Object obj = this.items.elementAt(ix);
			if (obj == null) {
				continue;
			}
			ListItem item = (ListItem)obj;
			if (item.mode != 2) {
				continue;
			}
			if (item.selected) {
				v.addElement(item.source);
			}
		}
		EmailAddress[] a = new EmailAddress[v.size()];
		v.copyInto(a);
		return a;
	}
	
	/**
	 * Appends the new contact as the last row without re-sorting, then refreshes commands because
	 * the set of checked rows may have changed.
	 */
	public final void addRecipient(EmailAddress newContact) {
		this.items.addElement(new ListItem(newContact, true));
		updateCommands();
	}
}
