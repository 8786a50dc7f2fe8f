/*
 * Binds a Playlist to RecyclerView rows, each inflated from the layout id given to the
 * constructor. Every row shows a track's title and optional description; only the current track
 * also gets a bold title and a playback state label. Taps and long presses are caught by each
 * row's view holder and passed to the two listener interfaces as adapter positions, so the owner
 * maps them back to tracks through getItem. Calling setPlaylist swaps the data and rebinds every
 * row.
 */
package com.galrimex.dj.soda;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track. A click plays the track; a long press opens its context menu,
 * which the menu listener fills with the row's position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    /**
     * Receives the adapter position of the tapped row, read when the tap happens.
     */
    public interface TrackClickListener
    {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final so setPlaylist can replace it; it may be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The adapter cannot tell which rows of the old list changed, so it asks for every row to
        // be rebound.
        notifyDataSetChanged();
    }

    /** Null for a position that holds no track. */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // Whether this row is current comes from the playlist by index, and it drives both the
        // bold title and the state line below.
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        // A null or empty description hides the view with GONE, so the row shrinks instead of
        // keeping a blank line; a recycled row is reset either way.
        holder.descriptionView.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Rows that are not current get empty text and GONE, which clears any state label left on
        // a recycled holder.
        holder.stateView.setText(current ? stateText(playlist.playerState) : "");
        holder.stateView.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    private String stateText(AudioService.PlaybackState state)
    {
        // Playing, Paused and Preparing each have their own label; every other state uses the
        // stopped label.
        switch (state)
        {
            case Playing:
                return context.getString(R.string.playlist_row_playing);
            case Paused:
                return context.getString(R.string.playlist_row_paused);
            case Preparing:
                return context.getString(R.string.playlist_row_preparing);
            default:
                return context.getString(R.string.playlist_row_stopped);
        }
    }

    /**
     * Not static, so its handlers can reach the adapter's two listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        TrackViewHolder(View row)
        {
            super(row);
            titleView = (TextView)row.findViewById(R.id.row_title);
            descriptionView = (TextView)row.findViewById(R.id.row_description);
            stateView = (TextView)row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            // With a context-menu listener, a long press opens the row's context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's position at the time of the tap, which can differ
            // from the position it was bound at if items have moved since.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Runs each time the menu is built, so the listener gets the row's position as of the
            // long press.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
