vec4 filterColor(vec4 color) {
    vec3 c = color.rgb * vec3(1.15, 1.08, 0.85) + vec3(0.08, 0.05, 0.0);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
