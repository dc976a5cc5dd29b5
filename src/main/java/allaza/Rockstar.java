/*
 * Acts as the static entry point through which the game drives the SDK. Setup wires up persisted
 * state, configuration, crash reporting, analytics, audio, subscriptions and an activity lifecycle
 * listener, then starts a one-second timer. Each tick refreshes the player's game ticket, polls
 * remote configuration and refreshes the login session. On foreground ticks it also counts play
 * time toward milestones and, once a gate has been passed, spends trial seconds. Gates, logins,
 * notices and account deletion are screens launched through FlutterScreenHost on the activity last
 * recorded as current. All state lives in static fields, so most calls depend on setup having run,
 * and both the timer and the lifecycle callbacks change that state on the UI thread.
 */
package allaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.view.ContextThemeWrapper;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import allaza.eventlog.GCEventLog;
import allaza.integrations.GCFirebaseMessagingService;
import allaza.sdk.R;
import allaza.ui.BrowserScreen;
import allaza.ui.FlutterDeleteRockstarAccountScreen;
import allaza.ui.FlutterGateScreen;
import allaza.ui.FlutterNoticeScreen;
import allaza.ui.FlutterOtherGamesScreen;
import allaza.ui.FlutterScreenHost;
import allaza.ui.FlutterSocialClubLoginScreen;
import allaza.ui.TrialBanner;
import allaza.utilities.ApkInfoUtils;
import allaza.utilities.Connectivity;
import allaza.utilities.HttpAPI;
import allaza.utilities.Log;

public class Rockstar {
    /**
     * Callback carrying two values; startUserAuthentication passes a success flag and the
     * signed-in user, or false and null.
     */
    public interface ABCallback<A, B> {
        void callback(A a, B b);
    }

    public interface TCallback<T> {
        void callback(T result);
    }

    public interface GateCompletionCallback {
        void onCompleted(boolean hasPassedGate);
    }

    /**
     * Asset path handed to notice screens as their background; the "[orientation]" placeholder is
     * not filled in here.
     */
    public static String GfxBackground() {
        return "assets/images/bg.[orientation].png";
    }

    public static String GfxLogo() {
        return "assets/images/logo.png";
    }

    /**
     * Copied from GCState.isForceDevMode() during setup. When true, showGate offers a developer
     * choice dialog, and checkPlayerTicketChange does not start a trial for a signed-out player
     * who passed a gate.
     */
    static boolean developmentMode;

    private final static Log log = new Log("Main");
    private final static Log gameLog = new Log("Game");
    /**
     * Created in setup before any track call; events() returns null until then.
     */
    static GCEventLog events;

    /**
     * Set at the start of setup, so any later setup call logs and returns without initialising
     * again.
     */
    public static boolean configured = false;

    /**
     * Foreground seconds not yet folded into the persisted minutes total; timerOneSecond
     * increments it only on ticks with no SDK UI showing and the app not in the background.
     */
    private static int milestoneSeconds = 0;

    /**
     * Last screen name sent by setAnalyticsScreen, used to drop repeated screen_view events for
     * the same screen.
     */
    private static String currentScreenName;

    /**
     * Set by setup and then replaced by the lifecycle listener on each resume. Dialogs and screens
     * are all launched on it, so it can refer to an activity that has since been paused.
     */
    private static Activity currentActivity = null;

    private static GCSubscriptions subscriptions;

    private static Timer secondsTimer;

    private static LifecycleListener lifecycleListener = null;

    /**
     * True while the resumed activity is a FlutterScreenHost or BrowserScreen; pauseGameplay
     * returns it, and timerOneSecond stops counting play time while it holds.
     */
    private static boolean uiVisible = false;
    /**
     * True when the lifecycle listener's resumed-activity count is zero.
     */
    private static boolean appInBackground = false;

    /**
     * Written only by showGate's completion wrapper. While false, trial seconds are not spent and
     * a signed-out player is not moved into trial.
     */
    private static boolean hasPassedGate;

    /**
     * Resolved once in setup from the API key suffix or the stored environment name; its id also
     * becomes GCState.keyPrefix.
     */
    private static Environment environment;

    /**
     * Reports true when no title ticket exchange is possible or needed, meaning there is no title
     * services base or no signed-in user. It reports false only when the exchange itself fails. On
     * success the title ticket is stored together with the services ticket it came from, so
     * checkPlayerTicketChange can later tell whether it is still current.
     */
    public static void checkAuthTokenValidity(TCallback<Boolean> callback) {
        if (getEnvironment().rockstarTitleGameServicesBase == null) {
            callback.callback(true);
            return;
        }

        RockstarUser user = GCState.user();

        if (user == null) {
            if (callback != null) { callback.callback(true); }
            return;
        }

        SocialClubAPI.exchangeMobileLauncherTicketForTitleTicket(user, (ticket, rockstarId, email) -> {
            // The user may have been cleared while the request was in flight; the ticket is stored
            // only if someone is still signed in.
            if (GCState.user() != null && !user.scServicesTicket.isEmpty()) {
                GCState.setUserGameTicket(new GCState.GameTicket(user.scServicesTicket, ticket));
            }
            if (callback != null) { callback.callback(true); }
        }, e -> {
            if (callback != null) { callback.callback(false); }
        });
    }

    /**
     * The tag is parsed only to validate it. A malformed tag throws RuntimeException before
     * ownership is checked, and any identifier under the gate domain is accepted.
     */
    public static boolean checkGate(String tag) {
        new TagParser(tag, "gate");

        return ownsOrSubsOrTrialOrLegacy();
    }

    /**
     * Number of activity resumes minus pauses, kept by LifecycleListener; zero means the app is in
     * the background.
     */
    private static int activeActivities = 0;

    /**
     * Last ticket passed to gameTicketUpdated, so the game hears only about changes. It starts
     * null, so the first check always reports, even an empty string.
     */
    private static String gameTicketUpdatedLastSent = null;

