/*
 * Runs Rockstar account sign-in and sign-up from Flutter screens. The Mode chooses the route, the
 * screen widget name, the arguments and the analytics name; the two direct modes open the browser
 * login at once in onStart. Button calls start a browser login with this object as its
 * LoginCallback. onResult trades the returned tokens through SocialClubAPI.refresh and shows
 * progress in the "loading" state. It then stores the user and game ticket in GCState, after a
 * terms flow if needed, and calls completion with the host. reset either ends the flow (direct
 * modes) or clears the loading text.
 */
package allaza.ui;

import android.app.AlertDialog;
import android.os.Bundle;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Date;
import java.util.HashMap;

import allaza.GCState;
import allaza.Lang;
import allaza.Rockstar;
import allaza.RockstarUser;
import allaza.SocialClubAPI;
import allaza.utilities.Log;

public class FlutterSocialClubLoginScreen extends FlutterScreen implements BrowserScreen.LoginCallback {
    private static final Log log = new Log("FlutterSocialClubLoginScreen", true, true, true);
    public enum Mode {SlidingUpsell, LaunchOptions, ScAuthDirectSignin, ScAuthDirectSignup}

    private Mode mode;
    /**
     * Called with the host when login finishes, when login is skipped, or when a direct mode is
     * reset.
     */
    private Rockstar.TCallback<FlutterScreenHost> completion;

    public FlutterSocialClubLoginScreen(Mode mode, Rockstar.TCallback<FlutterScreenHost> completion) {
        // SlidingUpsell gets "/socialclubintro" and "SocialClubIntroScreen"; all other modes, for
        // example ScAuthDirectSignin, get "/options" and "OptionsScreen".
        super((mode == Mode.SlidingUpsell) ? "/socialclubintro" : "/options",
                (mode == Mode.SlidingUpsell) ? "SocialClubIntroScreen" : "OptionsScreen",
                FlutterSocialClubLoginScreen.getArgs(mode),
                FlutterSocialClubLoginScreen.getScreenName(mode));
        this.mode = mode;
        this.completion = completion;
    }

    /**
     * Both direct modes share one analytics name.
     */
    private static String getScreenName(Mode mode) {
        switch (mode) {
            case SlidingUpsell:
                return "Rockstar Account";
            case LaunchOptions:
                return "Rockstar Account on launch";
            case ScAuthDirectSignin:
            case ScAuthDirectSignup:
                return "Sign in direct";
        }
        return "Login";
    }

