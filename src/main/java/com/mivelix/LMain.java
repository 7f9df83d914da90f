package com.mivelix;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BaseController;
import unnamed.BlockIndex;
import unnamed.BlockStore;
import unnamed.CanvasUtil;
import unnamed.Constants;
import unnamed.Logger;
import unnamed.MessageFetcher;
import unnamed.MessageStore;
import unnamed.ProgressScreen;
import unnamed.RecordLog;
import unnamed.RecordStoreHelper;
import unnamed.RequestQueue;
import unnamed.SendTask;

public class LMain extends MIDlet implements CommandListener{

	public Display display;
	public BaseController controller;
	public Timer timer;
	public Timer retryTimer;
	public Constants headerStore;
	public RecordLog logStore;
	public MessageStore msgStore;
	/**
	 * Field initializers run at construction. getAppProperty yields null when the attribute is
	 * absent.
	 */
	public final String baseUrl = getAppProperty("baseurl");
	public final String fallbackUrl = getAppProperty("fm-bbu");
	private int maxDataSize = parseLimit(getAppProperty("MIDlet-Data-Size"),
					getAppProperty("maxDataSize"));
	/**
	 * Static, so startApp after pauseApp only clears it and keeps the stores, timers and screens
	 * from the first start.
	 */
	private static boolean paused = false;
	public boolean compress = false;

	public final BaseController createScreen(){
		return new BaseController(Display.getDisplay(this), this, null, null);
	}

	public final void scheduleFetch(){
		MessageFetcher task = new MessageFetcher(controller, retryTimer,
						baseUrl, fallbackUrl, "getNewMessages.do",
						RequestQueue.newRequest());
		retryTimer.schedule(task, 500L);
	}

	/**
	 * Takes the larger of the two parsed values and ignores empty or unparsable ones; a result of
	 * 0 or less becomes 0x20000. ("100000","200000") gives 200000, and (null,"abc") or ("-5",null)
	 * gives 131072.
	 */
	public static int parseLimit(String s, String s1){
		int i = 0;
		if(s != null && s.length() > 0)
			try{
				i = Integer.parseInt(s);
			} catch(NumberFormatException ex) {
			}
		if(s1 != null && s1.length() > 0)
			try{
				int j = Integer.parseInt(s1);
				if(j > i)
					i = j;
			} catch(NumberFormatException ex) {
			}
		if(i <= 0) i = 0x20000;
		return i;
	}

	public final void startApp() throws MIDletStateChangeException{
		if(paused){
			paused = false;
			return;
		}
		try{
			if(this.display == null)
				this.display = Display.getDisplay(this);
			this.display.setCurrent(ProgressScreen.getInstance());
			// Both timers must exist before openStores, because RecordLog keeps this.timer for its
			// log uploads.
			this.timer = new Timer();
			this.retryTimer = new Timer();
			int[] sizes = getSizes(maxDataSize);
			try {
				openStores(sizes);
			} catch(Exception ex) {
				// Any failure to open the stores wipes all five and retries once. A second failure
				// is thrown, then caught by the outer catch and shown as the "SA" error screen.
				RecordLog.deleteAllStores();
				try {
					openStores(sizes);
				} catch(Exception ex2) {
					throw new MIDletStateChangeException();
				}
			}
			// The controller needs the opened stores, and drainQueue needs msgStore, controller
			// and timer, so this order is required.
			createController();
			drainQueue();
			ensureIdent();
		}catch(Throwable t){
			this.display.setCurrent(createScreen().createError("SA", t));
		}
	}

	/**
	 * Fetching starts only once an ident is known. An ident from the "ident" attribute is
	 * persisted first; with neither a stored nor an attribute ident, only the notice is shown.
	 */
	private void ensureIdent() throws IOException, RecordStoreException{
		boolean flag = false;
		if(this.logStore.ident.length() == 0){
			String s;
			if((s = getAppProperty("ident")) != null
							&& s.length() > 0){
				this.logStore.setIdent(s);
				flag = true;
			} else {
				showRegisterNotice();
			}
		} else {
			flag = true;
		}
		if(flag)
			startFetch();
	}

