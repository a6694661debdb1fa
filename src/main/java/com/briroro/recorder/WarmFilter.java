package com.briroro.recorder;

/**
 * Warm look: the colour transform of magic_warm_frag at full strength.
 */
public class WarmFilter extends LookFilter {

    public WarmFilter() {
        super(ShaderRes.Shaders.magic_warm_frag);
    }
}
