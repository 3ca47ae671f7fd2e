vec4 effectColor(vec2 coord) {
    float t = floor(uProgress * 10.0);
    float r = fract(sin(t * 12.9898) * 43758.5453);
    float amount = step(0.6, r) * r * 0.03;
    vec2 d = vec2(amount, amount * 0.5);
    vec4 c = texture2D(sTexture, coord);
    c.r = texture2D(sTexture, clamp(coord + d, 0.0, 1.0)).r;
    c.b = texture2D(sTexture, clamp(coord - d, 0.0, 1.0)).b;
    return c;
}
