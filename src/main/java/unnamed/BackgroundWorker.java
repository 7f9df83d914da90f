package unnamed;

import java.util.Vector;

/**
 * Performs actions on a separate thread.
 */
public final class BackgroundWorker extends Thread {

	/** Empty array used for {@link #CMD_LIST}. */
	private static final Object[] EMPTY_ARGS = new Object[0];

	/** The logger for this instance. */
	private static final Logger log = Logger.create("WT");
	
	/**
	 * dispatch compares commands by reference, so only these instances are recognised; an equal
	 * Integer created elsewhere falls through to the unknown-command error.
	 */
	private static final Integer CMD_SAVE = new Integer(1);
	
	private static final Integer CMD_DELETE = new Integer(2);
	
	private static final Integer CMD_LIST = new Integer(4);

	private static final Integer CMD_UPDATE = new Integer(6);
	
	private static final Integer CMD_ADD_SENDER = new Integer(7);
	
	/** Requests to be processed by the worker thread. */
	private Vector queue = new Vector();
	
	/** The message store the requests operate on. */
	private final Constants store;
	
	/** The backing store for the MessageList. */
	private final MessageList list;
	
	/** The flag to trigger the thread to stop working. */
	public volatile boolean stopRequested = false;
	
	private final BaseController app;
	
	/**
	 * Constructs a new instance.
	 * @param app
	 * @param msgStore the store the requests operate on.
	 * @param msgList the list that receives loaded messages.
	 */
	public BackgroundWorker(BaseController app, Constants msgStore, MessageList msgList) {
		this.app = app;
		this.store = msgStore;
		this.list = msgList;
	}

	public final void requestSave(Vector data) {
		enqueue(CMD_SAVE, data);
	}
	
	public final void requestDelete(Vector data, Boolean all) {
		enqueue(CMD_DELETE, new Object[]{data, all});
	}
	
	public final void requestList() {
		enqueue(CMD_LIST, EMPTY_ARGS);
	}
	
	public final void requestUpdate(MailMessage data) {
		// The read flag is set on the caller's thread before queuing, so a second call for the
		// same message queues nothing more.
		if (!data.isRead()) {
			data.setRead(true);
			enqueue(CMD_UPDATE, data);
		}
	}
	
	public final void requestAddSender(MailMessage data) {
		enqueue(CMD_ADD_SENDER, data);
	}

	private void enqueue(Integer command, Object data) {
		synchronized (this.queue) {
			this.queue.addElement(new Object[]{command, data});
			this.queue.notifyAll();
		}
	}
	
	/**
	 * Blocks until the thread exits as part of a cleanup operation.
	 */
	public final void shutdown() {
		// The flag is set before the notify so a woken run loop sees it. Requests still queued at
		// that point are never processed.
		this.stopRequested = true;
		synchronized (this.queue) {
			this.queue.notifyAll();
		}
		try {
			this.join();
		} catch (InterruptedException ex) {
			// ignore
		}
	}
	
	// from Runnable (via Thread)
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		while (!this.stopRequested) {
			try {
				Object[] data = null;
				synchronized (this.queue) {
					// Size is checked again after waking, since shutdown notifies with an empty
					// queue; data then stays null and the loop rechecks the flag.
					if (this.queue.size() == 0) {
						this.queue.wait();
					}
					if (this.queue.size() > 0) {
						data = (Object[])this.queue.elementAt(0);
						this.queue.removeElementAt(0);
					}
				}
				if (data != null) {
					dispatch(data);
					System.gc();
				}
			} catch (Throwable t) {
				// Any failure is logged and the loop goes on with the next request.
				log.logError("re", t);
			}
		}
	}
	
	private void dispatch(Object[] data) throws ErrorBuilder {
		Integer command = (Integer)data[0];
		try {
			Vector loaded = null;
			if (command == CMD_SAVE) {
				loaded = this.store.saveDownloads((Vector)data[1]);
			} else if (command == CMD_DELETE) {
				Object[] args = (Object[])data[1];
				this.store.deleteMessages((Vector)args[0], (Boolean)args[1]);
			} else if (command == CMD_LIST) {
				loaded = this.store.listMessages();
			} else if (command == CMD_UPDATE) {
				this.store.updateMessage((MailMessage)data[1]);
			} else if (command == CMD_ADD_SENDER) {
				this.app.addSender((MailMessage)data[1]);
			} else {
				throw new RuntimeException("unk" + command);
			}
			// Only save and list set loaded; an empty result leaves the list untouched.
			if (loaded != null && loaded.size() > 0) {
				this.list.addLoaded(loaded, this.store.count());
			}
		} catch (Exception e) {
			throw ErrorBuilder.newExceptionWithCause(log, "dw=" + command,  e);
		}
	}
}
