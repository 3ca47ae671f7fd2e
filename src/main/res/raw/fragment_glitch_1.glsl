vec4 effectColor(vec2 coord) {
    float t = floor(uProgress * 12.0);
    float row = floor(coord.y * 24.0);
    float r = fract(sin(dot(vec2(row, t), vec2(12.9898, 78.233))) * 43758.5453);
    float shift = step(0.8, r) * (r - 0.9) * 0.4;
    return texture2D(sTexture, vec2(fract(coord.x + shift), coord.y));
}
