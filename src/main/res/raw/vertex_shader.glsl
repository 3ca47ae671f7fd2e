attribute vec4 aPosition;
attribute vec4 aTextureCoord;
uniform mat4 uMVPMatrix;
uniform vec2 uScale;
uniform float uRotation;
uniform int isFlipHorizontal;
uniform int isFlipVertical;
varying vec2 vTextureCoord;

void main() {
    float a = radians(uRotation);
    vec2 p = aPosition.xy * uScale;
    p = vec2(p.x * cos(a) - p.y * sin(a), p.x * sin(a) + p.y * cos(a));
    gl_Position = uMVPMatrix * vec4(p, aPosition.z, aPosition.w);
    vec2 t = aTextureCoord.xy;
    if (isFlipHorizontal == 1) t.x = 1.0 - t.x;
    if (isFlipVertical == 1) t.y = 1.0 - t.y;
    vTextureCoord = t;
}
