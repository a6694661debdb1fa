/*
 * Holds live-streaming tool settings in the "sp_live_tools" preferences store through one shared
 * instance: donation amounts, account data, overlay positions, goals and notification switches.
 * Overlay positions are stored as four floats per key prefix (_l, _t, _r, _b). Reads fall back
 * first to older two-float point keys (_x, _y) and then to defaults built from screen size and
 * dimension resources. Those defaults are fractions of the screen, with -1 marking an unset side.
 * Some boolean setters also push a derived value to a global flag (DonationModeFlag,
 * AdvancedFeatureGate, LiveNotificationFlag), so the flags change only when those setters run.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Range;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.Arrays;
import java.util.List;

/**
 * Settings of live tools.
 */
public class LiveToolsSettings extends BasePreferences {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile LiveToolsSettings sInstance;

    // Keys removed by resetLiveSettings()
    private static final List<String> sKeys = Arrays.asList(
            "key_ssudb",
            "k_rdlu",
            "k_min_donation_amount_cent",
            "k_min_donation_amount",
            "k_pea",
            "key_channel_id",
            "key_open_id",
            "key_vip_email",
            "key_vip_notes",
            "key_vip_fb_account",
            "key_live_embed",
            "k_tgv"
    );

    /**
     * The application context when one exists, so the shared instance does not hold on to an
     * activity.
     */
    protected Context mContext;

    @Override
    protected SharedPreferences getPreferences() {
        return getSharedPreferences(mContext, "sp_live_tools", true);
    }

    protected LiveToolsSettings(Context context) {
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
    }

