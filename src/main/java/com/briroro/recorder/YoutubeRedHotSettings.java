/*
 * Keeps "new" badge flags for tool item kinds and latency levels in the "sp_youtube_red_hot"
 * preferences. When the class loads, the static block passes every constant name of both enums to
 * a registration method. That method writes a per-name marker for each name not yet stored, and
 * raises the matching summary badge if any name was new. The UI reads the badges through the
 * isShown methods and lowers them with the clear methods. The markers are never read back here,
 * only checked for existence.
 */
package com.briroro.recorder;

import android.content.SharedPreferences;

public class YoutubeRedHotSettings extends PreferenceStore {
    /**
     * Declared before the static block because static initializers run in source order, so
     * INSTANCE must already exist when registration uses it.
     */
    private static final YoutubeRedHotSettings INSTANCE = new YoutubeRedHotSettings();

    static {
        LiveToolItemFactory.ToolItemKind[] allTypes = LiveToolItemFactory.ToolItemKind.values();
        String[] allTypeStrings = new String[allTypes.length];
        for (int i = 0; i < allTypes.length; i++) {
            allTypeStrings[i] = allTypes[i].toString();
        }
        registerTypeFlags(allTypeStrings);

        LiveOptionsProvider.LatencyLevel[] allSubTypes = LiveOptionsProvider.LatencyLevel.values();
        String[] allSubTypeStrings = new String[allSubTypes.length];
        for (int i = 0; i < allSubTypes.length; i++) {
            allSubTypeStrings[i] = allSubTypes[i].toString();
        }
        registerSubtypeFlags(allSubTypeStrings);
    }

    private  YoutubeRedHotSettings() {
    }

    // Raises the badge flag when an entry has no stored marker yet
    private static void registerTypeFlags(String[] allTypes) {
        if (allTypes.length == 0) {
            // With no names, an existing badge is lowered, and an absent key is left absent.
            if (INSTANCE.contains("k_sltbrd")) {
                INSTANCE.putBoolean("k_sltbrd", false);
            }
        } else {
            boolean typeExists = false;
            for (String name : allTypes) {
                // A name is new only if its key is absent. For example, a new constant "X" writes
                // k_nltp_X as true and raises the badge, while names already stored are left
                // unchanged whatever their value.
                if (!INSTANCE.contains(String.format("k_nltp_%s", name))) {
                    INSTANCE.putBoolean(String.format("k_nltp_%s", name), true);
                    typeExists = true;
                }
            }
            // When nothing is new the badge is not touched, so a badge cleared earlier stays
            // cleared on later loads.
            if (typeExists) {
                INSTANCE.putBoolean("k_sltbrd", true);
            }
        }
    }

    public static boolean isTypeBadgeShown() {
        return INSTANCE.getBoolean("k_sltbrd", false);
    }

    public static void clearTypeBadge() {
        INSTANCE.putBoolean("k_sltbrd", false);
    }

    private static void registerSubtypeFlags(String[] allSubTypeStrings) {
        if (allSubTypeStrings.length == 0) {
            if (INSTANCE.contains("k_slsbrd")) {
                INSTANCE.putBoolean("k_slsbrd", false);
            }
        } else {
            boolean subTypeFlag = false;
            for (String name: allSubTypeStrings) {
                // Uses the same existence rule as the type markers, with the k_nlsp_ prefix.
                if (!INSTANCE.contains(String.format("k_nlsp_%s", name))) {
                    INSTANCE.putBoolean(String.format("k_nlsp_%s", name), true);
                    subTypeFlag = true;
                }
            }
            if (subTypeFlag) {
                INSTANCE.putBoolean("k_slsbrd", true);
            }
        }
    }

    public static boolean isSubtypeBadgeShown() {
        return INSTANCE.getBoolean("k_slsbrd", false);
    }

    public static void clearSubtypeBadge() {
        INSTANCE.putBoolean("k_slsbrd", false);
    }

    @Override
    protected SharedPreferences getPreferences() {
        // The application context must already be available when the class loads, because the
        // static block writes through this method.
        return openPreferences(FenixRecorderApplication.getAppContext(), "sp_youtube_red_hot", true);
    }
}
