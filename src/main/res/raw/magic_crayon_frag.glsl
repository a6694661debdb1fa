precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    c = floor(c * 6.0 + 0.5) / 6.0;
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
