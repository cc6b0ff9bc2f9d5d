/*
 * Defines every move a fighter can perform as a constant carrying its style, a slot number,
 * display text, targeting mode, cooldown and duration. The slot decides the derived queries: 2
 * marks an ultimate, the only kind that gets the 26-tick lead-in from preroll, and 4 marks a basic
 * attack. The target decides lockOn. Skills are looked up by ordinal through byIndex and by
 * beast-form index through beast, and Combo.skill picks each style's basic constant. Only
 * appending new constants keeps every existing index stable.
 */
package dev.beldazo.ultimatebattle;

/**
 * Every fighting skill as data: style, slot, targeting, cooldown, duration
 * and the two description lines. The ordinal is the index used by [byIndex].
 */
public enum FightSkill {
    /**
     * Like most slot 0 moves it takes an OPTIONAL target, so lockOn is true and its second line
     * describes the no-lock behaviour.
     */
    IAI_FLASH(Style.BLADE, 0, "Iai Flash", Target.OPTIONAL, 70, 30,
            "Flash-step cut through the target",
            "No lock: dash-cut straight ahead"),
    CRESCENT_WAVE(Style.BLADE, 1, "Crescent Wave", Target.AREA, 90, 40,
            "A flying crescent of steel",
            "Cuts everything in its path"),
    /**
     * As a slot 2 ultimate it reports ultimate() true and a preroll of 26. Its cooldown of 600
     * matches every other slot 2 move except DEVOUR.
     */
    THOUSAND_CUTS(Style.BLADE, 2, "Thousand Cuts", Target.REQUIRED, 600, 145,
            "Time stops, a thousand cuts",
            "The sheath clicks - all of them open"),

    /**
     * The only slot 0 move with a REQUIRED target rather than an OPTIONAL one.
     */
    RUSH_COMBO(Style.MARTIAL, 0, "Rush Combo", Target.REQUIRED, 110, 64,
            "Punch barrage, uppercut, chase",
            "Fire-fist slam back into the ground"),
    QUAKE_STOMP(Style.MARTIAL, 1, "Quake Stomp", Target.AREA, 100, 50,
            "Stomp that cracks the ground",
            "Throws everyone nearby"),
    /**
     * An ultimate with an AREA target: lockOn() is false, yet ultimate() still holds, so it keeps
     * the 26-tick preroll.
     */
    METEOR_FIST(Style.MARTIAL, 2, "Meteor Fist", Target.AREA, 600, 140,
            "Rocket into the sky, dive back",
            "A meteor fist craters the ground"),

    KI_BARRAGE(Style.KI, 0, "Ki Barrage", Target.OPTIONAL, 80, 50,
            "Twelve homing ki blasts",
            "No lock: fires where you aim"),
    AURA_BURST(Style.KI, 1, "Aura Burst", Target.AREA, 100, 45,
            "Your aura explodes outward",
            "Blasts every enemy away"),
    /**
     * The only ultimate whose target is OPTIONAL; the others are REQUIRED or AREA.
     */
    SPIRIT_CANNON(Style.KI, 2, "Spirit Cannon", Target.OPTIONAL, 600, 160,
            "Long charge, colossal beam",
            "Burns all the way to the horizon"),

    SHADOW_STEP(Style.SHADOW, 0, "Shadow Step", Target.OPTIONAL, 70, 30,
            "Vanish, reappear behind the target",
            "Spinning back-kick from the dark"),
    SHADOW_BIND(Style.SHADOW, 1, "Shadow Bind", Target.AREA, 110, 60,
            "Tendrils rise and hold every foe",
            "Squeezes them as they struggle"),
    ECLIPSE_BARRAGE(Style.SHADOW, 2, "Eclipse Barrage", Target.REQUIRED, 600, 125,
            "Kick to the sky, strike from all sides",
            "Then drive it back into the ground"),

