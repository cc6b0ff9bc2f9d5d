// Stand-in for the host (Fabric API): client-side play networking. Sent payloads go through the
// connection (encoded and decoded with their serverbound codec, then to the server's receiver);
// clientbound payloads arrive decoded through receive(...) and go to the registered receiver.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().has(type)) {
            throw new IllegalArgumentException("No clientbound payload type registered for " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends {@code payload} to the server; it must be connected. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send payloads when not in game");
        connection.send(payload);
    }

    /** Host side: a decoded clientbound payload arrived; its receiver (if any) gets it. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return;
        Minecraft client = Minecraft.getInstance();
        // The handler runs at once on the calling thread in this stub; Fabric runs play receivers
        // on the client's main thread.
        handler.receive(payload, new Context() {
            public Minecraft client() { return client; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This stub's context gives only the client; Fabric's also gives the player and a response
     * sender.
     */
    public interface Context {
        Minecraft client();
    }
}
