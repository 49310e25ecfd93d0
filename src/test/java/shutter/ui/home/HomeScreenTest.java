/*
 * Checks under Robolectric that clicking the menu button on MainActivity starts MenuActivity, by
 * reading the intent recorded on the activity's shadow.
 */
package shutter.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.chekhlataya.remotecam.R;
import com.chekhlataya.remotecam.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void menuButtonOpensMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.btnMenu).performClick();

        // getNextStartedActivity returns null when the click started nothing, so a missing start
        // fails on the next line with a NullPointerException rather than an assertion message.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
    }
}
