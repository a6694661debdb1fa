/*
 * Gives the live settings UI its region list and the selected region, the region stored in
 * AppSettings and the share link. The list is cached on first read. Selections and reads of the
 * selected region go through TwitchPrefs, using the application context each time.
 */
package com.briroro.recorder;

import android.content.Context;

import java.util.List;

public class StreamServerSettings {

    private List<String> servers;

    public List<String> getServers() {
        // Filled once from LiveResolutions.getResolutionOptions(true) and reused afterwards.
        if (servers == null) {
            servers = LiveResolutions.getResolutionOptions(true);
        }
        return servers;
    }

    /**
     * Reads the region from TwitchPrefs, while getRegion reads AppSettings, so the two values can
     * differ.
     */
    public String getSelectedServer() {
        Context context = FenixRecorderApplication.getAppContext();
        return TwitchPrefs.getInstance(context).getRegion();
    }

    public void selectServer(int position) {
        // Reads the cached list directly, so getServers must have run first, and position must
        // index into that list.
        String region = servers.get(position);

        Context context = FenixRecorderApplication.getAppContext();
        TwitchPrefs.getInstance(context).setRegion(region);
    }

    public String getRegion() {
        Context context = FenixRecorderApplication.getAppContext();
        return AppSettings.getInstance(context).getRegion();
    }

    public String getShareLink() {
        Context context = FenixRecorderApplication.getAppContext();

        return TwitchPrefs.getInstance(context).getShareLink();
    }
}
