vec4 filterColor(vec4 color) {
    vec3 c = color.rgb * vec3(0.9, 1.0, 1.15) + vec3(0.0, 0.02, 0.05);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
