package com.fenvivan.dockandshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.assist.AssistContent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.CustomViews.CustomViewPager;
import com.fenvivan.dockandshare.CustomViews.DragDropCallback;
import com.fenvivan.dockandshare.CustomViews.SlidingTabLayout;
import com.fenvivan.dockandshare.CustomViews.SlidingUpPanelComponents.SlidingUpPanelLayout;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.adapters.DeviceSpinnerAdapter;
import com.fenvivan.dockandshare.adapters.FragmentCachePagerAdapter;
import com.fenvivan.dockandshare.details.AlbumListFragment;
import com.fenvivan.dockandshare.details.ArtistListFragment;
import com.fenvivan.dockandshare.details.BrowseListFragment;
import com.fenvivan.dockandshare.details.DeviceShareFragment;
import com.fenvivan.dockandshare.details.MusicDetailsFragment;
import com.fenvivan.dockandshare.details.PlayListFragment;
import com.fenvivan.dockandshare.details.SearchResultsFragment;
import com.fenvivan.dockandshare.details.SelectPlaylistFragment;
import com.fenvivan.dockandshare.details.SongListFragment;
import com.fenvivan.dockandshare.details.SongQueueFragment;
import com.fenvivan.dockandshare.exception.ApiException;
import com.fenvivan.dockandshare.media.AudioEffects;
import com.fenvivan.dockandshare.media.ErrorReporter;
import com.fenvivan.dockandshare.media.InterstitialAdManager;
import com.fenvivan.dockandshare.media.MediaPlaybackController;
import com.fenvivan.dockandshare.media.MediaUtils;
import com.fenvivan.dockandshare.media.WifiUtils;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.media.Threads;
import com.fenvivan.dockandshare.media.ImageRequest;
import com.fenvivan.dockandshare.playback.CastMediaPlayer;
import com.fenvivan.dockandshare.playback.DeviceController;
import com.fenvivan.dockandshare.playback.SocketRendererClient;
import com.fenvivan.dockandshare.playback.UpnpRenderer;
import com.fenvivan.dockandshare.server.ShareServer;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.fourthline.cling.support.avtransport.AVTransportErrorCode;

