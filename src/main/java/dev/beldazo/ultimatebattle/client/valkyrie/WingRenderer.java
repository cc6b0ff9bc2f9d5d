package dev.beldazo.ultimatebattle.client.valkyrie;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Renders the valkyrie wings. Each side is a base, arm, fore and hand bone chain, and every feather hangs
 * off the arm, fore or hand bone named for it in {@link WingMesh#FEATHER_BONES}.
 */
public final class WingRenderer {
	public static final Identifier TEXTURE =
			Identifier.fromNamespaceAndPath("ultimate_battle", "textures/entity/valkyrie_wings.png");

	private WingRenderer() {
	}

	/** Builds the cached model ahead of its first use. */
	public static void warm() {
		model();
	}

	/** The shared wing model, built lazily. */
	private static WingModel model;

	/**
	 * Built on first call and then reused for every wing drawn.
	 */
	private static WingModel model() {
		if (model == null) {
			model = new WingModel(WingMesh.create().bakeRoot());
		}
		return model;
	}

	/**
	 * Submit the wings for one extracted {@link WingFrame}. The frame is the model state, so one cached model
	 * serves every wing on screen.
	 */
	public static void submit(PoseStack pose, SubmitNodeCollector collector, int light, WingFrame frame, int outlineColor) {
		collector.submitModel(model(), frame, pose, RenderTypes.entityCutoutCull(TEXTURE),
				light, OverlayTexture.NO_OVERLAY,
				-1,   // neutral tint
				null, outlineColor, null);
	}

	/** Wing model posed from a {@link WingFrame}. */
	static final class WingModel extends Model<WingFrame> {
		private final ModelPart[] base = new ModelPart[2];
		private final ModelPart[] arm = new ModelPart[2];
		private final ModelPart[] fore = new ModelPart[2];
		private final ModelPart[] hand = new ModelPart[2];
		/**
		 * Indexed [side][feather], with side 0 left and 1 right.
		 */
		private final ModelPart[][] feathers = new ModelPart[2][WingMesh.FEATHERS.length];
		/** Per-feather flex and flutter sensitivity, parallel to {@link #feathers}. */
		private static final float[] FLEX = WingMesh.FLEX;

		WingModel(ModelPart root) {
			super(root, RenderTypes::entityCutoutCull);
			// Resolve every bone and feather once, so posing needs no child lookups.
			String[] sides = {"l", "r"};
			for (int s = 0; s < 2; s++) {
				String p = sides[s] + "_";
				base[s] = root.getChild(p + "base");
				arm[s] = base[s].getChild(p + "arm");
				fore[s] = arm[s].getChild(p + "fore");
				hand[s] = fore[s].getChild(p + "hand");
				for (int f = 0; f < WingMesh.FEATHERS.length; f++) {
					ModelPart owner = switch (WingMesh.FEATHER_BONES[f]) {
						case "arm" -> arm[s];
						case "fore" -> fore[s];
						default -> hand[s];
					};
					feathers[s][f] = owner.getChild(p + WingMesh.FEATHERS[f]);
				}
			}
		}

		@Override
		public void setupAnim(WingFrame frame) {
			super.setupAnim(frame);
			// The sign mirrors yaw and roll for the right wing. Pitch (xRot) is applied
			// unmirrored.
			pose(0, frame.left(), 1, frame);
			pose(1, frame.right(), -1, frame);
		}

		private void pose(int index, float[] pose, float side, WingFrame frame) {
			// The floor of 0.01 keeps a zero or negative scale from collapsing or flipping the
			// wing.
			float scale = Math.max(0.01f, frame.scale());

			ModelPart rig = base[index];
			rig.xScale = scale;
			rig.yScale = scale;
			rig.zScale = scale;
			rig.xRot = rad(pose[WingPoses.TILT]);
			rig.yRot = rad(pose[WingPoses.SWEEP] * side);

			arm[index].zRot = rad(pose[WingPoses.LIFT] * side);

			// The cup is split evenly between the fore and hand yaw.
			float halfCup = pose[WingPoses.CUP] * 0.5f;
			fore[index].yRot = rad(halfCup * side);
			fore[index].zRot = rad(pose[WingPoses.ELBOW] * side);
			hand[index].xRot = rad(pose[WingPoses.TWIST]);
			hand[index].yRot = rad(halfCup * side);
			hand[index].zRot = rad(pose[WingPoses.WRIST] * side);

			float fan = pose[WingPoses.FAN];
			float flex = pose[WingPoses.FLEX];
			float flutter = frame.flutter();
			float time = frame.time();

			for (int f = 0; f < WingMesh.FEATHERS.length; f++) {
				float[] arc = WingPoses.FANS[f];
				float angle = arc[0] + (arc[1] - arc[0]) * fan;
				// The pose FLEX value scaled by each feather's own sensitivity.
				float curl = flex * FLEX[f];
				// Flutter below 0.001 skips the trigonometry entirely.
				if (flutter > 1e-3f) {
					// Two sine terms with per-feather and per-wing phase offsets.
					float amplitude = 0.4f + FLEX[f];
					// With FLEX 0.2 and flutter 1, amplitude is 0.6, so the angle swings ±1.32
					// degrees and the curl ±1.8.
					angle += flutter * amplitude * 2.2f
							* (float) Math.sin(time * 31f + f * 1.7f + index * 0.9f);
					curl += flutter * amplitude * 3f
							* (float) Math.sin(time * 23f + f * 2.3f + index * 1.3f);
				}
				ModelPart part = feathers[index][f];
				part.zRot = rad(angle * side);
				part.xRot = rad(curl);
			}
		}

		private static float rad(float degrees) {
			// Multiplies by pi / 180.
			return degrees * Mth.DEG_TO_RAD;
		}
	}
}
