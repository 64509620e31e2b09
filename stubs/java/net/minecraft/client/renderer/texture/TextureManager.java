package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's TextureManager: the textures that blit can draw, by id.
 */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture previous = this.textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(Identifier id) {
        DynamicTexture texture = this.textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    public DynamicTexture getTexture(Identifier id) {
        return this.textures.get(id);
    }
}
