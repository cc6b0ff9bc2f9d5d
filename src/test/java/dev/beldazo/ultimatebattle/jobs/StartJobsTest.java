/*
 * Runs one game for the whole class in @BeforeAll, giving each listed item in turn with a status
 * after it, so report i shows ITEMS[i] in the main hand. The load and preload checks use the log
 * and the lines printed before the first command. The mask test instead runs in the test JVM
 * itself. It initializes the mod if needed, reads the tooltip, fires the combat tab event, and
 * calls the item's use on a MinecraftServer before and after an enter request.
 */
package dev.beldazo.ultimatebattle.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldazo.ultimatebattle.UltimateBattle;
import dev.beldazo.ultimatebattle.net.BattleRequestPayload;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-3: the mod's load, the preload screen, the Battle Mask item. */
class StartJobsTest {
    /**
     * The order matters, because job 1 pairs each entry with the report at the same index.
     */
    static final List<String> ITEMS = List.of("battle_mask", "battle_katana", "celestial_jian", "singularity_staff",
            "cipher_dagger", "lancer_spear", "rift_shard", "valkyr_blade", "valkyrie_feather", "grave_scythe", "titan_cleaver");
    /**
     * Set once in start and shared by every test in the class.
     */
    static Game game;

    @BeforeAll
    static void start(@TempDir Path config) throws Exception {
        StringBuilder script = new StringBuilder();
        for (String item : ITEMS) script.append("give ultimate_battle:").append(item).append("\nstatus\n");
        game = Game.play(config, script.toString());
    }

    @Test
    void job1ModLoadsWithItsItems() {
        assertTrue(game.log().contains("Star Battle ready: 15 styles, 71 skills"), game.log());
        for (int i = 0; i < ITEMS.size(); i++) assertTrue(game.r(i).contains("main=ultimate_battle:" + ITEMS.get(i)), game.r(i));
    }

    @Test
    void job2PreloadScreenOpensTheTitleScreen() {
        assertEquals("screen open PreloadScreen", game.start().get(0));
        assertTrue(game.start().get(1).matches("screen open TitleScreen after \\d+ ticks"), game.start().toString());
        assertTrue(game.log().contains("every effect shader built and drawn"), game.log());
    }

    @Test
    void job3MaskTooltipUseAndCombatTab() {
        // Registers the mod only if nothing in this JVM has already done so, so the mask field is
        // filled.
        if (UltimateBattle.BATTLE_MASK == null) new UltimateBattle().onInitialize();
        Item mask = UltimateBattle.BATTLE_MASK;
        List<String> tip = new ArrayList<>();
        mask.appendHoverText(new ItemStack(mask), Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                c -> tip.add(c.getString()), TooltipFlag.NORMAL);
        assertEquals(List.of("15 fighting styles", "Press R to enter Battle Mode"), tip);
        // A fresh tab output collects whatever the combat tab's modify listeners add; only the
        // mask may be there.
        FabricCreativeModeTabOutput combat = new FabricCreativeModeTabOutput();
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                Identifier.withDefaultNamespace("combat"))).invoker().modifyOutput(combat);
        assertEquals(List.of(mask), combat.items());
        MinecraftServer server = new MinecraftServer();
        try {
            ServerPlayer p = server.joinPlayer("Tester");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(mask));
            // With no battle request yet, the use passes.
            assertEquals(InteractionResult.PASS, mask.use(p.level(), p, InteractionHand.MAIN_HAND));
            p.connection.receiveFromClient(new BattleRequestPayload(true, 0));
            // After the enter request arrives, the same use returns CONSUME.
            assertEquals(InteractionResult.CONSUME, mask.use(p.level(), p, InteractionHand.MAIN_HAND));
        } finally {
            server.stop();
        }
    }
}
