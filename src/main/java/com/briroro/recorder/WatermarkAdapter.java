package com.briroro.recorder;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.util.List;

/**
 * The personalised watermarks, one row each: a text item shows its text, an image item its
 * picture. Tapping a row edits it, its delete icon deletes it.
 */
public class WatermarkAdapter extends RecyclerView.Adapter<WatermarkAdapter.Holder> {

    public interface WatermarkItemListener {
        void onDeleteClick(BaseItemInfo itemInfo);

        void onEditClick(BaseItemInfo itemInfo);
    }

    private final List<BaseItemInfo> items;
    private WatermarkItemListener itemListener;

    public WatermarkAdapter(List<BaseItemInfo> items) {
        this.items = items;
    }

    public void setItemListener(WatermarkItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fenix_item_watermark_record, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final BaseItemInfo item = items.get(position);
        if (item instanceof TextItemInfo) {
            holder.text.setText(((TextItemInfo) item).text);
            holder.image.setImageDrawable(null);
        } else if (item instanceof DeleteConfirmEvent) {
            String path = ((DeleteConfirmEvent) item).path;
            holder.text.setText(path == null ? "" : new File(path).getName());
            holder.image.setImageURI(path == null ? null : Uri.fromFile(new File(path)));
        }
        holder.itemView.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onEditClick(item);
            }
        });
        holder.delete.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onDeleteClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;
        final View delete;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.watermark_item_image);
            text = itemView.findViewById(R.id.watermark_item_text);
            delete = itemView.findViewById(R.id.watermark_item_delete);
        }
    }
}
