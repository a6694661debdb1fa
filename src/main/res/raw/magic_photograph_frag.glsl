precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
uniform sampler2D inputImageTexture1;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform sampler2D inputImageTexture5;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    c = vec3(texture2D(inputImageTexture1, vec2(c.r, 0.5)).r, texture2D(inputImageTexture1, vec2(c.g, 0.5)).g, texture2D(inputImageTexture1, vec2(c.b, 0.5)).b);
    float d = distance(vTextureCoord, vec2(0.5));
    c = mix(c, texture2D(inputImageTexture2, vec2(c.b, 0.5)).rgb, 0.2);
    c *= mix(vec3(1.0), texture2D(inputImageTexture3, vec2(d * 1.4, 0.5)).rgb, 0.5) * (1.0 - d * 0.3);
    c = mix(c, texture2D(inputImageTexture4, vec2(c.g, 0.5)).rgb, 0.2);
    c = mix(c, texture2D(inputImageTexture5, vec2(c.r, 0.5)).rgb, 0.2);
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
