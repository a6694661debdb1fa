package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum MalaysiaMcc {
    /**
     * Single entry, matched as a prefix of the operator string by isMalaysia.
     */
    MY("MY", "502");

    private String countryCode;
    private String mcc;

    MalaysiaMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
