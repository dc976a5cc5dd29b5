/*
 * Lists the other configured games and launches the one the player taps. The state sent to Flutter
 * carries their slugs as a comma-separated string, excluding the running game's own slug. A
 * "gametapped" call brings a slug back, which is looked up to find the Android package. An
 * installed game is started through its launch intent; otherwise its store page is opened.
 * Dismissing the screen runs the completion callback before the base dismissal.
 */
package allaza.ui;

import android.content.Intent;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import allaza.GCConfig;
import allaza.Lang;
import allaza.Rockstar;
import allaza.utilities.Log;

public class FlutterOtherGamesScreen extends FlutterScreen {
    private static final Log log = new Log("FlutterOtherGamesScreen", true, true, true);

    private Rockstar.Callback complete;

    /**
     * Example: with slugs a, b and c configured and b as the running game, "games" is "a,c". With
     * only the running game configured, it is the empty string.
     */
    static private HashMap<String, Object> getArgs() {
        ArrayList<String> other = new ArrayList<>();
        for(GCConfig.GamesConfig.GameConfig g : GCConfig.C.games.all()) {
            if(Objects.equals(g.slug, GCConfig.C.general.slug)) continue;
            other.add(g.slug);
        }

        HashMap<String, Object> state = new HashMap<>();
        state.put("heading", Lang.get("OTHERGAMES_HEADING_DEFAULT", "More Northwind games"));
        state.put("subheading", Lang.get("OTHERGAMES_SUBHEADING_DEFAULT", "Try our other world-class mobile games"));
        state.put("games", String.join(",", other));
        state.put("dismissable", true);

        return state;
    }

    public FlutterOtherGamesScreen(Rockstar.Callback complete) {
        super("/othergames", "OtherGamesScreen", getArgs(), "Other Games");
        this.complete = complete;
    }

    @Override
    public void dismiss(FlutterScreenHost host, MethodCall call, MethodChannel.Result result) {
        complete.callback();
        super.dismiss(host, call, result);
    }

    @Override
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "gametapped":
                // Expects a list whose first element is the slug string.
                ArrayList args = ((ArrayList)call.arguments);
                String slug = (String)args.get(0);

                GCConfig.GamesConfig.GameConfig g = GCConfig.C.games.getBySlug(slug);
                // An unknown slug is ignored, and the call gets no other handling.
                if(g != null) {
                    String packageName = g.androidPackageName;
                    PackageManager manager = host.getPackageManager();
                    Intent i = manager.getLaunchIntentForPackage(packageName);
                    if (i != null) {
                        i.setPackage(null);
                        // NEW_TASK with RESET_TASK_IF_NEEDED starts the game in its own task
                        // rather than on top of this app's task.
                        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                        host.startActivity(i);
                    } else {
                        Rockstar.openGooglePlayPage(host, packageName);
                    }
                }
                break;

            default:
                super.handleMethodCall(call, result);
                break;
        }
    }
}
