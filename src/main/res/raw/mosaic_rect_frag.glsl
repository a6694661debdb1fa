precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uRatio;
void main() {
    float size = 0.03;
    vec2 cell = vec2(size, size * uRatio);
    vec2 xy = (floor(vTextureCoord / cell) + 0.5) * cell;
    gl_FragColor = texture2D(sTexture, xy);
}
