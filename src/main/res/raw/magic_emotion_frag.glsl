precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    float d = distance(vTextureCoord, vec2(0.5));
    c = clamp(c * vec3(1.08, 0.97, 0.92) * (1.0 - d * 0.5), 0.0, 1.0);
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
