precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    c = clamp(c * vec3(1.1, 0.98, 0.92) + vec3(0.06, 0.02, 0.04) * (1.0 - vTextureCoord.y), 0.0, 1.0);
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