    LIGHTNING_STEP(Style.THUNDER, 0, "Lightning Step", Target.OPTIONAL, 80, 34,
            "Become lightning, cut through 3 times",
            "Every trail bursts at once"),
    STORM_FIELD(Style.THUNDER, 1, "Storm Field", Target.AREA, 100, 50,
            "Chain lightning leaps foe to foe",
            "Three waves, the last from the sky"),
    RAIJIN_DESCENT(Style.THUNDER, 2, "Raijin Descent", Target.REQUIRED, 600, 170,
            "Ride lightning, summon the storm dragon",
            "Eight strikes and a final thunderbolt"),

    MIRROR_SPLIT(Style.MIRAGE, 0, "Mirror Split", Target.OPTIONAL, 80, 30,
            "Split in three, strike from three sides",
            "No lock: all three dash forward in a fan"),
    PHANTOM_LEGION(Style.MIRAGE, 1, "Phantom Legion", Target.AREA, 100, 50,
            "Six clones leap at the nearest foes",
            "Then every clone bursts into shards"),
    INFINITE_MIRAGE(Style.MIRAGE, 2, "Infinite Mirage", Target.REQUIRED, 600, 150,
            "Twelve clones juggle it in the sky",
            "All return to you for the drop kick"),

    FLYING_SWORD(Style.CELESTIAL, 0, "Flying Sword", Target.OPTIONAL, 80, 40,
            "Your jian flies, piercing three times",
            "No lock: it cuts a line and comes back"),
    TRIGRAM_ARRAY(Style.CELESTIAL, 1, "Eight Trigram Array", Target.AREA, 100, 56,
            "A bagua seal raises eight swords",
            "Each one flies at a nearby foe"),
    CELESTIAL_ATTACK(Style.CELESTIAL, 2, "Celestial Attack", Target.REQUIRED, 600, 190,
            "The heavens open, a sea of swords falls",
            "They forge one colossal blade"),

    COMET_LANCE(Style.COSMIC, 0, "Comet Lance", Target.OPTIONAL, 80, 34,
            "A comet bursts from the staff",
            "Pierces everything in its path"),
    GRAVITY_WELL(Style.COSMIC, 1, "Gravity Well", Target.AREA, 100, 62,
            "A singularity swallows the field",
            "Then collapses and flings them away"),
    EVENT_HORIZON(Style.COSMIC, 2, "Event Horizon", Target.REQUIRED, 600, 205,
            "Kick it through a portal into deep space",
            "Grind it on a black hole, kick it home"),

    RENDING_CLAW(Style.ABYSS, 0, "Rending Claw", Target.OPTIONAL, 80, 30,
            "Your arm turns beast, three claws rend",
            "No lock: tears the air ahead"),
    FERAL_POUNCE(Style.ABYSS, 1, "Feral Pounce", Target.OPTIONAL, 100, 40,
            "Leap on the prey, claws crossed",
            "Scars the ground where it lands"),
    /**
     * Although it starts the beast form, its beast flag stays false because it uses the
     * eight-argument constructor, so it is an ordinary slot 2 ultimate.
     */
    ABYSSAL_FUSION(Style.ABYSS, 2, "Abyssal Fusion", Target.REQUIRED, 600, 80,
            "Become the beast for 15 seconds",
            "Opens with a crossed rend"),

