/*
 * Supplies the option lists for a live-stream setup screen (resolutions and three latency levels
 * with hints) and maps a choice, given by list position, to values saved in LiveSettings. The
 * resolution, label and hint lists are built on first request and cached for the life of the
 * provider. selectResolution, isResolutionAllowed and isLatencyAllowed index those cached lists
 * directly, so the matching getter must run first. Latency is stored as the keys "normal", "low"
 * and "ultraLow" but shown as localized labels, and the code converts between them by comparing
 * label text. isCombinationAllowed rules out ultra-low latency at 1440p and 2160p.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveOptionsProvider {

    /**
     * Null until getResolutions fills it; the index-based methods below use it without a null
     * check.
     */
    private List<String> resolutions;
    /**
     * Null until getLatencyLabels fills it; saveLatency and latencyKeyAt treat null as nothing to
     * map, while isLatencyAllowed does not check.
     */
    private List<String> latencyLabels;
    /**
     * One single-element hint array per label, in the same order as latencyLabels.
     */
    private List<String[]> latencyHints;

    private Context context;


    public LiveOptionsProvider(Context context) {
        this.context = context;
    }

    public List<String> getResolutions() {
        if (resolutions == null) {
            resolutions = LiveResolutions.getResolutionOptions(true);
        }
        return resolutions;
    }

    public String getSavedResolution() {
        return LiveSettings.getInstance(context).getLiveRegion();
    }

    /**
     * Position indexes the cached list, so getResolutions must have run and position must be in
     * range; the chosen string is saved as is.
     */
    public void selectResolution(int position) {
        String res = resolutions.get(position);
        LiveSettings.getInstance(context).setLiveRegion(res);
    }

    public String getSavedTitle() {
        return LiveSettings.getInstance(context).getPrivacyStatus();
    }

    public void setSavedTitle(String title) {
        LiveSettings.getInstance(context).setPrivacyStatus(title);
    }

    public String getSavedAccount() {
        return AppSettings.getInstance(context).getAccountName();
    }

    public String getSavedCategory() {
        return LiveSettings.getInstance(context).getLiveStreamUrl();
    }

    public List<String> getLatencyLabels() {
        if (latencyLabels == null) {
            latencyLabels = new ArrayList<>();
            // This order (normal, low, ultra-low) matches the hints list and is the position order
            // that saveLatency and latencyKeyAt decode.
            latencyLabels.add(context.getString(R.string.fenix_live_normal_latency));
            latencyLabels.add(context.getString(R.string.fenix_live_low_latency));
            latencyLabels.add(context.getString(R.string.fenix_live_ultra_low_latency));
        }
        return latencyLabels;
    }

    public List<String[]> getLatencyHints() {
        if (latencyHints == null) {
            latencyHints = new ArrayList<>();
            latencyHints.add(new String[]{context.getString(R.string.fenix_live_normal_latency_hint)});
            latencyHints.add(new String[]{context.getString(R.string.fenix_live_low_latency_hint)});
            latencyHints.add(new String[]{context.getString(R.string.fenix_live_ultra_low_latency_hint)});
        }
        return latencyHints;
    }

    public String getSelectedLatencyLabel() {
        // Any stored value other than "normal" or "low", including null or an unset value, falls
        // through to the ultra-low label.
        String selectedLatency = LiveSettings.getInstance(context).getLivePreset();
        String targetLabel;
        if (TextUtils.equals(selectedLatency, "normal")) {
            targetLabel = context.getString(R.string.fenix_live_normal_latency);
        } else if (TextUtils.equals(selectedLatency, "low")) {
            targetLabel = context.getString(R.string.fenix_live_low_latency);
        } else {
            targetLabel = context.getString(R.string.fenix_live_ultra_low_latency);
        }
        return targetLabel;
    }

    public boolean isLatencyAllowed(int position) {
        // Checks a candidate latency against the saved resolution; for example, saved "2160p" with
        // position 2 (ultra-low) returns false.
        String latency = latencyLabels.get(position);
        return isCombinationAllowed(getSavedResolution(), latency);
    }

    public boolean isResolutionAllowed(int position) {
        // Checks a candidate resolution against the currently saved latency, which is the reverse
        // of isLatencyAllowed.
        String latency = getSelectedLatencyLabel();

        String targetResolution = resolutions.get(position);
        return isCombinationAllowed(targetResolution, latency);
    }

    // Ultra-low latency is not offered for 1440p and 2160p
    private boolean isCombinationAllowed(String resolution, String latency) {
        boolean highRes = TextUtils.equals(resolution, "1440p") || TextUtils.equals(resolution, "2160p");
        boolean ultraLatency = TextUtils.equals(latency, context.getString(R.string.fenix_live_ultra_low_latency));
        // True unless both hold: "1440p" with the ultra-low label gives false, while "1080p" with
        // ultra-low or "2160p" with low gives true.
        return !highRes || !ultraLatency;
    }

    public void saveLatency(int position) {
        // Without built labels there is no position to decode, so nothing is saved.
        if (latencyLabels == null) {
            return;
        }

        String selected = latencyLabels.get(position);
        if (TextUtils.equals(context.getString(R.string.fenix_live_normal_latency), selected)) {
            LiveSettings.getInstance(context).setLivePreset("normal");
            return;
        }

        if (TextUtils.equals(context.getString(R.string.fenix_live_low_latency), selected)) {
            LiveSettings.getInstance(context).setLivePreset("low");
            return;
        }

        // Ultra
        LiveSettings.getInstance(context).setLivePreset("ultraLow");
    }

    /**
     * Uses the same label-to-key mapping as saveLatency but returns the key instead of saving it;
     * returns null when the labels are not built yet.
     */
    public String latencyKeyAt(int pos) {
        if (latencyLabels == null) {
            return null;
        }

        String selected = latencyLabels.get(pos);
        if (TextUtils.equals(context.getString(R.string.fenix_live_normal_latency), selected)) {
            return "normal";
        }
        if (TextUtils.equals(context.getString(R.string.fenix_live_low_latency), selected)) {
            return "low";
        }
        return "ultraLow";
    }

    public String getFormattedPrice() {
        float amount = RecordGuardHelper.getBudget();
        // A zero budget yields null; otherwise the float is printed as Java formats it, so 4.99f
        // gives "$4.99" and 5f gives "$5.0".
        if (amount == 0) {
            return null;
        }
        return "$" + amount;
    }

    public boolean isPremium() {
        return RecordGuardHelper.isGuardEnabled();
    }

    public enum LatencyLevel {
    }

}
