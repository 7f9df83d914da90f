/*
 * Repeats scroll steps on a screen while a direction key stays held. The first step follows the
 * direction given at construction unless down is pressed; later steps go up unless down is
 * pressed. Between steps it waits 600 ms after the first, 300 ms after the second to fourth and
 * 150 ms after that. It stops when a scroll call reports the end, both keys are released or halt
 * was called.
 */
package unnamed;

public final class SyncWorker extends Thread {
    private final static Logger log = Logger.create("ST");
    private final ActionState screen;
    
    private final boolean up;
    /**
     * volatile so a halt from another thread reaches the loop, which checks it only after each
     * pause.
     */
    private volatile boolean running = true;
    
    public SyncWorker(ActionState screen, boolean up) {
        this.screen = screen;
        this.up = up;
    }
    
    public final void run() {
        try {
            int backoffCount = 0;
            int delay = 300;

            boolean firstRun = true;
            while(true) {
                final boolean stopNow;
                boolean scrollUp = !screen.isDownPressed() && (!firstRun || up);
                if(scrollUp) stopNow = screen.scrollUp();
                else stopNow = screen.scrollDown();
                
                if(stopNow) return;

                // Only the first pause is doubled; from the fifth step on, the delay drops to 150
                // ms.
                if(backoffCount == 0) Thread.sleep(delay);
                if(++backoffCount > 4) delay = 150;
                Thread.sleep(delay);
                
                firstRun = false;
                if(!(screen.isDownPressed() || screen.isUpPressed())) return;
                if(!running) return;
            }
        }
        catch(InterruptedException e) { }
        catch(Throwable e) {
            // Other failures are logged rather than escaping the thread, while an interrupt during
            // a sleep ends it silently.
            log.logError("r", e);
        }
    }
    
    public final void halt() {
        this.running = false;
    }
}