    // Beast-form moves, used only while the Abyss beast form is active.
    RAVAGE(Style.ABYSS, 0, "Ravage", Target.OPTIONAL, 60, 28,
            "Charge in: right claw, left claw, crush",
            "Every swing tears the air", true),
    /**
     * Returned by beast(1); beast(0) returns RAVAGE, declared just above.
     */
    CRATER_POUNCE(Style.ABYSS, 1, "Crater Pounce", Target.OPTIONAL, 70, 32,
            "Leap high and land on them with both claws",
            "The ground splits in a star", true),
    /**
     * Returned by beast(int) for every index other than 0 and 1. Its slot of 2 makes ultimate()
     * true, so it also gets the 26-tick preroll. Its cooldown is 0, unlike every other ultimate.
     */
    DEVOUR(Style.ABYSS, 2, "Devour", Target.REQUIRED, 0, 112,
            "Pounce, rip, hurl it skyward, meteor slam",
            "Ends Beast Mode - once per fusion", true),
    /**
     * Slot 3 is neither basic nor ultimate, so both predicates are false and preroll() is 0; both
     * description lines are empty.
     */
    BEAST_SWIPE(Style.ABYSS, 3, "Beast Swipe", Target.OPTIONAL, 8, 8, "", "", true),
    /**
     * Holds the same data as BEAST_SWIPE but is a separate constant, so the two get distinct
     * ordinals and byIndex can tell them apart.
     */
    BEAST_SWIPE_LEFT(Style.ABYSS, 3, "Beast Swipe", Target.OPTIONAL, 8, 8, "", "", true),
    /**
     * AREA target with cooldown 0 and a duration of 2, the shortest duration in the enum.
     */
    BEAST_STOMP(Style.ABYSS, 3, "Beast Stomp", Target.AREA, 0, 2, "", "", true),
    BEAST_REVERT(Style.ABYSS, 3, "Beast Revert", Target.AREA, 0, 30, "", "", true),

    MARK_DASH(Style.CIPHER, 0, "Mark Dash", Target.OPTIONAL, 80, 30,
            "Dash-cut through, mark them for the drone",
            "No lock: dashes straight ahead"),
    SWARM_PROTOCOL(Style.CIPHER, 1, "Swarm Protocol", Target.AREA, 110, 72,
            "The drone splits into four gunships",
            "They fire on every foe, marks first"),
    ORBITAL_LOCK(Style.CIPHER, 2, "Orbital Lock", Target.AREA, 600, 170,
            "The drone locks every foe from orbit",
            "Strike each lock, then the sky fires"),
    /**
     * A slot 3 move used outside beast form, so its beast flag is false.
     */
    DRONE_SHOT(Style.CIPHER, 3, "Drone Shot", Target.OPTIONAL, 40, 8, "", ""),

    // Basic attacks, one per style (slot 4).
    BLADE_BASIC(Style.BLADE, 4, "Steel Rhythm", Target.OPTIONAL, 0, 40, "", ""),
    /**
     * Basic attacks all have cooldown 0 and empty description lines. Most last 40; the exceptions
     * are SHADOW_BASIC at 60 and the two Lancer extras at 80 and 100.
     */
    MARTIAL_BASIC(Style.MARTIAL, 4, "Fist Rhythm", Target.OPTIONAL, 0, 40, "", ""),
    KI_BASIC(Style.KI, 4, "Ki Shot", Target.OPTIONAL, 0, 40, "", ""),
    SHADOW_BASIC(Style.SHADOW, 4, "Night Marks", Target.OPTIONAL, 0, 60, "", ""),
    THUNDER_BASIC(Style.THUNDER, 4, "Static Strikes", Target.OPTIONAL, 0, 40, "", ""),
    MIRAGE_BASIC(Style.MIRAGE, 4, "Echo Strikes", Target.OPTIONAL, 0, 40, "", ""),
    CELESTIAL_BASIC(Style.CELESTIAL, 4, "Heavenly Edge", Target.OPTIONAL, 0, 40, "", ""),
    COSMIC_BASIC(Style.COSMIC, 4, "Star Shot", Target.OPTIONAL, 0, 40, "", ""),
    ABYSS_BASIC(Style.ABYSS, 4, "Fang Rush", Target.OPTIONAL, 0, 40, "", ""),
    CIPHER_BASIC(Style.CIPHER, 4, "Cut & Tag", Target.OPTIONAL, 0, 40, "", ""),

