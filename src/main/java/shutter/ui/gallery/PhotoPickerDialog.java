/*
 * Dialog fragment that builds an e-mail field inside an AlertDialog. When the send button is
 * pressed, it passes the field's text to the consumer.
 */
package shutter.ui.gallery;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.chekhlataya.remotecam.R;

import java.util.function.Consumer;

/**
 * Asks for the e-mail address that the link to the photos goes to.
 */
public class PhotoPickerDialog extends DialogFragment {
    /**
     * Gets the typed text only through the positive button.
     */
    private final Consumer<String> onSend;

    public PhotoPickerDialog(Consumer<String> onSend) {
        this.onSend = onSend;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText email = new EditText(requireContext());
        email.setHint(R.string.gallery_email_hint);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Only a positive button is set. Its text goes to onSend exactly as typed, even when
        // empty, and dismissing the dialog any other way calls nothing.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.gallery_get_photos)
                .setView(email)
                .setPositiveButton(R.string.gallery_send, (dialog, which) -> onSend.accept(email.getText().toString()))
                .create();
    }
}
