/*
 * Counts the activities that are started but not yet stopped and reports that count through the
 * static isInBackground. onCreate publishes this instance in current and registers it for its own
 * activity lifecycle callbacks. Until that has run, isInBackground answers true.
 */
package shutter.infrastructure;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: counts its started activities, so pushes can tell whether the app is seen.
 */
public class AppVisibility extends Application implements Application.ActivityLifecycleCallbacks {
    private static volatile AppVisibility current;

    /**
     * Rises on each start and falls on each stop; two started activities with one stopped leave 1.
     */
    private int startedActivities;

    public static boolean isInBackground() {
        // True before onCreate has set current, or whenever no activity is started.
        return current == null || current.startedActivities == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
