/*
 * Holds the id, avatar URL and display name of a streaming account, as the login repository fills
 * them in. Of the three, only the avatar URL can be read back.
 */
package com.briroro.recorder;

public class AccountInfo {
    private String accountId;
    private String avatarUrl;
    private String displayName;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
