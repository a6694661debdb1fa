package com.briroro.recorder;

/**
 * Lomo look: the colour transform of magic_lomo_frag at full strength.
 */
public class LomoFilter extends LookFilter {

    public LomoFilter() {
        super(ShaderRes.Shaders.magic_lomo_frag);
    }
}
