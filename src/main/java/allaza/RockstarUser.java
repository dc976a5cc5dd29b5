/*
 * Holds one signed-in user's tokens, ticket, expiry and refresh times and account metadata in
 * final fields, and converts it to and from JSON. toJSON and the JSON constructor use matching
 * keys and encodings: dates are stored as epoch milliseconds and the two enums as lowercase
 * strings. A missing or unconvertible key makes the constructor throw JSONException unchecked, so
 * no partly built user is returned.
 */
package allaza;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

// Stores a logged in user, for use by various APIs.
// Serializable using JSON.

public class RockstarUser {
    /**
     * UNKNOWN is also what any acceptedAllPolicies string other than yes or no parses to.
     */
    public enum POLICY_STATE {
        UNKNOWN,
        YES,
        NO
    };

    /**
     * UNKNOWN_REQUIRES_AUTH_TOKEN is also the fallback for any unrecognised subscriptionState
     * string.
     */
    public enum SUBSCRIPTION_STATE {
        ACTIVE,
        INACTIVE,
        PREVIOUSLY_ACTIVE,
        UNKNOWN_REQUIRES_AUTH_TOKEN
    };

    // Rockstar credentials
    public final String scAuthToken;
    /**
     * Each Date field is stored in JSON as its getTime() value in milliseconds.
     */
    public final Date scAuthTokenExpires;
    public final Date scAuthTokenRefreshed;

    public final String scServicesTicket;
    public final Date scServicesTicketExpires;
    public final Date scServicesTicketRefreshed;

    public final String mobileToken;
    public final Date mobileTokenRefreshed;

    // Rockstar metadata
    public final String email;
    public final String rockstarId;

    public final String rememberedMachineToken;
    public final String fingerprint;

    public final POLICY_STATE acceptedAllPolicies;
    public final Date acceptedAllPoliciesRefreshed;

    public final SUBSCRIPTION_STATE subscriptionState;
    public final Date subscriptionStateRefreshed;

    public final String scAuthAccessToken;

    /**
     * Takes every field in order and stores each value as given, with no checks.
     */
    public RockstarUser(String scAuthToken, Date scAuthTokenExpires, Date scAuthTokenRefreshed, String scServicesTicket, Date scServicesTicketExpires, Date scServicesTicketRefreshed, String mobileToken, Date mobileTokenRefreshed, String email, String rockstarId, String rememberedMachineToken, String fingerprint, POLICY_STATE acceptedAllPolicies, Date acceptedAllPoliciesRefreshed, SUBSCRIPTION_STATE subscriptionState, Date subscriptionStateRefreshed, String scAuthAccessToken) {
        this.scAuthToken = scAuthToken;
        this.scAuthTokenExpires = scAuthTokenExpires;
        this.scAuthTokenRefreshed = scAuthTokenRefreshed;
        this.scServicesTicket = scServicesTicket;
        this.scServicesTicketExpires = scServicesTicketExpires;
        this.scServicesTicketRefreshed = scServicesTicketRefreshed;
        this.mobileToken = mobileToken;
        this.mobileTokenRefreshed = mobileTokenRefreshed;
        this.email = email;
        this.rockstarId = rockstarId;
        this.rememberedMachineToken = rememberedMachineToken;
        this.fingerprint = fingerprint;
        this.acceptedAllPolicies = acceptedAllPolicies;
        this.acceptedAllPoliciesRefreshed = acceptedAllPoliciesRefreshed;
        this.subscriptionState = subscriptionState;
        this.subscriptionStateRefreshed = subscriptionStateRefreshed;
        this.scAuthAccessToken = scAuthAccessToken;
    }

