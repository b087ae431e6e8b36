/*
 * Plays one fixed playlist through a bound AudioService and shows its rows, transport controls,
 * cache state and track details. The list arrives only through the playlist manager's broadcasts.
 * AudioService and AudioCacheService are bound, and the local broadcast receivers registered, in
 * onStart; all of them are released in onStop. The player and this screen can hold separate
 * instances of the same list, so the service connection and syncPlaylist make them share one
 * current track. Most controls act on the player only while it plays our list. Row menus set
 * system sounds after permission checks, drive the cache and open a two-step track-info dialog.
 */
package com.mivorio.dev594165.app804798;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The third playlist screen. Its list has a "playlist" entry, so it is always loaded through
 * Audio323314_PlaylistManager: LOAD gives the stored list while it is fresh, otherwise EXPAND builds
 * it again from the resource arrays (and saves it).
 */
public class Audio323314 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ItemLongClickListener {

    /**
     * The one file name used by load, save and expand requests, and by the reload PendingIntent
     * built in downloadAndPlay. Changing it in one place but not the others would split the stored
     * list.
     */
    private static final String PLAYLIST_FILE = "Audio323314_playlist.json";
    /**
     * Set as the key of every list that expandPlaylist builds.
     */
    private static final String PLAYLIST_KEY = "Audio323314/playlist_804798_594165_323314";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. A stored list older than
     * this is not loaded; the manager answers NOT_LOADED, and the list is expanded again.
     */
    private static final int PLAYLIST_STALE_MILLISECONDS = 24 * 60 * 60 * 1000;

    // Permission request codes, and the ids of the managed dialogs (a separate id space).
    private static final int SET_RINGTONE_DIALOG_REQUEST = 1, SET_NOTIFICATION_DIALOG_REQUEST = 2, SET_ALARM_DIALOG_REQUEST = 3,
            SET_REQUIRED_PERMISSION_REQUEST = 50, TRACK_INFO_DIALOG = 2, FETCHING_INFO_DIALOG = 3;

    // Row context menu: the group id is the action, the item id the row.
    private static final int MENU_GROUP_RINGTONE = 1, MENU_GROUP_RINGER = 2, MENU_GROUP_ALARM = 3, MENU_GROUP_SHARE = 4,
            MENU_GROUP_INFO = 6, MENU_GROUP_DOWNLOAD_MP3 = 11, MENU_GROUP_DOWNLOAD_CACHE = 12, MENU_GROUP_DELETE_FROM_CACHE = 13,
            MENU_GROUP_PLAY_CACHE = 14, MENU_GROUP_PLAYER_PAUSE = 16, MENU_GROUP_PLAYER_STOP = 17, MENU_GROUP_STARTOVER = 18,
            MENU_GROUP_DELETE_MP3 = 19;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the tag "material".
     */
    private static final MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

    /**
     * Both start equal, so active and inactive mode icons look the same until applyToolbarColors
     * derives them from the toolbar.
     */
    private int iconColor = 0xdfffffff, tintColor = 0xdfffffff;

