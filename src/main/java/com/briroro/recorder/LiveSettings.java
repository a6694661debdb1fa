package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

public class LiveSettings extends PreferenceStore {
    private static volatile LiveSettings ourInstance = null;
    private Context context;

    /**
     * The first caller's context fixes the instance. Contexts passed later are ignored.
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
        Context applicationContext = context.getApplicationContext();
        // The application context is kept so the singleton does not hold an Activity. The given
        // context is used only when it has none.
        this.context = applicationContext != null ? applicationContext : context;
    }
    @Override
    protected SharedPreferences getPreferences(){
        return openPreferences(context, "sp_live", true);
    }

    public String getLiveRegion() {
        return getString("k_lr", LiveResolutions.getDefaultResolution());
    }

    public boolean isLiveNotifyAllowed() {
        return getBoolean("k_lnla", true);
    }

    public void setLiveScheduleNotify(boolean b) {
        putBoolean("k_lnsc", b);
    }

    public boolean isLiveScheduleNotify() {
        return getBoolean("k_lnsc", false);
    }

    public void setLiveRegion(String str) {
        putString("k_lr", str);
    }

    public void setPrivacyStatus(String privacyStatus) {
        putString("k_ps", privacyStatus);
    }

    public String getPrivacyStatus() {
        return getString("k_ps", "public");
    }

    public void setLiveNotifyLinkShown(boolean b) {
        putBoolean("k_lnsli", b);
    }

    public boolean isLiveNotifyLinkShown() {
        return getBoolean("k_lnsli", false);
    }

    public void setLiveNotifyAllowed(boolean b) {
        putBoolean("k_lnla", b);
    }

    public void setLiveStreamUrl(String str) {
        if (!TextUtils.isEmpty(str)) {
            // A channel id is stored as the full live-page URL. A null or empty id clears the
            // stored value.
            str = "https://www.youtube.com/channel/" + str + "/live";
            putString("k_lsl", str);
        } else {
            putString("k_lsl", (String) null);
        }
    }

    public String getLiveStreamUrl() {
        return getString("k_lsl", (String) null);
    }

    public void setLiveCheckInterval(long l) {
        putLong("k_lci", l);
    }

    public long getLiveCheckInterval() {
        return getLong("k_lci", 10L);
    }

    public void setLiveTimeEnabled(boolean b) {
        putBoolean("k_lte", b);
    }

    public void setLiveVideoInterval(long l) {
        putLong("k_lvi", l);
    }

    public long getLiveVideoInterval() {
        return getLong("k_lvi", 30L);
    }

    public void setLiveChatId(String str) {
        putString("k_lchi", str);
    }

    public String getLiveChatId() {
        return getString("k_lchi", (String) null);
    }

    public void setLiveVideoChatId(String str) {
        putString("k_lvchtid", str);
    }

    public void setLiveChatToken(String str) {
        putString("k_lcht", str);
    }

    public String getLiveChatToken() {
        return getString("k_lcht", (String) null);
    }

    public void setEnabledHistory(String url, boolean b) {
        // The flag is kept separately for each URL, with the URL as a key prefix.
        putBoolean(url + "_k_leht", b);
    }

    public boolean isEnabledHistory(String url) {
        return getBoolean(url + "_k_leht", false);
    }

    public void setGoogleAccountToken(String str) {
        putString("k_gat", str);
    }

    public String getGoogleAccountToken() {
        return getString("k_gat", (String) null);
    }

    public void setTokenExpiry(long l) {
        putLong("k_tet", l);
    }

    public long getTokenExpiry() {
        return getLong("k_tet", 3600L);
    }

    // Stored as an elapsed-realtime deadline in milliseconds
    public void setDeadline(long l) {
        // l is in seconds. For example, l = 3600 at elapsedRealtime 50,000 ms stores 3,650,000.
        // elapsedRealtime restarts at boot, so a stored deadline does not carry over a reboot.
        putLong("k_td", l * 1000 + SystemClock.elapsedRealtime());
    }

    public long getDeadline() {
        // The default 0 is never later than elapsedRealtime, so an unset deadline compares as
        // already passed.
        return getLong("k_td", 0L);
    }

    public void setAccountId(String str) {
        putString("k_ai", str);
    }

    public String getAccountId() {
        return getString("k_ai", (String) null);
    }

    public String getSelectedAccount() {
        return AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getSelectedAccount();
    }

    public String getLivePreset() {
        String region = getLiveRegion();
        String presetFromRegion;
        // With no stored preset, 1440p and 2160p default to "low" and every other resolution to
        // "ultraLow". A stored preset always wins.
        if ("1440p".equals(region) || "2160p".equals(region)) {
            presetFromRegion = "low";
        } else {
            presetFromRegion = "ultraLow";
        }
        return getString("k_lp", presetFromRegion);
    }

    public void setLivePreset(String str) {
        putString("k_lp", str);
    }

    public void setLiveStreamChatEnabled(boolean b) {
        putBoolean("k_lsce", b);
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

    public void setLiveEtEnrolled(boolean b) {
        putBoolean("k_letenr", b);
    }

    public boolean isLiveEtEnrolled() {
        return getBoolean("k_letenr", false);
    }

    public long getSyncInterval() {
        return getLong("k_si", 5L);
    }

    public void setSignInGuideEnabled(boolean b) {
        putBoolean("k_lgsge", b);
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
        // Client id and its token default to an empty string rather than null.
        return getString("k_clit", "");
    }

    public void setClientId(String token) {
        putString("k_clid", token);
    }

    public String getClientId() {
        return getString("k_clid", "");
    }

    public void setRetryEnabled(boolean b){
        putBoolean("k_irt", b);
    }
    public boolean isRetryEnabled(){
        return getBoolean("k_irt", false);

    }
    public void setAutoInitEnabled(boolean b){
        putBoolean("k_ayaeil", b);
    }
    public boolean isAutoInitEnabled(){
        return getBoolean("k_ayaeil", true);
    }

    public void setRecordGuardEnabled(boolean b) {
        putBoolean("k_srgrd", b);
    }

    public boolean isRecordGuardEnabled() {
        return getBoolean("k_srgrd", false);
    }

    public void setLiveCoverPreview(boolean b) {
        putBoolean("k_lcfp", b);
    }

    public boolean isLiveCoverPreview() {
        return getBoolean("k_lcfp", true);
    }
}
