precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    float l = dot(c, vec3(0.299, 0.587, 0.114));
    c = mix(vec3(l) * vec3(1.1, 1.0, 0.8), c, 0.4) * 0.9 + 0.06;
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
