package com.briroro.recorder;

/**
 * Calm look: the colour transform of magic_calm_frag at full strength.
 */
public class CalmFilter extends LookFilter {

    public CalmFilter() {
        super(ShaderRes.Shaders.magic_calm_frag);
    }
}
