/*
 * Keeps the sorted in-memory list of message headers behind the inbox, with a selection cursor,
 * filter terms and marks. A BackgroundWorker started in the constructor is handed this list, and
 * addLoaded merges batches of loaded headers into it. The worker also receives the deletes, saves,
 * updates and further list requests made here. Each message has a visible flag driven by the
 * filter terms; paging, navigation and fixSelection skip invisible messages. selectedIndex is a
 * position in messages, with -1 meaning none. Public methods other than the constructor and
 * stopLoader are synchronized, so worker callbacks and UI calls do not interleave.
 */
package unnamed;

import java.util.Vector;

public final class MessageList {
    private final static Logger log = Logger.create("FSM");

    private final BaseController navigator;
    public final Constants source;
    public final Vector messages;
    private final Vector filterTerms;

    private int selectedIndex;
    // total message count reported by the source
    private int totalCount;
    // false until all messages have been loaded
    private boolean loadedAll;
    
    private final BackgroundWorker loader;

    /**
     * ON after markVisible, passed along to the worker by deleteMarked, and reset to OFF by
     * clearMarks.
     */
    private Boolean selectAllFlag = OFF;

    public static final Boolean ON = new Boolean(true);
    public static final Boolean OFF = new Boolean(false);

    public MessageList(BaseController navigator, Constants source) {
        this.navigator = navigator;
        this.source = source;

        this.messages = new Vector();
        this.filterTerms = new Vector();
        // Starting from the source's count lets getPage size the scroll range before loading
        // finishes.
        this.totalCount = source.count();
        this.loadedAll = false;
        this.selectedIndex = -1;
        
        this.loader = new BackgroundWorker(navigator, source, this);
        loader.start();
        
        // Asks for the first batch at once.
        loader.requestList();
    }

    // *************************************************************************
    // Display List functions
    // *************************************************************************
    
    public final synchronized Object[] getPage(int nStart, int screenH) {
        // Returns, in order: the visible messages of the page, the selected message or null, the
        // page start, whether a filter is on, the count of visible messages before the page, the
        // scroll range and the selection's position among visible messages.
        try {

        int nEnd = screenH - 1;
        int viSize = messages.size();

        // With no selection the page starts at the top; a selection past the end is reset to the
        // first message, or to none if the list is empty.
        if(selectedIndex < 0) nStart = 0;
        else if(selectedIndex >= viSize) {
            nStart = 0;
            if(viSize <= 0) selectedIndex = -1;
            else selectedIndex = 0;
        }
        else if(selectedIndex >= nStart) {
            int lastItemOfScreen = 0;
            // Counts visible messages from the selection back toward nStart and starts the page
            // where the count reaches screenH - 1. With screenH 5, nStart 0, messages 0 to 7 all
            // visible and 6 selected, the count reaches 4 at index 3, so the page shows 3 to 7.
            for(int i = selectedIndex; i >= nStart; --i) {
                MailMessage msg = (MailMessage)messages.elementAt(i);
                if(!msg.visible) continue;
                lastItemOfScreen++;
                if(lastItemOfScreen == nEnd) {
                    nStart = i;
                    break;
                }
            }
        }
        else nStart = selectedIndex;
        
        // Create a list of visible items
        Vector vi = new Vector(screenH);
        int indexFound = -1;
        int viIndex = 0;
        int nextIndex = 0;
        // One pass fills the page and counts visible messages; nextIndex ends as the number
        // visible before nStart and viIndex as the total visible.
        for(int i = 0; i < viSize; ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            if(!msg.visible) continue;
            if(i == selectedIndex) indexFound = viIndex;
            if(i < nStart) nextIndex++;
            else {
                if(vi.size() < screenH)
                    vi.addElement(msg);  // add the item
            }
            viIndex++;
        }

        MailMessage selectedItem = null;
        if(hasSelection())
            selectedItem = (MailMessage)messages.elementAt(selectedIndex);
        
        // with a filter the count of visible items (dims scroll bar), else the total
        if(!hasFilter()) viIndex = Math.max(viSize, totalCount);
        
        return new Object[] {
            vi, selectedItem, new Integer(nStart),
                new Boolean(hasFilter()),
                new Integer(nextIndex),
                new Integer(viIndex),
                new Integer(indexFound) };
        }catch(Exception e) {
            throw ErrorBuilder.newExceptionWithCause(log, "gfsi", e);
        }
    }

