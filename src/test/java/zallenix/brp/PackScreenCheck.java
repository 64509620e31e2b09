/*
 * Drives a client with no window through the pack screen's Modrinth button and back again. It
 * opens the pack selection screen on a new temporary game folder, finds the button by its label
 * and checks its bottom-right placement. It clicks the button into the browser screen, ticks the
 * client until Back is enabled, then clicks Back and expects the original pack screen to be
 * current. It implements Runnable so BootTest can call it through the game's class loader as a
 * type that both sides share.
 */
package zallenix.brp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

import zallenix.brp.client.ModrinthPackBrowserScreen;

/**
 * Loaded by BootTest through the game's class loader.
 */
public class PackScreenCheck implements Runnable {
    @Override
    public void run() {
        Minecraft minecraft;
        try {
            minecraft = new Minecraft(Files.createTempDirectory("brp-boot"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        PackSelectionScreen packScreen = new PackSelectionScreen(minecraft.getResourcePackDirectory());
        minecraft.setScreen(packScreen);

        AbstractWidget modrinth = widget(packScreen, "Modrinth");
        // Bottom right: 110 wide (the floor), 8 from the right edge, 28 from the bottom.
        assertEquals(packScreen.width - 8, modrinth.getRight());
        assertEquals(packScreen.height - 8, modrinth.getBottom());
        click(packScreen, modrinth);
        ModrinthPackBrowserScreen browser = assertInstanceOf(ModrinthPackBrowserScreen.class, minecraft.screen);

        AbstractWidget back = widget(browser, "Back");
        // The 20 second ceiling bounds the wait. Past it the loop stops without failing, which
        // leaves the check after the click to catch a Back that never became enabled.
        long deadline = System.currentTimeMillis() + 20_000L;
        // Back stays disabled until the first search ends, whether it reaches a server or not.
        while (!back.active && System.currentTimeMillis() < deadline) {
            // runTick drains the client's queued tasks and ticks the screen; the 1 ms park keeps
            // the loop from spinning.
            minecraft.runTick();
            LockSupport.parkNanos(1_000_000L);
        }
        click(browser, back);
        assertSame(packScreen, minecraft.screen);
    }

    /**
     * Takes the first child whose message text equals the label exactly, and fails with the
     * screen's title when none matches.
     */
    private static AbstractWidget widget(Screen screen, String label) {
        return screen.children().stream().filter(child -> child.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + label + " button on " + screen.getTitle()));
    }

    private static void click(Screen screen, AbstractWidget widget) {
        // One pixel inside the top-left corner, which lies within any widget at least 2 by 2.
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1);
    }
}
