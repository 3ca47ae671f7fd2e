vec4 effectColor(vec2 coord) {
    vec2 p = fract(coord * 2.0);
    if (coord.x > 0.5) p.x = 1.0 - p.x;
    if (coord.y > 0.5) p.y = 1.0 - p.y;
    return texture2D(sTexture, p);
}
