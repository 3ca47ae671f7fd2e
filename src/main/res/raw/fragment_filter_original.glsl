vec4 filterColor(vec4 color) {
    return color;
}
