/*
 * Copies remote feature switches from a JSON string into the app's settings singletons. A
 * "youtube" object switches YouTube on or off and sets its live timing options, and a "twitch"
 * object switches Twitch on or off and sets its chat check interval. Each block runs only when its
 * object is present, and a null string changes nothing.
 */
package com.briroro.recorder;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionSwitchParser {

    public  static void parseFunctionSwitch(String data) {
        Context context = FenixRecorderApplication.getAppContext();
        if (data != null) {
            try {
                // Only this constructor can throw JSONException, because the opt calls return
                // defaults instead of throwing. Malformed text is logged and no setting is
                // changed.
                JSONObject s = new JSONObject(data);
                JSONObject y = s.optJSONObject("youtube");
                if (y != null) {
                    // optBoolean gives false when "enable" is missing, so an object without that
                    // key turns the platform off.
                    boolean youtube = y.optBoolean("enable");
                    Logger.info("fse", "youtubeEnabled:" + youtube);
                    AppSettings.getInstance(context).setYoutubeEnabled(youtube);
                    boolean youtubeTag = s.optBoolean("tagEnable");
                    Logger.info("fse", "youtubeTagEnabled:" + youtubeTag);
                    LiveSettings.getInstance(context).setLiveTimeEnabled(youtubeTag);

                    int youtubeChat = s.optInt("chatMinInterval");
                    Logger.info("fse", "youtubeChatInterval:" + youtubeChat);
                    // optInt gives 0 for a missing or non-numeric value, so this guard keeps the
                    // stored interval unless a positive number arrives; for example 0 or -5 leave
                    // it unchanged, while 30 stores 30.
                    if (youtubeChat > 0) {
                        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveCheckInterval(youtubeChat);
                    }

                    int youtubeViews = s.optInt("viewsMinInterval");
                    Logger.info("fse", "youtubeViewsInterval:" + youtubeViews);
                    if (youtubeViews > 0) {
                        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveVideoInterval(youtubeViews);
                    }
                }


                JSONObject t = s.optJSONObject("twitch");
                if (t != null) {
                    boolean twitch = t.optBoolean("enable");
                    Logger.info("fse", "twitchEnabled:" + twitch);
                    AppSettings.getInstance(context).setTwitchEnabled(twitch);

                    int twitchChat = s.optInt("chatMinInterval");
                    if (twitchChat > 0) {
                        TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).setCheckInterval(twitchChat);
                    }
                }
            } catch (JSONException e) {
                Logger.info("fse", "function switch from data pipe failed:");
            }
        }

    }
}
