package net.minecraft.world.item;

/**
 * Stand-in for Minecraft's Items: the two that the mod shows while loading.
 */
public final class Items {
    public static final Item NETHER_STAR = new Item(0xFFF2F2D0);
    public static final Item AMETHYST_SHARD = new Item(0xFF9A5CC6);

    private Items() {
    }
}
