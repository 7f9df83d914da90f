/*
 * Builds a two-field form for entering or editing an email contact and applies the result when the
 * user saves. The constructor fills the fields from a given EmailAddress, treating a record id of
 * -2 as a template for a new contact rather than an existing one. On Save, commandAction checks
 * the address, then either hands a found or newly built address to the list canvas through
 * addRecipient or updates the existing contact in the store, and switches to the list canvas.
 * Cancel returns to the screen that opened the form.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ContactEditForm extends Form implements CommandListener {
   
   private static final Logger log = Logger.create("NCS");
   
   public static final Command saveCommand =
      new Command("Save", Command.OK, 1);
   public static final Command cancelCommand =
      new Command("Cancel", Command.EXIT, 1);
   
   public Displayable returnTo;
   public ContactListCanvas listener;
   
   private final ContactStore cache;
   private final AppController midlet;
   
   public TextField emailField, nameField;
   public EmailAddress contact;
   
   /**
    * The string is passed as the address (second argument) of a template with record id -2, so the
    * form opens as "New Contact" with only the email field filled.
    */
   public ContactEditForm(final AppController midlet, final Displayable parent,
         final ContactListCanvas listener, final String userEntry) {
      this(midlet, parent, listener, new EmailAddress("",
            userEntry, -2));
   }
   
   public ContactEditForm(final AppController midlet, final Displayable parent,
         final ContactListCanvas listener, final EmailAddress contact) {
      // The title is chosen before the template is dropped below, so a null contact and an id of
      // -2 both give "New Contact".
      super(contact == null || contact.recordId == -2 ? "New Contact" : "Edit Contact");
      this.midlet = midlet;
      cache = this.midlet.store;
      
      returnTo = parent;
      this.listener = listener;
      
      final String email, name;
      this.contact = contact;
      if (this.contact != null) {
         email = this.contact.address;
         name = this.contact.name;
         // a record id of -2 only prefills the fields; it is saved as a new contact
         if (this.contact.recordId == -2) {
            // With contact null, commandAction takes the add branch instead of updating the
            // template.
            this.contact = null;
         }
      } else {
         email = name = "";
      }
      
      // Both fields allow at most 100 characters and start empty; the prefilled text is set
      // afterwards through CanvasUtil.setTextFieldString.
      emailField = new TextField("Email", "", 100,
            TextField.EMAILADDR);
      CanvasUtil.setTextFieldString(emailField, email);
      nameField = new TextField("Name (Opt.)", "", 100,
            TextField.ANY);
      CanvasUtil.setTextFieldString(nameField, name);
      
      append(emailField);
      append(nameField);
      addCommand(saveCommand);
      addCommand(cancelCommand);
   }
   
   public final void commandAction(final Command command, final Displayable d) {
      final Displayable screen;
      if (command == saveCommand) {
         final String address = emailField.getString();
         // An address that fails the check shows an error alert over this form and returns, so
         // nothing is stored and the typed text stays in place.
         if (!CanvasUtil.isEmail(address)) {
            final Alert alert = new Alert("Error", "Invalid Email Address",
                  null, AlertType.ERROR);
            midlet.showAlert(alert, this);
            return;
         }
         final String name = nameField.getString();
         if (contact == null) {
            EmailAddress added = null;
            try {
               // A new contact is first looked up in the store by address and name; any exception
               // is logged and treated like no match, so a plain EmailAddress with record id -1 is
               // built instead.
               added = cache.find(address, name, true);
            } catch (final Exception e) {
               log.logError("scife", e);
            }
            if (added == null) {
               added = new EmailAddress(name, address,
                     -1);
            }
            listener.addRecipient(added);
         } else {
            contact.setAddress(address);
            contact.setName(name);
            cache.update(contact, true);
         }
         // Both add and update end on the list canvas, not on returnTo.
         screen = listener;
      } else if (command == cancelCommand) {
         screen = returnTo;
      } else {
         // Any other command leaves the current screen unchanged.
         return;
      }
      midlet.showScreen(screen);
   }
   
}
