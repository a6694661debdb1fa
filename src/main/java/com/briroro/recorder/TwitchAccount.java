/*
 * Holds the signed-in Twitch identity and its access token in memory, and supplies the
 * authorization header through the BaseAuthorizer contract. All fields are plain get/set pairs
 * except the token, which can be written but is only read back through getAuthHeader.
 */
package com.briroro.recorder;

public class TwitchAccount extends BaseAuthorizer {

    private String accessToken;

    private String login;
    private String id;
    private String displayName;
    private String name;
    private String streamTitle;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String getAuthHeader() {
        // The header is the scheme "OAuth", a space, then the token; a null token gives "OAuth
        // null" through string concatenation.
        return "OAuth " +  accessToken;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public void setStreamTitle(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
