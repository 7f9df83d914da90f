package unnamed;

import javax.microedition.rms.RecordStoreException;

public class RecordBuffer2 {
	/** The store backing this cache. */
	public final RecordLog store;
	
	/** The record ID backing this cache. */
	public final int recordId;
	
	/** The length of a complete pattern. */
	public final int patternLength;
	
	public byte[] data;
	
	/** The number of leading patterns in {@link #data} that contain a non-zero byte. */
	public int matchCount;
	
	public RecordBuffer2(RecordLog store, int recordId, int patternLength) throws RecordStoreException {
		this.store = store;
		this.recordId = recordId;
		this.patternLength = patternLength;
		this.data = this.store.getRecord(this.recordId);
		this.matchCount = countMatches();
	}
	
	private int countMatches() {
		int matchCount = 0;
		int maxIx = this.data.length - (this.patternLength - 1);
		for (int ix = 0; ix < maxIx; ix = matchCount * this.patternLength) {
			if (!CanvasUtil.hasNonZeroByte(this.patternLength, this.data, ix)) {
				break;
			}
			matchCount++;
		}
		return matchCount;
	}
	
	public void save() throws RecordStoreException {
		this.store.writeRecordSynced(this.data, this.recordId);
	}
	
	public final void saveUnsynced() throws RecordStoreException {
		this.store.writeRecord(this.data, this.recordId);
	}
}
