/*
 * Builds the tag list for an uploaded video from the app's name resource. The name is resolved in
 * English and, when the interface language is Chinese, also in Simplified Chinese. Each name comes
 * from a context built from a copied configuration with its locale swapped, so the app's own
 * configuration is left alone.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.tencent.bugly.crashreport.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoTagHelper {
    private static String getEnglishAppName(Context context, Configuration configuration) {
        // Mutates the passed configuration. getVideoTags reuses the same copy, and the Chinese
        // lookup later overwrites this locale.
        configuration.setLocale(new Locale("en"));
        Context worldContext = context.createConfigurationContext(configuration);
        return worldContext.getText(R.string.app_name).toString();
    }

    private static String getChineseAppName(Context context, Configuration configuration) {
        configuration.setLocale(new Locale("zh", "cn"));
        Context worldContext = context.createConfigurationContext(configuration);
        return worldContext.getText(R.string.app_name).toString();
    }

    public static List<String> getVideoTags(Context context) {
        List<String> tags = new ArrayList<>();
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());


        String enAppName = getEnglishAppName(context, config);
        String zhAppName;
        String name = LanguageHelper.getCurrentLanguageName();
        // Both Chinese language names resolve through the zh-CN locale. The Chinese name goes
        // first, giving [zhName, enName]; any other language gives just [enName].
        if ("简体中文".equals(name) || "繁體中文".equals(name)) {
            zhAppName = getChineseAppName(context, config);
            Logger.debug("tu", "tags in video,zh:" + zhAppName);
            tags.add(zhAppName);
            tags.add(enAppName);
        } else {
            tags.add(enAppName);
        }
        Logger.debug("tu", "tags in video,en:" + enAppName);

        return tags;
    }
}