    public final synchronized int countVisible() {
        int n = 0;
        for(int i = 0; i < messages.size(); ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            if(msg.visible) ++n;
        }
        return n;
    }

    // Adds messages loaded by the background worker.
    public final synchronized void addLoaded(Vector items, int totalCount) {
        // A negative total keeps the known count; a null batch only settles the selection and
        // repaints.
        if(totalCount >= 0) this.totalCount = totalCount;
        if(items == null) {
            fixSelection();
            navigator.repaintMenu();
            return;
        }


        boolean filtering = filterTerms.size() != 0;
        int len = items.size();

        // A non-empty batch as large as the total means everything has arrived, which stops
        // selectNext from asking for more.
        if(len > 0 && len == this.totalCount)
            loadedAll = true;
        
        // Store in sorted order
        for(int i = 0; i < len; ++i) {
            MailMessage msg = (MailMessage)items.elementAt(i);
            if(msg.listed) continue;  // don't load twice
            int storedAtIndex = CanvasUtil.insertSorted(msg, messages);

            // Only messages stored by insertSorted (a result other than -1) are flagged listed and
            // given a visibility.
            if(storedAtIndex != -1) {
                if(storedAtIndex <= selectedIndex)
                    selectedIndex++;  // keep the cursor on the same message

                // New messages are checked against the current terms, so a filtered view stays
                // filtered.
                msg.visible = filtering ?
                      CanvasUtil.matchesItem(filterTerms, msg) : true;
                msg.listed = true;
            }
        }

        fixSelection();
        navigator.repaintMenu();
    }
    
    public final synchronized void addFilter(String filterString) {
        // Terms accumulate: each call adds one, and only messages that are still visible are
        // rechecked against all terms, so filtering can only hide more until selectAll drops the
        // terms.
        filterTerms.addElement(filterString);
        boolean anyVisibleNow = false;
        for(int i = 0; i < messages.size(); ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            if(!msg.visible) continue;
            if(CanvasUtil.matchesItem(filterTerms, msg)) anyVisibleNow = true;
            else {
                msg.visible = false;
                
                if(i == selectedIndex)
                    selectedIndex = 0;  // now invisible
            }
        }fixSelection();
        if(!anyVisibleNow) selectedIndex = -1;
        
        // Request items matching the filter string
        loader.requestList();
    }

    /**
     * Clamps selectedIndex into range, then moves it to the first visible message at or after it,
     * else the first visible one before it, else -1. With visibility [no, yes, no, no] and index
     * 3, the forward scan finds nothing and the backward scan picks 1.
     */
    private void fixSelection() {
        int len = messages.size();
        if(len == 0) {
            selectedIndex = -1;
            return;
        }
        if(selectedIndex >= len) selectedIndex = len - 1;
        else if(selectedIndex < 0) selectedIndex = 0;

        // try to select after
        boolean selected = false;
        for(int i = selectedIndex; i < len; ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            if(!msg.visible) continue;
            selectedIndex = i;
            selected = true;
            break;
        }

        // try to select before
        if(!selected) {
            for(int i = 0; i < selectedIndex; ++i) {
                MailMessage msg = (MailMessage)messages.elementAt(i);
                if(!msg.visible) continue;
                selectedIndex = i;
                selected = true;
                break;
            }
        }if(!selected) selectedIndex = -1;
    }

    /**
     * Makes every message visible, drops all filter terms and selects the first visible message;
     * marks are left as they are.
     */
    public final synchronized void selectAll() {
        for(int i = 0; i < messages.size(); ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            msg.visible = true;
        }selectedIndex = 0;
        fixSelection();
        filterTerms.removeAllElements();
    }
    
    // *************************************************************************
    // Menu list operations
    // *************************************************************************

    public final synchronized int selectPrevious() {
        // Moves to the nearest visible message above; if there is none, the selection stays put.
        // Returns the resulting index.
        if(selectedIndex > 0) {
            for(int i = selectedIndex - 1; i >= 0; --i) {
                MailMessage msg = (MailMessage)messages.elementAt(i);
                if(!msg.visible) continue;
                selectedIndex = i;
                break;
            }
        }

        return selectedIndex;
    }
    
