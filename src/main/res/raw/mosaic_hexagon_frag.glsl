precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uRatio;
void main() {
    float size = 0.03;
    vec2 cell = vec2(size, size * uRatio);
    vec2 r = vec2(1.0, 1.732) * cell.x;
    vec2 h = r * 0.5;
    vec2 a = mod(vTextureCoord, r) - h;
    vec2 b = mod(vTextureCoord - h, r) - h;
    vec2 g = dot(a, a) < dot(b, b) ? vTextureCoord - a : vTextureCoord - b;
    gl_FragColor = texture2D(sTexture, g);
}
