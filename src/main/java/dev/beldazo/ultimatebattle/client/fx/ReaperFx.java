/*
 * Client-side visuals, sounds, camera and body tilts for the reaper kit: the synced basic combo
 * (Basic) and three moves (DeathWhirl, HookReap, FinalHarvest), each built from an FxPayload.
 * Every effect splits its work the same way. onTick runs once per whole tick for side effects such
 * as placing the caster or target, shakes and sounds. passes emits render passes for a fractional
 * age, screen layers screen effects, and tilt rotates one entity's body. Positions come from
 * ReaperMoves functions and plans built from the payload, with timing held in per-class tick
 * constants. All effects share one scythe stack, the cut helper that forwards to Ink.arc, and the
 * Swaths packer that fills a 24-vec4 point array for the "reaper" shader.
 */
package dev.beldazo.ultimatebattle.client.fx;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.client.anim.ReaperAnims;
import dev.beldazo.ultimatebattle.client.anim.Tilt;
import dev.beldazo.ultimatebattle.client.cine.CameraPose;
import dev.beldazo.ultimatebattle.client.cine.Terrain;
import dev.beldazo.ultimatebattle.client.sword.Blade;
import dev.beldazo.ultimatebattle.net.FxPayload;
import dev.beldazo.ultimatebattle.server.BasicMoves;
import dev.beldazo.ultimatebattle.server.Move;
import dev.beldazo.ultimatebattle.server.ReaperMoves;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side presentation for the reaper kit: the basic combo and the
 * reaper moves, drawn with reaper-blade passes.
 */
public final class ReaperFx {
	/**
	 * World up axis, used as the plane vector for vertical arcs and as the normal of every ground
	 * ring.
	 */
	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

	/** The scythe stack the reaper holds during its moves, created lazily on first use. */
	private static ItemStack scythe;

	private ReaperFx() {
	}

	/**
	 * Creates the stack once and returns that same instance to every effect, so any change made to
	 * it would show in all of them.
	 */
	static ItemStack scythe() {
		if (scythe == null) scythe = new ItemStack(UltimateBattle.GRAVE_SCYTHE);
		return scythe;
	}

    private static float smooth(float t) {
        return CameraPose.smooth(t);
    }

    private static float span(float t, float a, float b) {
        return CameraPose.span(t, a, b);
    }

	/**
	 * A blade arc inked with the pen. {@code range}: the revealed part of the
	 * sweep, as [from, to] fractions of the arc.
	 */
	private static void cut(
			ValkyrieFx.Ink ink, Vec3 center, Vec3 normal, Vec3 forward,
			double reach, double a0, double a1, float[] range, float increment, int steps
	) {
		// Only range[0] and range[1] are read, so the array needs at least two entries; callers
		// pass either a trail result or a literal {0, 1} to reveal the whole arc.
		ink.arc(center, normal, forward, reach, a0, a1, range[0], range[1], increment, steps);
	}

	/** A ground scar left by a slam. */
	private static Pass scar(Vec3 center, Vec3 forward, float age, float radius, float sweep, float shade) {
		// P0.x is 2 here and 3 in Swaths.pass, so the same "reaper" shader gets a different first
		// value for scars and swaths; the point array is bound exactly as Fx.pts allocated it.
		float[] pts = Fx.pts(24);
		// The lambda captures its arguments, so the uniforms are written whenever the pass runs,
		// not when scar is called.
		return new Pass("reaper", u -> {
			u.f4("P0", 2, 1, shade, 0);
			u.f4("P1", 0, 0, age, radius);
			u.f4("P2", sweep, 0, 0, 0);
			u.f4("P3", 0, 0, 0, 0);
			u.pos("Origin", center);
			u.dir("Facing", forward);
			u.vec4s("Pts", pts);
		});
	}

	/** Collects up to six reaper-blade swaths into one pass. */
	static final class Swaths {
		/** Minimum distance kept between the camera and a swath's plane. */
		private static final double CLEAR = 1.15;
		/**
		 * Six slots of four vec4s each; slot n uses vec4 indices 4n to 4n+3, and the direct writes
		 * to pts[4 * (g + 3)] show one vec4 spans four floats.
		 */
		private final float[] pts = Fx.pts(24);
		private final Frame frame;
		private final boolean titan;

		private final float shade;
		/**
		 * Number of filled slots; add stops at six, so it never goes past the array.
		 */
		private int n;

		Swaths(Frame frame, float shade) {this(frame, shade, false);}

		/**
		 * titan only reaches the shader as P0.w (1 or 0).
		 */
		Swaths(Frame frame, float shade, boolean titan) {
			this.frame = frame;
			this.shade = shade;
			this.titan = titan;
		}

		boolean empty() {return n == 0;}

		/**
		 * One swath slot. {@code a0/a1}: the swept arc; {@code fade}: amplitude;
		 * {@code presence}: reveal; {@code k}: rim intensity.
		 */
		void add(Vec3 center, Vec3 tangent, Vec3 normal, double radius, double a0, double a1, float fade, float presence, float k) {
			// Once six slots are filled, further swaths are dropped without notice; near-invisible
			// ones (fade at most 0.01 or presence at most 0.001) return early so they do not use
			// up a slot.
			if (n >= 6 || fade <= 0.01f || presence <= 0.001f) return;
			tangent = tangent.normalize();
			normal = normal.normalize();
			// rel is the center relative to the frame, so dd = -rel below points from the center
			// back to the frame origin.
			Vec3 rel = Fx.rel(frame, center);
			// Unit vector perpendicular to both tangent and normal, that is, the normal of the
			// plane the swath lies in.
			Vec3 sweepPlane = tangent.cross(normal).normalize();
			// When the camera sits too close to the swath's plane, tilt the plane away
			// from the camera, or push the swath off it when the camera is near its center.
			Vec3 dd = rel.scale(-1);
			// dot is the signed distance from the swath's plane to the frame origin, and off is
			// its distance to the center.
			double dot = dd.dot(sweepPlane), off = dd.length();
			// Far case, traced with off 3 and |dot| 0.5: th = asin(1.15/3) - asin(0.5/3) ≈ 0.393 -
			// 0.167 = 0.226 rad. Near case: the center moves along the plane normal by CLEAR -
			// |dot|, which makes the new signed distance exactly sign * CLEAR.
			if (Math.abs(dot) < CLEAR) {
				double sign = dot < 0 ? -1 : 1;
				// 1.61 is 1.4 times CLEAR; above it, CLEAR / off stays below 1, so Math.asin in
				// the rotation angle is defined.
				if (off > 1.6099999999999999) {
					// sign makes the direction point to the side of the plane the camera is on, so
					// the rotation axis is perpendicular to both the plane normal and that
					// direction.
					Vec3 axis = sweepPlane.cross(dd.scale(sign / off));
					double skew = axis.length();
					if (skew > 1e-4) {
						Vec3 ax = axis.scale(1 / skew);
						// The difference between the angle the camera needs to sit off the plane
						// (CLEAR at distance off) and the angle it has now.
						double th = Math.asin(CLEAR / off) - Math.asin(Math.abs(dot) / off);
						// tangent and normal are both turned by the same rotation, so the plane
						// turns as a rigid whole and the two stay perpendicular to each other.
						tangent = turn(tangent, ax, th);
						normal = turn(normal, ax, th);
					}
				} else rel = rel.add(sweepPlane.scale(-sign * (CLEAR - Math.abs(dot))));
			}
			// Vec4 index of the slot's first entry; for n = 2, g = 8, and the fourth vec4 takes
			// floats 44 to 47.
			int g = n * 4;
			Fx.put(pts, g, rel, (float) radius);
			Fx.put(pts, g + 1, tangent, (float) a0);
			Fx.put(pts, g + 2, normal, (float) a1);
			pts[4 * (g + 3)] = fade;
			pts[4 * (g + 3) + 1] = presence;
			pts[4 * (g + 3) + 2] = k;
			// Each slot gets its own shade value: with shade 5 the slots read 5, 8.1, 11.2 and so
			// on.
			pts[4 * (g + 3) + 3] = shade + n * 3.1f;
			n++;
		}

