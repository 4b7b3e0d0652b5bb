/*
 * Runs each screen's playlist manager IntentService through Robolectric's ServiceController and
 * reads its answers from local broadcasts and static status calls. send starts one command, drains
 * the service looper and then the main looper, and returns the last broadcast the receiver
 * collected. Each row names the status method, the extras prefix and the Playlist fields that
 * expanding copies from the old playlist. setUp clears the manager's current playlist and
 * AudioService.playlist, resets local broadcasts and registers for the five answer actions before
 * creating the service.
 */
package com.cymelin.belmirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs each of the eight playlist managers as Android runs it and reads its answers from its
 * local broadcasts and its static status calls.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Default extras prefix; one row passes a different prefix, which then replaces it for every
     * extra that row reads or writes.
     */
    private static final String EXTRAS = "com.cymelin.belmirs.PlaylistManager.extra.";
    /**
     * Every optional Playlist field is checked: fields listed in a row must keep their old value
     * after expansion, and all the others must be null.
     */
    private static final String[] FIELDS = {"description", "author", "artwork", "genre", "category",
            "source", "link", "imageUrl", "baseUrl", "artist", "folder", "url", "owner", "info",
            "metadata", "attributes", "options", "extras"};

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Columns: screen class simple name, static status method name, extras prefix, and the
        // fields expansion copies, separated by spaces.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1580153607_3fbc33479f", "readStatus", EXTRAS, "metadata attributes options extras"},
                {"Audioplayer_1580153671_9d91a041fd", "readStatus", EXTRAS, "description artwork author genre"},
                {"Audioplayer_1580153734_abcfe3a0bd", "readStatus", "com.example.audioapp.PlaylistManager.extra.", "source artwork category extras"},
                {"Audioplayer_1580153787_1784c6410e", "readStatus", EXTRAS, "description link author imageUrl"},
                {"Audioplayer_1580153836_ba2c9e0930", "getStatus", EXTRAS, "description artwork author category"},
                {"Audioplayer_1580153885_624f93c1b8", "readStatus", EXTRAS, "folder url owner"},
                {"Audioplayer_1580153935_e5f35d43c6", "getStatus", EXTRAS, "description imageUrl author baseUrl"},
                {"Audioplayer_1580153977_07254bf99d", "readStatus", EXTRAS, "description artist imageUrl genre"},
                {"Audioplayer_1580154020_fdf177209f", "getStatus", EXTRAS, "description info metadata extras"},
        });
    }

    private final Class<? extends IntentService> managerClass;
    private final String statusMethod;
    private final String extras;
    private final List<String> copiedFields;
    private final String prefix;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and cleared at the start of each send, so it only ever holds one
     * command's answers.
     */
    private final List<Intent> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            answers.add(intent);
        }
    };
    private ServiceController<? extends IntentService> controller;
    /**
     * Incremented on each send so every startCommand gets a new start id.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen, String statusMethod, String extras, String copiedFields) throws Exception {
        managerClass = (Class<? extends IntentService>) Class.forName("com.cymelin.belmirs." + screen + "_PlaylistManager");
        this.statusMethod = statusMethod;
        this.extras = extras;
        this.copiedFields = Arrays.asList(copiedFields.split(" "));
        String found = null;
        // Tries the three static getter names in order; a later match overrides an earlier one,
        // and if none exists the prefix stays null.
        for (String name : new String[]{"getActionPrefix", "getIntentPrefix", "getPrefix"}) {
            try {
                found = (String) managerClass.getMethod(name).invoke(null);
            } catch (NoSuchMethodException ignored) {
            }
        }
        prefix = found;
    }

    @Before
    public void setUp() throws Exception {
        // The (Object) cast passes one null argument through the varargs rather than a null
        // argument array.
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, (Object) null);
        // Static playlist that the managers share with AudioService; reset so one test's playlist
        // does not leak into the next.
        AudioService.playlist = null;
        AppHost.resetLocalBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + answer);
        }
        // An IntentFilter matches only if every category on the intent is in the filter, so
        // broadcasts carrying CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only onCreate runs here; each command comes later through send.
        controller = Robolectric.buildService(managerClass).create();
    }

    @After
    public void tearDown() {
        // Without unregistering, the receiver of a finished test would keep collecting broadcasts
        // into its stale list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        // No saved file exists yet, so loading answers NOT_LOADED with status NOT_FOUND.
        Intent answer = send(loadIntent());
        assertAnswer(answer, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Playlist old = new Playlist("p1", "Sample");
        // Sets every field to "old " plus its name, e.g. author = "old author", so copied values
        // can be told apart from ones built anew.
        for (String field : FIELDS) {
            Playlist.class.getField(field).set(old, "old " + field);
        }
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, old);
        // Expanding with a save broadcasts EXPANDED carrying PLAYLIST_ID p1 and then SAVED, in
        // that order, as the last two answers.
        send(expandIntent("sample"));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answers.get(answers.size() - 2).getAction());
        assertEquals("p1", answers.get(answers.size() - 2).getStringExtra(extras + "PLAYLIST_ID"));
        assertAnswer(answers.get(answers.size() - 1), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // The expanded playlist becomes the manager's current playlist and is the same object as
        // AudioService.playlist.
        Playlist expanded = (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
        assertExpanded(expanded);
        assertSame(expanded, AudioService.playlist);

        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, (Object) null);
        // Loading reads back the file the expansion saved, giving LOADED with status FRESH.
        answer = send(loadIntent());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answer.getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
        assertEquals("Sample", loaded.title);
        assertExpanded(loaded);
        assertSame(loaded, AudioService.playlist);

        // After 5 ms the saved file is older than the 1 ms MAX_AGE_MILLISECS limit, so the load
        // answers NOT_LOADED with status STALE.
        Thread.sleep(5);
        Intent load = new Intent(prefix + "action.LOAD", null, context, managerClass);
        load.putExtra(extras + "FILENAME", "sample");
        load.putExtra(extras + "MAX_AGE_MILLISECS", 1L);
        assertAnswer(send(load), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void reportsErrorsForMissingInput() throws Exception {
        // setUp cleared the current playlist, so expanding has nothing to expand and answers ERROR
        // with ERROR_EXPANDING.
        assertAnswer(send(expandIntent("sample")), "ERROR", PlaylistStatus.ERROR_EXPANDING);

        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, new Playlist("p1", "Sample"));
        Intent save = new Intent(prefix + "action.SAVE", null, context, managerClass);
        // An empty filename makes saving fail with ERROR_SAVING, and loading fail the same way
        // with ERROR_LOADING.
        save.putExtra(extras + "FILENAME", "");
        assertAnswer(send(save), "ERROR", PlaylistStatus.ERROR_SAVING);

        Intent load = new Intent(prefix + "action.LOAD", null, context, managerClass);
        load.putExtra(extras + "FILENAME", "");
        assertAnswer(send(load), "ERROR", PlaylistStatus.ERROR_LOADING);

        // Writes a current timestamp, so the file is not stale, followed by a String instead of a
        // Playlist; loading it must answer ERROR_LOADING.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("sample", Context.MODE_PRIVATE))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("no playlist");
        }
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), send(loadIntent()).getStringExtra(extras + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        call("setCurrentPlaylist", new Class<?>[]{Playlist.class}, new Playlist("p1", "Sample"));
        // With an empty filename, EXPANDED is still the last answer, so no SAVED broadcast follows
        // it.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", send(expandIntent("")).getAction());
        // The cancel carries over to later commands: both the next load and the next expansion
        // answer ERROR with a CANCELLED status.
        send(new Intent(prefix + "action.CANCEL", null, context, managerClass));
        assertAnswer(send(loadIntent()), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertAnswer(send(expandIntent("")), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void statusCallsAnswerFromTheStoredStatus() throws Exception {
        // With no STATUS stored in preferences, the status call answers UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            // commit writes synchronously, so the status call right after it reads the new value.
            context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            // Every declared is* method taking one argument is invoked statically with the
            // context. It must return true for EXPANDING; names containing Loading are also true
            // for LOADING, and names containing Saving, plus isBusy, for SAVING. For example,
            // isBusy is false for LOADING.
            for (Method helper : managerClass.getDeclaredMethods()) {
                if (helper.getName().startsWith("is") && helper.getParameterCount() == 1) {
                    helper.setAccessible(true);
                    boolean expected = stored == PlaylistStatus.EXPANDING
                            || (helper.getName().contains("Loading") && stored == PlaylistStatus.LOADING)
                            || ((helper.getName().contains("Saving") || helper.getName().equals("isBusy")) && stored == PlaylistStatus.SAVING);
                    assertEquals(helper.getName() + " " + stored, expected, helper.invoke(null, context));
                }
            }
        }
    }

    private Intent loadIntent() throws Exception {
        // Uses the manager's own createLoadIntent with the file name "sample", the same name
        // expandIntent("sample") saves to.
        return (Intent) call("createLoadIntent", new Class<?>[]{Context.class, String.class}, context, "sample");
    }

    private Intent expandIntent(String filename) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, managerClass);
        // Points the manager at the sample resource arrays and always asks it to save after
        // expanding, to the given filename.
        intent.putExtra(extras + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(extras + "FILENAME", filename);
        intent.putExtra(extras + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * The id p1 must carry over from the old playlist, and the tracks must match the sample files
     * and titles index by index.
     */
    private void assertExpanded(Playlist playlist) throws Exception {
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        assertEquals("p1", playlist.id);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.tracks.get(i).location);
            assertEquals(titles[i], playlist.tracks.get(i).title);
        }
        for (String field : FIELDS) {
            Object value = Playlist.class.getField(field).get(playlist);
            if (copiedFields.contains(field)) {
                assertEquals(field, "old " + field, value);
            } else {
                assertNull(field, value);
            }
        }
    }

    private void assertAnswer(Intent answer, String action, PlaylistStatus status) throws Exception {
        assertNotNull(answer);
        assertEquals(prefix + "broadcast." + action, answer.getAction());
        // The SAVED answer is not checked for a STATUS extra, but the stored status is checked for
        // every answer.
        if (!action.equals("PLAYLIST_SAVED")) {
            assertEquals(status.name(), answer.getStringExtra(extras + "STATUS"));
        }
        assertEquals(status, status());
    }

    private PlaylistStatus status() throws Exception {
        // The status methods take a ContextWrapper, which the Application context is.
        return (PlaylistStatus) call(statusMethod, new Class<?>[]{ContextWrapper.class}, context);
    }

    private Intent send(Intent intent) {
        answers.clear();
        controller.withIntent(intent).startCommand(0, ++startId);
        // The IntentService handles commands on the looper in its private mServiceLooper field, so
        // that looper is drained first; the main looper then delivers the local broadcasts posted
        // during handling.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was broadcast, which assertAnswer's assertNotNull reports.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod also finds private methods, and invoke with a null target requires the
        // method to be static.
        Method method = managerClass.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