    /**
     * Each mode fills its own keys. In SlidingUpsell only slide 1 has logo and text; slides 2–4
     * get empty strings, except slide 2, which gets its own GfxBackground call.
     */
    private static HashMap<String, Object> getArgs(Mode mode) {
        HashMap<String, Object> args = new HashMap<>();

        switch (mode) {
            case SlidingUpsell:
                String slide1logo = Rockstar.GfxLogo();
                String slide1header = Lang.get("SOCIALCLUB_SIGNIN_INTRO_SLIDE1_HEADING_DEFAULT", "Let's Hook You Up");
                String slide1subheader = Lang.get("SOCIALCLUB_SIGNIN_INTRO_SLIDE1_SUBHEADING_DEFAULT", "Sign in to your Rockstar Games account.");
                String slide1background = Rockstar.GfxBackground();
                String slide2background = Rockstar.GfxBackground();

                args.put("slide1logo", slide1logo);
                args.put("slide1heading", slide1header);
                args.put("slide1subheading", slide1subheader);
                args.put("slide1background", slide1background);
                args.put("slide2logo", "");
                args.put("slide2heading", "");
                args.put("slide2subheading", "");
                args.put("slide2background", slide2background);
                args.put("slide3logo", "");
                args.put("slide3heading", "");
                args.put("slide3subheading", "");
                args.put("slide3background", "");
                args.put("slide4logo", "");
                args.put("slide4heading", "");
                args.put("slide4subheading", "");
                args.put("slide4background", "");
                args.put("signin", Lang.get("SOCIALCLUB_SIGNIN_INTRO_SIGNIN", "SIGN IN"));
                args.put("signup", Lang.get("SOCIALCLUB_SIGNIN_INTRO_SIGNUP", "I don't have a Rockstar Games account"));
                break;
            case LaunchOptions:
                args.put("heading", Lang.get("SOCIALCLUB_LAUNCHSIGNIN_HEADING", "Sign in with your Rockstar Games account"));
                args.put("subheading", Lang.get("SOCIALCLUB_LAUNCHSIGNIN_SUBHEADING", "Signing in enables the use of Cloud Saving. Games can be saved to the Cloud Slots and accessed from compatible devices"));
                args.put("background", "assets/images/rockstarbg.png");
                args.put("logo", "assets/images/rockstar.png");
                args.put("button1", Lang.get("SOCIALCLUB_LAUNCHSIGNIN_SIGNINBUTTON", "Sign in"));
                args.put("button1style", "primary");
                args.put("button2", Lang.get("SOCIALCLUB_LAUNCHSIGNIN_SIGNUPBUTTON", "Sign up"));
                args.put("button3", Lang.get("SOCIALCLUB_LAUNCHSIGNIN_SKIPBUTTON", "Skip Sign in"));
                break;
            case ScAuthDirectSignin:
            case ScAuthDirectSignup:
                args.put("background", "assets/images/rockstarbg.png");
                args.put("logo", "assets/images/rockstar.png");
                args.put("loading", Lang.get("LOADING", "loading..."));
                break;
        }
        return args;
    }

