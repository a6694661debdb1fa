package com.briroro.recorder;

/**
 * Nostalgia look: the colour transform of magic_nostalgia_frag at full strength.
 */
public class NostalgiaFilter extends LookFilter {

    public NostalgiaFilter() {
        super(ShaderRes.Shaders.magic_nostalgia_frag);
    }
}
