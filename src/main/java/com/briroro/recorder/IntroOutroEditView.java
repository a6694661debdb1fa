/*
 * Hosts a two-page editor that adds, replaces or removes an intro clip at the front of a timeline
 * and an outro clip at its end, and previews each change on a shared MergeMediaPlayer. setup must
 * run first: it keeps the passed timeline as the original, edits a copy, loads the templates
 * listed for both orientations and restores any current intro or outro selection into the two
 * TemplateSelectView pages. Selector callbacks build an IntroOutroInfo, insert or update the
 * matching clip in the working timeline, push it to the player and recompute the total length.
 * Exiting compares the working clip list with the original one, and a confirm hands the working
 * timeline to IntroOutroCallback.onConfirm before onCancel ends the session.
 */
package com.briroro.recorder;

import android.support.v4.view.PagerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixRecorderViewPager;
import com.briroro.recorder.base.ui.FenixTabLayout;
import com.briroro.recorder.main.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements PreviewContract by mapping its calls onto this editor's exit and export steps:
 * destroyView confirms, prepare only reports the edit state, start asks to close, and stop
 * launches an export of the working timeline.
 */
public class IntroOutroEditView extends ConstraintLayout implements PreviewContract {

    private Context context;

    private FenixRecorderViewPager viewPager;
    private FenixTabLayout tabLayout;
    private TemplateSelectView introSelector;
    private TemplateSelectView outroSelector;

    /**
     * Display area size taken from the player in setup; it decides the orientation and gives the
     * width and height passed to the selectors for picked images.
     */
    private Dimension containerSize;

    private MergeMediaPlayer player;
    private MergePreviewLauncher exportManager;
    private List<IntroOutroTemplate> introTemplates = new ArrayList<>();
    private List<IntroOutroTemplate> outroTemplates = new ArrayList<>();
    /**
     * Defaults to portrait until updateOrientation sets it from containerSize; it is copied into
     * every IntroOutroInfo, so new clips follow the current orientation.
     */
    private boolean isVertical = true;
    private IntroOutroCallback callback;

    /**
     * The timeline passed to setup, kept as the baseline that hasChanges compares against.
     */
    private Timeline originalTimeline;
    // 剪辑操作过程中的时间轴
    private Timeline timeline;
    /**
     * Intro and outro clips inside the working timeline; while one is null, applyIntroClip or
     * applyOutroClip creates a new clip instead of updating it.
     */
    private MediaClip introClip;
    private MediaClip outroClip;
    /**
     * Sum of the measured lengths of all working clips, recomputed by setup and recalcTimeline;
     * the outro page seeks relative to it.
     */
    private long totalDuration;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 is the intro selector, so the preview jumps to the start.
            if (position == 0) {
                MergeEventReporter.reportIntroPageShow();
                player.seekToProgress(0);
            } else {
                MergeEventReporter.reportOutroPageShow();
                // Seeks to where the outro begins: with a total of 20000 and an outro measuring
                // 3000 the target is 17000, and with no outro it stays at the very end.
                long seek = totalDuration;
                MediaClip outro = findOutroClip(timeline);
                if (outro != null) {
                    seek = totalDuration - TimelineMath.measureLength(0, outro);
                }
                // Adding 1 gives 17001 in that example, inside the outro's span rather than on its
                // first boundary; the long is narrowed to int for the player.
                player.seekToProgress((int) seek + 1);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    /**
     * Forwards intro-page picks into the working timeline; a template name not found among the
     * loaded intro templates is ignored.
     */
    private TemplateSelectView.TemplateSelectListener introSelectListener = new TemplateSelectView.TemplateSelectListener() {
        @Override
        public void onTemplateSelected(String templateName, boolean autoConfirm) {
            IntroOutroTemplate template = findIntroTemplate(templateName);
            if (template != null) {
                addIntroTemplate(template, autoConfirm);
            }
        }

        @Override
        public void onAddLocalPictureClick() {
            MergeEventReporter.reportAddLocalPictureClick("intro");
        }

        @Override
        public void onLocalImageSelected(String path, Bitmap bitmap, boolean autoConfirm) {
            addIntroImage(path, bitmap, autoConfirm);
        }

        @Override
        public void onSelectionRemoved() {
            removeIntroClip();
        }
    };

    /**
     * Mirrors introSelectListener for the outro page: it reports "outro" and edits the outro clip.
     */
    private TemplateSelectView.TemplateSelectListener outroSelectListener = new TemplateSelectView.TemplateSelectListener() {
        @Override
        public void onTemplateSelected(String templateName, boolean autoConfirm) {
            IntroOutroTemplate template = findOutroTemplate(templateName);
            if (template != null) {
                addOutroTemplate(template, autoConfirm);
            }
        }

        @Override
        public void onAddLocalPictureClick() {
            MergeEventReporter.reportAddLocalPictureClick("outro");
        }

        @Override
        public void onLocalImageSelected(String path, Bitmap bitmap, boolean autoConfirm) {
            addOutroImage(path, bitmap, autoConfirm);
        }

        @Override
        public void onSelectionRemoved() {
            removeOutroClip();
        }
    };

    public IntroOutroEditView(Context context) {
        this(context, null);
    }

    public IntroOutroEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so the layout and both selector pages exist before setup is
     * called.
     */
    public IntroOutroEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        initViews();
    }

