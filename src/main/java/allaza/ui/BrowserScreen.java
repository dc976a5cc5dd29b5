/*
 * Shows a web page in a full-screen activity for the sign-in, terms and platform-link flows and
 * hands the result back through a callback. The static launch methods build a URL on the
 * environment's auth host, store it with its callbacks in a static map under a random id, and
 * start this activity with that id as an extra. onCreate looks the entry up, sets up the WebView
 * and toolbar and loads the URL. When the page navigates to a URL whose host is "gateway", its
 * query parameters become the result, and close() removes the entry and calls the result callback.
 * The close button clears the parameters first, so an empty map means the user cancelled.
 */
package allaza.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import allaza.Environment;
import allaza.Lang;
import allaza.Rockstar;
import allaza.RockstarUser;
import allaza.sdk.R;
import allaza.utilities.Log;

public class BrowserScreen extends AppCompatActivity {

    private static final Log log = new Log("BrowserScreen", true, true, true);
    /**
     * Shared between the static launch call and the activity instance: shouldOverrideUrlLoading
     * fills params and close hands them to resultCallback.
     */
    private static class PendingLaunch {
        String url;
        LaunchResultCallback resultCallback;
        OpenedCallback openedCallback;
        HashMap<String,Object> params = new HashMap<>();
        boolean dismissable;
    }

    /**
     * Keyed by the UUID passed as the PENDINGID extra; launch adds entries and close removes them,
     * both locking on the map itself.
     */
    private static HashMap<String, PendingLaunch> pendingLaunches = new HashMap<>();

    private ProgressBar progress;
    private WebView webview;
    private TextView title;
    private ImageButton closeButton, backButton, forwardButton, reloadButton;
    private ConstraintLayout errorView;
    private Button errorRetryButton;

    /**
     * Both flags are read in onResume to set the window's cutout and navigation bar behaviour.
     */
    public boolean hideNotch = true;
    public boolean hideNavigationBar = true;

    public interface OpenedCallback {
        void onOpened();
    }

    private interface LaunchResultCallback {
        void onResult(HashMap<String,Object> params);
    }

    @SuppressWarnings("WeakerAccess")
    public interface AcceptTermsCallback {
        void onResult(boolean accepted);
    }

