package com.briroro.recorder;

/**
 * Crayon look: the colour transform of magic_crayon_frag at full strength.
 */
public class CrayonFilter extends LookFilter {

    public CrayonFilter() {
        super(ShaderRes.Shaders.magic_crayon_frag);
    }
}
