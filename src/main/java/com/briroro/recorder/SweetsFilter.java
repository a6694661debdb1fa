package com.briroro.recorder;

/**
 * Sweets look: the colour transform of magic_sweets_frag at full strength.
 */
public class SweetsFilter extends LookFilter {

    public SweetsFilter() {
        super(ShaderRes.Shaders.magic_sweets_frag);
    }
}
