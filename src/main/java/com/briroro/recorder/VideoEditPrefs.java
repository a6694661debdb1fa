/*
 * Tracks which editor features still count as new, in the "sp_video_edit" preferences file, along
 * with one badge flag shown while any remains unviewed. Creating the shared instance seeds a true
 * flag for each enum value whose key is not yet stored and raises the badge if any were added.
 * Viewing a feature clears its flag and drops the badge once none remain pending.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoEditPrefs extends BasePreferences {
    private Context appContext;
    private static volatile VideoEditPrefs instance;
    
    public static VideoEditPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoEditPrefs.class) {
                if (instance == null) {
                    instance = new VideoEditPrefs(context);
                }
            }
        }
        return instance;
    }

    private VideoEditPrefs(Context context) {
        // The application context is kept when available so the shared instance does not hold on
        // to an activity.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initNewFeatureFlags(MergeFunctionData.NewFeature.values());
    }
    
    @Override
    protected SharedPreferences getPreferences() {
        return getSharedPreferences(appContext, "sp_video_edit", true);
    }
    
    private void initNewFeatureFlags(MergeFunctionData.NewFeature[] newFeatures) {
        // With an empty feature list every stored value in this file is cleared, including the
        // badge flag.
        if (newFeatures.length == 0) {
            clear();
            return;
        }
        // Stays true only if every feature key already existed; any key added here means there is
        // something new to badge.
        boolean allInit = true;
        for (MergeFunctionData.NewFeature feature : newFeatures) {
            String key = "k_nfp_" + feature.toString();    //the key must exist after init called, whatever the value is
            boolean isExist = contains(key);
            if (!isExist) {
                putBoolean(key, true);
                allInit = false;
            }
        }
        // For features A and B on first run, both keys are missing, so both become true and the
        // badge is set; a second run finds both keys and leaves the badge alone.
        if (!allInit) {
            putBoolean("k_svebrd", true);
        }

    }

    public void onNewFeatureViewed(MergeFunctionData.NewFeature newFeature) {
        String key = "k_nfp_" + newFeature.toString();
        putBoolean(key, false);
        // The scan runs only while the badge is up. After viewing A with B still true, the badge
        // stays; after then viewing B, no feature is pending and the badge is cleared.
        if (isNewFeatureBadgeShown()) {
            boolean hasNewFeaturePending = false;
            MergeFunctionData.NewFeature[] newFeatures = MergeFunctionData.NewFeature.values();
            for (MergeFunctionData.NewFeature feature : newFeatures) {
                if (isNewFeaturePending(feature)) {
                    hasNewFeaturePending = true;
                    break;
                }
            }
            if (!hasNewFeaturePending) {
                clearNewFeatureBadge();
            }

        }
    }

    /**
     * A feature with no stored key reads as not pending, because the default is false.
     */
    public boolean isNewFeaturePending(MergeFunctionData.NewFeature newFeature) {
        return getBoolean("k_nfp_" + newFeature.toString(), false);
    }
    
    public boolean isNewFeatureBadgeShown() {
        return getBoolean("k_svebrd", false);
    }
    
    public void clearNewFeatureBadge() {
        putBoolean("k_svebrd", false);
    }
}