	public void showRegisterNotice(){
		this.display.setCurrent(this.controller.createError("Go to www." +
						"vendor.example and sign up to get a registered version " +
						"of vendormail", null));
	}

	public void openStores(int[] szs) throws RecordStoreFullException,
					RecordStoreNotFoundException, RecordStoreException,
					IOException{
		// The log store is opened first because every other store and the Logger handler take it.
		this.logStore = new RecordLog(this.timer, this.baseUrl, this.fallbackUrl,
						"sendLog.do?pn=", "svbto.rs", szs);
		Logger.setHandler(this.logStore);
		this.msgStore = new MessageStore(new RecordStoreHelper("svbts.rs"),
						this.logStore, szs[8]);
		BlockStore blockstore = new BlockStore(new RecordStoreHelper("svbeb.rs"),
						this.logStore, szs);
		this.headerStore = new Constants(new RecordStoreHelper("svbeh.rs"),
						blockstore, this.logStore, szs);
	}

	public int[] getSizes(int sizeLimit){
		// The base MIDlet has no contacts: zero contact bytes and a one-byte contact list.
		return computeSizes(sizeLimit, 0, 1);
	}

	/**
	 * Reserves fixed areas, then splits what is left 40/60 between headers (200 bytes each) and
	 * blocks (512 bytes each). With 131072 and no contacts, 126208 remains: 50485 header bytes
	 * (252 headers) and 75723 block bytes (147 blocks).
	 */
	public static int[] computeSizes(int sizeLimit, int contactStoreSize, int contactListSize){
		int headerListSize = 0;
		int blockListSize = 0;
		int blockIdsSize = 0;

		// 4096 matches the outbox size packed into slot 8.
		sizeLimit -= (contactStoreSize + 256 + 4096);
		sizeLimit -= 512;

		if(sizeLimit < 0) sizeLimit = 0;
		
		int headerStoreSize;
	    int blockStoreSize;
	    int headerIdBytes;
	    int blockIdBytes;
	    boolean changed;

	    // Split the remaining space and grow the index areas until they cover the blocks that still fit
	    do{
			changed = false;
			int share = sizeLimit * 40 / 100;
			int remaining = sizeLimit - share;
			// Ranges over 0..2 because the remainder is below 512, and moves those bytes from the
			// block area to the header area.
			int shift = remaining % 512 / 200;
			headerStoreSize = share + shift;
			blockStoreSize = remaining - shift;
			if(headerStoreSize < 0) headerStoreSize = 0;	
			if(blockStoreSize < 0) blockStoreSize = 0;
			
			int headers = headerStoreSize / 200;
			int blocks = blockStoreSize / 512;	
			headerIdBytes = CanvasUtil.bytesNeededFor(headers);
			blockIdBytes = CanvasUtil.bytesNeededFor(blocks);
	    
			// Each index that holds fewer ids than needed grows by 10 entries and its cost comes
			// out of the budget. That shrinks the areas on the next pass, so the loop runs until
			// all three indexes cover them. Header-list growth is charged twice.
			if(headers > headerListSize / headerIdBytes){
				headerListSize += 10 * headerIdBytes;
				sizeLimit -= 2 * (10 * headerIdBytes);
				changed = true;
			}
			// The block-id index is sized per header, not per block.
			if(headers > blockIdsSize / BlockIndex.recordBytes(blockIdBytes)){
				int step = 10 * BlockIndex.recordBytes(blockIdBytes);
				blockIdsSize += step;
				sizeLimit -= step;
				changed = true;
			}
			if(blocks > blockListSize / blockIdBytes){
				blockListSize += 10 * blockIdBytes;
				sizeLimit -= (10 * blockIdBytes);
				changed = true;
			}
	    }while(changed);
		
		// Positions 0..10 are read by index in RecordLog, the stores and FMain (szs[7], szs[8]),
		// so the order must not change.
		return packSizes(headerListSize, blockListSize, blockIdsSize, blockStoreSize, headerStoreSize,
						headerIdBytes,
						blockIdBytes,
						contactStoreSize, 4096, contactListSize,
						MessageStore.storageSize(4096)); 
	}