/**
 * Takes six listener roles: navigation drawer items, popup menu items, browse fragment requests,
 * playback manager events, share server state and interstitial ad display. The overrides further
 * down implement them, and the nested adapters and callbacks reach back into this activity's
 * fields.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        PopupMenu.OnMenuItemClickListener,
        BrowseFragmentListener,
        DockShareManager.PlaybackListener,
        ShareServer.StateListener,
        InterstitialAdManager.AdDisplayListener {

    /**
     * Offset in dp between the seek bar and its time labels. expandPanel and collapsePanel convert
     * it to pixels with the display density each time they lay out the labels, so 7 dp is 21 px on
     * a density-3 screen.
     */
    private static int footerOffsetDp = 7;
    /**
     * Set only by onRetainCustomNonConfigurationInstance and read only by isChangingConfigurations
     * below Honeycomb, where the framework method is unavailable.
     */
    private boolean retainingConfig = false;

    private SlidingTabLayout slidingTabs;
    private Spinner navSpinner;
    private DeviceSpinnerAdapter sourceAdapter;
    /**
     * When true, getCachedSetting re-reads the song click option from settings. It starts true and
     * is set again each time the settings screen is opened from the drawer.
     */
    private boolean reloadSettings = true;

    /**
     * The last dialog built by showDialog or by the reconnect check. isConnectionDialogShowing
     * reads it so that error and item handlers do not stack a second dialog on a visible one.
     */
    private AlertDialog connectionDialog = null;
    /**
     * Holds the query most recently handed to playFromSearch.
     */
    private DockShareManager.IntentQuery pendingSearchRequest = null;
    /**
     * Reused by showToast so a new message replaces the text of the toast already on screen
     * instead of queuing a second one.
     */
    private Toast toast = null;

    //Music Header Views
    private ImageView albumArtView;
    /**
     * Pixel size taken from dimension resources in initViews and passed to every ImageRequest, so
     * album art is fetched at the footer's size.
     */
    private int albumArtWidth;
    private int albumArtHeight;
    private TextView songTitleView;
    private TextView songArtistView;
    private TextView seekCurrentView;
    private TextView seekLengthView;

    private SeekBar seekBar;
    private ProgressBar progressBar;
    private ImageView playButton;
    private ImageView expandedPlayButton;
    private ImageView pauseButton;
    private ImageView expandedPauseButton;
    private ImageView nextButton;
    private ImageView expandedNextButton;
    private ImageView previousButton;
    private ImageView expandedPreviousButton;
    private ImageView repeatButton;
    private ImageView shuffleButton;
    private ImageView clearQueueButton;
    /**
     * Darkening overlay behind the details pager. Its alpha follows the pager's scroll through
     * setShadowAlpha, and it is shown and hidden together with albumsPager.
     */
    private ImageView shadowView;

    //layout
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Holds the five library tabs through SourcePagerAdapter. Several methods cast its adapter to
     * that type, so it must never be given another adapter.
     */
    private CustomViewPager musicListPager;
    /**
     * Overlay pager for container details. Its adapter is a ContainerPagerAdapter while details
     * are showing and null once closeMusicDetails or onSaveInstanceState has cleared it.
     */
    private CustomViewPager albumsPager;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private MenuItem shareMenuItem;
    private MenuItem mediaRouteMenuItem;
    private MenuItem searchMenuItem;
    /**
     * Hint above the collapsed panel. It is faded in on a song change until the queue has been
     * revealed once, and it is hidden as soon as the panel moves.
     */
    private View queueHintView;

    private View adIntroText;
    private View adIntroLayout;
    /**
     * Work run once after the drawer finishes closing; onDrawerClosed runs it and then clears it.
     */
    private Runnable pendingDrawerAction;

    /**
     * Shared playback and device manager obtained with the application context. It owns the device
     * list, the selected browsing device, the active playback source and the media router used
     * throughout this class.
     */
    private DockShareManager playbackManager;
    private ViewGroup songQueueContainer;
    private FrameLayout searchResultsPlaceholder;
    private SearchView searchView;
    /**
     * onQueryTextSubmit acts only while this is true. updateMenuState sets it false while it
     * collapses or re-expands the search item and restores its query, and onCreateOptionsMenu sets
     * it true once the search view is wired.
     */
    private boolean searchMenuReady = false;
    /**
     * Set by setPagingLocked. While true, updateDrawerLock keeps the drawer locked closed whatever
     * the other flags say.
     */
    private boolean drawerLockedByPanel = false;

    private ShareServer serverManager = null;

    /**
     * True from the moment showVolumeDialog shows the dialog until its dismiss listener runs.
     * onKeyUp only sends a volume while it is set.
     */
    private boolean volumeDialogShowing = false;
    private SeekBar volumeSeekBar = null;
    /**
     * Main-thread handler that runs the auto-hide of the volume dialog; created on the first
     * showVolumeDialog and kept afterwards.
     */
    private Handler volumeHandler = null;
    /**
     * Handler holding the delayed reconnect check; non-null only between scheduleReconnectCheck
     * and cancelReconnect.
     */
    private Handler reconnectHandler = null;
    /**
     * Cached by getHideVolumeRunnable so that removeCallbacks can match the same instance that
     * postDelayed queued.
     */
    private Runnable hideVolumeRunnable = null;
    private Dialog volumeDialog = null;
    private boolean musicDetailsShowing = false;
    private boolean animatingMusicDetails = false;
    private boolean searchResultsShowing = false;
    /**
     * The search results fragment; it is added by showSearchResults, removed and nulled by
     * hideSearchResults, and re-found by tag after recreation.
     */
    private SearchResultsFragment searchResultsFragment = null;
    /**
     * Route filter for the remote playback control category, shared by the toolbar route button
     * and the router callback.
     */
    private MediaRouteSelector mediaRouteSelector = null;
    private CastCallback castCallback = null;
    private MediaRouteActionProvider mediaRouteProvider = null;
    /**
     * Registered in refreshPlayback and unregistered in unregisterPlayback. Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered, so the two
     * calls must stay paired.
     */
    private ConnectivityReceiver connectivityReceiver = null;
    private InterstitialAdManager adManager;
    protected Context appContext;
    /**
     * Billing service interface. It is null until onServiceConnected and again after a disconnect,
     * and is passed to the Premium purchase and restore calls as it stands.
     */
    IInAppBillingService remoteService;
    /**
     * Time the library tabs were last pointed at a source. showSource resets it, refreshPlayback
     * asks the manager whether the cache changed since then, and it survives recreation under
     * "LastMusicLibraryLoad".
     */
    private Date lastLibraryLoad;
    /**
     * Request code given to Play services when they start an error resolution for this activity.
     */
    private static final int PLAY_SERVICES_RECOVER_REQUEST = 1001;

    /**
     * Billing service binding. onCreate binds it with BIND_AUTO_CREATE, and onDestroy unbinds it
     * only while remoteService is non-null.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            remoteService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Converts the raw binder into the billing interface so later Premium calls can use
            // it.
            remoteService = IInAppBillingService.Stub.asInterface(binder);
            //load purchase state if not yet known
            if (!Premium.isCheckRecent()) {
                // Restores the purchase state only when Premium reports that no recent check
                // exists. No callback is passed, so the result does not come back to this
                // activity.
                Premium.createRestoreTask(remoteService, (QueuedTask.ResponseCallback) null).execute();
            }
        }
    };
    private Date lastUpdate = null;

    @Override
    protected int getScreenId() {
        // Screen id reported to BaseActivity; getScreenIdFallback returns the same value.
        return 1;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The manager is obtained before anything else, because the restored load time, initViews
        // and the device spinner all read from it.
        this.playbackManager = DockShareManager.obtain(getApplicationContext());
        // A saved load time is restored so the staleness check in refreshPlayback compares against
        // the real last load. If the key is missing, the default is the current time, which makes
        // the restored value equal to a fresh start.
        if (savedInstanceState != null) {
            lastLibraryLoad = new Date(savedInstanceState.getLong("LastMusicLibraryLoad", (new Date()).getTime()));
        } else {
            lastLibraryLoad = new Date();
        }
        // Share server singleton, obtained with the application context; refreshPlayback and
        // unregisterPlayback attach and detach this activity as its state listener.
        this.serverManager = ShareServer.getInstance(getApplicationContext());

        // The activity itself, used later as the context for dialogs and animation loading.
        this.appContext = this;
        setContentView(R.layout.activity_main);

        // Must follow setContentView because it looks up every view by id, and must precede
        // refreshPlayback, which uses the spinner, pagers and controls.
        initViews(savedInstanceState);

        // Below Lollipop, collapsing of the app bar is turned off from the start.
        // updateSearchToolbar(true) also sets no scroll flags on those versions, so the toolbar
        // never collapses there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            updateSearchToolbar(false);
        }

        // Only routes that support remote playback pass this selector, so the route button and the
        // router callback never see other kinds of route.
        this.mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForRemotePlayback())
                .build();
        this.castCallback = new CastCallback();

        ErrorReporter.attachActivity(this);

        // Binds the billing service; the ServiceConnection above receives the binder
        // asynchronously.
        bindService(Premium.createBindIntent(this), serviceConnection, Context.BIND_AUTO_CREATE);

        // Created here but only registered in refreshPlayback.
        connectivityReceiver = new ConnectivityReceiver();

        // A recreated activity keeps its intent; its voice search has run already.
        Intent intent = getIntent();
        // Only a fresh launch runs the voice search from its intent; onNewIntent covers intents
        // that arrive while the activity already exists.
        if (savedInstanceState == null && this.isPlayFromSearchIntent(intent)) {
            playFromSearch(new DockShareManager.IntentQuery(intent));
        }

        // The ad manager's listener is set in refreshPlayback and cleared in unregisterPlayback,
        // so ad callbacks only arrive while the activity is started.
        adManager = InterstitialAdManager.getInstance(getApplicationContext());


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not call setIntent, so getIntent keeps returning the launch intent and
        // a later recreation does not repeat this search.
        if (this.isPlayFromSearchIntent(intent)) {
            playFromSearch(new DockShareManager.IntentQuery(intent));
        }
    }

    private boolean isPlayFromSearchIntent(Intent intent) {
        // Matches only the media play-from-search action; a null intent or a null action is
        // rejected before the comparison, and compareTo returning 0 means the strings are equal.
        return (intent != null && intent.getAction() != null && intent.getAction().compareTo(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) == 0);
    }

    /**
     * Starts a search across every device through the manager. The dialog is created when the
     * first device is selected for searching and only has its message updated for later devices;
     * the result callback then closes it on success or shows a no-results message on failure.
     */
    private void playFromSearch(final DockShareManager.IntentQuery query) {
        // Stored before the search starts so the latest voice query stays reachable from the
        // activity.
        pendingSearchRequest = query;
        // Completion handler for the whole search. Its source id groups its tasks, so the dismiss
        // listener and onDestroy can cancel them all by that id.
        QueuedTask.ResponseCallback callback = new QueuedTask.ResponseCallback(){

            @Override
            public void onComplete(final ServerResponse response) {
                // A successful result dismisses the dialog, and its dismiss listener then cancels
                // any search tasks still queued. If no dialog exists yet, nothing is done.
                if(response.success()) {
                    //dismiss active dialog
                    if(searchDialog != null) {
                        searchDialog.dismiss();
                    }
                } else {
                    //no items found, show message
                    if(searchDialog != null) {
                        // Leaves the dialog open with a no-results message so the user sees why
                        // nothing played; the user closes it, which cancels the remaining tasks.
                        searchDialog.setMessage(getString(R.string.no_music_found));
                    }


                }
            }

            @Override
            public String getSourceId() {
                // Must equal the id cancelled in the dismiss listener and in onDestroy, or those
                // cancels would miss these tasks.
                return "OnPlayFromSearchTask";
            }
        };
        // Called each time the manager moves on to another device. It keeps the dialog's message
        // naming the device now being searched.
        DockShareManager.DeviceSelectionListener deviceListener = new DockShareManager.DeviceSelectionListener() {
            @Override
            public void onDeviceSelected(MediaSourceDevice device) {
                // First device: build and show the dialog. Later devices reuse the same dialog and
                // only change its message.
                if(searchDialog == null) {
                    String label = query.getLabel(MainActivity.this);
                    // Without a label the title is just the query value; the message names the
                    // device currently being searched. Dismissing by any path cancels the
                    // remaining tasks with id "OnPlayFromSearchTask", so that id must match
                    // getSourceId() below.
                    searchDialog = new AlertDialog.Builder(MainActivity.this).setTitle(label == null ? query.getPrimaryValue() : String.format(getString(R.string.voice_search_title), query.getPrimaryValue(), label)).setMessage(String.format(getString(R.string.voice_search_msg), device.getName())).setCancelable(true).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            //cancel pending search if any
                            QueuedTask.cancelQueuedTasks("OnPlayFromSearchTask", true);
                            searchDialog = null;
                        }
                    }).create();
                    // Shown as cancelable, so back or an outside tap dismisses it and cancels the
                    // search through the listener above.
                    searchDialog.show();
                } else {
                    // Dialog already open: only its message is replaced with the name of the next
                    // device being searched.
                    searchDialog.setMessage(String.format(getString(R.string.voice_search_msg), device.getName()));
                }
            }
        };

        // Hands the query and both callbacks to the manager, which runs the search and picks the
        // devices.
        this.playbackManager.searchAll(query, callback, deviceListener);
    }

    /**
     * Non-null only while the voice search dialog is on screen; its dismiss listener sets it back
     * to null.
     */
    private AlertDialog searchDialog = null;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synchronises the drawer indicator with the drawer state after restoration has run, which
        // onCreate is too early to do.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes so the drawer toggle can update its indicator.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Restores the panel, action bar, search results and music details state after recreation.
     *
     * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // By the time super returns, the panel, toolbar and fragment states from before recreation
        // have been restored, and the checks below rely on them.
        super.onRestoreInstanceState(savedInstanceState);

        // The panel has restored its expanded state but the activity's layout changes for it have
        // not been applied, so expandPanel must run again.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            //expand panel, we were showing the current playlist before we were recreated
            if(seekBar.getHeight()>0) {
                expandPanel();
            } else {
                //seekbar height is 0, wait until view is visible to set state or calculations will fail
                seekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        //set panel state
                        expandPanel();

                        //remove pre-draw listener
                        seekBar.getViewTreeObserver().removeOnPreDrawListener(this);

                        //draw frame
                        return true;
                    }
                });
            }

        }

        // The "ACBSHOW" flag comes from onSaveInstanceState; only the hidden case needs work
        // because a new action bar starts out shown.
        if (!savedInstanceState.getBoolean("ACBSHOW")) {
            //action bar was hidden before recreation
            getSupportActionBar().hide();
        }

        // The fragment manager has re-added the old results fragment under its tag. Reusing it
        // keeps showSearchResults from adding a second instance, because it only adds one when
        // searchResultsFragment is null.
        if(savedInstanceState.getBoolean("SearchResultsShowing")) {
            //reuse the existing search results fragment and show it
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("SearchResults");
            // If no results fragment is found by the tag, the results pane stays hidden even
            // though the flag was saved as true.
            if(fragment instanceof SearchResultsFragment) {
                searchResultsFragment = (SearchResultsFragment) fragment;
                showSearchResults();
            }
        }

        // With wasShowing true, showMusicDetails builds an adapter without a container. The
        // container comes back from the pager's own saved state through
        // ContainerPagerAdapter.restoreState, which onSaveInstanceState left in place because
        // details were showing.
        if(savedInstanceState.getBoolean("MusicDetailsShowing")) {
            showMusicDetails(null, true);
        }
    }


    @Override
    protected void onStart() {
        // From Honeycomb on, playback is attached here and detached in onStop, so it stays
        // attached while the activity is visible but paused.
        super.onStart();


        //check if API is v11 or later, if so, refresh here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Runs on every start, not only the first, because unregisterPlayback removes
            // everything on each stop.
            refreshPlayback();
        }

        // Asks for storage write access on each start until it is granted; request code 2378 is
        // matched in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2378);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request (2378) is handled; results for other request codes are ignored.
        switch(requestCode) {
            case 2378:
                // On a grant, one manager cache is cleared and the selected source is reloaded
                // with reload=true, so the tabs are rebuilt even though the source has not
                // changed.
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playbackManager.clearCaches(false, false, true);
                    showSource(playbackManager.getSelectedDevice(), true);
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //if API is below v11, refresh here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Pre-Honeycomb counterpart of the onStart call; it pairs with the unregisterPlayback
            // call in onPause.
            refreshPlayback();
        }

    }

    /**
     * Attaches the activity to playback and restores its on-screen state, in order: status
     * display, controls, playback listener, device spinner, details pager check, router callback,
     * discovery, route reconnection, menu, server listener, keep-screen-on, connectivity receiver,
     * library staleness check and ad listener. unregisterPlayback reverses these registrations.
     */
    private void refreshPlayback() {
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //update UI status display
        this.onPlayerStatusChanged(playbackManager.getActiveSource().getStatus(), true, true, true);

        //update UI controls
        enableControls();

        //region Controller
        this.playbackManager.addListener(this);
        //end region

        //set selected source
        onDeviceCountChanged(0);
        // getPosition returns -1 when the selected device is not in the spinner. The selection
        // only changes when it differs, because setSelection fires onItemSelected.
        int i = sourceAdapter.getPosition(playbackManager.getSelectedDevice());
        // Also skipped when the spinner already shows the device, so no needless library reload is
        // triggered.
        if (i > -1 && i != navSpinner.getSelectedItemPosition()) {
            navSpinner.setSelection(i);
        }

        //check that source is loaded in pager
        if(albumsPager.getAdapter() instanceof ContainerPagerAdapter && ((ContainerPagerAdapter) albumsPager.getAdapter()).getSelectedSource() != playbackManager.getSelectedDevice()) {
            //the source pager is not loaded for the current source, reset album pager
            closeMusicDetails(true);
        }

        //add callback to be notifed of media route changes
        playbackManager.getMediaRouter().addCallback(mediaRouteSelector, castCallback, 4);

        //if on wifi, start scanning for wifi servers
        if (WifiUtils.isWifiConnected(this)) {
            // Discovery starts only on Wi-Fi; afterwards ConnectivityReceiver starts and stops it
            // as the connection changes.
            playbackManager.startDiscovery();
        }

        //check if we are already connected to a remote device (i.e. re-oriented after selecting device)
        if (playbackManager.getMediaRouter().getSelectedRoute() == playbackManager.getMediaRouter().getDefaultRoute()) {
            //selected route is default system route (local device)

            //check saved route to see if we were casting before

            String id = getSavedRouteId();
            // A null id means no reconnect: the share server is running, or nothing was saved.
            if (id != null) {
                // selectRouteById fails both when the route has not been discovered yet and when
                // isSourceIdle() is false. Either way a check runs 10000 ms (10 s) later, and a
                // later onRouteAdded may select the route and cancel that check.
                if (!selectRouteById(id)) {
                    //route not available yet, give up after a delay
                    scheduleReconnectCheck(10000);
                }
            }
        } else {
            //a non-default system route is alrady selected, handle its selection
            if (!this.playbackManager.isSourceIdle()) {
                // A non-default route is already selected, for example after recreation. Replaying
                // the selection lets onRouteSelected connect a source for it; it skips the route
                // when the active source is already connected with the same id.
                castCallback.onRouteSelected(playbackManager.getMediaRouter(), playbackManager.getMediaRouter().getSelectedRoute());
            }
        }

        // Toolbar items depend on Wi-Fi, server and source state, any of which may have changed
        // while stopped.
        updateMenuState();

        //region Server
        serverManager.addListener(this);
        // The server may have started or stopped while the activity was away, so the screen flag
        // is re-evaluated. After the receiver is registered, a stale cache (one changed since
        // lastLibraryLoad) reloads the selected source, and showSource then resets
        // lastLibraryLoad.
        updateKeepScreenOn();
        //endregion

        // register connectivity receiver.
        registerReceiver(connectivityReceiver, connectivityReceiver.getIntentFilter());

        //check if cache is stale
        if(playbackManager.isCacheStaleSince(lastLibraryLoad)) {
            //cache is stale, attempt to reload
            showSource(playbackManager.getSelectedDevice(), true);
        }

        //listen for ad display
        this.adManager.setListener(this);


    }

    /**
     * Shows the app version with a premium or standard label in the drawer header, and hides and
     * disables the purchase item for premium users.
     */
    private void updateNavHeader() {
        boolean premium = Premium.isPremium();
        // The header is the first header view of the navigation view; the version name fills the
        // format argument of the chosen string.
        TextView view = (TextView) navigationView.getHeaderView(0).findViewById(R.id.appVersion);
        int resource = premium?R.string.navigation_drawer_hdr_version_premium : R.string.navigation_drawer_hdr_version_standard;
        view.setText(getResources().getString(resource, DeviceInfo.getAppVersionName(this)));

        //update visibility of nav menu item
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_go_premium);
        // The purchase item may be absent from the menu, so it is only touched when found.
        if(item != null) {
            item.setEnabled(!premium);
            item.setVisible(!premium);
        }
    }

    /**
     * Chooses which route id to reconnect to. When isSourceIdle() is true it is the active
     * source's id; otherwise it is the connection saved in settings, unless the share server is
     * running, in which case it is null and no reconnect is tried.
     */
    private String getSavedRouteId() {
        if (this.playbackManager.isSourceIdle()) {
            //remote playback, return route of active source
            return playbackManager.getActiveSource().getId();
        } else if (!isServerRunning()) {
            //return saved route id
            return SettingsActivity.getLastDeviceConnection(this);
        } else {
            //share server running
            return null;
        }
    }

    /**
     * Selects the router's route whose id equals the given one and cancels any pending reconnect
     * check. It does nothing and returns false when isSourceIdle() is false or no route has that
     * id.
     */
    private boolean selectRouteById(String id) {
        // The route list is only searched when isSourceIdle() is true.
        if (playbackManager.isSourceIdle()) {
            //check if the saved route is available
            List<MediaRouter.RouteInfo> routes = playbackManager.getMediaRouter().getRoutes();
            // Linear search over all router routes; the first route with an equal id wins.
            for (MediaRouter.RouteInfo route: routes) {
                if(route.getId().equals(id)) {
                    // Selecting the route makes the router call CastCallback.onRouteSelected,
                    // which creates and activates the playback source.
                    playbackManager.getMediaRouter().selectRoute(route);
                    cancelReconnect();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Drops every queued message of the reconnect handler and forgets it, so the delayed check
     * cannot fire after a route was selected or the activity stopped.
     */
    private void cancelReconnect() {
        if(reconnectHandler != null) {
            reconnectHandler.removeCallbacksAndMessages(null);
            reconnectHandler = null;
        }
    }

    /**
     * Replaces reconnectHandler with a new main-thread handler and queues one check for after the
     * delay. unregisterPlayback and a successful selectRouteById both cancel it through
     * cancelReconnect.
     */
    private void scheduleReconnectCheck(long delay) {
        //check after the delay whether the saved route was reconnected
        reconnectHandler = new Handler(getMainLooper());
        reconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Still on the default route with isSourceIdle() true means the saved route never
                // came back. Playback falls back to the local source and the user is told once. In
                // any other case the saved route id is cleared instead.
                if (playbackManager.isSourceIdle() && playbackManager.getMediaRouter().getSelectedRoute() == playbackManager.getMediaRouter().getDefaultRoute()) {
                    //reset to local playback
                    setActivePlaybackSource((DeviceController) null);

                    // Reuses the check against the connection dialog so no second failure dialog
                    // is stacked on one already showing.
                    if (connectionDialog == null || !connectionDialog.isShowing()) {
                        //show connection failure dialog
                        connectionDialog = new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.unable_to_reconnect_title)).setCancelable(false).setMessage(getString(R.string.unable_to_reconnect_msg)).setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                        // Kept in connectionDialog, so error handlers that check
                        // isConnectionDialogShowing hold back while it is visible.
                        connectionDialog.show();
                    }
                } else {
                    //clear out saved route
                    SettingsActivity.setLastDeviceConnection(getApplicationContext(), null);
                }
            }
        }, delay);
    }

    /**
     * Keeps the screen on only while the share server runs and the setting allows it; in every
     * other case the flag is cleared.
     */
    private void updateKeepScreenOn() {
        if(isServerRunning() && SettingsActivity.isScreenOnEnabled(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * False when the server reference is missing as well as when it is stopped.
     */
    private boolean isServerRunning() {
        return serverManager != null && serverManager.isRunning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //check if API is below v11, unregister here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Pre-Honeycomb counterpart of onStop's unregister; it pairs with the refresh in
            // onResume.
            unregisterPlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //check if API is v11 or later, if so, unregister here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Pairs with the refresh in onStart, so registrations never outlive the visible period
            // on Honeycomb and later.
            unregisterPlayback();
        }
    }

    /**
     * Reverses refreshPlayback: receiver, playback listener, background IO (unless reconfiguring),
     * progress ticks, volume dialog, server listener, reconnect check, router callback, playback
     * sources and ad listener.
     */
    @SuppressLint("NewApi")
    private void unregisterPlayback() {
        // Must match the registerReceiver in refreshPlayback; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(connectivityReceiver);

        //region Controller
        this.playbackManager.removeListener(this);

        //check if we are retaining config before shutting down background threads
        if (!isChangingConfigurations()) {
            // IO threads keep running across a configuration change, so loads started before a
            // rotation can finish for the new instance.
            Threads.shutdownIo();
        }

        // Stops the seek bar ticking; the next refreshPlayback restarts it from the real player
        // status.
        stopProgressUpdates();
        // Cancels the pending auto-hide first, then closes the dialog; the dismiss listener resets
        // the volume fields.
        if (volumeDialogShowing) {
            cancelVolumeHide();
            dismissVolumeDialog();
        }
        //endregion

        //region Server
        serverManager.removeListener(this);
        //endregion

        //Cancel pending reconnect task if running
        cancelReconnect();

        //remove media route callback
        playbackManager.getMediaRouter().removeCallback(castCallback);

        // shut down playback sources
        playbackManager.shutdown();

        //stop listening for ad display
        adManager.clearListener(this);
        hideAdIntro();
    }


    /**
     * Save activity state.
     *
     * @param outState bundle to save state into
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dropping the adapter before super.onSaveInstanceState keeps the closed details pager's
        // fragments out of the saved state, because the pager view saves its adapter state during
        // that call.
        if (!musicDetailsShowing) {
            //wipe out pager adapter, we're recreting on rotation refresh
            albumsPager.setAdapter(null);
        }
        // Must come after the adapter is cleared and before the custom keys, so the saved bundle
        // holds the view state and the flags together.
        super.onSaveInstanceState(outState);

        // Read back in onRestoreInstanceState to hide the action bar again.
        outState.putBoolean("ACBSHOW", getSupportActionBar().isShowing());
        outState.putBoolean("MusicDetailsShowing", musicDetailsShowing);
        outState.putBoolean("SearchResultsShowing", searchResultsShowing);
        // Restored in onCreate as the baseline for the staleness check.
        outState.putLong("LastMusicLibraryLoad", lastLibraryLoad.getTime());
    }

    /**
     * Marks the activity as retaining its configuration.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records the flag, for pre-Honeycomb isChangingConfigurations; the return value is
        // whatever the superclass supplies.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Check if activity is reconfiguring.
     * {@link #isChangingConfigurations()} is not implemented before Honeycomb,
     * so this is being used to fill in for earlier versions.
     *
     * @return true if the activity is in the process of reconfiguring, false otherwise.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean isChangingConfigurations() {
        // From Honeycomb on the framework knows whether a change is in progress; before that the
        // retain callback's flag stands in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.isChangingConfigurations();
        } else {
            return retainingConfig;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        // Background IO survives a configuration change so work started for the old instance can
        // serve the new one.
        if (!isChangingConfigurations()) {
            //shut down background threads
            Threads.shutdownIo();
        }
        progressUpdater = null;

        // Callbacks tagged "MusicClientActivity" are the playback callbacks from
        // createPlaybackCallback; detaching them keeps finished tasks from touching this destroyed
        // activity's views.
        QueuedTask.detachCallbacks("MusicClientActivity");
        // Cancels any voice search still running, using the same id that playFromSearch's callback
        // reports.
        QueuedTask.cancelQueuedTasks("OnPlayFromSearchTask", true);


        super.onDestroy();

        //unbind billing service if connected
        if (remoteService != null) {

            // Unbinds only when a binder was received and not lost, since remoteService is null
            // otherwise.
            unbindService(serviceConnection);
        }

    }

    /**
     * Looks up every view, sets adapters and click handlers, and configures toolbar, drawer,
     * pagers, panel and footer controls. It reads no playback status; refreshPlayback fills that
     * in later.
     */
    private void initViews(Bundle savedInstanceState) {
        //region Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The spinner in the toolbar chooses which device's library the tabs show.
        navSpinner = (Spinner) findViewById(R.id.spinner_nav);
        // The adapter starts with the manager's current device list; onDeviceCountChanged replaces
        // its items when devices come or go.
        sourceAdapter = new DeviceSpinnerAdapter(this, 1, playbackManager.getDevices());
        //set adapter
        navSpinner.setAdapter(sourceAdapter);
        // The spinner also reports a selection when it is first laid out, so the handler must
        // tolerate re-selecting the current device.
        navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //get selected item
                MediaSourceDevice selected = (MediaSourceDevice) parent.getItemAtPosition(position);
                // setSelectedDevice returns true only for a device that was not already selected,
                // so re-selecting the current one does not reload the tabs.
                if (playbackManager.setSelectedDevice(selected)) {
                    //not currently selected, show music from this device
                    showSource(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });

        // The toolbar becomes the action bar before its title, up and home options are set.
        setSupportActionBar(toolbar);
        // The spinner takes the title's place in the toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //endregion Toolbar

        //region Navigation Drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Filled before the listener is attached so the header shows the right version label at
        // once.
        updateNavHeader();
        navigationView.setNavigationItemSelectedListener(this);

        // The toggle runs pendingDrawerAction after the close animation ends, before the default
        // close handling.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                // Runs the action once and clears it so a later close does not repeat it.
                if(pendingDrawerAction != null) {
                    pendingDrawerAction.run();
                    pendingDrawerAction = null;
                }
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle listens to the drawer so its indicator follows open and close.
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        //endregion Navigation Drawer

        //region Music List Section
        searchResultsPlaceholder = (FrameLayout) this.findViewById(R.id.search_results_placeholder);

        musicListPager = (CustomViewPager) this.findViewById(R.id.pagerMusicList);
        // Keeps two pages alive on each side of the current tab; with five tabs and tab 2
        // selected, tabs 0 to 4 all stay created.
        musicListPager.setOffscreenPageLimit(2);
        //create source adapter
        musicListPager.setAdapter(new SourcePagerAdapter(this.getSupportFragmentManager(), playbackManager.getSelectedDevice()));


        // The tab strip draws one tab per page of musicListPager, titled by getPageTitle.
        slidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        // Each tab uses the tab_music_list layout, with its text in the tab_view view.
        slidingTabs.setCustomTabView(R.layout.tab_music_list, R.id.tab_view);

        // Tab.
        slidingTabs.setViewPager(musicListPager);
        /*
        expand app bar and refresh the page when a tab is selected
         */
        slidingTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Switching tabs expands the app bar so the tab strip is visible, then asks the new
            // tab's cached fragment to refresh.
            @Override
            public void onPageSelected(int position) {
                //set app bar expanded
                AppBarLayout appbarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
                appbarLayout.setExpanded(true);
                MainActivity.this.notifyPageSelected(position);
            }
        });


        //endregion Music List Section

        //region Container Section
        albumsPager = (CustomViewPager) this.findViewById(R.id.pagerAlbums);
        // The details pager stays hidden until showMusicDetails.
        albumsPager.setVisibility(View.GONE);

        shadowView = (ImageView) this.findViewById(R.id.ivShadow);
        shadowView.setVisibility(View.GONE);

        //end region Container Section

        //region SlidingPanel

        //region Song Queue Header
        albumArtView = (ImageView) this.findViewById(R.id.csf_ivAlbum);
        //get width/height for album art request
        albumArtWidth = this.getResources().getDimensionPixelSize(R.dimen.song_footer_albumart_width);
        // Both dimensions come from resources, so they already match the display density.
        albumArtHeight = this.getResources().getDimensionPixelSize(R.dimen.song_footer_albumart_height);

        songTitleView = (TextView) this.findViewById(R.id.csf_songTitle);
        songArtistView = (TextView) this.findViewById(R.id.csf_songArtist);

        // Visible only while controls are disabled waiting for a playback request to finish.
        progressBar = (ProgressBar) this.findViewById(R.id.csf_progressBar);

        // The collapsed and expanded versions of each transport button share one handler, so both
        // panel layouts act the same.
        playButton = (ImageView) this.findViewById(R.id.csf_playBtn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csf_playBtn_OnClick(view);
            }
        });
        expandedPlayButton = (ImageView) findViewById(R.id.csf_playBtn_expanded);
        expandedPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csf_playBtn_OnClick(view);
            }
        });

        pauseButton = (ImageView) this.findViewById(R.id.csf_pauseBtn);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csf_pauseBtn_OnClick(view);
            }
        });
        expandedPauseButton = (ImageView) findViewById(R.id.csf_pauseBtn_expanded);
        expandedPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csf_pauseBtn_OnClick(view);
            }
        });


        nextButton = (ImageView) this.findViewById(R.id.csf_nextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csf_NextBtn_OnClick(view);
            }
        });
        expandedNextButton = (ImageView) findViewById(R.id.csf_nextBtn_expanded);
        expandedNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csf_NextBtn_OnClick(view);
            }
        });

        previousButton = (ImageView) this.findViewById(R.id.csf_previousBtn);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csf_PreviousBtn_OnClick(view);
            }
        });
        expandedPreviousButton = (ImageView) findViewById(R.id.csf_previousBtn_expanded);
        expandedPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csf_PreviousBtn_OnClick(view);
            }
        });

        seekCurrentView = (TextView) this.findViewById(R.id.csf_seekCurrent);
        seekLengthView = (TextView) this.findViewById(R.id.csf_seekLength);
        // Seek bar units are milliseconds: its maximum is the item's duration and progressUpdater
        // adds 500 every 500 ms.
        seekBar = (SeekBar) this.findViewById(R.id.csf_seekBar);
        // The time label follows every progress change, including the progressUpdater ticks.
        // Touching the bar stops the ticks so they do not fight the drag, and releasing it sends
        // one seek with the final position.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekCurrentView.setText(MediaUtils.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                stopProgressUpdates();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Controls are locked while the seek is pending only when isSourceIdle() is true;
                // the callback unlocks them.
                if(playbackManager!=null && playbackManager.isSourceIdle()) {
                    disableControls();
                }
                // Action code 1 marks this as a seek, so a failure restores the seek bar from the
                // real player status and reports a seek-specific message.
                playbackManager.getActiveSource().seekTo(MainActivity.this.seekBar.getProgress(), createPlaybackCallback((byte) 1)).execute();
            }
        });
        //endregion Song Queue Header

        songQueueContainer = (ViewGroup) findViewById(R.id.csf_songQueueContainer);
        // The queue area stays hidden until expandPanel.
        songQueueContainer.setVisibility(View.GONE);

        //region Footer Area
        repeatButton = (ImageView) this.findViewById(R.id.csf_repeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRepeat(view);
            }
        });
        shuffleButton = (ImageView) this.findViewById(R.id.csf_shuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShuffle(view);
            }
        });
        // Despite its name, this button opens the queue overflow menu; onShowOverflowMenuClick
        // accepts only this view.
        clearQueueButton = (ImageView) this.findViewById(R.id.csf_clearQueue);
        clearQueueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowOverflowMenuClick(view);
            }
        });
        //endregion Footer Area

        slidingPanel = (SlidingUpPanelLayout) this.findViewById(R.id.sliding_layout);
        // The anchor point is a fraction of screen height; see computeAnchorPoint.
        slidingPanel.setAnchorPoint(computeAnchorPoint());
        // Only the title area starts a drag of the panel, so taps on the controls are not taken as
        // drags.
        slidingPanel.setDragView(findViewById(R.id.csf_songTitleArea));
        // Any slide hides the swipe hint. DRAGGING is ignored, EXPANDED runs expandPanel, and any
        // other settled state runs collapsePanel, which also removes the queue fragment.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                hideSwipeHint();
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Intermediate drag states would otherwise re-run the layout on every frame of a
                // drag.
                if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    return;
                }

                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    expandPanel();
                } else {
                    collapsePanel();
                }
            }
        });

        //endregion SlidingPanel

        //load song queue hint view
        queueHintView = this.findViewById(R.id.tv_songqueue_hint);
        // The ad intro views are shown by getDelayMs and hidden by hideAdIntro.
        adIntroText = findViewById(R.id.ad_intro_tv);
        adIntroLayout = findViewById(R.id.ad_intro_layout);
    }


        /**
         * Every item closes the drawer and returns true, so the item is always treated as handled.
         */
        @Override
        public boolean onNavigationItemSelected (MenuItem item){
            // final because the dialog click handlers below are anonymous classes.
            final int id = item.getItemId();

            // Sharing is refused while isSourceIdle() is true. Otherwise a running server opens
            // its status screen and a stopped one opens the share setup dialog.
            if (id == R.id.nav_share) {
                //show device share dialog
                if (playbackManager.isSourceIdle()) {
                    //stop casting before sharing
                    new AlertDialog.Builder(this).setMessage(getString(R.string.stop_casting_before_sharing)).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    //check if server is already running
                    if (serverManager != null && serverManager.isRunning()) {
                        // Server already running: the status screen takes the place of a second
                        // share dialog.
                        startActivity(new Intent(this, ServerStatusActivity.class));
                    } else {
                        showDeviceShare();
                    }

                }

            } else if (id == R.id.nav_settings) {
                // Starting the settings screen leaves this activity, and getCachedSetting re-reads
                // once the flag below is set.
                Intent settings = new Intent(this, SettingsActivity.class);
                this.startActivity(settings);
                //clear cached prefs
                reloadSettings = true;

            } else if (id == R.id.nav_equalizer) {
                // Same path as the queue menu's equalizer item.
                openEqualizer();
            } else if (id == R.id.nav_help) {
                // Opens the app's store page only when some activity can handle the view intent;
                // otherwise a notice is shown.
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.dockandshare"));
                if (this.isIntentHandled(browseIntent)) {
                    this.startActivity(browseIntent);
                } else {
                    new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.no_playstore_app_msg)).setCancelable(true).show();

                }
            } else if (id == R.id.nav_send_feedback) {
                // Builds a mailto intent to the feedback address with the app name as subject;
                // without a mail app, the notice repeats the address so it can be copied.
                String emailAddress = getResources().getString(R.string.email_address_value);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

                if (this.isIntentHandled(emailIntent)) {
                    this.startActivity(emailIntent);
                } else {
                    //no email app installed, show notice
                    new AlertDialog.Builder(this).setMessage(getString(R.string.no_email_app_msg, emailAddress)).setCancelable(true).show();
                }
            } else if (id == R.id.nav_go_premium) {
                // Starts a purchase with the billing service as it stands, which may still be null
                // before the binding completes.
                Premium.startPurchase(remoteService, this);
            }

            // Closes the drawer for every item, including those that stay on this screen.
            drawerLayout.closeDrawer(Gravity.START);

            return true;
        }

        /**
         * Uses the system equalizer panel when one exists and the equalizer setting is not off;
         * otherwise it opens the app's own EqualizerActivity.
         */
        private void openEqualizer() {
            if (AudioEffects.hasControlPanel(this) && ! SettingsActivity.isEqualizerOff(MainActivity.this)) {
                //open system equalizer
                AudioEffects.openControlPanel(this);

            } else {
                //open internal equalizer
                startActivity(new Intent(this, EqualizerActivity.class));
            }
        }

        private boolean isIntentHandled(Intent intent) {
            // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
            // what startActivity needs for an implicit intent; an empty list means startActivity
            // would fail.
            List<ResolveInfo> infos = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (infos.size() > 0);
        }

        /**
         * Compute the anchor point of the Sliding panel
         */
        private float computeAnchorPoint() {
            //get height of screen
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            //anchor height in pixels
            float anchorHeight = getResources().getDimensionPixelSize(R.dimen.song_footer_anchored) + 0.5f;

            //calculate percentage of screen represented by anchorHeight
            if (screenHeight > 0) {
                // Example: an anchor dimension of 120 px becomes 120.5 and gives 120.5 / 1920 ≈
                // 0.063 on a 1920 px screen. The 0.15 fallback only applies when the display
                // reports a height of 0.
                return anchorHeight / screenHeight;
            } else {
                return .15f;
            }
        }

        /**
         * Get name for indicated tab
         *
         * @param position int Page number
         * @return Name
         */
        private String getTabTitle(int position) {
            // Each case maps to the same position as SourcePagerAdapter.createFragment. Quantity
            // 10 picks the plural form, which is upper-cased for the tab.
            switch (position) {
                case 0:
                    return getResources().getQuantityString(R.plurals.artist, 10).toUpperCase();
                case 1:
                    return getResources().getQuantityString(R.plurals.album, 10).toUpperCase();
                case 2:
                    return getResources().getQuantityString(R.plurals.song, 10).toUpperCase();
                case 3:
                    return getResources().getQuantityString(R.plurals.playlist, 10).toUpperCase();
                case 4:
                    return getResources().getQuantityString(R.plurals.folder, 10).toUpperCase();

            }
            // Positions outside 0 to 4 get an empty title.
            return "";
        }


        /**
         * Shows the share dialog only if no fragment with its tag exists, after closing any
         * playlist picker. The return value tells whether a new dialog was shown.
         */
        protected boolean showDeviceShare() {
            //dismiss playlist selection dialog if active
            dismissPlaylistDialog();
            boolean showing = false;

            // The tag lookup finds a share dialog that is already shown, even after recreation,
            // and prevents a duplicate.
            Fragment frag = getSupportFragmentManager().findFragmentByTag("DeviceShareFragment");
            if (frag == null) {
                //share dialog not shown yet
                DeviceShareFragment fragment = DeviceShareFragment.newInstance();
                fragment.show(getSupportFragmentManager(), "DeviceShareFragment");
                showing = true;
            }
            return showing;
        }

        //region BrowseFragment Listener
        /**
         * Fires when the user selects a MediaSourceDevice from the device selection list.
         *
         * @param device MediaSourceDevice The device that has been selected
         */
        @Override
        public void onDeviceChanged(MediaSourceDevice device) {

            //cancel previous async tasks
            Threads.shutdownQueuedIo();
            // position is -1 when the device is missing from the spinner. setSelection fires
            // onItemSelected, which reloads only if the device changed, and the showSource call
            // below is skipped when the adapter already holds this source.
            int position = sourceAdapter.getPosition(device);
            if (position >= 0) {
                navSpinner.setSelection(position);
            }

            //check if music details are shown, dismiss if needed
            if (musicDetailsShowing) {
                // The open details belong to the previous device, so they are closed.
                closeMusicDetails(true);
            } else {
                updateMenuState();
            }

            //show music of the selected device
            this.showSource(device);
        }
        //endregion BrowseFragment Listener

        /**
         * Fires when the number of MediaSourceDevices changes
         */
        @Override
        public void onDeviceCountChanged(int delta) {
            //refresh device list of adapter
            this.sourceAdapter.replaceItems(playbackManager.getDevices());

            // Only real changes (a non-zero delta) with storage access granted produce a toast.
            // The count is read after replaceItems; for example, delta 1 with three entries shows
            // "Media source added; 3 now available".
            if (delta != 0 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                this.showToast("Media source " + (delta > 0 ? "added; " : "removed; ") + this.navSpinner.getCount() + " now available");
            }


        }

        //region Playback Callbacks
        /**
         * @param device source to play on, null for the local source
         */
        public void setActivePlaybackSource(DeviceController device) {
            // Switches playback to the given source, or to the local source when null. It carries
            // over the playing item, refreshes search results and updates controls and menus.
            if (device == null) {
                //reset to local playback
                device = playbackManager.getLocalSource();
            }

            //handle local route selection
            if (device.getDeviceType() == 1) {
                playbackManager.getMediaRouter().unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            }


            // The old status is read before switching so the item and position of the previous
            // source can carry over.
            PlayerStatus oldStatus = playbackManager.getActiveSource().getStatus();
            playbackManager.setActiveSource(device);
            MediaSourceItem currentItem = oldStatus.getCurrentMediaItem();

            //continue playing the current item on the new source
            if (currentItem != null && (oldStatus.isPlaying() || oldStatus.isBuffering()) && currentItem.getMediaSource().getDeviceType() != 2) {
                device.playAt((MediaSourceObject) currentItem, oldStatus.getSongPos(), null).execute();
            }

            // Search results are re-run against the new source; open details are closed with them.
            if (searchResultsShowing && searchResultsFragment != null) {
                //refresh search results
                searchResultsFragment.search(searchResultsFragment.getQuery());

                //close music details if showing
                if (musicDetailsShowing) {
                    closeMusicDetails(true);
                }

            }

            // Re-enables the transport buttons and re-evaluates the cast, share and search items
            // for the new source.
            enableControls();

            updateMenuState();
        }

        /**
         * The playback source has encountered an error.
         *
         * @param source DeviceController Source that generated the error.
         * @param error  ErrorInfo Info on the error from the device.
         */
        @Override
        public void onSourceStateChanged(DeviceController source, DeviceController.ErrorInfo error) {
            //check if the source is an active source, if not, ignore it
            if (playbackManager.getActiveSource() != source) {
                // Reports from sources that are no longer active are ignored.
                return;
            }

            //update UI based on source type
            if (source.getDeviceType() == 2) {
                // Sources of device type 2 go through the connection-failure path; all others are
                // handled as cast errors.
                handleConnectionFailure(error);
            } else {
                //handle cast error
                this.handleCastError(error);
            }
        }

        /**
         * A connection to a renderer failed or was lost
         *
         * @param error ErrorInfo Info about the error of interest if available
         */
        private void handleConnectionFailure(DeviceController.ErrorInfo error) {
            // A non-silent error closes any connection dialog, shows a message for codes 1, 2 and
            // 4 (a general one for any other) and falls back to the local source. A silent error
            // keeps the source, re-enables the controls and, unless a dialog is already showing or
            // the code is 5, offers try-again and disconnect buttons.
            if (!error.silent) {
                //remove connecting dialog if showing
                if (this.isConnectionDialogShowing()) {
                    this.connectionDialog.dismiss();
                }
                int errorMsg;
                switch (error.errorCode) {
                    case 1:
                        errorMsg = R.string.connect_unable_to_connect_noroute;
                        break;
                    case 2:
                        errorMsg = R.string.connect_unable_to_connect_refused;
                        break;
                    case 4:
                        errorMsg = R.string.share_nowifi_running;
                        break;
                    default:
                        errorMsg = R.string.connect_unable_to_connect_general;
                        break;
                }

                // Not cancelable; the only button just closes the dialog, and the local fallback
                // follows right away.
                showDialogByResId(R.string.unable_to_connect, errorMsg, R.string.ok, false);

                //select local player
                setActivePlaybackSource((DeviceController) null);
            } else {
                //enable controls
                enableControls();

                //if not already showing
                if (!isConnectionDialogShowing()) {
                    // Code 5 is left without a prompt in the silent case.
                    if (error.errorCode != 5) {
                        //connection problem, prompt user to try reconnecting
                        showDialogByResId(R.string.connect_lost_title, R.string.connect_lost_msg, R.string.try_again, true);

                    }
                }
            }
        }

        /**
         * One Toast object is kept and reused, so repeated messages replace each other instead of
         * queuing.
         */
        public void showToast(final String msg) {
            if (toast == null) {
                toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            } else {
                toast.setText(msg);
            }
            toast.show();
        }

        /**
         * Handle an error reported by a cast source
         *
         * @param error error info of the source
         */
        public void handleCastError(DeviceController.ErrorInfo error) {
            // Acts on the code: 2 tries a Play services resolution for the app launch, then falls
            // back to local; 3 tries a resolution for the connection and otherwise shows Play
            // services' own error dialog; 4 and 5 prompt with a disconnect option; 6 reports and
            // falls back to local. Other codes are ignored.
            boolean handled = true;
            switch (error.errorCode) {
                case 2:
                    // The resolution is tried only when no connection dialog is up and a result
                    // object exists; the local fallback after the block runs either way.
                    if (!isConnectionDialogShowing() && error.applicationConnectionResult != null) {
                        //attempt to resolve launch failure
                        if (error.applicationConnectionResult.getStatus().hasResolution()) {
                            try {
                                error.applicationConnectionResult.getStatus().startResolutionForResult(this, PLAY_SERVICES_RECOVER_REQUEST);
                            } catch (IntentSender.SendIntentException e) {
                                // handled starts true and becomes false only when the resolution
                                // cannot be started or does not exist, which is when the fallback
                                // dialog is shown.
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }

                        if (!handled) {
                            showDialogByResId(R.string.unable_to_launch_media_app_title, R.string.unable_to_launch_media_app_msg, R.string.ok, false);

                        }
                    }
                    // Code 2 always ends on the local source, whether or not a resolution was
                    // started.
                    setActivePlaybackSource((DeviceController) null);
                    break;
                case 3:
                    // Code 3 keeps the current source; it only tries to fix the connection.
                    if (!isConnectionDialogShowing() && error.connectionResult != null) {
                        //launch intent to fix error
                        if (error.connectionResult.hasResolution()) {
                            try {
                                error.connectionResult.startResolutionForResult(this, PLAY_SERVICES_RECOVER_REQUEST);
                            } catch (IntentSender.SendIntentException e) {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (!handled) {
                            // Play services supplies a dialog that fits the error code when no
                            // resolution could be started.
                            GooglePlayServicesUtil.getErrorDialog(error.connectionResult.getErrorCode(), this, PLAY_SERVICES_RECOVER_REQUEST).show();
                        }

                    }
                    break;
                case 4:
                    if (!isConnectionDialogShowing()) {
                        //media app has shut down, tell user
                        showDialogByResId(R.string.cast_media_app_shutdown_title, R.string.cast_media_app_shutdown_msg, R.string.ok, true);
                    }
                    break;
                case 5:
                    if (!isConnectionDialogShowing()) {
                        //let user know that the cast device was not able to connect
                        showDialogByResId(R.string.cast_unable_to_connect_title, R.string.cast_unable_to_connect_msg, R.string.try_again, true);
                    }
                    break;
                case 6:
                    if (!isConnectionDialogShowing()) {
                        showDialogByResId(R.string.cast_unkown_error_title, R.string.cast_unkown_error_msg, R.string.ok, false);
                    }
                    // Code 6 always falls back to local, even when another dialog kept this one
                    // from showing.
                    setActivePlaybackSource((DeviceController) null);
                    break;
                default:
                    //do nothing
            }

        }

        /**
         * A playback problem occurred for an item
         *
         * @param item       MediaSourceItem Item affected by the issue
         * @param reasonCode int Reason reported by the source
         */
        @Override
        public void onItemChanged(DeviceController source, MediaSourceItem item, int reasonCode) {
            //check if item is null
            if (item == null) {
                // A report without an item has nothing to name, so it is dropped.
                return;

            }
            //check if the source is an active source, if not, ignore it
            if (playbackManager.getActiveSource() != source || isConnectionDialogShowing()) {
                // Reports from inactive sources, or arriving while a connection dialog is up, are
                // dropped so dialogs do not stack.
                return;
            }

            //show error notice
            String title = item.getTitle();
            // The item's title heads the dialog, with a generic playback error title when there is
            // none; the text comes from the source for the reason code.
            this.showDialog((title == null ? getString(R.string.playback_error) : title), source.getPlaybackErrorMessage(item, reasonCode), R.string.ok, false);
        }
        //endregion

        private boolean isConnectionDialogShowing() {
            // False both before any dialog was made and after the last one closed.
            return (connectionDialog != null && connectionDialog.isShowing());
        }

        /**
         * Resolves the title resource, then the message resource, ending in showDialog.
         */
        private void showDialogByResId(int titleResId, int msgResId, int btnTextResId, boolean showDisconnect) {
            showDialogWithTitleRes(getString(titleResId), msgResId, btnTextResId, showDisconnect);
        }

        private void showDialogWithTitleRes(String title, int msgResId, int btnTextResId, boolean showDisconnect) {
            showDialog(title, getString(msgResId), btnTextResId, showDisconnect);
        }

        /**
         * Every dialog built here replaces connectionDialog, so isConnectionDialogShowing covers
         * it. It cannot be cancelled by back or an outside tap; the positive button only closes
         * it, and with showDisconnect a second button also switches back to local playback.
         */
        private void showDialog(String title, String msg, int btnTextResId, boolean showDisconnect) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setCancelable(false).setMessage(msg).setPositiveButton(getString(btnTextResId), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // just dismiss dialog
                    dialog.dismiss();
                }
            });
            if (showDisconnect) {
                builder.setNegativeButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setActivePlaybackSource((DeviceController) null);
                        dialog.dismiss();
                    }
                });
            }
            // Any earlier dialog reference is overwritten without being closed.
            this.connectionDialog = builder.create();
            this.connectionDialog.show();
        }

        /**
         * Show the playlist selection fragment (DialogFragment)
         */
        @Override
        public void showPlaylistSelection() {
            // Playlist editing is offered only for devices that support playlists. An existing
            // picker found by its tag is reused, otherwise a new one is made for the selected
            // device.
            if (playbackManager.getSelectedDevice().supportsPlaylists()) {
                SelectPlaylistFragment dialog = (SelectPlaylistFragment) getSupportFragmentManager().findFragmentByTag("PlayListSelection");
                if (dialog == null) {
                    dialog = SelectPlaylistFragment.newInstance(playbackManager.getSelectedDevice());
                }
                dialog.show(getSupportFragmentManager(), "PlayListSelection");
            } else {
                //playlist editing not supported by this source
                new AlertDialog.Builder(this).setTitle(getString(R.string.playlist_change_disabled_title)).setCancelable(false).setMessage(R.string.playlist_change_disabled_msg).setPositiveButton(this.appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }

        public void dismissPlaylistDialog() {
            SelectPlaylistFragment fragment = (SelectPlaylistFragment) getSupportFragmentManager().findFragmentByTag("PlayListSelection");
            if (fragment != null) {
                fragment.dismiss();
            }
        }

        /**
         * Forward to the current fragment
         */
        @Override
        public void onPrimaryAction(String src) {
            // Forwards the action to the fragment getCurrentFragment returns, when it implements
            // DragDropCallback; otherwise the action is dropped.
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof DragDropCallback) {
                ((DragDropCallback) fragment).handlePrimaryAction(src);
            }
        }

        /**
         * Forward to the current fragment
         */
        @Override
        public void onSecondaryAction(String src) {
            // Same forwarding as onPrimaryAction, for the secondary action.
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof DragDropCallback) {
                ((DragDropCallback) fragment).handleSecondaryAction(src);
            }
        }

        /**
         * Picks the fragment in front: the details page when details show, else the search
         * results, else the cached fragment of the current tab. It may return null when that page
         * has no cached fragment.
         */
        private Fragment getCurrentFragment() {
            Fragment fragment;
            if(musicDetailsShowing) {
                // The details pager's current page is normally page 1, the container's page.
                int page = albumsPager.getCurrentItem();
                fragment = ((ContainerPagerAdapter) albumsPager.getAdapter()).getCachedFragment(page);
            } else if(searchResultsShowing) {
                fragment = searchResultsFragment;
            } else {
                //musicList pager
                int page = getCurrentTabIndex();

                // getCurrentTabIndex returns 0 when the tab pager is missing.
                fragment = ((SourcePagerAdapter) this.musicListPager.getAdapter()).getCachedFragment(page);
            }
            return fragment;

        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 2610 is acted on: its result goes to Premium and the drawer header
            // is refreshed to show the new purchase state.
            if(requestCode == 2610) {
                Premium.handlePurchaseResult(resultCode, data);
                updateNavHeader();

            }
        }

        @Override
        public boolean handleBackPressed() {
            // Open details close first; otherwise BaseActivity decides.
            if(musicDetailsShowing) {
                closeMusicDetails(true);
                return true;
            }
            return super.handleBackPressed();
        }

        @Override
        public void clearSearchFocus() {
            // Dropping focus also hides the soft keyboard that the search view opened.
            if(searchView != null && searchView.hasFocus()) {
                searchView.clearFocus();
            }
        }

        /**
         * The search item collapsed: the search view gives up its focus, and with it the keyboard.
         */
        private void onSearchCollapsed() {
            // The collapse listener calls this after it has hidden the results pane.
            clearSearchFocus();
        }

        /**
         * Reloads only when the source differs from the one the tabs already show.
         */
        private void showSource(MediaSourceDevice source) {
            showSource(source, false);
        }

        /**
         * Points the tab adapter at the source and rebuilds its pages when the source changed or
         * reload is true; otherwise nothing happens, not even an update of lastLibraryLoad.
         */
        private void showSource(MediaSourceDevice source, boolean reload) {
            if (musicListPager != null) {
                final SourcePagerAdapter adapter = (SourcePagerAdapter) musicListPager.getAdapter();
                // A missing adapter skips everything, including the timestamp update.
                if (adapter != null && (adapter.getSelectedSource() != source || reload)) {
                    //clear selection of current fragment, if any
                    Fragment frag = getCurrentFragment();
                    if (frag != null && frag instanceof DragDropCallback) {
                        ((DragDropCallback) frag).clearSelection();
                    }
                    // Only stores the source; the pages change when the posted
                    // notifyDataSetChanged runs.
                    adapter.setSelectedSource(source);
                    //trigger fragment refresh
                    musicListPager.post(new Runnable() {
                        @Override
                        public void run(){
                            // The adapter reports POSITION_NONE for every page, so this call
                            // rebuilds all five tabs for the new source. Posting runs it on a
                            // later pass of the main loop instead of inside the calling callback.
                            adapter.notifyDataSetChanged();
                        }
                    });

                    //update last load time
                    lastLibraryLoad = new Date();

                }
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Clearing first means a re-inflated menu never doubles its items when the menu is
            // rebuilt.
            menu.clear();
            getMenuInflater().inflate(R.menu.activity_music_client, menu);

            //initialize media route button
            mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
            // Set the MediaRouteActionProvider
            mediaRouteProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
            // With the selector set, the route button lists only remote playback routes.
            mediaRouteProvider.setRouteSelector(mediaRouteSelector);

            shareMenuItem = menu.findItem(R.id.menu_share_device);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search is only wired when the menu contains a search item.
            if (searchMenuItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                // load search manager
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

                //Associate searchable configuration with the SearchView
                try {
                    // Any failure while reading the searchable configuration is logged, and the
                    // search view is still set up without it.
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                } catch (Exception e) {
                    ErrorReporter.logException(e);

                }
                searchView.setIconifiedByDefault(true);
                // Keeps the keyboard from offering its own word suggestions while typing a query.
                searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        // Returning false lets the search view handle focus movement over
                        // suggestions as usual.
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int itemPosition) {
                        // A tapped suggestion is put into the field and submitted straight away,
                        // through the submit handler below.
                        String query = getSuggestionText(itemPosition);
                        searchView.setQuery(query, true);
                        return true;
                    }

                    private String getSuggestionText(int position) {
                        // The suggestions adapter's item is a Cursor row; SUGGEST_COLUMN_TEXT_1
                        // holds the suggestion's main text.
                        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                        int indexColumnSuggestion = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                        return cursor.getString(indexColumnSuggestion);
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submits are handled only when wiring is done and the results pane is
                        // open. Returning false otherwise leaves the submit to the search view's
                        // default handling.
                        if(searchMenuReady && searchResultsShowing) {
                            searchResultsFragment.search(query);
                            clearSearchFocus();
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Results are not updated while typing; only submits search.
                        return false;
                    }
                });

                // Add Expand/Collapse listener
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        //hide search results if showing
                        if (!musicDetailsShowing && searchResultsShowing) {
                            // Collapsing the search item closes the results, except while details
                            // are showing on top.
                            hideSearchResults();
                        }

                        onSearchCollapsed();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding the search item opens the results pane if it is not already
                        // open.
                        if (!searchResultsShowing) {
                            //show searchResultsFragment
                            showSearchResults();
                        }
                        return true;// True to expand
                    }
                });

                // From here on, submits reach the results fragment.
                searchMenuReady = true;

            }

            // The new menu items get the current state at once.
            updateMenuState();
            return true;
        }

        /**
         * Recomputes the visibility and enabled state of the route, share and search items, then
         * the drawer lock. Items not yet created (null before the menu exists) are skipped.
         */
        private void updateMenuState() {
            boolean wifiConnected = WifiUtils.isWifiConnected(this);


            if(mediaRouteMenuItem!=null) {
                //Disable cast button if share server running or we're browsing search results or we're not connected on Wifi
                boolean enabled = (!isServerRunning() && !searchResultsShowing && (playbackManager.isSourceIdle() || wifiConnected));
                mediaRouteMenuItem.setEnabled(enabled);
                mediaRouteMenuItem.setVisible(enabled);

            }
            if(shareMenuItem != null) {
                //disable share menu if casting or search results showing or no network to share on
                boolean enabled = (!playbackManager.isSourceIdle() && !searchResultsShowing && (isServerRunning() || wifiConnected || WifiUtils.isWifiApEnabled(this)));

                shareMenuItem.setIcon(isServerRunning()?R.drawable.ic_share_on: R.drawable.ic_share_off);
                shareMenuItem.setEnabled(enabled);
                shareMenuItem.setVisible(enabled);

            }
            if (searchMenuItem != null) {
                //ignore query submits while updating
                searchMenuReady = false;
                // Search is offered only for devices that support playlists.
                boolean search = playbackManager.getSelectedDevice().supportsPlaylists();
                //collapse search menu if searching unsupported source
                if (!search && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                    // Collapsing fires the collapse listener, which hides the results and clears
                    // searchResultsShowing, so the re-expand below does not run for this device.
                    MenuItemCompat.collapseActionView(searchMenuItem);
                }
                searchMenuItem.setEnabled(search);
                searchMenuItem.setVisible(search);
                //re-expand and load query
                if (search && searchResultsShowing && !MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                    // After the menu is rebuilt the item starts collapsed while results are still
                    // open, so it is expanded again and the fragment's query is put back without
                    // submitting it.
                    MenuItemCompat.expandActionView(searchMenuItem);
                    if (searchResultsFragment != null && searchView != null) {
                        //reload query into search view and clear focus if query isn't null
                        String query = searchResultsFragment.getQuery();
                        searchView.setQuery(query, false);
                        // Focus is dropped only when a query was restored, so an empty field keeps
                        // the keyboard up for typing.
                        if (query != null) {
                            clearSearchFocus();
                        }
                    }
                }
                searchMenuReady = true;
            }

            // The drawer lock depends on the same flags, so it is recomputed with every menu
            // update.
            updateDrawerLock();
        }

        /**
         * Locked closed while details or search results show, the panel is expanded or a fragment
         * has locked paging; unlocked only when none of these hold.
         */
        private void updateDrawerLock() {
            if(musicDetailsShowing || searchResultsShowing || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || drawerLockedByPanel) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            // Pass the event to ActionBarDrawerToggle, if it returns
            // true, then it has handled the app icon touch event
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }

            int id = item.getItemId();

            if (id == R.id.menu_share_device) {

                // Same choice as the drawer's share item: status screen if the server runs, setup
                // dialog if not.
                if (isServerRunning()) {
                    startActivity(new Intent(MainActivity.this, ServerStatusActivity.class));
                } else {
                    showDeviceShare();
                }
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onKeyDown ( int keyCode, android.view.KeyEvent event){
            // Volume keys drive the in-app volume dialog only when isSourceIdle() is true below
            // Lollipop; otherwise the system handles them.
            if (playbackManager.isSourceIdle() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        // The dialog is shown first so volumeSeekBar exists before it is stepped;
                        // a call while already showing returns without changes.
                        showVolumeDialog();

                        //increase volume
                        volumeSeekBar.incrementProgressBy(+1);
                        // Consuming the key stops the system volume panel from also reacting.
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        showVolumeDialog();

                        //decrease volume
                        volumeSeekBar.incrementProgressBy(-1);
                        return true;
                }

            }
            return super.onKeyDown(keyCode, event);
        }


        /**
         * Key release sends the stepped value to the player once per press, not on every
         * auto-repeat of the key.
         */
        @Override
        public boolean onKeyUp ( int keyCode, android.view.KeyEvent event){
            //check if volume dialog is showing
            if (playbackManager.isSourceIdle() && volumeDialogShowing && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                //send new value to player
                setVolume(volumeSeekBar.getProgress());
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        /**
         * Show volume control dialog
         */
        public void showVolumeDialog () {

            // A second call while the dialog is open does nothing, so key repeats do not stack
            // dialogs.
            if (volumeDialogShowing) {
                return;
            }
            if (volumeHandler == null) {
                volumeHandler = new Handler(getMainLooper());
            }

            //inflate dialog
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.volume_control, (ViewGroup) findViewById(R.id.volume_dialog_root_element));
            // The NoTitleDialog style shows the dialog without a title bar.
            volumeDialog = new Dialog(this, R.style.NoTitleDialog);
            volumeDialog.setContentView(layout);

            volumeDialog.setCanceledOnTouchOutside(true);
            volumeDialog.setCancelable(true);
            // Every way of closing it (timer, outside tap, back) runs this, which resets the
            // showing flag, cancels the timer and drops the references.
            volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    volumeDialogShowing = false;
                    cancelVolumeHide();
                    volumeSeekBar = null;
                    volumeDialog.setOnKeyListener(null);
                    volumeDialog = null;
                }
            });

            // While the dialog has focus it receives the volume keys instead of the activity, so
            // they are passed on to the activity's own key handlers.
            volumeDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        return onKeyDown(keyCode, event);
                    } else if(event.getAction() == KeyEvent.ACTION_UP) {
                        return onKeyUp(keyCode, event);
                    }
                    return false;
                }
            });
            //update title string
            ((TextView) layout.findViewById(R.id.tvVolumeControl)).setText(getResources().getString(R.string.volume_on_device, playbackManager.getActiveSource().getName()));

            //get seekbar and initialize
            volumeSeekBar = (SeekBar) layout.findViewById(R.id.volume_dialog_sbControl);

            //set maximum and current progress and callback
            volumeSeekBar.setMax(30);
            // The bar runs from 0 to 30 and starts at the controller's current volume; setVolume
            // receives values on the same scale.
            volumeSeekBar.setProgress(MediaPlaybackController.getInstance().getCurrentVolume());
            // Each change restarts the hide timer, so the dialog closes 5 s after the last change;
            // releasing a drag sends the value.
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //restart hide timer
                    scheduleVolumeHide();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    setVolume(volumeSeekBar.getProgress());
                }
            });
            // The flag is set after show, so a show that throws leaves it false.
            volumeDialog.show();

            volumeDialogShowing = true;

            //schedule callback to dismiss
            scheduleVolumeHide();
        }

        /**
         * Closing goes through the dismiss listener, which resets the dialog's state.
         */
        private void dismissVolumeDialog () {
            if (volumeDialog != null) {
                volumeDialog.dismiss();
            }
        }

        /**
         * Created once and reused, because removeCallbacks only removes the same Runnable object
         * that was posted.
         */
        private Runnable getHideVolumeRunnable () {
            if (hideVolumeRunnable == null) {
                hideVolumeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        //hide dialog
                        dismissVolumeDialog();
                    }
                };
            }
            return hideVolumeRunnable;
        }

        /**
         * Schedule a runnable to dismiss the volume control dialog
         */
        private void scheduleVolumeHide () {
            // Cancelling first turns each call into a restart of the 5000 ms timer instead of an
            // extra one.
            cancelVolumeHide();
            if (volumeHandler != null) {
                //schedule task to hide volume dialog after 5 seconds
                volumeHandler.postDelayed(getHideVolumeRunnable(), 5000);
            }
        }

        /**
         * Cancel pending volume hide operation
         */
        private void cancelVolumeHide () {
            if (volumeHandler != null) {
                //cancel hide task
                volumeHandler.removeCallbacks(getHideVolumeRunnable());
            }
        }

        private void setVolume ( int vol){
            // Nothing is sent when the value equals the controller's current volume.
            if (MediaPlaybackController.getInstance().getCurrentVolume() != vol) {
                playbackManager.getActiveSource().setVolume(vol, null).execute();
            }

        }

        /**
         * @param action 1 seek, 2 pause, 3 play, 4 next, 5 previous
         */
        private QueuedTask.ResponseCallback createPlaybackCallback (final byte action){
            // On completion the controls are re-enabled whatever the outcome. On failure the
            // message is the exception's text for ERROR_USER_MSG, or otherwise the action name
            // with "timed out" or "failed (Error=N)", for example "Your pause request failed
            // (Error=7)". ERROR_EMPTY_RESOURCE failures show no toast.
            return new QueuedTask.ResponseCallback() {
                @Override
                public void onComplete(ServerResponse response) {
                    enableControls();

                    if (!response.success()) {
                        //restore from actual state
                        if (action == 1) {
                            // After a failed seek the bar jumps back to the position the player
                            // reports.
                            onPlayerStatusChanged(playbackManager.getActiveSource().getStatus(), false, true, false);
                        }

                        //show failure reason
                        String msg = null;
                        // User-facing errors carry their own text in the exception.
                        if(response.getErrorInfo().errorCode == ServerResponse.ErrorInfo.ERROR_USER_MSG) {
                            msg = response.getErrorInfo().exception.getMessage();
                        } else {
                            String reason;
                            if (response.timedOut()) {
                                reason = "timed out";
                            } else {
                                reason = "failed (Error=" + response.getErrorInfo().errorCode + ")";
                            }

                            switch (action) {
                                // Devices of type 4 that reject the seek with the UPnP
                                // seek-mode-not-supported code get a fixed message; other seek
                                // failures use the general wording.
                                case 1:
                                    //renderer doesn't support seeking
                                    if(playbackManager.getActiveSource().getDeviceType() == 4 && response.getErrorInfo().errorCode == AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED.getCode()) {
                                        msg = "Seek is not supported on this renderer";
                                    } else {
                                        msg = "Your seek request " + reason;
                                    }

                                    break;
                                case 2:
                                    msg = "Your pause request " + reason;
                                    break;
                                case 3:
                                    msg = "Your play request " + reason;
                                    break;
                                case 4:
                                    msg = "Your play next request " + reason;
                                    break;
                                case 5:
                                    msg = "Your play previous request " + reason;
                                    break;
                            }
                        }

                        // Action codes outside 1 to 5 leave msg null, so no toast is shown for
                        // them.
                        if(msg != null && response.getErrorInfo().errorCode != ServerResponse.ErrorInfo.ERROR_EMPTY_RESOURCE) {
                            showToast(msg);
                        }
                    }
                }

                @Override
                public String getSourceId() {
                    // onDestroy detaches callbacks with this id, so callbacks that finish later
                    // cannot reach this activity's views.
                    return "MusicClientActivity";
                }
            };
        }

        //Image Button Callbacks
        public void csf_pauseBtn_OnClick (View view){
            // Controls lock only when isSourceIdle() is true; the callback unlocks them on
            // completion.
            if (playbackManager.isSourceIdle()) {
                disableControls();
            }
            playbackManager.getActiveSource().pause(createPlaybackCallback((byte) 2)).execute();
        }


        public void csf_playBtn_OnClick (View view){
            // Play resumes the current item at its reported position; with no current item,
            // nothing is sent.
            PlayerStatus status = playbackManager.getActiveSource().getStatus();
            if (status.getCurrentMediaItem() != null) {
                if (playbackManager.isSourceIdle()) {
                    disableControls();
                }
                playbackManager.getActiveSource().playAt((MediaSourceObject) status.getCurrentMediaItem(), status.getSongPos(), createPlaybackCallback((byte) 3)).execute();
            }
        }

        public void csf_NextBtn_OnClick (View view){
            // The controls lock the same way as for pause; action code 4 labels failures as "play
            // next".
            if (playbackManager.isSourceIdle()) {
                disableControls();
            }
            playbackManager.getActiveSource().playNext(createPlaybackCallback((byte) 4), false).execute();
        }

        public void csf_PreviousBtn_OnClick (View view){
            // Action code 5 labels failures as "play previous".
            if (playbackManager.isSourceIdle()) {
                disableControls();
            }
            playbackManager.getActiveSource().playPrevious(createPlaybackCallback((byte) 5)).execute();
        }

        public void clearQueue (View view){
            //get song queue fragment, if found, forward the action
            SongQueueFragment songQueue = (SongQueueFragment) getSupportFragmentManager().findFragmentByTag("SongQueue");
            // The SongQueue fragment exists only while the panel is expanded (expandPanel adds it,
            // collapsePanel removes it), so this does nothing while collapsed.
            if (songQueue != null) {
                songQueue.onClearClick(view);
            }
        }

        public void toggleShuffle (View view){
            //get song queue fragment, if found, forward the action
            SongQueueFragment songQueue = (SongQueueFragment) getSupportFragmentManager().findFragmentByTag("SongQueue");
            // Forwarded to the queue fragment, and likewise ignored while the panel is collapsed.
            if (songQueue != null) {
                songQueue.onShuffleClick(view);
            }
        }

        public void toggleRepeat (View view){
            //get song queue fragment, if found, forward the action
            SongQueueFragment songQueue = (SongQueueFragment) getSupportFragmentManager().findFragmentByTag("SongQueue");
            // Forwarded to the queue fragment, and likewise ignored while the panel is collapsed.
            if (songQueue != null) {
                songQueue.onRepeatClick(view);
            }
        }

        //endregion Image Button Callbacks

        @Override
        public void disableControls () {
            // Shows the busy indicator and dims and disables every transport, queue and seek
            // control, collapsed and expanded alike; enableControls undoes each step.
            progressBar.setVisibility(View.VISIBLE);
            setButtonEnabled(this.playButton, false);
            setButtonEnabled(this.pauseButton, false);
            setButtonEnabled(this.nextButton, false);
            setButtonEnabled(this.previousButton, false);
            setButtonEnabled(this.expandedPlayButton, false);
            setButtonEnabled(this.expandedPauseButton, false);
            setButtonEnabled(this.expandedNextButton, false);
            setButtonEnabled(this.expandedPreviousButton, false);
            setButtonEnabled(this.repeatButton, false);
            setButtonEnabled(this.shuffleButton, false);
            setButtonEnabled(this.clearQueueButton, false);
            this.seekBar.setEnabled(false);
        }

        @Override
        public void enableControls() {
            // Exact inverse of disableControls; it runs after each playback request completes and
            // when a source changes.
            progressBar.setVisibility(View.GONE);
            setButtonEnabled(this.playButton, true);
            setButtonEnabled(this.pauseButton, true);
            setButtonEnabled(this.nextButton, true);
            setButtonEnabled(this.previousButton, true);
            setButtonEnabled(this.expandedPlayButton, true);
            setButtonEnabled(this.expandedPauseButton, true);
            setButtonEnabled(this.expandedNextButton, true);
            setButtonEnabled(this.expandedPreviousButton, true);
            setButtonEnabled(this.repeatButton, true);
            setButtonEnabled(this.shuffleButton, true);
            setButtonEnabled(this.clearQueueButton, true);
            this.seekBar.setEnabled(true);
        }

        @SuppressLint("NewApi")
        private void setButtonEnabled(ImageView button, boolean enabled){
            // Disabling stops clicks; the alpha below shows the state.
            button.setEnabled(enabled);

            // From Honeycomb on, View.setAlpha takes a float; earlier, ImageView.setAlpha takes 0
            // to 255, so 0.3 becomes (int) 76.5 = 76.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                button.setAlpha(enabled ? 1.0f : 0.3f);
            } else {
                button.setAlpha((int) (255 * (enabled ? 1.0f : 0.3f)));
            }
        }

        @Override
        public void updateRepeatShuffleIcons(boolean shuffle, boolean repeat){
            // Uses the active icon variants to show repeat and shuffle that are switched on.
            this.repeatButton.setImageResource((repeat ? R.drawable.ic_repeat_active : R.drawable.ic_repeat));
            this.shuffleButton.setImageResource((shuffle ? R.drawable.ic_shuffle_active : R.drawable.ic_shuffle));
        }

        @Override
        public void onPlayerStatusChanged(PlayerStatus status, boolean songChanged, boolean resetControls, boolean queueChanged){

            // Returns early if the manager is missing.
            if (playbackManager == null) {
                return;
            }

            //region handle song change event
            final int songPos = status.getSongPos();
            // The panel follows the current item: with none it is hidden, and when one appears a
            // hidden panel is shown collapsed, with its controls enabled.
            final MediaSourceItem currentSong = status.getCurrentMediaItem();

            if (currentSong == null) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            } else {
                if(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    enableControls();
                    //un-hide panel
                    this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }

            //update header
            if (songChanged) {
                // Title and subtitle change only on a song change; setSelected(true) lets marquee
                // text scroll, which TextViews only do while selected.
                songTitleView.setText(currentSong == null ? null: currentSong.getTitle());
                songTitleView.setSelected(true);
                songArtistView.setText(currentSong == null ? null: currentSong.getSubTitle());
                songArtistView.setSelected(true);
            }

            //handle play/pause state change
            pauseButton.setVisibility(status.isActiveState() ? View.VISIBLE : View.GONE);
            // The expanded buttons use INVISIBLE rather than GONE so the expanded controls keep
            // their places while play and pause swap.
            expandedPauseButton.setVisibility(status.isActiveState() ? View.VISIBLE : View.INVISIBLE);
            playButton.setVisibility(!status.isActiveState() ? View.VISIBLE : View.GONE);
            expandedPlayButton.setVisibility(status.isActiveState() ? View.INVISIBLE : View.VISIBLE);

            // The duration is asked for the active renderer's resource of the item; 0, or no item,
            // hides the seek bar and clears both time labels.
            final long songDuration = currentSong == null ? 0 : currentSong.getResourceInfoForRenderer(playbackManager.getActiveSource()).getDuration();
            if(currentSong != null && songDuration!=0) {
                //item has valid duration, handle timing info update
                seekBar.setMax((int) songDuration);
                seekBar.setProgress(songPos);
                //update timing info
                seekLengthView.setText(MediaUtils.formatDuration(songDuration));
                // While buffering, the current time label shows a loading text instead of the
                // position.
                if (status.isBuffering()) {
                    seekCurrentView.setText(R.string.loading);
                } else {
                    seekCurrentView.setText(MediaUtils.formatDuration(songPos));
                }
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setEnabled(true);


            } else {

                this.seekBar.setVisibility(View.INVISIBLE);
                this.seekCurrentView.setText("");
                this.seekLengthView.setText("");

            }

            // Ticks run only while playing with a visible seek bar; any other status stops them.
            if (status.isPlaying() && seekBar.getVisibility() == View.VISIBLE) {
                //advance progress while playing

                startProgressUpdates();

            } else {
                stopProgressUpdates();

            }


            // New album art is requested only on song changes; with no item the image is cleared.
            if(songChanged) {
                if (currentSong == null) {
                    albumArtView.setImageDrawable(null);

                } else {
                    new ImageRequest.Builder(albumArtView, currentSong).setSize(albumArtWidth, albumArtHeight).execute();
                }
            }
            //endregion handle song change event

            if(songChanged || queueChanged) {
                //update each visible fragment
                ArrayList<DragDropCallback> frags = this.getVisibleFragments();
                // Fragments from getVisibleFragments get the new status whenever the song or the
                // queue changed.
                for(DragDropCallback cb : frags) {
                    cb.updateStatus(status);
                }
            }

            //only show swipe hint on track change and if SlidingPanel on collapsed
            if(songChanged && currentSong != null && slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED && slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED && !SettingsActivity.isPlayQueueRevealed(this)) {
                // The hint appears on a song change while the panel is neither anchored nor
                // expanded, and only until the queue has been revealed once.
                showSwipeHint();
            }
        }

        /**
         * Shows the hint, then fades it out over 500 ms after a 2000 ms delay and hides it once
         * the fade ends.
         */
        private void showSwipeHint() {
            if(queueHintView!=null) {

                // Clearing the running animation first restarts the fade from full opacity when
                // songs change quickly.
                queueHintView.clearAnimation();
                queueHintView.removeCallbacks(null);
                queueHintView.setVisibility(View.VISIBLE);
                AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setStartOffset(2000);
                fadeOut.setDuration(500);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        queueHintView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                queueHintView.startAnimation(fadeOut);

            }
        }

        /**
         * Ends any fade and hides the hint at once; called on every panel slide.
         */
        private void hideSwipeHint() {
            if(queueHintView!=null) {
                queueHintView.clearAnimation();
                queueHintView.setVisibility(View.GONE);
            }
        }

        /**
         * Get a list of all attached DragDropCallback fragments
         * @return ArrayList of DragDropCallback objects
         */
        private ArrayList<DragDropCallback> getVisibleFragments() {
            // Gathers the details page when shown, the search fragment when shown, every cached
            // tab fragment (off-screen ones included) and the queue fragment when present. A
            // fragment is listed once per place it appears.
            ArrayList<DragDropCallback> ret = new ArrayList<>();
            if(musicDetailsShowing) {
                //get visible pager fragment
                Fragment visible = ((ContainerPagerAdapter) albumsPager.getAdapter()).getCachedFragment(albumsPager.getCurrentItem());
                if(visible!=null && visible instanceof DragDropCallback) {
                    ret.add((DragDropCallback) visible);
                }
            }

            //get search fragment if showing
            if(searchResultsShowing && searchResultsFragment!=null && searchResultsFragment instanceof DragDropCallback) {
                ret.add(searchResultsFragment);
            }

            //get all attached browse fragments
            SourcePagerAdapter pagerAdapter = (SourcePagerAdapter) musicListPager.getAdapter();
            int tabCount = pagerAdapter.getCount();
            for(int i = 0; i< tabCount; i++) {
                Fragment browseFrag = pagerAdapter.getCachedFragment(i);
                if(browseFrag!=null && browseFrag instanceof DragDropCallback) {
                    ret.add((DragDropCallback) browseFrag);
                }
            }

            //get visible song queue fragment, if any
            SongQueueFragment sqFragment = (SongQueueFragment) getSupportFragmentManager().findFragmentByTag("SongQueue");
            if(sqFragment!=null) {
                ret.add(sqFragment);
            }

            return ret;
        }

        /**
         * Advances the seek bar by 500 ms every 500 ms, clamped to the maximum. Example: max
         * 180000 and progress 179800 gives 180300, clamped to 180000, which stops the updates.
         */
        private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                // 500 ms steps match the 500 ms repost delay below.
                int incrementedProgress = seekBar.getProgress() + 500;
                seekBar.setProgress((incrementedProgress > seekBar.getMax() ? seekBar.getMax() : incrementedProgress));

                //progress reached max progress, stop updating progress
                if (seekBar.getMax() == seekBar.getProgress()) {
                    stopProgressUpdates();
                } else {
                    seekBar.postDelayed(progressUpdater, 500);
                }
            }
        };
        /**
         * Guards against a second chain of ticks: without it, each status event would post another
         * chain and the bar would advance too fast.
         */
        boolean progressRunning = false;

        /**
         * removeCallbacks also drops a tick already queued, so no stray tick follows.
         */
        private void stopProgressUpdates () {
            if (progressRunning) {
                seekBar.removeCallbacks(progressUpdater);
                progressRunning = false;
            }
        }

        /**
         * The first tick runs on the next pass of the main loop, then reposts itself.
         */
        private void startProgressUpdates () {
            if (!progressRunning) {
                seekBar.post(progressUpdater);
                progressRunning = true;
            }
        }

        /**
         * Lays the panel out for the queue view: marks the queue as revealed, adds the SongQueue
         * fragment if missing, moves the seek bar and its labels to the bottom of the control
         * area, hides the collapsed media buttons and shows the queue menu button. It uses view
         * heights, so it needs a measured layout.
         */
        public void expandPanel () {
            // Once set, onPlayerStatusChanged stops showing the swipe hint.
            SettingsActivity.setPlayQueueRevealed(MainActivity.this, true);

            updateDrawerLock();
            songQueueContainer.setVisibility(View.VISIBLE);

            // The tag lookup keeps repeated expansions, including the replay after recreation,
            // from adding a second queue fragment.
            if (getSupportFragmentManager().findFragmentByTag("SongQueue") == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.songQueueFragmentHolder, SongQueueFragment.newInstance(),
                        "SongQueue");
                transaction.commit();
            }

            //align seekbar to bottom of anchor area
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The seek bar's centre sits on the control area's top edge. Example: 96 px area and
            // 32 px bar give a bottom margin of 96 - 16 = 80 px.
            rlParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.songqueue_music_control_height) - seekBar.getHeight() / 2);
            this.seekBar.setLayoutParams(rlParams);
            seekBar.setPadding(0, 0, 0, 0);

            //move song duration labels to same row as seekbar
            int labelMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, footerOffsetDp, getResources().getDisplayMetrics());

            //Align seek progress indicator properly
            int bottomMargin = getResources().getDimensionPixelSize(R.dimen.songqueue_music_control_height) - this.seekCurrentView.getHeight() - labelMargin;
            // Example: 96 px area, 40 px label and 21 px offset put both labels 35 px above the
            // bottom.
            rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlParams.setMargins(0, 0, 0, bottomMargin);
            this.seekCurrentView.setLayoutParams(rlParams);

            //align total seek length
            rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlParams.setMargins(0, 0, 0, bottomMargin);
            this.seekLengthView.setLayoutParams(rlParams);

            View mediaButtonsArea = findViewById(R.id.csf_MediaButtonsArea);
            if (mediaButtonsArea != null) {
                // The collapsed media buttons are hidden; the expanded ones inside the queue area
                // take over.
                mediaButtonsArea.setVisibility(View.GONE);
            }
            // The queue menu button is shown only while expanded, and the title stops left of it.
            clearQueueButton.setVisibility(View.VISIBLE);
            View titleArea = this.findViewById(R.id.csf_songTitleArea);
            if (titleArea != null) {
                rlParams = (RelativeLayout.LayoutParams) titleArea.getLayoutParams();
                rlParams.addRule(RelativeLayout.LEFT_OF, R.id.csf_clearQueue);
                titleArea.setLayoutParams(rlParams);
            }
        }

        /**
         * Reverses expandPanel: it unlocks the drawer if nothing else holds it, hides the queue
         * area, removes the SongQueue fragment, puts the seek bar under the collapsed header and
         * restores the collapsed buttons. Every settled state except EXPANDED runs it.
         */
        public void collapsePanel () {
            updateDrawerLock();
            this.songQueueContainer.setVisibility(View.GONE);

            // Removing the fragment means the queue's forward methods do nothing until the next
            // expansion.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("SongQueue");
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }

            //align seekbar to top
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The seek bar now sits under the collapsed header area.
            rlParams.addRule(RelativeLayout.BELOW, R.id.csf_collapsedArea);

            //add margin to seekbar endpoints
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            // 20 dp side margins; on a density-3 screen that is 60 px on each side.
            rlParams.setMargins(margin, 0, margin, 0);

            this.seekBar.setLayoutParams(rlParams);
            // The thumb offset as padding keeps the thumb fully inside the bar at both ends.
            seekBar.setPadding(this.seekBar.getThumbOffset(), 0, this.seekBar.getThumbOffset(), 0);

            //update label positions
            int labelDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, footerOffsetDp, getResources().getDisplayMetrics());
            //distance from bottom of seekbar is -1*seekBar.height() / 2 + label dimen
            int topMargin = -1 * this.seekBar.getHeight() / 2 + labelDimension;

            //align seek progress indicator properly
            rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Labels sit below the seek bar, pulled up into its lower half. Example: a 32 px bar
            // and a 21 px offset give a top margin of -16 + 21 = 5 px.
            rlParams.addRule(RelativeLayout.BELOW, R.id.csf_seekBar);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlParams.setMargins(margin, topMargin, 0, 0);

            this.seekCurrentView.setLayoutParams(rlParams);

            //align total seek length
            rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlParams.addRule(RelativeLayout.BELOW, R.id.csf_seekBar);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlParams.setMargins(0, topMargin, margin, 0);
            this.seekLengthView.setLayoutParams(rlParams);

            // The collapsed media buttons come back, and the title stops left of them instead of
            // the queue button.
            View mediaButtonsArea = findViewById(R.id.csf_MediaButtonsArea);
            if (mediaButtonsArea != null) {
                mediaButtonsArea.setVisibility(View.VISIBLE);
            }
            clearQueueButton.setVisibility(View.GONE);
            //align header title label with media buttons area
            View titleArea = this.findViewById(R.id.csf_songTitleArea);
            if (titleArea != null) {
                rlParams = (RelativeLayout.LayoutParams) titleArea.getLayoutParams();
                rlParams.addRule(RelativeLayout.LEFT_OF, R.id.csf_MediaButtonsArea);
                titleArea.setLayoutParams(rlParams);
            }
        }

        public void onShowOverflowMenuClick (View v){
            // Only the queue menu button opens this popup. The equalizer item is hidden when
            // isSourceIdle() is true.
            if (v == clearQueueButton) {
                PopupMenu popup = new PopupMenu(this, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.context_song_queue);
                if(playbackManager.isSourceIdle()) {
                    MenuItem item = popup.getMenu().findItem(R.id.cmenu_equalizer);
                    if(item!=null) {
                        item.setVisible(false);
                    }
                }

                // PopupMenu hides item icons; this helper shows the same menu with icons forced
                // on.
                MenuPopupHelper popupHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), clearQueueButton);
                popupHelper.setForceShowIcon(true);
                popupHelper.show();
            }
        }

        @Override
        public boolean onMenuItemClick (MenuItem item){
            // Handles the two queue menu items and returns false for anything else.
            switch (item.getItemId()) {
                case R.id.cmenu_clear_queue:
                    clearQueue(clearQueueButton);
                    return true;
                case R.id.cmenu_equalizer:
                    openEqualizer();
                    return true;
            }

            return false;
        }

        @Override
        public int getCurrentTabIndex() {
            // Returns 0 when the tab pager is missing.
            return this.musicListPager == null ? 0 : this.musicListPager.getCurrentItem();
        }

        /**
         * The song click option as last read by getCachedSetting.
         */
        int cachedSetting = 0;

        @Override
        public int getCachedSetting() {
            // Settings are read only when flagged, so repeated calls do not hit storage.
            if (this.reloadSettings) {
                this.cachedSetting = SettingsActivity.getSongClickOption(this);
                this.reloadSettings = false;
            }
            return this.cachedSetting;
        }

        @Override
        public boolean isAnimatingDetails() {
            return this.animatingMusicDetails;
        }

        @Override
        public void setPagingLocked(boolean locked) {
            // The drawer stays locked while paging is locked, whatever the other flags say.
            drawerLockedByPanel = locked;
            updateDrawerLock();

            // Locking closes an anchored panel down to collapsed; the other panel states are left
            // alone.
            if(locked) {
                if(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }

            // The panel, the tab strip and tab swiping are disabled together while locked.
            slidingPanel.setTouchEnabled(!locked);
            slidingTabs.setEnabled(!locked);
            musicListPager.setPagingEnabled(!locked);
        }

        @Override
        public void onBackPressed() {
            // Back goes up one level each time: an open panel collapses first, then details close,
            // then the current tab gets a chance to go back, and only then does the activity
            // handle back.
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else if(musicDetailsShowing) {
                closeMusicDetails(true);
            } else {
                // The current tab's cached fragment may be null, and then the activity handles
                // back.
                Fragment activeFragment = ((SourcePagerAdapter) musicListPager.getAdapter()).getCachedFragment(musicListPager.getCurrentItem());
                // goBack returning false means there is nothing to go back to; every other
                // tab exits directly.
                boolean promptExit = activeFragment instanceof BrowseListFragment ? !((BrowseListFragment) activeFragment).goBack() : true;
                if(promptExit) {
                    super.onBackPressed();
                }
            }
        }

        private void notifyPageSelected(int position) {
            // The cast assumes every tab fragment is a DragDropCallback; any exception, including
            // a failed cast or a missing adapter, is swallowed.
            try {
                SourcePagerAdapter pagerAdapter = (SourcePagerAdapter) musicListPager.getAdapter();
                Fragment activeFragment = pagerAdapter.getCachedFragment(position);
                if (activeFragment != null) {
                    ((DragDropCallback) activeFragment).onRefresh();
                }
            } catch (Exception exc) {
                //catch exc, prevent crash
            }
        }

        //region Music details container
        @Override
        public void showMusicDetails(MediaSourceContainer container, boolean wasShowing) {
            // Sets the flag and locks the drawer before the pager appears. The pager holds a blank
            // page 0, the container at page 1 and a blank page 2; swiping to either blank page
            // closes the details.
            musicDetailsShowing = true;
            updateDrawerLock();
            albumsPager.setVisibility(View.VISIBLE);
            shadowView.setVisibility(View.VISIBLE);

            // After recreation the pager's saved state supplies the container, so the adapter is
            // built without one and nothing is animated.
            if (wasShowing) {
                //we were recreated, refresh fragments but don't animate
                animatingMusicDetails = false;
                albumsPager.setAdapter(new ContainerPagerAdapter(getSupportFragmentManager()));
            } else {
                animatingMusicDetails = true;
                albumsPager.setAdapter(new ContainerPagerAdapter(getSupportFragmentManager(), container));
                // Starts on the container's page, between the two blank pages.
                albumsPager.setCurrentItem(1);

                //slide the details pane in
                Animation animation = AnimationUtils.loadAnimation(this.appContext, R.animator.slide_in_right);
                // isAnimatingDetails reports true until the slide ends, then the container page is
                // refreshed.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animatingMusicDetails = false;
                        try {
                            Fragment activeFragment = ((ContainerPagerAdapter) albumsPager.getAdapter()).getCachedFragment(1);
                            if (activeFragment != null) {
                                ((DragDropCallback) activeFragment).onRefresh();
                            }
                        } catch (Exception exc) {
                            //catch exc, prevent crash
                        }
                    }
                });
                // The shadow fades in over 500 ms. setShadowAlpha(0) gives the shadow full
                // opacity, since a fraction of 0 maps to alpha 1.
                Animation fader = new AlphaAnimation(0, 1);
                fader.setDuration(500);

                //set alpha to 0
                setShadowAlpha(0);

                // Both animations start together, so the shadow fades in while the pager slides.
                this.shadowView.startAnimation(fader);
                this.albumsPager.startAnimation(animation);
            }
            // Shadow opacity follows the swipe, and settling on a blank page closes the details.
            albumsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {


                }

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    // The container's page number, which is 1 for this adapter.
                    int lastPosition = ((ContainerPagerAdapter) albumsPager.getAdapter()).getExtraPageCount();
                    //set alpha of shadow view according to page position
                    boolean updateAlpha = true;
                    float alpha = 0.0f;

                    // Example with page 1 as the container: at position 0 and offset 0.25,
                    // fraction 0.75 gives alpha 1 - 0.5625 = 0.4375; at position 1 and offset 0.25
                    // (moving towards blank page 2), fraction 0.25 gives alpha 0.9375.
                    if (position == 0 || position > lastPosition) {
                        alpha = 1 - offset;
                    } else if (position == lastPosition) {
                        alpha = offset;
                    } else {
                        //don't handle
                        updateAlpha = false;
                    }

                    if (updateAlpha) {
                        //update shadow alpha.
                        setShadowAlpha(alpha);
                    }

                    super.onPageScrolled(position, offset, offsetPixels);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        // Only a finished scroll is checked; drag and settle states are ignored.
                        case CustomViewPager.SCROLL_STATE_IDLE:
                            //settled in an end state, check position
                            int currentItem = albumsPager.getCurrentItem();
                            int lastPosition = ((ContainerPagerAdapter) albumsPager.getAdapter()).getExtraPageCount();

                            // Page 0 or any page past the container is blank, so the details close
                            // without animation, the page having already left the screen.
                            if (currentItem == 0 || currentItem > lastPosition) {
                                closeMusicDetails(false);
                            }

                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void closeMusicDetails(boolean animated) {
            // The flag is cleared at once, so getCurrentFragment and getVisibleFragments skip the
            // details during the slide-out.
            musicDetailsShowing = false;

            // Removing the listener first stops a page change during the close from calling
            // closeMusicDetails again.
            albumsPager.setOnPageChangeListener(null);

            // The drawer lock is re-evaluated only once the pager is gone.
            final Runnable cleanUp = new Runnable() {

                @Override
                public void run() {
                     //tell drawer that it's okay to unlock
                    updateDrawerLock();
                }
            };

            // Animated close: the pager slides out and the shadow fades over 500 ms; both are
            // hidden and the adapter dropped when the slide ends.
            if (animated) {

                Animation animation = AnimationUtils.loadAnimation(this.appContext, R.animator.slide_out_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        shadowView.setVisibility(View.GONE);
                        //remove albums pager adapter to clean up memory and be sure results are flushed when queried again
                        albumsPager.setVisibility(View.GONE);
                        // Dropping the adapter releases the details fragments and makes the next
                        // showMusicDetails start with fresh data.
                        albumsPager.setAdapter(null);
                        albumsPager.setOnPageChangeListener(null);
                        //notify drawer to re-enable gestures
                        cleanUp.run();
                    }
                });

                Animation fader = new AlphaAnimation(1, 0);
                fader.setDuration(500);

                this.albumsPager.startAnimation(animation);
                this.shadowView.startAnimation(fader);
            } else {
                // Without animation the same clean-up runs at once.
                shadowView.setVisibility(View.GONE);
                //remove albums pager adapter to clean up memory and be sure results are flushed when queried again
                albumsPager.setVisibility(View.GONE);
                albumsPager.setAdapter(null);
                //notify drawer to re-enable gestures
                cleanUp.run();
            }
        }
        //endregion

        //region Search Results
        private void showSearchResults() {
            // The flag is set first so updateMenuState hides the cast and share items and locks
            // the drawer.
            searchResultsShowing = true;

            updateMenuState();

            searchResultsPlaceholder.setVisibility(View.VISIBLE);
            // A fragment is added only when none is held, which covers the one restored after
            // recreation.
            if (searchResultsFragment == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                searchResultsFragment = SearchResultsFragment.newInstance();
                transaction.add(R.id.search_results_placeholder, searchResultsFragment,
                        "SearchResults");
                transaction.commit();
            }
            //disable collapse of appbar
            updateSearchToolbar(false);
        }

        private void hideSearchResults() {
            // The flag is cleared before the menu update, so cast and share can reappear.
            searchResultsShowing = false;
            updateMenuState();

            //remove
            searchResultsPlaceholder.setVisibility(View.GONE);


            // The fragment is removed and forgotten, so the next showSearchResults adds a new one
            // with empty results.
            if (searchResultsFragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(searchResultsFragment);
                ft.commit();
                searchResultsFragment = null;
            }

            //enable collapse of appbar
            updateSearchToolbar(true);
        }

        /**
         * Enable/Disable collapsing of appbar
         * @param enabled boolean True if collapse is allowed false otherwise
         */
        private void updateSearchToolbar(boolean enabled) {
            // Scroll flags live on the layout params of the toolbar layout inside the
            // AppBarLayout.
            AppBarLayout.LayoutParams searchToolbarParams = (AppBarLayout.LayoutParams) findViewById(R.id.toolbar_layout).getLayoutParams();
            // Collapsing on scroll is turned on only when allowed and on Lollipop or later; in all
            // other cases scrolling flags are cleared.
            if(enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                searchToolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL|AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            } else {
                searchToolbarParams.setScrollFlags(0);
            }
        }

        //endregion Search Results

        @SuppressLint("NewApi")
        private void setShadowAlpha(float fraction) {
            // alpha = 1 - fraction²; for example, fraction 0.5 gives 0.75, so the shadow fades
            // slowly at first and faster near the end.
            float alpha = (float) (-1.0*Math.pow(fraction,2) + 1.0);
            // Below Honeycomb the ImageView integer alpha from 0 to 255 is used, so 0.75 becomes
            // 191.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                shadowView.setAlpha(alpha);
            } else {
                shadowView.setAlpha((int) (alpha * 255));
            }
        }

        //region Server state
        @Override
        public void onServerStateChanged(boolean state) {
            // A server start or stop changes both the keep-screen-on flag and the share and route
            // items.
            updateKeepScreenOn();
            this.updateMenuState();
        }
        //endregion

        @Override
        public void onProvideAssistContent(AssistContent outContent) {
            // Describes what is on screen to the assistant; nothing is added below Marshmallow.
            super.onProvideAssistContent(outContent);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }

            String content = null;
            // The open details container is described first.
            if(musicDetailsShowing) {
                //get description from album page adapter
                ContainerPagerAdapter adapter = (ContainerPagerAdapter) albumsPager.getAdapter();
                MediaSourceContainer container = adapter.getContainer();
                if(container!=null) {
                    content = container.getAssistantContentDescription();
                }
            }

            // Without a details description, the current playback item is described.
            if(content==null) {
                PlayerStatus status = playbackManager.getActiveSource().getStatus();
                MediaSourceItem current = status.getCurrentMediaItem();
                if(current!=null) {
                    content = current.getAssistantContentDescription();
                }
            }
            // If neither has a description, the assist content is left as super set it.
            if(content!=null) {
                outContent.setStructuredData(content);
            }
        }

        //region Ad display
        @Override
        public long getDelayMs() {
            // Starts the intro: the text scales in from its centre over 500 ms and the backdrop
            // fades in over 1000 ms, both keeping their end state. It returns 1500 ms, which
            // outlasts both animations.
            ScaleAnimation slideIn = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            slideIn.setDuration(500);
            slideIn.setFillAfter(true);
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(1000);
            fadeIn.setFillAfter(true);

            adIntroText.setVisibility(View.VISIBLE);
            adIntroLayout.setVisibility(View.VISIBLE);
            adIntroText.startAnimation(slideIn);
            adIntroLayout.startAnimation(fadeIn);
            return 1500;
        }

        /**
         * The intro views are hidden 500 ms after the ad is displayed.
         */
        @Override
        public void onAdDisplayed() {
            //remove ad layout after 500ms
            adIntroLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideAdIntro();
                }
            }, 500);
        }

        /**
         * Clearing the animations matters because fill-after would otherwise keep them drawn at
         * full size; unregisterPlayback calls this too.
         */
        private void hideAdIntro() {
            adIntroText.clearAnimation();
            adIntroText.setVisibility(View.GONE);
            adIntroLayout.clearAnimation();
            adIntroLayout.setVisibility(View.GONE);
        }
        //endregion

        @Override
        public void onClientStateChanged(boolean state) {
            //do nothing
        }

        /**
         * Same id as getScreenId.
         */
        @Override
        protected int getScreenIdFallback() {
            return 1;
        }

        //region Custom Classes
        class ConnectivityReceiver extends BroadcastReceiver {
            /**
             * Built once by getIntentFilter and reused for every registration.
             */
            private IntentFilter intentFilter = null;

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any connectivity change can change which toolbar items are allowed.
                updateMenuState();

                // Discovery runs only while Wi-Fi is connected and is stopped on any other change.
                if (WifiUtils.isWifiConnected(MainActivity.this)) {
                    playbackManager.startDiscovery();

                } else {
                    playbackManager.stopDiscovery();
                }
            }

            /**
             * Listens only for the connectivity change action.
             */
            public IntentFilter getIntentFilter() {
                if (this.intentFilter == null) {
                    this.intentFilter = new IntentFilter();
                    this.intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                }
                return this.intentFilter;

            }
        }

        /**
         * Router callback registered in refreshPlayback: it reconnects to the saved route when it
         * appears, turns a selected route into a playback source, and returns to local playback on
         * unselection.
         */
        private class CastCallback extends MediaRouter.Callback {

            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
                super.onRouteAdded(router, info);

                // Reconnects only while no remote route is selected; a successful selection also
                // cancels the pending reconnect check.
                if (playbackManager.getMediaRouter().getSelectedRoute() == playbackManager.getMediaRouter().getDefaultRoute()) {
                    //get saved route id
                    String id = getSavedRouteId();
                    if (id != null) {
                        selectRouteById(id);
                    }

                }
            }


            /**
             * Turns the selected route into a playback source based on what its extras describe.
             * Routes whose id matches an already connected active source are skipped.
             */
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                //ignore if route is the route of the active source
                if (!playbackManager.getActiveSource().isConnected() || !route.getId().equals(playbackManager.getActiveSource().getId())) {
                    // Routes without extras carry no device data, so nothing is connected for
                    // them.
                    android.os.Bundle extras = route.getExtras();
                    if (extras != null) {


                        //save route in connection settings
                        SettingsActivity.setLastDeviceConnection(MainActivity.this, route.getId());
                        //get Chromecast device data
                        CastDevice device = CastDevice.getFromBundle(extras);
                        // Extras without a CastDevice are read as a DeviceInfo: an Android device
                        // gets a socket client, a UPnP device gets a UPnP renderer, and any other
                        // type does nothing.
                        if (device == null) {
                            DeviceInfo info = DeviceInfo.fromBundle(extras);
                            if (info != null) {
                                if (info.getType() == DeviceInfo.TYPE_ANDROID_DEVICE) {
                                    //connect with socket
                                    try {
                                        // The route id was saved before this attempt, so a later
                                        // reconnect retries the same device.
                                        setActivePlaybackSource(new SocketRendererClient(getApplicationContext(), playbackManager, info));
                                    } catch (ApiException e) {
                                        // A version mismatch unselects the route and explains why;
                                        // the active source stays as it was.
                                        playbackManager.getMediaRouter().unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
                                        //show error
                                        showDialogByResId(R.string.unable_to_connect, R.string.connect_incompatible_version, R.string.ok, false);

                                    }
                                } else if (info.getType() == DeviceInfo.TYPE_UPNP_DEVICE) {
                                    // The renderer is given the manager's shared UPnP connection.
                                    setActivePlaybackSource(new UpnpRenderer(getApplicationContext(), playbackManager, info, playbackManager.getUpnpConnection()));
                                }
                            }

                        } else if (device.isOnLocalNetwork()) {
                            // A Cast device on the local network becomes the active source.
                            setActivePlaybackSource(new CastMediaPlayer(MainActivity.this.getApplicationContext(), playbackManager, device));
                        } else {
                            //Chromecast requires guest mode, show warning prompt
                            if (!isConnectionDialogShowing()) {
                                // Otherwise no source is created and a warning is shown, unless
                                // another dialog is already up.
                                showDialogByResId(R.string.cast_no_guest_mode_title, R.string.cast_no_guest_mode_msg, R.string.ok, false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                // Clearing the saved route stops refreshPlayback from reconnecting to it later.
                SettingsActivity.setLastDeviceConnection(MainActivity.this, null);
                setActivePlaybackSource((DeviceController) null);

                // resetToLocalSource runs only for routes whose extras hold no CastDevice.
                if (CastDevice.getFromBundle(route.getExtras()) == null) {
                    // Cast device routes skip the manager's reset; playback still falls back to
                    // local through the line above.
                    playbackManager.resetToLocalSource();
                }
            }
        }

        /**
         * Pager for the details overlay: a blank page, the container's page and another blank
         * page. The container is set at creation or recovered from saved state.
         */
        public class ContainerPagerAdapter extends FragmentCachePagerAdapter {
            /**
             * May be null for an adapter built after recreation until restoreState supplies it.
             */
            private MediaSourceContainer container;

            /**
             * Used when details open for a container picked by the user.
             */
            public ContainerPagerAdapter(FragmentManager fm, MediaSourceContainer container) {
                super(fm);
                this.container = container;
            }

            /**
             * Used after recreation; restoreState fills in the container.
             */
            public ContainerPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment createFragment(int i) {
                // Example with one extra page: i=0 and i=2 give blank pages, and i=1 gives the
                // container's details.
                if (i != 0 && i <= this.getExtraPageCount()) {
                    return MusicDetailsFragment.newInstance(this.container);
                }
                //blank page
                return MusicDetailsFragment.newBlankInstance(i);
            }

            @Override
            public int getCount() {
                // One container page plus the two blank edge pages, so 3.
                return this.getExtraPageCount() + 2;
            }

            public MediaSourceDevice getSelectedSource() {
                // The device the container comes from; refreshPlayback closes the details when it
                // differs from the selected device.
                return this.container == null ? null : this.container.getMediaSource();
            }

            public MediaSourceContainer getContainer() {
                return container;
            }

            @Override
            public Parcelable saveState() {
                // Any super state that is not a Bundle is replaced by a fresh Bundle, so only the
                // container survives in that case.
                Parcelable savedState = super.saveState();
                Bundle state;
                if (savedState instanceof Bundle) {
                    state = (Bundle) savedState;
                } else {
                    state = null;
                }
                if (state == null) {
                    state = new Bundle();
                }
                // Stored under "mycontainer", the key restoreState reads.
                state.putParcelable("mycontainer", this.container);
                return state;
            }

            @Override
            public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
                // The container is read only when the saved state is a Bundle.
                super.restoreState(parcelable, classLoader);
                if (parcelable instanceof Bundle) {
                    Bundle bundle = (Bundle) parcelable;
                    // The bundle needs the app's class loader to rebuild the container from the
                    // parcel.
                    bundle.setClassLoader(classLoader);
                    // The pages are refreshed so they show the restored container rather than
                    // blank pages.
                    this.container = (MediaSourceContainer) bundle.getParcelable("mycontainer");
                    //notify pager data changed
                    this.notifyDataSetChanged();
                }
            }

            @Override
            public FragmentManager getFragmentManager() {
                // Fragments are cached in the activity's support fragment manager.
                return getSupportFragmentManager();
            }

            @Override
            public int getItemPosition(Object object) {
                // Every page is reported as changed, so notifyDataSetChanged recreates all of
                // them.
                return PagerAdapter.POSITION_NONE;
            }

            public int getExtraPageCount() {
                // Always one container page, so getCount is 3.
                return 1;
            }
        }

        /**
         * Pager for the five library tabs of the selected device. The source can be swapped in
         * place, and showSource then triggers a full rebuild of the pages.
         */
        public class SourcePagerAdapter extends FragmentCachePagerAdapter {

            /**
             * The device whose library the tabs show; getSelectedSource compares it with the
             * spinner selection.
             */
            private MediaSourceDevice selectedSource = null;

            public SourcePagerAdapter(FragmentManager fm, MediaSourceDevice device) {
                super(fm);
                this.setSelectedSource(device);
            }

            /**
             * Set selected device. Does not trigger page refresh.
             *
             * @param device Device to set
             */
            public void setSelectedSource(MediaSourceDevice device) {
                // Only stores the device; showSource posts notifyDataSetChanged afterwards.
                this.selectedSource = device;
            }

            public MediaSourceDevice getSelectedSource() {
                return this.selectedSource;
            }

            @Override
            public Fragment createFragment(int i) {
                Fragment fragment;
                // Page order matches getTabTitle: artists, albums, songs, playlists, folders;
                // other positions give null.
                switch (i) {
                    case 0:
                        fragment = ArtistListFragment.newInstance();
                        break;
                    case 1:
                        fragment = AlbumListFragment.newInstance();
                        break;
                    case 2:
                        fragment = SongListFragment.newInstance();
                        break;
                    case 3:
                        fragment = PlayListFragment.newInstance();
                        break;
                    case 4:
                        fragment = BrowseListFragment.newInstance();
                        break;
                    default:
                        fragment = null;
                        break;

                }
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles come from the activity so they use its resources.
                return getTabTitle(position);
            }

            @Override
            public FragmentManager getFragmentManager() {
                return getSupportFragmentManager();
            }

            @Override
            public int getItemPosition(Object object) {
                // Every page counts as changed, so a source swap rebuilds all five tabs.
                return PagerAdapter.POSITION_NONE;
            }

            @Override
            public int getCount() {
                // Must match the cases in createFragment and getTabTitle.
                return 5;
            }
        }

    }
