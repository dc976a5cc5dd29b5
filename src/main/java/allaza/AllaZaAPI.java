/*
 * Sends JSON POST requests to paths under the environment's allaZaBase plus "/api/", and turns
 * each reply into a typed response object through a factory lambda. The public calls pass
 * name-value pairs to request. request builds the URL, turns the pairs into a JSON body, adds
 * fixed headers and hands everything to an HttpAPI.RequestTask. requestWithUser adds the signed-in
 * user's tokens on top of that. On some errors it refreshes the user through SocialClubAPI and
 * sends once more. Results and failures reach the caller only through the success and error
 * callbacks.
 */
package allaza;

import java.net.MalformedURLException;
import java.util.HashMap;

import allaza.utilities.HttpAPI;
import allaza.utilities.Log;

public class AllaZaAPI {
    /**
     * Holds the parsed configcheck reply, one field per config section, each built by the matching
     * GCState config type from its JSON sub-object.
     */
    public static class checkConfigResponse {
        public GCState.ConfigExperiments experiments;
        public GCState.ConfigGates gates;
        public GCState.ConfigGameChallenges gamechallenges;
        public GCState.ConfigScorelists scorelists;
        public GCState.ConfigEvents events;

        /**
         * A section absent from the reply, or one for which HttpAPI.getJSONObject returns null,
         * leaves its field null, so callers must check each field before use.
         */
        public checkConfigResponse(org.json.JSONObject json) {
            org.json.JSONObject experiments = HttpAPI.getJSONObject(json, "experiments");
            if (experiments != null) {
                this.experiments = new GCState.ConfigExperiments(experiments);
            }
            org.json.JSONObject gates = HttpAPI.getJSONObject(json, "gates");
            if (gates != null) {
                this.gates = new GCState.ConfigGates(gates);
            }
            org.json.JSONObject gamechallenges = HttpAPI.getJSONObject(json, "gamechallenges");
            if (gamechallenges != null) {
                this.gamechallenges = new GCState.ConfigGameChallenges(gamechallenges);
            }
            org.json.JSONObject scorelists = HttpAPI.getJSONObject(json, "scorelists");
            if (scorelists != null) {
                this.scorelists = new GCState.ConfigScorelists(scorelists);
            }
            org.json.JSONObject events = HttpAPI.getJSONObject(json, "events");
            if (events != null) {
                this.events = new GCState.ConfigEvents(events);
            }
        }
    }

    private static final Log log = new Log("AllaZaAPI", true, true, true);

    /**
     * With a signed-in user, the call carries the user's tokens and may retry once after a
     * refresh; otherwise it goes without them. Each version argument becomes the value of its
     * section key in the body.
     */
    public static void configCheck(String experimentsVersion, String gatesVersion, String gameChallengesVersion, String scorelistsVersion, String eventsVersion, HttpAPI.SuccessCallback<checkConfigResponse> success, HttpAPI.ErrorCallback error) {
        if (GCState.user() != null) {
            requestWithUser("configcheck", 30,
                    success, error,
                    (json) -> new checkConfigResponse(json),
                    "experiments", experimentsVersion,
                    "gates", gatesVersion,
                    "gamechallenges", gameChallengesVersion,
                    "scorelists", scorelistsVersion,
                    "events", eventsVersion
            );
        }
        else {
            // Without a user an empty header map goes in, so only the fixed headers that request
            // adds are sent.
            request("configcheck", 30,
                    new HashMap<>(),
                    success, error,
                    (json) -> new checkConfigResponse(json),
                    "experiments", experimentsVersion,
                    "gates", gatesVersion,
                    "gamechallenges", gameChallengesVersion,
                    "scorelists", scorelistsVersion,
                    "events", eventsVersion
            );
        }
    }

