package zallenix.brp.client;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.modrinth.ModrinthServer;

/**
 * One stand-in Modrinth server for all tests, on a free port. ModrinthApi reads its address once,
 * when it loads, so start() runs before any test touches it.
 */
final class StandInModrinth {
    private static HttpServer server;
    private static int port;

    private StandInModrinth() {
    }

    static synchronized void start() {
        // Only the first call starts a server; later calls, from other test classes, reuse it.
        if (server == null) {
            restart();
            // The first start asks for port 0, a free one; keeping it lets restart() come back on
            // the address ModrinthApi has already read.
            port = server.getAddress().getPort();
            System.setProperty("better-ressource-packs.modrinth.api", "http://localhost:" + port + "/v2");
        }
    }

    /**
     * Stops the server; a request gets its connection refused until restart().
     */
    static synchronized void stop() {
        // A delay of 0 does not wait for open exchanges to finish.
        server.stop(0);
    }

    static synchronized void restart() {
        try {
            server = ModrinthServer.start(port);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Has the server drop the connection part way through the project's pack files, until the
     * returned context is removed.
     */
    static synchronized HttpContext cutDownloads(ModrinthApi.ModrinthProject project) {
        // HttpServer picks the longest matching path, so this context takes over the project's
        // files until it is removed.
        return server.createContext("/files/" + project.projectId() + "/", exchange -> {
            // Announces 1000 bytes but sends 10 and closes, so the reader meets an early end of
            // stream.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
    }

    static ModrinthApi.ModrinthProject project(String title, String gameVersion) throws Exception {
        // Throws if no search hit has exactly this title.
        return ModrinthApi.searchResourcePacks(title, gameVersion).stream().filter(project -> project.title().equals(title)).findFirst().orElseThrow();
    }
}
