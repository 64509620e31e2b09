package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's GuiGraphicsExtractor: draws straight to a Java2D surface in GUI pixels.
 * There is no RenderPipelines class, so blit has only its overload without a pipeline.
 */
public class GuiGraphicsExtractor {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    private final Graphics2D graphics;

    public GuiGraphicsExtractor(Graphics2D graphics) {
        this.graphics = graphics;
        this.graphics.setFont(AWT_FONT);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        this.graphics.setColor(new Color(argb, true));
        this.graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        this.text(font, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (shadow) {
            this.graphics.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
            this.graphics.drawString(text, x + 1, y + 9);
        }
        this.graphics.setColor(new Color(argb, true));
        this.graphics.drawString(text, x, y + 8);
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        this.text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    /**
     * This stub draws a flat square in the item's colour, where Minecraft renders the item's
     * model.
     */
    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            this.fill(x + 3, y + 3, x + 13, y + 13, stack.getItem().color());
        }
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        DynamicTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture);
        BufferedImage image = registered == null ? null : registered.uploaded();
        if (image == null) {
            throw new IllegalStateException("Missing texture " + texture);
        }
        // The texture size only turns u and v into fractions on the GPU; here they stay pixels.
        this.graphics.drawImage(image, x, y, x + width, y + height, (int) u, (int) v, (int) u + regionWidth, (int) v + regionHeight, null);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        this.graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        this.graphics.setClip(null);
    }
}