    private void initViews() {
        // Inflating with this view as the root attaches the tool layout directly, so the
        // findViewById calls below resolve against it.
        inflate(context, R.layout.fenix_merge_intro_outro_tool_layout, this);
        findViewById(R.id.merge_inoutro_close).setOnClickListener(view -> onCloseClick(view));
        findViewById(R.id.merge_inoutro_confirm).setOnClickListener(view -> onConfirmClick(view));

        // 模式 0 为片头，1 为片尾；请求码 1001 为片头，1002 为片尾
        introSelector = new TemplateSelectView(context);
        // Both selectors are built in code so that the pager adapter can add these same instances
        // as its pages.
        introSelector.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        introSelector.setMode(0);
        introSelector.setRequestCode(1001);
        introSelector.setOnSelectedListener(introSelectListener);
        outroSelector = new TemplateSelectView(context);
        outroSelector.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        outroSelector.setMode(1);
        outroSelector.setRequestCode(1002);
        outroSelector.setOnSelectedListener(outroSelectListener);

        viewPager = findViewById(R.id.merge_inoutro_view_pager);
        // Swiping is off, so pages change only through the tabs.
        viewPager.setScrollable(false);
        viewPager.setAdapter(new TemplatePagerAdapter());
        // With only two pages, a limit of 2 keeps both selectors attached while switching between
        // them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout = findViewById(R.id.merge_inoutro_tab_layout);
        // The tabs are generated from the adapter's two pages and then labelled; getTabAt may
        // return null, hence the checks.
        tabLayout.setupWithViewPager(viewPager);
        BaseTabLayout.TabItem introItem = tabLayout.getTabAt(0);
        if (introItem != null) {
            introItem.setText(R.string.fenix_edit_intro);
        }
        BaseTabLayout.TabItem outroItem = tabLayout.getTabAt(1);
        if (outroItem != null) {
            outroItem.setText(R.string.fenix_edit_outro);
        }
    }

    private void onCloseClick(View v) {
        requestClose();
    }

    /**
     * The edit state is reported before exiting, so the event reflects the working timeline even
     * when nothing changed.
     */
    private void onConfirmClick(View v) {
        reportEditState();
        confirmAndExit();
    }

    /**
     * 请求退出当前界面。
     * 如果没有改变则直接退出，
     * 如果有改变则显示对话框由用户选择是否保存。
     */
    private void requestClose() {
        if (hasChanges()) {
            showSaveDialog();
        } else {
            cancelAndExit();
        }
    }

