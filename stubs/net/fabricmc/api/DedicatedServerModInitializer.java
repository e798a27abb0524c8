// Stand-in for Fabric Loader's net.fabricmc.api.DedicatedServerModInitializer: the dedicated-server-only entry point.
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
