void main() {
    gl_FragColor = filterColor(effectColor(vTextureCoord));
}
