/*
 * Shows the policy acceptance screen with two document links and an acceptance checkbox, and
 * handles the calls Flutter sends back from it. A tapped link arrives as "urltap" with the URL
 * string and opens in an external viewer. "next" runs the completion callback and replies, then
 * continues into the base class handling like every other method.
 */
package allaza.ui;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import allaza.Lang;
import allaza.Rockstar;

public class FlutterLegalScreen extends FlutterScreen {
    /**
     * Link URLs come from localized strings, so each language entry can point at its own page.
     * Labels and URLs are paired by number: link2 with link2url, and link3 with link3url.
     */
    static private HashMap<String, Object> getArgs() {
        HashMap<String, Object> state = new HashMap<>();
        state.put("logo", Rockstar.GfxLogo());
        state.put("background", "assets/images/rockstarbg.png");
        state.put("heading", Lang.get("SOCIALCLUB_LAUNCHTERMS_HEADING", "Northwind Studios Policies & Terms"));
        state.put("subheading", Lang.get("SOCIALCLUB_LAUNCHTERMS_SUBHEADING", "The use of this software is subject to the following policies and terms"));
        state.put("link2", Lang.get("SOCIALCLUB_LAUNCHTERMS_TOS", "Terms of Service"));
        state.put("link2url", Lang.get("SOCIALCLUB_LEGAL_LINK", "https://www.northwind.example/legal"));
        state.put("link3", Lang.get("SOCIALCLUB_LAUNCHTERMS_PP", "The Privacy Policy"));
        state.put("link3url", Lang.get("SOCIALCLUB_PRIVACY_LINK", "https://www.northwind.example/privacy"));
        state.put("checkbox", Lang.get("SOCIALCLUB_LAUNCHTERMS_CHECKBOX", "I accept the Terms of Service, and I acknowledge that I have read and understood the Privacy Policy."));
        state.put("next", Lang.get("SOCIALCLUB_LAUNCHTERMS_NEXT", "Next"));
        state.put("linkheading", Lang.get("SOCIALCLUB_LAUNCHTERMS_LINKHEADING", "Select a document to read it."));
        return state;
    }

    private Rockstar.Callback complete;
    public FlutterLegalScreen(Rockstar.Callback complete) {
        super("/legal", "LegalScreen", getArgs(), "Policy Acceptance");
        this.complete = complete;
    }

    @Override
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "urltap":
                Object arg = call.arguments;
                // Non-string arguments are ignored, but the call is still answered with success
                // below.
                if (arg instanceof String) {
                    String argUrl = (String) arg;
                    Uri url = Uri.parse(argUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
                    host.startActivity(browserIntent);
                }
                result.success(null);
                break;

            case "next":
                // The callback runs before the reply and before the base handling that follows.
                complete.callback();
                result.success(null);
                // falls through to the default handling
            default:
                super.handleMethodCall(call, result);
        }
    }
}
