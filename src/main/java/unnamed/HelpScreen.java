/*
 * Shows a list of help topic titles and lets the user open one as an alert, return to the screen
 * it was built from, or open a log viewer. Titles and texts come from the topics table, whose row
 * order is the list order, so the selected index picks the text directly. All navigation goes
 * through the controller's showScreen.
 */
package unnamed;

import com.mivelix.LMain;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class HelpScreen extends List implements CommandListener {
    
    /**
     * Each row is a title followed by its text; the constructor lists the titles and showTopic
     * shows the text of the same row.
     */
    public static final String[][] topics = {
	{ "In the inbox",
	  "Press Center Button to read the selected message\n" +
	  "Press Up to scroll up\n" +
	  "Press Down to scroll down\n" +
	  "Press Left to jump to the top\n" },

	{ "When reading a message",
	  "Press Up to scroll up\n" +
	  "Press Down to scroll down\n" +
	  "Press Left to read the previous message\n" +
	  "Press Right to read the next message\n" +
	  "Press 0 to toggle viewing the full header at any time\n" +
	  "Press 1 to reply to the current message\n" +
	  "Press 2 to reply-all to the current message\n" +
	  "Press 3 to forward the current message\n" +
	  "Press 4 to delete the current message"},

	{ "Power Tips",
	  "Keypad letters filter the inbox by sender and subject\n" +
	  "Use Select to select multiple messages\n" +
	  "To delete all messages, use Select All and then Delete\n" +
	  "To deselect all selected messages and clear the current filter, use Clear\n" +
	  "To check for new messages, use Check Messages"},
          
	{ "Managing quillmail account" ,
	  "To manage your quillmail account, log in to myquill at http://www.quillmail.example\n" +
	  "From myquill you can change your personal information, add new email accounts " +
	  "to your quillmail profile, subscribe to news and other RSS feeds, and more!" },

	{ "Go to Quill Forum",
	  "Open up http://forum.quill.example/m in your phone's web browser" },

	{ "Technical Support",
	  "Visit Quill Forums on your phone at http://forum.quill.example/m\n" +
	  "Visit the quillmail FAQ at http://www.quillmail.example/faq.jsp\n" +
	  "Email quillmail support at support@quillmail.example" }
    };

    /**
     * Priorities 1 to 3 give Read, Log and Back their relative importance when the device lays out
     * the commands.
     */
    public static final Command readCommand =
        new Command("Read", Command.SCREEN, 1);
    public static final Command logCommand =
        new Command("Log", Command.SCREEN, 2);
    public static final Command backCommand =
        new Command("Back", Command.SCREEN, 3);

    public final BaseController navigator;
    public final Displayable previous;
    
    public HelpScreen(BaseController navigator, Displayable next) {
        super("Help", List.IMPLICIT);
        this.navigator = navigator;
        // The screen passed as next is kept as previous and shown again by Back.
        this.previous = next;

        for(int i = 0; i < topics.length; ++i)
            append(topics[i][0], null);

        addCommand(backCommand);
        addCommand(readCommand);
        addCommand(logCommand);
    }
    
    public final void commandAction(Command cmd, Displayable disp) {
        Displayable nextScreen;
        if(cmd == readCommand) {  // read
            // The list holds one entry per topics row, so the selected index addresses that row.
            int index = getSelectedIndex();
            showTopic(topics[index][0],
                      topics[index][1]);
            // Returns early because showTopic already shows the alert, so the common showScreen
            // call below is skipped.
            return;
        }else if(cmd == backCommand) {  // Back
            nextScreen = previous;
        }else if(cmd == logCommand) {  // Log
            LMain midlet = navigator.midlet;
            // The log viewer is built from the midlet's base URL, fallback URL and log URL.
            nextScreen = new LogViewer(navigator,
                    midlet.baseUrl, midlet.fallbackUrl, midlet.getLogUrl());
        }else return;
        
        // Back and Log both end here; any other command returned above without changing screens.
        navigator.showScreen(nextScreen);
    }

    private void showTopic(String o, String s) {
        Alert alert = new Alert(o, s, null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        navigator.showScreen(alert);
    }
}
