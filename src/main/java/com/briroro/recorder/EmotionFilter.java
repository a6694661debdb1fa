package com.briroro.recorder;

/**
 * Emotion look: the colour transform of magic_emotion_frag at full strength.
 */
public class EmotionFilter extends LookFilter {

    public EmotionFilter() {
        super(ShaderRes.Shaders.magic_emotion_frag);
    }
}
