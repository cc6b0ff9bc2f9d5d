package dev.beldazo.ultimatebattle.client.fx;

import java.util.function.Consumer;

/**
 * One run of a shader program, with the callback that writes its uniforms.
 */
public record Pass(String program, Consumer<Uniforms> setup, boolean half) {
    /**
     * The two-argument form sets half to false.
     */
    public Pass(String program, Consumer<Uniforms> setup) {
        this(program, setup, false);
    }
}
