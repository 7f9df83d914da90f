/*
 * A full-screen canvas that shows one decoded image centered on a white background. The
 * directional keys pan the image in 5-pixel steps, and Back returns to the message screen supplied
 * with the image. setImage resets the pan and replaces both the image and the return target, so
 * one viewer can be reused for many images.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewer extends Canvas implements CommandListener {
    private Image image;
    private MessageScreen returnTarget;
    private final BaseController app;
    /**
     * Both offsets count key presses, not pixels; paint multiplies them by 5.
     */
    private int offsetX;
    private int offsetY;
    private static final Command BACK_COMMAND = new Command("Back", Command.BACK, 2);

    public ImageViewer(BaseController context) {
        app = context;
        addCommand(BACK_COMMAND);
    }

    public final void paint(Graphics g) {
        // Until setImage has run, nothing is drawn at all, not even the background.
        if (image == null)
            return;
        g.setColor(0x00FFFFFF);
        int width = getWidth();
        int height = getHeight();
        g.fillRect(0, 0, width, height);
        // The image center moves 5 pixels per step. On a 240-pixel-wide screen with offsetX 2, the
        // center is at x 120 + 10 = 130.
        g.drawImage(image, (width / 2) + (offsetX * 5), (height / 2) + (offsetY * 5), Graphics.VCENTER | Graphics.HCENTER);
    }

    public final void keyReleased(int keyCode) {
        // Number keys do not scroll the image
        switch (keyCode) {
            case KEY_NUM2:
            case KEY_NUM0:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case KEY_NUM1:
                return;
        }
        // If the key has no game action, getGameAction throws, gameAction stays 0 and no case
        // matches. The key then only triggers a repaint.
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        switch (gameAction) {
            case UP:
                // UP raises offsetY, which moves the image down; LEFT raises offsetX, which moves
                // it right.
                offsetY++;
                break;
            case DOWN:
                offsetY--;
                break;
            case LEFT:
                offsetX++;
                break;
            case RIGHT:
                offsetX--;
                break;
        }
        repaint();
    }

    public final void setImage(String attachmentName, byte[] pngData, MessageScreen returnTo, int screenHeight, int screenWidth, int screenColors, boolean colorScreen, int quality) {
        offsetY = 0;
        offsetX = 0;
        // Image.createImage throws IllegalArgumentException for data it cannot decode.
        // ImageLoadTask catches that and shows its error alert.
        image = Image.createImage(pngData, 0, pngData.length);
        returnTarget = returnTo;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == BACK_COMMAND) {
            app.showScreen(returnTarget);
        }
    }
}
