package com.briroro.recorder;

/**
 * The same shader resources as ShaderRes, as some filters name them.
 */
public class Res {

    public static class Shaders extends ShaderRes.Shaders {
    }
}
