package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum TraditionalChineseMcc {
    TAIWAN("TW", "466"),
    HONG_KONG("HK", "454"),
    MACAU("MO", "455");

    private String countryCode;
    private String mcc;

    TraditionalChineseMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