		/** Rodrigues: {@code v} about the unit {@code k} by radians {@code th}. */
		private static Vec3 turn(Vec3 v, Vec3 k, double th) {
			// k must be unit length for this formula; the only caller passes axis divided by its
			// length.
			double c = Math.cos(th), s = Math.sin(th);
			return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
		}

		Pass pass() {
			// The count is copied so the pass keeps the number of slots filled at this moment. The
			// lambda still reads the pts field itself, so a later add would change the slot data
			// but not the count.
			int n = this.n;
			return new Pass("reaper", u -> {
				u.f4("P0", 3, 1, shade, titan ? 1 : 0);
				u.f4("P1", n, 0, 0, 0);
				u.f4("P2", 0, 0, 0, 0);
				u.f4("P3", 0, 0, 0, 0);
				u.vec4s("Pts", pts);
			});
		}
	}

	/**
	 * A one-shot sound, faded out with distance from the camera unless the
	 * effect is ours; skipped when the gain is 0.01 or below.
	 */
	private static void play(Fx fx, SoundEvent sound, Vec3 at, float gain, float pitch) {
		// Volume factor: distances up to 32 give 1, at 80 it is 1 - 48/96 = 0.5, and at 128 it is
		// 0. The caster's own effect uses distance 0, giving 1.33, which is clamped to 1.
		float mix = (float) Mth.clamp(
				1 - ((fx.mine ? 0 : FxManager.camera().distanceTo(at)) - 32) / 96, 0, 1);
		// The cut-off lies at about 127 blocks, where the mix drops to 0.01. forUI plays a
		// non-positional sound, so at only affects loudness, and the final volume is capped at 1.
		if (mix > 0.01f)
			Minecraft.getInstance().getSoundManager().play(
					SimpleSoundInstance.forUI(sound, pitch, Math.min(1, gain * mix)));
	}

	/**
	 * Overload for sound fields held as a Holder; it unwraps the holder and delegates.
	 */
	private static void play(Fx fx, Holder<SoundEvent> sound, Vec3 at, float gain, float pitch) {
		play(fx, sound.value(), at, gain, pitch);
	}

	/** A decaying zoom, aberration and shake punch for six ticks after {@code hit}. */
	private static void punch(ScreenFx s, float age, float hit, Vec3 p, float zoom) {
		// t counts ticks since the hit, and the punch acts only while 0 ≤ t ≤ 6. At t = 0 with
		// zoom 0.3, it gives zoom 0.105, aberration 0.21 and shake 0.105. By t = 6 the decay
		// exp(-3.6) ≈ 0.027 has almost faded it.
		float t = age - hit;
		if (t < 0 || t > 6) return;
		// Screen position of p, used as the point the zoom centers on.
		float[] uv = Fx.uv(p);
		float f = (float) Math.exp(-t * 0.6f);
		s.zoom(0.35f * zoom * f, uv);
		s.aberration = Math.max(s.aberration, 0.7f * zoom * f);
		s.shake = Math.max(s.shake, 0.35f * zoom * f);
	}

	/**
	 * The synced basic combo. Momentum ({@code aux.z}) enlarges the swaths and
	 * the shake; variant 8 is the plunging strike.
	 */
	public static final class Basic extends BasicFx.Basic {
		/**
		 * Rounded from aux.z. It raises the shake on the hit tick and the screen shake, and it
		 * scales the fade argument of every swath through reach in passes.
		 */
		private final int momentum;
		/** Where the hit landed, for the screen punch. */
		private Vec3 hitPoint;

		public Basic(FxPayload d) {
			// The hit tick is the first value; the second is 22 ticks after it. The flag is true
			// when extra lies more than 0.1 from origin (squared 0.01), or when the strike is the
			// plunge.
			super(d, hit(d), hit(d) + 22, d.extra().distanceToSqr(d.origin()) > 0.01 || plunging(d));
			this.momentum = (int) Math.round(d.aux().z);
			// step, variant, hitAt and settle are fields the superclass constructor filled from
			// the values above.
			this.anim = ReaperAnims.basic(step, variant, hitAt, settle);
		}

		/** {@code aux.y == 8} marks the plunging strike. */
		private static boolean plunging(FxPayload d) {
			// Rounding means an aux.y anywhere from 7.5 up to below 8.5 counts as the plunge.
			return Math.round(d.aux().y) == 8;
		}

		/**
		 * The plunge's hit tick depends on how far it drops (origin.y - extra.y). Otherwise aux.x
		 * picks a HIT entry and is clamped to 0..3, so 5.2 uses entry 3 and -1 uses entry 0.
		 */
		private static int hit(FxPayload d) {
			if (plunging(d)) {
				return BasicMoves.ReaperBasic.plungeTicks(d.origin().y - d.extra().y);
			}
			return BasicMoves.ReaperBasic.HIT[Mth.clamp((int) Math.round(d.aux().x), 0, 3)];
		}

		@Override
		int mode() {
			return 14;
		}

		@Override
		protected float blendIn() {
			return 2.5f;
		}

		@Override
		protected float hitstop() {
			// The last step and the plunge freeze longer.
			return step == 3 || variant != 0 ? 3 : 1.2f;
		}

