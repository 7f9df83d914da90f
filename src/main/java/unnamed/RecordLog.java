package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps fixed records: 1 layout version (4); 2 and 3 sized szs[0]; 4 szs[1]; 5 szs[9]; 6 szs[10];
 * 7 szs[2]; 8 one byte of last-received count; 9 a 12-byte UTF ident.
 */
public final class RecordLog{

	private RecordStore store;
	private final String storeName;
	private final byte[] hsRecord;
	private final byte[] hfRecord;
	private final byte[] bfRecord;
	private final byte[] cfRecord;
	private final byte[] xfRecord;
	private final byte[] brsRecord;
	private byte lastReceived;
	public String ident;
	private final Timer timer;
	private final String baseUrl;
	private final String fallbackUrl;
	private final String pathPrefix;
	public final Vector pending;

	public RecordLog(Timer timer, String baseUrl, String fallbackUrl,
					String logUrl, String storeName, int[] szs)
					throws RecordStoreFullException,
					RecordStoreNotFoundException, RecordStoreException, IOException{
		this.pending = new Vector(5);
		this.timer = timer;
		this.baseUrl = baseUrl;
		this.fallbackUrl = fallbackUrl;
		this.pathPrefix = logUrl;
		this.storeName = storeName;
		try {
			open();
			int records;
			// Record 1 holds the layout version; on a mismatch all stores are wiped
			if((records = this.store.getNextRecordID()) > 1){
				byte[] firstRecord;
				try{
					if((firstRecord = this.store.getRecord(1)).length != 1 ||
									(firstRecord[0] & 0xff) != 4){
						close();
						deleteAllStores();
						open();
						records = this.store.getNextRecordID();
					}
				}catch(RecordStoreException ex){
				}
			}
			if(records == 1){
				// One zero array sized to the largest slot serves every record written below.
				int recordMaxSize = Math.max(szs[0], szs[1]);
				recordMaxSize = Math.max(recordMaxSize, szs[9]);
				recordMaxSize = Math.max(recordMaxSize, szs[10]);
				recordMaxSize = Math.max(recordMaxSize, szs[2]);
				byte[] emptyRecord = new byte[recordMaxSize];
				for(int i=0; i < emptyRecord.length; i++) emptyRecord[i] = 0;
				byte[] versionRecord = new byte[1];
				versionRecord[0] = 4;
				this.store.addRecord(versionRecord, 0, 1);
				this.store.addRecord(emptyRecord, 0, szs[0]);
				this.store.addRecord(emptyRecord, 0, szs[0]);
				this.store.addRecord(emptyRecord, 0, szs[1]);
				this.store.addRecord(emptyRecord, 0, szs[9]);
				this.store.addRecord(emptyRecord, 0, szs[10]);
				this.store.addRecord(emptyRecord, 0, szs[2]);
				this.store.addRecord(new byte[1], 0, 1);
				// A zeroed ident record reads back as a zero-length ident, which LMain treats as
				// "no ident".
				this.store.addRecord(emptyRecord, 0, 12);
			}
			// getRecord serves these copies read here, not the current store contents.
			this.hsRecord = this.store.getRecord(2);
			this.hfRecord = this.store.getRecord(3);
			this.bfRecord = this.store.getRecord(4);
			this.cfRecord = this.store.getRecord(5);
			this.xfRecord = this.store.getRecord(6);
			this.brsRecord = this.store.getRecord(7);
			this.lastReceived = this.store.getRecord(8)[0];
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(this.store.getRecord(9));
			this.ident = new DataInputStream(bytearrayinputstream).readUTF();
		}finally{
			// The store is closed even on success. Later synced writes reopen it for each call.
			close();
		}
	}

	public static void deleteAllStores(){
		CanvasUtil.deleteStore("svbto.rs");
		CanvasUtil.deleteStore("svbtc.rs");
		CanvasUtil.deleteStore("svbts.rs");
		CanvasUtil.deleteStore("svbeb.rs");
		CanvasUtil.deleteStore("svbeh.rs");
	}

	public final synchronized void setIdent(String ident) throws IOException,
					RecordStoreException, IllegalStateException{
		// writeUTF adds a 2-byte length, so the ident may encode to at most 10 bytes: 10 ASCII
		// chars fit, 11 throw. Padding keeps the record at 12 bytes.
		CanvasUtil buffer = new CanvasUtil(12);
		DataOutputStream dos;
		(dos = new DataOutputStream(buffer)).writeUTF(ident);
		byte[] bytes;
		int len;
		if((bytes = buffer.toByteArray()).length > (len = 12))
			throw new IllegalStateException(new StringBuffer("sIdBL=")
				.append(bytes.length).toString());
		byte[] newBytes = new byte[len];
		System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
		// The field changes before the write, so a failed write leaves memory and store different.
		this.ident = ident;
		writeRecordSynced(newBytes, 9);
	}

	public final synchronized int getLastReceived(){
		return this.lastReceived & 0xff;
	}

