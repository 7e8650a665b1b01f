/*
 * Binds Playlist items to rows inflated from a caller-chosen layout and reads each episode's
 * status from an optional CacheController at bind time. Clicks and long presses go back to the
 * screen as adapter positions, so the screen looks the episode up again through getItem. Swapping
 * the playlist or the cache redraws every row.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of an episode list: each shows the episode's title, its date and its cache status or
 * saved position, and marks the playlist's current episode. A click opens the episode and a long
 * press builds the row's context menu, both through the screen's listeners. Without a cache
 * controller the rows show no status.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    /**
     * Translucent ARGB tint, so the row's own background still shows under the current-episode
     * highlight.
     */
    private static final int CURRENT_ROW_COLOR = 0x333F51B5;

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheController cache;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, CacheController cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ everywhere.
        notifyDataSetChanged();
    }

    public void setCacheController(CacheController cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * Null when the position holds no episode.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per holder and read the position at click time, so a recycled
        // row reports the episode it currently shows.
        final EpisodeHolder holder = new EpisodeHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position may be RecyclerView.NO_POSITION (-1) while the list is changing;
                // the Playlist's getItem gives null for it.
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding only happens when getItemCount is above zero, which needs a non-null playlist.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        holder.title.setText(item == null ? "" : item.title);
        show(holder.date, item == null ? null : formatDate(item.date));
        CharSequence status = null;
        if (item != null && cache != null) {
            // The status label wins. READY, STOPPED and NONE have empty labels, so those rows show
            // the stored position instead, with the total when the episode has a duration.
            status = cache.getStatus(item.uri).getLabel(context);
            int progress = cache.getProgress(item.uri);
            // A position of 0 or -1 adds nothing; for example, progress 0 with READY leaves the
            // status line hidden.
            if ((status == null || status.length() == 0) && progress > 0) {
                status = TimeFormatter.formatPosition(progress)
                        + (item.duration > 0 ? " / " + TimeFormatter.formatDuration(item.duration) : "");
            }
        }
        show(holder.status, status);
    }

    /**
     * A date that cannot be parsed is shown as it is.
     */
    private CharSequence formatDate(String date) {
        if (date == null || date.length() == 0) {
            return null;
        }
        Date parsed = DateParser.parse(date);
        // Date only, abbreviated, formatted for the device locale.
        return parsed == null ? date : DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty date or status takes no room in the row.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    static class EpisodeHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;

        EpisodeHolder(View view) {
            super(view);
            // The layout given to the adapter needs all three ids, because show() uses each view
            // unchecked.
            title = (TextView) view.findViewById(R.id.title_text);
            date = (TextView) view.findViewById(R.id.date_text);
            status = (TextView) view.findViewById(R.id.status_text);
        }
    }
}
