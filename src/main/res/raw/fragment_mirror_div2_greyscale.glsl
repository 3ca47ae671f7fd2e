vec4 effectColor(vec2 coord) {
    vec2 p = coord;
    if (p.x > 0.5) p.x = 1.0 - p.x;
    vec4 c = texture2D(sTexture, p);
    float g = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(vec3(g), c.a);
}
