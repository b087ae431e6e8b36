/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, while a bound
 * AudioCacheService keeps track of downloaded copies. onStart binds both services and registers
 * four local broadcast receivers, and onStop unbinds and unregisters them, so service callbacks
 * and receivers are active only between those two calls. The playlist is built directly from
 * resource arrays, or, when it is expandable, loaded or expanded by Audio323312_PlaylistManager,
 * which reports back through broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat
 * modes are stored in a named preferences file and copied into both the activity's playlist and
 * the service's. Row context menus set ringtones after a chain of permission checks, share text,
 * download or delete cached files, control playback, or open a track info dialog filled by
 * background tasks.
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
 * Implements the adapter's click and long-press listener interfaces and View.OnClickListener, so
 * row taps (onItemClick), row context menus (onCreateItemContextMenu) and the six control buttons
 * wired in onCreate (onClick) all report back to this activity.
 */
public class Audio323312 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ItemLongClickListener {

    /**
     * -1 marks the accent colour as not yet resolved; onCreate fills it from AppInfo, and the
     * share actions pass it to AppInfo.getAccentName to build fallback text.
     */
    int themeAccentColor = -1;

    private static boolean enabled = true;
    /**
     * Static, so every instance asks the same helper whether the parent screen named "material" is
     * reachable.
     */
    private static MivorioActivity.ParentHelper sharedInfo = new MivorioActivity.ParentHelper();

    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Together these hold the ringtone request code (1 to 3) and the playlist row for a permission
     * flow that spans dialogs, the settings screen and permission callbacks; -1 in both means that
     * no flow is pending.
     */
    private int pendingPermissionRequest = -1, pendingPermissionIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one already
     * on screen.
     */
    private Toast toast = null;
    /**
     * ARGB defaults: mostly opaque white. applyToolbarColors replaces both, and the shuffle and
     * repeat icons use accentColor for "off" and iconColor for "on".
     */
    private int iconColor = 0xdfffffff, accentColor = 0xdfffffff;

