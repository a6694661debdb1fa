package com.briroro.recorder;

/**
 * Fragrant look: the colour transform of magic_fragant_frag at full strength.
 */
public class FragrantFilter extends LookFilter {

    public FragrantFilter() {
        super(ShaderRes.Shaders.magic_fragant_frag);
    }
}
