package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GameListResponse {

    public static class GameBoxArt {
        @SerializedName(a = "medium")
        public String mediumUrl;
    }

    /**
     * box is null when its key is absent, so check it before reading mediumUrl.
     */
    public static class GameEntry {
        @SerializedName(a = "box")
        public GameBoxArt box;
        @SerializedName(a = "name")
        public String name;
    }

    @SerializedName(a = "games")
    public List<GameEntry> games;
}
