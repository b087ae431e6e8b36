/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. The loaded or expanded playlist is
 * kept in a static field that outlives the service instance. Expand and save both act on whatever
 * that field holds, so a load or setCurrentPlaylist must come first. Every step records a
 * PlaylistStatus in an instance field and in private shared preferences, and the static query
 * methods read it back from there. A cancel intent is caught in onStartCommand on the main thread,
 * before it is queued; it flags the active loader and builder to stop and then stops the service.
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

public class Audio323312_PlaylistManager extends IntentService
{
    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.action.CANCEL";

    /**
     * Extras read in onHandleIntent; the four resource id extras read back as 0 when they are
     * absent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev594165.app804798.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev594165.app804798.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These two extras are public because broadcast receivers read them from the intents this
     * service sends.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev594165.app804798.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file; the PREF_STATUS key inside it holds the name of a
     * PlaylistStatus constant.
     */
    public final static String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled, and used by every method that
     * sends a broadcast.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the playlist stays available to other components after IntentService stops this
     * instance on an empty queue.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a cancel intent and never reset, so later loads and expands handled by the same
     * instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; broadcasts use it for EXTRA_STATUS, while static callers read
     * the copy in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio323312_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio323312_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a file write can finish; in any other state an
        // active read or write is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isReading() || loader.isWriting()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Signal expander to stop, if it's running.
        if (builder != null && (builder.isAddingTracks() || builder.isBuilding()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the current status of the Playlist Manager.
     *
     * @param context The current Context
     * @return Returns the current status of the Playlist Manager (UNKNOWN property is returned
     * when the status is not available).
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        // Read app preferences from shared state.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Status is read from preferences rather than the instance field, so callers without a
        // service instance can query it.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns a boolean value to indicate if a playlist is currently being expanded.
     *
     * @param context The current Context
     * @return Returns a boolean value to indicate if a playlist is currently being expanded.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a boolean value to indicate if a playlist is currently being loaded or expanded.
     *
     * @param context The current Context
     * @return Returns a boolean value to indicate if a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a boolean value to indicate if a playlist is currently being saved or expanded.
     *
     * @param context The current Context
     * @return Returns a boolean value to indicate if a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist loaded in memory by the Playlist Manager. Can be null.
     *
     * @return Returns the playlist loaded in memory by the Playlist Manager. Can be null.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Matches the start of the ACTION_, BROADCAST_ and preferences names, but not of the EXTRA_
     * names.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev594165.app804798.Audio323312.PlaylistManager.";
    }

    /**
     * Sets the playlist currently loaded in memory.
     *
     * @param playlist The playlist instance currently loaded in memory.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Creates an intent to load a playlist file.
     *
     * @param context     The current Context.
     * @param filename    The file name of the playlist.
     * @return A new Intent to load a playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Explicit intent, so it is delivered to this service class.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio323312_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist; an intent without this
        // extra gets one day instead.
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylist also returned null.
                    if (cancelled || ((loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null)
                    {
                        // Reached when loading ran but gave no playlist; the status sent is
                        // whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING if the loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null)
                    {
                        // Update current playlist in memory and send local broadcast.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast, so receivers can
                        // fetch the new playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Take the playlist in memory, expand it and optionally save it to a file.
                final Playlist currentPlaylist = Audio323312_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    // Kept in a local so error broadcasts can still name the playlist after the
                    // static field changes.
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel that arrived before expansion began ends the intent here, without
                    // building anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The new builder carries over the current playlist's id, title and
                            // metadata; its tracks come from four parallel string arrays in
                            // resources.
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (builder != null)
                            {
                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descriptionsResId);
                                final String trackTypes[] = res.getStringArray(trackTypesResId);
                                builder.description = currentPlaylist.description;
                                builder.author = currentPlaylist.author;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                builder.link = currentPlaylist.link;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                playlist = null;
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // Builder cancellation wins over a non-null result, so a cancel during
                    // addTracks or build reports CANCELLED_EXPANDING.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null)
                    {
                        // Update current playlist in memory and send local broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static field is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio323312_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saves it to a file.
                        if (saveFile)
                        {
                            // Saving after expanding moves the status from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // Set here so the status reads SAVING even when savePlaylist rejects its arguments
                // at once.
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist in memory.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing. Stopping the service is taken care of in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Check if the intent signals a cancel (stop).
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // This runs on the main thread before queueing, so it can reach work in progress on
            // the worker thread.
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null)
            {
                builder.cancel();
            }
            // stopSelf with no start id stops the service even with intents still queued, and
            // onDestroy then cancels any remaining work.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxLoadInterval)
    {
        Playlist result = null;
        // Each call makes a new loader and stores it in the field, so onStartCommand and onDestroy
        // cancel the one actually in use.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A file older than the allowed age (or dated in the future) counts as stale.
                    long elapsed = now - loader.timestamp;
                    // Example with a max age of one day (86,400,000 ms): a file stamped two days
                    // ago gives an elapsed time of 172,800,000, which is greater, so it is STALE.
                    // A timestamp in the future gives a negative elapsed time and is also stale. A
                    // max age of 0 accepts any file.
                    if (maxLoadInterval > 0 && (elapsed < 0 || maxLoadInterval < elapsed))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // A fresh file becomes a Playlist; result stays null on every other path,
                        // which is how the caller detects failure.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Any invalid argument skips to the error reporting at the end of the method.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy will not cancel
            // this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send a playlist saved broadcast.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because the broadcasts that follow read it for EXTRA_STATUS.
        this.status = status;

        // Save status in shared preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value before any following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status just before calling this, so the broadcast carries the
        // reason for the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers should check whether these extras are present.
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
