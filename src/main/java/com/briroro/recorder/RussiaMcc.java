package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum RussiaMcc {
    /**
     * Single entry, matched as a prefix of the operator string by isRussia.
     */
    RU("RU", "250");

    private String countryCode;
    private String mcc;

    RussiaMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
