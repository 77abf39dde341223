/*
 * Turns a remote device's UPnP ContentDirectory service into the app's media source. It answers
 * requests for playlists, songs, artists, albums, container contents, text search and artwork by
 * sending Browse and Search actions through a control point. The returned DIDL containers and
 * items become the app's album, artist, playlist, folder, song and other item objects. Each
 * request first checks that the control point provider and the service are still set, and
 * clearDeviceCache clears both. Construction starts a queued task that fetches the server's search
 * capabilities, which later decide whether searches from the root can exclude reference items.
 * Each action's callbacks fill a ServerResponse that is returned once run() comes back.
 */
package com.fenvivan.dockandshare.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.DeviceIcon;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.DockShareManager.UpnpConnection;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.upnp.BrowseAction;
import com.fenvivan.dockandshare.upnp.SearchAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionCancelledException;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.contentdirectory.callback.Search;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.PlaylistContainer;
import org.fourthline.cling.support.model.item.AudioBook;
import org.fourthline.cling.support.model.item.AudioBroadcast;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;

public class UpnpMediaSource extends MediaSourceDevice {
    /**
     * Remote device this source wraps; unlike the provider and service, it is kept after
     * clearDeviceCache, so getDescription and getIcon still work afterwards.
     */
    private transient RemoteDevice device;
    /**
     * ContentDirectory service found on the device. The constructor dereferences it right away, so
     * the device must offer that service.
     */
    private transient Service contentService;
    /**
     * Task loading the search capabilities, kept so clearDeviceCache can cancel it if it is still
     * pending.
     */
    private transient QueuedTask capsLoader;
    private transient UpnpConnection controlPointProvider;
    /**
     * Root container with id "0". Its searchable flag is set when the service has a Search action,
     * and it gates every search-based request.
     */
    private transient FolderContainer rootContainer;
    /**
     * Comma-separated capability list from GetSearchCapabilities. It stays null until the async
     * load succeeds, and until then isCapabilityListed returns false.
     */
    private transient String searchCaps;
    private transient Context context;

