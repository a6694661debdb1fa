/*
 * Fixed sequence for the record result placement, holding only DAP_RECORD_RESULT_NATIVE.
 */
package com.briroro.recorder;

public class RecordResultSequence extends AdTypeSequence {

    public RecordResultSequence() {
        super(
                AdPlacement.RECORD_RESULT_NATIVE_AD,
                new AdType[]{
                        AdType.DAP_RECORD_RESULT_NATIVE
                }
        );
    }
}
