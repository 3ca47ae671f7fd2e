vec4 effectColor(vec2 coord) {
    float t = floor(uProgress * 8.0);
    vec2 block = floor(coord * vec2(16.0, 9.0));
    float r = fract(sin(dot(block + t, vec2(12.9898, 78.233))) * 43758.5453);
    vec2 offset = step(0.92, r) * (vec2(r, fract(r * 7.0)) - 0.5) * 0.1;
    vec4 c = texture2D(sTexture, clamp(coord + offset, 0.0, 1.0));
    return step(0.97, r) > 0.5 ? c.gbra : c;
}
