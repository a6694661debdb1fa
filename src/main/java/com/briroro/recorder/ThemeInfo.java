/*
 * Describes one theme, either parsed from a JSON object or filled in by a built-in subclass
 * through the empty constructor and setters. The JSON constructor keeps the raw text in json and
 * sets loaded only when parsing finishes.
 */
package com.briroro.recorder;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeInfo  {
    String json;
    String id;
    String name;
    String icon;
    int versionCode;
    boolean isVip;
    String url;
    String[] thumbs;
    int size;
    int minSupportVersion;
    int backgroundColor;
    boolean loaded;

    public ThemeInfo() {
    }

    public ThemeInfo(JSONObject obj) {
        json = obj.toString();
        try {
            // The opt readers never throw: missing keys give an empty string, zero or false.
            id = obj.optString("id");
            name = obj.optString("name");
            icon = obj.optString("icon");
            versionCode = obj.optInt("versionCode");
            isVip = obj.optBoolean("isVip");
            url = obj.optString("url");
            size = obj.optInt("size");
            minSupportVersion = obj.optInt("minSupportVersion");
            try {
                // A missing key falls back to #cccccc; an empty or malformed value throws and is
                // replaced by the same gray.
                backgroundColor = Color.parseColor(obj.optString("backgroundColor", "#cccccc"));
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                backgroundColor = Color.parseColor("#cccccc");
            }
            // thumbs stays null when the array is missing or empty.
            JSONArray thumbsArray = obj.optJSONArray("thumbs");
            if (thumbsArray != null && thumbsArray.length() > 0) {
                thumbs = new String[thumbsArray.length()];
                for (int i = 0; i < thumbsArray.length(); i++) {
                    // This is the only call here that throws JSONException; on failure loaded
                    // stays false, while fields read earlier keep their values.
                    thumbs[i] = thumbsArray.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loaded = false;
            return;
        }
        loaded = true;
    }


    public int getVersionCode() {
        return versionCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isVip() {
        return isVip;
    }

    public String getUrl() {
        return url;
    }

    public String[] getThumbs() {
        return thumbs;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getMinSupportVersion() {
        return minSupportVersion;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
