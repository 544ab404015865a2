/*
 * Builds a PopupWindow whose content is a RecyclerView bound to FolderAdapter over the given
 * folders list. The adapter keeps the selected row index. A tap updates that index, redraws all
 * rows so the mark moves, then passes the view and position to the click listener.
 * setSelectedIndex lets a caller set the mark without a tap. The list is held by reference, so
 * later changes to it show once the adapter is notified.
 */
package org.syvarel.hybridx.views.mediapicker.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.picker.model.MediaFolder;

/**
 * The picker's folder list: each folder's name and item count, a mark on the shown one.
 */
public class FolderPopupWindow extends PopupWindow {

    private final FolderAdapter adapter;

    public FolderPopupWindow(Context context, List<MediaFolder> folders) {
        super(context);
        adapter = new FolderAdapter(context, folders);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Three fifths of the display height, e.g. 1200 px on a 2000 px display.
        setHeight(context.getResources().getDisplayMetrics().heightPixels * 3 / 5);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Being focusable and outside-touchable with a background set lets a tap outside the popup
        // or Back dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public FolderAdapter getAdapter() {
        return adapter;
    }

    public static class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        private final Context context;
        private final List<MediaFolder> folders;
        /**
         * Starts at 0, so the first folder is marked until a tap or setSelectedIndex changes it.
         */
        private int selectedIndex;
        private OnItemClickListener onItemClickListener;

        FolderAdapter(Context context, List<MediaFolder> folders) {
            this.context = context;
            this.folders = folders;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media_folder, parent, false));
            holder.itemView.setOnClickListener(v -> {
                // The position is read at tap time rather than captured at creation, because
                // holders are recycled across rows.
                selectedIndex = holder.getAdapterPosition();
                // Rebinding every row clears the old row's mark and shows the new one.
                notifyDataSetChanged();
                onItemClickListener.onItemClick(v, selectedIndex);
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            MediaFolder folder = folders.get(position);
            // The label is the name with the item count in brackets, e.g. "Camera (42)".
            holder.name.setText(folder.getName() + " (" + folder.getItems().size() + ")");
            // INVISIBLE rather than GONE keeps the row layout the same with or without the mark.
            holder.check.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final ImageView check;

            ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_folder_name);
                check = itemView.findViewById(R.id.iv_folder_check);
            }
        }
    }
}
