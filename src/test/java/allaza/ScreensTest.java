/*
 * Tests the SDK's Flutter-hosted screens and its review prompt from the game's side. Each test
 * starts the game, calls a static entry point and lets the device settle. It then inspects the top
 * activity, the route and the values the screen was given, taps named actions, and reads the
 * intents the device recorded as leaving the app. Notice dialogs answer through a callback, the
 * other-games screen opens either a store page or an installed game, and the review prompt depends
 * on GCState flags and a stored next_review time.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import hostgame.HostGame;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import allaza.ui.FlutterScreenHost;

public class ScreensTest extends SdkTest {
    /**
     * Package name of the game the screen lists as skyward. Its store page carries this value as
     * the id query parameter, and its launcher activity is SKYWARD + ".Main".
     */
    private static final String SKYWARD = "example.skyward";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives null when nothing has left the app yet. Tests read it right after a tap, so it returns
     * the intent that tap sent.
     */
    private Intent lastOutside() {
        return device.outside.isEmpty() ? null : device.outside.get(device.outside.size() - 1);
    }

    /**
     * Wraps the values in a mutable ArrayList to pass as a tap's arguments.
     */
    private static ArrayList<Object> args(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void noticeDialogsShowTheirHeadingAndAnswerDismissedWhenDismissed() {
        startGame();
        List<String> answers = new ArrayList<>();
        HashMap<String, Object> options = new HashMap<>();
        options.put("heading", "Harbour closed");
        options.put("subheading", "Come back after the storm");
        options.put("dismissable", true);
        // The callback collects every answer. The options give the heading and subheading and let
        // the notice be dismissed.
        Rockstar.showDialog("notice", options, answers::add);
        device.settle();
        assertTrue(device.top() instanceof FlutterScreenHost);
        assertEquals("/notice", device.route());
        assertEquals("Harbour closed", device.shown().get("heading"));
        // Dismissing answers "dismissed" exactly once and returns the host game to the top.
        device.tap("dismiss", null);
        assertEquals(Collections.singletonList("dismissed"), answers);
        assertTrue(device.top() instanceof HostGame);
        // the closed screen's engine is destroyed
        assertTrue(DartExecutor.running().isEmpty());

        // A named dialog type with no options still uses the notice route, with the heading
        // supplied by the SDK.
        Rockstar.showDialog("cloudsavesdisabledfortrial", new HashMap<>(), answers::add);
        device.settle();
        assertEquals("/notice", device.route());
        assertEquals("Cloud saves unavailable during trial", device.shown().get("heading"));
        device.tap("dismiss", null);
        assertEquals(Arrays.asList("dismissed", "dismissed"), answers);
        assertTrue(device.top() instanceof HostGame);

        // an unknown type shows nothing
        Rockstar.showDialog("nosuchdialog", new HashMap<>(), answers::add);
        // Settling before the check means a screen that opened late would still be found on top.
        device.settle();
        assertTrue(device.top() instanceof HostGame);
    }

    @Test
    public void otherGamesListsTheOthersAndOpensATappedOneOrItsStorePage() {
        startGame();
        List<String> closed = new ArrayList<>();
        // The callback is expected to run only when the screen is dismissed, not when a game is
        // tapped.
        Rockstar.showOtherGames(() -> closed.add("closed"));
        device.settle();
        assertEquals("/othergames", device.route());
        // The games value names the other games by their short names; here it holds only skyward.
        assertEquals("skyward", device.shown().get("games"));
        assertNotNull(tracked("Opened More Games"));

        // not installed: its store page opens
        device.tap("gametapped", args("skyward"));
        // Without the package installed, the tap falls back to a view intent for the store page,
        // identified by the package in its id query parameter.
        Intent store = lastOutside();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(SKYWARD, store.getData().getQueryParameter("id"));

        // installed: the game itself opens, in its own task
        installWithLauncher(SKYWARD, SKYWARD + ".Main");
        device.tap("gametapped", args("skyward"));
        Intent opened = lastOutside();
        assertEquals(new ComponentName(SKYWARD, SKYWARD + ".Main"), opened.getComponent());
        // The installed game must start in its own task, so FLAG_ACTIVITY_NEW_TASK has to be set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Two intents in all, the store page and the launch, so the second tap sent nothing
        // besides the launch.
        assertEquals(2, device.outside.size());

        device.tap("dismiss", null);
        assertEquals(Collections.singletonList("closed"), closed);
        assertTrue(device.top() instanceof HostGame);
    }

    /**
     * Registers the package with an activity that answers MAIN with the LAUNCHER category in
     * Robolectric's package manager, which is what a launch-intent lookup for the package needs to
     * find it.
     */
    private void installWithLauncher(String packageName, String activity) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, activity);
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
    }

    @Test
    public void theReviewPromptAsksAnOwnerAtMostOnceADayAndYesOpensTheStorePage() {
        startGame();
        // not an owner: not asked
        Rockstar.requestReviewPotentially();
        // Settling first means a dialog shown late would still be caught by the null check.
        device.settle();
        assertNull(device.dialog());
        // in trial without owning the game: not asked
        GCState.setIsTrialActive(true);
        Rockstar.requestReviewPotentially();
        device.settle();
        assertNull(device.dialog());
        // next_review stays unset while no prompt was shown, so only an actual prompt starts the
        // daily limit.
        assertEquals("", GCState.get("next_review", ""));

        // tried, then bought: the trial flag stays set, and the owner is asked
        GCState.setIsGameOwner(true);
        // Captured before the call so the stored time can be checked to be at least one day (24 *
        // 3600 * 1000 = 86400000 ms) later.
        long before = System.currentTimeMillis();
        Rockstar.requestReviewPotentially();
        device.settle();
        AlertDialog asked = (AlertDialog) device.dialog();
        assertNotNull(asked);
        long nextReview = Long.parseLong(GCState.get("next_review", ""));
        assertTrue(nextReview >= before + 24 * 3600 * 1000L);
        // asked again the same day: nothing new
        int shown = ShadowDialog.getShownDialogs().size();
        Rockstar.requestReviewPotentially();
        device.settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Yes must open the store page for this app's own package and push next_review further out
        // than before.
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        Intent store = lastOutside();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getPackageName(), store.getData().getQueryParameter("id"));
        assertTrue(Long.parseLong(GCState.get("next_review", "")) > nextReview);
    }
}
