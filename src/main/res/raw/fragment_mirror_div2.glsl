vec4 effectColor(vec2 coord) {
    vec2 p = coord;
    if (p.x > 0.5) p.x = 1.0 - p.x;
    return texture2D(sTexture, p);
}
