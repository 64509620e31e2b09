package net.minecraft.world.item;

/**
 * Stand-in for Minecraft's ItemStack: one item, or EMPTY.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return this.item;
    }

    public boolean isEmpty() {
        return this.item == null;
    }
}
