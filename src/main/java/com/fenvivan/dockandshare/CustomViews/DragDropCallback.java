package com.fenvivan.dockandshare.CustomViews;

import com.fenvivan.dockandshare.Models.PlayerStatus;

/**
 * What MainActivity tells the fragments it shows: playlist picker results, selection clearing,
 * player status and refresh.
 */
public interface DragDropCallback {

    /** An existing playlist was chosen for the pending items. */
    void handlePrimaryAction(String playlist);

    /** A new playlist was named for the pending items. */
    void handleSecondaryAction(String playlist);

    /** Ends any selection (action mode). */
    void clearSelection();

    void updateStatus(PlayerStatus status);

    void onRefresh();
}
