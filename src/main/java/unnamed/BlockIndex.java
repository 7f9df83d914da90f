/*
 * Keeps, in a byte buffer inherited from RecordBuffer2, one fixed-size slot per record id listing
 * the ids of the blocks that hold that record's content. A slot is a count byte followed by room
 * for four ids of idBytes bytes each. writeBlock fills a slot, readBlock decodes it and clearBlock
 * zeroes it, while the inherited matchCount goes up on each write and down on each clear.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class BlockIndex extends RecordBuffer2 {
    private final static Logger log = Logger.create("BRL");
    
    private final int idBytes;
    
    public BlockIndex(RecordLog recordLog, int idBytes)
            throws RecordStoreException {
        // The slot size from recordBytes becomes the pattern length; with idBytes 2 each slot is 1
        // + 2 * 4 = 9 bytes.
        super(recordLog, 7, recordBytes(idBytes));
        
        this.idBytes = idBytes;
    }
    
    /**
     * Record ids start at 1, so id 1 maps to offset 0 and id 3 to 2 * patternLength.
     */
    private int offset(int blockIndex) {
        return (blockIndex - 1) * patternLength;
    }
    
    public final int[] readBlock(int blockIndex) {
        int offset = offset(blockIndex);
        // An id below 1 or past the buffer gives a negative or too-large offset and returns the
        // shared empty array instead of throwing.
        if(offset < 0 || offset > data.length - patternLength
                || offset % patternLength != 0)
            return CanvasUtil.EMPTY_INTS;

        // Get the block
        int bLen = data[offset] & 0xff;
        // A zero count marks a slot that was never written or has been cleared.
        if(bLen == 0) return CanvasUtil.EMPTY_INTS;

        // Allocate the necessary elements
        int[] ints = new int[bLen];

        for(int i = 0; i < bLen; ++i) {
            // Ids follow the count byte, each idBytes wide; with idBytes 2 the second id starts at
            // offset + 3.
            ints[i] = CanvasUtil.bytesToInt(idBytes, data,
                    offset + 1 + i * idBytes);
        }return ints;
    }
    
    // Writes the block ids of the given record.
    public final void writeBlock(int recordId, int[] blockIds) {
        int writeFrom = offset(recordId);
        int saveLocation = data.length;
        // When the slot would not fit, the buffer doubles and the old bytes are copied, so
        // existing slots keep their offsets.
        if(writeFrom > saveLocation - patternLength) {
            log.logMessage("InF");
            byte[] newData = new byte[saveLocation * 2];
            System.arraycopy(data, 0, newData, 0, saveLocation);
            data = newData;
        }
        encodeInts(data, blockIds, writeFrom, idBytes);
        matchCount++;
    }
    
    // Removes block at blockIndex.
    public final boolean clearBlock(int blockIndex) {
        // Ids below 1 are refused; otherwise the whole slot, count byte included, is zeroed so
        // readBlock reports it as empty.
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
        
        // The count is a single byte, and readBlock masks it back to 0..255.
        target[offset++] = (byte)values.length;
        for(int i = 0; i < values.length; ++i) {
            CanvasUtil.writeInt(values[i], patternLength, target, offset);
            offset += patternLength;
        }return offset - initialOffset;
    }

    public static int recordBytes(int idBytes) {
        // One count byte plus four ids.
        return 1 + idBytes * 4;
    }

}
