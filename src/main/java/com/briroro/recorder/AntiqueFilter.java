package com.briroro.recorder;

/**
 * Antique look: the colour transform of magic_antique_frag at full strength.
 */
public class AntiqueFilter extends LookFilter {

    public AntiqueFilter() {
        super(ShaderRes.Shaders.magic_antique_frag);
    }
}