    /**
     * Scans the working timeline for the last intro and the last outro clip and reports which
     * exist and how each was made. For an intro from template A and an outro from a local picture
     * it sends type intro_outro with value A_native; with neither, both fields are the string
     * null.
     */
    private void reportEditState() {
        MediaClip introClip = null;
        MediaClip outroClip = null;
        for (MediaClip clip : timeline.clips) {
            if (clip.isIntro()) {
                introClip = clip;
            } else if (clip.isOutro()) {
                outroClip = clip;
            }
        }
        String type;
        String value = "null";
        if (introClip != null && outroClip != null) {
            value = resolveClipName(introClip) + "_" + resolveClipName(outroClip);
            type = "intro_outro";
        } else if (introClip != null) {
            value = resolveClipName(introClip);
            type = "intro";
        } else if (outroClip != null) {
            value = resolveClipName(outroClip);
            type = "outro";
        } else {
            type = "null";
        }
        MergeEventReporter.reportInoutroConfirmClick(type, value);
    }

    /**
     * A template clip reports its template name; any other picture type, such as a local image,
     * reports native.
     */
    private static String resolveClipName(MediaClip clip) {
        // 4369 表示模板
        if (clip.mask.pictureType == 4369) {
            return clip.mask.templateName;
        } else {
            return "native";
        }
    }

    /**
     * onConfirm fires only when the clip list differs from the original; cancelAndExit runs in
     * every case, so onCancel also follows a confirm.
     */
    private void confirmAndExit() {
        if (hasChanges()) {
            if (callback != null) {
                callback.onConfirm(timeline);
            }
        }
        cancelAndExit();
    }

    @Override
    public void destroyView() {
        confirmAndExit();
    }

    @Override
    public void prepare() {
        reportEditState();
    }

    @Override
    public void start() {
        requestClose();
    }

    @Override
    public void stop() {
        // Notifies the host first, then exports the working timeline; the source tag is set before
        // the launch is prepared and run.
        if (callback != null) {
            callback.onExport();
        }
        exportManager.setSource("function_inoutro");
        exportManager.prepareLaunch(timeline, 0, 0, this);
        exportManager.runPendingLaunch();
    }

