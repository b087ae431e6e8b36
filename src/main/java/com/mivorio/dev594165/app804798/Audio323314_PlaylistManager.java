/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Each step records its progress as a status in shared preferences, so the
 * static helpers can read it from other components, and reports the outcome as a local broadcast.
 * A successful load or expand replaces the static current playlist, which a later expand or save
 * then reads. An expand therefore needs a prior load or a call to setCurrentPlaylist. Cancel
 * requests skip the queue: onStartCommand handles them on the calling thread by flagging the
 * loader, the builder and the cancelled field, which the worker thread checks between steps.
 */
package com.mivorio.dev594165.app804798;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323314_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read it and set its state from the main thread
     * while the worker thread uses it. A new loader replaces it on each load and each save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Only the expand action assigns this, and it is kept after the expand ends, so the load
     * path's cancellation check can still see it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel request, and nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    // Shared preferences
    private static final String PREFS_NAME = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager";
    private static final String STATUS = "STATUS";

    // Commands
    static final String ACTION_LOAD = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.action.CANCEL";

    // Parameters
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev594165.app804798.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = "com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev594165.app804798.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev594165.app804798.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast events
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS = "com.mivorio.dev594165.app804798.PlaylistManager.extra.STATUS";

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report this value.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is given to the IntentService worker thread. UNKNOWN is set only in memory; the
     * preferences keep whatever an earlier instance stored.
     */
    public Audio323314_PlaylistManager() {
        super("Audio323314_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit 0 matters: onHandleIntent falls back to a one-day limit when this extra is
        // absent, and loadPlaylist skips the age check only for values of 0 or less.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio323314_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
     * the loader was cancelled or failed. In the last two cases the status is left as LOADING.
     * Example: with maxAgeMillisecs 86400000 and a file timestamp two days old, playlistAge is
     * 172800000, which exceeds the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        long timeNow;
        long playlistAge;

        if (playlistStore != null)
        {
            try
            {
                // The time is read before load(), so the time spent loading does not add to the
                // playlist's age.
                timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // A negative age means the stored timestamp lies in the future; the check
                    // below treats that as stale too.
                    playlistAge = timeNow - playlistStore.timestamp;

                    // A non-positive max age disables the age check
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is handed the playlist here, before onHandleIntent stores
                        // it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException exFNF)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exIO)
            {
                exIO.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks whether the stored status says that playlist tracks are being expanded.
     * @return true if status is EXPANDING otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the stored status says that a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus state = getStatus(contextWrapper);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save is running or while an expand that may end in a save is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus state = getStatus(contextWrapper);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The save and expand actions act on whatever playlist is set here when they run.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which lack the
     * "Audio323314." part.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev594165.app804798.Audio323314.PlaylistManager.";
    }

    /**
     * Reads the last committed status from preferences, so it can report a value written by an
     * earlier service instance. It returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        String key = STATUS;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(key)) {
            // The stored string must be the name of a PlaylistStatus constant, or valueOf() throws.
            // Renaming a constant breaks status values already saved on a device.
            state = PlaylistStatus.valueOf(sp.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast that carries whatever filename was given.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast "PLAYLIST_SAVED event"
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here keeps a successful save from falling through to the error
                    // status and error broadcast below.
                    return;
                }
                catch (IOException exIO)
                {
                    exIO.printStackTrace();
                }
            }
        }

        // Reached for invalid arguments or when save() throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status and persists it to the shared preferences.
     * @param newStatus new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first so that a broadcastError call right after this sees the new
        // status.
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(STATUS, newStatus.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as this
                // returns; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error event with the current status.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets an error or cancelled status just before calling, and that status is
        // what receivers get.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast calls all depend on this manager, which the framework creates here before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If playlistStore is busy and not saving, then cancel it
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isReading() || playlistStore.isWriting()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If playlistBuilder is active, then cancel it
        if (playlistBuilder != null && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding()))
        {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so observers see activity
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                Intent broadcast;

                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING instead of not-loaded.
                if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                        playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                else if (playlist == null)
                {
                    // The status sent here tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when the loader failed without throwing.
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (playlist != null)
                {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copying the static into a local keeps the playlist being expanded fixed even if
                // setCurrentPlaylist runs meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                String oldPlaylistId = null;
                if (playlistToExpand != null)
                {
                    oldPlaylistId = playlistToExpand.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then ends in ERROR_SAVING.
                boolean bSaveAfterExpanding = ("".equals(playlistFilename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // An early cancel is caught here, before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null)
                {
                    // Build the expanded playlist from the four resource lists
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder starts from the old playlist's id and title, and the
                        // metadata below is copied from it as well.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                        if (playlistBuilder != null)
                        {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.description = playlistToExpand.description;
                            builder.imageUrl = playlistToExpand.imageUrl;
                            builder.author = playlistToExpand.author;
                            builder.infoUrl = playlistToExpand.infoUrl;
                            playlist = builder.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }

                // This catches a cancel from onStartCommand or onDestroy that arrived while
                // addTracks or build was running.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcast = null;
                    if (playlist != null)
                    {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a later save action writes the
                        // expanded version.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (bSaveAfterExpanding)
                    {
                        // savePlaylist moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so after a save-after-expand the stored status is no
                        // longer EXPANDED.
                        savePlaylist(playlist, playlistFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // With no current playlist, savePlaylist ends in ERROR_SAVING with an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker thread is still busy with an earlier intent.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the loader and builder
                // again and cancels any that are still busy.
                stopSelf();
            }
        }
        // The intent is still queued here, cancel included; when the worker thread reaches a
        // cancel intent, it does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
