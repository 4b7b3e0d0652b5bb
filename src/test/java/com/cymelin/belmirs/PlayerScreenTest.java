/*
 * Starts each player activity by class name in Robolectric, runs the services it started through
 * AppHost, and checks the listed tracks, the saved playlist and what tapping a track shows. Each
 * parameter row pairs a screen class name with a space-separated field layout. expectedFields
 * turns that layout into the lines the track info dialog and the header must hold. Tags come from
 * ShadowMediaMetadataRetriever entries registered before a tap, and the main looper is idled after
 * each tap so the lookup completes.
 */
package com.cymelin.belmirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launches each player screen in Robolectric, with its services run as Android runs them, and
 * looks up tracks as a person would by tapping them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /** What each screen's TrackInfoListener shows, field by field: item.x, tag.x, or - for a blank. */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Columns: screen class simple name, then the field layout in display order; a "-" token
        // falls through to the blank branch of expectedFields.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1580153671_9d91a041fd", "item.title tag.title tag.artist tag.album - item.location"},
                {"Audioplayer_1580153734_abcfe3a0bd", "item.title tag.artist tag.album tag.genre - item.location"},
                {"Audioplayer_1580153787_1784c6410e", "item.title tag.artist tag.album tag.artworkUrl - item.location"},
                {"Audioplayer_1580153836_ba2c9e0930", "item.title tag.artist tag.album tag.summary - item.description"},
                {"Audioplayer_1580153885_624f93c1b8", "item.title tag.artist tag.album tag.genre - item.location"},
                {"Audioplayer_1580153935_e5f35d43c6", "item.title tag.title tag.artist tag.album - item.artist"},
                {"Audioplayer_1580153977_07254bf99d", "item.title tag.title tag.artist tag.album - item.location"},
                {"Audioplayer_1580154020_fdf177209f", "item.title tag.artist tag.album tag.year - item.description"},
        });
    }

    private final Class<? extends BasePlayerActivity> type;
    /**
     * Layout tokens in the order the dialog lines and the header children are compared.
     */
    private final String[] shownFields;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The three sample arrays are read as parallel: index i of files, titles and descriptions all
     * describe track i.
     */
    private final String[] files = context.getResources().getStringArray(R.array.playlist_files);
    private final String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
    private final String[] descriptions = context.getResources().getStringArray(R.array.playlist_descriptions);
    private ActivityController<? extends BasePlayerActivity> controller;
    private BasePlayerActivity screen;

    @SuppressWarnings("unchecked")
    public PlayerScreenTest(String screen, String shownFields) throws Exception {
        // Class.forName returns Class<?>, so the cast is unchecked; an unknown name fails the
        // constructor with ClassNotFoundException.
        type = (Class<? extends BasePlayerActivity>) Class.forName("com.cymelin.belmirs." + screen);
        this.shownFields = shownFields.split(" ");
    }

    @Before
    public void setUp() throws Exception {
        // Clears local broadcast state left by an earlier test before a new screen registers its
        // receivers.
        AppHost.resetLocalBroadcasts();
        // With Runnable::run as the executor, paused AsyncTask background work runs inline on the
        // calling thread; its results still wait on the main looper, which the tests idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
    }

    private void start() throws Exception {
        // setup drives the activity through create, start and resume before it is read.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        // The current playlist is cleared after setup and before the started services run, so any
        // playlist shown afterwards was set by those services.
        screen.setCurrentPlaylist(null);
        new AppHost().runStartedServices();
    }

    @Test
    public void listsTheSamplePlaylistThenTheSavedOne() throws Exception {
        // The first start lists every sample title and writes <simple class name>.playlist with
        // the stored status SAVED.
        assertEquals(Arrays.asList(titles), shownTracks());
        assertTrue(screen.getFileStreamPath(type.getSimpleName() + ".playlist").exists());
        assertEquals("SAVED", storedStatus());

        // The saved file survives destroy, so the second start lists the same titles with status
        // FRESH instead of SAVED.
        controller.destroy();
        start();
        assertEquals(Arrays.asList(titles), shownTracks());
        assertEquals("FRESH", storedStatus());
    }

    @Test
    public void showsTheTagsOfATappedTrack() throws Exception {
        // Feeds a load error (message "not kept", code -2) to track 0's listener before the tap;
        // the final assertion shows the status line is still empty after the lookup.
        screen.createLoadListener(screen.getCurrentPlaylist().tracks.get(0)).onError("not kept", -2);
        addTags(files[0]);

        // While the lookup is pending, the tap shows a ProgressDialog that the screen holds under
        // DIALOG_LOOKUP.
        Dialog lookup = tap(0);
        assertTrue(lookup instanceof ProgressDialog && lookup.isShowing());
        assertSame(lookup, shadowOf(screen).getDialogById(BasePlayerActivity.DIALOG_LOOKUP));
        // Idling lets the lookup finish, after which the screen no longer holds the lookup dialog.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(screen).getDialogById(BasePlayerActivity.DIALOG_LOOKUP));
        // For the layout "item.title tag.title tag.artist tag.album - item.location", the expected
        // lines are titles[0], Tag Title, Tag Artist, Tag Album, an empty line and files[0]; the
        // header must show the same six texts.
        List<String> expected = expectedFields(0, true);
        assertEquals(String.join("\n", expected), trackInfoDialogMessage());
        assertEquals(expected, headerTexts());
        assertEquals("", status().getText().toString());
    }

    @Test
    public void showsTheTrackAloneWithoutTagsAndFailsWithoutASource() throws Exception {
        // Only track 0 gets tags, so track 1 shows its item fields with every tag field blank, and
        // the status line names its file.
        addTags(files[0]);
        tap(0);
        shadowOf(Looper.getMainLooper()).idle();
        pressOk();
        tap(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.join("\n", expectedFields(1, false)), trackInfoDialogMessage());
        assertEquals("No tags in " + files[1], status().getText().toString());
        pressOk();

        // Track 2's source throws when read: no dialog stays open, a toast reports the failure,
        // and the status line still shows track 1's message.
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(files[2]), new IllegalArgumentException());
        tap(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(BasePlayerActivity.DIALOG_LOOKUP));
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("No tags in " + files[1], status().getText().toString());

        // Track 3 gets only an artist tag; the status line reports track 2's failed read only once
        // this next lookup finishes.
        ShadowMediaMetadataRetriever.addMetadata(files[3], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        tap(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to read " + files[2], status().getText().toString());

        // Metadata registered on the shadow stays in place for the whole test, so track 0 shows
        // its full tags again.
        pressOk();
        tap(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.join("\n", expectedFields(0, true)), trackInfoDialogMessage());
    }

    /**
     * Registers five tags; tokens with no entry here, such as tag.summary or tag.artworkUrl, come
     * out blank in expectedFields.
     */
    private void addTags(String file) {
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tag Genre");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /**
     * withTags false blanks every tag.* token, and any unmatched token, including "-", gives an
     * empty string; the result keeps the layout's length and order.
     */
    private List<String> expectedFields(int track, boolean withTags) {
        List<String> fields = new ArrayList<>();
        for (String field : shownFields) {
            if (field.equals("item.title")) {
                fields.add(titles[track]);
            } else if (field.equals("item.location")) {
                fields.add(files[track]);
            } else if (field.equals("item.description")) {
                fields.add(descriptions[track]);
            } else if (withTags && field.equals("tag.title")) {
                fields.add("Tag Title");
            } else if (withTags && field.equals("tag.artist")) {
                fields.add("Tag Artist");
            } else if (withTags && field.equals("tag.album")) {
                fields.add("Tag Album");
            } else if (withTags && field.equals("tag.genre")) {
                fields.add("Tag Genre");
            } else if (withTags && field.equals("tag.year")) {
                fields.add("1999");
            } else {
                fields.add("");
            }
        }
        return fields;
    }

    /** Robolectric's removeDialog forgets a dialog without closing it, so tests ask the screen. */
    private Dialog tap(int track) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, and a null holder
        // ends the test with a NullPointerException; the latest dialog is the one the click
        // opened.
        list().findViewHolderForAdapterPosition(track).itemView.performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses OK on dialog 2, as a person would, and lets it close. */
    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal the button click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String trackInfoDialogMessage() {
        // The latest dialog must be a showing AlertDialog; its message is read through the shadow.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private List<String> headerTexts() {
        // The header's children are TextViews, compared one-to-one, in order, with the expected
        // fields.
        LinearLayout header = (LinearLayout) screen.findViewById(R.id.header);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < header.getChildCount(); i++) {
            texts.add(((TextView) header.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private List<String> shownTracks() {
        List<String> shown = new ArrayList<>();
        RecyclerView list = list();
        // Only child views the list has attached are counted, so the check covers the rows laid
        // out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return shown;
    }

    private RecyclerView list() {
        LinearLayout player = (LinearLayout) screen.findViewById(R.id.player);
        // The track list is taken as the last child of the player layout.
        return (RecyclerView) player.getChildAt(player.getChildCount() - 1);
    }

    private TextView status() {
        return (TextView) screen.findViewById(R.id.status);
    }

    private String storedStatus() {
        String prefix = screen.managerPrefix();
        // The preferences file name is the manager prefix minus its final character, so a prefix
        // "abc." reads from "abc"; STATUS is null if nothing was stored.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }
}
