package net.minecraft.client.gui.screens.packs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's resource pack screen: it lists the packs (folders and zip files) in the
 * pack folder, read again on every init as the real screen does.
 */
public class PackSelectionScreen extends Screen {
    private final Path packDirectory;
    private List<String> packs = List.of();

    public PackSelectionScreen(Path packDirectory) {
        super(Component.translatable("resourcePack.title"));
        this.packDirectory = packDirectory;
    }

    public List<String> packs() {
        return this.packs;
    }

    @Override
    protected void init() {
        try {
            Files.createDirectories(this.packDirectory);
            try (Stream<Path> files = Files.list(this.packDirectory)) {
                this.packs = files.filter(file -> Files.isDirectory(file) || file.getFileName().toString().endsWith(".zip"))
                        .map(file -> file.getFileName().toString())
                        .sorted()
                        .toList();
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.extractMenuBackground(guiGraphics);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        for (int i = 0; i < this.packs.size(); i++) {
            guiGraphics.text(this.font, this.font.plainSubstrByWidth(this.packs.get(i), this.width - 32), 16, 30 + i * 12, 0xFFE0E0E0, false);
        }
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }
}
