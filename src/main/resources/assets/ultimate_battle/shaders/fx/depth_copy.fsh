void main() {
    gl_FragDepth = texture(DepthSampler, texCoord).r;
}