		@Override
		protected void onTick(Minecraft mc, ClientLevel level, int t) {
			// Only the hit tick does anything. hitPoint stays null before it, and screen then
			// falls back to one block above the caster's feet.
			if (t != hitAt) return;
			this.hitPoint = contact(1, 4);
			// Step 3 always shakes at 0.28; the other steps use 0.10 + 0.03 per momentum, so
			// momentum 2 gives 0.16.
			FxManager.shake(hitPoint, step == 3 ? 0.28f : 0.10f + 0.03f * momentum, 24);
		}

		@Override
		float draw(Frame f, BasicFx.Shape s, float age) {
			Vec3 feet = casterFeet(f.partial());
			// Ground ring for the plunge under the caster, for the last step ahead of it.
			if (variant == 8) groundRing(s, feet, age, 3);
			else if (step == 3) groundRing(s, feet.add(forward.scale(1.2)), age, 3.6f);
			return 1;
		}

		@Override
		public void passes(Frame f, List<Pass> out) {
			super.passes(f, out);
			float age = ticks(f);
			Vec3 feet = casterFeet(f.partial());
			Vec3 right = this.right, fwd = this.forward;
			// Momentum 3 gives 1.36; this value multiplies fade, while each swath's geometric
			// radius comes from its own reach argument.
			float reach = 1 + 0.12f * momentum;
			// seedF varies the shade per effect; Swaths then offsets it by 3.1 for each slot.
			Swaths w = new Swaths(f, seedF * 10);
			// The plunge draws one stroke in the vertical plane of UP and fwd, sweeping from angle
			// 2.5 to -1.
			if (variant == 8) {
				// Plunge: one overhead stroke.
				swath(w, feet, 1.3, UP, fwd, 2.4, 2.5, -1, trail(age, hitAt - 1.5f, 1.8f, 7), 1.05f * reach, 1.3f, 0, 0);
			} else {
				// Steps 0 and 1 mirror each other: opposite sweep direction and opposite yaw sign,
				// with the same tilt.
				switch (step) {
					case 0 -> swath(w, feet, 1.45, right, fwd, 2.7, 2.1, -2.1,
							trail(age, hitAt - 1.3f, 1.7f, 7), 1.0f * reach, 1.0f, 0.38, 0.30);
					case 1 -> swath(w, feet, 1.5, right, fwd, 2.7, -2.1, 2.1,
							trail(age, hitAt - 1.3f, 1.7f, 7), 1.0f * reach, 1.0f, -0.38, 0.30);
					case 2 -> {
						// Step 2 is centered 2.7 ahead of the feet, and its arc of ±1.7 rad sits
						// around π.
						Vec3 chest = feet.add(fwd.scale(2.7));
						swath(w, chest, 0.95, right, fwd, 1.5, Math.PI + 1.7, Math.PI - 1.7,
								trail(age, hitAt - 1.2f, 1.6f, 7), 0.80f * reach, 1.15f, 0.25, 0);
					}
					default -> { // a full spin, then an overhead stroke
						// The spin's trail starts at absolute tick 1.5 (4 - 2.5), not relative to
						// hitAt, and sweeps a full turn from 0 to -2π.
						swath(w, feet, 1.2, right, fwd, 2.6, 0, -Mth.TWO_PI,
								trail(age, 4 - 2.5f, 3, 6), 0.9f * reach, 1.0f, 0.32, 0.3);
						swath(w, feet, 1.3, UP, fwd, 2.5, 2.6, -0.9,
								trail(age, hitAt - 1.0f, 1.3f, 7), 1.15f * reach, 1.35f, 0, 0);
					}
				}
			}
			// A pass is added only when at least one swath survived its guards.
			if (!w.empty()) out.add(w.pass());
		}

		/**
		 * One swath. {@code range}: sweep reveal, as [from, to] fractions of the
		 * arc; {@code tilt} banks the plane up, {@code yaw} dips the forward axis.
		 */
		private void swath(Swaths w, Vec3 center, double height, Vec3 right, Vec3 forward,
						   double reach, double a0, double a1, float[] range, float fade, float k,
						   double tilt, double yaw) {
			// Fraction of the arc currently revealed; below 0.01 no slot is used at all.
			float extent = range[1] - range[0];
			if (extent < 0.01f) return;
			// yaw dips forward toward -UP by yaw radians and tilt banks right toward UP. right is
			// then made perpendicular to the new forward again (Gram-Schmidt), so the plane basis
			// stays orthonormal.
			if (tilt != 0 || yaw != 0) {
				forward = forward.scale(Math.cos(yaw)).subtract(UP.scale(Math.sin(yaw))).normalize();
				Vec3 banked = right.scale(Math.cos(tilt)).add(UP.scale(Math.sin(tilt)));
				right = banked.subtract(forward.scale(banked.dot(forward))).normalize();
			}
			// Maps the reveal fractions to angles. For step 0 (2.1 to -2.1) with range [0.25,
			// 0.75], a = 1.05 and b = -1.05.
			double a = a0 + (a1 - a0) * range[0], b = a0 + (a1 - a0) * range[1];
			// The center is lifted by height and nudged 0.15 along forward. Short reveals fade in:
			// an extent of 0.2 scales fade by 0.6 and gives presence smooth(0.8).
			w.add(center.add(0, height, 0).add(forward.scale(0.15)), right, forward, reach,
				a, b, fade * Math.min(1f, extent * 3f),
				smooth(Math.min(1f, extent * 4f)), k);
		}

		/** An expanding, fading ground ring over the eight ticks after the hit. */
		private void groundRing(BasicFx.Shape s, Vec3 feet, float age, float reach) {
			// Before the hit nothing is drawn. Over the next eight ticks the radius eases out: at
			// lift 0.5 with reach 3 it is 0.4 + 3 * 0.75 = 2.65, while the alpha falls to 0.5.
			if (age < hitAt) return;
			float lift = span(age, hitAt, hitAt + 8);
			float r = 0.4f + reach * (1 - (1 - lift) * (1 - lift));
			s.ring(feet.add(0, 0.08, 0), UP, r, 0.03f, (1 - lift));
		}

		@Override
		public void screen(Frame frame, ScreenFx s) {
			super.screen(frame, s);
			float age = ticks(frame);
			// Shake rises from a base of 0.05 by 0.025 per momentum, shaped by the pulse around
			// the hit tick; max keeps any stronger shake already set.
			float k = pulse(age, hitAt, 0.7f);
			s.shake = Math.max(s.shake, (0.05f + 0.025f * momentum) * k);
			// The last step and the plunge also punch the screen.
			if (step == 3 || variant != 0)
				punch(s, age, hitAt, hitPoint != null ? hitPoint : casterFeet(frame.partial()).add(0, 1, 0), 0.3f);
		}

