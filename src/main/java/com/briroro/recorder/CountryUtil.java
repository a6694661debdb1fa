/*
 * Sorts the device into a numeric region code using the network operator string from the telephony
 * service, with a fallback to the system locale or language in two of the checks. getNetworkMcc
 * supplies the string, and each isXxx check matches it by prefix against the three-digit codes of
 * one enum. getCountryCode runs the checks in a fixed order and saves the first match in a
 * preferences-backed cache, so later calls return the saved code without querying telephony again.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class CountryUtil {
    private static final String TAG = "CountryUtil";

    /**
     * Returns the full operator numeric string (MCC then MNC, e.g. "310260"), not just the MCC, so
     * callers match by prefix. It can be empty when the device is not registered on a network, and
     * it is null when there is no telephony service or a call throws.
     */
    public static String getNetworkMcc(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
            // Only while BuildFlags.DISABLED is true, a non-empty number from DebugPreferences
            // replaces the operator with its first three characters. A shorter number makes
            // substring throw, which is printed and leaves the real operator in place.
            if (BuildFlags.DISABLED) {
                String debugNumber = DebugPreferences.getInstance(context).getNumber();
                Logger.log(TAG, "debug input network operator:" + debugNumber);
                if (!TextUtils.isEmpty(debugNumber)) {
                    try {
                        operator = debugNumber.substring(0, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Logger.log(TAG, "current mcc:" + operator);
            return operator;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the other checks here, this one does no digit test, so any non-empty string is
     * prefix-matched; e.g. "311480" starts with "311" and returns true.
     */
    public static boolean isUsRegion(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        if (TextUtils.isEmpty(mcc)) {
            return false;
        }
        for (UsMcc usMcc : UsMcc.values()) {
            if (mcc.startsWith(usMcc.getMcc())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMainlandChina(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        // A non-empty, all-digit operator decides the answer from MainlandChinaMcc alone. Only an
        // empty or non-numeric operator reaches the locale fallback.
        if (!TextUtils.isEmpty(mcc) && isNumeric(mcc)) {
            for (MainlandChinaMcc mainlandChinaMcc : MainlandChinaMcc.values()) {
                if (mcc.startsWith(mainlandChinaMcc.getMcc())) {
                    return true;
                }
            }
            return false;
        }
        // Compares the system locale's country with the country of Locale.SIMPLIFIED_CHINESE,
        // which is "CN".
        Locale systemLocale = LanguageHelper.getSystemLocale();
        if (systemLocale != null) {
            Logger.log(TAG, "systemLocale = " + systemLocale);
            return TextUtils.equals(systemLocale.getCountry(), Locale.SIMPLIFIED_CHINESE.getCountry());
        }
        return false;
    }

    public static boolean isTraditionalChineseRegion(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        // An empty or null operator defers to the current language name. A non-empty one, digits
        // or not, is matched against TraditionalChineseMcc only.
        if (TextUtils.isEmpty(mcc)) {
            return TextUtils.equals(LanguageHelper.getCurrentLanguageName(), "繁體中文");
        }
        for (TraditionalChineseMcc traditionalChineseMcc : TraditionalChineseMcc.values()) {
            if (mcc.startsWith(traditionalChineseMcc.getMcc())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIndia(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        // Empty operators and operators with a non-digit never match, so this check and the ones
        // after it return false when there is no network data; "405803" starts with "405" and
        // returns true.
        if (!TextUtils.isEmpty(mcc) && isNumeric(mcc)) {
            for (IndiaMcc indiaMcc : IndiaMcc.values()) {
                if (mcc.startsWith(indiaMcc.getMcc())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isIndonesia(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        if (!TextUtils.isEmpty(mcc) && isNumeric(mcc)) {
            for (IndonesiaMcc indonesiaMcc : IndonesiaMcc.values()) {
                if (mcc.startsWith(indonesiaMcc.getMcc())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMexico(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        if (!TextUtils.isEmpty(mcc) && isNumeric(mcc)) {
            for (MexicoMcc mexicoMcc : MexicoMcc.values()) {
                if (mcc.startsWith(mexicoMcc.getMcc())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMalaysia(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        if (!TextUtils.isEmpty(mcc) && isNumeric(mcc)) {
            for (MalaysiaMcc malaysiaMcc : MalaysiaMcc.values()) {
                if (mcc.startsWith(malaysiaMcc.getMcc())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRussia(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        if (!TextUtils.isEmpty(mcc) && isNumeric(mcc)) {
            for (RussiaMcc rus : RussiaMcc.values()) {
                if (mcc.startsWith(rus.getMcc())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isOtherRegion(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.log(TAG, "mcc = " + mcc);
        if (!TextUtils.isEmpty(mcc) && isNumeric(mcc)) {
            for (OtherRegionMcc otherRegionMcc : OtherRegionMcc.values()) {
                if (mcc.startsWith(otherRegionMcc.getMcc())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The whole string must be digits, so an empty string fails; Pattern.matches compiles the
     * expression on every call.
     */
    private static boolean isNumeric(String value) {
        return Pattern.matches("^\\d+$", value);
    }

    /**
     * Returns 1 to 9 for the checks below in their order, or 1000 when none match. The value -1 is
     * kept as the cache's "nothing stored" marker.
     */
    public static int getCountryCode(Context context) {
        int cachedCode = CountryCodeCache.getInstance(context).getCachedCountry();
        if (cachedCode != -1) {
            return cachedCode;
        }
        // The order sets precedence: the first check that returns true wins, and each check
        // queries the operator again. For operator "334020", the China, Traditional Chinese, India
        // and Indonesia checks fail and isMexico matches, so 5 is stored and returned. With no
        // operator and a CN system locale, the first check already gives 1.
        if (isMainlandChina(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(1);
            return 1;
        } else if (isTraditionalChineseRegion(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(2);
            return 2;
        } else if (isIndia(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(3);
            return 3;
        } else if (isIndonesia(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(4);
            return 4;
        } else if (isMexico(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(5);
            return 5;
        } else if (isUsRegion(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(6);
            return 6;
        } else if (isMalaysia(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(7);
            return 7;
        } else if (isRussia(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(8);
            return 8;
        } else if (isOtherRegion(context)) {
            CountryCodeCache.getInstance(context).setCachedCountry(9);
            return 9;
        } else {
            // The fallback is cached too, so a device classified without a usable operator keeps
            // 1000 until the stored value is replaced.
            CountryCodeCache.getInstance(context).setCachedCountry(1000);
            return 1000;
        }
    }

    /**
     * Stores the detected code in the sp_country preferences under key k_cce, using the saveInt
     * and getInt helpers of BasePreferences.
     */
    public static class CountryCodeCache extends BasePreferences {
        private static volatile CountryCodeCache sInstance;
        private Context appContext;

        @Override
        protected SharedPreferences getPreferences() {
            return openPreferences(this.appContext, "sp_country", true);
        }

        /**
         * Keeps the application context when there is one, so the singleton does not hold the
         * caller's possibly shorter-lived context; otherwise it keeps the given context.
         */
        private CountryCodeCache(Context context) {
            Context applicationContext = context.getApplicationContext();
            this.appContext = applicationContext != null ? applicationContext : context;
        }

        /**
         * The first caller's context decides what the shared instance keeps; the argument of every
         * later call is ignored.
         */
        public static CountryCodeCache getInstance(Context context) {
            if (sInstance == null) {
                synchronized (CountryCodeCache.class) {
                    if (sInstance == null) {
                        sInstance = new CountryCodeCache(context);
                    }
                }
            }
            return sInstance;
        }

        public void setCachedCountry(int countryCode) {
            saveInt("k_cce", countryCode);
        }

        public int getCachedCountry() {
            // Returns -1 when nothing has been stored yet, which getCountryCode treats as a cache
            // miss.
            return getInt("k_cce", -1);
        }
    }
}
