vec4 filterColor(vec4 color) {
    vec3 c = color.rgb * vec3(1.12, 1.05, 0.85) + vec3(0.04, 0.02, 0.0);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
