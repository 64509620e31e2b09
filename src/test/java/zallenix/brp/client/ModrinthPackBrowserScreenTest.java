/*
 * Tests the Modrinth browser screen end to end on a client with no window. Before each test it
 * builds a new Minecraft with a 427 by 400 GUI in its own temporary game folder and opens the pack
 * screen. Tests open the browser over that screen and drive it with clicks, typed characters,
 * scrolls and key presses. Results reach the screen only as the client ticks, so runUntil ticks
 * until a condition holds. Most often the condition is Back being enabled again, which awaitIdle
 * treats as the end of a search, page load or download. Assertions read drawn Frames, the list's
 * rows and the pack folder's files.
 */
package zallenix.brp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zallenix.brp.client.StandInModrinth.project;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The browser on the stand-in client without a window: the test runs the client ticks and draws
 * frames that record their text and icons.
 */
class ModrinthPackBrowserScreenTest {
    /**
     * ARGB text colours of a row title: green marks a pack already downloaded or present in the
     * folder, white one that isn't.
     */
    private static final int GREEN = 0xFF55FF55;
    private static final int WHITE = 0xFFFFFFFF;

    @TempDir
    Path gameDirectory;
    /**
     * Rebuilt before every test, so each test starts with a new screen stack and an empty pack
     * folder.
     */
    private Minecraft minecraft;
    private PackSelectionScreen packScreen;
    private Path packs;

    @BeforeAll
    static void startServer() {
        StandInModrinth.start();
    }

    @BeforeEach
    void openPackScreen() {
        // The constructor also makes this client the one that Minecraft.getInstance returns, and
        // that is where drawing looks up textures.
        this.minecraft = new Minecraft(this.gameDirectory);
        // Tall enough to show six rows.
        this.minecraft.resize(427, 400);
        // Only a path under the game folder, which need not exist yet;
        // marksPacksAlreadyInTheFolder creates it itself.
        this.packs = this.minecraft.getResourcePackDirectory();
        this.packScreen = new PackSelectionScreen(this.packs);
        this.minecraft.setScreen(this.packScreen);
    }

    /**
     * Opens the browser as the pack screen's Modrinth button does, and waits for the first search.
     */
    private ModrinthPackBrowserScreen openBrowser() {
        // The second argument is an empty Runnable, so these tests observe no effect from it.
        ModrinthPackBrowserScreen browser = new ModrinthPackBrowserScreen(this.packScreen, () -> {
        });
        this.minecraft.setScreen(browser);
        // Waiting until Back is active puts the first page of rows in place before the test clicks
        // anything.
        this.awaitIdle(browser);
        return browser;
    }