		@Override
		public Tilt tilt(int target, float partial) {
			// Only the payload's target tilts, from the hit to 10 ticks later. u starts at 1,
			// decays by exp(-0.45 per tick) and is faded to 0 over the last four ticks.
			if (target != data.target()) return null;
			float t = age + partial;
			if (t < hitAt || t > hitAt + 10) return null;
			float u = (float) Math.exp(-(t - hitAt) * 0.45f) * (1 - span(t, hitAt + 6, hitAt + 10));
			// At the hit, step 3 gives a lift of -16 * 1.6 = -25.6 and a side of -14; step 1 leans
			// the other way, and step 2 lifts by +22 instead.
			float mag = step == 3 ? 1.6f : 1;
			float side = step == 1 ? 1 : -1;
			float lift = step == 2 ? 22 : -16;
			return new Tilt(lift * u * mag, 14 * side * u, 0.4f);
		}

	}

	/**
	 * Death Whirl: the caster whirls from the origin to the end point, then
	 * slams there and leaves a scar.
	 */
	public static final class DeathWhirl extends Fx {
		/**
		 * Ticks: the whirl starts after WINDUP, travel stops at STOP, and the slam lands at SLAM.
		 */
		private static final int WINDUP = 4;
		private static final int STOP = 32;
		private static final int SLAM = 34;

        public DeathWhirl(FxPayload d) {
			super(d);
			this.anim = ReaperAnims.deathWhirl();
		}

		/**
		 * Field initializers run right after super(d) returns, so extra is already set when end
		 * copies it.
		 */
		private final Vec3 end = extra; // whirl end = the slam point

		/**
		 * Caster position along the whirl from ReaperMoves.DeathWhirl.caster; it is called with
		 * fractional ages for drawing and whole ticks for placement.
		 */
		private Vec3 at(float age) {
			return ReaperMoves.DeathWhirl.caster(origin, end, age);
		}

		@Override
		public ItemStack heldItem(float partial) {
			return ReaperFx.scythe();
		}

		@Override
		public boolean pins() {
			// Holds until tick 38, four ticks after the slam.
			return age < SLAM + 4;
		}

		@Override
		protected void onTick(Minecraft mc, ClientLevel level, int t) {
			Entity c = caster();
			// Placement runs from t = 3 to t = 31; at t = 31 both positions are at(32), so the
			// caster comes to rest where travel stops.
			if (c != null && t + 1 >= WINDUP && t < STOP)
				ValkyrieFx.place(c, at(t + 1), at(Math.min(t + 2, STOP)));
			// A light shake every fourth tick of the whirl, a heavy one at the slam.
			if (t >= WINDUP + 2 && t < STOP && (t - WINDUP - 2) % 4 == 0)
				FxManager.shake(at(t), 0.08f, 20);
			// A single heavy shake at the slam point, stronger and longer than the whirl's light
			// shakes.
			if (t == SLAM) FxManager.shake(end, 0.5f, 40);
		}

		@Override
		public void passes(Frame f, List<Pass> out) {
			float age = ticks(f);
			// Drawing stops after 104, while finished waits for 106, so the last two ticks draw
			// nothing.
			if (age > 104) return;
			ValkyrieFx.Ink ink = new ValkyrieFx.Ink(f, "reaper");
			Vec3 right = Move.rightOf(forward);
			// calm scales the cut thickness from 1 down to 0 between STOP and SLAM, so the whirl
			// fades while the caster stands.
			if (age > WINDUP && age < SLAM) {
				Vec3 p = at(age);
				// One full turn every four ticks, two cuts half a turn apart.
				double ang = Mth.TWO_PI * (age - WINDUP) / 4.0;
				float calm = 1 - span(age, STOP, SLAM);
				float[] front = {0, 1};
				// The second cut sits higher (1.45), with a shorter reach (2.2), and trails π
				// behind the first.
				cut(ink, p.add(0, 1.05, 0), right, forward, 2.6, ang - 2.6, ang, front, 0.09f * calm, 9);
				cut(ink, p.add(0, 1.45, 0), right, forward, 2.2, ang - Math.PI - 2, ang - Math.PI, front, 0.06f * calm, 7);
			}
			// The slam's downswing.
			cut(ink, end.add(0, 1.3, 0), UP, forward, 2.4, 2.6, -0.9,
					BasicFx.Basic.trail(age, SLAM - 1, 1.3f, 6), 0.12f, 8);
			// Ring and scar center 1.6 ahead of the slam point, 0.08 up so they clear the ground.
			Vec3 seal = end.add(forward.scale(1.6)).add(0, 0.08, 0);
			// wave returns null when no ring is due, which is checked before use.
			float[] fill = ValkyrieFx.wave(age, SLAM, 10, 0.5f, 5);
			if (fill != null) ink.ring(seal, UP, fill[0], fill[1]);
			if (!ink.empty()) out.add(ink.pass(1, seedF * 30, 0.035f));
			// The scar's age counts from the slam, with radius 0.42 and sweep 70.
			if (age >= SLAM) out.add(scar(seal, forward, age - SLAM, 0.42f, 70, seedF * 11));
		}

		@Override
		public void screen(Frame f, ScreenFx s) {
			float age = ticks(f);
			// Speed lines ramp in over WINDUP to WINDUP+3 and out over STOP-2 to STOP, peaking at
			// 0.3.
			s.speedLines(window(age, WINDUP, WINDUP + 3, STOP - 2, STOP) * 0.3f,
					uv(at(age).add(0, 1, 0)));
			snapImpact(s, age, SLAM, end.add(forward.scale(1.6)).add(0, 0.5, 0), 0.6f);
		}

		@Override
		public boolean finished() {
			// Finishes after tick 106.
			return age > 106;
		}

	}

	/**
	 * Hook &amp; Reap: the scythe is thrown, hooks the target and pulls it in,
	 * followed by two cuts on a hooked target and a landing ring.
	 */
	public static final class HookReap extends Fx {
		/**
		 * Ticks of the throw, hook, catch, upward reap, the two cuts and the landing.
		 */
		private static final int THROW = 4, HOOK = 10, CATCH = 16,
				REAP = 18, CUT_A = 25, CUT_B = 28, LAND = 38;

		public HookReap(FxPayload d) {
			super(d);
			// aux.x above 0.5 becomes the plan's boolean, and plan.hooked() then gates the target
			// placement, the cuts and the tilt.
			this.plan = new ReaperMoves.HookReap.Plan(
					origin, forward, aim, d.aux().y, d.aux().x > 0.5);
			int[] ids = d.ids();
			// The first payload id is the hooked entity; -1 means there is none.
			this.hookedId = ids.length > 0 ? ids[0] : -1;
			this.anim = ReaperAnims.hookReap(plan.hooked());
		}

