package com.briroro.recorder;

/**
 * Latte look: the colour transform of magic_latte_frag at full strength.
 */
public class LatteFilter extends LookFilter {

    public LatteFilter() {
        super(ShaderRes.Shaders.magic_latte_frag);
    }
}
