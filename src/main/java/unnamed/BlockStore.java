/*
 * Stores message content in a record store as 512-byte blocks and reads it back. writeBlocks
 * overwrites blocks whose id is already assigned, adds new records for the rest and writes each
 * new id back into the archive's blockIds. When the store is full it reuses ids popped from the
 * inherited index. Deleting only pushes block ids onto index for later reuse. readMessage copies
 * each positive block out of the inherited buffer and joins the copies in order. Writing and
 * reading both hold lock and wrap the record work in lock() and unlock().
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class BlockStore extends RecordBuffer {

    public BlockStore(RecordStoreHelper store, RecordLog recordLog, int[] recordOffsets)
            throws RecordStoreException {
        // The 512 here matches the block size that writeBlocks and readMessage step by.
        super(store, recordLog, 512, recordOffsets[3], 4, recordOffsets[6]);
    }
    
    // *************************************************************************
    // Writes tar messages
    // *************************************************************************
    
    public final synchronized void writeBlocks(TarArchive arch,
                                               Constants source) {
        final String tag = "bsr";
        synchronized(lock) {
            // lock() is taken on the first block, and this flag lets the finally release it only
            // if it was taken; an empty blockIds writes nothing and never locks.
            boolean locked = false;
            try {
                byte[] result = arch.content;
                int[] blockIds = arch.blockIds;
                    
                // saveOffset walks the content in 512-byte steps, so block i covers bytes i * 512
                // to i * 512 + 511; block 2 starts at 1024.
                for(int i = 0, saveOffset = 0; i < blockIds.length;
                    ++i, saveOffset += 512)
                {
                    // lock buffers before doing a real write
                    if(!locked) {
                        locked = true;
                        lock();
                    }
                    // A positive id already owns a record and is overwritten in place.
                    if(blockIds[i] >= 1) {
                        try {
                            store.writeRecord(blockIds[i], result,
                                              saveOffset, 512); 
                        } catch(RecordStoreException notFoundErr) {
                            throw ErrorBuilder.newLoggedException(
                                log, tag + "=" + blockIds[i],
                                notFoundErr, false);
                        }
                    }
                    else try {  // try to add
                        // An id of 0 or below gets a new record, and the id the store returns
                        // replaces it in the archive's array, so the caller sees the assigned ids.
                        blockIds[i] = store.addRecord(result, saveOffset,
                                                      512);
                    }catch(RecordStoreFullException e) {
                        // try a second time
                        blockIds[i] = index.pop();
                        // After the first pop above, a second pop is tried only when the first
                        // gave no id and the source still reports free slots.
                        if(blockIds[i] < 1 && source.freeSlots() > 0)
                            blockIds[i] = index.pop();
                        
                        // A reused id is written like an existing block; with no id left the write
                        // fails through ErrorBuilder under the FCK tag.
                        if(blockIds[i] > 0) {
                            try {
                                store.writeRecord(blockIds[i], result,
                                                  saveOffset, 512);
                            } catch(RecordStoreException notFoundErr) {
                                throw ErrorBuilder.newLoggedException(
                                    log, tag + "_rsfe=" + blockIds[i],
                                    notFoundErr, false);
                            }
                        }
                        else throw ErrorBuilder.newLoggedException(
                            log, tag + "FCK=" + blockIds[i], null, false);
                    }
                    catch(RecordStoreException addError) {
                        throw ErrorBuilder.newLoggedException(
                            log, "bar=" + blockIds[i],
                            addError, false);
                    }
                    CanvasUtil.sleep(150);
                }
            } catch(Exception e) {
                // Any failure in the loop, including the exceptions built above, passes through
                // ErrorBuilder once more under tag sb; the finally still releases the lock.
                throw ErrorBuilder.newLoggedException(log, "sb", e, false);
            }
            finally {
                if(locked) unlock();
            }
        }
    }
    
    // *************************************************************************
    // Deleting blocks
    // *************************************************************************
    
    public final synchronized void deleteBlocks(int[] blocks) {
        // Nothing is removed from the store here; the ids only go onto index, which writeBlocks
        // pops from when the store is full.
        index.pushAll(blocks);
    }
    
    public final synchronized void deleteMessage(MailMessage msg) {
        index.pushAll(msg.blockIds);
    }
    
    // *************************************************************************
    // Reading messages
    // *************************************************************************
    
    // Reads the blocks of a message and returns its content.
    // Returns null if the message has no blocks.
    public final synchronized byte[] readMessage(MailMessage msg, ProgressScreen progress)
            throws RecordStoreException, IOException {
        int[] blocks = msg.blockIds;
        // A message with no blocks yields null rather than an empty array.
        if(blocks.length == 0) return null;
        
        Vector result = new Vector(blocks.length);
        byte[] temp;
        synchronized(lock) {
            try {
                lock();
                for(int i = 0; i < blocks.length; ++i) {
                    // Ids of 0 or below are skipped, so fewer chunks than blocks can be collected.
                    if(blocks[i] > 0) {
                        readRecord(blocks[i]);
                        // buffer is refilled by every readRecord, so each block is copied out
                        // before the next read.
                        temp = new byte[buffer.length];
                        System.arraycopy(buffer, 0, temp, 0, buffer.length);
                        result.addElement(temp);
                        progress.setProgress(i, blocks.length);
                    }
                }
            }finally { unlock(); }
        }
        // Chunk i is placed at i * 512; three collected blocks give a 1536-byte result.
        temp = new byte[result.size() * 512];
        for(int i = 0; i < result.size(); ++i) {
            byte[] chunk = (byte[])result.elementAt(i);
            System.arraycopy(chunk, 0, temp, i * 512, chunk.length);
        }
        return temp;
    }

    // *************************************************************************
    // Cleanup
    // *************************************************************************


    public final String getName() {
        return "EBS";
    }
}
