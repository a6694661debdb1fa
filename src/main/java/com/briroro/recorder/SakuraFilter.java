package com.briroro.recorder;

/**
 * Sakura look: the colour transform of magic_sakura_frag at full strength.
 */
public class SakuraFilter extends LookFilter {

    public SakuraFilter() {
        super(ShaderRes.Shaders.magic_sakura_frag);
    }
}
