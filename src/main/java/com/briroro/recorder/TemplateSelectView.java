package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The intro (mode 0) or outro (mode 1) chooser: "none", "local picture" (opens the picture picker
 * under the request code), then the templates for the current orientation.
 */
public class TemplateSelectView extends RecyclerView {
    public interface TemplateSelectListener {
        void onTemplateSelected(String templateName, boolean autoConfirm);

        void onAddLocalPictureClick();

        void onLocalImageSelected(String path, Bitmap bitmap, boolean autoConfirm);

        void onSelectionRemoved();
    }

    private static final int NONE = 0;
    private static final int LOCAL = 1;
    private final List<IntroOutroTemplate> templates = new ArrayList<>();
    private TemplateSelectListener listener;
    private int mode;
    private int requestCode;
    private boolean vertical;
    private int selected = NONE;
    private String localPath;

    public TemplateSelectView(Context context) {
        super(context);
        setLayoutManager(new GridLayoutManager(context, 3));
        setAdapter(new TemplateAdapter());
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setOnSelectedListener(TemplateSelectListener listener) {
        this.listener = listener;
    }

    public void setOrientation(boolean vertical) {
        this.vertical = vertical;
        getAdapter().notifyDataSetChanged();
    }

    public void setTemplateInfoList(List<IntroOutroTemplate> list) {
        templates.clear();
        if (list != null) {
            templates.addAll(list);
        }
        getAdapter().notifyDataSetChanged();
    }

    public void selectTemplate(String name) {
        for (int i = 0; i < templates.size(); i++) {
            if (TextUtils.equals(templates.get(i).templateName, name)) {
                setSelected(i + 2);
                return;
            }
        }
    }

    public void selectLocalImage(String path, Bitmap bitmap) {
        localPath = path;
        setSelected(LOCAL);
    }

    /** Back to "none"; notify tells the listener the selection is gone. */
    public void resetSelection(boolean clearLocal, boolean notify) {
        if (clearLocal) {
            localPath = null;
        }
        setSelected(NONE);
        if (notify && listener != null) {
            listener.onSelectionRemoved();
        }
    }

    /** A picture came back from the picker: it is read at about the display size and chosen. */
    public void onLocalImagePicked(String type, String path, int width, int height) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            ToastUtils.showToast(R.string.fenix_merge_at_least_one_file_broken);
            return;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height) {
            o.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, o);
        localPath = path;
        setSelected(LOCAL);
        if (listener != null) {
            listener.onLocalImageSelected(path, bitmap, true);
        }
    }

    private void setSelected(int position) {
        selected = position;
        getAdapter().notifyDataSetChanged();
    }

    private void onItemClick(int position) {
        if (position == NONE) {
            resetSelection(true, true);
        } else if (position == LOCAL) {
            if (listener != null) {
                listener.onAddLocalPictureClick();
            }
            if (getContext() instanceof Activity) {
                MediaPickerBuilder.builder()
                        .setPreviewEnabled(false)
                        .setMaxCount(1)
                        .setDataType(2)
                        .setShowGif(false)
                        .setShowCamera(false)
                        .startForResult((Activity) getContext(), requestCode);
            }
        } else if (position != NO_POSITION) {
            setSelected(position);
            if (listener != null) {
                listener.onTemplateSelected(templates.get(position - 2).templateName, true);
            }
        }
    }

    private class TemplateAdapter extends Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout cell = new LinearLayout(parent.getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            android.widget.ImageView image = new android.widget.ImageView(parent.getContext());
            image.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            int size = parent.getResources().getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_height);
            cell.addView(image, new LinearLayout.LayoutParams(size, size));
            TextView label = new TextView(parent.getContext());
            label.setGravity(Gravity.CENTER);
            cell.addView(label);
            return new ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            LinearLayout cell = (LinearLayout) holder.itemView;
            android.widget.ImageView image = (android.widget.ImageView) cell.getChildAt(0);
            TextView label = (TextView) cell.getChildAt(1);
            cell.setSelected(position == selected);
            cell.setBackgroundColor(position == selected ? 0xffff7e14 : Color.TRANSPARENT);
            if (position == NONE) {
                image.setImageResource(R.drawable.fenix_intro_outro_none_icon);
                label.setText(R.string.fenix_common_cancel);
            } else if (position == LOCAL) {
                image.setImageResource(R.drawable.fenix_caption_editor_add_icon_bg);
                label.setText(mode == 0 ? R.string.fenix_edit_video_title : R.string.fenix_edit_thanks);
            } else {
                IntroOutroTemplate t = templates.get(position - 2);
                Glide.with(getContext()).load(vertical ? t.vTemplatePath : t.hTemplatePath).into(image);
                label.setText(t.templateName);
            }
            cell.setOnClickListener(v -> onItemClick(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return templates.size() + 2;
        }
    }
}
