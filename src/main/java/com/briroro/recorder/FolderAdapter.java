package com.briroro.recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

/**
 * The rows of a picker's folder popup: each folder's first item as cover (emptyRes when it has
 * none), its name and its item count (oneCountRes for one item, countRes with the count otherwise).
 * Shares the caller's folders list, so a reloaded list shows after notifyDataSetChanged.
 */
public class FolderAdapter extends BaseAdapter {
    private final Context context;
    private final List<MediaFolder> folders;
    private final int oneCountRes;
    private final int countRes;
    private final int emptyRes;

    public FolderAdapter(Context context, List<MediaFolder> folders, int oneCountRes, int countRes, int emptyRes) {
        this.context = context;
        this.folders = folders;
        this.oneCountRes = oneCountRes;
        this.countRes = countRes;
        this.emptyRes = emptyRes;
    }

    @Override
    public int getCount() {
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.fenix_picker_item_directory, parent, false);
        ImageView coverView = itemView.findViewById(R.id.iv_dir_cover);
        TextView nameView = itemView.findViewById(R.id.tv_dir_name);
        TextView countView = itemView.findViewById(R.id.tv_dir_count);
        MediaFolder folder = folders.get(position);
        List items = folder.getItems();
        int count = items == null ? 0 : items.size();
        nameView.setText(folder.getName());
        countView.setText(count == 1 ? context.getString(oneCountRes) : context.getString(countRes, count));
        if (count > 0 && items.get(0) instanceof MediaInfo) {
            GlideHelper.requestManager(context).load(((MediaInfo) items.get(0)).getPath())
                    .placeholder(emptyRes).into(coverView);
        } else {
            coverView.setImageResource(emptyRes);
        }
        return itemView;
    }
}
