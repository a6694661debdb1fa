precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
uniform vec2 singleStepOffset;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    float g = dot(src.rgb, vec3(0.299, 0.587, 0.114));
    float mx = g;
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            mx = max(mx, dot(texture2D(sTexture, vTextureCoord + vec2(float(x), float(y)) * singleStepOffset).rgb, vec3(0.299, 0.587, 0.114)));
        }
    }
    float s = clamp(g / max(mx, 0.001), 0.0, 1.0);
    gl_FragColor = vec4(mix(src.rgb, vec3(s), strength), src.a);
}