    @Override
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Signup and button2 open the "create" endpoint, signin and button1 open "signin". Each
        // passes the text stateString gives for the same key and completes the call at once,
        // before login ends.
        switch (call.method) {
            case "socialclubsignup":
                start("create", "socialclubsignup", stateString("signup", ""));
                result.success(null);
                break;
            case "socialclubsignin":
                start("signin", "socialclubsignin", stateString("signin", ""));
                result.success(null);
                break;
            case "button1":
                start("signin", "button1", stateString("button1", ""));
                result.success(null);
                break;
            case "button2":
                start("create", "button2", stateString("button2", ""));
                result.success(null);
                break;
            // Skips login. Launch terms not yet accepted put a FlutterLegalScreen in place, and
            // its callback records acceptance before completing.
            case "button3": {
                Bundle e = new Bundle();
                e.putString("element_label", "button3");
                e.putString("text", stateString("button3", ""));
                Rockstar.event("cta_skip_login", e);

                // The host is saved first so the later callback still has the activity even if
                // this screen is replaced.
                FlutterScreenHost h = this.host;

                if (!GCState.getAcceptedLaunchTerms()) {
                    this.setScreen(new FlutterLegalScreen(() -> {
                        GCState.setAcceptedLaunchTerms(true);
                        this.completion.callback(h);
                    }));
                } else {
                    this.completion.callback(h);
                }

                result.success(null);
                break;
            }
            default:
                super.handleMethodCall(call, result);
        }
    }

    @Override
    public void onResult(String scAuthToken, String rememberedMachineToken, String fingerprint, String accessToken) {
        // An empty token ends this try through reset.
        if (scAuthToken.equals("")) {
            reset();
            return;
        }

        HashMap<String, Object> state = new HashMap<>();
        state.put("loading", Lang.get("LOADING", "loading..."));
        setState(state);

        Date startTime = new Date();
        // The user starts with the token, machine token, fingerprint and access token; every date
        // is set to the current time and the policy and subscription states are unknown. The
        // callbacks that follow handle progress text, success and error.
        SocialClubAPI.refresh(
                new RockstarUser(scAuthToken, startTime, startTime, "", startTime, startTime, "", startTime, "", "", rememberedMachineToken, fingerprint, RockstarUser.POLICY_STATE.UNKNOWN, startTime, RockstarUser.SUBSCRIPTION_STATE.UNKNOWN_REQUIRES_AUTH_TOKEN, startTime, accessToken),
                true,
                true,
                true,
                true,
                true,
                (str) -> {
                    // Each progress message replaces the loading text.
                    HashMap<String, Object> s = new HashMap<>();
                    s.put("loading", str);
                    setState(s);
                },
                (user, completeticket) -> {

                    // The user and ticket are stored before checkPlayerTicketChange runs; then the
                    // login event is logged and completion is called.
                    Rockstar.Callback completeLogin = () -> {

                        GCState.setUser(user);
                        GCState.setUserGameTicket(completeticket);
                        Rockstar.checkPlayerTicketChange();

                        Bundle event_data = new Bundle();
                        event_data.putString("method", "Rockstar Games");
                        Rockstar.event("login", event_data);

                        this.completion.callback(this.host);
                    };

                    // Only POLICY_STATE.YES skips the browser terms flow. Declining the terms
                    // calls reset.
                    if (user.acceptedAllPolicies == RockstarUser.POLICY_STATE.YES) {
                        completeLogin.callback();
                    } else {
                        BrowserScreen.launchAcceptTermsFlow(this.host, user, () -> {
                        }, (hasAccepted) -> {
                            if (hasAccepted) {
                                completeLogin.callback();
                            } else {
                                reset();
                            }
                        });
                    }
                },
                (e) -> {
                    // The loading text is cleared and a dialog that cannot be cancelled is shown,
                    // so Okay, which calls reset, is the only way out.
                    log.error(e.message + " code:" + e.code + ", details: " + e.details);
                    HashMap<String, Object> s = new HashMap<>();
                    s.put("loading", "");
                    setState(s);

                    AlertDialog.Builder b = new AlertDialog.Builder(this.host);
                    b.setTitle(Lang.get("LOGIN_COMPLETE_ERROR_HEADING", "Error"));
                    b.setCancelable(false);
                    b.setMessage(e.message);
                    b.setPositiveButton(Lang.get("LOGIN_COMPLETE_ERROR_OKAY","Okay"), (dialog, which) -> {
                        reset();
                    });
                    b.create().show();
                }
        );
    }

    @Override
    public void onStart() {
        // The direct modes open the browser at once with "game_ui" as label and text; the other
        // modes wait for button calls.
        if (mode == Mode.ScAuthDirectSignin) {
            start("signin", "game_ui", "game_ui");
        } else if (mode == Mode.ScAuthDirectSignup) {
            start("create", "game_ui", "game_ui");
        }
    }

    public void reset() {
        // Direct modes have no buttons to return to, so they hand back to completion; the other
        // modes clear the loading text to show the buttons again.
        if (mode == Mode.ScAuthDirectSignup || mode == Mode.ScAuthDirectSignin) {
            completion.callback(this.host);
        } else {
            HashMap<String, Object> s = new HashMap<>();
            s.put("loading", "");
            setState(s);
        }
    }

    /**
     * Logs a cta event with the lowercased text, or an empty text when text is null. The
     * loading state is applied only when launchLogin invokes its callback, and results come back
     * through onResult.
     */
    public void start(String endpoint, String elementLabel, String text) {
        Bundle event_data = new Bundle();
        event_data.putString("element_label", elementLabel);

        String str = text != null ? text : "";
        event_data.putString("text", str.toLowerCase());

        // "create" logs cta_signup; any other endpoint logs cta_login.
        Rockstar.event(endpoint == "create" ? "cta_signup" : "cta_login", event_data);

        HashMap<String, Object> state = new HashMap<>();
        state.put("loading", Lang.get("LOADING", "loading..."));

        // The login result comes back through this object's onResult.
        BrowserScreen.launchLogin(this.host, endpoint, () -> {
            setState(state);
        }, this);
    }
}
