/*
 * Checks the SDK's config timer against the fake services. It covers which stored section versions
 * each check sends, when newer gates are taken, and how the next check is scheduled after a
 * success and after a failure. It also covers how getExperiment picks values. The private static
 * Rockstar.nextConfigCheck is read and cleared by reflection, both to measure the timer and to
 * force it.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ConfigCheckTest extends SdkTest {
    /** Milliseconds until the timer's next config check is due (private Rockstar.nextConfigCheck). */
    private static long nextCheckIn() throws Exception {
        Date next = (Date) nextConfigCheck().get(null);
        // A positive result means the check is still ahead; if the field is null, getTime throws
        // NullPointerException.
        return next.getTime() - new Date().getTime();
    }

    /** Makes the next config check due now, instead of waiting for it. */
    private static void checkDueNow() throws Exception {
        nextConfigCheck().set(null, null);
    }

    /**
     * setAccessible is needed because the field is private, and passing null to get and set works
     * only because the field is static.
     */
    private static Field nextConfigCheck() throws Exception {
        Field field = Rockstar.class.getDeclaredField("nextConfigCheck");
        field.setAccessible(true);
        return field;
    }

    @Test
    public void theTimerSendsTheStoredVersionsTakesNewerGatesAndRetriesAMinuteAfterAnError() throws Exception {
        services.setGatesConfig("7", 1, 300, 2);
        startGame();
        assertTrue(device.waitFor(() -> "7".equals(GCState.conf().gates.version)));
        JSONObject first = services.configChecks().get(0);
        for (String section : new String[] {"experiments", "gates", "gamechallenges", "scorelists", "events"}) {
            // Nothing is stored before the first check, so every section is sent as an empty
            // version.
            assertEquals("", first.getString(section));
        }
        assertEquals(300, GCState.conf().gates.config.timedGateSeconds);
        assertEquals(GCConfig.GatesConfig.Position.bottom_left, GCState.conf().gates.config.timerPosition);
        // The last setGatesConfig argument, 2, shows up as a two-hour wait, with 10 seconds of
        // slack.
        assertTrue(Math.abs(nextCheckIn() - 2 * 60 * 60 * 1000) < 10_000);

        // the service fails: the stored config stays, the next try is a minute later
        services.setGatesConfig("8", 1, 120, 0);
        services.setFailing(true);
        checkDueNow();
        assertTrue(device.waitFor(() -> services.configChecks().size() == 2));
        // Waits for the failed check to reschedule; a time 30 to 60 seconds ahead is accepted as
        // the one-minute retry.
        assertTrue(device.waitFor(() -> {
            try {
                return nextCheckIn() > 30_000;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertTrue(nextCheckIn() <= 60_000);
        JSONObject sent = services.configChecks().get(1);
        // The second check sends the versions stored by the first: 7 for gates, and 1 for
        // experiments and events.
        assertEquals("1", sent.getString("experiments"));
        assertEquals("7", sent.getString("gates"));
        assertEquals("1", sent.getString("events"));
        assertEquals("7", GCState.conf().gates.version);
        assertEquals(300, GCState.conf().gates.config.timedGateSeconds);

        services.setFailing(false);
        checkDueNow();
        assertTrue(device.waitFor(() -> "8".equals(GCState.conf().gates.version)));
        assertEquals(120, GCState.conf().gates.config.timedGateSeconds);
        List<JSONObject> checks = services.configChecks();
        assertEquals(3, checks.size());
        // The third check still sends 7, because the failed check stored nothing from version 8.
        assertEquals("7", checks.get(2).getString("gates"));
        assertEquals("1", GCState.conf().experiments.version);
    }

    @Test
    public void getExperimentReadsTheOverrideFirstThenTheStoredExperiments() {
        startGame();
        assertNull(Rockstar.getExperiment("shop", "price"));

        GCState.setExperiments("{\"shop\":{\"price\":\"low\",\"layout\":\"grid\"}}");
        assertEquals("low", Rockstar.getExperiment("shop", "price"));

        GCState.setExperimentsOverride("{\"shop\":{\"price\":\"high\"}}");
        // The override is read key by key: price comes from it, while layout, which the override
        // lacks, falls back to the stored experiments; an unknown key or section gives null.
        assertEquals("high", Rockstar.getExperiment("shop", "price"));
        assertEquals("grid", Rockstar.getExperiment("shop", "layout"));
        assertNull(Rockstar.getExperiment("shop", "colour"));
        assertNull(Rockstar.getExperiment("tutorial", "price"));
    }
}
