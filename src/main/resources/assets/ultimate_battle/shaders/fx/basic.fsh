void main() {
    fragColor = texture(DiffuseSampler, texCoord);
    fragAux = vec4(0.0);
}
