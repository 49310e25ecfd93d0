package shutter.ui.photographer;

import androidx.fragment.app.FragmentActivity;

/**
 * The screen of a started video session. The video session itself is not part of this code, so
 * the screen only opens with the accessToken and shootSessId extras.
 */
public class VideoSessionActivity extends FragmentActivity {
}
