/*
 * Loads the Nether and End realm volumes as joining does: prepare(), then texture() polled on the
 * GL thread. It checks that both 3D textures have each volume's sx, sy and sz size with no GL
 * error. It then reads back the End light texture and checks its brightest texel.
 */
package dev.beldazo.ultimatebattle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_3D;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_DEPTH;

import dev.beldazo.ultimatebattle.client.realm.RealmVolume;
import java.nio.ByteBuffer;
import java.util.List;
import org.lwjgl.BufferUtils;
import org.junit.jupiter.api.Test;

/** Each realm file loads through RealmVolume as on joining: prepared in the background, uploaded on the GL thread by the tick. */
class RealmTest extends ClientTest {
    @Test
    void eachRealmFileLoadsAndUploadsAsOnJoining() throws InterruptedException {
        // Textures are uploaded on this thread, so a GL context must be current on it.
        gl();
        List<RealmVolume> realms = List.of(RealmVolume.NETHER, RealmVolume.END);
        realms.forEach(RealmVolume::prepare); // FightClient's JOIN listener
        // The 20-second cap lets a load that never settles fail the asserts below instead of
        // hanging the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!realms.stream().allMatch(RealmVolume::settled) && System.currentTimeMillis() < end) {
            // Calling texture() again each pass performs the upload on this thread once the
            // background preparation is done.
            realms.forEach(RealmVolume::texture); // FightClient's tick
            Thread.sleep(5);
        }
        for (RealmVolume realm : realms) {
            assertTrue(realm.ready() && realm.palette.length > 0, "realm loaded");
            for (int texture : new int[]{realm.texture(), realm.lightTexture()}) {
                glBindTexture(GL_TEXTURE_3D, texture);
                // The width, height and depth of mip level 0 must equal sx, sy and sz.
                assertEquals(List.of(realm.sx, realm.sy, realm.sz), List.of(glGetTexLevelParameteri(GL_TEXTURE_3D, 0, GL_TEXTURE_WIDTH),
                        glGetTexLevelParameteri(GL_TEXTURE_3D, 0, GL_TEXTURE_HEIGHT), glGetTexLevelParameteri(GL_TEXTURE_3D, 0, GL_TEXTURE_DEPTH)));
            }
            assertEquals(GL_NO_ERROR, glGetError());
        }
        RealmVolume theEnd = RealmVolume.END; // its podium's wall torches light it at level 14, scaled by 17
        ByteBuffer light = BufferUtils.createByteBuffer(theEnd.sx * theEnd.sy * theEnd.sz);
        glBindTexture(GL_TEXTURE_3D, theEnd.lightTexture());
        // Pack alignment 1 keeps rows of one-byte texels unpadded, so the data fits the sx*sy*sz
        // buffer exactly.
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        // GL_RED with unsigned bytes reads back one byte per texel.
        glGetTexImage(GL_TEXTURE_3D, 0, GL_RED, GL_UNSIGNED_BYTE, light);
        int brightest = 0;
        while (light.hasRemaining()) brightest = Math.max(brightest, light.get() & 0xFF);
        // 14 * 17 = 238, and the factor 17 maps the top level 15 to 255.
        assertEquals(14 * 17, brightest);
    }
}
