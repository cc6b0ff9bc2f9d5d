// Stand-in for the host (Fabric Loader): the client entrypoint, called after the main ones.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
