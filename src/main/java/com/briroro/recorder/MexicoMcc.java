package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum MexicoMcc {
    /**
     * Single entry, matched as a prefix of the operator string by isMexico.
     */
    MX("MX", "334");

    private String countryCode;
    private String mcc;

    MexicoMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
