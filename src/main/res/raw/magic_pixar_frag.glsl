precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
uniform sampler2D inputImageTexture1;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    c = vec3(texture2D(inputImageTexture1, vec2(c.r, 0.5)).r, texture2D(inputImageTexture1, vec2(c.g, 0.5)).g, texture2D(inputImageTexture1, vec2(c.b, 0.5)).b);
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
