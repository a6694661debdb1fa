package com.briroro.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the scene-guide pipe of the remote config: the two polling switches and the apps that
 * get a scene guide, e.g. {"usage":true,"adv_usage":false,"apps":[{"pkg":"com.game",
 * "className":"com.game.Main","type":"game"}]}. The switches go to AppSettings, the apps replace
 * the rows SceneGuideDao looks types up in. Null or malformed data changes nothing.
 */
public class SceneConfig {

    public static void parse(String data) {
        if (data == null) {
            return;
        }
        Context context = FenixRecorderApplication.getAppContext();
        try {
            JSONObject config = new JSONObject(data);
            AppSettings settings = AppSettings.getInstance(context);
            if (config.has("usage")) {
                settings.putBoolean("usage_check", config.getBoolean("usage"));
            }
            if (config.has("adv_usage")) {
                settings.putBoolean("advanced_check", config.getBoolean("adv_usage"));
            }
            JSONArray apps = config.optJSONArray("apps");
            if (apps != null) {
                saveApps(context, apps);
            }
        } catch (JSONException e) {
            Logger.w("SceneConfig", "bad scene config: " + e.getMessage());
        }
    }

    /** Holds SceneGuideDao's lock, so the scene list is never written while the guide reads (or creates) scene.db. */
    private static void saveApps(Context context, JSONArray apps) throws JSONException {
        synchronized (SceneGuideDao.class) {
            saveAppsLocked(context, apps);
        }
    }

    private static void saveAppsLocked(Context context, JSONArray apps) throws JSONException {
        SQLiteDatabase db = new SceneGuideDao.SceneGuideDbHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("sceneGuide", null, null);
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("pkg", app.optString("pkg"));
                values.put("className", app.optString("className"));
                values.put("type", app.optString("type"));
                db.insert("sceneGuide", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
