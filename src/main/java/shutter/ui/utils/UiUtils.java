/*
 * Static view helpers: dimming a button while it is pressed, immersive fullscreen flags, and a
 * factory for IntentBuilder.
 */
package shutter.ui.utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class UiUtils {
    /**
     * Dims the button while it is pressed.
     */
    public static void setupButton(View button) {
        button.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Alpha is 0.5 from the press until ACTION_UP or ACTION_CANCEL, so a gesture that
                // is canceled also restores it; moves do nothing.
                v.setAlpha(0.5f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            // The event is not consumed, so the view's normal click handling still runs.
            return false;
        });
    }

    /**
     * Hides the status and navigation bars until the user swipes them back.
     */
    public static void applyFullscreen(Activity activity) {
        // The LAYOUT flags lay content out as if the bars were hidden, so it does not jump when
        // they show. IMMERSIVE_STICKY makes bars that are swiped in temporary.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static IntentBuilder intentBuilder(Activity activity, Class<? extends Activity> target) {
        return new IntentBuilder(activity, target);
    }
}
