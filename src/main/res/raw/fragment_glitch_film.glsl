vec4 effectColor(vec2 coord) {
    float t = floor(uProgress * 24.0);
    float jx = (fract(sin(t * 12.9898) * 43758.5453) - 0.5) * 0.004;
    float jy = (fract(sin(t * 78.233) * 43758.5453) - 0.5) * 0.008;
    vec4 c = texture2D(sTexture, clamp(coord + vec2(jx, jy), 0.0, 1.0));
    float grain = fract(sin(dot(coord + t, vec2(12.9898, 78.233))) * 43758.5453) - 0.5;
    float flicker = 0.92 + 0.08 * fract(sin(t * 4.1414) * 43758.5453);
    c.rgb = clamp(c.rgb * flicker + grain * 0.08, 0.0, 1.0);
    return c;
}
