package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's DynamicTexture: it owns a NativeImage, and upload() copies its pixels to
 * the image that the stand-in client draws, in place of the GPU.
 */
public class DynamicTexture {
    private final NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public void upload() {
        this.uploaded = new BufferedImage(this.pixels.getWidth(), this.pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < this.pixels.getHeight(); y++) {
            for (int x = 0; x < this.pixels.getWidth(); x++) {
                this.uploaded.setRGB(x, y, this.pixels.getPixel(x, y));
            }
        }
    }

    public BufferedImage uploaded() {
        return this.uploaded;
    }

    public void close() {
        this.pixels.close();
        this.uploaded = null;
    }
}
