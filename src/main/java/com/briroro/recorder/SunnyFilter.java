package com.briroro.recorder;

/**
 * Sunny look: the colour transform of magic_sunny_frag at full strength.
 */
public class SunnyFilter extends LookFilter {

    public SunnyFilter() {
        super(ShaderRes.Shaders.magic_sunny_frag);
    }
}