	public static final int[] packSizes(int headerListSize, int blockListSize, int blockIdsSize, int blockStoreSize, int headerStoreSize, int headerIdBytes, int blockIdBytes, int contactStoreSize, int outboxSize, int contactListSize, int outboxListSize){
		return new int[]{
			headerListSize, blockListSize, blockIdsSize, blockStoreSize, headerStoreSize, headerIdBytes,
			blockIdBytes, contactStoreSize, outboxSize, contactListSize, outboxListSize
		};
	}

	private void drainQueue(){
		byte[] packet;
		// Every queued outgoing message is scheduled; the loop stops once popMessage returns null.
		while((packet = this.msgStore.popMessage()) != null)
			sendPacket(packet); 
	}

	public void closeStores(){
		this.headerStore = null;
		this.logStore = null;
		this.msgStore = null;
	}

	public void createController(){
		this.controller = new BaseController(this.display, this, this.headerStore,
						this.logStore);
		this.controller.commandListener = this;
	}

	public final void commandAction(Command c, Displayable d){
	}

	public final void sendPacket(byte[] packet){
		SendTask task = SendTask.createMessageTask(this.controller,
						this.baseUrl, this.fallbackUrl, getSendUrl(), packet,
						this.msgStore, RequestQueue.newRequest());
		// Sends go on timer; fetches use retryTimer.
		this.timer.schedule(task, 100L);
	}

	public final void pauseApp(){
		paused = true;
	}

	public final void destroyApp(boolean unconditional){
		shutdown();
	}

	/**
	 * The null checks cover destroyApp arriving before startApp created the timers. A cancelled
	 * Timer cannot be reused, so both are dropped.
	 */
	public final void shutdown(){
		this.controller = null;
		if(this.timer != null){
			this.timer.cancel();
			this.timer = null;
		}
		if(this.retryTimer != null){
			this.retryTimer.cancel();
			this.retryTimer = null;
		}
		closeStores();
	}

	/**
	 * Falls back from the stored ident to the "ident" attribute, then to "notset".
	 */
	public final String getIdent(){
		String ident;
		if((ident = this.logStore.ident) == null || ident.length() == 0){
			if((ident = getAppProperty("ident")) == null || ident.length() == 0)
				ident = "notset";
		}
		return ident;
	}

	public final String getSendUrl(){
		return new StringBuffer("sendMessage.do?pn=").append(getIdent())
						.toString();
	}

	public final String getLogUrl(){
		return new StringBuffer("sendLog.do?pn=").append(getIdent()).toString();
	}

	public final String getVersion(){
		String version;
		if((version = getAppProperty("MIDlet-Version")) == null)
			version = "NV";
		return version;
	}

	/**
	 * Requires open stores; it reads every store's report.
	 */
	public String describe() throws RecordStoreException{
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("ClV: ");
		stringbuffer.append(getVersion());
		stringbuffer.append('\n');
		stringbuffer.append("MDS: ");
		stringbuffer.append(this.maxDataSize);
		stringbuffer.append('\n');
		stringbuffer.append(this.headerStore.describe());
		stringbuffer.append('\n');
		stringbuffer.append(this.logStore.describe());
		stringbuffer.append('\n');
		stringbuffer.append(this.msgStore.describe());
		stringbuffer.append('\n');
		return stringbuffer.toString();
	}

	public final void startFetch(){
		// The menu is shown before the first fetch, which runs 500 ms later on retryTimer.
		this.controller.showScreen(this.controller.getMenu());
		scheduleFetch();
	}

}
