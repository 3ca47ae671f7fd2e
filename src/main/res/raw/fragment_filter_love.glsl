vec4 filterColor(vec4 color) {
    vec3 c = color.rgb * vec3(1.12, 0.92, 1.0) + vec3(0.08, 0.0, 0.04);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
