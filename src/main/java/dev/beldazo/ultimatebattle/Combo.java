package dev.beldazo.ultimatebattle;

/**
 * The melee chain as pure functions: per-style recovery times, finisher
 * variants and the per-player chain state.
 */
public final class Combo {
    private Combo() {}

    /**
     * Chain length: steps run 0..3, each recovery table needs exactly HITS entries, and step
     * indices wrap modulo HITS.
     */
    public static final int HITS = 4;
    /** Grace window past the chain's own recovery time before a press
     *  starts a fresh chain. */
    public static final int GRACE = 12;
    /** Finisher variants. */
    public static final int FALLING_CUT = 1;
    /**
     * Variant ids must stay distinct and nonzero, because 0 means a plain melee step in variant()
     * and falls through to the style tables in recovery().
     */
    public static final int FLYING_KNEE = 2;
    public static final int AFTERIMAGE_FEINT = 3;
    public static final int FALLING_STAR = 4;
    public static final int METEOR_DROP = 5;
    public static final int LUNGE_RAKE = 6;
    public static final int SLIDE_CUT = 7;
    public static final int PLUNGING_REAP = 8;
    public static final int CRASH_DOWN = 9;

    /** Reaper momentum: the most consecutive hits that are banked. */
    public static final int MOMENTUM = 3;
    /**
     * Each banked Reaper hit cuts recovery by 12%, up to 36% at MOMENTUM 3. For example, the
     * Reaper step-3 recovery of 17 becomes round(17 * 0.64) = 11.
     */
    public static final float MOMENTUM_SPEED = 0.12f;

    /** Per-style recovery ticks for each of the four chain steps. */
    private static final int[] BLADE    = {7, 7, 9, 13};
    /**
     * Index = chain step. The last entry is the longer pause after the fourth hit.
     */
    private static final int[] MARTIAL  = {5, 5, 6, 12};
    private static final int[] KI       = {6, 6, 6, 14};
    private static final int[] SHADOW   = {5, 5, 6, 12};
    private static final int[] THUNDER  = {4, 4, 4, 11};
    private static final int[] MIRAGE   = {6, 6, 7, 13};
    private static final int[] CELESTIAL= {7, 7, 8, 13};
    private static final int[] COSMIC   = {6, 6, 6, 14};
    private static final int[] ABYSS    = {5, 5, 6, 12};
    private static final int[] CIPHER   = {4, 4, 4, 11};
    private static final int[] LANCER   = {7, 7, 8, 13};
    private static final int[] RIFT     = {6, 6, 8, 14};
    private static final int[] VALKYRIE = {7, 7, 8, 15};
    private static final int[] REAPER   = {9, 9, 10, 17};
    private static final int[] TITAN    = {12, 12, 13, 20};

    // Hold-to-charge: thresholds in ticks held, tiered by [power].
    public static final int HOLD = 5;
    /**
     * Ticks held map to power: 9.9 gives LIGHT, 10 to 19.9 give STRONG, and 20 or more gives FULL.
     */
    public static final int STAGE_1 = 10;
    public static final int STAGE_2 = 20;
    public static final int LIGHT = 1;
    public static final int STRONG = 2;
    public static final int FULL = 3;
    /** Pure: the shot power from ticks held. Below stage 1 = a plain tap. */
    public static int power(float ticksHeld) {
        return ticksHeld >= STAGE_2 ? FULL : ticksHeld >= STAGE_1 ? STRONG : LIGHT;
    }

    /** The basic skill of a style. */
    public static FightSkill skill(Style s) {
        // This switch has no default, so adding a Style will not compile until it is mapped here.
        return switch (s) {
            case BLADE -> FightSkill.BLADE_BASIC;
            case MARTIAL -> FightSkill.MARTIAL_BASIC;
            case KI -> FightSkill.KI_BASIC;
            case SHADOW -> FightSkill.SHADOW_BASIC;
            case THUNDER -> FightSkill.THUNDER_BASIC;
            case MIRAGE -> FightSkill.MIRAGE_BASIC;
            case CELESTIAL -> FightSkill.CELESTIAL_BASIC;
            case COSMIC -> FightSkill.COSMIC_BASIC;
            case ABYSS -> FightSkill.ABYSS_BASIC;
            case CIPHER -> FightSkill.CIPHER_BASIC;
            case LANCER -> FightSkill.LANCER_BASIC;
            case RIFT -> FightSkill.RIFT_BASIC;
            case VALKYRIE -> FightSkill.VALKYRIE_BASIC;
            case REAPER -> FightSkill.REAPER_BASIC;
            case TITAN -> FightSkill.TITAN_BASIC;
        };
    }

