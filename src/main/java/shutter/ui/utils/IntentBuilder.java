/*
 * Builds an explicit Intent to a target activity, adds string extras by chaining, and starts it
 * from the given activity. Instances come from UiUtils.intentBuilder.
 */
package shutter.ui.utils;

import android.app.Activity;
import android.content.Intent;

public class IntentBuilder {
    private final Activity activity;
    private final Intent intent;

    IntentBuilder(Activity activity, Class<? extends Activity> target) {
        this.activity = activity;
        this.intent = new Intent(activity, target);
    }

    public IntentBuilder putExtra(String name, String value) {
        // Putting a name a second time replaces its earlier value.
        intent.putExtra(name, value);
        return this;
    }

    public void start() {
        activity.startActivity(intent);
    }
}