    LANCER_BASIC(Style.LANCER, 4, "Skylance Form", Target.OPTIONAL, 0, 40, "", ""),
    /**
     * Also slot 4, so basic() is true for it and for LANCER_JAVELIN, though Combo.skill maps
     * Lancer only to LANCER_BASIC.
     */
    LANCER_CHARGE(Style.LANCER, 4, "Skylance Charge", Target.OPTIONAL, 0, 80, "", ""),
    LANCER_JAVELIN(Style.LANCER, 4, "Sky Javelin", Target.OPTIONAL, 0, 100, "", ""),
    RIFT_BASIC(Style.RIFT, 4, "Gate Step", Target.OPTIONAL, 0, 40, "", ""),

    PIERCING_LUNGE(Style.LANCER, 0, "Piercing Lunge", Target.OPTIONAL, 80, 30,
            "Lunge through every foe in a line",
            "No lock: drives straight ahead"),
    CRESCENT_SWEEP(Style.LANCER, 1, "Crescent Sweep", Target.AREA, 100, 40,
            "One full spin of the spear",
            "A crescent of light throws them back"),
    /**
     * Its duration of 222 is the longest of any skill.
     */
    GUNGNIR(Style.LANCER, 2, "Gungnir", Target.REQUIRED, 600, 222,
            "Chain it, rise, open the celestial gate",
            "A colossal spear falls on all around it"),

    BLINK_GATE(Style.RIFT, 0, "Blink Gate", Target.OPTIONAL, 80, 26,
            "Step through a portal behind the target",
            "Out the other side with a back-kick"),
    RIFT_RICOCHET(Style.RIFT, 1, "Rift Ricochet", Target.OPTIONAL, 100, 40,
            "Kick the target into a ring of portals",
            "It ricochets gate to gate, then is slammed down"),
    THREE_REALMS(Style.RIFT, 2, "Three Realms", Target.REQUIRED, 600, 190,
            "Through the Nether, through the End",
            "Then home, with a kick from the sky"),

    SKYWARD_REND(Style.VALKYRIE, 0, "Skyward Rend", Target.OPTIONAL, 80, 44,
            "Swoop in and rend it into the sky",
            "Two cuts in the air, then slam it down"),
    FEATHER_GALE(Style.VALKYRIE, 1, "Feather Gale", Target.AREA, 100, 52,
            "The wings burst open: a storm of steel feathers",
            "They tear back home, pinning the twice-struck"),
    VALHALLA_ASCENSION(Style.VALKYRIE, 2, "Valhalla Ascension", Target.REQUIRED, 600, 158,
            "Snatch it and rocket far above the clouds",
            "Drop it, strike it again and again as it falls"),
    /**
     * Valkyrie's slot 3 move: an AREA target with cooldown 6, so lockOn() is false.
     */
    WING_FLAP(Style.VALKYRIE, 3, "Wing Beat", Target.AREA, 6, 12, "", ""),

    HOOK_REAP(Style.REAPER, 0, "Hook & Reap", Target.OPTIONAL, 80, 42,
            "Throw the scythe, hook it, drag it in",
            "Reap it into the air, cross-cut it there"),
    DEATH_WHIRL(Style.REAPER, 1, "Death Whirl", Target.AREA, 100, 46,
            "Spin forward in a storm of cuts",
            "Pulls them in, then slams the scythe down"),
    FINAL_HARVEST(Style.REAPER, 2, "Final Harvest", Target.REQUIRED, 600, 136,
            "The world goes grey: an endless air combo",
            "Swung, thrown up, reaped into the ground"),
    /**
     * Declared after the Reaper moves, apart from the other basics. Lookups go by ordinal, so its
     * position in this list fixes its index, not its grouping by style.
     */
    REAPER_BASIC(Style.REAPER, 4, "Reaping Waltz", Target.OPTIONAL, 0, 40, "", ""),
    VALKYRIE_BASIC(Style.VALKYRIE, 4, "Wingblade Dance", Target.OPTIONAL, 0, 40, "", ""),

