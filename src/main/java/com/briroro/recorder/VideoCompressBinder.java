/*
 * Fills the compress dialog's views from one CompressParams and turns two section seek bars into
 * compression choices. setupResolutionSeek builds its sections from the resolution presets that
 * fit the source's shorter edge. setupBitrateSeek builds 0.5 Mbps steps up to the source bitrate.
 * Each seek change is checked for validity and forwarded to the CompressSelectionListener, either
 * as an integer bitrate or as a Size scaled by resolveSize, which also writes that Size back into
 * the shared params.
 */
package com.briroro.recorder;

import android.util.Pair;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.compress.ui.SectionSeekBar;

import java.util.List;

public class VideoCompressBinder {
    private static final String TAG = "VideoCompressView";

    private CompressParams params;
    /**
     * Null until setListener is called; seek changes are still computed but reported to nobody.
     */
    private CompressSelectionListener listener;

    public VideoCompressBinder(CompressParams compressParams) {
        this.params = compressParams;
    }

    public void loadThumbnail(ImageView target) {
        int placeholder = R.drawable.fenix_local_video_placeholder;
        ImageLoader.requestManager(target.getContext())
                .asBitmap()
                .load(params.path)
                .placeholder(placeholder)
                .error(placeholder)
                .into(target);
    }

    public void showDuration(TextView durationText) {
        durationText.setText(TimeFormatUtil.formatDuration(params.durationMs));
    }

    public void showSizeLabels(TextView beforeLabel, TextView beforeSizeText, TextView afterLabel) {
        Context context = beforeLabel.getContext();
        beforeLabel.setText(context.getString(R.string.fenix_video_compress_before) + ":");
        beforeSizeText.setText(params.originalSizeMb + "M");
        afterLabel.setText(context.getString(R.string.fenix_video_compress_after) + ":");
    }

    /**
     * The button is disabled only when both limits are low: a short edge under 240 and a bitrate
     * under 1 Mbps, e.g. 320x180 at 0.8 Mbps. 320x180 at 2 Mbps stays enabled, and the click
     * listener is attached in every case.
     */
    public void bindBuyButton(View buyView, View.OnClickListener listener) {
        int minDimension = Math.min(params.originalResolution.getWidth(),
                params.originalResolution.getHeight());
        if (minDimension < 240 && params.bitrateMbps < 1) {
            buyView.setEnabled(false);
        }

        buyView.setOnClickListener(listener);
    }

    public void setupResolutionSeek(SectionSeekBar seek) {
        List<Pair<Integer, Integer>> options = AppSettings.getResolutionOptions();
        Pair[] pairs = new Pair[options.size()];
        options.toArray(pairs);

        int originalMinSize = Math.min(params.originalResolution.getWidth(),
                params.originalResolution.getHeight());

        Logger.debug(TAG, "origin resolution = " + params.originalResolution);

        // The last preset's value is the smallest section the bar can offer; minimum ends up as
        // the first preset that fits.
        int minSectionSize = (Integer) pairs[pairs.length - 1].second;
        int sectionCount = 0;
        int minimum = 0;

        // Drop presets larger than the source and count the remaining ones
        for (int i = 0; i < pairs.length; i++) {
            if ((Integer) pairs[i].second > originalMinSize) {
                pairs[i] = null;
            } else {
                if (minimum == 0) {
                    minimum = (Integer) pairs[i].second;
                }
                sectionCount++;
            }
        }
        float[] values;
        SectionSeekBar.Section section;

        // When the source is no larger than the smallest preset, the bar shows only 0 and the
        // source size and cannot be dragged.
        if (originalMinSize <= minSectionSize) {
            sectionCount = 2;
            values = new float[sectionCount];
            values[0] = 0;
            values[1] = originalMinSize;

            seek.setThumbDragDisable(true);
        } else {
            // The source resolution itself becomes the top section if no preset matches it
            boolean addHead = false;
            if (originalMinSize > minimum) {
                addHead = true;
                sectionCount++;
            }
            Logger.debug(TAG, "section value length = " + sectionCount);
            int pairsIndex;
            // With presets 1080, 720, 480, 360 and a short edge of 800, 1080 is dropped and
            // minimum is 720. addHead makes four sections, pairsIndex starts at 1, and values fill
            // from the top as 800, 720, 480, 360, giving 360, 480, 720, 800. Without the head,
            // pairsIndex is the first kept preset.
            if (addHead) {
                pairsIndex = pairs.length - sectionCount + 1;
            } else {
                pairsIndex = pairs.length - sectionCount;
            }

            values = new float[sectionCount];
            int valuesIndex = values.length - 1;
            if (addHead) {
                values[valuesIndex] = originalMinSize;
                valuesIndex--;
            }
            while (pairsIndex < pairs.length) {
                values[valuesIndex] = (Integer) pairs[pairsIndex].second;
                valuesIndex--;
                pairsIndex++;
            }
        }

        section = new SectionSeekBar.Section();
        section.values = values;
        section.labels = "P";

        seek.setSection(section);
        seek.setLeftIndicator(seek.getContext().getString(R.string.fenix_setting_resolution));

        seek.setOnSeekChangeListener((valid, progress) -> onResolutionSeek(valid, progress));
        // Starts on the largest section, which is either the source size or the biggest preset
        // that fits.
        seek.setProgress(section.values[sectionCount - 1]);
    }

