precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform int uBlurLevel;
uniform float uWidthOffset;
uniform float uHeightOffset;
void main() {
    vec4 sum = vec4(0.0);
    float total = 0.0;
    int r = uBlurLevel;
    for (int x = -8; x <= 8; x++) {
        for (int y = -8; y <= 8; y++) {
            if (x < -r || x > r || y < -r || y > r) continue;
            float w = exp(-float(x * x + y * y) / (2.0 * float(r * r + 1)));
            sum += w * texture2D(sTexture, vTextureCoord + vec2(float(x) * uWidthOffset, float(y) * uHeightOffset));
            total += w;
        }
    }
    gl_FragColor = sum / total;
}