    EARTHSPLITTER(Style.TITAN, 0, "Earthsplitter", Target.OPTIONAL, 80, 36,
            "Drag the blade and rip it upward",
            "A fissure tears ahead, flinging all on it"),
    IRON_CYCLONE(Style.TITAN, 1, "Iron Cyclone", Target.AREA, 100, 46,
            "Spin with the blade held out",
            "Draws them in, then crashes it down"),
    SIEGE_BREAKER(Style.TITAN, 2, "Siege Breaker", Target.REQUIRED, 600, 132,
            "Six blows, each heavier than the last",
            "Driven into the ground, the blade planted"),
    TITAN_BASIC(Style.TITAN, 4, "Titan's March", Target.OPTIONAL, 0, 40, "", ""),
    /**
     * The lone semicolon ends the constant list and lets the last constant keep a trailing comma,
     * so appending needs no edit to it.
     */
    ;

    public final Style style;
    /**
     * Slots 0 and 1 hold each style's ordinary skills, 2 the ultimate, 3 extra moves and 4 basic
     * attacks. basic(), ultimate() and preroll() read only this field.
     */
    public final int slot;
    public final String title;
    /** How the skill picks its target. */
    public final Target target;
    /**
     * Not read by any method here. Values range from 0, for basics and some beast moves, up to 600
     * for ultimates.
     */
    public final int cooldown;
    /**
     * Ranges from 2 for BEAST_STOMP to 222 for GUNGNIR.
     */
    public final int duration;
    /**
     * Empty for every slot 3 and slot 4 move; the same holds for line2.
     */
    public final String line1;
    public final String line2;
    /** True for the moves that exist only while Abyss Beast Mode is active. */
    public final boolean beast;

    /**
     * REQUIRED and OPTIONAL both count as lock-on through lockOn(); only AREA does not.
     */
    public enum Target {
        REQUIRED,
        OPTIONAL,
        AREA
    }

    /**
     * Delegates with beast false, so every constant built with eight arguments is an ordinary
     * move.
     */
    FightSkill(Style style, int slot, String title, Target target, int cooldown,
               int duration, String line1, String line2) {
        this(style, slot, title, target, cooldown, duration, line1, line2, false);
    }

    /**
     * Stores the arguments as given, with no range check on slot, cooldown or duration; the
     * helpers rely on the slot values in the constant list.
     */
    FightSkill(Style style, int slot, String title, Target target, int cooldown,
               int duration, String line1, String line2, boolean beast) {
        this.style = style;
        this.slot = slot;
        this.title = title;
        this.target = target;
        this.cooldown = cooldown;
        this.duration = duration;
        this.line1 = line1;
        this.line2 = line2;
        this.beast = beast;
    }

    /**
     * Any index other than 0 or 1, including negatives and values above 2, falls through to
     * DEVOUR, so this never returns null.
     */
    public static FightSkill beast(int index) {
        return index == 0 ? RAVAGE : index == 1 ? CRATER_POUNCE : DEVOUR;
    }

    public boolean basic() {
        return slot == 4;
    }

    /**
     * DEVOUR also has slot 2, so a beast-form move can count as an ultimate.
     */
    public boolean ultimate() {
        return slot == 2;
    }

    /** Lead-in ticks before the skill acts: only ultimates have one. */
    public int preroll() {
        // For example, GUNGNIR returns 26, while IAI_FLASH and every basic attack return 0.
        return ultimate() ? 26 : 0;
    }

    /**
     * Only AREA returns false, so ORBITAL_LOCK, METEOR_FIST and every other AREA skill report no
     * lock-on, while REQUIRED and OPTIONAL skills do.
     */
    public boolean lockOn() {
        return target != Target.AREA;
    }

    /**
     * Indices below 0, or at or past the number of constants, give null rather than an exception,
     * so callers must check the result.
     */
    public static FightSkill byIndex(int index) {
        // values() returns a fresh copy of the constant array on each call, so every lookup
        // allocates.
        FightSkill[] all = values();
        return index >= 0 && index < all.length ? all[index] : null;
    }
}