		private final ReaperMoves.HookReap.Plan plan;
		private final int hookedId;

		/**
		 * Returns null with no level or no id; the entity itself may also be missing from the
		 * level.
		 */
		private Entity hooked() {
			if (Minecraft.getInstance().level == null || hookedId < 0) return null;
			return Minecraft.getInstance().level.getEntity(hookedId);
		}

		@Override
		public ItemStack heldItem(float partial) {
			// The hand is empty while the scythe is thrown.
			float age = this.age + partial;
			// The hand is empty for 4 ≤ age < 16, while blades draws the thrown scythe wherever
			// plan.scythe gives a position.
			return age >= THROW && age < CATCH ? ItemStack.EMPTY : ReaperFx.scythe();
		}

		@Override
		public boolean pins() {
			return age < LAND;
		}

		@Override
		protected void onTick(Minecraft mc, ClientLevel level, int t) {
			Entity c = caster();
			// t + 1 ≥ CATCH + 1 means t ≥ 16. The caster is placed from t = 16 to t = 37, and only
			// after a hook.
			if (c != null && plan.hooked() && t + 1 >= CATCH + 1 && t < LAND) {
				ValkyrieFx.place(c, plan.caster(t + 1), plan.caster(Math.min(t + 2, LAND)));
			}
			Entity w = hooked();
			// The target is placed from t = 9 to t = 26; at t = 26 both positions are target(27)
			// and target(28), after which it is released.
			if (w != null && plan.hooked() && t + 1 >= HOOK
					&& t + 1 < CUT_B) {
				ValkyrieFx.place(w, plan.target(t + 1), plan.target(Math.min(t + 2, CUT_B)));
			}
			if (t == HOOK) FxManager.shake(aim, 0.25f, 30);
			if (t == REAP || t == CUT_B) FxManager.shake(aim, 0.30f, 30);
		}

		@Override
		public void blades(float partial, List<Blade> out) {
			float age = this.age + partial;
			Vec3 hand = plan.scythe(age);
			// plan.scythe returns null when the scythe is not in flight, and then no blade is
			// drawn.
			if (hand == null) return;
			// Spins 1.7 rad per tick from the throw; passes uses the same angle so the inked arc
			// trails the rendered blade.
			double ang = (age - THROW) * 1.7;
			out.add(new Blade(hand, ValkyrieFx.turnFlat(forward, ang),
				UP, 2.3f, false, ReaperFx.scythe()));
		}

		@Override
		public void passes(Frame f, List<Pass> out) {
			float age = ticks(f);
			// Drawing stops at tick 46, eight ticks after landing.
			if (age > LAND + 8) return;
			ValkyrieFx.Ink ink = new ValkyrieFx.Ink(f, "reaper");
			Vec3 right = Move.rightOf(forward);

			// The thrown scythe spinning in flight.
			Vec3 hand = plan.scythe(age);
			if (hand != null) {
				double ang = (age - THROW) * 1.7;
				float[] whole = {0, 1};
				cut(ink, hand, right, forward, 1.3, ang, ang - 2.2, whole, 0.07f, 8);
			}

			// Ring at the aim point facing forward, shown from the hook tick.
			float[] release = ValkyrieFx.wave(age, HOOK, 7, 0.4f, 2.6f);
			if (release != null) ink.ring(aim, forward, release[0], release[1]);

			// The upward reap in front of the caster.
			float[] reap = BasicFx.Basic.trail(age, REAP - 1, 1.4f, 6);
			// Upward arc in the vertical plane of UP and backward, sweeping from -0.8 to 2.6.
			cut(ink, plan.front().add(0, 1, 0), UP, forward.scale(-1), 2.4, -0.8, 2.6, reap, 0.10f, 9);

			// Two cuts on a hooked target, then the landing ring.
			if (plan.hooked()) {
				// Both cuts are anchored at the target's position on their own tick, so the arcs
				// stay in place while the target keeps moving.
				Vec3 g = plan.target(CUT_A).add(0, 1, 0);
				// The second cut sweeps the same angles in reverse.
				double[] sa = {2.1, -2.1};
				float[] tagged = BasicFx.Basic.trail(age, CUT_A - 1, 1.3f, 5);
				cut(ink, g, right, forward.scale(-1), 2.2, sa[0], sa[1], tagged, 0.09f, 8);
				float[] swept = BasicFx.Basic.trail(age, CUT_B - 1, 1.3f, 6);
				// right tipped 0.8 rad toward UP, so the second cut runs on a slanted plane.
				Vec3 shear = right.scale(Math.cos(0.8)).add(UP.scale(Math.sin(0.8)));
				cut(ink, plan.target(CUT_B).add(0, 1, 0), shear,
					forward.scale(-1), 2.3, sa[1], sa[0], swept, 0.11f, 8);
				float[] landing = ValkyrieFx.wave(age, LAND, 8, 0.4f, 3);
				if (landing != null)
					ink.ring(plan.caster(LAND).add(0, 0.08, 0), UP, landing[0], landing[1]);
			}
			if (!ink.empty()) out.add(ink.pass(1, seedF * 30, 0.03f));
		}

		@Override
		public void screen(Frame f, ScreenFx s) {
			float age = ticks(f);
			snapImpact(s, age, HOOK, aim, 0.4f);
			snapImpact(s, age, REAP, plan.front().add(0, 1, 0), 0.5f);
			if (plan.hooked()) {
				snapImpact(s, age, CUT_A, plan.target(CUT_A).add(0, 1, 0), 0.35f);
				snapImpact(s, age, CUT_B, plan.target(CUT_B).add(0, 1, 0), 0.6f);
			}
			s.speedLines(window(age, THROW, THROW + 1, HOOK, HOOK + 2) * 0.35f,
					uv(aim));
		}

		@Override
		public Tilt tilt(int target, float partial) {
			// Only the hooked entity tilts, and only on a hooked plan, from HOOK to tick 42.
			if (target != hookedId || !plan.hooked()) return null;
			float age = this.age + partial;
			if (age < HOOK || age > LAND + 4) return null;
			if (age < REAP) { // pulled in
				// Pitches from 0 to 28 over the three ticks after the hook.
				return new Tilt(28 * smooth(span(age, HOOK, HOOK + 3)), 0, 0.5f);
			}
			if (age < CUT_B) { // flipped over by the cuts
				// Linear from 28 to -172 across the ten ticks from REAP to CUT_B, with a ±10 sway.
				return new Tilt(28 - 200 * span(age, REAP, CUT_B),
					10 * (float) Math.sin(age * 0.6f), 0.5f);
			}
			// Starts at -172, matching the end of the previous phase. It holds there until tick
			// 32, then eases back to 0 by tick 42.
			return new Tilt(-172 * (1 - smooth(span(age, CUT_B + 4, LAND + 4))), 0, 0.5f);
		}
	}