    /**
     * Runs on every timer tick and after logout or invalidation. With a user, it starts an
     * asynchronous refresh when the stored game ticket is missing or came from an older services
     * ticket. It still reports the ticket it read before that refresh, so a refreshed ticket
     * reaches the game on a later tick. Without a user, the reported ticket is the empty string.
     */
    public static void checkPlayerTicketChange() {
        RockstarUser user = GCState.user();
        String newGameTicket = "";
        if (user != null) {
            // Without a launcher services base, nothing is reported at all, not even an empty
            // ticket.
            if (environment.allaZaLauncherGameServicesBase == null) { return; }

            GCState.GameTicket userGameTicket = GCState.userGameTicket();
            if (userGameTicket == null || !userGameTicket.basedOnServicesTicket.equals(user.scServicesTicket)) {
                refreshUserGameTicket(user);
            }

            if (userGameTicket != null && userGameTicket.gameTicket != null) {
                newGameTicket = userGameTicket.gameTicket;
            }
        } else {
            GCState.setUserGameTicket(null);

            // A signed-out player who already passed a gate outside development mode is put into
            // trial, and timerOneSecond then starts spending trial seconds.
            if (!inTrial() && hasPassedGate && !isDevelopmentMode()) {
                GCState.setIsTrialActive(true);
            }
        }

        if (!Objects.equals(gameTicketUpdatedLastSent, newGameTicket)) {
            gameTicketUpdatedLastSent = newGameTicket;
            gameTicketUpdated.onGameTicketChange(newGameTicket);
        }
    }

    /**
     * Start of the last exchange attempt. It is cleared on success or when no title base exists,
     * so only a pending or failed exchange holds back the next attempt.
     */
    private static Date lastRefreshGameTicket;
    private static void refreshUserGameTicket(RockstarUser user) {
        Date now = new Date();
        // 5 * 60 * 1000 is 300000 ms. A call at second 0 records the stamp, and every call before
        // second 300 returns here while that exchange is pending or after it failed.
        if (lastRefreshGameTicket != null && (now.getTime() - lastRefreshGameTicket.getTime()) < (5 * 60 * 1000)) {
            return;
        }

        lastRefreshGameTicket = now;

        if (getEnvironment().rockstarTitleGameServicesBase == null) {
            lastRefreshGameTicket = null;
            return;
        }

        SocialClubAPI.exchangeMobileLauncherTicketForTitleTicket(user, (ticket, rockstarId, email) -> {
            lastRefreshGameTicket = null;
            if (GCState.user() == null) { return; }
            if (user.scServicesTicket.isEmpty()) { return; }
            GCState.setUserGameTicket(new GCState.GameTicket(user.scServicesTicket, ticket));

            // Note that we don't notify callbacks here; we wait until they check again
        }, e -> {
            // A failed exchange signs the player out. That clears the stored game ticket and
            // reports an empty ticket to the game.
            invalidateUser();
            log.error("error exchanging ticket (" + e.code + "): " + e);
        });
    }

    /**
     * Earliest time the next remote config check may start; null until the first check.
     */
    private static Date nextConfigCheck = null;
    private static void configCheck() {
        Date now = new Date();
        if (nextConfigCheck != null && nextConfigCheck.after(now)) {
            return;
        }

        // The next check is pushed 5 seconds out before the request is sent, so the one-second
        // timer cannot start duplicate requests while this one is in flight. The response then
        // moves it to 2 hours on success or 1 minute on error.
        nextConfigCheck = new Date();
        nextConfigCheck.setTime(new Date().getTime() + 5 * 1000);

        GCState.Config oldConfig = GCState.conf();
        // Each section's current version is sent. Any section the response leaves null is kept
        // from the old config through qq, so a partial response replaces only the sections it
        // contains.
        AllaZaAPI.configCheck(oldConfig.experiments.version, oldConfig.gates.version, oldConfig.gameChallenges.version, oldConfig.scorelists.version, oldConfig.events.version, response -> {
            GCState.setConf(new GCState.Config(
                    qq(response.experiments, oldConfig.experiments),
                    qq(response.gates, oldConfig.gates),
                    qq(response.gamechallenges, oldConfig.gameChallenges),
                    qq(response.scorelists, oldConfig.scorelists),
                    qq(response.events, oldConfig.events)
            ));

            nextConfigCheck = new Date();
            nextConfigCheck.setTime(new Date().getTime() + 2 * 60 * 60 * 1000);
        }, error -> {
            log.error("Error checking config: " + error.code + ": " + error.message);

            nextConfigCheck = new Date();
            nextConfigCheck.setTime(new Date().getTime() + 1 * 60 * 1000);
        });
    }

