package com.fenvivan.dockandshare.CustomViews;

import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;

/**
 * What the browse, search, queue and playlist fragments ask of their host activity
 * (MainActivity implements it).
 */
public interface BrowseFragmentListener {

    /** Offers the playlist picker for the selected device. */
    void showPlaylistSelection();

    /** The picker chose an existing playlist; forwarded to the current fragment. */
    void onPrimaryAction(String src);

    /** The picker created a new playlist; forwarded to the current fragment. */
    void onSecondaryAction(String src);

    void clearSearchFocus();

    /** Shows progress and disables the playback controls while a command is pending. */
    void disableControls();

    void enableControls();

    void updateRepeatShuffleIcons(boolean shuffle, boolean repeat);

    int getCurrentTabIndex();

    /** The song click / browse setting. */
    int getCachedSetting();

    boolean isAnimatingDetails();

    /** Locks the drawer, panel, tabs and pager, e.g. while an action mode is up. */
    void setPagingLocked(boolean locked);

    /** Opens the album, artist or playlist page. */
    void showMusicDetails(MediaSourceContainer container, boolean wasShowing);

    void closeMusicDetails(boolean animated);
}