    /**
     * Only the context from the first call is used; later calls return the same instance whatever
     * context they pass.
     */
    public static LiveToolsSettings getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LiveToolsSettings.class) {
                if (sInstance == null) {
                    sInstance = new LiveToolsSettings(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Clamped to 1..10 with default 5; a stored 12 reads as 10 and a stored 0 as 1.
     */
    public int getDisplayDuration() {
        int duration = getInt("k_display_duration", 5);
        duration = duration < 1 ? 1 : duration;
        duration = duration > 10 ? 10 : duration;
        return duration;
    }

    public void setDisplayDuration(int duration) {
        duration = duration < 1 ? 1 : duration;
        duration = duration > 10 ? 10 : duration;
        putInt("k_display_duration", duration);
    }

    /**
     * @param defaultValue In <b>CENT</b>.
     * @return The minimum donation amount, in <b>CENT</b>.
     */
    public long getMinDonationAmount(long defaultValue) {
        long amount;
        // Migrates the old dollar key on first read: a stored 3 becomes 300 written to the cent
        // key, and the old key is removed. A stored -1 returns the default and writes nothing.
        if (contains("k_min_donation_amount")) {
            // In $Dollar
            long amountInDollar = getInt("k_min_donation_amount", -1);
            remove("k_min_donation_amount");
            if (amountInDollar == -1) {
                amount = defaultValue;
            } else {
                amount = amountInDollar * 100;
                putLong("k_min_donation_amount_cent", amount);
            }
        } else {
            amount = getLong("k_min_donation_amount_cent", defaultValue);
        }
        return amount;
    }

    /**
     * @param value In <b>CENT</b>.
     */
    private void setMinDonationAmountCent(long value) {
        // Dropping the legacy key here keeps a stale dollar value from replacing this cent value
        // on the next read.
        if (contains("k_min_donation_amount")) {
            // Remove old key
            remove("k_min_donation_amount");
        }
        putLong("k_min_donation_amount_cent", value);
    }

    public void setMdscRange(long l, long r) {
        putLong("k_mdsc_l", l);
        putLong("k_mdsc_r", r);
    }

    /**
     * @return (10, 500) by default
     */
    public Range<Long> getMdscRange() {
        // Defaults are 10 and 500; Range.create throws IllegalArgumentException if the stored
        // upper bound is below the lower.
        long l = getLong("k_mdsc_l", 10L);
        long r = getLong("k_mdsc_r", 500L);
        return Range.create(l, r);
    }

    protected void setShowRankToAnchor(boolean value) {
        // DonationModeFlag becomes true only when anchor ranking is off and user ranking is on; it
        // uses the new value before it is stored.
        boolean showRank = !value && isShowRankToUser();
        DonationModeFlag.getInstance().setValue(showRank);
        putBoolean("key_show_rank_to_anchor", value);
    }

    protected boolean isShowRankToAnchor() {
        return getBoolean("key_show_rank_to_anchor", false);
    }

    protected void setShowRankToUser(boolean value) {
        // Same rule as setShowRankToAnchor, here with the stored anchor value and the new user
        // value.
        boolean showRank = !isShowRankToAnchor() && value;
        DonationModeFlag.getInstance().setValue(showRank);
        putBoolean("key_show_rank_to_user", value);
    }

    protected boolean isShowRankToUser() {
        return getBoolean("key_show_rank_to_user", false);
    }

    public boolean isTopMaxDonation() {
        return getBoolean("k_top_max_donation", true);
    }

    public void setTopMaxDonation(boolean value) {
        putBoolean("k_top_max_donation", value);
    }

    public boolean isLtgEnabled() {
        return getBoolean("k_ltg", false);
    }

    public void enableLtg() {
        putBoolean("k_ltg", true);
    }

    public void setBubbleRectLandscape(boolean isReward, RectF rectF) {
        if (isReward) {
            saveRect("k_rilusl", rectF);
        } else {
            saveRect("k_rrlbsl", rectF);
        }
    }

    public RectF getBubbleRectLandscape(boolean isReward) {
        if (isReward) {
            // Fallback chain: computed default, then the legacy point keys replacing left and top,
            // then the four-float rect keys. With nothing stored and a default of (0.02, 0.03, -1,
            // -1), the result is that default.
            RectF oldFormat = computeBubbleRect(false, true);
            PointF pointF = loadPoint("k_rilusl", oldFormat.left, oldFormat.top);
            RectF lastLoaded = new RectF(pointF.x, pointF.y, oldFormat.right, oldFormat.bottom);
            return loadRect("k_rilusl",
                    lastLoaded.left, lastLoaded.top, lastLoaded.right, lastLoaded.bottom);
        } else {
            RectF oldFormat = computeBubbleRect(true, true);
            return loadRect("k_rrlbsl",
                    oldFormat.left, oldFormat.top, oldFormat.right, oldFormat.bottom);
        }
    }

    public void setBubbleRectPortrait(boolean isReward, RectF rectF) {
        if (isReward) {
            saveRect("k_rilusp", rectF);
        } else {
            saveRect("k_rrlbsp", rectF);
        }
    }

    public RectF getBubbleRectPortrait(boolean isReward) {
        if (isReward) {
            // Same fallback chain as the landscape getter, using portrait screen dimensions.
            RectF oldFormat = computeBubbleRect(false, false);
            PointF pointF = loadPoint("k_rilusp", oldFormat.left, oldFormat.top);
            RectF lastLoaded = new RectF(pointF.x, pointF.y, oldFormat.right, oldFormat.bottom);
            return loadRect("k_rilusp",
                    lastLoaded.left, lastLoaded.top, lastLoaded.right, lastLoaded.bottom);
        } else {
            RectF oldFormat = computeBubbleRect(true, false);
            return loadRect("k_rrlbsp",
                    oldFormat.left, oldFormat.top, oldFormat.right, oldFormat.bottom);
        }
    }

    public void setRewardInfoRectLandscape(boolean isReward, RectF rectF) {
        if (isReward) {
            saveRect("k_reward_info_lusl", rectF);
        } else {
            saveRect("k_rilbsl", rectF);
        }
    }

    public RectF getRewardInfoRectLandscape(boolean isReward) {
        if (isReward) {
            // In this getter only the non-reward branch consults legacy point keys; the reward
            // branch goes straight from the computed default to the rect keys.
            RectF oldFormat = computeRewardInfoRect(isReward, true);
            return loadRect("k_reward_info_lusl",
                    oldFormat.left, oldFormat.top, oldFormat.right, oldFormat.bottom);
        } else {
            RectF oldFormat = computeRewardInfoRect(isReward, true);
            PointF pointF = loadPoint("k_rilbsl", oldFormat.left, oldFormat.top);
            RectF lastLoaded = new RectF(pointF.x, pointF.y, oldFormat.right, oldFormat.bottom);
            return loadRect("k_rilbsl",
                    lastLoaded.left, lastLoaded.top, lastLoaded.right, lastLoaded.bottom);
        }
    }

    public void setRewardInfoRectPortrait(boolean isReward, RectF rectF) {
        if (isReward) {
            saveRect("k_reward_info_lusp", rectF);
        } else {
            saveRect("k_rilbsp", rectF);
        }
    }

    public RectF getRewardInfoRectPortrait(boolean isReward) {
        if (isReward) {
            RectF oldFormat = computeRewardInfoRect(isReward, false);
            return loadRect("k_reward_info_lusp",
                    oldFormat.left, oldFormat.top, oldFormat.right, oldFormat.bottom);
        } else {
            RectF oldFormat = computeRewardInfoRect(isReward, false);
            PointF pointF = loadPoint("k_rilbsp", oldFormat.left, oldFormat.top);
            RectF lastLoaded = new RectF(pointF.x, pointF.y, oldFormat.right, oldFormat.bottom);
            return loadRect("k_rilbsp",
                    lastLoaded.left, lastLoaded.top, lastLoaded.right, lastLoaded.bottom);
        }
    }

    // Default position as fractions of the screen size; -1 means unset.
    private static RectF computeBubbleRect(boolean isReward, boolean isLandscape) {
        Context context = FenixRecorderApplication.getAppContext()
                .getApplicationContext();
        int screenWidth = DeviceInfo.getScreenWidth(context);
        int screenHeight = DeviceInfo.getScreenHeight(context);
        int width, height;
        // Width is the longer screen side for landscape and the shorter for portrait, whatever the
        // device's current orientation.
        if (isLandscape) {
            width = Math.max(screenWidth, screenHeight);
            height = Math.min(screenWidth, screenHeight);
        } else {
            width = Math.min(screenWidth, screenHeight);
            height = Math.max(screenWidth, screenHeight);
        }
        Resources resources = context.getResources();
        int bubbleMarginTop = resources.getDimensionPixelOffset(
                R.dimen.fenix_live_reward_guidance_bubble_margin_top);
        // The extra offset for the goal block is added only when isReward is true.
        int goalHeight = isReward
                ? bubbleMarginTop + resources.getDimensionPixelOffset(R.dimen.fenix_live_info_location_layout_height)
                : 0;
        int donationHeight = resources
                .getDimensionPixelOffset(R.dimen.fenix_donation_goal_rank_info_height);
        int hMargin = resources.getDimensionPixelOffset(R.dimen.fenix_live_component_left_margin);
        int vMargin = resources.getDimensionPixelOffset(R.dimen.fenix_live_componect_top_margin);
        // Offsets stack vertically. For example, vMargin 16 and donationHeight 48 with no goal
        // offset give y = 64, which on a 1920 px height is a top of about 0.033.
        int y = goalHeight + vMargin + donationHeight;
        RectF rectF = new RectF();
        rectF.left = hMargin * 1.0f / width;
        rectF.top = y * 1.0f / height;
        // -1 leaves right and bottom unset, so the position comes from left and top alone.
        rectF.right = -1;
        rectF.bottom = -1;
        return rectF;
    }

    private static RectF computeRewardInfoRect(boolean isReward, boolean isLandscape) {
        Context context = FenixRecorderApplication.getAppContext()
                .getApplicationContext();
        int x = DeviceInfo.getScreenWidth(context);
        int y = DeviceInfo.getScreenHeight(context);

        Resources res = context.getResources();
        RectF rectF;
        // Only the portrait reward case gets values: a top fraction and a right fraction. These
        // use the raw screen width and height, not oriented sides; a 32 px margin on a 1080 px
        // width gives a right of about 0.030.
        if (!isReward || isLandscape) {
            rectF = new RectF(-1, -1, -1, -1);
        } else {
            int right = res.getDimensionPixelOffset(R.dimen.fenix_live_donate_info_right_margin);
            int topMargin = res.getDimensionPixelOffset(R.dimen.fenix_live_componect_top_margin);
            rectF = new RectF(-1, topMargin * 1.0f / y, right * 1.0f / x, -1);
        }

        return rectF;
    }

    private void saveRect(String prefix, RectF rectF) {
        putFloat(prefix + "_l", rectF.left);
        putFloat(prefix + "_t", rectF.top);
        putFloat(prefix + "_r", rectF.right);
        putFloat(prefix + "_b", rectF.bottom);
    }

    @Deprecated
    private PointF loadPoint(String prefix, float defaultX, float defaultY) {
        // Legacy format holding only a point under _x and _y suffixes.
        float x = getFloat(prefix + "_x", defaultX);
        float y = getFloat(prefix + "_y", defaultY);
        return new PointF(x, y);
    }

    private RectF loadRect(String prefix, float defaultLeft, float defaultTop,
                           float defaultRight, float defaultBottom) {
        // Each key suffix feeds the matching RectF side; the locals r and l do not follow the
        // suffixes, but the constructor order does.
        float r = getFloat(prefix + "_l", defaultLeft);
        float t = getFloat(prefix + "_t", defaultTop);
        float l = getFloat(prefix + "_r", defaultRight);
        float b = getFloat(prefix + "_b", defaultBottom);
        return new RectF(r, t, l, b);
    }

    public void clearPea() {
        // An empty string is stored rather than the key removed, so getPea returns "" in both
        // cases.
        putString("k_pea", "");
    }

    public void resetDonationSettings() {
        // Removing these keys restores their defaults: isDonationEnabled reads true and the
        // donation goal reads false. The user-rank key is written directly, without updating
        // DonationModeFlag.
        remove("donation_goal_enable");
        remove("key_enable_donation");
        putBoolean("key_show_rank_to_user", false);
    }

    public String getPea() {
        return getString("k_pea", "");
    }

    public String getRdlu() {
        return getString("k_rdlu", "");
    }

    public void setSsudb(String value) {
        // Null or empty input is stored as an empty string.
        putString("key_ssudb", TextUtils.isEmpty(value) ? "" : value);
    }

    public String getSsudb() {
        return getString("key_ssudb", "");
    }

    public void applyUserInfo(PaypalAccountResponse.PaypalAccount account) {
        // Both applyUserInfo overloads write the same keys; the minimum amount goes through the
        // setter so any legacy dollar key is dropped.
        setMinDonationAmountCent(account.minRewardAmountFloat);
        putString("key_userId", account.userId);
        putString("key_accountType", account.tpType);
        putString("k_pea", account.email);
        putString("k_rdlu", account.donateUrl);
        putBoolean("key_enable_donation", account.isDonatable());
    }

    public void applyUserInfo(AuthResponse.AuthData.AuthUserInfo userInfo) {
        // The cast to long drops any fractional part of the amount.
        setMinDonationAmountCent((long) userInfo.minRewardAmount);
        putString("key_userId", userInfo.userId);
        putString("key_accountType", userInfo.tpType);
        putString("k_pea", userInfo.email);
        putString("k_rdlu", userInfo.donateUrl);
        putBoolean("key_enable_donation", userInfo.isDonatable());
    }

    public void setRefreshToken(String token) {
        putString("key_refresh_token", token);
    }

    public String getRefreshToken() {
        return getString("key_refresh_token", "");
    }

    public void setAutoInitEnabled(boolean enabled) {
        putBoolean("key_auto_init", enabled);
    }

    public void setDeadline(long deadline) {
        putLong("key_deadline", deadline);
    }

    /** The tool store's live preset; the common store's when none is kept here. */
    public String getLivePreset() {
        // The fallback is read from LiveSettings on every call.
        return getString("key_live_preset", LiveSettings.getInstance(mContext).getLivePreset());
    }

    public String getUserId() {
        return getString("key_userId", "");
    }

    public String getOpenId() {
        return getString("key_open_id", "");
    }

    public void setOpenId(String openId) {
        putString("key_open_id", openId);
    }

    public String getChannelId() {
        return getString("key_channel_id", "");
    }

    public void setChannelId(String channelId) {
        putString("key_channel_id", channelId);
    }

    public int computeDonationWidth(Context context) {
        int screenWidth = DeviceInfo.getScreenWidth(context);
        int screenHeight = DeviceInfo.getScreenHeight(context);
        int max = Math.max(screenWidth, screenHeight);
        // 40% of the longer screen side, for example 768 for a 1920 px side.
        return (int) (max * 0.4f);
    }

    public int getDonationComponentHeight(Context context) {
        return context.getResources().getDimensionPixelOffset(R.dimen.live_tool_donation_component_height);
    }

    public void setAdEnabled(boolean value) {
        putBoolean("k_adutld", value);
    }

    public boolean isAdEnabled() {
        return getBoolean("k_adutld", true);
    }

    public void resetLiveSettings() {
        // key_ssudb is read before the loop because it is one of the removed keys. k_ltg is
        // written back afterwards, so it ends up stored explicitly even when it was only
        // defaulted.
        boolean isLtgEnabled = getBoolean("k_ltg", false);
        String ssudb = getString("key_ssudb", "");
        for (String key : sKeys) {
            remove(key);
        }
        putBoolean("k_ltg", isLtgEnabled);
        if (!TextUtils.isEmpty(ssudb)) {
            LogoutRequest logoutRequest = new LogoutRequest(null, ssudb);
            logoutRequest.execute();
        }
    }

    public void setDonationGoalAmount(float amount) {
        putFloat("donation_goal_amount", amount);
    }

    public void setSubGoalAmount(int amount) {
        putInt("sub_goal_amount", amount);
    }

    public float getDonationGoalAmount() {
        return getFloat("donation_goal_amount", 10f);
    }

    public int getSubGoalAmount() {
        return getInt("sub_goal_amount", 20);
    }

    public boolean isAllOverScreen() {
        return isDonationOverScreen() && isSubscriptionOverScreen();
    }

    public boolean isAnyGoalEnabled() {
        return isStoredDonationGoalEnabled() || isSubGoalEnabled();
    }

    public void refreshOverScreenState() {
        // The gate becomes true only when at least one goal is enabled and not both components are
        // over screen. For example, a donation goal on with donation over screen but subscription
        // not gives gate true.
        boolean value = isAllOverScreen() || !isAnyGoalEnabled();
        AdvancedFeatureGate.getInstance().setValue(!value);
    }

    protected void setSubscriptionOverScreen(boolean value) {
        // Each of these goal setters stores first and then refreshes, because
        // refreshOverScreenState reads the stored values.
        putBoolean("subscription_over_screen", value);
        refreshOverScreenState();
    }

    protected boolean isSubscriptionOverScreen() {
        return getBoolean("subscription_over_screen", false);
    }

    protected void setSubGoalEnabled(boolean value) {
        putBoolean("sub_goal_enable", value);
        refreshOverScreenState();
    }

    protected boolean isSubGoalEnabled() {
        return getBoolean("sub_goal_enable", false);
    }

    protected void setDonationOverScreen(boolean value) {
        putBoolean("donation_over_screen", value);
        refreshOverScreenState();
    }

    protected boolean isDonationOverScreen() {
        return getBoolean("donation_over_screen", false);
    }

    protected void setStoredDonationGoalEnabled(boolean enabled) {
        putBoolean("donation_goal_enable", enabled);
        refreshOverScreenState();
    }

    protected boolean isStoredDonationGoalEnabled() {
        return getBoolean("donation_goal_enable", false);
    }

    @Deprecated
    public PointF getGoalLandscapePoint() {
        return loadPoint("k_goall", .1f, .1f);
    }

    @Deprecated
    public PointF getGoalPortraitPoint() {
        return loadPoint("k_goalp", .1f, .1f);
    }

    public RectF getGoalLandscapeRect(boolean isDonation) {
        PointF point = getGoalLandscapePoint();
        RectF oldFormat;
        // A legacy point equal to its (0.1, 0.1) default means the goal was never moved, so the
        // computed default is used. Any other point becomes left and top with right and bottom 0,
        // before the rect keys are read.
        if (point.x == 0.1f && point.y == 0.1f) {
            oldFormat = computeDefaultGoalRect(isDonation, true);
        } else {
            oldFormat = new RectF(point.x, point.y, 0, 0);
        }
        String key = isDonation ? "k_goausll" : "k_goabsll";
        return loadRect(key, oldFormat.left, oldFormat.top, oldFormat.right, oldFormat.bottom);
    }

    public RectF getGoalPortraitRect(boolean isDonation) {
        PointF point = getGoalPortraitPoint();
        RectF oldFormat;
        if (point.x == 0.1f && point.y == 0.1f) {
            oldFormat = computeDefaultGoalRect(isDonation, false);
        } else {
            oldFormat = new RectF(point.x, point.y, 0, 0);
        }
        String key = isDonation ? "k_goalusp" : "k_goalbsp";
        return loadRect(key, oldFormat.left, oldFormat.top, oldFormat.right, oldFormat.bottom);
    }

    public void setGoalPortraitRect(boolean isDonation, RectF rectF) {
        if (isDonation) {
            saveRect("k_goalusp", rectF);
        } else {
            saveRect("k_goalbsp", rectF);
        }
    }

    public void setGoalLandscapeRect(boolean isDonation, RectF rectF) {
        if (isDonation) {
            saveRect("k_goausll", rectF);
        } else {
            saveRect("k_goabsll", rectF);
        }
    }

    public boolean isDonationEnabled() {
        return getBoolean("key_enable_donation", true);
    }

    protected void setLiveNotiEnabled(boolean enabled) {
        // LiveNotificationFlag becomes true only when this switch is being turned off while the
        // ritu switch is on; setRituEnabled mirrors this rule.
        if (!enabled && isRituEnabled()) {
            LiveNotificationFlag.getInstance().setValue(true);
        } else {
            LiveNotificationFlag.getInstance().setValue(false);
        }
        putBoolean("key_live_noti_n", enabled);
    }

    protected boolean isLiveNotiEnabled() {
        return getBoolean("key_live_noti_n", false);
    }

    protected void setRituEnabled(boolean enabled) {
        if (!isLiveNotiEnabled() && enabled) {
            LiveNotificationFlag.getInstance().setValue(true);
        } else {
            LiveNotificationFlag.getInstance().setValue(false);
        }
        putBoolean("key_ritu_k", enabled);
    }

    protected boolean isRituEnabled() {
        return getBoolean("key_ritu_k", false);
    }

    public boolean isVipGranted() {
        // True only for status 3; the default of 1 reads as not granted.
        int vipStatus = getInt("key_vip_status", 1);
        if (vipStatus == 3) {
            return true;
        }
        return false;
    }

    public boolean isVipGrantedTipsShown() {
        return getBoolean("key_vip_granted_tips_showed", false);
    }

    public void markVipGrantedTipsShown() {
        putBoolean("key_vip_granted_tips_showed", true);
    }

    public void setLiveEmbed(boolean isEmbed) {
        putBoolean("key_live_embed", isEmbed);
    }

    public void setLiveInfoLocationLandscape(RectF rect) {
        saveRect("key_live_info_location_lan", rect);
    }

    public RectF getLiveInfoLocationLandscape() {
        RectF oldFormat = computeLiveInfoLocationRect(true);
        return loadRect("key_live_info_location_lan", oldFormat.left, oldFormat.top, oldFormat.right, oldFormat.bottom);
    }

    public void setLiveInfoLocationPortrait(RectF rect) {
        saveRect("key_live_info_location_port", rect);
    }

    public RectF getLiveInfoLocationPortrait() {
        RectF oldFormat = computeLiveInfoLocationRect(false);
        return loadRect("key_live_info_location_port", oldFormat.left, oldFormat.top, oldFormat.right, oldFormat.bottom);
    }

    private static RectF computeDefaultGoalRect(boolean isDonation, boolean isLandscape) {
        Context context = FenixRecorderApplication.getAppContext()
                .getApplicationContext();
        int screenWidth = DeviceInfo.getScreenWidth(context);
        int screenHeight = DeviceInfo.getScreenHeight(context);
        int width, height;
        if (isLandscape) {
            width = Math.max(screenWidth, screenHeight);
            height = Math.min(screenWidth, screenHeight);
        } else {
            width = Math.min(screenWidth, screenHeight);
            height = Math.max(screenWidth, screenHeight);
        }

        Resources res = context.getResources();
        int x, y;
        if (isDonation) {
            x = res.getDimensionPixelOffset(R.dimen.fenix_live_component_left_margin);
            y = res.getDimensionPixelOffset(R.dimen.fenix_live_componect_top_margin);
        } else {
            x = res.getDimensionPixelOffset(R.dimen.fenix_live_component_left_margin);
            // The non-donation goal sits lower: info layout height plus top margin plus twice the
            // left margin.
            y = res.getDimensionPixelOffset(R.dimen.fenix_live_info_location_layout_height) +
                    res.getDimensionPixelOffset(R.dimen.fenix_live_componect_top_margin) +
                    res.getDimensionPixelOffset(R.dimen.fenix_live_component_left_margin) * 2;
        }

        // Returns fractions of the oriented size, with right and bottom unset.
        return new RectF(x * 1.0f / width, y * 1.0f / height, -1, -1);
    }

    private static RectF computeLiveInfoLocationRect(boolean isLandscape) {
        Context context = FenixRecorderApplication.getAppContext()
                .getApplicationContext();
        int screenWidth = DeviceInfo.getScreenWidth(context);
        int screenHeight = DeviceInfo.getScreenHeight(context);
        int width, height;
        if (isLandscape) {
            width = Math.max(screenWidth, screenHeight);
            height = Math.min(screenWidth, screenHeight);
        } else {
            width = Math.min(screenWidth, screenHeight);
            height = Math.max(screenWidth, screenHeight);
        }

        Resources res = context.getResources();
        int x, y;
        x = res.getDimensionPixelOffset(R.dimen.fenix_live_component_left_margin);
        y = res.getDimensionPixelOffset(R.dimen.fenix_live_componect_top_margin);

        return new RectF(x * 1.0f / width, y * 1.0f / height, -1, -1);
    }

    public void setOrientationHeight(boolean isLandscape, int height) {
        // Boolean concatenation gives the keys "key_rivh_true" and "key_rivh_false".
        String key = "key_rivh_" + isLandscape;
        putInt(key, height);
    }

    public int getOrientationHeight(boolean isLandscape) {
        Context context = FenixRecorderApplication.getAppContext().getApplicationContext();
        String key = "key_rivh_" + isLandscape;
        int defaultHeight;
        if (isLandscape) {
            defaultHeight = context.getResources()
                    .getDimensionPixelOffset(R.dimen.screen_bottom_large_btn_height);
        } else {
            defaultHeight = context.getResources()
                    .getDimensionPixelOffset(R.dimen.live_tool_donation_component_height);
        }
        // The default height depends on orientation: bottom large button height for landscape,
        // donation component height for portrait.
        return getInt(key, defaultHeight);
    }

    public RectF getChatViewRect(boolean isLandscape) {
        Context context = FenixRecorderApplication.getAppContext()
                .getApplicationContext();
        Resources res = context.getResources();
        int left = res.getDimensionPixelOffset(R.dimen.fenix_live_component_left_margin);
        int top = res.getDimensionPixelOffset(R.dimen.fenix_live_tools_chat_view_margin_top);
        int right = res.getDimensionPixelOffset(R.dimen.fenix_live_tools_chat_view_margin_right);
        int bottom = res.getDimensionPixelOffset(R.dimen.fenix_live_tools_chat_view_margin_bottom);

        RectF rect;
        if (isLandscape) {
            // Unlike the other rects, these are raw pixels and never stored. Landscape anchors top
            // and right, portrait anchors left and bottom, and the unused sides are -1.
            rect = new RectF(-1, top, right, -1);
        } else {
            rect = new RectF(left, -1, -1, bottom);
        }
        return rect;
    }

    public void setRcyffEnabled(boolean enabled) {
        putBoolean("k_rcyff", enabled);
    }

    public boolean isRcyffEnabled() {
        return getBoolean("k_rcyff", false);
    }

    public boolean isNewMsgAudioEnabled() {
        return getBoolean("key_new_msg_audio_", false);
    }

    public void setNewMsgAudioEnabled(boolean enabled) {
        putBoolean("key_new_msg_audio_", enabled);
    }

    public int getSubscribeAudio() {
        return getInt("key_new_msg_audio_subscribe", 5);
    }

    public void setSubscribeAudio(int type) {
        putInt("key_new_msg_audio_subscribe", type);
    }

    public int getDonationAudio() {
        return getInt("key_new_msg_audio_donation", 3);
    }

    public void setDonationAudio(int type) {
        putInt("key_new_msg_audio_donation", type);
    }

    public int getPpalms() {
        return getInt("k_ppalms", 0);
    }

    public void setPpalms(int type) {
        putInt("k_ppalms", type);
    }

    public boolean isTraEnabled() {
        return getBoolean("k_tra", false);
    }

    public void setTraEnabled(boolean enabled) {
        putBoolean("k_tra", enabled);
    }

    public float getTgv() {
        // k_tgv is in the reset key list, so resetLiveSettings returns this to 0.
        return getFloat("k_tgv", 0f);
    }

    public void setAsc(String value) {
        putString("k_asc", value);
    }
}
