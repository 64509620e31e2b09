package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's ModInitializer: the main entry point that stubs.fabric.Launcher runs
 * for each mod.
 */
public interface ModInitializer {
    void onInitialize();
}
