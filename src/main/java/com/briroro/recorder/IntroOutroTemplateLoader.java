package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the intro (pipe 1) and outro (pipe 2) templates the maker's remote config hands out: a
 * JSON array of templates. Null when the pipe holds nothing readable.
 */
public class IntroOutroTemplateLoader {
    public static List<IntroOutroTemplate> loadIntroTemplates(Context context) {
        return parse(PipeManager.getInstance(context).getPipeValue(1));
    }

    public static List<IntroOutroTemplate> loadOutroTemplates(Context context) {
        return parse(PipeManager.getInstance(context).getPipeValue(2));
    }

    static List<IntroOutroTemplate> parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            IntroOutroTemplate[] templates = new Gson().fromJson(json, IntroOutroTemplate[].class);
            return templates != null ? new ArrayList<>(Arrays.asList(templates)) : null;
        } catch (RuntimeException e) {
            Logger.d("IntroOutroTemplateLoader", "bad templates: " + e);
            return null;
        }
    }
}
