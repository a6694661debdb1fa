package com.briroro.recorder;

/**
 * Whitening look: the colour transform of magic_whitening_frag at full strength.
 */
public class WhiteningFilter extends LookFilter {

    public WhiteningFilter() {
        super(ShaderRes.Shaders.magic_whitening_frag);
    }
}
