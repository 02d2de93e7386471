/*
 * Binds a Playlist to RecyclerView rows, each one a single TextView inflated from audio_track_row.
 * Each bind sets the row's title and makes it bold when Playlist.isCurrentIndex is true. Each
 * holder wires its view's tap and context-menu creation to the two listeners, passing the row's
 * current adapter position. The screen replaces the playlist through setPlaylist, which refreshes
 * every row.
 */
package com.renvafen.maqarit18;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks by title, the current one in bold. A tap and a long press are handed
 * to the screen by row position.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Public so callers can read the bound playlist's modes and timestamps; setting it directly
     * skips the refresh that setPlaylist does.
     */
    public Playlist playlist;

    public TrackAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can change both the size and the current index, so every row is rebound
        // instead of a range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so onBindViewHolder is never called while playlist
        // is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder((TextView) inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(Typeface.DEFAULT, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * The row's context menu belongs to the activity's window, so the chosen item reaches the
     * activity's onContextItemSelected.
     */
    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView view) {
            super(view);
            title = view;
            // getAdapterPosition can be RecyclerView.NO_POSITION while the adapter is being
            // updated, and that value is passed on as is.
            view.setOnClickListener(v -> clickListener.onTrackClick(getAdapterPosition()));
            view.setOnCreateContextMenuListener((menu, v, menuInfo)
                    -> contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition()));
        }
    }
}
