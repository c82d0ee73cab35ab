/*
 * Binds each playlist entry to a row showing its title, its description and a status line that
 * joins the playback state of the current track with the entry's download-cache state. A tap or
 * long press reaches the Holder, which passes the row's adapter position on to the screen's
 * listeners. A null playlist gives zero rows, and setPlaylist swaps the list and redraws every
 * row. Because cacheManager is read on every bind and every menu build, it can be set later, but
 * rows already drawn change only when they are bound again.
 */
package com.cydevia.lagudbagindas;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title and description, the current track and its cache
 * state. A tap plays the track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    interface OnItemClickListener {
        void onItemClick(int index);
    }

    interface OnCreateContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnCreateContextMenuListener menuListener;
    private Playlist playlist;
    /** The download cache the rows show, once the screen has it. */
    CacheManager cacheManager;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnCreateContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null only when there is no playlist; for any other index the result is whatever the
     * playlist's itemAt gives.
     */
    AudioItem getItem(int index) {
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder is never called then, and it
        // can use playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView adds the view itself.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = getItem(position);
        // The current track gets a bold title and a playback status; every other row gets a normal
        // title and at most a cache status.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        String status = "";
        if (current) {
            // Playing and Paused each have their own text, and any other state of the current
            // track, such as Stopped, shows status_current.
            status = context.getString(playlist.playerState == AudioService.State.Playing ? R.string.status_playing
                    : playlist.playerState == AudioService.State.Paused ? R.string.status_paused : R.string.status_current);
        }
        // A result of 0 means the cache has nothing to show for this file.
        int cacheStatus = cacheStatusText(item.fileName);
        if (cacheStatus != 0) {
            // Both parts are joined with " · ", so a paused current track that is queued reads as
            // the paused text, a dot, then the queued text.
            status = (status.isEmpty() ? "" : status + " · ") + context.getString(cacheStatus);
        }
        holder.status.setText(status);
        // An empty status is hidden with GONE rather than left as a blank line in the row.
        holder.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private CacheItem.CacheStatus cacheStatus(String key) {
        // Gives NONE when there is no manager yet or the key is unknown; hasItem is checked first
        // so getItem is only asked for known keys.
        return cacheManager != null && cacheManager.hasItem(key) ? cacheManager.getItem(key).status : CacheItem.CacheStatus.NONE;
    }

    private int cacheStatusText(String key) {
        // This check comes before the recorded status, so a file on disk always reads as
        // downloaded whatever status its entry holds.
        if (cacheManager != null && cacheManager.isCached(key)) {
            return R.string.status_downloaded;
        }
        switch (cacheStatus(key)) {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case CANCELLED:
                return R.string.status_cancelled;
            case ERROR:
                return R.string.status_error;
            // NONE and every status not listed above show no cache text.
            default:
                return 0;
        }
    }

    /**
     * The screen's entries first, then the playback and cache entries that apply; each entry's id
     * is the track index and its group the action the screen runs.
     */
    private void addEntries(ContextMenu menu, int index) {
        // The screen's listener runs first and runs even when the index has no item.
        menuListener.onCreateContextMenu(menu, index);
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // A current track that is playing or paused offers resume or pause, plus stop and restart;
        // any other row, or a stopped current track, offers only play.
        if (playlist.isCurrentIndex(index) && playlist.playerState != AudioService.State.Stopped) {
            if (playlist.playerState == AudioService.State.Paused) {
                menu.add(15, index, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        // Cache entries are added only when a manager exists, the item is downloadable and its
        // source is not live.
        if (cacheManager == null || !item.isDownloadable() || item.source.isLive()) {
            return;
        }
        CacheItem.CacheStatus status = cacheStatus(item.fileName);
        // A cached file offers delete, a queued or running download offers cancel, and any other
        // state, including cancelled or failed, offers both download choices again.
        if (cacheManager.isCached(item.fileName)) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
        } else if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
    }

    final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        /**
         * The three text views are looked up once per holder and reused on every bind.
         */
        Holder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The position is read when the menu opens, not at bind time, so the entries follow
            // the row if it has moved since.
            addEntries(menu, getAdapterPosition());
        }
    }
}
