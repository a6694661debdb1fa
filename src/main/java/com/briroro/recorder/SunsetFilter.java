package com.briroro.recorder;

/**
 * Sunset look: the colour transform of magic_sunset_frag at full strength.
 */
public class SunsetFilter extends LookFilter {

    public SunsetFilter() {
        super(ShaderRes.Shaders.magic_sunset_frag);
    }
}
