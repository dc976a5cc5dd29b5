/*
 * Loads the SDK's JSON configuration once and exposes it as nested typed sections through the
 * static C. The constructor reads the bundled file through GCFileSystem, or parses the override
 * string in its place. It builds the general, store-product, gates and games sections, taking the
 * gates settings from GCState first when a stored copy exists. @SneakyThrows lets checked JSON
 * exceptions propagate undeclared, and the constructor wraps any failure in GCException. Other
 * classes such as Environment read GCConfig.C.general, so setup must run first.
 */
package allaza;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

import allaza.utilities.Log;

public class GCConfig {
    private static Log log = new Log("GCConfig");

    /**
     * When non-null, this string is parsed instead of the file contents, though the file is still
     * opened and read first.
     */
    public static String override = null;
    /**
     * Null until setup is called.
     */
    public static GCConfig C = null;

    public final GeneralConfig general;
    public final GooglePlayConfig googleplay;
    public GatesConfig gatesconfig;
    public final GateConfig gates;
    public final GamesConfig games;

    /**
     * Matches only the model string of the stock x86 SDK emulator image.
     */
    public static boolean isEmulator() {
        return Build.MODEL.contains("Android SDK built for x86");
    }

    @SneakyThrows
    public GCConfig(Context context) {
        try {
            InputStream stream = GCFileSystem.open(context, "SDK.config");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets one newline appended again; JSON
                // parsing does not depend on them.
                builder.append(line);
                builder.append("\n");
            }
            String raw = builder.toString();
            stream.close();

            String data = override != null ? override : raw;
            JSONObject json = new JSONObject(data);

            this.general = new GeneralConfig(context, json.getJSONObject("general"));
            this.googleplay = new GooglePlayConfig(json.getJSONObject("googleplay"));

            // a stored gates config takes precedence over the bundled one
            String gatesConfigJSONRaw = GCState.getGatesConfigJSON();
            // A stored non-empty JSON string wins. A null or empty stored value falls back to the
            // bundled gatesconfig section.
            this.gatesconfig = new GatesConfig(gatesConfigJSONRaw != null && gatesConfigJSONRaw.equals("") == false ? new JSONObject(gatesConfigJSONRaw) : json.getJSONObject("gatesconfig"));

            this.gates = new GateConfig(json.getJSONObject("gates"));
            this.games = new GamesConfig(json.getJSONObject("games"));
        } catch (Exception exception) {
            throw new GCException("Unable to load SDK.config", exception);
        }
    }

    /**
     * Returns non-null only when a games entry's outer JSON key equals general.slug, because the
     * games map is keyed by those outer keys.
     */
    public final GamesConfig.GameConfig getGame() {
        return games.get(general.slug);
    }

    @SneakyThrows
    private static HashSet<String> getJSONStringSet(JSONObject obj, String key) {
        HashSet<String> set = new HashSet<>();
        JSONArray array = obj.getJSONArray(key);
        for (int i = 0; i < array.length(); ++i) {
            set.add(array.getString(i));
        }
        return set;
    }

    /**
     * Only the first call builds the config; later calls ignore their context and keep the
     * existing instance.
     */
    public static void setup(Context context) {
        if (C == null) {
            C = new GCConfig(context);
        }
    }

    /**
     * Maps each top-level key of the gates object to its parsed type; every value must be an
     * object with a string "type".
     */
    public static class GateConfig {
        public HashMap<String, GateType> gateTypes = new HashMap<>();

        @SneakyThrows
        public GateConfig(JSONObject obj) {
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                this.gateTypes.put(key, new GateType(obj.getJSONObject(key)));
            }
        }

        public static class GateType {
            public String type;

            /**
             * Leaves type null.
             */
            public GateType() {

            }

            @SneakyThrows
            public GateType(JSONObject obj) {
                this.type = obj.getString("type");
            }

        }
    }

    public static class GatesConfig {
        /**
         * Stored configs hold these constants by ordinal, so reordering or inserting constants
         * changes what saved integers mean.
         */
        public enum Type {
            postioned,
            timed,
            disabled,
            hardstartgate,
        }

        public enum Position {
            top_right,
            bottom_right,
            bottom_left,
            top_left,
        }

        @SneakyThrows
        public GatesConfig(JSONObject obj) {
            // The integer indexes values(), e.g. 1 gives timed; a value outside the constant range
            // throws ArrayIndexOutOfBoundsException, which the GCConfig constructor wraps.
            this.type = Type.values()[obj.getInt("type")];
            this.timedGateSeconds = obj.getInt("timed_gate_seconds");
            this.timerPosition = Position.values()[obj.getInt("timer_position")];
        }

        public Type type;

        public int timedGateSeconds;

        public Position timerPosition;

        /**
         * Timed with 30 seconds at top_left yields "Timed(30, top_left)"; disabled and any
         * unlisted constant fall to the default.
         */
        public String getDescription() {
            switch (this.type) {
                case postioned:
                    return "Positioned";
                case timed:
                    return "Timed(" + this.timedGateSeconds + ", " + this.timerPosition + ")";
                case hardstartgate:
                    return "Hard Start Gate";
                default:
                    return "Disabled";
            }
        }

        @SneakyThrows
        public JSONObject toJSON() {
            JSONObject obj = new JSONObject();
            obj.put("type", type.ordinal());
            obj.put("timed_gate_seconds", timedGateSeconds);
            obj.put("timer_position", timerPosition.ordinal());
            return obj;
        }
    }

    public static class GooglePlayConfig {
        /**
         * Every field is required, so a missing key throws. The trial fields stay strings even
         * when they hold numbers.
         */
        public static class Product {
            public String Name;
            public String Description;
            public String ProductID;
            public String TrialPeriod;
            public String TrialPeriodDays;

            @SneakyThrows
            public Product(JSONObject obj) {
                this.Name = obj.getString("name");
                this.Description = obj.getString("description");
                this.ProductID = obj.getString("product_id");
                this.TrialPeriod = obj.getString("trial_period");
                this.TrialPeriodDays = obj.getString("trial_period_days");
            }
       }

        public static class GoogleServiceConfig {

            public final String apiKey;
            public final String applicationId;
            public final String projectId;
            public final String projectNumber;

            @SneakyThrows
            public GoogleServiceConfig(JSONObject root) {
                // Reads only the first client entry and its first api key, then switches to the
                // project_info object; any missing key throws.
                JSONObject section = root.getJSONArray("client").getJSONObject(0);

                this.apiKey = section.getJSONArray("api_key").getJSONObject(0).getString("current_key");
                this.applicationId = section.getJSONObject("client_info").getString("mobilesdk_app_id");

                section = root.getJSONObject("project_info");
                this.projectId = section.getString("project_id");
                this.projectNumber = section.getString("project_number");
            }
        }

        public final Product[] products;

        @SneakyThrows
        public GooglePlayConfig(JSONObject obj) {
            JSONArray jsonProducts= obj.getJSONArray("products");
            List<Product> products = new ArrayList<>();
            for (int i = 0; i < jsonProducts.length(); i++) {
                products.add(new Product(jsonProducts.getJSONObject(i)));
            }
            // Products keep their order from the JSON array.
            this.products = products.toArray(new Product[0]);
        }
    }

    public static class GeneralConfig {
        public String name;
        public String backgroundVideo;
        public String[] genres;
        public String apiKey;
        public String urlScheme;
        public String mode;
        public String slug;

        @SneakyThrows
        public GeneralConfig(Context context, JSONObject obj) {
            this.name = obj.getString("name");
            // For this one package name, the configured name is replaced by a fixed display name.
            if(context.getPackageName().equals("gameclub.app")) {
                this.name = "Arcadeo";
            }
            JSONArray genres = obj.getJSONArray("genres");
            this.genres = new String[genres.length()];
            for (int i = 0; i < genres.length(); i++) {
                this.genres[i] = genres.getString(i);
            }
            this.apiKey = obj.getString("apikey");
            this.urlScheme = obj.getString("urlscheme");
            this.mode = obj.getString("mode");
            this.slug = obj.getString("slug");
            this.backgroundVideo = obj.getString("background_video");
        }
    }

    public static class GamesConfig {
        private HashMap<String, GameConfig> games = new HashMap<>();
        private HashMap<String, GameConfig> gamesBySlug = new HashMap<>();

        @SneakyThrows
        public GamesConfig(JSONObject json) {
            // Each entry is indexed twice, by its outer JSON key and by its slug; when two entries
            // share a slug, the one put last wins in gamesBySlug.
            Iterator<String> i = json.keys();
            while (i.hasNext()) {
                String id = i.next();
                GameConfig c = new GameConfig(json.getJSONObject(id));
                games.put(id, c);
                gamesBySlug.put(c.slug, c);
            }
        }

        public Collection<GameConfig> all() {
            return games.values();
        }

        public GameConfig get(String id) {
            return games.get(id);
        }

        public GameConfig getBySlug(String slug) {
            return gamesBySlug.get(slug);
        }

        public static class GameConfig {
            public final String id;
            public final String slug;
            public final String name;
            public final String subtitle;
            public final String shortDescription;
            public final String description;
            public final String[] tags;
            public final String[] genres;
            public final String urlScheme;
            public final String iosAppStoreId;
            public final String[] iosBundleIds;
            public final long iosReleaseDate;
            public final String androidPackageName;
            public final long androidReleaseDate;
            public final String iconUrl;
            public final String coverUrl;
            public final String trailerUrl;
            public final String backgroundImageUrl;
            public final String backgroundVideoStreamUrl;

            @SneakyThrows
            public GameConfig(JSONObject source) {
                this.id = source.getString("id");
                this.slug = source.getString("slug");
                this.name = source.getString("name");
                this.subtitle = source.getString("subtitle");
                this.shortDescription = source.getString("short_description");
                this.description = source.getString("description");
                this.urlScheme = source.getString("url_scheme");
                this.tags = getStringArray(source, "tags");
                this.genres = getStringArray(source, "genres");
                this.iosAppStoreId = source.getString("ios_app_store_id");
                this.iosBundleIds = getStringArray(source, "ios_bundle_ids");
                this.iosReleaseDate = source.getLong("ios_release_date");
                this.androidPackageName = source.getString("android_package_name");
                this.androidReleaseDate = source.getLong("android_release_date");
                this.iconUrl = source.getString("icon_url");
                this.coverUrl = source.getString("cover_url");
                this.trailerUrl = source.getString("trailer_url");
                this.backgroundImageUrl = source.getString("background_image_url");
                this.backgroundVideoStreamUrl = source.getString("background_video_stream_url");
            }

            @SneakyThrows
            private String[] getStringArray(JSONObject json, String name) {
                JSONArray array = json.getJSONArray(name);
                String[] strings = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    strings[i] = array.getString(i);
                }
                return strings;
            }
        }
    }

}
