/*
 * Process-wide holder of the theme list and the currently viewed theme, both as LiveData.
 * getThemeList builds ThemePackage entries from loadThemeInfos, which merges the built-in theme,
 * the theme list JSON from PipeManager and locally installed themes. Download callbacks, selection
 * and refreshSelected change entries in that shared list and push them to observers. Methods that
 * call LiveData.setValue must run on the main thread.
 */
package com.briroro.recorder;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeRepository {
    private static ThemeRepository instance = new ThemeRepository();

    private MutableLiveData<List<ThemePackage>> themeListLive;
    private MutableLiveData<ThemePackage> selectedLive;
    /**
     * Set only when the JSON held at least one theme; until then, every getThemeList call with a
     * context rebuilds the list.
     */
    private boolean listLoaded = false;

    public static ThemeRepository getInstance() {
        return instance;
    }

    // 加载本地和在线主题，刷新状态
    public MutableLiveData<List<ThemePackage>> getThemeList(Context context) {
        if (themeListLive == null) {
            themeListLive = new MutableLiveData<>();
        }
        // Without a context nothing is loaded; the current list, or a new empty one, is returned.
        if (context == null) {
            if (themeListLive.getValue() == null) {
                List<ThemePackage> list = new ArrayList<>();
                themeListLive.setValue(list);
            }
            return themeListLive;
        }
        // Rebuilding creates fresh ThemePackage objects, so states held by the old entries, such
        // as DOWNLOADING, are dropped.
        if (themeListLive.getValue() == null || !listLoaded) {
            List<ThemeInfo> themeInfos = loadThemeInfos(context);
            List<ThemePackage> packageList = new ArrayList<>();
            if (themeInfos != null && themeInfos.size() > 0) {
                for (int i = 0; i < themeInfos.size(); i++) {
                    ThemeInfo item = themeInfos.get(i);
                    ThemePackage pkg = new ThemePackage(context, item);
                    packageList.add(pkg);
                }
            }
            themeListLive.setValue(packageList);
        }
        return themeListLive;
    }

    public MutableLiveData<ThemePackage> getThemePackage(Context context, String themeId) {
        if (selectedLive == null) {
            selectedLive = new MutableLiveData<>();
        }
        // A null context gives the list as last loaded, or an empty one if none was.
        List<ThemePackage> packageList = getThemeList(context).getValue();
        for (ThemePackage pkg : packageList) {
            if (pkg.getInfo().getId().equals(themeId)) {
                selectedLive.setValue(pkg);
                return selectedLive;
            }
        }
        // No match publishes null, so observers see that the theme is gone.
        selectedLive.setValue(null);
        return selectedLive;
    }

    private MutableLiveData<ThemePackage> getSelectedLive() {
        if (selectedLive == null) {
            selectedLive = new MutableLiveData<>();
        }
        return selectedLive;
    }


    public List<ThemeInfo> loadThemeInfos(Context context) {
        List<ThemeInfo> result = new ArrayList<>();
        // The built-in theme is always first.
        result.add(new OfficialOrangeTheme(context));
        String json = PipeManager.getInstance(context).getPipeValue(9);

        List<ThemeInfo> themeInfos = ThemeHelper.parseThemeList(json);
        //check local themes
        List<ThemeInfo> customList = ThemeHelper.listLocalThemes(context);
        if (themeInfos.size() > 0) {
            listLoaded = true;
            for (int i = 0; i < themeInfos.size(); i++) {
                ThemeInfo onlineItem = themeInfos.get(i);
                // Themes that need a newer app version are replaced by their installed copy, or
                // skipped when none is installed.
                if (onlineItem.getMinSupportVersion() <= PackageUtils.getVersionCode(context)) {
                    result.add(onlineItem);
                } else {
                    ThemeInfo loadedInfo = ThemeHelper.loadLocalTheme(context, onlineItem.getId());
                    if (loadedInfo != null) {
                        result.add(loadedInfo);
                    }

                }

                // Drops the local theme with the same id so each id appears once; if several
                // match, the last one found is removed.
                if (customList != null && customList.size() > 0) {
                    ThemeInfo removable = null;
                    for (ThemeInfo custom : customList) {
                        if (custom.getId().equals(onlineItem.getId())) {
                            removable = custom;
                        }
                    }
                    if (removable != null) {
                        customList.remove(removable);
                    }
                }

            }
        }
        // Local-only themes go at the end; for example, online A and B (B needing a newer app)
        // with local B and C gives orange, A, local B, C.
        if (customList != null && customList.size() > 0) {
            result.addAll(customList);
        }
        // The raw JSON is saved even when it parsed to nothing.
        ThemePrefs.getInstance(context).setThemeJson(json);
        return result;
    }

    public void downloadTheme(final Context context,ThemePackage packageEntity) {
        // Each callback looks up the package by id in the current list, so the entry changed is
        // the list's own, which may differ from packageEntity if the list was rebuilt.
        ThemeDownloader.getInstance().downloadTheme(context, packageEntity.getInfo(), new ThemeDownloader.ThemeDownloadListener() {
            @Override
            public void onDownloadStart(String id) {
                Logger.log("ThemeRepository", "onDownloadStart " + id);
                if (context == null) {
                    Logger.log("ThemeRepository", "context == null, return;");
                    return;
                }
                ThemePackage found = findPackage(context, id);
                if (found == null) {
                    return;
                }
                found.setState(ThemePackage.State.DOWNLOADING);
                updateLive(found);
            }

            @Override
            public void onDownloadSuccess(String id, String path) {
                Logger.log("ThemeRepository", id + "onDownloadSuccess " + path);
                if (context == null) {
                    Logger.log("ThemeRepository", "context == null, return;");
                    return;
                }
                ThemePackage found = findPackage(context, id);
                if (found == null) {
                    return;
                }
                found.setState(ThemePackage.State.DOWNLOADED);
                updateLive(found);
                ThemeStatistics.logDownloadSuccess(found.getInfo().getId(), found.getInfo().getVersionCode());
            }

            @Override
            public void onDownloadFailed(String id, String error) {
                Logger.log("ThemeRepository", "onDownloadFailed " + id);
                if (context == null) {
                    Logger.log("ThemeRepository", "context == null, return;");
                    return;
                }
                ThemePackage found = findPackage(context, id);
                if (found == null) {
                    return;
                }
                // Setting DOWNLOADED first keeps refreshState from returning early on DOWNLOADING,
                // so it re-reads the folder; for example, an older installed copy ends as UPDATE
                // and no copy ends as UNDOWNLOAD.
                found.setState(ThemePackage.State.DOWNLOADED);
                found.refreshState(context);
                updateLive(found);
                ThemeStatistics.logDownloadFail(found.getInfo().getId(), found.getInfo().getVersionCode(), error);
                ToastUtils.showToast(R.string.fenix_theme_download_failed_toast);
            }
        });
    }

    /**
     * Linear search by id; returns null when no entry matches.
     */
    public ThemePackage findPackage(Context context, String id) {
        List<ThemePackage> list = getThemeList(context).getValue();
        for (int i = 0; i < list.size(); i++) {
            ThemePackage iter = list.get(i);
            if (iter.getInfo().getId().equals(id)) {
                return iter;
            }
        }
        return null;
    }

    /**
     * Only changes the in-memory flags and does not save the theme name, so a later refreshState
     * re-reads the saved name and can undo this.
     */
    public void selectTheme(Context context, String id) {
        Logger.log("ThemeRepository", "selectTheme " + id);
        List<ThemePackage> list = getThemeList(context).getValue();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getInfo().getId().equals(id)) {
                list.get(i).setSelected(true);
            } else {
                list.get(i).setSelected(false);
            }
        }
        // Setting the same list again is what notifies observers.
        getThemeList(context).setValue(list);
    }

    private boolean deleteIfUnavailable(Context context, ThemePackage pkg) {
        Logger.log("ThemeRepository", "deleteIfUnavailable " + pkg.getInfo().getId());
        if (pkg.getInfo() instanceof OfficialOrangeTheme) {
            return false;
        }
        // A theme still returned by ThemeHelper's update lookup stays listed.
        ThemeInfo online = ThemeHelper.getUpdateThemePackage(context, pkg.getInfo().getId(), false);
        if (online != null) {
            return false;
        }
        List<ThemePackage> list = getThemeList(context).getValue();
        if (list == null || list.size() == 0) {
            return false;
        }
        ThemePackage removable = null;
        for (ThemePackage iter : list) {
            if (TextUtils.equals(iter.getInfo().getId(), pkg.getInfo().getId())) {
                removable = iter;
                break;
            }
        }
        if (removable == null) {
            return false;
        }
        Logger.log("ThemeRepository", "set remove Only true");
        // Removes the list's own entry with this id, which need not be the same object as pkg.
        list.remove(removable);
        getThemeList(context).setValue(list);
        return true;
    }

    public void refreshSelected(Context context) {
        if (getSelectedLive().getValue() == null) {
            return;
        }
        ThemePackage selected = getSelectedLive().getValue();
        // A removed theme clears the selection; otherwise its state is re-read from disk and prefs
        // and republished.
        if (deleteIfUnavailable(context, selected)) {
            getSelectedLive().setValue(null);
        } else {
            selected.refreshState(context);
            getSelectedLive().setValue(selected);
        }

    }

    /**
     * Only the detail observer is notified; list observers see the change only when the list is
     * next set.
     */
    private void updateLive(ThemePackage packageEntity) {
        if (getSelectedLive().getValue() != null && getSelectedLive().getValue().getInfo().getId().equals(packageEntity.getInfo().getId())) {
            getSelectedLive().setValue(packageEntity);
        }
    }
}
