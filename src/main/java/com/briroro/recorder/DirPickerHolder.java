/*
 * Shows a header row with a count label for the current tab and, on tap, a dropdown popup with one
 * row per PageState entry. setDirs stores the list and takes the count (the entry's start field)
 * from the entry whose index equals the adapter's last tab position. buildCountText turns an index
 * and a count into a singular or plural localized label, and both the header and each popup row
 * use it. The popup is built on the first tap and reused after that. Picking a row passes that
 * entry's index to the HeaderListener and dismisses the popup, and the divider is visible only
 * while the popup is open.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;

public class DirPickerHolder extends RecyclerView.ViewHolder {

    private Context context;
    private FolderPopupWindow popup;
    private DirAdapter popupAdapter;

    private ArrayList<PageState> dirs;
    private Resources resources;

    private View dividerView;
    private TextView dirNameView;
    private VideoListAdapter adapter;
    private LayoutInflater inflater;

    private VideoListAdapter.HeaderListener dirSelectListener;

    public DirPickerHolder(View itemView, VideoListAdapter adapter, ArrayList<PageState> dirs) {
        super(itemView);
        context = itemView.getContext();
        resources = context.getResources();
        inflater = LayoutInflater.from(context);

        this.adapter = adapter;
        this.dirs = dirs;

        View dirInfoView = itemView.findViewById(R.id.fenix_list_select_dir);
        dirNameView = itemView.findViewById(R.id.fenix_list_select_dir_name);
        dividerView = itemView.findViewById(R.id.fenix_list_divider);
        // The divider starts transparent; the click handler makes it opaque and the popup's
        // dismiss listener fades it out again.
        dividerView.setAlpha(0F);

        dirInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPopup returns before building anything while dirs is null, so popup can
                // still be null at this point.
                showPopup();
                if (popup == null) {
                    return;
                }
                // Each tap toggles the popup: it closes if it is open and opens otherwise.
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    popup.show();
                    dividerView.setAlpha(1F);
                }
            }
        });
    }

    public void setDirs(ArrayList<PageState> dirs) {
        this.dirs = dirs;

        int count = 0;
        // dirs must not be null here because it is iterated directly. If no entry's index matches
        // the last tab, count stays 0 and the label uses the singular form.
        for (PageState dir : this.dirs) {
            if (dir.index == adapter.getLastTabPosition()) {
                count = dir.start;
                break;
            }
        }
        String textContent = buildCountText(adapter.getLastTabPosition(), count);
        dirNameView.setText(textContent);
    }

    /**
     * index picks one of three label families (0, 1 or 2), and a count of at most 1 picks the
     * singular string, so 0 and 1 are both singular. For example, index 1 with count 5 gives
     * fenix_video_list_origin_counts. Any other index gives an empty label.
     */
    private String buildCountText(int index, int count) {
        String textContent;
        String countString = TimeFormatUtil.formatNumberWithDelimiter(count,
                R.string.fenix_current_language);

        if (index == 0) {
            if (count <= 1) {
                textContent = resources.getString(R.string.fenix_video_list_count, countString);
            } else {
                textContent = resources.getString(R.string.fenix_video_list_counts, countString);
            }
        } else if (index == 1) {
            if (count <= 1) {
                textContent = resources.getString(R.string.fenix_video_list_origin_count, countString);
            } else {
                textContent = resources.getString(R.string.fenix_video_list_origin_counts, countString);
            }
        } else if (index == 2) {
            if (count <= 1) {
                textContent = resources.getString(R.string.fenix_video_list_edit_count, countString);
            } else {
                textContent = resources.getString(R.string.fenix_video_list_edit_counts, countString);
            }
        } else {
            textContent = "";
        }
        return textContent;
    }

    private void showPopup() {
        if (dirs == null) {
            return;
        }

        // The popup and its adapter are created once. Later calls only refresh the rows.
        if (popup == null) {
            popupAdapter = new DirAdapter();
            popup = new FolderPopupWindow(context);
            popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            // The popup spans the full parent width and is anchored to the divider view.
            popup.setAnchorView(dividerView);
            popup.setAdapter(popupAdapter);
            popup.setModal(true);

            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setGravity(Gravity.BOTTOM);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (dirs != null) {
                        // The position indexes dirs directly because DirAdapter reads the same
                        // list. The listener receives the entry's tab index, not the row position.
                        int index = dirs.get(position).index;

                        if (dirSelectListener != null) {
                            dirSelectListener.onTabSelected(index);
                        }

                        popup.dismiss();
                    }

                }
            });

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dividerView.setAlpha(0F);
                }
            });
        } else {
            // DirAdapter reads the holder's current dirs field, so a list that setDirs swapped in
            // appears once the adapter is notified.
            popupAdapter.notifyDataSetChanged();
        }

    }

    public void setDirSelectListener(VideoListAdapter.HeaderListener listener) {
        dirSelectListener = listener;
    }


    /**
     * Every call reads the outer dirs field rather than a copy, so the row count and contents
     * follow whatever setDirs last stored.
     */
    class DirAdapter extends BaseAdapter {

        private DirAdapter() {
        }

        @Override
        public int getCount() {
            return dirs.size();
        }

        @Override
        public Object getItem(int position) {
            return getDir(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public PageState getDir(int position) {
            return dirs.get(position);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // Recycled row views carry their ItemHolder as a tag, so the TextView lookup runs only
            // when a view is first inflated.
            ItemHolder holder = null;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.fenix_picture_list_title_list_item, parent, false);
                holder = new ItemHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (ItemHolder) itemView.getTag();
            }

            holder.bind(dirs.get(position));
            return itemView;
        }

        class ItemHolder {
            TextView countView;

            ItemHolder(View itemView) {
                countView = itemView.findViewById(R.id.fenix_head_item_count);
            }

            void bind(PageState dir) {
                // Uses the same label builder as the header, with the entry's own index and its
                // start value as the count.
                String displayText = buildCountText(dir.index, dir.start);
                countView.setText(displayText);
            }
        }
    }

}
