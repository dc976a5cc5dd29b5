/*
 * Builds one immutable bundle of service endpoints, API key, auth client id and sample rate for a
 * named environment. getEnv picks the URLs by the env string ("dev", "local" or anything else). It
 * derives the auth client id and the optional title game services base from the URL scheme in
 * GCConfig.C.general, so GCConfig.setup must have run before getEnv is called.
 */
package allaza;

public class Environment {

    public final String id;
    public final String allaZaBase;
    public final String allaZaApiKey;
    public final String socialClubAuthHost;
    public final String allaZaLauncherGameServicesBase;
    public final String rockstarCloudServicesBase;
    public final String rockstarTitleGameServicesBase;
    public final String scAuthClientId;
    public final double sentrySampleRate;

    /**
     * Package-private, so instances come from getEnv or other code in this package; every argument
     * is stored as given, and the title game services base may be null.
     */
    Environment(String id, String allaZaBase, String allaZaApiKey, String socialClubAuthHost, String allaZaLauncherGameServicesBase, String rockstarCloudServicesBase, String rockstarTitleGameServicesBase, String scAuthClientId, double sentrySampleRate) {
        this.id = id;
        this.allaZaBase = allaZaBase;
        this.allaZaApiKey = allaZaApiKey;
        this.socialClubAuthHost = socialClubAuthHost;
        this.allaZaLauncherGameServicesBase = allaZaLauncherGameServicesBase;
        this.rockstarCloudServicesBase = rockstarCloudServicesBase;
        this.rockstarTitleGameServicesBase = rockstarTitleGameServicesBase;
        this.scAuthClientId = scAuthClientId;
        this.sentrySampleRate = sentrySampleRate;
    }

    /**
     * A null env makes the string switch throw NullPointerException. Any value other than "dev" or
     * "local" takes the default branch, which sets id to the empty string instead of env.
     */
    public static Environment getEnv(String env, String allaZaApiKey) {
        boolean useDevRos = false;
        // The prefix and the scheme are joined with no separator, e.g. scheme "gta3" gives
        // "android-mobilegta3".
        String scAuthClientId = "android-mobile"+GCConfig.C.general.urlScheme;
        // the listed titles get no title game services base
        switch (GCConfig.C.general.urlScheme) {
            case "gtactw":
            case "gta3":
            case "gtavc":
            case "maxpayne":
                useDevRos = false;
                break;
            // Any scheme not listed above gets a non-null title game services base, whichever
            // environment branch is taken below.
            default:
                useDevRos = true;
        }

        switch (env) {
            case "dev":
                return new Environment(env,
                        String.join("", "ht", "tps", "://mobi", "leapi", "-", env, ".stu", "dio", ".exa", "mple"),
                        allaZaApiKey,
                        String.join("", env, ".scaut", "h.s", "tudi", "o.exa", "mple"),
                        String.join("", "https", ":", "//", env, ".ros.", "studio.","example/mobile", "/11/", "gameservices"),
                        String.join("", "https", ":", "//", env, ".ros.", "studio",".","example/cloud", "/11/", "cloudservices"),
                        useDevRos ? String.join("", "https", ":", "//", "dev", ".ro", "s.", "stu", "dio.", "example/"+GCConfig.C.general.urlScheme+"/11/gameservices") : null,
                        scAuthClientId,
                        1d);
            // Here env appears only in the API base; the auth host and all service bases use fixed
            // pieces, and the sample rate is 0 rather than the dev value of 1.
            case "local":
                return new Environment(env,
                        String.join("", "ht", "tps", "://mobi", "leapi", "-", env, ".stu", "dio", ".exa", "mple"),
                        allaZaApiKey,
                        String.join("", "de", "v.s", "cauth", ".stu", "dio", ".", "example"),
                        String.join("", "https", ":", "//", "dev", ".ros.", "studio.","example/mobile", "/11/", "gameservices"),
                        String.join("", "https", ":", "//", "dev", ".ros.", "studio",".","example/cloud", "/11/", "cloudservices"),
                        useDevRos ? String.join("", "https", ":", "//", "dev", ".ro", "s.", "stu", "dio.", "example/"+GCConfig.C.general.urlScheme+"/11/gameservices") : null,
                    scAuthClientId,
                    0d);
            // The client id is rebuilt inline by the same prefix-plus-scheme rule as
            // scAuthClientId, so it equals that value; the sample rate is 0.05.
            default:
                return new Environment("",
                        "https://mobileapi.studio.example",
                        allaZaApiKey,
                        "signin.studio.example",
                        "https://prod.ros.studio.example/mobile/11/gameservices",
                        "https://prod.ros.studio.example/cloud/11/cloudservices",
                        useDevRos ? "https://prod.ros.studio.example/"+GCConfig.C.general.urlScheme+"/11/gameservices" : null,
                        "android-mobile"+GCConfig.C.general.urlScheme,
                        0.05d);
        }
    }

}
