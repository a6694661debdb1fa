precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    float l = dot(c, vec3(0.299, 0.587, 0.114));
    float d = distance(vTextureCoord, vec2(0.5));
    c = clamp(mix(vec3(l), c, 1.3) * (1.1 - d * 0.9), 0.0, 1.0);
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
