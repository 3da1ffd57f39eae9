/*
 * Reads rows straight from the Playlist it holds, so edits to that playlist appear only after
 * setPlaylist or another notify call. Each holder records the position it was last bound to, and
 * both listeners report that number, a track index into the playlist rather than a play position.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of a playlist screen: one row per track in the screen's own row layout, with
 * the current track marked. A tap goes to the click listener; a long press opens the row's
 * context menu, which the context listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Called without null checks, so both listeners must be non-null.
     */
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Requests a full rebind, since the new playlist may differ in size and in current track.
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder never runs against a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read holder.position when the event fires, so
        // a recycled row reports the track it shows now.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackSelected(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateTrackContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.position = position;
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE lets the title take the whole row when the description is null or empty.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the icon's space on every row, so titles stay aligned whether or not the
        // row is current.
        holder.playing.setVisibility(position == playlist.currentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;
        /**
         * Rewritten on every bind; the click and menu listeners read it.
         */
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            playing = (ImageView) itemView.findViewById(R.id.row_playing);
        }
    }
}
