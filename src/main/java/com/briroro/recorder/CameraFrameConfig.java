/*
 * Keeps camera-frame settings in the "frame_config" preference file through one shared instance:
 * the selected frame as a single JSON string, a flag for the new-item red dot, and a set of new
 * frame ids. getCurrentFrame rebuilds a frame from the keys that saveCurrentFrame writes.
 * imageResId, imagePath, loading, selected and listener are not stored and come back at their
 * defaults.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraFrameConfig extends PreferenceStore {
    private static volatile CameraFrameConfig instance;
    private Context context;

    /**
     * Uses double-checked locking on a volatile field. Only the first caller's context is kept;
     * contexts passed later are ignored.
     */
    public static CameraFrameConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (CameraFrameConfig.class) {
                if (instance == null) {
                    instance = new CameraFrameConfig(context);
                }
            }
        }
        return instance;
    }

    private CameraFrameConfig(Context context) {
        this.context = context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return obtainPreferences(context, "frame_config",false);
    }

    public void saveCurrentFrame(CameraFrame frame) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a frame saved with a null id is
            // read back as null because getString then throws.
            json.put("frame_id", frame.id);
            json.put("frame_url", frame.url);
            json.put("is_premium", frame.premium);
            json.put("frame_type", frame.frameType);
            json.put("frame_shape", frame.shape);
            json.put("frame_color", frame.color);
            json.put("padding_top", frame.paddingTop);
            json.put("padding_start", frame.paddingStart);
            json.put("padding_end", frame.paddingEnd);
            json.put("padding_bottom", frame.paddingBottom);

            putString("sp_frame_cur_selected", json.toString());
            Logger.debug("CameraFrameConfig", "saveCurrentSelectedFrame: "+json.toString());
        } catch (JSONException e) {
            Logger.error("CameraFrameConfig", "saveCurrentSelectedFrame: ",e);
        }
    }

    public CameraFrame getCurrentFrame() {
        try {
            String jsonStr = getString("sp_frame_cur_selected","");
            // If nothing has been saved yet, or the stored string is empty, the result is null
            // rather than a default frame.
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            CameraFrame frame = new CameraFrame();
            JSONObject json = new JSONObject(jsonStr);
            // Any missing key or wrong type throws JSONException, which the catch turns into a
            // null result.
            frame.id = json.getString("frame_id");
            frame.url = json.getString("frame_url");
            frame.premium = json.getBoolean("is_premium");
            frame.frameType = json.getInt("frame_type");
            frame.shape = json.getInt("frame_shape");
            frame.color = json.getInt("frame_color");
            frame.paddingTop = (float) json.getDouble("padding_top");
            frame.paddingStart = (float) json.getDouble("padding_start");
            frame.paddingEnd = (float) json.getDouble("padding_end");
            frame.paddingBottom = (float) json.getDouble("padding_bottom");
            return frame;
        } catch (JSONException e) {
            Logger.error("CameraFrameConfig", "saveCurrentSelectedFrame: ",e);
            return null;
        }
    }

    public boolean isNewRedDotShown() {
        // Defaults to true until setNewRedDotShown stores a value.
        return getBoolean("sp_frame_new_red_dot_show", true);
    }

    public void setNewRedDotShown(boolean show) {
        putBoolean("sp_frame_new_red_dot_show", show);
    }

    public void setNewFrameSet(Set<String> set) {
        putStringSet("sp_frame_new_set", set);
    }

    public Set<String> getNewFrameSet() {
        // Returns null when no set was ever saved.
        return getStringSet("sp_frame_new_set", null);
    }
}
