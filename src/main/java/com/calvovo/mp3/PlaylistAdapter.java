/*
 * Shows the tracks of one Playlist in a RecyclerView, one inflated playlist_item row per track.
 * Taps and context-menu creation are passed to the two listeners as track indices. The playlist
 * may be null, which shows no rows. setPlaylist swaps the playlist and redraws every row, and a
 * row is marked activated when its position is the playlist's current index.
 */
package com.calvovo.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track marked. A tap selects a row,
 * a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemSelectedListener {
        void onItemSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemSelectedListener itemSelectedListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Read on every bind, so a change of its current index shows only after the adapter is
     * notified.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectedListener itemSelectedListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which calls
        // playlist.isCurrentIndex directly, runs only while a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The activated state lets a row background with an activated look mark the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the adapter is being
            // updated, so the listener may receive -1.
            itemSelectedListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position tells the listener which track the menu is for; the same -1 case
            // applies here.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
