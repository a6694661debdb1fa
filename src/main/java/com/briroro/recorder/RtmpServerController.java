/*
 * Exposes live resolution options under server-style method names, storing the chosen option in
 * RtmpPreferences, and forwards URL reads and server saves to an RtmpServerSettings.
 */
package com.briroro.recorder;

import java.util.List;

public class RtmpServerController {
	private RtmpServerSettings manager = new RtmpServerSettings();
	private List<String> cachedNames;
	public List<String> getNames() {
		if (cachedNames == null) {
			cachedNames = LiveResolutions.getResolutionOptions(true);
		}
		return cachedNames;
	}
	public String getCurrentServerName() {
		RtmpPreferences preferences = RtmpPreferences.getInstance(
				FenixRecorderApplication.getAppContext());
		return preferences.getLiveResolution();
	}
	/**
	 * getNames must have run first, since cachedNames is filled only there, and pos must lie
	 * within that list.
	 */
	public void selectServer(int pos) {
		String serverName = cachedNames.get(pos);
		RtmpPreferences preferences = RtmpPreferences.getInstance(
				FenixRecorderApplication.getAppContext());
		preferences.setLiveResolution(serverName);
	}
	public String getServerUrl() {
		if (manager != null) {
			return manager.getServerUrl();
		}
		return "";
	}
	public void saveServer(RtmpServer server) {
		manager.applyServer(server);
	}
}
