/*
 * A lazily created singleton that stores live-streaming settings in the "sp_live" preferences
 * through PreferenceStore's typed get and put helpers. Each getter supplies its own default when
 * its key has never been written. Some values are derived on write or read: a channel id becomes a
 * stream address, seconds become an elapsed-realtime deadline, and the preset default follows the
 * stored region.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

public class LiveSettings extends PreferenceStore {
    /**
     * volatile is needed by the double-checked locking in getInstance, so that other threads see a
     * fully built instance.
     */
    private static volatile LiveSettings ourInstance = null;
    private Context context;

    /**
     * Only the first caller's context is used. Contexts passed on later calls are ignored.
     */
    public static LiveSettings getInstance(Context context) {
        if (ourInstance == null) {
            synchronized (LiveSettings.class) {
                if (ourInstance == null) {
                    ourInstance = new LiveSettings(context);
                }
            }
        }
        return ourInstance;
    }

    private LiveSettings(Context context) {
        // Keeping the application context stops the singleton from holding an activity. The passed
        // context is used only if no application context is available.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }
    @Override
    protected SharedPreferences getPreferences(){
        return openPreferences(context, "sp_live", true);
    }

    public String getLiveRegion() {
        // When no region has been stored, the default comes from LiveResolutions.
        return getString("k_lr", LiveResolutions.getDefaultResolution());
    }

    public boolean isLiveNotifyAllowed() {
        return getBoolean("k_lnla", true);
    }

    public void setLiveScheduleNotify(boolean scheduleNotify) {
        putBoolean("k_lnsc", scheduleNotify);
    }

    public boolean isLiveScheduleNotify() {
        return getBoolean("k_lnsc", false);
    }

    public void setLiveRegion(String region) {
        putString("k_lr", region);
    }

    public void setPrivacyStatus(String privacyStatus) {
        putString("k_ps", privacyStatus);
    }

    public String getPrivacyStatus() {
        return getString("k_ps", "public");
    }

    public void setLiveNotifyLinkShown(boolean shown) {
        putBoolean("k_lnsli", shown);
    }

    public boolean isLiveNotifyLinkShown() {
        return getBoolean("k_lnsli", false);
    }

    public void setLiveNotifyAllowed(boolean allowed) {
        putBoolean("k_lnla", allowed);
    }

    public void setLiveStreamUrl(String channelId) {
        // Stores the full live-page address built from the id, and getLiveStreamUrl returns that
        // address, not the id. A null or empty id stores null.
        if (!TextUtils.isEmpty(channelId)) {
            putString("k_lsl", "https://www.youtube.com/channel/" + channelId + "/live");
        } else {
            putString("k_lsl", (String) null);
        }
    }

    public String getLiveStreamUrl() {
        return getString("k_lsl", (String) null);
    }

    public void setLiveCheckInterval(long interval) {
        putLong("k_lci", interval);
    }

    public long getLiveCheckInterval() {
        return getLong("k_lci", 10L);
    }

    public void setLiveTimeEnabled(boolean enabled) {
        putBoolean("k_lte", enabled);
    }

    public void setLiveVideoInterval(long interval) {
        putLong("k_lvi", interval);
    }

    public long getLiveVideoInterval() {
        return getLong("k_lvi", 30L);
    }

    public void setLiveChatId(String chatId) {
        putString("k_lchi", chatId);
    }

    public String getLiveChatId() {
        return getString("k_lchi", (String) null);
    }

    public void setLiveVideoChatId(String videoChatId) {
        putString("k_lvchtid", videoChatId);
    }

    public void setLiveChatToken(String token) {
        putString("k_lcht", token);
    }

    public String getLiveChatToken() {
        return getString("k_lcht", (String) null);
    }

    public void setEnabledHistory(String url, boolean enabled) {
        // Each url gets its own key. For example, "abc" is stored under "abc_k_leht".
        putBoolean(url + "_k_leht", enabled);
    }

    public boolean isEnabledHistory(String url) {
        return getBoolean(url + "_k_leht", false);
    }

    public void setGoogleAccountToken(String token) {
        putString("k_gat", token);
    }

    public String getGoogleAccountToken() {
        return getString("k_gat", (String) null);
    }

    public void setTokenExpiry(long expiresIn) {
        putLong("k_tet", expiresIn);
    }

    public long getTokenExpiry() {
        // Returns 3600 until setTokenExpiry is called.
        return getLong("k_tet", 3600L);
    }

    // Stored as an elapsed-realtime deadline in milliseconds
    public void setDeadline(long seconds) {
        // In seconds. For example, 3600 at elapsedRealtime 50,000 ms stores 3,650,000.
        // elapsedRealtime restarts at boot, so a stored deadline does not carry over a reboot.
        putLong("k_td", seconds * 1000 + SystemClock.elapsedRealtime());
    }

    /**
     * Returns 0 when no deadline is stored. A stored value is only meaningful when compared with
     * SystemClock.elapsedRealtime() from the same boot.
     */
    public long getDeadline() {
        return getLong("k_td", 0L);
    }

    public void setAccountId(String accountId) {
        putString("k_ai", accountId);
    }

    public String getAccountId() {
        return getString("k_ai", (String) null);
    }

    public String getSelectedAccount() {
        // This value is not stored here; it is read from AppSettings.
        return AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getSelectedAccount();
    }

    public String getLivePreset() {
        String region = getLiveRegion();
        String presetFromRegion;
        // The default preset follows the region. "1440p" or "2160p" gives "low", and any other
        // value, including the LiveResolutions default, gives "ultraLow". A value saved with
        // setLivePreset overrides this.
        if ("1440p".equals(region) || "2160p".equals(region)) {
            presetFromRegion = "low";
        } else {
            presetFromRegion = "ultraLow";
        }
        return getString("k_lp", presetFromRegion);
    }

    public void setLivePreset(String preset) {
        putString("k_lp", preset);
    }

    public void setLiveStreamChatEnabled(boolean enabled) {
        putBoolean("k_lsce", enabled);
    }

    public boolean isLiveStreamChatEnabled() {
        return getBoolean("k_lsce", false);
    }

    public int getLiveSourceSelected() {
        return getInt("k_lgvs", 0);
    }

    public void setLiveSourceSelected(int id) {
        putInt("k_lgvs", id);
    }

    public void setLiveEtEnrolled(boolean enrolled) {
        putBoolean("k_letenr", enrolled);
    }

    public boolean isLiveEtEnrolled() {
        return getBoolean("k_letenr", false);
    }

    public long getSyncInterval() {
        return getLong("k_si", 5L);
    }

    public void setSignInGuideEnabled(boolean enabled) {
        putBoolean("k_lgsge", enabled);
    }

    public boolean isSignInGuideEnabled() {
        return getBoolean("k_lgsge", true);
    }

    public void setDefaultRecordBitrate(int bitrate){
        putInt("k_drb",bitrate);
    }

    public int getDefaultRecordBitrate(){
        return getInt("k_drb",0x1);
    }

    public void setClientIdToken(String token) {
        putString("k_clit", token);
    }

    public String getClientIdToken() {
        // Defaults to an empty string rather than null, unlike the other token getters.
        return getString("k_clit", "");
    }

    public void setClientId(String clientId) {
        putString("k_clid", clientId);
    }

    public String getClientId() {
        return getString("k_clid", "");
    }

    public void setRetryEnabled(boolean enabled){
        putBoolean("k_irt", enabled);
    }
    public boolean isRetryEnabled(){
        return getBoolean("k_irt", false);

    }
    public void setAutoInitEnabled(boolean enabled){
        putBoolean("k_ayaeil", enabled);
    }
    public boolean isAutoInitEnabled(){
        return getBoolean("k_ayaeil", true);
    }

    public void setRecordGuardEnabled(boolean enabled) {
        putBoolean("k_srgrd", enabled);
    }

    public boolean isRecordGuardEnabled() {
        return getBoolean("k_srgrd", false);
    }

    public void setLiveCoverPreview(boolean preview) {
        putBoolean("k_lcfp", preview);
    }

    public boolean isLiveCoverPreview() {
        return getBoolean("k_lcfp", true);
    }
}
