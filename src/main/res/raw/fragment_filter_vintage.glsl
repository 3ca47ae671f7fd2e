vec4 filterColor(vec4 color) {
    vec3 s = vec3(dot(color.rgb, vec3(0.393, 0.769, 0.189)),
                  dot(color.rgb, vec3(0.349, 0.686, 0.168)),
                  dot(color.rgb, vec3(0.272, 0.534, 0.131)));
    vec3 c = mix(color.rgb, s, 0.8) * 0.9 + 0.05;
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
