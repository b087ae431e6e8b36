/*
 * Runs one playlist screen. It builds or loads the track list, shows it in a RecyclerView, and
 * both mirrors and drives a bound AudioService player and an AudioCacheService download cache. The
 * player, the cache and Audio323311_PlaylistManager report back through local broadcasts. The
 * inner receivers turn those into updates of the seek bar, title, play/pause buttons and list
 * rows. Loaded or expanded playlists come back through the manager's static current playlist. The
 * playlist field is shared state: the player may be handed the very same object, and
 * isPlayingPlaylist decides in most actions whether to command the player or only move the local
 * cursor. Services are bound and receivers registered in onStart and released in onStop, so
 * broadcasts are received only between those two calls.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter's row click and long-click callbacks and the control buttons' clicks are all routed
 * to this activity. The row position doubles as the track index everywhere below.
 */
public class Audio323311 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance. Its only use here is the reachability check in isParentReachable.
     */
    private static MivorioActivity.ParentHelper activityHelper = new MivorioActivity.ParentHelper();

    /**
     * Reconciles the cache record of every playlist item with the keep-cached and auto-download
     * preferences, the files on disk and the player's current track. cacheConnection starts it
     * once the cache service connects, and onStop cancels it. doInBackground runs off the UI
     * thread and only reports through its Boolean result.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by cacheConnection before execute(). Every read of the playlist and of both
         * services goes through this reference.
         */
        Audio323311 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            // With no playlist, or before the cache service has connected, nothing is touched and
            // false comes back, so onPostExecute does not redraw.
            if (playlist != null && activity.cacheService != null) {
                // Both preferences are read once per run, so a change made while the loop runs is
                // picked up only on the next run.
                final boolean keepCached = CachePrefs.isKeepCached();
                final boolean autoDownload = CachePrefs.isAutoDownload();
                // With a player bound, rows are also matched against the playing track. Without
                // one, only the persistence rules in the second loop apply.
                if (activity.audioService != null) {
                    // When the player holds another list, matches is false, and `matches &&
                    // sameTrack` below then can never mark a row of this list as the current
                    // track.
                    final boolean matches = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    final AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameTrack = item.sameTrack(currentItem);
                            // Only URLs the cache tracks get their persisted and queued state
                            // reconciled. The current-track block further down runs for tracked
                            // and untracked rows alike.
                            if (activity.cacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A persisted record stays persisted only while keep-cached is on
                                // and its file still exists. For example, with keep-cached off,
                                // every persisted row loses the flag and the run reports a change.
                                if (cacheItem.persisted) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPersisted(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPersisted(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the CacheItem fetched at the top of this
                                // iteration.
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued rows are started only when auto-download is on, and never
                                // for uncacheable items or live streams, matching the guard on the
                                // context-menu download actions.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!matches || !sameTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row takes STREAMING or PLAYING while it plays,
                            // depending on isStreaming, and PAUSED while paused. In any other
                            // player state the row is left untouched and the loop moves on.
                            if (matches && sameTrack) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Same persistence rules as above but without a player. Each `continue` skips
                    // rows that need no change, so `changed` is set only when a record was
                    // actually altered.
                    final int size = activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.persisted) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPersisted(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPersisted(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so that it can travel through the untyped AsyncTask result to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Left empty, so a cancelled run never touches the list view.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. Rows are redrawn only when a record changed and the task was not
         * cancelled, because rows read the cache state when they are bound.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev594165.app804798.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio323311_PlaylistManager with startService. The loaded or expanded list itself is read
     * from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Starts true and is cleared by the guards below. The player is given the new list
            // only when it is still true.
            boolean pushToPlayer = true;
            if ("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list is pushed to the player only when a player is bound and it holds no
                // playlist or one that matches this list. It is never pushed over a different
                // playlist the player is using. Since pushToPlayer is false whenever audioService is null,
                // the push below never runs without a service.
                if (Audio323311.this.audioService == null || (Audio323311.this.audioService.getPlaylist() != null && !Audio323311.this.audioService.getPlaylist().isSameList(Audio323311.this.playlist))) {
                    pushToPlayer = false;
                }
                // The modes are read before the playlist field is replaced, so the stored
                // preferences are applied to the incoming list.
                final Playlist.RepeatMode repeatMode = Audio323311.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio323311.this.getShuffleMode();
                final Playlist currentPlaylist = Audio323311_PlaylistManager.getCurrentPlaylist();
                // A null current playlist skips every update, including the view refresh.
                if (currentPlaylist != null) {
                    Audio323311.this.playlist = currentPlaylist;
                    Audio323311.this.playlist.repeatMode = repeatMode;
                    Audio323311.this.playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the view refresh, so the rows are drawn with the current
                    // index carried over from the player.
                    Audio323311.this.syncPlaylistWithService(Audio323311.this.playlist);
                    Audio323311.this.refreshPlaylistView();
                    Audio323311.this.updateModeIndicators();
                    // Writes the adopted list back through the manager so the stored copy matches
                    // what is shown.
                    Audio323311.this.savePlaylist();
                    if (pushToPlayer) {
                        Audio323311.this.audioService.setPlaylist(Audio323311.this.playlist);
                        // The track is to start from its beginning the next time the player plays
                        // it.
                        Audio323311.this.audioService.startPosition = 0;
                    }
                    Audio323311.this.refreshPlayerUi();
                    // A player paused on this list gets the blinking time label, the same as the
                    // Paused broadcast would give.
                    if (Audio323311.this.audioService != null && Audio323311.this.isPlayingPlaylist() && Audio323311.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio323311.this.startBlinkingTimeView();
                    }
                }
            }
            else if ("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, the list is rebuilt by
                // expanding it from the resource arrays instead.
                Audio323311.this.expandPlaylist();
            }
            else if ("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same guard as for PLAYLIST_LOADED: the expanded list never replaces a
                // different playlist in the player.
                if (Audio323311.this.audioService == null || (Audio323311.this.audioService.getPlaylist() != null && !Audio323311.this.audioService.getPlaylist().isSameList(Audio323311.this.playlist))) {
                    pushToPlayer = false;
                }
                final Playlist.RepeatMode repeatMode = Audio323311.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio323311.this.getShuffleMode();
                final Playlist currentPlaylist = Audio323311_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio323311.this.playlist = currentPlaylist;
                    Audio323311.this.playlist.repeatMode = repeatMode;
                    Audio323311.this.playlist.shuffleMode = shuffleMode;
                    Audio323311.this.syncPlaylistWithService(Audio323311.this.playlist);
                    Audio323311.this.refreshPlaylistView();
                    Audio323311.this.updateModeIndicators();
                    // Unlike PLAYLIST_LOADED there is no savePlaylist here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    if (pushToPlayer) {
                        Audio323311.this.audioService.setPlaylist(Audio323311.this.playlist);
                        Audio323311.this.audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is stopped even when no current playlist
                // came back.
                Audio323311.this.stopRefreshSpinner();
            }
            else {
                if ("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // A finished save needs no change on screen.
                    return;
                }
                if ("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be the exact name of a PlaylistStatus constant.
                        // Enum.valueOf throws IllegalArgumentException for any other text.
                        final PlaylistStatus state = PlaylistStatus.valueOf(status);
                        switch (state) {
                            // Saving and loading errors leave the screen unchanged. Only an
                            // expansion error has to stop the refresh spinner.
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Audio323311.this.stopRefreshSpinner();
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts onto the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about any list other than this one are dropped, so this screen never
            // shows the state of another playlist.
            if (!Audio323311.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev594165.app804798.broadcast.STATE_CHANGED".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev594165.app804798.extra.STATE");
                intent.getIntExtra("com.mivorio.dev594165.app804798.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant. Enum.valueOf
                // throws for any other text and NullPointerException for a missing extra.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(statusString);
                switch (state) {
                    // A new track is being prepared: the title comes from the player, the pause
                    // button is shown, any blinking stops, and progress resets to 0:00.
                    case Preparing: {
                        if (Audio323311.this.audioService != null) {
                            Audio323311.this.setTrackTitle(Audio323311.this.audioService.getNowPlayingText());
                        }
                        Audio323311.this.updatePlayPauseButtons(true);
                        Audio323311.this.stopBlinkingTimeView();
                        if (Audio323311.this.seekBar != null) {
                            Audio323311.this.seekBar.setProgress(0);
                        }
                        Audio323311.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop, a real track title is blanked. The no-track text is left in place.
                    case Stopped: {
                        Audio323311.this.resetSeekBar();
                        Audio323311.this.updatePlayPauseButtons(false);
                        Audio323311.this.stopBlinkingTimeView();
                        if (Audio323311.this.statusText != null && !Audio323311.this.statusText.equals(Audio323311.this.getString(R.string.no_track))) {
                            Audio323311.this.setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlayerUi reloads duration, position and title and restarts the
                    // one-second progress updates.
                    case Playing: {
                        Audio323311.this.refreshPlayerUi();
                        Audio323311.this.updatePlayPauseButtons(true);
                        Audio323311.this.stopBlinkingTimeView();
                        break;
                    }
                    // Paused shows the play button and makes the current time blink.
                    case Paused: {
                        Audio323311.this.updatePlayPauseButtons(false);
                        Audio323311.this.startBlinkingTimeView();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, since they show the playing and paused
                // marks.
                final RecyclerView.Adapter adapter = Audio323311.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev594165.app804798.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio323311.this.seekBar != null) {
                    // The position is in the same units as the player's duration, which
                    // refreshPlayerUi set as the seek bar's maximum, so it can go straight to
                    // setProgress and the time formatter.
                    final int position = intent.getIntExtra("com.mivorio.dev594165.app804798.extra.SEEK_POSITION", 0);
                    Audio323311.this.seekBar.setProgress(position);
                    Audio323311.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev594165.app804798.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTitle = intent.getStringExtra("com.mivorio.dev594165.app804798.extra.NOW_PLAYING_TEXT");
                // Worked cases: a null or empty text shows the no-track string. A non-empty text
                // that arrives while the player is stopped and a real title is showing becomes "".
                // Otherwise the text is shown as received.
                if (currentTitle != null && currentTitle.length() != 0) {
                    if (Audio323311.this.audioService != null && Audio323311.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio323311.this.statusText != null
                            && !Audio323311.this.statusText.equals(Audio323311.this.getString(R.string.no_track))) {
                        currentTitle = "";
                    }
                }
                else {
                    currentTitle = Audio323311.this.getString(R.string.no_track);
                }
                Audio323311.this.setTrackTitle(currentTitle);
            }
            else if (!"com.mivorio.dev594165.app804798.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev594165.app804798.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a message replaces the title with it. One without a
                // message changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev594165.app804798.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio323311.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the status-change, downloaded, deleted, cancelled, error and
     * loaded cache broadcasts. Each of them only triggers a redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Rows read the cache state when they are bound, so each change redraws them.
            if (Audio323311.this.playlistView != null && Audio323311.this.playlistView.getAdapter() != null) {
                Audio323311.this.playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other value throws
     * IllegalArgumentException before a resource is read.
     */
    private String getSoundTypeName(final int type) {
        int resId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the listening-to sentence for one item. The title comes first, followed by the
     * non-empty artist, album and year in that order, in parentheses and separated by commas. A
     * remote item also gets its URL after a space. For example, title "Song", no artist, album
     * "Hits" and year "1999" give "Song (Hits, 1999)".
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        // For a null item the text stays "", and the listening-to resource is formatted with an
        // empty string.
        if (audioItem != null) {
            String itemText;
            if (audioItem.title != null && audioItem.title.length() > 0) {
                final String title = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                String titleText = title;
                // The parentheses are added only when at least one detail is present, so a bare
                // title such as "Song" stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasArtist) {
                        titleWithDetails += artist;
                        if (hasAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleWithDetails += album;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleWithDetails += year;
                    }
                    titleText = titleWithDetails + ")";
                }
                itemText = titleText;
                // Remote items get their URL appended after the title text, so the shared text
                // points at the stream.
                if (audioItem.isRemote()) {
                    if (titleText.length() > 0) {
                        itemText = titleText + " ";
                    }
                    itemText += audioItem.url;
                }
            }
            else {
                // Without a title the URL is used on its own. With neither title nor URL, the text
                // is empty.
                final String url = audioItem.url;
                itemText = text;
                if (url != null && url.length() > 0) {
                    itemText = audioItem.url;
                }
            }
            text = itemText;
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * The maximum age in milliseconds the manager is asked to accept for the stored copy.
     * onCreate passes 0 while a track-info dialog is being restored and 86400000 otherwise. 24 ×
     * 60 × 60 × 1000 = 86400000, one day.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The same JSON file name is used by loadPlaylist, expandPlaylist and savePlaylist, so all
        // three work on one stored copy.
        final Intent intent = new Intent("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.action.LOAD", null, this, Audio323311_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME", "Audio323311_playlist.json");
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used here, while the load and save intents use the activity.
        final Intent intent = new Intent("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio323311_PlaylistManager.class);
        // The manager's current playlist is replaced with one built only from key, modes and
        // owner. The track resources are not given to the builder but travel in the intent as
        // resource ids.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio323311/playlist_804798_594165_323311";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerName = this.getClass().getName();
        Audio323311_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323311_track_files);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323311_track_titles);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323311_track_descriptions);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323311_track_types);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME", "Audio323311_playlist.json");
        // Saving is requested as part of the expansion, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, stops this spinner again.
        this.startRefreshSpinner();
    }

    /**
     * First step for setting a ringtone, notification or alarm on devices where writing system
     * settings needs the user's consent.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        // Both values are kept in fields because the user's answer only arrives later, in
        // onActivityResult. -1 in either field means nothing is pending.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    // Request code 50 is matched in onActivityResult.
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the system write-settings page for this app rather
                        // than the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev594165.app804798"));
                        Audio323311.this.startActivityForResult(intent, 50);
                        return;
                    }
                    // The negative button reaches this default branch, because showConfirmDialog
                    // gives the same listener to both buttons.
                    default: {
                        Audio323311.this.pendingPermissionType = -1;
                        Audio323311.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio323311.this.pendingPermissionType = -1;
                Audio323311.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * `soundType` is a RingtoneManager type (1, 2 or 4). The checks run in this order,
     * and each failure shows a long toast and returns: storage not mounted, no playlist, index out
     * of range, live stream, ringtone type on a device without telephony.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        // An index outside the playlist gives a null item, so it ends in the same toast as a
        // missing item.
        if (this.playlist.isValidIndex(trackIndex)) {
            audioItem = this.playlist.getItem(trackIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item, the playlist's asset folder and the sound type. Its
        // RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    /**
     * The label is forced visible after stopping, since the blinker may have stopped while it was
     * INVISIBLE. Without a time view, the blinker is not stopped at all.
     */
    private void stopBlinkingTimeView() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinkingTimeView() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared it. The time label is reset even when no
     * seek bar exists.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * If the options menu does not exist yet, only spinnerActive is set. onCreateOptionsMenu then
     * calls this again once refreshMenuItem exists. For example, a call from onCreate sets the
     * flag, and the spinner appears when the menu is built.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            this.spinnerActive = false;
        }
        else {
            this.spinnerActive = true;
        }
    }

    /**
     * Clears the pending flag as well, so a later menu creation does not bring the spinner back.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.spinnerActive = false;
    }

    /**
     * The central test used throughout: a player is bound and it holds the same list as this
     * screen.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * A null or empty file name, or an unbound cache service, counts as no file. Otherwise the
     * cache service resolves the path and the file is checked on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own getPreferences store used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev594165.app804798.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // The stored value must be a ShuffleMode constant name, or valueOf throws. With a
            // preferences object the stored value or SEQUENTIAL always wins over the playlist and
            // the player.
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            if (shuffleMode != null) {
                return shuffleMode;
            }
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same order as getShuffleMode. The stored REPEAT_MODE must be a RepeatMode constant name, or
     * valueOf throws. With a preferences object, the stored value or OFF is returned, so the
     * playlist and the player are not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            if (repeatMode != null) {
                return repeatMode;
            }
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Binds the current playlist to the list view, restores the saved scroll position, and then
     * handles any auto-play request. It returns at once when the view does not exist.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and listener. Later
            // calls only swap in the new playlist.
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio323311));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is written by savePlaylistState. 0 scrolls to the top when nothing was saved.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // autoPlayTrack comes from the launching intent. It is played only when the player is
            // stopped, or paused on a different playlist, so a paused session of this list is never
            // restarted.
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The launch request is used up whether or not it played, so a later refresh does
                // not replay it.
                this.autoPlayTrack = -1;
            }
            else {
                // Without a launch index, track 0 is played only if an auto-play was flagged as
                // pending.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            // The pending flag is also cleared after a launch index was handled, so at most one
            // auto-play happens per request.
            this.autoPlayPending = false;
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track position when it plays the same tracks.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the list comparisons below.
                Playlist.prepareSync();
                // When the player already holds this very playlist object, nothing needs carrying
                // over. When it holds an unrelated list, the method returns without handing over
                // the new one.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The player's own index is kept when it still points at the item the player
                    // is playing. Otherwise the item is searched in the new list, first as an item
                    // and then by URL. For example, if the player's index is -1 but it plays X,
                    // and X sits at row 6 of the new list, the index becomes 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list records the player's state, which savePlaylistState later stores by
                // name.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached also when the player had no playlist at all. In that case the new list is
            // simply handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the player. It needs a seek bar in the
     * layout and does nothing without one.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, since onStop clears the cached reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The maximum is the track duration, so progress values from the player and
                    // from POSITION_CHANGED use the same scale.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The player's text replaces the title only when no title has been shown yet,
                    // or when it still shows the no-track text.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String text;
                    // -1 means the player has no position yet, which is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // The updater is posted only while the player is playing. From then on it
                        // reposts itself every 1000 ms for as long as the player keeps playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // Only user drags are handled, so progress set from code never causes a
                        // seek. A drag while another list plays only moves the label.
                        if (fromUser && Audio323311.this.audioService != null) {
                            if (Audio323311.this.isPlayingPlaylist()) {
                                Audio323311.this.audioService.seekTo(progress);
                            }
                            Audio323311.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // When this list is not the one playing, the controls are reset to the no-track state
            // and the rows are redrawn to drop any playing mark.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinkingTimeView();
            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The save intent carries only the file name, so the list itself is handed over as the
     * manager's current playlist, which is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.action.SAVE", null, this, Audio323311_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME", "Audio323311_playlist.json");
        Audio323311_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Records the scroll position together with the player state and current track of the list. It
     * does nothing without a layout manager. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position;
            // When no row is completely visible, the top is stored instead.
            // refreshPlaylistView scrolls back to this index.
            if ((position = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the control row by view id. Play, pause and stop go to the player service, while
     * previous and next only move the local cursor when this list is not the one playing.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            // The player is given this list before the play intent, so TRACK_INDEX refers to this
            // list's rows. Without a playlist, index 0 is sent.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int currentIndex;
            if (this.playlist != null) {
                currentIndex = this.playlist.getCurrentIndex();
            }
            else {
                currentIndex = 0;
            }
            intent.putExtra("com.mivorio.dev594165.app804798.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev594165.app804798.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        else {
            if (id == R.id.prev) {
                // While this list plays, the player moves to the previous track itself. Otherwise
                // only the local current index moves back and the rows are redrawn.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else if (id == R.id.next) {
                // Same split as for previous: the player advances when this list is playing,
                // otherwise the local list advances as a manual step.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, judged by the stored
                // mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id selects the action: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share, 11 to 19 cache and player actions. onContextItemSelected
     * relies on this encoding.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        // Track info is offered only for an existing item. Without an item, the menu gets a
        // generic header instead.
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
        if (this.allowRingtone && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.allowNotification) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarm) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache and player actions are offered only where their handlers below would act.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Without an item or a bound cache service, the status counts as NONE, so no cancel entry
        // is added.
        final CacheItem.CacheStatus cacheStatus = (item != null && this.cacheService != null) ? this.cacheService.getItem(item.url).status : CacheItem.CacheStatus.NONE;
        if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
            contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is always offered, even when the item is missing.
        contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        // A row counts as current only when this list is the one in the player and the row is its
        // current index.
        final boolean isCurrent = this.audioService != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
        if (isCurrent) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Start over is offered for the current row, or for any row while both the player and the
        // cache are bound, because in that case only the stored progress is reset.
        if (isCurrent || (this.audioService != null && this.cacheService != null)) {
            contextMenu.add(18, position, 0, R.string.audio_context_menu_start_over);
        }
        if (item != null && this.cacheService != null && this.cacheService.isCached(item.url)) {
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track index given in onCreateItemContextMenu. -1 marks an item not
        // built there, which goes to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info stores the item and opens progress dialog 3. onPrepareDialog then starts the
        // lookup for pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need write-settings consent, which is always granted below API
            // level 23, and then storage permission. The group number is passed on as the pending
            // permission type.
            case 1: {
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.allowNotification) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.allowAlarm) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (this.allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlaying = this.buildNowPlayingText(item);
                            // If the built sentence is empty, a listening-to text naming the
                            // accent is shared instead.
                            final String text = nowPlaying.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAccentName(this, this.accentColor)) : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents with the same code and an equal intent would otherwise be
                        // merged into one.
                        final int requestId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        // The play request is wrapped so that the cache can start it after the
                        // download. It names the track index, the playlist id, the manager's
                        // action prefix and, if present, the title.
                        final Intent intent = new Intent("com.mivorio.dev594165.app804798.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev594165.app804798.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev594165.app804798.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev594165.app804798.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev594165.app804798.extra.PLAYLIST_MANAGER_PREFIX", Audio323311_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev594165.app804798.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the player reload this playlist file if it
                        // needs the list.
                        final Intent loadIntent = Audio323311_PlaylistManager.createLoadIntent(this, "Audio323311_playlist.json");
                        intent.putExtra("com.mivorio.dev594165.app804798.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent startPlayingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (startPlayingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache bound, the download is requested directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY set starts the cache service with the same
                        // play request.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.url, false, true, startPlayingIntent);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev594165.app804798.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY_INTENT", startPlayingIntent);
                            this.startService(cacheIntent);
                        }
                        buildEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Download only: the same two routes as above, but without an autoplay
                        // request.
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(item.url);
                            return true;
                        }
                        final Intent intent = new Intent("com.mivorio.dev594165.app804798.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Cancelling needs the bound cache service. Without it this group does
                    // nothing.
                    if (item != null) {
                        this.cacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Groups 16 and 17 pause or stop, and only when this list is the one playing and the
            // row is its current track. Clearing pending play keeps the player from starting again
            // afterwards.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    // The start position is reset and the pending play is cleared before pausing.
                    this.audioService.startPosition = 0;
                    this.audioService.setPendingPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPendingPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    // For the current row the player seeks back to 0 and the cached progress is
                    // zeroed. For any other row only the cached progress is zeroed, keyed by
                    // getItemKey. The rows are redrawn only if something was reset.
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPendingPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.url);
                            return true;
                        }
                        final Intent cacheIntent = new Intent("com.mivorio.dev594165.app804798.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", item.url);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every listed group that breaks ends here and reports the item as handled, including when
        // its guard failed.
        return true;
    }

    /**
     * The view is looked up lazily and cached. Without it the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing. Other code compares it with the no-track
     * text, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The current index is set first and the item is then read back through the adapter. Without
     * an adapter, an item or a player, nothing is played.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(currentIndex);
        }
        else {
            item = null;
        }
        if (item == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        // Clears any pending play before the explicit play request.
        this.audioService.setPendingPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev594165.app804798.extra.TRACK_INDEX", currentIndex);
        this.startService(intent);
        // Forces the title view to be looked up again on the next setTrackTitle.
        this.trackTitleView = null;
        // If the player is not bound yet, binding with the play intent brings it up. The
        // connection callback refreshes the UI, which otherwise happens right
        // away.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.refreshPlayerUi();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony. Only a phone type of PHONE_TYPE_NONE counts
     * as no telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The pending type is used as the permission request code, so onRequestPermissionsResult can
     * tell ringtone (1), notification (2) and alarm (3) apart.
     */
    private void requestStoragePermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without the permission, either a rationale dialog or the system prompt is shown and the
        // action resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio323311.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio323311.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio323311.this.pendingPermissionType = -1;
                                Audio323311.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio323311.this.pendingPermissionType = -1;
                        Audio323311.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
            }
            return;
        }
        // Permission types map to sound types 3 → alarm, 2 → notification, 1 → ringtone.
        switch (pendingPermissionType) {
            case 3: {
                this.setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                this.setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                this.setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
        }
        // After a direct action, the pending values are cleared so a later result callback cannot
        // repeat it.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * -1 means no medium color: the toolbar theme's text color is used, if a theme is set.
     * themeColor tints the main controls and times. tintColor, derived from it through the toolbar
     * theme, tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(final int mediumColor) {
        if (mediumColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.themeColor = mediumColor;
        }
        this.tintColor = this.themeColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView)this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.themeColor);
        }
        final TextView currentTimeLabel = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.themeColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.themeColor);
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The superclass sets the content view through setContentView(), so the views looked up
        // below exist.
        super.onCreate(bundle);
        // Every receiver in this class is registered with this local manager in onStart.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio323311_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id. If inflation yields nothing the stub is
            // hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // A button already cached is kept. Otherwise it is looked up in the inflated controls.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.playlistView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // A vertical list whose manager is kept in a field for saving and restoring the scroll
        // position.
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // -1 means the accent is not resolved yet.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean showingTrackInfo = false;
        // Restores the track-info dialog state, the title, the spinner state and the refresh flags
        // saved by onSaveInstanceState. A pending item means a lookup was running, so the dialog
        // counts as showing.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = showingTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.spinnerActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A launch index of -1 means no auto-play. refreshPlaylistView or the player
            // connection plays any other index.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A new request is made only while the manager is not already loading or expanding. A
        // running request reports back through PlaylistManagerReceiver.
        if (!Audio323311_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio323311_track_types, R.array.Audio323311_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                long maxAgeMillis;
                if (!this.trackInfoShowing && !showingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that cannot be expanded is built directly from the resource arrays and
                // shown without the manager.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio323311/playlist_804798_594165_323311";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio323311_track_files, R.array.Audio323311_track_titles, R.array.Audio323311_track_descriptions, R.array.Audio323311_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A running request after a fresh start still needs the refresh flags. After
            // recreation they come from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio323311_track_types, R.array.Audio323311_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            if (Audio323311_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its layout.
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The screen rotation at creation is recorded in lastRotation.
            this.lastRotation = defaultDisplay.getRotation();
        }
        // The theme colors apply until onToolbarSwatchReady supplies a swatch.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll position is read live only while the info dialog is showing. Otherwise the
        // last stored value is saved.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.spinnerActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here. An EXPANDED status triggers a new expansion,
        // and a SAVED status reloads the stored copy with a one-day maximum age.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio323311_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position so refreshPlaylistView can scroll back after a return.
        this.savePlaylistState();
        // Reset on each pause and set again in onRetainCustomNonConfigurationInstance, which the
        // framework calls when the activity is recreated for a configuration change.
        this.retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Switches between play and pause buttons. The views are looked up lazily in case they were
     * not found at creation.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only while this list is the one playing, and the
        // two buttons are always opposite.
        showPause = (showPause && this.isPlayingPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService between the request and onServiceConnected.
        // onStop unbinds in either state.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev594165.app804798.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev594165.app804798.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The bind result is stored, so a failed bind is retried on the next start and never
            // unbound.
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev594165.app804798.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and set to null in onStop, so every start registers a
        // fresh one.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev594165.app804798.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev594165.app804798.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev594165.app804798.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev594165.app804798.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev594165.app804798.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev594165.app804798.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev594165.app804798.Audio323311.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev594165.app804798.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // Draws the controls from whatever player state is known now. The connection callback
        // redraws them once the player is bound.
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable && !Audio323311_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // cancel(true) ends the sync loop, and its empty onCancelled means no redraw follows.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // These view references are dropped and looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int mediumColor) {
        // -1 means no toolbar color. The controls background is then left alone, but the medium
        // color is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout mediaControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(mediumColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio323311_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the style name "material".
        return Audio323311.activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * One Toast is reused, so quick mode changes replace the message instead of queueing.
     */
    private void showToast(final String text) {
        // Null or empty texts are ignored, so callers can pass a null message.
        if (text == null) {
            return;
        }
        if (text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local list and then to the player's list, updates the indicator and
     * persists the mode under PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The player's list is reshuffled only when it does not play its tracks in the same
            // order as the local list, which was shuffled just above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.matchesOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The player is updated first and the local list second. The mode is persisted under
     * REPEAT_MODE so that getRepeatMode and the options menu reflect it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`. Dismissing the dialog
     * with back calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Below Marshmallow, writing system settings needs no user consent, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. With consent, the pending
        // action moves on to the storage permission step. Without it, the pending action is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon. When sharing is off, the item is
        // removed.
        if (this.allowShareMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is shown now.
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.spinnerActive) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by expansion.
                this.savePlaylistState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // While the player has a track, its now-playing text is shared, unless it is the
                // no-track text, with the URL added for remote items. Otherwise the local current
                // item is described.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String text = nowPlaying.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAccentName(this, this.accentColor)) : nowPlaying;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle choices are applied and then still passed to the superclass, since
                // `handled` stays false.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop is reported as handled even without a bound player.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleGroupItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroupItem != null) {
            final SubMenu subMenu = shuffleGroupItem.getSubMenu();
            if (subMenu != null) {
                // The radio item matching the stored shuffle mode is checked each time the menu
                // opens.
                final MenuItem checkedItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatGroupItem != null) {
            final SubMenu subMenu = repeatGroupItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    // Sequential shows the plain icon in the muted tint. Shuffle keeps the current
                    // icon and switches to the theme color.
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.themeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    // OFF uses the plain icon in the muted tint. ONE_TRACK uses the repeat-one
                    // icon and ALL_TRACKS the plain icon, both in the theme color.
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.themeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A live stream whose URL
     * equals it skips the network fetch.
     */
    private boolean isNewMetadata(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: 2 shows the track-info layout and 3 is the progress dialog shown while a
     * lookup runs. The framework caches them, so onPrepareDialog fills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Closing the info dialog clears the flag that onSaveInstanceState uses to
                        // restore it.
                        Audio323311.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio323311.this.trackInfoShowing = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog, so the next showDialog(3) builds a new one.
                        if (Audio323311.this.pendingTask != null) {
                            Audio323311.this.pendingTask.cancel(true);
                            Audio323311.this.pendingTask = null;
                            Audio323311.this.pendingItem = null;
                            Audio323311.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its listener does not act on a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 3 a lookup is started for pendingItem. For dialog 2 the stored track-info
        // fields are copied into the views.
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream is fetched only when its URL is not the last bad one.
                        // Otherwise its info is shown at once without stream metadata.
                        if (this.isNewMetadata(pendingItem.url)) {
                            this.pendingItem = pendingItem;
                            final MetadataFetchProgressListener metadataListener = new MetadataFetchProgressListener() {
                                @Override
                                public final void progress(final String url, final int read, final int length) {
                                    // The progress dialog is indeterminate.
                                }
                                @Override
                                public final void ioError(final String url, final IOException e) {
                                    // On a network error the error listener is told first, and the
                                    // info is then shown without metadata.
                                    new Audio323311_TrackResultListener(Audio323311.this, pendingItem).onTrackError(url, -1);
                                    Audio323311.this.showTrackInfo(pendingItem, MetadataInfo.empty());
                                }
                                @Override
                                public final void completed(final String url, final MetadataInfo info) {
                                    new Audio323311_TrackResultListener(Audio323311.this, pendingItem).onTrackResult(info);
                                }
                            };
                            final MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                            this.pendingTask = fetchTask;
                            fetchTask.execute(new String[] { pendingItem.url });
                            return;
                        }
                        this.showTrackInfo(pendingItem, MetadataInfo.empty());
                        return;
                    }
                    this.pendingItem = pendingItem;
                    final PlaylistItemLoadProgressListener trackInfoListener = new PlaylistItemLoadProgressListener() {
                        @Override
                        public final void progress(final int track, final int count, final String title, final int read, final int length) {
                            // The progress dialog is indeterminate.
                        }
                        @Override
                        public final void ioError(final String title, final IOException e) {
                            new Audio323311_TitleOnlyTrackInfo(Audio323311.this, pendingItem).run();
                        }
                        @Override
                        public final void completed(final String title, final MetadataInfo info) {
                            new Audio323311_TagListener(Audio323311.this, pendingItem).onTagsLoaded((TrackInfo) info);
                        }
                    };
                    // Asset tracks are read from the app's assets through a file descriptor. Other
                    // tracks go through ShoutcastTask.
                    if (pendingItem.isAsset()) {
                        final TrackInfoAssetTask assetTask = new TrackInfoAssetTask(trackInfoListener);
                        this.pendingTask = assetTask;
                        try {
                            final String url = pendingItem.url;
                            final String folder = this.playlist.folder;
                            // The path is prefixed with the playlist folder when one is set. For
                            // example, folder "music" and url "a.mp3" give "music/a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and only
                            // the item's title is shown, posted to the handler.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio323311_TitleOnlyTrackInfo(this, pendingItem));
                            }
                            return;
                        }
                    }
                    final ShoutcastTask shoutcastTask = new ShoutcastTask(trackInfoListener);
                    this.pendingTask = shoutcastTask;
                    shoutcastTask.execute(new String[] { pendingItem.url });
                    return;
                }
                // With no pending item, a failure notice is posted instead of a lookup.
                if (this.handler != null) {
                    this.handler.post(new Audio323311_TrackInfoFailure(this));
                }
            }
            return;
        }
        // Dialog 2 is filled only while it is meant to be showing and its view exists.
        if (!this.trackInfoShowing || this.trackInfoView == null) {
            return;
        }
        final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            String text;
            // An empty title shows the no-title text.
            if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                text = this.getString(R.string.track_has_no_title);
            }
            else {
                text = this.trackInfoTitle;
            }
            titleText.setText(text);
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, stream info, description) shows its heading, rule and
        // text only when its value is non-empty, and hides all three otherwise.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after layout, when the restored offset can take
                    // effect.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio323311.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends a lookup and shows its result in dialog 2. The lookup fields are cleared at once, and
     * the UI work is posted to the handler, which was created with the activity and so runs on its
     * main thread.
     */
    private void showTrackInfo(final AudioItem pendingItem, final MetadataInfo metadataInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio323311.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // The result counts as no metadata when it is null or the very
                    // MetadataInfo.empty() instance, compared by reference. The title is then the
                    // item's title alone.
                    if (metadataInfo == null || metadataInfo == MetadataInfo.empty()) {
                        Audio323311.this.trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // The current song is put under the title, separated by two line breaks.
                        // For example, "Radio" playing "Tune" gives "Radio", a blank line, then
                        // "Tune".
                        if (metadataInfo.getCurrentSong().length() > 0) {
                            Audio323311.this.trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + metadataInfo.getCurrentSong();
                        }
                        else {
                            Audio323311.this.trackInfoTitle = pendingItem.title;
                        }
                        // Builds the stream section with one line each: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = Audio323311.this.getString(metadataInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio323311.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadataInfo.currentListeners), Integer.valueOf(metadataInfo.uniqueListeners)) + lineSeparator
                                + Audio323311.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadataInfo.peakListeners)) + lineSeparator
                                + Audio323311.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadataInfo.maxListeners)) + lineSeparator
                                + Audio323311.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadataInfo.bitrate));
                    }
                    Audio323311.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are cleared so that no values from an earlier track
                    // remain.
                    Audio323311.this.trackInfoArtist = "";
                    Audio323311.this.trackInfoAlbum = "";
                    Audio323311.this.trackInfoYear = "";
                    Audio323311.this.trackInfoDescription = pendingItem.description;
                    Audio323311.this.trackInfoScrollY = 0;
                    Audio323311.this.trackInfoShowing = true;
                    Audio323311.this.showDialog(2);
                    Audio323311.this.isNewMetadata(pendingItem.url);
                }
            });
        }
    }

    /** A lookup's result (a MetadataInfo, or none) shown in dialog 2. */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        // trackResult must be a MetadataInfo or null. Any other TrackResult type throws
        // ClassCastException here.
        this.showTrackInfo(item, (MetadataInfo) trackResult);
    }

    /** Forgets the finished lookup. */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /** Dialog 2 opens scrolled to the top for the new track. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Drops a dialog 2 built for an earlier track, so that showDialog(2) builds it anew. */
    void refreshTrackInfoState() {
        this.removeDialog(2);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request codes are the pending permission types from requestStoragePermission. A
        // denied or interrupted request, with an empty grantResults array, does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared after every result, granted or not.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * -1 until onCreate resolves the app accent. It is also used to name the accent in share
     * texts.
     */
    int accentColor = -1;
    /**
     * 1, 2 or 3 while a ringtone, notification or alarm request waits for permission. -1 when none
     * is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType;
    /**
     * The list shown on screen. It may be the same object as the player's list, after the player
     * connection adopted it.
     */
    private Playlist playlist;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;

    private ImageButton pauseButton;
    private Audio323311.AudioServiceReceiver audioReceiver;
    private Audio323311.SetRingtoneReceiver ringtoneReceiver;
    private Audio323311.PlaylistManagerReceiver playlistReceiver;
    private Audio323311.AudioCacheServiceReceiver cacheReceiver;
    private Toast toast = null;
    private TextView trackTitleView;
    private int lastRotation;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean trackInfoShowing;

    int trackInfoScrollY;

    /**
     * Tint for the main controls and time labels. It is replaced by applyToolbarColors.
     */
    private int themeColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat indicators in their off state.
     */
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is true once the player connection has reported in. serviceBinding is true from
     * bindService until onStop, so neither start nor playTrack binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the context menu entry and its handler.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;

    private boolean allowShareMenu = true;
    /**
     * Asks for track 0 to be played once the list and player are ready. onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * The row index to auto-play, or -1 for none.
     */
    private int autoPlayTrack;
    private boolean retainedInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request that arrived before the refresh menu item existed.
     */
    private boolean spinnerActive;
    /**
     * True when the refresh menu item should be kept.
     */
    private boolean refreshAvailable;
    /**
     * True when the track resources can be expanded by the manager. Loading, saving on stop and
     * onRestart refreshes only happen for such lists.
     */
    private boolean playlistExpandable;

    private int toolbarColor;

    /**
     * The item whose track info is being fetched. It is non-null while dialog 3 is up and saved
     * across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so it can be cancelled from the dialog or onDestroy.
     */
    PlaylistTask pendingTask;
    /**
     * The title text last shown, compared with the no-track string in several places.
     */
    private String statusText;

    private View trackInfoView;

    private CacheListener cacheListener;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Audio323311.CacheSyncTask cacheTask;
    /**
     * The last URL whose metadata lookup failed. isNewMetadata uses it to skip refetching that
     * stream.
     */
    volatile String lastBadUrl;
    /**
     * Connects the player. On connection the screen is redrawn from the player, the two sides are
     * given one shared playlist object, and any pending auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder holds a reference to the service, and the service is read from it.
            Audio323311.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio323311.this.serviceBound = true;
            Audio323311.this.refreshPlayerUi();
            if (Audio323311.this.audioService != null && Audio323311.this.isPlayingPlaylist() && Audio323311.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio323311.this.startBlinkingTimeView();
            }
            if (Audio323311.this.playlist != null && Audio323311.this.audioService != null) {
                final Playlist servicePlaylist = Audio323311.this.audioService.getPlaylist();
                // If the player already holds a non-empty copy of this list, its object is adopted
                // here and in the adapter, so both sides share one current index. If the player's
                // list is empty or null, this list is handed to it. A different non-empty list in
                // the player is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio323311.this.playlist.isSameList(servicePlaylist)) {
                        Audio323311.this.playlist = servicePlaylist;
                        Audio323311.this.audioService.startPosition = 0;
                        Audio323311.this.audioService.setPendingPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio323311.this.playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio323311.this.audioService.setPlaylist(Audio323311.this.playlist);
                    Audio323311.this.audioService.startPosition = 0;
                    Audio323311.this.audioService.setPendingPlay(false);
                }
                // A launch index wins over the pending flag, and each is used only once.
                if (Audio323311.this.autoPlayTrack >= 0) {
                    Audio323311.this.playTrack(Audio323311.this.autoPlayTrack);
                    Audio323311.this.autoPlayTrack = -1;
                    Audio323311.this.autoPlayPending = false;
                }
                else if (Audio323311.this.autoPlayPending) {
                    Audio323311.this.playTrack(0);
                    Audio323311.this.autoPlayPending = false;
                }
            }
            Audio323311.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio323311.this.serviceBound = false;
        }
    };
    /**
     * Connects the cache. The cache data files are switched to and preloaded before the sync task
     * runs, so it sees this screen's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder cacheBinder) {
            Audio323311.this.cacheService = (AudioCacheService)((ServiceBinder)cacheBinder).serviceRef.get();
            Audio323311.this.cacheBound = true;
            Audio323311.this.cacheService.switchTo("audio_cache.dat");
            Audio323311.this.cacheService.preload("Audio323311_cache.dat");
            // A new task is created on every connection. onStop cancels the latest one.
            Audio323311.this.cacheTask = new CacheSyncTask();
            Audio323311.this.cacheTask.activity = Audio323311.this;
            Audio323311.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio323311.this.cacheBound = false;
            Audio323311.this.cacheListener = null;
        }
    };

    /**
     * Alternates the time label between VISIBLE and INVISIBLE. INVISIBLE keeps its space,
     * so the controls row does not shift while blinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio323311.this.currentTimeView != null) {
                Audio323311.this.currentTimeView.setVisibility(Audio323311.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio323311.this.blinkVisible = !Audio323311.this.blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the player once a second while it plays. It stops on its own once the player is no
     * longer playing, or when the player or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio323311.this.audioService == null) {
                return;
            }
            if (Audio323311.this.seekBar == null) {
                return;
            }
            final int position = Audio323311.this.audioService.getCurrentPosition();
            if (position != -1) {
                Audio323311.this.seekBar.setProgress(position);
                Audio323311.this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                Audio323311.this.seekBar.setProgress(position);
                Audio323311.this.setCurrentTimeText("0:00");
            }
            if (Audio323311.this.audioService.isPlaying()) {
                Audio323311.this.seekBar.postDelayed(Audio323311.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Defaults that mean not yet known: rotation -1, stream player type, and no auto-play track.
     */
    public Audio323311() {
        this.lastRotation = -1;
        this.playerType = PlayerType.STREAM;
        this.autoPlayTrack = -1;
    }
}
