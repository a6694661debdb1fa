package com.briroro.recorder;

/**
 * Evergreen look: the colour transform of magic_evergreen_frag at full strength.
 */
public class EvergreenFilter extends LookFilter {

    public EvergreenFilter() {
        super(ShaderRes.Shaders.magic_evergreen_frag);
    }
}
