/*
 * A stack of positive integer ids kept in the inherited byte buffer, each id patternLength bytes
 * wide, with matchCount counting the entries. push and pop change only memory, while the Commit
 * variants and clear also call the inherited save, so callers choose when the buffer is persisted.
 * The buffer doubles when a push would run past its end.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class IndexStack extends RecordBuffer2 {
    public IndexStack(RecordLog log, int size, int offset)
            throws RecordStoreException {
        super(log, size, offset);
    }

    public final int pop() {
        // An empty stack yields -1 rather than throwing.
        if(matchCount <= 0) return -1;

        // With patternLength 2 and three entries, the top id sits at bytes 4 and 5.
        int ipos = (matchCount - 1) * patternLength;  // index of last int
        int result = CanvasUtil.bytesToInt(patternLength, data, ipos);
        // push never stores ids below 1, so a non-positive top is treated as an error.
        if(result <= 0) {
            throw new IllegalStateException("invFbIdx");
        }

        // write over
        CanvasUtil.writeInt(0, patternLength, data, ipos);
        matchCount--;
        
        return result;
    }

    public final int[] popMany(int max) {
        // max is clamped to 0..matchCount; popMany(10) on three entries returns three ids, last
        // pushed first.
        if(max < 0) max = 0;
        if(matchCount < max) max = matchCount;
        if(max <= 0) return CanvasUtil.EMPTY_INTS;
        int[] output = new int[max];

        for(int i = 0; i < max; ++i)
            output[i] = pop();

        return output;
    }
    
    public final int[] popManyAndCommit(int max) throws RecordStoreException {
        int[] ints = popMany(max);
        save();
        return ints;
    }
    
    public final void pushAll(int[] indexes) {
        for(int i = 0; i < indexes.length; ++i)
            push(indexes[i]);
    }

    public final void push(int index) {
        // Ids below 1 are dropped silently, which keeps the positive-id rule pop checks.
        if(index < 1) return;

        int filePos = matchCount * patternLength;
        // Grows once fewer than patternLength bytes remain from filePos.
        if(filePos >= data.length - (patternLength - 1)) {
            byte[] newData = new byte[data.length * 2];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        
        CanvasUtil.writeInt(index, patternLength, data, filePos);
        matchCount++;
    }

    public final void pushAndCommit(int index) throws RecordStoreException {
        push(index);
        save();
    }
    
    public final void clear() throws RecordStoreException {
        for(int i = 0; i < data.length; ++i)
            data[i] = 0;
        matchCount = 0;
        save();
    }

    public final boolean contains(int index) {
        // Scans only the live entries, bottom to top.
        for(int i = 0; i < matchCount * patternLength; i += patternLength)
            if(index == CanvasUtil.bytesToInt(patternLength, data, i))
                return true;
        
        return false;
    }
}