    /** Recovery ticks for a (style, step, slot): fixed values for the
     *  finisher variants, otherwise the style's per-step table. */
    public static int recovery(Style s, int step, int slot) {
        // Variant slots are checked first and ignore style and step. Only slot 0 reaches the
        // per-style tables.
        if (slot == FLYING_KNEE || slot == LUNGE_RAKE || slot == SLIDE_CUT) return 9;
        if (slot == PLUNGING_REAP) return 15;
        if (slot == CRASH_DOWN) return 16;
        if (slot == METEOR_DROP) return 14;
        if (slot == FALLING_CUT || slot == AFTERIMAGE_FEINT || slot == FALLING_STAR) return 12;
        return switch (s) {
            // floorMod keeps any step in range, even a negative one: step -1 reads index 3, and
            // step 5 reads index 1.
            case BLADE -> BLADE[Math.floorMod(step, HITS)];
            case ABYSS -> ABYSS[Math.floorMod(step, HITS)];
            case MARTIAL -> MARTIAL[Math.floorMod(step, HITS)];
            case KI -> KI[Math.floorMod(step, HITS)];
            case SHADOW -> SHADOW[Math.floorMod(step, HITS)];
            case MIRAGE -> MIRAGE[Math.floorMod(step, HITS)];
            case CELESTIAL -> CELESTIAL[Math.floorMod(step, HITS)];
            case COSMIC -> COSMIC[Math.floorMod(step, HITS)];
            case CIPHER -> CIPHER[Math.floorMod(step, HITS)];
            case LANCER -> LANCER[Math.floorMod(step, HITS)];
            case RIFT -> RIFT[Math.floorMod(step, HITS)];
            case VALKYRIE -> VALKYRIE[Math.floorMod(step, HITS)];
            case REAPER -> REAPER[Math.floorMod(step, HITS)];
            case TITAN -> TITAN[Math.floorMod(step, HITS)];
            case THUNDER -> THUNDER[Math.floorMod(step, HITS)];
        };
    }

    /** The per-style finisher variant for a step: a charged press takes the
     *  style's charged finisher if it has one; otherwise a sprinting opener
     *  (step 0) takes the style's dash finisher; 0 = a plain melee step. */
    public static int variant(Style s, int step, boolean charged, boolean sprinting) {
        // A charged press wins over sprinting. Styles without a charged finisher fall through, so
        // a charged, sprinting MARTIAL opener still gets FLYING_KNEE.
        if (charged) {
            switch (s) {
                case BLADE: return FALLING_CUT;
                case CELESTIAL: return FALLING_STAR;
                case COSMIC: return METEOR_DROP;
                case REAPER: return PLUNGING_REAP;
                case TITAN: return CRASH_DOWN;
                default: break;
            }
        }
        // Dash finishers only replace the opener. A sprint at steps 1 to 3 stays a plain step.
        if (sprinting && step == 0) {
            return switch (s) {
                case MARTIAL -> FLYING_KNEE;
                case MIRAGE -> AFTERIMAGE_FEINT;
                case ABYSS -> LUNGE_RAKE;
                case CIPHER -> SLIDE_CUT;
                default -> 0;
            };
        }
        return 0;
    }

    /** True for the aerial finishers; they end the chain. */
    public static boolean aerial(int slot) {
        // These are exactly the charged variants from variant(). advance() restarts the chain at
        // step 0 after any of them.
        return slot == FALLING_CUT || slot == FALLING_STAR
                || slot == METEOR_DROP || slot == PLUNGING_REAP
                || slot == CRASH_DOWN;
    }

    /** True for the sprinting (dash) finishers. */
    public static boolean sprint(int slot) {
        return slot == FLYING_KNEE || slot == AFTERIMAGE_FEINT
                || slot == LUNGE_RAKE || slot == SLIDE_CUT;
    }

    /** Runtime chain state, one per player. */
    public static final class State {
        /**
         * Index of the step the next continuing press fires, always in 0..HITS-1.
         */
        private int next;
        // Far-past sentinel so the first step never counts as continuing a chain.
        private int lastAt = -1 << 30;
        // Recovery ticks of the last recorded step.
        private int recovery;
        // Reaper momentum: consecutive hits within recovery+grace.
        private int momentum;

        /** Whether a move is allowed on this beat, with `grace` ticks of early leeway. */
        public boolean ready(int beat, int grace) {
            // Example: lastAt 100, recovery 7, grace 2 means ready from beat 105. After a reset,
            // any ordinary beat is ready.
            return beat >= lastAt + recovery - grace;
        }

        /** The step a press on this beat fires: the held position, or 0 once
         *  the chain is older than recovery+GRACE. */
        public int step(int beat) {
            // Example: lastAt 100, recovery 7 means beats up to 119 (gap 19 = 7 + 12) continue the
            // chain, and beat 120 starts over at 0.
            return beat - lastAt > recovery + GRACE ? 0 : next;
        }

        public int momentum() {
            return momentum;
        }

        public void advance(Style s, int beat, int step, int slot) {
            // The window must be measured with the previous step's lastAt and recovery, before
            // they are overwritten below.
            boolean continues = beat - lastAt <= recovery + GRACE;
            // Momentum only builds for REAPER. Another style, or a gap past the window, drops it
            // to 0. It caps at MOMENTUM.
            momentum = s == Style.REAPER && continues
                    ? Math.min(MOMENTUM, momentum + 1) : 0;
            lastAt = beat;
            // Keyed by slot, so finishers take their fixed recovery values instead of the style
            // table.
            recovery = recovery(s, step, slot);
            // Momentum already counts this hit, so the first continuing hit is already shortened.
            // The floor of 3 keeps a minimum pause.
            if (s == Style.REAPER) {
                // Momentum shortens recovery, floored at 3 ticks.
                recovery = Math.max(3, Math.round(recovery
                        * (1f - MOMENTUM_SPEED * momentum)));
            }
            // Aerial finishers end the chain. Otherwise step 3 wraps to 0.
            next = aerial(slot) ? 0 : (step + 1) % HITS;
        }

        /**
         * Restores the initial state, including the far-past sentinel, so the next press opens a
         * fresh chain.
         */
        public void reset() {
            next = 0;
            lastAt = -1 << 30;
            recovery = 0;
            momentum = 0;
        }
    }
}
