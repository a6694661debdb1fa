/*
 * Gson model of a game list with no status envelope; each entry has a name and box art whose
 * "medium" key is read into mediumUrl.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GameListResponse {

    public static class GameBoxArt {
        @SerializedName("medium")
        public String mediumUrl;
    }

    public static class GameEntry {
        @SerializedName("box")
        public GameBoxArt box;
        @SerializedName("name")
        public String name;
    }

    @SerializedName("games")
    public List<GameEntry> games;
}
