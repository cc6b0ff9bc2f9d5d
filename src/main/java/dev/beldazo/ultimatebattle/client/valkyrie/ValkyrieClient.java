package dev.beldazo.ultimatebattle.client.valkyrie;

import dev.beldazo.ultimatebattle.FightSkill;
import dev.beldazo.ultimatebattle.Style;
import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.BattleClient;
import dev.beldazo.ultimatebattle.client.cine.Director;
import dev.beldazo.ultimatebattle.client.fx.FxManager;
import dev.beldazo.ultimatebattle.net.CastPayload;

import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the valkyrie style for the local player.
 *
 * <p><b>The flap.</b> Pressing jump in the air gives a steered horizontal nudge and a fixed lift, plays the
 * flap sounds, beats the wings ({@link WingRig#beat}) and sends a {@link FightSkill#WING_FLAP} cast to the
 * server. One flap is allowed per stay in the air.
 *
 * <p><b>The hover.</b> Holding jump while falling, or falling faster than {@link #BRAKE_SINK} without
 * sneaking, turns the fall into a glide whose sink is clamped to {@link #GLIDE_SINK}. Nothing of this runs
 * while {@link FxManager#pinsLocal} holds the player, during a {@link Director} scene or with a screen open.
 *
 * <p>It also sheds the occasional feather from every visible valkyrie and spawns feather bursts.
 */
public final class ValkyrieClient {
	private ValkyrieClient() {}

	/** Upward speed blocks/tick of a flap. */
	public static final double BEAT_LIFT = 0.58;

	/** Forward nudge accompanying a flap, in the direction the player is steering. */
	private static final double BEAT_PUSH = 0.18;

	/** Top fall speed while hovering. */
	public static final double GLIDE_SINK = 0.11;

	/** Fall speed at which the hover catches the player even without jump held. */
	public static final double BRAKE_SINK = 0.20;

	/** Jump state of the last tick, so a held press flaps only once. */
	private static boolean wasJump;

	/** {@code false} between a flap and the player next touching ground, water, lava or a climbable. */
	private static boolean beatReady = true;

	/**
	 * Ticks since the player last touched ground, water, lava or a climbable. A flap needs at
	 * least 2, a held-jump glide more than 4 and the brake more than 3.
	 */
	private static int airTicks;
	/**
	 * Only ever tracks the local player, so gliding(LivingEntity) also checks the entity id.
	 */
	private static boolean gliding;

	/** Whether the given entity is the local player and is currently gliding. */
	public static boolean gliding(LivingEntity entity) {
		Minecraft client = Minecraft.getInstance();
		return gliding && client.player != null && entity.getId() == client.player.getId();
	}

	/**
	 * Resets the air state and the wings. wasJump is kept, so a jump still held after this cannot
	 * count as a fresh press.
	 */
	public static void clear() {
		gliding = false;
		beatReady = true;
		airTicks = 0;
		WingRig.clear();
	}

	/**
	 * WingRig ticks first, before the player and level checks, so the wings keep animating even
	 * when the rest returns early.
	 */
	public static void tick(Minecraft client) {
		WingRig.tick();
		LocalPlayer player = client.player;
		if (player == null || client.level == null) {
			gliding = false;
			return;
		}
		// No feathers are shed while the game is paused.
		if (!client.isPaused()) {
			shed(client);
		}
		// The edge is worked out before any early return. A jump pressed on the ground is already
		// counted as held, so the player must release and press again in the air to flap.
		boolean jumping = client.options.keyJump.isDown();
		boolean jumpEdge = jumping && !wasJump;
		wasJump = jumping;
		boolean glides = BattleClient.localInBattle()
				&& BattleClient.style(player.getId()) == Style.VALKYRIE
				&& !BattleClient.localBeast();
		// Contact resets the state before the style check, so a flap is ready again even after
		// leaving battle.
		if (player.onGround() || player.isInWater() || player.isInLava() || player.onClimbable()) {
			beatReady = true;
			airTicks = 0;
			gliding = false;
			return;
		}
		airTicks++;
		boolean flying = player.getAbilities().flying;
		if (!glides || flying || player.isPassenger() || player.isFallFlying()
				|| FxManager.pinsLocal() || Director.active() || client.gui.screen() != null) {
			gliding = false;
			return;
		}

		Vec3 motion = player.getDeltaMovement();
		Vec2 move = player.input.getMoveVector();
		// Pitch 0 gives the flat facing; side is perpendicular to it. Steer mixes the forward
		// input along look with the strafe input along side.
		Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
		Vec3 side = new Vec3(look.z, 0, -look.x);
		Vec3 steer = look.scale(move.y).add(side.scale(move.x));

		if (jumpEdge && beatReady && airTicks >= 2) {
			// A single press costs one flap until the player lands again.
			beatReady = false;
			Vec3 flat = new Vec3(motion.x, 0, motion.z);
			// Skips normalizing a near-zero steer vector when there is no movement input.
			if (steer.lengthSqr() > 1.0e-4) {
				flat = flat.add(steer.normalize().scale(BEAT_PUSH));
			}
			// Caps horizontal speed: 0.40 already moving plus a 0.18 push the same way gives 0.58,
			// which is cut to 0.45.
			if (flat.length() > 0.45) {
				flat = flat.normalize().scale(0.45);
			}
			// Upward speed keeps 30% of any existing rise on top of the lift; a fall is discarded.
			player.setDeltaMovement(flat.x, Math.max(motion.y, 0) * 0.3 + BEAT_LIFT, flat.z);
			player.resetFallDistance();
			WingRig.beat(player.getId(), 1f);
			client.getSoundManager().play(
					SimpleSoundInstance.forUI(SoundEvents.ENDER_DRAGON_FLAP, 1.55f, 0.45f));
			client.getSoundManager().play(
					SimpleSoundInstance.forUI(SoundEvents.PHANTOM_FLAP, 0.9f, 0.5f));
			// The skill goes out as its ordinal, so reordering FightSkill changes what the server
			// receives.
			ClientPlayNetworking.send(new CastPayload(FightSkill.WING_FLAP.ordinal(), -1));
			gliding = false;
			return;
		}

		gliding = jumping && airTicks > 4 && motion.y < -0.06;
		if (!gliding && airTicks > 3 && motion.y < -BRAKE_SINK && !player.isShiftKeyDown()) {
			// Falling fast without jump held: ease the fall toward the brake speed and start gliding.
			// Sneaking opts out.
			player.setDeltaMovement(motion.x, motion.y + (-BRAKE_SINK - motion.y) * 0.8, motion.z);
			player.resetFallDistance();
			gliding = true;
			// Returning here skips the glide clamp for this tick.
			return;
		}
		if (gliding) {
			// Fall is clamped, not held: rising speed is left untouched.
			double sink = Math.max(motion.y, -GLIDE_SINK);
			Vec3 flat = new Vec3(motion.x, 0, motion.z);
			if (move.y > 0 && flat.length() < 0.3) {
				// Moving forward slowly: a small push along the facing.
				flat = flat.add(look.scale(0.014));
			}
			player.setDeltaMovement(flat.x, sink, flat.z);
			player.resetFallDistance();
		}
	}

	/**
	 * Now and then drops a feather beside the back of each visible valkyrie within 48 blocks of the camera,
	 * skipping the local player in first person.
	 */
	private static void shed(Minecraft client) {
		ClientLevel level = client.level;
		RandomSource random = level.getRandom();
		Vec3 eye = client.gameRenderer.mainCamera().position();
		for (var entry : BattleClient.all().entrySet()) {
			// Each valkyrie has a 1 in 200 chance per unpaused tick. The roll comes before the
			// entity lookup.
			if (entry.getValue() != Style.VALKYRIE || random.nextInt(200) != 0) {
				continue;
			}
			if (!(level.getEntity(entry.getKey()) instanceof LivingEntity wearer)
					|| wearer.isInvisible() || wearer.distanceToSqr(eye) > 48 * 48
					|| FxManager.hidden(wearer.getId(), 1f)
					|| (wearer == client.player && client.options.getCameraType().isFirstPerson())) {
				continue;
			}
			// Random side, somewhat behind the body and out to the side.
			Vec3 forward = Vec3.directionFromRotation(0, wearer.yBodyRot);
			Vec3 outward = new Vec3(-forward.z, 0, forward.x);
			double side = random.nextBoolean() ? 1.0 : -1.0;
			// The feather spawns 1.12 to 1.72 above the feet, 0.8 to 1.4 out to the side and 0.45
			// behind.
			Vec3 perch = wearer.position()
					.add(0.0, 0.7 + random.nextDouble() * 0.6 + 0.42f, 0.0)
					.add(outward.scale(side * (0.8 + random.nextDouble() * 0.6)))
					.subtract(forward.scale(0.45));
			level.addParticle(UltimateBattle.FEATHER,
					perch.x, perch.y, perch.z,
					outward.x * side * 0.02, 0, outward.z * side * 0.02);
		}
	}

	/** Spawns {@code count * 0.4} (at least one) feathers around a point, flung outward and upward at up to
	 *  {@code speed}. */
	public static void burst(Vec3 at, int count, double speed, RandomSource random) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) {
			return;
		}
		// 10 gives 4 feathers; 1 rounds to 0 and is raised to 1.
		int n = Math.max(1, Math.round(count * 0.4f));
		for (int i = 0; i < n; i++) {
			double angle = random.nextDouble() * (float) (Math.PI * 2);
			// Outward speed is 40% to 100% of speed; upward speed is 0 to 60% of it.
			double push = speed * (0.4 + 0.6 * random.nextDouble());
			client.level.addParticle(UltimateBattle.FEATHER,
					at.x + random.nextGaussian() * 0.2,
					at.y + random.nextGaussian() * 0.2,
					at.z + random.nextGaussian() * 0.2,
					Math.cos(angle) * push,
					speed * 0.6 * random.nextDouble(),
					Math.sin(angle) * push);
		}
	}
}