	public final synchronized void setLastReceived(int count) throws RecordStoreException{
		// Only the low byte is kept: 300 is stored and read back as 44.
		this.lastReceived = (byte)count;
		writeRecordSynced(new byte[]{this.lastReceived}, 8);
	}

	public final synchronized byte[] getRecord(int id) throws RecordStoreException{
		switch(id){
			case 2: return this.hsRecord;
			case 3: return this.hfRecord;
			case 4: return this.bfRecord;
			case 5: return this.cfRecord;
			case 6: return this.xfRecord;
			case 7: return this.brsRecord;
			default:
				throw new RecordStoreException(new StringBuffer("ors.gl:rId:")
					.append(id).toString());
		}
	}

	/**
	 * The store must already be open. This takes neither the lock nor open/close.
	 */
	public final void writeRecord(byte[] bytes, int id) throws RecordStoreException{
		this.store.setRecord(id, bytes, 0, bytes.length);
	}

	public final void writeRecordSynced(byte[] bytes, int id) throws RecordStoreException{
		// Shares RecordBuffer.lock so open/write/close never interleaves with other holders of
		// that lock.
		synchronized(RecordBuffer.lock){
			try {
				open();
				this.store.setRecord(id, bytes, 0, bytes.length);
			} finally {
				close();
			}
		}

	}

	public final void open() throws RecordStoreFullException,
					RecordStoreNotFoundException, RecordStoreException{
		this.store = RecordStore.openRecordStore(this.storeName, true);
	}

	public final void close() throws RecordStoreNotOpenException, RecordStoreException{
		this.store.closeRecordStore();
	}

	public final synchronized String describe() throws RecordStoreFullException,
					RecordStoreNotFoundException, RecordStoreException{
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("ORS: ");
		synchronized(RecordBuffer.lock){
			try{
				open();
				stringbuffer.append(new StringBuffer("\n\tT Sz: ").append(
								this.store.getSize()).toString());
				stringbuffer.append(new StringBuffer("\n\tSz Av: ").append(
								this.store.getSizeAvailable()).toString());
				stringbuffer.append(new StringBuffer("\n\t# Recs: ").append(
								this.store.getNumRecords()).toString());
				stringbuffer.append(new StringBuffer("\n\tHS LS: ").append(
								this.store.getRecordSize(2)).toString());
				stringbuffer.append(new StringBuffer("\n\tHF LS: ").append(
								this.store.getRecordSize(3)).toString());
				stringbuffer.append(new StringBuffer("\n\tBF LS: ").append(
								this.store.getRecordSize(4)).toString());
				stringbuffer.append(new StringBuffer("\n\tCF LS: ").append(
								this.store.getRecordSize(5)).toString());
				stringbuffer.append(new StringBuffer("\n\tXF LS: ").append(
								this.store.getRecordSize(6)).toString());
				stringbuffer.append(new StringBuffer("\n\tBRS LS: ").append(
								this.store.getRecordSize(7)).toString());
			}finally{
				close();
			}
		}
		return stringbuffer.toString();
	}

	private String buildUrl(){
		// String.valueOf turns a null prefix into "null" instead of failing.
		return new StringBuffer(String.valueOf(this.pathPrefix))
				.append(this.ident).toString();
	}

	/**
	 * Never throws. Entries are cut to 125 chars, and pending keeps the 5 newest with the newest
	 * at index 0. A sync entry is uploaded after 10 s; if building the entry fails, a short "aLe:"
	 * notice goes after 30 s.
	 */
	public final void log(String level, String mesg, Throwable t, Date date, String tag, boolean sync){
		try{
			String entry;
			if((entry = formatEntry(level, date, tag, mesg, t)).length() > 125)
				entry = entry.substring(0, 125);
			if(this.pending.size() >= 5){
				this.pending.removeElementAt(4);
			}
			this.pending.insertElementAt(entry, 0);
			if(sync){
				SendTask sendtask = SendTask.createLogTask(this.baseUrl, this.fallbackUrl, buildUrl(), entry, null);
				this.timer.schedule(sendtask, 10000L);
			}
		} catch(Throwable t2) {
			try {
				if(sync){
					SendTask task2 = SendTask.createLogTask(this.baseUrl,
									this.fallbackUrl, buildUrl(),
									new StringBuffer("aLe:").append(
									t2.toString()).toString(), null);
					this.timer.schedule(task2, 30000L);
				}
			}catch(Throwable t3) { }
		}
	}

	/**
	 * Layout: level-date, tag, then message and throwable only when non-null, each ending in a
	 * newline.
	 */
	private static String formatEntry(String level, Date date, String tag, String mesg, Throwable e){
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(level);
		stringbuffer.append("-");
		stringbuffer.append(CanvasUtil.formatDate(date));
		stringbuffer.append('\n');
		stringbuffer.append(tag);
		stringbuffer.append('\n');
		if(mesg != null){
			stringbuffer.append(mesg);
			stringbuffer.append('\n');
		}
		if(e != null){
			stringbuffer.append(e.toString());
			stringbuffer.append('\n');
		}
		return stringbuffer.toString();
	}

}
