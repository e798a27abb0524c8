// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer: the common (both sides) entry point.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
