// Overlay parts (indicator, graph, text box). Positions are in view pixels around the centre;
// uProjectionMatrix maps them to the target. vIndex.x picks the entry of uUVOffset that shifts
// u, which is how one glyph quad shows any cell of the atlas row.
uniform mat4 uProjectionMatrix;
uniform mat4 uModelMatrix;
uniform float uUVOffset[8];
attribute vec4 vPosition;
attribute vec2 vUV;
attribute vec2 vIndex;
varying vec2 fUV;

void main() {
    fUV = vec2(vUV.x + uUVOffset[int(vIndex.x)], vUV.y);
    gl_Position = uProjectionMatrix * uModelMatrix * vPosition;
}
