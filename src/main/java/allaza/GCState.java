/*
 * Keeps app and account state in two string key-value stores, a shared one and a private one,
 * behind static getters and setters that turn flags, counters, volumes and dates into text and
 * back. setup(Context) has to run first: it creates both stores and loads or makes the device
 * identifier, and every other accessor dereferences those stores. Most keys are prefixed with
 * keyPrefix. The config, the user game ticket, the user and the tool overrides are stored as JSON
 * text through the nested types' JSON constructors and toJSON methods. The first three are cached
 * in static fields after the first successful read and replaced by each successful set, and
 * hasSession requires a matching session ID in each store.
 */
package allaza;

import android.content.Context;

import java.util.Date;

import org.json.JSONObject;

import allaza.preferences.GCPrivatePreferences;
import allaza.preferences.GCSharedPreferences;
import allaza.utilities.DeviceID;
import allaza.utilities.HttpAPI;

public class GCState {

    /**
     * Prepended to almost every storage key, so changing it switches to a separate set of values,
     * and values written under an earlier prefix stay stored but are no longer seen. The
     * environment, device-id and tool-override keys, and the raw get/set, ignore it.
     */
    public static String keyPrefix = "";

    /**
     * Both stores are null until setup runs, so calling any accessor before setup throws
     * NullPointerException. setup also treats a non-null sharedPreferences as its already-done
     * marker.
     */
    private static GCSharedPreferences sharedPreferences;
    private static GCPrivatePreferences privatePreferences;

    /**
     * Filled in setup and replaced only by newDeviceID; getDeviceIdentifier returns it from memory
     * without touching storage.
     */
    private static String _deviceIdentifier;
    /**
     * In-memory copies of the last value read from or written to storage. Each matching setter
     * updates storage and cache together, so writing these keys through set() or the stores
     * directly leaves the caches stale.
     */
    private static GCState.GameTicket userGameTicketCache;
    private static RockstarUser userCache;
    private static GCState.Config mutableConfigCache;

    /**
     * Reads the private store with the key exactly as given, with no keyPrefix, so the caller
     * supplies the full key.
     */
    public static String get(String key, String defaultValue) {
        return privatePreferences.getValueForKey(key, defaultValue);
    }

    public static void set(String key, String value) {
        privatePreferences.setValueForKey(key, value);
    }

    /**
     * Flags in this style store "1" for true and the empty string for false; any other text,
     * including the "" default for a missing key, reads as false.
     */
    public static boolean getIsFirstLaunchedTracked() {
        return sharedPreferences.getValueForKey(keyPrefix + "firstlaunch", "").equals("1");
    }
    public static void setIsFirstLaunchedTracked(boolean isFirstLaunched) {
        sharedPreferences.setValueForKey(keyPrefix + "firstlaunch", (isFirstLaunched ? "1" : ""));
    }

