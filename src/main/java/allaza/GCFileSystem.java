package allaza;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import allaza.utilities.Log;

/**
 * Read access to the files the SDK ships in the app's assets (SDK.config, lang/).
 */
public class GCFileSystem {
    private static final Log log = new Log("GCFileSystem");

    /**
     * The asset's stream, or null when it can't be opened.
     */
    public static InputStream open(Context context, String path) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            log.info("no asset " + path);
            return null;
        }
    }

    /**
     * The file names in an asset folder such as "lang/"; empty when there are none.
     */
    public static String[] list(Context context, String dir) {
        try {
            String[] files = context.getAssets().list(dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir);
            return files != null ? files : new String[0];
        } catch (IOException e) {
            log.info("no asset folder " + dir);
            return new String[0];
        }
    }
}
