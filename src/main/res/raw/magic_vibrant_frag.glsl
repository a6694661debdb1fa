precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float strength;
uniform sampler2D inputImageTexture1;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
void main() {
    vec4 src = texture2D(sTexture, vTextureCoord);
    vec3 c = src.rgb;
    c = vec3(texture2D(inputImageTexture1, vec2(c.r, 0.5)).r, texture2D(inputImageTexture1, vec2(c.g, 0.5)).g, texture2D(inputImageTexture1, vec2(c.b, 0.5)).b);
    c = mix(c, texture2D(inputImageTexture2, vec2(c.g, 0.5)).rgb * c * 2.0, 0.3);
    c = texture2D(inputImageTexture3, vec2(dot(c, vec3(0.333)), 0.5)).rgb * 0.2 + c * 0.8;
    float l = dot(c, vec3(0.299, 0.587, 0.114));
    c = clamp(mix(vec3(l), c, 1.4), 0.0, 1.0);
    gl_FragColor = vec4(mix(src.rgb, c, strength), src.a);
}
