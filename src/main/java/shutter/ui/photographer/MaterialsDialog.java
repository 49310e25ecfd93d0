/*
 * Shows a titled dialog whose only button, the positive one, runs the Runnable given to the
 * constructor.
 */
package shutter.ui.photographer;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.chekhlataya.remotecam.R;

/**
 * Asks before another session starts; its start button runs onStart.
 */
public class MaterialsDialog extends DialogFragment {
    /**
     * Runs on the main thread when the start button is clicked.
     */
    private final Runnable onStart;

    public MaterialsDialog(Runnable onStart) {
        this.onStart = onStart;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ph_start_another_session)
                .setPositiveButton(R.string.ph_start, (dialog, which) -> onStart.run())
                .create();
    }
}
