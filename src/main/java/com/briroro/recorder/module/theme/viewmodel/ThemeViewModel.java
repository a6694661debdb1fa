package com.briroro.recorder.module.theme.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import com.briroro.recorder.ThemePackage;
import com.briroro.recorder.ThemeRepository;

import java.util.List;

/**
 * The theme screens' view of ThemeRepository: the whole list and one theme by id.
 */
public class ThemeViewModel extends ViewModel {

    public LiveData<List<ThemePackage>> getThemeList(Context context) {
        return ThemeRepository.getInstance().getThemeList(context);
    }

    public LiveData<ThemePackage> getTheme(Context context, String themeId) {
        return ThemeRepository.getInstance().getThemePackage(context, themeId);
    }
}
