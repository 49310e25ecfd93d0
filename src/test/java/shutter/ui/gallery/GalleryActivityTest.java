/*
 * Robolectric tests of GalleryActivity against TestServer. open() sets the session token and the
 * intent extras, launches the activity, and waits until the photographer's name is visible and the
 * previews list has four items. The tests cover the header and the back button, and the get-photos
 * dialog that mails an archive link. An empty address sends nothing, and a refused token shows an
 * error toast. They also cover the overlay that downloads and shares the selected photo.
 */
package shutter.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shutter.testing.TestServer.idleUntil;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chekhlataya.remotecam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.auth.session.AppSession;
import shutter.testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    @Rule
    public final TestServer server = new TestServer();

    private GalleryActivity open(String shootId) throws Exception {
        // The token is built from the shoot id; the link test later swaps in "wrong" to get a
        // refusal.
        AppSession.getInstance().token = "session-" + shootId;
        Intent intent = new Intent()
                .putExtra("shootId", shootId)
                .putExtra("shootCoverUrl", server.baseUrl + "/files/retouched-2.png");
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Both loads are asynchronous, so the test polls until the name is visible and four items
        // are bound.
        idleUntil(() -> activity.findViewById(R.id.lbl_name).getVisibility() == View.VISIBLE
                && ((RecyclerView) activity.findViewById(R.id.gallery_previews_container)).getAdapter().getItemCount() == 4);
        return activity;
    }

    @Test
    public void opensWithCoverPhotographerAndPreviews() throws Exception {
        GalleryActivity activity = open("7");

        assertEquals("Olga Lens", ((TextView) activity.findViewById(R.id.lbl_name)).getText().toString());
        assertEquals("2 photos", ((TextView) activity.findViewById(R.id.gallery_photos_count)).getText().toString());
        // The cover and avatar images load after the text, so they get their own wait.
        idleUntil(() -> ((ImageView) activity.findViewById(R.id.gallery_header_cover)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.img_avatar)).getDrawable() != null);
        assertTrue(server.printed("GET /files/avatar.png"));

        activity.findViewById(R.id.btnBack).performClick();
        // Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    private void sendLink(GalleryActivity activity, String email) {
        // Tapping opens an AlertDialog whose custom view holds the address field as its first
        // child.
        activity.findViewById(R.id.gallery_get_photos_container).performClick();
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(email);
        // The positive button submits the typed address, and the idle lets the request start.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void getPhotosSendsTheArchiveLink() throws Exception {
        GalleryActivity activity = open("7");

        // An empty address sends no request: after both calls the server has logged exactly one
        // POST.
        sendLink(activity, "");
        sendLink(activity, "model@example.com");
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("A link to the photos was sent to model@example.com", ShadowToast.getTextOfLatestToast());
        assertTrue(server.printed("archive link for shoot 7 mailed to model@example.com"));
        assertEquals(1, server.log.stream().filter(line -> line.contains("POST")).count());

        // A token the server refuses makes the next send fail.
        AppSession.getInstance().token = "wrong";
        sendLink(activity, "model@example.com");
        idleUntil(() -> "Unable to send the link".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void overlayDownloadsAndSharesTheSelectedPhoto() throws Exception {
        GalleryActivity activity = open("7");
        RecyclerView previews = activity.findViewById(R.id.gallery_previews_container);
        // The selected index is one less than the child tapped: child 2 gives index 1.
        previews.getChildAt(2).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, ((PhotoPreviewAdapter) previews.getAdapter()).getSelectedIndex());

        activity.findViewById(R.id.gallery_overlay_download).performClick();
        idleUntil(() -> "Photo saved to your pictures".equals(ShadowToast.getTextOfLatestToast()));
        // Downloading fetches the full image file from the server.
        assertTrue(server.printed("GET /files/retouched-2.png"));

        activity.findViewById(R.id.gallery_overlay_share).performClick();
        // Sharing starts a chooser whose stream extra is a FileProvider URI, which must open
        // through the content resolver.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("app.shutter.fileprovider", uri.getAuthority());
        assertNotNull(activity.getContentResolver().openInputStream(uri));
    }
}
