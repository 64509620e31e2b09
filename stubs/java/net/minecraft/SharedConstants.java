package net.minecraft;

/**
 * Stand-in for Minecraft's SharedConstants: only the game version that the mod filters Modrinth by.
 */
public final class SharedConstants {
    private static final WorldVersion CURRENT_VERSION = new WorldVersion("26.1");

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }

    public record WorldVersion(String name) {
    }
}
