package unnamed;

public final class SyncWorker extends Thread {
    private final static Logger log = Logger.create("ST");
    private final ActionState engine;
    
    private final boolean fullSync;
    private volatile boolean running = false;
    
    public SyncWorker(ActionState engine, boolean fullSync) {
        this.engine = engine;
        this.fullSync = fullSync;
    }
    
    public final void run() {
        try {
            running = true;
            int backoffCount = 0;
            int delay = 300;

            boolean firstRun = true;
            while(true) {
                final boolean stopNow;
                boolean syncOne = !engine.isConnected() && (!firstRun || fullSync);
                if(syncOne) stopNow = engine.isLocked();
                else stopNow = engine.isSending();
                
                if(stopNow) return;

                if(backoffCount == 0) Thread.sleep(delay);
                if(++backoffCount > 4) delay = 150;
                Thread.sleep(delay);
                
                firstRun = false;
                if(!(engine.isConnected() || engine.isReady())) return;
                if(!running) return;
            }
        }
        catch(InterruptedException e) { }
        catch(Throwable e) {
            log.logError("r", e);
        }
    }
    
    public final void halt() {
        this.running = false;
    }
}
