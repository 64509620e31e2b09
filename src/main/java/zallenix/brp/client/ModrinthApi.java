/*
 * Searches the Modrinth v2 HTTP API for resource packs that support a given Minecraft version,
 * downloads one compatible file into a resource pack folder, and checks whether a compatible file
 * is already there. Search results go through requestJsonObject and version lookups through
 * requestJsonArray; both rely on requestJsonElement, which sends a GET with the shared HttpClient
 * and rejects any non-2xx status. A download takes a file from the first usable version in the
 * API's list, sanitizes its name and picks a free path with a numeric suffix. The presence check
 * sanitizes every compatible filename the same way and also accepts the numbered copies that
 * resolveUniquePath produces. All members are static, and the class keeps no mutable state.
 */
package zallenix.brp.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class ModrinthApi {
	/**
	 * Read once when the class loads and can be overridden with the system property. Every
	 * endpoint appends a path that starts with "/", so the base should have no trailing slash.
	 */
	private static final String API_BASE = System.getProperty("better-ressource-packs.modrinth.api", "https://api.modrinth.com/v2");
	private static final String USER_AGENT = "better-ressource-packs/1.1";
	public static final int DEFAULT_SEARCH_LIMIT = 24;
	/**
	 * One client is shared by all requests. Per-request timeouts are set separately: 20 seconds
	 * for JSON calls and 2 minutes for downloads.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(10))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	private ModrinthApi() {
	}

	/**
	 * Returns only the first page, at offset 0 with DEFAULT_SEARCH_LIMIT results.
	 */
	public static List<ModrinthProject> searchResourcePacks(String query, String minecraftVersion) throws IOException, InterruptedException {
		return searchResourcePackPage(query, minecraftVersion, 0, DEFAULT_SEARCH_LIMIT).projects();
	}

	/**
	 * A null query counts as empty. The offset is clamped to at least 0 and the limit to at least
	 * 1, and those clamped values are both sent and echoed in the SearchPage.
	 */
	public static SearchPage searchResourcePackPage(String query, String minecraftVersion, int offset, int limit) throws IOException, InterruptedException {
		String normalizedQuery = query == null ? "" : query.trim();
		// Two separate inner arrays, one per condition, so each hit must be a resource pack and
		// must list the version.
		String facets = "[[\"project_type:resourcepack\"],[\"versions:" + minecraftVersion + "\"]]";
		// With no search text, the results are sorted by download count. With text, they are
		// sorted by relevance.
		String index = normalizedQuery.isEmpty() ? "downloads" : "relevance";
		// Example: query " fog ", offset -5 and limit 0 produce
		// limit=1&offset=0&index=relevance&query=fog.
		String endpoint = API_BASE + "/search?limit=" + Math.max(1, limit)
			+ "&offset=" + Math.max(0, offset)
			+ "&index=" + index
			+ "&query=" + urlEncode(normalizedQuery)
			+ "&facets=" + urlEncode(facets);

		JsonObject response = requestJsonObject(URI.create(endpoint));
		JsonArray hits = response.getAsJsonArray("hits");
		// Read before the empty check, so an empty page still reports the total. If the field is
		// missing, the total is 0.
		int totalHits = getAsInt(response, "total_hits");
		if (hits == null || hits.isEmpty()) {
			return new SearchPage(List.of(), totalHits, Math.max(0, offset), Math.max(1, limit));
		}

		List<ModrinthProject> projects = new ArrayList<>();
		for (JsonElement hitElement : hits) {
			if (!hitElement.isJsonObject()) {
				continue;
			}

			JsonObject hit = hitElement.getAsJsonObject();
			String projectId = getAsString(hit, "project_id");
			// Hits without an id are dropped because downloads and version lookups need it.
			if (projectId.isEmpty()) {
				continue;
			}

			String title = getAsString(hit, "title");
			// If the title is missing or null, the slug is used instead.
			if (title.isEmpty()) {
				title = getAsString(hit, "slug");
			}

			String description = getAsString(hit, "description");
			String iconUrl = getAsString(hit, "icon_url");
			projects.add(new ModrinthProject(projectId, title, description, iconUrl));
		}

		return new SearchPage(List.copyOf(projects), totalHits, Math.max(0, offset), Math.max(1, limit));
	}

	/**
	 * Creates the folder if needed and never overwrites an existing file; a clash gets a numeric
	 * suffix. Throws IOException when no compatible version or usable file exists.
	 */
	public static Path downloadLatestPack(ModrinthProject project, String minecraftVersion, Path resourcePackDirectory) throws IOException, InterruptedException {
		ModrinthFile file = resolveLatestPackFile(project.projectId(), minecraftVersion);
		Files.createDirectories(resourcePackDirectory);

		String filename = sanitizeFilename(file.filename());
		Path target = resolveUniquePath(resourcePackDirectory, filename);

		downloadFile(file.url(), target);
		return target;
	}

	public static boolean hasCompatiblePackAlreadyPresent(ModrinthProject project, String minecraftVersion, Path resourcePackDirectory) throws IOException, InterruptedException {
		if (project == null) {
			return false;
		}

		return hasCompatiblePackAlreadyPresent(project.projectId(), minecraftVersion, resourcePackDirectory);
	}

	/**
	 * Returns false without a network call when the id is blank or the folder does not exist.
	 * Otherwise it queries Modrinth and can throw.
	 */
	public static boolean hasCompatiblePackAlreadyPresent(String projectId, String minecraftVersion, Path resourcePackDirectory) throws IOException, InterruptedException {
		if (projectId == null || projectId.isBlank() || resourcePackDirectory == null || !Files.isDirectory(resourcePackDirectory)) {
			return false;
		}

		// Every file of every compatible version counts here, not just the one downloadLatestPack
		// would pick.
		Set<String> candidateFilenames = resolveCompatibleFilenames(projectId, minecraftVersion);
		if (candidateFilenames.isEmpty()) {
			return false;
		}

		for (String filename : candidateFilenames) {
			if (filename.isBlank()) {
				continue;
			}

			if (containsPackFilename(resourcePackDirectory, filename)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Goes through the versions in API order. In each version it takes the first file whose
	 * primary flag is true, or else the first file object. If that file lacks a url or filename,
	 * it moves on to the next version.
	 */
	private static ModrinthFile resolveLatestPackFile(String projectId, String minecraftVersion) throws IOException, InterruptedException {
		JsonArray versions = requestCompatibleVersions(projectId, minecraftVersion);

		if (versions.isEmpty()) {
			throw new IOException("No compatible versions found on Modrinth.");
		}

		for (JsonElement versionElement : versions) {
			if (!versionElement.isJsonObject()) {
				continue;
			}

			JsonObject version = versionElement.getAsJsonObject();
			JsonArray files = version.getAsJsonArray("files");
			if (files == null || files.isEmpty()) {
				continue;
			}

			JsonObject selected = null;
			for (JsonElement fileElement : files) {
				if (!fileElement.isJsonObject()) {
					continue;
				}

				JsonObject candidate = fileElement.getAsJsonObject();
				if (selected == null) {
					selected = candidate;
				}

				if (candidate.has("primary") && candidate.get("primary").isJsonPrimitive()
					&& candidate.getAsJsonPrimitive("primary").getAsBoolean()) {
					selected = candidate;
					break;
				}
			}

			if (selected == null) {
				continue;
			}

			String url = getAsString(selected, "url");
			String filename = getAsString(selected, "filename");
			if (!url.isEmpty() && !filename.isEmpty()) {
				return new ModrinthFile(url, filename);
			}
		}

		throw new IOException("No downloadable files were found for this project.");
	}

	/**
	 * Names are sanitized the same way as downloads so they can be compared to names on disk. A
	 * file with no filename maps to sanitizeFilename's fallback name, and the set drops
	 * duplicates.
	 */
	private static Set<String> resolveCompatibleFilenames(String projectId, String minecraftVersion) throws IOException, InterruptedException {
		JsonArray versions = requestCompatibleVersions(projectId, minecraftVersion);

		Set<String> filenames = new HashSet<>();
		for (JsonElement versionElement : versions) {
			if (!versionElement.isJsonObject()) {
				continue;
			}

			JsonArray files = versionElement.getAsJsonObject().getAsJsonArray("files");
			if (files == null || files.isEmpty()) {
				continue;
			}

			for (JsonElement fileElement : files) {
				if (!fileElement.isJsonObject()) {
					continue;
				}

				String filename = sanitizeFilename(getAsString(fileElement.getAsJsonObject(), "filename"));
				if (!filename.isBlank()) {
					filenames.add(filename);
				}
			}
		}

		return filenames;
	}

	private static JsonArray requestCompatibleVersions(String projectId, String minecraftVersion) throws IOException, InterruptedException {
		// Example: version 1.21 becomes game_versions=%5B%221.21%22%5D.
		String endpoint = API_BASE + "/project/" + projectId + "/version?game_versions=" + urlEncode("[\"" + minecraftVersion + "\"]");
		return requestJsonArray(URI.create(endpoint));
	}

	private static boolean containsPackFilename(Path resourcePackDirectory, String filename) throws IOException {
		Path exact = resourcePackDirectory.resolve(filename);
		if (Files.isRegularFile(exact)) {
			return true;
		}

		// Example: for "pack.zip", the prefix is "pack-" and the extension is ".zip". Then
		// "pack-3.zip" matches, while "pack-old.zip" and "pack-.zip" do not.
		int dotIndex = filename.lastIndexOf('.');
		String baseName = dotIndex >= 0 ? filename.substring(0, dotIndex) : filename;
		String extension = dotIndex >= 0 ? filename.substring(dotIndex) : "";
		String prefix = baseName + "-";

		try (Stream<Path> paths = Files.list(resourcePackDirectory)) {
			return paths
				.filter(Files::isRegularFile)
				.map(path -> path.getFileName().toString())
				.anyMatch(existingName -> matchesSuffixedFilename(existingName, filename, prefix, extension));
		}
	}

	private static boolean matchesSuffixedFilename(String existingName, String exactName, String prefix, String extension) {
		if (existingName.equals(exactName)) {
			return true;
		}

		if (!existingName.startsWith(prefix) || !existingName.endsWith(extension)) {
			return false;
		}

		// The part between the prefix and the extension must be non-empty and made only of digits,
		// matching the suffixes that resolveUniquePath adds.
		int suffixEnd = existingName.length() - extension.length();
		String suffix = existingName.substring(prefix.length(), suffixEnd);
		if (suffix.isEmpty()) {
			return false;
		}

		for (int i = 0; i < suffix.length(); i++) {
			if (!Character.isDigit(suffix.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	private static void downloadFile(String url, Path target) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
			.header("User-Agent", USER_AGENT)
			.GET()
			.timeout(Duration.ofMinutes(2))
			.build();

		HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
		if (statusCode < 200 || statusCode >= 300) {
			// The body stream is closed unread so the connection is released before throwing.
			response.body().close();
			throw new IOException("Failed to download file (HTTP " + statusCode + ").");
		}

		try (InputStream body = response.body()) {
			// Files.copy with no options throws FileAlreadyExistsException if the chosen target
			// was created after resolveUniquePath checked it; that file is not ours and stays.
			Files.copy(body, target);
		} catch (FileAlreadyExistsException exception) {
			// This handler must stay before the IOException handler because
			// FileAlreadyExistsException is a subclass of it. Otherwise the next handler would
			// delete a file this method did not write.
			throw exception;
		} catch (IOException exception) {
			// A download cut off part way must not leave a partial pack that looks installed.
			Files.deleteIfExists(target);
			throw exception;
		}
	}

	private static JsonObject requestJsonObject(URI uri) throws IOException, InterruptedException {
		JsonElement element = requestJsonElement(uri);
		if (!element.isJsonObject()) {
			throw new IOException("Unexpected Modrinth API response type.");
		}

		return element.getAsJsonObject();
	}

	private static JsonArray requestJsonArray(URI uri) throws IOException, InterruptedException {
		JsonElement element = requestJsonElement(uri);
		if (!element.isJsonArray()) {
			throw new IOException("Unexpected Modrinth API response type.");
		}

		return element.getAsJsonArray();
	}

	/**
	 * The body is decoded as UTF-8. Malformed JSON makes Gson throw an unchecked parse exception,
	 * not an IOException.
	 */
	private static JsonElement requestJsonElement(URI uri) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(uri)
			.header("User-Agent", USER_AGENT)
			.header("Accept", "application/json")
			.GET()
			.timeout(Duration.ofSeconds(20))
			.build();

		HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		int statusCode = response.statusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("Modrinth API request failed (HTTP " + statusCode + ").");
		}

		return JsonParser.parseString(response.body());
	}

	/**
	 * A missing key or JSON null gives "". Numbers and booleans come back as their text form.
	 */
	private static String getAsString(JsonObject object, String key) {
		if (!object.has(key) || object.get(key).isJsonNull()) {
			return "";
		}

		return object.getAsJsonPrimitive(key).getAsString();
	}

	/**
	 * A missing key or JSON null gives 0.
	 */
	private static int getAsInt(JsonObject object, String key) {
		if (!object.has(key) || object.get(key).isJsonNull()) {
			return 0;
		}

		return object.getAsJsonPrimitive(key).getAsInt();
	}

	/**
	 * Uses form encoding, so spaces become '+'.
	 */
	private static String urlEncode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Replaces each of \ / : * ? " < > | with an underscore, then trims the result. For example,
	 * "My:Pack?.zip" becomes "My_Pack_.zip", and a name that ends up empty becomes the fixed
	 * fallback.
	 */
	private static String sanitizeFilename(String filename) {
		String sanitized = filename.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
		if (sanitized.isEmpty()) {
			return "modrinth-resource-pack.zip";
		}

		return sanitized;
	}

	/**
	 * Example: if both pack.zip and pack-1.zip exist, the result is pack-2.zip. A name without a
	 * dot, like "pack", becomes "pack-1". The check and the later write are separate steps, so
	 * downloadFile handles a name that gets taken in between.
	 */
	private static Path resolveUniquePath(Path dir, String filename) {
		Path candidate = dir.resolve(filename);
		if (!Files.exists(candidate)) {
			return candidate;
		}

		int dotIndex = filename.lastIndexOf('.');
		String baseName = dotIndex >= 0 ? filename.substring(0, dotIndex) : filename;
		String extension = dotIndex >= 0 ? filename.substring(dotIndex) : "";

		int suffix = 1;
		while (true) {
			Path suffixed = dir.resolve(baseName + "-" + suffix + extension);
			if (!Files.exists(suffixed)) {
				return suffixed;
			}
			suffix++;
		}
	}

	public record ModrinthProject(String projectId, String title, String description, String iconUrl) {
	}

	/**
	 * The offset and limit fields hold the clamped values that were actually sent.
	 */
	public record SearchPage(List<ModrinthProject> projects, int totalHits, int offset, int limit) {
	}

	private record ModrinthFile(String url, String filename) {
	}
}
