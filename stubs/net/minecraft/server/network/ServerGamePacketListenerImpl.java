// Stand-in for the host (Minecraft): a player's play connection. Payloads both ways go through
// their registered codecs in process; what the client side receives is recorded and handed to a
// pluggable client sink.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Host-side: where clientbound payloads go after decoding (a client stand-in plugs in here). */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> clientSink = (player, payload) -> {};

    public final ServerPlayer player;
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private boolean open = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Encodes, decodes and delivers a clientbound payload to this player's client. */
    public void send(CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.clientboundPlay().transcode(payload);
        if (!open) return;
        received.add(decoded);
        clientSink.accept(player, decoded);
    }

    /** A sender bound to this connection. */
    public PacketSender sender() {
        return this::send;
    }

    /**
     * Host-side: the player's client sends {@code payload}. It is encoded and decoded with its
     * serverbound codec and handed to the registered global receiver, on the server thread.
     */
    public <T extends CustomPacketPayload> void receiveFromClient(T payload) {
        @SuppressWarnings("unchecked")
        T decoded = (T) PayloadTypeRegistry.serverboundPlay().transcode(payload);
        if (!open) return;
        @SuppressWarnings("unchecked")
        ServerPlayNetworking.PlayPayloadHandler<T> handler =
                ServerPlayNetworking.receiver((CustomPacketPayload.Type<T>) decoded.type());
        if (handler == null) return;
        // Only player() is provided, whereas Fabric's Context also gives server() and
        // responseSender().
        handler.receive(decoded, new ServerPlayNetworking.Context() {
            public ServerPlayer player() { return player; }
        });
    }

    /** Host-side: every clientbound payload this player's client received, in order. */
    public List<CustomPacketPayload> received() {
        return Collections.unmodifiableList(received);
    }

    /** Host-side: forgets the recorded payloads. */
    public void clearReceived() {
        received.clear();
    }

    /** Host-side: closes the connection; nothing more is delivered either way. */
    public void close() {
        open = false;
    }
}