    /**
     * If the SDK reports it is not configured, setup is tried with no-op callbacks; a failure is
     * only logged and the launch goes ahead.
     */
    private static void launch(Activity activity, String url, OpenedCallback openedCallback, boolean dismissable,
                            LaunchResultCallback resultCallback) {
        String pendingId = UUID.randomUUID().toString();
        if (!Rockstar.configured) {
            log.error("Rockstar not configured (??) - attempting to initialize");
            try {
                Rockstar.setup(activity, ()->{}, (r)->{});
            } catch (Exception e) {
                log.error("Failed to initialize Rockstar API", e);
            }
        }
        PendingLaunch pendingLaunch = new PendingLaunch();
        pendingLaunch.url = url;
        pendingLaunch.resultCallback = resultCallback;
        pendingLaunch.openedCallback = openedCallback;
        pendingLaunch.dismissable = dismissable;
        synchronized (pendingLaunches) {
            pendingLaunches.put(pendingId, pendingLaunch);
        }

        Intent intent = new Intent(activity, BrowserScreen.class);
        intent.putExtra("PENDINGID", pendingId);
        activity.startActivity(intent);
        // Zero resources for both transitions make the browser appear without an animation.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * accepted is true when the gateway URL carried any query parameter; closing with the button
     * clears params, so the result is false.
     */
    public static void launchAcceptTermsFlow(Activity activity, RockstarUser user, OpenedCallback openedCallback,
                                             AcceptTermsCallback cb) {

        Environment environment = Rockstar.getEnvironment();

        String scAuthToken = "";
        // Encoding keeps characters such as "+" or "/" in the token intact inside the query; if it
        // throws, the empty token is sent.
        try { scAuthToken = URLEncoder.encode(user.scAuthToken, StandardCharsets.UTF_8.toString()); } catch (UnsupportedEncodingException e) {e.printStackTrace(); }
        String locale = Lang.currentLocale();
        String url = "https://" + environment.socialClubAuthHost + "/mobile" +
                "?cid=" + environment.scAuthClientId + "&lang=" + (locale == null ? "en-US" : locale) +
                "&scAuthToken=" + scAuthToken;

        launch(activity, url, openedCallback, true, t -> cb.onResult(t.size() != 0));
    }

    public static void launchPlatformLink(Activity activity, RockstarUser user, String platformName, OpenedCallback openedCallback,
                                          PlatformLinkedCallback cb) {
        Environment environment = Rockstar.getEnvironment();

        String scAuthToken = "";
        try { scAuthToken = URLEncoder.encode(user.scAuthToken, StandardCharsets.UTF_8.toString()); } catch (UnsupportedEncodingException e) {e.printStackTrace(); }
        String locale = Lang.currentLocale();
        String url = "https://" + environment.socialClubAuthHost + "/tpa/" + platformName + "/mobile/link" +
                "?cid=" + environment.scAuthClientId + "&lang=" + (locale == null ? "en-US" : locale) +
                "&scAuthToken=" + scAuthToken;

        // The callback fires on every close, with no indication whether linking succeeded.
        launch(activity, url, openedCallback, true, t -> cb.onResult());
    }

    public interface PlatformLinkedCallback {
        void onResult();
    }

    public interface LoginCallback {
        void onResult(String scAuthToken, String rememberedMachineToken, String fingerprint, String accessToken);
    }

    public static void launchLogin(Activity activity, String endpoint, OpenedCallback openedCallback, LoginCallback cb) {
        Environment environment = Rockstar.getEnvironment();
        String locale = Lang.currentLocale();
        String url = "https://" + environment.socialClubAuthHost + "/" + endpoint + "/" +
                "?cid=" + environment.scAuthClientId + "&lang=" + (locale == null ? "en-US" : locale);
        launch(activity, url, openedCallback, true, t -> {

            // Take out the data we need from the access token and repackage it
            Object accessToken = t.get("access_token");
            if (accessToken != null) {
                // The token is expected as three dot-separated parts, as in a JWT; the middle one
                // is the payload, decoded as URL-safe Base64 and parsed as JSON.
                String []accTokenParts = ((String) accessToken).split("\\.");
                if (accTokenParts.length == 3) {
                    byte[] decoded  =  Base64.decode(accTokenParts[1], Base64.URL_SAFE);

                    try {
                        JSONObject obj = new JSONObject(new String(decoded, "UTF-8"));
                        // The payload holds the tokens, so only its field names are logged.
                        log.info("access token fields: " + obj.names());

                        // getString throws when a field is missing, which lands in the
                        // JSONException catch and ends with the empty result below.
                        String scAuthToken = obj.getString("scAuth.ScAuthToken");
                        String rememberedMachineToken = obj.getString("scAuth.RememberedMachineToken");
                        String fingerprint = obj.getString("scAuth.Fingerprint");

                        if (scAuthToken != null && rememberedMachineToken != null && fingerprint != null) {
                            cb.onResult(scAuthToken, rememberedMachineToken, fingerprint, (String)accessToken);
                            return;
                        }
                    } catch (JSONException e) {
                        log.error(e.toString());
                    } catch (UnsupportedEncodingException e) {
                        log.error(e.toString());
                    }
                }
            }

            // If we got here then the log in failed.
            cb.onResult("", "", "", ""); 
        });
    }

    /**
     * The closed flag makes this run once even if a gateway load and a button press both call it.
     * The result callback runs on the calling thread before finish().
     */
    public void close() {

        if (closed) return;
        closed = true;

        // Pull the result if there was one and callback
        String pendingId = getIntent().getStringExtra("PENDINGID");
        if (pendingId != null) {
            PendingLaunch pendingLaunch = pendingLaunches.get(pendingId);
            if (pendingLaunch != null) {
                synchronized (pendingLaunches) {
                    pendingLaunches.remove(pendingId);
                }
                pendingLaunch.resultCallback.onResult(pendingLaunch.params);
            }

        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Web history is walked first; the screen closes only once the close button has faded in
        // past 0.8 alpha.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else if (closeButton.getAlpha() > 0.8) {
            this.close();
        }
    }

    /**
     * loaded turns true on the first finished page and stops showError from replacing a loaded
     * page; errorViewVisible keeps onPageFinished from revealing the browser over the error view.
     * The retry button resets both.
     */
    private boolean loaded = false, errorViewVisible;
    private boolean closed = false;

    /**
     * Every view fades over 200 ms, but the retry button's visibility changes at once, so it
     * cannot be tapped while the error view is fading out or hidden.
     */
    private void changeState(boolean showLoading, boolean showBrowser, boolean showCloseButton, boolean showBackButton,
                             boolean showForwardButton, boolean showReloadButton, boolean showErrorView) {
        if (showLoading) title.setText("");
        progress.animate().alpha(showLoading ? 1.0f : 0.0f).setDuration(200).start();
        webview.animate().alpha(showBrowser ? 1.0f : 0.0f).setDuration(200).start();
        closeButton.animate().alpha(showCloseButton ? 1.0f : 0.0f).setDuration(200).start();
        backButton.animate().alpha(showBackButton ? 1.0f : 0.0f).setDuration(200).start();
        forwardButton.animate().alpha(showForwardButton ? 1.0f : 0.0f).setDuration(200).start();
        reloadButton.animate().alpha(showReloadButton ? 1.0f : 0.0f).setDuration(200).start();
        errorView.animate().alpha(showErrorView ? 1.0f : 0.0f).setDuration(200).start();
        errorRetryButton.setVisibility(showErrorView ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            log.error("Instance of " + getClass().getName() + " started with no Intent");
            this.finish();
            return;
        }
        PendingLaunch pendingLaunch;
        String pendingId;

        // An id with no entry, as when the static map has been lost since launch, finishes the
        // activity at once instead of showing an empty browser.
        synchronized (pendingLaunches) {
            pendingId = getIntent().getStringExtra("PENDINGID");
            if (pendingId != null) {
                pendingLaunch = pendingLaunches.get(pendingId);
            } else {
                pendingLaunch = null;
            }

            if (pendingLaunch == null || pendingId == null) {
                log.error("PendingLaunch not found. Guid:" + pendingId + ", pending: " + pendingLaunch);
                this.finish();
                return;
            }
        }


        setContentView(R.layout.browser);

        webview = findViewById(R.id.webview);
        // Remote debugging of page content is turned on only in development mode.
        if (Rockstar.isDevelopmentMode()) WebView.setWebContentsDebuggingEnabled(true);

        webview.setAlpha(0);
        webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString() + "; GreenStarSDK.Android sdkversion" + Rockstar.getSdkVersion());
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The primary colour shows behind the page until the first page finishes, when it switches
        // to white.
        webview.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        webview.setWebViewClient(new WebViewClient() {
            private void showError() {
                if (!loaded) {
                    ((TextView) errorView.findViewById(R.id.errorTitle)).setText(Lang.get("ANDROID_WEBVIEW_ERROR_TITLE", "Error"));
                    ((TextView) errorView.findViewById(R.id.errorMessage)).setText(Lang.get("ANDROID_WEBVIEW_ERROR_MESSAGE", "There was an error connecting to the server. Please try again later."));
                    errorViewVisible = true;
                    changeState(false, false, true, false, false, false, true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!errorViewVisible) {
                    log.debug("onPageFinished for url " + url);
                    title.setText(webview.getTitle());
                    webview.setBackgroundColor(Color.WHITE); // Change background color from primary to white
                    loaded = true;
                    changeState(false, true, true, webview.canGoBack(), webview.canGoForward(), true, false);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each navigation hides the page and shows the spinner until onPageFinished or an
                // error changes the state.
                changeState(true, false, true, false, false, false, false);
                log.debug("onPageStarted for url " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.debug("onReceivedError for url " + failingUrl);
                showError();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                log.debug("onReceivedError " + error.toString());
                showError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Ignore SSL certificate errors during development
                if (Rockstar.isDevelopmentMode()) {
                    handler.proceed();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The query is left out: the gateway's carries the access token.
                log.info("shouldOverrideUrlLoading: " + url.split("\\?")[0]);
                Uri uri = Uri.parse(url);
                if (uri != null && "gateway".equals(uri.getHost())) {
                    for (String qi : uri.getQueryParameterNames()) {
                        String val = uri.getQueryParameter(qi);
                        pendingLaunch.params.put(qi, val);
                    }
                    close();
                    return true;
                }
                return false;
            }
        });

        title = findViewById(R.id.textViewTitle);
        closeButton = findViewById(R.id.buttonClose);
        // Clearing params before close makes the callback see an empty map, the cancel signal for
        // the terms and login flows.
        closeButton.setOnClickListener(v -> {
            pendingLaunch.params.clear();
            close();
        });
        backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(v -> {
            if (webview.canGoBack()) {
                webview.goBack();
            }
        });
        forwardButton = findViewById(R.id.buttonForward);
        forwardButton.setOnClickListener(v -> {
            if (webview.canGoForward()) {
                webview.goForward();
            }
        });
        reloadButton = findViewById(R.id.buttonReload);
        reloadButton.setOnClickListener(v -> webview.reload());
        progress = findViewById(R.id.loadingIndicator);
        // Tints the indeterminate spinner drawable to the app colour.
        progress.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.gameclubpurple), PorterDuff.Mode.SRC_IN);
        errorView = findViewById(R.id.error);
        errorRetryButton = errorView.findViewById(R.id.errorRetryButton);
        errorView.setAlpha(0);
        // Retry reloads the launch URL, not the page that failed, and resets the flags so errors
        // and completion are handled again.
        errorRetryButton.setOnClickListener(v -> {
            // Try to reload
            loaded = errorViewVisible = false;
            webview.loadUrl(pendingLaunch.url);
        });
        errorRetryButton.setVisibility(View.GONE);

        webview.loadUrl(pendingLaunch.url);

        // Notify that we opened
        pendingLaunch.openedCallback.onOpened();
    }

    /**
     * Short-edges cutout mode lets the window draw into the notch area, and sticky immersive mode
     * hides the navigation bar until the user swipes it in.
     */
    @Override
    protected void onResume() {
        if(hideNotch)
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        if(hideNavigationBar)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        super.onResume();
    }
}
