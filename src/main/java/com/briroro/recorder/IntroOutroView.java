/*
 * Shows one intro or outro as an image with editable text boxes placed over it by ratio, and can
 * draw the same content into a bitmap at video size. setIntroOutroInfo chooses between a template
 * image with elements and a local bitmap. The boxes are built in a posted job so the view has a
 * size, and they are rebuilt when the size changes. Edits and closes on a box are copied to the
 * same template's other orientation and to same-key elements of every other template in the shared
 * list. renderToBitmap draws from the stored info, not from the on-screen boxes.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IntroOutroView extends FrameLayout implements View.OnClickListener {

    private ImageView introOutroImage;
    private FrameLayout elementContainer;
    /**
     * When null, the delete icon and the boxes keep their inflated state, because only EDITABLE
     * and READ_ONLY are handled.
     */
    private IntroOutroTemplateContainer.DisplayMode displayMode;
    public OnTemplateViewListener listener;
    private ImageView deleteIcon;
    /**
     * The last info passed in. It is reapplied on size changes and compared in the posted build
     * job so that stale runs are dropped.
     */
    private IntroOutroInfo info;
    /**
     * Other templates whose elements share keys with this one; edited text and closed flags are
     * written into them. When null, all of that syncing is off.
     */
    private List<IntroOutroTemplate> templates;

    public interface OnTemplateViewListener {
        void onDeleteClicked(IntroOutroView view);

        void onElementFocused(int position);

        void onElementClosed(int position);
    }

    public IntroOutroView(Context context) {
        this(context, null);
    }

    public IntroOutroView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts invisible, and this class only ever hides itself further, so showing it is left
        // to the owner.
        setVisibility(View.INVISIBLE);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.fenix_video_edit_intro_outro_panel, this);
        introOutroImage = findViewById(R.id.intro_outro_image);
        elementContainer = findViewById(R.id.intro_outro_frame_container);
        deleteIcon = findViewById(R.id.intro_outro_delete_icon);
        deleteIcon.setOnClickListener(this);
    }

    /**
     * Box sizes come from the view's width and height, and boxes are skipped while either is zero,
     * so the info is applied again once a real size is known.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (null != info){
            setIntroOutroInfo(info);
        }
    }

    public void setImageVisible(boolean isVisible) {
        if (isVisible) {
            introOutroImage.setVisibility(View.VISIBLE);
        } else {
            introOutroImage.setVisibility(View.GONE);
        }
    }

    public void setDisplayMode(IntroOutroTemplateContainer.DisplayMode mode) {
        this.displayMode = mode;
    }

    /**
     * info must not be null. An empty template name means a local picture. Any Glide request on
     * the image is cleared first so it cannot overwrite the bitmap later.
     */
    public void setIntroOutroInfo(final IntroOutroInfo info) {
        this.info = info;
        if (!TextUtils.isEmpty(info.templateName)) {
            showInfo(info);
        } else {
            Glide.with(getContext()).clear(introOutroImage);
            showBitmap(info.localSelectedBitmap);
        }

        if (displayMode == IntroOutroTemplateContainer.DisplayMode.EDITABLE) {
            deleteIcon.setVisibility(View.VISIBLE);
        } else if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
            deleteIcon.setVisibility(View.GONE);
        }
    }

    public void setTemplateInfoList(List<IntroOutroTemplate> templates) {
        this.templates = templates;
    }

    private void showBitmap(Bitmap bitmap) {
        elementContainer.removeAllViews();
        introOutroImage.setImageBitmap(bitmap);
    }

    /**
     * The template image loads through Glide while the boxes are built in a later message, after
     * layout. If another info was set in the meantime, the identity check drops this run.
     */
    private void showInfo(final IntroOutroInfo info) {
        // load template and elements
        Glide.with(getContext())
                .load(info.isVertical ? info.vTemplatePath : info.hTemplatePath)
                .into(introOutroImage);
        post(new Runnable() {
            @Override
            public void run() {
                if (info != IntroOutroView.this.info) {
                    return;
                }
                elementContainer.removeAllViews();
                addEditableElements(info.templateName, info.hElementList, info.vElementList, info.isVertical);
                syncClosedStates(info);
            }
        });
    }

    /**
     * Builds one closable edit box for each open element of the current orientation. The other
     * orientation's list is kept as the counterpart, so edits and closes made here also reach its
     * element with the same key. Nothing is built if either list is null or the view has no size
     * yet.
     */
    private void addEditableElements(final String templateName, final List<IntroOutroElement> hElements, final List<IntroOutroElement> vElements, boolean vertical) {
        if (null == hElements || null == vElements || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        final boolean isVertical = vertical;

        List<IntroOutroElement> elements;
        final List<IntroOutroElement> counterpartElements;
        if (isVertical) {
            elements = vElements;
            counterpartElements = hElements;
        } else {
            elements = hElements;
            counterpartElements = vElements;
        }

        for (final IntroOutroElement element : elements) {
            if (element.closed) {
                continue;
            }
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.fenix_video_edit_intro_outro_closable_edit_text_panel, elementContainer, false);
            EditText editText = view.findViewById(R.id.closable_edittext);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
            // Ratios are mapped to view pixels. The edit text's margins are added to the width and
            // taken off the position so the text area itself sits on the ratio box. For example,
            // width 1000, widthRatio 0.5, leftRatio 0.1 and margins of 10 each give a panel 520
            // wide at left 90.
            int width = Math.round(element.bounds.widthRatio * getWidth()) + params.getMarginStart() + params.getMarginEnd();
            int left = Math.round(element.bounds.leftRatio * getWidth()) - params.getMarginStart();
            int top = Math.round(element.bounds.topRatio * getHeight()) - params.topMargin;
            LayoutParams layoutParams = new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(left, top, 0, 0);
            view.setLayoutParams(layoutParams);

            // The template text size is scaled to this view and applied in dp.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize(element.style.textSize, isVertical));
            editText.setGravity(toGravity(element.style.gravity));
            // A color string that Color.parseColor rejects falls back to white for both text and
            // hint.
            try {
                editText.setTextColor(Color.parseColor(element.style.textColor));
                editText.setHintTextColor(Color.parseColor(element.style.textColor));
            } catch (Exception ignored) {
                editText.setTextColor(Color.WHITE);
                editText.setHintTextColor(Color.WHITE);
            }
            // Keeps the larger of the edit text's own multiplier and the template's line spacing,
            // so the template can only widen lines here.
            editText.setLineSpacing(editText.getLineSpacingExtra(), Math.max(editText.getLineSpacingMultiplier(), element.style.lineSpacing));
            // The key is stored as the tag so setPlayState can look up the hint later.
            editText.setTag(element.key);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes the text to this element, then to the first counterpart with the same
                    // key, then to every other template.
                    element.text = s.toString();
                    for (IntroOutroElement counterpartElement : counterpartElements) {
                        if (TextUtils.equals(counterpartElement.key, element.key)) {
                            counterpartElement.text = s.toString();
                            break;
                        }
                    }
                    // sync other info
                    syncElementText(templateName, element.key, s.toString());
                }
            });
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // show keyboard
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                        if (null != listener) {
                            listener.onElementFocused(element.index);
                        }
                    }
                }
            });

            Typeface typeface = loadTypeface(element.fontPath);
            if (typeface != null) {
                editText.setTypeface(typeface);
            }

            ImageButton closeButton = view.findViewById(R.id.closable_close_button);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is removed, both orientations are marked closed, and the other
                    // templates are marked too. That keeps this box from being rebuilt in any
                    // template on the next build.
                    elementContainer.removeView(view);
                    element.closed = true;
                    for (IntroOutroElement counterpartElement : counterpartElements) {
                        if (TextUtils.equals(counterpartElement.key, element.key)) {
                            counterpartElement.closed = true;
                            break;
                        }
                    }
                    markElementClosed(templateName, element.key);
                    if (null != listener) {
                        listener.onElementClosed(element.index);
                    }
                }
            });

            // Editable boxes show a resource hint while empty. Read-only boxes show the stored
            // text with no hint, a transparent background, no input and no close button.
            if (displayMode == IntroOutroTemplateContainer.DisplayMode.EDITABLE) {
                if (TextUtils.isEmpty(element.text)) {
                    editText.setHint(getHintForKey(element.key));
                } else {
                    editText.setText(element.text);
                }
                editText.setBackgroundResource(R.drawable.fenix_intro_outro_edittext_bg_selector);
                editText.setEnabled(true);
                editText.setFocusable(true);
                closeButton.setVisibility(VISIBLE);
            } else if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
                if (TextUtils.isEmpty(element.text)) {
                    editText.setHint("");
                } else {
                    editText.setText(element.text);
                }
                editText.setBackgroundColor(Color.TRANSPARENT);
                editText.setEnabled(false);
                editText.setFocusable(false);
                closeButton.setVisibility(GONE);
            }

            elementContainer.addView(view, layoutParams);
        }
    }

    /**
     * Scales against a 1920 by 1080 reference frame, swapped when vertical. It uses the smaller of
     * the two axis ratios and never returns less than 6. For example, a 960 by 540 landscape view
     * turns size 40 into 20, and a 192 by 108 view would give 4, which is raised to 6.
     */
    private float scaleTextSize(float size, boolean isVertical) {
        float defaultWidth = 1920;
        float defaultHeight = 1080;
        if (isVertical) {
            defaultWidth = 1080;
            defaultHeight = 1920;
        }
        float scale = Math.min(getWidth() / defaultWidth, getHeight() / defaultHeight);
        return Math.max(6, size * scale);
    }

    /**
     * Copies the text to the first element with the given key in each orientation list of every
     * template except the named one. Both lists of each template are iterated without a null
     * check.
     */
    private void syncElementText(String excludedTemplateName, String elementKey, String text) {
        if (null != templates) {
            for (IntroOutroTemplate template : templates) {
                if (!TextUtils.equals(template.templateName, excludedTemplateName)) {
                    for (IntroOutroElement element : template.hElementList) {
                        if (TextUtils.equals(element.key, elementKey)) {
                            element.text = text;
                            break;
                        }
                    }
                    for (IntroOutroElement element : template.vElementList) {
                        if (TextUtils.equals(element.key, elementKey)) {
                            element.text = text;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the closed flag of each element of this info onto every same-key element of the other
     * templates, one orientation at a time. An orientation is skipped where either side has no
     * list. Because the flag is copied as is, open elements reopen matching ones too.
     */
    private void syncClosedStates(IntroOutroInfo info) {
        if (null == this.templates) {
            return;
        }
        for (IntroOutroTemplate template : this.templates) {
            if (TextUtils.equals(template.templateName, info.templateName)) {
                continue;
            }
            if (null != info.hElementList && null != template.hElementList) {
                for (IntroOutroElement srcElement : info.hElementList) {
                    for (IntroOutroElement destElement : template.hElementList) {
                        if (TextUtils.equals(srcElement.key, destElement.key)) {
                            destElement.closed = srcElement.closed;
                        }
                    }
                }
            }
            if (null != info.vElementList && null != template.vElementList) {
                for (IntroOutroElement srcElement : info.vElementList) {
                    for (IntroOutroElement destElement : template.vElementList) {
                        if (TextUtils.equals(srcElement.key, destElement.key)) {
                            destElement.closed = srcElement.closed;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as syncElementText, but it only sets closed to true.
     */
    private void markElementClosed(String excludedTemplateName, String elementKey) {
        if (null != this.templates) {
            for (IntroOutroTemplate template : this.templates) {
                if (!TextUtils.equals(template.templateName, excludedTemplateName)) {
                    for (IntroOutroElement element : template.hElementList) {
                        if (TextUtils.equals(element.key, elementKey)) {
                            element.closed = true;
                            break;
                        }
                    }
                    for (IntroOutroElement element : template.vElementList) {
                        if (TextUtils.equals(element.key, elementKey)) {
                            element.closed = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Has no effect in read-only mode. While playing it hides the delete icon and turns each box
     * into plain text. When paused it restores hints, the background and input, and shows the
     * close buttons again.
     */
    public void setPlayState(boolean isPlaying) {
        if (this.displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
            return;
        }
        if (isPlaying) {
            deleteIcon.setVisibility(View.GONE);
        } else {
            deleteIcon.setVisibility(View.VISIBLE);
        }

        int num = elementContainer.getChildCount();
        if (num <= 0)
            return;
        for (int i = 0; i < num; i++) {
            View child = elementContainer.getChildAt(i);
            // Only children with the frame_layout id are handled, and they are cast to
            // RelativeLayout, so the panel layout's root must carry that id and be that type.
            if (child.getId() == R.id.frame_layout) {
                RelativeLayout result = (RelativeLayout) child;
                int objNum = result.getChildCount();
                for (int j = 0; j < objNum; j++) {
                    View view = result.getChildAt(j);
                    if (!isPlaying) {
                        // is not in play
                        if (view.getId() == R.id.closable_edittext) {
                            EditText editText = (EditText) view;
                            if (TextUtils.isEmpty(editText.getEditableText().toString())) {
                                // A focused empty box gets no hint; an unfocused one gets the hint
                                // for the key held in its tag.
                                if (editText.isFocused()) {
                                    editText.setHint("");
                                } else {
                                    editText.setHint(getHintForKey(String.valueOf(editText.getTag())));
                                }
                            }
                            editText.setBackgroundResource(R.drawable.fenix_intro_outro_edittext_bg_selector);
                            editText.setEnabled(true);
                        } else if (view.getId() == R.id.closable_close_button) {
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // is in play
                        if (view.getId() == R.id.closable_edittext) {
                            EditText editText = (EditText) view;
                            editText.setHint("");
                            editText.setBackgroundColor(Color.TRANSPARENT);
                            editText.setEnabled(false);
                        } else if (view.getId() == R.id.closable_close_button) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The view hides itself before telling the listener, so the panel disappears even when no
        // listener is set.
        if (v == deleteIcon) {
            setVisibility(View.GONE);
            if (null != listener) {
                listener.onDeleteClicked(this);
            }
        }
    }

    /**
     * Maps a template font path to a cached local file through FontManager. A file that exists but
     * fails to load is removed from the cache and deleted, so later calls return null at once
     * instead of trying it again. Null means the default typeface is kept.
     */
    private Typeface loadTypeface(String fontPath) {
        Map<String, String> fontCache = FontManager.getInstance().getCache();
        final String localPath = fontCache.get(fontPath);
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            // load font
            try {
                return Typeface.createFromFile(localPath);
            } catch (Exception e) {
                FontManager.getInstance().getCache().remove(fontPath);
                new File(localPath).delete();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 0 means start and 2 means end; 1 and any other value center the text. renderToBitmap uses
     * the same mapping for its alignment.
     */
    private int toGravity(int gravity) {
        switch (gravity) {
            case 0:
                return Gravity.START;
            case 2:
                return Gravity.END;
            case 1:
            default:
                return Gravity.CENTER;
        }
    }

    /**
     * Any other key gives null, which leaves the box without a hint.
     */
    private String getHintForKey(String key) {
        if ("title".equals(key)) {
            return getResources().getString(R.string.fenix_edit_video_title);
        } else if ("description".equals(key)) {
            return getResources().getString(R.string.fenix_edit_description);
        } else if ("moreintro".equals(key)) {
            return getResources().getString(R.string.fenix_edit_video_maker);
        } else if ("thanks".equals(key)) {
            return getResources().getString(R.string.fenix_edit_thanks);
        } else if ("contact".equals(key)) {
            return getResources().getString(R.string.fenix_edit_contact);
        } else {
            return null;
        }
    }

    public void setOnTemplateViewListener(OnTemplateViewListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when there is no base image. A local picture is drawn alone. A template decodes
     * the image for its orientation, passing videoWidth times videoHeight as the size argument,
     * and then draws the text of every open element.
     */
    public Bitmap renderToBitmap(int videoWidth, int videoHeight) {
        IntroOutroInfo info = this.info;
        boolean isFromLocal = TextUtils.isEmpty(info.templateName);
        Bitmap baseBitmap;
        if (isFromLocal) {
            baseBitmap = info.localSelectedBitmap;
        } else {
            String path = info.isVertical ? info.vTemplatePath: info.hTemplatePath;
            baseBitmap = BitmapUtils.decodeSampledBitmap(path, videoWidth * videoHeight);
        }
        if (null == baseBitmap) {
            return null;
        }

        Bitmap viewBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);
        // FIT_CENTER picks the source rectangle within the image, and that rectangle is stretched
        // onto the whole output frame.
        Rect srcRect = ScaleTypeUtil.calculateRect(baseBitmap.getWidth(), baseBitmap.getHeight(), videoWidth, videoHeight, ScaleTypeUtil.ScaleType.FIT_CENTER);
        RectF dstRect = new RectF(0, 0, videoWidth, videoHeight);
        canvas.drawBitmap(baseBitmap, srcRect, dstRect, null);

        if (!isFromLocal) {
            List<IntroOutroElement> elements = new ArrayList<>(info.isVertical ? info.vElementList: info.hElementList);
            boolean isVertical = info.isVertical;
            for (IntroOutroElement element : elements) {
                if (element.closed) {
                    continue;
                }
                TextPaint textPaint = new TextPaint();
                // Size is scaled from the video dimensions against the same reference frame as the
                // preview, then converted from dp to pixels.
                float videoScale = Math.min(videoWidth / (isVertical ? 1080f : 1920f), videoHeight / (isVertical ? 1920f : 1080f));
                // At 1280 by 720 landscape the scale is about 0.667, so size 30 becomes 20 dp
                // before conversion. Unlike the preview, there is no lower limit of 6.
                float fontSize = DeviceInfo.dpToPx(getContext(), element.style.textSize * videoScale);
                textPaint.setTextSize(fontSize);
                try {
                    textPaint.setColor(Color.parseColor(element.style.textColor));
                } catch (Exception ignored) {
                    textPaint.setColor(Color.WHITE);
                }
                Typeface typeface = loadTypeface(element.fontPath);
                if (typeface != null) {
                    textPaint.setTypeface(typeface);
                }

                IntroOutroElement.Bounds bounds = element.bounds;
                int gravity = element.style.gravity;
                Layout.Alignment alignment;
                switch (gravity) {
                    case 0:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    case 1:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                    case 2:
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                    default:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                }
                // Text wraps at the box width in video pixels, so widthRatio 0.5 at width 1280
                // wraps at 640. Line spacing is at least 1.
                StaticLayout layout = new StaticLayout(element.text, textPaint, (int) (bounds.widthRatio * videoWidth), alignment, Math.max(1f, element.style.lineSpacing), 0, false);
                // Save and restore undo the translate, so each element is placed relative to the
                // canvas origin rather than to the previous element.
                canvas.save();
                canvas.translate((int)(bounds.leftRatio *videoWidth), (int) (bounds.topRatio * videoHeight));
                layout.draw(canvas);
                canvas.restore();
            }
        }

        return viewBitmap;
    }
}
