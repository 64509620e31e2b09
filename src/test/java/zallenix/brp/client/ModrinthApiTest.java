/*
 * Exercises ModrinthApi's search, paging, download and presence checks against the StandInModrinth
 * server, which all test classes share. The search tests compare returned titles and counts with
 * the server's fixed catalogue. The download tests write into a new temporary folder per test and
 * check file names, archive contents and the numbering of repeated downloads. They also check that
 * every failure leaves the folder empty. ModrinthProject values come from project, which searches
 * by title, so most download tests also rely on search working.
 */
package zallenix.brp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zallenix.brp.client.StandInModrinth.project;

import com.sun.net.httpserver.HttpContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModrinthApiTest {
    /**
     * JUnit gives each test method a new empty directory, so the numbering of repeated downloads
     * starts from scratch in every test.
     */
    @TempDir
    Path packs;

    @BeforeAll
    static void startServer() {
        // Only the first call, across all test classes, starts a server and sets the API address
        // property; later calls do nothing.
        StandInModrinth.start();
    }

    private static List<String> titles(List<ModrinthApi.ModrinthProject> projects) {
        return projects.stream().map(ModrinthApi.ModrinthProject::title).toList();
    }

    @Test
    void searchesResourcePacksForTheVersion() throws Exception {
        // Arguments are query, game version, offset and limit. The first 24 of 28 matching hits
        // come back, and totalHits still counts all 28.
        ModrinthApi.SearchPage first = ModrinthApi.searchResourcePackPage("", "26.1", 0, 24);
        // No query: by downloads. The mod and the packs for other versions have more, but are left out.
        assertEquals(List.of("Crisp Textures", "Soft Shadows", "Pixel Sky"), titles(first.projects().subList(0, 3)));
        assertEquals(24, first.projects().size());
        assertEquals(28, first.totalHits());
        assertEquals(List.of("Legacy Lights"), titles(ModrinthApi.searchResourcePacks("", "1.21.4")));
        // searchResourcePacks returns a plain list with no paging data, and a query that matches
        // nothing gives an empty list rather than an exception.
        assertEquals(List.of(), ModrinthApi.searchResourcePacks("helper", "26.1"));

        // A query: by relevance, title matches before the more downloaded description match.
        assertEquals(List.of("Clear Glass", "Crisp Textures"), titles(ModrinthApi.searchResourcePacks(" GLASS ", "26.1")));
    }

    @Test
    void pagesThroughTheHitsWithClampedLimitAndOffset() throws Exception {
        // Offset 24 of 28 hits leaves the last 4. Offset and limit come back as sent because both
        // are in range.
        ModrinthApi.SearchPage last = ModrinthApi.searchResourcePackPage("", "26.1", 24, 24);
        assertEquals(List.of(4, 28, 24, 24), List.of(last.projects().size(), last.totalHits(), last.offset(), last.limit()));

        // The negative offset is raised to 0 and the zero limit to 1, so the page holds only the
        // top hit.
        ModrinthApi.SearchPage clamped = ModrinthApi.searchResourcePackPage("", "26.1", -5, 0);
        assertEquals(List.of("Crisp Textures"), titles(clamped.projects()));
        assertEquals(List.of(0, 1), List.of(clamped.offset(), clamped.limit()));
    }

    @Test
    void downloadsTheNewestCompatiblePrimaryFile() throws Exception {
        Path saved = ModrinthApi.downloadLatestPack(project("Soft Shadows", "26.1"), "26.1", this.packs);
        // The primary file, listed after the sources file.
        assertEquals(this.packs.resolve("Soft-Shadows-2.0.zip"), saved);
        // Reads pack.mcmeta out of the saved archive to confirm that real pack bytes were written,
        // not just a file name.
        try (ZipFile zip = new ZipFile(saved.toFile())) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("pack.mcmeta")).readAllBytes()).contains("Gentle ambient shading"));
        }
        // 5.0 is newer but only for 26.2; the newest 26.1 version of Sparkle Ores has no files.
        assertEquals("Future-Ready-4.9.zip", ModrinthApi.downloadLatestPack(project("Future Ready", "26.1"), "26.1", this.packs).getFileName().toString());
        assertEquals("Sparkle-Ores-2.0.zip", ModrinthApi.downloadLatestPack(project("Sparkle Ores", "26.1"), "26.1", this.packs).getFileName().toString());
        assertEquals("Night-Mode_Dark_v1.zip", ModrinthApi.downloadLatestPack(project("Night Mode", "26.1"), "26.1", this.packs).getFileName().toString());
    }

    @Test
    void neverOverwritesAnExistingFile() throws Exception {
        ModrinthApi.ModrinthProject crisp = project("Crisp Textures", "26.1");
        // Each repeat of the same download takes the next free name: the plain name first, then -1
        // and -2 before the extension.
        for (String expected : List.of("Crisp-Textures-1.4.zip", "Crisp-Textures-1.4-1.zip", "Crisp-Textures-1.4-2.zip")) {
            assertEquals(expected, ModrinthApi.downloadLatestPack(crisp, "26.1", this.packs).getFileName().toString());
        }
    }

    @Test
    void failedDownloadsLeaveNoFile() throws Exception {
        // Old Times only has versions for 1.20.1, so asking for 26.1 finds nothing to download and
        // fails with this exact message.
        IOException noVersion = assertThrows(IOException.class, () -> ModrinthApi.downloadLatestPack(project("Old Times", "1.20.1"), "26.1", this.packs));
        assertEquals("No compatible versions found on Modrinth.", noVersion.getMessage());
        IOException notFound = assertThrows(IOException.class,
                () -> ModrinthApi.downloadLatestPack(new ModrinthApi.ModrinthProject("unknown", "Unknown", "", ""), "26.1", this.packs));
        assertTrue(notFound.getMessage().contains("HTTP 404"), notFound.getMessage());
        // A connection dropped part way through leaves no partial pack to be taken as installed.
        ModrinthApi.ModrinthProject pixelSky = project("Pixel Sky", "26.1");
        // This narrower context under the project's files path takes precedence over the server's
        // general handler while it is registered, because HttpServer picks the longest matching
        // path.
        HttpContext cut = StandInModrinth.cutDownloads(pixelSky);
        try {
            assertThrows(IOException.class, () -> ModrinthApi.downloadLatestPack(pixelSky, "26.1", this.packs));
        } finally {
            // Removed in finally, so later tests get the full files again even if the assertion
            // fails.
            cut.getServer().removeContext(cut);
        }
        // The folder must still be empty after all three failures, including the half-written
        // download.
        try (var files = Files.list(this.packs)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void findsAPackAlreadyInTheFolderOrANumberedCopyOfIt() throws Exception {
        ModrinthApi.ModrinthProject crisp = project("Crisp Textures", "26.1");
        assertFalse(ModrinthApi.hasCompatiblePackAlreadyPresent(crisp, "26.1", this.packs));
        Path copy = Files.createFile(this.packs.resolve("Crisp-Textures-1.4-v2.zip"));
        // Only the exact file name or the name with a -<number> suffix counts, so -v2 doesn't
        // match while -2 does.
        assertFalse(ModrinthApi.hasCompatiblePackAlreadyPresent(crisp, "26.1", this.packs));
        Files.move(copy, this.packs.resolve("Crisp-Textures-1.4-2.zip"));
        assertTrue(ModrinthApi.hasCompatiblePackAlreadyPresent(crisp, "26.1", this.packs));
        Files.createFile(this.packs.resolve("Crisp-Textures-1.4.zip"));
        // The plain name is found too while the numbered copy is still present.
        assertTrue(ModrinthApi.hasCompatiblePackAlreadyPresent(crisp, "26.1", this.packs));

        // A missing folder answers before any request: an unknown project would get a 404.
        assertFalse(ModrinthApi.hasCompatiblePackAlreadyPresent("unknown", "26.1", this.packs.resolve("missing")));
    }
}
