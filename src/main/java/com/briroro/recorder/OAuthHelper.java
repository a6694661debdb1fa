/*
 * Saves the Twitch OAuth token in TwitchPrefs and reads it back. It prefixes the token with "OAuth
 * " to form the authorization header that AccountLoginRepository sends when it fetches the Twitch
 * profile.
 */
package com.briroro.recorder;

/**
 * OAuth helper
 */
public class OAuthHelper {

    /**
     * Get OAuth authorization header
     */
    public static String getAuthorizationHeader() {
        return "OAuth " + getToken();
    }

    /**
     * Save twitch OAuth token
     */
    public static void saveToken(String token) {
        TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).setCcsToken(token);
    }

    public static String getToken() {
        return TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).getCcsToken();
    }

}
