package com.briroro.recorder;

/**
 * Tender look: the colour transform of magic_tender_frag at full strength.
 */
public class TenderFilter extends LookFilter {

    public TenderFilter() {
        super(ShaderRes.Shaders.magic_tender_frag);
    }
}
