/*
 * Gives each tagged logger the same static handler, to which every message is forwarded labelled
 * as an error; messages are dropped while no handler is set.
 */
package unnamed;

import java.util.Date;

public final class Logger
{
    public static RecordLog handler;
    public final String tag;
    
    private Logger(final String tag) {
        this.tag = tag;
    }
    
    public static synchronized Logger create(final String s) {
        return new Logger(s);
    }
    
    public static void setHandler(final RecordLog handler) {
        Logger.handler = handler;
    }
    
    public final void logMessage(final String s) {
        this.logError(s, null);
    }
    
    public final void logError(final String s, final Throwable t) {
        this.write(s, t, true);
    }

    /**
     * Anything the handler throws is swallowed, so logging never raises into the caller; the
     * boolean reaches the handler unchanged.
     */
    public final void write(final String s, final Throwable t, final boolean b) {
        try {
            if (Logger.handler != null) {
                Logger.handler.log("ERROR", s, t, new Date(), this.tag, b);
            }
        }
        catch (Throwable t2) {}
    }
}
