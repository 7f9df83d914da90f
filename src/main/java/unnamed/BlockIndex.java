package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class BlockIndex extends RecordBuffer2 {
    private final static Logger log = Logger.create("BRL");
    
    private final int entriesPerBlock;
    
    public BlockIndex(RecordLog recordLog, int entriesPerBlock)
            throws RecordStoreException {
        super(recordLog, 7, recordBytes(entriesPerBlock));
        
        this.entriesPerBlock = entriesPerBlock;
    }
    
    private int offset(int blockIndex) {
        return (blockIndex - 1) * patternLength;
    }
    
    public final int[] readBlock(int blockIndex) {
        int offset = offset(blockIndex);
        if(offset < 0 || offset > data.length - patternLength
                || offset % patternLength != 0)
            return CanvasUtil.EMPTY_INTS;

        // Get the block
        int bLen = data[offset] & 0xff;
        if(bLen == 0) return CanvasUtil.EMPTY_INTS;

        // Allocate the necessary elements
        int[] ints = new int[bLen];

        for(int i = 0; i < bLen; ++i) {
            ints[i] = CanvasUtil.bytesToInt(entriesPerBlock, data,
                    offset + 1 + i * entriesPerBlock);
        }return ints;
    }
    
    // Writes the block ids of the given record.
    public final void writeBlock(int recordId, int[] blockIds) {
        int writeFrom = offset(recordId);
        int saveLocation = data.length;
        if(writeFrom > saveLocation - patternLength) {
            log.logMessage("InF");
            byte[] newData = new byte[saveLocation * 2];
            System.arraycopy(data, 0, newData, 0, saveLocation);
            data = newData;
        }
        encodeInts(data, blockIds, writeFrom, entriesPerBlock);
        matchCount++;
    }
    
    // Removes block at blockIndex.
    public final boolean clearBlock(int blockIndex) {
        if(blockIndex <= 0) return false;
        int offset = offset(blockIndex);
        for(int i = 0; i < patternLength; ++i)
            data[offset + i] = 0;
        matchCount--;
        
        return true;
    }
    
    // Encodes the values into the target array; returns the bytes written.
    private static int encodeInts(byte[] target, int[] values,
                                  int offset, int patternLength) {
        int initialOffset = offset;
        
        target[offset++] = (byte)values.length;
        for(int i = 0; i < values.length; ++i) {
            CanvasUtil.writeInt(values[i], patternLength, target, offset);
            offset += patternLength;
        }return offset - initialOffset;
    }

    public static int recordBytes(int entriesPerBlock) {
        return 1 + entriesPerBlock * 4;
    }

}
