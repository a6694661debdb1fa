package com.briroro.recorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The editor's "new feature" red dots: every feature starts pending with the badge on, and the
 * badge goes off only once the last pending feature is viewed.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditPrefsTest {
    @Test
    public void badgeClearsOnlyAfterLastFeatureViewed() {
        VideoEditPrefs prefs = VideoEditPrefs.getInstance(RuntimeEnvironment.getApplication());
        MergeFunctionData.NewFeature[] features = MergeFunctionData.NewFeature.values();
        for (MergeFunctionData.NewFeature f : features) {
            assertTrue(prefs.isNewFeaturePending(f));
        }
        assertTrue(prefs.isNewFeatureBadgeShown());

        for (int i = 0; i < features.length - 1; i++) {
            prefs.onNewFeatureViewed(features[i]);
            assertFalse(prefs.isNewFeaturePending(features[i]));
            assertTrue(prefs.isNewFeatureBadgeShown());
        }
        prefs.onNewFeatureViewed(features[features.length - 1]);
        assertFalse(prefs.isNewFeatureBadgeShown());
    }
}
