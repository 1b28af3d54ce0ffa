// Texture colours are premultiplied. uMix 1 draws the graph line instead: fUV.y runs from -1 to 1
// across the line, and the edges fade out.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
uniform float uMix;
varying vec2 fUV;

void main() {
    vec4 texColor = texture2D(uTexture, fUV);
    float edge = 1.0 - smoothstep(0.6, 1.0, abs(fUV.y));
    vec4 lineColor = vec4(1.0, 0.85, 0.3, 1.0) * edge;
    gl_FragColor = mix(texColor, lineColor, uMix) * uAlpha;
}
