/*
 * Shows one active ProgressState at a time and keeps later requests in a first-in-first-out Vector
 * without duplicates. Dequeuing the active request starts a thread that calls
 * CanvasUtil.sleep(delay), then promotes the oldest waiting request or clears current, repainting
 * display if it is a MailboxScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public final class RequestQueue implements Runnable{

	public final Vector queue = new Vector();
	public ProgressState current = null;
	public Displayable display = null;
	public static long delay = 5000L;
	private static final RequestQueue instance = new RequestQueue();

	public static synchronized RequestQueue getInstance(){
		return instance;
	}

	private RequestQueue(){ }

	public final synchronized void enqueue(ProgressState request){
		if(this.current != null && this.current.equals(request)){
			repaint2();
		} else if(this.current == null){
			this.current = request;
			repaint2();
		} else if(!this.queue.contains(request)){
			this.queue.addElement(request);
		}
	}

	public final synchronized void dequeue(ProgressState request){
		if(this.current != null && this.current.equals(request)){
			repaint2();
			// This runs on its own thread so the caller is not held during the delay.
			new Thread(this).start();
		} else {
			this.queue.removeElement(request);
		}
	}

	public final void run(){
		CanvasUtil.sleep(delay);
		// The lock is taken only after sleeping, so enqueue and dequeue stay usable meanwhile.
		synchronized(this){
			if(this.queue.isEmpty()){
				this.current = null;
			} else {
				this.current = (ProgressState)this.queue.firstElement();
				this.queue.removeElementAt(0);
			}
		}
		repaint2();
	}

	private void repaint2(){
		if(this.display != null && this.display instanceof MailboxScreen)
			((Canvas)this.display).repaint();
	}

	public static ProgressState newRequest(){
		return new ProgressState();
	}

}