    // Scrolls to the first visible message.
    public final synchronized void selectFirst() {
        // Nothing to do at the top or with no selection.
        if(selectedIndex <= 0) { }
        else {
            int viSize = messages.size();
            
            // The first visible message before the selection wins; if there is none, the selection
            // is kept.
            for(int i = 0; i < selectedIndex && i < viSize; ++i) {
                MailMessage msg = (MailMessage)messages.elementAt(i);
                if(!msg.visible) continue;
                selectedIndex = i;
                break;
            }
        }
    }
    
    public final synchronized int selectNext() {
        int nCount = messages.size();
        // At the last visible message the selection stays where it is.
        for(int i = selectedIndex + 1; i < nCount; ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            if(!msg.visible) continue;
            selectedIndex = i;
            break;
        }if(!loadedAll) {
            boolean requestMore = false;
            // With a filter, counts visible messages after the selection, stopping once past 3;
            // more are requested when none or exactly three remain.
            if(hasFilter()) {
                int countUntilEnd = 0;
                for(int i = selectedIndex + 1; i < nCount; ++i) {
                    MailMessage msg = (MailMessage)messages.elementAt(i);
                    if(msg.visible)
                        if(++countUntilEnd > 3) break;
                }if(countUntilEnd == 0 || countUntilEnd == 3)
                    requestMore = true;
            }
            else {
                // Without a filter, more are requested at four from the end or at the last
                // message; with 20 loaded, that is index 16 or 19.
                if(selectedIndex == nCount - 4 || selectedIndex == nCount - 1)
                    requestMore = true;
            }
            if(requestMore) loader.requestList();
        }

        return selectedIndex;
    }

    public final synchronized boolean hasSelection() {
        return selectedIndex != -1;
    }

    public final synchronized Object[] openSelected() {
        // Opens only from the cache: null means no selection or a cache miss, and loadSelected is
        // the path that fetches. Unread messages go to requestAddSender first.
        MailMessage msg = getSelected();
        if(msg == null) return null;

        byte[] cached = CanvasUtil.cacheGet(msg);
        if(cached == null) return null;

        if(!msg.isRead()) loader.requestAddSender(msg);
        loader.requestUpdate(msg);
        return MailboxScreen.pack(msg, cached);
    }
    
    private MailMessage getSelected() {
        if(selectedIndex < 0 || selectedIndex >= messages.size())
            return null;

        MailMessage msg = (MailMessage)messages.elementAt(selectedIndex);
        return msg;
    }

    // Loads the selected message if it isn't already loaded.
    public final synchronized Object[]
    loadSelected(ProgressScreen progress) {
        MailMessage msg = getSelected();
        if(msg == null) return null;

        if(!msg.isRead()) loader.requestAddSender(msg);

        byte[] cached = CanvasUtil.cacheGet(msg);
        // On a cache miss the body comes from stored blocks when the message has any; if there are
        // none or they yield nothing, cache space is evicted and the body is fetched with
        // MessageFetcher.
        if(cached == null) {
            // Load the message body from the RMS if it's stored there
            if(msg.blockIds.length != 0) {
                cached = source.loadBody(msg, progress);
            }
            if(cached == null || cached.length == 0) {
                CanvasUtil.evictCache(4096);
                cached = MessageFetcher.fetchMessageBytes(
                        navigator.midlet, navigator, msg, progress);
            }
            
            // Only non-empty bodies are cached, so an empty result is looked up again next time.
            if(cached != null && cached.length > 0) {
                CanvasUtil.cachePut(msg, cached);
            }
        }if(cached != null) {
            // A non-null body opens even when empty, and the worker gets an update for the
            // message.
            loader.requestUpdate(msg);
            return MailboxScreen.pack(msg, cached);
        }return null;
    }

    /**
     * Removes the message from the list and the cache at once and hands the real delete to the
     * worker with OFF as the select-all flag; totalCount drops so the scroll range follows.
     */
    public final synchronized void deleteSelected() {
        if(!hasSelection()) return;

        // Delete selected message.
        MailMessage msg = (MailMessage)messages.elementAt(selectedIndex);
        totalCount--;
        messages.removeElementAt(selectedIndex);
        fixSelection();
        CanvasUtil.cacheRemove(msg);
        
        Vector items = new Vector(1);
        items.addElement(msg);
        loader.requestDelete(items, OFF);
    }
    
