/*
 * Each row holder is built once with click and context-menu listeners that ask for the holder's
 * adapter position only when the event fires, so recycled rows always report the track they show
 * now. Binding reads the current playlist and the cache map that the cache service shares, so a
 * row's bold mark, play or pause icon and cache text are only as fresh as its last bind. A null
 * playlist is treated as an empty list throughout.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen, one per track, in the screen's row layout (TextViews row_title
 * and row_subtitle). A tap hands the position to the ItemClickListener; a long press opens the
 * activity's context menu, filled by the ItemLongClickListener, so the choice reaches the
 * activity's onContextItemSelected. The playlist's current track is shown in bold with a play or
 * pause mark that follows playlist.playerState. Each row also shows its track's cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemLongClickListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView subtitle;

        /**
         * Each view is looked up once here; either is null when the row layout lacks that id, and
         * binding skips the missing one.
         */
        RowHolder(final View view) {
            super(view);
            this.title = (TextView)view.findViewById(R.id.row_title);
            this.subtitle = (TextView)view.findViewById(R.id.row_subtitle);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayout;
    private final String[] statusNames;
    /**
     * Not final so setPlaylist can swap it; while null the adapter shows no rows, because
     * getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ItemLongClickListener longClickListener, final Playlist playlist, final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // Indexed by the ordinal of a cache status, so the array's order must follow that enum's
        // declaration order.
        this.statusNames = context.getResources().getStringArray(R.array.cache_status_names);
    }

    /**
     * Every row is rebound, since nothing tells which rows differ between the old and the new
     * playlist.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    public Object getItem(final int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Read at click time rather than captured here, because the holder is reused for
                // other positions; NO_POSITION comes back while the row is being removed or the
                // data change is not yet laid out, and such a click is dropped.
                final int position = holder.getAdapterPosition();
                if (PlaylistAdapter.this.clickListener != null && position != RecyclerView.NO_POSITION) {
                    PlaylistAdapter.this.clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Same position check as the click, so no menu items are added for a row that no
                // longer maps to a track.
                final int position = holder.getAdapterPosition();
                if (PlaylistAdapter.this.longClickListener != null && position != RecyclerView.NO_POSITION) {
                    PlaylistAdapter.this.longClickListener.onCreateItemContextMenu(contextMenu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = (AudioItem)this.getItem(position);
        // A non-null item implies a non-null playlist, which makes the isCurrentIndex call below
        // safe from a null playlist.
        final boolean current = item != null && this.playlist.isCurrentIndex(position);
        if (holder.title != null) {
            holder.title.setText(item != null && item.title != null ? item.title : "");
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            // Zero means no icon, so a current track whose player state is neither Playing nor
            // Paused is bold without a mark.
            int mark = 0;
            if (current && this.playlist.playerState == AudioService.PlayerState.Playing) {
                mark = android.R.drawable.ic_media_play;
            }
            else if (current && this.playlist.playerState == AudioService.PlayerState.Paused) {
                mark = android.R.drawable.ic_media_pause;
            }
            // Also called with zero, which clears any icon left on a recycled row.
            holder.title.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
        }
        if (holder.subtitle != null) {
            // The cache state, as the screen's cache sync left it, goes before the description.
            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
            // With no item or no cache map the status part is empty; otherwise the status's
            // ordinal picks the name, so a status of ordinal 2 shows statusNames[2].
            String text = item != null && cacheMap != null ? this.statusNames[cacheMap.getStatus(item.url).ordinal()] : "";
            if (item != null && item.description != null && item.description.length() > 0) {
                // A status name S and a description D give "S · D"; with no status name the row
                // shows D alone.
                text = text.length() > 0 ? text + " \u00b7 " + item.description : item.description;
            }
            holder.subtitle.setText(text);
            // An empty subtitle is hidden with GONE rather than INVISIBLE so the row collapses to
            // the title's height.
            holder.subtitle.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Marks the current track's row as activated, so a background that depends on that state
        // is set or cleared on every bind.
        holder.itemView.setActivated(current);
    }
}
