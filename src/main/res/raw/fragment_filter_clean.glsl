vec4 filterColor(vec4 color) {
    float g = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    vec3 c = mix(vec3(g), color.rgb, 0.8) * 1.05 + 0.04;
    c += vec3(-0.01, 0.01, 0.03);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
