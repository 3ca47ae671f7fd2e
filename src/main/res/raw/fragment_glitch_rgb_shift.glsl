vec4 effectColor(vec2 coord) {
    float shift = 0.01 * sin(uProgress * 6.0);
    vec4 c = texture2D(sTexture, coord);
    c.r = texture2D(sTexture, vec2(clamp(coord.x + shift, 0.0, 1.0), coord.y)).r;
    c.b = texture2D(sTexture, vec2(clamp(coord.x - shift, 0.0, 1.0), coord.y)).b;
    return c;
}
