/*
 * Horizontally scrolling grid of downloadable fonts, each item showing the app name in that font,
 * laid out in three rows filled column by column. At construction it reads the font list and the
 * stored name-to-path map, builds the grid from fonts with a stored path, and starts a download
 * for each listed font that has none. A download that parses as a font is saved and appended only
 * while the caption picker is not marked visible, and a download that fails to parse is deleted.
 * With a listener set, clicking an item highlights it and reports a FontItem built from its stored
 * file.
 */
package com.briroro.recorder.main.videos.merge.functions.caption.renderview.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ActivityFinisher;
import com.briroro.recorder.AutoFitTextView;
import com.briroro.recorder.BuildFlags;
import com.briroro.recorder.CloudFontLoader;
import com.briroro.recorder.CloudFontLoader.CloudFontInfo;
import com.briroro.recorder.DownloadCallback;
import com.briroro.recorder.DownloadRequest;
import com.briroro.recorder.FontItem;
import com.briroro.recorder.FontManager;
import com.briroro.recorder.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FontView extends HorizontalScrollView implements View.OnClickListener {
    /**
     * View-tag key under which each item keeps its font name; findInRow and onClick read it back.
     */
    private final int tagKey = R.id.font_typeface_image_view_id;
    private Context context;
    private List<CloudFontInfo> fontInfos;
    private Map<String, String> fontPaths;//本地存储的字体文件的路径，判断文件是否下载及删除下载异常的文件需要用到。
    private TableLayout tableLayout;
    private TableRow row1;
    private TableRow row2;
    private TableRow row3;
    private TextView selectedView;
    private int selectedColor;
    private int normalColor;
    private FontPickListener pickListener;
    /**
     * Counts items placed; drives row choice and which item starts selected.
     */
    private int itemCount;
    private boolean pickerVisible;//表示用户当前是否在文字编辑界面

    private int screenWidth;
    private int scrollHeight;
    private int imageTopMargin;
    private int imageLeftMargin;
    private int paddingTop;
    private int paddingLeft;
    private int itemWidth;
    private int itemHeight;

    private FontManager fontManager;

    public FontView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        screenWidth = ActivityFinisher.getScreenWidth(context);

        scrollHeight = getResources().getDimensionPixelOffset(R.dimen.fenix_caption_scroll_view_height);
        imageTopMargin = getResources().getDimensionPixelOffset(R.dimen.fenix_caption_typeface_margin_top);
        imageLeftMargin = getResources().getDimensionPixelOffset(R.dimen.fenix_caption_typeface_margin_left);
        paddingTop = getResources().getDimensionPixelOffset(R.dimen.fenix_caption_fontview_padding_top);
        paddingLeft = getResources().getDimensionPixelOffset(R.dimen.fenix_caption_fontview_padding_left);

        // Three items across the screen, each with a left and a right margin, inside the
        // horizontal padding. Example: width 1080, padding 12, margin 8 gives (1080 - 24 - 48) / 3
        // = 336. Height is split the same way into three rows.
        itemWidth = (screenWidth - paddingLeft * 2 - imageLeftMargin * 3 * 2) / 3;
        itemHeight = (scrollHeight - paddingTop * 2 - imageTopMargin * 3 * 2) / 3;

        Logger.log("fontview", "mScreenWidth=" + screenWidth + "mFontViewHeight=" + scrollHeight);
        Logger.log("fontview", "mImageTopMargin=" + imageTopMargin + "mImageLeftMargin=" + imageLeftMargin);
        Logger.log("fontview", "mFontViewTopPadding=" + paddingTop + "mFontViewLeftPadding=" + paddingLeft);
        Logger.log("fontview", "mFontItemWidth=" + itemWidth + "mFontItemHeight=" + itemHeight);

        this.context = context;

        selectedColor = getResources().getColor(R.color.fenix_colorPrimary);
        normalColor = getResources().getColor(R.color.fenix_caption_typeface_normal_color);

        fontManager = FontManager.getInstance();

        // Order matters: setupLayout reads fontInfos and fontPaths, and addMissingFonts starts
        // downloads that append to the rows setupLayout creates.
        fontInfos = CloudFontLoader.loadCloudFonts(context);
        logFontList(fontInfos);

        fontPaths = loadFontPaths();
        setupLayout();
        if (fontInfos != null) {
            addMissingFonts(fontInfos);
        }
    }

    public FontView(Context context) {
        this(context, null);
    }

    public FontView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns the first font in list order whose stored file exists and parses; a parse failure
     * moves on to the next one. With none, the FontItem is returned with neither typeface nor name
     * assigned here.
     */
    public FontItem getDefaultTypefaceWrapper() {
        final FontItem wrapper = new FontItem();

        if (fontInfos == null || fontInfos.isEmpty()) {
            return wrapper;
        }

        for (int index = 0; index < fontInfos.size(); index++) {
            CloudFontInfo info = fontInfos.get(index);
            if (info == null) {
                continue;
            }

            String name = info.name;
            if (fontPaths.containsKey(name)) {
                String path = fontPaths.get(name);
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }

                try {
                    wrapper.typeface = Typeface.createFromFile(path);
                    wrapper.name = name;
                    return wrapper;
                } catch (RuntimeException e) {
                }
            }
        }

        return wrapper;
    }

    /**
     * An empty name or one with no item resolves to the current selectedView, which selectView
     * then leaves as it is.
     */
    public void setSelectedTypeface(String font) {
        TextView selected = findFontView(font);
        selectView(selected);
    }

    /**
     * Read only when a download completes: while true, a valid download is neither saved nor
     * shown.
     */
    public void setCaptionPickerVisibility(boolean visible) {
        pickerVisible = visible;
    }

    /**
     * Fonts already in fontPaths are skipped whether or not their file still exists; every other
     * entry starts its own download.
     */
    private void addMissingFonts(List<CloudFontInfo> fontInfoList) {
        if (fontInfoList == null) {
            return;
        }

        for (int index = 0; index < fontInfoList.size(); index++) {
            final CloudFontInfo info = fontInfoList.get(index);
            final String name = info.name;
            if (!fontPaths.containsKey(name)) {
                downloadFont(info);
            }
        }
    }

    private void downloadFont(final CloudFontInfo fontInfo) {
        final String name = fontInfo.name;
        final String url = fontInfo.url;
        // The extension keeps its dot, for example ".ttf". With no dot in the last path segment,
        // or a dot only at index 0, the file is saved without an extension.
        final int last = url == null ? -1 : url.lastIndexOf(".");
        String ext = "";
        // Example: a url ending in /fonts/a.ttf gives ".ttf", while one ending in /v1.2/font gives
        // nothing because its dot comes before the last slash.
        if (last > 0 && last > url.lastIndexOf("/")) {
            ext = url.substring(last);
        }

        String path = fontManager.getFontSavePath(name, ext);
        // A null or empty url or save path stops before any request; the one log message covers
        // both cases.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(url)) {
            Logger.log("fontview", "path to save is null");
            return;
        }

        final DownloadRequest request = new DownloadRequest(url, path,
                new DownloadCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    // Valid means the file exists and Typeface.createFromFile accepts it. A valid
                    // file that arrives while the picker is visible stays on disk with its path
                    // unsaved and no item added.
                    @Override
                    public void onSuccess(String path) {
                        if (isValidFontFile(path)) {
                            if (!pickerVisible) {
                                fontManager.saveFontPath(name, path);
                                addFontItem(fontInfo);
                            }
                        } else {
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(String reason) {

                    }
                });
        request.start();
    }

    private Map<String, String> loadFontPaths() {
        Map<String, String> fontPaths
                = FontManager.getInstance().getFontPaths();
        return fontPaths;
    }

    private void logFontList(List<CloudFontInfo> list) {
        if (list == null) {
            Logger.log("fontview", "print null");
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Logger.log("fontview", "print: info: " + list.get(i).toString());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Rebuilds all three rows from fontInfos; resetting itemCount makes the first re-added item
     * the selection again and restarts placement at row1.
     */
    private synchronized void refreshRows() {
        itemCount = 0;
        row1.removeAllViews();
        row2.removeAllViews();
        row3.removeAllViews();

        if (fontInfos != null) {
            for (int index = 0; index < fontInfos.size(); index++) {
                addFontItem(fontInfos.get(index));
            }
        }
    }

    /**
     * Synchronized with refreshRows, so the two never change itemCount and the rows at the same
     * time. loadTypeface runs first because it drops a name from fontPaths when its file fails to
     * parse, and the containsKey check then skips that font. A name whose stored file is missing
     * still gets an item, with setTypeface given null.
     */
    private synchronized void addFontItem(final CloudFontInfo fontInfo) {
        if (fontInfo == null || fontInfo.name == null) {
            return;
        }

        final String name = fontInfo.name;
        final float textSize = fontInfo.textSize;
        try {
            Typeface typeface = loadTypeface(name);
            Logger.log("fontview", "name= " + name + " textSize=" + textSize);

            if (fontPaths.containsKey(name)) {
                AutoFitTextView textView = new AutoFitTextView(context);
                TableRow.LayoutParams params = new TableRow.LayoutParams(itemWidth, itemHeight);
                params.setMargins(imageLeftMargin, imageTopMargin, imageLeftMargin, imageTopMargin);
                textView.setLayoutParams(params);
                textView.setSingleLine();
                textView.setIncludeFontPadding(false);
                textView.setText(getResources().getString(R.string.app_name));
                textView.setTypeface(typeface);
                // textSize is taken as dp; for example 15 at density 1.5 gives 22.5 + 0.5,
                // truncated to 23 px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(textSize));
                textView.setGravity(Gravity.CENTER);
                textView.setTag(tagKey, name);
                textView.setOnClickListener(FontView.this);
                // Only the first item placed becomes selectedView with the highlight color; later
                // ones start plain.
                if (itemCount == 0) {
                    selectedView = textView;
                    textView.setTextColor(selectedColor);
                } else {
                    textView.setTextColor(normalColor);
                }
                // Round-robin over the rows: items 0, 1, 2 form the first column, 3, 4, 5 the
                // second, and so on.
                switch (itemCount % 3) {
                    case 0:
                        row1.addView(textView);
                        break;
                    case 1:
                        row2.addView(textView);
                        break;
                    case 2:
                        row3.addView(textView);
                        break;
                    default:
                        break;
                }
                itemCount++;
            }
        } catch (Exception e) {
            if (BuildFlags.DEBUG) {
                Logger.log("fontview", "" + e);
            }
        }

        // Shows the view once it holds an item, pairing with setupLayout hiding an empty grid.
        if (getVisibility() == View.INVISIBLE && itemCount > 0) {
            setVisibility(View.VISIBLE);
        }
    }

    private void setupLayout() {
        tableLayout = new TableLayout(context);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        tableLayout.setLayoutParams(params);

        row1 = new TableRow(context);
        row2 = new TableRow(context);
        row3 = new TableRow(context);

        refreshRows();

        tableLayout.addView(row1);
        tableLayout.addView(row2);
        tableLayout.addView(row3);

        // A HorizontalScrollView accepts only one direct child, so any existing child is removed
        // before the table is added.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        addView(tableLayout);

        // INVISIBLE keeps the view's space in the layout while there is nothing to show.
        if (itemCount == 0) {
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Without a listener nothing happens, not even the highlight change. The listener gets a
     * FontItem with typeface and name only when the tagged font's stored file exists; otherwise it
     * gets an empty one.
     */
    @Override
    public void onClick(View view) {
        if (pickListener != null) {
            selectView(view);
            String name = (String) view.getTag(tagKey);
            FontItem wrapper = new FontItem();
            if (name != null) {
                String path = fontPaths.get(name);
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        wrapper.typeface = Typeface.createFromFile(path);
                        wrapper.name = name;
                        Logger.log("fontview", "typeface= " + wrapper.typeface + "name= " + wrapper.name + "path= " + path);
                    }
                }
            }

            pickListener.onFontPicked(wrapper);
        }
    }

    private boolean isValidFontFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                try {
                    Typeface.createFromFile(filePath);
                    return true;
                } catch (Exception e) {

                }
            }
        }

        return false;
    }

    /**
     * Returns null when no path is stored or the file is gone. A file that fails to parse is
     * removed from fontPaths and deleted; the rethrown exception is caught by the outer block,
     * which returns the still-null typeface.
     */
    private Typeface loadTypeface(String filename) {
        String path = fontPaths.get(filename);
        if (path == null) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        Typeface typeface = null;
        try {
            try {
                typeface = Typeface.createFromFile(path);
            } catch (Exception e) {
                // 当前字体文件存在，但是解析异常
                fontPaths.remove(filename);
                new File(path).delete();

                throw e;
            }
        } catch (Throwable throwable) {
            return typeface;
        }

        return typeface;
    }

    /**
     * Searches row1, row2, then row3; an empty name or no match falls back to the current
     * selectedView.
     */
    private TextView findFontView(String font) {
        TextView view = null;
        if (TextUtils.isEmpty(font)) {
            view = selectedView;
        } else {
            view = findInRow(row1, font);
            if (view == null) {
                view = findInRow(row2, font);
                if (view == null) {
                    view = findInRow(row3, font);
                    if (view == null) {
                        view = selectedView;
                    }
                }
            }
        }

        return view;
    }

    private TextView findInRow(TableRow row, String font) {
        if (row != null) {
            for (int index = 0; index < row.getChildCount(); index++) {
                TextView textView = (TextView) row.getChildAt(index);
                if (font.equals(textView.getTag(tagKey))) {
                    return textView;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when there is no current selection or newView already is it; otherwise moves
     * the highlight from the old view to newView, which must be a TextView.
     */
    private void selectView(View newView) {
        if (selectedView != null && selectedView != newView) {
            selectedView.setTextColor(normalColor);
            selectedView = (TextView) newView;
            selectedView.setTextColor(selectedColor);
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values.
     */
    private int dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public void setOnFontPickerClickListener(FontPickListener listener) {
        pickListener = listener;
    }

    public interface FontPickListener {
        public void onFontPicked(FontItem wrapper);
    }
}
