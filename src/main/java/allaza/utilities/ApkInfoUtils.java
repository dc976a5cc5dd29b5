package allaza.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Facts about the installed app: its size and its versions.
 */
public class ApkInfoUtils {
    private static final Log log = new Log("ApkInfoUtils");

    public static long getAppSizeInMB(Context context) throws PackageManager.NameNotFoundException {
        String apk = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
        long bytes = apk != null ? new File(apk).length() : 0;
        return bytes / (1024 * 1024);
    }

    /**
     * The version name, "" when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The version code as text, "" when the package can't be read.
     */
    public static String getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? Long.toString(info.getLongVersionCode()) : "";
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("no package info", e);
            return null;
        }
    }
}
