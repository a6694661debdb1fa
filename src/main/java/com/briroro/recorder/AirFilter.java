package com.briroro.recorder;

/**
 * Air look: the colour transform of magic_air_frag at full strength.
 */
public class AirFilter extends LookFilter {

    public AirFilter() {
        super(ShaderRes.Shaders.magic_air_frag);
    }
}