    /**
     * Fields are set in this order because the root container needs contentService, and the
     * capability task started last reads both contentService and controlPointProvider on another
     * thread.
     */
    public UpnpMediaSource(Context context, RemoteDevice device, UpnpConnection controlPointProvider) {
        super(context, DeviceInfo.fromUpnpDevice(device));
        this.device = device;
        contentService = device.findService(new UDAServiceType("ContentDirectory"));
        this.controlPointProvider = controlPointProvider;
        this.context = context;
        rootContainer = new FolderContainer("0", "Root", 0, this, contentService.getAction("Search") != null);
        capsLoader = loadSearchCapabilities();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void clearDeviceCache() {
        super.clearDeviceCache();
        if (capsLoader != null) {
            // After the pending capability load is cancelled and the provider and service are
            // cleared, isAttached turns false. Every later request then returns the disconnected
            // error -8.
            capsLoader.cancel(true);
        }
        controlPointProvider = null;
        contentService = null;
    }

    /**
     * Both the provider and the service must be present. Every request method checks this first
     * and returns the disconnected error without touching the network.
     */
    private boolean isAttached() {
        return controlPointProvider != null && contentService != null;
    }

    private void setDisconnectedError(ServerResponse response) {
        response.setErrorInfo(new UnsupportedOperationException("Upnp media source is disconnected"), ServerResponse.ErrorInfo.ERROR_CODE_UPNP_DEVICE_DISCONNECTED);
    }

    @Override
    public boolean supportsPlaylists() {
        // True only if the service exposed a Search action when this source was built. Artist,
        // album and text search are gated by the same flag, not only playlists.
        return rootContainer.isSearchable();
    }

    private void setSearchCaps(String caps) {
        searchCaps = caps;
    }

    private boolean isCapabilityListed(String name) {
        if (searchCaps == null) {
            return false;
        }
        return Pattern.compile("(^|,)(\\*|" + Pattern.quote(name) + ")($|,)").matcher(searchCaps).find();
    }

    @Override
    public String getDescription() {
        // Uses the manufacturer name when the device details carry one; otherwise falls back to
        // the device type's display string.
        String manufacturer;
        if (device.getDetails() != null && device.getDetails().getManufacturerDetails() != null) {
            manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
        } else {
            manufacturer = null;
        }
        if (manufacturer == null) {
            return device.getType().getDisplayString();
        }
        return manufacturer;
    }

    @Override
    public DeviceIcon getIcon() {
        return new DeviceIcon(this, device);
    }

    /**
     * Checks run in order: detached gives the disconnected error, and a root without Search gives
     * code -2 with the search-unsupported error. Otherwise one Search runs from the root for
     * playlist containers, paged by start and count and sorted by ascending title.
     */
    @Override
    protected ServerResponse sendGetPlaylists(final int start, final int count) {
        final ServerResponse result = new ServerResponse();
        result.availablePlayLists = new ArrayList<>();
        if (!isAttached()) {
            setDisconnectedError(result);
            return result;
        } else if (!supportsPlaylists()) {
            result.setErrorInfo(new ActionException(-2, "Search is not supported"), ServerResponse.ErrorInfo.ERROR_CODE_UPNP_SEARCH_UNSUPPORTED);
            return result;
        } else {
            new SearchAction(contentService, rootContainer.getId(), buildSearchCriteria(rootContainer.getId(), "object.container.playlistContainer"), "*", start, count, SortCriterion.valueOf("+dc:title")) {
                @Override
                public void received(ActionInvocation invocation, DIDLContent didl) {
                    for (Container c : didl.getContainers()) {
                        // Compares the container's upnp:class value with the playlist class
                        // exactly, so subclasses that derivedfrom also matched are left out of the
                        // list.
                        if (PlaylistContainer.CLASS.equals(c)) {
                            result.availablePlayLists.add(new PlayList((PlaylistContainer) c, UpnpMediaSource.this));
                        }
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                    // The failure's own UPnP error code becomes the response error code, so
                    // callers see the server's code rather than a fixed one.
                    result.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                }

                @Override
                public void updateStatus(Search.Status status) {
                }
            }.setControlPoint(controlPointProvider.getControlPoint()).run();
            return result;
        }
    }

    @Override
    protected ServerResponse sendGetSongs(int start, int count) {
        return searchContainerItems(rootContainer, start, count);
    }

    /**
     * Same flow as the playlist request, but searching for music artist containers and keeping
     * only those whose class is exactly musicArtist.
     */
    @Override
    protected ServerResponse sendGetArtists(final int start, final int count) {
        final ServerResponse result = new ServerResponse();
        result.availableArtists = new ArrayList<>();
        if (!isAttached()) {
            setDisconnectedError(result);
            return result;
        } else if (!supportsPlaylists()) {
            result.setErrorInfo(new ActionException(-2, "Search is not supported"), ServerResponse.ErrorInfo.ERROR_CODE_UPNP_SEARCH_UNSUPPORTED);
            return result;
        } else {
            new SearchAction(contentService, rootContainer.getId(), buildSearchCriteria(rootContainer.getId(), "object.container.person.musicArtist"), "*", start, count, SortCriterion.valueOf("+dc:title")) {
                @Override
                public void received(ActionInvocation invocation, DIDLContent didl) {
                    for (Container c : didl.getContainers()) {
                        if (MusicArtist.CLASS.equals(c)) {
                            result.availableArtists.add(new Artist((MusicArtist) c, UpnpMediaSource.this));
                        }
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                    result.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                }

                @Override
                public void updateStatus(Search.Status status) {
                }
            }.setControlPoint(controlPointProvider.getControlPoint()).run();
            return result;
        }
    }

    /**
     * Same flow as the playlist request, but searching for music album containers and keeping only
     * exact musicAlbum entries as Album objects.
     */
    @Override
    protected ServerResponse sendGetAlbums(final int start, final int count) {
        final ServerResponse result = new ServerResponse();
        result.availableAlbums = new ArrayList<>();
        if (!isAttached()) {
            setDisconnectedError(result);
            return result;
        } else if (!supportsPlaylists()) {
            result.setErrorInfo(new ActionException(-2, "Search is not supported"), ServerResponse.ErrorInfo.ERROR_CODE_UPNP_SEARCH_UNSUPPORTED);
            return result;
        } else {
            new SearchAction(contentService, rootContainer.getId(), buildSearchCriteria(rootContainer.getId(), "object.container.album.musicAlbum"), "*", start, count, SortCriterion.valueOf("+dc:title")) {
                @Override
                public void received(ActionInvocation invocation, DIDLContent didl) {
                    for (Container c : didl.getContainers()) {
                        if (MusicAlbum.CLASS.equals(c)) {
                            result.availableAlbums.add(new Album((MusicAlbum) c, UpnpMediaSource.this));
                        }
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    result.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                    invocation.getFailure().printStackTrace();
                }

                @Override
                public void updateStatus(Search.Status status) {
                }
            }.setControlPoint(controlPointProvider.getControlPoint()).run();
            return result;
        }
    }

    /**
     * Searchable containers are filled with one Search for audio items. Others are browsed, and
     * only the direct items are kept. If a browse yields no items but has a child container, the
     * first child is browsed once more, one level deep and not further.
     */
    @Override
    protected ServerResponse sendGetContainerSongs(MediaSourceContainer container, int start, int count) {
        ServerResponse response;
        // This response is returned only in the detached case; every other path returns the search
        // or browse response instead.
        final ServerResponse result = new ServerResponse();
        result.mediaSourceItems = new ArrayList<>();
        if (!isAttached()) {
            setDisconnectedError(result);
            return result;
        }
        MediaSourceContainer subContainer = null;
        if (container.isSearchable()) {
            response = searchContainerItems(container, start, count);
        } else {
            response = sendBrowseContainer(container, start, count);
            if (response.success()) {
                response.mediaSourceItems = new ArrayList<>();
                for (MediaSourceObject obj : response.mediaSourceObjects) {
                    if (obj instanceof MediaSourceItem) {
                        response.mediaSourceItems.add((MediaSourceItem) obj);
                    } else if ((obj instanceof MediaSourceContainer) && subContainer == null) {
                        subContainer = (MediaSourceContainer) obj;
                    }
                }
                // Thread.interrupted clears the flag, so it is set again for callers, and the
                // first-level result is returned without browsing the child.
                if (Thread.interrupted()) {
                    Thread.currentThread().interrupt();
                    return response;
                } else if (response.mediaSourceItems.size() == 0 && subContainer != null) {
                    // No items directly inside: fall back to the first child container
                    response = sendBrowseContainer(subContainer, start, count);
                    if (response.success()) {
                        response.mediaSourceItems = new ArrayList<>();
                        for (MediaSourceObject obj2 : response.mediaSourceObjects) {
                            if (obj2 instanceof MediaSourceItem) {
                                response.mediaSourceItems.add((MediaSourceItem) obj2);
                            }
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Searches under the given container id for anything derived from audioItem, paged by start
     * and count and sorted by title. Album results are then reordered by track number.
     */
    private ServerResponse searchContainerItems(final MediaSourceContainer container, final int start, final int count) {
        final ServerResponse result = new ServerResponse();
        result.mediaSourceItems = new ArrayList<>();
        if (!isAttached()) {
            setDisconnectedError(result);
            return result;
        } else if (!container.isSearchable()) {
            result.setErrorInfo(new ActionException(-2, "Search is not supported on this container"), ServerResponse.ErrorInfo.ERROR_CODE_UPNP_SEARCH_UNSUPPORTED);
            return result;
        } else {
            new SearchAction(contentService, container.getId(), buildSearchCriteria(container.getId(), "object.item.audioItem"), "*", start, count, SortCriterion.valueOf("+dc:title")) {
                @Override
                public void received(ActionInvocation invocation, DIDLContent didl) {
                    for (Item item : didl.getItems()) {
                        result.mediaSourceItems.add(UpnpMediaSource.this.toMediaItem(item));
                    }
                    if (container instanceof Album) {
                        UpnpMediaSource.this.sortByTrack(result.mediaSourceItems);
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    result.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                    invocation.getFailure().printStackTrace();
                }

                @Override
                public void updateStatus(Search.Status status) {
                }
            }.setControlPoint(controlPointProvider.getControlPoint()).run();
            return result;
        }
    }

    private String buildSearchCriteria(String containerId, String classFilter) {
        String criteria = "upnp:class derivedfrom \"" + classFilter + "\"";
        // Skip reference items when searching from the root, if the server can filter on them
        if ("0".equals(containerId) && isCapabilityListed("@refID")) {
            return criteria + " and @refID exists false";
        }
        return criteria;
    }

    @Override
    protected ServerResponse sendBrowseContainer(final MediaSourceContainer container, int start, int count) {
        final ServerResponse result = new ServerResponse();
        result.mediaSourceObjects = new ArrayList<>();
        if (!isAttached()) {
            setDisconnectedError(result);
            return result;
        }
        new BrowseAction(contentService, container.getId(), BrowseFlag.DIRECT_CHILDREN, "*", start, count) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                for (Container c : didl.getContainers()) {
                    result.mediaSourceObjects.add(UpnpMediaSource.this.toMediaContainer(c));
                }
                List<Item> didlItems = didl.getItems();
                ArrayList<MediaSourceItem> items = new ArrayList<>(didlItems.size());
                for (Item i : didlItems) {
                    items.add(UpnpMediaSource.this.toMediaItem(i));
                }
                if (container instanceof Album) {
                    UpnpMediaSource.this.sortByTrack(items);
                }
                result.mediaSourceObjects.addAll(items);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                result.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                invocation.getFailure().printStackTrace();
            }

            @Override
            public void updateStatus(Browse.Status status) {
            }
        }.setControlPoint(controlPointProvider.getControlPoint()).run();
        return result;
    }

    /**
     * Matches the item's upnp:class exactly, in order: broadcast, audiobook, music track. Any
     * other item, including other audio subclasses, is wrapped as a new MusicTrack built from it
     * and shown as a Song.
     */
    private MediaSourceItem toMediaItem(Item item) {
        if (AudioBroadcast.CLASS.equals(item)) {
            return new com.fenvivan.dockandshare.Models.MediaSource.Item.AudioBroadcast(this, (AudioBroadcast) item);
        }
        if (AudioBook.CLASS.equals(item)) {
            return new com.fenvivan.dockandshare.Models.MediaSource.Item.AudioBook(this, (AudioBook) item);
        }
        if (MusicTrack.CLASS.equals(item)) {
            return new Song((MusicTrack) item, this);
        }
        return new Song(new MusicTrack(item), this);
    }

    /**
     * Sorts in place by the key from formatTrackLabel. Lists that are null or hold fewer than two
     * entries are left untouched.
     */
    private void sortByTrack(ArrayList<? extends MediaSourceItem> list) {
        if (list != null && list.size() > 1) {
            Collections.sort(list, new Comparator<MediaSourceItem>() {
                @Override
                public int compare(MediaSourceItem lhs, MediaSourceItem rhs) {
                    return compareItems(lhs, rhs);
                }

                public int compareItems(MediaSourceItem lhs, MediaSourceItem rhs) {
                    return UpnpMediaSource.this.formatTrackLabel(lhs).compareTo(UpnpMediaSource.this.formatTrackLabel(rhs));
                }
            });
        }
    }

    /**
     * Builds the sort key from a zero-padded track number and the title: track 7 "Intro" gives
     * "007 Intro", which sorts before "012 Abc". Non-Song items use track 0, so they come first,
     * ordered by title.
     */
    private String formatTrackLabel(MediaSourceItem lhs) {
        return String.format("%1$03d %2$s", Integer.valueOf(lhs instanceof Song ? ((Song) lhs).getTrackNbr() : 0), lhs.getTitle());
    }

    /**
     * Picks the app container by exact upnp:class: album, artist, playlist, and a folder for
     * everything else, such as genres or storage folders.
     */
    private MediaSourceContainer toMediaContainer(Container c) {
        if (MusicAlbum.CLASS.equals(c)) {
            return new Album((MusicAlbum) c, this);
        }
        if (MusicArtist.CLASS.equals(c)) {
            return new Artist((MusicArtist) c, this);
        }
        if (PlaylistContainer.CLASS.equals(c)) {
            return new PlayList((PlaylistContainer) c, this);
        }
        return new FolderContainer(c, this);
    }

    @Override
    public int getDeviceType() {
        return DeviceInfo.TYPE_UPNP_DEVICE;
    }

    @Override
    public ServerResponse sendReorderPlaylistItem(String playlistId, int itemIndex, int newIndex) {
        return null;
    }

    @Override
    protected ServerResponse sendRemoveFromPlaylist(String playlistId, MediaSourceItem item) {
        return null;
    }

    @Override
    protected ServerResponse sendRenamePlaylist(String playlistId, String newName) {
        return null;
    }

    @Override
    protected ServerResponse sendAddToPlaylist(String playlistId, ArrayList<? extends MediaSourceItem> list) {
        return null;
    }

    @Override
    protected ServerResponse sendRemovePlaylists(ArrayList<String> playlistIds) {
        return null;
    }

    @Override
    protected ServerResponse sendCreatePlaylist(String playlistName, ArrayList<? extends MediaSourceItem> list) {
        return null;
    }

    @Override
    protected boolean hasSecondaryCache() {
        return false;
    }

    /**
     * Queues one search per selected filter bit (4 artists, 2 albums, 1 audio items, 8 playlists,
     * 16 genres) and blocks until the shared session has counted one completion per set bit, or 20
     * seconds pass. It then returns whatever the session collected.
     */
    @Override
    protected ServerResponse sendSearchMedia(String text, int filter, int limit) {
        // The session expects as many completions as there are set bits in filter. A filter of 0
        // makes it complete at once, so an empty response comes back without waiting.
        SearchSession search = new SearchSession(Integer.bitCount(filter), text == null ? "" : text);
        if (!isAttached()) {
            setDisconnectedError(search.getResponse());
            return search.getResponse();
        } else if (!supportsPlaylists()) {
            search.getResponse().setErrorInfo(new ActionException(-2, "Search is not supported"), ServerResponse.ErrorInfo.ERROR_CODE_UPNP_SEARCH_UNSUPPORTED);
            return search.getResponse();
        } else {
            QueuedTask.ResponseCallback mediaResponse = new QueuedTask.ResponseCallback() {
                @Override
                public String getSourceId() {
                    return "upnpsearch";
                }

                @Override
                public void onComplete(ServerResponse response) {
                }
            };
            // Backslashes are escaped before quotes, so the text can sit inside the quoted
            // dc:title clause. He said "hi" becomes He said \"hi\". Reversing the order would
            // double the backslashes added for the quotes.
            String trimmed = text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
            int setCnt = Integer.bitCount(filter);
            int i = 0;
            // The last queued search runs with priority 1, the others with 2
            if ((filter & 4) == 4) {
                i = 1;
                createSearchLoader("object.container.person.musicArtist", search, trimmed, limit, mediaResponse).execute(1 == setCnt ? 1 : 2);
            }
            if ((filter & 2) == 2) {
                createSearchLoader("object.container.album.musicAlbum", search, trimmed, limit, mediaResponse).execute((i = i + 1) == setCnt ? 1 : 2);
            }
            if ((filter & 1) == 1) {
                createSearchLoader("object.item.audioItem", search, trimmed, limit, mediaResponse).execute((i = i + 1) == setCnt ? 1 : 2);
            }
            if ((filter & 8) == 8) {
                createSearchLoader("object.container.playlistContainer", search, trimmed, limit, mediaResponse).execute((i = i + 1) == setCnt ? 1 : 2);
            }
            if ((filter & 16) == 16) {
                createSearchLoader("object.container.genre.musicGenre", search, trimmed, limit, mediaResponse).execute((i + 1 == setCnt ? 1 : 2));
            }
            // wait releases the session monitor, so the callbacks can add results and call
            // notifyAll. Each wait lasts at most 10 seconds, and the loop ends after 20 seconds in
            // total even if some searches never report.
            Date start = new Date();
            synchronized (search) {
                while (!search.isComplete() && new Date().getTime() - start.getTime() < 20000) {
                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    try {
                        search.wait(10000);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        // On interrupt, the queued searches tagged "upnpsearch" are cancelled and
                        // the partial response is returned at once.
                        QueuedTask.cancelQueuedTasks("upnpsearch", true);
                        return search.getResponse();
                    }
                }
            }
            // Cancels any search still queued or running after completion or timeout, so late
            // callbacks cannot keep working for a finished request.
            QueuedTask.cancelQueuedTasks("upnpsearch", true);
            return search.getResponse();
        }
    }

    /**
     * Wraps one class-specific search in a QueuedTask tagged through the shared callback. The
     * criteria add dc:title contains with the escaped text. Results reach the caller only through
     * the session, and the task itself returns null.
     */
    private QueuedTask createSearchLoader(final String upnpClass, final SearchSession session, final String searchText, final int count, QueuedTask.ResponseCallback callback) {
        return new QueuedTask(new QueuedTask.ServerAction() {
            @Override
            public ServerResponse run() {
                UpnpMediaSource.this.createSearchTask(UpnpMediaSource.this.buildSearchCriteria(UpnpMediaSource.this.rootContainer.getId(), upnpClass) + " and dc:title contains \"" + searchText + "\"", count, session).setControlPoint(UpnpMediaSource.this.controlPointProvider.getControlPoint()).run();
                return null;
            }
        }, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
    }

    /**
     * Runs a Search from the root starting at index 0 for up to count results, sorted by title.
     * Each callback counts as exactly one completion on the session, whether it succeeds or fails.
     */
    private SearchAction createSearchTask(String criteria, final int count, final SearchSession session) {
        return new SearchAction(this.contentService, this.rootContainer.getId(), criteria, "*", 0L, count, SortCriterion.valueOf("+dc:title")) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                synchronized (session) {
                    for (Container dmsContainer : didl.getContainers()) {
                        // Titles are checked again locally against the unescaped text,
                        // case-insensitively, so only objects whose title holds the text are
                        // added.
                        if (session.matchesTitle(dmsContainer)) {
                            session.addObject(UpnpMediaSource.this.toMediaContainer(dmsContainer));
                        }
                    }
                    for (Item item : didl.getItems()) {
                        if (session.matchesTitle(item)) {
                            session.addObject(UpnpMediaSource.this.toMediaItem(item));
                        }
                    }
                    session.markCompleted();
                    session.notifyAll();
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // A cancelled action sets the interrupt flag on the current thread rather than
                // logging; other failures print their stack trace.
                if (invocation.getFailure() instanceof ActionCancelledException) {
                    Thread.currentThread().interrupt();
                } else {
                    invocation.getFailure().printStackTrace();
                }
                synchronized (session) {
                    // Records the error only if nothing was gathered and no error is set yet. A
                    // later hit clears it again through addObject, so one successful class search
                    // makes the whole response succeed.
                    session.recordFailure(invocation);
                    session.markCompleted();
                    session.notifyAll();
                }
            }

            @Override
            public void updateStatus(Search.Status status) {
            }
        };
    }

    /**
     * State shared between the thread waiting in sendSearchMedia and the search callbacks. The
     * callbacks change it while holding its monitor and wake the waiter with notifyAll.
     */
    private static class SearchSession {
        private int completed;
        private int expected;
        private Pattern pattern;
        private ServerResponse response;

        public SearchSession(int count, String filter) {
            this.completed = 0;
            this.expected = 0;
            this.response = new ServerResponse();
            this.response.mediaSourceObjects = new ArrayList<>();
            this.expected = count;
            // Quote makes the text literal, so "a.b" matches only titles containing "a.b" in any
            // case. An empty filter matches every title.
            this.pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
        }

        public void markCompleted() {
            this.completed++;
        }

        /**
         * Completed counts finished searches, whether they failed or not. With expected 3, the
         * session is complete after the third callback.
         */
        public boolean isComplete() {
            return this.completed >= this.expected;
        }

        /**
         * Each added object clears any earlier error, so partial success wins over earlier
         * failures.
         */
        public void addObject(MediaSourceObject obj) {
            this.response.mediaSourceObjects.add(obj);
            this.response.clearErrorInfo();
        }

        public ServerResponse getResponse() {
            return this.response;
        }

        public boolean matchesTitle(DIDLObject obj) {
            // Null objects and null titles never match; an empty filter matches every non-null
            // title.
            return obj != null && obj.getTitle() != null && this.pattern.matcher(obj.getTitle()).find();
        }

        public void recordFailure(ActionInvocation invocation) {
            if (this.response.success() && this.response.mediaSourceObjects.size() == 0) {
                this.response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
            }
        }
    }

    @Override
    protected Bitmap fetchBitmap(MediaSourceObject obj, int width, int height) {
        Uri uri;
        if (obj.getBitmapType() == 5) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder);
        }
        Uri imageUri = obj.getImageUri(width, height);
        if (imageUri != null || !(obj instanceof MediaSourceContainer)) {
            uri = imageUri;
        } else {
            // Borrow the image of the container's first item
            ServerResponse response = sendGetContainerSongs((MediaSourceContainer) obj, 0, 1);
            if (response.success()) {
                if (response.mediaSourceItems.size() == 1) {
                    obj.setImageUriInfoFromObject(response.mediaSourceItems.get(0));
                    imageUri = obj.getImageUri(width, height);
                }
                uri = imageUri;
            } else if (response.wasCancelled()) {
                return null;
            } else {
                uri = imageUri;
            }
        }
        // Checked before the possibly slow image load. The flag is restored after
        // Thread.interrupted clears it.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            return null;
        }
        // No URI gives a placeholder. Only a real, non-placeholder bitmap of an Artist is passed
        // through composeSingle; all other bitmaps are returned as loaded.
        Bitmap bitmap = uri == null ? AlbumArt.createPlaceholder() : AlbumArt.loadFromUri(uri, width, height);
        if (AlbumArt.isPlaceholder(bitmap) || !(obj instanceof Artist)) {
            return bitmap;
        }
        return AlbumArt.composeSingle(context, bitmap, width, height);
    }

    /**
     * Calls GetSearchCapabilities asynchronously and stores the SearchCaps output only on success.
     * If the action is missing, fails, or its output cannot be read, searchCaps stays null and
     * root searches keep reference items.
     */
    private QueuedTask loadSearchCapabilities() {
        QueuedTask.ServerAction serviceAction = new QueuedTask.ServerAction() {
            @Override
            public ServerResponse run() {
                final ServerResponse result = new ServerResponse();
                final Action action = UpnpMediaSource.this.contentService.getAction("GetSearchCapabilities");
                if (action == null) {
                    result.setErrorInfo(new UnsupportedOperationException("Search capabilities not supported"), ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
                    return result;
                }
                new ActionCallback(new ActionInvocation(action)) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        try {
                            // Any exception while reading the output, such as a missing SearchCaps
                            // argument or a null value, becomes an unknown error instead of
                            // escaping the callback.
                            result.searchCaps = invocation.getOutput("SearchCaps").getValue().toString();
                        } catch (Exception ex) {
                            result.setErrorInfo(ex, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        result.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                    }
                }.setControlPoint(UpnpMediaSource.this.controlPointProvider.getControlPoint()).run();
                return result;
            }
        };
        QueuedTask.ResponseCallback callback = new QueuedTask.ResponseCallback() {
            @Override
            public void onComplete(ServerResponse response) {
                if (response.success()) {
                    UpnpMediaSource.this.setSearchCaps(response.searchCaps);
                }
            }

            @Override
            public String getSourceId() {
                return null;
            }
        };
        QueuedTask loader = new QueuedTask(serviceAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
        loader.startAsync();
        return loader;
    }
}
