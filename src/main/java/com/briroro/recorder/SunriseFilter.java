package com.briroro.recorder;

/**
 * Sunrise look: the colour transform of magic_sunrise_frag at full strength.
 */
public class SunriseFilter extends LookFilter {

    public SunriseFilter() {
        super(ShaderRes.Shaders.magic_sunrise_frag);
    }
}