    /**
     * Taken in onCreate; all three receivers are registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only the null
     * ones and onStop unregisters them and sets them back to null, so none is ever registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The list shown in the rows. It may be swapped for the player's own instance of the same list
     * when the service connects, so both point at one current index.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private String statusText;
    /**
     * Blink phase for the current-time view: on each tick the view is shown when this is true,
     * hidden when false, and the value then flips.
     */
    private boolean seekBarVisible = false;
    private Toast toast;
    /**
     * Created with the screen, on the main thread, so anything posted to it, such as the dialog
     * work in showTrackInfo, runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Both -1 when no permission flow is under way. Otherwise they carry the menu group (1, 2 or
     * 3) and the row across the system settings screen and the permission dialogs.
     */
    private int pendingPermissionRequest = -1, pendingTrackIndex = -1;
    /**
     * autoPlayPending asks to play row 0 on a fresh launch. refreshAnimating means the refresh
     * spinner should appear once the menu item exists; it is also saved with the instance state.
     */
    private boolean autoPlayPending = false, refreshAnimating = false;
    /**
     * Row index from the AutoPlayTrack extra, or -1 for none. When set it wins over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until onCreateOptionsMenu runs, which on some devices is after onCreate has already
     * asked for the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * The content of dialog 2. It is held in fields and in the saved bundle, so a recreated screen
     * can fill the restored dialog again in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo = false;
    /**
     * The item whose lookup dialog 3 is to start or is running. Null when nothing is pending; that
     * is the case after clearLoadingState, a cancel, or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or onDestroy can stop it.
     */
    PlaylistTask infoTask;
    /**
     * A live stream URL whose status page could not be fetched. It is written by lookup callbacks,
     * hence volatile. startTrackInfoLookup skips the fetch for an item with this URL.
     */
    volatile String lastBadUrl;
    /**
     * The inflated content of dialog 2, set in onCreateDialog and read by onPrepareDialog,
     * showSection and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * serviceBinding is true from bindService until onStop, which keeps onStart from binding twice
     * while the connection is pending. serviceBound turns true only once the service is connected.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private AudioService audioService;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // All later calls on audioService go straight to this object; other calls use intents
            // sent through startService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are brought in line with the player as soon as it is known, since
            // broadcasts sent before the receiver was registered are not replayed.
            updateSeekBar();
            // A paused track of our list shows its blinking time at once. isPlayingOurPlaylist
            // guarantees audioService is set here.
            if (isPlayingOurPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Without a loaded list nothing is handed over here; refreshList then makes the
            // auto-play attempt when the manager's list arrives.
            if (playlist != null && audioService != null) {
                // The service's copy of our list is adopted, so both share one current track; a
                // service without a list gets ours; another list it plays is left alone.
                final Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSameList(playerPlaylist)) {
                        // From here on this screen and the player share one instance, so a track
                        // change by either is seen by both.
                        playlist = playerPlaylist;
                        // Both branches reset startPosition and the pending-play flag, as
                        // playTrackAt does before sending PLAY.
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playerPlaylist);
                    }
                } else {
                    // A player with no list, or an empty one, simply takes ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPendingPlay(false);
                }
                // As in refreshList, auto-play never interrupts playback.
                final boolean isOurPlaylist = playlist.isSameList(audioService.getPlaylist());
                // Example: the player is stopped and AutoPlayTrack is 3, so row 3 plays. If the
                // player is playing anything, or is paused on our list, nothing plays, and the
                // requests are still dropped below.
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                    }
                }
                // Cleared whatever happened above, so auto-play is tried at most once. A later
                // reconnect in onStart does not start playback again.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            updateModeIcons();
        }

        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Holds bindService's result, so a bind that fails is tried again on the next onStart and is
     * never unbound.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync task exists at a time; startCacheSync cancels the old one before starting
     * another.
     */
    private CacheSyncTask cacheTask;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The service is switched to the player's cache file, and this screen's own cache data
            // file is preloaded, before the sync below reads any records.
            audioCacheService.switchTo(AudioService.CACHE_FILENAME);
            audioCacheService.preload("Audio323314_cache.dat");
            // The list and this service can arrive in either order. The sync starts here when the
            // list came first, and from adoptPlaylist when the service was already bound.
            startCacheSync();
        }

        public void onServiceDisconnected(final ComponentName className) {
            // Only the reference is dropped; cacheBound stays true so onStop still unbinds.
            audioCacheService = null;
        }
    };

    /** Re-posts itself every second while the player plays. */
    private final Runnable seekBarUpdater = new Runnable() {
        public void run() {
            // The loop ends quietly once onStop has set seekBar to null.
            if (audioService != null && seekBar != null) {
                final int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
                // The updater re-posts itself only while playing, so pause or stop ends the loop
                // by itself. updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /** Blinks the current time while paused. */
    private final Blinker progressUpdater = new Blinker(new Runnable() {
        // Each tick flips the time view between visible and invisible. startBlinking starts the
        // blinking and hideTimeIndicator stops it and leaves the view visible.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(seekBarVisible ? View.VISIBLE : View.INVISIBLE);
                seekBarVisible = !seekBarVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int mediumColor) {
        // -1 means the swatch found no vibrant colour, so the controls keep their layout
        // background.
        if (vibrantColor != -1) {
            final LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) mediaControls.setBackgroundColor(vibrantColor);
        }
        applyToolbarColors(mediumColor);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static helper decides whether the parent screen can be reached, using the tag
        // "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in this screen is registered with this local manager, so only broadcasts
        // sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio323314_activity_title);

        // The controls come from a stub. After inflate the stub is no longer in the layout, so
        // this lookup returns a stub only on a first inflation.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it, rather than an
            // id taken from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            stub.inflate();
        }
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        // All six controls share onClick, which tells them apart by view id. Buttons missing from
        // the layout are skipped.
        for (final int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            final View button = findViewById(id);
            if (button != null) button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's size does not depend on its content, which lets it skip re-measuring
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog fields, the pending lookup item and the status line. The managed
        // dialogs are restored by the framework itself and refilled in onPrepareDialog from these
        // fields.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Written to the view at once, so the status line is not blank while the player
            // connects.
            if (statusText != null) setTrackTitle(statusText);
            // A spinner that was running before recreation starts again in onCreateOptionsMenu.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }

        final Intent intent = getIntent();
        // Row to play on launch, or -1 when the intent names none.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        // Auto-play only on a fresh launch, not on recreation nor from the player's notification.
        autoPlayPending = savedInstanceState == null && !intent.getBooleanExtra("fromNotification", false);

        // While the manager is busy its broadcast brings the list; otherwise it is loaded now, at
        // any age while track info is showing, so the list under the dialog stays the same.
        if (!Audio323314_PlaylistManager.isLoadingOrExpanding(this)) {
            // A max age of 0 keeps the stored list whatever its age, so the rows under the dialog
            // match the item being looked up.
            startPlaylistLoad(showingTrackInfo || pendingItem != null ? 0 : PLAYLIST_STALE_MILLISECONDS);
        } else if (Audio323314_PlaylistManager.isExpanding(this)) {
            // Only while expanding does the spinner show. The EXPANDED or expanding-error
            // broadcast ends it, and the list comes with EXPANDED.
            showRefreshAction();
        }

        // The volume keys change the music stream on this screen, even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // serviceBinding covers the gap between bindService and onServiceConnected, so a quick
        // stop and start does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent playIntent = new Intent("com.mivorio.dev594165.app804798.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 go with the binding intent.
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with its own START action and connection; only a
            // successful bind sets cacheBound.
            cacheBound = bindService(new Intent("com.mivorio.dev594165.app804798.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers live only from onStart to onStop. Broadcasts sent in between are missed, which
        // updateSeekBar below and the manager's next answer make up for.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        // This screen takes a manager list only in this receiver, through adoptPlaylist. The load
        // started in onCreate is answered here once onStart has run.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(Audio323314_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio323314_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio323314_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio323314_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // All six cache actions just redraw the rows, so one filter collects them.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804798.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Catches up with any player change made while the screen was stopped and its receiver
        // unregistered.
        updateSeekBar();
    }

    /** Back on the screen: a list last expanded is expanded again, a saved one reloaded if fresh. */
    @Override
    protected void onRestart() {
        super.onRestart();
        AdHelper.refresh();
        // The manager's status decides the return path. Any status other than EXPANDED or SAVED
        // starts nothing, and the screen keeps its current list.
        final PlaylistStatus status = Audio323314_PlaylistManager.getStatus(this);
        // A list that was built from the resource arrays is built again from them, not loaded from
        // the file.
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(PLAYLIST_STALE_MILLISECONDS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the next refreshList scrolls back to the same row.
        savePlaylistPosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Written on the way out so the file holds the current track and modes. It is skipped
        // while the manager is already saving or expanding.
        if (playlist != null && !Audio323314_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync reads audioService and audioCacheService, which are released just below, so it
        // is cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds also while the bind is only pending, since bindService was already called for
        // this connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropped so that the next updateSeekBar looks the views up again and rewrites the title.
        // The null seekBar also stops the updater loop.
        trackTitleView = null;
        seekBar = null;
        // hideRefreshAction also clears refreshAnimating, so a spinner is not restarted later from
        // that flag.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The running lookup is stopped and the pending item forgotten, so nothing restarts the
        // lookup for this instance.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // The lookup restarts for this item when the restored dialog 3 is prepared again.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saved even when null, so a recreated screen goes on skipping a stream whose fetch
        // failed.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog only while it shows. When it is not showing, no
        // offset is saved and a restore reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putString("StatusText", statusText);
    }

    // Playlist manager

    private void startPlaylistLoad(final long maxAge) {
        // Asks the manager for the stored list no older than maxAge milliseconds. The answer comes
        // back to PlaylistManagerReceiver as LOADED or NOT_LOADED.
        startService(Audio323314_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
                .putExtra(Audio323314_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    /**
     * The manager expands an empty list with our key, modes and owner from the resource arrays and
     * saves the result; the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // The builder gets the key, an automatic expand mode, the stored shuffle and repeat modes
        // and this class's name as owner.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // The empty list goes to the manager through its static current-playlist slot, not in the
        // intent. The intent carries only the resource ids and the file name.
        Audio323314_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays give each track's file, title, description and type. They must
        // line up index by index for the expanded rows to match.
        final Intent intent = new Intent(Audio323314_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio323314_PlaylistManager.class);
        intent.putExtra(Audio323314_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio323314_track_files);
        intent.putExtra(Audio323314_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio323314_track_titles);
        intent.putExtra(Audio323314_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio323314_track_descriptions);
        intent.putExtra(Audio323314_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio323314_track_types);
        intent.putExtra(Audio323314_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // With this flag the manager writes the built list to PLAYLIST_FILE, so the next start can
        // load it within the age limit.
        intent.putExtra(Audio323314_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        final Intent intent = new Intent(Audio323314_PlaylistManager.ACTION_SAVE, null, this, Audio323314_PlaylistManager.class);
        intent.putExtra(Audio323314_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // As in expandPlaylist, the list travels through the manager's static slot. It is set
        // right before the service is started so the manager saves this list.
        Audio323314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshAction() {
        // Without the menu item yet, onCreateOptionsMenu starts the spinner once it exists.
        refreshAnimating = true;
        // When the item exists the spinner shows at once and the flag is cleared, since nothing is
        // left pending.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshAnimating = false;
        }
    }

    /**
     * Removing the action view brings back the plain refresh item. With no item yet only the flag
     * is cleared.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
        refreshAnimating = false;
    }

    /** Takes the manager's list with the stored modes and hands it to the player where it held ours. */
    private void adoptPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        // The modes come from the shared preferences, not from the loaded list, so a change made
        // on another screen wins.
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        // Synced before refreshList, so refreshList's auto-play check compares against the list
        // the player holds after the hand-over.
        syncPlaylist(playlist);
        refreshList();
        updateModeIcons();
        startCacheSync();
    }

    /**
     * Hands fromList to the player. When the player holds another instance of the same list, its
     * current track is found in fromList, by index while that still names the playing item, else
     * by item or url. A different list the player holds is left alone.
     */
    private void syncPlaylist(final Playlist fromList) {
        if (audioService == null || fromList == null) return;
        final Playlist playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null) {
            // Called before any list comparison, on every sync where the player already has a
            // list.
            Playlist.prepareSync();
            // isSame is checked against the field playlist. From adoptPlaylist that is fromList
            // itself, so when the player already holds this very instance nothing has to be
            // translated.
            if (!playerPlaylist.isSame(playlist)) {
                if (!playerPlaylist.isSameList(fromList)) return;
                final AudioItem current = audioService.getCurrentItem();
                int trackIndex = playerPlaylist.getCurrentIndex();
                // Example: the player's index 4 still names the playing item, so 4 is kept. If row
                // 4 now holds another item, or the index is -1, the playing item is searched in
                // fromList instead.
                if (trackIndex == -1 || !AudioItem.sameTrack(playerPlaylist.getItem(trackIndex), current)) {
                    trackIndex = current != null ? fromList.indexOf(current) : -1;
                }
                // An index that fromList does not accept, such as -1 from indexOf, leaves
                // fromList's own current index as it was.
                if (fromList.isValidIndex(trackIndex)) fromList.setCurrentIndex(trackIndex);
            }
            // The player's state travels with the list it receives, and the list keeps that state
            // from then on.
            fromList.playerState = audioService.getState();
        }
        // Also reached when the player held no list; it then simply gets fromList, starting from
        // position 0.
        audioService.setPlaylist(fromList);
        audioService.startPosition = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows read the cache state when they are bound, so each change redraws them.
            notifyListChanged();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Read once for every broadcast, whatever its action. A null list leaves the screen as
            // it is on LOADED and EXPANDED.
            final Playlist managerPlaylist = Audio323314_PlaylistManager.getCurrentPlaylist();
            if (Audio323314_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                if (managerPlaylist != null) {
                    adoptPlaylist(managerPlaylist);
                    // Saved again, so the stored copy carries the current modes.
                    savePlaylist();
                    updateSeekBar();
                    // isPlayingOurPlaylist has already checked that audioService is set.
                    if (isPlayingOurPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if (Audio323314_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Stale or missing: the list is built again from the resources.
                expandPlaylist();
            } else if (Audio323314_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (managerPlaylist != null) {
                    adoptPlaylist(managerPlaylist);
                }
                // Hidden even when the broadcast brings no list, so an expansion that ends without
                // one still stops the spinner.
                hideRefreshAction();
            } else if (Audio323314_PlaylistManager.BROADCAST_ERROR.equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio323314_PlaylistManager.EXTRA_STATUS))) {
                // An error with any other status leaves the spinner as it is.
                hideRefreshAction();
            }
        }
    }

    // List

    private void refreshList() {
        // The adapter is created once and afterwards only given the new list, so the RecyclerView
        // keeps one adapter for the whole lifetime of the screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323314));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Goes back to the first fully visible row stored by savePlaylistPosition, or row 0 when
        // none was stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));

        // Here auto-play never interrupts: it starts only when the player is stopped, or paused on
        // another list. It is tried once, here or when the player connects.
        if (playlist != null && audioService != null && (autoPlayTrack >= 0 || autoPlayPending)) {
            // Checked against the player's current list at this moment, which syncPlaylist may
            // just have set.
            final boolean isOurPlaylist = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                playTrackAt(autoPlayTrack >= 0 ? autoPlayTrack : 0);
            }
            // Example: the player is paused on our list and AutoPlayTrack is 2, so nothing plays,
            // yet the request is used up here.
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
    }

    private void notifyListChanged() {
        // A full redraw: each row reads its play and cache state again when it is bound.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void savePlaylistPosition() {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, when no row is fully visible or the list is empty, is stored as row 0.
        if (position == RecyclerView.NO_POSITION) position = 0;
        final SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("listIndex", position);
        // commit() writes synchronously, so the position is stored before the call returns.
        editor.commit();
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) playTrackAt(position);
    }

    // Player

    private boolean isPlayingOurPlaylist() {
        // True only with the service connected, a list loaded and the player holding the same
        // list. Seeking, prev and next, the row pause and stop, and every player broadcast depend
        // on it.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private void sendPlayerAction(final String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    private void playTrackAt(final int index) {
        if (playlist == null) return;
        // The row becomes current even when it cannot be played yet, so a later press of play
        // starts from it.
        playlist.setCurrentIndex(index);
        // Without an item or without the service nothing is sent; only the current index has
        // moved.
        if (playlist.getItem(index) == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setPendingPlay(false);
        // The PLAY action is asked of the service object itself, and EXTRA_TRACK_INDEX names the
        // row to start.
        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        startService(playIntent);
        // Dropped so updateSeekBar writes the new title.
        trackTitleView = null;
        // Not bound: binding with the play intent makes onServiceConnected redraw the controls.
        // Bound: they are redrawn now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /** Shows the player's track when it plays our list, else resets the controls to "no track". */
    private void updateSeekBar() {
        // Looked up on every call, because onStop drops the reference and the updater loop stops
        // when it is null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (isPlayingOurPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // Rewritten only when its view was dropped, no text is set, or it shows "no
                // track". An error message or newer text from a broadcast is therefore not
                // overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getCurrentPosition();
                // A negative position shows as 0 on the bar but is still formatted as it is for
                // the label.
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTimeText(TimeFormatter.format(position));
                setTotalTimeText(TimeFormatter.format(audioService.getDuration()));
                // Removed first so repeated calls never leave two updater loops running.
                seekBar.removeCallbacks(seekBarUpdater);
                if (audioService.isPlaying()) seekBar.postDelayed(seekBarUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // A new listener on each call. Only drags by the user seek, and only while the player
            // still holds our list; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(final SeekBar bar) {
                }

                public void onStopTrackingTouch(final SeekBar bar) {
                }
            });
            // The play and pause buttons follow the player's real state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Not our list: the bar is disabled and reset, the times read 0:00, the title reads
            // "no track", and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTimeIndicator();
            notifyListChanged();
        }
    }

    private void resetSeekBar() {
        // Unlike updateSeekBar it leaves the total time, the title and the updater loop alone.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /** statusText is kept even without the view: it is saved and compared with "no track". */
    private void setTrackTitle(final String title) {
        // statusText is updated even when the title view cannot be found.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /** Pause shows only while the player plays our list. */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Even with isPlaying true, play stays visible while the player is on another list.
        final boolean showPause = isPlaying && isPlayingOurPlaylist();
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void hideTimeIndicator() {
        // Does nothing before the time view was first looked up, since the field is filled lazily
        // by setCurrentTimeText.
        if (currentTimeView != null) {
            progressUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        progressUpdater.start();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Another list's playback never shows here.
            if (!isPlayingOurPlaylist()) return;
            final String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                // valueOf takes only a PlayerState constant name; a null or unknown extra throws.
                switch (AudioService.PlayerState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideTimeIndicator();
                        // A stopped track clears the title, while a "no track" text is kept as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        resetSeekBar();
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                // The rows are redrawn after every state change, whatever the state.
                notifyListChanged();
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Example: an empty text shows "no track". A text that arrives while the player is
                // stopped, after a real title was shown, shows an empty line instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Matches the Stopped case of the state broadcast, which also leaves the title
                    // empty.
                    title = "";
                }
                setTrackTitle(title);
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                final String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // A broadcast without a message leaves the current title in place.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands our list to the player, so pressing it switches the player to
                // this list from whatever it was playing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at our current row, or at 0 when no list is loaded.
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) sendPlayerAction(audioService.getPauseAction());
        } else if (id == R.id.prev || id == R.id.next) {
            // Through the player while it plays our list, else only the current row moves.
            if (isPlayingOurPlaylist()) {
                sendPlayerAction(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    // A MANUAL advance moves the current row without starting playback; the redraw
                    // below shows the move.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                }
                notifyListChanged();
            } else {
                // With no list loaded, prev and next only show this toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Shuffle and repeat modes, kept in a preferences file shared with the other screens

    private SharedPreferences getAudioPreferences() {
        // The same preferences file stores both modes; getShuffleMode and getRepeatMode read it,
        // and the setters write it.
        return getSharedPreferences("com.mivorio.dev594165.app804798.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Defaults to SEQUENTIAL. valueOf throws for a stored name that is not a constant.
        return Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF when nothing is stored.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles at once. Switching to SEQUENTIAL changes only the
            // mode and leaves the present order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        final Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            // The player's list is shuffled only when it is not the order just made above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playerPlaylist.matchesOrder(playlist))) playerPlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        // commit() writes at once, so the next getShuffleMode, here or on another screen, reads
        // the new mode.
        getAudioPreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        // Menu choices pass null, and showToast ignores null, so they change the mode without a
        // toast.
        showToast(message);
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // Repeat is set on the player directly as well as on our list, so it holds even when the
        // player plays another list.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        getAudioPreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(message);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /** Inactive modes take the muted tint, active ones the icon colour. */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? iconColor : tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK has its own icon. OFF and ALL_TRACKS share one icon and differ only by
            // tint.
            imageView.setImageDrawable(getResources().getDrawable(mode == Playlist.RepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(mode == Playlist.RepeatMode.OFF ? tintColor : iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** -1: the toolbar theme's text colour; the muted tint is derived from the icon colour. */
    private void applyToolbarColors(final int mediumColor) {
        // 0 means the theme defines no toolbar theme; then neither the text colour nor the tint
        // can come from it.
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (mediumColor != -1) {
            iconColor = mediumColor;
        } else if (themeResId != 0) {
            iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        // Without a toolbar theme the tint equals the icon colour, so active and inactive mode
        // icons look alike.
        tintColor = themeResId != 0 ? ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), iconColor) : iconColor;
        for (final int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            final ImageView button = (ImageView) findViewById(id);
            if (button != null) button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        for (final int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            final TextView text = (TextView) findViewById(id);
            if (text != null) text.setTextColor(iconColor);
        }
        updateModeIcons();
    }

    /** One toast is reused, so quick changes replace its text. */
    private void showToast(final String text) {
        if (text == null || text.length() == 0) return;
        // Created once, with a short duration, and reused for every message after that.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        final MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Starts a spinner asked for before the menu existed, for example from onCreate or from
        // restored state.
        if (refreshAnimating) showRefreshAction();
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        // The submenus are checked from the stored modes each time the menu is prepared, so they
        // match changes made from the buttons.
        shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.share) {
            // The player's track comes first, then our current row. Otherwise the text stays
            // empty, and share replaces it with the app's name.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                final AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    // A remote item's url is appended, with a space only when some text comes
                    // before it.
                    nowPlaying += (nowPlaying.length() > 0 ? " " : "") + current.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the player has no track; the text is built from our current row's
                // fields.
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            share(nowPlaying);
        } else if (id == R.id.refresh) {
            // The scroll position is saved first; refreshList returns to it.
            savePlaylistPosition();
            // Expanding rebuilds the list from the resources and saves it, whatever age the stored
            // copy has.
            expandPlaylist();
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if ((id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) && playlist != null) {
            setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.goto_current_track) {
            // This entry shows only the no-current-track toast; the list does not scroll.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) sendPlayerAction(audioService.getStopAction());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Share

    /** "Title (album, artist, year)" with the parts it has, plus the url of a remote item. */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            // Example: title "T" with album "A", no artist and year "Y" gives "T (A, Y)". A remote
            // item then gets " " and its url added.
            if (item.title != null && item.title.length() > 0) {
                final StringBuilder details = new StringBuilder();
                for (final String part : new String[] {item.album, item.artist, item.year}) {
                    if (part != null && part.length() > 0) {
                        details.append(details.length() > 0 ? ", " : "").append(part);
                    }
                }
                text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
                if (item.isRemote()) text += " " + item.url;
            } else if (item.url != null) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void share(final String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // An empty text becomes "listening to" with the app's name. AppInfo returns that name
        // whatever colour it is given.
        intent.putExtra(Intent.EXTRA_TEXT, text.length() > 0 ? text : getString(R.string.listening_to, AppInfo.getAccentName(this, AppInfo.getAccentColor(this))));
        startActivity(intent);
    }

    // Row context menu

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back.
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) return;
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        // Without telephony the ringtone entry is left out, and setRingtoneFromItem refuses that
        // type as well.
        if (hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(MENU_GROUP_RINGER, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        // The cache and player actions are offered where their handlers act.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(MENU_GROUP_DOWNLOAD_MP3, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_GROUP_DOWNLOAD_CACHE, position, 0, R.string.audio_context_menu_download);
        }
        // Without the cache service the status counts as NONE, so no cancel entry is offered.
        final CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getItem(item.url).status : CacheItem.CacheStatus.NONE;
        if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(MENU_GROUP_PLAY_CACHE, position, 0, R.string.audio_context_menu_play);
        // Needs the player on our list and this row as the list's current index.
        final boolean isCurrent = isPlayingOurPlaylist() && playlist.isCurrentIndex(position);
        if (isCurrent) {
            menu.add(MENU_GROUP_PLAYER_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_GROUP_PLAYER_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Start over shows for the current row, or for any row while both services are bound,
        // since it also resets the stored progress below.
        if (isCurrent || (audioService != null && audioCacheService != null)) {
            menu.add(MENU_GROUP_STARTOVER, position, 0, R.string.audio_context_menu_start_over);
        }
        if (audioCacheService != null && audioCacheService.isCached(item.url)) {
            menu.add(MENU_GROUP_DELETE_MP3, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int index = menuItem.getItemId();
        // An item id of -1 is not a row from this menu, so the base class handles it.
        if (index == -1) return super.onContextItemSelected(menuItem);
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        switch (menuItem.getGroupId()) {
            case MENU_GROUP_RINGTONE:
            case MENU_GROUP_RINGER:
            case MENU_GROUP_ALARM:
                // The write-settings permission first, then the storage permission.
                if (canWriteSettings()) {
                    // Menu groups 1, 2 and 3 equal the permission request codes, so the group id
                    // goes on unchanged as the request code. ringtoneType later maps it to a
                    // RingtoneManager type.
                    handleRingtonePermission(menuItem.getGroupId(), index);
                } else {
                    handleWriteSettingsPermission(menuItem.getGroupId(), index);
                }
                break;
            case MENU_GROUP_SHARE:
                if (item != null) {
                    share(buildNowPlayingText(item));
                } else {
                    Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                break;
            case MENU_GROUP_INFO:
                if (item != null) {
                    // Preparing dialog 3 starts the lookup.
                    pendingItem = item;
                    showDialog(FETCHING_INFO_DIALOG);
                }
                break;
            case MENU_GROUP_DOWNLOAD_MP3:
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    downloadAndPlay(item, index);
                }
                break;
            case MENU_GROUP_DOWNLOAD_CACHE:
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadItem(item.url);
                    } else {
                        // With the cache service unbound the request goes as a started-service
                        // intent. AUTOPLAY false means the file is only downloaded.
                        startService(cacheIntent("com.mivorio.dev594165.app804798.AudioCache.action.DOWNLOAD", item).putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", false));
                    }
                }
                break;
            case MENU_GROUP_DELETE_FROM_CACHE:
                // Cancelling a download works only through the bound service; otherwise nothing
                // happens.
                if (item != null && audioCacheService != null) {
                    audioCacheService.cancelDownload(item.url);
                }
                break;
            case MENU_GROUP_PLAY_CACHE:
                // playTrackAt checks the row itself, so a null item here just sends nothing.
                playTrackAt(index);
                break;
            case MENU_GROUP_PLAYER_PAUSE:
            case MENU_GROUP_PLAYER_STOP:
                // Only for the row that is the player's current track of our list.
                if (isPlayingOurPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setPendingPlay(false);
                    sendPlayerAction(menuItem.getGroupId() == MENU_GROUP_PLAYER_PAUSE ? audioService.getPauseAction() : audioService.getStopAction());
                }
                break;
            case MENU_GROUP_STARTOVER:
                if (audioService != null && playlist != null) {
                    // Only the player's current row of our list seeks back to 0. The stored
                    // progress below is reset for any row.
                    if (isPlayingOurPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null) {
                        // Progress is kept per item key from playlist.getItemKey, and the rows are
                        // redrawn to show it reset.
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        notifyListChanged();
                    }
                }
                break;
            case MENU_GROUP_DELETE_MP3:
                if (item != null) {
                    if (audioCacheService != null) {
                        // Bound: deleted directly. Unbound: the same request goes to the service
                        // as a DELETE intent.
                        audioCacheService.deleteItem(item.url);
                    } else {
                        startService(cacheIntent("com.mivorio.dev594165.app804798.AudioCache.action.DELETE", item));
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    // Cache

    /**
     * Downloads the item and plays it when done: the player's PLAY intent travels as a
     * PendingIntent, with one that reloads our list from its file if the player holds another.
     * Each PendingIntent has its own request code, so downloads do not replace each other's.
     */
    private void downloadAndPlay(final AudioItem item, final int index) {
        final Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        // Together with the manager prefix, the playlist id lets the player tell which list the
        // index belongs to when the download ends.
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio323314_PlaylistManager.getActionPrefix());
        // An item's title goes with the request only when it is non-empty.
        if (item.title != null && !item.title.isEmpty()) intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        final Intent loadIntent = Audio323314_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        final PendingIntent startPlayingIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
        if (audioCacheService != null) {
            // Bound: the download is asked directly with the PendingIntent. Unbound: the same
            // PendingIntent travels as an AUTOPLAY extra of a DOWNLOAD intent.
            audioCacheService.download(item.url, false, true, startPlayingIntent);
        } else {
            startService(cacheIntent("com.mivorio.dev594165.app804798.AudioCache.action.DOWNLOAD", item).putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", true).putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY_INTENT", startPlayingIntent));
        }
    }

    /** A request to the cache service, for when it is not bound. */
    private Intent cacheIntent(final String action, final AudioItem item) {
        // The application context is used, so the intent does not hold on to this screen.
        return new Intent(action, null, getApplicationContext(), AudioCacheService.class).putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", item.url);
    }

    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // A running sync is cancelled before a new one starts.
            if (cacheTask != null) cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    /**
     * Brings the cache records of our list in line with the files and the player: a record whose
     * file is gone (or storage unavailable) is no longer cached, a finished download becomes
     * cached, queued downloads resume with a network while the player is bound, and the player's current track mirrors its
     * state. The list is redrawn when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... params) {
            // The fields are copied once, so the loop works on one list and one pair of services
            // even if the screen changes its fields meanwhile.
            final Playlist list = playlist;
            final AudioCacheService cache = audioCacheService;
            final AudioService player = audioService;
            boolean changed = false;
            // Returns false without a list or a cache service, so nothing is redrawn.
            if (list == null || cache == null) return changed;
            // Storage and network are checked once for the whole pass, not per row.
            final boolean storageAvailable = DeviceStatus.isStorageAvailable();
            final boolean networkAvailable = DeviceStatus.isNetworkAvailable();
            final boolean ourPlaylist = player != null && list.isSameList(player.getPlaylist());
            final AudioItem current = ourPlaylist ? player.getCurrentItem() : null;
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                final AudioItem item = list.getItem(i);
                final String url = item.url;
                // Only with the player on our list can a row be the current track; the item is
                // compared with the player's current item.
                final boolean isCurrent = ourPlaylist && item.sameTrack(current);
                if (cache.isTracked(url)) {
                    final CacheItem cacheItem = cache.getItem(url);
                    final CacheItem.CacheStatus status = cacheItem.status;
                    // A file counts only with storage available, a non-empty file name and an
                    // existing file at the cache path.
                    final boolean fileThere = storageAvailable && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(cache.getCachePath(cacheItem.fileName)).exists();
                    // Example: a persisted record whose file is gone becomes unpersisted. A
                    // DOWNLOADED record not yet persisted becomes persisted when its file exists,
                    // or drops to NONE when it does not. Each case marks a change.
                    if (cacheItem.persisted) {
                        if (!fileThere) {
                            cache.setItemPersisted(url, false);
                            changed = true;
                        }
                    } else if (status == CacheItem.CacheStatus.DOWNLOADED) {
                        if (fileThere) {
                            cache.setItemPersisted(url, true);
                        } else {
                            cache.setItemStatus(url, CacheItem.CacheStatus.NONE);
                        }
                        changed = true;
                    }
                    // status is the value read before the updates above, so a record just set to
                    // NONE still counts by its earlier status.
                    if (player != null && networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                        if (item.isCacheable() && !item.type.isLiveStream()) cache.downloadItem(url);
                    } else if (player != null && !isCurrent
                            && (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)) {
                        cache.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                        changed = true;
                    }
                }
                // A current track neither playing nor paused (preparing) keeps its record.
                if (isCurrent && (player.isPlaying() || player.isPaused())) {
                    // Example: the player playing a stream gives STREAMING, playing a file gives
                    // PLAYING, and paused gives PAUSED. This runs for the current row whether or
                    // not the cache tracks its url.
                    cache.setItemStatus(url, !player.isPlaying() ? CacheItem.CacheStatus.PAUSED
                            : player.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // Runs on the UI thread. A cancelled task never gets here, so a stale pass does not
            // redraw.
            if (changed) notifyListChanged();
        }
    }

    // Ringtone, notification sound and alarm

    /** Request codes 1, 2 equal ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION; 3 stands for TYPE_ALARM (4). */
    private static int ringtoneType(final int request) {
        return request == SET_ALARM_DIALOG_REQUEST ? RingtoneManager.TYPE_ALARM : request;
    }

    private void clearPendingPermission() {
        // Both -1 together mean "no flow"; onActivityResult goes on only when both are set.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener) {
        // OK and cancel share one listener, which tells them apart by which. Back or a touch
        // outside cancels the flow through the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        clearPendingPermission();
                    }
                })
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before Android M no separate grant exists for writing system settings, so it always
        // counts as allowed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** A missing TelephonyManager counts as telephony. */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Explains, then opens the system write-settings screen; onActivityResult goes on from there. */
    private void handleWriteSettingsPermission(final int request, final int index) {
        // Stored before the dialog, so onActivityResult can go on with the same group and row
        // after the settings screen.
        pendingPermissionRequest = request;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev594165.app804798"));
                    // The result comes back to onActivityResult with code 50, a code outside the
                    // ringtone range 1 to 3.
                    startActivityForResult(intent, SET_REQUIRED_PERMISSION_REQUEST);
                } else {
                    clearPendingPermission();
                }
            }
        });
    }

    /** Sets the sound with the storage permission, asking for it (after a rationale) when missing. */
    private void handleRingtonePermission(final int request, final int index) {
        // Stored again because the rationale dialog and onRequestPermissionsResult both read them.
        pendingPermissionRequest = request;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromItem(index, ringtoneType(request));
            // With the permission already granted the flow ends here.
            clearPendingPermission();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // pendingPermissionRequest holds group 1, 2 or 3, so the answer passes the
                        // range check in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Audio323314.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                    } else {
                        clearPendingPermission();
                    }
                }
            });
        } else {
            // Without a rationale the system dialog is asked for straight away, with the same
            // request code.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == SET_REQUIRED_PERMISSION_REQUEST) {
            // Goes on only if writing settings is now allowed and the group and row are still
            // known. The storage permission is checked next.
            if (canWriteSettings() && pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                handleRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
            } else {
                clearPendingPermission();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are ours. The row comes from pendingTrackIndex because the callback carries
        // only the code.
        if (requestCode >= SET_RINGTONE_DIALOG_REQUEST && requestCode <= SET_ALARM_DIALOG_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A denial sets nothing and shows nothing; the pending state is still cleared
                // below.
                setRingtoneFromItem(pendingTrackIndex, ringtoneType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not, and also for codes passed to the base class.
        clearPendingPermission();
    }

    /** Refused, with a toast: no external storage, no such row, a live stream, a ringtone without telephony. */
    private void setRingtoneFromItem(final int index, final int type) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Storage is checked before the item, so with no storage even a missing row gets the
        // storage toast.
        if (!DeviceStatus.isStorageAvailable()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The item, the list's folder and the ringtone type go to SetRingtoneService, which
            // does the actual setting.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private String ringtoneTypeName(final int type) {
        // Any type other than ringtone or notification is named as an alarm sound.
        return getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    // Track info: dialog 3 while the lookup runs, then dialog 2 with the details

    /** The lookup has ended: nothing is pending any more. */
    void clearLoadingState() {
        infoTask = null;
        pendingItem = null;
    }

    /** Dialog 2 opens scrolled to the top for the new track. */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Drops a dialog 2 built for an earlier track, so that showDialog(2) builds it anew. */
    void hideTrackInfo() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Shows dialog 2 for the item with a lookup result: when the result has one, the song on air
     * under the title and the stream's status (online or not, listeners, bitrate); else just its
     * title and description.
     */
    static void showTrackInfo(final Audio323314 owner, final AudioItem item, final TrackResult result) {
        // Cleared at once on the calling thread, so the lookup counts as ended before the posted
        // work runs.
        owner.clearLoadingState();
        // Posted through the screen's handler, so the dialog work runs on the thread that created
        // the screen.
        owner.handler.post(new Runnable() {
            public void run() {
                owner.removeDialog(FETCHING_INFO_DIALOG);
                owner.trackInfoTitle = item.title;
                owner.trackInfoShoutcast = "";
                // MetadataInfo.empty() is compared by identity. The empty result sent after a
                // skipped or failed fetch shows no stream status.
                if (result instanceof MetadataInfo && result != MetadataInfo.empty()) {
                    final MetadataInfo mi = (MetadataInfo) result;
                    final String nl = System.getProperty("line.separator");
                    if (mi.getCurrentSong().length() > 0) {
                        // Example: title "Radio" with current song "S" gives "Radio", a blank
                        // line, then "S". An empty song leaves the title alone.
                        owner.trackInfoTitle = item.title + nl + nl + mi.getCurrentSong();
                    }
                    // A status of 0 reads as offline and any other value as online. The five lines
                    // are joined with the system line separator.
                    owner.trackInfoShoutcast = owner.getString(mi.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + owner.getString(R.string.metadata_current_listeners, mi.currentListeners, mi.uniqueListeners) + nl
                            + owner.getString(R.string.metadata_peak_listeners, mi.peakListeners) + nl
                            + owner.getString(R.string.metadata_max_listeners, mi.maxListeners) + nl
                            + owner.getString(R.string.metadata_bitrate, mi.bitrate);
                }
                // Stream results carry no tags, so the artist, album and year sections stay
                // hidden.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoDescription = item.description;
                // The order matters: reset the scroll, set the flag, then remove the old dialog 2
                // and show it. onCreateDialog then builds a fresh view, and onPrepareDialog fills
                // it from these fields, scrolled to the top.
                owner.refreshTrackInfo();
                owner.showingTrackInfo = true;
                owner.hideTrackInfo();
                owner.showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /**
     * A live stream's status page is fetched unless it failed before (then the dialog shows
     * without it); an asset's tags are read through its file descriptor, a remote file's over HTTP.
     */
    private void startTrackInfoLookup(final AudioItem item) {
        if (item.type.isLiveStream()) {
            final TrackInfoFetcher.DialogListener dialogListener = new Audio323314_TrackResultListener(this, item);
            // A null url, or the one that failed before, goes straight to an empty result, so the
            // dialog opens without stream status and no fetch is made.
            if (item.url == null || item.url.equals(lastBadUrl)) {
                dialogListener.onTrackResult(MetadataInfo.empty());
                return;
            }
            final MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchProgressListener() {
                public void progress(final String url, final int bytesRead, final int contentLength) {
                }

                public void ioError(final String url, final IOException e) {
                    // The error comes first and the empty result after, so the dialog still opens
                    // after a failed fetch.
                    dialogListener.onTrackError(url, -1);
                    dialogListener.onTrackResult(MetadataInfo.empty());
                }

                public void completed(final String url, final MetadataInfo info) {
                    dialogListener.onTrackResult(info);
                }
            });
            // Kept so that cancelling dialog 3 or onDestroy can stop the fetch.
            infoTask = task;
            task.execute(item.url);
            return;
        }
        final TagLoadListener tagListener = new Audio323314_TagListener(this, item);
        final PlaylistItemLoadProgressListener loadListener = new PlaylistItemLoadProgressListener() {
            public void progress(final int track, final int count, final String title, final int bytesRead, final int contentLength) {
            }

            public void ioError(final String title, final IOException e) {
                // On a read error the dialog opens with only the title and description.
                new Audio323314_TitleOnlyTrackInfo(Audio323314.this, item).run();
            }

            public void completed(final String title, final MetadataInfo info) {
                // The tag task's MetadataInfo is cast to TrackInfo for the tag listener.
                tagListener.onTagsLoaded((TrackInfo) info);
            }
        };
        if (item.isAsset()) {
            final TrackInfoAssetTask task = new TrackInfoAssetTask(loadListener);
            infoTask = task;
            try {
                final String folder = playlist != null ? playlist.folder : null;
                // Example: folder "audio" with url "a.mp3" opens the asset "audio/a.mp3". An empty
                // or missing folder opens the url as it is.
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url));
            } catch (IOException e) {
                // Shown without tags.
                handler.post(new Audio323314_TitleOnlyTrackInfo(this, item));
            }
        } else {
            final ShoutcastTask task = new ShoutcastTask(loadListener);
            infoTask = task;
            // Files that are not assets have their tags read by the ShoutcastTask from the item's
            // url.
            task.execute(item.url);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == TRACK_INFO_DIALOG) {
            // A fresh view each time the dialog is built; onPrepareDialog and onSaveInstanceState
            // use this one.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // OK and cancel both end showingTrackInfo, so a dialog restored after
                            // recreation stays unfilled.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == FETCHING_INFO_DIALOG) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the lookup and forgets the item, so it is not restarted.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface d) {
                    // Without a running task the cancel does nothing here, and the dialog just
                    // closes.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        clearLoadingState();
                        removeDialog(FETCHING_INFO_DIALOG);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // A restored dialog that is no longer wanted is left unfilled.
            if (!showingTrackInfo || trackInfoView == null) return;
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each field gets its own heading, line and text; empty fields hide all three.
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Scrolls to the saved offset: 0 for a new track, or the restored value after
            // recreation.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so it runs once the new text is laid out.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == FETCHING_INFO_DIALOG) {
            if (pendingItem != null) {
                // Preparing dialog 3, on first show or on restore, starts the lookup for the
                // pending item.
                startTrackInfoLookup(pendingItem);
            } else {
                // Nothing to look up (a restored dialog whose lookup was dropped).
                handler.post(new Audio323314_TrackInfoFailure(this));
            }
        }
    }

    /** Each section (heading, line, text) shows only with a text. */
    private void showSection(final int headingId, final int lineId, final int textId, final String text) {
        // null or empty hides all three views; any text shows them.
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when it is hidden, so the view never keeps an earlier track's
        // value.
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