    /**
     * Reads all seventeen keys; each must be present, as getString and getLong throw JSONException
     * for a missing key.
     */
    public RockstarUser(JSONObject json) {
        try {
            this.scAuthToken = json.getString("scAuthToken");
            this.scAuthTokenExpires = getJsonDate(json, "scAuthTokenExpires");
            this.scAuthTokenRefreshed = getJsonDate(json, "scAuthTokenRefreshed");
            this.scServicesTicket = json.getString("scServicesTicket");
            this.scServicesTicketExpires = getJsonDate(json, "scServicesTicketExpires");
            this.scServicesTicketRefreshed =getJsonDate(json, "scServicesTicketRefreshed");
            this.mobileToken = json.getString("mobileToken");
            this.mobileTokenRefreshed = getJsonDate(json, "mobileTokenRefreshed");
            this.email = json.getString("email");
            this.rockstarId = json.getString("rockstarId");
            this.rememberedMachineToken = json.getString("rememberedMachineToken");
            this.fingerprint = json.getString("fingerprint");
            // Matching is exact and case-sensitive, so "Yes" gives UNKNOWN, as does the "unknown"
            // that toJSON writes.
            switch (json.getString("acceptedAllPolicies")) {
                case "yes":
                    this.acceptedAllPolicies = POLICY_STATE.YES;
                    break;
                case "no":
                    this.acceptedAllPolicies = POLICY_STATE.NO;
                    break;
                default:
                    this.acceptedAllPolicies = POLICY_STATE.UNKNOWN;
                    break;
            }
            this.acceptedAllPoliciesRefreshed = getJsonDate(json, "acceptedAllPoliciesRefreshed");
            // "unknownrequiresauthtoken", as toJSON writes it, and any unlisted string both land
            // in the default case.
            switch (json.getString("subscriptionState")) {
                case "active":
                    this.subscriptionState = SUBSCRIPTION_STATE.ACTIVE;
                    break;
                case "inactive":
                    this.subscriptionState = SUBSCRIPTION_STATE.INACTIVE;
                    break;
                case "previouslyactive":
                    this.subscriptionState = SUBSCRIPTION_STATE.PREVIOUSLY_ACTIVE;
                    break;
                default:
                    this.subscriptionState = SUBSCRIPTION_STATE.UNKNOWN_REQUIRES_AUTH_TOKEN;
                    break;
            }
            this.subscriptionStateRefreshed = getJsonDate(json, "subscriptionStateRefreshed");
            this.scAuthAccessToken = json.getString("scAuthAccessToken");
        } catch (JSONException e) {
            // The rethrow ends construction, so the compiler still sees every final field assigned
            // on the normal path.
            throw sneakyThrow(e);
        }
    }

    /**
     * Converts a stored millisecond count to a Date, e.g. 0 gives the Unix epoch; a lookup
     * JSONException escapes unchecked.
     */
    private Date getJsonDate(JSONObject json, String key) {
        try {
            return new Date(json.getLong(key));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Stores the date as milliseconds since the epoch, the form getJsonDate reads back.
     */
    private void setJsonDate(JSONObject json, String key, Date value) {
        try {
            json.put(key, value.getTime());
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a new JSONObject with the same keys the JSON constructor reads.
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("scAuthToken", this.scAuthToken);
            setJsonDate(json, "scAuthTokenExpires", this.scAuthTokenExpires);
            setJsonDate(json, "scAuthTokenRefreshed", this.scAuthTokenRefreshed);
            json.put("scServicesTicket", this.scServicesTicket);
            setJsonDate(json, "scServicesTicketExpires", this.scServicesTicketExpires);
            setJsonDate(json, "scServicesTicketRefreshed", this.scServicesTicketRefreshed);
            json.put("mobileToken", this.mobileToken);
            setJsonDate(json, "mobileTokenRefreshed", this.mobileTokenRefreshed);
            json.put("email", this.email);
            json.put("rockstarId", this.rockstarId);
            json.put("rememberedMachineToken", this.rememberedMachineToken);
            json.put("fingerprint", this.fingerprint);
            // Each enum constant has a case, so a non-null state always writes its key.
            switch (this.acceptedAllPolicies) {
                case YES:
                    json.put("acceptedAllPolicies", "yes");
                    break;
                case NO:
                    json.put("acceptedAllPolicies", "no");
                    break;
                case UNKNOWN:
                    json.put("acceptedAllPolicies", "unknown");
                    break;
            }
            setJsonDate(json, "acceptedAllPoliciesRefreshed", this.acceptedAllPoliciesRefreshed);
            switch (this.subscriptionState) {
                case ACTIVE:
                    json.put("subscriptionState", "active");
                    break;
                case INACTIVE:
                    json.put("subscriptionState", "inactive");
                    break;
                case PREVIOUSLY_ACTIVE:
                    json.put("subscriptionState", "previouslyactive");
                    break;
                case UNKNOWN_REQUIRES_AUTH_TOKEN:
                    json.put("subscriptionState", "unknownrequiresauthtoken");
                    break;
            }
            setJsonDate(json, "subscriptionStateRefreshed", this.subscriptionStateRefreshed);
            json.put("scAuthAccessToken", scAuthAccessToken);
            return json;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
