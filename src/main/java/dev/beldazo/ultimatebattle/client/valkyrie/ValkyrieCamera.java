package dev.beldazo.ultimatebattle.client.valkyrie;

import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.cine.Director;
import dev.beldazo.ultimatebattle.client.fx.FxManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Camera adjustments while flying as Valkyrie: hover lift, movement bob, smoothed height,
 * roll from turning and strafing, and FOV widening with speed. All terms ease back to neutral
 * when not flying. Client render state only.
 */
public final class ValkyrieCamera {
    /** Bob amplitude (blocks) at rest and at full speed. */
    private static final float BOB_REST = 0.05F;
    /**
     * The bob is deliberately smaller while moving than at rest.
     */
    private static final float BOB_MOVING = 0.032F;

    private static long last;
    /**
     * NaN marks "no sample yet" for both smoothY and lastYaw.
     */
    private static double smoothY = Double.NaN;
    private static float lift;
    private static float roll;
    /** Eased FOV multiplier (1 = neutral). */
    private static float fov = 1F;
    private static float phase;
    private static float amp;
    private static float lastYaw = Float.NaN;
    private static float speed;

    private ValkyrieCamera() {
    }

    /** Whether the local player is flying as Valkyrie and the camera effects apply. */
    public static boolean flying() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.isAlive() && !player.isSpectator()
                && BattleClient.localInBattle()
                && BattleClient.style(player.getId()) == Style.VALKYRIE
                && !BattleClient.localBeast()
                && !player.isPassenger()
                && !player.isSleeping()
                && !player.isInWater()
                && !player.isFallFlying()
                && !Director.active()
                && !FxManager.localSkillRunning();
    }

    public static float roll() {
        return roll;
    }

    /** Eased FOV multiplier. */
    public static float fovScale() {
        return fov;
    }

    /**
     * Adjusted eye position for a rendered frame, or null when no offset applies.
     * Only the camera moves; the hitbox is untouched.
     */
    public static Vec3 adjust(Vec3 eye, float yaw, float partial) {
        long now = System.nanoTime();
        // dt is in seconds, 0 on the first call and capped at 0.1, so a long hitch cannot
        // overshoot any ease.
        float dt = last == 0 ? 0F : Mth.clamp((now - last) / 1.0E9F, 0F, 0.1F);
        last = now;
        Minecraft mc = Minecraft.getInstance();
        // While paused, dt = 0 freezes every ease and the bob phase.
        if (mc.isPaused()) {
            dt = 0F;
        }
        LocalPlayer player = mc.player;
        boolean flying = flying();

        // fast ease shared by the bob amplitude and the settle when not flying
        float snap = 1F - (float) Math.exp(-dt * 6F);
        if (flying && player != null) {
            // horizontal speed from the last tick's movement, eased
            double dx = player.getX() - player.xo;
            double dz = player.getZ() - player.zo;
            speed += ((float) Math.sqrt(dx * dx + dz * dz) - speed)
                    * (1F - (float) Math.exp(-dt * 8F));
            // 0 at rest, reaching 1 at 0.26 blocks per tick or faster.
            float moving = Mth.clamp(speed / 0.26F, 0F, 1F);
            // hover lift, reduced while crouching
            float liftTarget = WingRig.HOVER * FxManager.hover(player.getId(), partial)
                    * (player.isCrouching() ? 0.45F : 1F);
            lift += (liftTarget - lift) * (1F - (float) Math.exp(-dt * 8F));
            // The bob runs at 0.8 to 1.25 cycles per second, with the phase kept in [0, 1).
            phase = (phase + dt * Mth.lerp(moving, 0.8F, 1.25F)) % 1F;
            amp += (Mth.lerp(moving, BOB_REST, BOB_MOVING) - amp) * snap;
            float bob = amp * (float) Math.sin(phase * Mth.TWO_PI);
            // trail the eye height to soften vertical steps
            double y = eye.y;
            // A gap of more than 3 blocks snaps the trailing height instead of sliding across it.
            if (Double.isNaN(smoothY) || Math.abs(y - smoothY) > 3.0) {
                smoothY = y; // snap on large jumps such as teleports
            }
            smoothY += (y - smoothY) * (1F - (float) Math.exp(-dt * 10F));
            // clamped lag between the smoothed and the real height
            double drift = Mth.clamp(smoothY - y, -1.2, 1.2);
            // turning and strafing bank the camera
            float yawRate = Float.isNaN(lastYaw) || dt <= 0F
                    ? 0F : Mth.wrapDegrees(yaw - lastYaw) / dt;
            lastYaw = yaw;
            Vec2 input = player.input.getMoveVector();
            // For example, turning at 200 per second gives -2.4, and a full strafe adds -2.6. The
            // total is clamped to ±6.
            float rollTarget = Mth.clamp(-yawRate * 0.012F - input.x * 2.6F, -6F, 6F);
            roll += (rollTarget - roll) * (1F - (float) Math.exp(-dt * 4F));
            // FOV widens with speed, more when moving forward
            float fwd = input.y > 0F ? 1F : 0.4F;
            // The target is 1.07 at full forward speed and 1.028 at full speed otherwise.
            fov += (1F + 0.07F * moving * fwd - fov) * (1F - (float) Math.exp(-dt * 3F));
            return eye.add(0, lift + bob + drift, 0);
        }
        // not flying: ease lift, roll and FOV back to neutral and reset the trackers
        lift += (0F - lift) * snap;
        roll += (0F - roll) * snap;
        fov += (1F - fov) * snap;
        // The trackers are reset so the next flight starts with no stale height lag or yaw rate.
        smoothY = Double.NaN;
        lastYaw = Float.NaN;
        // Returns null once lift is under 0.002. Roll and FOV keep easing through their getters.
        return Math.abs(lift) > 0.002F ? eye.add(0, lift, 0) : null;
    }
}
