/*
 * Chooses translation tables from JSON files under "lang/" by locale priority and serves string
 * lookups from them. setLocalePriority rebuilds two parallel lists whose entries share an index.
 * get searches the tables front to back, and currentLocale reports the locale of the first table.
 * Until setLocalePriority has loaded a table, get returns its default.
 */
package allaza;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Lang {
    /**
     * Tables in priority order, earliest first; entry i was read from the file whose locale is at
     * index i of translationLocales.
     */
    private static ArrayList<HashMap<String, String>> translations = new ArrayList<>();
    private static ArrayList<String> translationLocales = new ArrayList<>();

    public static String currentLocale() {
        if (translationLocales.size() > 0) {
            return translationLocales.get(0);
        }
        return null;
    }

    /**
     * The first table that holds name wins, else default_ is used; replace holds from-to pairs, so
     * get("n", "Got {c}", "{c}", "3") gives "Got 3" when no table has "n".
     */
    public static String get(String name, String default_, String... replace) {
        String result = default_;
        for (HashMap<String, String> translation : translations) {
            String r = translation.get(name);
            if (r != null) {
                result = r;
                break;
            }
        }
        for (int i = 0; i < replace.length; i += 2) {
            result = result.replace(replace[i], replace[i + 1]);
        }
        return result;
    }

    static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * With majorOnly false the whole tag must match the file name, so "fr-CA" matches only
     * lang_fr-CA.json; with it true only the part before the first hyphen is compared, so "fr-CA"
     * also matches lang_fr.json and lang_fr-FR.json.
     */
    private static boolean match(String deviceLocale, String fileLocale, boolean majorOnly) {
        if (!majorOnly) {
            if (("lang_" + deviceLocale + ".json").equals(fileLocale)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return deviceLocale.split("-")[0].equals(fileLocale.replace("lang_", "").replace(".json", "").split("-")[0]);
        }
    }

    /**
     * Returns null only when the file cannot be opened; on a read or JSON error it returns the
     * entries gathered so far, empty if the text never parsed, and that map is still added as a
     * table.
     */
    private static HashMap<String, String> readLocale(Context context, String locale) {
        HashMap<String, String> result = new HashMap<>();

        InputStream stream = GCFileSystem.open(context, locale);
        if (stream == null) {
            return null;
        }

        try {
            char[] buf = new char[10240];
            int bufBytes;
            StringBuilder sb = new StringBuilder();
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            while ((bufBytes = reader.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, bufBytes);
            }
            stream.close();
            JSONObject json = new JSONObject(sb.toString());
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String strNullable = json.getString(key);
                if (strNullable != null) {
                    result.put(key, strNullable);
                }
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
    }

    public static void setLocalePriority(Context context, String[] locales, boolean init) {
        // With init true, tables that are already loaded are kept, so only a call with init false
        // replaces them.
        if (init && translations != null && translations.size() > 0) {
            return;
        }
        ArrayList<String> locales2 = new ArrayList<>();
        for (int i=0; i != locales.length; i++) {
            locales2.add(locales[i]);
        }
        Locale deviceLocale = Lang.getCurrentLocale(context);
        if (deviceLocale != null) {
            String tag = deviceLocale.toLanguageTag();
            if (tag != null) {
                // The device locale goes after the caller's list, giving it the lowest priority.
                locales2.add(tag);
            }
        }
        for (int i=0; i<locales2.size(); i++) {
            // Chinese script tags become region tags, e.g. "zh-Hant-HK" becomes "zh-TW", before
            // any matching.
            if (locales2.get(i).toLowerCase().startsWith("zh-hans")) {
                locales2.set(i, "zh-CN");
            }
            else if (locales2.get(i).toLowerCase().startsWith("zh-hant")) {
                locales2.set(i, "zh-TW");
            }
        }

        translations = new ArrayList<>();
        translationLocales = new ArrayList<>();

        // Try once with the full locale name, then with the language code only
        String[] files = GCFileSystem.list(context, "lang/");
        for (String locale : locales2) {
            boolean[] whichMatches = new boolean[] { false, true };
            // For each locale the exact pass runs before the language-only pass; a file matched in
            // both passes is loaded twice, and since get stops at the first hit, the earlier copy
            // is the one used.
            for (boolean majorOnly : whichMatches) {
                for (String file : files) {
                    if (match(locale, file, majorOnly)) {
                        HashMap<String, String> tl = readLocale(context, "lang/" + file);
                        if (tl != null) {
                            translations.add(tl);
                            // lang_pt-BR.json is recorded as pt-BR.
                            translationLocales.add(file.replace(".json", "").replace("lang_", ""));
                        }
                    }
                }
            }
        }
    }
}