    private static void request(final String path, int timeoutInSeconds, HashMap<String, String> headers, HttpAPI.SuccessCallback success, HttpAPI.ErrorCallback error, HttpAPI.Constructor responseConstructor, Object... args) {
        java.net.URL url;
        try {
            url = new java.net.URL(Rockstar.getEnvironment().allaZaBase + "/api/" + path);
        } catch (MalformedURLException e) {
            // When the URL cannot be formed, the caller gets a bad-url error, the failure is
            // tracked as an event, and no request is sent.
            error.error(new HttpAPI.Error("bad-url", "could not parse the url for method: " + path, ""));
            Rockstar.events().track("Error Viewed", "Error", "bad url for method: " + path);
            return;
        }

        // Build json from arguments
        org.json.JSONObject json = new org.json.JSONObject();
        if (args != null) {
            try {
                // args alternate name and value, so passing "gates", "v3" puts {"gates":"v3"} in
                // the body; names must be Strings and the count must be even, since args[i + 1] is
                // read for every name.
                for (int i = 0; i < args.length; i += 2) {
                    final String name = (String) args[i];
                    final Object value = args[i + 1];
                    // A long[] is wrapped in a JSONArray so it serializes as a JSON list; boxed
                    // Boolean, Integer and Long use the matching typed put, and any other value is
                    // stored as given.
                    if (value instanceof long[]) {
                        json.put(name, new org.json.JSONArray(value));
                    }
                    else if (value instanceof Boolean) {
                        json.put(name, (boolean) value);
                    }
                    else if (value instanceof Integer) {
                        json.put(name, (int) value);
                    }
                    else if (value instanceof Long) {
                        json.put(name, (long) value);
                    }
                    else if (value instanceof String) {
                        json.put(name, value);
                    }
                    else {
                        json.put(name, value);
                    }
                }
            } catch (org.json.JSONException e) {
                error.error(new HttpAPI.Error("bad-input", "Could not serialize arguments", ""));
            }
        }

        // Perform request
        HttpAPI.RequestTask req = new HttpAPI.RequestTask();
        req.method = "POST";
        req.url = url;
        req.timeoutInSeconds = timeoutInSeconds;
        req.successCallback = success;
        req.errorCallback = error;
        req.jsonInput = json.toString();
        req.allowUpdateMobileToken = true;

        // A map passed in is changed in place: the fixed headers below are added to it and it
        // becomes the request's header map.
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("X-SDK", "android" + SdkInfo.code);
        headers.put("X-API-KEY", Rockstar.getEnvironment().allaZaApiKey);
        // getOffset gives milliseconds east of UTC for the current moment, dividing by 1000 gives
        // seconds, then 1000000 is added; for UTC-5 that is -18000 + 1000000 = 982000, and for
        // UTC+2 it is 1007200.
        headers.put("X-UTC-OFFSET", Integer.toString((java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000) + 1000000));
        headers.put("X-DEVICE-ID", GCState.getDeviceIdentifier());
        // A fresh random correlation id is made on every call, so a resent request carries a
        // different id from the first try.
        headers.put("SCS-CorrelationId", java.util.UUID.randomUUID().toString());
        req.headers = headers;

        req.responseFactory = responseConstructor;
        req.execute();
    }

    /**
     * Sends through request with the user's mobile token and ticket as headers, wrapping the
     * caller's error callback in a handler that can refresh the user and resend.
     */
    private static void requestWithUser(final String path, final int timeoutInSeconds, HttpAPI.SuccessCallback success, HttpAPI.ErrorCallback error, HttpAPI.Constructor responseConstructor, Object... args) {
        final RockstarUser user = GCState.user();
        if (user != null) {
            final java.util.HashMap<String, String> headers = new java.util.HashMap();
            headers.put("X-MOBILE-TOKEN", user.mobileToken);
            headers.put("X-TICKET", user.scServicesTicket);
            request(path, timeoutInSeconds, headers, success, (HttpAPI.Error e) -> {
                // See if we can try again with a new user object
                if (e.code != null && (e.code.equals("M0001") || e.code.equals("garbled-response"))) {
                    log.error(e.toString());
                    SocialClubAPI.refreshUser((RockstarUser user2) -> {
                        if (user2 != null) {
                            // Reuses the same headers map, which the first request already filled,
                            // with the refreshed user's tokens. The fixed headers are overwritten,
                            // not duplicated.
                            headers.put("X-MOBILE-TOKEN", user2.mobileToken);
                            headers.put("X-TICKET", user2.scServicesTicket);
                            // The resend passes the caller's own error callback rather than this
                            // wrapper, so a second failure is reported, not retried again.
                            request(path, timeoutInSeconds, headers, success, error, responseConstructor, args);
                        }
                        else {
                            // If the refresh yields no user, the caller gets a no-session error
                            // and nothing is resent.
                            error.error(new HttpAPI.Error("no-session", "not logged in", ""));
                        }
                    });
                }
                else {
                    error.error(e);
                }
            }, responseConstructor, args);
        }
    }

    public static class requestAccountDeletionResponse { }
    public static void requestAccountDeletion(HttpAPI.SuccessCallback<requestAccountDeletionResponse> success, HttpAPI.ErrorCallback error) {
        // The response type has no fields, the factory ignores the reply JSON, and the body holds
        // only the key "_" with an empty string.
        requestWithUser("requestaccountdeletion", 30,
                success, error,
                (json) -> new requestAccountDeletionResponse(),
                "_", "");
    }
}
