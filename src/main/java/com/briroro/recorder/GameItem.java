/*
 * Plain holder pairing a game's name with its thumbnail URL; TwitchApi2 builds these from search
 * results.
 */
package com.briroro.recorder;

public class GameItem {
    public String gameName;
    public String thumbnailUrl;

    public GameItem(){
    }

    public GameItem(String name, String url) {
        gameName = name;
        thumbnailUrl = url;
    }
}
