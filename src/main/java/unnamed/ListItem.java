/*
 * Wraps either a plain string or an EmailAddress as one list row, with a mutable selection flag
 * and a mode fixed by the constructor. The mode decides the text drawn, the first character used
 * for key filtering and the soft-button command offered. Drawing starts in drawBox, which paints
 * the background and returns the height used, then drawText adds a checkbox for address rows
 * before wrapping the text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListItem {

    private final static int MODE_STRING = 1, MODE_ENTRY_SELECT = 2;

    public final Object source;
    public boolean selected = false;
    public final int mode;

    /**
     * EmailAddress item, initially unselected.
     */
    public ListItem(final EmailAddress source) {
        this(source, MODE_ENTRY_SELECT, false);
    }

    /**
     * EmailAddress item with the given selection state.
     */
    public ListItem(final EmailAddress source, final boolean selected) {
        this(source, MODE_ENTRY_SELECT, selected);
    }

    /**
     * Plain text item.
     */
    public ListItem(final String source) {
        this(source, MODE_STRING, false);
    }

    private ListItem(final Object source, final int mode, final boolean selected) {
        this.selected = selected;
        this.source = source;
        this.mode = mode;
    }

    /**
     * Only the row's first character is lower-cased, so letters in acceptedChars must be lower
     * case to match: for the row "Bob" and "abc", 'b' is compared and true is returned. The text
     * must not be empty.
     */
    public final boolean containsChar(final String acceptedChars) {
        final char ffirst = Character.toLowerCase(firstChar());
        final int len = acceptedChars.length();

        for (int i = 0; i < len; i++) {
            if (acceptedChars.charAt(i) == ffirst) {
                return true;
            }
        }

        return false;
    }

    private char firstChar() {
        if (mode == MODE_STRING) {
            return ((String) source).charAt(0);
        }

        // Address rows match on their display name.
        return ((EmailAddress) source).getDisplayName().charAt(0);
    }

    /**
     * Soft button 1 offers edit for strings and send-to for addresses; any other button offers
     * remove only for a selected address and add in every other case.
     */
    public final Command getCommand(final int softButton) {
        if (softButton == 1) {
            if (mode == MODE_STRING) {
                return ContactListCanvas.editCommand;
            } else {
                return ContactListCanvas.sendToCommand;
            }
        } else {
            if (mode == MODE_STRING) {
                return ContactListCanvas.addItemCommand;
            } else if (selected) {
                return ContactListCanvas.removeItemCommand;
            }
        }

        return ContactListCanvas.addItemCommand;
    }

    private void drawText(final Graphics g, final int x, final int y, final int width, final Font font, final int height, final int pad, final boolean focused, final boolean checkbox) {
        String text;
        int x2 = x;

        if (mode == MODE_STRING) {
            text = (String) source;
        } else {
			text = ((EmailAddress) source).getDisplayName();
			if (checkbox) {
				// The checkbox inset is 20% of the row height, at least 1 pixel: for height 30 the
				// inset is 6, the box is an 18-pixel square and the cross runs from x+6,y+6 to
				// x+24,y+24.
				int size = height * 20 / 100;
				if (size <= 0) {
					size = 1;
				}

				final int boxheight = height - (2 * size);
				g.drawRect(x + size, y + size, boxheight, boxheight);

				if (selected) {
					g.drawLine(x + size, y + size, x + height - size, y + height - size);
					g.drawLine(x + size, y + height - size, x + height - size, y + size);
				}
				// Text then starts one row height further right, which shrinks the first-line
				// width passed below.
				x2 += height;
			}
        }

        CanvasUtil.drawWrappedText(g, x2 + pad, x + pad, y, width - (x2 + pad - x), width - pad, font, height, focused, text);
    }

    public final void toggle() {
        selected = !(selected);
    }

    public final int drawBox(final Graphics g, final int x, final int y, final int width, final int height, final Font font, final int pad, final boolean monochrome, final boolean hasFocus, final boolean checkbox) {
        int newheight = height;

        // draw the bg
        if (monochrome) {
            if (hasFocus) {
                g.setColor(0x000000);
                // A focused row takes twice the height, and that doubled value is returned so the
                // caller can place the next row.
                newheight *= 2;
            } else {
                g.setColor(0xffffff);
            }
        } else {
            if (hasFocus) {
                g.setColor(0xb5edbc);
                newheight *= 2;
            } else {
                g.setColor(0xffffff);
            }
        }
        g.fillRect(x, y, width, newheight);

        // draw the text
        if (monochrome && hasFocus) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x000000);
        }
        g.setFont(font);

        drawText(g, x, y, width, font, height, pad, hasFocus, checkbox);

        return newheight;
    }
}
