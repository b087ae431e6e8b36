/*
 * Exercises a playlist screen end to end under Robolectric. Each subclass supplies the screen
 * class, its title resource, whether playback starts at launch, the URL that ends a shared
 * message, and the row titles in order. Before each test, open() starts the test host, registers
 * the test media, takes the bound AudioService and launches the screen, then idles the host so
 * pending work settles. The helpers click views, tap rows or build the options and row context
 * menus, idling after each action. The tests then read the result back from the service, the
 * views, shared preferences and the shadowed intents, dialogs and toasts.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of a playlist screen (Audio323311, Audio323312), each run through the screen as the
 * launcher opens it, with the real AudioService bound.
 */
public abstract class PlaylistScreenTest {
    private final Class<? extends MivorioActivity> screenClass;
    private final int titleRes;
    private final List<String> titles;
    /**
     * The share test expects this after a space only when the options menu shares a tapped row; a
     * share from a row's context menu ends without it.
     */
    private final String remoteUrl;
    /**
     * Also decides what an immediate share names: the first title when true, the app name when
     * false.
     */
    private final boolean playsOnLaunch;
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity screen;
    AudioService player;

    /**
     * The argument order differs from the field order. The varargs titles become a fixed list that
     * is compared by equals against the rendered rows.
     */
    PlaylistScreenTest(Class<? extends MivorioActivity> screenClass, int titleRes, boolean playsOnLaunch, String remoteUrl, String... titles) {
        this.playsOnLaunch = playsOnLaunch;
        this.screenClass = screenClass;
        this.titleRes = titleRes;
        this.remoteUrl = remoteUrl;
        this.titles = Arrays.asList(titles);
    }

    @Before
    public void open() throws Exception {
        // The host and the media are set up before the service is fetched and the screen is built,
        // so the screen binds to the same running service the tests inspect.
        TestHost.start();
        TestMedia.register();
        player = TestHost.service(AudioService.class);
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                RuntimeEnvironment.getApplication(), screenClass);
        // setup() takes the screen through create, start and resume, so its views and menus exist
        // once this returns.
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        TestHost.idle();
    }

    RecyclerView list() {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView only creates child rows during layout. Measuring unconstrained and laying
        // out at 1080 by 1920 attaches the visible rows. With no scroll, child index i is row i,
        // which the row helpers rely on.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        TestHost.idle();
    }

    void tapRow(int row) {
        list().getChildAt(row).performClick();
        TestHost.idle();
    }

    /**
     * A new menu is built and prepared on every call, so checked states and visible items reflect
     * the screen's current state rather than a stale menu.
     */
    MenuBuilder menu() {
        final MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        TestHost.idle();
    }

    /** The item of a row's context menu (as a long press fills it) in the given group. */
    MenuItem rowMenuItem(int row, int group) {
        final ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(rowMenu);
        for (int i = 0; i < rowMenu.size(); i++) {
            if (rowMenu.getItem(i).getGroupId() == group) {
                assertEquals(row, rowMenu.getItem(i).getItemId());
                return rowMenu.getItem(i);
            }
        }
        throw new AssertionError("no item in group " + group);
    }

    static String dialogText(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    String sentText() {
        // getNextStartedActivity consumes the recorded intent, so each call reads the next
        // activity started after the previous share.
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndTitle() {
        assertEquals(screen.getString(titleRes), screen.getSupportActionBar().getTitle());
        final RecyclerView list = list();
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Every expected title must appear among the laid-out children, so all tracks have to fit
        // within the 1920-pixel layout.
        assertEquals(titles, rows);
        assertEquals(playsOnLaunch, player.isPlaying());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(1);
        assertTrue(player.isPlaying());
        assertEquals(titles.get(1), player.getCurrentItem().title);
        assertEquals(titles.get(1), text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // The bar's maximum is the media duration, in the same unit as getCurrentPosition, which
        // the seek test shows is milliseconds.
        assertEquals(TestMedia.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        final TextView row = list().getChildAt(1).findViewById(R.id.row_title);
        assertTrue(list().getChildAt(1).isActivated());
        // Slot 0 of getCompoundDrawables is the left drawable, which marks the playing row
        // alongside the activated state.
        assertNotNull(row.getCompoundDrawables()[0]);
    }

    @Test
    public void transportButtonsDriveThePlayerOrTheCurrentRow() {
        tapRow(0);
        select(R.id.stop);
        // Not this list's player: next and previous move the current row only.
        player.setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertFalse(player.isPlaying());
        assertTrue(list().getChildAt(1).isActivated());
        // Tapping again makes this list the player's playlist, so next and previous now change the
        // service's current item.
        tapRow(0);
        click(R.id.next);
        assertEquals(titles.get(1), player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles.get(0), player.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would call it. The
        // value 2000 becomes a position of 2000 and shows as "0:02", so positions are milliseconds
        // formatted as minutes and seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        TestHost.idle();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatPersistAndShow() throws Exception {
        final SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev594165.app804798.AudioActivity", Context.MODE_PRIVATE);
        final ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter before any click is the baseline for the inactive look; turning shuffle off
        // must restore that same filter.
        final ColorFilter inactive = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(inactive, shuffle.getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

        // Three clicks step the stored mode through ONE_TRACK, ALL_TRACKS and OFF, and after each
        // click the matching radio item in the menu is checked.
        final String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        final int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < cycle.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(cycle[i], prefs.getString("REPEAT_MODE", null));
            assertTrue(menu().findItem(checked[i]).isChecked());
        }
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // A new screen starts in the stored modes.
        controller.pause().stop().destroy();
        open();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() {
        tapRow(2);
        select(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shows(R.id.play));
        // After stop there is no current track, so the screen shows a toast instead of scrolling.
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        select(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, playsOnLaunch ? titles.get(0) : screen.getString(R.string.app_name)), sentText());
        tapRow(3);
        select(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles.get(3)) + " " + remoteUrl, sentText());

        // Group 4 of a row's context menu is share. The handler returns true when it consumes the
        // item.
        assertTrue(screen.onContextItemSelected(rowMenuItem(1, 4)));
        assertEquals(screen.getString(R.string.listening_to, titles.get(1)), sentText());
    }

    @Test
    public void refreshIsOfferedForExpandableListsOnly() {
        assertNull(menu().findItem(R.id.refresh));
        assertNotNull(menu().findItem(R.id.share));
    }

    @Test
    public void rotationKeepsTheSavedState() {
        tapRow(1);
        // Group 6 opens a dialog that shows row 0's title while row 1 keeps playing.
        screen.onContextItemSelected(rowMenuItem(0, 6));
        TestHost.idle();
        assertEquals(titles.get(0), dialogText(R.id.title_text));
        // recreate() builds a new activity instance, so the screen field is refreshed. Playback
        // survives because it lives in the service, not in the activity.
        controller.recreate();
        screen = controller.get();
        TestHost.idle();
        // The host shows the managed dialog again (Robolectric does not), filled from the saved state.
        screen.showDialog(2);
        assertEquals(titles.get(0), dialogText(R.id.title_text));
        assertEquals(titles.get(1), text(R.id.track_title));
        assertTrue(player.isPlaying());
    }
}