	/**
	 * Final Harvest: a dash and launch, ten chained hits, a hook spin and throw,
	 * the overhead harvest and the slam, played as a cutscene with its own camera.
	 */
	public static final class FinalHarvest extends Fx {
		private static final int DASH = 6;
		private static final int LAUNCH = 10;
		/**
		 * HITS is a count, not a tick; the hit ticks come from Plan.hitAt(i) for i from 0 to 9.
		 */
		private static final int HITS = 10;
		private static final int HOOK = 74;
		private static final int THROW = 86;
		private static final int ABOVE = 96;
		private static final int HARVEST = 100;
		private static final int SLAM = 104;
		private static final int LAND = 107;
		private static final int SHOULDER = 122;
		private static final int END = 136;
		private final ReaperMoves.FinalHarvest.Plan plan;
		/**
		 * Read from the target once at construction, or 1.8 when there is no target; chest uses
		 * 60% of it.
		 */
		private final float height;

		public FinalHarvest(FxPayload d) {
			super(d);
			this.plan = new ReaperMoves.FinalHarvest.Plan(origin, aim, forward, d.aux().x);
			this.anim = ReaperAnims.finalHarvest();
			Entity t = target();
			this.height = t != null ? t.getBbHeight() : 1.8f;
		}

		private static int hitAt(int i) {
			return ReaperMoves.FinalHarvest.Plan.hitAt(i);
		}

		private Vec3 chest(float age) {
			return plan.target(age).add(0, height * 0.6, 0);
		}

		@Override
		public ItemStack heldItem(float partial) {
			return ReaperFx.scythe();
		}

		@Override
		public boolean pins() {
			// Stays pinned during the intro and until the shoulder tick (122), while the cutscene
			// runs to END (136) and the effect lives to 176.
			return inIntro() || age < SHOULDER;
		}

		@Override
		public boolean finished() {
			return age > 176;
		}

		@Override
		public int cutsceneLength() {
			return END;
		}

		@Override
		protected void onTick(Minecraft mc, ClientLevel level, int t) {
			sounds(t);
			// Only the caster's own effect turns the view, toward the plan's heading two ticks
			// ahead.
			if (mine && t < LAND) ValkyrieFx.face(plan.heading(t + 2));
			Entity c = caster();
			// The caster is placed from t = 5 to t = 106. The target is placed from t = 9 to t =
			// 102, and its last placement reaches target(104).
			if (c != null && t + 1 >= DASH && t < LAND)
				ValkyrieFx.place(c, plan.caster(t + 1), plan.caster(Math.min(t + 2, LAND)));
			Entity v = target();
			if (v != null && t + 1 >= LAUNCH && t + 1 < SLAM)
				ValkyrieFx.place(v, plan.target(t + 1), plan.target(Math.min(t + 2, SLAM)));
			if (t == LAUNCH) FxManager.shake(chest(t), 0.3f, 40);
			for (int i = 0; i < HITS; i++) {
				// Hit shakes grow from 0.12 for the first hit to 0.30 for the tenth.
				if (t == hitAt(i)) FxManager.shake(chest(t), 0.12f + 0.02f * i, 40);
			}
			if (t == HARVEST) FxManager.shake(chest(t), 0.6f, 80);
			if (t == SLAM) FxManager.shake(plan.slam(), 1.0f, 100);
			// Aftershock five ticks after the slam, paired with the second explosion sound at tick
			// 110.
			if (t == 109) FxManager.shake(plan.slam(), 0.45f, 100);
		}

		@Override
		public void passes(Frame f, List<Pass> out) {
			float age = ticks(f);
			if (age > 174) return;
			ValkyrieFx.Ink ink = new ValkyrieFx.Ink(f, "reaper");
			Vec3 right = Move.rightOf(forward);
			// The launching upswing.
			float[] launch = BasicFx.Basic.trail(age, LAUNCH - 1, 1.4f, 6);
			cut(ink, plan.targetStart().add(0, 1, 0), UP, forward.scale(-1), 2.4, -0.8, 2.6,
					launch, 0.1f, 8);
			// The chained hits, each from its own side, cycling through plane tilts.
			for (int i = 0; i < HITS; i++) {
				int hit = hitAt(i);
				// Each hit is drawn from 1.5 ticks before to 6 ticks after it.
				if (age < hit - 1.5f || age > hit + 6) continue;
				Vec3 p = chest(hit);
				Vec3 side = plan.side(i);
				// Horizontal vector perpendicular to side.
				Vec3 flat = side.cross(UP).normalize();
				// Cycles by i % 4: hits 0, 1, 4, 5, 8 and 9 use the flat plane, hits 2 and 6 use
				// UP, and hits 3 and 7 use flat tipped 0.8 rad toward UP.
				Vec3 plane = switch (i % 4) {
					case 0, 1 -> flat;
					case 2 -> UP;
					default -> flat.scale(Math.cos(0.8)).add(UP.scale(Math.sin(0.8)));
				};
				// Direction alternates per hit. The reach grows from 2.0 to 2.72 and the thickness
				// from 0.08 to 0.134 by hit 9.
				double a = i % 2 == 0 ? 2.2 : -2.2;
				float[] range = BasicFx.Basic.trail(age, hit - 1f, 1.3f, 5);
				cut(ink, p, plane, side.scale(-1), 2.0 + 0.08 * i, a, -a, range, 0.08f + 0.006f * i, 8);
			}
			if (!ink.empty()) out.add(ink.pass(1, seedF * 30, 0.03f));

			// A second Ink gives the late cuts their own pass, with shade offset 3 and width 0.04.
			ValkyrieFx.Ink late = new ValkyrieFx.Ink(f, "reaper");
			// Two full turns while spinning the hook up to the throw.
			if (age > HOOK && age < THROW + 3) {
				Vec3 p = plan.caster(HOOK).add(0, 1.2, 0);
				// 12.566371 is 4π, two turns eased across HOOK to THROW.
				double ang = (double) 12.566371f * smooth(span(age, HOOK, THROW));
				float[] whole = {0, 1};
				// Thickness fades to 0 over the three ticks after the throw.
				cut(late, p, right, forward, 2.6, ang - 2.6, ang, whole,
						0.1f * (1 - span(age, THROW, THROW + 3)), 9);
			}
			// The raised scythe's arc above and behind the caster before the harvest.
			float w = window(age, 92, ABOVE, HARVEST, 102);
			if (w > 0.01f) {
				Vec3 p = plan.caster(age).add(0, 2.6, 0).subtract(forward.scale(1.2));
				// At most 10 segments, and never more than room() - 2.
				int steps = Math.min(10, late.room() - 2);
				late.pen();
				for (int i = 0; i <= steps; i++) {
					// Angles from -2.3 to 2.3 on a radius-4 circle in the right/UP plane; the
					// first point sits about 2.98 left and 2.66 below p. The width peaks mid-arc
					// and is passed negated, kept at least 0.0001 in size.
					double a = -2.3 + 4.6 * i / steps;
					late.point(p.add(right.scale(Math.sin(a) * 4)).add(UP.scale(Math.cos(a) * 4)),
							-Math.max(0.0001f, 0.05f * (float) Math.sin(Math.PI * i / steps) * w));
				}
			}
			// The harvest's huge downswing and the slam's rings.
			float[] strike = BasicFx.Basic.trail(age, 99.2f, 4, 10);
			cut(late, plan.slam().add(0, 7, 0), UP, forward, 6.5, 2.4, -1.2, strike, 0.32f, 10);
			Vec3 ground = plan.slam().add(0, 0.08, 0);
			// Three rings: the quake at the slam, a dimmer echo at the landing tick, and a settle
			// ring at the landing spot on the shoulder tick.
			float[] quake = ValkyrieFx.wave(age, SLAM, 12, 1, 15);
			if (quake != null) late.ring(ground, UP, quake[0], quake[1]);
			float[] echo = ValkyrieFx.wave(age, LAND, 14, 0.8f, 9);
			if (echo != null) late.ring(ground, UP, echo[0], echo[1] * 0.7f);
			float[] settle = ValkyrieFx.wave(age, SHOULDER, 8, 0.4f, 3);
			if (settle != null) late.ring(plan.landing().add(0, 0.08, 0), UP, settle[0], settle[1] * 0.8f);
			if (!late.empty()) out.add(late.pass(1, seedF * 30 + 3, 0.04f));
			// The scar here is much wider than DeathWhirl's (1.25 against 0.42).
			if (age >= SLAM) out.add(scar(plan.slam(), forward, age - SLAM, 1.25f, 68, seedF * 17));
		}

