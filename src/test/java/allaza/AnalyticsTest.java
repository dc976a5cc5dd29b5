/*
 * Checks the SDK's reporting paths against recording fakes: analytics events and screen views are
 * read back from the list that analytics() holds, game events are replayed through a GCEventLog
 * delegate, and Sentry breadcrumbs and errors are caught by an event processor. Each test calls
 * startGame() first, so events logged during start-up may already be in those lists. The
 * assertions therefore read the newest entry or slice off what came before.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.sentry.Breadcrumb;
import io.sentry.EventProcessor;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import allaza.eventlog.GCEventLog;

public class AnalyticsTest extends SdkTest {
    /**
     * Returns the newest recorded analytics event; with nothing recorded, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static FirebaseAnalytics.Event lastLogged() {
        List<FirebaseAnalytics.Event> events = analytics().events;
        return events.get(events.size() - 1);
    }

    /**
     * Collects the screen_name of every screen_view in recording order, so a later call minus an
     * earlier one leaves just the screens logged in between.
     */
    private static List<String> screenViews() {
        List<String> screens = new ArrayList<>();
        for (FirebaseAnalytics.Event event : analytics().events) {
            if (event.name.equals("screen_view")) {
                screens.add(event.params.getString("screen_name"));
            }
        }
        return screens;
    }

    @Test
    public void eventsAndScreenViewsReachAnalyticsWithTheTrialFields() {
        startGame();
        Bundle params = new Bundle();
        params.putString("level", "3");
        Rockstar.event("level_start", params);
        FirebaseAnalytics.Event logged = lastLogged();
        assertEquals("level_start", logged.name);
        assertEquals("3", logged.params.getString("level"));
        // Before any trial time is spent, both trial fields are attached to the event as the
        // string "0".
        assertEquals("0", logged.params.getString("trial_time_played"));
        assertEquals("0", logged.params.getString("trial_time_threshold"));

        // 200 of the 600 trial seconds played: past the quarter mark
        GCState.setTrialSecondsSpent(200);
        Rockstar.event("level_end", null);
        assertEquals("level_end", lastLogged().name);
        assertEquals("200", lastLogged().params.getString("trial_time_played"));
        assertEquals("25", lastLogged().params.getString("trial_time_threshold"));
        // The threshold is a bucket rather than a percentage: 200 of 600 seconds is about 33% and
        // reports 25, while 650 seconds, past the whole trial, reports 100.
        GCState.setTrialSecondsSpent(650);
        Rockstar.event("level_end", null);
        assertEquals("100", lastLogged().params.getString("trial_time_threshold"));

        // one screen_view per change of screen
        List<String> before = screenViews();
        assertEquals("Game", before.get(before.size() - 1));
        // Setting the screen already shown, Game from start-up, logs nothing; only the first Shop
        // and the final Game are changes.
        Rockstar.setAnalyticsScreen("Game");
        Rockstar.setAnalyticsScreen("Shop");
        Rockstar.setAnalyticsScreen("Shop");
        // The newest event here is the Shop screen_view, so screen views carry the trial fields
        // too, with the 650 seconds set above.
        assertEquals("650", lastLogged().params.getString("trial_time_played"));
        Rockstar.setAnalyticsScreen("Game");
        List<String> after = screenViews();
        assertEquals(Arrays.asList("Shop", "Game"), after.subList(before.size(), after.size()));
    }

    @Test
    public void trackedAndCustomGameEventsAreStoredAndReachADelegateInOrder() {
        startGame();
        GCEventLog events = Rockstar.events();
        events.track("Shop Opened", "Shelf", "boats");
        events.logCustomGameEvent("Level Started", 3, 0, 0, "", "", "");
        events.logCustomGameEvent("Level Completed", 3, 1200, 95, "harbour", "", "");
        events.logCustomGameEvent("Mode Played", 0, 0, 0, "regatta", "", "");
        events.logCustomGameEvent("Boat Painted", 0, 0, 0, "red", "", "");
        events.logCustomGameEvent("onboarding.complete", 0, 0, 0, "", "", "");
        assertNotNull(tracked("Game Onboarding Completed"));

        // a delegate set now gets every stored event again, oldest first
        List<GCEventLog.Event> delivered = Collections.synchronizedList(new ArrayList<>());
        // The names from tracked(), taken before the delegate is set, are what the replay must
        // match in the same order.
        List<String> stored = tracked();
        events.setDelegate((event, hasMore) -> delivered.add(event));
        assertTrue(device.waitFor(() -> delivered.size() == stored.size()));
        List<String> names = new ArrayList<>();
        for (GCEventLog.Event event : delivered) {
            names.add(event.name);
        }
        assertEquals(stored, names);
        // Events stored during startGame come first, so the comparison starts at this test's first
        // event; Boat Painted does not appear, and onboarding.complete arrives renamed as Game
        // Onboarding Completed.
        List<String> ours = names.subList(names.indexOf("Shop Opened"), names.size());
        assertEquals(Arrays.asList("Shop Opened", "Game Level Started", "Game Level Completed", "Game Mode Played",
                "Game Onboarding Completed"), ours);

        GCEventLog.Event shop = delivered.get(names.indexOf("Shop Opened"));
        assertEquals("boats", shop.args.get("Shelf"));
        assertEquals("3", delivered.get(names.indexOf("Game Level Started")).args.get("Level"));
        GCEventLog.Event completed = delivered.get(names.indexOf("Game Level Completed"));
        // For a completed level the string argument harbour, not the number 3, becomes Level, and
        // 1200 becomes Score.
        assertEquals("harbour", completed.args.get("Level"));
        assertEquals("1200", completed.args.get("Score"));
        assertEquals("regatta", delivered.get(names.indexOf("Game Mode Played")).args.get("Game Mode"));
    }

    @Test
    public void breadcrumbsAndErrorsReachSentry() {
        startGame();
        Rockstar.logBreadcrumb("race", "Boat launched", Collections.singletonMap("boat", "skiff"));
        List<Breadcrumb> crumbs = new ArrayList<>();
        Sentry.configureScope(scope -> crumbs.addAll(scope.getBreadcrumbs()));
        Breadcrumb crumb = crumbs.get(crumbs.size() - 1);
        assertEquals("game", crumb.getType());
        assertEquals("race", crumb.getCategory());
        assertEquals("Boat launched", crumb.getMessage());
        assertEquals(SentryLevel.INFO, crumb.getLevel());
        assertEquals("skiff", crumb.getData("boat"));

        // what Sentry would send, seen before its sampling; kept here instead of sent
        List<SentryEvent> sent = new ArrayList<>();
        // Registered on the current scopes' options so that it runs for the error logged next;
        // returning null stops the event from going any further.
        Sentry.getCurrentScopes().getOptions().addEventProcessor(new EventProcessor() {
            @Override
            public SentryEvent process(SentryEvent event, Hint hint) {
                sent.add(event);
                return null;
            }
        });
        Rockstar.logError("Boat sank");
        assertEquals(1, sent.size());
        assertEquals("Boat sank", sent.get(0).getThrowable().getMessage());
        // The top stack frame is logError itself, so the throwable is created inside that method
        // and not by its caller.
        assertEquals("logError", sent.get(0).getThrowable().getStackTrace()[0].getMethodName());
    }
}
