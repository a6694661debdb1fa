package com.briroro.recorder;

/**
 * Ideal look: the colour transform of magic_ideal_frag at full strength.
 */
public class IdealFilter extends LookFilter {

    public IdealFilter() {
        super(ShaderRes.Shaders.magic_ideal_frag);
    }
}
