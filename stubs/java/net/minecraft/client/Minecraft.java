package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Stand-in for Minecraft's client: the current screen, the GUI size, the game folder, the texture
 * manager and the queue of tasks that runTick runs on the client thread.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public Screen screen;
    private final Path gameDirectory;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int guiWidth = 427;
    private int guiHeight = 240;

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        // A null screen leaves none open in this stub, whereas Minecraft opens the title screen
        // when no world is loaded.
        if (screen != null) {
            screen.init(this, this.guiWidth, this.guiHeight);
        }
    }

    public void resize(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        if (this.screen != null) {
            this.screen.init(this, guiWidth, guiHeight);
        }
    }

    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    /**
     * One client tick: the queued tasks, then the screen's tick.
     */
    public void runTick() {
        // Only tasks and the screen are ticked here, while Minecraft's tick also advances the
        // world and sound.
        for (Runnable task; (task = this.tasks.poll()) != null; ) {
            task.run();
        }
        if (this.screen != null) {
            this.screen.tick();
        }
    }

    public Path getResourcePackDirectory() {
        return this.gameDirectory.resolve("resourcepacks");
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }
}
