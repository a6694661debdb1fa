package com.briroro.recorder;

/**
 * Cool look: the colour transform of magic_cool_frag at full strength.
 */
public class CoolFilter extends LookFilter {

    public CoolFilter() {
        super(ShaderRes.Shaders.magic_cool_frag);
    }
}
