package com.briroro.recorder;

/**
 * Nashville look: the colour transform of magic_nashville_frag at full strength.
 */
public class NashvilleFilter extends LookFilter {

    public NashvilleFilter() {
        super(ShaderRes.Shaders.magic_nashville_frag);
    }
}
