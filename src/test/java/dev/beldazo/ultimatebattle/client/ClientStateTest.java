/*
 * Tests ClientState persistence. Each setter must write the properties file at once, load() must
 * restore the style, the slots and the cutscene toggle from that file, and a file with
 * unrecognised ids must still give the default style and distinct slots. After each test the
 * defaults are restored and the file is deleted, so no test leaks state into the next.
 */
package dev.beldazo.ultimatebattle.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldazo.ultimatebattle.Style;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The style screen's choices persist in the config dir; a bad file still gives a usable loadout. */
class ClientStateTest extends ClientTest {
    /**
     * The file sits under the loader's config dir, which the test build points at
     * target/test-config.
     */
    final Path file = FabricLoader.getInstance().getConfigDir().resolve("ultimate_battle.properties");

    /**
     * Takes a snapshot of every slot, in order.
     */
    static Style[] slots() {
        Style[] s = new Style[ClientState.SLOTS];
        for (int i = 0; i < s.length; i++) s[i] = ClientState.slot(i);
        return s;
    }

    /** A choice is saved as soon as it is made. */
    void choose(Runnable choice) throws Exception {
        // Deleting the file first proves it exists only because the choice wrote it.
        Files.deleteIfExists(file);
        choice.run();
        assertTrue(Files.exists(file), "saved");
    }

    @AfterEach
    void defaults() throws Exception {
        ClientState.setStyle(Style.BLADE);
        ClientState.setCutscenes(true);
        // Puts slot i back to the i-th Style constant, which gives a loadout with no repeats.
        for (int i = 0; i < ClientState.SLOTS; i++) ClientState.setSlot(i, Style.values()[i]);
        Files.deleteIfExists(file);
    }

    @Test
    void choicesAreSavedToTheConfigDirAndLoadedBack() throws Exception {
        choose(() -> ClientState.setStyle(Style.THUNDER));
        choose(() -> ClientState.setSlot(0, Style.CIPHER));
        choose(() -> ClientState.setSlot(3, Style.MARTIAL));
        choose(() -> ClientState.setCutscenes(false));
        Style[] chosen = slots();
        // Captures the file after all four choices. The lines after it change the in-memory state
        // (which rewrites the file), then put these bytes back to stand in for a restart.
        byte[] saved = Files.readAllBytes(file);
        ClientState.setStyle(Style.KI); // other choices, then the next start reads the saved file
        ClientState.setSlot(0, Style.TITAN);
        ClientState.setCutscenes(true);
        Files.write(file, saved);
        ClientState.load();
        assertEquals(Style.THUNDER, ClientState.style());
        assertFalse(ClientState.cutscenes());
        assertArrayEquals(chosen, slots());
    }

    @Test
    void unknownIdsFallBackAndSlotsNeverRepeat() throws Exception {
        // style=nova and the nova and mirage slot ids are expected to be unrecognised, and ki
        // appears three times.
        Files.writeString(file, "style=nova\nslots=ki,ki,nova,shadow,ki,mirage\n");
        ClientState.load();
        assertEquals(Style.BLADE, ClientState.style());
        // Only the distinctness of the slots is checked, not which styles fill the rejected
        // places.
        assertEquals(ClientState.SLOTS, Arrays.stream(slots()).distinct().count());
    }
}
