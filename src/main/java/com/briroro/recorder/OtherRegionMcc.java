package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum OtherRegionMcc {
    /**
     * Country code 9 of getCountryCode, shown as Brazil on the debug screen.
     */
    BR("BR", "724");

    private String countryCode;
    private String mcc;

    OtherRegionMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
