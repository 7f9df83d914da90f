/*
 * Draws the mailbox as a list of message rows under a one-line header and beside a scrollbar, and
 * turns key presses and menu commands into selection, marking, filtering and deletion on the
 * shared MessageList. Each paint asks the list for a page starting at scrollPosition and keeps the
 * corrected position it returns, so scrolling is settled by the list rather than here. Up and down
 * presses set a direction flag and start a fresh SyncWorker given this screen; isUpPressed,
 * isDownPressed, scrollUp and scrollDown are what it can read and call, and every key release
 * halts it. Number keys filter by their letter groups, and the Select, Unselect and Clear commands
 * are added and removed to match the marked state. Deletion goes through a confirmation form, and
 * run() deletes the marked messages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MailboxScreen
      extends BaseCanvas implements CommandListener, Runnable, ActionState {
   
   public static final Command readCommand =
      new Command("Read", Command.SCREEN, 1);
   
   public static final Command clearCommand =
      new Command("Clear", Command.SCREEN, 3);
   public static final Command selectAllCommand =
      new Command("Select All", Command.SCREEN, 5);
   
   public static final Command deleteCommand =
      new Command("Delete", Command.SCREEN, 4);
   
   private static final Command exitCommand =
      new Command("Exit", Command.SCREEN, 12);
   
   public static final Command selectCommand =
      new Command("Select", Command.EXIT, 3);
   public static final Command unselectCommand =
      new Command("Unselect", Command.EXIT, 3);
   
   public static final Command checkEmailCommand =
      new Command("Check Email", Command.SCREEN, 6);
   private static final Command writeEmailCommand =
      new Command("Write Email", Command.SCREEN, 7);
   
   /**
    * Registered in the constructor; clearCommand and unselectCommand are left out and are only
    * added later when marks or a filter make them apply.
    */
   private static final Command[] commands = {
      readCommand,
      selectAllCommand,  
      deleteCommand,
      checkEmailCommand,
      writeEmailCommand,
      exitCommand,
      selectCommand,
   };
   
   public final MessageList mailbox;
   
   private final boolean monochrome;
   
   /**
    * Column widths in pixels, each a fixed percentage of the canvas width, set once in the
    * constructor.
    */
   private final int margin, nameWidth, spacing, subjectWidth,
         scrollbarWidth, rightMargin;
   /**
    * Volatile so the value paintContent stores back is seen by other threads that trigger
    * repaints.
    */
   private volatile int scrollPosition;
   
   /**
    * Created but not started, so the key handlers always have a worker object to query and halt
    * before the first up or down press.
    */
   private SyncWorker scrollThread = new SyncWorker(this, false);
   public boolean downPressed = false, upPressed = false;
   
   public MailboxScreen(BaseController controller) {
      super(controller, "FS");
      
      monochrome = controller.display.numColors() == 2;
      // The header takes one line's height above the list, so one row fewer is left for messages.
      visibleRows--;
      mailbox = controller.mailbox;
      
      // The percentages add up to 100 but each is rounded down; for width 176 they give 3, 52, 1,
      // 109, 5 and 3, summing to 173, and the 3 pixels left over are added to the subject column,
      // making it 112.
      margin = width * 2 / 100;
      nameWidth = width * 30 / 100;
      spacing = width * 1 / 100;
      int subject = width * 62 / 100;
      scrollbarWidth = width * 3 / 100;
      rightMargin = width * 2 / 100;
      // the subject column takes up any width left over after rounding
      final int remainder = width - (margin + nameWidth + spacing +
            subject + scrollbarWidth + rightMargin);
      if (remainder > 0) {
         subject += remainder;
      }
      subjectWidth = subject;
      scrollPosition = 0;
      
      for (int a = 0; a < commands.length; a++) {
         addCommand(commands[a]);
      }
   }
   
   public final void paintContent(Graphics g) {
      // The page array holds the rows to draw, the selected message, the corrected scroll
      // position, the filter flag, the line and item counts for the scrollbar, and the selected
      // position shown in the header; one line more than visibleRows is requested.
      final Object[] page = mailbox.getPage(scrollPosition, visibleRows + 1);
      final Vector lines = (Vector) page[0];
      final MailMessage mark = (MailMessage) page[1];
      // Written back so the next paint starts from the position the list settled on.
      scrollPosition = ((Integer) page[2]).intValue();
      final int linesShown = ((Integer) page[4]).intValue();
      final int itemsShown = ((Integer) page[5]).intValue();
      final int scrollTo = ((Integer) page[6]).intValue();
      final boolean filter = ((Boolean) page[3]).booleanValue();
      
      final int y;
      
      // background
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, height);
      
      // While a request is in progress, its progress label is drawn in place of the title and
      // counter.
      final ProgressState progressState = RequestQueue.getInstance().current;
      if (progressState != null) {
         y = drawLabel(g, 0, width, progressState);
      } else {
         y = drawHeader(scrollTo, itemsShown, g, 0, width, filter);
      }
      
      g.setColor(0x000000);
      g.drawLine(0, y, width, y);
      
      // Rows start one pixel below the divider so the first row does not cover it.
      final int my = y + 1;
      drawMessages(g, my, width, lines, mark);
      
      CanvasUtil.drawScrollBar(g, width - scrollbarWidth, my, scrollbarWidth,
            height - my, itemsShown, linesShown, visibleRows);
   }
   
   private int drawHeader(final int scrollTo, final int itemsShown,
         final Graphics g, final int y, final int width,
         final boolean filter) {
      g.setColor(0xC3D9FF);
      g.fillRect(0, 0, width, lineHeight);
      
      final int mainY = y;
      
      // The left side shows the three-colour title normally and "Filtered" while a filter is
      // active, always in the bold font.
      g.setFont(boldFont);
      if (!filter) {
         g.setColor(0x333399);
         CanvasUtil.drawStringSafe(g, "flurr", margin, mainY,
               Graphics.TOP | Graphics.LEFT);
         g.setColor(0xFF9900);
         CanvasUtil.drawStringSafe(g, "y", margin +
               CanvasUtil.flurrWidth, mainY, Graphics.TOP | Graphics.LEFT);
         g.setColor(0x333399);
         CanvasUtil.drawStringSafe(g, "mail", margin +
               CanvasUtil.flurrWidth + CanvasUtil.yWidth,
               mainY, Graphics.TOP | Graphics.LEFT);
         g.setColor(0x000000);
      } else {
         g.setColor(0x000000);
         CanvasUtil.drawStringSafe(g, "Filtered", margin,
               mainY, Graphics.TOP | Graphics.LEFT);
      }
      final String sa1 = Integer.toString(scrollTo + 1);
      final String sa2 = Integer.toString(itemsShown);
      
      // The "current/total" counter is laid out right to left: total at the right margin, the
      // slash just left of it, the current number left of the slash; a selected position of 4 out
      // of 20 shows "5/20".
      final int slashWidth = CanvasUtil.charWidth(boldFont, '/');
      final int totalWidth = CanvasUtil.stringWidth(boldFont, sa2);
      CanvasUtil.drawStringSafe(g, sa1, width - margin -
            slashWidth - totalWidth, mainY,
            Graphics.TOP | Graphics.RIGHT);
      g.drawChar('/', width - margin - totalWidth,
            mainY, Graphics.TOP | Graphics.RIGHT);
      CanvasUtil.drawStringSafe(g, sa2, width - margin,
            mainY, Graphics.TOP | Graphics.RIGHT);
      return mainY + lineHeight;
   }
   
   private int drawMessage(final Graphics g, final MailMessage line, int y,
         final boolean select, final boolean cursor, final int width) {
      // Colour rule: on a two-colour display only the cursor row is inverted; otherwise marked and
      // cursor rows are highlighted, read rows get a pale blue background and unread rows white.
      // Cursor rows are twice lineHeight tall to fit a second subject line.
      int itemHeight = lineHeight;
      
      try {
         if (monochrome) {
            if (cursor) {
               g.setColor(0x000000);
               itemHeight <<= 1;
            } else {
               g.setColor(0xFFFFFF);
            }
         } else if (select) {
            // The test reduces to cursor and not marked: an unmarked cursor row is green, while
            // any marked row, cursor or not, is orange.
            if (cursor && !(cursor && line.marked)) {
               g.setColor(0xB5EDBC);
            } else {
               g.setColor(0xFFC514);
            }
            if (cursor) {
               itemHeight <<= 1;
            }
         } else if (line.isRead()) {
            g.setColor(0xE8EEF7);
         } else {
            g.setColor(0xFFFFFF);
         }
         g.fillRect(0, y, width, itemHeight);
         
         // draw display name
         Font f = font;
         if (!line.isRead()) {
            f = boldFont;
         }
         // On a two-colour display the text is white on the black cursor row and black elsewhere.
         if (monochrome) {
            if (cursor) {
               g.setColor(0xFFFFFF);
            } else {
               g.setColor(0x000000);
            }
         }
         g.setFont(f);
         int sx = margin;
         if (!monochrome) {
            g.setColor(0x0000CC);
         }
         final String name = line.getDisplayName();
         final int nameFit = line.getDisplayWidth(f, nameWidth);
         CanvasUtil.drawTextLines(g, sx, sx, y, nameWidth, f, lineHeight,
               cursor, name, nameFit);
         
         // draw subject, with a second line under the cursor
         sx += nameWidth + margin +
               spacing;
         final String subject = line.getSubject();
         final int subEnd = line.getSubjectWidth(f, subjectWidth);
         if (!monochrome) {
            g.setColor(0x000000);
         }
         CanvasUtil.drawSubstringClipped(g, subject, 0, subEnd, sx, y,
               Graphics.TOP | Graphics.LEFT);
         // Only the cursor row gets a second line, and only when the first line stopped before the
         // end of the subject; the rest is trimmed, fitted to the column width and drawn one line
         // lower.
         if (cursor && subEnd >= 0 && subEnd < subject.length()) {
            final String line2 = subject.substring(subEnd).trim();
            final int textLen2 = CanvasUtil.fitLength(line2, f, subjectWidth);
            CanvasUtil.drawSubstringClipped(g, line2, 0,
                  textLen2, sx, y + lineHeight, Graphics.TOP | Graphics.LEFT);
         }
      } catch (final Exception e) {
         // A failure while drawing a row is only logged; the code below still draws the separator
         // and returns the next y, so later rows keep their place.
         log.logMessage("dpe");
      }
      
      g.setColor(0xBBBBBB);
      
      y += itemHeight;
      // The separator is drawn on the last pixel row of the item, inside its height.
      g.drawLine(0, y - 1, width, y - 1);
      return y;
   }
   
   private void drawMessages(final Graphics g, final int y, final int width,
         final Vector lines, final MailMessage mark) {
      final int count = lines.size();
      int drawY = y;
      for (int i = 0; i < count; i++) {
         final MailMessage msg = (MailMessage) lines.elementAt(i);
         if (msg != null) {
            // Only the selected message counts as the cursor; marked messages get the highlight
            // too but keep single height.
            final boolean select = mark != null && msg.equals(mark);
            drawY = drawMessage(g, msg, drawY,
                  select || msg.marked, select, width);
         } else {
            // A null entry is logged and skipped without moving drawY, so the next row takes its
            // place.
            log.logMessage("dmhN");
         }
      }
   }

   public final void onKeyPressed(final int keyCode, final int gameAction) {
      switch (keyCode) {
      case Canvas.KEY_NUM0:
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9:
         // Digit presses are ignored here and handled on release as filter keys.
         return;
      default:
      }
      
      switch (gameAction) {
      case Canvas.UP: {
         downPressed = false;
         upPressed = true;
         // Any running worker is halted before a new one is started, so only one scroll worker is
         // active at a time; it gets true for up and false for down.
         if (scrollThread.isAlive()) {
            scrollThread.halt();
         }
         scrollThread = new SyncWorker(this, upPressed);
         scrollThread.start();
         break;
      }
      case Canvas.DOWN: {
         downPressed = true;
         upPressed = false;
         if (scrollThread.isAlive()) {
            scrollThread.halt();
         }
         scrollThread = new SyncWorker(this, upPressed);
         scrollThread.start();
         break;
      }
      default:
      }
   }
   public final void onKeyReleased(final int keyCode, final int gameAction) {
      // Each release halts the worker and clears both direction flags before the key itself is
      // handled.
      scrollThread.halt();
      upPressed = false;
      downPressed = false;
      switch (keyCode) {
      case Canvas.KEY_NUM0:
         // Keys 0 and 1 have no letter group, so they fall through to the game action switch
         // below.
         break;
      case Canvas.KEY_NUM1:
         break;
      case Canvas.KEY_NUM2:
         searchText("abc");
         return;
      case Canvas.KEY_NUM3:
         searchText("def");
         return;
      case Canvas.KEY_NUM4:
         searchText("ghi");
         return;
      case Canvas.KEY_NUM5:
         searchText("jkl");
         return;
      case Canvas.KEY_NUM6:
         searchText("mno");
         return;
      case Canvas.KEY_NUM7:
         searchText("pqrs");
         return;
      case Canvas.KEY_NUM8:
         searchText("tuv");
         return;
      case Canvas.KEY_NUM9:
         searchText("wxyz");
         return;
      default:
      }
      
      
      switch (gameAction) {
      // Fire opens the selected message and Left jumps back to the first one.
      case Canvas.FIRE: {
         openMessage();
         break;
      }
      case Canvas.LEFT: {
         selectFirst();
         break;
      }
      default:
      }
   }
   
   private void openMessage() {
      if (mailbox.hasSelection()) {
         controller.showMessage(this);
      }
   }
   
   /**
    * Flips the mark on the selected message and updates the menu to match: Clear stays while any
    * message is marked or a filter is active, and Select or Unselect is offered according to the
    * new mark.
    */
   private void toggleChecked() {
      if (!mailbox.hasSelection()) {
         return;
      }
      final boolean marked = mailbox.toggleSelectedMarked();
      if (mailbox.anyMarked()) {
         addCommand(clearCommand);
      } else if (!mailbox.hasFilter()) {
         // Clear also removes a filter, so it is kept while one is active even with no marks left.
         removeCommand(clearCommand);
      }
      if (marked) {
         removeCommand(selectCommand);
         addCommand(unselectCommand);
      } else {
         removeCommand(unselectCommand);
         addCommand(selectCommand);
      }
      
      repaint();
   }
   
   /**
    * Drops all marks and puts the menu back to Select; Clear survives only if a filter is still
    * active.
    */
   private void exitSelectMode() {
      if (!mailbox.hasFilter()) {
         removeCommand(clearCommand);
      }
      mailbox.clearMarks();
      removeCommand(unselectCommand);
      addCommand(selectCommand);
      repaint();
   }

   private void selectFirst() {
      mailbox.selectFirst();
      refreshSelectCommand();
      repaint();
   }

   public final void selectNext() {
      mailbox.selectNext();
      refreshSelectCommand();
      repaint();
   }
   
   /**
    * Keeps the Select and Unselect commands in step with the mark on the message now selected.
    */
   private void refreshSelectCommand() {
      final boolean marked = mailbox.isSelectedMarked();
      if (marked) {
         removeCommand(selectCommand);
         addCommand(unselectCommand);
      } else {
         removeCommand(unselectCommand);
         addCommand(selectCommand);
      }
   }
   
   private void selectPrevious() {
      final int sel = mailbox.selectPrevious();
      // When selectPrevious returns 0 the scroll worker is halted, so holding Up stops at the top
      // instead of calling on.
      if (sel == 0) {
         if (scrollThread != null) {
            scrollThread.halt();
         }
      }
      refreshSelectCommand();
      repaint();
   }
   
   /**
    * Marks every visible message, so Clear and Unselect are offered and Select is removed.
    */
   private void selectAll() {
      if (!mailbox.hasSelection()) {
         return;
      }
      mailbox.markVisible();
      addCommand(clearCommand);
      removeCommand(selectCommand);
      addCommand(unselectCommand);
      repaint();
   }
   
   /**
    * Marks are cleared before the letter group is added as a filter; serviceRepaints makes the
    * filtered list appear before the method returns.
    */
   private void searchText(final String text) {
      exitSelectMode();
      mailbox.addFilter(text);
      addCommand(clearCommand);
      repaint();
      serviceRepaints();
   }

   /**
    * Acts only while a filter is active: it calls the list's selectAll, drops Clear and redraws at
    * once.
    */
   public final void clearSelection() {
      if (mailbox.hasFilter()) {
         mailbox.selectAll();
         removeCommand(clearCommand);
         repaint();
         serviceRepaints();
      }
   }

   public void commandAction(final Command c, final Displayable d) {
      if (c == readCommand) {
         openMessage();
      } else if (c == clearCommand) {
         // Clear ends the filter first and then drops all marks and resets the Select command.
         clearSelection();
         exitSelectMode();
      } else if (c == exitCommand) {
         controller.exit();
      } else if (c == deleteCommand) {
         confirmDelete();
      } else if (c == checkEmailCommand) {
         checkEmail();
      } else if (c == writeEmailCommand) {
         controller.compose();
      } else if (c == selectAllCommand) {
         selectAll();
      } else if (c == selectCommand || c == unselectCommand) {
         toggleChecked();
      }
   }
   
   private void checkEmail() {
      controller.midlet.scheduleFetch();
   }
   
   private void confirmDelete() {
      // Both choices are DeferredActions with code 2; only the delete choice carries this screen
      // as its argument, the cancel choice gets null.
      final DeferredAction cancel =
         new DeferredAction(2,
         controller, this, null);
      final DeferredAction delete =
         new DeferredAction(2,
         controller, this, new Object[] { this });
      final ConfirmForm f = new ConfirmForm("Delete?", "Delete message(s)?",
            cancel, delete, ConfirmForm.cancelCommand,
            ConfirmForm.deleteCommand);
      controller.showScreen(f);
   }

   /**
    * Deletes the marked messages and resets the marks and menu; if no visible messages remain,
    * clearSelection also runs, which drops any filter that no longer matches anything.
    */
   public final void run() {
      mailbox.deleteMarked();
      exitSelectMode();
      if (mailbox.countVisible() == 0) {
         clearSelection();
      }
   }

   public final boolean isDownPressed() {
      return downPressed;
   }

   public final boolean isUpPressed() {
      return upPressed;
   }

   /**
    * Both scroll hooks always return false after moving the selection one step.
    */
   public final boolean scrollDown() {
      selectNext();
      return false;
   }

   public final boolean scrollUp() {
      selectPrevious();
      return false;
   }
   
   /**
    * A message and its bytes travel as a two-slot array: pack puts the message in slot 0 and the
    * bytes in slot 1, where getMessage and getBytes read them back.
    */
   public static MailMessage getMessage(final Object[] value) {
      return (MailMessage) value[0];
   }
   
   public static byte[] getBytes(final Object[] value) {
      return (byte[]) value[1];
   }
   
   public static Object[] pack(final MailMessage a, final byte[] b) {
      return new Object[] { a, b, };
   }

}
