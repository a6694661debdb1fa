/*
 * Parses theme descriptions from JSON and finds theme packages on disk under ThemeStorage's theme
 * directory, where each theme id has a folder of <version>.THEME files. Local lookups pick the
 * highest-version file, read it as JSON and check it against its folder. getUpdateThemePackage
 * compares the listed entry for an id with the installed app and the stored theme version to
 * decide whether an update is offered.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeHelper {

    public static ArrayList<ThemeInfo> parseThemeList(String themeJsonArray) {
        ArrayList<ThemeInfo> resultList = new ArrayList<>();

        // Empty or unparsable input gives an empty list, never null; entries that are not objects
        // are skipped, and only themes reporting isLoaded are kept.
        if (TextUtils.isEmpty(themeJsonArray)) {
            return resultList;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(themeJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return resultList;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject data;
            try {
                data = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            ThemeInfo theme = new ThemeInfo(data);
            if (theme.isLoaded()) {
                resultList.add(theme);
            }
        }

        return resultList;
    }

    public static List<ThemeInfo> listLocalThemes(Context context) {
        File root = new File(ThemeStorage.getThemeDir(context));
        File[] themesId = root.listFiles();
        // Returns null rather than an empty list when the theme directory is missing or empty.
        if (themesId == null || themesId.length <= 0) {
            return null;
        }
        List<ThemeInfo> themeList = new ArrayList<>();
        for (File cfg : themesId) {
            if (cfg.isDirectory()) {
                // The text after the last '/' is the folder name, which is used as the theme id.
                ThemeInfo theme = loadLocalTheme(context, cfg.getAbsolutePath().substring(cfg.getAbsolutePath().lastIndexOf('/') + 1, cfg.getAbsolutePath().length()));
                if (theme != null) {
                    themeList.add(theme);
                }
            }
        }
        return themeList;
    }

    public static ThemeInfo getUpdateThemePackage(Context context, String localThemeId, boolean isNeedCheckVersion) {
        // The local version is a single value stored in ThemePrefs, not one read for each id.
        int localVersionCode = ThemePrefs.getInstance(context).getThemeVersion();

        String pipe = PipeManager.getInstance(context).getPipeValue(9);
        Logger.log("ThemeHelper", "datapipe for theme -> \n" + pipe);
        ArrayList<ThemeInfo> themes = ThemeHelper.parseThemeList(pipe);
        if (themes == null || themes.size() == 0) {
            Logger.log("ThemeHelper", "getUpdateThemePackage->数据通道未拉取到有效数据");
            return null;
        }

        ThemeInfo online = null;
        for (ThemeInfo theme : themes) {
            // With duplicate ids, the last matching entry wins.
            if (theme.getId().equals(localThemeId)) {
                online = theme;
            }
        }
        // Rejected when the id is no longer listed or its minimum supported version is above the
        // installed app's version code.
        if (online == null || online.getMinSupportVersion() > PackageUtils.getVersionCode(context)) {
            Logger.log("ThemeHelper", "getUpdateThemePackage->当前主题已下架或者无更新或者最新版本当前主程序不支持");
            return null;
        }
        // The version check is optional; for example, online 4 against stored 4 returns null, and
        // online 5 is returned.
        if (isNeedCheckVersion && online.getVersionCode() <= localVersionCode) {
            Logger.log("ThemeHelper", "getUpdateThemePackage->当前主题无更新");
            return null;
        }

        return online;
    }

    public static class ThemeFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File file, String s) {
            if (!s.endsWith(".THEME")) {
                return false;
            }
            // Accepts only names ending in .THEME whose prefix parses to a non-negative number,
            // such as 3.THEME but not abc.THEME.
            return ThemeHelper.parseVersion(s) > -1;
        }
    }

    /**
     * Takes the text between the last '/' (if there is one) and the last '.', so
     * themes/blue/7.THEME gives 7; non-numeric text gives -1.
     */
    public static int parseVersion(String name) {
        try {
            if (name.lastIndexOf('/') < 0) {
                return Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
            } else {
                return Integer.parseInt(name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.')));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int getLatestVersion(Context context, String id) {
        int latestVersion = 0;
        File file = new File(ThemeStorage.getThemeDir(context) + File.separator + id);
        String[] cfgNames = file.list(new ThemeFileFilter());
        // 0 means no valid version file; a folder holding only 0.THEME also gives 0, because only
        // larger versions replace the start value.
        if (cfgNames == null || cfgNames.length == 0) {
            return 0;
        }
        for (String cfgName : cfgNames) {
            if (parseVersion(cfgName) > latestVersion) {
                latestVersion = parseVersion(cfgName);
            }
        }

        return latestVersion;
    }

    public static ThemeInfo loadLocalTheme(Context context, String id) {
        String downloadThemePath = ThemeStorage.getThemeDir(context) + File.separator + id;
        File file = new File(downloadThemePath);
        String[] cfgNames = file.list(new ThemeFileFilter());
        if (cfgNames == null || cfgNames.length == 0) {
            return null;
        }
        int latestVersion = 0;
        String cfgName = null;
        // Keeps the highest version above 0, so 2.THEME and 5.THEME select 5.THEME, while a lone
        // 0.THEME selects nothing and returns null.
        for (String name : cfgNames) {
            if (parseVersion(name) > latestVersion) {
                latestVersion = parseVersion(name);
                cfgName = name;
            }
        }
        if (cfgName == null) {
            return null;
        }
        String path = downloadThemePath + File.separator + cfgName;
        try {
            String josnStr = ThemeStorage.readFile(path);
            JSONObject themeObject = new JSONObject(josnStr);
            Logger.log("ThemeHelper", "find local theme: " + cfgName);
            Logger.log("ThemeHelper", "theme json : " + josnStr);

            ThemeInfo theme = new ThemeInfo(themeObject);
            if (theme.isLoaded()) {
                // A loaded theme whose id differs from its folder name, or whose versionCode
                // differs from the file's version number, causes the theme folder to be passed to
                // FileUtils.delete and null to be returned.
                if (!theme.getId().equals(id)) {
                    FileUtils.delete(file);
                    return null;
                }
                if (theme.getVersionCode() != latestVersion) {
                    FileUtils.delete(file);
                    return null;
                }
                return theme;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
