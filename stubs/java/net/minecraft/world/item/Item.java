package net.minecraft.world.item;

/**
 * Stand-in for Minecraft's Item: the stand-in client draws an item as a square of its colour.
 */
public class Item {
    private final int color;

    public Item(int color) {
        this.color = color;
    }

    public int color() {
        return this.color;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }
}
