/*
 * Uses Robolectric to check that the SDK's state holds and is shared: localized screen texts,
 * stored values and the device id read back by fresh preference stores, values another installed
 * game holds through its content provider, and the date, XML and device-id helpers. The helpers
 * preferences and storedIn query a provider's preferences table directly, apart from the SDK, so a
 * test can see what reached each store. installOtherGame must run before startGame, so that the
 * game finds the second package and its provider already in place.
 */
package allaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import hostgame.HostGame;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import allaza.preferences.GCPrivatePreferences;
import allaza.preferences.GCSharedPreferences;
import allaza.utilities.DeviceID;
import allaza.utilities.JulianDate;
import allaza.utilities.SimpleXMLDoc;

public class StateTest extends SdkTest {
    /**
     * Package of the second game; its provider authority is this name plus Provider.POSTFIX.
     */
    private static final String SKYWARD = "example.skyward";

    private final Application app = RuntimeEnvironment.getApplication();

    private static Uri preferences(String authority) {
        return Uri.parse("content://" + authority + "/preferences");
    }

    /** The value a game's preferences provider holds for the key, or null. */
    private String storedIn(String authority, String key) {
        // The selection "key" carries the key as its argument, but each row's key is still
        // compared, so a provider that ignores the selection still gives the right value; the
        // cursor closes on every return.
        try (Cursor cursor = app.getContentResolver().query(preferences(authority), new String[]{"key", "value"}, "key", new String[]{key}, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals(key)) {
                    return cursor.getString(1);
                }
            }
        }
        // Reached when no row matched, including an empty table.
        return null;
    }

    @Test
    public void aChosenLanguageGivesTheScreensItsTextsAndMissingKeysTheirDefaults() {
        HostGame game = startGame();
        // Asking for de-DE gives language "de", and a key with no German text falls back to the
        // default passed in.
        Rockstar.setLocalePriority(game, new String[]{"de-DE"});
        assertEquals("de", Lang.currentLocale());
        assertEquals("loading...", Lang.get("LOADING", "loading..."));

        List<String> done = new ArrayList<>();
        // Login leads through the options and legal screens; skipping sign-in on button3 and then
        // tapping next lets the callback run once.
        Rockstar.login("{rockstar:socialclub.gameload}", () -> done.add("login"));
        device.settle();
        assertEquals("/options", device.route());
        assertEquals("Melde dich mit deinem Northwind-Studios-Konto an", device.shown().get("heading"));
        assertEquals("Anmeldung überspringen", device.shown().get("button3"));
        device.tap("button3", null);
        assertEquals("/legal", device.route());
        assertEquals("Richtlinien und Bedingungen von Northwind Studios", device.shown().get("heading"));
        device.tap("next", null);
        assertEquals(Collections.singletonList("login"), done);

        // The gate's texts come from the same German set; the callback is not checked here.
        Rockstar.showGate("{rockstar:gate.play}", passed -> { });
        device.settle();
        assertEquals("Kaufe Harbor Run, um die Vollversion des Spiels freizuschalten.", device.shown().get("heading"));
        assertEquals("SPIEL 10:00 MIN TESTEN", device.shown().get("button2"));
    }

    @Test
    public void storedValuesAndTheDeviceIdAreReadBackAfterARestart() {
        startGame();
        // The id is made at the first start and has to pass DeviceID.isValid.
        String deviceId = GCState.getDeviceIdentifier();
        assertTrue(DeviceID.isValid(deviceId));
        GCState.setProfileName("Mira");
        GCState.set("favourite_boat", "skiff");

        // the shared store writes to its provider in the background
        String own = app.getPackageName() + Provider.POSTFIX;
        // The profile name is stored under keyPrefix, the device id without a prefix; the test
        // polls until both reach the game's own provider.
        assertTrue(device.waitFor(() -> "Mira".equals(storedIn(own, GCState.keyPrefix + "profilename"))
                && deviceId.equals(storedIn(own, "deviceid"))));

        // the next launch opens the stores afresh
        GCSharedPreferences shared = new GCSharedPreferences(app);
        // New store objects read from storage rather than from GCState's memory: name and id from
        // the shared store, favourite_boat from the private one.
        assertEquals("Mira", shared.getValueForKey(GCState.keyPrefix + "profilename", ""));
        assertEquals(deviceId, shared.getValueForKey("deviceid", ""));
        assertEquals("skiff", new GCPrivatePreferences(app).getValueForKey("favourite_boat", ""));
    }

    @Test
    public void aValueAnotherGameHoldsIsReadThroughItsProvider() {
        // Skyward's id is made before this game starts, so finding it in GCState shows it came
        // from Skyward's store.
        String skywardDevice = DeviceID.make();
        installOtherGame();
        ContentValues name = new ContentValues();
        name.put("key", "profilename");
        name.put("value", "Mira");
        // Writes straight into Skyward's provider under keys with no prefix.
        app.getContentResolver().insert(preferences(SKYWARD + Provider.POSTFIX), name);
        ContentValues deviceId = new ContentValues();
        deviceId.put("key", "deviceid");
        deviceId.put("value", skywardDevice);
        app.getContentResolver().insert(preferences(SKYWARD + Provider.POSTFIX), deviceId);

        // The game's own store has no name yet, so any name read later must come from Skyward.
        assertNull(storedIn(app.getPackageName() + Provider.POSTFIX, "profilename"));

        startGame();
        // At start the SDK takes both the name and the id from Skyward's provider.
        assertEquals("Mira", GCState.getProfileName());
        // the device keeps one id across the games
        assertEquals(skywardDevice, GCState.getDeviceIdentifier());

        // with the game's own store failing, the other game's value is still read
        Provider failing = new Provider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                throw new IllegalStateException("the store can't be read");
            }
        };
        failing.attachInfo(app, null);
        // Puts a provider that throws on every query in place of the game's own; a fresh shared
        // store must still return Skyward's value.
        ShadowContentResolver.registerProviderInternal(app.getPackageName() + Provider.POSTFIX, failing);
        assertEquals("Mira", new GCSharedPreferences(app).getValueForKey("profilename", ""));
    }

    /** Installs another game whose preferences provider keeps its own database, as in its own app. */
    private void installOtherGame() {
        // A package record with one exported provider, so the package manager lists Skyward and
        // its authority.
        PackageInfo skyward = new PackageInfo();
        skyward.packageName = SKYWARD;
        skyward.applicationInfo = new ApplicationInfo();
        skyward.applicationInfo.packageName = SKYWARD;
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = SKYWARD + Provider.POSTFIX;
        providerInfo.name = Provider.class.getName();
        providerInfo.packageName = SKYWARD;
        providerInfo.exported = true;
        providerInfo.applicationInfo = skyward.applicationInfo;
        skyward.providers = new ProviderInfo[]{providerInfo};
        shadowOf(app.getPackageManager()).installPackage(skyward);

        // The context renames the database file, e.g. a database x becomes example.skyward-x, so
        // the two providers in this one process keep separate databases.
        Provider provider = new Provider();
        provider.attachInfo(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return super.getDatabasePath(SKYWARD + "-" + name);
            }
        }, providerInfo);
        // Robolectric resolves the authority to this instance only once it is registered.
        ShadowContentResolver.registerProviderInternal(providerInfo.authority, provider);
    }

    @Test
    public void julianDatesXmlAndDeviceIdsFollowTheirRules() {
        // Julian date 2451545.0 is noon on 1 January 2000; midnight is half a day earlier,
        // 2451544.5, and decodes back to the same six fields.
        assertEquals(2451545.0, JulianDate.encodeJD(2000, 1, 1, 12, 0, 0), 0);
        assertEquals(2451544.5, JulianDate.encodeJD(2000, 1, 1, 0, 0, 0), 0);
        assertArrayEquals(new int[]{2000, 1, 1, 0, 0, 0}, JulianDate.decodeJD(2451544.5, null));
        assertArrayEquals(new int[]{2024, 7, 15, 18, 45, 30}, new JulianDate(2024, 7, 15, 18, 45, 30).get(null));
        // 30 February is never valid; 29 February is valid only in a leap year, so 2024 passes and
        // 2023 fails.
        assertFalse(JulianDate.IsValid(2023, 2, 30, 0, 0, 0));
        assertFalse(JulianDate.IsValid(2023, 2, 29, 0, 0, 0));
        assertTrue(JulianDate.IsValid(2024, 2, 29, 0, 0, 0));
        Locale locale = Locale.getDefault();
        // Under a locale with Arabic-Indic digits, toSQL must still print ASCII digits after a
        // leading space; finally restores the default locale for later tests.
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
        try {
            assertEquals(" 2024-07-15 18:45:30", new JulianDate(2024, 7, 15, 18, 45, 30).toSQL());
        } finally {
            Locale.setDefault(locale);
        }

        // Element text is keyed by its dotted path, attributes by path@name.
        HashMap<String, String> xml = SimpleXMLDoc.parse("<race track=\"harbour\"><boat crew=\"2\">skiff</boat></race>");
        assertEquals("skiff", xml.get("race.boat"));
        assertEquals("2", xml.get("race.boat@crew"));
        assertEquals("harbour", xml.get("race@track"));

        // Twenty rounds: each made id validates, and each plain random UUID is rejected.
        for (int i = 0; i < 20; i++) {
            assertTrue(DeviceID.isValid(DeviceID.make()));
            assertFalse(DeviceID.isValid(UUID.randomUUID().toString()));
        }
        assertFalse(DeviceID.isValid(""));
        assertFalse(DeviceID.isValid("not-a-device-id"));
    }
}
