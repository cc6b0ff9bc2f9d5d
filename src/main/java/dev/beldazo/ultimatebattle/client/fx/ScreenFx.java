/*
 * Collects one frame's screen-space post-effect strengths, centres and tints as plain floats for
 * shader uniforms. The flash, vignette, impact, speed-line and zoom setters keep only the
 * strongest request, and its colour or centre goes with it. Several sources in one frame therefore
 * combine by maximum, not by sum. reset restores the starting values and idle reports whether
 * every listed strength is negligible.
 */
package dev.beldazo.ultimatebattle.client.fx;

/** Post-stack inputs for screen-space FX. All fields are shader-uniform scalars. */
public final class ScreenFx {

    /** 0..1 — global screen-shake amplitude. */
    public float shake;
    /** 0..1 — RGB edge separation. */
    public float aberration;
    /** 0..1 — strength of the desaturation toward grey. */
    public float desaturate;
    /** 0..1 — strength of the radial zoom blur. */
    public float zoomBlur;

    public float zoomX = 0.5f, zoomY = 0.5f; // screen-space center of the zoom blur
    public float flash;
    public float flashR;
    public float flashG;
    public float flashB;

    public float vignette;
    public float vignetteR;
    public float vignetteG;
    public float vignetteB;

    public float impact;
    public float impactMode;
    public float impactX = 0.5f;
    public float impactY = 0.5f;

    public float speed;
    public float speedX = 0.5f;
    public float speedY = 0.5f;

    public float bloom = 0.35f;
    /** 0..1 — contrast (stopped-world grade). */
    public float contrast;
    /** 0..1 — film grain (stopped-world grade). */
    public float grain;

    /**
     * Writes the same values as the field initialisers, so a reset instance matches a fresh one;
     * bloom returns to 0.35, not 0.
     */
    public void reset() {
        shake = aberration = desaturate = zoomBlur = 0f;
        zoomX = zoomY = 0.5f;
        flash = flashR = flashG = flashB = 0f;
        vignette = vignetteR = vignetteG = vignetteB = 0f;
        impact = impactMode = 0f;
        impactX = impactY = 0.5f;
        speed = 0f; speedX = speedY = 0.5f;
        bloom = 0.35f;
        contrast = 0f;
        grain = 0f;
    }

    /** No screen effect anywhere near visible right now. */
    public boolean idle() {
        // Each listed strength must be under 0.001; shake, bloom, centres and colours are not
        // consulted.
        return aberration < 0.001f && desaturate < 0.001f && zoomBlur < 0.001f
                && flash < 0.001f && vignette < 0.001f && impact < 0.001f
                && speed < 0.001f && contrast < 0.001f && grain < 0.001f;
    }

    public void flash(int rgb, float amt) {
        // The comparison is strict, so an equal or weaker request changes neither strength nor
        // colour: flash(red, 0.3) then flash(blue, 0.2) keeps red at 0.3.
        if (amt > flash) {
            flash = amt;
            // Unpacks 0xRRGGBB into 0..1 channels: 0xFF8000 gives 1.0, 128/255 ≈ 0.502 and 0.0,
            // and bits above the low 24 are masked away.
            flashR = ((rgb >> 16) & 0xFF) / 255f;
            flashG = ((rgb >> 8) & 0xFF) / 255f;
            flashB = (rgb & 0xFF) / 255f;
        }
    }

    public void vignette(int rgb, float amt) {
        if (amt > vignette) {
            vignette = amt;
            vignetteR = ((rgb >> 16) & 0xFF) / 255f;
            vignetteG = ((rgb >> 8) & 0xFF) / 255f;
            vignetteB = (rgb & 0xFF) / 255f;
        }
    }

    /**
     * uv needs at least two elements, x then y; speedLines and zoom read it the same way.
     */
    public void impact(float amt, int mode, float[] uv) {
        if (amt > impact) {
            impact = amt;
            impactMode = mode;
            impactX = uv[0];
            impactY = uv[1];
        }
    }

    public void speedLines(float amt, float[] uv) {
        if (amt > speed) {
            speed = amt;
            speedX = uv[0];
            speedY = uv[1];
        }
    }

    public void zoom(float amt, float[] uv) {
        if (amt > zoomBlur) {
            zoomBlur = amt;
            zoomX = uv[0];
            zoomY = uv[1];
        }
    }

    /**
     * s = 1 raises the grades to at least 1 desaturation, 0.35 contrast and 0.25 grain, and
     * Math.max keeps any higher value already set.
     */
    public void stoppedWorld(float s) {
        desaturate = Math.max(desaturate, s);
        contrast = Math.max(contrast, 0.35f * s);
        grain = Math.max(grain, 0.25f * s);
    }
}
