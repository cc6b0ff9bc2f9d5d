// Stand-in for the host (Minecraft): where damage came from (type name, causing and direct
// entity) and which protections it skips.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity, directEntity;
    private final boolean bypassesArmor, bypassesInvulnerability;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, boolean bypassesArmor,
            boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesArmor = bypassesArmor;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    /** The entity responsible (the attacker). */
    public Entity getEntity() { return causingEntity; }

    /** The entity that actually dealt the hit. */
    public Entity getDirectEntity() { return directEntity; }

    public boolean bypassesArmor() { return bypassesArmor; }

    public boolean bypassesInvulnerability() { return bypassesInvulnerability; }

    /**
     * One flag decides invulnerability, resistance and cooldown bypass here; Minecraft keeps
     * separate damage type tags for each.
     */
    public boolean bypassesResistance() { return bypassesInvulnerability; }

    public boolean bypassesCooldown() { return bypassesInvulnerability; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
