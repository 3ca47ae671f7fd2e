vec4 effectColor(vec2 coord) {
    vec2 cell = floor(coord * 3.0);
    vec2 p = fract(coord * 3.0);
    if (mod(cell.x, 2.0) > 0.5) p.x = 1.0 - p.x;
    if (mod(cell.y, 2.0) > 0.5) p.y = 1.0 - p.y;
    return texture2D(sTexture, p);
}
