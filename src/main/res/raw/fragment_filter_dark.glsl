vec4 filterColor(vec4 color) {
    vec3 c = pow(color.rgb, vec3(1.3)) * 0.8;
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
