/*
 * Defines the fighting styles, each with a string id, a display title and two packed int colours,
 * `color` and `accent`. `skill` finds a style's skill for a slot by scanning `FightSkill`, and
 * `byId` turns a stored or sent id back into a style.
 */
package dev.beldazo.ultimatebattle;

public enum Style {
    BLADE("blade", "Blade", 0xE8F6FF, 0xFF2E4D),
    MARTIAL("martial", "Martial", 0xFF8A2A, 0xFFD24A),
    KI("ki", "Ki", 0x46C2FF, 0xB8F1FF),
    SHADOW("shadow", "Shadow", 0xA070FF, 0xE6CCFF),
    THUNDER("thunder", "Thunder", 0x82D2FF, 0xFFE14A),
    MIRAGE("mirage", "Mirage", 0x5CF2C8, 0xE8FFF6),
    CELESTIAL("celestial", "Celestial", 0xFFC94A, 0xFF5A3C),
    COSMIC("cosmic", "Cosmic", 0xFF4FD8, 0x8FE8FF),
    ABYSS("abyss", "Abyss", 0xB026FF, 0xE2C2FF),
    CIPHER("cipher", "Cipher", 0xFF2A3A, 0xC9CCD6),
    LANCER("lancer", "Lancer", 0x4F7BFF, 0xE6EEFF),
    RIFT("rift", "Rift", 0x9B4DFF, 0x3CF0B4),
    VALKYRIE("valkyrie", "Valkyrie", 0xF4F7FF, 0xFFD36B),
    REAPER("reaper", "Reaper", 0xD3152B, 0xFF6A6A),
    TITAN("titan", "Titan", 0xE8641A, 0xFFB15C);

    public final String id;
    public final String title;
    public final int color;
    public final int accent;

    Style(String id, String title, int color, int accent) {
        this.id = id;
        this.title = title;
        this.color = color;
        this.accent = accent;
    }

    /**
     * Scans every `FightSkill` in declaration order and returns the first one with this style and
     * this slot that is not a beast skill, so beast variants are never returned here. A slot with
     * no matching skill throws `IllegalArgumentException` instead of returning null.
     */
    public FightSkill skill(int slot) {
        for (FightSkill skill : FightSkill.values()) {
            if (skill.style == this && skill.slot == slot && !skill.beast) {
                return skill;
            }
        }
        throw new IllegalArgumentException("slot " + slot);
    }

    /**
     * Matches the id exactly and case-sensitively. An unknown id, an empty string or null all fall
     * back to `BLADE` instead of failing, because `style.id.equals(null)` is false.
     */
    public static Style byId(String id) {
        for (Style style : values()) {
            if (style.id.equals(id)) {
                return style;
            }
        }
        return BLADE;
    }
}
