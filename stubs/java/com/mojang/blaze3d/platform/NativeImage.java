package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for Minecraft's NativeImage: pixels held off the GPU. Like the real one it reads PNG
 * only; its pixels are ARGB.
 */
public class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private BufferedImage pixels;

    /**
     * This stub ignores format and useCalloc and always holds ARGB pixels in a heap BufferedImage,
     * whereas Minecraft's NativeImage allocates native memory laid out by the format.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        if (bytes.length < PNG_SIGNATURE.length || !Arrays.equals(bytes, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Could not load image");
        }
        NativeImage image = new NativeImage(Format.RGBA, decoded.getWidth(), decoded.getHeight(), false);
        image.pixels.getGraphics().drawImage(decoded, 0, 0, null);
        return image;
    }

    public int getWidth() {
        return this.allocated().getWidth();
    }

    public int getHeight() {
        return this.allocated().getHeight();
    }

    public int getPixel(int x, int y) {
        return this.allocated().getRGB(x, y);
    }

    public void setPixel(int x, int y, int argb) {
        this.allocated().setRGB(x, y, argb);
    }

    @Override
    public void close() {
        this.pixels = null;
    }

    private BufferedImage allocated() {
        if (this.pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return this.pixels;
    }

    public enum Format {
        RGBA
    }
}
