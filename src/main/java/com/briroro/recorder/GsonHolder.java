package com.briroro.recorder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHolder {
    private static Gson gson;

    public static Gson getGson() {
        // Created on first call and then reused.
        if (gson == null) {  //lazy loading
            gson = new GsonBuilder().create();
        }
        return gson;
    }
}