    /**
     * An invalid position only shows a toast and reports nothing; a valid one is truncated to int
     * and scaled by resolveSize.
     */
    private void onResolutionSeek(boolean valid, float progress) {
        if (!valid) {
            ToastUtils.showToast(R.string.fenix_video_compress_resolution_too_low);
            return;
        }

        Logger.debug(TAG, "originBitrate " + params.bitrateMbps + "resolution seek to :" +
                progress);

        if (listener != null) {
            listener.onResolutionChanged(params.bitrateMbps, resolveSize((int) progress));
        }
    }

    public void setupBitrateSeek(SectionSeekBar seek) {
        Logger.debug(TAG, "origin bitrate = " + params.bitrateMbps);

        SectionSeekBar.Section section = new SectionSeekBar.Section();

        float[] values;
        // At or below 1 Mbps the bar is fixed at 0 and the source bitrate.
        if (params.bitrateMbps <= 1) {
            values = new float[2];
            values[0] = 0;
            values[1] = params.bitrateMbps;

            seek.setThumbDragDisable(true);
        } else {
            // Sections in 0.5 Mbps steps from 1 Mbps up to the original bitrate
            int count = (int) Math.ceil((params.bitrateMbps - 1f) / 0.5f);
            Logger.debug("SectionSeekBar", "section count=" + count);

            // For example, at 2.3 Mbps count = ceil(1.3 / 0.5) = 3, giving 1, 1.5, 2, 2.3; the
            // last slot always holds the exact source bitrate, however close the step before it.
            values = new float[count + 1];
            for (int i = 0; i < values.length; i++) {
                if (i == values.length - 1) {
                    values[i] = params.bitrateMbps;
                } else {
                    values[i] = 1f + 0.5f * i;
                }
            }
        }

        section.values = values;
        section.labels = "Mbps";

        seek.setFloatType(true);
        seek.setSection(section);

        seek.setLeftIndicator(seek.getContext().getString(R.string.fenix_setting_bitrate));
        seek.setOnSeekChangeListener((valid, progress) -> onBitrateSeek(valid, progress));

        int index;
        // A leading 0 marks the fixed two-value bar, which starts on the source bitrate; otherwise
        // the bar starts one step below it, on 2 in the 2.3 Mbps example.
        if (section.values[0] == 0) {
            index = section.values.length - 1;
        } else {
            index = section.values.length - 2;
        }
        seek.setProgress(section.values[index]);
    }

    private void onBitrateSeek(boolean valid, float progress) {
        if (!valid) {
            ToastUtils.showToast(R.string.fenix_video_compress_bitrate_too_low);
        } else {
            if (listener != null) {
                // Mbps times 1024 × 1024, truncated, so 2.5 gives 2621440.
                listener.onBitrateChanged((int) (progress * 1024 * 1024));
            }
        }
    }

    // Scales the original aspect ratio so that the shorter edge equals the given resolution
    private Size resolveSize(int resolution) {
        // Width over height picks the long edge: 1920x1080 at 720 gives 1280x720, and 1080x1920 at
        // 720 gives 720x1280, with the long side truncated to int.
        float sra = params.originalResolution.getWidth() * 1.0f /
                params.originalResolution.getHeight();
        // Each call replaces the Size in params, so the returned object is the one the caller's
        // params now holds.
        params.selectedResolution = new Size(0, 0);
        if (sra > 1) {
            params.selectedResolution.setWidth((int) (resolution * sra));
            params.selectedResolution.setHeight(resolution);
        } else {
            params.selectedResolution.setWidth(resolution);
            params.selectedResolution.setHeight((int) (resolution / sra));
        }

        Logger.debug(TAG, "selected resolution size = " + params.selectedResolution);
        return params.selectedResolution;
    }

    public void setListener(CompressSelectionListener listener) {
        this.listener = listener;
    }

    public interface CompressSelectionListener {
        void onBitrateChanged(int bitrate);

        void onResolutionChanged(float sourceBitrateMbps, Size size);
    }

    public final static class CompressParams {
        public String path;
        public float originalSizeMb;
        public long durationMs;
        public Size originalResolution;
        public float bitrateMbps;
        public Size selectedResolution;
    }
}
