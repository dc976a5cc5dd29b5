/*
 * Converts dp to pixels: 10 dp at density 2.0 gives 20 px.
 */
package allaza.utilities;

import android.content.Context;

public class Dimensions {
    public static float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
