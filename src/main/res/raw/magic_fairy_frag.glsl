precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    c = clamp(mix(c, vec3(0.95, 0.9, 1.0), 0.2) * 1.08, 0.0, 1.0);
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
