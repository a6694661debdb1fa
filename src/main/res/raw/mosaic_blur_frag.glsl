precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uRatio;
void main() {
    float size = 0.03;
    vec2 cell = vec2(size, size * uRatio);
    vec4 sum = vec4(0.0);
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            sum += texture2D(sTexture, vTextureCoord + vec2(float(x), float(y)) * cell * 0.4);
        }
    }
    gl_FragColor = sum / 25.0;
}
