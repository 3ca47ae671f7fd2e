vec4 filterColor(vec4 color) {
    return vec4(clamp(color.rgb * 1.15 + 0.06, 0.0, 1.0), color.a);
}
