package com.briroro.recorder;

/**
 * Inkwell look: the colour transform of magic_inkwell_frag at full strength.
 */
public class InkwellFilter extends LookFilter {

    public InkwellFilter() {
        super(ShaderRes.Shaders.magic_inkwell_frag);
    }
}
