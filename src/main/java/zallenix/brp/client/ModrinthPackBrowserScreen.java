/*
 * Shows a screen for searching resource packs through ModrinthApi, listing the results with icons
 * and downloading a pack into the game's resource pack folder when its row is clicked twice.
 * Searches, extra result pages, downloads, "already present" checks and icon fetches all run on
 * background futures. Each one hands its result back to the client thread through
 * Minecraft.execute, where the screen fields and the list are changed. The working flag lets only
 * one search, page load or download run at a time. Downloaded project ids and file names are kept
 * in sets and written to two text files in the resource pack folder. Texture and blit calls go
 * through reflection so that differing game method signatures can be matched at run time.
 */
package zallenix.brp.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ModrinthPackBrowserScreen extends Screen {
    /**
     * Layout sizes in GUI pixels; the list fills the space between LIST_TOP and LIST_BOTTOM_MARGIN
     * above the screen's bottom edge.
     */
    private static final int SEARCH_ROW_Y = 28;
    private static final int SEARCH_HEIGHT = 20;
    private static final int SEARCH_BUTTON_WIDTH = 92;
    private static final int LIST_TOP = 56;
    private static final int LIST_BOTTOM_MARGIN = 52;
    private static final int LIST_ENTRY_HEIGHT = 52;
    private static final int ICON_SIZE = 32;
    private static final int STATUS_Y_MARGIN = 42;
    /**
     * Number of results asked for per request; it is also the step by which nextOffset grows on
     * each appended page.
     */
    private static final int PAGE_SIZE = 24;
    /**
     * The next page is requested once the list is scrolled to within this many pixels of its
     * maximum scroll.
     */
    private static final double LOAD_MORE_SCROLL_THRESHOLD = 24.0D;
    /**
     * Two selections of the same row no more than this many milliseconds apart count as a double
     * click.
     */
    private static final long ENTRY_DOUBLE_CLICK_WINDOW_MS = 350L;
    /**
     * Both cache files live in the resource pack folder, one value per line.
     */
    private static final String DOWNLOADED_PROJECTS_CACHE_FILE = ".better-ressource-packs-downloaded-projects.txt";
    private static final String DOWNLOADED_FILES_CACHE_FILE = ".better-ressource-packs-downloaded-files.txt";

    /**
     * Resolved once when the class loads by trying two class names in turn; it stays null if
     * neither exists, and then no icon texture ids can be made.
     */
    private static final Class<?> RESOURCE_ID_CLASS = resolveResourceIdClass();
    /**
     * Null when the render pipelines class or its field is absent; blitTexture then uses only the
     * call form without a pipeline.
     */
    private static final Object GUI_TEXTURED_PIPELINE = resolveGuiTexturedPipeline();
    /**
     * One client is shared by every icon fetch, following redirects and giving up on connecting
     * after 10 seconds.
     */
    private static final HttpClient ICON_HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final Screen parent;
    private final Runnable onDownloadComplete;
    /**
     * These collections are concurrent because background callbacks add to and remove from them
     * while the client thread reads them.
     */
    private final Map<String, IconTexture> projectIcons = new ConcurrentHashMap<>();
    /**
     * Holds project ids whose icon fetch is in flight, so each project is fetched at most once at
     * a time.
     */
    private final Set<String> pendingIconLoads = ConcurrentHashMap.newKeySet();
    private final Set<String> downloadedProjectIds = ConcurrentHashMap.newKeySet();
    private final Set<String> downloadedPackFiles = ConcurrentHashMap.newKeySet();
    /**
     * Projects found already present in the folder by a background check; this set is never
     * written to the cache files.
     */
    private final Set<String> detectedExistingProjectIds = ConcurrentHashMap.newKeySet();
    private final Set<String> pendingExistingProjectChecks = ConcurrentHashMap.newKeySet();

    private EditBox searchBox;
    private Button searchButton;
    private Button backButton;
    private PackListWidget packList;
    /**
     * Always replaced by a new list, never changed in place, so a background task that reads it
     * sees a whole list.
     */
    private List<ModrinthApi.ModrinthProject> results = List.of();
    private String currentQuery = "";
    private Component status = Component.translatable("screen.better-ressource-packs.modrinth.status.ready");
    /**
     * True while a search, page load or download is running; startSearch, download and
     * loadMoreIfNeeded do nothing while it is set.
     */
    private boolean working;
    private boolean hasMoreResults;
    /**
     * Offset of the next page to request, equal to the number of results held so far.
     */
    private int nextOffset;
    private int totalHits;
    /**
     * init can run more than once for the same screen, so this flag keeps the empty initial search
     * to the first run only.
     */
    private boolean initialSearchRequested;
    /**
     * Filled lazily by getLoadingIndicator; stays empty until an item has been resolved.
     */
    private ItemStack loadingIndicator = ItemStack.EMPTY;
    /**
     * Last row selected and when it was selected, used by PackListWidget.setSelected to detect a
     * double click.
     */
    private PackEntry lastSelectedEntry;
    private long lastSelectedEntryAtMs;
    /**
     * Set while setProjects selects the first row, so that selection is not taken as a click.
     */
    private boolean suppressSelectionAction;
    private boolean downloadedCachesLoaded;

    public ModrinthPackBrowserScreen(Screen parent, Runnable onDownloadComplete) {
        super(Component.translatable("screen.better-ressource-packs.modrinth.title"));
        this.parent = parent;
        this.onDownloadComplete = onDownloadComplete;
    }

    @Override
    protected void init() {
        // Loads the cache files only on the first init; later runs keep the sets in memory.
        this.ensureDownloadedCachesLoaded();
        // For a width of 400 this gives min(376, 460) = 376, the row starts at x 12 and the search
        // box is 376 - 92 - 6 = 278 wide.
        int searchRowWidth = Math.min(this.width - 24, 460);
        int searchRowX = (this.width - searchRowWidth) / 2;
        int searchBoxWidth = searchRowWidth - SEARCH_BUTTON_WIDTH - 6;

        this.searchBox = this.addRenderableWidget(new EditBox(this.font, searchRowX, SEARCH_ROW_Y, searchBoxWidth, SEARCH_HEIGHT, Component.empty()));
        this.searchBox.setHint(Component.translatable("screen.better-ressource-packs.modrinth.search_hint"));
        this.searchBox.setMaxLength(80);
        // Restores the last query so rebuilding the widgets does not clear the box.
        this.searchBox.setValue(this.currentQuery);

        this.searchButton = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.better-ressource-packs.modrinth.search"),
                button -> this.searchFromInput()
        ).bounds(searchRowX + searchBoxWidth + 6, SEARCH_ROW_Y, SEARCH_BUTTON_WIDTH, SEARCH_HEIGHT).build());

        // The list keeps at least 80 pixels of height; for a height of 240 it gets 240 - 56 - 52 =
        // 132.
        int listHeight = Math.max(80, this.height - LIST_TOP - LIST_BOTTOM_MARGIN);
        this.packList = this.addRenderableWidget(new PackListWidget(this.minecraft, this.width - 24, listHeight, LIST_TOP, LIST_ENTRY_HEIGHT));
        this.packList.setX(12);
        // Refills the rebuilt list from the results already held, which also resets its selection
        // and scroll.
        this.packList.setProjects(this.results);

        int footerY = this.height - 28;
        this.backButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> this.onClose())
                .bounds(12, footerY, 90, SEARCH_HEIGHT)
                .build());

        // Runs before any search, so widgets are disabled at once if a request is still in flight.
        this.updateWidgetState();
        if (!this.initialSearchRequested) {
            this.initialSearchRequested = true;
            this.startSearch("", false);
        }
    }

    @Override
    protected void setInitialFocus() {
        this.setInitialFocus(this.searchBox);
    }

    @Override
    public void tick() {
        super.tick();
        // Polls the scroll position every tick, so the next page is fetched without any scroll
        // event handler.
        this.loadMoreIfNeeded();
    }

    @Override
    public void removed() {
        // Releases every icon texture this screen registered, then forgets the icons and pending
        // work so later renders fetch them again.
        Minecraft client = this.minecraft;
        if (client != null) {
            for (IconTexture iconTexture : this.projectIcons.values()) {
                ModrinthPackBrowserScreen.releaseTexture(client, iconTexture.textureId());
            }
        }
        this.projectIcons.clear();
        this.pendingIconLoads.clear();
        this.pendingExistingProjectChecks.clear();
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.extractMenuBackground(guiGraphics);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        int statusX = 12;
        int statusY = this.height - STATUS_Y_MARGIN;
        // While working, the loading item is drawn at the status position and the text moves 20
        // pixels to the right to make room for it.
        if (this.working) {
            guiGraphics.item(this.getLoadingIndicator(), statusX, statusY - 2);
            statusX += 20;
        }
        guiGraphics.text(this.font, this.status, statusX, statusY, 0xFFC8C8C8, false);
        guiGraphics.centeredText(
                this.font,
                Component.translatable("screen.better-ressource-packs.modrinth.double_click_hint"),
                this.width / 2,
                this.height - 20,
                0xFFFF5555
        );
    }

    private void searchFromInput() {
        if (this.searchBox == null) {
            return;
        }
        // Trims the typed text; an empty result is a valid query and asks for the unfiltered first
        // page.
        this.startSearch(this.searchBox.getValue().trim(), true);
    }

    private void startSearch(String query, boolean fromUserAction) {
        // A search started while another request runs is ignored, not queued.
        if (this.working || this.minecraft == null) {
            return;
        }

        this.currentQuery = query;
        if (fromUserAction && this.searchBox != null) {
            // Writes the trimmed query back so the box shows exactly what was searched.
            this.searchBox.setValue(query);
        }

        // Clears results and paging before the request starts; hasMoreResults is set true until
        // the first page says otherwise.
        this.results = List.of();
        this.nextOffset = 0;
        this.totalHits = 0;
        this.hasMoreResults = true;
        if (this.packList != null) {
            this.packList.setProjects(this.results);
        }

        this.working = true;
        this.status = query.isBlank()
                ? Component.translatable("screen.better-ressource-packs.modrinth.status.loading_initial")
                : Component.translatable("screen.better-ressource-packs.modrinth.status.searching");
        this.updateWidgetState();

        this.requestSearchPage(0, false);
    }

    private void requestSearchPage(int offset, boolean append) {
        // The version is read on the calling thread and passed to the request.
        final String minecraftVersion = SharedConstants.getCurrentVersion().name();
        CompletableFuture.supplyAsync(() -> {
            try {
                return ModrinthApi.searchResourcePackPage(this.currentQuery, minecraftVersion, offset, PAGE_SIZE);
            } catch (Exception exception) {
                // Checked exceptions are wrapped so the future fails with them; getErrorMessage
                // unwraps the CompletionException again for the status text.
                throw new CompletionException(exception);
            }
        }).whenComplete((page, throwable) -> finishSearchPage(page, throwable, append));
    }

    private void download(ModrinthApi.ModrinthProject project) {
        if (this.working || this.minecraft == null) {
            return;
        }
        // A project already known as downloaded or already present is not fetched again.
        if (this.isProjectDownloaded(project)) {
            return;
        }

        this.working = true;
        this.status = Component.translatable("screen.better-ressource-packs.modrinth.status.downloading", project.title());
        this.updateWidgetState();

        final String minecraftVersion = SharedConstants.getCurrentVersion().name();
        // The folder is read here on the client thread, before the background task starts.
        final Path resourcePackDirectory = this.minecraft.getResourcePackDirectory();
        CompletableFuture.supplyAsync(() -> {
            try {
                return ModrinthApi.downloadLatestPack(project, minecraftVersion, resourcePackDirectory);
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }).whenComplete((downloadedPath, throwable) -> finishDownload(project, downloadedPath, throwable));
    }

    private void finishSearchPage(ModrinthApi.SearchPage page, Throwable throwable, boolean append) {
        Minecraft client = this.minecraft;
        if (client == null) {
            return;
        }

        // All field and widget changes happen inside client.execute so they run on the client
        // thread; if the screen has no client, the result is dropped.
        client.execute(() -> {
            this.working = false;
            if (throwable != null) {
                // A failed extra page keeps the results already shown; a failed first page clears
                // them.
                if (!append) {
                    this.results = List.of();
                }
                // Stops automatic paging until a new search resets this flag.
                this.hasMoreResults = false;
                this.status = Component.translatable(
                        "screen.better-ressource-packs.modrinth.status.failed",
                        getErrorMessage(throwable)
                );
            } else {
                if (append) {
                    List<ModrinthApi.ModrinthProject> merged = new ArrayList<>(this.results);
                    merged.addAll(page.projects());
                    this.results = List.copyOf(merged);
                } else {
                    this.results = page.projects();
                }

                this.totalHits = page.totalHits();
                // nextOffset follows the results actually held, e.g. 24 after the first page and
                // 48 after the second.
                this.nextOffset = this.results.size();
                if (this.totalHits > 0) {
                    // With totalHits 50, the flag stays true at 24 and 48 results and turns false
                    // at 50, which stops loadMoreIfNeeded.
                    this.hasMoreResults = this.nextOffset < this.totalHits;
                } else {
                    // Without a hit count, a full page suggests more results may follow.
                    this.hasMoreResults = page.projects().size() >= page.limit();
                }

                this.status = this.results.isEmpty()
                        ? Component.translatable("screen.better-ressource-packs.modrinth.status.no_results")
                        : Component.translatable(
                        "screen.better-ressource-packs.modrinth.status.results",
                        this.results.size()
                );
                // On append only the newly received projects are checked, so earlier rows are not
                // checked again.
                if (append) {
                    this.scheduleExistingPackChecks(page.projects());
                } else {
                    this.scheduleExistingPackChecks(this.results);
                }
            }

            // On append only new rows are added, so the selection and scroll position are kept; a
            // failed page adds none.
            if (this.packList != null) {
                if (append) {
                    // When the page failed, page is null and nothing is appended.
                    this.packList.appendProjects(page == null ? List.of() : page.projects());
                } else {
                    this.packList.setProjects(this.results);
                }
            }
            this.updateWidgetState();
        });
    }

    private void finishDownload(ModrinthApi.ModrinthProject project, Path downloadedPath, Throwable throwable) {
        Minecraft client = this.minecraft;
        if (client == null) {
            return;
        }

        client.execute(() -> {
            this.working = false;
            if (throwable != null) {
                this.status = Component.translatable(
                        "screen.better-ressource-packs.modrinth.status.failed",
                        getErrorMessage(throwable)
                );
            } else {
                this.status = Component.translatable(
                        "screen.better-ressource-packs.modrinth.status.downloaded",
                        downloadedPath.getFileName().toString()
                );
                // Records both the project id and the saved file name, then the callback lets the
                // caller react to the new pack.
                this.markProjectDownloaded(project.projectId(), downloadedPath);
                this.onDownloadComplete.run();
            }
            this.updateWidgetState();
        });
    }

    /**
     * The list is left enabled while working; only the search controls and the back button are
     * locked.
     */
    private void updateWidgetState() {
        if (this.searchButton != null) {
            this.searchButton.active = !this.working;
        }
        if (this.backButton != null) {
            this.backButton.active = !this.working;
        }
        if (this.searchBox != null) {
            this.searchBox.setEditable(!this.working);
        }
    }

    private ItemStack getLoadingIndicator() {
        // Once an item has been resolved it is reused; while it is empty every call tries to
        // resolve it again.
        if (!this.loadingIndicator.isEmpty()) {
            return this.loadingIndicator;
        }

        try {
            Item item = resolveLoadingIndicatorItem();
            this.loadingIndicator = item.getDefaultInstance();
        } catch (Throwable ignored) {
            // Resolution errors leave an empty stack, so the loading slot shows nothing instead of
            // failing the render.
            this.loadingIndicator = ItemStack.EMPTY;
        }
        return this.loadingIndicator;
    }

    private boolean isProjectDownloaded(ModrinthApi.ModrinthProject project) {
        if (project == null) {
            return false;
        }
        String projectId = project.projectId();
        // A project counts as downloaded if it is in the persisted set or was found by a
        // background check in this session.
        return this.downloadedProjectIds.contains(projectId) || this.detectedExistingProjectIds.contains(projectId);
    }

    private void markProjectDownloaded(String projectId, Path downloadedPath) {
        // Does nothing only when both the id and the path are missing; either one alone is still
        // recorded.
        if ((projectId == null || projectId.isBlank()) && downloadedPath == null) {
            return;
        }

        boolean changed = false;
        if (projectId != null && !projectId.isBlank()) {
            changed |= this.downloadedProjectIds.add(projectId);
        }
        if (downloadedPath != null && downloadedPath.getFileName() != null) {
            String fileName = downloadedPath.getFileName().toString().trim();
            if (!fileName.isBlank()) {
                changed |= this.downloadedPackFiles.add(fileName);
            }
        }
        // The cache files are rewritten only when a set actually gained a value, e.g. not when the
        // same id and file name come in twice.
        if (changed) {
            this.saveDownloadedCaches();
        }
    }

    private void ensureDownloadedCachesLoaded() {
        if (this.downloadedCachesLoaded || this.minecraft == null) {
            return;
        }
        // The flag is set before reading, so a read that fails is not retried on later inits.
        this.downloadedCachesLoaded = true;
        this.loadCacheFile(getDownloadedProjectsCachePath(), this.downloadedProjectIds);
        this.loadCacheFile(getDownloadedPackFilesCachePath(), this.downloadedPackFiles);
    }

    private void scheduleExistingPackChecks(List<ModrinthApi.ModrinthProject> projects) {
        if (projects == null || projects.isEmpty() || this.minecraft == null) {
            return;
        }

        final String minecraftVersion = SharedConstants.getCurrentVersion().name();
        final Path resourcePackDirectory = this.minecraft.getResourcePackDirectory();
        // Without a pack folder there is nothing to check against.
        if (resourcePackDirectory == null) {
            return;
        }

        for (ModrinthApi.ModrinthProject project : projects) {
            if (project == null) {
                continue;
            }
            String projectId = project.projectId();
            if (projectId == null || projectId.isBlank()) {
                continue;
            }
            // Skips projects whose state is already known, so each project is checked at most once
            // while it is not found.
            if (this.downloadedProjectIds.contains(projectId) || this.detectedExistingProjectIds.contains(projectId)) {
                continue;
            }
            // add returns false when a check for this id is already running, which removes
            // duplicates within and across pages.
            if (!this.pendingExistingProjectChecks.add(projectId)) {
                continue;
            }

            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthApi.hasCompatiblePackAlreadyPresent(project, minecraftVersion, resourcePackDirectory);
                } catch (Exception ignored) {
                    // Any error in the check counts as "not present", so the row stays unmarked.
                    return false;
                }
            }).whenComplete((exists, throwable) -> {
                Minecraft client = this.minecraft;
                if (client == null) {
                    // Without a client the pending mark is still cleared so a later call can check
                    // again.
                    this.pendingExistingProjectChecks.remove(projectId);
                    return;
                }
                client.execute(() -> {
                    try {
                        if (throwable == null && Boolean.TRUE.equals(exists)) {
                            this.detectedExistingProjectIds.add(projectId);
                        }
                    } finally {
                        // The pending mark is removed in finally, so a failure while recording
                        // still lets the project be checked again.
                        this.pendingExistingProjectChecks.remove(projectId);
                    }
                });
            });
        }
    }

    private void saveDownloadedCaches() {
        Path cachePath = getDownloadedProjectsCachePath();
        Path filesCachePath = getDownloadedPackFilesCachePath();
        if (cachePath == null || filesCachePath == null) {
            return;
        }

        try {
            // Both files are rewritten in full from the current sets, sorted so their content does
            // not depend on set order; write errors are ignored and the sets stay as they are.
            Files.createDirectories(cachePath.getParent());
            List<String> ids = new ArrayList<>(this.downloadedProjectIds);
            ids.sort(Comparator.naturalOrder());
            Files.write(cachePath, ids, StandardCharsets.UTF_8);

            List<String> files = new ArrayList<>(this.downloadedPackFiles);
            files.sort(Comparator.naturalOrder());
            Files.write(filesCachePath, files, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Adds the file's trimmed, non-blank lines to the given set without clearing it; a missing
     * file or a read error leaves the set unchanged.
     */
    private void loadCacheFile(Path cachePath, Set<String> targetSet) {
        if (cachePath == null || !Files.exists(cachePath)) {
            return;
        }

        try {
            List<String> lines = Files.readAllLines(cachePath, StandardCharsets.UTF_8);
            for (String line : lines) {
                String value = line == null ? "" : line.trim();
                if (value.isBlank()) {
                    continue;
                }
                targetSet.add(value);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns null when there is no client or no pack folder, and callers then skip the cache.
     */
    private Path getDownloadedProjectsCachePath() {
        if (this.minecraft == null) {
            return null;
        }
        Path resourcePackDirectory = this.minecraft.getResourcePackDirectory();
        if (resourcePackDirectory == null) {
            return null;
        }
        return resourcePackDirectory.resolve(DOWNLOADED_PROJECTS_CACHE_FILE);
    }

    private Path getDownloadedPackFilesCachePath() {
        if (this.minecraft == null) {
            return null;
        }
        Path resourcePackDirectory = this.minecraft.getResourcePackDirectory();
        if (resourcePackDirectory == null) {
            return null;
        }
        return resourcePackDirectory.resolve(DOWNLOADED_FILES_CACHE_FILE);
    }

    /**
     * Starts at most one fetch per project; the project id is the key both for the pending mark
     * and for the finished icon.
     */
    private void requestProjectIcon(ModrinthApi.ModrinthProject project) {
        String iconUrl = project.iconUrl();
        if (iconUrl == null || iconUrl.isBlank() || this.minecraft == null) {
            return;
        }

        String projectId = project.projectId();
        // Returns early if the icon is already loaded or a fetch is already pending, so calling
        // this on every frame is cheap.
        if (this.projectIcons.containsKey(projectId) || !this.pendingIconLoads.add(projectId)) {
            return;
        }

        CompletableFuture.supplyAsync(() -> fetchIcon(iconUrl))
                .thenAccept(loadedIcon -> {
                    if (loadedIcon == null) {
                        this.pendingIconLoads.remove(projectId);
                        return;
                    }
                    Minecraft client = this.minecraft;
                    if (client == null) {
                        // An image that will not be handed to a texture is closed here so its
                        // native memory is freed.
                        loadedIcon.image().close();
                        this.pendingIconLoads.remove(projectId);
                        return;
                    }
                    client.execute(() -> {
                        try {
                            Object textureId = createIconTextureId(projectId);
                            // Also closes the image when another load has already stored an icon
                            // for this project.
                            if (textureId == null || this.projectIcons.containsKey(projectId)) {
                                loadedIcon.image().close();
                                return;
                            }
                            DynamicTexture dynamicTexture = new DynamicTexture(() -> "modrinth-pack-icon-" + projectId, loadedIcon.image());
                            // The texture is uploaded and registered on the client thread, and
                            // only then made visible to renderProjectIcon through projectIcons.
                            dynamicTexture.upload();

                            registerTexture(client, textureId, dynamicTexture);

                            this.projectIcons.put(projectId, new IconTexture(textureId, loadedIcon.width(), loadedIcon.height()));
                        } finally {
                            this.pendingIconLoads.remove(projectId);
                        }
                    });
                })
                .exceptionally(throwable -> {
                    this.pendingIconLoads.remove(projectId);
                    return null;
                });
    }

    /**
     * Tries each candidate address in turn and returns the first one that answers with a 2xx
     * status and decodes; it returns null when every candidate fails.
     */
    private static LoadedIcon fetchIcon(String iconUrl) {
        for (String candidateUrl : iconUrlCandidates(iconUrl)) {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(candidateUrl))
                        .header("User-Agent", "better-ressource-packs/1.1")
                        .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                        .GET()
                        .timeout(Duration.ofSeconds(20))
                        .build();
                HttpResponse<InputStream> response = ICON_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
                // For a status outside 200 to 299 the body is closed without reading and the next
                // candidate is tried.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    response.body().close();
                    continue;
                }

                try (InputStream stream = response.body()) {
                    byte[] bytes = stream.readAllBytes();
                    NativeImage image = decodeNativeImage(bytes);
                    if (image == null) {
                        continue;
                    }
                    return new LoadedIcon(image, image.getWidth(), image.getHeight());
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    private static NativeImage decodeNativeImage(byte[] bytes) {
        try {
            return NativeImage.read(bytes);
        } catch (Exception ignored) {
        }

        // Fall back to ImageIO for formats NativeImage cannot read.
        try {
            // Turns off ImageIO's disk cache, so decoding stays in memory.
            ImageIO.setUseCache(false);
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(bytes));
            if (bufferedImage == null) {
                return null;
            }
            int width = bufferedImage.getWidth();
            int height = bufferedImage.getHeight();
            // Makes an RGBA image of the same size and copies each pixel's getRGB value into it
            // with setPixel.
            NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    nativeImage.setPixel(x, y, bufferedImage.getRGB(x, y));
                }
            }
            return nativeImage;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds the addresses to try, in order and without duplicates: the original, then one with
     * format=png added, then one with a .webp path ending changed to .png. For "a/icon.webp?x=1"
     * this gives the original, "a/icon.webp?x=1&format=png" and "a/icon.png?x=1".
     */
    private static List<String> iconUrlCandidates(String iconUrl) {
        String base = iconUrl == null ? "" : iconUrl.trim();
        if (base.isBlank()) {
            return List.of();
        }

        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        candidates.add(base);

        if (!base.contains("format=")) {
            // Adds format=png with "&" when the address already has a query, otherwise with "?".
            candidates.add(base + (base.contains("?") ? "&" : "?") + "format=png");
        }

        int queryIndex = base.indexOf('?');
        String path = queryIndex >= 0 ? base.substring(0, queryIndex) : base;
        String query = queryIndex >= 0 ? base.substring(queryIndex) : "";
        // Only the part before the query is tested and renamed, and the query is added back after
        // it.
        if (path.toLowerCase(Locale.ROOT).endsWith(".webp")) {
            candidates.add(path.replaceAll("(?i)\\.webp$", ".png") + query);
        }

        return List.copyOf(candidates);
    }

    private static Object createIconTextureId(String projectId) {
        // Lowercases the id and turns every other character into "_", e.g. "AbC:12" becomes
        // "abc_12" and the id "better-ressource-packs:modrinth/abc_12".
        String safePath = projectId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        if (safePath.isBlank()) {
            return null;
        }
        return parseResourceId("better-ressource-packs:modrinth/" + safePath);
    }

    /**
     * Draws the stored icon if there is one and the blit works; otherwise it starts a fetch and
     * draws a filled square with the loading item in the middle, e.g. offset 8 for a size of 32.
     */
    private void renderProjectIcon(GuiGraphicsExtractor guiGraphics, ModrinthApi.ModrinthProject project, int x, int y, int size) {
        IconTexture iconTexture = this.projectIcons.get(project.projectId());
        if (iconTexture != null && blitTexture(guiGraphics, iconTexture, x, y, size)) {
            return;
        }

        this.requestProjectIcon(project);
        guiGraphics.fill(x, y, x + size, y + size, 0xFF252525);
        guiGraphics.item(this.getLoadingIndicator(), x + (size - 16) / 2, y + (size - 16) / 2);
    }

    private static Item resolveLoadingIndicatorItem() {
        try {
            // The field is looked up by name through reflection; if it is missing or not an Item,
            // a fixed fallback item is used.
            Field amethystShardField = Items.class.getField("AMETHYST_SHARD");
            Object item = amethystShardField.get(null);
            if (item instanceof Item resolvedItem) {
                return resolvedItem;
            }
        } catch (Exception ignored) {
        }
        return Items.NETHER_STAR;
    }

    private static Class<?> resolveResourceIdClass() {
        // The first of these classes that loads is used for texture ids.
        for (String className : List.of(
                "net.minecraft.resources.Identifier",
                "net.minecraft.resources.ResourceLocation"
        )) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * Tries single-string static factories first, then splits at the first colon and tries
     * two-string factories; it returns null when no factory gives a value.
     */
    private static Object parseResourceId(String fullId) {
        if (RESOURCE_ID_CLASS == null || fullId == null || fullId.isBlank()) {
            return null;
        }

        for (String methodName : List.of("parse", "tryParse", "of")) {
            try {
                Method method = RESOURCE_ID_CLASS.getMethod(methodName, String.class);
                // Instance methods with a matching name are skipped because they are invoked here
                // with no target.
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                Object parsed = method.invoke(null, fullId);
                if (parsed != null) {
                    return parsed;
                }
            } catch (Exception ignored) {
            }
        }

        int separator = fullId.indexOf(':');
        // Needs a colon with text on both sides, e.g. "ns:path" splits at index 2 into "ns" and
        // "path"; ":path" and "ns:" return null.
        if (separator <= 0 || separator >= fullId.length() - 1) {
            return null;
        }

        String namespace = fullId.substring(0, separator);
        String path = fullId.substring(separator + 1);
        for (String methodName : List.of("fromNamespaceAndPath", "of", "create")) {
            try {
                Method method = RESOURCE_ID_CLASS.getMethod(methodName, String.class, String.class);
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                Object parsed = method.invoke(null, namespace, path);
                if (parsed != null) {
                    return parsed;
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    private static Object resolveGuiTexturedPipeline() {
        try {
            Class<?> renderPipelinesClass = Class.forName("net.minecraft.client.renderer.RenderPipelines");
            Field guiTexturedField = renderPipelinesClass.getField("GUI_TEXTURED");
            return guiTexturedField.get(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void registerTexture(Minecraft client, Object textureId, DynamicTexture texture) {
        if (client == null || textureId == null || texture == null) {
            return;
        }
        // The texture manager method is found by name and compatible arguments, so its exact
        // parameter types do not matter.
        invokeCompatibleMethod(client.getTextureManager(), "register", textureId, texture);
    }

    private static void releaseTexture(Minecraft client, Object textureId) {
        if (client == null || textureId == null) {
            return;
        }
        invokeCompatibleMethod(client.getTextureManager(), "release", textureId);
    }

    /**
     * Draws the whole texture scaled into a size-by-size square: the source region starts at 0,0
     * and is as large as the texture, e.g. a 64x64 icon is shrunk into 32x32. It returns false
     * when no blit form accepted the arguments.
     */
    private static boolean blitTexture(GuiGraphicsExtractor guiGraphics, IconTexture iconTexture, int x, int y, int size) {
        if (guiGraphics == null || iconTexture == null || iconTexture.textureId() == null) {
            return false;
        }

        // Tries the call form that takes the pipeline first, then falls back to the form without
        // it.
        if (GUI_TEXTURED_PIPELINE != null) {
            if (invokeCompatibleMethod(
                    guiGraphics,
                    "blit",
                    GUI_TEXTURED_PIPELINE,
                    iconTexture.textureId(),
                    x,
                    y,
                    0.0F,
                    0.0F,
                    size,
                    size,
                    iconTexture.width(),
                    iconTexture.height(),
                    iconTexture.width(),
                    iconTexture.height()
            )) {
                return true;
            }
        }

        return invokeCompatibleMethod(
                guiGraphics,
                "blit",
                iconTexture.textureId(),
                x,
                y,
                0.0F,
                0.0F,
                size,
                size,
                iconTexture.width(),
                iconTexture.height(),
                iconTexture.width(),
                iconTexture.height()
        );
    }

    // Calls the first public method with this name whose parameters accept the given arguments.
    private static boolean invokeCompatibleMethod(Object target, String methodName, Object... args) {
        if (target == null) {
            return false;
        }

        // The order of getMethods is not fixed, so when several overloads accept the arguments,
        // any one of them may be the one called.
        Method[] methods = target.getClass().getMethods();
        for (Method method : methods) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != args.length) {
                continue;
            }
            Object[] convertedArgs = convertArguments(parameterTypes, args);
            if (convertedArgs == null) {
                continue;
            }
            try {
                // A call that throws is treated as a mismatch and the next method with this name
                // is tried.
                method.invoke(target, convertedArgs);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Returns null as soon as one argument cannot fit its parameter, which makes the caller skip
     * that method.
     */
    private static Object[] convertArguments(Class<?>[] parameterTypes, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object value = convertArgument(parameterTypes[i], args[i]);
            if (value == UnconvertibleValue.INSTANCE) {
                return null;
            }
            converted[i] = value;
        }
        return converted;
    }

    private static Object convertArgument(Class<?> parameterType, Object argument) {
        if (argument == null) {
            // Null fits any reference parameter but no primitive one.
            return parameterType.isPrimitive() ? UnconvertibleValue.INSTANCE : null;
        }

        Class<?> boxedParameterType = box(parameterType);
        if (boxedParameterType.isInstance(argument)) {
            return argument;
        }

        // Numbers are converted to the parameter's numeric type, e.g. the float 0.0F given for an
        // int parameter becomes 0 and an Integer for a float parameter becomes a float.
        if (Number.class.isAssignableFrom(boxedParameterType) && argument instanceof Number number) {
            if (boxedParameterType == Integer.class) {
                return number.intValue();
            }
            if (boxedParameterType == Float.class) {
                return number.floatValue();
            }
            if (boxedParameterType == Double.class) {
                return number.doubleValue();
            }
            if (boxedParameterType == Long.class) {
                return number.longValue();
            }
            if (boxedParameterType == Short.class) {
                return number.shortValue();
            }
            if (boxedParameterType == Byte.class) {
                return number.byteValue();
            }
        }
        if (boxedParameterType == Boolean.class && argument instanceof Boolean) {
            return argument;
        }
        if (boxedParameterType == Character.class && argument instanceof Character) {
            return argument;
        }

        return UnconvertibleValue.INSTANCE;
    }

    /**
     * Returns the wrapper class for a primitive so isInstance can test boxed arguments against it;
     * other types are returned unchanged.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Integer.TYPE) {
            return Integer.class;
        }
        if (type == Float.TYPE) {
            return Float.class;
        }
        if (type == Double.TYPE) {
            return Double.class;
        }
        if (type == Long.TYPE) {
            return Long.class;
        }
        if (type == Short.TYPE) {
            return Short.class;
        }
        if (type == Byte.TYPE) {
            return Byte.class;
        }
        if (type == Boolean.TYPE) {
            return Boolean.class;
        }
        if (type == Character.TYPE) {
            return Character.class;
        }
        return type;
    }

    /**
     * A marker apart from null, because null is a valid converted value for reference parameters.
     */
    private enum UnconvertibleValue {
        INSTANCE
    }

    /**
     * Unwraps one CompletionException layer and falls back to the exception's class name when its
     * message is null or blank.
     */
    private static String getErrorMessage(Throwable throwable) {
        Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    private void loadMoreIfNeeded() {
        // Nothing is loaded while a request runs, after the last page, or before any result
        // exists.
        if (this.packList == null || this.working || !this.hasMoreResults || this.results.isEmpty()) {
            return;
        }
        if (!this.packList.isNearBottom(LOAD_MORE_SCROLL_THRESHOLD)) {
            return;
        }

        // Marks work before sending the request so the next tick does not start a second page
        // load.
        this.working = true;
        this.status = Component.translatable("screen.better-ressource-packs.modrinth.status.loading_more");
        this.updateWidgetState();
        this.requestSearchPage(this.nextOffset, true);
    }

    /**
     * Inner class so the list can read and change the screen's selection tracking and start
     * downloads.
     */
    private final class PackListWidget extends ObjectSelectionList<PackEntry> {
        private PackListWidget(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
            // Keeps rows starting at the top of the list even when they do not fill it.
            this.centerListVertically = false;
        }

        @Override
        public int getRowWidth() {
            // Rows are 12 pixels narrower than the list, which leaves room for the scroll bar.
            return this.width - 12;
        }

        @Override
        protected int scrollBarX() {
            return this.getRight() - 6;
        }

        /**
         * Replaces all rows, selects the first one without taking it as a click, clears
         * double-click tracking and scrolls to the top; an empty list selects null.
         */
        private void setProjects(List<ModrinthApi.ModrinthProject> projects) {
            this.clearEntries();
            PackEntry firstEntry = null;
            for (ModrinthApi.ModrinthProject project : projects) {
                PackEntry entry = new PackEntry(project);
                if (firstEntry == null) {
                    firstEntry = entry;
                }
                this.addEntry(entry);
            }

            // The flag is reset in finally so an exception in setSelected cannot leave clicks
            // ignored.
            ModrinthPackBrowserScreen.this.suppressSelectionAction = true;
            try {
                this.setSelected(firstEntry);
            } finally {
                ModrinthPackBrowserScreen.this.suppressSelectionAction = false;
            }
            ModrinthPackBrowserScreen.this.lastSelectedEntry = null;
            ModrinthPackBrowserScreen.this.lastSelectedEntryAtMs = 0L;
            this.setScrollAmount(0.0D);
        }

        /**
         * Adds rows at the end only, so the current selection and scroll are kept.
         */
        private void appendProjects(List<ModrinthApi.ModrinthProject> projects) {
            for (ModrinthApi.ModrinthProject project : projects) {
                this.addEntry(new PackEntry(project));
            }
        }

        /**
         * With a maximum scroll of 500, a position of 480 gives 20, which is within the 24-pixel
         * threshold.
         */
        private boolean isNearBottom(double thresholdPixels) {
            return this.maxScrollAmount() - this.scrollAmount() <= thresholdPixels;
        }

        // Selecting the same entry twice within the double-click window starts its download.
        @Override
        public void setSelected(PackEntry entry) {
            // Calls the base method and updates the widgets first, so a suppressed or null
            // selection still changes the selection.
            super.setSelected(entry);
            ModrinthPackBrowserScreen.this.updateWidgetState();
            if (ModrinthPackBrowserScreen.this.suppressSelectionAction || entry == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // E.g. the same row selected at 1000 ms and again at 1300 ms is 300 ms apart, within
            // 350, so the download starts; at 1400 ms it would count as a new first click.
            if (entry == ModrinthPackBrowserScreen.this.lastSelectedEntry
                    && now - ModrinthPackBrowserScreen.this.lastSelectedEntryAtMs <= ENTRY_DOUBLE_CLICK_WINDOW_MS) {
                // Clears tracking so a third quick click does not count as another double click.
                ModrinthPackBrowserScreen.this.lastSelectedEntry = null;
                ModrinthPackBrowserScreen.this.lastSelectedEntryAtMs = 0L;
                // A double click on a row that is busy or already downloaded is consumed without
                // doing anything.
                if (!ModrinthPackBrowserScreen.this.working && !ModrinthPackBrowserScreen.this.isProjectDownloaded(entry.project)) {
                    ModrinthPackBrowserScreen.this.download(entry.project);
                }
                return;
            }

            ModrinthPackBrowserScreen.this.lastSelectedEntry = entry;
            ModrinthPackBrowserScreen.this.lastSelectedEntryAtMs = now;
        }
    }

    private final class PackEntry extends ObjectSelectionList.Entry<PackEntry> {
        private final ModrinthApi.ModrinthProject project;

        private PackEntry(ModrinthApi.ModrinthProject project) {
            this.project = project;
        }

        @Override
        public Component getNarration() {
            // Screen readers get the title and the description joined into one sentence.
            return Component.literal(this.project.title() + ". " + this.project.description());
        }

        @Override
        public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            renderRow(guiGraphics, this.getContentX(), this.getContentY(), this.getContentWidth(), this.getContentHeight(), mouseX, mouseY, hovered, partialTick);
        }

        private void renderRow(GuiGraphicsExtractor guiGraphics, int rowX, int rowY, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
            boolean selected = ModrinthPackBrowserScreen.this.packList != null
                    && ModrinthPackBrowserScreen.this.packList.getSelected() == this;
            // Hover is drawn instead of selection when both apply, so only one highlight fill
            // shows.
            if (hovered) {
                guiGraphics.fill(rowX, rowY, rowX + rowWidth, rowY + rowHeight, 0x2AFFFFFF);
            } else if (selected) {
                guiGraphics.fill(rowX, rowY, rowX + rowWidth, rowY + rowHeight, 0x1F6FB2FF);
            }

            int iconX = rowX + 4;
            // The icon is centred vertically, e.g. a content height of 48 puts it 8 pixels below
            // the row top.
            int iconY = rowY + (rowHeight - ICON_SIZE) / 2;
            ModrinthPackBrowserScreen.this.renderProjectIcon(guiGraphics, this.project, iconX, iconY, ICON_SIZE);

            int textRight = rowX + rowWidth - 8;
            int textX = iconX + ICON_SIZE + 8;
            // With rowX 20 and rowWidth 400, the text runs from x 64 to x 412, giving 348 pixels;
            // it never gets narrower than 40.
            int textWidth = Math.max(40, textRight - textX);
            boolean alreadyDownloaded = ModrinthPackBrowserScreen.this.isProjectDownloaded(this.project);
            String title = ModrinthPackBrowserScreen.this.font.plainSubstrByWidth(this.project.title(), textWidth);
            // Titles of downloaded or already present projects get a different colour.
            int titleColor = alreadyDownloaded ? 0xFF55FF55 : 0xFFFFFFFF;
            guiGraphics.text(ModrinthPackBrowserScreen.this.font, title, textX, rowY + 8, titleColor, false);

            // A blank description is replaced by a translated placeholder before cutting it to the
            // row width.
            String description = this.project.description().isBlank()
                    ? Component.translatable("screen.better-ressource-packs.modrinth.no_description").getString()
                    : this.project.description();
            String shortDescription = ModrinthPackBrowserScreen.this.font.plainSubstrByWidth(description, textWidth);
            guiGraphics.text(ModrinthPackBrowserScreen.this.font, shortDescription, textX, rowY + 24, 0xFFA6A6A6, false);
        }
    }

    /**
     * Width and height are the icon's source size, used as the texture size when it is blitted.
     */
    private record IconTexture(Object textureId, int width, int height) {
    }

    /**
     * Carries a decoded image from the background fetch to the client thread; whoever drops it
     * must close the image.
     */
    private record LoadedIcon(NativeImage image, int width, int height) {
    }
}
