/*
 * Player screen base that loads a playlist through the screen's manager, shows the tracks in a
 * grid and looks up the tags of a tapped track. onCreate registers for three manager broadcasts
 * and starts a load. If that load reports that no playlist exists, the base class sets a sample
 * playlist and asks the manager to expand and save it. A later broadcast refills the list from
 * getCurrentPlaylist. A tap cancels any running lookup, shows the progress dialog and starts a new
 * one. postLookupResult then runs one of the subclass's three follow-ups on the UI thread.
 */
package com.cymelin.belmirs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What every player screen shares: it has its own playlist manager load the saved playlist, or
 * expand and save the sample one, lists the tracks, and looks up a tapped track's tags. Each
 * screen names its manager, its lookup listeners and its info fields.
 */
public abstract class BasePlayerActivity extends Activity {
    /**
     * Follow-ups remove the lookup dialog and then show this one, after they have filled the
     * fields it reads.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOOKUP = 3;
    /**
     * Passed to ColumnGridLayoutManager as the minimum number of grid columns.
     */
    private static final int MIN_COLUMNS = 2;

    /**
     * This list backs the adapter; only onPlaylistBroadcast replaces its contents.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView status;
    private LinearLayout header;
    /**
     * Holds the one running lookup, or null when there is none; startLookup and endLookup keep at
     * most one alive.
     */
    private LookupTask lookup;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast action received is handed on as a string; the filter set up in
            // onCreate admits only three.
            onPlaylistBroadcast(intent.getAction());
        }
    };

    /** The listener the screen's lookup of this item reports to. */
    abstract LookupTask.LoadListener createLoadListener(AudioItem item);

    /** The screen's info fields, in the order the header and dialog 2 show them. */
    abstract String[] trackInfoFields();

    /** The prefix of the screen's playlist manager's actions and broadcasts. */
    abstract String managerPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The key of one of the screen's playlist manager's extras. */
    String extra(String name) {
        // The key is the same string for every screen, whatever managerPrefix returns.
        return "com.cymelin.belmirs.PlaylistManager.extra." + name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        status = findViewById(R.id.status);
        header = findViewById(R.id.header);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        list.setAdapter(adapter);
        ((LinearLayout) findViewById(R.id.player)).addView(list,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        IntentFilter filter = new IntentFilter();
        // All three actions sit under the screen's manager prefix, so each screen hears only its
        // own manager.
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so the load's answer is heard.
        startService(createLoadIntent(playlistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancels a lookup still in progress as the screen closes.
        endLookup();
        super.onDestroy();
    }

    private String playlistFilename() {
        // For example, the screen class Audioplayer_1580153885_624f93c1b8 uses the file
        // Audioplayer_1580153885_624f93c1b8.playlist.
        return getClass().getSimpleName() + ".playlist";
    }

    private void onPlaylistBroadcast(String action) {
        // NOT_LOADED sets a placeholder playlist and requests expansion. LOADED, EXPANDED and any
        // other action take the else branch and refill the list.
        if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            setCurrentPlaylist(new Playlist("sample", getString(R.string.playlist_title)));
            // The load intent already names the manager and the file the expanded playlist is
            // saved to.
            Intent expand = createLoadIntent(playlistFilename());
            expand.setAction(managerPrefix() + "action.EXPAND");
            expand.putExtra(extra("FILES_RES_ID"), R.array.playlist_files);
            expand.putExtra(extra("TITLES_RES_ID"), R.array.playlist_titles);
            expand.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions);
            expand.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.playlist_track_types);
            expand.putExtra(extra("SAVE_AFTER_EXPANDING"), true);
            startService(expand);
        } else {
            // A null current playlist leaves the list empty, not stale.
            tracks.clear();
            Playlist playlist = getCurrentPlaylist();
            if (playlist != null) {
                tracks.addAll(playlist.tracks);
            }
            adapter.notifyDataSetChanged();
        }
    }

    final void startLookup(AudioItem item) {
        // Cancelling first means only the newest tap's lookup can report back.
        endLookup();
        showDialog(DIALOG_LOOKUP);
        // A new listener is made for each item, so the result carries the item that was tapped.
        lookup = new LookupTask(item, createLoadListener(item));
        lookup.execute();
    }

    final void endLookup() {
        if (lookup != null) {
            lookup.cancel(true);
            lookup = null;
        }
    }

    /**
     * Runs on the UI thread the screen's answer to how the lookup ended.
     */
    final void postLookupResult(final LookupResult result, final TrackInfoListener withTags,
                                Runnable withoutTags, Runnable failed) {
        // Failure is checked first, so a failed result with trackInfo set still runs the failure
        // follow-up. A success with null info runs the no-tags follow-up.
        if (result.failed) {
            runOnUiThread(failed);
        } else if (result.trackInfo == null) {
            runOnUiThread(withoutTags);
        } else {
            // The lambda reads result.trackInfo when it runs, and this branch is reached only when
            // that value is not null.
            runOnUiThread(() -> withTags.onTrackInfo(result.trackInfo));
        }
    }

    final void showHeader() {
        // The header is rebuilt from scratch on each call, so six fields always give six views and
        // no stale ones.
        header.removeAllViews();
        for (String field : trackInfoFields()) {
            TextView view = new TextView(this);
            view.setText(field);
            header.addView(view);
        }
    }

    final void showStatus(String message) {
        status.setText(message);
    }

    private String trackInfoText() {
        List<String> lines = new ArrayList<>();
        for (String field : trackInfoFields()) {
            // A null field becomes an empty line; for example, fields {"A", null, "C"} give
            // "A\n\nC".
            lines.add(field == null ? "" : field);
        }
        return TextUtils.join("\n", lines);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOOKUP) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track));
            // The dialog shows no progress amount; it stays open until a follow-up removes it.
            dialog.setIndeterminate(true);
            return dialog;
        } else if (id == DIALOG_TRACK_INFO) {
            // The message is built from the fields when the dialog is created, so it reflects
            // whatever the follow-up wrote before calling showDialog.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    // Made afresh from the current fields each time it opens.
                    .setOnDismissListener(dialog -> removeDialog(DIALOG_TRACK_INFO))
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // setPadding takes pixels, so the padding is sixteen pixels on every side at any
            // screen density.
            view.setPadding(16, 16, 16, 16);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The item is captured here, so the click looks up the track bound at this position.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> startLookup(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