		@Override
		public void screen(Frame f, ScreenFx s) {
			float age = ticks(f);
			// k fades in over the first five ticks and out from 121 to 127; it drives the
			// stopped-world effect and the first vignette.
			float k = smooth(span(age, 0, 5)) * (1 - smooth(span(age, 121, 127)));
			s.stoppedWorld(0.85f * k);
			s.vignette(0x100002, 0.3f * k);
			snapImpact(s, age, LAUNCH, chest(LAUNCH), 0.45f);
			for (int i = 0; i < HITS; i++) {
				// The first, fifth and last hits snap, the others punch.
				if (i != 0 && i != 4 && i != 9) {
					// Strength grows 0.03 per hit, from 0.25 up to 0.52.
					ReaperFx.punch(s, age, hitAt(i), chest(hitAt(i)), 0.25f + 0.03f * i);
				} else {
					snapImpact(s, age, hitAt(i), chest(hitAt(i)), 0.25f + 0.03f * i);
				}
			}
			snapImpact(s, age, THROW, chest(THROW), 0.45f);
			// Second vignette with colour 0, only from ABOVE to HARVEST.
			s.vignette(0, 0.4f * window(age, ABOVE, 98, HARVEST, 100.5f));
			epicImpact(s, age, HARVEST, chest(HARVEST), 0.9f);
			s.speedLines(window(age, HARVEST, 100.5f, SLAM, 105), uv(chest(age)));
			epicImpact(s, age, SLAM, plan.slam().add(0, 1, 0), 1.2f);
			s.flash(0x5A0008, pulse(age, LAND, 0.2f) * 0.35f);
			snapImpact(s, age, SHOULDER, plan.landing().add(0, 1.6, 0), 0.25f);
		}

		@Override
		public Tilt tilt(int target, float partial) {
			// Only the payload target tilts, from LAUNCH to tick 138.
			if (target != data.target()) return null;
			float t = age + partial;
			if (t < LAUNCH || t > 138) return null;
			if (t < HOOK) {
				// Each hit flips the target one way or the other.
				float spin = 0;
				for (int i = 0; i < HITS; i++) {
					// Hits alternate +120 and -90, each eased over four ticks. The pitch is -30
					// before the first hit and reaches -30 + 5 * 120 - 5 * 90 = 120 after the
					// tenth.
					spin += (i % 2 == 0 ? 120 : -90) * smooth(span(t, hitAt(i), hitAt(i) + 4));
				}
				return new Tilt(-30 + spin, 20 * (float) Math.sin(t * 0.4f), 0.5f);
			}
			if (t < THROW) return new Tilt(-75, 0, 0.5f);
			// Runs from -75 to -375 over THROW to ABOVE, then holds at -375 until HARVEST.
			if (t < HARVEST) return new Tilt(-75 - 300 * span(t, THROW, ABOVE), 0, 0.5f);
			// Held at -90 while the last value fades from 0.5 to 0 between HARVEST and SLAM.
			if (t < SLAM) return new Tilt(-90, 0, 0.5f * (1 - span(t, HARVEST, SLAM)));
			float u = span(t, 124, 138);
			// -90 holds until tick 124, then eases to 0 by 138 while the last value falls from 0.2
			// to 0.
			return new Tilt(-90 * (1 - smooth(u)), 0, 0, 0.2f * (1 - u));
		}

