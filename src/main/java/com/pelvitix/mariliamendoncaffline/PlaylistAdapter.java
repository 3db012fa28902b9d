/*
 * Adapts a Playlist to RecyclerView rows. onCreateViewHolder inflates the row layout given to the
 * constructor, and onBindViewHolder fills a row from playlist.getItem. The row for which
 * isCurrentIndex holds also gets a mark for playlist.state. Each ViewHolder registers itself as
 * its row's click and context-menu listener and passes the row's adapter position on to the
 * listeners given at construction. setPlaylist swaps the data and rebinds every row, and a null
 * playlist yields no rows.
 */
package com.pelvitix.mariliamendoncaffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each shows its track's title and description, and the
 * current track's row is marked with the player's state (playlist.state). A tap reports
 * onItemClick, a long press builds the item's context menu through onCreateItemContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        ViewHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            descriptionView = row.findViewById(R.id.row_description);
            stateView = row.findViewById(R.id.row_state);
            // Both listeners are set once per inflated row; the holder is reused for other
            // positions, so the position is read when the event happens rather than stored.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while a row is being removed
            // or before a pending layout; the listener receives that value as it is.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // With no listener the menu stays as the system built it.
            if (contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final: setPlaylist replaces it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds all rows, since the size and the current index may both
        // differ.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist also means onBindViewHolder, which reads playlist without
        // a null check, is not called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout params.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // The description is GONE when null or empty, so it takes no space under the title.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets state-list drawables in the row layout, if it has any,
        // highlight the current track.
        holder.itemView.setActivated(current);
        if (current) {
            holder.stateView.setText(stateMark(playlist.state));
            // The content description gives the state's enum name, so screen readers have words
            // for the symbol.
            holder.stateView.setContentDescription(playlist.state.name());
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so a row that was current must drop its mark; INVISIBLE keeps the
            // mark's space, so titles line up with the current row's.
            holder.stateView.setText(null);
            holder.stateView.setContentDescription(null);
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Playing, Paused and Preparing each have their own symbol, and every other state shares the
     * default one.
     */
    private static String stateMark(AudioService.State state) {
        switch (state) {
            case Playing:
                return "\u25B6";
            case Paused:
                return "\u275A\u275A";
            case Preparing:
                return "\u2026";
            default:
                return "\u25A0";
        }
    }
}
