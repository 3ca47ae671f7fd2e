vec4 effectColor(vec2 coord) {
    return texture2D(sTexture, coord);
}
