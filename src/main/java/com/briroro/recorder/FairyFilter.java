package com.briroro.recorder;

/**
 * Fairy look: the colour transform of magic_fairy_frag at full strength.
 */
public class FairyFilter extends LookFilter {

    public FairyFilter() {
        super(ShaderRes.Shaders.magic_fairy_frag);
    }
}
