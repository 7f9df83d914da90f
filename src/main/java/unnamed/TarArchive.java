/*
 * Wraps a message header and its content bytes. It parses the header into a MailMessage at
 * construction and counts how many 512-byte blocks the content spans. The position fields are
 * public and start at -2; reset sets them to -1 and sets blockCount to 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TarArchive {
    public int currentBlock;
    public final MailMessage message;
    public int blockCount;
    public final byte[] header;
    public final byte[] content;
    public int readOffset;
    public int[] blockIds;

    public final synchronized void reset() {
        readOffset = -1;
        currentBlock = -1;
        blockCount = 0;
    }

    public TarArchive(byte[] header, byte[] content) {
        currentBlock = 0;
        blockIds = CanvasUtil.EMPTY_INTS;
        final ByteArrayInputStream bais = new ByteArrayInputStream(header);
        final DataInputStream dis = new DataInputStream(bais);
        // The header is parsed at once, with -1 and an empty int array as the MailMessage's other
        // arguments. A malformed header fails here, during construction.
        message = new MailMessage(dis, -1, CanvasUtil.EMPTY_INTS);
        this.header = header;
        this.content = content;
        readOffset = -2;
        currentBlock = -2;
        blockCount = countBlocks();
    }

    // Rounds a size up to the next multiple of 512 bytes
    public static int roundUpToBlock(int size) {
        int rounded = size;
        final int remainder;
        // For 1000 bytes the remainder is 488, so 24 is added to give 1024. An exact multiple such
        // as 1024 is returned unchanged.
        if ((remainder = size % 512) != 0) {
            rounded += 512 - remainder;
        }
        return rounded;
    }

    // Number of 512-byte blocks needed to hold the content
    private int countBlocks() {
        // Rounds up: 1000 bytes give 1 full block plus 1 partial block, so 2. Empty content gives
        // 0.
        int blocks = content.length / 512;
        final int rem;
        if ((rem = content.length % 512) > 0) {
            ++blocks;
        }
        return blocks;
    }
}
