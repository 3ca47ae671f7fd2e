vec4 filterColor(vec4 color) {
    vec3 c = color.rgb * vec3(0.95, 1.15, 0.92) + vec3(0.0, 0.03, 0.0);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
