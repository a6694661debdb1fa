/*
 * Ties a fixed set of pipe ids to GdprReporter and keeps the values reported for them in the
 * sp_pipe preferences, one entry per id. registerAll must run before values can arrive; every
 * registration shares one listener that writes the id and value into PipeStore. getPipeValue later
 * maps a small index to an id and reads the stored string back. AppConfig.debugMode chooses
 * between two id sets, and the flag must be the same at registration and at lookup for the ids to
 * line up.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class PipeConfig {
    /**
     * One listener is shared by every pipe. It looks up the store through the application context
     * on each call, so it captures no context.
     */
    private static GdprReporter.PipeListener pipeListener = (id, value) -> storeValue(id, value);

    public static void registerAll() {
        // debugMode false selects the first id of each pair.
        boolean formal = !AppConfig.debugMode;
        GdprReporter.registerPipe(formal ?"5d678ddae4b0469c8367345d":"5d9ee486e4b01e7351118154", pipeListener);
        GdprReporter.registerPipe(formal ?"5d678e6fe4b0469c8367345e":"5d9ee516e4b01e7351118155", pipeListener);
        GdprReporter.registerPipe(formal ?"5d678ed4e4b0469c8367345f":"5d9ee53fe4b01e7351118156", pipeListener);
        GdprReporter.registerPipe(formal ?"5d678f09e4b0469c83673460":"5d9ee6a2e4b01e735111815a", pipeListener);
        GdprReporter.registerPipe(formal ?"5d678f42e4b0469c83673461":"5d9ee569e4b01e7351118157", pipeListener);
        GdprReporter.registerPipe(formal ?"5d67904ce4b0469c83673464":"5d9ee645e4b01e7351118158", pipeListener);
        GdprReporter.registerPipe(formal ?"5d678f7ae4b0469c83673462":"5d9ee66ae4b01e7351118159", pipeListener);
        GdprReporter.registerPipe("", pipeListener);
        GdprReporter.registerPipe(formal ?"5d678fa3e4b0469c83673463":"5d9ee6c8e4b01e735111815b", pipeListener);
    }

    /**
     * Overwrites any earlier value stored for the same id.
     */
    private static void storeValue(String id, String value) {
        PipeStore.getInstance(FenixRecorderApplication.getAppContext()).putString(id, value);
    }

    /**
     * Indexes 1 to 9 select an id, and any other index returns null without touching the store. An
     * id with nothing stored yet gives an empty string.
     */
    public static String getPipeValue(int index) {
        String pipeId;
        boolean formal = !AppConfig.debugMode;
        switch (index) {
            case 1:
                pipeId = formal ?"5d678ddae4b0469c8367345d":"5d9ee486e4b01e7351118154";
                break;
            case 2:
                pipeId = formal ?"5d678e6fe4b0469c8367345e":"5d9ee516e4b01e7351118155";
                break;
            case 3:
                pipeId = formal ?"5d678ed4e4b0469c8367345f":"5d9ee53fe4b01e7351118156";
                break;
            case 4:
                pipeId = formal ?"5d678f09e4b0469c83673460":"5d9ee6a2e4b01e735111815a";
                break;
            case 5:
                pipeId = formal ?"5d678f42e4b0469c83673461":"5d9ee569e4b01e7351118157";
                break;
            case 6:
                pipeId = formal ?"5d67904ce4b0469c83673464":"5d9ee645e4b01e7351118158";
                break;
            case 7:
                pipeId = formal ?"5d678f7ae4b0469c83673462":"5d9ee66ae4b01e7351118159";
                break;
            case 8:
                pipeId = formal ?"5d678fa3e4b0469c83673463":"5d9ee6c8e4b01e735111815b";
                break;
            case 9:
                pipeId = "";
                break;
            default:
                return null;
        }
        return PipeStore.getInstance(FenixRecorderApplication.getAppContext()).getString(pipeId);
    }

    /**
     * Preferences file sp_pipe, keyed by pipe id, with plain string values saved through
     * BasePreferences.
     */
    static class PipeStore extends BasePreferences {
        private static volatile PipeStore sInstance;
        private Context appContext;

        @Override
        protected SharedPreferences getPreferences() {
            return openPreferences(this.appContext, "sp_pipe", true);
        }

        private PipeStore(Context context) {
            Context applicationContext = context.getApplicationContext();
            this.appContext = applicationContext != null ? applicationContext : context;
        }

        /**
         * Created once; the first caller's context fixes which context the instance keeps.
         */
        public static PipeStore getInstance(Context context) {
            if (sInstance == null) {
                synchronized (FeatureSwitch.StoreLock.class) {
                    if (sInstance == null) {
                        sInstance = new PipeStore(context);
                    }
                }
            }
            return sInstance;
        }

        public void putString(String pipeId, String value) {
            saveString(pipeId, value);
        }

        public String getString(String pipeId) {
            // Returns an empty string, not null, when the id has no entry.
            return getString(pipeId, "");
        }
    }
}