    /**
     * Dates are stored as the decimal epoch-millisecond string from getTime; a Date of 1500 ms is
     * stored as "1500" and read back as an equal Date. A missing key yields null, while
     * non-numeric text makes Long.parseLong throw NumberFormatException.
     */
    public static Date getLastPopup() {
        String stringData = sharedPreferences.getValueForKey(keyPrefix + "lastpopup", null);
        if (stringData != null) {
            return new Date(Long.parseLong(stringData));
        } else {
            return null;
        }
    }
    /**
     * A null date is handed to the store as a null value rather than formatted.
     */
    public static void setLastPopup(Date d) {
        sharedPreferences.setValueForKey(keyPrefix + "lastpopup", (d == null ? null : Long.toString(d.getTime())));
    }
    public static String getLastOpenedGame() {
        return sharedPreferences.getValueForKey(keyPrefix + "lastopenedgame", "");
    }
    public static void setLastOpenedGame(String value) {
        sharedPreferences.setValueForKey(keyPrefix + "lastopenedgame", value);
    }
    /**
     * Besides its own flag, this also forces isTimedTrialExpired to report false.
     */
    public static boolean isCheatModeEnabled() {
        return sharedPreferences.getValueForKey(keyPrefix + "cheatmode", "").equals("1");
    }
    public static void setCheatMode(Boolean isCheatModeEnabled) {
        sharedPreferences.setValueForKey(keyPrefix + "cheatmode", (isCheatModeEnabled ? "1" : ""));
    }
    public static boolean isForceDevMode() {
        return sharedPreferences.getValueForKey(keyPrefix + "forcedevmode", "").equals("1");
    }
    public static void setForceDevMode(Boolean isForceDevModeEnabled) {
        sharedPreferences.setValueForKey(keyPrefix + "forcedevmode", (isForceDevModeEnabled ? "1" : ""));
    }
    public static boolean isScreenshotMode() {
        return sharedPreferences.getValueForKey(keyPrefix + "screenshotmode", "").equals("1");
    }
    public static void setScreenshotMode(Boolean enable) {
        sharedPreferences.setValueForKey(keyPrefix + "screenshotmode", (enable ? "1" : ""));
    }
    /**
     * Written without keyPrefix, so one environment value is seen under every prefix.
     */
    public static String getEnvironment() {
        return sharedPreferences.getValueForKey("gameclub.environment", "");
    }
    public static void setEnvironment(String value) {
        sharedPreferences.setValueForKey("gameclub.environment", value);
    }
    public static boolean getHasSeenWelcomeMessage() {
        return sharedPreferences.getValueForKey(keyPrefix + "seenwelcomemessage", "").equals("1");
    }
    /**
     * Unlike the other "1" flags, false is written as "0"; the getter still only tests for "1", so
     * both "0" and a missing value read as false.
     */
    public static void setHasSeenWelcomeMessage(boolean hasSeenWelcomeMessage) {
        sharedPreferences.setValueForKey(keyPrefix + "seenwelcomemessage", (hasSeenWelcomeMessage ? "1" : "0"));
    }
    public static void setPlans(String plans) {
        sharedPreferences.setValueForKey(keyPrefix + "plans", plans);
    }
    public static String getPlans() {
        return sharedPreferences.getValueForKey(keyPrefix + "plans", "");
    }
    public static void setExperiments(String experiments) {
        sharedPreferences.setValueForKey(keyPrefix + "experiments", experiments);
    }
    public static String getExperiments() {
        return sharedPreferences.getValueForKey(keyPrefix + "experiments", "");
    }
    public static void setExperimentsOverride(String experiments) {
        sharedPreferences.setValueForKey(keyPrefix + "experimentsoverride", experiments);
    }
    public static String getExperimentsOverride() {
        return sharedPreferences.getValueForKey(keyPrefix + "experimentsoverride", "");
    }
    /**
     * Stored in the private store as a decimal string with "0" as the default for a missing key;
     * the null check applies only if the store returns null despite that default. Text that is not
     * an integer makes parseInt throw.
     */
    public static int getTimedTrialDuration() {
        String durationString = privatePreferences.getValueForKey(keyPrefix + "timedTrialDuration", "0");
        if (durationString == null) {
            return 0; //todo: manage potential errors in a better way
        }
        return Integer.parseInt(durationString);
    }
    public static void setTimedTrialDuration(int duration) {
        privatePreferences.setValueForKey(keyPrefix + "timedTrialDuration", Integer.toString(duration));
    }
    /**
     * Cheat mode overrides whatever is stored and reports not expired. Boolean.parseBoolean treats
     * only "true" in any case as true, so missing or other text also reads as false.
     */
    public static boolean isTimedTrialExpired() {
        String timedTrialExpired = privatePreferences.getValueForKey(keyPrefix + "timedTrialExpired", "false");
        if ((timedTrialExpired == null) || isCheatModeEnabled())
            return false; //todo: manage potential errors in a better way
        return Boolean.parseBoolean(timedTrialExpired);
    }
    public static void setTimedTrialExpired(boolean isTimedTrialExpired) {
        privatePreferences.setValueForKey(keyPrefix + "timedTrialExpired", isTimedTrialExpired ? "true" : "false");
    }
    /**
     * The access token and its session ID live in the private store, while the shared session
     * token and ID live in the shared store; hasSession needs all four and compares the two IDs.
     */
    public static void setAccessToken(String accessToken) {
        privatePreferences.setValueForKey(keyPrefix + "accesstoken", accessToken);
    }
    public static String getAccessToken() {
        return privatePreferences.getValueForKey(keyPrefix + "accesstoken", "");
    }
    public static void setAccessTokenSessionID(String sessionID) {
        privatePreferences.setValueForKey(keyPrefix + "accesstokensessionid", sessionID);
    }
    public static String getAccessTokenSessionID() {
        return privatePreferences.getValueForKey(keyPrefix + "accesstokensessionid", "");
    }
    public static void setSharedSessionToken(String sessionToken) {
        sharedPreferences.setValueForKey(keyPrefix + "sharedsessiontoken", sessionToken);
    }
    public static String getSharedSessionToken() {
        return sharedPreferences.getValueForKey(keyPrefix + "sharedsessiontoken", "");
    }
    public static void setSharedSessionID(String sessionID) {
        sharedPreferences.setValueForKey(keyPrefix + "sharedsessionid", sessionID);
    }
    public static String getSharedSessionID() {
        return sharedPreferences.getValueForKey(keyPrefix + "sharedsessionid", "");
    }
    /**
     * These flags use "true" and the empty string, and the getter compares exactly with "true", so
     * case matters here, unlike isTimedTrialExpired.
     */
    public static void setHadTrial(boolean value) {
        sharedPreferences.setValueForKey(keyPrefix + "hadtrial", value ? "true" : "");
    }
    public static boolean getHadTrial() {
        return sharedPreferences.getValueForKey(keyPrefix + "hadtrial", "").equals("true");
    }
    public static void setHadPaidSubscription(boolean value) {
        sharedPreferences.setValueForKey(keyPrefix + "hadpaidsubscription", value ? "true" : "");
    }
    public static boolean getHadPaidSubscription() {
        return sharedPreferences.getValueForKey(keyPrefix + "hadpaidsubscription", "").equals("true");
    }
    public static void setMemberType(String memberType) {
        sharedPreferences.setValueForKey(keyPrefix + "membertype", memberType);
    }
    public static String getMemberType() {
        return sharedPreferences.getValueForKey(keyPrefix + "membertype", "");
    }
    /**
     * Full membership means the stored member type is exactly "1"; an unset member type reads as
     * "" and so is not full.
     */
    public static boolean isFullMember() {
        return getMemberType().equals("1");
    }
    public static void setHasEmail(boolean hasEmail) {
        sharedPreferences.setValueForKey(keyPrefix + "hasemail", hasEmail ? "true" : "");
    }
    public static boolean getHasEmail() {
        return sharedPreferences.getValueForKey(keyPrefix + "hasemail", "").equals("true");
    }
    public static void setProfileName(String profileName) {
        sharedPreferences.setValueForKey(keyPrefix + "profilename", profileName);
    }
    public static String getProfileName() {
        return sharedPreferences.getValueForKey(keyPrefix + "profilename", "");
    }
    public static void setUserID(String value) {
        sharedPreferences.setValueForKey(keyPrefix + "userid", value);
    }
    public static String getUserID() {
        return sharedPreferences.getValueForKey(keyPrefix + "userid", "");
    }
    public static void setAppInitialized(boolean value) {
        privatePreferences.setValueForKey(keyPrefix + "appinitialized", value ? "true" : "");
    }
    /**
     * Returns a Boolean boxed from a primitive comparison, so it is never null.
     */
    public static Boolean getAppInitialized() {
        return privatePreferences.getValueForKey(keyPrefix + "appinitialized", "").equals("true");
    }
    public static void setAcceptedLaunchTerms(boolean value) {
        privatePreferences.setValueForKey(keyPrefix + "acceptedlaunchterms", value ? "true" : "");
    }
    public static Boolean getAcceptedLaunchTerms() {
        return privatePreferences.getValueForKey(keyPrefix + "acceptedlaunchterms", "").equals("true");
    }
    public static void setIsTrialActive(boolean value) {
        privatePreferences.setValueForKey(keyPrefix + "trialactive", value ? "true" : "");
    }
    public static Boolean isTrialActive() {
        return privatePreferences.getValueForKey(keyPrefix + "trialactive", "").equals("true");
    }
    public static void setMinutesSpentLastMilestone(int minutesSpentLastMilestone) {
        sharedPreferences.setValueForKey(keyPrefix + "minutesspentlastmilestone", Integer.toString(minutesSpentLastMilestone));
    }
    /**
     * A missing key reads as 0 through the null default; stored text that is not a decimal int
     * makes parseInt throw.
     */
    public static int getMinutesSpentLastMilestone() {
        String valueString = sharedPreferences.getValueForKey(keyPrefix + "minutesspentlastmilestone", null);
        if (valueString == null)
            return 0;
        return Integer.parseInt(valueString);
    }
    public static void setMinutesSpentTotal(int minutesSpentTotal) {
        sharedPreferences.setValueForKey(keyPrefix + "minutesspenttotal", Integer.toString(minutesSpentTotal));
    }
    public static int getMinutesSpentTotal() {
        String valueString = sharedPreferences.getValueForKey(keyPrefix + "minutesspenttotal", null);
        if (valueString == null)
            return 0;
        return Integer.parseInt(valueString);
    }
    public static void setLastLimitedMode(Date lastLimitedMode) {
        sharedPreferences.setValueForKey(keyPrefix + "lastlimitedmode", (lastLimitedMode == null ? null : Long.toString(lastLimitedMode.getTime())));
    }
    public static Date getLastLimitedMode() {
        String stringData = sharedPreferences.getValueForKey(keyPrefix + "lastlimitedmode", null);
        if (stringData != null) {
            return new Date(Long.parseLong(stringData));
        } else {
            return null;
        }
    }
    public static void setTrialSecondsSpent(int trialSecondsSpent) {
        privatePreferences.setValueForKey(keyPrefix + "trialsecondspent", Integer.toString(trialSecondsSpent));
    }
    /**
     * Unlike the minute counters, this uses "0" as the default with no null check, so a missing
     * key reads as 0 only if the store returns that default.
     */
    public static int trialSecondsSpent() {
        return Integer.parseInt(privatePreferences.getValueForKey(keyPrefix + "trialsecondspent", "0"));
    }
    public static boolean isTimedGatesUserInfoNotificationClosed() {
        String notificationClosed = privatePreferences.getValueForKey(keyPrefix + "timedgateuserinfonotificationclosed", "false");
        if (notificationClosed == null) {
            return false; //todo: manage potential errors in a better way
        }
        return Boolean.parseBoolean(notificationClosed);
    }
    public static void setTimedGatesUserInfoNotificationClosed(boolean isClosed) {
        privatePreferences.setValueForKey(keyPrefix + "timedgateuserinfonotificationclosed", isClosed ? "true" : "false");
    }
    /**
     * Loads the config lazily: the stored JSON is parsed on the first call, and a missing, empty
     * or unparseable value falls back to built-in defaults. The fallback is cached but not written
     * to storage, so it is saved only by setConf; later calls return the cached object without
     * rereading the store.
     */
    public static GCState.Config conf() {
        if (mutableConfigCache == null) {
            String jsonStr = privatePreferences.getValueForKey(keyPrefix + "mutableconfig", "");
            if (jsonStr != null && jsonStr != "") {
                try {
                    mutableConfigCache = new GCState.Config(new JSONObject(jsonStr));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            if (mutableConfigCache == null) {
                // The default gates section takes its config from GCConfig.C.gatesconfig; every
                // section gets an empty version and events start enabled.
                mutableConfigCache = new GCState.Config(new GCState.ConfigExperiments(""), new GCState.ConfigGates("", GCConfig.C.gatesconfig), new GCState.ConfigGameChallenges(""), new GCState.ConfigScorelists(""), new GCState.ConfigEvents("", true));
            }
        }
        return mutableConfigCache;
    }
    /**
     * Serializes before touching storage or cache, so if toJSON throws, or value is null, the
     * method returns with both the stored config and the cache unchanged. On success the stored
     * JSON and the cache describe the same object.
     */
    public static void setConf(GCState.Config value) {
        String jsonStr;
        try {
            jsonStr = value.toJSON().toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        privatePreferences.setValueForKey(keyPrefix + "mutableconfig", jsonStr);
        mutableConfigCache = value;
    }
    /**
     * Stored under its own key, separate from the gates section that conf() returns; nothing here
     * keeps the two in step.
     */
    public static String getGatesConfigJSON() {
        return privatePreferences.getValueForKey(keyPrefix + "gatesconfigjson", "");
    }
    public static void setGatesConfigJSON(String value) {
        privatePreferences.setValueForKey(keyPrefix + "gatesconfigjson", value);
    }
    public static boolean getForceOnboarding() {
        return sharedPreferences.getValueForKey(keyPrefix + "forceonboardingflow", "").equals("1");
    }
    public static void setForceOnboarding(Boolean forceOnboarding) {
        sharedPreferences.setValueForKey(keyPrefix + "forceonboardingflow", (forceOnboarding ? "1" : ""));
    }
    /**
     * Returns null when nothing valid is stored. The cache is filled only by a successful parse,
     * so while the stored value is empty or bad each call rereads and reparses the store.
     */
    public static GCState.GameTicket userGameTicket() {

        if (userGameTicketCache == null) {
            String jsonStr = privatePreferences.getValueForKey(keyPrefix + "usergameticket", "");

            if (jsonStr != null && !jsonStr.equals("")) {
                try {
                    userGameTicketCache = new GCState.GameTicket(new JSONObject(jsonStr));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        return userGameTicketCache;
    }
    /**
     * Passing null stores the empty string and clears the cache, which userGameTicket then reports
     * as null. If serialization fails nothing is stored and the old cache stays.
     */
    public static void setUserGameTicket(GCState.GameTicket gameTicket) {
        String jsonStr;
        try {
            jsonStr = gameTicket == null ? "" : gameTicket.toJSON().toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        privatePreferences.setValueForKey(keyPrefix + "usergameticket", jsonStr);
        userGameTicketCache = gameTicket;
    }
    /**
     * With a null default, this returns null rather than an empty string when no metadata has been
     * saved.
     */
    public static String getSavedAdMetaData() {
        return privatePreferences.getValueForKey(keyPrefix + "lastad", null);
    }
    public static void setSavedAdMetaData(String jsonAdMetaData) {
        privatePreferences.setValueForKey(keyPrefix + "lastad", jsonAdMetaData);
    }
    /**
     * Same lazy pattern as userGameTicket but backed by the shared store: returns the cached user,
     * or else parses the stored JSON, yielding null when it is missing or fails to parse.
     */
    public static RockstarUser user() {
        if (userCache == null) {
            String jsonStr = sharedPreferences.getValueForKey(keyPrefix + "user", "");
            if (jsonStr != null && !jsonStr.equals("")) {
                try {
                    userCache = new RockstarUser(new JSONObject(jsonStr));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        return userCache;
    }
    public static void setUser(RockstarUser user) {
        String jsonStr;
        try {
            jsonStr = user == null ? "" : user.toJSON().toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        sharedPreferences.setValueForKey(keyPrefix + "user", jsonStr);
        userCache = user;
        // Runs after the cache is replaced, so a user() call made from the analytics update sees
        // the new user; a serialization failure returns earlier and skips this call.
        Rockstar.updateAnalyticsProperties();
    }
    public static void setTokenCount(int tokenCount) {
        sharedPreferences.setValueForKey(keyPrefix + "tokencount", Integer.toString(tokenCount));
    }
    /**
     * The "0" default covers a missing key; non-numeric stored text makes parseInt throw
     * NumberFormatException.
     */
    public static int getTokenCount() {
        return Integer.parseInt(sharedPreferences.getValueForKey(keyPrefix + "tokencount", "0"));
    }
    public static void setTokenSecondsLeft(int tokenSecondsLeft) {
        sharedPreferences.setValueForKey(keyPrefix + "tokensecondsleft", Integer.toString(tokenSecondsLeft));
    }
    public static int getTokenSecondsLeft() {
        return Integer.parseInt(sharedPreferences.getValueForKey(keyPrefix + "tokensecondsleft", "0"));
    }
    public static void setTokenState(String tokenState) {
        sharedPreferences.setValueForKey(keyPrefix + "tokenstate", tokenState);
    }
    public static String getTokenState() {
        return sharedPreferences.getValueForKey(keyPrefix + "tokenstate", "");
    }

    public static void setGameSoundFxVolume(float value) {
        privatePreferences.setValueForKey(keyPrefix + "gamesoundfxvolume", Float.toString(value));
    }
    /**
     * Volumes default to "1.0" when unset; Float.toString and Float.parseFloat round-trip the
     * exact float, so 0.5f is stored as "0.5" and read back as 0.5f.
     */
    public static float getGameSoundFxVolume() {
        return Float.parseFloat(privatePreferences.getValueForKey(keyPrefix + "gamesoundfxvolume", "1.0"));
    }
    public static void setGameMusicVolume(float value) {
        privatePreferences.setValueForKey(keyPrefix + "gamemusicvolume", Float.toString(value));
    }
    public static float getGameMusicVolume() {
        return Float.parseFloat(privatePreferences.getValueForKey(keyPrefix + "gamemusicvolume", "1.0"));
    }
    public static void setGamePausedURL(String value) {
        sharedPreferences.setValueForKey(keyPrefix + "gamepausedurl", value);
    }
    public static String getGamePausedURL() {
        return sharedPreferences.getValueForKey(keyPrefix + "gamepausedurl", "");
    }
    public static void setIsGameOwner(boolean isGameOwner) {
        privatePreferences.setValueForKey(keyPrefix + "gameowner", isGameOwner ? "true" : "");
    }
    public static Boolean isGameOwner() {
        return privatePreferences.getValueForKey(keyPrefix + "gameowner", "").equals("true");
    }

    /**
     * Must run before any other member. Once the shared store exists, repeat calls return at once,
     * so the Context from the first call is the one used. The device identifier comes from the
     * unprefixed key; if DeviceID.isValid rejects it, DeviceID.make creates a new one and it is
     * written back, so the same value is found on the next launch.
     */
    public static void setup(Context context) {
        if (sharedPreferences != null) {
            return;
        }
        sharedPreferences = new GCSharedPreferences(context);
        privatePreferences = new GCPrivatePreferences(context);
        _deviceIdentifier = sharedPreferences.getValueForKey("deviceid", "");
        if (!DeviceID.isValid(_deviceIdentifier)) {
            _deviceIdentifier = DeviceID.make();
            sharedPreferences.setValueForKey("deviceid", _deviceIdentifier);
        }
    }

    /**
     * A session exists only when the access token, the shared session token and both session IDs
     * are non-empty and the two IDs match. With an access-token session ID of "a" and a shared
     * session ID of "b", it returns false and also erases the private access token and its ID, so
     * later calls see them empty. An empty value with matching IDs returns false without erasing
     * anything.
     */
    public static boolean hasSession() {
        if (getAccessToken().equals("") ||
                getAccessTokenSessionID().equals("") ||
                getSharedSessionToken().equals("") ||
                getSharedSessionID().equals("") ||
                !getAccessTokenSessionID().equals(getSharedSessionID())
            ) {

            if (!getAccessTokenSessionID().equals(getSharedSessionID())) {
                setAccessToken("");
                setAccessTokenSessionID("");
            }

            return false;
        }

        return true;
    }

    public static String getDeviceIdentifier() {
        return _deviceIdentifier;
    }
    /**
     * Replaces the identifier in memory and under the unprefixed shared key, so later
     * getDeviceIdentifier calls and the next setup both get the new value.
     */
    public static String newDeviceID() {
        _deviceIdentifier = DeviceID.make();
        sharedPreferences.setValueForKey("deviceid", _deviceIdentifier);
        return _deviceIdentifier;
    }
    /**
     * Delegates to the shared store's clearContentProviders and leaves the in-memory caches
     * untouched.
     */
    public static void onAppInBackground() {
        sharedPreferences.clearContentProviders();
    }

    /**
     * Override settings kept as JSON under the unprefixed shared key that overrides() reads; each
     * enum value maps to one fixed lowercase string in both directions.
     */
    public static class ToolOverrides {
        public GCState.GET_SUBSCRIPTION_RESPONSE getSubscriptionResponse;
        public GCState.ACCEPTED_TERMS_RESPONSE acceptedTermsResponse;
        public boolean disableChecksForNewPurchases = false;

        public ToolOverrides(GCState.GET_SUBSCRIPTION_RESPONSE getSubscriptionResponse, GCState.ACCEPTED_TERMS_RESPONSE acceptedTermsResponse, boolean shouldDisableChecksForNewPurchases) {
            this.getSubscriptionResponse = getSubscriptionResponse;
            this.acceptedTermsResponse = acceptedTermsResponse;
            this.disableChecksForNewPurchases = shouldDisableChecksForNewPurchases;
        }

        /**
         * The disable flag is optional and stays false when absent, but both response keys are
         * required: getString throws for a missing key, and the exception is rethrown unchanged.
         * Unknown strings, including the "nooverride" that toJSON writes, map to NO_OVERRIDE.
         */
        public ToolOverrides(JSONObject json) {
            try {
                if (json.has("disableChecksForNewPurchases")) {
                    this.disableChecksForNewPurchases = json.getBoolean("disableChecksForNewPurchases");
                }

                String str = json.getString("getsubscriptionresponse");
                switch (str) {
                    case "active":
                        this.getSubscriptionResponse = GCState.GET_SUBSCRIPTION_RESPONSE.ACTIVE;
                        break;

                    case "inactive":
                        this.getSubscriptionResponse = GCState.GET_SUBSCRIPTION_RESPONSE.INACTIVE;
                        break;

                    case "previouslyactive":
                        this.getSubscriptionResponse = GCState.GET_SUBSCRIPTION_RESPONSE.PREVIOUSLY_ACTIVE;
                        break;

                    case "unknownrequiresauthtoken":
                        this.getSubscriptionResponse = GCState.GET_SUBSCRIPTION_RESPONSE.UNKNOWN_REQUIRES_AUTH_TOKEN;
                        break;

                    default:
                        this.getSubscriptionResponse = GCState.GET_SUBSCRIPTION_RESPONSE.NO_OVERRIDE;
                        break;
                }

                str = json.getString("acceptedtermsresponse");
                switch (str) {
                    case "allaccepted":
                        this.acceptedTermsResponse = GCState.ACCEPTED_TERMS_RESPONSE.ALL_ACCEPTED;
                        break;

                    case "updatedterms":
                        this.acceptedTermsResponse = GCState.ACCEPTED_TERMS_RESPONSE.UPDATED_TERMS;
                        break;

                    default:
                        this.acceptedTermsResponse = GCState.ACCEPTED_TERMS_RESPONSE.NO_OVERRIDE;
                        break;
                }
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }

        /**
         * Each enum value is written as the string the JSON constructor accepts, so a round trip
         * keeps it; NO_OVERRIDE matches no case and keeps the "nooverride" default. A null field
         * makes the switch throw NullPointerException, which is rethrown.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("disableChecksForNewPurchases", disableChecksForNewPurchases);

                String str = "nooverride";
                switch (getSubscriptionResponse) {
                    case ACTIVE:
                        str = "active";
                        break;

                    case INACTIVE:
                        str = "inactive";
                        break;

                    case PREVIOUSLY_ACTIVE:
                        str = "previouslyactive";
                        break;

                    case UNKNOWN_REQUIRES_AUTH_TOKEN:
                        str = "unknownrequiresauthtoken";
                        break;
                }

                json.put("getsubscriptionresponse", str);

                str = "nooverride";
                switch (acceptedTermsResponse) {
                    case ALL_ACCEPTED:
                        str = "allaccepted";
                        break;

                    case UPDATED_TERMS:
                        str = "updatedterms";
                        break;
                }

                json.put("acceptedtermsresponse", str);

                return json;
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }
    }

    public static enum GET_SUBSCRIPTION_RESPONSE {
        NO_OVERRIDE,
        ACTIVE,
        INACTIVE,
        PREVIOUSLY_ACTIVE,
        UNKNOWN_REQUIRES_AUTH_TOKEN
    }

    public static enum ACCEPTED_TERMS_RESPONSE {
        NO_OVERRIDE,
        ALL_ACCEPTED,
        UPDATED_TERMS
    }

    /**
     * Reads and parses the stored overrides on every call, with no cache, returning null when none
     * are stored or parsing fails, including when a required key is missing.
     */
    public static GCState.ToolOverrides overrides() {
        String jsonStr = sharedPreferences.getValueForKey("tooloverrides", "");
        if (jsonStr != null && !jsonStr.equals("")) {
            try {
                return new GCState.ToolOverrides(new JSONObject(jsonStr));
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * A null argument or a serialization failure throws inside the try, is printed, and leaves the
     * stored overrides as they were.
     */
    public static void setOverrides(GCState.ToolOverrides overrides) {
        try {
            sharedPreferences.setValueForKey("tooloverrides", overrides.toJSON().toString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Holds the two ticket strings stored together under the private user game ticket key; the
     * JSON constructor requires both keys and rethrows when either is missing.
     */
    public static class GameTicket {

        public String basedOnServicesTicket;
        public String gameTicket;

        public GameTicket(String basedOnServicesTicket, String gameTicket) {
            this.basedOnServicesTicket = basedOnServicesTicket;
            this.gameTicket = gameTicket;
        }

        public GameTicket(JSONObject json) {
            try {
                this.basedOnServicesTicket = json.getString("basedOnServicesTicket");
                this.gameTicket = json.getString("gameTicket");
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }

        public JSONObject toJSON() {
            try {
                JSONObject json = new JSONObject();
                json.put("basedOnServicesTicket", this.basedOnServicesTicket);
                json.put("gameTicket", this.gameTicket);
                return json;
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }
    }

    public static class Config {
        public Config(GCState.ConfigExperiments experiments, GCState.ConfigGates gates, GCState.ConfigGameChallenges gameChallenges, GCState.ConfigScorelists scorelists, GCState.ConfigEvents events) {
            this.experiments = experiments;
            this.gates = gates;
            this.gameChallenges = gameChallenges;
            this.scorelists = scorelists;
            this.events = events;
        }

        /**
         * Each section is built from the object HttpAPI.getJSONObject returns for its key; if any
         * section constructor throws, the whole Config fails, and conf() then falls back to
         * defaults.
         */
        public Config(JSONObject json) {
            this.experiments = new ConfigExperiments(HttpAPI.getJSONObject(json, "experiments"));
            this.gates = new ConfigGates(HttpAPI.getJSONObject(json, "gates"));
            this.gameChallenges = new ConfigGameChallenges(HttpAPI.getJSONObject(json, "gamechallenges"));
            this.scorelists = new ConfigScorelists(HttpAPI.getJSONObject(json, "scorelists"));
            this.events = new ConfigEvents(HttpAPI.getJSONObject(json, "events"));
        }

        /**
         * Null sections are omitted rather than written as JSON null.
         */
        public JSONObject toJSON() {
            try {
                JSONObject json = new JSONObject();
                if (this.experiments != null) json.put("experiments", this.experiments.toJSON());
                if (this.gates != null) json.put("gates", this.gates.toJSON());
                if (this.gameChallenges != null)
                    json.put("gamechallenges", this.gameChallenges.toJSON());
                if (this.scorelists != null) json.put("scorelists", this.scorelists.toJSON());
                if (this.events != null) json.put("events", this.events.toJSON());
                return json;
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }

        public final GCState.ConfigExperiments experiments;
        public final GCState.ConfigGates gates;
        public final GCState.ConfigGameChallenges gameChallenges;
        public final GCState.ConfigScorelists scorelists;
        public final GCState.ConfigEvents events;
    }

    /**
     * Holds only a version string, read from and written to the "version" key; the JSON
     * constructor rethrows when that key is missing.
     */
    public static class ConfigExperiments {
        public final String version;

        public ConfigExperiments(String version) {
            this.version = version;
        }

        public ConfigExperiments(JSONObject json) {
            try {
                this.version = json.getString("version");
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }

        public JSONObject toJSON() {
            try {
                JSONObject json = new JSONObject();
                json.put("version", this.version);
                return json;
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }
    }

    /**
     * Besides the version, carries a GCConfig.GatesConfig serialized under "config"; both keys are
     * required on read, and toJSON throws NullPointerException, rethrown, when config is null.
     */
    public static class ConfigGates {
        public final String version;
        public final GCConfig.GatesConfig config;

        public ConfigGates(String version, GCConfig.GatesConfig config) {
            this.version = version;
            this.config = config;
        }

        public ConfigGates(JSONObject json) {
            try {
                this.version = json.getString("version");
                this.config = new GCConfig.GatesConfig(json.getJSONObject("config"));
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }

        public JSONObject toJSON() {
            try {
                JSONObject json = new JSONObject();
                json.put("version", this.version);
                json.put("config", this.config.toJSON());
                return json;
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }
    }

    public static class ConfigGameChallenges {
        public final String version;

        public ConfigGameChallenges(String version) {
            this.version = version;
        }

        public ConfigGameChallenges(JSONObject json) {
            try {
                this.version = json.getString("version");
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }

        public JSONObject toJSON() {
            try {
                JSONObject json = new JSONObject();
                json.put("version", this.version);
                return json;
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }
    }

    public static class ConfigScorelists {
        public final String version;

        public ConfigScorelists(String version) {
            this.version = version;
        }

        public ConfigScorelists(JSONObject json) {
            try {
                this.version = json.getString("version");
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }

        public JSONObject toJSON() {
            try {
                JSONObject json = new JSONObject();
                json.put("version", this.version);
                return json;
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }
    }

    /**
     * Adds an enabled flag to the version; getBoolean accepts a JSON boolean or the strings "true"
     * and "false", and anything else, or a missing key, makes the constructor throw.
     */
    public static class ConfigEvents {
        public final String version;
        public final boolean enabled;

        public ConfigEvents(String version, boolean enabled) {
            this.version = version;
            this.enabled = enabled;
        }

        public ConfigEvents(JSONObject json) {
            try {
                this.version = json.getString("version");
                this.enabled = json.getBoolean("enabled");
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }

        public JSONObject toJSON() {
            try {
                JSONObject json = new JSONObject();
                json.put("version", this.version);
                json.put("enabled", this.enabled);
                return json;
            } catch (Throwable exception) {
                throw sneakyThrow(exception);
            }
        }
    }

    // Rethrows the original exception unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is. The
        // RuntimeException return type never yields a value but lets callers write throw
        // sneakyThrow(e), so the compiler sees each catch block end there and final fields
        // assigned in the try still count as definitely assigned.
        throw (T) thrown;
    }

}