    private void runUntil(BooleanSupplier done) {
        // The 15 second deadline turns a condition that never holds into a test failure rather
        // than a hang. It is checked before each tick, so a condition that is already true costs
        // no tick.
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            this.minecraft.runTick();
            // A 1 ms park between ticks gives other threads time to work without a busy spin.
            LockSupport.parkNanos(1_000_000L);
        }
    }

    private void awaitIdle(Screen browser) {
        // Back is disabled while a search, page load or download runs, as backEscAndResize and
        // aFailedPageLeavesTheControlsWorking check, so its return to active marks the screen
        // idle.
        this.runUntil(() -> widget(browser, "Back").active);
    }

    private static AbstractWidget widget(Screen screen, String label) {
        // Matches the whole label exactly, and throws NoSuchElementException when no child has it.
        return screen.children().stream().filter(child -> child.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    private static <T> T widget(Screen screen, Class<T> type) {
        // Returns the first child of the given type, so only the first of several edit boxes or
        // lists is ever reachable.
        return screen.children().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private static ObjectSelectionList<?> list(Screen screen) {
        return widget(screen, ObjectSelectionList.class);
    }

    private static void click(Screen screen, AbstractWidget widget) {
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1);
    }

    private static void clickRow(Screen screen, int row) {
        // Rows start 2 pixels below the list's top, at 56, and are 52 high.
        screen.mouseClicked(100, 58 + row * 52 + 26);
    }

    private void search(Screen browser, String query) {
        EditBox box = widget(browser, EditBox.class);
        // Clicking the box focuses it so that the typed characters go into it. setValue then
        // clears the earlier query so that searches don't run together.
        click(browser, box);
        box.setValue("");
        // Each character is typed through the screen, as a player would type it, before the Search
        // button submits the query.
        query.chars().forEach(character -> browser.charTyped((char) character));
        click(browser, widget(browser, "Search"));
    }

    private static Frame render(Screen screen) {
        Frame frame = new Frame();
        // Every call draws into a new Frame with the mouse at 0,0 and a partial tick of zero, so
        // texts and blits hold only what this draw produced.
        screen.extractRenderState(frame, 0, 0, 0.0F);
        return frame;
    }

    private static Identifier iconId(String title) throws Exception {
        // Icons are expected under the mod's namespace with the lowercased project id as the path.
        // The id is found by searching for the title.
        return Identifier.parse("better-ressource-packs:modrinth/" + project(title, "26.1").projectId().toLowerCase());
    }

    private List<String> packFiles() throws Exception {
        try (var files = Files.list(this.packs)) {
            // Keeps only .zip names, sorted, so comparisons ignore the download record files kept
            // in the same folder.
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".zip")).sorted().toList();
        }
    }

    @Test
    void opensWithTheMostDownloadedPacks() {
        Frame frame = render(this.openBrowser());
        // The first page loads 24 of the 28 hits, so the count names the rows loaded, not the
        // total.
        assertTrue(frame.texts.containsKey("24 packs"), frame.texts::toString);
        assertEquals(WHITE, frame.texts.get("Crisp Textures"));
        assertTrue(frame.texts.containsKey("Sharper 32x textures, down to the glass panes."));
        // Clear Glass has a blank description.
        assertTrue(frame.texts.containsKey("No description given."));
    }

    @Test
    void searchesForTheTypedQuery() {
        ModrinthPackBrowserScreen browser = this.openBrowser();
        this.search(browser, "glass");
        // Search only starts the request, so the test waits until Back is active before reading
        // the replaced list.
        this.awaitIdle(browser);
        // A row's narration is its title, a period and a space, then its description. Clear
        // Glass's description is blank, which leaves just the trailing space.
        assertEquals(List.of("Clear Glass. ", "Crisp Textures. Sharper 32x textures, down to the glass panes."),
                list(browser).children().stream().map(row -> row.getNarration().getString()).toList());
        assertTrue(render(browser).texts.containsKey("2 packs"));

        this.search(browser, "zzz");
        this.awaitIdle(browser);
        assertTrue(render(browser).texts.containsKey("No packs found."));

        // With the server down the request fails. restart sits in finally so that a failed
        // assertion doesn't leave later tests without a server, which comes back on the same port.
        StandInModrinth.stop();
        try {
            this.search(browser, "sky");
            this.awaitIdle(browser);
        } finally {
            StandInModrinth.restart();
        }
        assertTrue(render(browser).texts.keySet().stream().anyMatch(text -> text.startsWith("Failed: ")));
        // After the failure Search is active again, so the player can retry.
        assertTrue(widget(browser, "Search").active);
    }

    @Test
    void scrollingToTheBottomLoadsTheNextPage() {
        ModrinthPackBrowserScreen browser = this.openBrowser();
        ObjectSelectionList<?> list = list(browser);
        Object firstRow = list.children().get(0);
        // A large negative amount scrolls down to the bottom of the list, which starts loading the
        // next page of 4 hits.
        browser.mouseScrolled(100, 100, -100);
        this.runUntil(() -> list.children().size() == 28);
        this.awaitIdle(browser);
        // The first row is still the same object and still selected after the new page is
        // appended.
        assertSame(firstRow, list.getSelected());

        // All 28 hits are shown, so the bottom loads nothing more.
        browser.mouseScrolled(100, 100, -100);
        // One tick is enough to show that nothing started, since a page request would have
        // disabled Back.
        this.minecraft.runTick();
        assertTrue(widget(browser, "Back").active);
        assertTrue(render(browser).texts.containsKey("28 packs"));
    }

    @Test
    void drawsEachPacksIcon() throws Exception {
        ModrinthPackBrowserScreen browser = this.openBrowser();
        // PNG, GIF through ImageIO, WebP through its PNG url, and JPEG.
        Set<Identifier> icons = Set.of(iconId("Crisp Textures"), iconId("Soft Shadows"), iconId("Pixel Sky"), iconId("Cozy UI"));
        // Icons arrive over several ticks, so the frame is drawn again on each pass until all four
        // textures have been blitted.
        this.runUntil(() -> render(browser).blits.containsAll(icons));
        // Clear Glass has no icon and keeps the placeholder.
        assertFalse(render(browser).blits.contains(iconId("Clear Glass")));
    }

    @Test
    void doubleClickDownloadsThePack() throws Exception {
        ModrinthPackBrowserScreen browser = this.openBrowser();
        // Two clicks on the same row within 350 ms form a double click, which downloads that pack.
        clickRow(browser, 0);
        clickRow(browser, 0);
        this.awaitIdle(browser);
        Frame frame = render(browser);
        assertTrue(frame.texts.containsKey("Saved Crisp-Textures-1.4.zip"), frame.texts::toString);
        // The title turns green once the pack has been saved.
        assertEquals(GREEN, frame.texts.get("Crisp Textures"));
        clickRow(browser, 0);
        clickRow(browser, 0);
        this.awaitIdle(browser);
        // A second double click on the same pack writes no numbered copy, so the folder still
        // holds one file.
        assertEquals(List.of("Crisp-Textures-1.4.zip"), this.packFiles());

        click(browser, widget(browser, "Back"));
        // After Back, the pack screen's list includes the new file.
        assertEquals(List.of("Crisp-Textures-1.4.zip"), this.packScreen.packs());
        // The project id and the saved file name are recorded, one per line, in two hidden text
        // files in the pack folder.
        assertEquals(List.of(project("Crisp Textures", "26.1").projectId()),
                Files.readAllLines(this.packs.resolve(".better-ressource-packs-downloaded-projects.txt")));
        assertEquals(List.of("Crisp-Textures-1.4.zip"), Files.readAllLines(this.packs.resolve(".better-ressource-packs-downloaded-files.txt")));

        // Without the file, only the cache can tell a new browser of the download.
        Files.delete(this.packs.resolve("Crisp-Textures-1.4.zip"));
        assertEquals(GREEN, render(this.openBrowser()).texts.get("Crisp Textures"));
    }

    @Test
    void marksPacksAlreadyInTheFolder() throws Exception {
        // Files named as the downloads would be, one of them a numbered copy, exist before the
        // browser opens so that its presence check can find them.
        Files.createDirectories(this.packs);
        Files.createFile(this.packs.resolve("Pixel-Sky-3.1.zip"));
        Files.createFile(this.packs.resolve("Cozy-UI-1.2-2.zip"));
        ModrinthPackBrowserScreen browser = this.openBrowser();
        // The presence checks may end at different ticks, so the frame is drawn again until both
        // titles are green.
        this.runUntil(() -> {
            Frame frame = render(browser);
            return frame.texts.get("Pixel Sky") == GREEN && frame.texts.get("Cozy UI") == GREEN;
        });
        // No Soft Shadows file exists, so its title stays white.
        assertEquals(WHITE, render(browser).texts.get("Soft Shadows"));

        // Row 2 is Pixel Sky, already present, so double-clicking it downloads nothing and the
        // folder keeps only its two files.
        clickRow(browser, 2);
        clickRow(browser, 2);
        this.awaitIdle(browser);
        assertEquals(List.of("Cozy-UI-1.2-2.zip", "Pixel-Sky-3.1.zip"), this.packFiles());
    }

    @Test
    void backEscAndResize() {
        ModrinthPackBrowserScreen browser = this.openBrowser();
        this.search(browser, "sky");
        // Checked right after submitting, before any tick, because both buttons turn off as soon
        // as a search starts.
        assertFalse(widget(browser, "Back").active);
        assertFalse(widget(browser, "Search").active);
        this.awaitIdle(browser);

        // Resizing runs init again, and the screen must keep the typed query and the single result
        // for "sky" rather than come back empty.
        this.minecraft.resize(500, 300);
        assertEquals("sky", widget(browser, EditBox.class).getValue());
        assertEquals(1, list(browser).children().size());

        // Escape returns to the pack screen just as Back does.
        browser.keyPressed(Screen.KEY_ESCAPE);
        assertSame(this.packScreen, this.minecraft.screen);
        // A second browser opened over the same pack screen also returns to it.
        ModrinthPackBrowserScreen again = this.openBrowser();
        click(again, widget(again, "Back"));
        assertSame(this.packScreen, this.minecraft.screen);
    }

    @Test
    void onlyTwoSelectionsOfOneRowWithin350MsDownload() throws Exception {
        ModrinthPackBrowserScreen browser = this.openBrowser();
        // The first two clicks are on different rows, and the third comes 400 ms after the second,
        // past the 350 ms window, so no two of them form a double click.
        clickRow(browser, 1);
        clickRow(browser, 2);
        Thread.sleep(400L);
        clickRow(browser, 2);
        // A download would have disabled Back at once.
        assertTrue(widget(browser, "Back").active);
        assertEquals(List.of(), this.packFiles());
    }

    @Test
    void aFailedPageLeavesTheControlsWorking() {
        ModrinthPackBrowserScreen browser = this.openBrowser();
        StandInModrinth.stop();
        try {
            // With the server down, scrolling to the bottom starts a page load, which disables
            // Back within one tick and then fails.
            browser.mouseScrolled(100, 100, -100);
            this.minecraft.runTick();
            assertFalse(widget(browser, "Back").active);
            this.awaitIdle(browser);
        } finally {
            StandInModrinth.restart();
        }
        assertTrue(widget(browser, "Search").active);
        // The failed page keeps the 24 rows that were already loaded.
        assertEquals(24, list(browser).children().size());
        assertTrue(render(browser).texts.keySet().stream().anyMatch(text -> text.startsWith("Failed: ")));
    }

    /**
     * Draws to an image and records each text with its colour and each texture drawn.
     */
    private static final class Frame extends GuiGraphicsExtractor {
        /**
         * Keyed by text, so a string drawn twice keeps only the colour of its last draw.
         */
        private final Map<String, Integer> texts = new HashMap<>();
        private final Set<Identifier> blits = new HashSet<>();

        private Frame() {
            // 500 by 400 covers both GUI sizes the tests use, 427 by 400 and 500 by 300.
            super(new BufferedImage(500, 400, BufferedImage.TYPE_INT_ARGB).createGraphics());
        }

        @Override
        public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
            this.texts.put(text, argb);
            super.text(font, text, x, y, argb, shadow);
        }

        @Override
        public void blit(Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
            // super.blit runs first and throws for a texture that isn't registered, so only
            // textures that were actually drawn get recorded.
            super.blit(texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
            this.blits.add(texture);
        }
    }
}
