/*
 * Binds a list of MediaItem to grid cells and reads the single-select mode and the selection state
 * from the PickerConfig and SelectionManager singletons at bind time. Taps on a cell and on its
 * check mark go to one ItemListener, with the holder's current adapter position. The adapter
 * itself changes no selection, so a new mark shows only after the adapter is notified and rebinds.
 */
package org.syvarel.hybridx.views.picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.picker.manager.PickerConfig;
import org.syvarel.hybridx.views.picker.manager.SelectionManager;
import org.syvarel.hybridx.views.picker.model.MediaItem;
import org.syvarel.hybridx.views.picker.util.TimeFormatter;

/**
 * The picker's grid: a thumbnail per item, a video's duration, and a check mark (not in single
 * select) that reports onItemCheck.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {

    public interface ItemListener {
        void onItemClick(View view, int position);

        void onItemCheck(View view, int position);
    }

    private final Context context;
    private final List<MediaItem> items;
    private final int thumbnailSize;
    private ItemListener itemListener;

    public MediaAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
        // A quarter of the screen width is the thumbnail request size, e.g. 270 px on a 1080 px
        // wide display.
        this.thumbnailSize = context.getResources().getDisplayMetrics().widthPixels / 4;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Null outside the list.
     */
    public MediaItem getItem(int position) {
        // Guards positions such as RecyclerView.NO_POSITION (-1), which getAdapterPosition can
        // return while a holder is not bound to a row.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media_grid, parent, false));
        // Listeners are attached once per holder and read the position at click time, so a
        // recycled holder reports its current row.
        holder.itemView.setOnClickListener(v -> itemListener.onItemClick(v, holder.getAdapterPosition()));
        holder.check.setOnClickListener(v -> itemListener.onItemCheck(v, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        // Thumbnails are loaded through the shared cache at thumbnailSize.
        PickerConfig.getInstance().getCache().load(holder.image, item, thumbnailSize);
        boolean video = item.getType() == MediaItem.Type.VIDEO;
        holder.duration.setVisibility(video ? View.VISIBLE : View.GONE);
        // For images the text is cleared as well as hidden, so a holder recycled from a video
        // keeps no stale duration.
        holder.duration.setText(video ? TimeFormatter.format(item.getDuration()) : "");
        holder.check.setVisibility(PickerConfig.getInstance().isSingleSelect() ? View.GONE : View.VISIBLE);
        // The check icon follows SelectionManager membership and is recomputed on every bind.
        holder.check.setImageResource(SelectionManager.getInstance().contains(item)
                ? R.drawable.icon_image_checked : R.drawable.icon_image_check);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView duration;
        final ImageView check;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_item_image);
            duration = itemView.findViewById(R.id.tv_item_duration);
            check = itemView.findViewById(R.id.iv_item_check);
        }
    }
}