    private CacheListener cacheListener;

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() { return true; }
    /**
     * -1 means the swatch has no colour. A vibrant colour paints the inflated control bar, and
     * mediumColor goes to applyToolbarColors, which treats -1 as "use the toolbar theme's text
     * colour".
     */
    protected void onToolbarSwatchReady(int vibrantColor, final int mediumColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null) mediaControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(mediumColor);
    }

    /**
     * Delegates to the shared static helper with the fixed key "material".
     */
    protected boolean isParentReachable() {
        return sharedInfo.isReachable(this, "material");
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected boolean isDetailActivity() {
        return false;
    }
    public String[] getParentClassNamesArray() {
        return Audio323312.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * serviceBinding is set before bindService returns, so a second onStart or playTrackAt does
     * not bind again while the first connection is still pending; onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private AudioService audioService = null;

    /**
     * Runs when the bind from onStart or playTrackAt completes. It refreshes the seek bar,
     * reconciles the activity's playlist with the service's, then carries out any auto-play
     * request that refreshList has not already used.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef is a reference that can return null, which is why every later use of
            // audioService checks it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is paused on this list makes the current time blink, the same cue
            // that the Paused broadcast gives.
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // Share our playlist with the service, or adopt the service's copy of it.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's object so that both sides and the adapter share one Playlist;
                    // startPosition and pending play are reset so that nothing starts on its own.
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // If no playlist was returned, provide it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPendingPlay(false);
                }

                // Start playback if it was requested. As in refreshList, this never
                // interrupts playback: only a stopped service, or one paused on another list, plays.
                boolean isOurPlaylist = playlist.isSameList(audioService.getPlaylist());
                // Example: the service is playing another activity's list, so it is neither
                // stopped nor paused and idle is false; the auto-play request is then dropped
                // without interrupting that playback.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist);
                // An explicit track from the launching intent takes priority over the default of
                // track 0, and both flags are cleared whether or not playback starts, so the
                // request is used at most once.
                if (autoPlayTrack >= 0) {
                    if (idle) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are read from the stored preferences, not from either playlist.
            updateModeIcons();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // calls still go to the last instance.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService audioCacheService = null;
    /**
     * On connect, the cache service is switched to AudioService.CACHE_FILENAME and this activity's
     * cache file is preloaded, and only then does AudioLoadTask run, so the reconciliation reads
     * statuses from the right store.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo(AudioService.CACHE_FILENAME);
            audioCacheService.preload("Audio323312_cache.dat");
            // Kept in a field so that onStop can cancel it; the task reads the activity's fields
            // directly through its activity reference.
            cacheTask = new AudioLoadTask();
            cacheTask.activity = Audio323312.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection also drops the cache listener, while audioCacheService keeps its last
            // reference.
            cacheListener = null;
        }
    };

    /**
     * Works out iconColor (the swatch colour, or the toolbar theme's text colour when mediumColor
     * is -1 and the theme attribute resolves; otherwise the previous value stays) and a tinted
     * accentColor, then paints the controls. Playback buttons and texts use iconColor, and the
     * mode indicators start with accentColor.
     */
    private void applyToolbarColors(int mediumColor) {
        // Handle the play button.
        if (mediumColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            iconColor = mediumColor;
        }

        // accentColor falls back to iconColor itself when the toolbar_theme attribute does not
        // resolve to a resource.
        accentColor = iconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the solid colour.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // And the pause button.
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) txtView.setTextColor(iconColor);

        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) txtView.setTextColor(iconColor);

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if (button != null) button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Both indicators start in the accent ("off") colour; updateShuffleIcon and
        // updateRepeatIcon switch them to iconColor when a mode is active.
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) txtView.setTextColor(iconColor);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323312_activity_title);
    }
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private SeekBar seekBar = null;
    private boolean seekBarVisible = false;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * A Handler created on the thread that constructs the activity; onTrackInfoReady posts through
     * it so that dialog changes run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. A position of -1 shows "0:00". Rescheduling
     * happens only while isPlaying is true, so the loop ends by itself on pause or stop, and
     * updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns "audio_event": the literal lowercased with a suffix appended.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The view is looked up on first use and cached; if it is not found, the text is silently
     * dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String statusText;
    /**
     * statusText is stored even when the view is missing, because updateSeekBar, the state
     * receiver and onSaveInstanceState compare or persist it against the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, which makes the time
     * blink while paused; startBlinking and hideTimeIndicator start and stop it.
     */
    private Blinker progressUpdater = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (seekBarVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                seekBarVisible = !seekBarVisible;
            }
        }
    });

    /**
     * Looks up the seek bar again on every call, because onStop clears it. When the service plays
     * this list it enables the bar, sets its range, title and times and installs the drag
     * listener; otherwise it resets everything to "0:00" and the no-track title and redraws the
     * rows.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and seekTo
                    // positions use the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is written only when no title is shown yet, so an error
                    // message or title set by a broadcast is not overwritten on every refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int time = audioService.getDuration();
                    if (time != -1) setTotalTimeText(TimeFormatter.format(time));
                    else setTotalTimeText("0:00");
                    // Starts the one-second updater; it keeps running only while the service
                    // reports isPlaying.
                    if (audioService.isPlaying()) seekBar.postDelayed(seekBarUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is playing; setProgress calls
                // from the updater and broadcasts arrive with fromUser false, so they never seek
                // back into the track.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    // Don't need to respond to this.
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The service's playing flag still passes through updatePlayPauseButtons, which
                // ANDs it with isPlayingOurPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is absent or plays another list, so the bar is disabled and the
                // controls show an idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeIndicator();
                // Rows that show play state are redrawn so that none still looks current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE wins and defaults to SEQUENTIAL when the key is missing. valueOf
     * either returns a constant or throws, so the playlist and service fallbacks run only if
     * getAudioPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only without preferences: the activity's playlist is tried first, then the
        // service's, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE (default OFF), then the playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * track in this activity's private preferences, not in the shared audio preferences file;
     * refreshList later scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // so the saved index becomes 0 instead of -1.
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's list is the same list as this one; most
     * playback controls and the service receiver are gated on it.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * On and off are told apart by tint: SEQUENTIAL and any other mode reset the shuffle drawable
     * with accentColor, while SHUFFLE keeps the drawable and uses iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it, applies the same mode to the
     * service's copy, updates the icon and stores PLAYLIST_MODE. With SHUFFLE, the service copy is
     * reshuffled only when matchesOrder reports a different order from ours, or when the activity
     * has no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service copy gets the mode as well, so the next track it picks follows the new
        // setting.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.matchesOrder(playlist)) servicePlaylist.shuffle();
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Storing the mode makes it win over the playlist's own field when getShuffleMode reads it
        // next.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu items pass null and the shuffle button passes a string, so only the button shows a
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable in accentColor, ONE_TRACK the repeat-one drawable in
     * iconColor, and ALL_TRACKS the repeat drawable ending in iconColor; any other mode is drawn
     * like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist field, then
     * updates the icon and stores REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called after connection and after playlist loads so that the icons match the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A fixed file name, unlike getPreferences, which is private to this activity class; any code
     * that opens the same name reads and writes the same shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(
                "com.mivorio.dev594165.app804798.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Exactly one of play and pause is visible. isPlaying is narrowed by isPlayingOurPlaylist, so
     * while another list plays, this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinking and forces the time back to visible; if the time view has not been looked
     * up yet, nothing is stopped.
     */
    private void hideTimeIndicator() {
        if (progressUpdater != null && currentTimeView != null) {
            progressUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on the Paused state, in onServiceConnected and after a playlist load when the service
     * is paused on this list.
     */
    private void startBlinking() {
        if (progressUpdater != null) progressUpdater.start();
    }

    /**
     * Looks the bar up if needed and shows position 0 with "0:00"; used when the service reports
     * Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Marks the row current, then, only if both the adapter item and the service exist, hands the
     * whole playlist to the service and starts playback at that index. Without a service, only the
     * current index changes.
     */
    private void playTrackAt(int index) {
        // Set before the service is given the playlist, so the list it receives already points at
        // the chosen track.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this activity's playlist object itself, so later index changes here
            // are visible to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPendingPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            startService(playIntent);

            trackTitleView = null;  // In case we need to update it.
            // Binds with the same play intent if the activity is not bound yet; once bound,
            // onServiceConnected refreshes the seek bar, otherwise it is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Null or empty text is ignored; otherwise the one cached Toast gets the text and is shown
     * again.
     */
    private void showToast(String originalText) {
        if (originalText == null || originalText.length() <= 0) return;

        if (toast == null) {
            toast = Toast.makeText(Audio323312.this, "",
                    Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(originalText);
            toast.show();
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code; back or a
     * tap outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String requestString,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(requestString)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code and item index are stored first, because the rationale dialog and
     * onRequestPermissionsResult arrive later and need them. Every exit path either acts on the
     * stored values or resets both to -1. Request codes 1, 2 and 3 map to the RingtoneManager types
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, matching ringtoneTypeName.
     */
    private void handleRingtonePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        // Storage permission is checked second; callers reach this only after canWriteSettings is
        // true, or after returning from the settings screen.
        int status = ContextCompat.checkSelfPermission(Audio323312.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial, so the explanation comes first and the request is made
            // only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio323312.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking again.
                String reasonString = getString(R.string.file_save_permission_request);
                showPermissionDialog(reasonString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored request code, which equals requestCode at this
                                // point, so onRequestPermissionsResult can map it back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio323312.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which reads the row from
                // pendingPermissionIndex.
                ActivityCompat.requestPermissions(Audio323312.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the ringtone is set at once and the pending pair is
            // cleared.
            switch (requestCode) {
                case SET_RINGTONE_DIALOG_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_DIALOG_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_DIALOG_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so only newer
     * releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device that reports
     * PHONE_TYPE_NONE is treated as unable to take a ringtone, which hides the ringtone menu item
     * and blocks TYPE_RINGTONE in setRingtoneFromItem.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending pair and asks the user to open the write-settings screen; the return
     * comes to onActivityResult under SET_REQUIRED_PERMISSION_REQUEST, which goes on to the
     * storage permission step.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        // We'll only ask the user if we need to, so always display a rationale.
        String reasonString = getString(R.string.write_settings_permission_request);
        showPermissionDialog(reasonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this application directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev594165.app804798"));
                        // The settings screen gives no useful result code, so onActivityResult
                        // checks the permission again itself.
                        startActivityForResult(intent, SET_REQUIRED_PERMISSION_REQUEST);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Kept separate from the ringtone request codes 1 to 3 so that onActivityResult can recognise
     * the return from the write-settings screen.
     */
    private static final int SET_REQUIRED_PERMISSION_REQUEST = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_REQUIRED_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    // Re-entry runs the storage permission check with the same request code and
                    // row.
                    handleRingtonePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_DIALOG_REQUEST:
                // An empty grantResults, which an interrupted request can produce, is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionIndex holds the playlist index here, not a ringtone type.
                    // The ringtone type is the second argument.
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_DIALOG_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_DIALOG_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes that are not ours still reach the superclass; the pending pair is cleared
                // even then.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing after the switch is what ends each permission flow started by
        // handleRingtonePermission.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Hands fromList to the service while keeping its position. If the service holds a different
     * list, it returns and nothing is handed over. If the service has the same list, the current
     * track index is carried over, matched by item or by URL when the stored index no longer
     * points at the playing track, and the service's player state is copied.
     */
    private void syncPlaylist(Playlist fromList) {
        if (audioService != null && fromList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // In the receivers, playlist already refers to fromList when this runs, so the
                // test is whether the service's object differs from the newly loaded one.
                if (!servicePlaylist.isSame(playlist)) {
                    if (servicePlaylist.isSameList(fromList)) {
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only when it is set and still names
                        // the track being played; otherwise the playing item is looked up in the
                        // new list, first as an item and then by its URL.
                        if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                trackIndex = fromList.indexOf(item);
                                if (trackIndex == -1) trackIndex = fromList.indexOf(item.url);
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // The index is applied only if isValidIndex accepts it, so a track missing
                        // from the new list leaves the current index unchanged.
                        if (fromList.isValidIndex(trackIndex)) fromList.setCurrentIndex(trackIndex);
                    } else {
                        // The service is playing a different list, so it is neither given this one
                        // nor disturbed.
                        return;
                    }
                }
                // Copies the service's state so that savePlaylistPosition and the adapter see
                // whether this list is playing or paused.
                fromList.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, in which case the new list is
            // simply handed over.
            audioService.setPlaylist(fromList);
            audioService.startPosition = 0;
        }
    }

    /**
     * The request codes are used with permission requests and the dialog ids with showDialog;
     * these are separate mechanisms, so the overlapping values 2 and 3 do not collide.
     */
    private static final int
            SET_RINGTONE_DIALOG_REQUEST = 1,
            SET_NOTIFICATION_DIALOG_REQUEST = 2,
            SET_ALARM_DIALOG_REQUEST = 3,
            TRACK_INFO_DIALOG = 2,
            FETCHING_INFO_DIALOG = 3;

    /**
     * Creates the adapter the first time and swaps the playlist into it after that, restores the
     * scroll position saved by savePlaylistPosition, and uses any pending auto-play request the
     * same way onServiceConnected does; whichever of the two first sees both a playlist and a
     * service uses it.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // Build the adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio323312);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex defaults to 0, so a first run starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(lastIndex);
        }

        // Without a connected service the request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isOurPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; this fits in an int and is widened to long
     * when passed as the maximum age of the saved playlist.
     */
    private final static int PLAYLIST_STALE_MILLISECONDS = 24 * 60 * 60 * 1000;

    private int lastRotation = -1;

    /**
     * autoPlayPending asks for track 0 on a fresh launch; needRefreshAction keeps the refresh item
     * in the menu; refreshAnimating remembers a spinner that was asked for before the menu
     * existed.
     */
    private boolean autoPlayPending = false, refreshAnimating = false, needRefreshAction = false;
    /**
     * The row index from the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem = null;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable = false;
    /**
     * Set when a configuration change retains an instance and cleared again in onPause.
     */
    private boolean retainingInstance = false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is still busy, cancels the cache task,
        // unbinds both services and unregisters all four receivers. Each field is reset so that
        // the next onStart binds and registers afresh.
        super.onStop();

        // Skipped while the manager is saving or expanding, so the activity does not start a
        // second save on top of its work.
        if (playlistExpandable && !Audio323312_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache status task, if it may still be running.
        if (cacheTask != null) {
            // AudioLoadTask checks isCancelled between rows, so cancelling stops the loop early
            // and keeps onPostExecute from redrawing.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from services.
        if (serviceBound || serviceBinding) {
            // serviceBinding is included because a bind still pending also needs unbindService to
            // release it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unlisten to broadcasts.
        if (audioReceiver != null) {
            // onStart creates a receiver only when its field is null, so nulling each one here
            // lets the next onStart register again.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These cached views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and item exist, that the
     * item is not a live stream and, for TYPE_RINGTONE, that the device has telephony; then
     * SetRingtoneService does the work. type must be one of the three RingtoneManager types,
     * because ringtoneTypeName throws for anything else.
     */
    private void setRingtoneFromItem(int index, int type) {
        // Requires mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                boolean isValidPosition = playlist.isValidIndex(index);
                AudioItem item = isValidPosition ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with the type name
                    // in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Send the task to a service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist's folder and the type go to the service as
                        // extras; the result comes back as the RINGTONE_SET or ERROR broadcast.
                        intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private AudioLoadTask cacheTask;

    /**
     * The playlist is passed through the manager's static current playlist, not through the
     * intent, and is set before startService so that the save sees it; completion arrives as
     * BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio323312_PlaylistManager.ACTION_SAVE, null, this, Audio323312_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME", "Audio323312_playlist.json");
        Audio323312_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_LOADED, handled by taking the list, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        // See if the playlist exists and is current / fresh.
        // If not, load it again. If it is, use it.
        Intent intent = new Intent(Audio323312_PlaylistManager.ACTION_LOAD, null, this, Audio323312_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME", "Audio323312_playlist.json");
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The built playlist carries only key, modes and owner. The track resource arrays travel as
     * extras, and the refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Uses the application context, so the request does not depend on this activity instance.
        Intent intent = new Intent(Audio323312_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Audio323312_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio323312/playlist_804798_594165_323312";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();

        // The skeleton is published before startService so that the manager can read it when it
        // handles ACTION_EXPAND.
        Audio323312_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323312_track_files);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323312_track_titles);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323312_track_descriptions);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323312_track_types);
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME", "Audio323312_playlist.json");
        intent.putExtra("com.mivorio.dev594165.app804798.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Without a menu item yet, refreshAnimating stays true and onCreateOptionsMenu shows the
     * spinner later; once a progress bar is attached, the flag is cleared.
     */
    private void showRefreshAction() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshAnimating = false;
        }
    }

    /**
     * Also called from onStop, so a spinner never outlives the visible activity.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
        refreshAnimating = false;
    }

    /**
     * The texts the track info dialog shows. They are written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The row whose info is being fetched; it is saved as GettingTrackInfo, so a fetch in progress
     * restarts after recreation.
     */
    AudioItem pendingItem;

    boolean showingTrackInfo = false;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    PlaylistTask infoTask = null;
    /**
     * volatile makes a write on one thread visible to the others. isNewUrl skips the metadata
     * fetch for a URL equal to it.
     */
    volatile String lastBadUrl = null;
    private View trackInfoView;

    /**
     * Fills the dialog fields. With live metadata (mi not null and not the MetadataInfo.empty()
     * instance), the current song is appended under the title and listener and bitrate lines are
     * built; artist, album and year are always cleared.
     */
    private void showTrackInfo(AudioItem item, MetadataInfo mi) {
        String liveTrackInfo = "";

        // Live stream metadata is shown when available,
        // otherwise only the title.
        if (mi != null && mi != MetadataInfo.empty()) {
            // Uses the platform line separator between the metadata lines.
            String nl = System.getProperty("line.separator");

            // Example: title "Radio One" with current song "Song A" becomes "Radio One", a blank
            // line, then "Song A"; an empty song leaves only the title.
            if (mi.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + nl + nl + mi.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero status reads as online, and zero as offline.
            String status = getString(mi.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            liveTrackInfo = status + nl +
                    getString(R.string.metadata_current_listeners, mi.currentListeners, mi.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, mi.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, mi.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, mi.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        // An empty string hides the metadata section, because onPrepareDialog shows a section only
        // for non-empty text.
        trackInfoShoutcast = liveTrackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL returns false, so an item without a URL is shown without a fetch; any other URL
     * is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        if (url != null) {
            return !url.equals(lastBadUrl);
        }
        return false;
    }

    /**
     * Requires a connected cache service and a non-empty name, then checks the file at the path
     * the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Receives the live-stream metadata fetch results: success goes to
     * Audio323312_TrackResultListener, and an I/O error is reported there with -1 and the dialog
     * opens without metadata.
     */
    class MetadataFetchListener implements MetadataFetchProgressListener {
        private AudioItem item;

        public MetadataFetchListener(Context ctx, AudioItem item) {
            super();
            this.item = item;
        }

        public void progress(String fromUri, int bytesRead, int contentLength) {
            // The progress dialog is indeterminate.
        }

        /**
         * Opening the dialog with null metadata makes showTrackInfo use the title only.
         */
        public void ioError(String fromUri, final IOException e) {
            new Audio323312_TrackResultListener(Audio323312.this, item).onTrackError(fromUri, -1);
            onTrackInfoReady(item, null);
        }

        /**
         * Hands the parsed metadata to Audio323312_TrackResultListener for this item.
         */
        public void completed(String fromUri, MetadataInfo mi) {
            new Audio323312_TrackResultListener(Audio323312.this, item).onTrackResult(mi);
        }
    }

    /**
     * Receives the tag reading results for files and assets; an I/O error opens the dialog with
     * only the title and description.
     */
    class TagLoadListener implements PlaylistItemLoadProgressListener {
        private AudioItem item;

        public TagLoadListener(Context ctx, AudioItem item) {
            super();
            this.item = item;
        }

        public void progress(int trackNum, int trackCount, String trackTitle, int bytesRead, int contentLength) {
            // The progress dialog is indeterminate.
        }

        public void ioError(final String trackTitle, final IOException e) {
            onTrackInfoReady(item, null);
        }

        public void completed(final String trackTitle, final MetadataInfo mi) {
            // The tag tasks report a TrackInfo under the MetadataInfo type, so this cast relies on
            // that.
            new Audio323312_TagListener(Audio323312.this, item).onTagsLoaded((TrackInfo) mi);
        }
    }

    // Replaces the progress dialog with the track info dialog on the UI thread.
    private void onTrackInfoReady(AudioItem item, MetadataInfo mi) {
        // Clears the task and pending item at once on the calling thread, then posts the dialog
        // swap through the handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final MetadataInfo finalMetadataInfo = mi;
            // The posted runnable closes the progress dialog, fills the fields, resets the scroll
            // to the top and opens the info dialog.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(FETCHING_INFO_DIALOG);
                    showTrackInfo(finalItem, finalMetadataInfo);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog returns early when
                    // showingTrackInfo is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(finalItem.url);
                }
            });
        }
    }

    /** A lookup's result (a MetadataInfo, or none) shown in the track info dialog. */
    void showTrackInfo(AudioItem item, TrackResult trackResult) {
        // trackResult must be a MetadataInfo or null; any other type throws ClassCastException
        // here.
        onTrackInfoReady(item, (MetadataInfo) trackResult);
    }

    /** Forgets the finished lookup. */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** The track info dialog opens scrolled to the top for the new track. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops a track info dialog built for an earlier track, so that showDialog builds it anew. */
    void refreshTrackInfoState() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed: EXPANDED runs a new
     * expansion, SAVED loads the saved copy if it is under a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            // The manager's status is read fresh, since it may have changed while the activity was
            // stopped.
            PlaylistStatus state = Audio323312_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                // Just expand it.
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_STALE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fetch in progress, the last failing URL, the dialog texts and scroll offset, the
     * refresh action state and the shown title, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // A spinner still pending is saved under StartProgressWhenActionReady, so the recreated
        // menu shows it again.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Flags the retain call and returns whatever the superclass retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set in onCreate; several methods call recyclerView.getAdapter directly, so they assume
     * onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Order matters: the controls are inflated and wired before state is restored, because
     * restoring statusText calls setTrackTitle on the inflated view; the playlist is then loaded
     * or built, and the colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart uses this in-process broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio323312_activity_title);

        // Inflate the music controller component.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            // If inflation gives no view, the stub is hidden so that it takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control buttons route to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the main audio list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use a LinearLayoutManager.
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager, kept in a field for savePlaylistPosition and
        // refreshList.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the field initialiser sets -1, so this always runs on creation.
        if (themeAccentColor == -1) {
            themeAccentColor = AppInfo.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the dialog and refresh state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was interrupted counts as showing info, which makes the playlist load
            // below use a maximum age of 0.
            wasShowingTrackInfo |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title so that the restored screen does not flash the default
            // text.
            if (statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read even when the activity is recreated; onServiceConnected or refreshList uses it
            // and resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification plays track 0 on its own;
        // rotation or a notification tap never starts playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // The manager is idle: an expandable playlist is loaded from the saved copy (the refresh
        // item is needed), and otherwise the list is built from the resource arrays and shown at
        // once.
        if (!Audio323312_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio323312_track_types,
                    R.array.Audio323312_track_files);
            // Load the saved playlist if it's fresh enough.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: the track info dialog was open, so maxAge is 0 instead of 86,400,000
                // ms.
                long maxAge = (showingTrackInfo || wasShowingTrackInfo) ?
                        0 : PLAYLIST_STALE_MILLISECONDS;
                startPlaylistLoad(maxAge);
            } else {
                // This isn't an expandable playlist, so build it from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key that expandPlaylist uses, so both paths describe the same list.
                builder.key = "Audio323312/playlist_804798_594165_323312";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio323312_track_files,
                        R.array.Audio323312_track_titles,
                        R.array.Audio323312_track_descriptions,
                        R.array.Audio323312_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // A playlist built here needs no manager round trip, so refreshList can show it
                // immediately.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Playlist manager is running.
            if (savedInstanceState == null) {
                // The manager is busy and its result will arrive through PlaylistManagerReceiver;
                // on a fresh start, whether the list is expandable is computed again, while a
                // recreated activity keeps its saved flag.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio323312_track_types,
                        R.array.Audio323312_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner, or marks it pending until the
            // menu exists.
            if (Audio323312_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad.
        LinearLayout adPlaceholder = (LinearLayout) findViewById(R.id
                .contentAdLayout);
        AdHelper.loadContentAd(this, adPlaceholder);

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            lastRotation = display.getRotation();
        }

        // Theme-derived colours are used until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }

    /**
     * Loads the content ad into the same placeholder that onCreate uses.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Put an ad in.
        LinearLayout adPlaceholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adPlaceholder);
    }

    /**
     * Saves the scroll position and player state before the activity can be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Cancels an info task still running and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Cleared only here, so between onStop and onDestroy the last service instance is still
        // reachable.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Rebinds the audio service if neither bound nor binding, binds the cache service, registers
     * the four receivers that onStop removed, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the activity's last-used player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // See if we've lost our service connection, and re-establish if so.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second call before the connection completes does not
            // bind twice.
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev594165.app804798.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries player type 0 and the START action.
            playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The value returned by bindService is stored directly, so a failed bind leaves
            // cacheBound false and the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev594165.app804798.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts.
        if (audioReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from the service all
            // go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev594165.app804798.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio323312_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio323312_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio323312_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio323312_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio323312_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev594165.app804798.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Drawn before the service connects, so the controls start in their idle state until
        // onServiceConnected refreshes them.
        updateSeekBar();
    }

    /**
     * Pins the share item as an always-shown action or removes it, and keeps the refresh item only
     * when needRefreshAction is set, remembering it so that showRefreshAction can attach a
     * spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner asked for before the menu existed is attached now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Goes through the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds "title (album, artist, year)" from whichever of these are present, appends the URL
     * for remote items, uses only the URL when there is no title, and wraps the result in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            // If there's a title, start with it.
            if (item.title != null && item.title.length() > 0) {
                // Now we see if the song's other info elements are present.
                String albumText = item.album,
                        artistText = item.artist,
                        yearText = item.year;
                boolean hasAlbum = (albumText != null && albumText.length() > 0),
                        hasArtist = (artistText != null && artistText.length() > 0),
                        hasYear = (yearText != null && yearText.length() > 0);

                // We'll include other information in parens only if we have any data.
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
                    // 1999)"; with a remote URL the text becomes "Song (A, 1999) " followed by the
                    // URL.
                    text = item.title + " (";
                    if (hasAlbum) {
                        text += albumText;
                        if (hasArtist) {
                            text += ", " + artistText;
                        }
                        if (hasYear) {
                            text += ", " + yearText;
                        }
                    } else if (hasArtist) {
                        text += artistText;
                        if (hasYear) {
                            text += ", " + yearText;
                        }
                    } else if (hasYear) {
                        text += yearText;
                    }
                    text += ")";
                } else {
                    text = item.title;
                }

                // Finally, we append the URL if it's set to be displayed.
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";	// There's a title or data, so we add a space before the URL.
                    text += item.url;
                }
            } else {
                // Since there's no track title, we use the source.
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The text is always passed through the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    private void handleRingtoneClick(int index) {
        // We need "write settings" permissions to change the ringtone.
        // If we have it, we're good to go.
        // If not, a dialog needs to be shown routing the user to the settings page.
        if (canWriteSettings()) {
            // Both paths carry SET_RINGTONE_DIALOG_REQUEST, which later maps to TYPE_RINGTONE
            // whichever permission step finishes the flow.
            handleRingtonePermission(SET_RINGTONE_DIALOG_REQUEST, index);
        } else {
            handleWriteSettingsPermission(SET_RINGTONE_DIALOG_REQUEST, index);
        }
    }

    private void handleRingerClick(int index) {
        // We need "write settings" permissions to change the notification sound.
        // If we have it, we're good to go.
        // If not, a dialog needs to be shown routing the user to the settings page.
        if (canWriteSettings()) {
            handleRingtonePermission(SET_NOTIFICATION_DIALOG_REQUEST, index);
        } else {
            handleWriteSettingsPermission(SET_NOTIFICATION_DIALOG_REQUEST, index);
        }
    }

    private void handleAlarmClick(int index) {
        // We need "write settings" permissions to change the alarm sound.
        // If we have it, we're good to go.
        // If not, a dialog needs to be shown routing the user to the settings page.
        if (canWriteSettings()) {
            handleRingtonePermission(SET_ALARM_DIALOG_REQUEST, index);
        } else {
            handleWriteSettingsPermission(SET_ALARM_DIALOG_REQUEST, index);
        }
    }

    /**
     * Shares the row's now-playing text as plain text through ACTION_SEND, falling back to a
     * listening_to line built from the accent name when the text is empty.
     */
    private void handleShareClick(int index) {
        String sendText = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                sendText = buildNowPlayingText(item);
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to,
                            AppInfo.getAccentName(this,
                                    themeAccentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * All actions start enabled; onCreateItemContextMenu and onContextItemSelected both check
     * these flags.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true, shareMenuEnabled = true;

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items that set handled return true; the rest fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        if (id == R.id.share) {
            String nowPlaying = "";
            // Prefers what the service is playing: its now-playing text unless it is the no-track
            // text, plus the URL of a remote item. Otherwise the activity's current row is used,
            // and otherwise the accent-name line.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used when the service has no track but the local list has a current row.
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppInfo.getAccentName(this,
                                themeAccentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is replaced by the expansion result.
            savePlaylistPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave handled false, so after the mode changes the superclass
            // still receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items act only with a playlist; without one they also fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Always shows the no_current_track message and changes nothing else.
            Toast.makeText(Audio323312.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio323312.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        // Returns the superclass result for items this method did not handle.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * onCreateItemContextMenu puts the row position in each item's id and the action in its group
     * id; most cases return true at once, and only playing and the successful download-and-play
     * path reach the code after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // -1 would mean no row, so such items go straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) { handleRingtoneClick(index); }
                    return true;
                case MENU_GROUP_RINGER:
                    if (notificationAllowed) { handleRingerClick(index); }
                    return true;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) { handleAlarmClick(index); }
                    return true;
                case MENU_GROUP_SHARE:
                    if (shareAllowed) { handleShareClick(index); }
                    return true;
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(FETCHING_INFO_DIALOG);
                        }
                    }
                    return true;
                case MENU_GROUP_DOWNLOAD_MP3:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable()) {
                            final boolean isStreaming = audioItem.type.isLiveStream();
                            if (!isStreaming) {
                                // A fresh request code per PendingIntent keeps the system from
                                // reusing an earlier one whose intent differs only in extras, so
                                // each download carries its own track extras.
                                int requestId = IdGenerator.next();
                                Playlist list = playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
                                intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
                                intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                                if (list != null) intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, list.id);
                                intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio323312_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) intent.putExtra(AudioService.EXTRA_TITLE, title);
                                Intent loadIntent = Audio323312_PlaylistManager.createLoadIntent(this,
                                        "Audio323312_playlist.json");
                                // The load intent is wrapped so that the service can reload this
                                // activity's saved playlist by itself.
                                intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // Flags 0 with the unique request code create a new PendingIntent
                                // that plays this row once the download finishes.
                                PendingIntent startPlayingIntent = PendingIntent.getService(this, requestId, intent, 0);
                                if (startPlayingIntent != null) {
                                    // A connected cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same
                                    // PendingIntent to the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true, startPlayingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev594165.app804798.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", audioItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY_INTENT", startPlayingIntent);
                                        startService(cacheIntent);
                                    }
                                    // Leaves the switch so that the code after it runs for this
                                    // path.
                                    break;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable()) {
                            final boolean isStreaming = audioItem.type.isLiveStream();
                            if (!isStreaming) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.url);
                                } else {
                                    final Intent cacheIntent = new Intent("com.mivorio.dev594165.app804798.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    return true;
                case MENU_GROUP_PLAY_CACHE:
                // The literal 15 plays the row just like MENU_GROUP_PLAY_CACHE.
                case 15:
                    playTrackAt(index);
                    break;
                case MENU_GROUP_PLAYER_PAUSE:
                    // Pause and stop act only on the row that is the current track of this list
                    // while the service holds it; other rows change nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPendingPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case MENU_GROUP_PLAYER_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPendingPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                // For the current track, playback seeks to 0 and its saved progress is reset; for
                // any other row only the cache service's saved progress is reset. Rows are redrawn
                // so that the progress shows as cleared.
                case MENU_GROUP_STARTOVER:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_DELETE_MP3:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                                return true;
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev594165.app804798.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Runs only after the cases that break out of the switch.
            buildEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        // Also reached when the item id is -1.
        return super.onContextItemSelected(item);
    }

    /**
     * May be the same object as the service's playlist after onServiceConnected or playTrackAt, so
     * changes to it are visible to the service.
     */
    private Playlist playlist;

    // Plays the track at the clicked row.
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) return;

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a valid row, offering only the actions whose handlers would act
     * for this item and the current service state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The row position goes in as the item id, which onContextItemSelected reads back
                // as the index.
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add any available menu options.

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_RINGER, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and player actions are offered only where their handlers would act.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(MENU_GROUP_DOWNLOAD_MP3, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD_CACHE, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel download is offered only while the cache service reports the item as QUEUED
            // or DOWNLOADING; without a cache service the status counts as NONE.
            CacheItem.CacheStatus cacheStatus = (item != null && audioCacheService != null) ? audioCacheService.getItem(item.url).status : CacheItem.CacheStatus.NONE;
            if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(MENU_GROUP_PLAY_CACHE, position, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the current track of this list while the service
            // holds it.
            boolean isCurrent = audioService != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isCurrent) {
                menu.add(MENU_GROUP_PLAYER_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_PLAYER_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Start over is offered for the current track, or whenever both services are connected
            // so that saved progress can be reset.
            if (isCurrent || (audioService != null && audioCacheService != null)) {
                menu.add(MENU_GROUP_STARTOVER, position, 0, R.string.audio_context_menu_start_over);
            }
            if (item != null && audioCacheService != null && audioCacheService.isCached(item.url)) {
                menu.add(MENU_GROUP_DELETE_MP3, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    /**
     * Group ids for the row context menu; 15 is matched by its literal in onContextItemSelected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_RINGER = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_MP3 = 11;
    private static final int MENU_GROUP_DOWNLOAD_CACHE = 12;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY_CACHE = 14;
    private static final int MENU_GROUP_PLAYER_PAUSE = 16;
    private static final int MENU_GROUP_PLAYER_STOP = 17;
    private static final int MENU_GROUP_STARTOVER = 18;
    private static final int MENU_GROUP_DELETE_MP3 = 19;

    /**
     * Registered in onStart for the six AudioCache broadcasts, each of which only redraws the
     * list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows read the cache state when they are bound, so each change redraws them.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the replies from Audio323312_PlaylistManager: a loaded or expanded list replaces the
     * current one and is synced with the service, a missing saved list starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio323312_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, against the old list: true when
                // the service has no list or has ours.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) ? true : false;
                // The stored modes override whatever the loaded list carries.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist loadedPlaylist = Audio323312_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // playlist already refers to the loaded list here, so syncPlaylist carries the
                    // service's current track over into it.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Save the playlist.
                    savePlaylist();

                    // If the service had our playlist, give it the new one.
                    if (wasPlaying) {
                        // The service receives the new object even when syncPlaylist returned
                        // early without handing it over.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if (Audio323312_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (Audio323312_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) ? true : false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist expandedPlaylist = Audio323312_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Called even when the manager has no current playlist, so the spinner always
                // stops once expansion finishes.
                hideRefreshAction();
            } else if (Audio323312_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (Audio323312_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // The status string must name a PlaylistStatus constant, or valueOf throws here.
                String status = intent.getStringExtra(Audio323312_PlaylistManager.EXTRA_STATUS);
                if (status != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev594165.app804798.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Drops every broadcast unless the service is playing this list; otherwise it updates the
     * controls, the seek bar and the title from the state, position, text and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A service busy with another list does not disturb this screen.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                String statusString = intent.getStringExtra(AudioService.EXTRA_STATE);
                intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must be present and name an AudioService.PlayerState constant, or
                // valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(statusString);
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideTimeIndicator();
                        // A shown title is blanked on stop, while the no-track text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows pause and position 0, before any progress arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, whose look depends on play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int currentPosition = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String currentTitle = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // An empty text becomes the no-track string; while stopped, a new text blanks a
                // title already shown.
                if (currentTitle != null && currentTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            currentTitle = "";
                        }
                    }
                } else {
                    currentTitle = getString(R.string.no_track);
                }
                setTrackTitle(currentTitle);
            } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                // The service's error message takes the title's place until the next title change.
                String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs once per dialog id until removeDialog; onPrepareDialog then fills or starts the dialog
     * on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept so that onPrepareDialog can fill its views and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // An indeterminate progress dialog shown while a fetch runs; onPrepareDialog starts
            // the fetch.
            case FETCHING_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so that it is built
                        // fresh next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            // Dismiss the dialog myself.
                            removeDialog(FETCHING_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Managed dialogs are rebuilt when the activity is restored, so this also runs after rotation
     * with the values that onCreate read back.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skips filling when the dialog is no longer wanted or its view was never
                // inflated.
                if (!showingTrackInfo) return;
                if (trackInfoView == null) return;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) is shown with its
                // heading and divider only when its text is non-empty, and hidden completely
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextTv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextTv != null) {
                        yearTextTv.setText(trackInfoYear);
                        yearTextTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextTv != null) yearTextTv.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout through post, and only
                        // in this branch, so a dialog without a description opens at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            case FETCHING_INFO_DIALOG:
                // Starts the fetch matching the item's type: stream metadata for live streams,
                // asset tags for bundled tracks and ShoutcastTask for web tracks. A null pending
                // item posts the failure runnable.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Fetch the stream's metadata, unless this URL failed before.
                        if (isNewUrl(item.url)) {
                            pendingItem = item;
                            MetadataFetchListener fetchListener = new MetadataFetchListener(
                                    this, item);
                            MetadataFetchTask task = new MetadataFetchTask(
                                    fetchListener);
                            // Kept so that cancelling the progress dialog can stop it.
                            infoTask = task;
                            task.execute(item.url);
                        } else {
                            // Show the track info without metadata.
                            onTrackInfoReady(item, MetadataInfo.empty());
                        }
                    } else {
                        // Read the track's tags.
                        pendingItem = item;
                        final TagLoadListener tagListener = new TagLoadListener(this, item);
                        // A bundled track is opened from the assets, under the playlist's folder
                        // when one is set.
                        if (item.isAsset()) {
                            // Bundled track.
                            TrackInfoAssetTask task = new TrackInfoAssetTask(tagListener);
                            infoTask = task;
                            try {
                                String soughtFileName = item.url;
                                String folder = playlist.folder;
                                String path = soughtFileName;
                                // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; an
                                // empty or null folder leaves "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + soughtFileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch ends and a title-only
                                // info runnable is posted.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio323312_TitleOnlyTrackInfo(this, item));
                                }
                            }
                        } else {
                            // Web-based audio track.
                            ShoutcastTask task = new ShoutcastTask(tagListener);
                            // The tags of a web track are read from its URL.
                            infoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the failure runnable is
                    // posted.
                    if (handler != null) {
                        handler.post(new Audio323312_TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    // Check the current shuffle and repeat modes in their submenus.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Get the state.
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                MenuItem checkedNode = submenu.findItem(id);
                if (checkedNode != null) checkedNode.setChecked(true);
            }
        }

        MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatGroupItem != null) {
            SubMenu submenu = repeatGroupItem.getSubMenu();
            if (submenu != null) {
                // Get the state.
                Playlist.RepeatMode mode = getRepeatMode();

                // Starts at OFF so that the lookup always has an item even if the mode matches no
                // case.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkedNode = submenu.findItem(id);
                if (checkedNode != null) checkedNode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the control buttons by view id. Play always hands the current playlist to the
     * service first, prev and next drive the service only when it plays this list, and the
     * indicators step through the modes.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Start the audio service.
            if (audioService != null) {

                // We always send off the playlist.
                audioService.setPlaylist(playlist);
                // Playback starts from the track's beginning.
                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current row, or 0 when there is no playlist.
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);

                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is not on this list, prev only moves the playlist's current row and
            // redraws it, without starting playback.
            if (isPlayingOurPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, Audio323312.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // No current track, and we tell the playlist to go back.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio323312.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next works the same way: the service skips only when it plays this list; otherwise
            // the row moves with MANUAL advance mode.
            if (isPlayingOurPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, Audio323312.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // No current track, and we tell the playlist to advance.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio323312.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class AudioLoadTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields from its background thread.
         */
        Audio323312 activity;

        /**
         * Walks every row and fixes its cache record against the files on disk and, when the
         * service is connected, against what the service is playing. It returns whether anything
         * changed so that onPostExecute redraws only then.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service, nothing is checked and false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DeviceStatus.isStorageAvailable();
                boolean networkAvailable = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean ourPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // isCurrent matters only together with ourPlaylist below, so the placeholder
                    // item never marks a row current.
                    AudioItem current = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each row, so onStop can end the walk partway.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.sameTrack(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A persisted record loses that flag when storage is unavailable
                                // or its file is gone; a DOWNLOADED record is marked persisted if
                                // its file exists, and reset to NONE otherwise.
                                if (cacheItem.persisted) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPersisted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Either outcome counts as a change.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersisted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads restart only with a network and only for
                                // cacheable, non-live items.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!ourPlaylist || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (ourPlaylist && isCurrent) {
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused, so the current track keeps
                                        // whatever status it had.
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run, using the same rules as
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A persisted record with its file present is left unchanged; only
                                // one whose file is missing is cleared.
                                if (cacheItem.persisted) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPersisted(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersisted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        /**
         * Overridden empty, so a cancelled task does nothing when cancelled.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the task was not cancelled, reported changes and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