    @Override
    public void onSeekChanged(int targetTime) {
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        // Only the first selected media is used; the request code picks which selector receives
        // it, and nothing happens until setup has set containerSize.
        ArrayList<ImageItem> list = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
        if (list != null && list.size() > 0) {
            ImageItem item = list.get(0);
            String path = item.getPath();
            if (requestCode == 1001 && introSelector != null && containerSize != null) {
                introSelector.onLocalImagePicked("intro", path, containerSize.getWidth(), containerSize.getHeight());
            }
            if (requestCode == 1002 && outroSelector != null && containerSize != null) {
                outroSelector.onLocalImagePicked("outro", path, containerSize.getWidth(), containerSize.getHeight());
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Removes the delete callback from the template container before notifying the host, so later
     * deletions no longer reset the selectors.
     */
    private void cancelAndExit() {
        unbindDeleteCallback();
        if (callback != null) {
            callback.onCancel();
        }
    }

    private boolean hasChanges() {
        // True when ListUtils.isEqual reports that the working clip list no longer matches the
        // original one; both timelines come from setup, so this needs setup to have run.
        return !ListUtils.isEqual(this.originalTimeline.clips, this.timeline.clips);
    }

    /**
     * Save runs the confirm path and discard runs the cancel path, and each dismisses the dialog
     * first.
     */
    private void showSaveDialog() {
        CustomDialog dlg = new CustomDialog(context);
        dlg.setTitleVisible(false);
        dlg.setCloseVisible(false);
        View v = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView) v.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_share_guide_dialog_img);
        v.findViewById(R.id.emoji_title).setVisibility(GONE);
        ((TextView) v.findViewById(R.id.emoji_message)).setText(R.string.fenix_cut_save_query);
        dlg.setView(v);

        dlg.setPositiveButton(R.string.fenix_common_save, (dialog, which) -> onSaveConfirmed(dialog, which));
        dlg.setNegativeButton(R.string.fenix_cut_save_query_giveup, (dialog, which) -> onDiscardConfirmed(dialog, which));
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
        MergeEventReporter.reportMergeBackDialogShow("function_inoutro");
    }

    /**
     * After the confirm, the back-dialog click and then the edit state are reported; the state
     * comes from the working timeline, which confirmAndExit leaves unchanged.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        confirmAndExit();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_inoutro");
        reportEditState();
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        cancelAndExit();
    }

    /**
     * Landscape only when the width exceeds the height and neither is zero: 1920x1080 gives
     * landscape, while 1080x1920, a square or any zero side gives portrait.
     */
    private void updateOrientation() {
        int width = containerSize.getWidth();
        int height = containerSize.getHeight();
        if (width > height && width != 0 && height != 0) {
            isVertical = false;
        } else {
            isVertical = true;
        }
    }

    /**
     * Keeps only templates with a non-empty name listed in both the vertical and the horizontal
     * local map, and copies each orientation's path from those maps. If either map is null, no
     * template of that kind is kept; kept templates are appended to introTemplates or
     * outroTemplates.
     */
    private void loadTemplates() {
        List<IntroOutroTemplate> intros = IntroOutroTemplateLoader.loadIntroTemplates(context);
        if (intros != null) {
            Map<String, String> vertical = IntroOutroFileManager.getInstance().getLocalTemplates("/IntroOutro/Intro/Vertical");
            Map<String, String> horizontal = IntroOutroFileManager.getInstance().getLocalTemplates("/IntroOutro/Intro/Horizontal");
            if (vertical != null && horizontal != null) {
                for (IntroOutroTemplate intro : intros) {
                    String key = intro.templateName;
                    if (!TextUtils.isEmpty(key)
                            && vertical.containsKey(key)
                            && horizontal.containsKey(key)) {
                        intro.hTemplatePath = horizontal.get(key);
                        intro.vTemplatePath = vertical.get(key);
                        introTemplates.add(intro);
                    }
                }
            }
        }

        List<IntroOutroTemplate> outros = IntroOutroTemplateLoader.loadOutroTemplates(context);
        if (outros != null) {
            Map<String, String> vertical = IntroOutroFileManager.getInstance().getLocalTemplates("/IntroOutro/Outro/Vertical");
            Map<String, String> horizontal = IntroOutroFileManager.getInstance().getLocalTemplates("/IntroOutro/Outro/Horizontal");
            if (vertical != null && horizontal != null) {
                for (IntroOutroTemplate outro : outros) {
                    String key = outro.templateName;
                    if (!TextUtils.isEmpty(key)
                            && vertical.containsKey(key)
                            && horizontal.containsKey(key)) {
                        outro.hTemplatePath = horizontal.get(key);
                        outro.vTemplatePath = vertical.get(key);
                        outroTemplates.add(outro);
                    }
                }
            }
        }
    }

    /**
     * Serves exactly two pages: the intro selector at position 0 and the outro selector at any
     * other position, reusing the instances built in initViews.
     */
    class TemplatePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                container.addView(introSelector);
                return introSelector;
            } else {
                container.addView(outroSelector);
                return outroSelector;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the selector view itself, so an identity check is enough.
            return view == object;
        }
    }

    /**
     * Pushes the orientation and the loaded templates into both selectors, then restores the
     * selection that matches the working timeline.
     */
    private void bindTemplates() {
        introSelector.setOrientation(isVertical);
        outroSelector.setOrientation(isVertical);
        introSelector.setTemplateInfoList(introTemplates);
        outroSelector.setTemplateInfoList(outroTemplates);

        syncSelectedTemplates();
    }

    /**
     * Restores each selector from the clip already in the timeline. A template clip is selected
     * only if a loaded template has the same name, and a local-image clip only if its bitmap is
     * present and not recycled; other picture types select nothing.
     */
    private void syncSelectedTemplates() {
        // 加载相应的效果
        MediaClip clip = findIntroClip(timeline);
        if (clip != null && clip.mask != null) {
            IntroOutroInfo ieInfo = clip.mask;
            if (ieInfo.pictureType == 4369) {
                for (IntroOutroTemplate introTemplate : introTemplates) {
                    if (introTemplate != null && !TextUtils.isEmpty(introTemplate.templateName)) {
                        if (introTemplate.templateName.equals(ieInfo.templateName)) {
                            introSelector.selectTemplate(ieInfo.templateName);
                            break;
                        }
                    }
                }
            } else if (ieInfo.pictureType == 4386) {
                if (ieInfo.localSelectedBitmap != null
                        && !ieInfo.localSelectedBitmap.isRecycled()) {
                    introSelector.selectLocalImage(ieInfo.localSelectedBitmapPath, ieInfo.localSelectedBitmap);
                }
            }
        }

        clip = findOutroClip(timeline);
        if (clip != null && clip.mask != null) {
            IntroOutroInfo ieInfo = clip.mask;
            if (ieInfo.pictureType == 4369) {
                for (IntroOutroTemplate outroTemplate : outroTemplates) {
                    if (outroTemplate != null && !TextUtils.isEmpty(outroTemplate.templateName)) {
                        if (outroTemplate.templateName.equals(ieInfo.templateName)) {
                            outroSelector.selectTemplate(ieInfo.templateName);
                            break;
                        }
                    }
                }
            } else if (ieInfo.pictureType == 4386) {
                if (ieInfo.localSelectedBitmap != null
                        && !ieInfo.localSelectedBitmap.isRecycled()) {
                    outroSelector.selectLocalImage(ieInfo.localSelectedBitmapPath, ieInfo.localSelectedBitmap);
                }
            }
        }
    }

    /**
     * Returns the first intro clip, or null for a null timeline or when the timeline has none.
     */
    private MediaClip findIntroClip(Timeline timelineObj) {
        if (timelineObj == null) {
            return null;
        }
        for (MediaClip clip : timelineObj.clips) {
            if (clip.isIntro()) {
                return clip;
            }
        }
        return null;
    }

    private MediaClip findOutroClip(Timeline timelineObj) {
        if (timelineObj == null) {
            return null;
        }
        for (MediaClip clip : timelineObj.clips) {
            if (clip.isOutro()) {
                return clip;
            }
        }
        return null;
    }

    /**
     * Linear search by template name over the loaded intro templates; a null id or no match gives
     * null, and duplicate names resolve to the first.
     */
    public IntroOutroTemplate findIntroTemplate(String id) {
        if (id == null) {
            return null;
        }
        if (introTemplates == null) {
            return null;
        }
        for (IntroOutroTemplate outro : introTemplates) {
            if(id.equals(outro.templateName)){
                return outro;
            }
        }
        return null;
    }

    public IntroOutroTemplate findOutroTemplate(String id) {
        if (id == null) {
            return null;
        }
        if (outroTemplates == null) {
            return null;
        }
        for (IntroOutroTemplate outro : outroTemplates) {
            if(id.equals(outro.templateName)){
                return outro;
            }
        }
        return null;
    }

    /**
     * Copies the template's name, paths and element lists into a fresh IntroOutroInfo marked as a
     * template.
     */
    private void addIntroTemplate(IntroOutroTemplate template, boolean autoConfirm) {
        IntroOutroInfo info = new IntroOutroInfo();
        info.templateName = template.templateName;
        info.hTemplatePath = template.hTemplatePath;
        info.vTemplatePath = template.vTemplatePath;
        info.hElementList = template.hElementList;
        info.vElementList = template.vElementList;
        // 模板
        info.pictureType = 4369;

        applyIntroClip(info, autoConfirm);
    }

    private void addIntroImage(String path, Bitmap bitmap, boolean autoConfirm) {
        IntroOutroInfo info = new IntroOutroInfo();
        info.localSelectedBitmapPath = path;
        info.localSelectedBitmap = bitmap;
        // 本地图片
        info.pictureType = 4386;

        applyIntroClip(info, autoConfirm);
    }

    /**
     * Stamps the info as an intro of fixed length 3000 in the current orientation. The timeline
     * changes only with autoConfirm: a first intro becomes a new clip at index 0 with order -1,
     * and a later one replaces the existing clip's info. The player then gets the whole timeline
     * with the intro's id, and recalcTimeline refreshes totalDuration either way.
     */
    private void applyIntroClip(IntroOutroInfo info, boolean autoConfirm) {
        // 片头
        info.templateType = 0;
        info.duration = 3000L;
        info.isVertical = isVertical;

        if (autoConfirm) {
            if (introClip == null) {
                introClip = new MediaClip();
                introClip.clipId = Timeline.nextClipId();
                introClip.setTimelinePosition(3000L);
                introClip.setMediaType("intro");
                introClip.order = -1;

                introClip.mask = info;
                timeline.clips.add(0, introClip);
            } else {
                // 只更新效果
                introClip.mask = info;
                timeline.updateClip(introClip);
            }

            player.setData(timeline, introClip.getClipId(), true);
        }
        recalcTimeline();
    }

    private void addOutroTemplate(IntroOutroTemplate template, boolean autoConfirm) {
        IntroOutroInfo info = new IntroOutroInfo();
        info.templateName = template.templateName;
        info.hTemplatePath = template.hTemplatePath;
        info.vTemplatePath = template.vTemplatePath;
        info.hElementList = template.hElementList;
        info.vElementList = template.vElementList;
        // 模板
        info.pictureType = 4369;

        applyOutroClip(info, autoConfirm);
    }

    private void addOutroImage(String path, Bitmap bitmap, boolean autoConfirm) {
        IntroOutroInfo info = new IntroOutroInfo();
        info.localSelectedBitmapPath = path;
        info.localSelectedBitmap = bitmap;
        // 本地图片
        info.pictureType = 4386;

        applyOutroClip(info, autoConfirm);
    }

    /**
     * Works like applyIntroClip but marks an outro: template type 1, and a first outro is appended
     * at the end with order 1.
     */
    private void applyOutroClip(IntroOutroInfo info, boolean autoConfirm) {
        // 片尾
        info.templateType = 1;
        info.duration = 3000L;
        info.isVertical = isVertical;

        if (autoConfirm) {
            if (outroClip == null) {
                outroClip = new MediaClip();
                outroClip.clipId = Timeline.nextClipId();
                outroClip.setTimelinePosition(3000L);
                outroClip.setMediaType("outro");
                outroClip.order = 1;

                outroClip.mask = info;
                timeline.clips.add(timeline.clips.size(), outroClip);
            } else {
                outroClip.mask = info;
                timeline.updateClip(outroClip);
            }

            player.setData(timeline, outroClip.getClipId(), true);
        }
        recalcTimeline();
    }

    /**
     * Removes the intro and resets the player to the whole timeline; recalcTimeline then rebuilds
     * totalDuration from the clips that remain.
     */
    private void removeIntroClip() {
        timeline.clips.remove(introClip);
        introClip = null;

        player.setDataSource(timeline);
        recalcTimeline();
    }

    private void removeOutroClip() {
        timeline.clips.remove(outroClip);
        outroClip = null;

        // Seeks to the last remaining clip, or passes -1 when the timeline is now empty.
        long seekToClipId = -1;
        if (timeline.clips.size() > 0) {
            MediaClip clip = timeline.clips.get(timeline.clips.size() - 1);
            seekToClipId = clip.getClipId();
        }
        player.setData(timeline, seekToClipId, false);
        recalcTimeline();
    }

    /**
     * Sums every clip's measured length and points introClip and outroClip at any intro or outro
     * found; for example, lengths of 3000, 10000 and 3000 give 16000.
     */
    private void recalcTimeline() {
        totalDuration = 0;
        for (MediaClip clip : timeline.clips) {
            if (clip.isIntro()) {
                introClip = clip;
            } else if (clip.isOutro()) {
                outroClip = clip;
            }
            totalDuration += TimelineMath.measureLength(0, clip);
        }
    }

    /**
     * Lets a deletion inside the preview's template container clear the matching selector; nothing
     * is bound if the callback or its container is missing.
     */
    private void bindDeleteCallback() {
        if (callback != null && callback.getTemplateContainer() != null) {
            callback.getTemplateContainer().setOnTemplateDeleteCallback(new IntroOutroTemplateContainer.OnTemplateDeleteCallback() {
                @Override
                public void onIntroDeleted() {
                    if (introSelector != null) {
                        introSelector.resetSelection(true, true);
                    }
                }

                @Override
                public void onOutroDeleted() {
                    if (outroSelector != null) {
                        outroSelector.resetSelection(true, true);
                    }
                }
            });
        }
    }

    private void unbindDeleteCallback() {
        if (callback != null && callback.getTemplateContainer() != null) {
            callback.getTemplateContainer().setOnTemplateDeleteCallback(null);
        }
    }

    public void setContainerSize(Dimension displayAreaSize) {
        this.containerSize = displayAreaSize;
    }

    /**
     * A null player returns at once and leaves player and timeline unset. The order of steps
     * matters: the copy is made before the player is attached to it, containerSize must exist
     * before updateOrientation, the orientation and templates must be ready before bindTemplates,
     * and tab selection runs last, once player and timeline are set.
     */
    public void setup(MergeMediaPlayer player, Timeline timeline, MediaClip mediaClip, MergePreviewLauncher exportManager) {
        if (player == null) {
            return;
        }
        this.player = player;
        this.originalTimeline = timeline;
        this.timeline = timeline.copy();
        attachPlayer(player, 0, 1, this.timeline);
        this.exportManager = exportManager;

        // Runs the same scan as recalcTimeline to get the first intro and outro references and
        // totalDuration.
        totalDuration = 0;
        for (MediaClip clip : this.timeline.clips) {
            if (clip.isIntro()) {
                introClip = clip;
            } else if (clip.isOutro()) {
                outroClip = clip;
            }
            totalDuration += TimelineMath.measureLength(0, clip);
        }

        setContainerSize(player.getDisplayAreaSize());
        updateOrientation();
        loadTemplates();
        bindTemplates();
        bindDeleteCallback();
        updateTabSelection(mediaClip);
    }

    /**
     * Opens the tab for the kind of clip passed in: an intro selects tab 0, an outro selects tab
     * 1, and any other clip keeps the current tab.
     */
    private void updateTabSelection(MediaClip mediaClip) {
        if (tabLayout != null) {
            if (mediaClip.isIntro()) {
                // 设置默认选中
                BaseTabLayout.TabItem item = tabLayout.getTabAt(0);
                if (item != null) {
                    item.select();
                }
            } else if (mediaClip.isOutro()) {
                BaseTabLayout.TabItem item = tabLayout.getTabAt(1);
                if (item != null) {
                    item.select();
                }
            }
        }
    }

    public void setCallback(IntroOutroCallback callback) {
        this.callback = callback;
    }

    /**
     * Host hooks: onConfirm receives the working timeline, onCancel ends every exit including a
     * confirmed one, onExport comes before stop's launch, and getTemplateContainer supplies the
     * container where delete callbacks are bound.
     */
    public interface IntroOutroCallback {
        void onConfirm(Timeline timeline);

        void onCancel();

        void onExport();

        IntroOutroTemplateContainer getTemplateContainer();
    }
}
