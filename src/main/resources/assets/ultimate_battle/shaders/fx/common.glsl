#version 150

in vec2 texCoord;
out vec4 fragColor;
out vec4 fragAux;

uniform sampler2D DiffuseSampler;
uniform sampler2D DepthSampler;
