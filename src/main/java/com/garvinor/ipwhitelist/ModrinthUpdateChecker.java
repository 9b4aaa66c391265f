/*
 * Asks the Modrinth API on a background thread whether a newer release of the project exists for
 * the running Minecraft version and any of the given loaders. The constructor captures the
 * plugin's own version and the game version once. check and checkAsync both run
 * fetchLatestCompatibleVersion through CompletableFuture and differ only in where the outcome
 * goes: the plugin logger or an UpdateCallback. Versions are ordered by compareSemantic, which
 * compares dot-separated numeric segments.
 */
package com.garvinor.ipwhitelist;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModrinthUpdateChecker {
    private static final String API_BASE = "https://api.modrinth.com/v2/project/";
    /**
     * Used for both the connect and the read timeout, so one request can wait up to about ten
     * seconds.
     */
    private static final int TIMEOUT_MS = 5000;

    private final JavaPlugin plugin;
    private final String currentVersion;
    private final String projectId;
    private final String minecraftVersion;
    private final String[] loaders;

    public ModrinthUpdateChecker(JavaPlugin plugin, String slug, String... loaders) {
        this.plugin = plugin;
        // The slug is used both in the API path and in the download link.
        this.projectId = slug;
        this.currentVersion = plugin.getDescription().getVersion();
        // Keeps the part before the first '-', e.g. "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4", which
        // is matched exactly against each release's game_versions.
        this.minecraftVersion = plugin.getServer().getBukkitVersion().split("-")[0];
        this.loaders = loaders;
    }

    public void check() {
        // Returns at once; the HTTP request runs on the common ForkJoin pool and no future is
        // kept, so a failure is only logged.
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion)
                .thenAccept(latest -> {
                    // latest can never be lower than currentVersion, because the search starts
                    // from it, so equal means up to date.
                    if (compareSemantic(latest, currentVersion) > 0) {
                        plugin.getLogger().warning("A new update is available: " + latest
                                + " (you are on " + currentVersion + ")");
                        plugin.getLogger().warning("Download it at: https://modrinth.com/plugin/"
                                + projectId + "/version/" + latest);
                    } else {
                        plugin.getLogger().info("Plugin is up to date (" + currentVersion + ")");
                    }
                })
                .exceptionally(ex -> {
                    // Also catches exceptions thrown inside the thenAccept logging; the message
                    // comes from the wrapping exception and includes the cause.
                    plugin.getLogger().warning("Update check failed: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * onResult and onError may run off the server thread, so a callback that touches the Bukkit
     * API has to schedule that work back onto it.
     */
    public void checkAsync(UpdateCallback callback) {
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion)
                .thenAccept(latest -> {
                    boolean available = compareSemantic(latest, currentVersion) > 0;
                    callback.onResult(new UpdateResult(available, currentVersion, latest));
                })
                .exceptionally(ex -> {
                    callback.onError("Could not check for updates: " + ex.getMessage());
                    return null;
                });
    }

    private String fetchLatestCompatibleVersion() {
        try {
            // The modrinth.api system property replaces the base URL; it must end with '/' because
            // the project id is appended directly.
            String json = fetch(System.getProperty("modrinth.api", API_BASE) + projectId + "/version");
            JSONArray versions = new JSONArray(json);
            // Starting from the installed version means that if no compatible newer release is
            // found, the installed version itself is returned.
            String latest = currentVersion;
            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.getJSONObject(i);
                if (matchesMinecraftVersion(version) && matchesLoader(version)) {
                    String versionNumber = version.getString("version_number");
                    // Strictly greater, so among releases that compare equal the first one listed
                    // is kept.
                    if (compareSemantic(versionNumber, latest) > 0) {
                        latest = versionNumber;
                    }
                }
            }
            return latest;
        } catch (Exception e) {
            // Wrapped because supplyAsync cannot throw checked exceptions; it reaches the
            // exceptionally handlers.
            throw new RuntimeException(e);
        }
    }

    private boolean matchesMinecraftVersion(JSONObject version) {
        JSONArray mcVersions = version.getJSONArray("game_versions");
        for (int i = 0; i < mcVersions.length(); i++) {
            // Exact, case-sensitive match, so "1.20" does not match a server on "1.20.4".
            if (mcVersions.getString(i).equals(minecraftVersion)) return true;
        }
        return false;
    }

    private boolean matchesLoader(JSONObject version) {
        JSONArray versionLoaders = version.getJSONArray("loaders");
        for (int i = 0; i < versionLoaders.length(); i++) {
            String versionLoader = versionLoaders.getString(i);
            for (String loader : loaders) {
                // Case-insensitive, and a single matching loader is enough.
                if (versionLoader.equalsIgnoreCase(loader)) return true;
            }
        }
        return false;
    }

    private static String fetch(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "ModrinthUpdateChecker/1.0");
        // getInputStream throws on an HTTP error status, so a 4xx or 5xx response fails the check
        // instead of being parsed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            // Lines are joined without a separator, which is harmless for JSON.
            return reader.lines().collect(Collectors.joining());
        }
    }

    /**
     * Returns the difference at the first differing segment, and missing segments count as 0:
     * "1.10.2" vs "1.9" gives 10 - 9 = 1, and "1.2" equals "1.2.0".
     */
    static int compareSemantic(String a, String b) {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        int length = Math.max(aParts.length, bParts.length);
        for (int i = 0; i < length; i++) {
            int aVal = i < aParts.length ? parseSegment(aParts[i]) : 0;
            int bVal = i < bParts.length ? parseSegment(bParts[i]) : 0;
            if (aVal != bVal) return aVal - bVal;
        }
        return 0;
    }

    private static int parseSegment(String segment) {
        // Keeps only the leading digits: "3-beta" gives 3, and "rc1" gives "" and so 0; a digit
        // run too long for an int makes parseInt throw.
        String digits = segment.replaceAll("[^0-9].*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public record UpdateResult(boolean updateAvailable, String currentVersion, String latestVersion) {
        @Override
        public String toString() {
            return updateAvailable
                    ? "Update available! Current: " + currentVersion + " → Latest: " + latestVersion
                    : "You are on the latest version: " + currentVersion;
        }
    }

    public interface UpdateCallback {
        void onResult(UpdateResult result);
        /**
         * By default the error goes to standard error; implementations can override this to report
         * it elsewhere.
         */
        default void onError(String error) {
            System.err.println("[UpdateChecker] " + error);
        }
    }
}
