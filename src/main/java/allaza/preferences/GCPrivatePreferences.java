package allaza.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This app's own persistent key/value store, not shared with other games (GCSharedPreferences is
 * the shared one).
 */
public class GCPrivatePreferences {
    private static final String FILE = "allaza.private";

    private final SharedPreferences preferences;

    public GCPrivatePreferences(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getValueForKey(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setValueForKey(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
