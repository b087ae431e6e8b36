/*
 * Plays one playlist with one MediaPlayer per track. The service is both started, for commands,
 * and bound, for the screens. onStartCommand dispatches to play and startTrack, and the
 * MediaPlayer callbacks (prepared, completion, error) carry playback on from there. Every state
 * change goes through setState, which mirrors it into the shared Playlist, broadcasts it and
 * refreshes the notification. A static instance lets the playlist managers push reloaded lists;
 * these are posted to a main-looper handler before the service takes them. Callbacks from a player
 * that has since been released are ignored by comparing it with the current player.
 */
package com.mivorio.dev594165.app804798;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: an asset from the playlist's asset folder,
 * a remote file from the cache when it has been downloaded, any other remote track straight from
 * its URL (streaming). The screens bind to it (START or PLAY intent) and share their Playlist
 * object with it, so the list's current index, modes and player state are the player's. Commands
 * come as started intents (PLAY, PAUSE, STOP, PREV, NEXT); every change is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing means a track is being prepared and starts once ready. Paused can also be set
     * before preparation ends, and then the prepared track is not started.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    static final String ACTION_PLAY = "com.mivorio.dev594165.app804798.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev594165.app804798.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev594165.app804798.audio.action.STOP";
    static final String ACTION_PREV = "com.mivorio.dev594165.app804798.audio.action.PREV";
    static final String ACTION_NEXT = "com.mivorio.dev594165.app804798.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev594165.app804798.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev594165.app804798.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev594165.app804798.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev594165.app804798.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804798.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev594165.app804798.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev594165.app804798.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev594165.app804798.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev594165.app804798.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev594165.app804798.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev594165.app804798.extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev594165.app804798.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev594165.app804798.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.mivorio.dev594165.app804798.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev594165.app804798.extra.PLAYLIST_LOAD_INTENT";

    /** The cache map the screens switch the cache service to; downloaded tracks are found in it. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 3233;

    /** The running service, for the playlist managers' static hooks; null when none runs. */
    private static volatile AudioService instance;

    /** Where the next PLAY starts in its track, in ms; the screens reset it to 0. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * This is true only between onPrepared and releasePlayer. The position, duration and seek
     * calls depend on it and never touch an unprepared MediaPlayer.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * It holds the ordinal of the preferred player type, is replaced by any PLAYER_TYPE extra, and
     * is echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    /** A PLAY that waits for its playlist to be loaded by a playlist manager. */
    private boolean pendingPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    /**
     * This is the list takePlaylist matched to pendingPlaylistId. It is held until the manager's
     * PLAYLIST_LOADED broadcast lets the receiver play it.
     */
    private Playlist loadedPlaylist;
    private BroadcastReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Handler handler;
    /**
     * It records whether startForeground is in effect, so hideNotification calls stopForeground
     * only then.
     */
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.handler = new Handler(Looper.getMainLooper());
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. On older versions the builder's channel id is
        // ignored. Low importance keeps the playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.notificationManager != null) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        this.playerType = PodcastPreferences.getPlayerType(this).ordinal();
        // The instance is published last, after the handler exists, because onPlaylistChanged
        // posts to that handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The instance is cleared first, so a manager hook arriving during teardown finds no
        // service.
        instance = null;
        this.releasePlayer();
        this.unregisterPlaylistReceiver();
        this.hideNotification(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // PLAYER_TYPE can come with any command. It is applied before dispatch, so the state
        // broadcast that follows already carries it.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            this.onPlayCommand(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        }
        else if (ACTION_STOP.equals(action)) {
            this.stop();
        }
        else if (ACTION_PREV.equals(action)) {
            if (this.playlist != null) {
                // PREV moves the playlist's current index, and that track restarts. If the index
                // is invalid, startTrack stops the service.
                this.playlist.previous();
                this.startTrack(this.playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                // When a MANUAL advance finds no next track, -1 is passed; it is never a valid
                // index, so startTrack stops.
                this.startTrack(this.playlist.advance(Playlist.AdvanceMode.MANUAL) ? this.playlist.getCurrentIndex() : -1);
            }
        }
        // After the process is killed the service is not recreated to replay the last command.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold (sent by the cache once a download is
     * done) first has the playlist loaded through the manager's load intent; the track is played
     * when the manager broadcasts PLAYLIST_LOADED, unless a screen has cancelled the pending play.
     */
    private void onPlayCommand(final Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // The load path runs only when an id is given and differs from the held list's id. Without
        // an id, the held list is used, and play reports an error if there is none.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (loadIntent == null || prefix == null) {
                this.broadcastError(this.getString(R.string.error_no_playlist));
                return;
            }
            // The pending state is set and the receiver registered before the load intent is sent,
            // so the manager's answer cannot come before anyone listens. loadedPlaylist is cleared
            // so that a list from an earlier request is not played.
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;
            this.pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            this.loadedPlaylist = null;
            this.setPendingPlay(true);
            this.registerPlaylistReceiver(prefix);
            try {
                loadIntent.send();
            }
            catch (final PendingIntent.CanceledException e) {
                // setPendingPlay(false) also unregisters the receiver just registered.
                this.setPendingPlay(false);
                this.broadcastError(this.getString(R.string.error_no_playlist));
            }
            return;
        }
        this.play(index);
    }

    /**
     * Plays the track at index of the held playlist (-1: its current track, or the first). A
     * paused track resumes; a track already playing or preparing goes on.
     */
    private void play(int index) {
        if (this.playlist == null || this.playlist.size() == 0) {
            this.broadcastError(this.getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // If the current index is 3 and valid, 3 is played. If the current index is -1 or out
            // of range, track 0 is played.
            index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
        }
        final AudioItem item = this.playlist.getItem(index);
        // With a live player, the same index and the same url, this track is already loaded.
        // Paused resumes, or goes back to Preparing if preparation has not finished. Playing or
        // Preparing carries on unchanged. Stopped falls through and the track is restarted.
        if (this.player != null && index == this.playlist.getCurrentIndex() && AudioItem.sameTrack(item, this.currentItem)) {
            if (this.state == PlayerState.Paused) {
                if (this.prepared) {
                    this.player.start();
                    this.setState(PlayerState.Playing);
                }
                else {
                    this.setState(PlayerState.Preparing);
                }
                return;
            }
            if (this.state != PlayerState.Stopped) {
                return;
            }
        }
        this.startTrack(index);
    }

    /**
     * Starts the track at index from startPosition; an invalid index (the end of the list) stops.
     */
    private void startTrack(final int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            this.stop();
            return;
        }
        // The old player is released before a new one is built. Its late callbacks then fail the
        // identity checks.
        this.releasePlayer();
        this.playlist.setCurrentIndex(index);
        final AudioItem item = this.playlist.getItem(index);
        this.currentItem = item;
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The MediaPlayer holds a partial wake lock while it plays, which keeps the CPU running
        // with the screen off.
        mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        this.player = mediaPlayer;
        try {
            if (item.isAsset()) {
                final String folder = this.playlist.folder;
                // With folder "Abc" and url "a.mp3" the asset opened is "Abc/a.mp3"; a null or
                // empty folder opens "a.mp3". openFd throws IOException for a missing or
                // compressed asset, and that is caught below.
                final AssetFileDescriptor fd = this.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // The descriptor may be closed once setDataSource returns; the player keeps
                    // its own reference.
                    fd.close();
                }
                this.streaming = false;
            }
            else {
                final String cachedPath = getCachedPath(item.url);
                // A downloaded file is preferred over the URL; only the URL case counts as
                // streaming.
                this.streaming = cachedPath == null;
                mediaPlayer.setDataSource(cachedPath != null ? cachedPath : item.url);
            }
        }
        catch (final IOException | RuntimeException e) {
            this.fail(item);
            return;
        }
        // Preparing is set before prepareAsync, and onPrepared starts the track only if the state
        // is still Preparing. A PAUSE arriving in between therefore leaves the track prepared but
        // silent.
        this.setState(PlayerState.Preparing);
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        this.broadcastNowPlayingText();
        mediaPlayer.prepareAsync();
    }

    /** The downloaded file of a remote track, or null when the cache does not hold it. */
    static String getCachedPath(final String url) {
        // Only the AUDIO_CACHE map is consulted. If it is not registered, the lookup gives null
        // and the track streams.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);
            // The file must still exist as a regular file, so an entry whose file was deleted
            // falls back to the URL.
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (this.state == PlayerState.Playing && this.player != null) {
            this.player.pause();
            this.setState(PlayerState.Paused);
            // The position is broadcast so the screens can show where playback paused.
            this.broadcastPosition(this.player.getCurrentPosition());
        }
        else if (this.state == PlayerState.Preparing) {
            // Not started yet: onPrepared leaves it paused.
            this.setState(PlayerState.Paused);
        }
    }

    private void stop() {
        this.releasePlayer();
        this.currentItem = null;
        // This avoids a second STATE_CHANGED when the service is already stopped. stopSelf ends
        // only the started state; bound screens keep the service alive.
        if (this.state != PlayerState.Stopped) {
            this.setState(PlayerState.Stopped);
        }
        this.stopSelf();
    }

    private void fail(final AudioItem item) {
        this.releasePlayer();
        this.currentItem = null;
        this.setState(PlayerState.Stopped);
        // When the item or its title is null, an empty string is formatted into the message.
        this.broadcastError(this.getString(R.string.error_unable_to_play, item != null && item.title != null ? item.title : ""));
        this.stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // These flags are reset even when there is no player, so the getters return -1 and
        // isStreaming is false.
        this.prepared = false;
        this.streaming = false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // A callback from a player that has been replaced is dropped.
        if (mediaPlayer != this.player) {
            return;
        }
        this.prepared = true;
        // startPosition is used once. For example, 30000 seeks to 30 s and is then reset to 0, so
        // the next track starts at its beginning.
        if (this.startPosition > 0) {
            mediaPlayer.seekTo(this.startPosition);
        }
        this.startPosition = 0;
        // A track paused during preparation stays prepared but not started. A later PLAY then
        // takes the resume branch in play and starts it.
        if (this.state == PlayerState.Preparing) {
            mediaPlayer.start();
            this.setState(PlayerState.Playing);
        }
        this.broadcastPosition(mediaPlayer.getCurrentPosition());
    }

    /**
     * At a track's end the playlist picks the next track from its repeat and shuffle modes;
     * none left stops the player.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (mediaPlayer != this.player || this.playlist == null) {
            return;
        }
        // Which track comes next is chosen by the playlist. When advance returns false, -1 stops
        // the service.
        this.startTrack(this.playlist.advance(Playlist.AdvanceMode.AUTOMATIC) ? this.playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (mediaPlayer == this.player) {
            this.fail(this.currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, even for an old player.
        return true;
    }

    private void setState(final PlayerState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // The state is mirrored into the shared playlist so the screens holding it can read it
            // without a broadcast.
            this.playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcast(intent);
        this.updateNotification();
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText());
        this.broadcast(intent);
    }

    private void broadcastPosition(final int position) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        this.broadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        // A local broadcast carrying CATEGORY_DEFAULT matches only filters that list that
        // category, as the playlist receiver's filter below does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground with a notification while preparing or playing; the notification stays, not
     * in the foreground, while paused, and goes when stopped. Tapping it reopens the screen that
     * owns the playlist.
     */
    private void updateNotification() {
        if (this.state == PlayerState.Stopped) {
            this.hideNotification(true);
            return;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(this.state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(this.getNowPlayingText())
                .setContentText(this.playlist != null && this.playlist.title != null ? this.playlist.title : "")
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(this.state != PlayerState.Paused);
        // A list's asset folder is the simple name of the screen that owns it.
        final String folder = this.playlist != null ? this.playlist.folder : null;
        if (folder != null && folder.length() > 0) {
            final Intent intent = new Intent();
            // With folder "PodcastScreen" the activity opened is
            // "com.mivorio.dev594165.app804798.PodcastScreen", in this app's package.
            intent.setClassName(this, AudioService.class.getPackage().getName() + "." + folder);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras. FLAG_IMMUTABLE exists only from API 23, hence the version check.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        final Notification notification = builder.build();
        if (this.state == PlayerState.Paused) {
            // While paused the service leaves the foreground but keeps the notification, and
            // notify then updates it with the pause icon. It is not ongoing, so the user can
            // dismiss it.
            this.hideNotification(false);
            if (this.notificationManager != null) {
                this.notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
        else {
            // Calling startForeground again with the same id also updates the shown notification.
            this.startForeground(NOTIFICATION_ID, notification);
            this.foreground = true;
        }
    }

    private void hideNotification(final boolean remove) {
        if (this.foreground) {
            this.stopForeground(remove);
            this.foreground = false;
        }
        if (remove && this.notificationManager != null) {
            // cancel also removes a notification posted by notify while paused, which
            // stopForeground does not own.
            this.notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private void registerPlaylistReceiver(final String prefix) {
        // Only one receiver exists at a time, so a newer pending play replaces an older one.
        this.unregisterPlaylistReceiver();
        // The prefix is used as given: with "x." the actions are "x.broadcast.PLAYLIST_LOADED" and
        // "x.broadcast.PLAYLIST_NOT_LOADED".
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The pending state is read and then cleared on either answer, and
                // setPendingPlay(false) unregisters this receiver from inside onReceive. So
                // exactly one answer is handled. PLAYLIST_NOT_LOADED ends the wait without playing
                // and without an error broadcast.
                final boolean pendingPlay = AudioService.this.pendingPlay;
                final Playlist loaded = AudioService.this.loadedPlaylist;
                AudioService.this.loadedPlaylist = null;
                AudioService.this.setPendingPlay(false);
                if (!pendingPlay || loaded == null || !intent.getAction().endsWith(".PLAYLIST_LOADED")) {
                    return;
                }
                AudioService.this.setPlaylist(loaded);
                AudioService.this.play(AudioService.this.findPendingTrack(loaded));
            }
        };
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }

    private void unregisterPlaylistReceiver() {
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
    }

    /**
     * The track the pending PLAY named: its index, unless the reloaded list holds the titled
     * track elsewhere.
     */
    private int findPendingTrack(final Playlist loaded) {
        // Suppose pendingTrackIndex is 2 and pendingTitle is "B", and the loaded list is [A, B,
        // C]. Index 2 holds "C", which is not "B", so the search returns 1.
        final AudioItem item = loaded.isValidIndex(this.pendingTrackIndex) ? loaded.getItem(this.pendingTrackIndex) : null;
        if (this.pendingTitle != null && (item == null || !this.pendingTitle.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (this.pendingTitle.equals(loaded.getItem(i).title)) {
                    return i;
                }
            }
        }
        // If no title matches, the original index is returned; -1 lets play pick the current or
        // first track.
        return this.pendingTrackIndex;
    }

    /**
     * A manager has loaded a playlist: a pending PLAY of its id takes it, and when it is not empty
     * it replaces the player's copy of the same list.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        onPlaylistChanged(loaded);
    }

    /** A manager has expanded a playlist: taken as a loaded one. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistChanged(expanded);
    }

    private static void onPlaylistChanged(final Playlist changed) {
        final AudioService service = instance;
        if (service == null || changed == null) {
            return;
        }
        // The managers call from their worker thread: the service takes the list on its own.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(changed);
            }
        });
    }

    private void takePlaylist(final Playlist changed) {
        // A list is kept only for a pending play with the same id; the receiver plays it once the
        // load broadcast arrives.
        if (this.pendingPlay && changed.id != null && changed.id.equals(this.pendingPlaylistId)) {
            this.loadedPlaylist = changed;
        }
        // An empty list never replaces one.
        if (this.playlist == null || this.playlist == changed || !this.playlist.isSameList(changed) || changed.size() == 0) {
            return;
        }
        // Keep playing the same track: its index in the new list is found by its url.
        if (this.currentItem != null) {
            // The index is found by url. When the url is not in the new list, that list keeps its
            // own current index.
            final int index = changed.indexOf(this.currentItem.url);
            if (changed.isValidIndex(index)) {
                changed.setCurrentIndex(index);
            }
        }
        this.setPlaylist(changed);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The player's state is copied into the newly held list, so the list reports it at
            // once.
            playlist.playerState = this.state;
        }
    }

    /** Whether a PLAY waits for its playlist to load; false drops a waiting PLAY. */
    public void setPendingPlay(final boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
        if (!pendingPlay) {
            this.pendingPlaylistId = null;
            // Unregistering here covers both a screen cancelling the wait and the receiver
            // finishing it.
            this.unregisterPlaylistReceiver();
        }
    }

    /** The track in the player, or null when none is. */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        return this.currentItem != null && this.currentItem.title != null ? this.currentItem.title : "";
    }

    /** The position in the track in ms, -1 while none is prepared. */
    public int getCurrentPosition() {
        return this.prepared && this.player != null ? this.player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, -1 while none is prepared. */
    public int getDuration() {
        return this.prepared && this.player != null ? this.player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (this.prepared && this.player != null) {
            this.player.seekTo(position);
            this.broadcastPosition(position);
        }
        else {
            // Without a prepared player the position is stored and applied by onPrepared. For
            // example, seekTo(5000) during Preparing starts the track at 5 s.
            this.startPosition = position;
        }
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    /** True while the track comes straight from its URL (neither an asset nor a cached file). */
    public boolean isStreaming() {
        return this.currentItem != null && this.streaming;
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the repeat mode reads as OFF, and getShuffleMode likewise reads as
        // SEQUENTIAL.
        return this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null && this.playlist.shuffleMode != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState() {
        return this.state;
    }

    /**
     * These getters return the command actions that onStartCommand dispatches on.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
