vec4 filterColor(vec4 color) {
    vec3 c = (color.rgb - 0.5) * 0.75 + 0.5;
    c *= vec3(1.06, 1.04, 0.88);
    c += vec3(0.02, 0.04, 0.0);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
