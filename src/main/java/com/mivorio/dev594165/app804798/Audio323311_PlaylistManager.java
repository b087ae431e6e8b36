/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: each request intent is
 * handled in turn on the service's worker thread, except cancel, which onStartCommand applies at
 * once. Progress is kept in a status field that setStatus also commits to shared preferences, so
 * the static status queries can read it from any context. A loaded or expanded playlist becomes
 * the static current playlist, which expand and save then read, and AudioService is told of it.
 * Results go out as local broadcasts whose actions append a suffix to the broadcast prefix. The
 * loader and expander are held in volatile fields so cancel and onDestroy, running on the main
 * thread, can flag work in progress.
 */
package com.mivorio.dev594165.app804798;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323311_PlaylistManager extends IntentService {


    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it and the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel intent and never reset, so once set, each later load or expand on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives each service instance and can be read and replaced through the static
     * accessors.
     */
    private static Playlist currentPlaylist;


    public Audio323311_PlaylistManager() {
        super("Audio323311_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio323311_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness or an exception. Only a missing file, an
     * I/O error or staleness set a status here, so after a plain loader failure the status is
     * still LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(final String fileName, long maxAge) {
        Playlist playlist = null;
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // The time is taken before reading, so the file's age does not include how long
                // loading took.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or error
                    return null;
                }
                final long fileAge = currentTime - loader.timestamp;
                // A timestamp ahead of the current time (negative age) also counts as stale.
                // Example: a max age of 86,400,000 and a timestamp 172,800,000 old set STALE and
                // return null.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    // File older than requested
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist as
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no running
     * service instance; with no saved value it reports UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                "com.mivorio.dev594165.app804798.Audio323311.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every broadcast action this service sends starts with this prefix, followed by "broadcast."
     * and a suffix such as PLAYLIST_LOADED.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments report ERROR_SAVING without creating a loader; success sets SAVED
     * and broadcasts the file name, and an IOException reports ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // Bad parameters
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // A SAVING status keeps onDestroy from cancelling this loader while it writes.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            // Unexpected error
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast."
                    + ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so the static getStatus queries see the new value as soon as
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref = getSharedPreferences(
                "com.mivorio.dev594165.app804798.Audio323311.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers get the status current at the time of the error; the file name and playlist id are
     * attached only when non-null.
     */
    private void broadcastError(final String fileName, final String currentPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast."
                + ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call from any
     * instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio323311_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio323311_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio323311_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send path uses this broadcaster, so it must be created here before any intent is
        // handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If loading or expanding, then cancel
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Reached only when the status is not SAVING, so a save in progress is left to finish.
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isAddingTracks() || expander.isBuilding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load playlist from file
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without the max-age extra gets one day, while createLoadIntent passes 0 to
            // disable the check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                // Bad parameter
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAge);

            // Tested before the null check so a cancelled load reports CANCELLED_LOADING rather
            // than PLAYLIST_NOT_LOADED; an expander left from an earlier expand request is also
            // consulted.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING after a loader failure.
            if (playlist == null) {
                // Playlist not loaded
                final Intent loadIntent = new Intent();
                loadIntent.setAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast."
                        + ACTION_PLAYLIST_NOT_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadIntent.putExtra(EXTRA_STATUS, status.name());
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(loadIntent);
                return;
            }
            if (playlist != null) {
                final Intent loadIntent = new Intent();
                loadIntent.setAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast."
                        + ACTION_PLAYLIST_LOADED);
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                Audio323311_PlaylistManager.currentPlaylist = playlist;
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            final String currentPlaylistId;
            // A snapshot of the static playlist, so the whole expansion works from one object even
            // if the static field is replaced meanwhile.
            final Playlist defaultPlaylist = currentPlaylist;
            if (defaultPlaylist != null) {
                currentPlaylistId = defaultPlaylist.id;
            } else {
                // No current playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each id names a string array resource; a missing extra yields 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off; a null name still reads the flag and then ends
            // in savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = ("".equals(fileName) ? false
                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // If expanding has been cancelled, don't do it, leave playlist unexpanded
            if (cancelled) {
                // Cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, defaultPlaylist.id);
                return;
            } else if (defaultPlaylist != null) {
                // Expand default playlist if valid
                // Get resources for expanding the playlist
                final Resources resources = getResources();
                if (resources != null) {
                    if ((expander = new Playlist.PlaylistBuilder(defaultPlaylist.id,
                                                            defaultPlaylist.title)) != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Playback state is copied so the expanded playlist keeps the same repeat
                        // mode, shuffle mode, track index and position.
                        expander.repeatMode = defaultPlaylist.repeatMode;
                        expander.currentIndex = defaultPlaylist.currentIndex;
                        expander.shuffleMode = defaultPlaylist.shuffleMode;
                        expander.currentPosition = defaultPlaylist.currentPosition;

                        expandedPlaylist = expander.addTracks(files, titles,
                                                descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel applied by onStartCommand during addTracks or build overrides any playlist
            // that was produced.
            if (expander != null && expander.isCancelled()) {
                // Cancelled expanding
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            // Reached with a null result when resources were unavailable, falling through to
            // ERROR_EXPANDING below.
            if (expandedPlaylist != null) {
                // Expanding successful
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent expandIntent = new Intent();
                    expandIntent.setAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast."
                            + ACTION_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio323311_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandIntent);
                }
                // Saving runs on the same worker thread after the expanded broadcast, with the
                // expanded playlist passed directly rather than re-read from the static field.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
                return;
            }
            // Unexpected error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there is
            // none.
            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Key under which setStatus stores the status enum name in the service's shared preferences
     * file.
     */
    public static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = "com.mivorio.dev594165.app804798.Audio323311."
            + "PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.mivorio.dev594165.app804798.Audio323311."
            + "PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE = "com.mivorio.dev594165.app804798.Audio323311."
            + "PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL = "com.mivorio.dev594165.app804798.Audio323311."
            + "PlaylistManager.action.CANCEL";

    /**
     * Suffixes appended to the broadcast prefix to form the result actions that receivers register
     * for.
     */
    static final String ACTION_PLAYLIST_LOADED = "PLAYLIST_LOADED";

    static final String ACTION_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_SAVED = "PLAYLIST_SAVED";

    static final String ACTION_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

    static final String ACTION_ERROR = "ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME";

    static final String EXTRA_STATUS = "com.mivorio.dev594165.app804798.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev594165.app804798.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra."
            + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev594165.app804798.PlaylistManager.extra."
            + "SAVE_AFTER_EXPANDING";
}