		private void sounds(int t) {
			// Most sounds play at the caster's position on this tick; the slam sounds use the slam
			// point.
			Vec3 p = plan.caster(t);
			Vec3 slam = plan.slam();
			if (t == 0) {
				ReaperFx.play(this, SoundEvents.BELL_BLOCK, p, 0.9f, 0.5f);
				ReaperFx.play(this, SoundEvents.SOUL_ESCAPE, p, 1.0f, 0.6f);
			}
			if (t == DASH) {
				ReaperFx.play(this, SoundEvents.PHANTOM_SWOOP, p, 1.0f, 0.8f);
			}
			if (t == LAUNCH) {
				ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_SWEEP, p, 1.0f, 0.6f);
				ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_KNOCKBACK, p, 1.0f, 0.7f);
			}
			for (int i = 0; i < HITS; i++) {
				if (t == hitAt(i)) {
					ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_SWEEP, p, 0.9f, 0.75f + 0.04f * i);
					// Pitch rises with each hit, the sweep from 0.75 to 1.11; the crit adds on
					// hits 2, 5 and 8.
					ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_STRONG, p, 0.8f, 0.85f + 0.03f * i);
					if (i % 3 == 2) {
						ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_CRIT, p, 0.8f, 0.9f);
					}
				}
			}
			if (t == HOOK) {
				ReaperFx.play(this, SoundEvents.CHAIN_HIT, p, 1.0f, 0.6f);
			}
			// A rising sweep every third tick of the hook spin.
			if (t > HOOK && t < THROW && (t - HOOK) % 3 == 0) {
				// Plays at ticks 77, 80 and 83 with pitches 0.65, 0.70 and 0.75.
				ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_SWEEP, p, 0.7f, 0.6f + 0.05f * ((t - HOOK) / 3));
			}
			if (t == THROW) {
				ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_KNOCKBACK, p, 1.0f, 0.5f);
				ReaperFx.play(this, SoundEvents.BREEZE_WIND_CHARGE_BURST, p, 0.9f, 0.7f);
			}
			if (t == ABOVE) {
				ReaperFx.play(this, SoundEvents.BELL_RESONATE, p, 1.0f, 0.5f);
				ReaperFx.play(this, SoundEvents.SOUL_ESCAPE, p, 1.0f, 0.5f);
			}
			if (t == HARVEST) {
				ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_SWEEP, p, 1.0f, 0.5f);
				ReaperFx.play(this, SoundEvents.WARDEN_SONIC_BOOM, p, 0.6f, 0.8f);
				ReaperFx.play(this, SoundEvents.PLAYER_ATTACK_CRIT, p, 1.0f, 0.6f);
			}
			if (t == SLAM) {
				ReaperFx.play(this, SoundEvents.GENERIC_EXPLODE, slam, 1.0f, 0.55f);
				ReaperFx.play(this, SoundEvents.MACE_SMASH_GROUND_HEAVY, slam, 1.0f, 0.6f);
				ReaperFx.play(this, SoundEvents.WITHER_BREAK_BLOCK, slam, 0.9f, 0.6f);
				ReaperFx.play(this, SoundEvents.BELL_BLOCK, slam, 1.0f, 0.4f);
			}
			// Softer second explosion six ticks after the slam.
			if (t == 110) {
				ReaperFx.play(this, SoundEvents.GENERIC_EXPLODE, slam, 0.7f, 0.45f);
			}
			if (t == SHOULDER) {
				ReaperFx.play(this, SoundEvents.ARMOR_EQUIP_NETHERITE, p, 1.0f, 0.7f);
				ReaperFx.play(this, SoundEvents.BELL_RESONATE, p, 0.7f, 0.6f);
			}
		}

		@Override
		public CameraPose camera(float t) {
			Vec3 fwd = this.forward;
			Vec3 right = Move.rightOf(fwd);
			Vec3 start = plan.targetStart();
			Vec3 me = plan.caster(t);
			// Over the shoulder during the dash.
			if (t < LAUNCH) {
				// Over the shoulder: 3 behind the caster, 1.4 to the right and 1.8 up, looking at
				// the target's start.
				Vec3 eye = me.subtract(fwd.scale(3)).add(right.scale(1.4)).add(0, 1.8, 0);
				return new CameraPose(Terrain.above(eye, 0.3), start.add(0, 1.1, 0), 70, 0);
			}
			if (t < hitAt(0)) {
				Vec3 eye = start.add(right.scale(4)).subtract(fwd.scale(1)).add(0, 0.4, 0);
				return new CameraPose(Terrain.above(eye, 0.3), chest(t), 64, -6);
			}
			// A new orbiting shot every twelve ticks of the chained hits.
			if (t < HOOK) {
				// Shot index 0 to 5, changing every 12 ticks from the first hit. At 30 ticks in:
				// shot 2, yaw -40 + 150 + 30 = 140°, distance 5.9, height 0.2. Roll alternates ±6
				// by shot parity, and the view aims 30% of the way from the chest toward the
				// caster.
				int shot = Mth.clamp((int) ((t - hitAt(0)) / 12), 0, 5);
				Vec3 c = chest(t);
				Vec3 eye = c.add(ValkyrieFx.turnFlat(right,
						Math.toRadians(-40.0 + 75.0 * shot + 6.0 * (t - hitAt(0)) / 6.0)).scale(6.5 - 0.3 * shot))
						.add(0, 1.2 - 0.5 * (shot % 3), 0);
				return new CameraPose(Terrain.above(eye, 0.4), c.lerp(me.add(0, 1, 0), 0.3), 66,
						shot % 2 == 0 ? 6 : -6);
			}
			if (t < THROW) {
				Vec3 hook = plan.caster(HOOK);
				// Fixed high shot behind the hook spot, not passed through Terrain.above.
				Vec3 eye = hook.add(0, 6, 0).subtract(fwd.scale(5)).add(right.scale(2));
				return new CameraPose(eye, hook.add(0, 1, 0), 72, 0);
			}
			Vec3 slam = plan.slam();
			if (t < HARVEST) {
				// The eye rises by 2 and the field of view narrows from 68 to 60 while the view
				// targets the plan's apex.
				float k = smooth(span(t, THROW, HARVEST));
				Vec3 eye = slam.add(right.scale(7)).subtract(fwd.scale(4)).add(0, 1.5 + 2.0 * k, 0);
				return new CameraPose(Terrain.above(eye, 0.4), plan.apex().add(0, 2.5, 0), 68 - 8 * k, 0);
			}
			if (t < 105) {
				// Over five ticks the field of view widens from 44 to 80 along k squared, and roll
				// goes from 0 to 5.
				float k = span(t, HARVEST, 105);
				Vec3 eye = slam.add(right.scale(5)).subtract(fwd.scale(4.5)).add(0, 0.4, 0);
				return new CameraPose(Terrain.above(eye, 0.3), chest(t), 44 + 36 * k * k, 5 * k);
			}
			if (t < 118) {
				// The eye starts 12 ahead of the slam and eases in to 10 by tick 118.
				Vec3 eye = slam.add(fwd.scale(12.0 - 2.0 * smooth(span(t, 105, 118))))
						.add(right.scale(5)).add(0, 2.6, 0);
				return new CameraPose(Terrain.above(eye, 0.5), slam.add(0, 0.6, 0), 72, 0);
			}
			// Final shot drifts outward and up a little while looking at the landing spot, until
			// END.
			float k = smooth(span(t, 118, END));
			Vec3 land = plan.landing();
			Vec3 eye = slam.add(fwd.scale(5.5 + 1.5 * k)).add(right.scale(1.8))
					.add(0, 1.5 + 0.6 * k, 0);
			return new CameraPose(Terrain.above(eye, 0.4), land.add(0, 1.5, 0), 66, 0);
		}
	}
}
