package com.briroro.recorder;

/**
 * BlackCat look: the colour transform of magic_blackcat_frag at full strength.
 */
public class BlackCatFilter extends LookFilter {

    public BlackCatFilter() {
        super(ShaderRes.Shaders.magic_blackcat_frag);
    }
}
