/*
 * Decodes the image paths passed in the intent on a background thread, drops any that fail to
 * decode or are no taller than 30dp in pixels, and shows the rest in a LongImageRecyclerView as
 * one image item per segment plus a scissors control area between neighbours. Tapping the scissors
 * puts one adjacent pair into an adjusting state: the upper image's bottom slider and the lower
 * image's top slider are enabled, and the first adjustment presets both cuts from a BitmapMatcher
 * overlap match. Confirming copies the temporary cuts into the saved ones, and the save button
 * converts each saved range from display pixels back to file pixels and passes all paths and cuts
 * to PictureComposer on a worker thread. The segments list and adjustingIndex are the state shared
 * by the decode task, both adapters and the click handlers.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppEventStore;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.BitmapMatcher;
import com.briroro.recorder.BitmapUtils;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.GuideBubbleWindow;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.Logger;
import com.briroro.recorder.MediaFileUtils;
import com.briroro.recorder.MediaPreviewBuilder;
import com.briroro.recorder.PictureComposer;
import com.briroro.recorder.ScreenUtils;
import com.briroro.recorder.StoragePaths;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.main.picture.ui.LongImageRecyclerView;
import com.briroro.recorder.main.picture.ui.RangeSeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PictureCompositionActivity extends BaseTrackedActivity
{
    /**
     * Tag passed to every Logger call in this class.
     */
    public static String LOG_TAG = "PicComposite";

    // 图片匹配失败时，滑窗向内收缩的步长
    static final int ADJUST_STEP = RangeSeekBar.dpToPx(16);
    // 每张图片最小裁剪后分成的相框高度
    static final int MIN_SEGMENT_HEIGHT = RangeSeekBar.dpToPx(30);

    /**
     * Holds the recycler view; shown only once decoding finishes, while loadingView covers the
     * wait.
     */
    private View containerView;
    private View loadingView;
    /**
     * Filled on the background decode thread and read by the adapters only after onHide attaches
     * them on the main thread, so its order is the stitching order.
     */
    private List<PictureSegment> segments = new ArrayList<PictureSegment>();
    private LongImageRecyclerView recyclerView;
    /**
     * Wrapper returned by setAdapters; every refresh after an edit goes through it, not through
     * the two item adapters.
     */
    private LongImageRecyclerView.WrapperAdapter recyclerAdapter;
    private SnitchAdapter snitchAdapter;
    /**
     * Produces the overlap-match tasks used to preset the cut between two neighbouring images.
     */
    private BitmapMatcher stitcher = new BitmapMatcher();
    /**
     * Writes the final stitched file from the list of paths and per-image cuts.
     */
    private PictureComposer composer = new PictureComposer();
    /**
     * Index of the upper segment of the pair currently being adjusted, or -1 when none is; used to
     * abandon that pair before another one is opened.
     */
    private int adjustingIndex = -1;
    private View saveButton;
    /**
     * Caller tag from the "from" extra; may be null, which TextUtils.equals handles when deciding
     * whether to send the clear-state broadcast.
     */
    private String fromSource;
    /**
     * Created only when the first-run guide is shown, so it stays null otherwise and onBackPressed
     * checks it.
     */
    private GuideBubbleWindow guideView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent callIntent = getIntent();
        final ArrayList<String> imagePaths = callIntent.getStringArrayListExtra("extra_image_paths");
        // Without the path list there is nothing to stitch, so the activity closes before any
        // layout is set.
        if(imagePaths == null)
        {
            finish();
            return;
        }
        fromSource = callIntent.getStringExtra("from");
        setContentView(R.layout.fenix_picture_stitch);
        onShow();
        containerView = findViewById(R.id.fenix_picture_snitch_container);
        loadingView = findViewById(R.id.fenix_picture_snitch_loading);
        // Same 30dp threshold as MIN_SEGMENT_HEIGHT, compared here against the decoded bitmap
        // height.
        final int minimalSegmentHeight = RangeSeekBar.dpToPx(30);
        ThreadUtils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                BitmapFactory.Options options;
                PictureSegment segment;
                String path;
                boolean tooTiny = false; // 是否有过小或无法解码的图片
                for(int i = 0; i < imagePaths.size(); i++)
                {
                    path = imagePaths.get(i);
                    segment = new PictureSegment();
                    options = new BitmapFactory.Options();
                    // 按屏幕尺寸计算解码采样率
                    options.inSampleSize = BitmapUtils.computeSampleSize(BitmapUtils.decodeBounds(path), -1,
                            ScreenUtils.getScreenWidth(PictureCompositionActivity.this) * getResources().getDisplayMetrics().heightPixels);
                    // The sample size computed just above, from the file bounds and a pixel budget
                    // of screen width times display height, shrinks large images on decode; it is
                    // stored on the segment so saving can scale cuts back up to file pixels.
                    segment.bitmap = BitmapFactory.decodeFile(path, options);
                    segment.path = path;
                    segment.sampleSize = options.inSampleSize;
                    // A null bitmap or one only as tall as the 30dp threshold or shorter is left
                    // out of segments; the flag only drives the toast shown afterwards.
                    if(segment.bitmap == null || segment.bitmap.getHeight() <= minimalSegmentHeight)
                    {
                        tooTiny = true;
                        continue;
                    }
                    segments.add(segment);
                }
                final boolean finalTooTiny = tooTiny;
                // UI work must wait for the main thread; onHide builds the adapters here, after
                // segments is complete.
                ThreadUtils.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onHide();
                        if(finalTooTiny)
                        {
                            ToastUtils.showLongToast(R.string.fenix_picture_stitch_img_too_tiny);
                        }
                        // If every image was rejected there is nothing to show, so the activity
                        // closes right after the toast.
                        if(segments.size() == 0)
                        {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Wires the title bar: back opens the exit dialog, and save builds the cut list and runs the
     * composer.
     */
    private void onShow()
    {
        TextView titleTextView = findViewById(R.id.fenix_title);
        titleTextView.setText(R.string.fenix_picture_snitch);
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showExitDialog();
            }
        });
        saveButton = findViewById(R.id.fenix_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled at once so a second tap cannot start a parallel composition; it is
                // re-enabled only when compose returns an empty path.
                saveButton.setEnabled(false);
                final List<Pair<Integer, Integer>> cuts = new ArrayList<Pair<Integer, Integer>>();
                final List<String> paths = new ArrayList<String>();
                for(int i = 0; i < segments.size(); i++)
                {
                    PictureSegment segment = segments.get(i);
                    paths.add(segment.path);
                    // Converts display coordinates to file pixels by dividing by scaleRatio
                    // (display width over decoded width) and multiplying by the decode sample
                    // size; e.g. originalTop 300, sampleSize 2, scaleRatio 1.5 gives round(600 /
                    // 1.5) = 400.
                    int top = Math.round(segment.originalTop * segment.sampleSize / segment.scaleRatio);
                    int bottom = Math.round(segment.originalBottom * segment.sampleSize / segment.scaleRatio);
                    // 尚未测量显示尺寸时，取整张图片的高度
                    if(segment.bitmapHeight == 0)
                    {
                        // With no measurement scaleRatio is still 1 and top is 0, so the cut spans
                        // the whole image; e.g. a decoded height of 960 with sampleSize 2 gives
                        // bottom 1920.
                        bottom = (int) (segment.bitmap.getHeight() * segment.sampleSize / segment.scaleRatio);
                    }
                    Logger.d(LOG_TAG, "Pic:" + i + ", Top:" + top + ", Bottom" + bottom);
                    cuts.add(new Pair<Integer, Integer>(top, bottom));
                }
                String pictureDirectory = StoragePaths.PictureDir.getPath();
                final String outputPath;
                // No picture directory means nothing can be written, so the composition never
                // starts.
                if(null == pictureDirectory)
                {
                    ToastUtils.showLongToast(PictureCompositionActivity.this, R.string.fenix_cut_video_no_space);
                    return;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String time = dateFormat.format(new Date(System.currentTimeMillis()));
                // Output name is the current time to the second plus a fixed suffix, in the
                // picture directory.
                outputPath = pictureDirectory + File.separator + time + "_rmedited.png";
                composer.setMaxMemory(20);
                composer.setOutputPath(outputPath);
                loadingView.setVisibility(View.VISIBLE);
                // 保存图片
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Composition runs off the main thread because it decodes and merges every
                        // source image; results are posted back with runOnMainThread.
                        final String resultPath;
                        try
                        {
                            resultPath = composer.compose(paths, cuts);
                            Context context = getApplicationContext();
                            // Carries the three attach_ attribute groups of the source paths over
                            // to the new file, only after compose has produced a path.
                            AppEventStore.getInstance(context).copyAttributes(paths, resultPath, "attach_classname_");
                            AppEventStore.getInstance(context).copyAttributes(paths, resultPath, "attach_pkgname_");
                            AppEventStore.getInstance(context).copyAttributes(paths, resultPath, "attach_appname_");
                        }
                        catch(OutOfMemoryError e)
                        {
                            // Catches OutOfMemoryError from compose or the attribute copies, asks
                            // for a collection, then tells the user and closes the page instead of
                            // retrying.
                            System.gc();
                            ThreadUtils.runOnMainThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ToastUtils.showToast(R.string.fenix_picture_stitch_oom_error);
                                    finish();
                                }
                            });
                            return;
                        }
                        ThreadUtils.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // An empty result path means compose failed without throwing, so
                                // the page stays open and saving can be retried.
                                if(TextUtils.isEmpty(resultPath))
                                {
                                    ToastUtils.showToast(R.string.fenix_picture_save_fail);
                                    loadingView.setVisibility(View.INVISIBLE);
                                    saveButton.setEnabled(true);
                                }
                                else
                                {
                                    ToastUtils.showLongToast(R.string.fenix_picture_save_success);
                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(resultPath);
                                    // Opens the new image in the preview screen with index 0, then
                                    // closes this page.
                                    MediaPreviewBuilder.builder().setPathList(list).setCurrentItem(0).setFrom("pictureEdit").start(PictureCompositionActivity.this);
                                    finish();
                                    // Only when launched from the picture list is the broadcast
                                    // sent that asks listeners to clear their button state.
                                    if(TextUtils.equals(fromSource, "pictureList"))
                                    {
                                        LocalBroadcaster l = LocalBroadcaster.getInstance(PictureCompositionActivity.this);
                                        Intent clearBtnState = new Intent("com.briroro.recorder.action.CLEAR_BTN_STATE");
                                        l.sendBroadcast(clearBtnState);
                                    }
                                    // Registers the saved file through MediaFileUtils so it is
                                    // known outside this app's files.
                                    MediaFileUtils.registerImage(PictureCompositionActivity.this.getApplicationContext(), resultPath, false);
                                }
                            }
                        });
                    }
                }, "Pic Composition").start();
            }
        });
    }

    /**
     * Swaps the loading view for the list, optionally arms the one-time guide, and attaches the
     * adapters over the finished segments list.
     */
    private void onHide()
    {
        loadingView.setVisibility(View.GONE);
        containerView.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.fenix_picture_stitch_recycler);
        final boolean showGuide = AppSettings.getInstance(PictureCompositionActivity.this).shouldShowStitchGuide();
        if(showGuide)
        {
            // The guide needs laid-out item views, so it waits for the first pre-draw pass.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    // Removed first so the guide logic runs for one pre-draw pass only.
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    try
                    {
                        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        View firstView = manager.findViewByPosition(0);
                        if(null != firstView)
                        {
                            View nextView = firstView.findViewById(R.id.fenix_stitch_scissors1);
                            Rect firstLocalRect = new Rect();
                            Rect firstGlobalRect = new Rect();
                            firstView.getLocalVisibleRect(firstLocalRect);
                            firstView.getGlobalVisibleRect(firstGlobalRect);
                            // Scrolls past the hidden part of the first item plus the scissors
                            // height so the scissors are on screen; e.g. item height 1500, visible
                            // bottom 1200, scissors 100 gives a scroll of 400.
                            int offset = firstView.getHeight() - firstLocalRect.bottom + nextView.getHeight();
                            recyclerView.scrollBy(0, offset);
                            guideView = new GuideBubbleWindow(PictureCompositionActivity.this);
                            GuideBubbleWindow.GuideItem firstItem = new GuideBubbleWindow.GuideItem.GuideItemBuilder().text(getString(R.string.fenix_stitch_picture_guidance)).gravity(Gravity.TOP).view(nextView).build();
                            guideView.addItem(firstItem);
                            guideView.show();
                            // The guide flag is cleared only when the bubble was actually shown;
                            // if the first item was not laid out it stays set for next time.
                            AppSettings.getInstance(getApplicationContext()).setShowStitchGuide(false);
                        }
                    }
                    catch(ClassCastException e)
                    {

                    }
                    // True lets this frame draw normally.
                    return true;
                }
            });
        }
        snitchAdapter = new SnitchAdapter();
        // Hands both item adapters and the shared segments list to the recycler view, which
        // returns the wrapper used for every later refresh.
        recyclerAdapter = recyclerView.setAdapters(snitchAdapter, new StitchAdapter(), segments);
        recyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed()
    {
        // The bubble is dismissed before the dialog opens over it.
        if(guideView != null)
        {
            guideView.dismiss();
        }
        // super is not called, so the back key only leaves through the dialog's confirm button.
        showExitDialog();
    }

    /**
     * Confirm closes the page and drops all edits; cancel or a touch outside only closes the
     * dialog.
     */
    private void showExitDialog()
    {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseButtonVisible(false);
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView logo = view.findViewById(R.id.emoji_icon);
        logo.setImageResource(R.drawable.fenix_delete_dialog_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView message = view.findViewById(R.id.emoji_message);
        message.setText(R.string.fenix_picture_edit_prompt);
        dialog.setView(view);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        };
        dialog.setPositiveButton(R.string.fenix_common_confirm, ok);
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        };
        dialog.setNegativeButton(R.string.fenix_common_cancel, cancel);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public String getPageName()
    {
        // Uses the fully qualified class name as the tracked page name.
        return this.getClass().getName();
    }

    /**
     * 启动长图拼接页面
     *
     * @param context 上下文
     * @param list    要拼接的图片路径
     * @param from    来源页面
     */
    public static void start(Context context, ArrayList<String> list, String from)
    {
        // A total size of 0 or less than 20 MiB (20 * 1024 * 1024 = 20,971,520 bytes) available
        // blocks the launch with the same no-space toast used when saving.
        long rdSize = StoragePaths.getTotalSpace();
        // 需要至少20MB的可用空间
        long mdSize = StoragePaths.getAvailableSpace();
        if(rdSize == 0 || mdSize < (long) 20 * 1024 * 1024)
        {
            ToastUtils.showLongToast(R.string.fenix_cut_video_no_space);
            return;
        }
        Intent intent = new Intent(context, PictureCompositionActivity.class);
        intent.putExtra("extra_image_paths", list);
        // An empty or null source is left out, so fromSource in the new instance is null.
        if(!TextUtils.isEmpty(from))
        {
            intent.putExtra("from", from);
        }
        // NEW_TASK lets a non-activity context start this page; CLEAR_TOP clears activities above
        // an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 长图点击裁剪相框的响应事件
     */
    class ScissorsClickListener implements View.OnClickListener
    {
        /**
         * The holder of the gap item whose buttons this listener serves; its position is read at
         * click time, not at bind time.
         */
        StitchViewHolder holder;

        ScissorsClickListener(StitchViewHolder viewHolder)
        {
            holder = viewHolder;
        }

        @Override
        public void onClick(View v)
        {
            // Routes by view id because one listener instance is shared by all four buttons of a
            // gap item.
            int id = v.getId();
            if(id == R.id.fenix_stitch_scissors1)
            {
                onScissorsAdjust();
            }
            else if(id == R.id.fenix_stitch_reset)
            {
                resetSegment();
            }
            else if(id == R.id.fenix_stitch_scissors2)
            {
                saveAdjust();
            }
            else if(id == R.id.fenix_stitch_cancel)
            {
                abandonCurrent();
            }
        }

        /**
         * Opens the pair made of segment index and index + 1 for editing, closing any other open
         * pair first so only one pair is adjusting at a time.
         */
        private void onScissorsAdjust()
        {
            // The gap's position is used as the index of the upper segment of the pair.
            final int index = holder.getItemPosition();
            Logger.d(LOG_TAG, "showAdjust:" + index);
            if(index >= 0 && index < segments.size())
            {
                if(adjustingIndex >= 0 && index < segments.size() && index != adjustingIndex)
                {
                    // 先放弃其他位置
                    abandonAdjust(adjustingIndex);
                }
                // Recorded before the state change so a later tap on another gap can abandon this
                // one.
                adjustingIndex = index;
                PictureSegment segment = segments.get(index);
                // 显示右部确认区域
                segment.state = 1;
                // unadjusted is kept on the upper segment only; it is cleared once, so the overlap
                // match runs on the first opening of each gap.
                if(segment.unadjusted)
                {
                    segment.unadjusted = false;
                    // 首次调整时用图片匹配结果预设裁剪位置
                    previewAdjust(index);
                }
                else
                {
                    // 已经调整过就恢复为已保存的范围
                    restoreRange(index);
                }
            }
        }

        /**
         * Reads segment position + 1 as well, so position must be below the last index.
         */
        private void previewAdjust(final int position)
        {
            // Matching works on the decoded bitmaps, so the match positions come back in decoded
            // pixels and are scaled to display pixels below.
            PictureSegment segmentA = segments.get(position);
            PictureSegment segmentB = segments.get(position + 1);
            Bitmap bitmapA = segmentA.bitmap;
            Bitmap bitmapB = segmentB.bitmap;
            // 在后台匹配相邻两张图片的重合位置
            ThreadUtils.runInBackground(stitcher.createTask(bitmapA, bitmapB, new BitmapMatcher.MatchCallback()
            {

                @Override
                public void onMatch(BitmapMatcher.MatchResult result)
                {
                    Logger.d(LOG_TAG, "onSuccess:" + result.posA + "/" + result.posB);
                    PictureSegment seg;
                    PictureSegment nextSeg;
                    int y;
                    seg = segments.get(position);
                    // e.g. posA 800 with scaleRatio 1.5 gives 1200; it becomes the temporary
                    // bottom only if it does not pass the saved bottom and leaves more than
                    // MIN_SEGMENT_HEIGHT above it, otherwise the temporary bottom is left as it
                    // was.
                    y = Math.round(result.posA * seg.scaleRatio);
                    // 裁剪后剩余的高度要大于最小值
                    if(y <= seg.originalBottom && y - seg.originalTop > MIN_SEGMENT_HEIGHT)
                    {
                        seg.tempBottom = y;
                    }
                    nextSeg = segments.get(position + 1);
                    // Same scaling for the lower image; its new top must not be above the saved
                    // top and must leave more than MIN_SEGMENT_HEIGHT below it.
                    y = Math.round(result.posB * nextSeg.scaleRatio);
                    // 裁剪后剩余的高度要大于最小值
                    if(y >= nextSeg.originalTop && nextSeg.originalBottom - y > MIN_SEGMENT_HEIGHT)
                    {
                        nextSeg.tempTop = y;
                    }
                    Logger.d(LOG_TAG, "currentBottomY:" + position + "/" + seg.tempBottom);
                    Logger.d(LOG_TAG, "currentTopY:" + (position + 1) + "/" + nextSeg.tempTop);
                    // Refreshes every item, since both segments of the pair and their gap change.
                    recyclerAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNoMatch()
                {
                    Logger.d(LOG_TAG, "onFail");
                    PictureSegment seg;
                    int y;
                    seg = segments.get(position);

                    // With no overlap found, each side is moved inward by ADJUST_STEP; e.g. a step
                    // of 48 px and a saved bottom of 2000 gives a temporary bottom of 1952.
                    y = seg.originalBottom - ADJUST_STEP;
                    // 裁剪后剩余的高度要大于最小值
                    if(y <= seg.originalBottom && y - seg.originalTop > MIN_SEGMENT_HEIGHT)
                    {
                        seg.tempBottom = y;
                    }
                    seg = segments.get(position + 1);
                    // The lower image's top is moved down by the same step from its saved top,
                    // under the same minimum height rule.
                    y = seg.originalTop + ADJUST_STEP;
                    if(y >= seg.originalTop && seg.originalBottom - y > MIN_SEGMENT_HEIGHT)
                    {
                        seg.tempTop = y;
                    }
                    recyclerAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled()
                {
                    Logger.d(LOG_TAG, "onCancel");
                    // No cut changes here, but the refresh still shows the adjusting state set
                    // before the match started.
                    recyclerAdapter.notifyDataSetChanged();
                }
            }));
        }

        /**
         * Discards unsaved edits on both segments of the pair so the sliders start from the saved
         * range; reads position + 1 as well.
         */
        private void restoreRange(final int position)
        {
            PictureSegment seg;
            seg = segments.get(position);
            seg.tempTop = seg.originalTop;
            seg.tempBottom = seg.originalBottom;
            seg = segments.get(position + 1);
            seg.tempTop = seg.originalTop;
            seg.tempBottom = seg.originalBottom;
            recyclerAdapter.notifyDataSetChanged();
        }

        /**
         * Commits the pair's temporary cuts as the saved range, leaves adjusting state and marks
         * the upper segment edited so its gap shows the reset button.
         */
        private void saveAdjust()
        {
            final int index = holder.getItemPosition();
            // prevIndex is index + 1, the segment below the gap; each index is bounds checked on
            // its own.
            final int prevIndex = index + 1;
            Logger.d(LOG_TAG, "saveAdjust:" + index);
            if(index >= 0 && index <= segments.size() - 1)
            {
                PictureSegment seg;
                seg = segments.get(index);
                seg.state = 0;
                // After this tempTop equals originalTop, so the next bind starts the slider range
                // at 0 over the shorter scope.
                seg.originalTop = seg.tempTop;
                seg.originalBottom = seg.tempBottom;
                seg.edited = true;
                recyclerAdapter.notifyItemChanged(index);
            }
            if(prevIndex >= 0 && prevIndex <= segments.size() - 1)
            {
                PictureSegment seg;
                seg = segments.get(prevIndex);
                seg.originalTop = seg.tempTop;
                seg.originalBottom = seg.tempBottom;
                recyclerAdapter.notifyItemChanged(prevIndex);
            }
        }

        /**
         * Cancel button: drops the pending edits of this gap's pair.
         */
        private void abandonCurrent()
        {
            final int index = holder.getItemPosition();
            abandonAdjust(index);
        }

        /**
         * Reverts temporary cuts of segment position and position + 1 to their saved values and
         * leaves adjusting state; each index is checked on its own, so an out-of-range one is
         * skipped.
         */
        private void abandonAdjust(int position)
        {
            Logger.d(LOG_TAG, "abandonAdjust:" + position);
            if(position >= 0 && position <= segments.size() - 1)
            {
                PictureSegment seg;
                seg = segments.get(position);
                seg.state = 0;
                seg.tempTop = seg.originalTop;
                seg.tempBottom = seg.originalBottom;
                recyclerAdapter.notifyItemChanged(position);
            }
            int next = position + 1;
            if(next >= 0 && next <= segments.size() - 1)
            {
                PictureSegment seg;
                seg = segments.get(next);
                seg.tempTop = seg.originalTop;
                seg.tempBottom = seg.originalBottom;
                recyclerAdapter.notifyItemChanged(next);
            }
        }

        /**
         * Restores both images of the pair to their full measured height and clears edited,
         * closing any other adjusting pair first.
         */
        private void resetSegment()
        {
            final int index = holder.getItemPosition();
            final int prevIndex = index + 1;
            if(adjustingIndex >= 0 && index < segments.size() && index != adjustingIndex)
            {
                // 先放弃其他位置
                abandonAdjust(adjustingIndex);
                // Cleared here since the other pair is no longer open; an edit on this same gap
                // keeps its index.
                adjustingIndex = -1;
            }
            if(index >= 0 && index <= segments.size() - 1)
            {
                PictureSegment seg;
                seg = segments.get(index);
                seg.state = 0;
                seg.originalTop = 0;
                // bitmapHeight is the measured display height, so this undoes every saved cut;
                // unadjusted stays false, so the next scissors tap restores this range instead of
                // rerunning the match.
                seg.originalBottom = seg.bitmapHeight;
                seg.edited = false;
                recyclerAdapter.notifyItemChanged(index);
            }
            if(prevIndex >= 0 && prevIndex <= segments.size() - 1)
            {
                PictureSegment seg;
                seg = segments.get(prevIndex);
                seg.originalTop = 0;
                seg.originalBottom = seg.bitmapHeight;
                recyclerAdapter.notifyItemChanged(prevIndex);
            }
        }
    }

    /**
     * Supplies one image item per segment, each a range seek bar over a view that shows only the
     * saved part of the image.
     */
    class SnitchAdapter extends LongImageRecyclerView.ItemAdapter
    {
        private int margin = 0;

        @Override
        public void onBindViewHolder(LongImageRecyclerView.ItemHolder holder, int position)
        {
            bindSnitchHolder((SnitchViewHolder) holder, position);
        }

        @Override
        public LongImageRecyclerView.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createSnitchHolder(parent, viewType);
        }

        @Override
        public int getItemCount()
        {
            // One item per decoded segment; gap items are supplied by the other adapter.
            return segments.size();
        }

        public SnitchViewHolder createSnitchHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fenix_snitch_item, parent, false);
            return new SnitchViewHolder(view);
        }

        /**
         * Maps the segment's saved range to the slider and positions the image so only the saved
         * part shows.
         */
        public void bindSnitchHolder(SnitchViewHolder holder, final int position)
        {
            final PictureSegment segment = segments.get(position);
            RangeSeekBar seekBar = holder.rangeSeekBar;
            seekBar.setOnSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener()
            {
                @Override
                public void onTopChanged(RangeSeekBar view, int value, boolean fromUser)
                {
                    // Slider values are offsets from the saved top, so both callbacks add
                    // originalTop back to get display coordinates.
                    segment.tempTop = value + segment.originalTop;
                }

                @Override
                public void onBottomChanged(RangeSeekBar view, int value, boolean fromUser)
                {
                    segment.tempBottom = value + segment.originalTop;
                }

                @Override
                public void onTrackingStateChanged(boolean start, boolean end)
                {
                }
            });
            // e.g. saved range 200 to 1800 with temporary bottom 1700 gives a scope of 1600 and a
            // slider range of 0 to 1500.
            seekBar.setScopeHeight(segment.originalBottom - segment.originalTop);
            seekBar.setRange(segment.tempTop - segment.originalTop, segment.tempBottom - segment.originalTop);
            updateSliderEnable(seekBar, position);
            final View frameView = holder.frameView;
            setFrameBackground(frameView, position);
            setSegmentMargins(seekBar, position);
            final ImageView imageView = holder.imageView;
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(segment.bitmap);
            // Width and height stay 0 until the post below has measured the view, so the first
            // bind takes the measuring branch.
            boolean layoutByBitmap = segment.bitmapWidth != 0 && segment.bitmapHeight != 0;
            if(layoutByBitmap)
            {
                // 根据原始图的裁剪剩余值来计算bitmap的展示
                ViewGroup.MarginLayoutParams ivLp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                // Negative margins shift the full image so the saved range lines up with the
                // frame; e.g. bitmapHeight 2000, saved 200 to 1800 gives margins -200 and -200,
                // leaving 1600 px.
                ivLp.topMargin = -segment.originalTop;
                ivLp.bottomMargin = -(segment.bitmapHeight - segment.originalBottom);
                Logger.d(LOG_TAG, "position:" + position);
                Logger.d(LOG_TAG, "ivLp.topMargin:" + ivLp.topMargin);
                Logger.d(LOG_TAG, "ivLp.bottomMargin:" + ivLp.bottomMargin);
                imageView.setLayoutParams(ivLp);
            }
            else
            {
                // 第一次显示图片时测量图片的显示尺寸
                imageView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs after layout, when the view has its real size; the ratio is display
                        // width over decoded width, e.g. 1080 / 720 = 1.5.
                        segment.bitmapWidth = imageView.getWidth();
                        segment.bitmapHeight = imageView.getHeight();
                        segment.scaleRatio = segment.bitmapWidth * 1.0f / segment.bitmap.getWidth();
                        segment.tempBottom = segment.bitmapHeight;
                        // The saved and temporary bottoms start at the full display height while
                        // both tops stay 0, so the first range covers the whole image.
                        segment.originalBottom = segment.bitmapHeight;
                        Logger.d(LOG_TAG, "position:" + position);
                        Logger.d(LOG_TAG, "scaleRatio:" + segment.scaleRatio);
                        Logger.d(LOG_TAG, "savedBottomY:" + segment.originalBottom);
                    }
                });
            }
        }

        /**
         * 根据调整状态决定上下滑块是否可用
         */
        private void updateSliderEnable(RangeSeekBar seekBar, int position)
        {
            // The bottom slider of an image belongs to the gap below it and follows this segment's
            // state; the top slider belongs to the gap above and follows the previous segment's
            // state.
            PictureSegment segment = segments.get(position);
            PictureSegment prevSegment = null;
            int prev = position - 1;
            if(prev >= 0)
            {
                prevSegment = segments.get(prev);
            }
            if(position == 0)
            {
                // 第一张图片取决于自己
                if(segment.state == 1)
                {
                    // The first image is governed by its own state for both sliders.
                    seekBar.setTopSliderEnable(true);
                    seekBar.setBottomSliderEnable(true);
                }
                else
                {
                    seekBar.setTopSliderEnable(false);
                    seekBar.setBottomSliderEnable(false);
                }
            }
            else if(position == segments.size() - 1)
            {
                // 最后一张图片取决于上一张是不是1
                if(prevSegment != null && prevSegment.state == 1)
                {
                    // The last image is governed by the previous segment's state for both sliders.
                    seekBar.setTopSliderEnable(true);
                    seekBar.setBottomSliderEnable(true);
                }
                else
                {
                    seekBar.setTopSliderEnable(false);
                    seekBar.setBottomSliderEnable(false);
                }
            }
            else
            {
                if(segment.state == 1)
                {
                    seekBar.setBottomSliderEnable(true);
                }
                else
                {
                    seekBar.setBottomSliderEnable(false);
                }
                if(prevSegment != null && prevSegment.state == 1)
                {
                    seekBar.setTopSliderEnable(true);
                }
                else
                {
                    seekBar.setTopSliderEnable(false);
                }
            }
        }

        /**
         * A single-image list gets the top frame, since position 0 is checked first.
         */
        private void setFrameBackground(View frameView, int position)
        {
            if(position == 0)
            {
                frameView.setBackgroundResource(R.drawable.fenix_stitch_item_top_frame);
            }
            else if(position == segments.size() - 1)
            {
                frameView.setBackgroundResource(R.drawable.fenix_stitch_item_bottom_frame);
            }
            else
            {
                frameView.setBackgroundResource(R.drawable.fenix_stitch_item_middle_frame);
            }
        }

        // 首张留出顶部间距，末张留出底部间距，中间的不留
        private void setSegmentMargins(View frameView, int position)
        {
            // Computed lazily on first use and cached in the field.
            if(margin == 0)
            {
                margin = RangeSeekBar.dpToPx(2);
            }
            // With only one image, position 0 wins, so it gets the top margin only.
            if(position == 0)
            {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) frameView.getLayoutParams();
                lp.bottomMargin = 0;
                lp.topMargin = margin;
                frameView.setLayoutParams(lp);
            }
            else if(position == segments.size() - 1)
            {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) frameView.getLayoutParams();
                lp.topMargin = 0;
                lp.bottomMargin = margin;
                frameView.setLayoutParams(lp);
            }
            else
            {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) frameView.getLayoutParams();
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                frameView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Looks up the slider, the image and its frame once per created item view.
     */
    class SnitchViewHolder extends LongImageRecyclerView.ItemHolder
    {
        RangeSeekBar rangeSeekBar;
        ImageView imageView;
        View frameView;

        SnitchViewHolder(View itemView)
        {
            super(itemView);
            rangeSeekBar = itemView.findViewById(R.id.snitch_rangeseekbar);
            imageView = itemView.findViewById(R.id.snitch_imageview);
            frameView = itemView.findViewById(R.id.snitch_imageview_frame);
        }
    }

    /**
     * Per-image state shared by both adapters and the click handlers; cuts are kept in display
     * pixels of the measured image view, not in decoded or file pixels.
     */
    class PictureSegment
    {
        // 原始图的路径
        String path;
        /**
         * Decoded at the reduced sample size; used for display and for overlap matching.
         */
        Bitmap bitmap;
        // 解码图片时的采样率
        int sampleSize = 1;
        // 是否还没有调过
        boolean unadjusted = true;
        // 已保存的裁剪顶部（显示坐标）
        int originalTop = 0;
        // 已保存的裁剪底部（显示坐标）,原始顶部是0
        int originalBottom = 0;
        // 临时顶部
        int tempTop = 0;
        // 临时底部
        int tempBottom = 0;
        // 表示图片显示后的像素和原图的像素的比例
        private float scaleRatio = 1;
        // 0 - 普通状态
        // 1 - 正在调整
        // 初始为0
        int state = 0;
        // bitmap的展示高度
        int bitmapHeight = 0;
        // bitmap的展示宽度
        int bitmapWidth = 0;
        // 是否编辑了
        boolean edited = false;

        /**
         * Private, but still callable from the enclosing activity, which is where segments are
         * created.
         */
        private PictureSegment()
        {
        }
    }

    /**
     * Button and container fields are filled by createStitchHolder after construction, not here.
     */
    class StitchViewHolder extends LongImageRecyclerView.ItemHolder
    {
        View scissors1Container;
        View scissors1Button;
        View cancelButton;
        View resetButton;
        View scissors2Container;
        View scissors2Button;

        StitchViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    // 提供图片之间裁剪操作区的Holder
    class StitchAdapter extends LongImageRecyclerView.ItemAdapter
    {

        /**
         * Supplies the gap item between two images, whose buttons drive the cut editing of that
         * pair.
         */
        @Override
        public void onBindViewHolder(LongImageRecyclerView.ItemHolder holder, int position)
        {
            bindStitchHolder((StitchViewHolder) holder, position);
        }

        @Override
        public LongImageRecyclerView.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createStitchHolder(parent, viewType);
        }

        @Override
        public int getItemCount()
        {
            return 0;
        }

        /**
         * Looks up all button and container views once so binding only sets listeners and
         * visibility.
         */
        public StitchViewHolder createStitchHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.fenix_longimage_middle_item, parent, false);
            StitchViewHolder holder = new StitchViewHolder(view);
            holder.scissors1Container = view.findViewById(R.id.fenix_stitch_scissors1_container);
            holder.scissors1Button = view.findViewById(R.id.fenix_stitch_scissors1);
            holder.resetButton = view.findViewById(R.id.fenix_stitch_reset);
            holder.scissors2Container = view.findViewById(R.id.fenix_stitch_scissors2_container);
            holder.scissors2Button = view.findViewById(R.id.fenix_stitch_scissors2);
            holder.cancelButton = view.findViewById(R.id.fenix_stitch_cancel);
            return holder;
        }

        public void bindStitchHolder(StitchViewHolder holder, int position)
        {
            // A new listener bound to this holder on every bind; it reads the holder's position on
            // click, so it follows the item if it moves.
            ScissorsClickListener scissorsClickListener = new ScissorsClickListener(holder);
            holder.scissors1Button.setOnClickListener(scissorsClickListener);
            holder.resetButton.setOnClickListener(scissorsClickListener);
            holder.scissors2Button.setOnClickListener(scissorsClickListener);
            holder.cancelButton.setOnClickListener(scissorsClickListener);
            // The gap uses the state of the segment above it; state 0 shows the scissors and state
            // 1 shows the confirm area.
            PictureSegment segment = segments.get(position);
            if(segment.state == 0)
            {
                holder.scissors1Container.setVisibility(View.VISIBLE);
                holder.scissors2Container.setVisibility(View.INVISIBLE);
                // The reset button appears only after a saved edit on the upper segment.
                if(segment.edited)
                {
                    holder.resetButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.resetButton.setVisibility(View.INVISIBLE);
                }
            }
            else if(segment.state == 1)
            {
                // Any state other than 0 or 1 leaves the current visibility as it is.
                holder.scissors1Container.setVisibility(View.INVISIBLE);
                holder.scissors2Container.setVisibility(View.VISIBLE);
            }
        }
    }
}
