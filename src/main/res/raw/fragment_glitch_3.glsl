vec4 effectColor(vec2 coord) {
    float t = uProgress;
    float line = floor(coord.y * 200.0);
    float r = fract(sin(dot(vec2(line, floor(t * 20.0)), vec2(12.9898, 78.233))) * 43758.5453);
    float shake = (r - 0.5) * 0.01 + sin(coord.y * 40.0 + t * 30.0) * 0.004;
    vec4 c = texture2D(sTexture, vec2(clamp(coord.x + shake, 0.0, 1.0), coord.y));
    c.rgb *= 0.9 + 0.1 * step(0.5, fract(coord.y * 200.0));
    return c;
}
