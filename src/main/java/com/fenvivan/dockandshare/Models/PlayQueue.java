/*
 * Holds an ordered list of media items with a current index plus repeat and shuffle flags, and
 * steps through it for playback. Methods that change the list, index or flags take mLock; readers
 * either lock or work on a shallow copy made under the lock by takeSnapshot, so they can return
 * lists without holding it. position is -1 when nothing is current and otherwise indexes
 * mAudioItems, so every insertion, removal and reorder also adjusts it. Adds go through
 * trimQueueAndItemsToAdd to stay within the item limit, and the state crosses process boundaries
 * as a Parcelable, with writeToParcel and the Parcel constructor sharing one field order.
 */
package com.fenvivan.dockandshare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.media.ListMover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class PlayQueue implements Parcelable {
    public static final Parcelable.Creator<PlayQueue> CREATOR
            = new Parcelable.Creator<PlayQueue>() {
        public PlayQueue createFromParcel(Parcel in) {
            return new PlayQueue(in);
        }

        public PlayQueue[] newArray(int size) {
            return new PlayQueue[size];
        }
    };
    public static final int MAX_ITEMS_NONPREMIUM = 10;
    public static final int MAX_ITEMS_PREMIUM = 500;
    /**
     * Index of the current item, or -1 when none is current; it starts at -1 and goes back to -1
     * in replaceAll and when the list empties.
     */
    private int position = -1;
    private boolean shuffleOption = false;
    /**
     * Only the copy constructor's null case keeps this default; every other constructor sets the
     * flag explicitly.
     */
    private boolean repeatOption = true;
    private ArrayList<MediaSourceItem> mAudioItems = null;
    /**
     * Created lazily by getRandomPos on the first shuffled insert.
     */
    private transient Random mRandom = null;
    /**
     * Taken by each method that changes the list, the index or the flags after construction.
     */
    private final Object mLock = new Object();

    public PlayQueue(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other corrupts the rebuilt queue.
        mAudioItems = in.readArrayList(MediaSourceItem.class.getClassLoader());
        repeatOption = in.readByte() == 1;
        shuffleOption = in.readByte() == 1;
        position = in.readInt();
    }

    public PlayQueue(PlayQueue playQueue) {
        // A null source gives an empty queue with position -1, repeat on and shuffle off from the
        // field defaults.
        if(playQueue!=null) {
            // ArrayList.clone is shallow: the new queue gets its own list but shares the item
            // objects.
            mAudioItems = (ArrayList<MediaSourceItem>) playQueue.mAudioItems.clone();
            repeatOption = playQueue.repeatOption;
            shuffleOption = playQueue.shuffleOption;
            position = playQueue.position;
        } else {
            mAudioItems = new ArrayList<>();
        }
    }

    public PlayQueue(ArrayList<? extends MediaSourceItem> audioItems, boolean repeatOption, boolean shuffleOption) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // show up in the queue; position stays -1.
        mAudioItems = (audioItems == null) ? new ArrayList<MediaSourceItem>() : (ArrayList<MediaSourceItem>) audioItems;
        this.repeatOption = repeatOption;
        this.shuffleOption = shuffleOption;
    }

    public PlayQueue() {
        this(null, false, false);
    }

    public PlayQueue(boolean repeatOption, boolean shuffleOption) {
        this(null, repeatOption, shuffleOption);
    }

    /**
     * Copies under the lock so readers can then inspect or return the copy without blocking
     * writers or seeing a half-finished change.
     */
    private PlayQueue takeSnapshot() {
        synchronized (mLock) {
            return new PlayQueue(this);
        }
    }

    public ArrayList<? extends MediaSourceItem> getAudioItems() {
        PlayQueue snapshot = takeSnapshot();
        return snapshot.mAudioItems;
    }

    public ArrayList<? extends MediaSourceItem> getOrderedAudioItems() {
        PlayQueue snapshot = takeSnapshot();
        if(snapshot.position<=0) {
            return snapshot.mAudioItems;
        }
        else {
            // Rotates the copy left by position so the current item comes first and the earlier
            // ones wrap to the end, e.g. [A,B,C,D] at position 2 becomes [C,D,A,B]; the live queue
            // is untouched.
            Collections.rotate(snapshot.mAudioItems,snapshot.position*-1);
            return snapshot.mAudioItems;
        }
    }

    public int getPosition() {
        return position;
    }

    public boolean getShuffleOption() {
        return shuffleOption;
    }

    public void setShuffleOption(boolean shuffleOption) {
        synchronized (mLock) {
            if (this.shuffleOption != shuffleOption) {
                this.shuffleOption = shuffleOption;
                // Only items after the current one are shuffled, keeping played items and the
                // current one in place; at -1 the whole list is shuffled, and if nothing follows
                // the current item nothing happens. Turning shuffle off does not restore the
                // earlier order.
                if (this.shuffleOption) {
                    if (mAudioItems == null) {
                        return;
                    }
                    if (mAudioItems.size() <= position + 1) {
                        return;
                    }
                    Collections.shuffle(mAudioItems.subList(position + 1, mAudioItems.size()));
                }
            }
        }
    }

    public boolean getRepeatOption() {
        return repeatOption;
    }

    public void setRepeatOption(boolean repeatOption) {
        synchronized (mLock) {
            if (repeatOption != this.repeatOption) {
                this.repeatOption = repeatOption;
            }
        }
    }

    public MediaSourceItem getCurrentAudioItem() {
        PlayQueue snapshot = takeSnapshot();
        // The index lookup runs on the snapshot, so a concurrent removal cannot shift it between
        // the check and the get.
        return (snapshot.position>-1)?snapshot.mAudioItems.get(snapshot.position):null;
    }

    public int getNbrAudioItems() {
        synchronized (mLock) {
            return mAudioItems.size();
        }
    }

    /**
     * Peeks at the following item without changing position: after the last item it wraps to the
     * first when repeat is on and gives null when off; an empty queue gives null.
     */
    public MediaSourceItem getNextAudioItem() {
        synchronized (mLock) {
            int newPos = position;
            boolean bMove = mAudioItems.size() > 0;
            if (bMove && newPos + 1 >= mAudioItems.size()) {
                if (!repeatOption) {
                    bMove = false;
                } else {
                    newPos = -1;
                    bMove = true;
                }
            }
            if (bMove) {
                return mAudioItems.get(newPos + 1);
            }
        }
        return null;
    }

    /**
     * Resets position to -1 and adopts the given list itself as the queue, after clearing any
     * items beyond the limit from it in place, so the caller's list shrinks too; returns true when
     * that happened. E.g. 600 items with a limit of 500 keep items 0 to 499. Null empties the
     * current list instead.
     */
    public boolean replaceAll(ArrayList<? extends MediaSourceItem> audioItems) {
        boolean queueOverflow = false;
        synchronized (mLock) {
            position = -1;
            if (audioItems == null) {
                mAudioItems.clear();
            } else {
                int maxItems = getMaxItems();
                if (audioItems.size() > maxItems) {
                    queueOverflow = true;
                    List<? extends MediaSourceItem> extraItems = audioItems.subList(maxItems, audioItems.size());
                    extraItems.clear();
                }
                mAudioItems = (ArrayList<MediaSourceItem>) audioItems;
            }
        }
        return queueOverflow;
    }

    /**
     * Increment position and return new item.
     */
    public MediaSourceItem moveNext(boolean force) {
        // At the end: with repeat on it wraps to the first item; with repeat off a forced move, or
        // a one-item queue, returns null and leaves position unchanged, while an unforced move
        // over several items still wraps. From -1 the first call returns item 0.
        synchronized (mLock) {
            boolean bMove = mAudioItems.size() > 0;
            if (bMove && position + 1 >= mAudioItems.size()) {
                if (!repeatOption && (force || mAudioItems.size() <= 1)) {
                    bMove = false;
                } else {
                    position = -1;
                    bMove = true;
                }
            }
            if (bMove) {
                position++;
                return mAudioItems.get(position);
            }
        }
        return null;
    }

    public MediaSourceItem moveNext() {
        return moveNext(false);
    }

    /**
     * The parameter position shadows the field: it is the target index, clamped to 0..size-1.
     * Needs at least two items and the item present.
     */
    public boolean moveItem(MediaSourceItem movedItem, int position) {
        synchronized (mLock) {
            boolean moveComplete = false;
            if (mAudioItems != null && mAudioItems.size() > 1) {
                int startItem = mAudioItems.indexOf(movedItem);
                if (startItem > -1) {
                    if (position >= mAudioItems.size()) {
                        position = mAudioItems.size() - 1;
                    }
                    if (position < 0) {
                        position = 0;
                    }
                    // Only when ListMover reports success is the current index realigned: if the
                    // current item moved it follows it; an item moving from before it to at or
                    // after it shifts it down one, the reverse shifts it up one. E.g. current 2,
                    // item moved from 0 to 3 makes current 1.
                    if (moveComplete = ListMover.moveItem(mAudioItems, startItem, position)) {
                        if (startItem == this.position) {
                            this.position = position;
                        } else if (startItem < this.position && position >= this.position) {
                            this.position--;
                        } else if (startItem > this.position && position <= this.position) {
                            this.position++;
                        }
                    }
                }
            }
            return moveComplete;
        }
    }

    public MediaSourceItem movePrev() {
        synchronized (mLock) {
            // Needs at least two items; from the first item or from -1 it wraps to the last. A
            // one-item queue returns null and stays put.
            if (mAudioItems.size() > 1) {
                if (position <= 0) {
                    position = mAudioItems.size() - 1;
                } else {
                    position--;
                }
                return mAudioItems.get(position);
            }
        }
        return null;
    }

    public boolean moveTo(MediaSourceItem track) {
        boolean bSuccess = false;
        // Fails for null, for the item already current, or when no item is equal; otherwise
        // position goes to the first equal item. The current item is read via a snapshot before
        // the lock is taken.
        if (track != null && !track.equals(getCurrentAudioItem())) {
            synchronized (mLock) {
                int pos = 0;
                for (MediaSourceItem item : mAudioItems) {
                    if (item.equals(track)) {
                        position = pos;
                        bSuccess = true;
                        break;
                    }
                    pos++;
                }
            }
        }
        return bSuccess;
    }

    /**
     * Works on a shallow copy so the caller's list is unchanged. Items equal to the current one
     * are dropped, and any other item already queued is removed first so it is not duplicated,
     * shifting position as removeMatchingItems does. Returns true when the limit forced new items
     * to be dropped.
     */
    public boolean addAudioItem(ArrayList<? extends MediaSourceItem> addedItems) {
        ArrayList<MediaSourceItem> itemsToAdd;
        boolean limitReached = false;
        MediaSourceItem currentItem = getCurrentAudioItem();
        itemsToAdd = (ArrayList<MediaSourceItem>) addedItems.clone();
        Iterator<? extends MediaSourceItem> audioItr = itemsToAdd.iterator();
        synchronized (mLock) {
            while (audioItr.hasNext()) {
                MediaSourceItem audio = audioItr.next();
                if (currentItem != null && currentItem.equals(audio)) {
                    audioItr.remove();
                } else {
                    remove(audio);
                }
            }
            if (itemsToAdd.size() > 0) {
                limitReached = trimQueueAndItemsToAdd(itemsToAdd);
                // With shuffle on, each item goes to a random index after the next item; otherwise
                // items are appended in order.
                if(shuffleOption) {
                    for(MediaSourceItem item : itemsToAdd) {
                        mAudioItems.add(getRandomPos(),item);
                    }
                }
                else {
                    mAudioItems.addAll(itemsToAdd);
                }
            }
        }
        return limitReached;
    }

    /**
     * Inserts the items right after the current one, or at the front when nothing is current.
     * Existing copies are removed first; the current item itself is kept out unless allowCurrent
     * is set. Shuffle mixes only the new items' order, and each removal takes the lock separately
     * before the insertion does.
     */
    public boolean setNext(ArrayList<? extends MediaSourceItem> addedItems, boolean allowCurrent) {
        MediaSourceItem currentItem = getCurrentAudioItem();
        ArrayList<MediaSourceItem> itemsToAdd = (ArrayList<MediaSourceItem>) addedItems.clone();
        for (Iterator<MediaSourceItem> audioItr = itemsToAdd.iterator(); audioItr.hasNext(); ) {
            MediaSourceItem audio = audioItr.next();
            if (allowCurrent || currentItem == null || !currentItem.equals(audio)) {
                remove(audio);
            } else {
                audioItr.remove();
            }
        }
        if(shuffleOption) {
            Collections.shuffle(itemsToAdd);
        }
        synchronized (mLock) {
            boolean limitReached = trimQueueAndItemsToAdd(itemsToAdd);
            // position is read after trimming, which may have lowered it.
            mAudioItems.addAll(position + 1, itemsToAdd);
            return limitReached;
        }
    }

    /**
     * Drops every item whose device ID equals deviceID; a null ID removes nothing.
     */
    public void removeItemsOnDevice(final String deviceID) {
        if (deviceID != null) {
            removeMatchingItems(new RemovalFilter() {
                boolean removeAudioItem(MediaSourceItem idMediaSourceItem) {
                    return idMediaSourceItem.getDeviceID().equals(deviceID);
                }
            });
        }
    }

    public void remove(final MediaSourceItem itemToRemove) {
        if (itemToRemove != null) {
            removeMatchingItems(new RemovalFilter() {
                boolean removeAudioItem(MediaSourceItem nextItem) {
                    return (nextItem.equals(itemToRemove));
                }
            });
        }
    }

    /**
     * One full pass over the queue per item to remove, each under its own lock.
     */
    public void remove(ArrayList<? extends MediaSourceItem> itemsToRemove) {
        if (itemsToRemove != null) {
            for (final MediaSourceItem itemToRemove : itemsToRemove) {
                removeMatchingItems(new RemovalFilter() {
                    boolean removeAudioItem(MediaSourceItem nextItem) {
                        return (nextItem.equals(itemToRemove));
                    }
                });
            }
        }
    }

    private void removeMatchingItems(RemovalFilter filter) {
        synchronized (mLock) {
            // listPos is the item's index in the list as it stands, after earlier removals, which
            // is what position counts in.
            int listPos = 0;
            Iterator<MediaSourceItem> audioItr = mAudioItems.iterator();
            while (audioItr.hasNext()) {
                MediaSourceItem mediaItem = audioItr.next();
                if (filter.removeAudioItem(mediaItem)) {
                    audioItr.remove();
                    // Only removals before the current item shift it down; removing the current
                    // item leaves position unchanged, so it points at the following item. E.g.
                    // [A,B,C,D] at C (2): removing B gives 1, removing C leaves 2, now D.
                    if (listPos < position) {
                        position--;
                    }
                } else {
                    listPos++;
                }
            }
            // Empty means nothing is current; if the removed current item was last, position wraps
            // to the first item.
            if (mAudioItems.size() == 0) {
                position = -1;
            } else if (position >= mAudioItems.size()) {
                position = 0;
            }
        }
    }

    /**
     Trim array of items to be added, and, if queue limit exceeded, trim queue items too.
     @param pendingItems items to be added, trimmed in place
     @return true if items to be added had to be dropped
     */
    private boolean trimQueueAndItemsToAdd(ArrayList<? extends MediaSourceItem> pendingItems) {
        boolean limitReached = false;
        int maxItems = getMaxItems();
        int itemTotal = pendingItems.size() + mAudioItems.size();
        if (itemTotal >maxItems) {
            int excess = itemTotal - maxItems;
            //While allowed, remove queue items going backwards from the one before the current position
            int i = 0;
            if (mAudioItems.size() > 0) {
                // Starts just before the current item, walks backwards wrapping to the end, and
                // stops at the current index, so the current item is never removed; at -1 it
                // starts from the end and can empty the queue. E.g. limit 500, 499 queued, current
                // 10, 5 pending: excess 4, indices 9 to 6 go and position drops to 6.
                int removeIndex = position - 1;
                if (removeIndex < 0) {
                    removeIndex = mAudioItems.size() - 1;
                }
                while (i < excess && removeIndex != position && mAudioItems.size() != 0) {
                    mAudioItems.remove(removeIndex);
                    i++;
                    // After wrapping, removals come from the end and leave position alone.
                    if (removeIndex < position) {
                        position--;
                    }
                    removeIndex--;
                    if (removeIndex < 0) {
                        removeIndex = mAudioItems.size() - 1;
                    }
                }
            }
            //Still too many, then trim from end of audio items list to add
            if (i < excess && pendingItems.size() > 0) {
                limitReached = true;
                int indexToRemove = pendingItems.size() - 1;
                while (i < excess && indexToRemove >= 0) {
                    pendingItems.remove(indexToRemove--);
                    i++;
                }
            }
        }
        return limitReached;
    }

    private int getMaxItems() {
        return MAX_ITEMS_PREMIUM;
    }

    private int getRandomPos() {
        // Gives an insertion index in position+2..size inclusive so the next item stays next, e.g.
        // size 10, position 3 gives 5 to 10; when nothing lies beyond the next item it returns
        // size, an append.
        if(mAudioItems.size()<(position+2)) {
            return mAudioItems.size();
        }
        int baseIndex = (position+2);
        int itemCount = mAudioItems.size();
        if(mRandom==null) {
            mRandom = new Random();
        }
        int decideIndex = mRandom.nextInt((itemCount-baseIndex)+1)+baseIndex;
        return decideIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mAudioItems);
        dest.writeByte((byte) (this.repeatOption ? 1 : 0));
        dest.writeByte((byte) (this.shuffleOption ? 1 : 0));
        dest.writeInt(position);
    }

    /**
     * Predicate for removeMatchingItems; true marks an item to drop.
     */
    private abstract class RemovalFilter {

        abstract boolean removeAudioItem(MediaSourceItem idMediaSourceItem);
    }
}
