package com.chekhlataya.remotecam;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chekhlataya.remotecam.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shutter.testing.TestServer;

/**
 * The start: Robolectric does the host's part, launching MainActivity, and the texts on its
 * screen are printed, with the app pointed at the stand-in API server on this machine. Run it
 * with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The rule starts the server and sets apiBaseUrl before the activity launches.
     */
    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("MainActivity shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also skips views hidden by an ancestor, so only visible texts print.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Children are visited in order, depth first, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
