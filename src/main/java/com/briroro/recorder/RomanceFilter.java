package com.briroro.recorder;

/**
 * Romance look: the colour transform of magic_romance_frag at full strength.
 */
public class RomanceFilter extends LookFilter {

    public RomanceFilter() {
        super(ShaderRes.Shaders.magic_romance_frag);
    }
}
