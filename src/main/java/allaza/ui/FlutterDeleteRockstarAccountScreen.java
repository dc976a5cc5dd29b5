/*
 * Shows a confirmation notice for deleting the signed-in account and moves it through three states
 * on the same notice route: the confirm/cancel prompt, a loading state while the deletion request
 * runs, and an acknowledgment after success. Flutter sends button actions back as method calls.
 * "delete" starts the request, and "done" runs the completion callback and dismisses the screen. A
 * failed request shows a native alert whose OK button restores the first prompt so the user can
 * try again.
 */
package allaza.ui;

import android.app.AlertDialog;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import allaza.GCState;
import allaza.Lang;
import allaza.Rockstar;
import allaza.AllaZaAPI;

public class FlutterDeleteRockstarAccountScreen extends FlutterScreen {
    /**
     * Runs on any "done" action, whether from Cancel on the first prompt or from the
     * acknowledgment after a successful request.
     */
    private Rockstar.Callback onComplete;

    public FlutterDeleteRockstarAccountScreen(Rockstar.Callback onComplete) {
        super("/notice", "NoticeScreen", initialState(), "Confirm Delete Account");
        this.onComplete = onComplete;
    }

    /**
     * Builds a fresh map on each call, and the error path reuses it to reset every field the
     * delete step blanked or changed. Each buttonNaction value is the method name Flutter sends
     * back when that button is tapped.
     */
    static private HashMap<String, Object> initialState() {
        HashMap<String, Object> state = new HashMap<>();
        state.put("logo", "");
        state.put("background", Rockstar.GfxBackground());
        state.put("heading", Lang.get("DELETE_ACCOUNT_CONFIRM_HEADING", "Delete Northwind Studios Account?"));
        state.put("subheading", Lang.get("DELETE_ACCOUNT_CONFIRM_SUBHEADING", "Deleting your account is final and will result in the irreversible loss of activation entitlements, levels and stats for all Northwind Studios PC titles, purchased DLC, as well as access to your Friends list and Crew memberships."));
        state.put("button1", Lang.get("DELETE_ACCOUNT_CONFIRM_DELETE_BUTTON", "Delete My Northwind Studios Account"));
        state.put("button1style", "error");
        state.put("button1action", "delete");
        state.put("button2", Lang.get("DELETE_ACCOUNT_CONFIRM_CANCEL_BUTTON", "Cancel"));
        state.put("button2style", "");
        state.put("button2action", "done");
        return state;
    }

    @Override
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "delete":
                // This is a partial update: keys not listed keep their earlier values. Clearing
                // button1action means the button no longer carries the "delete" action while the
                // request is in flight.
                HashMap<String, Object> state = new HashMap<>();
                state.put("heading", "");
                state.put("subheading", "");
                state.put("button1style", "loading");
                state.put("button1action", "");
                state.put("button1", "...");
                state.put("button2", "");
                setState(state);

                AllaZaAPI.requestAccountDeletion(response -> {
                    // Successfully requested account deletion
                    GCState.setUser(null);

                    // Switches to a single-button acknowledgment: button2's text, style and action
                    // are all emptied, and button1 now sends "done".
                    HashMap<String, Object> goodState = new HashMap<>();
                    goodState.put("heading", Lang.get("DELETE_ACCOUNT_DONE_HEADING", "Account Deletion Requested"));
                    goodState.put("subheading", Lang.get("DELETE_ACCOUNT_DONE_SUBHEADING", "You have been logged out. Account deletion requests may take up to 30 days to complete."));
                    goodState.put("button1", Lang.get("DELETE_ACCOUNT_DONE_BUTTON", "Understood"));
                    goodState.put("button1style", "");
                    goodState.put("button1action", "done");
                    goodState.put("button2", "");
                    goodState.put("button2style", "");
                    goodState.put("button2action", "");
                    setState(goodState);
                }, error -> {
                    // Failed to delete account

                    AlertDialog.Builder builder = new AlertDialog.Builder(host);
                    builder.setTitle(Lang.get("DELETE_ACCOUNT_API_ERROR_HEADING", "ERROR"));
                    // The default message contains the "[errorcode]" token, which is passed here
                    // with error.code as its replacement.
                    builder.setMessage(Lang.get(
                            "DELETE_ACCOUNT_API_ERROR_MESSAGE",
                            "An unexpected error ([errorcode]) occurred while talking with Northwind servers. Please try again.",
                            "[errorcode]",
                            error.code));
                    // Restoring the full initial state brings back the heading, the texts and the
                    // "delete" action that the loading step cleared.
                    builder.setPositiveButton(Lang.get("OK", "OK"), (dialog, which) -> setState(initialState()));

                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
                break;

            case "done":
                // The callback runs before dismissal, so it fires both on cancel and after the
                // post-deletion acknowledgment.
                onComplete.callback();
                super.dismiss(host, call, result);
                break;
        }
    }
}
