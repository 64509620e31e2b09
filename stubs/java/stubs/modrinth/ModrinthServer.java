/*
 * Serves answers shaped like the Modrinth API on the loopback address: search, a project's version
 * list, and the pack files and icons those answers link to. Each answer is built per request from
 * the projects in catalogue.json, and links are made from the request's Host header so they lead
 * back to this server.
 */
package stubs.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Modrinth API (https://api.modrinth.com/v2) and its file and icon hosts, on
 * localhost: the search, a project's versions, and the pack files and icons that their urls name,
 * each worked out on request from catalogue.json.
 */
public final class ModrinthServer {
    private final List<JsonObject> projects = new ArrayList<>();

    private ModrinthServer() throws IOException {
        try (Reader reader = new InputStreamReader(ModrinthServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonArray().forEach(project -> this.projects.add(project.getAsJsonObject()));
        }
    }

    /**
     * Port 0 takes a free port; the server's address tells which.
     */
    public static HttpServer start(int port) throws IOException {
        ModrinthServer api = new ModrinthServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Stand-in Modrinth API at http://localhost:" + server.getAddress().getPort() + "/v2");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String[] parts = path.split("/");
            // The id is the third part of /v2/project/ID/version and the second of /files/ID/... and /icons/ID.ext.
            JsonObject project = this.find(parts.length > 3 && parts[1].equals("v2") ? parts[3] : parts.length > 2 ? parts[2].replaceFirst("\\.\\w+$", "") : "");
            if (path.equals("/v2/search")) {
                send(exchange, "application/json", this.search(query, base).toString().getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 5 && path.startsWith("/v2/project/") && parts[4].equals("version") && project != null) {
                send(exchange, "application/json", versions(project, query.get("game_versions"), base).toString().getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 5 && parts[1].equals("files") && project != null && hasFile(project, parts[3], parts[4])) {
                send(exchange, "application/zip", packZip(project));
            } else if (parts.length == 3 && parts[1].equals("icons") && project != null && project.has("icon")) {
                String format = "png".equals(query.get("format")) ? "png" : path.substring(path.lastIndexOf('.') + 1);
                byte[] icon = icon(project, format);
                if (icon == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, "image/" + format, icon);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private JsonObject search(Map<String, String> query, String base) {
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        JsonArray facets = JsonParser.parseString(query.getOrDefault("facets", "[]")).getAsJsonArray();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        // The limit is used as given with no upper bound, whereas Modrinth's API allows at most
        // 100 results per search.
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        Comparator<JsonObject> byDownloads = Comparator.comparingLong((JsonObject project) -> project.get("downloads").getAsLong()).reversed();
        // Relevance here: projects whose title matches come first, then the most downloaded.
        Comparator<JsonObject> order = "downloads".equals(query.get("index")) ? byDownloads
                : Comparator.comparing((JsonObject project) -> !contains(project, "title", text)).thenComparing(byDownloads);
        List<JsonObject> matches = this.projects.stream()
                .filter(project -> contains(project, "title", text) || contains(project, "description", text) || contains(project, "slug", text))
                .filter(project -> matchesFacets(project, facets))
                .sorted(order)
                .toList();

        JsonArray hits = new JsonArray();
        for (JsonObject project : matches.subList(Math.min(offset, matches.size()), Math.min(offset + limit, matches.size()))) {
            JsonObject hit = new JsonObject();
            hit.addProperty("project_id", project.get("id").getAsString());
            for (String key : List.of("slug", "title", "description")) {
                hit.add(key, project.get(key));
            }
            hit.addProperty("icon_url", project.has("icon") ? base + "/icons/" + project.get("id").getAsString() + "." + project.get("icon").getAsString() : null);
            hits.add(hit);
        }
        JsonObject result = new JsonObject();
        result.add("hits", hits);
        result.addProperty("offset", offset);
        result.addProperty("limit", limit);
        result.addProperty("total_hits", matches.size());
        return result;
    }

    /**
     * Facets are an AND of ORs of "key:value".
     */
    private static boolean matchesFacets(JsonObject project, JsonArray facets) {
        for (JsonElement anyOf : facets) {
            boolean matched = false;
            for (JsonElement facet : anyOf.getAsJsonArray()) {
                String[] keyValue = facet.getAsString().split(":", 2);
                // Only project_type and versions facets are checked here, and any other key, such
                // as categories, never matches. An OR group made only of such keys therefore
                // filters out every project, whereas Modrinth's API accepts further facet keys.
                matched |= switch (keyValue[0]) {
                    case "project_type" -> project.get("project_type").getAsString().equals(keyValue[1]);
                    case "versions" -> project.getAsJsonArray("versions").asList().stream()
                            .anyMatch(version -> version.getAsJsonObject().getAsJsonArray("game_versions").contains(new JsonPrimitive(keyValue[1])));
                    default -> false;
                };
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private static JsonArray versions(JsonObject project, String gameVersionsFilter, String base) {
        JsonArray wanted = gameVersionsFilter == null ? null : JsonParser.parseString(gameVersionsFilter).getAsJsonArray();
        JsonArray versions = new JsonArray();
        project.getAsJsonArray("versions").asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(version -> wanted == null || version.getAsJsonArray("game_versions").asList().stream().anyMatch(wanted::contains))
                .sorted(Comparator.comparing((JsonObject version) -> version.get("date_published").getAsString()).reversed())
                .forEach(version -> {
                    JsonObject answer = version.deepCopy();
                    for (JsonElement file : answer.getAsJsonArray("files")) {
                        String filename = file.getAsJsonObject().get("filename").getAsString();
                        file.getAsJsonObject().addProperty("url", base + "/files/" + project.get("id").getAsString() + "/"
                                + encode(version.get("version_number").getAsString()) + "/" + encode(filename));
                    }
                    versions.add(answer);
                });
        return versions;
    }

    private static boolean hasFile(JsonObject project, String versionNumber, String filename) {
        return project.getAsJsonArray("versions").asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(version -> version.get("version_number").getAsString().equals(versionNumber))
                .flatMap(version -> version.getAsJsonArray("files").asList().stream())
                .anyMatch(file -> file.getAsJsonObject().get("filename").getAsString().equals(filename));
    }

    private static byte[] packZip(JsonObject project) throws IOException {
        JsonObject pack = new JsonObject();
        pack.add("description", project.get("description"));
        JsonObject mcmeta = new JsonObject();
        mcmeta.add("pack", pack);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The pack file is made on request and holds only a pack.mcmeta with the project's
        // description and no pack_format, rather than the uploaded file Modrinth would serve.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write(mcmeta.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * A square in a colour of the project's own, or null where ImageIO has no writer for the format.
     */
    private static byte[] icon(JsonObject project, String format) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Icons are drawn here rather than served from an upload: the low 16 bits of the id's hash
        // give a hue between 0 and 1, so each id keeps one colour across requests.
        float hue = (project.get("id").getAsString().hashCode() & 0xFFFF) / 65535.0F;
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor(hue, 0.55F, 0.85F));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return ImageIO.write(image, format, bytes) ? bytes.toByteArray() : null;
    }

    private JsonObject find(String projectId) {
        return this.projects.stream().filter(project -> project.get("id").getAsString().equals(projectId)).findFirst().orElse(null);
    }

    private static boolean contains(JsonObject project, String key, String text) {
        return project.get(key).getAsString().toLowerCase(Locale.ROOT).contains(text);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
