/*
 * Defers a UI step to run later as a Runnable: depending on the mode, it shows a stored screen
 * through the controller, runs a callback taken from the arguments, or runs the callback and then
 * shows the screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class DeferredAction implements Runnable
{
    private final int mode;
    private final Object[] args;
    private final BaseController controller;
    private final Displayable screen;
    
    public DeferredAction(final int mode, final BaseController controller, final Displayable screen, final Object[] args) {
        this.mode = mode;
        this.controller = controller;
        this.screen = screen;
        this.args = args;
    }
    
    public final void run() {
        switch (this.mode) {
            case 1: {
                this.showScreen();
                return;
            }
            case 2: {
                this.runCallback();
                this.showScreen();
                return;
            }
            case 3: {
                this.runCallback();
                return;
            }
            default: {
                // Any mode other than 1, 2 or 3 fails only when the action runs, not when it is
                // constructed.
                throw new RuntimeException("sr.r:unkc=" + this.mode);
            }
        }
    }
    
    private void showScreen() {
        this.controller.showScreen(this.screen);
    }
    
    private void runCallback() {
        // A null or empty array, or a null first element, skips the callback; a first element that
        // is not a Runnable throws ClassCastException.
        if (this.args != null && this.args.length > 0 && this.args[0] != null) {
            final Runnable runnable = (Runnable)this.args[0];
            runnable.run();
        }
    }

}
