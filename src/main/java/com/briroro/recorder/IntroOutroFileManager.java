/*
 * Keeps a local cache of intro and outro template files and reports which ones are already on
 * disk. initIntroOutro hands two jobs to ThreadUtils.runAsync, one for intros and one for outros.
 * Each job loads the template list and checks the horizontal and vertical folders of every
 * template separately. It starts a download for each orientation whose file is absent. A file
 * counts as present when scanning the directories the storage helper lists for a folder finds it,
 * keyed by base name, so a file saved as name plus the suffix is later found under that name. The
 * single instance is created lazily behind a class lock.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntroOutroFileManager {
    private static final String TAG = "IntroOutroFileManager";
    private static final String DEFAULT_INTRO_VIDEO_PATH_H = "/IntroOutro/Intro/Horizontal";
    private static final String DEFAULT_INTRO_VIDEO_PATH_V = "/IntroOutro/Intro/Vertical";
    private static final String DEFAULT_OUTRO_VIDEO_PATH_H = "/IntroOutro/Outro/Horizontal";
    private static final String DEFAULT_OUTRO_VIDEO_PATH_V = "/IntroOutro/Outro/Vertical";
    /**
     * Appended to each downloaded file name. Scanning strips everything from the last dot, so
     * "intro1.recorder" is found again under the key "intro1".
     */
    private static final String RECORDER_SUFFIX = ".recorder";

    private static IntroOutroFileManager instance;

    /**
     * The second null check inside the lock stops a second construction when two threads pass the
     * first check together.
     */
    public static IntroOutroFileManager getInstance() {
        if (null == instance) {
            synchronized (IntroOutroFileManager.class) {
                if (null == instance) {
                    instance = new IntroOutroFileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Both jobs are handed off and nothing is returned, so callers get no signal of when the lists
     * are loaded or the downloads end.
     */
    public void initIntroOutro(final Context context) {
        downloadIntros(context);
        downloadOutros(context);
    }

    /**
     * Maps template base name to absolute file path for each file in the directories the storage
     * helper lists for the given folder. An empty map means nothing is cached there.
     */
    public Map<String, String> getLocalTemplates(String type) {
        List<String> templateDirs = StoragePaths.STORAGE.listDirs(type);
        return scanTemplateFiles(templateDirs);
    }

    private void downloadIntros(final Context context) {
        ThreadUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                List<IntroOutroTemplate> templates = IntroOutroTemplateLoader.loadIntroTemplates(context);
                // A null list from the loader skips all downloads for this run.
                if (null != templates) {
                    for (IntroOutroTemplate template : templates) {
                        // Each orientation is checked and fetched on its own, so a template that
                        // lacks only its vertical file gets only that one download.
                        if (!hasLocalTemplate(template.templateName, DEFAULT_INTRO_VIDEO_PATH_H)) {
                            // The target is the orientation's directory, then the template name,
                            // then the suffix. That is the same shape scanTemplateFiles reads
                            // back.
                            String cacheFile = getTemplateDir(DEFAULT_INTRO_VIDEO_PATH_H) + File.separator + template.templateName + RECORDER_SUFFIX;
                            createDownloadTask(cacheFile, template.hTemplatePath).start();
                        }
                        if (!hasLocalTemplate(template.templateName, DEFAULT_INTRO_VIDEO_PATH_V)) {
                            String cacheFile = getTemplateDir(DEFAULT_INTRO_VIDEO_PATH_V) + File.separator + template.templateName + RECORDER_SUFFIX;
                            createDownloadTask(cacheFile, template.vTemplatePath).start();
                        }
                    }
                }
            }
        });
    }

    private void downloadOutros(final Context context) {
        ThreadUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                // Same flow as the intro job, using the outro loader and the outro folders.
                List<IntroOutroTemplate> templates = IntroOutroTemplateLoader.loadOutroTemplates(context);
                if (null != templates) {
                    for (IntroOutroTemplate template : templates) {
                        if (!hasLocalTemplate(template.templateName, DEFAULT_OUTRO_VIDEO_PATH_H)) {
                            String cacheFile = getTemplateDir(DEFAULT_OUTRO_VIDEO_PATH_H) + File.separator + template.templateName + RECORDER_SUFFIX;
                            createDownloadTask(cacheFile, template.hTemplatePath).start();
                        }
                        if (!hasLocalTemplate(template.templateName, DEFAULT_OUTRO_VIDEO_PATH_V)) {
                            String cacheFile = getTemplateDir(DEFAULT_OUTRO_VIDEO_PATH_V) + File.separator + template.templateName + RECORDER_SUFFIX;
                            createDownloadTask(cacheFile, template.vTemplatePath).start();
                        }
                    }
                }
            }
        });
    }

    /**
     * Rescans the folder's directories on every call, so each check in the download loops reads
     * the disk again.
     */
    private boolean hasLocalTemplate(String templateName, String path) {
        Map<String, String> localTemplates = getLocalTemplates(path);
        return localTemplates.containsKey(templateName);
    }

    /**
     * Only plain files directly inside each directory count, and subfolders are not entered. Null
     * or empty entries are skipped, and a directory whose listFiles gives null adds nothing. When
     * two files share a base name, the one scanned last replaces the earlier path.
     */
    public Map<String, String> scanTemplateFiles(List<String> dirs) {
        Map<String, String> templateNameToProjectFiles = new HashMap<>();
        for (String dir : dirs) {
            if (!TextUtils.isEmpty(dir)) {
                File projectDir = new File(dir);
                File[] listFiles = projectDir.listFiles();
                if (null != listFiles) {
                    for (File file : listFiles) {
                        if (!file.isDirectory()) {
                            String templateFilePath = file.getAbsolutePath();
                            String templateName = getFileBaseName(templateFilePath);
                            if (null != templateName) {
                                templateNameToProjectFiles.put(templateName, templateFilePath);
                            }
                        }
                    }
                }
            }
        }
        return templateNameToProjectFiles;
    }

    /**
     * Takes the text between the last slash and the last dot, so "/x/Intro/a.recorder" gives "a".
     * If there is no dot, or the only dot comes before the last slash as in "/x.y/a", the end
     * index falls before the start. substring then throws and null is returned, so such files are
     * left out of the scan.
     */
    private String getFileBaseName(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int startIndex = path.lastIndexOf("/");
        int endIndex = path.lastIndexOf(".");
        try {
            String name = path.substring(startIndex + 1, endIndex);
            return name;
        } catch (IndexOutOfBoundsException ignored) {
        }
        return null;
    }

    private String getTemplateDir(String path) {
        return StoragePaths.STORAGE.dirFor(path);
    }

    /**
     * The callback only logs success, failure and cancel. Start and progress are ignored, and no
     * retry or cleanup happens here.
     */
    private DownloadRequest createDownloadTask(String cacheFile, String transferUrl) {
        return new DownloadRequest(transferUrl, cacheFile, new DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(String path) {
                Logger.d(TAG, "onDownloadSuccess:" + path);
            }

            @Override
            public void onFail(String hint) {
                Logger.d(TAG, "onDownloadFailed:" + hint);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "onDownloadCancel");
            }
        });
    }
}
