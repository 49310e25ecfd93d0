/*
 * Shows the home screen's menu button and a label for a pending shoot request. The label is filled
 * from the launching activity's intent extras and from broadcasts received while the fragment is
 * started. A request_created broadcast records its shootId and shows the formatted text. A
 * request_canceled broadcast clears the label only when its shootId matches the recorded one. The
 * receiver lives between onStart and onStop, so pushes that arrive while the screen is stopped
 * never reach it; onViewCreated has already set requestLabel by the time onStart runs.
 */
package shutter.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.chekhlataya.remotecam.R;

import java.util.Objects;

import shutter.ui.utils.UiUtils;

/**
 * The start screen: the menu button, and the pending shoot request from a push.
 */
public class HomeScreen extends Fragment {
    /**
     * Set when the user signs in from the menu.
     */
    public static boolean loginStateChanged;

    private TextView requestLabel;
    /**
     * The shootId of the request now shown, compared against cancellations. It is null when no
     * request is shown, or when the shown extras had no shootId.
     */
    private String requestShootId;

    /**
     * Forwards each matching broadcast to onPush; it is registered only from onStart to onStop.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPush(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View menuButton = view.findViewById(R.id.btnMenu);
        menuButton.setOnClickListener(v -> startActivity(new Intent(requireContext(), MenuActivity.class)));
        // Adds press dimming; the touch listener returns false, so the click listener set above
        // still fires.
        UiUtils.setupButton(menuButton);

        requestLabel = view.findViewById(R.id.lbl_request);
        // A tap on the request notification starts the app with the request in its extras.
        showRequest(requireActivity().getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action string must equal the one the push service broadcasts with, or no push
        // reaches this screen.
        requireContext().registerReceiver(pushReceiver, new IntentFilter("INTENT_FILTER"));
    }

    @Override
    public void onStop() {
        // Unregistering mirrors onStart; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        requireContext().unregisterReceiver(pushReceiver);
        super.onStop();
    }

    private void onPush(Intent intent) {
        String type = intent.getStringExtra("type");
        // Other types are ignored. A cancel clears the label only for the recorded id: with shoot
        // 7 shown, a cancel for 8 leaves the text and a cancel for 7 clears it.
        if ("request_created".equals(type)) {
            showRequest(intent);
        } else if ("request_canceled".equals(type) && Objects.equals(requestShootId, intent.getStringExtra("shootId"))) {
            requestShootId = null;
            // Null text shows as empty, and reads back as "".
            requestLabel.setText(null);
        }
    }

    private void showRequest(Intent intent) {
        String photographerName = intent.getStringExtra("photographerName");
        // Without photographerName nothing changes, so an ordinary launch intent leaves the label
        // as it is.
        if (photographerName != null) {
            requestShootId = intent.getStringExtra("shootId");
            requestLabel.setText(getString(R.string.push_new_shoot_request_text, photographerName));
        }
    }
}
