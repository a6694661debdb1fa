/*
 * Pairs a ThemeInfo with its download state and selection flag for the theme list. refreshState
 * derives both from ThemePrefs and from the theme's folder under ThemeStorage, and it runs on
 * construction. The built-in theme is always DOWNLOADED, never applicable and never has an update.
 */
package com.briroro.recorder;

import android.content.Context;

import java.io.File;

public class ThemePackage {
    private boolean selected;
    private State state = State.UNDOWNLOAD;
    private ThemeInfo themeInfo;

    public ThemeInfo getInfo() {
        return themeInfo;
    }

    public ThemePackage(Context context, ThemeInfo themeItem) {
        this.themeInfo = themeItem;
        refreshState(context);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Reads the saved theme name directly, so the result can differ from the cached selected flag
     * until refreshState runs.
     */
    public boolean isCurrent(Context context) {
        String currentTheme = ThemePrefs.getInstance(context).getThemeName();
        return getInfo().getId().equals(currentTheme);
    }

    public boolean isDownloading(Context context) {
        return state == State.DOWNLOADING;
    }

    public boolean hasUpdate(Context context) {
        if (getInfo() instanceof OfficialOrangeTheme) {
            return false;
        }
        // Compares against ThemeHelper's latest local version; for example, local 2 against info
        // version 3 reports an update.
        return getInfo().getVersionCode() > ThemeHelper.getLatestVersion(context, getInfo().getId());
    }

    public boolean isApplicable(Context context) {
        if (themeInfo instanceof OfficialOrangeTheme) {
            return false;
        }
        // Downloaded or outdated copies can be applied unless they are already selected.
        return (state == State.DOWNLOADED || state == State.UPDATE) && !selected;
    }

    public boolean isAvailable(Context context) {
        return state != State.UNDOWNLOAD;
    }

    public void setState(State state) {
        Logger.log("ThemePackageEntity", "set State: " + state);
        this.state = state;
    }

    public void refreshState(Context context) {
        Logger.log("ThemePackageEntity", "refresh State");
        selected = getInfo().getId().equals(ThemePrefs.getInstance(context).getThemeName());
        if (themeInfo instanceof OfficialOrangeTheme) {
            setState(State.DOWNLOADED);
            return;
        }

        // An in-flight download keeps its state; callers change the state first to force a disk
        // check.
        if (state == State.DOWNLOADING) {
            return;
        }

        String directory = ThemeStorage.getStorageDir(context) + File.separator + getInfo().getId() + File.separator;
        File file = new File(directory);
        if (!file.exists()) {
            setState(State.UNDOWNLOAD);
            return;
        }
        // A plain file where the folder belongs is deleted and counts as not downloaded.
        if (file.isFile()) {
            setState(State.UNDOWNLOAD);
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            int version = ThemeHelper.getLatestVersion(context, getInfo().getId());
            // Example with info version 3: local 3 or more gives DOWNLOADED, 1 or 2 gives UPDATE,
            // and 0 or less gives UNDOWNLOAD.
            if (version >= getInfo().getVersionCode()) {
                setState(State.DOWNLOADED);
            } else if (version > 0) {
                setState(State.UPDATE);
            } else {
                setState(State.UNDOWNLOAD);
            }
            return;
        }
        setState(State.UNDOWNLOAD);
    }

    public enum State {
        UNDOWNLOAD,
        DOWNLOADING,
        DOWNLOADED,
        UPDATE
    }
}
