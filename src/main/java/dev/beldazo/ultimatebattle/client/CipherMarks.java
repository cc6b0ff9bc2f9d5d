/*
 * Keeps marks sent by the server in one map keyed by entity id, each holding its start time, end
 * time and caster id. apply adds or overwrites entries and markedBy looks them up by caster.
 * render draws each live mark as a spinning diamond above its entity and prunes those that expired
 * or whose entity is gone or dead; clear empties the map.
 */
package dev.beldazo.ultimatebattle.client;

import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.net.MarkPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side Cipher marks received from the server, drawn as red diamonds
 * over the marked entities until they expire.
 */
public final class CipherMarks {
    private static final int RED = 0xFF2A3A;

    /** entity id → start, endTime, caster. */
    private static final Map<Integer, float[]> MARKS = new HashMap<>();

    private CipherMarks() {
    }

    /**
     * Times use BattleClient's clock with a zero partial tick; a repeat mark on the same entity
     * replaces the old one, restarting its pop and taking the new caster.
     */
    public static void apply(MarkPayload payload) {
        float now = BattleClient.now(0f);
        for (int id : payload.ids()) {
            MARKS.put(id, new float[]{now, now + payload.ticks(), payload.caster()});
        }
    }

    /** Live marks belonging to the given caster, marked at or after minTime. */
    public static List<LivingEntity> markedBy(int casterId, float minTime) {
        List<LivingEntity> out = new ArrayList<>();
        var mc = Minecraft.getInstance();
        if (mc.level == null) return out;
        for (var entry : MARKS.entrySet()) {
            float[] m = entry.getValue();
            // Expiry time is not checked here, so a mark stays listed until render removes it.
            if ((int) m[2] != casterId || m[0] < minTime) continue;
            if (mc.level.getEntity(entry.getKey()) instanceof LivingEntity le && le.isAlive()) out.add(le);
        }
        return out;
    }

    public static void render(GuiGraphicsExtractor graphics, float partialTick) {
        var mc = Minecraft.getInstance();
        if (MARKS.isEmpty() || mc.level == null || mc.player == null) return;
        var level = mc.level;
        float now = BattleClient.now(partialTick);

        var it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            float[] m = entry.getValue();
            var entity = level.getEntity(entry.getKey());
            // Removing through the iterator prunes, mid-loop, expired marks and marks whose entity
            // is gone or dead.
            if (now > m[1] || !(entity instanceof LivingEntity le) || !le.isAlive()) {
                it.remove();
                continue;
            }
            // With 17 units left, 17 / 2.5 = 6.8 truncates to an even 6 and the mark is drawn;
            // with 14 left, 5.6 gives an odd 5 and the frame is skipped, so the mark toggles every
            // 2.5 units.
            float age = now - m[0];
            float left = m[1] - now;
            // Flicker in the final second so expiry reads before it happens.
            if (left < 20f && (int) (left / 2.5f) % 2 == 1) continue;

            // Anchored at 62 percent of the entity's height; a null projection means no screen
            // point, and the mark is skipped.
            Vec3 pos = le.getPosition(partialTick).add(0, le.getBbHeight() * 0.62, 0);
            float[] xy = FxManager.project(pos, graphics);
            if (xy == null) continue;
            var camera = mc.gameRenderer.mainCamera();
            double dist = Math.max(1.0, camera.position().distanceTo(pos));
            // Size falls off with camera distance, kept at least 1, and is clamped to 5..16 px; a
            // 1.8-tall entity 10 blocks away gives 150 / 10 * 1.8 * 0.25 = 6.75.
            float size = (float) Mth.clamp(150.0 / dist * le.getBbHeight() * 0.25, 5.0, 16.0);

            // New marks shrink in from a larger size.
            float pop = Mth.clamp(age / 5f, 0f, 1f);
            // A new mark starts at 2.6 times its size, eases down to its size over 5 units, and
            // fades in alongside.
            float ring = size * (1f + 1.6f * (1f - Ui.easeOut(pop)));
            diamond(graphics, xy[0], xy[1], ring, age, pop);
        }
    }

    /** A slowly spinning diamond outline with a center dot and side flares. */
    private static void diamond(GuiGraphicsExtractor graphics, float x, float y, float size, float age, float pop) {
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // A 45-degree turn plus a slow spin that grows with age.
        pose.rotate(0.7853982f + age * 0.03f);
        int c = Ui.argb(0.95f * pop, RED);
        // r is the outline's half-width and t the length of each corner's arms, at least 3 and 2
        // px.
        int r = Math.max(3, (int) size);
        int t = Math.max(2, r / 2);
        // Each pass rotates 90 degrees and draws one L-shaped corner at (r, r), so four passes
        // close the outline.
        for (int q = 0; q < 4; q++) {
            pose.pushMatrix();
            pose.rotate((float) (q * Math.PI / 2));
            // One corner of the outline.
            graphics.fill(r - t, r - 1, r + 1, r, c);
            graphics.fill(r, r - t, r + 1, r + 1, c);
            pose.popMatrix();
        }
        pose.popMatrix();
        // The center dot is drawn after popping the pose, so it does not rotate.
        graphics.fill((int) x - 1, (int) y - 1, (int) x + 1, (int) y + 1, Ui.argb(pop, 0xFFD8D8));
        // Small horizontal flares on either side.
        int flare = (int) (size * 1.55f);
        int fa = Ui.argb(0.8f * pop, RED);
        graphics.fill((int) x - flare - 2, (int) y, (int) x - flare, (int) y + 1, fa);
        graphics.fill((int) x + flare, (int) y, (int) x + flare + 2, (int) y + 1, fa);
    }

    /**
     * Drops every mark.
     */
    public static void clear() {
        MARKS.clear();
    }
}