    /**
     * Every event gets the trial play time and a threshold bucket added. A null bundle is replaced
     * with an empty one, and the event is still logged locally before Firebase Analytics exists.
     */
    public static void event(String eventName, Bundle itemsBundle) {
        if (itemsBundle == null) {
            itemsBundle= new Bundle();
        }

        int secondsSpent = GCState.trialSecondsSpent();
        itemsBundle.putString("trial_time_played", Integer.toString(secondsSpent));
        // The fraction is clamped to 0..1 before bucketing. With timedGateSeconds 600 and 200
        // seconds spent it is about 0.33, giving threshold "25"; at 600 or more it gives "100". A
        // gate length of 0 yields either a value clamped to 1.0 or NaN, and both fail every <
        // test, so they also land in "100".
        double percentage = Math.min(1.0, Math.max(0.0, secondsSpent / (double) GCState.conf().gates.config.timedGateSeconds));
        if(percentage < 0.25) {
            itemsBundle.putString("trial_time_threshold", "0");
        } else if(percentage < 0.5) {
            itemsBundle.putString("trial_time_threshold", "25");
        } else if(percentage < 0.75) {
            itemsBundle.putString("trial_time_threshold", "50");
        } else if(percentage < 1.0) {
            itemsBundle.putString("trial_time_threshold", "75");
        } else {
            itemsBundle.putString("trial_time_threshold", "100");
        }

        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, itemsBundle);
        }
        log.info("Event(" + eventName + "): " + itemsBundle.toString());
    }

    public static GCEventLog events() {
        return events;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static String getExperiment(String group, String key) {
        return GCExperiments.get(group, key);
    }

    private static GCAudioLogic audioLogic;

    /**
     * Builds the shared property map for launch events; App Size stays -1 when the package lookup
     * throws NameNotFoundException.
     */
    static Map<String, Object> getLaunchEventArguments(Context context) {
        long appSizeMB = -1;
        try {
            appSizeMB = ApkInfoUtils.getAppSizeInMB(context);
        } catch (PackageManager.NameNotFoundException ex) {
        }

        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("Build Type", GCConfig.C.general.mode);
        eventProperties.put("Internet", Connectivity.getInternetString(context));
        eventProperties.put("App Size", Long.toString(appSizeMB));
        eventProperties.put("Is Full Member", GCState.isFullMember());

        eventProperties.put("SDK Version", getSdkVersion());
        eventProperties.put("App Version", ApkInfoUtils.getAppVersion(context));

        return eventProperties;
    }

    public static float getMusicVolume() {
        return audioLogic.getMusicVolume();
    }

    public static String getSdkVersion() {
        return SdkInfo.code + "";
    }

    public static float getSoundFxVolume() {
        return audioLogic.getSoundFxVolume();
    }

    public static GCSubscriptions getSubscriptions() {
        return subscriptions;
    }

    /**
     * Trial counts only while the trial flag is set and the player does not own the game, so
     * ownership ends the trial even if the flag stays set.
     */
    public static boolean inTrial() {
        return GCState.isTrialActive() && !GCState.isGameOwner();
    }

    /**
     * Clearing the user and at once re-running the ticket check reports an empty ticket to the
     * game. When a gate was already passed, it can also start the trial.
     */
    public static void invalidateUser() {
        GCState.setUser(null);

        checkPlayerTicketChange();
    }

    public static boolean isDevelopmentMode() {
        return developmentMode;
    }

    /**
     * Each data entry becomes a breadcrumb data field; a null map adds a breadcrumb with only its
     * category and message.
     */
    public static void logBreadcrumb(String category, String message, Map<String, Object> data) {
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setType("game");
        breadcrumb.setCategory(category);
        breadcrumb.setLevel(SentryLevel.INFO);
        breadcrumb.setMessage(message);

        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                breadcrumb.setData(entry.getKey(), entry.getValue());
            }
        }

        Sentry.addBreadcrumb(breadcrumb);
    }

    public static void logDebug(String message) {
        gameLog.debug(message);
    }

    /**
     * Unlike the other game log methods, this bypasses the game log and sends the message to
     * Sentry as a Throwable whose stack trace points here.
     */
    public static void logError(String message) {
        Sentry.captureException((new Throwable(message)).fillInStackTrace());
    }

    /**
     * The game's stack text becomes the message of a new Exception, so it travels with the error
     * entry as text rather than as a parsed trace.
     */
    public static void logError(String message, String stack) {
        gameLog.error(message, new Exception(stack));
    }

    public static void logInfo(String message) {
        gameLog.info(message);
    }

    /**
     * The identifier after "socialclub." selects the login screen mode, and each screen closes
     * itself before the callback runs. For "gameload" with a user already signed in, the callback
     * runs at once with no UI. Any other identifier throws.
     */
    public static void login(String tag, Callback callback) {
        TagParser tagParser = new TagParser(tag, "socialclub");

        switch (tagParser.identifier) {
            case "signin":
                FlutterScreenHost.launch(getActivity(), new FlutterSocialClubLoginScreen(FlutterSocialClubLoginScreen.Mode.ScAuthDirectSignin, (closeableScreenHost) -> {
                    closeableScreenHost.close(true);
                    callback.callback();
                }), FlutterScreenHost.Orientation.INDIFFERENT);
                break;

            case "signup":
                FlutterScreenHost.launch(getActivity(), new FlutterSocialClubLoginScreen(FlutterSocialClubLoginScreen.Mode.ScAuthDirectSignup, (closeableScreenHost) -> {
                    closeableScreenHost.close(true);
                    callback.callback();
                }), FlutterScreenHost.Orientation.INDIFFERENT);
                break;

            case "gameload":
                if (GCState.user() == null) {
                    FlutterScreenHost.launch(getActivity(), new FlutterSocialClubLoginScreen(FlutterSocialClubLoginScreen.Mode.LaunchOptions, (closeableScreenHost) -> {
                        closeableScreenHost.close(true);
                        callback.callback();
                    }), FlutterScreenHost.Orientation.INDIFFERENT);
                } else {
                    callback.callback();
                }
                break;

            default:
                throw new RuntimeException("Only {rockstar:socialclub.gameload}, {rockstar:socialclub.signin}, {rockstar:socialclub.signup} are valid tags in AllaZa");
        }
    }

    public static void logout() {
        logout(null);
    }

    /**
     * The dialog is built on the current activity's UI thread, so this can be called from any
     * thread. The callback gets true only after the user has been cleared and the empty ticket
     * reported.
     */
    public static void logout(TCallback<Boolean> callback) {
        Rockstar.getActivity().runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(Rockstar.getActivity());
            builder.setTitle(Lang.get("LOGOUT_CONFIRM_HEADING", "Logout?"));
            builder.setMessage(Lang.get("LOGOUT_CONFIRM_MESSAGE", "Are you sure you want to logout?"));
            builder.setPositiveButton(Lang.get("LOGOUT_CONFIRM_BUTTON_LOGOUT", "Logout"), (dialog, id) -> {
                GCState.setUser(null);
                checkPlayerTicketChange();
                if (callback != null) { callback.callback(true); }
            });
            builder.setNegativeButton(Lang.get("LOGOUT_CONFIRM_BUTTON_CANCEL", "Cancel"), (dialog, id) -> {
                if (callback != null) { callback.callback(false); }
            });

            AlertDialog dialog = builder.create();

            dialog.show();
        });
    }

    public static void openGooglePlayPage(Context context, String appPackageName){
        // The outer catch also covers the browser fallback, so any exception from either launch,
        // not only ActivityNotFoundException, ends there.
        try {
            try {
                //Attempt to redirect the user to the Google Play app
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Limiting the intent to the Play Store package makes startActivity throw
                // ActivityNotFoundException when that app is absent, which sends control to the
                // browser fallback.
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                //If the user does not have the Google Play app on their device,
                //send them to Google Play in their internet browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                context.startActivity(intent);
            }
        } catch (Exception exception) {
            //Neither could be opened; move the game to the background instead.
            Rockstar.getActivity().moveTaskToBack(true);
        }
    }

    /**
     * Passes when the player owns the game or the trial flag is set; no other condition is
     * checked.
     */
    private static boolean ownsOrSubsOrTrialOrLegacy() {
        return GCState.isGameOwner() || GCState.isTrialActive();
    }

    /**
     * Returns true while an SDK screen or browser is the resumed activity, telling the caller
     * gameplay should be held.
     */
    public static boolean pauseGameplay() {
        return  uiVisible;
    }

    /**
     * Returns the first argument unless it is null: qq(null, b) gives b, and qq(a, b) gives a.
     */
    public static <T> T qq(T val1, T val2) {
        if (val1 == null) { return val2; }
        return val1;
    }

    /**
     * Refreshes the login session once the auth token is old. While a refresh is outstanding or
     * has failed, it tries at most once a minute.
     */
    private static void refreshSessionIfNeeded() {
        RockstarUser user = GCState.user();
        if (user == null) { return; }

        Date now = new Date();
        TimeUnit unit = TimeUnit.DAYS;
        long differenceTime = now.getTime() - user.scAuthTokenRefreshed.getTime(); // where refreshed is of util.Date class
        // TimeUnit.convert truncates, so 47 hours converts to 1 day and returns early; a refresh
        // starts only once 48 hours have passed.
        long differenceDays = unit.convert(differenceTime , TimeUnit.MILLISECONDS);
        if (differenceDays <= 1) { return; } // only if more than a day went by

        // don't refresh too often
        if (lastRefresh != null && (now.getTime() - lastRefresh.getTime() <= 1000 * 60)) { return; }
        // lastRefresh is set before the request and cleared only on a non-null response. A null
        // response therefore makes later ticks wait 60 seconds before trying again.
        lastRefresh = now;

        SocialClubAPI.refreshUser(response -> {
            if (response != null) {
                lastRefresh = null;
            }
        });
    }
    /**
     * Start of the last session refresh attempt; null when none is pending.
     */
    private static Date lastRefresh = null;

    /**
     * Asks owners who are not in trial to rate the game, no more often than the stored next_review
     * time allows.
     */
    public static void requestReviewPotentially() {
        boolean canAskForReview = !inTrial() && GCState.isGameOwner();
        if (!canAskForReview) { return; }

        // next_review holds epoch milliseconds as a string. An empty value means the player was
        // never asked, and an unparsable value is logged and treated as due.
        String nextReviewTime = GCState.get("next_review", "");
        if (!nextReviewTime.equals("")) {
            try {
                Date nextReviewDate = new Date(Long.parseLong(nextReviewTime));
                if ((new Date()).getTime() < nextReviewDate.getTime()) {
                    return; // too soon
                }
            } catch (NumberFormatException e) {
                log.debug("could not parse next_review: '" + nextReviewTime + "'");
            }
        }

        final int days = 1;
        // The next ask is booked one day (86400000 ms) out before any dialog shows, so a No or an
        // ignored dialog still waits a day; the Yes handler overwrites this value.
        GCState.set("next_review", String.valueOf(new Date().getTime() +  days * 24 * 3600 * 1000L));

        // In development mode a placeholder alert replaces the real prompt, after the next ask has
        // already been booked.
        if (Rockstar.isDevelopmentMode()) {
            Rockstar.getActivity().runOnUiThread(Rockstar::showDebugAppReviewAlert);
            return;
        }

        Rockstar.getActivity().runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(Rockstar.getActivity());
            builder.setTitle(Lang.get("RATE_POPUP_TITLE", "Rate [game]?", "[game]", GCConfig.C.general.name));
            builder.setMessage(Lang.get("RATE_POPUP_MESSAGE", "Would you like to rate [game]?", "[game]", GCConfig.C.general.name));
            builder.setPositiveButton(Lang.get("RATE_POPUP_YES", "Yes"), (dialog, id) -> {
                // after a Yes, wait longer before asking again
                GCState.set("next_review", String.valueOf(new Date().getTime() + 711573504L));
                Context context = getActivity();
                openGooglePlayPage(context, context.getPackageName());
            });
            builder.setNegativeButton(Lang.get("RATE_POPUP_NO", "No"), (dialog, id) -> {});

            AlertDialog dialog = builder.create();

            dialog.show();
        });
    }

    private static void requireSubscription(Callback callback) {
    }

    private static void requireTermsAccepted(Callback callback) {
        TCallback<RockstarUser> logicAfterLogin = rockstarUser -> {
            BrowserScreen.launchAcceptTermsFlow(getActivity(), rockstarUser, () -> { }, (accepted) -> {
                if (!accepted) {
                    requireTermsAccepted(callback);
                    return;
                }

                RockstarUser user = GCState.user();
                if (user != null) {
                    SocialClubAPI.refresh(user, false, false, true, false, false, msg -> { },
                            (user1, gameTicket) -> GCState.setUser(user1),
                            (e) -> { });
                }

                callback.callback();
            });
        };

        RockstarUser rockstarUser = GCState.user();
        if (rockstarUser != null) {
            if (rockstarUser.acceptedAllPolicies == RockstarUser.POLICY_STATE.YES) {
                callback.callback();
            } else {
                checkAuthTokenValidity(isSuccess -> {
                    if (isSuccess) {
                        logicAfterLogin.callback(rockstarUser);
                        return;
                    }

                    startUserAuthentication((success, user) -> {
                        if (!success) {
                            return;
                        }
                        logicAfterLogin.callback(user);
                    });
                });
            }
        }
    }

    /**
     * Returns an empty string, not null, when nobody is signed in.
     */
    public static String rockstarUserID() {
        RockstarUser user = GCState.user();
        if (user != null) {
            return user.rockstarId;
        }
        return "";
    }

    /**
     * Consecutive calls with the same name send one screen_view. The event goes through event(),
     * so it also carries the trial fields.
     */
    public static void setAnalyticsScreen(String screenName) {
        if (screenName.equals(currentScreenName)) {
            return;
        }

        Bundle eventItems = new Bundle();
        eventItems.putString("screen_name", screenName);
        Rockstar.event("screen_view", eventItems);

        currentScreenName = screenName;
    }

    /**
     * For the two listed packages the call does nothing. Any other package passes its list with
     * false, whereas setup passes an empty list with true.
     */
    public static void setLocalePriority(Context context, String[] locales) {
        String appName = context.getPackageName();
        switch (appName) {
            // these games keep their own locale priority
            case "com.zenvolor.gtalcs":
            case "com.zenvolor.gtactw":
                break;
            default:
                Lang.setLocalePriority(context, locales, false);
        }
    }

    public static void setMusicVolume(float volume) {
        audioLogic.setMusicVolume(volume);
    }

    public static void setSoundFxVolume(float volume) {
        audioLogic.setSoundFxVolume(volume);
    }

    public static void setVolumeCallback(StateCallback stateCallback) {
        audioLogic.setStateCallback(stateCallback);
    }

    public interface StateCallback {
        void onStateChanged();
    }

    public interface GameTicketCallback {
        void onGameTicketChange(String ticket);
    }

    /**
     * Default no-op callbacks, so audio and ticket notifications do nothing until setup stores the
     * game's callbacks.
     */
    private static StateCallback stateUpdated = () -> {};
    private static GameTicketCallback gameTicketUpdated = (String s) -> {};

    protected static FirebaseAnalytics firebaseAnalytics;

    /**
     * Initialises the SDK once per process; a second call only logs. Order matters here: GCConfig
     * is read for the user agent and API key right after its setup, and the environment is
     * resolved before Sentry and updateAnalyticsProperties read its id. The game's callbacks are
     * stored before the timer starts, because its first tick, 100 ms later, can already report a
     * ticket change.
     */
    public static void setup(Activity activity, StateCallback stateUpdated, GameTicketCallback gameTicketUpdated) {
        if (configured) {
            Rockstar.log.info("You can only call Rockstar.setup() once in the lifetime of the game");
            return;
        }
        configured = true;
        currentActivity = activity;

        Log.init(activity.getApplicationContext());

        String versionName = ApkInfoUtils.getAppVersion(activity);
        Rockstar.log.info("Rockstar.setup(SDKVersion:" + Rockstar.getSdkVersion() + ", app version: " + versionName + ", app code: " + ApkInfoUtils.getAppVersionCode(activity) + ")");

        Context context = activity.getApplicationContext();

        Rockstar.log.info("GCState");
        GCState.setup(context);

        Rockstar.log.info("GCConfig");
        GCConfig.setup(context);

        HttpAPI.UserAgent = "Mozilla/5.0 (Linux; Android) " + GCConfig.C.general.urlScheme + "/" + versionName;

        // we allow to provide environments later, e.g. "apikey|dev"
        String values[] = GCConfig.C.general.apiKey.split("\\|");
        // For "key|dev" the split gives two parts and "dev" is loaded. A key with no "|" or with
        // several falls back to the stored environment. The full string, suffix included, is still
        // what gets passed as the API key.
        String environmentToLoad = values.length == 2 ? values[1] : GCState.getEnvironment();
        String apiKey = GCConfig.C.general.apiKey;
        String env = (environment = Environment.getEnv(environmentToLoad, apiKey)).id;
        GCState.keyPrefix = env;
        developmentMode = GCState.isForceDevMode();

        // With gates disabled in the config, the player is recorded as owner, so every gate passes
        // and inTrial stays false.
        if (GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.disabled) {
            GCState.setIsGameOwner(true);
        }

        SentryAndroid.init(activity, options -> {
            options.setDsn("https://SENTRY_PUBLIC_KEY@sentry.studio.example/SENTRY_PROJECT_ID");
            options.setAnrReportInDebug(true); // send ANR events from debug to Sentry
            options.setAnrEnabled(true);
            options.setEnableUserInteractionTracing(true);
            options.setAttachScreenshot(false);
            options.setAttachViewHierarchy(false);
            options.setEnvironment(environment.id + (environment.id != "" ? " - " : "") + GCConfig.C.general.name);
            options.setSampleRate(environment.sentrySampleRate);
            options.setProfilesSampleRate(0.05);
            options.setTracesSampleRate(0.05);
        });

        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        updateAnalyticsProperties();
        TrialBanner.setHostActivity(activity);

        Rockstar.log.info("Firebase");
        try {
            GCFirebaseMessagingService.setup(context);
        } catch (Exception e) {
            Rockstar.log.error("Could not initialize firebase", e);
        }

        Rockstar.stateUpdated = stateUpdated;
        Rockstar.gameTicketUpdated = gameTicketUpdated;

        Rockstar.log.info("GCEventLog");
        events = new GCEventLog(activity.getApplication(), true);
        GCFirebaseMessagingService.logTokenIfPossible();

        // The listener sees lifecycle events only from here on. From then on it keeps
        // currentActivity, uiVisible and the background state up to date.
        lifecycleListener = new LifecycleListener();
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleListener);

        Rockstar.log.info("Update Security Provider");
        ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                // Method not used in this application
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                if (availability.isUserResolvableError(errorCode)) {
                    // Recoverable error
                } else {
                    // Not resolvable by the user
                }
                onInstallFailure();
            }

            private void onInstallFailure() {
                // Called whenever installing the security provider fails.
            }
        });

        Rockstar.log.info("Firebase");
        GCFirebaseMessagingService.registerTokenListener(context);

        Rockstar.log.info("Audio");
        audioLogic = new GCAudioLogic((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        audioLogic.setStateCallback(stateUpdated);

        Rockstar.log.info("Subscriptions");
        subscriptions = new GCSubscriptions(context);

        Lang.setLocalePriority(activity, new String[0], true);

        Rockstar.log.info("Initialized");
        Rockstar.log.info("Launch Event");

        Map<String, Object> launchEventArgs = Rockstar.getLaunchEventArguments(context);
        launchEventArgs.put("Game", GCConfig.C.general.name);

        // "First Launched" is tracked until the stored flag is set, while the two launch events
        // below are tracked on every setup.
        if (!GCState.getIsFirstLaunchedTracked()) {
            Rockstar.events().track("First Launched", launchEventArgs);
            GCState.setIsFirstLaunchedTracked(true);
        }

        Rockstar.events().track(String.format("Game %s Launched", GCConfig.C.general.name), launchEventArgs);
        Rockstar.events().track("Game Launched", launchEventArgs);


        GCState.setLastOpenedGame(activity.getPackageName());

        // A stored user whose ticket can no longer be exchanged is signed out at launch.
        if (GCState.user() != null) {
            checkAuthTokenValidity(isSuccess -> {
                if (!isSuccess) {
                    invalidateUser();
                }
            });
        }

        secondsTimer = new Timer();
        // The timer runs on its own thread, so each tick is posted to the UI thread, where the
        // lifecycle callbacks also touch the same static state. The first tick fires after 100 ms,
        // then every 1000 ms.
        secondsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(() -> {
                    timerOneSecond();
                });
            }
        }, 100, 1000);

        subscriptions.checkForNewPurchases(false, () -> {});

        setAnalyticsScreen("Game");

        Rockstar.log.info("Setup Complete");
    }

    private static void showDebugAppReviewAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Rockstar.getActivity());
        builder.setTitle("User Review")
                .setMessage("This is where a user review would show given the device allows it");
        builder.setPositiveButton("Dismiss", (dialog, id) -> {});

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * For "notice", logo and background are written into the caller's own map before it is shown,
     * while "cloudsavesdisabledfortrial" builds its own arguments. Both screens report
     * "dismissed"; an unknown type shows nothing and never calls back.
     */
    public static void showDialog(String type, HashMap<String, Object> options, TCallback<String> callback) {
        switch (type) {
            case "notice":
                options.put("logo", Rockstar.GfxLogo());
                options.put("background", Rockstar.GfxBackground());
                FlutterNoticeScreen screen = new FlutterNoticeScreen(options, () -> { callback.callback("dismissed"); }, "Notice");
                FlutterScreenHost.launch(getActivity(), screen, FlutterScreenHost.Orientation.INDIFFERENT);
                break;
            case "cloudsavesdisabledfortrial":
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("logo", Rockstar.GfxLogo());
                args.put("background", Rockstar.GfxBackground());
                args.put("heading", Lang.get("CLOUDSAVESFORPAID_HEADING", "Cloud saves unavailable during trial"));
                args.put("subheading", Lang.get("CLOUDSAVESFORPAID_SUBHEADING", "Cloud saves will become available as soon as you unlock the full game"));
                args.put("dismissable", true);
                FlutterNoticeScreen cloudSavesNotice = new FlutterNoticeScreen(args, () -> { callback.callback("dismissed"); }, "Cloud Saves Disabled During Trial");
                FlutterScreenHost.launch(getActivity(), cloudSavesNotice, FlutterScreenHost.Orientation.INDIFFERENT);
                break;
        }
    }

    /**
     * The identifier is checked only when the player neither owns the game nor is in trial, so any
     * gate tag passes for those players; otherwise only "play" is accepted. Every outcome goes
     * through completionWrapper, which stores the result in hasPassedGate for the trial logic.
     */
    public static void showGate(String tag, GateCompletionCallback completion) {
        TagParser tagParser = new TagParser(tag, "gate");

        GateCompletionCallback completionWrapper = firstGate -> {
            hasPassedGate = firstGate;
            completion.onCompleted(firstGate);
        };

        Callback showFlutterGate = () -> {
            boolean passedGate = ownsOrSubsOrTrialOrLegacy();
            if (passedGate) {
                completionWrapper.onCompleted(true);
            } else if (tagParser.identifier.equals("play")) {
                // After the gate screen closes, ownership and trial are checked again, so owning
                // the game or a started trial at that point counts as passing.
                FlutterScreenHost.launch(getActivity(), new FlutterGateScreen(true, () -> {
                    completionWrapper.onCompleted(ownsOrSubsOrTrialOrLegacy());
                }), FlutterScreenHost.Orientation.INDIFFERENT);
            } else {
                throw new RuntimeException("invalid tag, only gate.play is allowed here. Tag: {rockstar:" + tagParser.domain + "." + tagParser.identifier + "}");
            }
        };

        // Development builds let the tester choose: index 0 runs the real gate, 1 forces a pass
        // and 2 forces a failure. Dismissing the dialog without choosing never completes the gate.
        if (developmentMode) {
            Rockstar.showMultipleChoices(R.string.developer_mode_gate_header, R.array.developer_mode_gate_options, (dialog, which) -> {
                switch (which) {
                    case 0:
                        showFlutterGate.callback();
                        break;
                    case 1:
                        completionWrapper.onCompleted(true);
                        break;
                    case 2:
                        completionWrapper.onCompleted(false);
                        break;
                }
            });
        } else {
            showFlutterGate.callback();
        }
    }

    /**
     * Items come from the array resource, and the listener receives the tapped index; the builder
     * uses the GameClubAlertDialog style.
     */
    public static void showMultipleChoices(int headerStringRes, int optionsArrayRes, DialogInterface.OnClickListener callback) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.GameClubAlertDialog));
            builder.setTitle(headerStringRes).setItems(optionsArrayRes, callback);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    public static void showOtherGames(Callback callback) {
        Rockstar.events().track("Opened More Games");
        FlutterScreenHost.launch(getActivity(), new FlutterOtherGamesScreen(callback), FlutterScreenHost.Orientation.INDIFFERENT);
    }

    /**
     * An empty environment id stands for production.
     */
    public static String socialClubEnvironment() {
        String env = environment.id;
        return env == "" ? "prod" : env;
    }

    /**
     * Without a signed-in user there is no account to delete, so the callback runs immediately.
     */
    public static void startAccountDeletion(Callback callback) {
        RockstarUser user = GCState.user();

        if (user != null) {
            FlutterScreenHost.launch(getActivity(), new FlutterDeleteRockstarAccountScreen(() -> {
                callback.callback();
            }), FlutterScreenHost.Orientation.INDIFFERENT);
        } else {
            callback.callback();
        }
    }

    /**
     * The current user is signed out first, so any user present after the screen closes came from
     * this login. If the screen closes with nobody signed in, it reports false and null.
     */
    public static void startUserAuthentication(ABCallback<Boolean, RockstarUser> callback) {
        invalidateUser();

        FlutterSocialClubLoginScreen screen = new FlutterSocialClubLoginScreen(FlutterSocialClubLoginScreen.Mode.LaunchOptions, (closeScreenHost) -> {
            closeScreenHost.close(false);

            RockstarUser user = GCState.user();
            if (user == null) { callback.callback(false, null); } else { callback.callback(true, user); };
        });
        FlutterScreenHost.launch(getActivity(), screen, FlutterScreenHost.Orientation.INDIFFERENT);
    }

    public static void testBackendAPI() {
        GCState.setUser(null);
    }

    /**
     * Runs once per second on the UI thread. Ticket, config and session checks run on every tick,
     * even in the background; play time and trial time accrue only on foreground ticks with no SDK
     * UI showing.
     */
    private static void timerOneSecond() {
        checkPlayerTicketChange();
        configCheck();
        refreshSessionIfNeeded();

        // Also true while an SDK screen or browser is resumed, so time spent there is not counted
        // as play.
        boolean applicationIsInBackground = uiVisible || appInBackground;
        if (applicationIsInBackground) {
            return;
        }

        Rockstar.milestoneSeconds += 1;
        // The counter starts at 0, so the first minute is recorded on tick 61, leaving 1 after
        // subtracting 60; each later minute follows every 60 ticks.
        if (Rockstar.milestoneSeconds > 60) {
            Rockstar.milestoneSeconds -= 60;
            int newTotal = GCState.getMinutesSpentTotal() + 1;
            GCState.setMinutesSpentTotal(newTotal);

            // At 35 minutes the highest milestone reached is 30, at index 2. The event fires only
            // when that differs from the last recorded milestone, so each milestone is tracked
            // once as the total climbs.
            int[] milestones = {5, 10, 30, 60, 120, 180, 240};
            int highestActive = -1;
            for (int i = 0; i != milestones.length; i++) {
                if (milestones[i] <=  newTotal) {
                    highestActive = i;
                }
            }
            if (highestActive != -1 && milestones[highestActive] != GCState.getMinutesSpentLastMilestone()) {
                GCState.setMinutesSpentLastMilestone(milestones[highestActive]);
                events().track("Play Time Milestone", "Milestone", milestones[highestActive] + " mins");
            }
        }

        GCState.Config config = GCState.conf();
        if (inTrial() && hasPassedGate) {
            int timeSpent = GCState.trialSecondsSpent() + 1;
            // Example: timedGateSeconds 600 with 599 seconds spent gives timeSpent 600 and
            // remaining 0. The counter keeps growing past the limit, but remaining stays clamped
            // at 0.
            int remaining = Math.max(0, config.gates.config.timedGateSeconds - timeSpent);
            GCState.setTrialSecondsSpent(timeSpent);
            TrialBanner.setTimeleft(remaining, config.gates.config.timedGateSeconds);

            // The gate screen is launched on every counted tick that finds no time left. The text
            // with a price is used when the full game product is available.
            if (remaining == 0) {
                ProductDetails fullGameProduct = Rockstar.getSubscriptions().getFullGameProduct();
                String subheading = fullGameProduct != null ?
                Lang.get("FREE_TRIAL_OVER_SUBHEADING_WITH_PRICE_DEFAULT", "Your [minutes] minutes have expired. Buy the full game now for [price].", "[minutes]", FlutterGateScreen.totalTrialTimeInMinutes(), "[price]", fullGameProduct.getOneTimePurchaseOfferDetails().getFormattedPrice()):
                Lang.get("FREE_TRIAL_OVER_SUBHEADING_DEFAULT", "Your [minutes] minutes have expired. Buy the full game now.", "[minutes]", FlutterGateScreen.totalTrialTimeInMinutes());
                FlutterScreenHost.launch(getActivity(), new FlutterGateScreen(Lang.get("FREE_TRIAL_OVER_HEADING", "Unlock the Full Game to Continue."), subheading, false, () -> {}), FlutterScreenHost.Orientation.INDIFFERENT);
            }
        } else {
            // Outside trial, or before a gate is passed, the banner is given zero time left.
            TrialBanner.setTimeleft(0, config.gates.config.timedGateSeconds);
        }
    }

    /**
     * Does nothing until setup has created the Analytics instance. The user id becomes an empty
     * string when nobody is signed in, and an empty environment id is reported as "prod".
     */
    public static void updateAnalyticsProperties() {
        if (Rockstar.firebaseAnalytics != null) {
            RockstarUser user = GCState.user();
            Rockstar.firebaseAnalytics.setUserId(user == null ? "" : user.rockstarId);
            Rockstar.firebaseAnalytics.setUserProperty("environment", environment.id == "" ? "prod" : environment.id);

            Activity activity = getActivity();
            if (activity != null) {
                Rockstar.firebaseAnalytics.setUserProperty("app_build", ApkInfoUtils.getAppVersionCode(activity));
            }
        }
    }

    /**
     * Validates tags of the form {rockstar:domain.identifier} against an expected domain and keeps
     * the domain and identifier.
     */
    private static class TagParser {
        String domain;
        String identifier;

        TagParser(String tag, String potentialDomain) {
            // Splitting on any of the four characters turns "{rockstar:gate.play}" into "",
            // "rockstar", "gate", "play": the leading brace yields an empty first part and the
            // trailing empty string is dropped. Extra parts, as in "{rockstar:gate.play.x}", are
            // ignored.
            String[] parts = tag.split("[{:.}]");

            if (parts.length < 4 || parts[1].equals("rockstar") == false || parts[2].equals(potentialDomain) == false || parts[3] == null) {
                throw new RuntimeException("The given tag \"" + tag + "\" was invalid for this call; you have to use {rockstar:" + potentialDomain + ".identifier-goes-here}");
            }

            domain = parts[2];
            identifier = parts[3];
        }
    }

    public interface Callback {
        public void callback();
    }

    /**
     * Keeps the foreground count, the current activity and the SDK-UI flag in step with the app's
     * activities, and logs launch, pause and resume events.
     */
    private static class LifecycleListener implements Application.ActivityLifecycleCallbacks {
        /**
         * Ensures AppLaunched is tracked only for the first activity that starts.
         */
        private boolean launchTracked;

        public enum AppEvent { AppPaused, AppLaunched, AppResumed, OnLowMemory };

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        public void onActivityDestroyed(Activity activity) {

        }

        /**
         * Pauses, not stops, drive the count, so moving between two of the app's activities passes
         * through zero. The old activity's pause logs a pause and deactivates audio, then the new
         * one's resume logs a resume.
         */
        public void onActivityPaused(Activity activity) {
            adjustActiveActivities(-1);
        }

        public void onActivityResumed(Activity activity) {
            adjustActiveActivities(1);
            boolean isFlutter = activity instanceof FlutterScreenHost;
            if (isFlutter) {
                ((FlutterScreenHost)activity).sendScreenView();
            } else {
                setAnalyticsScreen("Game");
            }

            // the billing library's ProxyBillingActivity is not part of the game,
            // so it never becomes the current activity
            if (!(activity instanceof ProxyBillingActivity)) {
                currentActivity = activity;
            }
            TrialBanner.setHostActivity(currentActivity);

            // pauseGameplay and timerOneSecond read this flag. Audio switches mode and the game is
            // notified only when the flag flips, compared through wasUiVisible.
            uiVisible = isFlutter || activity instanceof BrowserScreen;
            if (uiVisible != wasUiVisible) {
                if (uiVisible) { audioLogic.beginGameClubUI(); } else { audioLogic.endGameClubUI(); }
                stateUpdated.onStateChanged();
                wasUiVisible = uiVisible;
            }

            // Purchases are rechecked on every resume, not only at setup.
            subscriptions.checkForNewPurchases(false, () -> {});

            audioLogic.reactivateAudio();

            updateAnalyticsProperties();
        }

        /**
         * Example: with one activity resumed the count is 1. Its pause drops it to 0, which logs a
         * pause, deactivates audio and marks the app as backgrounded; the next resume brings it
         * back to 1 and logs a resume.
         */
        private void adjustActiveActivities(int adjustment) {
            Rockstar.activeActivities += adjustment;

            if (Rockstar.activeActivities == 0) {
                trackAppEvent(AppEvent.AppPaused);
                audioLogic.deactivateAudio();
                GCState.onAppInBackground();
            } else if (Rockstar.activeActivities == 1) {
                trackAppEvent(AppEvent.AppResumed);
            }

            appInBackground = (Rockstar.activeActivities == 0);
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        public void onActivityStarted(Activity activity) {
            if (!launchTracked) {
                trackAppEvent(AppEvent.AppLaunched);
                launchTracked = true;
            }
        }

        public void onActivityStopped(Activity activity) {

        }

        /**
         * Previous uiVisible value, starting false like uiVisible, so only real changes switch
         * audio and notify the game.
         */
        private static boolean wasUiVisible = false;

        /**
         * Maps each lifecycle event to its fixed event name in the event log.
         */
        private void trackAppEvent(AppEvent appEvent) {
            switch (appEvent) {
                case AppLaunched: {
                    events().track("android.applaunched");
                    break;
                }
                case AppPaused: {
                    events().track("android.apppaused");
                    break;
                }
                case AppResumed: {
                    events().track("android.appresumed");
                    break;
                }
                case OnLowMemory: {
                    events().track("android.onlowmemory");
                    break;
                }
                default: {
                    events().track(appEvent.toString());
                    break;
                }
            }
        }
    }
}