    public final synchronized int deleteMarked() {
        // The selected message is always deleted too, because it is marked first.
        if(hasSelection()) {
            MailMessage mmg = (MailMessage)messages.elementAt(selectedIndex);
            mmg.marked = true;
        }
        
        final Vector items = new Vector();
        
        // Iterate backwards because items are being removed.
        for(int i = messages.size() - 1; i >= 0; --i) {
            final MailMessage msg = (MailMessage)messages.elementAt(i);
            
            if(msg.marked) {
                totalCount--;
                items.addElement(msg);
                messages.removeElementAt(i);
                CanvasUtil.cacheRemove(msg);

                // A removed message at or above the cursor pulls the selection up; fixSelection
                // below then settles it on a visible message.
                if(i <= selectedIndex) selectPrevious();
            }
        }fixSelection();
        
        // Hand the removed messages to the worker.
        loader.requestDelete(items, selectAllFlag);
        
        // After a select-all delete the total is reset to what remains loaded.
        if(selectAllFlag) totalCount = messages.size();
        return selectedIndex;
    }


    // *************************************************************************
    // Message creation/deletion functions
    // *************************************************************************

    public final synchronized void addMessages(Vector newMessages) {

        // The worker saves the archives while their headers go straight into the list, each body
        // cached and counted in totalCount.
        loader.requestSave(newMessages);

        int len = newMessages.size();
        
        // Add the new messages to the list
        for(int i = 0; i < len; ++i) {
            TarArchive arch = (TarArchive)newMessages.elementAt(i);
            MailMessage msg = arch.message;

            int storedAtIndex = CanvasUtil.insertSorted(msg, messages);
            CanvasUtil.cachePut(msg, arch.content);
            totalCount++;

            if(storedAtIndex != -1) {
                msg.listed = true;
                // Visible unless a filter is on and the message fails it.
                if(!hasFilter() || CanvasUtil.matchesItem(filterTerms, msg))
                    msg.visible = true;
                
                // The first stored message creates a selection; an insert at or before a selection
                // past 0 moves the cursor on with selectNext.
                if(!hasSelection()) selectedIndex = 0;
                else if(selectedIndex > 0 && storedAtIndex <= selectedIndex)
                    selectNext();
            }
        }
    }

    // Returns true if a filter is applied.
    public final synchronized boolean hasFilter() {
        return filterTerms.size() > 0;
    }
    
    // *************************************************************************
    // Marked message functions
    // *************************************************************************


    public final synchronized boolean toggleSelectedMarked() {
        if(hasSelection()) {
            MailMessage mmg = (MailMessage)messages.elementAt(selectedIndex);
            mmg.toggleMarked();
            return mmg.marked;
        }
        
        return false;
    }
    
    public final synchronized boolean isSelectedMarked() {
        if(hasSelection()) {
            // hasSelection only rules out -1, so the range is checked again, and an out-of-range
            // index is logged with the list size.
            if(selectedIndex >= 0 && selectedIndex < messages.size()) {
                MailMessage mmg = (MailMessage)messages.elementAt(selectedIndex);
                return mmg.marked;
            }else log.logMessage("icmmsO=" + selectedIndex
                                               + ",s=" + messages.size());
        }
        
        return false;
    }

    /**
     * Also ends select-all mode.
     */
    public final synchronized void clearMarks() {
        for(int i = 0; i < messages.size(); ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            msg.marked = false;
        }selectAllFlag = OFF;
    }

    public final synchronized boolean anyMarked() {
        for(int i = 0; i < messages.size(); ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            if(msg.marked) return true;
        }
        
        return false;
    }
    
    // Marks all the visible messages.
    public final synchronized void markVisible() {
        int len = messages.size();
        for(int i = 0; i < len; ++i) {
            MailMessage msg = (MailMessage)messages.elementAt(i);
            // Only visible messages are marked, and the flag switches to ON for the next
            // deleteMarked.
            if(msg.visible) msg.marked = true;
        }selectAllFlag = ON;
    }

    // *************************************************************************
    // Cleanup
    // *************************************************************************


    public final void stopLoader() {
        // Not synchronized, so it can be called while another thread holds the list's monitor.
        loader.shutdown();
    }
}
