package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum IndonesiaMcc {
    /**
     * Single entry, matched as a prefix of the operator string by isIndonesia.
     */
    ID("ID", "510");

    private String countryCode;
    private String mcc;

    IndonesiaMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
