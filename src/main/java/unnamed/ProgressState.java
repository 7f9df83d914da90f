/*
 * Holds a status message and percent that each update enqueues on the shared RequestQueue, while
 * finishing sets 100 percent and dequeues the object.
 */
package unnamed;

public final class ProgressState {
    public String message;
    public int percent;

    public ProgressState() {
        message = null;
        percent = 0;
    }

    public final synchronized void setStatus(final String info, final int currentPercent) {
        message = info;
        percent = currentPercent;
        RequestQueue.getInstance().enqueue(this);
    }

    public final synchronized void finish(final String status) {
        message = status;
        // Completion always reports 100, whatever percent the last setStatus call gave.
        percent = 100;
        RequestQueue.getInstance().dequeue(this);
    }
}
